import javax.microedition.lcdui.Graphics;

public class Label {
	public void layout(int maxWidth, int width, int spacing, int anchor) {
	}

	public int getWidth() {
		return 0;
	}

	public int getHeight() {
		return 0;
	}

	public int getLineCount() {
		return 0;
	}

	public int getLineHeight() {
		return 0;
	}

	public void draw(int x, int y, Graphics g) {
	}
}
