/*
 * Checks the send-to-a-friend push made by FileFetcher against a simulated receiving phone.
 * friend() sets up that phone once between two useNewStack calls: it serves puts on a thread from
 * onThisStack, becomes discoverable, and the pushing side finds its Object Push URL. The static
 * fields pass state across threads: push writes answer and holdMs before starting the fetcher, and
 * the Friend handler records the received name and body.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

import org.junit.BeforeClass;
import org.junit.Test;

/** Send to a friend (ConnectScreen mode 0): find an Object Push phone and push connectUrl.txt. */
public class ObexPushTest {
	/**
	 * Set once by friend() and used as the target of every push.
	 */
	static String url;
	static int answer = ResponseCodes.OBEX_HTTP_OK;
	static long holdMs;
	static String name;
	static String body;

	/** the friend's phone, on a stack of its own: answers each put with answer after holdMs */
	@BeforeClass
	public static void friend() throws Exception {
		BluetoothTest.startServer();
		BluetoothTest.useNewStack();
		final SessionNotifier server = (SessionNotifier) Connector.open("btgoep://localhost:"
				+ new UUID(0x1105).toString() + ";name=OBEX Object Push");
		BluetoothTest.onThisStack(new Runnable() {
			public void run() {
				try {
					// Accepts one session after another; the loop ends only when acceptAndOpen
					// throws, and that exception is dropped.
					while (true) {
						server.acceptAndOpen(new Friend());
					}
				} catch (Exception e) {
				}
			}
		}).start();
		// The find below must see exactly one device offering 0x1105, and its URL becomes the push
		// target.
		LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
		BluetoothTest.useNewStack();
		Discovery discovery = BluetoothTest.find(new UUID(0x1105), Discovery.PLAIN_URL);
		assertEquals(1, discovery.getDeviceCount());
		url = discovery.getDevice(0).getUrl();
	}

	/** the friend's phone: keeps what is put, and answers with answer after holdMs */
	static class Friend extends ServerRequestHandler {
		public int onPut(Operation op) {
			try {
				name = (String) op.getReceivedHeaders().getHeader(HeaderSet.NAME);
				InputStream in = op.openInputStream();
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				int c;
				// Reads byte by byte to end of stream; toString decodes the bytes with the
				// platform default charset.
				while ((c = in.read()) != -1) {
					data.write(c);
				}
				body = data.toString();
				// Delaying the response keeps the put open, so a cancel can arrive while the push
				// is still waiting.
				Thread.sleep(holdMs);
			} catch (Exception e) {
				// Any failure while reading answers internal error instead of the chosen answer.
				return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
			}
			return answer;
		}
	}

	/** pushes to the friend, who answers with answer after holdMs; cancels after cancelMs if > 0 */
	private FileFetcher push(int answer, long holdMs, long cancelMs) throws Exception {
		ObexPushTest.answer = answer;
		ObexPushTest.holdMs = holdMs;
		// newThread is overridden so the fetcher's worker runs through onThisStack rather than on
		// a plain thread.
		FileFetcher fetcher = new FileFetcher(null) {
			protected Thread newThread(Runnable task) {
				return BluetoothTest.onThisStack(task);
			}
		};
		fetcher.start(url, LocalDevice.getLocalDevice().getBluetoothAddress());
		if (cancelMs > 0) {
			Thread.sleep(cancelMs);
			fetcher.cancel();
		}
		// Polls up to 200 times at 50 ms, about ten seconds, before requiring the fetcher to have
		// finished.
		for (int i = 0; i < 200 && !fetcher.isFinished(); i++) {
			Thread.sleep(50);
		}
		assertTrue(fetcher.isFinished());
		return fetcher;
	}

	@Test
	public void pushesThisPhonesNameAndAddressAsConnectUrl() throws Exception {
		FileFetcher fetcher = push(ResponseCodes.OBEX_HTTP_OK, 0, 0);
		assertNull(fetcher.getError());
		assertFalse(fetcher.isCancelled());
		assertEquals(100, fetcher.getProgress());
		assertEquals("connectUrl.txt", name);
		LocalDevice local = LocalDevice.getLocalDevice();
		// The pushed text is this phone's friendly name, a bar and its Bluetooth address.
		assertEquals(local.getFriendlyName() + "|" + local.getBluetoothAddress(), body);
	}

	@Test
	public void backWhilePushingCancelsWithoutError() throws Exception {
		// The friend holds its answer 3000 ms and the cancel comes at 500 ms, so it lands
		// mid-push; the result is cancelled with no error.
		FileFetcher fetcher = push(ResponseCodes.OBEX_HTTP_OK, 3000, 500);
		assertTrue(fetcher.isCancelled());
		assertNull(fetcher.getError());
	}

	@Test
	public void refusedPushGivesTheError() throws Exception {
		FileFetcher fetcher = push(ResponseCodes.OBEX_HTTP_FORBIDDEN, 0, 0);
		assertFalse(fetcher.isCancelled());
		// A refusal is reported as "REFUSED " followed by the response code.
		assertEquals("REFUSED " + ResponseCodes.OBEX_HTTP_FORBIDDEN, fetcher.getError());
	}

	@Test
	public void searchFindsNoneWhereNoPhoneOffersTheService() throws Exception {
		// No device here offers 0x1106, so the search completes without failure and finds zero
		// devices.
		Discovery discovery = BluetoothTest.find(new UUID(0x1106), Discovery.PLAIN_URL);
		assertFalse(discovery.hasFailed());
		assertEquals(0, discovery.getDeviceCount());
	}
}
