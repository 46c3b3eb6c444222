/*
 * Part 1 is entered once for the whole class. Each test then works directly on that level's Stage,
 * its menu Scene or new widgets, mostly inside Play.stopped, so the loop does not change them
 * mid-check. Actors a test spawns are removed again before it ends, so the other tests see the
 * level as before.
 */
package classes;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the other jobs, on a part 1 level with the game's loop held between ticks. */
public class GameRulesTest
{
    /**
     * Runs once, so every test shares this single level and must leave it as it found it.
     */
    @BeforeClass
    public static void coastGuns() throws Exception
    {
        Play.startToMainMenu();
        Play.toPart(1);
        Play.closeMessage();
    }

    @Test
    public void animationsFinishOnTheLastTickOfTheLastFrameAndStateChangesKeepTheCentre() throws Exception
    {
        Play.stopped(() -> {
            Stage level = Play.level();
            // A type 8 actor finishes only on its sixth advance: five calls leave finished false,
            // and the sixth sets it.
            Actor blast = level.actorsByType[8].spawn((short) 0, (short) 0, (byte) 0);
            for (int tick = 1; tick < 6; tick++) {
                blast.advance();
                assertFalse(blast.finished);
            }
            blast.advance();
            assertTrue(blast.finished);
            level.removeActor(blast);

            Actor ship = level.actorsByType[6].spawn((short) 0, (short) 0, (byte) 0);
            ship.posX = 100;
            ship.posY = 50;
            // The change to state 1 gives width 48 and moves posX from 100 to 82 and posY from 50
            // to 68; these are the positions that keep the centre.
            ship.setState((byte) 1);
            assertEquals(48, ship.width);
            assertEquals(82, ship.posX);
            assertEquals(68, ship.posY);
            level.removeActor(ship);
        });
    }

    @Test
    public void actorsAreSortedByLayerAndThoseAboveSixtyComeLast() throws Exception
    {
        Play.stopped(() -> {
            Stage level = Play.level();
            Actor low = level.actorsByType[12].spawn((short) 0, (short) 0, (byte) 0);
            low.setLayer((byte) 2);
            Actor top = level.actorsByType[12].spawn((short) 0, (short) 0, (byte) 0);
            top.setLayer((byte) 70);
            // One update sorts the actors by layer. activeCount then marks the boundary: the actor
            // at that index has a layer above 60, and the one before it has at most 60.
            level.update(GameController.canvas);
            for (int i = 1; i < level.actors.length; i++) assertTrue(level.actors[i - 1].layer <= level.actors[i].layer);
            assertTrue(level.actors[level.activeCount].layer > 60);
            assertTrue(level.actors[level.activeCount - 1].layer <= 60);
            level.removeActor(low);
            level.removeActor(top);
        });
    }

    @Test
    public void textIsMeasuredByItsGlyphsAndWrappedAtSpacesToTheWidth() throws Exception
    {
        ImageFont font = GameController.instance.font;
        // A space counts as half of font.spacing, so "ab c" measures a, b, half a spacing and c.
        // Null text and a glyph the font lacks both measure 0.
        assertEquals(font.charWidth('a') + font.charWidth('b') + font.spacing / 2 + font.charWidth('c'), font.textWidth("ab c"));
        assertEquals(0, font.textWidth(null));
        assertEquals(0, font.charWidth('\u4e00'));
        String[] lines = RandomUtil.wrapText("one two three four five six seven", 40, font);
        assertEquals("one two three four five six seven", String.join(" ", lines));
        // Every line that holds a space fits in 40 px. Only a line of a single word may be wider,
        // as "unbreakablelongword" is at width 20, and joining the lines with spaces gives back
        // the text.
        for (String line : lines) assertTrue(line.indexOf(' ') < 0 || font.textWidth(line) <= 40);
        assertTrue(lines.length > 2);
        assertArrayEquals(new String[] { "unbreakablelongword", "x" }, RandomUtil.wrapText("unbreakablelongword x", 20, font));
        // The help text read with the font must fit the 118 px text box on every line that can
        // still break.
        for (String line : RandomUtil.readLines("/help.txt", font)) assertTrue(line.indexOf(' ') < 0 || font.textWidth(line) <= 118);
    }

