/*
 * Draws a menu or title screen: a centred background, an optional overlay image, a scrolling list
 * of wrapped text, a two-frame animation and soft-key labels. init resets state and starts a
 * thread that repaints every 25 ms, advancing tick, until a key sets finished. cleanup then plays
 * an optional fade to black and drops images and list text. Control then passes to the overlay's
 * onReturn or the parent's onTransition, depending on the exit key. mode 1 shows a title and list,
 * mode 2 a title with a fade-in, and mode 3 a list with per-line offsets and no background.
 * scrollIndex is guarded by this object's lock, which key handling and paint share.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MenuScreen extends BaseScreen implements Runnable
{
	private Image background;
	private Image overlayImage;
	private Image titleImage;
	private Vector items = new Vector();
	private Vector itemOffsets = new Vector();
	
	private Image scrollUpArrow;
	private Image scrollDownArrow;
	
	/**
	 * Starts as two empty slots so paint's frames[0] test works before setFrames is called.
	 */
	private Image[] frames = new Image[2];
	private int scrollIndex = 0;
	private int lineHeight;
	private int visibleCount;
	private int mode;
	private int frameCount;
	private int tick;

	private int frameX, frameY;
	private int exitCode;
	private int listY;
	private int listWidth;
	private int listHeight;
	private int overlayY;
	private int bgColor;
	private BitmapFont font;
	
	/**
	 * fadeState 1 fades in from black, 2 means the fade-in is done and 3 fades out at exit; alpha
	 * is the black layer's opacity and fadeSteps counts the frames left.
	 */
	private int fadeState;
	private int alpha;
	private int fadeSteps;
	
	public MenuScreen(HockeyCanvas canvas)
	{
		super(canvas);
		scrollDownArrow = Resources.loadImageWithSuffix("downArrow", false);
		// The up arrow is the down-arrow image turned 180 degrees, loaded without the size suffix
		// like the down arrow.
		scrollUpArrow = Resources.loadScaledImageWithSuffix("downArrow", Sprite.TRANS_ROT180, false);
		bgColor = -1;
	}

	public void setBackground(String path, int color)
	{
		bgColor = color;
		background = Resources.loadImageFile(path);
	}

	public void setOverlayPath(String overlayPath, int y)
	{
		overlayImage = Resources.loadImageFile(overlayPath);
		overlayY = y;
	}
	
	public void setOverlay(Image overlay, int y)
	{
		overlayImage = overlay;
		overlayY = y;
	}

	public void showTitleAndList(String titleName, String str)
	{
		mode = 1;
		setBackground("Pantalla50", 0xB27400);
		// Positions come from a 240x300 layout scaled to the loaded background, so setBackground
		// has to run first.
		setOverlayPath(titleName, scaleY(21));
	    setupList(str, scaleY(159), scaleX(196), scaleY(120));
	}

	public void showTitle(String str)
	{
		mode = 2;
		setBackground("Pantalla100", 0xB27400);
		setOverlayPath(str, scaleY(21));
	}

	public void setTitleImage(String path)
	{
		titleImage = Resources.loadImageFile(path);
	}
	
	public void setFrames(String prefix, int count, int x, int y)
	{
		// Frames load only once; later calls keep the first set and its position.
		if(frames != null && frames[0] != null)
			return;

		frameX = x;
		frameY = y;
		frames = new Image[count];
		for(int f=0; f<frames.length; ++f)
		{
			frames[f] = Resources.loadImageFile(prefix + (f+1));
		}
	}

	public void setupList(String listStr, int y, int width, int height)
	{
		listWidth = width;
		listY = y;
		listHeight = height;
		font = canvas.getBodyFont();
		// The height of a one-letter label is used as the row pitch for the list.
		lineHeight = font.createLabel("A").getLineHeight();
		Resources.wrapText(listStr, font, width, items, itemOffsets);
	}

	public void onTransition(BaseScreen target)
	{
		
	}

	public void init()
	{
		scrollIndex = 0;
		frameCount = 0;
		finished = false;
		alpha = 255;
		fadeState = 1;
		fadeSteps = 10;
		
		paint();
		worker = new Thread(this);
		worker.start();
	}

	public void handleKey(int keyCode, int gameKeyCode)
	{
		switch(gameKeyCode)
		{
		case Canvas.UP:
			synchronized(this)
			{
				if(scrollIndex > 0)
					--scrollIndex;
			}
			return;
    	case Canvas.DOWN:
    		synchronized(this)
    		{
    			// visibleCount comes from the last paint; stopping here keeps the last page full,
    			// e.g. 10 items with 4 visible stop at index 6.
    			if(scrollIndex < items.size()-visibleCount)
    				++scrollIndex;
    		}
    		return;
		}
    	
    	// After finishing, other keys are ignored so exitCode is not overwritten.
    	if(finished)
    		return;
    	exitCode = keyCode;
    	// FIRE acts as the left soft key only when an overlay screen is set.
    	if( (keyCode == canvas.softLeftKey || gameKeyCode == Canvas.FIRE) && overlay != null)
    	{
    		exitCode = canvas.softLeftKey;
    		finished = true;
    	}
    	
    	// The right soft key exits only when there is a parent to go back to.
    	if(keyCode == canvas.softRightKey && parent != null)
    		finished = true;
	}

	public void paint()
	{
		Graphics g = canvas.g;
		int y = 0, x = 0;

		if(mode != 3)
		{
			g.setColor(bgColor);
			g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		    y = (canvas.getHeight()-background.getHeight())/2;
		    x = (canvas.getWidth()-background.getWidth())/2;
		    g.drawImage(background, x, y, Graphics.LEFT|Graphics.TOP);
		}

		if(overlayImage != null)
			g.drawImage(overlayImage, (canvas.getWidth()-overlayImage.getWidth())/2, y + overlayY, Graphics.LEFT|Graphics.TOP);

		if(mode != 2)
		{
			// Rows that fit after reserving each arrow's height plus 2 px at top and bottom, e.g.
			// (120 - 2*(8+2)) / 12 = 8 rows.
			visibleCount = (listHeight-2*(scrollDownArrow.getHeight()+2))/lineHeight;
			if(visibleCount > items.size())
				visibleCount = items.size();
			
			if(scrollIndex > 0)
				g.drawImage(scrollUpArrow, canvas.getWidth()/2, y+listY, Graphics.TOP|Graphics.HCENTER);
			
			// Centres the rows in the list area, and an odd leftover pixel shifts them down by
			// one; e.g. 120 - 8*12 = 24 gives an offset of 12.
			int lineY = y + listY + (listHeight-visibleCount*lineHeight)/2;
			if(((listHeight-visibleCount*lineHeight)%2)==1)
				++lineY;
			int lineX = (canvas.getWidth()-listWidth)/2;
			// The offset stays 0 except in mode 3, which uses wrapText's centring offset for each
			// line.
			Integer align = new Integer(0);
			synchronized(this)
			{
				for(int i=scrollIndex; i<scrollIndex+visibleCount; ++i)
				{
					Label label = font.createLabel( (String)items.elementAt(i) );
					if(mode == 3)
						align = (Integer)itemOffsets.elementAt(i);
					label.draw(lineX+align.intValue(), lineY+lineHeight*(i-scrollIndex), g);
				}
			}
			
			if(scrollIndex < items.size()-visibleCount)
				g.drawImage(scrollDownArrow, canvas.getWidth()/2, y+listY+listHeight, Graphics.BOTTOM|Graphics.HCENTER);
		}

		if(frames[0] != null)
		    g.drawImage(frames[(tick>>2)%2], x + frameX, y + frameY, Graphics.LEFT|Graphics.TOP);

		// The title image appears only after 30 painted frames.
		if(titleImage != null && frameCount>30)
			g.drawImage(titleImage, canvas.getWidth()/2, canvas.getHeight()/2, Graphics.VCENTER|Graphics.HCENTER);

		if(overlay != null)
			canvas.drawBottomLabel(130, 0, 0xEB0005);
		
		if(parent != null)
			canvas.drawBottomLabel(132, 1, 0xEB0005);		

		// The fade is drawn last so that it covers everything, and only when the canvas supports
		// alpha.
		if(mode == 2 && canvas.hasAlpha)
			animateFade();
		
		canvas.refresh();
		++frameCount;
	}
	
	private void animateFade()
	{
		Graphics g = canvas.g;
		int rgb;
		switch(fadeState)
		{
		case 1:
		{
			if(fadeSteps > 0)
			{
				--fadeSteps;
				// Covers the screen with an 8x8 grid of one translucent black tile; alpha drops 25
				// per step, from 255 to 5 over ten steps, then the state becomes 2.
				int shift = 3;
				int width = canvas.getWidth()>>shift;
				int height = canvas.getHeight()>>shift;
				int[] src = new int[width*height];
				if(alpha>0)
					alpha -= 25;
				else
					alpha = 0;
				rgb = (alpha<<24)|0;
				for(int i=src.length;--i>=0;)
				{
					src[i] = rgb;
				}
				Image img = Image.createRGBImage(src, width, height, true);
				
				for(int x=1<<shift;--x >= 0;)
				{
					for(int y=1<<shift;--y>=0;)
					{
						g.drawImage(img, x*width, y*height, 0);
					}
				}
			}
			else
				fadeState = 2;
		}
			break;
		case 3:
		{
			if(fadeSteps > 0)
			{
				--fadeSteps;
				// Fade-out uses a 4x4 grid, and alpha rises 25 per step from 0 over ten steps.
				int shift = 2;
				int width = canvas.getWidth()>>shift;
				int height = canvas.getHeight()>>shift;
				int[] src = new int[width*height];
				if(alpha<255)
					alpha += 25;
				else
					alpha = 255;
				rgb = (alpha<<24)|0;
				for(int i=src.length;--i>=0;)
				{
					src[i] = rgb;
				}
				Image img = Image.createRGBImage(src, width, height, true);
				
				for(int x=1<<shift;--x >= 0;)
				{
					for(int y=1<<shift;--y>=0;)
					{
						g.drawImage(img, x*width, y*height, 0);
					}
				}
			}
		}
			break;
		}
	}

	public void run()
	{
		while(!finished)
		{
			++tick;
			paint();
			try{ Thread.sleep(25); }catch(InterruptedException e){}
		}
		
		cleanup();

	    // The key saved in handleKey decides whether the overlay or the parent takes over.
	    if(exitCode == canvas.softLeftKey && overlay != null)
	    	overlay.onReturn(this);
	    else if(exitCode == canvas.softRightKey)
	    	parent.onTransition(this);
	}
	
	private void cleanup()
	{
		// A fade-out plays only after the fade-in has finished; it blocks this thread for ten 25
		// ms repaints before control moves on.
		if(fadeState == 2)
		{
			fadeState = 3;
			fadeSteps = 10;
			alpha = 0;
			while(fadeSteps > 0)
			{
				paint();
				try{ Thread.sleep(25); }catch(InterruptedException e){}
			}
		}

		background = null;
		overlayImage = null;
		titleImage = null;

		fadeSteps = 10;
		items.removeAllElements();

		// An explicit collection is requested only for platform codes 6 and 8.
		if(canvas.getPlatform() == 8 || canvas.getPlatform() == 6)
			System.gc();
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}
	
	public int scaleY(int y)
	{
		// Scales from a 300-high layout with rounding, e.g. y=159 on a 320 px background:
		// 50880/300 = 169 remainder 180, which is above 150, so 170.
		int scaled = y*background.getHeight()/300;
		if((y*background.getHeight())%300 > 150)//round up
			++scaled;
		return scaled;
	}
	
	public int scaleX(int x)
	{
		int scaled = x*background.getWidth()/240;
		if((x*background.getWidth())%240 > 120)//round up
			++scaled;
		return scaled;
	}
}
