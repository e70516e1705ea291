/*
 * Plays story mode from the main menu, dismissing each story dialog by its stage number and
 * deciding matches by giving one paddle five goals. The tests run in name order on one MIDlet and
 * the shared "storyMode" record store: job2 wins the tournament and writes the unlock bits, and
 * job3 sets up the same bits by hand before driving the private showStage through reflection at
 * stage 15.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Story mode as the main menu starts it: a lost match, then a won tournament and its unlock. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest extends EmulatorHarness {

	/**
	 * start returns the already running canvas, so this reads its current storyScreen field.
	 */
	private StoryScreen story() throws Exception {
		return (StoryScreen) get(start(), "storyScreen");
	}

	/** waits for the story dialog of this stage and dismisses it */
	private void next(int stage) throws Exception {
		awaitDialog(stage);
		press(FIRE);
	}

	private void awaitDialog(final int stage) throws Exception {
		final StoryScreen story = story();
		await(new Condition() {
			public boolean holds() throws Exception {
				Object dialog = get(story, "dialog");
				// A dialog counts only while its stage matches, it takes input and its finished
				// flag is false, so FIRE is not spent on a dialog that is already closing.
				return get(story, "stage").equals(Integer.valueOf(stage)) && screen() == dialog
						&& Boolean.FALSE.equals(get(dialog, "finished"));
			}
		});
	}

	/** waits for the story match to run, then ends it with five goals for one side */
	private void match(boolean win) throws Exception {
		HockeyGame game = start().getGame();
		Puck puck = awaitPlay(game);
		// Paddle 0 is the player, paddle 1 the opponent; after the score is set to five, the puck
		// is reset.
		game.getPaddle(win ? 0 : 1).score = 5;
		puck.reset();
	}

	private void openStory(int entry) throws Exception {
		toMainMenu();
		select(139);
		awaitScreen("storyScreen.menu");
		select(entry);
	}

	@Test
	public void job1LostMatchEndsInGameOver() throws Exception {
		HockeyCanvas canvas = toMainMenu();
		select(139);
		awaitScreen("storyScreen.menu");
		Vector items = (Vector) get(story(), "menu.items");
		// Before any unlock, the text of the second story entry starts with a colon.
		assertTrue(((String) items.elementAt(1)).startsWith(":"));
		select(150);
		AlienController player = canvas.getGame().getPaddle(0);
		// Story start fixes the player's alien at 3 and lights only that one in the chooser (mask
		// 1 << 3 = 8).
		assertEquals(3, player.getChoice());
		assertEquals(Integer.valueOf(1 << 3), get(canvas.getGame().getChooser(), "lightMask"));
		next(1);
		awaitScreen("game.chooser");
		// Moving to an unlit alien and pressing FIRE keeps the chooser on screen; LEFT back to
		// alien 3 and FIRE goes on.
		press(RIGHT);
		press(FIRE);
		assertTrue(screen() == canvas.getGame().getChooser());
		press(LEFT);
		press(FIRE);
		next(3);
		next(5);
		next(6);
		match(false);
		next(8);
		next(9);
		// a loss skips the two texts that follow a win
		assertEquals(6, ((Integer) get(story(), "tick")).intValue());
		next(16);
		awaitScreen("mainMenu");
	}

	@Test
	public void job2WonTournamentUnlocksTheNextAlienAndKeepsIt() throws Exception {
		HockeyCanvas canvas = toMainMenu();
		openStory(150);
		next(1);
		awaitScreen("game.chooser");
		press(FIRE);
		next(3);
		// Opponents by level are 1, 2, 0, 3, and only the last level is preceded by the stage 10
		// dialog.
		int[] opponents = { 1, 2, 0, 3 };
		for (int level = 0; level < 4; level++) {
			if (level == 3) {
				next(10);
			}
			next(5);
			next(6);
			match(true);
			assertEquals(opponents[level], canvas.getGame().getPaddle(1).getChoice());
			next(8);
			next(9);
		}
		next(13);
		next(14);
		awaitScreen("storyScreen");
		press(FIRE);
		awaitScreen("mainMenu");

		// record 1 of "storyMode" holds the new bit, and a new StoryScreen reads it back
		RecordStore store = RecordStore.openRecordStore("storyMode", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		// Record 1 holds two ints: the first is (1 << 3) | (1 << 1) = 10, the second 0.
		assertEquals((1 << 3) | (1 << 1), in.readInt());
		assertEquals(0, in.readInt());
		int[] flags = (int[]) get(new StoryScreen(canvas), "unlockFlags");
		assertEquals((1 << 3) | (1 << 1), flags[0]);

		// the last unlocked alien is taken, and the chooser allows both
		openStory(150);
		// With flags[0] = 10 the player gets alien 1 and the chooser mask is 10, lighting aliens 1
		// and 3; SOFT_RIGHT then leaves the dialog and the story menu in turn.
		assertEquals(1, canvas.getGame().getPaddle(0).getChoice());
		assertEquals(Integer.valueOf(flags[0]), get(canvas.getGame().getChooser(), "lightMask"));
		awaitDialog(1);
		press(SOFT_RIGHT);
		awaitScreen("storyScreen.menu");
		press(SOFT_RIGHT);
		awaitScreen("mainMenu");
	}

	@Test
	public void job3RepeatWinUnlocksNothingAndTheFinalAlienUnlocksTheSecondEntry() throws Exception {
		HockeyCanvas canvas = toMainMenu();
		StoryScreen story = story();
		// showStage is private, so it is called through reflection after stage is set to 15
		// directly.
		Method showStage = StoryScreen.class.getDeclaredMethod("showStage");
		showStage.setAccessible(true);
		int[] flags = (int[]) get(story, "unlockFlags");
		flags[0] = (1 << 3) | (1 << 1);
		AlienController player = canvas.getGame().getPaddle(0);
		player.setChoice(3);
		canvas.getGame().setOpponentRank(0);
		set(story, "stage", Integer.valueOf(15));
		// With alien 3 and rank 0, stage 15 goes straight to the main menu and leaves flags[0] at
		// 10.
		showStage.invoke(story);
		assertTrue(screen() == get(canvas, "mainMenu"));
		assertEquals((1 << 3) | (1 << 1), flags[0]);

		player.setChoice(0);
		set(story, "stage", Integer.valueOf(15));
		// With alien 0, stage 15 sets flags[1] to 1 << 3 = 8 and keeps the story screen on until
		// FIRE.
		showStage.invoke(story);
		assertTrue(screen() == story);
		assertEquals(1 << 3, flags[1]);
		press(FIRE);
		awaitScreen("mainMenu");
	}
}
