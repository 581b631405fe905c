package javax.microedition.media;

import android.media.MediaPlayer;

/** Low level single-usage class. Completion listener for any player, used privately. */
final class CompletionListener implements MediaPlayer.OnCompletionListener {

	private TempFilePlayer owner;
	
	/** Create a completion listener for a specific Temp File Player. */
	CompletionListener(TempFilePlayer owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onCompletion(MediaPlayer mp) {
		// back to prefetched
		owner.state = 300;
		// Rewinds so that the next start plays from the beginning and does not stop right away at
		// the end.
		mp.seekTo(0);
	}
}
