package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite animation controller that cycles through animation frames with configurable speed.
 * Supports animation switching, timing control, and frame rendering with offset support.
 */
public final class Animator {

	/** Reference to the frame set containing all animations */
	private FrameSetList sheet;

	/** Current animation identifier */
	private int animId;

	/** Current frame index within the animation */
	private int frameIdx;

	/** Number of times the animation has fully looped */
	private int loops;

	/** Timestamp when current animation started (milliseconds) */
	private long startTime;

	/** Timestamp of last frame update (milliseconds) */
	private long frameTime;

	/** Frame delay scale as a percentage */
	private int speed;

	/**
	 * Creates a new animator for the specified frame set.
	 * Initializes with animation 0 and frame delay scale 100%.
	 *
	 * @param frameSets reference to the sprite frame set
	 * @param direction unused
	 */
	public Animator(FrameSetList frameSets, int direction) {
		this.sheet = frameSets;
		this.speed = 100;
		// The reset is forced because animId already defaults to 0, and an unforced call would
		// return without setting the timestamps.
		setAnim(0, true);
	}

	/**
	 * Sets the frame delay scale to 50%, so frames advance twice as fast.
	 *
	 * @param percent unused
	 */
	public final void speedUp(int percent) {
		this.speed = 50;
	}

	/** Resets the frame delay scale to 100% (normal rate). */
	public final void resetSpeed() {
		this.speed = 100;
	}

	/**
	 * Forces the animation to display frame 1 of the current animation.
	 *
	 * @param level parameter (unused)
	 */
	public final void setFrameOne(int level) {
		// This does not check the frame count, so an animation with a single frame is left
		// pointing at a nonexistent frame 1.
		this.frameIdx = 1;
	}

	/**
	 * Changes the current animation and resets playback to frame 0.
	 * No-op if the animation is already active (unless force is true).
	 *
	 * @param newAnimId target animation identifier
	 * @param forceReset if true, restart animation even if already active
	 * @return true if animation was changed, false if already active
	 */
	public final boolean setAnim(int newAnimId, boolean forceReset) {
		if (this.animId == newAnimId && !forceReset) {
			return false;
		} else {
			this.animId = newAnimId;
			this.frameIdx = 0;
			this.loops = 0;
			this.startTime = System.currentTimeMillis();
			// frameTime equals startTime so the first frame gets its full delay.
			this.frameTime = this.startTime;
			return true;
		}
	}

	/**
	 * Returns elapsed time since the current animation started.
	 *
	 * @return elapsed time in milliseconds
	 */
	public final long getElapsed() {
		return System.currentTimeMillis() - this.startTime;
	}

	/**
	 * Returns the current animation identifier.
	 *
	 * @return current animation ID
	 */
	public final int getAnimId() {
		return this.animId;
	}

	/**
	 * Returns the width of the current animation frame.
	 *
	 * @return frame width in pixels
	 */
	public final int getWidth() {
		return this.sheet.getImageWidth(this.animId, this.frameIdx);
	}

	/**
	 * Returns the height of the current animation frame.
	 *
	 * @return frame height in pixels
	 */
	public final int getHeight() {
		return this.sheet.getImageHeight(this.animId, this.frameIdx);
	}

	/**
	 * Returns the horizontal drawing offset for the current frame.
	 *
	 * @return x offset in pixels
	 */
	public final int getOffsetX() {
		return this.sheet.getOffsetX(this.animId, this.frameIdx);
	}

	/**
	 * Returns the vertical drawing offset for the current frame.
	 *
	 * @return y offset in pixels
	 */
	public final int getOffsetY() {
		return this.sheet.getOffsetY(this.animId, this.frameIdx);
	}

	/**
	 * Returns the current frame index.
	 *
	 * @return frame index (0-based)
	 */
	public final int getFrame() {
		return this.frameIdx;
	}

	/**
	 * Returns the number of times the current animation has completed a full loop.
	 *
	 * @return loop count
	 */
	public final int getLoopCount() {
		return this.loops;
	}

	/**
	 * Updates the animation state based on elapsed time and frame delay scale.
	 * Advances to next frame when frame duration expires.
	 *
	 * @param currentTime current time in milliseconds
	 */
	public final void update(long currentTime) {
		// The speed percentage scales the delay, so a 120 ms frame at speed 50 lasts 60 ms, and
		// integer division truncates. Because the comparison is strict, a frame lasts slightly
		// longer than its delay. At most one frame advances per call, even after a long pause.
		if (currentTime - this.frameTime > this.sheet.getDelay(this.animId, this.frameIdx) * this.speed / 100) {
			this.frameIdx++;
			this.frameTime = currentTime;

			// Wrapping to frame 0 is the only place loops grows, so it counts completed cycles.
			if (this.frameIdx >= this.sheet.getFrameCount(this.animId)) {
				this.frameIdx = 0;
				this.loops++;
			}
		}
	}

	/**
	 * Renders the current animation frame at the specified position.
	 *
	 * @param x       x-coordinate in pixels
	 * @param y       y-coordinate in pixels
	 * @param mirror  if true, flip frame horizontally
	 * @param anchor  unused
	 * @param g       graphics context to render into
	 */
	public final void draw(int x, int y, boolean mirror, int anchor, Graphics g) {
		// The anchor argument is not forwarded; BOTTOM | LEFT is always passed instead.
		this.sheet.draw(this.animId, this.frameIdx, x, y, mirror, Graphics.BOTTOM | Graphics.LEFT, g);
	}
}
