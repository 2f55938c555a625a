import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;

public final class GameCanvas extends FullCanvas implements SoundListener, Runnable, CommandListener {
    public static int gameState;
    public static boolean soundOn;
    public static boolean paused;
    public static int score;
    public static int level;
    public static int lives;
    public static int frameCount;
    public static String[] configValues;
    private static boolean destroyed;
    public boolean dirtyFlag;
    public static int gridX;
    public static int gridY;
    public static int lastMark;
    public static int pendingMark;
    public static int baseIndex;
    public static int animTimer;
    public static int fireCooldown;
    public static int highScore;
    public static int comboCount;
    public static int frameCounter2;
    public static int frameCounter3;
    public static int coins;
    public static int killCount;
    public static int cursorX;
    public static int selectedIndex;
    public static int shakeAmount;
    public static int combo;
    public static int difficultyPoints;
    public static int difficulty2;
    public static int blinkFlag;
    public static int bossPhase;
    public static int levelCount;
    public static int hitCount;
    public static boolean downPressed;
    public static boolean gameOver3;
    public static boolean fullScreen;
    public static boolean alternate;
    public static boolean debugMode2;
    public static int index;
    public static int[] cells;
    public static int[] hitPoints;
    public static byte[][] frameData;
    public static int[] barHeights;
    public static int[] angles;
    public static int[] itemTable;
    public static int[] effectTable;
    public static byte[] cellTypes;
    public static int currentCell;
    public static int cursor;
    public static int maxLevel;
    public static int health;
    public static int angle;
    public static int doors;
    public static int phase;
    public static int cameraOffset;
    public static int collectedMask;
    public static int exits;
    public static boolean gameOver4;
    public static int[] flagArray;
    public static int helpRecordId;
    public static int loadMode;
    public static int[] costs;
    public static Font font;
    public static final int[] colorPalette = new int[4];
    public Sound[] sounds;
    public boolean[] keyDown;
    public DataStore recordStore;

    /**
     * Each entry in cells is 7 ints starting at idx, as initSprites lays them out. x is mirrored
     * about 64, so 80 is tested as 48.
     */
    private static boolean checkCollision(int x, int y, int idx) {
        // Worked example: with cells[idx+2] = 90112, 90112*14/32 = 39424, and 39424 >> 8 = 154, so
        // collisionY1 is 169.
        int collisionY1 = 15 + (cells[idx + 2] * 14 / 32 >> 8);
        // A value of 16 at idx+3 gives an edge of 0, and 10 gives 24. The edges run from 0 to 64
        // while the inputs stay within 0..16.
        int _x2 = 4 * (16 - cells[idx + 3]);
        int _x3 = 4 * (16 - cells[idx + 4]);

        // If bit 128 of the first int is clear and only the right edge is open, the left edge is
        // pushed to the far side (64).
        if ((cells[idx + 0] & 128) == 0 && _x2 == 0 && _x3 != 0) {
            _x2 = 64;
        }

        if (x > 64) {
            x = 64 - (x - 64);
        }

        if (checkCollision2(idx)) {
            if (x > 0) {
                int slope = cells[idx + 3] - cells[idx + 4];

                // A fully open side (16) makes the slope just the other side's depth, so the
                // sloped test still has a nonzero direction.
                if (cells[idx + 4] == 16) {
                    _x3 = 64;
                    slope = cells[idx + 3];
                }
                if (cells[idx + 3] == 16) {
                    slope = -cells[idx + 4];
                }

                if ((slope *= 4) > 0) {
                    if (x >= _x2 && y <= collisionY1 + 14 - (_x3 - x) * 14 / 64) {
                        return true;
                    }

                } else if (slope < 0) {
                    if (x >= _x3 && y >= collisionY1 + (_x2 - x) * 14 / 64) {
                       return true;
                    }
                } else if (x >= _x3) {
                    return true;
                }
            } else {
                return true;
            }
        } else {
            int slope = cells[idx + 3] - cells[idx + 4];
            if (slope > 0) {
                if (x <= _x3 && y >= collisionY1 - (_x2 - x) * 14 / 64) {
                    return true;
                }
            } else if (x <= _x2 && y <= collisionY1 + 14 + (_x3 - x) * 14 / 64) {
                return true;
            }
        }
        return false;
    }

