/*
 * An interface with no methods, so it asks nothing of implementers.
 */
package javax.microedition.lcdui;

public interface CommandListener {

}
