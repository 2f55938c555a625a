/*
 * Plays mode R from the main menu, reading and writing GameCanvas fields by name through
 * Emulator.get and Emulator.set. Writes hold the canvas monitor, as do place, clearObjects and
 * call. press waits until the canvas is settled, so that no key is lost, and pick moves down a
 * menu to a label id. newGame cycles modeFlags to 2 and then starts a game, quitting any running
 * one first. The river is the cells array: six row slots of 7 ints each, which place and
 * clearObjects edit in place. The tests share one canvas, which the first @Before creates.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Mode R (mode bit 2, record store "R") played from the main menu through DataStore and GameCanvas. */
public class ModeRTest {
	/**
	 * Values of currentState. RAMP is the ramp-in, PLAY normal play, OVER game over and SEQUENCE
	 * the twentieth-section sequence.
	 */
	static final int MENU = 0x200010f4, RAMP = 0x2000200a, PLAY = 0x2000200b, OVER = 0x2000200c, SEQUENCE = 0x2000200e;
	static final long WAIT = 30000;

	@Before
	public void startAtMainMenu() throws Exception {
		// Only the first test opens the menu. Later tests start wherever the last one stopped, and
		// newGame copes with that.
		if (Emulator.canvas == null) {
			Emulator.toMainMenu(false);
		}
	}

	static int state() {
		return Emulator.canvas.currentState;
	}

	static int i(String field) throws Exception {
		// Read through Number so that a field of any numeric type works.
		return ((Number) Emulator.get(field)).intValue();
	}

	static boolean b(String field) throws Exception {
		return ((Boolean) Emulator.get(field)).booleanValue();
	}

	static int[] cells() throws Exception {
		return (int[]) Emulator.get("cells");
	}

	static void set(String field, Object value) throws Exception {
		synchronized (Emulator.canvas) {
			Emulator.set(field, value);
		}
	}

	static void hold(int key) {
		Emulator.canvas.keyPressed(key);
	}

	static void release(int key) {
		Emulator.canvas.keyReleased(key);
	}

	static void waitFor(String what, Emulator.Condition condition) throws Exception {
		Emulator.waitFor(what, WAIT, condition);
	}

	static boolean inGame() {
		// The mask keeps the top nibble of each half: any 0x2000200x state is in a game.
		return (state() & 0xf000f000) == 0x20002000;
	}

	/** Presses a key once no state change or loader is pending, so that the press is not lost. */
	static void press(int key) throws Exception {
		// Settled means the top nibble is 2, the game is not busy, and no loader is queued or
		// still running.
		waitFor("a settled state", () -> (state() & 0xf0000000) == 0x20000000 && !b("busy") && !Emulator.canvas.loaderPending
				&& (Emulator.canvas.loaderThread == null || !Emulator.canvas.loaderThread.isAlive()));
		Emulator.press(key);
	}

	/** Moves the menu selection down to the item with the label (a string id) and picks it. */
	static void pick(int label) throws Exception {
		// The wait condition itself presses DOWN on each poll until the selected item's label
		// matches. Labels sit at 4 + 4 * item in currentNode. A label missing from the menu ends
		// in a timeout.
		waitFor("menu item " + label, () -> {
			GameCanvas c = Emulator.canvas;
			if (c.currentNode[4 + c.selectedItem * 4] == label) {
				return true;
			}
			press(Emulator.DOWN);
			return false;
		});
		press(Emulator.FIRE);
	}

	/** From a game: pause, "Main menu", yes; the game is saved to record "R". */
	static void quitToMenu() throws Exception {
		pause(Emulator.SOFT_LEFT);
		pick(318);
		Emulator.waitForTitle("Quit to menu?", WAIT);
		press(Emulator.SOFT_LEFT);
		// The main menu alone is not enough: the save to record "R" must also have finished.
		waitFor("the save and the main menu", () -> !b("savePending") && state() == MENU);
	}

