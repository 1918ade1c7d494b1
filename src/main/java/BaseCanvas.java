import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's full-screen canvas base: translucent fills and the key-code translation.
 */
public abstract class BaseCanvas extends Canvas {

    /** The canvas whose game actions translate the keys. */
    private static Canvas canvas;

    /** Side of the translucent tile used by fillAlpha, its colour and the tile itself. */
    private static final int TILE = 64;
    private static int fillColor;
    private static Image fillTile;

    protected BaseCanvas() {
        setFullScreenMode(true);
        canvas = this;
    }

    /**
     * Blends colour rgb over the rectangle at alpha 0..255, inside the current clip. The colour is
     * drawn as a translucent RGB image, tiled: MicroEmulator's drawRGB(..., true) replaces the
     * pixels instead of blending them, while drawImage blends on every MIDP 2.0 device.
     */
    public static void fillAlpha(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
        if (alpha <= 0 || w <= 0 || h <= 0) {
            return;
        }
        if (alpha > 255) {
            alpha = 255;
        }
        int argb = alpha << 24 | rgb & 0xffffff;
        Image tile;
        synchronized (BaseCanvas.class) {
            if (fillTile == null || fillColor != argb) {
                int[] buf = new int[TILE * TILE];
                for (int i = 0; i < buf.length; i++) {
                    buf[i] = argb;
                }
                fillTile = Image.createRGBImage(buf, TILE, TILE, true);
                fillColor = argb;
            }
            tile = fillTile;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += TILE) {
            for (int tx = x; tx < x + w; tx += TILE) {
                g.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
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
