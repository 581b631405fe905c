package javax.microedition.d.a;

import javax.microedition.media.Control;

/**
 * Source of a value.
 */
public interface ValueSource extends Control {
    
    /**
     * @return the current value
     */
    public int getValue();
}
