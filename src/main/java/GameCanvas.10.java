/*
 * Runs a game screen whose single background thread drives a numbered state machine. Each pass of
 * run() updates the timers and animations for the current `state`, advances the shared tick
 * counter `level`, sleeps 50 ms and requests a repaint. The game starts with a timed wait, then
 * reads saved progress and title assets, then animates menus. State 9 builds the HUD and loads
 * level art before play state 2 begins. States 3 and 5 slide a transition, then either move to the
 * next stage or world or stay on the game-over screen. Images live in shared fields that the load
 * and release helpers fill and clear, so the order of those calls matters.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * run() loops only while `initialized` is true, so the flag must already be set when the thread
 * enters run(); otherwise the loop exits at once.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
  /**
   * Values handled in run() are -2, -1, 0, 1, 2, 3, 5 and 9. Any other value, such as 4, falls
   * through every branch and only ticks and repaints.
   */
  private byte state = -2;
  private boolean running;
  /**
   * Shared tick counter, advanced once per 50 ms pass. Branches test it with modulo to pace
   * events, and several of them reset it to 0 or 1 to restart their own timing.
   */
  private int level = 1;
  private int blinkTimer3 = 0, counter = 0;
  /**
   * Evaluated once at construction from the canvas size. On a 240x320 screen, offsetY = (320 -
   * 240) / 2 = 40.
   */
  private int screenWidth = getWidth(), screenHeight = getHeight(), offsetY = (screenHeight - screenWidth) / 2;
  private int scrollOffset = 0;
  private boolean gameOver = false, initialized = false;
  boolean active = true;
  byte menuSelection = 0;
  private boolean fastDrop = false, isSpecial = false, pendingRedraw = false, pendingReset = false;
  private byte cursorX, cursorY;
  private long startTime, lastTime, elapsed;
  private boolean active2, facingLeft, bossActive;
  private StringTable screen;
  private byte bonusCount, aimX, aimY;
  private int score;
  private boolean confirmed;
  private Image hpBarImage, digitImage;
  private int barWidth, barHeight, cursorStep;
  /**
   * World and stage are 1-based and are used as `world - 1` and `stage - 1` to index
   * `tileMap.tiles`. Saved progress stores each of them as a single digit.
   */
  public byte world = 1, stage = 1;
  private byte savedWorld = 1, savedStage = 1;
  
  private TileMap tileMap = new TileMap();
  private GameImages hud = new GameImages();
  private byte animFrame = 0, animPhase = 0, hitCount = 0, twinkleFrame = 0, blinkTimer = 0, flickerFrame = 0;
  private boolean flashing = false;
  private byte ammo = 0, exitCode = 0, comboCount = 0, effectFrame = 0;
  private boolean attract;
  private Image iconImage, buttonImage;
  private int menuY;
  private boolean animating;
  private byte fadeStep = 0;
  private boolean soundEnabled2 = true;
  private byte blinkOn;
  private boolean soundEnabled;
  private MidiPlayer sound = new MidiPlayer();
  private byte musicTrack;
  private boolean blinkOn2, blinkOff;
  private Image furyLogo, rockImage, gemImage, doorImage, keyImage, heartImage, bombImage, bigGun, arrowUpImage,
      arrowDownImage, buttonOkImage, buttonBackImage, bannerImage2, blueBg, hpBg, hudBg, borderImage;
  private int brickHeight;
  private int[] enemyX = new int[15];
  private boolean flashing2;
  private byte blinkTimer2;
  private Image[] pulseImages = new Image[2];
  private byte bossPhase2;
  // Mảng hình ảnh của các NPC
  private Image[] moveImages;      // Ảnh di chuyển
  private Image[] idleImages;
  private Image[] attackImages;    // Ảnh tấn công
  private Image[] hurtImages;      // Ảnh khi bị tấn công
  private Image[] iconImages;
  private Image[] backdropImages;
  private Image[] attackFrames;
  
  // Mảng NPC hiện tại
  private Cell[] enemies;
  private byte npcOffset, activeNpcs;
  private byte plantFrame;
  private boolean isPlanted, alertFlash;
  private int alertTimer;
  private boolean stepping, pathBlocked, sliding, busy;
  private byte actionType;
  private boolean recoiling, dirty, goalReached, blinkState, attacking, falling, burstActive, cutscene;
  private byte lives;
  private int maxEnergy, energy;
  private byte recoilDistance;
  private int deathTimer;
  private boolean isPaused;
  private int spawnDelay;
  private boolean hitFlag;
  private int attackRow, cameraX;
  private byte animTick, scrollX, gemY, dropFrame;
  private SaveStore recordStore;
  
  public final void run() {
    try {
      while (initialized) {
        // Initial wait: `level` starts at 1, so the state switches when it reaches 40, about two
        // seconds at 50 ms per pass. Resetting `level` to 0 gives state -1 its own fresh count.
        if (state == -2) {
          if (level % 40 == 0) {
            state = -1;
            level = 0;
          }
        } else if (state == -1) {
          // `soundEnabled2` acts as a one-shot guard here. It is cleared below, so the saved
          // record is read and the title is loaded only once.
          if (soundEnabled2) {
            try {
              // The "fury" record keeps the world in its first character and the stage in its
              // second. For example, "23" gives world 2, stage 3, and sets both the saved and the
              // current pair. A non-digit or a short string throws into the catch, which keeps any
              // fields already assigned.
              if (recordStore.read("fury") != null) {
                String stateData = recordStore.read("fury");
                // parseInt on a single character yields 0 to 9 for a digit and throws for anything
                // else.
                savedWorld = (byte) Integer.parseInt(String.valueOf(stateData.charAt(0)));
                savedStage = (byte) Integer.parseInt(String.valueOf(stateData.charAt(1)));
                world = (byte) Integer.parseInt(String.valueOf(stateData.charAt(0)));
                stage = (byte) Integer.parseInt(String.valueOf(stateData.charAt(1)));
              } else {
                savedWorld = 1;
                savedStage = 1;
                world = 1;
                stage = 1;
              }
            } catch (Exception e) {
              e.printStackTrace();
              System.out.println("read rote1 fail");
            }
            loadTitle();
            fadeStep = 1;
            soundEnabled2 = false;
          }
          // Because `level` was reset to 0 on entering this state, the menu appears after 20 more
          // passes, about one second. If the icon images fail to load, they stay null.
          if (level % 20 == 0) {
            state = 0;
            try {
              iconImage = Image.createImage("/img/music.png");
              buttonImage = Image.createImage("/img/ON_OFF.png");
            } catch (Exception ex) {}
          }
        } else if (state == 0) {
          // Bobs the menu one pixel every two passes. `animating` flags the upward leg: menuY
          // drops to 102, then climbs back to 110.
          if (level % 2 == 0) {
            if (animating) {
              if (menuY > 102) {
                menuY--;
              } else {
                animating = false;
              }
            } else if (menuY < 110) {
              menuY++;
            } else {
              animating = true;
            }
          }
        } else if (state == 1) {
          if (level % 2 == 0) {
            // Toggles every second pass, giving a blink with a 100 ms phase.
            if (blinkOn == 0) {
              blinkOn = 1;
            } else {
              blinkOn = 0;
            }
          }
        } else if (state == 9) {
          // A false `running` means a new level must be loaded and play then begins. A true
          // `running` returns to the title menu in state 1 instead.
          if (!running) {
            try {
              furyLogo = Image.createImage("/img/state/fury_logo.png");
              rockImage = Image.createImage("/img/state/score_logo.png");
              gemImage = Image.createImage("/img/state/time_logo.png");
              doorImage = Image.createImage("/img/state/s_map_box.png");
              keyImage = Image.createImage("/img/state/small_map.png");
              heartImage = Image.createImage("/img/state/score_commbox.png");
              bombImage = Image.createImage("/img/state/HP_commbox.png");
              bigGun = Image.createImage("/img/state/big_gun.png");
              arrowUpImage = Image.createImage("/img/state/gun.png");
              arrowDownImage = Image.createImage("/img/state/gun_commbox.png");
              buttonOkImage = Image.createImage("/img/state/gun_bg.png");
              buttonBackImage = Image.createImage("/img/state/HP_state.png");
              bannerImage2 = Image.createImage("/img/state/gun_state.png");
              blueBg = Image.createImage("/img/state/blue_bg.png");
              hpBg = Image.createImage("/img/state/HP_bg.png");
              borderImage = Image.createImage("/img/state/hp_logo.png");
              hpBarImage = Image.createImage("/img/time.png");
              // cursorStep, barWidth and barHeight keep the sizes of the time and score images for
              // later layout.
              cursorStep = hpBarImage.getWidth();
              digitImage = Image.createImage("/img/source.png");
              barWidth = digitImage.getWidth();
              barHeight = digitImage.getHeight();
              // Energy capacity is the number of HP-segment widths that fit in the HP box, minus
              // 2. For example, a 100 px box with 10 px segments gives 100 / 10 - 2 = 8.
              maxEnergy = bombImage.getWidth() / buttonBackImage.getWidth() - 2;
              energy = maxEnergy;
              // Draws the static parts of the HUD once into an offscreen image 60 px tall. The
              // per-frame drawing can then place a single image instead of many.
              hudBg = Image.createImage(screenWidth, 60);
              Graphics hudG = hudBg.getGraphics();
              hudG.setColor(0);
              hudG.fillRect(0, 0, screenWidth, 60);
              
              // Shifts every HUD piece down one pixel inside the black strip.
              hudG.translate(0, 1);
              hudG.drawImage(furyLogo, 0, 0, 0);
              hudG.drawImage(rockImage, furyLogo.getWidth() + 1, 0, 0);
              hudG.drawImage(heartImage, screenWidth - heartImage.getWidth(), 0, 0);
              hudG.drawImage(borderImage, furyLogo.getWidth() + 1, rockImage.getHeight() + 1, 0);
              hudG.drawImage(bombImage, furyLogo.getWidth() + 1 + borderImage.getWidth(), heartImage.getHeight() + 2, 0);
              hudG.drawImage(buttonOkImage, furyLogo.getWidth() + 1 + borderImage.getWidth(), heartImage.getHeight() + 2 + bombImage.getHeight() + 2, 0);
              
              hudG.drawImage(arrowDownImage, furyLogo.getWidth() + 1, 60 - blueBg.getHeight() - 1 - arrowDownImage.getHeight(), 0);
              hudG.drawImage(bigGun, furyLogo.getWidth() + 1 + (arrowDownImage.getWidth() - bigGun.getWidth()) / 2, 60 - blueBg.getHeight() - 1 - (arrowDownImage.getHeight() + bigGun.getHeight()) / 2, 0);
              for (int idx = 0; idx < 3; ++idx) {
                hudG.drawImage(arrowUpImage, furyLogo.getWidth() + 1 + borderImage.getWidth() + idx * arrowUpImage.getWidth(), 60 - blueBg.getHeight() - 1 - arrowUpImage.getHeight(), 0);
              }
              hudG.drawImage(gemImage, furyLogo.getWidth() + 1 + borderImage.getWidth() + 3 * arrowUpImage.getWidth(), 60 - blueBg.getHeight() - 1 - gemImage.getHeight(), 0);
              
              hudG.drawImage(doorImage, screenWidth - doorImage.getWidth(), heartImage.getHeight() + 2, 0);
              hudG.drawImage(keyImage, screenWidth - (doorImage.getWidth() + keyImage.getWidth()) / 2, heartImage.getHeight() + 2 + (doorImage.getHeight() - keyImage.getHeight()) / 2, 0);
              
              hudG.drawImage(blueBg, 0, 60 - blueBg.getHeight() - 1, 0);
              // After compositing, the source images are dropped so only `hudBg` keeps them.
              // arrowUpImage, buttonBackImage, bannerImage2 and hpBg are not cleared.
              furyLogo = null;
              rockImage = null;
              gemImage = null;
              doorImage = null;
              keyImage = null;
              heartImage = null;
              bombImage = null;
              bigGun = null;
              arrowDownImage = null;
              buttonOkImage = null;
              blueBg = null;
              borderImage = null;
            } catch (Exception ex) {}
            tileMap.init();
            hud.loadImages();
            // In world 4, brickHeight is not updated and keeps its previous value.
            if (world != 4) {
              brickHeight = hud.footpath.getHeight();
            }
            try {
              // Loads brick_0 to brick_18. The first failure skips the remaining bricks without
              // any error.
              for (int idx = 0; idx < 19; idx++) {
                hud.brickImages[idx] = Image.createImage(new StringBuffer("/img/house/brick_").append(idx).append(".png").toString());
              }
            } catch (Exception ex) {}
            loadHouseImages();
            loadFuryImages();
            loadImages();
            loadSpeakImages();
            // Stage 3 gets the npc_5 art in world 2 and the boss art in every other world. Stage 1
            // frees the npc_5 and npc_7 art instead.
            if (stage == 3) {
              if (world == 2) {
                loadNpc5Images();
              } else {
                loadBossImages();
              }
            } else if (stage == 1) {
              releaseNpc5Images();
              releaseNpc7Images();
            }
            enemyX[0] = 0;
            setSoftKey(0, "Tạm Dừng");
            setSoftKey(1, "");
            // The previous track is released before the play track loads. play is called with -1
            // for the level music, and with 1 for the title and game-over music.
            sound.release();
            sound.loadResource("/sound/play.mid");
            if (soundEnabled) {
              sound.play(-1);
            }
            state = 2;
            // musicTrack is -1 while the level music is loaded and 1 after the game-over track.
            musicTrack = -1;
          } else {
            releaseHouseImages();
            loadTitle();
            setSoftKey(0, "Đồng Ý");
            setSoftKey(1, "Thoát");
            state = 1;
            if (soundEnabled) {
              sound.play(1);
            }
          }
        } else if (state == 2) {
          // While `bossActive` is set, the whole play update is skipped, but `level` still
          // advances and the screen still repaints.
          if (!bossActive) {
            if (level % 2 == 0) {
              if (world == 2) {
                if (bossPhase2 == 0) {
                  bossPhase2 = 1;
                } else {
                  bossPhase2 = 0;
                }
              }
              if (animFrame < 2) {
                animFrame++;
              } else {
                animFrame = 0;
              }
              
              // These four counters flip together every second pass, so they always hold the same
              // 0 or 1.
              if (animPhase == 0) {
                animPhase = 1;
                hitCount = 1;
                twinkleFrame = 1;
                flickerFrame = 1;
              } else {
                animPhase = 0;
                hitCount = 0;
                twinkleFrame = 0;
                flickerFrame = 0;
              }
              
              // `ammo` ping-pongs between 0 and 8, one step every second pass, with `flashing`
              // marking the downward leg. A full cycle takes 16 steps, or 32 passes.
              if (flashing) {
                if (ammo > 0) {
                  ammo--;
                } else {
                  flashing = false;
                }
              } else if (ammo < 8) {
                ammo++;
              } else {
                flashing = true;
              }
            }
            
            // Toggles every 30 passes, about every 1.5 seconds.
            if (level % 30 == 0) {
              if (exitCode == 0) {
                exitCode = 1;
              } else {
                exitCode = 0;
              }
            }
            
            // effectFrame cycles 0 to 3 every third pass. comboCount rises to 2 and falls to 0 in
            // the same rhythm, with `attract` as its direction flag.
            if (level % 3 == 0) {
              if (effectFrame < 3) {
                effectFrame++;
              } else {
                effectFrame = 0;
              }
              if (attract) {
                if (comboCount < 2) {
                  comboCount++;
                } else {
                  attract = false;
                }
              } else if (comboCount > 0) {
                comboCount--;
              } else {
                attract = true;
              }
            }
            
            if (level % 20 == 0) {
              if (blinkTimer == 0) {
                blinkTimer = 1;
              } else {
                blinkTimer = 0;
              }
            }
            
            // Counts up like an odometer. Every 20 passes aimY steps through 0 to 9. Its rollover
            // advances aimX up to 6 before it wraps, and aimX's rollover advances bonusCount. When
            // bonusCount is already 9, `confirmed` latches and the values freeze at 9, 5, 9.
            score++;
            if (score % 20 == 0 && !confirmed) {
              if (aimY < 9) {
                aimY = (byte) (aimY + 1);
                score = 0;
              } else {
                aimY = 0;
                if (aimX < 6) {
                  aimX = (byte) (aimX + 1);
                } else {
                  aimX = 0;
                  if (bonusCount < 9) {
                    bonusCount = (byte) (bonusCount + 1);
                  } else {
                    confirmed = true;
                    aimY = 9;
                    aimX = 5;
                    bonusCount = 9;
                  }
                }
              }
            }
            
            // Once the goal tile is reached, energy drains by 1 every 4 passes while `blinkState`
            // flips, until `level` passes 20. If energy drops below 0, it is clamped to 0 and the
            // fall sequence starts. For example, energy 3 becomes 2, 1, 0, -1 at levels 4, 8, 12
            // and 16, and the player falls.
            if (goalReached) {
              if (level > 20) {
                goalReached = false;
                blinkState = false;
                level = 1;
              } else if (level % 4 == 0) {
                blinkState = !blinkState;
                energy--;
                if (energy < 0) {
                  energy = 0;
                  deathTimer = 0;
                  falling = true;
                  busy = false;
                  goalReached = false;
                  blinkState = false;
                  actionType = 0;
                }
              }
            }
            
            // Advances blinkTimer2 once every 4 passes up to 8, then clears `flashing2`. The timer
            // is not reset here.
            if (flashing2 && level % 4 == 0) {
              if (blinkTimer2 < 8) {
                blinkTimer2++;
              } else {
                flashing2 = false;
              }
            }
            
            if (level % 2 == 0) {
              // A cutscene holds enemy attacks for 11 update passes, about 22 ticks, after which
              // `counter` goes back to 0.
              if (cutscene) {
                counter++;
                if (counter > 10) {
                  cutscene = false;
                  counter = 0;
                }
              } else {
                updateEnemyAttacks();
              }
              
              updatePlayer();
              // Movement updates only run when no action is busy and nothing is dirty. The checks
              // go in priority order: slide, step, recoil, fall, idle, then attack or respawn
              // burst.
              if (!busy && !dirty) {
                // A slide counts gemY from 3 down to -1 when facing left, or from 0 up to 4 when
                // facing right. On finishing it performs the move and resets gemY to that side's
                // starting value.
                if (sliding) {
                  if (facingLeft) {
                    if (gemY >= 0) {
                      gemY--;
                      if (gemY == -1) {
                        moveLeft2();
                        sliding = false;
                        gemY = 3;
                      }
                    }
                  } else if (gemY < 4) {
                    gemY++;
                    if (gemY == 4) {
                      moveRight(hitFlag);
                      sliding = false;
                      gemY = 0;
                    }
                  }
                } else if (stepping) {
                  // When the path is blocked, the step animates scrollX across the full 0 to 8
                  // range. On a free path it covers only half: 0 to 4 facing right, or 8 down to 4
                  // facing left.
                  pathBlocked = isPathBlocked();
                  if (pathBlocked) {
                    if (!facingLeft) {
                      if (scrollX < 8) {
                        scrollX++;
                      } else {
                        scrollX = 0;
                        stepping = false;
                      }
                    } else if (scrollX > 0) {
                      scrollX--;
                    } else {
                      scrollX = 8;
                      stepping = false;
                    }
                  } else if (!facingLeft) {
                    if (scrollX < 4) {
                      scrollX++;
                    } else {
                      scrollX = 0;
                      stepping = false;
                    }
                  } else if (scrollX > 4) {
                    scrollX--;
                  } else {
                    scrollX = 8;
                    stepping = false;
                  }
                } else if (recoiling) {
                  if (recoilDistance < 20) {
                    recoilDistance += 3;
                    if (scrollX == 1) {
                      scrollX = 0;
                    } else {
                      scrollX = 1;
                    }
                  } else {
                    scrollX = 0;
                    recoilDistance = 0;
                    recoiling = false;
                  }
                } else if (falling) {
                  deathTimer++;
                  if (deathTimer > 15) {
                    falling = false;
                    burstActive = true;
                    if (lives > 0) {
                      lives--;
                    } else {
                      prepareGameOver();
                      setSoftKey(0, "Tùy Chọn");
                      setSoftKey(1, "Thoát");
                      sound.release();
                      sound.loadResource("/sound/over.mid");
                      musicTrack = 1;
                      if (soundEnabled) {
                        sound.play(1);
                      }
                      state = 5;
                    }
                  }
                } else if (!burstActive && !attacking) {
                  // While idle, standing on a tile of value 7 at column cameraX, row attackRow, on
                  // a pass divisible by 4 sets `goalReached`. It also resets `level` to 1 so the
                  // drain above starts timing from there.
                  if (!active2) {
                    if (animTick == 0) {
                      animTick = 1;
                    } else {
                      animTick = 0;
                    }
                    if (level % 4 == 0 && (tileMap.tiles[world - 1][stage - 1][cameraX][attackRow] == 7) && !goalReached) {
                      goalReached = true;
                      level = 1;
                    }
                  }
                } else {
                  // isPaused flips every pass during the burst or an attack. The burst refills
                  // energy by 3 per pass until it is no longer below maxEnergy, then starts the
                  // cutscene. For example, with max 8, energy goes 0, 3, 6, 9.
                  isPaused = !isPaused;
                  if (burstActive) {
                    if (energy < maxEnergy) {
                      energy += 3;
                    } else {
                      burstActive = false;
                      cutscene = true;
                      counter = 0;
                    }
                  } else if (!isPlanted) {
                    if (plantFrame < 4) {
                      plantFrame++;
                    } else {
                      isPlanted = true;
                    }
                  } else if (alertTimer > 0) {
                    alertFlash = !alertFlash;
                    if (alertFlash) {
                      alertEnemies();
                    }
                    alertTimer--;
                  } else {
                    alertFlash = false;
                    if (plantFrame > 0) {
                      plantFrame--;
                    } else {
                      attacking = false;
                      isPlanted = false;
                      plantFrame = 0;
                      alertTimer = 15;
                    }
                  }
                }
              } else if (actionType == 1 || (!facingLeft && dirty)) {
                if (dropFrame < 3) {
                  dropFrame++;
                } else {
                  if (!dirty) {
                    actionType = 0;
                    busy = false;
                    facingLeft = false;
                  } else {
                    dirty = false;
                  }
                  dropFrame = 0;
                }
              } else if (actionType != 2 && (!facingLeft || !dirty)) {
                if (actionType == 3 || actionType == 4) {
                  if (actionType == 3) {
                    dropFrame++;
                    if (dropFrame > 0) {
                      dropFrame = 0;
                      actionType = 0;
                      busy = false;
                    }
                  } else {
                    dropFrame--;
                    if (dropFrame <= 2) {
                      dropFrame = 3;
                      actionType = 0;
                      busy = false;
                    }
                  }
                }
              } else if (dropFrame > 0) {
                dropFrame--;
              } else {
                if (!dirty) {
                  facingLeft = true;
                  actionType = 0;
                  busy = false;
                } else {
                  dirty = false;
                }
                dropFrame = 3;
              }
            }
            
            // Unlike the movement updates, enemies update on every pass while `hitFlag` is set and
            // there are active NPCs.
            if (hitFlag && activeNpcs > 0) { updateEnemies(); }
          }
        } else if (state == 3 || state == 5) {
          // The transition slides 10 px every second pass until it reaches half the screen width.
          // For a 240 px screen that takes 12 steps, about 1.2 seconds, and then sets `gameOver`.
          if (level % 2 == 0 && !gameOver) {
            if (scrollOffset < screenWidth / 2) {
              scrollOffset += 10;
            } else {
              gameOver = true;
            }
          }
          // State 5, the game-over screen, stays put after the slide. Only state 3 moves on to the
          // next stage or world.
          if (gameOver && state != 5) {
            // The next stage in the same world swaps the stage art, clears the 8 enemy slots,
            // respawns the NPCs and resumes play music in state 2.
            if (stage < 3) {
              releaseHouseImages();
              resetEffects();
              stage++;
              if (stage == 3) {
                if (world == 2) {
                  loadNpc5Images();
                } else {
                  loadBossImages();
                }
                loadSpeakImages();
              }
              tileMap.init();
              hud.loadImages();
              loadHouseImages();
              npcOffset = 0;
              spawnDelay = 0;
              for (int idx = 0; idx < 8; ++idx) {
                enemies[idx] = null;
              }
              spawnNpcs(world, stage, (byte) 0);
              resetGame();
              scrollOffset = 0;
              setSoftKey(0, "Tạm Dừng");
              setSoftKey(1, "");
              state = 2;
              sound.release();
              sound.loadResource("/sound/play.mid");
              if (soundEnabled) { sound.play(-1); }
              musicTrack = -1;
            } else if (world < 4) {
              releaseHouseImages();
              resetEffects();
              releaseNpc7Images();
              releaseNpc5Images();
              world++;
              stage = 1;
              tileMap.init();
              hud.loadImages();
              loadHouseImages();
              loadImages();
              loadSpeakImages();
              for (int idx = 0; idx < 2; ++idx) {
                if (pulseImages[idx] == null) {
                  pulseImages[idx] = Image.createImage(new StringBuffer().append("/img/rain").append(idx).append(".png").toString());
                }
              }
              resetGame();
              scrollOffset = 0;
              if (world == 2) {
                blinkOn2 = true;
                blinkOff = false;
              } else {
                blinkOn2 = false;
                blinkOff = true;
              }
              setSoftKey(0, "Tạm Dừng");
              setSoftKey(1, "");
              sound.release();
              sound.loadResource("/sound/play.mid");
              if (soundEnabled) { sound.play(-1); }
              state = 2;
              musicTrack = -1;
            } else {
              // Finishing stage 3 of world 4 leaves the play loop for state 4.
              state = 4;
            }
            // This is reached once per transition, because every branch above changes `state` away
            // from 3.
            saveBestScore();
          }
        }
        
        // Wrapping past 10000 keeps `level` small. The wrap to 0 still satisfies the modulo checks
        // on the next pass.
        if (level > 10000) {
          level = 0;
        } else {
          level++;
        }
        
        // A 50 ms sleep gives about 20 passes per second. The repaint follows the state update, so
        // each frame shows the latest values.
        Thread.sleep(50L);
        repaint();
      }
    } catch (Exception e) {
      System.out.println("run err");
      e.printStackTrace();
    }
  }
  
  /**
   * Clears exactly the slots that loadNpc5Images fills: backdrop 0 and 1, attack 5 and 6, laser
   * frames 0 to 2, and move and hurt slot 5. All other slots are left as they are.
   */
  private void releaseNpc5Images() {
     for (int idx = 0; idx < 2; ++idx) {
        backdropImages[idx] = null;
        attackImages[idx + 5] = null;
     }

     for (int idx = 0; idx < 3; ++idx) {
        attackFrames[idx] = null;
     }

     moveImages[5] = null;
     hurtImages[5] = null;
  }

  /**
   * Loads only the slots that are still null, so calling it again reuses images already loaded.
   * The first failure returns at once, leaving any later slots null.
   */
  private void loadNpc5Images() {
     try {
        for (int idx = 0; idx < 2; ++idx) {
          if (backdropImages[idx] == null) {
            backdropImages[idx] = Image.createImage(new StringBuffer().append("/img/npc/light_").append(idx).append(".png").toString());
          }

          if (attackImages[idx + 5] == null) {
            attackImages[idx + 5] = Image.createImage(new StringBuffer().append("/img/npc/npc_").append(idx + 5).append("_fight.png").toString());
          }
        }

        for (int idx = 0; idx < 3; ++idx) {
          if (attackFrames[idx] == null) {
            attackFrames[idx] = Image.createImage(new StringBuffer().append("/img/npc/laser_").append(idx).append(".png").toString());
          }
        }

        if (moveImages[5] == null) {
          moveImages[5] = Image.createImage("/img/npc/npc_5_move.png");
        }

        if (hurtImages[5] == null) {
          hurtImages[5] = Image.createImage("/img/npc/npc_5_by_attack.png");
        }
     } catch (Exception e) {
        return;
     }
  }

  /**
   * Clears icon slots 0 to 3 and the move, attack, idle and hurt images in slot 7. The arrays must
   * already exist, or the assignments throw.
   */
  private void releaseNpc7Images() {
     for (int idx = 0; idx < 4; ++idx) {
        iconImages[idx] = null;
     }

     moveImages[7] = null;
     attackImages[7] = null;
     idleImages[7] = null;
     hurtImages[7] = null;
  }
  
}
