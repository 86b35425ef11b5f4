/*
 * Draws every menu, help, record and confirmation screen, plus the in-game pause menu, the HUD and
 * the stage loading bar, and each screen reads the pending key in the same call. GameCanvas picks
 * a screen through menuState and drawScreen dispatches on it. Each draw method renders its screen,
 * then acts on GameCanvas.keyCode by changing menuState, gameState or shared fields. drawScreen
 * finally sets keyCode to 99 so a press is handled in one frame only. The screens share static
 * state: cursor, the lines/lineCount/needsWrap wrap buffer, and fromMainMenu, which decides
 * whether Back goes home or resumes the stage. Any screen that wraps text must clear that buffer
 * and set needsWrap again on every exit.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 屏幕渲染：菜单、说明与游戏内界面
 */
public class ScreenRenderer {

    /**
     * Source image for the HUD and for the icons in the non-ability scroll panel; spriteRects
     * gives the rectangles cut from it, and loadImages fills it.
     */
    public static Image spriteSheet;

    /*
     ** 以下为界面元素的位置
     */
    public static int iconX = 0;
    /**
     * Pixel positions read by drawHud. barX places the bar sprite and the one or two markers
     * stacked inside it, one pixel to its right.
     */
    public static int barX = 25;

    /**
     * Anchor of the sprite-9 box in the HUD; drawHud places two 6x6 sprites 2 pixels right of it,
     * at 3 and 10 pixels down, and statusFlag decides which sprite goes in which slot.
     */
    public static int cursorX = 3;
    /**
     * Together with cursorX, the top-left of that HUD box, 10 pixels below the top of the screen.
     */
    public static int cursorY = 10;

    /**
     * sliderX is the x of sprite 5, which is drawn at the fixed y of 130 rather than relative to
     * the screen height.
     */
    public static int sliderX = 56;
    /**
     * Base y for the two item-count digits; drawHud draws them 2 pixels above this.
     */
    public static int digitY = 130;

    /**
     * pivotX is the x of sprite 7, which sits on the HUD bottom line at screenHeight minus 17.
     */
    public static int pivotX = 100;
    /**
     * Used as an x coordinate, not a y: the item-count tens digit goes at scoreY minus 1 and the
     * units digit at scoreY plus 5, so they touch (glyphs are 5 wide).
     */
    public static int scoreY = 116;

    /**
     * x of sprite 8, which drawHud lifts 9 pixels above the bottom-aligned position.
     */
    public static int nodeX = 37;
    /**
     * Shared by every screen with a different meaning each time: a row or choice on the title and
     * in-game menus, a pixel scroll offset in the text panels and story, and a 0/1 mirror of
     * musicOn in options. Every exit path resets it to 0 so the next screen starts at its top.
     */
    public static int cursor;

    /**
     * Gates both music starts: player 0 on the home screen and player 2 on the recharge screen.
     * The sound prompt sets it and the options screen flips it.
     */
    public static boolean musicOn;
    /**
     * Flipped only by the options branches that run when optionIndex is not 0; no drawing in this
     * class reads it.
     */
    public static boolean soundFlag = true;
    /**
     * Starts true, so Back from options or the help menu goes home until a stage has actually
     * begun.
     */
    public static boolean fromMainMenu = true;

    /**
     * Runs 0,1,2,3,2,1,0 one step per home-screen frame; drawArrowPair pushes the two home arrows
     * outward by this many pixels.
     */
    public static byte bobPhase;
    /**
     * 0 while bobPhase counts up, 1 while it counts down; it flips on reaching 3 and 0.
     */
    public static byte bobDirection = 0;

    /**
     * Set on the Graphics at the start of drawScreen and drawGameMenu; wrapText also measures with
     * it, so wrapped widths match what is drawn.
     */
    public static Font smallFont;

    /**
     * Output of wrapText: lines[0..lineCount-1] are the wrapped rows. wrapText appends at
     * lineCount, so each screen sets lineCount back to 0 (and nulls the used slots) before new
     * text is wrapped; otherwise rows pile up and past 200 the array index fails.
     */
    public static String lines[];
    public static int lineCount;

    /**
     * True means the next text screen must run wrapText. Each screen wraps once, clears this flag,
     * and sets it true again on every exit path.
     */
    public static boolean needsWrap;

    /**
     * Loaded on demand by the records, recharge and scroll-panel screens when null; records and
     * the scroll panel set it back to null on Back so the image can be collected.
     */
    public static Image uiImage;
    public static Image homeImage;
    public static Image numberImage;
    /**
     * Cleared by any selection on the home screen. Nothing in this class sets it true again, so
     * home music starts only before the first selection.
     */
    public static boolean soundPending;

    /**
     * Arrow flags read by drawScrollArrows. drawScreen recomputes them from cursor after each text
     * panel has drawn, so the arrows show the scroll position from the previous frame.
     */
    public static boolean showUp;
    public static boolean showDown;

    /**
     * Layout units: buttonSize (15) sizes menu boxes and arrow gaps, and rowHeight (16) is both
     * the menu row pitch and the scroll step of the text panels.
     */
    public static int buttonSize;
    public static int rowHeight;

    /**
     * Each row is {x, y, width, height} inside spriteSheet and is passed as the source rectangle
     * to World.drawSprite.
     */
    public static int spriteRects[][];

    /**
     * Rectangles inside ui.png. On the records screen rows 1-3 are drawn for set star bits and
     * rows 4-6 for clear ones; the ability scroll panel reuses rows 1-3 as icons.
     */
    public static int uiRects[][];

    /**
     * Rectangles inside menuImage: row 0 is the back button, row 1 the home button; drawArrowPair
     * puts row 2 on the left and row 3 on the right, and drawArrowPairReversed swaps them.
     */
    public static int buttonRects[][];

    /**
     * Lets drawRecharge start player 2 only once per visit; both dialog results set it true again
     * so the next visit plays it.
     */
    public static boolean soundGate;

    public static Image menuImage;

    /**
     * Home menu item, 0 to 6, wrapping both ways; its label is texts[menuIndex + 1], except item
     * 6, which uses a fixed string.
     */
    public static int menuIndex;

    /**
     * Help-menu row, 0 to 3, clamped at both ends without wrapping.
     */
    public static int helpIndex;

    /**
     * Info-menu row, 0 or 1, clamped.
     */
    public static int infoIndex;

    /**
     * Chooses which flag the options keys flip (0 musicOn, otherwise soundFlag), and the value 1
     * greys the music label.
     */
    public static int optionIndex;

    /**
     * Stage shown on the records screen, 0 to 3, wrapping both ways; it indexes the record arrays.
     */
    public static int stageSelect;

    /**
     * Stage-select focus: 0 means the stage row takes left/right, 1 means the second row is
     * focused and left/right are ignored.
     */
    public static int subState;

    /**
     * Last stage chosen on the stage-select row; kept while menuSelect is 4 so that going back to
     * the row restores the same stage.
     */
    public static int stageSelected;

    /**
     * Cleared once home music has started, so player 0 is started at most once.
     */
    public static boolean musicReady;

    /**
     * Record time formatted by drawRecords as minutes, a colon and two-digit seconds.
     */
    public static String timeText;

    /**
     * Stage-select choice: 0 to 3 pick a stage, 4 means the second row is focused and opens the
     * restart confirmation.
     */
    public static int menuSelect;

    /**
     * unlockedStage as it was before drawRestartConfirm set it to 0; drawRecords uses the larger
     * of the two, so records stay visible after a restart.
     */
    public static int lastScore;

    // 初始化静态资源
    static {
        // By MIDP constants this is the system face, plain style, small size.
        smallFont = Font.getFont(0, 0, 8);
        soundPending = true;
        musicReady = true;
        timeText = "";
        menuSelect = 0;
        needsWrap = true;
        soundGate = true;
        showUp = false;
        // Text panels open at offset 0, so only the down arrow shows at first.
        showDown = true;
        // Fixed capacity of the wrap buffer; a text that wraps to more than 200 rows would fail in
        // wrapText.
        lines = new String[200];
        rowHeight = 16;
        buttonSize = 15;
        // Rows 11, 12 and 13 hold the same 6x6 rectangles that drawHud draws with literal
        // coordinates for the statusFlag pair.
        spriteRects = (new int[][]{{49, 14, 23, 21}, {29, 45, 6, 8}, {29, 45, 6, 8}, {72, 14, 8, 21}, {81, 65, 12, 12},
                {47, 0, 41, 14}, {238, 0, 31, 34}, {69, 42, 14, 18}, {50, 42, 16, 14}, {82, 14, 10, 21},
                {322, 23, 3, 4}, {35, 53, 6, 6}, {44, 45, 6, 6}, {44, 51, 6, 6}});
        uiRects = (new int[][]{{0, 0, 66, 30}, {0, 30, 12, 13}, {12, 30, 12, 13}, {24, 30, 12, 13},
                {36, 30, 12, 13}, {48, 30, 12, 13}, {60, 30, 12, 13}});
        buttonRects = (new int[][]{{0, 0, 12, 9}, {12, 0, 10, 9}, {22, 0, 10, 9}, {33, 0, 10, 9}});
    }


