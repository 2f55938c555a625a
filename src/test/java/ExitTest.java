/*
 * Checks that leaving through the menu writes best scores, mode and settings into file-backed
 * record stores and that a restart in the same JVM reads them back; also that a record 0 of the
 * wrong shape gives defaults. The tests run in name order because the second begins from the main
 * menu the first leaves behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Exit saves; the next start in this JVM reads the same record stores back from files. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {
	@BeforeClass
	public static void start() throws Exception {
		// MicroEmulator keeps file record stores under the user's home.
		System.setProperty("user.home", Files.createTempDirectory("exittest").toString());
		Emulator.start("--rms", "file");
	}

	private static void exit() throws Exception {
		// Exit item, then its confirmation node, answered with the left soft key;
		// DataStore.workerThread going null marks the worker as stopped.
		Emulator.choose(405);
		Emulator.waitForNode(128);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitFor("the worker stopped", 5000, () -> DataStore.workerThread == null);
	}

	@Test
	public void test1ExitKeepsBestScoresModeAndSettings() throws Exception {
		Emulator.toMainMenu(true);
		Emulator.choose(402);
		Emulator.waitForNode(140);
		Emulator.choose(307);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForNode(244);
		Emulator.press(Emulator.LEFT);
		// Set straight in the field so the value read back can only come from the saved record.
		GameCanvas.bestScoreR = 4321;
		exit();

		// Static fields survive in this JVM, so they are changed before the restart to prove the
		// asserted values come from the stores.
		GameCanvas.bestScoreR = 1;
		GameCanvas.modeFlags = 1;
		Emulator.restart("--rms", "file");
		Emulator.toMainMenu(true);
		assertEquals(4321, GameCanvas.bestScoreR);
		assertEquals(2, GameCanvas.modeFlags);
		assertEquals(0, Emulator.midlet.getSetting(2));
		assertFalse(Emulator.midlet.vibrationEnabled);
	}

	@Test
	public void test2RecordOfAnotherVersionGivesDefaults() throws Exception {
		exit();
		RecordStore rs = RecordStore.openRecordStore("S", false);
		// Record id 1 is record 0; five bytes starting with 2 must be rejected, and the asserts
		// expect default scores, mode and setting 2.
		rs.setRecord(1, new byte[] { 2, 0, 0, 0, 9 }, 0, 5);
		rs.closeRecordStore();
		Emulator.restart("--rms", "file");
		Emulator.toMainMenu(true);
		assertEquals(1, GameCanvas.bestScoreR);
		assertEquals(2000, GameCanvas.bestScore);
		assertEquals(1, GameCanvas.modeFlags);
		assertEquals(1, Emulator.midlet.getSetting(2));
	}
}
