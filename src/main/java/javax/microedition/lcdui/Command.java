package javax.microedition.lcdui;

/**
 * Two commands are equal when their labels are the same reference and their c and d fields match.
 */
public final class Command {

	public int a;

	private String label;
	private int c;
	private int d;

	public final String getLabel() {
		return label;
	}

	@Override
	public final boolean equals(Object o) {
		if ((o != null) && (o instanceof Command)) {
			Command key = (Command) o;

			// Strings are compared by reference, and a key whose label is null never equals anything,
			// not even itself.
			return ((key.c == c) && (key.d == d) && (key.label != null) && (key.label == label));
		}
		// Any object that is not a Command, including null, is unequal.
		return false;
	}
}
