/*
 * Subtype of RecordStoreException that adds no fields or constructors.
 */
package javax.microedition.rms;

public final class RecordStoreFullException extends RecordStoreException {
}
