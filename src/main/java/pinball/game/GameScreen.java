/*
 * Runs the whole game on one full-screen canvas. gameLoop turns elapsed time into fixed 40 ms
 * ticks: each tick reads buffered keys, then advances the current state (0 intro animation, 1
 * menus, 2 table play, 3 splash), and paint draws the screen for that same state. Most data is
 * held in static fields that both sides share: state, menuId, the loaded images, fonts and
 * strings. While loadIntroAssets or loadAssets run, the loading flag makes paint show a progress
 * bar, and each advanceProgress call forces a repaint. Menus are rows of string indexes kept in
 * menuEntries, with a small stack for returning to parent menus. A saved game is serialized to one
 * record, and the online highscore path runs NetConnection threads behind progress dialogs, acts
 * on their status codes and fills highscores.
 */
package pinball.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.pinball.PMIDlet;

public final class GameScreen extends Canvas {
	/**
	 * Record name shared by loadGame, saveGame and the delete in selectItem, so all three read and
	 * write the same saved game.
	 */
	public static String saveName = "savedgame";

	public Dialog dialog = null;

	/**
	 * Screen mode: 0 intro, 1 menu, 2 table play, 3 splash. tick, paint, handleKey and onKey all
	 * switch on it.
	 */
	public static byte state = 0;
	/**
	 * Index into menuEntries and also into strings for the header title. Menu 3 (language) and
	 * menu 6 (highscores) get special handling.
	 */
	public static byte menuId = 0;

	public static Image zedImage;
	public static int zedX;
	public static int zedY;
	public static int zedHeight;

	public static Image logoImage;
	public static int logoX;
	public static int logoY;
	public static int logoWidth;
	public static int logoHeight;

	/**
	 * In intro stage 2 it grows by 2 per tick and sets how far the frame lines reach. In stage 3
	 * it counts from 0 to 8 to pick which black panel to draw.
	 */
	public static int wipeStep;
	/**
	 * lastFrameTime at the moment the current intro stage began. The stage timeouts in updateIntro
	 * measure from it.
	 */
	public static long stepTime = 0;

	/**
	 * Intro step from 0 to 7. Only advanceStage increments it, and it also stamps stepTime.
	 */
	public static int stage = 0;

	public static NBitmapFont fontMain;
	public static NBitmapFont fontLcd1;
	public static NBitmapFont fontLcd2;

	public static KeyInput keys = new KeyInput(
			"0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9");

	public static Image displayA;
	public static Image displayB;
	public static Image displayInferiorA;
	public static Image displayInferiorB;
	public static Image highsRed;
	public static Image highsGreen;

	public static Image gridImage;

	public static Image menuImage;

	public static Image arrowsImage;

	public static Image backgroundImage;

	public static String menuMusic = "menu.mid";
	public static int menuTrack;
	public static String ingameMusic = "ingame.mid";
	public static int ingameTrack;

	/**
	 * Bit flags. Bit 1 draws strings[32] on the left, while bits 2, 4 and 8 draw strings[33] to
	 * strings[35] on the right. Bit 4 also makes openMenu push the current menu so it can be
	 * returned to.
	 */
	public static byte softKeys = 0;

	/**
	 * 0 means the splash timer has not started; tick stamps it on the first splash tick. handleKey
	 * sets it to 5000, which makes now minus 5000 exceed 5000 ms, so the splash ends on the next
	 * tick.
	 */
	public long splashStart;
	public static Image splashImage;

	/**
	 * Play time built up in frameMillis steps. submitTime reports it and then clears it.
	 */
	public static long totalTime = 0;

	public static int levelIndex = 0;

	/**
	 * One row per menuId, each listing the string indexes shown as items. selectItem switches on
	 * these same indexes. Row 3 comes from PMIDlet.languageMenu and is labelled from languageNames
	 * instead of strings.
	 */
	public static final short[][] menuEntries = new short[][] { { 7, 8, 9, 10,
			11, 12, 13 }, { 15, 14 }, { 17, 18 }, PMIDlet.languageMenu, { 19, 20 },
			{ 24, 25 }, { 22, 23 }, { 36, 11, 17, 38 } };

	public static String[] strings;

	/**
	 * Fixed tick length. gameLoop calls tick once for every 40 ms of accumulated time, and tick
	 * adds this to the time counters.
	 */
	public static int frameMillis = 40;

	/**
	 * Row of menuEntries for the open menu. firstVisible and lastVisible bound the window of at
	 * most eight rows that is drawn.
	 */
	public short[] currentEntries;
	public static int firstVisible = 0;
	public static int lastVisible = 0;

	public int cursor = 0;

	/**
	 * Parallel stacks of menu id, soft-key flags and packed window/cursor, four levels deep. A
	 * stackDepth of -1 means empty, and pushMenu increments before writing.
	 */
	public byte[] stackMenu = new byte[4];
	public byte[] stackSoft = new byte[4];
	public byte[] stackCursor = new byte[4];
	public int stackDepth = -1;

	public static int listTop;
	public int rowHeight = 20;

	/**
	 * Drive the loading bar. paintProgressBar divides by progressMax, and advanceProgress clamps
	 * progress to it.
	 */
	public static int progress = 0;
	public static int progressMax = 0;
	public static boolean loading = false;

	/**
	 * Highscore list layout, recomputed on every paint by computeLayout.
	 */
	public boolean scrollable;
	public int maxScroll;

	/**
	 * Pixel offset of the highscore rows, kept within 0 to maxScroll. It moves one pixel per tick
	 * while scrollUp or scrollDown is held.
	 */
	public int scrollPos;
	public boolean scrollUp;
	public boolean scrollDown;

	public int rowPixels;
	public int visibleRows;

	public static long ticks = 0;

	/**
	 * Number of leading keys of cheatSequence matched so far. Once cheatUnlocked is set,
	 * checkCheat stops changing it.
	 */
	public int cheatIndex = 0;
	public boolean cheatUnlocked = false;
	public boolean showScore = false;

	public char[] cheatSequence = new char[] { '2', '4', '3', '2', '8', '4', '6', '4' };

	/**
	 * gameLoop keeps going while this is true; openPurchasePage clears it. While it is false,
	 * paint only blanks the screen.
	 */
	public static boolean running = false;
	/**
	 * Set when at least one tick ran in a loop pass, so repaint is requested only when something
	 * advanced.
	 */
	public static boolean frameDirty = false;

	/**
	 * Time the current track was started. resetMusicCooldown sets it to 1500, which is far in the
	 * past, so the next playTrack starts immediately.
	 */
	public static long musicCooldown = 0;
	public static long lastTrack = 0;

	public static long totalElapsed = 0;
	/**
	 * Previous timestamp read by elapsedMillis. frameAccumulator keeps the milliseconds left over
	 * after the last whole tick.
	 */
	public static long lastFrameTime;
	public static int frameAccumulator;

	/**
	 * Per-language texts used for the online dialogs, picked by fixed index.
	 */
	public static String[] highscoreStrings;
	/**
	 * Non-null only while a downloaded list is shown. paint and menuKey check it together with
	 * menuId 6.
	 */
	public static Entry[] highscores;

	public GameScreen() {
		setFullScreen(true);
	}

	private void setFullScreen(boolean full) {
		super.setFullScreenMode(full);
	}

	/**
	 * Counts one loading step, clamped to progressMax. It then forces a repaint of PMIDlet.canvas
	 * and waits for it in serviceRepaints, so the bar visibly moves between blocking load steps.
	 */
	public static void advanceProgress() {
		GameScreen.loading = true;
		if (GameScreen.loading) {
			GameScreen.progress++;
			if (GameScreen.progress > GameScreen.progressMax) {
				GameScreen.progress = GameScreen.progressMax;
			}
			PMIDlet.canvas.repaint();
			PMIDlet.canvas.serviceRepaints();
		}
	}

	/**
	 * Loads the two intro images in three progress steps and places them on the 240x320 screen.
	 * The logo is centred; the zed image has a fixed x and is centred vertically.
	 */
	private static void loadIntroAssets() {
		loading = true;
		progressMax = 3;
		progress = 0;
		advanceProgress();
		logoImage = ResourceLoader.getInstance().loadImage("playw.png");
		logoWidth = logoImage.getWidth();
		logoHeight = logoImage.getHeight();

		// Centring by half size: a logo 100 wide and 60 high lands at x 70 and y 130.
		logoX = 120 - (logoWidth >> 1);
		logoY = 160 - (logoHeight >> 1);

		advanceProgress();

		zedImage = ResourceLoader.getInstance().loadImage("zed.png");
		zedHeight = zedImage.getHeight();
		zedX = 57;
		zedY = 160 - (zedHeight >> 1);

		advanceProgress();

		loading = false;

	}

