import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AlienController extends Sprite {
	public AlienController(HockeyGame game) {
	}

	public int getChoice() {
		return 0;
	}

	public void setChoice(int choice) {
	}

	public void clearChoice() {
	}

	public void reset() {
	}

	public void prepare() {
	}

	public void setDirection(int direction) {
	}

	public void move(int gameAction) {
	}

	public void release(int gameAction) {
	}

	public int getMove() {
		return 0;
	}

	public void setPosition(int position) {
	}

	public int getRank() {
		return 0;
	}

	public void track(Puck puck) {
	}

	public void updateFromPuck(Puck puck) {
	}

	public Image getImage() {
		return null;
	}

	public Image getAlienImage() {
		return null;
	}

	public int getScore() {
		return 0;
	}

	public int getPositionAt(int x) {
		return 0;
	}

	public int getY() {
		return 0;
	}

	public void selectPrevious() {
	}

	public void selectNext() {
	}

	public int getCurrentIndex() {
		return 0;
	}

	public void layout(HockeyCanvas canvas, Image image, boolean allowed) {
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