	/** Either soft key pauses once the game has queued its soft-key commands. */
	static void pause(int softKey) throws Exception {
		waitFor("the pause menu", () -> {
			// The soft key is pressed again on every poll while the game is showing its commands,
			// until the pause menu (node 336, state 0x20001150) appears.
			if (inGame() && Emulator.canvas.commandQueue[11] == 0x40000000) {
				Emulator.press(softKey);
			}
			return Emulator.canvas.nodeOffset == 336 && state() == 0x20001150;
		});
		Emulator.waitForTitle("Paused", WAIT);
	}

	/** Picks mode R in the main menu and starts a new game; returns once the ramp-in runs. */
	static void newGame() throws Exception {
		if (inGame()) {
			quitToMenu();
		}
		Emulator.waitForState(MENU, WAIT);
		Emulator.waitForTitle("Main menu", WAIT);
		// LEFT cycles the mode on the main menu until mode bit 2 is chosen.
		while (i("modeFlags") != 2) {
			press(Emulator.LEFT);
		}
		pick(401);
		// An array, so that the lambda can update the time of the last retry.
		long[] last = { System.currentTimeMillis() };
		waitFor("the ramp-in", () -> {
			// State 0x20001000 with node 0 is the overwrite prompt shown when a save exists.
			if (state() == 0x20001000 && Emulator.canvas.nodeOffset == 0) {
				press(Emulator.SOFT_LEFT); // "Saved game will be lost. Continue?"
			} else if (state() == MENU && System.currentTimeMillis() - last[0] > 3000) {
				press(Emulator.FIRE); // a press in the main menu is now and then lost
				last[0] = System.currentTimeMillis();
			}
			return state() == RAMP || state() == PLAY;
		});
	}

	/** Waits for play (state 11) and skips the start message with a key that does nothing else. */
	static void skipStartMessage() throws Exception {
		Emulator.waitForState(PLAY, WAIT);
		waitFor("the start message to close", () -> {
			if (b("showStartMessage")) {
				Emulator.press('0');
			}
			return !b("showStartMessage");
		});
	}

	static void play() throws Exception {
		newGame();
		skipStartMessage();
	}

	/** Clears the objects of all rows but boundary rows. */
	static void clearObjects() throws Exception {
		synchronized (Emulator.canvas) {
			int[] c = cells();
			// Slots start at 0, 7 and so on up to 35. Rows whose object is already gone (bit 3)
			// and boundary rows (kind 6) are left alone. The others get bit 3 set and bits 8 to 15
			// cleared.
			for (int o = 0; o < 42; o += 7) {
				if ((c[o] & 8) == 0 && (c[o] & 7) != 6) {
					c[o] = c[o] & ~0xff00 | 8;
				}
			}
		}
	}

	/**
	 * Puts a live object of the kind into the row whose top is at lo..hi px, at x (8.8, 4 px a
	 * unit); objects of kinds 0-2 get the wait 157 (never move). The other rows' objects are
	 * cleared. Returns the slot.
	 */
	static int place(int kind, int lo, int hi, int x) throws Exception {
		int[] slot = { -1 };
		waitFor("a row at y " + lo + ".." + hi, () -> {
			synchronized (Emulator.canvas) {
				int[] c = cells();
				for (int s = 0; s < 42; s += 7) {
					// Row top in pixels from the 8.8 y: 8192 * 14 / 32 = 3584, and 3584 >> 8 = 14,
					// so the top is 15 + 14 = 29.
					int top = 15 + (c[s + 2] * 14 / 32 >> 8);
					if (top >= lo && top <= hi && (c[s] & 7) != 6) {
						clearObjects();
						// Keeps bits 6 to 7, clears bit 3 so the object is live, and sets the
						// kind. For kinds 0 to 2 it also puts 0x9d, which is 157, into bits 8 to
						// 15.
						c[s] = c[s] & 0xc0 | kind | (kind <= 2 ? 0x9d00 : 0);
						c[s + 1] = x;
						slot[0] = s;
						return true;
					}
				}
				return false;
			}
		});
		return slot[0];
	}

