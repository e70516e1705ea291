import java.io.IOException;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

/**
 * The link between two phones: one L2CAP connection, opened by the host (startConnection(1),
 * which offers the game's service and waits) or by the joiner (startConnection(0) to the url given
 * to selectDevice). Every L2CAP packet starts with its channel byte:
 * channels 1 to 4 carry one int (little endian), 1 a paddle move (joiner to host), 2 the sync read
 * in waitForSync, 3 an alien code, 4 a control code (0 quit, 1 paused, 2 resumed); channel 5 carries
 * the host's game state (deliver), which the joiner applies mirrored (tryReceive). The state is
 * read from and written to the sprites' package fields, which they keep as plain ints to be sent.
 * A reader thread sorts what arrives into one queue per channel, so readByte never blocks, and a
 * sender thread sends what the game hands over, so a stalled radio never stops a frame. The sender
 * says it is alive (channel 0) every second when it has nothing else to say: a link that is silent
 * for TIMEOUT ms is lost, as is one that reports an error or whose peer quits (4, 0).
 *
 * Without a peer (no link was made, or flush ended it) every send does nothing and readByte
 * returns -1: isLocal() is then true. Once a link is lost, isLost() is true and the
 * sending calls throw, so a match ends with its message instead of waiting.
 */
public class BluetoothLink {
	/** the game's service; the same UUID is searched by ConnectScreen */
	public static final String SERVICE_UUID = "9E809D40A48B11DBB37A0800200C9A66";
	/** packet size both ways; an L2CAP server url needs it or fails on its first send */
	public static final int MTU = 512;
	/**
	 * Both the server url and a joiner's url without ReceiveMTU get these parameters.
	 */
	public static final String MTU_PARAMS = ";ReceiveMTU=" + MTU + ";TransmitMTU=" + MTU;
	/** the field in field units: x across, y along from the far goal line */
	public static final int WIDTH = 240, LENGTH = 354;

	public static final int IDLE = 0,
				CONNECTING = 1,
				CONNECTED = 2,
				LOST = 3,
				CANCELLED = 4,
				FAILED = 5;

	/**
	 * The queues are sized for channels 0 to 4, but only 1 to 4 are ever filled. Channel 0 is the
	 * heartbeat and is dropped on arrival.
	 */
	private static final int CHANNELS = 5,
				STATE_CHANNEL = 5,
				QUEUE_SIZE = 64;
	/** ms the sender stays quiet at most; ms of silence that lose the link; ms flush waits */
	private static final int HEARTBEAT = 1000,
				TIMEOUT = 6000,
				FLUSH_WAIT = 1500;

	private HockeyCanvas canvas;
	private volatile int status = IDLE;
	private volatile L2CAPConnection connection;
	private volatile L2CAPConnectionNotifier notifier;
	private String url;
	// counts startConnection calls, so that a late end of a cancelled one is known
	private int attempts;

	// one ring of ints per channel 1..4
	private int[][] queues = new int[CHANNELS][QUEUE_SIZE];
	private int[] heads = new int[CHANNELS];
	private int[] counts = new int[CHANNELS];
	// the newest state packet not yet applied
	private byte[] state;
	private volatile long lastHeard;

	// to send: the small messages in order, the newest state apart
	private int[] outChannels = new int[QUEUE_SIZE];
	private int[] outValues = new int[QUEUE_SIZE];
	private int outHead, outCount;
	private byte[] outState;
	private boolean sending;

	public BluetoothLink(HockeyCanvas canvas) {
		this.canvas = canvas;
	}

	/** 1: offer the game and wait for a phone to join; 0: join the device set by selectDevice */
	public void startConnection(int mode) {
		// Closing first drops any old connection and every queue before the new attempt begins.
		close();
		final int attempt;
		synchronized (this) {
			attempt = ++attempts;
			status = CONNECTING;
		}
		final boolean host = mode == 1;
		// The url is read now, so a later selectDevice does not change this attempt.
		final String target = url;
		newThread(new Runnable() {
			public void run() {
				connect(attempt, host, target);
			}
		}).start();
	}

	/** the thread that connects and then reads; a test may give it its own Bluetooth stack */
	protected Thread newThread(Runnable task) {
		return new Thread(task);
	}

	/** true while this attempt is the one the screens wait for */
	private synchronized boolean isCurrent(int attempt) {
		return attempt == attempts && status == CONNECTING;
	}

