/*
 * Holds the static state of the play field and draws it: a 13 by 11 grid of tile ids copied from
 * MapData for the current view, the image sheets, and small fixed-size slot arrays for the objects
 * on screen. resetLevel clears every slot and then loadLevelTiles fills the grid, copies each
 * object whose map position lies on screen into its slot through collectSpawns, resets the enemies
 * and paints the tiles into bufferImage. Each frame the update methods move the shot, fireballs
 * and falling blocks, test them against the player actor and GameCanvas.enemies, and then draw
 * onto GameCanvas.backGraphics. The shot follows the bounce points that updatePath records in
 * pathPoints. World and screen pixels differ by mapOrigin, which is counted in tiles.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameField {
    /**
     * Tile column and row of the view's top-left corner in the stage map. worldToScreen and
     * screenToWorld scale it by the tile size, so an origin of {2, 1} shifts positions by 32 and
     * 16 pixels.
     */
    public static int[] mapOrigin = new int[2];
    /**
     * Screen size in pixels, used by collectSpawns to keep only positions strictly inside the
     * screen and by the shot to skip enemies outside the horizontal range.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 220;
    /**
     * Off-screen image the size of the screen; loadLevelTiles paints the tile grid into it through
     * bufferGraphics, and drawBuffer copies it to a target graphics.
     */
    public static Image bufferImage = Image.createImage(screenWidth, screenHeight);
    static Graphics bufferGraphics = bufferImage.getGraphics();
    /**
     * Tile sheet laid out in rows of tileWidth by tileHeight cells; setTileOffset derives the
     * column count from its width.
     */
    public static Image tileImage;
    /**
     * Scratch outputs of setTileOffset, read by drawTileMap straight after each call; they hold
     * the pixel position of the last tile looked up in the sheet.
     */
    public static int tileOffsetX = 0;
    public static int tileOffsetY = 0;
    /**
     * Tile size in pixels. Every pixel-to-cell conversion in this class divides by these values,
     * so a pixel at x 40 lies in column 2.
     */
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    /**
     * Tile ids indexed [row][column]: 13 rows and 11 columns, so 11 columns of 16 pixels match the
     * 176-pixel screen width. Ids are compared against sums of the MapData range limits to decide
     * how the shot, path and fireballs react.
     */
    public static int[][] tileMap = new int[13][11];
    /**
     * Sheets for map objects and, from entry 16 of spriteRects on, the later bonus item states.
     */
    public static Image fgImage;
    public static Image npcImage;

    /**
     * Each image is loaded only while its field is still null, so repeated calls reuse what is
     * loaded; npcImage is loaded together with fgImage, whenever fgImage was null. An IOException
     * prints its trace, skips the loads after it and leaves GameCanvas.alertMode unchanged.
     */
    public static final void loadImages() {
        try {
            if (spriteImage == null) {
                spriteImage = Image.createImage("/item.png");
            }
            if (itemImage == null) {
                itemImage = Image.createImage("/item1.png");
            }
            if (fgImage == null) {
                fgImage = Image.createImage("/fg.png");
                npcImage = Image.createImage("/npc.png");

            }
            GameCanvas.alertMode = false;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies the whole off-screen buffer to the target with its top-left corner at the origin.
     */
    public static final void drawBuffer(Graphics g) {
        g.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * The old sheet reference is dropped and a collection requested before the new one is decoded,
     * so the old image can be reclaimed first. If loading fails, tileImage stays null.
     */
    public static final void loadTileImage(String tileImagePath) {
        if (tileImage != null) {
            tileImage = null;
            System.gc();
        }


        try {
            tileImage = Image.createImage(tileImagePath);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Draws every cell of tileMap by clipping to the cell and drawing the whole tile sheet shifted
     * so the cell's tile lands inside the clip. Example: tile offset (32, 16) at column 2, row 1
     * draws the sheet at (0, baseY), so the clip shows sheet pixels 32 to 47 by 16 to 31.
     */
    public static final void drawTileMap(Graphics g) {
        int baseY = 0;
        if (StageView.drawingMap) {
            // While StageView.drawingMap is set, the grid is drawn lower by GameCanvas.viewHeight
            // minus 198 pixels.
            baseY = (GameCanvas.viewHeight - 198);
        }
        try {
            for (int y = 0; y < tileMap.length; y++) {
                for (int x = 0; x < tileMap[0].length; x++) {
                    g.setClip(x * tileWidth, y * tileHeight + baseY,
                            tileWidth, tileHeight);
                    g.clipRect(x * tileWidth, y * tileHeight + baseY,
                            tileWidth, tileHeight);
                    // Must run before drawImage, since it writes the shared tileOffsetX and
                    // tileOffsetY that the draw reads.
                    setTileOffset(tileMap[y][x]);
                    g.drawImage(tileImage,
                            x * tileWidth - tileOffsetX, y * tileHeight - tileOffsetY + baseY,
                            Graphics.LEFT | Graphics.TOP);
                }
            }
        } catch (Exception e) {
            // A failure, such as a null tileImage, ends the whole loop, so the remaining cells are
            // not drawn and the clip stays on the last cell set.
            e.printStackTrace();
        }
    }

    public static Image spriteImage;

    /**
     * Only delegates to drawMapObjects, which draws the bonus items, keys, walls, doors, ladders,
     * arrows and exit.
     */
    public static final void drawSprites(Graphics g) {

        drawMapObjects(g);
    }

    /**
     * Entries are {x, y, width, height} in fg.png or npc.png. drawMapObjects uses entries 5 to 19
     * for item states and entry 20 for the exit.
     */
    private static int[][] spriteRects = {
        {0, 48, 25, 32},//keyj
        {0, 0, 24, 48},//wallj
        {24, 0, 23, 47},//doorj
        {49, 0, 16, 57},//arrowj
        {65, 0, 12, 32},//arrowtail
        {49, 57, 16, 16},//ladderj
        {65, 32, 32, 24},
        {25, 47, 24, 33},
        {48, 79, 10, 33},
        {0, 80, 48, 32},
        {58, 96, 13, 11},
        {58, 80, 7, 16},
        {81, 56, 16, 32},
        {65, 56, 16, 32},
        {77, 0, 16, 32},
        {65, 88, 7, 7},
        {0, 0, 12, 40},
        {13, 0, 19, 40},
        {33, 0, 13, 40},
        {46, 0, 10, 40},
        {72, 88, 16, 16},
    };

    /**
     * Draws only while shotState[2] is 1. Each direction picks a frame and also sets the size
     * and step that updateShot uses: straight moves step 13 and diagonals step 7. A direction
     * not listed keeps frame 0 and the previous size and step. The frame's source x is frame *
     * shotWidth, so frame 3 at width 6 starts at 18.
     */
    public static final void drawShot(Graphics g) {
        // Frame 0 is the default, so a direction matching no branch draws the first frame.
        int frame = 0;

        if (shotState[2] == 1) {
            // Straight up, dirY 1, is the only vertical direction listed, and it is the only one
            // drawn 4 wide by 6 tall.
            if (shotDirX == 0 && shotDirY == 1) {
                frame = 0;
                shotWidth = 4;
                shotHeight = 6;
                shotStep = 13;
            } else if (shotDirX == 1
                    && shotDirY == 1) {
                frame = 1;
                shotWidth = 6;
                shotHeight = 4;
                shotStep = 7;
            } else if (shotDirX == 1
                    && shotDirY == 0) {
                frame = 2;
                shotWidth = 6;
                shotHeight = 4;
                shotStep = 13;
            } else if (shotDirX == 1
                    && shotDirY == -1) {
                frame = 3;
                shotWidth = 6;
                shotHeight = 4;
                shotStep = 7;
            } else if (shotDirX == -1
                    && shotDirY == -1) {
                frame = 4;
                shotWidth = 6;
                shotHeight = 4;
                shotStep = 7;
            } else if (shotDirX == -1
                    && shotDirY == 0) {
                frame = 5;
                shotWidth = 6;
                shotHeight = 4;
                shotStep = 13;
            } else if (shotDirX == -1
                    && shotDirY == 1) {
                frame = 6;
                shotWidth = 6;
                shotHeight = 4;
                shotStep = 7;
            }
            // The frame is taken from the top row of item.png, starting at y 0.
            drawRegion(g, itemImage,
                    shotState[0], shotState[1], frame * shotWidth, 0,
                    shotWidth, shotHeight);
            drawRotatedRegion(g, itemImage,
                    shotState[0], shotState[1], frame * shotWidth, 0,
                    shotWidth, shotHeight, 0);
        }
    }
    //////////////////////////////////////////////
    /////////// Draw Obstacles ///////////
    /////////////////////////////////////////////
    public static int[][] wallBlocks = new int[3][2];
    /**
     * Rows are screen {x, y} anchors filled by collectSpawns with one point each; a row with x 0
     * is empty and not drawn.
     */
    public static int[][] doorCells = new int[2][2];
    /**
     * Rows hold two screen points {x1, y1, x2, y2} since loadLevelTiles collects ladders with two
     * points; drawMapObjects draws only from the first point.
     */
    public static int[][] ladderCells = new int[3][4];
    /**
     * Number of ladder pieces stacked upward from each ladder's first point.
     */
    public static int ladderLength = 6;
    /**
     * Rows hold two screen points {x1, y1, x2, y2}; comparing x2 with x1 picks which way
     * drawMapObjects lays the arrow out.
     */
    public static int[][] arrowCells = new int[2][4];
    /**
     * Number of shaft pieces drawn for each arrow.
     */
    public static int arrowCount = 6;
    /**
     * Rows are screen {x, y} anchors for keys; a row with x 0 is empty.
     */
    public static int[][] keyCells = new int[2][2];
    /**
     * Entries are {x, y, width, height} in item.png: 0 to 2 the hanging block, 4 to 6 its landing
     * pieces, 8 and 9 the lollipop frames, 10 and 11 the small block, 12 the page.
     */
    public static int[][] spriteRegions = {
        {0, 0, 16, 16},
        {0, 16, 16, 16},
        {0, 32, 16, 16},
        {37, 32, 16, 16},
        {51, 0, 16, 16},
        {67, 0, 16, 16},
        {67, 16, 16, 16},
        {53, 32, 16, 16},
        {51, 16, 14, 16},
        {37, 16, 14, 16},
        {16, 0, 21, 17},//smallBlock0//10
        {37, 0, 14, 15},//smallBlock1
        {69, 32, 14, 14},
    };

    /**
     * {x, y, active}. The shot moves and draws only while entry 2 is 1; each way a shot ends sets
     * entry 2 to 0, and most also zero x and y.
     */
    public static int[] shotState = new int[3];
    /**
     * Shot size and pixels moved per update. drawShot rewrites all three from the current
     * direction, so these initial values hold only until the first draw.
     */
    public static int shotWidth = 6;
    public static int shotHeight = 6;
    public static int shotStep = 13;
    /**
     * Direction components, each -1, 0 or 1. Screen y falls as dirY rises, so dirY 1 moves the
     * shot up the screen.
     */
    public static int shotDirX = 1;
    public static int shotDirY = 1;
    /**
     * Rows written by updatePath, one per path segment: the direction taken after the segment and
     * its end point in screen pixels.
     */
    public static int[][] pathPoints = new int[3][4];//{dx,dy,newx,newy}
    /**
     * Row of pathPoints whose end point the shot is heading for.
     */
    public static int pathIndex = 0;
    /**
     * Sheet for the shot frames, drawn at y 0, and for the fireball frames, drawn at y 6.
     */
    public static Image itemImage;

    /**
     * Advances the active shot one step. A diagonal shot moves toward the end point of its current
     * segment and, on reaching it, snaps there and takes the next direction from pathPoints; a
     * straight shot moves freely until it meets a tile at or below PASSABLE_MAX or leaves the map.
     * Enemies it touches are hit, and the shot is drawn after each active update.
     */
    public static final void updateShot() {
        // Position one step ahead. A zero component counts as positive here, and y subtracts for a
        // positive dirY. Example: (50, 120) with step 13 and direction (1, 1) gives (63, 107).
        int nextX = 0;
        int nextY = 0;
        if (shotDirX >= 0) {
            nextX = shotState[0] + shotStep;
        } else {
            nextX = shotState[0] - shotStep;
        }
        if (shotDirY >= 0) {
            nextY = shotState[1] - shotStep;
        } else {
            nextY = shotState[1] + shotStep;

        }
        // Keeps the position before this step in shotPosCopy.
        shotPosCopy[0] = shotState[0];
        shotPosCopy[1] = shotState[1];
        if (shotState[2] == 1) {

            if (shotDirX != 0 && shotDirY != 0) {
                // Multiplying both sides by the direction sign lets one comparison serve both ways
                // along each axis. Example: dirX -1, x 80, step 7 and end x 30 give -73 < -30,
                // that is 73 > 30, so the shot keeps moving; the leading edge adds the width only
                // when moving right and the height only when moving down.
                if (shotDirX * (shotState[0] + (shotDirX > 0 ? shotWidth : 0) + shotDirX * shotStep)
                        < shotDirX * pathPoints[pathIndex][2]
                        && shotDirY * (shotState[1] + (shotDirY < 0 ? shotHeight : 0) - shotDirY * shotStep)
                        > shotDirY * pathPoints[pathIndex][3]) {
                    //move the shot a tile
                    if (shotDirX < 0
                            && tileMap[(nextY - 2) / tileHeight][(nextX + 2) / tileWidth]
                            > MapData.SOLID_MAX + MapData.NORMAL_MAX + MapData.FRONTWALK_MAX
                            && tileMap[(nextY - 2) / tileHeight][(nextX + 2) / tileWidth]
                            <= MapData.SOLID_MAX + MapData.NORMAL_MAX + MapData.FRONTWALK_MAX + MapData.HEAVY_MAX
                            ) {
                        // A leftward shot whose next cell, sampled at (nextX + 2, nextY - 2),
                        // holds a tile above SOLID_MAX + NORMAL_MAX + FRONTWALK_MAX and no higher
                        // than that plus HEAVY_MAX stops and clears its position here.
                        shotState[0] = 0;
                        shotState[1] = 0;
                        shotState[2] = 0;
                    } else {
                        // The y step is negated because a positive dirY means upward on the
                        // screen.
                        shotState[0] += shotDirX * shotStep;
                        shotState[1] += -shotDirY * shotStep;
                    }

                    //**********************************************************//
                    //	the shot meets an enemy
                    //**********************************************************//
                    for (int w = 0; w < GameCanvas.enemies.length; w++) {
                        if (GameCanvas.enemies[w] != null) {
                            // Enemies in states 4, 5 or 9 and those outside the horizontal screen
                            // range are skipped; the overlap test uses the look-ahead position
                            // nextX, nextY, not the position just moved to.
                            if (GameCanvas.enemies[w].state != 5
                                    && GameCanvas.enemies[w].state != 4
                                    && GameCanvas.enemies[w].state != 9
                                    && GameCanvas.enemies[w].x > 0
                                    && GameCanvas.enemies[w].x < screenWidth) {
                                if (GameCanvas.overlaps(
                                        GameCanvas.enemies[w].x,
                                        GameCanvas.enemies[w].y,
                                        GameCanvas.enemies[w].width(),
                                        GameCanvas.enemies[w].height(),
                                        nextX, nextY,
                                        shotWidth, shotHeight)) {
                                    // Exceptions from the sound player are swallowed so the hit is
                                    // still applied.
                                    if (MenuScreens.musicOn) {
                                        try {
                                            SoundPlayer.players[3].setLoopCount(1);
                                            SoundPlayer.players[3].start();
                                        } catch (Exception ex) {
                                        }
                                    }

                                    //	Hit the enemy
                                    GameCanvas.enemies[w].state = 4;
                                    // An enemy that is hit enters state 4, which the test above
                                    // excludes, so it is not hit again; the loop goes on, so one
                                    // step can hit every enemy overlapping it.
                                    GameCanvas.enemies[w].frame = 0;
                                    GameCanvas.enemies[w].health -= 50;
                                    shotState[2] = 0;
                                }
                            }
                        }
                    }

                } else {
                    // The segment end is reached: play one bounce sound, at most bounceCount per
                    // path.
                    if (MenuScreens.musicOn) {
                        if (pathSoundCount < bounceCount) {
                            SoundPlayer.playWav(1);
                            pathSoundCount++;
                        }
                    }
                    // Only the end of the first segment of a path with at least one bounce wakes
                    // enemies, at the point reached.
                    if (pathIndex == 0 && bounceCount != 0) {
                        GameCanvas.wakeEnemies(shotState[0], shotState[1]);
                    }

                    // pathBlocked, set by updatePath, wakes enemies at every segment end reached
                    // while it holds.
                    if (pathBlocked) {
                        GameCanvas.wakeEnemies(shotState[0], shotState[1]);
                    }

                    // reached the current path point, continue along the next one
                    pathIndex++;
                    // pathIndex was just incremented, so row pathIndex - 1 is the point just
                    // reached and the direction that leaves it.
                    shotDirX = pathPoints[pathIndex - 1][0];
                    shotDirY = pathPoints[pathIndex - 1][1];

                    // Snaps the shot so its leading edge for the new direction sits on the bounce
                    // point, mirroring the width and height added in the test above.
                    shotState[0] = pathPoints[pathIndex - 1][2] - (shotDirX > 0 ? shotWidth : 0);
                    shotState[1] = pathPoints[pathIndex - 1][3] - (shotDirY < 0 ? shotHeight : 0);

                    // The path ends when the new direction has a zero component, which includes an
                    // unused all-zero row, or after the third segment; pathPoints is zeroed so old
                    // points cannot steer the next shot.
                    if (shotDirX == 0 || shotDirY == 0 || pathIndex > 2) {
                        shotState[0] = 0;
                        shotState[1] = 0;
                        shotState[2] = 0;
                        pathIndex = 0;
                        for (int w = 0; w < pathPoints.length; w++) {
                            for (int h = 0; h < pathPoints[0].length; h++) {
                                pathPoints[w][h] = 0;
                            }
                        }
                    }
                }
            } else {
                // Straight movement ignores pathPoints and moves one step from the current
                // position.
                shotState[0] += shotDirX * shotStep;
                shotState[1] += -shotDirY * shotStep;

                // Test point: half a width ahead horizontally, and the bottom edge when moving
                // down. Example: moving right from x 60 with width 6 gives aimX 63.
                int aimX = 0;
                int aimY = 0;
                if (shotDirX >= 0) {
                    aimX = shotState[0] + shotWidth / 2;
                } else {
                    aimX = shotState[0] - shotWidth / 2;
                }
                if (shotDirY >= 0) {
                    aimY = shotState[1];
                } else {
                    aimY = shotState[1] + shotHeight;

                }
                // Only a test point inside the 13 by 11 grid is looked up; anything outside ends
                // the shot and, unlike the inactive branch, also resets bounceCount.
                if (aimY / tileHeight < tileMap.length
                        && aimY / tileHeight >= 0
                        && aimX / tileWidth < tileMap[0].length
                        && aimX / tileWidth >= 0) {
                    // A tile id at or below PASSABLE_MAX stops a straight shot; the sound plays
                    // only for ids within the SOLID, NORMAL and FRONTWALK range sum.
                    if (tileMap[aimY / tileHeight][aimX / tileWidth] <= MapData.PASSABLE_MAX) {
                        if (pathIndex == 0) {
                            GameCanvas.wakeEnemies(shotState[0], shotState[1]);
                        }
                        if (MenuScreens.musicOn) {
                            if (tileMap[aimY / tileHeight][aimX / tileWidth]
                                    <= MapData.SOLID_MAX + MapData.NORMAL_MAX + MapData.FRONTWALK_MAX) {
                                SoundPlayer.playWav(1);
                            }

                        }
                        // In this branch one direction component is zero, so the check below ends
                        // the shot and clears pathPoints.
                        pathIndex++;
                        if (shotDirX == 0 || shotDirY == 0 || pathIndex > 2) {
                            shotState[2] = 0;
                            pathIndex = 0;
                            for (int w = 0; w < pathPoints.length; w++) {
                                for (int h = 0; h < pathPoints[0].length; h++) {

                                    pathPoints[w][h] = 0;
                                }
                            }
                        } else {
                            shotDirX = (pathIndex == 1 ? pathPoints[0][0] : pathPoints[1][0]);
                            shotDirY = (pathIndex == 1 ? pathPoints[0][1] : pathPoints[1][1]);
                        }
                    } else {
                        // On a tile that does not stop it, the shot tests enemies at its test
                        // point and plays sound 0 on a hit, instead of player 3 as on the diagonal
                        // path.
                        for (int w = 0; w < GameCanvas.enemies.length; w++) {
                            if (GameCanvas.enemies[w] != null) {
                                if (GameCanvas.enemies[w].state != 5
                                        && GameCanvas.enemies[w].state != 4
                                        && GameCanvas.enemies[w].state != 9
                                        && GameCanvas.enemies[w].x > 0
                                        && GameCanvas.enemies[w].x < screenWidth) {
                                    if (GameCanvas.overlaps(
                                            GameCanvas.enemies[w].x,
                                            GameCanvas.enemies[w].y,
                                            GameCanvas.enemies[w].width(),
                                            GameCanvas.enemies[w].height(),
                                            aimX, aimY,
                                            shotWidth, shotHeight)) {
                                        if (MenuScreens.musicOn) {
                                            SoundPlayer.playWav(0);
                                        }

                                        //	Hit the enemy
                                        GameCanvas.enemies[w].state = 4;
                                        GameCanvas.enemies[w].frame = 0;
                                        GameCanvas.enemies[w].health -= 50;
                                        shotState[2] = 0;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Leaving the grid ends the shot without clearing x and y; the inactive branch
                    // clears them on the next call.
                    shotState[2] = 0;
                    pathIndex = 0;
                    pathSoundCount = 0;
                    bounceCount = 0;
                }
            }
            // drawShot also sets shotWidth, shotHeight and shotStep from the direction, so
            // the next update moves with the size and step chosen here.
            drawShot(GameCanvas.backGraphics);
        } else {
            // While inactive, position and counters are cleared on every call; bounceCount is kept.
            shotState[0] = 0;
            shotState[1] = 0;
            shotState[2] = 0;
            pathIndex = 0;
            pathSoundCount = 0;

        }
    }

    /**
     * Bounce sounds played on the current path, compared with bounceCount and reset whenever the
     * shot is inactive or leaves the map.
     */
    static int pathSoundCount;
    /**
     * Shot position before the latest updateShot step.
     */
    static int[] shotPosCopy = new int[2];
    /**
     * Eight values: the aim start at 0 and 1 and up to three segment ends after it; drawPathLines
     * draws only the first two segments.
     */
    public static int[] pathLine = new int[8];
    /**
     * Number of bounce points found by the latest trace, the cap on bounce sounds in updateShot.
     */
    static int bounceCount;

    /*   Path line function*/
    public static int moveDx = 0;
    /**
     * Pixels moved per trace iteration, flipped on each bounce. Trace y advances by -moveDy, so a
     * positive moveDy moves up the screen.
     */
    public static int moveDy = 0;
    /**
     * Colour animation counter for the aim line; it counts up to 1000 and restarts at 2.
     */
    static int lineFrame = 2;

    /**
     * Traces the aim line onward from the end points already in pathLine and records up to three
     * segments in pathPoints for updateShot. pathLine holds the start at 0 and 1, and the end of
     * segment k at k*2+2 and k*2+3. Only actors in state 8 or 9 aim; any other state clears the
     * line and the move vector.
     */
    public static final void updatePath(Actor actor) {
        if (actor.state != 9 && actor.state != 8) {
            moveDy = 0;
            moveDx = 0;
            for (int w = 0; w < pathLine.length; w++) {
                pathLine[w] = 0;
            }
            return;
        }
        // The trace runs only while the first end point's x lies inside the view, 0 to viewWidth -
        // 1.
        if (pathLine[2] <= GameCanvas.viewWidth - 1 && pathLine[2] >= 0) {
            // At most 200 iterations per call. pathStep can reach only 2, so the iteration cap is
            // the limit that ends the loop.
            for (int w = 0; w < 200 && pathStep < 3; w++) {
                // While the tile under the current end is above PASSABLE_MAX, the end is not on
                // the edge it is moving toward, and y is not 0, the end advances one step.
                // Example: moveDx 1 and moveDy 1 move the end from (40, 100) to (41, 99).
                if (tileMap[pathLine[pathStep * 2 + 3] / tileHeight][pathLine[pathStep * 2 + 2] / tileWidth] > MapData.PASSABLE_MAX
                        && (moveDx > 0 ? pathLine[pathStep * 2 + 2] != GameCanvas.viewWidth - 1 : pathLine[pathStep * 2 + 2] != 0)
                        && pathLine[pathStep * 2 + 3] != 0) {
                    if ((moveDx >= 0 ? pathLine[pathStep * 2 + 2] < GameCanvas.viewWidth - 1 : pathLine[pathStep * 2 + 2] > 0)
                            && pathLine[pathStep * 2 + 3] > 0) {
                        pathLine[pathStep * 2 + 2] += moveDx;
                        pathLine[pathStep * 2 + 3] += -moveDy;
                    }
                } else {
                    // Otherwise the end has stopped; it bounces only off a tile within the SOLID,
                    // NORMAL and FRONTWALK range and away from the side edges.
                    if ((moveDx > 0 ? pathLine[pathStep * 2 + 2] != GameCanvas.viewWidth - 1 : pathLine[pathStep * 2 + 2] != 0)
                            && tileMap[pathLine[pathStep * 2 + 3] / tileHeight][pathLine[pathStep * 2 + 2] / tileWidth]
                            <= MapData.FRONTWALK_MAX + MapData.NORMAL_MAX + MapData.SOLID_MAX) {
                        // bounce off the wall that was hit
                        if ((moveDx > 0 ? pathLine[pathStep * 2 + 2] % tileWidth == 0 : (pathLine[pathStep * 2 + 2] + 1) % tileWidth == 0)
                                && (moveDy > 0 ? (pathLine[pathStep * 2 + 3] + 1) % tileHeight != 0 : pathLine[pathStep * 2 + 3] % tileHeight != 0)
                                && moveDy != 0) {
                            // Hitting a side face flips the horizontal component: moving right
                            // with x on a column boundary and y off a row boundary. Example: x 48
                            // and y 100 moving right and up give 48 % 16 = 0 and 101 % 16 = 5, so
                            // moveDx flips; other hits flip moveDy.
                            moveDx = -moveDx;
                        } else if (moveDx != 0) {
                            moveDy = -moveDy;
                        }
                        if (pathStep <= 1) {
                            // The next segment starts two steps along the new diagonal so it
                            // leaves the wall, and is kept at or left of the right edge.
                            pathLine[(pathStep + 1) * 2 + 2] = pathLine[pathStep * 2 + 2] + (moveDx != 0 && moveDy != 0 ? 2 * moveDx : 0);
                            pathLine[(pathStep + 1) * 2 + 3] = pathLine[pathStep * 2 + 3] + (moveDy != 0 && moveDx != 0 ? -2 * moveDy : 0);
                            if (pathLine[(pathStep + 1) * 2 + 2] >= GameCanvas.viewWidth - 1) {
                                pathLine[(pathStep + 1) * 2 + 2] = GameCanvas.viewWidth - 1;
                            }

                            // If that start is still inside a blocking tile, both components
                            // reverse and the start moves four steps the other way; if that also
                            // blocks, they reverse again and the segment starts on the bounce
                            // point itself.
                            if (tileMap[pathLine[(pathStep + 1) * 2 + 3] / tileHeight][pathLine[(pathStep + 1) * 2 + 2] / tileWidth]
                                    <= MapData.FRONTWALK_MAX + MapData.NORMAL_MAX + MapData.SOLID_MAX) {
                                moveDx = -moveDx;
                                moveDy = -moveDy;
                                pathLine[(pathStep + 1) * 2 + 2] = pathLine[pathStep * 2 + 2] + (moveDx != 0 && moveDy != 0 ? 4 * moveDx : 0);
                                pathLine[(pathStep + 1) * 2 + 3] = pathLine[pathStep * 2 + 3] + (moveDy != 0 && moveDx != 0 ? -4 * moveDy : 0);
                            }
                            if (tileMap[pathLine[(pathStep + 1) * 2 + 3] / tileHeight][pathLine[(pathStep + 1) * 2 + 2] / tileWidth]
                                    <= MapData.FRONTWALK_MAX + MapData.NORMAL_MAX + MapData.SOLID_MAX) {
                                moveDx = -moveDx;
                                moveDy = -moveDy;
                                pathLine[(pathStep + 1) * 2 + 2] = pathLine[pathStep * 2 + 2];
                                pathLine[(pathStep + 1) * 2 + 3] = pathLine[pathStep * 2 + 3];
                            }
                        }
                    }
                    //collect every step dirX,dirY,nextX,nextY,
                    //used by updateShot to move the shot along the path
                    pathPoints[pathStep][0] = moveDx;
                    // Each row is a bounce point with the direction leaving it; updateShot snaps
                    // to the point and adopts the direction at the end of each segment.
                    pathPoints[pathStep][1] = moveDy;
                    // The stored end point is the spot where this segment stopped.
                    pathPoints[pathStep][2] = pathLine[pathStep * 2 + 2];
                    pathPoints[pathStep][3] = pathLine[pathStep * 2 + 3];

                    // A first segment ending on a tile in the heavy range sets pathBlocked, which
                    // makes updateShot wake enemies there.
                    if (tileMap[pathLine[pathStep * 2 + 3] / tileHeight][pathLine[pathStep * 2 + 2] / tileWidth]
                            > MapData.FRONTWALK_MAX + MapData.NORMAL_MAX + MapData.SOLID_MAX
                            && tileMap[pathLine[pathStep * 2 + 3] / tileHeight][pathLine[pathStep * 2 + 2] / tileWidth]
                            <= MapData.FRONTWALK_MAX + MapData.NORMAL_MAX + MapData.SOLID_MAX + MapData.HEAVY_MAX
                            && pathStep == 0) {
                        pathBlocked = true;
                    }
                    // Advances to the next segment only for the first two segments, and only when
                    // the end lies strictly inside the horizontal view, y is not 0 and the tile
                    // blocks; so at most three rows of pathPoints are filled.
                    if (pathStep < 2
                            && pathPoints[pathStep][2] > 0
                            && pathPoints[pathStep][2] < GameCanvas.viewWidth - 1
                            && pathPoints[pathStep][3] != 0
                            && tileMap[pathLine[pathStep * 2 + 3] / tileHeight][pathLine[pathStep * 2 + 2] / tileWidth]
                            <= MapData.FRONTWALK_MAX + MapData.NORMAL_MAX + MapData.SOLID_MAX) {
                        pathStep++;
                    }
                    // While the trace is still on its first segment, later end points are zeroed
                    // so rows left from an earlier longer path are not followed.
                    if (pathStep == 0) {
                        pathPoints[1][2] = pathPoints[1][3] = pathPoints[2][2] = pathPoints[2][3] = 0;
                    }
                    // updateShot plays at most this many bounce sounds.
                    bounceCount = pathStep;
                }
            }
        }
        // The next call starts at the first segment again, continuing from the end points kept in
        // pathLine.
        pathStep = 0;
        drawPathLines(GameCanvas.backGraphics);
    }
    public static int pathStep = 0;

    /**
     * Draws the start to the first end and the first end to the second end, in brighter green on
     * every third frame, so the line pulses. Example: lineFrame 6 draws (0, 180, 0), 7 and 8 draw
     * (0, 125, 0).
     */
    public static final void drawPathLines(Graphics g) {

        if (lineFrame % 3 == 0) {
            g.setColor(0, 180, 0);
        } else {
            g.setColor(0, 125, 0);
        }
        g.drawLine(pathLine[0], pathLine[1], pathLine[2], pathLine[3]);
        g.drawLine(pathLine[2], pathLine[3], pathLine[4], pathLine[5]);
        if (lineFrame < 1000) {

            lineFrame++;
        } else {
            lineFrame = 2;
        }
    }
    /**
     * Facing saved by saveRespawnPoint along with the respawn position.
     */
    public static boolean respawnFacingLeft = false;
    /**
     * Rows are {x, y, direction}: direction 1 moves left, 2 moves right, and 0 marks an empty
     * slot.
     */
    public static int[][] fireballs = new int[4][3];//x,y
    public static int fireballWidth = 10;
    public static int fireballHeight = 9;
    /**
     * Fireball size and pixels moved per update.
     */
    public static int fireballSpeed = 10;
    /**
     * Per-slot animation counters cycling 0 to 7, advanced for every slot, whether in use or not,
     * on each draw.
     */
    static int[] fireballFrames = new int[4];

    /**
     * Moves each active fireball horizontally, then checks in order: a hit on the actor, a
     * blocking tile one step further, and leaving the screen; each of these empties the slot. All
     * fireballs are drawn afterward, whether or not any is active.
     */
    public static final void updateFireballs(Actor actor) {

        for (int i = 0; i < fireballs.length; i++) {
            if (fireballs[i][2] == 1
                    || fireballs[i][2] == 2) {
                // The tile cell is taken before the move. Its column, cell[1], is where a blocked
                // fireball stops.
                int[] cell = GameCanvas.toTileCoords(fireballs[i][0],
                        fireballs[i][1] + fireballSpeed,
                        fireballWidth,
                        fireballHeight,
                        fireballs[i][2] == 1 ? 2 : 1);
                // Direction 1 moves left by fireballSpeed and direction 2 moves right.
                fireballs[i][0] += (fireballs[i][2] == 1 ? -fireballSpeed : fireballSpeed);

                // The actor is hit only while its health is above 0 and it is in none of the
                // twelve listed states.
                if (GameCanvas.overlaps(fireballs[i][0], fireballs[i][1],
                        fireballWidth, fireballHeight,
                        actor.x,
                        actor.y,
                        actor.width(), actor.height())
                        && actor.state != 26
                        && actor.state != 10
                        && actor.state != 32
                        && actor.state != 21
                        && actor.state != 22
                        && actor.state != 23
                        && actor.state != 31
                        && actor.state != 33
                        && actor.state != 24
                        && actor.state != 43
                        && actor.state != 34
                        && actor.health > 0) {
                    if (MenuScreens.musicOn) {
                        SoundPlayer.playWav(3);
                    }

                    fireballs[i][0] = 0;
                    fireballs[i][1] = 0;
                    fireballs[i][2] = 0;
                    // Actors in states 1, 20, 9, 3 or 18 go to state 22; state 5 goes to state 11
                    // and is shifted half its width, right when facing left and left otherwise;
                    // every other state goes to 21.
                    if (actor.state != 1
                            && actor.state != 20
                            && actor.state != 9
                            && actor.state != 3
                            && actor.state != 18) {
                        if (actor.state == 5) {
                            actor.state = 11;
                            if (actor.facingLeft) {
                                actor.x += actor.width() / 2;
                            } else {
                                actor.x -= actor.width() / 2;
                            }
                        } else {
                            actor.state = 21;
                        }
                    } else {
                        actor.state = 22;
                    }

                    actor.health -= 50;
                    actor.frame = 0;

                } else if (GameCanvas.isBlocked(fireballs[i][0] + (fireballs[i][2] == 1 ? -fireballSpeed : fireballSpeed),
                        fireballs[i][1],
                        fireballWidth, fireballHeight,
                        fireballs[i][2] == 1 ? 2 : 1)) {
                    // A blocked fireball is placed against the tile column from cell, and its slot
                    // is emptied.
                    fireballs[i][0] = (fireballs[i][2] == 1
                            ? (cell[1] + 1) * tileWidth + fireballWidth / 2 : cell[1] * tileWidth - fireballWidth / 2);
                    // Example of the placement: moving right with cell column 5 leaves x at 80 - 5
                    // = 75; moving left leaves it at 96 + 5 = 101.
                    fireballs[i][2] = 0;
                } else if (!isOnScreen(fireballs[i][0], fireballs[i][1],
                        fireballWidth, fireballHeight)) {
                    fireballs[i][0] = 0;
                    fireballs[i][1] = 0;
                    fireballs[i][2] = 0;
                }

            }
        }

        drawFireballs(GameCanvas.backGraphics);
    }

    /**
     * The frame table holds each frame twice, so the picture changes every second call. The source
     * x is the width times the frame, at y 6: counter 5 gives frame 2 and source x 20. Positions
     * anchor at the fireball's bottom centre.
     */
    public static final void drawFireballs(Graphics g) {
        int[] fireballFrameData = {0, 0, 1, 1, 2, 2, 3, 3};
        for (int i = 0; i < fireballs.length; i++) {
            fireballFrames[i] = fireballFrames[i] < fireballFrameData.length - 1 ? fireballFrames[i] + 1 : 0;
            if (fireballs[i][2] == 1
                    || fireballs[i][2] == 2) {

                drawRegion(g, itemImage,
                        fireballs[i][0] - fireballWidth / 2,
                        fireballs[i][1] - fireballHeight,
                        fireballWidth * fireballFrameData[fireballFrames[i]],
                        6, fireballWidth, fireballHeight);

            }
        }
    }

    /**
     * Rows are {x, y, state}: 0 hangs in place, 1 falls, 2 has landed on an actor, and 3 has
     * landed on a wall. A slot is empty while x or y is 0. Each object is three hangingBlockWidth
     * tiles wide, 48 px.
     */
    public static int[][] hangingBlocks = new int[4][3];//x,y,state
    /**
     * Size of each of the three pieces and pixels fallen per update.
     */
    public static int hangingBlockWidth = 16;
    public static int hangingBlockHeight = 16;
    public static int hangingBlockSpeed = 10;

    /**
     * Tests a point one shot step ahead against each hanging block. A hanging block it touches
     * starts to fall and the shot ends. A falling block lands on the actor, on a wall, or on any
     * enemy it meets, each case waking enemies at the landing point.
     */
    public static final void updateHangingBlocks(Actor actor) {

        int probeX = 0, probeY = 0;
        // Probe position: beyond the shot's leading edge along x, and one step up or down along y.
        // Example: dirX 1 at x 50 with step 13 and width 6 gives probeX 69.
        if (shotDirX > 0) {
            probeX = shotState[0] + shotStep + shotWidth;
        } else if (shotDirX < 0) {
            probeX = shotState[0] - shotStep - shotWidth;
        } else {
            probeX = shotState[0];
        }
        if (shotDirY > 0) {
            probeY = shotState[1] - shotStep;
        } else if (shotDirY < 0) {
            probeY = shotState[1] + shotStep + shotHeight;
        } else {
            probeY = shotState[1] + shotHeight;

        }
        // A slot with x or y at 0 is empty and skipped.
        for (int i = 0; i < hangingBlocks.length; i++) {
            if (hangingBlocks[i][0] != 0
                    && hangingBlocks[i][1] != 0) {
                if (hangingBlocks[i][2] == 0) {
                    if (GameCanvas.overlaps(
                            probeX, probeY,
                            shotWidth,
                            shotHeight,
                            hangingBlocks[i][0], hangingBlocks[i][1],
                            hangingBlockWidth * 3, hangingBlockHeight)) {
                        shotState[2] = 0;
                        hangingBlocks[i][2] = 1;
                    }
                } else if (hangingBlocks[i][2] == 1) {
                    // The tile cell is taken before the fall step; its row gives the snap height
                    // if a wall stops the block.
                    int[] cell = GameCanvas.toTileCoords(
                            hangingBlocks[i][0] + hangingBlockWidth / 2,
                            hangingBlocks[i][1] + hangingBlockSpeed,
                            hangingBlockWidth * 3,
                            hangingBlockHeight,
                            0);
                    hangingBlocks[i][1] += hangingBlockSpeed;
                    // Landing on the actor puts the block's bottom at the actor's top and sets the
                    // actor to state 25.
                    if (GameCanvas.overlaps(
                            hangingBlocks[i][0], hangingBlocks[i][1],
                            hangingBlockWidth * 3,
                            hangingBlockHeight,
                            actor.x,
                            actor.y,
                            actor.width(), actor.height())) {
                        hangingBlocks[i][1] = (actor.y - actor.height());
                        hangingBlocks[i][2] = 2;
                        actor.state = 25;
                        GameCanvas.wakeEnemies(hangingBlocks[i][0], hangingBlocks[i][1]);

                    } else if (GameCanvas.isBlocked(
                            hangingBlocks[i][0] + hangingBlockWidth / 2,
                            hangingBlocks[i][1],
                            hangingBlockWidth * 3,
                            hangingBlockHeight,
                            0)) {
                        // On a wall, snap to the top of the cell's row.
                        hangingBlocks[i][1] = cell[0] * tileHeight;
                        hangingBlocks[i][2] = 3;
                        GameCanvas.wakeEnemies(hangingBlocks[i][0], hangingBlocks[i][1]);

                    }
                    // Runs for every falling block even after it landed on the actor or a wall in
                    // this call; an enemy not in state 5 that overlaps it goes to state 5 and is
                    // counted as caught.
                    for (int w = 0; w < GameCanvas.enemies.length; w++) {
                        if (GameCanvas.enemies[w] != null) {
                            if (GameCanvas.enemies[w].state != 5
                                    && GameCanvas.overlaps(
                                    GameCanvas.enemies[w].x,
                                    GameCanvas.enemies[w].y,
                                    GameCanvas.enemies[w].width(),
                                    GameCanvas.enemies[w].height(),
                                    hangingBlocks[i][0],
                                    hangingBlocks[i][1],
                                    hangingBlockWidth * 3, hangingBlockHeight)) {

                                //	Hit the enemy
                                hangingBlocks[i][1] = (GameCanvas.enemies[w].y - GameCanvas.enemies[w].height() + 2);
                                hangingBlocks[i][2] = 2;

                                GameCanvas.enemies[w].state = 5;
                                GameCanvas.enemies[w].frame = 0;
                                // spawnTable row w belongs to GameCanvas.enemies[w], as set up by
                                // placeEnemies, and column 7 is used as that enemy's row in
                                // MapData.spawnData. A position of -1 maps off screen, so
                                // collectSpawns will not place the caught enemy again.
                                MapData.spawnData[spawnTable[w][7]][1] = -1;
                                MapData.spawnData[spawnTable[w][7]][2] = -1;
                                // Running count of enemies caught by falling blocks.
                                GameCanvas.enemiesCaught += 1;
                                GameCanvas.wakeEnemies(hangingBlocks[i][0], hangingBlocks[i][1]);
                            }
                        }
                    }
                }
                // drawHangingBlocks draws every slot and runs once for each occupied slot in this
                // loop, so animTick can advance several times per update.
                drawHangingBlocks(GameCanvas.backGraphics);

            }

        }
    }

    /**
     * Each block is anchored at its bottom centre and drawn as three 16-pixel pieces from regions
     * 0 to 2 laid side by side. Example: x 100 puts the pieces at 76, 92 and 108. The on-screen
     * test uses one piece's width.
     */
    public static final void drawHangingBlocks(Graphics g) {
        for (int i = 0; i < hangingBlocks.length; i++) {
            if (isOnScreen(hangingBlocks[i][0], hangingBlocks[i][1],
                    hangingBlockWidth, hangingBlockHeight)) {
                if (hangingBlocks[i][2] == 0
                        || hangingBlocks[i][2] == 1) {
                    drawRegion(g, spriteImage,
                            hangingBlocks[i][0] - hangingBlockWidth * 3 / 2,
                            hangingBlocks[i][1] - hangingBlockHeight,
                            spriteRegions[0][0], spriteRegions[0][1],
                            hangingBlockWidth, hangingBlockHeight);
                    drawRegion(g, spriteImage,
                            hangingBlocks[i][0] - hangingBlockWidth * 3 / 2 + hangingBlockWidth,
                            hangingBlocks[i][1] - hangingBlockHeight,
                            spriteRegions[1][0], spriteRegions[1][1],
                            hangingBlockWidth, hangingBlockHeight);
                    drawRegion(g, spriteImage,
                            hangingBlocks[i][0] - hangingBlockWidth * 3 / 2 + hangingBlockWidth * 2,
                            hangingBlocks[i][1] - hangingBlockHeight,
                            spriteRegions[2][0], spriteRegions[2][1],
                            hangingBlockWidth, hangingBlockHeight);
                } else if (hangingBlocks[i][2] == 2 || hangingBlocks[i][2] == 3) {
                    // animTick is shared with drawSmallBlocks. Pieces show on even ticks only, so
                    // the landing flickers, and the slot is cleared once the tick reaches 4.
                    animTick++;
                    // Landed pieces come from regions 4 to 6, with the outer two spread 5 pixels
                    // outward; the left piece drops 5 pixels only when the block landed on the
                    // actor.
                    if (animTick % 2 == 0) {
                        drawRegion(g, spriteImage, hangingBlocks[i][0] - hangingBlockWidth * 3 / 2 - 5,
                                hangingBlocks[i][1] - hangingBlockHeight + (hangingBlocks[i][2] == 2 ? 5 : 0),
                                spriteRegions[4][0], spriteRegions[4][1],
                                hangingBlockWidth, hangingBlockHeight);
                        drawRegion(g, spriteImage, hangingBlocks[i][0] - hangingBlockWidth * 3 / 2 + hangingBlockWidth,
                                hangingBlocks[i][1] - hangingBlockHeight,
                                spriteRegions[5][0], spriteRegions[5][1],
                                hangingBlockWidth, hangingBlockHeight);
                        drawRegion(g, spriteImage, hangingBlocks[i][0] - hangingBlockWidth * 3 / 2 + hangingBlockWidth * 2 + 5,
                                hangingBlocks[i][1] - hangingBlockHeight + 5,
                                spriteRegions[6][0], spriteRegions[6][1],
                                hangingBlockWidth, hangingBlockHeight);
                    }
                    // Clearing x and y empties the slot, so a landed block is gone after about
                    // four ticks.
                    if (animTick >= 4) {
                        animTick = 0;
                        hangingBlocks[i][2] = 0;
                        hangingBlocks[i][1] = 0;
                        hangingBlocks[i][0] = 0;
                    }

                }
            }
        }
    }
    /**
     * Landing animation counter shared by hanging and small blocks; each landed block advances it.
     */
    public static int animTick = 0;
    /**
     * Rows are {x, y, state}: 0 resting, 1 falling, 2 landed; a slot with x or y at 0 is empty.
     */
    public static int[][] smallBlocks = new int[4][3];//x,y,state
    /**
     * Pixels a small block falls per update.
     */
    public static int smallBlockSpeed = 9;

    /**
     * A small block in state 0 falls when the shot's own rectangle, not a probe ahead, overlaps
     * it, and the shot ends. Overlaps use the size of region 10 and wall tests the size of region
     * 11. A falling block lands on the actor, on a wall, or, failing both, on an enemy.
     */
    public static final void updateSmallBlocks(Actor actor) {

        for (int i = 0; i < smallBlocks.length; i++) {
            if (smallBlocks[i][0] != 0 && smallBlocks[i][1] != 0) {
                if (smallBlocks[i][2] == 0) {
                    if (GameCanvas.overlaps(
                            shotState[0],
                            shotState[1],
                            shotWidth,
                            shotHeight,
                            smallBlocks[i][0], smallBlocks[i][1],
                            spriteRegions[10][2], spriteRegions[10][3])) {
                        shotState[2] = 0;
                        smallBlocks[i][2] = 1;
                    }
                } else if (smallBlocks[i][2] == 1) {
                    // The cell is taken before the fall step; its row is where the block rests if
                    // a wall stops it.
                    int[] cell = GameCanvas.toTileCoords(
                            smallBlocks[i][0],
                            smallBlocks[i][1] + smallBlockSpeed,
                            spriteRegions[11][2],
                            spriteRegions[11][3],
                            0);
                    smallBlocks[i][1] += smallBlockSpeed;
                    if (GameCanvas.overlaps(
                            smallBlocks[i][0],
                            smallBlocks[i][1],
                            spriteRegions[10][2],
                            spriteRegions[10][3],
                            actor.x, actor.y,
                            actor.width(), actor.height())) {
                        // As with hanging blocks, landing on the actor puts the block on the
                        // actor's top and sets the actor to state 25.
                        smallBlocks[i][1] = (actor.y - actor.height());
                        smallBlocks[i][2] = 2;
                        actor.state = 25;
                        GameCanvas.wakeEnemies(smallBlocks[i][0], smallBlocks[i][1]);
                    } else if (GameCanvas.isBlocked(
                            smallBlocks[i][0],
                            smallBlocks[i][1],
                            spriteRegions[11][2],
                            spriteRegions[11][3],
                            0)) {
                        // On a wall, snap to the top of the cell's row.
                        smallBlocks[i][1] = cell[0] * tileHeight;
                        smallBlocks[i][2] = 2;
                        GameCanvas.wakeEnemies(smallBlocks[i][0], smallBlocks[i][1]);

                    } else {
                        // Enemies are tested only when the small block hit neither the actor nor a
                        // wall.
                        // A hit enemy goes to state 6 and is neither counted nor removed from the
                        // spawn data.
                        for (int w = 0; w < GameCanvas.enemies.length; w++) {
                            if (GameCanvas.enemies[w] != null) {
                                if (GameCanvas.enemies[w].state != 5
                                        && GameCanvas.overlaps(
                                        GameCanvas.enemies[w].x,
                                        GameCanvas.enemies[w].y,
                                        GameCanvas.enemies[w].width(),
                                        GameCanvas.enemies[w].height(),
                                        smallBlocks[i][0], smallBlocks[i][1],
                                        spriteRegions[10][2], spriteRegions[10][3])) {

                                    //	Hit the enemy
                                    smallBlocks[i][1] = (GameCanvas.enemies[w].y - GameCanvas.enemies[w].height());
                                    smallBlocks[i][2] = 2;

                                    GameCanvas.enemies[w].state = 6;
                                    GameCanvas.enemies[w].frame = 0;

                                    GameCanvas.wakeEnemies(smallBlocks[i][0], smallBlocks[i][1]);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Called once on every call, whether or not any slot is active.
        drawSmallBlocks(GameCanvas.backGraphics);
    }

    /**
     * Blocks anchor at their bottom centre. A resting block uses region 10 and a falling one
     * region 11; a landed block flickers region 11 on even ticks of the shared animTick and its
     * slot is cleared once the tick reaches 4.
     */
    public static final void drawSmallBlocks(Graphics g) {

        for (int i = 0; i < smallBlocks.length; i++) {
            if (isOnScreen(smallBlocks[i][0], smallBlocks[i][1],
                    spriteRegions[10][2], spriteRegions[10][3])) {
                if (smallBlocks[i][2] == 0) {
                    drawRegion(g, spriteImage,
                            smallBlocks[i][0] - spriteRegions[10][2] / 2,
                            smallBlocks[i][1] - spriteRegions[10][3],
                            spriteRegions[10][0], spriteRegions[10][1],
                            spriteRegions[10][2], spriteRegions[10][3]);
                } else if (smallBlocks[i][2] == 1) {
                    drawRegion(g, spriteImage,
                            smallBlocks[i][0] - spriteRegions[11][2] / 2,
                            smallBlocks[i][1] - spriteRegions[11][3],
                            spriteRegions[11][0], spriteRegions[11][1],
                            spriteRegions[11][2], spriteRegions[11][3]);
                } else if (smallBlocks[i][2] == 2) {
                    animTick++;
                    if (animTick % 2 == 0) {
                        drawRegion(g, spriteImage,
                                smallBlocks[i][0] - spriteRegions[11][2] / 2,
                                smallBlocks[i][1] - spriteRegions[11][3],
                                spriteRegions[11][0], spriteRegions[11][1],
                                spriteRegions[11][2], spriteRegions[11][3]);
                    }
                    if (animTick >= 4) {
                        animTick = 0;
                        smallBlocks[i][2] = 0;
                        smallBlocks[i][1] = 0;
                        smallBlocks[i][0] = 0;
                    }

                }
            }
        }
    }
    ///////////////////
    //lollipop
    //////////////////
    public static int[][] lollipops = new int[4][3];
    /**
     * Per-slot lollipop animation counters, cycling 0 to 5.
     */
    public static int[] lollipopFrames = new int[4];
    /**
     * Lollipop size, matching regions 8 and 9; drawPage also uses it for its anchor offset.
     */
    static int lollipopWidth = 14;
    static int lollipopHeight = 16;

    /**
     * A slot is drawn only when both x and y are positive. Counter values 0 to 2 show region 8 and
     * 3 to 5 region 9, so each picture lasts three calls; the counter advances only for drawn
     * slots.
     */
    public static final void drawLollipops(Graphics g) {
        for (int i = 0; i < lollipops.length; i++) {
            if (lollipops[i][0] > 0 && lollipops[i][1] > 0) {
                if (lollipopFrames[i] < 3) {
                    drawRegion(g, spriteImage,
                            lollipops[i][0] - lollipopWidth / 2,
                            lollipops[i][1] - lollipopHeight,
                            spriteRegions[8][0], spriteRegions[8][1],
                            lollipopWidth, lollipopHeight);

                } else if (lollipopFrames[i] < 6) {
                    drawRegion(g, spriteImage,
                            lollipops[i][0] - lollipopWidth / 2,
                            lollipops[i][1] - lollipopHeight,
                            spriteRegions[9][0], spriteRegions[9][1],
                            lollipopWidth, lollipopHeight);

                }
                lollipopFrames[i]++;
                if (lollipopFrames[i] > 5) {
                    lollipopFrames[i] = 0;
                }
            }
        }

    }

    /**
     * A single row {x, y, extra value}, filled by collectSpawns from MapData.pageData; the page is
     * drawn while x and y are positive.
     */
    public static int[][] pageCells = new int[1][3];

    public static final void drawPage(Graphics g) {
        if (pageCells[0][0] > 0 && pageCells[0][1] > 0) {
            // The anchor offset uses the lollipop size, but the page is drawn at region 12's own
            // size.
            drawRegion(g, spriteImage,
                    pageCells[0][0] - lollipopWidth / 2,
                    pageCells[0][1] - lollipopHeight,
                    spriteRegions[12][0], spriteRegions[12][1],
                    spriteRegions[12][2], spriteRegions[12][3]);
        }
    }

    /**
     * Clips to the destination rectangle and draws the whole image shifted so the source corner
     * lands on the destination. Example: source (37, 16) at destination (100, 50) draws the image
     * at (63, 34). Anchor 0 is treated as top-left. The clip is then reset to the full view,
     * replacing any clip set before the call.
     */
    public static final void drawRegion(Graphics g, Image image,
            int x_dest, int y_dest,
            int x_src, int y_src,
            int width, int height) {

        g.setClip(x_dest, y_dest, width, height);
        g.drawImage(
                image,
                x_dest - x_src,
                y_dest - y_src,
                0);
        g.setClip(0, 0, GameCanvas.viewWidth,
                GameCanvas.viewHeight);
    }

    /**
     * Draws the region (x_src, y_src, width, height) of the image at
     * (x_dest, y_dest) with a Nokia DirectGraphics transform applied.
     */
    static final void drawRotatedRegion(Graphics g, Image src,
            int x_dest, int y_dest,
            int x_src, int y_src,
            int width, int height,
            int transform) {
        // Masking with 0xfff keeps the rotation and drops the flip flags. For 90 and 270 the
        // rotated image's width and height swap, and so do the region's. Example for 180: image
        // width 100, region x 10 and width 20 give srcX 70.
        int regionWidth = width;
        int regionHeight = height;
        int srcX = x_src;
        int srcY = y_src;
        int imageWidth = src.getWidth();
        int imageHeight = src.getHeight();
        // map the source region into the coordinates of the rotated image
        if ((transform & 0xfff) == 90) {
            imageWidth = imageHeight;
            imageHeight = src.getWidth();
            regionWidth = height;
            regionHeight = width;
            srcX = y_src;
            srcY = imageHeight - x_src - regionHeight;
        } else if ((transform & 0xfff) == 180) {
            srcX = src.getWidth() - x_src - regionWidth;
            srcY = src.getHeight() - y_src - regionHeight;
        } else if ((transform & 0xfff) == 270) {
            imageWidth = imageHeight;
            imageHeight = src.getWidth();
            regionWidth = height;
            regionHeight = width;
            srcX = imageWidth - y_src - regionWidth;
            srcY = x_src;
        }
        // Only the clip size is saved; it is restored at the origin after drawing.
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        // Clip and draw
        g.setClip(x_dest, y_dest, regionWidth, regionHeight);
        g.clipRect(x_dest, y_dest, regionWidth, regionHeight);

        int drawX;
        // A horizontal flip mirrors the source x inside the image. Example: image width 100, srcX
        // 49 and width 16 give drawX = x_dest - 35.
        if ((transform & DirectGraphics.FLIP_HORIZONTAL) != 0) {
            drawX = x_dest - (imageWidth - srcX - regionWidth);
        } else {
            drawX = x_dest - srcX;
        }
        int drawY;
        if ((transform & DirectGraphics.FLIP_VERTICAL) != 0) {
            drawY = y_dest - (imageHeight - srcY - regionHeight);
        } else {
            drawY = y_dest - srcY;
        }
        // Anchor 0 places the transformed image by its top-left corner.
        dg.drawImage(src, drawX, drawY, 0, transform);
        // Reset the clipping rectangle
        g.setClip(0, 0, clipWidth, clipHeight);
    }

    /**
     * Rows are {x, y, state}; the state picks spriteRects row 5 + state, and a row is drawn while
     * x is positive and the state is 14 or less.
     */
    public static int[][] bonusItems = new int[20][3];//x,y,state

    /**
     * Turns a bottom-centre anchor into a top-left corner. dst may be the same array as src, as
     * for ladder pieces. Example: width 24 and height 48 at (100, 200) give (88, 152).
     */
    public static final void placeSprite(int[] dst, int[] src, int width, int height) {
        dst[0] = src[0] - width / 2;
        dst[1] = src[1] - height;
    }

    /**
     * Draws in this order: bonus items, keys, walls, doors, ladders, arrows, then the exit, so
     * later kinds cover earlier ones.
     */
    private static void drawMapObjects(Graphics g) {
        int[] drawPos = new int[2];
        for (int i = 0; i < bonusItems.length; i++) {
            // States 0 to 10 are drawn from fgImage and 11 to 14 from npcImage one pixel higher.
            // Example: state 3 uses row 8, a 10 by 33 region at (48, 79) of fgImage.
            if (bonusItems[i][2] <= 14 && bonusItems[i][0] > 0) {
                drawPos[0] = bonusItems[i][0];
                drawPos[1] = bonusItems[i][1];
                placeSprite(drawPos, bonusItems[i], spriteRects[5 + bonusItems[i][2]][2], spriteRects[5 + bonusItems[i][2]][3]);

                if (bonusItems[i][2] < 11) {
                    drawRegion(g, fgImage,
                            drawPos[0],
                            drawPos[1],
                            spriteRects[5 + bonusItems[i][2]][0],
                            spriteRects[5 + bonusItems[i][2]][1],
                            spriteRects[5 + bonusItems[i][2]][2],
                            spriteRects[5 + bonusItems[i][2]][3]);
                } else {
                    drawRegion(g, npcImage,
                            drawPos[0],
                            drawPos[1] - 1,
                            spriteRects[5 + bonusItems[i][2]][0],
                            spriteRects[5 + bonusItems[i][2]][1],
                            spriteRects[5 + bonusItems[i][2]][2],
                            spriteRects[5 + bonusItems[i][2]][3]);
                }

            }
        }
        // Keys, walls and doors each draw one sprite at their bottom-centre anchor.
        for (int i = 0; i < keyCells.length; i++) {
            if (keyCells[i][0] > 0) {
                drawPos[0] = keyCells[i][0];
                drawPos[1] = keyCells[i][1];
                placeSprite(drawPos, keyCells[i], spriteRects[0][2], spriteRects[0][3]);
                drawRegion(g, fgImage,
                        drawPos[0],
                        drawPos[1],
                        spriteRects[0][0],
                        spriteRects[0][1],
                        spriteRects[0][2],
                        spriteRects[0][3]);
            }
        }
        for (int i = 0; i < wallBlocks.length; i++) {
            if (wallBlocks[i][0] > 0) {
                drawPos[0] = wallBlocks[i][0];
                drawPos[1] = wallBlocks[i][1];
                placeSprite(drawPos, wallBlocks[i], spriteRects[1][2], spriteRects[1][3]);
                drawRegion(g, fgImage,
                        drawPos[0],
                        drawPos[1],
                        spriteRects[1][0],
                        spriteRects[1][1],
                        spriteRects[1][2],
                        spriteRects[1][3]);
            }
        }
        for (int i = 0; i < doorCells.length; i++) {
            if (doorCells[i][0] > 0) {
                drawPos[0] = doorCells[i][0];
                drawPos[1] = doorCells[i][1];
                placeSprite(drawPos, doorCells[i], spriteRects[2][2], spriteRects[2][3]);
                drawRegion(g, fgImage,
                        drawPos[0],
                        drawPos[1],
                        spriteRects[2][0],
                        spriteRects[2][1],
                        spriteRects[2][2],
                        spriteRects[2][3]);
            }
        }
        for (int i = 0; i < ladderCells.length; i++) {
            if (ladderCells[i][0] > 0) {
                // A ladder cell draws a column of ladderLength pieces, each one piece height
                // above the last. Example: y 200 with 16 px pieces puts the bottoms at 200, 184,
                // and so on up to 120.
                for (int j = 0; j < ladderLength; j++) {

                    drawPos[0] = ladderCells[i][0];
                    drawPos[1] = ladderCells[i][1] - j * spriteRects[5][3];
                    placeSprite(drawPos, drawPos, spriteRects[5][2], spriteRects[5][3]);
                    drawRegion(g, fgImage,
                            drawPos[0],
                            drawPos[1],
                            spriteRects[5][0],
                            spriteRects[5][1],
                            spriteRects[5][2],
                            spriteRects[5][3]);
                }
            }
        }
        for (int i = 0; i < arrowCells.length; i++) {
            if (arrowCells[i][0] > 0) {
                // When the second point lies left of the first, both tail pieces sit just left of
                // their points and the shafts step 16 pixels left and 16 up each. Example: first
                // point (150, 200) puts shaft 0 at (123, 152). Otherwise the shafts step right and
                // are drawn mirrored.
                if (arrowCells[i][2] < arrowCells[i][0]) {
                    drawPos[0] = arrowCells[i][0] - 8;
                    drawPos[1] = arrowCells[i][1] - spriteRects[4][3];
                    drawPos[0] -= 3;
                    drawRegion(g, fgImage,
                            drawPos[0],
                            drawPos[1],
                            spriteRects[4][0],
                            spriteRects[4][1],
                            spriteRects[4][2],
                            spriteRects[4][3]);
                    drawPos[0] = arrowCells[i][2] - 4;
                    drawPos[1] = arrowCells[i][3] - spriteRects[4][3];
                    drawPos[0] -= 3;
                    drawRegion(g, fgImage,
                            drawPos[0],
                            drawPos[1],
                            spriteRects[4][0],
                            spriteRects[4][1],
                            spriteRects[4][2],
                            spriteRects[4][3]);
                    for (int k = 0; k < arrowCount; k++) {
                        drawPos[0] = arrowCells[i][0] - (k + 1) * spriteRects[3][2] - 8;
                        drawPos[1] = arrowCells[i][1] - (k + 3) * spriteRects[3][2];
                        drawPos[0] -= 3;
                        drawRegion(g, fgImage,
                                drawPos[0],
                                drawPos[1],
                                spriteRects[3][0],
                                spriteRects[3][1],
                                spriteRects[3][2],
                                spriteRects[3][3]);
                    }

                } else {
                    drawPos[0] = arrowCells[i][0] - 4;
                    drawPos[1] = arrowCells[i][1] - spriteRects[4][3];
                    drawPos[0] += 3;
                    drawRegion(g, fgImage,
                            drawPos[0],
                            drawPos[1],
                            spriteRects[4][0],
                            spriteRects[4][1],
                            spriteRects[4][2],
                            spriteRects[4][3]);
                    drawPos[0] = arrowCells[i][2] - 8;
                    drawPos[1] = arrowCells[i][3] - spriteRects[4][3];
                    drawPos[0] += 3;
                    drawRegion(g, fgImage,
                            drawPos[0],
                            drawPos[1],
                            spriteRects[4][0],
                            spriteRects[4][1],
                            spriteRects[4][2],
                            spriteRects[4][3]);
                    for (int k = 0; k < arrowCount; k++) {
                        drawPos[0] = arrowCells[i][0] + k * spriteRects[3][2] + 8;
                        drawPos[1] = arrowCells[i][1] - (k + 3) * spriteRects[3][2];
                        drawPos[0] += 3;
                        drawRotatedRegion(g, fgImage,
                                drawPos[0],
                                drawPos[1],
                                spriteRects[3][0],
                                spriteRects[3][1],
                                spriteRects[3][2],
                                spriteRects[3][3],
                                DirectGraphics.FLIP_HORIZONTAL);

                    }

                }
            }
        }
        // The exit shows only in world MapData.exitWorld, and only while strictly inside the
        // screen.
        if (GameCanvas.tileCoords[0] == MapData.exitWorld) {
            // worldToScreen returns a new array on each call; the exit's top-left corner sits 8
            // left of and 15 above its screen position.
            if (worldToScreen(MapData.exitX, MapData.exitY)[0] > 0 && worldToScreen(MapData.exitX, MapData.exitY)[0] < screenWidth) {
                if (worldToScreen(MapData.exitX, MapData.exitY)[1] > 0 && worldToScreen(MapData.exitX, MapData.exitY)[1] < screenHeight) {
                    drawRegion(g, fgImage,
                            worldToScreen(MapData.exitX, MapData.exitY)[0] - 8,
                            worldToScreen(MapData.exitX, MapData.exitY)[1] - 15,
                            spriteRects[20][0],
                            spriteRects[20][1],
                            spriteRects[20][2],
                            spriteRects[20][3]);
                }
            }
        }
    }
    /**
     * Respawn position and state; saveRespawnPoint overwrites them from the actor.
     */
    public static int respawnX = 10 + 5;
    public static int respawnY = 181 + 10;
    public static int respawnState = 0;

    /**
     * Maps the actor's state to a respawn state: 29 and 11 give 11, 14 and 15 give 13 with y
     * lowered by 10, 3 gives 1, and any other state gives 0. The position is copied in every case.
     */
    public static final void saveRespawnPoint(Actor actor) {
        if (actor.state == 29) {
            respawnState = 11;
            respawnX = actor.x;
            respawnY = actor.y;
        } else if (actor.state == 14 || actor.state == 15) {
            respawnState = 13;
            respawnX = actor.x;
            respawnY = actor.y + 10;
        } else if (actor.state == 11) {
            respawnState = 11;
            respawnX = actor.x;
            respawnY = actor.y;
        } else {
            if (actor.state == 3) {
                respawnState = 1;
            } else {
                respawnState = 0;
            }
            respawnX = actor.x;
            respawnY = actor.y;
        }
        respawnFacingLeft = actor.facingLeft;
    }

    /**
     * Tile ids number the sheet's cells row by row. Example: a 128-pixel-wide sheet has 8 columns,
     * so tile 19 is column 3, row 2, at offset (48, 32).
     */
    private static void setTileOffset(int tile) {
        int columns = tileImage.getWidth() / tileWidth;
        int x = tile % columns;
        int y = tile / columns;
        tileOffsetX = x * tileWidth;
        tileOffsetY = y * tileHeight;
    }

    /**
     * Subtracts the view origin in pixels and returns a new array. Example: origin (10, 0) maps
     * world (200, 50) to screen (40, 50).
     */
    public static final int[] worldToScreen(int x, int y) {
        int[] result = new int[2];
        result[0] = mapOrigin[0] * tileWidth;
        result[1] = mapOrigin[1] * tileHeight;
        result[0] = x - result[0];
        result[1] = y - result[1];
        return result;
    }

    /**
     * Inverse of worldToScreen: adds the view origin in pixels, so origin (10, 0) maps screen (40,
     * 50) back to world (200, 50).
     */
    public static final int[] screenToWorld(int x, int y) {
        int[] result = new int[2];
        result[0] = mapOrigin[0] * tileWidth;
        result[1] = mapOrigin[1] * tileHeight;
        result[0] = x + result[0];
        result[1] = y + result[1];
        return result;
    }

    /**
     * Clears pending and released keys to -99, then clears before loading so that slot rows past
     * those collectSpawns fills stay at zero, which marks them empty.
     */
    public static final void resetLevel() {
        GameCanvas.alertMode = false;
        GameCanvas.pendingKey = -99;
        GameCanvas.releasedKey = -99;
        clearLevelTiles();
        loadLevelTiles();
    }

    /**
     * Copies a 13 by 11 window of the current stage's map, starting at mapOrigin, into tileMap,
     * refills every slot array, resets the enemies and paints the new grid into the buffer. An
     * origin outside the checked range returns at once, leaving the cleared grid and empty slots.
     */
    static final void loadLevelTiles() {
        int viewX = mapOrigin[0];
        int viewY = mapOrigin[1];
        if (viewX < 0 || viewX > MapData.MAP_W || viewY < 0 || viewY > MapData.MAP_H) {
            return;
        }
        for (int y = 0; y < tileMap.length; y++) {
            for (int x = 0; x < tileMap[0].length; x++) {
                // tileData is indexed [stage][row][column], with the stage taken from
                // GameCanvas.tileCoords[0].
                int tileId = MapData.tileData[GameCanvas.tileCoords[0]][viewY][viewX];
                tileMap[y][x] = tileId;
                viewX++;
            }
            viewX = mapOrigin[0];
            viewY++;
        }
        // Arrows and ladders carry two points per entry; the rest carry one.
        collectSpawns(1, wallBlocks, MapData.wallData);
        collectSpawns(1, doorCells, MapData.doorData);
        collectSpawns(2, arrowCells, MapData.arrowData);
        collectSpawns(2, ladderCells, MapData.ladderData);
        collectSpawns(1, keyCells, MapData.keyData);
        collectSpawns(1, smallBlocks, MapData.smallBlockData);
        collectSpawns(1, hangingBlocks, MapData.hangingBlockData);
        collectSpawns(1, lollipops, MapData.lollipopData);
        collectSpawns(1, bonusItems, MapData.bonusData);
        collectSpawns(1, textTriggers, MapData.textTriggerData);
        collectSpawns(1, pageCells, MapData.pageData);
        placeEnemies();

        // The grid is painted once per load into the off-screen buffer.
        drawTileMap(bufferGraphics);
        // A pending needsRedraw on the player is consumed here and puts the player back in state
        // 0.
        if (GameCanvas.player.needsRedraw) {
            GameCanvas.player.needsRedraw = false;
            GameCanvas.player.state = 0;
        }
    }

    /**
     * Fills the grid with tile 1 and its bottom row with tile 0, empties every slot array,
     * fireballs and spawn rows included, stops the shot and hides the message.
     */
    static final void clearLevelTiles() {
        for (int y = 0; y < tileMap.length; y++) {
            for (int x = 0; x < tileMap[0].length; x++) {
                if (y == tileMap.length - 1) {
                    tileMap[y][x] = 0;
                } else {
                    tileMap[y][x] = 1;
                }
            }
        }
        clearArray(wallBlocks);
        clearArray(doorCells);
        clearArray(arrowCells);
        clearArray(ladderCells);
        clearArray(fireballs);
        clearArray(hangingBlocks);
        clearArray(smallBlocks);
        clearArray(lollipops);
        clearArray(keyCells);
        clearArray(bonusItems);
        clearArray(textTriggers);
        clearArray(pageCells);
        clearArray(spawnTable);
        for (int w = 0; w < shotState.length; w++) {
            shotState[w] = 0;
        }
        GameCanvas.messageVisible = false;
    }

    /**
     * Zeroes a rectangular array, taking each row's length from row 0; an array with no rows is
     * left as is.
     */
    static final void clearArray(int array[][]) {
        for (int y = 0; y < array.length; y++) {
            for (int x = 0; x < array[0].length; x++) {
                array[y][x] = 0;
            }
        }
    }

    /**
     * Rows from MapData.textTriggerData: screen x and y, then the entry's extra values.
     */
    public static int[][] textTriggers = new int[10][7];
    /**
     * Row i feeds GameCanvas.enemies[i]: columns 0 and 1 are screen x and y, and columns 2 to 7
     * copy data columns 3 to 8. placeEnemies reads columns 3 and 4.
     */
    public static int[][] spawnTable = new int[5][8]; //table to hold spawn points found in current view

    //copies the entries of the current stage that lie on screen into table
    //return number of spawns found
    static final int collectSpawns(int pointCount, int table[][], int data[][]) {

        int count = 0;
        // Data rows are {stage, then pointCount x,y pairs, then extra values}, and only rows for
        // the current stage count. Example: pointCount 1, origin (0, 0) and row {3, 120, 80, 5, 7}
        // on stage 3 give table row {120, 80, 5, 7}.
        for (int entry = 0; entry < data.length; entry++) {
            // Rows for other stages are skipped.
            if (data[entry][0] != GameCanvas.tileCoords[0]) {
                continue;
            }
            for (int s = 0; s < pointCount; s++) {

                int screenPos[] = worldToScreen(data[entry][s * 2 + 1], data[entry][s * 2 + 2]);
                // A point exactly on a screen edge counts as off screen; with two points, the
                // entry is taken if either point is inside, and all its points are copied.
                if (screenPos[0] <= 0
                        || screenPos[0] >= screenWidth
                        || screenPos[1] <= 0
                        || screenPos[1] >= screenHeight) {
                    continue;
                }
                for (int x = 0; x < pointCount; x++) {
                    int coord[] = worldToScreen(data[entry][x * 2 + 1], data[entry][x * 2 + 2]);
                    table[count][x * 2] = coord[0];
                    table[count][x * 2 + 1] = coord[1];
                }
                // Extra values shift down one column, since the stage column is not copied; each
                // row's length is taken from row 0 of data.
                for (int x = pointCount * 2 + 1; x < data[0].length; x++) {
                    table[count][x - 1] = data[entry][x];
                }
                count++;
                // Stops after the first on-screen point so an entry fills only one table row.
                break;
            }
        }
        return count;
    }

    /**
     * Each of the five rows resets GameCanvas.enemies[i], including rows that stayed zero because
     * fewer spawns were on screen; the enemies array must hold a non-null actor at each of these
     * indices. Column 3 above 0 passes true and column 4 is passed as is.
     */
    static final void placeEnemies() {
        collectSpawns(1, spawnTable, MapData.spawnData);
        for (int i = 0; i < spawnTable.length; i++) {
            GameCanvas.enemies[i].reset(spawnTable[i][0], spawnTable[i][1],
                    0, 0,
                    spawnTable[i][4], spawnTable[i][3] > 0,
                    false);
        }
    }

    /**
     * Horizontal limits allow half the width past either side, to fit a centre anchor; vertical
     * limits allow the full height below the view and require y above 0. Example: width 16 accepts
     * x from -7 to viewWidth + 7.
     */
    static final boolean isOnScreen(int x, int y, int width, int height) {
        if (x < GameCanvas.viewWidth + width / 2 && x > 0 - width / 2
                && y < GameCanvas.viewHeight + height && y > 0) {
            return true;
        }
        return false;
    }
    /**
     * Set by updatePath when its first segment ends on a tile in the heavy range; while set,
     * updateShot wakes enemies at each segment end.
     */
    static boolean pathBlocked = false;
}
