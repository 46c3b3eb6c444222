/*
 * With options[2] at 2, opens main entry 4 and, after each tap, waits until the game is in state 8
 * with babe and the first background id both equal to the expected picture: DOWN runs 2, 0, 0, 0,
 * 1 from picture 1, and UP goes to 0.
 */
package classes;

import static org.junit.Assert.*;

import org.junit.Test;

public class GalleryTest
{
    @Test
    public void upAndDownBrowseLockedPicturesShowTheLockAndConfirmLeaves() throws Exception
    {
        Play.startToMainMenu();
        GameController.options[2] = 2;
        Play.selectMain(4);
        showing(1);
        int[] down = { 2, 0, 0, 0, 1 };
        for (int expected : down) {
            Play.tap(Play.DOWN);
            showing(expected);
        }
        Play.tap(Play.UP);
        showing(0);
        Play.tap(Play.FIRE);
        Play.awaitMenu((byte) 0);
    }

    static void showing(int picture) throws Exception
    {
        Play.await(() -> GameController.instance.state == 8 && GameController.instance.babe == picture
            && ((short[]) Play.fieldOf(Play.level(), "backgroundIds"))[0] == picture);
    }
}
