/*
 * Serves as the game's single full-screen canvas. All drawing goes into an off-screen buffer image
 * through the shared Graphics g, and paint() only copies that buffer to the screen. The first
 * showNotify starts a thread running run(), which builds the buffer, checks resources, creates the
 * screens, detects the platform, plays the intro and then shows the sound prompt or the main menu.
 * Key events go to the current BaseScreen when one is set; otherwise the state field selects the
 * handling. Link calls are forwarded to BluetoothLink when it exists, and MIDI tracks loop through
 * the players array.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Acts as the LinkListener of its MenuScreen2 instances, which call onSelect back. The state
 * values used here are 0 while the intro runs, 1 for the sound prompt, 2 after startConnect, and 3
 * while credits or the server list are shown.
 */
public class HockeyCanvas extends Canvas implements Runnable, LinkListener {
	/**
	 * A value of 0 means no soft key was found; detectSoftKeys sets both codes first because
	 * detectPlatform and the key handlers compare against them.
	 */
	public int	softLeftKey = 0,
				softRightKey = 0;
	/**
	 * Graphics of the off-screen buffer; it stays null until run() creates the buffer, so no
	 * drawing method may run before that.
	 */
	public Graphics g = null;

	private MenuScreen2 mainMenu, soundMenu;
	private MenuScreen2 connectMenu = null;
	private HockeyGame game;
	private ConnectScreen connectScreen = null;
	private BluetoothLink bluetooth = null;
	/**
	 * When non-null, this screen receives every key press and release, and the canvas's own state
	 * switch is skipped.
	 */
	private BaseScreen inputListener;
	private MenuScreen helpPanel;
	private LoadingScreen loadingScreen = null;
	private HighScoreScreen highScores = null;
	private StoryScreen storyScreen;
	private Image backgroundImage;
	private BitmapFont 	fontDefaultWhite,
						fontDefaultBlue,
						fontSmallWhite,
						fontTinyBlue,
						fontTinyWhite;
	private ExHockeyMidlet midlet = null;
	private String connectAddress;

	/**
	 * online gates the server-list branch of showMainMenu and the reading of connectUrl.txt;
	 * soundOn decides whether tracks play.
	 */
	private boolean online,
					firstShow = true,
					ready = false,
					soundOn = false;
	/**
	 * lastKey holds the key currently held down, or -1 after a release; drawSoundPrompt highlights
	 * the soft-key button that matches it.
	 */
	private int lastKey,
				state = 0,
				labelX;

	/**
	 * trackIndex is the slot in players and trackPaths that startTrack plays; trackChoice
	 * alternates between 1 and 2 in nextTrack.
	 */
	private int sizeClass,
				platform,
				trackIndex,
				trackChoice = 2;

	/**
	 * Holds one Player slot per entry of trackPaths, with the same index; the constructor
	 * reallocates it to the length of trackPaths.
	 */
	public Player[] players = new Player[3];

	public String[] trackPaths = {
			"/1.mid",
			"/2.mid",
			"/3.mid"
	};

	public boolean hasAlpha;
	private Image buffer;
	private int scaledSpacing;

	//--------------------------------
	// constructor
	public HockeyCanvas(ExHockeyMidlet midlet) {
		this.midlet = midlet;
		// Runs first so that soft-key codes exist before any other setup, because detectPlatform
		// later reads them.
		detectSoftKeys();

		online = false;
		Resources.loadStrings("/text.txt", this);

		// Width buckets: under 176 is 0, 176 to 239 is 1, 240 and up is 2. The same split is used
		// by the font getters.
		if (getWidth()<176)
				sizeClass =0;
		else if (getWidth()>128 && getWidth()<240)
				sizeClass =1;
		else
			sizeClass = 2;

		Resources.configure(this);
		setFullScreenMode(true);

		fontDefaultWhite = BitmapFont.loadFont("/superboy12White.bmf");
		fontDefaultBlue = BitmapFont.loadFont("/superboy12Blue.bmf");
		fontSmallWhite = BitmapFont.loadFont("/STAN8White.bmf");
		fontTinyBlue = BitmapFont.loadFont("/HOO8Blue.bmf");
		fontTinyWhite = BitmapFont.loadFont("/HOO8White.bmf");

		// Sized from the path table so that a track index is valid for both arrays.
		players = new Player[trackPaths.length];

		// Alpha blending is treated as available only when the display reports more than 4 alpha
		// levels.
		hasAlpha = Display.getDisplay(midlet).numAlphaLevels() >4;
	}


