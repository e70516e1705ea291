import javax.microedition.lcdui.Graphics;

/**
 * Something drawn in the arena. HockeyGame.render calls prepareFrame on every sprite, which adds
 * the sprite's old and new screen rectangles to the dirty frame, then draw. sortSprites orders the
 * visible sprites by depth, lower first.
 */
public abstract class Sprite {
	public abstract void prepareFrame();

	public abstract void draw(Graphics g);

	public abstract boolean isVisible();

	/** screen y of the sprite, so farther sprites are drawn first */
	public abstract int getDepth();
}
