/*
 * Drives pause and resume through the emulator's MIDletAccess. Pausing stops GameController's
 * music object. Resuming replaces it with a new running one and raises _show_pause_tick, which on
 * the menu lasts past 20 ticks but not 32, while inside part 1 it stays down.
 */
package classes;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import game.SeaDogs;

public class PauseResumeTest
{
    @Test
    public void pauseStopsTheMusicResumeSetsItUpAndRestartsItAfterItsDelayOutsideAMission() throws Exception
    {
        Play.startToMainMenu();
        GameController.options[0] = 3;
        MIDletAccess host = MIDletBridge.getMIDletAccess(SeaDogs.instance);
        Object before = Play.fieldOf(GameController.class, "music");
        host.pauseApp();
        Play.await(() -> !(Boolean) Play.fieldOf(before, "running"));

        host.startApp();
        Object music = Play.fieldOf(GameController.class, "music");
        assertNotSame(before, music);
        assertTrue((Boolean) Play.fieldOf(music, "running"));
        // Option 0 was set to 3 above, and the new music plays at volume 60.
        assertEquals((byte) 60, Play.fieldOf(music, "volume"));
        GameController game = GameController.instance;
        assertTrue((Boolean) Play.fieldOf(game, "_show_pause_tick"));
        Play.ticks(20);
        assertTrue((Boolean) Play.fieldOf(game, "_show_pause_tick"));
        Play.ticks(12);
        assertFalse((Boolean) Play.fieldOf(game, "_show_pause_tick"));

        Play.toPart(1);
        host.pauseApp();
        host.startApp();
        assertFalse((Boolean) Play.fieldOf(game, "_show_pause_tick"));
    }
}