	/** The row kind/colour/island bits and width for each row number of the current section. */
	static void recordRows(Map<Integer, Integer> rows, int sections, int lives, int upto) throws Exception {
		waitFor("rows 1.." + upto + " of section " + sections + " with " + lives + " lives", () -> {
			synchronized (Emulator.canvas) {
				int[] c = cells();
				if (i("levelCount") == sections && i("lives") == lives && i("introPhase") < 0) {
					// Walks six slots back from lastSlot: adding 35 mod 42 steps back one slot, so
					// 0 gives 35, then 28. Each slot is k rows before sectionRow. Rows are only
					// recorded outside the intro and with the expected section and lives.
					for (int k = 0, s = i("lastSlot"); k < 6; k++, s = (s + 35) % 42) {
						int row = i("sectionRow") - k;
						if (row >= 1) {
							// Kind, colour and island bits (mask 0xc7) in the high byte, and the
							// width from c[s + 3] in the low byte.
							rows.put(row, (c[s] & 0xc7) << 8 | c[s + 3]);
						}
					}
				}
			}
			for (int row = 1; row <= upto; row++) {
				if (!rows.containsKey(row)) {
					return false;
				}
			}
			return true;
		});
	}

	/** Skips rows of the section up to about row n, an even number of them, as rows alternate. */
	static void skipRowsTo(int n) throws Exception {
		synchronized (Emulator.canvas) {
			int row = i("sectionRow");
			// Subtraction binds before &, so the jump is (n - row) rounded down to even. From row
			// 5 with n 28, 23 & ~1 = 22, giving row 27.
			Emulator.set("sectionRow", row + (n - row & ~1));
		}
	}

	static Object call(String method) throws Exception {
		// Private methods are reached through reflection and run under the canvas monitor.
		Method m = GameCanvas.class.getDeclaredMethod(method);
		m.setAccessible(true);
		synchronized (Emulator.canvas) {
			return m.invoke(Emulator.canvas);
		}
	}

	@Test
	public void newGameRampsInWithThePlayerHiddenThenShowsTheStartMessage() throws Exception {
		newGame();
		Emulator.waitForState(RAMP, WAIT);
		// deathTimer is -1 during the ramp-in and 0 once play starts. The speed is 960 during the
		// ramp and 640 in play.
		assertEquals(-1, i("deathTimer"));
		waitFor("the ramp speed", () -> i("scrollSpeed") == 960);
		Emulator.waitForState(PLAY, WAIT);
		assertTrue(i("sectionRow") >= 5);
		assertEquals(0, i("deathTimer"));
		assertEquals(640, i("scrollSpeed"));
		assertTrue(b("showStartMessage"));
		waitFor("the start message text", () -> "Get ready!".equals(GameCanvas.messages[0][0]));
		int y = cells()[2];
		Thread.sleep(500);
		// The river y must not change while the start message is up.
		assertEquals("the river waits for the start message", y, cells()[2]);
		skipStartMessage();
		waitFor("the river to move", () -> cells()[2] != y);
		assertTrue(i("fuelLevel") > 790);
	}

	@Test
	public void arrowsSteerAndChangeTheSpeed() throws Exception {
		play();
		set("invincible", true);
		int x = i("playerPosX");
		hold(Emulator.RIGHT);
		waitFor("steering right", () -> i("playerPosX") > x && i("steerDir") == 1);
		release(Emulator.RIGHT);
		int right = i("playerPosX");
		// Steering moves the player in steps of 128 units.
		assertEquals(0, (right - x) % 128);
		hold(Emulator.LEFT);
		waitFor("steering left", () -> i("playerPosX") < right && i("steerDir") == -1);
		release(Emulator.LEFT);
		waitFor("straight on", () -> i("steerDir") == 0);

		hold(Emulator.UP);
		// UP gives 1280 and DOWN gives 320; either one, released, goes back to 640.
		waitFor("full speed", () -> i("scrollSpeed") == 1280);
		release(Emulator.UP);
		waitFor("normal speed", () -> i("scrollSpeed") == 640);
		hold(Emulator.DOWN);
		waitFor("slowest speed", () -> i("scrollSpeed") == 320);
		release(Emulator.DOWN);
		waitFor("normal speed", () -> i("scrollSpeed") == 640);
	}

