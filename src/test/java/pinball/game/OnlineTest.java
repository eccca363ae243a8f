/*
 * Plays the game's online features against an in-process RankingServer bound to a free port:
 * registration by offered or typed code, score submission, the top list, a server error and the
 * purchase dialog. Tests run in name order and share the server's codes and scores and the game's
 * activation code, so each relies on the ones before. e stops the server, so f and g run without
 * it.
 */
package pinball.game;

import static org.junit.Assert.*;
import static pinball.game.Player.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ranking.RankingServer;
import z.playw.pinball.PMIDlet;

/* Registering, sending and viewing the ranking, usage reports, errors, the purchase link. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
	static RankingServer server = new RankingServer();

	@BeforeClass
	public static void startGame() throws Exception {
		start(server.start(0));
		// Picks English, then the sound menu's second entry, which turns sound off.
		press(DOWN, FIRE, DOWN, FIRE);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/* A player who never registered sends the score from the highscores menu. */
	private static String submitUnregistered() {
		// Clearing both codes makes the game act as if never registered. Declining the offered
		// code leads to the typed-code prompt, while the code the server issued stays in
		// pendingCode.
		PMIDlet.activationCode = "";
		PMIDlet.pendingCode = "";
		press(FIRE);
		answerDialog("Register now", FIRE);
		answerDialog("Accept this code", SOFT_RIGHT);
		waitFor("the code prompt", () -> dialogText().startsWith("Type your code"));
		return PMIDlet.pendingCode;
	}

	@Test
	public void a_afterAGameThePromptRegistersAndSendsTheScore() {
		press(FIRE);
		waitFor("a game", () -> GameScreen.state == 2 && !Table.newGame);
		Table.balls = 1;
		Table.score = 4321;
		// Each poll puts the ball at y 320 in 16.16 fixed point, below the table, until the last
		// ball is lost and status drops to 0.
		waitFor("game over", () -> {
			GameState.ballY = 320 << 16;
			return Table.status == 0;
		});
		answerDialog("online ranking", SOFT_LEFT);
		answerDialog("Register now", FIRE);
		answerDialog("Accept this code", FIRE);
		answerDialog("Activated", FIRE);
		waitFor("the ranking", () -> GameScreen.highscores != null);
		assertEquals(6, GameScreen.menuId);
		assertEquals(1, GameScreen.highscores.length);
		assertTrue(GameScreen.highscores[0].highlighted);
		assertEquals(4321, GameScreen.highscores[0].score);
		assertFalse(PMIDlet.activationCode.equals(""));
		waitFor("three usage reports", () -> server.reports.size() >= 3);
		press(SOFT_RIGHT);
		assertNull(GameScreen.highscores);
	}

	@Test
	public void b_aRegisteredPlayerBelowTheListSeesDotsThenHimself() {
		// Ten scores from 5000 to 5009 push the player's 4321 to place 11. The server puts that
		// entry in its tenth row, and the game shows 11 rows: a dots row at position -1, then the
		// player's.
		for (int i = 0; i < 10; i++) {
			server.submit("OTHER" + i, "OTHER" + i, 5000 + i, 1);
		}
		press(SOFT_RIGHT, SOFT_RIGHT, DOWN, DOWN, FIRE, FIRE);
		waitFor("the ranking", () -> GameScreen.highscores != null);
		GameScreen.Entry[] list = GameScreen.highscores;
		assertEquals(11, list.length);
		assertEquals(-1, list[9].position);
		assertEquals(11, list[10].position);
		assertTrue(list[10].highlighted);
		PMIDlet.canvas.keyPressed(DOWN);
		waitFor("scrolling", () -> PMIDlet.canvas.scrollPos > 0);
		PMIDlet.canvas.keyReleased(DOWN);
		press(SOFT_RIGHT, DOWN, FIRE);
		waitFor("the top list", () -> GameScreen.highscores != null);
		assertEquals(5009, GameScreen.highscores[0].score);
		press(SOFT_RIGHT, UP);
	}

	@Test
	public void c_aDeclinedCodeCanBeTypedAndAWrongOneIsRefused() throws Exception {
		String code = submitUnregistered();
		press('1', '1', FIRE);
		answerDialog("Invalid code", FIRE);
		waitFor("the code prompt", () -> dialogText().startsWith("Type your code"));
		for (int i = 0; i < code.length(); i++) {
			char c = code.charAt(i);
			for (int key = 0; key < 10; key++) {
				// Presses the key whose tap string holds the character once per place up to it;
				// for example 'C' in "ABC2" takes 3 presses of '2'. Other keys give indexOf -1, so
				// 0 presses.
				int taps = GameScreen.keys.taps[key].indexOf(c) + 1;
				for (int t = 0; t < taps; t++) {
					press('0' + key);
				}
			}
			// Waits between characters so that two characters on the same key are not taken as
			// further taps on one.
			pause(1100);
		}
		waitFor("the code typed", () -> dialogText().endsWith(code + "_"));
		press(FIRE);
		waitFor("the ranking", () -> GameScreen.highscores != null);
		assertEquals(code, PMIDlet.activationCode);
		press(SOFT_RIGHT);
	}

	@Test
	public void d_anEmptyCodeGivesUp() {
		submitUnregistered();
		press(FIRE);
		waitFor("the menu", () -> PMIDlet.canvas.dialog == null);
		assertEquals("", PMIDlet.activationCode);
		assertNull(GameScreen.highscores);
	}

	@Test
	public void e_withTheServerDownTheErrorAsksToRetry() {
		// A non-empty code makes the game send without registering. With the server down, a
		// connection error is followed by a retry prompt, and declining it leaves menu 6 in the
		// menus.
		PMIDlet.activationCode = "X";
		server.stop();
		press(SOFT_RIGHT, FIRE);
		answerDialog("Connection error", SOFT_LEFT);
		answerDialog("Retry", SOFT_RIGHT);
		waitFor("the menu", () -> PMIDlet.canvas.dialog == null);
		assertEquals(6, GameScreen.menuId);
		assertEquals(1, GameScreen.state);
	}

	@Test
	public void f_buyAsksAndNoReturnsToTheMainMenu() {
		press(SOFT_RIGHT, SOFT_RIGHT, DOWN, FIRE);
		answerDialog("Buy the full game", SOFT_RIGHT);
		waitFor("the main menu", () -> PMIDlet.canvas.dialog == null);
		assertEquals(0, GameScreen.menuId);
		assertTrue(PMIDlet.running);
	}

	@Test
	public void g_buyYesOpensThePurchasePageAndEndsTheGame() {
		press(DOWN, DOWN, DOWN, FIRE);
		answerDialog("Buy the full game", SOFT_LEFT);
		waitFor("the end", () -> !PMIDlet.running && !GameScreen.running);
	}
}
