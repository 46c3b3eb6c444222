/*
 * Collects a phone number, stores it as the single record of a freshly recreated record store,
 * then hands it, with the number from the FriendSMS app property, to an SmsSender. The Save soft
 * key and the centered Save button both route through handleCommand. A saving flag blocks further
 * saves until the sender reports back through onSent or onError, which clear the flag and relay
 * the outcome to the parent listener. onSending switches the display back to the game canvas while
 * the message goes out.
 */
package classes;

import game.SeaDogs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

// Form for entering a friend's phone number, storing it and passing it on to the sender
final class FriendNumberForm extends Form implements ScreenListener, CommandListener, ItemCommandListener {
    private Command           backCommand       = new Command(GameController.strings[15], Command.BACK, 1),
                              saveCommand       = new Command(GameController.strings[40], Command.SCREEN, 1);
    private boolean           saving;

    private ChoiceGroup       encryptOption;
    public TextField          numberField;
    private StringItem        saveItem;

    private ScreenListener    parent            = null;

    private SmsSender    sender;

    public FriendNumberForm(
    final String title,
    ScreenListener parent)
    {
        super(title);

        this.parent = parent;

        // At most 15 characters, and the PHONENUMBER constraint limits input to phone-number
        // characters.
        numberField = new TextField(GameController.strings[41],
                                    null,                     // Empty
                                    15,
                                    TextField.PHONENUMBER);

        append(numberField);

        encryptOption = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);

        // The option is created but never appended to the form
        encryptOption.append(GameController.strings[42], null);

        addCommand(saveCommand);
        addCommand(backCommand);

        // Adds a Save button inside the form alongside the Save soft key; its default command
        // makes selecting it call commandAction(Command, Item), which triggers the same save.
        saveItem = new StringItem("", GameController.strings[40], StringItem.BUTTON);

        saveItem.setLayout(StringItem.LAYOUT_CENTER);
        append(saveItem);

        saveItem.setDefaultCommand(saveCommand);
        saveItem.setItemCommandListener(this);

        setCommandListener(this);

        // The sender receives this form as its listener, so its progress callbacks land in
        // onSending, onSent and onError here.
        sender = new SmsSender(this);
    }

    /**
     * what is 0 for save and 1 for back; any other value does nothing.
     */
    private void handleCommand(final int what)
    {
        // Ignores repeated save commands while a save is in progress; onSent or onError clears the
        // flag.
        if (saving)
            return;

        switch (what)
        {
        case 0:
            {
                if (saving || numberField.getString().equals(""))
                    return;

                // Save the number to the RMS
                saving = true;

                RecordStore    store = null;
                try {
                    try {
                        // Dropping the old store first leaves the new store holding only the
                        // number written below, not a growing list of past entries.
                        RecordStore.deleteRecordStore("frndNumRMS");
                    } catch (RecordStoreNotFoundException e) {
                    }

                    store = RecordStore.openRecordStore("frndNumRMS", true);

                    final ByteArrayOutputStream   outStream = new ByteArrayOutputStream();
                    final DataOutputStream        dos       = new DataOutputStream(outStream);

                    // writeUTF prefixes the string with a two-byte length, so whatever reads the
                    // record back must use readUTF.
                    dos.writeUTF(numberField.getString());

                    store.addRecord(outStream.toByteArray(), 0, outStream.toByteArray().length);

                    store.closeRecordStore();
                } catch (Exception e) {
                    // A storage failure is only logged; the number is still passed to the
                    // sender below.
                    e.printStackTrace();
                    if (store != null) try { store.closeRecordStore(); } catch (Exception closing) {}
                }

                String ourNumber = SeaDogs.instance.friendSmsNumber;

                if (encryptOption.isSelected(0))
                    ourNumber = RandomUtil.encrypt(ourNumber);

                // saving stays true after this call until the sender's outcome reaches onSent
                // or onError.
                sender.send(numberField.getString(), ourNumber);
            }
             break;

        // Reached only while no save is pending, since the early return above also blocks Back
        // during a save; message 66 goes to the level menu before the canvas is given back to
        // GameController.
        case 1:
            // Return to the game canvas
            GameController.instance.level.menu.onMessage((byte)66, null, null);
            GameController.canvas.setListener(GameController.instance);
            Display.getDisplay(SeaDogs.instance).setCurrent(GameController.canvas);
        }
    }

    public final void commandAction(Command c, Item i)
    {
        // Only the Save button has this listener, so an item command from any other item is
        // ignored.
        if (i == saveItem)
            handleCommand(0);
    }

    public final void commandAction(Command command, final Displayable disp)
    {
        if (command == saveCommand)
            handleCommand(0);
        else
            if (command == backCommand)
                handleCommand(1);
    }

    /**
     * The parent is told first, then the game canvas is shown again; saving stays true until
     * onSent or onError arrives.
     */
    public final void onSending() {
        parent.onSending();

        GameController.canvas.setListener(GameController.instance);
        Display.getDisplay(SeaDogs.instance).setCurrent(GameController.canvas);
    }

    public final void onSent()
    {
        saving = false;
        parent.onSent();
    }

    public final void onError(Throwable e)
    {
        saving = false;
        parent.onError(e);
    }
}
