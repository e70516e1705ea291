import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots ExHockeyMidlet in MicroEmulator's headless device inside the test JVM (one MIDlet per
 * JVM) and drives its canvas with the emulator's key codes.
 */
public class EmulatorHarness {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
			SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public interface Condition {
		boolean holds() throws Exception;
	}

	private static HockeyCanvas canvas;

	public static HockeyCanvas start() throws Exception {
		if (canvas == null) {
			System.setProperty("bluecove.stack", "emulator");
			Headless.main(new String[] { "--usesystemclassloader", "ExHockeyMidlet" });
			final Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
			await(new Condition() {
				public boolean holds() {
					return display.getCurrent() != null;
				}
			});
			canvas = (HockeyCanvas) display.getCurrent();
		}
		return canvas;
	}

	/** starts the MIDlet, skips the intro with a key and waits for the sound question */
	public static HockeyCanvas skipIntro() throws Exception {
		start();
		await(new Condition() {
			public boolean holds() throws Exception {
				return get(canvas, "g") != null;
			}
		});
		press(FIRE);
		await(new Condition() {
			public boolean holds() throws Exception {
				return get(canvas, "state").equals(Integer.valueOf(1));
			}
		});
		return canvas;
	}

	/** starts the MIDlet if needed, skips the intro and answers the sound question with no */
	public static HockeyCanvas toMainMenu() throws Exception {
		if (canvas == null) {
			skipIntro();
			press(SOFT_RIGHT);
		}
		awaitScreen("mainMenu");
		return canvas;
	}

	/** waits until the match runs with the puck in play */
	public static Puck awaitPlay(final HockeyGame game) throws Exception {
		final Puck puck = (Puck) get(game, "puck");
		await(new Condition() {
			public boolean holds() throws Exception {
				return screen() == game && puck.isInPlay();
			}
		});
		return puck;
	}

	public static void press(int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		sleep(100);
	}

	/** moves the highlight of the menu on screen to the item with this string id and selects it */
	public static void select(int id) throws Exception {
		int[] ids = (int[]) get(screen(), "ids");
		while (ids[((Integer) get(screen(), "selected")).intValue()] != id) {
			press(DOWN);
		}
		press(FIRE);
	}

	public static Object screen() throws Exception {
		return get(canvas, "inputListener");
	}

	/** waits until the canvas's input goes to the screen held by the given path */
	public static void awaitScreen(final String path) throws Exception {
		await(new Condition() {
			public boolean holds() throws Exception {
				return screen() != null && screen() == get(canvas, path);
			}
		});
	}

	public static void await(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			sleep(20);
		}
	}

	/** reads a field path such as "game.paddles" from private fields */
	public static Object get(Object target, String path) throws Exception {
		String[] names = path.split("\\.");
		for (int i = 0; i < names.length && target != null; i++) {
			target = field(target, names[i]).get(target);
		}
		return target;
	}

	public static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target, value);
	}

	private static Field field(Object target, String name) throws Exception {
		for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
