package javax.microedition.display;

/**
 * An abstract Displayable that adds no members.
 */
public abstract class BasicStyle extends Displayable {

}