	/**
	 * The link-dependent screens are built only if the javax.bluetooth.UUID class loads. Otherwise
	 * bluetooth, connectScreen, loadingScreen, highScores and connectMenu stay null, and the null
	 * checks in showMainMenu and the link wrappers fall back to local play.
	 */
	private void initScreens() {
		try {
			Class.forName("javax.bluetooth.UUID");
			bluetooth = new BluetoothLink(this);
			connectScreen = new ConnectScreen(this);
			loadingScreen = new LoadingScreen(this);
			highScores = new HighScoreScreen(this);
			connectMenu = new MenuScreen2(this, this, 141, 132);
			connectMenu.addItemId(142);
			connectMenu.addItemId(143);
			connectMenu.addItemId(144);
			connectMenu.addItemId(145);
		} catch (ClassNotFoundException ex) {
		}

		// mainMenu starts empty; showMainMenu adds its items once the sound choice is made.
		mainMenu = new MenuScreen2(this, this, -1, -1);
		helpPanel = new MenuScreen(this);
		helpPanel.setMode(0);
		game = new HockeyGame(this);
		storyScreen = new StoryScreen(this);
		scaledSpacing = scaleHeight(8);
		labelX = scaleWidth(10);
		soundMenu = new MenuScreen2(this, this, 146, 132);
		soundMenu.addItemId(147);
		soundMenu.addItemId(148);
	}


//-------------------------------
	private void detectPlatform() {
		// These soft-key codes decide the platform before the property is read.
		if (softLeftKey == -21 || softLeftKey == 21) {
			platform = 8;
			return;
		}
		platform = 0;
		try {
			String platformName = System.getProperty("microedition.platform");
			if (platformName==null)
				return; 
			platformName = platformName.toUpperCase();

			// The suffix test comes before the prefix tests; for a property "NOKIA6230",
			// uppercased, the second test matches and platform becomes 1.
			if (platformName.endsWith("JAVASDK")) platform = 7;
			else
				if (platformName.startsWith("NOKIA")) platform = 1;
				else
				if (platformName.startsWith("SIE")) platform = 5;
				else
				if (platformName.startsWith("SONYE")) {
					platform = 2;
					try {
						// When this messaging class is present, the value is raised from 2 to 3.
						Class.forName("javax.wireless.messaging.MessagePart");
						platform =	3;
					} catch (ClassNotFoundException ex2) {
					}
					return;
				}else
				if (platformName.startsWith("MPP")) {
					platform = 4;
				} else {
					// try to detect different models
					try {
						// Catches Throwable, so errors raised while loading the class also leave
						// platform at 0.
						Class.forName("com.samsung.util.Vibration");
						platform = 6;
						try {
							Class.forName("javax.wireless.messaging.MessagePart");
							platform =	9;
						} catch (ClassNotFoundException ex2) {
						}
						return;
					} catch (Throwable ex) {
					}
				}
		} catch (Exception ex) {
			// just skip it
		} 
	}
//-------------------------------
	public 	void showNotify() {
		// Only the first show starts the run() thread; later shows resume the active screen
		// instead of starting a second thread.
		if (firstShow) {
			firstShow = false;
			new Thread(this).start();
		} else {
			if (inputListener!=null) inputListener.onResume();
		}
	}


	public 	void hideNotify() {
		if (inputListener!=null) inputListener.onPause();
	}

	/**
	 * Only logs; pausing of screens goes through hideNotify.
	 */
	public void onPause() {
		DebugLog.logOnScreen("paused", this);
	}
//-------------------------------
public void run() {
	// create graphics onto buffer image
	buffer = Image.createImage(getWidth()+1, getHeight()+1);
	// The buffer must exist before any of the steps below, because the error messages they may
	// show draw through g.
	g = buffer.getGraphics();
	g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	
	// Without the "star" image, message 180 is drawn and start-up stops.
	if (Resources.loadImage("star")==null) {
		showMessageById(180, true);
		return;
	}
	initScreens();
	// Errors recorded during the resource loads of initScreens are shown uppercased, and start-up
	// stops.
	if (Resources.getLastError().length()!=0) {
		showMessage(Resources.getLastError().toUpperCase(), true);
		return;
	}
	detectPlatform();
	if (online && bluetooth==null) {
		showMessageById(179, true);
		return;
	}
	// Runs after detectPlatform because the platform value decides whether the intro plays.
	if (platform != 4) {
		playIntro();
	}
	readConnectUrl();
	ready = false;
	if (platform != 4) {
		// With state 1 and no inputListener, the key handlers treat soft keys as the sound choice.
		state = 1;
		drawSoundPrompt();
	} else {
		showMainMenu();
	}
}