	/** makes one connection, then reads it until it ends; a cancelled attempt closes what it got */
	private void connect(int attempt, boolean host, String target) {
		L2CAPConnection conn = null;
		try {
			if (host) {
				LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
				L2CAPConnectionNotifier server = (L2CAPConnectionNotifier) Connector
						.open("btl2cap://localhost:" + SERVICE_UUID + ";name=ExHockey" + MTU_PARAMS);
				synchronized (this) {
					// A cancel or a newer start that came while opening gets the server closed
					// here instead of kept.
					if (!isCurrent(attempt)) {
						server.close();
						return;
					}
					notifier = server;
				}
				// This blocks until a phone joins, or until stopHosting closes the notifier, which
				// makes it throw.
				conn = server.acceptAndOpen();
				stopHosting();
			} else {
				if (target.indexOf("ReceiveMTU") < 0) {
					target += MTU_PARAMS;
				}
				conn = (L2CAPConnection) Connector.open(target);
			}
		} catch (Exception e) {
			DebugLog.print("connect: " + e);
			synchronized (this) {
				if (isCurrent(attempt)) {
					status = FAILED;
				}
			}
			if (host) {
				stopHosting();
			}
			return;
		}
		synchronized (this) {
			// The attempt was cancelled or replaced while connecting, so the new connection is
			// closed.
			if (!isCurrent(attempt)) {
				closeQuietly(conn);
				return;
			}
			// Queues are cleared before the connection is published, so nothing from an earlier
			// link is read.
			clearQueues();
			connection = conn;
			status = CONNECTED;
			// Without this reset, isLost would count the time spent connecting as silence.
			lastHeard = System.currentTimeMillis();
		}
		final L2CAPConnection link = conn;
		newThread(new Runnable() {
			public void run() {
				sendLoop(link);
			}
		}).start();
		// The connecting thread goes on as the reader.
		readLoop(conn);
	}

	private void sendLoop(L2CAPConnection conn) {
		try {
			while (true) {
				byte[] packet;
				synchronized (this) {
					// flush waits for sending to drop, so it is woken here after each send.
					sending = false;
					notifyAll();
					// The sender waits only when nothing is queued. sendData, deliver, close or
					// the end of HEARTBEAT wakes it, and the last sends the one-byte heartbeat.
					if (outCount == 0 && outState == null && connection == conn) {
						wait(HEARTBEAT);
					}
					// close sets connection to null, which ends this loop.
					if (connection != conn) {
						return;
					}
					// Small messages go before the state, one per packet.
					if (outCount > 0) {
						packet = new byte[5];
						packet[0] = (byte) outChannels[outHead];
						Resources.writeIntLE(packet, outValues[outHead], 1);
						outHead = (outHead + 1) % QUEUE_SIZE;
						outCount--;
					} else if (outState != null) {
						packet = outState;
						outState = null;
					} else {
						packet = new byte[] { 0 };
					}
					sending = true;
				}
				// The send runs outside the lock, so a stalled radio does not block the game
				// thread's calls.
				conn.send(packet);
			}
		} catch (Exception e) {
			// Errors after close or replacement are expected and not logged.
			if (connection == conn) {
				DebugLog.print("send: " + e);
			}
			lose(conn);
		}
	}

	private void readLoop(L2CAPConnection conn) {
		byte[] buf = new byte[MTU];
		try {
			while (connection == conn) {
				int n = conn.receive(buf);
				// Every packet counts as heard, the heartbeat included.
				lastHeard = System.currentTimeMillis();
				if (n < 1) {
					continue;
				}
				int channel = buf[0];
				if (channel == STATE_CHANNEL) {
					byte[] packet = new byte[n - 1];
					System.arraycopy(buf, 1, packet, 0, n - 1);
					synchronized (this) {
						// A newer state replaces one not yet applied.
						state = packet;
					}
				} else if (channel > 0 && channel < CHANNELS && n >= 5) {
					int value = Resources.readIntLE(buf, 1);
					push(channel, value);
					if (channel == 4 && value == 0) {
						// the peer quits and closes its side
						lose(conn);
						return;
					}
				}
			}
		} catch (IOException e) {
			if (connection == conn) {
				DebugLog.print("link: " + e);
			}
			lose(conn);
		}
	}

	private synchronized void lose(L2CAPConnection conn) {
		// Only the current connected link can become LOST, so a late error from an old one changes
		// nothing.
		if (connection == conn && status == CONNECTED) {
			status = LOST;
		}
	}

	private synchronized void push(int channel, int value) {
		if (counts[channel] == QUEUE_SIZE) {
			// full: the oldest value goes
			heads[channel] = (heads[channel] + 1) % QUEUE_SIZE;
			counts[channel]--;
		}
		// The tail is head + count wrapped. Head 60 with count 10 writes slot 6.
		queues[channel][(heads[channel] + counts[channel]) % QUEUE_SIZE] = value;
		counts[channel]++;
	}

	private synchronized int pop(int channel) {
		if (counts[channel] == 0) {
			return -1;
		}
		int value = queues[channel][heads[channel]];
		heads[channel] = (heads[channel] + 1) % QUEUE_SIZE;
		counts[channel]--;
		return value;
	}

