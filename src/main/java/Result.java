import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A phone found by Discovery (its connection url, name and Bluetooth address), and the row of
 * the score table that HighScoreScreen keeps for it: this phone's wins and losses against it.
 * Rows are stored as: UTF address, UTF name, int wins, int losses.
 */
public class Result {
	private String url;
	private String name;
	private String address;
	private int wins;
	private int losses;

	public Result() {
	}

	public Result(String url, String name, String address) {
		this.url = url;
		this.name = name;
		this.address = address;
	}

	/** the url to connect to the service found on the phone */
	public String getUrl() {
		return url;
	}

	/** the phone's name, or its address when it has none */
	public String getName() {
		if (name == null || name.length() == 0) {
			return address;
		}
		return name;
	}

	/** the text that stands for the phone in dialogs and in the score table */
	public String getText() {
		String text = getName();
		return (text == null) ? "" : text.toUpperCase();
	}

	/** names the phone by the address a friend's copy of the game was given (connectUrl.txt) */
	public void setAddress(String address) {
		this.name = address;
	}

	public String getAddress() {
		return address;
	}

	public void readFrom(DataInputStream in) throws IOException {
		address = in.readUTF();
		name = in.readUTF();
		wins = in.readInt();
		losses = in.readInt();
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeUTF(address == null ? "" : address);
		out.writeUTF(name == null ? "" : name);
		out.writeInt(wins);
		out.writeInt(losses);
	}

	public boolean isValid() {
		return address != null && address.length() > 0 && wins >= 0 && losses >= 0;
	}

	/** the same phone: the same Bluetooth address */
	public boolean matches(Result other) {
		return address != null && other != null && address.equalsIgnoreCase(other.address);
	}

	/** takes the newer url and name of the same phone, keeping the counts */
	public void update(Result other) {
		if (other.url != null) {
			url = other.url;
		}
		if (other.name != null && other.name.length() > 0) {
			name = other.name;
		}
	}

	/** more wins than losses ranks first; on a tie, more wins */
	public boolean isBetterThan(Result other) {
		int balance = wins - losses,
			otherBalance = other.wins - other.losses;
		if (balance != otherBalance) {
			return balance > otherBalance;
		}
		return wins > other.wins;
	}

	/** a match won against this phone */
	public void addWin() {
		wins++;
	}

	/** a match lost against this phone */
	public void addLoss() {
		losses++;
	}

	public int rowHeight(HockeyCanvas canvas) {
		return canvas.getBodyFont().createLabel("A").getLineHeight() + 4;
	}

	/**
	 * Draws the row: the name in the first labelWidth pixels (cut to fit), then "wins / losses"
	 * right aligned within the 2 * offset pixels after it; the selected row on orange.
	 */
	public int drawRow(HockeyCanvas canvas, int x, int y, int labelWidth, int offset, boolean selected) {
		Graphics g = canvas.g;
		BitmapFont font = canvas.getBodyFont();
		int height = rowHeight(canvas);
		if (selected) {
			g.setColor(0xff9f29);
			g.fillRect(x, y, labelWidth + offset * 2, height - 1);
		}
		String text = getText();
		Label label = font.createLabel(text);
		while (text.length() > 1 && label.getWidth() > labelWidth - 2) {
			text = text.substring(0, text.length() - 1);
			label = font.createLabel(text + ".");
		}
		label.draw(x + 2, y + 2, g);
		label = font.createLabel(wins + " / " + losses);
		label.draw(x + labelWidth + offset * 2 - label.getWidth() - 2, y + 2, g);
		return height;
	}
}
