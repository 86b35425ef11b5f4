/*
 * Plays a scripted cutscene in three phases: a fading text scroll, animated sprite scenes, and
 * paged dialogue text. loadStage builds the background page and sprites; render is then called
 * once per frame and runs drawScroll, drawStage and drawText in that order. The phase is set by
 * three fields: scrolling, state (scene, -1 when none) and noteIndex (dialogue, -1 when none). A
 * finished scene calls showText(state), which clears state. A finished dialogue calls
 * setState(noteIndex + 1), which clears noteIndex, or after note 9 starts the credits scroll. Each
 * active draw method resets the shared GameCanvas.pendingKey to -99, so a key press is used by the
 * first active phase in a frame. render reports true once all three fields are idle.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Story stage view.
 * Handles the intro sequence, the animated story scenes, cutscene text,
 * and the ending sequence.
 */
public final class StageView {

    // Stage & state
    int stage;           // 0 = intro, 1+ = end credits
    int state;           // Current sub-state (-1 = between states)
    int noteIndex;       // Note being shown (-1 = none)
    /**
     * While true, only drawScroll draws; drawStage and drawText both return at once, and render
     * cannot report the sequence finished.
     */
    boolean scrolling;

    // Pre-rendered background page
    Image pageImage;

    // Text scroll
    int scrollY;

    // Height of one text line
    int lineHeight;

    // Boss sprite sheet
    Image bossImage;

    // End credits image
    Image endImage;

    // Sprites for dialog states
    Actor mainSprite;
    /**
     * Created only by the ending branch of loadStage; setState and drawStage use it in states 7 to
     * 9.
     */
    Actor secondSprite;

    // Map data for end credits background
    int[][] mapData;

    // Polygon vertices for fullscreen highlights
    int[] polyX;
    /**
     * Together with polyX these list the four corners of a rectangle covering the whole view,
     * passed to fillPolygon for the state 8 flashes.
     */
    int[] polyY;

    // Flags set while the map or the sprites are being drawn
    public static boolean drawingMap;
    /**
     * drawingMap is true only around GameField.drawTileMap in loadStage; drawingSprites is true
     * only while drawStage's active branch runs.
     */
    public static boolean drawingSprites;

    public StageView() {
        this.state = 0;
        this.noteIndex = -1;
        this.scrolling = false;
        // loadStage overwrites this with screenHeight, so this value only holds before the first
        // load.
        this.scrollY = GameField.screenHeight / 3 * 2;
        this.lineHeight = 13;
        // Corners in order (0,0), (w,0), (w,h), (0,h), so the filled polygon is the full view.
        this.polyX = new int[]{0, GameCanvas.viewWidth, GameCanvas.viewWidth, 0};
        this.polyY = new int[]{0, 0, GameCanvas.viewHeight, GameCanvas.viewHeight};
    }

