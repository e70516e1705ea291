import javax.bluetooth.UUID;

public class Discovery {
	public Discovery(ConnectScreen screen) {
	}

	public void search(int mode, UUID uuid, int attr, boolean flag) throws Exception {
	}

	public void search(String address, UUID uuid, int attr) throws Exception {
	}

	public void update() {
	}

	public boolean isDone() {
		return false;
	}

	public boolean hasFailed() {
		return false;
	}

	public boolean hasPending() {
		return false;
	}

	public void cancel() {
	}

	public int getProgress() {
		return 0;
	}

	public int getDeviceCount() {
		return 0;
	}

	public Result getDevice(int i) {
		return null;
	}
}
