/*
 * Plain record of start and origin byte offsets, a hidden flag, a state that starts at 1 and an
 * active flag.
 */
package classes;

final class SpriteInfo
{
  // Member variables
  byte startX; public byte startY;
  byte originX; byte originY;
  public byte state = 1;
  boolean hidden;

  // Constructor
  public SpriteInfo(byte StartX, byte StartY, byte OriginX, byte OriginY, boolean Hidden)
  {
    startX = StartX;
    startY = StartY;
    originX = OriginX;
    originY = OriginY;
    hidden = Hidden;
  }

  public boolean active = false;

} // class
