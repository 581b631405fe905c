package javax.microedition.media;

import android.util.Log;

import java.io.InputStream;

/** It's a static factory class */
public final class Manager {

	private static int counter = 0;
	
	/** Creates a player backed by a temp file */
	public static Player createPlayer(InputStream stream) {
		
		// The counter keeps two streams with the same hash code from sharing a temp file name, so
		// no existing file is reused instead of copied.
		int i = stream.hashCode();
		
		String fileName = new String("SndDmp" + i + "_" + counter++ + ".tmp");
		
		// Create the player
		TempFilePlayer player = new TempFilePlayer(fileName, stream);
		Log.d("Player createPlayer", "created temp file '" + fileName + "' for sound");
		return player;
	}
	
}
