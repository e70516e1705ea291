import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bonus on the middle line of the field. spawn shows it for a number of frames; when the puck
 * runs over it, the paddle that hit the puck last gets a wider paddle for a while.
 */
public class Bonus extends Sprite {
	/** radius in field units */
	public static final int RADIUS = 10;

	private HockeyGame game;
	private Image image;

	/** place on the middle line, 8.8 field units */
	int x, y;
	/** frames the bonus stays on the field, 0 when there is none */
	int time;

	private int screenX, screenY;
	private int drawnTime;

	public Bonus(HockeyGame game, int x) {
		this.game = game;
		this.x = x;
		// 177 is half of the 354-unit field length, so the bonus sits on the middle line in 8.8.
		y = 177 << 8;
		image = Resources.loadImage("bonus");
	}

	/** the puck takes the bonus when it touches it; an untaken bonus goes after its time */
	public void update(Puck puck) {
		if (time == 0) {
			return;
		}
		time--;
		// 18 units in 8.8 is 4608, and its square, 21233664, fits in an int.
		int reach = (RADIUS + Puck.RADIUS) << 8;
		int dx = puck.x - x;
		int dy = puck.y - y;
		// The box test runs first so that dx * dx is only computed for nearby pucks; across the
		// field it would overflow an int.
		if (puck.inPlay == 0 || dx >= reach || dx <= -reach || dy >= reach || dy <= -reach
				|| dx * dx + dy * dy >= reach * reach) {
			return;
		}
		// The bonus is used up even when no paddle owns the puck.
		time = 0;
		if (puck.owner != null) {
			puck.owner.widen();
		}
	}

	public void spawn(int frames) {
		time = frames;
	}

	public void clear() {
		time = 0;
	}

	public void prepareFrame() {
		// The bonus redraws only when it appears or disappears, not on every tick of time.
		if ((time == 0) == (drawnTime == 0)) {
			return;
		}
		game.computePuckPosition(x, y);
		screenX = game.getPuckX();
		screenY = game.getPuckY();
		// the bonuses sit on the middle line, so a stripe there covers it
		game.markDirtyHeight(image.getHeight() + 2);
		drawnTime = time;
	}

	public void draw(Graphics g) {
		if (time > 0) {
			g.drawImage(image, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public boolean isVisible() {
		return time > 0;
	}

	public int getDepth() {
		return screenY;
	}
}
