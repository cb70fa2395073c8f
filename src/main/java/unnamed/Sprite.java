package unnamed;

import game.GameLevel;
import javax.microedition.lcdui.Graphics;

/**
 * Base sprite class providing position, animation, bounds, and lifecycle management.
 * Supports loading from resources and drawing with mirroring.
 */
public class Sprite {

	/** Reference to the game level */
	protected final GameLevel world;

	/** Current x-coordinate in pixels */
	protected int x;

	/** Current y-coordinate in pixels */
	protected int y;

	/** Current horizontal velocity */
	protected int velocityX;

	/** Current vertical velocity */
	protected int velocityY;

	/** Sprite width in pixels */
	protected int width;

	/** Sprite height in pixels */
	protected int height;

	/** Sprite type identifier */
	protected int type;

	/** Directional and state flags (bit-packed) */
	protected int flags;

	/** Animation controller */
	protected Animator animator;

	/** Movement speed, capped at 13 when increased */
	protected int speed;

	/** Flag indicating sprite has been marked for removal */
	protected boolean removed;

	/** Health/hit points */
	protected int health;

	/** Accumulated bonus, capped at 13 */
	protected int bonus;

	/** Flag indicating sprite has been loaded from resources */
	private boolean loaded;

	/**
	 * @param world reference to the game level
	 */
	public Sprite(GameLevel world) {
		this.world = world;
		// A new sprite stays marked removed until load clears the flag.
		this.removed = true;
	}

	/**
	 * Returns sprite's current health.
	 *
	 * @return health value
	 */
	public final int getHealth() {
		return this.health;
	}

	/**
	 * Returns sprite's current x-coordinate.
	 *
	 * @return x position in pixels
	 */
	public final int getX() {
		return this.x;
	}

	/**
	 * Returns sprite's current y-coordinate.
	 *
	 * @return y position in pixels
	 */
	public final int getY() {
		return this.y;
	}

	/**
	 * Fills rectangle with sprite's position and dimensions.
	 *
	 * @param rect rectangle to populate (output parameter)
	 */
	public final void fillBounds(Rect rect) {
		rect.setPosition(this.x, this.y);
		rect.setSize(this.width, this.height);
	}

	/**
	 * Fills rectangle with animator's bounds including animation offsets.
	 *
	 * @param rect rectangle to populate (output parameter)
	 */
	public final void fillAnimBounds(Rect rect) {
		// The frame's bottom sits at y plus offsetY. With height 16, offset 0 and y 100, the top
		// is 84. This needs a loaded animator and throws after reset.
		int h = this.animator.getHeight();
		rect.setSize(this.animator.getWidth(), h);
		rect.setPosition(this.x + this.animator.getOffsetX(),
						 this.y + this.animator.getOffsetY() - h);
	}

	/**
	 * Returns sprite's type identifier.
	 *
	 * @return type ID
	 */
	public final int getType() {
		return this.type;
	}

	/**
	 * Sets sprite position to given coordinates.
	 *
	 * @param newX new x-coordinate in pixels
	 * @param newY new y-coordinate in pixels
	 */
	public final void setPosition(int newX, int newY) {
		this.x = newX;
		this.y = newY;
	}

	/**
	 * Adds to the bonus, capped at 13, and to the speed.
	 *
	 * @param amount bonus to add
	 */
	public final void addBonus(int amount) {
		// The bonus and the speed are capped separately. With bonus 12 and speed 5, adding 3 gives
		// bonus 13 and speed 8.
		this.bonus = Math.min(13, this.bonus + amount);
		addSpeed(amount);
	}

	/**
	 * Adds to the speed, capped at 13.
	 *
	 * @param amount speed to add
	 */
	public final void addSpeed(int amount) {
		// Only an upper cap applies, so a negative amount can drive speed below zero.
		this.speed = Math.min(13, this.speed + amount);
	}

	/**
	 * Loads sprite from resource data: reads attributes and initializes animator.
	 * Sets up health, size, flags, and animator.
	 *
	 * @param itemType itemType identifier
	 * @param attrs resource attributes (health at index 0, width at 1, height at 2)
	 * @param frameSets animation frame sets
	 */
	public void load(int itemType, Attributes attrs, FrameSetList frameSets) {
		this.type = itemType;
		this.health = attrs.valueAt(0);
		this.width = attrs.valueAt(1);
		this.height = attrs.valueAt(2);
		this.bonus = 0;
		this.animator = new Animator(frameSets, 0);
		this.loaded = true;
		this.removed = false;
		// Flag 0x1 is the downward-facing bit read by MovingSprite.
		this.flags = 1;
	}

	/**
	 * Resets sprite to uninitialized state.
	 * Releases animator and marks as unloaded and removed.
	 */
	public void reset() {
		// Position, size, flags and bonus are kept until the next load.
		this.type = 0;
		this.speed = 0;
		this.velocityY = 0;
		this.velocityX = 0;
		this.animator = null;
		this.loaded = false;
		this.health = 0;
		this.removed = true;
	}

	/**
	 * Checks if sprite has been loaded from resources.
	 *
	 * @return true if loaded
	 */
	public final boolean isLoaded() {
		return this.loaded;
	}

	/**
	 * Updates sprite state: advances animation timer, removes from world if marked for deletion.
	 * Called once per frame during game loop.
	 *
	 * @param timestamp current game time in milliseconds
	 */
	public void update(long timestamp) {
		// This check comes before the animator call, so a reset sprite with a null animator never
		// reaches it. The deactivation repeats on every update while removed.
		if (this.removed) {
			this.world.deactivateActorsById(this.type);
			return;
		}
		this.animator.update(timestamp);
	}

	/**
	 * Collision response handler: called when this sprite collides with another.
	 * Default implementation does nothing; subclasses override for behavior.
	 *
	 * @param other sprite that this sprite collided with
	 */
	public void onCollide(Sprite other) {
	}

	/**
	 * Renders the sprite at its current position offset by render coordinates.
	 * Applies horizontal mirror transformation based on facing direction.
	 *
	 * @param renderX offset x-coordinate from camera
	 * @param renderY offset y-coordinate from camera
	 * @param graphics graphics context for drawing
	 */
	public void draw(int renderX, int renderY, Graphics graphics) {
		// Bit 0x4 marks facing left, so left-facing sprites are drawn mirrored.
		this.animator.draw(this.x + renderX, this.y + renderY, (this.flags & 0x4) > 0, Graphics.BOTTOM | Graphics.LEFT, graphics);
	}

	/**
	 * Renders elliptical shadow beneath the sprite for depth perception.
	 * Color: dark green (0x438243).
	 *
	 * @param renderX offset x-coordinate from camera
	 * @param renderY offset y-coordinate from camera
	 * @param graphics graphics context for drawing
	 */
	public final void drawShadow(int renderX, int renderY, Graphics graphics) {
		graphics.setColor(0x438243);
		// The ellipse is the sprite's width across and three fifths of it tall, so width 20 gives
		// 12. Its top-left corner is the sprite position.
		graphics.fillArc(this.x + renderX, this.y + renderY, this.width, this.width * 3 / 5, 0, 360);
	}
}
