import javax.microedition.lcdui.Graphics;

public class Record extends Sprite {
	public Record(HockeyGame game) {
	}

	public void setRect(int x1, int y1, int x2, int y2) {
	}

	public void setKind(int kind) {
	}

	public void setImages(int frames, String prefix) {
	}

	public void attach(Record other, int width) {
	}

	public void update() {
	}

	public void prepareFrame() {
	}

	public void draw(Graphics g) {
	}

	public boolean isVisible() {
		return false;
	}

	public int getDepth() {
		return 0;
	}
}
