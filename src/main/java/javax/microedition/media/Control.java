package javax.microedition.media;

/**
 * Generic control interface, only working with VolumeControl.
 *
 */
public interface Control {
}
