import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * The web-site row (the JAD gives a SiteURL), the turned-screen notice, and a new game from the
 * options while a continue store exists.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SiteAndNewGameTest {

    private static final Vector<String> messages = new Vector<String>();

    @Test
    public void a_siteRowOpensTheAddress() throws Exception {
        File jad = File.createTempFile("dots", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-1: Dots, , NET_Lizard\nSiteURL: http://example.invalid/dots\n");
        }
        Message.addListener((level, title, text, e) -> messages.add(text));
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> Phone.errors.add(e));
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "NET_Lizard",
            "--propertiesjad", jad.getPath()});
        assertTrue(Phone.waitFor(() -> Display.getDisplay(NET_Lizard.instance).getCurrent() != null, 10000));
        Phone.screen = (GameScreen) Display.getDisplay(NET_Lizard.instance).getCurrent();
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 3, 30000));
        // A continue store exists before the title menu is built (as after "save and exit").
        Phone.call("saveState", (byte) 3);
        Phone.press(-7);
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 1 && GameScreen.actionTable != null, 10000));

        // Row 28 follows "play" on the root.
        assertEquals(28, GameScreen.actionTable[0][5]);
        Phone.press(-4);
        Phone.press(-5);
        assertTrue(Phone.waitFor(() -> messages.toString().contains("http://example.invalid/dots"), 3000));
        // When the phone refuses the request, the address is shown in a message.
        NET_Lizard keep = NET_Lizard.instance;
        NET_Lizard.instance = null;
        Phone.press(-5);
        NET_Lizard.instance = keep;
        assertTrue((Boolean) Phone.get(ArrowKeys.class, "shown"));
        Phone.press(-5);
        assertFalse((Boolean) Phone.get(ArrowKeys.class, "shown"));
        assertEquals(1, GameScreen.gameState);
    }

    @Test
    public void b_turnedScreenShowsTheNotice() throws Exception {
        // The game was laid out for the other orientation: the notice covers every frame, and
        // the game goes on underneath; turned back, the menu is drawn again.
        Field w = GameScreen.class.getDeclaredField("screenWidth");
        Field h = GameScreen.class.getDeclaredField("screenHeight");
        w.setAccessible(true);
        h.setAccessible(true);
        int width = w.getInt(null);
        int height = h.getInt(null);
        w.setInt(null, height);
        h.setInt(null, width);
        int ticks = GameScreen.animTick;
        Phone.pause(500);
        assertNotNull(Phone.screen.wrappedLines);
        assertTrue(GameScreen.animTick > ticks);
        w.setInt(null, width);
        h.setInt(null, height);
        Phone.pause(300);
        assertEquals(1, GameScreen.gameState);
    }

    @Test
    public void c_newGameWipesProgressAndOpensLevelSelect() throws Exception {
        GameScreen.levelPlayed[3] = true;
        GameScreen.levelResults[3] = 3;
        GameScreen.levelScores[3] = 500;
        // The last level played is on the second page; a new game opens level select on the first.
        GameScreen.levelNumber = 13;
        // Options → "new game" (offered while the continue store exists) → confirm.
        Phone.press(-4);
        Phone.press(-5);
        assertEquals(1, GameScreen.currentMenu);
        assertEquals(25, GameScreen.actionTable[1][6]);
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(23, GameScreen.currentMenu);
        Phone.press(-5);
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 6, 10000));
        assertFalse(GameScreen.levelPlayed[3]);
        assertEquals(0, GameScreen.levelResults[3]);
        assertEquals(0, GameScreen.levelScores[3]);
        assertEquals(0, GameScreen.currentPage);
        // The continue store is gone, and the stored results are the wiped ones.
        assertFalse(GameUtil.storeExists("NLDOTS_con"));
        GameScreen.levelResults[3] = 3;
        Phone.call("readSave");
        assertEquals(0, GameScreen.levelResults[3]);
        // Back in the title menu the options no longer offer the new game.
        Phone.press(-7);
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 1 && GameScreen.actionTable != null, 10000));
        for (byte item : GameScreen.actionTable[1]) {
            assertTrue(item != 25);
        }
        assertTrue(Phone.errors.toString(), Phone.errors.isEmpty());
    }
}
