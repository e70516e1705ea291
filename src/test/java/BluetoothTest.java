import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;

import java.util.Vector;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/** Phones over Bluetooth in one JVM: each is an emulated stack, and a link's threads use its. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest extends EmulatorHarness {
	private static boolean serverStarted;

	static synchronized void startServer() {
		if (!serverStarted) {
			EmulatorTestsHelper.startInProcessServer();
			serverStarted = true;
		}
	}

	/** makes the calling thread a new phone */
	static void useNewStack() throws Exception {
		BlueCoveImpl.setThreadBluetoothStackID(newPhone());
	}

	/** a new phone's stack id */
	static Object newPhone() throws Exception {
		startServer();
		final Object[] id = new Object[1];
		EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				try {
					id[0] = BlueCoveImpl.getThreadBluetoothStackID();
				} catch (Exception e) {
				}
			}
		}).join();
		return id[0];
	}

	/** a thread on the calling thread's phone */
	static Thread onThisStack(final Runnable task) {
		final Object stack = BlueCoveImpl.getCurrentThreadBluetoothStackID();
		return new Thread() {
			public void run() {
				BlueCoveImpl.setThreadBluetoothStackID(stack);
				task.run();
			}
		};
	}

	static class Link extends BluetoothLink {
		Link() {
			super(null);
		}

		protected Thread newThread(Runnable task) {
			return onThisStack(task);
		}
	}

	static void awaitConnected(BluetoothLink link) throws Exception {
		for (int i = 0; i < 200 && link.isConnecting(); i++) {
			Thread.sleep(50);
		}
		assertTrue(link.isConnected());
	}

	static int awaitByte(BluetoothLink link, int channel) throws Exception {
		int value = -1;
		for (int i = 0; i < 100 && value == -1; i++) {
			Thread.sleep(20);
			value = link.readByte(channel);
		}
		return value;
	}

	/** the phones that offer this service, found from the calling thread's phone */
	static Discovery find(UUID uuid, int attr) throws Exception {
		Discovery discovery = new Discovery(null);
		discovery.search(Discovery.INQUIRY, uuid, attr, true);
		return finish(discovery);
	}

	static Discovery finish(Discovery discovery) throws Exception {
		while (!discovery.isDone()) {
			Thread.sleep(50);
			discovery.update();
		}
		return discovery;
	}

	/** a host on a new phone and a joiner on another, this thread's, connected through a search */
	static BluetoothLink[] connectedPair() throws Exception {
		BluetoothLink[] links = { new Link(), new Link() };
		useNewStack();
		links[0].startConnection(1);
		useNewStack();
		Discovery discovery = find(new UUID(BluetoothLink.SERVICE_UUID, false), Discovery.L2CAP_URL);
		assertEquals(1, discovery.getDeviceCount());
		links[1].selectDevice(discovery.getDevice(0).getUrl());
		links[1].startConnection(0);
		awaitConnected(links[1]);
		awaitConnected(links[0]);
		return links;
	}

	/** phone A is the MIDlet (on the default stack), phone B this test thread with a link */
	@Test
	public void job1HostJoinChooseAndPlayWithStateCrossing() throws Exception {
		BlueCoveImpl.setDefaultThreadBluetoothStackID(newPhone());
		final HockeyCanvas canvas = toMainMenu();
		// the aliens cross on channel 3, then B's sync on channel 4 starts A's match
		final HockeyGame game = canvas.getGame();
		BluetoothLink b = joinAndChoose(game);
		await(new Condition() {
			public boolean holds() {
				return game.getPaddle(1).getChoice() == 2;
			}
		});
		press(FIRE);
		b.sendData(4, 2);

		// B's view: its own sprites, filled from what A delivers
		AlienController[] paddles = { new AlienController(game), new AlienController(game) };
		Puck puck = new Puck(game, 1);
		Bonus[] bonuses = { new Bonus(game, 0), new Bonus(game, 0), new Bonus(game, 0) };
		Record[] walls = (Record[]) get(game, "walls");
		for (int i = 0; i < 50 && !b.tryReceive(paddles, puck, bonuses, walls); i++) {
			Thread.sleep(20);
		}
		// B moves right as it sees it: A's far paddle goes to A's left
		int before = game.getPaddle(1).x;
		b.sendData(1, 1);
		Thread.sleep(300);
		b.sendData(1, 0);
		assertTrue(game.getPaddle(1).x < before);
		// B pauses: A stops and shows 169, and B's last state is A's, mirrored
		b.sendData(4, 1);
		await(new Condition() {
			public boolean holds() throws Exception {
				return Boolean.TRUE.equals(get(game, "opponentPaused"));
			}
		});
		Thread.sleep(200);
		while (b.tryReceive(paddles, puck, bonuses, walls)) {
		}
		assertEquals((240 << 8) - game.getPaddle(1).x, paddles[0].x);
		assertEquals((240 << 8) - game.getPaddle(0).x, paddles[1].x);
		assertEquals((354 << 8) - ((Puck) get(game, "puck")).y, puck.y);

		// B quits: A's match ends with the lost link's message
		b.sendData(4, 0);
		b.flush();
		Condition messageShown = new Condition() {
			public boolean holds() throws Exception {
				return get(game, "state").equals(Integer.valueOf(5));
			}
		};
		await(messageShown);
		assertTrue(canvas.getBluetooth().isLost());
		press(SOFT_LEFT);
		awaitScreen("mainMenu");
		assertTrue(canvas.getBluetooth().isLocal());

		// again, and B's link drops while A waits for its sync: A stops, its puck never served
		b = joinAndChoose(game);
		await(new Condition() {
			public boolean holds() throws Exception {
				return get(game, "state").equals(Integer.valueOf(2))
						&& Boolean.TRUE.equals(get(game, "introDone"));
			}
		});
		Thread.sleep(1000);
		b.flush();
		await(messageShown);
		Thread.sleep(300);
		assertFalse(((Puck) get(game, "puck")).hasOwner());
		press(SOFT_LEFT);
		awaitScreen("mainMenu");
	}

	/** phone B, this thread on a new phone, joins the game the MIDlet hosts, and both choose */
	static BluetoothLink joinAndChoose(HockeyGame game) throws Exception {
		select(138);
		select(143);
		useNewStack();
		Discovery discovery = find(new UUID(BluetoothLink.SERVICE_UUID, false), Discovery.L2CAP_URL);
		assertEquals(1, discovery.getDeviceCount());
		BluetoothLink b = new Link();
		b.selectDevice(discovery.getDevice(0).getUrl());
		b.startConnection(0);
		awaitConnected(b);
		awaitScreen("game.chooser");
		press(SOFT_LEFT);
		assertEquals(game.getPaddle(0).getChoice(), awaitByte(b, 3));
		b.sendData(3, 2);
		return b;
	}

	@Test
	public void job2StatePacketIsMirroredForTheJoiner() throws Exception {
		HockeyGame game = toMainMenu().getGame();
		AlienController[] a = { new AlienController(game), new AlienController(game) };
		AlienController[] b = { new AlienController(game), new AlienController(game) };
		a[0].x = 100 << 8;
		a[0].score = 3;
		a[1].x = 200 << 8;
		a[1].half = AlienController.WIDE_HALF;
		a[1].score = 4;
		Puck puckA = new Puck(game, 1), puckB = new Puck(game, 1);
		puckA.x = 30 << 8;
		puckA.y = 300 << 8;
		puckA.inPlay = 1;
		Bonus[] bonusA = { new Bonus(game, 60 << 8) }, bonusB = { new Bonus(game, 60 << 8) };
		bonusA[0].spawn(90);
		Record[] walls = { new Record(game), new Record(game) };
		walls[0].setRect(0, 354, 48, 354);
		walls[1].setRect(192, 0, 240, 0);
		walls[0].glow = 7;

		byte[] packet = new byte[BluetoothLink.MTU];
		int n = BluetoothLink.writeState(packet, 0, a, puckA, bonusA, walls);
		walls[0].glow = 0;
		assertEquals(n, BluetoothLink.readState(packet, 0, b, puckB, bonusB, walls));
		// B's paddles are A's swapped; x, y mirrored; A's near wall glows on B's far side
		int[] seen = { b[0].x >> 8, b[0].score, b[0].half, b[1].x >> 8, b[1].score,
				puckB.x >> 8, puckB.y >> 8, puckB.inPlay, bonusB[0].x >> 8, bonusB[0].time,
				walls[0].glow, walls[1].glow };
		int[] expected = { 40, 4, AlienController.WIDE_HALF, 140, 3, 210, 54, 1, 180, 90, 0, 7 };
		assertEquals(Arrays.toString(expected), Arrays.toString(seen));
	}

	/** the joiner's table: this phone's wins and losses per opponent, best first, kept in RMS */
	@Test
	public void job3ScoreTableIsBestFirstAndKept() throws Exception {
		HockeyCanvas canvas = toMainMenu();
		HighScoreScreen table = canvas.getHighScores();
		((Vector) get(table, "scores")).removeAllElements();
		// UP on the empty table, then rows are added and the table is opened again
		select(138);
		select(145);
		awaitScreen("highScores");
		press(UP);
		press(SOFT_RIGHT);
		awaitScreen("connectMenu");
		String[] names = { "ONE", "TWO", "THREE" };
		// ONE: 1 win 2 losses, TWO: 2 wins, THREE: 1 win
		int[][] matches = { { 0, 1 }, { 0, 0 }, { 1, 1 }, { 0, 0 }, { 1, 1 }, { 2, 1 } };
		for (int i = 0; i < matches.length; i++) {
			int who = matches[i][0];
			table.addScore(new Result(null, names[who], "00000000000" + who));
			table.recordScore(matches[i][1] == 1);
		}
		select(145);
		awaitScreen("highScores");
		press(SOFT_RIGHT);
		awaitScreen("connectMenu");
		press(SOFT_RIGHT);
		awaitScreen("mainMenu");
		String[] best = { "TWO 2 0", "THREE 1 0", "ONE 1 2" };
		Vector[] tables = { (Vector) get(table, "scores"),
				(Vector) get(new HighScoreScreen(canvas), "scores") };
		for (int t = 0; t < tables.length; t++) {
			assertEquals(3, tables[t].size());
			for (int i = 0; i < best.length; i++) {
				Result r = (Result) tables[t].elementAt(i);
				assertEquals(best[i], r.getText() + " " + get(r, "wins") + " " + get(r, "losses"));
			}
		}
	}

	@Test
	public void job4ChannelsCarryTheirOwnValuesAndQuitEndsTheLink() throws Exception {
		BluetoothLink local = new BluetoothLink(null);
		local.sendData(1, 5);
		assertEquals(-1, local.readByte(3));
		assertTrue(local.isLocal());

		BluetoothLink[] links = connectedPair();
		BluetoothLink host = links[0], joiner = links[1];
		assertFalse(host.isLocal());
		joiner.sendData(1, 3);
		joiner.sendData(3, 2);
		joiner.sendData(1, 4);
		host.sendData(4, 1);
		host.sendData(4, 2);
		assertEquals(2, awaitByte(host, 3));
		assertEquals(3, host.readByte(1));
		assertEquals(4, host.readByte(1));
		assertEquals(-1, host.readByte(1));
		assertEquals(-1, host.readByte(2));
		assertEquals(1, awaitByte(joiner, 4));
		assertEquals(2, joiner.readByte(4));

		// quit: code 0, then flush ends the link; the other side reads the 0, then the loss
		joiner.sendData(4, 0);
		joiner.flush();
		assertTrue(joiner.isLocal());
		assertEquals(0, awaitByte(host, 4));
		assertTrue(host.isLost());
		try {
			host.readByte(4);
			fail("a lost link must not read as quiet");
		} catch (IOException e) {
		}
	}

	@Test
	public void job5PeerThatFallsSilentLosesTheLink() throws Exception {
		BluetoothLink host = new Link();
		useNewStack();
		String address = host.getAddress();
		host.startConnection(1);
		useNewStack();
		Discovery discovery = new Discovery(null);
		discovery.search(address, new UUID(BluetoothLink.SERVICE_UUID, false), Discovery.L2CAP_URL);
		finish(discovery);
		// a peer that connects and then says nothing, as a phone switched off
		L2CAPConnection silent = (L2CAPConnection) Connector.open(discovery.getDevice(0).getUrl());
		awaitConnected(host);
		assertFalse(host.isLost());
		Thread.sleep(7000);
		assertTrue(host.isLost());
		silent.close();
	}
}
