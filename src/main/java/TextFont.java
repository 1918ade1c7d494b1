import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font: one row of glyphs of equal height in image "/fnt" + image + ".png", their
 * characters and widths in the text resource "/fnt" + data + ".dat": a first line "height
 * spacing charSpacing padding spaceWidth", then one line "width character" a glyph, in strip order.
 */
public final class TextFont {

    /** The glyph strip; may be dropped (null) and reloaded by the game to save memory. */
    public Image glyphImage;
    /** The characters of the strip, in strip order (a String); null when the data failed. */
    public Object glyphData;
    /** Extra gap between lines. */
    public int spacing;
    /** Extra advance after each glyph but the last; may be negative. */
    public int charSpacing;
    /** Empty rows at the bottom of the glyphs. */
    public int padding;

    private int height;
    private int spaceWidth;
    private int[] glyphX;
    private int[] glyphWidth;

    private TextFont() {
    }

    /**
     * Loads font image "fnt" + image and glyph data "fnt" + data. Never null: on failure
     * glyphImage or glyphData stays null.
     */
    public static TextFont load(String image, String data) {
        TextFont font = new TextFont();
        try {
            font.readData(GameUtil.loader.readBytes("/fnt" + data + ".dat", -1));
        } catch (Exception e) {
            font.glyphData = null;
        }
        font.glyphImage = GameUtil.loadImage("fnt" + image);
        return font;
    }

    private void readData(byte[] bytes) throws Exception {
        if (bytes == null) {
            return;
        }
        Vector all = GameUtil.lines(bytes);
        Vector lines = new Vector();
        for (int i = 0; i < all.size(); i++) {
            if (((String) all.elementAt(i)).length() > 0) {
                lines.addElement(all.elementAt(i));
            }
        }

        // header: height spacing charSpacing padding spaceWidth
        int[] header = new int[5];
        String head = ((String) lines.elementAt(0)).trim();
        for (int i = 0; i < 5; i++) {
            int sp = head.indexOf(' ');
            String num = sp < 0 ? head : head.substring(0, sp);
            header[i] = Integer.parseInt(num.trim());
            head = sp < 0 ? "" : head.substring(sp + 1).trim();
        }
        height = header[0];
        spacing = header[1];
        charSpacing = header[2];
        padding = header[3];
        spaceWidth = header[4];

        // glyphs: "width char", laid side by side in the strip
        int count = lines.size() - 1;
        StringBuffer chars = new StringBuffer();
        glyphX = new int[count];
        glyphWidth = new int[count];
        int x = 0;
        for (int i = 0; i < count; i++) {
            String line = (String) lines.elementAt(i + 1);
            int sp = line.indexOf(' ');
            glyphWidth[i] = Integer.parseInt(line.substring(0, sp));
            glyphX[i] = x;
            x += glyphWidth[i];
            chars.append(line.charAt(sp + 1));
        }
        glyphData = chars.toString();
    }

    /** Line height in pixels. */
    public int getHeight() {
        return height;
    }

    /** Width of s in pixels, with charSpacing between the glyphs. */
    public int stringWidth(String s) {
        if (s == null || s.length() == 0) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            width += charWidth(s.charAt(i));
        }
        return width + charSpacing * (s.length() - 1);
    }

    /**
     * Draws s anchored as Graphics does (HCENTER, VCENTER, LEFT, RIGHT, TOP, BOTTOM; BASELINE is
     * taken as BOTTOM). The caller's clip is restored afterwards.
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s == null || s.length() == 0) {
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= height;
        }
        Image image = glyphImage;
        String chars = (String) glyphData;
        if (image == null || chars == null) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        for (int i = 0; i < s.length(); i++) {
            int k = chars.indexOf(s.charAt(i));
            if (k >= 0) {
                g.setClip(clipX, clipY, clipW, clipH);
                g.clipRect(x, y, glyphWidth[k], height);
                g.drawImage(image, x - glyphX[k], y, Graphics.TOP | Graphics.LEFT);
                x += glyphWidth[k];
            } else {
                x += spaceWidth;
            }
            x += charSpacing;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private int charWidth(char c) {
        String chars = (String) glyphData;
        int k = chars == null ? -1 : chars.indexOf(c);
        return k >= 0 ? glyphWidth[k] : spaceWidth;
    }
}
