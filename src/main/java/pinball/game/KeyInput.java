package pinball.game;

/*
 * The keys as the game reads them: each press and release becomes an event in a queue, so that
 * a press and a release inside one tick both reach the game. lastKey() brings the next event
 * once the game has handled the last one (event set to -100).
 */
public final class KeyInput {
	public int event = -100;

	/* The multi-tap table: the letters of each digit key, the digit last. */
	public final String[] taps = new String[10];

	private char current;
	private final int[] queue = new int[32];
	private int head = 0;
	private int size = 0;

	public KeyInput(String table) {
		int key = 0;
		int start = 0;
		for (int i = 0; i <= table.length() && key < 10; i++) {
			if (i == table.length() || table.charAt(i) == '^') {
				taps[key++] = table.substring(start, i);
				start = i + 1;
			}
		}
	}

	public synchronized void press(int keyCode) {
		add(0, keyCode);
	}

	public synchronized void release(int keyCode) {
		add(1, keyCode);
	}

	public synchronized void reset() {
		size = 0;
		event = -100;
	}

	public synchronized char lastKey() {
		if (event == -100 && size > 0) {
			int e = queue[head];
			head = (head + 1) % queue.length;
			size--;
			event = e >> 16;
			current = (char) (e & 0xFFFF);
		}
		return current;
	}

	private void add(int type, int keyCode) {
		int c = map(keyCode);
		if (c < 0 || size == queue.length) {
			return;
		}
		queue[(head + size) % queue.length] = (type << 16) | c;
		size++;
	}

	private static int map(int keyCode) {
		if (keyCode >= '0' && keyCode <= '9') {
			return keyCode;
		}
		switch (keyCode) {
		case -5:
			return '\000';
		case -7:
			return '\001';
		case -6:
			return '\002';
		case -3:
			return '\003';
		case -4:
			return '\004';
		case -1:
			return '\005';
		case -2:
			return '\006';
		case -8:
			return '\t';
		}
		return -1;
	}
}
