/*
 * Plays short WAV sound effects and a looping MIDI track through the Mobile Media API, gated by
 * flags in OptionsStore. Players are built lazily from bundled resources on first use and cached
 * in static fields for reuse. stopMusic releases the music player and clears it, so the next
 * playMusic builds a fresh one. Media errors are printed and swallowed, never reaching callers.
 */
package sound;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import rms.OptionsStore;

public final class SoundManager {
	public static int CUE_SOUND = 1;

	public static int CUSHION_SOUND = 2;

	public static int POCKET_SOUND = 3;

	/**
	 * The sound code indexes this array directly, so CUE_SOUND 1 selects CUE.wav.
	 */
	private static String soundFiles[] = { "/sounds/BALL.wav",
			"/sounds/CUE.wav", "/sounds/CUSHION.wav", "/sounds/POCKET.wav" };

	private static Player players[] = new Player[soundFiles.length];

	private static Player musicPlayer;

	public static void playSound(int soundCode) {

		// With sound disabled, no player is ever created or loaded.
		if (!OptionsStore.soundEnabled)
			return;

		try {
			if (players[soundCode] == null) {

				// resources are loaded through the MIDlet class
				InputStream in = MIDlet.class.getResourceAsStream(soundFiles[soundCode]);

			
				players[soundCode] = Manager.createPlayer(in, "audio/x-wav");
				players[soundCode].prefetch();
				players[soundCode].realize();
			}
			players[soundCode].stop();
			players[soundCode].start();

		} catch (MediaException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void playMusic() {

		try {
			if (musicPlayer == null) {
				// resources are loaded through the MIDlet class
				InputStream in = MIDlet.class.getResourceAsStream("/sounds/music.mid");

				musicPlayer = Manager.createPlayer(in, "audio/midi");
				musicPlayer.prefetch();
				musicPlayer.realize();
				// A loop count of -1 repeats the track until it is stopped.
				musicPlayer.setLoopCount(-1);
				
			}
			// Calling again after the option changes starts or stops the cached player to match
			// the flag.
			if (OptionsStore.musicEnabled)
				musicPlayer.start();
			else
				musicPlayer.stop();

		} catch (MediaException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void stopMusic() {
		if (musicPlayer != null) {
			try {
				musicPlayer.stop();
				musicPlayer.deallocate();
				musicPlayer.close();
				// A closed player cannot be restarted, so clearing the field makes playMusic
				// create a new one.
				musicPlayer = null;
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}
}
