/*
 * Plays part 1 against one Creature found right of x 30. With every Creature stopped, the spawn
 * and boss timers pushed far out and sunkCount one short of sinkTarget, that enemy is the only one
 * left to sink. The sight is stepped with the arrow keys until its centre lies within 3 px of the
 * enemy's, then FIRE is pressed once per hit.
 */
package classes;

import static org.junit.Assert.*;

import org.junit.Test;

public class CoastGunsTest
{
    @Test
    public void shotsDestroyAnEnemyAfterItsHitsAndTheLastOneWinsTheLevel() throws Exception
    {
        Play.startToMainMenu();
        Play.toPart(1);
        Scene scene = Play.hud();
        Play.closeMessage();
        Creature[] found = new Creature[1];
        Play.await(() -> {
            for (Actor actor : Play.level().actors)
                if (actor instanceof Creature && actor.posX > 30) found[0] = (Creature) actor;
            return found[0] != null;
        });
        Creature enemy = found[0];
        byte sinkTarget = (Byte) Play.fieldOf(scene, "sinkTarget");
        Play.stopped(() -> {
            for (Actor actor : Play.level().actors) if (actor instanceof Creature) actor.speedX = 0;
            Play.setField(scene, "spawnTimer", (byte) 127);
            Play.setField(scene, "bossTimer", (short) 30000);
            Play.setField(scene, "sunkCount", (byte) (sinkTarget - 1));
        });
        Actor sight = Play.level().actorsById[1];
        int enemyY = enemy.posY + enemy.height / 2;
        while (sight.centerX() < enemy.centerX() - 3) Play.tap(Play.RIGHT);
        while (sight.centerX() > enemy.centerX() + 3) Play.tap(Play.LEFT);
        while (sight.posY + sight.height / 2 < enemyY - 3) Play.tap(Play.DOWN);
        while (sight.posY + sight.height / 2 > enemyY + 3) Play.tap(Play.UP);
        // getKind is taken as the number of hits the enemy needs. It stays among the actors until
        // the last hit, which brings sunkCount to sinkTarget, leads to menu state 8 and leaves the
        // scene in state 1.
        int hits = enemy.getKind();
        for (int hit = 1; hit <= hits; hit++) {
            // Each tap waits for shotCooling to be false, and the next shot is fired only once
            // hitCount equals this shot's number.
            Play.await(() -> !(Boolean) Play.fieldOf(scene, "shotCooling"));
            Play.tap(Play.FIRE);
            int expected = hit;
            Play.await(() -> enemy.hitCount == expected);
            if (hit < hits) assertTrue(contains(enemy));
        }
        assertFalse(contains(enemy));
        assertEquals(sinkTarget, Play.fieldOf(scene, "sunkCount"));
        Play.await(() -> (Byte) Play.fieldOf(Play.menu(), "state") == 8);
        assertEquals((byte) 1, Play.fieldOf(scene, "state"));
    }

    /**
     * Searches by identity, since it is this enemy object that must leave the stage.
     */
    static boolean contains(Actor wanted)
    {
        for (Actor actor : Play.level().actors) if (actor == wanted) return true;
        return false;
    }
}
