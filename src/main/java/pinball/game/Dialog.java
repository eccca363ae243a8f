package pinball.game;

import javax.microedition.lcdui.Graphics;

/*
 * A modal box over the menus. It is opened on the game-loop thread and runs its own loop,
 * painting through GameScreen.dialog and reading GameScreen.keys, until it is answered.
 */
public final class Dialog {
	String title;
	String text;
	private NBitmapFont font;
	private int softKeys;

	private Dialog(String title, String text, NBitmapFont font, int softKeys) {
		this.title = title;
		this.text = text;
		this.font = font;
		this.softKeys = softKeys;
		// the key that opened the dialog has been handled: it must not answer it
		GameScreen.keys.event = -100;
	}

	/* 1 for the left soft key or fire, 2 for the right soft key. */
	public static int show(int type, int unused, char[] text, char[] title,
			NBitmapFont font, GameScreen screen, int softKeys) {
		Dialog dialog = new Dialog(new String(title), new String(text), font, softKeys);
		screen.dialog = dialog;
		int answer = 0;
		while (answer == 0 && GameScreen.running) {
			char c = nextPress(screen);
			if (c == '\000' || c == '\002') {
				answer = 1;
			} else if (c == '\001') {
				answer = 2;
			}
		}
		screen.dialog = null;
		return answer == 0 ? 2 : answer;
	}

	/* Shows the text until the thread has ended; keys pressed meanwhile are dropped. */
	public static void showProgress(char[] text, NBitmapFont font, Thread thread,
			GameScreen screen) {
		screen.dialog = new Dialog("", new String(text), font, 0);
		while (thread.isAlive()) {
			nextPress(screen);
		}
		screen.dialog = null;
	}

	/* Text typed with the multi-tap table of GameScreen.keys; "" when cancelled. */
	public static String prompt(String title, NBitmapFont font, GameScreen screen) {
		Dialog dialog = new Dialog(title, "_", font, 3);
		screen.dialog = dialog;
		StringBuffer typed = new StringBuffer();
		char lastDigit = 0;
		int tap = 0;
		long lastTime = 0;
		String result = "";
		while (GameScreen.running) {
			char c = nextPress(screen);
			if (c == '\000' || c == '\002') {
				result = typed.toString();
				break;
			} else if (c == '\001') {
				break;
			} else if ((c == '\t' || c == '\003') && typed.length() > 0) {
				typed.setLength(typed.length() - 1);
				lastDigit = 0;
			} else if (c >= '0' && c <= '9') {
				String letters = GameScreen.keys.taps[c - '0'];
				long now = System.currentTimeMillis();
				if (c == lastDigit && now - lastTime < 1000L) {
					tap = (tap + 1) % letters.length();
					typed.setCharAt(typed.length() - 1, letters.charAt(tap));
				} else {
					tap = 0;
					typed.append(letters.charAt(0));
				}
				lastDigit = c;
				lastTime = now;
			}
			dialog.text = typed.toString() + "_";
		}
		screen.dialog = null;
		return result;
	}

	/* Paints the screen, waits a tick and gives the key of a press event, or 0xFFFF. */
	private static char nextPress(GameScreen screen) {
		screen.repaint();
		screen.serviceRepaints();
		try {
			Thread.sleep(GameScreen.frameMillis);
		} catch (InterruptedException e) {
		}
		KeyInput keys = GameScreen.keys;
		char c = keys.lastKey();
		int event = keys.event;
		keys.event = -100;
		return event == 0 ? c : '\uFFFF';
	}

	public void paint(Graphics g) {
		int top = GameScreen.displayA.getHeight() + 10;
		int bottom = 320 - GameScreen.displayInferiorA.getHeight() - 10;
		g.setClip(0, 0, 240, 320);
		g.setColor(0x2D0331);
		g.fillRect(10, top, 220, bottom - top);
		g.setColor(0xEB58A4);
		g.drawRect(10, top, 219, bottom - top - 1);
		font.drawString(g, title, 120, top + 6, Graphics.TOP | Graphics.HCENTER);
		int textTop = top + 12 + font.height;
		font.drawBox(g, text, 16, textTop, 208, bottom - textTop - 6,
				Graphics.HCENTER | Graphics.VCENTER);
		GameScreen.paintSoftKeys(g, softKeys);
	}
}
