package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Simple text label rendering component with layout support.
 * Manages text display with alignment-dependent positioning.
 */
public final class TextLabel {

	/** Label text content */
	private String text;

	/** Cached string data (never read) */
	private String cache;

	/** Label identifier */
	private int id;

	/** Anchor x-coordinate (center point horizontally) */
	private int anchorX;

	/** Anchor y-coordinate (center point vertically) */
	private int anchorY;

	/** Horizontal offset from anchor for text start position */
	private int offsetX;

	/** Vertical offset from anchor for text start position */
	private int offsetY;

	/**
	 * Sets the label content and identifier.
	 *
	 * @param labelText the text content to display
	 * @param labelId the identifier
	 * @param unused ignored
	 */
	public final void setText(String labelText, int labelId, String unused) {
		this.text = labelText;
		this.id = labelId;
		this.cache = null;
	}

	/**
	 * Returns the label identifier.
	 *
	 * @return the identifier
	 */
	public final int getId() {
		return this.id;
	}

	/**
	 * Calculates layout positions for text rendering within the given bounds.
	 * Alignment 0: centers text horizontally and vertically.
	 * Other alignments: places text at left with vertical centering.
	 *
	 * @param width the width of the rendering container
	 * @param height the height of the rendering container
	 * @param alignment 0 for centered, other values for left-aligned
	 * @param font the bitmap font to measure text and line height
	 */
	public final void layout(int width, int height, int alignment, BitmapFont font) {
		// Every field is zeroed first because the non-centered branch never sets anchorX.
		this.offsetX = this.offsetY = this.anchorX = this.anchorY = 0;
		int textWidth = font.measureWidth(this.text);

		if (alignment == 0) {
			// The centered block is the cell height plus 2. With height 20 and cell 10, anchorY is
			// (20-12)>>1 = 4 and offsetY is 6.
			this.anchorY = (height - (font.getCellHeight() + 2)) >> 1;
			this.anchorX = width >> 1;
			this.offsetY = this.anchorY + 2;
			// Text wider than the container gives a negative offset, so the text starts left of
			// the container.
			this.offsetX = (width - textWidth) >> 1;
		} else {
			this.anchorY = height >> 1;
			this.offsetX = 2;
			this.offsetY = (height - font.getCellHeight()) >> 1;
		}
	}

	/**
	 * Draws the text label at the specified position.
	 * Applies layout offsets calculated by layout() method.
	 *
	 * @param x base x-coordinate
	 * @param y base y-coordinate
	 * @param font bitmap font for rendering
	 * @param graphics graphics context to render onto
	 */
	public final void draw(int x, int y, BitmapFont font, Graphics graphics) {
		// The text is always drawn left-aligned, because centering is already baked into offsetX.
		// layout must run after each setText, and it throws on null text while drawText skips it.
		font.drawText(this.text, x + this.offsetX, y + this.offsetY, 0, graphics);
	}
}
