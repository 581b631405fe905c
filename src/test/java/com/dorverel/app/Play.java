package com.dorverel.app;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's launcher (not a test): runs JoinGame under Robolectric and plays the script
 * given in -Dplay, e.g. "wait 60; shot; key FIRE; hold RIGHT 20; tap 400 300; tap 170 430 20; shot".
 * The app's private files (the saved game) are kept in target/play-files from one start to the next.
 */
@RunWith(GameTestRunner.class)
@Config(qualifiers = Device.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

	@Test
	public void play() throws Exception {
		// The saved game lives on between starts: target/play-files is copied in here and copied
		// back at the end.
		File kept = new File("target/play-files");
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		copyFiles(kept, files);
		Device device = new Device();
		String script = System.getProperty("play", "");
		int shots = 0;
		// Empty pieces, as after a trailing ";", split to "" and are skipped.
		for (String command : script.split(";")) {
			// Once the app is finishing, the rest of the script is dropped.
			if (device.activity.isFinishing()) {
				break;
			}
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
				// The third number, how long the tap is held, defaults to 1.
				device.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 1);
				break;
			case "shot":
				// Screenshots are numbered 001, 002 and so on in script order.
				File file = device.shot(new File(String.format("target/play/%03d.png", ++shots)));
				System.out.println("PNG " + file.getAbsolutePath());
				break;
			case "pause":
				device.leave();
				break;
			case "resume":
				device.comeBack();
				break;
			case "":
				break;
			default:
				throw new IllegalArgumentException("unknown command: " + command);
			}
			// The warnings each command caused are printed right after it.
			System.out.print(device.newWarnings());
		}
		if (device.activity.isFinishing()) {
			System.out.println("The app has ended; the rest of the script is not played.");
		} else {
			// One more frame so the last command takes effect and its warnings are printed.
			device.frame();
			System.out.print(device.newWarnings());
		}
		copyFiles(files, kept);
	}

	/** Replaces the files in the directory to by those in from. */
	private static void copyFiles(File from, File to) throws IOException {
		// Making the directory first keeps listFiles on it from returning null.
		to.mkdirs();
		for (File file : to.listFiles()) {
			file.delete();
		}
		File[] files = from.listFiles();
		// On the first start from does not exist, listFiles gives null and nothing is copied.
		for (int i = 0; files != null && i < files.length; i++) {
			Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath());
		}
	}
}
