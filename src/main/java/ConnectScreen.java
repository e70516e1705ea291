/*
 * Finds nearby Bluetooth devices on a worker thread, then either hands a chosen game service URL
 * to the canvas or pushes a file to the chosen device. run() picks its job from state: 0 runs
 * discoverDevices(), and 1 runs pushFile(). State 2 means an error or final message is showing,
 * and the next key returns to the parent. mode picks what init() searches for and what happens
 * with the results, so setMode and setUrl must be called before init().
 */
import java.io.IOException;

import javax.bluetooth.UUID;

public class ConnectScreen extends BaseScreen implements Runnable, LinkListener {

	/**
	 * 0 while searching, 1 while a file push runs, 2 once a message ends the screen; run() and
	 * handleKey branch on it.
	 */
	private int state;

	private int mode;

	/**
	 * Discovery calls back into this screen as its owner.
	 */
	private Discovery discovery = new Discovery(this);

	private MenuScreen2 list;

	private FileFetcher filePush;

	private int selectedIndex;

	/**
	 * Address searched directly in mode 2, with no inquiry.
	 */
	private String url;

	public ConnectScreen(HockeyCanvas canvas) {
		super(canvas);
		// The list reports choices to onSelect and calls onHide through LinkListener.
		list = new MenuScreen2(canvas, this, 157, 132);
		filePush = new FileFetcher(this);
	}

	public void onTransition(BaseScreen screen) {
	}

	public void init() {
		// Reset to 0 so the worker started below runs discoverDevices().
		state = 0;

		if (mode == 2) {
			showDialog(Resources.getString(174) + " "
					+ canvas.getShortAddress() + "...", true);
		} else {
			showDialog(Resources.getString(175), true);
		}
		// The game's service, which BluetoothLink offers.
		UUID serviceUuid = new UUID(BluetoothLink.SERVICE_UUID, false);

		try {
			switch (mode) {
			case 0:
				// OBEX Object Push service class
				discovery.search(Discovery.INQUIRY, new UUID(0x1105), Discovery.PLAIN_URL, false);
				break;
			case 1:
				// With the canvas ready, known devices are searched as well as a fresh inquiry.
				if (canvas.isReady()) {
					discovery.search(Discovery.INQUIRY | Discovery.KNOWN, serviceUuid,
							Discovery.L2CAP_URL, true);
					break;
				}
				discovery.search(Discovery.INQUIRY, serviceUuid, Discovery.L2CAP_URL, true);
				break;
			case 2:
				discovery.search(url, serviceUuid, Discovery.L2CAP_URL);
				break;
			}
		} catch (Exception e) {
			// No worker starts; state 2 makes the next key leave this screen.
			state = 2;
			onHide();
			canvas.showMessageById(164, true);
			return;
		}
		worker = new Thread(this);
		worker.start();
	}

	/**
	 * Only the soft right key acts before state 2: it cancels the push in state 1 or the search in
	 * state 0.
	 */
	public void handleKey(int keyCode, int key) {
		if (state == 2) {
			parent.onTransition(this);
			return;
		}
		if (keyCode == canvas.softRightKey) {
			if (state == 1) {
				filePush.cancel();
			} else {
				if (state == 0) {
					// Back is ignored once the search is cancelled. Otherwise it cancels the search,
					// and the discovery loop ends when isDone reports true.
					if (discovery.isCancelled()) {
						// ignore it.
						return;
					}
					showDialog(Resources.getString(163), false);
					discovery.cancel();
				}
			}
			return;

		}

	}

	/**
	 * The list only appears in modes 0 and 1, because discoverDevices() returns before showing it
	 * in mode 2.
	 */
	public void onSelect(MenuScreen2 menu, int selectedIndex, int id) {
		Result result = discovery.getDevice(selectedIndex);
		if (mode == 1) {
			canvas.getBluetooth().selectDevice(result.getUrl());
			canvas.showResult(result);
		} else {
			// Input comes back here so the soft right key can cancel the push.
			canvas.setInputListener(this);
			showDialog(Resources.getString(173) + " "
					+ result.getName() + "...", true);
			state = 1;
			// Kept for pushFile(), which runs on the new thread and looks the device up again.
			this.selectedIndex = selectedIndex;
			worker = new Thread(this);
			worker.start();
		}

	}

	public void onHide() {
		if (!canvas.isReady()) {
			canvas.drawBackground();
		}
	}

	public void run() {
		try {
			if (state == 0) {
				discoverDevices();
			} else if (state == 1) {
				pushFile();
			}
		} catch (Exception e) {
			// Any exception ends the worker with its text shown in upper case and state 2.
			canvas.showMessage(e.toString().toUpperCase(), true);
			state = 2;
		}
	}

	/**
	 * Polls every 500 ms, redrawing progress and calling discovery.update(), until isDone()
	 * reports true.
	 */
	private void discoverDevices() throws InterruptedException {
		while (true) {
			Thread.sleep(500);
			DebugLog.print("progress:" + discovery.getProgress());
			drawProgress(discovery.getProgress());
			discovery.update();
			canvas.refresh();
			if (discovery.isDone()) {
				break;
			}
		}

		if (discovery.hasFailed()) {
			state = 2;
			onHide();
			canvas.showMessageById(164, true);
			return;
		}
		// A cancelled search with no devices returns quietly to the parent after 200 ms.
		if (discovery.isCancelled() && discovery.getDeviceCount() == 0) {
			Thread.sleep(200);
			parent.onTransition(this);
			return;
		}
		// A finished search with no devices shows message 172 in mode 1 and 171 otherwise.
		if (discovery.getDeviceCount() == 0) {
			state = 2;
			onHide();
			if (mode == 1) {
				canvas.showMessageById(172, true);
			} else {
				canvas.showMessageById(171, true);
			}
			return;
		}

		// Mode 2 takes the first result, stamps it with the canvas short address and selects it
		// without a list.
		if (mode == 2) {
			Result device = discovery.getDevice(0);
			device.setAddress(canvas.getShortAddress());
			canvas.getBluetooth().selectDevice(device.getUrl());
			canvas.showResult(device);
			return;
		}
		// Rebuilt in discovery order so list indexes match getDevice() in onSelect.
		list.clearItems();
		for (int i = 0; i < discovery.getDeviceCount(); i++) {
			list.addItem(discovery.getDevice(i).getName());
		}

		list.show(canvas.getConnectMenu());

	}

	/**
	 * The push goes to the selected device's URL and carries the local Bluetooth address; progress
	 * is polled every 100 ms.
	 */
	private void pushFile() {
		try {
			filePush.start(discovery.getDevice(selectedIndex).getUrl(), canvas
					.getBluetooth().getAddress());
		} catch (IOException e1) {
			state = 2;
			onHide();
			canvas.showMessage("ERROR GETTING LOCAL URL", true);
			return;
		}

		while (!filePush.isFinished()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			drawProgress(filePush.getProgress());
			canvas.refresh();
		}

		// A cancelled push returns quietly; an error shows string 178 and the error; success calls
		// startConnect().
		if (filePush.isCancelled()) {
			parent.onTransition(this);
			return;
		}

		if (filePush.getError() != null) {
			state = 2;
			onHide();
			canvas.showMessage(Resources.getString(178) + " "
					+ filePush.getError(), true);
			return;
		}
		canvas.startConnect();
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
