/*
 * Serves as the MIDlet and as the game's static store of resources, strings, settings and saved
 * records. startApp builds the GameCanvas once and shows it, and destroyApp stops music and sounds
 * before telling the platform it is done. init fills the string table and copies saved settings
 * out of record 2 of store "S"; until it runs, getString gives "" and the settings stay zero.
 * Every record-store call opens, acts on and closes its store in one go, so no store stays open
 * between calls. prepareResources fills spriteInfo and sizes spriteImages and spriteOffsets, whose
 * slots loadSprite then fills sprite by sprite.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet and its store: resources by id (files under /, "id.txt" holding plain numbers,
 * "id.bin" raw bytes, "id.png" images), sprites, strings, settings, record stores, sounds and
 * random numbers. Record 0 and the settings live in record store "S"; each mode's saved game in
 * its own store "P", "R" or "H".
 */
public class DataStore extends MIDlet {
	/** The worker thread; GameCanvas starts and stops it. */
	public static Thread workerThread;
	/**
	 * Sprite descriptors, 8 ints a sprite at its spriteId: +0 colour, +4 cellW | cellH << 16,
	 * +5 frame count, +7 image set.
	 */
	public static int[] spriteInfo;
	/**
	 * Frames per image set, indexed by the set number kept at spriteInfo[spriteId + 7]; a slot is
	 * null until loadSprite fills it and again after releaseSprite.
	 */
	public static Image[][] spriteImages;
	/**
	 * Two ints a frame per image set, sized by loadSprite and left at zero.
	 */
	public static int[][] spriteOffsets;
	/** Resources holding the sprite descriptors: one line of id, width, height, frames, colour. */
	private static final int[] SPRITE_TABLES = { 1, 2, 3 };
	/**
	 * The one generator behind nextInt, shared by all callers.
	 */
	private static final Random random = new Random();

	public boolean soundEnabled;
	public boolean musicEnabled;
	public boolean vibrationEnabled;
	/**
	 * Eight setting slots, saved as one byte each, so a value outside -128..127 keeps only its low
	 * byte when written.
	 */
	private final int[] settings = new int[8];
	/**
	 * Grown by init to the highest id seen plus one; ids without text stay null.
	 */
	private String[] strings = new String[0];
	private GameCanvas canvas;

	protected void startApp() {
		// Only the first start builds the canvas; a start after pauseApp reuses it.
		if (canvas == null) {
			try {
				canvas = new GameCanvas(this);
			} catch (IOException e) {
				// The IOException is wrapped because startApp cannot declare it.
				throw new RuntimeException(e.toString());
			}
		}
		Display.getDisplay(this).setCurrent(canvas);
		// Runs on every start, a resume after pauseApp included.
		canvas.startMusicThread();
	}

	protected void pauseApp() {
		if (canvas != null) {
			canvas.pauseSounds();
		}
	}

	public void destroyApp(boolean unconditional) {
		// The music thread is stopped before the sounds it may use are released.
		GameCanvas.stopMusicThread();
		if (canvas != null) {
			canvas.releaseAllSounds();
		}
		notifyDestroyed();
	}

	/** Reads the strings ("id=text" lines, \n for a new line) and the saved settings. */
	public void init() {
		String text = new String(readFile("/strings.txt"));
		// Line by line: pos always moves just past the line's newline, so the loop ends after the
		// last line even without a trailing newline.
		for (int pos = 0; pos < text.length();) {
			int end = text.indexOf('\n', pos);
			if (end < 0) {
				end = text.length();
			}
			int eq = text.indexOf('=', pos);
			// Only lines with an '=' after at least one id character count; an '=' found past end
			// belongs to a later line, so this line is skipped, as are blank lines.
			if (eq > pos && eq < end) {
				int id = Integer.parseInt(text.substring(pos, eq).trim());
				// The table grows to exactly id + 1, so ids may come in any order; gaps stay null,
				// which getString turns into "".
				if (id >= strings.length) {
					String[] grown = new String[id + 1];
					System.arraycopy(strings, 0, grown, 0, strings.length);
					strings = grown;
				}
				StringBuffer value = new StringBuffer(text.substring(eq + 1, end).trim());
				// Each backslash-n pair becomes one newline: deleting the backslash shifts the n
				// to i, which is then overwritten. Example: a\nb (4 chars) becomes "a", newline,
				// "b".
				for (int i = 0; i < value.length() - 1; i++) {
					if (value.charAt(i) == '\\' && value.charAt(i + 1) == 'n') {
						value.deleteCharAt(i);
						value.setCharAt(i, '\n');
					}
				}
				strings[id] = value.toString();
			}
			pos = end + 1;
		}
		// Record 2 of "S" holds the settings, one byte each; a missing store gives null and the
		// zero defaults stay, a shorter record fills only its first slots.
		byte[] saved = readRecord("S", 2);
		for (int n = 0; saved != null && n < saved.length && n < settings.length; n++) {
			settings[n] = saved[n];
		}
		// Writes setting 1 back to itself only to refresh the sound, music and vibration flags
		// from the loaded values.
		setSetting(1, settings[1]);
	}