    /**
     * Constructor for class ScreenRenderer
     */
    public ScreenRenderer() {
    }


    /**
     * 加载所有图片资源
     */
    public static void loadImages() {
        // The four images load in order; an IOException skips the rest, so images created before
        // the failure stay set and later ones remain null.
        try {
            spriteSheet = Image.createImage("/UI/stateItem.png");
            menuImage = Image.createImage("/UI/menu.png");
            homeImage = Image.createImage("/UI/shouye.png");
            numberImage = Image.createImage("/UI/number.png");
            return;
        } catch (IOException exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Screens without a case here draw nothing. The six text-panel states also update the scroll
     * arrows: cursor 0 hides the up arrow, cursor equal to pageCount times rowHeight hides the
     * down arrow, and any other value shows both.
     */
    public static void drawScreen(Graphics g) {
        g.setFont(smallFont);
        switch (GameCanvas.menuState) {
            case 40:
                drawHome(g);
                break;

            case 56:
                // Example: 13 pages at rowHeight 16 gives a last offset of 208, the value at which
                // the down arrow is hidden.
                drawTextPanel(g, GameCanvas.texts[38], GameCanvas.texts[17], 13, true);
                if (cursor != 0) {
                    if (cursor == 13 * rowHeight) {
                        showDown = false;
                    } else {
                        // Both flags are set here so that moving up from the last page brings the
                        // down arrow back.
                        showUp = showDown = true;
                    }
                } else {
                    showUp = false;
                }
                break;

            case 54:
                drawHelp(g);
                break;

            case 46:
                drawTextPanel(g, GameCanvas.texts[39], GameCanvas.texts[18], 55, true);
                if (cursor != 0) {
                    if (cursor == 55 * rowHeight) {
                        showDown = false;
                    } else {
                        showUp = showDown = true;
                    }
                } else {
                    showUp = false;
                }
                break;

            case 47:
                // States 47 and 48 use drawScrollPanel, which also scrolls icons along with the
                // text.
                drawScrollPanel(g, GameCanvas.texts[40], GameCanvas.texts[19], 18, true);
                if (cursor != 0) {
                    if (cursor == 18 * rowHeight) {
                        showDown = false;
                    } else {
                        showUp = showDown = true;
                    }
                } else {
                    showUp = false;
                }
                break;

            case 48:
                drawScrollPanel(g, GameCanvas.texts[41], GameCanvas.texts[20], 9, true);
                if (cursor != 0) {
                    if (cursor == 9 * rowHeight) {
                        showDown = false;
                    } else {
                        showUp = showDown = true;
                    }
                } else {
                    showUp = false;
                }
                break;

            case 49:
                // States 49 and 50 pass false, so Back returns to the info menu (44) instead of
                // the help menu.
                drawTextPanel(g, GameCanvas.texts[42], GameCanvas.texts[24], 16, false);
                if (cursor != 0) {
                    if (cursor == 16 * rowHeight) {
                        showDown = false;
                    } else {
                        showUp = showDown = true;
                    }
                } else {
                    showUp = false;
                }
                break;

            case 50:
                drawTextPanel(g, GameCanvas.texts[43], GameCanvas.texts[25], 41, false);
                if (cursor != 0) {
                    if (cursor == 41 * rowHeight) {
                        showDown = false;
                    } else {
                        showUp = showDown = true;
                    }
                } else {
                    showUp = false;
                }
                break;

            case 44:
                drawInfoMenu(g);
                break;

            case 42:
                drawHelpMenu(g);
                break;

            case 62:
                drawSoundPrompt(g);
                break;

            case 45:
                drawStageSelect(g);
                break;

            case 43:
                drawRecords(g);
                break;

            case 52:
                drawExitConfirm(g);
                break;

            case 53:
                drawRecharge(g);
                break;

            case 55:
                drawRestartConfirm(g);
                break;

            case 41:
                drawOptions(g);
                break;

            case 71:
                drawQuitLevelConfirm(g);
                break;

            case 70:
                drawClearRecordsConfirm(g);
                break;

            case 72:
                drawSaveProgressPrompt(g);
                break;
        }
        // 99 matches none of the key tests, so a key read this frame is not acted on again in the
        // next frame.
        GameCanvas.keyCode = 99;
    }

    /**
     * Asks once whether to enable music: texts[0] is wrapped as the question and
     * texts[15]/texts[16] are the two choices, picked with cursor 0 or 1.
     */
    public static void drawSoundPrompt(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xffef45);
        drawBackButton(g);
        // The translate moves everything 20 left and 15 up; each wrapped line adds 20 back to its
        // x, so the question stays centred horizontally while moving 15 pixels up.
        g.translate(-20, -15);
        if (needsWrap) {
            wrapText(GameCanvas.texts[0], 120);
            needsWrap = false;
        }
        for (int i = 0; i < lineCount; i++) {
            g.drawString(lines[i], GameCanvas.screenWidth / 2 + 20, 77 + i * 20, 1 | 0x10);
        }

        // Both choices are drawn grey first, then the selected one is drawn again in yellow over
        // it.
        g.setColor(0x9c9a9c);
        g.drawString(GameCanvas.texts[15], 46, 108, 0);
        g.drawString(GameCanvas.texts[16], 94, 108, 0);
        g.setColor(0xffef45);
        if (cursor == 0) {
            g.drawString(GameCanvas.texts[15], 46, 108, 0);
        } else {
            g.drawString(GameCanvas.texts[16], 94, 108, 0);
        }

        // Codes -2 and 52 move to the first choice, -5 and 54 to the second; cursor is clamped to
        // 0..1 and does not wrap.
        if (GameCanvas.keyCode == -2 || GameCanvas.keyCode == 52) {
            if (cursor > 0) {
                cursor--;
            }
            return;
        }
        if (GameCanvas.keyCode == -5 || GameCanvas.keyCode == 54) {
            if (cursor < 1) {
                cursor++;
            }
            return;
        }
        // Choosing the first option turns musicOn on, which gates the music in drawHome and
        // drawRecharge.
        if (GameCanvas.keyCode == -22 || GameCanvas.keyCode == 53 || GameCanvas.keyCode == -20) {
            if (cursor == 0)
                musicOn = true;
            else
                musicOn = false;
            // Resets cursor and the wrap buffer so the home screen, and any later text screen,
            // start clean.
            cursor = 0;
            needsWrap = true;
            int i = 0;
            do {
                if (i >= lineCount)
                    break;
                lines[i] = null;
                i++;
            } while (true);
            lineCount = 0;

            GameCanvas.menuState = 40;


            return;
        }
    }

    /**
     * Home menu: plays the title music once, bobs the two arrows around the current item, cycles
     * menuIndex and opens the chosen screen.
     */
    public static void drawHome(Graphics g) {
        // True while the home screen is active. drawLevelTransition sets it false when a stage
        // begins. Options, help menu, exit and quit screens read it to choose between returning
        // home and resuming the stage.
        fromMainMenu = true;
        // All three flags must hold. musicReady is cleared after a successful start, and
        // exceptions are ignored so a missing player does not stop the screen from drawing.
        if (musicOn && soundPending && musicReady)
            try {
                SoundManager.releaseStopped();
                SoundManager.players[0].setLoopCount(1);
                SoundManager.players[0].start();
                musicReady = false;
            } catch (Exception exception) {
            }
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(homeImage, 24, 28, 0);
        g.setColor(0xdbdb00);
        // One step per frame: from 0 the phase climbs to 3, the direction flips, and it falls back
        // to 0.
        if (bobDirection == 0) {
            if (bobPhase < 3)
                bobPhase++;
            if (bobPhase == 3)
                bobDirection = 1;
        } else {
            if (bobPhase > 0)
                bobPhase--;
            if (bobPhase == 0)
                bobDirection = 0;
        }
        // Item 6 is greyed while autoSave is on; selecting it then does nothing, because case 6
        // opens the save prompt (72) only when autoSave is false.
        if (PaymentDialog.autoSave && menuIndex == 6)
            g.setColor(10263708);
        else
            g.setColor(0xffff00);
        String label = GameCanvas.texts[menuIndex + 1];
        if (menuIndex == 6)
            label = "\u81EA\u52A8\u4FDD\u5B58";
        // With buttonRects[3][2] = 10 and buttonSize 15 the left arrow sits at centre minus 44,
        // and the right arrow at x + 68 + 10, centre plus 34; on a 176-wide screen that is 44 and
        // 122.
        drawArrowPair(g, GameCanvas.screenWidth / 2 - 2 * buttonSize - 4 - buttonRects[3][2], 99, buttonRects[3][2], buttonSize * 4 + 8);
        g.drawString(label, GameCanvas.screenWidth / 2, 94, 1 | 0x10);
        // Four codes step back and four step forward; stepping back from item 0 wraps to 6, and
        // stepping forward from 6 wraps to 0.
        if (GameCanvas.keyCode == -2 || GameCanvas.keyCode == -1 || GameCanvas.keyCode == 50 || GameCanvas.keyCode == 52) {
            if (menuIndex > 0)
                menuIndex--;
            else
                menuIndex = 6;
            return;
        }
        if (GameCanvas.keyCode == -5 || GameCanvas.keyCode == -6 || GameCanvas.keyCode == 56 || GameCanvas.keyCode == 54) {
            if (menuIndex < 6)
                menuIndex++;
            else
                menuIndex = 0;
            return;
        }
        if (GameCanvas.keyCode == -22 || GameCanvas.keyCode == 53 || GameCanvas.keyCode == -20) {
            // Items map to stage select (45), options (41), help menu (42), records (43), info
            // menu (44), exit confirm (52) and the save prompt (72).
            switch (menuIndex) {
                case 0:
                    GameCanvas.menuState = 45;
                    break;

                case 1:
                    GameCanvas.menuState = 41;
                    break;

                case 2:
                    GameCanvas.menuState = 42;
                    break;

                case 3:
                    GameCanvas.menuState = 43;
                    break;

                case 4:
                    GameCanvas.menuState = 44;
                    break;

                case 5:
                    GameCanvas.menuState = 52;
                    break;

                case 6:
                    if (!PaymentDialog.autoSave)
                        GameCanvas.menuState = 72;
                    break;
            }
            // Every selection, including item 6 when it changes nothing, clears soundPending
            // before stopping player 0, so the music does not restart when the player returns
            // home.
            soundPending = false;
            try {
                SoundManager.players[0].stop();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Stage select: a stage row cycling through unlocked stages and a second row (texts[12]) that
     * leads to the restart confirmation; one of the two is highlighted.
     */
    public static void drawStageSelect(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        String stageNames[] = {
                "\u7B2C\u4E00\u5173", "\u7B2C\u4E8C\u5173", "\u7B2C\u4E09\u5173", "\u7B2C\u56DB\u5173"    // 第一关 第二关 第三关 第四关
        };
        g.setColor(0xffff00);
        g.drawString(GameCanvas.texts[11], GameCanvas.screenWidth / 2, 20, 17);
        g.setColor(0x9c9a9c);
        // y values: the second row sits at 20 + 16 + 6 + 18 + 14 = 74 and the stage name at 52.
        g.drawString(GameCanvas.texts[12], GameCanvas.screenWidth / 2, 20 + rowHeight + 6 + (rowHeight + 2) + 14, 17);
        g.drawString(stageNames[stageSelected], GameCanvas.screenWidth / 2, 20 + rowHeight + 6 + 10, 17);
        g.setColor(0xffff00);
        g.drawString(stageNames[stageSelected], GameCanvas.screenWidth / 2, 20 + rowHeight + 6 + 10, 17);
        // The stage name is drawn grey and then yellow; when menuSelect is 4 the second row is
        // redrawn yellow and the stage name grey again, so only the focused row stands out.
        if (menuSelect == 4) {
            g.drawString(GameCanvas.texts[12], GameCanvas.screenWidth / 2, 20 + rowHeight + 6 + (rowHeight + 2) + 14, 17);
            g.setColor(0x9c9a9c);
            g.drawString(stageNames[stageSelected], GameCanvas.screenWidth / 2, 20 + rowHeight + 6 + 10, 17);
        }

        // The arrows start at centre minus 41, at y 57, with the right arrow 73 pixels to the
        // right (width 20 plus spacing 53).
        drawArrowPair(g, GameCanvas.screenWidth / 2 - buttonSize - buttonSize / 2 - 4 - buttonRects[3][2] - 4 - 1, 20 + rowHeight + 6 + 15,
                buttonRects[3][2] + 10, buttonSize * 3 + 8);
        drawBackButton(g);
        drawHomeButton(g);
        // Stepping is ignored while the second row is focused. The upper bound is unlockedStage
        // capped at 3; for example, with unlockedStage 2, stepping back from 0 goes to 2.
        if (GameCanvas.keyCode == -2 || GameCanvas.keyCode == 52) {
            if (subState != 0)
                return;
            if (menuSelect > 0)
                menuSelect--;
            else
                menuSelect = GameCanvas.unlockedStage < 4 ? GameCanvas.unlockedStage : 3;
            stageSelected = menuSelect;
            return;
        }
        if (GameCanvas.keyCode == -5 || GameCanvas.keyCode == 54) {
            if (subState != 0)
                return;
            if (menuSelect < (GameCanvas.unlockedStage < 4 ? GameCanvas.unlockedStage : 3))
                menuSelect++;
            else
                menuSelect = 0;
            stageSelected = menuSelect;
            return;
        }
        // Codes -6/56 and -1/50 both toggle focus between the rows; returning to the stage row
        // restores stageSelected.
        if (GameCanvas.keyCode == -6 || GameCanvas.keyCode == 56) {
            if (subState == 0) {
                subState = 1;
                menuSelect = 4;
            } else {
                subState = 0;
                menuSelect = stageSelected;
            }
            return;
        }
        if (GameCanvas.keyCode == -1 || GameCanvas.keyCode == 50) {
            if (subState == 0) {
                subState = 1;
                menuSelect = 4;
            } else {
                subState = 0;
                menuSelect = stageSelected;
            }
            return;
        }
        if (GameCanvas.keyCode == -22 || GameCanvas.keyCode == 53 || GameCanvas.keyCode == -20) {
            // Stage 0 goes through the credits screen (gameState 61) with stageIndex 1; stages 1
            // to 3 go straight to gameState 60 with stageIndex 2 to 4.
            switch (menuSelect) {
                case 0:
                    GameCanvas.gameState = 61;
                    GameCanvas.credits = new CreditsScreen();
                    GameCanvas.credits.start(0);
                    StageManager.stageIndex = 1;
                    break;

                case 1:
                    GameCanvas.gameState = 60;
                    StageManager.stageIndex = 2;
                    break;

                case 2:
                    GameCanvas.gameState = 60;
                    StageManager.stageIndex = 3;
                    break;

                case 3:
                    GameCanvas.gameState = 60;
                    StageManager.stageIndex = 4;
                    break;

                case 4:
                    GameCanvas.menuState = 55;
                    break;
            }
            // Runs after every branch, including 4, where stageIndex keeps its previous value.
            StageManager.loadStage(StageManager.stageIndex);
            return;
        }
        if (GameCanvas.keyCode == -21)
            GameCanvas.menuState = 40;
    }

    /**
     * Options screen: one music row showing texts[46] or texts[47], flipped by either horizontal
     * key; Back goes home or resumes the stage depending on fromMainMenu.
     */
    public static void drawOptions(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xffef45);
        g.drawString(GameCanvas.texts[2], GameCanvas.screenWidth / 2, 13, 17);
        // Label y is 13 + 16 + 15 + 14 = 58; the arrows sit at x 85 and 3 pixels lower, framing
        // the on/off text.
        g.drawString(GameCanvas.texts[14], 18, 13 + rowHeight + 15 + 14, 0);
        drawArrowPair(g, 18 + buttonSize * 4 + 15 + 3 - 8, 13 + rowHeight + 17 + 5 - 2 + 14, buttonRects[2][2],
                buttonSize);
        if (optionIndex == 1)
            g.setColor(0x9c9a9c);
        if (musicOn)
            g.drawString(GameCanvas.texts[46], 18 + buttonSize * 4 + 15 + 3 + 2, 13 + rowHeight + 15 + 14, 0);
        else
            g.drawString(GameCanvas.texts[47], 18 + buttonSize * 4 + 15 + 3 + 2, 13 + rowHeight + 15 + 14, 0);
        g.setColor(0xffef45);
        if (optionIndex == 0)
            g.setColor(0x9c9a9c);
        drawHomeButton(g);
        // Both left and right flip musicOn, and cursor follows it: 0 when on, 1 when off.
        if (GameCanvas.keyCode == -2 || GameCanvas.keyCode == 52) {
            optionIndex = 0;
            if (optionIndex == 0) {
                if (!musicOn) {
                    cursor = 0;
                    musicOn = true;
                    return;
                } else {
                    cursor = 1;
                    musicOn = false;
                    return;
                }
            }
            if (!soundFlag) {
                cursor = 0;
                soundFlag = true;
            } else {
                cursor = 1;
                soundFlag = false;
            }
            return;
        }
        // Flips the flag chosen by optionIndex, keeping cursor at 0 for on and 1 for off.
        if (GameCanvas.keyCode == -5 || GameCanvas.keyCode == 54) {
            if (optionIndex == 0) {
                if (musicOn) {
                    cursor = 1;
                    musicOn = false;
                } else {
                    cursor = 0;
                    musicOn = true;
                }
            } else if (soundFlag) {
                cursor = 1;
                soundFlag = false;
            } else {
                cursor = 0;
                soundFlag = true;
            }
            return;
        }
        // From a paused stage, resumeStage runs before gameState returns to 35; cursor is cleared
        // because the pause menu reuses it as its row index.
        if (GameCanvas.keyCode == -21) {
            if (fromMainMenu) {
                GameCanvas.menuState = 40;
            } else {
                GameCanvas.resumeStage(StageManager.stageIndex);
                GameCanvas.gameState = 35;
            }
            cursor = 0;
        }
    }

    /**
     * Help menu: four rows texts[17..20] 18 pixels apart, with a reversed arrow pair around the
     * current row; confirm opens text panels 56, 46, 47 or 48.
     */
    public static void drawHelpMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0xffff00);
        g.drawString(GameCanvas.texts[3], GameCanvas.screenWidth / 2, 20, 17);
        g.setColor(0x9c9a9c);

        for (int row = 0; row < 4; row++)
            g.drawString(GameCanvas.texts[17 + row], GameCanvas.screenWidth / 2, 20 + rowHeight + 5 + row * (rowHeight + 2), 17);
        // The arrows follow helpIndex at the same 18-pixel pitch as the rows, 5 pixels lower, and
        // sit 20 + 10 + 15 pixels either side of centre.
        drawArrowPairReversed(g, GameCanvas.screenWidth / 2 - buttonSize * 2 - 5 - buttonRects[3][2], 20 + rowHeight + 5 + helpIndex * (rowHeight + 2) + 5, buttonRects[3][2], buttonSize * 4 + 8);

        g.setColor(0xffff00);
        g.drawString(GameCanvas.texts[17 + helpIndex], GameCanvas.screenWidth / 2, 20 + rowHeight + 5 + helpIndex * (rowHeight + 2), 17);
        drawBackButton(g);
        drawHomeButton(g);
        // Up and down clamp helpIndex to 0..3.
        if (GameCanvas.keyCode == -1 || GameCanvas.keyCode == 50) {
            if (helpIndex > 0)
                helpIndex--;
            return;
        }
        if (GameCanvas.keyCode == -6 || GameCanvas.keyCode == 56) {
            if (helpIndex < 3)
                helpIndex++;
            return;
        }
        // Back checks fromMainMenu, like options, so a help menu opened from the pause menu
        // resumes the stage.
        if (GameCanvas.keyCode == -22 || GameCanvas.keyCode == 53 || GameCanvas.keyCode == -20) {
            if (helpIndex == 0) {
                GameCanvas.menuState = 56;
                return;
            }
            if (helpIndex == 1) {
                GameCanvas.menuState = 46;
                return;
            }
            if (helpIndex == 2) {
                GameCanvas.menuState = 47;
                return;
            }
            if (helpIndex == 3) {
                GameCanvas.menuState = 48;
                return;
            }
            
        } else if (GameCanvas.keyCode == -21)
            if (fromMainMenu) {
                GameCanvas.menuState = 40;
            } else {
                GameCanvas.resumeStage(StageManager.stageIndex);
                GameCanvas.gameState = 35;
            }
    }

    /**
     * Records for one of four stages: best time, score and three star marks; left/right change the
     * stage and confirm opens the clear-records prompt.
     */
    public static void drawRecords(Graphics g) {
        int reachedStage = 0;
        // reachedStage is the larger of unlockedStage and lastScore, so records survive the reset
        // done by drawRestartConfirm.
        if (GameCanvas.unlockedStage > lastScore)
            reachedStage = GameCanvas.unlockedStage;
        else
            reachedStage = lastScore;
        String stageNames[] = {
                "\u7B2C\u4E00\u5173", "\u7B2C\u4E8C\u5173", "\u7B2C\u4E09\u5173", "\u7B2C\u56DB\u5173"    // 第一关 第二关 第三关 第四关
        };
        // ui.png is loaded only while this screen is shown and is released again by Back.
        if (uiImage == null)
            try {
                uiImage = Image.createImage("/UI/ui.png");
            } catch (Exception exception) {
            }
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        // Arrows at centre minus 36 and centre plus 27 around the stage title at y 20.
        drawArrowPair(g, GameCanvas.screenWidth / 2 - buttonSize - buttonSize / 2 - 4 - buttonRects[3][2], 23, buttonRects[3][2], buttonSize * 3 + 8);
        drawHomeButton(g);
        drawBackButton(g);
        g.setColor(0xffef45);
        g.drawString(stageNames[stageSelect], GameCanvas.screenWidth / 2, 20, 17);
        for (byte row = 0; row < 3; row++)
            g.drawString(GameCanvas.texts[21 + row], 10, 20 + rowHeight + 8 + (rowHeight + 2) * row, 0);

        // Values are shown only if the stage has been reached and its minutes are not 99, the
        // empty marker written by drawClearRecordsConfirm. Example: 3 minutes 7 seconds becomes
        // "3:07".
        if (reachedStage >= stageSelect && GameCanvas.recordMinutes[stageSelect] != 99) {
            if (GameCanvas.recordSeconds[stageSelect] < 10)
                timeText = GameCanvas.recordMinutes[stageSelect] + ":0" + GameCanvas.recordSeconds[stageSelect];
            else
                timeText = GameCanvas.recordMinutes[stageSelect] + ":" + GameCanvas.recordSeconds[stageSelect];
            g.drawString("" + timeText, 10 + buttonSize * 4 + 3, 20 + rowHeight + 8, 0);
            g.drawString("" + GameCanvas.recordScores[stageSelect], 10 + buttonSize * 4 + 3, 20 + rowHeight + 8 + (rowHeight + 2) * 1, 0);
        } else {
            g.drawString("_ _:_ _", 10 + buttonSize * 4 + 3, 20 + rowHeight + 8, 0);
            g.drawString("_ _ _ _", 10 + buttonSize * 4 + 3, 20 + rowHeight + 8 + (rowHeight + 2), 0);
        }
        // Bits 1, 2 and 4 of recordStars pick, for each of the three marks, a uiRects row 1-3
        // sprite or a row 4-6 sprite; each mark sits uiRects[2][2] + 3 = 15 pixels right of the
        // previous one.
        if ((GameCanvas.recordStars[stageSelect] & 1) != 0)
            World.drawSprite(g, uiImage, 10 + buttonSize * 4 + 3, 20 + rowHeight + 8 + (rowHeight + 2) * 2 + 3, uiRects[1][0], uiRects[1][1], uiRects[1][2], uiRects[1][3]);
        else
            World.drawSprite(g, uiImage, 10 + buttonSize * 4 + 3, 20 + rowHeight + 8 + (rowHeight + 2) * 2 + 3, uiRects[4][0], uiRects[4][1], uiRects[4][2], uiRects[4][3]);
        if ((GameCanvas.recordStars[stageSelect] & 2) != 0)
            World.drawSprite(g, uiImage, 10 + buttonSize * 4 + 3 + uiRects[2][2] + 3, 20 + rowHeight + 8 + (rowHeight + 2) * 2 + 3, uiRects[2][0], uiRects[2][1], uiRects[2][2], uiRects[2][3]);
        else
            World.drawSprite(g, uiImage, 10 + buttonSize * 4 + 3 + uiRects[2][2] + 3, 20 + rowHeight + 8 + (rowHeight + 2) * 2 + 3, uiRects[5][0], uiRects[5][1], uiRects[5][2], uiRects[5][3]);
        if ((GameCanvas.recordStars[stageSelect] & 4) != 0)
            World.drawSprite(g, uiImage, 10 + buttonSize * 4 + 3 + (uiRects[2][2] + 3) * 2, 20 + rowHeight + 8 + (rowHeight + 2) * 2 + 3, uiRects[3][0], uiRects[3][1], uiRects[3][2], uiRects[3][3]);
        else
            World.drawSprite(g, uiImage, 10 + buttonSize * 4 + 3 + (uiRects[2][2] + 3) * 2, 20 + rowHeight + 8 + (rowHeight + 2) * 2 + 3, uiRects[6][0], uiRects[6][1], uiRects[6][2], uiRects[6][3]);
        // stageSelect wraps: back from 0 goes to 3 and forward from 3 goes to 0.
        if (GameCanvas.keyCode == -2 || GameCanvas.keyCode == 52) {
            if (stageSelect > 0)
                stageSelect--;
            else
                stageSelect = 3;
            return;
        }
        if (GameCanvas.keyCode == -5 || GameCanvas.keyCode == 54) {
            if (stageSelect < 3)
                stageSelect++;
            else
                stageSelect = 0;
            return;
        }
        // Clears cursor too, since the next screen may read it as its row or offset.
        if (GameCanvas.keyCode == -21) {
            uiImage = null;
            GameCanvas.menuState = 40;
            cursor = 0;
            return;
        }
        // Confirm leads to drawClearRecordsConfirm (70), which returns here.
        if (GameCanvas.keyCode == -22 || GameCanvas.keyCode == 53 || GameCanvas.keyCode == -20)
            GameCanvas.menuState = 70;
    }

    /**
     * Info menu: two rows texts[24] and texts[25] 21 pixels apart; confirm opens text panel 49 or
     * 50.
     */
    public static void drawInfoMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0xffff00);
        g.drawString(GameCanvas.texts[5], GameCanvas.screenWidth / 2, 20, 17);
        g.setColor(0x9c9a9c);

