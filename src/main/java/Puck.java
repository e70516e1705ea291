import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The puck. Position and velocity are field units in 8.8 fixed point: x across 0..240, y along
 * 0..354 from the far goal line to the near one. Paddles turn it in AlienController.track, walls in
 * Record.bounce; advance moves it and counts goals.
 */
public class Puck extends Sprite {
	/** radius in field units */
	public static final int RADIUS = 8;
	/** speed of a serve, per frame, 8.8 */
	public static final int START_SPEED = 5 << 8;
	/** speed added by each paddle hit */
	public static final int SPEED_STEP = 64;
	/**
	 * Each hit adds SPEED_STEP = 64, so 20 hits take a serve from 5 to 10 units per frame.
	 */
	public static final int MAX_SPEED = 10 << 8;
	/** frames from a goal until the puck is back at the centre */
	public static final int GOAL_DELAY = 20;
	/** frames the puck waits at the centre before the serve */
	public static final int SERVE_DELAY = 30;

	private HockeyGame game;
	private Sprite sprites[];
	private Image image;

	// state, all in plain ints so that it can be sent as it is
	int x, y;
	int vx, vy;
	int speed;
	/** 1 while the puck is moving in play, 0 after a goal until the next serve */
	int inPlay;
	/** frames left before the puck is shown at the centre (beyond SERVE_DELAY) and served (at 0) */
	int wait;
	int visible;
	/** who hit the puck last, or serves it next; null before the first serve of a match */
	AlienController owner;

	// screen rectangle drawn last
	private int screenX, screenY;
	private int drawnVisible;

	public Puck(HockeyGame game, int sizeClass) {
		this.game = game;
		image = Resources.loadImage("puck");
		reset();
	}

	/** stops the puck where it is */
	public void clearMotion() {
		vx = 0;
		vy = 0;
	}

	/** back to the centre, out of play, with no owner; served after SERVE_DELAY frames */
	public void reset() {
		// The centre, at half of 240 and half of 354.
		x = 120 << 8;
		y = 177 << 8;
		clearMotion();
		speed = START_SPEED;
		inPlay = 0;
		visible = 1;
		wait = SERVE_DELAY;
		owner = null;
	}

	public boolean hasOwner() {
		return owner != null;
	}

	public void setOwner(AlienController owner) {
		this.owner = owner;
	}

	public void setSprites(Sprite[] sprites) {
		this.sprites = sprites;
	}

	public boolean isInPlay() {
		return inPlay != 0;
	}

	public int getX() {
		return x;
	}

	/** one frame: counts down to the serve, or moves the puck off the walls and checks for goals */
	public void advance() {
		if (inPlay == 0) {
			// After a goal, wait is 50. The puck stays hidden for 20 frames, is shown at the
			// centre when wait reaches 30, and is served at 0. After reset it is already centred
			// and visible.
			if (wait > 0) {
				wait--;
				if (wait == SERVE_DELAY) {
					x = 120 << 8;
					y = 177 << 8;
					visible = 1;
				} else if (wait == 0) {
					serve();
				}
			}
			return;
		}
		// keep the puck moving along the field, not only across it
		int minVy = speed >> 2;
		if (vy < minVy && vy > -minVy) {
			// A puck with no vertical speed heads away from its owner, as a serve does.
			if (vy > 0 || (vy == 0 && (owner == null || owner.direction < 0))) {
				vy = minVy;
			} else {
				vy = -minVy;
			}
		}
		// steps of at most half the radius, so the puck never jumps over a wall
		int max = vx < 0 ? -vx : vx;
		if (vy > max || -vy > max) {
			max = vy < 0 ? -vy : vy;
		}
		// A step is at most 4 units in 8.8 (1024), half the radius. At 10 units per frame that
		// gives 2560 / 1024 + 1 = 3 steps.
		int steps = max / (RADIUS << 7) + 1;
		int sx = x, sy = y;
		for (int s = 1; s <= steps; s++) {
			x = sx + vx * s / steps;
			y = sy + vy * s / steps;
			if (sprites != null) {
				for (int i = 0; i < sprites.length; i++) {
					if (sprites[i] instanceof Record && ((Record) sprites[i]).bounce(this)) {
						// restart the remaining steps from the bounce point
						sx = x - vx * s / steps;
						sy = y - vy * s / steps;
					}
				}
			}
		}
		checkGoal();
	}

	/** a goal when the puck is wholly past a goal line between the posts */
	private void checkGoal() {
		// The near goal is past y 362; the far goal is below -8.
		boolean near = y > (354 + RADIUS) << 8;
		if (!near && y >= -RADIUS << 8) {
			return;
		}
		if (!game.isInsideGoal(x >> 8)) {
			// out through a wall: put it back in the field
			y = near ? (354 - RADIUS) << 8 : RADIUS << 8;
			vy = -vy;
			return;
		}
		// The paddle whose direction is positive defends the near goal. The conceder becomes owner
		// and so serves next, away from its own goal.
		AlienController conceder = game.getPaddle(0);
		if ((conceder.direction > 0) != near) {
			conceder = game.getOpponent(conceder);
		}
		game.getOpponent(conceder).score++;
		owner = conceder;
		clearMotion();
		inPlay = 0;
		visible = 0;
		wait = SERVE_DELAY + GOAL_DELAY;
	}

	/** launches the puck from the centre away from its owner, at a random slant */
	private void serve() {
		x = 120 << 8;
		y = 177 << 8;
		speed = START_SPEED;
		// For a factor of 2, vx = 2 * 1280 / 5 = 512 and vy = sqrt(1638400 - 262144) = 1173, so
		// the speed stays near 1280.
		vx = (Resources.randomInt(5) - 2) * speed / 5;
		vy = Resources.integerSqrt(speed * speed - vx * vx);
		if (owner != null && owner.direction > 0) {
			vy = -vy;
		}
		inPlay = 1;
		visible = 1;
	}

	public void prepareFrame() {
		game.computePuckPosition(x, y);
		int nx = game.getPuckX();
		int ny = game.getPuckY();
		// Nothing is marked dirty when the puck has not moved or changed visibility.
		if (nx == screenX && ny == screenY && visible == drawnVisible) {
			return;
		}
		int w = image.getWidth() + 2;
		int h = image.getHeight() + 2;
		if (drawnVisible != 0) {
			// Both the old place and the new place are repainted, each with a 1-pixel margin
			// around the image.
			game.extendDirtyRect(screenX - (w >> 1), screenY - (h >> 1), w, h);
		}
		if (visible != 0) {
			game.extendDirtyRect(nx - (w >> 1), ny - (h >> 1), w, h);
		}
		screenX = nx;
		screenY = ny;
		drawnVisible = visible;
	}

	public void draw(Graphics g) {
		if (visible != 0) {
			g.drawImage(image, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public boolean isVisible() {
		return visible != 0;
	}

	public int getDepth() {
		return screenY;
	}
}
