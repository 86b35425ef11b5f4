/*
 * Each test sets up a screen of stage 1 with Game.place, feeds keys or edits fields, and checks
 * the player's state, position and the counters. @Before reaches play on stage 1 only when the
 * game is at its start or on the menu, then resets the stage every time, so tests do not depend on
 * their order. The player stands on the floor at y 191.
 */
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

/** Play on stage 1: screens A (origin 0,0), B (11,0), C (0,12) and D (11,12) of world 0. */
@RunWith(EmulatorRunner.class)
public class PlayTest {
    Actor player;

    @Before
    public void stage1() throws Exception {
        // The first test may find the game at its start (36) or on the menu (40); once in play,
        // both steps are skipped.
        if (GameCanvas.screenState == 36) {
            Game.toMenu();
        }
        if (GameCanvas.screenState == 40) {
            MenuScreens.menuSelection = 0;
            Game.play(1);
        }
        Game.freshStage1();
        player = GameCanvas.player;
    }

    @Test
    public void walkingAndRunningStepBySpriteData() {
        Game.place(0, 0, 0, 40, 191);
        Game.frames(1);
        // RIGHT is held without release so walking continues across frames.
        GameMidlet.game.keyPressed(Game.RIGHT);
        Game.frames(1);
        // State 2 is walking; the next two frames move the player 6 pixels in total, taken from
        // the sprite's step data.
        assertEquals(2, player.state);
        int x = player.x;
        Game.frames(2);
        assertEquals(x + 6, player.x);
        GameMidlet.game.keyReleased(Game.RIGHT);
        Game.frames(1);
        // Releasing the key goes back to standing, state 0.
        assertEquals(0, player.state);
        // A second press within 500 ms of the first runs.
        GameMidlet.game.keyPressed(Game.LEFT);
        Game.frames(1);
        // LEFT soon after the RIGHT tap counts as a second tap, so the player runs (state 4) and
        // one frame moves 6 pixels.
        assertEquals(4, player.state);
        x = player.x;
        Game.frames(1);
        assertEquals(x - 6, player.x);
        assertEquals(191, player.y);
    }

    @Test
    public void jumpRisesThenFallsAndLands() {
        Game.place(0, 0, 0, 40, 191);
        Game.frames(1);
        Game.press(Game.UP);
        assertEquals(29, player.state);
        int top = player.y;
        // At most 20 frames in the rising state 29, keeping the smallest y seen as the peak.
        for (int i = 0; i < 20 && player.state == 29; i++) {
            Game.frames(1);
            top = Math.min(top, player.y);
        }
        // The peak is 27 pixels above the floor; the jump then ends in the landing state 30 at y
        // 191, and the player stands two frames later.
        assertEquals(164, top);
        assertEquals(30, player.state);
        assertEquals(191, player.y);
        Game.frames(2);
        assertEquals(0, player.state);
    }

    @Test
    public void walkingOffAStepFallsToTheFloor() {
        // C: a one-tile step at column 5, its top at y 176.
        Game.place(0, 0, 12, 88, 175);
        Game.frames(1);
        GameMidlet.game.keyPressed(Game.LEFT);
        // LEFT stays down until the fall state 30 appears, for at most 20 frames.
        for (int i = 0; i < 20 && player.state != 30; i++) {
            Game.frames(1);
        }
        GameMidlet.game.keyReleased(Game.LEFT);
        assertEquals(30, player.state);
        // The player lands on the floor below the step.
        assertEquals(191, player.y);
    }

    @Test
    public void jumpingAtAHighWallHangsFromItsLedgeAndClimbsUp() {
        Game.place(0, 11, 0, 120, 191);
        Game.frames(1);
        // Twelve frames of RIGHT end at x 138, where the wall stops the walk.
        Game.hold(Game.RIGHT, 12);
        assertEquals(138, player.x);
        Game.press(Game.UP);
        // A jump there ends hanging (state 5) at x 144; a second UP climbs (state 43), and four
        // frames later the player stands on top at y 143.
        Game.frames(5);
        assertEquals(5, player.state);
        assertEquals(144, player.x);
        Game.press(Game.UP);
        assertEquals(43, player.state);
        Game.frames(4);
        assertEquals(0, player.state);
        assertEquals(143, player.y);
    }

