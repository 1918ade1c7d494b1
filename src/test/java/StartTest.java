import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesTheTitleMenu() {
        Phone.startToTitleMenu();
        assertEquals(1, GameScreen.gameState);
        assertTrue(GameScreen.mainMenuActive);
        // The root of the title menu: play, options, help, about, exit; with the service off and no
        // site address, no service, extra or site row.
        assertEquals(0, GameScreen.currentMenu);
        assertArrayEquals(new byte[] {0, -1, 5, 0, 18, 5, 12, 13, 7}, GameScreen.actionTable[0]);
        assertTrue(Phone.errors.toString(), Phone.errors.isEmpty());
    }
}
