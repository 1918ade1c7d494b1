import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A timed level (level 6): the clock counts down in the top bar, time up loses, a replay restores the limit. */
public class TimedLevelTest {
    @Test
    public void theClockRunsOutAndAReplayRestoresIt() {
        Phone.startToTitleMenu();
        Phone.press(-5);
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 6, 10000));
        Phone.press(-4);
        Phone.press(-4);
        Phone.press(-2);
        Phone.press(-5);
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 10, 10000));
        assertTrue(Phone.closeText(() -> GameScreen.gameState == 2 && !GameScreen.boardLocked));
        assertEquals(5, GameScreen.levelNumber);
        assertEquals(90000, GameScreen.timeLimitMs);
        // 90 s and counting down; the top bar shows mm:ss from the digits formatTime keeps.
        Phone.pause(1500);
        long left = GameScreen.timeLeftMs;
        assertTrue(left > 80000 && left < 90000);
        Phone.pause(300);
        assertEquals(1, GameScreen.timeMinuteDigits[1]);
        assertEquals(0, GameScreen.timeMinuteDigits[0]);
        assertTrue(GameScreen.timeSecondDigits[0] >= 2);

        // Under 15 s the clock blinks; at 0 the level is lost.
        GameScreen.timeLeftMs = 1500;
        assertTrue(Phone.waitFor(() -> GameScreen.endDialogActive, 5000));
        assertEquals(0L, GameScreen.timeLeftMs);
        assertTrue(Phone.closeDialog(-5));
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 2, 5000));
        Phone.pause(500);
        assertTrue(GameScreen.timeLeftMs > 85000 && GameScreen.timeLeftMs <= 90000);
        assertEquals(5, GameScreen.levelNumber);
        assertTrue(Phone.errors.toString(), Phone.errors.isEmpty());
    }
}
