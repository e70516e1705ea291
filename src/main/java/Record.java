import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A wall of the arena: a segment in plain field units that the puck bounces off. The arena image
 * shows the walls; a wall with images lights up for its frame count when the puck hits it.
 */
public class Record extends Sprite {
	private HockeyGame game;
	private Image image;
	private String imageName;

	int x1, y1, x2, y2;
	/** 1 a wall at the far end, 2 at the near end, 0 a side */
	int kind;
	/** length of the hit animation in frames */
	int frames;
	/** frames of the hit animation left */
	int glow;

	// screen position drawn last
	private int screenX, screenY;
	private int drawnGlow;

	public Record(HockeyGame game) {
		this.game = game;
	}

	public void setRect(int x1, int y1, int x2, int y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	/** the hit animation: frames long, drawn with the image prefix + "glow" */
	public void setImages(int frames, String prefix) {
		this.frames = frames;
		imageName = prefix + "glow";
		image = Resources.loadImage(imageName);
	}

	/** makes this wall the mirror image of other across the field, x' = width - x */
	public void attach(Record other, int width) {
		// Only x is mirrored; y stays the same, so the mirrored wall sits at the same depth.
		setRect(width - other.x1, other.y1, width - other.x2, other.y2);
		kind = other.kind;
		frames = other.frames;
		imageName = other.imageName;
		if (imageName != null) {
			// The mirrored wall flips the other wall's image.
			image = Resources.loadScaledImage(imageName,
					javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
		}
	}

	public void update() {
		if (glow > 0) {
			glow--;
		}
	}

	/**
	 * Pushes the puck out of the wall and reflects its motion when it touches the wall and moves
	 * into it. Returns true when it bounced.
	 */
	public boolean bounce(Puck puck) {
		int r = Puck.RADIUS << 8;
		// the segment in plain units, the puck in 8.8, so the products stay within int
		int dx = x2 - x1;
		int dy = y2 - y1;
		int len2 = dx * dx + dy * dy;
		int t = 0;
		if (len2 > 0) {
			// t is the puck's position along the segment in 1/256ths, clamped to the two ends. On
			// a 100-unit wall along x, a puck 25 units from the start gives 25 * 256 * 100 / 10000
			// = 64.
			t = ((puck.x - (x1 << 8)) * dx + (puck.y - (y1 << 8)) * dy) / len2;
			if (t < 0) {
				t = 0;
			} else if (t > 256) {
				t = 256;
			}
		}
		// nearest point of the segment, 8.8
		int cx = (x1 << 8) + dx * t;
		int cy = (y1 << 8) + dy * t;
		int ex = puck.x - cx;
		int ey = puck.y - cy;
		// The box test comes before squaring so that ex * ex cannot overflow. r * r itself is
		// 4194304.
		if (ex >= r || ex <= -r || ey >= r || ey <= -r) {
			return false;
		}
		int d2 = ex * ex + ey * ey;
		if (d2 >= r * r) {
			return false;
		}
		int d = Resources.integerSqrt(d2);
		if (d == 0) {
			// centre on the wall: push back against the motion
			ex = -puck.vx;
			ey = -puck.vy;
			d = Resources.integerSqrt(ex * ex + ey * ey);
			if (d == 0) {
				return false;
			}
		}
		// The puck is moved out to exactly one radius from the nearest point.
		puck.x = cx + ex * r / d;
		puck.y = cy + ey * r / d;
		int vn = (puck.vx * ex + puck.vy * ey) / d;
		// A puck already moving away is pushed out without being reflected, and the call reports
		// no bounce.
		if (vn >= 0) {
			return false;
		}
		// This reflects the speed across the normal e / d: v - 2(v.n)n.
		puck.vx -= 2 * vn * ex / d;
		puck.vy -= 2 * vn * ey / d;
		glow = frames;
		return true;
	}

	public void prepareFrame() {
		// There is nothing to redraw once the glow is over and already erased.
		if (image == null || (glow == 0 && drawnGlow == 0)) {
			return;
		}
		// (x1 + x2) << 7 is the midpoint of the wall in 8.8.
		game.computePuckPosition((x1 + x2) << 7, (y1 + y2) << 7);
		screenX = game.getPuckX();
		screenY = game.getPuckY();
		int w = image.getWidth() + 2;
		int h = image.getHeight() + 2;
		game.extendDirtyRect(screenX - (w >> 1), screenY - (h >> 1), w, h);
		drawnGlow = glow;
	}

	public void draw(Graphics g) {
		// blinks every other pair of frames while the animation runs
		if (image != null && (glow & 2) != 0) {
			g.drawImage(image, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public boolean isVisible() {
		return image != null && glow > 0;
	}

	public int getDepth() {
		return screenY;
	}
}
