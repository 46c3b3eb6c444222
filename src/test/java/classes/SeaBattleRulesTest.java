/*
 * Works on the one BattleScreen2 that seaBattle() reaches before the tests. Each test changes it
 * only inside Play.stopped, so no tick runs during the change, and reaches private members by
 * reflection. As the screen is shared, the two queue tests empty their queue before adding their
 * own entry.
 */
package classes;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the sea battle rests on, on a part 2 level with the game's loop held between ticks. */
public class SeaBattleRulesTest
{
    static BattleScreen2 battle;

    @BeforeClass
    public static void seaBattle() throws Exception
    {
        Play.startToMainMenu();
        Play.toPart(2);
        battle = (BattleScreen2) Play.hud();
    }

    static short[][] grid(int value)
    {
        short[][] grid = new short[10][10];
        for (short[] row : grid) java.util.Arrays.fill(row, (short) value);
        return grid;
    }

    @Test
    public void theOpponentShootsOpenCellsThenAroundAHitThenAlongTheLine() throws Exception
    {
        Play.stopped(() -> {
            short[][] mine = (short[][]) Play.fieldOf(battle, "playerGrid");
            // Rows are copied into the screen's own array, so every player cell becomes -1, a
            // miss, and only 4,4 is left open.
            for (int row = 0; row < 10; row++) System.arraycopy(grid(-1)[row], 0, mine[row], 0, 10);
            mine[4][4] = 0;
            CellChooser ai = new CellChooser(battle, (byte) 0);
            Play.setField(ai, "remaining", (byte) 0);
            // With remaining forced to 0 and no hit reported, the one open cell, 4,4, is chosen.
            assertArrayEquals(new byte[] { 4, 4 }, ai.nextTarget(false, false));

            mine[4][4] = -2;
            mine[4][5] = 0;
            // After a hit at 4,4, reporting a hit makes the chooser take the only open neighbour,
            // 4,5.
            assertArrayEquals(new byte[] { 4, 5 }, ai.nextTarget(true, false));

            mine[4][5] = -2;
            mine[4][6] = 0;
            mine[4][3] = 0;
            // With hits at 4,4 and 4,5 and both ends open, a hit carries on along the row to 4,6;
            // a miss there turns to the other end, 4,3.
            assertArrayEquals(new byte[] { 4, 6 }, ai.nextTarget(true, false));
            mine[4][6] = -1;
            assertArrayEquals(new byte[] { 4, 3 }, ai.nextTarget(false, false));

            // a sunk ship starts a new series; a correction aims straight at a ship
            mine[8][1] = 17;
            Play.setField(ai, "remaining", (byte) 1);
            ((byte[]) Play.fieldOf(ai, "thresholds"))[0] = 1;
            // With remaining 1, first threshold 1 and both flags true, the ship cell 8,1 comes
            // back and remaining drops to 0.
            assertArrayEquals(new byte[] { 8, 1 }, ai.nextTarget(true, true));
            assertEquals((byte) 0, Play.fieldOf(ai, "remaining"));
        });
    }

    @Test
    public void shipsNeedAOneCellGapDiagonalsIncludedAndStayOnTheBoard() throws Exception
    {
        Method canPlace = BattleScreen2.class.getDeclaredMethod("canPlaceShip", short[][].class, Creature.class, byte.class, byte.class);
        canPlace.setAccessible(true);
        Play.stopped(() -> {
            Creature ship = (Creature) Play.level().actorsByType[6];
            short[][] sea = grid(0);
            // The ship is four cells: state 0 runs along a row, so a start at column 6 ends at 9
            // and fits, while 7 runs off; state 1 runs down a column, with the same limit on the
            // row.
            ship.setState((byte) 0);
            assertTrue((Boolean) canPlace.invoke(null, sea, ship, (byte) 0, (byte) 0));
            assertTrue((Boolean) canPlace.invoke(null, sea, ship, (byte) 0, (byte) 6));
            assertFalse((Boolean) canPlace.invoke(null, sea, ship, (byte) 0, (byte) 7));
            ship.setState((byte) 1);
            assertTrue((Boolean) canPlace.invoke(null, sea, ship, (byte) 6, (byte) 9));
            assertFalse((Boolean) canPlace.invoke(null, sea, ship, (byte) 7, (byte) 0));

            // Every cell touching 2,2, corners included, is barred: row 1 runs beside it, 2,3 and
            // 3,3 touch it, while rows 0 and 4 keep a row between; upright, 3,1 meets its corner
            // and 4,2 fits.
            sea[2][2] = 5;
            ship.setState((byte) 0);
            assertTrue((Boolean) canPlace.invoke(null, sea, ship, (byte) 0, (byte) 0));
            assertFalse((Boolean) canPlace.invoke(null, sea, ship, (byte) 1, (byte) 0));
            assertFalse((Boolean) canPlace.invoke(null, sea, ship, (byte) 3, (byte) 3));
            assertFalse((Boolean) canPlace.invoke(null, sea, ship, (byte) 2, (byte) 3));
            assertTrue((Boolean) canPlace.invoke(null, sea, ship, (byte) 4, (byte) 0));
            ship.setState((byte) 1);
            assertFalse((Boolean) canPlace.invoke(null, sea, ship, (byte) 3, (byte) 1));
            assertTrue((Boolean) canPlace.invoke(null, sea, ship, (byte) 4, (byte) 2));
        });
    }

