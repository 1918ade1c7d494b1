import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A chain by touch: press a dot, drag onto a same-colour neighbour, lift to release the chain. */
public class TouchTest {
    @Test
    public void pressDragAndLiftPlayAChain() {
        PlayTest.toBoard();
        assertTrue(GameScreen.touchEnabled);
        assertTrue(Phone.waitFor(() -> PlayTest.boardFull() && !GameScreen.boardLocked && !GameScreen.animating, 5000));
        int moves = GameScreen.movesMade;
        for (int r = 0; r < GameScreen.boardRowCount; r++) {
            for (int c = 0; c + 1 < GameScreen.colCount; c++) {
                int k = PlayTest.colour(c, r);
                if (k > 0 && PlayTest.colour(c + 1, r) == k) {
                    int[] a = GameScreen.cellData[GameScreen.cellIds[r][c]];
                    int[] b = GameScreen.cellData[GameScreen.cellIds[r][c + 1]];
                    touch().pointerPressed(a[2], a[3]);
                    assertTrue("state " + GameScreen.gameState + " locked " + GameScreen.boardLocked + " anim " + GameScreen.animating
                            + " done " + GameScreen.chainStarted + " touch " + GameScreen.touchPressed + " at " + GameScreen.touchX + "," + GameScreen.touchY
                            + " cell " + a[2] + "," + a[3] + " moves " + GameScreen.movesMade,
                            Phone.waitFor(() -> GameScreen.pathLength == 1, 3000));
                    touch().pointerDragged(b[2], b[3]);
                    assertTrue(Phone.waitFor(() -> GameScreen.pathLength == 2, 3000));
                    touch().pointerReleased(b[2], b[3]);
                    assertTrue(Phone.waitFor(() -> GameScreen.movesMade == moves + 1, 3000));
                    assertTrue(Phone.errors.toString(), Phone.errors.isEmpty());
                    return;
                }
            }
        }
    }

    /** The phone's own way in for touch events: queued with its paints, as on a device. */
    static org.microemu.DisplayAccess touch() {
        return org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
    }
}