    private static void decayShake()
    {
        // Each band removes a larger fraction as the shake gets smaller. Because the shift
        // truncates, 33..63 loses only 1 per call (40 becomes 39), and 3..4 drops to 2. Values of
        // 2 or less are never changed, so the shake stops at 2 rather than 0.
        if (shakeAmount > 32) {
            shakeAmount -= shakeAmount >> 5;
        } else if (shakeAmount > 16) {
            shakeAmount -= shakeAmount >> 4;
        } else if (shakeAmount > 8) {
            shakeAmount -= shakeAmount >> 3;
        } else if (shakeAmount > 4) {
            shakeAmount -= shakeAmount >> 2;
        } else if (shakeAmount > 2) {
            shakeAmount -= shakeAmount >> 1;
        }
    }

    private void initSprites()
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
        byte[] data = DataStore.loadRecord("R");
        boolean stateLoaded;
        int pos;

        pos = 0;
        stateLoaded = false;

        if (data != null) {
            try {
                // Only format 3 is read. Any other first byte, a missing record, or a record too
                // short to read leaves stateLoaded false, so the defaults apply.
                int v = data[pos++];

                if (v == 3) {
                    cells = new int[42];
                    for (index = 0; index <= 42 - 1; index++, pos += 4) {
                        cells[index] = readInt(data, pos);
                    }

                    highScore = readInt(data, pos);
                    pos += 4;
                    coins = readInt(data, pos);
                    pos += 4;
                    killCount = readInt(data, pos);
                    pos += 4;
                    downPressed = readInt(data, pos) > 0;
                    pos += 4;
                    cursorX = readInt(data, pos);
                    pos += 4;
                    selectedIndex = readInt(data, pos);
                    pos += 4;
                    alternate = readInt(data, pos) > 0;
                    pos += 4;
                    comboCount = readInt(data, pos);
                    pos += 4;
                    blinkFlag = readInt(data, pos);
                    pos += 4;
                    bossPhase = readInt(data, pos);
                    pos += 4;
                    gameOver3 = readInt(data, pos) > 0;
                    pos += 4;
                    baseIndex = readInt(data, pos);
                    pos += 4;
                    fullScreen = readInt(data, pos) > 0;
                    pos += 4;
                    combo = readInt(data, pos);
                    pos += 4;
                    shakeAmount = readInt(data, pos);
                    pos += 4;
                    fireCooldown = readInt(data, pos);
                    pos += 4;
                    animTimer = readInt(data, pos);
                    pos += 4;
                    gridY = readInt(data, pos);
                    pos += 4;
                    hitCount = readInt(data, pos);
                    pos += 4;
                    lastMark = readInt(data, pos);
                    pos += 4;
                    pendingMark = readInt(data, pos);
                    pos += 4;
                    gridX = readInt(data, pos);
                    pos += 4;
                    // This flag is a single byte, not four, and it sits between gridX and
                    // difficultyPoints in saveState as well. A full record is 1 + 168 + 88 + 1 +
                    // 16 = 274 bytes.
                    debugMode2 = data[pos++] > 0;
                    difficultyPoints = readInt(data, pos);
                    pos += 4;
                    levelCount = readInt(data, pos);
                    pos += 4;
                    difficulty2 = readInt(data, pos);
                    pos += 4;
                    helpRecordId = readInt(data, pos);
                    stateLoaded = true;
                }

            } catch (Exception e) {}
        }

        if (!stateLoaded) {

            // The fallback replaces cells even if part of it was already read. selectedIndex,
            // fullScreen, combo, shakeAmount and hitCount are not reset here and keep their
            // current values.
            cells = new int[42];
            highScore = -6;
            coins = 0;
            killCount = 35;
            downPressed = false;
            cursorX = 3840;
            alternate = true;
            comboCount = 4;
            blinkFlag = -1;
            bossPhase = -1;
            gameOver3 = false;
            fireCooldown = -1;
            animTimer = 0;
            gridY = 0;
            lastMark = 0;
            pendingMark = 0;
            baseIndex = 0;
            gridX = 0;
            debugMode2 = false;
            difficultyPoints = 1;
            levelCount = 0;
            difficulty2 = 3;
            helpRecordId = -1;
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

            writeInt(dos, highScore);
            writeInt(dos, coins);
            writeInt(dos, killCount);
            writeInt(dos, downPressed ? 1 : 0);
            writeInt(dos, cursorX);
            writeInt(dos, selectedIndex);
            writeInt(dos, alternate ? 1 : 0);
            writeInt(dos, comboCount);
            writeInt(dos, blinkFlag);
            writeInt(dos, bossPhase);
            writeInt(dos, gameOver3 ? 1 : 0);
            writeInt(dos, baseIndex);
            writeInt(dos, fullScreen ? 1 : 0);
            writeInt(dos, combo);
            writeInt(dos, shakeAmount);
            writeInt(dos, fireCooldown);
            writeInt(dos, animTimer);
            writeInt(dos, gridY);
            writeInt(dos, hitCount);
            writeInt(dos, lastMark);
            writeInt(dos, pendingMark);
            writeInt(dos, gridX);
            dos.writeByte(debugMode2 ? 1 : 0);
            writeInt(dos, difficultyPoints);
            writeInt(dos, levelCount);
            writeInt(dos, difficulty2);
            writeInt(dos, helpRecordId);
        } catch (Exception e) {}

