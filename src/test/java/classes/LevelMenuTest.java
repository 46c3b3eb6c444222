/*
 * Goes through the four entries of part 1's level menu. Entry 0 keeps the same scene, entry 1
 * loads a new LevelScene through state 4, entry 2 passes state 7 and menu mode 1 back to state 4,
 * and entry 3 ends at the main menu.
 */
package classes;

import static org.junit.Assert.*;

import org.junit.Test;

public class LevelMenuTest
{
    @Test
    public void rightSoftKeyOpensItAndEachEntryDoesWhatItSays() throws Exception
    {
        Play.startToMainMenu();
        Play.toPart(1);
        Play.closeMessage();

        Scene level = Play.hud();
        open(0);
        Play.tap(Play.FIRE);
        // Entry 0 must also clear the level's inMenu flag and keep the very same hud Scene.
        Play.await(() -> (Byte) Play.fieldOf(Play.menu(), "state") == 0 && !Play.level().inMenu);
        assertSame(level, Play.hud());

        open(1);
        Play.tap(Play.FIRE);
        Play.awaitState(4);
        assertNotSame(level, Play.hud());
        assertTrue(Play.hud() instanceof LevelScene);
        Play.closeMessage();

        open(2);
        Play.tap(Play.FIRE);
        Play.awaitState(7);
        Play.tap(Play.FIRE);
        Play.await(() -> (Byte) Play.fieldOf(Play.menu(), "mode") == 1);
        Play.tap(Play.FIRE);
        Play.awaitState(4);
        Play.closeMessage();

        open(3);
        Play.tap(Play.FIRE);
        Play.awaitMenu((byte) 0);
    }

    /** Opens the level menu with the right soft key and turns it to the entry. */
    static void open(int entry) throws Exception
    {
        Play.tap(Play.SOFT_RIGHT);
        Scene box = Play.menu();
        // The menu must be in state 1 and not paused before its picker is read, and it always
        // opens on entry 0.
        Play.await(() -> (Byte) Play.fieldOf(box, "state") == 1 && !(Boolean) Play.fieldOf(box, "paused"));
        Picker picker = (Picker) Play.fieldOf(box, "menu");
        assertEquals(0, picker.selectedIndex);
        // After each DOWN, the loop waits for paused to be false again before it reads
        // selectedIndex.
        while (picker.selectedIndex != entry) {
            Play.tap(Play.DOWN);
            Play.await(() -> !(Boolean) Play.fieldOf(box, "paused"));
        }
    }
}
