import java.io.IOException;
import java.io.OutputStream;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;

/**
 * Sends a friend's phone, by OBEX Object Push, the connectUrl.txt that its copy of the game reads
 * to find this phone: "name|address", this phone's name and its Bluetooth address. The push runs
 * on its own thread; the caller polls isFinished and getProgress.
 */
public class FileFetcher implements Runnable {
	public static final String FILE_NAME = "connectUrl.txt";
	private static final int CHUNK = 16;

	/**
	 * This starts true so that cancel on a fetcher that was never started does nothing.
	 */
	private volatile boolean finished = true;
	private volatile boolean cancelled;
	private volatile String error;
	private volatile int progress;
	private String url;
	private byte[] content;
	private ClientSession session;
	private Operation operation;

	public FileFetcher(ConnectScreen screen) {
	}

	/** starts pushing to the OBEX url this phone's name and localAddress */
	public void start(String url, String localAddress) throws IOException {
		String name = null;
		try {
			name = LocalDevice.getLocalDevice().getFriendlyName();
		} catch (Exception e) {
		}
		// The address stands in for the name when the stack gives none.
		if (name == null || name.length() == 0) {
			name = localAddress;
		}
		this.url = url;
		this.content = (name + "|" + localAddress).getBytes();
		cancelled = false;
		error = null;
		progress = 0;
		// This is cleared before the thread starts, so a poller never sees the true left from the
		// last push.
		finished = false;
		newThread(this).start();
	}

	/** the thread of the push; a test may give it its own Bluetooth stack */
	protected Thread newThread(Runnable task) {
		return new Thread(task);
	}

	/** cancels the push under way */
	public void cancel() {
		if (finished) {
			return;
		}
		cancelled = true;
		closeAll();
	}

	public boolean isFinished() {
		return finished;
	}

	public int getProgress() {
		return progress;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/** why the push failed, or null */
	public String getError() {
		return error;
	}

	public void run() {
		try {
			ClientSession s = (ClientSession) Connector.open(url);
			// Stored under the lock so that cancel, through closeAll on another thread, can close
			// the session while connect blocks.
			synchronized (this) {
				session = s;
			}
			checkCancel();
			HeaderSet reply = s.connect(null);
			if (reply.getResponseCode() != ResponseCodes.OBEX_HTTP_OK) {
				throw new IOException("CONNECT REFUSED " + reply.getResponseCode());
			}
			progress = 10;
			HeaderSet headers = s.createHeaderSet();
			headers.setHeader(HeaderSet.NAME, FILE_NAME);
			headers.setHeader(HeaderSet.TYPE, "text/plain");
			headers.setHeader(HeaderSet.LENGTH, new Long(content.length));
			Operation op = s.put(headers);
			synchronized (this) {
				operation = op;
			}
			OutputStream out = op.openOutputStream();
			for (int i = 0; i < content.length; i += CHUNK) {
				checkCancel();
				int n = Math.min(CHUNK, content.length - i);
				out.write(content, i, n);
				// Progress runs from 10 to 90. For 40 bytes the chunks end at 16, 32 and 40,
				// giving 42, 74 and 90.
				progress = 10 + 80 * (i + n) / content.length;
			}
			out.close();
			// Closing the output stream ends the PUT. Only then is the server's response code
			// final.
			int code = op.getResponseCode();
			op.close();
			if (code != ResponseCodes.OBEX_HTTP_OK) {
				throw new IOException("REFUSED " + code);
			}
			s.disconnect(null);
			progress = 100;
		} catch (Exception e) {
			// After cancel, the exception comes from closeAll and is not reported as an error.
			if (!cancelled) {
				String message = e.getMessage();
				error = (message == null) ? e.toString() : message;
			}
		} finally {
			closeAll();
			// finished is set last, after everything is closed, so a poller that sees it may start
			// a new push.
			finished = true;
		}
	}

	private void checkCancel() throws IOException {
		if (cancelled) {
			throw new IOException("cancelled");
		}
	}

	/**
	 * Abort and close are each tried on their own, since either may fail on a broken link.
	 */
	private synchronized void closeAll() {
		if (operation != null) {
			try {
				operation.abort();
			} catch (Exception e) {
			}
			try {
				operation.close();
			} catch (Exception e) {
			}
			operation = null;
		}
		if (session != null) {
			try {
				session.close();
			} catch (Exception e) {
			}
			session = null;
		}
	}
}
