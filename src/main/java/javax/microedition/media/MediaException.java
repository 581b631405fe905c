/*
 * Checked exception with no fields, declared by the Player interface's stop method.
 */
package javax.microedition.media;

@SuppressWarnings("serial")
public final class MediaException extends Exception {
}
