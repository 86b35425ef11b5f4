import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Menu, help, story and HUD screen rendering, plus the text wrapping and
 * framed-label helpers these screens share.
 */
public final class MenuScreens {
    // ---------------------------------------------------------------------
    // Control-panel and HUD images
    // ---------------------------------------------------------------------
    static Image stateImage;

    /* Control-panel layout offsets */
    static int playerIconX = 2, iconX = 0, healthIconX = 30;
    static int alertLampX = 5, alertLampY = 0, timerX = 86;
    static int digitY = 190;
    static int firstDigitX = 95, secondDigitX = 103, thirdDigitX = 117, fourthDigitX = 125;

    // Pixel-font digit image plus destination x/y positions for compact digits in the HUD.
    static Image numbersImage;
    static int lollipopIconX = 135, tensDigitX = 158, onesDigitX = 166;
    static int pageIconX = 41, pageDigitX = 63, pageTotalDigitX = 78;

    // Cursor or scroll position shared by several screens.
    static int selectedIndex = 0;

    // ---------------------------------------------------------------------
    // Sound settings, menu origin and the bouncing arrows of the main menu
    // ---------------------------------------------------------------------
    static boolean musicOn = false;
    static boolean effectsOn = true;
    static boolean fromMainMenu = true;
    static byte arrowBounce = 0;
    static byte bounceUp = 0;

    /* Shared label font and text wrapping buffers */
    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static byte lineHeight = 15;
    static String[] wrappedLines = null;
    static String[] paragraphs = null;
    static int totalHeight = 0;
    static int lineCount = 0;
    static boolean needsLayout = true;
    static int thumbOffset = 0;

    // ---------------------------------------------------------------------
    // Menu images
    // ---------------------------------------------------------------------
    static Image uiImage;

    // Title backdrop, reloaded on demand when it is missing.
    static Image homeImage;
    static boolean canPlayMusic = true;

    // Source rectangles (x, y, width, height) in stateItem.png.
    static int[][] spriteRegions = {
        {0, 0, 25, 28}, {125, 0, 9, 25}, {134, 0, 9, 25}, {143, 0, 9, 25},
        {154, 0, 32, 25}, {187, 0, 51, 22}, {238, 0, 31, 34}, {269, 0, 21, 25},
        {291, 0, 21, 23}, {313, 0, 11, 21}, {322, 23, 3, 4}, {0, 28, 40, 6}
    };

    // Source rectangles (x, y, width, height) in ui.png: rank icons, frame pieces, arrows and the scroll thumb.
    static int[][] buttonRegions = {
        {68, 5, 12, 13}, {80, 5, 12, 13}, {92, 5, 12, 13},
        {68, 18, 12, 13}, {80, 18, 12, 13}, {92, 18, 12, 13},
        {0, 32, 118, 1}, {68, 0, 23, 5}, {104, 22, 13, 10},
        {116, 0, 2, 21}, {104, 13, 12, 6}, {0, 0, 68, 32},
        {104, 0, 12, 12}
    };

    static String[] stageNames = {
        "\u7b2c \u4e00 \u5173",
        "\u7b2c \u4e8c \u5173",
        "\u7b2c \u4e09 \u5173",
        "\u7b2c \u56db \u5173"
    };
    static boolean loseSoundPending = true;

    /* Per-screen cursor positions and the intro music flag */
    static int menuSelection = 0;
    static int helpSelection = 0;
    static int infoSelection = 0;
    static int optionSelection = 0;
    static int stageSelection = 0;
    static boolean introPending = true;

    static String bestTimeText = "";

    static String[][] wrappedRows = null;

    public static final void loadResources() {
        try {
            stateImage = Image.createImage("/UI/stateItem.png");
            numbersImage = Image.createImage("/UI/numbers.png");
            uiImage = Image.createImage("/UI/ui.png");
            homeImage = Image.createImage("/UI/shouye.png");
            digitY = GameCanvas.viewHeight - 18;
            // Grow the label height when the device font is taller.
            if (font.getHeight() > lineHeight - 2) {
                lineHeight = (byte)(font.getHeight() + 2);
            }
        } catch (IOException e) {
        }
    }

    public static final void paintScreen(Graphics g) {
        g.setFont(font);
        switch (GameCanvas.subScreen) {
            case 40:
                paintMainMenu(g);
                break;
            case 41:
                paintOptions(g);
                break;
            case 42:
                paintHelpMenu(g);
                break;
            case 43:
                paintStageDetail(g);
                break;
            case 44:
                paintInfoMenu(g);
                break;
            case 45:
                paintStageMenu(g);
                break;
            case 46:
                paintTextPage(g, GameCanvas.textStrings[39], GameCanvas.textStrings[18], 35, true);
                break;
            case 47:
                paintHudLegend(g);
                break;
            case 48:
                paintRules(g);
                break;
            case 49:
                paintTextPage(g, GameCanvas.textStrings[42], GameCanvas.textStrings[24], 8, false);
                break;
            case 50:
                paintTextPage(g, GameCanvas.textStrings[43], GameCanvas.textStrings[25], 35, false);
                break;
            case 52:
                paintExitConfirm(g);
                break;
            case 53:
                paintLoseDialog(g);
                break;
            case 54:
                paintHelp(g);
                break;
            case 55:
                paintRestartConfirm(g);
                break;
            case 56:
                paintTextPage(g, GameCanvas.textStrings[38], GameCanvas.textStrings[17], 6, true);
                break;
            case 62:
                paintSoundPrompt(g);
                break;
            case 70:
                paintClearRecords(g);
                break;
            case 71:
                paintQuitConfirm(g);
                break;
            case 72:
                paintPurchasePrompt(g);
        }
        GameCanvas.pendingKey = 99;
    }

    private static void paintSoundPrompt(Graphics g) {
        g.setColor(539738);
        g.setColor(539738);
        g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        drawLabel(g, 0, 77, GameCanvas.viewWidth, 0, GameCanvas.textStrings[0], 6, 9, 2433135, 16772933);

        /* Yes/No buttons centred side by side */
        int yesTextColor = 16772933;
        int noTextColor = 10263196;
        if (selectedIndex == 0) {
            yesTextColor = 16772933;
            noTextColor = 10263196;
        } else {
            yesTextColor = 10263196;
            noTextColor = 16772933;
        }
        int yesWidth = font.stringWidth(GameCanvas.textStrings[15]) + 4;
        int noWidth = font.stringWidth(GameCanvas.textStrings[16]) + 4;
        int yesX = (GameCanvas.viewWidth - (yesWidth + 2) - (noWidth + 2) - 10) / 2;
        int noX = yesX + (yesWidth + 2) + 10;
        int buttonY = 106;
        drawLabel(g, yesX, buttonY, yesWidth, lineHeight, GameCanvas.textStrings[15], 6, 163, 2433135, yesTextColor);
        drawLabel(g, noX, buttonY, noWidth, lineHeight, GameCanvas.textStrings[16], 6, 163, 2433135, noTextColor);
        paintLeftSoftKey(g);

        if (GameCanvas.pendingKey == -3 || GameCanvas.pendingKey == Canvas.KEY_NUM4) {
            if (selectedIndex > 0) {
                --selectedIndex;
            }
        } else if (GameCanvas.pendingKey == -4 || GameCanvas.pendingKey == Canvas.KEY_NUM6) {
            if (selectedIndex < 1) {
                ++selectedIndex;
            }
        } else if (GameCanvas.pendingKey == -6 || GameCanvas.pendingKey == -5 || GameCanvas.pendingKey == Canvas.KEY_NUM5) {
            if (selectedIndex == 0) {
                musicOn = true;
            } else {
                musicOn = false;
            }
            selectedIndex = 0;
            GameCanvas.subScreen = 40;
        }
    }

