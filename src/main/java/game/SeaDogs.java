/*
 * Keeps a static handle to the MIDlet, reads its app properties on the first start and then
 * creates a GameController and starts the game. Later startApp calls after a pause resume the
 * controller instead, and destroyApp resets options while swallowing any exception.
 */
package game;

import classes.GameController;

import javax.microedition.midlet.MIDlet;

public class SeaDogs extends MIDlet {
    private boolean paused = false;
    
    public static SeaDogs instance;
    public String wapLinkName;
    public String friendSmsNumber;

    public SeaDogs()
    {
        instance = this;
    }

    protected void startApp() {

        if (paused) {
            GameController.instance.onStart();
            paused = false;

        } else {
            String temp;

            // The WapLinkName property holds the name of another property, and that second
            // property's value becomes the link name.
            if ((temp = getAppProperty("WapLinkName")) != null)
                wapLinkName  = getAppProperty(temp);

            friendSmsNumber = getAppProperty("FriendSMS");

            (new GameController()).startGame();
        }
    }

    protected void pauseApp() {
        GameController.instance.onStop();
        paused = true;
    }

    // app gets terminated...
    protected void destroyApp(boolean arg0) {
        try {
            GameController.resetOptions();
        } catch (Exception e) {
        }
    }

    public final void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
