/*
 * Keeps the state of one screen of a tile-based level in static fields and draws it. loadLevel
 * copies a 13-by-16 window of MapData.tiles at viewOrigin into grid. It then converts the current
 * world's map objects that fall on screen into screen-space rows through collectVisible,
 * initialises the first five GameCanvas entities from the visible enemies, and renders the tiles
 * into the off-screen buffer that drawBuffer blits. The per-frame update methods move the aimed
 * shot along the bounce path that updateTrail writes into pathSegments, drop mines and three-piece
 * falling objects, and slide projectiles. Each update method then draws its objects through
 * drawSprite, which cuts a source rectangle out of ScreenRenderer.spriteSheet. resetLevel runs
 * clearLevel before loadLevel because collectVisible only overwrites the rows it fills.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameLevel {
   /**
    * Top-left corner of the view in tile units. worldToScreen and screenToWorld multiply it by the
    * cell size, so an origin of (16, 13) shifts world coordinates by (128, 104) pixels.
    */
   public static int[] viewOrigin = new int[2];
   /**
    * Size of the off-screen buffer. The 16x13 grid fills 128x104 of it, and collectVisible,
    * updateAimedShot and the world marker in drawSprites use these bounds to decide what counts as
    * on screen.
    */
   public static int bufferWidth = 128;
   public static int bufferHeight = 116;
   /**
    * loadLevel renders the tile map into this image through bufferGraphics.
    */
   public static Image buffer = Image.createImage(bufferWidth, bufferHeight);
   public static Graphics bufferGraphics = buffer.getGraphics();
   public static Image tileImage;
   /**
    * Pixel position of the current tile inside tileImage. scrollToTile writes it just before
    * drawTileMap draws that tile.
    */
   public static int offsetX = 0;
   public static int offsetY = 0;
   public static int cellWidth = 8;
   public static int cellHeight = 8;
   /**
    * Indexed [row][column]: 13 rows of 16 tile indices, each cell 8x8 pixels. Comparing a cell's
    * value with the MapData thresholds decides whether shots and the trail pass through it.
    */
   public static int[][] grid = new int[13][16];
   /**
    * Each row is {u, v, width, height}, a source rectangle in ScreenRenderer.spriteSheet.
    * drawSprites uses rows 0-5 for fixed objects, rows 5 + kind for mapItems, and row 22 for the
    * world marker.
    */
   public static int[][] sprites = new int[][]{{0, 24, 13, 17}, {0, 0, 12, 24}, {12, 0, 12, 24}, {25, 0, 8, 28}, {33, 0, 6, 16}, {25, 29, 8, 8}, {33, 16, 16, 12}, {13, 24, 12, 17}, {24, 40, 5, 17}, {0, 41, 24, 16}, {29, 49, 7, 6}, {29, 41, 4, 8}, {41, 28, 8, 16}, {33, 28, 8, 16}, {39, 0, 8, 16}, {29, 40, 3, 5}, {0, 57, 7, 20}, {7, 57, 9, 20}, {16, 57, 7, 20}, {92, 0, 6, 18}, {23, 57, 6, 20}, {27, 57, 8, 20}, {36, 45, 8, 8}};
   /**
    * Screen-space rows filled by collectVisible. The one-point lists hold {x, y, extra columns},
    * and mapHazards and mapSwitches hold two points {x1, y1, x2, y2}.
    */
   public static int[][] mapPickups = new int[3][2];
   public static int[][] mapSpawns = new int[2][2];
   public static int[][] mapHazards = new int[3][4];
   /**
    * Number of 8-pixel sprites stacked upward for each hazard.
    */
   public static int hazardSegments = 6;
   public static int[][] mapSwitches = new int[2][4];
   /**
    * Number of chain links drawn between the two posts of each switch.
    */
   public static int switchSegments = 6;
   public static int[][] mapExits = new int[2][2];
   /**
    * Also {u, v, width, height} rows: 10 and 11 for mines, 0-2 and 4-6 for falling-object pieces,
    * 8 and 9 for flames, and 12 for the exit marker.
    */
   public static int[][] enemies = new int[][]{{34, 59, 8, 8}, {34, 67, 8, 8}, {61, 59, 8, 8}, {61, 59, 8, 8}, {57, 67, 8, 8}, {65, 67, 8, 8}, {73, 67, 8, 8}, {53, 32, 16, 16}, {43, 67, 7, 8}, {50, 67, 7, 8}, {43, 59, 10, 8}, {53, 59, 8, 8}, {69, 60, 7, 7}};
   /**
    * Rows 0-6 are the aimed-shot frames, one per direction. Rows 7-10 animate projectiles.
    */
   public static int[][] shotSprites = new int[][]{{77, 61, 1, 4}, {88, 0, 4, 4}, {84, 62, 4, 1}, {79, 61, 4, 4}, {88, 9, 4, 4}, {84, 64, 4, 1}, {88, 4, 4, 4}, {84, 35, 6, 6}, {84, 41, 6, 6}, {84, 48, 6, 6}, {84, 55, 6, 6}};
   /**
    * {x, y, active}. Active 1 means the aimed shot is in flight; several places clear only index
    * 2, so the last position stays.
    */
   public static int[] shotPos = new int[3];
   public static int shotWidth = 6;
   public static int shotHeight = 6;
   /**
    * Pixels moved per update along each nonzero axis. drawAimedShot resets it to 5 for diagonal
    * and 7 for straight directions, so each value applies from the next update on.
    */
   public static int shotSpeed = 10;
   /**
    * Each of shotDirX and shotDirY is -1, 0 or 1, and a positive Y value means upward on screen.
    */
   public static int shotDirX = 1;
   public static int shotDirY = 1;
   /**
    * Rows are {dirX, dirY, endX, endY} per segment. updateTrail writes them and updateAimedShot
    * follows them.
    */
   public static int[][] pathSegments = new int[3][4];
   /**
    * Index of the pathSegments row whose end point the shot is heading for. It is reset to 0
    * whenever the shot ends.
    */
   public static int moveIndex = 0;
   /**
    * {x, y, dir} with x, y at the bottom centre. dir 1 moves left, 2 moves right, and 0 marks an
    * empty slot.
    */
   public static int[][] projectiles = new int[4][3];
   public static int projectileWidth = 6;
   public static int projectileHeight = 6;
   public static int projectileSpeed = 8;
   /**
    * Per-slot position in the eight-entry frame table of drawShots.
    */
   public static int[] projectileFrames = new int[4];
   /**
    * {x, y, state}: state 0 is resting, 1 falling, 2 landed on an entity and 3 landed on a tile.
    * The object is drawn three 8-pixel pieces wide.
    */
   public static int[][] fallingEnemies = new int[4][3];
   public static int fallingWidth = 8;
   public static int fallingHeight = 8;
   public static int fallingSpeed = 7;
   /**
    * {x, y, state}: state 0 is resting, 1 falling, and 2 landed and blinking out. A slot with x or
    * y equal to 0 is treated as empty.
    */
   public static int[][] blocks = new int[4][3];
   public static int blockFallSpeed = 7;
   /**
    * Shared by the blink sequences of drawMines and drawBigEnemies. A landed object is removed
    * once this reaches 4.
    */
   public static int enemyAnimCounter = 0;
   /**
    * {x, y, extra}. A slot is drawn only while x and y are both positive.
    */
   public static int[][] flames = new int[4][3];
   public static int[] flameFrames = new int[4];
   public static int flameWidth = 7;
   public static int flameHeight = 8;
   public static int[][] exitMarker = new int[1][3];
   /**
    * {x, y, kind}. Kinds 0 to 16 select sprites rows 5 to 21.
    */
   public static int[][] mapItems = new int[20][3];
   public static int[][] mapBookSlots = new int[10][7];
   /**
    * Five rows from MapData.enemies. Row i seeds GameCanvas.entities[i], and column 7 (source
    * column 8) is used as an index into MapData.enemies when updateBigEnemies retires a killed
    * enemy.
    */
   public static int[][] mapEnemies = new int[5][8];
   /**
    * Points as (x, y) pairs: trail[0..1] is the start, and segment s ends at trail[2s+2],
    * trail[2s+3]. drawTrail draws the first two segments.
    */
   public static int[] trail = new int[8];
   /**
    * Step direction of the trail walk, each -1, 0 or 1, with positive Y meaning up. The direction
    * persists between calls.
    */
   public static int trailDirX = 0;
   public static int trailDirY = 0;
   /**
    * Segment currently being extended, from 0 to 2. It is reset to 0 after every walk.
    */
   public static int trailSegment = 0;
   public static int poseX = 15;
   public static int poseY = 191;
   /**
    * updateMode sets pose, poseX, poseY and poseMirrored from the given entity.
    */
   public static int pose = 0;
   public static boolean poseMirrored = false;
   /**
    * While set, updateAimedShot adds an impact at every bounce.
    */
   public static boolean trailHitsSpecial = false;
   /**
    * bounceCount is the number of bounces updateTrail found. bouncesUsed counts the bounces taken,
    * and only while ScreenRenderer.countBounces holds.
    */
   public static int bouncesUsed;
   public static int bounceCount;

   public static void drawBuffer(Graphics g) {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the buffer's top-left corner lands on the
      // target's origin.
      g.drawImage(buffer, 0, 0, 20);
   }

   public static void loadTileImage(String s) {
      // Drops the previous image and asks for garbage collection before loading, so the old and
      // new images are not held at the same time. If createImage throws IOException, the trace is
      // printed and tileImage stays null.
      if(tileImage != null) {
         tileImage = null;
         System.gc();
      }

      try {
         tileImage = Image.createImage(s);
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   public static void drawTileMap(Graphics g) {
      // Each cell is clipped to its 8x8 rectangle, and the whole tileImage is drawn shifted by the
      // tile's offset so only that tile shows. For example, row 2, column 3 with offset (16, 8)
      // draws the image at (8, 8), which puts the tile's pixels at (24, 16). tileImage must
      // already be loaded.
      for(int layer = 0; layer < grid.length; ++layer) {
         for(int i = 0; i < grid[0].length; ++i) {
            g.setClip(i * cellWidth, layer * cellHeight, cellWidth, cellHeight);
            g.clipRect(i * cellWidth, layer * cellHeight, cellWidth, cellHeight);
            scrollToTile(grid[layer][i]);
            g.drawImage(tileImage, i * cellWidth - offsetX, layer * cellHeight - offsetY, 20);
         }
      }

   }

   public static void drawWorld(Graphics g) {
      drawSprites(g);
   }

   public static void drawAimedShot(Graphics g) {
      // Direction pairs not listed below, (0, -1) and (0, 0), keep frame 0.
      int frame = 0;
      if(shotPos[2] == 1) {
         if(shotDirX == 0 && shotDirY == 1) {
            frame = 0;
            shotSpeed = 7;
            shotWidth = 1;
            shotHeight = 4;
         } else if(shotDirX == 1 && shotDirY == 1) {
            frame = 1;
            shotSpeed = 5;
            shotWidth = 4;
            shotHeight = 4;
         } else if(shotDirX == 1 && shotDirY == 0) {
            frame = 2;
            shotSpeed = 7;
            shotWidth = 4;
            shotHeight = 1;
         } else if(shotDirX == 1 && shotDirY == -1) {
            frame = 3;
            shotSpeed = 5;
            shotWidth = 4;
            shotHeight = 4;
         } else if(shotDirX == -1 && shotDirY == -1) {
            frame = 4;
            shotSpeed = 5;
            shotWidth = 4;
            shotHeight = 4;
         } else if(shotDirX == -1 && shotDirY == 0) {
            frame = 5;
            shotSpeed = 7;
            shotWidth = 4;
            shotHeight = 1;
         } else if(shotDirX == -1 && shotDirY == 1) {
            frame = 6;
            shotSpeed = 5;
            shotWidth = 4;
            shotHeight = 4;
         }

         // The hit box used by updateAimedShot, updateMines and updateBigEnemies becomes the
         // chosen sprite's own size.
         shotWidth = shotSprites[frame][2];
         shotHeight = shotSprites[frame][3];
         drawSprite(g, ScreenRenderer.spriteSheet, shotPos[0], shotPos[1], shotSprites[frame][0], shotSprites[frame][1], shotSprites[frame][2], shotSprites[frame][3]);
      }

   }

   public static void drawMines(Graphics g) {
      // Mines are anchored bottom-centre: the sprite spans x - w/2 to x + w/2 and ends at y.
      // Visibility is tested with the resting mine's size.
      for(int i = 0; i < blocks.length; ++i) {
         if(inView(blocks[i][0], blocks[i][1], enemies[10][2], enemies[10][3])) {
            if(blocks[i][2] == 0) {
               drawSprite(g, ScreenRenderer.spriteSheet, blocks[i][0] - enemies[10][2] / 2, blocks[i][1] - enemies[10][3], enemies[10][0], enemies[10][1], enemies[10][2], enemies[10][3]);
            } else if(blocks[i][2] == 1) {
               drawSprite(g, ScreenRenderer.spriteSheet, blocks[i][0] - enemies[11][2] / 2, blocks[i][1] - enemies[11][3], enemies[11][0], enemies[11][1], enemies[11][2], enemies[11][3]);
            } else if(blocks[i][2] == 2) {
               // A landed mine is drawn only on even counts, which makes it blink.
               ++enemyAnimCounter;
               if(enemyAnimCounter % 2 == 0) {
                  drawSprite(g, ScreenRenderer.spriteSheet, blocks[i][0] - enemies[11][2] / 2, blocks[i][1] - enemies[11][3], enemies[11][0], enemies[11][1], enemies[11][2], enemies[11][3]);
               }

               // After four landed frames the slot is zeroed, and updateMines then skips it as
               // empty.
               if(enemyAnimCounter >= 4) {
                  enemyAnimCounter = 0;
                  blocks[i][2] = 0;
                  blocks[i][1] = blocks[i][0] = 0;
               }
            }
         }
      }

   }

   public static void drawFlames(Graphics g) {
      for(int i = 0; i < flames.length; ++i) {
         if(flames[i][0] > 0 && flames[i][1] > 0) {
            // flameFrames cycles 0 to 5: frames 0-2 show enemies[8] and frames 3-5 show
            // enemies[9], so one cycle takes six calls.
            if(flameFrames[i] < 3) {
               drawSprite(g, ScreenRenderer.spriteSheet, flames[i][0] - flameWidth / 2, flames[i][1] - flameHeight, enemies[8][0], enemies[8][1], flameWidth, flameHeight);
            } else if(flameFrames[i] < 6) {
               drawSprite(g, ScreenRenderer.spriteSheet, flames[i][0] - flameWidth / 2, flames[i][1] - flameHeight, enemies[9][0], enemies[9][1], flameWidth, flameHeight);
            }

            ++flameFrames[i];
            if(flameFrames[i] > 5) {
               flameFrames[i] = 0;
            }
         }
      }

   }

   public static void drawExit(Graphics g) {
      if(exitMarker[0][0] > 0 && exitMarker[0][1] > 0) {
         // The position is offset by the flame dimensions (7x8), not by the 7x7 size of
         // enemies[12].
         drawSprite(g, ScreenRenderer.spriteSheet, exitMarker[0][0] - flameWidth / 2, exitMarker[0][1] - flameHeight, enemies[12][0], enemies[12][1], enemies[12][2], enemies[12][3]);
      }

   }

   public static void drawShots(Graphics g) {
      // Each shotSprites row is held for two calls. For example, index 2 and index 3 both show row
      // 8.
      int[] frames = new int[]{7, 7, 8, 8, 9, 9, 10, 10};

      for(int i = 0; i < projectiles.length; ++i) {
         // The counter advances for every slot, active or not, and wraps from 7 back to 0.
         projectileFrames[i] = projectileFrames[i] < frames.length - 1?projectileFrames[i] + 1:0;
         if(projectiles[i][2] == 1 || projectiles[i][2] == 2) {
            drawSprite(g, ScreenRenderer.spriteSheet, projectiles[i][0] - projectileWidth / 2, projectiles[i][1] - projectileHeight, shotSprites[frames[projectileFrames[i]]][0], shotSprites[frames[projectileFrames[i]]][1], shotSprites[frames[projectileFrames[i]]][2], shotSprites[frames[projectileFrames[i]]][3]);
         }
      }

   }

   public static void drawBigEnemies(Graphics g) {
      // The three 8-pixel pieces are centred on x, so the left edge is x - 12.
      for(int i = 0; i < fallingEnemies.length; ++i) {
         if(inView(fallingEnemies[i][0], fallingEnemies[i][1], fallingWidth, fallingHeight)) {
            if(fallingEnemies[i][2] == 0 || fallingEnemies[i][2] == 1) {
               drawSprite(g, ScreenRenderer.spriteSheet, fallingEnemies[i][0] - fallingWidth * 3 / 2, fallingEnemies[i][1] - fallingHeight, enemies[0][0], enemies[0][1], fallingWidth, fallingHeight);
               drawSprite(g, ScreenRenderer.spriteSheet, fallingEnemies[i][0] - fallingWidth * 3 / 2 + fallingWidth, fallingEnemies[i][1] - fallingHeight, enemies[1][0], enemies[1][1], fallingWidth, fallingHeight);
               drawSprite(g, ScreenRenderer.spriteSheet, fallingEnemies[i][0] - fallingWidth * 3 / 2 + fallingWidth * 2, fallingEnemies[i][1] - fallingHeight, enemies[2][0], enemies[2][1], fallingWidth, fallingHeight);
            } else if(fallingEnemies[i][2] == 2 || fallingEnemies[i][2] == 3) {
               ++enemyAnimCounter;
               if(enemyAnimCounter % 2 == 0) {
                  // While landing, the left piece shifts 5 pixels left and the right piece 5
                  // pixels right and 5 down. The left piece also drops 5 when the object landed on
                  // an entity (state 2).
                  drawSprite(g, ScreenRenderer.spriteSheet, fallingEnemies[i][0] - fallingWidth * 3 / 2 - 5, fallingEnemies[i][1] - fallingHeight + (fallingEnemies[i][2] == 2?5:0), enemies[4][0], enemies[4][1], fallingWidth, fallingHeight);
                  drawSprite(g, ScreenRenderer.spriteSheet, fallingEnemies[i][0] - fallingWidth * 3 / 2 + fallingWidth, fallingEnemies[i][1] - fallingHeight, enemies[5][0], enemies[5][1], fallingWidth, fallingHeight);
                  drawSprite(g, ScreenRenderer.spriteSheet, fallingEnemies[i][0] - fallingWidth * 3 / 2 + fallingWidth * 2 + 5, fallingEnemies[i][1] - fallingHeight + 5, enemies[6][0], enemies[6][1], fallingWidth, fallingHeight);
               }

               if(enemyAnimCounter >= 4) {
                  enemyAnimCounter = 0;
                  fallingEnemies[i][2] = 0;
                  fallingEnemies[i][1] = fallingEnemies[i][0] = 0;
               }
            }
         }
      }

   }

   public static void drawTrail(Graphics g) {
      // Draws only segments 0 and 1 of the trail, in green.
      g.setColor(0, 153, 0);
      g.drawLine(trail[0], trail[1], trail[2], trail[3]);
      g.drawLine(trail[2], trail[3], trail[4], trail[5]);
   }

   public static void updateAimedShot(Graphics g) {
      // Screen y grows downward, so a positive dirY means up and is subtracted. probeX and probeY
      // are the probe point one step ahead of the current position.
      int probeX = shotDirX >= 0?shotPos[0] + shotSpeed:shotPos[0] - shotSpeed;
      int probeY = shotDirY >= 0?shotPos[1] - shotSpeed:shotPos[1] + shotSpeed;
      // Diagonal moves follow pathSegments and bounce at each stored end point. Straight moves
      // (one direction 0) advance until a grid cell at or below MapData.totalEnemies or the grid
      // edge stops them. The probe equals the position after the step along every nonzero axis.
      if(shotPos[2] == 1) {
         if(shotDirX != 0 && shotDirY != 0) {
            // Moves on while the shot's leading edge, one step ahead, is still short of the
            // segment end on both axes. For example, heading up-right at (10, 60) with size 4 and
            // speed 5 towards (40, 20): 10+4+5=19 is below 40 and 60-5=55 is above 20, so the shot
            // moves to (15, 55).
            if(shotDirX * (shotPos[0] + (shotDirX > 0?shotWidth:0) + shotDirX * shotSpeed) < shotDirX * pathSegments[moveIndex][2] && shotDirY * (shotPos[1] + (shotDirY < 0?shotHeight:0) - shotDirY * shotSpeed) > shotDirY * pathSegments[moveIndex][3]) {
               // When moving left, a cell just inside the probe whose value lies in the bonus
               // range above doorBase + enemyCount + enemyConfig removes the shot.
               if(shotDirX < 0 && grid[(probeY - 2) / cellHeight][(probeX + 2) / cellWidth] > MapData.doorBase + MapData.enemyCount + MapData.enemyConfig && grid[(probeY - 2) / cellHeight][(probeX + 2) / cellWidth] <= MapData.doorBase + MapData.enemyCount + MapData.enemyConfig + MapData.bonusEnemies) {
                  shotPos[2] = shotPos[1] = shotPos[0] = 0;
               } else {
                  shotPos[0] += shotDirX * shotSpeed;
                  shotPos[1] += -shotDirY * shotSpeed;
               }

               // An entity is hit if it exists, is not of type 4, 5 or 9, and has x strictly
               // inside the buffer width. The hit sets its type to 4 and direction to 0, lowers
               // frameDelay by 50, and ends the shot. This branch tests twice getSize() as the
               // entity's width.
               for(int baddie = 0; baddie < GameCanvas.entities.length; ++baddie) {
                  if(GameCanvas.entities[baddie] != null && GameCanvas.entities[baddie].type != 5 && GameCanvas.entities[baddie].type != 4 && GameCanvas.entities[baddie].type != 9 && GameCanvas.entities[baddie].x > 0 && GameCanvas.entities[baddie].x < bufferWidth && GameCanvas.intersects(GameCanvas.entities[baddie].x, GameCanvas.entities[baddie].y, GameCanvas.entities[baddie].getSize() * 2, GameCanvas.entities[baddie].getActionCode(), probeX, probeY, shotWidth, shotHeight)) {
                     GameCanvas.entities[baddie].type = 4;
                     GameCanvas.entities[baddie].direction = 0;
                     GameCanvas.entities[baddie].frameDelay -= 50;
                     shotPos[2] = 0;
                  }
               }
            } else {
               // The segment end has been reached, which is a bounce. bouncesUsed grows only up to
               // bounceCount.
               if(ScreenRenderer.countBounces && bouncesUsed < bounceCount) {
                  ++bouncesUsed;
               }

               if(moveIndex == 0 && bounceCount != 0) {
                  GameCanvas.addImpact(shotPos[0], shotPos[1]);
               }

               if(trailHitsSpecial) {
                  GameCanvas.addImpact(shotPos[0], shotPos[1]);
               }

               // Takes the post-bounce direction and the bounce point from the row just passed.
               ++moveIndex;
               shotDirX = pathSegments[moveIndex - 1][0];
               shotDirY = pathSegments[moveIndex - 1][1];
               // Aligns the leading edge with the bounce point. For example, with new direction
               // (-1, -1) at (40, 20) and height 4, the shot restarts at (40, 16).
               shotPos[0] = pathSegments[moveIndex - 1][2] - (shotDirX > 0?shotWidth:0);
               shotPos[1] = pathSegments[moveIndex - 1][3] - (shotDirY < 0?shotHeight:0);
               // The shot ends when the new direction has a zero component, which includes zeroed
               // rows, or after the third segment. Clearing pathSegments keeps a stale path from
               // being followed again.
               if(shotDirX == 0 || shotDirY == 0 || moveIndex > 2) {
                  shotPos[2] = shotPos[1] = shotPos[0] = 0;
                  moveIndex = 0;

                  for(int i = 0; i < pathSegments.length; ++i) {
                     for(int j = 0; j < pathSegments[0].length; ++j) {
                        pathSegments[i][j] = 0;
                     }
                  }
               }
            }
         } else {
            shotPos[0] += shotDirX * shotSpeed;
            shotPos[1] += -shotDirY * shotSpeed;
            probeX = shotDirX >= 0?shotPos[0]:shotPos[0];
            // When moving down, the probe is the bottom edge of the shot.
            probeY = shotDirY >= 0?shotPos[1]:shotPos[1] + shotHeight;
            // A probe outside the grid ends the shot and resets both bounce counters.
            if(probeY / cellHeight < grid.length && probeY / cellHeight >= 0 && probeX / cellWidth < grid[0].length && probeX / cellWidth >= 0) {
               // Cells at or below MapData.totalEnemies stop a straight shot, with an impact if it
               // is still on its first segment.
               if(grid[probeY / cellHeight][probeX / cellWidth] <= MapData.totalEnemies) {
                  if(moveIndex == 0) {
                     GameCanvas.addImpact(shotPos[0], shotPos[1]);
                  }

                  ++moveIndex;
                  if(shotDirX != 0 && shotDirY != 0 && moveIndex <= 2) {
                     shotDirX = moveIndex == 1?pathSegments[0][0]:pathSegments[1][0];
                     shotDirY = moveIndex == 1?pathSegments[0][1]:pathSegments[1][1];
                  } else {
                     shotPos[2] = 0;
                     moveIndex = 0;

                     for(int i = 0; i < pathSegments.length; ++i) {
                        for(int j = 0; j < pathSegments[0].length; ++j) {
                           pathSegments[i][j] = 0;
                        }
                     }
                  }
               } else {
                  for(int baddie = 0; baddie < GameCanvas.entities.length; ++baddie) {
                     // Same entity hit rule as the diagonal case, but here getSize() is used
                     // unscaled.
                     if(GameCanvas.entities[baddie] != null && GameCanvas.entities[baddie].type != 5 && GameCanvas.entities[baddie].type != 4 && GameCanvas.entities[baddie].type != 9 && GameCanvas.entities[baddie].x > 0 && GameCanvas.entities[baddie].x < bufferWidth && GameCanvas.intersects(GameCanvas.entities[baddie].x, GameCanvas.entities[baddie].y, GameCanvas.entities[baddie].getSize(), GameCanvas.entities[baddie].getActionCode(), probeX, probeY, shotWidth, shotHeight)) {
                        GameCanvas.entities[baddie].type = 4;
                        GameCanvas.entities[baddie].direction = 0;
                        GameCanvas.entities[baddie].frameDelay -= 50;
                        shotPos[2] = 0;
                     }
                  }
               }
            } else {
               shotPos[2] = 0;
               moveIndex = 0;
               bouncesUsed = 0;
               bounceCount = 0;
            }
         }

         // Drawing also sets shotSpeed and the hit size for the next call.
         drawAimedShot(g);
      } else {
         // With no shot in flight, the position, segment index and used bounces are reset.
         shotPos[2] = shotPos[1] = shotPos[0] = 0;
         moveIndex = 0;
         bouncesUsed = 0;
      }

   }

   public static void updateTrail(Entity entity, Graphics g) {
      // Only entities of type 8 or 9 get a trail. Any other type clears the direction and all
      // points.
      if(entity.type != 9 && entity.type != 8) {
         trailDirY = 0;
         trailDirX = 0;

         for(int i = 0; i < trail.length; ++i) {
            trail[i] = 0;
         }
      } else {
         // The walk runs only while the end x of segment 0 lies inside the view.
         if(trail[2] <= GameCanvas.viewWidth - 1 && trail[2] >= 0) {
            // The endpoint moves one pixel per step. trailSegment never exceeds 2 here, so the
            // 200-step cap bounds the walk.
            for(int tries = 0; tries < 200 && trailSegment < 3; ++tries) {
               // A cell value above MapData.totalEnemies lets the endpoint advance, unless it sits
               // on the view edge it is heading for or at y 0.
               if(grid[trail[trailSegment * 2 + 3] / cellHeight][trail[trailSegment * 2 + 2] / cellWidth] > MapData.totalEnemies && (trailDirX > 0?trail[trailSegment * 2 + 2] != GameCanvas.viewWidth - 1:trail[trailSegment * 2 + 2] != 0) && trail[trailSegment * 2 + 3] != 0) {
                  if((trailDirX >= 0?trail[trailSegment * 2 + 2] < GameCanvas.viewWidth - 1:trail[trailSegment * 2 + 2] > 0) && trail[trailSegment * 2 + 3] > 0) {
                     trail[trailSegment * 2 + 2] += trailDirX;
                     trail[trailSegment * 2 + 3] += -trailDirY;
                  }
               } else {
                  // The endpoint is blocked: bounce if the cell is at or below doorBase +
                  // enemyCount + enemyConfig.
                  if((trailDirX > 0?trail[trailSegment * 2 + 2] != GameCanvas.viewWidth - 1:trail[trailSegment * 2 + 2] != 0) && grid[trail[trailSegment * 2 + 3] / cellHeight][trail[trailSegment * 2 + 2] / cellWidth] <= MapData.enemyConfig + MapData.enemyCount + MapData.doorBase) {
                     // A column boundary that is not also a row boundary means a side wall, so X
                     // flips; otherwise Y flips. For example, moving up-right at x=24, y=50: 24%8
                     // is 0 and 51%8 is 3, so X flips. At y=47 instead, 48%8 is 0, so Y flips.
                     if((trailDirX > 0?trail[trailSegment * 2 + 2] % cellWidth == 0:(trail[trailSegment * 2 + 2] + 1) % cellWidth == 0) && (trailDirY > 0?(trail[trailSegment * 2 + 3] + 1) % cellHeight:trail[trailSegment * 2 + 3] % cellHeight) != 0 && trailDirY != 0) {
                        trailDirX = -trailDirX;
                     } else if(trailDirX != 0) {
                        trailDirY = -trailDirY;
                     }

                     if(trailSegment <= 1) {
                        // The next segment starts 2 pixels along the new diagonal, so it begins
                        // outside the wall. Its x is clamped to the view's right edge.
                        trail[(trailSegment + 1) * 2 + 2] = trail[trailSegment * 2 + 2] + (trailDirX != 0 && trailDirY != 0?2 * trailDirX:0);
                        trail[(trailSegment + 1) * 2 + 3] = trail[trailSegment * 2 + 3] + (trailDirY != 0 && trailDirX != 0?-2 * trailDirY:0);
                        if(trail[(trailSegment + 1) * 2 + 2] >= GameCanvas.viewWidth - 1) {
                           trail[(trailSegment + 1) * 2 + 2] = GameCanvas.viewWidth - 1;
                        }

                        // If that start point is still blocked, both directions are reversed and 4
                        // pixels are tried.
                        if(grid[trail[(trailSegment + 1) * 2 + 3] / cellHeight][trail[(trailSegment + 1) * 2 + 2] / cellWidth] <= MapData.enemyConfig + MapData.enemyCount + MapData.doorBase) {
                           trailDirX = -trailDirX;
                           trailDirY = -trailDirY;
                           trail[(trailSegment + 1) * 2 + 2] = trail[trailSegment * 2 + 2] + (trailDirX != 0 && trailDirY != 0?4 * trailDirX:0);
                           trail[(trailSegment + 1) * 2 + 3] = trail[trailSegment * 2 + 3] + (trailDirY != 0 && trailDirX != 0?-4 * trailDirY:0);
                        }

                        // If 4 pixels is also blocked, the directions are reversed back and the
                        // next segment starts on the bounce point itself.
                        if(grid[trail[(trailSegment + 1) * 2 + 3] / cellHeight][trail[(trailSegment + 1) * 2 + 2] / cellWidth] <= MapData.enemyConfig + MapData.enemyCount + MapData.doorBase) {
                           trailDirX = -trailDirX;
                           trailDirY = -trailDirY;
                           trail[(trailSegment + 1) * 2 + 2] = trail[trailSegment * 2 + 2];
                           trail[(trailSegment + 1) * 2 + 3] = trail[trailSegment * 2 + 3];
                        }
                     }
                  }

                  // Row s stores the post-bounce direction and the bounce point, which is the
                  // layout updateAimedShot reads.
                  pathSegments[trailSegment + 0][0] = trailDirX;
                  pathSegments[trailSegment + 0][1] = trailDirY;
                  pathSegments[trailSegment + 0][2] = trail[trailSegment * 2 + 2];
                  pathSegments[trailSegment + 0][3] = trail[trailSegment * 2 + 3];
                  // Only the first segment can set this flag, and only when its end tile falls in
                  // the range above doorBase + enemyCount + enemyConfig, up to and including that
                  // value plus bonusEnemies. The same range deactivates the shot in updateAimedShot
                  // when moving left.
                  if(grid[trail[trailSegment * 2 + 3] / cellHeight][trail[trailSegment * 2 + 2] / cellWidth] > MapData.enemyConfig + MapData.enemyCount + MapData.doorBase && grid[trail[trailSegment * 2 + 3] / cellHeight][trail[trailSegment * 2 + 2] / cellWidth] <= MapData.enemyConfig + MapData.enemyCount + MapData.doorBase + MapData.bonusEnemies && trailSegment == 0) {
                     trailHitsSpecial = true;
                  }

                  // The walk moves to the next segment only from segments 0 and 1, and only when
                  // the endpoint is strictly inside the view horizontally, not at y 0, and on a
                  // blocking cell.
                  if(trailSegment < 2 && pathSegments[trailSegment + 0][2] > 0 && pathSegments[trailSegment + 0][2] < GameCanvas.viewWidth - 1 && pathSegments[trailSegment + 0][3] != 0 && grid[trail[trailSegment * 2 + 3] / cellHeight][trail[trailSegment * 2 + 2] / cellWidth] <= MapData.enemyConfig + MapData.enemyCount + MapData.doorBase) {
                     ++trailSegment;
                  }

                  // With a single segment, the coordinates of later rows are zeroed so
                  // updateAimedShot cannot follow a leftover path.
                  if(trailSegment == 0) {
                     pathSegments[1][2] = 0;
                     pathSegments[1][3] = 0;
                     pathSegments[2][2] = 0;
                     pathSegments[2][3] = 0;
                  }

                  // Number of bounces found, which caps bouncesUsed in updateAimedShot.
                  bounceCount = trailSegment;
               }
            }
         }

         // The next call restarts from segment 0, whose stored end point is kept.
         trailSegment = 0;
         drawTrail(g);
      }

   }

   public static void updateMines(Entity entity, Graphics g) {
      for(int i = 0; i < blocks.length; ++i) {
         // For each occupied slot: a resting mine hit by the shot starts falling and ends the
         // shot. A falling mine drops blockFallSpeed per call and lands on the given entity, a
         // tile, or another entity.
         if(blocks[i][0] != 0 && blocks[i][1] != 0) {
            if(blocks[i][2] == 0) {
               if(GameCanvas.intersects(shotPos[0], shotPos[1], shotWidth, shotHeight, blocks[i][0], blocks[i][1], enemies[10][2], enemies[10][3])) {
                  shotPos[2] = 0;
                  blocks[i][2] = 1;
               }
            } else if(blocks[i][2] == 1) {
               // The tile lookup is taken one step below the current position, before the move, so
               // a tile landing can snap to the top of the row it finds.
               int[] hit = GameCanvas.findTile(blocks[i][0], blocks[i][1] + blockFallSpeed, enemies[11][2], enemies[11][3], 0);
               blocks[i][1] += blockFallSpeed;
               if(GameCanvas.intersects(blocks[i][0], blocks[i][1], enemies[10][2], enemies[10][3], entity.x, entity.y, entity.getSize(), entity.getActionCode())) {
                  // Landing on the given entity puts the mine at entity.y - getActionCode() and
                  // sets the entity's type to 25.
                  blocks[i][1] = entity.y - entity.getActionCode();
                  blocks[i][2] = 2;
                  entity.type = 25;
                  GameCanvas.addImpact(blocks[i][0], blocks[i][1]);
               } else if(GameCanvas.hitsTile(blocks[i][0], blocks[i][1], enemies[11][2], enemies[11][3], 0)) {
                  // Snaps the mine to the top of the tile row that findTile returned.
                  blocks[i][1] = hit[0] * cellHeight;
                  blocks[i][2] = 2;
                  GameCanvas.addImpact(blocks[i][0], blocks[i][1]);
               } else {
                  for(int baddie = 0; baddie < GameCanvas.entities.length; ++baddie) {
                     // Any entity other than type 5 that the mine touches becomes type 6 and
                     // stops.
                     if(GameCanvas.entities[baddie] != null && GameCanvas.entities[baddie].type != 5 && GameCanvas.intersects(GameCanvas.entities[baddie].x, GameCanvas.entities[baddie].y, GameCanvas.entities[baddie].getSize(), GameCanvas.entities[baddie].getActionCode(), blocks[i][0], blocks[i][1], enemies[10][2], enemies[10][3])) {
                        blocks[i][1] = GameCanvas.entities[baddie].y - GameCanvas.entities[baddie].getActionCode();
                        blocks[i][2] = 2;
                        GameCanvas.entities[baddie].type = 6;
                        GameCanvas.entities[baddie].direction = 0;
                        GameCanvas.addImpact(blocks[i][0], blocks[i][1]);
                     }
                  }
               }
            }
         }
      }

      drawMines(g);
   }

   public static void updateBigEnemies(Entity baddie, Graphics g) {
      int hitX;
      // hitX and hitY are the shot's leading point one step ahead. For example, moving right from
      // x=20 with speed 5 and width 4 gives hitX=29; moving up from y=40 gives hitY=35.
      if(shotDirX > 0) {
         hitX = shotPos[0] + shotSpeed + shotWidth;
      } else if(shotDirX < 0) {
         hitX = shotPos[0] - shotSpeed - shotWidth;
      } else {
         hitX = shotPos[0];
      }

      int hitY;
      if(shotDirY > 0) {
         hitY = shotPos[1] - shotSpeed;
      } else if(shotDirY < 0) {
         hitY = shotPos[1] + shotSpeed + shotHeight;
      } else {
         hitY = shotPos[1] + shotHeight;
      }

      for(int i = 0; i < fallingEnemies.length; ++i) {
         if(fallingEnemies[i][0] != 0 && fallingEnemies[i][1] != 0) {
            if(fallingEnemies[i][2] == 0) {
               // The shot is tested against the object's full three-piece width of 24 pixels.
               if(GameCanvas.intersects(hitX, hitY, shotWidth, shotHeight, fallingEnemies[i][0], fallingEnemies[i][1], fallingWidth * 3, fallingHeight)) {
                  shotPos[2] = 0;
                  fallingEnemies[i][2] = 1;
               }
            } else if(fallingEnemies[i][2] == 1) {
               // The tile lookup is centred half a piece to the right and taken one fall step
               // below the current position.
               int[] hit = GameCanvas.findTile(fallingEnemies[i][0] + fallingWidth / 2, fallingEnemies[i][1] + fallingSpeed, fallingWidth * 3, fallingHeight, 0);
               fallingEnemies[i][1] += fallingSpeed;
               // Landing on the given entity sets the entity's type to 25 and the object's state
               // to 2. A tile landing sets state 3 and snaps to the top of the tile row.
               if(GameCanvas.intersects(fallingEnemies[i][0], fallingEnemies[i][1], fallingWidth * 3, fallingHeight, baddie.x, baddie.y, baddie.getSize(), baddie.getActionCode())) {
                  fallingEnemies[i][1] = baddie.y - baddie.getActionCode();
                  fallingEnemies[i][2] = 2;
                  baddie.type = 25;
                  GameCanvas.addImpact(fallingEnemies[i][0], fallingEnemies[i][1]);
               } else if(GameCanvas.hitsTile(fallingEnemies[i][0] + fallingWidth / 2, fallingEnemies[i][1], fallingWidth * 3, fallingHeight, 0)) {
                  fallingEnemies[i][1] = hit[0] * cellHeight;
                  fallingEnemies[i][2] = 3;
                  GameCanvas.addImpact(fallingEnemies[i][0], fallingEnemies[i][1]);
               }

               for(int j = 0; j < GameCanvas.entities.length; ++j) {
                  // Every entity other than type 5 under the object is killed: it becomes type 5
                  // and killCount grows. Entity j pairs with mapEnemies row j because spawnEnemies
                  // initialised it from that row.
                  if(GameCanvas.entities[j] != null && GameCanvas.entities[j].type != 5 && GameCanvas.intersects(GameCanvas.entities[j].x, GameCanvas.entities[j].y, GameCanvas.entities[j].getSize(), GameCanvas.entities[j].getActionCode(), fallingEnemies[i][0], fallingEnemies[i][1], fallingWidth * 3, fallingHeight)) {
                     fallingEnemies[i][1] = GameCanvas.entities[j].y - GameCanvas.entities[j].getActionCode() + 2;
                     fallingEnemies[i][2] = 2;
                     GameCanvas.entities[j].type = 5;
                     GameCanvas.entities[j].direction = 0;
                     // Setting the source coordinates to -1 keeps collectVisible from placing this
                     // enemy again. Its screen position becomes negative, which fails the check
                     // that requires a value above 0.
                     MapData.enemies[mapEnemies[j][7]][1] = -1;
                     MapData.enemies[mapEnemies[j][7]][2] = -1;
                     ++GameCanvas.killCount;
                     GameCanvas.addImpact(fallingEnemies[i][0], fallingEnemies[i][1]);
                  }
               }
            }

            drawBigEnemies(g);
         }
      }

   }

   public static void updateShots(Entity baddie, Graphics g) {
      for(int i = 0; i < projectiles.length; ++i) {
         if(projectiles[i][2] == 1 || projectiles[i][2] == 2) {
            // The tile lookup happens before the horizontal move. Its last argument is 2 for
            // left-moving projectiles and 1 for right-moving ones.
            int[] hit = GameCanvas.findTile(projectiles[i][0], projectiles[i][1] + projectileSpeed, projectileWidth, projectileHeight, projectiles[i][2] == 1?2:1);
            projectiles[i][0] += projectiles[i][2] == 1?-projectileSpeed:projectileSpeed;
            // A hit counts only while frameDelay is positive and the entity's type is not in the
            // excluded list.
            if(GameCanvas.intersects(projectiles[i][0], projectiles[i][1], projectileWidth, projectileHeight, baddie.x, baddie.y, baddie.getSize(), baddie.getActionCode()) && baddie.type != 26 && baddie.type != 10 && baddie.type != 32 && baddie.type != 21 && baddie.type != 22 && baddie.type != 33 && baddie.type != 31 && baddie.type != 23 && baddie.type != 24 && baddie.type != 16 && baddie.type != 34 && baddie.frameDelay > 0) {
               projectiles[i][0] = 0;
               projectiles[i][1] = 0;
               projectiles[i][2] = 0;
               // Entities of type 1, 3, 9, 18 or 20 become type 22. Type 5 becomes 11 and shifts
               // half its size towards its facing side. Every other type becomes 21.
               if(baddie.type != 1 && baddie.type != 20 && baddie.type != 9 && baddie.type != 3 && baddie.type != 18) {
                  if(baddie.type == 5) {
                     baddie.type = 11;
                     if(baddie.mirrored) {
                        baddie.x += baddie.getSize() / 2;
                     } else {
                        baddie.x -= baddie.getSize() / 2;
                     }
                  } else {
                     baddie.type = 21;
                  }
               } else {
                  baddie.type = 22;
               }

               baddie.frameDelay -= 50;
               baddie.direction = 0;
            } else if(GameCanvas.hitsTile(projectiles[i][0] + (projectiles[i][2] == 1?-projectileSpeed:projectileSpeed), projectiles[i][1], projectileWidth, projectileHeight, projectiles[i][2] == 1?2:1)) {
               // The projectile stops against the tile column. For example, moving right into
               // column 5 with width 6 puts x at 40-3=37, so the sprite spans 34 to 40. Moving
               // left into column 5 puts x at 51, with its left edge at 48.
               projectiles[i][0] = projectiles[i][2] == 1?(hit[1] + 1) * cellWidth + projectileWidth / 2:hit[1] * cellWidth - projectileWidth / 2;
               projectiles[i][2] = 0;
            } else if(!inView(projectiles[i][0], projectiles[i][1], projectileWidth, projectileHeight)) {
               projectiles[i][0] = 0;
               projectiles[i][1] = 0;
               projectiles[i][2] = 0;
            }
         }
      }

      drawShots(g);
   }

   public static void placeAt(int[] pos, int[] base, int w, int h) {
      // Converts a bottom-centre anchor into a top-left corner. For example, base (50, 100) with
      // size 12x24 gives (44, 76). The base array may be the same array as pos.
      pos[0] = base[0] - w / 2;
      pos[1] = base[1] - h;
   }

   public static void drawSprites(Graphics g) {
      int[] pos = new int[2];

      int i;
      for(i = 0; i < mapItems.length; ++i) {
         // Item kinds from 11 upward are drawn one pixel higher.
         if(mapItems[i][2] <= 16 && mapItems[i][0] > 0) {
            pos[0] = mapItems[i][0];
            pos[1] = mapItems[i][1];
            placeAt(pos, mapItems[i], sprites[5 + mapItems[i][2]][2], sprites[5 + mapItems[i][2]][3]);
            if(mapItems[i][2] < 11) {
               drawSprite(g, ScreenRenderer.spriteSheet, pos[0], pos[1], sprites[5 + mapItems[i][2]][0], sprites[5 + mapItems[i][2]][1], sprites[5 + mapItems[i][2]][2], sprites[5 + mapItems[i][2]][3]);
            } else {
               drawSprite(g, ScreenRenderer.spriteSheet, pos[0], pos[1] - 1, sprites[5 + mapItems[i][2]][0], sprites[5 + mapItems[i][2]][1], sprites[5 + mapItems[i][2]][2], sprites[5 + mapItems[i][2]][3]);
            }
         }
      }

      int j;
      for(i = 0; i < mapExits.length; ++i) {
         if(mapExits[i][0] > 0) {
            pos[0] = mapExits[i][0];
            pos[1] = mapExits[i][1];
            placeAt(pos, mapExits[i], sprites[0][2], sprites[0][3]);
            drawSprite(g, ScreenRenderer.spriteSheet, pos[0], pos[1], sprites[0][0], sprites[0][1], sprites[0][2], sprites[0][3]);
         }
      }

      for(i = 0; i < mapPickups.length; ++i) {
         if(mapPickups[i][0] > 0) {
            pos[0] = mapPickups[i][0];
            pos[1] = mapPickups[i][1];
            placeAt(pos, mapPickups[i], sprites[1][2], sprites[1][3]);
            drawSprite(g, ScreenRenderer.spriteSheet, pos[0], pos[1], sprites[1][0], sprites[1][1], sprites[1][2], sprites[1][3]);
         }
      }

      for(i = 0; i < mapSpawns.length; ++i) {
         if(mapSpawns[i][0] > 0) {
            pos[0] = mapSpawns[i][0];
            pos[1] = mapSpawns[i][1];
            placeAt(pos, mapSpawns[i], sprites[2][2], sprites[2][3]);
            drawSprite(g, ScreenRenderer.spriteSheet, pos[0], pos[1], sprites[2][0], sprites[2][1], sprites[2][2], sprites[2][3]);
         }
      }

      for(i = 0; i < mapHazards.length; ++i) {
         if(mapHazards[i][0] > 0) {
            for(j = 0; j < hazardSegments; ++j) {
               pos[0] = mapHazards[i][0];
               // Each hazard stacks hazardSegments copies of sprites[5] upward from its base, one
               // sprite height apart.
               pos[1] = mapHazards[i][1] - j * sprites[5][3];
               placeAt(pos, pos, sprites[5][2], sprites[5][3]);
               drawSprite(g, ScreenRenderer.spriteSheet, pos[0], pos[1], sprites[5][0], sprites[5][1], sprites[5][2], sprites[5][3]);
            }
         }
      }

      for(i = 0; i < mapSwitches.length; ++i) {
         if(mapSwitches[i][0] > 0) {
            // A second x left of the first draws the chain leftward. Each link steps 8 pixels left
            // and up; with the first post at (100, 90), link 0 is at (81, 66).
            if(mapSwitches[i][2] < mapSwitches[i][0]) {
               pos[0] = mapSwitches[i][0] - 8;
               pos[1] = mapSwitches[i][1] - sprites[4][3];
               pos[0] -= 3;
               drawSprite(g, ScreenRenderer.spriteSheet, pos[0], pos[1], sprites[4][0], sprites[4][1], sprites[4][2], sprites[4][3]);
               pos[0] = mapSwitches[i][2] - 4;
               pos[1] = mapSwitches[i][3] - sprites[4][3];
               pos[0] -= 3;
               drawSprite(g, ScreenRenderer.spriteSheet, pos[0], pos[1], sprites[4][0], sprites[4][1], sprites[4][2], sprites[4][3]);

               for(j = 0; j < switchSegments; ++j) {
                  pos[0] = mapSwitches[i][0] - (j + 1) * sprites[3][2] - 8;
                  pos[1] = mapSwitches[i][1] - (j + 3) * sprites[3][2];
                  pos[0] -= 3;
                  drawSprite(g, ScreenRenderer.spriteSheet, pos[0], pos[1], sprites[3][0], sprites[3][1], sprites[3][2], sprites[3][3]);
               }
            } else {
               pos[0] = mapSwitches[i][0] - 4;
               pos[1] = mapSwitches[i][1] - sprites[4][3];
               pos[0] += 3;
               drawSprite(g, ScreenRenderer.spriteSheet, pos[0], pos[1], sprites[4][0], sprites[4][1], sprites[4][2], sprites[4][3]);
               pos[0] = mapSwitches[i][2] - 8;
               pos[1] = mapSwitches[i][3] - sprites[4][3];
               pos[0] += 3;
               drawSprite(g, ScreenRenderer.spriteSheet, pos[0], pos[1], sprites[4][0], sprites[4][1], sprites[4][2], sprites[4][3]);

               for(j = 0; j < switchSegments; ++j) {
                  pos[0] = mapSwitches[i][0] + j * sprites[3][2] + 2;
                  pos[1] = mapSwitches[i][1] - (j + 3) * sprites[3][2];
                  pos[0] += 3;
                  // Rightward links go through drawTiledSprite, which draws the link mirrored.
                  drawTiledSprite(g, ScreenRenderer.spriteSheet, pos[0], pos[1], sprites[3][0], sprites[3][1], sprites[3][2], sprites[3][3]);
               }
            }
         }
      }

      // The world marker is drawn only in the matching world and only while its screen point lies
      // strictly inside the buffer. It is offset by -4 and -7 from that point.
      if(GameCanvas.currentWorld[0] == MapData.worldIndex && worldToScreen(MapData.worldX, MapData.worldY)[0] > 0 && worldToScreen(MapData.worldX, MapData.worldY)[0] < bufferWidth && worldToScreen(MapData.worldX, MapData.worldY)[1] > 0 && worldToScreen(MapData.worldX, MapData.worldY)[1] < bufferHeight) {
         drawSprite(g, ScreenRenderer.spriteSheet, worldToScreen(MapData.worldX, MapData.worldY)[0] - 4, worldToScreen(MapData.worldX, MapData.worldY)[1] - 7, sprites[22][0], sprites[22][1], sprites[22][2], sprites[22][3]);
      }

   }

   public static void drawSprite(Graphics g, Image sheet, int x, int y, int u, int v, int w, int h) {
      int clipX = g.getClipWidth();
      int clipY = g.getClipHeight();
      // Clips to the destination rectangle and shifts the whole sheet so that (u, v) lands on (x,
      // y). Anchor 0 counts as Graphics.TOP | Graphics.LEFT. The clip is then reset to the full
      // 176x208 area.
      g.setClip(x, y, w, h);
      g.clipRect(x, y, w, h);
      g.drawImage(sheet, x - u, y - v, 0);
      g.setClip(0, 0, 176, 208);
   }

   public static void drawTiledSprite(Graphics g, Image tile, int x, int y, int u, int v, int w, int h) {
      int clipX = g.getClipWidth();
      int clipY = g.getClipHeight();

      // Draws one-pixel columns so that column i shows source column u + w - 1 - i, which mirrors
      // the sprite horizontally. With w=8, column 0 shows u+7. The clip is then reset to a
      // rectangle at the origin with the starting clip's size.
      for(int i = 0; i < w; ++i) {
         g.setClip(x + i, y, 1, h);
         g.drawImage(tile, x + i - u - w + i + 1, y - v, 0);
      }

      g.setClip(0, 0, clipX, clipY);
   }

   public static void scrollToTile(int tile) {
      // Tiles run left to right in rows of the image. In a 64-pixel-wide image there are 8 tiles
      // per row, so tile 10 sits at (16, 8).
      int tilesPerRow = tileImage.getWidth() / cellWidth;
      int srcX = tile % tilesPerRow * cellWidth;
      int srcY = tile / tilesPerRow * cellHeight;
      offsetX = srcX;
      offsetY = srcY;
   }

   public static int[] worldToScreen(int x, int y) {
      // For example, with origin (16, 13), world point (150, 120) maps to screen point (22, 16).
      // screenToWorld reverses this.
      int[] res = new int[2];
      res[0] = viewOrigin[0] * cellWidth;
      res[1] = viewOrigin[1] * cellHeight;
      res[0] = x - res[0];
      res[1] = y - res[1];
      return res;
   }

   public static int[] screenToWorld(int x, int y) {
      int[] res = new int[2];
      res[0] = viewOrigin[0] * cellWidth;
      res[1] = viewOrigin[1] * cellHeight;
      res[0] = x + res[0];
      res[1] = y + res[1];
      return res;
   }

   public static void resetLevel() {
      // Moves the marker to -99, off screen, and hides it before the level is rebuilt.
      GameCanvas.markerVisible = false;
      GameCanvas.markerX = GameCanvas.markerY = -99;
      clearLevel();
      loadLevel();
   }

   public static void loadLevel() {
      int tx = viewOrigin[0];
      int ty = viewOrigin[1];
      // Loads only when the origin lies inside the map's tile range.
      if(tx >= 0 && tx <= MapData.mapWidth && ty >= 0 && ty <= MapData.mapHeight) {
         for(int i = 0; i < grid.length; ++i) {
            for(int j = 0; j < grid[0].length; ++j) {
               // Reads MapData.tiles as [world][row][column].
               int tile = MapData.tiles[GameCanvas.currentWorld[0]][ty][tx];
               grid[i][j] = tile;
               ++tx;
            }

            ++ty;
            tx = viewOrigin[0];
         }

         // Every list is rebuilt from MapData for the current world and view. This relies on
         // clearLevel having zeroed rows that stay unfilled.
         collectVisible(1, mapPickups, MapData.pickups);
         collectVisible(1, mapSpawns, MapData.spawns);
         collectVisible(2, mapSwitches, MapData.switches);
         collectVisible(2, mapHazards, MapData.hazards);
         collectVisible(1, mapExits, MapData.exits);
         collectVisible(1, blocks, MapData.blocks);
         collectVisible(1, fallingEnemies, MapData.bonusItems);
         collectVisible(1, flames, MapData.platforms);
         collectVisible(1, mapItems, MapData.decorations);
         collectVisible(1, mapBookSlots, MapData.bookSlots);
         collectVisible(1, exitMarker, MapData.pages);
         spawnEnemies();
         // The tiles are drawn into the buffer once here, not every frame.
         drawTileMap(bufferGraphics);
         if(GameCanvas.hero.screenChanged) {
            GameCanvas.hero.screenChanged = false;
            GameCanvas.hero.type = 0;
         }

      }
   }

   public static void clearLevel() {
      // Resets every grid row to tile 1 except the bottom row, which gets tile 0.
      for(int i = 0; i < grid.length; ++i) {
         for(int j = 0; j < grid[0].length; ++j) {
            if(i == grid.length - 1) {
               grid[i][j] = 0;
            } else {
               grid[i][j] = 1;
            }
         }
      }

      clearArray(mapPickups);
      clearArray(mapSpawns);
      clearArray(mapSwitches);
      clearArray(mapHazards);
      clearArray(projectiles);
      clearArray(fallingEnemies);
      clearArray(blocks);
      clearArray(flames);
      clearArray(mapExits);
      clearArray(mapItems);
      clearArray(mapBookSlots);
      clearArray(exitMarker);
      clearArray(mapEnemies);

      for(int i = 0; i < shotPos.length; ++i) {
         shotPos[i] = 0;
      }

      // Also leaves no shot in flight and closes the exit.
      GameCanvas.exitOpen = false;
   }

   public static void clearArray(int[][] array) {
      for(int i = 0; i < array.length; ++i) {
         // Uses the width of row 0 for every row, so all rows must have the same width.
         for(int j = 0; j < array[0].length; ++j) {
            array[i][j] = 0;
         }
      }

   }

   public static int collectVisible(int pairs, int[][] output, int[][] data) {
      // Copies each data row of the current world that has at least one point strictly inside the
      // buffer. Every point is converted to screen space, then the remaining columns follow,
      // shifted left by one to drop the world index. For example, with one pair and view origin
      // (32, 0), the row {w, 300, 80, 7, 9} becomes {44, 80, 7, 9}.
      int count = 0;

      for(int i = 0; i < data.length; ++i) {
         if(data[i][0] == GameCanvas.currentWorld[0]) {
            for(int j = 0; j < pairs; ++j) {
               int[] pos = worldToScreen(data[i][j * 2 + 1], data[i][j * 2 + 2]);
               // There is no check against output.length, so visible rows must not outnumber the
               // output rows.
               if(pos[0] > 0 && pos[0] < bufferWidth && pos[1] > 0 && pos[1] < bufferHeight) {
                  for(int k = 0; k < pairs; ++k) {
                     int[] point = worldToScreen(data[i][k * 2 + 1], data[i][k * 2 + 2]);
                     output[count][k * 2] = point[0];
                     output[count][k * 2 + 1] = point[1];
                  }

                  for(int k = pairs * 2 + 1; k < data[0].length; ++k) {
                     output[count][k - 1] = data[i][k];
                  }

                  ++count;
                  // Stops after the first visible point so a row is copied only once.
                  break;
               }
            }
         }
      }

      return count;
   }

   public static void spawnEnemies() {
      // All five mapEnemies rows are used, so GameCanvas.entities needs at least five non-null
      // entries. Unfilled rows leave their entity at (0, 0).
      collectVisible(1, mapEnemies, MapData.enemies);

      for(int i = 0; i < mapEnemies.length; ++i) {
         // Passes mapEnemies columns 0 and 1 as the position and column 4 as a setting. Column 3
         // being positive gives true for the boolean.
         GameCanvas.entities[i].init(mapEnemies[i][0], mapEnemies[i][1], 0, 0, mapEnemies[i][4], mapEnemies[i][3] > 0, false);
      }

   }

   public static boolean inView(int x, int y, int w, int h) {
      // Allows x within half the width beyond either side. For example, a width of 8 allows x from
      // -3 to viewWidth+3, and y from 1 to viewHeight+h-1.
      return x < GameCanvas.viewWidth + w / 2 && x > 0 - w / 2 && y < GameCanvas.viewHeight + h && y > 0;
   }

   public static void updateMode(Entity e) {
      // Entity types 11 and 29 give pose 11, type 3 gives 1, and types 14 and 15 give 13 with y
      // moved 4 pixels down. Any other type gives 0.
      if(e.type == 29) {
         pose = 11;
         poseX = e.x;
         poseY = e.y;
      } else if(e.type != 14 && e.type != 15) {
         if(e.type == 11) {
            pose = 11;
            poseX = e.x;
            poseY = e.y;
         } else if(e.type == 3) {
            pose = 1;
            poseX = e.x;
            poseY = e.y;
         } else {
            pose = 0;
            poseX = e.x;
            poseY = e.y;
         }
      } else {
         pose = 13;
         poseX = e.x;
         poseY = e.y + 4;
      }

      poseMirrored = e.mirrored;
   }
}
