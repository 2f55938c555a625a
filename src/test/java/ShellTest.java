/*
 * JUnit tests that drive the running game through Emulator. Each test presses keys or picks menu
 * entries by id, waits for the canvas to reach a node or state, then checks GameCanvas statics,
 * the record stores and the stubs' Sound states and DeviceControl.lastVibraMillis. The tests share
 * one running game and run in name order because each builds on what the one before left. test3
 * and test4 rely on stores written earlier, and test7 and test8 expect the game that test6 left in
 * play.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

/** The menu shell, played from the main menu with sound on; each test ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellTest {
	/**
	 * Runs once for the whole class, not per test, so every test starts from the screen, settings
	 * and stores the previous test left.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Emulator.toMainMenu(true);
	}

	/** The state of the sound loaded for this id, or -1 when none is. */
	private static int soundState(int id) {
		// Scans the canvas's parallel soundIds and sounds arrays and takes the first slot with
		// this id whose Sound is loaded; a slot with the id but a null Sound is skipped.
		for (int i = 0; i < Emulator.canvas.soundIds.length; i++) {
			if (Emulator.canvas.soundIds[i] == id && Emulator.canvas.sounds[i] != null) {
				return Emulator.canvas.sounds[i].getState();
			}
		}
		return -1;
	}

	/**
	 * Joins the words of one row of GameCanvas.messages, each followed by a space, so a row
	 * {"A","B"} gives "A B "; callers match with contains or startsWith because of that trailing
	 * space.
	 */
	private static String text(int line) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < GameCanvas.messages[line].length; i++) {
			text.append(GameCanvas.messages[line][i]).append(' ');
		}
		return text.toString();
	}

	/**
	 * Creates the store if it is absent and adds a one-byte record, so storeExists(name) is true
	 * afterwards and a later false shows that the game deleted it.
	 */
	private static void storeRecord(String name) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		rs.addRecord(new byte[] { 3 }, 0, 1);
		rs.closeRecordStore();
	}

	private static boolean storeExists(String name) {
		String[] names = RecordStore.listRecordStores();
		// listRecordStores returns null when no store exists at all, hence the null test inside
		// the loop condition.
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equals(name)) {
				return true;
			}
		}
		return false;
	}

	private static void startGame() throws Exception {
		Emulator.choose(401);
		// Waits up to 15 s until both masked nibbles of currentState read 2: e.g. 0x20002abc
		// passes, while 0x20001abc masks to 0x20001000 and keeps waiting.
		Emulator.waitFor("a game", 15000, () -> (Emulator.canvas.currentState & 0xf000f000) == 0x20002000);
	}

	@Test
	public void test1MainMenuPicksTheModeAndPlaysItsTune() throws Exception {
		// Sound 158 must already be playing because the class started with sound on.
		assertEquals(Sound.SOUND_PLAYING, soundState(158));
		Emulator.press(Emulator.LEFT);
		// Waiting for node 244 makes the later presses land on the main menu. Each LEFT moves
		// modeFlags up, 1 to 2 to 4, and two RIGHTs bring it back to 1.
		Emulator.waitForNode(244);
		assertEquals(2, GameCanvas.modeFlags);
		Emulator.press(Emulator.LEFT);
		assertEquals(4, GameCanvas.modeFlags);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.RIGHT);
		assertEquals(1, GameCanvas.modeFlags);
		// Painting before the status bar is in place could sample it mid-slide and read the wrong
		// colour.
		Emulator.waitFor("the status bar in place", 3000, () -> GameCanvas.statusSlide < 0);
		javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(128, 128);
		Emulator.canvas.paint(screen.getGraphics());
		int[] pixel = new int[1];
		// Samples pixel (10,3) of a painted 128x128 frame; only the RGB bits are compared with
		// colorTable entry 2.
		screen.getRGB(pixel, 0, 1, 10, 3, 1, 1);
		assertEquals(GameCanvas.colorTable[2] & 0xffffff, pixel[0] & 0xffffff);
		// No WAP-LINK: the more-games entry is left out, so Help follows Options.
		assertFalse(text(4).contains("MORE GAMES"));
	}

	@Test
	public void test2SoundAndVibrationTogglesAreSaved() throws Exception {
		// Entry 306 in options node 140 turns sound off, which must clear soundEnabled and stop
		// the menu tune at once.
		Emulator.choose(402);
		Emulator.waitForNode(140);
		Emulator.choose(306);
		Emulator.waitFor("sound off", 2000, () -> text(1).contains("Sound: Off"));
		assertFalse(Emulator.midlet.soundEnabled);
		assertEquals(Sound.SOUND_STOPPED, soundState(158));
		Emulator.choose(307);
		Emulator.waitFor("vibration off", 2000, () -> text(2).contains("Vibration: Off"));
		// Zeroing the stub's record lets a later 0 prove that vibrate sent nothing; vibrate is
		// private, hence reflection.
		DeviceControl.lastVibraMillis = 0;
		Method vibrate = GameCanvas.class.getDeclaredMethod("vibrate", long.class);
		vibrate.setAccessible(true);
		vibrate.invoke(Emulator.canvas, 300L);
		assertEquals(0, DeviceControl.lastVibraMillis);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForNode(244);
		// The pause lets any tune restart happen before sound 158 is checked as still stopped on
		// the reopened menu.
		Thread.sleep(300);
		assertEquals(Sound.SOUND_STOPPED, soundState(158));
		RecordStore rs = RecordStore.openRecordStore("S", false);
		byte[] settings = rs.getRecord(2);
		rs.closeRecordStore();
		// Bytes 1 and 2 of record 2 in store S must both be 0 after the two toggles, so leaving
		// options saved them.
		assertEquals(0, settings[1]);
		assertEquals(0, settings[2]);

		// Picking the same two entries again turns both back on, so the tune restarts and vibrate
		// reaches DeviceControl with its 300 ms.
		Emulator.choose(402);
		Emulator.waitForNode(140);
		Emulator.choose(306);
		Emulator.choose(307);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForNode(244);
		Emulator.waitFor("the menu tune", 2000, () -> soundState(158) == Sound.SOUND_PLAYING);
		vibrate.invoke(Emulator.canvas, 300L);
		assertEquals(300, DeviceControl.lastVibraMillis);
	}

	@Test
	public void test3GameOptionsClearOnlyTheChangedModesSave() throws Exception {
		// Seeding P and R and zeroing livesP and savedProgressR lets the test see which of them
		// the options change clears.
		storeRecord("P");
		storeRecord("R");
		GameCanvas.livesP = 0;
		GameCanvas.savedProgressR = 0;
		Emulator.choose(402);
		Emulator.waitForNode(140);
		Emulator.choose(406);
		Emulator.waitForNode(44);
		// The first pass changes entry 314 and leaves node 112 with SOFT_RIGHT, leaving setting 5
		// at 0 and guide off.
		Emulator.choose(314);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForNode(112);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForNode(140);
		assertEquals(0, Emulator.midlet.getSetting(5));
		assertFalse(GameCanvas.guideEnabled);

		Emulator.choose(406);
		Emulator.waitForNode(44);
		// The second pass changes 315 and leaves node 112 with SOFT_LEFT. Only then is store R
		// deleted and savedProgressR reset to -1, while P and livesP stay.
		Emulator.choose(315);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForNode(112);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForNode(140);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForNode(244);
		// Deletion may finish after the menu node appears, hence the wait of up to 5 s.
		Emulator.waitFor("the R store deleted", 5000, () -> !storeExists("R"));
		assertTrue(storeExists("P"));
		assertEquals(0, GameCanvas.livesP);
		assertEquals(-1, GameCanvas.savedProgressR);
		assertEquals(1, Emulator.midlet.getSetting(6));
		assertTrue(GameCanvas.easyMode);
		assertEquals(1, GameCanvas.modeFlags);
	}

	@Test
	public void test4ResetAllProgress() throws Exception {
		// Seeding H and raising both best scores lets the reset be seen bringing them back to 2000
		// and 1.
		storeRecord("H");
		GameCanvas.bestScore = 5000;
		GameCanvas.bestScoreR = 99;
		Emulator.choose(402);
		Emulator.waitForNode(140);
		// Vibration is turned off first, so reading setting 2 as 1 afterwards shows that the reset
		// rewrote it.
		Emulator.choose(307);
		Emulator.choose(407);
		Emulator.waitForNode(16);
		// SOFT_LEFT on node 16 starts the reset: P and H are deleted, livesP becomes -1 and the
		// mode returns to 1.
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForNode(244);
		Emulator.waitFor("the stores deleted", 5000, () -> !storeExists("P") && !storeExists("H"));
		assertEquals(2000, GameCanvas.bestScore);
		assertEquals(1, GameCanvas.bestScoreR);
		assertEquals(-1, GameCanvas.livesP);
		assertEquals(1, Emulator.midlet.getSetting(2));
		assertEquals(0, Emulator.midlet.getSetting(6));
		assertFalse(GameCanvas.easyMode);
		assertEquals(1, GameCanvas.modeFlags);
		assertNotNull(Emulator.midlet.readRecord(0));
	}

	@Test
	public void test5HelpPagesAndAbout() throws Exception {
		Emulator.choose(403);
		Emulator.waitForNode(180);
		// With mode 1 help opens on the "Mode P:" page. SOFT_LEFT steps to the keys page, and one
		// more SOFT_LEFT from the last page returns to the menu.
		Emulator.waitFor("help page 1", 2000, () -> text(1).startsWith("Mode P:"));
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitFor("help page 2", 2000, () -> text(1).startsWith("Keys:"));
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForNode(244);
		// LEFT switches to mode 2, so the same entry opens on "Mode R:". RIGHT later restores mode
		// 1 before About.
		Emulator.press(Emulator.LEFT);
		Emulator.choose(403);
		Emulator.waitFor("help page 1 of mode R", 2000, () -> text(1).startsWith("Mode R:"));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForNode(244);
		Emulator.press(Emulator.RIGHT);
		Emulator.choose(404);
		Emulator.waitForNode(160);
		Emulator.waitFor("about", 2000, () -> text(1).startsWith("Game pack"));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForNode(244);
	}

	@Test
	public void test6PauseMenuInGame() throws Exception {
		startGame();
		// SOFT_LEFT during play opens pause node 336.
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForNode(336);
		// Entry 306 toggles sound here too: the first pick turns it off, since test2 left it on,
		// and the second turns it on again without requesting a reload.
		Emulator.choose(306);
		assertFalse(Emulator.midlet.soundEnabled);
		Emulator.choose(306);
		assertFalse(GameCanvas.reloadRequested);
		// Entry 318 opens node 368 and SOFT_RIGHT returns to pause. Entries 408 and 323 each
		// resume play, after which in-game tune 159 is playing.
		Emulator.choose(318);
		Emulator.waitForNode(368);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForNode(336);
		Emulator.choose(408);
		Emulator.waitFor("the game again", 5000, () -> (Emulator.canvas.currentState & 0xf000) == 0x2000);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForNode(336);
		Emulator.choose(323);
		Emulator.waitFor("the game again", 5000, () -> (Emulator.canvas.currentState & 0xf000) == 0x2000);
		assertEquals(Sound.SOUND_PLAYING, soundState(159));
	}

	@Test
	public void test7HiddenScreenPausesTheGame() throws Exception {
		// Hiding must stop tune 159 at once, yet 300 ms later the state is still in play. Pause
		// node 336 appears only after showNotify.
		Emulator.canvas.hideNotify();
		assertEquals(Sound.SOUND_STOPPED, soundState(159));
		Thread.sleep(300);
		assertEquals(0x2000, Emulator.canvas.currentState & 0xf000);
		Emulator.canvas.showNotify();
		Emulator.waitForNode(336);
		Emulator.choose(323);
		Emulator.waitFor("the game again", 5000, () -> (Emulator.canvas.currentState & 0xf000) == 0x2000);
	}

	@Test
	public void test8CheatSequencesWhilePlaying() throws Exception {
		// Each sequence is typed as digit-character key codes after one LEFT press; together the
		// three must set all three cheat flags.
		int[][] cheats = { { '7', '7', '3', '8', '3' }, { '7', '8', '3', '8', '3' }, { '5', '2', '7', '3', '6' } };
		for (int c = 0; c < cheats.length; c++) {
			Emulator.press(Emulator.LEFT);
			for (int i = 0; i < cheats[c].length; i++) {
				Emulator.press(cheats[c][i]);
			}
		}
		assertArrayEquals(new boolean[] { true, true, true },
				new boolean[] { GameCanvas.invincible, GameCanvas.freeLevelSelect, GameCanvas.forceNewBest });
		Emulator.press(Emulator.LEFT);
		int[] finish = { '5', '2', '2', '7', '8', '4' };
		for (int i = 0; i < finish.length; i++) {
			Emulator.press(finish[i]);
		}
		assertTrue(GameCanvas.finished);
	}
}
