import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Continue later: the results and the continue level stored in one run come back after
 * the start-up steps of the next run, and the level select opens on the saved level.
 */
public class ContinueTest {
    @Test
    public void resultsAndContinueLevelSurviveARestart() throws Exception {
        Phone.start();
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 3, 30000));
        // This run: level 1 won in 10 of 30 moves, then left on level 5 (as "save and exit").
        GameScreen.levelResults[0] = 10;
        Phone.call("storeResults");
        GameScreen.levelNumber = 4;
        Phone.call("saveState", (byte) 3);

        // The next run: the arrays are fresh, start-up steps 3 and 4 read the stores, and the
        // menu load keeps what they read now that a save was found.
        GameScreen.levelResults = new int[GameScreen.levelCount];
        GameScreen.levelNumber = 0;
        Phone.call("loadStep", 3);
        Phone.call("loadStep", 4);
        assertTrue(GameScreen.hasSave);
        Phone.call("loadMenuAssets");
        assertEquals(10, GameScreen.levelResults[0]);

        // Play opens the level select on the page and cell of the saved level, stars counted.
        Phone.press(-7);
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 1 && GameScreen.actionTable != null, 10000));
        Phone.press(-5);
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 6, 10000));
        assertEquals(0, GameScreen.currentPage);
        assertEquals(4, GameScreen.hoverIndex);
        assertEquals(3, GameScreen.starCount);

        // Level 1 (up, left): its goal dialog slides in and comes to rest.
        Phone.press(-1);
        Phone.press(-3);
        assertEquals(0, GameScreen.hoverIndex);
        Phone.press(-5);
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 10, 10000));
        assertTrue(Phone.waitFor(() -> GameScreen.swingOffsetX != 0 || GameScreen.swingOffsetY != 0, 3000));
        assertTrue(Phone.waitFor(() -> GameScreen.swingOffsetX == 0 && GameScreen.swingOffsetY == 0 && GameScreen.swingAmplitude == 0, 5000));
        assertEquals(0, GameScreen.levelNumber);
        assertTrue(Phone.errors.toString(), Phone.errors.isEmpty());
    }
}
