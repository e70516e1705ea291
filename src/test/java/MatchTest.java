import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** A match against the computer as the main menu starts it, then the rules it rests on. */
public class MatchTest extends EmulatorHarness {

	@Test
	public void quickMatchPlaysToFiveAndReturnsToTheMenu() throws Exception {
		final HockeyCanvas canvas = toMainMenu();
		select(140);
		awaitScreen("game.rankMenu");
		select(150);
		awaitScreen("game.chooser");
		press(RIGHT);
		// a second key before the chooser closes does not cancel the choice
		canvas.keyPressed(FIRE);
		press(UP);
		HockeyGame game = canvas.getGame();
		Puck puck = awaitPlay(game);
		AlienController player = game.getPaddle(0);
		AlienController computer = game.getPaddle(1);
		assertTrue(computer.getChoice() != player.getChoice());
		assertEquals(0, computer.getRank());

		// a held key moves the paddle, its release stops it
		int x = player.x;
		canvas.keyPressed(LEFT);
		sleep(300);
		assertTrue(player.x < x);
		canvas.keyReleased(LEFT);
		sleep(100);
		x = player.x;
		sleep(200);
		assertEquals(x, player.x);

		// pause, set up the computer's fifth goal, continue
		press(SOFT_RIGHT);
		awaitScreen("game.pauseMenu");
		computer.score = 4;
		player.x = AlienController.HALF << 8;
		puck.x = 120 << 8;
		puck.y = 300 << 8;
		puck.vx = 0;
		puck.vy = 6 << 8;
		select(152);
		awaitScreen("mainMenu");
		assertEquals(5, computer.getScore());
		assertEquals(1, game.getLastWinner());
	}

	@Test
	public void theSystemPausingTheMidletPausesTheMatch() throws Exception {
		HockeyCanvas canvas = toMainMenu();
		select(140);
		select(150);
		awaitScreen("game.chooser");
		press(FIRE);
		Puck puck = awaitPlay(canvas.getGame());
		MIDletBridge.getMIDletAccess().pauseApp();
		sleep(100);
		int y = puck.y;
		sleep(300);
		assertEquals(y, puck.y);
		canvas.showNotify();
		awaitScreen("game.pauseMenu");
		select(153);
		awaitScreen("mainMenu");
	}

	/** a game of its own whose frames the test steps as HockeyGame.run does */
	private HockeyGame newGame() throws Exception {
		HockeyGame game = new HockeyGame(toMainMenu());
		game.resetRound();
		return game;
	}

	private void step(HockeyGame game, int frames) throws Exception {
		Puck puck = (Puck) get(game, "puck");
		for (int i = 0; i < frames; i++) {
			game.getPaddle(0).track(puck);
			game.getPaddle(1).track(puck);
			puck.setSprites((Sprite[]) get(game, "sprites"));
			puck.advance();
		}
	}

	private Puck shoot(HockeyGame game, int x, int y, int vx, int vy) throws Exception {
		Puck puck = (Puck) get(game, "puck");
		puck.x = x << 8;
		puck.y = y << 8;
		puck.vx = vx << 8;
		puck.vy = vy << 8;
		puck.inPlay = 1;
		return puck;
	}

	@Test
	public void aGoalCountsBetweenThePostsOnly() throws Exception {
		HockeyGame game = newGame();
		AlienController player = game.getPaddle(0);
		AlienController computer = game.getPaddle(1);
		player.x = 200 << 8;
		Puck puck = shoot(game, 100, 320, 0, 5);
		step(game, 20);
		assertFalse(puck.isInPlay());
		assertEquals(1, computer.getScore());
		assertEquals(0, player.getScore());

		// beside the goal the end wall sends the puck back
		computer.x = 24 << 8;
		puck = shoot(game, 220, 60, 0, -5);
		step(game, 20);
		assertTrue(puck.isInPlay());
		assertTrue(puck.vy > 0);
		assertEquals(0, player.getScore());
		// and between the far posts the player scores
		puck = shoot(game, 150, 60, 0, -5);
		step(game, 20);
		assertEquals(1, player.getScore());
	}

	@Test
	public void thePuckBouncesOffWallsAndPaddles() throws Exception {
		HockeyGame game = newGame();
		Puck puck = shoot(game, 20, 177, -5, 3);
		step(game, 5);
		assertTrue(puck.vx > 0);
		assertTrue(puck.x >= Puck.RADIUS << 8);
		assertTrue(puck.vy > 0);

		// hit right of the middle of the player's paddle: back up the field, faster, to the right
		AlienController player = game.getPaddle(0);
		puck = shoot(game, 130, 300, 0, 5);
		step(game, 10);
		assertTrue(puck.vy < 0);
		assertTrue(puck.vx > 0);
		assertTrue(puck.speed > Puck.START_SPEED);
		assertTrue(puck.hasOwner());
		assertEquals(0, game.getPaddle(1).getScore());
		assertTrue(puck.isInPlay());
		assertEquals(120 << 8, player.x);
	}
}