    @Test
    public void doorLeadsToTheOtherWorldAndBack() {
        Game.place(0, 0, 0, 118, 191);
        Game.frames(1);
        Game.press(Game.UP);
        // UP at the door at x 118 starts state 23; four frames later the other world is loaded,
        // and tile [9][3], 4 in world 1 and 5 in world 0, shows which tiles are in place.
        assertEquals(23, player.state);
        Game.frames(4);
        assertEquals(1, GameCanvas.tileCoords[0]);
        assertEquals(4, GameField.tileMap[9][3]);
        Game.press(Game.UP);
        Game.frames(4);
        assertEquals(0, GameCanvas.tileCoords[0]);
        assertEquals(5, GameField.tileMap[9][3]);
    }

    @Test
    public void leavingAScreenScrollsOneScreenOver() {
        Game.place(0, 0, 12, 170, 191);
        Game.frames(1);
        // Crossing the right edge of C moves the origin to column 11, screen D, and the player
        // reappears at the left edge.
        Game.hold(Game.RIGHT, 3);
        assertEquals(11, GameField.mapOrigin[0]);
        assertTrue(player.x < 10);
        // The ladder on B leads down to D.
        Game.place(0, 11, 0, 124, 191);
        // The first DOWN starts down the ladder, and the held DOWN keeps going until the player
        // stands again, now on D at row 12.
        Game.press(Game.DOWN);
        Game.frames(1);
        GameMidlet.game.keyPressed(Game.DOWN);
        for (int i = 0; i < 60 && player.state != 0; i++) {
            Game.frames(1);
        }
        assertEquals(12, GameField.mapOrigin[1]);
        assertEquals(191, player.y);
    }

    @Test
    public void shotsFlyStraightOrAlongTheAimedLine() {
        Game.place(0, 0, 0, 40, 191);
        Game.frames(1);
        Game.press(Game.FIRE);
        // FIRE starts the shooting state 19; three frames later the shot is live.
        assertEquals(19, player.state);
        Game.frames(3);
        assertEquals(1, GameField.shotState[2]);
        int x = GameField.shotState[0];
        Game.frames(1);
        // A straight shot moves 13 pixels a frame at y 178 and is gone within 12 frames.
        assertEquals(x + 13, GameField.shotState[0]);
        assertEquals(178, GameField.shotState[1]);
        Game.frames(12);
        assertEquals(0, GameField.shotState[2]);

        Game.press(Game.AIM);
        // AIM enters the aiming state 8 with direction (1, 0); UP sets moveDy to 1, and the aimed
        // line's end lies right of and above its start.
        assertEquals(8, player.state);
        Game.frames(1);
        assertEquals(1, GameField.moveDx);
        assertEquals(0, GameField.moveDy);
        Game.press(Game.UP);
        assertEquals(1, GameField.moveDy);
        assertTrue(GameField.pathLine[2] > GameField.pathLine[0]);
        assertTrue(GameField.pathLine[3] < GameField.pathLine[1]);
        Game.press(Game.FIRE);
        Game.frames(3);
        int[] shot = {GameField.shotState[0], GameField.shotState[1]};
        Game.frames(1);
        // The aimed shot moves 7 right and 7 up each frame.
        assertEquals(shot[0] + 7, GameField.shotState[0]);
        assertEquals(shot[1] - 7, GameField.shotState[1]);
    }

    @Test
    public void enemySeesThePlayerRaisesTheAlarmAndShoots() {
        Game.place(0, 11, 12, 110, 191);
        Actor enemy = GameCanvas.enemies[0];
        // Turned toward the player, enemy 0 sees it within 7 frames (state 11) and is walking
        // (state 2) four frames later.
        enemy.facingLeft = false;
        Game.frames(7);
        assertEquals(11, enemy.state);
        Game.frames(4);
        assertEquals(2, enemy.state);
        for (int i = 0; i < 12 && player.health == 100; i++) {
            Game.frames(1);
        }
        // The enemy's shot takes 50 health and knocks the player into state 21; three frames later
        // the alarm is up.
        assertEquals(50, player.health);
        assertEquals(21, player.state);
        Game.frames(3);
        assertTrue(GameCanvas.alertMode);
        // Alerted, it closes in on the player between shots.
        assertTrue(enemy.x > 54);
    }

