import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font whose glyphs are cells of one image strip. A .bmf file is big-endian:
 * the bytes "BMF1", u8 line height, u8 glyph count; per glyph u16 char, u16 x of its cell in the
 * strip, u8 cell width (the advance); then s32 length and a PNG strip, line height pixels high,
 * with the glyphs already coloured on a transparent background.
 * Characters the font lacks take the width of a space and draw nothing.
 */
public class BitmapFont {
	private Image strip;
	private int lineHeight;
	private int spaceWidth;
	// Indexed by char. glyphX is -1 for a char the font lacks.
	private int[] glyphX;
	private int[] glyphWidth;

	private BitmapFont() {
		lineHeight = 10;
		spaceWidth = 3;
		glyphX = new int[0];
		glyphWidth = new int[0];
	}

	/**
	 * Reads a font resource. On a read error it logs and returns a font without glyphs, so the
	 * text is laid out as spaces but nothing is drawn.
	 */
	public static BitmapFont loadFont(String path) {
		// These defaults stay when loading fails, because the fields are only set after every read
		// succeeds.
		BitmapFont font = new BitmapFont();
		DataInputStream in = null;
		try {
			InputStream stream = BitmapFont.class.getResourceAsStream(path);
			if (stream == null) {
				throw new IOException("not found");
			}
			in = new DataInputStream(stream);
			// The four bytes must be 'B', 'M', 'F' and '1'. The checks stop at the first byte that
			// differs.
			if (in.readByte() != 'B' || in.readByte() != 'M' || in.readByte() != 'F' || in.readByte() != '1') {
				throw new IOException("not a BMF1 file");
			}
			int height = in.readUnsignedByte();
			int count = in.readUnsignedByte();
			char[] chars = new char[count];
			int[] xs = new int[count];
			int[] widths = new int[count];
			int maxChar = -1;
			for (int i = 0; i < count; i++) {
				chars[i] = in.readChar();
				xs[i] = in.readUnsignedShort();
				widths[i] = in.readUnsignedByte();
				if (chars[i] > maxChar) {
					maxChar = chars[i];
				}
			}
			int length = in.readInt();
			if (length <= 0) {
				throw new IOException("no image");
			}
			byte[] png = new byte[length];
			in.readFully(png);
			Image image = Image.createImage(png, 0, length);

			// The tables run up to the highest char the font has. charWidth and drawString check
			// the length, so any higher char is treated as lacking.
			int[] glyphX = new int[maxChar + 1];
			int[] glyphWidth = new int[maxChar + 1];
			for (int c = 0; c <= maxChar; c++) {
				glyphX[c] = -1;
			}
			for (int i = 0; i < count; i++) {
				// A cell outside the strip would make drawRegion throw; such a char counts as lacking.
				if (xs[i] + widths[i] <= image.getWidth()) {
					glyphX[chars[i]] = xs[i];
					glyphWidth[chars[i]] = widths[i];
				}
			}
			font.strip = image;
			font.lineHeight = height;
			font.glyphX = glyphX;
			font.glyphWidth = glyphWidth;
			// Without a space glyph, a space is a third of the line height, so height 12 gives 4.
			if (' ' < glyphX.length && glyphX[' '] >= 0) {
				font.spaceWidth = glyphWidth[' '];
			} else {
				font.spaceWidth = height / 3;
			}
		} catch (Exception ex) {
			// IOException for a short or missing file, IllegalArgumentException for a bad PNG
			DebugLog.print("Cannot read font " + path + ": " + ex);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
				}
			}
		}
		return font;
	}

	/** Makes an unwrapped label; it only splits the text at '\n' until its layout is called. */
	public Label createLabel(String text) {
		return new Label(this, text);
	}

	int getLineHeight() {
		return lineHeight;
	}

	int charWidth(char c) {
		// A char past the table or marked -1 takes the space width.
		if (c < glyphX.length && glyphX[c] >= 0) {
			return glyphWidth[c];
		}
		return spaceWidth;
	}

	int stringWidth(String s) {
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			w += charWidth(s.charAt(i));
		}
		return w;
	}

	/** Draws one line with its top left corner at x, y. */
	void drawString(String s, int x, int y, Graphics g) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < glyphX.length && glyphX[c] >= 0) {
				int w = glyphWidth[c];
				// A space or a zero-width cell only moves x and draws nothing.
				if (w > 0 && c != ' ') {
					g.drawRegion(strip, glyphX[c], 0, w, lineHeight,
						javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, Graphics.TOP|Graphics.LEFT);
				}
				x += w;
			} else {
				x += spaceWidth;
			}
		}
	}
}
