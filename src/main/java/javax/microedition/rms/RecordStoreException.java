package javax.microedition.rms;

/** The base class for all record store exceptions. */
public class RecordStoreException extends Exception {
}
