import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu of a level, the interruption pause, and the way back to the title. */
public class PauseTest {

    @Test
    public void pauseResumeRestartInterruptAndLeave() {
        Phone.startToTitleMenu();
        Phone.press(-5);
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 6, 10000));
        Phone.press(-5);
        toPlay();
        Phone.pause(500);
        assertTrue(lastTick() > 0);

        // Paused, the level timer stands still (its clock cleared, no frame runs); on resume the
        // first frame only takes the clock again, so the pause is not charged.
        Phone.press(-7);
        assertTrue(Phone.waitFor(() -> GameScreen.pauseMenuActive && GameScreen.actionTable != null, 3000));
        assertEquals(1, GameScreen.gameState);
        // The pause menu's vibration option (item 18) shows the vibration setting.
        assertEquals(GameScreen.vibrationOn ? 0 : 1, ((byte[][]) Phone.get("commandTable"))[18][2]);
        Phone.pause(1000);
        assertEquals(0L, lastTick());
        long resumed = System.currentTimeMillis();
        Phone.press(-5);
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 2, 3000));
        Phone.pause(300);
        assertTrue(lastTick() >= resumed);

        // Restart after its confirm: the same level again, in play, its moves and score from 0.
        GameScreen.movesMade = 3;
        GameScreen.baseScore = 50;
        pauseGame();
        Phone.press(-4);
        Phone.press(-5);
        assertEquals(21, GameScreen.currentMenu);
        Phone.press(-5);
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 2, 3000));
        assertEquals(0, GameScreen.levelNumber);
        assertEquals(0, GameScreen.movesMade);
        assertEquals(0, GameScreen.baseScore);

        // The phone hides the game: the pause menu is shown and the timer stopped.
        Phone.screen.hideNotify();
        assertTrue(Phone.waitFor(() -> GameScreen.pauseMenuActive && GameScreen.gameState == 1, 3000));
        Phone.screen.showNotify();
        Phone.pause(500);
        assertEquals(0L, lastTick());
        Phone.press(-7);
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 2, 3000));

        // Another level: a cancelled selection returns to the pause menu with its grid buttons,
        // a chosen one starts.
        pauseGame();
        Phone.press(-2);
        Phone.press(-3);
        assertEquals(2, GameScreen.selectedEntry);
        Phone.press(-5);
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 6, 10000));
        Phone.press(-7);
        assertTrue(Phone.waitFor(() -> GameScreen.pauseMenuActive && GameScreen.gameState == 1 && GameScreen.actionTable != null
                && GameScreen.buttonImages != null && GameScreen.buttonImages[0] != null, 10000));
        Phone.press(-5);
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 6, 10000));
        Phone.pause(300);
        Phone.press(-4);
        Phone.press(-5);
        toPlay();
        assertEquals(1, GameScreen.levelNumber);
        assertFalse(GameScreen.pauseMenuActive);

        // Leave for the title menu after its confirm; the menu draws its icon grid again.
        pauseGame();
        // The 2x2 grid remembers the level-select item (bottom left); right reaches "leave".
        Phone.press(-4);
        assertEquals(3, GameScreen.selectedEntry);
        Phone.press(-5);
        assertEquals(6, GameScreen.currentMenu);
        Phone.press(-5);
        assertTrue(Phone.waitFor(() -> GameScreen.mainMenuActive && GameScreen.gameState == 1 && GameScreen.actionTable != null, 3000));
        assertNotNull(GameScreen.cellIcons);
        Phone.pause(300);
        assertFalse(GameScreen.pauseMenuActive);
        // The level left is kept to continue later.
        assertTrue(GameUtil.storeExists("NLDOTS_con"));
        assertTrue(Phone.errors.toString(), Phone.errors.isEmpty());
    }

    private static void pauseGame() {
        Phone.press(-7);
        assertTrue(Phone.waitFor(() -> GameScreen.pauseMenuActive && GameScreen.actionTable != null, 3000));
        Phone.pause(200);
    }

    /** Waits until play has run for a second after the level's goal text (shown once the dots are in), closing the texts. */
    private static void toPlay() {
        long since = 0;
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Phone.pause(100)) {
            if (GameScreen.gameState == 10) {
                Phone.press(-5);
            }
            if (GameScreen.gameState != 2 || !GameScreen.dialogShown[GameScreen.statusDialogKind]) {
                since = 0;
            } else if (since == 0) {
                since = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - since > 1000) {
                return;
            }
        }
        throw new AssertionError("play not reached");
    }

    private static long lastTick() {
        return (Long) Phone.get("lastTickTime");
    }
}
