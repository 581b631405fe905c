package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * The volume of a player.
 */
public interface VolumeControl extends Control {
    
    /**
     * @return the current volume
     */
    public int getValue();
}
