import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A reached goal shows the win box with its stars, "next" starts the next level, and the results are stored. */
public class WinTest {
    @Test
    public void reachingTheGoalWinsAndNextStartsLevelTwo() {
        PlayTest.toBoard();
        // Only two dots of the first goal colour are still to collect.
        GameScreen.levelGoals[1][1] = 0;
        GameScreen.levelGoals[0][1] = 2;
        PlayTest.playChain(GameScreen.levelGoals[0][0]);
        assertTrue(Phone.waitFor(() -> GameScreen.resultBoxShown, 10000));
        assertTrue(GameScreen.levelWon);
        // One move of 30 used: more than 30 % saved gives three stars, and they count.
        assertEquals(3, GameScreen.starsEarned);
        // The stars pop in one after another while the box shows (a star shows once its count is down to 0).
        assertTrue(GameScreen.starDelays[0] > 0 || GameScreen.swingCount > 0);
        assertTrue(Phone.waitFor(() -> GameScreen.starDelays[2] <= 0, 5000));
        assertEquals(-8, GameScreen.starDelays[0] - GameScreen.starDelays[2]);
        assertEquals(1, GameScreen.levelResults[0]);
        // The box takes its star branch and opens on "next".
        assertTrue((Boolean) Phone.get("showStarRow"));
        assertEquals(2, GameScreen.resultChoice);
        Phone.press(-5);
        assertTrue(Phone.waitFor(() -> GameScreen.levelNumber == 1 && GameScreen.gameState != 5 && !GameScreen.resultBoxShown, 10000));

        // The store round trip that a restart of the MIDlet runs (start-up steps 3 and 4)
        // brings back the result of level 1 and the levels played.
        GameScreen.levelResults = new int[GameScreen.levelCount];
        GameScreen.levelPlayed = new boolean[GameScreen.levelCount];
        Phone.call("readSave");
        Phone.call("restoreState", (byte) 0);
        assertEquals(1, GameScreen.levelResults[0]);
        assertTrue(GameScreen.levelPlayed[0] && GameScreen.levelPlayed[1]);
        assertTrue(Phone.errors.toString(), Phone.errors.isEmpty());
    }

    @Test
    public void starsCountTheShareOfTheLimitSaved() {
        // starRating is static and reads only the per-level arrays: no MIDlet start needed.
        GameScreen.goals = new int[] {100};
        int[] used = {65, 70, 71, 80, 81, 90, 100, 101, 0};
        int[] stars = {3, 2, 2, 1, 1, 0, 0, 0, 0};
        for (int i = 0; i < used.length; i++) {
            GameScreen.levelResults = new int[] {used[i]};
            assertEquals("result " + used[i], stars[i], Phone.call("starRating", 0));
        }
    }
}
