/*
 * Drives the real MIDlet inside MicroEmulator's headless launcher from JUnit, keeping one running
 * instance in static fields that every test in the JVM shares. start launches once and polls until
 * the new DataStore has a worker and a canvas; press, waitFor and their variants feed keys and
 * poll state from the test thread. get and set reach GameCanvas fields by reflection, and restart
 * waits for the old worker to end before launching again.
 */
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

	/**
	 * Set by start once the new MIDlet runs; canvas is null until then, which start checks.
	 */
	static DataStore midlet;
	static GameCanvas canvas;
	static Thread worker;

	private Emulator() {
	}

	/** Starts the MIDlet once per JVM and waits for its canvas. */
	static void start() throws Exception {
		start(new String[0]);
	}

	/** Starts the MIDlet with more of MicroEmulator's options, e.g. --propertiesjad url. */
	static void start(String... options) throws Exception {
		// Later calls return at once, so every test class can call start.
		if (canvas != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		// Four fixed options, then the caller's, then the MIDlet class name last: options --rms
		// file give --rms memory --appclassloader system --rms file DataStore.
		String[] args = new String[options.length + 5];
		System.arraycopy(new String[] { "--rms", "memory", "--appclassloader", "system" }, 0, args, 0, 4);
		System.arraycopy(options, 0, args, 4, options.length);
		args[args.length - 1] = "DataStore";
		// Remembered so the poll below can't take the previous MIDlet for the new one after a
		// restart.
		DataStore last = midlet;
		Headless.main(args);
		// After an exit MicroEmulator's launcher stays current until the new MIDlet has started.
		for (int i = 0; i < 200 && canvas == null; i++) {
			Object current = MIDletBridge.getCurrentMIDlet();
			// A match needs a DataStore other than the last one and a running worker; up to 200
			// polls of 50 ms give about 10 s, after which canvas stays null.
			if (current instanceof DataStore && current != last && DataStore.workerThread != null) {
				midlet = (DataStore) current;
				canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
				worker = DataStore.workerThread;
			}
			Thread.sleep(50);
		}
	}

	/** Presses and releases a key, giving the worker a few ticks for each. */
	static void press(int keyCode) throws InterruptedException {
		// Calls the key handlers straight from the test thread; the 150 ms pauses let the worker
		// see the key held and then released.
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
				// The current state in hex tells where the game got stuck.
				throw new AssertionError("timed out waiting for " + what + ", state 0x" + Integer.toHexString(canvas.currentState));
			}
			Thread.sleep(20);
		}
	}

	/** Waits for a state word of currentState, e.g. 0x200010f4 for the main menu. */
	static void waitForState(int state, long timeoutMillis) throws Exception {
		// Compares the whole state word, so any other bit set keeps waiting.
		waitFor("state 0x" + Integer.toHexString(state), timeoutMillis, () -> canvas.currentState == state);
	}

	/** Waits until line 0 of the shown node, its title, reads text. */
	static void waitForTitle(String text, long timeoutMillis) throws Exception {
		waitFor("title " + text, timeoutMillis, () -> GameCanvas.messages[0] != null && text.equals(GameCanvas.messages[0][0]));
	}

	/** Answers the sound question and waits through the splash screens to the main menu. */
	static void toMainMenu(boolean sound) throws Exception {
		start();
		// Each screen and its soft keys are awaited before a key is pressed, so keys never reach a
		// screen that ignores them; true answers with the left soft key, false with the right.
		waitForState(0x20001020, 20000);
		waitForSoftKeys();
		press(sound ? SOFT_LEFT : SOFT_RIGHT);
		waitForState(0x20000004, 15000);
		waitForSoftKeys();
		press(FIRE);
		waitForState(0x200010f4, 5000);
	}

	/** Waits until the shown screen has queued its left soft key, so that keys reach it. */
	static void waitForSoftKeys() throws Exception {
		// Slot 8 of commandQueue non-zero is taken as the left soft key being queued.
		waitFor("the soft keys", 5000, () -> canvas.commandQueue[8] != 0 && canvas.keysEnabled);
	}

	/** Starts the MIDlet again in this JVM, as a player starts it anew; record stores are kept. */
	static void restart(String... options) throws Exception {
		// The old worker loops on while DataStore.workerThread is set, so a new start waits for it.
		worker.join(30000);
		// A worker still alive after 30 s fails the restart rather than start a second game beside
		// it.
		if (worker.isAlive()) {
			throw new AssertionError("the stopped MIDlet's worker still runs");
		}
		// Clearing canvas lets start launch again instead of returning at once.
		canvas = null;
		start(options);
	}

	/** Waits for the menu node at this offset of the menu table, shown and taking keys. */
	static void waitForNode(int offset) throws Exception {
		// A node's state is 0x20001000 with its table offset in the low bits: offset 244 gives
		// 0x200010f4, the state toMainMenu waits for.
		waitForState(0x20001000 | offset, 10000);
	}

	/** Moves the menu selection to the item labelled with this string id and selects it. */
	static void choose(int labelId) throws Exception {
		int index = 0;
		// Items start at currentNode[4], four ints each with the label first; a label not in the
		// node runs past the array and throws.
		while (canvas.currentNode[4 + index * 4] != labelId) {
			index++;
		}
		// At most currentNode[2] presses, so a selection that wraps round is still reached and the
		// loop always ends.
		for (int i = 0; i < canvas.currentNode[2] && canvas.selectedItem != index; i++) {
			press(DOWN);
		}
		if (canvas.selectedItem != index) {
			throw new AssertionError("item " + labelId + " cannot be selected");
		}
		press(FIRE);
	}

	/** A field of GameCanvas, private ones too; static fields ignore the canvas. */
	static Object get(String name) throws Exception {
		// getDeclaredField sees only fields declared in GameCanvas itself, not inherited ones.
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
