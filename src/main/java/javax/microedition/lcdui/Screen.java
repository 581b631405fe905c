/*
 * An abstract Displayable subclass that declares no members of its own.
 */
package javax.microedition.lcdui;

public abstract class Screen extends Displayable {

}