	/**
	 * In online mode, sets state 3 and shows the server list with mainMenu as the next screen;
	 * otherwise it returns to the menu through exitToMenu.
	 */
	public void showMainMenu() {
		if (online) {
			// The item ids are string ids and also the commands handled in onSelect. This adds
			// to mainMenu on every call.
			if (connectScreen!=null) mainMenu.addItemId(133);
			mainMenu.addItemId(134);
			mainMenu.addItemId(145);
			mainMenu.addItemId(135);
			mainMenu.addItemId(136);
			mainMenu.addItemId(137);
			state = 3;
			showServerList(mainMenu);
		} else {
			if (connectMenu!=null) mainMenu.addItemId(138);
			mainMenu.addItemId(139);
			mainMenu.addItemId(140);
			mainMenu.addItemId(134);
			mainMenu.addItemId(135);
			mainMenu.addItemId(136);
			mainMenu.addItemId(137);
			exitToMenu();
		}
	}


	/**
	 * Stops the game thread, closes its chooser, restarts track 0 when sound is on, then shows
	 * mainMenu with no previous screen.
	 */
	public void exitToMenu() {
		game.stopThread();
		game.getChooser().close();
		if (soundOn) {
			resetTrack();
		}
		mainMenu.show(null);
	}

//--------------------------------------
private void playIntro() {
	// keyPressed moves state from 0 to 1, which ends the animation loop after the current frame.
	state = 0;
	Image[] middleFrames = null;
	Image leftImage = Resources.loadImageFileWithPath("en", false);
	Image rightImage = Resources.loadImageFileWithPath("e", false);
	Image logo = Resources.loadImageFile("logo");
	final int MODE_SHOW = 0;
	int animaCount = 12,
			TEXT_SPACE = scaleHeight(18),
			X = getWidth()/2,
			Y = (getHeight()-logo.getHeight() - TEXT_SPACE
					-(leftImage.getHeight()))/2;
	middleFrames = new Image[animaCount];
	int i;
	for(i = 0;i < animaCount;i++) {
		middleFrames[i]= Resources.loadImageFileWithPath("anima"+String.valueOf(i+1), false);
	}
	g.setColor(0x00E5006D);
	g.fillRect(0, 0, getWidth(), getHeight());

	int imgIndex=0;
	g.drawImage(logo, X, Y, Graphics.TOP | Graphics.HCENTER);
	Y+=logo.getHeight()+TEXT_SPACE;
	int rowWidth = leftImage.getWidth() + middleFrames[imgIndex].getWidth() + rightImage.getWidth(),
		offset = 5,
		startX = (getWidth()-rowWidth)/2;
	// Runs 24 frames at about 100 ms each. The frame index is i-5 clamped to 0..11, so i=0..5 show
	// frame 0 and i=16..23 hold frame 11.
	for(i = 0;i < animaCount + 12;i++) {
		imgIndex = i-offset;
		if (imgIndex < 0)
			imgIndex =0;
		if (imgIndex > (middleFrames.length - 1))
			imgIndex = middleFrames.length - 1;
		g.setColor(0x00E5006D);
		g.fillRect(startX, Y,rowWidth, middleFrames[0].getHeight());
		g.drawImage(leftImage, startX, Y,Graphics.TOP|Graphics.LEFT);
		// The middle frame is drawn 2 pixels higher than the images beside it.
		g.drawImage(middleFrames[imgIndex], startX+leftImage.getWidth(), Y-2,
		Graphics.TOP|Graphics.LEFT);
		g.drawImage(rightImage, startX+leftImage.getWidth()+middleFrames[imgIndex].getWidth(), Y,
			Graphics.TOP|Graphics.LEFT);
		refresh();
		try {
			// The exit check comes after refresh, so the frame just drawn stays on screen.
			if (state != MODE_SHOW) break;
			Thread.sleep(100);
		} catch(InterruptedException ex) {
		}
	}
}


//------------------------------
	private void drawSoundPrompt() {

		drawBackground();

		Label label = getMenuFont().createLabel(Resources.getString(166));
		// The box is 60% of the screen width; at a width of 240 it is 144 wide and starts at x=48.
		int width = getWidth()*6/10;
		label.layout(width-4,width-4,0,1);

		int buttonPadding = scaleHeight(10),
			buttonPaddingX = 6,
			buttonLabelPaddingY = 6,
			height = label.getHeight() + buttonPadding + buttonLabelPaddingY*2 + label.getLineHeight();
		// Box height is the message, a scaled gap, 6 pixels above and below the buttons, and one
		// line for the buttons.
		int x = (getWidth() - width)/2,
			y = (getHeight() - height)/2;
		g.setColor(0x0FFFFFF);
		g.fillRect(x, y, width, height);
		g.setColor(0xDD093048);
		g.fillRect(x+2, y+2, width-4, height-4);
		label.draw(x+width/2, y+6, g);

		Label butLabel = getMenuFont().createLabel(Resources.getString(155));
		x =  x + buttonPaddingX;
		int by =  y + (height - butLabel.getHeight() - buttonLabelPaddingY);

		// The highlight appears only while the soft key is held, since keyReleased sets lastKey to
		// -1.
		if(lastKey == softLeftKey) {
			g.setColor(0x00FF9F29);
			g.fillRect(x, by, butLabel.getWidth(), butLabel.getHeight());
		}
		butLabel.draw(x, by, g);

		butLabel = getMenuFont().createLabel(Resources.getString(156));
		// Moves the right button so that its right edge sits 6 pixels inside the box's right edge.
		x = x + (width - buttonPaddingX*2 - butLabel.getWidth());

		if(lastKey == softRightKey) {
			g.setColor(0x00FF9F29);
			g.fillRect(x, by,   butLabel.getWidth(), butLabel.getHeight());
		}
		butLabel.draw(x, by, g);
		refresh();
	}

