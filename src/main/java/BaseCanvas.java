import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full-screen canvas base: translucent fills and the key-code translation.
 */
public abstract class BaseCanvas extends Canvas {

    /** The canvas whose game actions translate the keys. */
    private static Canvas canvas;

    protected BaseCanvas() {
        setFullScreenMode(true);
        canvas = this;
    }

    /**
     * Blends colour rgb over the rectangle at alpha 0..255 (drawRGB with alpha), inside the
     * current clip.
     */
    public static void fillAlpha(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
        if (alpha <= 0) {
            return;
        }
        // intersect with the clip
        int cx = g.getClipX();
        int cy = g.getClipY();
        int x2 = Math.min(x + w, cx + g.getClipWidth());
        int y2 = Math.min(y + h, cy + g.getClipHeight());
        x = Math.max(x, cx);
        y = Math.max(y, cy);
        w = x2 - x;
        h = y2 - y;
        if (w <= 0 || h <= 0) {
            return;
        }
        if (alpha > 255) {
            alpha = 255;
        }
        int rows = 4096 / w;
        if (rows < 1) {
            rows = 1;
        }
        if (rows > h) {
            rows = h;
        }
        int[] buf = new int[w * rows];
        int argb = alpha << 24 | rgb & 0xffffff;
        for (int i = 0; i < buf.length; i++) {
            buf[i] = argb;
        }
        for (int row = 0; row < h; row += rows) {
            int n = Math.min(rows, h - row);
            g.drawRGB(buf, 0, w, x, y + row, w, n, true);
        }
    }

    /**
     * The phone's key code to the game's: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 left
     * soft, -7 right soft; digits (48-57), '#' (35) and '*' (42) stay. Other keys go through the
     * canvas game actions; a key with none is returned unchanged.
     */
    public static int translateKey(int raw) {
        if (raw >= 48 && raw <= 57 || raw == 35 || raw == 42 || raw == -6 || raw == -7) {
            return raw;
        }
        if (canvas == null) {
            return raw;
        }
        switch (canvas.getGameAction(raw)) {
            case UP:
                return -1;
            case DOWN:
                return -2;
            case LEFT:
                return -3;
            case RIGHT:
                return -4;
            case FIRE:
                return -5;
            default:
                return raw;
        }
    }
}
