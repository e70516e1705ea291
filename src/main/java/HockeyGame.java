/*
 * Runs one hockey match screen on a MIDP canvas: it builds the arena and menus, gets both alien
 * choices (over the link or at random), plays a versus intro, then loops frames on a worker thread
 * until a side has five goals or the player leaves. The volatile `state` field decides what keys
 * do and how `run` starts; for example, 2 lets FIRE skip the intro, 4 is play, 5 waits to exit and
 * 6 only reopens the pause menu. The side where `isSimulating()` holds moves the puck, paddles,
 * bonuses and walls and hands them to `canvas.deliver`. The other side only applies what
 * `canvas.tryReceive` brings. Sprites widen a shared dirty rectangle, and `render` repaints and
 * pushes only that area. Short codes pass on channel 4 of `sendData`/`readByte`: 0 quit, 1 paused,
 * 2 resumed.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HockeyGame extends BaseScreen implements Runnable, LinkListener {

	// arena walls
	private Record walls[];
	/**
	 * Sixteen slots that `initArena` fills: 10 walls, 3 bonuses, 2 paddles and the puck. `render`
	 * and `sortSprites` touch every slot, so `initArena` must run before either.
	 */
	private Sprite sprites[] = new Sprite[16];
	/**
	 * Keys, the chooser and the score on the left all use `paddles[0]`; `paddles[1]` is the
	 * opponent.
	 */
	private AlienController paddles[] = new AlienController[2];
	private Bonus bonuses[] = new Bonus[3];
	private Puck puck;

	// arena layout
	private int rowGap;
	/**
	 * On the 240-unit-wide field this makes the goal span 48 to 192; see
	 * `getGoalLeft`/`getGoalRight`.
	 */
	private int goalWidth = 144;
	/**
	 * Screen y of the arena image's top edge, set once in `initArena` and shared by stars, puck
	 * mapping and the scoreboard position.
	 */
	private int arenaY;
	private int arenaWidth;
	/**
	 * 68% of `arenaWidth`; `computePuckPosition` uses it as the drawn row width at realY 0.
	 */
	private int goalSize;
	private int arenaHeight;
	/**
	 * Written by `computePuckPosition` in whole pixels, read through `getPuckX`/`getPuckY`.
	 */
	private int puckScreenX;
	private int puckScreenY;
	private int fieldMargin;

	// images
	private Image topWallImage;
	private Image arenaImage;
	private Image panelImage;
	private Image scoreboardImage;
	private Image goalImage;
	private Image emptyGoalImage;
	private Image starImage;
	private Image smallArrowImage;

	// current game state
	volatile private int state;
	// fixed star decorations inside arena
	private int starXOffsets[] = new int[] {
		5, 21, 228, 212, 16,
		225, 1, 230, 3
	};
	/**
	 * Paired by index with `starXOffsets`; `render` loops over the X array's length, so both
	 * arrays need the same length. Y values are scaled with `scaleHeight` and added to `arenaY`.
	 */
	private int starYOffsets[] = new int[] {
		21, 33, 24, 51, 86,
		92, 126, 168, 200
	};

	// bonus spawn schedule, five values per entry
	private int[] bonusSchedule = null;
	// index of the schedule group due next
	private int scheduleIndex;
	// frames since the last group fired
	private int scheduleCounter;
	// in-game menu, shown on pause
	private MenuScreen2 pauseMenu;
	// settings menu
	private MenuScreen2 soundMenu;
	// the computer's rank, asked before the alien chooser in a local game
	private MenuScreen2 rankMenu;
	// menu shown after a match
	private MenuScreen2 endMenu;
	// desired frame sleep time
	private int minFrameDelay;
	// time spent on the last frame
	private int elapsedMs;
	// counted delay
	private int sleepMs;
	// accumulated intro frame time
	private int introElapsedMs = 0;
	// animation speed adjusts with elapsedMs
	private int introSpeed = 1;
	// screen update frame
	private int dirtyMinX, dirtyMaxX, dirtyMinY, dirtyMaxY;
	/**
	 * When false, `render` paints into the buffer but neither pushes it to the screen nor resets
	 * the dirty rectangle; `showResult` turns it off so it can push its own region.
	 */
	private boolean drawEnabled;
	/**
	 * Set by `onPause` and cleared by `onResume`; while set, `sendPauseCode` does not open the
	 * pause menu.
	 */
	private boolean paused;
	private AlienChooserScreen chooser;
	/**
	 * 0 when the local player won, 1 when the opponent won or the scores tied, 2 after
	 * `sendQuitCode`.
	 */
	private int lastWinner;
	/**
	 * Cleared by `resetRound`, so each new round plays the intro and sync once in `run`.
	 */
	private boolean introDone;
	/**
	 * Mode 1 is the only non-simulating mode. Mode 3 makes `init` restart the worker at once.
	 * Modes 0 and 3 skip the high-score record and end menu.
	 */
	private int connectionMode;
	/**
	 * Set when code 1 arrives on channel 4 and cleared by code 2. While set, frames neither render
	 * nor simulate, but channel 4 is still polled.
	 */
	private boolean opponentPaused;
	/**
	 * Pixel step per frame of the result board; FIRE in state 8 raises it to 16, which also
	 * shortens the hold.
	 */
	private int winAnimOffset;

	/**
	 * Loads the arena images once and creates the puck, both paddles, four menus and the alien
	 * chooser, with the chooser bound to `paddles[0]`.
	 */
	public HockeyGame(HockeyCanvas canvas) {
		super(canvas);
		topWallImage = Resources.loadImage("topWall_1px");
		arenaImage = Resources.loadImage("coart");
		scoreboardImage = Resources.loadImage("marcador");
		panelImage = Resources.loadImage("panel");
		starImage = Resources.loadImage("star");
		goalImage = Resources.loadImage("gol");
		emptyGoalImage = Resources.loadImage("notUsedPuck");
		smallArrowImage = Resources.loadImageWithSuffix("smallArrow", false);
		puck = new Puck(this, canvas.getSizeClass());
		paddles[0] = new AlienController(this);
		paddles[1] = new AlienController(this);
		pauseMenu = new MenuScreen2(canvas, this, -1, 132);
		pauseMenu.addItemId(152);
		pauseMenu.addItemId(134);
		pauseMenu.addItemId(135);
		pauseMenu.addItemId(153);
		soundMenu = new MenuScreen2(canvas, this, 146, 132);
		soundMenu.addItemId(147);
		soundMenu.addItemId(148);
		rankMenu = new MenuScreen2(canvas, this, 149, 132);
		rankMenu.addItemId(150);
		rankMenu.addItemId(151);
		endMenu = new MenuScreen2(canvas, this, 154, -1);
		endMenu.addItemId(155);
		endMenu.addItemId(156);
		chooser = new AlienChooserScreen(canvas);
		chooser.setController(paddles[0]);
		drawEnabled = true;
	}

	/**
	 * Starts or restarts a match from state 0; in mode 3 it goes straight to the worker, otherwise
	 * it opens the rank menu (local) or the alien chooser.
	 */
	public void init() {
		finished = false;
		state = 0;
		opponentPaused = false;
		// No menu appears here: `run` starts in state 0, so it skips the opponent wait and goes to
		// the intro or the frame loop.
		if (connectionMode == 3) {
			canvas.setInputListener(this);
			worker = new Thread(this);
			worker.start();
		} else {
			overlay = null;
			parent = null;
			// outside story mode all four aliens may be taken
			chooser.setMask(0xf);
			// -1 means no choice yet. The default is 0 on the simulating side and 1 on the joiner.
			if (paddles[0].getChoice() == -1) {
				if (isSimulating()) {
					paddles[0].setChoice(0);
				} else {
					paddles[0].setChoice(1);
				}
			}
			// Must come before any menu draws over this screen, since `onHide` and `render` need
			// every sprite slot filled.
			initArena();
			drawEnabled = true;
			chooser.setOverlayScreen(this);
			if (canvas.isLocalGame()) {
				rankMenu.show(this);
			} else {
				chooser.show(this);
			}
		}
	}

	/**
	 * called when a child screen finishes
	 */
	public void onTransition(BaseScreen screen) {
		// Closing the rank menu quits the match.
		if (screen == rankMenu) {
			// Leaving the rank menu ends the match through the quit path rather than returning
			// here.
			sendQuitCode();
			return;
		}
		canvas.setInputListener(this);
		// After the chooser, a local game starts over with `init` (rank menu again); a linked game
		// leaves the match.
		if (screen == chooser) {
			if (canvas.isLocalGame()) {
				init();
			} else {
				exitRound();
			}
			return;
		}
		// Any other screen, including the pause menu's first item which passes `this`, resumes
		// play: state 4, fresh paddles, code 2 sent so the other side clears `opponentPaused`, and
		// a new worker.
		state = 4;
		finished = false;
		paddles[0].reset();
		paddles[1].reset();
		try {
			canvas.sendData((short) 4, 2);
		} catch (IOException e) {
			showError(e.getMessage());
			return;
		}
		worker = new Thread(this);
		worker.start();
	}

	/** waits for opponent choice; returns false if aborted */
	private boolean waitForOpponentCode() {
		// State 3 lets soft-right set `finished`, which the polling loop below checks to give up.
		state = 3;
		if (!canvas.isLocalGame()) {
			try {
				if (!checkConnection()) {
					return false;
				} else {
					canvas.sendData((short) 3, paddles[0].getChoice());
				}
				// `readByte` gives -1 while nothing has arrived on channel 3, so the first -1
				// triggers one redraw and message 170 before polling.
				int code = canvas.readByte(3);
				if (code == -1) {
					resetDirtyRect();
					render(false);
					canvas.showMessageById(170, false);
				}
				// Polls every 200 ms, leaving when the user quits or the link drops.
				while (code == -1) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
					if (finished) {
						return false;
					}
					if (!checkConnection()) {
						return false;
					}
					code = canvas.readByte(3);
				}
				// Only codes 0 to 3 are accepted; anything else throws and is reported by the
				// catch below.
				if (code > 3 || code < 0) {
					throw new IOException("INVALID ALIEN CODE SENT");
				}
				paddles[1].setChoice(code);
			} catch (Exception e) {
				// If the user already quit, the failure is dropped without an error screen.
				if (finished) {
					return false;
				}
				showError(e.getMessage());
				return false;
			}
		} else {
			// A local opponent gets a random slot; when it matches the player's alien, the choice
			// is cleared instead.
			int slot = Resources.randomInt(4);
			paddles[1].setChoice(slot);
			// do not select the same character for two opponents
			if (paddles[0].getChoice() == slot) {
				paddles[1].clearChoice();
			}
		}
		// Sets state 4 and readies the arena before `run` continues to the intro.
		resetRound();
		return true;
	}

	/**
	 * A lost link ends waiting: message 168 is shown and state 5 is entered, where soft-left or
	 * FIRE exits.
	 */
	private boolean checkConnection() {
		// `cancelCurrentAction` repaints first in states 1 and 4, so the message is shown over a
		// fresh frame.
		if (canvas.isLinkLost()) {
			cancelCurrentAction();
			canvas.showMessageById(168, true);
			state = 5;
			return false;
		}
		return true;
	}

	private void initArena() {
		// Layout and walls are built only on the first call; later calls only reset paddles and
		// puck.
		if (walls == null) {
			// calculate the layout of the sprites
			arenaWidth = arenaImage.getWidth() - canvas.scaleWidth(6);
			arenaHeight = arenaImage.getHeight() - canvas.scaleHeight(10);
			goalSize = (arenaWidth * 68) / 100;
			int stackHeight = arenaImage.getHeight() + panelImage.getHeight()
					+ topWallImage.getHeight() / 2;
			int viewportHeight = canvas.getTargetHeight();
			// The viewport is the target height clamped to the real canvas height.
			if (canvas.getHeight() < viewportHeight) {
				viewportHeight = canvas.getHeight();
			}
			// Vertical slack is split in thirds: two above the arena, one as `rowGap` between
			// arena and scoreboard. Example: viewport 320 and stack 290 give slackV 10, so the
			// arena sits 20 px below half the top wall.
			int slackV = (viewportHeight - stackHeight) / 3;
			rowGap = slackV;
			arenaY = topWallImage.getHeight() / 2 + slackV * 2
					+ (canvas.getHeight() - viewportHeight) / 2;
			fieldMargin = canvas.scaleHeight(2);
			// Walls take sprite slots 0 to 9, bonuses 10 to 12, paddles 13 and 14, and the puck
			// 15.
			walls = new Record[10];
			int max;
			for (max = 0; max < walls.length; max++) {
				walls[max] = new Record(this);
				sprites[max] = walls[max];
			}
			for (int z = 0; z < bonuses.length; z++) {
				bonuses[z] = new Bonus(this, 0x3c00 * (z + 1));
				sprites[max] = bonuses[z];
				max++;
			}
			sprites[max] = paddles[0];
			sprites[max + 1] = paddles[1];
			sprites[max + 2] = puck;
			// (240 - 144) / 2 = 48, the same margin getGoalLeft returns.
			int side = (240 - goalWidth) / 2;
			// Rectangles are in field units (240 wide, 354 tall as `getFieldBottom` returns), not
			// pixels.
			walls[0].setRect(0, 354, side, 354);
			walls[0].setKind(2);
			walls[0].setImages(22, "bottomWall_");
			walls[1].setRect(0, 354, 0, 0);
			walls[2].setRect(side, 0, 0, 0);
			walls[2].setKind(1);
			walls[2].setImages(22, "topWall_");
			walls[3].setRect(side, 364, side, 354);
			walls[3].setKind(2);
			walls[4].setRect(side, 0, side, -10);
			walls[4].setKind(1);
			// Only walls 0 to 4 are set up directly; wall 5 is attached to wall 0, wall 6 to wall
			// 1, and so on with 240.
			for (int z = walls.length / 2; z < walls.length; z++) {
				walls[z].attach(walls[z - walls.length / 2], 240);
			}
		}
		// Runs on every call, so a replay starts with reset paddles and a still puck.
		paddles[0].prepare();
		paddles[1].prepare();
		puck.clearMotion();
		puck.reset();
	}

	/** reset arena and start the match */
	public void resetRound() {
		// The schedule restarts at its first group, the intro replays, and frames sleep at least 5
		// ms.
		initArena();
		state = 4;
		resetPaddles();
		sortSprites();
		scheduleIndex = 0;
		scheduleCounter = 0;
		introDone = false;
		minFrameDelay = 5;
	}

	/** put paddles into initial positions */
	public void resetPaddles() {
		paddles[0].setDirection(1);
		paddles[1].setDirection(-1);
	}

	public void clearAndDraw() {
		resetDirtyRect();
		render(false);
	}

	/**
	 * Key meaning depends on `state`; states with no case ignore keys.
	 */
	public void handleKey(int keyCode, int gameAction) {
		switch (state) {
		case 1:
			if (keyCode == canvas.softRightKey) {
				finished = true;
				sendQuitCode();
			}
			break;
		case 2:
			// Setting state 4 makes `playIntroAnimation` return at its next state check, skipping
			// the rest of the intro.
			if (gameAction == Canvas.FIRE) {
				state = 4;
			}
			break;
		case 3:
			if (keyCode == canvas.softRightKey) {
				finished = true;
				canvas.flush();
				canvas.exitToMenu();
			}
			break;
		case 4:
			// `finished` ends the frame loop in `run`, which then sends code 1 and opens the pause
			// menu.
			if (keyCode == canvas.softRightKey) {
				finished = true;
			} else {
				paddles[0].move(gameAction);
				sendPaddlePosition();
			}
			break;
		case 5:
			if (keyCode == canvas.softLeftKey || gameAction == Canvas.FIRE) {
				exitRound();
			}
			break;
		case 8:
			if (gameAction == Canvas.FIRE) {
				// Raises the result board step to 16 px so the animation finishes sooner.
				winAnimOffset = 16;
			}
			break;
		}
	}

	public void onKeyRelease(int keyCode, int gameAction) {
		if (state == 4) {
			paddles[0].release(gameAction);
			sendPaddlePosition();
		}
	}

	private void sendPaddlePosition() {
		// Only the non-simulating side sends its move, on channel 1. A failed send is dropped so
		// the match goes on.
		if (!isSimulating()) {
			try {
				canvas
						.sendData((short) 1,
								paddles[0].getMove());
			} catch (IOException e) {
			}
		}
	}

	private void exitRound() {
		// With an overlay set, control returns to that screen; either way the bonus schedule and
		// items are cleared.
		if (overlay != null) {
			overlay.onReturn(this);
		} else {
			canvas.flush();
			canvas.exitToMenu();
		}
		clearBonuses();
	}

	private void clearBonuses() {
		bonusSchedule = null;
		clearItems();
	}

	public void onReturn(BaseScreen screen) {
		if (screen == chooser) {
			// State 1 makes the new worker wait for the opponent's alien code first.
			state = 1;
			worker = new Thread(this);
			worker.start();
		}
	}

	public void onSelect(MenuScreen2 menu, int id, int idx) {
		if (menu == pauseMenu) {
			switch (id) {
			case 0:
				// Passing `this` sends `onTransition` down its resume path.
				onTransition(this);
				break;
			case 1:
				canvas.showHelp(pauseMenu);
				break;
			case 2:
				// Marks the current sound setting so the menu opens on it.
				if (canvas.isSoundOn()) {
					soundMenu.setMarked(0);
				} else {
					soundMenu.setMarked(1);
				}
				soundMenu.show(pauseMenu);
				break;
			case 3:
				sendQuitCode();
				return;
			}
		} else if (menu == soundMenu) {
			// Item 0 turns sound on; any other item turns it off.
			canvas.setSoundOn(id == 0);
		} else if (menu == rankMenu) {
			paddles[1].setRank(id);
			chooser.show(this);
		} else if (menu == endMenu) {
			switch (id) {
			case 0:
				canvas.setInputListener(this);
				// A replay starts only over a live link; otherwise `checkConnection` shows message
				// 168 and enters state 5.
				if (checkConnection()) {
					init();
				}
				break;
			case 1:
				sendQuitCode();
				break;
			}
		}
	}

	public void onHide() {
		clearAndDraw();
	}

	/** removes the bonus items from the field */
	public void clearItems() {
		for (int n = 0; n < bonuses.length; n++) {
			if (bonuses[n] != null) {
				bonuses[n].clear();
			}
		}
	}

	/**
	 * Sends code 0 on channel 4 and waits 150 ms before flushing and leaving. A send failure is
	 * only logged, so leaving still happens.
	 */
	private void sendQuitCode() {
		try {
			canvas.sendData((short) 4, 0);
		} catch (IOException e) {
			DebugLog.print(e.getMessage());
		}
		try {
			Thread.sleep(150);
		} catch (InterruptedException e) {
		}
		canvas.flush();
		clearBonuses();
		canvas.exitToMenu();
		lastWinner = 2;
	}

	/**
	 * Acts only during play. Ending the loop through `finished` with `paused` set means
	 * `sendPauseCode` sends code 1 but shows no menu.
	 */
	public void onPause() {
		if (state != 4) {
			return;
		}
		if (paused) {
			DebugLog.logOnScreen("hideNotify called when already paused",
					canvas);
			return;
		}
		DebugLog.logOnScreen("pause", canvas);
		paused = true;
		finished = true;
	}

	/**
	 * Starts a worker in state 6, which only reopens the pause menu.
	 */
	public void onResume() {
		if (!paused) {
			DebugLog.logOnScreen(
					"resume while not paused", canvas);
			return;
		}
		DebugLog
				.logOnScreen("resume", canvas);
		paused = false;
		state = 6;
		worker = new Thread(this);
		worker.start();
	}

	public void run() {
		// Resume path: show the pause menu, give it 20 ms, repaint, and end this thread.
		if (state == 6) {
			pauseMenu.show(this);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
			canvas.refresh();
			return;
		}

		canvas.setInputListener(this);
		// From the chooser path the thread waits for the opponent; a false result ends the thread.
		if (state == 1 && !waitForOpponentCode()) {
			return;
		}
		if (!introDone) {
			playIntroAnimation();
			if (!waitForSync()) {
				return;
			}
		}
		resetDirtyRect();
		render(true);
		if (opponentPaused) {
			canvas.showMessageById(169, false);
		}
		state = 4;
		// On the simulating side a random paddle gets the puck when nobody holds it; the sprite
		// order is then resorted.
		if (isSimulating() && !puck.hasOwner()) {
			int slot = Resources.randomInt(2);
			puck.setOwner(paddles[slot]);
			sortSprites();
		}
		try {
			for (; !finished;) {
				// this is the time when frame has been started
				long time = System.currentTimeMillis();
				if (!opponentPaused) {
					render(true);
				}
				if (!opponentPaused) {
					// The side where isSimulating() is true runs the physics and delivers the
					// state; the other side only applies received state.
					if (isSimulating()) {
						canvas.sendMessage(paddles[1]);
						paddles[0].track(puck);
						// Only in a local game does `paddles[1]` take input from the puck before
						// tracking it.
						if (canvas.isLocalGame()) {
							paddles[1].updateFromPuck(puck);
						}
						paddles[1].track(puck);
						puck.setSprites(sprites);
						for (int row = 0; row < bonuses.length; row++) {
							bonuses[row].update(puck);
						}
						for (int idx = 0; idx < walls.length; idx++) {
							walls[idx].update();
						}
						// bonusSchedule is read in groups of five: [0] a frame count to exceed,
						// [1..3] one flag per bonus, [4] the value passed to spawn. Only the group
						// start is checked against the length, so the length must be a multiple of
						// five. The strict < fires a group with threshold 100 when the counter has
						// reached 101. After the last group, reading wraps to the first.
						if (bonusSchedule != null
								&& bonusSchedule[scheduleIndex * 5] < scheduleCounter) {
							scheduleCounter = 0;
							for (int n = 0; n < bonuses.length; n++) {
								if (bonusSchedule[scheduleIndex * 5 + 1 + n] != 0) {
									bonuses[n]
											.spawn(bonusSchedule[scheduleIndex * 5 + 4]);
								}
							}
							scheduleIndex++;
							if (scheduleIndex * 5 >= bonusSchedule.length) {
								scheduleIndex = 0;
							}
						}
						scheduleCounter++;
						puck.advance();
						canvas.deliver(paddles, puck, bonuses, walls);
					} else {
						// apply the received game state
						canvas.tryReceive(paddles, puck, bonuses, walls);
					}
					sortSprites();
					// match over
					if (paddles[0].getScore() >= 5
							|| paddles[1].getScore() >= 5) {
						// Once a side has five goals, the match ends only after the puck is out of
						// play. Equal scores count as a loss.
						if (!puck.isInPlay()) {
							puck.reset();
							resetDirtyRect();
							render(false);
							boolean win = paddles[0].getScore() > paddles[1]
									.getScore();
							if (win) {
								lastWinner = 0;
							} else {
								lastWinner = 1;
							}
							showResult(win);
							// Modes 0 and 3 leave at once; other modes record the result and show
							// the end menu.
							if (connectionMode != 3
									&& connectionMode != 0) {
								canvas.getHighScores().recordScore(win);
								endMenu.show(this);
								return;

							}
							exitRound();
							return;
						}
					}
				}
				// Code 1 pauses and code 2 resumes, matching what `sendPauseCode` and
				// `onTransition` send.
				int code = canvas.readByte(4);
				if (code != -1) {
					if (code == 1) {
						canvas.showMessageById(169, false);
						opponentPaused = true;
					} else if (code == 2) {
						resetDirtyRect();
						paddles[0].reset();
						paddles[1].reset();
						opponentPaused = false;
					}
				}
				// frame pacing
				if (connectionMode == 1) {
					sleepMs = minFrameDelay;
				} else {
					elapsedMs = (int) Math.abs(System.currentTimeMillis() - time);
					sleepMs = 30 - elapsedMs;
					if (sleepMs < minFrameDelay) {
						sleepMs = minFrameDelay;
					}
				}
				try {
					Thread.sleep(sleepMs);
				} catch (InterruptedException ex) {
				}
			}
			// Reached only when `finished` ends the loop, for example by soft-right or `onPause`.
			sendPauseCode();
		} catch (Exception e) {
			showError(e.getMessage());
		}
	}

	private void sendPauseCode() {
		try {
			canvas.sendData((short) 4, 1);
		} catch (IOException e) {
			DebugLog.print(e.getMessage());
		}
		if (!paused) {
			pauseMenu.show(this);
		}
	}

	/** plays the versus animation at the start of the game */
	public void playIntroAnimation() {
		// State 2 lets FIRE abort each phase at its next state check. `introDone` is set before
		// drawing, so an aborted intro is not replayed.
		state = 2;
		Image tv[] = new Image[4];
		Image ray[] = new Image[6];
		canvas.stopAllPlayers();
		Image p1Image = paddles[0].getImage();
		Image p2Image = paddles[1].getImage();
		Image bg = Resources.loadImageFile("VsFondo");
		int idx = tv.length;
		while (--idx >= 0) {
			tv[idx] = Resources.loadImageFile("VsTv_" + (idx + 1));
		}
		idx = ray.length;
		while (--idx >= 0) {
			ray[idx] = Resources.loadImageFile("VsRay_" + (idx + 1));
		}
		introDone = true;
		clearAndDraw();
		Graphics g = canvas.g;
		int tm = 0;
		int step = 0;
		int max = tv.length - 1;
		int xx = canvas.getWidth() >> 1;
		int yy = canvas.getHeight() >> 1;
		int y = yy - (bg.getHeight() >> 1);
		// The two screens sit 5/16 of the background width left and right of center.
		int x1 = xx - (bg.getWidth() >> 4) * 5;
		int y1 = yy + (bg.getHeight() >> 1) - 2;
		int x2 = xx + (bg.getWidth() >> 4) * 5;
		int y2 = y1;
		int y3 = y1 - canvas.scaleHeight(16);
		// store time taken to draw frames
		introElapsedMs = 0;
		// `tm` grows by 2 per frame, so the tv frame `(tm >> 2) % 4` advances every two frames.
		// The loop stops at frame 3, when tm is 12, after 6 frames. The condition holds at tm 0,
		// so `step` is at least 1 by the division below.
		while (step < 40 && (tm >> 2) % tv.length < max) {
			long startMs = System.currentTimeMillis();
			g.drawImage(bg, xx, y, Graphics.HCENTER | Graphics.TOP);
			g.drawImage(tv[(tm >> 2) % tv.length], x1, y1, Graphics.HCENTER
					| Graphics.BOTTOM);
			++step;
			tm += 2;
			canvas.refreshRegion(0, y, canvas.getWidth(), y + bg.getHeight());
			elapsedMs = (int) Math.abs(System.currentTimeMillis() - startMs);
			// Each frame aims at 10 ms; the measured time is summed for the speed estimate.
			sleepMs = 10 - elapsedMs;
			introElapsedMs += elapsedMs;
			if (sleepMs > 0) {
				try {
					Thread.sleep(sleepMs);
				} catch (InterruptedException e) {
				}
			}
			if (state != 2){
				return;
			}
		}
		introElapsedMs = introElapsedMs / step;
		// derive animation speed from the average frame time
		introSpeed = introElapsedMs / 7;
		if (introSpeed < 1) {
			introSpeed = 1;
		}
		if (introSpeed > 4) {
			introSpeed = 4;
		}
		canvas.nextTrack();
		step = 0;
		tm = 0;
		// Same six-frame run for the right screen with the left one lit and the first alien drawn.
		// It reuses the last `sleepMs` from the first phase, so a slow device may not sleep at
		// all.
		while (step < 40 && (tm >> 2) % tv.length < max) {
			g.drawImage(bg, xx, y, Graphics.HCENTER | Graphics.TOP);
			g.drawImage(tv[max], x1, y1, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawImage(p1Image, x1, y3, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawImage(tv[(tm >> 2) % tv.length], x2, y2, Graphics.HCENTER
					| Graphics.BOTTOM);
			++step;
			tm += 2;
			canvas.refreshRegion(0, y, canvas.getWidth(), y + bg.getHeight());
			if (sleepMs > 0) {
				try {
					Thread.sleep(sleepMs);
				} catch (InterruptedException e) {
				}
			}
			if (state != 2){
				return;
			}
		}
		g.drawImage(p2Image, x2, y3, Graphics.HCENTER | Graphics.BOTTOM);
		canvas.refreshRegion(0, y, canvas.getWidth(), y + bg.getHeight());
		// 250 ms pause
		try {
			Thread.sleep(250);
		} catch (InterruptedException ex) {
		}
		step = 0;
		tm = 0;
		int rayFrames = 16;
		int rayAnim[] = new int[] {
			0, 1, 2, 3, 4, 3, 4,
			3, 5, 3, 5, 3, 5, 3, 5, 3, 5
		};
		int y4 = yy - bg.getHeight() / 2 + canvas.scaleHeight(5);
		// Runs until `tm >> 2` reaches 16, i.e. 32 frames, each of the first 16 `rayAnim` entries
		// showing for two frames.
		for (; (tm >> 2) % rayAnim.length < rayFrames;) {
			g.drawImage(bg, xx, y, Graphics.HCENTER | Graphics.TOP);
			g.drawImage(tv[max], x1, y1, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawImage(tv[max], x2, y2, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawImage(p1Image, x1, y3, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawImage(p2Image, x2, y3, Graphics.HCENTER | Graphics.BOTTOM);
			// rays
			g.drawImage(ray[rayAnim[(tm >> 2) % rayAnim.length]], xx, y4,
					Graphics.HCENTER | Graphics.TOP);
			if ((tm >> 3) % rayAnim.length > rayFrames) {
				step = 40;
			}
			step++;
			tm += 2;
			canvas.refreshRegion(0, y, canvas.getWidth(), y + bg.getHeight());
			if (sleepMs > 0) {
				try {
					Thread.sleep(sleepMs);
				} catch (InterruptedException e) {
				}
			}
			if (state != 2){
				return;
			}
		}
	}

	private boolean waitForSync() {
		// A local game needs no sync. Any failure returns false, and an error is shown unless the
		// user already quit.
		if (canvas.isLocalGame()) {
			return true;
		} else {
			try {
				// On the host, channel 4 is polled every 200 ms after the first read on
				// channel 2. Otherwise 2 is sent on channel 4 and the method continues at once.
				int code = canvas.readByte(2);
				if (isSimulating()) {
					while (code == -1) {
						// slow down the loop
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
						}
						if (!checkConnection()) {
							return false;
						}
						code = canvas.readByte(4);
					}
				} else {
					canvas.sendData((short) 4, 2);
				}
			} catch (Exception e) {
				if (finished) {
					return false;
				} else {
					showError(e.getMessage());
				}
				return false;
			}
		}
		return true;
	}

	private void showError(String displayMsg) {
		try {
			resetDirtyRect();
			render(false);
			// A lost link shows message 159 and any other linked-game error shows 160; every path
			// ends in state 5.
			if (canvas.isLinkLost()) {
				canvas.showMessageById(159, true);
			} else if (canvas.isLocalGame()) {
				// The detail text is uppercased and appended only in a local game. State 5 then
				// waits for soft-left or FIRE.
				String message = Resources.getString(178);
				if (displayMsg != null) {
					message += ": " + displayMsg.toUpperCase();
				}
				canvas.showMessage(message, true);
			} else {
				canvas.showMessageById(160, true);
			}
			state = 5;
		} catch (Exception e) {
			// If building the error screen itself fails, that exception's text is shown instead.
			canvas.showMessage(e.toString(), true);
		}
	}

	public AlienController getOpponent(AlienController paddle) {
		// Any argument other than `paddles[0]` gets `paddles[0]` back.
		if (paddle == paddles[0]) {
			return paddles[1];
		}
		return paddles[0];
	}

	/** marks the whole screen as the update frame */
	private void resetDirtyRect() {
		dirtyMinX = 0;
		dirtyMinY = 0;
		dirtyMaxX = canvas.getWidth();
		dirtyMaxY = canvas.getHeight();
	}

	/** adds a full-width stripe of the given height around the arena middle to the update frame */
	public void markDirtyHeight(int mid) {
		// X always covers the full width, while Y only grows to include the stripe. Example:
		// arenaHeight 200, arenaY 40, margin 2, mid 10 give a stripe from 136 to 149.
		dirtyMinX = 0;
		dirtyMaxX = canvas.getWidth();
		int stripeTop = arenaHeight / 2 + arenaY + fieldMargin - mid / 2 - 1;
		int stripeBottom = arenaHeight / 2 + arenaY + fieldMargin + mid / 2 + 2;
		if (dirtyMinY > stripeTop) {
			dirtyMinY = stripeTop;
		}
		if (dirtyMaxY < stripeBottom) {
			dirtyMaxY = stripeBottom;
		}
	}

	/** extends screen update frame */
	public void extendDirtyRect(int x, int y, int width, int height) {
		// Only grows the bounds; after `render` sets its sentinels, the first call here sets all
		// four.
		if (x < dirtyMinX) {
			dirtyMinX = x;
		}
		if (x + width > dirtyMaxX) {
			dirtyMaxX = x + width;
		}
		if (y < dirtyMinY) {
			dirtyMinY = y;
		}
		if (y + height > dirtyMaxY) {
			dirtyMaxY = y + height;
		}
	}

	public void resetDirtyRectFull() {
		// Unlike `resetDirtyRect`, the top bound keeps whatever value earlier calls left.
		dirtyMinX = 0;
		dirtyMaxX = canvas.getWidth();
		dirtyMaxY = canvas.getHeight();
	}

	/** maps puck real location to puckScreenX and puckScreenY */
	public void computePuckPosition(int realX, int realY) {
		// Math is in fixed point with 8 fractional bits until the final shifts. The drawn row
		// width grows linearly from `goalSize` at realY 0 toward `arenaWidth`.
		puckScreenY = (realY * arenaHeight * 93) >> 15;
		int screenWidth = (goalSize << 8) + ((realY * (arenaWidth - goalSize)
				* 93) >> 15);
		// `+` binds tighter than `<<`, so the sum `arenaY + fieldMargin` is shifted as a whole.
		puckScreenY += arenaY + fieldMargin << 8;
		// X is scaled into the row width, then half of the leftover canvas width is added (`-`
		// binds before `>>`), which centers the row.
		puckScreenX = (((realX * 273) >> 16) * screenWidth >> 8)
				+ ((canvas.getWidth() << 8) - screenWidth >> 1) + 1;
		puckScreenX >>= 8;
		puckScreenY >>= 8;
	}

	/** draws arena */
	public void render(boolean requestPause) {
		// Every sprite prepares its frame before the bounds check, even when nothing gets drawn.
		for (int t = 0; t < sprites.length; t++) {
			sprites[t].prepareFrame();
		}
		if (dirtyMinX < 0) {
			dirtyMinX = 0;
		}
		if (dirtyMinY < 0) {
			dirtyMinY = 0;
		}
		if (dirtyMaxX > canvas.getWidth()) {
			dirtyMaxX = canvas.getWidth();
		}

		// draw nothing
		if (dirtyMinX >= dirtyMaxX || dirtyMinY >= dirtyMaxY) {
			return;
		}
		Graphics graphics = canvas.g;
		int left = (canvas.getWidth() - canvas.getTargetWidth()) / 2;
		graphics.setColor(0);
		graphics.fillRect(dirtyMinX, dirtyMinY, dirtyMaxX - dirtyMinX,
				dirtyMaxY - dirtyMinY);
		for (int idx = 0; idx < starXOffsets.length; idx++) {
			// Star X is in 240-unit coordinates scaled to the target width: 228 stays 228 at width
			// 240 and becomes 456 at 480.
			graphics.drawImage(starImage,
					left + (starXOffsets[idx] * canvas.getTargetWidth())
							/ 240, arenaY
							+ canvas.scaleHeight(starYOffsets[idx]),
					Graphics.TOP | Graphics.LEFT);
		}
		graphics.drawImage(arenaImage,
				canvas.getWidth() - arenaImage.getWidth() >> 1, arenaY,
				Graphics.TOP | Graphics.LEFT);
		// Sprites draw in `sortSprites` order, so later entries cover earlier ones.
		for (int ro = 0; ro < sprites.length; ro++) {
			sprites[ro].draw(graphics);
		}
		drawScoreboard(arenaY + arenaImage.getHeight() + rowGap, requestPause);
		// With drawing enabled, the area is pushed and the bounds set to sentinels that the next
		// `extendDirtyRect` overwrites.
		if (drawEnabled) {
			canvas.refreshRegion(dirtyMinX, dirtyMinY, dirtyMaxX - dirtyMinX,
					dirtyMaxY - dirtyMinY);
			dirtyMinX = 10000;
			dirtyMaxX = -1;
			dirtyMinY = 10000;
			dirtyMaxY = -1;
		}
	}

	private void drawScoreboard(int y, boolean requestPause) {
		// Skipped when the dirty rectangle ends above the panel. Without an alien image only the
		// panel background is drawn.
		if (dirtyMaxY <= y) {
			return;
		}
		Graphics g = canvas.g;
		int left = (canvas.getWidth() - panelImage.getWidth()) / 2;
		g.drawImage(panelImage, left, y, Graphics.TOP | Graphics.LEFT);
		int step = canvas.scaleWidth(2);
		int idx = 0;
		if (paddles[0].getAlienImage() == null) {
			return;
		}
		int ry = y + (panelImage.getHeight() >> 1);
		// Each alien sits at its outer edge with its score board just inside it, mirrored for the
		// right side.
		g.drawImage(paddles[0].getAlienImage(), left + step, ry, Graphics.LEFT
				| Graphics.VCENTER);
		idx += (step << 1) + paddles[0].getAlienImage().getWidth();
		g.drawImage(scoreboardImage, left + idx, ry, Graphics.LEFT
				| Graphics.VCENTER);
		g.drawImage(paddles[1].getAlienImage(), left + panelImage.getWidth()
				- step, ry, Graphics.RIGHT | Graphics.VCENTER);
		g.drawImage(scoreboardImage, left + panelImage.getWidth() - idx, ry,
				Graphics.RIGHT | Graphics.VCENTER);
		int tx = canvas.scaleWidth(4);
		int row = tx;
		int ty = y + canvas.scaleHeight(8);
		// Five goal slots per side, filled one per goal scored. Rows wrap when the next slot would
		// pass the board width minus margins. With tx 4, goal width 10 and board width 60, slots
		// sit at 4, 15, 26 and 37, and the fifth wraps to a new line.
		for (int round = 0; round < 5; round++) {
			g.drawImage(round < paddles[0].getScore() ? goalImage
					: emptyGoalImage, left + idx + row, ty, Graphics.LEFT
					| Graphics.TOP);
			g
					.drawImage(round < paddles[1].getScore() ? goalImage
							: emptyGoalImage, left + panelImage.getWidth()
							- idx - row, ty, Graphics.RIGHT | Graphics.TOP);
			row += 1 + goalImage.getWidth();
			if (row > scoreboardImage.getWidth() - tx * 2 - goalImage.getWidth()) {
				ty += 1 + emptyGoalImage.getHeight();
				row = tx;
			}
		}
		if (requestPause) {
			drawPauseButton();
		}
	}

	/** draws pause button in the right pad area */
	private void drawPauseButton() {
		Graphics g = canvas.g;
		// Orange box in the bottom-right corner, moved left by the canvas label offset.
		int h = smallArrowImage.getHeight() + 4;
		int w = canvas.scaleWidth(20);
		int y = canvas.getHeight() - h + 1;
		int x = canvas.getWidth() - w - canvas.getLabelX();
		g.setColor(0xFE5502);
		g.fillRect(x, y, w, h);
		g.setColor(0xffffff);
		g.drawRect(x, y, w, h);
		g.drawImage(smallArrowImage, x + (w >> 1), y + 2, Graphics.HCENTER
				| Graphics.TOP);
	}

	/** sorts visible sprites by depth for drawing */
	public void sortSprites() {
		// Each swap steps `a` back so the loop's increment revisits the same slot. Visible sprites
		// end in ascending depth with ties kept in order, while invisible ones are skipped and not
		// moved.
		for (int a = 0; a < sprites.length; ++a) {
			if (!sprites[a].isVisible()) {
				continue;
			}
			for (int b = a + 1; b < sprites.length; b++) {
				if (sprites[a].getDepth() <= sprites[b].getDepth()) {
					continue;
				}
				if (!sprites[b].isVisible()) {
					continue;
				}
				Sprite tr = sprites[a];
				sprites[a] = sprites[b];
				sprites[b] = tr;
				a--;
				break;
			}
		}
	}

	public int getPuckX() {
		return puckScreenX;
	}

	public int getPuckY() {
		return puckScreenY;
	}

	public int getFieldBottom() {
		return 354;
	}

	/** convert real y into screen y */
	public int getFieldY(int realY) {
		// Flips the axis: realY 0 is field y 354, and 354 is 0.
		return getFieldBottom() - realY;
	}

	/** left arena bound */
	public int getFieldLeft() {
		return 0;
	}

	public int getFieldWidth() {
		return 240;
	}

	public int getMidX() {
		return getFieldLeft() + getFieldWidth() / 2;
	}

	public int getGoalLeft() {
		return (240 - goalWidth) / 2;
	}

	public int getGoalRight() {
		return getGoalLeft() + goalWidth;
	}

	/** check if real x coordinate is within the goal width */
	public boolean isInsideGoal(int realX) {
		// Strict bounds, so x 48 or 192 counts as outside.
		return realX > getGoalLeft() && realX < getGoalRight();
	}

	public boolean isPuckBetweenPaddles(int startX) {
		// True only when `startX` lies strictly between the opponent's and the player's positions
		// at the puck's x.
		if (startX > paddles[1].getPositionAt(puck.getX())
				&& startX < paddles[0].getPositionAt(puck.getX())) {
			return true;
		}
		return false;
	}

	public boolean isSimulating() {
		// True for every mode but 1, local games included.
		return connectionMode != 1;
	}

	public void cancelCurrentAction() {
		// Only states 1 and 4 repaint the whole screen; other states change nothing.
		switch (state) {
		case 0:
		case 3:
		case 5:
			break;
		case 1:
		case 4:
			resetDirtyRect();
			render(false);
			break;
		}
	}

	public void setOpponentRank(int rank) {
		paddles[1].setRank(rank);
	}

	public int getOpponentRank() {
		return paddles[1].getRank();
	}

	/** shows animation at the end of the round */
	private void showResult(boolean win) {
		// State 8 lets FIRE speed this up, and disabling drawing keeps `render` from pushing
		// frames, so each step pushes only the board column here.
		state = 8;
		drawEnabled = false;
		Image board;
		if (win) {
			board = Resources.loadImageFile("youwin");
		} else {
			board = Resources.loadImageFile("youlose");
		}
		Image sticks = Resources.loadImageFile("palosmarcador");
		// Enough sticks to cover half the screen height, plus one.
		int poles = (canvas.getHeight() >> 1) / sticks.getHeight() + 1;
		// Step size is 4 times the intro speed, so 4 to 16 px.
		winAnimOffset = getSpeed() * 4;
		int stepsNum = winAnimOffset;
		int halfScreen =
				(canvas.getHeight() >> 1) + (board.getHeight() >> 1)
						- panelImage.getHeight();
		// animate in
		while (stepsNum < halfScreen) {
			if (stepsNum >= halfScreen) {
				stepsNum = halfScreen;
			} else {
				stepsNum += winAnimOffset;
			}
			dirtyMinX = canvas.getWidth() - board.getWidth() >> 1;
			dirtyMinY = 0;
			dirtyMaxX = dirtyMinX + board.getWidth();
			dirtyMaxY = stepsNum + board.getHeight();
			render(false);
			canvas.g.drawImage(board, canvas.getWidth() >> 1, stepsNum,
					Graphics.BOTTOM | Graphics.HCENTER);
			// draw sticks
			int idx = poles;
			while (--idx >= 0) {
				canvas.g.drawImage(sticks, canvas.getWidth() >> 1,
						stepsNum - board.getHeight() - sticks.getHeight()
								* idx, Graphics.BOTTOM | Graphics.HCENTER);
			}
			canvas.refreshRegion(dirtyMinX, dirtyMinY, dirtyMaxX - dirtyMinX,
					dirtyMaxY - dirtyMinY);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		// hold the board, shorter at higher speed
		try {
			// Speed 1 holds 500 ms and speed 4 holds 125 ms.
			Thread.sleep(2000 / winAnimOffset);
		} catch (InterruptedException e) {
		}
		// animate out
		while (stepsNum > 0) {
			stepsNum -= winAnimOffset;
			dirtyMinX = canvas.getWidth() - board.getWidth() >> 1;
			dirtyMinY = 0;
			dirtyMaxX = dirtyMinX + board.getWidth();
			dirtyMaxY = stepsNum + board.getHeight();
			render(false);
			canvas.g.drawImage(board, canvas.getWidth() >> 1, stepsNum,
					Graphics.BOTTOM | Graphics.HCENTER);
			canvas.g.drawImage(sticks, canvas.getWidth() >> 1, stepsNum
					- board.getHeight(),
					Graphics.BOTTOM | Graphics.HCENTER);
			canvas.refreshRegion(dirtyMinX, dirtyMinY, dirtyMaxX - dirtyMinX,
					dirtyMaxY - dirtyMinY);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}			
		}
		drawEnabled = true;
	}

	public AlienChooserScreen getChooser() {
		return chooser;
	}

	public AlienController getPaddle(int i) {
		return paddles[i];
	}

	public int getLastWinner() {
		return lastWinner;
	}

	public void setConnectionMode(int mode) {
		connectionMode = mode;
	}

	/**
	 * `run` reads the array in groups of five on the simulating side; null disables spawning, and
	 * `clearBonuses` sets it back to null.
	 */
	public void setBonusSchedule(int[] schedule) {
		bonusSchedule = schedule;
	}

	public AlienController[] getPaddles() {
		return paddles;
	}

	/**
	 * Starts at 1 and is set to a value from 1 to 4 at the end of the intro's first phase.
	 */
	public int getSpeed() {
		return introSpeed;
	}
}
