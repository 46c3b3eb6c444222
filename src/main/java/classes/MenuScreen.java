/*
 * Lets the player pick among five stage actors, up to the furthest one reached as stored in
 * options[2]. onEnter sets each actor's state and places the cursor. The arrow keys move the
 * cursor within that range, fire or soft key 1 starts the chosen chapter, and soft key 2 returns
 * to the main menu.
 */
package classes;

import javax.microedition.lcdui.Graphics;

final class MenuScreen implements Scene
{
  // Member variables
  private final byte[] menuOrder =
  {
    3,4,5,6,7
  };
  private byte selectedIndex = 0;
  private byte lastIndex = 0;

  private Actor cursor;

  /**
   * Taken from GameController when the screen is created, so a later level swap is not seen here.
   */
  private Stage game = GameController.instance.level;

  // Method definitions
  public final void onEnter()
  {
    game.minScrollX = 0;
    game.edgeWidth = 128; game.edgeHeight = 160;
    game.setViewWidth((short) 128);
    game.maxScrollX = (short) (game.edgeWidth - game.viewWidth); game.maxScrollY = (short) (game.edgeHeight - game.viewHeight);
    cursor = game.actorsById[2];
    // With options[2] = 2, actors 0 and 1 get state 0, actor 2 gets state 1 and actors 3 and 4 get
    // state 2, and the cursor starts at 2.
    lastIndex = GameController.options[2];
    for (int i = 0, len = menuOrder.length; i < len; i++) // Update Menu Items
    {
      short levelID = (short) menuOrder[i];
      game.actorsById[ levelID ].setState(
      (i<lastIndex) ? ((byte) 0) : (i == lastIndex) ? ((byte) 1) : ((byte) 2));
    }
    // A value of 5 is past the last of the five entries, so lastIndex is pulled back to 4.
    lastIndex -= (lastIndex == 5) ? 1 : 0;
    selectedIndex = lastIndex;
    updateCursor();
  }

  public final boolean isBlocking()
  {
    return false;
  }

  public final void onKey(KeyInput KeyState)
  {
    if ((KeyState.leftPressed() && KeyState.leftTicks()==0)||(KeyState.upPressed() && KeyState.upTicks()==0))
    {
      --selectedIndex;
      updateCursor();
    }
    else
    if ((KeyState.rightPressed() && KeyState.rightTicks()==0)||(KeyState.downPressed() && KeyState.downTicks()==0))
    {
      ++selectedIndex;
      updateCursor();
    }
    else
    if ((KeyState.firePressed() && KeyState.fireTicks()==0) || (KeyState.softPressed[1] && KeyState.softTicks[1]==0))
    {
      // The chapter is one past the chosen index, and the index is also sent to the level's menu
      // in a one-byte array.
      GameController.instance.chapter = (byte) (selectedIndex + 1);
      GameController.instance.level.menu.onMessage((byte) 3, null, new byte[] { (byte) selectedIndex });
    }
    else if (KeyState.softPressed[2] && KeyState.softTicks[2]==0)
      GameController.instance.enterMainMenu();
  }

  private void updateCursor()
  {
    // Clamps the choice to the range 0 to lastIndex, so locked entries cannot be reached.
    if (selectedIndex < 0) selectedIndex = 0;
    else
    if (selectedIndex > lastIndex) selectedIndex = lastIndex;
    short levelID = (short) menuOrder[selectedIndex];
    Actor sprite = (Actor) game.actorsById[ levelID ];
    // Centres the cursor over the actor: a cursor 8 pixels wider sits 4 pixels to its left.
    cursor.posX = (short) (sprite.posX - ((cursor.width - sprite.width) >> 1));
    cursor.posY = (short) (sprite.posY - ((cursor.height - sprite.height) >> 1));
  }

  public final void paint(Graphics graphics)
  {
    short hudOffset;
    // Picks string 16 or 17 for the centred heading, depending on whether the stage is in a menu.
    hudOffset = (short) (game.inMenu ? 0x10 : 0x11);
    GameController.instance.font.drawText(graphics, (128 - GameController.instance.font.textWidth(GameController.strings[hudOffset])) >> 1, 2, GameController.strings[hudOffset]);
    GameController.instance.font.drawText(graphics, 6, 142, GameController.strings[0x12]);
    GameController.instance.font.drawText(graphics, 88, 142, GameController.strings[0xf]);
  }

  public final void onMessage(byte MessageType, Actor SenderRef, Object MessageValue)
  {
  }

  public final void onKeyReleased(KeyInput keyState)
  {
  }

} // class
