package com.dorverel.app.smdysh_yldn;

import com.dorverel.app.JYWrapper;

/**
 * Each lifecycle call swallows any exception thrown by the superclass, so a failure there never
 * reaches the caller.
 */
public class JoinGame extends JYWrapper {

	@Override
	public final void a() {
		try {
			super.a();
		} catch (Exception e) {
		}
	}

	@Override
	public final void a(boolean flag) {
		try {
			super.a(flag);
		} catch (Exception e) {
		}
	}

	@Override
	public final void b() {
		try {
			super.b();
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
