/*
 * Opens options from main entry 5: six right presses stop option 0 at 5, shown in its label, and
 * six left presses stop it at 0; fire on row two flips option 1 and its sprite between 1 and 0;
 * fire on row three returns to the main menu.
 */
package classes;

import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest
{
    @Test
    public void soundStaysWithinZeroToFiveVibrationTogglesBackReturns() throws Exception
    {
        Play.startToMainMenu();
        Play.selectMain(5);
        Play.awaitMenu((byte) 2);
        Picker options = (Picker) Play.fieldOf(Play.menu(), "currentMenu");
        for (int i = 0; i < 6; i++) Play.tap(Play.RIGHT);
        assertEquals(5, GameController.options[0]);
        assertEquals(GameController.strings[13] + " { 5 }", options.labels[0]);
        for (int i = 0; i < 6; i++) Play.tap(Play.LEFT);
        assertEquals(0, GameController.options[0]);
        Play.tap(Play.DOWN);
        Play.awaitMenu((byte) 2);
        Play.tap(Play.FIRE);
        assertEquals(1, GameController.options[1]);
        assertEquals(1, options.optionSprites[1].state);
        Play.tap(Play.FIRE);
        assertEquals(0, GameController.options[1]);
        Play.tap(Play.DOWN);
        Play.awaitMenu((byte) 2);
        Play.tap(Play.FIRE);
        Play.awaitMenu((byte) 0);
    }
}
