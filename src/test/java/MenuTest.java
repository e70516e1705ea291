/*
 * Walks the main menu through the emulator harness. Each test after the first reaches the menu
 * with toMainMenu, picks items by string id and checks private state read by field path. The tests
 * run in name order because one MIDlet serves the whole JVM: job1 must reach the sound question
 * through skipIntro, and job5 destroys the MIDlet, so it has to come last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The jobs of the main menu, in the order a player meets them; the last one exits the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends EmulatorHarness {

	@Test
	public void job1StartShowsIntroThenSoundQuestionThenMainMenu() throws Exception {
		HockeyCanvas canvas = skipIntro();
		// While the sound question shows, the canvas has no input listener; SOFT_RIGHT answers it
		// with no, which is why sound is off afterwards.
		assertNull(screen());
		press(SOFT_RIGHT);
		awaitScreen("mainMenu");
		assertFalse(canvas.isSoundOn());
		Vector items = (Vector) get(canvas, "mainMenu.items");
		int[] expected = { 138, 139, 140, 134, 135, 136, 137 };
		assertEquals(expected.length, items.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(Resources.getString(expected[i]), items.elementAt(i));
		}
		// UP from the first item wraps to index 6, the last of the seven; two DOWNs then go 6, 0,
		// 1.
		press(UP);
		assertEquals(Integer.valueOf(6), get(canvas, "mainMenu.selected"));
		press(DOWN);
		press(DOWN);
		assertEquals(Integer.valueOf(1), get(canvas, "mainMenu.selected"));
	}

	@Test
	public void job2HelpScrollsTheHelpTextAndReturns() throws Exception {
		HockeyCanvas canvas = toMainMenu();
		select(134);
		awaitScreen("helpPanel");
		Vector lines = (Vector) get(canvas, "helpPanel.items");
		// The help text must be longer than the visible lines for scrolling to move; DOWN, DOWN,
		// UP then leaves scrollIndex at 1.
		assertTrue(lines.size() > ((Integer) get(canvas, "helpPanel.visibleCount")).intValue());
		press(DOWN);
		press(DOWN);
		press(UP);
		assertEquals(Integer.valueOf(1), get(canvas, "helpPanel.scrollIndex"));
		// a second key before the panel closes does not cancel the first
		canvas.keyPressed(SOFT_RIGHT);
		press(LEFT);
		awaitScreen("mainMenu");
	}

	@Test
	public void job3SoundMenuMarksTheSettingAndSoundOnStartsTheFirstTrack() throws Exception {
		HockeyCanvas canvas = toMainMenu();
		select(135);
		awaitScreen("soundMenu");
		// marked is 1 while sound is off, as job1 left it; selecting 147 turns sound on, marks 0
		// and starts players[0], and 148 clears that player again.
		assertEquals(Integer.valueOf(1), get(canvas, "soundMenu.marked"));
		select(147);
		assertTrue(canvas.isSoundOn());
		assertEquals(Integer.valueOf(0), get(canvas, "soundMenu.marked"));
		Player first = canvas.players[0];
		assertTrue(first != null && first.getState() == Player.STARTED);
		select(148);
		assertNull(canvas.players[0]);
		press(SOFT_RIGHT);
		awaitScreen("mainMenu");
	}

	@Test
	public void job4CreditsReturnOnTheNextKey() throws Exception {
		HockeyCanvas canvas = toMainMenu();
		select(136);
		// The credits have no input listener and set canvas state 3; any key, here LEFT, brings
		// back the main menu.
		assertNull(screen());
		assertEquals(Integer.valueOf(3), get(canvas, "state"));
		press(LEFT);
		awaitScreen("mainMenu");
	}

	@Test
	public void job5ExitDestroysTheMidlet() throws Exception {
		toMainMenu();
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof ExHockeyMidlet);
		// After this selection the current MIDlet is no longer ExHockeyMidlet.
		select(137);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof ExHockeyMidlet);
	}
}
