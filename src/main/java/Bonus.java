import javax.microedition.lcdui.Graphics;

public class Bonus extends Sprite {
	public Bonus(HockeyGame game, int value) {
	}

	public void update(Puck puck) {
	}

	public void spawn(int value) {
	}

	public void clear() {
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
