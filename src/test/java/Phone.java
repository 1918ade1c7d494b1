import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet in MicroEmulator without a window, the way the phone starts it, and
 * presses its keys. Each test class runs in a JVM of its own (see the surefire settings).
 */
final class Phone {
    /** Exceptions that ended a thread of the game or of the phone. */
    static final Vector<Throwable> errors = new Vector<Throwable>();
    static GameScreen screen;

    static void start() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> errors.add(e));
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "NET_Lizard"});
        waitFor(() -> Display.getDisplay(NET_Lizard.instance).getCurrent() != null, 10000);
        screen = (GameScreen) Display.getDisplay(NET_Lizard.instance).getCurrent();
    }

    /** Waits up to the given time for the condition; false when it never held. */
    static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pause(20);
        }
        return true;
    }

    /** Starts the game and answers the sound question, if asked, with sound off. */
    static void startToTitleMenu() {
        start();
        waitFor(() -> GameScreen.gameState == 3 || GameScreen.gameState == 1 && GameScreen.mainMenuActive, 30000);
        if (GameScreen.gameState == 3) {
            press(-7);
        }
        waitFor(() -> GameScreen.gameState == 1 && GameScreen.mainMenuActive && GameScreen.actionTable != null, 10000);
        // The menu loop takes keys from its first pass on.
        pause(300);
    }

    /**
     * Presses the key while the screen stays open, up to five times, and waits for the condition.
     * A text screen or the end-of-level dialog drops a key pressed before its loop starts, so the
     * key is pressed again, as a player would.
     */
    static boolean pressWhile(BooleanSupplier open, int key, BooleanSupplier then) {
        for (int i = 0; i < 5; i++) {
            if (open.getAsBoolean()) {
                press(key);
            }
            if (waitFor(then, 2000)) {
                return true;
            }
        }
        return false;
    }

    /** Closes a text screen (state 10) with fire and waits for the condition. */
    static boolean closeText(BooleanSupplier then) {
        return pressWhile(() -> GameScreen.gameState == 10, -5, then);
    }

    /** Closes the end-of-level dialog with the key. */
    static boolean closeDialog(int key) {
        return pressWhile(() -> GameScreen.endDialogActive, key, () -> !GameScreen.endDialogActive);
    }

    /** A key press and release, with the game given time to act on it. */
    static void press(int key) {
        screen.keyPressed(key);
        pause(120);
        screen.keyReleased(key);
        pause(120);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /** A field that the game keeps private, read as the test needs it. */
    static Object get(Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : screen);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object get(String name) {
        return get(GameScreen.class, name);
    }

    /** One of the game's private methods, run as the game itself runs it. */
    static Object call(String name, Object... args) {
        try {
            for (Method m : GameScreen.class.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : screen, args);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError(name);
    }
}