	public void drawBackground() {
		// The image is loaded once and cached until clearBackground sets it to null.
		if (backgroundImage==null) {
			backgroundImage = Resources.loadImageFile("backGround");
		}
		g.setColor(0xDD093048);
		g.fillRect(0,0,getWidth(), getHeight());

		g.drawImage(backgroundImage, getWidth()/2, getHeight()/2, Graphics.VCENTER|Graphics.HCENTER);
	}

	public void clearBackground() {
		backgroundImage = null;
	}

	public void showMessageById(int resId, boolean drawPrompt) {
		showMessage(Resources.getString(resId), drawPrompt);
	}

	/**
	 * Draws a bordered box 90% of the screen wide, centred on the screen and sized to the wrapped
	 * text; when drawPrompt is set, label 130 is added bottom-left.
	 */
	public void showMessage(String text, boolean drawPrompt) {
		Label label = getMenuFont().createLabel(text);
		int width = getWidth()*9/10;
		label.layout(width-4,width-4,0,1);
		int padding = scaleHeight(5);
		int height = label.getHeight() + padding*2;
		int x = (getWidth() - width)/2,
			y = (getHeight() - height)/2;
		g.setColor(0x0FFFFFF);
		g.fillRect(x, y, width, height);
		g.setColor(0xDD093048);
		g.fillRect(x+2, y+2, width-4, height-4);
		label.draw(x+width/2, y + padding, g);
		if (drawPrompt) 
			drawBottomLabel(130, 0, 0x0033A0B5);
		refresh();
	}

	public void drawCredits() {
		drawBackground();
		 
		Image companyLogo = Resources.loadImageFile("logoSmall");
		int logoWidth = companyLogo.getWidth();
		// The logo column is 2 pixels wider than the logo on the smallest size class and
		// scaleWidth(30) wider otherwise.
		if (getSizeClass()==0) {
			logoWidth+=2;
		} else {
			logoWidth+=scaleWidth(30);
		}
		
		Label label = getMenuFont().createLabel("NORTHWIND\nPLAY\nWORKS");
		Label webLabel = getSecondaryFont().createLabel("WWW.NORTHWIND.EXAMPLE");
 
		// Height allows five text lines each reduced by 2, two secondary lines, five paddings and
		// the 4-pixel border.
		int padding = scaleHeight(5),
			height = (label.getLineHeight()-2)*5+
					webLabel.getLineHeight()*2 + padding*5 +
					4;
		
		int width = getWidth()*9/10;
		// When the logo column, text and padding would not fit in 90% of the width, the box takes
		// the full width.
		if (logoWidth + label.getWidth() + padding + 4 > width) {
			width = getWidth();
		}
		label.layout(width-logoWidth,width-logoWidth, -2,  4);
		
		int x = (getWidth() - width)/2,
			y = (getHeight() - height)/2,
			offset = 2;
		g.setColor(0x0FFFFFF);
		g.fillRect(x, y, width, height);
		g.setColor(0x00D00063);
		g.fillRect(x+offset, y+offset, width-offset*2, height-offset*2);
		g.drawImage(companyLogo, x+offset+logoWidth/2, y + (height - companyLogo.getHeight())/2, Graphics.TOP|Graphics.HCENTER);
		g.setColor(0x0FFFFFF);
		g.drawLine(x+logoWidth+offset, y + offset, x+logoWidth+offset, y + height-offset);
		// The horizontal rule sits under the web label, between the upper text and the text for
		// string 167.
		g.drawLine(x+logoWidth+offset, y + offset + label.getHeight() + webLabel.getLineHeight() + padding*2, x + width - offset, y + offset + label.getHeight() + webLabel.getLineHeight() + padding*2);
		label.draw(x+logoWidth+offset + padding, y + offset + padding, g);
		
		y = y + offset + padding + label.getHeight();
		webLabel.draw(x+logoWidth+offset + padding, y, g);
		
		y = y + webLabel.getLineHeight() + padding*2;
		
		label = getMenuFont().createLabel(Resources.getString(167));
		label.layout(width-logoWidth,width-logoWidth,-2, 4);
		label.draw(x+logoWidth+offset + padding, y, g);
		y = y + label.getHeight();
		getSecondaryFont().createLabel("SUPPORT@NORTHWIND.EXAMPLE").draw(x+logoWidth+offset + padding, y, g);  
		drawBottomLabel(132, 1, 0xDD093048);
		refresh();
	}

