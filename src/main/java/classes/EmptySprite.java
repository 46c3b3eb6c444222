/*
 * An invisible placeholder actor with setIndex -1. Its updateState does nothing, both speed
 * methods return 0, and spawn returns null instead of a copy.
 */
package classes;

final class EmptySprite extends Actor {
	EmptySprite(final Stage stage) {
		super(stage, (byte)(-1), (short)0, (short)0, (byte)0, (short)0);
		super.visible = false;
		super.flipped = true;
		super.dirty = true;
	}

	protected final void updateState() {
	}

	protected final byte computeSpeedX() {
		return 0;
	}

	protected final byte computeSpeedY() {
		return 0;
	}

	public final Actor spawn(final short x, final short y, final byte id) {
		return null;
	}
}
