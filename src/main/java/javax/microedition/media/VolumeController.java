/*
 * Adapts Android's AudioManager music stream to the VolumeControl interface, and getValue nudges
 * that stream's volume one step at a time toward 60% of its maximum, reporting the volume it ends
 * on.
 */
package javax.microedition.media;

import android.media.AudioManager;

import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Wrapper for Android's default audio music volume control.
 *
 */
final class VolumeController implements VolumeControl {

	private AudioManager audioManager;
	
	public VolumeController(Object audioManager)
	{
		// The constructor argument must be an AudioManager; any other object fails here with a
		// ClassCastException.
		this.audioManager = (AudioManager)audioManager;
	}
	
	private int getVolume() {
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 	 
	}
			 
	/** Moves the music volume step by step towards 60% of its maximum and returns the reached volume. */
	@Override
	public final int getValue() {
		
		int volume = getVolume();
		
		// Integer arithmetic gives the target, for example a maximum of 15 yields 15 * 60 / 100 =
		// 9.
		int value = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		// 60%
		int maxvolume = value * 60 / 100;
		
		if (maxvolume < volume) {
			while ( maxvolume < volume) {
				
				if (!MIDlet.soundDisabled)
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
				
				// Stop when a step leaves the volume unchanged, as when sound is disabled and no
				// adjustment is sent, or the stream is at a limit; otherwise the loop would never
				// end.
				if (volume == getVolume())
					break;
				
				volume = getVolume();
			}	
		} 
		else if (maxvolume > volume) {
			while ( maxvolume > volume) {
				
				if (!MIDlet.soundDisabled)
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
				
				if (volume == getVolume())
					break;
				
				volume = getVolume();
			}			
		}
		return volume;
	}
}
