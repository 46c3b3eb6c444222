/*
 * Enters parts 1 to 3 of chapter 1 and checks the Scene class each one loads, returning to the
 * main menu after each. With options[2] set to 2, it then reopens the map to check what it offers.
 */
package classes;

import static org.junit.Assert.*;

import org.junit.Test;

public class ChapterMapTest
{
    @Test
    public void newGameOpensTheMapAndEachPartLoadsItsScene() throws Exception
    {
        Play.startToMainMenu();
        Class[] scenes = { LevelScene.class, BattleScreen2.class, BattleScreen.class };
        for (int part = 1; part <= 3; part++) {
            Play.toPart(part);
            assertEquals(scenes[part - 1], Play.hud().getClass());
            assertEquals(1, GameController.instance.chapter);
            assertEquals(part, GameController.instance.subChapter);
            GameController.instance.enterMainMenu();
            Play.awaitMenu((byte) 0);
        }
        // with two chapters won the map offers the third and no further
        GameController.options[2] = 2;
        GameController.instance.enterLevelSelect();
        Play.awaitState(7);
        Scene map = Play.hud();
        assertEquals((byte) 2, Play.fieldOf(map, "selectedIndex"));
        int[] states = new int[5];
        for (int i = 0; i < 5; i++) states[i] = Play.level().actorsById[3 + i].state;
        // The five markers, actors 3 to 7, hold states 0, 0, 1, 2, 2, and the map opens on index
        // 2. RIGHT does not move past it, so LEFT then FIRE enters chapter 2.
        assertArrayEquals(new int[] { 0, 0, 1, 2, 2 }, states);
        Play.tap(Play.RIGHT);
        assertEquals((byte) 2, Play.fieldOf(map, "selectedIndex"));
        Play.tap(Play.LEFT);
        Play.tap(Play.FIRE);
        assertEquals(2, GameController.instance.chapter);
    }
}
