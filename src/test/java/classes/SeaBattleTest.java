/*
 * Wins part 2 with keys alone: after the opening message, four ships go down columns 5, 3, 1 and 7
 * from row 5; in state 2, one shot goes into open water and one at each ship cell of opponentGrid,
 * ending with no enemy pieces and the menu in state 8.
 */
package classes;

import static org.junit.Assert.*;

import org.junit.Test;

public class SeaBattleTest
{
    @Test
    public void fleetIsPlacedShotsMarkHitsAndMissesSinkingTheFleetWins() throws Exception
    {
        Play.startToMainMenu();
        Play.toPart(2);
        Scene battle = Play.hud();
        Play.closeMessage();
        Cursor cursor = (Cursor) Play.fieldOf(battle, "cursor");
        short[][] mine = (short[][]) Play.fieldOf(battle, "playerGrid");
        Play.tap(Play.SOFT_LEFT);
        // The left soft key picks the piece and sets it to state 1, so each fire below lays it
        // down a column, rows 5 to 8.
        assertEquals(1, ((Actor) Play.fieldOf(battle, "selectedPiece")).state);
        int[] columns = { 5, 3, 1, 7 };
        for (int column : columns) {
            moveTo(cursor, 5, column);
            Play.tap(Play.FIRE);
            for (int row = 5; row < 9; row++) assertTrue(mine[row][column] > 0);
        }
        Play.await(() -> (Byte) Play.fieldOf(battle, "state") == 2);

        short[][] theirs = (short[][]) Play.fieldOf(battle, "opponentGrid");
        Play.stopped(() -> Play.setField(battle, "bonusDelay", (byte) 127));
        int[] water = emptyCell(theirs);
        shoot(battle, cursor, water[0], water[1]);
        // A miss writes -1 to opponentGrid and tile 33 into layer 0 at [column][row + 11]; cell
        // 3,2 would give [2][14].
        Play.await(() -> theirs[water[0]][water[1]] == -1 && Play.level().getLayerData((byte) 0)[water[1]][water[0] + 11] == 33);
        for (int row = 0; row < 10; row++)
            for (int column = 0; column < 10; column++)
                if (theirs[row][column] > 0) {
                    shoot(battle, cursor, row, column);
                    int r = row, c = column;
                    Play.await(() -> theirs[r][c] == -2);
                }
        assertEquals((byte) 0, Play.fieldOf(battle, "enemyPiecesLeft"));
        Play.await(() -> (Byte) Play.fieldOf(Play.menu(), "state") == 8);
    }

    static void shoot(Scene battle, Cursor cursor, int row, int column) throws Exception
    {
        Play.await(() -> (Byte) Play.fieldOf(battle, "state") == 2 && !(Boolean) Play.fieldOf(battle, "playerTurn")
            && !(Boolean) Play.fieldOf(battle, "inputLocked") && !(Boolean) Play.fieldOf(battle, "shipSunk"));
        moveTo(cursor, row, column);
        Play.tap(Play.FIRE);
    }

    /**
     * Steps one key at a time, rows before columns; tap waits for the update that read the key, so
     * each check sees the cursor after that update.
     */
    static void moveTo(Cursor cursor, int row, int column) throws Exception
    {
        while (cursor.row != row) Play.tap(cursor.row < row ? Play.DOWN : Play.UP);
        while (cursor.column != column) Play.tap(cursor.column < column ? Play.RIGHT : Play.LEFT);
    }

    /**
     * First 0 cell in row-major order, or null when no cell is 0.
     */
    static int[] emptyCell(short[][] grid)
    {
        for (int row = 0; row < 10; row++)
            for (int column = 0; column < 10; column++)
                if (grid[row][column] == 0) return new int[] { row, column };
        return null;
    }
}