	public void quitGame() {
		midlet.exit();
	}
//---------------------------------------
	public void keyPressed(int keyCode) {
		lastKey = keyCode;
		// getGameAction may throw for unmapped codes, in which case action stays -1; soft keys are
		// always reported as action 0.
		int action = -1;
		try {
			action = getGameAction(keyCode);
		} catch (Exception ex) {
		}
		if (keyCode==softLeftKey || keyCode==softRightKey) {
			action = 0;
		}
		if (inputListener!=null) {
  			inputListener.handleKey(keyCode, action);
			return;
		}
		switch (state) {
			// A press during the intro moves state to 1, which ends playIntro's loop.
			case 0:
				state++;
				break;
			case 1:
				if (online && bluetooth==null) {
					quitGame();
					return;
				}
				// On platform 6 the sound choice is made on press; elsewhere the press only
				// redraws the prompt with the held button highlighted, and the choice happens on
				// release.
				if (platform == 6) {
					handleSelect(keyCode);
				} else {
					if (keyCode==softLeftKey || keyCode==softRightKey) {
						drawSoundPrompt();
					}
				}
				break;
			// With state 3, any key returns to the menu from credits or the server list.
			case 3:
				exitToMenu();
				break;
		}
	}
//----------------------
	public void keyReleased(int keyCode) {
		// Clears the highlight that drawSoundPrompt draws for the held soft key.
		lastKey = -1;
		int action = -1;
		try {
			action = getGameAction(keyCode);
		} catch (Exception ex) {
		}

		if (keyCode==softLeftKey || keyCode==softRightKey) {
			action = 0;
		}
		if (inputListener!=null) {
			inputListener.onKeyRelease(keyCode, action);
			return;
		}
		switch (state) {
			case 1:
				// Completes the sound choice on release for every platform except 6, which chose
				// on press.
				if (platform != 6) {
					handleSelect(keyCode);
				}
				break;
		}
	}

	/**
	 * The left soft key turns sound on and the right turns it off; other keys are ignored and the
	 * prompt stays.
	 */
	private void handleSelect(int keyCode) {
		if (keyCode==softLeftKey || keyCode==softRightKey) {
			soundOn = (keyCode == softLeftKey);
			showMainMenu();
		}
	}

   
	/**
	 * Tries two vendor-specific classes first, then the candidate pairs in order. The first left
	 * code whose key name contains "SOFT" is used, and any code for which getKeyName throws is
	 * skipped. If nothing matches, both codes stay 0.
	 */
	private void detectSoftKeys() {
		softLeftKey = 0;
		softRightKey = 0;  
		try {
			// check NOKIA
			Class.forName("com.nokia.mid.ui.FullCanvas");
			softLeftKey = -6;
			softRightKey = -7;
			return;
		} catch (ClassNotFoundException ex) {
		}
		try {
			// check SIEMENS
			Class.forName("com.siemens.mp.game.Light");
			softLeftKey = -1;
			softRightKey = -4;
			return;
		} catch (ClassNotFoundException ex) {
		}
		int[] left =    {  -6,  -21,  21, -202  };
		int[] right =   {  -7,  -22,  22, -203  };
		for (int i=0; i<left.length; i++) {
			try {
				String name = getKeyName(left[i]).toUpperCase();
				if (name.indexOf("SOFT")<0)
					continue;
				softLeftKey = left[i];
				softRightKey = right[i];
				return;
			} catch (Exception ex2) {
			}
		}
	}

    
    public BluetoothLink getBluetooth() {
    	return bluetooth;
    }


