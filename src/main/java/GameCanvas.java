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
import javax.microedition.rms.RecordStore;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import com.nokia.mid.ui.DeviceControl;

/**
 * Mode bits used throughout: 1 pairs with livesP and record store "P", 2 with
 * savedProgressR and "R", 4 with livesH and "H". A saved progress value of -1 means no
 * save for that mode.
 */
public final class GameCanvas extends FullCanvas implements SoundListener, Runnable, CommandListener {
	public static int frameCount;
	public static boolean menuTextStale;
	public static boolean reloadRequested;
	public static boolean resetRequested;
	public static boolean savePending;
	public static boolean reloading;
	public static int softKeyTimer;
	public static int scrollOffset;
	public static int autoScrollDelay;
	public static int pageIndex;
	public static short[] packedGameIds;
	public static String[] gameIds;
	public static final String[] softKeyLabels;
	public static final int[] softKeyLabelIds;
	public static Image bgImage;
	public static Image buttonImage;
	public static Image arrowSheet;
	public static Image rightArrowImage;
	public static Image leftArrowImage;
	public static int[] colorTable;
	public static int statusSlide;
	public static byte configState;
	public static byte overlayState;
	public static Image linkImage;
	private static byte optionFlags;
	public static int textX;
	public static int tickerPos;
	public static String[] configValues;
	private static boolean inactive;
	public boolean dirtyFlag;
	public int activeSlot;
	public boolean suppressPaint;
	public long paintCount;
	public static boolean pauseDeferred;
	public static int waterTimer;
	public static int waterPhase;
	public static int playerX;
	public static int playerY;
	public static int livesH;
	public static final int[] playerValues;
	public static int levelCount;
	public static int score;
	public static int lives;
	public static int playerPosY;
	public static int scrollSpeed;
	public static int pitTimer;
	public static int frame;
	public static int scoreH;
	public static int swingTimer;
	public static int ropeEndX;
	public static int ropeEndY;
	public static int savedProgressR;
	public static int livesP;
	public static int bestScoreR;
	public static int bestScore;
	public static int[] spriteListH;
	public static int[] spriteListR;
	public static int[] spriteListP;
	public static Font font;
	public static int lineHeight;
	public static int scrollBase;
	public static String[][] messages;
	public static boolean catchUpAllowed;
	/**
	 * Holds one mode bit during play. Value 7 marks a reset of all three modes. changeState(5)
	 * turns 7 back into 1, unless previousModeFlags holds a value to restore.
	 */
	public static byte modeFlags;
	public static byte previousModeFlags;
	public static byte resultFlags;
	public static final int[] messageBoxState;
	public static final int[] spriteLayout;
	public static boolean freeLevelSelect;
	public static boolean invincible;
	public static boolean finished;
	public static boolean forceNewBest;
	public static boolean easyMode;
	public static boolean guideEnabled;
	public static boolean alternateSprites;
	public boolean stateChanged;
	public int[] currentNode;
	public int nodeOffset;
	public int selectedItem;
	public int[] nodeStack;
	public int[] selectionStack;
	public int historyDepth;
	public int[] menuTable;
	public int[] commandQueue;
	public Sound[] sounds;
	public short[] soundIds;
	public boolean[] releaseOnStop;
	public short nextSoundSlot;
	public int volume;
	private long lastTimeMillis;
	public long elapsedMillis;
	public boolean paused;
	public boolean hidden;
	public boolean musicStarted;
	public Thread loaderThread;
	public Object loaderLock;
	public boolean loaderPending;
	private boolean busy;
	// powers of two, 1 << 0 up to 1 << 25
	private static final int[] bitMasks = { 0x1, 0x2, 0x4, 0x8,
			0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x400,
			0x800, 0x1000, 0x2000, 0x4000, 0x8000,
			0x10000, 0x20000, 0x40000,
			0x80000, 0x100000, 0x200000, 0x400000, 0x800000,
			0x1000000, 0x2000000 };
	private int[] cheatCodes;
	public long keysHeld;
	public long keysReleased;
	public long keysTriggered;
	private int cheatCount;
	private int[] keyCodeMap;
	private int keyBuffer;
	public int cheatFlags;
	public Image backgroundImage;
	public Image titleImage;
	public boolean exitRequested;
	public boolean keysEnabled;
	// PNG signature followed by empty IHDR, IEND and tRNS chunk templates
	public static final byte[] pngBytes = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0,
			0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126, 0, 0, 0, 1, 116, 82, 78,
			83, 0, 64, -26, -40, 102 };
	public DataStore store;

	static {
		bestScoreR = 1;
		bestScore = 2000;
		messages = new String[11][];
		// -1 means no earlier mode mask is waiting to be restored by changeState(5).
		previousModeFlags = -1;
		messageBoxState = new int[4];
		spriteLayout = new int[18];
		swingTimer = 1150;
		ropeEndX = 32768;
		ropeEndY = 24000;
		playerPosY = 144;
		playerY = 77;
		frame = 0;
		livesH = -1;
		playerValues = new int[11];
		frameCount = 6;
		reloading = false;
		softKeyLabels = new String[] { "", "" };
		// Starts at a value that queueCommand is unlikely to be passed, so the first real command
		// for each soft key builds its label.
		softKeyLabelIds = new int[] { 202, 202 };
		configState = -1;
		overlayState = -1;
		inactive = false;
		pauseDeferred = false;
	}

	public GameCanvas(DataStore store) throws IOException {
		super();
		this.store = store;
		loaderLock = new Object();
		keyCodeMap = new int[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, -7, -6, -3, -4, -1, -2, -5,
				-5, 42, 48, 35, 0 };
		int[] keyActions = { -65536, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360,
				4194304, 16777216 };
		volume = 100;
		int index = 0;
		sounds = new Sound[4];
		soundIds = new short[4];
		releaseOnStop = new boolean[4];
		int[] soundLoops = { 1, 1, 1, 1 };
		nodeStack = new int[8];
		selectionStack = new int[8];
		commandQueue = new int[12];
		stateChanged = false;
		dirtyFlag = false;
		activeSlot = -1;
		suppressPaint = false;
		paintCount = 0L;
	}

	/**
	 * If platformRequest throws, notifyDestroyed is skipped and the MIDlet keeps running.
	 */
	private void openUrl(String url) {
		try {
			this.store.platformRequest(url);
			this.store.notifyDestroyed();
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
			appProperty = this.store.getAppProperty("WAP-LINK");
		} catch (Exception e) {
		}
		return appProperty;
	}

	/**
	 * A mode counts only while its bit is set in modeFlags, so a save kept for an inactive mode is
	 * ignored here.
	 */
	private static boolean hasAnySave() {
		if (((modeFlags & 1) != 0) && (livesP != -1))
			return true;
		if (((modeFlags & 2) != 0) && (savedProgressR != -1))
			return true;
		return ((modeFlags & 4) != 0) && (livesH != -1);
	}

	private void changeState(int state) throws IOException {
		setFrameDelay(0);
		repaint();

		switch (state) {
			case -5:
				backgroundImage = DataStore.loadImage(14);
				break;
			case -2:
				titleImage = DataStore.loadImage(16);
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

				packedGameIds = DataStore.loadShorts(13);
				gameIds = new String[packedGameIds.length];

				// each entry packs two characters into one short
				for (int i = 0; i < packedGameIds.length; i++) {
					char cx[] = new char[] {
							(char) ((packedGameIds[i] & 0xff00) >> 8),
							(char) (packedGameIds[i] & 0x00ff)
					};
					gameIds[i] = new String(cx);
				}

				loadProgress();
				break;
			case 1:
				backgroundImage = DataStore.loadImage(15);
				colorTable = new int[3];
				colorTable[0] = -8608565;
				colorTable[1] = -4975049;
				colorTable[2] = -11103935;
				rightArrowImage = DataStore.loadImage(151);
				leftArrowImage = DataStore.loadImage(152);
				statusSlide = 50 * 15;
				break;
			case 2:
				releaseSprites();
				unloadScreen(1);
				pauseSounds();
				activeSlot = 1;
				initLevel();
				playStartJingle(true);
				DataStore.releaseCache();
				invincible = finished = forceNewBest = false;
				modeFlags = 1;
				break;
			case 3:
				releaseSprites();
				unloadScreen(2);
				pauseSounds();
				activeSlot = 2;
				initialize();
				playStartJingle(true);
				DataStore.releaseCache();
				invincible = finished = forceNewBest = false;
				modeFlags = 2;
				break;
			case 4:
				releaseSprites();
				unloadScreen(4);
				pauseSounds();
				activeSlot = 4;
				loadLevelData();
				playStartJingle(true);
				DataStore.releaseCache();
				freeLevelSelect = invincible = finished = forceNewBest = false;
				modeFlags = 4;
				break;
			case 5:
				reloading = true;
				unloadScreen(modeFlags);
				// Record stores are deleted only for modes that are flagged and have no progress.
				// A missing store throws, and that exception is swallowed.
				if (resetRequested) {
					if ((livesP == -1) && ((modeFlags & 1) != 0)) {
						try {
							RecordStore.deleteRecordStore("P");
						} catch (Exception e) {
						}
					}
					if ((livesH == -1) && ((modeFlags & 4) != 0)) {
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
				saveProgress();
				reloadRequested = resetRequested = reloading = false;
				break;
			case 6:
				// Packs settings 5, 6 and 7 into bits 0, 1 and 2. For example, settings 1, 0 and 1
				// give optionFlags 5.
				optionFlags = (byte) ((this.store.getSetting(5) << 0)
						| (this.store.getSetting(6) << 1) | (this.store.getSetting(7) << 2));
				guideEnabled = (optionFlags & 1) > 0;
				easyMode = (optionFlags & 2) > 0;
				alternateSprites = (optionFlags & 4) > 0;

				loadGameP();
				loadState();
				loadSave();
				spriteListP = DataStore.loadInts(154);
				spriteListH = DataStore.loadInts(155);
				spriteListR = DataStore.loadInts(156);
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
					saveGameP();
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
	private void unloadScreen(int newSlot) {
		if (linkImage != null) {
			linkImage = null;
			titleImage = backgroundImage = null;
			System.gc();
		}
		if (newSlot != 4 && activeSlot == 4)
			releaseLevel();
		if (newSlot != 2 && activeSlot == 2)
			releaseResources();
		if (newSlot != 1 && activeSlot == 1)
			releaseWorldData();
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

	private void finishTransition(int oldState, int newState) {
		catchUpAllowed = false;
		cheatFlags = 0;

		// Only the top nibble matters here. 0 leaves pause alone, 2 pauses, and any other value
		// unpauses.
		if ((newState & 0xf0000000) != 0) {
			setKeysEnabled((newState & 0xf0000000) == 0x20000000);
		}
	}

	private static boolean isAllowed(int labelId) {
		// Label -4000 is allowed only once configState is above 0. Every other label is always
		// allowed.
		if (labelId == -4000) {
			return configState > 0;
		}
		return true;
	}

	private void queueCommand(int labelId, int keySide, int value, int keyCommand) {
		setKeysEnabled(false);
		int slot = 0;

		// The low bit of keySide picks one of two 4-int records, at indices 4..7 or 8..11. Index
		// 2 counts how many commands were queued.
		int off = 4 + ((keySide & 1) * 4);
		commandQueue[off++] = labelId;
		commandQueue[off++] = keySide;
		commandQueue[off++] = value;
		commandQueue[off] = keyCommand;
		commandQueue[2]++;
		softKeyTimer = 10;

		int idx = (keySide == 2) ? 1 : 0;
		// The label is rebuilt only when the label id changes, which avoids concatenating a string
		// on every call.
		if (softKeyLabelIds[idx] != labelId) {
			softKeyLabelIds[idx] = labelId;
			softKeyLabels[idx] = " " + lookupString(labelId) + " ";
		}
	}

	// copies a menu entry (4 ints per item) and appends the dynamic items for that menu
	private int[] expandEntry(int offset) {
		int added = 0;
		// Each menu record is 4 ints: a header, then count+2 items. For example, a count of 3
		// gives 4 + 5*4 = 24 ints. For offset 336, four items are added, so the array holds 40.
		int length = 4 + (menuTable[offset + 2] + 2) * 4;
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
			System.arraycopy(this.menuTable, offset, entry, 0, 4);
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
			System.arraycopy(this.menuTable, offset + 4, entry, pos, length - 4);
		} else {
			System.arraycopy(this.menuTable, offset, entry, 0, length);
		}
		menuTextStale = true;
		scrollOffset = 0;
		autoScrollDelay = 45;

		// Returning to node 244 resets history, the alert image and the page.
		if (offset == 244) {
			historyDepth = 0;
			titleImage = null;
			pageIndex = 0;
		}

		return entry;
	}

	private void launchGame(boolean clear) {
		if ((modeFlags & 1) != 0) {
			if (clear) {
				livesP = -1;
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

	private void playStartJingle(boolean reset) {
		if (reset)
			playTune(-1, false);
		playJingle(159);
	}

	private void dispatchCommand(int command) {
		catchUpAllowed = false;

		// Bit 30 marks fixed actions. In other commands the high 16 bits choose the kind and the
		// low 16 bits carry its argument.
		if ((command & 1073741824) != 0) {
			switch (command) {
				case 1073741824:
					pauseSounds();
					textX = 64;
					tickerPos = lineHeight + 1 << 8;
					statusSlide = -1;
					openNode(336);
					break;
				case 1073741825:
					resetState();
					for (int i = 0; i < 4; i++)
						messageBoxState[i] = 0;
					stateChanged = true;
					playStartJingle(true);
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
					playStartJingle(true);
					break;
				case 1073741827:
					statusSlide = -1;
					launchGame(false);
					break;
				case 1073741828:
					if ((resultFlags & 1) != 0) {
						pauseSounds();
						playJingle(160);
					} else {
						pauseSounds();
						playJingle(161);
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
						if (linkImage == null)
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
					statusSlide = -1;
					launchGame(true);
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
					launchGame(true);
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
					if (guideEnabled != ((optionFlags & 1) > 0)) {
						modeFlags |= 1;
						livesP = -1;
					}
					if (easyMode != ((optionFlags & 2) > 0)) {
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
					guideEnabled = (optionFlags & 1) > 0;
					easyMode = (optionFlags & 2) > 0;
					alternateSprites = (optionFlags & 4) > 0;
					this.store.setSetting(5, guideEnabled ? 1 : 0);
					this.store.setSetting(6, easyMode ? 1 : 0);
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
						livesP = -1;
					else if ((modeFlags & 4) != 0)
						clearSave();
					else if ((modeFlags & 2) != 0)
						savedProgressR = -1;
					reloadRequested = resetRequested = true;
					openNode(244);
					break;
				case 1073741841:
					if (((modeFlags & 1) != 0)
							&& (livesP == -2)) {
						livesP = -1;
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
					// An argument of 0 reuses the previous selectedItem.
					if ((command & 0xffff) > 0) {
						selectedItem = command & 0xffff;
					}
					chooseItem(selectedItem);
					break;
				case 8388608:
					saveProgress();
					shutdown();
					break;
				case 67108864: {
					int setting = (command & 0xff00) >> 8;
					if (setting == 1) {
						playTune(-1, false);
					}
					// Settings 5..7 also flip their boolean here, so a later comparison against
					// optionFlags can detect the change.
					if (setting == 5) {
						guideEnabled = !guideEnabled;
					}
					if (setting == 6) {
						easyMode = !easyMode;
					}
					if (setting == 7) {
						alternateSprites = !alternateSprites;
					}
					this.store.setSetting(setting, this.store.nextSettingValue(setting));
					menuTextStale = true;
					// Changing a setting from any node other than 336 requests a reload.
					if (nodeOffset != 336) {
						reloadRequested = true;
					}
					break;
				}
			}
		}
	}
    public static boolean pauseRequested;
    public static int pendingMillis;
    public static int bufferedHeld;
    public static int bufferedTriggers;
    public static String[] defaultValues;
    public static int rescuedCount;
    public static int bestScoreH;
    public static byte[] dataBytes;
    public static int sectionCount;
    public static int uncollectedMask;
    public static int frameCounter;
    public static String resultText;
    public static int playedIndex;
    public int currentState;

    /**
     * Layout of the node record: [0] title string id, [1] type, [2] child count, [3] initial
     * selection. Then come four ints per child: [0] label id, [2] non-zero means skipped while
     * navigating, [3] flags or command. Two more 4-int records after the children feed
     * queueCommand for type 0x2xx.
     */
    private int openNode(int offset) {
        keysTriggered = 0;
        keysReleased = 0;
        keysHeld = 0;

        // currentState bits 0xF000 equal to 0x1000 mark a menu node. The stack is cleared only
        // when entering menus from another state.
        if ((currentState & 0xF000) != 0x1000) {
            clearStack();
        }

        setPendingState(0x1000 | (offset & 0xFFF));
        nodeOffset = offset;
        currentNode = expandEntry(offset);
        selectedItem = currentNode[3];
        int type = currentNode[1];
        int childCount = currentNode[2];

        // Nodes without type bit 0x1000 are recorded in nodeStack, and historyDepth counts them.
        if ((type & 0x1000) == 0) {
            nodeStack[historyDepth++] = offset;
        }

        resetState();

        if ((type & 0xF00) == 0x100) {
            switch (type & 0xff) {
            case 3:
                queueCommand(12, 2, 0, 0x80000);
                break;
            default:
                // The command-12 entry is queued only when more than one node has been recorded.
                if (historyDepth > 1) {
                    queueCommand(44, 1, 0, 0x100000);
                    queueCommand(12, 2, 0, 0x80000);
                } else {
                    queueCommand(44, 1, 0, 0x100000);
                }
                break;
            }
        } else if ((type & 0xF00) == 0x200) {
            // The extra records follow the children. For example, childCount=3 puts them at
            // indices 16..19 and 20..23.
            int idx = 4 + childCount * 4;
            int idx2 = idx + 4;
            queueCommand(currentNode[idx + 0], currentNode[idx + 1],
                    currentNode[idx + 2], currentNode[idx + 3]);
            queueCommand(currentNode[idx2 + 0], currentNode[idx2 + 1],
                    currentNode[idx2 + 2], currentNode[idx2 + 3]);
        }

        if ((currentState & 0xF0000000) == 0x20000000) {
            setKeysEnabled(true);
        }

        return offset;
    }

    private boolean activateSoftKey(int idx) {
        catchUpAllowed = false;
        // Children can be activated only in states whose top nibble is 2.
        if ((currentState & 0xF0000000) != 0x20000000) {
            return false;
        }
        // commandQueue holds two 4-int slots at indices 4..7 and 8..11. The fourth int is the
        // command, and 0 means the slot is empty.
        int command = commandQueue[4 + idx * 4 + 3];
        if (command == 0) {
            return false;
        }
        dispatchCommand(command);
        return true;
    }

    private void handleKey(long dt, int state, long heldMask, long triggeredMask) {
        if (state == 1) {
            openNode(32);
            enterRunPhase();
            return;
        }

        if ((state & 0xF000) != 0x1000 && state != 0x20000001 && state != 0x20000005) {
            switch (state) {
            case 0:
                startLoader(-1);
                return;
            case 2:
                startLoader(-5);
                elapsedMillis = 0;
                return;
            case 3:
                startLoader(1);
                return;
            case 4:
                startLoader(-2);
                return;
            case 5:
                openNode(128);
                enterRunPhase();
                return;
            case 6:
                startLoader(6);
                return;
            case 0x20000000:
                setPendingState(1);
                return;
            case 0x20000002:
                // Ignores input until the state has run more than 3000 ms; the 0x20000006 case
                // below waits 6000 ms.
                if (elapsedMillis <= 3000) {
                    return;
                }
                setPendingState(3);
                return;
            case 0x20000003:
                setPendingState(6);
                return;
            case 0x20000004:
                // Queues only when both command slots (indices 7 and 11) are empty, so repeated
                // ticks do not queue it twice.
                if (commandQueue[7] != 0 || commandQueue[11] != 0)
                    break;
                queueCommand(0x142, 1, 0, 0x400F4);
                setKeysEnabled(true);
                break;
            case 0x20000006:
                if (elapsedMillis <= 6000) {
                    return;
                }
                setPendingState(4);
                return;
            }
            return;
        }

        switch (state & 0xF0000000) {
        case 0:
            if (reloadRequested && (nodeOffset == 0xf4 || nodeOffset == 0x8c)) {
                startLoader(5);
            } else if (savePending && nodeOffset == 0xf4) {
                startLoader(7);
            } else {
                enterRunPhase();
            }
            return;
        case 0x20000000:
            if (nodeOffset == 0xf4 && !dirtyFlag) {
                playTune(158, false);
            }

            // A negative selection means the node is plain scrolling text. Keys move it 2 px
            // (0x200 in 8.8) and hold off auto-scroll for 30 ticks. Otherwise it drifts 0xC0,
            // three quarters of a pixel, per tick.
            if (selectedItem < 0) {
                if ((heldMask & 0x80100) != 0) {
                    scrollOffset += 0x200;
                    autoScrollDelay = 30;
                } else if ((heldMask & 0x40004) != 0) {
                    scrollOffset -= 0x200;
                    autoScrollDelay = 30;
                } else if (autoScrollDelay == 0) {
                    scrollOffset += 0xC0;
                } else {
                    autoScrollDelay--;
                }
                return;
            }

            if ((triggeredMask & 0x40004) != 0 || (triggeredMask & 0x80100) != 0) {
                int dir = (triggeredMask & 0x80100) != 0 ? 1 : -1;
                do {
                    // Adding the child count before % keeps the index non-negative when stepping
                    // back from 0. The node must have at least one child with [2]==0 that
                    // isAllowed accepts, or this loop never ends.
                    selectedItem = (selectedItem + dir + currentNode[2]) % currentNode[2];
                } while (currentNode[4 + selectedItem * 4 + 2] != 0 || !isAllowed(currentNode[4 + selectedItem * 4 + 0]));
            }

            if (nodeOffset == 0xf4) {
                if ((triggeredMask & 0x10010) != 0) {
                    // activeMask cycles through 1, 2, 4. 4<<1 masks to 0 and wraps to 1; 1>>1
                    // gives 0 and wraps to 4.
                    modeFlags = (byte) ((modeFlags << 1) & 0x7);
                    if (modeFlags == 0)
                        modeFlags = 1;
                    // A statusSlide of 750 starts the status bar slide. drawMenu raises the bar by
                    // statusSlide*(2*lineHeight-1)/750, so 750 is a full bar height and 0 is in
                    // place.
                    statusSlide = 750;
                    openNode(0xf4);
                } else if ((triggeredMask & 0x20040) != 0) {
                    modeFlags = (byte) ((modeFlags >> 1) & 0x7);
                    if (modeFlags == 0)
                        modeFlags = 4;
                    statusSlide = 750;
                    openNode(0xf4);
                }

                // statusSlide counts down by dt and stops once at or below -1. An overshoot below -10
                // is snapped back to -1.
                if (statusSlide < -10) {
                    statusSlide = -1;
                    return;
                } else if (statusSlide > -1) {
                    statusSlide -= dt;
                }
            }
        }
    }

    /**
     * Runs input on a fixed 66 ms step. Keys seen during a partial step are OR-ed into bufferedHeld and
     * bufferedTriggers so a short press between steps is not lost. Once 66 ms or more has built up, those
     * keys are merged in and cleared. For example, dt=150 leaves 84 after the first step and 18
     * after the second.
     */
    private synchronized void accumulateTicks(long dt, int state, long heldMask, long triggeredMask) {
        pendingMillis += dt;
        if (pendingMillis < 66) {
            bufferedHeld |= heldMask;
            bufferedTriggers |= triggeredMask;
            return;
        }

        heldMask |= bufferedHeld;
        triggeredMask |= bufferedTriggers;
        bufferedHeld = 0;
        bufferedTriggers = 0;
        int pass = 0;
        catchUpAllowed = true;

        do {
            // Every pass subtracts 66, even one that dispatches nothing, so a stalled backlog is
            // dropped instead of replayed later.
            pendingMillis -= 66;
            // At most two steps are dispatched per call, however large the backlog. The second
            // runs only if catchUpAllowed is still true; activateSoftKey clears it. New presses go only
            // to the first step, so a press acts once per call.
            if (pass == 0 || (catchUpAllowed && pass < 2)) {
                dispatchEvent(66, state, heldMask, triggeredMask);
                triggeredMask = 0;
            }
            pass++;
        } while (pendingMillis >= 66);
    }

    private void dispatchEvent(long dt, int state, long heldMask, long triggeredMask) {
        if (pauseDeferred) {
            requestPauseMenu();
        }
        if (inactive) {
            return;
        }

        int cmd = state & 0xFFF;
        frameCounter++;

        // States with top nibble 1 still advance frameCounter but take no input.
        if ((state & 0xF0000000) == 0x10000000) {
            return;
        }

        // softKeyTimer cycles 0..159, and drawSoftKey shows only below 60. A key press while
        // hidden jumps to 120, so the arrows reappear 40 ticks later, sliding in from 0.
        if (heldMask != 0 && softKeyTimer > 60) {
            softKeyTimer = 120;
        } else {
            softKeyTimer = (softKeyTimer + 1) % 160;
        }

        if ((state & 0xF000) == 0x1000) {
            // Menu states pin the timer at 10, where the indicator is fully shown and never slides
            // away.
            softKeyTimer = 10;
        }

        if ((triggeredMask & 0x100020) != 0 && (state & 0xF000) != 0x2000
                && (state & 0xF0000000) == 0x20000000) {
            if (commandQueue[5] == 1 || commandQueue[9] == 1) {
                activateSoftKey(1);
            }
        }

        // In-game state: top nibble 2 with 0x2000. Each cheatFlags bit is consumed once. Bit 4
        // toggles invincible; the others set their flag.
        if ((state & 0xF000F000) == 0x20002000) {
            if ((cheatFlags & 1) != 0) {
                cheatFlags &= ~1;
                finished = true;
            }
            if ((cheatFlags & 2) != 0) {
                cheatFlags &= ~2;
                forceNewBest = true;
            }
            if ((cheatFlags & 4) != 0) {
                cheatFlags &= ~4;
                invincible = !invincible;
            }
            if ((cheatFlags & 8) != 0) {
                cheatFlags &= ~8;
                freeLevelSelect = true;
            }

            if (pauseRequested) {
                clearKeyState();
                pauseRequested = false;
                dispatchCommand(0x40000000);
            } else {
                // Queues the two 0x141 commands and pauses only when both slots are empty.
                if (commandQueue[7] == 0 && commandQueue[11] == 0) {
                    queueCommand(0x141, 2, 0, 0x40000000);
                    queueCommand(0x141, 1, 0, 0x40000000);
                    setKeysEnabled(true);
                }
                // Only one mode updates per tick. The lowest set bit of activeMask wins.
                if ((modeFlags & 1) != 0) {
                    updateScene(dt, cmd, heldMask, triggeredMask);
                } else if ((modeFlags & 2) != 0) {
                    updateFrame(dt, cmd, heldMask, triggeredMask);
                } else if ((modeFlags & 4) != 0) {
                    updateState(dt, cmd, heldMask, triggeredMask);
                }
            }
        } else {
            pauseRequested = false;
            handleKey(dt, state, heldMask, triggeredMask);
        }
    }

    private synchronized void paintScreen(Graphics g, int state) {
        if (g == null)
            return;
        paintCount++;
        if (inactive)
            return;

        int cmd = state & 0xFFF;
        g.setClip(0, 0, 128, 128);
        g.setFont(font);

        if ((state & 0xF0000000) != 0x10000000 && !suppressPaint) {
            // Top nibble 0 paints nothing. Top nibble 1, or suppressPaint, paints only the
            // progress bar.
            if ((state & 0xF0000000) == 0) {
                return;
            }
            switch (state & 0xF000) {
            case 0x1000:
                drawMenu(g);
                break;
            case 0:
                if (cmd == 1 || cmd == 5) {
                    drawMenu(g);
                } else if (state == 0x20000004 && elapsedMillis > 3000 && titleImage != null) {
                    drawSplash(g, titleImage, 0xFF000000);
                    backgroundImage = null;
                } else {
                    drawSplash(g, backgroundImage, 0xFFFFFF);
                    if (state != 0x20000004) {
                        drawProgressBar(g);
                    }
                }
                break;
            case 0x2000:
                if (stateChanged) {
                    clearScreen(g);
                }
                if ((modeFlags & 1) != 0) {
                    paintScene(g, cmd);
                } else if ((modeFlags & 2) != 0) {
                    paintBoard(g, cmd);
                } else if ((modeFlags & 4) != 0) {
                    paintPlayfield(g, cmd);
                }
                break;
            }

            if ((state & 0xF000) != 0x2000) {
                if (commandQueue[4] != 0) {
                    drawSoftKey(g, commandQueue[4], false);
                }
                if (commandQueue[8] != 0) {
                    drawSoftKey(g, commandQueue[8], true);
                }
            }

            // paintCount counts every paint call, including inactive ones. A collection is requested
            // on each tenth.
            if (paintCount % 10 == 0) {
                System.gc();
            }
            return;
        }

        // state 0x1xxxxxxx or painting suppressed
        drawProgressBar(g);
    }

    private void drawSoftKey(Graphics g, int labelId, boolean leftSide) {
        // The slide offset comes from softKeyTimer. At 0..9 it slides in, at 10..49 it is fully up,
        // and at 50..59 it slides out. For example, an arrow 10 high gives off=12, and at
        // softKeyTimer=5 the arrow sits 12*5/10=6 px lower.
        if (softKeyTimer < 60) {
            int off = arrowSheet.getHeight() + 2;
            if (softKeyTimer < 10) {
                off = (off * (10 - softKeyTimer)) / 10;
            } else if (softKeyTimer < 50) {
                off = 0;
            } else if (softKeyTimer < 60) {
                off = (off * (softKeyTimer - 50)) / 10;
            }
            off *= 1;

            int icon = arrowSheet.getHeight();
            int x = leftSide ? 0 : 128 - 40;
            int frame = 1;
            switch (labelId) {
            case 0x140:
                frame = 0;
                break;
            case 0x145:
            case 0x147:
            case 0x148:
                frame = 2;
                break;
            case 0x146:
                frame = 3;
                break;
            }

            // arrowSheet holds four equal frames side by side. The clip is one frame wide and the
            // sheet is shifted left by frame*arrowW to show just that frame.
            int arrowW = arrowSheet.getWidth() / 4;
            if (leftSide) {
                g.drawImage(buttonImage, 40, 128 - icon + off - 1,
                        Graphics.TOP | Graphics.RIGHT);
                g.setClip(x + (38 - arrowW) / 2, 128 - icon + off - 1, arrowW, 128);
                g.drawImage(arrowSheet, x + (38 - arrowW) / 2 - frame * arrowW,
                        128 - icon + off - 1 + 2, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 128, 128);
            } else {
                int imgW = buttonImage.getHeight();
                drawImageFlipped(g, buttonImage, 128, 128 - icon + off - 1, Graphics.TOP | Graphics.RIGHT, true);
                g.setClip(x + (40 + 2 - arrowW) / 2, 128 - icon + off - 1, arrowW, 128);
                g.drawImage(arrowSheet, x + (40 + 2 - arrowW) / 2 - frame * arrowW,
                        128 - icon + off - 1 + 2, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 128, 128);
            }
        }
    }

    /**
     * A len of 0 or less reads the length from a one-byte prefix, so 0..255. Bytes map one-to-one
     * to chars as ISO8859_1.
     */
    private static String readString(InputStream stream, int len) throws IOException {
        if (len <= 0) {
            len = stream.read();
        }
        byte[] tmp = new byte[len];
        int offset = 0, rd = 0;
        while (offset != len && rd != -1) {
            rd = stream.read(tmp, offset, tmp.length - offset);
            offset += rd;
        }
        return new String(tmp, "ISO8859_1");
    }

    /**
     * Runs once. -1 means not loaded, and it is set to 0 first so a re-entry returns at once.
     * Exceptions are dropped, and any values already read are kept.
     */
    private void loadConfig() {
        if (configState != -1)
            return;
        configState = 0;
        configValues = new String[3];

        if (defaultValues == null) {
            String url;
            if ((url = getWapLink()) != null) {
                try {
                    InputStream s = getClass().getResourceAsStream("/url.dat");
                    if (s != null) {
                        // Header byte: bit 7 says whether each entry has a third string, bits 4..6
                        // give the entry count (0..7), and the low nibble is the raw configState.
                        int b = s.read();
                        int urlPerEntry = (b & 0x80) >> 7;
                        int entryCount = (b & 0x70) >> 4;
                        configState = (byte) (b & 0xF);

                        if (entryCount > 0) {
                            for (int i = 0; i < entryCount; i++) {
                                String id = readString(s, 2);
                                // The first entry is always taken. A later entry overrides it when
                                // its 2-byte id matches gameIds[playedIndex].
                                boolean useEntry = i == 0 || (gameIds != null && id.equals(gameIds[playedIndex]));
                                String val;

                                val = readString(s, -1);
                                if (useEntry)
                                    configValues[0] = val;
                                val = readString(s, -1);
                                if (useEntry)
                                    configValues[1] = val;
                                if (urlPerEntry == 1) {
                                    val = readString(s, -1);
                                    if (useEntry)
                                        configValues[2] = val;
                                }
                            }
                            // Without per-entry third strings, one shared third string follows all
                            // the entries.
                            if (urlPerEntry == 0) {
                                configValues[2] = readString(s, -1);
                            }
                        }
                        s.close();
                    }
                } catch (Exception e) {
                }
            }

            // Maps raw codes: 2 becomes 1, 4 and 6 become 3, and 5, 7 and 8 become 0. Other codes
            // are kept.
            switch (configState) {
            case 2:
                configState = 1;
                break;
            case 4:
            case 6:
                configState = 3;
                break;
            case 5:
            case 7:
            case 8:
                configState = 0;
                break;
            }
        }
        loadWapLink();
    }

    private static void clearScreen(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
    }

    private void drawMenu(Graphics g) {
        try {
            int pass, child, ty, y2 = 0, currentHeight = 0, maxHeight = 0, scrollIndicatorStartY = 0,
                    visibleHeight = 0, selectedOffset = 0;

            int y = 25;
            while (y < 128) {
                g.drawImage(bgImage, 0, y, Graphics.LEFT | Graphics.TOP);
                g.drawImage(bgImage, 127, y, Graphics.TOP | Graphics.RIGHT);
                y += bgImage.getHeight();
            }

            int ty2 = 25 + lineHeight + 2;
            g.setColor(0);
            g.fillRect(0, 0, 128, ty2 - 1);

            // status bar for the active mode
            if ((!reloading && modeFlags != 0 && nodeOffset != 32 && nodeOffset != 128)
                    || (nodeOffset == 128 && historyDepth > 1)) {
                int best, progress, colorIndex, progressMax = 20;
                String str;
                if ((modeFlags & 1) != 0) {
                    colorIndex = 2;
                    progress = 0;
                    for (int i = 0; i < 32; i++) {
                        // Counts the zero bits of counter over all 32 bits. For example,
                        // counter=0xFF gives 24.
                        progress += 1 - ((uncollectedMask >> i) & 0x1);
                    }
                    progressMax = 32;
                    str = lookupString(0x13a);
                    best = bestScore;
                } else if ((modeFlags & 2) != 0) {
                    colorIndex = 1;
                    progress = sectionCount % 20;
                    str = lookupString(0x13b);
                    best = bestScoreR;
                } else {
                    colorIndex = 0;
                    progress = rescuedCount % 20;
                    str = lookupString(0x13c);
                    best = bestScoreH;
                }

                if (nodeOffset == 0x150) {
                    // The ticker position is held in tickerPos in 8.8. It gains an extra pixel at
                    // lineHeight and 3*lineHeight+2, and restarts past 5*lineHeight.
                    if (tickerPos >> 8 == (lineHeight * 3) + 2) {
                        tickerPos += 256;
                    }
                    if (tickerPos >> 8 == lineHeight) {
                        tickerPos += 256;
                    }
                    if (tickerPos >> 8 > lineHeight * 5) {
                        tickerPos = 0;
                    }

                    str = lookupString(0x17c) + " " + progress + "/" + progressMax
                            + "\n\n" + lookupString(0x168) + " " + best;

                    g.setColor(colorTable[colorIndex]);
                    g.fillRect(8, 2 - (statusSlide * ((lineHeight << 1) - 1)) / 750, 112,
                            (lineHeight << 1) - 1);
                    g.setClip(0, 10, 128, lineHeight);
                    drawTextLine(g, str, 0, 10 + lineHeight - (tickerPos >> 8), true, false);
                    g.setClip(0, 0, 128, 128);
                }

                if (nodeOffset != 0x150) {
                    g.setColor(colorTable[colorIndex]);
                    g.fillRect(8, 2 - (statusSlide * ((lineHeight << 1) - 1)) / 750, 112,
                            (lineHeight << 1) - 1);
                    g.setColor(0xffffff);
                    drawText(g, str, (128 - measureText(str)) >> 1,
                            2 + (lineHeight >> 1) - (statusSlide * ((lineHeight << 1) - 1)) / 750,
                            Graphics.TOP | Graphics.LEFT);
                }
            }

            // title
            String str;
            if (currentNode[0] == -4000)
                str = configValues[0];
            else
                str = lookupString(currentNode[0]);

            g.setClip(0, 0, 128, 128);
            drawTextLine(g, str, 0, 25, true, false);

            ty = ty2 + ((messages[0].length - 1) * lineHeight);
            boolean isMainMenu = nodeOffset == 0xf4;

            if (isMainMenu) {
                int ty3 = (lineHeight >> 1) + 2;
                int x = 0;
                g.drawImage(leftArrowImage, x + 16 - (((frameCounter & 8) >> 1) << 0), ty3,
                        Graphics.TOP | Graphics.RIGHT);
                g.drawImage(rightArrowImage,
                        128 - x - 16 + (((frameCounter & 8) >> 1) << 0), ty3,
                        Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(0, ty, 128, (117 + 1) - ty);

            // Layout takes two passes. Pass 0 only measures the total item height into maxHeight.
            // Pass 1 centres the list when it fits, or scrolls it to keep the selection mid-view.
            for (pass = 0; pass < 2; pass++) {
                if (pass == 1) {
                    // Text is looked up and rewrapped only while menuTextStale is set. Clearing it makes
                    // pass 1, and later frames, draw the lines already cached in messages.
                    menuTextStale = false;
                    currentHeight = ((117 + 1) - ty);
                    if (maxHeight <= currentHeight) {
                        scrollIndicatorStartY = (currentHeight - maxHeight) >> 1;
                    } else {
                        scrollIndicatorStartY = 0;
                    }
                } else {
                    scrollIndicatorStartY = 0;
                }

                int startY = y2;
                visibleHeight = maxHeight > currentHeight ? currentHeight : maxHeight;

                if (pass == 1) {
                    if (selectedItem >= 0 && maxHeight > visibleHeight) {
                        // Puts the selected item in the middle of the view, in 8.8 fixed point.
                        // For example, maxHeight 200, view 80 and selectedOffset 150 give
                        // (150-40)<<8, which lies inside the 0..120<<8 range.
                        scrollOffset = (selectedOffset - (visibleHeight >> 1)) << 8;
                    }

                    // Clamped to 0..(maxHeight-visibleHeight)<<8. Content that fits never scrolls.
                    if (maxHeight <= visibleHeight || scrollOffset < 0) {
                        scrollOffset = 0;
                    } else if (scrollOffset > (maxHeight - visibleHeight) << 8) {
                        scrollOffset = (maxHeight - visibleHeight) << 8;
                    }

                    y2 = scrollIndicatorStartY + ty - (scrollOffset >> 8);
                }

                for (child = 0; child < currentNode[2]; child++) {
                    int l = currentNode[4 + child * 4 + 0];
                    str = null;

                    if (menuTextStale) {
                        if (l >= 0) {
                            str = lookupString(l);
                        } else if (l == -3000) {
                            if (pageIndex == 1) {
                                str = lookupString(0x15c);
                            } else {
                                int mode = 0;
                                if ((modeFlags & 2) != 0) {
                                    mode = 1;
                                } else if ((modeFlags & 4) != 0) {
                                    mode = 2;
                                }
                                str = lookupString(0x159 + mode);
                            }
                        } else if (l == -3001) {
                            str = resultText;
                        } else if (l == -4000) {
                            loadConfig();
                            str = configValues[0];
                            if (str != null)
                                str = str.toUpperCase();
                        } else if (l == -4001) {
                            str = configValues[1];
                        }

                        // Flag 0x4000000 appends ": " plus string 0x146 when setting ((flags &
                        // 0xff00)>>8) is 0, and 0x145 otherwise.
                        if ((currentNode[4 + child * 4 + 3] & 0x4000000) > 0) {
                            str = str + ": " + lookupString(
                                    store.getSetting(
                                            (currentNode[4 + child * 4 + 3] & 0xff00) >> 8) == 0
                                                            ? 0x146 : 0x145);
                        }
                    }

                    if (isAllowed(l)) {
                        y2 = drawTextLine(g, str, child + 1, y2, pass == 1, false);
                        if (selectedItem == child) {
                            selectedOffset = y2 - startY;
                        }
                    }
                }
                if (pass == 0) {
                    maxHeight = y2 - startY;
                }
            }

            g.setClip(0, 0, 128, 128);
            // Arrows blink 8 frames on and 8 off. The top one shows once scrolled, the bottom one
            // until the end is reached.
            if ((frameCounter & 8) == 8 && maxHeight > visibleHeight) {
                g.setColor(0xD68639);
                if (scrollOffset != 0) {
                    for (pass = 0; pass < 6; pass++) {
                        g.drawLine(122 - pass, scrollIndicatorStartY + ty + pass,
                                122 + pass, scrollIndicatorStartY + ty + pass);
                    }
                }
                if (scrollOffset != ((maxHeight - visibleHeight) << 8)) {
                    for (pass = 0; pass < 6; pass++) {
                        g.drawLine(122 - pass, scrollIndicatorStartY + ty + visibleHeight
                                - pass - 1, 122 + pass,
                                scrollIndicatorStartY + ty + visibleHeight - pass - 1);
                    }
                }
            }

            // A non-negative overlayState with a linkImage covers the whole menu with that image,
            // centred.
            if (overlayState < 0 || linkImage == null)
                return;
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            g.drawImage(linkImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
        } catch (Exception x) {
        }
    }

    /**
     * Wraps str into messages[line] at 102 px when given, otherwise reuses the cached lines.
     * Returns the y for the next line. For example, lineHeight 10, two lines and ty=30 give 52.
     */
    private int drawTextLine(Graphics g, String str, int line, int ty, boolean draw,
            boolean nolinewrap) {
        if (str != null) {
            if (nolinewrap) {
                messages[line] = new String[] { str };
            } else {
                wrapText(str, line, 102);
            }
        }
        ty++;

        if (draw) {
            // The selected item is flagged by a square on each side of its first line, with
            // colours alternating every 7 frames.
            if (line - 1 == selectedItem && selectedItem != -1) {
                g.setColor((frameCounter / 7 & 1) == 1 ? -424146 : -6719659);
                g.fillRect(((128 - measureText(messages[line][0])) >> 1) - (lineHeight)
                        + 0, ty + (lineHeight >> 2)
                                + (((messages[line].length - 1) * lineHeight) >> 1) - 1,
                        lineHeight >> 1, lineHeight >> 1);
                g.fillRect(
                        ((128 + measureText(messages[line][0])) >> 1) + (lineHeight >> 1) - 0,
                        ty + (lineHeight >> 2)
                                + (((messages[line].length - 1) * lineHeight) >> 1) - 1,
                        lineHeight >> 1, lineHeight >> 1);
            }

            for (int i = 0; i < messages[line].length; i++) {
                // Lines outside -lineHeight..127 are skipped but still advance y.
                if (ty > 0 - lineHeight && ty < 128) {
                    drawText(g, messages[line][i], 128 >> 1, ty - scrollBase,
                            Graphics.TOP | Graphics.HCENTER);
                }
                ty += lineHeight + 1;
            }
        } else {
            ty += messages[line].length * (lineHeight + 1);
        }
        ty -= 1;
        return ty;
    }

	public static int bgColor;
	public static int wallFillColor;
	public static int wallEdgeColor;
	public static int blockOffset;
	public static int currentLevel;
	public static int blinkTimer;
	public static int gateTimer;
	public static int extraLifeScore;
	public static int playState;
	public static boolean overrideColors;
	public static byte[][] animSequences;
	public static int[] entities;
	public static int[][] levelLayouts;
	public static int[][] barriers;
	public static int[] levelBlocks;
	public static int[][] levelColors;
	public static Image darkTopRightImage;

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
			out.writeInt(bestScoreH);
			out.writeInt(bestScoreR);
			out.writeByte(modeFlags);
		} catch (Exception _ex) {
		}

		store.writeRecord(0, buffer.toByteArray(), true);
	}

	private void loadProgress() {
		boolean loaded = false;
		byte[] data;

		if (((data = store.readRecord(0)) != null)) {
			try {
				DataInputStream in = new DataInputStream(
						new ByteArrayInputStream(data));
				if (in.readByte() == 3) {
					bestScore = in.readInt();
					bestScoreH = in.readInt();
					bestScoreR = in.readInt();
					modeFlags = in.readByte();
					loaded = true;
				}
			} catch (Exception _ex) {
			}
		}

		// A missing or unreadable record, or one with another version byte, falls back to
		// defaults. activeMask is set here because resetProgress leaves it alone.
		if (!loaded) {
			resetProgress();
			modeFlags = 1;
		}

	}

	private void resetProgress() {
		bestScore = 2000;
		bestScoreH = 0;
		bestScoreR = 1;
		livesP = -1;
		clearSave();
		savedProgressR = -1;
		store.setSetting(2, 1);
		store.setSetting(5, 0);
		store.setSetting(6, 0);
		store.setSetting(7, 0);
		optionFlags = 0;
		guideEnabled = false;
		easyMode = false;
		alternateSprites = false;
	}

	private boolean requestPauseMenu() {
		// True when the top nibble of currentState is 1.
		if ((currentState & 0xF0000000) == 268435456) {
			pauseSounds();
			pauseDeferred = true;
			return true;
		}
		pauseDeferred = false;
		clearKeyState();
		pauseRequested = true;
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
		// The first matching code wins and sets bit k of cheatFlags; the buffer is then cleared so
		// the next sequence starts fresh. Only the last eight presses fit in the int, and older
		// ones shift out. Example: 7, *, 3 gives 0x7A3.
		for (int k = 0; k < cheatCount; k++) {
			if (cheatCodes[k] == expectedMask) {
				cheatFlags |= (1 << k);
				keyBuffer = 0;
				break;
			}
		}

		int keyMask = getKeyMask(keyCode);
		// A press sets the key in keysHeld and keysTriggered and clears its released bit in keysReleased;
		// keyReleased only sets keysReleased.
		keysHeld |= keyMask;
		keysTriggered |= keyMask;
		keysReleased &= ~keyMask;
	}

	public final void keyRepeated(int keyCode) {
		super.keyRepeated(keyCode);
	}

	public final void keyReleased(int keyCode) {
		int keyMask = getKeyMask(keyCode);
		keysReleased |= keyMask;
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
					linkImage = Image.createImage("/WapLink1.png");
					return;
				}
				configState = 3;
				linkImage = Image.createImage("/NoWapLink1.png");
			} else {
				configState = 0;
				configValues[2] = new String("http://");
			}
		} catch (IOException _ex) {
		}
	}

	private void loadLevelData() {
		int resetLevel;
		if ((resetLevel = livesH == -1 ? 1 : 0) != 0)
			currentLevel = 0;
		entities = new int[96];
		scoreH = 10;
		// Clears playerValues[10] down to [1] and leaves scoreH at 0; index 0 is cleared in
		// startLevel.
		while (scoreH != 0) {
			playerValues[scoreH] = 0;
			scoreH--;
		}
		extraLifeScore = 20000;
		rescuedCount = 0;
		animSequences = new byte[12][];
		animSequences[0] = DataStore.loadBytes(6);
		animSequences[1] = DataStore.loadBytes(7);
		animSequences[2] = DataStore.loadBytes(8);
		animSequences[3] = DataStore.loadBytes(9);
		loadSpriteSheet(spriteListH, 157);
		animSequences[6] = DataStore.loadBytes(96);
		animSequences[9] = DataStore.loadBytes(97);
		animSequences[8] = DataStore.loadBytes(98);
		animSequences[4] = DataStore.loadBytes(99);
		animSequences[5] = DataStore.loadBytes(100);
		// Two slots share one array, so a change through either one shows in both.
		animSequences[7] = animSequences[9];
		animSequences[10] = DataStore.loadBytes(101);
		animSequences[11] = DataStore.loadBytes(102);
		levelColors = new int[4][];
		levelColors[0] = DataStore.loadInts(92);
		levelColors[1] = DataStore.loadInts(93);
		levelColors[2] = DataStore.loadInts(94);
		levelColors[3] = DataStore.loadInts(95);
		barriers = new int[3][12];
		byte[] data = DataStore.loadBytes(103);
		// Every record load above must come before this call.
		DataStore.releaseCache();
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
		startLevel();
		// Runs after startLevel so that its value 23 is overridden.
		if (resetLevel != 0)
			playerValues[8] = 22;
		messageBoxState[3] = 1000;
	}

	private void restartLevel() {
		scoreH = 0;
		livesH = 3;
		extraLifeScore = 20000;
		startLevel();
		setPendingState(8212);
		enterRunPhase();
	}

	private int updateGameState() {
		if (playState == 24) {
			wrapText(lookupString(351), 0, 110);
			playState = 23;
		}
		if (playState == 26) {
			wrapText(lookupString(356), 1, 110);
		}
		if (livesH == -1) {
			wrapText(lookupString(350), 0, 110);
			playState = 20;
		}
		return playState;
	}

	private int getGameState() {
		return updateGameState();
	}

	private void releaseLevel() {
		releaseSprites();
		animSequences = null;
		entities = null;
		barriers = null;
		System.gc();
		levelBlocks = null;
		levelLayouts = null;
		levelColors = null;
		System.gc();
	}

	private static void loadLevelTiles() {
		// Copies the layout, so flag changes made in levelBlocks during play never reach
		// levelLayouts and a restart starts from clean flags.
		levelBlocks = new int[(levelLayouts[currentLevel & 0xFF]).length];
		System.arraycopy(levelLayouts[currentLevel & 0xFF], 0, levelBlocks, 0,
				levelBlocks.length);
		setupRescueTarget();
	}

	/**
	 * levelBlocks holds 16-int blocks: +6..+11 three kind/position pairs, +12 item kind, +13 item
	 * position, +14 link bits, +15 flags. The last block starts at length - 16.
	 */
	private static void setupRescueTarget() {
		entities[36 + 0] = levelBlocks[levelBlocks.length - 16 + 12] >> 16;
		entities[36 + 1] = 9;
		entities[36 + 2] = 262144;
		entities[36 + 6] = 33;
		entities[36 + 4] = levelBlocks[levelBlocks.length - 16 + 13];
		scaleToScreen(entities, 36 + 5, entities, 36 + 4);

		if (blockOffset == levelBlocks.length - 16) {
			entities[36 + 0] |= 0x01;
		}
	}

	private void startLevel() {
		blockOffset = 0;
		for (int idx = 0; idx < entities.length; idx++)
			entities[idx] = 0;
		loadLevelTiles();

		entities[0 + 0] = 1;
		entities[0 + 1] = 8;
		entities[0 + 2] = 196608;
		entities[0 + 6] = 33;

		entities[0 + 4] = levelBlocks[13] & 0xFFFF0000;
		scaleToScreen(entities, 0 + 5, entities, 0 + 4);

		playerValues[5] = 6;
		playerValues[6] = 0;
		playerValues[1] = 0;
		playerValues[0] = 0;
		playerValues[4] = 0;
		playerValues[8] = 23;

		entities[54 + 0] = 33;

		entities[12 + 1] = -2;

		entities[24 + 1] = 25;
		entities[24 + 2] = 589824;

		entities[30 + 0] = 33;

		setupBlockEntities();
		loadBlockWalls();
		restoreState();

		for (int idx = 0; idx < 4; idx++)
			messageBoxState[idx] = 0;

		boolean dark = (levelBlocks[blockOffset + 15] & 1) != 0;
		int color = 0xFF000000;
		bgColor = 0xFF000000;
		wallFillColor = 0;
		wallEdgeColor = 0;
		overrideColors = dark;
	}

	/**
	 * Scales the high half by 3/256 and the low half by 5/256. Example: 2560 << 16 | 1280 becomes
	 * 30 << 16 | 25.
	 */
	private static void scaleToScreen(int[] dst, int dstIndex, int[] src,
			int srcIndex) {
		dst[dstIndex] = (((src[srcIndex] >> 16) & 0xFFFF) * 3 >> 8) << 16
				| ((src[srcIndex] & 0xFFFF) * 5 >> 8);
	}

	private static void setupBlockEntities() {
		// Records sit at 60, 72 and 84. Bit 3 + (slot >> 1) of the block flags marks that enemy as
		// defeated, and checkEnemyHits sets the same bits.
		for (int slot = 0; slot < 6; slot += 2) {
			final int start = 60 + ((slot >> 1) * 12);

			entities[start + 0] = 0;
			int kind = levelBlocks[blockOffset + 6 + slot];
			if ((levelBlocks[blockOffset + 15] & (1 << (3 + (slot >> 1)))) == 0) {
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
					entities[start + 2] = (((levelBlocks[blockOffset + 15] & 1) != 0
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
				entities[start + 4] = levelBlocks[blockOffset + slot + 6 + 1];
				entities[start + 3] = entities[start + 4];
				entities[start + 10] = 0;
				entities[start + 11] = 0;
				scaleToScreen(entities, start + 5, entities, start + 4);
			}
		}

		entities[36 + 0] &= (-1 & ~1);
		// Entity 36 is active only in the last block.
		if (blockOffset == levelBlocks.length - 16) {
			entities[36 + 0] |= 0x01;
		}

		entities[48 + 0] = 0;
		entities[48 + 1] = -1;

		// While bit 2 of the block flags is set, the item record stays inactive with kind -1.
		if ((levelBlocks[blockOffset + 15] & 4) != 0) {
			return;
		}
		entities[48 + 1] = levelBlocks[blockOffset + 12];
		if (levelBlocks[blockOffset + 12] == 18) {
			entities[48 + 2] = 655360;
			entities[48 + 0] |= 1;
			entities[48 + 4] = levelBlocks[blockOffset + 13];
			scaleToScreen(entities, 48 + 5, entities, 48 + 4);
		} else if (levelBlocks[blockOffset + 12] == -3) {
			entities[48 + 0] |= 1;
			entities[48 + 4] = levelBlocks[blockOffset + 13];
			scaleToScreen(entities, 48 + 5, entities, 48 + 4);
		}
	}

	private static boolean trySwitchBlock(int mask) {
		boolean moved = false;
		// Bits 0-4 of +14 step back one block and bits 5-9 step forward, each tested against mask.
		if (((levelBlocks[blockOffset + 14] & 0x1F) & mask) != 0) {
			blockOffset -= 16;
			moved = true;
		} else if ((((levelBlocks[blockOffset + 14] & 0x3E0) >> 5) & mask) != 0) {
			blockOffset += 16;
			moved = true;
		}

		if (moved) {

			loadBlockWalls();
			boolean dark = (levelBlocks[blockOffset + 15] & 1) != 0;
			int colorA = 0xff000000;
			int colorB = 0xff000000;
			int colorC = 0xff000000;
			bgColor = 0xff000000;
			wallFillColor = colorB;
			wallEdgeColor = colorA;
			overrideColors = dark;

			setupBlockEntities();

			int bound;
			if (((levelBlocks[blockOffset + 12] == 18) || (levelBlocks[blockOffset
					+ 12] == -3))
					&& (bound = findBound(mask)) != -1)
				entities[48 + 4] = (bound << 16) | (entities[48 + 4] & 0xFFFF);

			// On re-entry, state 0x800 turns back into 0x100, which restarts the moving platform
			// in updateBlockEffects.
			if ((levelBlocks[blockOffset + 15] & 0x800) != 0) {
				levelBlocks[blockOffset + 15] |= 0x100;
				levelBlocks[blockOffset + 15] &= ~0x800;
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

				if (!invincible) {

					if (row == 1) {
						if ((levelBlocks[blockOffset + 15] & 0x40) != 0) {
							entities[12 + 0] &= ~0x01;
							entities[0 + 2] = 65536;

							entities[0 + 8] = 1000;
							if ((levelBlocks[blockOffset + 15] & 0x100) != 0) {
								levelBlocks[blockOffset + 15] |= 0x400;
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

	private static boolean breakPlatforms(int blastX, boolean ignoreRange, int mode) {
		boolean found = false;
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 12; col += 2) {
				if (barriers[row][col] != -1) {
					int barrierX = barriers[row][col];
					int barrierW = barriers[row][col + 1];
					// Only barriers inside 0..10240 and at most 512 wide, within 768 units of
					// blastX unless ignoreRange is set. Mode 1, or a width of at most 256, removes the
					// barrier; mode 8 trims 256 from the left and mode 16 trims 256 from the
					// right. Other modes only report a match.
					if (barrierX > 0 && barrierX + barrierW < 10240
							&& barrierW <= 512
							&& (ignoreRange || (blastX >= barrierX - 768 && blastX < barrierX)
									|| (blastX > barrierX + barrierW
											&& blastX <= (barrierX + barrierW)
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
		if (!invincible && hitBox(px, py, 0, 256)) {
			entities[0 + 2] = 65536;
			entities[0 + 8] = 1000;

			entities[12 + 0] &= ~0x01;

			vibrate(300);
		}
		for (int slot = 60; slot <= 84; slot += 12) {
			if (hitBox(px, py, slot, 1024)) {
				levelBlocks[blockOffset + 15] |= (1 << (2 + ((slot - 48) / 12)));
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

	private static void storeEntitySpriteInfo(int slot, int constantsOffset) {
		storeSpriteInfo(entities[slot + 1],
				animSequences[(entities[slot + 2] >> 16) & 0xFFFF][(entities[slot + 2] & 0xFFFF)
						* 3],
				(entities[slot + 5] >> 16) & 0xFFFF, entities[slot + 5] & 0xFFFF,
				entities[slot + 6], (entities[slot + 0] & 2) != 0, constantsOffset);
	}

	private static void initPlayerState() {
		entities[0 + 2] = 196608;
		entities[0 + 0] |= 0x40;
		playerValues[1] = 0;
		playerValues[0] = 0;
		// Snaps to the row height. Example: y 1500 gives 2304. y is then cleared.
		if ((entities[0 + 4] & 0xFFFF) < 1280) {
			playerValues[7] = 1024;
		} else if ((entities[0 + 4] & 0xFFFF) < 2560) {
			playerValues[7] = 2304;
		} else {
			playerValues[7] = 3456;
		}
		entities[0 + 4] = entities[0 + 4] & 0xFFFF0000;
	}

	private static void addScore(int amount) {
		scoreH += amount;
		// At most one extra life per call, capped at 6, even if one call passes two thresholds.
		if (scoreH >= extraLifeScore) {
			extraLifeScore += 20000;
			if (livesH < 6)
				livesH++;
		}
	}

	private void updateExplosion() {
		// A negative value plays a sequence, one step per call: -1, -2, -5, -6, -7, then -20 sets
		// 1, which the decrement below turns into 0 to stop it.
		if (playerValues[3] < 0) {
			boolean dark = (levelBlocks[blockOffset + 15] & 1) != 0;
			int colorB;
			int colorC;
			int colorD;
			switch (playerValues[3]) {
			case -20:
				playerValues[3] = 1;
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
				wallFillColor = colorC;
				wallEdgeColor = colorB;
				overrideColors = dark;
				entities[24 + 0] &= ~0x0C;
				entities[24 + 1] = 26;
				entities[24 + 2] = 524288;
				break;
			case -1:
				colorB = 0xff000000;
				colorC = 0xff4a494a;
				colorD = 0xffc6c3c6;
				bgColor = 0xffc6c3c6;
				wallFillColor = colorC;
				wallEdgeColor = colorB;
				overrideColors = dark;
				// Runs before checkEnemyHits, so score from broken platforms is added first.
				boolean hit = breakPlatforms(entities[24 + 4] >> 16 & 0xFFFF, false, 1);
				entities[24 + 7] = hit ? 75 : 0;
				entities[24 + 0] |= 0x0C;
				if (hit) {
					levelBlocks[blockOffset + 15] |= 0x02;
					addScore(75);
				}
				checkEnemyHits();
				catchUpAllowed = false;
				vibrate(500);
				break;
			case -5:
				colorB = 0xff000000;
				colorC = 0xff4a494a;
				colorD = 0xffc6c3c6;
				bgColor = 0xffc6c3c6;
				wallFillColor = colorC;
				wallEdgeColor = colorB;
				overrideColors = dark;
				entities[24 + 0] |= 0x0C;
				entities[24 + 2] = 393216;
				catchUpAllowed = false;
				break;
			case -6:
				colorB = 0xff000000;
				colorC = 0xff4a494a;
				colorD = 0xff000000;
				bgColor = 0xff000000;
				wallFillColor = colorC;
				wallEdgeColor = colorB;
				overrideColors = dark;
				entities[24 + 2] = 524289;
				break;
			case -7:
				colorB = 0xff000000;
				colorC = 0xff000000;
				colorD = 0xff000000;
				bgColor = 0xff000000;
				wallFillColor = colorC;
				wallEdgeColor = colorB;
				overrideColors = dark;
				entities[24 + 0] |= 0x0C;
				playerValues[5]--;
			}

			playerValues[3]--;
		}
	}

	private static void updateBlockEffects(long elapsed) {
		if ((levelBlocks[blockOffset + 15] & 0x100) != 0) {
			gateTimer += elapsed;
			// Steps every 100 ms, dropping the remainder, or at once while 0x400 is set. 0x200
			// holds the direction. Reaching 3072 with 0x400 set ends in state 0x800.
			if (gateTimer >= 100 || (levelBlocks[blockOffset + 15] & 0x400) != 0) {
				gateTimer = 0;
				if ((levelBlocks[blockOffset + 15] & 0x600) != 0) {
					barriers[1][1] -= 256;
					barriers[1][2] += 256;
					barriers[1][3] -= 256;
					if (barriers[1][1] <= 3072) {
						if ((levelBlocks[blockOffset + 15] & 0x400) != 0) {
							levelBlocks[blockOffset + 15] &= ~0x700;
							levelBlocks[blockOffset + 15] |= 0x800;
						} else {
							levelBlocks[blockOffset + 15] ^= 0x200;
						}
					}
				} else {
					barriers[1][1] += 256;
					barriers[1][2] -= 256;
					barriers[1][3] += 256;
					if (barriers[1][1] >= barriers[1][2]) {
						levelBlocks[blockOffset + 15] ^= 0x200;
					}
				}
			}
		}

		if ((levelBlocks[blockOffset + 15] & 0x40) != 0) {
			blinkTimer += elapsed;
			// Subtracts rather than resets, so the 0x80 toggle keeps a steady one-second rhythm.
			if (blinkTimer >= 1000) {
				blinkTimer -= 1000;
				levelBlocks[blockOffset + 15] ^= 0x80;
			}
		}

		if ((levelBlocks[blockOffset + 15] & 0x1000) != 0) {
			waterTimer += elapsed;
			if (waterTimer > 100) {
				waterTimer -= 100;
				waterPhase++;
				// Cycles 0..7, one step per 100 ms.
				if (waterPhase > 7) {
					waterPhase = 0;
				}
			}
		}
	}

    public static int gameState;
    public static int finalScore;

    /**
     * Left edge of the current frame, on the same << 8 / 3 scale as spriteWidth. When flipped, the
     * frame's offset is mirrored inside spriteLayout[1]. Example: spriteLayout[1] 30, offset 6, width 10
     * gives 13 flipped, and (13 << 8) / 3 = 1109.
     */
    private static int calcPosition(int anim, int frame, int x, int width, boolean flip) {
        return x - (width >> 1)
                + ((flip ? spriteLayout[CC_SW] - (animSequences[anim][frame * 3 + 1] + animSequences[anim][frame * 3 + 2]) - 1 : animSequences[anim][frame * 3 + 1] + 0) << 8) / 3;
    }

    /**
     * Runs one frame of player and entity logic. delta is in milliseconds. The early returns skip
     * movement while the player is dead, hurt, in the end state or in the 0x40 state.
     */
    private void updateGame(long delta, long keys, long pressedKeys) {
        storeEntitySpriteInfo(0, 0);
        int x = entities[4] >> 16 & 0xffff;
        int y = entities[4] & 0xffff;
        int anim = entities[2] >> 16 & 0xffff;
        int frame = entities[2] & 0xffff;
        boolean flip = (entities[0] & 2) != 0;
        int spriteWidth = (spriteLayout[CC_SW] << 8) / 3;
        int frameWidth = (animSequences[anim][frame * 3 + 2] << 8) / 3;
        int spriteHeight = (spriteLayout[CC_SH] << 8) / 5;
        int left = calcPosition(anim, frame, x, spriteWidth, flip);
        int top = y - spriteHeight;
        int oldX = x;
        // player is dying or hurt, and the game is not over yet
        if (entities[2] == 65536 && (entities[0] & 0x20) == 0) {
            // This state is anim 1, frame 0 (65536). It switches off the beam and any running
            // effect while it lasts.
            entities[12] &= ~1;
            entities[24] = 0;
            if ((entities[0] & 0x80) != 0) {
                entities[8] += delta;
                // y is read back from entities[4] every frame, so the sink adds up to half the
                // sprite height over 1900 ms.
                int sinkY = (int) (y + (spriteHeight >> 1) * delta / 1900);
                entities[4] = x << 16 | sinkY;
                scaleToScreen(entities, 5, entities, 4);
                if (entities[8] >= 1900) {
                    // The game ends when lives were already 0. Setting 0x20 hands later frames to
                    // the end-timer branch, and clearing bit 1 deactivates the player.
                    if (--livesH == -1) {
                        entities[0] |= 0x24;
                        entities[0] &= ~1;
                    } else {
                        initPlayerState();
                    }
                }
            } else if (entities[8] > 0) {
                // The 1000 ms hurt countdown set when an enemy touches the player.
                entities[8] -= delta;
                if (entities[8] <= 0) {
                    if (playerValues[4] != 0) {
                        int slot = playerValues[4];
                        // Marks the enemy that hit the player as gone for this level. Slot 48
                        // gives bit 2 and slot 60 gives bit 3.
                        levelBlocks[blockOffset + 15] |= 1 << (slot - 48) / 12 + 2;
                        entities[playerValues[4] + 0] = -1;
                        playerValues[4] = 0;
                    }
                    // A non-positive value sends the next frame to the life-loss branch below.
                    entities[8] = -1000;
                }
            } else if (--livesH == -1) {
                entities[0] |= 0x24;
                entities[0] &= ~1;
            } else {
                initPlayerState();
            }
            updateExplosion();
            return;
        }
        if ((entities[0] & 0x20) != 0) {
            // Any newly pressed key except 16384 and 0x8000 counts here.
            if (updateMessageBox(delta, 352, 1000, 5000, pressedKeys != 0L && (pressedKeys & 16384) == 0L && (pressedKeys & 0x8000L) == 0L)) {
                showResultScreen();
            }
            return;
        }
        if ((entities[0] & 0x40) != 0) {
            // Moves y at (levelData[13] & 0xffff) units per 800 ms until it reaches
            // playerValues[7].
            entities[4] += (levelBlocks[13] & 0xffff) * delta / 800;
            if ((entities[4] & 0xffff) >= playerValues[7]) {
                entities[0] &= ~0x80;
                entities[4] = entities[4] & ~0xffff | playerValues[7];
                if (updateMessageBox(delta, 351, 1000, 5000, keys != 0L)) {
                    entities[0] &= ~0x40;
                }
            }
            advanceAnimation(0, 1, delta);
            scaleToScreen(entities, 5, entities, 4);
            updateExplosion();
            return;
        }
        // level time runs out
        playerValues[6] -= delta * 65536L / 172000L;
        // The drain above empties a full 65536 in 172000 ms. Long arithmetic keeps delta * 65536
        // from overflowing int. Example: delta 50 drains 19.
        if (playerValues[6] < 0) {
            if (--livesH == -1) {
                entities[0] |= 0x24;
                entities[0] &= ~1;
                return;
            }
            startLevel();
            selectAndRefresh(20);
            return;
        }
        boolean riding = (entities[0] & 0x100) != 0;
        boolean stepped = false;
        if (!riding) {
            // Holding both directions cancels both.
            if ((keys & 0x20040L) != 0L && (keys & 0x10010L) != 0L) {
                keys &= ~0x30050L;
            }
            // Step cooldown. A step is taken only once this is <= 0.
            playerValues[10]--;
            if ((keys & 0x20040L) != 0L) {
                // Flag 2 clear means facing +x. Pressing toward the other side first turns the
                // player without moving.
                if ((entities[0] & 2) == 0) {
                    if (playerValues[10] <= 0) {
                        // The high 16 bits hold the horizontal overlap. The + 1 makes 1 mean no
                        // contact.
                        int overlap = (checkCollisions(left + 128, top, frameWidth, spriteHeight) >> 16 & 0xffff) + 1;
                        x += 128 - overlap;
                        left += 128 - overlap;
                        stepped = true;
                    }
                } else {
                    // After a turn the frame's left edge is recomputed and pushed out of any wall
                    // it now overlaps.
                    entities[0] &= ~2;
                    entities[12] &= ~2;
                    flip = !flip;
                    playerValues[10] = 0;
                    int turnedLeft = calcPosition(anim, frame, x, spriteWidth, flip);
                    int overlap = (checkCollisions(turnedLeft, top, frameWidth, spriteHeight) >> 16 & 0xffff) + 1;
                    x -= overlap;
                    left = turnedLeft - overlap;
                }
            } else if ((keys & 0x10010L) != 0L) {
                if ((entities[0] & 2) != 0) {
                    if (playerValues[10] <= 0) {
                        int overlap = (checkCollisions(left - 128, top, frameWidth, spriteHeight) >> 16 & 0xffff) + 1;
                        x -= 128 - overlap;
                        left -= 128 - overlap;
                        stepped = true;
                    }
                } else {
                    entities[0] |= 2;
                    entities[12] |= 2;
                    flip = !flip;
                    playerValues[10] = 0;
                    int turnedLeft = calcPosition(anim, frame, x, spriteWidth, flip);
                    int overlap = (checkCollisions(turnedLeft, top, frameWidth, spriteHeight) >> 16 & 0xffff) + 1;
                    x += overlap;
                    left = turnedLeft + overlap;
                }
            } else if (playerValues[10] > 0) {
                playerValues[10]--;
            }
        } else if ((entities[0] & 0x200) != 0) {
            // carried along by the moving platform
            entities[0] &= ~2;
            if (x + 128 < findBound(8)) {
                x += 128;
                // 8388608 is 128 << 16, so the platform's packed x moves in step with the player.
                entities[52] += 8388608;
            } else {
                entities[0] &= ~0x200;
                entities[0] |= 2;
            }
        } else {
            entities[0] |= 2;
            if (x - 128 > findBound(16)) {
                x -= 128;
                entities[52] -= 8388608;
            } else {
                entities[0] |= 0x200;
                entities[0] &= ~2;
            }
        }
        // playerValues[0] counts held frames, capped at ±6, and playerValues[1] is vertical speed.
        if ((keys & 0x40004L) != 0L) {
            if (++playerValues[0] > 6) {
                playerValues[0] = 6;
                if (playerValues[1] > 0) {
                    // Damps the speed by 160/256. Example: 100 becomes 62.
                    playerValues[1] = playerValues[1] * 160 >> 8;
                } else {
                    playerValues[1] = -128;
                }
            } else {
                playerValues[1] = playerValues[1] * 160 >> 8;
                if (playerValues[1] > 8) {
                    playerValues[0]--;
                }
            }
        } else if ((keys & 0x30050L) != 0L) {
            playerValues[0] = 0;
            // Negating before and after the shift rounds toward zero. Example: -100 becomes -62,
            // not the -63 a plain arithmetic shift gives.
            playerValues[1] = -(-playerValues[1] * 160 >> 8);
        } else if (--playerValues[0] < -6) {
            playerValues[0] = -6;
            if (playerValues[1] < 0) {
                playerValues[1] = -(-playerValues[1] * 160 >> 8);
            } else {
                playerValues[1] = 128;
            }
        } else {
            playerValues[1] = -(-playerValues[1] * 160 >> 8);
            if (playerValues[1] > 8) {
                playerValues[0]++;
            }
        }
        boolean landed = false;
        boolean bumped = false;
        boolean falling = false;
        boolean walking = !riding && (oldX != x || stepped);
        // The low 16 bits hold the vertical overlap. An overlap of 1 while falling means nothing
        // was hit.
        if (playerValues[1] > 2) {
            int overlap = (checkCollisions(left, top + playerValues[1], frameWidth, spriteHeight) & 0xffff) + 1;
            y += playerValues[1] - overlap;
            if (overlap != 1) {
                landed = true;
            } else {
                falling = true;
            }
        } else if (playerValues[1] < 0) {
            int overlap = (checkCollisions(left, top + playerValues[1], frameWidth, spriteHeight) & 0xffff) + 1;
            y += playerValues[1] + overlap;
            if (playerValues[1] + overlap != 0) {
                bumped = true;
                entities[0] &= ~0x100;
            }
        }
        // A zero-width probe just under the feet detects ground.
        if ((checkCollisions(x, y, 0, 2) & 0xffff) != 0) {
            landed = true;
        } else {
            int push;
            // Only a player standing still is pushed out of walls, in the direction allowed by
            // 0x400 or 0x800.
            if (!walking && (push = checkCollisions(left, y, frameWidth, 2) >> 16 & 0xffff) != 0) {
                if ((entities[0] & 2) != 0) {
                    if ((entities[0] & 0x400) != 0) {
                        x = x - push - 1;
                    }
                } else if ((entities[0] & 0x800) != 0) {
                    x = x + push + 1;
                }
            }
        }
        // falling below the bottom of the level
        if ((levelBlocks[blockOffset + 15] & 0x1000) != 0 && y > 3636) {
            if (invincible) {
                y = 3636;
            } else {
                boolean boarded = false;
                // Record 48 with type -3 is the platform that can catch a falling player within
                // 256 units of its x. A caught player is snapped onto it in anim 2 and rides it
                // with flag 0x100.
                if (entities[49] == -3 && (entities[48] & 1) != 0) {
                    int platformX = entities[52] >> 16 & 0xffff;
                    if (x >= platformX - 256 && x <= platformX + 256) {
                        boarded = true;
                        x = platformX;
                        y = 3636;
                        entities[0] |= 0x100;
                        entities[2] = 131072;
                        walking = false;
                        falling = false;
                        bumped = false;
                    }
                }
                if (!boarded) {
                    // Starts the 1900 ms sink in the dying branch.
                    entities[0] |= 0x80;
                    entities[2] = 65536;
                    entities[8] = 0;
                    entities[12] &= ~1;
                    vibrate(300L);
                }
            }
        }
        // Anim 0 walks on ground, 2 stands and 3 is in the air. Changes keep the low 16 frame
        // bits.
        switch (entities[2] >> 16) {
            case 0:
                if (!bumped && !falling && landed) {
                    if (!walking) {
                        entities[2] = entities[2] & 0xffff | 0x20000;
                        break;
                    }
                    playerValues[1] = 0;
                    break;
                }
                entities[2] = entities[2] & 0xffff | 0x30000;
                break;
            case 2:
                if (walking) {
                    entities[2] = entities[2] & 0xffff | 0;
                    break;
                }
                if (!bumped && !falling) {
                    break;
                }
                entities[2] = entities[2] & 0xffff | 0x30000;
                break;
            case 3:
                if (landed) {
                    if (!walking) {
                        entities[2] = entities[2] & 0xffff | 0x20000;
                        break;
                    }
                    entities[2] = entities[2] & 0xffff | 0;
                }
                break;
            default:
                break;
        }
        // bgCheck decides whether each edge wraps to the opposite side or clamps. y stays within
        // spriteHeight/2 to 3840 + spriteHeight/2, and x within 0 to 10240.
        if (y < spriteHeight >> 1) {
            if (trySwitchBlock(2)) {
                y = 3840 + (spriteHeight >> 1);
            } else {
                y = spriteHeight >> 1;
            }
        }
        if (y > 3840 + (spriteHeight >> 1)) {
            if (trySwitchBlock(4)) {
                y = spriteHeight >> 1;
            } else {
                y = 3840 + (spriteHeight >> 1);
            }
        }
        if (x < 0) {
            if (trySwitchBlock(8)) {
                x = 10240;
            } else {
                x = 0;
            }
        }
        if (x > 10240) {
            if (trySwitchBlock(16)) {
                x = 0;
            } else {
                x = 10240;
            }
        }
        // Both values must fit in 16 bits for this packing.
        entities[4] = x << 16 | y;
        // playerValues[3] counts the effect from 0 up to 1000 ms, then parks at -1.
        if ((entities[24] & 1) != 0) {
            if (playerValues[3] >= 0) {
                playerValues[3] += (int) delta;
                if (playerValues[3] >= 1000) {
                    playerValues[3] = -1;
                }
            }
        } else if ((keys & 0x80100L) != 0L && entities[2] >> 16 == 2 && landed && playerValues[5] > 0) {
            playerValues[3] = 0;
            entities[28] = entities[4];
            entities[24] = 1;
            entities[34] = blockOffset;
            if ((levelBlocks[blockOffset + 15] & 1) != 0) {
                bgColor = -16777216;
                wallFillColor = -11908790;
                wallEdgeColor = -16777216;
                overrideColors = true;
            }
        }
        updateExplosion();
        // beam: shortened by the first platform it hits
        if ((keys & 0x100020L) != 0L) {
            // Bit 1 turns the beam on, and bit 4 flips every frame the beam is held.
            entities[12] |= 1;
            entities[12] ^= 4;
            catchUpAllowed = false;
            // The beam starts 341 units in front of the player and 614 above, with a full length
            // of 1536.
            int beamX = x + (flip ? -341 : 341);
            int beamY = y - 614;
            int beamLength = 1536;
            int row = 0;
            int rowY = 0;
            while (row < 3) {
                for (int j = 0; j < 12; j += 2) {
                    if (barriers[row][j] != -1) {
                        int blockX = barriers[row][j];
                        int blockWidth = barriers[row][j + 1];
                        if (beamY >= rowY && beamY < rowY + 1280) {
                            int side = 1;
                            // The beam is cut back to the near edge of a block it reaches or
                            // starts inside.
                            if (!flip && (beamX + 1536 > blockX && beamX < blockX || beamX > blockX && beamX < blockX + blockWidth)) {
                                beamLength -= beamX + 1536 - blockX;
                                side = 8;
                            } else if (flip && (beamX - 1536 < blockX + blockWidth && beamX > blockX + blockWidth || beamX < blockX + blockWidth && beamX > blockX)) {
                                beamLength -= blockX + blockWidth - (beamX - 1536);
                                side = 16;
                            }
                            if (side != 1) {
                                // Breaking needs 3000 ms on a block. The count resets whenever the
                                // beam is released.
                                playerValues[9] += delta;
                                if (playerValues[9] > 3000) {
                                    playerValues[9] = 0;
                                    // Only blocks clear of both level edges and at most 512 wide
                                    // can break. Blocks 256 wide or less also set level bit 2.
                                    if (blockX > 0 && blockX + blockWidth < 10240 && blockWidth <= 512) {
                                        breakPlatforms(0, true, side);
                                        boolean dark = (levelBlocks[blockOffset + 15] & 1) != 0;
                                        bgColor = -16777216;
                                        wallFillColor = 0;
                                        wallEdgeColor = 0;
                                        overrideColors = dark;
                                        if (blockWidth <= 256) {
                                            levelBlocks[blockOffset + 15] |= 2;
                                        }
                                    }
                                }
                                // Only the first hit block in the row counts.
                                break;
                            }
                        }
                    }
                }
                row++;
                rowY += 1280;
            }
            if (beamLength < 0) {
                beamLength = 0;
            }
            // When facing -x, beamX becomes the left end, and the beam is then clipped to
            // 0..10240.
            if (flip) {
                beamX -= beamLength;
            }
            if (beamX < 0) {
                beamLength += beamX;
                beamX = 0;
            }
            if (beamX + beamLength > 10240) {
                beamLength -= beamX + beamLength - 10240;
            }
            entities[16] = beamX << 16 | beamY;
            playerValues[2] = beamLength;
        } else {
            entities[12] &= ~1;
            playerValues[9] = 0;
        }
        for (int i = 0; i < entities.length; i += 12) {
            if ((entities[i + 0] & 1) != 0) {
                int entityX = entities[i + 4] >> 16 & 0xffff;
                int entityY = entities[i + 4] & 0xffff;
                int homeX = entities[i + 3] >> 16 & 0xffff;
                int homeY = entities[i + 3] & 0xffff;
                // Flag 8 freezes a record's motion. Killed enemies get it.
                if ((entities[i + 0] & 8) == 0) {
                    if (entities[i + 1] == 10) {
                        // The phase runs from -255 to 255, so its absolute value gives a triangle
                        // wave. That offsets y by -128..127 around homeY.
                        entities[i + 10] += delta >> 2;
                        if (entities[i + 10] > 255) {
                            entities[i + 10] = -255;
                        }
                        int phase = entities[i + 10] < 0 ? -entities[i + 10] : entities[i + 10];
                        entities[i + 4] = entityX << 16 | homeY + (phase - 128);
                        advanceAnimation(i, 200, delta);
                    } else if (entities[i + 1] == 14) {
                        advanceAnimation(i, 200, delta);
                    } else if (entities[i + 1] == 12) {
                        // x swings ±640 around homeX, and y swings -128..128 around homeY, each as
                        // a triangle wave.
                        entities[i + 10] += delta << 1;
                        if (entities[i + 10] > 1280) {
                            entities[i + 10] = -1280;
                        }
                        entities[i + 11] += delta;
                        if (entities[i + 11] > 256) {
                            entities[i + 11] = -256;
                        }
                        int phaseX = (entities[i + 10] < 0 ? -entities[i + 10] : entities[i + 10]) - 640;
                        int phaseY = entities[i + 11] < 0 ? -entities[i + 11] : entities[i + 11];
                        entities[i + 4] = homeX + phaseX << 16 | homeY + (phaseY - 128);
                        advanceAnimation(i, 100, delta);
                    } else if (entities[i + 1] == 16) {
                        // x swings from homeX to homeX - 512 and back.
                        entities[i + 10] += delta >> 2;
                        if (entities[i + 10] > 512) {
                            entities[i + 10] = -512;
                        }
                        int phase = entities[i + 10] < 0 ? -entities[i + 10] : entities[i + 10];
                        entities[i + 4] = homeX + -phase << 16 | entityY;
                        advanceAnimation(i, 500, delta);
                    } else if (entities[i + 1] == 18) {
                        // follows the player while the lane stays clear
                        int step = 0;
                        if (entityX + 128 < x) {
                            step = 32;
                        } else if (entityX - 128 > x) {
                            step = -32;
                        }
                        // Type 18 moves 32 per frame toward a player more than 128 away.
                        if (isLaneClear(entityX + step)) {
                            entities[i + 4] = entityX + step << 16 | entityY;
                        }
                        advanceAnimation(i, 500, delta);
                    } else {
                        advanceAnimation(i, 1, delta);
                    }
                }
                scaleToScreen(entities, i + 5, entities, i + 4);
                // Slot 8 counts down to 0. A record flagged 0x10 is cleared once it reaches 0.
                if (entities[i + 8] != 0) {
                    if (entities[i + 8] > 0) {
                        entities[i + 8] -= delta;
                        if (entities[i + 8] < 0) {
                            entities[i + 8] = 0;
                        }
                    }
                    if (entities[i + 8] == 0 && (entities[i + 0] & 0x10) != 0) {
                        entities[i + 0] = 0;
                    }
                }
            }
        }
        int playerAnim = entities[2] >> 16 & 0xffff;
        int playerFrame = entities[2] & 0xffff;
        // Converts the beam length back from the << 8 / 3 scale. Example: 1536 gives 18.
        int beamWidth = playerValues[2] * 3 >> 8;
        // Enemy records at 36 to 84. Each must be active, with bit 4 clear and a positive type.
        for (int i = 36; i < 96; i += 12) {
            if ((entities[i + 0] & 5) == 1 && entities[i + 1] > 0) {
                int enemyAnim = entities[i + 2] >> 16 & 0xffff;
                int enemyFrame = entities[i + 2] & 0xffff;
                int enemyX = entities[i + 5] >> 16 & 0xffff;
                int enemyY = entities[i + 5] & 0xffff;
                boolean enemyFlip = (entities[i + 0] & 2) != 0;
                int type = entities[i + 1];
                // superMode changes only the collision type used. entities[i + 1] stays unchanged
                // for the reactions below.
                if (alternateSprites && type >= 10 && type <= 16) {
                    type = 20;
                }
                int collision;
                // A result of 2, or 1 against type 9, means touching. Anything else only checks
                // the beam.
                if ((collision = checkCollision(8, animSequences[playerAnim][playerFrame * 3], entities[5] >> 16 & 0xffff, entities[5] & 0xffff, 33, flip, type,
                        animSequences[enemyAnim][enemyFrame * 3], enemyX, enemyY, entities[i + 6], enemyFlip)) != 2 && (collision != 1 || entities[i + 1] != 9)) {
                    if ((entities[12] & 1) != 0) {
                        byte enemyFrameId = animSequences[enemyAnim][enemyFrame * 3];
                        int enemyAnchor = entities[i + 6];
                        int beamStart = entities[17] >> 16 & 0xffff;
                        int beamY = entities[17] & 0xffff;
                        storeSpriteInfo(type, enemyFrameId, enemyX, enemyY, enemyAnchor, enemyFlip, 0);
                        int boxLeft = spriteLayout[CC_AX];
                        int boxRight = boxLeft + spriteLayout[CC_IW] - 1;
                        int boxTop = spriteLayout[CC_AY];
                        int boxBottom = boxTop + spriteLayout[CC_IH] - 1;
                        int beamEnd = beamStart + beamWidth - 1;
                        // Standard interval overlap: either beam end inside the box, or the beam
                        // spanning it.
                        if (beamY >= boxTop && beamY <= boxBottom
                                && (beamStart >= boxLeft && beamStart <= boxRight || beamEnd >= boxLeft && beamEnd <= boxRight || beamStart <= boxLeft && beamEnd >= boxRight)) {
                            if (entities[i + 1] == 19) {
                                if ((levelBlocks[blockOffset + 15] & 1) == 0) {
                                    switchLampOff(i);
                                    addScore(50);
                                }
                            } else {
                                levelBlocks[blockOffset + 15] |= 1 << (i - 48) / 12 + 2;
                                // 0x1c freezes the enemy and makes it disappear 500 ms later.
                                entities[i + 0] |= 0x1c;
                                entities[i + 7] = 50;
                                entities[i + 8] = 500;
                                addScore(50);
                            }
                        }
                    }
                } else if (entities[i + 1] == 19) {
                    if ((levelBlocks[blockOffset + 15] & 1) == 0) {
                        switchLampOff(i);
                    }
                } else if (entities[i + 1] >= 10 && entities[i + 1] <= 18) {
                    if (!alternateSprites && !invincible) {
                        // Starts the hurt state and remembers the slot, so that enemy is removed
                        // when it ends.
                        entities[2] = 65536;
                        entities[8] = 1000;
                        playerValues[4] = i;
                        entities[12] &= ~1;
                        vibrate(300L);
                    } else {
                        levelBlocks[blockOffset + 15] |= 1 << (i - 48) / 12 + 2;
                        entities[i + 0] |= 0x1c;
                        entities[i + 7] = 50;
                        entities[i + 8] = 500;
                        addScore(50);
                    }
                } else if (entities[i + 1] == 9) {
                    // 327680 is 5 << 16, anim 5 frame 0, set on record 36.
                    entities[38] = 327680;
                    if (entities[2] >> 16 != 3) {
                        entities[2] = 131072;
                    }
                    playerValues[3] = 0;
                    rescuedCount++;
                    addScore(100);
                    selectAndRefresh(25);
                }
            }
        }
    }

    /**
     * Clears the power-up flags and updates the highscore. Bit 1 of resultFlags marks a new
     * record.
     */
    private void showResultScreen() {
        invincible = false;
        forceNewBest = false;
        finished = false;
        resultFlags = 0;
        finalScore = scoreH;
        String recordText;
        if (finalScore > bestScoreH) {
            recordText = lookupString(361);
            resultFlags |= 1;
            bestScoreH = finalScore;
        } else {
            recordText = lookupString(360);
        }
        resultText = new StringBuffer().append(lookupString(316)).append("\n").append(recordText).append(" ").append(bestScoreH).append("\n")
                .append(lookupString(353)).append(" ").append(rescuedCount).toString();
        dispatchCommand(1073741828);
    }

    /**
     * A lane is clear when no block in the bottom row lies within 512 units on either side.
     */
    private static boolean isLaneClear(int laneX) {
        boolean isClear = true;
        for (int j = 0; j < 12; j += 2) {
            if (barriers[2][j] != -1 && laneX + 512 >= barriers[2][j + 0] && laneX - 512 <= barriers[2][j + 0] + barriers[2][j + 1]) {
                isClear = false;
                break;
            }
        }
        return isClear;
    }
    public static int[] animTable;

    private static int findBound(final int mask) {
        // barriers[2] holds (start, width) pairs in 8.8 fixed point, so 512 is two tiles. Mask 8
        // uses the start of the last filled pair. Other masks, or no runs, give -1.
        if (mask == 8) {
            for (int j = 10; j >= 0; j -= 2) {
                if (barriers[2][j] != -1) {
                    return barriers[2][j + 0] - 512;
                }
            }
        } else if (mask == 16) {
            return barriers[2][1] + 512;
        }
        return -1;
    }

    private static void advanceAnimation(final int base, final int frameMillis, final long elapsed) {
        // entities[base + 2] packs the sequence index in the high 16 bits and the frame in the low
        // 16.
        int anim = (entities[base + 2] >> 16) & 0xFFFF;
        int animFrame = entities[base + 2] & 0xFFFF;
        entities[base + 9] += (int)elapsed;
        // The surplus time is dropped, so one call advances at most one frame however long elapsed
        // is.
        if (entities[base + 9] > frameMillis) {
            entities[base + 9] = 0;
            ++animFrame;
            // Each frame takes 3 bytes in animSequences, so length / 3 frames.
            if (animFrame >= animSequences[anim].length / 3) {
                animFrame = 0;
            }
        }
        entities[base + 2] = (anim << 16 | animFrame);
    }

    private static void switchLampOff(final int base) {
        // Bit 0x1 of the block's flag word is read by paintPlayfield as the flash state.
        levelBlocks[blockOffset + 15] |= 0x1;
        // 327680 is 5 << 16: sequence 5, frame 0.
        entities[base + 2] = 327680;
        final int black = -16777216;
        // black | black is black, so all three background colours become opaque black.
        wallFillColor = (black | black);
        final int i = (black | black | black);
        wallEdgeColor = i;
        bgColor = i;
        overrideColors = true;
    }

    private static void drawDigits(final Graphics g, int x, final int y, int value, int place, final int digits) {
        // centre the whole number on x
        x -= DataStore.spriteImages[DataStore.spriteInfo[animTable[54] + 7]][0].getWidth() * digits >> 1;
        for (int i = 0; i < digits; ++i) {
            // place must be 10^(digits - 1) and value below 10 × place, or firstDigit overruns the
            // ten digit images. For example, value 7 with place 10 and digits 2 draws "07".
            final int firstDigit = value / place;
            final Image[] numbers = DataStore.spriteImages[DataStore.spriteInfo[animTable[54] + 7]];
            g.drawImage(numbers[firstDigit], x, y, 36);
            x += numbers[firstDigit].getWidth() + 1;
            value -= firstDigit * place;
            place /= 10;
        }
    }
    
    private void updateState(final long elapsed, final int state, final long keys, final long newKeys) {
        // The state lives in playState, so saveState and readSaveHeader store and restore it with
        // the rest.
        playState = state;
        
        switch (playState) {
            case 20: {
                // The low 16 bits of entities[4] climb toward the target in levelBlocks[13] over
                // about 800 ms, whatever the target is.
                entities[4] += (int)(elapsed * (levelBlocks[13] & 0xFFFF) / 800L);
                advanceAnimation(0, 1, elapsed);
                updateBlockEffects(elapsed);
                scaleToScreen(entities, 5, entities, 4);
                if ((entities[4] & 0xFFFF) >= (levelBlocks[13] & 0xFFFF) >> 1) {
                    // 65 per ms fills the 16.16 bar (65536) in about 1008 ms.
                    playerValues[6] += (int)(65L * elapsed);
                }
                if ((entities[4] & 0xFFFF) >= (levelBlocks[13] & 0xFFFF)) {
                    entities[4] = levelBlocks[13];
                    selectAndRefresh(21);
                }
                break;
            }
            case 21: {
                playerValues[6] += (int)(65L * elapsed);
                advanceAnimation(0, 1, elapsed);
                updateBlockEffects(elapsed);
                scaleToScreen(entities, 5, entities, 4);
                if (playerValues[6] >= 65536) {
                    // Clamped above 65536 so the state test cannot fire again. paintPlayfield caps the
                    // bar at 65536, so it never draws wider than 60 px.
                    playerValues[6] = 66000;
                    selectAndRefresh(playerValues[8]);
                }
                break;
            }
            case 22: {
                advanceAnimation(0, 1, elapsed);
                updateBlockEffects(elapsed);
                updateMessageBox(elapsed, 350, 1000, 5000, (newKeys & 0x130070L) != 0x0L);
                if ((newKeys & 0x100020L) != 0x0L) {
                    if ((currentLevel & 0xFF) == 16) {
                        // The sign bit of currentLevel is a mode flag kept apart from the level
                        // number in the low byte.
                        currentLevel |= Integer.MIN_VALUE;
                    }
                    livesH = 3;
                    loadLevelTiles();
                    selectAndRefresh(24);
                    
                } else if ((newKeys & 0x20040L) != 0x0L) {
                    if (!freeLevelSelect || (currentLevel & 0xFF) >= levelLayouts.length - 1) {
                        // Without freeLevelSelect the selection moves in steps of 4 and loads nothing.
                        if ((currentLevel & 0xFF) < levelLayouts.length - 4) {
                            currentLevel += 4;
                        }
                        break;
                    }
                    ++currentLevel;
                    loadLevelTiles();
                    loadBlockWalls();
                    // overrideColors false makes paintPlayfield take its band colours from levelColors
                    // for the current level set.
                    bgColor = -16777216;
                    wallFillColor = 0;
                    wallEdgeColor = 0;
                    overrideColors = false;
                    
                } else if ((newKeys & 0x10010L) != 0x0L && (currentLevel & 0xFF) > 0) {
                    if (!freeLevelSelect) {
                        currentLevel -= 4;
                        break;
                    }
                    --currentLevel;
                    loadLevelTiles();
                    loadBlockWalls();
                    bgColor = -16777216;
                    wallFillColor = 0;
                    wallEdgeColor = 0;
                    overrideColors = false;
                    
                    break;
                }
                 break;
            }
            case 23: {
                advanceAnimation(0, 1, elapsed);
                updateBlockEffects(elapsed);
                if ((entities[2] & 0xFFFF0000) == 0x0) {
                    entities[2] = 0x20000;
                }
                if (updateMessageBox(elapsed, 351, 1000, 5000, newKeys != 0x0L)) {
                    selectAndRefresh(24);
                }
                break;
            }
            case 24: {
                if (updateTransition() && (entities[0] & 0x20) == 0x0) {
                    messageBoxState[3] = (messageBoxState[2] = 0);
                }
                updateBlockEffects(elapsed);
                updateGame(elapsed, keys, newKeys);
                break;
            }
            case 25: {
                updateBlockEffects(elapsed);
                if (playerValues[6] > 0) {
                    playerValues[3] += (int)elapsed;
                    if (playerValues[3] > 25) {
                        // The bar drains 819 per 25 ms, scoring 20 × (level + 1) per step. A full
                        // 65536 takes about 80 steps, roughly 2 seconds.
                        playerValues[6] -= 819;
                        addScore(20 * ((currentLevel & 0xFF) + 1));
                        playerValues[3] = 0;
                    }
                } else if (playerValues[5] > 0) {
                    playerValues[3] += (int)elapsed;
                    if (playerValues[3] > 200) {
                        --playerValues[5];
                        addScore(50);
                        playerValues[3] = 0;
                    }
                } else if (rescuedCount % 20 != 0) {
                    if ((currentLevel & Integer.MIN_VALUE) != 0x0) {
                        // In the sign-bit mode the next level is drawn at random from 12..19, and
                        // the flag is kept.
                        currentLevel = ((DataStore.nextInt(8) + 12) | Integer.MIN_VALUE);
                        
                    } else {
                        ++currentLevel;
                        if (currentLevel >= 19) {
                            // Passing 18 switches into the sign-bit mode at level 19 (0x13).
                            currentLevel = (Integer.MIN_VALUE | 0x13);
                        }
                    }
                    startLevel();                 
                    selectAndRefresh(20);
                    
                } else {
                    playerValues[3] = 0;
                    wrapText(lookupString(356), 1, 110);
                    selectAndRefresh(26);
                    
                }
                break;
            }
            case 26: {
                playerValues[3] += (int)elapsed;
                // The key is ignored until the fade (1000 ms), the 1000 ms wait and the message
                // scroll (800 ms per line) are done, matching paintFade and paintMessage.
                if (playerValues[3] >= 2000 + 800 * messages[1].length && updateMessageBox(elapsed, 359, 10000, 5000, (newKeys & 0x100020L) != 0x0L)) {
                    currentLevel = ((DataStore.nextInt(8) + 12) | Integer.MIN_VALUE);
                    startLevel();
                  
                    selectAndRefresh(20);
                    stateChanged = true;
                }
                break;
            }
        }
        // This runs after the switch, so finished overrides whatever state the switch just
        // selected.
        if (finished) {
            playerValues[3] = 0;
            wrapText(lookupString(356), 1, 110);
            selectAndRefresh(26);
         
            finished = false;
        }
        
        if (forceNewBest) {
            scoreH = bestScoreH + 1;
            showResultScreen();
        }
    }
    

    private void paintPlayfield(final Graphics g, final int state) {
        boolean flash = (levelBlocks[blockOffset + 15] & 0x1) != 0x0;
        g.setColor(-16777216);
        g.setClip(0, 0, 128, 128);
        g.fillRect(0, 18, 128, 81);
        int wallFill = wallFillColor;
        int wallEdge = wallEdgeColor;
        boolean useOverride = overrideColors;
        int y = 21;
        
        g.setColor(bgColor);
        g.fillRect(0, y, 128, 75);
        if ((levelBlocks[blockOffset + 15] & 0x1000) != 0x0) {
            g.setColor(levelColors[currentLevel & 0x3][5]);
            g.fillRect(0, 93, 128, 3);
        }
        boolean electrified = (levelBlocks[blockOffset + 15] & 0x40) != 0x0;
        for (int layer = 0; layer < 3; ++layer) {
            // true: use the level's own colours, false: use the palette of the current level set
            boolean layerOverride = useOverride;
            int col = wallEdge;
            int fill = wallFill;
            int ly = y; 
            if (layer == 1 && electrified) {
                layerOverride = (levelBlocks[blockOffset + 15] & 0x80) != 0x0;
                if (layerOverride) {
                    fill = levelColors[currentLevel & 0x3][4];
                    col = levelColors[currentLevel & 0x3][3];
                }
            }
            if (!layerOverride) {
                fill = levelColors[currentLevel & 0x3][0 + layer];
                col = levelColors[currentLevel & 0x3][3];
            }
            for (int b = 0; b < 12; b += 2) {
                if (barriers[layer][b] != -1) {
                    // Widths are in 8.8 tiles at 3 px per tile, so 40 tiles make 120 px inside a 4
                    // px margin. Runs at either edge are widened by 4 px to reach the screen
                    // border. A run at tile 0 of width 5 tiles becomes x 0, w 19.
                    int bx = (barriers[layer][b] >> 8) * 3;
                    int bw = (barriers[layer][b + 1] >> 8) * 3;
                    if (bx + bw == 120) {
                        bw += 4;
                    }
                    if (bx != 0) {
                        bx += 4;
                    } else {
                        bw += 4;
                    }
                    g.setColor(fill);
                    g.fillRect(bx, ly, bw, 25);
                    g.setColor(col);
                    // The top band draws its bottom edge, the bottom band its top edge, and the
                    // middle band both.
                    if (layer == 0 || layer == 1) {
                        g.drawLine(bx, ly + 25 - 1, bx + bw - 1, ly + 25 - 1);
                    }
                    if (layer == 1 || layer == 2) {
                        g.drawLine(bx, ly, bx + bw - 1, ly);
                    }
                }
            }
            y += 25;
        }
        g.setClip(0, 21, 128, 128);
        g.setColor(-9474193);
        g.fillRect(0, 99, 128, 21);
        final Image img = DataStore.spriteImages[DataStore.spriteInfo[animTable[78] + 7]][0];
        final int livesShown = (livesH != -1) ? livesH : 0;
        for (int num = 0; num < livesShown; ++num) {
            g.drawImage(img, 63 - num * 5 + 0, 104, 24);
        }
        final Image dynamiteIcon = DataStore.spriteImages[DataStore.spriteInfo[animTable[76] + 7]][0];
        for (int j = 0; j < playerValues[5]; ++j) {
            g.drawImage(dynamiteIcon, 91 - j * 4 + 0, 104, 24);
        }
        g.drawImage(DataStore.spriteImages[DataStore.spriteInfo[animTable[80] + 7]][0], 36, 100, 24);
        g.setColor(-5826022);
        g.fillRect(40, 100, 60, 3);
        g.setColor(invincible ? -16744448 : -1513398);
        // animState[6] is a 16.16 fraction of 60 px: 32768 draws 30 px.
        g.fillRect(40, 100, ((playerValues[6] < 65536) ? playerValues[6] : 65536) * 60 >> 16, 3);
        if (state < 24) {
            if ((currentLevel & 0xFF) >= 16) {
                drawSprite(g, 42, 0, 84, 113, 24, false);
                drawSprite(g, 41, 0, 66, 113, 24, false);
            } else {
                drawSprite(g, 41, 0, drawScore(g, 1, 84, 113, (currentLevel & 0xFF) + 1, -9474193) - 0, 113, 24, false);
            }
        } else {
            drawScore(g, 0, 84, 113, scoreH, -9474193);
        }
        g.setClip(0, 21, 128, 75);
        // Entities are 12 ints each. [0] holds flags (0x1 drawn, 0x2 mirrored, 0x2004 hidden), [2]
        // the packed animation, and [5] x in the high 16 bits and y in the low 16.
        for (int i = 0; i < entities.length; i += 12) {
            if ((entities[i + 0] & 0x1) != 0x0) {
                int index = (entities[i + 2] >> 16) & 0xFFFF;
                int frame = entities[i + 2] & 0xFFFF;
                int ox = (entities[i + 5] >> 16) & 0xFFFF;
                int oy = (entities[i + 5] & 0xFFFF) + 21;
                int type = entities[i + 1];
                boolean mirror = (entities[i + 0] & 0x2) != 0x0;
                if ((entities[i + 0] & 0x2004) == 0x0) {
                    if (type == 16) {
                        if (alternateSprites) {
                            type = flash ? 24 : 22;
                        } else if (flash) {
                            ++type;
                        }
                        // scaleToScreen rewrites entities[i + 5] for this draw only; the saved
                        // value is put back below.
                        final int savedPos = entities[i + 5];
                        scaleToScreen(entities, i + 5, entities, i + 3);
                        g.setClip(0 + ((entities[i + 5] >> 16) & 0xFFFF) + 4, ((entities[i + 5] & 0xFFFF) + 21), 9, 5);
                        drawSprite(g, type, animSequences[index][frame * 3], ox + 4, oy, entities[i + 6], mirror);
                        g.setClip(4, 21, 128, 75);
                        entities[i + 5] = savedPos;
                    } else if (type >= 0) {
                        if (type >= 10 && type <= 16) {
                            if (alternateSprites) {
                                if (flash) {
                                    type = 24;
                                } else if (type == 10) {
                                    type = 20;
                                } else if (type == 12) {
                                    type = 21;
                                } else if (type == 14) {
                                    type = 23;
                                }
                            } else if (flash) {
                                ++type;
                            }
                        }
                        if (type == 8 && (entities[i + 0] & 0x80) != 0x0) {
                            g.setClip(0, 21, 128, 72);
                        }
                        drawSprite(g, type, animSequences[index][frame * 3], ox + 4, oy, entities[i + 6], mirror);
                        if (type == 8 && (entities[i + 0] & 0x80) != 0x0) {
                            g.setClip(4, 21, 128, 75);
                        }
                    } else if (type == -2) {
                        // The 8.8 tile length becomes pixels at 3 px per tile.
                        int len = playerValues[2] * 3 >> 8;
                        if (len > 0) {
                            g.setColor(-56832);
                            g.drawLine(ox + 4, oy, ox + 4 + len, oy);
                        }
                    } else if (type == -3) {
                        g.setColor(-1053878);
                        g.fillRect(ox + 4 - 3, 92, 6, 2);
                    }
                }
                if ((entities[i + 0] & 0x8) != 0x0 && entities[i + 7] != 0) {
                    drawDigits(g, ox + 4, oy, entities[i + 7], 10, 2);
                }
            }
        }
        if ((entities[0] & 0x20) != 0x0) {
            drawSprite(g, 2, 0, 64, 58, 3, false);
        }
        if (state == 26) {
            paintFade(g);
        }
        if (messageBoxState[2] != 0) {
            drawMessageBox(g, 7, 0, levelColors[currentLevel & 0x3][1], levelColors[currentLevel & 0x3][3]);
        }
    }
    
    private void paintFade(final Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(-16777216);
        // The four black bars close in linearly over the first 1000 ms. After that the message is
        // drawn.
        final int fadeTime = (playerValues[3] > 1000) ? 1000 : playerValues[3];
        final int spotlightCenterX = ((entities[5] >> 16) & 0xFFFF) + 4;
        final int spotlightCenterY = (entities[5] & 0xFFFF) + 21;
        int x = 0;
        int width = 0;
        final int playerSprite = animTable[16];
        final int n4 = 4;
        width = DataStore.spriteInfo[playerSprite + n4];
        width += (DataStore.spriteInfo[animTable[18] + n4] & 0xFFFF) << 1;
        // The low 16 bits of the packed size act as the spotlight width, halved for the left and
        // right bars. The high bits give the height above the centre.
        x = (spotlightCenterX - ((width & 0xFFFF) >> 1)) * fadeTime / 1000;
        if (x > 0) {
            g.fillRect(0, 0, x, 128);
        }
        x = (spotlightCenterY - (width >> 16)) * fadeTime / 1000;
        if (x > 0) {
            g.fillRect(0, 0, 128, x);
        }
        x = (128 - ((width & 0xFFFF) >> 1) - spotlightCenterX) * fadeTime / 1000;
        if (x > 0) {
            g.fillRect(128 - x, 0, x, 128);
        }
        x = (128 - spotlightCenterY) * fadeTime / 1000;
        if (x > 0) {
            g.fillRect(0, 128 - x, 128, x);
        }
        if (playerValues[3] >= 1000) {
            paintMessage(g, playerValues[3] - 1000);
        }
    }
    
    private void paintMessage(final Graphics g, final int startTime) {
        g.setClip(8, 75, 128, 53);
        int y = 75;
        final int textHeight = (lineHeight + 1) * messages[1].length;
        int offset = startTime - 1000;
        // The scroll waits 1000 ms, then runs 800 ms per line. Text taller than 51 px scrolls up
        // by its overflow; shorter text is centred.
        offset = ((offset >= 800 * messages[1].length) ? (800 * messages[1].length) : ((offset < 0) ? 0 : offset));
        if (textHeight > 51) {
            y = 75 - (textHeight - 51) * offset / (800 * messages[1].length);
        } else {
            y = 75 + (51 - textHeight >> 1);
        }
        for (int l = 0; l < messages[1].length; ++l) {
            drawText(g, messages[1][l], 64, y, 17);
            y += lineHeight + 1;
        }
    }
    
    private static void loadBlockWalls() {
        System.gc();
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 12; ++col) {
                barriers[row][col] = -1;
            }
        }
        // turn each row's 40-bit mask into (start, width) pairs of solid runs
        for (int row = 0; row < 3; ++row) {
            int tileX = 0;
            long mask = 0x0L;
            final int offset = blockOffset + (row << 1);
            // Each row's mask is two 20-bit halves from its pair of ints, so each int must fit in
            // 20 bits or its bits overlap the other half. Bit 39 (549755813888) is the leftmost
            // tile and is tested first.
            mask = ((long)levelBlocks[offset + 0] << 20 | (long)levelBlocks[offset + 1]);
            int pairIndex = 0;
            int runWidth = 0;
            long tileBit = 549755813888L;
            while (tileBit != 0x0L) {
                if ((mask & tileBit) != 0x0L) {
                    runWidth += 256;
                }
                tileX += 256;
                // A run closes where a set bit is followed by a clear one. At bit 0, tileBit >> 1 is
                // zero, so a run touching the right edge is still closed.
                if ((mask & tileBit) != 0x0L && (mask & tileBit >> 1) == 0x0L) {
                    // tileX is already past the run here, so the start is tileX minus the run
                    // width. Values are 8.8 fixed point, 256 per tile: bits 39..37 set give the
                    // pair (0, 768). Twelve slots hold at most six runs per row.
                    barriers[row][pairIndex++] = tileX - runWidth;
                    barriers[row][pairIndex++] = runWidth;
                    runWidth = 0;
                }
                tileBit >>= 1;
            }
        }
        if ((levelBlocks[blockOffset + 15] & 0x2) != 0x0) {
            breakPlatforms(0, true, 1);
        }
    }
    
    private void loadSave() {
        boolean hasSave = false;
        try {
            dataBytes = DataStore.readRecord("H");
            // readSaveHeader already overwrites livesH, currentLevel, blockOffset and playState
            // while probing. An empty record throws on dataBytes[0], and that exception is
            // swallowed here too.
            hasSave = (readSaveHeader() != 0);
        }
        catch (Exception ex) {}
        if (!hasSave) {
            // A livesH of -1 marks "no save". clearSave uses the same value, and paintPlayfield shows it
            // as zero icons.
            livesH = -1;
        }
    }
    
    private static int readSaveHeader() {
        int pos = 0;
        if (dataBytes == null || dataBytes[0] != 3) {
            return 0;
        }
        ++pos;
        livesH = readInt(dataBytes, pos);
        pos += 4;
        currentLevel = readInt(dataBytes, pos);
        pos += 4;
        blockOffset = readInt(dataBytes, pos);
        pos += 4;
        playState = readInt(dataBytes, pos);
        pos += 4;
        return pos;
    }
    
    private void restoreState() {
        // The fields must be read in exactly the order saveState writes them. readSaveHeader
        // returns 0 unless the version byte is 3, and 17 after a valid header.
        int pos = readSaveHeader();
        if (pos != 0) {
            gateTimer = readInt(dataBytes, pos);
            pos += 4;
            scoreH = readInt(dataBytes, pos);
            pos += 4;
            extraLifeScore = readInt(dataBytes, pos);
            pos += 4;
            rescuedCount = readInt(dataBytes, pos);
            pos += 4;
            // A null target makes readIntArray return a new array, so entities takes the saved
            // length. animState is final and is filled in place, so its saved length must match.
            entities = readIntArray(dataBytes, pos, null);
            pos += 4 + entities.length * 4;
            readIntArray(dataBytes, pos, playerValues);
            pos += 4 + playerValues.length * 4;
            barriers  = new int[3][12];
            readIntArray(dataBytes, pos, barriers[0]);
            pos += 4 + barriers[0].length * 4;
            readIntArray(dataBytes, pos, barriers[1]);
            pos += 4 + barriers[1].length * 4;
            readIntArray(dataBytes, pos, barriers[2]);
            pos += 4 + barriers[2].length * 4;
            loadLevelTiles();
            // One flag word is read per 16-int block. This runs after loadLevelTiles, and the
            // block count must equal the count saved.
            for (int i = 0; i < levelBlocks.length; i += 16) {
                levelBlocks[i + 15] = readInt(dataBytes, pos);
                pos += 4;
            }
            setupRescueTarget();
        }
        dataBytes = null;
    }
    
    private void saveState() {
        final ByteArrayOutputStream boas = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(boas);
        try {
            // Layout: version byte 3, eight ints, five length-prefixed int arrays, then word 15 of
            // every 16-int block in levelBlocks.
            dos.writeByte(3);
            writeInt(dos, livesH);
            writeInt(dos, currentLevel);
            writeInt(dos, blockOffset);
            writeInt(dos, playState);
            writeInt(dos, gateTimer);
            writeInt(dos, scoreH);
            writeInt(dos, extraLifeScore);
            writeInt(dos, rescuedCount);
            final int[] vs = entities;
            writeInt(dos, vs.length);
            for (int i = 0; i < vs.length; ++i) {
                writeInt(dos, vs[i]);
            }
            final int[] vs2 = playerValues;
            writeInt(dos, vs2.length);
            for (int j = 0; j < vs2.length; ++j) {
                writeInt(dos, vs2[j]);
            }
            final int[] vs3 = barriers[0];
            writeInt(dos, vs3.length);
            for (int k = 0; k < vs3.length; ++k) {
                writeInt(dos, vs3[k]);
            }
            final int[] vs4 = barriers[1];
            writeInt(dos, vs4.length);
            for (int l = 0; l < vs4.length; ++l) {
                writeInt(dos, vs4[l]);
            }
            final int[] vs5 = barriers[2];
            writeInt(dos, vs5.length);
            for (int m = 0; m < vs5.length; ++m) {
                writeInt(dos, vs5[m]);
            }
            for (int w = 0; w < levelBlocks.length; w += 16) {
                writeInt(dos, levelBlocks[w + 15]);
            }
        }
        catch (Exception ex) {}
        dataBytes = boas.toByteArray();
        store.writeRecord("H", dataBytes);
    }
    
    private static void clearSave() {
        livesH = -1;
        dataBytes = null;
    }
	public static int lastRowWidth;
	public static Image lightTopRightImage;
	public static Image darkBottomRightImage;
	public static Image lightBottomRightImage;
	public static Image darkTopLeftImage;
	public static Image lightTopLeftImage;
	public static Image darkBottomLeftImage;
	public static Image lightBottomLeftImage;
	public static int pendingSections;
	public static int lastMark;
	public static int pendingMark;
	public static int baseIndex;
	public static int talkFrame;
	public static int introTimer;
	public static int introPhase;
	public static int sectionRow;
	public static int speedBoost;
	public static int nextSlot;
	public static int lastSlot;
	public static int steerDir;
	public static int playerPosX;
	public static int shotPos;
	public static int shotX;
	public static int shotY;
	public static int fuelLevel;
	public static int checkpointFuel;
	public static int startingScore;
	public static int nextLifeScore;
	public static int deathTimer;
	public static int hitObject;
	public static boolean fireRequested;
	public static boolean islandMode;
	public static boolean dying;
	public static boolean showStartMessage;
	public static boolean rampingIn;
	public static boolean darkSection;
	public static boolean alternate;
	public static boolean checkpointDarkSection;
	public static int index;
	public static byte[] sizeTable;
	public static int[] pointValues;
	public static int[] cells;
	
	private void initialize()
	{
		// -1 means a fresh game, so everything is reset. Otherwise saved progress is kept and only
		// per-level tables are rebuilt.
		if (savedProgressR == -1)
		{
			lastMark = 0;
			pendingMark = 0;
			baseIndex = 0;
			sectionCount = 0;
			checkpointDarkSection = false;
			startingScore = 1;
			levelCount = 0;
			lives = 3;
			sectionRow = -6;
			nextSlot = 0;
			lastSlot = 35;
			islandMode = false;
			playerPosX = 0xf00;
			playerPosY = 0x90;
			alternate = true;
			lastRowWidth = 4;
			deathTimer = -1;
			hitObject = -1;
			dying = false;
			darkSection = false;
			score = 1;
			checkpointFuel = 0x333;
			fuelLevel = 0x333;	
			introPhase = -1;
			introTimer = 0;
			pendingSections = 0;
		}
		
		if (introPhase >= 0)
		{
			wrapText(lookupString(358), 1, 0x70);
		}	
		
		talkFrame = 0;
		scrollSpeed = 640;
		speedBoost = 0;
		shotPos = -0x80;
		fireRequested = false;
		// Rounds up to the next multiple of 10000, e.g. startingScore 12345 gives 20000 and
		// startingScore 1 gives 10000.
		nextLifeScore = ((startingScore / 10000) + 1) * 10000;
		
		if (easyMode)
		{
			// sizeTable holds a width/height byte pair per object type, at (type<<1) and
			// (type<<1)+1.
			sizeTable = DataStore.loadBytes(0xB);
		}
		else
		{
			sizeTable = DataStore.loadBytes(0xA);
		}
		
		pointValues = new int[] { 60, 60, 30, 100, 0, 80, 500 };
		
		loadSpriteSheet(spriteListR, 91);
		darkTopRightImage = Image.createImage(64, 14);
		darkBottomRightImage = Image.createImage(64, 14);
		lightTopRightImage = Image.createImage(64, 14);
		lightBottomRightImage = Image.createImage(64, 14);
		darkTopLeftImage = Image.createImage(64, 14);
		darkBottomLeftImage = Image.createImage(64, 14);
		lightTopLeftImage = Image.createImage(64, 14);
		lightBottomLeftImage = Image.createImage(64, 14);
		
		Graphics darkTopRightGraphics = darkTopRightImage.getGraphics();
		Graphics darkBottomRightGraphics = darkBottomRightImage.getGraphics();
		Graphics lightTopRightGraphics = lightTopRightImage.getGraphics();
		Graphics lightBottomRightGraphics = lightBottomRightImage.getGraphics();
		Graphics darkTopLeftGraphics = darkTopLeftImage.getGraphics();
		Graphics darkBottomLeftGraphics = darkBottomLeftImage.getGraphics();
		Graphics lightTopLeftGraphics = lightTopLeftImage.getGraphics();
		Graphics lightBottomLeftGraphics = lightBottomLeftImage.getGraphics();
		
		darkTopRightGraphics.setColor(0xff355f18);
		darkTopRightGraphics.fillRect(0, 0, 64, 14);
		darkTopRightGraphics.setColor(0xff584fda);
		
		darkBottomRightGraphics.setColor(0xff355f18);
		darkBottomRightGraphics.fillRect(0, 0, 64, 14);
		darkBottomRightGraphics.setColor(0xff584fda);
	
		lightTopRightGraphics.setColor(0xff6e9c42);
		lightTopRightGraphics.fillRect(0, 0, 64, 14);
		lightTopRightGraphics.setColor(0xff584fda);
		
		lightBottomRightGraphics.setColor(0xff6e9c42);
		lightBottomRightGraphics.fillRect(0, 0, 64, 14);
		lightBottomRightGraphics.setColor(0xff584fda);
		
		darkTopLeftGraphics.setColor(0xff355f18);
		darkTopLeftGraphics.fillRect(0, 0, 64, 14);
		darkTopLeftGraphics.setColor(0xff584fda);

		darkBottomLeftGraphics.setColor(0xff355f18);
		darkBottomLeftGraphics.fillRect(0, 0, 64, 14);
		darkBottomLeftGraphics.setColor(0xff584fda);
		
		lightTopLeftGraphics.setColor(0xff6e9c42);
		lightTopLeftGraphics.fillRect(0, 0, 64, 14);
		lightTopLeftGraphics.setColor(0xff584fda);
		
		lightBottomLeftGraphics.setColor(0xff6e9c42);
		lightBottomLeftGraphics.fillRect(0, 0, 64, 14);
		lightBottomLeftGraphics.setColor(0xff584fda);
		
		// draw a slope rising 14 pixels over the 64 pixel width
		int r = 32, h = 0;
		// Columns accumulate 14/64 pixel per step and r starts at 32, half of 64, so each step
		// rounds to nearest. Column 0 draws nothing, the first pixel appears at column 3
		// (32+14*3=74 ≥ 64), and h reaches 14 by column 63.
		for (index = 0; index < 64; index++)
		{
			darkTopRightGraphics.fillRect(index, 0, 1, h);
			lightTopRightGraphics.fillRect(index, 0, 1, h);
			darkBottomRightGraphics.fillRect(index, 14 - h, 1, h);
			lightBottomRightGraphics.fillRect(index, 14 - h, 1, h);
			// These four images mirror the slope horizontally via 63-index, and the even-numbered
			// Graphics anchor it to the bottom edge at 14-h.
			darkTopLeftGraphics.fillRect(63 - index, 0, 1, h);
			lightTopLeftGraphics.fillRect(63 - index, 0, 1, h);
			darkBottomLeftGraphics.fillRect(63 - index, 14 - h, 1, h);	
			lightBottomLeftGraphics.fillRect(63 - index, 14 - h, 1, h);
			
			r += 14;
			h += r / 64;
			r = r % 64;	
		}

		// cells is only allocated here on a fresh game, so a resumed game needs cells to already
		// exist.
		if (savedProgressR == -1)
		{
			cells = new int[42];
			resetCells();
		}

		layoutCells();
		// messageBoxState needs at least 4 entries.
		for (int j = 0; j < 4; j++)
		{
			messageBoxState[j] = 0;
		}
	}
	
	private void restartGame()
	{
		// resetLevel only acts while dying, and lives is forced back to 3 afterwards anyway.
		resetLevel();
		lives = 3;
		score = 1;
		nextLifeScore = 10000;
		setPendingState(0x200a);
		enterRunPhase();
	}
	
	private int processState()
	{
		if (gameState == 0xb)
		{	
			showStartMessage = true;
			wrapText(lookupString(351), 0, 110);
		}
		
		if (gameState == STATE_CUTSCENE)
		{
			wrapText(lookupString(358), 1, 0x70);
		}
		
		// A fresh game always starts in state 10, whatever gameState held.
		if (savedProgressR == -1)
		{
			wrapText(lookupString(351), 0, 110);
			gameState = 10;
		}
		
		return gameState;
	}
	
	private static int peekState()
	{
		if (gameState == 0xb)
		{	
			showStartMessage = true;
		}

		return gameState;
	}
	
	private void releaseResources()
	{
		// Drops references so the images can be collected; System.gc is only a request to the VM.
		releaseSprites();
		sizeTable = null;
		releaseSprites();
		System.gc();
		darkTopRightImage = null;
		darkBottomRightImage = null;
		lightTopRightImage = null;
		System.gc();
		lightBottomRightImage = null;
		darkTopLeftImage = null;
		darkBottomLeftImage = null;
		lightTopLeftImage = null;
		System.gc();
		lightBottomLeftImage = null;
		System.gc();
		System.gc();
	}
	
	private void resetLevel()
	{
		if (dying)
		{
			dying = false;
			
			baseIndex=lastMark;
			pendingSections=0;
			darkSection=checkpointDarkSection;
			// A death restarts from the last checkpoint rather than from the start.
			pendingMark=lastMark;
			islandMode=false;	
			scrollSpeed=0x280;
			speedBoost=0;
			nextSlot=0;
			lastSlot=0x23;
			playerPosX=0xf00;
			shotPos=-0x80;
			alternate=true;
			sectionRow=-6;	
			lastRowWidth=4;
			lives--;
			deathTimer=-1;
			hitObject=-1;
			// 0x333 is 819, the fuel cap used elsewhere.
			fuelLevel=0x333;
			introTimer=0;
			introPhase=-1;
			
			resetCells();
			
			for (int j = 0; j < 4; j++)
			{
				messageBoxState[j] = 0;
			}
		}
	}

	private void checkPlayerCollisions()
	{
        for(index=0;index<42;index+=7){
            // cells is 6 slots of 7 ints. Field 2 is vertical position in fixed point: 32*256
            // units per 14-pixel row, offset by 15.
            int screenY=15 + (cells[index+2]*14/32>>8);
            int type=cells[index+0]&7;
            
            if(
				(cells[index+0]&8)==0 && type!=4 && 2==checkCollision(7,1-steerDir,playerX,playerY,20,false,type,0,cells[index+5],cells[index+6],20,(cells[index+0]&0x10)!=0)){
                // fuel items refill the fuel, everything else scores
                if(type==5){
                    fuelLevel+=16;
                    if(fuelLevel>819){
                        fuelLevel=819;
                    }
                }else{
					// In easy mode touching an object only scores. Otherwise it also kills the
					// player.
					if (!easyMode)
					{
						dying = true;
						deathTimer = 18;
						hitObject = index;
					}
                    score+=pointValues[cells[index+0]&7];
                    cells[index+0]|=8;
                    // Sets the timer byte (bits 8-15) to 0x12, i.e. 18 frames, matching
                    // deathTimer.
                    cells[index+0] &=0xffff00ff;cells[index+0] |=0x1200;
                    if(score>nextLifeScore){
                        nextLifeScore+=10000;
                        lives++;
                    }
                }
            }
            
            // Terrain is tested only when the player's 8-pixel box overlaps this slot's 14-pixel
            // row, using five probe points on the box edges.
            if(screenY<=playerY + 7 &&  screenY+14>= playerY ){
                if(
					checkCollision(playerX, playerY + 7 ,index) ||
					checkCollision(playerX + 7, playerY + 7,index) ||
					checkCollision(playerX+3,playerY,index) || 
					checkCollision(playerX+7,playerY+3,index) || 
					checkCollision(playerX,playerY+3,index)
				){
					dying = true;
					deathTimer = 18;
                }
            }
        }
		
        if(dying){
			// Later dying frames return before checkPlayerCollisions unless immortal, so this normally
			// fires once per death.
			vibrate(300L);
        }
	}
	
	private static boolean shouldTurnAround(int slot)
	{
		// True when bit 0x80 is set and field 3 is not 16, or bit 0x80 is clear, field 3 is 16 and
		// field 4 is not.
		return (
			(
				((cells[slot + 0] & 0x80)!=0) && (cells[slot + 3] != 16)
			) || 
			(
				((cells[slot + 0] & 0x80)==0) && (cells[slot + 3] == 16) && (cells[slot + 4] != 16)
			)
		);
	}
	
	private void updateFrame(long elapsed, int state, long keys, long pressedKeys)
	{
		gameState=state;
		switch(state)
		{
			//state 10: ramp up the scrolling, then start play
			case 10:		
			{
				if(sectionRow<5&&rampingIn){
					scrollSpeed = 320+320+320;
					for(index = 0;index<42;index+=7){
						cells[index+2]+=scrollSpeed;
					}
					deathTimer = introPhase>=0?0:-1;
					// 320*4*32 = 40960 units, 70 pixels below the top offset. A slot past it is
					// respawned and the ring advances by 7 modulo 42.
					if(cells[nextSlot+2]>=320*4*32){
						spawnRow(nextSlot);
						lastSlot = nextSlot;
						nextSlot += 7;
						if (nextSlot >= 42)
						{
							nextSlot = 0;
						}
					}
				}  
				else
				{
					scrollSpeed = 640;
					deathTimer=0;
					showStartMessage = true;
					rampingIn=false;
					selectAndRefresh(11);
				}
				break;
			}
			
			//play
			case 11:
			{
				if (finished)
				{
					introPhase = 0;
					sectionCount = 19;
					finished = false;
				}

				if (showStartMessage)
				{
					// Gameplay stays frozen until the start message finishes or a key skips it.
					if (!updateMessageBox(elapsed, 351, 1000, 5000, keys != 0L))
					{
						return;
					}
					
					showStartMessage = false;
				}
				
				steerDir = 0;
				
				if(deathTimer>0)
				{
					deathTimer--;
				}
				
				if (invincible)
				{
					if (dying && deathTimer == 0)
					{
						dying = false;
					}
				}
				else if(dying)
				{
					if(hitObject!=-1)
					{
						index = cells[hitObject+0]&0xff00;
						index = (index>>8);
						cells[hitObject+0] &= 0xffff00ff;
						cells[hitObject+0] |= (((index-1)<<8));
					}
					
					if(deathTimer==0)
					{
						if(lives>0)
						{
							selectAndRefresh(13);
						}
						else
						{
							selectAndRefresh(12);
						}
					}
					
					// Input, movement and scoring are skipped for the whole death countdown. After
					// 18 frames the state goes to 13 with lives left, else 12.
					return;
				}
                
				// Each mask accepts either of two key bits.
				if((keys & 0x40004L)!=0L)
				{
					// The boost lasts 20 frames, moving scrollSpeed by 80 per frame within
					// 320..1280, then it drifts back to 640.
					speedBoost = 20;
				}
				else if((keys & 0x80100L)!=0L)
				{
					speedBoost = -20;
				}

				if((keys & 0x10010L)!=0L)
				{
					steerDir = -1;
					playerPosX -= 128;
				}
				
				if((keys & 0x20040L)!=0L)
				{
					steerDir = 1;
					playerPosX += 128;
				}	
				
				if((keys & 0x100020L)!=0L)
				{
					fireRequested = true;
				}

				fuelLevel--;
				// Running out of fuel kills the player and refills the tank for the next life.
				if(fuelLevel<0){
					fuelLevel = 819;
					deathTimer=18;
					dying = true;
				}
				
				if(fireRequested)
				{
					// Only one shot at a time: shotPos of -0x80 means none in flight, and anything
					// ≥ -16 is moving up 16 per frame.
					if(shotPos<-16)
					{
						shotPos=playerPosY;
					}
					fireRequested=false;
				}
				
				if(shotPos>=-16){
					shotPos-=16;
				}
				
				for(index = 0; index < 42; index += 7)
				{
					int x = cells[index + 5];
					int flags = cells[index + 0];
                    
					if ((flags & 0xf) <= 2)
	                {
                    	// Objects only move while their timer byte is 0 and the death countdown is
                    	// over.
                    	if (((flags & 0xff00) == 0) && deathTimer == 0)
	    	            {
	    	            	int objectY = cells[index + 6];
        	            	
        	            	if (shouldTurnAround(index))
                        	{
        	            		if (cells[index + 3] < cells[index + 4] || (cells[index + 3] == 16 && cells[index + 4] != 16 && (cells[index + 0] & 0x80) == 0))
                        		{
	                        		objectY += sizeTable[((flags & 7) << 1) + 1];
                        		}
                        	}
                        	else
	                        {
                        		if (cells[index + 3] > cells[index + 4])
                        		{
                        			objectY += sizeTable[((flags & 7) << 1) + 1];
                       			}
                        	}	
	                        
        	            	// Bit 0x10 means moving left, probing at x. Otherwise the probe is at
        	            	// x+width, and a collision flips direction and bits 0x10/0x20.
        	            	if((flags & 0x10)!=0)
                    	    {
                    	    	if (!checkCollision(x, objectY, index))
                        		{
                        			cells[index + 1] -= 128;
                        		}
                        		else
                                {
								    cells[index + 0] |= 0x20;
                                    cells[index + 0] &= 0xffffffef;
                                    cells[index + 1] += 128;
								}
                        	}
                        	else if (checkCollision(x + sizeTable[(flags & 7) << 1], objectY, index))
                            {
                            	cells[index + 0] |= 0x10;
        	                    cells[index + 0] &= 0xffffffdf;
        	                    cells[index + 1] -= 128;
                        	}
							else
							{
								cells[index + 1] += 128;
							}
						}
						else if ((flags & 0xff00) != 0 && (flags & 0xff00) <= (39*1024))
						{
							int v = (flags & 0xff00) >> 8;
							cells[index + 0] &= 0xffff00ff;
							cells[index + 0] |= (((v - 1) << 8));
						}
					}	
	                else if ((flags & 0xf) == 3)
					{
						if ((flags & 0x10)!=0)
                        {
	                        // Type 3 wraps: past its own width off the left it restarts at 32*256,
	                        // past x 128 it restarts at -256.
	                        if (x < -sizeTable[6])
							{
	                            cells[index + 1] = 32*256;
	                        }
							else
							{
								cells[index + 1] -= 256;
							}
	                    }
						else
						{
							if (x > 128)
							{
	                            cells[index + 1] = -256;
	                        }
							else
							{
								cells[index + 1] += 256;
							}
						}
					}
	                else if ((flags & 8)!=0 && (flags & 0xff00)!=0)
                    {
                        int v = (flags & 0xff00) >> 8;
                        cells[index + 0] &= 0xffff00ff;
                        cells[index + 0] |= (((v - 1) << 8));
                    }
					
					cells[index + 2] += scrollSpeed;
				}

				if (cells[nextSlot + 2] >= 320 * 4 * 32)
				{
					spawnRow(nextSlot);
					lastSlot = nextSlot;
					nextSlot += 7;
					
					if (nextSlot >= 42)
					{
						nextSlot = 0;
					}
				}

				layoutCells();
				if(shotPos>=-16)
                {
					for(index = 0; index < 42; index += 7)
					{
						int objectY = cells[index + 6];
						// Box test: shot is 7 pixels tall and about 3 wide against the object's
						// sizeTable width and height.
						if((cells[index + 0] & 8)==0 && objectY < shotY+7 && objectY+sizeTable[((cells[index + 0] & 7) << 1) + 1] > shotY && cells[index + 5] < shotX+1+1 && cells[index + 5] + sizeTable[((cells[index + 0] & 7) << 1)+ 0] > shotX-1)
                        {
                            score+=pointValues[cells[index + 0] & 7];
                            cells[index + 0] |= 8;                          
							cells[index + 0] &= (0xffff00ff);
							cells[index + 0] |=(0x1200);
                            shotPos=-0x80;
                            
                            // Strictly greater, so reaching exactly the threshold grants no life
                            // yet.
                            if(score>nextLifeScore)
                            {
                                nextLifeScore+=10000;
                                lives++;
                            }
                        }
						
						// Terrain in the object's row stops the shot without scoring.
						if(objectY < shotY+7 && objectY+14 > shotY && checkCollision(shotX, shotY,index))
						{
							shotPos=-0x80;
						}
					}
				}

				checkPlayerCollisions();

				if (speedBoost > 0)
				{
					speedBoost--;
					if (scrollSpeed < 1280)
					{
						scrollSpeed += 80;
					}
				}
				else if (speedBoost < 0)
				{
					speedBoost++;
					if(scrollSpeed>320)
					{
						scrollSpeed-=80;
					}
				}
				else
				{
					if(scrollSpeed<640)
					{
						scrollSpeed+=80;
					}
					else if(scrollSpeed>640)
					{
						scrollSpeed-=80;
					}
				}
				
				break;
			}
			
			//state 12: end game
			case 12:
			{
				boolean skipMessage;
				
				// Any newly pressed key except the 16384 and 0x8000 bits skips the game-over
				// message.
				skipMessage =
					(pressedKeys!=0L)&&((pressedKeys&16384)==0L)&&((pressedKeys&0x8000L)==0L);
				
				if (updateMessageBox(elapsed, 352, 1000, 5000, skipMessage))
				{
					if (forceNewBest)
					{
						// bestScoreR+1 forces the new-high-score path in showGameOver.
						score = bestScoreR + 1;
					}

					showGameOver();
				}
				
				break;
			}
			
			//state 13: lose a life and continue
			case 13:
			{
				resetLevel();
				// -1 keeps objects frozen until state 10 finishes ramping.
				deathTimer = -1;
				selectAndRefresh(10);
				break;
			}
			
			case STATE_CUTSCENE:
			{
				switch (introPhase)
				{
					//scroll the board in
					case 0:
					{		
						if (shotPos >= -16)
						{
							shotPos -= 16;
		                    shotY = 15 + shotPos * 14 / 32;
						}
						
						introTimer++;
						
						for (index = 0; index < 42; index += 7)
						{
							cells[index + 2] += 640;
						}
										
						if (cells[nextSlot + 2] >= 320 * 4 * 32)
						{
							spawnRow(nextSlot);
							lastSlot = nextSlot;
							nextSlot += 7;
							if (nextSlot >= 42)
							{
								nextSlot = 0;
							}
						}
						
						drainFuel();
						// Runs 16 frames.
						if (introTimer > 15)
						{
							introTimer = 0;
							introPhase = 1;
							return;
						}
						
						break;
					}
					
					//move the player to the center
					case 1:
					{
						drainFuel();
						if (playerX < 60)
						{
							playerPosX += 64;
						}
						else if (playerX > 60)
						{
							playerPosX -= 64;
						}
						
						if (introTimer > 72)
						{
							;
						}
						else
						{
							introTimer++;
						}
						
						if (playerPosY > 73)
						{
	    	                playerPosY--;
                    	}
						
						// Ends only when both the 73-frame wait and the climb to y 73 are done.
						if (introTimer > 72 && playerPosY <= 73)
						{
							introTimer = 0;
							introPhase = 2;
							return;
						}
						
						break;
					}
					
					//short pause
					case 2:
					{
						// Counts milliseconds, not frames.
						introTimer += elapsed;
						if (introTimer > 500)
						{
							introTimer = 0;
							introPhase = 3;
							return;
						}
						break;
					}
					
					//animate while the message is shown, a key skips it
					case 3:
					{		
        	            if (++introTimer%2==0)
            	        {
            	        	index = DataStore.nextInt(64);
            	        	talkFrame = 0;
                	    	
	                    	if (index > 60)
	    	                {
	                    		talkFrame=2;
    	                	}
        	            	else if (index > 40)
	    	                {
                    			talkFrame=1;
                    		}
						}
						
						// E.g. 4 lines at lineHeight 10: animation stops at 180 and the phase ends
						// at 210 unless the fire key skips it.
						if( introTimer > (messages[1].length + 2) * lineHeight * 3)
						{
							talkFrame = 0;
						}
	                
    	            	if(introTimer>(messages[1].length+2+1)*lineHeight*3 || (keys&0x100020L)!=0L)
						{
							introTimer = 0;
							introPhase = 4;
							return;
						}
						
                    	break;
					}
					
					//wait, then refill the fuel
					case 4:
					{
						introTimer++;
						if(introTimer>=56)
						{
							checkpointFuel = 0x333;
							fuelLevel = 0x333;
							introTimer = 0;
							introPhase = 5;
							return;
						}
						break;
					}
					
					//short pause
					case 5:
					{
						introTimer += elapsed;
						if (introTimer > 500)
						{
							introTimer = 0;
							introPhase = 6;
							return;
						}
						break;
					}
					
					//move the player up
					case 6:
					{
						introTimer++;
						
						if (playerPosY > 32)
						{
							playerPosY--;
						}

						if(introTimer>=128)
						{
							introPhase = 7;
							introTimer = 0;
							return;
						}
						
						break;
					}
					
					//find the lowest slot and end the intro
					case 7:
					{
						nextSlot = 0;
	                    lastSlot = 35;
	                    for(index = 0;index <42;index+=7)
	                    {
	                        // Picks the slot furthest down as the next to respawn.
	                        if (cells[index + 2] > (cells[nextSlot + 2]))
		                    {
	                            lastSlot = nextSlot;
	                            nextSlot = index;
	                        }
                    	}
						
						introPhase = -1;
						introTimer = 0;
						sectionRow = -8;
						speedBoost = 0;
						alternate = true;
						return;
					}

					//ramping speed:
					default:
					{
						// Any phase outside 0..7, including -1 set by phase 7, ramps at 960 until
						// rampCount reaches 5.
						if(playerPosY<144)
						{
							playerPosY++;
						}
						if(sectionRow<5)
						{
							scrollSpeed =640+320;
							for(index = 0;index<42;index+=7){
								cells[index+2] +=scrollSpeed;
							}
							deathTimer=0;
							if(cells[nextSlot+2]>=320*4*32){
								spawnRow(nextSlot);
								lastSlot = nextSlot;
								nextSlot += 7;
								if (nextSlot >= 42)
								{
									nextSlot = 0;
								}
							}
						}
						else
						{
							scrollSpeed =640;
							rampingIn=false;
							introPhase = -1;
							selectAndRefresh(11);
						}
						break;
					}
				}
				
				break;
			}
			
			default:
			{
				break;
			}
		}
	}
	
	private void showGameOver()
	{
		// Cheat and continue flags last only one game.
		invincible = false;
        forceNewBest = false;
		finished = false;
		resultFlags = 0;
		String header;
		
		// Strictly greater, so tying the high score does not set bit 1 of resultFlags.
		if(score>bestScoreR)
        {
            header=lookupString(361);
            resultFlags |= 1;
			bestScoreR=score;
        }
        else
        {
            header=lookupString(360);
        }
		
        finalScore = score;
        resultText = (new StringBuffer().append(lookupString(315)).append("\n").append(header)).append(" ").append(bestScoreR).append("\n").append( lookupString(355) ).append(" ").append(levelCount).toString();
        dispatchCommand(0x40000004);
	}


    private static final int STATE_CUTSCENE = 14;
    private static final int SPRITE_CUTSCENE_SPEAKER = 27;
    private static final int SPRITE_CUTSCENE_MARKER = 28;
    private static final int SPRITE_CUTSCENE_EFFECT = 29;

    private void paintBoard(Graphics graphics, int state) {
        // frame cycles 0..7, so frame >> 2 flips the kind 0/1 animation every four paints.
        frame = frame + 1 & 7;
        layoutCells();

        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(-10989606);
        graphics.fillRect(0, 0, 128, 128);
        int idx = 0;
        while(idx < 42) {
            int flags = cells[idx + 0];
            graphics.setClip(0, 0, 128, 128);

            if((flags & 0x40) != 0) {
                graphics.setColor(-13279464);
            } else {
                graphics.setColor(-9528254);
            }

            // The opening is centred on x 64 in 4 px units. Width w spans (16 - w) * 4 to (16 + w)
            // * 4 px, e.g. w 8 gives 32..96. The ...2 values use the previous row's width from
            // [4].
            int leftEdge = (16 - cells[(idx + 3)]) * 4;
            int rightEdge = (32 - (16 - cells[(idx + 3)])) * 4;
            int prevRightEdge = (32 - (16 - cells[(idx + 4)])) * 4 << 8 >> 8;
            int prevLeftEdge = (16 - cells[(idx + 4)]) * 4 << 8 >> 8;
            // Raw y is 8.8 fixed point at 14 px per 32 units. The 15 skips the top banner.
            int rowY = 15 + (cells[(idx + 2)] * 14 / 32 >> 8);


            if((flags & 0x80) > 0) {
                if(leftEdge != 0) {
                    graphics.fillRect(0, rowY, 0, 14);
                    graphics.fillRect(128, rowY, 0, 14);
                    graphics.fillRect(leftEdge, rowY, rightEdge - leftEdge, 14);

                    if(leftEdge > prevLeftEdge) {
                        if(prevLeftEdge == 0) {
                            prevRightEdge = 64;
                            prevLeftEdge = 64;
                        } else {
                            graphics.setClip(prevLeftEdge, rowY, leftEdge - prevLeftEdge, 14);
                            drawImageFlipped(graphics, darkTopLeftImage, leftEdge, rowY, Graphics.TOP | Graphics.RIGHT, false);
                            graphics.setClip(rightEdge, rowY, leftEdge - prevLeftEdge, 14);
                            drawImageFlipped(graphics, darkTopRightImage, rightEdge, rowY, Graphics.TOP | Graphics.LEFT, false);
                            graphics.setClip(0, 0, 128, 128);
                        }
                    }

                    if(leftEdge < prevLeftEdge) {
                        graphics.setClip(leftEdge, rowY, 64 - leftEdge, 14);
                        drawImageFlipped(graphics, darkBottomLeftImage, prevLeftEdge, rowY, Graphics.TOP | Graphics.RIGHT, false);
                        graphics.setClip(prevRightEdge, rowY, rightEdge - prevRightEdge, 14);
                        drawImageFlipped(graphics, darkBottomRightImage, prevRightEdge, rowY, Graphics.TOP | Graphics.LEFT, false);
                        graphics.setClip(0, 0, 128, 128);
                    }
                } else {
                    graphics.fillRect(0, rowY, prevLeftEdge, 14);
                    graphics.fillRect(prevRightEdge, rowY, prevLeftEdge, 14);
                    graphics.setClip(0, rowY, prevLeftEdge, 14);
                    drawImageFlipped(graphics, darkTopRightImage, 0, rowY, Graphics.TOP | Graphics.LEFT, false);
                    graphics.setClip(prevRightEdge, rowY, prevLeftEdge, 14);
                    drawImageFlipped(graphics, darkTopLeftImage, 128, rowY, Graphics.TOP | Graphics.RIGHT, false);
                    graphics.setClip(0, 0, 128, 128);
                }
            } else if((flags & 6) == 6 && (flags & 7) != 7) {
                graphics.fillRect(0, rowY, leftEdge, 14);
                graphics.fillRect(rightEdge, rowY, leftEdge, 14);
                drawSprite(graphics, 18, 0, 0, rowY + 14, Graphics.LEFT | Graphics.BOTTOM, false);
                drawSprite(graphics, 18, 0, leftEdge, rowY + 14, Graphics.RIGHT | Graphics.BOTTOM, false);
                drawSprite(graphics, 18, 0, rightEdge, rowY + 14, Graphics.LEFT | Graphics.BOTTOM, false);
                drawSprite(graphics, 18, 0, 128, rowY + 14, Graphics.RIGHT | Graphics.BOTTOM, false);
            } else {
                // Positive means this row is wider than the previous one, negative narrower. Each
                // case draws a different transition piece.
                int wallDistDiff = cells[(idx + 3)] - cells[(idx + 4)];
                if(wallDistDiff > 0) {
                    if(leftEdge == 0) {
                        graphics.fillRect(0, rowY, 0, 14);
                        graphics.fillRect(128, rowY, 0, 14);
                        graphics.fillRect(prevLeftEdge, rowY, prevRightEdge - prevLeftEdge, 14);

                        graphics.setClip(prevLeftEdge, rowY, 4 * cells[(idx + 4)] << 1, 14);
                        drawImageFlipped(graphics, darkTopLeftImage, 64, rowY, Graphics.TOP | Graphics.RIGHT, false);
                        drawImageFlipped(graphics, darkTopRightImage, 64, rowY, Graphics.TOP | Graphics.LEFT, false);
                        graphics.setClip(0, 0, 128, 128);
                    } else {
                        graphics.fillRect(0, rowY, prevLeftEdge, 14);
                        graphics.fillRect(prevRightEdge, rowY, prevLeftEdge, 14);
                        graphics.setClip(prevRightEdge, rowY, rightEdge - prevRightEdge, 14);

                        if((flags & 0x40) != 0) {
                            drawImageFlipped(graphics, darkTopLeftImage, rightEdge, rowY, Graphics.TOP | Graphics.RIGHT, false);
                        } else {
                            drawImageFlipped(graphics, lightTopLeftImage, rightEdge, rowY, Graphics.TOP | Graphics.RIGHT, false);
                        }
                        graphics.setClip(leftEdge, rowY, prevLeftEdge - leftEdge, 14);
                        if((flags & 0x40) != 0) {
                            drawImageFlipped(graphics, darkTopRightImage, leftEdge, rowY, Graphics.TOP | Graphics.LEFT, false);
                        } else {
                            drawImageFlipped(graphics, lightTopRightImage, leftEdge, rowY, Graphics.TOP | Graphics.LEFT, false);
                        }
                        graphics.setClip(0, 0, 128, 128);
                    }
                } else if(wallDistDiff < 0) {
                    graphics.fillRect(0, rowY, leftEdge, 14);
                    graphics.fillRect(rightEdge, rowY, leftEdge, 14);
                    graphics.setClip(rightEdge, rowY, prevRightEdge - rightEdge, 14);

                    if((flags & 0x40) != 0) {
                        drawImageFlipped(graphics, darkBottomLeftImage, prevRightEdge, rowY + 14, Graphics.RIGHT | Graphics.BOTTOM, false);
                    } else {
                        drawImageFlipped(graphics, lightBottomLeftImage, prevRightEdge, rowY + 14, Graphics.RIGHT | Graphics.BOTTOM, false);
                    }
                    graphics.setClip(prevLeftEdge, rowY, leftEdge - prevLeftEdge, 14);
                    if((flags & 0x40) != 0) {
                        drawImageFlipped(graphics, darkBottomRightImage, prevLeftEdge, rowY + 14, Graphics.LEFT | Graphics.BOTTOM, false);
                    } else  {
                        drawImageFlipped(graphics, lightBottomRightImage, prevLeftEdge, rowY + 14, Graphics.LEFT | Graphics.BOTTOM, false);
                    }
                    graphics.setClip(0, 0, 128, 128);
                } else {
                    graphics.fillRect(0, rowY, leftEdge, 14);
                    graphics.fillRect(rightEdge, rowY, leftEdge, 14);
                }
            }


            if((flags & 8) == 0) {
                if((flags & 7) == 6) {
                    if(easyMode) {
                        drawSprite(graphics, 25, 0, cells[(idx + 5)],
                                cells[(idx + 6)] + 1, Graphics.TOP | Graphics.LEFT,
                                (flags & 0x10) > 0 && (flags & 7) < 5);
                    } else {
                        drawSprite(graphics, flags & 7, 0, cells[(idx + 5)],
                                cells[(idx + 6)] + 1, Graphics.TOP | Graphics.LEFT,
                                (flags & 0x10) > 0 && (flags & 7) < 5);
                    }
                } else {
                    if(easyMode && (flags & 7) < 4) {
                        drawSprite(graphics, (flags & 7) + 21, 0, cells[(idx + 5)],
                                cells[(idx + 6)], Graphics.TOP | Graphics.LEFT,
                                (flags & 0x10) > 0 && (flags & 7) < 5);
                    } else {
                        drawSprite(graphics, flags & 7, (flags & 7) < 2 ?
                                frame >> 2 : 0, cells[(idx + 5)] , cells[(idx + 6)], Graphics.TOP | Graphics.LEFT,
                                (flags & 0x10) > 0 && (flags & 7) < 5);
                    }
                }
            } else if((flags & 0xff00) != 0) {
                //----. Draw animated object .-------
                int phase = (flags & 0xff00) >> 8;
                if(easyMode) {
                    switch(flags & 7) {
                        case 0:
                        case 1:
                            drawSprite(graphics, 21, 1 + (18 - phase) / 5,
                                    cells[(idx + 5)], cells[(idx + 6)], Graphics.TOP | Graphics.LEFT,
                                    (flags & 0x10) > 0 && (flags & 7) < 5);
                            break;
                        case 2:
                            drawSprite(graphics, 23, 1 + (18 - phase) / 5,
                                    cells[(idx + 5)], cells[(idx + 6)], Graphics.TOP | Graphics.LEFT,
                                    (flags & 0x10) > 0 && (flags & 7) < 5);
                            break;
                        case 3:
                            drawSprite(graphics, 26, (phase & 4) >> 2,
                                    cells[(idx + 5)], cells[(idx + 6)], Graphics.TOP | Graphics.LEFT,
                                    false);
                            break;
                        case 5:
                            // Phases 7..11 show the second frame.
                            drawSprite(graphics, (flags & 7) + 9, phase > 6 && phase < 12 ? 1 : 0,
                                    cells[(idx + 5)], cells[(idx + 6)], Graphics.TOP | Graphics.LEFT,
                                    (flags & 0x10) > 0 && (flags & 7) < 5);
                            break;
                        case 6:
                            drawSprite(graphics, 25, 1 + (18 - phase) / 6,
                                    cells[(idx + 5)], cells[(idx + 6)] + 1, Graphics.TOP | Graphics.LEFT,
                                    (flags & 0x10) > 0 && (flags & 7) < 5);
                            break;
                        default:
                            break;
                    }
                } else {
                    if((flags & 7) == 6) {
                        drawSprite(graphics, 15, phase > 6 && phase < 12 ? 1 : 0,
                                cells[(idx + 5)] + 8, cells[(idx + 6)] + 7, Graphics.VCENTER | Graphics.HCENTER,
                                (flags & 0x10) > 0 && (flags & 7) < 5);
                        drawSprite(graphics, 15, phase > 6 && phase < 12 ? 1 : 0,
                                72, cells[(idx + 6)] + 7, Graphics.VCENTER | Graphics.HCENTER,
                                false);
                    } else {
                        drawSprite(graphics, (flags & 7) + 9, phase > 6 && phase < 12 ? 1 : 0,
                                cells[(idx + 5)], cells[(idx + 6)], Graphics.TOP | Graphics.LEFT,
                                (flags & 0x10) > 0 && (flags & 7) < 5);
                    }
                }
            }

            idx+=7;
        }

        // The 1x7 bar is placed by layoutCells from playerPosX and shotPos.
        if(shotPos > -16) {
            graphics.setColor(-2986);
            graphics.fillRect(shotX, shotY, 1, 7);
        }

        if(introPhase == 1)
            drawSprite(graphics, SPRITE_CUTSCENE_MARKER, 0, 64, 15 + introTimer * 640 * 14 / 32 >> 8, Graphics.BOTTOM | Graphics.HCENTER, false);
        else if(introPhase >= 2 && introPhase <= 5)
            drawSprite(graphics, SPRITE_CUTSCENE_MARKER, 0, 64, 78, Graphics.BOTTOM | Graphics.HCENTER, false);
        else if(introPhase == 6) {
            // Continues from where stages 2-5 hold the marker: 15 + (72 * 640 * 14 / 32 >> 8) =
            // 78.
            drawSprite(graphics, SPRITE_CUTSCENE_MARKER, 0, 64, 15 + (72 + introTimer) * 640 * 14 / 32 >> 8, Graphics.BOTTOM | Graphics.HCENTER, false);

            if(playerPosY > 32) {
                graphics.setColor(-1);
                graphics.fillRect(playerX, playerY + 7 - 1, 1, 7);
                graphics.fillRect(playerX + 7 - 1, playerY + 7 - 1, 1, 7);
            }
        }

        //---- draw player -------
        if(dying & !invincible)
            drawSprite(graphics, 16, 0, playerX, playerY, Graphics.TOP | Graphics.LEFT, false);
        else if((deathTimer & 1) == 0)
            drawSprite(graphics, 7, 1 - steerDir, playerX, playerY, Graphics.TOP | Graphics.LEFT, false);


        //----- draw status panel -------
        graphics.setColor(-7434610);
        graphics.fillRect(0, 86, 128, 28);

        drawScore(graphics, 35, 94, 87, score, 0);
        drawScore(graphics, 35, 25, 107, lives, 0);

        graphics.setColor(-197548);
        // Moves the marker 54 px as cursorY goes 0..819, e.g. cursorY 409 gives x 58.
        graphics.fillRect(32 + 54 * fuelLevel / 819, 94, 4, 11); //fill rect progress
        drawSprite(graphics, 8, 0, 27, 94, Graphics.TOP | Graphics.LEFT, false);
        graphics.setColor(-16777216);
        // These black bands are drawn after the rows, which are not clipped to the play area. They
        // cover any row outside y 15..85.
        graphics.fillRect(0, 85, 128, 1);
        graphics.fillRect(0, 0, 128, 15);
        graphics.fillRect(0, 114, 128, 16);

        if(state == STATE_CUTSCENE) {
            graphics.setColor(-16777216);
            switch(introPhase) {
                case 0:
                    steerDir = 0;
                    if(introTimer < 15)
                        graphics.fillRect(0, 0, 128, introTimer);
                    else
                        graphics.fillRect(0, 0, 128, 15);

                    if(introTimer < 14)
                        graphics.fillRect(0, 128 - introTimer, 128, 128);
                    else
                        graphics.fillRect(0, 114, 128, 128);
                    break;
                case 1:
                    paintBanners(graphics);
                    break;
                case 2: {
                    // The two squares grow to 20 px as introTimer reaches 500. They are centred at
                    // (80, 42) and (48, 42), the same spots as the 22 px boxes in stage 3.
                    int squareSize = introTimer * 20 / 500;
                    graphics.fillRect(32 - (squareSize >> 1) + 48, 42 - (squareSize >> 1), squareSize, squareSize);
                    graphics.fillRect(96 - (squareSize >> 1) - 48, 42 - (squareSize >> 1), squareSize, squareSize);
                    paintBanners(graphics);
                    break;
                }
                case 3: {
                    paintBanners(graphics);
                    graphics.fillRect(69, 31, 22, 22);
                    graphics.fillRect(37, 31, 22, 22);
                    drawSprite(graphics, SPRITE_CUTSCENE_SPEAKER, talkFrame, 48, 42, Graphics.VCENTER | Graphics.HCENTER, false);
                    drawSprite(graphics, SPRITE_CUTSCENE_EFFECT, 0, 80, 42, Graphics.VCENTER | Graphics.HCENTER, false);
                    graphics.fillRect(8, 54, 112, (lineHeight + 1) * 2 + 1);
                    graphics.setClip(8, 54, 112, (lineHeight + 1) * 2 + 1);
                    int y;
                    if(messages[1].length > 2) {
                        // With more than two lines the text starts below the two-line window and
                        // scrolls up 1 px per 3 introTimer ticks.
                        y = 54 + 2 * (lineHeight + 1) + 2 - introTimer / 3;
                    } else
                        y = 86 + (42 - (lineHeight + 1) * messages[1].length >> 1);
                    for(int i=0; i < messages[1].length; i++) {
                        drawText(graphics, messages[1][i], 64, y , Graphics.TOP | Graphics.HCENTER);
                        y += lineHeight + 1;
                    }
                    break;
                }
                case 4:
                    paintBanners(graphics);
                    graphics.fillRect(69, 31, 22, 22);
                    graphics.fillRect(37, 31, 22, 22);
                    drawSprite(graphics, SPRITE_CUTSCENE_SPEAKER, 0, 48, 42, Graphics.VCENTER | Graphics.HCENTER, false);
                    if(introTimer < 30)
                        drawSprite(graphics, SPRITE_CUTSCENE_EFFECT, introTimer / 10, 80, 42, Graphics.VCENTER | Graphics.HCENTER, false);
                    else
                        drawSprite(graphics, SPRITE_CUTSCENE_EFFECT, 2, 80, 42, Graphics.VCENTER | Graphics.HCENTER, false);
                    break;
                case 5: {
                    graphics.fillRect(0, 0, 128, 15 - introTimer);
                    graphics.fillRect(0, 114 + introTimer, 128, 128);
                    // The reverse of stage 2: the squares shrink from 20 px as introTimer reaches
                    // 500, while the bands retract.
                    int squareSize = (500 - introTimer) * 20 / 500;
                    graphics.fillRect(32 - (squareSize >> 1) + 48, 42 - (squareSize >> 1), squareSize, squareSize);
                    graphics.fillRect(96 - (squareSize >> 1) - 48, 42 - (squareSize >> 1), squareSize, squareSize);
                    break;
                }
                default:
                    break;
            }
        }

        if(state == 12)
            drawSprite(graphics, 30, 0, 64, 64, Graphics.VCENTER | Graphics.HCENTER, false);

        if(messageBoxState[2] != 0)
            drawMessageBox(graphics, 36, 0, -10989606, -16777216);
    }

    private static void paintBanners(Graphics graphics) {
        graphics.fillRect(0, 0, 128, 15);
        graphics.fillRect(0, 114, 128, 128);
    }

    /* Generates the next row into the seven-int cell record at offset. */
    private void spawnRow(int offset)
    {
        int rowWidth;

        // A kind-6 record being recycled is a boundary row that has just scrolled out. It commits
        // pendingSections into sectionCount and levelCount and restores the state saved when that row was created.
        if((cells[(offset + 0)] & 7) == 6)
        {
            System.gc();
            checkpointFuel = fuelLevel;
            sectionCount += pendingSections;
            levelCount += pendingSections;
            pendingSections = 0;
            lastMark = pendingMark;
            checkpointDarkSection = darkSection;
            savedProgressR = checkpointFuel;
            if(introPhase >= 0)
            {
                introTimer = 0;
                selectAndRefresh(STATE_CUTSCENE);
                scrollSpeed = 640;
            }
        }

        // After 31 rows a boundary row is emitted. It has width 4, x 3072 (12 << 8 = 48 px), and
        // it flips darkSection, which switches the 0x40 colour scheme.
        if(sectionRow >= 31)
        {
            pendingSections = 1;
            pendingMark = baseIndex;
            sectionRow = 0;
            darkSection = !darkSection;
            rowWidth = 4;
            cells[offset + 0] = 6;
            cells[offset + 1] = 3072;
            if(darkSection)
                cells[offset + 0] |= 0x40;
            // Every 20th level (sectionCount % 20 == 19) also shows text and restarts the introPhase
            // sequence at 0.
            if((sectionCount % 20) == 19)
            {
                wrapText(lookupString(358), 1, 112);
                introPhase = 0;
            }
        } else
        if(sectionRow < 0)
        {
            // Negative sectionRow yields object-less rows. Bit 8 set with a zero phase byte draws
            // nothing. The row at -1 is also kind 6.
            rowWidth = 4;
            cells[offset + 0] = 8;
            if(sectionRow == -1)
                cells[offset + 0] |= 6;
            cells[offset + 1] = 3072;
            sectionRow++;
            if(darkSection)
                cells[offset + 0] |= 0x40;
            rampingIn = true;
        } else
        if(introPhase >= 0)
        {
            // Width 18 puts the edges at -8 and 136 px, so the opening covers the whole 128 px
            // screen.
            rowWidth = 18;
            cells[offset + 0] = 15;
            sectionRow++;
        } else
        {
            // This is a linear congruential step. Int overflow wraps it mod 2^32, which is
            // intended. baseIndex is also copied into pendingMark at a boundary row.
            baseIndex = baseIndex * 1091289595 + 2542161;
            // Takes the high 16 bits (0..65535) and scales them to r in 0..32766. The largest
            // product, 65535 * 32767, still fits in an int.
            int r = (baseIndex >> 16 & 0xffff) * 32767 / 65536;
            sectionRow++;
            cells[(offset + 0)] = 0;
            if(r < 0)
                r = -r;
            if(darkSection)
            {
                cells[offset + 0] |= 0x40;
                if(alternate)
                {
                    rowWidth = r % 13;
                    if(rowWidth < 2)
                        rowWidth += 2;
                    if(lastRowWidth != 16)
                        if((r & 0x15) == 0 && sectionRow < 29)
                        {
                            islandMode = !islandMode;
                            rowWidth = 16;
                        }
                } else
                {
                    // The width changes only on rows where alternate is set; otherwise it repeats
                    // the previous row. This gives each opening two rows.
                    rowWidth = lastRowWidth;
                }

                if(islandMode)
                    cells[offset + 0] |= 0x80;
            } else
            {
                rowWidth = 8;
            }
            // Forces width 4 just before the boundary row, so the two match.
            if(sectionRow == 31)
                rowWidth = 4;
            if(sectionRow == 29 && islandMode)
                rowWidth = 16;
            // Clears the 0x80 state before the boundary row so it cannot carry over into it.
            if(sectionRow >= 29)
            {
                cells[(offset + 0)] &= ~0x80;
                islandMode = false;
            }
            if(sectionRow == 1) {
                cells[(offset + 0)] |= 4;
            } else {
                // The split shifts with sectionCount. At sectionCount 0, r below 15728 gives kinds 0-3 and
                // 15728..23591 gives kind 5. At sectionCount 10, kinds 0-3 take r below 18458 and kind 5
                // takes up to 25101. More rows get low kinds as sectionCount grows.
                int dangRand = r - 15728 - sectionCount * 273;
                if(dangRand < 0)
                {
                    if(sectionCount <= 4)
                    {
                        // While sectionCount is at most 4 only kinds 0 or 2 appear. After that kind 1 or
                        // 3 can too.
                        cells[(offset + 0)] |= r >> 1 & 2;
                    } else
                    {
                        cells[(offset + 0)] |= r >> 1 & 3;
                    }
                } else if(dangRand < 7864 - sectionCount * 122) {
                    cells[(offset + 0)] |= 5;
                } else {
                    cells[(offset + 0)] |= 4;
                }
            }

            // Kind 2 is turned into kind 0 when either opening is at most 3 or at least 12, unless
            // that width is 16.
            if((rowWidth <= 3 || rowWidth >= 12 && rowWidth != 16 ||
                    lastRowWidth <= 3 || lastRowWidth >= 12 && lastRowWidth != 16) &&
                    (cells[(offset + 0)] & 0xf) == 2)
            {
                cells[(offset + 0)] &= ~2;
            }

            if(sectionRow <= 28 && sectionCount <= 0) {
                // 0x9d00 puts 157 in the phase byte. That is outside the 0..155 range the random
                // branch can produce, so early rows of the first level share one phase.
                cells[(offset + 0)] |= 0x9d00;
            } else {
                cells[(offset + 0)] |= r % 156 << 8;
            }

            // 0x10 sets the mirror flag in paintBoard, and only for kinds below 5. Kind 5
            // therefore always gets 0x20.
            if((r & 1) <= 0 && (cells[(offset + 0)] & 7) != 5)
            {
                cells[(offset + 0)] |= 0x10;
            } else
            {
                cells[(offset + 0)] |= 0x20;
            }
            int mx, mn;
            if(rowWidth < lastRowWidth) {
                mn = rowWidth;
                mx = lastRowWidth;
            } else {
                mn = lastRowWidth;
                mx = rowWidth;
            }

            if((cells[(offset + 0)] & 0xf) == 4)
            {
                if(rowWidth != 16 && lastRowWidth != 16)
                {
                    if(islandMode)
                    {
                        cells[(offset + 1)] = 3584;
                    } else
                    if((r & 1) > 0)
                    {
                        // Shifts bind after subtraction, so this is (12 - mx) << 8. Kind 4 goes
                        // just outside the wider of the two openings. With mx 8 it lands at 16 px
                        // (odd r) or 96 px (even r), and the gap spans 32..96 px.
                        cells[(offset + 1)] = 16 - mx - 4 << 8;
                    } else
                    {
                        cells[(offset + 1)] = 16 + mx << 8;
                    }
                } else
                {
                    // 8192 = 32 << 8, i.e. 128 px, at the right screen edge, when either opening
                    // is the full-width 16.
                    cells[(offset + 1)] = 8192;
                }
            } else
            if(islandMode && rowWidth != 16 || !islandMode && rowWidth == 16)
            {
                // Puts the object in a side margin outside the opening. With width 8, range is 5
                // and gen is 0..4, so x is 0..16 px on the left or 100..116 px on the right. range
                // 0 (width 13) is special-cased to avoid division by zero.
                int range;
                if(rowWidth <= lastRowWidth && lastRowWidth != 16)
                    range = 16 - lastRowWidth - 3;
                else
                    range = 16 - rowWidth - 3;
                int gen;
                if(range == 0)
                {
                    gen = 0;
                } else
                {
                    gen = r % range;
                }
                if((cells[(offset + 0)] & 0xf) == 2)
                    gen++;
                if((r & 1) > 0)
                {
                    cells[(offset + 1)] = gen << 8;
                } else
                {
                    cells[(offset + 1)] = 29 - gen << 8;
                }
            } else
            {
                // Puts the object inside the narrower opening. With mn 8, gen is 0..5 and x is
                // 36..56 px or 64..84 px, inside a 32..96 px gap. Widths never drop below 2, so
                // range is at least 0.
                int range = mn - 2;
                int gen;
                if(range == 0)
                {
                    gen = 0;
                } else
                {
                    gen = r % range;
                }
                if((cells[(offset + 0)] & 0xf) == 2)
                    gen--;
                if((r & 1) > 0)
                {
                    cells[(offset + 1)] = 16 - gen - 2 << 8;
                } else
                {
                    cells[(offset + 1)] = 16 + gen << 8;
                }
            }
        }

        // Flips every row, so width changes happen on alternate rows.
        alternate = !alternate;
        // Each record keeps its own opening in [3] and the previous row's opening in [4].
        // paintBoard compares the two to pick the edge piece. Assign [4] before lastRowWidth is
        // overwritten, or both slots would hold the new width.
        cells[(offset + 3)] = rowWidth;
        cells[(offset + 4)] = lastRowWidth;
        lastRowWidth = rowWidth;
        // Moves the recycled record up by 49152 = 192 << 8 raw units. At 14 px per 32 units that
        // is 192 * 14 / 32 = 84 px, the height of all six 14 px rows. The row therefore re-enters
        // above the others.
        cells[(offset + 2)] = cells[(offset + 2)] - 49152;
    }

    /**
     * Converts player and cell positions to screen coordinates.
     */
    private static void layoutCells()
    {
        // Every paint recomputes the player position and each record's [5]/[6] from the
        // fixed-point values.
        playerX = 0 + ((playerPosX * 4) >> 8);
        playerY = 15 + (playerPosY * 14) / 32;
        shotX = 0 + ((playerPosX * 4) >> 8) + 3;
        shotY = 15 + (shotPos * 14) / 32;
        index = 0;

        while(index < 42)
        {
            // Converts 8.8 x to pixels at 4 px per unit, e.g. 3072 gives 48. The +2 on y lowers
            // sprites within the 14 px row.
            cells[(index + 5)] = ((cells[(index + 1)] * 4) >> 8) + 0;
            cells[(index + 6)] = 15 + ((cells[(index + 2)] * 14) / 32 >> 8) + 2;
            index += 7;
        }
    }
    public static int[] spriteSlots;
    public static byte[][] frameData;
    public static int[] barWidths;
    public static int[] cellFeatures;
    public static int[] itemTable;
    public static int[] itemCells;
    public static byte[] pathExits;
    public static int currentCell;
    public static int cursor;
    public static int frontierCell;
    public static int respawnDelay;
    public static int jumpSpeed;
    public static int playTime;
    public static int phase;
    public static int subState;
    public static int scoreP;
    public static boolean introPending;
    public static int[] particles;

    /**
     * Each entry in cells is 7 ints starting at idx, as resetCells lays them out. x is mirrored
     * about 64, so 80 is tested as 48.
     */
    private static boolean checkCollision(int x, int y, int idx) {
        // Worked example: with cells[idx+2] = 90112, 90112*14/32 = 39424, and 39424 >> 8 = 154, so
        // collisionY1 is 169.
        int collisionY1 = 15 + (cells[idx + 2] * 14 / 32 >> 8);
        // A value of 16 at idx+3 gives an edge of 0, and 10 gives 24. The edges run from 0 to 64
        // while the inputs stay within 0..16.
        int edgeX = 4 * (16 - cells[idx + 3]);
        int previousEdgeX = 4 * (16 - cells[idx + 4]);

        // If bit 128 of the first int is clear and only the right edge is open, the left edge is
        // pushed to the far side (64).
        if ((cells[idx + 0] & 128) == 0 && edgeX == 0 && previousEdgeX != 0) {
            edgeX = 64;
        }

        if (x > 64) {
            x = 64 - (x - 64);
        }

        if (shouldTurnAround(idx)) {
            if (x > 0) {
                int slope = cells[idx + 3] - cells[idx + 4];

                // A fully open side (16) makes the slope just the other side's depth, so the
                // sloped test still has a nonzero direction.
                if (cells[idx + 4] == 16) {
                    previousEdgeX = 64;
                    slope = cells[idx + 3];
                }
                if (cells[idx + 3] == 16) {
                    slope = -cells[idx + 4];
                }

                if ((slope *= 4) > 0) {
                    if (x >= edgeX && y <= collisionY1 + 14 - (previousEdgeX - x) * 14 / 64) {
                        return true;
                    }

                } else if (slope < 0) {
                    if (x >= previousEdgeX && y >= collisionY1 + (edgeX - x) * 14 / 64) {
                       return true;
                    }
                } else if (x >= previousEdgeX) {
                    return true;
                }
            } else {
                return true;
            }
        } else {
            int slope = cells[idx + 3] - cells[idx + 4];
            if (slope > 0) {
                if (x <= previousEdgeX && y >= collisionY1 - (edgeX - x) * 14 / 64) {
                    return true;
                }
            } else if (x <= edgeX && y <= collisionY1 + 14 + (previousEdgeX - x) * 14 / 64) {
                return true;
            }
        }
        return false;
    }

    private static void drainFuel()
    {
        // Each band removes a larger fraction as the fuel gets lower. Because the shift
        // truncates, 33..63 loses only 1 per call (40 becomes 39), and 3..4 drops to 2. Values of
        // 2 or less are never changed, so the fuel stops at 2 rather than 0.
        if (fuelLevel > 32) {
            fuelLevel -= fuelLevel >> 5;
        } else if (fuelLevel > 16) {
            fuelLevel -= fuelLevel >> 4;
        } else if (fuelLevel > 8) {
            fuelLevel -= fuelLevel >> 3;
        } else if (fuelLevel > 4) {
            fuelLevel -= fuelLevel >> 2;
        } else if (fuelLevel > 2) {
            fuelLevel -= fuelLevel >> 1;
        }
    }

    private void resetCells()
    {
        // The six entries sit 7 ints apart and fill all 42 slots. Their third int steps down by
        // 8192, from 11*8192 to 7*8192.
        cells[2] = 90112;
        cells[9] = 81920;
        cells[16] = 73728;
        cells[23] = 65536;
        cells[30] = 57344;
        cells[37] = 49152;

        spawnRow(0);
        spawnRow(7);
        spawnRow(14);
        spawnRow(21);
        spawnRow(28);
        spawnRow(35);

    }

    // Record layout must match saveState
    private void loadState() {
        byte[] data = DataStore.readRecord("R");
        boolean stateLoaded;
        int pos;

        pos = 0;
        stateLoaded = false;

        if (data != null) {
            try {
                // Only format 3 is read. Any other first byte, a missing record, or a record too
                // short to read leaves stateLoaded false, so the defaults apply.
                if (data[pos++] == 3) {
                    cells = new int[42];
                    for (index = 0; index <= 42 - 1; index++, pos += 4) {
                        cells[index] = readInt(data, pos);
                    }

                    sectionRow = readInt(data, pos);
                    pos += 4;
                    nextSlot = readInt(data, pos);
                    pos += 4;
                    lastSlot = readInt(data, pos);
                    pos += 4;
                    islandMode = readInt(data, pos) > 0;
                    pos += 4;
                    playerPosX = readInt(data, pos);
                    pos += 4;
                    playerPosY = readInt(data, pos);
                    pos += 4;
                    alternate = readInt(data, pos) > 0;
                    pos += 4;
                    lastRowWidth = readInt(data, pos);
                    pos += 4;
                    deathTimer = readInt(data, pos);
                    pos += 4;
                    hitObject = readInt(data, pos);
                    pos += 4;
                    dying = readInt(data, pos) > 0;
                    pos += 4;
                    baseIndex = readInt(data, pos);
                    pos += 4;
                    darkSection = readInt(data, pos) > 0;
                    pos += 4;
                    score = readInt(data, pos);
                    pos += 4;
                    fuelLevel = readInt(data, pos);
                    pos += 4;
                    introPhase = readInt(data, pos);
                    pos += 4;
                    introTimer = readInt(data, pos);
                    pos += 4;
                    pendingSections = readInt(data, pos);
                    pos += 4;
                    gameState = readInt(data, pos);
                    pos += 4;
                    lastMark = readInt(data, pos);
                    pos += 4;
                    pendingMark = readInt(data, pos);
                    pos += 4;
                    sectionCount = readInt(data, pos);
                    pos += 4;
                    // This flag is a single byte, not four, and it sits between sectionCount and
                    // startingScore in saveState as well. A full record is 1 + 168 + 88 + 1 +
                    // 16 = 274 bytes.
                    checkpointDarkSection = data[pos++] > 0;
                    startingScore = readInt(data, pos);
                    pos += 4;
                    levelCount = readInt(data, pos);
                    pos += 4;
                    lives = readInt(data, pos);
                    pos += 4;
                    savedProgressR = readInt(data, pos);
                    stateLoaded = true;
                }

            } catch (Exception e) {}
        }

        if (!stateLoaded) {

            // The fallback replaces cells even if part of it was already read. playerPosY,
            // darkSection, score, fuelLevel and gameState are not reset here and keep their
            // current values.
            cells = new int[42];
            sectionRow = -6;
            nextSlot = 0;
            lastSlot = 35;
            islandMode = false;
            playerPosX = 3840;
            alternate = true;
            lastRowWidth = 4;
            deathTimer = -1;
            hitObject = -1;
            dying = false;
            introPhase = -1;
            introTimer = 0;
            pendingSections = 0;
            lastMark = 0;
            pendingMark = 0;
            baseIndex = 0;
            sectionCount = 0;
            checkpointDarkSection = false;
            startingScore = 1;
            levelCount = 0;
            lives = 3;
            savedProgressR = -1;
        }
    }

    private void saveState(boolean doSave) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // The field order and widths here must stay in step with loadState.
            dos.writeByte(3);

            // index is a shared static field, so this loop overwrites any value it held.
            for (index = 0; index <= 42 - 1; index++) {
                dos.writeInt(cells[index]);
            }

            writeInt(dos, sectionRow);
            writeInt(dos, nextSlot);
            writeInt(dos, lastSlot);
            writeInt(dos, islandMode ? 1 : 0);
            writeInt(dos, playerPosX);
            writeInt(dos, playerPosY);
            writeInt(dos, alternate ? 1 : 0);
            writeInt(dos, lastRowWidth);
            writeInt(dos, deathTimer);
            writeInt(dos, hitObject);
            writeInt(dos, dying ? 1 : 0);
            writeInt(dos, baseIndex);
            writeInt(dos, darkSection ? 1 : 0);
            writeInt(dos, score);
            writeInt(dos, fuelLevel);
            writeInt(dos, introPhase);
            writeInt(dos, introTimer);
            writeInt(dos, pendingSections);
            writeInt(dos, gameState);
            writeInt(dos, lastMark);
            writeInt(dos, pendingMark);
            writeInt(dos, sectionCount);
            dos.writeByte(checkpointDarkSection ? 1 : 0);
            writeInt(dos, startingScore);
            writeInt(dos, levelCount);
            writeInt(dos, lives);
            writeInt(dos, savedProgressR);
        } catch (Exception e) {}

        // When doSave is false, the bytes are built and then dropped, and nothing is stored.
        if (doSave) {
            this.store.writeRecord("R", baos.toByteArray());
        } else {
            baos.toByteArray();
        }
    }

    // Scales the high and low 16-bit halves of a packed value independently
    private static void scaleFixedPoint(int[] destination, int resultSlot,
            int[] source, int sourceSlot) {
        // Example: for (5000 << 16) | 0x8F83, the high half gives 5000*128 >> 16 = 9 and the low
        // half gives 66*36739 >> 16 = 36, so the result is (9 << 16) | 36. The low term stays
        // below 66, so it cannot spill into the high half.
        destination[resultSlot] = ((((source[sourceSlot] >> 16) & 0xFFFF) * 128) >> 16) << 16
                | 66 * ((source[sourceSlot] & 0xFFFF)) >> 16;
    }

    private void initLevel() {

        // A livesP of -1 marks a fresh start. Otherwise the progress fields, and the spriteSlots
        // array allocated below, are kept from before.
        if (livesP == -1) {
            currentCell = 0;
            cursor = 0;
            frontierCell = 0;
            scoreP = 2000;
            playTime = 0;
            uncollectedMask = -1;
            respawnDelay = -1;
            phase = 0;
            jumpSpeed = 0;
        }

        particles = new int[56];

        // This runs before the tables are reloaded.
        if (phase == 2) {
            resetParticles();
        }

        introPending = true;
        itemTable = DataStore.loadInts(17);

        itemCells = DataStore.loadInts(18);

        cellFeatures
                = DataStore.loadInts(20);

        pathExits = DataStore.loadBytes(19);
        loadSpriteSheet(spriteListP, -1);

        barWidths = DataStore.loadInts(12);

        // Slot 5 is left null, so callers must not index frameData[5].
        frameData = new byte[12][];

        (frameData[0]) = new byte[]{1, 2, 3, 4, 5};
        (frameData[1]) = new byte[]{5};
        (frameData[2]) = new byte[]{9};
        (frameData[3]) = new byte[]{6, 7};
        (frameData[4]) = new byte[]{0};
        (frameData[6]) = new byte[]{8};
        (frameData[7]) = new byte[]{0};
        (frameData[8]) = new byte[]{1};
        (frameData[9]) = new byte[]{0, 1};
        (frameData[10]) = new byte[]{0, 1, 2, 3, 4, 5, 6};
        (frameData[11]) = new byte[]{10, 11};

        int startY = 0x8F83;

        if (livesP == -1) {

            spriteSlots = new int[28];
            spriteSlots[1] = 0;
            spriteSlots[2] = 4 << 16;
            spriteSlots[3] = (5000 << 16) | startY;
            spriteSlots[0] = 1;
            spriteSlots[5] = 33;
            scaleFixedPoint(spriteSlots, 4, spriteSlots, 3);
            placeCellObjects();
        }

        for (int _c = 0; _c < 4; _c++) {
            messageBoxState[_c] = 0x0;
        }
    }

    private void resetGame() {
        // resetGame reuses the spriteSlots array that initLevel allocates, so initLevel must have
        // run with livesP -1 at least once before this.
        int respawnY = spriteSlots[3] & 0xFFFF;

        spriteSlots[2] = 4 << 16;
        // A low half of 16384 selects 0x8F83, and any other value selects 0xF83E. The high half is
        // set back to 5000 (0x1388).
        spriteSlots[3] = (0x1388 << 16) | ((respawnY == 16384) ? 0x8F83 : 0xF83E);
        spriteSlots[0] = 1;

        scaleFixedPoint(spriteSlots, 4, spriteSlots, 3);
        placeCellObjects();
        scoreP = 2000;
        livesP = 2;

        for (int _c = 0; _c < 4; _c++) {
            messageBoxState[_c] = 0x0;
        }
        introPending = true;
        setPendingState(8192);
        enterRunPhase();
    }

    private int fetchLoadStage() {
        // While subState is 0, every call redraws the text and sets introPending again.
        if (subState == 0) {
            wrapText(lookupString(351), 0, 110);
            introPending = true;
        }
        return subState;
    }

    private int getLoadStage() {
        return fetchLoadStage();
    }

    private void releaseWorldData() {
        // Every table initLevel loads is cleared here, so initLevel must run again before they are
        // used.
        releaseSprites();
        itemTable = null;

        itemCells = null;

        cellFeatures = null;
        System.gc();
        pathExits = null;

        barWidths = null;
        frameData = null;
        particles = null;

        System.gc();
    }
	public static int barCount;
	public static int gateCycle;
	public static int obstacleGap;
	public static int guideDelay;

	private void updatePlayer(long delta, int mode, long heldKeys, long pressedKeys) {
		int scratchX = 0;
		int scratchY = 0;
		// Drawn before the update, so the sprite shows last tick's state.
		storeSpriteInfo(spriteSlots[1], frameData[spriteSlots[2] >> 16 & 0xffff][spriteSlots[2] & 0xffff], spriteSlots[4] >> 16 & 0xffff,
				spriteSlots[4] & 0xffff, spriteSlots[5], (spriteSlots[0] & 2) != 0, 0);

		// update player
		int x = spriteSlots[3] >> 16 & 0xffff;
		int y = spriteSlots[3] & 0xffff;
		// Converts to the 0..65535 coordinate space. For example, spriteLayout[3] = 128 gives a width
		// of 65536.
		int height = (spriteLayout[CC_SH] << 16) / 66;
		int width = (spriteLayout[CC_IW] << 16) / 128;
		boolean facingLeft = (spriteSlots[0] & 2) != 0;
		int oldX = x;
		boolean airborne = false;
		if ((spriteSlots[0] & 0x10) != 0) {
			airborne = true;
			y += 1250;
			if (y >= 46669) {
				spriteSlots[0] &= ~0x10;
				spriteSlots[0] |= 0x20;
				spriteSlots[2] = spriteSlots[2] & 0xffff | 0x10000;
			}
		} else if ((spriteSlots[0] & 0x20) != 0) {
			if ((y -= jumpSpeed - 1250) >= 63550) {
				y = 63550;
				spriteSlots[0] &= ~0x20;
				spriteSlots[2] = spriteSlots[2] & 0xffff | 0x40000;
				airborne = false;
			} else {
				airborne = true;
			}
		} else if ((spriteSlots[0] & 0x80) != 0) {
			// Once this rise passes 46669, the player is moved to (5000, 16384) and falls under
			// 0x100 to 36739.
			if ((y -= jumpSpeed - 1250) >= 46669) {
				y = 16384;
				x = 5000;
				spriteSlots[0] &= ~0x82;
				spriteSlots[0] |= 0x100;
				respawnDelay = 30;
				vibrate((long) 300);
			}
			airborne = true;
		} else if ((spriteSlots[0] & 0x100) != 0) {
			y += 1250;
			if (y >= 36739) {
				y = 36739;
				spriteSlots[0] &= ~0x100;
				spriteSlots[2] = 262144;
				airborne = false;
			} else {
				spriteSlots[0] &= ~2;
				spriteSlots[2] = 65536;
				airborne = true;
			}
		} else if ((spriteSlots[0] & 0x200) != 0) {
			y += 1250;
			if (y >= 63550) {
				y = 63550;
				spriteSlots[0] &= ~0x200;
				spriteSlots[2] = 262144;
				airborne = false;
			} else {
				spriteSlots[0] &= ~2;
				spriteSlots[2] = 65536;
				airborne = true;
			}
		} else if ((spriteSlots[0] & 0x400) != 0) {
			// hanging: let go on a key press
			if ((pressedKeys & 0x18012aL) != 0L) {
				if ((pressedKeys & 0x180120L) != 0L) {
					int swingTime;
					// On release, the facing is set from whether |swingTimer| exceeds 1150.
					if (((swingTime = swingTimer) < 0 ? -swingTime : swingTime) > 1150) {
						spriteSlots[0] |= 2;
					} else {
						spriteSlots[0] &= ~2;
					}
				} else if ((heldKeys & 2) != 0L) {
					spriteSlots[0] |= 2;
				} else if ((heldKeys & 8) != 0L) {
					spriteSlots[0] &= ~2;
				}
				spriteSlots[0] |= 0x800;
				spriteSlots[0] &= ~0x400;
				jumpSpeed = 1250;
			}
		} else if ((spriteSlots[0] & 0x40) != 0) {
			// climbing
			boolean atTop = y <= 46669;
			boolean atBottom = y >= 63550;
			if ((heldKeys & 0x40004L) != 0L) {
				// A climb step of 2383 happens only on ticks where advanceFrame returns true.
				if (!atTop && advanceFrame(0, 100, delta)) {
					y -= 2383;
				}
				atBottom = false;
			} else if ((heldKeys & 0x80100L) != 0L) {
				if (!atBottom && advanceFrame(0, 100, delta)) {
					y += 2383;
				}
			} else if ((heldKeys & 0x10012L) != 0L) {
				if (atTop) {
					y = 36739;
					spriteSlots[0] |= 0xa;
					spriteSlots[0] &= ~0x40;
					jumpSpeed = 4000;
				}
			} else if ((heldKeys & 0x20048L) != 0L) {
				if (atTop) {
					y = 36739;
					spriteSlots[0] &= ~0x42;
					spriteSlots[0] |= 8;
					jumpSpeed = 4000;
				}
			} else {
				// The timer accumulates while idle on the ladder.
				spriteSlots[6] += delta;
			}
			if (atBottom) {
				y = 63550;
				spriteSlots[0] &= ~0x40;
				spriteSlots[2] = spriteSlots[2] & 0xffff | 0x40000;
			}
		} else if ((spriteSlots[0] & 0x80c) != 0) {
			// jumping or falling
			if ((spriteSlots[0] & 0x808) != 0) {
				if ((spriteSlots[0] & 2) != 0) {
					x -= 728;
				} else {
					x += 728;
				}
			}
			y -= jumpSpeed - 1250;
			// The vertical speed decays to 180/256 each tick. From 4000 it goes 2812, 1977, 1390,
			// 977, so y rises by 2750, 1562, 727 and 140 and then starts falling once the speed
			// drops below 1250.
			jumpSpeed = jumpSpeed * 180 >> 8;
			// 36739 and 63550 are the two resting heights; 46669 splits them.
			int groundY = y < 46669 ? 36739 : 63550;
			if (y > groundY) {
				y = groundY;
				spriteSlots[2] = spriteSlots[2] & 0xffff | 0x40000;
				spriteSlots[0] &= ~0x80c;
			}
		} else {
			// Holding both directions cancels them and forces animation 4.
			if ((heldKeys & 0x20040L) != 0L && (heldKeys & 0x10010L) != 0L) {
				spriteSlots[2] = 262144;
				heldKeys &= ~0x30050L;
			}
			if ((heldKeys & 0x20040L) != 0L) {
				// Walking is allowed only in animations 4 or 0, or in 6 when cell flag 0x200 is
				// clear.
				if (spriteSlots[2] >> 16 == 4 || spriteSlots[2] >> 16 == 0 || spriteSlots[2] >> 16 == 6 && (cellFeatures[currentCell] & 0x200) == 0) {
					x += 978;
					spriteSlots[0] &= ~2;
				}
			} else if ((heldKeys & 0x10010L) != 0L
					&& (spriteSlots[2] >> 16 == 4 || spriteSlots[2] >> 16 == 0 || spriteSlots[2] >> 16 == 6 && (cellFeatures[currentCell] & 0x200) == 0)) {
				x -= 978;
				spriteSlots[0] |= 2;
			}
			if ((heldKeys & 8) != 0L && (spriteSlots[2] >> 16 == 4 || spriteSlots[2] >> 16 == 0)) {
				if ((spriteSlots[0] & 2) != 0) {
					spriteSlots[0] &= ~2;
				}
				spriteSlots[0] |= 8;
				jumpSpeed = 4000;
			}
			if ((heldKeys & 2) != 0L && (spriteSlots[2] >> 16 == 4 || spriteSlots[2] >> 16 == 0)) {
				if ((spriteSlots[0] & 2) == 0) {
					spriteSlots[0] |= 2;
				}
				spriteSlots[0] |= 8;
				jumpSpeed = 4000;
			}
			if ((heldKeys & 0x100020L) != 0L) {
				if (spriteSlots[2] >> 16 == 4) {
					spriteSlots[0] |= 4;
					jumpSpeed = 4000;
				}
				if (spriteSlots[2] >> 16 == 0) {
					spriteSlots[0] &= ~0;
					spriteSlots[0] |= 4;
					jumpSpeed = 4000;
				}
			}
			// Ladder entry snaps x to 32768. Going up needs x within 1724 of the centre; going
			// down (line 236) needs x within 3448.
			if ((heldKeys & 0x40004L) != 0L && (heldKeys & 0x10002aL) == 0L && (cellFeatures[currentCell] & 3) != 0
					&& (spriteSlots[2] >> 16 == 4 || spriteSlots[2] >> 16 == 0) && y > 36739 && x >= 31044 && x <= 34492) {
				spriteSlots[0] |= 0x40;
				spriteSlots[2] = 196608;
				x = 32768;
			}
			if ((heldKeys & 0x80100L) != 0L && (heldKeys & 0x10002aL) == 0L && (cellFeatures[currentCell] & 3) != 0
					&& (spriteSlots[2] >> 16 == 4 || spriteSlots[2] >> 16 == 0) && y < 63550 && x >= 29320 && x <= 36216) {
				spriteSlots[0] |= 0x40;
				spriteSlots[2] = 196608;
				x = 32768;
				y = 44486;
			}
		}
		// Wrap targets sit inside the 1500..64035 band so the next frame does not wrap straight
		// back. The upper level moves one cell and the lower level three.
		if (x > 64035) {
			x = 1724;
			if (y <= 36739) {
				advanceCell(1, mode);
			} else {
				advanceCell(3, mode);
			}
		}
		if (x < 1500) {
			x = 62087;
			if (y <= 36739) {
				advanceCell(-1, mode);
			} else {
				advanceCell(-3, mode);
			}
		}
		if (y > 36739) {
			int wallOffset = animTable[20];
			// (w << 15) / 128 is half of w columns, where one column is 512 units. For example, w
			// = 16 gives 4096.
			int wallHalfWidth = ((DataStore.spriteInfo[wallOffset + 4] & 0xffff) << 15) / 128;
			int wallX = -1;
			int frontX = (spriteSlots[0] & 2) != 0 ? x - (width >> 1) : x + (width >> 1);
			if ((cellFeatures[currentCell] & 0x80000) != 0) {
				wallX = 57536;
			}
			if ((cellFeatures[currentCell] & 0x40000) != 0) {
				wallX = 8000;
			}
			// Walking into the wall restores the position from before this tick.
			if (wallX != -1 && frontX >= wallX - wallHalfWidth && frontX <= wallX + wallHalfWidth) {
				x = oldX;
			}
		}

		// Computed after the wall check, so holding a direction against the wall still counts as
		// moving.
		boolean moving = !airborne && (oldX != x || (heldKeys & 0x30050L) != 0L);
		boolean jumping = (spriteSlots[0] & 0xc) != 0;
		boolean released = (spriteSlots[0] & 0x800) != 0;
		boolean hanging = (spriteSlots[0] & 0x400) != 0;
		// Maps x 0..65535 onto columns 0..127.
		int column = x * 128 >> 16;
		// Only a player standing on the upper level, within one unit of it, can trigger these
		// drops.
		if (!hanging && !airborne && !jumping && y >= 36739 && y <= 36740 && !invincible) {
			if ((cellFeatures[currentCell] & 2) != 0) {
				if (column > 37 && column < 45) {
					spriteSlots[2] = spriteSlots[2] & 0xffff | 0x40000;
					spriteSlots[0] |= 0x10;
					scoreP -= 100;
					if (scoreP < 0) {
						scoreP = 0;
					}
				} else if (column > 83 && column < 91) {
					spriteSlots[2] = spriteSlots[2] & 0xffff | 0x40000;
					spriteSlots[0] |= 0x10;
					scoreP -= 100;
					if (scoreP < 0) {
						scoreP = 0;
					}
				}
			}
			if ((cellFeatures[currentCell] & 3) != 0 && column >= 61 && column <= 67) {
				spriteSlots[2] = spriteSlots[2] & 0xffff | 0x40000;
				spriteSlots[0] |= 0x10;
				scoreP -= 100;
				if (scoreP < 0) {
					scoreP = 0;
				}
			}
		}

		if ((cellFeatures[currentCell] & 0x20) != 0) {
			// swing point follows the swing timer
			int absSwingTime = swingTimer < 0 ? -swingTimer : swingTimer;
			// |swingTimer| is clamped to 2300 and mapped to 0..65536, so the angle given to
			// sineFixed runs from -90 to 90. For example, 1150 gives 0.
			int swingRatio = ((absSwingTime > 2300 ? 2300 : absSwingTime) << 16) / 2300;
			int swingSine = sineFixed((swingRatio * 180 >> 16) - 90);
			int swingAngle = (swingSine * 70 >> 11) + 180;
			int sine = sineFixed(swingAngle);
			int cosine = cosineFixed(swingAngle);
			// The swing point lies 24000 units from (32768, 0) at swingAngle; the zero terms add
			// no offset.
			ropeEndX = (0 * cosine + 24000 * sine >> 10) + 32768;
			ropeEndY = (0 * sine - 24000 * cosine >> 10) + 0;
		}
		if ((cellFeatures[currentCell] & 0x20) != 0) {
			// The player catches the swing point only while descending (jumpSpeed below 1250),
			// within half a body width of ropeEndX and reaching above ropeEndY.
			if (!hanging && jumping && jumpSpeed < 1250 && x < ropeEndX + (width >> 1) && x > ropeEndX - (width >> 1) && y - height < ropeEndY) {
				hanging = true;
				jumping = false;
				spriteSlots[0] |= 0x400;
				spriteSlots[0] &= ~0x80c;
				spriteSlots[2] = spriteSlots[2] & 0xffff | 0x20000;
			}
			if (hanging) {
				x = facingLeft ? ropeEndX + 0 + 512 : ropeEndX - 0;
				y = ropeEndY + 10922;
			}
		}
		if (!hanging && !airborne && !jumping && y >= 36739 && y <= 36740) {
			boolean shielded = (cellFeatures[currentCell] & 0x800) != 0;
			int gateOffset = animTable[12];
			int gateHalfWidth = ((DataStore.spriteInfo[gateOffset + 4] & 0xffff) << 15) / 128;
			if (shielded) {
				// gateShift is 160/256 of the full gate width. When moving left, each of the three
				// gate windows is shifted by that amount.
				int gateShift = 160 * (gateHalfWidth << 1) >> 8;
				if (gateCycle < 0) {
					if ((x > 32768 + gateHalfWidth || x < 32768 - gateHalfWidth + gateShift)
							&& (x > 25088 + gateHalfWidth || x < 25088 - gateHalfWidth + gateShift)
							&& (x > 40448 + gateHalfWidth || x < 40448 - gateHalfWidth + gateShift)) {
						shielded = false;
					}
				} else if ((x < 32768 - gateHalfWidth || x > 32768 + gateHalfWidth)
						&& (x < 25088 - gateHalfWidth || x > 25088 + gateHalfWidth)
						&& (x < 40448 - gateHalfWidth || x > 40448 + gateHalfWidth)) {
					shielded = false;
				}
			}
			if (!shielded && (cellFeatures[currentCell] & 0xc) != 0 && !invincible) {
				// Bars are read from the end of barWidths. An index past the end counts as width
				// 0, so nothing triggers.
				int barIndex = (cellFeatures[currentCell] & 0x10) == 0 ? 0 : barCount;
				int barWidth;
				// For example, a height of 10 gives 29127 * 10 >> 8 = 1137 units of width.
				if ((barWidth = 29127 * (barIndex >= barWidths.length ? 0 : barWidths[barWidths.length - 1 - barIndex]) >> 8) != 0
						&& x >= 32768 - (barWidth >> 1) && x <= 32768 + (barWidth >> 1)) {
					spriteSlots[2] = spriteSlots[2] & 0xffff | 0x40000;
					spriteSlots[0] |= 0x80;
				}
			}
		}

		switch (spriteSlots[2] >> 16) {
			case 0:
				if (!moving) {
					spriteSlots[2] = spriteSlots[2] & 0xffff | 0x40000;
				}
				if (jumping) {
					spriteSlots[2] = spriteSlots[2] & 0xffff | 0x10000;
				}
				break;
			case 2:
				if (released) {
					spriteSlots[2] = spriteSlots[2] & 0xffff | 0x10000;
				}
				break;
			case 3:
				if (jumping) {
					spriteSlots[2] = spriteSlots[2] & 0xffff | 0x10000;
				}
				break;
			case 4:
				if (moving) {
					spriteSlots[2] = spriteSlots[2] & 0xffff | 0;
				}
				if (jumping) {
					spriteSlots[2] = spriteSlots[2] & 0xffff | 0x10000;
				}
				break;
			case 6:
				spriteSlots[2] = spriteSlots[2] & 0xffff | 0x40000;
				break;
			default:
				break;
		}

		// Packed before the object loop, because the player's entry (type 0) is scaled from
		// spriteSlots[3].
		spriteSlots[3] = x << 16 | y;

		boolean hit = false;
		for (int i = 0; i < spriteSlots.length; i += 7) {
			if ((spriteSlots[i + 0] & 1) != 0) {
				switch (spriteSlots[i + 1]) {
					case 0:
						if (spriteSlots[2] >> 16 != 3) {
							advanceFrame(i, 0, delta);
						}
						scaleFixedPoint(spriteSlots, i + 4, spriteSlots, i + 3);
						continue;
					case 1:
					case 2:
					case 3:
					case 4:
						break;
					case 5:
					case 8:
						{
							if (x > 50445 && x < 53645 && y < 38275 && y > 34275 && !invincible) {
								spriteSlots[0] &= ~8;
								spriteSlots[0] |= 0x100;
								respawnDelay = 30;
								vibrate((long) 300);
							}
							advanceFrame(i, 100, delta);
							scaleFixedPoint(spriteSlots, i + 4, spriteSlots, i + 3);
							continue;
						}
					case 7:
						if ((cellFeatures[currentCell] & 0x200) != 0) {
							// 64094208 is 978 << 16, so this moves the packed x left by 978 per
							// tick, the same as the walk step; x wraps within its 16 bits.
							spriteSlots[i + 3] -= 64094208;
						}
						break;
					case 9:
						{
							int objX = spriteSlots[i + 3] >> 16 & 0xffff;
							int objY = spriteSlots[i + 3] & 0xffff;
							if (x > objX - 1600 && x < objX + 1600) {
								if (y > objY - 100 && !invincible) {
									spriteSlots[0] &= ~8;
									spriteSlots[0] |= 0x200;
									respawnDelay = 30;
									vibrate((long) 300);
								}
							} else if (objX < x) {
								// 15990784 is 244 << 16, a 244-unit x step toward the player.
								spriteSlots[i + 3] += 15990784;
								spriteSlots[i + 0] |= 2;
								advanceFrame(i, 100, delta);
							} else if (objX > x) {
								spriteSlots[i + 0] &= ~2;
								spriteSlots[i + 3] -= 15990784;
								advanceFrame(i, 100, delta);
							}
							scaleFixedPoint(spriteSlots, i + 4, spriteSlots, i + 3);
							continue;
						}
					case 14:
						if (guideDelay == 0 && frontierCell == currentCell && guideEnabled && cursor != 207) {
							if ((pathExits[cursor] & 1) > 0) {
								// 32047104 is 489 << 16, a 489-unit x step per tick.
								spriteSlots[i + 3] += 32047104;
								advanceFrame(i, 100, delta);
								if (spriteSlots[i + 3] > -32112640) {
									spriteSlots[i + 0] &= ~1;
								}
								scaleFixedPoint(spriteSlots, i + 4, spriteSlots, i + 3);
								continue;
							}
							spriteSlots[i + 3] -= 32047104;
							advanceFrame(i, 100, delta);
							if (spriteSlots[i + 3] < 32112640) {
								spriteSlots[i + 0] &= ~1;
							}
							scaleFixedPoint(spriteSlots, i + 4, spriteSlots, i + 3);
							continue;
						}
						if (guideDelay > 0) {
							guideDelay--;
						}
						scaleFixedPoint(spriteSlots, i + 4, spriteSlots, i + 3);
						continue;
					default:
						continue;
				}
				advanceFrame(i, 100, delta);
				scaleFixedPoint(spriteSlots, i + 4, spriteSlots, i + 3);
				int objX = spriteSlots[i + 3] >> 16 & 0xffff;
				// Hanging ignores every collision.
				if ((spriteSlots[0] & 0x400) == 0) {
					// The hit box is 3200 units to the right of objX and between y 34275 and
					// 49252.
					if (x > objX && x < objX + 3200 && y < 49252 && y > 34275) {
						hit = true;
						if (spriteSlots[i + 1] >= 1 && spriteSlots[i + 1] <= 4) {
							// find the item's slot by cell
							int slot;
							// Picks the first of at most 32 slots whose itemCells entry is not
							// below currentCell. When the last bit clears, selectAndRefresh(2)
							// runs.
							for (slot = 0; slot < 32 && itemCells[slot] < currentCell; slot++) {}
							uncollectedMask &= ~(1 << slot);
							if (uncollectedMask == 0) {
								selectAndRefresh(2);
							}
							scoreP += itemTable[spriteSlots[i + 1]];
							if (scoreP < 0) {
								scoreP = 0;
							}
							// Collecting an item adds to scoreP and does not count as a hit.
							hit = false;
							spriteSlots[i + 0] &= ~1;
						}
					}
					if ((cellFeatures[currentCell] & 0x80) != 0) {
						int secondX;
						// Repeated obstacles are spaced by obstacleGap and wrapped back into
						// 0..65535.
						if ((secondX = objX + obstacleGap) > 65535) {
							secondX -= 65536;
						}
						if (x > secondX && x < secondX + 3200 && y < 49252 && y > 34275) {
							hit = true;
						}
					} else if ((cellFeatures[currentCell] & 0x100) != 0) {
						int secondX;
						if ((secondX = objX + obstacleGap) > 65535) {
							secondX -= 65536;
						}
						if (x > secondX && x < secondX + 3200 && y < 49252 && y > 34275) {
							hit = true;
						}
						int thirdX;
						if ((thirdX = secondX + obstacleGap) > 65535) {
							thirdX -= 65536;
						}
						if (x > thirdX && x < thirdX + 3200 && y < 49252 && y > 34275) {
							hit = true;
						}
					}
				}
			}
		}
		// States 0x10, 0x20 and 0x80 ignore hits.
		if (hit && (spriteSlots[0] & 0xb0) == 0) {
			// A hit while climbing costs 1 point and pushes the player down one rung. Otherwise
			// it costs 6, sets animation 6 and puts the player on the upper level.
			if ((spriteSlots[0] & 0x40) != 0) {
				advanceFrame(0, 0, delta);
				int scratch = 0;
				scoreP--;
				if (scoreP < 0) {
					scoreP = 0;
				}
				y += 2383;
			} else {
				int scratch = 0;
				scoreP -= 6;
				if (scoreP < 0) {
					scoreP = 0;
				}
				spriteSlots[2] = 393216;
				y = 36739;
			}
			// Repacked because y changed after the earlier store.
			spriteSlots[3] = x << 16 | y;
		}
	}

	/**
	 * Cells are numbered 0..254 and wrap modulo 255. For example, a step of -3 from cell 1 gives
	 * -2, which becomes 253. Mode 2 forces cell 255, which lies outside that range. frontierCell and
	 * cursor advance only when leaving the frontier cell on the side that pathExits[cursor] & 3
	 * selects.
	 */
	private static void advanceCell(int step, int mode) {
		int px = spriteSlots[3] >> 16 & 0xffff;
		int py = spriteSlots[3] & 0xffff;
		if (currentCell == frontierCell) {
			switch (pathExits[cursor] & 3) {
				case 1:
					if (px > 32768 && py > 36739) {
						cursor++;
						frontierCell += step;
					}
					break;

				case 2:
					if (px < 32768 && py <= 36739) {
						cursor++;
						frontierCell += step;
						if (frontierCell < 0) {
							frontierCell = 255 + frontierCell;
						}
					}
					break;

				case 3:
					if (px > 32768 && py <= 36739) {
						cursor++;
						frontierCell += step;
					}
					break;

				default:
					if (px < 32768 && py > 36739) {
						cursor++;
						frontierCell += step;
						if (frontierCell < 0) {
							frontierCell = 255 + frontierCell;
						}
					}
					break;
			}
		}

		currentCell += step;
		if (currentCell < 0) {
			currentCell = 255 + currentCell;
		}
		if (currentCell > 254) {
			currentCell -= 255;
		}
		if (mode == 2) {
			currentCell = 255;
		}
		placeCellObjects();
		// Runs after the new cell is loaded.
		System.gc();
	}
   public static int obstacleGapPx;
   public static int endingTimer;

   private static void 
   placeCellObjects()
   {
      int cellFlags = cellFeatures[currentCell];
      int itemBit = -1;

      spriteSlots[12] = 0x00000024;
      spriteSlots[13] = 0x00000000;
      spriteSlots[10] = 0xc50d9583;
      spriteSlots[9] = 0x00090000;

      // Only single bits match a case, so a cell with two of these bits set falls to default and
      // hides the slot.
      switch(cellFlags & 0x0003f9c0)
      {
      case 0x00000100:
      case 0x00000080:
      case 0x00000040:
         obstacleGapPx = 13;
         obstacleGap = 6862;
         spriteSlots[8] = 7;

         if((cellFeatures[currentCell] & 0x200) == 0)
            spriteSlots[9] = 0x00070000;

         // paintScene reads the same bit for obstacleGapPx, so the copies sit 13 or 26 px apart.
         if((cellFeatures[currentCell] & 0x400) != 0)
         {
            obstacleGapPx = 26;
            obstacleGap = 13725;
         }

         break;
      case 0x00000800:
         spriteSlots[9] = 0x00080000;
         spriteSlots[12] = 0x00000021;
         spriteSlots[10] = 0x80008f83;
         spriteSlots[8] = 6;
         break;
      case 0x00001000:
         spriteSlots[8] = 5;
         break;
      case 0x00002000:
         spriteSlots[8] = 8;
         break;
      case 0x00004000:
         spriteSlots[8] = 1;
         spriteSlots[9] = 0x00070000;
         // Finds the first itemCells entry not below currentCell, capped at 32; that index picks
         // the uncollectedMask bit.
         for(itemBit = 0;
            itemBit < 32 && itemCells[itemBit] <  currentCell;
            itemBit++)
         {
         }
         break;
      case 0x00008000:
         spriteSlots[8] = 2;
         spriteSlots[9] = 0x00070000;
         for(itemBit = 0;
            itemBit < 32 && itemCells[itemBit] <  currentCell;
            itemBit++)
         {
         }
         break;
      case 0x00010000:
         spriteSlots[8] = 3;

         for(itemBit = 0;
            itemBit < 32 && itemCells[itemBit] <  currentCell;
            itemBit++)
         {
         }
         break;
      case 0x00020000:
         spriteSlots[8] = 4;

         for(itemBit = 0;
            itemBit < 32 && itemCells[itemBit] <  currentCell;
            itemBit++)
         {
         }
         break;
      default:
         spriteSlots[7] = 0;
         itemBit = -2;
      }

      // Visible when the case has no item (-1) or the item's bit is set in uncollectedMask; the
      // default case (-2) always hides it. An index of 32 tests bit 0, because Java masks the
      // shift count.
      if(itemBit == -1 || (itemBit > -1 
         && ((uncollectedMask & (1 << itemBit)) != 0)))
         spriteSlots[7] = 1;
      else
         spriteSlots[7] = 0;

      // Index 11 is where paintScene reads this slot's x (high half) and y (low half).
      scaleFixedPoint(spriteSlots, 11, spriteSlots, 10);

      if((cellFeatures[currentCell] & 3) != 0 || currentCell == 255)
      {
         spriteSlots[14] = 0;
      }
      else
      {
         spriteSlots[15] = 9;
         spriteSlots[19] = 33;
         spriteSlots[20] = 0;
         spriteSlots[14] = 1;
         spriteSlots[17] = 0x8000f83e;
         spriteSlots[16] = 0x00090000;
         scaleFixedPoint(spriteSlots, 18,spriteSlots, 17);
      }

      if((currentCell == frontierCell) && guideEnabled && (cursor != 207))
      {
         spriteSlots[21] = 1;

         // Bit 0x2 flips the sprite: types 0 and 2 are flipped, 1 and 3 are not.
         switch(pathExits[cursor] & 3)
         {
         default:
         case 0:
            spriteSlots[21] |=  0x2;
            spriteSlots[24] = 0x286bf83e;
            break;
         case 2:
            spriteSlots[21] |=  0x2;
            spriteSlots[24] = 0x286b8f83;
            break;
         case 1:
            spriteSlots[21] &= ~0x2;
            spriteSlots[24] = 0xe34cf83e;
            break;
         case 3:
            spriteSlots[21] &= ~0x2;
            spriteSlots[24] = 0xe34c8f83;
            break;
         }

         guideDelay = 14;
         spriteSlots[22] = 14;
         spriteSlots[26] = 33;
         spriteSlots[27] = 0x00000000;
         spriteSlots[23] = 0x000a0000;
         scaleFixedPoint(spriteSlots, 25, spriteSlots, 24);
      }
      else
         spriteSlots[21] = 0;
   }
  
  private static boolean 
  advanceFrame(int slot, int threshold, long elapsed)
  {
    // Index 2+slot packs the type in the high 16 bits and the frame in the low 16; index 6+slot
    // is its timer.
    int type  = ((spriteSlots[2 + slot] >> 16) & 0xffff);
    int frame = ((spriteSlots[2 + slot]      ) & 0xffff);
    boolean 
    changed   = false;

    spriteSlots[6 + slot] += elapsed;

    if(spriteSlots[6 + slot] > threshold)
    {
      changed = true;
      // Restarting at 0 drops the overshoot, so at most one frame advances per call, even after a
      // long pause.
      spriteSlots[6 + slot] = 0;
      frame++;

      if(frame >= frameData[type].length)
        frame = 0;
    }

    spriteSlots[2 + slot] = (type << 16) | frame;

    return(changed);
  }

  private static void 
  updateCycles(long elapsed)
  {
    // pitTimer cycles from -2500 past 1800, about 4300 ms. barCount moves by one per call whatever
    // elapsed is, and is clamped to 0..barWidths.length.
    pitTimer += elapsed;

    if(pitTimer > 1800)
    {
      pitTimer = -2500;
    }

    barCount += (pitTimer > 0) ? -1 : 1;

    if(barCount > barWidths.length)
      barCount = barWidths.length;
    if(barCount < 0)
      barCount = 0;

    swingTimer += elapsed;

    if(swingTimer > 2300)
    {
      swingTimer = -2300;
    }

    gateCycle += elapsed;

    if(gateCycle > 2100)
    {
      gateCycle = -2100;
    }

    // Cells with bit 0x800 switch between type 8 and type 7 on each half of the ±2100 ms gateCycle
    // cycle.
    if((cellFeatures[currentCell] & 0x800) != 0)
    { 

      if(gateCycle >= 0)
      {
        spriteSlots[9] = 0x00080000;
      }
      else
      {
        spriteSlots[9] = 0x00070000;
      }
    }
  }

  private void 
  updateScene(long elapsed, int mode, long heldKeys, long pressedKeys)
  {
    subState = mode;

    switch(mode)
    {
    case 0:
      if(finished)
      {
        selectAndRefresh(2);
        return;
      }

      if(introPending)
      {
        if(!updateMessageBox(elapsed, 0x15f, 1000, 5000, heldKeys != 0))
        {
          return;
        }

        introPending = false;

        // -1 becomes two marks, the same count paintScene shows for -1.
        if(livesP == -1)
        {
          livesP = 2;
        }
      }

      // respawnDelay counts calls, not milliseconds; while it is positive the game is frozen.
      if(respawnDelay > 0)
      {
        respawnDelay--;
        return;
      }
      else if(respawnDelay == 0)
      {  
        if((spriteSlots[0] & 0x100) != 0)
        {
          spriteSlots[3] = 0x13884000;
        }
        else
        {
          spriteSlots[3] = 0x1388b64d;
          spriteSlots[17] = 0x8000f83e;
        }

        // Going to -1 makes this branch run once. A mark from livesP is then used, or with no
        // marks left the game ends.
        respawnDelay = -1;

        if(livesP != 0)
        {
          livesP--;
        }
        else
        {
          selectAndRefresh(1);
          respawnDelay = -1;
          return;
        }
      }

      // The play clock in ms, shown as mm:ss; it runs only after the freeze and death checks.
      playTime += elapsed;

      updatePlayer(elapsed, mode, heldKeys, pressedKeys);

      updateCycles(elapsed);

      break;
    case 2:
      switch(phase)
      {
      case 0:
        updatePlayer(elapsed, mode, 131136, 131136);

        if(currentCell == 255)
        {
          phase = 1;
          endingTimer = 0;
        }
        break;
      case 1:
        endingTimer += elapsed;

        if((spriteSlots[3] >> 16) < 7819)
        {
          updatePlayer(elapsed, mode, 131136, 131136);
        }
        else
        {
          spriteSlots[2] = 0x00040000;
        }

        // Both tests pass once endingTimer reaches 560 ms (35 << 4).
        if(((endingTimer >> 4) >= 35) && ((endingTimer >> 4) >= 19))
        {
          spriteSlots[2] = 0x00040000;
          endingTimer = 0;
          phase = 2;
          resetParticles();
        }
        break;
      case 2:
        for(int 
        p = 0;
        p < 56;
        p += 8)
        {
          // Position moves by the old velocity before the velocity takes the acceleration. Per
          // particle, +0 is the sprite, +2/+3 the acceleration, +4/+5 the velocity and +6/+7 the
          // 16.16 position relative to (64, 72).
          particles[p + 6] += particles[p + 4];
          particles[p + 7] += particles[p + 5];
          particles[p + 4] += particles[p + 2];
          particles[p + 5] += particles[p + 3];

          // respawn a particle once it leaves the visible area
          if( ((64 + (particles[p + 6] >> 16)) < 0)
          ||  ((64 + (particles[p + 6] >> 16)) > 128)
          ||  ((72 + (particles[p + 7] >> 16)) > 82)
          )
          {
            // Respawns with the same setup as resetParticles; keep the two in step.
            particles[p + 6] = 0x00000000;
            particles[p + 7] = 0x00000000;
            int 
            direction = 1;

            switch(direction)  
            { 
              case 1: direction = (DataStore.nextInt(180)) + 90; break;
            }

            // Since 1024·64 = 65536, a cosine of 1024 gives one pixel per update in 16.16; the
            // second product adds a random multiple on top.
            particles[p + 4] = sineFixed(direction) * 64 + (sineFixed(direction)  * DataStore.nextInt(128));
            particles[p + 5] = cosineFixed(direction) * 64 * 2 + (cosineFixed(direction) * DataStore.nextInt(256));
            particles[p + 2] = 0x00000000;
            // Only the lower edge is tested for y; this downward acceleration of half a pixel per
            // update always brings a rising particle back.
            particles[p + 3] = 0x00008000;
            particles[p + 0] = 1 + DataStore.nextInt(4);
          }
        }

        endingTimer += elapsed;

        if(endingTimer > 10000)
        {
          endingTimer = 0;
          phase = 3;
        }
        break;
      case 3:
        updatePlayer(elapsed, mode, 1048608, 1048608);

        // Counts calls with jumpSpeed from 1251 to 1777, since (jumpSpeed·180) >> 8 < 1250 needs jumpSpeed·180
        // < 320000.
        if(((jumpSpeed * 180) >> 8) < 1250)
        {
          if(jumpSpeed > 1250)
          {
            endingTimer++;
          }
        }

        if(endingTimer > 3)
        {
          endingTimer = 0;
          phase = 4;
          // With pitTimer positive, updateCycles shrinks the bars from full every call until pitTimer
          // nears 800 ms.
          pitTimer = 0x00000000;
          barCount  = barWidths.length;
        }
        break;
      case 4:
        endingTimer += elapsed;

        if((pitTimer + elapsed) >= 800)
        {
          endingTimer = 0;
          spriteSlots[2] = 0x000b0000;
          spriteSlots[6] = 0x00000000;
          phase = 5;
          break;
        }

        updateCycles(elapsed);

        break;
      case 5:
        // Moves on after 11 frame changes at 100 ms each.
        endingTimer += advanceFrame(0, 100, elapsed) ? 1 : 0;

        if(endingTimer > 10)
        {
          endingTimer = 0;
          phase = 6;
          // Bit 0x80 makes paintScene clip slot 0 to the top 70 pixels.
          spriteSlots[0] |= 0x80;
        }
        break;
      case 6:
        spriteSlots[3] += 1250;
        scaleFixedPoint(spriteSlots,   4, spriteSlots,   3);
        endingTimer += elapsed;

        if((spriteSlots[3] & 65535) > 49169)
        {
          endingTimer = 0;
          phase = 7;
        }
        break;
      case 7:
        endingTimer += elapsed;

        if(endingTimer > 500)
        {
          livesP = -2;
          endingTimer = 0;
          showResult();
        }
        break;
      }
      
      break;
    case 1:
      if(updateMessageBox(elapsed, 0x160, 1000, 5000, 
        (pressedKeys != 0) && ((pressedKeys & 0x4000) == 0) && 
        ((pressedKeys &  0x8000) == 0)))
      {
        if(forceNewBest)
        {
          // Makes this run count as a new best.
          scoreP = bestScore + 1;
        }

        showResult();
      }
      break;
    }
  }

  private void 
  showResult()
  {
    int 
    collectedCount = 0;

    invincible = false;
    forceNewBest = false;
    finished = false;
    resultFlags = 0;

    String
    bestLabel = null;

    // A tie does not count as a new best; resultFlags bit 0 marks one.
    if(scoreP > bestScore)
    {
      bestLabel = lookupString(0x169);
      resultFlags |= 1;
      bestScore = scoreP;
    }
    else
      bestLabel = lookupString(0x168);

    finalScore = scoreP;

    for(int 
    bit = 0; 
    bit < 32; 
    bit++)
    {
      // Counts the clear bits; a mask of 0xFFFFFFF0 gives 4.
      if((uncollectedMask & (1 << bit)) == 0)  
      {
        collectedCount++;
      }
    }

    resultText = (new StringBuffer()).
      append(lookupString(0x13a)).append("\n").
      append(bestLabel).append(" ").append(bestScore).append("\n").
      append(lookupString(0x162)).append(" ").
      append(collectedCount).toString();

    dispatchCommand(0x40000004);

 }
 
  private void
  paintScene(Graphics graphics, int mode)
  {
    int 
    flags = cellFeatures[currentCell],
    shift;

    graphics.setClip(0, 0, 128, 128);
    graphics.setColor(0xff0c4a1c);
    graphics.fillRect(0, 0, 128, 128);
    graphics.setColor(0xff000000);
    graphics.fillRect(0, 101, 128, 27);

    int offset = 35;

    graphics.setClip(0, offset, 128, 66);
    paintTerrain(graphics, offset);
    graphics.setClip(0, 0, 128, 128);

    if((flags & 0xc) != 0 || phase >= 4)
    {
      graphics.setColor(((flags & 8) != 0) ? 0xff00ae9e : 0xff000000);
      shift = ((flags & 0x10) == 0) ? 0 : barCount;
     
      for(int bar = 0; bar < barWidths.length; bar++)
      {
        // barWidths is in 1/256 of 56 px: 256 gives 56 and 128 gives 28.
        int width = ((56 * barWidths[bar]) >> 8);

        if(phase >= 4)
        {
          shift = barCount;
          int halfWidth = width / 2;
          // Only bars with bar+shift ≤ 2 are drawn, 5, 3 and 1 px tall, centred in 7 px from y 66.
          int height = 5 - ((bar + shift) << 1);
          if(height >= 0)
          {
            graphics.fillRect(((128 - halfWidth) >> 1) - 64 + 15, 66 + ((7 - height) >> 1), halfWidth, height);
          }
        }
        else
        {
          int height = 5 - ((bar + shift) << 1);
          if(height >= 0)
          {
            graphics.fillRect((128 - width) >> 1, 66 + ((7 - height) >> 1), width, height);
          }
        }
      }
    }

    if((cellFeatures[currentCell] & 0x20) != 0)
    {
      graphics.setColor(0xff003300);
      // Scales 16-bit fractions to the area: a ropeEndX of 32768 gives x 64.
      graphics.drawLine(64, offset,  ((ropeEndX * 128) >> 16), 
        offset + ((ropeEndY * 66) >> 16));
    }

    paintRain(graphics, offset);

    int 
    type, 
    frame,
    x,
    y,
    sprite;

    boolean flipped;

    // Slots are 7 ints: flags (bit 0 visible, bit 1 flipped, 0x380 clip), sprite, type/frame, -,
    // x/y, a value passed to drawSprite. spriteSlots.length must leave every slot complete.
    for(int slot = 0; slot < spriteSlots.length; slot += 7)
    {
      if((spriteSlots[slot + 0] & 1) != 0)
      {
        type  = ((spriteSlots[slot + 2] >> 16) & 0xffff);
        frame = ((spriteSlots[slot + 2]      ) & 0xffff);
        x     = ((spriteSlots[slot + 4] >> 16) & 0xffff);
        y     = (spriteSlots[slot + 4] & 0xffff) + offset;
        sprite = spriteSlots[slot + 1];

        flipped = ((spriteSlots[slot + 0] & 2) != 0);

        if((spriteSlots[slot + 0] & 0x80) != 0)
        { 
          graphics.setClip(0, 0, 128, 70);
        }

        if((spriteSlots[slot + 0] & 0x100) != 0)
        { 
          graphics.setClip(0, offset + 16, 128, 66);
        }

        if((spriteSlots[slot + 0] & 0x200) != 0)
        { 
          graphics.setClip(0, offset + 46, 128, 66);
        }

        drawSprite(graphics, sprite, frameData[type][frame], 
          x, y, spriteSlots[slot + 5], flipped);

        // Restores the full clip only if one of the three clip bits changed it.
        if((spriteSlots[slot + 0] & 0x380) != 0)
        {
          graphics.setClip(0, 0, 128, 128);
        }

        if(sprite == 0)
        {   
          if((spriteSlots[0] & 0x70) != 0)
          {
            graphics.setColor(0xffffc51d);
            graphics.fillRect(17, 71, 95, 2);
          }   
        }
        else if(sprite == 7)
        {
          if((cellFeatures[currentCell] & 0x400) == 0)
          {
            obstacleGapPx = 13;
          }
          else
          {
            obstacleGapPx = 26;
          }

          // extra copies wrap around the right edge of the screen
          if((cellFeatures[currentCell] & 0x80) != 0)
          {
            // Wraps only past 128; exactly 128 is drawn at the edge.
            int copyX = (x + obstacleGapPx);
            if(copyX > 128)
            {
              copyX -= 128;
            }

            drawSprite(graphics, sprite, frameData[type][frame], copyX, y, spriteSlots[slot + 5], flipped);
          }
          else if ((cellFeatures[currentCell] & 0x100) != 0)
          {
            int copyX = (x + obstacleGapPx);
            if(copyX > 128)
            {
              copyX -= 128;
            }

            drawSprite(graphics, sprite, frameData[type][frame], copyX, y, spriteSlots[slot + 5], flipped);

            copyX += obstacleGapPx;  
            if(copyX > 128)
            {
              copyX -= 128;
            }

            drawSprite(graphics, sprite, frameData[type][frame], copyX, y, spriteSlots[slot + 5], flipped);
          }
        }
        else if(sprite == 6)
        {
          drawSprite(graphics, sprite, frameData[type][frame], x - 15, y, spriteSlots[slot + 5], flipped);
          drawSprite(graphics, sprite, frameData[type][frame], x + 15, y, spriteSlots[slot + 5], flipped);
        }
      }
    }

    if(phase <= 0)
    {
      drawScore(graphics, 25, 55, 19, scoreP, 0);

      graphics.setColor(0xffd6d6d6);

      int marks = livesP;
      if(marks == -1  && mode != 1)
      {
        marks = 2;
      }

      int markX = 6;
      for(int mark = 0; mark < marks; mark++)
      {
        graphics.fillRect(markX, 27,   1, 6);
        markX += 2;
      }

      // 83500 ms shows as 01:23, with each single digit padded by a separately drawn 0.
      int minutes = (playTime / 60000);
      int seconds = (playTime / 1000) % 60;

      drawScore(graphics, 25, 55, 27, seconds,  0);
      drawScore(graphics, 25, 31, 27, minutes,  0);

      if(seconds < 10)
      {
        drawScore(graphics, 25, 47, 27,  0 , 0);
      }

      if(minutes < 10)
      {
        drawScore(graphics, 25, 23, 27,  0 , 0);
      }

      int spriteId = animTable[50];
      spriteId = DataStore.spriteInfo[spriteId + 7];

      // Anchor 24 is Graphics.TOP | Graphics.RIGHT.
      graphics.drawImage(DataStore.spriteImages[spriteId][11], 
        39 - DataStore.spriteOffsets[spriteId][22], 27 + DataStore.spriteOffsets[spriteId][23], 24);
    }     

    if(phase > 0)
    {
      graphics.setColor(0xff000000);

      // The bar grows 1 px per 16 ms and is full at 25 px after 400 ms.
      if(phase > 1 || (endingTimer >> 4) >= 25)
      {
        graphics.fillRect(0, 0, 128, 25);
      }
      else
      {
        graphics.fillRect(0, 0, 128, endingTimer >> 4);
      }

      if(currentCell == 255)
      {
        drawSprite(graphics, 18, 0, 64, 72, 33, false);
      }

      if(phase == 2)
      {
        for(int p = 0; p < 56; p += 8)
        {
          drawSprite(graphics, particles[p + 0], 0, 64 + (particles[p + 6] >> 16), 
            72 + (particles[p + 7] >> 16), 33, false);
        }
      }
    }

    if(mode == 1)
    {
      drawSprite(graphics, 20, 0, 64, 64, 3, false);
    }

    // Drawn last so it lies over the whole scene.
    if(messageBoxState[2] != 0)
    {
      drawMessageBox(graphics, 26, 0, 0xff649228, 0);
    }
  }

  private void 
  paintTerrain(Graphics graphics, int y)
  {
    int
    flags = cellFeatures[currentCell],
    offset = y + 66;

    // Bands stack upward from the bottom of the clip; heights 4+15+9+7+31 = 66 fill it exactly.
    offset = fillBand(graphics, offset, 4, 0xffc85f24);
    offset = fillBand(graphics, offset, 15, 0xff000000);

    if((flags & 0x80000) != 0)
    {
      drawSprite(graphics, 10, 0, 112, offset, 17, false);
    }

    if((flags & 0x40000) != 0)
    {
      drawSprite(graphics, 10, 0, 15, offset, 17, false);
    }

    offset = fillBand(graphics, offset, 9, 0xffc85f24);

    if((flags & 0x3) != 0)
    {
      graphics.setColor(0xff000000);
      graphics.fillRect(60, offset, 8, 9);

      drawSprite(graphics, 11, 0, 64, offset + 9 + 15, 33, false);

      if((flags & 0x2) != 0)
      {
        graphics.fillRect(37, offset, 8, 9); 
        graphics.fillRect(83, offset, 8, 9); 
      }
    }

    offset = fillBand(graphics, offset, 7, 0xffffc51d);

    if((flags & 0x3) != 0)
    {
      graphics.setColor(0xff000000);
      graphics.fillRect(60, offset + 7 -2 -2, 8, 2);

      if((flags & 0x2) != 0)
      {
        graphics.fillRect(37, offset + 7 -2 -2, 8, 2); 
        graphics.fillRect(83, offset + 7 -2 -2, 8, 2); 
      }
    }

    offset = fillBand(graphics, offset, 31, 0xff649228);

    int 
    spacing,
    extra;

    spacing = ((flags >> 24) & 0xf);

    // Each step is 1724·128/65536 px; a spacing of 3 gives 10 px on each side of 64.
    drawSprite(graphics, 12, 0,  64 -  ((spacing * 1724 * 128) / 65536), offset, 17, false);
    drawSprite(graphics, 12, 0,  64 +  ((spacing * 1724 * 128) / 65536), offset, 17, false);

    // The mask undoes the sign extension of the arithmetic shift.
    extra = (( flags >> 28) & 0xf);

    spacing += extra;

    drawSprite(graphics, 12, 0,  64 -  ((spacing * 1724 * 128) / 65536), offset, 17, false);
    drawSprite(graphics, 12, 0,  64 +  ((spacing * 1724 * 128) / 65536), offset, 17, false);
  }

  private void 
  paintRain(Graphics graphics, int y)
  {
    int 
    x  = 0 - ((((cellFeatures[currentCell] >> 28) & 0xf) + ((cellFeatures[currentCell] >> 24) & 0xf)) * 1724 * 128) / 65536;

    // The step must be positive or this loop never ends.
    while(x < 128)
    {
      drawSprite(graphics, 13, 0, x, y, 20, false);
      x += (DataStore.spriteInfo[animTable[26] + 4] & 0xffff);
    }
  }

  // fills a full-width band of the given height ending at y and returns its top
  private static int 
  fillBand(Graphics graphics, int y, int height, int color)
  {
    y -= height;
    graphics.setColor(color);
    graphics.fillRect(0, y, 128, height);
    return y;
  }
 
  // series approximation on an angle in degrees, scaled by 1024
  private static int
  sineFixed(int angle)
  {
    // Folding into -180..180 keeps x small enough for the nine-term series to stay close.
    while(angle > 180)
    {
      angle -= 360;
    }

    while(angle < -180)
    {
      angle += 360;
    }

    int 
    x = (((angle * 143)  + 0) >> 3),  
    result = 0;

    int
    sign = 1,  
    term = x;

    // The loop adds only the odd-power terms with alternating sign, x - x^3/6 + x^5/120 and so on,
    // rescaling each term by >> 10; 90 degrees gives about 1024 and 0 gives 0.
    for(int n = 1; n < 10; n++)
    {
      if((n & 1) == 1)
      {
        result += (term * sign);
        sign = -sign;
      }

      term = ((term * x) / (n + 1)) >> 10;
    }

    return(result);
  }

  // series approximation on an angle in degrees, scaled by 1024
  private static int
  cosineFixed(int angle)
  {
    while(angle > 180)
    {
      angle -= 360;
    }

    while(angle < -180)
    {
      angle += 360;
    }

    int 
    x  = (((angle * 143)  + 0) >> 3),  
    result = 1024;

    int
    sign = 1,  
    term = x;

    // Starts at 1024 and adds only the even-power terms with alternating sign, 1 - x^2/2 + x^4/24
    // and so on; 0 degrees gives 1024 and 90 degrees gives about 0.
    for(int n = 1; n < 10; n++)
    {
      if((n & 1) == 1)
      {
        sign = -sign;
      }
      else
      {
        result += (term * sign);
      }

      term = ((term * x) / (n + 1)) >> 10;
    }

    return(result);
  }
 
  private static boolean 
  resetParticles()
  {
    for(int p = 0; p < 56; p += 8)
    {
      particles[p + 6] = 0x00000000;
      particles[p + 7] = 0x00000000;
      int 
      direction = 1;

      switch(direction)  
      { 
        case 1: direction = (DataStore.nextInt(180)) + 90; break;
      }

      particles[p + 4] = sineFixed(direction) * 64 + (sineFixed(direction)  * DataStore.nextInt(128));
      particles[p + 5] = cosineFixed(direction) * 64 * 2 + (cosineFixed(direction) * DataStore.nextInt(256));
      particles[p + 2] = 0x00000000;
      particles[p + 3] = 0x00008000;
      particles[p + 0] = 1 + DataStore.nextInt(4);
    }

    return(true);
  }
	public static int currentTune;
	public static int[][] spriteRows;
	public static byte[] spriteBytes;
	private int pendingState;

	private static final int CC_IMG = 0;
	private static final int CC_SW = 1;
	private static final int CC_SH = 2;
	private static final int CC_IW = 3;
	private static final int CC_IH = 4;
	private static final int CC_OX = 5;
	private static final int CC_OY = 6;
	private static final int CC_AX = 7;
	private static final int CC_AY = 8;
	private static final int CCB_IW = 12;
	private static final int CCB_IH = 13;
	private static final int CCB_AX = 16;
	private static final int CCB_AY = 17;
	private static final int VERSION = 3;
	
	/**
	 * Record "P" is one byte equal to VERSION, then 28 ints for spriteSlots, then 21 ints in the
	 * order read below, all big-endian: 197 bytes in all. A wrong version or a record too short to
	 * read falls back to the defaults, which also overwrite any fields read before the failure.
	 */
	private void loadGameP()
	{
		byte[] data;
		boolean loaded = false;
		if((data = DataStore.readRecord("P")) != null)
		{
			try
			{
				int offset = 0;
				if(data[offset++] == VERSION)
				{
					spriteSlots = new int [28];
					for(int j = 0; j < 28; j++)
					{
						spriteSlots[j] = GameCanvas.readInt(data, offset);
						offset += 4;
					}
					swingTimer = GameCanvas.readInt(data, offset);
					offset += 4;
					ropeEndX = GameCanvas.readInt(data, offset);
					offset += 4;
					ropeEndY = GameCanvas.readInt(data, offset);
					offset += 4;
					jumpSpeed = GameCanvas.readInt(data, offset);
					offset += 4;
					pitTimer = GameCanvas.readInt(data, offset);
					offset += 4;
					barCount = GameCanvas.readInt(data, offset);
					offset += 4;
					gateCycle = GameCanvas.readInt(data, offset);
					offset += 4;
					respawnDelay = GameCanvas.readInt(data, offset);
					offset += 4;
					obstacleGapPx = GameCanvas.readInt(data, offset);
					offset += 4;
					obstacleGap = GameCanvas.readInt(data, offset);
					offset += 4;
					guideDelay = GameCanvas.readInt(data, offset);
					offset += 4;
					endingTimer = GameCanvas.readInt(data, offset);
					offset += 4;
					phase = GameCanvas.readInt(data, offset);
					offset += 4;
					subState  = GameCanvas.readInt(data, offset);
					offset += 4;
					currentCell = GameCanvas.readInt(data, offset);
					offset += 4;
					cursor = GameCanvas.readInt(data, offset);
					offset += 4;
					frontierCell = GameCanvas.readInt(data, offset);
					offset += 4;
					scoreP = GameCanvas.readInt(data, offset);
					offset += 4;
					playTime = GameCanvas.readInt(data, offset);
					offset += 4;
					uncollectedMask = GameCanvas.readInt(data, offset);
					offset += 4;
					livesP = GameCanvas.readInt(data, offset);
					loaded = true;
				}
			}
			catch (Exception e) {}
		}
		if(!loaded)
		{
			spriteSlots = null;
			swingTimer = 1150;
			ropeEndX = 32768;
			ropeEndY = 24000;
			jumpSpeed = 0;
			pitTimer = 0;
			barCount = 0;
			gateCycle = 0;
			respawnDelay = -1;
			obstacleGapPx = 0;
			obstacleGap = 0;
			guideDelay = 14;
			endingTimer = 0;
			phase = 0;
			subState = 0;
			currentCell = 0;
			cursor = 0;
			frontierCell = 0;
			scoreP = 2000;
			playTime = 0;
			uncollectedMask = -1;
			livesP = -1;
		}
	}
	
	private void saveGameP()
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		try
		{
			// This byte must equal VERSION, and the writes below must keep the read order of
			// loadGameP. spriteSlots needs exactly 28 entries, because the reader expects that
			// many.
			out.writeByte(VERSION);
			for(int index = 0; index < spriteSlots.length; index++)
			{
				out.writeInt(spriteSlots[index]);
			}
			GameCanvas.writeInt(out, this.swingTimer);
			GameCanvas.writeInt(out, this.ropeEndX);
			GameCanvas.writeInt(out, this.ropeEndY);
			GameCanvas.writeInt(out, this.jumpSpeed);
			GameCanvas.writeInt(out, this.pitTimer);
			GameCanvas.writeInt(out, this.barCount);
			GameCanvas.writeInt(out, this.gateCycle);
			GameCanvas.writeInt(out, this.respawnDelay);
			GameCanvas.writeInt(out, this.obstacleGapPx);
			GameCanvas.writeInt(out, this.obstacleGap);
			GameCanvas.writeInt(out, this.guideDelay);
			GameCanvas.writeInt(out, this.endingTimer);
			GameCanvas.writeInt(out, this.phase);
			GameCanvas.writeInt(out, this.subState);
			GameCanvas.writeInt(out, this.currentCell);
			GameCanvas.writeInt(out, this.cursor);
			GameCanvas.writeInt(out, this.frontierCell);
			GameCanvas.writeInt(out, this.scoreP);
			GameCanvas.writeInt(out, this.playTime);
			GameCanvas.writeInt(out, this.uncollectedMask);
			GameCanvas.writeInt(out, this.livesP);
			
		} catch (Exception e) {}
		// The buffer is stored even if a write threw. A record too short to read makes
		// loadGameP use the defaults.
		this.store.writeRecord("P", buffer.toByteArray());
	}
	
	private void loadSpriteSheet(int[] spriteList, int sheet)
	{
		animTable = new int[spriteList.length];
		int[] entryTable = new int[0];
		if(sheet != -1)
		{
			spriteBytes = DataStore.loadBytes(sheet);
			int count = 0;
			if(sheet!=-1)
			{
				count = GameCanvas.readInt(spriteBytes,0);
			}
			int position = 4;
			entryTable = new int[count << 1];
			for(int entry = 0; entry < count; entry++)
			{
				entryTable[(entry << 1) + 0 ] = GameCanvas.readInt(spriteBytes, position);
				position += 4;
				entryTable[(entry << 1) + 1 ] = GameCanvas.readInt(spriteBytes, position);
				position += 4;
			}
			spriteRows = new int[spriteList.length][];
		}
		for(int index = 0; index < spriteList.length; index++)
		{
			int spriteId = spriteList[index];
			animTable[index] = spriteId;
			if(spriteId != -1)
			{
				DataStore.loadSprite(spriteId);
			}
			int found = -1;
			for(int pair = 0; pair < entryTable.length; pair += 2)
			{
				if(entryTable[pair] == spriteId)
				{
					found = pair;
					break;
				}
			}
			if(found!=-1)
			{
				int frames = DataStore.spriteInfo[spriteId + 5];
				spriteRows[index] = new int[frames];
				int rowOffset = entryTable[found + 1];
				for(int frame = 0; frame < frames; frame++)
				{
					int imageSet = DataStore.spriteInfo[spriteId + 7];
					Image image = DataStore.spriteImages[imageSet][frame];
					int rowBytes = image.getWidth() + 7 >> 3;
					spriteRows[index][frame] = rowOffset;
					rowOffset += rowBytes * image.getHeight();
				}
			}
			System.gc();
			try {
				sleepQuietly(1L);
			} catch (Exception e) {}
		}
	}
	
	private static void releaseSprites()
	{
		if(animTable != null)
		{
			for(int index = 0; index < animTable.length; index++)
			{
				if(animTable[index] > 0)
				{
					DataStore.releaseSprite(animTable[index],true);
				}
			}
		}
		animTable = null;
		spriteBytes = null;
		spriteRows = null;
	}
	
	// Returns 0 when the bounding boxes are apart, 1 when they overlap, 2 when the pixel masks touch
	private static int checkCollision(int srcIdx1, int frameIdx1, int posX1, int posY1, int anchor1, boolean flipH1, int srcIdx2, int frameIdx2, int posX2, int posY2, int anchor2, boolean flipH2)
	{
		// Sprite A's layout goes to spriteLayout[0..8] and sprite B's to spriteLayout[9..17], so each
		// CCB_ index equals its CC_ index plus 9.
		storeSpriteInfo(srcIdx1, frameIdx1, posX1, posY1, anchor1, flipH1, 0);
		storeSpriteInfo(srcIdx2, frameIdx2, posX2, posY2, anchor2, flipH2, 9);
		int widthA = spriteLayout[CC_IW];
		int widthB = spriteLayout[CCB_IW];
		int heightB = spriteLayout[CCB_IH];
		int bytesA = widthA + 7 >> 3;
		int bytesB = widthB + 7 >> 3;
		// Slots are addressed in pairs: srcIdx selects entry srcIdx * 2 of both animTable and
		// spriteRows.
		int offsetA = spriteRows[srcIdx1 << 1][frameIdx1];
		int offsetB = spriteRows[srcIdx2 << 1][frameIdx2];
		int leftA = spriteLayout[CC_AX];
		int rightA = leftA + spriteLayout[CC_IW] - 1;
		int topA = spriteLayout[CC_AY];
		int bottomA = topA + spriteLayout[CC_IH] - 1;
		int leftB = spriteLayout[CCB_AX];
		int rightB = leftB + spriteLayout[CCB_IW] - 1;
		int topB = spriteLayout[CCB_AY];
		int bottomB = topB + spriteLayout[CCB_IH] - 1;
		int result = 0;
		boolean overlap;
		// Bounding boxes are inclusive on all four edges, so boxes that share a single pixel
		// column still count as overlapping.
		if((leftA >= leftB || rightA >= leftB) && (leftA <= rightB || rightA <= rightB) && (topA >= topB || bottomA >= topB) && (topA <= bottomB || bottomA <= bottomB))
		{
			overlap = true;
		}
		else
		{
			overlap = false;
		}
		if(overlap)
		{
			result = 1;
			// B's row 0 lines up with A's row topB - topA. Rows of B above A give a negative index
			// and are skipped. The loop stops at A's bottom row or B's last row.
			int rowStart = topB - topA;
			int rowEnd = bottomA - topB + rowStart;
			// B's mask is aligned to A's by the difference of their right edges. A negative value
			// shifts the other way, filling with zeros.
			int shift = rightA - rightB;
			for(int row = 0; row <= rowEnd - rowStart && row < heightB; row++)
			{
				if(row + rowStart >= 0)
				{
					int rowA = (row + rowStart) * bytesA;
					int rowB = row * bytesB;
					long bitsA = 0L;
					long bitsB = 0L;
					for(int b = 0; b < bytesA; b++)
					{
						// Each mask row holds one bit per pixel in (width + 7) / 8 bytes, with the
						// first byte in the lowest bits. Only widths up to 64 pixels fit in the
						// long.
						bitsA |= (long)(spriteBytes[offsetA + rowA + b] & 255) << (b << 3);
					}
					for(int b = 0; b < bytesB; b++)
					{
						bitsB |= (long)(spriteBytes[offsetB + rowB + b] & 255) << (b << 3);
					}
					if(flipH1)
					{
						bitsA = reverseBits(bitsA, widthA);
					}
					if(flipH2)
					{
						bitsB = reverseBits(bitsB, widthB);
					}
					long shifted;
					if(shift > 0)
					{
						shifted = bitsB << shift;
					}
					else
					{
						shifted = bitsB >>> -shift;
					}
					if((bitsA & shifted) != 0L)
					{
						// There is no early exit: once the result is 2 it stays 2 while the
						// remaining rows are read.
						result = 2;
					}
				}
			}
		}
		return result;
	}
	
	private static long reverseBits(long value, int bits)
	{
		long result = 0L;
		for(int bit = bits; bit != 0;)
		{
			bit--;
			result |= (value & 1L) << bit;
			value >>= 1;
		}
		return result;
	}
	
	private static void storeSpriteInfo(int srcIdx, int frameIdx, int posX, int posY, int anchor, boolean flipH, int ccOff)
	{
		int spriteId = animTable[srcIdx << 1];
		int imageSet = DataStore.spriteInfo[spriteId + 7];
		// Word 4 packs the cell width in the low 16 bits and the height in the high 16.
		int cellW = DataStore.spriteInfo[spriteId + 4] & 65535;
		int cellH = DataStore.spriteInfo[spriteId + 4] >> 16 & 65535;
		Image image = DataStore.spriteImages[imageSet][frameIdx];
		int offX = DataStore.spriteOffsets[imageSet][frameIdx << 1];
		int offY = DataStore.spriteOffsets[imageSet][(frameIdx << 1) + 1];
		int alignX = 0;
		int alignY = 0;
		// 50 is VCENTER|TOP|BOTTOM and 13 is HCENTER|LEFT|RIGHT from Graphics. TOP and LEFT leave
		// a zero shift.
		switch(anchor & 50)
		{
		case 2:
			alignY = cellH >> 1;
			break;
		case 32:
			alignY = cellH;
			break;
		}
		switch(anchor & 13)
		{
		case 1:
			alignX = cellW >> 1;
			break;
		case 8:
			alignX = cellW;
			break;
		}
		int width = image.getWidth();
		int height = image.getHeight();
		if(flipH)
		{
			// Mirrors the offset within the cell: cellW 16, offX 2 and width 10 give 4.
			offX = cellW - offX - width;
		}
		spriteLayout[ccOff + CC_IMG] = imageSet;
		spriteLayout[ccOff + CC_SW] = cellW;
		spriteLayout[ccOff + CC_SH] = cellH;
		spriteLayout[ccOff + CC_IW] = width;
		spriteLayout[ccOff + CC_IH] = height;
		spriteLayout[ccOff + CC_OX] = offX;
		spriteLayout[ccOff + CC_OY] = offY;
		spriteLayout[ccOff + CC_AX] = posX + offX - alignX;
		spriteLayout[ccOff + CC_AY] = posY + offY - alignY;
	}
	
	private void drawSprite(Graphics graphics, int srcIdx, int frameIdx, int posX, int posY, int anchor, boolean flipH)
	{
		storeSpriteInfo(srcIdx, frameIdx, posX, posY, anchor, flipH, 0);
		// The position is already the top-left corner, hence TOP|LEFT.
		drawImageFlipped(graphics, DataStore.spriteImages[spriteLayout[CC_IMG]][frameIdx], spriteLayout[CC_AX], spriteLayout[CC_AY], 16|4, flipH);
	}
	
	private static int drawScore(Graphics graphics, int srcIdx, int posX, int posY, int score, int bgColor)
	{
		if(score < 0)
		{
			score = 0;
		}
		int spriteId = animTable[srcIdx << 1];
		int imageSet = DataStore.spriteInfo[spriteId + 7];
		int digitW = DataStore.spriteInfo[spriteId + 4] & 65535;
		int digitH = DataStore.spriteInfo[spriteId + 4] >> 16 & 65535;
		if(bgColor !=0)
		{
			graphics.setColor(bgColor);
			graphics.fillRect(posX - digitW * 6, posY, digitW * 6, digitH);
		}
		for(int digit = 0; digit < 6 && (digit == 0 || score != 0); digit++)
		{
			int glyph;
			if(score > 999999)
			{
				glyph = 10;
			}
			else
			{
				glyph = score % 10;
			}
			graphics.drawImage(DataStore.spriteImages[imageSet][glyph], posX, posY, 24);
			if(score < 999999)
			{
				score /= 10;
			}
			posX -= digitW+2;
		}
		return posX;
	}
	
	private static void clearCatchUp()
	{
		catchUpAllowed = false;
	}
	
	private void selectAndRefresh(int id)
	{
		setStateBits(id);
		enterRunPhase();
	}
	
	private void playJingle(int soundId)
	{
		if(soundId == -1)
		{
			pauseSounds();
		}
		else
		{
			playSound(0, soundId, 1, false);
		}
		currentTune = -1;
	}
	
	private void playTune(int soundId, boolean loop)
	{
		if(soundId == -1)
		{
			if(currentTune!=-1)
			{
				pauseSounds();
				currentTune = -1;
			}
		}
		else if(soundId != currentTune)
		{
			if(currentTune != -1)
			{
				pauseSounds();
			}
			// Only reached for a new soundId, so asking for the current one never restarts it.
			currentTune = soundId;
			playSound(0, currentTune, loop ? -1 : 1, false);
		}
	}
	
	private void wrapText(String text, int slot, int maxW)
	{
		if(measureText(text) <= maxW && text.indexOf('\n') == -1)
		{
			messages[slot] = new String[1];
			messages[slot][0] = replaceTilde(text);
			return;
		}
		char[] chars = text.toCharArray();
		int spaceWidth = charWidth(' ');
		// first pass counts the lines, second pass fills them
		for(int pass = 0; pass < 2; pass++)
		{
			int lineCount = 0;
			int lineStart = 0;
			int wordWidth = 0;
			int wordLength = 0;
			int lineWidth = 0;
			for(int pos = 0; pos < chars.length; pos++)
			{
				if(chars[pos] != ' '&&chars[pos] != '\n')
				{
					if(chars[pos] == '~')
					{
						wordWidth += spaceWidth;
					}
					else
					{
						wordWidth += charWidth(chars[pos]);
					}
					wordLength++;
				}
				if(pos == chars.length - 1 || chars[pos] == ' '|| chars[pos]=='\n')
				{
					// Each word is charged one extra space width, so a line breaks slightly before
					// maxW.
					if(lineWidth + wordWidth + spaceWidth > maxW)
					{
						int breakAt = pos - wordLength + (pos == chars.length - 1 ? 1 : 0);
						if(lineWidth != 0)
						{
							if(pass == 1)
							{
								// The - 1 drops the space before the word that moves to the next
								// line.
								messages[slot][lineCount] = new String(chars, lineStart, breakAt - 1 - lineStart);
							}
							lineCount++;
						}
						lineStart = breakAt;
						lineWidth = 0;
					}
					else
					{
						lineWidth += spaceWidth;
					} 
					lineWidth += wordWidth;
					wordWidth = 0;
					wordLength = 0;
					if(pos == chars.length - 1 || chars[pos] == '\n')
					{
						if(pass == 1)
						{
							messages[slot][lineCount] = new String(chars, lineStart,pos - lineStart + (pos == chars.length - 1 ? 1 : 0));
						}
						lineStart = pos + 1;
						lineCount++;
						lineWidth = 0;
					}
				}
			}
			if(pass == 0)
			{
				messages[slot] = new String[lineCount];
			}
		}
		for(int line = 0; line < messages[slot].length; line++)
		{
			messages[slot][line] = replaceTilde(messages[slot][line]);
		}
	}
	
	private static String replaceTilde(String text)
	{
		String replaced;
		for(; text.indexOf('~') != -1; text = replaced)
		{
			String replacement = " ";
			String token = "~";
			int index;
			if((index = text.indexOf(token))==-1)
			{
				replaced = text;
			}
			else 
			{
				String result = text.substring(0, index) + replacement;
				if(index != text.length() - token.length())
				{
					result += text.substring(index + token.length());
				}
				replaced = result;
			}
		}
		return text;
	}
	
	private static int measureText(String text)
	{
		return font.stringWidth(text);
	}
	
	private static int charWidth(char ch)
	{
		return font.charWidth(ch);
	}
	
	private static void drawText(Graphics graphics, String text, int posX, int posY, int anchor)
	{
		// Skips lines lying wholly above or below a 128-pixel-high area. -1 draws white, since
		// setColor ignores the high byte.
		if(posY + lineHeight < 0|| posY > 128)
		{
			return;
		}
		else
		{
			graphics.setColor(-1);
			graphics.drawString(text, posX, posY, anchor);
			return;
		}
	}
	
	private void drawFrame(Graphics graphics, int posX, int posY, int height, int width, int spriteIdx, int color)
	{
		graphics.setColor(color);
		graphics.fillRect(posX, posY, width, height);
		drawSprite(graphics, spriteIdx, 0, posX, posY, 32|8, false);
		drawSprite(graphics, spriteIdx, 1, posX + width, posY, 32|4, false);
		drawSprite(graphics, spriteIdx, 2, posX, posY + height, 8|16, false);
		drawSprite(graphics, spriteIdx, 3, posX + width, posY + height, 4|16, false);
		graphics.setColor(-2067405);
		graphics.fillRect(posX, posY - 2 - 2 - 3, width, 2);
		graphics.fillRect(posX, posY + height + 2 + 3, width, 2);
		graphics.fillRect(posX - 2 - 2 - 3, posY, 2, height);
		graphics.fillRect(posX + width + 2 + 3, posY, 2, height);
		graphics.setColor(-1726975);
		graphics.fillRect(posX, posY - 2 - 3, width, 2);
		graphics.fillRect(posX, posY + height + 3, width, 2);
		graphics.fillRect(posX - 2 - 3, posY, 2, height);
		graphics.fillRect(posX + width + 3, posY, 2, height);
		graphics.setColor(-658721);
		graphics.fillRect(posX, posY - 3, width, 3);
		graphics.fillRect(posX, posY + height, width, 3);
		graphics.fillRect(posX - 3, posY, 3, height);
		graphics.fillRect(posX + width, posY, 3, height);
	}
	
	private void drawMessageBox(Graphics graphics, int spriteIdx, int slot, int color, int frameIdx)
	{
		int textHeight = messages[slot].length * (lineHeight + 1) + 4;
		int scale = messageBoxState[1];
		// While closing, the scale also climbs to 65536, so it is inverted here to make the box
		// shrink.
		if((messageBoxState[2] & 0x2) != 0)
		{
			scale= 65536 - scale;
		}
		// For example, a scale of 32768 gives a box 56 pixels wide, centered on the 128-pixel
		// width around y = 55.
		int boxWidth = 112 * scale >> 16;
		int boxHeight = (textHeight * scale) >> 16;
		int boxX = 128 - boxWidth >> 1;
		int boxY = 55 - (boxHeight >> 1);
		graphics.setClip(0, 0, 128, 128);
		drawFrame(graphics, boxX, boxY, boxHeight, boxWidth, spriteIdx, color);
		// Text is drawn only while flags 1 and 4 are both set.
		if((messageBoxState[2] & 5) == 5)
		{
			int lineY = 55 - (messages[slot].length * (lineHeight + 1) >> 1);
			for(int line = 0; line < messages[slot].length; line++)
			{
				drawText(graphics, messages[slot][line], 128 >> 1, lineY, 17);
				lineY += lineHeight + 1;
			}
		}
	}
	
	private static boolean updateTransition()
	{
		if(messageBoxState[2] != 0 && (messageBoxState[2] & 4) == 0)
		{
			// Velocity grows by 6144 per call. The first call moves the scale by 6144 * 50 >> 8 =
			// 1200.
			messageBoxState[0] += 6144;
			messageBoxState[1] += (messageBoxState[0] * 50) >> 8;
			if(messageBoxState[1] > 65536)
			{
				// An overshoot bounces back with the velocity reversed and damped to 70/256. Once
				// the next step would be below 65536, the motion stops at exactly 65536.
				messageBoxState[0] = -((messageBoxState[0] * 70) >> 8);
				messageBoxState[1] = 65536;
				if(Math.abs(messageBoxState[0] * 50) < 65536)
				{
					messageBoxState[0] = 0;
					messageBoxState[1] = 65536;
					messageBoxState[2] |= 4;
					return true;
				}
			}
			return false;
		}
		return true;
	}
	
	private boolean updateMessageBox(long elapsed, int msgKey, int openDelay, int showTime, boolean confirm)
	{
		boolean settled;
		if((settled = updateTransition()) && (messageBoxState[2] & 8) != 0)
		{
			messageBoxState[3] = (messageBoxState[2] = 0);
			return true;
		}
		else
		{
			if(settled&&(messageBoxState[2] & 6) == 6)
			{
				messageBoxState[3] = (messageBoxState[2] = 0); 
				return false;
			}
			else
			{	
				messageBoxState[3] += (int) elapsed;
				if(messageBoxState[3] > openDelay + showTime&&(messageBoxState[2] & 5) == 5)
				{
					messageBoxState[0] = 0;
					messageBoxState[1] = 0;
					messageBoxState[2] = 2;
					return false;
				}
				else
				{
					if(messageBoxState[3] > openDelay&&(messageBoxState[2] == 0||(messageBoxState[2] & 6) == 6))
					{
						wrapText(lookupString(msgKey), 0, 110);
						messageBoxState[0] = 0;
						messageBoxState[1] = 0;
						messageBoxState[2] = 1;
						return false;
					}
					if(confirm)
					{
						messageBoxState[3]=0;
						// Confirm is ignored while a close is still moving.
						if((messageBoxState[2] & 6) != 2)
						{
							if((messageBoxState[2] & 5) == 1)
							{
								// Confirm during opening turns into a close from the same size,
								// because drawing uses 65536 minus the scale while flag 2 is set.
								messageBoxState[1] = 65536 - messageBoxState[1];
								messageBoxState[2] |= 10;
							}
							else if(messageBoxState[2] == 0)
							{
								messageBoxState[3] = (messageBoxState[2] = 0);
								return true;
							}
							else
							{
								messageBoxState[0] = 0;
								messageBoxState[1] = 0;
								messageBoxState[2] = 2;
								messageBoxState[2] |= 8;
							}
						}
					}
				}
				return false;
			}
		}
	}
	
	private static int readInt(byte[] array, int offset)
	{
		return ((array[offset] & 255) << 24) +
				(((array[offset + 1] & 255) << 16) +
						((array[offset + 2] & 255) << 8) +
						(array[offset + 3] & 255));
	}
	
	private static void writeInt(OutputStream stream, int value) throws IOException
	{
		stream.write(value >> 24 & 255);
		stream.write(value >> 16 & 255);
		stream.write(value >> 8 & 255);
		stream.write(value & 255);
	}
	
	private static int [] readIntArray(byte[] array, int offset, int[] results)
	{
		int count = readInt(array, offset);
		offset += 4;
		if(results == null)
		{
			results = new int[count];
		}
		for(int index = 0; index < results.length; index++)
		{
			results[index] = readInt(array, offset);
			offset += 4;
		}
		return results;
	}
	
	private void setKeysEnabled(boolean enabled)
	{
		if(keysEnabled == enabled)
		{
			return;
		}
		keysEnabled = enabled;
	}
	
	private void initGame()
	{
		DataStore.setLoadState(1);
		cheatCount = 0;
		cheatCodes = new int[10];
		cheatCodes[cheatCount++] = 5384068;
		cheatCodes[cheatCount++] = 337718;
		cheatCodes[cheatCount++] = 488323;
		cheatCodes[cheatCount++] = 492419;
		pendingState = 0;
		busy = false;
		loaderPending = false;
		menuTable = DataStore.loadMenuTable(162);
		// resetState clears keysEnabled, so setKeysEnabled(true) must come after it.
		resetState();
		setKeysEnabled(true);
	}
	
	private void resetState()
	{
		setKeysEnabled(false);
		if(commandQueue == null)
		{
			commandQueue = new int[12];
		}
		else
		{
			for(int index = 0; index < commandQueue.length; index++)
			{
				commandQueue[index] = 0;
			}
		}
	}
	
	public final void commandAction(Command command, Displayable screen)
	{
	}
	
	private int reopenNode(int node, int selection)
	{
		this.openNode(node);
		this.selectedItem = selection;
		return node;
	}
	
	private void popState()
	{
		// Needs at least two entries. Depth drops by two, and the lower entry is reopened with its
		// stored state.
		if(historyDepth > 1)
		{
			historyDepth--;
			historyDepth--;
			this.reopenNode(nodeStack[historyDepth], selectionStack[historyDepth]);
		}
	}
	
	private void clearStack()
	{
		historyDepth = 0;
	}
	
	private void chooseItem(int idx)
	{
		// Bit 4096 of currentNode[1] stops the choice from being remembered. Items start at index
		// 4, four ints each, and the fourth is the command.
		if((currentNode[1]&4096) == 0)
		{
			this.selectionStack[historyDepth - 1] = idx;
		}
		this.dispatchCommand(currentNode[4 + idx * 4 + 3]);
	}
	
	private void playSound(int kind, int soundId, int loopMode, boolean held)
	{
		this.playSoundEffect(kind, soundId, loopMode, held, volume);
	}
	public int                          prevState;
	private int                         loadTarget;
	public int                          frameDelay;
	private static int[]                crcTable;

	private void playSoundEffect(int kind, int soundId, int loops, boolean held, int volume) {
		// Kind 0 needs sound effects enabled, higher kinds need music; nothing plays while hidden.
		if (kind == 0 && !store.soundEnabled || kind >= 1 && !store.musicEnabled
			|| !store.soundEnabled && !store.musicEnabled || hidden) return;
		try {
			int index = loadSound(soundId);
			// Held slots are released once playback reports state 1, and reloaded on next use.
			releaseOnStop[index] = held;
			try {
				// Volume is a percentage scaled to 0..255; 50 gives 127.
				sounds[index].setGain(volume * 255 / 100);
			} catch (Exception ex) {
			}

			sounds[index].play(loops < 0 ? 0 : loops);
		} catch (Exception ex) {
		}
	}

	public final void soundStateChanged(Sound sound, int state) {
		if (state == 1) {
			int index;
			for (index = 0; index < sounds.length && sounds[index] != sound; ++index) {
				;
			}

			if (index < sounds.length && releaseOnStop[index]) {
				releaseOnStop[index] = false;
				releaseSound(soundIds[index]);
			}
		}
	}

	private int findSoundSlot(int soundId) {
		int index;
		for (index = 0; index < soundIds.length && soundIds[index] != soundId; ++index) {
			;
		}

		if (index < soundIds.length) return index;
		return -1;
	}

	private int loadSound(int soundId) throws Exception {
		int slot;
		if ((slot = this.findSoundSlot(soundId)) == -1) {
			// New ids take the next slot in order; slots are never handed back, only their Sound
			// released.
			slot = this.nextSoundSlot++;
			this.soundIds[slot] = (short) soundId;
		} else {
			if (this.sounds[slot] != null) return slot;
		}

		byte[] data;
		int format;
		if ((data = DataStore.loadSoundBytes(soundId)) == null) {
			// Tried in order; index 1 has no name and is skipped, so format ends as 0 or 2.
			String[] fmts = new String[]{"ott", null, "wav"};

			for (format = 0; format < fmts.length; ++format) {
				if (fmts[format] != null) data = DataStore.readFile(DataStore.soundFileName(soundId, fmts[format]));
				if (data != null) break;
			}

			if (data == null) throw new IOException();
		} else format = DataStore.soundFormat() - 2;

		if (this.sounds[slot] == null) {
			if (format == 0) this.sounds[slot] = new Sound(data, 1);

			if (format == 2) this.sounds[slot] = new Sound(data, 5);

			this.sounds[slot].setSoundListener(this);
		} else {
			if (format == 0) this.sounds[slot].init(data, 1);

			if (format == 2) this.sounds[slot].init(data, 5);
		}

		return slot;
	}

	private void releaseSound(int soundId) {
		int index;
		if ((index = this.findSoundSlot(soundId)) != -1) try {
			this.sounds[index].release();
			this.sounds[index] = null;
		} catch (Exception ex) {
		}
	}

	public final void releaseAllSounds() {
		for (int i = 0; i < soundIds.length; ++i) {
			// Id 0 marks an unused slot.
			if (soundIds[i] != 0) releaseSound(soundIds[i]);
		}

	}

	public final void stopAllSounds() {
		try {
			for (int i = 0; i < sounds.length; ++i) {
				if (sounds[i] != null) sounds[i].stop();
			}
		} catch (Exception ex) {
		}
	}

	public final void pauseSounds() {
		stopAllSounds();
	}

	public final void startMusicThread() {
		if (DataStore.workerThread == null) {
			DataStore.workerThread = new Thread(this);
			DataStore.workerThread.setPriority(1);
			DataStore.workerThread.start();
		}
	}

	public static void stopMusicThread() {
		// The worker loop exits at its next check.
		DataStore.workerThread = null;
	}

	/**
	 * Runs on two threads: the worker loops ticking and painting; any other thread is the loader
	 * started for a state change.
	 */
	public final void run() {
		if (Thread.currentThread() == DataStore.workerThread) {
			this.lastTimeMillis = System.currentTimeMillis();

			while (DataStore.workerThread != null) {
				long now;
				// Elapsed time is cut to int; a negative step or one of 500 ms or more skips logic
				// for that frame but still repaints.
				long elapsed = (int) ((now = System.currentTimeMillis()) - this.lastTimeMillis);
				this.lastTimeMillis = now;
				this.elapsedMillis += elapsed;
				// A pending state commits only once no loader is alive; a queued loader starts
				// only after the commit, so it sees the new state.
				if (!this.isLoaderRunning() && this.busy) {
					this.prevState = this.currentState;
					this.currentState = this.pendingState;
					this.pendingState = 0;
					this.busy = false;
					this.finishTransition(this.prevState, this.currentState);
					if (this.loaderPending) {
						this.loaderPending = false;
						this.loaderThread.start();
					}
				}

				// Bits in keysReleased are cleared from the held mask and keysTriggered is read once and
				// reset, so each trigger is handled in one frame.
				this.keysHeld &= this.keysReleased ^ -1L;
				this.keysReleased = 0L;
				// After hideNotify, frames stop until requestPauseMenu returns true.
				if (this.paused && this.requestPauseMenu()) this.paused = false;
				else {
					if (elapsed >= 0L && elapsed < 500L) try {
						long keys = this.keysHeld;
						long trigger = this.keysTriggered;
						this.keysTriggered = 0L;
						// A handled key skips this frame's tick and repaint.
						if (this.processKeyState(trigger)) continue;

						if (!this.hidden) this.accumulateTicks(elapsed, this.currentState, keys, trigger);
					} catch (Exception ex) {
						continue;
					}

					if (!this.hidden) this.repaintCanvas();
				}
			}
		} else {
			this.paused = false;
			try {
				this.changeState(this.loadTarget);
			} catch (IOException e) {
			}
			// A stop requested during loading ends the thread without restarting the game state.
			if (this.exitRequested) {
				this.exitRequested = false;
				return;
			}

			this.frameDelay = 100;
			this.loaderThread = null;
			this.enterRunPhase();
		}
	}

	private boolean processKeyState(long keys) {
		if ((keys & 16384L) != 0L && this.keysEnabled) return this.activateSoftKey(0);
		else if ((keys & 32768L) != 0L && this.keysEnabled) return this.activateSoftKey(1);
		else return false;
	}

	private static void sleepQuietly(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception ex) {
		}
	}

	private void setFrameDelay(int delay) {
		this.frameDelay = delay;
		// The worker repaints every frame itself, so only other threads repaint here.
		if (Thread.currentThread() != DataStore.workerThread) this.repaintCanvas();
	}

	public final void setPendingState(int state) {
		if ((this.currentState & '\uffff') != (state & '\uffff')) this.resetState();
		// Moving on while busy first makes the still-pending state current, so it is not dropped.
		if (this.busy) this.currentState = this.prevState = this.pendingState;
		// Top four bits equal to 1 mark the loading state set by startLoader; leaving it stops the
		// loader.
		if ((this.currentState & -268435456) == 268435456) this.stopLoader();
		this.pendingState = state;
		this.busy = true;
		clearCatchUp();
	}

	private void setStateBits(int bits) {

		if (this.busy) this.currentState = this.prevState = this.pendingState;
		// Keeps all bits above the low 12 and replaces those 12.
		this.setPendingState(this.currentState & -4096 | bits);
	}

	private final void setHighBits(int bits) {
		if (this.busy) this.currentState = this.prevState = this.pendingState;
		else this.prevState = this.currentState;
		// Keeps the low 28 bits and replaces the top four.
		this.setPendingState(this.currentState & 268435455 | bits);
	}

	private void enterRunPhase() {
		this.clearKeyState();
		this.setHighBits(536870912);
	}

	private int getKeyMask(int key) {
		int mask = 0;
		int[] codes = this.keyCodeMap;
		int[] masks = bitMasks;

		// One key code may set several bits; entry i maps to bit i, so at most 26 codes.
		for (int i = codes.length - 1; i >= 0; --i) {
			if (key == codes[i]) mask |= masks[i];
		}

		return mask;
	}

	private void clearKeyState() {
		this.keysReleased = this.keysTriggered = this.keysHeld = 0L;
	}

	private void shutdown() {
		this.musicStarted = false;
		this.setKeysEnabled(false);
		this.store.destroyApp(true);
	}

	public final void showNotify() {
		this.hidden = false;
	}

	public final void hideNotify() {
		if (!this.hidden) {
			this.hidden = true;
			this.pauseSounds();
			this.paused = true;
		}
	}

	private void startLoader(int target) {
		synchronized (this.loaderLock) {
			if (this.exitRequested) return;

			this.loadTarget = target;
			this.frameDelay = 0;
			this.setHighBits(268435456);
			// Only created here; the worker starts it after the transition commits.
			this.loaderThread = new Thread(this);
			this.loaderThread.setPriority(5);
			this.loaderPending = true;
		}
	}

	private void stopLoader() {
		synchronized (this.loaderLock) {
			// A running loader is told to stop; one not yet started is cancelled by clearing
			// loaderPending.
			if (this.isLoaderRunning()) this.exitRequested = true;

			this.loaderPending = false;
		}
	}

	private boolean isLoaderRunning() {
		if (this.loaderThread != null && this.loaderThread.isAlive()) return true;
		else return false;
	}

	private String lookupString(int id) {
		return this.store.getString(id);
	}

	/**
	 * Reflected CRC-32 with its table built on first use; covers data[start - len] up to
	 * data[start - 1].
	 */
	private static int crc32(byte[] data, int start, int len) {
		int crc = -1;
		if (crcTable == null) {
			crcTable = new int[256];

			for (int n = 0; n < 256; ++n) {
				int c = n;

				for (int k = 0; k < 8; ++k) {
					if ((c & 1) == 1) c = -306674912 ^ c >>> 1;
					else c >>>= 1;
				}

				crcTable[n] = c;
			}
		}

		for (int i = start - len; i < start; ++i) {
			crc = crcTable[(crc ^ data[i]) & 255] ^ crc >>> 8;
		}

		return crc ^ -1;
	}

	/**
	 * Big-endian; returns offset + 4.
	 */
	private static int writeInt(byte[] arr, int offset, int value) {
		arr[offset++] = (byte) (value >> 24);
		arr[offset++] = (byte) (value >> 16);
		arr[offset++] = (byte) (value >> 8);
		arr[offset++] = (byte) value;
		return offset;
	}

	public final int getHeight() {
		return 128;
	}

	private void repaintCanvas() {
		this.repaint();
		this.serviceRepaints();
	}

	public final void paint(Graphics graphics) {
		try {
			this.paintScreen(graphics, this.currentState);
		} catch (Exception ex) {
		}
	}

	private void vibrate(long durationMillis) {
		try {
			if (!this.store.vibrationEnabled) return;

			DeviceControl.startVibra(50, durationMillis);
		} catch (Exception ex) {
		}
	}

	// Builds an indexed-colour PNG in memory: header, PLTE, tRNS, IDAT (stored deflate blocks) and the trailing chunk.
	public static Image createPng(
		int width, int height, int bitDepth, byte[] pixelData, int dataLen, byte[] palette, int alpha, int flags) {
		// Bytes per packed row, rounded up; e.g. width 10 at bit depth 4 gives (40 + 7) >> 3 = 5.
		int rowBytes = (width * bitDepth + 7) >> 3;
		// With flag bit 1 set, pixelData is already IDAT content and dataLen is used unchanged;
		// otherwise every row gains a filter byte.
		int uncompressedSize = (flags & 1) != 0 ? dataLen : (rowBytes + 1) * height;
		// Largest whole number of filtered rows within 64000 bytes, so no stored block splits a
		// row and each stays under the 65535-byte stored limit; rowBytes 5 gives 64000 / 6 * 6 =
		// 63996.
		int deflateBlockSize = 64000 / (rowBytes + 1) * (rowBytes + 1);
		int paletteEntries = palette.length / 3;
		// Sized exactly: 33 for signature and header chunk, 12 per chunk for length, type and CRC,
		// 6 for zlib header and Adler-32, and 5 per stored block.
		byte[] outputBuffer = new byte
			[33 + (12 + palette.length) + (12 + paletteEntries) + (18 + 5 * ((uncompressedSize + deflateBlockSize - 1) / deflateBlockSize) + uncompressedSize)
				+ 12];

		System.arraycopy(pngBytes, 0, outputBuffer, 0, 29);
		// Only the low 16 bits of width and height are written; the upper header bytes stay as
		// copied.
		outputBuffer[18] = (byte) (width >> 8);
		outputBuffer[19] = (byte) width;
		outputBuffer[22] = (byte) (height >> 8);
		outputBuffer[23] = (byte) height;
		outputBuffer[24] = (byte) bitDepth;

		// crc32 covers the len bytes ending just before start, here the header's type and 13 data
		// bytes; the next chunk's length and type follow.
		int positionAfterIHDR = writeInt(outputBuffer, writeInt(outputBuffer, writeInt
			(outputBuffer, 29, crc32(outputBuffer, 29, 17)), palette.length), 1347179589);
		System.arraycopy(palette, 0, outputBuffer, positionAfterIHDR, palette.length);
		int positionAfterPLTE = positionAfterIHDR + palette.length;
		int currentPos = writeInt(outputBuffer, writeInt(outputBuffer, writeInt
			(outputBuffer, positionAfterPLTE, crc32(outputBuffer, positionAfterPLTE, palette.length + 4)), paletteEntries), 1951551059);

		// Flag bit 4 makes palette entry 0 fully transparent; every other entry gets the given
		// alpha.
		if ((flags & 4) != 0) outputBuffer[currentPos++] = 0;
		else outputBuffer[currentPos++] = (byte) alpha;

		for (int i = 1; i < paletteEntries; ++i) {
			outputBuffer[currentPos++] = (byte) alpha;
		}

		int positionAfterPalette =
			writeInt(outputBuffer, currentPos, crc32(outputBuffer, currentPos, paletteEntries + 4));
		int positionAfterIDAT;
		if ((flags & 1) != 0) {
			int dataStartPos = writeInt(outputBuffer, writeInt(outputBuffer, positionAfterPalette, dataLen), 1229209940);

			System.arraycopy(pixelData, 0, outputBuffer, dataStartPos, dataLen);
			positionAfterIDAT = writeInt(outputBuffer, dataStartPos + dataLen,
				crc32(outputBuffer, dataStartPos + dataLen, 4 + uncompressedSize));
		} else {
			int idatChunkStart = writeInt(outputBuffer, writeInt(outputBuffer, positionAfterPalette,
				uncompressedSize + 6 + 5 * ((uncompressedSize + deflateBlockSize - 1) / deflateBlockSize)), 1229209940);
			int idatDataPos = idatChunkStart;

			outputBuffer[idatDataPos++] = 120;
			outputBuffer[idatDataPos++] = -38;

			int offset;
			for (offset = 0; offset < uncompressedSize; offset += deflateBlockSize) {
				int blockSize;
				if ((blockSize = uncompressedSize - offset) > deflateBlockSize) blockSize = deflateBlockSize;

				// Stored block header: final flag on the last block only, then length and its
				// ones' complement, both little-endian.
				outputBuffer[idatDataPos++] = (byte) (blockSize + offset == uncompressedSize ? 1 : 0);
				outputBuffer[idatDataPos++] = (byte) blockSize;
				outputBuffer[idatDataPos++] = (byte) (blockSize >> 8);
				outputBuffer[idatDataPos++] = (byte) ~blockSize;
				outputBuffer[idatDataPos++] = (byte) (~blockSize >> 8);

				for (int y = offset / (rowBytes + 1); y < (offset + blockSize) / (rowBytes + 1); ++y) {
					// Filter byte 0 before each row; pixelData rows are packed back to back,
					// rowBytes each.
					outputBuffer[idatDataPos++] = 0;
					System.arraycopy(pixelData, y * rowBytes, outputBuffer, idatDataPos, rowBytes);
					idatDataPos += rowBytes;
				}
			}

			// Adler-32 over the stored data, skipping the 5-byte block headers
			int endPos = idatDataPos;
			// Payload plus the headers between blocks, so the sum starts right after the first
			// block header; after each full block the next 5 header bytes are skipped.
			int totalDeflateSize = uncompressedSize + 5 * ((uncompressedSize - 1) / deflateBlockSize);
			int sum1 = 1;
			int sum2 = 0;
			int remainingInBlock = deflateBlockSize;

			for (int pos = idatDataPos - totalDeflateSize; pos < endPos; ++pos) {
				sum1 = (sum1 + (outputBuffer[pos] & 255)) % 65521;
				sum2 = (sum2 + sum1) % 65521;
				if (--remainingInBlock == 0) {
					pos += 5;
					remainingInBlock = deflateBlockSize;
				}
			}

			int adlerEnd = writeInt(outputBuffer, endPos, (sum2 << 16) + sum1);
			// CRC spans the type plus data: 4 + uncompressedSize + 6 + 5 per block, since ceil(n /
			// B) equals (n - 1) / B + 1 for n > 0.
			positionAfterIDAT = writeInt(outputBuffer, adlerEnd,
				crc32(outputBuffer, adlerEnd, 15 + uncompressedSize + 5 * ((uncompressedSize - 1) / deflateBlockSize)));
		}

		// The closing 12 bytes come from the same template, right after its 29 header bytes.
		System.arraycopy(pngBytes, 29, outputBuffer, positionAfterIDAT, 12);
		return Image.createImage(outputBuffer, 0, outputBuffer.length);
	}
}
