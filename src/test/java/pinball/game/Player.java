/*
 * Starts the game in MicroEmulator's headless mode inside the test JVM and plays it by calling the
 * canvas's key handlers. It then polls the game's static fields until the expected screen, dialog
 * or value shows.
 */
package pinball.game;

import java.io.File;
import java.nio.file.Files;

import org.microemu.app.Headless;

import z.playw.pinball.PMIDlet;

/* Starts the game in MicroEmulator in this JVM (one per test class) and plays it with keys. */
public class Player {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7;

	/* Starts the MIDlet with the JAD's Ranking-URL pointing at the given port; skips the splash. */
	public static void start(int rankingPort) throws Exception {
		// Copies pinball.jad from the working directory with its Ranking-URL line aimed at
		// localhost on the given port. The system class loader makes the MIDlet's statics the same
		// ones the tests read.
		String jad = new String(Files.readAllBytes(new File("pinball.jad").toPath()), "UTF-8")
				.replaceAll("Ranking-URL: .*", "Ranking-URL: http://localhost:" + rankingPort + "/ranking");
		File file = File.createTempFile("pinball", ".jad");
		file.deleteOnExit();
		Files.write(file.toPath(), jad.getBytes("UTF-8"));
		Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", file.getPath(),
				"z.playw.pinball.PMIDlet" });
		waitFor("the splash", () -> GameScreen.state == 3);
		press(FIRE);
		waitFor("the menus", () -> GameScreen.state == 1);
	}

	public static void press(int key) {
		PMIDlet.canvas.keyPressed(key);
		PMIDlet.canvas.keyReleased(key);
		// Gives the game loop time to see the key before the next one arrives.
		pause(150);
	}

	public static void press(int... keys) {
		for (int key : keys) {
			press(key);
		}
	}

	public static void hold(int key, long millis) {
		PMIDlet.canvas.keyPressed(key);
		pause(millis);
		PMIDlet.canvas.keyReleased(key);
		pause(100);
	}

	/* Answers the dialog showing the text with the key. */
	public static void answerDialog(String text, int key) {
		waitFor("the dialog " + text, () -> PMIDlet.canvas.dialog != null
				&& dialogText().contains(text));
		Dialog dialog = PMIDlet.canvas.dialog;
		press(key);
		// Waits for a different dialog object, or for none, so that a follow-up dialog with the
		// same text is not taken as still unanswered.
		waitFor("the answer to " + text, () -> PMIDlet.canvas.dialog != dialog);
	}

	public static String dialogText() {
		Dialog d = PMIDlet.canvas.dialog;
		return d == null ? "" : d.title + "|" + d.text;
	}

	public interface Condition {
		boolean met();
	}

	public static void waitFor(String what, Condition condition) {
		// Polls every 20 ms for up to 20 s; on a timeout, the failure names the current menu,
		// state and dialog.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.met()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " in menu " + GameScreen.menuId
						+ ", state " + GameScreen.state + ", dialog " + dialogText());
			}
			pause(20);
		}
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
