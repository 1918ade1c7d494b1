import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start-up, the sound question and the title menu with its text screens, options and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

    @Test
    public void a_soundQuestionYesTurnsMusicOn() {
        Phone.start();
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 3, 30000));
        Phone.press(-6);
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 1 && GameScreen.actionTable != null, 10000));
        assertTrue(GameScreen.musicActive);
        assertEquals(100, GameScreen.volume);
        // The start-up loader left the soft keys, the text buttons and the icon grid loaded.
        assertNotNull(GameScreen.softKeyImage);
        assertNotNull(GameScreen.puImages);
        assertNotNull(GameScreen.cellIcons);
    }

    @Test
    public void b_keysAndTapsMoveAndChoose() {
        // One short press moves the grid selection by one item.
        Phone.press(-4);
        assertEquals(1, GameScreen.selectedEntry);
        Phone.press(-3);
        assertEquals(0, GameScreen.selectedEntry);
        // A tap on the third icon (help) selects it and opens the help text; a tap is used once.
        tap(146, 120);
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 10, 3000));
        Phone.press(-7);
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 1, 3000));
        Phone.pause(300);
        assertEquals(1, GameScreen.gameState);
        assertEquals(2, GameScreen.selectedEntry);
    }

    @Test
    public void c_helpScrollsAndCloses() {
        Phone.press(-5);
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 10, 3000));
        int start = (Integer) Phone.get("scrollOffset");
        Phone.pause(500);
        assertTrue("auto-scroll", (Integer) Phone.get("scrollOffset") != start);
        Phone.press(-5);
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 1, 3000));
    }

    @Test
    public void d_aboutOpensAndCloses() {
        Phone.press(-2);
        Phone.press(-3);
        assertEquals(3, GameScreen.selectedEntry);
        Phone.press(-5);
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 10, 3000));
        Phone.press(-7);
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 1 && GameScreen.actionTable != null, 3000));
        assertEquals(0, GameScreen.currentMenu);
    }

    @Test
    public void e_optionsTakeEffectAndAreStored() throws Exception {
        Phone.press(-1);
        Phone.press(-3);
        Phone.press(-3);
        assertEquals(1, GameScreen.selectedEntry);
        Phone.press(-5);
        assertEquals(1, GameScreen.currentMenu);
        // Volume: steps of 10; 0 stops the music, a step up from 0 starts it again.
        Phone.press(-3);
        assertEquals(90, GameScreen.volume);
        for (int i = 0; i < 9; i++) {
            Phone.press(-3);
        }
        assertEquals(0, GameScreen.volume);
        assertFalse(GameScreen.musicActive);
        Phone.press(-4);
        assertEquals(10, GameScreen.volume);
        assertTrue(GameScreen.musicActive);
        // Vibration: fire on the row switches it off, again on.
        Phone.press(-2);
        Phone.press(-5);
        assertFalse(GameScreen.vibrationOn);
        Phone.press(-5);
        assertTrue(GameScreen.vibrationOn);
        Phone.press(-5);
        assertFalse(GameScreen.vibrationOn);
        // The store round trip a restart runs: save, change, read back.
        Phone.call("saveState", (byte) 0);
        GameScreen.vibrationOn = true;
        GameScreen.volume = 70;
        Phone.call("restoreState", (byte) 0);
        assertFalse(GameScreen.vibrationOn);
        assertEquals(10, GameScreen.volume);
        // Back leaves the options for the root.
        Phone.press(-7);
        assertEquals(0, GameScreen.currentMenu);
    }

    @Test
    public void f_backOnTheRootAsksThenExits() throws Exception {
        Phone.press(-7);
        assertEquals(3, GameScreen.currentMenu);
        Phone.press(-7);
        assertEquals(0, GameScreen.currentMenu);
        Phone.press(-7);
        assertEquals(3, GameScreen.currentMenu);
        GameScreen.vibrationOn = true;
        Phone.press(-5);
        assertTrue(Phone.waitFor(NET_Lizard::isExiting, 5000));
        assertTrue((Boolean) Phone.get("stopRequested"));
        // The options were saved on the way out.
        GameScreen.vibrationOn = false;
        Phone.call("restoreState", (byte) 0);
        assertTrue(GameScreen.vibrationOn);
        assertTrue(Phone.errors.toString(), Phone.errors.isEmpty());
    }

    private static void tap(int x, int y) {
        Phone.screen.pointerPressed(x, y);
        Phone.pause(60);
        Phone.screen.pointerReleased(x, y);
        Phone.pause(300);
    }
}
