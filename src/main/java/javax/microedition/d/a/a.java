package javax.microedition.d.a;

import javax.microedition.media.g;

/**
 * Source of a value.
 */
public interface a extends g {
    
    /**
     * @return the current value
     */
    public int a();
}
