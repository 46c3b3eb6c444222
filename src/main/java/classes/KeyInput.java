package classes;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas and loop. Each tick updates the listener, paints it through draw and then
 * counts up the ticks of the keys held. A key tapped between two ticks still reaches one update.
 */
public final class KeyInput extends Canvas implements Runnable
{
    private static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3, FIRE = 4;
    // Soft key codes sent by the emulator's device: index 1 the left key, 2 the right one.
    private static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static final long TICK_MILLIS = 50L;

    private final boolean[] pressed = new boolean[5];
    private final boolean[] held = new boolean[5];
    private final int[] ticks = new int[5];
    public final boolean[] softPressed = new boolean[3];
    private final boolean[] softHeld = new boolean[3];
    public final int[] softTicks = new int[3];
    // the update count when each key went down: a key is counted only by the updates that saw it
    private final int[] pressedAt = new int[5];
    private final int[] softPressedAt = new int[3];
    private int updates;

    private final Object lock = new Object();
    private Renderable listener;
    private Thread loop;

    KeyInput()
    {
        setFullScreenMode(true);
    }

    /**
     * Names what the loop drives; null stops the loop after its current tick.
     */
    public final void setListener(Renderable listener)
    {
        synchronized (lock) {
            this.listener = listener;
            if (listener != null && loop == null) {
                loop = new Thread(this);
                loop.start();
            }
        }
    }

    public final void run()
    {
        while (true) {
            Renderable current;
            synchronized (lock) {
                if ((current = listener) == null) {
                    loop = null;
                    return;
                }
            }
            long start = System.currentTimeMillis();
            synchronized (this) { ++updates; }
            current.update(this);
            repaint();
            serviceRepaints();
            countTicks();
            long rest = TICK_MILLIS - (System.currentTimeMillis() - start);
            try { Thread.sleep(rest > 0 ? rest : 1); } catch (InterruptedException e) {}
        }
    }

    /**
     * The game draws a 128 x 160 screen; the rest of a larger display stays black.
     */
    protected final void paint(Graphics g)
    {
        Renderable current = listener;
        g.setColor(0);
        g.fillRect(128, 0, getWidth() - 128, getHeight());
        g.fillRect(0, 160, 128, getHeight() - 160);
        g.setClip(0, 0, 128, 160);
        if (current != null) current.draw(g);
    }

    private synchronized void countTicks()
    {
        for (int i = 0; i < 5; ++i) {
            if (pressed[i] && pressedAt[i] < updates) {
                if (held[i]) ++ticks[i]; else pressed[i] = false;
            }
        }
        for (int i = 1; i < 3; ++i) {
            if (softPressed[i] && softPressedAt[i] < updates) {
                if (softHeld[i]) ++softTicks[i]; else softPressed[i] = false;
            }
        }
    }

    /**
     * The keys held now count as already handled.
     */
    public final synchronized void consume()
    {
        for (int i = 0; i < 5; ++i) if (pressed[i] && ticks[i] == 0) ticks[i] = 1;
        for (int i = 1; i < 3; ++i) if (softPressed[i] && softTicks[i] == 0) softTicks[i] = 1;
    }

    private int keyIndex(int keyCode)
    {
        switch (getGameAction(keyCode)) {
            case Canvas.UP: return UP;
            case Canvas.DOWN: return DOWN;
            case Canvas.LEFT: return LEFT;
            case Canvas.RIGHT: return RIGHT;
            case Canvas.FIRE: return FIRE;
            default: return -1;
        }
    }

    protected final synchronized void keyPressed(int keyCode)
    {
        int soft = keyCode == SOFT_LEFT ? 1 : keyCode == SOFT_RIGHT ? 2 : 0;
        if (soft != 0) {
            softPressed[soft] = softHeld[soft] = true;
            softTicks[soft] = 0;
            softPressedAt[soft] = updates;
            return;
        }
        int i = keyIndex(keyCode);
        if (i < 0) return;
        pressed[i] = held[i] = true;
        ticks[i] = 0;
        pressedAt[i] = updates;
    }

    protected final synchronized void keyReleased(int keyCode)
    {
        if (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT) {
            softHeld[keyCode == SOFT_LEFT ? 1 : 2] = false;
            return;
        }
        int i = keyIndex(keyCode);
        if (i >= 0) held[i] = false;
    }

    public final boolean upPressed() { return pressed[UP]; }
    public final boolean downPressed() { return pressed[DOWN]; }
    public final boolean leftPressed() { return pressed[LEFT]; }
    public final boolean rightPressed() { return pressed[RIGHT]; }
    public final boolean firePressed() { return pressed[FIRE]; }

    public final int upTicks() { return ticks[UP]; }
    public final int downTicks() { return ticks[DOWN]; }
    public final int leftTicks() { return ticks[LEFT]; }
    public final int rightTicks() { return ticks[RIGHT]; }
    public final int fireTicks() { return ticks[FIRE]; }
}
