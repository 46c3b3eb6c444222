/*
 * Spawns copies in a random state from randomRange(1, 3). computeSpeedX returns a value from
 * randomRange(-4, 4), and computeSpeedY returns the negative of randomRange(5, 11). Each update
 * adds 1 to speedY and removes the actor once withinRect places it outside the 128 by 220 view at
 * the current scroll position.
 */
package classes;

final class Wanderer extends Actor {
	public Wanderer(final byte setIndex, final short x, final short y, final byte layer, final short id) {
		super(GameController.instance.level, setIndex, x, y, layer, id);
	}

	public final Actor spawn(final short x, final short y, final byte id) {
		final Wanderer wanderer = new Wanderer(super.setIndex, x, y, super.layer, id);
		wanderer.setState((byte)RandomUtil.randomRange(1, 3));
		GameController.instance.level.addActor(wanderer);
		return wanderer;
	}

	protected final byte computeSpeedX() {
		return (byte)RandomUtil.randomRange(-4, 4);
	}

	protected final byte computeSpeedY() {
		return (byte)-RandomUtil.randomRange(5, 11);
	}

	protected final void updateState() {
		++super.speedY;
		if (!RandomUtil.withinRect(super.posX, super.posY, super.width, super.height, GameController.instance.level.scrollX, GameController.instance.level.scrollY, 128, 220)) {
			GameController.instance.level.removeActor((Actor)this);
		}
	}
}
