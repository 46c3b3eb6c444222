package classes;

final class Wave extends Actor
{
    private short   delay      = 0;

    Scene           owner         = null;
    boolean         movingUp   = true;
    
    public Wave(final byte setIndex, final short x, final short y, final byte layer, final short id)
    {
        super(GameController.instance.level, setIndex, x, y, layer, id);
    }

    protected final byte computeSpeedX()
    {
        return (movingUp) ? ((byte)8) : ((byte)(-8));
    }

    protected final byte computeSpeedY() {
        return -8;
    }

    protected final void updateState() {
        ++speedY;

        // A wave built only through the constructor keeps delay 0, so it goes as soon as speedX is
        // nonzero. A spawned wave at y=40 has delay 41 and goes once posY reaches 41.
        if ((speedX != 0) && (posY >= delay))
        {
            // The owner is told before the wave leaves the level.
            if (owner != null) 
                owner.onMessage((byte)55, null, null);

            GameController.instance.level.removeActor(this);
        }
    }

    public final Actor spawn(final short x, final short y, final byte id)
    {
        final Wave wave = new Wave(this.setIndex, x, y, this.layer, id);

        // A copy keeps the direction of its source.
        wave.movingUp = movingUp;

        wave.setState((byte)0);
        GameController.instance.level.addActor(wave);

        wave.owner = owner; // Inherit the owner
        wave.delay = (short)(y + 1);

        return wave;
    }    
}
