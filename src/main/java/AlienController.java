import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A paddle and the alien that plays it. The paddle slides across its end of the field: direction 1
 * is the near end (the player), -1 the far end. Its x is field units in 8.8 fixed point. Moves are
 * kept as the player sees them (-1 left, 1 right), so a move sent from the other phone applies to
 * the far paddle as it is.
 */
public class AlienController extends Sprite {
	/** half the paddle width in field units */
	public static final int HALF = 24;
	/** half the width while a bonus lasts */
	public static final int WIDE_HALF = 36;
	public static final int BONUS_FRAMES = 300;
	/** distance of the paddle's face from its goal line */
	public static final int FACE = 22;
	/**
	 * 6 << 8 is 1536, six field units per frame in 8.8.
	 */
	public static final int PLAYER_SPEED = 6 << 8;
	/** the computer's speed at rank 0 and 1 */
	private static final int[] CPU_SPEED = { 3 << 8, 7 << 7 };
	/** how far from its face the computer starts to follow the puck, per rank */
	private static final int[] CPU_REACH = { 200 << 8, 280 << 8 };

	private HockeyGame game;

	/** alien 0..3, -1 none */
	int choice = -1;
	/** 1 near end, -1 far end, 0 not placed yet */
	int direction;
	int x;
	/** current move as its player sees it: -1 left, 0 still, 1 right */
	int move;
	int speed = PLAYER_SPEED;
	int score;
	/** the computer's level, 0 or 1 */
	int rank;
	int half = HALF;
	int bonusTime;
	/** the computer's aim off the puck, 8.8, drawn anew each time the puck comes at it */
	int aim;
	private boolean puckComing;

	private int screenX, screenY;
	private int drawnX = -1, drawnY, drawnHalf, drawnExtra, drawnScore;

	public AlienController(HockeyGame game) {
		this.game = game;
	}

	public int getChoice() {
		return choice;
	}

	public void setChoice(int choice) {
		this.choice = choice;
	}

	public void clearChoice() {
		choice = -1;
	}

	/** stops the paddle; held keys are forgotten */
	public void reset() {
		move = 0;
	}

