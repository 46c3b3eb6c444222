package classes;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts game.SeaDogs in MicroEmulator's headless host, as the README's start command does in a
 * window, and plays it through the game's canvas.
 */
final class Play
{
    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition { boolean holds() throws Exception; }

    interface Action { void run() throws Exception; }

    /** A fresh game, through the first-run pictures and the sound question, on the main menu. */
    static void startToMainMenu(String... extra) throws Exception
    {
        start(extra);
        tap(FIRE);
        await(() -> fieldOf(menu(), "state").equals((byte) 5));
        tap(FIRE);
        awaitMenu((byte) 0);
    }

    /** Extra host arguments go before the MIDlet's name. */
    static void start(String... extra) throws Exception
    {
        String[] args = { "--propertiesjad", "src/main/jad/SeaDogs.jad", "--appclassloader", "system", "--impl", "sms.SmsNetwork" };
        String[] all = new String[args.length + extra.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(extra, 0, all, args.length, extra.length);
        all[all.length - 1] = "game.SeaDogs";
        Headless.main(all);
        await(() -> GameController.instance != null && GameController.instance.state == 3 && GameController.instance.level.menu != null);
    }

    /** On the main menu: turns the carousel down to the entry and fires it. */
    static void selectMain(int entry) throws Exception
    {
        Picker picker = (Picker) fieldOf(menu(), "currentMenu");
        for (int step = 0; picker.selectedIndex != entry; step++) {
            if (step == 13) throw new AssertionError("entry " + entry + " is not enabled");
            byte before = picker.selectedIndex;
            tap(DOWN);
            await(() -> picker.selectedIndex != before && !(Boolean) fieldOf(menu(), "paused"));
        }
        tap(FIRE);
    }

    /** From the main menu: new game, the chapter map, its part picker and the part (1..3). */
    static void toPart(int part) throws Exception
    {
        byte[] o = GameController.options;
        selectMain(o[2] + o[3] + o[4] + o[5] == 0 ? 2 : 1);
        awaitState(7);
        tap(FIRE);
        await(() -> (Byte) fieldOf(menu(), "mode") == 1 && !(Boolean) fieldOf(menu(), "inputLocked"));
        for (int i = 1; i < part; i++) {
            tap(DOWN);
            await(() -> !(Boolean) fieldOf(menu(), "inputLocked"));
        }
        tap(FIRE);
        awaitState(3 + part);
    }

    /** Waits out the key block of the level menu's message box, then closes it. */
    static void closeMessage() throws Exception
    {
        Scene box = menu();
        await(() -> (Boolean) fieldOf(box, "timerExpired"));
        tap(FIRE);
        await(() -> GameController.instance.state == 0 || menu() != box || (Byte) fieldOf(box, "state") < 4);
    }

    /** The text of the level menu's message box, once it shows one (its states 4, 8 and 9). */
    static String message(int state) throws Exception
    {
        await(() -> (Byte) fieldOf(menu(), "state") == state);
        return String.join(" ", (String[]) fieldOf(fieldOf(menu(), "listMenu"), "items"));
    }

    /** Runs the action between two ticks of the game's loop. */
    static void stopped(Action action) throws Exception
    {
        KeyInput canvas = GameController.canvas;
        canvas.setListener(null);
        await(() -> fieldOf(canvas, "loop") == null);
        try {
            action.run();
        } finally {
            canvas.setListener(GameController.instance);
        }
    }

    static Stage level() { return GameController.instance.level; }

    static Scene menu() { return level().menu; }

    static Scene hud() { return level().hud; }

    static void awaitMenu(byte state) throws Exception
    {
        await(() -> GameController.instance.state == 3 && fieldOf(menu(), "state").equals(state) && !(Boolean) fieldOf(menu(), "paused"));
    }

    static void awaitState(int state) throws Exception
    {
        await(() -> GameController.instance.state == state && level() != null && (state == 3 ? menu() : hud()) != null);
        ticks(3);
    }

    /** Presses and releases a key; returns once the one update that sees the press has run. */
    static void tap(int key) throws Exception
    {
        KeyInput canvas = GameController.canvas;
        int code = key < 0 ? key : canvas.getKeyCode(key);
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        await(() -> !(key == SOFT_LEFT ? canvas.softPressed[1] : key == SOFT_RIGHT ? canvas.softPressed[2]
            : key == UP ? canvas.upPressed() : key == DOWN ? canvas.downPressed() : key == LEFT ? canvas.leftPressed()
            : key == RIGHT ? canvas.rightPressed() : canvas.firePressed()));
    }

    /** Waits for the game's loop to run n more updates. */
    static void ticks(int n) throws Exception
    {
        int target = updates() + n;
        await(() -> updates() >= target);
    }

    static int updates() throws Exception
    {
        return (Integer) fieldOf(GameController.canvas, "updates");
    }

    static void await(Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + 30000L;
        while (true) {
            try {
                if (condition.holds()) return;
            } catch (RuntimeException notYet) {
                if (System.currentTimeMillis() > end) throw notYet;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20L);
        }
    }

    /** A field of an object, or a static one of a class, whatever its access. */
    static Object fieldOf(Object owner, String name) throws Exception
    {
        return field(owner, name).get(owner instanceof Class ? null : owner);
    }

    static void setField(Object owner, String name, Object value) throws Exception
    {
        field(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    private static Field field(Object owner, String name) throws Exception
    {
        Field field = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
