/*
 * Starts the game and keeps its settings. startApp() reads the JAD properties and the saved
 * settings, shows a GameScreen and runs its game loop on a new thread. When the loop returns, the
 * settings are saved and the MIDlet ends; destroyApp() and exit() clear the running flags so the
 * loop stops. Settings live as record 1 of a record store. Helpers frame data for the ranking and
 * purchase links: UTF strings with their length, a packet with a check byte, and URL-safe base 64.
 */
package z.playw.pinball;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import pinball.game.GameScreen;

public class PMIDlet extends MIDlet implements Runnable {
	public static PMIDlet instance;
	public static GameScreen canvas;
	public static boolean running = false;

	public static short[] languageMenu;
	public static String[] languageCodes;
	public static String[] languageNames;
	public static String[] languageTitles;

	static {
		// Parallel tables, indexed by the same language number.
		languageMenu = new short[] { 0, 1 };
		languageCodes = new String[] { "es", "en" };
		languageNames = new String[] { "Español", "English" };
		languageTitles = new String[] { "Idioma", "Language" };
	}

	/**
	 * Stays -1 when no settings have been saved.
	 */
	public static int language = -1;
	public static boolean soundEnabled = true;
	public static String activationCode = "";
	public static String pendingCode = "";

	public static String version;
	public static String playerName;
	public static boolean onlinePrompt;
	public static String purchaseUrl;
	public static String purchaseConfig;

	public static String settingsName = "settings";

	public PMIDlet() {
		instance = this;
	}

	protected void startApp() {
		// startApp() can run again after a pause. An existing canvas means setup is already done.
		if (canvas != null) {
			return;
		}
		version = getAppProperty("MIDlet-Version");
		playerName = getAppProperty("Player-Name");
		onlinePrompt = "true".equals(getAppProperty("Online-Prompt"));
		purchaseUrl = getAppProperty("Purchase-URL");
		purchaseConfig = getAppProperty("Purchase-Config");
		loadSettings();
		canvas = new GameScreen();
		Display.getDisplay(this).setCurrent(canvas);
		running = true;
		new Thread(this).start();
	}

	public void run() {
		// Blocks until the game loop ends, so saving and ending come after play.
		canvas.gameLoop();
		saveSettings();
		notifyDestroyed();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
		GameScreen.running = false;
	}

	public void exit() {
		running = false;
		GameScreen.running = false;
	}

	private static void loadSettings() {
		DataInputStream in = readRecord(settingsName);
		if (in == null) {
			return;
		}
		try {
			// Read in the order saveSettings() writes. A short record keeps the defaults for the
			// fields it lacks.
			language = in.readInt();
			soundEnabled = in.readBoolean();
			activationCode = in.readUTF();
		} catch (IOException e) {
		}
	}

	public static void saveSettings() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(language);
			out.writeBoolean(soundEnabled);
			out.writeUTF(activationCode);
			writeRecord(settingsName, bytes.toByteArray());
		} catch (IOException e) {
		}
	}

	/* The first record of the store called name, or null when there is none. */
	public static DataInputStream readRecord(String name) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			// getRecord() has already read the bytes when finally closes the store. Any failure,
			// including no store, gives null.
			return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		} catch (Exception e) {
			return null;
		} finally {
			closeStore(store);
		}
	}

	public static void writeRecord(String name, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			// A new store has no record yet. After that, record 1 is overwritten, so there is only
			// ever one.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
		} finally {
			closeStore(store);
		}
	}

	public static void deleteRecord(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	private static void closeStore(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	/* A string as it travels to the ranking server: a length and UTF-8. */
	public static byte[] toBytes(String s) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			new DataOutputStream(bytes).writeUTF(s);
		} catch (IOException e) {
		}
		return bytes.toByteArray();
	}

	public static String readString(DataInputStream is) throws IOException {
		return is.readUTF();
	}

	/* The purchase data framed for the link: its length, the data, a check byte. */
	public static byte[] pack(byte[] data) {
		byte[] packed = new byte[data.length + 2];
		// The length and check bytes keep the low 8 bits: data 1, 2, 3 gives 3, 1, 2, 3, 6.
		packed[0] = (byte) data.length;
		int sum = 0;
		for (int i = 0; i < data.length; i++) {
			packed[i + 1] = data[i];
			sum += data[i] & 0xFF;
		}
		packed[packed.length - 1] = (byte) sum;
		return packed;
	}

	private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

	/* URL-safe base 64; padded with '=' when pad is set. */
	public static String encode(byte[] data, boolean pad) {
		StringBuffer out = new StringBuffer();
		// Each group of up to 3 bytes becomes 24 bits, high byte first, cut into four 6-bit
		// indices.
		for (int i = 0; i < data.length; i += 3) {
			int n = data.length - i;
			int b = (data[i] & 0xFF) << 16;
			if (n > 1) {
				b |= (data[i + 1] & 0xFF) << 8;
			}
			if (n > 2) {
				b |= data[i + 2] & 0xFF;
			}
			for (int k = 0; k < 4; k++) {
				// A short last group writes n + 1 characters: 2 bytes give 3, plus one '=' when
				// padding.
				if (k <= n) {
					out.append(BASE64.charAt((b >> (18 - 6 * k)) & 0x3F));
				} else if (pad) {
					out.append('=');
				}
			}
		}
		return out.toString();
	}
}
