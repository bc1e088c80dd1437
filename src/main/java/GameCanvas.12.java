/*
 * Runs one step of grid movement for the player and the monsters of a side-scrolling level stored
 * in tileMap.map, which is indexed by world-1, stage-1, row and column. The player's position is
 * kept in map cells (playerCol, playerRow, playerWidth). Each monster keeps pixel coordinates, and
 * its y carries a 60-pixel offset, so its map row is (y - 60) / tileMap.row. updatePlayer reads
 * the key flags, chooses a direction and passes the actual step to movePlayerLef or
 * movePlayerRigh. Those either move the player on screen or scroll the map through scrollX, and
 * they start a monster wave every 18 scrolled columns. The monster routines chase the player one
 * column at a time. In stages 2 and 3 of every world except 4, the player and the monsters on rows
 * under 10 are kept inside pixel bands read from hud.offsets and hud.positions.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameCanvas
  extends Canvas
  implements Runnable, CommandListener {

  private byte state = -2;
  private int level = 1;
  private int tick = 0;
  /**
   * Both values are read once, when the canvas is constructed. screenHeight is the y at which
   * falling monsters stop.
   */
  private int screenWidth = getWidth();
  private int screenHeight = getHeight();
  private boolean initialized = false;
  boolean active = true;
  byte mode = 0;
  private boolean upPressed = false;
  private boolean downPressed = false;
  private boolean rightPressed = false;
  private boolean leftPressed = false;

  private long timeInTicks;
  private long lastTimeInTicks;

  private boolean walking;
  private boolean facingLeft;
  public byte world = 1;
  public byte stage = 1;
  private TileMap tileMap = new TileMap();
  private GameImages hud = new GameImages();

  private Image menuImg;
  private Image arrowImg;

  /**
   * Reset to 0 each time movePlayerRigh starts a new wave.
   */
  private byte spawnTimer;
  private Cell[] monster;
  /**
   * movePlayerRigh advances this from 0 up to 4 and then wraps it back to 0.
   */
  private byte waveIndex;
  /**
   * While waveIndex is below 4, this is read at waveIndex and at waveIndex + 1, so it needs at
   * least five entries.
   */
  private byte[] waveSizes;
  /**
   * Running sum of the sizes of the waves already passed.
   */
  private byte waveStart;
  /**
   * movePlayerLef clears waveSpawned only while this is 0 and the player stands at column 0.
   */
  private byte waveSize;
  private byte coinCount;
  /**
   * Each entry holds row, column and a flag that is nonzero while the coin is still uncollected.
   * Only the first coinCount entries are used.
   */
  private int[][] coin;

  /**
   * While this is set, updatePlayer does nothing. The move routines jump over the block recorded
   * in collisionInfo instead of taking a single step.
   */
  private boolean doorOpening;
  private boolean busy;
  private byte actionType;
  private boolean dashing;
  private boolean level_finished;
  private byte direction;
  private boolean clinging;
  private boolean falling;
  private int maxEnergy;
  /**
   * Raised by 5 for each coin collected and capped at maxEnergy.
   */
  private int energy;

  // [row, target column, tile type, tile width]
  private byte[] collisionInfo;
  /**
   * Number of columns the map has scrolled. scrollX + playerCol is the absolute column that is
   * compared with the band limits.
   */
  private int scrollX;
  /**
   * Advanced only in world 4, where it cycles through 0..46.
   */
  private int offset;
  /**
   * While this is true, right moves step playerCol instead of scrolling, and no further wave
   * spawns.
   */
  private boolean waveSpawned;
  /**
   * Cell of the player's left edge on screen. Rows stay within 0..19, and playerCol + playerWidth
   * stays at or below 24.
   */
  private int playerCol;
  private int playerRow;
  private byte playerWidth;
  /**
   * Walk frame, cycling through 0..5.
   */
  private byte animFrame;
  /**
   * Right moves set this to 0 and left moves set it to 8. It is left unchanged while dashing.
   */
  private byte spriteBase;

  // Tiles 0, 5 and 7 can be walked through; tile 7 finishes the level.
  private void updatePlayer() {
    if (!doorOpening && (walking || clinging || busy || dashing)) {

      // Frames cycle only when the player is not busy and not falling. Facing left they count down
      // 2, 1, 0, 5, and facing right they count up 4, 5, 0.
      if (walking && !busy && !falling) {
        if (facingLeft) {
          if (animFrame > 0)
            animFrame--;
          else
            animFrame = 5;
        } else if (animFrame > 4) {
          animFrame = 0;
        } else {
          animFrame++;
        }
      }

      if (clinging) {
        // The probed cell is playerCol + direction * (playerWidth + 2) - 1. With playerCol 5 and
        // width 2, direction 1 probes column 8 and direction 0 probes column 4. Only tiles 2 and 6
        // start a push. blocks is indexed by tile - 2, and its entry [1] is used as the block
        // width in columns.
        if (tileMap.map[world - 1][stage - 1][playerRow][playerCol + direction * (playerWidth + 2) - 1] == 2
            || tileMap.map[world - 1][stage - 1][playerRow][playerCol + direction * (playerWidth + 2) - 1] == 6) {

          collisionInfo[0] = (byte) playerRow;
          // With direction 1 the block column stays as probed. With direction 0 it moves left by
          // the block width: probed column 4 with a width-3 block gives 1.
          collisionInfo[1] = (byte) (playerCol + direction * playerWidth + 2 * direction - 1
              + (direction - 1) * tileMap.blocks[tileMap.map[world - 1][stage - 1][playerRow][playerCol + direction * playerWidth + 2 * direction - 1] - 2][1]);
          collisionInfo[2] = tileMap.map[world - 1][stage - 1][playerRow][playerCol + direction * playerWidth + 2 * direction - 1];
          collisionInfo[3] = tileMap.blocks[tileMap.map[world - 1][stage - 1][playerRow][playerCol + direction * playerWidth + 2 * direction - 1] - 2][1];

          // the cell behind the block has to be inside the map and free
          if (collisionInfo[1] + direction * collisionInfo[3] + (2 * direction - 1) * playerWidth >= 0
              && collisionInfo[1] + direction * collisionInfo[3] + (2 * direction - 1) * playerWidth <= 24
              && (tileMap.map[world - 1][stage - 1][playerRow][collisionInfo[1] + direction * collisionInfo[3] + (2 * direction - 1) * playerWidth] == 0
              || tileMap.map[world - 1][stage - 1][playerRow][collisionInfo[1] + direction * collisionInfo[3] + (2 * direction - 1) * playerWidth] == 5
              || tileMap.map[world - 1][stage - 1][playerRow][collisionInfo[1] + direction * collisionInfo[3] + (2 * direction - 1) * playerWidth] == 7)) {
            // The loop always finishes with doorOpening set when playerWidth is 0 or more. The
            // jump itself is made by movePlayerRigh or movePlayerLef, which check doorOpening. If
            // the tile test or the target test fails, clinging does nothing this step.
            for (byte step = 0; step < playerWidth + 1; step++) {
              if (step == playerWidth) {
                doorOpening = true;
              }
            }
            return;
          }
        }
      } else if (!rightPressed && (!busy || actionType != 2) && (!facingLeft || !dashing)) {

        // run left
        if (leftPressed || busy && actionType == 1 || !facingLeft && dashing) {
          try {
            // The player stops without moving at column 0, in front of any tile other than 0, 5 or
            // 7, or once the level is finished.
            if (playerCol - 1 < 0
                || tileMap.map[world - 1][stage - 1][playerRow][playerCol - 1] != 0
                && tileMap.map[world - 1][stage - 1][playerRow][playerCol - 1] != 5
                && tileMap.map[world - 1][stage - 1][playerRow][playerCol - 1] != 7
                || level_finished) {
              return;
            }

            // In stage 2 outside world 4, the absolute column is held at the left limit of
            // offsets[world-1], whose pixel values are divided by tileMap.tile. For example,
            // offsets 40..120 with tile 8 give columns 5..15. At scrollX 3 and playerCol 2 the pin
            // sets scrollX to 5 - 2 = 3, so the player does not move. Outside the band, or on row
            // 10 and below, the player moves freely.
            if (stage == 2) {
              if (world != 4) {
                if (scrollX + playerCol < hud.offsets[world - 1][0] / tileMap.tile
                    || scrollX + playerCol + playerWidth > hud.offsets[world - 1][1] / tileMap.tile) {
                  movePlayerLef();
                } else if (playerRow >= 10) {
                  movePlayerLef();
                } else if (scrollX + playerCol <= hud.offsets[world - 1][0] / tileMap.tile) {
                  scrollX = hud.offsets[world - 1][0] / tileMap.tile - playerCol;
                } else {
                  movePlayerLef();
                }
              } else {
                movePlayerLef();
              }
            } else if (stage == 3 && world != 4) {
              if ((scrollX + playerCol < hud.positions[world - 1][0][0] / tileMap.tile
                  || scrollX + playerCol + playerWidth > hud.positions[world - 1][0][1] / tileMap.tile)
                  && (scrollX + playerCol < hud.positions[world - 1][1][0] / tileMap.tile
                  || scrollX + playerCol + playerWidth > hud.positions[world - 1][1][1] / tileMap.tile)) {
                movePlayerLef();
              } else if (playerRow >= 10) {
                movePlayerLef();
              } else if (scrollX + playerCol >= hud.positions[world - 1][0][0] / tileMap.tile
                  && scrollX + playerCol + playerWidth <= hud.positions[world - 1][0][1] / tileMap.tile) {
                if (scrollX + playerCol <= hud.positions[world - 1][0][0] / tileMap.tile) {
                  scrollX = hud.positions[world - 1][0][0] / tileMap.tile - playerCol;
                } else {
                  movePlayerLef();
                }
              } else if (scrollX + playerCol >= hud.positions[world - 1][1][0] / tileMap.tile
                  && scrollX + playerCol + playerWidth < hud.positions[world - 1][1][1] / tileMap.tile) {
                if (scrollX + playerCol <= hud.positions[world - 1][1][0] / tileMap.tile) {
                  scrollX = hud.positions[world - 1][1][0] / tileMap.tile - playerCol;
                } else {
                  movePlayerLef();
                }
              }
            } else {
              movePlayerLef();
            }

            // Tile 7 under the player's left cell finishes the level and sets level back to 1.
            if (tileMap.map[world - 1][stage - 1][playerRow][playerCol] != 7) {
              return;
            }
            level_finished = true;
            level = 1;
            return;
          } catch (Exception e) {
            e.printStackTrace();
            return;
          }
        }

        // Up is handled only when no left run happened. The loop stops at the first blocked cell
        // above the player's width, so the row changes only when every cell is free. It is then
        // reassigned from canFit as 1 or 0.
        if (upPressed) {
          if (playerRow - 1 >= 0) {
            for (int i = 0; i < playerWidth && (tileMap.map[world - 1][stage - 1][playerRow - 1][playerCol + i] == 0
                || tileMap.map[world - 1][stage - 1][playerRow - 1][playerCol + i] == 5
                || tileMap.map[world - 1][stage - 1][playerRow - 1][playerCol + i] == 7
                || level_finished); i++) {
              if (i == playerWidth - 1) {
                playerRow = canFit(playerRow, playerCol, playerWidth) ? 1 : 0;
              }
            }
            if (tileMap.map[world - 1][stage - 1][playerRow][playerCol] == 7) {
              level_finished = true;
              level = 1;
              return;
            }
            return;
          }
        } else if (downPressed && playerRow < 19) {
          for (int i = 0; i < playerWidth && (tileMap.map[world - 1][stage - 1][playerRow + 1][playerCol + i] == 0
              || tileMap.map[world - 1][stage - 1][playerRow + 1][playerCol + i] == 5
              || tileMap.map[world - 1][stage - 1][playerRow + 1][playerCol + i] == 7
              || level_finished); i++) {
            if (i == playerWidth - 1) {
              playerRow++;
            }
          }
          if (tileMap.map[world - 1][stage - 1][playerRow][playerCol] == 7) {
            level_finished = true;
            level = 1;
          }
          return;
        }

      // run right
      } else if ((tileMap.map[world - 1][stage - 1][playerRow][playerWidth + playerCol] == 0
          || tileMap.map[world - 1][stage - 1][playerRow][playerWidth + playerCol] == 5
          || tileMap.map[world - 1][stage - 1][playerRow][playerWidth + playerCol] == 7) && !level_finished) {

        // This is the left-run band rule, mirrored. canFit fails once the absolute column plus the
        // width reaches the band's right limit, and scrollX is then set so the right edge rests on
        // that limit. For example, 120 / 8 = 15 with playerCol 4 and width 2 gives scrollX 9.
        if (stage == 2) {
          if (world != 4) {
            if (scrollX + playerCol < hud.offsets[world - 1][0] / tileMap.tile
                || scrollX + playerCol + playerWidth > hud.offsets[world - 1][1] / tileMap.tile) {
              movePlayerRigh(waveSpawned);
            } else if (playerRow >= 10) {
              movePlayerRigh(waveSpawned);
            } else if (!canFit(scrollX + playerCol, playerWidth, hud.offsets[world - 1][1])) {
              scrollX = hud.offsets[world - 1][1] / tileMap.tile - playerCol - playerWidth;
            } else {
              movePlayerRigh(waveSpawned);
            }
          } else {
            movePlayerRigh(waveSpawned);
          }
        } else if (stage == 3 && world != 4) {
          if ((scrollX + playerCol < hud.positions[world - 1][0][0] / tileMap.tile
              || scrollX + playerCol + playerWidth > hud.positions[world - 1][0][1] / tileMap.tile)
              && (scrollX + playerCol < hud.positions[world - 1][1][0] / tileMap.tile
              || scrollX + playerCol + playerWidth > hud.positions[world - 1][1][1] / tileMap.tile)) {
            movePlayerRigh(waveSpawned);
          } else if (playerRow >= 10) {
            movePlayerRigh(waveSpawned);
          } else if (scrollX + playerCol >= hud.positions[world - 1][0][0] / tileMap.tile
              && scrollX + playerCol + playerWidth <= hud.positions[world - 1][0][1] / tileMap.tile) {
            if (!canFit(scrollX + playerCol, playerWidth, hud.positions[world - 1][0][1])) {
              scrollX = hud.positions[world - 1][0][1] / tileMap.tile - playerCol - playerWidth;
            } else {
              movePlayerRigh(waveSpawned);
            }
          } else if (scrollX + playerCol >= hud.positions[world - 1][1][0] / tileMap.tile
              && scrollX + playerCol + playerWidth < hud.positions[world - 1][1][1] / tileMap.tile) {
            if (!canFit(scrollX + playerCol, playerWidth, hud.positions[world - 1][1][1])) {
              scrollX = hud.positions[world - 1][1][1] / tileMap.tile - playerCol - playerWidth;
            } else {
              movePlayerRigh(waveSpawned);
            }
          }
        } else {
          movePlayerRigh(waveSpawned);
        }

        if (tileMap.map[world - 1][stage - 1][playerRow][playerCol] == 7) {
          level_finished = true;
          level = 1;
          return;
        }
      }
    }
  }

  /**
   * Returns true when position + size lies strictly below limit / tileMap.tile, where limit is in
   * pixels and the division rounds down. With tile 8 and limit 120, position 12 and size 2 give 14
   * < 15, which is true. Position 13 gives 15, which is false.
   */
  private boolean canFit(int position, int size, int limit) {
    if (position + size < limit / tileMap.tile) {
      return true;
    }
    return false;
  }

  /**
   * Steps monster u toward the player or, when the player is within reach on the same row, sets
   * its state to 6. visible chooses the side: true treats the monster as right of the player,
   * false as left. level is used as the reach in tiles and mbsr as the width in columns.
   */
  private void movement_monster(byte u) {
    if (monster[u].visible) {
      // With tile 8, playerCol 10 and width 2, the player's right edge is at pixel 96. A monster
      // at x 120 with level 2 gives 104 > 96, so it steps left. At x 112 it gives 96, and if it is
      // on playerRow it gets state 6.
      if (monster[u].x - monster[u].level * tileMap.tile > (playerCol + playerWidth) * tileMap.tile) {
        moveMonsterLef(u);
        return;
      }
      if (monster[u].x - monster[u].level * tileMap.tile <= (playerCol + playerWidth) * tileMap.tile
          && monster[u].x >= playerCol * tileMap.tile
          && monster[u].y == playerRow * tileMap.row + 60) {
        monster[u].state = 6;
        return;
      }
    } else {
      // From the left side, the monster steps right until its right edge plus its reach reaches
      // playerCol. The contact test below works in columns, not pixels.
      if (monster[u].x + monster[u].mbsr * tileMap.tile + monster[u].level * tileMap.tile < playerCol * tileMap.tile) {
        moveMonsterRight(u);
        return;
      }
      if (monster[u].x / tileMap.tile + monster[u].mbsr + monster[u].level >= playerCol
          && monster[u].x / tileMap.tile <= playerCol
          && monster[u].y == playerRow * tileMap.row + 60) {
        monster[u].state = 6;
      }
    }
  }

  // follows the player up or down before moving sideways
  private void movementmonster(byte xm) {
    // When the monster's row is less than playerRow, it moves down one row only if all mbsr cells
    // beneath it are free and its row is under 20.
    if (monster[xm].y - 60 < playerRow * tileMap.row) {
      for (int i = 0; i < monster[xm].mbsr
          && (tileMap.map[world - 1][stage - 1][(monster[xm].y - 60) / tileMap.row + 1][monster[xm].x / tileMap.tile + i] == 0
          || tileMap.map[world - 1][stage - 1][(monster[xm].y - 60) / tileMap.row + 1][monster[xm].x / tileMap.tile + i] == 5
          || tileMap.map[world - 1][stage - 1][(monster[xm].y - 60) / tileMap.row + 1][monster[xm].x / tileMap.tile + i] == 7); i++) {
        if (i == monster[xm].mbsr - 1 && (monster[xm].y - 60) / tileMap.row < 20) {
          monster[xm].y += tileMap.row;
        }
      }
      return;
    }
    // When its row is greater, the first blocked cell above ends the step and sets visible to
    // whether x is positive. If every cell is free, y is reassigned from canFit to row 0 or row 1.
    if (monster[xm].y - 60 > playerRow * tileMap.row) {
      for (int i = 0; i < monster[xm].mbsr; i++) {
        if (tileMap.map[world - 1][stage - 1][(monster[xm].y - 60) / tileMap.row - 1][monster[xm].x / tileMap.tile + i] != 0
            && tileMap.map[world - 1][stage - 1][(monster[xm].y - 60) / tileMap.row - 1][monster[xm].x / tileMap.tile + i] != 5
            && tileMap.map[world - 1][stage - 1][(monster[xm].y - 60) / tileMap.row - 1][monster[xm].x / tileMap.tile + i] != 7) {
          if (monster[xm].x > 0) {
            monster[xm].visible = true;
            return;
          }
          monster[xm].visible = false;
          return;
        }
        if (i == monster[xm].mbsr - 1) {
          monster[xm].y = (canFit((monster[xm].y - 60) / tileMap.row, monster[xm].x / tileMap.tile,
              monster[xm].mbsr) ? 1 : 0) * tileMap.row + 60;
        }
      }
      return;
    }
    // Horizontal chasing runs only when the monster is on the player's row.
    movement_monster(xm);
  }

  /**
   * Per-step monster update. If the cell to its left is free and the monster is not solid, it goes
   * to movementmonster with visible false when x is at most one tile or the monster lies wholly
   * left of the player. Otherwise it steps one tile left with visible true. A blocked left cell
   * makes it fall one row until y reaches screenHeight.
   */
  private void movementsLeftRight(byte xj) {
    try {
      if (tileMap.map[world - 1][stage - 1][(monster[xj].y - 60) / tileMap.row][monster[xj].x / tileMap.tile - 1] == 0
          || tileMap.map[world - 1][stage - 1][(monster[xj].y - 60) / tileMap.row][monster[xj].x / tileMap.tile - 1] == 5
          || tileMap.map[world - 1][stage - 1][(monster[xj].y - 60) / tileMap.row][monster[xj].x / tileMap.tile - 1] == 7) {
        if (!monster[xj].solid) {
          if (monster[xj].x > tileMap.tile) {
            if (monster[xj].x + monster[xj].mbsr * tileMap.tile <= playerCol * tileMap.tile) {
              monster[xj].visible = false;
              movementmonster(xj);
              return;
            }
            monster[xj].visible = true;
            // The absolute pixel is scrollX * tile + x. On rows under 10 inside the band, a
            // monster at the band's left limit is pinned there. For example, limit 40, scrollX 3
            // and tile 8 give x = 40 - 24 = 16.
            if (stage == 2 && world != 4) {
              if (scrollX * tileMap.tile + monster[xj].x >= hud.offsets[world - 1][0]
                  && (scrollX + monster[xj].mbsr) * tileMap.tile + monster[xj].x <= hud.offsets[world - 1][1]) {
                if ((monster[xj].y - 60) / tileMap.row < 10) {
                  if (scrollX * tileMap.tile + monster[xj].x > hud.offsets[world - 1][0]) {
                    monster[xj].x -= tileMap.tile;
                    return;
                  }
                  monster[xj].x = hud.offsets[world - 1][0] - scrollX * tileMap.tile;
                  return;
                }
                monster[xj].x -= tileMap.tile;
                return;
              }
              monster[xj].x -= tileMap.tile;
              return;
            }
            // Stage 3 applies the same pin to whichever of the two positions bands holds the
            // monster.
            if (stage == 3 && world != 4) {
              if (scrollX * tileMap.tile + monster[xj].x >= hud.positions[world - 1][0][0]
                  && (scrollX + monster[xj].mbsr) * tileMap.tile + monster[xj].x <= hud.positions[world - 1][0][1]
                  || scrollX * tileMap.tile + monster[xj].x >= hud.positions[world - 1][1][0]
                  && (scrollX + monster[xj].mbsr) * tileMap.tile + monster[xj].x <= hud.positions[world - 1][1][1]) {
                if ((monster[xj].y - 60) / tileMap.row < 10) {
                  if (scrollX * tileMap.tile + monster[xj].x >= hud.positions[world - 1][0][0]
                      && (scrollX + monster[xj].mbsr) * tileMap.tile + monster[xj].x <= hud.positions[world - 1][0][1]) {
                    if (scrollX * tileMap.tile + monster[xj].x > hud.positions[world - 1][0][0]) {
                      monster[xj].x -= tileMap.tile;
                      return;
                    }
                    monster[xj].x = hud.positions[world - 1][0][0] - scrollX * tileMap.tile;
                    return;
                  }
                  if (scrollX * tileMap.tile + monster[xj].x >= hud.positions[world - 1][1][0]
                      && (scrollX + monster[xj].mbsr) * tileMap.tile + monster[xj].x <= hud.positions[world - 1][1][1]) {
                    if (scrollX * tileMap.tile + monster[xj].x > hud.positions[world - 1][1][0]) {
                      monster[xj].x -= tileMap.tile;
                      return;
                    }
                    monster[xj].x = hud.positions[world - 1][1][0] - scrollX * tileMap.tile;
                    return;
                  }
                  return;
                }
                monster[xj].x -= tileMap.tile;
                return;
              }
              monster[xj].x -= tileMap.tile;
              return;
            }
            monster[xj].x -= tileMap.tile;
            return;
          }
          monster[xj].visible = false;
          movementmonster(xj);
          return;
        }
        // A solid monster stays where it is, even with a free cell to its left.
        return;
      }
      // blocked on the left: fall down
      if (monster[xj].y >= screenHeight) {
        return;
      }
      monster[xj].y += tileMap.row;
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("npc_x=" + monster[xj].x);
    }
  }

  /**
   * Steps the monster one tile right. If the cell past its right edge (x / tile + mbsr) is
   * blocked, or the monster is solid, it drops one row instead while y is under screenHeight.
   * Steps happen only while its right edge is left of pixel 240.
   */
  private void moveMonsterRight(int arrayplace) {
    if (tileMap.map[world - 1][stage - 1][(monster[arrayplace].y - 60) / tileMap.row][monster[arrayplace].x / tileMap.tile + monster[arrayplace].mbsr] != 0
        && tileMap.map[world - 1][stage - 1][(monster[arrayplace].y - 60) / tileMap.row][monster[arrayplace].x / tileMap.tile + monster[arrayplace].mbsr] != 5
        && tileMap.map[world - 1][stage - 1][(monster[arrayplace].y - 60) / tileMap.row][monster[arrayplace].x / tileMap.tile + monster[arrayplace].mbsr] != 7
        || monster[arrayplace].solid) {
      if (monster[arrayplace].y < screenHeight) {
        monster[arrayplace].y += tileMap.row;
      }
    } else if (monster[arrayplace].x + monster[arrayplace].mbsr * tileMap.tile < 240) {
      if (stage == 2 && world != 4) {
        if (scrollX * tileMap.tile + monster[arrayplace].x >= hud.offsets[world - 1][0]
            && (scrollX + monster[arrayplace].mbsr) * tileMap.tile + monster[arrayplace].x <= hud.offsets[world - 1][1]) {
          if ((monster[arrayplace].y - 60) / tileMap.row < 10) {
            // canFit compares the absolute column plus mbsr with the band's right limit in
            // columns. When it fails, x is pinned so the right edge rests on the limit: limit 160,
            // scrollX 5, mbsr 2 and tile 8 give x = 160 - 56 = 104.
            if (canFit(scrollX + monster[arrayplace].x / tileMap.tile, monster[arrayplace].mbsr, hud.offsets[world - 1][1])) {
              monster[arrayplace].x += tileMap.tile;
              return;
            }
            monster[arrayplace].x = hud.offsets[world - 1][1] - (scrollX + monster[arrayplace].mbsr) * tileMap.tile;
            return;
          }
          monster[arrayplace].x += tileMap.tile;
          return;
        }
        monster[arrayplace].x += tileMap.tile;
        return;
      }
      // Outside stages 2 and 3, or in world 4, no band applies.
      if (stage != 3 || world == 4) {
        monster[arrayplace].x += tileMap.tile;
        return;
      }
      // Outside both stage-3 bands, or on row 10 and below, the step is not limited.
      if ((scrollX * tileMap.tile + monster[arrayplace].x < hud.positions[world - 1][0][0]
          || (scrollX + monster[arrayplace].mbsr) * tileMap.tile + monster[arrayplace].x > hud.positions[world - 1][0][1])
          && (scrollX * tileMap.tile + monster[arrayplace].x < hud.positions[world - 1][1][0]
          || (scrollX + monster[arrayplace].mbsr) * tileMap.tile + monster[arrayplace].x > hud.positions[world - 1][1][1])) {
        monster[arrayplace].x += tileMap.tile;
        return;
      }
      if ((monster[arrayplace].y - 60) / tileMap.row >= 10) {
        monster[arrayplace].x += tileMap.tile;
        return;
      }
      if (scrollX * tileMap.tile + monster[arrayplace].x >= hud.positions[world - 1][0][0]
          && (scrollX + monster[arrayplace].mbsr) * tileMap.tile + monster[arrayplace].x <= hud.positions[world - 1][0][1]) {
        if (canFit(scrollX + monster[arrayplace].x / tileMap.tile, monster[arrayplace].mbsr, hud.positions[world - 1][0][1])) {
          monster[arrayplace].x += tileMap.tile;
          return;
        }
        monster[arrayplace].x = hud.positions[world - 1][0][1] - (scrollX + monster[arrayplace].mbsr) * tileMap.tile;
        return;
      }
      if (scrollX * tileMap.tile + monster[arrayplace].x >= hud.positions[world - 1][1][0]
          && (scrollX + monster[arrayplace].mbsr) * tileMap.tile + monster[arrayplace].x <= hud.positions[world - 1][1][1]) {
        if (canFit(scrollX + monster[arrayplace].x / tileMap.tile, monster[arrayplace].mbsr, hud.positions[world - 1][1][1])) {
          monster[arrayplace].x += tileMap.tile;
          return;
        }
        monster[arrayplace].x = hud.positions[world - 1][1][1] - (scrollX + monster[arrayplace].mbsr) * tileMap.tile;
        return;
      }
    }
  }

  /**
   * Leftward counterpart of moveMonsterRight. A blocked left cell drops the monster one row. Only
   * a non-solid monster whose x is past one tile moves, and the band limits pin x to the band's
   * left edge.
   */
  private void moveMonsterLef(int arrayy) {
    if (tileMap.map[world - 1][stage - 1][(monster[arrayy].y - 60) / tileMap.row][monster[arrayy].x / tileMap.tile - 1] != 0
        && tileMap.map[world - 1][stage - 1][(monster[arrayy].y - 60) / tileMap.row][monster[arrayy].x / tileMap.tile - 1] != 5
        && tileMap.map[world - 1][stage - 1][(monster[arrayy].y - 60) / tileMap.row][monster[arrayy].x / tileMap.tile - 1] != 7) {
      if (monster[arrayy].y < screenHeight) {
        monster[arrayy].y += tileMap.row;
      }
    } else if (!monster[arrayy].solid && monster[arrayy].x > tileMap.tile) {
      if (stage == 2 && world != 4) {
        if (scrollX * tileMap.tile + monster[arrayy].x >= hud.offsets[world - 1][0]
            && (scrollX + monster[arrayy].mbsr) * tileMap.tile + monster[arrayy].x <= hud.offsets[world - 1][1]) {
          if ((monster[arrayy].y - 60) / tileMap.row < 10) {
            if (scrollX * tileMap.tile + monster[arrayy].x > hud.offsets[world - 1][0]) {
              monster[arrayy].x -= tileMap.tile;
              return;
            }
            monster[arrayy].x = hud.offsets[world - 1][0] - scrollX * tileMap.tile;
            return;
          }
          monster[arrayy].x -= tileMap.tile;
          return;
        }
        monster[arrayy].x -= tileMap.tile;
        return;
      }
      if (stage != 3 || world == 4) {
        monster[arrayy].x -= tileMap.tile;
        return;
      }
      if ((scrollX * tileMap.tile + monster[arrayy].x < hud.positions[world - 1][0][0]
          || (scrollX + monster[arrayy].mbsr) * tileMap.tile + monster[arrayy].x > hud.positions[world - 1][0][1])
          && (scrollX * tileMap.tile + monster[arrayy].x < hud.positions[world - 1][1][0]
          || (scrollX + monster[arrayy].mbsr) * tileMap.tile + monster[arrayy].x > hud.positions[world - 1][1][1])) {
        monster[arrayy].x -= tileMap.tile;
        return;
      }
      if ((monster[arrayy].y - 60) / tileMap.row >= 10) {
        monster[arrayy].x -= tileMap.tile;
        return;
      }
      if (scrollX * tileMap.tile + monster[arrayy].x >= hud.positions[world - 1][0][0]
          && (scrollX + monster[arrayy].mbsr) * tileMap.tile + monster[arrayy].x <= hud.positions[world - 1][0][1]) {
        if (scrollX * tileMap.tile + monster[arrayy].x > hud.positions[world - 1][0][0]) {
          monster[arrayy].x -= tileMap.tile;
          return;
        }
        monster[arrayy].x = hud.positions[world - 1][0][0] - scrollX * tileMap.tile;
        return;
      }
      if (scrollX * tileMap.tile + monster[arrayy].x >= hud.positions[world - 1][1][0]
          && (scrollX + monster[arrayy].mbsr) * tileMap.tile + monster[arrayy].x <= hud.positions[world - 1][1][1]) {
        if (scrollX * tileMap.tile + monster[arrayy].x > hud.positions[world - 1][1][0]) {
          monster[arrayy].x -= tileMap.tile;
          return;
        }
        monster[arrayy].x = hud.positions[world - 1][1][0] - scrollX * tileMap.tile;
        return;
      }
    }
  }

  // moves the player on screen when stayOnScreen is set, otherwise scrolls the map
  private void movePlayerRigh(boolean stayOnScreen) {
    // Nothing moves once playerCol + playerWidth reaches 24.
    if (!dashing)
      spriteBase = 0;
    if (playerCol + playerWidth < 24) {
      // A door jump skips the block plus the player's own width. For example, playerCol 10, block
      // width 3 and playerWidth 2 give 15, clamped so the right edge stays at 24.
      if (doorOpening) {
        playerCol += tileMap.blocks[collisionInfo[2] - 2][1] + playerWidth;
        if (playerCol + playerWidth >= 24)
          playerCol = 24 - playerWidth;
        // energyDecrem runs after every kind of move, so coins next to the new position are
        // collected.
        energyDecrem(direction);
        return;
      }
      if (stayOnScreen) {
        playerCol++;
        energyDecrem(direction);
        return;
      }
      // Scrolling leaves playerCol unchanged.
      scrollX++;
      if (world == 4) {
        if (offset < 46)
          offset++;
        else
          offset = 0;
      }
      energyDecrem(direction);
      // checkHPStatus is called only on this scrolling path.
      checkHPStatus();

      // a new wave of monsters every 18 columns
      if (scrollX % 18 == 0 && !waveSpawned) {
        // waveSpawned prevents a second spawn at the same scrollX. It also stops further
        // scrolling, because updatePlayer passes it in as stayOnScreen.
        waveSpawned = true;
        // With waveSizes {3, 4, ...} and waveIndex 0, waveStart grows by 3, waveIndex becomes 1
        // and waveSize becomes 4. At waveIndex 4 the index wraps to 0 while waveStart and waveSize
        // keep their values.
        if (waveIndex < 4) {
          spawnTimer = 0;
          waveStart += waveSizes[waveIndex];
          waveIndex++;
          waveSize = waveSizes[waveIndex];
        } else {
          waveIndex = 0;
        }
        spawnNpcs(world, stage, waveIndex);
      }
    }
  }

  // picks up the coins the player touches and refills energy
  private void energyDecrem(byte z) {
    // Only the first coinCount entries are checked, and collected ones (flag 0) are skipped. With
    // z 1 the coin must be in column playerCol + playerWidth; with z 0 it must be in column
    // playerCol - 1. Its row must equal playerRow + 60 / tileMap.row.
    for (int h = 0; h < coinCount; h++) {
      if (coin[h][2] != 0 && playerCol + z * playerWidth == coin[h][1] + 1 - z
          && playerRow + 60 / tileMap.row == coin[h][0]) {
        // The coin is removed even when energy is already full. Energy 18 of 20 becomes 23 and is
        // then cut back to 20.
        if (energy < maxEnergy) {
          energy += 5;
          if (energy > maxEnergy)
            energy = maxEnergy;
        }
        coin[h][2] = 0;
      }
    }
  }

  private void movePlayerLef() {
    // Nothing moves once the player is at column 0.
    if (!dashing)
      spriteBase = 8;
    if (playerCol > 0) {
      if (doorOpening) {
        // A door jump to the left is clamped at column 0. For example, playerCol 10, block width 3
        // and width 2 give 5.
        playerCol -= tileMap.blocks[collisionInfo[2] - 2][1] + playerWidth;
        if (playerCol < 0)
          playerCol = 0;
        energyDecrem(direction);
        return;
      }
      playerCol--;
      energyDecrem(direction);
      return;
    }
    // waveSpawned is cleared only at the left edge with waveSize 0, which lets movePlayerRigh
    // scroll the map again.
    if (waveSize == 0) {
      waveSpawned = false;
      playerCol = 0;
    }
  }
}
