/*
 * Checks the first run by hand: state 3 with its first button shown, fire to state 5 without
 * buttons, then down and fire reach the main menu with option 0 at 3, firstRun false and entry 2
 * selected.
 */
package classes;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void firstRunPicturesThenSoundQuestionThenMainMenu() throws Exception
    {
        Play.start();
        Scene main = Play.menu();
        assertEquals((byte) 3, Play.fieldOf(main, "state"));
        assertTrue(((Actor[]) Play.fieldOf(main, "buttons"))[0].visible);
        Play.tap(Play.FIRE);
        Play.awaitMenu((byte) 5);
        assertNull(Play.fieldOf(main, "buttons"));
        Play.tap(Play.DOWN);
        Play.awaitMenu((byte) 5);
        Play.tap(Play.FIRE);
        Play.awaitMenu((byte) 0);
        assertEquals(3, GameController.options[0]);
        assertFalse(GameController.instance.firstRun);
        assertEquals(2, ((Picker) Play.fieldOf(main, "currentMenu")).selectedIndex);
    }
}
