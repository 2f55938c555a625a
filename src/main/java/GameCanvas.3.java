import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the game: key input, saved progress, level data decoding, collisions and timed level
 * effects. Entity records in entities are 12 ints long: +0 flags (bit 0 active, bit 1 flipped), +1
 * kind, +2 tile set << 16 | frame, +4 x << 16 | y, +5 the scaled form of +4.
 */
public final class GameCanvas extends FullCanvas implements
		SoundListener, Runnable, CommandListener {
	public static int frameCount;

	public static boolean hasContinue;

	public static boolean paused2;

	public static boolean soundEnabled;

	public static int screenWidth;

	public static int screenHeight;

	public static int originX;

	public static int originY;

	public Sound[] sounds;

	public boolean[] keyDown;

	public long elapsedA;

	public long elapsedB;

	public long elapsedC;

	public static boolean gameOver;

	public static final String[] fixedLabels;
	private int keyBuffer;
	private int[] keyCodes;
	private int keyCount;

	public static final int[] levelThresholds;

	public static Image bgImage;

	public static Image buttonImage;

	public int activeSlot;

	public static int loadStep;

	public static byte configState;

	public static Image backBuffer;

	private static byte optionFlags;
	public static int counter;
	public static int fps;

	public static String[] configValues;
	public static boolean debugMode;

	public static int bgColor;
	public static int bgColorBottom;
	public static int bgColorMid;
	public static int blockOffset;
	public static int currentLevel;
	public static int animTimer2;
	public static int bonus2;
	public static int cameraX;
	public static int cameraY;
	public static int distance;
	public static int mouseY;
	public static int cameraOffset2;
	public static int dragStartY;
	public static int bestTime;
	public static int ammo;
	public static boolean backgroundDirty;
	public static byte[][] tileData;
	public static int[] entities;
	public static final int[] animState;
	public static int[][] levelLayouts;
	public static int[][] barriers;
	public static int[] enemyCounts;
	public static int[][] animFrames;
	public static Image barImage;

	public static int roundCount;
	public static int cursorY;
	public static int lastX;
	public static int helpRecordId;
	public static int loadMode;
	public static int countF;
	public static int bestScore;
	public static int[] lootTable;
	public static Font font;
	public static boolean forceRedraw;
	public static byte activeMask;
	public static final int[] colorPalette;
	public static boolean crashed;
	public static boolean gameOver5;
	public static boolean active;
	public static boolean alternateSprites;

	public int clickTicks;

	public int currentState;

	public DataStore dataStore;

	private void saveProgress() {
		try {
			Thread.sleep(500L);
		} catch (Exception _ex) {
		}

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		try {
			// Record layout: version byte 3, three ints, one mask byte, 14 bytes in all.
			// loadProgress accepts only this version.
			out.writeByte(3);
			out.writeInt(bestScore);
			out.writeInt(bestTime);
			out.writeInt(countF);
			out.writeByte(activeMask);
		} catch (Exception _ex) {
		}

		dataStore.writeRecord(0, buffer.toByteArray(), true);
	}

	private void loadProgress() {
		boolean loaded = false;
		byte[] data;

		if (((data = dataStore.readRecord(0)) != null)) {
			try {
				DataInputStream in = new DataInputStream(
						new ByteArrayInputStream(data));
				if (in.readByte() == 3) {
					bestScore = in.readInt();
					bestTime = in.readInt();
					countF = in.readInt();
					activeMask = in.readByte();
					loaded = true;
				}
			} catch (Exception _ex) {
			}
		}

		// A missing or unreadable record, or one with another version byte, falls back to
		// defaults. activeMask is set here because resetProgress leaves it alone.
		if (!loaded) {
			resetProgress();
			activeMask = 1;
		}

	}

	private void resetProgress() {
		bestScore = 2000;
		bestTime = 0;
		countF = 1;
		loadMode = -1;
		clearSave();
		helpRecordId = -1;
		dataStore.setValue(2, 1);
		dataStore.setValue(5, 0);
		dataStore.setValue(6, 0);
		dataStore.setValue(7, 0);
		optionFlags = 0;
		active = false;
		gameOver5 = false;
		alternateSprites = false;
	}

	private boolean advanceStage() {
		// True when the top nibble of currentState is 1.
		if ((currentState & 0xF0000000) == 268435456) {
			pauseSounds();
			debugMode = true;
			return true;
		}
		debugMode = false;
		resetTimers();
		hasContinue = true;
		return true;
	}

	public final void pointerPressed(int x, int y) {
	}

	public final void pointerReleased(int x, int y) {
	}

	public final void pointerDragged(int x, int y) {
	}

	public final void keyPressed(int keyCode) {
		int keyValue = 0;
		switch (keyCode) {
		case KEY_NUM0:
			keyValue = 0;
			break;
		case KEY_NUM1:
			keyValue = 1;
			break;
		case KEY_NUM2:
			keyValue = 2;
			break;
		case KEY_NUM3:
			keyValue = 3;
			break;
		case KEY_NUM4:
			keyValue = 4;
			break;
		case KEY_NUM5:
			keyValue = 5;
			break;
		case KEY_NUM6:
			keyValue = 6;
			break;
		case KEY_NUM7:
			keyValue = 7;
			break;
		case KEY_NUM8:
			keyValue = 8;
			break;
		case KEY_NUM9:
			keyValue = 9;
			break;
		case KEY_STAR:
			keyValue = 10;
			break;
		case KEY_POUND:
			keyValue = 11;
			break;
		default:
			// Any other key clears the sequence; keyValue stays 0, so the buffer is still 0 after
			// the shift.
			keyBuffer = 0;
		}

		// digits are collected as 4-bit nibbles and compared to the key codes
		keyBuffer = (keyBuffer << 4) | keyValue;

		int expectedMask = keyBuffer & (~0);
		// The first matching code wins and sets bit k of clickTicks; the buffer is then cleared so
		// the next sequence starts fresh. Only the last eight presses fit in the int, and older
		// ones shift out. Example: 7, *, 3 gives 0x7A3.
		for (int k = 0; k < keyCount; k++) {
			if (keyCodes[k] == expectedMask) {
				clickTicks |= (1 << k);
				keyBuffer = 0;
				break;
			}
		}

		int keyMask = getKeyMask(keyCode);
		// A press sets the key in elapsedA and elapsedC and clears its released bit in elapsedB;
		// keyReleased only sets elapsedB.
		elapsedA |= keyMask;
		elapsedC |= keyMask;
		elapsedB &= ~keyMask;
	}

	public final void keyRepeated(int keyCode) {
		super.keyRepeated(keyCode);
	}

	public final void keyReleased(int keyCode) {
		int keyMask = getKeyMask(keyCode);
		elapsedB |= keyMask;
	}

	private void loadWapLink() {
		String host = null;
		try {
			System.gc();
			host = getWapLink();
		} catch (Exception _ex) {
		}
		try {
			if (host != null) {
				if (!host.equals("NO")) {
					configState = 4;
					configValues[2] = null;
					configValues[2] = new String(
							("http://" + host));
					backBuffer = Image.createImage("/WapLink1.png");
					return;
				}
				configState = 3;
				backBuffer = Image.createImage("/NoWapLink1.png");
			} else {
				configState = 0;
				configValues[2] = new String("http://");
			}
		} catch (IOException _ex) {
		}
	}

	private void loadLevelData() {
		int resetLevel;
		if ((resetLevel = ammo == -1 ? 1 : 0) != 0)
			currentLevel = 0;
		entities = new int[96];
		distance = 10;
		// Clears animState[10] down to [1] and leaves distance at 0; index 0 is cleared in
		// initLevel2.
		while (distance != 0) {
			animState[distance] = 0;
			distance--;
		}
		mouseY = 20000;
		cameraOffset2 = 0;
		tileData = new byte[12][];
		tileData[0] = DataStore.loadBytes(6);
		tileData[1] = DataStore.loadBytes(7);
		tileData[2] = DataStore.loadBytes(8);
		tileData[3] = DataStore.loadBytes(9);
		loadSpriteSheet(lootTable, 157);
		tileData[6] = DataStore.loadBytes(96);
		tileData[9] = DataStore.loadBytes(97);
		tileData[8] = DataStore.loadBytes(98);
		tileData[4] = DataStore.loadBytes(99);
		tileData[5] = DataStore.loadBytes(100);
		// Two slots share one array, so a change through either one shows in both.
		tileData[7] = tileData[9];
		tileData[10] = DataStore.loadBytes(101);
		tileData[11] = DataStore.loadBytes(102);
		animFrames = new int[4][];
		animFrames[0] = DataStore.loadInts(92);
		animFrames[1] = DataStore.loadInts(93);
		animFrames[2] = DataStore.loadInts(94);
		animFrames[3] = DataStore.loadInts(95);
		barriers = new int[3][12];
		byte[] data = DataStore.loadBytes(103);
		// Every record load above must come before this call.
		DataStore.releaseStore();
		int spareA = 0;
		int spareB = 0;
		int outPos = 0;
		int pos = 3 + data[0];
		int remaining;
		// Example: bytes 0x01,0x20 give 288 decoded bytes; decoding stops as soon as that many are
		// written.
		int total = remaining = ((data[1] & 255) << 8)
				+ (data[2] & 255);
		byte[] decoded = new byte[remaining];
		// run-length decode through the dictionary at the start of the data
		label0: for (byte count; remaining > 0; remaining -= count) {
			if ((count = data[pos++]) > 0) {
				byte value = data[pos++];
				for (int rep = 0; rep < count; rep++) {
					decoded[outPos++] = data[3 + value];
					if (outPos >= total) {
						break label0;
					}
				}

			} else if (count < 0) {
				count = (byte) -count;
				for (int rep = 0; rep < count; rep++) {
					byte value = data[pos++];
					decoded[outPos++] = data[3 + value];
					if (outPos >= total)
						break label0;
				}
			}
		}
		int cursor = 0;
		// The decoded bytes hold a level count, then for each level a length followed by that many
		// ints.
		int levelCount = readInt(decoded, 0);
		cursor += 4;
		levelLayouts = new int[levelCount][];
		for (int level = 0; level < levelCount; level++) {
			int layoutLength = readInt(decoded, cursor);
			cursor += 4;
			levelLayouts[level] = new int[layoutLength];
			for (int index = 0; index < layoutLength; index++) {
				levelLayouts[level][index] = readInt(decoded, cursor);
				cursor += 4;
			}

		}
		initLevel2();
		// Runs after initLevel2 so that its value 23 is overridden.
		if (resetLevel != 0)
			animState[8] = 22;
		colorPalette[3] = 1000;
	}

	private void restartLevel() {
		distance = 0;
		ammo = 3;
		mouseY = 20000;
		initLevel2();
		setPendingState(8212);
		restartGame2();
	}

	private int updateGameState() {
		if (dragStartY == 24) {
			wrapText(lookupString(351), 0, 110);
			dragStartY = 23;
		}
		if (dragStartY == 26) {
			wrapText(lookupString(356), 1, 110);
		}
		if (ammo == -1) {
			wrapText(lookupString(350), 0, 110);
			dragStartY = 20;
		}
		return dragStartY;
	}

	private int getGameState() {
		return updateGameState();
	}

	private void releaseLevel() {
		resetCounters();
		tileData = (byte[][]) null;
		entities = null;
		barriers = (int[][]) null;
		System.gc();
		enemyCounts = null;
		levelLayouts = (int[][]) null;
		animFrames = (int[][]) null;
		System.gc();
	}

	private static void loadLevelTiles() {
		// Copies the layout, so flag changes made in enemyCounts during play never reach
		// levelLayouts and a restart starts from clean flags.
		enemyCounts = new int[(levelLayouts[currentLevel & 0xFF]).length];
		System.arraycopy(levelLayouts[currentLevel & 0xFF], 0, enemyCounts, 0,
				enemyCounts.length);
		setupLevelSprites();
	}

	/**
	 * enemyCounts holds 16-int blocks: +6..+11 three kind/position pairs, +12 item kind, +13 item
	 * position, +14 link bits, +15 flags. The last block starts at length - 16.
	 */
	private static void setupLevelSprites() {
		entities[36 + 0] = enemyCounts[enemyCounts.length - 16 + 12] >> 16;
		entities[36 + 1] = 9;
		entities[36 + 2] = 262144;
		entities[36 + 6] = 33;
		entities[36 + 4] = enemyCounts[enemyCounts.length - 16 + 13];
		scaleColorPair(entities, 36 + 5, entities, 36 + 4);

		if (blockOffset == enemyCounts.length - 16) {
			entities[36 + 0] |= 0x01;
		}
	}

	private void initLevel2() {
		blockOffset = 0;
		for (int idx = 0; idx < entities.length; idx++)
			entities[idx] = 0;
		loadLevelTiles();

		entities[0 + 0] = 1;
		entities[0 + 1] = 8;
		entities[0 + 2] = 196608;
		entities[0 + 6] = 33;

		entities[0 + 4] = enemyCounts[13] & 0xFFFF0000;
		scaleColorPair(entities, 0 + 5, entities, 0 + 4);

		animState[5] = 6;
		animState[6] = 0;
		animState[1] = 0;
		animState[0] = 0;
		animState[4] = 0;
		animState[8] = 23;

		entities[54 + 0] = 33;

		entities[12 + 1] = -2;

		entities[24 + 1] = 25;
		entities[24 + 2] = 589824;

		entities[30 + 0] = 33;

		setupPlayerSprites();
		loadLevel();
		restoreState();

		for (int idx = 0; idx < 4; idx++)
			colorPalette[idx] = 0;

		boolean flag = (enemyCounts[blockOffset + 15] & 1) != 0;
		int color = 0xFF000000;
		bgColor = 0xFF000000;
		bgColorBottom = 0;
		bgColorMid = 0;
		backgroundDirty = flag;
	}

	/**
	 * Scales the high half by 3/256 and the low half by 5/256. Example: 2560 << 16 | 1280 becomes
	 * 30 << 16 | 25.
	 */
	private static void scaleColorPair(int[] dst, int dstIndex, int[] src,
			int srcIndex) {
		dst[dstIndex] = (((src[srcIndex] >> 16) & 0xFFFF) * 3 >> 8) << 16
				| ((src[srcIndex] & 0xFFFF) * 5 >> 8);
	}

	private static void setupPlayerSprites() {
		// Records sit at 60, 72 and 84. Bit 3 + (slot >> 1) of the block flags marks that enemy as
		// defeated, and checkEnemyHits sets the same bits.
		for (int slot = 0; slot < 6; slot += 2) {
			final int start = 60 + ((slot >> 1) * 12);

			entities[start + 0] = 0;
			int kind = enemyCounts[blockOffset + 6 + slot];
			if ((enemyCounts[blockOffset + 15] & (1 << (3 + (slot >> 1)))) == 0) {
				entities[start + 0] |= 1;

				switch (kind) {
				case 10:
					entities[start + 2] = 393216;
					entities[start + 6] = 3;
					break;
				case 12:
					entities[start + 2] = 458752;
					entities[start + 6] = 3;
					break;
				case 14:
					entities[start + 2] = 393216;
					entities[start + 6] = 17;
					break;
				case 16:
					entities[start + 2] = 393216;
					entities[start + 6] = 20;
					break;
				case 19:
					entities[start + 2] = (((enemyCounts[blockOffset + 15] & 1) != 0
							? 5
							: 4) << 16) | 0;
					entities[start + 6] = 24;
					break;
				}

				// Tile set 11 replaces kinds 10 to 16.
				if (alternateSprites && kind >= 10 && kind <= 16) {
					entities[start + 2] = 720896;
				}
			}

			if ((entities[start + 0] & 1) != 0) {
				entities[start + 1] = kind;
				entities[start + 7] = 0;
				entities[start + 4] = enemyCounts[blockOffset + slot + 6 + 1];
				entities[start + 3] = entities[start + 4];
				entities[start + 10] = 0;
				entities[start + 11] = 0;
				scaleColorPair(entities, start + 5, entities, start + 4);
			}
		}

		entities[36 + 0] &= (-1 & ~1);
		// Entity 36 is active only in the last block.
		if (blockOffset == enemyCounts.length - 16) {
			entities[36 + 0] |= 0x01;
		}

		entities[48 + 0] = 0;
		entities[48 + 1] = -1;

		// While bit 2 of the block flags is set, the item record stays inactive with kind -1.
		if ((enemyCounts[blockOffset + 15] & 4) != 0) {
			return;
		}
		entities[48 + 1] = enemyCounts[blockOffset + 12];
		if (enemyCounts[blockOffset + 12] == 18) {
			entities[48 + 2] = 655360;
			entities[48 + 0] |= 1;
			entities[48 + 4] = enemyCounts[blockOffset + 13];
			scaleColorPair(entities, 48 + 5, entities, 48 + 4);
		} else if (enemyCounts[blockOffset + 12] == -3) {
			entities[48 + 0] |= 1;
			entities[48 + 4] = enemyCounts[blockOffset + 13];
			scaleColorPair(entities, 48 + 5, entities, 48 + 4);
		}
	}

	private static boolean trySwitchLevel(int mask) {
		boolean moved = false;
		// Bits 0-4 of +14 step back one block and bits 5-9 step forward, each tested against mask.
		if (((enemyCounts[blockOffset + 14] & 0x1F) & mask) != 0) {
			blockOffset -= 16;
			moved = true;
		}
		if ((((enemyCounts[blockOffset + 14] & 0x3E0) >> 5) & mask) != 0) {
			blockOffset += 16;
			moved = true;
		}

		if (moved) {

			loadLevel();
			boolean bl = (enemyCounts[blockOffset + 15] & 1) != 0;
			int colorA = 0xff000000;
			int colorB = 0xff000000;
			int colorC = 0xff000000;
			bgColor = 0xff000000;
			bgColorBottom = colorB;
			bgColorMid = colorA;
			backgroundDirty = bl;

			setupPlayerSprites();

			int bound;
			if (((enemyCounts[blockOffset + 12] == 18) || (enemyCounts[blockOffset
					+ 12] == -3))
					&& (bound = findBound(mask)) != -1)
				entities[48 + 4] = (bound << 16) | (entities[48 + 4] & 0xFFFF);

			// On re-entry, state 0x800 turns back into 0x100, which restarts the moving platform
			// in updateAnimations.
			if ((enemyCounts[blockOffset + 15] & 0x800) != 0) {
				enemyCounts[blockOffset + 15] |= 0x100;
				enemyCounts[blockOffset + 15] &= ~0x800;
			}

			if ((entities[24 + 0] & 1) != 0) {
				// Entity 24 keeps its block offset at +10; 0x2000 marks it as being in another
				// block.
				if (entities[24 + 10] != blockOffset) {
					entities[24 + 0] |= 0x2000;
				} else {
					entities[24 + 0] &= ~0x2000;
				}
			}
		}
		return moved;
	}

	private int checkCollisions(int x, int y, int width, int height) {
		entities[0 + 0] &= ~0xC00;
		int pushX = 0;
		int pushY = 0;
		int row = 0;
		int rowY = 0;
		// Three rows 1280 units high, each with up to six x/width pairs, where -1 means empty. A
		// later overlap overwrites the push from an earlier one. Each push must fit in 16 bits of
		// the packed result.
		for (; row < 3; row++) {
			for (int col = 0; col < 12; col += 2) {
				if (barriers[row][col] == -1)
					continue;

				int barrierX = barriers[row][col];
				int barrierW = barriers[row][col + 1];
				if (x > barrierX + barrierW || y > rowY + 1280 || x + width < barrierX || y + height < rowY)
					continue;

				if (x < barrierX && x + width > barrierX) {
					pushX = (x + width) - barrierX;
					entities[0 + 0] |= 0x400;
				}

				if (x < barrierX + barrierW && x + width > barrierX + barrierW) {
					pushX = (barrierX + barrierW) - x;
					entities[0 + 0] |= 0x800;
				}

				if (y < rowY + 1280 && y + height > rowY + 1280) {
					pushY = (rowY + 1280) - y;
				}

				if (y + height > rowY && y < rowY) {
					pushY = (y + height) - rowY;
				}

				if (!crashed) {

					if (row == 1) {
						if ((enemyCounts[blockOffset + 15] & 0x40) != 0) {
							entities[12 + 0] &= ~0x01;
							entities[0 + 2] = 65536;

							entities[0 + 8] = 1000;
							if ((enemyCounts[blockOffset + 15] & 0x100) != 0) {
								enemyCounts[blockOffset + 15] |= 0x400;
							}

							vibrate(300);
						}
					}
				}
			}
			rowY += 1280;
		}

		return ((pushX << 16) | pushY);
	}

	private static boolean breakPlatforms(int value, boolean flag, int mode) {
		boolean found = false;
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 12; col += 2) {
				if (barriers[row][col] != -1) {
					int barrierX = barriers[row][col];
					int barrierW = barriers[row][col + 1];
					// Only barriers inside 0..10240 and at most 512 wide, within 768 units of
					// value unless flag is set. Mode 1, or a width of at most 256, removes the
					// barrier; mode 8 trims 256 from the left and mode 16 trims 256 from the
					// right. Other modes only report a match.
					if (barrierX > 0 && barrierX + barrierW < 10240
							&& barrierW <= 512
							&& (flag || (value >= barrierX - 768 && value < barrierX)
									|| (value > barrierX + barrierW
											&& value <= (barrierX + barrierW)
													+ 768))) {
						if (mode == 1 || barrierW <= 256) {
							barriers[row][col] = -1;
							barriers[row][col + 1] = -1;
						} else if (mode == 8) {
							barriers[row][col] += 256;
							barriers[row][col + 1] -= 256;
						} else if (mode == 16) {
							barriers[row][col + 1] -= 256;
						}
						found = true;
					}
				}
			}
		}

		return found;
	}

	private void checkEnemyHits() {
		int px = (entities[24 + 4] >> 16) & 0xFFFF;
		int py = entities[24 + 4] & 0xFFFF;
		if (!crashed && hitBox(px, py, 0, 256)) {
			entities[0 + 2] = 65536;
			entities[0 + 8] = 1000;

			entities[12 + 0] &= ~0x01;

			vibrate(300);
		}
		for (int slot = 60; slot <= 84; slot += 12) {
			if (hitBox(px, py, slot, 1024)) {
				enemyCounts[blockOffset + 15] |= (1 << (2 + ((slot - 48) / 12)));
				// Bits 2-4 make hitBox skip this record from now on.
				entities[slot + 0] |= 0x1C;
				entities[slot + 7] = 50;
				entities[slot + 8] = 500;
				addScore(50);
			}
		}
	}

	private static boolean hitBox(int x, int y, int base, int radius) {
		// Needs bit 0 set and bit 2 clear. The bounds are strict, so a point exactly radius away
		// misses.
		if ((entities[base + 0] & 5) == 1) {
			int ex = (entities[base + 4] >> 16) & 0xFFFF;
			int ey = entities[base + 4] & 0xFFFF;
			if (x > ex - radius && x < ex + radius && y > ey - radius
					&& y < ey + radius)
				return true;
		}
		return false;
	}

	private static void drawSprite(int slot, int frame) {
		storeSpriteInfo(entities[slot + 1],
				tileData[(entities[slot + 2] >> 16) & 0xFFFF][(entities[slot + 2] & 0xFFFF)
						* 3],
				(entities[slot + 5] >> 16) & 0xFFFF, entities[slot + 5] & 0xFFFF,
				entities[slot + 6], (entities[slot + 0] & 2) != 0, frame);
	}

	private static void initPlayerState() {
		entities[0 + 2] = 196608;
		entities[0 + 0] |= 0x40;
		animState[1] = 0;
		animState[0] = 0;
		// Snaps to the row height. Example: y 1500 gives 2304. y is then cleared.
		if ((entities[0 + 4] & 0xFFFF) < 1280) {
			animState[7] = 1024;
		} else if ((entities[0 + 4] & 0xFFFF) < 2560) {
			animState[7] = 2304;
		} else {
			animState[7] = 3456;
		}
		entities[0 + 4] = entities[0 + 4] & 0xFFFF0000;
	}

	private static void addScore(int amount) {
		distance += amount;
		// At most one extra ammo per call, capped at 6, even if one call passes two thresholds.
		if (distance >= mouseY) {
			mouseY += 20000;
			if (ammo < 6)
				ammo++;
		}
	}

	private void updateTimers() {
		// A negative value plays a sequence, one step per call: -1, -2, -5, -6, -7, then -20 sets
		// 1, which the decrement below turns into 0 to stop it.
		if (animState[3] < 0) {
			boolean flag = (enemyCounts[blockOffset + 15] & 1) != 0;
			int colorB;
			int colorC;
			int colorD;
			switch (animState[3]) {
			case -20:
				animState[3] = 1;
				entities[24 + 0] = 0;
				entities[24 + 7] = 0;
				entities[24 + 1] = 25;
				entities[24 + 2] = 589824;
				break;
			case -2:
				colorB = 0xff000000;
				colorC = 0xff4a494a;
				colorD = 0xff000000;
				bgColor = 0xff000000;
				bgColorBottom = colorC;
				bgColorMid = colorB;
				backgroundDirty = flag;
				entities[24 + 0] &= ~0x0C;
				entities[24 + 1] = 26;
				entities[24 + 2] = 524288;
				break;
			case -1:
				colorB = 0xff000000;
				colorC = 0xff4a494a;
				colorD = 0xffc6c3c6;
				bgColor = 0xffc6c3c6;
				bgColorBottom = colorC;
				bgColorMid = colorB;
				backgroundDirty = flag;
				// Runs before checkEnemyHits, so score from broken platforms is added first.
				boolean hit = breakPlatforms(entities[24 + 4] >> 16 & 0xFFFF, false, 1);
				entities[24 + 7] = hit ? 75 : 0;
				entities[24 + 0] |= 0x0C;
				if (hit) {
					enemyCounts[blockOffset + 15] |= 0x02;
					addScore(75);
				}
				checkEnemyHits();
				forceRedraw = false;
				vibrate(500);
				break;
			case -5:
				colorB = 0xff000000;
				colorC = 0xff4a494a;
				colorD = 0xffc6c3c6;
				bgColor = 0xffc6c3c6;
				bgColorBottom = colorC;
				bgColorMid = colorB;
				backgroundDirty = flag;
				entities[24 + 0] |= 0x0C;
				entities[24 + 2] = 393216;
				forceRedraw = false;
				break;
			case -6:
				colorB = 0xff000000;
				colorC = 0xff4a494a;
				colorD = 0xff000000;
				bgColor = 0xff000000;
				bgColorBottom = colorC;
				bgColorMid = colorB;
				backgroundDirty = flag;
				entities[24 + 2] = 524289;
				break;
			case -7:
				colorB = 0xff000000;
				colorC = 0xff000000;
				colorD = 0xff000000;
				bgColor = 0xff000000;
				bgColorBottom = colorC;
				bgColorMid = colorB;
				backgroundDirty = flag;
				entities[24 + 0] |= 0x0C;
				animState[5]--;
			}

			animState[3]--;
		}
	}

	private static void updateAnimations(long elapsed) {
		if ((enemyCounts[blockOffset + 15] & 0x100) != 0) {
			bonus2 += elapsed;
			// Steps every 100 ms, dropping the remainder, or at once while 0x400 is set. 0x200
			// holds the direction. Reaching 3072 with 0x400 set ends in state 0x800.
			if (bonus2 >= 100 || (enemyCounts[blockOffset + 15] & 0x400) != 0) {
				bonus2 = 0;
				if ((enemyCounts[blockOffset + 15] & 0x600) != 0) {
					barriers[1][1] -= 256;
					barriers[1][2] += 256;
					barriers[1][3] -= 256;
					if (barriers[1][1] <= 3072) {
						if ((enemyCounts[blockOffset + 15] & 0x400) != 0) {
							enemyCounts[blockOffset + 15] &= ~0x700;
							enemyCounts[blockOffset + 15] |= 0x800;
						} else {
							enemyCounts[blockOffset + 15] ^= 0x200;
						}
					}
				} else {
					barriers[1][1] += 256;
					barriers[1][2] -= 256;
					barriers[1][3] += 256;
					if (barriers[1][1] >= barriers[1][2]) {
						enemyCounts[blockOffset + 15] ^= 0x200;
					}
				}
			}
		}

		if ((enemyCounts[blockOffset + 15] & 0x40) != 0) {
			animTimer2 += elapsed;
			// Subtracts rather than resets, so the 0x80 toggle keeps a steady one-second rhythm.
			if (animTimer2 >= 1000) {
				animTimer2 -= 1000;
				enemyCounts[blockOffset + 15] ^= 0x80;
			}
		}

		if ((enemyCounts[blockOffset + 15] & 0x1000) != 0) {
			cameraX += elapsed;
			if (cameraX > 100) {
				cameraX -= 100;
				cameraY++;
				// Cycles 0..7, one step per 100 ms.
				if (cameraY > 7) {
					cameraY = 0;
				}
			}
		}
	}
}
