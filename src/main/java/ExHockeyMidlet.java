import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ExHockeyMidlet extends MIDlet {
	private HockeyCanvas canvas;

	protected void startApp() {
		// startApp also runs on resume. The canvas is built only once, so the game survives a
		// pause.
		if (canvas == null) {
			canvas = new HockeyCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
		canvas.onPause();
		// the host hides nothing when it pauses the MIDlet: the screen on show pauses as on hideNotify
		canvas.hideNotify();
	}

	protected void destroyApp(boolean unconditional) {
		canvas.stopAllPlayers();
	}

	public void exit() {
		// The host calls no destroyApp after notifyDestroyed, so the players are stopped here
		// first.
		destroyApp(true);
		notifyDestroyed();
	}
}
