import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The level select from the title menu: a 3x3 grid per page, page locks, back. */
public class LevelSelectTest {
    @Test
    public void pagesOfNineLevelsLockedByStarsAndBackToTheTitle() {
        Phone.startToTitleMenu();
        Phone.press(-5);
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 6, 10000));
        // Nine cells in three rows and three columns, inside the panel that is drawn.
        int[] xs = GameScreen.levelButtonX[0];
        int[] ys = GameScreen.levelButtonY[0];
        assertTrue(xs[0] < xs[1] && xs[1] < xs[2] && xs[0] == xs[6] && ys[0] < ys[3] && ys[3] < ys[6]);
        assertTrue(GameScreen.gridX < xs[0] && xs[2] < GameScreen.gridX + GameScreen.gridWidth);
        assertTrue(ys[8] < GameScreen.gridHeight && GameScreen.gridY > GameScreen.titleY);
        Phone.pause(300);
        assertEquals(Phone.screen.getWidth(), GameScreen.pageSlideWidth);
        // The soft-key strip dropped with the menu images is loaded again.
        assertNotNull(GameScreen.softKeyImage);

        // Right from the last column turns to page 2, which needs 10 stars: choosing is refused.
        Phone.press(-4);
        Phone.press(-4);
        Phone.press(-4);
        assertEquals(1, GameScreen.currentPage);
        assertTrue(GameScreen.pageSlideRemaining > 0);
        assertTrue(Phone.waitFor(() -> GameScreen.pageSlideRemaining <= 0, 3000));
        Phone.press(-5);
        Phone.pause(300);
        assertTrue(GameScreen.showLocked);
        assertEquals(6, GameScreen.gameState);
        // The locked-page notice is wrapped to its box.
        assertTrue(GameScreen.textLines.length > 0 && GameScreen.messageHeight > 0);

        Phone.press(-7);
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 1 && GameScreen.mainMenuActive, 5000));

        // A tap on the upper left of level 5's cell, drawn centred on its point, starts level 5.
        Phone.pause(300);
        Phone.press(-5);
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 6, 10000));
        Phone.pause(500);
        int x = GameScreen.levelButtonX[0][4] - GameScreen.levelButtonWidth / 3;
        int y = GameScreen.levelButtonY[0][4] + GameScreen.gridY - GameScreen.levelButtonHeight / 3;
        TouchTest.touch().pointerPressed(x, y);
        TouchTest.touch().pointerReleased(x, y);
        assertTrue(Phone.waitFor(() -> GameScreen.gameState != 6 && GameScreen.levelNumber == 4, 10000));
        assertTrue(Phone.errors.toString(), Phone.errors.isEmpty());
    }
}
