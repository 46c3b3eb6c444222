/*
 * Drives the friend form from main entry 7 with standard output captured, since the sms network
 * loaded by Play.start prints each message there. Saving 5551234 on the empty form sends one
 * message, stores the number in frndNumRMS and reaches menu state 13; the next form comes
 * prefilled, and saving it emptied sends nothing.
 */
package classes;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TellFriendTest
{
    @Test
    public void theNumberGetsOneMessageIsStoredAndPrefilledAndAnEmptyOneSendsNothing() throws Exception
    {
        Play.startToMainMenu();
        PrintStream out = System.out;
        ByteArrayOutputStream delivered = new ByteArrayOutputStream();
        // Swapped before the form opens; the finally puts the real stream back even when an
        // assertion fails.
        System.setOut(new PrintStream(delivered, true));
        try {
            FriendNumberForm form = openForm();
            assertEquals("", form.numberField.getString());
            form.numberField.setString("5551234");
            command(form, "saveCommand");
            Play.awaitMenu((byte) 13);
            assertEquals("SMS to sms://5551234: 5550123", delivered.toString().trim());
            RecordStore store = RecordStore.openRecordStore("frndNumRMS", false);
            assertEquals("5551234", new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readUTF());
            store.closeRecordStore();
            Play.tap(Play.SOFT_RIGHT);
            Play.awaitMenu((byte) 0);

            form = openForm();
            assertEquals("5551234", form.numberField.getString());
            form.numberField.setString("");
            command(form, "saveCommand");
            // There is no state to poll, so the empty save is given half a second before saving is
            // read.
            Thread.sleep(500L);
            assertFalse((Boolean) Play.fieldOf(form, "saving"));
            command(form, "backCommand");
            Play.awaitMenu((byte) 0);
            assertEquals(1, delivered.toString().trim().split("\n").length);
        } finally {
            System.setOut(out);
        }
    }

    /**
     * Waits until the menu holds a form and the loop field is null, then takes the form out of the
     * menu and returns it for the test to drive.
     */
    static FriendNumberForm openForm() throws Exception
    {
        Play.selectMain(7);
        Play.await(() -> Play.fieldOf(Play.menu(), "form") != null && Play.fieldOf(GameController.canvas, "loop") == null);
        FriendNumberForm form = (FriendNumberForm) Play.fieldOf(Play.menu(), "form");
        Play.setField(Play.menu(), "form", null);
        return form;
    }

    static void command(FriendNumberForm form, String name) throws Exception
    {
        form.commandAction((Command) Play.fieldOf(form, name), form);
    }
}
