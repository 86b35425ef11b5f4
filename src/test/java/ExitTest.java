/*
 * Walks the exit path from the main menu: entry 5 opens the confirm screen 52, and a second FIRE
 * stops the game loop. The test then waits for KUtils60's form, checks it and fires its OK
 * command, after which the MIDlet has no context left.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

import com.vellavik.utils.KUtils60;

import static org.junit.Assert.*;

@RunWith(EmulatorRunner.class)
public class ExitTest {
    @Test
    public void confirmingExitEndsTheLoopShowsTheMoreGamesFormAndItsCommandEndsTheMidlet() throws Exception {
        Game.toMenu();
        MenuScreens.menuSelection = 5;
        Game.press(Game.FIRE);
        assertEquals(52, GameCanvas.subScreen);
        Game.press(Game.FIRE);
        assertFalse(GameCanvas.running);
        Display display = Display.getDisplay(GameMidlet.instance);
        // Polls at most 100 times 20 ms, about two seconds, for the form titled FORMTITLE2 to
        // become current.
        for (int i = 0; i < 100 && !(display.getCurrent() instanceof Form && KUtils60.FORMTITLE2.equals(display.getCurrent().getTitle())); i++) {
            Thread.sleep(20);
        }
        Displayable form = display.getCurrent();
        // An unchanged frame count over 200 ms shows the game thread has stopped counting.
        int frames = GameCanvas.frameCount;
        Thread.sleep(200);
        assertEquals(frames, GameCanvas.frameCount);
        assertEquals(KUtils60.FORMTITLE2, form.getTitle());
        assertEquals("http://127.0.0.1/freetry/java_sms/ztg.jsp", KUtils60.URL);
        assertNotNull(MIDletBridge.getMIDletContext(GameMidlet.instance));
        // The form's commands are KUtils60's own; OK opens the address, then both end the MIDlet.
        Field ok = KUtils60.class.getDeclaredField("cmdOK");
        // cmdOK is a private static field, so it is read by reflection and get takes null.
        ok.setAccessible(true);
        new KUtils60().commandAction((Command) ok.get(null), form);
        assertNull(MIDletBridge.getMIDletContext(GameMidlet.instance));
    }
}
