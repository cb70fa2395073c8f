package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Tracks keyboard input state, mapping device keys to game actions.
 * Maintains bitwise representation of held keys and transient key press events.
 */
public final class KeyState {

	/** Canvas used to query game actions */
	private final Canvas canvas;

	/** Bitwise mask of currently held keys */
	private int keys;

	/** Bitwise mask of recently pressed keys (single frame event) */
	private int newKeys;

	/** If true, game actions take precedence over the matching number keys */
	private boolean gameActionsOnly;

	/**
	 * Creates a new keyboard state handler.
	 *
	 * @param canvas canvas used to query game actions
	 * @param gameActionsOnly ignored; game actions always take precedence
	 */
	public KeyState(Canvas canvas, boolean gameActionsOnly) {
		this.canvas = canvas;
		// The parameter is ignored. Because the flag is always true, keys with a game action
		// always yield direction or fire bits, and the number-key alternatives below are
		// unreachable.
		this.gameActionsOnly = true;
	}

	/**
	 * Returns and clears recently pressed keys.
	 * Key press events are transient; this method retrieves all keys pressed since last call.
	 *
	 * @return bitmask of pressed keys, and resets to zero
	 */
	public final int consumePressed() {
		int pressed = this.newKeys;
		this.newKeys = 0;
		return pressed;
	}

	/** Clears the pressed keys mask without retrieving values. */
	public final void clearPressed() {
		this.newKeys = 0;
	}

	/**
	 * Tests whether any of the specified keys are currently being held.
	 *
	 * @param mask bitmask of keys to test
	 * @return true if any key in mask is currently held
	 */
	public final boolean isHeld(int mask) {
		return (mask & this.keys) != 0;
	}

	/**
	 * Registers a key press event.
	 * Maps key code to bitwise mask and updates both pressed and held states.
	 *
	 * @param keyCode device key code
	 */
	public final void press(int keyCode) {
		// This is an assignment rather than an OR, so a second press before consumePressed
		// replaces the first.
		this.newKeys = keyToMask(keyCode);
		this.keys |= this.newKeys;
	}

	/**
	 * Registers a key release event.
	 * Removes the key from the held state.
	 *
	 * @param keyCode device key code
	 */
	public final void release(int keyCode) {
		// A key that maps to 0 clears nothing.
		this.keys &= ~keyToMask(keyCode);
	}

	/**
	 * Converts a device key code to a bitwise mask.
	 * Prioritizes game actions over direct keys unless gameActionsOnly is false.
	 *
	 * @param keyCode device key code
	 * @return bitwise mask representing the key action
	 */
	private int keyToMask(int keyCode) {
		// The game actions map to bits 1, 4, 2, 8 and 64.
		switch (queryGameAction(keyCode)) {
			case Canvas.UP: return this.gameActionsOnly ? 1 : ((keyCode == Canvas.KEY_NUM2) ? 1024 : 1);
			case Canvas.DOWN: return this.gameActionsOnly ? 4 : ((keyCode == Canvas.KEY_NUM8) ? 65536 : 4);
			case Canvas.RIGHT: return this.gameActionsOnly ? 2 : ((keyCode == Canvas.KEY_NUM6) ? 16384 : 2);
			case Canvas.LEFT: return this.gameActionsOnly ? 8 : ((keyCode == Canvas.KEY_NUM4) ? 4096 : 8);
			case Canvas.FIRE: return this.gameActionsOnly ? 64 : ((keyCode == Canvas.KEY_NUM5) ? 8192 : 64);
			default:
				switch (keyCode) {
					// The codes -22, -7 and 22 share bit 256, and -21, -6 and 21 share bit 128.
					case -22:
					case -7:
					case 22: return 256;
					case -21:
					case -6:
					case 21: return 128;
					// Digits 1 to 9 map to bits 512 to 131072, doubling each step, and 0 maps to
					// the next bit up.
					case Canvas.KEY_NUM0: return 262144;
					case Canvas.KEY_NUM1: return 512;
					case Canvas.KEY_NUM2: return 1024;
					case Canvas.KEY_NUM3: return 2048;
					case Canvas.KEY_NUM4: return 4096;
					case Canvas.KEY_NUM5: return 8192;
					case Canvas.KEY_NUM6: return 16384;
					case Canvas.KEY_NUM7: return 32768;
					case Canvas.KEY_NUM8: return 65536;
					case Canvas.KEY_NUM9: return 131072;
					case Canvas.KEY_POUND: return 32;
					case Canvas.KEY_STAR: return 16;
					default: return 0;
				}
		}
	}

	/**
	 * Safely queries canvas for game action associated with key code.
	 * Returns 0 if the key code is not valid for the device.
	 *
	 * @param keyCode device key code
	 * @return game action code, or 0 if not supported
	 */
	private final int queryGameAction(int keyCode) {
		// getGameAction throws IllegalArgumentException for a key code the device does not know.
		// Returning 0 sends such keys to the raw-code mapping instead.
		try {
			return this.canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException ex) {
			return 0;
		}
	}
}
