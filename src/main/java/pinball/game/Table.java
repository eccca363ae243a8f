/*
 * Runs the table's physics and rules each tick and paints it. update() turns the ball from
 * GameState's fixed point into doubles and applies the plunger, gravity and the speed cap. It then
 * moves the ball and flippers in four sub-steps, each resolving cells, bumpers and flippers, and
 * writes the ball back. SaveData supplies the map's cells: walls '#', targets '1' to '5', bumpers
 * 'B' and the jackpot lane 'J'. It also holds the lights, the timers and the text queue that
 * animate() advances. Setting newGame starts a game on the next update(), and ballLost() ends it
 * when the last ball drains.
 */
package pinball.game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import z.playw.pinball.PMIDlet;

/*
 * The pinball table: the ball under gravity, walls of the map's cells, three bumpers, a row of
 * five targets, the jackpot lane, two flippers and the plunger. One update() is one 40 ms tick.
 *
 * Rules: a target scores 500 and lights; all five lit are a mission, which raises the
 * multiplier and lights the jackpot; the jackpot lane pays it, takes the level up and lights
 * the extra ball, which gives the next lost ball back. A lost ball pays bonus x multiplier.
 * Three nudges within two seconds tilt the table until the ball is lost.
 */
public final class Table {
	public static int score;
	public static int balls;
	public static int bonus;
	public static int multiplier = 1;
	/* 1 while a game runs. */
	public static int status = 0;
	public static boolean newGame = false;
	public static boolean tilted = false;

	/* Ids of the display texts in the language file. */
	public static final int TEXT_TILT = 30;
	public static final int TEXT_JACKPOT = 37;
	public static final int TEXT_EXTRA_BALL = 39;

	/**
	 * The scale between GameState's fixed point and pixels: 65536 is one pixel.
	 */
	private static final double FP = 65536.0;
	private static final double RADIUS = 4.0;
	private static final double GRAVITY = 0.25;
	private static final double MAX_SPEED = 14.0;
	/**
	 * Sub-steps a tick. At the 14-pixel cap each step moves 3.5 pixels, less than the ball's
	 * radius.
	 */
	private static final int STEPS = 4;
	/**
	 * The field spans y 30 to 300, and map row 0 starts at y 30. The bands above and below hold
	 * the display.
	 */
	private static final int TOP = 30;
	private static final int BOTTOM = 300;
	private static final int CELL = 5;
	/**
	 * Right of x 217 the ball counts as in the plunger lane.
	 */
	private static final int LANE_X = 217;

	private static final double BUMPER_RADIUS = 9.0;
	private static final double FLIPPER_LENGTH = 36.0;
	/**
	 * Angles are in radians with y growing downwards, so at rest (0.5) the tip hangs below the
	 * pivot and -0.5 raises it.
	 */
	private static final double FLIPPER_REST = 0.5;
	private static final double FLIPPER_UP = -0.5;
	private static final int LEFT_PIVOT_X = 70;
	private static final int RIGHT_PIVOT_X = 170;
	private static final int PIVOT_Y = 268;

	/**
	 * Working copies of the ball in pixels, used only inside update(). GameState keeps the values
	 * between ticks.
	 */
	private static double x, y, vx, vy;
	private static double leftAngle = FLIPPER_REST;
	private static double rightAngle = FLIPPER_REST;
	private static double leftSpeed, rightSpeed;
	/**
	 * Ticks the plunger has been held, from 0 to 20.
	 */
	private static int pull = 0;
	private static int nudges = 0;
	private static int[] bumperX = new int[3];
	private static int[] bumperY = new int[3];
	private static Random random = new Random();