    @Test
    public void playerGrabsAnEnemyFromBehind() {
        Game.place(0, 11, 12, 110, 191);
        Actor enemy = GameCanvas.enemies[0];
        // Standing 12 pixels right of the enemy and facing left, the player is in reach. FIRE
        // grabs it (states 24 and 16), pulls it to 14 pixels left, counts it as defeated and marks
        // its spawn entry -1.
        player.x = enemy.x + 12;
        player.facingLeft = true;
        Game.frames(1);
        Game.press(Game.FIRE);
        assertEquals(24, player.state);
        assertEquals(16, enemy.state);
        assertEquals(player.x - 14, enemy.x);
        assertEquals(1, GameCanvas.enemiesDefeated);
        assertEquals(-1, MapData.spawnData[0][1]);
    }

    @Test
    public void shotsTakeFiftyHealthAndACaughtEnemyDropsALollipop() {
        Game.place(0, 11, 12, 110, 191);
        player.facingLeft = true;
        Actor enemy = GameCanvas.enemies[0];
        Game.frames(1);
        Game.press(Game.FIRE);
        // The first hit shows as state 4 and halves the enemy's 100 health.
        for (int i = 0; i < 8 && enemy.state != 4; i++) {
            Game.frames(1);
        }
        assertEquals(50, enemy.health);
        // More shots are fired whenever the player stands and no shot is in flight, until the
        // enemy is caught in state 5 with no health left.
        for (int i = 0; i < 30 && enemy.state != 5; i++) {
            Game.frames(1);
            if (player.state == 0 && GameField.shotState[2] == 0) {
                Game.press(Game.FIRE);
            }
        }
        assertEquals(0, enemy.health);
        assertEquals(5, enemy.state);
        assertEquals(1, GameCanvas.enemiesCaught);
        // The caught enemy leaves a lollipop at its x; starting 20 pixels right, five frames of
        // LEFT walk over it and its table entry is cleared.
        assertEquals(enemy.x, GameField.lollipops[0][0]);
        // Walking over the lollipop picks it up.
        for (int i = 0; i < 10 && player.state != 0; i++) {
            Game.frames(1);
        }
        player.x = enemy.x + 20;
        Game.hold(Game.LEFT, 5);
        assertEquals(1, GameCanvas.lollipopsCollected);
        assertEquals(0, MapData.lollipopData[1][1]);
    }

    @Test
    public void anAimedShotDropsTheHangingBlockOnAnEnemy() {
        Game.place(0, 11, 12, 100, 191);
        player.facingLeft = true;
        Game.frames(1);
        // Aiming up from x 100 and firing hits the hanging block, whose state goes from 0 to 1
        // when struck and to 2 once it has fallen; the enemy under it is caught.
        Game.press(Game.AIM);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        for (int i = 0; i < 12 && GameField.hangingBlocks[0][2] == 0; i++) {
            Game.frames(1);
        }
        assertEquals(1, GameField.hangingBlocks[0][2]);
        Game.frames(4);
        assertEquals(2, GameField.hangingBlocks[0][2]);
        assertEquals(5, GameCanvas.enemies[0].state);
        assertEquals(1, GameCanvas.enemiesCaught);
        // The small block on this screen, once falling, lands and blinks for some frames.
        Game.frames(4);
        GameField.smallBlocks[0][2] = 1;
        for (int i = 0; i < 20 && GameField.smallBlocks[0][2] == 1; i++) {
            Game.frames(1);
        }
        assertEquals(2, GameField.smallBlocks[0][2]);
        Game.frames(3);
        assertEquals(0, GameField.smallBlocks[0][2]);
    }

    @Test
    public void walkingOverPagesAndLollipopsCollectsThem() {
        Game.place(1, 0, 0, 100, 191);
        Game.frames(1);
        // On world 1's first screen, 20 frames of LEFT walk over one lollipop and one page.
        Game.hold(Game.LEFT, 20);
        assertEquals(1, GameCanvas.lollipopsCollected);
        assertEquals(1, GameCanvas.pagesCollected);
        assertEquals(0, MapData.pageData[1][1]);
        // Placing again rebuilds the page cells without the collected page.
        Game.place(1, 0, 0, 100, 191);
        assertEquals(0, GameField.pageCells[0][0]);
    }

