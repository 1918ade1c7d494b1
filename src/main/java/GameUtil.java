import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers of the game: fixed-point maths, random numbers, the sine table, JAR resources
 * (images, bytes, texts), text layout and the record store.
 */
public final class GameUtil {

    /** round(65536 * sin(deg)) for deg 0..359. */
    public static final int[] sinTable;

    /** Resource reader and text layout. */
    public static Loader loader = new Loader();

    private static final Random random = new Random();

    private static int screenWidth;
    private static int screenHeight;

    // record store: chunks of the record being built, and the record being read
    private static Vector writeChunks;
    private static int writeSlot;
    private static byte[] readData;
    private static int readPos;

    static {
        sinTable = new int[360];
        for (int deg = 0; deg < 360; deg++) {
            sinTable[deg] = (int) Math.floor(65536.0 * Math.sin(Math.toRadians(deg)) + 0.5);
        }
    }

    private GameUtil() {
    }

    // ---------------------------------------------------------------- maths

    /** Pixels to the 8.8 fixed-point offsets drawn through fromFixed. */
    public static int toFixed(int px) {
        return px << 8;
    }

    /** 8.8 fixed point back to pixels. */
    public static int fromFixed(int fx) {
        return fx >> 8;
    }

    /**
     * Moves value by (target - value) >> shift. Returns target once the step rounds to 0, so the
     * value always lands exactly on target.
     */
    public static int approach(int value, int shift, int target) {
        int step = (target - value) >> shift;
        if (step == 0) {
            return target;
        }
        return value + step;
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /** A random number from min to max, both inclusive; min when max is not above min. */
    public static int random(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + random.nextInt(max - min + 1);
    }

    // ---------------------------------------------------------------- resources

    /**
     * Stand-in for the hidden resource names: the array's decimal values joined by "_", e.g.
     * {795046446, 1886283520} gives "795046446_1886283520". No text is recovered. A null array
     * gives "".
     */
    public static String decode(int[] codes) {
        StringBuffer sb = new StringBuffer();
        if (codes != null) {
            for (int i = 0; i < codes.length; i++) {
                if (i > 0) {
                    sb.append('_');
                }
                sb.append(codes[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Loads a JAR image. "/" is added when missing and ".png" when the name has no extension.
     * Returns null when the image is absent or unreadable; OutOfMemoryError goes to the caller.
     */
    public static Image loadImage(String name) {
        if (name == null) {
            return null;
        }
        String path = path(name);
        if (path.lastIndexOf('.') <= path.lastIndexOf('/')) {
            path = path + ".png";
        }
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resamples the source rectangle (sx, sy, sw, sh) to dw x dh, nearest neighbour. alpha keeps
     * the source's transparency; transform and smooth are not used (the callers pass 0 and true).
     */
    public static Image scaleImage(Image src, int sx, int sy, int sw, int sh, int dw, int dh,
            int transform, boolean alpha, boolean smooth) {
        if (dw <= 0 || dh <= 0 || sw <= 0 || sh <= 0) {
            return src;
        }
        int[] row = new int[sw];
        int[] dst = new int[dw * dh];
        int lastY = -1;
        for (int y = 0; y < dh; y++) {
            int srcY = y * sh / dh;
            if (srcY != lastY) {
                src.getRGB(row, 0, sw, sx, sy + srcY, sw, 1);
                lastY = srcY;
            }
            int off = y * dw;
            for (int x = 0; x < dw; x++) {
                dst[off + x] = row[x * sw / dw];
            }
        }
        return Image.createRGBImage(dst, dw, dh, alpha);
    }

    // ---------------------------------------------------------------- frame, screen, text

    /** End-of-frame pause; an interruption is ignored. */
    public static void sleep(long ms) {
        try {
            if (ms > 0) {
                Thread.sleep(ms);
            } else {
                Thread.yield();
            }
        } catch (InterruptedException e) {
        }
    }

    /** Per-frame housekeeping before the key handling; nothing to do. */
    public static void tick() {
    }

    /** Records the canvas size. */
    public static void setScreenSize(Canvas canvas, int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Draws s at (x, y, anchor) clipped to the box (bx, by, bw, bh) inside the caller's clip, then
     * restores the caller's clip. sel is not used.
     */
    public static void drawText(Graphics g, TextFont font, String s, int bx, int by, int bw,
            int bh, boolean sel, int x, int y, int anchor) {
        if (font == null || s == null) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(bx, by, bw, bh);
        font.drawString(g, s, x, y, anchor);
        g.setClip(cx, cy, cw, ch);
    }

    // ---------------------------------------------------------------- record store

    /**
     * Opens store name and loads record slot for reading. False when the store or the record is
     * absent or empty.
     */
    public static boolean openStore(String name, int slot) {
        closeStore();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getRecord(slot + 1);
            if (data == null || data.length == 0) {
                return false;
            }
            readData = data;
            readPos = 0;
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(rs);
        }
    }

    public static boolean readBoolean() {
        return readByte() != 0;
    }

    /** Reads a boolean array chunk as n values: padded with false, extra values dropped. */
    public static boolean[] readBooleans(int n) {
        boolean[] values = new boolean[n < 0 ? 0 : n];
        int count = readShort();
        for (int i = 0; i < count; i++) {
            boolean v = readByte() != 0;
            if (i < values.length) {
                values[i] = v;
            }
        }
        return values;
    }

    /** Reads n ints (intToBytes writes one) and returns the first; 0 past the end. */
    public static int readInt(int n) {
        int value = readInt32();
        for (int i = 1; i < n; i++) {
            readInt32();
        }
        return value;
    }

    /** Reads an int array chunk as n values: padded with 0, extra values dropped. */
    public static int[] readInts(int n) {
        int[] values = new int[n < 0 ? 0 : n];
        int count = readShort();
        for (int i = 0; i < count; i++) {
            int v = readInt32();
            if (i < values.length) {
                values[i] = v;
            }
        }
        return values;
    }

    /** Drops the read and write buffers. */
    public static void closeStore() {
        readData = null;
        readPos = 0;
        writeChunks = null;
    }

    public static boolean storeExists(String name) {
        String[] names = RecordStore.listRecordStores();
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /** Leaves store name existing and empty. */
    public static void clearStore(String name) {
        deleteStore(name);
        try {
            close(RecordStore.openRecordStore(name, true));
        } catch (Exception e) {
        }
    }

    /** Starts building record slot from chunks. */
    public static void beginWrite(int slot) {
        writeChunks = new Vector();
        writeSlot = slot;
    }

    public static void append(byte[] chunk) {
        if (writeChunks != null && chunk != null) {
            writeChunks.addElement(chunk);
        }
    }

    /**
     * Writes the record built since beginWrite to store name. The chunks are written last one
     * first, so the readers get them back in reverse append order.
     */
    public static void commitStore(String name) {
        if (writeChunks == null) {
            return;
        }
        int size = 0;
        for (int i = 0; i < writeChunks.size(); i++) {
            size += ((byte[]) writeChunks.elementAt(i)).length;
        }
        byte[] data = new byte[size];
        int off = 0;
        for (int i = writeChunks.size() - 1; i >= 0; i--) {
            byte[] chunk = (byte[]) writeChunks.elementAt(i);
            System.arraycopy(chunk, 0, data, off, chunk.length);
            off += chunk.length;
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            int id = writeSlot + 1;
            try {
                rs.setRecord(id, data, 0, data.length);
            } catch (InvalidRecordIDException e) {
                while (rs.getNextRecordID() < id) {
                    rs.addRecord(null, 0, 0);
                }
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    /** Writes the pending record to store name and closes. */
    public static void save(String name) {
        commitStore(name);
        closeStore();
    }

    public static byte[] booleanToBytes(boolean value) {
        return new byte[] {(byte) (value ? 1 : 0)};
    }

    /** A 2-byte count and one byte per value; null is count 0. */
    public static byte[] booleansToBytes(boolean[] values) {
        int n = values == null ? 0 : values.length;
        byte[] data = new byte[2 + n];
        putShort(data, 0, n);
        for (int i = 0; i < n; i++) {
            data[2 + i] = (byte) (values[i] ? 1 : 0);
        }
        return data;
    }

    public static byte[] intToBytes(int value) {
        byte[] data = new byte[4];
        putInt(data, 0, value);
        return data;
    }

    /** A 2-byte count and four bytes per value; null is count 0. */
    public static byte[] intsToBytes(int[] values) {
        int n = values == null ? 0 : values.length;
        byte[] data = new byte[2 + 4 * n];
        putShort(data, 0, n);
        for (int i = 0; i < n; i++) {
            putInt(data, 2 + 4 * i, values[i]);
        }
        return data;
    }

    // ---------------------------------------------------------------- private

    private static String path(String name) {
        return name.startsWith("/") ? name : "/" + name;
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    private static int readByte() {
        if (readData == null || readPos >= readData.length) {
            return 0;
        }
        return readData[readPos++];
    }

    private static int readShort() {
        return (readByte() & 0xff) << 8 | (readByte() & 0xff);
    }

    private static int readInt32() {
        return readByte() << 24 | (readByte() & 0xff) << 16 | (readByte() & 0xff) << 8
                | (readByte() & 0xff);
    }

    private static void putShort(byte[] data, int off, int value) {
        data[off] = (byte) (value >> 8);
        data[off + 1] = (byte) value;
    }

    private static void putInt(byte[] data, int off, int value) {
        data[off] = (byte) (value >> 24);
        data[off + 1] = (byte) (value >> 16);
        data[off + 2] = (byte) (value >> 8);
        data[off + 3] = (byte) value;
    }

    private static byte[] readResource(String name, int len) {
        InputStream in = GameUtil.class.getResourceAsStream(path(name));
        if (in == null) {
            return null;
        }
        try {
            if (len >= 0) {
                byte[] data = new byte[len];
                int off = 0;
                while (off < len) {
                    int n = in.read(data, off, len - off);
                    if (n < 0) {
                        break;
                    }
                    off += n;
                }
                return data;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** UTF-8 text without a leading byte order mark. */
    private static String utf8(byte[] data) {
        String s;
        try {
            s = new String(data, "UTF-8");
        } catch (Exception e) {
            s = new String(data);
        }
        if (s.length() > 0 && s.charAt(0) == '\uFEFF') {
            s = s.substring(1);
        }
        return s;
    }

    /**
     * The lines of UTF-8 text: a CR before each LF is dropped, and a line end at the very end adds
     * no line.
     */
    static Vector lines(byte[] data) {
        String s = utf8(data);
        Vector lines = new Vector();
        int start = 0;
        int len = s.length();
        while (start < len) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = len;
            }
            String line = s.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            lines.addElement(line);
            start = end + 1;
        }
        return lines;
    }

    /** Reads JAR resources and lays out text. */
    public static final class Loader {

        /** The whole resource (len -1) or its first len bytes; null when absent. */
        public byte[] readBytes(String name, int len) {
            return readResource(name, len);
        }

        /** Size of the resource in bytes; 0 when absent. Never throws. */
        public int sizeOf(String name) {
            InputStream in = null;
            try {
                in = GameUtil.class.getResourceAsStream(path(name));
                if (in == null) {
                    return 0;
                }
                byte[] buf = new byte[512];
                int size = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    size += n;
                }
                return size;
            } catch (Exception e) {
                return 0;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        /**
         * Word-wraps text to width pixels with font. A line break ("\r\n") is a hard break and
         * empty lines are kept; a word wider than width is split. flag is not used.
         */
        public String[] wrap(String text, TextFont font, int width, boolean flag) {
            Vector lines = new Vector();
            if (text != null) {
                int start = 0;
                int len = text.length();
                while (start <= len) {
                    int end = text.indexOf('\n', start);
                    if (end < 0) {
                        end = len;
                    }
                    wrapParagraph(text.substring(start, end), font, width, lines);
                    start = end + 1;
                }
            }
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        }

        private void wrapParagraph(String para, TextFont font, int width, Vector lines) {
            if (para.indexOf('\r') >= 0) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < para.length(); i++) {
                    if (para.charAt(i) != '\r') {
                        sb.append(para.charAt(i));
                    }
                }
                para = sb.toString();
            }
            String line = "";
            int i = 0;
            int n = para.length();
            while (i < n) {
                int sp = para.indexOf(' ', i);
                if (sp < 0) {
                    sp = n;
                }
                String word = para.substring(i, sp);
                String joined = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && font.stringWidth(joined) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                // a word wider than the line is split where it overflows
                while (line.length() > 1 && font.stringWidth(line) > width) {
                    int k = line.length() - 1;
                    while (k > 1 && font.stringWidth(line.substring(0, k)) > width) {
                        k--;
                    }
                    lines.addElement(line.substring(0, k));
                    line = line.substring(k);
                }
                i = sp + 1;
            }
            lines.addElement(line);
        }

        /**
         * The text of resource "/" + key + ".txt"; each line end becomes "\r\n", line ends at the
         * end are dropped. Null when absent.
         */
        public String getString(String key) {
            byte[] data = readResource(key + ".txt", -1);
            if (data == null) {
                return null;
            }
            String s = utf8(data);
            int end = s.length();
            while (end > 0 && (s.charAt(end - 1) == '\n' || s.charAt(end - 1) == '\r')) {
                end--;
            }
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < end; i++) {
                char c = s.charAt(i);
                if (c == '\n') {
                    sb.append("\r\n");
                } else if (c != '\r') {
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        /**
         * The text table in resource "/" + name: one entry per line, a line holding only "#"
         * starts the next table, "\n" (backslash, n) in an entry is a line break. Null when
         * absent.
         */
        public String[][] readStrings(String name) {
            byte[] data = readResource(name, -1);
            if (data == null) {
                return null;
            }
            Vector lines = lines(data);
            Vector tables = new Vector();
            Vector table = new Vector();
            tables.addElement(table);
            for (int i = 0; i < lines.size(); i++) {
                String line = (String) lines.elementAt(i);
                if (line.equals("#")) {
                    table = new Vector();
                    tables.addElement(table);
                } else {
                    table.addElement(unescape(line));
                }
            }
            String[][] result = new String[tables.size()][];
            for (int t = 0; t < result.length; t++) {
                Vector v = (Vector) tables.elementAt(t);
                result[t] = new String[v.size()];
                v.copyInto(result[t]);
            }
            return result;
        }

        private static String unescape(String line) {
            int i = line.indexOf("\\n");
            if (i < 0) {
                return line;
            }
            StringBuffer sb = new StringBuffer();
            int start = 0;
            while (i >= 0) {
                sb.append(line.substring(start, i)).append("\r\n");
                start = i + 2;
                i = line.indexOf("\\n", start);
            }
            sb.append(line.substring(start));
            return sb.toString();
        }
    }
}
