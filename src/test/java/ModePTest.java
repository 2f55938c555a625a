/*
 * Plays mode P end to end through the emulator. A class hook points user.home at a new temporary
 * directory and starts the emulator with file record stores, and all tests then share that one
 * running MIDlet in name order. Helpers read the player out of GameCanvas.spriteSlots, drive keys
 * through the canvas, and move between screens by waiting for currentState values. newGame either
 * reaches the main menu for the first time or quits the running game, so each test starts a fresh
 * game whatever the last one left behind. place rewrites the player and cell while paused so a
 * test can start in any cell.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Mode P (mode bit 1, record store "P") played from the main menu through the real DataStore and
 * GameCanvas. The player is spriteSlots slot 0: [0] state flags, [2] anim << 16 | frame, [3] x << 16
 * | y in world units (upper floor y 36739, tunnel floor 63550).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModePTest {
	/**
	 * UPPER and TUNNEL are the exact y values that standing() accepts as ground. The digit keys
	 * are passed to keyPressed as their character codes.
	 */
	static final int UPPER = 36739, TUNNEL = 63550, KEY_1 = '1', KEY_3 = '3', KEY_7 = '7';
	/**
	 * All values are compared with currentState. newGame masks with 0xf000f000, so any game
	 * sub-state still counts as GAME: 0x20002001 & 0xf000f000 gives 0x20002000.
	 */
	static final int GAME = 0x20002000, PAUSE = 0x20001150, QUIT = 0x20001170, MENU = 0x200010f4,
			NEW_GAME_CONFIRM = 0x20001000, RESULT = 0x20001180, PLAY_AGAIN = 0x20001160;
	/**
	 * Timeout in milliseconds for every wait in this class.
	 */
	static final long LONG = 30000;
	/**
	 * Set once the main menu has been reached, so that Emulator.toMainMenu runs only once in this
	 * JVM; test a sets it too.
	 */
	static boolean started;

	/** File record stores (in a fresh home) outlive a restart of the MIDlet in this JVM. */
	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("modeptest").toString());
		// The file store lets test j read record "P" back after Emulator.restart.
		Emulator.start("--rms", "file");
	}

	static int x() {
		// The unsigned shift keeps x above 32767 positive: for spriteSlots[3] = 32768 << 16 |
		// 36739 the int is negative, yet x() still gives 32768.
		return GameCanvas.spriteSlots[3] >>> 16;
	}

	static int y() {
		return GameCanvas.spriteSlots[3] & 0xffff;
	}

	static int flags() {
		return GameCanvas.spriteSlots[0];
	}

	/** The P sub-state: 0 play, 1 game over, 2 ending. */
	static int sub() {
		// The low 12 bits of the state; GAME itself gives 0.
		return Emulator.canvas.currentState & 0xfff;
	}

	/** y of the object in spriteSlots slot 0, 7, 14 or 21. */
	static int y(int slot) {
		// Objects are 7 ints apart, so slot + 3 is that object's packed position, just as index 3
		// is for slot 0.
		return GameCanvas.spriteSlots[slot + 3] & 0xffff;
	}

	static boolean standing() {
		// The mask 0x7fc covers flag bits 2 to 10 only. Bit 0 may stay set, and so may bit 1,
		// which the walking test sees set after walking left.
		return (y() == UPPER || y() == TUNNEL) && (flags() & 0x7fc) == 0;
	}

	static int readInt(byte[] b, int at) {
		// Big-endian read. The first byte is not masked, so its sign fills the top bits; the rest
		// are masked against sign extension. Bytes 0, 0, 9, 41 give 9 * 256 + 41 = 2345.
		return b[at] << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | b[at + 3] & 0xff;
	}

	/** Holds a key until the condition holds, then lets it go. */
	static void hold(int key, String what, Emulator.Condition condition) throws Exception {
		Emulator.canvas.keyPressed(key);
		try {
			Emulator.waitFor(what, LONG, condition);
		} finally {
			// The release runs even when the wait times out, so a stuck key cannot reach the next
			// step or test.
			Emulator.canvas.keyReleased(key);
			// Gives the game time to handle the release before the caller goes on.
			Thread.sleep(200);
		}
	}

	/**
	 * A press shorter than a frame. Keys still held while a game loads reach its first tick and
	 * close the intro at once (they are kept in accumulateTicks' buffer), so the presses that start
	 * or resume a game are taps.
	 */
	static void tap(int key) throws Exception {
		Emulator.canvas.keyPressed(key);
		Emulator.canvas.keyReleased(key);
		// Gives the game time to act on the press before the caller starts waiting.
		Thread.sleep(300);
	}

	/** The intro box ("Get ready!") waits for any held key. */
	static void dismissIntro() throws Exception {
		Emulator.waitFor("intro", LONG, () -> GameCanvas.introPending);
		hold(KEY_7, "intro closed", () -> !GameCanvas.introPending);
	}

	/** Either soft key pauses once the game has queued its pause command. */
	static void pause() throws Exception {
		// A soft key pressed before this entry is queued would not pause the game.
		Emulator.waitFor("pause command", LONG, () -> Emulator.canvas.commandQueue[11] == 0x40000000);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForState(PAUSE, LONG);
	}

	/** From the game: pause, "Main menu", yes. This saves record "P". */
	static void quitToMenu() throws Exception {
		pause();
		Emulator.choose(318);
		Emulator.waitForState(QUIT, LONG);
		// FIRE answers yes on the quit prompt.
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(MENU, LONG);
	}

	/** "New game" on the main menu (confirming when a save exists), intro closed. */
	static void newGame() throws Exception {
		if (!started) {
			Emulator.toMainMenu(false);
			started = true;
		} else if ((Emulator.canvas.currentState & 0xf000f000) == GAME) {
			quitToMenu();
		}
		// livesP is -1 when no game is saved; tests a and h see it at -1 in the menu. Otherwise a
		// save exists, so "New game" is chosen by its label and the overwrite has to be confirmed.
		if (GameCanvas.livesP != -1) {
			Emulator.choose(401);
			Emulator.waitForState(NEW_GAME_CONFIRM, LONG);
		} else {
			// Without a save the selection is moved to the first item, which the FIRE tap below
			// starts.
			while (Emulator.canvas.selectedItem != 0) {
				Emulator.press(Emulator.UP);
			}
		}
		// A tap rather than a press, so the key is not held into the first tick and the intro
		// stays up until dismissIntro.
		tap(Emulator.FIRE);
		Emulator.waitForState(GAME, LONG);
		dismissIntro();
	}

	/**
	 * Puts the player, standing, at (x, y) of cell while the game is paused, sets the cell up as
	 * entering it does, and resumes. The intro shown on resume stays up until the caller holds a
	 * key, so nothing moves before.
	 */
	static void place(int cell, int x, int y) throws Exception {
		// Pausing first keeps ticks from running while the fields below are rewritten.
		pause();
		GameCanvas.currentCell = cell;
		// Only flag bit 0 is set and y is passed in as a floor value, so standing() holds right
		// away.
		GameCanvas.spriteSlots[0] = 1;
		GameCanvas.spriteSlots[2] = 4 << 16;
		GameCanvas.spriteSlots[3] = x << 16 | y;
		// -1 is the value the tests expect whenever the player is not dying.
		GameCanvas.respawnDelay = -1;
		GameCanvas.jumpSpeed = 0;
		// What entering a cell does (advanceCell): set up its objects.
		Method initSprites2 = GameCanvas.class.getDeclaredMethod("placeCellObjects");
		initSprites2.setAccessible(true);
		initSprites2.invoke(null);
		tap(Emulator.FIRE);
		Emulator.waitForState(GAME, LONG);
		// The caller's first hold closes this intro and moves the player in the same press.
		Emulator.waitFor("intro", LONG, () -> GameCanvas.introPending);
	}

	@Test
	public void a_newGameShowsTheStartMessageThenWalksJumpsAndRunsTheClock() throws Exception {
		Emulator.toMainMenu(false);
		started = true;
		// Mode bit 1 is mode P.
		assertEquals(1, GameCanvas.modeFlags);
		tap(Emulator.FIRE);
		Emulator.waitForState(GAME, LONG);
		Emulator.waitFor("Get ready!", LONG, () -> (GameCanvas.messageBoxState[2] & 5) == 5
				&& "Get ready!".equals(GameCanvas.messages[0][0]));
		// Lives are set only once the intro closes, going from -1 to 2 with a starting score of
		// 2000.
		assertEquals(-1, GameCanvas.livesP);
		assertEquals(0, GameCanvas.playTime);
		hold(KEY_7, "intro closed", () -> !GameCanvas.introPending);
		assertEquals(2, GameCanvas.livesP);
		assertEquals(0, GameCanvas.currentCell);
		assertEquals(2000, GameCanvas.scoreP);

		hold(Emulator.RIGHT, "walk right", () -> x() > 20000);
		// Walking right leaves flag bit 1 clear; walking left below sets it.
		assertEquals(0, flags() & 2);
		int playTime = GameCanvas.playTime;
		// The clock advances only once play has begun, and it has started by the time of the first
		// walk.
		assertTrue(playTime > 0);
		hold(Emulator.LEFT, "walk left", () -> x() < 15000 && (flags() & 2) != 0);
		assertTrue(GameCanvas.playTime > playTime);

		int x = x();
		// FIRE jumps straight up: flag bit 2 set, and y falling more than 2000 below UPPER because
		// y shrinks upward.
		hold(Emulator.FIRE, "jump up", () -> (flags() & 4) != 0 && y() < UPPER - 2000);
		Emulator.waitFor("landing", LONG, ModePTest::standing);
		assertEquals(UPPER, y());
		// The same x after landing shows that the FIRE jump is vertical.
		assertEquals(x, x());

		// Key 3 jumps right: of bits 1 and 3, only bit 3 is set. Key 1 jumps left with both bits
		// set.
		hold(KEY_3, "jump right", () -> (flags() & 0xa) == 8);
		Emulator.waitFor("landing", LONG, ModePTest::standing);
		assertTrue(x() > x + 5000);
		x = x();
		hold(KEY_1, "jump left", () -> (flags() & 0xa) == 0xa);
		Emulator.waitFor("landing", LONG, ModePTest::standing);
		assertTrue(x() < x - 5000);
		assertEquals(0, GameCanvas.currentCell);
	}

	@Test
	public void b_ladderLeadsDownToTheTunnelAndBackUp() throws Exception {
		newGame();
		place(2, 32768, UPPER);
		// At x 32768 in cell 2, going down ends in the tunnel with ladder bit 6 clear again.
		hold(Emulator.DOWN, "down the ladder", () -> y() == TUNNEL && (flags() & 0x40) == 0);
		assertEquals(2000, GameCanvas.scoreP);
		// Going up sets bit 6 and climbs to y 46669 or above; stepping right then leaves the
		// ladder and the player drops back to the upper floor.
		hold(Emulator.UP, "up the ladder", () -> (flags() & 0x40) != 0 && y() <= 46669);
		hold(Emulator.RIGHT, "off the ladder", () -> (flags() & 0x40) == 0);
		Emulator.waitFor("landing", LONG, ModePTest::standing);
		assertEquals(UPPER, y());
		assertTrue(x() > 36216);
		// The ladder costs no points, unlike the hole in the same cell at x 26000 (test d).
		assertEquals(2000, GameCanvas.scoreP);
	}

	@Test
	public void c_ropeCarriesThePlayerOverThePit() throws Exception {
		newGame();
		place(5, 18100, UPPER);
		// FIRE jumps from x 18100 until flag bit 10 shows the player hanging on the rope.
		hold(Emulator.FIRE, "hanging on the rope", () -> (flags() & 0x400) != 0);
		Emulator.waitFor("rope on the right", LONG, () -> GameCanvas.ropeEndX > 45000);
		// Letting go once the rope end is past x 45000 carries the player beyond the pit edge
		// checked below.
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("landing", LONG, ModePTest::standing);
		assertTrue("beyond the pit: " + x(), x() > 47331);
		// -1 shows the player landed without dying.
		assertEquals(-1, GameCanvas.respawnDelay);
		assertEquals(5, GameCanvas.currentCell);
	}

	@Test
	public void d_holeCosts100AndDropsIntoTheTunnel() throws Exception {
		newGame();
		place(2, 26000, UPPER);
		hold(Emulator.RIGHT, "falling", () -> (flags() & 0x30) != 0);
		// The 100 is taken as soon as the fall starts (flag bits 4 or 5), and nothing more is
		// taken on landing in the tunnel.
		assertEquals(1900, GameCanvas.scoreP);
		Emulator.waitFor("in the tunnel", LONG, () -> y() == TUNNEL && standing());
		assertEquals(2, GameCanvas.currentCell);
		assertEquals(1900, GameCanvas.scoreP);
	}

	@Test
	public void e_rollingObstacleHitsFor6() throws Exception {
		newGame();
		place(7, 20000, UPPER);
		hold(KEY_7, "hit", () -> GameCanvas.scoreP < 2000);
		// spriteSlots[10] is the x of the object in slot 7; the wait ends once it has rolled past
		// the player.
		Emulator.waitFor("passed", LONG, () -> GameCanvas.spriteSlots[10] >>> 16 < 15000);
		// The obstacle may hit on several ticks, so only a multiple of 6 is checked: 2000 - 1988 =
		// 12 passes.
		assertEquals(0, (2000 - GameCanvas.scoreP) % 6);
		assertEquals(UPPER, y());
		assertEquals(-1, GameCanvas.respawnDelay);
	}

	@Test
	public void f_itemAddsItsBonusAndClearsItsBit() throws Exception {
		newGame();
		place(1, 45000, UPPER);
		// Bit 0 of slot 7's flags is set while the item in cell 1 is still there.
		assertEquals(1, GameCanvas.spriteSlots[7] & 1);
		hold(Emulator.RIGHT, "item", () -> GameCanvas.uncollectedMask != -1);
		// Collecting takes the mask from -1 to ~1, clearing bit 0, and adds 100 to the score.
		assertEquals(~1, GameCanvas.uncollectedMask);
		assertEquals(2100, GameCanvas.scoreP);
		assertEquals(0, GameCanvas.spriteSlots[7] & 1);
	}

	@Test
	public void g_cellsChangeBothWaysAboveAndInTheTunnelAndWrapAt255() throws Exception {
		newGame();
		// a path that leaves the frontier cell 0 to the left above: the frontier wraps with the cell
		GameCanvas.pathExits[0] = 2;
		hold(Emulator.LEFT, "left of cell 0", () -> GameCanvas.currentCell != 0);
		// Leaving cell 0 to the left lands in cell 254, and the frontier follows it there.
		assertEquals(254, GameCanvas.currentCell);
		assertEquals(254, GameCanvas.frontierCell);
		hold(Emulator.RIGHT, "right of cell 254", () -> GameCanvas.currentCell != 254);
		assertEquals(0, GameCanvas.currentCell);
		assertEquals(UPPER, y());

		place(1, 3000, TUNNEL);
		hold(Emulator.LEFT, "tunnel left of cell 1", () -> GameCanvas.currentCell != 1);
		// In the tunnel, cells 1 and 253 are neighbours across the wrap.
		assertEquals(253, GameCanvas.currentCell);
		hold(Emulator.RIGHT, "tunnel right of cell 253", () -> GameCanvas.currentCell != 253);
		assertEquals(1, GameCanvas.currentCell);
		assertEquals(TUNNEL, y());
	}

	@Test
	public void h_livesRunOutIntoGameOverAndTheResultKeepsTheBestScore() throws Exception {
		newGame();
		place(9, 40000, UPPER);
		// An unusual score, so that the result and record 0 can be checked for it.
		GameCanvas.scoreP = 2345;
		Emulator.canvas.keyPressed(Emulator.RIGHT);
		try {
			// Holding RIGHT from x 40000 in cell 9 kills the player again and again. Each death
			// must finish with lives one lower and the game still in sub-state 0: first 1, then 0.
			for (int lives = 1; lives >= 0; lives--) {
				int left = lives;
				Emulator.waitFor("dying", LONG, () -> GameCanvas.respawnDelay > 0);
				Emulator.waitFor("respawn", LONG, () -> GameCanvas.livesP == left);
				assertEquals(0, sub());
			}
			// The third death, with no lives left, moves to sub-state 1.
			Emulator.waitFor("dying", LONG, () -> GameCanvas.respawnDelay > 0);
			Emulator.waitFor("game over", LONG, () -> sub() == 1);
		} finally {
			Emulator.canvas.keyReleased(Emulator.RIGHT);
		}
		Emulator.waitFor("Game over", LONG, () -> "Game over".equals(GameCanvas.messages[0][0]));
		Emulator.press(KEY_7);
		Emulator.waitForState(RESULT, LONG);
		assertEquals(2345, GameCanvas.bestScore);
		// Bit 0 of resultFlags is set when the score shown is the new best.
		assertEquals(1, GameCanvas.resultFlags & 1);
		assertTrue(GameCanvas.resultText, GameCanvas.resultText.contains("2345"));
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(PLAY_AGAIN, LONG);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForState(MENU, LONG);
		byte[] record = Emulator.midlet.readRecord(0);
		// Record 0 begins with byte 3, and the best score follows at bytes 1 to 4.
		assertEquals(3, record[0]);
		assertEquals(2345, readInt(record, 1));
		// After game over livesP is back to -1, meaning no saved game.
		assertEquals(-1, GameCanvas.livesP);
	}

	@Test
	public void i_lastItemStartsTheEndingThenTheResult() throws Exception {
		newGame();
		// Leaves only bit 0 uncollected, the bit that cell 1's item clears in test f, so that item
		// is the last one.
		GameCanvas.uncollectedMask = 1;
		place(1, 45000, UPPER);
		hold(Emulator.RIGHT, "last item", () -> sub() == 2);
		assertEquals(0, GameCanvas.uncollectedMask);
		boolean[] seen = new boolean[8];
		// Marks every phase value seen while the ending runs; the ending takes longer than LONG,
		// so the wait is tripled.
		Emulator.waitFor("result", LONG * 3, () -> {
			seen[GameCanvas.phase] = true;
			return Emulator.canvas.currentState == RESULT;
		});
		for (int phase = 1; phase < 8; phase++) {
			assertTrue("phase " + phase, seen[phase]);
		}
		assertEquals(255, GameCanvas.currentCell);
		// -2 while the result is up after the ending; going back to the menu sets it to -1.
		assertEquals(-2, GameCanvas.livesP);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(MENU, LONG);
		assertEquals(-1, GameCanvas.livesP);
	}

	@Test
	public void j_pauseSavesRecordPOf197BytesAndContinueAfterARestartResumesIt() throws Exception {
		newGame();
		place(17, 30000, UPPER);
		GameCanvas.livesP = 1;
		hold(Emulator.RIGHT, "walk", () -> x() > 40000);
		int cell = GameCanvas.currentCell, score = GameCanvas.scoreP, playTime = GameCanvas.playTime,
				position = GameCanvas.spriteSlots[3];
		quitToMenu();
		byte[] record = Emulator.midlet.readRecord("P");
		// 197 bytes = 1 version byte + 49 ints: 28 copied from spriteSlots (the position at int
		// 3), then 21 more. Of those, cell is at index 14 (byte 169), score at 17, playTime at 18
		// and lives at 20.
		assertEquals(197, record.length);
		assertEquals(3, record[0]);
		assertEquals(position, readInt(record, 1 + 3 * 4));
		assertEquals(cell, readInt(record, 1 + 28 * 4 + 14 * 4));
		assertEquals(score, readInt(record, 1 + 28 * 4 + 17 * 4));
		assertEquals(playTime, readInt(record, 1 + 28 * 4 + 18 * 4));
		assertEquals(1, readInt(record, 1 + 28 * 4 + 20 * 4));

		// Exit and start again: the game comes back from record "P" alone.
		Emulator.choose(405);
		Emulator.waitForNode(128);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitFor("the worker stopped", LONG, () -> DataStore.workerThread == null);
		// These fields are cleared so that the values checked after the restart can only come from
		// record "P".
		GameCanvas.currentCell = GameCanvas.scoreP = GameCanvas.playTime = GameCanvas.livesP = 0;
		GameCanvas.spriteSlots = null;
		Emulator.restart("--rms", "file");
		Emulator.toMainMenu(false);
		// The selected item is Continue (label 322, the same label ModeRTest picks to continue).
		// The FIRE tap takes it.
		assertEquals(322, Emulator.canvas.currentNode[4 + 4 * Emulator.canvas.selectedItem]);
		tap(Emulator.FIRE);
		Emulator.waitForState(GAME, LONG);
		assertEquals(cell, GameCanvas.currentCell);
		assertEquals(score, GameCanvas.scoreP);
		assertEquals(playTime, GameCanvas.playTime);
		assertEquals(1, GameCanvas.livesP);
		assertEquals(position, GameCanvas.spriteSlots[3]);
		dismissIntro();

		// Confirming "New game" over the save resets cell, score and clock to their starting
		// values.
		quitToMenu();
		Emulator.choose(401);
		Emulator.waitForState(NEW_GAME_CONFIRM, LONG);
		tap(Emulator.FIRE);
		Emulator.waitForState(GAME, LONG);
		assertEquals(0, GameCanvas.currentCell);
		assertEquals(2000, GameCanvas.scoreP);
		assertEquals(0, GameCanvas.playTime);
	}

	@Test
	public void k_scoreNeverDropsBelowZero() throws Exception {
		newGame();
		place(2, 26000, UPPER);
		GameCanvas.scoreP = 40;
		hold(Emulator.RIGHT, "falling", () -> (flags() & 0x30) != 0);
		// A fall from 40 would give -60; the score stops at 0.
		assertEquals(0, GameCanvas.scoreP);
		place(7, 20000, UPPER);
		GameCanvas.scoreP = 3;
		hold(KEY_7, "hit", () -> GameCanvas.scoreP != 3);
		// A hit from 3 would give -3; the score stops at 0.
		assertEquals(0, GameCanvas.scoreP);
	}

	@Test
	public void l_itemBitFollowsEffectTableOrderAndStaysCollected() throws Exception {
		newGame();
		place(5, 60000, UPPER);
		hold(Emulator.LEFT, "item type 4", () -> GameCanvas.uncollectedMask != -1);
		// The item in cell 5 clears mask bit 3 and adds 400. The item in cell 41 below clears bit
		// 31 and adds 100.
		assertEquals(~(1 << 3), GameCanvas.uncollectedMask);
		assertEquals(2400, GameCanvas.scoreP);
		place(41, 45000, UPPER);
		hold(Emulator.RIGHT, "item type 1", () -> GameCanvas.uncollectedMask != ~(1 << 3));
		assertEquals(~(1 << 3 | 1 << 31), GameCanvas.uncollectedMask);
		assertEquals(2500, GameCanvas.scoreP);
		place(5, 60000, UPPER);
		// A collected item stays gone when its cell is set up again; cell 4's item is still there.
		assertEquals(0, GameCanvas.spriteSlots[7] & 1);
		place(4, 60000, UPPER);
		assertEquals(1, GameCanvas.spriteSlots[7] & 1);
	}

	@Test
	public void m_guideLeadsTheWayWhenTheOptionIsOn() throws Exception {
		newGame();
		quitToMenu();
		// Labels 402, 406 and 314 open Options, then Easy mode, then toggle the guide. SOFT_RIGHT
		// leaves, FIRE confirms the lost save, and SOFT_RIGHT returns to the menu.
		assertFalse(GameCanvas.guideEnabled);
		// Options, "Easy mode", "Mode P" on, back, confirm, back to the main menu.
		Emulator.choose(402);
		Emulator.waitForNode(140);
		Emulator.choose(406);
		Emulator.waitForNode(44);
		Emulator.choose(314);
		assertTrue(GameCanvas.guideEnabled);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForNode(112);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForNode(140);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForState(MENU, LONG);
		assertEquals(-1, GameCanvas.livesP);
		newGame();

		// The guide lives in slot 21: bits 0 to 1 equal 1, with x 58188 on the upper floor of cell
		// 0. Bit 0 clears once it runs off to the right.
		assertEquals(1, GameCanvas.spriteSlots[21] & 3);
		assertEquals(58188, GameCanvas.spriteSlots[24] >>> 16);
		assertEquals(UPPER, y(21));
		Emulator.waitFor("guide runs off right", LONG, () -> (GameCanvas.spriteSlots[21] & 1) == 0);
		place(0, 63000, UPPER);
		hold(Emulator.RIGHT, "cell 1", () -> GameCanvas.currentCell == 1);
		// Entering the next cell moves the frontier on, and the guide appears again ahead of the
		// player.
		assertEquals(1, GameCanvas.frontierCell);
		assertEquals(1, GameCanvas.spriteSlots[21] & 1);
		place(1, 63000, UPPER);
		hold(Emulator.RIGHT, "cell 2", () -> GameCanvas.currentCell == 2);
		assertEquals(2, GameCanvas.frontierCell);
		// pathExits[2] = 1: the way on from cell 2 is to the right through the tunnel.
		assertEquals(1, GameCanvas.spriteSlots[21] & 3);
		assertEquals(TUNNEL, y(21));
	}
}