	/**
	 * Drops the intro images before loadAssets so the memory can be reclaimed.
	 */
	private static void releaseImages() {
		logoImage = null;
		zedImage = null;
		System.gc();
	}

	/**
	 * Loads every menu and game asset behind the progress bar. If fontMain is already set, the
	 * call returns at once, so it runs only once.
	 */
	public static void loadAssets() {

		if (fontMain != null) {
			return;
		}

		loading = true;
		progressMax = 17;
		progressMax++;
		progress = 0;
		advanceProgress();

		// ===========================
		String[] resources_to_unload = new String[] { "splash.png", "bola.png",
				"font.nfont", "lcd1.nfont", "lcd2.nfont", "display_a.png",
				"display_b.png", "highs_red.png", "highs_green.png",
				"display_inferior_a.png", "display_inferior_b.png",
				"rejilla.png", "menu.png", "flechas.png" };
		// Positions in this array tie each file to its field below. Each file is loaded and then
		// released right after, so reordering the array would assign the wrong images.
		ResourceLoader.getInstance().preload(resources_to_unload);
		advanceProgress();
		// ===========================

		splashImage = ResourceLoader.getInstance().loadImage(resources_to_unload[0]);
		ResourceLoader.getInstance().release(resources_to_unload[0]);
		advanceProgress();
		if (GameState.ballImage == null) {
			GameState.ballImage = ResourceLoader.getInstance().loadImage(resources_to_unload[1]);
		}
		ResourceLoader.getInstance().release(resources_to_unload[1]);
		advanceProgress();
		if (fontMain == null) {

			fontMain = NBitmapFont.create(ResourceLoader.getInstance().loadBytes(
					resources_to_unload[2]));
		}
		ResourceLoader.getInstance().release(resources_to_unload[2]);
		advanceProgress();
		if (fontLcd1 == null) {
			fontLcd1 = NBitmapFont.create(ResourceLoader.getInstance().loadBytes(
					resources_to_unload[3]));
		}
		ResourceLoader.getInstance().release(resources_to_unload[3]);
		advanceProgress();
		fontLcd2 = NBitmapFont.create(ResourceLoader.getInstance().loadBytes(
				resources_to_unload[4]));
		ResourceLoader.getInstance().release(resources_to_unload[4]);
		advanceProgress();
		if (displayA == null) {
			displayA = ResourceLoader.getInstance().loadImage(resources_to_unload[5]);
		}
		ResourceLoader.getInstance().release(resources_to_unload[5]);
		advanceProgress();
		if (displayB == null) {
			displayB = ResourceLoader.getInstance().loadImage(resources_to_unload[6]);
		}
		ResourceLoader.getInstance().release(resources_to_unload[6]);
		advanceProgress();
		highsRed = ResourceLoader.getInstance().loadImage(resources_to_unload[7]);
		ResourceLoader.getInstance().release(resources_to_unload[7]);
		advanceProgress();
		highsGreen = ResourceLoader.getInstance().loadImage(resources_to_unload[8]);
		ResourceLoader.getInstance().release(resources_to_unload[8]);
		advanceProgress();
		if (displayInferiorA == null) {
			displayInferiorA = ResourceLoader.getInstance().loadImage(resources_to_unload[9]);
		}
		ResourceLoader.getInstance().release(resources_to_unload[9]);
		advanceProgress();
		if (displayInferiorB == null) {
			displayInferiorB = ResourceLoader.getInstance().loadImage(
					resources_to_unload[10]);
		}
		ResourceLoader.getInstance().release(resources_to_unload[10]);
		advanceProgress();
		if (gridImage == null) {
			gridImage = ResourceLoader.getInstance().loadImage(resources_to_unload[11]);
		}
		ResourceLoader.getInstance().release(resources_to_unload[11]);
		advanceProgress();
		if (menuImage == null) {
			menuImage = ResourceLoader.getInstance().loadImage(resources_to_unload[12]);

		}
		ResourceLoader.getInstance().release(resources_to_unload[12]);
		advanceProgress();
		if (arrowsImage == null) {
			arrowsImage = ResourceLoader.getInstance().loadImage(resources_to_unload[13]);
		}
		ResourceLoader.getInstance().release(resources_to_unload[13]);
		advanceProgress();

		// Keeps the handles that playTrack compares against lastTrack.
		menuTrack = MusicPlayer.load(menuMusic);
		advanceProgress();
		ingameTrack = MusicPlayer.load(ingameMusic);
		advanceProgress();

		backgroundImage = ResourceLoader.getInstance().loadImage("fondo.png");
		ResourceLoader.getInstance().release("fondo.png");
		advanceProgress();

		loading = false;
		// Restarts frame timing so the long load is not counted as one huge frame. A gap over 2 s
		// during play would otherwise make elapsedMillis pause the table.
		lastFrameTime = System.currentTimeMillis();

	}

	private void collectGarbage() {
		System.gc();
	}

	/**
	 * Saves the choice through PMIDlet, then reloads both string tables from files named by the
	 * language code. A language index outside languageCodes would throw.
	 */
	private static void setLanguage(int lang) {
		PMIDlet.language = lang;
		PMIDlet.saveSettings();

		strings = loadLines("lang" + PMIDlet.languageCodes[PMIDlet.language] + ".dat");
		highscoreStrings = loadLines("highscores" + PMIDlet.languageCodes[PMIDlet.language] + ".dat");
	}

	/**
	 * Replaces every occurrence of pattern with replacement. An empty text or empty pattern is
	 * returned unchanged. For example, "a^b" with "^" becomes "a", then the newline, then "b".
	 */
	private static String replaceText(String text, String pattern,
			String replacement) {
		if (text.length() == 0) {
			return text;
		}
		int replLength = pattern.length();
		if (replLength == 0) {
			return text;
		}
		int index;
		StringBuffer buffer = new StringBuffer();
		while ((index = text.indexOf(pattern)) != -1) {
			if (index != 0) {
				// The substring ends at index, because replLength equals pattern.length().
				buffer.append(new StringBuffer().append(
						text.substring(0, index - replLength
								+ pattern.length())).append(replacement)
						.toString());
			} else {
				buffer.append(replacement);
			}
			text = text.substring(index + replLength);
		}
		buffer.append(text);
		return buffer.toString();
	}

