package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font renderer with support for multiple character sets and runtime color replacement.
 * Handles text measurement and drawing operations for a custom bitmap-based font system.
 */
public class BitmapFont {

	/** Height of each character cell in pixels */
	private int cellHeight;

	/** Advance in pixels used for characters not found in any character set */
	private int spaceWidth;

	/** Current active color palette index */
	private int paletteIndex;

	/** Number of character sets currently loaded */
	private int count;

	/** Array of strings containing characters in each character set */
	private String[] charSets;

	/** Advance width of each character, per character set */
	private byte[][] advances;

	/** Array of integer arrays containing pixel offset for each character */
	private int[][] offsets;

	/** Array indicating if character set supports color replacement */
	private boolean[] recolorable;

	/** Pixel buffers of each character set's image */
	private int[][] table;

	/** Array containing widths of each character set's image */
	private int[] widths;

	/** Array containing heights of each character set's image */
	private int[] heights;

	/** Color held by each palette slot */
	private int[] palette;

	/** 2D array of images for each color and character set */
	private Image[][] images;

	/** Color currently present in the recolorable pixel buffers */
	private int pendingColor;

	/** Next palette index to use for new color */
	private int nextPaletteIndex;

	/** Character set index found during last character search */
	private int foundSet;

	/** Character index within set found during last character search */
	private int foundIndex;

	/**
	 * Creates a new bitmap font with specified dimensions.
	 * Initializes data structures for character sets and color palette.
	 *
	 * @param cellHeight       height of each character cell in pixels
	 * @param spaceWidth       advance for characters not in any set
	 * @param charSetCnt       maximum number of character sets to support
	 * @param initialColor     initial base color (RGB format)
	 * @param colorPaletteSize number of color variations to support
	 */
	public BitmapFont(int cellHeight, int spaceWidth, int charSetCnt, int initialColor, int colorPaletteSize) {
		// The delegated constructor does nothing, so every field below starts from its Java
		// default until assigned here.
		this();
		this.cellHeight = cellHeight;
		this.spaceWidth = spaceWidth;
		this.charSets = new String[charSetCnt];
		this.advances = new byte[charSetCnt][];
		this.offsets = new int[charSetCnt][];
		this.recolorable = new boolean[charSetCnt];
		// Pixels are compared as opaque ARGB, so the RGB initial color gets the alpha bits too.
		initialColor |= 0xFF000000;
		this.pendingColor = initialColor;
		this.palette = new int[colorPaletteSize];
		this.images = new Image[colorPaletteSize][charSetCnt];

		for (int i = 0; i < colorPaletteSize; i++) {
			this.palette[i] = initialColor;
		}
		this.paletteIndex = 0;
		// Slot 0 holds the images given to addCharSet, so new colors start at slot 1. With a
		// one-slot palette this yields 0, and a palette size of 0 throws ArithmeticException.
		this.nextPaletteIndex = 1 % colorPaletteSize;
		this.table = new int[charSetCnt][];
		this.widths = new int[charSetCnt];
		this.heights = new int[charSetCnt];
	}

	/** Default constructor. */
	public BitmapFont() {
	}

	/**
	 * Adds a new character set to the font with character definitions and an image strip.
	 * Pre-processes advance data into offsets and populates pixel buffer for color operations.
	 *
	 * @param charSet   string containing all characters in this set
	 * @param adv       advance width of each character
	 * @param recolor   true if this character set supports color replacement
	 * @param combImage combined strip image containing all characters in this set
	 */
	public void addCharSet(String charSet, byte[] adv, boolean recolor, Image combImage) {
		int cnt = adv.length;
		int[] newOffsets = new int[cnt];
		int offsetSum = 0;

		// Offsets are running sums of the advances because glyphs sit side by side in the strip.
		// For example, advances {3,5,4} give offsets {0,3,8}.
		for (int i = 0; i < cnt; i++) {
			newOffsets[i] = offsetSum;
			offsetSum += adv[i];
		}
		// count is not checked, so adding more sets than charSetCnt throws
		// ArrayIndexOutOfBoundsException.
		this.charSets[count] = charSet;
		this.advances[count] = adv;
		this.offsets[count] = newOffsets;
		this.recolorable[count] = recolor;
		int width = combImage.getWidth();
		int height = combImage.getHeight();
		// This ARGB copy is what selectColor later edits in place. The source image is kept
		// untouched as slot 0's image.
		int[] pixels = new int[width * height];
		combImage.getRGB(pixels, 0, width, 0, 0, width, height);
		this.table[count] = pixels;
		this.widths[count] = width;
		this.heights[count] = height;
		this.images[0][count] = combImage;
		count++;
	}

