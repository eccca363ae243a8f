/*
 * Drives one game instance, started once with its ranking URL on port 1, through its menus. The
 * tests run in name order, each starting from the screen the previous one left, so renaming or
 * reordering them changes what their keys select. z must stay last because it exits the MIDlet.
 */
package pinball.game;

import static org.junit.Assert.*;
import static pinball.game.Player.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.pinball.PMIDlet;

/* Start, language, sound, the main menu, options, help, about, dialogs, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
	@BeforeClass
	public static void startGame() throws Exception {
		start(1);
	}

	@Test
	public void a_firstStartAsksTheLanguageAndSavesIt() throws Exception {
		assertEquals(3, GameScreen.menuId);
		assertEquals("the footer's A tile", 24, GameScreen.displayInferiorA.getWidth());
		// DOWN then FIRE picks the second language, which shows English strings and is stored as 1
		// at the head of the settings record.
		press(DOWN, FIRE);
		assertEquals(4, GameScreen.menuId);
		assertEquals("Play", GameScreen.strings[7]);
		DataInputStream settings = PMIDlet.readRecord("settings");
		assertEquals(1, settings.readInt());
	}

	@Test
	public void b_soundMenuThenMainMenu() {
		press(FIRE);
		assertEquals(0, GameScreen.menuId);
		assertTrue(PMIDlet.soundEnabled);
	}

	@Test
	public void c_mainMenuMovesSelectsAndGoesBack() {
		// From cursor 0, DOWN gives 1, '8' gives 2 and UP gives 1 again, so '8' also moves down;
		// '5' then selects like FIRE.
		press(DOWN, '8', UP);
		assertEquals(1, PMIDlet.canvas.cursor);
		press('5');
		assertEquals(2, GameScreen.menuId);
		press(SOFT_RIGHT);
		assertEquals(0, GameScreen.menuId);
		assertEquals(1, PMIDlet.canvas.cursor);
	}

	@Test
	public void d_optionsSoundAndLanguage() {
		press(FIRE);
		press(FIRE);
		assertEquals(4, GameScreen.menuId);
		press(DOWN, FIRE);
		assertFalse(PMIDlet.soundEnabled);
		assertEquals(2, GameScreen.menuId);
		press(DOWN, FIRE);
		assertEquals(3, GameScreen.menuId);
		// The language menu's first entry switches to Spanish, and its second restores English.
		press(FIRE);
		assertEquals(2, GameScreen.menuId);
		assertEquals("Jugar", GameScreen.strings[7]);
		press(FIRE, DOWN, FIRE);
		assertEquals("Play", GameScreen.strings[7]);
		press(SOFT_RIGHT);
		assertEquals(0, GameScreen.menuId);
	}

	@Test
	public void e_helpAndAboutDialogsReturnToTheirMenu() {
		press(DOWN, DOWN, DOWN, FIRE);
		assertEquals(5, GameScreen.menuId);
		press(FIRE);
		// Closing the help dialog returns to the help menu, 5; the about dialog, opened from the
		// main menu, returns there instead.
		answerDialog("flipper", SOFT_LEFT);
		waitFor("the help menu", () -> PMIDlet.canvas.dialog == null);
		assertEquals(5, GameScreen.menuId);
		press(SOFT_RIGHT, DOWN, FIRE);
		answerDialog("V.1.0.0", SOFT_RIGHT);
		waitFor("the main menu", () -> PMIDlet.canvas.dialog == null);
		assertEquals(0, GameScreen.menuId);
	}

	@Test
	public void f_drawBoxBreaksAtNewlinesAndTheBoxWidth() {
		NBitmapFont font = GameScreen.fontMain;
		assertEquals(1, lines(font, "one two three", 240));
		assertEquals(2, lines(font, "one two\nthree", 240));
		// A box only as wide as "three" fits one word per line, so the text takes three lines.
		assertEquals(3, lines(font, "one two three", font.stringWidth("three")));
	}

	/**
	 * Counts runs of rows holding any non-black pixel, which gives one run per text line as long
	 * as lines are parted by a blank row; the mask drops alpha so only colour counts.
	 */
	private static int lines(NBitmapFont font, String text, int width) {
		Image image = Image.createImage(240, 100);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 100);
		font.drawBox(g, text, 0, 0, width, 1000, Graphics.TOP | Graphics.LEFT);
		int[] row = new int[240];
		int bands = 0;
		boolean inked = false;
		for (int y = 0; y < 100; y++) {
			image.getRGB(row, 0, 240, 0, y, 240, 1);
			boolean ink = false;
			for (int x = 0; x < 240; x++) {
				ink |= (row[x] & 0xFFFFFF) != 0;
			}
			if (ink && !inked) {
				bands++;
			}
			inked = ink;
		}
		return bands;
	}

	@Test
	public void g_aPressAndReleaseInOneTickBothArrive() {
		// The argument is split at '^' into one tap string per key. -6, pressed and released
		// before any read, still reads as code 2.
		KeyInput keys = new KeyInput("0^1^ABC2");
		keys.press(-6);
		keys.release(-6);
		assertEquals('\002', keys.lastKey());
		assertEquals(0, keys.event);
		assertEquals('\002', keys.lastKey());
		keys.event = -100;
		assertEquals('\002', keys.lastKey());
		assertEquals(1, keys.event);
		assertEquals("ABC2", keys.taps[2]);
	}

	@Test
	public void z_exitEndsTheMidlet() {
		press(DOWN, FIRE);
		waitFor("the end", () -> !PMIDlet.running && !GameScreen.running);
	}
}
