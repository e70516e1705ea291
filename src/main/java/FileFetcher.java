import java.io.IOException;

public class FileFetcher {
	public FileFetcher(ConnectScreen screen) {
	}

	public void start(String url, String localAddress) throws IOException {
	}

	public void start(boolean cancel) {
	}

	public boolean isFinished() {
		return false;
	}

	public int getProgress() {
		return 0;
	}

	public boolean isCancelled() {
		return false;
	}

	public String getError() {
		return null;
	}
}
