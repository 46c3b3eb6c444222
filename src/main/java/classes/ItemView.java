/*
 * Draws one menu entry, either as a text label in a given font or as a stage sprite centred across
 * the 128-pixel-wide screen; draw moves it to the requested y.
 */
package classes;

import javax.microedition.lcdui.Graphics;

final class ItemView
{
  // Member variables
  private Actor sprite = null;
  private String label = null;

  private ImageFont font = null;

  private short baseline;

  // Constructor
  public ItemView(Stage StageRef, byte IndexID, String Label, ImageFont FontRef)
  {
    // The value -0x7f marks a text entry; any other IndexID picks the stage's prototype sprite of
    // that type.
    if (IndexID == -0x7f) // Text
    {
      label = Label;
      font = FontRef;
    }
    else // Sprite
    {
      sprite = StageRef.actorsByType[IndexID];
      sprite.posX = (short) ((128 - sprite.width) >> 1);
    }
    baseline = 5;
  }

  // Method definitions
  protected final void draw(Graphics g, short y)
  {
    if (label != null) font.drawText(g, baseline, y, label);
    else { sprite.posY = y; sprite.draw(g); }
  }

} // class
