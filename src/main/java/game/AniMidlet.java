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
     * Returns true only when verifyLicense returns 0. A thrown error leaves the -1 default, so it
     * counts as a failed check.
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
      * True only when showAd returns 0. Any Throwable is swallowed and reads as false.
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
      * True only when exitApp returns 0. Any Throwable is swallowed and reads as false.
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
        // startApp runs again on every resume, so the null check keeps setup to the first call.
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
            // A failed check ends the MIDlet before any screen is shown.
            destroyApp(true);
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean flag)
    {
        notifyDestroyed();
    }

    /**
     * The stream holds two bytes, an int, then the set count k, followed by k sets. Note that the
     * two ints go to the constructor in swapped order.
     */
    public static BitmapFont LoadUltimateFont(String s, int i) throws IOException
    {
        BitmapFont biutmapfont = null;
        DataInputStream datainputstream = new DataInputStream(instance.getClass().getResourceAsStream(s));
        byte byte0 = datainputstream.readByte();
        byte byte1 = datainputstream.readByte();
        int j = datainputstream.readInt();
        int k = datainputstream.readInt();
        biutmapfont = new BitmapFont(byte0, byte1, k, j, i);
        // Each set: its characters, glyph data, a flag and the encoded image
        for(int l = 0; l < k; l++)
        {
            String s1 = datainputstream.readUTF();
            byte abyte2[] = new byte[datainputstream.readInt()];
            datainputstream.readFully(abyte2);
            boolean hasBorder = datainputstream.readBoolean();
            byte abyte1[] = new byte[datainputstream.readInt()];
            datainputstream.readFully(abyte1);
            biutmapfont.addCharSet(s1, abyte2, hasBorder, Image.createImage(abyte1, 0, abyte1.length));
        }

        datainputstream.close();
        return biutmapfont;
    }

    public static Image[] SliceTiles(String s, int i, int j) throws IOException
    {
        return SliceTiles(Image.createImage(s), i, j);
    }

    /**
     * Tiles are stored row by row, and pixels past the last whole tile are dropped. For example, a
     * 100x50 image cut into 32x16 tiles gives 3 columns and 3 rows, and the tile at row 1, column
     * 2 is index 5. A zero tile size throws ArithmeticException.
     */
    public static Image[] SliceTiles(Image image, int i, int j)
    {
        int k = image.getWidth() / i;
        int l = image.getHeight() / j;
        Image aimage[] = new Image[k * l];
        for(int i1 = 0; i1 < l; i1++)
        {
            for(int j1 = 0; j1 < k; j1++)
            {
                aimage[i1 * k + j1] = Image.createImage(image, j1 * i, i1 * j, i, j, 0);
            }

        }

        return aimage;
    }

    
}
