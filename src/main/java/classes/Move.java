/*
 * Records one cell strike: its grid cell, shots left, shot interval and the turn it fires on.
 */
package classes;

final class Move
{

	byte x;
	byte y;
	
	byte count=10;
	public byte interval = 3;

	boolean active = false;
	
	
	public Move(byte x, byte y, boolean isplayerturn)
	{
		this.x = x;
		this.y = y;
		this.active = isplayerturn;
		
	}
	
}
