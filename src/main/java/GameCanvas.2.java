import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Full-screen canvas: menus, input dispatch and per-frame painting.
public final class GameCanvas extends FullCanvas implements SoundListener, Runnable, CommandListener {

    public static int screenMode;
    public static boolean hasContinue;
    public static boolean paused2;
    public static boolean soundOn;
    public static boolean extraEnabled;
    public static boolean gameOver2;
    public static boolean missionBarHidden;
    public static int frameCounter2;
    public static int coins3;
    public static int cursorX2;
    public static int bonusTimer;
    public static int scrollOffset;
    public static int frameCounter3;
    public static int lives2;
    public static short[] nodeTable;
    public static String[] itemNames;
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
    public static int tickCount;
    public static int fps;
    public static String[] configValues;
    public static String[] defaultValues;
    private static boolean inactive;
    public boolean dirtyFlag;
    public boolean suppressPaint;
    public long lastTime;
    public static boolean debugMode;
    public static int menuValue;
    public static int hudCount;
    public static int hudScore;
    public static byte[] dataBytes;
    public static int countF;
    public static int levelIndex;
    public static int levelCount;
    public static int bonusValue;
    public static int bonusLimit;
    public static int counter;
    public static int boardScore;
    public static int sceneScore;
    public static Font font;
    public static int lineHeight;
    public static int scrollBase;
    public static int frameCounter;
    public static String[][] messages;
    public static boolean forceRedraw;
    public static byte activeMask;
    public static String resultText;
    public static boolean aboutActive;
    public static boolean crashed;
    public static boolean finished;
    public static boolean continueAllowed;
    public static int playedIndex;
    public boolean levelDone;
    public int[] currentNode;
    public int currentCommand;
    public int commandArg;
    public int[] entityY;
    public int nodes;
    public int[] commandQueue;
    public Sound[] sounds;
    public boolean[] keyDown;
    public long elapsedMillis;
    public long elapsedA;
    public long elapsedB;
    public long elapsedC;
    public int clickTicks;
    public Image backgroundImage;
    public Image alertImage;
    public int currentState;
    public DataStore recordStore;

