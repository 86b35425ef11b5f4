/*
 * Drives stage select, the intro and the ending as a player would, through Game's key presses and
 * frame steps. It then reads the static state left in GameCanvas, MenuScreens, LevelManager and
 * the shared StageView. The @Before step takes a game at screen state 36 back through Game.toMenu,
 * then forces screen 40, sub-screen 45 and selection 0, so every test starts at the same list.
 * Loops that wait on the game are capped at a fixed number of frames, so a stuck sequence fails an
 * assertion instead of hanging.
 */
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

/** Stage select, the intro and the ending (StageView). */
@RunWith(EmulatorRunner.class)
public class StageTest {
    @Before
    public void menu() throws Exception {
        if (GameCanvas.screenState == 36) {
            Game.toMenu();
        }
        GameCanvas.screenState = 40;
        GameCanvas.subScreen = 45;
        MenuScreens.selectedIndex = 0;
    }

    @Test
    public void lockedStagesCannotBeChosen() {
        // With nothing unlocked, DOWN skips entries 1 to 3 and lands on 4. With two unlocked, it
        // stops at 1 and 2 before 4. BACK leaves for sub-screen 40.
        GameCanvas.unlockedStage = 0;
        Game.press(Game.DOWN);
        assertEquals(4, MenuScreens.selectedIndex);
        Game.press(Game.UP);
        assertEquals(0, MenuScreens.selectedIndex);
        GameCanvas.unlockedStage = 2;
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(2, MenuScreens.selectedIndex);
        Game.press(Game.DOWN);
        assertEquals(4, MenuScreens.selectedIndex);
        Game.press(Game.BACK);
        assertEquals(40, GameCanvas.subScreen);
    }

    @Test
    public void newGameLocksTheStagesAgainAndStartsStageOne() {
        GameCanvas.unlockedStage = 3;
        // Slot 1 is saved with three stages unlocked. Entry 4 opens sub-screen 55, and OK resets
        // the unlock to 0 and starts screen 61 with load flag 1. Reading slot 1 afterwards gives
        // 0, so the reset was saved too.
        DowntimeSmsDialog.saveState(1);
        MenuScreens.selectedIndex = 4;
        Game.press(Game.FIRE);
        assertEquals(55, GameCanvas.subScreen);
        Game.press(Game.OK);
        assertEquals(0, GameCanvas.unlockedStage);
        assertEquals(61, GameCanvas.screenState);
        assertEquals(1, LevelManager.loadFlag);
        GameCanvas.unlockedStage = 3;
        DowntimeSmsDialog.loadState(1);
        assertEquals(0, GameCanvas.unlockedStage);
    }

    @Test
    public void stageOnePlaysTheIntroThenLoadsTheStage() throws Exception {
        StageView intro = GameCanvas.storyView;
        // FIRE on entry 0 starts stage 1's intro: screen 61, view stage 0, step state 10.
        Game.press(Game.FIRE);
        assertEquals(61, GameCanvas.screenState);
        assertEquals(0, intro.stage);
        assertEquals(10, LevelManager.stepState);
        // The scroll runs first, then scenes 0 to 4, each followed by its note but the last.
        int scenes = 0;
        int notes = 0;
        int lastScene = -1;
        // A scene state not seen before counts once, outside the scroll. A note counts only after
        // the player's or the main sprite's animation has finished, and BACK dismisses it. The
        // loop is bounded at 2000 frames.
        for (int i = 0; i < 2000 && GameCanvas.screenState == 61; i++) {
            if (intro.state >= 0 && !intro.scrolling && intro.state != lastScene) {
                lastScene = intro.state;
                scenes++;
            }
            if (intro.noteIndex >= 0 && !intro.scrolling) {
                assertTrue(GameCanvas.player.isFinished() || intro.mainSprite.isFinished());
                notes++;
                Game.press(Game.BACK);
            } else {
                Game.frames(1);
            }
        }
        assertEquals(5, scenes);
        assertEquals(4, notes);
        assertEquals(60, GameCanvas.screenState);
        // After the intro, screen 35 comes up with step state 100, world 0, the player at (40,
        // 191) and the tile image loaded.
        Game.untilScreen(35);
        assertEquals(100, LevelManager.stepState);
        assertEquals(0, GameCanvas.tileCoords[0]);
        assertEquals(40, GameCanvas.player.x);
        assertEquals(191, GameCanvas.player.y);
        assertNotNull(GameField.tileImage);
    }

    @Test
    public void skipKeyEndsTheIntroScrollThenTheIntro() {
        // Three frames in, the scroll is still running. BACK cuts it to scene 0, and a second BACK
        // two frames later ends the whole intro at screen 60.
        Game.press(Game.FIRE);
        StageView intro = GameCanvas.storyView;
        Game.frames(3);
        assertTrue(intro.scrolling);
        Game.press(Game.BACK);
        assertFalse(intro.scrolling);
        assertEquals(0, intro.state);
        Game.frames(2);
        Game.press(Game.BACK);
        assertEquals(60, GameCanvas.screenState);
    }

    @Test
    public void aNotePagesOnByTheFourLinesItShows() {
        StageView intro = GameCanvas.storyView;
        Game.press(Game.FIRE);
        Game.press(Game.BACK);
        // Waits up to 300 frames for the first note; the BACK above has already cut the scroll.
        for (int i = 0; i < 300 && intro.noteIndex < 0; i++) {
            Game.frames(1);
        }
        assertEquals(0, intro.noteIndex);
        // A 13 px font leaves room for five lines above or below the picture.
        intro.lineHeight = 13;
        GameCanvas.wrappedText = new String[][] {{"1", "2", "3", "4", "5", "6"}};
        GameCanvas.textLineIndex = 0;
        // With six lines and a 13 px line height, FIRE moves the line index from 0 to 4 and keeps
        // page 0.
        Game.press(Game.FIRE);
        assertEquals(0, GameCanvas.textPageIndex);
        assertEquals(4, GameCanvas.textLineIndex);
    }

    @Test
    public void endingPlaysItsScenesAndNotesThenTheCreditsThenTheMenu() {
        StageView ending = GameCanvas.storyView;
        // loadStage(1) sets up the ending at scene state 5 with its end image. Screen 61 is forced
        // so that the frames run the view.
        ending.loadStage(1);
        GameCanvas.screenState = 61;
        assertEquals(5, ending.state);
        assertNotNull(ending.endImage);
        int notes = 0;
        int lastNote = -1;
        // Each new note is counted once and paged with FIRE until the credits scroll starts.
        for (int i = 0; i < 3000 && !ending.scrolling; i++) {
            if (ending.noteIndex >= 0) {
                if (ending.noteIndex != lastNote) {
                    lastNote = ending.noteIndex;
                    notes++;
                }
                Game.press(Game.FIRE);
            } else {
                Game.frames(1);
            }
        }
        assertEquals(5, notes);
        assertEquals(46, GameCanvas.wrappedText.length);
        // The 46 credit lines then run until the game returns to screen 40, sub-screen 40.
        for (int i = 0; i < 3000 && GameCanvas.screenState == 61; i++) {
            Game.frames(1);
        }
        assertEquals(40, GameCanvas.screenState);
        assertEquals(40, GameCanvas.subScreen);
    }
}
