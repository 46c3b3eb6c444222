/*
 * An actor whose kind is worked out once from its setIndex and then cached. isSunk compares
 * hitCount with that cached kind. On each state update, once posX passes the level's edgeWidth, it
 * sends message 77 to the HUD and then removes itself from the level.
 */
package classes;

public final class Creature extends Actor {
	public byte hitCount;
	public byte startRow;
	private byte cachedKind;
	public byte startColumn;

	public Creature(final byte setIndex, final short x, final short y, final byte layer, final short id) {
		super(GameController.instance.level, setIndex, x, y, layer, id);
		this.cachedKind = 0;
		this.hitCount = 0;
		this.startRow = 0;
		this.startColumn = 0;
		this.setState((byte)0);
	}

	public final Actor spawn(final short x, final short y, final byte id) {
		final Creature creature = new Creature(super.setIndex, x, y, super.layer, id);
		creature.setState((byte)0);
		GameController.instance.level.addActor(creature);
		return creature;
	}

	protected final byte computeSpeedX() {
		return 0;
	}

	protected final byte computeSpeedY() {
		return 0;
	}

	protected final void updateState() {
		if (super.posX > GameController.instance.level.edgeWidth) {
			GameController.instance.level.hud.onMessage((byte)77, (Actor)this, null);
			GameController.instance.level.removeActor(this);
		}
	}

	public final byte getKind() {
		// Zero means the kind has not been worked out yet. Every branch below stores a nonzero
		// value, so the switch runs at most once per creature. Example: setIndex 30 gives 3, and
		// setIndex 7 falls to the default and gives 1.
		if (this.cachedKind != 0) {
			return this.cachedKind;
		}
		switch (super.setIndex) {
			case 3: {
				this.cachedKind = 1;
				break;
			}
			case 4: {
				this.cachedKind = 2;
				break;
			}
			case 6: {
				this.cachedKind = 4;
				break;
			}
			case 5:
			case 30: {
				this.cachedKind = 3;
				break;
			}
			default: {
				this.cachedKind = 1;
				break;
			}
		}
		return this.cachedKind;
	}

	public final boolean isSunk() {
		// This compares against the cached field, not getKind(), so it depends on getKind having
		// run first; until then cachedKind is 0.
		return this.cachedKind == this.hitCount;
	}
}