	/**
	 * Splits the file on '\n' bytes and decodes each line as UTF-8. Bytes after the last newline
	 * never form a line, so the final line needs a trailing newline. Any exception yields null.
	 */
	private static String[] loadLines(String filename) {
		ByteArrayOutputStream os = null;
		try {
			byte[] bytes = ResourceLoader.getInstance().loadBytes(filename);

			Vector v = new Vector();
			ByteArrayInputStream input = new ByteArrayInputStream(bytes);

			os = new ByteArrayOutputStream();
			int data;
			while ((data = input.read()) != -1) {
				if (data != '\n') {
					os.write(data);
				}
				if (data == '\n') {
					v.addElement(new String(os.toByteArray(), "UTF-8"));
					os.reset();
				}
			}
			String[] result = new String[v.size()];
			for (int i = 0; i < v.size(); i++) {
				result[i] = (String) v.elementAt(i);
				// Each "^" becomes a line break, and a trailing '\r' from CRLF files is cut. For
				// example, "Hi^There\r" becomes "Hi", newline, "There".
				result[i] = replaceText(result[i], "^", "\n");
				if (result[i].endsWith("\r")) {
					result[i] = result[i].substring(0, result[i].length() - 1);
				}
			}
			return result;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Reads fields in exactly the order saveGame writes them; any change to one must be made to
	 * the other. It returns false when there is no record or the read fails.
	 */
	private static boolean loadGame() {
		DataInputStream input = null;

		if ((input = PMIDlet.readRecord(saveName)) == null) {
			return false;
		}

		try {

			GameState.ballX = input.readInt();
			GameState.ballY = input.readInt();
			GameState.ballLayer = input.readInt();
			GameState.ballAngle = input.readInt();
			GameState.velocityX = input.readInt();
			GameState.velocityY = input.readInt();

			Table.score = input.readInt();
			Table.balls = input.readInt();

			SaveData.lights = input.readInt();
			SaveData.mission = input.readInt();
			SaveData.jackpot = input.readInt();

			Table.bonus = input.readInt();
			Table.multiplier = input.readInt();

			SaveData.mission = input.readInt();
			SaveData.extraBall = input.readBoolean();

			// The stored length sizes the map array before the bytes are read into it.
			SaveData.mapSize = input.readInt();
			SaveData.map = new byte[SaveData.mapSize];
			input.read(SaveData.map, 0, SaveData.mapSize);
			SaveData.mapSize = SaveData.map.length;

			// Each list is read as a count followed by that many ints, which matches the
			// timerCount and queueLength blocks written by saveGame.
			SaveData.savedTimers = new int[input.readInt()];
			for (int i = 0; i < SaveData.savedTimers.length; i++) {
				SaveData.savedTimers[i] = input.readInt();
			}

			SaveData.savedQueue = new int[input.readInt()];
			for (int i = 0; i < SaveData.savedQueue.length; i++) {
				SaveData.savedQueue[i] = input.readInt();
			}

			/* Agregamos el savedata al game state */
			SaveData.restore();

			return true;

		} catch (IOException e) {
		}
		return false;
	}

	/**
	 * Writes the ball, table and SaveData fields into one buffer, then stores it in a single
	 * writeRecord call. An exception before that call means no record is written, and the error is
	 * dropped.
	 */
	private static void saveGame() {
		try {
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream stream;

			(stream = new DataOutputStream(bas)).writeInt(GameState.ballX);
			stream.writeInt(GameState.ballY);
			stream.writeInt(GameState.ballLayer);
			stream.writeInt(GameState.ballAngle);
			stream.writeInt(GameState.velocityX);
			stream.writeInt(GameState.velocityY);

			stream.writeInt(Table.score);
			stream.writeInt(Table.balls);

			stream.writeInt(SaveData.lights);
			stream.writeInt(SaveData.mission);
			stream.writeInt(SaveData.jackpot);

			stream.writeInt(Table.bonus);
			stream.writeInt(Table.multiplier);
			stream.writeInt(SaveData.mission);
			stream.writeBoolean(SaveData.extraBall);

			// The map is written as its length followed by that many bytes, so loadGame can size
			// its array first.
			stream.writeInt(SaveData.mapSize);
			stream.write(SaveData.map, 0, SaveData.mapSize);

			stream.writeInt(SaveData.timerCount);

			for (int i = 0; i < SaveData.timerCount; i++) {
				stream.writeInt(SaveData.timers[i]);
			}

			stream.writeInt(SaveData.queueLength);

			for (int i = 0; i < SaveData.queueLength; i++) {
				stream.writeInt(SaveData.queue[i]);
			}

			byte[] data = bas.toByteArray();
			PMIDlet.writeRecord(saveName, data);
		} catch (Exception e) {

			// Hubo un error al guardar el juego.
		}
	}

	public final void showNotify() {
	}

	/**
	 * Stops the music and pauses a running table when the canvas is hidden. Clearing keys keeps a
	 * flipper or launch key from staying held after return.
	 */
	public final void hideNotify() {
		resetMusicCooldown();
		if ((state == 2) && (Table.status == 1)) {
			Table.pause();
		}
		keys.reset();
	}

	/**
	 * Checks run in priority order: not running draws black; loading draws the bar; an open dialog
	 * draws over the menu background; otherwise the drawing depends on state.
	 */
	public final void paint(Graphics g) {
		if (!running) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			return;
		}
		if (loading) {
			g.setClip(0, 0, 240, 320);
			paintLoading(g);
			return;
		}
		if (dialog != null) {
			paintBackground(g);
			dialog.paint(g);
			return;
		}
		switch (state) {
		case 0:
			paintStage(g);
			break;
		case 1:
			paintBackground(g);
			if ((menuId == 6) && (highscores != null)) {
				paintHighscores(g);
				return;
			}
			paintList(g);
			break;
		case 2:
			Table.paint(g);
			if (showScore) {
				paintScore(g);
			}
			// The in-game track is also kept playing from paint, but only while the table status
			// is 1 and no new game is pending.
			if ((Table.status == 1)
					&& (!Table.newGame)) {
				playTrack(ingameTrack);
			}
			break;
		case 3:
			if (splashImage != null) {
				g.drawImage(splashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
				return;
			}
			break;
		}
	}

	/**
	 * Draws one frame of the intro for the current stage. In the wipe stages, 127 is used as the
	 * width of the zed frame.
	 */
	private void paintStage(Graphics g) {

		switch (stage) {
		case 0:
			break;
		case 1:
			g.setColor(0x9ECE0E);
			g.fillRect(0, 0, 240, 320);
			g.drawImage(zedImage, zedX, zedY, Graphics.TOP | Graphics.LEFT);
			break;
		case 2:
			g.setColor(0x000000);
			// Stage 2 draws a corner slant, then four frame lines that extend past the corners by
			// wipeStep pixels each tick.
			paintSlant(g, zedX + 127 - 24, zedY + zedHeight, 24);
			g.drawLine(zedX - wipeStep, zedY, zedX + 127 + wipeStep, zedY);
			g.drawLine(zedX - wipeStep, zedY + zedHeight, zedX + 127 + wipeStep,
					zedY + zedHeight);
			g.drawLine(zedX, zedY - wipeStep, zedX, zedY + zedHeight + wipeStep);
			g.drawLine(zedX + 127, zedY - wipeStep, zedX + 127, zedY
					+ zedHeight + wipeStep);
			break;
		case 3:
			g.setClip(0, 0, 240, 320);
			g.setColor(0x000000);
			// Stage 3 paints one black panel around the frame per wipeStep value from 0 to 7.
			switch (wipeStep) {
			case 0:
				g.fillRect(0, zedY + zedHeight, zedX, 320 - (zedY + zedHeight));
				break;
			case 1:
				g.fillRect(zedX, 0, 127, zedY);
				break;
			case 2:
				g.fillRect(zedX + 127, zedY + zedHeight, 240 - (zedX + 127),
						320 - (zedY + zedHeight));
				break;
			case 3:
				g.fillRect(zedX + 127, 0, 240 - (zedX + 127), zedY);
				break;
			case 4:
				g.fillRect(0, zedY, zedX, zedHeight);
				break;
			case 5:
				g.fillRect(zedX, zedY + zedHeight, 127, 320 - (zedY + zedHeight));
				break;
			case 6:
				g.fillRect(0, 0, 127, zedY);
				break;
			case 7:
				g.fillRect(zedX + 127, zedY, 240 - (zedX + 127), zedHeight);
			}
			break;
		case 4:
			g.setColor(0x000000);
			paintGrid(g, zedX, zedY, zedImage.getWidth(), zedHeight);
			break;
		case 5:

			g.setColor(0x000000);
			g.drawImage(logoImage, logoX, logoY, Graphics.TOP | Graphics.LEFT);
			paintGrid(g, logoX, logoY, logoWidth, logoHeight);
			break;
		case 6:

			g.setColor(0x000000);
			g.drawImage(logoImage, logoX, logoY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Fills a right triangle line by line. Row i runs from x+i to x+width at height y-i, so a
	 * width of 24 gives 24 rows that shrink toward the right edge.
	 */
	private static void paintSlant(Graphics g, int x, int y, int width) {
		for (int i = 0; i < width; i++) {
			g.drawLine(x + i, y - i, x + width, y - i);
		}
	}

	/**
	 * Draws black lines every second pixel across the rectangle in both directions. A height of 40
	 * gives 20 horizontal lines.
	 */
	private static void paintGrid(Graphics g, int px, int py, int width,
			int height) {
		int h = 0;
		for (h = 0; h < height >> 1; h++) {
			g.drawLine(px, py + (h << 1), px + width, py + (h << 1));
		}
		for (h = 0; h < width >> 1; h++) {
			g.drawLine(px + (h << 1), py, px + (h << 1), py + height);
		}
	}

	/**
	 * Acts only on the highscore menu. Moves one pixel per tick while a direction key is held,
	 * clamped to 0..maxScroll.
	 */
	private void updateScroll() {
		if (menuId != 6) {
			return;
		}
		if (scrollUp) {
			scrollPos -= 1;
			if (scrollPos < 0) {
				scrollPos = 0;
			}
		}
		if (scrollDown) {
			scrollPos += 1;
			if (scrollPos > maxScroll) {
				scrollPos = maxScroll;
			}
		}
	}

	/**
	 * Counts how many rows fit between the header, the footer, two arrow heights and 8 px of
	 * margin. With 212 px left and 42 px rows, 5 rows fit; ten entries then give a maxScroll of 5
	 * times 42, which is 210. If all entries fit, maxScroll is 0.
	 */
	private void computeLayout() {
		rowPixels = highsRed.getHeight() + 2;
		int count = highscores.length;
		visibleRows = (320 - displayA.getHeight()
				- displayInferiorA.getHeight() - arrowsImage.getHeight() * 2 - 8)
				/ rowPixels;

		scrollable = !(visibleRows >= count);
		if (!scrollable) {
			visibleRows = count;
		}

		maxScroll = (count - visibleRows) * rowPixels;
	}

	/**
	 * Centres the visible rows in the space between header and footer. The rows are clipped to
	 * that block only when the list scrolls, and arrows go above and below it.
	 */
	private void paintHighscores(Graphics g) {
		paintHeader(g, strings[menuId]);
		computeLayout();
		int startY = displayA.getHeight()
				+ ((320 - displayA.getHeight() - displayInferiorA.getHeight()) >> 1);
		int hstartY = startY - (((visibleRows * rowPixels) >> 1));
		if (!scrollable) {
			paintRows(g, 0, hstartY, 240);
		} else {
			g.setClip(0, hstartY, 240, visibleRows * rowPixels);

			paintRows(g, 0, hstartY, 240);
			g.setClip(0, 0, 240, 320);
		}
		int ax = 120 - arrowsImage.getWidth() / 2;
		int ay = hstartY - arrowsImage.getHeight() / 2 - 2;
		// The clip shows only the top half of the arrows image. The second draw moves the image up
		// by half its height so that only its bottom half shows.
		g.setClip(ax, ay, arrowsImage.getWidth(), arrowsImage.getHeight() / 2);
		g.drawImage(arrowsImage, ax, ay, Graphics.TOP | Graphics.LEFT);

		ay = hstartY + visibleRows * rowPixels + 2;
		ax = 120 - arrowsImage.getWidth() / 2;
		g.setClip(ax, ay, arrowsImage.getWidth(), arrowsImage.getHeight() / 2);
		g.drawImage(arrowsImage, ax, ay - arrowsImage.getHeight() / 2,
				Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 240, 320);
		paintFooter(g);
		paintSoftKeys(g, softKeys);
	}

	/**
	 * Each row tiles a green background if highlighted, otherwise red, across 240 px, all shifted
	 * up by scrollPos. A position of -1 draws "..." as a gap row. Other rows put position and
	 * initials in a left column five font heights wide, and name and score in the rest.
	 */
	private void paintRows(Graphics g, int x, int y, int width) {
		int count = highscores.length;
		int col2 = fontMain.height * 5;
		for (int i = 0; i < count; i++) {
			int cx;
			if (highscores[i].highlighted) {
				for (cx = 0; cx < 240; cx += highsGreen.getWidth()) {
					g.drawImage(highsGreen, cx, y + i * rowPixels - scrollPos,
							Graphics.TOP | Graphics.LEFT);
				}
			} else {
				for (cx = 0; cx < 240; cx += highsRed.getWidth()) {
					g.drawImage(highsRed, cx, y + i * rowPixels - scrollPos,
							Graphics.TOP | Graphics.LEFT);
				}
			}
			if (highscores[i].position == -1) {
				fontMain.drawBox(g, "...", x, y + i * rowPixels - scrollPos, width,
						rowPixels, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				fontMain.drawBox(g, Integer.toString(highscores[i].position), x, y
						+ i * rowPixels + 5 - scrollPos, col2, 1000,
						Graphics.TOP | Graphics.HCENTER);
				fontMain.drawBox(g, highscores[i].initials, x, y + i * rowPixels
						+ fontMain.height + fontMain.spacing + 5 - scrollPos, col2, 1000,
						Graphics.TOP | Graphics.HCENTER);
				fontMain.drawBox(g, highscores[i].name, x + col2, y + i * rowPixels
						+ 5 - scrollPos, width - col2, 1000, Graphics.TOP | Graphics.HCENTER);

				fontMain.drawBox(g, "" + highscores[i].score, x + col2, y + i
						* rowPixels + 5 + fontMain.height + fontMain.spacing - scrollPos,
						width - col2, 1000, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Tiles displayA across the top. Once, where x falls between 120 and 120 plus the tile width,
	 * it uses displayB and skips its extra width so the next tile follows on. The title is centred
	 * over it.
	 */
	private static void paintHeader(Graphics g, String title) {
		g.setClip(0, 0, 240, 320);
		for (int i = 0; i < 240; i += displayA.getWidth()) {
			if ((i >= 120) && (i <= 120 + displayA.getWidth())) {
				g.drawImage(displayB, i, 0, Graphics.TOP | Graphics.LEFT);
				i += displayB.getWidth() - displayA.getWidth();
			} else {
				g.drawImage(displayA, i, 0, Graphics.TOP | Graphics.LEFT);
			}
		}
		fontLcd1.drawBox(g, title, 0, 0, 240, displayA.getHeight(),
				Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Draws the open menu: the title, rows firstVisible..lastVisible with the cursor bar, and an
	 * arrow half wherever more rows exist above or below the window.
	 */
	private void paintList(Graphics g) {
		int arrowHeight = arrowsImage.getHeight() / 4;

		String[] sourceStrings;
		int sourceIndex;
		if (menuId == 3) {
			sourceStrings = PMIDlet.languageTitles;
			sourceIndex = PMIDlet.language;
		} else {
			sourceStrings = strings;
			sourceIndex = menuId;
		}
		paintHeader(g, sourceStrings[sourceIndex]);
		int y = listTop;
		int halfRowHeight = rowHeight >> 1;
		// Vertically centres the text in a row. With rowHeight 20 and a 12 px font, the inset is
		// 10 minus 6, which is 4.
		int inset = (halfRowHeight - (fontMain.height >> 1));
		int i = firstVisible;
		while (i <= lastVisible) {
			if (i == cursor) {
				paintCursor(g, y + inset);
			}
			g.setClip(0, 0, 240, 320);

			if (menuId == 3) {
				fontMain
						.drawString(g, PMIDlet.languageNames[i], 120, y + inset, Graphics.TOP | Graphics.HCENTER);
			} else {
				fontMain.drawString(g, strings[currentEntries[i]], 120, y + inset,
						Graphics.TOP | Graphics.HCENTER);
			}
			y += rowHeight;
			i++;
		}
		if (firstVisible > 0) {
			int ax = 120 - arrowsImage.getWidth() / 2;
			int ay = listTop - arrowsImage.getHeight() / 2 - arrowHeight;
			g.setClip(ax, ay, arrowsImage.getWidth(),
					arrowsImage.getHeight() / 2);
			g.drawImage(arrowsImage, ax, ay, Graphics.TOP | Graphics.LEFT);
		}
		if (lastVisible + 1 < currentEntries.length) {
			int ay = y + arrowHeight;
			int ax = 120 - arrowsImage.getWidth() / 2;
			g.setClip(ax, ay, arrowsImage.getWidth(),
					arrowsImage.getHeight() / 2);
			g.drawImage(arrowsImage, ax, ay - arrowsImage.getHeight() / 2,
					Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, 240, 320);
		paintFooter(g);
		paintSoftKeys(g, softKeys);
	}

	/**
	 * Same tiling as paintHeader, using the lower images along the bottom edge.
	 */
	private static void paintFooter(Graphics g) {
		for (int i = 0; i < 240; i += displayInferiorA.getWidth()) {
			if ((i >= 120) && (i <= 120 + displayInferiorA.getWidth())) {
				g.drawImage(displayInferiorB, i, 320
						- displayInferiorA.getHeight(), Graphics.TOP
						| Graphics.LEFT);
				i += displayInferiorB.getWidth() - displayInferiorA.getWidth();
			} else {
				g.drawImage(displayInferiorA, i, 320
						- displayInferiorA.getHeight(), Graphics.TOP
						| Graphics.LEFT);
			}
		}
	}

	/**
	 * Fills the top and bottom halves with two colours, then centres backgroundImage between
	 * header and footer. The header always shows strings[menuId].
	 */
	private static void paintBackground(Graphics g) {
		g.setColor(0x2D0331);
		g.fillRect(0, 0, 240, 160);

		if (backgroundImage != null) {
			g.setColor(0x4587A5);
		}
		g.fillRect(0, 160, 240, 160);
		int bgx = 120 - backgroundImage.getWidth() / 2;
		int bgy = displayA.getHeight()
				+ (320 - displayA.getHeight() - displayInferiorA.getHeight())
				/ 2 - backgroundImage.getHeight() / 2;

		g.drawImage(backgroundImage, bgx, bgy, Graphics.TOP | Graphics.LEFT);

		paintHeader(g, strings[menuId]);
		paintFooter(g);
	}

	/**
	 * Tiles gridImage across the cursor row. When a tile would start strictly between 120 and 120
	 * plus its width, it snaps to 120 so one tile always begins at the centre.
	 */
	private void paintCursor(Graphics g, int cursorY) {
		String[] sourceStrings;
		int sourceIndex;
		if (menuId == 3) {
			sourceStrings = PMIDlet.languageNames;
			sourceIndex = cursor;
		} else {
			sourceStrings = strings;
			sourceIndex = currentEntries[cursor];
		}
		String s = sourceStrings[sourceIndex];
		char[] chars = s.toCharArray();

		int ay = cursorY + (fontMain.height / 2) - menuImage.getHeight() / 2;
		for (int i = 0; i < 240;) {
			if ((i > 120) && (i < 120 + gridImage.getWidth())) {
				i = 120;
			}
			g.drawImage(gridImage, i, ay + 1, Graphics.TOP | Graphics.LEFT);
			i += gridImage.getWidth();
		}
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Draws each set flag's label on the footer's centre line: bit 1 left-aligned, the others
	 * right-aligned in the same 236 px box.
	 */
	public static void paintSoftKeys(Graphics g, int status) {
		int h = 320 - displayInferiorA.getHeight() / 2 - fontLcd2.height / 2 + 1;
		if ((status & 0x1) == 1) {
			fontLcd2.drawBox(g, strings[32], 2, h, 240 - 4, 12, Graphics.TOP | Graphics.LEFT);
		}
		if (((status & 0x2) == 2)) {
			fontLcd2.drawBox(g, strings[33], 2, h, 240 - 4, 12, Graphics.TOP | Graphics.RIGHT);
		}
		if (((status & 0x4) == 4)) {
			fontLcd2.drawBox(g, strings[34], 2, h, 240 - 4, 12, Graphics.TOP | Graphics.RIGHT);
		}
		if (((status & 0x8) == 8)) {
			fontLcd2.drawBox(g, strings[35], 2, h, 240 - 4, 12, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * Draws a frame, a black track, then a fill proportional to progress. At 9 of 18 steps it is
	 * 232 times 9 divided by 18, which is 116 px. ydiff moves the whole bar vertically.
	 */
	private static void paintProgressBar(Graphics g, int ydiff) {
		g.setColor(0xAE1757);
		g.fillRect(2, 312 + ydiff, 240 - 4, 6);
		g.setColor(0x000000);
		g.fillRect(4, 314 + ydiff, 240 - 8, 2);
		g.setColor(0xEB58A4);
		g.fillRect(4, 314 + ydiff, ((240 - 8) * progress) / progressMax, 2);

	}

	/**
	 * Outside the intro, it repaints the menu backdrop with strings[40] as its title and raises
	 * the bar by two footer heights so it clears the footer.
	 */
	private void paintLoading(Graphics g) {
		int y = 0;
		if (state != 0) {
			y = -(displayInferiorA.getHeight() * 2);
			g.setColor(0x8BB9D1);
			g.fillRect(0, 0, 240, 320);

			int bgx = 120 - backgroundImage.getWidth() / 2;
			int bgy = displayA.getHeight()
					+ (320 - displayA.getHeight() - displayInferiorA
							.getHeight()) / 2 - backgroundImage.getHeight() / 2;
			g.drawImage(backgroundImage, bgx, bgy, Graphics.TOP | Graphics.LEFT);
			paintHeader(g, strings[40]);
			paintFooter(g);
		}
		paintProgressBar(g, y);
	}

	/**
	 * Runs one fixed step. Keys are handled first, so a key press takes effect in the same tick's
	 * update.
	 */
	private void tick() {

		totalTime += frameMillis;
		ticks += frameMillis;

		handleKeys();
		switch (state) {
		case 0:
			updateIntro();
			break;
		case 1:
			playTrack(menuTrack);
			Table.animate();
			updateScroll();
			break;
		case 2:
			Table.animate();
			Table.update();

			playTrack(ingameTrack);
			break;
		case 3:
			// Starts the splash timer on its first tick.
			if (splashStart == 0L) {
				splashStart = System.currentTimeMillis();
			}
			// After 5 s the splash image is dropped and the menu state takes over.
			if (System.currentTimeMillis() - splashStart > 5000L) {
				splashImage = null;
				state = 1;
			}
			break;
		}
	}

	private static void advanceStage() {
		stepTime = lastFrameTime;
		stage++;
	}

	/**
	 * Intro sequence: load and show zed for 1 s, grow the frame lines, paint eight panels 100 ms
	 * apart, wait 1 s, then three 100 ms steps for grid, logo with grid, and logo. Stage 7 loads
	 * the game assets and opens the first menu.
	 */
	private void updateIntro() {
		switch (stage) {
		case 0:
			loadIntroAssets();
			advanceStage();
			break;
		case 1:
			if (lastFrameTime - stepTime > 1000L) {
				advanceStage();
			}
			break;
		case 2:
			wipeStep += 2;
			// Lines grow until they pass both zedX and zedY. With zedX 57 and zedY 130 that takes
			// 66 ticks, ending at 132.
			if ((wipeStep > zedX) && (wipeStep > zedY)) {
				advanceStage();
				wipeStep = 0;
			}
			break;
		case 3:
			if ((lastFrameTime - stepTime > 100L) && (wipeStep < 8)) {
				wipeStep += 1;
				stepTime = lastFrameTime;
			}
			if ((wipeStep >= 8) && (lastFrameTime - stepTime > 1000L)) {
				advanceStage();
			}
			break;
		case 4:
			if (lastFrameTime - stepTime > 100L) {
				advanceStage();
			}
			break;
		case 5:
			if (lastFrameTime - stepTime > 100L) {
				advanceStage();
			}
			break;
		case 6:
			if (lastFrameTime - stepTime > 100L) {
				advanceStage();
			}
			break;
		case 7:
			/* Deleting unneeded resources */
			releaseImages(); // Cargamos recursos de juego
			loadAssets();
			keys.reset();

			// A language of -1 means none chosen yet. Language 0 is then loaded and the language
			// menu opened; otherwise menu 4 opens. Either way the splash shows first.
			if (PMIDlet.language != -1) {
				setLanguage(PMIDlet.language);
				openMenu((byte) 4, (byte) 1);
			} else {
				PMIDlet.language = 0;
				setLanguage(PMIDlet.language);
				openMenu((byte) 3, (byte) 1);
			}
			state = 3;
			break;
		}
	}

	/**
	 * Sets up a menu for display. Soft-key bit 4 pushes the current menu so back can return to it;
	 * any other call clears the stack. The cursor and window restart at the top.
	 */
	public final void openMenu(byte menu, byte softKeys) {
		if ((softKeys & 0x4) == 4) {
			pushMenu();
		} else {
			clearStack();
		}
		cursor = 0;
		firstVisible = 0;
		menuId = menu;
		currentEntries = menuEntries[menu];
		GameScreen.softKeys = softKeys;
		recalcLayout();
		// Opening the main menu before the splash has ever run sends the screen to the splash
		// first.
		if ((menu == 0) && (splashStart == 0L)) {
			state = 3;
		}
	}

	/**
	 * Restores the menu saved by pushMenu, unpacking the window start from the high nibble and the
	 * cursor from the low nibble. It needs stackDepth >= 0.
	 */
	private void popMenu() {
		firstVisible = stackCursor[stackDepth] >> 4;
		cursor = stackCursor[stackDepth] & 0xF;
		menuId = stackMenu[stackDepth];
		currentEntries = menuEntries[stackMenu[stackDepth]];
		softKeys = stackSoft[stackDepth];
		recalcLayout();
		stackDepth -= 1;
	}

	/**
	 * Centres the visible rows vertically between header and footer. With a 30 px header and
	 * footer and 5 rows of 20, listTop is 30 + 130 - 50, which is 110.
	 */
	private void recalcLayout() {
		updateLastVisible();
		int listHeightClipped = (lastVisible - firstVisible + 1) * rowHeight;
		listTop = displayA.getHeight()
				+ (320 - displayA.getHeight() - displayInferiorA.getHeight() >> 1)
				- (listHeightClipped >> 1);
	}

	private void clearStack() {
		stackDepth = -1;
	}

	/**
	 * Saves the current menu one level deeper. Only the low four bits of cursor are kept.
	 */
	private void pushMenu() {
		stackDepth += 1;
		stackMenu[stackDepth] = menuId;
		stackSoft[stackDepth] = softKeys;
		// first visible row in the high nibble, cursor in the low nibble
		stackCursor[stackDepth] = (byte) (firstVisible << 4);
		stackCursor[stackDepth] |= cursor & 0xF;
	}

	/**
	 * The window holds up to eight rows. With 10 entries starting at 0, lastVisible is 7; with 5
	 * entries, it is 4.
	 */
	private void updateLastVisible() {
		lastVisible = firstVisible + 7 < currentEntries.length ? firstVisible + 7
				: currentEntries.length - 1;
	}

	/**
	 * Switching to a different track stops the old one and resets the cooldown so the new one
	 * starts at once. The same track is restarted only after 40 s, or 69 s for the in-game track,
	 * and only while sound is on. It is called on every menu and play tick.
	 */
	private static void playTrack(int track) {
		int musicLapse = 40000;
		if (track != lastTrack) {
			resetMusicCooldown();
		}

		if (lastTrack == ingameTrack) {
			musicLapse = 69000;
		}

		if ((PMIDlet.soundEnabled)
				&& (System.currentTimeMillis() - musicCooldown > musicLapse)) {
			MusicPlayer.stop(MusicPlayer.current);
			MusicPlayer.getInstance().play(track, false);
			musicCooldown = System.currentTimeMillis();
			lastTrack = track;
		}
	}

	/**
	 * Stops playback and backdates the cooldown so the next playTrack call plays immediately.
	 */
	private static void resetMusicCooldown() {
		MusicPlayer.stop(MusicPlayer.current);
		musicCooldown = 1500L;
	}

	/**
	 * Only records the key; the buffered event is handled on the next tick by handleKeys.
	 */
	public final void keyPressed(int key) {
		keys.press(key);
	}

	public final void keyReleased(int key) {
		keys.release(key);
	}

	/**
	 * Event 0 is a press and 1 a release. Setting the event to -100 afterwards makes each event
	 * handled only once, and other values are skipped.
	 */
	private void handleKeys() {
		if (keys == null) {
			return;
		}
		char c = keys.lastKey();
		switch (keys.event) {
		case 0:
			checkCheat(c);
			handleKey(c);
			break;
		case 1:
			onKey(c);
			break;
		default:
			return;
		}
		keys.event = -100;
	}

	public final void onKey(char c) {
		switch (state) {
		case 1:
			releaseMenuKey(c);
			break;
		case 2:
			releaseInGameKey(c);
		}
	}

	/**
	 * Releasing up or down stops the highscore scrolling that menuKey started.
	 */
	private void releaseMenuKey(char c) {
		switch (c) {
		case '\005':
		case '2':
			scrollUp = false;
			break;
		case '\006':
		case '8':
			scrollDown = false;
		}
	}

	/**
	 * Releasing a key clears the launch or flipper flag that ingameKey set.
	 */
	private static void releaseInGameKey(char c) {
		switch (c) {
		case '\000':
		case '\002':
		case '5':
			GameState.launchPressed = false;
			break;
		case '\003':
		case '4':
			SaveData.leftFlipper = false;
			break;
		case '\004':
		case '6':
			SaveData.rightFlipper = false;
		}
	}

	/**
	 * On the splash, any key ends it by backdating splashStart.
	 */
	private void handleKey(char c) {
		switch (state) {
		case 1:
			menuKey(c);
			break;
		case 2:
			ingameKey(c);
			break;
		case 3:
			splashStart = 5000L;
		}
	}

	/**
	 * Select keys close a shown highscore list or pick the item under the cursor. Up and down move
	 * the cursor and its window and start scrolling, and back pops to the parent menu.
	 */
	private void menuKey(char c) {

		switch (c) {
		case '\000':
		case '\002':
		case '5':
			if ((menuId == 6) && (highscores != null)) {
				highscores = null;
				popMenu();
				return;
			}
			selectItem(currentEntries[cursor]);
			break;
		case '\003':
		case '4':
			return;
		case '\004':
		case '6':
			return;
		case '\005':
		case '2':
			// The cursor stops at 0, and the window moves up one row once the cursor reaches its
			// first row.
			cursor = cursor - 1 >= 0 ? cursor - 1 : 0;
			if (cursor == firstVisible) {
				firstVisible = firstVisible - 1 >= 0 ? firstVisible - 1 : 0;
				updateLastVisible();
			}
			scrollUp = true;
			break;
		case '\006':
		case '8':
			cursor = cursor + 1 < currentEntries.length ? cursor + 1
					: currentEntries.length - 1;
			if ((cursor == lastVisible)
					&& (currentEntries.length > lastVisible + 1)) {
				// The window starts no later than length-7. With 10 entries and the cursor
				// reaching row 7, firstVisible becomes 1 and lastVisible 8.
				firstVisible = firstVisible + 1 < currentEntries.length - 7 ? firstVisible + 1
						: currentEntries.length - 7;
				updateLastVisible();
			}
			scrollDown = true;
			break;
		case '\t':
		case '\001':
			switch (state) {
			case 1:
				if ((menuId == 6) && (highscores != null)) {
					highscores = null;
				}
				if (stackDepth >= 0) {
					popMenu();
				}
				break;
			}
		}
	}

	/**
	 * In the language menu, any row selects the language at the cursor. Otherwise the string index
	 * of the chosen item decides the action.
	 */
	private void selectItem(int id) {
		if (menuId == 3) {
			setLanguage(cursor);
			if (stackDepth < 0) {
				openMenu((byte) 4, (byte) 1);
			} else {
				popMenu();
			}
		} else
			switch (id) {
			case 7:
				// If a save loads, a menu opens that can return here. Otherwise a fresh game
				// starts with an empty map.
				if (loadGame()) {
					
					keys.reset();
					openMenu((byte) 1, (byte) 5);
				} else {
					resetMusicCooldown();
					SaveData.mapSize = 0;
					Table.newGame = true;
					state = 2;
				}
				break;
			case 8:
				openMenu((byte) 2, (byte) 5);
				break;
			case 9:
				openMenu((byte) 6, (byte) 5);
				break;
			case 10:
				// A confirm dialog: option 1 opens the purchase page. Any other answer, or any
				// exception, returns to the main menu.
				try {
					int opt = Dialog.show(1, 0, strings[21].toCharArray(),
							"TITLE".toCharArray(), fontMain, GameScreen.this,
							3);
					if (opt == 1) {
						openPurchasePage();
					} else {
						openMenu((byte) 0, (byte) 1);
					}
				} catch (Exception e) {
					openMenu((byte) 0, (byte) 1);
				}
				break;
			case 11:
				openMenu((byte) 5, (byte) 5);
				break;
			case 12: {
				String mensaje = strings[28] + "\nV." + PMIDlet.version
						+ strings[29];
				Dialog.show(0, 0, mensaje.toCharArray(), strings[12].toCharArray(),
						fontMain, GameScreen.this, 4);
			}
				break;
			case 13:
				submitTime();
				PMIDlet.instance.exit();
				break;
			// On confirmation, it deletes the save, starts a new table and reports progress
			// through resetProgress.
			case 14: {
				int action = Dialog.show(1, 0, strings[16].toCharArray(),
						"TITLE".toCharArray(), fontMain, GameScreen.this, 3);

				if (action == 1) {
					PMIDlet.deleteRecord(saveName);
					SaveData.mapSize = 0;
					Table.newGame = true;
					state = 2;
					resetProgress();
					resetMusicCooldown();
				}
			}
				break;
			case 15:
				state = 2;
				Table.newGame = true;
				resetMusicCooldown();
				return;
			// Shows the highscore menu, then if activation succeeds, sends request type 1. The
			// list arrives in highscores for paint to show.
			case 22:
				openMenu((byte) 6, (byte) 4);
				if (requestActivation()) {
					if (sendState((byte) 1)) {

					}
				}
				break;
			case 23:
				openMenu((byte) 6, (byte) 4);
				if (requestActivation()) {
					if (sendState((byte) 3)) {

					}
				}
				break;
			case 24:
				Dialog.show(0, 0, strings[26].toCharArray(), strings[24]
						.toCharArray(), fontMain, GameScreen.this, 4);
				break;
			case 25:
				Dialog.show(0, 0, strings[27].toCharArray(), strings[24]
						.toCharArray(), fontMain, GameScreen.this, 4);
				break;
			case 17:
				if (state == 2)
					openMenu((byte) 4, (byte) 1);
				else
					openMenu((byte) 4, (byte) 5);
				break;
			case 18:
				openMenu((byte) 3, (byte) 5);
				break;
			// Sound on starts the menu track outside play. Both sound options stay in the game
			// during play; otherwise they return to the parent menu, or to the main menu when the
			// stack is empty.
			case 19:
				PMIDlet.soundEnabled = true;
				if (state != 2) {
					playTrack(menuTrack);
				}
				musicCooldown = System.currentTimeMillis();
				if (state == 2)
					return;
				if (stackDepth >= 0)
					popMenu();
				else
					openMenu((byte) 0, (byte) 1);
				break;
			case 20:
				PMIDlet.soundEnabled = false;
				resetMusicCooldown();
				if (state == 2)
					return;
				if (stackDepth >= 0)
					popMenu();
				else
					openMenu((byte) 0, (byte) 1);
				break;
			// loadAssets returns at once when fonts are already loaded, so this mostly resets the
			// menu and music.
			case 31:
				collectGarbage(); // Liberamos memoria
				loadAssets(); // Cargamos recursos menu
				state = 1;
				stackDepth = -1;
				openMenu((byte) 0, (byte) 1);
				playTrack(menuTrack);
				break;
			case 36:
				state = 2;
				break;
			// Saves, then clears the map and score so the table starts empty, and returns to the
			// main menu.
			case 38:
				saveGame();
				SaveData.mapSize = 0;
				Table.score = 0;
				openMenu((byte) 0, (byte) 1);
				break;
			}
	}

	private void ingameKey(char c) {
		switch (c) {
		case '\000':
		case '\002':
		case '5':
			GameState.launchPressed = true;
			break;
		case '\001':
			Table.pause();
			break;
		case '\003':
		case '4':
			// While the table is tilted, flipper presses are ignored.
			if (!Table.tilted) {
				SaveData.leftFlipper = true;
			}
			break;
		case '\004':
		case '6':
			if (!Table.tilted) {
				SaveData.rightFlipper = true;
			}
			break;
		case '\005':
		case '2':
			break;
		case '\006':
		case '8':
			break;
		case '0':
			Table.nudge();
			break;
		case '7':
			if (cheatUnlocked) {
				showScore = true;
			}
			break;
		case '9':
			break;
		case '1':
			if (cheatUnlocked) {
				GameState.velocityY = -600000;
			}
			break;
		case '3':
			if (cheatUnlocked) {
				Table.balls += 1;
			}
		}
	}

	/**
	 * Combines the stored level with levelIndex in steps of 6. It reads SaveData.map, so the map
	 * must hold at least LEVEL+1 bytes.
	 */
	private static int levelOffset() {
		return SaveData.map[SaveData.LEVEL] + levelIndex * 6;
	}

	/**
	 * Tracks how much of cheatSequence was typed in a row. A wrong key restarts the count at 1 if
	 * it equals the first key, else at 0. Typing 2, 4, 2 leaves the count at 1. After all eight
	 * match, the unlock stays on.
	 */
	private void checkCheat(char c) {
		if (cheatUnlocked) {
			return;
		}
		if (c == cheatSequence[cheatIndex]) {
			cheatIndex += 1;
			if (cheatIndex == cheatSequence.length) {
				cheatUnlocked = true;
				cheatIndex = 0;
			}
		} else {
			cheatIndex = c == cheatSequence[0] ? 1 : 0;
		}
	}

	private static void paintScore(Graphics g) {
		g.drawString("" + Table.score + "  " + Table.balls, 10, 280,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Runs a fixed-step loop. Elapsed time is added to the accumulator and one tick runs per 40
	 * ms, so 100 ms runs two ticks and carries 20. It repaints only after ticks ran, then sleeps 5
	 * ms, until running is cleared.
	 */
	public final void gameLoop() {
		keys.reset();
		lastFrameTime = System.currentTimeMillis();
		frameAccumulator = 0;
		running = true;
		while (running) {
			frameDirty = false;
			for (frameAccumulator += elapsedMillis(); frameAccumulator >= frameMillis
					&& running; frameAccumulator -= frameMillis) {
				frameDirty = true;
				tick();
			}

			if (frameDirty) {
				repaint();
				serviceRepaints();
			}
			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		keys.reset();
	}

	/**
	 * Advances lastFrameTime and returns the gap, capped at 160 ms so one pass runs at most four
	 * ticks. A gap over 2 s during play also pauses the table.
	 */
	public static long elapsedMillis() {
		long now = System.currentTimeMillis();
		long elapsed = now - lastFrameTime;
		lastFrameTime = now;
		totalElapsed += elapsed;
		if ((elapsed > 2000L) && (GameScreen.state == 2)) {
			Table.pause();
		}
		if (elapsed < 160L) {
			return elapsed;
		}
		return 160L;
	}

	/**
	 * Writes the request body in a fixed order: type, connection header, player name, version,
	 * then score and level offset.
	 */
	private static void writeRequest(byte type, DataOutputStream os)
			throws IOException {
		os.writeByte(type);
		NetConnection.prepare();
		NetConnection.writeHeader(os);
		os.writeByte(5);
		os.write(PMIDlet.toBytes(PMIDlet.playerName)); // nick usuario.
		os.write(PMIDlet.toBytes(PMIDlet.version)); // version juego

		os.writeByte(1);
		os.writeInt(Table.score); // score
		os.writeInt(levelOffset());
	}

	/**
	 * The first byte is the entry count; 0 gives an empty list. Each entry is read as name, 3
	 * initial bytes, a long score and an int level. A player inside the list gets that row
	 * highlighted. A player outside it (10 rows, place 25) turns row 10 into place 25 highlighted,
	 * appends a copy of it, and marks the row before it -1, which draws as "...".
	 */
	private boolean readHighscores(DataInputStream is) throws IOException {
		int response = is.readByte();
		int playerPosition = 0;
		if (response == 0) {
			highscores = new Entry[0];
		}
		if (response != 0) {
			playerPosition = is.readInt();
			highscores = new Entry[response];
			for (int i = 0; i < highscores.length; i++) {
				highscores[i] = new Entry();
				highscores[i].position = i + 1;
				highscores[i].name = PMIDlet.readString(is);
				byte[] ibuffer = new byte[3];
				is.read(ibuffer);
				highscores[i].initials = new String(ibuffer);
				highscores[i].score = is.readLong();
				highscores[i].level = is.readInt();
			}

			if (playerPosition > response) {
				highscores[(response - 1)].position = playerPosition;
			}
		}
		if (playerPosition > response) {
			Entry[] b = new Entry[response + 1];
			highscores[(response - 1)].position = playerPosition;
			highscores[(response - 1)].highlighted = true;
			for (int i = 0; i < highscores.length; i++) {
				b[i] = highscores[i];
			}
			highscores = b;
			b[(b.length - 1)] = new Entry();
			b[(b.length - 1)].name = b[(b.length - 2)].name;
			b[(b.length - 1)].score = b[(b.length - 2)].score;
			b[(b.length - 1)].highlighted = b[(b.length - 2)].highlighted;
			b[(b.length - 1)].level = b[(b.length - 2)].level;
			b[(b.length - 1)].initials = b[(b.length - 2)].initials;
			b[(b.length - 1)].position = b[(b.length - 2)].position;

			b[(b.length - 2)].position = -1;
		} else if (playerPosition > 0) {
			highscores[(playerPosition - 1)].highlighted = true;
		}
		return true;
	}

	/**
	 * Returns the chosen option. Callers treat 2 as the decline or give-up answer.
	 */
	private int showDialog(String message) {
		return Dialog.show(1, 0, message.toCharArray(), "TITLE".toCharArray(),
				fontMain, GameScreen.this, 3);
	}

	/**
	 * Shows a progress dialog tied to thread t. Callers read request.status right after it.
	 */
	private void sendRequest(String text, Thread t) throws Exception {
		Dialog.showProgress(text.toCharArray(), fontMain, t, GameScreen.this);
	}

	private void showMessage(String text) {
		Dialog.show(0, 0, text.toCharArray(),
				"TITLE".toCharArray(), fontMain, GameScreen.this, 3);
	}

	private static String promptText(String title, int min, int max) {
		return Dialog.prompt(title, fontMain, PMIDlet.canvas);
	}

	/**
	 * Closes the input, then the connection, when present. A failure on the first is logged and
	 * does not skip the second.
	 */
	private static void closeConnection(NetConnection request) {
		if ((request != null) && (request.input != null)) {
			try {
				request.input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if ((request != null) && (request.connection != null)) {
			try {
				request.connection.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		System.gc();
	}

	/**
	 * Returns true at once when an activation code is stored. Otherwise, after the user agrees, it
	 * sends type 3 requests. Status 0 moves to manual key entry; other statuses go through
	 * handleResponse until it ends the loop or a code appears, which is then saved.
	 */
	private boolean requestActivation() {
		if (!PMIDlet.activationCode.equals("")) {
			return true;
		}
		if (showDialog(highscoreStrings[2]) == 2) {
			return false;
		}

		boolean exit = false;
		NetConnection request = null;
		try {
			while (!exit) {
				request = new NetConnection(3,
						new ByteArrayOutputStream());
				Thread t = new Thread(request);
				t.start();
				sendRequest(highscoreStrings[8], t);
				if (request.status == 0) {
					closeConnection(request);
					return requestKeyEntry();
				}
				exit = handleResponse(request);
				closeConnection(request);
				if (!PMIDlet.activationCode
						.equals("")) {
					PMIDlet.saveSettings();
					return true;
				}
			}
		} catch (Exception e) {
			showMessage("-1: " + highscoreStrings[7]);
			closeConnection(request);
			return false;
		}
		closeConnection(request);
		return false;
	}

	/**
	 * An empty entry cancels. Otherwise the typed code is sent for confirmation.
	 */
	private boolean requestKeyEntry() {
		PMIDlet.pendingCode = promptText(highscoreStrings[5], 3, 8);
		if (!PMIDlet.pendingCode.equals("")) {
			return confirmKey();
		}
		return false;
	}

	/**
	 * Sends pendingCode as the request body. Status 0 adopts it as the activation code and saves
	 * it; other statuses go through handleResponse, repeating while it returns false.
	 */
	private boolean confirmKey() {
		NetConnection request = null;
		try {
			boolean exit = false;
			while (!exit) {
				request = new NetConnection(2,
						new ByteArrayOutputStream());
				Thread t = new Thread(request);
				request.output.write(PMIDlet.pendingCode.getBytes());
				t.start();
				sendRequest(highscoreStrings[6], t);
				if (request.status == 0) {
					PMIDlet.activationCode = PMIDlet.pendingCode;
					PMIDlet.saveSettings();
					closeConnection(request);
					return true;
				}
				exit = handleResponse(request);
				closeConnection(request);
			}
		} catch (Exception e) {
			showMessage("-2: " + highscoreStrings[7]);
			closeConnection(request);
			return false;
		}
		closeConnection(request);
		return false;
	}

	/**
	 * The body is written before the thread starts. Status 0 parses the reply as highscores; any
	 * other status goes to handleResponse, which decides whether to retry.
	 */
	private boolean sendState(byte type) {
		NetConnection request = null;
		try {
			boolean exit = false;
			while (!exit) {
				request = new NetConnection(0,
						new ByteArrayOutputStream());
				Thread t = new Thread(request);
				DataOutputStream os = new DataOutputStream(request.output);
				GameScreen.writeRequest(type, os);
				t.start();
				sendRequest(highscoreStrings[6], t);
				os.close();
				if (request.status != 0) {
					exit = handleResponse(request);
					closeConnection(request);
				} else {
					boolean result = readHighscores(new DataInputStream(
							request.input));
					closeConnection(request);
					return result;
				}
			}
		} catch (Exception e) {
			showMessage("-3: " + highscoreStrings[7]);
			closeConnection(request);
			return false;
		}
		closeConnection(request);
		return false;
	}

	/**
	 * Turns a status code into a message or a follow-up prompt. It returns true to end the
	 * caller's retry loop and false to send the request again. Statuses 4 and 5 store or clear
	 * codes as a side effect.
	 */
	private boolean handleResponse(NetConnection request) throws Exception {
		switch (request.status) {
		case 1: {
			showMessage(highscoreStrings[9]);
			return true;
		}
		case 2: {
			showMessage(highscoreStrings[10]);
			requestKeyEntry();
			return true;
		}
		case 3: {
			// The reply carries a code; it is upper-cased and offered to the user.
			PMIDlet.pendingCode = PMIDlet.readString(request.input).toUpperCase();

			int answer = showDialog(highscoreStrings[11] + " " + PMIDlet.pendingCode);
			if (answer == 2) {
				requestKeyEntry();
				return true;
			}
			return false;
		}
		case 4: {
			PMIDlet.activationCode = PMIDlet.readString(request.input).toUpperCase();
			PMIDlet.saveSettings();
			showMessage(highscoreStrings[13] + " " + PMIDlet.activationCode);

			return true;
		}
		case 5: {
			showMessage(highscoreStrings[12]);
			PMIDlet.pendingCode = "";

			return true;
		}
		// The first reply byte is an error number, shown before the text.
		case 6: {
			String message = String.valueOf((byte) request.input.read()) + ": "
					+ highscoreStrings[7] + ". " + highscoreStrings[14];

			int answer = showDialog(message);
			if (answer == 2) {
				return true;
			}
			return false;
		}
		}

		String message = highscoreStrings[7] + ". " + highscoreStrings[14];

		int answer = showDialog(message);
		if (answer == 2) {
			return true;
		}
		return false;
	}

	/**
	 * The first three characters of purchaseConfig are parsed as a number, and the rest as hex
	 * bytes. The packed and encoded buffer is sent as the dat query parameter through
	 * platformRequest, and then both loops are stopped.
	 */
	private static void openPurchasePage() throws Exception {
		try {
			int payNumber = Integer.parseInt(PMIDlet.purchaseConfig.substring(0, 3));
			byte[] signer = hexToBytes(PMIDlet.purchaseConfig.substring(3));

			ByteArrayOutputStream fos = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(fos);
			os.writeShort(payNumber);
			os.write(signer);
			os.write(0x68);
			os.write(0x01);
			os.writeInt(1001);

			byte[] buffer = fos.toByteArray();
			String data = PMIDlet.encode(PMIDlet.pack(buffer), false);

			PMIDlet.instance.platformRequest(PMIDlet.purchaseUrl
					+ "?dat=" + data);
			running = false;
			PMIDlet.running = false;
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Converts two hex digits per byte, so "0aff" gives 10 and -1. An odd final character is
	 * dropped by the length/2 sizing.
	 */
	private static byte[] hexToBytes(String input) {
		byte[] data = new byte[input.length() / 2];
		for (int i = 0; i < data.length; i++) {
			int pos = i * 2;
			data[i] = (byte) Integer.parseInt(input.substring(pos, pos + 2), 16);
		}
		return data;
	}

	/**
	 * One highscore row. A position of -1 marks the "..." gap row inserted by readHighscores.
	 */
	public static final class Entry {
		public int position;
		public String initials;
		public String name;
		public long score;
		public int level;
		public boolean highlighted;
	}

	/**
	 * Reports level offset, a level flag and play time. submitTime clears totalTime.
	 */
	public static void resetProgress() {
		submitScore();
		submitLevel();
		submitTime();
	}

	/**
	 * Runs only when PMIDlet.onlinePrompt is set. On yes, it goes through activation and a type 1
	 * request, and shows the highscore menu if both succeed.
	 */
	public final void checkActivation() {
		if (!PMIDlet.onlinePrompt) {
			return;
		}
		int action = Dialog.show(1, 0, highscoreStrings[0].toCharArray(),
				"TITLE".toCharArray(), fontMain, GameScreen.this, 3);
		if (action == 1) {
			openMenu((byte) 0, (byte) 1);
			if (requestActivation()) {
				if (sendState((byte) 1)) {
					openMenu((byte) 6, (byte) 4);
					state = 1;
				}
			}
		} else {
			openMenu((byte) 0, (byte) 1);
		}
	}

	private static void submitScore() {
		NetConnection.report(0L, levelOffset(), 0, 0);
	}

	private static void submitLevel() {
		NetConnection.report(0L, 0, 1, 0);
	}

	private static void submitTime() {
		NetConnection.report(totalTime, 0, 0, 0);
		totalTime = 0;
	}
}
