/*
 * Boots the game and walks from the sound question to the main menu, waiting on exact currentState
 * values. A second test calls GameCanvas.createPng directly with a deflated IDAT body and checks
 * the decoded pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.zip.Deflater;

import javax.microedition.lcdui.Image;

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

	@Test
	public void imageFromReadyIdatDataDecodes() throws Exception {
		Emulator.start();
		// flag 1: the pixel data is already the IDAT content, here two 1-bit rows of two pixels
		Deflater deflater = new Deflater();
		// Each row is filter byte 0 plus one byte of 1-bit pixels, most significant bit first.
		// 0x80 sets the first pixel of row 1 and 0x40 the second of row 2. With palette black,
		// white this gives white, black over black, white.
		deflater.setInput(new byte[] { 0, (byte) 0x80, 0, 0x40 });
		deflater.finish();
		byte[] idat = new byte[64];
		int length = deflater.deflate(idat);
		Image image = GameCanvas.createPng(2, 2, 1, idat, length, new byte[] { 0, 0, 0, -1, -1, -1 }, 255, 1);
		int[] rgb = new int[4];
		image.getRGB(rgb, 0, 2, 0, 0, 2, 2);
		assertArrayEquals(new int[] { -1, 0xff000000, 0xff000000, -1 }, rgb);
	}
}