    @Test
    public void aLongTextPagesBySixButStopsAtTheLastFullPage() throws Exception
    {
        Play.stopped(() -> {
            ListMenu text = (ListMenu) Play.fieldOf(Play.menu(), "listMenu");
            String[] items = new String[20];
            for (int i = 0; i < 20; i++) items[i] = "line " + i;
            // The list is ticked until menuState 2 before keys are sent, so that handleKey acts on
            // an open list.
            text.open(items, true, false, false);
            while ((Byte) Play.fieldOf(text, "menuState") != 2) text.tick();
            // RIGHT pages by six: 0, 6, 12, then it is held at 14, the first index of the last
            // full page of six in 20 lines. LEFT pages back from 14 to 8, 2 and stops at 0.
            int[] right = { 6, 12, 14, 14 };
            for (int first : right) {
                text.handleKey(key(Play.RIGHT));
                assertEquals((short) first, Play.fieldOf(text, "firstIndex"));
            }
            // DOWN on the last page and UP on the first leave firstIndex where it is.
            text.handleKey(key(Play.DOWN));
            assertEquals((short) 14, Play.fieldOf(text, "firstIndex"));
            int[] left = { 8, 2, 0 };
            for (int first : left) {
                text.handleKey(key(Play.LEFT));
                assertEquals((short) first, Play.fieldOf(text, "firstIndex"));
            }
            text.handleKey(key(Play.UP));
            assertEquals((short) 0, Play.fieldOf(text, "firstIndex"));
            // Closing is ticked through menuState 3 until items is cleared, so the same list can
            // be opened again.
            text.requestClose();
            while ((Byte) Play.fieldOf(text, "menuState") == 3 && Play.fieldOf(text, "items") != null) text.tick();

            // Two items shrink the box to two rows, with heightLimit of two font spacings and no
            // wrapping.
            text.open(new String[] { "a", "b" }, true, false, false);
            assertEquals((short) 2, Play.fieldOf(text, "visibleRows"));
            assertEquals((short) (2 * GameController.instance.font.spacing), Play.fieldOf(text, "heightLimit"));
            assertFalse((Boolean) Play.fieldOf(text, "wrapsAround"));
        });
    }

    /**
     * A new KeyInput with just this action's key down, so handleKey sees no other key held.
     */
    static KeyInput key(int action) throws Exception
    {
        KeyInput keys = new KeyInput();
        keys.keyPressed(keys.getKeyCode(action));
        return keys;
    }

    @Test
    public void theCarouselStepsOverDisabledEntriesAndWrapsWhileAListStepsToItsNeighbour() throws Exception
    {
        Play.stopped(() -> {
            Stage level = Play.level();
            Ship up = (Ship) level.findByType((byte) 40), down = (Ship) level.findByType((byte) 41), cursor = (Ship) level.actorsByType[43];
            String[] labels = { "a", "b", "c", "d", "e" };
            boolean[] enabled = { true, false, true, false, false };
            // Of the five labels, only entries 0 and 2 are enabled. The carousel opens with 2
            // selected and focus 0, and either step between them lands on the other enabled entry,
            // skipping the disabled ones.
            Picker carousel = new Picker(Play.menu(), (short) 55, (short) 50, (byte) 5, labels, null, enabled, true, (byte) 1, up, down, cursor);
            assertEquals(2, carousel.selectedIndex);
            assertEquals(0, carousel.focusIndex);
            assertEquals(0, carousel.nextEnabledIndex((byte) 2, false));
            assertEquals(2, carousel.nextEnabledIndex((byte) 0, true));
            Picker list = new Picker(Play.menu(), labels, enabled, up, down, cursor);
            // The list form answers 1, the plain neighbour, for false even though entry 1 is
            // disabled, and 2 for true.
            assertEquals(1, list.nextEnabledIndex((byte) 0, false));
            assertEquals(2, list.nextEnabledIndex((byte) 0, true));
            // Removes the option sprites the list spawned, so they do not stay on the shared
            // level.
            for (Ship option : list.optionSprites) if (option != null) level.removeActor(option);
        });
    }

    @Test
    public void partOneIsLostWhenTheShotsOrTheMoneyRunOut() throws Exception
    {
        for (String rule : new String[] { "shots", "money" }) {
            LevelScene[] scene = new LevelScene[1];
            Play.stopped(() -> {
                // Each rule gets a new LevelScene built from an empty stream and made the level's
                // hud, so the two losses do not share counters.
                scene[0] = new LevelScene(new DataInputStream(new ByteArrayInputStream(new byte[0])));
                scene[0].onEnter();
                Play.level().hud = scene[0];
                if (rule.equals("shots")) {
                    Play.setField(scene[0], "shotsFired", Play.fieldOf(scene[0], "maxShots"));
                    scene[0].onMessage((byte) 55, null, new short[] { 10, 10 });
                } else {
                    Play.setField(scene[0], "money", (byte) 5);
                    scene[0].onMessage((byte) 111, null, null);
                    scene[0].onKeyReleased(GameController.canvas);
                }
            });
            assertEquals((byte) 1, Play.fieldOf(scene[0], "state"));
            // The shots loss shows strings[62] and the money loss strings[61]. Both leave the
            // scene in state 1, and after the message closes, FIRE in the menu leads back to menu
            // state 0.
            assertEquals(GameController.strings[rule.equals("shots") ? 62 : 61], Play.message(9));
            Play.closeMessage();
            Play.await(() -> (Byte) Play.fieldOf(Play.menu(), "state") == 1);
            Play.tap(Play.FIRE);
            Play.await(() -> (Byte) Play.fieldOf(Play.menu(), "state") == 0);
        }
    }
}
