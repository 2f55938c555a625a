import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas
implements SoundListener, Runnable, CommandListener {

    private static final int STATE_GAME = 14;
    private static final int RESOURCE_FONT_LARGE = 27;
    private static final int RESOURCE_FONT_SYMBOL = 28;
    private static final int RESOURCE_UI_EFFECT = 29;

    public static int lives;
    public static boolean busy;
    public static boolean gameOver;
    public static int difficultyLevel;
    public static int bonusLevel;
    public static byte[][] tileData;
    public static Image barImage;
    public static Image barImageAlt;
    public static Image capImage;
    public static Image capImageAlt;
    public static Image bulletImage;
    public static Image edgeImageAlt;
    public static Image doorImage;
    public static Image endImageAlt;
    public static int gridX;
    public static int gridY;
    public static int lastMark;
    public static int pendingMark;
    public static int baseIndex;
    public static int alertLevel;
    public static int animTimer;
    public static int fireCooldown;
    public static int highScore;
    public static int comboCount;
    public static int bonusPoints;
    public static int goalCount;
    public static int cursorX;
    public static int rawY;
    public static int invulnerableTimer;
    public static int boardX;
    public static int boardY;
    public static int bonus;
    public static int difficulty;
    public static int cursorY;
    public static int lastX;
    public static int combo;
    public static int difficulty2;
    public static int frame;
    public static int blinkFlag;
    public static int levelCount;
    public static boolean downPressed;
    public static boolean gameOver3;
    public static boolean canDrop;
    public static boolean fullScreen;
    public static boolean alternate;
    public static boolean debugMode2;
    public static int index;
    public static int[] cells;
    public static int helpRecordId;
    public static int lineHeight;
    public static String[][] messages;
    public static final int[] colorPalette;
    public static boolean crashed;
    public static boolean gameOver5;
    public boolean[] flags;

    private void paintBoard(Graphics graphics, int sceneT) {
        // frame cycles 0..7, so frame >> 2 flips the kind 0/1 animation every four paints.
        frame = frame + 1 & 7;
        layoutCells();

        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(-10989606);
        graphics.fillRect(0, 0, 128, 128);
        int idx = 0;
        while(idx < 42) {
            int type = cells[idx + 0];
            graphics.setClip(0, 0, 128, 128);

            if((type & 0x40) != 0) {
                graphics.setColor(-13279464);
            } else {
                graphics.setColor(-9528254);
            }

            // The opening is centred on x 64 in 4 px units. Width w spans (16 - w) * 4 to (16 + w)
            // * 4 px, e.g. w 8 gives 32..96. The ...2 values use the previous row's width from
            // [4].
            int cellScreenX = (16 - cells[(idx + 3)]) * 4;
            int cellScreenY2 = (32 - (16 - cells[(idx + 3)])) * 4;
            int cellScreenY = (32 - (16 - cells[(idx + 4)])) * 4 << 8 >> 8;
            int cellScreenX2 = (16 - cells[(idx + 4)]) * 4 << 8 >> 8;
            // Raw y is 8.8 fixed point at 14 px per 32 units. The 15 skips the top banner.
            int screenOffsetX = 15 + (cells[(idx + 2)] * 14 / 32 >> 8);


            if((type & 0x80) > 0) {
                if(cellScreenX != 0) {
                    graphics.fillRect(0, screenOffsetX, 0, 14);
                    graphics.fillRect(128, screenOffsetX, 0, 14);
                    graphics.fillRect(cellScreenX, screenOffsetX, cellScreenY2 - cellScreenX, 14);

                    if(cellScreenX > cellScreenX2) {
                        if(cellScreenX2 == 0) {
                            cellScreenY = 64;
                            cellScreenX2 = 64;
                        } else {
                            graphics.setClip(cellScreenX2, screenOffsetX, cellScreenX - cellScreenX2, 14);
                            drawMirrored(graphics, bulletImage, cellScreenX, screenOffsetX, Graphics.TOP | Graphics.RIGHT, false);
                            graphics.setClip(cellScreenY2, screenOffsetX, cellScreenX - cellScreenX2, 14);
                            drawMirrored(graphics, barImage, cellScreenY2, screenOffsetX, Graphics.TOP | Graphics.LEFT, false);
                            graphics.setClip(0, 0, 128, 128);
                        }
                    }

                    if(cellScreenX < cellScreenX2) {
                        graphics.setClip(cellScreenX, screenOffsetX, 64 - cellScreenX, 14);
                        drawMirrored(graphics, doorImage, cellScreenX2, screenOffsetX, Graphics.TOP | Graphics.RIGHT, false);
                        graphics.setClip(cellScreenY, screenOffsetX, cellScreenY2 - cellScreenY, 14);
                        drawMirrored(graphics, capImage, cellScreenY, screenOffsetX, Graphics.TOP | Graphics.LEFT, false);
                        graphics.setClip(0, 0, 128, 128);
                    }
                } else {
                    graphics.fillRect(0, screenOffsetX, cellScreenX2, 14);
                    graphics.fillRect(cellScreenY, screenOffsetX, cellScreenX2, 14);
                    graphics.setClip(0, screenOffsetX, cellScreenX2, 14);
                    drawMirrored(graphics, barImage, 0, screenOffsetX, Graphics.TOP | Graphics.LEFT, false);
                    graphics.setClip(cellScreenY, screenOffsetX, cellScreenX2, 14);
                    drawMirrored(graphics, bulletImage, 128, screenOffsetX, Graphics.TOP | Graphics.RIGHT, false);
                    graphics.setClip(0, 0, 128, 128);
                }
            } else if((type & 6) == 6 && (type & 7) != 7) {
                graphics.fillRect(0, screenOffsetX, cellScreenX, 14);
                graphics.fillRect(cellScreenY2, screenOffsetX, cellScreenX, 14);
                drawSprite(graphics, 18, 0, 0, screenOffsetX + 14, Graphics.LEFT | Graphics.BOTTOM, false);
                drawSprite(graphics, 18, 0, cellScreenX, screenOffsetX + 14, Graphics.RIGHT | Graphics.BOTTOM, false);
                drawSprite(graphics, 18, 0, cellScreenY2, screenOffsetX + 14, Graphics.LEFT | Graphics.BOTTOM, false);
                drawSprite(graphics, 18, 0, 128, screenOffsetX + 14, Graphics.RIGHT | Graphics.BOTTOM, false);
            } else {
                // Positive means this row is wider than the previous one, negative narrower. Each
                // case draws a different transition piece.
                int wallDistDiff = cells[(idx + 3)] - cells[(idx + 4)];
                if(wallDistDiff > 0) {
                    if(cellScreenX == 0) {
                        graphics.fillRect(0, screenOffsetX, 0, 14);
                        graphics.fillRect(128, screenOffsetX, 0, 14);
                        graphics.fillRect(cellScreenX2, screenOffsetX, cellScreenY - cellScreenX2, 14);

                        graphics.setClip(cellScreenX2, screenOffsetX, 4 * cells[(idx + 4)] << 1, 14);
                        drawMirrored(graphics, bulletImage, 64, screenOffsetX, Graphics.TOP | Graphics.RIGHT, false);
                        drawMirrored(graphics, barImage, 64, screenOffsetX, Graphics.TOP | Graphics.LEFT, false);
                        graphics.setClip(0, 0, 128, 128);
                    } else {
                        graphics.fillRect(0, screenOffsetX, cellScreenX2, 14);
                        graphics.fillRect(cellScreenY, screenOffsetX, cellScreenX2, 14);
                        graphics.setClip(cellScreenY, screenOffsetX, cellScreenY2 - cellScreenY, 14);

                        if((type & 0x40) != 0) {
                            drawMirrored(graphics, bulletImage, cellScreenY2, screenOffsetX, Graphics.TOP | Graphics.RIGHT, false);
                        } else {
                            drawMirrored(graphics, edgeImageAlt, cellScreenY2, screenOffsetX, Graphics.TOP | Graphics.RIGHT, false);
                        }
                        graphics.setClip(cellScreenX, screenOffsetX, cellScreenX2 - cellScreenX, 14);
                        if((type & 0x40) != 0) {
                            drawMirrored(graphics, barImage, cellScreenX, screenOffsetX, Graphics.TOP | Graphics.LEFT, false);
                        } else {
                            drawMirrored(graphics, barImageAlt, cellScreenX, screenOffsetX, Graphics.TOP | Graphics.LEFT, false);
                        }
                        graphics.setClip(0, 0, 128, 128);
                    }
                } else if(wallDistDiff < 0) {
                    graphics.fillRect(0, screenOffsetX, cellScreenX, 14);
                    graphics.fillRect(cellScreenY2, screenOffsetX, cellScreenX, 14);
                    graphics.setClip(cellScreenY2, screenOffsetX, cellScreenY - cellScreenY2, 14);

                    if((type & 0x40) != 0) {
                        drawMirrored(graphics, doorImage, cellScreenY, screenOffsetX + 14, Graphics.RIGHT | Graphics.BOTTOM, false);
                    } else {
                        drawMirrored(graphics, endImageAlt, cellScreenY, screenOffsetX + 14, Graphics.RIGHT | Graphics.BOTTOM, false);
                    }
                    graphics.setClip(cellScreenX2, screenOffsetX, cellScreenX - cellScreenX2, 14);
                    if((type & 0x40) != 0) {
                        drawMirrored(graphics, capImage, cellScreenX2, screenOffsetX + 14, Graphics.LEFT | Graphics.BOTTOM, false);
                    } else  {
                        drawMirrored(graphics, capImageAlt, cellScreenX2, screenOffsetX + 14, Graphics.LEFT | Graphics.BOTTOM, false);
                    }
                    graphics.setClip(0, 0, 128, 128);
                } else {
                    graphics.fillRect(0, screenOffsetX, cellScreenX, 14);
                    graphics.fillRect(cellScreenY2, screenOffsetX, cellScreenX, 14);
                }
            }


            if((type & 8) == 0) {
                if((type & 7) == 6) {
                    if(gameOver5) {
                        drawSprite(graphics, 25, 0, cells[(idx + 5)],
                                cells[(idx + 6)] + 1, Graphics.TOP | Graphics.LEFT,
                                (type & 0x10) > 0 && (type & 7) < 5);
                    } else {
                        drawSprite(graphics, type & 7, 0, cells[(idx + 5)],
                                cells[(idx + 6)] + 1, Graphics.TOP | Graphics.LEFT,
                                (type & 0x10) > 0 && (type & 7) < 5);
                    }
                } else {
                    if(gameOver5 && (type & 7) < 4) {
                        drawSprite(graphics, (type & 7) + 21, 0, cells[(idx + 5)],
                                cells[(idx + 6)], Graphics.TOP | Graphics.LEFT,
                                (type & 0x10) > 0 && (type & 7) < 5);
                    } else {
                        drawSprite(graphics, type & 7, (type & 7) < 2 ?
                                frame >> 2 : 0, cells[(idx + 5)] , cells[(idx + 6)], Graphics.TOP | Graphics.LEFT,
                                (type & 0x10) > 0 && (type & 7) < 5);
                    }
                }
            } else if((type & 0xff00) != 0) {
                //----. Draw animated object .-------
                int phase = (type & 0xff00) >> 8;
                if(gameOver5) {
                    switch(type & 7) {
                        case 0:
                        case 1:
                            drawSprite(graphics, 21, 1 + (18 - phase) / 5,
                                    cells[(idx + 5)], cells[(idx + 6)], Graphics.TOP | Graphics.LEFT,
                                    (type & 0x10) > 0 && (type & 7) < 5);
                            break;
                        case 2:
                            drawSprite(graphics, 23, 1 + (18 - phase) / 5,
                                    cells[(idx + 5)], cells[(idx + 6)], Graphics.TOP | Graphics.LEFT,
                                    (type & 0x10) > 0 && (type & 7) < 5);
                            break;
                        case 3:
                            drawSprite(graphics, 26, (phase & 4) >> 2,
                                    cells[(idx + 5)], cells[(idx + 6)], Graphics.TOP | Graphics.LEFT,
                                    false);
                            break;
                        case 5:
                            // Phases 7..11 show the second frame.
                            drawSprite(graphics, (type & 7) + 9, phase > 6 && phase < 12 ? 1 : 0,
                                    cells[(idx + 5)], cells[(idx + 6)], Graphics.TOP | Graphics.LEFT,
                                    (type & 0x10) > 0 && (type & 7) < 5);
                            break;
                        case 6:
                            drawSprite(graphics, 25, 1 + (18 - phase) / 6,
                                    cells[(idx + 5)], cells[(idx + 6)] + 1, Graphics.TOP | Graphics.LEFT,
                                    (type & 0x10) > 0 && (type & 7) < 5);
                            break;
                        default:
                            break;
                    }
                } else {
                    if((type & 7) == 6) {
                        drawSprite(graphics, 15, phase > 6 && phase < 12 ? 1 : 0,
                                cells[(idx + 5)] + 8, cells[(idx + 6)] + 7, Graphics.VCENTER | Graphics.HCENTER,
                                (type & 0x10) > 0 && (type & 7) < 5);
                        drawSprite(graphics, 15, phase > 6 && phase < 12 ? 1 : 0,
                                72, cells[(idx + 6)] + 7, Graphics.VCENTER | Graphics.HCENTER,
                                false);
                    } else {
                        drawSprite(graphics, (type & 7) + 9, phase > 6 && phase < 12 ? 1 : 0,
                                cells[(idx + 5)], cells[(idx + 6)], Graphics.TOP | Graphics.LEFT,
                                (type & 0x10) > 0 && (type & 7) < 5);
                    }
                }
            }

            idx+=7;
        }

        // The 1x7 bar is placed by layoutCells from cursorX and invulnerableTimer.
        if(invulnerableTimer > -16) {
            graphics.setColor(-2986);
            graphics.fillRect(bonus, difficulty, 1, 7);
        }

        if(fireCooldown == 1)
            drawSprite(graphics, RESOURCE_FONT_SYMBOL, 0, 64, 15 + animTimer * 640 * 14 / 32 >> 8, Graphics.BOTTOM | Graphics.HCENTER, false);
        else if(fireCooldown >= 2 && fireCooldown <= 5)
            drawSprite(graphics, RESOURCE_FONT_SYMBOL, 0, 64, 78, Graphics.BOTTOM | Graphics.HCENTER, false);
        else if(fireCooldown == 6) {
            // Continues from where stages 2-5 hold the marker: 15 + (72 * 640 * 14 / 32 >> 8) =
            // 78.
            drawSprite(graphics, RESOURCE_FONT_SYMBOL, 0, 64, 15 + (72 + animTimer) * 640 * 14 / 32 >> 8, Graphics.BOTTOM | Graphics.HCENTER, false);

            if(rawY > 32) {
                graphics.setColor(-1);
                graphics.fillRect(boardX, boardY + 7 - 1, 1, 7);
                graphics.fillRect(boardX + 7 - 1, boardY + 7 - 1, 1, 7);
            }
        }

        //---- draw player -------
        if(gameOver3 & !crashed)
            drawSprite(graphics, 16, 0, boardX, boardY, Graphics.TOP | Graphics.LEFT, false);
        else if((blinkFlag & 1) == 0)
            drawSprite(graphics, 7, 1 - goalCount, boardX, boardY, Graphics.TOP | Graphics.LEFT, false);


        //----- draw status panel -------
        graphics.setColor(-7434610);
        graphics.fillRect(0, 86, 128, 28);

        drawScore(graphics, 35, 94, 87, combo, 0);
        drawScore(graphics, 35, 25, 107, difficulty2, 0);

        graphics.setColor(-197548);
        // Moves the marker 54 px as cursorY goes 0..819, e.g. cursorY 409 gives x 58.
        graphics.fillRect(32 + 54 * cursorY / 819, 94, 4, 11); //fill rect progress
        drawSprite(graphics, 8, 0, 27, 94, Graphics.TOP | Graphics.LEFT, false);
        graphics.setColor(-16777216);
        // These black bands are drawn after the rows, which are not clipped to the play area. They
        // cover any row outside y 15..85.
        graphics.fillRect(0, 85, 128, 1);
        graphics.fillRect(0, 0, 128, 15);
        graphics.fillRect(0, 114, 128, 16);

        if(sceneT == STATE_GAME) {
            graphics.setColor(-16777216);
            switch(fireCooldown) {
                case 0:
                    goalCount = 0;
                    if(animTimer < 15)
                        graphics.fillRect(0, 0, 128, animTimer);
                    else
                        graphics.fillRect(0, 0, 128, 15);

                    if(animTimer < 14)
                        graphics.fillRect(0, 128 - animTimer, 128, 128);
                    else
                        graphics.fillRect(0, 114, 128, 128);
                    break;
                case 1:
                    paintBanners(graphics);
                    break;
                case 2: {
                    // The two squares grow to 20 px as animTimer reaches 500. They are centred at
                    // (80, 42) and (48, 42), the same spots as the 22 px boxes in stage 3.
                    int circleSize = animTimer * 20 / 500;
                    graphics.fillRect(32 - (circleSize >> 1) + 48, 42 - (circleSize >> 1), circleSize, circleSize);
                    graphics.fillRect(96 - (circleSize >> 1) - 48, 42 - (circleSize >> 1), circleSize, circleSize);
                    paintBanners(graphics);
                    break;
                }
                case 3: {
                    paintBanners(graphics);
                    graphics.fillRect(69, 31, 22, 22);
                    graphics.fillRect(37, 31, 22, 22);
                    drawSprite(graphics, RESOURCE_FONT_LARGE, alertLevel, 48, 42, Graphics.VCENTER | Graphics.HCENTER, false);
                    drawSprite(graphics, RESOURCE_UI_EFFECT, 0, 80, 42, Graphics.VCENTER | Graphics.HCENTER, false);
                    graphics.fillRect(8, 54, 112, (lineHeight + 1) * 2 + 1);
                    graphics.setClip(8, 54, 112, (lineHeight + 1) * 2 + 1);
                    int y;
                    if(messages[1].length > 2) {
                        // With more than two lines the text starts below the two-line window and
                        // scrolls up 1 px per 3 animTimer ticks.
                        y = 54 + 2 * (lineHeight + 1) + 2 - animTimer / 3;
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
                    drawSprite(graphics, RESOURCE_FONT_LARGE, 0, 48, 42, Graphics.VCENTER | Graphics.HCENTER, false);
                    if(animTimer < 30)
                        drawSprite(graphics, RESOURCE_UI_EFFECT, animTimer / 10, 80, 42, Graphics.VCENTER | Graphics.HCENTER, false);
                    else
                        drawSprite(graphics, RESOURCE_UI_EFFECT, 2, 80, 42, Graphics.VCENTER | Graphics.HCENTER, false);
                    break;
                case 5: {
                    graphics.fillRect(0, 0, 128, 15 - animTimer);
                    graphics.fillRect(0, 114 + animTimer, 128, 128);
                    // The reverse of stage 2: the squares shrink from 20 px as animTimer reaches
                    // 500, while the bands retract.
                    int circleSize = (500 - animTimer) * 20 / 500;
                    graphics.fillRect(32 - (circleSize >> 1) + 48, 42 - (circleSize >> 1), circleSize, circleSize);
                    graphics.fillRect(96 - (circleSize >> 1) - 48, 42 - (circleSize >> 1), circleSize, circleSize);
                    break;
                }
                default:
                    break;
            }
        }

        if(sceneT == 12)
            drawSprite(graphics, 30, 0, 64, 64, Graphics.VCENTER | Graphics.HCENTER, false);

        if(colorPalette[2] != 0)
            drawMessageBox(graphics, 36, 0, -10989606, -16777216);
    }

    private static void paintBanners(Graphics graphics) {
        graphics.fillRect(0, 0, 128, 15);
        graphics.fillRect(0, 114, 128, 128);
    }

    /* Generates the next row into the seven-int cell record at offset. */
    private void spawnRow(int offset)
    {
        int _combo;

        // A kind-6 record being recycled is a boundary row that has just scrolled out. It commits
        // gridY into gridX and levelCount and restores the state saved when that row was created.
        if((cells[(offset + 0)] & 7) == 6)
        {
            System.gc();
            lastX = cursorY;
            gridX += gridY;
            levelCount += gridY;
            gridY = 0;
            lastMark = pendingMark;
            debugMode2 = fullScreen;
            helpRecordId = lastX;
            if(fireCooldown >= 0)
            {
                animTimer = 0;
                selectAndRefresh(STATE_GAME);
                bonusPoints = 640;
            }
        }

        // After 31 rows a boundary row is emitted. It has width 4, x 3072 (12 << 8 = 48 px), and
        // it flips fullScreen, which switches the 0x40 colour scheme.
        if(highScore >= 31)
        {
            gridY = 1;
            pendingMark = baseIndex;
            highScore = 0;
            fullScreen = !fullScreen;
            _combo = 4;
            cells[offset + 0] = 6;
            cells[offset + 1] = 3072;
            if(fullScreen)
                cells[offset + 0] |= 0x40;
            // Every 20th level (gridX % 20 == 19) also shows text and restarts the fireCooldown
            // sequence at 0.
            if((gridX % 20) == 19)
            {
                wrapText(lookupString(358), 1, 112);
                fireCooldown = 0;
            }
        } else
        if(highScore < 0)
        {
            // Negative highScore yields object-less rows. Bit 8 set with a zero phase byte draws
            // nothing. The row at -1 is also kind 6.
            _combo = 4;
            cells[offset + 0] = 8;
            if(highScore == -1)
                cells[offset + 0] |= 6;
            cells[offset + 1] = 3072;
            highScore++;
            if(fullScreen)
                cells[offset + 0] |= 0x40;
            canDrop = true;
        } else
        if(fireCooldown >= 0)
        {
            // Width 18 puts the edges at -8 and 136 px, so the opening covers the whole 128 px
            // screen.
            _combo = 18;
            cells[offset + 0] = 15;
            highScore++;
        } else
        {
            // This is a linear congruential step. Int overflow wraps it mod 2^32, which is
            // intended. baseIndex is also copied into pendingMark at a boundary row.
            baseIndex = baseIndex * 1091289595 + 2542161;
            // Takes the high 16 bits (0..65535) and scales them to r in 0..32766. The largest
            // product, 65535 * 32767, still fits in an int.
            int r = (baseIndex >> 16 & 0xffff) * 32767 / 65536;
            highScore++;
            cells[(offset + 0)] = 0;
            if(r < 0)
                r = -r;
            if(fullScreen)
            {
                cells[offset + 0] |= 0x40;
                if(alternate)
                {
                    _combo = r % 13;
                    if(_combo < 2)
                        _combo += 2;
                    if(comboCount != 16)
                        if((r & 0x15) == 0 && highScore < 29)
                        {
                            downPressed = !downPressed;
                            _combo = 16;
                        }
                } else
                {
                    // The width changes only on rows where alternate is set; otherwise it repeats
                    // the previous row. This gives each opening two rows.
                    _combo = comboCount;
                }

                if(downPressed)
                    cells[offset + 0] |= 0x80;
            } else
            {
                _combo = 8;
            }
            // Forces width 4 just before the boundary row, so the two match.
            if(highScore == 31)
                _combo = 4;
            if(highScore == 29 && downPressed)
                _combo = 16;
            // Clears the 0x80 state before the boundary row so it cannot carry over into it.
            if(highScore >= 29)
            {
                cells[(offset + 0)] &= ~0x80;
                downPressed = false;
            }
            if(highScore == 1) {
                cells[(offset + 0)] |= 4;
            } else {
                // The split shifts with gridX. At gridX 0, r below 15728 gives kinds 0-3 and
                // 15728..23591 gives kind 5. At gridX 10, kinds 0-3 take r below 18458 and kind 5
                // takes up to 25101. More rows get low kinds as gridX grows.
                int dangRand = r - 15728 - gridX * 273;
                if(dangRand < 0)
                {
                    if(gridX <= 4)
                    {
                        // While gridX is at most 4 only kinds 0 or 2 appear. After that kind 1 or
                        // 3 can too.
                        cells[(offset + 0)] |= r >> 1 & 2;
                    } else
                    {
                        cells[(offset + 0)] |= r >> 1 & 3;
                    }
                } else if(dangRand < 7864 - gridX * 122) {
                    cells[(offset + 0)] |= 5;
                } else {
                    cells[(offset + 0)] |= 4;
                }
            }

            // Kind 2 is turned into kind 0 when either opening is at most 3 or at least 12, unless
            // that width is 16.
            if((_combo <= 3 || _combo >= 12 && _combo != 16 ||
                    comboCount <= 3 || comboCount >= 12 && comboCount != 16) &&
                    (cells[(offset + 0)] & 0xf) == 2)
            {
                cells[(offset + 0)] &= ~2;
            }

            if(highScore <= 28 && gridX <= 0) {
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
            if(_combo < comboCount) {
                mn = _combo;
                mx = comboCount;
            } else {
                mn = comboCount;
                mx = _combo;
            }

            if((cells[(offset + 0)] & 0xf) == 4)
            {
                if(_combo != 16 && comboCount != 16)
                {
                    if(downPressed)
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
            if(downPressed && _combo != 16 || !downPressed && _combo == 16)
            {
                // Puts the object in a side margin outside the opening. With width 8, range is 5
                // and gen is 0..4, so x is 0..16 px on the left or 100..116 px on the right. range
                // 0 (width 13) is special-cased to avoid division by zero.
                int range;
                if(_combo <= comboCount && comboCount != 16)
                    range = 16 - comboCount - 3;
                else
                    range = 16 - _combo - 3;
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
        // paintBoard compares the two to pick the edge piece. Assign [4] before comboCount is
        // overwritten, or both slots would hold the new width.
        cells[(offset + 3)] = _combo;
        cells[(offset + 4)] = comboCount;
        comboCount = _combo;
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
        boardX = 0 + ((cursorX * 4) >> 8);
        boardY = 15 + (rawY * 14) / 32;
        bonus = 0 + ((cursorX * 4) >> 8) + 3;
        difficulty = 15 + (invulnerableTimer * 14) / 32;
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

}
