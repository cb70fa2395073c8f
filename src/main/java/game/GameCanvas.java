/*
 * Runs the whole game on one canvas. run loads images, the font and saved progress behind two
 * timed splash screens, builds the menu, then repeats a 75 ms frame that routes input, ticks the
 * level and repaints. Input goes to the ListMenu while it is active, to GameLevel while playing,
 * and on other screens a key value of 64 or a pointer release passes the state to handleEvent.
 * Menu choices come back through onSelect, which closes the menu and sets the next state. The
 * state field is read by both the frame loop and paint.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.BitmapFont;
import unnamed.KeyState;
import unnamed.Listener;
import unnamed.ListMenu;
import unnamed.PointerState;
import unnamed.TextLabel;

public final class GameCanvas extends Canvas
    implements Runnable, Listener
{

    private static final String creditsLines[] = {
        "GAME DESIGN", "Doe John", "", "PROGRAMMING", "Roe Richard", "", "GRAPHICS", "Poe Jane", "", 
        "(c)Acme Games 2008"
    };
    private static final String victoryLines[] = {
        "Evil insects got", "beaten and had to", "run away. The team", "of animals defended", "their forest. Now,", "they have their", "choice of females!"
    };
    private static final String introLines[] = {
        "Wicked spiders", "and leeches", "invaded the", "peaceful forest.", "Three daredevils -", "Squirrel, Rabbit", "and Hamster - must", "expel these", "critters using ", 
        "their overwhelming", "power and ", "ingenuity..."
    };
    private static final String errorLines[] = {
        "Invalid mode", "lolpwnd"
    };
    /**
     * Label index i gets item id i + 1 in run. The id arrays below hold label indices, so
     * optionMenuIds {5, 6} shows RESUME and MAIN MENU, which onSelect receives as ids 6 and 7.
     */
    private static final String menuLabels[] = {
        "NEW GAME", "CONTINUE", "HELP", "CREDITS", "QUIT", "RESUME", "MAIN MENU", "RESTART", "ORDER", "BUY NOW", 
        "CANCEL"
    };
    private static final int mainMenuIds[] = {
        0, 3, 4
    };
    private static final int resumeMenuIds[] = {
        0, 1, 3, 4
    };
    private static final int optionMenuIds[] = {
        5, 6
    };
    private static final int restartMenuIds[] = {
        7, 6
    };
    /**
     * Values of state. The initial 0 means nothing is set up yet, and paint draws nothing for it.
     */
    private static final int STATE_MENU_MAIN = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_INTRO = 4;
    private static final int STATE_VICTORY = 5;
    private static final int STATE_CREDITS = 6;
    private static final int STATE_RESTART = 7;
    private static final int STATE_ORDER = 8;
    private static final int STATE_VERNUT = 9;
    private static final int STATE_INVALID_MODE = 102;
    private static final int STATE_SPLASH_1 = 100;
    private static final int STATE_SPLASH_2 = 101;
    private MIDlet midlet;
    private int state;
    /**
     * Start time of the current frame, which gameLevel.tick receives.
     */
    private long lastFrameTime;
    private Graphics graphics;
    /**
     * The first requestExit sets this and the frame loop stops. The loop then calls requestExit
     * again, which destroys the MIDlet.
     */
    private boolean exitRequested;
    private final PointerState pointerInput;
    private final KeyState keyInput;
    public BitmapFont font;
    private GameLevel gameLevel;
    private ListMenu menu;
    private TextLabel menuButtons[];
    /**
     * Level index saved in the record store. Above 0 it adds CONTINUE to the main menu, and
     * startGame starts this level.
     */
    private int progress;
    private Image backgroundImage;
    private Image loadingImage;
    private Image borderTiles[];
    /**
     * Size of the middle border tile, set in run and used by drawBorder and the menu padding.
     */
    private static int tileWidth;
    private static int tileHeight;
    private int screenWidth;
    private int screenHeight;
    /**
     * Guard against re-entering paint. Every return path resets it.
     */
    private boolean painting;
    /**
     * Pointer input is handled only when the device reports both press and motion events.
     */
    private boolean pointerEnabled;

    public GameCanvas(MIDlet midlet)
    {
        setFullScreenMode(true);
        this.midlet = midlet;
        keyInput = new KeyState(this, true);
        pointerInput = new PointerState(10);
        pointerEnabled = hasPointerEvents() && hasPointerMotionEvents(); 
        this.state = 0;
    }

    public final int getScreenWidth()
    {
        return screenWidth;
    }

    public final int getScreenHeight()
    {
        return screenHeight;
    }

    /**
     * Exits in two steps. The first call only raises the flag so the loop finishes its frame and
     * leaves, and the second call, made after the loop, calls notifyDestroyed.
     */
    public final void requestExit()
    {
        if(exitRequested)
        {
            midlet.notifyDestroyed();
            return;
        } else
        {
            exitRequested = true;
            return;
        }
    }

    
    /**
     * CONTINUE resumes at the saved stage this way, and the intro path sets progress to 0 first.
     */
    private void startGame()
    {
        state = STATE_PLAYING;
        gameLevel.startLevel(progress);
    }

    public final void showVictoryText()
    {
        state = STATE_VICTORY;
    }

    /**
     * With no progress the menu is NEW GAME, CREDITS and QUIT, and CONTINUE is added once progress
     * is above 0. When showAd is set an ad is shown, and a failed ad requests exit.
     */
    private void showMainMenu(boolean showAd)
    {
        state = STATE_MENU_MAIN;
        setMenu(progress <= 0 ? mainMenuIds : resumeMenuIds);
        if(showAd && !AniMidlet.IASDKDisplayAd())
        {
            requestExit();
        }
    }

    /**
     * Changes only the menu items, not state, so in play the loop still calls gameLevel.tick while
     * this menu is open.
     */
    public final void showOptions()
    {
        setMenu(optionMenuIds);
    }

    public final void showRestartMenu()
    {
        setMenu(restartMenuIds);
    }

    /**
     * Maps label indices to the shared TextLabel objects, so every entry in ids must be below
     * menuLabels.length. The menu and screen size must already exist, which run ensures before its
     * first call.
     */
    private void setMenu(int ids[])
    {
        TextLabel items[] = new TextLabel[ids.length];
        for(int i = 0; i < ids.length; i++)
        {
            items[i] = menuButtons[ids[i]];
        }

        menu.setItems(items);
        // Center the menu on the screen
        menu.setPosition(screenWidth - menu.getWidth() >> 1, screenHeight - menu.getHeight() >> 1);
        // While active, the menu takes all key and pointer input until onToggle deactivates it.
        menu.activate();
    }

    public final void run()
    {
        try
            {
                // Screen size is read once. All drawing uses these values, and they choose between
                // the menu and the error screen below.
                screenWidth = getWidth();
                screenHeight = getHeight();
                try
                {
                    // A missing resource is only printed, and anything after it in this block
                    // stays unloaded.
                    loadingImage = Image.createImage("/res/l");
                    backgroundImage = Image.createImage("/res/320/ss");
                    font = AniMidlet.LoadUltimateFont("/res/fnt", 1);
                }
                catch(IOException ioexception)
                {
                    ioexception.printStackTrace();
                }
                // Each splash is painted once through refresh. The thread then waits, yielding,
                // for 2000 ms and 1500 ms.
                state = STATE_SPLASH_1;
                refresh();
                long splash1Start = System.currentTimeMillis();
                do
                {
                    if(System.currentTimeMillis() - splash1Start >= 2000L)
                    {
                        break;
                    }
                    Thread.yield();
                } while(true);
                state = STATE_SPLASH_2;
                refresh();
                long splash2Start = System.currentTimeMillis();
                do
                {
                    if(System.currentTimeMillis() - splash2Start >= 1500L)
                    {
                        break;
                    }
                    Thread.yield();
                } while(true);
                // Border pieces are the top cap, the repeated middle and the bottom cap. A load
                // failure is ignored.
                borderTiles = new Image[3];
                try
                {
                    borderTiles[0] = Image.createImage("/res/320/mt");
                    borderTiles[1] = Image.createImage("/res/320/mm");
                    borderTiles[2] = Image.createImage("/res/320/mb");
                    tileWidth = borderTiles[1].getWidth();
                    tileHeight = borderTiles[1].getHeight();
                }
                catch(IOException ioexception1) { }
                menu = new ListMenu(5);
                menu.setListener(this);
                menu.setColors(0xffffff, 0xe22201, 0xfc6000, 0xd01902, 0xff0000);
                menu.setPadding(tileWidth - 10, font.getCellHeight() + 4);
                menu.setGridSize(1, 5, 1, 5);
                menu.setContext(0, font);
                menuButtons = new TextLabel[menuLabels.length + 2];
                for(int i = 0; i < menuLabels.length; i++)
                {
                    TextLabel textlabel = new TextLabel();
                    // Item id is label index + 1, and onSelect switches on that id.
                    textlabel.setText(menuLabels[i], i + 1, null);
                    menuButtons[i] = textlabel;
                }
                // The stage saved by saveProgress; no record leaves progress 0.
                try
                {
                    // With create set to false, a missing store throws instead of being created.
                    // Record 1 is the id of the first record that saveProgress adds.
                    RecordStore recordStore = RecordStore.openRecordStore("prog", false);
                    byte record[] = recordStore.getRecord(1);
                    recordStore.closeRecordStore();
                    progress = new DataInputStream(new ByteArrayInputStream(record)).readInt();
                }
                catch(Exception exception1) { }

                gameLevel = new GameLevel(this);
                // Only the first splash used this image, and clearing the reference lets the
                // garbage collector free it.
                loadingImage = null;
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            // Landscape screens get the error screen instead of the menu
            if(screenWidth > screenHeight)
            {
                state = STATE_INVALID_MODE;
            } else
            {
                showMainMenu(false);
            }
            // Each pass handles input and ticks only while visible, then repaints and waits until
            // 75 ms have passed since frameStart, about 13 frames per second.
            long frameStart = System.currentTimeMillis();
            do
            {
            if(exitRequested)
            {
                break;
            }
            lastFrameTime = frameStart;
            if(visible)
            {
                // An open menu takes all key input, even during play.
                if(menu.isActive())
                {
                    menu.handleKey(keyInput);
                } else
                {
                    switch(state)
                    {
                    case STATE_PLAYING:
                        gameLevel.onKeyEvent(keyInput);
                        break;

                    default:
                        // On screens other than play, a pressed key value of 64 passes the current
                        // state to handleEvent.
                        if(keyInput.consumePressed() == 64)
                        {
                            handleEvent(state);
                        }
                        break;
                    }
                }
                // Pressed keys are cleared every frame, so a press that is not consumed this frame
                // is dropped.
                keyInput.clearPressed();
                if(pointerEnabled)
                {
                    if(menu.isActive())
                    {
                        menu.handlePointer(pointerInput);
                    } else
                    {
                        switch(state)
                        {
                        case STATE_PLAYING:
                            gameLevel.onPointerEvent(pointerInput);
                            break;

                        default:
                            // Action 2 is what pointerReleased reports, so a pointer release works
                            // like the key above.
                            if(pointerInput.consumeAction() == 2)
                            {
                                handleEvent(state);
                            }
                            break;
                        }
                    }
                    pointerInput.clearAction();
                }
                // Only the playing state advances the level, and it does so even while a menu is
                // open.
                switch(state)
                {
                
                case STATE_PLAYING:
                    gameLevel.tick(lastFrameTime);

                default:
                    break;
                }
            }
            // Runs even while hidden, and paint then returns early.
            refresh();
            do
            {
                if(System.currentTimeMillis() - frameStart >= 75L)
                {
                    break;
                }
                Thread.yield();
            } while(true);
            frameStart = System.currentTimeMillis();
        } while(true);
        // The flag has already ended the loop, so this second call calls notifyDestroyed.
        requestExit();
    }

    /**
     * Credits, order and demo screens return to the menu. Victory returns with an ad. Intro starts
     * a new game from level 0. The invalid mode screen exits.
     */
    private void handleEvent(int screen)
    {
        if(screen == STATE_CREDITS)
        {
            showMainMenu(false);
            return;
        }
        if(screen == STATE_ORDER || screen == STATE_VERNUT)
        {
            showMainMenu(false);
            return;
        }
        if(screen == STATE_VICTORY)
        {
            showMainMenu(true);
            return;
        }
        // Reached from NEW GAME through the intro, so progress is reset and a saved level is
        // ignored.
        if(screen == STATE_INTRO)
        {
            progress = 0;
            startGame();
            return;
        }
        if(screen == STATE_INVALID_MODE)
        {
            // Setting the flag directly ends the loop, and the loop's final requestExit then
            // destroys the MIDlet.
            exitRequested = true;
            return;
        } else
        {
            // Every other state, including the splash, menu, play and restart states, is ignored
            // here.
            return;
        }
    }

    /**
     * Runs garbage collection before each repaint. serviceRepaints waits for the pending paint, so
     * each frame's drawing finishes before the loop goes on.
     */
    public final void refresh()
    {
        System.gc();
        repaint();
        serviceRepaints();
    }

    protected final void paint(Graphics g)
    {
        if(painting)
        {
            return;
        }
        painting = true;
        if(!visible)
        {
            painting = false;
            return;
        }
        // Zero means run has not yet set the first screen.
        if(state == 0)
        {
            painting = false;
            return;
        }
        // Kept only while painting so drawBackground, drawTextBlock and drawBorder can draw
        // without a parameter. It is cleared at the end.
        graphics = g;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        switch(state)
        {
        case STATE_SPLASH_1:
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(loadingImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            break;

        case STATE_SPLASH_2:
            drawBackground();
            break;

        
        case STATE_MENU_MAIN:
            drawBackground();
            break;

        case STATE_PLAYING:
            gameLevel.paint(graphics);
            break;

        case STATE_INTRO:
            drawBackground();
            drawTextBlock(introLines);
            break;

        case STATE_VICTORY:
            drawBackground();
            drawTextBlock(victoryLines);
            break;

        case STATE_CREDITS:
            drawBackground();
            drawTextBlock(creditsLines);
            break;

        case STATE_RESTART:
            drawBackground();
            String messages[] = AniMidlet.DEMO_MESSAGE_ORDER;
            // Same line height as drawTextBlock. y centres text, menu and one tile height
            // together, so the menu drawn below fits under the text.
            int h = Math.max(font.getCellHeight(), screenHeight >> 4) * messages.length;
            int x = screenWidth >> 1;
            int y = (screenHeight - h - menu.getHeight() - tileHeight) >> 1;
            drawBorder(y, h);
            for(int i = 0; i < messages.length; y += h / messages.length)
            {
                font.drawText(messages[i], x, y, 1, graphics);
                i++;
            }
            menu.paint(graphics);
            break;

            case STATE_ORDER:
                drawBackground();
                drawTextBlock(AniMidlet.DEMO_MESSAGE);
                break;

            case STATE_VERNUT:
                drawBackground();
                drawTextBlock(AniMidlet.DEMO_MESSAGE_SUCCEED);
                break;

            case STATE_INVALID_MODE:
                drawBackground();
                drawTextBlock(errorLines);
                break;
        }
        // The splash screens are shown before the menu exists
        if(state != STATE_SPLASH_1 && state != STATE_SPLASH_2 && menu.isActive())
        {
            // Border column behind the menu, sized to the menu height.
            drawBorder(menu.getY(), menu.getHeight());
            menu.paint(graphics);
        }
        graphics = null;
        painting = false;
    }

    public final void drawBackground()
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Each line gets the larger of the cell height and one sixteenth of the screen. For example,
     * 320 px with a 12 px cell gives 20 px lines, so 7 lines make h = 140 and start at y = (320 -
     * 140) / 2 = 90.
     */
    public final void drawTextBlock(String blockText[])
    {
        int h = Math.max(font.getCellHeight(), screenHeight >> 4) * blockText.length;
        int x = screenWidth >> 1;
        // Shift binds after subtraction, so this is (screenHeight - h) / 2.
        int y = screenHeight - h >> 1;
        drawBorder(y, h);
        font.selectColor(0xffffff);
        // y steps by h / length, which is exactly the line height because h is that height times
        // the length.
        for(int i = 0; i < blockText.length; y += h / blockText.length)
        {
            font.drawText(blockText[i], x, y, 1, graphics);
            i++;
        }

    }

    // Draws the top tile, enough middle tiles to cover the height, and the bottom tile
    private void drawBorder(int top, int height)
    {
        // Rounds up to whole tiles. For example, height 50 with 16 px tiles gives 4 tiles, and the
        // 14 spare pixels are split so the column starts 7 px above top.
        int tiles = height / tileHeight + (height % tileHeight <= 0 ? 0 : 1);
        // Shift binds after subtraction, so the column is centred at (screenWidth - tileWidth) /
        // 2.
        int x = screenWidth - tileWidth >> 1;
        int y = top - (tiles * tileHeight - height >> 1);
        // The top cap is anchored at its bottom, so it sits directly above the middle tiles. Anchor
        // 0 draws from the top left.
        graphics.drawImage(borderTiles[0], x, y, Graphics.BOTTOM | Graphics.LEFT);
        for(int i = 0; i < tiles; i++)
        {
            graphics.drawImage(borderTiles[1], x, y, 0);
            y += tileHeight;
        }

        // After the loop, y is the bottom of the last middle tile, where the bottom cap begins.
        graphics.drawImage(borderTiles[2], x, y, 0);
    }

    /**
     * Key callbacks only record into keyInput, and the frame loop reads it on the game thread.
     */
    protected final void keyPressed(int keyCode)
    {
        keyInput.press(keyCode);
    }

    protected final void keyReleased(int keyCode)
    {
        keyInput.release(keyCode);
    }

    protected final void pointerPressed(int x, int y)
    {
        // Press, drag and release are passed as actions 1, 3 and 2.
        pointerInput.onEvent(x, y, (byte)1);
    }

    protected final void pointerDragged(int x, int y)
    {
        pointerInput.onEvent(x, y, (byte)3);
    }

    protected final void pointerReleased(int x, int y)
    {
        pointerInput.onEvent(x, y, (byte)2);
    }

    /**
     * Set by showNotify and hideNotify. While false, the loop skips input and ticking, and paint
     * draws nothing.
     */
    private boolean visible;

    public final void showNotify()
    {
        // Clearing on show and hide drops pending presses and pointer actions so they do not act
        // after the canvas returns.
        keyInput.clearPressed();
        pointerInput.clearAction();
        visible = true;
    }

    public final void hideNotify()
    {
        keyInput.clearPressed();
        pointerInput.clearAction();
        visible = false;
    }

    /**
     * Every choice closes the menu first. Ids are label index + 1: 1 NEW GAME shows the intro, 2
     * CONTINUE starts at progress, 4 CREDITS, 5 QUIT, 6 RESUME, 7 MAIN MENU unloads and shows the
     * menu with an ad, and 8 RESTART resets the level. 3 HELP and unknown ids only close the menu.
     */
    public final void onSelect(int id)
    {
        onToggle(true);
        switch(id)
        {
        case 1:
            state = STATE_INTRO;
            break;

        case 2:
            startGame();
            break;

        case 3:
        default:
            break;

        case 4:
            state = STATE_CREDITS;
            break;

        case 5:
            try
            {
                AniMidlet.IASDKExit();
            }
            catch(Throwable throwable) { }
            // Only raises the exit flag. The loop's final requestExit completes the exit.
            requestExit();
            break;

        case 6:
            gameLevel.resume();
            break;

        case 7:
            gameLevel.unloadLevel(false);
            showMainMenu(true);
            break;

        case 8:
            gameLevel.resetLevel();
            break;
        }
    }

    public final void onToggle(boolean close)
    {
        if(close)
        {
            menu.deactivate();
        }
    }

    /**
     * Writes level as a four-byte int to record 1 of the prog store, creating the store if needed.
     * progress is updated first, so it stays changed even when this returns false.
     */
    public final boolean saveProgress(int level)
    {
        progress = level;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(level);
            out.flush();
            byte record[] = bytes.toByteArray();
            out.close();
            bytes.close();
            RecordStore recordStore = RecordStore.openRecordStore("prog", true);
            // The store holds one record. An existing record is overwritten, and a new store gets
            // its first record, id 1, which run reads back.
            if(recordStore.getNumRecords() > 0)
            {
                recordStore.setRecord(1, record, 0, record.length);
            } else
            {
                recordStore.addRecord(record, 0, record.length);
            }
            recordStore.closeRecordStore();
        }
        catch(Exception exception)
        {
            return false;
        }
        return true;
 
    }


}
