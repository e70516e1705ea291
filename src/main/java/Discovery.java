import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Finds the phones that offer a service: an inquiry (or the given address), then one service
 * search per phone, one at a time. ConnectScreen's worker calls update() every 500 ms until
 * isDone(); each phone that has the service becomes a Result.
 */
public class Discovery implements DiscoveryListener {
	/** search(mode): bit 1 runs an inquiry, bit 2 adds the phones this one already knows */
	public static final int INQUIRY = 1, KNOWN = 2;
	/** search(attr): 1 the url as the record gives it (RFCOMM, OBEX), 2 an L2CAP url with the MTUs */
	public static final int PLAIN_URL = 1, L2CAP_URL = 2;

	private Vector devices = new Vector();
	private Vector results = new Vector();
	private DiscoveryAgent agent;
	private UUID uuid;
	private int urlKind;
	private boolean askNames;
	private volatile boolean inquiring;
	private volatile boolean searching;
	private volatile boolean done;
	private volatile boolean failed;
	private volatile boolean cancelled;
	private int next;
	private int searchId;
	private int ticks;

	public Discovery(ConnectScreen screen) {
	}

	/**
	 * Starts a search for phones offering uuid. mode: INQUIRY and/or KNOWN; attr: PLAIN_URL or
	 * L2CAP_URL; askNames: true asks each phone its name over the air, false takes the name
	 * the stack already has.
	 */
	public void search(int mode, UUID uuid, int attr, boolean askNames) throws Exception {
		start(uuid, attr, askNames);
		if ((mode & KNOWN) != 0) {
			// Phones that are both preknown and cached are kept once, because addDevice compares
			// addresses.
			addKnown(agent.retrieveDevices(DiscoveryAgent.PREKNOWN));
			addKnown(agent.retrieveDevices(DiscoveryAgent.CACHED));
		}
		if ((mode & INQUIRY) != 0) {
			// This is set before the call because inquiryCompleted may run on another thread
			// before startInquiry returns, and setting it afterwards would undo that.
			inquiring = true;
			if (!agent.startInquiry(DiscoveryAgent.GIAC, this)) {
				inquiring = false;
				throw new BluetoothStateException("inquiry not started");
			}
		}
	}

	/** Starts a service search on the one phone with this Bluetooth address. */
	public void search(String address, UUID uuid, int attr) throws Exception {
		start(uuid, attr, true);
		// The RemoteDevice constructor is protected, so an empty subclass is needed to build one
		// from an address.
		devices.addElement(new RemoteDevice(address) {
		});
	}

	private void start(UUID uuid, int attr, boolean askNames) throws BluetoothStateException {
		// This stops an inquiry or service search from the previous run before its lists are
		// cleared.
		cancel();
		devices.removeAllElements();
		results.removeAllElements();
		this.uuid = uuid;
		this.urlKind = attr;
		this.askNames = askNames;
		next = 0;
		ticks = 0;
		done = false;
		failed = false;
		cancelled = false;
		searching = false;
		inquiring = false;
		agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
	}

	private void addKnown(RemoteDevice[] known) {
		if (known == null) {
			return;
		}
		for (int i = 0; i < known.length; i++) {
			addDevice(known[i]);
		}
	}

	private synchronized void addDevice(RemoteDevice device) {
		for (int i = 0; i < devices.size(); i++) {
			if (((RemoteDevice) devices.elementAt(i)).getBluetoothAddress().equals(device.getBluetoothAddress())) {
				return;
			}
		}
		devices.addElement(device);
	}

	/** starts the next service search once the inquiry and the previous search are over */
	public synchronized void update() {
		ticks++;
		// Only one service search runs at a time, and none starts while the inquiry goes on.
		if (done || inquiring || searching) {
			return;
		}
		if (cancelled || next >= devices.size()) {
			done = true;
			return;
		}
		// next advances even when the search cannot start, so a failing phone is skipped and not
		// retried.
		RemoteDevice device = (RemoteDevice) devices.elementAt(next++);
		try {
			searching = true;
			searchId = agent.searchServices(null, new UUID[] { uuid }, device, this);
		} catch (Exception e) {
			// this phone is skipped
			searching = false;
			DebugLog.print("search: " + e);
		}
	}

	public boolean isDone() {
		return done;
	}

	public boolean hasFailed() {
		return failed;
	}

	/** true once cancel was asked: the results are dropped and the search winds down */
	public boolean isCancelled() {
		return cancelled;
	}

	public synchronized void cancel() {
		if (agent == null || done) {
			return;
		}
		cancelled = true;
		results.removeAllElements();
		if (inquiring) {
			agent.cancelInquiry(this);
		}
		if (searching) {
			agent.cancelServiceSearch(searchId);
		}
	}

	/** the inquiry fills the first half, by time; the service searches the rest, by phone */
	public synchronized int getProgress() {
		if (done) {
			return 100;
		}
		if (inquiring) {
			// With update every 500 ms, 12 ticks (6 s) reach the 45% cap. The bar then waits there
			// until the inquiry ends.
			int p = ticks * 4;
			return (p > 45) ? 45 : p;
		}
		if (devices.size() == 0) {
			return 50;
		}
		// The multiplication comes before the division: 3 of 4 phones searched gives 50 + 150 / 4
		// = 87.
		return 50 + 50 * next / devices.size();
	}

	public int getDeviceCount() {
		return results.size();
	}

	public Result getDevice(int i) {
		return (Result) results.elementAt(i);
	}

	public void deviceDiscovered(RemoteDevice device, DeviceClass cod) {
		addDevice(device);
	}

	public void inquiryCompleted(int discType) {
		// Only an error ends the whole discovery as failed. A completed or terminated inquiry goes
		// on to the service searches.
		if (discType == INQUIRY_ERROR) {
			failed = true;
			done = true;
		}
		inquiring = false;
	}

	public void servicesDiscovered(int transID, ServiceRecord[] records) {
		if (cancelled || records == null || records.length == 0) {
			return;
		}
		// Only the first record of a phone is used.
		String url = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		if (url == null) {
			return;
		}
		// The MTU parameters are added only when the url carries none already.
		if (urlKind == L2CAP_URL && url.indexOf("ReceiveMTU") < 0) {
			url += BluetoothLink.MTU_PARAMS;
		}
		RemoteDevice device = records[0].getHostDevice();
		String name = null;
		// The name stays null when the phone cannot be asked.
		try {
			name = device.getFriendlyName(askNames);
		} catch (Exception e) {
		}
		String address = device.getBluetoothAddress();
		// Callbacks and getDevice may run on different threads, and a phone must appear only once
		// among the results.
		synchronized (this) {
			for (int i = 0; i < results.size(); i++) {
				if (((Result) results.elementAt(i)).getAddress().equals(address)) {
					return;
				}
			}
			results.addElement(new Result(url, name, address));
		}
	}

	public void serviceSearchCompleted(int transID, int respCode) {
		// Any response code ends the search, so the next update moves on to the next phone.
		searching = false;
	}
}
