import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesTheTitleMenu() {
        Phone.startToTitleMenu();
        assertEquals(1, GameScreen.gameState);
        assertTrue(GameScreen.mainMenuActive);
        // The root of the title menu: play, options, help, about, exit.
        assertEquals(0, GameScreen.actionIndex);
        assertTrue(GameScreen.actionTable[0].length >= 9);
        assertTrue(Phone.errors.toString(), Phone.errors.isEmpty());
    }
}
