import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Chains by touch: press a dot, drag onto a same-colour neighbour, lift to release the chain. */
public class TouchTest {
    @Test
    public void pressDragAndLiftPlayChainsInARow() {
        PlayTest.toBoard();
        assertTrue(GameScreen.touchEnabled);
        int[] lift = touchChain(-9, -9);
        // The next press starts a chain of its own at the dot pressed, away from the last lift.
        touchChain(lift[0], lift[1]);
        assertTrue(Phone.errors.toString(), Phone.errors.isEmpty());
    }

    /** Draws a two-dot chain that starts two or more steps from (farCol, farRow); returns the cell lifted from. */
    static int[] touchChain(int farCol, int farRow) {
        assertTrue(Phone.waitFor(() -> PlayTest.boardFull() && !GameScreen.boardLocked && !GameScreen.animating, 5000));
        int moves = GameScreen.movesMade;
        for (int r = 0; r < GameScreen.boardRowCount; r++) {
            for (int c = 0; c + 1 < GameScreen.colCount; c++) {
                int k = PlayTest.colour(c, r);
                if (k > 0 && PlayTest.colour(c + 1, r) == k && Math.abs(c - farCol) + Math.abs(r - farRow) > 1) {
                    int[] a = GameScreen.cellData[GameScreen.cellIds[r][c]];
                    int[] b = GameScreen.cellData[GameScreen.cellIds[r][c + 1]];
                    int col = c;
                    int row = r;
                    touch().pointerPressed(a[2], a[3]);
                    assertTrue(Phone.waitFor(() -> GameScreen.pathLength == 1 && GameScreen.pathCols[0] == col && GameScreen.pathRows[0] == row, 3000));
                    touch().pointerDragged(b[2], b[3]);
                    assertTrue(Phone.waitFor(() -> GameScreen.pathLength == 2, 3000));
                    // The finger rests on the last dot until its selection frames end, then lifts.
                    assertTrue(Phone.waitFor(() -> !GameScreen.animating, 3000));
                    touch().pointerReleased(b[2], b[3]);
                    assertTrue(Phone.waitFor(() -> GameScreen.movesMade == moves + 1, 3000));
                    return new int[] {c + 1, r};
                }
            }
        }
        throw new AssertionError("no pair on the board");
    }

    /** The phone's own way in for touch events: queued with its paints, as on a device. */
    static org.microemu.DisplayAccess touch() {
        return org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
    }
}
