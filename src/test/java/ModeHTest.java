/*
 * Plays mode H end to end against the running MIDlet, reading and writing GameCanvas fields by
 * reflection to set up a spot and check the outcome. play(n) steers any in-game state into a fresh
 * level n by forcing a time-out restart, so each test starts from known score, lives and position.
 * put, hold and standing move the player and wait out the worker's ticks; writes the worker also
 * reads are made while holding the canvas's monitor. Tests run in name order and share one game,
 * each leaving it where the next can pick up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Mode H (mode bit 4, record store "H") through the real DataStore and GameCanvas: each test starts
 * a level (new game from the main menu, or a restart through the time bar), may put the player in a
 * spot, and then drives the game with keys. Records: 0 player, 12 beam, 24 dynamite, 36 the one to
 * rescue, 48 item, 60/72/84 enemies; positions x << 16 | y, 256 units a tile, 1280 a band.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModeHTest {
	/**
	 * 30 s, the wait allowed for any condition in these tests.
	 */
	static final int T = 30000;
	static final int MAIN_MENU = 0x200010f4;

	@BeforeClass
	public static void toMainMenu() throws Exception {
		Emulator.toMainMenu(false);
	}

	// ---- helpers ----

	static Object get(String name) throws Exception {
		return Emulator.get(name);
	}

	static int i(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		Emulator.set(name, value);
	}

	static int[] ent() throws Exception {
		return (int[]) get("entities");
	}

	static int[] pv() throws Exception {
		return (int[]) get("playerValues");
	}

	static int[] level() throws Exception {
		return (int[]) get("levelBlocks");
	}

	static int[][] walls() throws Exception {
		return (int[][]) get("barriers");
	}

	static boolean inGame() {
		// In game when the top nibble of each 16-bit half matches; the low 12 bits then hold the
		// mode H state.
		return (Emulator.canvas.currentState & 0xF000F000) == 0x20002000;
	}

	/** The H state 20..26 while in game, else -1. */
	static int state() {
		return inGame() ? Emulator.canvas.currentState & 0xFFF : -1;
	}

	static int x() throws Exception {
		// x sits in the high 16 bits of entities[4], y in the low: 1280 << 16 | 2559 gives x 1280,
		// y 2559.
		return ent()[4] >> 16 & 0xFFFF;
	}

	static int y() throws Exception {
		return ent()[4] & 0xFFFF;
	}

	static int anim() throws Exception {
		// The high half of entities[2]: 0x20000 is anim 2, 65536 anim 1.
		return ent()[2] >> 16;
	}

	static void waitFor(String what, Emulator.Condition condition) throws Exception {
		Emulator.waitFor(what, T, condition);
	}

	/** Holds key until the condition holds. */
	static void hold(int key, String what, Emulator.Condition condition) throws Exception {
		// The key stays down across many ticks until the condition holds; finally releases it even
		// on a timeout, then waits 200 ms so the release is seen.
		Emulator.canvas.keyPressed(key);
		try {
			waitFor(what, condition);
		} finally {
			Emulator.canvas.keyReleased(key);
			Thread.sleep(200);
		}
	}

	/** Puts the player at (x, y) facing right or left, at rest, between two ticks. */
	static void put(int x, int y, boolean left) throws Exception {
		// Holding the canvas's monitor keeps any tick that also takes it from seeing these writes
		// half done.
		synchronized (Emulator.canvas) {
			int[] e = ent();
			e[4] = x << 16 | y;
			// Bit 1 of the player's flags word and of the beam record at 12 faces left; the other
			// bits are kept.
			e[0] = e[0] & ~2 | (left ? 2 : 0);
			e[12] = e[12] & ~2 | (left ? 2 : 0);
			int[] v = pv();
			// Clears playerValues 0, 1, 9 and 10 so the player is at rest.
			v[0] = v[1] = v[9] = v[10] = 0;
		}
	}

	/** Waits until the player stands (anim 2) at y. */
	static void standing(int y) throws Exception {
		waitFor("player standing", () -> anim() == 2 && y() == y);
	}

	/** From the main menu: mode H, "New game" (confirming if asked), to the level select. */
	static void newGame() throws Exception {
		Emulator.waitForState(MAIN_MENU, T);
		// RIGHT on the main menu steps modeFlags until it reads 4, mode H.
		while (((Number) get("modeFlags")).intValue() != 4) {
			Emulator.press(Emulator.RIGHT);
			Thread.sleep(300);
		}
		Emulator.choose(401);
		// A saved game makes New game ask first; the question shows as node offset 0 and is
		// answered yes with the left soft key.
		waitFor("new game or its question", () -> inGame() || Emulator.canvas.currentState == 0x20001000);
		if (!inGame()) {
			Emulator.waitForSoftKeys();
			Emulator.press(Emulator.SOFT_LEFT);
		}
		waitFor("level select", () -> state() == 22);
	}

	/** Presses fire until play (state 24) runs. */
	static void toPlay() throws Exception {
		waitFor("a state that waits for fire", () -> state() == 22 || state() == 23 || state() == 24);
		// The level select, ready and play states each need a press, and a press may come before
		// its state takes keys, hence up to 20 tries.
		for (int n = 0; state() != 24 && n < 20; n++) {
			Emulator.press(Emulator.FIRE);
			Thread.sleep(300);
		}
		waitFor("play", () -> state() == 24);
	}

	/**
	 * Starts level n afresh: through the time bar (running out restarts the level) with score 0,
	 * 3 lives, no rescues; then the drop in, the bar filling, fire, and the player standing.
	 */
	static void play(int n) throws Exception {
		if (!inGame()) {
			newGame();
		}
		toPlay();
		// Lives start at 4 because the time-out restarting the level costs one, leaving the 3
		// checked below; the empty time bar, playerValues[6], sets it off.
		synchronized (Emulator.canvas) {
			set("currentLevel", n);
			set("livesH", 4);
			set("scoreH", 0);
			set("rescuedCount", 0);
			set("extraLifeScore", 20000);
			int[] e = ent();
			e[0] = 1;
			e[2] = 0x20000;
			e[8] = 0;
			pv()[6] = 0;
		}
		waitFor("restart", () -> state() == 20);
		toPlay();
		assertEquals(3, i("livesH"));
		assertEquals(0, i("blockOffset"));
		standing(2559);
	}

	/** Walks from block 0 into block 1 through the right edge. */
	static void toBlock1() throws Exception {
		put(10100, 2559, false);
		// blockOffset counts 16 ints a block, so 16 is block 1.
		hold(Emulator.RIGHT, "block 1", () -> i("blockOffset") == 16);
	}

	/** Pause, "Main menu", yes: the game is saved to record "H" on the way to the main menu. */
	static void saveAndQuit() throws Exception {
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForNode(336);
		Emulator.choose(318);
		Emulator.waitForNode(368);
		Emulator.waitForSoftKeys();
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForState(MAIN_MENU, T);
		// The record is written after the menu shows, so it is waited for.
		waitFor("record H", () -> DataStore.readRecord("H") != null);
	}

	/** From the result screen: OK, then "no" to playing again, back to the main menu. */
	static void resultToMainMenu() throws Exception {
		Emulator.waitForSoftKeys();
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForNode(352);
		Emulator.waitForSoftKeys();
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForState(MAIN_MENU, T);
	}

	// ---- jobs ----

	@Test
	public void a01_newGameEntersAndSelectsALevel() throws Exception {
		newGame();
		// the entry: the player dropped to the start of block 0 while the time bar filled
		assertEquals(1280 << 16 | 2559, ent()[4]);
		assertTrue(pv()[6] >= 65536);
		assertEquals(0, i("currentLevel"));
		// Lives read -1 until a level is chosen.
		assertEquals(-1, i("livesH"));
		Emulator.press(Emulator.RIGHT);
		// Each RIGHT on the level select moves four levels: index 0 to 4 to 8.
		waitFor("level 5", () -> i("currentLevel") == 4);
		Emulator.press(Emulator.RIGHT);
		waitFor("level 9", () -> i("currentLevel") == 8);
		Emulator.press(Emulator.LEFT);
		waitFor("level 5 again", () -> i("currentLevel") == 4);
		Emulator.press(Emulator.FIRE);
		waitFor("play", () -> state() == 24);
		assertEquals(3, i("livesH"));
		assertArrayEquals(((int[][]) get("levelLayouts"))[4], level());
	}

	@Test
	public void a02_walkFlyAndHover() throws Exception {
		play(0);
		int x0 = x();
		// Walking moves in steps of 127 units, so the distance is a whole number of steps.
		hold(Emulator.RIGHT, "a few steps", () -> x() >= x0 + 5 * 127);
		assertEquals(0, (x() - x0) % 127);
		hold(Emulator.UP, "flying up", () -> y() < 1800 && anim() == 3);
		Emulator.canvas.keyPressed(Emulator.RIGHT);
		try {
			// With RIGHT held in the air, a vertical speed within 2 of zero is hovering; y may
			// then drift less than 30 units in a second.
			waitFor("hovering", () -> Math.abs(pv()[1]) <= 2);
			int y0 = y();
			Thread.sleep(1000);
			assertTrue(Math.abs(y() - y0) < 30);
		} finally {
			Emulator.canvas.keyReleased(Emulator.RIGHT);
		}
		// With no key held, playerValues[1] settles at 128 as the player falls.
		waitFor("falling", () -> pv()[1] == 128);
		standing(2559);
	}

	@Test
	public void a03_beamWearsDownAThinWallAndHitsEnemies() throws Exception {
		play(0);
		put(4600, 2559, false);
		standing(2559);
		// block 0's wall in band 1 is 2 tiles wide: 3 s of beam take one tile, 3 s more the rest
		hold(Emulator.FIRE, "wall worn down", () -> walls()[1][0] == -1);
		// Bit 1 of word 15 of block 0 records the worn wall; beam wear gives no score.
		assertEquals(2, level()[15] & 2);
		assertEquals(0, i("scoreH"));

		play(4);
		toBlock1();
		put(4000, 2559, false);
		standing(2559);
		// Word 15 of each 16-int block holds its flags; bit 3 marks block 1's enemy hit, worth 50.
		hold(Emulator.FIRE, "enemy hit", () -> (level()[16 + 15] & 8) != 0);
		assertEquals(50, i("scoreH"));
	}

	@Test
	public void a04_dynamiteBreaksWallsAndKillsEnemies() throws Exception {
		play(0);
		toBlock1();
		// 1-tile wall at x 2048..2304, enemy 14 at (3840, 1536): the player walks back to the wall,
		// 263 away, out of the blast
		put(2910, 2559, false);
		standing(2559);
		Emulator.press(Emulator.DOWN);
		waitFor("dynamite placed", () -> (ent()[24] & 1) != 0);
		// The dynamite record at 24 keeps the spot it was dropped at.
		assertEquals(2910 << 16 | 2559, ent()[28]);
		hold(Emulator.LEFT, "at the wall", () -> x() == 2647);
		waitFor("blast", () -> pv()[5] == 5);
		assertEquals(-1, walls()[1][0]);
		assertEquals(8, level()[16 + 15] & 8);
		// 75 for the blasted wall plus 50 for the enemy; a08 gets the same 75 from block 0's wall.
		assertEquals(75 + 50, i("scoreH"));
		// anim 1 (65536) is the hurt sign throughout these tests; it must not appear, and lives
		// stay 3.
		assertTrue(ent()[2] != 65536);
		assertEquals(3, i("livesH"));
	}

	@Test
	public void a05_linksLeadBetweenBlocks() throws Exception {
		play(0);
		toBlock1();
		// Entering through the right edge puts the player near block 1's left edge, and the way
		// back lands past x 10000.
		assertTrue(x() < 256);
		put(300, 2559, true);
		hold(Emulator.LEFT, "back in block 0", () -> i("blockOffset") == 0);
		assertTrue(x() > 10000);
		toBlock1();
		// the hole in block 1's floor leads down to block 2, whose opening leads back up
		put(8448, 2000, false);
		// Falling through the hole from y 2000 leads into block 2, offset 32, at about the same x.
		waitFor("block 2", () -> i("blockOffset") == 32);
		standing(2559);
		assertTrue(Math.abs(x() - 8448) < 256);
		hold(Emulator.UP, "block 1 again", () -> i("blockOffset") == 16);
		assertTrue(y() > 3840);
	}

	@Test
	public void a06_beamPutsTheLampOut() throws Exception {
		play(1);
		toBlock1();
		// The second int of record 60 is 19 in level 2's block 1, the lamp the beam puts out.
		assertEquals(19, ent()[61]);
		put(3800, 2559, false);
		standing(2559);
		hold(Emulator.FIRE, "lamp out", () -> (level()[16 + 15] & 1) != 0);
		assertEquals(5, ent()[62] >> 16);
		assertEquals(50, i("scoreH"));
		// Putting the lamp out turns overrideColors on.
		assertEquals(Boolean.TRUE, get("overrideColors"));
	}

	@Test
	public void a07_timeBarRunsDown() throws Exception {
		play(0);
		int full = pv()[6];
		// 250 units is ten ticks of 25.
		waitFor("time passing", () -> pv()[6] < full - 250);
		// 66 ms a tick, 65536 in 172 s
		assertEquals(0, (full - pv()[6]) % 25);
	}

	@Test
	public void a08_extraLifeEvery20000Points() throws Exception {
		play(0);
		set("scoreH", 19990);
		// Dynamite at 4500 near block 0's wall at 5120 scores 75, taking 19990 to 20065 and past
		// 20000.
		put(4500, 2559, false);
		standing(2559);
		Emulator.press(Emulator.DOWN);
		hold(Emulator.LEFT, "walked off", () -> x() < 3800);
		waitFor("blast", () -> i("scoreH") == 20065);
		// Crossing 20000 gives a life and moves the next threshold up by 20000.
		assertEquals(4, i("livesH"));
		assertEquals(40000, i("extraLifeScore"));
	}

	@Test
	public void a09_enemyCostsALife() throws Exception {
		play(4);
		toBlock1();
		put(3800, 2559, false);
		hold(Emulator.RIGHT, "hurt", () -> ent()[2] == 65536);
		// Flag 0x40 of the player's flags word marks the wait to respawn.
		waitFor("respawn", () -> (ent()[0] & 0x40) != 0);
		assertEquals(2, i("livesH"));
		// The enemy's record is cleared to -1 and its block flag set, so it doesn't come back.
		assertEquals(-1, ent()[60]);
		assertEquals(8, level()[16 + 15] & 8);
		// the player drops back in at the same x and waits for a key
		waitFor("dropped in", () -> y() == 2304);
		hold(Emulator.LEFT, "playing on", () -> (ent()[0] & 0x40) == 0);
	}

	@Test
	public void a10_electrifiedWallCostsALife() throws Exception {
		play(3);
		toBlock1();
		// Flag 0x40 of block 1's word 15 marks the electrified wall in level 4.
		assertEquals(0x40, level()[16 + 15] & 0x40);
		put(1800, 2559, false);
		hold(Emulator.RIGHT, "shocked", () -> ent()[2] == 65536);
		waitFor("life lost", () -> i("livesH") == 2);
	}

	@Test
	public void a11_ownBlastCostsALife() throws Exception {
		play(0);
		put(2000, 2559, false);
		standing(2559);
		Emulator.press(Emulator.DOWN);
		// Dynamite dropped where the player stands hurts him when it goes off.
		waitFor("blast hurts", () -> ent()[2] == 65536);
		waitFor("life lost", () -> i("livesH") == 2);
	}

	@Test
	public void a12_waterCostsALifeUnlessTheRaftIsThere() throws Exception {
		play(2);
		toBlock1();
		// The item record at 48 holds -3 for the raft, which starts at x 2560.
		assertEquals(-3, ent()[49]);
		assertEquals(2560, ent()[52] >> 16);
		// falling in within 256 of the raft: it carries the player to the far bank
		put(2700, 3000, false);
		// Flag 0x100 of the player's flags word means riding the raft; 0x80 below means sinking.
		waitFor("on the raft", () -> (ent()[0] & 0x100) != 0);
		waitFor("carried", () -> x() > 7000);
		assertEquals(3, i("livesH"));
		hold(Emulator.UP, "off the raft", () -> y() < 3000);
		// falling in elsewhere sinks
		put(5000, 3000, false);
		waitFor("sinking", () -> (ent()[0] & 0x80) != 0);
		waitFor("life lost", () -> i("livesH") == 2);
	}

	@Test
	public void a13_timeOutCostsALifeAndRestartsTheLevel() throws Exception {
		play(0);
		toBlock1();
		// 100 left is four ticks of 25, so the time runs out at once.
		pv()[6] = 100;
		waitFor("restart", () -> state() == 20);
		assertEquals(2, i("livesH"));
		assertEquals(0, i("blockOffset"));
		toPlay();
	}

	@Test
	public void a14_rescueCountsTheBonusAndGoesOn() throws Exception {
		play(4);
		toBlock1();
		put(8000, 2559, false);
		// playerValues[5] is the dynamite still held, counted in the bonus.
		int dynamite = pv()[5];
		hold(Emulator.RIGHT, "rescued", () -> state() == 25);
		assertEquals(1, i("rescuedCount"));
		assertEquals(5, ent()[38] >> 16);
		int score = i("scoreH");
		assertTrue(score >= 100);
		waitFor("next level", () -> state() == 20);
		assertEquals(5, i("currentLevel"));
		// every 819 of the time bar gives 20 x level number, every dynamite left 50
		assertEquals(0, (i("scoreH") - score - 50 * dynamite) % 100);
		// More than the dynamite part alone shows time-bar bonus was added too.
		assertTrue(i("scoreH") > score + 50 * dynamite);
		toPlay();
	}

	@Test
	public void a15_endingAfterTwentyRescues() throws Exception {
		play(4);
		toBlock1();
		set("rescuedCount", 19);
		put(8000, 2559, false);
		hold(Emulator.RIGHT, "rescued", () -> state() == 25);
		waitFor("ending", () -> state() == 26);
		assertEquals(20, i("rescuedCount"));
		String[] text = ((String[][]) get("messages"))[1];
		// Message 1's lines rejoined with spaces give string 356 back, so wrapping split only at
		// spaces.
		assertEquals(Emulator.midlet.getString(356), String.join(" ", text));
		// once scrolled in, text shorter than the 51 px under the picture is centred there
		Image shot = Image.createImage(128, 128);
		Graphics g = shot.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		Method paintMessage = GameCanvas.class.getDeclaredMethod("paintMessage", Graphics.class, int.class);
		paintMessage.setAccessible(true);
		// Paints the message with 100000 as its second argument onto a black 128 by 128 image, far
		// enough on that the text has scrolled fully in.
		paintMessage.invoke(Emulator.canvas, g, 100000);
		int top = -1, bottom = -1;
		int[] row = new int[128];
		for (int y = 0; y < 128; y++) {
			shot.getRGB(row, 0, 128, 0, y, 128, 1);
			for (int pixel : row) {
				// Any non-black pixel marks a text row; top and bottom bound the drawn lines.
				if ((pixel & 0xFFFFFF) != 0) {
					top = top < 0 ? y : top;
					bottom = y;
				}
			}
		}
		assertTrue(text.length * (i("lineHeight") + 1) < 51);
		// Centred on y 100 means top + bottom is within 8 of 200: rows 90..110 pass.
		assertTrue(top + ".." + bottom, Math.abs(top + bottom - 2 * 100) <= 8);
		// fire after the text: an endless level 13..20 follows
		for (int n = 0; state() == 26 && n < 60; n++) {
			Emulator.press(Emulator.FIRE);
			Thread.sleep(200);
		}
		waitFor("endless level", () -> state() == 20);
		int n = i("currentLevel");
		// Endless levels have a negative currentLevel whose low byte is 12..19, levels 13..20.
		assertTrue(n < 0 && (n & 0xFF) >= 12 && (n & 0xFF) <= 19);
		toPlay();
	}

	@Test
	public void a16_gameOverShowsTheResultAndKeepsTheBestScore() throws Exception {
		play(0);
		int best = i("bestScoreH");
		synchronized (Emulator.canvas) {
			set("livesH", 0);
			set("scoreH", best + 123);
			// No lives left and an empty time bar: the time-out ends the game instead of
			// restarting the level.
			pv()[6] = 0;
		}
		// Flag 0x20 of the player's flags word marks game over.
		waitFor("game over", () -> (ent()[0] & 0x20) != 0);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForNode(384);
		assertEquals(best + 123, i("bestScoreH"));
		// Bit 0 of resultFlags is set for the new best score.
		assertEquals(1, ((Number) get("resultFlags")).intValue() & 1);
		String result = (String) get("resultText");
		assertTrue(result, result.contains(Emulator.midlet.getString(361) + " " + (best + 123)));
		// OK, then "no" to playing again: back to the main menu, record 0 keeps the best score
		resultToMainMenu();
		assertEquals(-1, i("livesH"));
		waitFor("record 0", () -> {
			byte[] r = Emulator.midlet.readRecord(0);
			// Bytes 5..8 of record 0 hold the mode H best score as a big-endian int, as
			// DataInputStream reads it.
			return r != null && new DataInputStream(new ByteArrayInputStream(r, 5, 4)).readInt() == best + 123;
		});
	}

	@Test
	public void a16b_lastLifeLostToAHurtEndsTheGame() throws Exception {
		play(0);
		set("livesH", 0);
		put(2000, 2559, false);
		standing(2559);
		Emulator.press(Emulator.DOWN);
		waitFor("blast hurts", () -> ent()[2] == 65536);
		waitFor("game over", () -> (ent()[0] & 0x20) != 0);
		Thread.sleep(500);
		assertEquals(-1, i("livesH"));
		Emulator.press(Emulator.FIRE);
		Emulator.waitForNode(384);
		resultToMainMenu();
	}

	@Test
	public void a17_pauseSavesAndContinueResumes() throws Exception {
		play(0);
		toBlock1();
		put(1500, 2559, false);
		standing(2559);
		set("scoreH", 1234);
		saveAndQuit();
		Emulator.choose(322);
		waitFor("ready", () -> state() == 23);
		assertEquals(16, i("blockOffset"));
		assertEquals(1500, x());
		assertEquals(1234, i("scoreH"));
		assertEquals(3, i("livesH"));
		// The wall run restored from record "H" still starts at 2048.
		assertEquals(2048, walls()[1][0]);
		toPlay();
	}

	@Test
	public void a18_alternateSpritesChangeWhatIsDrawn() throws Exception {
		play(4);
		toBlock1();
		// enemy 14 at (5120, 1536), drawn TOP|HCENTER at screen (64, 51)
		assertEquals(0xFF0080, pixel(64, 55));
		try {
			set("alternateSprites", true);
			assertEquals(0x4040FF, pixel(64, 55));
			// such enemies are taken by touch
			put(3800, 2559, false);
			hold(Emulator.RIGHT, "enemy taken", () -> (level()[16 + 15] & 8) != 0);
			assertEquals(50, i("scoreH"));
			assertEquals(3, i("livesH"));
		} finally {
			set("alternateSprites", false);
		}
	}

	static int pixel(int px, int py) throws Exception {
		Image image = Image.createImage(128, 128);
		// Paints the current frame into an offscreen image so a single pixel can be read.
		Emulator.canvas.paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, px, py, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void a19_cheatLetsTheLevelSelectLoadAnyLevel() throws Exception {
		play(0);
		saveAndQuit();
		newGame();
		// Each character's code is sent as a key code, as MIDP digit keys report their character.
		for (char c : "78383".toCharArray()) {
			Emulator.press(c);
		}
		waitFor("cheat", () -> Boolean.TRUE.equals(get("freeLevelSelect")));
		Emulator.press(Emulator.RIGHT);
		waitFor("level 2", () -> i("currentLevel") == 1);
		// With the cheat, the level's blocks load as soon as it is picked.
		assertArrayEquals(((int[][]) get("levelLayouts"))[1], level());
		Emulator.press(Emulator.RIGHT);
		waitFor("level 3", () -> i("currentLevel") == 2);
		assertArrayEquals(((int[][]) get("levelLayouts"))[2], level());
		toPlay();
	}

	// ---- rules ----

	@Test
	public void r1_levelFileDecodesToTwentyLevelsOfBlocks() throws Exception {
		play(0);
		byte[] data = DataStore.loadBytes(103);
		// Byte 0 gives the length of a symbol table starting at byte 3; bytes 1 and 2 give the
		// unpacked size, big-endian. A positive count repeats the one index after it count times;
		// a negative count is followed by -count indexes, each copied once: count 3 then index 1
		// writes data[4] three times.
		int total = (data[1] & 255) << 8 | data[2] & 255;
		byte[] out = new byte[total];
		for (int pos = 3 + data[0], n = 0; n < total;) {
			int count = data[pos++];
			for (int k = 0; k < Math.abs(count) && n < total; k++) {
				out[n++] = data[3 + data[count > 0 ? pos : pos + k]];
			}
			pos += count > 0 ? 1 : -count;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(out));
		int[][] layouts = (int[][]) get("levelLayouts");
		// Unpacked: a level count, then per level a length and that many ints.
		int count = in.readInt();
		assertEquals(count, layouts.length);
		assertTrue(count >= 20);
		for (int n = 0; n < count; n++) {
			int[] blocks = new int[in.readInt()];
			for (int k = 0; k < blocks.length; k++) {
				blocks[k] = in.readInt();
			}
			assertArrayEquals(blocks, layouts[n]);
			// Whole 16-int blocks, at least two a level.
			assertTrue(blocks.length >= 32 && blocks.length % 16 == 0);
		}
	}

	@Test
	public void r2_wallRunsComeFromThe40BitMasks() throws Exception {
		play(0);
		toBlock1();
		int[] lv = level();
		for (int band = 0; band < 3; band++) {
			// Band b's 40-bit wall mask is word 16 + 2b shifted up 20 bits OR word 17 + 2b, with
			// bit 39 as tile 0.
			long mask = (long) lv[16 + 2 * band] << 20 | lv[17 + 2 * band];
			int[] runs = new int[12];
			java.util.Arrays.fill(runs, -1);
			int r = 0;
			for (int tile = 0; tile < 40; tile++) {
				// A run starts at a wall tile with an open tile before it and grows 256 per wall
				// tile, giving start and length pairs, -1 where unused: tiles 14..19 give 3584,
				// 1536.
				boolean wall = (mask >> 39 - tile & 1) != 0;
				boolean before = tile > 0 && (mask >> 40 - tile & 1) != 0;
				if (wall && !before) {
					runs[r] = tile * 256;
					runs[r + 1] = 0;
					r += 2;
				}
				if (wall) {
					runs[r - 1] += 256;
				}
			}
			assertArrayEquals(runs, walls()[band]);
		}
		assertArrayEquals(new int[] { 3584, 1536, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, walls()[0]);
		assertArrayEquals(new int[] { 0, 7680, 9216, 1024, -1, -1, -1, -1, -1, -1, -1, -1 }, walls()[2]);
	}

	@Test
	public void r3_beamIsCutAtTheFirstWall() throws Exception {
		play(0);
		// wall at 5120..5632: the beam starts 341 ahead of the player and reaches 1536
		put(4600, 2559, false);
		standing(2559);
		// Facing right at 4600 the beam starts 341 ahead at 4941, so it reaches the wall at 5120
		// with length 179.
		hold(Emulator.FIRE, "beam", () -> (ent()[12] & 1) != 0 && pv()[2] == 5120 - 4941);
		put(6000, 2559, true);
		// Facing left at 6000 the beam starts at 5659 and stops at the wall's right edge, 5632:
		// length 27.
		hold(Emulator.FIRE, "beam to the left", () -> pv()[2] == 27 && ent()[16] >> 16 == 5632);
		put(2000, 2559, false);
		// With no wall ahead the beam has its full length, 1536.
		hold(Emulator.FIRE, "free beam", () -> pv()[2] == 1536);
	}

	@Test
	public void r4_saveLayoutRoundTrip() throws Exception {
		play(0);
		toBlock1();
		put(1500, 2559, false);
		standing(2559);
		saveAndQuit();
		byte[] r = DataStore.readRecord("H");
		int[] lv = level();
		// Record "H" holds a version byte 3, eight ints, five int arrays each led by its length,
		// then word 15 of every block.
		assertEquals(625 + 4 * lv.length / 16, r.length);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(r));
		assertEquals(3, in.readByte());
		for (String field : new String[] { "livesH", "currentLevel", "blockOffset", "playState", "gateTimer", "scoreH", "extraLifeScore", "rescuedCount" }) {
			assertEquals(field, i(field), in.readInt());
		}
		for (int[] array : new int[][] { ent(), pv(), walls()[0], walls()[1], walls()[2] }) {
			assertEquals(array.length, in.readInt());
			for (int k = 0; k < array.length; k++) {
				assertEquals(array[k], in.readInt());
			}
		}
		for (int b = 0; b < lv.length; b += 16) {
			assertEquals(lv[b + 15], in.readInt());
		}
		int[] saved = ent().clone();
		Emulator.choose(322);
		waitFor("ready", () -> state() == 23);
		saved[9] = ent()[9]; // the player's animation clock runs in state 23
		// Continuing restores every entity int as it was saved.
		assertArrayEquals(saved, ent());
		toPlay();
	}
}