    /**
     * Sets up the intro (stage below 1) or the ending sequence.
     */
    public final void loadStage(int stage) {
        // stage picks the branch here and again in drawStage's skip handling and in drawScroll's
        // fade rules.
        this.stage = stage;
        this.mainSprite = new Actor();
        this.mainSprite.init(110, 200, 0, 0, 3, true, false);
        // Clears the shared back buffer to black, so nothing from before the scene shows in it.
        GameCanvas.backGraphics.setColor(0, 0, 0);
        GameCanvas.backGraphics.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        // Scroll text starts at the bottom edge of the screen and moves up from there.
        this.scrollY = GameField.screenHeight;
        // lineHeight follows the menu font, so scroll spacing and how many dialogue lines fit both
        // depend on it.
        this.lineHeight = MenuScreens.font.getHeight();

        // The intro begins with scrolling set, so the scroll plays first; drawStage and
        // drawText both wait while it is set.
        if (stage < 1) {
            // Intro stage: gradient background page
            this.state = 0;
            this.scrolling = true;
            // The text cursor is reset before prepareText so drawScroll starts from the first
            // wrapped line; drawScroll reads only page 0 of wrappedText.
            GameCanvas.textPageIndex = 0;
            GameCanvas.textLineIndex = 0;
            GameCanvas.prepareText(GameCanvas.textStrings, 83, 1, 144);
            try {
                // The background page is built once here; drawStage copies it into the back buffer
                // every frame instead of redrawing the gradient.
                this.pageImage = Image.createImage(GameCanvas.viewWidth, GameCanvas.viewHeight);
                Graphics g = this.pageImage.getGraphics();
                g.setColor(159, 108, 140);
                g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);

                int y;
                // Rows 0 to 118 fade from black up to (159,108,140); for example row 59 gets
                // (78,53,69) through integer division.
                for (y = 0; y < 119; ++y) {
                    // The drawn lines are 176 pixels wide; the fillRect above covers everything
                    // the two loops leave.
                    g.setColor(159 * y / 119, 108 * y / 119, 140 * y / 119);
                    g.drawLine(0, y, 176, y);
                }
                for (y = 119; y < 178; ++y) {
                    // Rows 119 to 177 fade back down from (159,108,140); row 177 gets (159-58,
                    // 108-40, 140-41) = (101,68,99).
                    g.setColor(159 - 60 * (y - 119) / 59, 108 - 41 * (y - 119) / 59, 140 - 42 * (y - 119) / 59);
                    g.drawLine(0, y, 176, y);
                }
                // The image's bottom edge sits on the page's bottom edge.
                g.drawImage(Image.createImage("/map/First.png"), 0, GameCanvas.viewHeight, Graphics.LEFT | Graphics.BOTTOM);
            } catch (Exception e) {
            }
        } else {
            // Stage 1+: ending, background page drawn from last.MAP
            this.state = 5;
            // The ending has no scroll before its first scene, so drawStage starts state 5 on the
            // next frame.
            this.scrolling = false;
            this.secondSprite = new Actor();
            this.secondSprite.init(110, 200, 0, 0, 3, false, false);
            try {
                // The map stream is closed before the map is handed to GameField.
                DataInputStream mapIn = new DataInputStream((this.getClass()).getResourceAsStream("/map/last.MAP"));
                this.mapData = MapData.readTileMap(mapIn);
                mapIn.close();
                // GameField.tileMap is set to this map before the tile image is loaded and
                // drawTileMap is called below.
                GameField.tileMap = this.mapData;
                GameField.loadTileImage("/map/bg2.png");
                this.pageImage = Image.createImage(GameCanvas.viewWidth, GameCanvas.viewHeight);
                Graphics g = this.pageImage.getGraphics();
                g.setColor(67125);
                // Fills only a top band of viewHeight - 198 pixels, which is 10 pixels with a
                // 208-pixel view; the map is drawn under it.
                g.fillRect(0, 0, 176, GameCanvas.viewHeight - 198);
                // Draw the map tiles onto the page image
                drawingMap = true;
                // Draws the map into the page image's graphics rather than the screen, so the
                // ending page holds the map as a static picture.
                GameField.drawTileMap(g);
                drawingMap = false;
                // endImage is loaded only for the ending; drawScroll's ending branch reads its
                // height.
                this.endImage = Image.createImage("/End.png");
            } catch (Exception e) {
            }
        }

        try {
            // Both branches use boss.png: states 1 to 3 and 5 to 9 copy regions of it in
            // drawStage.
            this.bossImage = Image.createImage("/boss.png");
        } catch (Exception e) {
        }

