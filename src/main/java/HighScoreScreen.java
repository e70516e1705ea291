/*
 * Keeps a list of Result entries, shows them as a scrolling table and stores them in the RMS store
 * "results" as one record. The constructor loads that record. addScore merges or appends the entry
 * for the current game and makes it currentScore. recordScore adds a win or loss to that entry,
 * re-sorts best first and writes the whole list back. drawScores paints onto the canvas graphics
 * and scales positions from a 240 by 300 layout to the title image, so init must load that image
 * before any drawing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class HighScoreScreen extends BaseScreen {
	private Vector scores = new Vector();
	/**
	 * The entry recordScore changes; it stays null until addScore runs.
	 */
	private Result currentScore;
	/**
	 * Index of the highlighted row.
	 */
	private int selected = 0;
	private RecordStore store;
	private Image titleImage;
	private Image upArrowImage;
	private Image downArrowImage;
	/**
	 * Index of the first visible row; drawScores adjusts it to keep selected on screen.
	 */
	private int scrollTop = 0;


	public HighScoreScreen(HockeyCanvas canvas) {
		super(canvas);

		this.currentScore = null;
		this.downArrowImage = Resources.loadImageFile("downArrowScore");
		// The up arrow is the down arrow turned 180 degrees.
		this.upArrowImage = Resources.rotateImage(downArrowImage, Sprite.TRANS_ROT180);
		
		try {
			// Passing true creates the store when it does not exist yet.
			this.store = RecordStore.openRecordStore("results", true);
			if (this.store.getNumRecords() > 0) {
				// The whole list lives in record 1: an int count followed by that many Results.
				ByteArrayInputStream byteStream = new ByteArrayInputStream(this.store.getRecord(1));
				DataInputStream dataIn = new DataInputStream(byteStream);

				try {
					int numScores = dataIn.readInt();
					for (int i=0; i<numScores; ++i) {
						Result score = new Result();
						score.readFrom(dataIn);
						// Entries that fail isValid are dropped, so the next save writes a smaller
						// count.
						if (score.isValid()) {
							this.scores.addElement(score);
						}
					}
					dataIn.close();
				} catch (IOException e) {
					DebugLog.logOnScreen("reading rs error:" + e.toString(), canvas);
				}
			}

		} catch (RecordStoreException e) {
			DebugLog.print(e.toString());
		}
	}


	/** saves the record store */
	public void saveScores() {
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);

			try {
				// Uses the same layout the constructor reads: the count first, then each entry.
				dataOut.writeInt(scores.size());
				for (int i=0; i<scores.size(); ++i) {
					((Result)scores.elementAt(i)).writeTo(dataOut);
				}

				//Record ID starts at 1
				if (this.store.getNumRecords() > 0) {
					store.setRecord(1, byteOut.toByteArray(), 0, byteOut.size());
				} else {
					store.addRecord(byteOut.toByteArray(), 0, byteOut.size());
				}


			} catch (IOException e) {
				DebugLog.logOnScreen("writing rs error:" + e.toString(), this.canvas);
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}


	public void init() {
		this.titleImage = Resources.loadImageFile("score");
		onTransition(this);
	}
	
	
	public void onTransition(BaseScreen fromScreen) {
		drawScores();
	}


	public void handleKey(int keyCode, int gameAction) {
		if (keyCode == LoadingScreen.BACK) {
			// init loads the title image again, and drawScores needs it.
			this.titleImage = null;
			parent.onTransition(this);
			return;
		}

		// With an empty list the arrows do nothing and selected stays 0.
		if ((gameAction == Canvas.DOWN || gameAction == Canvas.UP) && scores.size() > 0) {
			switch (gameAction) {
				case Canvas.UP:
					--selected;
					// UP on the first row wraps to the last row; DOWN on the last row wraps to 0.
					if (selected < 0) {
						selected = scores.size() - 1;
					}
					break;
				case Canvas.DOWN:
					++selected;
					if (selected >= scores.size()) {
						selected = 0;
					}
					break;
			}
			
			drawScores();

		}
	}


	public void addScore(Result score) {
		//Check if the score is under a existing device and replace it if it is.
		boolean replaced = false;
		for (int i=0; i<scores.size(); ++i) {
			Result oldScore = (Result)scores.elementAt(i);
			// A matching entry is updated in place and becomes currentScore, so recordScore counts
			// the win or loss on the stored entry, not on the argument.
			if (score.matches(oldScore)) {
				oldScore.update(score);
				currentScore = oldScore;
				replaced = true;
				break;
			}
		}

		if (!replaced) {
			this.scores.addElement(score);
			this.currentScore = score;
		}
		
		sortScores();
	}


	/** orders the scores best first */
	private void sortScores() {
		// After a swap, --i and break make the outer ++i return to the same i, so the new entry
		// there is compared again against every later one.
		for (int i=0; i<scores.size()-1; ++i) {
			Result leftScore = (Result)scores.elementAt(i);
			// Swaps whenever a later entry isBetterThan an earlier one, so it stops only when no
			// entry is better than any entry before it: best first.
			for (int j=i+1; j<scores.size(); ++j) {
				Result rightScore = (Result)scores.elementAt(j);
				
				if (rightScore.isBetterThan(leftScore)) {
					scores.setElementAt(rightScore, i);
					scores.setElementAt(leftScore, j);
					--i; //Re-check this position after swapping.
					break;
				}
			}
		}
	}


	public void recordScore(boolean win) {
		// Without a prior addScore there is no entry to update, so nothing is recorded or saved.
		if (currentScore == null) {
			DebugLog.print("no device to record score");
			return;
		}

		if (win) {
			currentScore.addWin();
		} else {
			currentScore.addLoss();
		}
		// A new win or loss can change the order.
		sortScores();
		
		//Record scores
		saveScores();
	}


	public void drawScores() {
		Graphics g = this.canvas.g;
		g.setColor(0x570000);
		g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());

		// The title image is centred, and all table positions below are offsets from its corner.
		int imageY = (this.canvas.getHeight() - titleImage.getHeight()) / 2;
		int imageX = (this.canvas.getWidth() - titleImage.getWidth()) / 2;
		g.drawImage(titleImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);

		Label l = this.canvas.getMenuFont().createLabel(Resources.getString(145));
		l.layout(this.canvas.getWidth(), this.canvas.getWidth(), 0, 1);
		// The label sits just above the image and is clamped to the top edge on small screens.
		int labelY = imageY - l.getHeight();
		if (labelY < 0) {
			labelY = 0;
		}
		
		l.draw(this.canvas.getWidth() / 2,
			   labelY,
			   g);

		l = this.canvas.getTitleFont().createLabel(Resources.getString(177));
		int labelY2 = imageY + scaleY(38);
		// Centred horizontally on scaled x 85 and vertically on image y 38.
		l.draw(this.canvas.scaleWidth(85) - (l.getWidth()/2),
			   labelY2 - (l.getHeight()/2),
			   g);

		int scoreTopY = scaleY(80);
		int scoreBottomY = scaleY(268);

		int scoresX = imageX + scaleX(16);
		int scoresWidth = scaleX(210);

		int scoresY = imageY + scoreTopY;
		g.setColor(0xffffff);
		g.drawLine(scoresX, scoresY, scoresX + scoresWidth, scoresY);
		g.drawLine(scoresX, imageY + scoreBottomY, scoresX + scoresWidth, imageY + scoreBottomY);
		scoresY += 4;

		

		if (scores.size() > 0) {
			//Number of scores to show
			int numRowsToDraw = (scoreBottomY - scoreTopY - 10) / ((Result)scores.elementAt(0)).rowHeight(this.canvas);
			if (numRowsToDraw > scores.size()) {
				numRowsToDraw = scores.size();
			}
			
			// Scrolls just far enough to keep selected visible: 8 rows, scrollTop 0 and selected
			// 10 give 10 - 8 + 1 = 3, so rows 3 to 10 show.
			if (this.scrollTop > selected) {
				this.scrollTop = selected;
			} else if (this.scrollTop + numRowsToDraw - 1 < selected) {
				this.scrollTop = selected - numRowsToDraw + 1;
			}

			// An arrow shows only when rows are hidden above or below.
			if (this.scrollTop > 0) {
				g.drawImage(this.upArrowImage,
						this.canvas.getWidth() / 2,
						imageY + scoreTopY - 3,
						Graphics.BOTTOM | Graphics.HCENTER);
			}
			
			int offset = scaleX(33);
			// Row labels leave an offset margin on each side of the table width.
			int labelWidth = scoresWidth - offset*2;

			for (int i=this.scrollTop; i<this.scrollTop + numRowsToDraw; ++i) {
				// drawRow returns the height it used, so each row starts below the previous one.
				scoresY += ((Result)scores.elementAt(i)).drawRow(this.canvas,
														scoresX,
														scoresY,
														labelWidth,
														offset,
														i == selected);
			}

			if (this.scrollTop + numRowsToDraw < scores.size()) {
				g.drawImage(this.downArrowImage,
						this.canvas.getWidth() / 2,
						imageY + scoreBottomY + 3,
						Graphics.TOP | Graphics.HCENTER);
			}
		}



		//Bottom bar
		this.canvas.drawBottomLabel(132, 1, 0xff5500);
		
		this.canvas.refresh();
	}


	public int scaleY(int val) {
		// Rounds val * height / 300 to the nearest integer, with an exact half rounding down. Val
		// 38 and height 320 give 12160 / 300 = 40 remainder 160, which is above 150, so 41.
		int scaledVal = (val * titleImage.getHeight()) / 300;
		if (((val * titleImage.getHeight()) % 300) > 150) {
			++scaledVal;
		}
		return scaledVal;
	}


	public int scaleX(int val) {
		// Uses the same rounding against a 240-wide layout: val 16 and width 176 give 2816 / 240 =
		// 11 remainder 176, which is above 120, so 12.
		int scaledVal = (val * titleImage.getWidth()) / 240;
		if (((val * titleImage.getWidth()) % 240) > 120) {
			++scaledVal;
		}
		return scaledVal;
	}
}
