/*
 * Base for the game's screens: show records the screen to go back to, sends canvas input to this
 * screen and then runs the init hook, while subclasses supply key handling and transitions.
 * showDialog draws a centred message box on the canvas graphics and stores the progress-bar
 * rectangle below the text. drawProgress repaints that rectangle, so showDialog has to run first.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen
{
	public HockeyCanvas canvas;
	private int dialogX;
	private int dialogY;
	private int dialogWidth;
	private int dialogHeight;
	
	public BaseScreen parent;
	public BaseScreen overlay;
	
	/**
	 * Volatile so that a new value written on one thread is seen by the others; stopThread only
	 * drops this reference.
	 */
	public volatile Thread worker = null;

	/**
	 * Set by key handling and polled by MenuScreen's repaint loop; volatile so the loop sees the
	 * change.
	 */
	public volatile boolean finished;

	public BaseScreen(HockeyCanvas canvas)
	{
		this.canvas = canvas;
	}

	public void show(BaseScreen back)
	{
		parent = back;
		canvas.setInputListener(this);
		DebugLog.setLine(0);
		init();
	}

	public void init()
	{
		
	}

	public abstract void onTransition(BaseScreen target);

//for overlay screens
	public void onReturn(BaseScreen screen)
	{
		
	}
	
	public abstract void handleKey(int keyCode, int gameKeyCode);

	public void onKeyRelease(int keyCode, int gameKeyCode)
	{

	}
	
	public void onPause()
	{
		
	}

	public void onResume()
	{
		
	}

	public HockeyCanvas getCanvas()
	{
		return canvas;
	}
	
	public void showDialog(String str, boolean useProgressBar)
	{
		Graphics g = canvas.g;
		canvas.drawBackground();
		
		Label label = canvas.getMenuFont().createLabel(str);
		// Box is 90% of the target width, e.g. 240 gives 216 px; the label is laid out 4 px
		// narrower to stay inside the 2 px white border.
		int width = canvas.getTargetWidth()*9/10;
		int padding = 5;
		label.layout(width-4, width-4, 0, 1);
		dialogHeight = canvas.scaleHeight(17);
		// Three paddings sit above the text, between the text and the bar, and below the bar.
		int height = label.getHeight()+padding*3+dialogHeight;
		int x = (canvas.getWidth()-width)/2;
		int y = (canvas.getHeight()-height)/2;

		g.setColor(0xffffff);
		g.fillRect(x, y, width, height);
		g.setColor(0xDD093048);
		g.fillRect(x+2, y+2, width-4, height-4);
		label.draw(x+width/2, y+padding, g);
		// The bar is inset one padding from each side and placed two paddings below the text.
		dialogX = x + padding;
		dialogY = y+label.getHeight()+2*padding;
		dialogWidth = width-2*padding;
		if(useProgressBar)
		{
			drawProgress(0);
			canvas.drawBottomLabel(158, 1, 0xDD093048);
		}
		
		canvas.refresh();
	}

	public void drawProgress(int progress)//progress in percent
	{
		Graphics g = canvas.g;
		
		g.setColor(0xDD093048);
		g.fillRect(dialogX, dialogY, dialogWidth, dialogHeight);
		// A progress of 0 draws only the empty bar; the fill grows linearly, e.g. 50 on a 200 px
		// bar fills 100 px.
		if(progress > 0)
		{
			g.setColor(0xff9f29);
			g.fillRect(dialogX, dialogY, dialogWidth*progress/100, dialogHeight);	
		}
		g.setColor(0xffffff);
		// drawRect covers width+1 by height+1 pixels, so the -1 keeps the outline on the filled
		// area.
		g.drawRect(dialogX, dialogY, dialogWidth-1, dialogHeight-1);
	}

	public void setOverlayScreen(BaseScreen screen)
	{
		overlay = screen;
	}
	
	public void stopThread()
	{
		worker = null;
	}
}
