package unnamed;

import game.GameLevel;

/**
 * Abstract sprite base class with movement, counters, and directional state management.
 */
public abstract class MovingSprite extends Sprite {

	/** Counter starting at the loaded value of attribute 5 */
	protected int remaining;

	/** Value of attribute 5, advanced together with remaining */
	protected int elapsed;

	/** Value of attribute 4 */
	protected int delay;

	/** Extended flag set for additional state tracking */
	private int flags2;

	/**
	 * @param world reference to the game level
	 */
	public MovingSprite(GameLevel world) {
		super(world);
	}

	/**
	 * Loads sprite from resource data: initializes movement parameters.
	 * Reads speed, delay, and elapsed value from attributes.
	 *
	 * @param itemType item type identifier
	 * @param attrs attribute set (speed at index 3, delay at 4, elapsed at 5)
	 * @param frameSets animation frame sets
	 */
	public void load(int itemType, Attributes attrs, FrameSetList frameSets) {
		super.load(itemType, attrs, frameSets);
		// This replaces the speed left by the base load with attribute 3, and ignores any earlier
		// addSpeed.
		this.speed = attrs.valueAt(3);
		this.delay = attrs.valueAt(4);
		this.elapsed = attrs.valueAt(5);
		// Both counters start equal and advanceTime adds the same amount to each, so this class
		// keeps them equal.
		this.remaining = this.elapsed;
	}

	/**
	 * Adds the given amount to both counters.
	 *
	 * @param dt amount to add
	 */
	public final void advanceTime(int dt) {
		this.elapsed += dt;
		this.remaining += dt;
	}

	/**
	 * Returns the remaining counter.
	 *
	 * @return remaining value
	 */
	public final int getRemaining() {
		return this.remaining;
	}

	/**
	 * Returns the elapsed counter.
	 *
	 * @return elapsed value
	 */
	public final int getElapsed() {
		return this.elapsed;
	}

	/**
	 * Sets one or more flag bits in the extended flag field.
	 * Uses bitwise OR to combine flags.
	 *
	 * @param flag bitmask to add to existing flags
	 */
	protected final void setFlag(int flag) {
		this.flags2 |= flag;
	}

	/**
	 * Clears one or more flag bits from the extended flag field.
	 * Uses bitwise AND-NOT to remove flags.
	 *
	 * @param flag bitmask to clear from existing flags
	 */
	protected final void clearFlag(int flag) {
		this.flags2 &= ~flag;
	}

	/**
	 * Checks if any of the specified flag bits are set in the extended flag field.
	 * Uses bitwise AND to test flag presence.
	 *
	 * @param flag bitmask to test against flag set
	 * @return true if any bit in flag is currently set
	 */
	protected final boolean hasFlag(int flag) {
		return (this.flags2 & flag) != 0;
	}

	/**
	 * Returns horizontal movement direction based on facing flags.
	 * Returns -1 for left, +1 for right, 0 for stationary.
	 *
	 * @return horizontal direction (-1, 0, or +1)
	 */
	protected final int horizontalDirection() {
		// Left is tested before right, so left wins if both bits are set. verticalDirection gives
		// up the same priority over down.
		if ((this.flags & 0x4) > 0) return -1;
		return (this.flags & 0x8) > 0 ? 1 : 0;
	}

	/**
	 * Returns vertical movement direction based on facing flags.
	 * Returns -1 for up, +1 for down, 0 for stationary.
	 *
	 * @return vertical direction (-1, 0, or +1)
	 */
	protected final int verticalDirection() {
		if ((this.flags & 0x2) > 0) return -1;
		return (this.flags & 0x1) > 0 ? 1 : 0;
	}

	/**
	 * Sets movement velocity and updates facing direction flags.
	 * Applies diagonal movement scaling (72%) when moving in both directions.
	 *
	 * @param dirX direction on x-axis: -1 for left, 0 for none, +1 for right
	 * @param dirY direction on y-axis: -1 for up, 0 for none, +1 for down
	 */
	protected void setVelocity(int dirX, int dirY) {
		// 72% keeps diagonal speed close to straight speed. Speed 10 gives 7 on each axis, while
		// speed 1 gives 0, since the result is truncated.
		int modifier = (dirX != 0 && dirY != 0) ? 72 : 100;
		int base = this.speed * modifier / 100;
		this.velocityX = dirX * base;
		this.velocityY = dirY * base;

		if (dirX != 0) {
			// Bits are 0x1 down, 0x2 up, 0x4 left and 0x8 right, and both masks also drop any
			// higher bits. Pure horizontal motion leaves exactly one bit. Diagonal motion keeps
			// one horizontal and one vertical bit.
			if (dirY == 0) this.flags &= 0xC;
			this.flags &= 0x3;
			this.flags |= (dirX > 0) ? 0x8 : 0x4;
		}

		if (dirY != 0) {
			if (dirX == 0) this.flags &= 0x3;
			this.flags &= 0xC;
			this.flags |= (dirY > 0) ? 0x1 : 0x2;
		}
	}

	/** Resets velocity to zero on both axes. */
	protected void stopMoving() {
		// The flags are left as they are, so facing and mirroring persist while stopped.
		this.velocityY = 0;
		this.velocityX = 0;
	}

	/**
	 * Resets sprite to default state: clears counters and flags.
	 * Also calls parent's reset() to clear base sprite state.
	 */
	public void reset() {
		this.remaining = 0;
		this.elapsed = 0;
		this.delay = 0;
		this.flags2 = 0;
		super.reset();
	}
}
