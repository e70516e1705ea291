import java.io.IOException;

public class BluetoothLink {
	public BluetoothLink(HockeyCanvas canvas) {
	}

	public void startConnection(int mode) {
	}

	public boolean isConnecting() {
		return false;
	}

	public boolean isConnected() {
		return false;
	}

	public boolean isCancelled() {
		return false;
	}

	public void cancel() {
	}

	public void stopHosting() {
	}

	public void setListening(boolean listening) {
	}

	public void selectDevice(String url) {
	}

	public String getAddress() throws IOException {
		return null;
	}

	public void sendData(int channel, int value) throws IOException {
	}

	public int readByte(int channel) throws IOException {
		return 0;
	}

	public void sendMessage(AlienController paddle) throws IOException {
	}

	public void deliver(AlienController[] paddles, Puck puck, Bonus[] bonuses, Record[] walls) throws IOException {
	}

	public boolean tryReceive(AlienController[] paddles, Puck puck, Bonus[] bonuses, Record[] walls) throws IOException {
		return false;
	}

	public void flush() {
	}

	public boolean hasPendingData() {
		return false;
	}

	public boolean canProceed() {
		return false;
	}
}
