/*
 * Draws text from a bitmap font whose glyphs lie side by side in one PNG strip. create() parses
 * the header and gives each glyph its width and an x offset into the strip. stringWidth() and
 * drawString() look each character up in the same order, so characters the font lacks take no
 * space and draw nothing. drawBox() breaks text into lines with breakLines(), then places each one
 * with drawString().
 */
package pinball.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
 * A bitmap font. The .nfont format: byte height, byte spacing (between lines), short count,
 * then count times (char, byte width), then a PNG strip holding the glyphs side by side in
 * that order.
 */
public final class NBitmapFont {
	public int height;
	public int spacing;

	private String chars;
	private int[] widths;
	private int[] offsets;
	private Image strip;

	public static NBitmapFont create(byte[] data) {
		NBitmapFont font = new NBitmapFont();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			font.height = in.readByte();
			font.spacing = in.readByte();
			int count = in.readShort();
			StringBuffer chars = new StringBuffer();
			font.widths = new int[count];
			font.offsets = new int[count];
			int x = 0;
			for (int i = 0; i < count; i++) {
				chars.append(in.readChar());
				font.widths[i] = in.readByte();
				// Offsets are the running sum of widths: widths 5, 3, 6 give offsets 0, 5, 8.
				font.offsets[i] = x;
				x += font.widths[i];
			}
			font.chars = chars.toString();
			// The header is 4 bytes (height, spacing, count) plus 3 a glyph, 2 for the char and 1
			// for the width. The PNG starts right after it.
			int header = 4 + count * 3;
			font.strip = Image.createImage(data, header, data.length - header);
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		return font;
	}

	public int stringWidth(String s) {
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			int k = chars.indexOf(s.charAt(i));
			if (k >= 0) {
				w += widths[k];
			}
		}
		return w;
	}

	/* One line at an anchor point. */
	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			// Centring subtracts half the width: a 31-pixel string at x 120 starts at 120 - 15 =
			// 105.
			x -= stringWidth(s) >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= stringWidth(s);
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= height >> 1;
		} else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
			y -= height;
		}
		for (int i = 0; i < s.length(); i++) {
			int k = chars.indexOf(s.charAt(i));
			if (k >= 0) {
				g.drawRegion(strip, offsets[k], 0, widths[k], height, Sprite.TRANS_NONE, x, y,
						Graphics.TOP | Graphics.LEFT);
				x += widths[k];
			}
		}
	}

	/* Text in a box, broken at '\n' and at the box's width, aligned in it by the anchor. */
	public void drawBox(Graphics g, String s, int x, int y, int w, int h, int anchor) {
		Vector lines = breakLines(s, w);
		int lineHeight = height + spacing;
		// Spacing falls only between lines: 3 lines of height 8 with spacing 2 take 3 x 10 - 2 =
		// 28 pixels.
		int total = lines.size() * lineHeight - spacing;
		if ((anchor & Graphics.VCENTER) != 0) {
			y += (h - total) >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y += h - total;
		}
		int hAnchor = Graphics.LEFT;
		if ((anchor & Graphics.HCENTER) != 0) {
			x += w >> 1;
			hAnchor = Graphics.HCENTER;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x += w;
			hAnchor = Graphics.RIGHT;
		}
		for (int i = 0; i < lines.size(); i++) {
			drawString(g, (String) lines.elementAt(i), x, y + i * lineHeight, Graphics.TOP | hAnchor);
		}
	}

	private Vector breakLines(String s, int w) {
		Vector lines = new Vector();
		int start = 0;
		// The <= gives a last, possibly empty, line after a trailing '\n'. An empty string still
		// yields one line.
		while (start <= s.length()) {
			int end = s.indexOf('\n', start);
			if (end < 0) {
				end = s.length();
			}
			String para = s.substring(start, end);
			while (stringWidth(para) > w) {
				// Starts from the longest prefix that fits, then goes back to the last space at or
				// before it. A word wider than the box is split where it overflows, and a cut of
				// at least 1 keeps the loop moving when not even one character fits.
				int cut = para.length() - 1;
				while (cut > 0 && stringWidth(para.substring(0, cut)) > w) {
					cut--;
				}
				int space = para.lastIndexOf(' ', cut);
				if (space > 0) {
					cut = space;
				} else if (cut == 0) {
					cut = 1;
				}
				lines.addElement(para.substring(0, cut));
				// trim drops the space the break fell on, so the next line does not begin with it.
				para = para.substring(cut).trim();
			}
			lines.addElement(para);
			start = end + 1;
		}
		return lines;
	}
}
