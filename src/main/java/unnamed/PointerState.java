package unnamed;

/**
 * Tracks touch/pointer input state, distinguishing between clicks and drags.
 * Provides event consumption and positional tracking.
 */
public final class PointerState {

	/** Minimum distance (in pixels) a pointer must move to register as drag */
	private final int dragThreshold = 10;

	/** Current pointer x-coordinate */
	private int x;

	/** Current pointer y-coordinate */
	private int y;

	/** Horizontal delta since last update */
	private int deltaX;

	/** Vertical delta since last update */
	private int deltaY;

	/** Most recent action: 0=none, 1=press, 2=release, 3=drag */
	private byte action;

	/** Flag indicating pointer is currently being dragged */
	private boolean dragged;

	/** Flag indicating pointer is currently pressed */
	private boolean pressed;

	/**
	 * Creates a new pointer state tracker.
	 *
	 * @param initFlag unused
	 */
	public PointerState(int initFlag) {
	}

	/**
	 * Updates pointer state based on pointer event type and position.
	 * Distinguishes between click and drag based on movement threshold.
	 *
	 * @param pointerX pointer x-coordinate
	 * @param pointerY pointer y-coordinate
	 * @param eventType 1=press, 2=release, 3=drag
	 */
	public final void onEvent(int pointerX, int pointerY, byte eventType) {
		// Deltas are cleared on every event, so press and release report 0.
		this.deltaX = this.deltaY = 0;
		// Other event codes skip the switch, but they are still stored as the action and move the
		// position.
		switch (eventType) {
			case 1: this.dragged = false; this.pressed = true; break;
			case 2: this.pressed = false; break;
			case 3:
				this.deltaX = pointerX - this.x;
				this.deltaY = pointerY - this.y;
				// A move under 10 px on both axes returns early, leaving position and action
				// unchanged, so small moves accumulate. For example, a press at (0,0) then moves
				// to (6,0) and (12,0) give delta 12 on the second move.
				if (this.deltaX > -this.dragThreshold && this.deltaX < this.dragThreshold &&
					this.deltaY > -this.dragThreshold && this.deltaY < this.dragThreshold)
					return;
				// Only a press clears dragged, so after release isDragged still tells whether the
				// gesture was a drag.
				this.dragged = true;
				break;
		}
		this.action = eventType;
		this.x = pointerX;
		this.y = pointerY;
	}

	/**
	 * Checks if pointer has been dragged (moved beyond threshold while pressed).
	 *
	 * @return true if dragged
	 */
	public final boolean isDragged() {
		return this.dragged;
	}

	/**
	 * Checks if pointer is currently pressed.
	 *
	 * @return true if pressed
	 */
	public final boolean isPressed() {
		return this.pressed;
	}

	/**
	 * Retrieves the most recent pointer action and clears it.
	 * Subsequent calls return 0 until the next event occurs.
	 *
	 * @return action code (0-3)
	 */
	public final int consumeAction() {
		// Reading the action also clears it, so each event is reported once.
		int tempAction = this.action;
		this.action = 0;
		return tempAction;
	}

	/** Clears the action state. */
	public final void clearAction() {
		this.action = 0;
	}

	/**
	 * Returns the current pointer x-coordinate.
	 *
	 * @return x position in pixels
	 */
	public final int getX() {
		return this.x;
	}

	/**
	 * Returns the current pointer y-coordinate.
	 *
	 * @return y position in pixels
	 */
	public final int getY() {
		return this.y;
	}

	/**
	 * Returns the horizontal delta since last update.
	 *
	 * @return x displacement in pixels
	 */
	public final int getDeltaX() {
		return this.deltaX;
	}

	/**
	 * Returns the vertical delta since last update.
	 *
	 * @return y displacement in pixels
	 */
	public final int getDeltaY() {
		return this.deltaY;
	}
}
