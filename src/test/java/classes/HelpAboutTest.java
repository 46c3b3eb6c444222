/*
 * Opens main entries 6 and 11 and checks that the text box holds exactly the lines readLines gives
 * for help.txt and about.txt wrapped with the game's font. FIRE then closes each back to menu
 * state 0.
 */
package classes;

import static org.junit.Assert.*;

import org.junit.Test;

public class HelpAboutTest
{
    @Test
    public void helpAndAboutOpenWithTheirLinesAndCloseToTheMainMenu() throws Exception
    {
        Play.startToMainMenu();
        for (Object[] entry : new Object[][] { { 6, "/help.txt" }, { 11, "/about.txt" } }) {
            Play.selectMain((Integer) entry[0]);
            ListMenu text = (ListMenu) Play.fieldOf(Play.menu(), "textBox");
            Play.awaitMenu((byte) 1);
            assertArrayEquals(RandomUtil.readLines((String) entry[1], GameController.instance.font), (String[]) Play.fieldOf(text, "items"));
            Play.tap(Play.FIRE);
            Play.awaitMenu((byte) 0);
        }
    }
}
