import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements SoundListener, Runnable, CommandListener {
	public static int                   frameCount;
	public static boolean               paused2;
	public static boolean               soundOn;
	public static boolean               gameFlag;
	public static int                   frameCounter2;
	public static int                   coins3;
	public static short[]               nodeTable;
	public static Image                 bgImage;
	public static Image                 fontImage;
	public static int[]                 colorTable;
	public static Image                 backBuffer;
	public static int                   fps;
	public int                          activeSlot;
	public static int                   bgColor;
	public static int                   bgColorBottom;
	public static int                   bgColorMid;
	public static int[]                 entities;
	public static final int[]           animState;
	public static int[]                 enemyCounts;
	public static Image                 barImage;
	public static int                   invulnerableTimer;
	public static int                   boardY;
	public static int                   cursorY;
	public static int                   lastX;
	public static int                   combo;
	public static int                   difficultyPoints;
	public static int                   lives;
	public static String[][]            messages;
	public static String                resultText;
	public static byte                  resultFlags;
	public Sound[]                      sounds;
	public short[]                      soundIds;
	public boolean[]                    keyDown;
	public short                        musicTrack;
	public int                          prevState;
	private long                        lastTimeMillis;
	public long                         elapsedMillis;
	public boolean                      musicStarted;
	public boolean                      paused;
	public boolean                      hidden;
	private int                         loadTarget;
	public Thread                       gameThread;
	public Object                       loaderLock;
	public boolean                      loaderPending;
	private int                         frameSkip;
	private boolean                     busy;
	private static final int[]          bitMasks        =
		{ 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576,
			2097152, 4194304, 8388608, 16777216, 33554432 };
	private int[]                       keyCodes2;
	public long                         elapsedA;
	public long                         elapsedB;
	public long                         elapsedC;
	public int                          clickDelay;
	public boolean                      keysEnabled;
	public boolean                      exitRequested;
	private static int[]                crcTable;
	public int                          currentState;
	public DataStore                  dataStore;

	private void playSoundEffect(int kind, int soundId, int loops, boolean held, int volume) {
		// Kind 0 needs sound effects enabled, higher kinds need music; nothing plays while hidden.
		if (kind == 0 && !dataStore.soundEnabled || kind >= 1 && !dataStore.musicEnabled
			|| !dataStore.soundEnabled && !dataStore.musicEnabled || hidden) return;
		try {
			int index = loadSound(soundId);
			// Held slots are released once playback reports state 1, and reloaded on next use.
			keyDown[index] = held;
			try {
				// Volume is a percentage scaled to 0..255; 50 gives 127.
				sounds[index].setGain(volume * 255 / 100);
			} catch (Exception ex) {
			}

			sounds[index].play(loops < 0 ? 0 : loops);
		} catch (Exception ex) {
		}
	}

	public final void soundStateChanged(Sound sound2, int state) {
		if (state == 1) {
			int index;
			for (index = 0; index < sounds.length && sounds[index] != sound2; ++index) {
				;
			}

			if (index < sounds.length && keyDown[index]) {
				keyDown[index] = false;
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
			slot = this.musicTrack++;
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
					this.currentState = this.frameSkip;
					this.frameSkip = 0;
					this.busy = false;
					this.finishTransition(this.prevState, this.currentState);
					if (this.loaderPending) {
						this.loaderPending = false;
						this.gameThread.start();
					}
				}

				// Bits in elapsedB are cleared from the held mask and elapsedC is read once and
				// reset, so each trigger is handled in one frame.
				this.elapsedA &= this.elapsedB ^ -1L;
				this.elapsedB = 0L;
				// After hideNotify, frames stop until advanceStage returns true.
				if (this.paused && this.advanceStage()) this.paused = false;
				else {
					if (elapsed >= 0L && elapsed < 500L) try {
						long keys = this.elapsedA;
						long trigger = this.elapsedC;
						this.elapsedC = 0L;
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

			this.clickDelay = 100;
			this.gameThread = null;
			this.restartGame2();
		}
	}

	private boolean processKeyState(long keys) {
		if ((keys & 16384L) != 0L && this.keysEnabled) return this.activateChild(0);
		else if ((keys & 32768L) != 0L && this.keysEnabled) return this.activateChild(1);
		else return false;
	}

	private static void sleepQuietly(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception ex) {
		}
	}

	private void setFrameDelay(int delay) {
		this.clickDelay = delay;
		// The worker repaints every frame itself, so only other threads repaint here.
		if (Thread.currentThread() != DataStore.workerThread) this.repaintCanvas();
	}

	public final void setPendingState(int state) {
		if ((this.currentState & '\uffff') != (state & '\uffff')) this.resetState();
		// Moving on while busy first makes the still-pending state current, so it is not dropped.
		if (this.busy) this.currentState = this.prevState = this.frameSkip;
		// Top four bits equal to 1 mark the loading state set by startLoader; leaving it stops the
		// loader.
		if ((this.currentState & -268435456) == 268435456) this.stopLoader();
		this.frameSkip = state;
		this.busy = true;
		resetFlag();
	}

	private void setStateBits(int bits) {

		if (this.busy) this.currentState = this.prevState = this.frameSkip;
		// Keeps all bits above the low 12 and replaces those 12.
		this.setPendingState(this.currentState & -4096 | bits);
	}

	private final void setHighBits(int bits) {
		if (this.busy) this.currentState = this.prevState = this.frameSkip;
		else this.prevState = this.currentState;
		// Keeps the low 28 bits and replaces the top four.
		this.setPendingState(this.currentState & 268435455 | bits);
	}

	private void restartGame2() {
		this.resetTimers();
		this.setHighBits(536870912);
	}

	private int getKeyMask(int key) {
		int mask = 0;
		int[] codes = this.keyCodes2;
		int[] masks = bitMasks;

		// One key code may set several bits; entry i maps to bit i, so at most 26 codes.
		for (int i = codes.length - 1; i >= 0; --i) {
			if (key == codes[i]) mask |= masks[i];
		}

		return mask;
	}

	private void resetTimers() {
		this.elapsedB = this.elapsedC = this.elapsedA = 0L;
	}

	private void shutdown() {
		this.musicStarted = false;
		this.setPaused(false);
		this.dataStore.destroyApp(true);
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
			this.clickDelay = 0;
			this.setHighBits(268435456);
			// Only created here; the worker starts it after the transition commits.
			this.gameThread = new Thread(this);
			this.gameThread.setPriority(5);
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
		if (this.gameThread != null && this.gameThread.isAlive()) return true;
		else return false;
	}

	private String lookupString(int id) {
		return this.dataStore.getString(id);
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
			if (!this.dataStore.vibrationEnabled) return;

			DeviceControl.startVibra(50, durationMillis);
		} catch (Exception ex) {
		}
	}

	// Builds an indexed-colour PNG in memory: header, PLTE, tRNS, IDAT (stored deflate blocks) and the trailing chunk.
	public static Image createPng(
		int width, int height, int bitDepth, byte[] pixelData, int dataLen, byte[] palette, int alpha, int paletteFlag) {
		// Bytes per packed row, rounded up; e.g. width 10 at bit depth 4 gives (40 + 7) >> 3 = 5.
		int rowBytes = (width * bitDepth + 7) >> 3;
		// With flag bit 1 set, pixelData is already IDAT content and dataLen is used unchanged;
		// otherwise every row gains a filter byte.
		int uncompressedSize = (paletteFlag & 1) != 0 ? dataLen : (rowBytes + 1) * height;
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
		if ((paletteFlag & 4) != 0) outputBuffer[currentPos++] = 0;
		else outputBuffer[currentPos++] = (byte) alpha;

		for (int i = 1; i < paletteEntries; ++i) {
			outputBuffer[currentPos++] = (byte) alpha;
		}

		int positionAfterPalette =
			writeInt(outputBuffer, currentPos, crc32(outputBuffer, currentPos, paletteEntries + 4));
		int positionAfterIDAT;
		if ((paletteFlag & 1) != 0) {
			int dataStartPos = writeInt(outputBuffer, writeInt(outputBuffer, positionAfterPalette, dataLen), 1229209940);

			System.arraycopy(pixelData, 0, outputBuffer, dataStartPos, dataLen);
			positionAfterIDAT = writeInt(outputBuffer, dataStartPos + dataLen,
				crc32(outputBuffer, dataStartPos + dataLen, 8 + uncompressedSize));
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
		Image variant;
		return variant = Image.createImage(outputBuffer, 0, outputBuffer.length);
	}
}