	public static void update() {
		if (newGame) {
			// With a loaded save (mapSize non-zero) the table is kept as it is. Either way the
			// ball first moves on the next tick.
			if (SaveData.mapSize == 0) {
				startFresh();
			}
			findBumpers();
			newGame = false;
			status = 1;
			return;
		}
		if (status != 1) {
			return;
		}
		x = GameState.ballX / FP;
		y = GameState.ballY / FP;
		vx = GameState.velocityX / FP;
		vy = GameState.velocityY / FP;

		// Holding adds a tick of pull, up to 20. Letting go launches only a ball low in the lane:
		// 20 ticks give an upward speed of 4 + 20 x 0.5 = 14.
		if (GameState.launchPressed) {
			if (pull < 20) {
				pull++;
			}
		} else if (pull > 0) {
			if (GameState.ballLayer == 1 && y > 270) {
				vy = -(4 + pull * 0.5);
			}
			pull = 0;
		}

		// Gravity comes before the cap, so a fall of 14 becomes 14.25 and is scaled back to 14.
		vy += GRAVITY;
		double speed = Math.sqrt(vx * vx + vy * vy);
		if (speed > MAX_SPEED) {
			vx = vx * MAX_SPEED / speed;
			vy = vy * MAX_SPEED / speed;
		}
		double leftTarget = SaveData.leftFlipper ? FLIPPER_UP : FLIPPER_REST;
		double rightTarget = SaveData.rightFlipper ? FLIPPER_UP : FLIPPER_REST;
		// Each flipper moves towards its target by at most 0.35 a tick going up and 0.2 going
		// down. The step is split over the sub-steps together with the ball's.
		leftSpeed = approach(leftAngle, leftTarget) - leftAngle;
		rightSpeed = approach(rightAngle, rightTarget) - rightAngle;
		for (int i = 0; i < STEPS; i++) {
			leftAngle += leftSpeed / STEPS;
			rightAngle += rightSpeed / STEPS;
			x += vx / STEPS;
			y += vy / STEPS;
			collideCells();
			collideBumpers();
			collideFlipper(LEFT_PIVOT_X, leftAngle, leftSpeed, 1);
			collideFlipper(RIGHT_PIVOT_X, rightAngle, rightSpeed, -1);
		}
		// Checked once a tick, after the moves. A lit jackpot pays, goes dark, raises the level
		// byte in the map and grants the extra ball.
		if (cell(x, y) == 'J' && SaveData.jackpot > 0) {
			score += SaveData.jackpot;
			SaveData.jackpot = 0;
			SaveData.map[SaveData.LEVEL]++;
			SaveData.extraBall = true;
			SaveData.enqueue(TEXT_JACKPOT);
			SaveData.enqueue(TEXT_EXTRA_BALL);
		}
		// vx is capped at 14, so the turn is at least -168 degrees and the +360 keeps the
		// remainder from going negative.
		GameState.ballAngle = (GameState.ballAngle + (int) (vx * 12) + 360) % 360;
		GameState.ballLayer = x > LANE_X ? 1 : 0;
		storeBall();
		// The ball is lost once it is wholly below the field, past y 308.
		if (y > BOTTOM + 2 * RADIUS) {
			ballLost();
		}
	}

	private static double approach(double angle, double target) {
		if (angle > target) {
			return Math.max(target, angle - 0.35);
		}
		return Math.min(target, angle + 0.2);
	}

	private static void startFresh() {
		SaveData.map = SaveData.layout();
		SaveData.mapSize = SaveData.map.length;
		SaveData.lights = 0;
		SaveData.mission = 0;
		SaveData.jackpot = 0;
		SaveData.extraBall = false;
		// an empty save: no timers running, no texts queued, flippers and tilt off
		SaveData.savedTimers = new int[5];
		SaveData.savedQueue = new int[0];
		SaveData.restore();
		score = 0;
		balls = 3;
		bonus = 0;
		multiplier = 1;
		nudges = 0;
		newBall();
	}

	/**
	 * Takes the first three 'B' cells in row order and centres a bumper in each. Cell 100 is
	 * column 4, row 2, giving x 22 and y 42.
	 */
	private static void findBumpers() {
		int n = 0;
		for (int i = 0; i < SaveData.COLUMNS * SaveData.ROWS && n < 3; i++) {
			if (SaveData.map[i] == 'B') {
				bumperX[n] = (i % SaveData.COLUMNS) * CELL + CELL / 2;
				bumperY[n] = TOP + (i / SaveData.COLUMNS) * CELL + CELL / 2;
				n++;
			}
		}
	}

	private static void newBall() {
		// The ball rests in the plunger lane, low enough (y 290 > 270) to be launched.
		x = 227.5;
		y = 290;
		vx = 0;
		vy = 0;
		GameState.ballLayer = 1;
		storeBall();
		tilted = false;
		pull = 0;
	}

	private static void storeBall() {
		GameState.ballX = (int) (x * FP);
		GameState.ballY = (int) (y * FP);
		GameState.velocityX = (int) (vx * FP);
		GameState.velocityY = (int) (vy * FP);
	}