    /**
     * Layout of the node record: [0] title string id, [1] type, [2] child count, [3] initial
     * selection. Then come four ints per child: [0] label id, [2] non-zero means skipped while
     * navigating, [3] flags or command. Two more 4-int records after the children feed
     * queueCommand for type 0x2xx.
     */
    private int openNode(int cmd2) {
        elapsedC = 0;
        elapsedB = 0;
        elapsedA = 0;

        // currentState bits 0xF000 equal to 0x1000 mark a menu node. The stack is cleared only
        // when entering menus from another state.
        if ((currentState & 0xF000) != 0x1000) {
            clearStack();
        }

        setPendingState(0x1000 | (cmd2 & 0xFFF));
        currentCommand = cmd2;
        currentNode = loadNode(cmd2);
        commandArg = currentNode[3];
        int type = currentNode[1];
        int childCount = currentNode[2];

        // Nodes without type bit 0x1000 are recorded in entityY, and nodes counts them.
        if ((type & 0x1000) == 0) {
            entityY[nodes++] = cmd2;
        }

        resetState();

        if ((type & 0xF00) == 0x100) {
            switch (type & 0xff) {
            case 3:
                queueCommand(12, 2, 0, 0x80000);
                break;
            default:
                // The command-12 entry is queued only when more than one node has been recorded.
                if (nodes > 1) {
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
            setPaused(true);
        }

        return cmd2;
    }

    private boolean activateChild(int idx) {
        forceRedraw = false;
        // Children can be activated only in states whose top nibble is 2.
        if ((currentState & 0xF0000000) != 0x20000000) {
            return false;
        }
        // commandQueue holds two 4-int slots at indices 4..7 and 8..11. The fourth int is the
        // command, and 0 means the slot is empty.
        int cmd2 = commandQueue[4 + idx * 4 + 3];
        if (cmd2 == 0) {
            return false;
        }
        dispatchCommand(cmd2);
        return true;
    }

    private void handleKey(long dt, int cmd2, long pressed, long held) {
        if (cmd2 == 1) {
            openNode(32);
            restartGame2();
            return;
        }

        if ((cmd2 & 0xF000) != 0x1000 && cmd2 != 0x20000001 && cmd2 != 0x20000005) {
            switch (cmd2) {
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
                restartGame2();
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
                setPaused(true);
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

        switch (cmd2 & 0xF0000000) {
        case 0:
            if (soundOn && (currentCommand == 0xf4 || currentCommand == 0x8c)) {
                startLoader(5);
            } else if (gameOver2 && currentCommand == 0xf4) {
                startLoader(7);
            } else {
                restartGame2();
            }
            return;
        case 0x20000000:
            if (currentCommand == 0xf4 && !dirtyFlag) {
                selectItem(158, false);
            }

            // A negative selection means the node is plain scrolling text. Keys move it 2 px
            // (0x200 in 8.8) and hold off auto-scroll for 30 ticks. Otherwise it drifts 0xC0,
            // three quarters of a pixel, per tick.
            if (commandArg < 0) {
                if ((pressed & 0x80100) != 0) {
                    scrollOffset += 0x200;
                    frameCounter3 = 30;
                } else if ((pressed & 0x40004) != 0) {
                    scrollOffset -= 0x200;
                    frameCounter3 = 30;
                } else if (frameCounter3 == 0) {
                    scrollOffset += 0xC0;
                } else {
                    frameCounter3--;
                }
                return;
            }

            if ((held & 0x40004) != 0 || (held & 0x80100) != 0) {
                int dir = (held & 0x80100) != 0 ? 1 : -1;
                do {
                    // Adding the child count before % keeps the index non-negative when stepping
                    // back from 0. The node must have at least one child with [2]==0 that
                    // isAllowed accepts, or this loop never ends.
                    commandArg = (commandArg + dir + currentNode[2]) % currentNode[2];
                } while (currentNode[4 + commandArg * 4 + 2] != 0 || !isAllowed(currentNode[4 + commandArg * 4 + 0]));
            }

            if (currentCommand == 0xf4) {
                if ((held & 0x10010) != 0) {
                    // activeMask cycles through 1, 2, 4. 4<<1 masks to 0 and wraps to 1; 1>>1
                    // gives 0 and wraps to 4.
                    activeMask = (byte) ((activeMask << 1) & 0x7);
                    if (activeMask == 0)
                        activeMask = 1;
                    // A loadStep of 750 starts the status bar slide. drawMenu raises the bar by
                    // loadStep*(2*lineHeight-1)/750, so 750 is a full bar height and 0 is in
                    // place.
                    loadStep = 750;
                    openNode(0xf4);
                } else if ((held & 0x20040) != 0) {
                    activeMask = (byte) ((activeMask >> 1) & 0x7);
                    if (activeMask == 0)
                        activeMask = 4;
                    loadStep = 750;
                    openNode(0xf4);
                }

                // loadStep counts down by dt and stops once at or below -1. An overshoot below -10
                // is snapped back to -1.
                if (loadStep < -10) {
                    loadStep = -1;
                    return;
                } else if (loadStep > -1) {
                    loadStep -= dt;
                }
            }
        }
    }

    /**
     * Runs input on a fixed 66 ms step. Keys seen during a partial step are OR-ed into coins3 and
     * cursorX2 so a short press between steps is not lost. Once 66 ms or more has built up, those
     * keys are merged in and cleared. For example, dt=150 leaves 84 after the first step and 18
     * after the second.
     */
    private synchronized void accumulateTicks(long dt, int cmd2, long pressed, long held) {
        frameCounter2 += dt;
        if (frameCounter2 < 66) {
            coins3 |= pressed;
            cursorX2 |= held;
            return;
        }

        pressed |= coins3;
        held |= cursorX2;
        coins3 = 0;
        cursorX2 = 0;
        int pass = 0;
        forceRedraw = true;

        do {
            // Every pass subtracts 66, even one that dispatches nothing, so a stalled backlog is
            // dropped instead of replayed later.
            frameCounter2 -= 66;
            // At most two steps are dispatched per call, however large the backlog. The second
            // runs only if forceRedraw is still true; activateChild clears it. Held keys go only
            // to the first step, so a hold acts once per call.
            if (pass == 0 || (forceRedraw && pass < 2)) {
                dispatchEvent(66, cmd2, pressed, held);
                held = 0;
            }
            pass++;
        } while (frameCounter2 >= 66);
    }

    private void dispatchEvent(long dt, int cmd2, long pressed, long held) {
        if (debugMode) {
            advanceStage();
        }
        if (inactive) {
            return;
        }

        int cmd = cmd2 & 0xFFF;
        frameCounter++;

        // States with top nibble 1 still advance frameCounter but take no input.
        if ((cmd2 & 0xF0000000) == 0x10000000) {
            return;
        }

        // bonusTimer cycles 0..159, and drawScrollIndicator shows only below 60. A key press while
        // hidden jumps to 120, so the arrows reappear 40 ticks later, sliding in from 0.
        if (pressed != 0 && bonusTimer > 60) {
            bonusTimer = 120;
        } else {
            bonusTimer = (bonusTimer + 1) % 160;
        }

        if ((cmd2 & 0xF000) == 0x1000) {
            // Menu states pin the timer at 10, where the indicator is fully shown and never slides
            // away.
            bonusTimer = 10;
        }

        if ((held & 0x100020) != 0 && (cmd2 & 0xF000) != 0x2000
                && (cmd2 & 0xF0000000) == 0x20000000) {
            if (commandQueue[5] == 1 || commandQueue[9] == 1) {
                activateChild(1);
            }
        }

        // In-game state: top nibble 2 with 0x2000. Each clickTicks bit is consumed once. Bit 4
        // toggles crashed; the others set their flag.
        if ((cmd2 & 0xF000F000) == 0x20002000) {
            if ((clickTicks & 1) != 0) {
                clickTicks &= ~1;
                finished = true;
            }
            if ((clickTicks & 2) != 0) {
                clickTicks &= ~2;
                continueAllowed = true;
            }
            if ((clickTicks & 4) != 0) {
                clickTicks &= ~4;
                crashed = !crashed;
            }
            if ((clickTicks & 8) != 0) {
                clickTicks &= ~8;
                aboutActive = true;
            }

            if (hasContinue) {
                resetTimers();
                hasContinue = false;
                dispatchCommand(0x40000000);
            } else {
                // Queues the two 0x141 commands and pauses only when both slots are empty.
                if (commandQueue[7] == 0 && commandQueue[11] == 0) {
                    queueCommand(0x141, 2, 0, 0x40000000);
                    queueCommand(0x141, 1, 0, 0x40000000);
                    setPaused(true);
                }
                // Only one mode updates per tick. The lowest set bit of activeMask wins.
                if ((activeMask & 1) != 0) {
                    updateState3(dt, cmd, pressed, held);
                } else if ((activeMask & 2) != 0) {
                    updateFrame(dt, cmd, pressed, held);
                } else if ((activeMask & 4) != 0) {
                    updateState(dt, cmd, pressed, held);
                }
            }
        } else {
            hasContinue = false;
            handleKey(dt, cmd2, pressed, held);
        }
    }

    private synchronized void paintScreen(Graphics g, int cmd2) {
        if (g == null)
            return;
        lastTime++;
        if (inactive)
            return;

        int cmd = cmd2 & 0xFFF;
        g.setClip(0, 0, 128, 128);
        g.setFont(font);

        if ((cmd2 & 0xF0000000) != 0x10000000 && !suppressPaint) {
            // Top nibble 0 paints nothing. Top nibble 1, or suppressPaint, paints only the
            // progress bar.
            if ((cmd2 & 0xF0000000) == 0) {
                return;
            }
            switch (cmd2 & 0xF000) {
            case 0x1000:
                drawMenu(g);
                break;
            case 0:
                if (cmd == 1 || cmd == 5) {
                    drawMenu(g);
                } else if (cmd2 == 0x20000004 && elapsedMillis > 3000 && alertImage != null) {
                    drawSplash(g, alertImage, 0xFF000000);
                    backgroundImage = null;
                } else {
                    drawSplash(g, backgroundImage, 0xFFFFFF);
                    if (cmd2 != 0x20000004) {
                        drawProgressBar(g);
                    }
                }
                break;
            case 0x2000:
                if (levelDone) {
                    clearScreen(g);
                }
                if ((activeMask & 1) != 0) {
                    paintScene(g, cmd);
                } else if ((activeMask & 2) != 0) {
                    paintBoard(g, cmd);
                } else if ((activeMask & 4) != 0) {
                    paintHud(g, cmd);
                }
                break;
            }

            if ((cmd2 & 0xF000) != 0x2000) {
                if (commandQueue[4] != 0) {
                    drawScrollIndicator(g, commandQueue[4], false);
                }
                if (commandQueue[8] != 0) {
                    drawScrollIndicator(g, commandQueue[8], true);
                }
            }

            // lastTime counts every paint call, including inactive ones. A collection is requested
            // on each tenth.
            if (lastTime % 10 == 0) {
                System.gc();
            }
            return;
        }

        // state 0x1xxxxxxx or painting suppressed
        drawProgressBar(g);
    }

    private void drawScrollIndicator(Graphics g, int dir, boolean right) {
        // The slide offset comes from bonusTimer. At 0..9 it slides in, at 10..49 it is fully up,
        // and at 50..59 it slides out. For example, an arrow 10 high gives off=12, and at
        // bonusTimer=5 the arrow sits 12*5/10=6 px lower.
        if (bonusTimer < 60) {
            int off = arrowSheet.getHeight() + 2;
            if (bonusTimer < 10) {
                off = (off * (10 - bonusTimer)) / 10;
            } else if (bonusTimer < 50) {
                off = 0;
            } else if (bonusTimer < 60) {
                off = (off * (bonusTimer - 50)) / 10;
            }
            off *= 1;

            int icon = arrowSheet.getHeight();
            int x = right ? 0 : 128 - 40;
            int frame = 1;
            switch (dir) {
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
            if (right) {
                g.drawImage(buttonImage, 40, 128 - icon + off - 1,
                        Graphics.TOP | Graphics.RIGHT);
                g.setClip(x + (38 - arrowW) / 2, 128 - icon + off - 1, arrowW, 128);
                g.drawImage(arrowSheet, x + (38 - arrowW) / 2 - frame * arrowW,
                        128 - icon + off - 1 + 2, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 128, 128);
            } else {
                int imgW = buttonImage.getHeight();
                drawMirrored(g, buttonImage, 128, 128 - icon + off - 1, Graphics.TOP | Graphics.RIGHT, true);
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
                    InputStream s;
                    {
                        Class cls = getClass();
                        s = cls.getResourceAsStream("/url.dat");
                    }
                    if (s != null) {
                        // Header byte: bit 7 says whether each entry has a third string, bits 4..6
                        // give the entry count (0..7), and the low nibble is the raw configState.
                        int b = s.read();
                        int hasSMS = (b & 0x80) >> 7;
                        int game = (b & 0x70) >> 4;
                        configState = (byte) (b & 0xF);

                        if (game > 0) {
                            for (int i = 0; i < game; i++) {
                                String id = readString(s, 2);
                                // The first entry is always taken. A later entry overrides it when
                                // its 2-byte id matches itemNames[playedIndex].
                                boolean issetup = i == 0 || (itemNames != null && id.equals(itemNames[playedIndex]));
                                String val;

                                val = readString(s, -1);
                                if (issetup)
                                    configValues[0] = val;
                                val = readString(s, -1);
                                if (issetup)
                                    configValues[1] = val;
                                if (hasSMS == 1) {
                                    val = readString(s, -1);
                                    if (issetup)
                                        configValues[2] = val;
                                }
                            }
                            // Without per-entry third strings, one shared third string follows all
                            // the entries.
                            if (hasSMS == 0) {
                                String val;
                                val = readString(s, -1);
                                configValues[2] = val;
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
            int pass, clip, ty, y2 = 0, currentHeight = 0, maxHeight = 0, scrollIndicatorStartY = 0,
                    numItems = 0, selectedOffset = 0;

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
            if ((!missionBarHidden && activeMask != 0 && currentCommand != 32 && currentCommand != 128)
                    || (currentCommand == 128 && nodes > 1)) {
                int obj, miss, colorIndex, col = 20;
                String str;
                if ((activeMask & 1) != 0) {
                    colorIndex = 2;
                    miss = 0;
                    for (int i = 0; i < 32; i++) {
                        // Counts the zero bits of counter over all 32 bits. For example,
                        // counter=0xFF gives 24.
                        miss += 1 - ((counter >> i) & 0x1);
                    }
                    col = 32;
                    str = lookupString(0x13a);
                    obj = sceneScore;
                } else if ((activeMask & 2) != 0) {
                    colorIndex = 1;
                    miss = countF % 20;
                    str = lookupString(0x13b);
                    obj = boardScore;
                } else {
                    colorIndex = 0;
                    miss = hudCount % 20;
                    str = lookupString(0x13c);
                    obj = hudScore;
                }

                if (currentCommand == 0x150) {
                    // The ticker position is held in fps in 8.8. It gains an extra pixel at
                    // lineHeight and 3*lineHeight+2, and restarts past 5*lineHeight.
                    if (fps >> 8 == (lineHeight * 3) + 2) {
                        fps += 256;
                    }
                    if (fps >> 8 == lineHeight) {
                        fps += 256;
                    }
                    if (fps >> 8 > lineHeight * 5) {
                        fps = 0;
                    }

                    str = lookupString(0x17c) + " " + miss + "/" + col
                            + "\n\n" + lookupString(0x168) + " " + obj;

                    g.setColor(colorTable[colorIndex]);
                    g.fillRect(8, 2 - (loadStep * ((lineHeight << 1) - 1)) / 750, 112,
                            (lineHeight << 1) - 1);
                    g.setClip(0, 10, 128, lineHeight);
                    drawTextLine(g, str, 0, 10 + lineHeight - (fps >> 8), true, false);
                    g.setClip(0, 0, 128, 128);
                }

                if (currentCommand != 0x150) {
                    g.setColor(colorTable[colorIndex]);
                    g.fillRect(8, 2 - (loadStep * ((lineHeight << 1) - 1)) / 750, 112,
                            (lineHeight << 1) - 1);
                    g.setColor(0xffffff);
                    drawText(g, str, (128 - measureText(str)) >> 1,
                            2 + (lineHeight >> 1) - (loadStep * ((lineHeight << 1) - 1)) / 750,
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
            boolean isTextBox = currentCommand == 0xf4;

            if (isTextBox) {
                int ty3 = (lineHeight >> 1) + 2;
                int x = 0;
                g.drawImage(fontImage, x + 16 - (((frameCounter & 8) >> 1) << 0), ty3,
                        Graphics.TOP | Graphics.RIGHT);
                g.drawImage(foregroundImage,
                        128 - x - 16 + (((frameCounter & 8) >> 1) << 0), ty3,
                        Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(0, ty, 128, (117 + 1) - ty);

            // Layout takes two passes. Pass 0 only measures the total item height into maxHeight.
            // Pass 1 centres the list when it fits, or scrolls it to keep the selection mid-view.
            for (pass = 0; pass < 2; pass++) {
                if (pass == 1) {
                    // Text is looked up and rewrapped only while paused2 is set. Clearing it makes
                    // pass 1, and later frames, draw the lines already cached in messages.
                    paused2 = false;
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
                numItems = maxHeight > currentHeight ? currentHeight : maxHeight;

                if (pass == 1) {
                    if (commandArg >= 0 && maxHeight > numItems) {
                        // Puts the selected item in the middle of the view, in 8.8 fixed point.
                        // For example, maxHeight 200, view 80 and selectedOffset 150 give
                        // (150-40)<<8, which lies inside the 0..120<<8 range.
                        scrollOffset = (selectedOffset - (numItems >> 1)) << 8;
                    }

                    // Clamped to 0..(maxHeight-numItems)<<8. Content that fits never scrolls.
                    if (maxHeight <= numItems || scrollOffset < 0) {
                        scrollOffset = 0;
                    } else if (scrollOffset > (maxHeight - numItems) << 8) {
                        scrollOffset = (maxHeight - numItems) << 8;
                    }

                    y2 = scrollIndicatorStartY + ty - (scrollOffset >> 8);
                }

                for (clip = 0; clip < currentNode[2]; clip++) {
                    int l = currentNode[4 + clip * 4 + 0];
                    str = null;

                    if (paused2) {
                        if (l >= 0) {
                            str = lookupString(l);
                        } else if (l == -3000) {
                            if (lives2 == 1) {
                                str = lookupString(0x15c);
                            } else {
                                int mode = 0;
                                if ((activeMask & 2) != 0) {
                                    mode = 1;
                                } else if ((activeMask & 4) != 0) {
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
                        if ((currentNode[4 + clip * 4 + 3] & 0x4000000) > 0) {
                            str = str + ": " + lookupString(
                                    recordStore.getSetting(
                                            (currentNode[4 + clip * 4 + 3] & 0xff00) >> 8) == 0
                                                            ? 0x146 : 0x145);
                        }
                    }

                    if (isAllowed(l)) {
                        y2 = drawTextLine(g, str, clip + 1, y2, pass == 1, false);
                        if (commandArg == clip) {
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
            if ((frameCounter & 8) == 8 && maxHeight > numItems) {
                g.setColor(0xD68639);
                if (scrollOffset != 0) {
                    for (pass = 0; pass < 6; pass++) {
                        g.drawLine(122 - pass, scrollIndicatorStartY + ty + pass,
                                122 + pass, scrollIndicatorStartY + ty + pass);
                    }
                }
                if (scrollOffset != ((maxHeight - numItems) << 8)) {
                    for (pass = 0; pass < 6; pass++) {
                        g.drawLine(122 - pass, scrollIndicatorStartY + ty + numItems
                                - pass - 1, 122 + pass,
                                scrollIndicatorStartY + ty + numItems - pass - 1);
                    }
                }
            }

            // A non-negative overlayState with a backBuffer covers the whole menu with that image,
            // centred.
            if (overlayState < 0 || backBuffer == null)
                return;
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            g.drawImage(backBuffer, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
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
            if (line - 1 == commandArg && commandArg != -1) {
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

}