        for (int row = 0; row < 2; row++)
            g.drawString(GameCanvas.texts[24 + row], GameCanvas.screenWidth / 2, 20 + rowHeight + 22 + row * (rowHeight + 5), 17);
        drawArrowPairReversed(g, GameCanvas.screenWidth / 2 - buttonSize * 2 - 5 - buttonRects[3][2], 20 + rowHeight + 22 + infoIndex * (rowHeight + 5) + 5, buttonRects[3][2], buttonSize * 4 + 8);


        g.setColor(0xffff00);
        g.drawString(GameCanvas.texts[24 + infoIndex], GameCanvas.screenWidth / 2, 20 + rowHeight + 22 + infoIndex * (rowHeight + 5), 17);
        drawBackButton(g);
        drawHomeButton(g);
        // infoIndex is clamped to 0..1.
        if (GameCanvas.keyCode == -1 || GameCanvas.keyCode == 50) {
            if (infoIndex > 0)
                infoIndex--;
            return;
        }
        if (GameCanvas.keyCode == -6 || GameCanvas.keyCode == 56) {
            if (infoIndex < 1)
                infoIndex++;
            return;
        }
        if (GameCanvas.keyCode == -22 || GameCanvas.keyCode == 53 || GameCanvas.keyCode == -20) {
            if (infoIndex == 0)
                GameCanvas.menuState = 49;
            else
                GameCanvas.menuState = 50;
            return;
        }
        if (GameCanvas.keyCode == -21)
            GameCanvas.menuState = 40;
    }

    /**
     * Keys are handled before drawing, so the frame that leaves still draws this prompt once.
     */
    public static void drawExitConfirm(Graphics g) {
        if (GameCanvas.keyCode == -22 || GameCanvas.keyCode == 53 || GameCanvas.keyCode == -20) {
            // On the home screen confirm ends the run loop; inside a stage it returns to the home
            // menu and re-initialises the game through StageManager.initGame.
            if (fromMainMenu) {
                GameCanvas.running = false;
            } else {
                GameCanvas.gameState = 40;
                GameCanvas.menuState = 40;
                StageManager.initGame();
            }
        } else if (GameCanvas.keyCode == -21) {
            if (fromMainMenu) {
                GameCanvas.menuState = 40;
            } else {
                GameCanvas.resumeStage(StageManager.stageIndex);
                GameCanvas.gameState = 35;
            }
        }
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xffef45);
        g.drawString("\u60A8\u786E\u5B9A\u9000\u51FA\u6E38\u620F\uFF1F", GameCanvas.screenWidth / 2, 60, 17);
        drawBackButton(g);
        drawHomeButton(g);
    }

    /**
     * Confirms leaving the current stage. The message ends with '^', so wrapText stores its last
     * row.
     */
    public static void drawQuitLevelConfirm(Graphics g) {
        String message = "\u786E\u5B9A\u9000\u51FA\u672C\u5173\u5417?^";
        g.setColor(0x83c5a);
        g.fillRect(0, 0, 176, 208);
        if (needsWrap) {
            wrapText(message, 120);
            needsWrap = false;
        }
        g.setColor(0xffef45);
        // Rows start at y 30 and step by 20.
        for (int k = 0; k < lineCount; k++)
            g.drawString(lines[k], GameCanvas.screenWidth / 2, 60 + k * 20 - 30, 17);

        drawBackButton(g);
        drawHomeButton(g);
        // Both exits clear the wrap buffer before deciding, with fromMainMenu, whether to end the
        // run loop or go home, and whether to go home or resume the stage.
        if (GameCanvas.keyCode == -22 || GameCanvas.keyCode == 53 || GameCanvas.keyCode == -20) {
            needsWrap = true;
            for (int i = 0; i < lineCount; i++)
                lines[i] = null;
            lineCount = 0;
            if (fromMainMenu) {
                GameCanvas.running = false;
            } else {
                GameCanvas.gameState = 40;
                GameCanvas.menuState = 40;
                StageManager.initGame();
            }
            return;
        }
        if (GameCanvas.keyCode == -21) {
            needsWrap = true;
            for (int i = 0; i < lineCount; i++)
                lines[i] = null;
            lineCount = 0;
            if (fromMainMenu) {
                GameCanvas.menuState = 40;
            } else {
                GameCanvas.resumeStage(StageManager.stageIndex);
                GameCanvas.gameState = 35;
            }
        }
    }

    /**
     * Static help page: any confirm or Back code returns home, then the title texts[26] and five
     * rows texts[27..31] are drawn on a dark blue panel.
     */
    public static void drawHelp(Graphics g) {
        if (GameCanvas.keyCode == -22 || GameCanvas.keyCode == 53 || GameCanvas.keyCode == -20) {
            GameCanvas.menuState = 40;
        } else if (GameCanvas.keyCode == -21) {
            GameCanvas.menuState = 40;
        }

        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0x181c6b);
        g.fillRect(22, 32, 132, 142);
        drawBackButton(g);
        drawHomeButton(g);
        g.drawString(GameCanvas.texts[26], 64, 8, 0);
        // Rows are 25 pixels apart, from y 44 to y 144, inside the 142-pixel panel that starts at
        // y 32.
        for (byte row = 0; row < 5; row++)
            g.drawString(GameCanvas.texts[row + 27], 24, 44 + 25 * row, 0);
    }

    /**
     * Revive screen shown through PaymentDialog; starts player 2 once per visit and acts on the
     * dialog's result.
     */
    public static void drawRecharge(Graphics g) {
        if (musicOn && soundGate)
            try {
                SoundManager.releaseStopped();
                SoundManager.players[2].setLoopCount(1);
                SoundManager.players[2].start();
                soundGate = false;
            } catch (Exception exception) {
            }
        if (uiImage == null)
            try {
                uiImage = Image.createImage("/UI/ui.png");
            } catch (Exception exception) {
            }
        // These two fields feed PaymentDialog.drawDialog, which draws the dialog and reports a
        // result code.
        PaymentDialog.smsPrefix = "1010701";
        PaymentDialog.dialogText = "\u60A8\u9700\u652F\u4ED82\u5143\u7ACB\u5373\u590D\u6D3B\uFF0C\u786E\u5B9A\u540E\u53D1\u9001\u8BA1\u8D39\u77ED\u4FE1\u3002";
        // Only results 0 and 1 are handled; any other value leaves this screen in place for the
        // next frame.
        switch (PaymentDialog.drawDialog(g, 1)) {
            case 0:
                // Result 0 re-initialises the game and reloads the current stage from the start
                // through the loading state 60.
                StageManager.initGame();
                System.gc();
                StageManager.loadStage(StageManager.stageIndex);
                GameCanvas.gameState = 60;
                soundGate = true;
                break;

            // Result 1 resumes at once: the level is reset and the player gets World's stored
            // type, position and facing back, with frameDelay 100, which the HUD shows as two
            // markers.
            case 1:
                soundGate = true;
                GameCanvas.gameState = 35;
                World.resetLevel();
                GameCanvas.player.type = World.mode;
                GameCanvas.player.x = World.targetX;
                GameCanvas.player.y = World.targetY;
                GameCanvas.player.mirrored = World.facingRight;
                GameCanvas.player.direction = 0;
                GameCanvas.player.frameDelay = 100;
                break;
        }
    }

    /**
     * Confirming writes 99 minutes and seconds, score 0 and no stars for all four stages; 99
     * minutes is what drawRecords treats as no record.
     */
    public static void drawClearRecordsConfirm(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xffef45);
        g.drawString("\u786E\u5B9A\u8981\u6E05\u7A7A\u6218\u7EE9?", GameCanvas.screenWidth / 2, 60, 17);
        drawBackButton(g);
        drawHomeButton(g);
        // Only code -22 confirms here, unlike the other screens, which also accept 53 and -20.
        if (GameCanvas.keyCode == -22) {
            for (int i = 0; i < 4; i++) {
                GameCanvas.recordMinutes[i] = 99;
                GameCanvas.recordSeconds[i] = 99;
                GameCanvas.recordScores[i] = 0;
                GameCanvas.recordStars[i] = 0;
                GameCanvas.menuState = 43;
            }

            return;
        }
        if (GameCanvas.keyCode == -21)
            GameCanvas.menuState = 43;
    }

    /**
     * Confirms restarting from stage 1; the wrapped texts[13] is offset by cursor, which is
     * normally 0 here.
     */
    public static void drawRestartConfirm(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        if (needsWrap) {
            wrapText(GameCanvas.texts[13], 120);
            needsWrap = false;
        }
        g.setColor(0xffef45);
        for (int i = 0; i < lineCount; i++)
            g.drawString(lines[i], GameCanvas.screenWidth / 2, 28 + i * 20 - cursor, 17);

        drawBackButton(g);
        drawHomeButton(g);
        if (GameCanvas.keyCode == -22 || GameCanvas.keyCode == 53 || GameCanvas.keyCode == -20) {
            // The old progress is kept in lastScore before unlockedStage is reset, so drawRecords
            // can still show the reached stages.
            lastScore = GameCanvas.unlockedStage;
            GameCanvas.unlockedStage = 0;
            GameCanvas.credits = new CreditsScreen();
            GameCanvas.gameState = 61;
            GameCanvas.credits.start(0);
            StageManager.stageIndex = 1;
            StageManager.loadStage(StageManager.stageIndex);
            needsWrap = true;
            for (int i = 0; i < lineCount; i++)
                lines[i] = null;

            lineCount = 0;
            return;
        }
        // Back returns to stage select rather than home, with the wrap buffer cleared.
        if (GameCanvas.keyCode == -21) {
            GameCanvas.menuState = 45;
            needsWrap = true;
            for (int i = 0; i < lineCount; i++)
                lines[i] = null;

            lineCount = 0;
        }
    }

    /**
     * Scrolling help panel with icons. The icons, the text and the scroll limit all shift by
     * cursor, in steps of rowHeight up to pageCount rows.
     */
    public static void drawScrollPanel(Graphics graphics, String text, String title, int pageCount, boolean fromHelpMenu) {
        int j = rowHeight;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        // State 48 draws three ui.png icons 64 pixels apart (four rows of 16); every other state
        // draws spriteSheet icons and four number-strip cells.
        if (GameCanvas.menuState == 48) {
            if (uiImage == null)
                try {
                    uiImage = Image.createImage("/UI/ui.png");
                } catch (Exception exception) {
                }
            World.drawSprite(graphics, uiImage, 10, 37 - cursor, uiRects[1][0], uiRects[1][1], uiRects[1][2],
                    uiRects[1][3]);
            World.drawSprite(graphics, uiImage, 10, 37 + rowHeight * 4 - cursor, uiRects[2][0], uiRects[2][1],
                    uiRects[2][2], uiRects[2][3]);
            World.drawSprite(graphics, uiImage, 10, 37 + rowHeight * 8 - cursor, uiRects[3][0], uiRects[3][1],
                    uiRects[3][2], uiRects[3][3]);
        } else {
            World.drawSprite(graphics, spriteSheet, 14, 36 - cursor, spriteRects[9][0], spriteRects[9][1],
                    spriteRects[9][2], spriteRects[9][3]);
            World.drawSprite(graphics, spriteSheet, 17, 39 - cursor + 1, spriteRects[11][0], spriteRects[11][1],
                    spriteRects[11][2], spriteRects[11][3]);
            World.drawSprite(graphics, spriteSheet, 17, 47 - cursor + 1, spriteRects[13][0], spriteRects[13][1],
                    spriteRects[13][2], spriteRects[13][3]);
            World.drawSprite(graphics, spriteSheet, 14, 68 - cursor, spriteRects[9][0], spriteRects[9][1],
                    spriteRects[9][2], spriteRects[9][3]);
            World.drawSprite(graphics, spriteSheet, 17, 70 - cursor + 1, spriteRects[12][0], spriteRects[12][1],
                    spriteRects[12][2], spriteRects[12][3]);
            World.drawSprite(graphics, spriteSheet, 17, 78 - cursor + 1, spriteRects[11][0], spriteRects[11][1],
                    spriteRects[11][2], spriteRects[11][3]);
            World.drawSprite(graphics, spriteSheet, 15, 68 + rowHeight * 2 - cursor, spriteRects[3][0],
                    spriteRects[3][1], spriteRects[3][2], spriteRects[3][3]);
            World.drawSprite(graphics, spriteSheet, 16, 68 + rowHeight * 2 + 9 - cursor + 2, spriteRects[1][0],
                    spriteRects[1][1], spriteRects[1][2], spriteRects[1][3]);
            World.drawSprite(graphics, spriteSheet, 9, 68 + rowHeight * 6 - cursor, spriteRects[8][0],
                    spriteRects[8][1], spriteRects[8][2], spriteRects[8][3]);
            World.drawSprite(graphics, spriteSheet, 9, 68 + rowHeight * 10 - cursor, spriteRects[5][0],
                    spriteRects[5][1], spriteRects[5][2], spriteRects[5][3]);
            World.drawSprite(graphics, spriteSheet, 9, 68 + rowHeight * 14 - cursor, spriteRects[7][0],
                    spriteRects[7][1], spriteRects[7][2], spriteRects[7][3]);
            // These cells take the first number-strip row at x offsets 0, 5, 15 and 10, that is,
            // glyphs 0, 1, 3 and 2 in drawDigit terms.
            World.drawSprite(graphics, numberImage, 14, 68 + rowHeight * 10 - cursor + 3, 0, 0, 5, 8);
            World.drawSprite(graphics, numberImage, 21, 68 + rowHeight * 10 - cursor + 3, 5, 0, 5, 8);
            World.drawSprite(graphics, numberImage, 32, 68 + rowHeight * 10 - cursor + 3, 15, 0, 5, 8);
            World.drawSprite(graphics, numberImage, 40, 68 + rowHeight * 10 - cursor + 3, 10, 0, 5, 8);
        }
        // Black bars over y 0-32 and y 99-159 hide icons that scroll out of the text window; they
        // are drawn before the home button and arrows so those stay visible.
        graphics.setColor(0);
        graphics.fillRect(1, 0, 128, 33);
        graphics.fillRect(1, 99, 128, 61);
        drawHomeButton(graphics);
        drawScrollArrows(graphics, GameCanvas.screenWidth / 2 + 2, 25, 2, 80);
        if (needsWrap) {
            wrapText(text, 120);
            needsWrap = false;
        }
        graphics.setColor(0xffef45);
        graphics.drawString(title, GameCanvas.screenWidth / 2, 5, 17);
        // Clips to the text window from y 34 to 98, with rows drawn 16 pixels apart and moved up
        // by cursor.
        graphics.setClip(12, 34, 133, 65);
        for (int l = 0; l < lineCount; l++)
            graphics.drawString(lines[l], 12, 34 + l * 16 - cursor, 0);

        // cursor starts at 0 and changes only by j, so it stays a multiple of 16 between 0 and j *
        // pageCount, the value drawScreen checks for the last page.
        if (GameCanvas.keyCode == -1 || GameCanvas.keyCode == 50) {
            if (cursor > 0)
                cursor -= j;
            return;
        }
        if (GameCanvas.keyCode == -6 || GameCanvas.keyCode == 56) {
            if (cursor < j * pageCount)
                cursor += j;
            return;
        }
        // Clears the wrap buffer, cursor and image, and restores both arrow flags before leaving.
        if (GameCanvas.keyCode == -21) {
            showUp = showDown = true;
            for (int l = 0; l < lineCount; l++)
                lines[l] = null;

            lineCount = 0;
            // Returns to the help menu (42) or the info menu (44), depending on which one opened
            // the panel.
            GameCanvas.menuState = fromHelpMenu ? 42 : 44;
            uiImage = null;
            needsWrap = true;
            cursor = 0;
        }
    }

    /**
     * Scrolling text-only panel; the same scroll rules as drawScrollPanel apply, but nothing
     * besides the text moves.
     */
    public static void drawTextPanel(Graphics g, String text, String title, int pageCount, boolean fromHelpMenu) {
        int j = rowHeight;
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        drawScrollArrows(g, GameCanvas.screenWidth / 2 + 2, 25, 2, 80);
        drawHomeButton(g);
        if (needsWrap) {
            // Text for state 50 is wrapped at 126 pixels; all other states wrap at 120.
            if (GameCanvas.menuState == 50)
                wrapText(text, 126);
            else
                wrapText(text, 120);
            needsWrap = false;
        }
        g.setColor(0xffef45);
        g.drawString(title, GameCanvas.screenWidth / 2, 5, 17);
        g.setClip(0, 34, 133, 65);
        // States 49 and 50 centre each row on the screen; the others left-align at x 5.
        for (int k = 0; k < lineCount; k++)
            if (GameCanvas.menuState != 49 && GameCanvas.menuState != 50)
                g.drawString(lines[k], 5, 34 + k * rowHeight - cursor, 0);
            else
                g.drawString(lines[k], GameCanvas.screenWidth / 2, 34 + k * rowHeight - cursor, 17);

        if (GameCanvas.keyCode == -1 || GameCanvas.keyCode == 50) {
            if (cursor > 0)
                cursor -= j;
            return;
        }
        if (GameCanvas.keyCode == -6 || GameCanvas.keyCode == 56) {
            if (cursor < j * pageCount)
                cursor += j;
            return;
        }
        if (GameCanvas.keyCode == -21) {
            showUp = showDown = true;
            for (int l = 0; l < lineCount; l++)
                lines[l] = null;

            lineCount = 0;
            GameCanvas.menuState = fromHelpMenu ? 42 : 44;
            needsWrap = true;
            cursor = 0;
        }
    }

    /**
     * Pause menu: redraws the frozen stage and the HUD, then a four-row box (texts[7..10]) whose
     * row is cursor.
     */
    public static void drawGameMenu(Graphics g) {
        // With buttonSize 15 the box is 70 wide and (16 + 4) * 4 + 4 = 84 high; on a 176-wide
        // screen it starts at x 53.
        int menuX = (GameCanvas.screenWidth - buttonSize * 4 - 10) / 2;
        int menuWidth = buttonSize * 4 + 10;
        int menuHeight = (rowHeight + 4) * 4 + 4;
        g.setFont(smallFont);
        // The world is drawn 14 pixels lower, and the translation is undone before the HUD.
        g.translate(0, 14);
        World.drawBufferedWorldLayer(g);
        World.drawWorld(g);
        World.drawExit(g);
        World.drawFlames(g);
        World.updateMines(GameCanvas.player, g);
        World.updateBigEnemies(GameCanvas.player, g);
        // Only enemies with positive x and y, and x below World.viewWidth, are drawn.
        for (int index = 0; index < GameCanvas.enemies.length; index++)
            if (GameCanvas.enemies[index].x > 0 && GameCanvas.enemies[index].y > 0 && GameCanvas.enemies[index].x < World.viewWidth)
                GameCanvas.enemies[index].draw(g);

        GameCanvas.player.draw(g);
        g.translate(0, -14);
        // The clip is reset to the whole screen so the HUD and the menu box are not cut by any
        // clip left by the world drawing.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawHud(g);

        g.setColor(0x314d8c);
        g.fillRect(menuX, 10, menuWidth, menuHeight);
        g.setColor(0xad8e31);
        g.drawRect(menuX, 10, menuWidth, menuHeight);

        g.setColor(0x9c9a9c);
        for (byte row = 0; row < 4; row++)
            g.drawString(GameCanvas.texts[7 + row], menuX + 4 + 2, 14 + (rowHeight + 4) * row, 0);
        g.setColor(0xffef45);
        g.drawString(GameCanvas.texts[7 + cursor], menuX + 4 + 2, 14 + (rowHeight + 4) * cursor, 0);

        if (GameCanvas.keyCode == -1 || GameCanvas.keyCode == 50) {
            if (cursor > 0)
                cursor--;
        } else if (GameCanvas.keyCode == -6 || GameCanvas.keyCode == 56) {
            if (cursor < 3)
                cursor++;
        } else if (GameCanvas.keyCode == -22 || GameCanvas.keyCode == 53 || GameCanvas.keyCode == -20) {
            // Row 0 resumes; rows 1 to 3 open options, the help menu or the quit-stage
            // confirmation.
            switch (cursor) {
                case 0:
                    GameCanvas.gameState = 35;
                    GameCanvas.resumeStage(StageManager.stageIndex);
                    break;

                case 1:
                    // gameState 40 shows the menu screens while the stage stays loaded. Because
                    // fromMainMenu is false, their Back key returns here through resumeStage.
                    GameCanvas.menuState = 41;
                    GameCanvas.gameState = 40;
                    break;

                case 2:
                    GameCanvas.menuState = 42;
                    GameCanvas.gameState = 40;
                    break;

                case 3:
                    GameCanvas.gameState = 40;
                    GameCanvas.menuState = 71;
                    break;
            }
            // Cleared so the next screen that reads cursor starts at its top.
            cursor = 0;
        } else if (GameCanvas.keyCode == -21) {
            GameCanvas.gameState = 35;
            GameCanvas.resumeStage(StageManager.stageIndex);
        }
        // This method is not reached through drawScreen, so it consumes the key itself.
        GameCanvas.keyCode = 99;
    }

    // 按宽度和'^'把文本分行，结果存入lines
    public static void wrapText(String text, int maxWidth) {
        // Greedy wrap: characters are appended while the text from start up to and including the
        // next character fits maxWidth; a '^' ends a row and is skipped, and an overflow ends the
        // row with that character starting the next one. A final segment not ended by '^' or by
        // overflow stays in the buffer and is not stored.
        int start = 0;
        int length = 0;
        StringBuffer buffer = new StringBuffer();
        do {
            if (start + length >= text.length())
                break;
            // substringWidth measures the candidate row including the next character, so a row
            // never exceeds maxWidth.
            if (smallFont.substringWidth(text, start, length + 1) <= maxWidth && text.charAt(start + length) != '^') {
                buffer.append(text.charAt(start + length));
                length++;
                continue;
            }
            // Example: for "AB^C^", "AB" is stored, start moves past the caret to "C", and the
            // second caret stores "C".
            if (text.charAt(start + length) == '^') {
                lines[lineCount++] = buffer.toString();
                buffer.delete(0, buffer.length());
                length++;
                start += length;
                length = 0;
            } else {
                // The overflowing character is not consumed; start moves only by the stored
                // length, so it begins the next row.
                lines[lineCount++] = buffer.toString();
                buffer.delete(0, buffer.length());
                start += length;
                length = 0;
            }
        } while (true);
    }

    /**
     * Loading screen: a stage title chosen by stageIndex (1 to 5, otherwise empty) and a red bar
     * as wide as StageManager.loadState.
     */
    public static void drawLevelTransition(Graphics g) {
        String title = "";
        switch (StageManager.stageIndex) {
            case 1:
                title = "\u7B2C \u4E00 \u5173";
                break;

            case 2:
                title = "\u7B2C \u4E8C \u5173";
                break;

            case 3:
                title = "\u7B2C \u4E09 \u5173";
                break;

            case 4:
                title = "\u7B2C \u56DB \u5173";
                break;

            case 5:
                title = "\u5C3E \u58F0";
                break;
        }
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.setFont(smallFont);
        g.setColor(0xffff00);
        // The title is drawn 20 pixels above the vertical centre, and the bar at 19 to 22 pixels
        // below it.
        g.drawString(title, GameCanvas.screenWidth / 2, (GameCanvas.screenHeight - 40) / 2, 17);
        g.setColor(0x314d8c);
        // The outline is 102 by 3, so a full fill of 100 pixels sits exactly inside it.
        g.drawRect((GameCanvas.screenWidth - 100) / 2 - 1, GameCanvas.screenHeight / 2 + 19, 102, 3);
        g.setColor(0xff0000);
        g.fillRect((GameCanvas.screenWidth - 100) / 2, GameCanvas.screenHeight / 2 + 20, StageManager.loadState, 2);
        // At 100 the stage starts, and fromMainMenu becomes false so later Back keys resume the
        // stage.
        if (StageManager.loadState == 100) {
            GameCanvas.gameState = 35;
            StageManager.beginStage();
            // From here on, Back in options, the help menu and confirm screens resumes this stage
            // instead of going home.
            fromMainMenu = false;
        }
    }

    /**
     * Bottom-right: 5 pixels from the right edge and 18 above the bottom, less the sprite's 12 by
     * 9 size.
     */
    public static void drawBackButton(Graphics g) {
        World.drawSprite(g, menuImage, GameCanvas.screenWidth - buttonRects[0][2] - 5, GameCanvas.screenHeight - buttonRects[0][3] - 18, buttonRects[0][0],
                buttonRects[0][1], buttonRects[0][2], buttonRects[0][3]);
    }

    /**
     * Draws the left arrow at x and the right arrow at x + spacing + width; on the home screen
     * (menuState 40) each arrow is also pushed outward by bobPhase.
     */
    public static void drawArrowPair(Graphics g, int x, int y, int width, int spacing) {
        if (GameCanvas.menuState == 40) {
            World.drawSprite(g, menuImage, x - bobPhase, y, buttonRects[2][0], buttonRects[2][1], buttonRects[2][2],
                    buttonRects[2][3]);
            World.drawSprite(g, menuImage, x + spacing + width + bobPhase, y, buttonRects[3][0], buttonRects[3][1],
                    buttonRects[3][2], buttonRects[3][3]);
        } else {
            World.drawSprite(g, menuImage, x, y, buttonRects[2][0], buttonRects[2][1], buttonRects[2][2],
                    buttonRects[2][3]);
            World.drawSprite(g, menuImage, x + spacing + width, y, buttonRects[3][0], buttonRects[3][1],
                    buttonRects[3][2], buttonRects[3][3]);
        }
    }

    /**
     * Same positions as drawArrowPair with the two sprites swapped and no bobbing.
     */
    public static void drawArrowPairReversed(Graphics g, int x, int y, int width, int spacing) {
        World.drawSprite(g, menuImage, x, y, buttonRects[3][0], buttonRects[3][1], buttonRects[3][2], buttonRects[3][3]);
        World.drawSprite(g, menuImage, x + spacing + width, y, buttonRects[2][0], buttonRects[2][1], buttonRects[2][2],
                buttonRects[2][3]);
    }

    /**
     * Up triangle from y to y + size, and down triangle from y + size + height to y + height + 2 *
     * size; with the panels' 25, 2 and 80 they span y 25-27 and y 107-109.
     */
    public static void drawScrollArrows(Graphics g, int x, int y, int size, int height) {
        g.setColor(0xffff00);
        if (showUp) {
            g.fillTriangle(x, y, x + size, y + size, x - size, y + size);
        }
        if (showDown) {
            g.fillTriangle(x + size, y + size + height, x - size, y + size + height, x, y + height + size * 2);
        }
    }

    /**
     * Bottom-left: x 5 and 18 pixels above the bottom, less the sprite's 9-pixel height.
     */
    public static void drawHomeButton(Graphics g) {
        World.drawSprite(g, menuImage, 5, GameCanvas.screenHeight - buttonRects[1][3] - 18, buttonRects[1][0], buttonRects[1][1], buttonRects[1][2], buttonRects[1][3]);
    }

    /**
     * In-game HUD: tiled bands at the bottom and top, status sprites, and digits for time, item
     * count and key count, drawn with the number strip.
     */
    public static void drawHud(Graphics g) {
        int bottomY = GameCanvas.screenHeight - 17;
        int i = 0;
        // 33 tiles of sprite 4 (12 by 12) in 11 columns fill a 132-pixel band of three rows ending
        // at y 150 (tops at 138, 126 and 114).
        do {
            if (i >= 33)
                break;
            World.drawSprite(g, spriteSheet, i % 11 * spriteRects[4][2],
                    150 - spriteRects[4][3] * (i / 11 + 1), spriteRects[4][0], spriteRects[4][1],
                    spriteRects[4][2], spriteRects[4][3]);
            i++;
        } while (
        true);
        i = 0;
        // 22 tiles form two rows ending at y 16, with tops at 4 and -8, so part of the upper row
        // lies off screen.
        do {
            if (i >= 22)
                break;
            World.drawSprite(g, spriteSheet, i % 11 * spriteRects[4][2],
                    16 - spriteRects[4][3] * (i / 11 + 1), spriteRects[4][0], spriteRects[4][1],
                    spriteRects[4][2], spriteRects[4][3]);
            i++;
        } while (
        true);
        drawSoundIcon(g, GameCanvas.player.type);
        // frameDelay 100 shows two markers stacked above the bar sprite, 50 shows one, and any
        // other value shows none.
        if (GameCanvas.player.frameDelay == 100) {
            World.drawSprite(g, spriteSheet, barX + 1, (bottomY - 1) - spriteRects[1][3], spriteRects[1][0], spriteRects[1][1], spriteRects[1][2], spriteRects[1][3]);
            World.drawSprite(g, spriteSheet, barX + 1, (bottomY - 1) - spriteRects[1][3] * 2, spriteRects[1][0], spriteRects[1][1], spriteRects[1][2], spriteRects[1][3]);
        } else if (GameCanvas.player.frameDelay == 50) {
            World.drawSprite(g, spriteSheet, barX + 1, (bottomY - 1) - spriteRects[1][3], spriteRects[1][0], spriteRects[1][1], spriteRects[1][2], spriteRects[1][3]);
        }
        World.drawSprite(g, spriteSheet, barX, bottomY - spriteRects[3][3], spriteRects[3][0], spriteRects[3][1], spriteRects[3][2], spriteRects[3][3]);
        World.drawSprite(g, spriteSheet, cursorX, cursorY, spriteRects[9][0], spriteRects[9][1], spriteRects[9][2], spriteRects[9][3]);
        // statusFlag swaps which of the two small sprites takes the upper and lower slot inside
        // the sprite-9 box.
        if (GameCanvas.statusFlag) {
            World.drawSprite(g, spriteSheet, cursorX + 2, cursorY + 3, 44, 45, 6, 6);
            World.drawSprite(g, spriteSheet, cursorX + 2, cursorY + 10, 35, 53, 6, 6);
        } else {
            World.drawSprite(g, spriteSheet, cursorX + 2, cursorY + 10, 44, 51, 6, 6);
            World.drawSprite(g, spriteSheet, cursorX + 2, cursorY + 3, 35, 53, 6, 6);
        }

        World.drawSprite(g, spriteSheet, sliderX, 130, spriteRects[5][0], spriteRects[5][1], spriteRects[5][2], spriteRects[5][3]);
        World.drawSprite(g, spriteSheet, pivotX, bottomY - spriteRects[7][3], spriteRects[7][0], spriteRects[7][1], spriteRects[7][2], spriteRects[7][3]);
        World.drawSprite(g, spriteSheet, nodeX, (bottomY - spriteRects[8][3]) - 9, spriteRects[8][0], spriteRects[8][1], spriteRects[8][2], spriteRects[8][3]);
        // Minutes and seconds are split into tens and units; a value of 100 or more would index
        // past the ten digit glyphs.
        drawDigit(g, GameCanvas.timeMinutes / 10, 60, 133, true);
        drawDigit(g, GameCanvas.timeMinutes % 10, 66, 133, true);

        drawDigit(g, GameCanvas.timeSeconds / 10, 81, 133, true);
        drawDigit(g, GameCanvas.timeSeconds % 10, 87, 133, true);

        drawDigit(g, GameCanvas.itemCount / 10, scoreY - 1, digitY - 2, false);
        drawDigit(g, GameCanvas.itemCount % 10, scoreY + 5, digitY - 2, false);

        // Glyphs from the second strip row: keyCount, then glyph 10 and glyph 4 in the next two
        // cells.
        drawDigit(g, GameCanvas.keyCount, 38, bottomY - 9, false);
        drawDigit(g, 10, 43, bottomY - 9, false);
        drawDigit(g, 4, 48, bottomY - 9, false);


        g.setColor(0xfffd00);
        int arrowX = 5;
        g.drawLine(arrowX, bottomY + 2, arrowX + 4, bottomY + 2);
        g.drawLine(arrowX + 1, bottomY + 3, arrowX + 3, bottomY + 3);
        g.drawLine(arrowX + 2, bottomY + 4, arrowX + 2, bottomY + 4);
    }

    /**
     * Shows one 5 by 8 cell of numberImage by clipping to it and shifting the whole strip left.
     * Example: digit 7 moves the image 35 pixels left, and firstRow false moves it up 8 to use the
     * second row; the clip is then reset to the full screen.
     */
    public static void drawDigit(Graphics g, int digit, int x, int y, boolean firstRow) {
        int digitWidth = 5;
        int offsetX = digit * digitWidth;
        int offsetY = firstRow ? 0 : 8;
        g.setClip(x, y, 5, 8);
        g.clipRect(x, y, 5, 8);
        g.drawImage(numberImage, x - offsetX, y - offsetY, 20);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Draws sprite 0 (23 by 21) at iconX, 38 pixels above the bottom of the screen.
     */
    public static void drawSoundIcon(Graphics g, int type) {
        World.drawSprite(g, spriteSheet, iconX, GameCanvas.screenHeight - 38, spriteRects[0][0], spriteRects[0][1], 23, 21);
    }

    /**
     * Auto-save prompt opened from home item 6: result 0 stores autoSave false and result 1 stores
     * true, both through saveState(0) and back home; other results keep the prompt open.
     */
    public static void drawSaveProgressPrompt(Graphics g) {
        PaymentDialog.smsPrefix = "1010704";
        PaymentDialog.dialogText = "\u60A8\u53EA\u9700\u652F\u4ED84\u5143\uFF0C\u5373\u81EA\u52A8\u4FDD\u5B58\u8FDB\u5EA6\uFF0C\u4E0B\u6B21\u53EF\u7EE7\u7EED\u6E38\u620F\u3002";
        switch (PaymentDialog.drawDialog(g, 3)) {
        case 0:
            PaymentDialog.autoSave = false;
            PaymentDialog.saveState(0);
            GameCanvas.menuState = 40;
            break;
        case 1:
            PaymentDialog.autoSave = true;
            PaymentDialog.saveState(0);
            GameCanvas.menuState = 40;
            break;
        }
        return;
    }

}