	private static void ballLost() {
		// A tilted ball pays no bonus. Bonus and multiplier reset either way.
		if (!tilted) {
			score += bonus * multiplier;
		}
		bonus = 0;
		multiplier = 1;
		// A lit extra ball is spent in place of one from the count.
		if (SaveData.extraBall) {
			SaveData.extraBall = false;
		} else {
			balls--;
		}
		if (balls > 0) {
			newBall();
			return;
		}
		// The last ball is gone: the game stops, the controls let go and the menu opens.
		status = 0;
		releaseControls();
		GameScreen.resetProgress();
		GameScreen.state = 1;
		PMIDlet.canvas.openMenu((byte) 0, (byte) 1);
		PMIDlet.canvas.checkActivation();
	}

	private static byte cell(double px, double py) {
		int c = (int) Math.floor(px / CELL);
		// Rows count from TOP. Outside the grid reads as '.', which is neither solid nor the lane.
		int r = (int) Math.floor((py - TOP) / CELL);
		if (c < 0 || c >= SaveData.COLUMNS || r < 0 || r >= SaveData.ROWS) {
			return '.';
		}
		return SaveData.map[r * SaveData.COLUMNS + c];
	}

	private static boolean solid(byte b) {
		// Targets are solid like walls.
		return b == '#' || (b >= '1' && b <= '5');
	}

	/**
	 * Sums the push-out of every solid cell the ball overlaps, weighted by its depth, into one
	 * normal. It then moves the ball out by the deepest overlap and bounces once. At x 12 the
	 * columns scanned run from floor(8/5) = 1 to floor(16/5) = 3.
	 */
	private static void collideCells() {
		double nx = 0, ny = 0, depth = 0;
		int target = -1;
		int c0 = (int) Math.floor((x - RADIUS) / CELL);
		int c1 = (int) Math.floor((x + RADIUS) / CELL);
		int r0 = (int) Math.floor((y - RADIUS - TOP) / CELL);
		int r1 = (int) Math.floor((y + RADIUS - TOP) / CELL);
		for (int r = r0; r <= r1; r++) {
			for (int c = c0; c <= c1; c++) {
				byte b = cell(c * CELL, TOP + r * CELL);
				if (!solid(b)) {
					continue;
				}
				double left = c * CELL;
				double top = TOP + r * CELL;
				// dx and dy point to the ball from the cell's closest point.
				double dx = x - Math.max(left, Math.min(x, left + CELL));
				double dy = y - Math.max(top, Math.min(y, top + CELL));
				double d = Math.sqrt(dx * dx + dy * dy);
				if (d >= RADIUS) {
					continue;
				}
				// The centre lies inside the cell, so it is pushed from the cell's middle instead,
				// with d kept above 0 for the division.
				if (d == 0) {
					dx = x - (left + CELL / 2.0);
					dy = y - (top + CELL / 2.0);
					d = Math.max(Math.sqrt(dx * dx + dy * dy), 0.001);
				}
				double pen = RADIUS - Math.min(d, RADIUS);
				nx += dx / d * pen;
				ny += dy / d * pen;
				depth = Math.max(depth, pen);
				// Of several targets touched, the last one scanned is the one hit.
				if (b != '#') {
					target = b - '1';
				}
			}
		}
		if (depth == 0) {
			return;
		}
		double n = Math.sqrt(nx * nx + ny * ny);
		// Pushes that cancel out leave the ball where it is.
		if (n == 0) {
			return;
		}
		nx /= n;
		ny /= n;
		x += nx * depth;
		y += ny * depth;
		// A target counts only when the ball meets it faster than 1 pixel a tick, so a ball
		// resting against it does not score every tick.
		if (bounce(nx, ny, 0.45, 0, 0) < -1 && target >= 0) {
			hitTarget(target);
		}
	}

	/* Reflects the ball's speed off a surface of normal n moving at s; gives the speed into it. */
	private static double bounce(double nx, double ny, double restitution, double sx, double sy) {
		double vn = (vx - sx) * nx + (vy - sy) * ny;
		// Only a ball moving into the surface is reflected. With restitution 0.45 a normal speed
		// of -4 gains 1.45 x 4 = 5.8 and leaves at 1.8.
		if (vn < 0) {
			vx -= (1 + restitution) * vn * nx;
			vy -= (1 + restitution) * vn * ny;
		}
		return vn;
	}

	private static void hitTarget(int target) {
		int bit = 1 << target;
		// A target already lit scores 50 and adds no bonus.
		if ((SaveData.lights & bit) != 0) {
			score += 50;
			return;
		}
		SaveData.lights |= bit;
		score += 500;
		bonus += 100;
		// 31 is all five bits. The lights reset, the multiplier rises to at most 5 and the jackpot
		// is 10000 per mission, so the second mission lights 20000.
		if (SaveData.lights == 31) {
			SaveData.lights = 0;
			SaveData.mission++;
			multiplier = Math.min(multiplier + 1, 5);
			SaveData.jackpot = 10000 * SaveData.mission;
		}
	}

