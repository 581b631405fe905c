package javax.microedition.display;

public final class Command {

	public int a;

	private String b;
	private int c;
	private int d;

	public final String a() {
		return b;
	}

	@Override
	public final boolean equals(Object o) {
		if ((o != null) && (o instanceof Command)) {
			Command key = (Command) o;

			// Strings are compared by reference, and a key whose b is null never equals anything,
			// not even itself.
			return ((key.c == c) && (key.d == d) && (key.b != null) && (key.b == b));
		}
		return false;
	}
}
