import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements SoundListener, Runnable, CommandListener {
   public static int gameState;
   public static boolean paused;
   public static boolean soundEnabled;
   public static boolean vibraEnabled;
   public static boolean running;
   public static int screenWidth;
   public static int screenHeight;
   public static Image splashImage;
   public static Image logoImage;
   public static String[] menuItems;
   public long lastTick;
   public static byte[][] levelData;
   public static byte[] saveData;
   public static int levelCount;
   public static int levelIndex;
   public static int[] hitPoints;
   public static byte[][] frameData;
   public static int[] barHeights;
   public static int[] angles;
   public static int[] effectTable;
   public static byte[] cellTypes;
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
   public static boolean gameOver4;
   public static int[] flagArray;
   public static int loadMode;
   public static int bestScore;
   public static Font font;
   public static String[][] texts;
   public static int lastScore;
   public static String resultText;
   public static byte resultFlags;
   public static final int[] colorPalette;
   public static int[] animTable;
   public static boolean crashed;
   public static boolean finished;
   public static boolean continueAllowed;
   public static boolean active;
   public boolean[] keyStates;

   private static void 
   initSprites2()
   {
      int cellFlags = angles[currentCell];
      int cellSpecial = -1;

      hitPoints[12] = 0x00000024;
      hitPoints[13] = 0x00000000;
      hitPoints[10] = 0xc50d9583;
      hitPoints[9] = 0x00090000;

      // Only single bits match a case, so a cell with two of these bits set falls to default and
      // hides the slot.
      switch(cellFlags & 0x0003f9c0)
      {
      case 0x00000100:
      case 0x00000080:
      case 0x00000040:
         coins2 = 13;
         keys = 6862;
         hitPoints[8] = 7;

         if((angles[currentCell] & 0x200) == 0)
            hitPoints[9] = 0x00070000;

         // paintScene reads the same bit for coins2, so the copies sit 13 or 26 px apart.
         if((angles[currentCell] & 0x400) != 0)
         {
            coins2 = 26;
            keys = 13725;
         }

         break;
      case 0x00000800:
         hitPoints[9] = 0x00080000;
         hitPoints[12] = 0x00000021;
         hitPoints[10] = 0x80008f83;
         hitPoints[8] = 6;
         break;
      case 0x00001000:
         hitPoints[8] = 5;
         break;
      case 0x00002000:
         hitPoints[8] = 8;
         break;
      case 0x00004000:
         hitPoints[8] = 1;
         hitPoints[9] = 0x00070000;
         // Finds the first effectTable entry not below currentCell, capped at 32; that index picks
         // the collectedMask bit.
         for(cellSpecial = 0;
            cellSpecial < 32 && effectTable[cellSpecial] <  currentCell;
            cellSpecial++)
         {
         }
         break;
      case 0x00008000:
         hitPoints[8] = 2;
         hitPoints[9] = 0x00070000;
         for(cellSpecial = 0;
            cellSpecial < 32 && effectTable[cellSpecial] <  currentCell;
            cellSpecial++)
         {
         }
         break;
      case 0x00010000:
         hitPoints[8] = 3;

         for(cellSpecial = 0;
            cellSpecial < 32 && effectTable[cellSpecial] <  currentCell;
            cellSpecial++)
         {
         }
         break;
      case 0x00020000:
         hitPoints[8] = 4;

         for(cellSpecial = 0;
            cellSpecial < 32 && effectTable[cellSpecial] <  currentCell;
            cellSpecial++)
         {
         }
         break;
      default:
         hitPoints[7] = 0;
         cellSpecial = -2;
      }

      // Visible when the case has no item (-1) or the item's bit is set in collectedMask; the
      // default case (-2) always hides it. An index of 32 tests bit 0, because Java masks the
      // shift count.
      if(cellSpecial == -1 || (cellSpecial > -1 
         && ((collectedMask & (1 << cellSpecial)) != 0)))
         hitPoints[7] = 1;
      else
         hitPoints[7] = 0;

      // Index 11 is where paintScene reads this slot's x (high half) and y (low half).
      scaleFixedPoint(hitPoints, 11, hitPoints, 10);

      if((angles[currentCell] & 3) != 0 || currentCell == 255)
      {
         hitPoints[14] = 0;
      }
      else
      {
         hitPoints[15] = 9;
         hitPoints[19] = 33;
         hitPoints[20] = 0;
         hitPoints[14] = 1;
         hitPoints[17] = 0x8000f83e;
         hitPoints[16] = 0x00090000;
         scaleFixedPoint(hitPoints, 18,hitPoints, 17);
      }

      if((currentCell == maxLevel) && active && (cursor != 207))
      {
         hitPoints[21] = 1;

         // Bit 0x2 flips the sprite: types 0 and 2 are flipped, 1 and 3 are not.
         switch(cellTypes[cursor] & 3)
         {
         default:
         case 0:
            hitPoints[21] |=  0x2;
            hitPoints[24] = 0x286bf83e;
            break;
         case 2:
            hitPoints[21] |=  0x2;
            hitPoints[24] = 0x286b8f83;
            break;
         case 1:
            hitPoints[21] &= ~0x2;
            hitPoints[24] = 0xe34cf83e;
            break;
         case 3:
            hitPoints[21] &= ~0x2;
            hitPoints[24] = 0xe34c8f83;
            break;
         }

         bombs = 14;
         hitPoints[22] = 14;
         hitPoints[26] = 33;
         hitPoints[27] = 0x00000000;
         hitPoints[23] = 0x000a0000;
         scaleFixedPoint(hitPoints, 25, hitPoints, 24);
      }
      else
         hitPoints[21] = 0;
   }
  
  private static boolean 
  advanceFrame(int group, int threshold, long elapsed)
  {
    // Index 2+group packs the type in the high 16 bits and the frame in the low 16; index 6+group
    // is its timer.
    int type  = ((hitPoints[2 + group] >> 16) & 0xffff);
    int frame = ((hitPoints[2 + group]      ) & 0xffff);
    boolean 
    changed   = false;

    hitPoints[6 + group] += elapsed;

    if(hitPoints[6 + group] > threshold)
    {
      changed = true;
      // Restarting at 0 drops the overshoot, so at most one frame advances per call, even after a
      // long pause.
      hitPoints[6 + group] = 0;
      frame++;

      if(frame >= frameData[type].length)
        frame = 0;
    }

    hitPoints[2 + group] = (type << 16) | frame;

    return(changed);
  }

  private static void 
  updateTilt(long elapsed)
  {
    // gravity cycles from -2500 past 1800, about 4300 ms. barCount moves by one per call whatever
    // elapsed is, and is clamped to 0..barHeights.length.
    gravity += elapsed;

    if(gravity > 1800)
    {
      gravity = -2500;
    }

    barCount += (gravity > 0) ? -1 : 1;

    if(barCount > barHeights.length)
      barCount = barHeights.length;
    if(barCount < 0)
      barCount = 0;

    baseSpeed += elapsed;

    if(baseSpeed > 2300)
    {
      baseSpeed = -2300;
    }

    ammo2 += elapsed;

    if(ammo2 > 2100)
    {
      ammo2 = -2100;
    }

    // Cells with bit 0x800 switch between type 8 and type 7 on each half of the ±2100 ms ammo2
    // cycle.
    if((angles[currentCell] & 0x800) != 0)
    { 

      if(ammo2 >= 0)
      {
        hitPoints[9] = 0x00080000;
      }
      else
      {
        hitPoints[9] = 0x00070000;
      }
    }
  }

  private void 
  updateState3(long elapsed, int mode, long pressed, long held)
  {
    cameraOffset = mode;

    switch(mode)
    {
    case 0:
      if(finished)
      {
        selectAndRefresh(2);
        return;
      }

      if(gameOver4)
      {
        if(!updateAnimation(elapsed, 0x15f, 1000, 5000, pressed != 0))
        {
          return;
        }

        gameOver4 = false;

        // -1 becomes two marks, the same count paintScene shows for -1.
        if(loadMode == -1)
        {
          loadMode = 2;
        }
      }

      // health counts calls, not milliseconds; while it is positive the game is frozen.
      if(health > 0)
      {
        health--;
        return;
      }
      else if(health == 0)
      {  
        if((hitPoints[0] & 0x100) != 0)
        {
          hitPoints[3] = 0x13884000;
        }
        else
        {
          hitPoints[3] = 0x1388b64d;
          hitPoints[17] = 0x8000f83e;
        }

        // Going to -1 makes this branch run once. A mark from loadMode is then used, or with no
        // marks left the game ends.
        health = -1;

        if(loadMode != 0)
        {
          loadMode--;
        }
        else
        {
          selectAndRefresh(1);
          health = -1;
          return;
        }
      }

      // The play clock in ms, shown as mm:ss; it runs only after the freeze and death checks.
      doors += elapsed;

      updateState2(elapsed, mode, pressed, held);

      updateTilt(elapsed);

      break;
    case 2:
      switch(phase)
      {
      case 0:
        updateState2(elapsed, mode, 131136, 131136);

        if(currentCell == 255)
        {
          phase = 1;
          rocks = 0;
        }
        break;
      case 1:
        rocks += elapsed;

        if((hitPoints[3] >> 16) < 7819)
        {
          updateState2(elapsed, mode, 131136, 131136);
        }
        else
        {
          hitPoints[2] = 0x00040000;
        }

        // Both tests pass once rocks reaches 560 ms (35 << 4).
        if(((rocks >> 4) >= 35) && ((rocks >> 4) >= 19))
        {
          hitPoints[2] = 0x00040000;
          rocks = 0;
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
          flagArray[p + 6] += flagArray[p + 4];
          flagArray[p + 7] += flagArray[p + 5];
          flagArray[p + 4] += flagArray[p + 2];
          flagArray[p + 5] += flagArray[p + 3];

          // respawn a particle once it leaves the visible area
          if( ((64 + (flagArray[p + 6] >> 16)) < 0)
          ||  ((64 + (flagArray[p + 6] >> 16)) > 128)
          ||  ((72 + (flagArray[p + 7] >> 16)) > 82)
          )
          {
            // Respawns with the same setup as resetParticles; keep the two in step.
            flagArray[p + 6] = 0x00000000;
            flagArray[p + 7] = 0x00000000;
            int 
            direction = 1;

            switch(direction)  
            { 
              case 1: direction = (DataStore.nextInt(180)) + 90; break;
            }

            // Since 1024·64 = 65536, a cosine of 1024 gives one pixel per update in 16.16; the
            // second product adds a random multiple on top.
            flagArray[p + 4] = cosFixed(direction) * 64 + (cosFixed(direction)  * DataStore.nextInt(128));
            flagArray[p + 5] = sinFixed(direction) * 64 * 2 + (sinFixed(direction) * DataStore.nextInt(256));
            flagArray[p + 2] = 0x00000000;
            // Only the lower edge is tested for y; this downward acceleration of half a pixel per
            // update always brings a rising particle back.
            flagArray[p + 3] = 0x00008000;
            flagArray[p + 0] = 1 + DataStore.nextInt(4);
          }
        }

        rocks += elapsed;

        if(rocks > 10000)
        {
          rocks = 0;
          phase = 3;
        }
        break;
      case 3:
        updateState2(elapsed, mode, 1048608, 1048608);

        // Counts calls with angle from 1251 to 1777, since (angle·180) >> 8 < 1250 needs angle·180
        // < 320000.
        if(((angle * 180) >> 8) < 1250)
        {
          if(angle > 1250)
          {
            rocks++;
          }
        }

        if(rocks > 3)
        {
          rocks = 0;
          phase = 4;
          // With gravity positive, updateTilt shrinks the bars from full every call until gravity
          // nears 800 ms.
          gravity = 0x00000000;
          barCount  = barHeights.length;
        }
        break;
      case 4:
        rocks += elapsed;

        if((gravity + elapsed) >= 800)
        {
          rocks = 0;
          hitPoints[2] = 0x000b0000;
          hitPoints[6] = 0x00000000;
          phase = 5;
          break;
        }

        updateTilt(elapsed);

        break;
      case 5:
        // Moves on after 11 frame changes at 100 ms each.
        rocks += advanceFrame(0, 100, elapsed) ? 1 : 0;

        if(rocks > 10)
        {
          rocks = 0;
          phase = 6;
          // Bit 0x80 makes paintScene clip slot 0 to the top 70 pixels.
          hitPoints[0] |= 0x80;
        }
        break;
      case 6:
        hitPoints[3] += 1250;
        scaleFixedPoint(hitPoints,   4, hitPoints,   3);
        rocks += elapsed;

        if((hitPoints[3] & 65535) > 49169)
        {
          rocks = 0;
          phase = 7;
        }
        break;
      case 7:
        rocks += elapsed;

        if(rocks > 500)
        {
          loadMode = -2;
          rocks = 0;
          showResult();
        }
        break;
      }
      
      break;
    case 1:
      if(updateAnimation(elapsed, 0x160, 1000, 5000, 
        (held != 0) && ((held & 0x4000) == 0) && 
        ((held &  0x8000) == 0)))
      {
        if(continueAllowed)
        {
          // Makes this run count as a new best.
          exits = bestScore + 1;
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
    cells = 0;

    crashed = false;
    continueAllowed = false;
    finished = false;
    resultFlags = 0;

    String
    score = null;

    // A tie does not count as a new best; resultFlags bit 0 marks one.
    if(exits > bestScore)
    {
      score = lookupString(0x169);
      resultFlags |= 1;
      bestScore = exits;
    }
    else
      score = lookupString(0x168);

    lastScore = exits;

    for(int 
    bit = 0; 
    bit < 32; 
    bit++)
    {
      // Counts the clear bits; a mask of 0xFFFFFFF0 gives 4.
      if((collectedMask & (1 << bit)) == 0)  
      {
        cells++;
      }
    }

    resultText = (new StringBuffer()).
      append(lookupString(0x13a)).append("\n").
      append(score).append(" ").append(bestScore).append("\n").
      append(lookupString(0x162)).append(" ").
      append(cells).toString();

    dispatchCommand(0x40000004);

 }
 
  private void
  paintScene(Graphics graphics, int mode)
  {
    int 
    flags = angles[currentCell],
    shift;

    graphics.setClip(0, 0, 128, 128);
    graphics.setColor(0xff0c4a1c);
    graphics.fillRect(0, 0, 128, 128);
    graphics.setColor(0xff000000);
    graphics.fillRect(0, 101, 128, 27);

    int offset = 35;

    graphics.setClip(0, offset, 128, 66);
    paintHud2(graphics, offset);
    graphics.setClip(0, 0, 128, 128);

    if((flags & 0xc) != 0 || phase >= 4)
    {
      graphics.setColor(((flags & 8) != 0) ? 0xff00ae9e : 0xff000000);
      shift = ((flags & 0x10) == 0) ? 0 : barCount;
     
      for(int bar = 0; bar < barHeights.length; bar++)
      {
        // barHeights is in 1/256 of 56 px: 256 gives 56 and 128 gives 28.
        int width = ((56 * barHeights[bar]) >> 8);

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

    if((angles[currentCell] & 0x20) != 0)
    {
      graphics.setColor(0xff003300);
      // Scales 16-bit fractions to the area: a centerX of 32768 gives x 64.
      graphics.drawLine(64, offset,  ((centerX * 128) >> 16), 
        offset + ((centerY * 66) >> 16));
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
    // x/y, a value passed to drawSprite. hitPoints.length must leave every slot complete.
    for(int slot = 0; slot < hitPoints.length; slot += 7)
    {
      if((hitPoints[slot + 0] & 1) != 0)
      {
        type  = ((hitPoints[slot + 2] >> 16) & 0xffff);
        frame = ((hitPoints[slot + 2]      ) & 0xffff);
        x     = ((hitPoints[slot + 4] >> 16) & 0xffff);
        y     = (hitPoints[slot + 4] & 0xffff) + offset;
        sprite = hitPoints[slot + 1];

        flipped = ((hitPoints[slot + 0] & 2) != 0);

        if((hitPoints[slot + 0] & 0x80) != 0)
        { 
          graphics.setClip(0, 0, 128, 70);
        }

        if((hitPoints[slot + 0] & 0x100) != 0)
        { 
          graphics.setClip(0, offset + 16, 128, 66);
        }

        if((hitPoints[slot + 0] & 0x200) != 0)
        { 
          graphics.setClip(0, offset + 46, 128, 66);
        }

        drawSprite(graphics, sprite, frameData[type][frame], 
          x, y, hitPoints[slot + 5], flipped);

        // Restores the full clip only if one of the three clip bits changed it.
        if((hitPoints[slot + 0] & 0x380) != 0)
        {
          graphics.setClip(0, 0, 128, 128);
        }

        if(sprite == 0)
        {   
          if((hitPoints[0] & 0x70) != 0)
          {
            graphics.setColor(0xffffc51d);
            graphics.fillRect(17, 71, 95, 2);
          }   
        }
        else if(sprite == 7)
        {
          if((angles[currentCell] & 0x400) == 0)
          {
            coins2 = 13;
          }
          else
          {
            coins2 = 26;
          }

          // extra copies wrap around the right edge of the screen
          if((angles[currentCell] & 0x80) != 0)
          {
            // Wraps only past 128; exactly 128 is drawn at the edge.
            int copyX = (x + coins2);
            if(copyX > 128)
            {
              copyX -= 128;
            }

            drawSprite(graphics, sprite, frameData[type][frame], copyX, y, hitPoints[slot + 5], flipped);
          }
          else if ((angles[currentCell] & 0x100) != 0)
          {
            int copyX = (x + coins2);
            if(copyX > 128)
            {
              copyX -= 128;
            }

            drawSprite(graphics, sprite, frameData[type][frame], copyX, y, hitPoints[slot + 5], flipped);

            copyX += coins2;  
            if(copyX > 128)
            {
              copyX -= 128;
            }

            drawSprite(graphics, sprite, frameData[type][frame], copyX, y, hitPoints[slot + 5], flipped);
          }
        }
        else if(sprite == 6)
        {
          drawSprite(graphics, sprite, frameData[type][frame], x - 15, y, hitPoints[slot + 5], flipped);
          drawSprite(graphics, sprite, frameData[type][frame], x + 15, y, hitPoints[slot + 5], flipped);
        }
      }
    }

    if(phase <= 0)
    {
      drawScore(graphics, 25, 55, 19, exits, 0);

      graphics.setColor(0xffd6d6d6);

      int marks = loadMode;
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
      int minutes = (doors / 60000);
      int seconds = (doors / 1000) % 60;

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
      spriteId = DataStore.spriteTable[spriteId + 7];

      // Anchor 24 is Graphics.TOP | Graphics.RIGHT.
      graphics.drawImage(DataStore.spriteImages[spriteId][11], 
        39 - DataStore.spriteOffsets[spriteId][22], 27 + DataStore.spriteOffsets[spriteId][23], 24);
    }     

    if(phase > 0)
    {
      graphics.setColor(0xff000000);

      // The bar grows 1 px per 16 ms and is full at 25 px after 400 ms.
      if(phase > 1 || (rocks >> 4) >= 25)
      {
        graphics.fillRect(0, 0, 128, 25);
      }
      else
      {
        graphics.fillRect(0, 0, 128, rocks >> 4);
      }

      if(currentCell == 255)
      {
        drawSprite(graphics, 18, 0, 64, 72, 33, false);
      }

      if(phase == 2)
      {
        for(int p = 0; p < 56; p += 8)
        {
          drawSprite(graphics, flagArray[p + 0], 0, 64 + (flagArray[p + 6] >> 16), 
            72 + (flagArray[p + 7] >> 16), 33, false);
        }
      }
    }

    if(mode == 1)
    {
      drawSprite(graphics, 20, 0, 64, 64, 3, false);
    }

    // Drawn last so it lies over the whole scene.
    if(colorPalette[2] != 0)
    {
      drawMessageBox(graphics, 26, 0, 0xff649228, 0);
    }
  }

  private void 
  paintHud2(Graphics graphics, int y)
  {
    int
    flags = angles[currentCell],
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
    x  = 0 - ((((angles[currentCell] >> 28) & 0xf) + ((angles[currentCell] >> 24) & 0xf)) * 1724 * 128) / 65536;

    // The step must be positive or this loop never ends.
    while(x < 128)
    {
      drawSprite(graphics, 13, 0, x, y, 20, false);
      x += (DataStore.spriteTable[animTable[26] + 4] & 0xffff);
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
  cosFixed(int angle)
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
  sinFixed(int angle)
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
      flagArray[p + 6] = 0x00000000;
      flagArray[p + 7] = 0x00000000;
      int 
      direction = 1;

      switch(direction)  
      { 
        case 1: direction = (DataStore.nextInt(180)) + 90; break;
      }

      flagArray[p + 4] = cosFixed(direction) * 64 + (cosFixed(direction)  * DataStore.nextInt(128));
      flagArray[p + 5] = sinFixed(direction) * 64 * 2 + (sinFixed(direction) * DataStore.nextInt(256));
      flagArray[p + 2] = 0x00000000;
      flagArray[p + 3] = 0x00008000;
      flagArray[p + 0] = 1 + DataStore.nextInt(4);
    }

    return(true);
  }

}