	private static void collideBumpers() {
		for (int i = 0; i < 3; i++) {
			double dx = x - bumperX[i];
			double dy = y - bumperY[i];
			double d = Math.sqrt(dx * dx + dy * dy);
			// At d == 0 there is no direction to push along, so the bumper is skipped.
			if (d >= RADIUS + BUMPER_RADIUS || d == 0) {
				continue;
			}
			dx /= d;
			dy /= d;
			x = bumperX[i] + dx * (RADIUS + BUMPER_RADIUS);
			y = bumperY[i] + dy * (RADIUS + BUMPER_RADIUS);
			// Only an approach kicks and scores: 3 more pixels a tick away from the bumper, and a
			// 5-tick flash on that bumper's timer.
			if (bounce(dx, dy, 0.9, 0, 0) < 0) {
				vx += dx * 3;
				vy += dy * 3;
				score += 100;
				bonus += 10;
				SaveData.timers[i] = 5;
			}
		}
	}

	/* side 1: the left flipper, pointing right; -1: the right one, mirrored. */
	private static void collideFlipper(int pivotX, double angle, double angleSpeed, int side) {
		// Projects the ball on the flipper's line, clamped to its length, to find q, the closest
		// point.
		double ux = side * Math.cos(angle);
		double uy = Math.sin(angle);
		double t = (x - pivotX) * ux + (y - PIVOT_Y) * uy;
		t = Math.max(0, Math.min(FLIPPER_LENGTH, t));
		double qx = pivotX + ux * t;
		double qy = PIVOT_Y + uy * t;
		double dx = x - qx;
		double dy = y - qy;
		double d = Math.sqrt(dx * dx + dy * dy);
		// The flipper tapers: contact is at radius + 4 at the pivot and radius + 2 at the tip.
		double reach = RADIUS + 4 - 2 * t / FLIPPER_LENGTH;
		if (d >= reach) {
			return;
		}
		if (d == 0) {
			dx = 0;
			dy = -1;
			d = 1;
		}
		dx /= d;
		dy /= d;
		x = qx + dx * reach;
		y = qy + dy * reach;
		// the flipper's surface moves at angleSpeed x its distance from the pivot
		double sx = -angleSpeed * (qy - PIVOT_Y) * side;
		double sy = angleSpeed * (qx - pivotX) * side;
		// The ball bounces against the moving surface, so a rising flipper throws it harder.
		bounce(dx, dy, 0.3, sx, sy);
	}

	/* Lights and timers; also runs in the menus. */
	public static void animate() {
		// Each running timer counts down once a tick. When the message timer reaches 0 the text
		// shown is dropped.
		for (int i = 0; i < SaveData.timerCount; i++) {
			if (SaveData.timers[i] > 0) {
				SaveData.timers[i]--;
				if (i == SaveData.TIMER_MESSAGE && SaveData.timers[i] == 0) {
					nextMessage();
				}
			}
		}
		// A waiting text starts another 40-tick showing.
		if (SaveData.queueLength > 0 && SaveData.timers[SaveData.TIMER_MESSAGE] == 0) {
			SaveData.timers[SaveData.TIMER_MESSAGE] = 40;
		}
		if (SaveData.timers[SaveData.TIMER_NUDGE] == 0) {
			// The nudge window has run out, so the count starts over.
			nudges = 0;
		}
	}

	private static void nextMessage() {
		// Shifts the queue left by one and ends it with -1.
		for (int i = 1; i < SaveData.queue.length; i++) {
			SaveData.queue[i - 1] = SaveData.queue[i];
		}
		SaveData.queue[SaveData.queue.length - 1] = -1;
		if (SaveData.queueLength > 0) {
			SaveData.queueLength--;
		}
	}

	public static void nudge() {
		if (status != 1 || tilted) {
			return;
		}
		// Adds 1.5 pixels a tick sideways in a random direction and 2 upwards, in fixed point.
		GameState.velocityX += (random.nextInt(2) * 2 - 1) * 98304;
		GameState.velocityY -= 131072;
		nudges++;
		// Each nudge restarts the 50-tick window, so three in a row within it tilt.
		SaveData.timers[SaveData.TIMER_NUDGE] = 50;
		if (nudges >= 3) {
			tilted = true;
			SaveData.leftFlipper = false;
			SaveData.rightFlipper = false;
			SaveData.enqueue(TEXT_TILT);
		}
	}