	private synchronized int waiting(int channel) {
		return counts[channel];
	}

	private synchronized void clearQueues() {
		for (int i = 0; i < CHANNELS; i++) {
			heads[i] = 0;
			counts[i] = 0;
		}
		state = null;
		outCount = 0;
		outState = null;
	}

	public boolean isConnecting() {
		return status == CONNECTING;
	}

	public boolean isConnected() {
		return status == CONNECTED;
	}

	public boolean isCancelled() {
		return status == CANCELLED;
	}

	/** gives up connecting; LoadingScreen then returns to its menu */
	public synchronized void cancel() {
		if (status == CONNECTING) {
			status = CANCELLED;
		}
	}

	/** stops offering the game: the waiting acceptAndOpen ends */
	public void stopHosting() {
		L2CAPConnectionNotifier server = notifier;
		notifier = null;
		if (server != null) {
			try {
				server.close();
			} catch (IOException e) {
			}
			try {
				LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Called with true before a match against the computer or the story: the phone stops
	 * listening for a peer, so any earlier link or hosting is ended and every call is local.
	 */
	public void setLocalPlay(boolean local) {
		if (local) {
			cancel();
			stopHosting();
			close();
		}
	}

	/** the url of the device to join, from the search */
	public void selectDevice(String url) {
		this.url = url;
	}

	/** this phone's Bluetooth address, 12 hex digits */
	public String getAddress() throws IOException {
		try {
			return LocalDevice.getLocalDevice().getBluetoothAddress();
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
	}

	private void checkLink() throws IOException {
		if (isLost()) {
			throw new IOException("LINK LOST");
		}
	}

	/** true when a link was made and is gone */
	public synchronized boolean isLost() {
		// Silence is only noticed when isLost is called. More than 6000 ms since the last packet
		// loses the link.
		if (status == CONNECTED && System.currentTimeMillis() - lastHeard > TIMEOUT) {
			DebugLog.print("link: silent");
			status = LOST;
		}
		return status == LOST;
	}

	/** hands one value on a channel 1..4 to the sender */
	public void sendData(int channel, int value) throws IOException {
		checkLink();
		synchronized (this) {
			// A local game sends nothing. A lost link has already thrown in checkLink.
			if (status != CONNECTED) {
				return;
			}
			// A full queue throws instead of dropping a message.
			if (outCount == QUEUE_SIZE) {
				throw new IOException("LINK BLOCKED");
			}
			int i = (outHead + outCount) % QUEUE_SIZE;
			outChannels[i] = channel;
			outValues[i] = value;
			outCount++;
			notifyAll();
		}
	}

	/**
	 * The next value received on a channel, or -1 when none is waiting. Once the link is lost
	 * and nothing is left to read, it throws, so no loop polls a dead link for ever.
	 */
	public int readByte(int channel) throws IOException {
		if (channel < 1 || channel >= CHANNELS) {
			return -1;
		}
		int value = pop(channel);
		// A stored -1 also comes back as -1. That is why sendMessage reads channel 1 by its count.
		if (value == -1) {
			checkLink();
		}
		return value;
	}

	/** host: applies the joiner's paddle moves received since the last frame to its paddle */
	public void sendMessage(AlienController paddle) throws IOException {
		checkLink();
		if (status != CONNECTED) {
			return;
		}
		// a move can be -1, so the queue's count says when it is empty
		// moves are kept as their player sees them, so the far paddle takes them as they are
		while (waiting(1) > 0) {
			// Only the last move received this frame stays.
			paddle.move = pop(1);
		}
	}

	/** host: sends the state of this frame */
	public void deliver(AlienController[] paddles, Puck puck, Bonus[] bonuses, Record[] walls) throws IOException {
		checkLink();
		if (status != CONNECTED) {
			return;
		}
		// The packet holds 1 channel byte, 6 per paddle, 10 for the puck, 6 per bonus and 1 per
		// wall, and must fit in MTU.
		byte[] buf = new byte[MTU];
		buf[0] = (byte) STATE_CHANNEL;
		int n = writeState(buf, 1, paddles, puck, bonuses, walls);
		byte[] packet = new byte[n];
		System.arraycopy(buf, 0, packet, 0, n);
		synchronized (this) {
			// a state not sent yet is old now
			outState = packet;
			notifyAll();
		}
	}

	/** joiner: applies the newest state from the host, mirrored; false when none came */
	public boolean tryReceive(AlienController[] paddles, Puck puck, Bonus[] bonuses, Record[] walls) throws IOException {
		byte[] packet;
		synchronized (this) {
			packet = state;
			state = null;
		}
		if (packet == null) {
			checkLink();
			return false;
		}
		readState(packet, 0, paddles, puck, bonuses, walls);
		return true;
	}

	/**
	 * The state packet, little endian, in the sprites' own field units (8.8 where they keep
	 * 8.8): per paddle x (int), score and half width (bytes); the puck's x, y (ints), in-play
	 * and visible (bytes); per bonus x (int) and frames left (short); per wall its glow (byte).
	 */
	public static int writeState(byte[] buf, int i, AlienController[] paddles, Puck puck, Bonus[] bonuses, Record[] walls) {
		for (int p = 0; p < paddles.length; p++) {
			i = Resources.writeIntLE(buf, paddles[p].x, i);
			buf[i++] = (byte) paddles[p].score;
			buf[i++] = (byte) paddles[p].half;
		}
		i = Resources.writeIntLE(buf, puck.x, i);
		i = Resources.writeIntLE(buf, puck.y, i);
		buf[i++] = (byte) puck.inPlay;
		buf[i++] = (byte) puck.visible;
		for (int b = 0; b < bonuses.length; b++) {
			i = Resources.writeIntLE(buf, bonuses[b].x, i);
			i = Resources.writeShortLE(buf, bonuses[b].time, i);
		}
		for (int w = 0; w < walls.length; w++) {
			buf[i++] = (byte) walls[w].glow;
		}
		return i;
	}

	/**
	 * Applies a packet from the other end of the field: the paddles swap places (the host's
	 * paddles[1] is this phone's paddles[0]), every x becomes WIDTH - x and every y LENGTH - y,
	 * and each wall's glow goes to the wall at the mirrored place.
	 */
	public static int readState(byte[] buf, int i, AlienController[] paddles, Puck puck, Bonus[] bonuses, Record[] walls) {
		// Paddles are read from the last index down, so the host's first paddle becomes this
		// phone's last.
		for (int p = paddles.length; --p >= 0; ) {
			// A host x of 200 << 8 becomes 40 << 8 here.
			paddles[p].x = (WIDTH << 8) - Resources.readIntLE(buf, i);
			// Score and half come back as signed bytes, so only values up to 127 survive.
			paddles[p].score = buf[i + 4];
			paddles[p].half = buf[i + 5];
			i += 6;
		}
		puck.x = (WIDTH << 8) - Resources.readIntLE(buf, i);
		// Only the puck's y is mirrored along the field. Bonuses send no y.
		puck.y = (LENGTH << 8) - Resources.readIntLE(buf, i + 4);
		puck.inPlay = buf[i + 8];
		puck.visible = buf[i + 9];
		i += 10;
		for (int b = 0; b < bonuses.length; b++) {
			bonuses[b].x = (WIDTH << 8) - Resources.readIntLE(buf, i);
			bonuses[b].time = Resources.readShortLE(buf, i + 4);
			i += 6;
		}
		for (int w = 0; w < walls.length; w++) {
			Record wall = mirrorOf(walls[w], walls);
			if (wall != null) {
				wall.glow = buf[i];
			}
			i++;
		}
		return i;
	}

	/** the wall at the place of this one seen from the other end, or null */
	private static Record mirrorOf(Record wall, Record[] walls) {
		// The wall is matched with its end points in either order.
		int x1 = WIDTH - wall.x1, y1 = LENGTH - wall.y1,
			x2 = WIDTH - wall.x2, y2 = LENGTH - wall.y2;
		for (int w = 0; w < walls.length; w++) {
			Record r = walls[w];
			if ((r.x1 == x1 && r.y1 == y1 && r.x2 == x2 && r.y2 == y2)
					|| (r.x1 == x2 && r.y1 == y2 && r.x2 == x1 && r.y2 == y1)) {
				return r;
			}
		}
		return null;
	}

	/** ends the link once the messages handed over are sent (or after FLUSH_WAIT): the match is left */
	public void flush() {
		stopHosting();
		synchronized (this) {
			long end = System.currentTimeMillis() + FLUSH_WAIT;
			// Only the queued small messages and a send in progress are waited for, never a
			// pending state.
			while (status == CONNECTED && (outCount > 0 || sending)) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					break;
				}
				try {
					wait(left);
				} catch (InterruptedException e) {
				}
			}
		}
		close();
	}

	private void close() {
		L2CAPConnection conn;
		synchronized (this) {
			conn = connection;
			connection = null;
			// CANCELLED and FAILED are kept, so the screens still see how the attempt ended.
			if (status == CONNECTED || status == LOST) {
				status = IDLE;
			}
			clearQueues();
			notifyAll();
		}
		// Closing makes the reader's receive throw. connection is already null, so it ends without
		// logging.
		closeQuietly(conn);
	}

	private static void closeQuietly(L2CAPConnection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (IOException e) {
			}
		}
	}

	/** true when no peer is connected: the game is played locally */
	public boolean isLocal() {
		// A lost link still counts as not local, so the sending calls throw instead of quietly
		// doing nothing.
		return status != CONNECTED && status != LOST;
	}
}
