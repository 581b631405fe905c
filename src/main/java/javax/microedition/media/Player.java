package javax.microedition.media;

/** A Player basically represents a media source, like an audio file or tone.
	Has only a reduced set of functionalities from Java ME's standard */
public interface Player {
	
	/** Get an object implementing the specified control. Could return null.
	 * Only supports _1_ control type per player, that is VolumeControl
	 */
	public Control getControl(String s);

	/** Prepares the Player for faster starting. Recommended to call before start(). */
	public void prefetch();	

	/** Turns looping on for -1 or any count greater than 1, and off otherwise. */
	public void setLoopCount(int count);
	
	/**
	 * Starts playback, preparing the player first if that is needed.
	 */
	public void start();
	
	public void stop() throws MediaException;

	/** Releases the underlying player and resets the state. */
	public void deallocate();
	
	/** Releases the Player completely and deletes its temp file. */
	public void close();
	
	/**
	 * Returns 0, 300 or 400, using the same values as TempFilePlayer.state.
	 */
	public int getState();
}
