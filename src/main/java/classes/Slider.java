/*
 * Moves one sprite straight up or down by 5 pixels per update, because both speed hooks return 0.
 * The second constructor makes a rising shot that travels from y 138 towards a target point. When
 * the shot reaches the target it reports the actor it hit to the stage's hud with message 55, then
 * removes itself. The first constructor makes a sprite that sinks until y 138, sends message 111
 * and removes itself.
 */
package classes;

final class Slider extends Actor
{
	
	private short startX;
	private short startY;
	private short limit;
	private int dx;
	private int dy;
	private Stage manager;
	/**
	 * True for the sinking kind from the first constructor, false for the rising shot.
	 */
	private boolean retreating;	//отступить

	public Slider(byte setIndex, short x, short y, byte layer, short id)
	{
		super(
			GameController.instance.level,
			setIndex,
			x, y, (byte) layer,
			id);
		
		this.manager = GameController.instance.level;
		this.startX = x;
		this.startY = y;
		this.limit = 138;
		dx = 0;
		dy = 1;
		retreating = true;
	}

	public Slider(byte setIndex2, short x, short targetX, short targetY, byte layer)
	{
		super(
			GameController.instance.level,
			setIndex2, x,
			(short)138,
			layer, (short) 0);
		this.manager = GameController.instance.level;
		this.startX = x;
		this.startY = (short)138;
		this.limit = targetY;
		// The path's slope comes from these two differences. A targetY of 138 would make dy 0.
		dx = targetX - x;
		dy = targetY - 138;
		retreating = false;
	}

	protected final byte computeSpeedX()
	{
        return 0;
	}

	protected final byte computeSpeedY() {
		return 0;
	}

	protected final void updateState()
	{
		if ( !retreating )
		{
			posY-=5;
			
			// x follows the line from the start point to the target. Example: start (50,138) and
			// target (80,88) give dx 30 and dy -50, so at y 133 x is 50 + (-5*30/-50) = 53.
			posX = (short) ( startX +(( posY-startY ) *dx/dy) );


			// Keeps rising until y is at or above limit, which the 5-pixel steps can pass by up to
			// 4 pixels.
			if ( posY > limit ) return;

			// search the active actors from the last one for a target hit by this one
			Actor unit = null;
			int i = manager.activeCount - 1;
			while (true)
				if (i < 0)
				{
					unit = null;
					break;
				}
				else
				if (manager.actors[i] != manager.nullActor
						&& ((manager.actors[i].setIndex >= 3 && manager.actors[i].setIndex <= 6) || manager.actors[i].setIndex == 30))
				{
					Actor candidate = manager.actors[i];
					if (RandomUtil.overlaps(this.posX, this.posY, width, height,
							candidate.posX, candidate.posY, candidate.width, candidate.height))
					{
						unit = candidate;
						break;
					}
					i--;
				} else
				{
					i--;
				}
			if (unit != null) manager.hud.onMessage( (byte) 55, unit, null );

			else {
				// On a miss the sender is null and the payload holds the x position and the target
				// y.
				manager.hud.onMessage( (byte) 55, null, new short[]{ posX,this.limit} );
			}
						
		} else
		{
			this.posY+=5;
			
			// Sinks until y reaches 138, then reports 111.
			if ( this.posY < limit ) return;

			manager.hud.onMessage( (byte) 111, null, null );
		}
        manager.removeActor(this);
	}

	public final Actor spawn(short x, short y, byte id)
	{
		Slider newActor;
		(newActor = new Slider(setIndex, x, y, layer, (short) id)).setState((byte) 0);
		GameController.instance.level.addActor(newActor);
		return newActor;
	}

}
