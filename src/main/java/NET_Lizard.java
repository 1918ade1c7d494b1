import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game screen on the first start and shows it again on later ones.
 */
public class NET_Lizard extends MIDlet {

    /** The running MIDlet. */
    public static NET_Lizard instance;

    private static boolean exiting;
    private static boolean failed;

    private GameScreen canvas;

    public NET_Lizard() {
        instance = this;
    }

    protected void startApp() {
        instance = this;
        if (canvas == null) {
            canvas = new GameScreen();
            // Showing the canvas may already start the thread through showNotify; a second start
            // throws, and the thread runs either way.
            try {
                canvas.startGame();
            } catch (IllegalThreadStateException e) {
            }
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        exiting = true;
    }

    /** Marks the MIDlet as exiting and ends it. */
    public static void quit() {
        exiting = true;
        if (instance != null) {
            instance.notifyDestroyed();
        }
    }

    /** True after quit or destroyApp. */
    public static boolean isExiting() {
        return exiting;
    }

    /** Records that loading failed; the caller stops by itself. */
    public static void abort() {
        failed = true;
    }
}
