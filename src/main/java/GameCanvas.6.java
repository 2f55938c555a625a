import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements SoundListener, Runnable, CommandListener
{
	public static int frameCount;
	public static boolean gameOver;
	public static boolean busy;
	public static int comboCount;
	public static int combo;
	public static int alertLevel;
	public static int animTimer;
	private static boolean destroyed;
	public static int cursorX;
	public static Image barImage;
	public static Image barImageAlt;
	public static Image capImage;
	public static Image capImageAlt;
	public static Image bulletImage;
	public static Image edgeImageAlt;
	public static Image doorImage;
	public static Image endImageAlt;
	public static int sequenceTimer;
	public static int stageCounter;
	public static int checkpoint;
	public static int restartPoint;
	public static int progress;
	public static int talkFrame;
	public static int introTimer;
	public static int introPhase;
	public static int rampCount;
	public static int spawnGap;
	public static int scrollSpeed;
	public static int speedBoost;
	public static int nextSlot;
	public static int lastSlot;
	public static int steerDir;
	public static int playerPosX;
	public static int playerPosY;
	public static int shotPos;
	public static int playerX;
	public static int playerY;
	public static int shotX;
	public static int shotY;
	public static int fuel;
	public static int shownFuel;
	public static int score;
	public static int startScore;
	public static int nextLifeScore;
	public static int lives;
	public static int deathTimer;
	public static int hitObject;
	public static int levelCount;
	public static int gameState;
	public static boolean fireRequested;
	public static boolean downPressed;
	public static boolean dying;
	public static boolean showStartMessage;
	public static boolean canDrop;
	public static boolean activeFlag;
	public static boolean alternate;
	public static boolean checkpointFlag;
	public static int index;
	public static byte[] sizeTable;
	public static int[] bonusItems;
	public static int[] cells;
	public static int helpRecordId;
	public static int highScore;
	public static int[] levelTable;
	public static int lineHeight;
	public static String[][] messages;
	public static int lastScore;
	public static String resultText;
	public static byte resultFlags;
	public static final int[] colorPalette;
	public static boolean immortal;
	public static boolean startSequence;
	public static boolean continueAllowed;
	public static boolean easyMode;
	public Sound[] sounds;
	public boolean[] keyDown;
	
	private void initialize()
	{
		// -1 means a fresh game, so everything is reset. Otherwise saved progress is kept and only
		// per-level tables are rebuilt.
		if (helpRecordId == -1)
		{
			checkpoint = 0;
			restartPoint = 0;
			progress = 0;
			sequenceTimer = 0;
			checkpointFlag = false;
			startScore = 1;
			levelCount = 0;
			lives = 3;
			rampCount = -6;
			nextSlot = 0;
			lastSlot = 35;
			downPressed = false;
			playerPosX = 0xf00;
			playerPosY = 0x90;
			alternate = true;
			spawnGap = 4;
			deathTimer = -1;
			hitObject = -1;
			dying = false;
			activeFlag = false;
			score = 1;
			shownFuel = 0x333;
			fuel = 0x333;	
			introPhase = -1;
			introTimer = 0;
			stageCounter = 0;
		}
		
		if (introPhase >= 0)
		{
			setTitleText2(lookupString(358), 1, 0x70);
		}	
		
		talkFrame = 0;
		scrollSpeed = 640;
		speedBoost = 0;
		shotPos = -0x80;
		fireRequested = false;
		// Rounds up to the next multiple of 10000, e.g. startScore 12345 gives 20000 and
		// startScore 1 gives 10000.
		nextLifeScore = ((startScore / 10000) + 1) * 10000;
		
		if (easyMode)
		{
			// sizeTable holds a width/height byte pair per object type, at (type<<1) and
			// (type<<1)+1.
			sizeTable = GameMidlet.loadBytes(0xB);
		}
		else
		{
			sizeTable = GameMidlet.loadBytes(0xA);
		}
		
		bonusItems = new int[] { 60, 60, 30, 100, 0, 80, 500 };
		
		fillTable(levelTable, 91);
		barImage = Image.createImage(64, 14);
		capImage = Image.createImage(64, 14);
		barImageAlt = Image.createImage(64, 14);
		capImageAlt = Image.createImage(64, 14);
		bulletImage = Image.createImage(64, 14);
		doorImage = Image.createImage(64, 14);
		edgeImageAlt = Image.createImage(64, 14);
		endImageAlt = Image.createImage(64, 14);
		
		Graphics g1 = barImage.getGraphics();
		Graphics g2 = capImage.getGraphics();
		Graphics g3 = barImageAlt.getGraphics();
		Graphics g4 = capImageAlt.getGraphics();
		Graphics g5 = bulletImage.getGraphics();
		Graphics g6 = doorImage.getGraphics();
		Graphics g7 = edgeImageAlt.getGraphics();
		Graphics g8 = endImageAlt.getGraphics();
		
		g1.setColor(0xff355f18);
		g1.fillRect(0, 0, 64, 14);
		g1.setColor(0xff584fda);
		
		g2.setColor(0xff355f18);
		g2.fillRect(0, 0, 64, 14);
		g2.setColor(0xff584fda);
	
		g3.setColor(0xff6e9c42);
		g3.fillRect(0, 0, 64, 14);
		g3.setColor(0xff584fda);
		
		g4.setColor(0xff6e9c42);
		g4.fillRect(0, 0, 64, 14);
		g4.setColor(0xff584fda);
		
		g5.setColor(0xff355f18);
		g5.fillRect(0, 0, 64, 14);
		g5.setColor(0xff584fda);

		g6.setColor(0xff355f18);
		g6.fillRect(0, 0, 64, 14);
		g6.setColor(0xff584fda);
		
		g7.setColor(0xff6e9c42);
		g7.fillRect(0, 0, 64, 14);
		g7.setColor(0xff584fda);
		
		g8.setColor(0xff6e9c42);
		g8.fillRect(0, 0, 64, 14);
		g8.setColor(0xff584fda);
		
		// draw a slope rising 14 pixels over the 64 pixel width
		int r = 32, h = 0;
		// Columns accumulate 14/64 pixel per step and r starts at 32, half of 64, so each step
		// rounds to nearest. Column 0 draws nothing, the first pixel appears at column 3
		// (32+14*3=74 ≥ 64), and h reaches 14 by column 63.
		for (index = 0; index < 64; index++)
		{
			g1.fillRect(index, 0, 1, h);
			g3.fillRect(index, 0, 1, h);
			g2.fillRect(index, 14 - h, 1, h);
			g4.fillRect(index, 14 - h, 1, h);
			// These four images mirror the slope horizontally via 63-index, and the even-numbered
			// Graphics anchor it to the bottom edge at 14-h.
			g5.fillRect(63 - index, 0, 1, h);
			g7.fillRect(63 - index, 0, 1, h);
			g6.fillRect(63 - index, 14 - h, 1, h);	
			g8.fillRect(63 - index, 14 - h, 1, h);
			
			r += 14;
			h += r / 64;
			r = r % 64;	
		}

		// cells is only allocated here on a fresh game, so a resumed game needs cells to already
		// exist.
		if (helpRecordId == -1)
		{
			cells = new int[42];
			resetCells();
		}

		layoutCells();
		// colorPalette needs at least 4 entries.
		for (int j = 0; j < 4; j++)
		{
			colorPalette[j] = 0;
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
		restartGame2();
	}
	
	private int processState()
	{
		if (gameState == 0xb)
		{	
			showStartMessage = true;
			setTitleText2(lookupString(351), 0, 110);
		}
		
		if (gameState == 0xe)
		{
			setTitleText2(lookupString(358), 1, 0x70);
		}
		
		// A fresh game always starts in state 10, whatever gameState held.
		if (helpRecordId == -1)
		{
			setTitleText2(lookupString(351), 0, 110);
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
		releaseBuffers();
		sizeTable = null;
		releaseBuffers();
		System.gc();
		barImage = null;
		capImage = null;
		barImageAlt = null;
		System.gc();
		capImageAlt = null;
		bulletImage = null;
		doorImage = null;
		edgeImageAlt = null;
		System.gc();
		endImageAlt = null;
		System.gc();
		System.gc();
	}
	
	private void resetLevel()
	{
		if (dying)
		{
			dying = false;
			
			progress=checkpoint;
			stageCounter=0;
			activeFlag=checkpointFlag;
			// A death restarts from the last checkpoint rather than from the start.
			restartPoint=checkpoint;
			downPressed=false;	
			scrollSpeed=0x280;
			speedBoost=0;
			nextSlot=0;
			lastSlot=0x23;
			playerPosX=0xf00;
			shotPos=-0x80;
			alternate=true;
			rampCount=-6;	
			spawnGap=4;
			lives--;
			deathTimer=-1;
			hitObject=-1;
			// 0x333 is 819, the fuel cap used elsewhere.
			fuel=0x333;
			introTimer=0;
			introPhase=-1;
			
			resetCells();
			
			for (int j = 0; j < 4; j++)
			{
				colorPalette[j] = 0;
			}
		}
	}

	private void collectItems()
	{
        for(index=0;index<42;index+=7){
            // cells is 6 slots of 7 ints. Field 2 is vertical position in fixed point: 32*256
            // units per 14-pixel row, offset by 15.
            int screenY=15 + (cells[index+2]*14/32>>8);
            int type=cells[index+0]&7;
            
            if(
				(cells[index+0]&8)==0 && type!=4 && 2==overlapState(7,1-steerDir,playerX,playerY,20,false,type,0,cells[index+5],cells[index+6],20,(cells[index+0]&0x10)!=0)){
                // fuel items refill the fuel, everything else scores
                if(type==5){
                    fuel+=16;
                    if(fuel>819){
                        fuel=819;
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
                    score+=bonusItems[cells[index+0]&7];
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
			// Later dying frames return before collectItems unless immortal, so this normally
			// fires once per death.
			vibrate(300L);
        }
	}
	
	private static boolean shouldTurnAround(int baseIndex2)
	{
		// True when bit 0x80 is set and field 3 is not 16, or bit 0x80 is clear, field 3 is 16 and
		// field 4 is not.
		return (
			(
				((cells[baseIndex2 + 0] & 0x80)!=0) && (cells[baseIndex2 + 3] != 16)
			) || 
			(
				((cells[baseIndex2 + 0] & 0x80)==0) && (cells[baseIndex2 + 3] == 16) && (cells[baseIndex2 + 4] != 16)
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
				if(rampCount<5&&canDrop){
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
					canDrop=false;
					selectAndRefresh(11);
				}
				break;
			}
			
			//play
			case 11:
			{
				if (startSequence)
				{
					introPhase = 0;
					sequenceTimer = 19;
					startSequence = false;
				}

				if (showStartMessage)
				{
					// Gameplay stays frozen until the start message finishes or a key skips it.
					if (!updateAnimation(elapsed, 351, 1000, 5000, keys != 0L))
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
				
				if (immortal)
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

				fuel--;
				// Running out of fuel kills the player and refills the tank for the next life.
				if(fuel<0){
					fuel = 819;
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
	    	            	int sofDir = cells[index + 6];
        	            	
        	            	if (shouldTurnAround(index))
                        	{
        	            		if (cells[index + 3] < cells[index + 4] || (cells[index + 3] == 16 && cells[index + 4] != 16 && (cells[index + 0] & 0x80) == 0))
                        		{
	                        		sofDir += sizeTable[((flags & 7) << 1) + 1];
                        		}
                        	}
                        	else
	                        {
                        		if (cells[index + 3] > cells[index + 4])
                        		{
                        			sofDir += sizeTable[((flags & 7) << 1) + 1];
                       			}
                        	}	
	                        
        	            	// Bit 0x10 means moving left, probing at x. Otherwise the probe is at
        	            	// x+width, and a collision flips direction and bits 0x10/0x20.
        	            	if((flags & 0x10)!=0)
                    	    {
                    	    	if (!checkCollision(x, sofDir, index))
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
                        	else if (checkCollision(x + sizeTable[(flags & 7) << 1], sofDir, index))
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
						else if ((flags & 0xff00) <= (39*1024))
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
						int sofDir = cells[index + 6];
						// Box test: shot is 7 pixels tall and about 3 wide against the object's
						// sizeTable width and height.
						if((cells[index + 0] & 8)==0 && sofDir < shotY+7 && sofDir+sizeTable[((cells[index + 0] & 7) << 1) + 1] > shotY && cells[index + 5] < shotX+1+1 && cells[index + 5] + sizeTable[((cells[index + 0] & 7) << 1)+ 0] > shotX-1)
                        {
                            score+=bonusItems[cells[index + 0] & 7];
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
						if(sofDir < shotY+7 && sofDir+14 > shotY && checkCollision(shotX, shotY,index))
						{
							shotPos=-0x80;
						}
					}
				}

				collectItems();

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
				boolean op;
				
				// Any newly pressed key except the 16384 and 0x8000 bits skips the game-over
				// message.
				op =
					(pressedKeys!=0L)&&((pressedKeys&16384)==0L)&&((pressedKeys&0x8000L)==0L);
				
				if (updateAnimation(elapsed, 352, 1000, 5000, op))
				{
					if (continueAllowed)
					{
						// highScore+1 forces the new-high-score path in showGameOver.
						score = highScore + 1;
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
			
			case 14:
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
						
						decayShake();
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
						decayShake();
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
            	        	index = GameMidlet.random(64);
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
							shownFuel = 0x333;
							fuel = 0x333;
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
						rampCount = -8;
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
						if(rampCount<5)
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
							canDrop=false;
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
		immortal = false;
        continueAllowed = false;
		startSequence = false;
		resultFlags = 0;
		String header;
		
		// Strictly greater, so tying the high score does not set bit 1 of resultFlags.
		if(score>highScore)
        {
            header=lookupString(361);
            resultFlags |= 1;
			highScore=score;
        }
        else
        {
            header=lookupString(360);
        }
		
        lastScore = score;
        resultText = (new StringBuffer().append(lookupString(315)).append("\n").append(header)).append(" ").append(highScore).append("\n").append( lookupString(355) ).append(" ").append(levelCount).toString();
        dispatchCommand(0x40000004);
	}
}
