/*
 * Each test reaches one payment prompt, checks the SMS prefix it shows, answers it and checks what
 * was unlocked, stored or sent. @Before puts the game on the main menu with autoSave and retry
 * off, SmsCenter closed and its sent list empty, so every test starts unpaid. win, yesThenNo and
 * tally are steps that several tests share.
 */
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

/**
 * The SMS payment prompts. The emulator's SMS connection cannot send, so "yes" leads to the retry
 * prompt and nothing is paid; tests that need a paid prompt open their own SmsCenter first.
 */
@RunWith(EmulatorRunner.class)
public class PaymentTest {
    /**
     * The retry prompt's dialog text, compared as a whole.
     */
    static final String RETRY = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25,\u8981\u91cd\u8bd5\u5417?";

    @Before
    public void menu() throws Exception {
        if (GameCanvas.screenState == 36) {
            Game.toMenu();
        }
        GameCanvas.screenState = 40;
        GameCanvas.subScreen = 40;
        MenuScreens.menuSelection = 0;
        DowntimeSmsDialog.autoSave = false;
        DowntimeSmsDialog.retryPending = false;
        SmsCenter.close();
        SmsCenter.sent.removeAllElements();
    }

    /** Plays stage n from the menu and stands on its exit with every page. */
    static void win(int stage) throws Exception {
        // Stages below n are unlocked so the stage select reaches n, and tests can see whether the
        // win raises the value.
        GameCanvas.unlockedStage = (byte) (stage - 1);
        Game.play(stage);
        // Every page is counted, since the exit only finishes the stage with all of them.
        GameCanvas.pagesCollected = MapData.pageData.length;
        // Stage 1's exit is on screen C at x 31, so place moves the player there; other stages
        // keep their start screen with x 150.
        GameCanvas.player.x = stage == 1 ? 31 : 150;
        if (stage == 1) {
            Game.place(0, 0, 12, 31, 191);
        }
        Game.frames(1);
        // 38 is the results screen that finishing the stage opens.
        assertEquals(38, GameCanvas.screenState);
    }

    /** Answers yes, which the unsendable SMS turns into the retry prompt, then answers no. */
    static void yesThenNo() {
        Game.press(Game.YES);
        Game.frames(1);
        assertEquals(RETRY, DowntimeSmsDialog.dialogText);
        Game.press(Game.NO);
    }

    /** Draws the results until all three totals have counted up to their targets. */
    static void tally() {
        for (int i = 0; i < 300 && !(GameCanvas.shownScoreParts[0] == GameCanvas.scoreParts[0]
                && GameCanvas.shownScoreParts[1] == GameCanvas.scoreParts[1]
                && GameCanvas.shownScoreParts[2] == GameCanvas.scoreParts[2]); i++) {
            // At most 300 frames; the extra frame after the loop is drawn with the totals already
            // complete.
            Game.frames(1);
        }
        Game.frames(1);
    }

    @Test
    public void autoSavePromptRetriesWhenTheSmsFailsAndNoLeavesItUnpaid() {
        // Entry 6 of the main menu opens the auto-save prompt, subScreen 72.
        MenuScreens.menuSelection = 6;
        Game.press(Game.FIRE);
        assertEquals(72, GameCanvas.subScreen);
        Game.frames(1);
        assertEquals("1011504", DowntimeSmsDialog.smsPrefix);
        Game.press(Game.YES);
        // retryPending shows the send failed; a second yes fails the same way, and no returns to
        // the menu.
        assertTrue(DowntimeSmsDialog.retryPending);
        Game.frames(1);
        assertEquals(RETRY, DowntimeSmsDialog.dialogText);
        Game.press(Game.YES);
        assertTrue(DowntimeSmsDialog.retryPending);
        Game.press(Game.NO);
        assertEquals(40, GameCanvas.subScreen);
        assertFalse(DowntimeSmsDialog.autoSave);
        DowntimeSmsDialog.autoSave = true;
        // loadState reads the stored flag over the true set just before, showing that no paid flag
        // was stored.
        DowntimeSmsDialog.loadState(0);
        assertFalse(DowntimeSmsDialog.autoSave);
        assertTrue(SmsCenter.sent.isEmpty());
    }

    @Test
    public void paidAutoSaveIsStoredAndSurvivesARestart() {
        // With SmsCenter open the send succeeds, so a single yes pays.
        SmsCenter.accept();
        MenuScreens.menuSelection = 6;
        Game.press(Game.FIRE);
        Game.frames(1);
        Game.press(Game.YES);
        assertEquals(40, GameCanvas.subScreen);
        assertTrue(DowntimeSmsDialog.autoSave);
        // Mode 3 sends the message twice: prefix, code and the first-run date.
        assertEquals(2, SmsCenter.sent.size());
        assertEquals("sms://10000000000000|101150415" + DowntimeSmsDialog.saveDate, SmsCenter.sent.elementAt(0));
        GameCanvas.unlockedStage = 2;
        // saveState writes the flag and the unlocked stage; the GameCanvas constructor reads them
        // back over the values cleared here.
        DowntimeSmsDialog.saveState(1);

        DowntimeSmsDialog.autoSave = false;
        GameCanvas.unlockedStage = 0;
        new GameCanvas();
        assertTrue(DowntimeSmsDialog.autoSave);
        assertEquals(2, GameCanvas.unlockedStage);
    }