        // Initialize player for dialog states
        GameCanvas.player.visible = true;
        GameCanvas.player.x = 35;
        GameCanvas.player.y = 200;
        // Scenes run at frame rate 10; render puts it back to 16 when the sequence ends.
        GameCanvas.frameRate = 10;
        // Applies the start positions of the first state, 0 for the intro or 5 for the ending.
        this.setState(this.state);
    }

    /**
     * Transition to the given sub-state and configure sprites accordingly.
     */
    public final void setState(int state) {
        // Clearing noteIndex stops drawText until the next showText.
        this.noteIndex = -1;
        // A state outside 0 to 9 only stores the value and clears noteIndex, with no sprite
        // change.
        this.state = state;
        // In each case mainSprite plays animation state + 9; the player plays animation state in
        // every case except 7 and 8, where secondSprite plays state + 12 instead.
        switch (state) {
            case 0:
                GameCanvas.player.setAnimation(1, state);
                this.mainSprite.setAnimation(1, state + 9);
                this.mainSprite.x = 20;
                this.mainSprite.y = 200;
                return;
            case 1:
                GameCanvas.player.setAnimation(1, state);
                this.mainSprite.setAnimation(1, state + 9);
                this.mainSprite.x = 170;
                this.mainSprite.y = 172;
                return;
            case 2:
                GameCanvas.player.setAnimation(1, state);
                this.mainSprite.setAnimation(1, state + 9);
                return;
            case 3:
                GameCanvas.player.setAnimation(1, state);
                this.mainSprite.setAnimation(1, state + 9);
                return;
            case 4:
                GameCanvas.player.setAnimation(1, state);
                this.mainSprite.setAnimation(1, state + 9);
                return;
            case 5:
                GameCanvas.player.setAnimation(1, state);
                this.mainSprite.setAnimation(1, state + 9);
                this.mainSprite.x = 125;
                this.mainSprite.y = 201;
                GameCanvas.player.x = 20;
                GameCanvas.player.y = 200;
                return;
            case 6:
                GameCanvas.player.setAnimation(1, state);
                this.mainSprite.setAnimation(1, state + 9);
                return;
            // secondSprite starts on the player's position, so the swap from player to
            // secondSprite happens in place.
            case 7:
                this.mainSprite.setAnimation(1, state + 9);
                this.secondSprite.setAnimation(1, state + 12);
                this.secondSprite.x = GameCanvas.player.x;
                this.secondSprite.y = GameCanvas.player.y;
                this.secondSprite.visible = true;
                return;
            case 8:
                this.mainSprite.setAnimation(1, state + 9);
                this.secondSprite.setAnimation(1, state + 12);
                return;
            // The reverse swap: the player takes secondSprite's position and plays animation 7.
            case 9:
                GameCanvas.player.setAnimation(1, 7);
                GameCanvas.player.x = this.secondSprite.x;
                GameCanvas.player.y = this.secondSprite.y;
                this.mainSprite.setAnimation(1, state + 9);
                return;
        }
    }

    /**
     * Show a cutscene text at the given state index and begin reading from top of the text.
     */
    public final void showText(int note) {
        // Clearing state stops drawStage; drawText takes over on the same frame because render
        // calls it after drawStage.
        this.state = -1;
        this.noteIndex = note;
        // The page and line cursors restart so drawText shows the new text from its first line.
        GameCanvas.textPageIndex = 0;
        GameCanvas.textLineIndex = 0;
        // Each note reads the next block of textStrings: the start index plus the count gives the
        // next note's start, as 48 + 5 = 53 and 76 + 2 = 78. Note 4 has no case because state 4
        // ends the intro without a note.
        switch (note) {
            case 0:
                GameCanvas.prepareText(GameCanvas.textStrings, 48, 5, 168);
                return;
            case 1:
                GameCanvas.prepareText(GameCanvas.textStrings, 53, 6, 168);
                return;
            case 2:
                GameCanvas.prepareText(GameCanvas.textStrings, 59, 2, 168);
                return;
            case 3:
                GameCanvas.prepareText(GameCanvas.textStrings, 61, 5, 168);
                return;
            case 5:
                GameCanvas.prepareText(GameCanvas.textStrings, 66, 3, 168);
                return;
            case 6:
                GameCanvas.prepareText(GameCanvas.textStrings, 69, 2, 168);
                return;
            case 7:
                GameCanvas.prepareText(GameCanvas.textStrings, 71, 2, 168);
                return;
            case 8:
                GameCanvas.prepareText(GameCanvas.textStrings, 73, 3, 168);
                return;
            case 9:
                GameCanvas.prepareText(GameCanvas.textStrings, 76, 2, 168);
                return;
        }
    }

    /**
     * Draw the current state sprites, handle animation triggers, and detect input.
     */
    public final void drawStage(Graphics g) {
        // Runs only with a scene active and the scroll finished; the intro's state 0 waits here
        // until drawScroll clears scrolling.
        if (this.state >= 0 && !this.scrolling) {
            g.drawImage(GameCanvas.backImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            // g gets the back buffer as it stood, then the page is copied over the back buffer,
            // wiping last frame's drawings before this frame's are added.
            GameCanvas.backGraphics.drawImage(this.pageImage, 0, 0, 0);
            // offsetY shifts the fixed scene coordinates to the bottom of the view: 0 for a
            // 208-pixel view, 12 for a 220-pixel one.
            int offsetY = GameCanvas.viewHeight - 208;
            drawingSprites = true;

            switch (this.state) {
                case 0:
                case 4:
                    GameCanvas.player.animate();
                    this.mainSprite.animate();
                    // Either sprite finishing ends the scene. State 4 has no note, so the intro
                    // ends with state -1 and noteIndex already -1 from setState.
                    if (GameCanvas.player.isFinished() || this.mainSprite.isFinished()) {
                        if (this.state == 4) {
                            this.state = -1;
                        } else {
                            // State 0 opens note 0; after it drawText calls setState(1).
                            this.showText(this.state);
                        }
                    }
                    break;
                case 1:
                    GameCanvas.player.animate();
                    this.mainSprite.animate();
                    // The boss region is drawn only while the player's frame is 0 to 99.
                    if (GameCanvas.player.frame >= 0 && GameCanvas.player.frame < 100) {
                        GameField.drawRotatedRegion(GameCanvas.backGraphics, this.bossImage,
                                14, 162 + offsetY, 187, 59, 12, 38, DirectGraphics.FLIP_HORIZONTAL);
                    }
                    if (GameCanvas.player.isFinished() || this.mainSprite.isFinished()) {
                        this.showText(this.state);
                    }
                    break;
                case 2:
                    GameCanvas.player.animate();
                    this.mainSprite.animate();
                    if (GameCanvas.player.frame >= 0 && GameCanvas.player.frame < 100) {
                        GameField.drawRotatedRegion(GameCanvas.backGraphics, this.bossImage,
                                14, 162 + offsetY, 187, 59, 12, 38, DirectGraphics.FLIP_HORIZONTAL);
                    }
                    // Frames 3 to 7 draw the item region moving right 9 pixels per frame: frame 3
                    // at x 44, frame 7 at x 80.
                    if (GameCanvas.player.frame > 2 && GameCanvas.player.frame < 8) {
                        GameField.drawRegion(GameCanvas.backGraphics, GameField.itemImage,
                                44 + (GameCanvas.player.frame - 3) * 9, 168 + offsetY, 11, 0, 7, 4);
                    }
                    // Plays sound 1 on frame 8 only when music is on.
                    if (MenuScreens.musicOn && GameCanvas.player.frame == 8) {
                        SoundPlayer.playWav(1);
                    }
                    if (GameCanvas.player.isFinished() || this.mainSprite.isFinished()) {
                        this.showText(this.state);
                    }
                    break;
                case 3:
                    GameCanvas.player.animate();
                    this.mainSprite.animate();
                    if (GameCanvas.player.frame >= 0 && GameCanvas.player.frame < 100) {
                        GameField.drawRotatedRegion(GameCanvas.backGraphics, this.bossImage,
                                14, 162 + offsetY, 187, 59, 12, 38, DirectGraphics.FLIP_HORIZONTAL);
                    }
                    if (GameCanvas.player.isFinished() || this.mainSprite.isFinished()) {
                        this.showText(this.state);
                    }
                    break;
                case 5:
                case 6:
                    if (GameCanvas.player.frame >= 0 && GameCanvas.player.frame < 100) {
                        GameField.drawRegion(GameCanvas.backGraphics, this.bossImage,
                                136, 182 + offsetY, 134, 75, 19, 19);
                    }
                    GameCanvas.player.animate();
                    this.mainSprite.animate();
                    // Ending states 5 and 6 open notes 5 and 6 when they finish.
                    if (GameCanvas.player.isFinished() || this.mainSprite.isFinished()) {
                        if (this.state == 4) {
                            this.state = -1;
                        } else {
                            this.showText(this.state);
                        }
                    }
                    break;
                case 7:
                    if (GameCanvas.player.frame >= 0 && GameCanvas.player.frame < 100) {
                        GameField.drawRegion(GameCanvas.backGraphics, this.bossImage,
                                136, 182 + offsetY, 134, 75, 19, 19);
                    }
                    this.secondSprite.animate();
                    this.mainSprite.animate();
                    if (this.secondSprite.isFinished() || this.mainSprite.isFinished()) {
                        this.showText(this.state);
                    }
                    break;
                case 8:
                    if (GameCanvas.player.frame >= 0 && GameCanvas.player.frame < 100) {
                        GameField.drawRegion(GameCanvas.backGraphics, this.bossImage,
                                136, 182 + offsetY, 134, 75, 19, 19);
                    }
                    this.mainSprite.animate();
                    this.secondSprite.animate();
                    // Screen flash sequence (white fade at specific frames)
                    if (this.mainSprite.frame > 41 && this.mainSprite.frame < 47) {
                        // Flash timing by mainSprite frame: 42 to 46 translucent white (alpha
                        // 0x90), 47 to 58 opaque white, 59 to 65 translucent again.
                        GameCanvas.directGraphics.fillPolygon(this.polyX, 0, this.polyY, 0, 4, 0x90FFFFFF);
                    }
                    if (this.mainSprite.frame > 46 && this.mainSprite.frame < 59) {
                        GameCanvas.directGraphics.fillPolygon(this.polyX, 0, this.polyY, 0, 4, 0xFFFFFFFF);
                    }
                    if (this.mainSprite.frame > 58 && this.mainSprite.frame < 66) {
                        GameCanvas.directGraphics.fillPolygon(this.polyX, 0, this.polyY, 0, 4, 0x90FFFFFF);
                    }
                    // State 8 waits on secondSprite, not the player, because the player is not
                    // animated in states 7 and 8.
                    if (this.secondSprite.isFinished() || this.mainSprite.isFinished()) {
                        this.showText(this.state);
                    }
                    break;
                case 9:
                    // The boss region changes at player frame 14, drawn from a different source
                    // region and position.
                    if (GameCanvas.player.frame >= 0 && GameCanvas.player.frame < 14) {
                        GameField.drawRegion(GameCanvas.backGraphics, this.bossImage,
                                136, 182 + offsetY, 134, 75, 19, 19);
                    } else {
                        GameField.drawRegion(GameCanvas.backGraphics, this.bossImage,
                                139, 165 + offsetY, 187, 59, 12, 38);
                    }
                    this.mainSprite.animate();
                    GameCanvas.player.animate();
                    if (GameCanvas.player.isFinished() || this.mainSprite.isFinished()) {
                        this.showText(this.state);
                    }
                    break;
            }

            // Skip key ends the animated scenes
            if (GameCanvas.pendingKey == -7 || GameCanvas.pendingKey == -11) {
                // noteIndex is cleared as well, so a note opened by a scene finishing on this same
                // frame does not show.
                this.state = -1;
                this.noteIndex = -1;
                // In the intro, skipping leaves all three phase fields idle, so render ends the
                // sequence this frame.
                if (this.stage < 1) {
                    this.scrolling = false;
                } else {
                    if (MenuScreens.musicOn) {
                        try {
                            // Sound player 1 is started once for the credits here and in drawText;
                            // drawScroll stops it when the credits end.
                            SoundPlayer.players[1].setLoopCount(1);
                            SoundPlayer.players[1].start();
                        } catch (Exception e) {}
                    }
                    // The credits scroll starts on the next frame, because render has already
                    // called drawScroll this frame.
                    this.scrolling = true;
                    GameCanvas.textPageIndex = 0;
                    GameCanvas.textLineIndex = 0;
                    GameCanvas.prepareText(GameCanvas.textStrings, 85, 46, 144);
                }
            }

            // Clear the consumed key
            GameCanvas.pendingKey = -99;
            // Reset after pendingKey is cleared, so it is true only while scene sprites are drawn.
            drawingSprites = false;
        }
    }

    /**
     * Draw the dialogue text box and page through it on key presses.
     */
    public final void drawText(Graphics g) {
        // The font is set even when no dialogue is shown.
        g.setFont(MenuScreens.font);
        if (this.noteIndex >= 0 && !this.scrolling) {
            // Drawn 60 pixels higher than in drawStage, so back-buffer row 60 is at the top of the
            // screen.
            g.drawImage(GameCanvas.backImage, 0, -60, Graphics.LEFT | Graphics.TOP);
            g.setColor(0, 0, 0);
            int stripHeight = 88;
            // barHeight is half the height left around the 88-pixel middle band. With viewHeight
            // 208 it is 60, which holds 4 lines of 13 pixels.
            int barHeight = (GameCanvas.viewHeight - stripHeight) >> 1;

            // Top and bottom panel backgrounds
            g.setColor(0, 0, 0);
            // Top and bottom black bars, each barHeight tall, leave the 88-pixel middle band
            // showing the scene.
            g.fillRect(0, 0, 176, barHeight);
            g.fillRect(0, barHeight + stripHeight, 176, barHeight);

            // Soft key indicators in the bottom corners
            MenuScreens.drawTick(g, 2, GameField.screenHeight - 7, 10682112);
            // Tick colours are fixed values passed through to MenuScreens.drawTick.
            MenuScreens.drawTick(g, GameField.screenWidth - 7, GameField.screenHeight - 7, 27459328);

            // Text position (top or bottom panel)
            int lineY = 3;
            // textAtTop flips on each new page, so pages alternate between the top and bottom
            // bars.
            if (!GameCanvas.textAtTop) {
                lineY = barHeight + stripHeight + 3;
            }

            g.setColor(255, 255, 255);
            // At most four lines are drawn, even when more would fit, and paging advances by the
            // lines drawn.
            int visibleLines = barHeight / this.lineHeight;
            // For example with barHeight 60: lineHeight 13 gives 4 lines, lineHeight 10 gives 6,
            // cut to 4.
            if (visibleLines > 4) {
                visibleLines = 4;
            }

            // Draw up to 4 text lines
            g.drawString(GameCanvas.wrappedText[GameCanvas.textPageIndex][GameCanvas.textLineIndex],
                    5, lineY, 20);
            if (visibleLines > 1 && GameCanvas.textLineIndex + 1 < GameCanvas.wrappedText[GameCanvas.textPageIndex].length) {
                g.drawString(GameCanvas.wrappedText[GameCanvas.textPageIndex][GameCanvas.textLineIndex + 1],
                        5, lineY + this.lineHeight, 20);
            }
            if (visibleLines > 2 && GameCanvas.textLineIndex + 2 < GameCanvas.wrappedText[GameCanvas.textPageIndex].length) {
                g.drawString(GameCanvas.wrappedText[GameCanvas.textPageIndex][GameCanvas.textLineIndex + 2],
                        5, lineY + this.lineHeight * 2, 20);
            }
            if (visibleLines > 3 && GameCanvas.textLineIndex + 3 < GameCanvas.wrappedText[GameCanvas.textPageIndex].length) {
                g.drawString(GameCanvas.wrappedText[GameCanvas.textPageIndex][GameCanvas.textLineIndex + 3],
                        5, lineY + this.lineHeight * 3, 20);
            }

            // Next key — advance by visibleLines
            if (GameCanvas.pendingKey == -6 || GameCanvas.pendingKey == -5 || GameCanvas.pendingKey == Canvas.KEY_NUM5) {
                GameCanvas.textLineIndex += visibleLines;
            }
            if (GameCanvas.textLineIndex >= GameCanvas.wrappedText[GameCanvas.textPageIndex].length) {
                GameCanvas.textLineIndex = 0;
                GameCanvas.textPageIndex++;
                GameCanvas.textAtTop = !GameCanvas.textAtTop;
            }
            // Skip jumps past the last page, so the check below ends the note this frame.
            if (GameCanvas.pendingKey == -7 || GameCanvas.pendingKey == -11) {
                GameCanvas.textPageIndex = GameCanvas.wrappedText.length;
            }
            if (GameCanvas.textPageIndex >= GameCanvas.wrappedText.length) {
                // Note 9 is the last: its end starts the credits scroll with 46 strings from index
                // 85 instead of a tenth scene.
                if (this.noteIndex + 1 == 10) {
                    this.noteIndex = -1;
                    this.scrolling = true;
                    if (MenuScreens.musicOn) {
                        try {
                            SoundPlayer.players[1].setLoopCount(1);
                            SoundPlayer.players[1].start();
                        } catch (Exception e) {}
                    }
                    GameCanvas.textPageIndex = 0;
                    GameCanvas.textLineIndex = 0;
                    GameCanvas.prepareText(GameCanvas.textStrings, 85, 46, 144);
                } else {
                    // Starts the next scene; setState clears noteIndex, so drawText stops drawing
                    // from the next frame.
                    this.setState(this.noteIndex + 1);
                }
            }
            // Clears the key for every dialogue frame, including frames without a press.
            GameCanvas.pendingKey = -99;
        }
    }

    /**
     * Render the scrolling credits/intro overlay at the current scroll position.
     */
    public final void drawScroll(Graphics g) {
        // As in drawText, the font is set whether or not the scroll is active.
        g.setFont(MenuScreens.font);
        if (this.scrolling) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, GameField.screenWidth, GameField.screenHeight);
            int brightness;
            int row;
            // The intro and the ending use different fade bands, scroll speeds and stop points.
            if (this.stage < 1) {
                // Intro stage scroll — dark background, gradient fade
                for (row = 0; row < GameCanvas.wrappedText[0].length; ++row) {
                    // Fade by a line's y: below 50 it is y * 8 (y 20 gives 160), above 148 it is
                    // (screenHeight - y) * 8, else full white; the clamp keeps 0 to 255.
                    if (this.scrollY + row * this.lineHeight < 50) {
                        brightness = (this.scrollY + row * this.lineHeight) * 8;
                    } else if (this.scrollY + row * this.lineHeight > 148) {
                        brightness = (GameField.screenHeight - this.scrollY - row * this.lineHeight) * 8;
                    } else {
                        brightness = 255;
                    }

                    if (brightness < 0) {
                        brightness = 0;
                    }
                    if (brightness > 255) {
                        brightness = 255;
                    }
                    g.setColor(brightness, brightness, brightness);
                    // Only lines within one line height above the top or above the bottom edge are
                    // drawn.
                    if (this.scrollY + row * this.lineHeight >= 0 - this.lineHeight
                            && this.scrollY + row * this.lineHeight < GameField.screenHeight) {
                        g.drawString(GameCanvas.wrappedText[0][row], 21,
                                this.scrollY + row * this.lineHeight, 20);
                    }
                }

                // The intro moves 2 pixels per frame and stops once the block's bottom is above y
                // 15. With 10 lines of 13 pixels starting at y 208 it needs scrollY below -115,
                // which takes 162 frames.
                this.scrollY -= 2;
                if (this.scrollY + this.lineHeight * GameCanvas.wrappedText[0].length < 15) {
                    this.scrolling = false;
                }
            } else {
                // Ending scroll — lines fade in from y=90 and fade out below y=168
                for (row = 0; row < GameCanvas.wrappedText[0].length; ++row) {
                    // Fade in from y 90: (y - 90) * 10 gives 0 at 90, 100 at 100 and 250 at 115;
                    // above 168 it fades by distance to the screen bottom.
                    if (this.scrollY + row * this.lineHeight < 130) {
                        brightness = (this.scrollY + row * this.lineHeight - 90) * 10;
                    } else if (this.scrollY + row * this.lineHeight > 168) {
                        brightness = (GameField.screenHeight - this.scrollY - row * this.lineHeight) * 10;
                    } else {
                        brightness = 255;
                    }

                    if (brightness < 0) {
                        brightness = 0;
                    }
                    if (brightness > 255) {
                        brightness = 255;
                    }
                    g.setColor(brightness, brightness, brightness);
                    // Lines are drawn only from one line above the bottom of the end image down to
                    // the screen's bottom edge.
                    if (this.scrollY + row * this.lineHeight >= this.endImage.getHeight() - this.lineHeight
                            && this.scrollY + row * this.lineHeight < GameField.screenHeight) {
                        g.drawString(GameCanvas.wrappedText[0][row], 21,
                                this.scrollY + row * this.lineHeight, 20);
                    }
                }
                // Ending image drawn at the top, over the text
                if (this.endImage != null) {
                    // Drawn after the text, so the image covers any line that reaches its area.
                    g.drawImage(this.endImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                }
                // The credits move 1 pixel per frame and stop once the block's bottom is above y
                // 98; the music is stopped then.
                this.scrollY--;
                if (this.scrollY + this.lineHeight * GameCanvas.wrappedText[0].length < 98) {
                    this.scrolling = false;
                    try {
                        SoundPlayer.players[1].stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Skip to end on an action key
            if (GameCanvas.pendingKey == -7 || GameCanvas.pendingKey == -6
                    || GameCanvas.pendingKey == -5 || GameCanvas.pendingKey == Canvas.KEY_NUM5
                    || GameCanvas.pendingKey == -11) {
                // Any of five keys ends either scroll and stops sound player 1, in the intro as
                // well as the ending.
                try {
                    SoundPlayer.players[1].stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.scrolling = false;
            }
            // Clearing here means a key that ends the scroll is not also seen by drawStage or
            // drawText this frame.
            GameCanvas.pendingKey = -99;
        }
    }

    /**
     * Draws one frame of the sequence; returns true and cleans up once it has finished.
     */
    public final boolean render(Graphics g) {
        // Order matters: a scroll that ends this frame lets drawStage start its scene on the same
        // frame, and a scene that ends lets drawText show its note.
        this.drawScroll(g);
        this.drawStage(g);
        this.drawText(g);

        // Finished only when no note, no scene and no scroll is active; the clean-up below then
        // runs on each call while that holds.
        if (this.noteIndex < 0 && this.state < 0 && !this.scrolling) {
            GameCanvas.player.inScene = false;
            // The page image is released, and the back buffer is cleared so the scene does not
            // linger in it.
            this.pageImage = null;
            GameCanvas.frameRate = 16;
            GameCanvas.backGraphics.setColor(0, 0, 0);
            GameCanvas.backGraphics.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
            return true;
        }
        return false;
    }
}
