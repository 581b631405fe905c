package javax.microedition.rms;

/** An operation could not be completed because of an IO error. */
public final class RecordStoreIOException extends RecordStoreException {

	public RecordStoreIOException() {
	}

	/**
	 * The byte argument is ignored and exists only to allow this constructor signature.
	 */
	public RecordStoreIOException(byte unused) {
	}
}