	public int getSetting(int n) {
		return settings[n];
	}

	public void setSetting(int n, int v) {
		settings[n] = v;
		// Sound and music share setting 1; any non-zero value turns both on.
		soundEnabled = musicEnabled = settings[1] != 0;
		vibrationEnabled = settings[2] != 0;
	}

	public int nextSettingValue(int n) {
		// Toggles 0 and 1: 0 gives 1 and 1 gives 0.
		return 1 - getSetting(n);
	}

	/** Never null: an id without text gives "". */
	public String getString(int id) {
		if (id < 0 || id >= strings.length || strings[id] == null) {
			return "";
		}
		return strings[id];
	}

	/** Record 0: best scores and the selected mode, or null before the first save. */
	public byte[] readRecord(int index) {
		// Index 0 maps to record id 1 of "S"; record id 2 is the settings, so index 1 would read
		// the settings.
		return readRecord("S", index + 1);
	}

	/** Writes record 0; with saveSettings the settings are written beside it. */
	public void writeRecord(int index, byte[] data, boolean saveSettings) {
		writeRecord("S", index + 1, data);
		if (saveSettings) {
			byte[] bytes = new byte[settings.length];
			for (int n = 0; n < settings.length; n++) {
				bytes[n] = (byte) settings[n];
			}
			// Each setting is cast to a byte, the same layout init reads back.
			writeRecord("S", 2, bytes);
		}
	}

	/** Replaces the single record of a mode's store "P", "R" or "H". */
	public void writeRecord(String name, byte[] data) {
		writeRecord(name, 1, data);
	}

	/** The single record of store name, or null when the store is missing or empty. */
	public static byte[] readRecord(String name) {
		return readRecord(name, 1);
	}

	private static byte[] readRecord(String name, int recordId) {
		RecordStore rs = null;
		try {
			// Opens without creating, so a missing store throws and gives null; so does a record
			// id never added.
			rs = RecordStore.openRecordStore(name, false);
			return rs.getRecord(recordId);
		} catch (Exception e) {
			return null;
		} finally {
			// Runs on every path, the early return included, so the store is always closed.
			close(rs);
		}
	}

