/*
 * Exercises BitmapFont, once through the game's loader and once built by hand, by checking
 * measured widths, the pixel colours after aligned drawing, and recolouring with selectColor. The
 * pixel helper reads one ARGB value and masks off the alpha, so the assertions compare plain RGB.
 */
package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.BitmapFont;

/** The font's loader, measuring, alignment and recolouring. */
public class FontTest extends RunningGame
{
    private static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void measuresGlyphsGapsAndUnknownCharacters() throws Exception
    {
        BitmapFont font = AniMidlet.LoadUltimateFont("/res/fnt", 1);
        assertEquals(10, font.getCellHeight());
        // The empty string measures -1 rather than 0, and "A A" measuring 15 shows that a space
        // missing from the set still takes width.
        assertEquals(-1, font.measureWidth(""));
        assertEquals(5, font.measureWidth("A"));
        assertEquals("a narrow glyph and the gap between", 8, font.measureWidth("AI"));
        assertEquals("a space is not in the set", 15, font.measureWidth("A A"));
    }

    @Test
    public void drawsAlignedAndRecoloursGlyphs() throws Exception
    {
        BitmapFont font = AniMidlet.LoadUltimateFont("/res/fnt", 1);
        Image image = Image.createImage(60, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 60, 20);
        // With alignment 1, "AA" is centred on x 30: the first lit column is 25, and column 30
        // falls in the gap between the glyphs.
        font.drawText("AA", 30, 0, 1, g);
        assertEquals("centred on x", 0xFFFFFF, pixel(image, 25, 5));
        assertEquals(0, pixel(image, 24, 5));
        assertEquals("the gap between glyphs", 0, pixel(image, 30, 5));
        assertEquals(0xFFFFFF, pixel(image, 31, 5));

        // selectColor applies to later drawText calls; drawing twice with different colours checks
        // that the second call does not reuse the first colour.
        font.selectColor(0xFF0000);
        font.drawText("A", 10, 10, 0, g);
        assertEquals(0xFF0000, pixel(image, 10, 15));
        font.selectColor(0x00FF00);
        font.drawText("A", 20, 10, 0, g);
        assertEquals(0x00FF00, pixel(image, 20, 15));
    }

    @Test
    public void recoloursFromAPlainRgbInitialColour()
    {
        // Built directly, without the loader, and with only "A" in its set, so recolouring is
        // checked on a font whose starting colour is given as plain RGB.
        BitmapFont font = new BitmapFont(4, 2, 1, 0xFFFFFF, 2);
        font.addCharSet("A", new byte[] { 4 }, true, Image.createImage(4, 4));
        Image image = Image.createImage(4, 4);
        font.selectColor(0xFF0000);
        font.drawText("A", 0, 0, 0, image.getGraphics());
        assertEquals(0xFF0000, pixel(image, 1, 1));
    }
}
