package unnamed;

/**
 * Mutable rectangle with position and dimension properties.
 * Provides utilities for intersection testing, clamping, and bounds operations.
 */
public class Rect {

	/** Width for empty rectangle constructor */
	private static final int DEFAULT_EMPTY_WIDTH = 0;

	/** Height for empty rectangle constructor */
	private static final int DEFAULT_EMPTY_HEIGHT = 0;

	/** Initial x-coordinate for default constructor */
	private static final int DEFAULT_X = 0;

	/** Initial y-coordinate for default constructor */
	private static final int DEFAULT_Y = 0;

	/** Rectangle x-coordinate (horizontal position) */
	protected int x;

	/** Rectangle y-coordinate (vertical position) */
	protected int y;

	/** Rectangle width dimension */
	protected int width;

	/** Rectangle height dimension */
	protected int height;

	/** Creates an empty rectangle at origin with zero dimensions. */
	public Rect() {
		// This gives zero size, so the rectangle contains and intersects nothing until resized.
		this(DEFAULT_X, DEFAULT_Y, DEFAULT_EMPTY_WIDTH, DEFAULT_EMPTY_HEIGHT);
	}

	/**
	 * Creates a rectangle at origin with specified dimensions.
	 *
	 * @param w width
	 * @param h height
	 */
	public Rect(int w, int h) {
		this(DEFAULT_X, DEFAULT_Y, w, h);
	}

	/**
	 * Creates a rectangle with specified position and dimensions.
	 *
	 * @param rX x-coordinate
	 * @param rY y-coordinate
	 * @param rW width
	 * @param rH height
	 */
	private Rect(int rX, int rY, int rW, int rH) {
		this.x = rX;
		this.y = rY;
		this.width = rW;
		this.height = rH;
	}

	/**
	 * Returns rectangle's x-coordinate.
	 *
	 * @return x-coordinate
	 */
	public final int getX() {
		return this.x;
	}

	/**
	 * Returns rectangle's y-coordinate.
	 *
	 * @return y-coordinate
	 */
	public final int getY() {
		return this.y;
	}

	/**
	 * Returns rectangle's width.
	 *
	 * @return width
	 */
	public final int getWidth() {
		return this.width;
	}

	/**
	 * Returns rectangle's height.
	 *
	 * @return height
	 */
	public final int getHeight() {
		return this.height;
	}

	/**
	 * Sets rectangle position without modifying dimensions.
	 *
	 * @param newX new x-coordinate
	 * @param newY new y-coordinate
	 */
	public final void setPosition(int newX, int newY) {
		this.x = newX;
		this.y = newY;
	}

	/**
	 * Sets rectangle dimensions without modifying position.
	 *
	 * @param newWidth new width
	 * @param newHeight new height
	 */
	public void setSize(int newWidth, int newHeight) {
		this.width = newWidth;
		this.height = newHeight;
	}

	/**
	 * Translates rectangle by the specified offsets.
	 *
	 * @param dx horizontal offset
	 * @param dy vertical offset
	 */
	public final void move(int dx, int dy) {
		this.x += dx;
		this.y += dy;
	}

	/**
	 * Tests whether this rectangle intersects with a rectangle defined by the given parameters.
	 * Returns true if regions overlap (touching edges do not count as intersection).
	 *
	 * @param ix x-coordinate of test rectangle
	 * @param iy y-coordinate of test rectangle
	 * @param iwidth width of test rectangle
	 * @param iheight height of test rectangle
	 * @return true if rectangles overlap
	 */
	public final boolean intersects(int ix, int iy, int iwidth, int iheight) {
		// Edges are half-open, so rectangles that only touch do not overlap. For example,
		// (0,0,10,10) and (10,0,5,5) fail the test 10 < 0+10. A zero or negative size never
		// intersects.
		return ix + iwidth > this.x && ix < this.x + this.width && iy + iheight > this.y && iy < this.y + this.height;
	}

	/**
	 * Tests whether this rectangle intersects with another rectangle.
	 * Convenience wrapper around intersects(int, int, int, int).
	 *
	 * @param otherRect other rectangle to test against
	 * @return true if rectangles overlap
	 */
	public final boolean intersectsRect(Rect otherRect) {
		return this.intersects(otherRect.x, otherRect.y, otherRect.width, otherRect.height);
	}

	/**
	 * Computes the intersection of this rectangle with another rectangle.
	 * Returns null if they don't overlap, otherwise returns the intersecting region.
	 *
	 * @param otherRect other rectangle to intersect with
	 * @return intersection rectangle, or null if no overlap
	 */
	public final Rect intersection(Rect otherRect) {
		int x1 = otherRect.x;
		int y1 = otherRect.y;
		int w1 = otherRect.width;
		int h1 = otherRect.height;

		int x2 = Math.max(x1, this.x);
		int y2 = Math.max(y1, this.y);
		int maxX = Math.min(x1 + w1, this.x + this.width);
		int maxY = Math.min(y1 + h1, this.y + this.height);

		// Touching or disjoint rectangles yield null. Otherwise a new Rect is returned and neither
		// input is changed.
		return (maxX <= x2 || maxY <= y2) ? null : new Rect(x2, y2, maxX - x2, maxY - y2);
	}

	/**
	 * Tests whether a point lies within this rectangle.
	 * Point at top-left corner is inside; point at bottom-right is outside.
	 *
	 * @param px x-coordinate of test point
	 * @param py y-coordinate of test point
	 * @return true if point is inside the rectangle
	 */
	public final boolean contains(int px, int py) {
		int dx = px - this.x;
		int dy = py - this.y;
		// A point exactly on the right or bottom edge is outside, and a zero width or height
		// contains nothing.
		return (dx >= 0 && dy >= 0 && dx < this.width && dy < this.height);
	}

	/**
	 * Moves this rectangle so that it lies within the target rectangle bounds.
	 *
	 * @param target target rectangle to clamp within
	 * @param constrainSize unused
	 * @return true if coordinates were changed, false otherwise
	 */
	public final boolean clampTo(Rect target, boolean constrainSize) {
		int offsetX = 0;
		boolean modified = false;

		// The left gap is checked first. Only if it is not positive is offsetX reassigned to the
		// right overshoot, measured against the target's right edge. For example, a target at x 0
		// width 100, with this at x 95 width 10, gives 100-105 = -5, so x becomes 90. A
		// rectangle wider than the target is not fitted on both sides.
		if ((offsetX = target.x - this.x) > 0 || (offsetX = target.x + target.width - (this.x + this.width)) < 0) {
			this.x += offsetX;
			modified = true;
		}
		int offsetY;

		// The same left-first rule applies vertically, so the top edge wins when both edges are
		// out of bounds.
		if ((offsetY = target.y - this.y) > 0 || (offsetY = target.y + target.height - (this.y + this.height)) < 0) {
			this.y += offsetY;
			modified = true;
		}
		return modified;
	}

	/**
	 * Returns string representation of the rectangle coordinates and dimensions.
	 * Format: "x,y,width,height"
	 *
	 * @return string representation
	 */
	public String toString() {
		// StringBuffer is used in place of StringBuilder; the result reads as "x,y,width,height".
		return new StringBuffer().append(this.x).append(",").append(this.y).append(",").append(this.width).append(",").append(this.height).toString();
	}

}