    private static void paintMainMenu(Graphics g) {
        fromMainMenu = true;
        if (musicOn && canPlayMusic && introPending) {
            try {
                SoundPlayer.players[0].setLoopCount(1);
                SoundPlayer.players[0].start();
                introPending = false;
            } catch (Exception e) {
            }
        }
        /* Reload the title backdrop if it was released */
        if (homeImage == null) {
            try {
                homeImage = Image.createImage("/UI/shouye.png");
            } catch (IOException e) {
            }
        }
        g.drawImage(homeImage, 0, 0, 0);

        /* Selected entry label with bouncing arrows on both sides */
        int labelX = 0;
        int labelY = 0;
        int txtWidth = 0;
        if (menuSelection == 6) {
            txtWidth = font.stringWidth("\u81ea\u52a8\u4fdd\u5b58") + 4;
            labelX = (GameCanvas.viewWidth - (txtWidth + 2)) / 2;
            labelY = GameCanvas.viewHeight - 30;
            drawLabel(g, labelX, labelY, txtWidth, lineHeight, "\u81ea\u52a8\u4fdd\u5b58", 6, 163, 2433135, 16772933);
        } else {
            txtWidth = font.stringWidth(GameCanvas.textStrings[menuSelection + 1]) + 4;
            labelX = (GameCanvas.viewWidth - (txtWidth + 2)) / 2;
            labelY = GameCanvas.viewHeight - 30;
            drawLabel(g, labelX, labelY, txtWidth, lineHeight, GameCanvas.textStrings[menuSelection + 1], 6, 163, 2433135, 16772933);
        }
        GameField.drawRotatedRegion(g, uiImage, 131 + arrowBounce, labelY + (lineHeight - buttonRegions[10][2] >> 1), buttonRegions[10][0], buttonRegions[10][1], buttonRegions[10][2], buttonRegions[10][3], 90);
        GameField.drawRotatedRegion(g, uiImage, 41 - arrowBounce, labelY + (lineHeight - buttonRegions[10][2] >> 1), buttonRegions[10][0], buttonRegions[10][1], buttonRegions[10][2], buttonRegions[10][3], 270);
        if (bounceUp == 0) {
            if (arrowBounce < 4) {
                ++arrowBounce;
            }
            if (arrowBounce == 4) {
                bounceUp = 1;
            }
        } else {
            if (arrowBounce > 0) {
                --arrowBounce;
            }
            if (arrowBounce == 0) {
                bounceUp = 0;
            }
        }

        // Entries 0-5 open sub-screens, entry 6 offers the auto-save purchase.
        if (GameCanvas.pendingKey == -1 || GameCanvas.pendingKey == -3 || GameCanvas.pendingKey == Canvas.KEY_NUM2 || GameCanvas.pendingKey == Canvas.KEY_NUM4) {
            if (menuSelection > 0) {
                --menuSelection;
            } else {
                menuSelection = 6;
            }
        } else if (GameCanvas.pendingKey == -2 || GameCanvas.pendingKey == -4 || GameCanvas.pendingKey == Canvas.KEY_NUM8 || GameCanvas.pendingKey == Canvas.KEY_NUM6) {
            if (menuSelection < 6) {
                ++menuSelection;
            } else {
                menuSelection = 0;
            }
        } else if (GameCanvas.pendingKey == -6 || GameCanvas.pendingKey == -5 || GameCanvas.pendingKey == Canvas.KEY_NUM5) {
            switch (menuSelection) {
                case 0:
                    GameCanvas.subScreen = 45;
                    break;
                case 1:
                    GameCanvas.subScreen = 41;
                    break;
                case 2:
                    GameCanvas.subScreen = 42;
                    break;
                case 3:
                    GameCanvas.subScreen = 43;
                    break;
                case 4:
                    GameCanvas.subScreen = 44;
                    break;
                case 5:
                    GameCanvas.subScreen = 52;
                    break;
                case 6:
                    if (!DowntimeSmsDialog.autoSave) {
                        GameCanvas.subScreen = 72;
                    }
                    break;
            }
            canPlayMusic = false;
            try {
                if (!DowntimeSmsDialog.autoSave || menuSelection != 6) {
                    SoundPlayer.players[0].stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void paintStageMenu(Graphics g) {
        g.setColor(539738);
        g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);

        int titleWidth = font.stringWidth(GameCanvas.textStrings[11]) + 4;
        drawLabel(g, (GameCanvas.viewWidth - (titleWidth + 2)) / 2, 7, titleWidth, lineHeight, GameCanvas.textStrings[11], 6, 163, 2433135, 16772933);

        for (int stageIndex = 0; stageIndex < 4; ++stageIndex) {
            if (selectedIndex == stageIndex) {
                int itemWidth = font.stringWidth(stageNames[stageIndex]) + 4;
                drawLabel(g, (GameCanvas.viewWidth - (itemWidth + 2)) / 2, 40 + (lineHeight + 3) * stageIndex, itemWidth, lineHeight, stageNames[stageIndex], 6, 163, 2116719, 16772933);
            } else if (GameCanvas.unlockedStage < stageIndex) {
                int itemWidth = font.stringWidth(stageNames[stageIndex]) + 4;
                drawLabel(g, (GameCanvas.viewWidth - (itemWidth + 2)) / 2, 40 + (lineHeight + 3) * stageIndex, itemWidth, lineHeight, stageNames[stageIndex], 6, 163, 4671303, 10066329);
            } else {
                int itemWidth = font.stringWidth(stageNames[stageIndex]) + 4;
                drawLabel(g, (GameCanvas.viewWidth - (itemWidth + 2)) / 2, 40 + (lineHeight + 3) * stageIndex, itemWidth, lineHeight, stageNames[stageIndex], 6, 163, 2433135, 10066329);
            }
        }
        if (selectedIndex != 4) {
            int itemWidth = font.stringWidth(GameCanvas.textStrings[12]) + 4;
            drawLabel(g, (GameCanvas.viewWidth - (itemWidth + 2)) / 2, 40 + (lineHeight + 3 << 2) + lineHeight - 5, itemWidth, lineHeight, GameCanvas.textStrings[12], 6, 163, 2433135, 10263196);
        } else {
            int itemWidth = font.stringWidth(GameCanvas.textStrings[12]) + 4;
            drawLabel(g, (GameCanvas.viewWidth - (itemWidth + 2)) / 2, 40 + (lineHeight + 3 << 2) + lineHeight - 5, itemWidth, lineHeight, GameCanvas.textStrings[12], 6, 163, 2116719, 16772933);
        }
        paintLeftSoftKey(g);
        paintRightSoftKey(g);

        if (GameCanvas.pendingKey == -1 || GameCanvas.pendingKey == Canvas.KEY_NUM2) {
            if (selectedIndex == 4) {
                if (GameCanvas.unlockedStage == 0) {
                    selectedIndex = 0;
                } else {
                    selectedIndex = GameCanvas.unlockedStage == 4 ? (byte)3 : (int)GameCanvas.unlockedStage;
                }
            } else if (selectedIndex > 0) {
                --selectedIndex;
            }
        } else if (GameCanvas.pendingKey == -2 || GameCanvas.pendingKey == Canvas.KEY_NUM8) {
            if (selectedIndex <= (GameCanvas.unlockedStage == 4 ? (byte)3 : (int)GameCanvas.unlockedStage)) {
                ++selectedIndex;
            }
            if (selectedIndex == (GameCanvas.unlockedStage == 4 ? (byte)3 : (int)GameCanvas.unlockedStage) + 1) {
                selectedIndex = 4;
            }
        } else if (GameCanvas.pendingKey == -6 || GameCanvas.pendingKey == -5 || GameCanvas.pendingKey == Canvas.KEY_NUM5) {
            switch (selectedIndex) {
                case 0:
                    GameCanvas.screenState = 61;
                    GameCanvas.storyView.loadStage(0);
                    LevelManager.loadFlag = 1;
                    break;
                case 1:
                    GameCanvas.screenState = 60;
                    LevelManager.loadFlag = 2;
                    break;
                case 2:
                    GameCanvas.screenState = 60;
                    LevelManager.loadFlag = 3;
                    break;
                case 3:
                    GameCanvas.screenState = 60;
                    LevelManager.loadFlag = 4;
                    break;
                case 4:
                    GameCanvas.subScreen = 55;
                    break;
            }
            // New game loads its stage only once the restart is confirmed.
            if (selectedIndex != 4) {
                LevelManager.loadLevel(LevelManager.loadFlag);
            }
            selectedIndex = 0;
        } else if (GameCanvas.pendingKey == -7 || GameCanvas.pendingKey == -11) {
            GameCanvas.subScreen = 40;
            selectedIndex = 0;
        }
    }

    private static void paintOptions(Graphics g) {
        g.setColor(539738);
        g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        int titleWidth = font.stringWidth(GameCanvas.textStrings[2]) + 4;
        drawLabel(g, (GameCanvas.viewWidth - (titleWidth + 2)) / 2, 7, titleWidth, lineHeight, GameCanvas.textStrings[2], 6, 163, 2433135, 16772933);
        GameField.drawRotatedRegion(g, uiImage, 155, 73 + (lineHeight - buttonRegions[10][2] - 2 >> 1), buttonRegions[10][0], buttonRegions[10][1], buttonRegions[10][2], buttonRegions[10][3], 90);
        GameField.drawRotatedRegion(g, uiImage, 121, 73 + (lineHeight - buttonRegions[10][2] - 2 >> 1), buttonRegions[10][0], buttonRegions[10][1], buttonRegions[10][2], buttonRegions[10][3], 270);
        GameField.drawRotatedRegion(g, uiImage, 155, 116 + (lineHeight - buttonRegions[10][2] - 2 >> 1), buttonRegions[10][0], buttonRegions[10][1], buttonRegions[10][2], buttonRegions[10][3], 90);
        GameField.drawRotatedRegion(g, uiImage, 121, 116 + (lineHeight - buttonRegions[10][2] - 2 >> 1), buttonRegions[10][0], buttonRegions[10][1], buttonRegions[10][2], buttonRegions[10][3], 270);
        g.setColor(255, 239, 69);
        g.drawString(GameCanvas.textStrings[14], 15, 73, 0);
        g.drawString(GameCanvas.textStrings[45], 15, 116, 0);
        if (optionSelection == 1) {
            g.setColor(10263196);
        }
        if (musicOn) {
            g.drawString(GameCanvas.textStrings[46], 132, 73, 0);
        } else {
            g.drawString(GameCanvas.textStrings[47], 132, 73, 0);
        }
        g.setColor(255, 239, 69);
        if (optionSelection == 0) {
            g.setColor(10263196);
        }
        if (effectsOn) {
            g.drawString(GameCanvas.textStrings[46], 132, 116, 0);
        } else {
            g.drawString(GameCanvas.textStrings[47], 132, 116, 0);
        }
        paintRightSoftKey(g);

        if (GameCanvas.pendingKey == -3 || GameCanvas.pendingKey == Canvas.KEY_NUM4) {
            if (optionSelection == 0) {
                if (musicOn) {
                    selectedIndex = 1;
                    musicOn = false;
                } else {
                    selectedIndex = 0;
                    musicOn = true;
                }
            } else if (effectsOn) {
                selectedIndex = 1;
                effectsOn = false;
            } else {
                selectedIndex = 0;
                effectsOn = true;
            }
        } else if (GameCanvas.pendingKey == -4 || GameCanvas.pendingKey == Canvas.KEY_NUM6) {
            if (optionSelection == 0) {
                if (!musicOn) {
                    selectedIndex = 0;
                    musicOn = true;
                } else {
                    selectedIndex = 1;
                    musicOn = false;
                }
            } else if (!effectsOn) {
                selectedIndex = 0;
                effectsOn = true;
            } else {
                selectedIndex = 1;
                effectsOn = false;
            }
        } else if (GameCanvas.pendingKey == -1 || GameCanvas.pendingKey == Canvas.KEY_NUM2) {
            if (optionSelection > 0) {
                --optionSelection;
            } else {
                optionSelection = 1;
            }
        } else if (GameCanvas.pendingKey == -2 || GameCanvas.pendingKey == Canvas.KEY_NUM8) {
            if (optionSelection < 1) {
                ++optionSelection;
            } else {
                optionSelection = 0;
            }
        } else if (GameCanvas.pendingKey == -7 || GameCanvas.pendingKey == -11) {
            if (fromMainMenu) {
                GameCanvas.subScreen = 40;
            } else {
                GameCanvas.screenState = 51;
            }
            selectedIndex = 0;
        }
    }

    private static void paintHelpMenu(Graphics g) {
        g.setColor(539738);
        g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        int titleWidth = font.stringWidth(GameCanvas.textStrings[3]) + 4;
        drawLabel(g, (GameCanvas.viewWidth - (titleWidth + 2)) / 2, 7, titleWidth, lineHeight, GameCanvas.textStrings[3], 6, 163, 2433135, 16772933);
        paintLeftSoftKey(g);
        paintRightSoftKey(g);
        for (int i = 0; i < 4; ++i) {
            int labelColor = 10263196;
            if (i == helpSelection) {
                labelColor = 16772933;
            }
            int itemWidth = font.stringWidth(GameCanvas.textStrings[17 + i]) + 4;
            drawLabel(g, (GameCanvas.viewWidth - (itemWidth + 2)) / 2, 40 + (lineHeight + 3) * i, itemWidth, lineHeight, GameCanvas.textStrings[17 + i], 6, 163, 2433135, labelColor);
        }
        if (GameCanvas.pendingKey == -1 || GameCanvas.pendingKey == Canvas.KEY_NUM2) {
            if (helpSelection > 0) {
                --helpSelection;
            }
        } else if (GameCanvas.pendingKey == -2 || GameCanvas.pendingKey == Canvas.KEY_NUM8) {
            if (helpSelection < 3) {
                ++helpSelection;
            }
        } else if (GameCanvas.pendingKey == -6 || GameCanvas.pendingKey == -5 || GameCanvas.pendingKey == Canvas.KEY_NUM5) {
            if (helpSelection == 0) {
                GameCanvas.subScreen = 56;
            } else if (helpSelection == 1) {
                GameCanvas.subScreen = 46;
            } else if (helpSelection == 2) {
                GameCanvas.subScreen = 47;
            } else if (helpSelection == 3) {
                GameCanvas.subScreen = 48;
            }
        } else if (GameCanvas.pendingKey == -7 || GameCanvas.pendingKey == -11) {
            if (fromMainMenu) {
                GameCanvas.subScreen = 40;
            } else {
                GameCanvas.screenState = 51;
            }
        }
    }

    private static void paintStageDetail(Graphics g) {
        g.setColor(539738);
        g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        int titleWidth = font.stringWidth(GameCanvas.textStrings[4]) + 4;
        drawLabel(g, (GameCanvas.viewWidth - (titleWidth + 2)) / 2, 4, titleWidth, lineHeight, GameCanvas.textStrings[4], 6, 163, 2433135, 16772933);
        paintRightSoftKey(g);
        paintLeftHint(g);

        drawLabel(g, 51, 30, 74, lineHeight, stageNames[stageSelection], 6, 171, 2433135, 16772933);
        GameField.drawRotatedRegion(g, uiImage, 129, 30 + (lineHeight - buttonRegions[10][2] >> 1), buttonRegions[10][0], buttonRegions[10][1], buttonRegions[10][2], buttonRegions[10][3], 90);
        GameField.drawRotatedRegion(g, uiImage, 37, 30 + (lineHeight - buttonRegions[10][2] >> 1), buttonRegions[10][0], buttonRegions[10][1], buttonRegions[10][2], buttonRegions[10][3], 270);

        // Three grey caption boxes for the stage record rows.
        for (byte box = 0; box < 3; ++box) {
            drawLabel(g, 51, 53 + 45 * box, 74, lineHeight, GameCanvas.textStrings[21 + box], 6, 171, 2433135, 10263196);
        }

        g.setColor(255, 239, 69);
        if (GameCanvas.bestMinutes[stageSelection] != -1) {
            if (GameCanvas.bestSeconds[stageSelection] < 10) {
                bestTimeText = GameCanvas.bestMinutes[stageSelection] + ":0" + GameCanvas.bestSeconds[stageSelection];
            } else {
                bestTimeText = GameCanvas.bestMinutes[stageSelection] + ":" + GameCanvas.bestSeconds[stageSelection];
            }
            g.drawString(bestTimeText, 88, 80, Graphics.HCENTER | Graphics.TOP);
            g.drawString("" + GameCanvas.bestScore[stageSelection], 88, 125, Graphics.HCENTER | Graphics.TOP);
        } else {
            g.drawString("_ _:_ _", 88, 80, Graphics.HCENTER | Graphics.TOP);
            g.drawString("_ _ _ _", 88, 125, Graphics.HCENTER | Graphics.TOP);
        }

        for (int star = 0; star < 3; ++star) {
            if ((GameCanvas.bestRank[stageSelection] & 1 << star) != 0) {
                GameField.drawRegion(g, uiImage, 60 + star * 25, 175, buttonRegions[star][0], buttonRegions[star][1], buttonRegions[star][2], buttonRegions[star][3]);
            } else {
                GameField.drawRegion(g, uiImage, 60 + star * 25, 175, buttonRegions[star + 3][0], buttonRegions[star + 3][1], buttonRegions[star + 3][2], buttonRegions[star + 3][3]);
            }
        }

        if (GameCanvas.pendingKey == -1 || GameCanvas.pendingKey == -3 || GameCanvas.pendingKey == Canvas.KEY_NUM2 || GameCanvas.pendingKey == Canvas.KEY_NUM4) {
            if (stageSelection > 0) {
                --stageSelection;
            } else {
                stageSelection = 3;
            }
        } else if (GameCanvas.pendingKey == -2 || GameCanvas.pendingKey == -4 || GameCanvas.pendingKey == Canvas.KEY_NUM8 || GameCanvas.pendingKey == Canvas.KEY_NUM6) {
            if (stageSelection < 3) {
                ++stageSelection;
            } else {
                stageSelection = 0;
            }
        } else if (GameCanvas.pendingKey == -7 || GameCanvas.pendingKey == -11) {
            GameCanvas.subScreen = 40;
            selectedIndex = 0;
        } else if (GameCanvas.pendingKey == -6 || GameCanvas.pendingKey == -5 || GameCanvas.pendingKey == Canvas.KEY_NUM5) {
            GameCanvas.subScreen = 70;
        }
    }

    private static void paintInfoMenu(Graphics g) {
        g.setColor(539738);
        g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        int titleWidth = font.stringWidth(GameCanvas.textStrings[5]) + 4;
        drawLabel(g, (GameCanvas.viewWidth - (titleWidth + 2)) / 2, 7, titleWidth, lineHeight, GameCanvas.textStrings[5], 6, 163, 2433135, 16772933);
        paintLeftSoftKey(g);
        paintRightSoftKey(g);
        if (infoSelection == 0) {
            int labelWidth = font.stringWidth(GameCanvas.textStrings[24]) + 4;
            drawLabel(g, (GameCanvas.viewWidth - (labelWidth + 2)) / 2, 78, labelWidth, lineHeight, GameCanvas.textStrings[24], 6, 163, 2433135, 16772933);
            drawLabel(g, (GameCanvas.viewWidth - (labelWidth + 2)) / 2, 78 + lineHeight + 3, labelWidth, lineHeight, GameCanvas.textStrings[25], 6, 163, 2433135, 10263196);
        } else {
            int labelWidth = font.stringWidth(GameCanvas.textStrings[24]) + 4;
            drawLabel(g, (GameCanvas.viewWidth - (labelWidth + 2)) / 2, 78, labelWidth, lineHeight, GameCanvas.textStrings[24], 6, 163, 2433135, 10263196);
            drawLabel(g, (GameCanvas.viewWidth - (labelWidth + 2)) / 2, 78 + lineHeight + 3, labelWidth, lineHeight, GameCanvas.textStrings[25], 6, 163, 2433135, 16772933);
        }
        if (GameCanvas.pendingKey == -1 || GameCanvas.pendingKey == Canvas.KEY_NUM2) {
            if (infoSelection > 0) {
                --infoSelection;
            }
        } else if (GameCanvas.pendingKey == -2 || GameCanvas.pendingKey == Canvas.KEY_NUM8) {
            if (infoSelection < 1) {
                ++infoSelection;
            }
        } else if (GameCanvas.pendingKey == -6 || GameCanvas.pendingKey == -5 || GameCanvas.pendingKey == Canvas.KEY_NUM5) {
            if (infoSelection == 0) {
                GameCanvas.subScreen = 49;
            } else {
                GameCanvas.subScreen = 50;
            }
        } else if (GameCanvas.pendingKey == -7 || GameCanvas.pendingKey == -11) {
            GameCanvas.subScreen = 40;
        }
    }

    private static void paintExitConfirm(Graphics g) {
        if (GameCanvas.pendingKey == -6 || GameCanvas.pendingKey == -5 || GameCanvas.pendingKey == Canvas.KEY_NUM5) {
            if (fromMainMenu) {
                GameCanvas.running = false;
            } else {
                GameCanvas.screenState = 40;
                GameCanvas.subScreen = 40;
                LevelManager.finishLoad();
            }
        } else if (GameCanvas.pendingKey == -7 || GameCanvas.pendingKey == -11) {
            if (fromMainMenu) {
                GameCanvas.subScreen = 40;
            } else {
                GameCanvas.screenState = 35;
            }
        }
        g.setColor(539738);
        g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        g.setColor(255, 239, 69);
        g.drawString(GameCanvas.textStrings[34], 88, (GameCanvas.viewHeight >> 1) - lineHeight + 2, Graphics.HCENTER | Graphics.TOP);
        paintLeftSoftKey(g);
        paintRightSoftKey(g);
    }

    private static void paintQuitConfirm(Graphics g) {
        if (GameCanvas.pendingKey == -6 || GameCanvas.pendingKey == -5 || GameCanvas.pendingKey == Canvas.KEY_NUM5) {
            if (fromMainMenu) {
                GameCanvas.running = false;
            } else {
                GameCanvas.screenState = 40;
                GameCanvas.subScreen = 40;
                LevelManager.finishLoad();
            }
        } else if (GameCanvas.pendingKey == -7 || GameCanvas.pendingKey == -11) {
            if (fromMainMenu) {
                GameCanvas.subScreen = 40;
            } else {
                GameCanvas.screenState = 35;
            }
        }
        g.setColor(539738);
        g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        g.setColor(255, 239, 69);
        g.drawString("\u60a8\u786e\u5b9a\u8981\u9000\u51fa\u672c\u5173\u5417?", 88, (GameCanvas.viewHeight >> 1) - lineHeight + 2, Graphics.HCENTER | Graphics.TOP);
        paintLeftSoftKey(g);
        paintRightSoftKey(g);
    }

    private static void paintHelp(Graphics g) {
        if (GameCanvas.pendingKey == -6 || GameCanvas.pendingKey == -5 || GameCanvas.pendingKey == Canvas.KEY_NUM5) {
            GameCanvas.subScreen = 40;
        } else if (GameCanvas.pendingKey == -7 || GameCanvas.pendingKey == -11) {
            GameCanvas.subScreen = 40;
        }
        g.setColor(539738);
        g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        drawLabel(g, 51, 7, 74, lineHeight, GameCanvas.textStrings[26], 6, 163, 2433135, 16772933);
        drawFramedRect(g, 21, 32, 130, 142, 6, 163, 1580139);
        drawFramedRect(g, 157, 32, 4, 143, 6, 163, 11744011);
        paintLeftSoftKey(g);
        paintRightSoftKey(g);
        for (byte line = 0; line < 5; ++line) {
            g.drawString(GameCanvas.textStrings[line + 27], 24, 44 + (lineHeight + 3) * line, 0);
        }
    }

    private static void paintLoseDialog(Graphics g) {
        if (musicOn && loseSoundPending) {
            try {
                SoundPlayer.players[2].setLoopCount(1);
                SoundPlayer.players[2].start();
                loseSoundPending = false;
            } catch (Exception e) {
            }
        }
        DowntimeSmsDialog.smsPrefix = "1011501";
        DowntimeSmsDialog.dialogText = "\u6e38\u620f\u5931\u8d25\uff0c\u60a8\u53ea\u9700\u652f\u4ed82\u5143\u5373\u53ef\u539f\u5730\u590d\u6d3b\u3002\u5426\u5219\u9700\u8981\u91cd\u65b0\u6765\u8fc7\uff0c\u786e\u5b9a\u540e\u81ea\u52a8\u53d1\u9001\u8ba1\u8d39\u77ed\u4fe1\u3002";
        switch (DowntimeSmsDialog.drawDialog(g, 1)) {
            case 0:
                LevelManager.finishLoad();
                System.gc();
                LevelManager.loadLevel(LevelManager.loadFlag);
                GameCanvas.screenState = 60;
                loseSoundPending = true;
                break;
            case 1:
                loseSoundPending = true;
                GameCanvas.screenState = 35;
                GameField.resetLevel();
                GameCanvas.player.state = GameField.respawnState;
                GameCanvas.player.x = GameField.respawnX;
                GameCanvas.player.y = GameField.respawnY;
                GameCanvas.player.facingLeft = GameField.respawnFacingLeft;
                GameCanvas.player.frame = 0;
                GameCanvas.player.health = 100;
        }
    }

    private static void paintClearRecords(Graphics g) {
        g.setColor(539738);
        g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        g.setColor(255, 239, 69);
        g.drawString(GameCanvas.textStrings[84], 88, 102, Graphics.HCENTER | Graphics.TOP);
        paintLeftSoftKey(g);
        paintRightSoftKey(g);
        if (GameCanvas.pendingKey == -6) {
            for (int level = 0; level < 4; ++level) {
                GameCanvas.bestMinutes[level] = -1;
                GameCanvas.bestSeconds[level] = -1;
                GameCanvas.bestScore[level] = 0;
                GameCanvas.bestRank[level] = 0;
                GameCanvas.subScreen = 43;
                GameCanvas.syncSaveData(true);
            }
        } else if (GameCanvas.pendingKey == -7 || GameCanvas.pendingKey == -11) {
            GameCanvas.subScreen = 43;
        }
    }

    private static void paintRestartConfirm(Graphics g) {
        g.setColor(539738);
        g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        drawLabel(g, GameCanvas.viewWidth - 130 >> 1, 80, 130, 0, GameCanvas.textStrings[13], 6, 268, 0, 16772933);
        paintLeftSoftKey(g);
        paintRightSoftKey(g);
        if (GameCanvas.pendingKey == -6 || GameCanvas.pendingKey == -5 || GameCanvas.pendingKey == Canvas.KEY_NUM5) {
            GameCanvas.unlockedStage = 0;
            DowntimeSmsDialog.saveState(1);
            GameCanvas.screenState = 61;
            GameCanvas.storyView.loadStage(0);
            LevelManager.loadFlag = 1;
            LevelManager.loadLevel(LevelManager.loadFlag);
            releaseWrappedLines();
        } else if (GameCanvas.pendingKey == -7 || GameCanvas.pendingKey == -11) {
            GameCanvas.subScreen = 45;
            releaseWrappedLines();
        }
    }

    public static final void paintHudLegend(Graphics g) {
        int lineStep = font.getHeight() + 1;
        int textWidth = font.stringWidth("\u662f") * 7 + 4;
        int narrowTextWidth = font.stringWidth("\u662f") * 5 + 4;
        g.setColor(539738);
        g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        if (needsLayout) {
            wrapText(GameCanvas.textStrings[40], 4096, 1);
            paragraphs = new String[lineCount];
            for (int paragraph = 0; paragraph < lineCount; ++paragraph) {
                paragraphs[paragraph] = wrappedLines[paragraph] + "\n";
            }
            wrappedRows = new String[paragraphs.length][];
            for (int row = 0; row < wrappedRows.length; ++row) {
                if (row < 10) {
                    wrappedRows[row] = wrapText(paragraphs[row], textWidth, 1);
                } else if (row == 10) {
                    wrappedRows[row] = wrapText(paragraphs[row], narrowTextWidth, 1);
                } else if (row == 11) {
                    wrappedRows[row] = wrapText("\u8868\u793a\u73a9\u5bb6\u6240\u6536\u96c6\u7684\u68d2\u68d2\u7cd6\u6570\u91cf\uff0c\u6bcf\u4e2a\u68d2\u68d2\u7cd6\u53ef\u4ee5\u589e\u52a0\u4e00\u5b9a\u7684\u5206\u6570\n", textWidth, 1);
                }
            }
            releaseWrappedLines();
            selectedIndex = 0;
            needsLayout = false;
            wrappedRows[11][0] = "\u8868\u793a\u73a9\u5bb6\u6240\u6536\u96c6";
            wrappedRows[11][1] = "\u7684\u68d2\u68d2\u7cd6\u6570\u91cf\uff0c";
            wrappedRows[11][2] = "\u6bcf\u4e2a\u68d2\u68d2\u7cd6\u53ef\u4ee5";
            wrappedRows[11][3] = "\u589e\u52a0\u4e00\u5b9a\u7684\u5206\u6570";
        }
        g.setColor(1580139);
        g.fillRect(15, 31, 145, GameCanvas.viewHeight - lineHeight - 5);
        totalHeight = 0;
        int entryHeight = 0;
        int entryY = 0;
        // Only entries near the visible area are drawn; the others are just measured.
        if (33 - selectedIndex + entryY >= 31 - 2 * lineStep && 33 - selectedIndex + entryY <= GameCanvas.viewHeight - lineHeight + 26) {
            GameField.drawRegion(g, stateImage, 20, 33 - selectedIndex + entryY, spriteRegions[9][0], spriteRegions[9][1], spriteRegions[9][2], spriteRegions[9][3]);
            GameField.drawRegion(g, stateImage, 22, 35 - selectedIndex + entryY, 324, 0, 7, 7);
            GameField.drawRegion(g, stateImage, 22, 44 - selectedIndex + entryY, 324, 14, 7, 7);
            entryHeight = drawTextLines(g, 44, 33 - selectedIndex + entryY, textWidth, 0, wrappedRows[0], 6, 268, 2433135, 16772933);
        } else {
            entryHeight = measureTextLines(g, 44, 33 - selectedIndex + entryY, textWidth, 0, wrappedRows[0], 6, 268, 2433135, 16772933);
        }
        if (entryHeight < spriteRegions[9][3] + 3) {
            entryHeight = spriteRegions[9][3] + 3;
        }
        entryY += entryHeight;
        totalHeight += entryHeight;
        if (33 - selectedIndex + entryY >= 31 - 2 * lineStep && 33 - selectedIndex + entryY <= GameCanvas.viewHeight - lineHeight + 26) {
            GameField.drawRegion(g, stateImage, 20, 33 - selectedIndex + entryY, spriteRegions[9][0], spriteRegions[9][1], spriteRegions[9][2], spriteRegions[9][3]);
            GameField.drawRegion(g, stateImage, 22, 35 - selectedIndex + entryY, 324, 7, 7, 7);
            GameField.drawRegion(g, stateImage, 22, 44 - selectedIndex + entryY, 324, 0, 7, 7);
            entryHeight = drawTextLines(g, 44, 33 - selectedIndex + entryY, textWidth, 0, wrappedRows[1], 6, 268, 2433135, 16772933);
        } else {
            entryHeight = measureTextLines(g, 44, 33 - selectedIndex + entryY, textWidth, 0, wrappedRows[1], 6, 268, 2433135, 16772933);
        }
        if (entryHeight < spriteRegions[9][3] + 3) {
            entryHeight = spriteRegions[9][3] + 3;
        }
        entryY += entryHeight;
        totalHeight += entryHeight;
        if (33 - selectedIndex + entryY >= 31 - 2 * lineStep && 33 - selectedIndex + entryY <= GameCanvas.viewHeight - lineHeight + 26) {
            GameField.drawRegion(g, stateImage, 15, 33 - selectedIndex + entryY, 0, 0, 25, 28);
            entryHeight = drawTextLines(g, 44, 33 - selectedIndex + entryY, textWidth, 0, wrappedRows[2], 6, 268, 2433135, 16772933);
        } else {
            entryHeight = measureTextLines(g, 44, 33 - selectedIndex + entryY, textWidth, 0, wrappedRows[2], 6, 268, 2433135, 16772933);
        }
        if (entryHeight < 31) {
            entryHeight = 31;
        }
        entryY += entryHeight;
        totalHeight += entryHeight;
        if (33 - selectedIndex + entryY >= 31 - 2 * lineStep && 33 - selectedIndex + entryY <= GameCanvas.viewHeight - lineHeight + 26) {
            GameField.drawRegion(g, stateImage, 15, 33 - selectedIndex + entryY, 50, 0, 25, 28);
            entryHeight = drawTextLines(g, 44, 33 - selectedIndex + entryY, textWidth, 0, wrappedRows[3], 6, 268, 2433135, 16772933);
        } else {
            entryHeight = measureTextLines(g, 44, 33 - selectedIndex + entryY, textWidth, 0, wrappedRows[3], 6, 268, 2433135, 16772933);
        }
        if (entryHeight < 31) {
            entryHeight = 31;
        }
        entryY += entryHeight;
        totalHeight += entryHeight;
        if (33 - selectedIndex + entryY >= 31 - 2 * lineStep && 33 - selectedIndex + entryY <= GameCanvas.viewHeight - lineHeight + 26) {
            GameField.drawRegion(g, stateImage, 15, 33 - selectedIndex + entryY, 75, 0, 25, 28);
            entryHeight = drawTextLines(g, 44, 33 - selectedIndex + entryY, textWidth, 0, wrappedRows[4], 6, 268, 2433135, 16772933);
        } else {
            entryHeight = measureTextLines(g, 44, 33 - selectedIndex + entryY, textWidth, 0, wrappedRows[4], 6, 268, 2433135, 16772933);
        }
        if (entryHeight < 31) {
            entryHeight = 31;
        }
        entryY += entryHeight;
        totalHeight += entryHeight;
        if (33 - selectedIndex + entryY >= 31 - 2 * lineStep && 33 - selectedIndex + entryY <= GameCanvas.viewHeight - lineHeight + 26) {
            GameField.drawRegion(g, stateImage, 15, 33 - selectedIndex + entryY, 25, 0, 25, 28);
            entryHeight = drawTextLines(g, 44, 33 - selectedIndex + entryY, textWidth, 0, wrappedRows[5], 6, 268, 2433135, 16772933);
        } else {
            entryHeight = measureTextLines(g, 44, 33 - selectedIndex + entryY, textWidth, 0, wrappedRows[5], 6, 268, 2433135, 16772933);
        }
        if (entryHeight < 31) {
            entryHeight = 31;
        }
        entryY += entryHeight;
        totalHeight += entryHeight;
        if (33 - selectedIndex + entryY >= 31 - 2 * lineStep && 33 - selectedIndex + entryY <= GameCanvas.viewHeight - lineHeight + 26) {
            GameField.drawRegion(g, stateImage, 15, 33 - selectedIndex + entryY, 100, 0, 25, 28);
            entryHeight = drawTextLines(g, 44, 33 - selectedIndex + entryY, textWidth, 0, wrappedRows[6], 6, 268, 2433135, 16772933);
        } else {
            entryHeight = measureTextLines(g, 44, 33 - selectedIndex + entryY, textWidth, 0, wrappedRows[6], 6, 268, 2433135, 16772933);
        }
        if (entryHeight < 31) {
            entryHeight = 31;
        }
        entryY += entryHeight;
        totalHeight += entryHeight;
        if (33 - selectedIndex + entryY >= 31 - 2 * lineStep && 33 - selectedIndex + entryY <= GameCanvas.viewHeight - lineHeight + 26) {
            GameField.drawRegion(g, stateImage, 22, 33 - selectedIndex + entryY, 135, 0, 10, 25);
            entryHeight = drawTextLines(g, 44, 33 - selectedIndex + entryY, textWidth, 0, wrappedRows[8], 6, 268, 2433135, 16772933);
        } else {
            entryHeight = measureTextLines(g, 44, 33 - selectedIndex + entryY, textWidth, 0, wrappedRows[8], 6, 268, 2433135, 16772933);
        }
        if (entryHeight < 28) {
            entryHeight = 28;
        }
        entryY += entryHeight;
        totalHeight += entryHeight;
        if (33 - selectedIndex + entryY >= 31 - 2 * lineStep && 33 - selectedIndex + entryY <= GameCanvas.viewHeight - lineHeight + 26) {
            GameField.drawRegion(g, stateImage, 17, 33 - selectedIndex + entryY, 291, 0, 22, 23);
            entryHeight = drawTextLines(g, 44, 33 - selectedIndex + entryY, textWidth, 0, wrappedRows[9], 6, 268, 2433135, 16772933);
        } else {
            entryHeight = measureTextLines(g, 44, 33 - selectedIndex + entryY, textWidth, 0, wrappedRows[9], 6, 268, 2433135, 16772933);
        }
        if (entryHeight < 26) {
            entryHeight = 26;
        }
        entryY += entryHeight;
        totalHeight += entryHeight;
        if (33 - selectedIndex + entryY >= 31 - 2 * lineStep && 33 - selectedIndex + entryY <= GameCanvas.viewHeight - lineHeight + 26) {
            GameField.drawRegion(g, stateImage, 15, 33 - selectedIndex + entryY, 187, 0, 52, 23);
            GameField.drawRegion(g, numbersImage, 22, 33 - selectedIndex + entryY + 4, 12, 0, 8, 15);
            GameField.drawRegion(g, numbersImage, 30, 33 - selectedIndex + entryY + 4, 12, 0, 8, 15);
            GameField.drawRegion(g, numbersImage, 45, 33 - selectedIndex + entryY + 4, 12, 0, 8, 15);
            GameField.drawRegion(g, numbersImage, 53, 33 - selectedIndex + entryY + 4, 12, 0, 8, 15);
            entryHeight = drawTextLines(g, 71, 33 - selectedIndex + entryY, narrowTextWidth, 0, wrappedRows[10], 6, 268, 2433135, 16772933);
        } else {
            entryHeight = measureTextLines(g, 71, 33 - selectedIndex + entryY, narrowTextWidth, 0, wrappedRows[10], 6, 268, 2433135, 16772933);
        }
        if (entryHeight < 26) {
            entryHeight = 26;
        }
        entryY += entryHeight;
        totalHeight += entryHeight;
        if (33 - selectedIndex + entryY >= 31 - 2 * lineStep && 33 - selectedIndex + entryY <= GameCanvas.viewHeight - lineHeight + 26) {
            GameField.drawRegion(g, stateImage, 15, 33 - selectedIndex + entryY, 269, 0, 22, 23);
            entryHeight = drawTextLines(g, 44, 33 - selectedIndex + entryY, textWidth, 0, wrappedRows[11], 6, 268, 2433135, 16772933);
        } else {
            entryHeight = measureTextLines(g, 44, 33 - selectedIndex + entryY, textWidth, 0, wrappedRows[11], 6, 268, 2433135, 16772933);
        }
        if (entryHeight < 26) {
            entryHeight = 26;
        }
        entryY += entryHeight;
        totalHeight += entryHeight;
        g.setColor(539738);
        g.fillRect(1, 0, 176, 31);
        g.fillRect(1, GameCanvas.viewHeight - lineHeight - 4, 176, lineHeight + 5);
        drawFramedRect(g, 14, 31, 145, GameCanvas.viewHeight - lineHeight - 36, 6, 162, 0);
        drawFramedRect(g, 162, 31, 3, GameCanvas.viewHeight - lineHeight - 36, 6, 163, 11744011);
        GameField.drawRegion(g, uiImage, 163, 32 + thumbOffset, buttonRegions[9][0], buttonRegions[9][1], buttonRegions[9][2], buttonRegions[9][3]);
        int titleWidth = font.stringWidth(GameCanvas.textStrings[19]) + 4;
        drawLabel(g, (GameCanvas.viewWidth - (titleWidth + 2)) / 2, 3, titleWidth, lineHeight, GameCanvas.textStrings[19], 6, 163, 2433135, 16772933);
        paintRightSoftKey(g);
        if (GameCanvas.pendingKey == -1 || GameCanvas.pendingKey == Canvas.KEY_NUM2) {
            if (selectedIndex > 0) {
                selectedIndex -= lineStep;
            }
        } else if (GameCanvas.pendingKey == -2 || GameCanvas.pendingKey == Canvas.KEY_NUM8) {
            if (selectedIndex < totalHeight - GameCanvas.viewHeight + lineHeight + 41) {
                selectedIndex += lineStep;
            }
        } else if (GameCanvas.pendingKey == -7 || GameCanvas.pendingKey == -11) {
            releaseParagraphs();
            releaseWrappedLines();
            GameCanvas.subScreen = 42;
            needsLayout = true;
            selectedIndex = 0;
        }
        if (selectedIndex >= totalHeight - GameCanvas.viewHeight + lineHeight + 41) {
            thumbOffset = GameCanvas.viewHeight - lineHeight - 5 - 32 - 1 - buttonRegions[9][3];
        } else {
            thumbOffset = (GameCanvas.viewHeight - lineHeight - 5 - 32 - 1 - buttonRegions[9][3]) * selectedIndex / (totalHeight - GameCanvas.viewHeight + lineHeight + 41);
        }
    }

    public static final void paintRules(Graphics g) {
        int lineStep = font.getHeight() + 1;
        g.setColor(539738);
        g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        if (needsLayout) {
            wrapText(GameCanvas.textStrings[41], 4096, 1);
            paragraphs = new String[lineCount];
            for (int paragraph = 0; paragraph < lineCount; ++paragraph) {
                paragraphs[paragraph] = wrappedLines[paragraph] + "\n";
            }
            releaseWrappedLines();
            selectedIndex = 0;
            needsLayout = false;
        }
        g.setColor(1580139);
        g.fillRect(15, 31, 145, GameCanvas.viewHeight - lineHeight - 5);
        totalHeight = 0;
        int entryHeight = 0;
        int entryY = 0;
        int textWidth = font.stringWidth("\u662f") * 8 + 4;
        for (int i = 0; i < 3; ++i) {
            if (33 - selectedIndex + entryY >= 31 - 2 * lineStep && 33 - selectedIndex + entryY <= GameCanvas.viewHeight - lineHeight + 26) {
                GameField.drawRegion(g, uiImage, 15, 33 - selectedIndex + entryY, buttonRegions[i][0], buttonRegions[i][1], buttonRegions[i][2], buttonRegions[i][3]);
                entryHeight = drawLabel(g, 15 + buttonRegions[i][2] + 1, 33 - selectedIndex + entryY, textWidth, 0, paragraphs[i << 1], 6, 268, 2433135, 16772933);
            } else {
                entryHeight = measureLabel(g, 15 + buttonRegions[i][2] + 1, 33 - selectedIndex + entryY, textWidth, 0, paragraphs[i << 1], 6, 268, 2433135, 16772933);
            }
            if (entryHeight < buttonRegions[i][3] + 3) {
                entryHeight = buttonRegions[i][3] + 3;
            }
            entryY += entryHeight;
            totalHeight += entryHeight;
        }
        g.setColor(539738);
        g.fillRect(1, 0, 176, 31);
        g.fillRect(1, GameCanvas.viewHeight - lineHeight - 4, 176, lineHeight + 5);
        drawFramedRect(g, 14, 31, 145, GameCanvas.viewHeight - lineHeight - 36, 6, 162, 0);
        drawFramedRect(g, 162, 31, 3, GameCanvas.viewHeight - lineHeight - 36, 6, 163, 11744011);
        GameField.drawRegion(g, uiImage, 163, 32 + thumbOffset, buttonRegions[9][0], buttonRegions[9][1], buttonRegions[9][2], buttonRegions[9][3]);
        int titleWidth = font.stringWidth(GameCanvas.textStrings[20]) + 4;
        drawLabel(g, (GameCanvas.viewWidth - (titleWidth + 2)) / 2, 3, titleWidth, lineHeight, GameCanvas.textStrings[20], 6, 163, 2433135, 16772933);
        paintRightSoftKey(g);
        if (GameCanvas.pendingKey == -1 || GameCanvas.pendingKey == Canvas.KEY_NUM2) {
            if (selectedIndex > 0) {
                selectedIndex -= lineStep;
            }
        } else if (GameCanvas.pendingKey == -2 || GameCanvas.pendingKey == Canvas.KEY_NUM8) {
            if (selectedIndex < totalHeight - GameCanvas.viewHeight + lineHeight + 41) {
                selectedIndex += lineStep;
            }
        } else if (GameCanvas.pendingKey == -7 || GameCanvas.pendingKey == -11) {
            releaseParagraphs();
            releaseWrappedLines();
            GameCanvas.subScreen = 42;
            needsLayout = true;
            selectedIndex = 0;
        }
        if (selectedIndex >= totalHeight - GameCanvas.viewHeight + lineHeight + 41) {
            thumbOffset = GameCanvas.viewHeight - lineHeight - 5 - 32 - 1 - buttonRegions[9][3];
        } else {
            thumbOffset = (GameCanvas.viewHeight - lineHeight - 5 - 32 - 1 - buttonRegions[9][3]) * selectedIndex / (totalHeight - GameCanvas.viewHeight + lineHeight + 41);
        }
    }

    public static final void paintTextPage(Graphics g, String body, String header, int indent, boolean fromMode) {
        int lineStep = font.getHeight();
        g.setColor(539738);
        g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        int headerWidth = font.stringWidth(header) + 4;
        drawLabel(g, (GameCanvas.viewWidth - (headerWidth + 2)) / 2, 3, headerWidth, lineHeight, header, 6, 163, 2433135, 16772933);
        drawFramedRect(g, 14, 31, 145, GameCanvas.viewHeight - lineHeight - 36, 6, 163, 1580139);
        drawFramedRect(g, 162, 31, 3, GameCanvas.viewHeight - lineHeight - 36, 6, 163, 11744011);
        int scrollMax = 1 + (35 + lineCount * lineStep - (GameCanvas.viewHeight - lineHeight - 6)) / lineStep;
        if (selectedIndex >= scrollMax * lineStep) {
            thumbOffset = 142;
        } else {
            thumbOffset = 142 * (selectedIndex / lineStep) / scrollMax;
        }
        GameField.drawRegion(g, uiImage, 163, 32 + thumbOffset, buttonRegions[9][0], buttonRegions[9][1], buttonRegions[9][2], buttonRegions[9][3]);
        paintRightSoftKey(g);
        if (needsLayout) {
            wrapText(body, 140, 1);
            needsLayout = false;
        }
        g.setClip(15, 33, 142, GameCanvas.viewHeight - lineHeight - 39);
        for (int row = 0; row < lineCount; ++row) {
            if (35 + row * lineStep - selectedIndex >= 33 - lineStep && 35 + row * lineStep - selectedIndex <= GameCanvas.viewHeight - lineHeight - 6) {
                g.drawString(wrappedLines[row], 23, 35 + row * lineStep - selectedIndex, 0);
            }
        }
        if (GameCanvas.pendingKey == -1 || GameCanvas.pendingKey == Canvas.KEY_NUM2) {
            if (selectedIndex > 0) {
                selectedIndex -= lineStep;
            }
        } else if ((GameCanvas.pendingKey == -2 || GameCanvas.pendingKey == Canvas.KEY_NUM8) && selectedIndex < scrollMax * lineStep) {
            selectedIndex += lineStep;
        }
        if (GameCanvas.pendingKey == -7 || GameCanvas.pendingKey == -11) {
            releaseWrappedLines();
            GameCanvas.subScreen = fromMode ? 42 : 44;
            needsLayout = true;
            selectedIndex = 0;
        }
    }

    public static final void paintPauseMenu(Graphics g) {
        g.drawImage(GameCanvas.backImage, 0, -GameCanvas.cameraOffsetY, Graphics.LEFT | Graphics.TOP);
        paintHud(g);
        g.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        g.setFont(font);

        // Centered box listing four entries; the selected one is drawn in yellow.
        int boxHeight = font.getHeight() * 4 + 4;
        int boxY = (GameCanvas.viewHeight - boxHeight) / 2;
        int longestLabelWidth = font.stringWidth(GameCanvas.textStrings[7]) + 4;
        int boxX = (GameCanvas.viewWidth - (longestLabelWidth + 2)) / 2;
        drawFramedRect(g, boxX, boxY, longestLabelWidth, boxHeight, 6, 163, 2433135);
        g.setColor(10263196);
        for (byte row = 0; row < 4; ++row) {
            g.drawString(GameCanvas.textStrings[7 + row], boxX + 2, boxY + 2 + font.getHeight() * row, 0);
        }
        g.setColor(255, 239, 69);
        g.drawString(GameCanvas.textStrings[7 + selectedIndex], boxX + 2, boxY + 2 + font.getHeight() * selectedIndex, 0);
        if (GameCanvas.pendingKey == -1 || GameCanvas.pendingKey == Canvas.KEY_NUM2) {
            if (selectedIndex > 0) {
                --selectedIndex;
            }
        } else if (GameCanvas.pendingKey == -2 || GameCanvas.pendingKey == Canvas.KEY_NUM8) {
            if (selectedIndex < 3) {
                ++selectedIndex;
            }
        } else if (GameCanvas.pendingKey == -6 || GameCanvas.pendingKey == -5 || GameCanvas.pendingKey == Canvas.KEY_NUM5) {
            switch (selectedIndex) {
                case 0:
                    GameCanvas.screenState = 35;
                    break;
                case 1:
                    GameCanvas.subScreen = 41;
                    GameCanvas.screenState = 40;
                    break;
                case 2:
                    GameCanvas.subScreen = 42;
                    GameCanvas.screenState = 40;
                    break;
                case 3:
                    GameCanvas.screenState = 40;
                    GameCanvas.subScreen = 71;
                    break;
            }
            selectedIndex = 0;
        } else if (GameCanvas.pendingKey == -7 || GameCanvas.pendingKey == -11) {
            GameCanvas.screenState = 35;
        }
        GameCanvas.pendingKey = 99;
    }

    private static void releaseWrappedLines() {
        if (wrappedLines != null) {
            for (int line = 0; line < lineCount; ++line) {
                wrappedLines[line] = null;
            }
            lineCount = 0;
            wrappedLines = null;
        }
    }

    private static void releaseParagraphs() {
        for (int paragraph = 0; paragraph < paragraphs.length; ++paragraph) {
            paragraphs[paragraph] = null;
        }
        paragraphs = null;
    }

    public static final void drawTick(Graphics g, int x, int y, int color) {
        g.setColor(color & 16777215);
        g.drawLine(x, y, x, y + 4);
        g.drawLine(x + 1, y + 1, x + 1, y + 3);
        g.drawLine(x + 2, y + 2, x + 2, y + 2);
        if ((color & 251658240) == 16777216) {
            g.drawLine(x + 3, y, x + 3, y + 4);
        }
    }

    static final void paintLoadingBar(Graphics g) {
        String stageName = stageNames[LevelManager.loadFlag - 1];
        g.setColor(539738);
        g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        g.setFont(font);
        g.setColor(255, 255, 255);
        g.drawString(stageName, 88, 102, Graphics.HCENTER | Graphics.BOTTOM);
        drawFramedRect(g, 40, 156, 103, 4, 6, 162, 0);
        g.setColor(16711680);
        g.fillRect(41, 157, LevelManager.stepState, 2);
        if (LevelManager.stepState == 100) {
            GameCanvas.screenState = 35;
            LevelManager.initGame();
            fromMainMenu = false;
        }
    }

    static final void paintLeftSoftKey(Graphics g) {
        int width = font.stringWidth(GameCanvas.textStrings[35]) + 4;
        drawLabel(g, 1, GameCanvas.viewHeight - lineHeight - 2, width, lineHeight, GameCanvas.textStrings[35], 6, 163, 2433135, 16772933);
    }

    static final void paintLeftHint(Graphics g) {
        int width = font.stringWidth(GameCanvas.textStrings[44]) + 4;
        drawLabel(g, 1, GameCanvas.viewHeight - lineHeight - 2, width, lineHeight, GameCanvas.textStrings[44], 6, 163, 2433135, 16772933);
    }

    static final void paintRightSoftKey(Graphics g) {
        int width = font.stringWidth(GameCanvas.textStrings[36]) + 4;
        drawLabel(g, GameCanvas.viewWidth - (width + 2) - 1, GameCanvas.viewHeight - lineHeight - 2, width, lineHeight, GameCanvas.textStrings[36], 6, 163, 2433135, 16772933);
    }

    public static final void paintHud(Graphics g) {
        int groundY = GameCanvas.viewHeight;
        int i;

        for (i = 0; i < 6; ++i) {
            GameField.drawRegion(g, stateImage, i * 32, groundY - spriteRegions[4][3], spriteRegions[4][0], spriteRegions[4][1], spriteRegions[4][2], spriteRegions[4][3]);
        }
        for (i = 0; i < GameCanvas.viewWidth / spriteRegions[11][2] + 1; ++i) {
            GameField.drawRegion(g, stateImage, i * spriteRegions[11][2], groundY - spriteRegions[4][3] - spriteRegions[11][3], spriteRegions[11][0], spriteRegions[11][1], spriteRegions[11][2], spriteRegions[11][3]);
        }
        drawPlayerIcon(g, GameCanvas.player.state);
        GameField.drawRegion(g, stateImage, iconX, groundY - spriteRegions[6][3], spriteRegions[6][0], spriteRegions[6][1], spriteRegions[6][2], spriteRegions[6][3]);
        if (GameCanvas.player.health == 100) {
            GameField.drawRegion(g, stateImage, healthIconX, groundY - spriteRegions[1][3], spriteRegions[1][0], spriteRegions[1][1], spriteRegions[1][2], spriteRegions[1][3]);
        } else if (GameCanvas.player.health == 50) {
            GameField.drawRegion(g, stateImage, healthIconX, groundY - spriteRegions[2][3], spriteRegions[2][0], spriteRegions[2][1], spriteRegions[2][2], spriteRegions[2][3]);
        } else {
            GameField.drawRegion(g, stateImage, healthIconX, groundY - spriteRegions[3][3], spriteRegions[3][0], spriteRegions[3][1], spriteRegions[3][2], spriteRegions[3][3]);
        }
        GameField.drawRegion(g, stateImage, alertLampX, alertLampY, spriteRegions[9][0], spriteRegions[9][1], spriteRegions[9][2], spriteRegions[9][3]);
        if (GameCanvas.alertMode) {
            GameField.drawRegion(g, stateImage, alertLampX + 3, alertLampY + 3, 324, 7, 7, 7);
            GameField.drawRegion(g, stateImage, alertLampX + 3, alertLampY + 11, 324, 0, 7, 7);
        } else {
            GameField.drawRegion(g, stateImage, alertLampX + 3, alertLampY + 11, 324, 14, 7, 7);
            GameField.drawRegion(g, stateImage, alertLampX + 3, alertLampY + 3, 324, 0, 7, 7);
        }
        GameField.drawRegion(g, stateImage, timerX, groundY - spriteRegions[5][3], spriteRegions[5][0], spriteRegions[5][1], spriteRegions[5][2], spriteRegions[5][3]);
        GameField.drawRegion(g, stateImage, lollipopIconX, groundY - spriteRegions[7][3], spriteRegions[7][0], spriteRegions[7][1], spriteRegions[7][2], spriteRegions[7][3]);
        GameField.drawRegion(g, stateImage, pageIconX, groundY - spriteRegions[8][3], spriteRegions[8][0], spriteRegions[8][1], spriteRegions[8][2], spriteRegions[8][3]);
        GameField.drawRegion(g, numbersImage, 71, digitY, 259, 0, 8, 15);
        drawDigit(g, GameCanvas.elapsedMinutes / 10, firstDigitX, digitY, true);
        drawDigit(g, GameCanvas.elapsedMinutes % 10, secondDigitX, digitY, true);
        drawDigit(g, GameCanvas.elapsedSeconds / 10, thirdDigitX, digitY, true);
        drawDigit(g, GameCanvas.elapsedSeconds % 10, fourthDigitX, digitY, true);
        drawDigit(g, GameCanvas.lollipopsCollected / 10, tensDigitX, digitY - 2, false);
        drawDigit(g, GameCanvas.lollipopsCollected % 10, onesDigitX, digitY - 2, false);
        drawDigit(g, GameCanvas.pagesCollected, pageDigitX, digitY, false);
        drawDigit(g, 4, pageTotalDigitX, digitY, false);
    }

    private static void drawDigit(Graphics g, int amount, int x, int y, boolean large) {
        int sourceOffset = 0;
        if (!large) {
            sourceOffset = 130;
        }
        int sourceX = sourceOffset + amount * 13;
        g.setClip(x, y, 13, 15);
        g.clipRect(x, y, 13, 15);
        g.drawImage(numbersImage, x - sourceX, y, Graphics.LEFT | Graphics.TOP);
    }

    private static void drawPlayerIcon(Graphics g, int playerState) {
        int iconY = GameCanvas.viewHeight - 3 - 28;
        int sourceX;
        switch (playerState) {
            case 10:
            case 32:
                sourceX = 50;
                break;
            case 21:
            case 22:
                sourceX = 25;
                break;
            case 25:
                sourceX = 75;
                break;
            case 26:
                sourceX = 100;
                break;
            default:
                sourceX = 0;
        }
        GameField.drawRegion(g, stateImage, playerIconX, iconY, sourceX, 0, 25, 28);
    }

    public static final void drawFramedRect(Graphics g, int x, int y, int width, int height, int borderWidth, int flags, int color) {
        int mask = flags & 254;
        if ((flags & 1) != 0) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        }
        int bottomBorder;
        int rightBorder;
        if ((mask & 64) != 0) {
            bottomBorder = mask | 256;
        } else {
            bottomBorder = mask;
        }
        drawBorder(g, x, y, width, borderWidth, bottomBorder);
        if ((mask & 128) != 0) {
            bottomBorder = mask | 256;
        } else {
            bottomBorder = mask;
        }
        drawBorder(g, x, y + height, width, borderWidth, bottomBorder);
        if ((mask & 16) != 0) {
            rightBorder = mask | 257;
        } else {
            rightBorder = mask | 1;
        }
        drawBorder(g, x, y, height, borderWidth, rightBorder);
        if ((mask & 32) != 0) {
            rightBorder = mask | 257;
        } else {
            rightBorder = mask | 1;
        }
        drawBorder(g, x + width, y, height, borderWidth, rightBorder);
    }

    /*
     * Bit 2 of flags draws the edge with tiles from ui.png (style is a buttonRegions index),
     * otherwise style is a line colour; bit 1 makes the edge vertical and bit 0x100 adds a
     * black shadow line shifted by bits 0x10/0x20/0x40/0x80.
     */
    public static final void drawBorder(Graphics g, int x, int y, int length, int style, int flags) {
        int len = length;
        int x2 = x;
        int y2 = y;
        if ((flags & 2) != 0) {
            int dx = buttonRegions[style][2];
            int dy = 0;
            int angle = 0;
            if ((flags & 1) != 0) {
                angle = 90;
                dx = 0;
                dy = buttonRegions[style][2];
            }
            if (length > buttonRegions[style][2]) {
                GameField.drawRotatedRegion(g, uiImage, x, y, buttonRegions[style][0], buttonRegions[style][1], buttonRegions[style][2], buttonRegions[style][3], angle);
                len -= buttonRegions[style][2];
                drawBorder(g, x2 + dx, y2 + dy, len, style, flags & -257);
            }
            GameField.drawRotatedRegion(g, uiImage, x, y, buttonRegions[style][0], buttonRegions[style][1], len, buttonRegions[style][3], angle);
        } else {
            if ((flags & 1) != 0) {
                y2 += length;
            } else {
                x2 += length;
            }
            g.setColor(style);
            g.drawLine(x, y, x2, y2);
        }
        if ((flags & 256) != 0) {
            if ((flags & 16) != 0) {
                --x;
            }
            if ((flags & 32) != 0) {
                ++x;
            }
            if ((flags & 64) != 0) {
                --y;
            }
            if ((flags & 128) != 0) {
                ++y;
            }
            x2 = x;
            y2 = y;
            if ((flags & 1) != 0) {
                y2 += length;
            } else {
                x2 += length;
            }
            g.setColor(0);
            g.drawLine(x, y, x2, y2);
        }
    }

    public static final int drawLabel(Graphics g, int x, int y, int width, int height, String text, int borderStyle, int flags, int frameColor, int textColor) {
        int lines = 0;
        int maxLines = 0;

        int frameFlags = flags & 243;
        if ((flags & 8) == 0) {
            drawFramedRect(g, x, y, width, height, borderStyle, frameFlags, frameColor);
        }
        int lineHeight = font.getHeight();
        if (height > lineHeight) {
            g.setClip(x, y, width, height);
        }
        int drawX;
        int align;

        if ((flags & 256) != 0) {
            drawX = x + 2;
            align = Graphics.LEFT | Graphics.TOP;
        } else if ((flags & 512) != 0) {
            drawX = x + width - 2;
            align = Graphics.RIGHT | Graphics.TOP;
        } else {
            drawX = x + (width >> 1);
            align = Graphics.HCENTER | Graphics.TOP;
        }
        g.setColor(textColor);
        if ((flags & 4) == 0) {
            g.drawString(text, drawX, y + (height >> 1) - (lineHeight >> 1) + 1 - 1, align);
            lines = lineHeight;
        } else {
            // Wrapped text, vertically centred when fewer lines than the box holds.
            y += 1;
            maxLines = (height - 2) / (lineHeight + 1);
            releaseWrappedLines();
            wrapText(text, width - 4, 1);
            if (lineCount < maxLines) {
                y += (lineHeight + 1) * (maxLines - lineCount) >> 1;
                maxLines = lineCount;
            }
            if (maxLines == 0) {
                maxLines = lineCount;
            }
            if (maxLines != 0) {
                for (int line = 0; line < maxLines; ++line) {
                    g.drawString(wrappedLines[line], drawX, y, align);
                    y += lineHeight + 1;
                    lines += lineHeight + 1;
                }
                releaseWrappedLines();
            } else {
                return 0;
            }
        }
        g.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
        return lines;
    }

    public static final int drawTextLines(Graphics g, int x, int y, int width, int height, String[] lines, int borderWidth, int flags, int borderColor, int textColor) {
        int visible = 0;

        int frameFlags = flags & 243;
        if ((flags & 8) == 0) {
            drawFramedRect(g, x, y, width, height, borderWidth, frameFlags, borderColor);
        }
        int lineHeight = font.getHeight();
        if (height > lineHeight) {
            g.setClip(x, y, width, height);
        }
        int drawX;
        int align;

        if ((flags & 256) != 0) {
            drawX = x + 2;
            align = Graphics.LEFT | Graphics.TOP;
        } else if ((flags & 512) != 0) {
            drawX = x + width - 2;
            align = Graphics.RIGHT | Graphics.TOP;
        } else {
            drawX = x + (width >> 1);
            align = Graphics.HCENTER | Graphics.TOP;
        }
        g.setColor(textColor);
        y += 1;
        int maxLines = (height - 2) / (lineHeight + 1);
        if (lines.length < maxLines) {
            y += (lineHeight + 1) * (maxLines - lines.length) >> 1;
            maxLines = lines.length;
        }
        if (maxLines == 0) {
            maxLines = lines.length;
        }
        if (maxLines != 0) {
            for (int line = 0; line < lines.length; ++line) {
                g.drawString(lines[line], drawX, y, align);
                y += lineHeight + 1;
                visible += lineHeight + 1;
            }
            g.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
            return visible;
        }
        return 0;
    }

    public static final int measureTextLines(Graphics g, int x, int y, int width, int height, String[] lines, int borderWidth, int flags, int borderColor, int textColor) {
        int lineHeight = font.getHeight();
        int totalHeight = 0;
        int maxLines = (height - 2) / (lineHeight + 1);
        if (lines.length < maxLines) {
            maxLines = lines.length;
        }
        if (maxLines == 0) {
            maxLines = lines.length;
        }
        if (maxLines != 0) {
            for (int line = 0; line < lines.length; ++line) {
                totalHeight += lineHeight + 1;
            }
            return totalHeight;
        }
        return 0;
    }

    public static final int measureLabel(Graphics g, int x, int y, int width, int height, String text, int borderWidth, int flags, int borderColor, int textColor) {
        int lineHeight = font.getHeight();
        int lines = 0;
        int maxLines = 0;

        g.setColor(textColor);
        if ((flags & 4) == 0) {
            lines = lineHeight;
        } else {
            maxLines = (height - 2) / (lineHeight + 1);
            releaseWrappedLines();
            wrapText(text, width - 4, 1);
            if (lineCount < maxLines) {
                maxLines = lineCount;
            }
            if (maxLines == 0) {
                maxLines = lineCount;
            }
            if (maxLines != 0) {
                for (int line = 0; line < maxLines; ++line) {
                    lines += lineHeight + 1;
                }
                releaseWrappedLines();
            } else {
                return 0;
            }
        }
        return lines;
    }

    public static final void paintPurchasePrompt(Graphics g) {
        DowntimeSmsDialog.smsPrefix = "1011504";
        DowntimeSmsDialog.dialogText = "\u662f\u5426\u8d2d\u4e70\u81ea\u52a8\u4fdd\u5b58\u8fdb\u5ea6\uff0c\u60a8\u53ea\u9700\u652f\u4ed84\u5143\uff0c\u5373\u53ef\u5728\u901a\u8fc7\u6bcf\u5173\u540e\u81ea\u52a8\u4fdd\u5b58\u8fdb\u5ea6\uff0c\u4e0b\u6b21\u53ef\u76f4\u63a5\u7ee7\u7eed\u6e38\u620f\u3002";
        switch (DowntimeSmsDialog.drawDialog(g, 3)) {
            case 0:
                DowntimeSmsDialog.autoSave = false;
                DowntimeSmsDialog.saveState(0);
                GameCanvas.subScreen = 40;
                break;
            case 1:
                DowntimeSmsDialog.autoSave = true;
                DowntimeSmsDialog.saveState(0);
                GameCanvas.subScreen = 40;
        }
    }

    /*
     * Splits text into lines no wider than maxPixelWidth, breaking at '\n'.
     * CJK characters count as one full-width cell; a punctuation mark that does
     * not fit is kept at the end of the current line. The result is stored in
     * wrappedLines and lineCount and returned.
     */
    public static final String[] wrapText(String text, int maxPixelWidth, int style) {
        int cellWidth = font.charWidth('\u662f');
        int charsPerLine = maxPixelWidth / cellWidth;
        int maxLineWidth = charsPerLine * cellWidth;
        int count = 0;
        String[] out = new String[text.length() / charsPerLine + 50];
        String current = "";
        int lineWidth = 0;
        int index = 0;
        while (index < text.length()) {
            char ch = text.charAt(index);
            int charWidth = font.charWidth(ch);
            if (ch == '\n') {
                ++index;
                lineWidth = 0;
                out[count] = current;
                ++count;
                current = "";
                continue;
            }
            if (!isPunctuation(ch) && !isAsciiAlnum(ch) && ch != '\u3000' && ch != ' ' && ch != '[' && ch != ']') {
                charWidth = font.charWidth('\u662f');
            }
            if (lineWidth + charWidth <= maxLineWidth) {
                current = current + ch;
                lineWidth += charWidth;
                ++index;
                continue;
            }
            lineWidth = 0;
            if (isPunctuation(ch)) {
                current = current + ch;
                ++index;
            }
            out[count] = current;
            ++count;
            current = "";
        }
        if (!current.equals("")) {
            out[count] = current;
            ++count;
        }
        lineCount = count;
        wrappedLines = new String[count];
        for (int i = 0; i < count; ++i) {
            wrappedLines[i] = out[i];
        }
        return wrappedLines;
    }

    static final boolean isPunctuation(char value) {
        if (value == '\uff0c' || value == '\uff01' || value == '\u3002' || value == '\u2026' || value == '\u201c' || value == '\u201d' || value == '\u300a' || value == '\u300b' || value == '\uff1f' || value == '\u3001' || value == '\uff1b' || value == '\uff1a' || value == '\uff08' || value == '\uff09' || value == '\uff5e') {
            return true;
        }
        return value == ',' || value == '!' || value == '.' || value == ':' || value == '"' || value == '?' || value == ';' || value == '(' || value == ')';
    }

    static final boolean isAsciiAlnum(char value) {
        return value >= '0' && value <= '9' || value >= 'a' && value <= 'z' || value >= 'A' && value <= 'Z';
    }
}
