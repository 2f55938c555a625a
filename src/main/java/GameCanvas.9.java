import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas.
 * Uses FullCanvas for direct LCD control.
 */
public final class GameCanvas extends FullCanvas implements CommandListener, SoundListener, Runnable {

	public static int gameState;
	public static boolean running;
	public static boolean paused;
	public static boolean soundOn;
	public static boolean gameOver;
	public static int frameCount;
	public static Image backgroundImage;
	public static Image foregroundImage;
	public long lastTime;
	public static byte[] dataBytes;
	public static int lives;

	// Objects, 7 ints each: flags, type, animation << 16 | frame, x << 16 | y, scaled position, width, timer.
	// The player is the first object.
	public static int[] hitPoints;

	public static byte[][] frameData;
	public static int[] barHeights;
	public static int[] cellFlags;
	public static int[] itemTable;
	public static int[] effectTable;
	public static byte[] cellTypes;
	public static int currentCell;
	public static int cursor;
	public static int maxLevel;
	public static int baseSpeed;
	public static int centerX;
	public static int centerY;
	public static int barCount;
	public static int moveDirection;
	public static int ammo2;
	public static int jumpSpeed;
	public static int obstacleSpacing;
	public static int liftDelay;
	public static int remainingItems;
	public static int energy;
	public static int[] animTable;
	public static final int[] constants;
	public static boolean plantIsDead;
	public static boolean active;

