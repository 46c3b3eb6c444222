/*
 * Plays part 3 twice. The first duel's clock is run out; after a retry from the defeat menu, the
 * player's ship takes two shell hits in the new duel. Each defeat's message text is checked
 * against the strings table.
 */
package classes;

import static org.junit.Assert.*;

import org.junit.Test;

/** Part 3 is lost when its time runs out or when the enemies' shells sink the player's ship. */
public class CannonDuelRulesTest
{
    @Test
    public void timeUpAndTheShipSunkEachEndPartThreeWithTheirMessage() throws Exception
    {
        Play.startToMainMenu();
        Play.toPart(3);
        Play.closeMessage();
        Scene duel = Play.hud();
        Play.stopped(() -> {
            // One unit of timeLeft set against a last tick at zero uses up the duel's time on its
            // next step, so the first defeat expected is strings[63].
            Play.setField(duel, "timeLeft", 1L);
            Play.setField(duel, "lastTickTime", 0L);
        });
        assertEquals(GameController.strings[63], defeat());

        Play.await(() -> (Byte) Play.fieldOf(Play.menu(), "state") == 1);
        Picker menu = (Picker) Play.fieldOf(Play.menu(), "menu");
        // The defeat menu opens on entry 1, so FIRE takes that entry; game state 6 and a Scene
        // other than the first duel then mark the new attempt.
        assertEquals(1, menu.selectedIndex);
        Play.tap(Play.FIRE);
        Play.awaitState(6);
        Play.closeMessage();
        Scene again = Play.hud();
        assertNotSame(duel, again);
        Creature ship = (Creature) Play.level().actorsById[3];
        // Each hit spawns a shell owned by the new duel and takes it off the stage at once, then
        // sends message 88 from it against actor 3. After the second hit, strings[64] is expected.
        for (int hit = 0; hit < 2; hit++)
            Play.stopped(() -> {
                Walker shell = (Walker) ((Walker) Play.level().actorsByType[25]).spawnOwned((short) 0, (short) 0, true, again);
                Play.level().removeActor(shell);
                again.onMessage((byte) 88, shell, ship);
            });
        assertEquals(GameController.strings[64], defeat());
    }

    static String defeat() throws Exception
    {
        String text = Play.message(9);
        Play.closeMessage();
        return text;
    }
}
