package javax.microedition.display;

final class SetCurrentTask implements Runnable {
	private Display a_3;

	SetCurrentTask(Display _owner) {
		a_3 = _owner;
	}

	@Override
	public final void run() {
		// This reads the static current displayable when it runs, not the one current when it was
		// posted.
		a_3.c.setContentView(Display.d.c_2);
		a_3.c.e_2 = Display.d;
	}
}
