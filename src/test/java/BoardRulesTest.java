import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The board's rules on level 1: a closed loop, a stuck board re-dealt, special tiles 6, 7 and 8. */
public class BoardRulesTest {
    @Test
    public void loopsReDealAndSpecialTiles() {
        PlayTest.toBoard();

        // A ring of colour 1 round a dot of colour 2, one more dot of colour 1 far away.
        paint((c, r) -> c < 3 && r < 3 && !(c == 1 && r == 1) || c == 5 && r == 5 ? 1 : 2 + (c + r) % 2);
        int moves = GameScreen.movesMade;
        int goal = GameScreen.levelGoals[0][1];
        // Drawn so that its last side, up the right column, is the one that passes the inner dot.
        moveTo(2, 2);
        Phone.press(-5);
        for (int k : new int[] {-3, -3, -1, -1, -4, -4, -2}) {
            Phone.press(k);
        }
        assertEquals(8, GameScreen.pathLength);
        // The chain line is drawn a quarter of a cell thick.
        assertEquals(GameScreen.cellSize >> 2, field("lineThickness"));
        assertTrue(GameScreen.cursorCol == 2 && GameScreen.cursorRow == 1);
        Phone.press(-2);
        // Back on the first dot: every dot of colour 1 and the enclosed one go, as one move.
        assertEquals(0, GameScreen.pathLength);
        assertEquals(moves + 1, GameScreen.movesMade);
        assertEquals(Math.max(0, goal - 9), GameScreen.levelGoals[0][1]);
        int enclosed = GameScreen.cellData[GameScreen.cellIds[1][1]][0];
        assertTrue(enclosed == 0 || enclosed == GameScreen.TILE_BLANK);

        // The only pair stands in the last column: a move, so no re-deal.
        paint((c, r) -> c == 5 && r < 2 ? 3 : 1 + (c + r) % 2);
        Phone.pause(1000);
        assertTrue(GameScreen.gameState == 2 && !GameScreen.noMovesLeft);

        // No two neighbours share a colour: the re-deal notice, then the same dots shuffled, the
        // moves and score kept.
        paint((c, r) -> 1 + (c + r) % 2);
        moves = GameScreen.movesMade;
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 10, 5000));
        assertTrue(GameScreen.noMovesLeft);
        assertTrue(Phone.closeText(() -> GameScreen.gameState == 2 && !GameScreen.noMovesLeft));
        assertEquals(moves, GameScreen.movesMade);
        int[] count = new int[9];
        boolean moved = false;
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 6; c++) {
                int k = PlayTest.colour(c, r);
                count[k]++;
                moved |= k != 1 + (c + r) % 2;
            }
        }
        assertTrue(moved && count[1] == 18 && count[2] == 18);

        // Tile 6 clears one colour of the board, as a move; a new one queues hint 0 (shown once).
        paint((c, r) -> c == 3 && r == 3 ? GameScreen.TILE_COLOR_CLEAR : 1 + (c + r) % 3);
        moves = GameScreen.movesMade;
        moveTo(3, 3);
        Phone.press(-5);
        assertEquals(moves + 1, GameScreen.movesMade);
        int gone = 0;
        for (int k = 1; k <= 3; k++) {
            boolean left = false;
            for (int r = 0; r < 6; r++) {
                for (int c = 0; c < 6; c++) {
                    left |= GameScreen.cellData[GameScreen.cellIds[r][c]][0] == k;
                }
            }
            gone += left ? 0 : 1;
        }
        assertEquals(1, gone);
        GameScreen.spawnWeights[GameScreen.TILE_COLOR_CLEAR] = 1000;
        assertTrue(Phone.waitFor(() -> GameScreen.gameState == 10 && GameScreen.exitRequested, 8000));
        assertEquals(0, GameScreen.currentHint);
        GameScreen.spawnWeights[GameScreen.TILE_COLOR_CLEAR] = 0;
        assertTrue(Phone.closeText(() -> GameScreen.gameState == 2));

        // Tiles 7 and 8 leave the board from the bottom row.
        paint((c, r) -> r == 5 && c == 0 ? GameScreen.TILE_SOLID : r == 5 && c == 5 ? GameScreen.TILE_BLANK : 1 + (c + r) % 3);
        assertTrue(Phone.waitFor(() -> GameScreen.cellData[GameScreen.cellIds[5][0]][0] != GameScreen.TILE_SOLID
                && GameScreen.cellData[GameScreen.cellIds[5][5]][0] != GameScreen.TILE_BLANK, 5000));
        assertTrue(Phone.waitFor(PlayTest::boardFull, 5000));
        assertTrue(Phone.errors.toString(), Phone.errors.isEmpty());
    }

    static void moveTo(int c, int r) {
        while (GameScreen.cursorCol != c) {
            Phone.press(GameScreen.cursorCol < c ? -4 : -3);
        }
        while (GameScreen.cursorRow != r) {
            Phone.press(GameScreen.cursorRow < r ? -2 : -1);
        }
    }

    static int field(String name) {
        return (Integer) Phone.get(name);
    }

    interface Colour {
        int at(int c, int r);
    }

    /** Waits for a still board, then gives every dot the colour the function names. */
    static void paint(Colour f) {
        assertTrue(Phone.waitFor(() -> PlayTest.boardFull() && !GameScreen.boardLocked && !GameScreen.animating, 5000));
        Phone.pause(300);
        for (int r = 0; r < GameScreen.boardRowCount; r++) {
            for (int c = 0; c < GameScreen.colCount; c++) {
                GameScreen.cellData[GameScreen.cellIds[r][c]][0] = f.at(c, r);
            }
        }
    }
}