	@Test
	public void aShotDestroysAnObjectAndScores() throws Exception {
		play();
		set("score", 100);
		// A kind-2 object 256 units left of the player in a row near the player. A shot scores 30,
		// marks the slot with bit 3 and costs no life.
		int slot = place(2, 44, 58, i("playerPosX") - 256);
		press(Emulator.FIRE);
		waitFor("the hit", () -> i("score") == 130);
		assertTrue((cells()[slot] & 8) != 0);
		assertEquals(3, i("lives"));
	}

	@Test
	public void scoringPastTenThousandGivesAnExtraLife() throws Exception {
		play();
		set("score", 9990);
		place(2, 44, 58, i("playerPosX") - 256);
		press(Emulator.FIRE);
		// 9990 + 30 crosses 10000, giving a fourth life and the next threshold at 20000.
		waitFor("the hit", () -> i("score") == 10020);
		assertEquals(4, i("lives"));
		assertEquals(20000, i("nextLifeScore"));
	}

	@Test
	public void fuelRunsDownAndAFuelObjectRefillsItUpTo819() throws Exception {
		play();
		int fuel = i("fuelLevel");
		waitFor("fuel to run down", () -> i("fuelLevel") < fuel - 5);
		set("fuelLevel", 700);
		int[] most = { 0 };
		// A kind-5 object in the player's row refills the fuel. The highest level seen is kept,
		// because fuel keeps draining after the peak, and it must reach exactly 819.
		place(5, 66, 70, i("playerPosX"));
		waitFor("a full tank", () -> {
			most[0] = Math.max(most[0], i("fuelLevel"));
			return most[0] >= 819;
		});
		Thread.sleep(300);
		assertEquals(819, Math.max(most[0], i("fuelLevel")));
		assertFalse(b("dying"));
		assertEquals(3, i("lives"));
	}

	@Test
	public void crashingIntoAnObjectTheBankOrRunningDryCostsALife() throws Exception {
		play();
		int slot = place(0, 70, 74, i("playerPosX"));
		waitFor("the crash", () -> b("dying"));
		// hitObject records the slot that was hit. The ramp-in that follows resets fuel to 819 and
		// x to 0xf00.
		assertEquals(slot, i("hitObject"));
		Emulator.waitForState(RAMP, WAIT);
		assertEquals(2, i("lives"));
		assertEquals(819, i("fuelLevel"));
		assertEquals(0xf00, i("playerPosX"));

		skipStartMessage();
		clearObjects();
		hold(Emulator.LEFT);
		waitFor("the bank", () -> b("dying"));
		release(Emulator.LEFT);
		// Steering left with the rows cleared crashes into the left bank, at x between 24 and 48
		// pixels.
		assertTrue("crashed at x " + i("playerX"), i("playerX") <= 48 && i("playerX") >= 24);
		Emulator.waitForState(RAMP, WAIT);
		assertEquals(1, i("lives"));

		skipStartMessage();
		set("fuelLevel", 3);
		waitFor("running dry", () -> b("dying"));
		Emulator.waitForState(RAMP, WAIT);
		assertEquals(0, i("lives"));
		assertEquals(819, i("fuelLevel"));
	}

	@Test
	public void aBankStopsThePlayerOnlyAtItsEdge() throws Exception {
		play();
		clearObjects();
		int[] c = cells();
		int narrowest = 0;
		for (int s = 0; s < 42; s += 7) {
			// For each row slot, 4 * (16 - the smaller of ints 3 and 4); the largest of these is
			// kept. playerPosX is in 1/64 pixel, hence the shifts by 6.
			narrowest = Math.max(narrowest, 4 * (16 - Math.min(c[s + 3], c[s + 4])));
		}
		set("invincible", true);
		set("playerPosX", 100 << 6);
		waitFor("the right bank", () -> b("dying"));
		set("dying", false);
		set("playerPosX", (narrowest + 2) << 6);
		// dying is cleared both before and after a pause, so a crash flagged during the move is
		// dropped and only a crash at the new x counts.
		Thread.sleep(400);
		set("dying", false);
		Thread.sleep(400);
		assertFalse("no crash in open water at x " + (narrowest + 2), b("dying"));
		set("playerPosX", 20 << 6);
		waitFor("the left bank", () -> b("dying"));
	}

