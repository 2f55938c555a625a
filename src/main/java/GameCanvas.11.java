import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas
	implements SoundListener, Runnable, CommandListener
{
	public static int frameCount;
	public static boolean soundOn;
	public static boolean gameOver;
	public static int frameCounter2;
	public static int lives2;
	public static String[] itemNames;
	public static final String[] fixedLabels;
	public static int loadStep;
	public static int counter;
	public static String[] defaultValues;
	public int activeSlot;
	public static int bgColor;
	public static byte[][] tileData;
	public static int[] entities;
	public static int[][] levelLayouts;
	public static byte[] dataBytes;
	public static int goalCount;
	public static int cursorX;
	public static int spareCounter;
	public static int invulnerableTimer;
	public static int boardX;
	public static int boardY;
	public static int bonus;
	public static int difficulty;
	public static int cursorY;
	public static int[] hitPoints;
	public static int currentCell;
	public static int cursor;
	public static int maxLevel;
	public static int baseSpeed;
	public static int gravity;
	public static int centerX;
	public static int centerY;
	public static int barCount;
	public static int ammo2;
	public static int health;
	public static int angle;
	public static int coins2;
	public static int keys;
	public static int doors;
	public static int bombs;
	public static int rocks;
	public static int phase;
	public static int cameraOffset;
	public static int collectedMask;
	public static int exits;
	public static int loadMode;
	public static Font font;
	public static int lineHeight;
	public static int currentMenu;
	public static String[][] messages;
	public static boolean forceRedraw;
	public static final int[] colorPalette;
	public static int[] animTable;
	public static int[][] spriteRows;
	public static byte[] spriteBytes;
	public static final int[] constants;
	public int[] currentNode;
	public int commandArg;
	public int[] entityY;
	public int[] entityState;
	public int historyDepth;
	public int[] buttonImages;
	public int[] commandQueue;
	public boolean[] keyDown;
	public int defaultMode;
	public boolean loaderPending;
	private int frameSkip;
	private boolean busy;
	private int[] keyCodes;
	private int keyCount;
	public boolean keysEnabled;
	public DataStore recordStore;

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
	 * Record "P" is one byte equal to VERSION, then 28 ints for hitPoints, then 21 ints in the
	 * order read below, all big-endian: 197 bytes in all. A wrong version or a record too short to
	 * read falls back to the defaults, which also overwrite any fields read before the failure.
	 */
	private void loadSettings()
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
					hitPoints = new int [28];
					for(int j = 0; j < 28; j++)
					{
						hitPoints[j] = GameCanvas.readInt(data, offset);
						offset += 4;
					}
					baseSpeed = GameCanvas.readInt(data, offset);
					offset += 4;
					centerX = GameCanvas.readInt(data, offset);
					offset += 4;
					centerY = GameCanvas.readInt(data, offset);
					offset += 4;
					angle = GameCanvas.readInt(data, offset);
					offset += 4;
					gravity = GameCanvas.readInt(data, offset);
					offset += 4;
					barCount = GameCanvas.readInt(data, offset);
					offset += 4;
					ammo2 = GameCanvas.readInt(data, offset);
					offset += 4;
					health = GameCanvas.readInt(data, offset);
					offset += 4;
					coins2 = GameCanvas.readInt(data, offset);
					offset += 4;
					keys = GameCanvas.readInt(data, offset);
					offset += 4;
					bombs = GameCanvas.readInt(data, offset);
					offset += 4;
					rocks = GameCanvas.readInt(data, offset);
					offset += 4;
					phase = GameCanvas.readInt(data, offset);
					offset += 4;
					cameraOffset  = GameCanvas.readInt(data, offset);
					offset += 4;
					currentCell = GameCanvas.readInt(data, offset);
					offset += 4;
					cursor = GameCanvas.readInt(data, offset);
					offset += 4;
					maxLevel = GameCanvas.readInt(data, offset);
					offset += 4;
					exits = GameCanvas.readInt(data, offset);
					offset += 4;
					doors = GameCanvas.readInt(data, offset);
					offset += 4;
					collectedMask = GameCanvas.readInt(data, offset);
					offset += 4;
					loadMode = GameCanvas.readInt(data, offset);
					loaded = true;
				}
			}
			catch (Exception e) {}
		}
		if(!loaded)
		{
			hitPoints = null;
			baseSpeed = 1150;
			centerX = 32768;
			centerY = 24000;
			angle = 0;
			gravity = 0;
			barCount = 0;
			ammo2 = 0;
			health = -1;
			coins2 = 0;
			keys = 0;
			bombs = 14;
			rocks = 0;
			phase = 0;
			cameraOffset = 0;
			currentCell = 0;
			cursor = 0;
			maxLevel = 0;
			exits = 2000;
			doors = 0;
			collectedMask = -1;
			loadMode = -1;
		}
	}
	
	private void saveSettings()
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		try
		{
			// This byte must equal VERSION, and the writes below must keep the read order of
			// loadSettings. hitPoints needs exactly 28 entries, because the reader expects that
			// many.
			out.writeByte(3);
			for(int index = 0; index < hitPoints.length; index++)
			{
				out.writeInt(hitPoints[index]);
			}
			GameCanvas.writeInt(out, this.baseSpeed);
			GameCanvas.writeInt(out, this.centerX);
			GameCanvas.writeInt(out, this.centerY);
			GameCanvas.writeInt(out, this.angle);
			GameCanvas.writeInt(out, this.gravity);
			GameCanvas.writeInt(out, this.barCount);
			GameCanvas.writeInt(out, this.ammo2);
			GameCanvas.writeInt(out, this.health);
			GameCanvas.writeInt(out, this.coins2);
			GameCanvas.writeInt(out, this.keys);
			GameCanvas.writeInt(out, this.bombs);
			GameCanvas.writeInt(out, this.rocks);
			GameCanvas.writeInt(out, this.phase);
			GameCanvas.writeInt(out, this.cameraOffset);
			GameCanvas.writeInt(out, this.currentCell);
			GameCanvas.writeInt(out, this.cursor);
			GameCanvas.writeInt(out, this.maxLevel);
			GameCanvas.writeInt(out, this.exits);
			GameCanvas.writeInt(out, this.doors);
			GameCanvas.writeInt(out, this.collectedMask);
			GameCanvas.writeInt(out, this.loadMode);
			
		} catch (Exception e) {}
		// The buffer is stored even if a write threw. A record too short to read makes
		// loadSettings use the defaults.
		this.recordStore.writeRecord("P", buffer.toByteArray());
	}
	
	private void loadSpriteSheet(int[] array, int sheet)
	{
		animTable = new int[array.length];
		int[] entryTable = new int[0];
		if(sheet != -1)
		{
			spriteBytes = DataStore.loadResource(sheet);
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
			spriteRows = new int[array.length][];
		}
		for(int index = 0; index < array.length; index++)
		{
			int spriteId = array[index];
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
				int frames = DataStore.words[spriteId + 5];
				spriteRows[index] = new int[frames];
				int rowOffset = entryTable[found + 1];
				for(int frame = 0; frame < frames; frame++)
				{
					int imageSet = DataStore.words[spriteId + 7];
					Image image = DataStore.images[imageSet][frame];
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
		// Sprite A's layout goes to constants[0..8] and sprite B's to constants[9..17], so each
		// CCB_ index equals its CC_ index plus 9.
		storeSpriteInfo(srcIdx1, frameIdx1, posX1, posY1, anchor1, flipH1, 0);
		storeSpriteInfo(srcIdx2, frameIdx2, posX2, posY2, anchor2, flipH2, 9);
		int widthA = constants[3];
		int widthB = constants[12];
		int heightB = constants[13];
		int bytesA = widthA + 7 >> 3;
		int bytesB = widthB + 7 >> 3;
		// Slots are addressed in pairs: srcIdx selects entry srcIdx * 2 of both animTable and
		// spriteRows.
		int offsetA = spriteRows[srcIdx1 << 1][frameIdx1];
		int offsetB = spriteRows[srcIdx2 << 1][frameIdx2];
		int leftA = constants[CC_AX];
		int rightA = leftA + constants[CC_IW] - 1;
		int topA = constants[CC_AY];
		int bottomA = topA + constants[CC_IH] - 1;
		int leftB = constants[CCB_AX];
		int rightB = leftB + constants[CCB_IW] - 1;
		int topB = constants[CCB_AY];
		int bottomB = topB + constants[CCB_IH] - 1;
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
		int imageSet = DataStore.words[spriteId + 7];
		// Word 4 packs the cell width in the low 16 bits and the height in the high 16.
		int cellW = DataStore.words[spriteId + 4] & 65535;
		int cellH = DataStore.words[spriteId + 4] >> 16 & 65535;
		Image image = DataStore.images[imageSet][frameIdx];
		int offX = DataStore.offsets[imageSet][frameIdx << 1];
		int offY = DataStore.offsets[imageSet][(frameIdx << 1) + 1];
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
		constants[ccOff + CC_IMG] = imageSet;
		constants[ccOff + CC_SW] = cellW;
		constants[ccOff + CC_SH] = cellH;
		constants[ccOff + CC_IW] = width;
		constants[ccOff + CC_IH] = height;
		constants[ccOff + CC_OX] = offX;
		constants[ccOff + CC_OY] = offY;
		constants[ccOff + CC_AX] = posX + offX - alignX;
		constants[ccOff + CC_AY] = posY + offY - alignY;
	}
	
	private void drawSprite(Graphics graphics, int srcIdx, int frameIdx, int posX, int posY, int anchor, boolean flipH)
	{
		storeSpriteInfo(srcIdx, frameIdx, posX, posY, anchor, flipH, 0);
		// The position is already the top-left corner, hence TOP|LEFT.
		drawMirrored(graphics, DataStore.images[constants[CC_IMG]][frameIdx], constants[CC_AX], constants[CC_AY], 16|4, flipH);
	}
	
	private static int drawScore(Graphics graphics, int srcIdx, int posX, int posY, int score, int bgColor)
	{
		if(score < 0)
		{
			score = 0;
		}
		int spriteId = animTable[srcIdx << 1];
		int imageSet = DataStore.words[spriteId + 7];
		int digitW = DataStore.words[spriteId + 4] & 65535;
		int digitH = DataStore.words[spriteId + 4] >> 16 & 65535;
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
			graphics.drawImage(DataStore.images[imageSet][glyph], posX, posY, 24);
			if(score < 999999)
			{
				score /= 10;
			}
			posX -= digitW+2;
		}
		return posX;
	}
	
	private static void resetFlag()
	{
		forceRedraw = false;
	}
	
	private void selectAndRefresh(int id)
	{
		setStateBits(id);
		restartGame2();
	}
	
	private void setSelection(int index)
	{
		if(index == -1)
		{
			pauseSounds();
		}
		else
		{
			setItem(0, index, 1, false);
		}
		currentMenu = -1;
	}
	
	private void selectItem(int index, boolean loop)
	{
		if(index == -1)
		{
			if(currentMenu!=-1)
			{
				pauseSounds();
				currentMenu = -1;
			}
		}
		else if(index != currentMenu)
		{
			if(currentMenu != -1)
			{
				pauseSounds();
			}
			// Only reached for a new index, so asking for the current one never restarts it.
			currentMenu = index;
			setItem(0, currentMenu, loop ? -1 : 1, false);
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
		int scale = colorPalette[1];
		// While closing, the scale also climbs to 65536, so it is inverted here to make the box
		// shrink.
		if((colorPalette[2] & 0x2) != 0)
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
		if((colorPalette[2] & 5) == 5)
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
		if(colorPalette[2] != 0 && (colorPalette[2] & 4) == 0)
		{
			// Velocity grows by 6144 per call. The first call moves the scale by 6144 * 50 >> 8 =
			// 1200.
			colorPalette[0] += 6144;
			colorPalette[1] += (colorPalette[0] * 50) >> 8;
			if(colorPalette[1] > 65536)
			{
				// An overshoot bounces back with the velocity reversed and damped to 70/256. Once
				// the next step would be below 65536, the motion stops at exactly 65536.
				colorPalette[0] = -((colorPalette[0] * 70) >> 8);
				colorPalette[1] = 65536;
				if(Math.abs(colorPalette[0] * 50) < 65536)
				{
					colorPalette[0] = 0;
					colorPalette[1] = 65536;
					colorPalette[2] |= 4;
					return true;
				}
			}
			return false;
		}
		return true;
	}
	
	private boolean updateAnimation(long elapsed, int msgKey, int duration, int timer, boolean confirm)
	{
		boolean settled;
		if((settled = updateTransition()) && (colorPalette[2] & 8) != 0)
		{
			colorPalette[3] = (colorPalette[2] = 0);
			return true;
		}
		else
		{
			if(settled&&(colorPalette[2] & 6) == 6)
			{
				colorPalette[3] = (colorPalette[2] = 0); 
				return false;
			}
			else
			{	
				colorPalette[3] += (int) elapsed;
				if(colorPalette[3] > duration + timer&&(colorPalette[2] & 5) == 5)
				{
					colorPalette[0] = 0;
					colorPalette[1] = 0;
					colorPalette[2] = 2;
					return false;
				}
				else
				{
					if(colorPalette[3] > duration&&(colorPalette[2] == 0||(colorPalette[2] & 6) == 6))
					{
						wrapText(lookupString(msgKey), 0, 110);
						colorPalette[0] = 0;
						colorPalette[1] = 0;
						colorPalette[2] = 1;
						return false;
					}
					if(confirm)
					{
						colorPalette[3]=0;
						// Confirm is ignored while a close is still moving.
						if((colorPalette[2] & 6) != 2)
						{
							if((colorPalette[2] & 5) == 1)
							{
								// Confirm during opening turns into a close from the same size,
								// because drawing uses 65536 minus the scale while flag 2 is set.
								colorPalette[1] = 65536 - colorPalette[1];
								colorPalette[2] |= 10;
							}
							else if(colorPalette[2] == 0)
							{
								colorPalette[3] = (colorPalette[2] = 0);
								return true;
							}
							else
							{
								colorPalette[0] = 0;
								colorPalette[1] = 0;
								colorPalette[2] = 2;
								colorPalette[2] |= 8;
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
	
	private void setPaused(boolean sleep)
	{
		if(keysEnabled == sleep)
		{
			return;
		}
		keysEnabled = sleep;
	}
	
	private void initGame()
	{
		DataStore.setLoadState(1);
		keyCount = 0;
		keyCodes = new int[10];
		keyCodes[keyCount++] = 5384068;
		keyCodes[keyCount++] = 337718;
		keyCodes[keyCount++] = 488323;
		keyCodes[keyCount++] = 492419;
		frameSkip = 0;
		busy = false;
		loaderPending = false;
		buttonImages = DataStore.loadButtonImages(162);
		// resetState clears keysEnabled, so setPaused(true) must come after it.
		resetState();
		setPaused(true);
	}
	
	private void resetState()
	{
		setPaused(false);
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
	
	private int pushValue(int value, int arg)
	{
		this.openNode(value);
		this.commandArg = arg;
		return value;
	}
	
	private void popState()
	{
		// Needs at least two entries. Depth drops by two, and the lower entry is reopened with its
		// stored state.
		if(historyDepth > 1)
		{
			historyDepth--;
			historyDepth--;
			this.pushValue(entityY[historyDepth], entityState[historyDepth]);
		}
	}
	
	private void clearStack()
	{
		historyDepth = 0;
	}
	
	private void updateStackEntry(int idx)
	{
		// Bit 4096 of currentNode[1] stops the choice from being remembered. Items start at index
		// 4, four ints each, and the fourth is the command.
		if((currentNode[1]&4096) == 0)
		{
			this.entityState[historyDepth - 1] = idx;
		}
		this.dispatchCommand(currentNode[4 + idx * 4 + 3]);
	}
	
	private void setItem(int itemIndex, int soundId, int loopMode, boolean paused)
	{
		this.playSoundEffect(itemIndex, soundId, loopMode, paused, defaultMode);
	}
}
