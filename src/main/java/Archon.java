/*
 * Runs the game as a MIDlet: a start-up thread loads images, fonts and music, builds the menu and
 * battle canvases and shows the menu, and later calls swap the display between the two canvases.
 * Static fields act as state shared with the canvases: images, fonts, screen size, redraw flags
 * and the choices made in the menu. Music works by delayed switching: playTrack stops every player
 * and arms a timer, updateMusicTimer starts the pending track once the delay has passed, and
 * end-of-media events arm the timer again. The remaining methods are drawing helpers that cut
 * regions out of the sprite sheet by clipping.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class Archon extends MIDlet implements PlayerListener
{
	/**
	 * Negative key codes kept as public statics; nothing in this class reads them.
	 */
	public static int keyUp = -1;
	
    public static int keyDown = -2;

    public static int keyLeft = -3;

    public static int keyRight = -4;

    public static int keyFire = -5;

    public static int keySoftLeft = -6;

    public static int keySoftRight = -7;
	
	/**
	 * One row per sprite index: source x and y in the sprite sheet, then width and height. The
	 * rows are filled in the static block at the end of the class.
	 */
	private static final int[][] spriteRects = new int[24][4];
	
	public static Display display;
	
	/**
	 * The screen to show again on resume; pauseApp and the flow methods keep it current.
	 */
	public static Displayable currentScreen;
	
	public static GameCanvas2 menuScreen;
	
	public static BattleCanvas gameScreen;
	
	/**
	 * Non-null once the first startApp has run, so later startApp calls only restore the screen;
	 * shutdownResources clears it.
	 */
	private static Thread startThread;
	
	public static Image spriteSheet;
	
	public static Image headersImage;
	
	public static Image splashImage;
	
	public static Image hazeImage;
	
	public static Image backdropImage;
	
	public static Image logoImage;
	
	public static Image endingImage;
	
	public static Image buttonImage;
	
	public static Image bannerImage;
	
	public static Image overlayImage;
	
	public static BitmapFont largeFont;
	
	public static BitmapFont smallFont;
	
	public static BitmapFont tinyFont;
	
	public static BitmapFont tinyFontAlt;
	
	public static Random random = new Random(System.currentTimeMillis());
	
	/**
	 * Set when returnToMenu saves an unfinished game, cleared when a game has ended in a win or a
	 * draw.
	 */
	public static boolean canContinue = false;
	
	public static boolean soundMuted = false;
	
	public static boolean gameInProgress = false;
	
	public static boolean gameReady = false;
	
	/**
	 * Together with firstTurnChoice, a menu choice: startNewGame uses 0 and 1 directly and treats
	 * any higher value as a random pick.
	 */
	public static int sideChoice = 0;
	
	public static int firstTurnChoice = 0;
	
	public static int difficulty = 0;
	
	public static int screenWidth;
	
	public static int screenHeight;
	
	public static int originX;
	
	public static int originY;
	
	public static int originZ;
	
	public static Player menuMusic;

    public static Player persianMusic;

    public static Player emeldaMusic;

    /**
     * Track last started by switchTrack, recorded even when muted: 0 is the menu player, 1 the
     * persian player, 2 the emelda player.
     */
    public static int currentTrack;

    /**
     * Track that the next timer expiry will start; playTrack sets it, and openGame and
     * startNewGame also set it directly.
     */
    public static int pendingTrack;

    /**
     * 0 while the menu runs, 1 once a game has been opened or started.
     */
    public static int flowState = 0;

    /**
     * One-shot timer state: when musicTimerActive is set, updateMusicTimer switches tracks after
     * musicDurationMs has passed since musicStartMs.
     */
    static long musicStartMs = 0L;

    static long musicDurationMs = 0L;

    static boolean musicTimerActive = false;
	
	/**
	 * Set by shutdownResources before it wakes both canvases.
	 */
	public static boolean shutdown = false;
	
	/**
	 * redrawAll asks drawBackground to repaint both frame parts; on the next call it is turned
	 * into redrawTop and redrawBottom.
	 */
	public static boolean redrawAll = true;
	
	public static boolean redrawBottom = true;
	
	public static boolean redrawTop = true;
	
	/**
	 * Creates one MIDI player per track from resources. setLoopCount(1) plays each once, so
	 * END_OF_MEDIA reaches playerUpdate, which schedules the next play. If creating a player
	 * fails, the players after it are not created and no listeners are added.
	 */
	public void loadMusic()
    {
        try
        {
            try
            {
                // display.getClass() is only used to resolve the absolute resource path, so
                // display must already be set; startApp sets it before calling this.
                menuMusic = Manager.createPlayer(display.getClass().getResourceAsStream("/audio/menu.mid"), "audio/midi");
                menuMusic.setLoopCount(1);
                persianMusic = Manager.createPlayer(display.getClass().getResourceAsStream("/audio/persian.mid"), "audio/midi");
                persianMusic.setLoopCount(1);
                emeldaMusic = Manager.createPlayer(display.getClass().getResourceAsStream("/audio/emelda.mid"), "audio/midi");
                emeldaMusic.setLoopCount(1);

                menuMusic.addPlayerListener(this);
                persianMusic.addPlayerListener(this);
                emeldaMusic.addPlayerListener(this);
            }
            catch (IOException exc) {}
            catch (MediaException exc) {}

            // Both start at the menu track.
            currentTrack = 0;
            pendingTrack = 0;
        }
        catch (Throwable ignorable) {}
    }
	
	/**
	 * The first call starts the loader thread; any later call is a resume and only puts the
	 * remembered screen back on display.
	 */
	public void startApp()
    {
        if (null == startThread)
        {
            startThread = new Thread()
            {
                private final Archon midlet;

                {
                    // Captures the enclosing MIDlet for use inside run.
                    midlet = Archon.this;
                }

                public void run()
                {
                    try
                    {
                        // resources are found through the running MIDlet, so they load here, not in the class initializer
                        loadImages();
                        initFonts();
                        display = Display.getDisplay(midlet);
                        // A fixed layout size, not the size the canvas reports; from here on the
                        // height in use is 208.
                        screenWidth = 176;
                        screenHeight = 220;
                        originX = 0;
                        originY = 0;
                        originZ = 0;
                        screenHeight = 208;
                        // The menu canvas goes on screen first, so something is shown while the
                        // battle canvas is built, the saved game is read and the music loads.
                        menuScreen = new GameCanvas2(midlet);
                        currentScreen = menuScreen;
                        display.setCurrent(currentScreen);
                        gameScreen = new BattleCanvas(midlet);

                        try
                        {
                            Thread.sleep(1000L);
                        }
                        catch (InterruptedException ignorable) {}

                        gameScreen.loadGameState();
                        midlet.loadMusic();
                        // A zero delay makes the next updateMusicTimer call start the menu track
                        // at once.
                        playTrack(0, 0L);

                        // Selects menu screen 0 with the cover showing and the splash off, and
                        // stamps the pause clock.
                        menuScreen.setScreen(0);
                        GameCanvas2.showingCover = true;
                        GameCanvas2.showingSplash = false;
                        GameCanvas2.lastPausedTime = System.currentTimeMillis();
                    }
                    catch (Exception ex)
                    {
                        // A start-up failure is only printed; the screens set before it stay as
                        // they are.
                        ex.printStackTrace();
                    }
                }
            };

            startThread.start();
        }
        else if (display != null && display.getCurrent() != currentScreen)
        {
            // resuming on the screen already shown: setCurrent would hide it again
            display.setCurrent(currentScreen);
        }
    }
	
	/**
	 * Remembers the screen now on display, unless the remembered screen is the menu, so that
	 * startApp can restore it on resume.
	 */
	public void pauseApp()
    {
        if (currentScreen != menuScreen)
        {
            currentScreen = display.getCurrent();
        }
    }
	
	public void destroyApp(boolean unconditional)
    {
        // before the start-up thread has made the screens there is nothing to release yet
        if (unconditional && gameScreen != null)
        {
            shutdownResources();
        }

        // Called on every path, conditional requests included.
        notifyDestroyed();
    }
	
	/**
	 * Releases the players, stops both canvases and drops every image reference. Synchronized, so
	 * two calls cannot interleave.
	 */
	public synchronized void shutdownResources()
    {
        closePlayer(menuMusic);
        closePlayer(emeldaMusic);
        closePlayer(persianMusic);
        // The flags are set before the canvases are woken, so whatever wakes up already sees
        // shutdown and both pause flags.
        shutdown = true;
        GameCanvas2.paused = true;
        BattleCanvas.runnerPaused = true;
        menuScreen.wake();
        gameScreen.wakeRunner();
        // Clearing these references lets the bitmaps be collected, which the System.gc at the end
        // then requests.
        spriteSheet = null;
        headersImage = null;
        splashImage = null;
        hazeImage = null;
        backdropImage = null;
        logoImage = null;
        endingImage = null;
        buttonImage = null;
        bannerImage = null;
        overlayImage = null;
        smallFont.image = null;
        largeFont.image = null;
        tinyFont.image = null;
        tinyFontAlt.image = null;
        display = null;
        currentScreen = null;

        if (menuScreen != null)
        {
            menuScreen = null;
        }

        if (gameScreen != null)
        {
            gameScreen = null;
        }

        startThread = null;
        System.gc();
    }
	
	/**
	 * Builds four bitmap fonts. Each table holds one ascending value per character of its string,
	 * starting at 0, so a string and its table must stay the same length: 52, 63 and 88.
	 */
	private static void initFonts()
    {
        String largeChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

        int[] largeWidths = new int[]
        {
            0, 8, 17, 26, 35, 43, 50, 60, 68, 71, 80, 89, 98, 108, 118, 128, 137, 147, 156, 166, 
            177, 187, 196, 210, 221, 232, 241, 249, 257, 265, 273, 281, 287, 295, 302, 305, 313, 321, 329, 338, 
            347, 355, 362, 370, 377, 385, 394, 402, 410, 421, 430, 439
        };

        largeFont = new BitmapFont("/medtxt.png", largeChars, largeWidths, 0, 6);

        String smallChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789:";

        int[] smallWidths = new int[]
        {
            0, 7, 14, 21, 28, 35, 42, 49, 56, 63, 70, 77, 84, 95, 102, 109, 116, 123, 130, 137, 
            144, 151, 158, 169, 176, 183, 190, 197, 204, 211, 218, 225, 232, 239, 246, 249, 254, 261, 264, 275, 
            282, 289, 296, 303, 310, 317, 322, 329, 336, 347, 354, 361, 368, 375, 379, 386, 393, 400, 407, 414, 
            421, 428, 435
        };

        smallFont = new BitmapFont("/smltxt.png", smallChars, smallWidths, 0, 4);

        String tinyChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789[]!\"#&\'()*+,-/\\:;<=>?@.\u00ae\u00a9\u2122";

        int[] tinyWidths = new int[]
        {
            0, 8, 16, 24, 32, 39, 46, 54, 62, 65, 71, 79, 86, 95, 103, 111, 119, 128, 136, 144, 
            153, 161, 170, 181, 190, 199, 207, 214, 221, 227, 234, 241, 247, 254, 261, 264, 269, 276, 279, 290, 
            297, 304, 311, 318, 324, 330, 336, 343, 350, 361, 368, 375, 381, 388, 393, 400, 407, 414, 421, 428, 
            435, 442, 449, 454, 459, 462, 467, 476, 484, 487, 492, 497, 504, 513, 517, 524, 530, 536, 539, 543, 
            551, 559, 567, 573, 583, 586, 596, 606
        };

        // tinyFont and tinyFontAlt share the image, string and table; they differ only in the
        // fourth argument and in a colour replacement applied afterwards.
        tinyFont = new BitmapFont("/tinytxt.png", tinyChars, tinyWidths, -1, 4);
        tinyFontAlt = new BitmapFont("/tinytxt.png", tinyChars, tinyWidths, 0, 4);
        tinyFontAlt.replaceColor(-1, -190);
    }
	
	/**
	 * Loads in order, and an IOException ends the sequence, leaving the failing image and every
	 * later one null. buttonImage, backdropImage, bannerImage and overlayImage are not loaded
	 * here.
	 */
	private static void loadImages()
    {
        try
        {
            spriteSheet = Image.createImage("/frame.png");
            splashImage = Image.createImage("/splash.png");
            hazeImage = Image.createImage("/haze.png");
            logoImage = Image.createImage("/implogo.png");
            headersImage = Image.createImage("/headers.png");
            endingImage = Image.createImage("/ending.png");
        }
        catch (IOException ignorable) {}
    }
	
	/**
	 * Resumes a game from the menu: it may save, reloads state outside spell mode, then puts the
	 * battle canvas on display.
	 */
	public void openGame()
    {
        flowState = 1;

        // Saves first when the music button's label disagrees with soundMuted (label 0 with sound
        // muted, or label 1 with sound on), so that state is written before the reload below reads
        // it.
        if (GameCanvas2.musicButton.labelIndex == 0 && soundMuted || GameCanvas2.musicButton.labelIndex == 1 && !soundMuted)
        {
            gameScreen.saveGameState();
        }

        // Outside spell mode the saved state is reloaded and the round reset; in spell mode the
        // live state is kept.
        if (!BattleCanvas.inSpellMode)
        {
            gameScreen.loadGameState();
            gameScreen.resetRound();
        }

        gameInProgress = true;
        gameReady = true;
        redrawAll = true;
        currentScreen = gameScreen;
        display.setCurrent(currentScreen);
        // Moves the menu canvas to screen 999 and pauses it while the battle canvas is on display.
        GameCanvas2.screen = 999;
        GameCanvas2.paused = true;
        // Only pendingTrack changes here. When the menu track ends, playerUpdate sees that it
        // differs from currentTrack and starts track 1 after 1200 ms.
        pendingTrack = 1;
        redrawAll = true;
    }
	
	public void startNewGame()
    {
        flowState = 1;

        // Unless track 1 is already current, every player stops now and track 1 starts 200 ms
        // later.
        if (currentTrack != 1)
        {
            playTrack(1, 200L);
        }

        gameInProgress = true;
        gameReady = true;
        int pick;

        if (sideChoice < 2)
        {
            BattleCanvas.humanSide = sideChoice;
        }
        else
        {
            // nextInt() % 2 yields -1, 0 or 1; adding 2 to a negative result maps -1 to 1, so the
            // pick is always 0 or 1.
            pick = random.nextInt() % 2;

            if (pick < 0)
            {
                pick += 2;
            }

            BattleCanvas.humanSide = pick;
        }

        if (firstTurnChoice < 2)
        {
            BattleCanvas.firstSide = firstTurnChoice;
        }
        else
        {
            pick = random.nextInt() % 2;

            if (pick < 0)
            {
                pick += 2;
            }

            BattleCanvas.firstSide = pick;
        }

        redrawAll = true;
        gameScreen.resetGame();
        currentScreen = gameScreen;
        display.setCurrent(currentScreen);
        GameCanvas2.screen = 999;
        GameCanvas2.paused = true;
        pendingTrack = 1;
        redrawAll = true;
    }
	
	/**
	 * Returns from a game to the menu at the given screen index, saving or clearing the game
	 * depending on how it stands.
	 */
	public void returnToMenu(int screenIndex)
    {
        flowState = 0;
        menuScreen.start();

        // With no win and no draw the game is unfinished: it is saved and marked continuable
        // unless the index is 96 or 24. A finished game clears both flags instead.
        if (!BattleCanvas.computerWon && !BattleCanvas.humanWon && !BattleCanvas.gameDrawn)
        {
            if (screenIndex != 96 && screenIndex != 24)
            {
                canContinue = true;
                gameScreen.saveGameState();
            }
        }
        else
        {
            gameInProgress = false;
            canContinue = false;
        }

        gameReady = false;

        // The sign of a random int decides blink, about half the time each way.
        if (BattleCanvas.random.nextInt() < 0)
        {
            GameCanvas2.blink = true;
        }
        else
        {
            GameCanvas2.blink = false;
        }

        menuScreen.setScreen(screenIndex);
        currentScreen = menuScreen;
        display.setCurrent(currentScreen);
    }
	
	/**
	 * Covers the rectangle with copies of the image, starting at its top-left corner and stepping
	 * by the image size, while the clip trims the last row and column. Example: a 16-wide tile
	 * over width 40 is drawn at x, x + 16 and x + 32, the last cut to 8 pixels. The clip is then
	 * reset to the full screen.
	 */
	public static void fillTiled(Graphics graphics, Image image, int x, int y, int width, int height)
    {
        int tileWidth = image.getWidth();
        int tileHeight = image.getHeight();
        graphics.setClip(x, y, width, height);

        for (int tx = x; tx < x + width; tx += tileWidth)
        {
            for (int ty = y; ty < y + height; ty += tileHeight)
            {
                graphics.drawImage(image, tx, ty, Graphics.LEFT | Graphics.TOP);
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
	
	/**
	 * Clips to the sprite's size at (x, y) and draws the whole sheet shifted back by the source
	 * offset. Example: index 0 at (10, 20) clips to 11x12 and draws the sheet at (-169, 2), so
	 * sheet pixel (179, 18) lands on (10, 20).
	 */
	public static void drawSprite(Graphics graphics, int index, int x, int y)
    {
        graphics.setClip(x, y, spriteRects[index][2], spriteRects[index][3]);
        graphics.drawImage(spriteSheet, x - spriteRects[index][0], y - spriteRects[index][1], Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
	
	/**
	 * Like drawSprite, but the sprite clip is intersected with the given rectangle, so only the
	 * overlap is drawn.
	 */
	public static void drawSpriteClipped(Graphics graphics, int index, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight)
    {
        graphics.setClip(x, y, spriteRects[index][2], spriteRects[index][3]);
        graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
        graphics.drawImage(spriteSheet, x - spriteRects[index][0], y - spriteRects[index][1], Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
	
	/**
	 * Draws a strip 1 pixel high and width pixels long, taken from sheet row 50 starting at column
	 * 11.
	 */
	public static void drawCursor(Graphics graphics, int x, int y, int width)
    {
        graphics.setClip(x, y, width, 1);
        graphics.drawImage(spriteSheet, x - 11, y - 50, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
	
	/**
	 * Repaints frame parts from the sprite sheet only when their flags are set, and clears each
	 * flag after drawing it, so later frames skip the work until a flag is set again.
	 */
	public static void drawBackground(Graphics graphics)
    {
        if (redrawAll)
        {
            redrawAll = false;
            redrawBottom = true;
            redrawTop = true;
        }

        if (redrawTop)
        {
            // Top strip: the first 7 sheet rows across the full width.
            graphics.setClip(0, 0, screenWidth, 7);
            graphics.drawImage(spriteSheet, 0, 0, Graphics.LEFT | Graphics.TOP);
            // Side borders 7 wide, from y 7 to 169. Sheet column 194 lands at x 0, and because 212
            // - 7 = 205, sheet column 205 lands at screenWidth - 7.
            graphics.setClip(0, 7, 7, 162);
            graphics.drawImage(spriteSheet, -194, 7, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(screenWidth - 7, 7, 7, 162);
            graphics.drawImage(spriteSheet, screenWidth - 212, 7, Graphics.LEFT | Graphics.TOP);
            redrawTop = false;
        }

        if (redrawBottom)
        {
            // Bottom area from y 169 down; the sheet is drawn at y 158, so its row 11 lands at y
            // 169.
            graphics.setClip(0, 169, screenWidth, screenHeight - 158);
            graphics.drawImage(spriteSheet, 0, 158, Graphics.LEFT | Graphics.TOP);
            drawBackgroundExtras(graphics);
            redrawBottom = false;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
	
	/**
	 * Shows one 65x62 cell of the ending image under the clip: variant 0 the first cell, 1 the
	 * second, any other value the third, by shifting the image left by 0, 65 or 130 pixels.
	 */
	public static void drawEndingPanel(Graphics graphics, int x, int y, int variant)
    {
        graphics.setClip(x, y, 65, 62);

        if (variant == 0)
        {
            graphics.drawImage(endingImage, x, y, Graphics.LEFT | Graphics.TOP);
        }
        else if (variant == 1)
        {
            graphics.drawImage(endingImage, x - 65, y, Graphics.LEFT | Graphics.TOP);
        }
        else
        {
            graphics.drawImage(endingImage, x - 130, y, Graphics.LEFT | Graphics.TOP);
        }
    }
	
	public static void drawChevronLeft(Graphics graphics, int x, int y)
    {
        graphics.drawLine(x + 2, y, x + 2, y + 6);
        graphics.drawLine(x + 1, y + 1, x + 1, y + 5);
        graphics.drawLine(x, y + 2, x, y + 4);
    }
	
	/**
	 * The mirror of drawChevronLeft: the tallest line is on the left, so the triangle points
	 * right.
	 */
	public static void drawChevronRight(Graphics graphics, int x, int y)
    {
        graphics.drawLine(x, y, x, y + 6);
        graphics.drawLine(x + 1, y + 1, x + 1, y + 5);
        graphics.drawLine(x + 2, y + 2, x + 2, y + 4);
    }
	
	/**
	 * Called by drawBackground after the bottom area is drawn; it draws nothing.
	 */
	public static void drawBackgroundExtras(Graphics graphics)
    {
    }
	
	/**
	 * Moves width, height, x and y each by up to step toward its target, clamping so that none
	 * passes it, and returns them as {x, y, width, height}. Example: width 10 toward 15 with step
	 * 4 gives 14, then 15, then stays at 15.
	 */
	public static int[] moveTowardTargets(int x, int y, int width, int height, int targetX, int targetY, int targetWidth, int targetHeight, int step)
    {
        if (targetWidth > width)
        {
            width += step;

            if (width > targetWidth)
            {
                width = targetWidth;
            }
        }
        else if (width > targetWidth)
        {
            width -= step;

            if (width < targetWidth)
            {
                width = targetWidth;
            }
        }

        if (targetHeight > height)
        {
            height += step;

            if (height > targetHeight)
            {
                height = targetHeight;
            }
        }
        else if (height > targetHeight)
        {
            height -= step;

            if (height < targetHeight)
            {
                height = targetHeight;
            }
        }

        if (targetX > x)
        {
            x += step;

            if (x > targetX)
            {
                x = targetX;
            }
        }
        else if (x > targetX)
        {
            x -= step;

            if (x < targetX)
            {
                x = targetX;
            }
        }

        if (targetY > y)
        {
            y += step;

            if (y > targetY)
            {
                y = targetY;
            }
        }
        else if (y > targetY)
        {
            y -= step;

            if (y < targetY)
            {
                y = targetY;
            }
        }

        return new int[] { x, y, width, height };
    }
	
	/**
	 * Copies a fixed 9x9 block; both arrays need at least 9 rows of 9 ints, or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public static void copyGrid(int[][] source, int[][] target)
    {
        for (int row = 0; row < 9; ++row)
        {
            for (int col = 0; col < 9; ++col)
            {
                target[row][col] = source[row][col];
            }
        }
    }
	
	/**
	 * Returns false at the first cell that differs within the 9x9 block.
	 */
	public static boolean gridsEqual(int[][] first, int[][] second)
    {
        for (int row = 0; row < 9; ++row)
        {
            for (int col = 0; col < 9; ++col)
            {
                if (first[row][col] != second[row][col])
                {
                    return false;
                }
            }
        }

        return true;
    }
	
	/**
	 * Only tracks 0 and 1 are rescheduled when they end. With no change pending, the same track
	 * plays again after 180000 ms (three minutes); otherwise the pending track starts after 1200
	 * ms.
	 */
	public void playerUpdate(Player player, String event, Object data)
    {
        if (event == PlayerListener.END_OF_MEDIA && (currentTrack == 0 || currentTrack == 1))
        {
            if (currentTrack == pendingTrack)
            {
                playTrack(pendingTrack, 180000L);
            }
            else
            {
                playTrack(pendingTrack, 1200L);
            }
        }

        // Each event also requests a collection when free heap falls below 70000 bytes.
        if (Runtime.getRuntime().freeMemory() < 70000L)
        {
            System.gc();
        }
    }
	
	/**
	 * Null players are ignored; a MediaException from stop skips deallocate for that player.
	 */
	static void stopAndFree(Player player)
    {
        if (null == player)
        {
            return;
        }

        try
        {
            player.stop();
            player.deallocate();
        }
        catch (MediaException ignorable) {}

        if (Runtime.getRuntime().freeMemory() < 70000L)
        {
            System.gc();
        }
    }
	
	/**
	 * Silences every player at once and arms the timer. A negative delay becomes 0, which starts
	 * the track on the next updateMusicTimer call.
	 */
	static void playTrack(int track, long durationMs)
    {
        if (durationMs < 0L)
        {
            durationMs = 0L;
        }

        pendingTrack = track;
        stopAndFree(menuMusic);
        stopAndFree(persianMusic);
        stopAndFree(emeldaMusic);
        startMusicTimer(durationMs);
    }
	
	static void switchTrack(int track)
    {
        // Recorded before the mute check, so startNewGame and playerUpdate still see which track
        // was chosen while muted.
        currentTrack = track;

        if (soundMuted)
        {
            return;
        }

        try
        {
            if (track == 1)
            {
                stopAndFree(emeldaMusic);
                stopAndFree(menuMusic);
                // realize comes before start. Any failure, including a null player left by a
                // failed load, is swallowed by the catch.
                persianMusic.realize();
                persianMusic.start();
            }
            else if (track == 2)
            {
                stopAndFree(persianMusic);
                stopAndFree(menuMusic);
                emeldaMusic.realize();
                emeldaMusic.start();
            }
            else if (track == 0)
            {
                stopAndFree(persianMusic);
                stopAndFree(emeldaMusic);
                menuMusic.realize();
                menuMusic.start();
            }
        }
        catch (Throwable ignorable) {}

        if (Runtime.getRuntime().freeMemory() < 70000L)
        {
            System.gc();
        }
    }
	
	/**
	 * Stops, deallocates and closes the player; a closed Player cannot be used again.
	 */
	void closePlayer(Player player)
    {
        if (player != null)
        {
            try
            {
                player.stop();
            }
            catch (MediaException ignorable) {}

            player.deallocate();
            player.close();
            player = null;
        }
    }
	
	// Starts the pending track once the scheduled delay has elapsed.
	static void updateMusicTimer()
    {
        if (!musicTimerActive)
        {
            return;
        }

        if (System.currentTimeMillis() - musicStartMs >= musicDurationMs)
        {
            // Cleared before switching, so each arming starts at most one track.
            musicTimerActive = false;
            switchTrack(pendingTrack);
        }
    }
	
	/**
	 * Arming again overwrites any earlier schedule, so only the latest delay counts.
	 */
	static void startMusicTimer(long durationMs)
    {
        musicTimerActive = true;
        musicStartMs = System.currentTimeMillis();
        musicDurationMs = durationMs;
    }

    /**
     * Rows 4, 5 and 11 to 14 are never set and stay all zero, so drawSprite clips them to an empty
     * area and draws nothing.
     */
    static
    {
        spriteRects[0][0] = 179;
        spriteRects[0][1] = 18;
        spriteRects[0][2] = 11;
        spriteRects[0][3] = 12;
        spriteRects[1][0] = 179;
        spriteRects[1][1] = 2;
        spriteRects[1][2] = 12;
        spriteRects[1][3] = 12;
        spriteRects[2][0] = 1;
        spriteRects[2][1] = 143;
        spriteRects[2][2] = 95;
        spriteRects[2][3] = 15;
        spriteRects[3][0] = 98;
        spriteRects[3][1] = 145;
        spriteRects[3][2] = 95;
        spriteRects[3][3] = 12;
        spriteRects[6][0] = 1;
        spriteRects[6][1] = 112;
        spriteRects[6][2] = 27;
        spriteRects[6][3] = 31;
        spriteRects[7][0] = 31;
        spriteRects[7][1] = 112;
        spriteRects[7][2] = 27;
        spriteRects[7][3] = 31;
        spriteRects[8][0] = 61;
        spriteRects[8][1] = 112;
        spriteRects[8][2] = 27;
        spriteRects[8][3] = 31;
        spriteRects[9][0] = 0;
        spriteRects[9][1] = 99;
        spriteRects[9][2] = 80;
        spriteRects[9][3] = 13;
        spriteRects[10][0] = 78;
        spriteRects[10][1] = 99;
        spriteRects[10][2] = 80;
        spriteRects[10][3] = 13;
        spriteRects[15][0] = 101;
        spriteRects[15][1] = 112;
        spriteRects[15][2] = 12;
        spriteRects[15][3] = 12;
        spriteRects[16][0] = 113;
        spriteRects[16][1] = 112;
        spriteRects[16][2] = 12;
        spriteRects[16][3] = 12;
        spriteRects[17][0] = 101;
        spriteRects[17][1] = 124;
        spriteRects[17][2] = 10;
        spriteRects[17][3] = 10;
        spriteRects[18][0] = 111;
        spriteRects[18][1] = 124;
        spriteRects[18][2] = 10;
        spriteRects[18][3] = 10;
        spriteRects[20][0] = 88;
        spriteRects[20][1] = 112;
        spriteRects[20][2] = 13;
        spriteRects[20][3] = 13;
        spriteRects[19][0] = 88;
        spriteRects[19][1] = 125;
        spriteRects[19][2] = 13;
        spriteRects[19][3] = 13;
        spriteRects[21][0] = 125;
        spriteRects[21][1] = 112;
        spriteRects[21][2] = 14;
        spriteRects[21][3] = 12;
        spriteRects[22][0] = 125;
        spriteRects[22][1] = 124;
        spriteRects[22][2] = 14;
        spriteRects[22][3] = 12;
        spriteRects[23][0] = 3;
        spriteRects[23][1] = 53;
        spriteRects[23][2] = 152;
        spriteRects[23][3] = 44;
    }
}
