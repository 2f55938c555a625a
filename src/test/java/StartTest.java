import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsTheSoundQuestionThenTheMainMenu() throws Exception {
		Emulator.start();
		Emulator.waitForState(0x20001020, 10000);
		Emulator.waitForTitle("Sound?", 2000);
		Emulator.waitForSoftKeys();
		Emulator.press(Emulator.SOFT_LEFT);
		assertTrue(Emulator.midlet.soundEnabled);
		Emulator.waitForState(0x20000004, 15000);
		Emulator.waitForSoftKeys();
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(0x200010f4, 5000);
		Emulator.waitForTitle("Main menu", 2000);
	}
}
