package javax.microedition.display;

/**
 * A marker type with no methods.
 */
public interface Renderable {

}
