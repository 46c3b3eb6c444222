/*
 * Checks the main menu's order: from entry 2, down lands in turn on 4, 5, 6, 7, 10, 11 and 12,
 * then wraps to 2; up from 2 gives 12.
 */
package classes;

import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest
{
    @Test
    public void upAndDownPassOverTheDisabledEntriesOnly() throws Exception
    {
        Play.startToMainMenu();
        Picker picker = (Picker) Play.fieldOf(Play.menu(), "currentMenu");
        int[] expected = { 4, 5, 6, 7, 10, 11, 12, 2 };
        for (int entry : expected) {
            Play.tap(Play.DOWN);
            Play.awaitMenu((byte) 0);
            assertEquals(entry, picker.selectedIndex);
        }
        Play.tap(Play.UP);
        Play.awaitMenu((byte) 0);
        assertEquals(12, picker.selectedIndex);
    }
}
