import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A text in a BitmapFont, cut into lines. Until layout is called the text breaks only at '\n',
 * lines are left aligned and there is no extra space between them.
 */
public class Label {
	private BitmapFont font;
	private String text;
	private String[] lines;
	private int[] lineWidths;
	private int width;
	private int spacing;
	private int anchor;

	Label(BitmapFont font, String text) {
		this.font = font;
		// A null text becomes empty, which gives no lines and a height of 0.
		this.text = (text == null) ? "" : text;
		spacing = 0;
		anchor = Graphics.LEFT;
		splitLines();
	}

	/**
	 * Wraps the text with Resources.wrapText so that a line is at most width pixels wide (a longer
	 * word is cut), and breaks it at '\n'. maxWidth equals width at every caller and is not used.
	 * spacing is added between lines (it may be negative), anchor is Graphics.HCENTER or
	 * Graphics.LEFT and says what the x of draw is: the centre of each line or its left end.
	 */
	public void layout(int maxWidth, int width, int spacing, int anchor) {
		this.spacing = spacing;
		this.anchor = anchor;
		if (width < 10) {
			// wrapText refuses such widths; the label keeps its '\n' breaks.
			splitLines();
			return;
		}
		Vector v = new Vector();
		// Only the lines are kept; the second Vector is thrown away.
		Resources.wrapText(text, font, width, v, new Vector());
		lines = new String[v.size()];
		v.copyInto(lines);
		measure();
	}

	/** The width of the widest line. */
	public int getWidth() {
		return width;
	}

	/** The height of all lines, with the spacing between them. */
	public int getHeight() {
		if (lines.length == 0) {
			return 0;
		}
		// The spacing counts only between lines: 3 lines of height 12 with spacing 2 give 36 + 4 =
		// 40.
		return lines.length * font.getLineHeight() + (lines.length - 1) * spacing;
	}

	/** The height of one line without the spacing, the step between rows of separate labels. */
	public int getLineHeight() {
		return font.getLineHeight();
	}

	/** Draws the text with its top at y; x is as the anchor of layout says. */
	public void draw(int x, int y, Graphics g) {
		int step = font.getLineHeight() + spacing;
		for (int i = 0; i < lines.length; i++) {
			int lineX = x;
			if ((anchor & Graphics.HCENTER) != 0) {
				// Each line is centred on x by its own width, not by the width of the label.
				lineX = x - lineWidths[i] / 2;
			}
			font.drawString(lines[i], lineX, y, g);
			y += step;
		}
	}

	// Cuts the text at '\n' the way Resources.wrapText does: a '\n' ends a line, and what follows
	// the last '\n' is a line only if it is not empty.
	private void splitLines() {
		// For example, "a\n\nb" gives "a", "" and "b", while "a\n" gives just "a".
		if (text.indexOf('\n') < 0) {
			if (text.length() == 0) {
				lines = new String[0];
			} else {
				lines = new String[] { text };
			}
		} else {
			Vector v = new Vector();
			int start = 0;
			int end;
			while ((end = text.indexOf('\n', start)) >= 0) {
				v.addElement(text.substring(start, end));
				start = end + 1;
			}
			if (start < text.length()) {
				v.addElement(text.substring(start));
			}
			lines = new String[v.size()];
			v.copyInto(lines);
		}
		measure();
	}

	private void measure() {
		// width is the widest line, and 0 for no lines.
		lineWidths = new int[lines.length];
		width = 0;
		for (int i = 0; i < lines.length; i++) {
			lineWidths[i] = font.stringWidth(lines[i]);
			if (lineWidths[i] > width) {
				width = lineWidths[i];
			}
		}
	}
}