	/* The flippers and the plunger let go, as when the player leaves the table. */
	static void releaseControls() {
		SaveData.leftFlipper = false;
		SaveData.rightFlipper = false;
		GameState.launchPressed = false;
	}

	public static void pause() {
		releaseControls();
		GameScreen.state = 1;
		PMIDlet.canvas.openMenu((byte) 7, (byte) 1);
	}

	public static void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0x10204A);
		g.fillRect(0, TOP, 240, BOTTOM - TOP);
		// Paints each row as runs of equal cells, one rectangle a run, and skips cells without a
		// colour.
		for (int r = 0; r < SaveData.ROWS; r++) {
			int start = 0;
			for (int c = 1; c <= SaveData.COLUMNS; c++) {
				byte b = SaveData.map[r * SaveData.COLUMNS + start];
				if (c < SaveData.COLUMNS && SaveData.map[r * SaveData.COLUMNS + c] == b) {
					continue;
				}
				int color = cellColor(b);
				if (color >= 0) {
					g.setColor(color);
					g.fillRect(start * CELL, TOP + r * CELL, (c - start) * CELL, CELL);
				}
				start = c;
			}
		}
		for (int i = 0; i < 3; i++) {
			g.setColor(SaveData.timers[i] > 0 ? 0xFFFFFF : 0xE04040);
			int d = (int) (BUMPER_RADIUS * 2);
			g.fillArc(bumperX[i] - d / 2, bumperY[i] - d / 2, d, d, 0, 360);
		}
		g.setColor(0xC0C0C0);
		paintFlipper(g, LEFT_PIVOT_X, leftAngle, 1);
		paintFlipper(g, RIGHT_PIVOT_X, rightAngle, -1);
		g.setColor(0x806040);
		// The plunger drops as it is pulled: 20 ticks draw it at y 305.
		g.fillRect(221, 295 + pull / 2, 13, 5);

		// The shift turns fixed point into whole pixels.
		int bx = GameState.ballX >> 16;
		int by = GameState.ballY >> 16;
		if (GameState.ballImage != null) {
			g.drawImage(GameState.ballImage, bx, by, Graphics.HCENTER | Graphics.VCENTER);
		}
		double spin = Math.toRadians(GameState.ballAngle);
		g.setColor(0x404040);
		g.drawLine(bx, by, bx + (int) (3 * Math.cos(spin)), by + (int) (3 * Math.sin(spin)));

		g.setColor(0x200808);
		g.fillRect(0, 0, 240, TOP);
		g.fillRect(0, BOTTOM, 240, 320 - BOTTOM);
		// While texts wait, the head of the queue replaces the score.
		String display = SaveData.queueLength > 0 ? GameScreen.strings[SaveData.queue[0]] : "" + score;
		GameScreen.fontLcd1.drawString(g, display, 120, TOP / 2, Graphics.HCENTER | Graphics.VCENTER);
		GameScreen.fontLcd2.drawString(g, "x" + multiplier, 4, 4, Graphics.TOP | Graphics.LEFT);
		GameScreen.fontLcd2.drawString(g, "" + balls, 236, 4, Graphics.TOP | Graphics.RIGHT);
		GameScreen.paintSoftKeys(g, 8);
	}

	private static int cellColor(byte b) {
		if (b == '#') {
			return 0x8090B0;
		}
		if (b >= '1' && b <= '5') {
			return (SaveData.lights & (1 << (b - '1'))) != 0 ? 0xFFE040 : 0x804000;
		}
		if (b == 'J') {
			return SaveData.jackpot > 0 ? 0x40FF40 : 0x205020;
		}
		return -1;
	}

	private static void paintFlipper(Graphics g, int pivotX, double angle, int side) {
		int tipX = pivotX + (int) (side * FLIPPER_LENGTH * Math.cos(angle));
		int tipY = PIVOT_Y + (int) (FLIPPER_LENGTH * Math.sin(angle));
		int ox = (int) (3 * Math.sin(angle));
		int oy = (int) (-side * 3 * Math.cos(angle));
		g.fillTriangle(pivotX - ox, PIVOT_Y - oy, pivotX + ox, PIVOT_Y + oy, tipX, tipY);
		g.fillArc(pivotX - 4, PIVOT_Y - 4, 8, 8, 0, 360);
	}
}
