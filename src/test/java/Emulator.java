import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real DataStore MIDlet in MicroEmulator (headless, in this JVM), presses
 * keys on its canvas while the worker thread runs, and reads the game's fields.
 */
final class Emulator {
	/** Keys of MicroEmulator's default device. */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static DataStore midlet;
	static GameCanvas canvas;

	private Emulator() {
	}

	/** Starts the MIDlet once per JVM and waits for its canvas. */
	static void start() throws Exception {
		if (canvas != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "DataStore" });
		midlet = (DataStore) MIDletBridge.getCurrentMIDlet();
		for (int i = 0; i < 100 && canvas == null; i++) {
			canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
			Thread.sleep(50);
		}
	}

	/** Presses and releases a key, giving the worker a few ticks for each. */
	static void press(int keyCode) throws InterruptedException {
		canvas.keyPressed(keyCode);
		Thread.sleep(150);
		canvas.keyReleased(keyCode);
		Thread.sleep(150);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to timeoutMillis for the condition; fails the test if it never holds. */
	static void waitFor(String what, long timeoutMillis, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + ", state 0x" + Integer.toHexString(canvas.currentState));
			}
			Thread.sleep(20);
		}
	}

	/** Waits for a state word of currentState, e.g. 0x200010f4 for the main menu. */
	static void waitForState(int state, long timeoutMillis) throws Exception {
		waitFor("state 0x" + Integer.toHexString(state), timeoutMillis, () -> canvas.currentState == state);
	}

	/** Waits until line 0 of the shown node, its title, reads text. */
	static void waitForTitle(String text, long timeoutMillis) throws Exception {
		waitFor("title " + text, timeoutMillis, () -> GameCanvas.messages[0] != null && text.equals(GameCanvas.messages[0][0]));
	}

	/** Answers the sound question and waits through the splash screens to the main menu. */
	static void toMainMenu(boolean sound) throws Exception {
		start();
		waitForState(0x20001020, 10000);
		press(sound ? SOFT_LEFT : SOFT_RIGHT);
		waitForState(0x20000004, 15000);
		Thread.sleep(200);
		press(FIRE);
		waitForState(0x200010f4, 5000);
	}

	/** A field of GameCanvas, private ones too; static fields ignore the canvas. */
	static Object get(String name) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(canvas);
	}

	static void set(String name, Object value) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(canvas, value);
	}
}
