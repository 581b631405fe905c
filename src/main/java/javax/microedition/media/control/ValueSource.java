package javax.microedition.media.control;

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
