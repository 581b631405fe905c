/*
 * A Runnable that puts Display.current's view on the display's MIDlet and records it as that
 * MIDlet's current displayable.
 */
package javax.microedition.lcdui;

final class SetCurrentTask implements Runnable {
	private Display display;

	SetCurrentTask(Display _owner) {
		display = _owner;
	}

	@Override
	public final void run() {
		display.midlet.setContentView(Display.current.view);
		display.midlet.currentDisplayable = Display.current;
	}
}