	public void setLocalPlay(boolean local) {
		if (bluetooth!=null)
			bluetooth.setLocalPlay(local);
	}
 
//-----------------------------
	public void sendData(short channel, int value) throws IOException {
		if (bluetooth!=null) bluetooth.sendData(channel, value);
	}

	public boolean tryReceive(AlienController[] paddles, Puck puck,
			Bonus[] bonuses, Record[] walls) throws IOException
	{
		if (bluetooth!=null) return bluetooth.tryReceive(paddles, puck, bonuses, walls);
		return false;
	}

	public void deliver(AlienController[] paddles, Puck puck,
			Bonus[] bonuses, Record[] walls) throws IOException
	{
		if (bluetooth!=null) bluetooth.deliver(paddles, puck, bonuses, walls);
	}

	public void sendMessage(AlienController paddle) throws IOException {
		if (bluetooth!=null) bluetooth.sendMessage(paddle);
	}

 
	public int readByte(int channel) throws IOException {
		if (bluetooth!=null) return bluetooth.readByte(channel);
		return -1;
	}
 

	public boolean isLocalGame() {
		return (bluetooth==null) || bluetooth.isLocal();
	}

	public boolean isLinkLost() {
		if (bluetooth!=null) return bluetooth.isLost();
		return false;
	}

	public void flush() {
		if (bluetooth!=null) bluetooth.flush();
	}

	/**
	 * Uses highScores and loadingScreen, which exist only when initScreens created the link
	 * screens.
	 */
	public void showResult(Result result) {
		game.setConnectionMode(1);
		highScores.addScore(result);
		loadingScreen.begin(mainMenu, 0, result.getText());
	}

	public void showServerList(BaseScreen next) {
		game.setConnectionMode(1);
		connectScreen.setMode(2);
		connectScreen.show(next);
	}

	public void startConnect() {
		game.setConnectionMode(2);
		// State 2 is set here, and the loading screen continues to connectMenu when it finishes.
		state = 2;
		loadingScreen.begin(connectMenu, 1, null);
	}

	public HockeyGame getGame() {
		return game;
	}

	public int getScaledSpacing() {
		return scaledSpacing;
	}

	public void setInputListener(BaseScreen inputListener) {
		this.inputListener = inputListener;
	}
 
	/**
	 * Scales a value from a reference height of 247 to the height of the "coart" image and rounds
	 * half up. For value 8 and height 176, 1408/247 is 5 with remainder 173, which is over 123, so
	 * the result is 6. If the image is missing, the value is returned unchanged.
	 */
	public int scaleHeight(int value) {
		Image img = Resources.loadImage("coart");
		if(img == null)
			return value;
		int ret = (value * img.getHeight())/247;
		if ((value * img.getHeight())%247 > 123)
			ret++;
		return ret;
	}


	/**
	 * Same rounding with a reference width of 229: for value 30 and width 176, 5280/229 is 23 with
	 * remainder 13, so the result is 23.
	 */
	public int scaleWidth(int value) {
		Image img = Resources.loadImage("coart");
		if(img == null)
			return value;
		int ret = (value * img.getWidth())/229;
		if ((value * img.getWidth())%229 > 114)
			ret++;
		return ret;
	}


	/**
	 * Reads at most 100 characters in a single read. The first '|'-separated field is stored
	 * uppercased as connectAddress; the second must start with a digit to be passed to
	 * connectScreen. For "abc|123" the address becomes "ABC" and the url "123". Any exception,
	 * including a missing file, is only logged.
	 */
	private void readConnectUrl() {
		if (!online) return;
		// entries are separated by '|': a display address, then a numeric connection url
		InputStreamReader data_in = null;
		try {
			String data;
			int size = 100;
			InputStream data_stream = getClass().getResourceAsStream("/connectUrl.txt");
			data_in = new InputStreamReader(data_stream);
			char[] data_chars = new char[size];

			int bytesRead = data_in.read(data_chars, 0, size);
			boolean bluetoothUrl = false;
			int i=0, start = 0;
			do {
				while((i<bytesRead) && (data_chars[i]!= '|')) i++;
				// Takes the text from start up to the separator or the end of what was read,
				// trimmed.
				data = new String(data_chars, start, i-start).trim();
				if (!bluetoothUrl) {
					connectAddress = data.toUpperCase();
					bluetoothUrl = true;
				} else {
					if ((data.charAt(0) >= '0') && (data.charAt(0) <='9')) {
						if(connectScreen!=null)
							connectScreen.setUrl(data);
					} else {
						showMessage("INVALID CONNECTION ADDRESS", true);
					}
					// The loop ends after the second field, so anything after it is ignored.
					break;
				}
				 // Steps past the separator, and the loop below skips newlines and spaces so the
				 // next field starts at real text.
				 i++;
				while(
					(i != bytesRead) && ((data_chars[i]=='\n') || (data_chars[i]=='\r') || data_chars[i]==' '))
					i++;
				start = i;
			} while( i< bytesRead);
		} catch(Exception ex) {
			DebugLog.print("no connectUrl.txt");
		} finally {
			try {
				if (data_in != null) data_in.close();
			} catch (IOException e) {
			}
		}
	}


