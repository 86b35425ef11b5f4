/*
 * Test helpers that stand in for the player's hands: frames runs paint on the test thread, press
 * and hold send keys around it, and untilScreen polls screenState. toMenu, play, freshStage1 and
 * place are chained in that order, each starting from the state the one before leaves.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.assertEquals;

/**
 * Drives the running game as its thread does: each frame is one GameCanvas.paint on a 240x320
 * frame, and keys go through GameCanvas.keyPressed and keyReleased.
 */
class Game {
    /**
     * Negative codes for the direction, fire and soft keys, as passed to keyPressed.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7;
    /** The billing dialog's own keys: 5 answers yes, -11 answers no. */
    static final int YES = 53, NO = -11, AIM = 48;
    /**
     * One shared off-screen image; what is drawn on it is never checked, only the game state the
     * paints leave.
     */
    static final Image screen = Image.createImage(240, 320);
    static final Graphics g = screen.getGraphics();

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameMidlet.game.paint(g);
        }
    }

    static void press(int key) {
        GameMidlet.game.keyPressed(key);
        // The key is down for exactly one frame and released before the next.
        frames(1);
        GameMidlet.game.keyReleased(key);
    }

    /** Holds key down for n frames, then lets it go and draws one more frame. */
    static void hold(int key, int n) {
        GameMidlet.game.keyPressed(key);
        frames(n);
        GameMidlet.game.keyReleased(key);
        frames(1);
    }

    /** Draws frames until the screen state is reached; loading also waits on the game thread. */
    static void untilScreen(int state) throws InterruptedException {
        // Up to 600 tries 10 ms apart, so at least six seconds pass before the assert fails.
        for (int i = 0; i < 600 && GameCanvas.screenState != state; i++) {
            frames(1);
            Thread.sleep(10);
        }
        assertEquals(state, GameCanvas.screenState);
    }

    /** From the start: the splash, the sound question answered "no", and the main menu. */
    static void toMenu() throws InterruptedException {
        untilScreen(40);
        press(RIGHT);
        press(FIRE);
        assertEquals(40, GameCanvas.subScreen);
    }

    /** From the main menu: stage n through the stage select, the intro skipped, until play. */
    static void play(int stage) throws InterruptedException {
        press(FIRE);
        // Stage n is n-1 steps down from the first entry of the stage list.
        for (int i = 1; i < stage; i++) {
            press(DOWN);
        }
        press(FIRE);
        // Only stage 1 gets the two BACK presses that skip its intro.
        if (stage == 1) {
            press(BACK);
            press(BACK);
        }
        untilScreen(35);
        assertEquals(stage, LevelManager.loadFlag);
        frames(1);
    }

    /** Stage 1 as loaded, in play: its object tables read again and the counters cleared. */
    static void freshStage1() {
        // Reading the stage file again restores the pickups and spawns that earlier tests used up.
        MapData.loadStage(new DataInputStream(Game.class.getResourceAsStream("/map/lv1.stg")));
        GameCanvas.resetStats();
        GameCanvas.alertMode = false;
        GameCanvas.messageVisible = false;
        GameCanvas.gameMode = 0;
        GameCanvas.screenState = 35;
        GameCanvas.player.health = 100;
        GameCanvas.player.facingLeft = false;
        // A zero last-tap time keeps the next press from counting as a second tap.
        GameMidlet.game.lastTapMillis = 0;
    }

    /** Puts the player at (x, y) on the screen of world world whose map origin is (col, row). */
    static void place(int world, int col, int row, int x, int y) {
        GameCanvas.tileCoords[0] = world;
        GameField.mapOrigin[0] = col;
        GameField.mapOrigin[1] = row;
        // resetLevel runs after the world and origin are set, so it loads that screen.
        GameField.resetLevel();
        GameCanvas.player.x = x;
        GameCanvas.player.y = y;
        GameCanvas.player.state = 0;
        GameCanvas.player.frame = 0;
    }
}
