import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas. All game state is held in static fields, so only one game runs at a time.
 */
public final class GameCanvas extends FullCanvas implements SoundListener, Runnable, CommandListener {
    public static int gameState;
    public static boolean paused;
    public static boolean soundOn;
    public static boolean vibraOn;
    public static boolean started;
    public static int screenWidth;
    public static int screenHeight;
    public static int selectedItem;
    public static Image map;
    public static Image ground;
    public static int bgColor;
    public static int bgColor2;
    public static int bgColor3;
    public static int level;
    public static int scrollX;
    public static int scrollY;
    public static int timer;
    public static int score;
    public static int coins;
    public static int highscore;
    public static int lives;
    public static boolean bgColorChanged;
    public static byte[][] map1;
    /**
     * Flat table of 12-int records; loops below step through it by 12. Slot 4 of a record packs a
     * position as x << 16 | y, and slot 2 packs anim << 16 | frame.
     */
    public static int[] entities;
    public static final int[] playerValues;
    /**
     * Three rows of up to six blocks, stored as (x, width) pairs, with -1 marking an empty pair.
     * Each row covers 1280 units of height.
     */
    public static int[][] map2;
    public static int[] levelData;
    public static boolean forceRedraw;
    public static int finalScore;
    public static String resultLabel;
    public static byte resultFlags;
    public static final int[] constants;
    public static boolean invincible;
    public static boolean slowMode;
    public static boolean doublePoints;
    public static boolean superMode;
    public boolean[] optionFlags;

    /**
     * Left edge of the current frame, on the same << 8 / 3 scale as spriteWidth. When flipped, the
     * frame's offset is mirrored inside constants[1]. Example: constants[1] 30, offset 6, width 10
     * gives 13 flipped, and (13 << 8) / 3 = 1109.
     */
    private static int calcPosition(int anim, int frame, int x, int width, boolean flip) {
        return x - (width >> 1)
                + ((flip ? constants[1] - (map1[anim][frame * 3 + 1] + map1[anim][frame * 3 + 2]) - 1 : map1[anim][frame * 3 + 1] + 0) << 8) / 3;
    }

