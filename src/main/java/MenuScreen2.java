/*
 * Draws a centred, bordered menu of text items and reports key actions to a LinkListener. Items
 * sit in the public items Vector, and a leading ":" marks an entry as disabled: it is drawn with a
 * checkerboard and skipped by UP and DOWN. measure() sizes the box from the items and title, and
 * paint() draws it, measuring first while height is still 0. FIRE passes the selected index and
 * its stored id to listener.onSelect, and the soft right key returns to the parent.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MenuScreen2 extends BaseScreen {

	private String title;

	/**
	 * -1 means no bottom label is drawn.
	 */
	private int bottomLabelId;

	// Items prefixed with ":" are disabled.
	public Vector items;

	private int selected=0;

	private int width;

	/**
	 * 0 means not yet measured; paint() calls measure() in that case.
	 */
	private int height=0;

	/**
	 * -1 turns the marker off; otherwise the box is 12 px wider and FIRE moves the marker to the
	 * selection.
	 */
	private int marked;

	private LinkListener listener;

	/**
	 * Resource ids by item position, 20 slots; items added with addItem leave their slot
	 * unchanged.
	 */
	private int[] ids = new int[20];

	public MenuScreen2(HockeyCanvas canvas, LinkListener listener, int titleId, int bottomLabelId) {
		super(canvas);
		this.listener = listener;
		this.bottomLabelId = bottomLabelId;
		this.title = Resources.getString(titleId);
		marked = -1;
		items = new Vector();
	}

	public void init() {
		measure();
		onTransition(this);
	}

	public void addItemId(int id) {
		// The id is stored at the current size before adding, so it lands at the new item's index.
		ids[items.size()] = id;
		items.addElement(Resources.getString(id));
	}

	public void addItem(String item) {
		items.addElement(item);
	}

	public void setItemEnabled(int index, boolean enabled) {
		String item = (String)items.elementAt(index);
		// Strips any old prefix first, so repeated disabling never stacks two ":" marks.
		if (item.startsWith(":")) {
			item = item.substring(1);
		}
		if (!enabled) {
			item = ":" + item;
		}
		items.setElementAt(item, index);
	}

	public void clearItems() {
		items.removeAllElements();
	}

	public void onTransition(BaseScreen screen) {
		// Clamps the selection if the item list shrank since the last show.
		if (selected >= items.size()) {
			selected = 0;
		}

		canvas.setInputListener(this);
		// Gives the listener a chance to redraw the background before the box is painted over it.
		listener.onHide();
		if (bottomLabelId != -1) {
			canvas.drawBottomLabel(bottomLabelId, 1, 0xDD093048);
		}
		paint();
	}

	public void handleKey(int keyCode, int key) {
		if (keyCode == canvas.softRightKey) {
			if (parent != null) {
				parent.onTransition(this);
			}
			return;
		}
		// Moves wrap around and skip disabled items; with 3 items and selected 0, UP gives 2.
		if (key == Canvas.UP || key == Canvas.DOWN) {
			if (key == Canvas.UP) {
				do {
					selected--;
					if (selected < 0) {
						selected = items.size() - 1;
					}
				} while (((String) items.elementAt(selected)).startsWith(":"));
			} else if (key == Canvas.DOWN) {
				do {
					selected++;
					if (selected >= items.size()) {
						selected = 0;
					}
				} while (((String) items.elementAt(selected)).startsWith(":"));
			}
			paint();
			return;

		}
		if (key == Canvas.FIRE) {
			if (marked != -1) {
				marked = selected;
				paint();
			}
			listener.onSelect(this, selected, ids[selected]);
		}
	}

	public void measure() {
		Label label = null;
		// Width starts at half the canvas width and grows only to the widest label.
		final int MINIMUM_SIZE = canvas.getWidth() / 2;
		int width = MINIMUM_SIZE;
		// Each item adds its height plus 2; the title adds its height plus a scaled 8 gap. Two 14
		// px items with no title give 12 + 16 + 16 = 44.
		height = 12;
		int lxborder = canvas.getScaledSpacing() * 2 + 4;

		for (int i = 0; i < items.size(); i++) {
			String label_s = (String) items.elementAt(i);
			if (label_s.startsWith(":")) {
				label_s = label_s.substring(1);
			}
			label = canvas.getMenuFont().createLabel(label_s);
			label.layout(canvas.getWidth() - lxborder,
			canvas.getWidth() - lxborder, -2, 4);
			int w = label.getWidth();
			if (w > width) {
				width = w;
			}
			height += label.getHeight() + 2;
		}
		if (marked != -1) {
			width += 12;
		}

		if (title != null) {
			label = canvas.getMenuFont().createLabel(title);
			label.layout(canvas.getWidth() - lxborder, canvas.getWidth() - lxborder,
			0, 1);
			int w = label.getWidth();
			if (w > width) {
				width = w;
			}
			height += label.getHeight() + canvas.scaleHeight(8);
		}
		// The horizontal border, twice the scaled spacing plus 4, is added once after the widest
		// label is found.
		width += lxborder;
		this.width = width;
	}

	public void paint() {
		int border = 2;
		if (height == 0) {
			measure();
		}
		Graphics g = canvas.g;
		// Centres the box; with canvas height 208 and height 44 it starts at y 82.
		int y = (canvas.getHeight() - height) / 2;
		int x = (canvas.getWidth() - width) / 2;

		g.setColor(0x00FFFFFF);
		g.fillRect(x, y, width, height);
		g.setColor(0xDD093048);
		// A 2 px white frame stays visible around the inner fill.
		g.fillRect(x + border, y + border, width - (border * 2), height - (border * 2));
		int lxborder = canvas.getScaledSpacing() * 2 + (border * 2);
		int xoffset = x + lxborder / 2;
		y += 6;
		if (title != null) {
			Label label = canvas.getMenuFont().createLabel(title);
			label.layout(width - lxborder, width - lxborder, 0,
					1);
			label.draw(x + width / 2, y, g);
			y += label.getHeight() + canvas.scaleHeight(8);
		}

		Label label = canvas.getMenuFont().createLabel("M");
		boolean enabled = true;

		if (marked != -1) {
			xoffset += 12;
		}

		int selectHeight=0;

		for (int i = 0; i < items.size(); i++) {
			String label_s = (String) items.elementAt(i);
			if (label_s.startsWith(":")) {
				// enabled is reset after each hatched row, so only disabled items get the
				// checkerboard.
				enabled = false;
				label_s = label_s.substring(1);
			}
			label = canvas.getMenuFont().createLabel(label_s);
			label.layout(width - lxborder, width - lxborder,
					-2, 4);

			if (i == selected) {
				g.setColor(0xFF9F29);
				// selectHeight stays 0 here, so the highlight spans the row, inset 4 px from each
				// side.
				g.fillRect(x + 4 + selectHeight, y + selectHeight, width - 8
						- selectHeight * 2, label.getHeight() - selectHeight * 2);
			}
			if (i == marked) {
				g.setColor(0x33A0B5);
				g.fillRect(xoffset - 8, y + label.getHeight() / 2 - 2, 4, 4);
			}
			label.draw(xoffset, y, g);
			if (!enabled) {
				enabled = true;
				Resources.fillCheckerboard(g, xoffset, y, label.getWidth(), label.getHeight());
			}
			y += label.getHeight() + (border);
		}
		canvas.refresh();
	}

	public void setMarked(int markedIndex) {
		this.marked = markedIndex;
	}

}