    @Test
    public void textTriggersOpenTheTextOrShowAHint() {
        MenuScreens.effectsOn = true;
        Game.place(0, 0, 0, 130, 191);
        Game.frames(1);
        // Walking right from x 130 hits a text trigger: gameMode 1 shows the text and stops the
        // player at x 160, with textStrings[32] wrapped into wrappedText.
        Game.hold(Game.RIGHT, 8);
        assertEquals(1, GameCanvas.gameMode);
        assertEquals(160, player.x);
        assertEquals(GameCanvas.textStrings[32].substring(0, 2), GameCanvas.wrappedText[0][0].substring(0, 2));
        Game.frames(4);
        Game.press(Game.BACK);
        // BACK closes the text, and the trigger's entry is set to -1 so it cannot fire again.
        assertEquals(0, GameCanvas.gameMode);
        assertEquals(-1, MapData.textTriggerData[0][1]);

        Game.place(0, 0, 12, 160, 191);
        Game.frames(1);
        // On C the trigger shows a hint message instead, leaving gameMode at 0.
        Game.hold(Game.LEFT, 6);
        assertEquals(0, GameCanvas.gameMode);
        assertTrue(GameCanvas.messageVisible);
        assertTrue(GameCanvas.textStrings[33].startsWith(GameCanvas.wrappedText[0][0]));
    }

    @Test
    public void pauseMenuResumesOrQuitsTheStage() {
        Game.place(0, 0, 0, 40, 191);
        Game.frames(1);
        // OK pauses into state 51, and entry 0 resumes play.
        Game.press(Game.OK);
        assertEquals(51, GameCanvas.screenState);
        MenuScreens.selectedIndex = 0;
        Game.press(Game.FIRE);
        assertEquals(35, GameCanvas.screenState);
        Game.frames(1);
        GameCanvas.lollipopsCollected = 3;
        // The fourth entry asks on subScreen 71 to quit; OK returns to the menu, clears the
        // collected counters and unloads the stage's tiles.
        Game.press(Game.OK);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(71, GameCanvas.subScreen);
        Game.press(Game.OK);
        assertEquals(40, GameCanvas.screenState);
        assertEquals(40, GameCanvas.subScreen);
        assertEquals(0, GameCanvas.lollipopsCollected);
        assertNull(MapData.tileData[0]);
    }

    @Test
    public void theExitWantsEveryPageThenShowsTheScore() {
        Game.place(0, 0, 12, 31, 191);
        Game.frames(1);
        // Short of pages, the exit only shows a message and play goes on.
        assertTrue(GameCanvas.messageVisible);
        assertEquals("\u8fd8\u6709\u6b8b\u9875\u5c1a\u672a\u6536\u96c6", GameCanvas.wrappedText[0][0] + GameCanvas.wrappedText[0][1]);
        assertEquals(35, GameCanvas.screenState);

        // Two pages is every page of stage 1, so this frame ends the stage.
        GameCanvas.pagesCollected = 2;
        // The game thread's clock stays still for this frame.
        GameCanvas.lastTickMillis = System.currentTimeMillis() + 60000;
        GameCanvas.elapsedMinutes = 5;
        GameCanvas.elapsedSeconds = 0;
        GameCanvas.lollipopsCollected = 2;
        GameCanvas.enemiesCaught = 1;
        Game.frames(1);
        assertEquals(38, GameCanvas.screenState);
        assertTrue(GameCanvas.purchasePending);
        // The time part is 660 for 5:00, and the lollipop part is 50 for two lollipops.
        assertEquals(660, GameCanvas.scoreParts[0]);
        assertEquals(50, GameCanvas.scoreParts[1]);
        // Two enemies: a caught one is worth 900 / 2 / 3, the other 900 / 2.
        assertEquals(150 + 450, GameCanvas.scoreParts[2]);
        // Both are undone so later tests start in play without a pending purchase.
        GameCanvas.purchasePending = false;
        GameCanvas.screenState = 35;
    }
}