        // When doSave is false, the bytes are built and then dropped, and nothing is stored.
        if (doSave) {
            this.recordStore.saveRecord("R", baos.toByteArray());
        } else {
            baos.toByteArray();
        }
    }

    // Scales the high and low 16-bit halves of a packed value independently
    private static void scaleFixedPoint(int[] multiplicand, int resultSlot,
            int[] multiplier, int multiplierB) {
        // Example: for (5000 << 16) | 0x8F83, the high half gives 5000*128 >> 16 = 9 and the low
        // half gives 66*36739 >> 16 = 36, so the result is (9 << 16) | 36. The low term stays
        // below 66, so it cannot spill into the high half.
        multiplicand[resultSlot] = ((((multiplier[multiplierB] >> 16) & 0xFFFF) * 128) >> 16) << 16
                | 66 * ((multiplier[multiplierB] & 0xFFFF)) >> 16;
    }

    private void initLevel() {

        // A loadMode of -1 marks a fresh start. Otherwise the progress fields, and the hitPoints
        // array allocated below, are kept from before.
        if (loadMode == -1) {
            currentCell = 0;
            cursor = 0;
            maxLevel = 0;
            exits = 2000;
            doors = 0;
            collectedMask = -1;
            health = -1;
            phase = 0;
            angle = 0;
        }

        flagArray = new int[56];

        // This runs before the tables are reloaded.
        if (phase == 2) {
            deresolve();
        }

        gameOver4 = true;
        itemTable = DataStore.loadIntArray(17);

        effectTable = DataStore.loadIntArray(18);

        angles
                = DataStore.loadIntArray(20);

        cellTypes = DataStore.loadByteArray(19);
        loadSpriteSheet(costs, -1);

        barHeights = DataStore.loadIntArray(12);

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

        int _seed = 0x8F83;

        if (loadMode == -1) {

            hitPoints = new int[28];
            hitPoints[1] = 0;
            hitPoints[2] = 4 << 16;
            hitPoints[3] = (5000 << 16) | _seed;
            hitPoints[0] = 1;
            hitPoints[5] = 33;
            scaleFixedPoint(hitPoints, 4, hitPoints, 3);
            initSprites2();
        }

        for (int _c = 0; _c < 4; _c++) {
            colorPalette[_c] = 0x0;
        }
    }

    private void resetGame() {
        // resetGame reuses the hitPoints array that initLevel allocates, so initLevel must have
        // run with loadMode -1 at least once before this.
        int _seed = hitPoints[3] & 0xFFFF;

        hitPoints[2] = 4 << 16;
        // A low half of 16384 selects 0x8F83, and any other value selects 0xF83E. The high half is
        // set back to 5000 (0x1388).
        hitPoints[3] = (0x1388 << 16) | ((_seed == 16384) ? 0x8F83 : 0xF83E);
        hitPoints[0] = 1;

        scaleFixedPoint(hitPoints, 4, hitPoints, 3);
        initSprites2();
        exits = 2000;
        loadMode = 2;

        for (int _c = 0; _c < 4; _c++) {
            colorPalette[_c] = 0x0;
        }
        gameOver4 = true;
        setPendingState(8192);
        restartGame2();
    }

    private int fetchLoadStage() {
        // While cameraOffset is 0, every call redraws the text and sets gameOver4 again.
        if (cameraOffset == 0) {
            wrapText(lookupString(351), 0, 110);
            gameOver4 = true;
        }
        return cameraOffset;
    }

    private int getLoadStage() {
        return fetchLoadStage();
    }

    private void releaseResources2() {
        // Every table initLevel loads is cleared here, so initLevel must run again before they are
        // used.
        clearCaches();
        itemTable = null;

        effectTable = null;

        angles = null;
        System.gc();
        cellTypes = null;

        barHeights = null;
        frameData = null;
        flagArray = null;

        System.gc();
    }

}