    @Test
    public void unpaidNextStageReturnsToTheMenuLocked() throws Exception {
        win(1);
        Game.frames(1);
        // Finishing stage 1 shows the next-stage prompt with prefix 1011502.
        assertEquals("1011502", DowntimeSmsDialog.smsPrefix);
        yesThenNo();
        // Unpaid, the game goes back to the menu with the stage still locked and nothing pending.
        assertEquals(40, GameCanvas.screenState);
        assertEquals(0, GameCanvas.unlockedStage);
        assertFalse(GameCanvas.purchasePending);
    }

    @Test
    public void paidStageUnlocksThenTheTallyThenPaidRecordsThenTheNextStage() throws Exception {
        // The record holds 2:40; the same minutes with fewer seconds replace it.
        GameCanvas.bestMinutes[0] = 2;
        GameCanvas.bestSeconds[0] = 40;
        win(1);
        SmsCenter.accept();
        // The elapsed time is set after the stage ends but before the frame that records it.
        GameCanvas.elapsedMinutes = 2;
        GameCanvas.elapsedSeconds = 30;
        Game.frames(1);
        Game.press(Game.YES);
        // Paying unlocks stage index 1 and clears the purchase flag before the tally starts.
        assertEquals(1, GameCanvas.unlockedStage);
        assertFalse(GameCanvas.purchasePending);
        // The tally counts up by ten a frame; only then do the soft keys act.
        Game.press(Game.OK);
        assertFalse(GameCanvas.savePending);
        tally();
        Game.press(Game.OK);
        // Only once the tally is complete does OK raise the record prompt.
        assertTrue(GameCanvas.savePending);
        Game.frames(1);
        assertEquals("1011503", DowntimeSmsDialog.smsPrefix);
        Game.press(Game.YES);
        // 2:30 beats the 2:40 held, and the paid record also stores the total score and a rank.
        assertEquals(2, GameCanvas.bestMinutes[0]);
        assertEquals(30, GameCanvas.bestSeconds[0]);
        int score = GameCanvas.scoreParts[0] + GameCanvas.scoreParts[1] + GameCanvas.scoreParts[2];
        assertEquals(score, GameCanvas.bestScore[0]);
        assertEquals(4, GameCanvas.bestRank[0]);
        GameCanvas.bestScore[0] = 0;
        // Reloading restores the score cleared in memory, so it was written to storage.
        GameCanvas.syncSaveData(false);
        assertEquals(score, GameCanvas.bestScore[0]);
        // After the record the game loads stage 2, whose map is 11 columns wide once play starts.
        assertEquals(2, LevelManager.loadFlag);
        Game.untilScreen(35);
        assertEquals(11, MapData.MAP_W);
    }

    @Test
    public void autoSaveUnlocksTheNextStageWithoutAPrompt() throws Exception {
        // With autoSave already paid, the win unlocks the next stage with no prompt and no message
        // sent.
        DowntimeSmsDialog.autoSave = true;
        win(1);
        Game.frames(1);
        assertEquals(1, GameCanvas.unlockedStage);
        assertFalse(GameCanvas.purchasePending);
        assertTrue(SmsCenter.sent.isEmpty());
    }

    @Test
    public void savingAfterStageFourGoesToTheEnding() throws Exception {
        // After stage 4 there is no purchase, and unlockedStage stays at 3, the value win set.
        win(4);
        Game.frames(1);
        assertFalse(GameCanvas.purchasePending);
        assertEquals(3, GameCanvas.unlockedStage);
        tally();
        // BACK leaves the results showing; OK opens the record prompt, and NO leaves stage 4's
        // record empty and goes to state 61 with the story view on stage 1.
        Game.press(Game.BACK);
        assertEquals(38, GameCanvas.screenState);
        Game.press(Game.OK);
        Game.frames(1);
        Game.press(Game.NO);
        assertEquals(-1, GameCanvas.bestMinutes[3]);
        assertEquals(61, GameCanvas.screenState);
        assertEquals(1, GameCanvas.storyView.stage);
    }

    @Test
    public void lostStageRevivesInPlaceWhenPaidOrRestartsWhenNot() throws Exception {
        Game.play(1);
        Game.freshStage1();
        Game.place(0, 0, 0, 40, 191);
        Actor player = GameCanvas.player;
        for (int life = 0; life < 2; life++) {
            player.health = 50;
            // Health is dropped to 50 and a fireball is set 10 pixels left of the player at its
            // height, so its hit loses the stage within the 40-frame loop.
            GameField.fireballs[0][0] = player.x - 10;
            GameField.fireballs[0][1] = player.y;
            GameField.fireballs[0][2] = 2;
            for (int i = 0; i < 40 && GameCanvas.screenState == 35; i++) {
                Game.frames(1);
            }
            // subScreen 53 is the revive prompt, with prefix 1011501.
            assertEquals(53, GameCanvas.subScreen);
            Game.frames(1);
            assertEquals("1011501", DowntimeSmsDialog.smsPrefix);
            // The first loss is paid, so play resumes in place at full health at respawnX.
            // SmsCenter is then closed so the second prompt cannot pay, and declining it sends the
            // game to state 60 with stage 1 queued to reload.
            if (life == 0) {
                SmsCenter.accept();
                Game.press(Game.YES);
                assertEquals(35, GameCanvas.screenState);
                assertEquals(100, player.health);
                assertEquals(GameField.respawnX, player.x);
                SmsCenter.close();
            } else {
                yesThenNo();
                assertEquals(60, GameCanvas.screenState);
                assertEquals(1, LevelManager.loadFlag);
            }
        }
    }
}
