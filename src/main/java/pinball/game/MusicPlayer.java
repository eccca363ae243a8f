/*
 * Plays MIDI tracks through MIDP media players. Tracks are loaded once as byte arrays and named by
 * their index. play() stops whatever is playing, then builds a fresh Player from the stored bytes.
 * current holds the index of the track playing, or -1 when none is.
 */
package pinball.game;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/* MIDI tracks through MIDP's media players; a machine with no sound device plays nothing. */
public final class MusicPlayer {
	private static MusicPlayer instance;

	public static int current = -1;

	private static final Vector tracks = new Vector();
	private static Player player;

	public static MusicPlayer getInstance() {
		if (instance == null) {
			instance = new MusicPlayer();
		}
		return instance;
	}

	/**
	 * Reads the whole resource now. The index it returns is what play() and stop() take.
	 */
	public static int load(String name) {
		tracks.addElement(ResourceLoader.getInstance().loadBytes(name));
		return tracks.size() - 1;
	}

	public static void stop(int track) {
		// Only the track that is playing can be stopped. Any other index is ignored.
		if (track != current || player == null) {
			return;
		}
		try {
			player.stop();
		} catch (Exception e) {
		}
		player.close();
		player = null;
		current = -1;
	}

	public void play(int track, boolean loop) {
		stop(current);
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(
					(byte[]) tracks.elementAt(track)), "audio/midi");
			// A loop count of -1 repeats the track without end; 1 plays it once.
			player.setLoopCount(loop ? -1 : 1);
			player.start();
			current = track;
		} catch (Throwable e) {
			// Any failure to create or start a player is swallowed, so nothing plays and current
			// keeps -1.
			player = null;
		}
	}
}
