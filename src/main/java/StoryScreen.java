/*
 * Runs the single-player story as a stage machine: showStage() shows the screen for the current
 * stage, and the callbacks onSelect, onTransition and onReturn move stage and call it again. Stage
 * 0 is the rank menu, 1 to 3 are intro, alien choice and alien intro, and 4 sets up a match.
 * Stages 5, 6, 8 and 9 show speech bubbles, 7 plays the match, and 10 and 12 to 14 are final
 * dialogs. Stage 15 checks unlocks and saves them, and 17 exits. Unlock progress is two int
 * bitmasks kept in record 1 of the "storyMode" record store, read in the constructor and written
 * by saveProgress().
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class StoryScreen extends BaseScreen implements LinkListener {

	private MenuScreen2 menu;

	private MenuScreen dialog;

	/**
	 * Matches won in this run: 0 on entering stage 0, raised after each match won at stage 9.
	 */
	private int level;

	/**
	 * Index into STORY_ORDER of the next opponent; wraps through nextSequence().
	 */
	private int sequenceIndex;

	/**
	 * Counts bubbles within the current level; its parity picks the speaker and it offsets the
	 * text row.
	 */
	private int tick;

	private int stage;

	private int[] positions = new int[2];

	/**
	 * Slot 1 holds the loaded bubble, slot 0 its 180° rotation.
	 */
	private Image[] bubbleImages = new Image[2];

	// Indexed by level; entries for rank 1 start at 4.
	private int[][] bonusSchedules = {
			null,
			null,
			null,
			new int[] { 200, 0, 1, 0, 100, },
			new int[] { 700, 0, 1, 0, 100, },
			new int[] { 200, 0, 1, 0, 100,
					200, 1, 0, 1, 100,
					400, 0, 0, 0, 100,
			},
			new int[] { 200, 1, 0, 0, 100,
					100, 0, 1, 0, 100,
					100, 0, 0, 1, 100,
					300, 0, 0, 0, 100,
			},
			new int[] { 200, 1, 0, 0, 100,
					100, 0, 1, 0, 100,
					100, 0, 0, 1, 100,
					200, 1, 1, 1, 100,
			},
			};

	private RecordStore recordStore;

	/**
	 * One bitmask per menu entry, with bit positions taken from STORY_ORDER values. Entry 0 starts
	 * with the STORY_ORDER[0] bit set. Entry 1 starts empty, which keeps menu item 1 disabled.
	 */
	private int[] unlockFlags = new int[2];

	/**
	 * Defaults are built first; if the store holds a record, record 1 overwrites them, and a read
	 * error keeps the defaults for any value not yet read.
	 */
	public StoryScreen(HockeyCanvas canvas) {
		super(canvas);
		positions[1] = canvas.scaleHeight(30);
		positions[0] = canvas.scaleHeight(40);
		menu = new MenuScreen2(canvas, this, 149, 132);
		menu.addItemId(150);
		menu.addItemId(151);

		dialog = new MenuScreen(canvas);
		dialog.setOverlayScreen(this);

		unlockFlags[0] = 1 << Resources.STORY_ORDER[0];
		unlockFlags[1] = 0;

		try {
			// true creates the store when it doesn't exist yet.
			recordStore = RecordStore.openRecordStore("storyMode", true);
			if (recordStore.getNumRecords() > 0) {
				DataInputStream stream = new DataInputStream(
						new ByteArrayInputStream(recordStore.getRecord(1)));
				try {
					unlockFlags[0] = stream.readInt();
					unlockFlags[1] = stream.readInt();
					stream.close();
				} catch (IOException e) {
					DebugLog.logOnScreen("reading rs error:" + e.toString(), canvas);
				}
			}
		} catch (RecordStoreException e) {
			DebugLog.print(e.toString());
		}
	}

	/**
	 * Backing out of the rank menu leaves story mode; backing out of any other screen steps one
	 * stage back.
	 */
	public void onTransition(BaseScreen screen) {
		if (screen == menu) {
			canvas.exitToMenu();
			return;
		}
		stage--;
		showStage();
	}

	public void init() {
		// Menu item 1 stays disabled until some bit of unlockFlags[1] is set.
		menu.setItemEnabled(1, unlockFlags[1] != 0);
		stage = 0;

		canvas.setLocalPlay(true);

		canvas.getGame().setOverlayScreen(this);
		canvas.getGame().setConnectionMode(3);
		showStage();
	}

	/**
	 * The selected menu index becomes the opponent rank and picks which unlock mask applies.
	 */
	public void onSelect(MenuScreen2 menu, int selectedIndex, int id) {
		canvas.getGame().setOpponentRank(selectedIndex);
		int unlock = unlockFlags[selectedIndex];
		int unlockedCount = 0;
		// This counts the leading run of STORY_ORDER entries whose bit is set, then selects the
		// last unlocked one. For example, with bits for STORY_ORDER[0] and [1] set but not [2],
		// unlockedCount ends at 2 and the value becomes STORY_ORDER[1]. The mask needs the
		// STORY_ORDER[0] bit, or the index becomes -1.
		while (unlockedCount < Resources.STORY_ORDER.length
				&& (unlock & (1 << Resources.STORY_ORDER[unlockedCount])) != 0) {
			unlockedCount++;
		}
		AlienController player = canvas.getGame().getPaddle(0);
		player.setChoice(Resources.STORY_ORDER[unlockedCount - 1]);

		// The chooser is limited to aliens whose bit is set in this mask.
		canvas.getGame().getChooser().setMask(unlock);
		stage++;
		showStage();
	}

	public void onReturn(BaseScreen screen) {
		if (screen == canvas.getGame()) {
			// Game returns with winner 2 leave story mode at once.
			if (canvas.getGame().getLastWinner() == 2) {
				canvas.exitToMenu();
				return;
			}
		}

		if (tick % 2 == 0) {
			bubbleImages[0] = null;
			bubbleImages[1] = null;
		}

		// Stage 9 is the last bubble after a match; winner 1 leads to the game over dialog, and
		// stage 16 then advances to 17, which exits.
		if (stage == 9) {
			if (canvas.getGame().getLastWinner() == 1) {
				stage = 16;
				dialog.showTitle("GameOver");
				dialog.setTitleImage("GameOver1");
				dialog.show(null);
				return;
			}
			tick = 0;
			level++;
			nextSequence();
			// Level 3 starts the final with one of two dialogs, depending on whether the player is
			// STORY_ORDER[3]; level 4 goes to the ending dialogs.
			if (level == 3) {
				AlienController player = canvas.getGame().getPaddle(0);
				if (player.getChoice() == Resources.STORY_ORDER[3]) {
					stage = 12;
				} else {
					stage = 10;
				}
			} else if (level == 4) {
				stage = 13;
			} else {
				// Interference effect before the next match
				stage = 4;
				Image images[] = new Image[2];
				images[0] = Resources.loadImageFile("interferenc01");
				images[1] = Resources.loadImageFile("interferenc02");

				int width = images[0].getWidth();
				int height = images[0].getHeight();
				// Tile counts round up plus one; a 176 px canvas with 40 px tiles gives 5 columns,
				// covering 200 px.
				int xStart = canvas.getWidth() / width + 1;
				int yStart = canvas.getHeight() / height + 1;
				// Ten frames alternate the two images, each held for 50 ms plus
				// Resources.randomInt(50).
				for (int i = 0; i < 10; i++) {
					int x = xStart;
					while (--x >= 0) {
						int y = yStart;
						while (--y >= 0) {
							canvas.g.drawImage(images[i % 2], x * width, y
									* height, 0);
						}
					}
					canvas.refresh();
					try {
						Thread.sleep(Resources.randomInt(50) + 50);
					} catch (InterruptedException e) {
					}
				}

			}
		} else if (stage == 10 || stage == 12) {
			stage = 4;
		} else {
			stage++;
		}

		showStage();
	}

	/**
	 * Shows the screen belonging to the current stage.
	 */
	private void showStage() {
		// Each case either shows a screen that later calls back, or changes stage and falls
		// through to the next case.
		AlienController player = canvas.getGame().getPaddle(0);
		int alien = player.getChoice();
		int nextAlien;
		switch (stage) {
		case 0:
			// Stage 0 resets tick, level and sequenceIndex, so a new run always starts at the
			// first match.
			tick = 0;
			level = 0;
			sequenceIndex = 0;
			menu.show(this);
			break;
		case 1:
			dialog.showTitleAndList("torneo", Resources.getString(116));
			dialog.show(this);
			break;
		case 2:
			canvas.getGame().getChooser().setOverlayScreen(this);
			canvas.getGame().getChooser().show(this);
			break;
		case 3:
			dialog.showTitleAndList("inicioAlien" + (alien + 1), Resources.getTableString(alien, 3));
			dialog.show(this);
			break;
		case 4: {
			// Rows 0 to 2 are null, so rank 0 passes null schedules for levels 0 to 2; rank 1 at
			// level 0 takes row 4.
			int levelID = level;
			// Rank 1 uses the rows 4 further on in bonusSchedules.
			if (canvas.getGame().getOpponentRank() == 1) {
				levelID = level + 4;
			}
			canvas.getGame().setBonusSchedule(bonusSchedules[levelID]);
			if (level == 3) {
				AlienController opponent = canvas.getGame().getPaddle(1);
				// In the last match the opponent plays the same alien as the player.
				opponent.setChoice(alien);
			} else {
				// sequenceIndex advances once per level. It advances an extra time when
				// STORY_ORDER[level] equals the player's alien, wrapping to 0 past the end.
				if (Resources.STORY_ORDER[level] == alien) {
					nextSequence();
				}

				AlienController opponent = canvas.getGame().getPaddle(1);
				opponent.setChoice(Resources.STORY_ORDER[sequenceIndex]);
			}
			canvas.getGame().clearItems();
			canvas.getGame().resetRound();
			// No break follows, so execution goes on into drawBubble() with stage 5.
			stage++;
		}
		case 5:
		case 6:
		case 8:
		case 9:
			drawBubble();
			break;
		case 7:
			// Starting the match; its end arrives through onReturn, which moves to stage 8.
			canvas.getGame().init();
			break;
		case 10:
			dialog.showTitleAndList("FinalMatch_1", Resources
					.getString(117));
			dialog.show(null);
			break;
		case 12:
			dialog.showTitleAndList("FinalMatch_2", Resources
					.getString(118));
			dialog.show(null);
			break;
		case 13:
			dialog.showTitleAndList("finalAlien" + (alien + 1) + "_1", Resources.getTableString(alien, 4));
			dialog.show(null);
			break;
		case 14:
			dialog.showTitle("finalAlien" + (alien + 1) + "_2");
			dialog.show(null);
			break;
		case 15:
			int message = -1;
			// Playing STORY_ORDER[3] against rank 0 unlocks menu entry 1 with the STORY_ORDER[0]
			// bit and shows message 122.
			if (canvas.getGame().getPaddle(0).getChoice() == Resources.STORY_ORDER[3]) {
				// Final. See if we unlock the second entry.
				if (canvas.getGame().getOpponentRank() == 0) {
					message = 122;
					unlockFlags[1] = 1 << Resources.STORY_ORDER[0];
				}
			} else {
				// See if we unlock.
				nextAlien = Resources.NEXT_ALIEN[alien];
				int rank = canvas.getGame().getOpponentRank();
				// The NEXT_ALIEN bit is set only once, so message 121 and a save happen only the
				// first time.
				if ((unlockFlags[rank] & (1 << nextAlien)) == 0) {
					unlockFlags[rank] |= 1 << nextAlien;
					message = 121;
				}
			}
			if (message != -1) {
				saveProgress();
				// Input comes here so handleKey can leave once the message is dismissed.
				canvas.setInputListener(this);
				canvas.showMessage(Resources.getString(message), true);
				return;
			}
			canvas.exitToMenu();
			break;
		case 17:
			canvas.exitToMenu();
			break;
		}
	}

	/**
	 * Each call advances tick, and tick's parity picks the speaker. Even ticks place the rotated
	 * bubble above paddles[0]. Odd ticks place it at paddles[1]'s y.
	 */
	private void drawBubble() {

		// init bubble images
		if (bubbleImages[0] == null) {
			bubbleImages[1] = Resources.loadImageFile("bocadillo");
			bubbleImages[0] = Resources.rotateImage(bubbleImages[1], Sprite.TRANS_ROT180);
		}

		// The bubble is drawn over a freshly drawn game field.
		canvas.getGame().clearAndDraw();

		if (stage == 8) {
			// After a match won by paddle 1, tick jumps by 2, which keeps the same speaker but
			// skips two text rows.
			if (canvas.getGame().getLastWinner() == 1) {
				tick = tick + 2;
			}
		}
		AlienController player = canvas.getGame().getPaddle(0);
		int alien = player.getChoice();

		int y;

		AlienController[] paddles = canvas.getGame().getPaddles();
		dialog.setMode(3);
		// Even ticks put the bubble's bottom at paddles[0]'s y; odd ticks put its top at
		// paddles[1]'s y.
		y = paddles[tick % 2].getY();
		if (tick % 2 == 0) {
			y = y - bubbleImages[tick % 2].getHeight();
		}

		dialog.setOverlay(bubbleImages[tick % 2], y);

		// Six text rows per level start at row 5; level 1 with tick 2 reads row 13 of the player's
		// alien.
		int textIndex = 5 + level * 6 + tick;
		String text = Resources.getTableString(alien, textIndex);

		if (tick % 2 == 1) {
			y += canvas.scaleHeight(27);
		} else {
			y += canvas.scaleHeight(9);
		}

		// Advanced before the dialog shows, so onReturn sees the count of bubbles already drawn.
		tick++;
		
		dialog.setupList(text, y, canvas.scaleWidth(195), canvas.scaleHeight(120));

		dialog.show(null);
	}

	public void handleKey(int keyCode, int key) {
		// Active while the unlock message shows; soft left or FIRE leaves story mode.
		if (keyCode == canvas.softLeftKey || key == Canvas.FIRE) {
			canvas.exitToMenu();
		}
	}

	public void onHide() {
	}

	public void saveProgress() {
		// Save progress to rms
		try {

			// Writes both masks in the order the constructor reads them.
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			try {
				out.writeInt(unlockFlags[0]);
				out.writeInt(unlockFlags[1]);
				if (recordStore.getNumRecords() > 0) {
					// Replaces record 1 when the store holds any record; otherwise addRecord makes
					// the first record, which record stores number 1.
					recordStore.setRecord(1, stream.toByteArray(), 0, stream.size());
				} else {
					recordStore.addRecord(stream.toByteArray(), 0, stream.size());
				}
			} catch (IOException e) {
				DebugLog.logOnScreen("writing rs error:" + e.toString(), canvas);
			}

		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	private void nextSequence() {
		// With a four-entry STORY_ORDER, index 3 wraps to 0.
		sequenceIndex++;
		if (sequenceIndex >= Resources.STORY_ORDER.length) {
			sequenceIndex = 0;
		}
	}

}
