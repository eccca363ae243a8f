package pinball.game;

/*
 * The table's progress. map holds the table's shape (table.map: 48 x 54 cells of 5 pixels,
 * one byte a cell) and, past it, its state: map[LEVEL] is the level reached.
 */
public final class SaveData {
	public static final int COLUMNS = 48;
	public static final int ROWS = 54;
	public static final int LEVEL = 2766;

	/* Timers, in ticks: a flash for each of the three bumpers, the nudge window, the message shown. */
	public static final int TIMER_NUDGE = 3;
	public static final int TIMER_MESSAGE = 4;

	/* Targets lit, a bit each. */
	public static int lights;
	/* Missions done: all targets lit. */
	public static int mission;
	/* Points the jackpot lane pays, 0 when it is not lit. */
	public static int jackpot;
	/* The next ball lost is given back. */
	public static boolean extraBall;

	public static byte[] map = layout();
	/* 0: no saved table, start fresh. */
	public static int mapSize = 0;

	public static int[] timers = new int[5];
	public static int timerCount = 5;

	/* Ids of the texts waiting to be shown on the display; -1 ends the queue. */
	public static int[] queue = emptyQueue();
	public static int queueLength = 0;

	public static int[] savedTimers;
	public static int[] savedQueue;

	public static boolean leftFlipper;
	public static boolean rightFlipper;

	public static byte[] layout() {
		byte[] text = ResourceLoader.getInstance().loadBytes("table.map");
		byte[] cells = new byte[LEVEL + 1];
		int n = 0;
		for (int i = 0; i < text.length && n < COLUMNS * ROWS; i++) {
			if (text[i] != '\n' && text[i] != '\r') {
				cells[n++] = text[i];
			}
		}
		cells[LEVEL] = 1;
		return cells;
	}

	private static int[] emptyQueue() {
		int[] q = new int[8];
		for (int i = 0; i < q.length; i++) {
			q[i] = -1;
		}
		return q;
	}

	/* Puts a loaded save back into the game. */
	public static void restore() {
		timerCount = savedTimers.length;
		timers = savedTimers;
		queue = emptyQueue();
		queueLength = 0;
		for (int i = 0; i < savedQueue.length && savedQueue[i] != -1; i++) {
			queue[queueLength++] = savedQueue[i];
		}
		Table.releaseControls();
		Table.tilted = false;
	}

	/* Shows the text strings[id] on the display after those before it. */
	public static void enqueue(int id) {
		if (queueLength < queue.length) {
			queue[queueLength++] = id;
		}
	}
}
