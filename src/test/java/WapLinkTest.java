/*
 * Tests the more-games entry when the game starts with gamepack.jad. WAP-LINK is swapped between
 * runs by editing the emulator's private jad manifest, and a MicroEmulator Message listener
 * records the link that the MIDlet asks to open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** More games, started with gamepack.jad, whose WAP-LINK points at this machine. */
public class WapLinkTest {
	private static void setWapLink(String value) throws Exception {
		Object emulator = MIDletBridge.getMicroEmulator();
		// Reflection on the private field jad throws NoSuchFieldException if the emulator class
		// lacks it.
		Field jad = emulator.getClass().getDeclaredField("jad");
		jad.setAccessible(true);
		((Manifest) jad.get(emulator)).getMainAttributes().putValue("WAP-LINK", value);
	}

	@Test
	public void moreGamesShowsTheLinkAndOpensIt() throws Exception {
		StringBuffer requests = new StringBuffer();
		Message.addListener((level, title, text, throwable) -> requests.append(text));
		Emulator.start("--propertiesjad", "gamepack.jad");
		Emulator.toMainMenu(false);
		Emulator.waitFor("the more-games entry", 2000, () -> "MORE GAMES".equals(GameCanvas.messages[5][0]));

		setWapLink("NO");
		// With WAP-LINK "NO" the entry opens node 296, showing linkImage in a fixed colour. With
		// "localhost" it opens node 308, where SOFT_LEFT opens the link and the MIDlet ends.
		Emulator.choose(-4000);
		Emulator.waitForNode(296);
		int[] pixel = new int[1];
		((Image) Emulator.get("linkImage")).getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(0xa02828, pixel[0] & 0xffffff);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForNode(244);

		setWapLink("localhost");
		Emulator.choose(-4000);
		Emulator.waitForNode(308);
		assertEquals("More games", GameCanvas.messages[0][0]);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitFor("the link opened", 5000, () -> requests.indexOf("http://localhost") >= 0);
		assertTrue(requests.toString().endsWith("http://localhost"));
		Emulator.waitFor("the MIDlet ended", 5000, () -> MIDletBridge.getCurrentMIDlet() != Emulator.midlet);
	}
}
