/*
 * Runs the game as a MIDlet. On first start it asks AppState to verify the license, and only a
 * result of 0 creates the GameCanvas, starts it on its own thread and shows it; any other result
 * destroys the app. The static helpers turn the ad and exit calls into booleans and build
 * resources for the canvas: a BitmapFont read from a binary resource, and tile arrays cut from a
 * larger image. LoadUltimateFont reads the static instance, which startApp sets, so it can run
 * only after startApp.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.AppState;
import unnamed.BitmapFont;

public class AniMidlet extends MIDlet
{

    public static String DEMO_MESSAGE_ORDER[];
    public static String DEMO_MESSAGE[];
    public static String DEMO_MESSAGE_SUCCEED[];
    private static AniMidlet instance;
    public static Display display;
    private static GameCanvas gameCanvas;
    private static Thread gameThread;

    public AniMidlet()
    {
    }


    /**
     * Returns true only when verifyLicense returns 0. Anything it throws is printed and leaves the
     * code at -1, so a failure counts as unlicensed.
     */
    private static boolean checkLicense()
    {
        boolean flag;
        byte byte0;
        flag = false;
        byte0 = -1;
        try
        {
            byte0 = AppState.verifyLicense(instance);
        }
        catch(Throwable throwable1)
        {
            throwable1.printStackTrace();
        }
        if(byte0 == 0)
        {
            flag = true;
        }
        return flag;
    }

     /**
      * True only when showAd returns 0. Any Throwable is swallowed and gives false.
      */
     public static boolean IASDKDisplayAd()
    {
        boolean flag;
        flag = false;
        try
        {
            flag = AppState.showAd() == 0;
        }
        catch(Throwable throwable) { }
        
        return flag;
    }

     /**
      * True only when exitApp returns 0. Any Throwable is swallowed and gives false.
      */
     public static boolean IASDKExit()
    {
        boolean flag;
        flag = false;
        try
        {
            flag = AppState.exitApp() == 0;
        }
        catch(Throwable throwable) { }
       
        return flag;
    }
    
    public void startApp()
    {
        // Only the first call does anything, so a later startApp after pauseApp does not build a
        // second canvas or thread.
        if(instance == null)
        {
            instance = this;
            if (checkLicense())
            {
                gameCanvas = new GameCanvas(this);
                gameThread = new Thread(gameCanvas);
                gameThread.start();
                display = Display.getDisplay(this);
                display.setCurrent(gameCanvas);
                return;
            }
            destroyApp(true);
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }

    /**
     * Reads cell height, space width, initial colour and set count in that order, then each set.
     * The order must match the resource layout, and a short stream throws EOFException.
     */
    public static BitmapFont LoadUltimateFont(String path, int paletteSize) throws IOException
    {
        DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(path));
        byte cellHeight = in.readByte();
        byte spaceWidth = in.readByte();
        int initialColor = in.readInt();
        int setCount = in.readInt();
        BitmapFont font = new BitmapFont(cellHeight, spaceWidth, setCount, initialColor, paletteSize);
        // Each set: its characters, glyph data, a flag and the encoded image
        for(int set = 0; set < setCount; set++)
        {
            String chars = in.readUTF();
            // Each byte array is preceded by its int length.
            byte advances[] = new byte[in.readInt()];
            in.readFully(advances);
            boolean hasBorder = in.readBoolean();
            byte imageData[] = new byte[in.readInt()];
            in.readFully(imageData);
            font.addCharSet(chars, advances, hasBorder, Image.createImage(imageData, 0, imageData.length));
        }

        in.close();
        return font;
    }

    public static Image[] SliceTiles(String path, int tileWidth, int tileHeight) throws IOException
    {
        return SliceTiles(Image.createImage(path), tileWidth, tileHeight);
    }

    /**
     * Cuts the image into tiles in row-major order at index row * columns + column. For example, a
     * 64x32 image with 16x16 tiles gives 4 columns and 2 rows, and tile 5 is row 1, column 1, cut
     * from (16,16). Edge pixels smaller than a whole tile are dropped.
     */
    public static Image[] SliceTiles(Image image, int tileWidth, int tileHeight)
    {
        int columns = image.getWidth() / tileWidth;
        int rows = image.getHeight() / tileHeight;
        Image tiles[] = new Image[columns * rows];
        for(int row = 0; row < rows; row++)
        {
            for(int column = 0; column < columns; column++)
            {
                tiles[row * columns + column] = Image.createImage(image, column * tileWidth, row * tileHeight, tileWidth, tileHeight, 0);
            }

        }

        return tiles;
    }

    
}
