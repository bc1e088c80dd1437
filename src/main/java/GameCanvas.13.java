/*
 * A MIDP Canvas that turns key events into changes of a byte-coded screen state and a set of
 * shared movement and combat flags. keyPressed (and keyRepeated, which forwards to it) sends
 * number keys and game actions to onSelect, moveUp, moveDown, moveLeft and moveRight. Each of
 * these branches on state: 0 is the title, 1 the menu, 2 play, 8 a scrolling text page, and 4, 5
 * and 7 are the other screens handled here. In play they set flags such as active2, dashing,
 * actionQueued or climbing; in the boss fight onSelect counts combo presses through three phases.
 * setSoftKey keeps at most one OK and one BACK command on screen, and saveBestScore stores the
 * furthest world and stage reached in recordStore.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{ private byte state = -2;
    private boolean running;
    /**
     * Read once, when the object is constructed.
     */
    private int screenWidth = getWidth();
    boolean active = true;
    byte status = 0;
	private boolean dirty = false;
	private boolean downHeld = false;
    private boolean fastDrop = false;
    private boolean isSpecial = false;
    private byte cursorX;
    private byte cursorY;
    private long startTime;
    private long lastTime;
    private boolean active2;
    private boolean facingLeft;
    private boolean bossActive;
    /**
     * The arguments are the MIDP face, style and size constants: system face, plain style, and
     * SIZE_LARGE (16) or SIZE_MEDIUM (8).
     */
    private Font largeFont = Font.getFont(0, 0, 16);
    private Font mediumFont = Font.getFont(0, 0, 8);
    private Font defaultFont = Font.getDefaultFont();
    private TextResource screen;
    private byte bossPhase;
    public byte world = 1;
    public byte stage = 1;
    private byte bestWorld = 1;
    private byte bestLevel = 1;
    private byte doorStep;
    private byte animFrame3;
    private byte attackStep;
    private TileMap tileMap = new TileMap();
    private GameImages hud = new GameImages();
	
    private Command okCommand;
    private Command backCommand;
   
    private byte menuIndex;
    private byte hintIndex;
    private boolean soundEnabled;
    private MidiPlayer sound = new MidiPlayer();
	private byte musicTrack;
    private Image backdrop;
    private Image coinImage;
    private Image bulletImage;
    private Image explosionImage;
    private boolean blinkOn2;
    private boolean blinkOff;
        
    private int combo;
    private int menuScroll = 0;
    private StringBuffer textBuffer;
    private byte bobOffset;
    private int bestScore;
    
    private byte stageIndex; 
    private boolean actionQueued; 
    private boolean isJumping;
    private boolean doorOpening;
    private boolean busy;
    private boolean attacking;
    private boolean dashing;
    private boolean goalReached;
    private byte cameraMode;
    private boolean burstActive;
    private boolean climbing;
    private boolean falling;
    private boolean isPlanted;
    private byte lives;
    private int maxEnergy;
    
    private int energy;
	private int scrollX;
    private byte bounceCount;
    private byte doorStepDummyUnused;
    private byte difficulty;
 
    private SaveDatabase recordStore; 
    
    /**
     * Slows the speed by one step per call down to a floor, where speed is a delay-like value that
     * only ever shrinks here. The floor depends on the stage. On stage 1 or in world 4 it is 10,
     * and a value below 10 is raised to 10. Elsewhere it is 5 while the tile window
     * [scrollX+offset, scrollX+offset+span] lies inside a pixel range taken from hud and converted
     * to tiles by dividing by tileMap.tileSize, and 10 when the window sticks out. For example,
     * speed 12 on stage 1 gives 11, and speed 7 gives 10.
     */
    private int adjustSpeed(int speed, int offset, byte span) {
        if (stage == 1 || world == 4) {
            if (speed > 10) {
                speed--;
            } else {
                speed = 10;
            }
        } else if (stage == 2) {
            // Stage 2 has one range. With a 16-pixel tile and a range of 64..320 it covers tiles
            // 4..20, so a window at 6..9 lies inside and may drop to 5.
            if (scrollX + offset < hud.offsets[world - 1][0] / tileMap.tileSize
                    || scrollX + offset + span > hud.offsets[world - 1][1] / tileMap.tileSize) {
                if (speed > 10) {
                    speed--;
                }
            } else if (speed > 5) {
                speed--;
            }
        } else if (scrollX + offset < hud.positions[world - 1][0][0] / tileMap.tileSize
                || scrollX + offset + span > hud.positions[world - 1][0][1] / tileMap.tileSize) {
            if (scrollX + offset < hud.positions[world - 1][1][0] / tileMap.tileSize
                    || scrollX + offset + span > hud.positions[world - 1][1][1] / tileMap.tileSize) {
                if (speed > 10) {
                    speed--;
                }
            } else if (speed > 5) {
                speed--;
            }
        } else if (speed > 5) {
            speed--;
        }
        return speed;
    }

    public final void keyPressed(int keyCode)
    { if (keyCode == KEY_NUM5) {	
            onSelect();
        } else if (keyCode == KEY_NUM2) {	
            moveUp();
        } else if (keyCode == KEY_NUM8) {	
            moveDown();
        } else if (keyCode == KEY_NUM4) {	
            moveLeft();
        } else if (keyCode == KEY_NUM6) {	
            moveRight();
        } else if (keyCode == KEY_NUM0) {	
            // An attack costs 5 energy. Because the test is strictly greater than 5, a player with
            // exactly 5 energy can't attack.
            if (energy > 5 && !climbing && !falling && !busy) {
                if (!isPlanted) {
                    energy -= 5;
                    attacking = true;
                }
            }
        } else if (keyCode == KEY_NUM1) {	
            if (facingLeft) {
                climbing = true;
            }
        } else if (keyCode == KEY_NUM3) {	
            if (!facingLeft) {
                climbing = true;
            }
        } else if (keyCode == KEY_STAR) {	
            // In the menu the sound toggle is a menu item, so the star key does nothing there.
            if (state != 1) {
                soundEnabled = !soundEnabled;
                if (soundEnabled) {
                    sound.play(musicTrack);
                } else {
                    sound.stop();
                }
            }
        } else if (keyCode == KEY_POUND) {	
            // A burst costs a third of maxEnergy, rounded down by integer division. With maxEnergy
            // 90 it needs at least 30 energy and takes 30.
            if (energy >= maxEnergy / 3 && !climbing && !falling && !busy && !isPlanted
                    && !attacking && !active2) {
                energy -= maxEnergy / 3;
                burstActive = true;
            }
        } else {
            // Keys not matched above fall back to getGameAction, so a direction pad reaches the
            // same handlers as the number keys.
            int gameAction = getGameAction(keyCode);
            if (gameAction == FIRE) {				
                onSelect();
            } else if (gameAction == UP) {			
                moveUp();
            } else if (gameAction == DOWN) {		
                moveDown();
            } else if (gameAction == LEFT) {		
                moveLeft();
            } else if (gameAction == RIGHT) {
                moveRight();
            }
        }
    }

    public final void keyRepeated(int keyCode) 
    {
        // Forwarding keeps a held key moving the cursor, the scroll or the player, and lets it
        // keep firing attacks while energy lasts.
        keyPressed(keyCode);
    }
    
    public final void keyReleased(int keyCode) 
    {
        // Releasing any key clears every held-direction flag together with active2 and climbing,
        // so the player stops even if another key is still down.
        isSpecial = false;   
        fastDrop = false;  
        dirty = false;                        
        downHeld = false;    

        active2 = false;           
        climbing = false;
        
        // The value depends only on facing: 5 when facing left, 0 when facing right.
        if (facingLeft) {
            bounceCount = 5;
        } else {
            bounceCount = 0;
        }
    }
    
    private void onSelect()
    {
        if (state == 0)
        { 
          // Title images are released before the menu opens, and the menu music plays only if
          // sound is already on.
          releaseImages();
          state = 1;             
          setSoftKey(0, "Đồng Ý");
          setSoftKey(1, "Thoát");
          if (soundEnabled) {
            sound.play(1);
          }
        }
        else if (state == 1)
        { 
          switch (menuIndex) {
            case 0:		
                // Item 0 restarts from world 1 stage 1. Item 1 skips this reset and keeps the
                // current world and stage. Both reset the game, give 5 lives and move to state 9
                // with running cleared.
                world = 1;
                stage = 1;        
                resetGame();
                lives = 5;
                state = 9;   
                sound.release();
                setSoftKey(0, "");  
                setSoftKey(1,"");        
                running = false;
                releaseTitleImages();
                break;
            case 1:		
                resetGame();
                lives = 5;
                state = 9;
                sound.release();
                running = false;
                releaseTitleImages();
                setSoftKey(0, ""); 
                setSoftKey(1,"");
                break;								
            case 2:			
                soundEnabled = !soundEnabled;				
                if (soundEnabled) {
                    sound.play(1);
                } else {
                    sound.stop();
                }
                // Re-derives hintIndex so the menu hint follows the new sound setting.
                updateMenuIndex();
                break;
            case 3:	
                showText(screen.get("explain.show"), defaultFont);
                // The text page always opens at its top.
                menuScroll = 0;		                
                setSoftKey(0, "Tùy Chọn");	   
                setSoftKey(1,"");
                state = 8;
                break;
            case 4:		
                setSoftKey(0, "Đồng Ý");
                setSoftKey(1,"Quay Lại");
                difficulty = 1;
                state = 7;
                break;
          }
        }
        else if (state == 2) {
            if (bossActive) { // check combo hit boss based on world
                combo++;
                // Each press in a boss fight bumps combo. The phase ends on the first press that
                // takes combo past that phase's limit for the current world.
                textBuffer = null;
                int maxCombo = 0; // number of presses that finishes the current phase
                if (bossPhase == 0) {
                    switch (world) {
                        case 1:
                            // Phase 0 limits are 4, 3, 2 and 1 for worlds 1 to 4. In world 1,
                            // presses 1 to 4 only flip the blink flags, and press 5 ends the
                            // phase. A world outside 1..4 leaves maxCombo at 0, so its first press
                            // ends the phase.
                            maxCombo = 4;
                            break;
                        case 2:
                            maxCombo = 3;
                            break;
                        case 3:
                            maxCombo = 2;
                            break;
                        case 4:
                            maxCombo = 1;
                            break;
                    }
                    if (combo > maxCombo) {
                        bossActive = false;
                        bossPhase = 1;
                        combo = 0;
                        return;
                    } else if (combo % 2 == 0) {
                        // The blink pattern alternates with the parity of combo. Worlds 1 and 2
                        // show blinkOn2 on even counts, while worlds 3 and 4 show it on odd
                        // counts.
                        if (world == 1 || world == 2) 
                        {
                            blinkOff = false;
                            blinkOn2 = true;
                        } else 
                        {
                            blinkOff = true;
                            blinkOn2 = false;
                        }
                    } else 
                    {
                        if (world == 3 || world == 4) {
                            blinkOff = false;
                            blinkOn2 = true;
                        } else 
                        {
                            blinkOff = true;
                            blinkOn2 = false;
                        }
                    }
                } 
                else if (bossPhase == 1) // check combo hit boss based on world
                {
                    switch (world) {
                        case 1:
                            maxCombo = 1;
                            break;
                        case 2:
                            maxCombo = 1;
                            break;
                        case 3:
                            maxCombo = 2;
                            break;
                        case 4:
                            // World 4 has a limit of 0 in phase 1, so its first press already
                            // moves on to phase 2.
                            maxCombo = 0;
                            break;
                        default:
                            break;
                    }
                    if (combo > maxCombo) {                                      
                        // Leaving phase 1 stops the music, marks musicTrack as -1 and drops the
                        // backdrop and effect images.
                        sound.play(-1);
                        musicTrack = -1;
                        bossActive = false;
                        bossPhase = 2;
                        combo = 0;
                        backdrop = null;
                        explosionImage = null;
                        bulletImage = null;
                        coinImage = null;
                        return;
                    }
                } 
                else if (bossPhase == 2) {                
                    // The fourth press in phase 2 ends the fight: progress is saved, stageIndex
                    // resets and state becomes 3.
                    if (combo > 3) {
                        bossPhase = 0;
                        combo = 0;
                        saveBestScore();
                        stageIndex = 0;
                        state = 3;
                        return;
                    } 
                    else if (combo % 2 == 0)
                    { 
                        blinkOff = true;
                        blinkOn2 = false;
                    } else 
                    {
                        blinkOff = false;
                        blinkOn2 = true;
                    }
                }
            } 
            else if (!attacking && !falling && !busy && !isPlanted) 
            {
                // Outside a boss fight, select only queues an action, and only while the player is
                // free to act.
                actionQueued = true;
            }
        } 
        else if (state == 5 || state == 4) 
        {
          // Reloads the menu music before going to state 9, and sets running back to true, unlike
          // the new-game paths above.
          sound.release();
          sound.loadResource("/sound/menu.mid");
          state = 9;
          running = true;
        }
    }

    public final void hideNotify()
    {
    }

    public final void showNotify()
    {
    }

    /**
     * Maps a menu position to a hint slot, where the sound item takes two slots (2 for on, 3 for
     * off). Items 3 and 4 therefore shift to 4 and 5, giving six slots.
     */
    private void updateMenuIndex() {
        if (menuIndex < 2) {
            hintIndex = menuIndex;
        } else if (menuIndex == 2) { // SOUND
            if (soundEnabled) {
                hintIndex = 2;
            } else {
                hintIndex = 3;
            }
        } else {
            hintIndex = (byte) (menuIndex + 1);
        }
    }

    private void moveLeft()
    {
        // Clearing cursorY resets the right-tap counter, so a double tap needs two presses of the
        // same direction.
        cursorY=0;
        if (state == 0)
        { 
          // On the title screen, left and right only flip the flag; the music isn't started or
          // stopped here.
          soundEnabled = !soundEnabled;
        }
        else if (state == 1)
        {
          if (menuIndex > 0) 
          {
            menuIndex--;
            updateMenuIndex();
          }
          else
          {
            // Wrapping to the last item sets hintIndex to 5 directly, the same value
            // updateMenuIndex gives for item 4.
            menuIndex = 4;
            hintIndex = (byte) (menuIndex+ 1);
          }
        }
        else if(!doorOpening  && !busy  && !attacking && !bossActive && !falling && !isPlanted && !dashing && !goalReached)
        {
          // When the player faces right, the first left tap only records a time. A second tap
          // within 300 ms starts a dash with attackStep 0. A slower second tap leaves cursorX at
          // 2, and the block below then turns the player left.
          if(!facingLeft)
          {
            // a second tap within 300 ms starts a dash
            if(cursorX==0)
            {
              startTime=System.currentTimeMillis();
              cursorX++;
            }
            else if(cursorX==1)
            {
              lastTime=System.currentTimeMillis();
              cursorX++;
              if(lastTime - startTime< 300)
              {
               dashing=true;
               attackStep=0;
               cursorX=0;
              }
              startTime=0;
              lastTime=0;
            }
            else
            {
              cursorX=0;
            }
            // dashing is known to be false before this branch, so the test fails only when this
            // same tap has just started a dash.
            if(cursorX==2 && !dashing)
            {
              isSpecial=true;
              active2=true;
              animFrame3=8;
              doorStep=0;
              cameraMode=0;
              facingLeft=true;
              doorStep=3;
              cursorX=0;
            }
          }
          else
          {
           isSpecial=true;
           active2=true;
           animFrame3=8;
           doorStep=0;
           cameraMode=0;
           facingLeft=true;
           doorStep=3;
           cursorX=0;
          }
        }		
        // These resets run in every state, including the title and the menu, and end any queued
        // action or jump.
        actionQueued = false;
        isJumping = false;
        animFrame3 = 0;
        fastDrop = false;   
        dirty = false;                                      
        downHeld = false;   
    }

    private void moveRight()
    {
        // Clearing cursorX resets the left-tap counter, which mirrors what moveLeft does with
        // cursorY.
        cursorX=0;
        if (state == 0)
        { 
          soundEnabled = !soundEnabled;
        }
        else if (state == 1)
        {
          if (menuIndex < 4) 
          {
            menuIndex++;
            updateMenuIndex();
          }
          else
          {
            // Wrapping from the last item back to the first, where hintIndex equals menuIndex.
            menuIndex = 0;
            hintIndex = 0;
          }
        }
        else if(!doorOpening  && !busy  && !attacking && !bossActive && !falling && !isPlanted && !dashing && !goalReached)
        { 
          // A mirror of the left double tap. Facing left, a second right tap within 300 ms dashes
          // with attackStep 3, and a slower one turns the player right.
          if(facingLeft)
          {
            // a second tap within 300 ms starts a dash
            if(cursorY==0)
            {
              startTime=System.currentTimeMillis();
              cursorY++;
            }
            else if(cursorY==1)
            {
              lastTime=System.currentTimeMillis();
              cursorY++;
              if(lastTime - startTime< 300)
              {
               dashing=true;
               attackStep=3;
               cursorY=0;
              }
              startTime=0;
              lastTime=0;
            }
            else
            {
              cursorY=0;
            }
            if(cursorY==2 && !dashing)
            {
              fastDrop=true;
              active2=true;
              animFrame3=0; 
              facingLeft=false;
              doorStep=0;
              cameraMode=1;
              cursorY=0;
            }
          }
          else
          { 
           fastDrop=true;
           active2=true;
           animFrame3=0; 
           facingLeft=false;
           doorStep=0;
           cameraMode=1;
           cursorY=0;
          }
        }		
        actionQueued = false;
        isJumping = false;
        animFrame3 = 0;
        isSpecial = false;  
        dirty = false;                                    
        downHeld = false;   
    }

    private void moveUp()
    {
        if (state == 1)
        {
          // In the menu, up and down only set held flags (dirty, downHeld); menuIndex isn't
          // changed here.
          dirty = true;
        }
        else if (state == 8)
        {
          if(menuScroll>0)
          {
            menuScroll--;
          }
        }
        else if (state == 2)
        {
          // In play, up sets its held flag only when nothing blocks movement. The bobOffset change
          // below also runs during a boss fight, which blocks this branch.
          if(!actionQueued && !doorOpening && !busy && !attacking && !bossActive && !falling && !isPlanted && !goalReached)
           {
            dirty = true;
            active2 = true;
            actionQueued = false;
            isJumping = false;
            animFrame3 = 0;
           }
           if(bossActive && bobOffset > 0)
           {
            // During a boss fight, up and down move bobOffset and keep it within 0..3.
            bobOffset--;
           }
        }
        isSpecial = false;  
        fastDrop = false;          
        downHeld = false;   
    }

    private void moveDown()
    {
        if (state == 1)
        {
          downHeld = true;
        }
        else if (state == 8) 
        {
          // Scrolling stops once menuScroll reaches bestScore-6. With bestScore 10 it can go down
          // to 4, and with bestScore 6 or less it can't move down at all.
          if(menuScroll<bestScore-6)
          { 
            menuScroll++;
          }
        } 
        else if (state == 2) 
        {
          if(!actionQueued && !doorOpening && !busy && !attacking && !bossActive && !falling && !isPlanted && !goalReached)
           {
            downHeld = true;
            active2 = true;
            actionQueued = false;
            isJumping = false;
            animFrame3 = 0;
           }
           if(bossActive && bobOffset < 3)
           {
            bobOffset++;
           }
        }
        isSpecial = false;  
        fastDrop = false;   
        dirty = false;                          
    }
    
    private void saveBestScore() {
        StringBuffer buffer = new StringBuffer();
        try {
            System.out.println("lv=" + stage);
            System.out.println("bestLV=" + bestLevel);
            // Progress is compared world first, then stage. With world 2 stage 1 against a best of
            // world 1 stage 4, the new value wins.
            if (world > bestWorld || (world == bestWorld && stage > bestLevel)) {
                bestWorld = world;
                bestLevel = stage;
                // The two bytes are appended as decimal numbers with no separator, so world 2
                // stage 3 is stored as "23".
                buffer.append(bestWorld);
                buffer.append(bestLevel);
                recordStore.put("fury", buffer.toString());
            }
        } catch (Exception exception) {
            System.out.println("write result fail");
            exception.printStackTrace();
        }
    }

    /**
     * Key 0 is the OK command with priority 1, and key 1 is the BACK command with priority 2. A
     * null or empty label removes the command. The same label leaves it alone, and a new label
     * replaces it, because a MIDP Command's label can't be changed after it is created.
     */
    private void setSoftKey(int key, String label)
    {
        if(key == 0)
        {
          if (label == null || label.equals("")) {
            if (okCommand != null) {
              removeCommand(okCommand);
            }
            okCommand = null;
            return;
          }
          else if (okCommand == null) {
            okCommand = new Command(label, Command.OK, 1);
            addCommand(okCommand);
          } 
          else if (!okCommand.getLabel().equals(label)) 
          {
            removeCommand(okCommand);
            okCommand = new Command(label, Command.OK, 1);
            addCommand(okCommand);
          }
        }
        else if(key == 1)
        {
          if (label == null || label.equals(""))
          {
            if (backCommand != null)
            {
              removeCommand(backCommand);
            }
            backCommand = null;
            return;
          }
          else if (backCommand == null)
          {
            backCommand = new Command(label, Command.BACK, 2);
            addCommand(backCommand);
          }
          else if (!backCommand.getLabel().equals(label))
          {
            removeCommand(backCommand);
            backCommand = new Command(label, Command.BACK, 2);
            addCommand(backCommand);
          }
        }
    }
}
