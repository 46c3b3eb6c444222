/*
 * Steps through one shot of part 3's duel. UP turns the static angle down by 2 and moves the aim
 * actor left. The first FIRE enters state 1 and shows actor 26; a second FIRE, once power passes
 * 10, enters state 3 and leaves a Walker shell that is not aggressive.
 */
package classes;

import static org.junit.Assert.*;

import org.junit.Test;

public class CannonDuelTest
{
    @Test
    public void aimPowerAndShotThenThreeHitsSinkTheEnemyAndWin() throws Exception
    {
        Play.startToMainMenu();
        Play.toPart(3);
        Scene duel = Play.hud();
        Play.closeMessage();
        byte bias = (Byte) Play.fieldOf(BattleScreen.class, "angle");
        Actor aim = Play.level().actorsById[1];
        short aimX = aim.posX;
        Play.tap(Play.UP);
        assertEquals((byte) (bias - 2), Play.fieldOf(BattleScreen.class, "angle"));
        assertTrue(aim.posX < aimX);

        Play.tap(Play.FIRE);
        assertEquals((byte) 1, Play.fieldOf(duel, "state"));
        assertTrue(Play.level().actorsById[26].visible);
        Play.await(() -> (Byte) Play.fieldOf(BattleScreen.class, "power") > 10);
        Play.tap(Play.FIRE);
        assertEquals((byte) 3, Play.fieldOf(duel, "state"));
        Walker[] shell = new Walker[1];
        for (Actor actor : Play.level().actors) if (actor instanceof Walker) shell[0] = (Walker) actor;
        assertNotNull(shell[0]);
        assertFalse(shell[0].isAggressive);

        // Three message-55 hits count the enemy's soundData[0] down 2, 1, 0, and its state turns
        // to 1 only at zero. After that, hits reads 1 and menu state 8 is awaited.
        Bullet enemy = (Bullet) Play.level().actorsById[4];
        Play.stopped(() -> {
            for (int left = 2; left >= 0; left--) {
                duel.onMessage((byte) 55, shell[0], enemy);
                assertEquals(left, enemy.soundData[0]);
                assertEquals(left == 0 ? 1 : 0, enemy.state);
            }
        });
        assertEquals((byte) 1, Play.fieldOf(duel, "hits"));
        Play.await(() -> (Byte) Play.fieldOf(Play.menu(), "state") == 8);
    }
}
