package classes;

final class Ship extends Actor
{
  // Constructor
  public Ship(byte IndexID, short xPos, short yPos, byte ZLevel, short ID)
  {
    super(GameController.instance.level, IndexID, xPos, yPos, ZLevel, ID);
    // setState clears flipped, so flipped must be set after the call to stay true.
    setState((byte) 0);
    flipped = true;
  }

  // Method definitions
  public final void setState(byte NewState)
  {
    flipped = false;
    super.setState(NewState);
  }

  protected final void updateState()
  {
    if (finished)
    {
      // A finished animation in state 1 returns to state 0 if either check passes.
      if (GameController.isArrow(setIndex) && state == 1) setState((byte) 0);

      else if (GameController.isFirstSplash(setIndex) && state == 1) setState((byte) 0);
    }
  } // updateState

  protected final byte computeSpeedX()
  {
    return 0;
  }

  protected final byte computeSpeedY()
  {
    return 0;
  }

  public final Actor spawn(short xPos, short yPos, byte ID)
  {
    // The child reuses this ship's type and layer; the ID passed in becomes its id.
    Actor child = new Ship(setIndex, xPos, yPos, layer, ID);
    GameController.instance.level.addActor(child);
    child.setState((byte) 0);
    return child;
  }

} // class
