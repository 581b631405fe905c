package com.dorverel.app;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's launcher (not a test): runs JoinGame under Robolectric and plays the script
 * given in -Dplay, e.g. "wait 60; shot; key FIRE; hold RIGHT 20; tap 400 300; tap 170 430 20; shot".
 */
@RunWith(GameTestRunner.class)
@Config(qualifiers = Device.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

	@Test
	public void play() throws Exception {
		Device device = new Device();
		String script = System.getProperty("play", "");
		int shots = 0;
		for (String command : script.split(";")) {
			String[] w = command.trim().split("\\s+");
			switch (w[0]) {
			case "wait":
				device.frames(Integer.parseInt(w[1]));
				break;
			case "key":
				device.key(w[1]);
				break;
			case "hold":
				device.hold(w[1], Integer.parseInt(w[2]));
				break;
			case "tap":
				device.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 1);
				break;
			case "shot":
				File file = device.shot(new File(String.format("target/play/%03d.png", ++shots)));
				System.out.println("PNG " + file.getAbsolutePath());
				break;
			case "":
				break;
			default:
				throw new IllegalArgumentException("unknown command: " + command);
			}
			System.out.print(device.newWarnings());
		}
		device.frame();
		System.out.print(device.newWarnings());
	}
}