	@Test
	public void afterADeathTheRiverRepeatsFromTheLastBoundaryRow() throws Exception {
		play();
		set("invincible", true);
		hold(Emulator.UP);
		try {
			// Moves near row 28, so that rows 1 to 10 of section 1 are recorded with a boundary
			// already committed.
			skipRowsTo(28);
			Map<Integer, Integer> before = new HashMap<>();
			recordRows(before, 1, 3, 10);
			// After a death the river is rebuilt from this mark. The rows recorded with 2 lives
			// must match those recorded with 3.
			assertEquals(i("pendingMark"), i("lastMark"));
			set("invincible", false);
			set("fuelLevel", 0);
			waitFor("the life lost", () -> i("lives") == 2);
			set("invincible", true);
			skipStartMessage();
			hold(Emulator.UP);
			Map<Integer, Integer> after = new HashMap<>();
			recordRows(after, 1, 2, 10);
			for (int row = 1; row <= 10; row++) {
				assertEquals("row " + row, before.get(row), after.get(row));
			}
		} finally {
			release(Emulator.UP);
		}
	}

	@Test
	public void passingABoundaryRowCountsASection() throws Exception {
		play();
		set("invincible", true);
		skipRowsTo(30);
		// Skipping to row 30 brings on a boundary row: kind 6 in the low nibble, at x 3072 with
		// int 3 equal to 4.
		waitFor("the boundary row", () -> i("pendingSections") == 1);
		int[] c = cells();
		int boundary = 0;
		while ((c[boundary] & 15) != 6) {
			boundary += 7;
		}
		assertEquals(3072, c[boundary + 1]);
		assertEquals(4, c[boundary + 3]);
		// Passing it counts a section, clears the pending count and commits the mark, with
		// savedProgressR taking checkpointFuel.
		waitFor("the section passed", () -> i("levelCount") == 1);
		assertEquals(1, i("sectionCount"));
		assertEquals(0, i("pendingSections"));
		assertEquals(i("pendingMark"), i("lastMark"));
		assertEquals(i("checkpointFuel"), i("savedProgressR"));
		assertTrue(b("checkpointDarkSection"));
	}

	@Test
	public void theTwentiethSectionPlaysTheSequenceAndRefuels() throws Exception {
		play();
		set("invincible", true);
		set("sectionCount", 19);
		skipRowsTo(30);
		waitFor("the sequence to be set up", () -> i("introPhase") == 0);
		assertTrue(Emulator.midlet.getString(358).startsWith(GameCanvas.messages[1][0]));
		set("fuelLevel", 400);
		Emulator.waitForState(SEQUENCE, 60000);
		assertEquals(20, i("sectionCount"));
		waitFor("the face and text", () -> i("introPhase") == 3);
		assertTrue(i("fuelLevel") < 400);
		press(Emulator.FIRE);
		waitFor("the refuel", () -> i("introPhase") >= 5);
		assertEquals(819, i("fuelLevel"));
		Emulator.waitForState(PLAY, 60000);
		assertEquals(-1, i("introPhase"));
		// After the sequence levelCount is 1 and introPhase is back to -1.
		assertEquals(1, i("levelCount"));
	}

