import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
	public abstract void prepareFrame();

	public abstract void draw(Graphics g);

	public abstract boolean isVisible();

	public abstract int getDepth();
}