    @Test
    public void aSunkShipBurnsCellByCellTenTicksApartThenLeavesWithItsMarks() throws Exception
    {
        Play.stopped(() -> {
            TaskQueue2 sinking = (TaskQueue2) Play.fieldOf(battle, "records");
            TaskQueue smoke = (TaskQueue) Play.fieldOf(battle, "ticker");
            sinking.pending.removeAllElements();
            Stage level = Play.level();
            // The ship spawned with 90 and the mark with soundData {90}, added to playerMarks,
            // match the pending entry's 90; both are checked gone once its second cell burns.
            Creature ship = (Creature) level.actorsByType[4].spawn((short) 0, (short) 0, (byte) 90);
            Bullet mark = (Bullet) level.actorsByType[12].spawn((short) 0, (short) 0, (byte) 0);
            mark.soundData = new byte[] { 90 };
            Play.setField(battle, "playerTurn", true);
            ((java.util.Vector) Play.fieldOf(battle, "playerMarks")).addElement(mark);
            sinking.pending.addElement(new SpriteInfo((byte) 90, (byte) 2, (byte) 3, (byte) 1, true));
            byte[][] tiles = level.getLayerData((byte) 0);
            int moves = smoke.tasks.size();

            // The first tick burns tiles[1][3] to 34, adds one smoke task and sets the sunk flag;
            // the next cell waits ten ticks, so nine leave tiles[2][3] alone and the tenth burns
            // it.
            sinking.tick();
            assertEquals(34, tiles[1][3]);
            assertNotEquals(34, tiles[2][3]);
            assertEquals(moves + 1, smoke.tasks.size());
            assertTrue(BattleScreen2.isShipSunk(battle));
            for (int i = 0; i < 9; i++) sinking.tick();
            assertNotEquals(34, tiles[2][3]);
            sinking.tick();
            assertEquals(34, tiles[2][3]);
            assertFalse(CoastGunsTest.contains(ship));
            assertFalse(CoastGunsTest.contains(mark));
            sinking.tick();
            assertFalse(BattleScreen2.isShipSunk(battle));
            assertEquals(0, sinking.pending.size());
        });
    }

    @Test
    public void aBurningCellSmokesTenTimesOnItsOwnSidesTurnThenExplodes() throws Exception
    {
        Play.stopped(() -> {
            TaskQueue smoke = (TaskQueue) Play.fieldOf(battle, "ticker");
            smoke.tasks.removeAllElements();
            Play.setField(battle, "playerTurn", false);
            // Built with true, the Move counts down only while playerTurn is true: after six
            // updates on the other turn count is still 10, then it drops one per three updates, 1
            // after 29, 0 at the 30th, and one more update removes it.
            Move burning = new Move((byte) 2, (byte) 3, true);
            smoke.tasks.addElement(burning);
            for (int i = 0; i < 6; i++) smoke.update();
            assertEquals(10, burning.count);
            Play.setField(battle, "playerTurn", true);
            for (int i = 0; i < 29; i++) smoke.update();
            assertEquals(1, burning.count);
            smoke.update();
            assertEquals(0, burning.count);
            assertEquals(1, smoke.tasks.size());
            smoke.update();
            assertEquals(0, smoke.tasks.size());
        });
    }

    @Test
    public void losingTheLastShipOfTheFleetIsADefeat() throws Exception
    {
        Play.stopped(() -> {
            short[][] mine = (short[][]) Play.fieldOf(battle, "playerGrid");
            // A one-ship fleet: ship 95 at start 2,2, written into playerGrid at 2,2, with
            // playerPiecesLeft 1; attackCell at 2,2 turns the cell to -2.
            Creature ship = (Creature) Play.level().actorsByType[3].spawn((short) 0, (short) 0, (byte) 95);
            ship.startRow = 2;
            ship.startColumn = 2;
            ship.getKind();
            mine[2][2] = 95;
            Play.setField(battle, "playerTurn", true);
            Play.setField(battle, "playerPiecesLeft", (byte) 1);
            Method attack = BattleScreen2.class.getDeclaredMethod("attackCell", short[][].class, byte.class, byte.class);
            attack.setAccessible(true);
            attack.invoke(battle, mine, (byte) 2, (byte) 2);
            assertEquals(-2, mine[2][2]);
        });
        // Read after stopped returns, so the loop can run and bring the menu to state 9.
        assertEquals(GameController.strings[36], Play.message(9));
    }
}
