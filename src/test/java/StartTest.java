/*
 * Starts the game fresh and runs frames until screen 40, then checks the loaded assets: 131
 * strings, the four sprite sheets' animation counts, the field images, enemy slot 4, the SMS
 * address and an 8-character saveDate.
 */
import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

@RunWith(EmulatorRunner.class)
public class StartTest {
    @Test
    public void splashLoadsEveryAssetAsksForSoundThenShowsTheMenu() throws Exception {
        Game.untilScreen(40);
        assertEquals(62, GameCanvas.subScreen);
        assertEquals(131, GameCanvas.textStrings.length);
        assertEquals(45, GameCanvas.spriteSheets[0].animData.length);
        assertEquals(18, GameCanvas.spriteSheets[1].animData.length);
        assertEquals(18, GameCanvas.spriteSheets[2].animData.length);
        assertEquals(12, GameCanvas.spriteSheets[3].animData.length);
        assertNotNull(GameField.spriteImage);
        assertNotNull(GameField.itemImage);
        assertNotNull(GameField.npcImage);
        assertNotNull(GameCanvas.enemies[4]);
        assertEquals("10000000000000", DowntimeSmsDialog.smsAddress);
        assertEquals(8, DowntimeSmsDialog.saveDate.length());

        // On sub-screen 62, FIRE turns music on and moves to sub-screen 40; one more frame starts
        // sound player 0.
        Game.press(Game.FIRE);
        assertTrue(MenuScreens.musicOn);
        assertEquals(40, GameCanvas.subScreen);
        Game.frames(1);
        assertEquals(Player.STARTED, SoundPlayer.players[0].getState());
    }
}
