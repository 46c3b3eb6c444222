/*
 * Runs queued cell strikes on each update. A strike fires only on its own turn, and does so every
 * third matching update. Each firing spawns a type-21 bullet centred on its cell, drifting up and
 * sideways. After ten firings the next update explodes the cell and drops the entry.
 */
package classes;

import java.util.Vector;

final class TaskQueue
{

	Vector tasks;
	
	final BattleScreen2 owner;
	
	TaskQueue( BattleScreen2 parent)
	{
		this.owner = parent;
		
		tasks = new Vector(15);
	}
	
	public final void update()
	{
		int size = tasks.size();
		
		for ( byte p = 0 ; p < size ; p ++ ) 
		{
			Move action;
			
			if ( (action = (Move)tasks.elementAt(p)).count == 0 )
			{
				BattleScreen2.explodeAt( owner, action.x, action.y );
				
				// Returning right after the removal stops the loop, whose bound was taken earlier,
				// from stepping past the shortened vector.
				tasks.removeElementAt(p);
				
				return;
			}
			
			// The && skips the decrement while it is the other side's turn, so the countdown
			// pauses.
			if ( action.active == BattleScreen2.isPlayerTurn(owner) && -- action.interval == 0 ) {
				
				Bullet attack = (Bullet) BattleScreen2.getWorld(owner).actorsByType[21].spawn( (short) 0, (short) 0, (byte) 0 );
				
				owner.centerOnCell( attack, action.x, action.y );
				
				attack.active = true;
				attack.speedY = (byte) -RandomUtil.randomRange(2, 4);
				attack.speedX = (byte) RandomUtil.randomRange(-1, 1);
				
				action.interval = 3;
				
				action.count--;
			}
		}
		
	}
	
}
