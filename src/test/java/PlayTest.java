import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start level 1 from the title menu, play chains with the keys, lose it. */
public class PlayTest {
    @Test
    public void startPlayAChainAndLoseTheLevel() {
        toBoard();
        // The HUD of level 1: 30 moves, two colours to collect.
        assertEquals(30, GameScreen.moveLimit);
        assertEquals(2, GameScreen.goalCount);
        int goalsLeft = GameScreen.levelGoals[0][1] + GameScreen.levelGoals[1][1];

        int n = playChain();
        assertEquals(1, GameScreen.movesMade);
        assertTrue(GameScreen.baseScore > 0);
        assertEquals(0, GameScreen.pathLength);
        if (GameScreen.currentType <= 2) {
            assertEquals(goalsLeft - n, GameScreen.levelGoals[0][1] + GameScreen.levelGoals[1][1]);
        }
        // The cleared cells are filled again from the top, and every dot comes to rest on its cell.
        assertTrue(Phone.waitFor(PlayTest::boardFull, 5000));
        for (int r = 0; r < GameScreen.boardRowCount; r++) {
            for (int c = 0; c < GameScreen.colCount; c++) {
                if (GameScreen.cellFlags[r][c] != 0) {
                    int[] cell = GameScreen.cellData[GameScreen.cellIds[r][c]];
                    assertEquals(GameScreen.boardX + GameScreen.cellSize / 2 + c * GameScreen.cellSize, cell[2]);
                    assertEquals(GameScreen.boardY + GameScreen.cellSize / 2 + r * GameScreen.cellSize, cell[3]);
                }
            }
        }

        // With one move left, the next chain uses up the moves: the loss dialog.
        GameScreen.moveLimit = GameScreen.movesMade + 1;
        playChain();
        assertTrue(Phone.waitFor(() -> GameScreen.endDialogActive, 5000));
        assertTrue(!GameScreen.levelWon);
        // Back leaves the level for the title menu.
        assertTrue(Phone.closeDialog(-7));
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 1 && GameScreen.mainMenuActive, 10000));
        assertTrue(Phone.errors.toString(), Phone.errors.isEmpty());
    }

    /** From the start of the MIDlet to the board of level 1, past its goal dialog. */
    static void toBoard() {
        Phone.startToTitleMenu();
        Phone.press(-5);
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 6, 10000));
        Phone.press(-5);
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 10, 10000));
        assertTrue(Phone.closeText(() -> GameScreen.gameState == 2 && !GameScreen.boardLocked));
        Phone.pause(500);
    }

    /** Every cell holds a dot at rest: none empty, falling, waiting to fall or playing its frames. */
    static boolean boardFull() {
        for (int r = 0; r < GameScreen.boardRowCount; r++) {
            for (int c = 0; c < GameScreen.colCount; c++) {
                int[] cell = GameScreen.cellData[GameScreen.cellIds[r][c]];
                if (GameScreen.cellFlags[r][c] != 0 && (cell[0] == 0 || cell[4] != 0 || cell[5] != 0 || cell[6] != 0 || cell[7] != 0 || cell[10] != 0)) {
                    return false;
                }
            }
        }
        return true;
    }

    static int colour(int c, int r) {
        if (c >= GameScreen.colCount || r >= GameScreen.boardRowCount || GameScreen.cellFlags[r][c] == 0) {
            return -1;
        }
        int id = GameScreen.cellData[GameScreen.cellIds[r][c]][0];
        return id <= GameScreen.dotColorCount ? id : -1;
    }

    /** Finds two neighbouring dots of one colour, lowest first, walks the cursor there, chains and releases them. */
    static int playChain() {
        return playChain(-1);
    }

    static int playChain(int want) {
        assertTrue(Phone.waitFor(() -> boardFull() && !GameScreen.boardLocked && !GameScreen.animating, 5000));
        for (int r = GameScreen.boardRowCount - 1; r >= 0; r--) {
            for (int c = 0; c < GameScreen.colCount; c++) {
                int k = colour(c, r);
                if (k > 0 && (want < 0 || k == want) && (colour(c + 1, r) == k || colour(c, r + 1) == k)) {
                    while (GameScreen.cursorCol != c) {
                        Phone.press(GameScreen.cursorCol < c ? -4 : -3);
                    }
                    while (GameScreen.cursorRow != r) {
                        Phone.press(GameScreen.cursorRow < r ? -2 : -1);
                    }
                    Phone.press(-5);
                    assertEquals(1, GameScreen.pathLength);
                    int step = colour(c + 1, r) == k ? -4 : -2;
                    Phone.press(step);
                    assertEquals(2, GameScreen.pathLength);
                    // Stepping back onto the previous dot undoes the step.
                    Phone.press(step == -4 ? -3 : -1);
                    assertEquals(1, GameScreen.pathLength);
                    Phone.press(step);
                    assertEquals(2, GameScreen.pathLength);
                    Phone.press(-5);
                    return 2;
                }
            }
        }
        throw new AssertionError("no pair on the board");
    }
}
