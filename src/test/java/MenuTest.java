/*
 * Drives the main menu and its sub-screens with key presses and checks subScreen and the selection
 * fields; the records test also round-trips the best-time tables through syncSaveData. Each test
 * starts on subScreen 40 with the first entry selected.
 */
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

@RunWith(EmulatorRunner.class)
public class MenuTest {
    @Before
    public void menu() throws Exception {
        // State 36 is only seen before the start has been walked through, so only then is toMenu
        // needed; later tests just reset the menu fields.
        if (GameCanvas.screenState == 36) {
            Game.toMenu();
        }
        GameCanvas.subScreen = 40;
        MenuScreens.menuSelection = 0;
    }

    @Test
    public void mainMenuOpensEachEntryAndComesBack() {
        // The subScreen each of the first six entries opens, in entry order.
        int[] screens = {45, 41, 42, 43, 44, 52};
        for (int i = 0; i < screens.length; i++) {
            assertEquals(i, MenuScreens.menuSelection);
            Game.press(Game.FIRE);
            assertEquals(screens[i], GameCanvas.subScreen);
            Game.press(Game.BACK);
            assertEquals(40, GameCanvas.subScreen);
            Game.press(Game.DOWN);
        }
        assertEquals(6, MenuScreens.menuSelection);
        // The seventh entry, index 6, is the last: DOWN wraps to 0 and UP wraps back to 6.
        Game.press(Game.DOWN);
        assertEquals(0, MenuScreens.menuSelection);
        Game.press(Game.UP);
        assertEquals(6, MenuScreens.menuSelection);
    }

    @Test
    public void optionsToggleMusicAndHints() {
        MenuScreens.musicOn = false;
        MenuScreens.effectsOn = true;
        // DOWN then FIRE opens the options; LEFT toggles musicOn on the first line, and after
        // DOWN, RIGHT toggles effectsOn each time without touching musicOn.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.LEFT);
        assertTrue(MenuScreens.musicOn);
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT);
        assertFalse(MenuScreens.effectsOn);
        assertTrue(MenuScreens.musicOn);
        Game.press(Game.RIGHT);
        assertTrue(MenuScreens.effectsOn);
        Game.press(Game.BACK);
        assertEquals(40, GameCanvas.subScreen);
    }

    @Test
    public void helpAndTextPagesOpenScrollAndReturn() {
        GameCanvas.subScreen = 42;
        // Help entries 0 to 3 open these pages, and BACK always returns to 42.
        int[] pages = {56, 46, 47, 48};
        for (int i = 0; i < pages.length; i++) {
            MenuScreens.helpSelection = i;
            Game.press(Game.FIRE);
            assertEquals(pages[i], GameCanvas.subScreen);
            Game.frames(1);
            Game.press(Game.BACK);
            assertEquals(42, GameCanvas.subScreen);
        }
        // The HUD legend is longer than its box: down scrolls it, up scrolls back.
        MenuScreens.helpSelection = 2;
        Game.press(Game.FIRE);
        Game.frames(1);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        // Two DOWN presses move selectedIndex off 0, and two UP presses bring it back to exactly
        // 0.
        assertTrue(MenuScreens.selectedIndex > 0);
        Game.press(Game.UP);
        Game.press(Game.UP);
        assertEquals(0, MenuScreens.selectedIndex);
        Game.press(Game.BACK);

        // On subScreen 44 the first entry opens 49 and the second opens 50.
        GameCanvas.subScreen = 44;
        Game.press(Game.FIRE);
        assertEquals(49, GameCanvas.subScreen);
        Game.press(Game.BACK);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(50, GameCanvas.subScreen);
        Game.press(Game.BACK);
        assertEquals(44, GameCanvas.subScreen);
    }

    @Test
    public void recordsAreSavedInRmsShownAndCleared() {
        GameCanvas.bestMinutes[1] = 3;
        GameCanvas.bestSeconds[1] = 7;
        GameCanvas.bestScore[1] = 14400;
        GameCanvas.bestRank[1] = 5;
        // true writes the records and false reads them back, so the values overwritten in memory
        // are restored from storage.
        GameCanvas.syncSaveData(true);
        GameCanvas.bestMinutes[1] = -1;
        GameCanvas.bestScore[1] = 0;
        GameCanvas.syncSaveData(false);
        assertEquals(3, GameCanvas.bestMinutes[1]);
        assertEquals(7, GameCanvas.bestSeconds[1]);
        assertEquals(14400, GameCanvas.bestScore[1]);
        assertEquals(5, GameCanvas.bestRank[1]);

        GameCanvas.subScreen = 43;
        Game.press(Game.DOWN);
        assertEquals(1, MenuScreens.stageSelection);
        Game.frames(1);
        // Seconds are padded to two digits in the shown time.
        assertEquals("3:07", MenuScreens.bestTimeText);
        // FIRE asks on 70 to clear the selected stage and OK confirms; bestMinutes is set to 9
        // first, so the load proves storage now holds the cleared -1 and 0.
        Game.press(Game.FIRE);
        assertEquals(70, GameCanvas.subScreen);
        Game.press(Game.OK);
        assertEquals(43, GameCanvas.subScreen);
        GameCanvas.bestMinutes[1] = 9;
        GameCanvas.syncSaveData(false);
        assertEquals(-1, GameCanvas.bestMinutes[1]);
        assertEquals(0, GameCanvas.bestScore[1]);
    }
}