	public void showHelp(BaseScreen next) {
		helpPanel.setBackground("story", 0x680000);
		helpPanel.setFrames("storyLights_", 2, scaleWidth(26), helpPanel.scaleY(256));
		String text = Resources.getString(119);
		if (online) {
			// In online mode the help text is prefixed with string 120 and the shortened address,
			// which requires connectAddress to be set.
			text = Resources.getString(120) + " " + getShortAddress()+".\n\n"+text;
		}
		helpPanel.setupList(text,  helpPanel.scaleY(68), helpPanel.scaleX(180),
				helpPanel.scaleY(179)
				);
		helpPanel.show(next);
	}


	/**
	 * The font getters use the same width thresholds of 176 and 240 as sizeClass.
	 */
	public BitmapFont getMenuFont() {
		if (getWidth() < 176) return fontSmallWhite;
		return fontDefaultWhite;
	}


	public BitmapFont getSecondaryFont() {
		if (getWidth() < 176) return fontTinyWhite;
		return fontSmallWhite;
	}

	public MenuScreen2 getConnectMenu() {
		return connectMenu;
	}

	public BitmapFont getHeaderFont() {
		if(getWidth() < 176) return fontTinyBlue;
		if(getWidth() < 240 && getWidth() >= 176) return fontTinyWhite;
		return fontDefaultWhite;
	}


	public BitmapFont getBlueFont() {
		if(getWidth() < 240) return fontTinyBlue;
		return fontDefaultBlue;
	}


	public BitmapFont getBodyFont() {
		if(getWidth() < 176) return fontTinyWhite;
		if(getWidth() < 240 && getWidth() >= 176) return fontSmallWhite;
		return fontDefaultWhite;
	}


	public BitmapFont getTitleFont() {
		if(getWidth() < 240) return fontSmallWhite;
		return fontDefaultWhite;
	}




	/**
	 * Alignment 0 places the label labelX from the left edge and 1 mirrors it from the right edge.
	 * With a width of 240, labelX 10 and a label 50 wide, x is 180. Setting y to the height minus
	 * h plus 1 lets the box run one pixel past the bottom edge.
	 */
	public void drawBottomLabel(int labelId, int horizontalAlignment, int color) {
	 	Label label = getSecondaryFont().createLabel(Resources.getString(labelId));
		int w = label.getWidth(),
			h = label.getHeight(),
			padding = 3,
			x,
			y = getHeight() - h+1;
		x = labelX;
		if (horizontalAlignment==1) {
			x = getWidth()- x - w;
		}
		
		 
		// draw label
		g.setColor(color);
		g.fillRect(x-padding, y, w+padding+1, h);
		g.setColor(0x00FFFFFF);
		g.drawRect(x-padding, y, w+padding+1, h);
		label.draw(x, y, g);
	}



	/**
	 * Menu ids double as commands for mainMenu, while soundMenu and connectMenu are handled by
	 * item index.
	 */
	public void onSelect(MenuScreen2 sender, int index, int command) {
		if (sender == mainMenu) {
			// commands are the string ids of the menu items
			switch (command) {
				case 133:
					showServerList(mainMenu);
					break;
				case 134:
					showHelp(mainMenu);
					return;
				case 135:
					// Item 0 of the sound menu means sound on and item 1 means off, matching
					// index == 0 below.
					if (soundOn) soundMenu.setMarked(0); else soundMenu.setMarked(1);
					soundMenu.show(mainMenu);
					return;
				case 136:
					drawCredits();
					// Clearing inputListener with state 3 makes the next key press return to the
					// menu through keyPressed.
					state = 3;
					inputListener = null; 
					return;
				case 137:
					quitGame();
					return;
				case 138:
					connectMenu.show(mainMenu);
					break;
				case 139:
					clearBackground();
					storyScreen.show(mainMenu);
					break;
				case 140:
					// Case 140 starts a local game: local play, connection mode 0, then a fresh
					// game.
					setLocalPlay(true);
					game.setConnectionMode(0);
					resetGame();
					break;
				case 145:
					highScores.show(mainMenu);
					break;
			}
		} else if (sender == soundMenu) {
			// Sound turned on here always starts with track 0.
			trackIndex=0;
			setSoundOn(index == 0);
		} else if (sender == connectMenu) {
			switch (index) {
				case 0:
					connectScreen.setMode(0);
					connectScreen.show(connectMenu);
					return;
				case 1:
					startConnect();
					return;
				case 2:
					connectScreen.setMode(1);
					connectScreen.show(connectMenu);
					return;
				case 3:
					highScores.show(connectMenu);
					return;
			}
		}
	}


