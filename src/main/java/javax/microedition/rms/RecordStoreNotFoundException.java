/*
 * Thrown by RecordStore when it can neither read nor create its main file.
 */
package javax.microedition.rms;

public final class RecordStoreNotFoundException extends RecordStoreException {
}
