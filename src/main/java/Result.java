import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Result {
	public Result() {
	}

	public String getUrl() {
		return null;
	}

	public String getName() {
		return null;
	}

	public String getText() {
		return null;
	}

	public void setAddress(String address) {
	}

	public void readFrom(DataInputStream in) throws IOException {
	}

	public void writeTo(DataOutputStream out) throws IOException {
	}

	public boolean isValid() {
		return false;
	}

	public boolean matches(Result other) {
		return false;
	}

	public void update(Result other) {
	}

	public boolean isBetterThan(Result other) {
		return false;
	}

	public void save() {
	}

	public void discard() {
	}

	public int rowHeight(HockeyCanvas canvas) {
		return 0;
	}

	public int drawRow(HockeyCanvas canvas, int x, int y, int labelWidth, int offset, boolean selected) {
		return 0;
	}
}