	@Test
	public void gameOverShowsTheResultAndKeepsTheBestScoreInRecord0() throws Exception {
		play();
		// 1000 above the stored best, so this game must become the new best. Zero lives and zero
		// fuel end the game on the next death.
		int best = i("bestScoreR") + 1000;
		set("score", best);
		set("lives", 0);
		set("fuelLevel", 0);
		Emulator.waitForState(OVER, WAIT);
		waitFor("the game-over message", () -> "Game over".equals(GameCanvas.messages[0][0]));
		waitFor("the result", () -> {
			if (state() == OVER) {
				// FIRE is pressed while in OVER until the result node (384) appears.
				press(Emulator.FIRE);
			}
			return Emulator.canvas.nodeOffset == 384;
		});
		Emulator.waitForTitle("Game over", WAIT);
		assertEquals(best, i("bestScoreR"));
		DataStore m = Emulator.midlet;
		assertEquals(m.getString(315) + "\n" + m.getString(361) + " " + best + "\n" + m.getString(355) + " 0", GameCanvas.resultText);
		press(Emulator.FIRE);
		Emulator.waitForTitle("Play again?", WAIT);
		press(Emulator.SOFT_RIGHT);
		Emulator.waitForState(MENU, WAIT);
		waitFor("record 0", () -> {
			byte[] r = Emulator.midlet.readRecord(0);
			// Record 0 is 14 bytes, with mode R's best score as the int at byte 9. savedProgressR
			// goes back to -1 once the game has ended.
			return r != null && r.length == 14 && readInt(r, 9) == best;
		});
		assertEquals(-1, i("savedProgressR"));
	}

	static int readInt(byte[] b, int at) {
		// Unlike ModePTest, the first byte is masked too; the result is the same int.
		return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | b[at + 3] & 255;
	}

	@Test
	public void mainMenuFromPauseSavesRecordRAndContinueResumesIt() throws Exception {
		play();
		// Waits until a row has been committed, so that the save holds real progress.
		waitFor("a committed row", () -> i("savedProgressR") != -1);
		set("score", 4321);
		set("lives", 2);
		quitToMenu();
		int[] c = cells().clone();
		byte[] r = DataStore.readRecord("R");
		assertNotNull(r);
		// 274 bytes = 1 version byte, 42 cell ints (bytes 1 to 168), 22 ints from byte 169 with
		// booleans stored as 1 or 0, one byte at 257, then ints at 258, 262, 266 and 270.
		assertEquals(274, r.length);
		assertEquals(3, r[0]);
		for (int k = 0; k < 42; k++) {
			assertEquals("cells[" + k + "]", c[k], readInt(r, 1 + 4 * k));
		}
		String[] ints = { "sectionRow", "nextSlot", "lastSlot", "islandMode", "playerPosX", "playerPosY", "alternate", "lastRowWidth",
				"deathTimer", "hitObject", "dying", "baseIndex", "darkSection", "score", "fuelLevel", "introPhase", "introTimer",
				"pendingSections", "gameState", "lastMark", "pendingMark", "sectionCount" };
		int[] values = new int[ints.length];
		for (int k = 0; k < ints.length; k++) {
			Object v = Emulator.get(ints[k]);
			values[k] = v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
			assertEquals(ints[k], values[k], readInt(r, 169 + 4 * k));
		}
		assertEquals(b("checkpointDarkSection") ? 1 : 0, r[257]);
		assertEquals(i("startingScore"), readInt(r, 258));
		assertEquals(i("levelCount"), readInt(r, 262));
		assertEquals(i("lives"), readInt(r, 266));
		assertEquals(i("savedProgressR"), readInt(r, 270));
		int score = i("score"), lives = i("lives");
		// Play may score more between the set and the save, so only a lower bound is checked.
		assertTrue(score >= 4321);

		// what a new start reads back from the record
		set("cells", new int[42]);
		set("score", 0);
		set("lives", 3);
		set("fuelLevel", 0);
		set("playerPosX", 0);
		call("loadState");
		assertArrayEquals(c, cells());
		for (int k = 0; k < ints.length; k++) {
			Object v = Emulator.get(ints[k]);
			assertEquals(ints[k], values[k], v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue());
		}
		assertEquals(lives, i("lives"));
		assertEquals(i("savedProgressR"), readInt(r, 270));

		// continue (a held key may skip the start message)
		Emulator.waitForTitle("Main menu", WAIT);
		pick(322);
		Emulator.waitForState(PLAY, WAIT);
		assertEquals(score, i("score"));
		assertEquals(lives, i("lives"));
		// values[20] is pendingMark, the twenty-first name in the list.
		assertEquals(values[20], i("pendingMark"));
		skipStartMessage();
		waitFor("the river to move on", () -> cells()[2] != c[2]);
	}