	/** a new match: paddle in the middle, no goals */
	public void prepare() {
		x = 120 << 8;
		move = 0;
		score = 0;
		speed = PLAYER_SPEED;
		half = HALF;
		bonusTime = 0;
		aim = 0;
		puckComing = false;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void move(int gameAction) {
		if (gameAction == Canvas.LEFT) {
			move = -1;
		} else if (gameAction == Canvas.RIGHT) {
			move = 1;
		}
	}

	public void release(int gameAction) {
		if ((gameAction == Canvas.LEFT && move < 0) || (gameAction == Canvas.RIGHT && move > 0)) {
			move = 0;
		}
	}

	public int getMove() {
		return move;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public int getRank() {
		return rank;
	}

	/** the bonus: a wider paddle for BONUS_FRAMES frames */
	public void widen() {
		half = WIDE_HALF;
		bonusTime = BONUS_FRAMES;
	}

	/** moves the paddle by its current move and turns the puck back when it is about to pass the face */
	public void track(Puck puck) {
		// The bonus counts down once per track call. On the call that reaches 0 the paddle narrows
		// again.
		if (bonusTime > 0 && --bonusTime == 0) {
			half = HALF;
		}
		// The far paddle's right is decreasing x. With direction -1 and move 1, x drops by speed.
		x += move * direction * speed;
		// This keeps the whole paddle on the 240-wide field. At half 24, x stays between 24 << 8
		// and 216 << 8.
		if (x < half << 8) {
			x = half << 8;
		} else if (x > (240 - half) << 8) {
			x = (240 - half) << 8;
		}
		// A hit is only checked while the puck is in play and moving towards this end.
		if (puck.inPlay == 0 || puck.vy * direction <= 0) {
			return;
		}
		// The puck is turned back on the frame whose step would carry it out of the band between
		// the paddles.
		if (game.isPuckBetweenPaddles(puck.y) && !game.isPuckBetweenPaddles(puck.y + puck.vy)) {
			hit(puck);
		}
	}

	/**
	 * Sends the puck back, faster, at a slant by where it met the paddle (the edges send it
	 * wide) and by the paddle's own motion.
	 */
	private void hit(Puck puck) {
		int s = puck.speed + Puck.SPEED_STEP;
		if (s > Puck.MAX_SPEED) {
			s = Puck.MAX_SPEED;
		}
		// -256..256 from the left end to the right end of the paddle
		int offset = (puck.x - x) / (half + Puck.RADIUS);
		// The new vx is half the old vx, plus up to three fifths of s by where the puck met the
		// paddle, plus an eighth of s in the paddle's motion.
		int vx = (puck.vx >> 1) + offset * s * 3 / 5 / 256 + move * direction * (s >> 3);
		// The cap keeps |vx| at most 0.75 s, so |vy| stays near 0.66 s or more and the puck always
		// crosses the field.
		int limit = s * 3 / 4;
		if (vx > limit) {
			vx = limit;
		} else if (vx < -limit) {
			vx = -limit;
		}
		puck.vx = vx;
		// vy is taken from s so the total speed stays s, with its sign sending the puck away from
		// this end.
		puck.vy = -direction * Resources.integerSqrt(s * s - vx * vx);
		// The puck is set back onto the face, so it never goes past it in the frame it is hit.
		puck.y = getPositionAt(puck.x);
		puck.speed = s;
		puck.owner = this;
	}

	/** the computer's move: towards where the puck will meet its face, at its rank */
	public void updateFromPuck(Puck puck) {
		speed = CPU_SPEED[rank];
		int contact = getPositionAt(x);
		int distance = contact - puck.y;
		if (distance < 0) {
			distance = -distance;
		}
		boolean coming = puck.inPlay != 0 && puck.vy * direction > 0;
		// The aim is drawn only on the first call in which the puck heads this way.
		if (coming && !puckComing) {
			// aim off the puck, at rank 0 often beyond the paddle, at rank 1 seldom
			int range = rank == 0 ? half + Puck.RADIUS + 8 : half + 12;
			// The random offset is in whole units, so it is shifted into 8.8 like x.
			aim = (Resources.randomInt(2 * range + 1) - range) << 8;
		}
		puckComing = coming;
		int target;
		if (coming && distance < CPU_REACH[rank]) {
			// Rank 0 chases the puck's x now. Rank 1 goes to where the puck will cross its face.
			target = (rank == 0 ? puck.x : predict(puck, contact)) + aim;
		} else if (rank == 0) {
			target = x;
		} else {
			target = 120 << 8;
		}
		int d = target - x;
		// The 4-unit dead zone keeps the paddle from shaking about its target. move = direction
		// gives +x once track multiplies by direction again.
		if (d > 4 << 8) {
			move = direction;
		} else if (d < -4 << 8) {
			move = -direction;
		} else {
			move = 0;
		}
	}

	/** x where the puck will cross the line y, off the side walls */
	private int predict(Puck puck, int y) {
		if (puck.vy == 0) {
			return puck.x;
		}
		int lo = Puck.RADIUS << 8;
		int w = (240 - 2 * Puck.RADIUS) << 8;
		// This is the straight-line crossing, with whole frames counted by integer division. The
		// folding below maps it back between the walls.
		int p = puck.x - lo + puck.vx * ((y - puck.y) / puck.vy);
		p %= 2 * w;
		if (p < 0) {
			p += 2 * w;
		}
		// Past w the puck has bounced once. With w 200 and p 250 it lands at 150.
		if (p > w) {
			p = 2 * w - p;
		}
		return lo + p;
	}

	public Image getImage() {
		return Resources.loadImage("alien_" + (choice + 1));
	}

	public Image getAlienImage() {
		return Resources.loadImage("face_" + (choice + 1));
	}

	public int getScore() {
		return score;
	}

	/**
	 * The y (8.8) where the puck's centre meets this paddle's face at the given x (8.8), or a line
	 * behind the goal when the paddle does not cover x.
	 */
	public int getPositionAt(int x) {
		int dx = x - this.x;
		if (dx < 0) {
			dx = -dx;
		}
		// The paddle covers x within half + RADIUS of its centre.
		if (dx < (half + Puck.RADIUS) << 8) {
			return direction > 0 ? (354 - FACE - Puck.RADIUS) << 8 : (FACE + Puck.RADIUS) << 8;
		}
		// The line lies 60 units past the goal line, so an uncovered puck runs into the goal.
		return direction > 0 ? (354 + 60) << 8 : -60 << 8;
	}

	/** screen y of the paddle as last drawn */
	public int getY() {
		return screenY;
	}

	public void selectPrevious() {
		// Both 0 and -1 (none yet) wrap to 3.
		choice = choice <= 0 ? 3 : choice - 1;
	}

	public void selectNext() {
		// Both -1 and 3 go to 0.
		choice = choice < 0 || choice >= 3 ? 0 : choice + 1;
	}

	/** draws the chooser: its background image and the alien now picked, chequered if not allowed */
	public void layout(HockeyCanvas canvas, Image image, boolean allowed) {
		Graphics g = canvas.g;
		g.setColor(0);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		int x = (canvas.getWidth() - image.getWidth()) / 2;
		int y = (canvas.getHeight() - image.getHeight()) / 2;
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		Image alien = getImage();
		int ax = x + canvas.scaleWidth(70) - (alien.getWidth() >> 1);
		int ay = y + canvas.scaleHeight(240) - alien.getHeight();
		g.drawImage(alien, ax, ay, Graphics.TOP | Graphics.LEFT);
		if (!allowed) {
			Resources.fillCheckerboard(g, ax, ay, alien.getWidth(), alien.getHeight());
		}
		// the number of the alien, 1 to 4, under the picture
		Label label = canvas.getMenuFont().createLabel((choice + 1) + "/4");
		label.draw(ax + (alien.getWidth() - label.getWidth()) / 2, ay + alien.getHeight() + 2, g);
	}

	private Image getPaddleImage() {
		return Resources.loadImage(direction > 0 ? "paddle" : "paddleFar");
	}

	public void prepareFrame() {
		if (direction == 0) {
			return;
		}
		// The paddle is drawn 3 units behind its face.
		game.computePuckPosition(x, direction > 0 ? (354 - FACE + 3) << 8 : (FACE - 3) << 8);
		screenX = game.getPuckX();
		screenY = game.getPuckY();
		Image image = getPaddleImage();
		int w = image.getWidth() + 2 + extraWidth(image) * 2;
		int h = image.getHeight() + 2;
		if (score != drawnScore) {
			// the scoreboard below the arena shows the goals
			game.resetDirtyRectFull();
			game.extendDirtyRect(screenX - (w >> 1), screenY - (h >> 1), w, h);
			drawnScore = score;
		}
		if (screenX == drawnX && screenY == drawnY && half == drawnHalf) {
			return;
		}
		// drawnX is -1 until the first frame, so there is no old area to clear.
		if (drawnX >= 0) {
			int dw = image.getWidth() + 2 + drawnExtra * 2;
			game.extendDirtyRect(drawnX - (dw >> 1), drawnY - (h >> 1), dw, h);
		}
		game.extendDirtyRect(screenX - (w >> 1), screenY - (h >> 1), w, h);
		drawnX = screenX;
		drawnY = screenY;
		drawnHalf = half;
		drawnExtra = extraWidth(image);
	}

	/** pixels the wide paddle reaches beyond its image on each side */
	private int extraWidth(Image image) {
		// With a 48-pixel image and half 36, this is 48 * 12 / 48 = 12 pixels per side. At HALF it
		// is 0.
		return image.getWidth() * (half - HALF) / (2 * HALF);
	}

	public void draw(Graphics g) {
		if (direction == 0) {
			return;
		}
		Image image = getPaddleImage();
		int extra = extraWidth(image);
		if (extra > 0) {
			g.drawImage(image, screenX - extra, screenY, Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(image, screenX + extra, screenY, Graphics.HCENTER | Graphics.VCENTER);
		}
		g.drawImage(image, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
	}

	public boolean isVisible() {
		return direction != 0;
	}

	public int getDepth() {
		return screenY;
	}
}
