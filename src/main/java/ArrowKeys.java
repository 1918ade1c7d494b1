import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A small modal message layer: while a message is shown it replaces the frame, and the next key
 * closes it.
 */
public final class ArrowKeys {

    /** The layer's own texts; [9][0] prefixes an address that could not be opened. */
    public static String[][] messages = {
        {}, {}, {}, {}, {}, {}, {}, {}, {},
        {"Open: "}
    };

    private static Canvas canvas;
    private static TextFont font;
    private static int top;
    private static int height;
    private static Object listener;
    private static Image background;

    private static boolean shown;
    private static boolean closing;
    private static String title;
    private static String text;
    private static String[] lines;

    private ArrowKeys() {
    }

    public static void init(Canvas c, TextFont f) {
        canvas = c;
        font = f;
    }

    /** Shows a message (title may be null) until the next key. */
    public static void showMessage(String messageTitle, String messageText) {
        title = messageTitle;
        text = messageText;
        lines = null;
        shown = true;
        if (canvas != null) {
            canvas.repaint();
        }
    }

    /** Draws the message; false when none is shown. */
    public static boolean drawOverlay(Graphics g) {
        if (!shown) {
            return false;
        }
        int w = canvas != null ? canvas.getWidth() : g.getClipWidth();
        int h = height > 0 ? height : (canvas != null ? canvas.getHeight() : g.getClipHeight());
        g.setColor(0xffffff);
        g.fillRect(0, top, w, h);
        if (background != null) {
            g.drawImage(background, w >> 1, top + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
        if (font == null) {
            return true;
        }
        if (lines == null) {
            String all = title == null ? text : title + "\r\n\r\n" + text;
            lines = GameUtil.loader.wrap(all, font, w - (w >> 3), true);
        }
        int step = font.getHeight() + font.spacing;
        int y = top + ((h - step * lines.length) >> 1);
        for (int i = 0; i < lines.length; i++) {
            font.drawString(g, lines[i], w >> 1, y, Graphics.HCENTER | Graphics.TOP);
            y += step;
        }
        return true;
    }

    /** A key closes the message; true when it was consumed. */
    public static boolean onKeyPressed(int keyCode) {
        if (!shown) {
            return false;
        }
        shown = false;
        closing = true;
        lines = null;
        return true;
    }

    /** The release of the closing key is consumed too. */
    public static boolean onKeyReleased() {
        if (!closing) {
            return false;
        }
        closing = false;
        return true;
    }

    /** The band the message is drawn in. */
    public static void setBounds(int bandTop, int bandHeight) {
        top = bandTop;
        height = bandHeight;
    }

    public static void setListener(Object l) {
        listener = l;
    }

    public static void setBackground(Image image) {
        background = image;
    }
}
