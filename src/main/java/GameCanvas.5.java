import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements SoundListener, Runnable,  CommandListener {

    public static int frameCount;
    public static boolean paused2;
    public static boolean soundOn;
    public static boolean gameOver;
    public static boolean busy2;
    public static boolean gameOver2;
    public static int screenMode;
    public static Image buttonImage;
    public static String[] defaultValues;
    public int activeSlot;
    public static int bgColor;
    public static int bgColorBottom;
    public static int bgColorMid;
    public static int blockOffset;
    public static int currentLevel;
    public static int bonus2;
    public static int cameraY;
    public static int distance;
    public static int mouseY;
    public static int cameraOffset2;
    public static int dragStartY;
    public static int lives2;
    public static int ammo;
    public static boolean backgroundDirty;
    public static byte[][] tileData;
    public static int[] entities;
    public static final int[] animState;
    public static int[][] levelLayouts;
    public static int[][] barriers;
    public static int[] enemyCounts;
    public static byte[] dataBytes;
    public static int[][] animFrames;
    public static Font font;
    public static int lineHeight;
    public static String[][] messages;
    public static final int[] colorPalette;
    public static int[] animTable;
    public static boolean aboutActive;
    public static boolean crashed;
    public static boolean finished;
    public static boolean continueAllowed;
    public static boolean alternateSprites;
    public boolean levelDone;
    public boolean[] keyDown;
    public DataStore recordStore;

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

    private static void advanceAnimation(final int base, final int step, final long elapsed) {
        // entities[base + 2] packs the sequence index in the high 16 bits and the frame in the low
        // 16.
        int frameIndex = (entities[base + 2] >> 16) & 0xFFFF;
        int frameCounter = entities[base + 2] & 0xFFFF;
        entities[base + 9] += (int)elapsed;
        // The surplus time is dropped, so one call advances at most one frame however long elapsed
        // is.
        if (entities[base + 9] > step) {
            entities[base + 9] = 0;
            ++frameCounter;
            // Each frame takes 3 bytes in tileData, so length / 3 frames.
            if (frameCounter >= tileData[frameIndex].length / 3) {
                frameCounter = 0;
            }
        }
        entities[base + 2] = (frameIndex << 16 | frameCounter);
    }

    private static void resetAnimation(final int base) {
        // Bit 0x1 of the block's flag word is read by paintHud as the flash state.
        enemyCounts[blockOffset + 15] |= 0x1;
        // 327680 is 5 << 16: sequence 5, frame 0.
        entities[base + 2] = 327680;
        final int n3 = -16777216;
        // n3 | n3 is n3, so all three background colours become opaque black.
        bgColorBottom = (n3 | n3);
        final int i = (n3 | n3 | n3);
        bgColorMid = i;
        bgColor = i;
        backgroundDirty = true;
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
        // The state lives in dragStartY, so saveState and readSaveHeader store and restore it with
        // the rest.
        dragStartY = state;
        
        switch (dragStartY) {
            case 20: {
                // The low 16 bits of entities[4] climb toward the target in enemyCounts[13] over
                // about 800 ms, whatever the target is.
                entities[4] += (int)(elapsed * (enemyCounts[13] & 0xFFFF) / 800L);
                advanceAnimation(0, 1, elapsed);
                updateAnimations(elapsed);
                scaleColorPair(entities, 5, entities, 4);
                if ((entities[4] & 0xFFFF) >= (enemyCounts[13] & 0xFFFF) >> 1) {
                    // 65 per ms fills the 16.16 bar (65536) in about 1008 ms.
                    animState[6] += (int)(65L * elapsed);
                }
                if ((entities[4] & 0xFFFF) >= (enemyCounts[13] & 0xFFFF)) {
                    entities[4] = enemyCounts[13];
                    selectAndRefresh(21);
                }
                break;
            }
            case 21: {
                animState[6] += (int)(65L * elapsed);
                advanceAnimation(0, 1, elapsed);
                updateAnimations(elapsed);
                scaleColorPair(entities, 5, entities, 4);
                if (animState[6] >= 65536) {
                    // Clamped above 65536 so the state test cannot fire again. paintHud caps the
                    // bar at 65536, so it never draws wider than 60 px.
                    animState[6] = 66000;
                    selectAndRefresh(animState[8]);
                }
                break;
            }
            case 22: {
                advanceAnimation(0, 1, elapsed);
                updateAnimations(elapsed);
                updateAnimation(elapsed, 350, 1000, 5000, (newKeys & 0x130070L) != 0x0L);
                if ((newKeys & 0x100020L) != 0x0L) {
                    if ((currentLevel & 0xFF) == 16) {
                        // The sign bit of currentLevel is a mode flag kept apart from the level
                        // number in the low byte.
                        currentLevel |= Integer.MIN_VALUE;
                    }
                    ammo = 3;
                    loadLevelTiles();
                    selectAndRefresh(24);
                    
                } else if ((newKeys & 0x20040L) != 0x0L) {
                    if (!aboutActive || (currentLevel & 0xFF) >= levelLayouts.length - 1) {
                        // Without aboutActive the selection moves in steps of 4 and loads nothing.
                        if ((currentLevel & 0xFF) < levelLayouts.length - 4) {
                            currentLevel += 4;
                        }
                        break;
                    }
                    ++currentLevel;
                    loadLevelTiles();
                    loadLevel();
                    // backgroundDirty false makes paintHud take its band colours from animFrames
                    // for the current level set.
                    bgColor = -16777216;
                    bgColorBottom = 0;
                    bgColorMid = 0;
                    backgroundDirty = false;
                    
                } else if ((newKeys & 0x10010L) != 0x0L && (currentLevel & 0xFF) > 0) {
                    if (!aboutActive) {
                        currentLevel -= 4;
                        break;
                    }
                    --currentLevel;
                    loadLevelTiles();
                    loadLevel();
                    bgColor = -16777216;
                    bgColorBottom = 0;
                    bgColorMid = 0;
                    backgroundDirty = false;
                    
                    break;
                }
                 break;
            }
            case 23: {
                advanceAnimation(0, 1, elapsed);
                updateAnimations(elapsed);
                if ((entities[2] & 0xFFFF0000) == 0x0) {
                    entities[2] = 0x20000;
                }
                if (updateAnimation(elapsed, 351, 1000, 5000, newKeys != 0x0L)) {
                    selectAndRefresh(24);
                }
                break;
            }
            case 24: {
                if (updateTransition() && (entities[0] & 0x20) == 0x0) {
                    colorPalette[3] = (colorPalette[2] = 0);
                }
                updateAnimations(elapsed);
                updateGame(elapsed, keys, newKeys);
                break;
            }
            case 25: {
                updateAnimations(elapsed);
                if (animState[6] > 0) {
                    animState[3] += (int)elapsed;
                    if (animState[3] > 25) {
                        // The bar drains 819 per 25 ms, scoring 20 × (level + 1) per step. A full
                        // 65536 takes about 80 steps, roughly 2 seconds.
                        animState[6] -= 819;
                        addScore(20 * ((currentLevel & 0xFF) + 1));
                        animState[3] = 0;
                    }
                } else if (animState[5] > 0) {
                    animState[3] += (int)elapsed;
                    if (animState[3] > 200) {
                        --animState[5];
                        addScore(50);
                        animState[3] = 0;
                    }
                } else if (cameraOffset2 % 20 != 0) {
                    if ((currentLevel & Integer.MIN_VALUE) != 0x0) {
                        // In the sign-bit mode the next level is drawn at random from 12..19, and
                        // the flag is kept.
                        currentLevel = ((DataStore.randomInt(8) + 12) | Integer.MIN_VALUE);
                        
                    } else {
                        ++currentLevel;
                        if (currentLevel >= 19) {
                            // Passing 18 switches into the sign-bit mode at level 19 (0x13).
                            currentLevel = (Integer.MIN_VALUE | 0x13);
                        }
                    }
                    initLevel2();                 
                    selectAndRefresh(20);
                    
                } else {
                    animState[3] = 0;
                    wrapText(lookupString(356), 1, 110);
                    selectAndRefresh(26);
                    
                }
                break;
            }
            case 26: {
                animState[3] += (int)elapsed;
                // The key is ignored until the fade (1000 ms) and the message scroll (800 ms per
                // line) are done, matching paintFade and paintMessage.
                if (animState[3] >= 1000 + 800 * messages[1].length && updateAnimation(elapsed, 359, 10000, 5000, (newKeys & 0x100020L) != 0x0L)) {
                    currentLevel = ((DataStore.randomInt(8) + 12) | Integer.MIN_VALUE);
                    initLevel2();
                  
                    selectAndRefresh(20);
                    levelDone = true;
                }
                break;
            }
        }
        // This runs after the switch, so finished overrides whatever state the switch just
        // selected.
        if (finished) {
            animState[3] = 0;
            wrapText(lookupString(356), 1, 110);
            selectAndRefresh(26);
         
            finished = false;
        }
        
        if (continueAllowed) {
            distance = lives2 + 1;
            showResultScreen();
        }
    }
    

    private void paintHud(final Graphics g, final int state) {
        boolean flash = (enemyCounts[blockOffset + 15] & 0x1) != 0x0;
        g.setColor(-16777216);
        g.setClip(0, 0, 128, 128);
        g.fillRect(0, 18, 128, 81);
        int pb1 = bgColor;
        int pb2 = bgColorBottom;
        int pb3 = bgColorMid;
        boolean pb4 = backgroundDirty;
        int y = 21;
        
        g.setColor(pb1);
        g.fillRect(0, y, 128, 75);
        if ((enemyCounts[blockOffset + 15] & 0x1000) != 0x0) {
            g.setColor(animFrames[currentLevel & 0x3][5]);
            g.fillRect(0, 93, 128, 3);
        }
        boolean pb5 = (enemyCounts[blockOffset + 15] & 0x40) != 0x0;
        for (int layer = 0; layer < 3; ++layer) {
            // true: use the level's own colours, false: use the palette of the current level set
            boolean pb6 = pb4;
            int col = pb3;
            int fill = pb2;
            int ly = y; 
            if (layer == 1 && pb5) {
                pb6 = (enemyCounts[blockOffset + 15] & 0x80) != 0x0;
                if (pb6) {
                    fill = animFrames[currentLevel & 0x3][4];
                    col = animFrames[currentLevel & 0x3][3];
                }
            }
            if (!pb6) {
                fill = animFrames[currentLevel & 0x3][0 + layer];
                col = animFrames[currentLevel & 0x3][3];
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
        final int n5 = (ammo != -1) ? ammo : 0;
        for (int num = 0; num < n5; ++num) {
            g.drawImage(img, 63 - num * 5 + 0, 104, 24);
        }
        final Image k2 = DataStore.spriteImages[DataStore.spriteInfo[animTable[76] + 7]][0];
        for (int j = 0; j < animState[5]; ++j) {
            g.drawImage(k2, 91 - j * 4 + 0, 104, 24);
        }
        g.drawImage(DataStore.spriteImages[DataStore.spriteInfo[animTable[80] + 7]][0], 36, 100, 24);
        g.setColor(-5826022);
        g.fillRect(40, 100, 60, 3);
        g.setColor(crashed ? -16744448 : -1513398);
        // animState[6] is a 16.16 fraction of 60 px: 32768 draws 30 px.
        g.fillRect(40, 100, ((animState[6] < 65536) ? animState[6] : 65536) * 60 >> 16, 3);
        if (state < 24) {
            if ((currentLevel & 0xFF) >= 16) {
                drawSprite(g, 42, 0, 84, 113, 24, false);
                drawSprite(g, 41, 0, 66, 113, 24, false);
            } else {
                drawSprite(g, 41, 0, drawScore(g, 1, 84, 113, (currentLevel & 0xFF) + 1, -9474193) - 0, 113, 24, false);
            }
        } else {
            drawScore(g, 0, 84, 113, distance, -9474193);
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
                        // scaleColorPair rewrites entities[i + 5] for this draw only; the saved
                        // value is put back below.
                        final int ptr = entities[i + 5];
                        scaleColorPair(entities, i + 5, entities, i + 3);
                        g.setClip(0 + ((entities[i + 5] >> 16) & 0xFFFF) + 4, ((entities[i + 5] & 0xFFFF) + 21), 9, 5);
                        drawSprite(g, type, tileData[index][frame * 3], ox + 4, oy, entities[i + 6], mirror);
                        g.setClip(4, 21, 128, 75);
                        entities[i + 5] = ptr;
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
                        drawSprite(g, type, tileData[index][frame * 3], ox + 4, oy, entities[i + 6], mirror);
                        if (type == 8 && (entities[i + 0] & 0x80) != 0x0) {
                            g.setClip(4, 21, 128, 75);
                        }
                    } else if (type == -2) {
                        // The 8.8 tile length becomes pixels at 3 px per tile.
                        int len = animState[2] * 3 >> 8;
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
        if (colorPalette[2] != 0) {
            drawMessageBox(g, 7, 0, animFrames[currentLevel & 0x3][1], animFrames[currentLevel & 0x3][3]);
        }
    }
    
    private void paintFade(final Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(-16777216);
        // The four black bars close in linearly over the first 1000 ms. After that the message is
        // drawn.
        final int count = (animState[3] > 1000) ? 1000 : animState[3];
        final int spotlightCenterX = ((entities[5] >> 16) & 0xFFFF) + 4;
        final int spotlightCenterY = (entities[5] & 0xFFFF) + 21;
        int x = 0;
        int width = 0;
        final int n3 = animTable[16];
        final int n4 = 4;
        width = DataStore.spriteInfo[n3 + n4];
        width += (DataStore.spriteInfo[animTable[18] + n4] & 0xFFFF) << 1;
        // The low 16 bits of the packed size act as the spotlight width, halved for the left and
        // right bars. The high bits give the height above the centre.
        x = (spotlightCenterX - (width >> 1 & 0xFFFF)) * count / 1000;
        if (x > 0) {
            g.fillRect(0, 0, x, 128);
        }
        x = (spotlightCenterY - (width >> 16)) * count / 1000;
        if (x > 0) {
            g.fillRect(0, 0, 128, x);
        }
        x = (128 - (width >> 1 & 0xFFFF) - spotlightCenterX) * count / 1000;
        if (x > 0) {
            g.fillRect(128 - x, 0, x, 128);
        }
        x = (128 - spotlightCenterY) * count / 1000;
        if (x > 0) {
            g.fillRect(0, 128 - x, 128, x);
        }
        if (animState[3] >= 1000) {
            paintMessage(g, animState[3] - 1000);
        }
    }
    
    private void paintMessage(final Graphics g, final int startTime) {
        g.setClip(8, 75, 128, 53);
        int y = 75;
        final int amount = (lineHeight + 1) * messages[1].length;
        int offset = startTime - 1000;
        // The scroll waits 1000 ms, then runs 800 ms per line. Text taller than 51 px scrolls up
        // by its overflow; shorter text is centred.
        offset = ((offset >= 800 * messages[1].length) ? (800 * messages[1].length) : ((offset < 0) ? 0 : offset));
        if (amount > 51) {
            y = 75 - (amount - 51) * offset / (800 * messages[1].length);
        } else {
            y = 75 + (75 - amount >> 1);
        }
        for (int l = 0; l < messages[1].length; ++l) {
            drawText(g, messages[1][l], 64, y, 17);
            y += lineHeight + 1;
        }
    }
    
    private static void loadLevel() {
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
            mask = ((long)enemyCounts[offset + 0] << 20 | (long)enemyCounts[offset + 1]);
            int ti = 0;
            int wallStrip = 0;
            long i = 549755813888L;
            while (i != 0x0L) {
                if ((mask & i) != 0x0L) {
                    wallStrip += 256;
                }
                tileX += 256;
                // A run closes where a set bit is followed by a clear one. At bit 0, i >> 1 is
                // zero, so a run touching the right edge is still closed.
                if ((mask & i) != 0x0L && (mask & i >> 1) == 0x0L) {
                    // tileX is already past the run here, so the start is tileX minus the run
                    // width. Values are 8.8 fixed point, 256 per tile: bits 39..37 set give the
                    // pair (0, 768). Twelve slots hold at most six runs per row.
                    barriers[row][ti++] = tileX - wallStrip;
                    barriers[row][ti++] = wallStrip;
                    wallStrip = 0;
                }
                i >>= 1;
            }
        }
        if ((enemyCounts[blockOffset + 15] & 0x2) != 0x0) {
            breakPlatforms(0, true, 1);
        }
    }
    
    private void loadSave() {
        boolean hasSave = false;
        try {
            dataBytes = DataStore.readRecord("H");
            // readSaveHeader already overwrites ammo, currentLevel, blockOffset and dragStartY
            // while probing. An empty record throws on dataBytes[0], and that exception is
            // swallowed here too.
            hasSave = (readSaveHeader() != 0);
        }
        catch (Exception ex) {}
        if (!hasSave) {
            // An ammo of -1 marks "no save". clearSave uses the same value, and paintHud shows it
            // as zero icons.
            ammo = -1;
        }
    }
    
    private static int readSaveHeader() {
        int pos = 0;
        if (dataBytes == null || dataBytes[0] != 3) {
            return 0;
        }
        ++pos;
        ammo = readInt(dataBytes, pos);
        pos += 4;
        currentLevel = readInt(dataBytes, pos);
        pos += 4;
        blockOffset = readInt(dataBytes, pos);
        pos += 4;
        dragStartY = readInt(dataBytes, pos);
        pos += 4;
        return pos;
    }
    
    private void restoreState() {
        // The fields must be read in exactly the order saveState writes them. readSaveHeader
        // returns 0 unless the version byte is 3, and 17 after a valid header.
        int pos = readSaveHeader();
        if (pos != 0) {
            bonus2 = readInt(dataBytes, pos);
            pos += 4;
            distance = readInt(dataBytes, pos);
            pos += 4;
            mouseY = readInt(dataBytes, pos);
            pos += 4;
            cameraOffset2 = readInt(dataBytes, pos);
            pos += 4;
            // A null target makes readIntArray return a new array, so entities takes the saved
            // length. animState is final and is filled in place, so its saved length must match.
            entities = readIntArray(dataBytes, pos, null);
            pos += 4 + entities.length * 4;
            readIntArray(dataBytes, pos, animState);
            pos += 4 + animState.length * 4;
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
            for (int i = 0; i < enemyCounts.length; i += 16) {
                enemyCounts[i + 15] = readInt(dataBytes, pos);
                pos += 4;
            }
            setupLevelSprites();
        }
        dataBytes = null;
    }
    
    private void saveState() {
        final ByteArrayOutputStream boas = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(boas);
        try {
            // Layout: version byte 3, eight ints, five length-prefixed int arrays, then word 15 of
            // every 16-int block in enemyCounts.
            dos.writeByte(3);
            writeInt(dos, ammo);
            writeInt(dos, currentLevel);
            writeInt(dos, blockOffset);
            writeInt(dos, dragStartY);
            writeInt(dos, bonus2);
            writeInt(dos, distance);
            writeInt(dos, mouseY);
            writeInt(dos, cameraOffset2);
            final int[] vs = entities;
            writeInt(dos, vs.length);
            for (int i = 0; i < vs.length; ++i) {
                writeInt(dos, vs[i]);
            }
            final int[] vs2 = animState;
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
            for (int w = 0; w < enemyCounts.length; w += 16) {
                writeInt(dos, enemyCounts[w + 15]);
            }
        }
        catch (Exception ex) {}
        dataBytes = boas.toByteArray();
        recordStore.writeRecord("H", dataBytes);
    }
    
    private static void clearSave() {
        ammo = -1;
        dataBytes = null;
    }
    
}
