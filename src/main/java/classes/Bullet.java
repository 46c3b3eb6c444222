/*
 * An actor with zero computed speed that, once both active and finished, removes itself from the
 * level. Before removal, set 10, or set 8 when fromPlayer is true, sends HUD message 66 with
 * soundData.
 */
package classes;

final class Bullet extends Actor
{
    public boolean active;
    public boolean fromPlayer;
    public byte[] soundData;
    
    public Bullet(final byte setIndex, final short posX, final short posY, final byte layer, final short id) {
        super(GameController.instance.level, setIndex, posX, posY, layer, id);
        this.active = false;
        this.fromPlayer = false;
        this.soundData = null;
        this.setState((byte)0);
    }
    
    @Override
    public final Actor spawn(final short posX, final short posY, final byte id) {
        final Bullet bullet;
        (bullet = new Bullet(this.setIndex, posX, posY, this.layer, id)).setState((byte)0);
        GameController.instance.level.addActor(bullet);
        return bullet;
    }
    
    @Override
    protected final byte computeSpeedX() {
        return 0;
    }
    
    @Override
    protected final byte computeSpeedY() {
        return 0;
    }
    
    @Override
    protected final void updateState() {
        if (this.active && this.finished) {
            if (this.setIndex == 8 && this.fromPlayer || this.setIndex == 10) {
                GameController.instance.level.hud.onMessage((byte)66, null, this.soundData);
            }
            GameController.instance.level.removeActor(this);
        }
    }
}
