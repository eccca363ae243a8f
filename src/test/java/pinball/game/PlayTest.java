/*
 * Plays one game by keys in a to f, in name order, with each test continuing the last one's game.
 * g to i then check the table rules by setting Table, GameState and SaveData statics and calling
 * Table.update() directly. Positions and speeds are 16.16 fixed point, so FP converts table
 * pixels, and y 320 is below the table and loses the ball.
 */
package pinball.game;

import static org.junit.Assert.*;
import static pinball.game.Player.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.pinball.PMIDlet;

/* Playing the table, nudge and tilt, pause, save and continue, the cheat; its rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	static final int FP = 65536;

	@BeforeClass
	public static void startGame() throws Exception {
		start(1);
		// Picks English, then the sound menu's first entry, which turns sound on; the music check
		// in a needs it.
		press(DOWN, FIRE, FIRE);
	}

	@Test
	public void a_playStartsAGameWithTheMusicOn() {
		press(FIRE);
		waitFor("a game", () -> GameScreen.state == 2 && Table.status == 1 && !Table.newGame);
		assertEquals(3, Table.balls);
		assertEquals(1, GameState.ballLayer);
		assertEquals(GameScreen.ingameTrack, GameScreen.lastTrack);
	}

	@Test
	public void b_theCheatShowsTheScoreAddsABallAndThrowsTheBallUp() {
		press('2', '4', '3', '2', '8', '4', '6', '4', '7', '3');
		assertTrue(PMIDlet.canvas.showScore);
		assertEquals(4, Table.balls);
		// The cheat leaves the ball at the bottom, below y 280, until '1' throws it up.
		assertTrue(GameState.ballY > 280 * FP);
		press('1');
		waitFor("the ball thrown up", () -> GameState.ballY < 200 * FP);
	}

	@Test
	public void c_nudgesTiltTheTableAndKillTheFlippers() {
		press('0', '0', '0');
		assertTrue(Table.tilted);
		PMIDlet.canvas.keyPressed(LEFT);
		pause(150);
		assertFalse(SaveData.leftFlipper);
		PMIDlet.canvas.keyReleased(LEFT);
	}

	@Test
	public void d_pauseSaveAndContinueGiveTheSameTable() {
		press(SOFT_RIGHT);
		assertEquals(1, GameScreen.state);
		assertEquals(7, GameScreen.menuId);
		int score = Table.score, balls = Table.balls, x = GameState.ballX, y = GameState.ballY;
		// The pause menu's fourth entry saves and exits. FIRE on the main menu then loads the save
		// already, so the table matches the snapshot while still in menu 1.
		press(DOWN, DOWN, DOWN, FIRE);
		assertEquals(0, GameScreen.menuId);
		assertNotNull(PMIDlet.readRecord(GameScreen.saveName));
		press(FIRE);
		assertEquals(1, GameScreen.menuId);
		assertEquals(score, Table.score);
		assertEquals(balls, Table.balls);
		assertEquals(x, GameState.ballX);
		assertEquals(y, GameState.ballY);
		press(FIRE);
		waitFor("the saved game", () -> GameScreen.state == 2 && !Table.newGame);
		assertEquals(score, Table.score);
	}

	@Test
	public void e_newGameAsksErasesTheSaveAndTheBallIsLaunched() {
		// Pauses, saves and exits, reopens menu 1, takes its second entry for a new game and then
		// confirms erasing the save.
		press(SOFT_RIGHT, DOWN, DOWN, DOWN, FIRE, FIRE, DOWN, FIRE);
		answerDialog("erased", SOFT_LEFT);
		waitFor("a new game", () -> GameScreen.state == 2 && !Table.newGame);
		assertNull(PMIDlet.readRecord(GameScreen.saveName));
		assertEquals(0, Table.score);
		assertEquals(3, Table.balls);
		// Holding FIRE for 900 ms launches the ball above y 100.
		hold(FIRE, 900);
		waitFor("the ball launched", () -> GameState.ballY < 100 * FP);
	}

	@Test
	public void f_theLastBallLostEndsTheGameAndAsksToSendIt() {
		Table.balls = 1;
		waitFor("game over", () -> {
			GameState.ballY = 320 * FP;
			return Table.status == 0;
		});
		answerDialog("online ranking", SOFT_RIGHT);
		waitFor("the main menu", () -> PMIDlet.canvas.dialog == null);
		assertEquals(1, GameScreen.state);
		assertEquals(0, GameScreen.menuId);
	}

	/* The rules, on the table itself while the game sits in the menus. */
	private static void ballAt(double x, double y) {
		// Status 1 and no tilt let update() play the ball, which starts at rest; for example, x
		// 57.5 becomes 3768320.
		Table.status = 1;
		Table.tilted = false;
		GameState.ballX = (int) (x * FP);
		GameState.ballY = (int) (y * FP);
		GameState.velocityX = 0;
		GameState.velocityY = 0;
	}

	@Test
	public void g_aHeldFlipperThrowsTheBallUpAndARestingOneDoesNot() {
		ballAt(95, 262);
		SaveData.leftFlipper = true;
		for (int i = 0; i < 3; i++) {
			Table.update();
		}
		assertTrue(GameState.velocityY < -2 * FP);
		SaveData.leftFlipper = false;
		// After five updates with the flipper released, a ball placed at y 255 is not thrown, and
		// its speed turns downward.
		for (int i = 0; i < 5; i++) {
			Table.update();
		}
		ballAt(95, 255);
		Table.update();
		assertTrue(GameState.velocityY > 0);
	}

	@Test
	public void h_aLostBallPaysBonusTimesMultiplierUnlessTiltedOrSaved() {
		ballAt(120, 320);
		Table.balls = 3;
		Table.score = 0;
		Table.bonus = 1000;
		Table.multiplier = 3;
		// One update loses the ball, and the score gains bonus times multiplier, 1000 × 3 = 3000,
		// before both reset.
		Table.update();
		assertEquals(3000, Table.score);
		assertEquals(2, Table.balls);
		assertEquals(0, Table.bonus);
		assertEquals(1, Table.multiplier);

		ballAt(120, 320);
		SaveData.extraBall = true;
		Table.tilted = true;
		Table.bonus = 1000;
		// With extraBall and tilt both set, no bonus is paid and no ball is taken, and both flags
		// clear.
		Table.update();
		assertEquals(3000, Table.score);
		assertEquals(2, Table.balls);
		assertFalse(SaveData.extraBall);
		assertFalse(Table.tilted);
	}

	@Test
	public void i_fiveTargetsLightTheJackpotAndItsLanePaysIt() {
		ballAt(57.5, 88);
		// 0x1E lights four of the five targets. The ball rising at 4 px per update hits the last
		// one within two updates, which clears them, starts mission 1, doubles the multiplier and
		// sets a 10000 jackpot.
		SaveData.lights = 0x1E;
		SaveData.mission = 0;
		Table.multiplier = 1;
		Table.score = 0;
		GameState.velocityY = -4 * FP;
		Table.update();
		Table.update();
		assertEquals(0, SaveData.lights);
		assertEquals(1, SaveData.mission);
		assertEquals(2, Table.multiplier);
		assertEquals(10000, SaveData.jackpot);
		int level = SaveData.map[SaveData.LEVEL];
		ballAt(10, 137);
		// The lane at (10, 137) adds 10500, the 10000 jackpot included, then raises the level and
		// lights the extra ball.
		Table.update();
		assertEquals(10500, Table.score);
		assertEquals(0, SaveData.jackpot);
		assertEquals(level + 1, SaveData.map[SaveData.LEVEL]);
		assertTrue(SaveData.extraBall);
	}
}
