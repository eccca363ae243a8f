package pinball.game;

import javax.microedition.lcdui.Image;

/* The ball. Positions and speeds are fixed point, 16 bits of fraction, speeds per 40 ms tick. */
public final class GameState {
	public static int ballX;
	public static int ballY;
	public static int velocityX;
	public static int velocityY;

	/* Its spin, in degrees, for drawing. */
	public static int ballAngle;

	/* 1 while the ball is in the plunger lane, 0 on the table. */
	public static int ballLayer;

	public static Image ballImage;

	/* The plunger is held. */
	public static boolean launchPressed = false;
}
