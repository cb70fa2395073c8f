package unnamed;

import game.GameLevel;

/**
 * Sprite that applies an effect to the player actor, or fires missiles after a specified delay.
 */
public final class TimedSprite extends Sprite {

	/** Timestamp when the sprite was initialized (ms) */
	private long startTime;

	/** Effect mode: 1-4 apply an effect to the player actor, 5 fires missiles when the delay expires */
	private int mode;

	/** Effect amount; in mode 5 the number of missile attempts */
	private int amount;

	/** Delay before the sprite expires (ms) */
	private int delay;

	/**
	 * @param world reference to the game level
	 */
	public TimedSprite(GameLevel world) {
		super(world);
	}

	/**
	 * No-operation collision handler (timed sprites do not respond to collisions).
	 *
	 * @param other colliding sprite
	 */
	public final void onCollide(Sprite other) {
	}

	/**
	 * Applies the configured effect to the player actor and marks this sprite for removal;
	 * modes without an effect leave the sprite in place.
	 *
	 * @param actor player actor to apply effect to
	 */
	public final void applyEffect(PlayerActor actor) {
		// removed is set first and the default branch restores it, so only modes 1 to 4 consume
		// the sprite.
		this.removed = true;

		switch (mode) {
			case 1: actor.setTimer(0, amount); break;
			case 2: actor.setTimer(1, amount); break;
			case 3: actor.beginTimed(amount); break;
			case 4: actor.addBonus(amount); break;
			default: this.removed = false;
		}
	}

	/**
	 * Initializes the timed sprite with effect mode, magnitude, and timing.
	 * Records spawn timestamp for delay comparison.
	 *
	 * @param itemType  item type identifier
	 * @param attrs     attribute set (mode at index 3, amount at 4, delay at 5)
	 * @param frameSets animation frame sets
	 */
	public final void load(int itemType, Attributes attrs, FrameSetList frameSets) {
		super.load(itemType, attrs, frameSets);
		this.mode = attrs.valueAt(3);
		this.amount = attrs.valueAt(4);
		this.delay = attrs.valueAt(5);
		this.startTime = System.currentTimeMillis();
	}

	/**
	 * Updates the sprite: checks if delay has elapsed, marks it for removal on expiration
	 * (mode 5 also fires missiles in random directions), and delegates to parent update.
	 *
	 * @param timestamp current game time (ms)
	 */
	public final void update(long timestamp) {
		// A delay of 0 or less never expires.
		if (this.delay > 0 && timestamp - this.startTime >= this.delay) {
			this.removed = true;

			if (this.mode == 5) {
				for (int i = 0; i < this.amount; i++) {
					// For a non-negative random value each component is -1, 0 or 1. A (0,0) draw
					// fires nothing, so fewer than amount missiles may appear.
					int rx = this.world.nextRandom() % 3 - 1;
					int ry = this.world.nextRandom() % 3 - 1;

					if (rx != 0 || ry != 0) {
						this.world.fireMissile(4, this.x, this.y, rx, ry);
					}
				}
				this.world.shake();
			}
		}
		// Once removed is set, the parent update deactivates actors of this type and skips
		// animation.
		super.update(timestamp);
	}
}
