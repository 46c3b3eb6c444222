/*
 * Plays parts with faked wins and reads options 2 to 5 through progress(): option 2 counts
 * chapters done, and 3 to 5 flag the parts won. Winning part 1 or 2 sets its flag and leads to
 * state 7; part 3 clears the flags, adds a chapter and passes state 8; the fifth chapter ends on
 * /end.txt.
 */
package classes;

import static org.junit.Assert.*;

import org.junit.Test;

public class ProgressTest
{
    @Test
    public void partsAreRecordedChaptersOpenWithTheirPictureAndTheEndShowsItsText() throws Exception
    {
        Play.startToMainMenu();
        Play.toPart(1);
        win();
        Play.awaitState(7);
        assertArrayEquals(new byte[] { 0, 1, 0, 0 }, progress());
        Play.tap(Play.FIRE);
        Play.await(() -> (Byte) Play.fieldOf(Play.menu(), "mode") == 1);
        Picker parts = (Picker) Play.fieldOf(Play.menu(), "menu");
        assertTrue(parts.optionSprites[0].visible);
        assertFalse(parts.optionSprites[1].visible);
        GameController.instance.enterMainMenu();
        Play.awaitMenu((byte) 0);

        Play.toPart(2);
        win();
        Play.awaitState(7);
        assertArrayEquals(new byte[] { 0, 1, 1, 0 }, progress());
        GameController.instance.enterMainMenu();
        Play.awaitMenu((byte) 0);

        Play.toPart(3);
        win();
        Play.awaitState(8);
        assertArrayEquals(new byte[] { 1, 0, 0, 0 }, progress());
        // babe follows the chapters done: 1 here, 5 after the last chapter below.
        assertEquals(1, GameController.instance.babe);
        Play.tap(Play.FIRE);
        Play.awaitState(7);

        // the last chapter: its first two parts won already
        GameController.options[2] = 4;
        GameController.options[3] = GameController.options[4] = 1;
        GameController.instance.enterMainMenu();
        Play.awaitMenu((byte) 0);
        Play.toPart(3);
        assertEquals(5, GameController.instance.chapter);
        win();
        Play.awaitState(8);
        assertEquals(5, GameController.options[2]);
        assertEquals(5, GameController.instance.babe);
        Play.tap(Play.FIRE);
        Play.awaitMenu((byte) 6);
        assertArrayEquals(RandomUtil.readLines("/end.txt", GameController.instance.font),
            (String[]) Play.fieldOf(Play.fieldOf(Play.menu(), "textBox"), "items"));

        // replaying a chapter already won records nothing
        Play.await(() -> (Byte) Play.fieldOf(Play.fieldOf(Play.menu(), "textBox"), "menuState") == 2);
        Play.tap(Play.FIRE);
        Play.awaitMenu((byte) 0);
        Play.toPart(1);
        win();
        Play.awaitState(7);
        // The count stays at 5 and no part flag is set.
        assertArrayEquals(new byte[] { 5, 0, 0, 0 }, progress());
    }

    static byte[] progress()
    {
        byte[] o = GameController.options;
        return new byte[] { o[2], o[3], o[4], o[5] };
    }

    /** The scene's win reaches the level menu, whose victory message closes into the progress. */
    static void win() throws Exception
    {
        // Chapter 1 parts open on a message box, which is closed before the win is sent.
        if (GameController.instance.chapter == 1) Play.closeMessage();
        // onMessage with 9 is called directly while the loop is held, so no tick runs in the
        // middle of it.
        Play.stopped(() -> Play.menu().onMessage((byte) 9, null, null));
        Play.await(() -> (Byte) Play.fieldOf(Play.menu(), "state") == 8);
        Play.closeMessage();
    }
}
