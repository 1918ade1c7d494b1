import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Sound (MMAPI) and vibration. Sound n is the first existing of a few JAR files, a name as
 * given at play or effect, tried with .mid, .amr, .mp3 and .wav in that order; absent files are
 * skipped and every error is swallowed.
 */
public final class SoundPlayer {

    /** The opened player; null until open. */
    public static SoundPlayer player;
    /** Players already created, by file name (a Hashtable); null until load. */
    public static Object soundData;
    /** Volume 0..100. */
    public static int soundSetting = Settings.defaultVolume;
    /** Id of the sound started last; -1 when none. */
    public static int currentSound = -1;

    private static final String[] EXTENSIONS = {".mid", ".amr", ".mp3", ".wav"};
    private static final String[] TYPES = {"audio/midi", "audio/amr", "audio/mpeg", "audio/x-wav"};

    private static MIDlet midlet;
    private static Player current;
    private static boolean interrupted;

    private SoundPlayer() {
    }

    /** Creates the player; the MIDlet is kept for vibration. */
    public static void open(MIDlet m) {
        midlet = m;
        if (player == null) {
            player = new SoundPlayer();
        }
    }

    /** Prepares the players of the effect files "/0", "/1", ... that exist. */
    public static void load() {
        if (soundData == null) {
            soundData = new Hashtable();
        }
        for (int i = 0; find("/" + i) >= 0; i++) {
            getPlayer("/" + i);
        }
    }

    /** Plays game sound n: "/mm" + n, else "/" + n, else "/mm" (each + extension). */
    public static void playMusic(int n) {
        if (!play("/mm" + n, n) && !play("/" + n, n)) {
            play("/mm", n);
        }
    }

    /** Plays short effect n: "/" + n, else "/mm" + n. */
    public static void playSound(int n) {
        if (!play("/" + n, n)) {
            play("/mm" + n, n);
        }
    }

    /** Applies soundSetting (0..100) as the volume; 0 stops the sound. */
    public static void applySetting() {
        if (soundSetting <= 0) {
            stopAll();
        } else {
            setVolume(current);
        }
    }

    /** Resumes the sound that stopAll interrupted. */
    public static void startAll() {
        try {
            if (interrupted && current != null && soundSetting > 0) {
                current.start();
            }
        } catch (Exception e) {
        }
        interrupted = false;
    }

    /** Stops every player. */
    public static void stopAll() {
        try {
            if (current != null) {
                if (current.getState() == Player.STARTED) {
                    interrupted = true;
                }
                current.stop();
            }
            if (soundData != null) {
                Enumeration e = ((Hashtable) soundData).elements();
                while (e.hasMoreElements()) {
                    ((Player) e.nextElement()).stop();
                }
            }
        } catch (Exception e) {
        }
        currentSound = -1;
    }

    /** Vibrates for ms milliseconds. */
    public static void pulse(int ms) {
        try {
            if (midlet != null) {
                Display.getDisplay(midlet).vibrate(ms);
            }
        } catch (Exception e) {
        }
    }

    public static void stopPulse() {
        pulse(0);
    }

    /** Plays the first existing file base + extension; false when none exists. */
    private static boolean play(String base, int id) {
        if (soundSetting <= 0) {
            return false;
        }
        int k = find(base);
        if (k < 0) {
            return false;
        }
        try {
            Player p = getPlayer(base + EXTENSIONS[k]);
            if (p == null) {
                return false;
            }
            if (current != null && current != p) {
                current.stop();
            }
            current = p;
            currentSound = id;
            interrupted = false;
            setVolume(p);
            p.setMediaTime(0);
            p.start();
        } catch (Exception e) {
        }
        return true;
    }

    /** Index in EXTENSIONS of the first existing file base + extension, or -1. */
    private static int find(String base) {
        for (int k = 0; k < EXTENSIONS.length; k++) {
            InputStream in = SoundPlayer.class.getResourceAsStream(base + EXTENSIONS[k]);
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
                return k;
            }
        }
        return -1;
    }

    private static Player getPlayer(String name) {
        Hashtable cache = (Hashtable) soundData;
        if (cache == null) {
            cache = new Hashtable();
            soundData = cache;
        }
        Player p = (Player) cache.get(name);
        if (p != null) {
            return p;
        }
        try {
            String type = TYPES[0];
            for (int k = 0; k < EXTENSIONS.length; k++) {
                if (name.endsWith(EXTENSIONS[k])) {
                    type = TYPES[k];
                }
            }
            InputStream in = SoundPlayer.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            p = Manager.createPlayer(in, type);
            p.realize();
            p.prefetch();
            cache.put(name, p);
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    private static void setVolume(Player p) {
        try {
            if (p != null) {
                Control c = p.getControl("VolumeControl");
                if (c != null) {
                    ((VolumeControl) c).setLevel(soundSetting);
                }
            }
        } catch (Exception e) {
        }
    }
}