	private void updatePlayer(long delta, int mode, long heldKeys, long pressedKeys) {
		int scratchX = 0;
		int scratchY = 0;
		// Drawn before the update, so the sprite shows last tick's state.
		loadSprite(hitPoints[1], frameData[hitPoints[2] >> 16 & 0xffff][hitPoints[2] & 0xffff], hitPoints[4] >> 16 & 0xffff,
				hitPoints[4] & 0xffff, hitPoints[5], (hitPoints[0] & 2) != 0, 0);

		// update player
		int x = hitPoints[3] >> 16 & 0xffff;
		int y = hitPoints[3] & 0xffff;
		// Converts to the 0..65535 coordinate space. For example, constants[3] = 128 gives a width
		// of 65536.
		int height = (constants[2] << 16) / 66;
		int width = (constants[3] << 16) / 128;
		boolean facingLeft = (hitPoints[0] & 2) != 0;
		int oldX = x;
		boolean airborne = false;
		if ((hitPoints[0] & 0x10) != 0) {
			airborne = true;
			y += 1250;
			if (y >= 46669) {
				hitPoints[0] &= ~0x10;
				hitPoints[0] |= 0x20;
				hitPoints[2] = hitPoints[2] & 0xffff | 0x10000;
			}
		} else if ((hitPoints[0] & 0x20) != 0) {
			if ((y -= jumpSpeed - 1250) >= 63550) {
				y = 63550;
				hitPoints[0] &= ~0x20;
				hitPoints[2] = hitPoints[2] & 0xffff | 0x40000;
				airborne = false;
			} else {
				airborne = true;
			}
		} else if ((hitPoints[0] & 0x80) != 0) {
			// Once this rise passes 46669, the player is moved to (5000, 16384) and falls under
			// 0x100 to 36739.
			if ((y -= jumpSpeed - 1250) >= 46669) {
				y = 16384;
				x = 5000;
				hitPoints[0] &= ~0x82;
				hitPoints[0] |= 0x100;
				ammo2 = 30;
				vibrate((long) 300);
			}
			airborne = true;
		} else if ((hitPoints[0] & 0x100) != 0) {
			y += 1250;
			if (y >= 36739) {
				y = 36739;
				hitPoints[0] &= ~0x100;
				hitPoints[2] = 262144;
				airborne = false;
			} else {
				hitPoints[0] &= ~2;
				hitPoints[2] = 65536;
				airborne = true;
			}
		} else if ((hitPoints[0] & 0x200) != 0) {
			y += 1250;
			if (y >= 63550) {
				y = 63550;
				hitPoints[0] &= ~0x200;
				hitPoints[2] = 262144;
				airborne = false;
			} else {
				hitPoints[0] &= ~2;
				hitPoints[2] = 65536;
				airborne = true;
			}
		} else if ((hitPoints[0] & 0x400) != 0) {
			// hanging: let go on a key press
			if ((pressedKeys & 0x18012aL) != 0L) {
				if ((pressedKeys & 0x180120L) != 0L) {
					int speed;
					// On release, the facing is set from whether |baseSpeed| exceeds 1150.
					if (((speed = baseSpeed) < 0 ? -speed : speed) > 1150) {
						hitPoints[0] |= 2;
					} else {
						hitPoints[0] &= ~2;
					}
				} else if ((heldKeys & 2) != 0L) {
					hitPoints[0] |= 2;
				} else if ((heldKeys & 8) != 0L) {
					hitPoints[0] &= ~2;
				}
				hitPoints[0] |= 0x800;
				hitPoints[0] &= ~0x400;
				jumpSpeed = 1250;
			}
		} else if ((hitPoints[0] & 0x40) != 0) {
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
					hitPoints[0] |= 0xa;
					hitPoints[0] &= ~0x40;
					jumpSpeed = 4000;
				}
			} else if ((heldKeys & 0x20048L) != 0L) {
				if (atTop) {
					y = 36739;
					hitPoints[0] &= ~0x42;
					hitPoints[0] |= 8;
					jumpSpeed = 4000;
				}
			} else {
				// The timer accumulates while idle on the ladder.
				hitPoints[6] += delta;
			}
			if (atBottom) {
				y = 63550;
				hitPoints[0] &= ~0x40;
				hitPoints[2] = hitPoints[2] & 0xffff | 0x40000;
			}
		} else if ((hitPoints[0] & 0x80c) != 0) {
			// jumping or falling
			if ((hitPoints[0] & 0x808) != 0) {
				if ((hitPoints[0] & 2) != 0) {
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
				hitPoints[2] = hitPoints[2] & 0xffff | 0x40000;
				hitPoints[0] &= ~0x80c;
			}
		} else {
			// Holding both directions cancels them and forces animation 4.
			if ((heldKeys & 0x20040L) != 0L && (heldKeys & 0x10010L) != 0L) {
				hitPoints[2] = 262144;
				heldKeys &= ~0x30050L;
			}
			if ((heldKeys & 0x20040L) != 0L) {
				// Walking is allowed only in animations 4 or 0, or in 6 when cell flag 0x200 is
				// clear.
				if (hitPoints[2] >> 16 == 4 || hitPoints[2] >> 16 == 0 || hitPoints[2] >> 16 == 6 && (cellFlags[currentCell] & 0x200) == 0) {
					x += 978;
					hitPoints[0] &= ~2;
				}
			} else if ((heldKeys & 0x10010L) != 0L
					&& (hitPoints[2] >> 16 == 4 || hitPoints[2] >> 16 == 0 || hitPoints[2] >> 16 == 6 && (cellFlags[currentCell] & 0x200) == 0)) {
				x -= 978;
				hitPoints[0] |= 2;
			}
			if ((heldKeys & 8) != 0L && (hitPoints[2] >> 16 == 4 || hitPoints[2] >> 16 == 0)) {
				if ((hitPoints[0] & 2) != 0) {
					hitPoints[0] &= ~2;
				}
				hitPoints[0] |= 8;
				jumpSpeed = 4000;
			}
			if ((heldKeys & 2) != 0L && (hitPoints[2] >> 16 == 4 || hitPoints[2] >> 16 == 0)) {
				if ((hitPoints[0] & 2) == 0) {
					hitPoints[0] |= 2;
				}
				hitPoints[0] |= 8;
				jumpSpeed = 4000;
			}
			if ((heldKeys & 0x100020L) != 0L) {
				if (hitPoints[2] >> 16 == 4) {
					hitPoints[0] |= 4;
					jumpSpeed = 4000;
				}
				if (hitPoints[2] >> 16 == 0) {
					hitPoints[0] &= ~0;
					hitPoints[0] |= 4;
					jumpSpeed = 4000;
				}
			}
			// Ladder entry snaps x to 32768. Going up needs x within 1724 of the centre; going
			// down (line 236) needs x within 3448.
			if ((heldKeys & 0x40004L) != 0L && (heldKeys & 0x10002aL) == 0L && (cellFlags[currentCell] & 3) != 0
					&& (hitPoints[2] >> 16 == 4 || hitPoints[2] >> 16 == 0) && y > 36739 && x >= 31044 && x <= 34492) {
				hitPoints[0] |= 0x40;
				hitPoints[2] = 196608;
				x = 32768;
			}
			if ((heldKeys & 0x80100L) != 0L && (heldKeys & 0x10002aL) == 0L && (cellFlags[currentCell] & 3) != 0
					&& (hitPoints[2] >> 16 == 4 || hitPoints[2] >> 16 == 0) && y < 63550 && x >= 29320 && x <= 36216) {
				hitPoints[0] |= 0x40;
				hitPoints[2] = 196608;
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
			int wallHalfWidth = ((GameMIDlet.resourceData[wallOffset + 4] & 0xffff) << 15) / 128;
			int wallX = -1;
			int frontX = (hitPoints[0] & 2) != 0 ? x - (width >> 1) : x + (width >> 1);
			if ((cellFlags[currentCell] & 0x80000) != 0) {
				wallX = 57536;
			}
			if ((cellFlags[currentCell] & 0x40000) != 0) {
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
		boolean jumping = (hitPoints[0] & 0xc) != 0;
		boolean released = (hitPoints[0] & 0x800) != 0;
		boolean hanging = (hitPoints[0] & 0x400) != 0;
		// Maps x 0..65535 onto columns 0..127.
		int column = x * 128 >> 16;
		// Only a player standing on the upper level, within one unit of it, can trigger these
		// drops.
		if (!hanging && !airborne && !jumping && y >= 36739 && y <= 36740 && !plantIsDead) {
			if ((cellFlags[currentCell] & 2) != 0) {
				if (column > 37 && column < 45) {
					hitPoints[2] = hitPoints[2] & 0xffff | 0x40000;
					hitPoints[0] |= 0x10;
					energy -= 100;
					if (energy < 0) {
						energy = 0;
					}
				} else if (column > 83 && column < 91) {
					hitPoints[2] = hitPoints[2] & 0xffff | 0x40000;
					hitPoints[0] |= 0x10;
					energy -= 100;
					if (energy < 0) {
						energy = 0;
					}
				}
			}
			if ((cellFlags[currentCell] & 3) != 0 && column >= 61 && column <= 67) {
				hitPoints[2] = hitPoints[2] & 0xffff | 0x40000;
				hitPoints[0] |= 0x10;
				energy -= 100;
				if (energy < 0) {
					energy = 0;
				}
			}
		}

		if ((cellFlags[currentCell] & 0x20) != 0) {
			// swing point follows the current speed
			int absSpeed = baseSpeed < 0 ? -baseSpeed : baseSpeed;
			// |baseSpeed| is clamped to 2300 and mapped to 0..65536, so the angle given to
			// fixedCos runs from -90 to 90. For example, 1150 gives 0.
			int speedRatio = ((absSpeed > 2300 ? 2300 : absSpeed) << 16) / 2300;
			int swingCos = fixedCos((speedRatio * 180 >> 16) - 90);
			int swingAngle = (swingCos * 70 >> 11) + 180;
			int cos = fixedCos(swingAngle);
			int sin = fixedSin(swingAngle);
			// The swing point lies 24000 units from (32768, 0) at swingAngle; the zero terms add
			// no offset.
			centerX = (0 * sin + 24000 * cos >> 10) + 32768;
			centerY = (0 * cos - 24000 * sin >> 10) + 0;
		}
		if ((cellFlags[currentCell] & 0x20) != 0) {
			// The player catches the swing point only while descending (jumpSpeed below 1250),
			// within half a body width of centerX and reaching above centerY.
			if (!hanging && jumping && jumpSpeed < 1250 && x < centerX + (width >> 1) && x > centerX - (width >> 1) && y - height < centerY) {
				hanging = true;
				jumping = false;
				hitPoints[0] |= 0x400;
				hitPoints[0] &= ~0x80c;
				hitPoints[2] = hitPoints[2] & 0xffff | 0x20000;
			}
			if (hanging) {
				x = facingLeft ? centerX + 0 + 512 : centerX - 0;
				y = centerY + 10922;
			}
		}
		if (!hanging && !airborne && !jumping && y >= 36739 && y <= 36740) {
			boolean shielded = (cellFlags[currentCell] & 0x800) != 0;
			int gateOffset = animTable[12];
			int gateHalfWidth = ((GameMIDlet.resourceData[gateOffset + 4] & 0xffff) << 15) / 128;
			if (shielded) {
				// gateShift is 160/256 of the full gate width. When moving left, each of the three
				// gate windows is shifted by that amount.
				int gateShift = 160 * (gateHalfWidth << 1) >> 8;
				if (moveDirection < 0) {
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
			if (!shielded && (cellFlags[currentCell] & 0xc) != 0 && !plantIsDead) {
				// Bars are read from the end of barHeights. An index past the end counts as width
				// 0, so nothing triggers.
				int barIndex = (cellFlags[currentCell] & 0x10) == 0 ? 0 : barCount;
				int barWidth;
				// For example, a height of 10 gives 29127 * 10 >> 8 = 1137 units of width.
				if ((barWidth = 29127 * (barIndex >= barHeights.length ? 0 : barHeights[barHeights.length - 1 - barIndex]) >> 8) != 0
						&& x >= 32768 - (barWidth >> 1) && x <= 32768 + (barWidth >> 1)) {
					hitPoints[2] = hitPoints[2] & 0xffff | 0x40000;
					hitPoints[0] |= 0x80;
				}
			}
		}

		switch (hitPoints[2] >> 16) {
			case 0:
				if (!moving) {
					hitPoints[2] = hitPoints[2] & 0xffff | 0x40000;
				}
				if (jumping) {
					hitPoints[2] = hitPoints[2] & 0xffff | 0x10000;
				}
				break;
			case 2:
				if (released) {
					hitPoints[2] = hitPoints[2] & 0xffff | 0x10000;
				}
				break;
			case 3:
				if (jumping) {
					hitPoints[2] = hitPoints[2] & 0xffff | 0x10000;
				}
				break;
			case 4:
				if (moving) {
					hitPoints[2] = hitPoints[2] & 0xffff | 0;
				}
				if (jumping) {
					hitPoints[2] = hitPoints[2] & 0xffff | 0x10000;
				}
				break;
			case 6:
				hitPoints[2] = hitPoints[2] & 0xffff | 0x40000;
				break;
			default:
				break;
		}

		// Packed before the object loop, because the player's entry (type 0) is scaled from
		// hitPoints[3].
		hitPoints[3] = x << 16 | y;

		boolean hit = false;
		for (int i = 0; i < hitPoints.length; i += 7) {
			if ((hitPoints[i + 0] & 1) != 0) {
				switch (hitPoints[i + 1]) {
					case 0:
						if (hitPoints[2] >> 16 != 3) {
							advanceFrame(i, 0, delta);
						}
						scaleFixedPoint(hitPoints, i + 4, hitPoints, i + 3);
						continue;
					case 1:
					case 2:
					case 3:
					case 4:
						break;
					case 5:
					case 8:
						{
							if (x > 50445 && x < 53645 && y < 38275 && y > 34275 && !plantIsDead) {
								hitPoints[0] &= ~8;
								hitPoints[0] |= 0x100;
								ammo2 = 30;
								vibrate((long) 300);
							}
							advanceFrame(i, 100, delta);
							scaleFixedPoint(hitPoints, i + 4, hitPoints, i + 3);
							continue;
						}
					case 7:
						if ((cellFlags[currentCell] & 0x200) != 0) {
							// 64094208 is 978 << 16, so this moves the packed x left by 978 per
							// tick, the same as the walk step; x wraps within its 16 bits.
							hitPoints[i + 3] -= 64094208;
						}
						break;
					case 9:
						{
							int objX = hitPoints[i + 3] >> 16 & 0xffff;
							int objY = hitPoints[i + 3] & 0xffff;
							if (x > objX - 1600 && x < objX + 1600) {
								if (y > objY - 100 && !plantIsDead) {
									hitPoints[0] &= ~8;
									hitPoints[0] |= 0x200;
									ammo2 = 30;
									vibrate((long) 300);
								}
							} else if (objX < x) {
								// 15990784 is 244 << 16, a 244-unit x step toward the player.
								hitPoints[i + 3] += 15990784;
								hitPoints[i + 0] |= 2;
								advanceFrame(i, 100, delta);
							} else if (objX > x) {
								hitPoints[i + 0] &= ~2;
								hitPoints[i + 3] -= 15990784;
								advanceFrame(i, 100, delta);
							}
							scaleFixedPoint(hitPoints, i + 4, hitPoints, i + 3);
							continue;
						}
					case 14:
						if (liftDelay == 0 && maxLevel == currentCell && active && cursor != 207) {
							if ((cellTypes[cursor] & 1) > 0) {
								// 32047104 is 489 << 16, a 489-unit x step per tick.
								hitPoints[i + 3] += 32047104;
								advanceFrame(i, 100, delta);
								if (hitPoints[i + 3] > -32112640) {
									hitPoints[i + 0] &= ~1;
								}
								scaleFixedPoint(hitPoints, i + 4, hitPoints, i + 3);
								continue;
							}
							hitPoints[i + 3] -= 32047104;
							advanceFrame(i, 100, delta);
							if (hitPoints[i + 3] < 32112640) {
								hitPoints[i + 0] &= ~1;
							}
							scaleFixedPoint(hitPoints, i + 4, hitPoints, i + 3);
							continue;
						}
						if (liftDelay > 0) {
							liftDelay--;
						}
						scaleFixedPoint(hitPoints, i + 4, hitPoints, i + 3);
						continue;
					default:
						continue;
				}
				advanceFrame(i, 100, delta);
				scaleFixedPoint(hitPoints, i + 4, hitPoints, i + 3);
				int objX = hitPoints[i + 3] >> 16 & 0xffff;
				// Hanging ignores every collision.
				if ((hitPoints[0] & 0x400) == 0) {
					// The hit box is 3200 units to the right of objX and between y 34275 and
					// 49252.
					if (x > objX && x < objX + 3200 && y < 49252 && y > 34275) {
						hit = true;
						if (hitPoints[i + 1] >= 1 && hitPoints[i + 1] <= 4) {
							// find the item's slot by cell
							int slot;
							// Picks the first of at most 32 slots whose effectTable entry is not
							// below currentCell. When the last bit clears, selectAndRefresh(2)
							// runs.
							for (slot = 0; slot < 32 && effectTable[slot] < currentCell; slot++) {}
							remainingItems &= ~(1 << slot);
							if (remainingItems == 0) {
								selectAndRefresh(2);
							}
							int value = itemTable[hitPoints[i + 1]];
							energy += value;
							if (energy < 0) {
								energy = 0;
							}
							// Collecting an item adds energy and does not count as a hit.
							hit = false;
							hitPoints[i + 0] &= ~1;
						}
					}
					if ((cellFlags[currentCell] & 0x80) != 0) {
						int secondX;
						// Repeated obstacles are spaced by obstacleSpacing and wrapped back into
						// 0..65535.
						if ((secondX = objX + obstacleSpacing) > 65535) {
							secondX -= 65536;
						}
						if (x > secondX && x < secondX + 3200 && y < 49252 && y > 34275) {
							hit = true;
						}
					} else if ((cellFlags[currentCell] & 0x100) != 0) {
						int secondX;
						if ((secondX = objX + obstacleSpacing) > 65535) {
							secondX -= 65536;
						}
						if (x > secondX && x < secondX + 3200 && y < 49252 && y > 34275) {
							hit = true;
						}
						int thirdX;
						if ((thirdX = secondX + obstacleSpacing) > 65535) {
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
		if (hit && (hitPoints[0] & 0xb0) == 0) {
			// A hit while climbing costs 1 energy and pushes the player down one rung. Otherwise
			// it costs 6, sets animation 6 and puts the player on the upper level.
			if ((hitPoints[0] & 0x40) != 0) {
				advanceFrame(0, 0, delta);
				int scratch = 0;
				energy--;
				if (energy < 0) {
					energy = 0;
				}
				y += 2383;
			} else {
				int scratch = 0;
				energy -= 6;
				if (energy < 0) {
					energy = 0;
				}
				hitPoints[2] = 393216;
				y = 36739;
			}
			// Repacked because y changed after the earlier store.
			hitPoints[3] = x << 16 | y;
		}
	}

	/**
	 * Cells are numbered 0..254 and wrap modulo 255. For example, a step of -3 from cell 1 gives
	 * -2, which becomes 253. Mode 2 forces cell 255, which lies outside that range. maxLevel and
	 * cursor advance only when leaving the frontier cell on the side that cellTypes[cursor] & 3
	 * selects.
	 */
	private static void advanceCell(int step, int mode) {
		int px = hitPoints[3] >> 16 & 0xffff;
		int py = hitPoints[3] & 0xffff;
		if (currentCell == maxLevel) {
			switch (cellTypes[cursor] & 3) {
				case 1:
					if (px > 32768 && py > 36739) {
						cursor++;
						maxLevel += step;
					}
					break;

				case 2:
					if (px < 32768 && py <= 36739) {
						cursor++;
						maxLevel += step;
					}
					break;

				case 3:
					if (px > 32768 && py <= 36739) {
						cursor++;
						maxLevel += step;
					}
					break;

				default:
					if (px < 32768 && py > 36739) {
						cursor++;
						maxLevel += step;
						if (maxLevel < 0) {
							maxLevel = 255 + maxLevel;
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
		loadCurrentCell();
		// Runs after the new cell is loaded.
		System.gc();
	}

}
