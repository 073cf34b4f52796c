/*
 * Runs MicroEmulator's default device inside the test JVM with no window. setUp builds the input,
 * font and display services once and hands them to the emulator through an EmulatorContext, and
 * repaints draw into an off-screen image. start launches a BattleShips and takes it to the title.
 * The other helpers wait for a screen or a private field, choose menu items, press keys and read
 * fields or call methods by reflection. Each wait polls with sleeps and throws an AssertionError
 * when time runs out.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator's default device set up in-process without a
 * window, a started BattleShips, and reflection on the games' private state.
 */
final class Phone {

    /**
     * Lets setUp run only once per JVM, however many games the tests start.
     */
    private static boolean ready = false;

    static synchronized void setUp() {
        if (ready)
            return;
        final J2SEInputMethod inputMethod = new J2SEInputMethod();
        final J2SEFontManager fontManager = new J2SEFontManager();
        // A one-element array lets the anonymous classes below reach the display, which is created
        // after them and filled before Common is set up.
        final J2SEDeviceDisplay[] deviceDisplay = new J2SEDeviceDisplay[1];
        // The 176 by 220 image that every repaint draws into.
        final BufferedImage pixels = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB);
        // paints each repaint request, as the emulator's window would
        final DisplayComponent screen = new DisplayComponent() {
            public void addDisplayRepaintListener(DisplayRepaintListener l) { }
            public void removeDisplayRepaintListener(DisplayRepaintListener l) { }
            public MutableImage getDisplayImage() { return null; }
            // Paints the requested area at once on the caller's thread, so the game's paint code
            // runs during tests.
            public void repaintRequest(int x, int y, int w, int h) {
                deviceDisplay[0].paintDisplayable(pixels.getGraphics(), x, y, w, h);
            }
        };
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay[0]; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Resources such as images and scenarios come from the test classpath.
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        deviceDisplay[0] = new J2SEDeviceDisplay(context);
        // The rms option is given as memory, and the default device is loaded from MicroEmulator's
        // device description.
        new Common(context).initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory"})),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        ready = true;
    }

    /** Starts the MIDlet and takes it through the splash and loading screens to the title. */
    static BattleShips start() {
        setUp();
        BattleShips game = new BattleShips();
        MIDletBridge.setCurrentMIDlet(game); // as the emulator does for the MIDlet it runs
        game.startApp();
        ((SplashScreen) waitFor(game, SplashScreen.class)).keyPressed('5');
        waitFor(game, BoardCanvas.class);
        return game;
    }

    static Displayable current(BattleShips game) {
        return Display.getDisplay(game).getCurrent();
    }

    static Displayable waitFor(BattleShips game, Class screen) {
        // Polls up to 200 times every 50 ms, about 10 s.
        for (int i = 0; i < 200 && !screen.isInstance(current(game)); i++)
            sleep(50);
        if (!screen.isInstance(current(game)))
            throw new AssertionError("waited for " + screen + ", showing " + current(game));
        return current(game);
    }

    /** Picks a menu item by its label, as the phone's select key does. */
    static void choose(BattleShips game, String label) {
        // Retries for about 4 s (200 × 20 ms) until a list with the label is shown, since the last
        // choice may still be changing screens. The item is selected, then commandAction gets
        // SELECT_COMMAND, as an implicit list's select key sends.
        for (int wait = 0; wait < 200; wait++) {
            if (current(game) instanceof List) {
                List menu = (List) current(game);
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getString(i).equals(label)) {
                        menu.setSelectedIndex(i, true);
                        game.commandAction(List.SELECT_COMMAND, menu);
                        return;
                    }
                }
            }
            sleep(20);
        }
        throw new AssertionError("no menu item " + label);
    }

    /** Waits until the int field reaches the value (the game's threads move it on). */
    static void waitForInt(Object o, String name, int value, long millis) {
        // Checks against a deadline rather than counting sleeps.
        long end = System.currentTimeMillis() + millis;
        while (getInt(o, name) != value && System.currentTimeMillis() < end)
            sleep(20);
        // Checked once more after the deadline, so a value reached at the last moment still
        // passes.
        if (getInt(o, name) != value)
            throw new AssertionError(name + " is " + getInt(o, name) + ", waited for " + value);
    }

    /** A key pressed and let go. */
    static void press(javax.microedition.lcdui.Canvas canvas, int key) {
        // BattleCanvas gets a press and a release; HelpCanvas is sent only the press.
        if (canvas instanceof BattleCanvas) {
            ((BattleCanvas) canvas).keyPressed(key);
            ((BattleCanvas) canvas).keyReleased(key);
        } else {
            ((HelpCanvas) canvas).keyPressed(key);
        }
    }

    /** Moves the battle's cursor one cell at a time, waiting for each step. */
    static void moveCursor(BattleCanvas battle, int rows, int cols) {
        // For rows -2 and cols 3 there are 5 steps: two '2' presses, then three '6'. Each step
        // waits for moveStage to return to 0 before the next press.
        int steps = Math.abs(rows) + Math.abs(cols);
        for (int i = 0; i < steps; i++) {
            if (i < Math.abs(rows))
                press(battle, rows > 0 ? '8' : '2');
            else
                press(battle, cols > 0 ? '6' : '4');
            waitForInt(battle, "moveStage", 0, 2000);
        }
    }

    /**
     * Finds only fields declared on the object's own class, private or not, not inherited ones.
     * Any failure is rethrown as a RuntimeException.
     */
    static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Expects an int field, which reflection returns boxed as an Integer.
     */
    static int getInt(Object o, String name) {
        return ((Integer) get(o, name)).intValue();
    }

    /**
     * Calls a method that takes no arguments. An exception thrown by the method itself is wrapped
     * directly, not as InvocationTargetException.
     */
    static Object call(Object o, String name) {
        try {
            Method m = o.getClass().getDeclaredMethod(name, new Class[0]);
            m.setAccessible(true);
            return m.invoke(o, new Object[0]);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An interrupt only ends the sleep early.
     */
    static void sleep(long millis) {
        try { Thread.sleep(millis); } catch (InterruptedException e) { }
    }
}
