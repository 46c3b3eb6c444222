/*
 * A falling actor that gains 1 of vertical speed per update and adds stepSize to its horizontal
 * speed every stepInterval updates, then reports what it hit to its owner Scene. Inside the active
 * area it checks, in order, an overlap from findOverlap(20, 20), a positive tile in layer 1 and an
 * overlap from findOverlap(3, 6). Leaving the area removes it. Owner and aggression pass from the
 * template to each spawned walker.
 */
package classes;

final class Walker extends Actor {
	private Scene owner;

	public boolean isAggressive;

	byte stepSize;

	byte stepInterval;

	private byte stepCounter;

	final boolean[] windToRight;

	final byte[] windIntervals;

	public Walker(final byte setIndex, final short x, final short y, final byte layer, final short id) {
		super(GameController.instance.level, setIndex, x, y, layer, id);
		this.owner = null;
		this.isAggressive = false;
		this.stepSize = 0;
		this.stepInterval = 1;
		this.stepCounter = this.stepInterval;
		this.windToRight = new boolean[] { false, false, true, false, true, false, true };
		this.windIntervals = new byte[] { 100, 5, 5, 4, 4, 3, 3 };
	}

	protected final byte computeSpeedX() {
		return 0;
	}

	protected final byte computeSpeedY() {
		return 0;
	}

	/**
	 * speedY rises every tick. speedX advances by stepSize once every stepInterval ticks, and
	 * stepCounter reloads from stepInterval only when it reaches 0.
	 */
	protected final void updateState() {
		++super.speedY;
		if (--this.stepCounter == 0) {
			this.stepCounter = this.stepInterval;
			super.speedX += this.stepSize;
		}
		final Stage level = GameController.instance.level;
		// The active area runs from x 0 across edgeWidth, and from y -80 over 240 pixels.
		if (RandomUtil.withinRect(super.posX, super.posY, super.width, super.height, 0, -80, level.edgeWidth, 240)) {
			final Actor overlap = level.findOverlap(this, (byte)20, (byte)20);
			if (overlap != null) {
				// Aggressive walkers report 88 without the other actor; others report 55 and pass
				// it along.
				if (this.isAggressive) {
					this.owner.onMessage((byte)88, this, null);
				}
				else {
					this.owner.onMessage((byte)55, this, overlap);
				}
				GameController.instance.level.removeActor((Actor)this);
			}
			else {
				final byte[][] layerData = level.getLayerData((byte)1);
				try {
					// Tiles are 12 pixels, read with offsets of 20 down and 4 across; e.g. posX
					// 40, posY 56 reads row 3, column 3. Indices outside the grid throw and are
					// ignored.
					if (layerData[(super.posY - 20) / 12][(super.posX - 4) / 12] > 0) {
						if (this.isAggressive) {
							this.owner.onMessage((byte)88, this, null);
						}
						else {
							this.owner.onMessage((byte)55, this, null);
						}
						GameController.instance.level.removeActor((Actor)this);
					}
				}
				catch (final Exception ex) {}
				final Actor overlap2 = level.findOverlap(this, (byte)3, (byte)6);
				if (overlap2 != null) {
					// This hit reports 88 together with the actor, whether or not the walker is
					// aggressive.
					this.owner.onMessage((byte)88, this, overlap2);
					GameController.instance.level.removeActor((Actor)this);
				}
			}
		}
		else {
			// Only a non-aggressive walker tells its owner with message 66 that it left the area.
			if (!this.isAggressive) {
				this.owner.onMessage((byte)66, null, null);
			}
			GameController.instance.level.removeActor((Actor)this);
		}
	}

	/**
	 * Stores owner and aggression on this template before spawn copies them, so later spawns from
	 * it inherit both. owner must be non-null once a walker enters the active area.
	 */
	public final Actor spawnOwned(final short x, final short y, final boolean isAggressive, final Scene owner) {
		this.owner = owner;
		this.isAggressive = isAggressive;
		return this.spawn(x, y, (byte)0);
	}

	public final Actor spawn(final short x, final short y, final byte id) {
		final Walker walker = new Walker(super.setIndex, x, y, super.layer, id);
		walker.setState((byte)0);
		GameController.instance.level.addActor((Actor)walker);
		// Owner and aggression are copied from this template after the new walker is added to the
		// level.
		walker.owner = this.owner;
		walker.isAggressive = this.isAggressive;
		return (Actor)walker;
	}
}
