/*
 * Forwards start, pause and destroy and c() to JYWrapper, and discards any Exception the
 * superclass throws so that none reaches the caller.
 */
package com.dorverel.app.smdysh_yldn;

import com.dorverel.app.JYWrapper;

public class JoinGame extends JYWrapper {

	@Override
	public final void startApp() {
		try {
			super.startApp();
		} catch (Exception e) {
		}
	}

	@Override
	public final void destroyApp(boolean flag) {
		try {
			super.destroyApp(flag);
		} catch (Exception e) {
		}
	}

	@Override
	public final void pauseApp() {
		try {
			super.pauseApp();
		} catch (Exception e) {
		}
	}

	@Override
	public final void c() {
		try {
			super.c();
		} catch (Exception e) {
		}
	}

}