	public void onHide() {
		drawBackground();
	}


	public void resetGame() {
		clearBackground();
		game.init();
	}


	public int getLabelX() {
		return labelX;
	}


	/**
	 * Returns the reference resolution for the current width: under 176 gives 128x176, under 240
	 * gives 176x220, and anything wider gives 240x320. getTargetHeight is also keyed on the width.
	 */
	public int getTargetWidth() {
		if (getWidth() < 176)
			return 128;
		if (getWidth() > 128 && getWidth() < 240)
			return 176;
		return 240;
	}


	public int getTargetHeight() {
		if(getWidth() < 176)
			return 176;
		if(getWidth() > 128 && getWidth() < 240)
			return 220;
		return 320;
	}


	public int getPlatform() {
		return platform;
	}


	public String getShortAddress() {
		// Addresses longer than 15 characters become their first 13 characters plus "...", 16
		// characters in all.
		if (connectAddress.length()<=15) return connectAddress;
		return (connectAddress.substring(0, 13)+"...");
	}


	public void refresh () {
		repaint();
		// serviceRepaints blocks until paint has run, so each refresh shows the buffer exactly as
		// it was drawn.
		serviceRepaints();
	}


	public void refreshRegion( int x, int y, int width, int height ) {
		repaint( x, y, width, height );
		serviceRepaints();
	}


	public void paint(Graphics gg) {
		// Before run() creates the buffer, nothing is painted.
		if (buffer!=null) gg.drawImage(buffer, 0, 0, Graphics.TOP|Graphics.LEFT);
	}


	public boolean isReady() {
		return ready;
	}


	public HighScoreScreen getHighScores() {
		return highScores;
	}


	public int getSizeClass() {
		return sizeClass;
	}


	public boolean isSoundOn() {
		return soundOn;
	}

	public void setSoundOn(boolean soundOn) {
		// Does nothing if the value is unchanged; otherwise it starts the current track or closes
		// every player.
		if (this.soundOn==soundOn) return;
		this.soundOn = soundOn;
		if (this.soundOn) {
			startTrack();
		} else {
			stopAllPlayers();
		}
	}

	public final void stopAllPlayers() {
		try {
			// On an exception the loop stops early, and only the current track's slot is cleared.
			for (int i=players.length; --i>=0; ) {
				if (players[i]!=null) {
					players[i].close();
					players[i] = null;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			DebugLog.logOnScreen(ex.toString(), this);
			players[trackIndex] = null;
		}
	}

	public void nextTrack() {
		// Alternates track 1 and track 2; track 0 is the one resetTrack uses for the menu.
		if (trackChoice == 2) {
			trackChoice = 1;
		} else {
			trackChoice = 2;
		}
		trackIndex = trackChoice;
		startTrack();
	}

	public void resetTrack() {
		trackIndex = 0;
		startTrack();
	}


	private final void startTrack() {
		if (!soundOn) return;
		InputStream is;
		try {
			// Closes every player except the current one, so at most one track keeps its player.
			for (int i=players.length; --i>=0;) {
				if (trackIndex!=i) {
					if (players[i]!=null) {
						players[i].close();
						players[i] = null;
					}
				}
			}
			if (players[ trackIndex ] == null) {
				is = null;
				try {
					is = getClass().getResourceAsStream(trackPaths[trackIndex]);
					players[trackIndex] = Manager.createPlayer(is, "audio/midi");
				} catch (Exception ex2) {
					DebugLog.logOnScreen(ex2.toString(), this);
					return;
				}
			}
			if (players[ trackIndex ] != null) {
				if (players[trackIndex].getState()!=Player.STARTED) {
					// A loop count of -1 repeats the track indefinitely; a player that has already
					// started is left as it is.
					players[trackIndex].setLoopCount(-1);
					players[trackIndex].start();
				}
			}
		} catch (MediaException ex) {
			// no sound
			DebugLog.logOnScreen(ex.toString(), this);
		} catch (Exception ex2) {
			// no sound
			DebugLog.logOnScreen(ex2.toString(), this);
		}
	}


}
