/*
 * JUnit builds one runner per test class, and each construction calls start, which boots the
 * headless emulator with GameMidlet and returns that MIDlet's class loader; the constructor then
 * loads the test class through it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Starts GameMidlet in MicroEmulator without a display and runs the test class inside the
 * MIDlet's class loader, so that the test sees the same classes as the running game. The game
 * canvas is then hidden behind an empty form: its thread keeps counting frames but no longer
 * paints, and the tests paint the frames themselves (see Game).
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {
    public EmulatorRunner(Class<?> testClass) throws Exception {
        // start runs while the super call's argument is evaluated, and forName loads and
        // initializes the class so the runner drives the MIDlet loader's copy, not the one JUnit
        // passed in.
        super(Class.forName(testClass.getName(), true, start()));
    }

    private static ClassLoader start() throws Exception {
        // Both output folders go on the MIDlet class path so the loader can find the game's
        // classes and the tests'.
        Headless.main(new String[] {"--appclasspath", "target/classes", "--appclasspath", "target/test-classes", "GameMidlet"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Display.getDisplay(midlet).setCurrent(new Form(""));
        Thread.sleep(300);
        // The cast holds only when the emulator loaded the MIDlet with its own MIDletClassLoader.
        MIDletClassLoader loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
        // Classes the runner and the emulator must share with the tests.
        loader.disableClassPreporcessing(org.junit.Test.class);
        loader.disableClassPreporcessing(org.junit.Before.class);
        loader.disableClassPreporcessing(org.junit.runner.RunWith.class);
        loader.disableClassPreporcessing(SmsCenter.class);
        loader.disableClassPreporcessing(MIDletBridge.class);
        return loader;
    }
}
