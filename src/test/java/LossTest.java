import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A loss: the moves run out, the loss card is drawn, and fire replays the level from its start. */
public class LossTest {
    @Test
    public void movesUsedUpShowTheCardAndFireReplaysFromTheStart() {
        PlayTest.toBoard();
        PlayTest.playChain();
        assertTrue(Phone.waitFor(PlayTest::boardFull, 5000));
        assertTrue(GameScreen.baseScore > 0);
        GameScreen.moveLimit = GameScreen.movesMade;
        assertTrue(Phone.waitFor(() -> GameScreen.endDialogActive, 5000));
        // The card: the icon row and the wrapped message, every row inside the panel.
        int rows = 0;
        for (int h : GameScreen.lineHeightsCache) {
            rows += h;
        }
        assertTrue(GameScreen.textLines.length >= 3);
        assertEquals(rows, GameScreen.viewHeight);
        assertTrue(GameScreen.panelHeight >= GameScreen.viewHeight && GameScreen.textY > 0);

        // Fire: the same level again with its moves, score and goals back at the start.
        assertTrue(Phone.closeDialog(-5));
        assertTrue(Phone.waitFor(() -> GameScreen.movesMade == 0, 5000));
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 2 && !GameScreen.boardLocked, 5000));
        assertEquals(0, GameScreen.baseScore);
        assertEquals(0, GameScreen.levelNumber);
        for (int i = 0; i < GameScreen.goalCount; i++) {
            assertEquals(GameScreen.levelGoals[i][2], GameScreen.levelGoals[i][1]);
        }
        Phone.pause(1000);
        assertFalse(GameScreen.endDialogActive);
        assertTrue(Phone.errors.toString(), Phone.errors.isEmpty());
    }
}