	@Test
	public void restartFromThePauseMenuStartsAgainWithThreeLives() throws Exception {
		play();
		set("score", 500);
		set("lives", 1);
		pause(Emulator.SOFT_RIGHT);
		pick(408);
		// A restart from the pause menu gives 3 lives and a score of 1.
		waitFor("the restart", () -> i("lives") == 3 && i("score") == 1 && (state() == RAMP || state() == PLAY));
		skipStartMessage();
	}

	/** Main menu, Options, Easy mode, Mode R: toggles setting 6 and confirms the lost save. */
	static void toggleOption6() throws Exception {
		boolean was = b("easyMode");
		Emulator.waitForState(MENU, WAIT);
		pick(402);
		Emulator.waitForTitle("Options", WAIT);
		pick(406);
		Emulator.waitForTitle("Easy mode", WAIT);
		pick(315);
		assertEquals(!was, b("easyMode"));
		press(Emulator.SOFT_RIGHT);
		// Leaving the option asks to confirm the lost save (node 112). The waits then let the
		// requested reload finish at each screen.
		waitFor("the confirm", () -> Emulator.canvas.nodeOffset == 112);
		press(Emulator.SOFT_LEFT);
		Emulator.waitForTitle("Options", WAIT);
		waitFor("the reload", () -> !b("reloadRequested") && state() == 0x2000108c);
		press(Emulator.SOFT_RIGHT);
		Emulator.waitForTitle("Main menu", WAIT);
		waitFor("the reload", () -> !b("reloadRequested") && state() == MENU);
		assertEquals(!was, b("easyMode"));
		// Setting 6 holds the flag as 1 or 0.
		assertEquals(!was ? 1 : 0, Emulator.midlet.getSetting(6));
	}

	@Test
	public void option6UsesTheSecondSpriteSetAndTable11AndObjectsOnlyScore() throws Exception {
		if (inGame()) {
			quitToMenu();
		}
		toggleOption6();
		try {
			play();
			assertArrayEquals(new byte[] { 12, 8, 12, 8, 12, 8, 12, 6, 16, 12, 8, 12, 32, 11, 0, 0 }, (byte[]) Emulator.get("sizeTable"));
			int slot = place(0, 30, 44, 100 << 6);
			Image screen = Image.createImage(128, 128);
			int[] rgb = new int[1];
			synchronized (Emulator.canvas) {
				// Paints one frame off screen under the monitor and samples the pixel 2 px inside
				// the object's drawn corner (slot ints 5 and 6).
				Emulator.canvas.paint(screen.getGraphics());
				int[] c = cells();
				screen.getRGB(rgb, 0, 1, c[slot + 5] + 2, c[slot + 6] + 2, 1, 1);
			}
			assertEquals("drawn with slot 21", 0xc00000, rgb[0] & 0xffffff);

			set("score", 100);
			slot = place(0, 70, 74, i("playerPosX"));
			int s = slot;
			waitFor("the touch", () -> (cells()[s] & 8) != 0);
			// With the option on, touching a kind-0 object adds 60, removes it and costs no life.
			assertEquals(160, i("score"));
			Thread.sleep(300);
			assertFalse(b("dying"));
			assertEquals(PLAY, state());
			assertEquals(3, i("lives"));
			quitToMenu();
		} finally {
			// Quits and toggles back even when an assertion fails, so later tests run with the
			// option as before.
			if (inGame()) {
				quitToMenu();
			}
			toggleOption6();
		}
	}
}
