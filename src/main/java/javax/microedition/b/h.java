package javax.microedition.b;

final class h implements Runnable {
	private a a_3;

	h(a _owner) {
		a_3 = _owner;
	}

	@Override
	public final void run() {
		// This reads the static current displayable when it runs, not the one current when it was
		// posted.
		a_3.c.setContentView(a.d.c_2);
		a_3.c.e_2 = a.d;
	}
}
