/*
 * Prints debug text to standard output and, when the canvas is ready, also draws it in red, one
 * font-height row lower per call, starting at the row set by setLine.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class DebugLog {
	public static int line;

	public static void print(String message) {
		System.out.println(message);
	}
	
	public static void logOnScreen(String message, HockeyCanvas canvas) {
		if (!canvas.isReady()) {
			return;
		}
		print(message);
		Graphics g = canvas.g;
		Font f = g.getFont();
		g.setColor(0xff0000);
		g.drawString(message, 0, line * f.getHeight(), Graphics.TOP | Graphics.LEFT);
		line++;
		canvas.refresh();
	}

	public static void setLine(int i) {
		line = i;
	}
}