    /**
     * Runs one frame of player and entity logic. delta is in milliseconds. The early returns skip
     * movement while the player is dead, hurt, in the end state or in the 0x40 state.
     */
    private void updateGame(long delta, long keys, long pressedKeys) {
        resetView(0, 0);
        int x = entities[4] >> 16 & 0xffff;
        int y = entities[4] & 0xffff;
        int anim = entities[2] >> 16 & 0xffff;
        int frame = entities[2] & 0xffff;
        boolean flip = (entities[0] & 2) != 0;
        int spriteWidth = (constants[1] << 8) / 3;
        int frameWidth = (map1[anim][frame * 3 + 2] << 8) / 3;
        int spriteHeight = (constants[2] << 8) / 5;
        int left = calcPosition(anim, frame, x, spriteWidth, flip);
        int top = y - spriteHeight;
        int oldX = x;
        // player is dying or hurt
        if (entities[2] == 65536) {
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
                copyEntry(entities, 5, entities, 4);
                if (entities[8] >= 1900) {
                    // The game ends when lives were already 0. Setting 0x20 hands later frames to
                    // the end-timer branch, and clearing bit 1 deactivates the player.
                    if (--lives == -1) {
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
                        levelData[level + 15] |= 1 << (slot - 48) / 12 + 2;
                        entities[playerValues[4] + 0] = -1;
                        playerValues[4] = 0;
                    }
                    // A non-positive value sends the next frame to the life-loss branch below.
                    entities[8] = -1000;
                }
            } else if (--lives == -1) {
                entities[0] |= 0x24;
                entities[0] &= ~1;
            } else {
                initPlayerState();
            }
            updateTimers();
            return;
        }
        if ((entities[0] & 0x20) != 0) {
            // Any newly pressed key except 16384 and 0x8000 counts here.
            if (updateEndTimer(delta, 352, 1000, 5000, pressedKeys != 0L && (pressedKeys & 16384) == 0L && (pressedKeys & 0x8000L) == 0L)) {
                showResultScreen();
            }
            return;
        }
        if ((entities[0] & 0x40) != 0) {
            // Moves y at (levelData[13] & 0xffff) units per 800 ms until it reaches
            // playerValues[7].
            entities[4] += (levelData[13] & 0xffff) * delta / 800;
            if ((entities[4] & 0xffff) >= playerValues[7]) {
                entities[0] &= ~0x80;
                entities[4] = entities[4] & ~0xffff | playerValues[7];
                if (updateEndTimer(delta, 351, 1000, 5000, keys != 0L)) {
                    entities[0] &= ~0x40;
                }
            }
            animateEntity(0, 1, delta);
            copyEntry(entities, 5, entities, 4);
            updateTimers();
            return;
        }
        // level time runs out
        playerValues[6] -= delta * 65536L / 172000L;
        // The drain above empties a full 65536 in 172000 ms. Long arithmetic keeps delta * 65536
        // from overflowing int. Example: delta 50 drains 19.
        if (playerValues[6] < 0) {
            if (--lives == -1) {
                entities[0] |= 0x24;
                entities[0] &= ~1;
                return;
            }
            initLevel2();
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
            if (x + 128 < edgeLimit(8)) {
                x += 128;
                // 8388608 is 128 << 16, so the platform's packed x moves in step with the player.
                entities[52] += 8388608;
            } else {
                entities[0] &= ~0x200;
                entities[0] |= 2;
            }
        } else {
            entities[0] |= 2;
            if (x - 128 > edgeLimit(16)) {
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
        if ((levelData[level + 15] & 0x1000) != 0 && y > 3636) {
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
            if (bgCheck(2)) {
                y = 3840 + (spriteHeight >> 1);
            } else {
                y = spriteHeight >> 1;
            }
        }
        if (y > 3840 + (spriteHeight >> 1)) {
            if (bgCheck(4)) {
                y = spriteHeight >> 1;
            } else {
                y = 3840 + (spriteHeight >> 1);
            }
        }
        if (x < 0) {
            if (bgCheck(8)) {
                x = 10240;
            } else {
                x = 0;
            }
        }
        if (x > 10240) {
            if (bgCheck(16)) {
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
            entities[34] = level;
            if ((levelData[level + 15] & 1) != 0) {
                bgColor = -16777216;
                bgColor2 = -11908790;
                bgColor3 = -16777216;
                bgColorChanged = true;
            }
        }
        updateTimers();
        // beam: shortened by the first platform it hits
        if ((keys & 0x100020L) != 0L) {
            // Bit 1 turns the beam on, and bit 4 flips every frame the beam is held.
            entities[12] |= 1;
            entities[12] ^= 4;
            forceRedraw = false;
            // The beam starts 341 units in front of the player and 614 above, with a full length
            // of 1536.
            int beamX = x + (flip ? -341 : 341);
            int beamY = y - 614;
            int beamLength = 1536;
            int row = 0;
            int rowY = 0;
            while (row < 3) {
                for (int j = 0; j < 12; j += 2) {
                    if (map2[row][j] != -1) {
                        int blockX = map2[row][j];
                        int blockWidth = map2[row][j + 1];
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
                                        boolean dark = (levelData[level + 15] & 1) != 0;
                                        bgColor = -16777216;
                                        bgColor2 = 0;
                                        bgColor3 = 0;
                                        bgColorChanged = dark;
                                        if (blockWidth <= 256) {
                                            levelData[level + 15] |= 2;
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
                        animateEntity(i, 200, delta);
                    } else if (entities[i + 1] == 14) {
                        animateEntity(i, 200, delta);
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
                        animateEntity(i, 100, delta);
                    } else if (entities[i + 1] == 16) {
                        // x swings from homeX to homeX - 512 and back.
                        entities[i + 10] += delta >> 2;
                        if (entities[i + 10] > 512) {
                            entities[i + 10] = -512;
                        }
                        int phase = entities[i + 10] < 0 ? -entities[i + 10] : entities[i + 10];
                        entities[i + 4] = homeX + -phase << 16 | entityY;
                        animateEntity(i, 500, delta);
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
                        animateEntity(i, 500, delta);
                    } else {
                        animateEntity(i, 1, delta);
                    }
                }
                copyEntry(entities, i + 5, entities, i + 4);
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
                if (superMode && type >= 10 && type <= 16) {
                    type = 20;
                }
                int collision;
                // A result of 2, or 1 against type 9, means touching. Anything else only checks
                // the beam.
                if ((collision = checkCollision(8, map1[playerAnim][playerFrame * 3], entities[5] >> 16 & 0xffff, entities[5] & 0xffff, 33, flip, type,
                        map1[enemyAnim][enemyFrame * 3], enemyX, enemyY, entities[i + 6], enemyFlip)) != 2 && (collision != 1 || entities[i + 1] != 9)) {
                    if ((entities[12] & 1) != 0) {
                        byte enemyFrameId = map1[enemyAnim][enemyFrame * 3];
                        int enemyState = entities[i + 6];
                        int beamStart = entities[17] >> 16 & 0xffff;
                        int beamY = entities[17] & 0xffff;
                        computeBounds(type, enemyFrameId, enemyX, enemyY, enemyState, enemyFlip, 0);
                        int boxLeft = constants[7];
                        int boxRight = boxLeft + constants[3] - 1;
                        int boxTop = constants[8];
                        int boxBottom = boxTop + constants[4] - 1;
                        int beamEnd = beamStart + beamWidth - 1;
                        // Standard interval overlap: either beam end inside the box, or the beam
                        // spanning it.
                        if (beamY >= boxTop && beamY <= boxBottom
                                && (beamStart >= boxLeft && beamStart <= boxRight || beamEnd >= boxLeft && beamEnd <= boxRight || beamStart <= boxLeft && beamEnd >= boxRight)) {
                            if (entities[i + 1] == 19) {
                                if ((levelData[level + 15] & 1) == 0) {
                                    resetAnimation(i);
                                    addScore(50);
                                }
                            } else {
                                levelData[level + 15] |= 1 << (i - 48) / 12 + 2;
                                // 0x1c freezes the enemy and makes it disappear 500 ms later.
                                entities[i + 0] |= 0x1c;
                                entities[i + 7] = 50;
                                entities[i + 8] = 500;
                                addScore(50);
                            }
                        }
                    }
                } else if (entities[i + 1] == 19) {
                    if ((levelData[level + 15] & 1) == 0) {
                        resetAnimation(i);
                    }
                } else if (entities[i + 1] >= 10 && entities[i + 1] <= 18) {
                    if (!superMode && !invincible) {
                        // Starts the hurt state and remembers the slot, so that enemy is removed
                        // when it ends.
                        entities[2] = 65536;
                        entities[8] = 1000;
                        playerValues[4] = i;
                        entities[12] &= ~1;
                        vibrate(300L);
                    } else {
                        levelData[level + 15] |= 1 << (i - 48) / 12 + 2;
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
                    coins++;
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
        doublePoints = false;
        slowMode = false;
        resultFlags = 0;
        finalScore = score;
        String recordText;
        if (finalScore > highscore) {
            recordText = getText(361);
            resultFlags |= 1;
            highscore = finalScore;
        } else {
            recordText = getText(360);
        }
        resultLabel = new StringBuffer().append(getText(316)).append("\n").append(recordText).append(" ").append(highscore).append("\n")
                .append(getText(353)).append(" ").append(coins).toString();
        next(1073741828);
    }

    /**
     * A lane is clear when no block in the bottom row lies within 512 units on either side.
     */
    private static boolean isLaneClear(int laneX) {
        boolean isClear = true;
        for (int j = 0; j < 12; j += 2) {
            if (map2[2][j] != -1 && laneX + 512 >= map2[2][j + 0] && laneX - 512 <= map2[2][j + 0] + map2[2][j + 1]) {
                isClear = false;
                break;
            }
        }
        return isClear;
    }
}
