package javax.microedition.a;

import java.io.IOException;

public final class a extends IOException {

	public a() {
		super();
	}

	/**
	 * The byte argument is ignored, so both constructors build the same exception with no message.
	 */
	public a(byte message) {
		super();
	}

}
