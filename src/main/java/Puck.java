import javax.microedition.lcdui.Graphics;

public class Puck extends Sprite {
	public Puck(HockeyGame game, int sizeClass) {
	}

	public void clearMotion() {
	}

	public void reset() {
	}

	public boolean hasOwner() {
		return false;
	}

	public void setOwner(AlienController owner) {
	}

	public void setSprites(Sprite[] sprites) {
	}

	public void advance() {
	}

	public boolean isInPlay() {
		return false;
	}

	public int getX() {
		return 0;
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