	private static void writeRecord(String name, int recordId, byte[] data) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			// setRecord needs an existing id, so empty records are added until recordId exists:
			// writing record 2 to a new store adds ids 1 and 2, and record 1 stays empty.
			while (rs.getNextRecordID() <= recordId) {
				rs.addRecord(null, 0, 0);
			}
			// Any exception here is caught below and not reported to the caller.
			rs.setRecord(recordId, data, 0, data.length);
		} catch (Exception e) {
		} finally {
			close(rs);
		}
	}

	private static void close(RecordStore rs) {
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	public static Image loadImage(int id) throws IOException {
		return Image.createImage("/" + id + ".png");
	}

	/** Plain numbers from "/id.txt", separated by spaces, commas or new lines; # starts a comment. */
	public static int[] loadInts(int id) {
		byte[] text = readFile("/" + id + ".txt");
		// A number takes at least one byte plus a separator, so length / 2 + 1 bounds the count:
		// "1,2,3" is 5 bytes, room for 3.
		int[] values = new int[text.length / 2 + 1];
		int count = 0;
		for (int pos = 0; pos < text.length; pos++) {
			// Skips to the newline; the loop's pos++ then steps past it.
			if (text[pos] == '#') {
				while (pos < text.length && text[pos] != '\n') {
					pos++;
				}
			} else if (text[pos] == '-' || (text[pos] >= '0' && text[pos] <= '9')) {
				int start = pos;
				// A token runs to the next space, control byte or comma, so forms such as -0x1F
				// are taken whole.
				while (pos < text.length && text[pos] > ' ' && text[pos] != ',') {
					pos++;
				}
				String number = new String(text, start, pos - start);
				// The sign is split off first so that "0x" is still recognised after a minus:
				// "-0x10" parses "10" in base 16 to 16 and stores -16.
				boolean negative = number.startsWith("-");
				String digits = negative ? number.substring(1) : number;
				// Parsed as a long so hex up to 0xFFFFFFFF fits; the cast then keeps the low 32
				// bits, turning 0xFFFFFFFF into -1.
				long value = digits.startsWith("0x") ? Long.parseLong(digits.substring(2), 16) : Long.parseLong(digits);
				values[count++] = (int) (negative ? -value : value);
			}
		}
		// Trims the over-sized buffer to the numbers actually found.
		int[] result = new int[count];
		System.arraycopy(values, 0, result, 0, count);
		return result;
	}

	public static short[] loadShorts(int id) {
		int[] values = loadInts(id);
		short[] result = new short[values.length];
		for (int i = 0; i < values.length; i++) {
			// Keeps the low 16 bits of each value.
			result[i] = (short) values[i];
		}
		return result;
	}

	/** Raw bytes from "/id.bin", or else plain numbers from "/id.txt". */
	public static byte[] loadBytes(int id) {
		// The .bin file wins when both exist.
		byte[] data = readFile("/" + id + ".bin");
		if (data != null) {
			return data;
		}
		int[] values = loadInts(id);
		data = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			// Keeps the low 8 bits: 255 and -1 both give the byte -1.
			data[i] = (byte) values[i];
		}
		return data;
	}

	/** The menu table: nodes of ints. */
	public static int[] loadMenuTable(int id) {
		return loadInts(id);
	}

	/** Resources are read straight from the jar, so there is no cache to drop. */
	public static void releaseCache() {
	}

	public static void setLoadState(int state) {
	}

	/** Reads the sprite descriptors; the images are made by loadSprite. */
	public static void prepareResources() {
		// Two passes: the first reads every table to size spriteInfo to the highest spriteId + 8
		// and to count sprites, the second fills the slots. Entries are 5 ints; a trailing partial
		// entry fails the i + 4 bound and is ignored.
		int[][] tables = new int[SPRITE_TABLES.length][];
		int size = 0;
		int sets = 0;
		for (int t = 0; t < tables.length; t++) {
			tables[t] = loadInts(SPRITE_TABLES[t]);
			for (int i = 0; i + 4 < tables[t].length; i += 5) {
				size = Math.max(size, tables[t][i] + 8);
				sets++;
			}
		}
		spriteInfo = new int[size];
		spriteImages = new Image[sets][];
		spriteOffsets = new int[sets][];
		// Restarts the count so each sprite gets the next image set number in table order.
		sets = 0;
		for (int t = 0; t < tables.length; t++) {
			for (int i = 0; i + 4 < tables[t].length; i += 5) {
				int spriteId = tables[t][i];
				spriteInfo[spriteId] = tables[t][i + 4];
				// Width in the low 16 bits, height in the high 16: 16 by 24 is stored as 16 | 24
				// << 16 = 1572880.
				spriteInfo[spriteId + 4] = tables[t][i + 1] | tables[t][i + 2] << 16;
				spriteInfo[spriteId + 5] = tables[t][i + 3];
				spriteInfo[spriteId + 7] = sets++;
			}
		}
	}

	/** Makes the sprite's frames: blank boxes of the sprite's colour, as big as its cell. */
	public static void loadSprite(int spriteId) {
		// Unpacks the size packed by prepareResources; the mask after >> 16 drops any sign bits.
		int width = spriteInfo[spriteId + 4] & 0xffff;
		int height = spriteInfo[spriteId + 4] >> 16 & 0xffff;
		int frames = spriteInfo[spriteId + 5];
		int colour = spriteInfo[spriteId];
		int imageSet = spriteInfo[spriteId + 7];
		byte[] palette = { (byte) (colour >> 16), (byte) (colour >> 8), (byte) colour };
		// One bit a pixel with each row padded to whole bytes: a 10-wide cell needs (10 + 7) >> 3
		// = 2 bytes a row.
		byte[] pixels = new byte[(width + 7 >> 3) * height];
		Image image = GameCanvas.createPng(width, height, 1, pixels, pixels.length, palette, 255, 0);
		spriteImages[imageSet] = new Image[frames];
		spriteOffsets[imageSet] = new int[frames << 1];
		for (int frame = 0; frame < frames; frame++) {
			// Every frame shares the one image.
			spriteImages[imageSet][frame] = image;
		}
	}

	public static void releaseSprite(int spriteId, boolean all) {
		// Clears only the frames; the descriptor in spriteInfo stays, so loadSprite can rebuild
		// them.
		spriteImages[spriteInfo[spriteId + 7]] = null;
	}

	/** Uniform in 0..n-1. */
	public static int nextInt(int n) {
		// n must be positive, as Random.nextInt requires.
		return random.nextInt(n);
	}

	/** No sound pack: loadSound falls back to the sound files. */
	public static byte[] loadSoundBytes(int id) {
		return null;
	}

	/** Format of the packed sounds: 4, WAV. */
	public static int soundFormat() {
		return 4;
	}

	public static String soundFileName(int id, String ext) {
		// soundFileName(7, "wav") gives "/7.wav".
		return "/" + id + "." + ext;
	}

	/** The whole resource, or null when it is absent. */
	public static byte[] readFile(String name) {
		// The leading "/" in each name makes the lookup start from the jar root rather than the
		// class's package.
		InputStream in = DataStore.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// read blocks until data arrives and returns -1 at the end, which stops the loop.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			// A read error gives null, the same as an absent resource.
			return null;
		}
	}
}
