// A plain stand-in for an outside service that is not available: every member gives the code's own "service off" answer.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the outside service: it takes nothing over and answers "off" everywhere.
 */
public final class Engine {

    private Engine() {
    }

    public static void init(Canvas canvas, TextFont font) {
    }

    public static boolean checkEnabled(boolean current) {
        return false;
    }

    public static boolean isExitRequested() {
        return false;
    }

    public static boolean update(boolean inMainMenu) {
        return false;
    }

    public static boolean isPaused() {
        return false;
    }

    public static boolean isBusy() {
        return false;
    }

    public static boolean drawOverlay(Graphics g) {
        return false;
    }

    public static boolean onKeyPressed(int keyCode) {
        return false;
    }

    public static boolean onKeyReleased() {
        return false;
    }

    public static boolean hasExtraItem() {
        return false;
    }

    public static void halt() {
    }
}
