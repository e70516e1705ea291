/*
 * Shows an animated chooser where left and right step an AlienController through its choices, and
 * NEXT or FIRE confirms only when the chosen index has its bit set in the light mask. init starts
 * a worker thread that redraws about every 25 ms until finished is set. handleKey only updates the
 * selection, the dirty flag and nextScreen. When the loop ends, the worker drops its images and
 * hands control to the overlay on NEXT or to the parent on BACK.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AlienChooserScreen extends BaseScreen implements Runnable {
	private AlienController alienController;
	private Image alienImage;
	private Image lightImages[] = new Image[2];
	private Image casetteImages[] = new Image[3];
	private int frame;
	/**
	 * Bit i allows the choice at index i; hasMaskBit reads it.
	 */
	private int lightMask;
	/**
	 * Holds a key code, NEXT or BACK; run reads it after the loop to pick the following screen.
	 */
	private int nextScreen;

	/**
	 * Set by selection changes and by init; draw clears it after the controller lays out again.
	 */
	private boolean dirty;


	public AlienChooserScreen(HockeyCanvas canvas) {
		super(canvas);
	}


	public void handleKey(int keyCode, int gameAction) {
		if (finished) {
			return;
		}
		switch (gameAction) {
			case Canvas.LEFT:
				this.alienController.selectPrevious();
				dirty = true;
				break;
				
			case Canvas.RIGHT:
				this.alienController.selectNext();
				dirty = true;
				break;
				
			default:
				// Moving on needs NEXT or FIRE and an allowed alien. BACK always leaves, and any
				// other key only records its code.
				nextScreen = keyCode;

				//Check if you can move on
				if ((keyCode == LoadingScreen.NEXT || gameAction == Canvas.FIRE)
					&& hasMaskBit()) {
					nextScreen = LoadingScreen.NEXT;
					finished = true;
					
				//Go Back
				} else if (keyCode == LoadingScreen.BACK){
					nextScreen = LoadingScreen.BACK;
					finished = true;
				}
		}
	}


	public void onReturn(BaseScreen fromScreen) {
		this.parent = fromScreen;
		init();
	}


	public void init() {
		onTransition(this);

		finished = false;
		dirty = true;
		// A new thread is started each time, because run returns once finished is set.
		// setController must come first, since draw uses the controller.
		this.worker = new Thread(this);
		this.worker.start();
	}


	public void onTransition(BaseScreen fromScreen) {
	}


	public void setController(AlienController controller) {
		this.alienController = controller;
	}


	public void close() {
		// Ends the worker loop and clears the pending key code.
		nextScreen = 0;
		finished = true;
	}


	public void setMask(int mask) {
		this.lightMask = mask;
	}
	
	
	private boolean hasMaskBit() {
		// Mask 5 (binary 101) allows choice 2, since 5 & 4 is 4, but not choice 1, since 5 & 2 is
		// 0.
		return (lightMask & (1<<alienController.getChoice())) != 0;
	}


	public void run() {
		while (!finished) {
			frame++;
			draw();

			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
			}
		}

		// Dropping the images lets draw load them again when the screen is next shown.
		alienImage = null;
		for (int i = 0; i < casetteImages.length; ++i) {
			casetteImages[i] = null;
		}
		lightImages[0] = null;
		lightImages[1] = null;
		
		if (this.nextScreen == LoadingScreen.NEXT && overlay != null) {
			overlay.onReturn(this);
			
		} else if (this.nextScreen == LoadingScreen.BACK) {
			parent.onTransition(this);
		}
	}


	public void draw() {
		Graphics g = this.canvas.g;

		//Load images
		if (alienImage == null) {
			alienImage = Resources.loadImageFile("chooseAlien");
		}
		// Only the first slot is tested, because run clears all cassette and light slots together.
		if (casetteImages[0] == null) {
			for (int i = 0; i < casetteImages.length; ++i) {
				casetteImages[i] = Resources.loadImageFile("casette_" + (i+1));
			}
			lightImages[0] = Resources.loadImageFile("chooseAlienLights_1");
			lightImages[1] = Resources.loadImageFile("chooseAlienLights_2");
		}

		//Update visual if needed
		if (this.dirty) {
			alienController.layout(this.canvas, alienImage, hasMaskBit());
			this.dirty = false;
		}

		int x = (this.canvas.getWidth() - alienImage.getWidth()) / 2;
		int y = (this.canvas.getHeight() - alienImage.getHeight()) / 2;

		int yOffset = this.canvas.scaleHeight(78);
		if (this.canvas.getSizeClass() == 0) {
			// Size class 0 moves the cassette 13 pixels higher than the scaled offset.
			yOffset -= 13;
		}

		//Draw casette and lights
		g.drawImage(casetteImages[(frame>>2)%3], x + this.canvas.scaleWidth(134), y + yOffset, Graphics.TOP + Graphics.LEFT);
		yOffset = this.canvas.scaleHeight(257);
		// frame>>2 changes every fourth 25 ms frame: frame 9 gives 2, so the lights use image 0
		// and the cassette above uses image 2.
		g.drawImage(lightImages[(frame>>2)%2], x + this.canvas.scaleWidth(46), y + yOffset, Graphics.TOP + Graphics.LEFT);
		g.drawImage(lightImages[(frame>>2)%2], x + this.canvas.scaleWidth(170), y + yOffset, Graphics.TOP + Graphics.LEFT);
				
		// The label that offers moving on appears only when the chosen alien is allowed; the
		// second label always shows.
		if (hasMaskBit()) {
			this.canvas.drawBottomLabel(131, 0, 0x33a0b5);
		}
		this.canvas.drawBottomLabel(132, 1, 0x33a0b5);
		
		this.canvas.refresh();
	}
}
