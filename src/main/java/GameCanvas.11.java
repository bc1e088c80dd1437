/*
 * Runs the game screen's enemy combat on an LCDUI canvas. Each enemy slot in enemies has matching
 * entries in enemyTimers, enemyFlags, enemyFrames and deadTimers, and stageData[stageIndex] gives
 * how many slots are scanned. updateEnemies moves each enemy through its states and tests level
 * modulo small numbers to pace every step. updateEnemyAttacks turns a finished enemy attack into
 * damage on camZ and a reaction in actionType. isPathBlocked and alertEnemies put enemies into
 * state 4, the one state that updateEnemies leaves untouched.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
   private byte state = -2;
   private int level = 1;
   private int blinkTimer3 = 0;
   private int screenWidth = this.getWidth();
   private int screenHeight = this.getHeight();
   /**
    * Vertical margin that centres a square play area on a taller screen: for a 240x320 screen it
    * is (320 - 240) / 2 = 40.
    */
   private int offsetY = (this.screenHeight-this.screenWidth)/2;
   private int scrollOffset = 0;
   private boolean gameOver = false;
   
   private boolean initialized = false;
   boolean active = true;
   byte mode = 0;
   private boolean dirty = false;
   private boolean downHeld = false;
   private boolean fastDrop = false;
   private boolean isSpecial = false;
   private byte cursorX;
   private byte cursorY;
   private long startTime;
   private long lastTime;
   private boolean facingLeft;
   private boolean bossActive;
   private byte bossPhase;
   public byte world = 1;
   public byte stage = 1;
   private TileMap tileMap = new TileMap();
   
   private GameImages hud = new GameImages();
   
   private byte exitCode = 0;
   private boolean soundEnabled; 
   private MidiPlayer sound = new MidiPlayer();
   private byte musicTrack;
   private boolean blinkOn2; 
   private boolean blinkOff;
   private boolean flashing2;
   
   private Image gameOverImage;
   private boolean paused;
   private byte enemyCount;
   /**
    * Indexed by enemy type. Column 2 and column 4 give the left and right reach used in hit tests,
    * column 6 is the windup length and column 7 is the number of attack frames.
    */
   private int[][] collisionGrid;
   private Image[] moveImages;
   private Image[] idleImages;
   private Image[] attackImages;
   private Image[] hurtImages;
   private Image[] iconImages;
   private byte bossPhaseA;
   private byte bossPhaseB;
   /**
    * Slot i here pairs with slot i of enemyTimers, enemyFlags, enemyFrames and deadTimers, so the
    * arrays must be the same length and be filled in together.
    */
   private Enemy[] enemies;
   private byte[] enemyTimers;
   private byte[] enemyFlags;
   private byte[] enemyFrames;
   private byte attackPhase;
   private byte bossPose;
   private byte[] deadTimers;
   private byte stageIndex;
   private byte ammo2;
   /**
    * stageData[stageIndex] is the number of enemy slots the loops scan, so those first slots of
    * enemies must be non-null.
    */
   private byte[] stageData;
   /**
    * Counts the kills still needed: it drops by one per removed enemy, and reaching zero ends the
    * wave in updateEnemies.
    */
   private byte currentStep;
   private byte effectCount;
   /**
    * Each row holds tile row, tile column and an active flag. effectCount is the number of rows in
    * use.
    */
   private int[][] effects;
   private boolean doorOpening;
   private boolean busy;
   private byte actionType;
   private boolean attacking;
   private boolean dashing;
   private boolean burstActive;
   private boolean falling;
   private boolean isPlanted;
   private int maxEnergy;
   private int energy;
   /**
    * Lowered by enemy damage in updateEnemyAttacks. A value below zero is clamped to zero and
    * starts the falling sequence.
    */
   private int camZ;
   private int score2;
   /**
    * Counts consecutive hits from type 1 enemies; the third one picks a different reaction and
    * resets the count to zero.
    */
   private byte alertLevel;
   private int deathTimer;
   private int scrollX;
   private boolean hitFlag;
   /**
    * Player column in tiles. Together with attackRange2, the player's front column is cameraX +
    * attackRange2, and attackRow is the player's tile row.
    */
   private int cameraX;
   private int attackRow;
   private byte attackRange2;
   private byte animFrame3;
   private byte attackStep;

   /**
    * Loads only the slots that are still null, so calling this again is cheap. The first image
    * that fails to load ends the method silently, which leaves the slots after it null.
    * moveImages, attackImages, hurtImages and idleImages need at least 8 entries and iconImages at
    * least 4.
    */
   private void loadBossImages() {
      try {
         for (int i = 0; i < 4; ++i) {
            if (this.iconImages[i] == null) {
               this.iconImages[i] = Image.createImage("/img/npc/boss_fire_" + i + ".png");
            }
         }

         if (this.moveImages[7] == null) {
            this.moveImages[7] = Image.createImage("/img/npc/npc_7_move.png");
         }

         if (this.attackImages[7] == null) {
            this.attackImages[7] = Image.createImage("/img/npc/npc_7_fight.png");
         }

         if (this.hurtImages[7] == null) {
            this.hurtImages[7] = Image.createImage("/img/npc/npc_7_by_attack.png");
         }

         if (this.idleImages[7] == null) {
            this.idleImages[7] = Image.createImage("/img/npc/npc_7_stop.png");
         }
      } catch (Exception e) {
      }

   }

   /**
    * Only the active flags are cleared; the row and column values stay. With effectCount at zero,
    * the next entry goes into row 0. effects must have at least 10 rows.
    */
   private void resetEffects() {
      this.effectCount = 0;

      for(int i = 0; i < 10; ++i) {
         this.effects[i][2] = 0;
      }

   }

   /**
    * Nothing is hit while the player is already reacting, falling, planted, bursting or dashing.
    * busy is set on the first hit, so each call lands at most one hit.
    */
   private void updateEnemyAttacks() {
      byte enemyState;
      byte damage;
      int attackFrame;
      boolean onRight;
      byte type;
      if (this.busy || this.falling || this.isPlanted || this.burstActive || this.dashing) {
         return;
      }

      int y;
      int x;
      for(int i = 0; i < this.enemies.length; ++i) {
         if (this.enemies[i] != null) {
            x = this.enemies[i].x;
            y = this.enemies[i].y;
            type = this.enemies[i].type;
            onRight = this.enemies[i].onRight;
            boolean removed = this.enemies[i].removed;
            enemyState = this.enemies[i].state;
            damage = this.enemies[i].damage;
            attackFrame = this.enemies[i].attackFrame;
            if (!removed) {
               // an enemy at the end of its attack animation on the player's row lands a hit
               if (enemyState == 3 && attackFrame >= this.collisionGrid[type][7] - 2 && (y - 60) / 10 == this.attackRow) {
                  // An enemy on the right hits when the player's front column times 10 lies
                  // between x minus column 2 and x plus column 4 (both times 10). This test uses a
                  // fixed factor of 10, where the other methods use tileMap.tileWidth.
                  if (onRight) {
                     if ((this.cameraX + this.attackRange2) * 10 >= x - this.collisionGrid[type][2] * 10 && (this.cameraX + this.attackRange2) * 10 <= x + this.collisionGrid[type][4] * 10) {
                        this.busy = true;
                        if (this.facingLeft) {
                           this.animFrame3 = 8;
                        } else {
                           this.animFrame3 = 0;
                        }

                        this.attacking = false;
                        this.camZ -= damage;
                        // Type 1 hits build up alertLevel. Example: at 2 a hit makes it 3, which
                        // picks actionType 1 and resets it to 0 unless the player faces left.
                        if (type == 1) {
                           ++this.alertLevel;
                           if (this.facingLeft) {
                              this.actionType = 4;
                              this.attackStep = 4;
                           } else if (this.alertLevel >= 3) {
                              this.actionType = 1;
                              this.alertLevel = 0;
                           } else {
                              this.attackStep = -1;
                              this.actionType = 3;
                           }
                        } else {
                           this.alertLevel = 0;
                           if (this.facingLeft) {
                              this.actionType = 4;
                              this.attackStep = 4;
                           } else {
                              this.actionType = 1;
                           }
                        }
                     }
                  } else if (this.cameraX * 10 <= x + this.collisionGrid[type][4] * 10 + this.collisionGrid[type][2] * 10 && this.cameraX * 10 >= x) {
                     this.busy = true;
                     if (this.facingLeft) {
                        this.animFrame3 = 8;
                     } else {
                        this.animFrame3 = 0;
                     }

                     this.attacking = false;
                     this.camZ -= damage * 2;
                     if (type == 1) {
                        if (this.facingLeft) {
                           ++this.alertLevel;
                           if (this.alertLevel >= 3) {
                              this.actionType = 2;
                              this.alertLevel = 0;
                           } else {
                              this.actionType = 4;
                              this.attackStep = 4;
                           }
                        } else {
                           this.actionType = 3;
                           this.attackStep = -1;
                        }
                     } else {
                        this.alertLevel = 0;
                        if (this.facingLeft) {
                           this.actionType = 2;
                        } else {
                           this.actionType = 3;
                           this.attackStep = -1;
                        }
                     }
                  }
               }

               // This check runs for every live enemy, not only one that just hit, so a negative
               // camZ is always caught in the same call.
               if (this.camZ < 0) {
                  this.camZ = 0;
                  this.deathTimer = 0;
                  this.falling = true;
                  this.busy = false;
                  this.actionType = 0;
               }
            }
         }
      }

   }

   // draws one of the two frames of the gauge strip
   private void drawGauge(Graphics graphics, int x) {
      // The gauge image holds two frames side by side. Clipping to half the width and shifting the
      // draw left by exitCode half-widths shows frame 0 or frame 1.
      graphics.setClip(x + 5, 145 - this.hud.gaugeImage.getHeight() + 5, this.hud.gaugeImage.getWidth() / 2, this.hud.gaugeImage.getHeight());
      graphics.drawImage(this.hud.gaugeImage, x + 5 - this.exitCode * this.hud.gaugeImage.getWidth() / 2, 145 - this.hud.gaugeImage.getHeight() + 5, 0);
      // Sets the clip to the play area below y = 60 rather than restoring the caller's clip, so
      // callers must not rely on their own clip after this.
      graphics.setClip(0, 60, this.screenWidth, 85 + this.hud.barImage.getHeight());
   }

   /**
    * Every enemy in a scanned slot moves to state 4 unless it is dying (5), in state 7, invincible
    * or disabled.
    */
   private void alertEnemies() {
      for(int i = 0; i < this.stageData[this.stageIndex]; ++i) {
         if (this.enemies[i].state != 7 && this.enemies[i].state != 5 && !this.enemies[i].invincible && !this.enemies[i].disabled) {
            this.enemies[i].state = (byte)4;
         }
      }

   }

   /**
    * Doubles as an action: besides answering, it puts overlapping enemies into state 4 and sets
    * the flag in column 3 of a matching spawn entry. It returns false at once when busy.
    */
   private boolean isPathBlocked() {
      int i;
      if (!this.busy) {
         int found;
         scan: {
            if (this.facingLeft) {
               // Example: at the left edge, cameraX - 1 is -1, so the move counts as free.
               if (this.cameraX - 1 < 0) {
                  return false;
               }

               // Tile types 11 to 14 mark cells tied to spawn entries. For any other tile, enemies
               // on the player's row that overlap the player's column block the way.
               if (this.tileMap.tileTypes[this.world - 1][this.stage - 1][this.attackRow][this.cameraX - 1] > 14 || this.tileMap.tileTypes[this.world - 1][this.stage - 1][this.attackRow][this.cameraX - 1] < 11) {
                  found = 0;

                  for(i = 0; i < this.stageData[this.stageIndex]; ++i) {
                     if (this.enemies[i].y == 60 + this.attackRow * this.tileMap.tileHeight && this.enemies[i].x + this.enemies[i].width * this.tileMap.tileWidth >= this.cameraX * this.tileMap.tileWidth && this.cameraX >= this.enemies[i].x / this.tileMap.tileWidth && this.enemies[i].state != 7 && this.enemies[i].state != 5 && !this.enemies[i].invincible && !this.enemies[i].disabled) {
                        this.enemies[i].state = (byte)4;
                        ++found;
                     }
                  }

                  if (found > 0) {
                     return true;
                  }
                  break scan;
               }

               // spawns is indexed by world - 2, so world 1 has no spawn cells. Example: with a
               // spawn column of 10 and scrollX 4, the left test matches when cameraX - 1 is 9 (10
               // + 3 - 4), and the right test matches when the front column is 6.
               if (this.world > 1) {
                  for(i = 0; i < this.enemyCount; ++i) {
                     if (this.tileMap.spawns[this.world - 2][this.stage - 1][i][0] != 0 && this.tileMap.spawns[this.world - 2][this.stage - 1][i][0] == this.attackRow && this.tileMap.spawns[this.world - 2][this.stage - 1][i][1] + 3 - this.scrollX == this.cameraX - 1) {
                        if (this.tileMap.spawns[this.world - 2][this.stage - 1][i][3] == 0) {
                           this.tileMap.spawns[this.world - 2][this.stage - 1][i][3] = 1;
                        }

                        return true;
                     }
                  }
               }
            } else if (this.tileMap.tileTypes[this.world - 1][this.stage - 1][this.attackRow][this.cameraX + this.attackRange2] <= 14 && this.tileMap.tileTypes[this.world - 1][this.stage - 1][this.attackRow][this.cameraX + this.attackRange2] >= 11) {
               if (this.world > 1) {
                  for(i = 0; i < this.enemyCount; ++i) {
                     if (this.tileMap.spawns[this.world - 2][this.stage - 1][i][0] == this.attackRow && this.tileMap.spawns[this.world - 2][this.stage - 1][i][1] - this.scrollX == this.cameraX + this.attackRange2) {
                        if (this.tileMap.spawns[this.world - 2][this.stage - 1][i][3] == 0) {
                           this.tileMap.spawns[this.world - 2][this.stage - 1][i][3] = 1;
                        }

                        return true;
                     }
                  }
               }
            } else {
               found = 0;

               // Facing right, the enemies that count are those starting between the player's
               // column and the front column on the same row.
               for(i = 0; i < this.stageData[this.stageIndex]; ++i) {
                  if (this.enemies[i].y == 60 + this.attackRow * this.tileMap.tileHeight && this.enemies[i].x <= (this.cameraX + this.attackRange2) * this.tileMap.tileWidth && this.cameraX <= this.enemies[i].x / this.tileMap.tileWidth && this.enemies[i].state != 7 && this.enemies[i].state != 5 && !this.enemies[i].invincible && !this.enemies[i].disabled) {
                     this.enemies[i].state = (byte)4;
                     ++found;
                  }
               }

               if (found > 0) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Does nothing while bossActive. Per the state tests below: 1 waits, 2 walks, 6 winds up, 3
    * attacks, 7 recovers and 5 is dying. State 4 gets no step here.
    */
   private void updateEnemies() {
      for(byte i = 0; i < this.stageData[this.stageIndex]; ++i) {
         if (!this.enemies[i].removed && !this.enemies[i].disabled && !this.bossActive) {
            // blinkTimer3 is shared: with one invincible enemy, counts 2, 4 and so on up to 28
            // toggle paused 14 times, and count 30 ends the invincibility.
            if (this.enemies[i].invincible) {
               ++this.blinkTimer3;
               if (this.blinkTimer3 % 30 == 0) {
                  this.enemies[i].invincible = false;
                  this.paused = false;
                  this.blinkTimer3 = 0;
               } else if (this.blinkTimer3 % 2 == 0) {
                  this.paused = !this.paused;
               }
            }

            // turn the enemy toward the player
            if (this.enemies[i].onRight) {
               // An enemy on the right turns to face left once its right edge is at or left of the
               // player's column, or once it reaches x = 0, but not while attacking, dying or in
               // state 4.
               if (this.enemies[i].state != 4 && this.enemies[i].state != 5 && this.enemies[i].state != 3 && (this.enemies[i].x + this.enemies[i].width * this.tileMap.tileWidth <= this.cameraX * this.tileMap.tileWidth || this.enemies[i].x == 0)) {
                  this.enemies[i].onRight = false;
                  if (this.enemies[i].type == 5 || this.enemies[i].type == 6) {
                     this.bossPose = 2;
                  }

                  this.enemyFlags[i] = 0;
                  this.enemyTimers[i] = 0;
                  this.enemyFrames[i] = 0;
               }
            } else if (this.enemies[i].state != 4 && this.enemies[i].state != 5 && (this.enemies[i].x >= (this.cameraX + this.attackRange2) * this.tileMap.tileWidth || this.enemies[i].x / this.tileMap.tileWidth + this.enemies[i].width == 24)) {
               this.enemies[i].onRight = true;
               if (this.enemies[i].type == 5 || this.enemies[i].type == 6) {
                  this.bossPose = 1;
               }

               this.enemyTimers[i] = 4;
               this.enemyFrames[i] = 2;
            }

            if (this.enemies[i].state != 1 && this.enemies[i].state != 6) {
               if (this.enemies[i].state == 2) {
                  // 4 - speed is used as a modulus, so speed must stay below 4. Example: speed 1
                  // animates every 3rd tick and moves every 4th tick.
                  if (this.level % (4 - this.enemies[i].speed) == 0) {
                     switch(this.enemies[i].state) {
                     case 1:
                        if (this.enemyFlags[i] == 0) {
                           this.enemyFlags[i] = 1;
                        } else {
                           this.enemyFlags[i] = 0;
                        }
                        break;
                     case 2:
                        // Walking cycles enemyTimers through 0 to 3, counting up when the enemy is
                        // on the right and down otherwise.
                        if (this.enemies[i].onRight) {
                           if (this.enemyTimers[i] < 3) {
                              ++this.enemyTimers[i];
                           } else {
                              this.enemyTimers[i] = 0;
                           }
                        } else if (this.enemyTimers[i] > 0) {
                           --this.enemyTimers[i];
                        } else {
                           this.enemyTimers[i] = 3;
                        }
                        break;
                     case 3:
                        if (this.enemyFrames[i] < 2) {
                           if (this.enemyFrames[i] == 0) {
                              this.enemyFrames[i] = 1;
                           } else {
                              this.enemyFrames[i] = 0;
                           }
                        } else if (this.enemyFrames[i] == 3) {
                           this.enemyFrames[i] = 2;
                        } else {
                           this.enemyFrames[i] = 3;
                        }
                        break;
                     default:
                        break;
                     }
                  }

                  if (this.level % (5 - this.enemies[i].speed) == 0 && this.enemies[i].state == 2) {
                     // While doorOpening is set, walking enemies stop into state 1 instead of
                     // moving. Otherwise movePattern chooses which move routine is used.
                     if (this.doorOpening) {
                        this.enemies[i].state = 1;
                     } else if (this.enemies[i].movePattern == 0) {
                        this.moveEnemyVertically(i);
                     } else if (this.enemies[i].movePattern == 1) {
                        this.patrolEnemy(i);
                     } else {
                        this.updateEnemy(i);
                     }
                  }
               } else if (this.enemies[i].state == 3) {
                  if (this.level % 3 == 0) {
                     if (this.enemies[i].type == 0 || this.enemies[i].type == 2 || this.enemies[i].type == 4 || this.enemies[i].type == 7) {
                        if (this.enemyFrames[i] == 0) {
                           this.enemyFrames[i] = 1;
                        } else {
                           this.enemyFrames[i] = 0;
                        }
                     }

                     // attackFrame runs up to column 7 minus 1 and then wraps on the next paced
                     // tick. Type 3 moves on every frame after the first, going left when on the
                     // right and right otherwise.
                     if (this.enemies[i].attackFrame < this.collisionGrid[this.enemies[i].type][7] - 1) {
                        ++this.enemies[i].attackFrame;
                        if (this.enemies[i].attackFrame > 0 && this.enemies[i].type == 3) {
                           if (this.enemies[i].onRight) {
                              this.moveEnemyLeft(i);
                           } else {
                              this.moveEnemyRight(i);
                           }
                        }
                     } else {
                        this.enemies[i].attackFrame = 0;
                        // Types 5 and 6 swap: type 5 becomes 6 after every second finished attack,
                        // and type 6 returns to 5 after every fourth of its own.
                        if (this.enemies[i].type == 5) {
                           ++this.bossPhaseA;
                           if (this.bossPhaseA % 2 == 0) {
                              this.enemies[i].type = 6;
                           }
                        } else if (this.enemies[i].type == 6) {
                           ++this.bossPhaseB;
                           if (this.bossPhaseB % 4 == 0) {
                              this.enemies[i].type = 5;
                           }
                        }

                        this.enemies[i].state = 2;
                     }
                  }
               } else if (this.enemies[i].state == 7) {
                  if (this.level % 2 == 0) {
                     if (this.enemies[i].type == 3) {
                        if (this.enemies[i].onRight) {
                           if (this.attackPhase == 1) {
                              this.attackPhase = 2;
                           }
                        } else if (this.attackPhase == 1) {
                           this.attackPhase = 0;
                        }
                     } else if (this.enemies[i].type == 5 || this.enemies[i].type == 6) {
                        if (this.enemies[i].onRight) {
                           if (this.bossPose < 3) {
                              ++this.bossPose;
                           }
                        } else if (this.bossPose > 0) {
                           --this.bossPose;
                        }
                     }
                  }

                  // Recovery ends on ticks that are multiples of 20. The enemy goes back to state
                  // 1, and bossPose is reset to match its side.
                  if (this.level % 20 == 0) {
                     this.enemies[i].state = (byte)1;
                     this.attackPhase = 1;
                     if (this.enemies[i].type == 5 || this.enemies[i].type == 6) {
                        if (this.enemies[i].onRight) {
                           this.bossPose = 1;
                        } else {
                           this.bossPose = 2;
                        }
                     }
                  }
               } else if (this.enemies[i].state == 5) {
                  // deadTimers rises every second tick until it reaches 5, so a death takes about
                  // ten ticks before the slot is removed.
                  if (this.deadTimers[i] < 5) {
                     if (this.level % 2 == 0) {
                        ++this.deadTimers[i];
                     }
                  } else {
                     this.attackPhase = 1;

                     try {
                        this.enemies[i].removed = true;
                        if (this.currentStep > 0) {
                           --this.currentStep;
                           // Example: a reward of 4 adds 20 to score2, capped at 99999, and adds 4
                           // to energy, capped at maxEnergy.
                           this.score2 += 5 * this.enemies[i].reward;
                           if (this.score2 >= 99999) {
                              this.score2 = 99999;
                           }

                           this.energy += this.enemies[i].reward;
                           if (this.energy > this.maxEnergy) {
                              this.energy = this.maxEnergy;
                           }

                           if (this.enemies[i].type == 3) {
                              // effectCount only grows here and goes back to zero only in
                              // resetEffects, so the 10 rows of effects limit the type 3 kills
                              // between resets.
                              ++this.effectCount;
                              this.effects[this.effectCount - 1][0] = this.enemies[i].y / this.tileMap.tileHeight;
                              this.effects[this.effectCount - 1][1] = this.enemies[i].x / this.tileMap.tileWidth + 2;
                              this.effects[this.effectCount - 1][2] = 1;
                           }

                           // When the last needed kill happens before stage index 4, only hitFlag
                           // is cleared. From index 4 on, the completion music plays and
                           // stageIndex goes back to 0. Stage 3 then starts the boss sequence, and
                           // any other stage sets state 3.
                           if (this.currentStep == 0) {
                              if (this.stageIndex < 4) {
                                 this.hitFlag = false;
                              } else {
                                 this.sound.release();
                                 this.sound.loadResource("/sound/complete.mid");
                                 this.musicTrack = 1;
                                 if (this.soundEnabled) {
                                    this.sound.play(1);
                                 }

                                 this.stageIndex = 0;
                                 if (this.stage == 3) {
                                    this.bossActive = true;
                                    this.blinkOn2 = false;
                                    this.blinkOff = false;
                                    this.bossPhase = 2;
                                 } else {
                                    this.state = 3;
                                 }

                                 this.clearPending();
                              }

                              // The image is loaded once and kept. A failed load leaves it null,
                              // so the next wave end tries again.
                              if (this.gameOverImage == null) {
                                 try {
                                    this.gameOverImage = Image.createImage("/img/GO.png");
                                 } catch (Exception e) {
                                 }
                              }

                              this.flashing2 = true;
                              if (this.ammo2 < 4) {
                                 ++this.ammo2;
                              }
                           }
                        }
                     } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("remove npc err");
                     }
                  }
               }
            } else if (this.enemies[i].state == 1) {
               // Idle enemies start walking on ticks that are multiples of 10.
               if (this.level % 10 == 0) {
                  this.enemies[i].state = 2;
               }
            } else if (this.level % 3 == 0) {
               if (this.enemies[i].windup < this.collisionGrid[this.enemies[i].type][6]) {
                  ++this.enemies[i].windup;
               } else {
                  this.enemies[i].state = (byte)3;
                  this.enemies[i].windup = 0;
               }
            }
         }
      }

   }

}
