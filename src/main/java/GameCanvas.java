import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Mode bits used throughout: 1 pairs with savedProgressP and record store "P", 2 with
 * savedProgressR and "R", 4 with savedProgressH and "H". A saved progress value of -1 means no
 * save for that mode.
 */
public final class GameCanvas extends FullCanvas implements SoundListener, Runnable, CommandListener {
	public static int frameCount;
	public static boolean started;
	public static boolean menuChanged;
	public static boolean reloadRequested;
	public static boolean resetRequested;
	public static boolean savePending;
	public static boolean reloading;
	public static int menuX;
	public static int menuY;
	public static int menuWidth;
	public static int commandTimer;
	public static int menuScroll;
	public static int menuAnimTicks;
	public static int pageIndex;
	public static short[] nodeTable;
	public static String[] itemNames;
	public static final String[] softKeyLabels;
	public static final int[] softKeyCommands;
	public static Image bgImage;
	public static Image buttonImage;
	public static Image arrowSheet;
	public static Image foregroundImage;
	public static Image fontImage;
	public static int[] colorTable;
	public static int loadStep;
	public static byte configState;
	public static byte overlayState;
	public static Image backBuffer;
	private static byte optionFlags;
	public static int textX;
	public static int textY;
	public static String[] configValues;
	public static String[] configKeys;
	private static boolean destroyed;
	public boolean dirtyFlag;
	public int activeSlot;
	public boolean suppressPaint;
	public long lastTime;
	public static boolean debugMode;
	public static int worldX;
	public static int worldY;
	public static int worldWidth;
	public static int worldHeight;
	public static int cameraX;
	public static int cameraY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int playerX;
	public static int playerY;
	public static int playerSpeedX;
	public static int playerSpeedY;
	public static int playerState;
	public static int playerFrame;
	public static int savedProgressH;
	public static boolean levelLoaded;
	public static byte[][] tileMap;
	public static int[] tileFlags;
	public static final int[] levelScores;
	public static int[][] levelData;
	public static int[][] spriteData;
	public static int[] animFrames;
	public static byte[] collisionMap;
	public static int[][] objectData;
	public static Image playerImage;
	public static Image enemyImage;
	public static Image itemImage;
	public static Image tilesImage;
	public static Image effectsImage;
	public static Image hudImage;
	public static Image digitsImage;
	public static Image iconsImage;
	public static int levelIndex;
	public static int levelCount;
	public static int score;
	public static int lives;
	public static int timeLeft;
	public static int bonus;
	public static int combo;
	public static int stageTicks;
	public static int enemyCount;
	public static int itemCount;
	public static int spawnTimer;
	public static int spawnIndex;
	public static int bulletCount;
	public static int hitTimer;
	public static int flashTimer;
	public static int shakeTimer;
	public static int groundY;
	public static int horizonY;
	public static int scrollSpeed;
	public static int viewCenterY;
	public static int windX;
	public static int windY;
	public static int targetIndex;
	public static int targetX;
	public static int targetY;
	public static int gravity;
	public static int jumpPower;
	public static int maxSpeed;
	public static int friction;
	public static int distance;
	public static int bestDistance;
	public static int fuel;
	public static int maxFuel;
	public static boolean jumping;
	public static boolean falling;
	public static boolean landed;
	public static boolean collided;
	public static boolean boosting;
	public static boolean braking;
	public static boolean goalReached;
	public static boolean timeUp;
	public static int objectCount;
	public static byte[] objectTypes;
	public static int[] objectX;
	public static int[] objectY;
	public static int[] objectState;
	public static byte[][] trackData;
	public static int[] trackX;
	public static int[] trackY;
	public static int[] trackAngle;
	public static int[] trackLength;
	public static byte[] trackFlags;
	public static int trackIndex;
	public static int trackCount;
	public static int trackOffset;
	public static int trackSpacing;
	public static int speed;
	public static int maxSpeedFixed;
	public static int acceleration;
	public static int angle;
	public static int angularSpeed;
	public static int posX;
	public static int posY;
	public static int velX;
	public static int velY;
	public static int heightAboveGround;
	public static int airTime;
	public static int flipCount;
	public static int trickScore;
	public static int landingBonus;
	public static int rotation;
	public static int rotationSpeed;
	public static boolean trickActive;
	public static int[] trickScores;
	public static int savedProgressR;
	public static int savedProgressP;
	public static int countF;
	public static int bestScore;
	public static int[] lootTable;
	public static int[] colorTable2;
	public static int[] costs;
	public static Font font;
	public static int lineHeight;
	public static int scrollBase;
	public static int textWidth;
	public static int textLines;
	public static String[][] textBlocks;
	public static boolean forceRedraw;
	/**
	 * Holds one mode bit during play. Value 7 marks a reset of all three modes. changeState(5)
	 * turns 7 back into 1, unless previousModeFlags holds a value to restore.
	 */
	public static byte modeFlags;
	public static byte previousModeFlags;
	public static int highlightIndex;
	public static String statusText;
	public static byte statusFlags;
	public static final int[] colorPalette;
	public static int[] sortedScores;
	public static int[][] scoreTable;
	public static byte[] scoreNames;
	public static final int[] stageResults;
	public static boolean aboutActive;
	public static boolean crashed;
	public static boolean finished;
	public static boolean continueAllowed;
	public static boolean gameOver5;
	public static boolean active;
	public static boolean alternateSprites;
	public static int menuTimer;
	public boolean stateChanged;
	public int[] currentNode;
	public int currentCommand;
	public int commandArg;
	public int[] entityY;
	public int[] entityState;
	public int historyDepth;
	public int[] buttonImages;
	public int[] commandQueue;
	public Sound[] sounds;
	public short[] soundIds;
	public boolean[] keyDown;
	public short musicTrack;
	public int volume;
	public int soundTicks;
	public int clickColor;
	private long lastTimeMillis;
	public long elapsedMillis;
	public boolean paused;
	public boolean hidden;
	public boolean musicStarted;
	private int simIndex;
	public Thread gameThread;
	public Object loaderLock;
	public boolean loaderPending;
	private int pendingState;
	private boolean busy;
	// powers of two, 1 << 0 up to 1 << 25
	private static final int[] bitMasks = { 0x1, 0x2, 0x4, 0x8,
			0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x400,
			0x800, 0x1000, 0x2000, 0x4000, 0x8000,
			0x10000, 0x20000, 0x40000,
			0x80000, 0x100000, 0x200000, 0x400000, 0x800000,
			0x1000000, 0x2000000 };
	private int[] keyCodes;
	public long elapsedA;
	public long elapsedB;
	public long elapsedC;
	private int keyCount;
	private int[] keyCodes2;
	private int keyBuffer;
	public int clickTicks;
	public int frameDelay;
	public Image backgroundImage;
	public Image alertImage;
	public boolean exitRequested;
	public boolean keysEnabled;
	// PNG signature followed by empty IHDR, IEND and tRNS chunk templates
	public static final byte[] pngTemplate = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0,
			0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126, 0, 0, 0, 1, 116, 82, 78,
			83, 0, 64, -26, -40, 102 };
	private static int[] rgbBuffer;
	public int defaultMode;
	public DataStore store;

	static {
		countF = 1;
		bestScore = 2000;
		textBlocks = new String[11][];
		// -1 means no earlier mode mask is waiting to be restored by changeState(5).
		previousModeFlags = -1;
		colorPalette = new int[4];
		stageResults = new int[18];
		trackSpacing = 1150;
		maxSpeedFixed = 32768;
		acceleration = 24000;
		groundY = 144;
		viewCenterY = 77;
		friction = 0;
		savedProgressH = -1;
		levelScores = new int[11];
		frameCount = 6;
		reloading = false;
		softKeyLabels = new String[] { "", "" };
		// Starts at a value that queueCommand is unlikely to be passed, so the first real command
		// for each soft key builds its label.
		softKeyCommands = new int[] { 202, 202 };
		configState = -1;
		overlayState = -1;
		destroyed = false;
		debugMode = false;
	}

	public GameCanvas(DataStore store) throws IOException {
		super();
		this.store = store;
		loaderLock = new Object();
		keyCodes = new int[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, -7, -6, -3, -4, -1, -2, -5,
				-5, 42, 48, 35, 0 };
		int[] keyActions = { -65536, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360,
				4194304, 16777216 };
		volume = 100;
		int index = 0;
		sounds = new Sound[4];
		soundIds = new short[4];
		keyDown = new boolean[4];
		int[] soundLoops = { 1, 1, 1, 1 };
		entityY = new int[8];
		entityState = new int[8];
		commandQueue = new int[12];
		stateChanged = false;
		dirtyFlag = false;
		activeSlot = -1;
		suppressPaint = false;
		lastTime = 0L;
	}

	/**
	 * If platformRequest throws, notifyDestroyed is skipped and the MIDlet keeps running.
	 */
	private void openUrl(String url) {
		try {
			((MIDlet) this.store).platformRequest(url);
			((MIDlet) this.store).notifyDestroyed();
		} catch (Exception e) {
		}
	}

	private static void drawImageFlipped(Graphics graphics, Image image, int x, int y, int anchor, boolean flip) {
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		// 8192 mirrors the image horizontally
		directGraphics.drawImage(image, x, y, anchor, flip ? 8192 : 0);
	}

	private String getWapLink() {
		String appProperty = null;
		try {
			// Returns null when the property is absent or the lookup throws.
			appProperty = ((MIDlet) this.store).getAppProperty("WAP-LINK");
		} catch (Exception e) {
		}
		return appProperty;
	}

	/**
	 * A mode counts only while its bit is set in modeFlags, so a save kept for an inactive mode is
	 * ignored here.
	 */
	private static boolean hasAnySave() {
		if (((modeFlags & 1) != 0) && (savedProgressP != -1))
			return true;
		if (((modeFlags & 2) != 0) && (savedProgressR != -1))
			return true;
		return ((modeFlags & 4) != 0) && (savedProgressH != -1);
	}

	private void changeState(int state) throws IOException {
		setFrameDelay(0);
		repaint();

		switch (state) {
			case -5:
				backgroundImage = DataStore.loadImage(14);
				break;
			case -2:
				alertImage = DataStore.loadImage(16);
				DataStore.releaseCache();
				break;
			case -1:
				initGame();
				this.store.init();
				DataStore.prepareResources();

				font = Font.getFont(64, 0, 8);
				lineHeight = font.getHeight() + 0;
				scrollBase = 0;
				bgImage = DataStore.loadImage(153);
				buttonImage = DataStore.loadImage(149);
				arrowSheet = DataStore.loadImage(150);

				nodeTable = DataStore.loadShorts(13);
				itemNames = new String[nodeTable.length];

				// each entry packs two characters into one short
				for (int i = 0; i < nodeTable.length; i++) {
					char cx[] = new char[] {
							(char) ((nodeTable[i] & 0xff00) >> 8),
							(char) (nodeTable[i] & 0x00ff)
					};
					itemNames[i] = new String(cx);
				}

				loadProgress();
				break;
			case 1:
				backgroundImage = DataStore.loadImage(15);
				colorTable = new int[3];
				colorTable[0] = -8608565;
				colorTable[1] = -4975049;
				colorTable[2] = -11103935;
				foregroundImage = DataStore.loadImage(151);
				fontImage = DataStore.loadImage(152);
				loadStep = 50 * 15;
				break;
			case 2:
				prepareGameMode();
				unloadScreen(1);
				pauseSounds();
				activeSlot = 1;
				initLevel();
				resetAndShow(true);
				DataStore.releaseCache();
				crashed = finished = continueAllowed = false;
				modeFlags = 1;
				break;
			case 3:
				prepareGameMode();
				unloadScreen(2);
				pauseSounds();
				activeSlot = 2;
				initSprites2();
				resetAndShow(true);
				DataStore.releaseCache();
				crashed = finished = continueAllowed = false;
				modeFlags = 2;
				break;
			case 4:
				prepareGameMode();
				unloadScreen(4);
				pauseSounds();
				activeSlot = 4;
				initSprites();
				resetAndShow(true);
				DataStore.releaseCache();
				aboutActive = crashed = finished = continueAllowed = false;
				modeFlags = 4;
				break;
			case 5:
				reloading = true;
				unloadScreen(modeFlags);
				// Record stores are deleted only for modes that are flagged and have no progress.
				// A missing store throws, and that exception is swallowed.
				if (resetRequested) {
					if ((savedProgressP == -1) && ((modeFlags & 1) != 0)) {
						try {
							RecordStore.deleteRecordStore("P");
						} catch (Exception e) {
						}
					}
					if ((savedProgressH == -1) && ((modeFlags & 4) != 0)) {
						try {
							RecordStore.deleteRecordStore("H");
						} catch (Exception e) {
						}
					}
					if ((savedProgressR == -1) && ((modeFlags & 2) != 0)) {
						try {
							RecordStore.deleteRecordStore("R");
						} catch (Exception e) {
						}
					}

					// Restoring previousModeFlags comes after the collapse to 1, so a mask saved
					// by the options flow wins over it.
					if (modeFlags == 7) {
						modeFlags = 1;
					}
					if (previousModeFlags != -1) {
						modeFlags = previousModeFlags;
						previousModeFlags = -1;
					}
				}

				// Saves before the reload flags are cleared, while reloading is still true.
				saveData();
				reloadRequested = resetRequested = reloading = false;
				break;
			case 6:
				// Packs settings 5, 6 and 7 into bits 0, 1 and 2. For example, settings 1, 0 and 1
				// give optionFlags 5.
				optionFlags = (byte) ((this.store.getSetting(5) << 0)
						| (this.store.getSetting(6) << 1) | (this.store.getSetting(7) << 2));
				active = (optionFlags & 1) > 0;
				gameOver5 = (optionFlags & 2) > 0;
				alternateSprites = (optionFlags & 4) > 0;

				loadSettings();
				loadState();
				loadSave();
				costs = DataStore.loadInts(154);
				lootTable = DataStore.loadInts(155);
				colorTable2 = DataStore.loadInts(156);
				break;
			case 7:
				try {
					// The interrupt exception is ignored, so the save still runs if the sleep is
					// cut short.
					Thread.sleep(500);
				} catch (Exception e) {
				}
				// Only the first set mode bit is saved, checked in the order 1, 2, 4.
				if ((modeFlags & 1) != 0)
					saveSettings();
				else if ((modeFlags & 2) != 0)
					saveState(true);
				else if ((modeFlags & 4) != 0)
					saveState();
				savePending = false;
				break;
		}
	}

	/**
	 * Slot numbers match the mode bits. A slot's resources are freed only when leaving it for a
	 * different slot, so reloading the same slot keeps them.
	 */
	private void unloadScreen(int state) {
		if (backBuffer != null) {
			backBuffer = null;
			alertImage = backgroundImage = null;
			System.gc();
		}
		if (state != 4 && activeSlot == 4)
			releaseLevel();
		if (state != 2 && activeSlot == 2)
			releaseResources();
		if (state != 1 && activeSlot == 1)
			releaseResources2();
	}

	private static void drawSplash(Graphics g, Image img, int bgColor) {
		g.setColor(bgColor);
		g.fillRect(0, 0, 128, 128);
		if (img != null) {
			// Centres the image on the 128x128 area. An image wider or taller than 128 gets a
			// negative offset and is cropped evenly on both sides.
			g.drawImage(img, (128 - img.getWidth()) >> 1, (128 - img.getHeight()) >> 1,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	private static void drawProgressBar(Graphics g) {
		// ofs cycles 0, 5, ... 55 over 12 calls, because frameCount is advanced on every draw.
		int ofs = ((++frameCount >> 0) % 12) * 5;

		g.setColor(0xFF000000);
		g.fillRect(44, 108, 40, 6);

		// The clip is 1 px narrower than the bar on each side, so squares sliding past either end
		// are cut off instead of drawn over the border.
		g.setClip(45, 108, 38, 6);
		int c = 0xFFF9872E;

		for (int i = 0; i < 6; i++) {
			g.setColor(c);

			g.fillRect(44 + ofs - (i * 5), 109, 4, 4);

			// Each trailing square is darker: red drops by 0x20, green by 0x10 and blue by 0x02.
			// After five steps 0xF9872E becomes 0x593724.
			c -= 0x201002;
		}

		g.setColor(0xFFF9872E);
		g.setClip(43, 107, 42, 8);
		g.drawRect(43, 107, 41, 7);
	}

	private void finishTransition(int wait, int fade) {
		forceRedraw = false;
		clickTicks = 0;

		// Only the top nibble matters here. 0 leaves pause alone, 2 pauses, and any other value
		// unpauses.
		if ((fade & 0xf0000000) != 0) {
			setPaused((fade & 0xf0000000) == 0x20000000);
		}
	}

	private static boolean isAllowed(int command) {
		// Command -4000 is allowed only once configState is above 0. Every other command is always
		// allowed.
		if (command == -4000) {
			return configState > 0;
		}
		return true;
	}

	private void queueCommand(int command, int priority, int value, int extra) {
		setPaused(false);
		int slot = 0;

		// The low bit of priority picks one of two 4-int records, at indices 4..7 or 8..11. Index
		// 2 counts how many commands were queued.
		int off = 4 + ((priority & 1) * 4);
		commandQueue[off++] = command;
		commandQueue[off++] = priority;
		commandQueue[off++] = value;
		commandQueue[off] = extra;
		commandQueue[2]++;
		commandTimer = 10;

		int idx = (priority == 2) ? 1 : 0;
		// The label is rebuilt only when the command changes, which avoids concatenating a string
		// on every call.
		if (softKeyCommands[idx] != command) {
			softKeyCommands[idx] = command;
			softKeyLabels[idx] = " " + lookupString(command) + " ";
		}
	}

	// copies a menu entry (4 ints per item) and appends the dynamic items for that menu
	private int[] expandEntry(int offset) {
		int added = 0;
		// Each menu record is 4 ints: a header, then count+2 items. For example, a count of 3
		// gives 4 + 5*4 = 24 ints. For offset 336, four items are added, so the array holds 40.
		int length = 4 + (buttonImages[offset + 2] + 2) * 4;
		boolean restart = offset == 336;
		boolean soundToggles = offset == 140 || offset == 336;
		boolean resume = offset == 244 && hasAnySave();
		boolean menuLink = offset == 336;
		if (resume) {
			added += 1;
		}
		if (restart) {
			added += 1;
		}
		if (menuLink) {
			added += 1;
		}
		if (soundToggles) {
			added += 1;
			added += 1;
		}
		int[] entry = new int[length + added * 4];
		if (added != 0) {
			System.arraycopy(this.buttonImages, offset, entry, 0, 4);
			// The header's count must include the injected items, or the menu would stop before
			// the stored ones.
			entry[2] += added;
			int pos = 4;
			// Injected items go before the stored items in a fixed order: restart, menu link,
			// resume, then the two sound toggles. Slot +1 of each injected item stays 0.
			if (restart) {
				entry[4] = 323;
				entry[6] = 0;
				entry[7] = 1073741825;
				pos += 4;
			}
			if (menuLink) {
				entry[pos + 0] = 318;
				entry[pos + 2] = 0;
				// Decodes through dispatchCommand as the 262144 kind with argument 368, which
				// opens node 368.
				entry[pos + 3] = 262512;
				pos += 4;
			}
			if (resume) {
				entry[pos + 0] = 322;
				entry[pos + 2] = 0;
				entry[pos + 3] = 1073741827;
				pos += 4;
			}
			if (soundToggles) {
				entry[pos + 0] = 306;
				entry[pos + 2] = 0;
				// Decodes as the 67108864 kind with setting 1 in bits 8..15. The next toggle
				// encodes setting 2.
				entry[pos + 3] = 67109120;
				pos += 4;
				entry[pos + 0] = 307;
				entry[pos + 2] = 0;
				entry[pos + 3] = 67109376;
				pos += 4;
			}
			System.arraycopy(this.buttonImages, offset + 4, entry, pos, length - 4);
		} else {
			System.arraycopy(this.buttonImages, offset, entry, 0, length);
		}
		menuChanged = true;
		menuScroll = 0;
		menuAnimTicks = 45;

		// Returning to node 244 resets history, the alert image and the page.
		if (offset == 244) {
			historyDepth = 0;
			alertImage = null;
			pageIndex = 0;
		}

		return entry;
	}

	private void saveProgress(boolean clear) {
		if ((modeFlags & 1) != 0) {
			if (clear) {
				savedProgressP = -1;
				setPendingState(8192);
			} else {
				setPendingState(8192 | getLoadStage());
			}
			startLoader(2);
		} else if ((modeFlags & 2) != 0) {
			if (clear) {
				savedProgressR = -1;
				// 8192 tags the request. The clear variants differ by mode: 8192, 8202 (+10) and
				// 8212 (+20).
				setPendingState(8202);
			} else {
				setPendingState(8192 | peekState());
			}
			startLoader(3);
		} else {
			if (clear) {
				clearSave();
				setPendingState(8212);
			} else {
				setPendingState(8192 | getGameState());
			}
			startLoader(4);
		}
		stateChanged = true;
	}

	private void resetAndShow(boolean reset) {
		if (reset)
			selectItem(-1, false);
		setSelection(159);
	}

	private void dispatchCommand(int command) {
		forceRedraw = false;

		// Bit 30 marks fixed actions. In other commands the high 16 bits choose the kind and the
		// low 16 bits carry its argument.
		if ((command & 1073741824) != 0) {
			switch (command) {
				case 1073741824:
					pauseSounds();
					textX = 64;
					textY = lineHeight + 1 << 8;
					loadStep = -1;
					openNode(336);
					break;
				case 1073741825:
					resetState();
					for (int i = 0; i < 4; i++)
						colorPalette[i] = 0;
					stateChanged = true;
					resetAndShow(true);
					setPendingState(8192);
					if ((modeFlags & 1) != 0) {
						selectAndRefresh(fetchLoadStage());
					} else if ((modeFlags & 2) != 0) {
						selectAndRefresh(processState());
					} else if ((modeFlags & 4) != 0) {
						selectAndRefresh(updateGameState());
					}
					break;
				case 1073741826:
					stateChanged = true;
					resetState();

					if ((modeFlags & 1) != 0) {
						resetGame();
					} else if ((modeFlags & 2) != 0) {
						restartGame();
					} else if ((modeFlags & 4) != 0) {
						restartLevel();
					}

					pauseSounds();
					resetAndShow(true);
					break;
				case 1073741827:
					loadStep = -1;
					saveProgress(false);
					break;
				case 1073741828:
					if ((statusFlags & 1) != 0) {
						pauseSounds();
						setSelection(160);
					} else {
						pauseSounds();
						setSelection(161);
					}
					openNode(384);
					break;
				case 1073741829:
					resetProgress();
					modeFlags = 7;
					reloadRequested = resetRequested = true;
					openNode(244);
					break;
				case 1073741830:
					if (configState >= 3) {
						overlayState = 0;
						unloadScreen(-1);
						if (backBuffer == null)
							loadWapLink();

						if (configState == 4) {
							openNode(308);
						} else {
							openNode(296);
						}
					} else if ((configState == 2) || (configState == 4)) {
						openNode(228);
					} else {
						openNode(212);
					}
					break;
				case 1073741831:
					// pageIndex stays within 0..1. Back from page 0 pops the menu, and next from
					// page 1 pops twice.
					if (pageIndex == 0) {
						popState();
					} else {
						pageIndex--;
						historyDepth -= 2;
						openNode(180);
					}
					break;
				case 1073741832:
					if (pageIndex == 1) {
						popState();
						popState();
					} else {
						pageIndex++;
						openNode(180);
					}
					break;
				case 1073741833:
					loadStep = -1;
					saveProgress(true);
					break;
				case 1073741834:
					if (hasAnySave()) {
						openNode(0);
					} else {
						// With no save to resume, this goes straight to the new-game action
						// instead of asking first.
						dispatchCommand(1073741833);
					}
					break;
				case 1073741835:
					saveProgress(true);
					break;
				case 1073741836:
					// Compares the stored settings 5..7 with the packed value taken on load. Only
					// a real change opens the confirm node 112.
					if (optionFlags != (byte) ((this.store.getSetting(5) << 0)
							| (this.store.getSetting(6) << 1) | (this.store.getSetting(7) << 2)))
						openNode(112);
					else
						popState();
					break;
				case 1073741837:
					previousModeFlags = modeFlags;
					reloading = true;
					modeFlags = 0;
					// modeFlags becomes the mask of modes whose option changed, and only those
					// modes lose their progress. The old mask waits in previousModeFlags until
					// changeState(5).
					if (active != ((optionFlags & 1) > 0)) {
						modeFlags |= 1;
						savedProgressP = -1;
					}
					if (gameOver5 != ((optionFlags & 2) > 0)) {
						modeFlags |= 2;
						savedProgressR = -1;
					}
					if (alternateSprites != ((optionFlags & 4) > 0)) {
						modeFlags |= 4;
						clearSave();
					}

					optionFlags = (byte) ((this.store.getSetting(5) << 0)
							| (this.store.getSetting(6) << 1) | (this.store
							.getSetting(7) << 2));
					historyDepth -= 3;
					resetRequested = true;
					openNode(140);
					break;
				case 1073741838:
					// Cancel: the toggled booleans and the stored settings are both set back from
					// optionFlags, undoing any toggles.
					active = (optionFlags & 1) > 0;
					gameOver5 = (optionFlags & 2) > 0;
					alternateSprites = (optionFlags & 4) > 0;
					this.store.setSetting(5, active ? 1 : 0);
					this.store.setSetting(6, gameOver5 ? 1 : 0);
					this.store.setSetting(7, alternateSprites ? 1 : 0);
					historyDepth -= 3;
					resetRequested = false;
					openNode(140);
					break;
				case 1073741839:
					savePending = true;
					openNode(244);
					break;
				case 1073741840:
					resetState();
					if ((modeFlags & 1) != 0)
						savedProgressP = -1;
					else if ((modeFlags & 4) != 0)
						clearSave();
					else if ((modeFlags & 2) != 0)
						savedProgressR = -1;
					reloadRequested = resetRequested = true;
					openNode(244);
					break;
				case 1073741841:
					if (((modeFlags & 1) != 0)
							&& (savedProgressP == -2)) {
						savedProgressP = -1;
						reloadRequested = resetRequested = true;
						openNode(244);
					} else {
						openNode(352);
					}
					break;
				case 1073741842:
					openUrl(configValues[2]);
					break;
				case 1073741843:
					overlayState = -1;
					if (configState == 3)
						openNode(244);
					else
						openNode(244);
					break;
				case 1073741844:
					openUrl(configValues[2]);
					break;
				case 1073741845:
					if (overlayState != -1)
						overlayState &= 0x7f;
					popState();
					break;
			}
		} else {
			switch (command & ~0xffff) {
				case 65536:
					this.store.setSetting(1, command & 1);
					setPendingState(2);
					break;
				case 262144:
					openNode(command & 0xffff);
					break;
				case 524288:
					popState();
					break;
				case 1048576:
					// An argument of 0 reuses the previous commandArg.
					if ((command & 0xffff) > 0) {
						commandArg = command & 0xffff;
					}
					updateStackEntry(commandArg);
					break;
				case 8388608:
					saveData();
					shutdown();
					break;
				case 67108864: {
					int setting = (command & 0xff00) >> 8;
					if (setting == 1) {
						selectItem(-1, false);
					}
					// Settings 5..7 also flip their boolean here, so a later comparison against
					// optionFlags can detect the change.
					if (setting == 5) {
						active = !active;
					}
					if (setting == 6) {
						gameOver5 = !gameOver5;
					}
					if (setting == 7) {
						alternateSprites = !alternateSprites;
					}
					this.store.setSetting(setting, this.store.nextSettingValue(setting));
					menuChanged = true;
					// Changing a setting from any node other than 336 requests a reload.
					if (currentCommand != 336) {
						reloadRequested = true;
					}
					break;
				}
			}
		}
	}

}
