/*
 * An IOException subclass whose two constructors both call the superclass with no message.
 */
package javax.microedition.io;

import java.io.IOException;

public final class ConnectionNotFoundException extends IOException {

	public ConnectionNotFoundException() {
		super();
	}

	public ConnectionNotFoundException(byte message) {
		super();
	}

}