	/**
	 * Finds a character in any loaded character set.
	 * Sets foundSet and foundIndex fields if found, -1 otherwise.
	 *
	 * @param ch character to find
	 */
	private void findChar(char ch) {
		this.foundSet = -1;
		this.foundIndex = -1;

		// There is no break, so a character found in several sets resolves to the last set that
		// contains it.
		for (int set = 0; set < count; set++) {
			int index = charSets[set].indexOf(ch);

			if (index >= 0) {
				this.foundSet = set;
				this.foundIndex = index;
			}
		}
	}

	/**
	 * Calculates the width of a string when rendered with this font.
	 * Result is equivalent to sum of all character advances plus one-pixel spacing between glyphs.
	 *
	 * @param text string to measure
	 * @return total width in pixels
	 */
	public int measureWidth(String text) {
		// Starting at -1 drops the gap after the last glyph. Two glyphs of advance 3 measure
		// -1+4+4 = 7. Unknown characters add spaceWidth with no gap, an empty string measures -1,
		// and null throws.
		int width = -1;
		int i = text.length();

		for (int j = 0; j < i; j++) {
			findChar(text.charAt(j));
			width += (foundSet < 0) ? spaceWidth : (advances[foundSet][foundIndex] + 1);
		}
		return width;
	}

	/**
	 * Selects a color for subsequent drawing operations.
	 * If the color is not yet in the palette, rebuilds images for all recolorable character sets.
	 *
	 * @param rgb color in RGB format (lower 24 bits)
	 */
	public void selectColor(int rgb) {
		// Alpha is forced to opaque so the value compares equal to palette entries and to opaque
		// pixels.
		int color = 0xFF000000 | (rgb & 0xFFFFFF);

		for (int i = 0; i < palette.length; i++) {
			if (palette[i] == color) {
				// If a reused color sits in the slot due for eviction, the eviction pointer skips
				// past it so that color survives the next new one.
				if (i == nextPaletteIndex) {
					nextPaletteIndex = (nextPaletteIndex + 1) % palette.length;
				}
				paletteIndex = i;
				return;
			}
		}
		// An unseen color takes the next slot in round-robin order, replacing whatever color that
		// slot held.
		paletteIndex = nextPaletteIndex;
		nextPaletteIndex = (nextPaletteIndex + 1) % palette.length;

		for (int i = 0; i < count; i++) {
			if (recolorable[i]) {
				int[] pixels = table[i];

				// Only pixels equal to pendingColor change. That is the one recolorable color
				// currently in the buffer, so each call moves it from the previous color to the
				// new one. Pixels of any other color are never touched.
				for (int j = pixels.length; --j >= 0; ) {
					if (pixels[j] == pendingColor) {
						pixels[j] = color;
					}
				}
				images[paletteIndex][i] = Image.createRGBImage(pixels, widths[i], heights[i], true);
			} else {
				images[paletteIndex][i] = images[0][i];
			}
		}
		// pendingColor is updated only after the loop, because the loop had to match the old
		// color.
		pendingColor = palette[paletteIndex] = color;
	}

	/**
	 * Draws a string on the specified graphics context.
	 * Supports horizontal alignment: left (0), center (1), or right (2).
	 *
	 * @param text        string to draw
	 * @param x           x-coordinate anchor position
	 * @param y           y-coordinate anchor position (top of text)
	 * @param halignment  horizontal alignment (0=left, 1=center, 2=right)
	 * @param graphics    graphics context to draw on
	 */
	public void drawText(String text, int x, int y, int halignment, Graphics graphics) {
		if (text == null || text.length() == 0) return;

		switch (halignment) {
			// Graphics.HCENTER is 1, so case 1 centers and case 2 right-aligns. The >> 1 halves
			// the width, rounding down.
			case Graphics.HCENTER -> x -= measureWidth(text) >> 1;
			case 2 -> x -= measureWidth(text);
			default -> {
			}
		}
		int i = text.length();

		for (int j = 0; j < i; j++) {
			findChar(text.charAt(j));

			if (foundSet >= 0) {
				byte adv = advances[foundSet][foundIndex];
				// The source region is the glyph's slice of the strip, which is its advance wide
				// and cellHeight tall, drawn with no transform.
				graphics.drawRegion(images[paletteIndex][foundSet], offsets[foundSet][foundIndex], 0, adv, cellHeight, 0, x, y, 0);
				// The extra pixel matches the gap counted by measureWidth.
				x += adv + 1;
			} else {
				x += spaceWidth;
			}
		}
	}

	/**
	 * Gets the height of character cells in pixels.
	 *
	 * @return cell height
	 */
	public int getCellHeight() {
		return cellHeight;
	}
}
