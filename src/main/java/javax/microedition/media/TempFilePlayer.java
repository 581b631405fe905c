package javax.microedition.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.dorverel.app.AppContext;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reduced Player compatible with Java ME's standard. Low-level implementation using temp files.
 * MediaPlayer class is the 'backend'. Completion listener is implemented
 * to rewind the player at the end (playbacks will not lock up).
 */
public final class TempFilePlayer implements Player {

	/** 0 unrealized, 300 prefetched, 400 started. */
	public int state = 0;

	/** CompletionListener updates state directly. */
	private MediaPlayer player = null;
	
	/** boolean to stop/start looping */
	private boolean looping = false;
	
	/**
	 * Static, so it is shared by every player; when it is true, start resets and reloads the
	 * source.
	 */
	private static boolean prefetched = false;
	
	private String fileName;
	
	/**
	 * Shared across instances, so copies must not run at the same time.
	 */
	private static final byte[] copyBuffer = new byte[4096];
		
	/** Attempt to create a player from the stream. It actually creates a temp file */
	@SuppressWarnings("resource")
	protected TempFilePlayer(String filename, InputStream stream) {
		
		this.fileName = filename;
		
		player = new MediaPlayer();
		player.setOnCompletionListener(new CompletionListener(this));
	    
      try {
        // If the temp file already exists it is used as is and the stream is not read.
        FileInputStream fileInputStream = AppContext.getContext().openFileInput(
                filename);
        player.setDataSource(fileInputStream.getFD());
        fileInputStream.close();
      } catch (Exception e1) 
		
		{ 					
			FileOutputStream fos = null;

			try {
				fos = AppContext.getContext().openFileOutput(filename, Context.MODE_PRIVATE);
			}
			catch (Exception e2) {
				
				if (AppContext.debug) {
					Log.d("Player ERROR", "FileOutputStream FAILED!"); 
				}
			}  
			// Copy contents
			for(;;) {
				try {
					int read = stream.read(copyBuffer);
					if (read < 0) {
						// If openFileOutput failed, fos is null and this throws a
						// NullPointerException, which ends the copy as a failure.
						fos.close();
						break;
					}
					
					fos.write(copyBuffer, 0, read);
				}
				catch (Exception e) {
					if (AppContext.debug) 
						Log.d("Player ERROR", "temp file creation FAILED");
					try {
						if (fos != null)
							fos.close();
					}
					catch (IOException e3) {
					}
					break;
				}
			}
			// Load temp file into source
			loadSource(filename);
		}
	}
	
	/** Used to clean all temp files */
	public static void cleanTempFiles(Context ctx) {
		Log.d("CLEAN", "Cleaning temp files...");
		try {
			String[] list = ctx.fileList();
			if (list != null) {
				for (int i=0;i<list.length;i++) {
					System.out.println("file found: " + list[i]);
					String file = list[i];
					if (file != null && file.endsWith(".tmp")) {
						if (ctx.deleteFile(file)) {
							Log.d("CLEAN", "Cleaning temp file " + file);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("CLEAN ERROR", "Error while cleaning temp files: " + e);
			e.printStackTrace();
		}
		Log.d("CLEAN", "Cleaning done.");
	}
	
	/** Internal method. Set last temp file as source */
	private void loadSource(String filename) {
		
		FileInputStream fis = null;
		try {
			fis = AppContext.getContext().openFileInput(filename);
			player.setDataSource(fis.getFD());
			fis.close();
			
   		}
	    catch (Exception e1) {
			if (AppContext.debug)
				Log.d("Player ERROR", "setDataSource FAILED"); 
			try {
				if (fis != null)
					fis.close();
			}
			catch (IOException e2) {
			}
	    }
	}
	
	/** Get an object implementing the specified control. Could return null
		only supports VolumeControl
	 */
	@Override
	public final Control getControl (String s)
	{
		return ("VolumeControl".equals(s)) 
			? new VolumeController(AppContext.getContext().getSystemService(Context.AUDIO_SERVICE))
			: null;
	}
	
	/** Prepares the Player for faster starting. Recommended to call before start(). */
	@Override
	public final void prefetch() {
		try {
			player.prepare();
			state = 300;
		} catch (Exception e) {
			if (AppContext.debug) {
				Log.d("Player ERROR", "Prefetch FAILED. don't call it more than ONCE!");
			}
		}
	}

	/**	0 to play only once. -1 to loop infinitely. 2 or greater is enough */
	@Override
	public final void setLoopCount(int nLoops) {
		// While looping is on, a count above 1 changes nothing; -1 or any count up to 1 is always
		// applied.
		if (!looping || nLoops <= 1) {
			if (nLoops == -1) {
				looping = true;
				player.setLooping(true);
			} else if (nLoops > 1) {			//loop many times ... we'll set looping on anyways
				looping = true;
				player.setLooping(true);
			} else {							//loop turned off
				looping = false;
				player.setLooping(false);
			}
		}
	}
	
	@Override
	public final void start() {
		if (player != null) {
			try {
				if (!prefetched) {			
					// Prefetch if not done yet
					if (state < 300) {
						prefetch();
					}
				} else {
					// Important! Do not replay the same player before prefetching
					player.reset(); 
					loadSource(fileName);
					player.prepare();
				}
				
				// Start
				player.start();
				state = 400;
				
			} catch (Exception e) {
				if (AppContext.debug) {
					Log.e("Sound Wrapper", "Player has not been Prefetched");
				}
			}
		} else {
			if (AppContext.debug) {
				Log.e("Sound Wrapper", " Trying to play a NULL PLAYER!");
			}
		}
	}

	@Override
	public final void stop() {
		looping = false;
		// Pausing keeps the position; otherwise the player is reset and prepared again so that
		// start works.
		if (player.isPlaying()) {
			player.pause();
		} else {
			// Important! Do not replay the same player before prefetching
			player.reset(); 
			loadSource(fileName);
	    		try {
				player.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		state = 300;
	}

	/** Releases the underlying MediaPlayer and resets the state. */
	@Override
	public final void deallocate() {
		try {
			player.release();
			looping = false;
			state = 0;
		} catch (Exception e) {
			if (AppContext.debug) {
				Log.e("Sound Player", "player.deallocate() FAILED");
			}
		}
	}
	
	/** Releases the MediaPlayer and deletes the temp file. */	
	@Override
	public final void close() {
		try {
			looping = false;
			player.release();
			state = 0;
			// Delete temp file
			AppContext.getContext().deleteFile(fileName);
			if (AppContext.debug)
				Log.d("Player close", "Deleted temp file " + fileName);
		} catch (Exception e) {
			if (AppContext.debug) {
				Log.e("Sound Player", "player.close() FAILED");
			}
		}
	}
	
	@Override
	public final int getState() {
		// Reports 0 when there is no player, whatever the value of state.
		return (player != null) ? state : 0;
	}
}
