package unnamed;

import com.veldator.cppanic.CPPanicMIDlet;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game Controller
 * <p>
 * Responsible for all of the state management within the main menu screen.
 * </p>
 */
public final class GameController extends BaseScreen {
    /* Cheat code: entering the digits 1379111 on the keypad sets GameScreen.cheatMode. */
    public int cheatStep = CHEAT_NOT_USED;
    private static final int CHEAT_NOT_USED = 0;
    private static final int CHEAT_STARTED = 1;
    private static final int CHEAT_FINISHED = 6;

    // Sound IDs
    public static int[] soundIds = new int[6];

    // Whether the sounds have been loaded
    private static boolean initialized = false;
    public static boolean musicOn = true;

    // Image positions
    private final short[] backgroundPos = {13, 38};
    private final short[] titlePos = {62, 4};

    // Text layout
    private short selectionOffset = 10;
    private short rowOffset = -5;

    // Positions
    private final static short[] barRect = {46, 11, 3};
    private final static short[] layoutBase = {(short) (barRect[0] + 8), 80, 25};
    public final static short[] screenLayout = {3, (short) (CharTable.screenHeight - 8), (short) (CharTable.screenWidth - 17), (short) (CharTable.screenHeight - 8)};
    private final static short[] overlayPos = {0, 0, 0, 0};

    // X position of the spider while it slides along the bar
    private final static short spiderSlideX = (short) (barRect[0] - 10);
    private long frameDelta;
    private long lastFrameTime;
    private long scrollTimer = 0L;
    private final static short[] menuOrigin = {(short) (layoutBase[0] + 15), (short) (layoutBase[1] + 5)};
    private final static short[] spiderOrigin = {(short) (layoutBase[0] + 42),
            (short) (layoutBase[1] + 4)};
    private final static short[] playerOrigin = {(short) (layoutBase[0] + 42),
            (short) (layoutBase[1] + layoutBase[2] + 12)};

    /* Multiplayer progress: hits needed to pass each stage and hits lost
     * on a defeat at each stage. */
    private final static short[] slotCapacities = {2, 5, 5, 5, 5, 15};
    private final static short[] slotPenalties = {0, 0, 1, 2, 4, 10};

    // Menu state
    public static short currentState = 11;
    public static short previousState = 16;

    // Text
    private Vector menuItems;
    private KeyBuffer inputBuffer = new KeyBuffer("0^1^2^3^4^5^6^7^8^9");
    private int selectedIndex;

    // Images
    public Image backgroundImage, titleImage, netImage,
            menuInitImage, logoImage;
    public Sprite spiderSprite, buttonSprite, player2Sprite, playerSprite;

    /* Menu ready is false until the logo or the main menu has been set up.
     * Nothing is painted before that. */
    public boolean ready = false;
    public int lineHeight, textX, textY, screenWidth; // Text layout
    private boolean running;

    // Game options and saved survival state
    public static boolean continueGame = true;
    public static int remainingLives, level, turn, score;
    public static String bulletText;
    private static short bulletX, bulletY;
    public static boolean gameStarted = false;

    /* Loaded record set containing player stats in the multiplayer mode:
     * hits, misses, progress within the stage and the stage itself. */
    public short hitCount, missCount, stageProgress, stageIndex;

    /* True while the multiplayer stats screen is shown, so the stats get painted. */
    public boolean statsVisible = false;

    /* Time the logo was first painted. The logo is shown for 1.5 seconds from then. */
    public long logoShownAt = 0L;

    public GameController() {
        lineHeight = layoutBase[2];
        textX = layoutBase[0];
        textY = layoutBase[1];
        screenWidth = CharTable.screenWidth;
        scrollTimer = 0L;
    }

    /**
     * Drops the references to the logo and the title screen image.
     */
    public final void releaseImages() {
        logoImage = null;
        menuInitImage = null;
    }

    public final void loadLogo() {
        logoImage = Assets.getInstance().loadImage("logo.png").image;
    }

    public final void loadMenuAssets() {
        menuInitImage = Assets.getInstance().loadImage("menu_init.png").image;
        titleImage = Assets.getInstance().loadImage("title.png").image;
        CPPanicMIDlet.loadLines("lang.dat");
        int i;

        for(i = 0; i < CPPanicMIDlet.lines.length; i++) {
            CPPanicMIDlet.lines[i] = CPPanicMIDlet.replaceAll(CPPanicMIDlet.lines[i], "\\n", "\n");
        }
    }

    public final void loadGameAssets() {
        if (backgroundImage != null) {
            return;
        }

        backgroundImage = Assets.getInstance().loadImage("background.png").image;
        netImage = Assets.getInstance().loadImage("menu_net.png").image;

        spiderSprite = new Sprite("menu_spider.png");
        spiderSprite.useMenuSpider();
        player2Sprite = new Sprite("player2.png");
        player2Sprite.usePlayer2();
        player2Sprite.offsetX = spiderOrigin[0];
        player2Sprite.offsetY = spiderOrigin[1];
        playerSprite = new Sprite("player.png");
        playerSprite.usePlayer();
        playerSprite.offsetX = playerOrigin[0];
        playerSprite.offsetY = playerOrigin[1];
        buttonSprite = new Sprite("menu_buttons.png");
        buttonSprite.useMenuButtons();

        if (titleImage == null) {
            titleImage = Assets.getInstance().loadImage("title.png").image;
        }

        // Reset the animation state of all sprites
        buttonSprite.startTime = spiderSprite.startTime = player2Sprite.startTime = playerSprite.startTime = 0;
        buttonSprite.currentFrame = spiderSprite.currentFrame = player2Sprite.currentFrame = playerSprite.currentFrame = 0;
        gameStarted = true;
        initSounds();
    }

    public final void enterState() {
        bulletText = null;
        selectedIndex = 0;
        menuItems = new Vector();

        switch (currentState) {
            case 0: {
                loadGameAssets();
                addMenuItem(CPPanicMIDlet.lines[1]);
                addMenuItem(CPPanicMIDlet.lines[2]);
                addMenuItem(CPPanicMIDlet.lines[3]);
                addMenuItem(CPPanicMIDlet.lines[4]);
                ready = true;
                break;
            }

            case 1: {
                // Offer to continue only when a game has been saved
                if (loadRecord("CPPanicState") != null) {
                    addMenuItem(CPPanicMIDlet.lines[7]);
                } else {
                    inputBuffer.push(Canvas.KEY_NUM5);
                }
                addMenuItem(CPPanicMIDlet.lines[8]);
                break;
            }

            case 2: {
                addMenuItem(CPPanicMIDlet.lines[5]);
                addMenuItem(CPPanicMIDlet.lines[6]);
                break;
            }

            case 3: {
                addMenuItem(CPPanicMIDlet.lines[14]);
                addMenuItem(CPPanicMIDlet.lines[15]);
                break;
            }

            case 4: {
                addMenuItem(CPPanicMIDlet.lines[9]);
                addMenuItem(CPPanicMIDlet.lines[10]);
                addMenuItem(CPPanicMIDlet.lines[11]);
                addMenuItem(CPPanicMIDlet.lines[16]);
                if (musicOn) {
                    addMenuItem(CPPanicMIDlet.lines[12]);
                } else {
                    addMenuItem(CPPanicMIDlet.lines[13]);
                }
                break;
            }

            case 7: {
                String[] records = loadRecord("CPPanicRecord");

                if (records != null) {
                    for (int i = 0; i < records.length; i += 2) {
                        addMenuItem(CPPanicMIDlet.lines[43] + ":" + records[i + 1] + " " + CPPanicMIDlet.lines[44] + ":" + records[i]);
                    }
                }
                break;
            }

            case 8: {
                String[] state = loadRecord("CPPanicRecordMP");

                if (state == null) {
                    // No multiplayer record yet
                    stageIndex = 0;
                    stageProgress = 0;
                    missCount = 0;
                    hitCount = 0;
                } else {
                    hitCount = Short.parseShort(state[0]);
                    missCount = Short.parseShort(state[1]);
                    stageProgress = Short.parseShort(state[2]);
                    stageIndex = Short.parseShort(state[3]);
                }
                bulletX = menuOrigin[0];
                bulletY = menuOrigin[1];
                statsVisible = true;
                addMenuItem(" ");
                break;
            }

            case 9: {
                addMenuItem(CPPanicMIDlet.lines[18]);
                addMenuItem(CPPanicMIDlet.lines[19]);
                addMenuItem(CPPanicMIDlet.lines[20]);
                addMenuItem(CPPanicMIDlet.lines[21]);
                break;
            }

            case 10: {
                bulletText = CPPanicMIDlet.lines[17];
                bulletX = menuOrigin[0];
                bulletY = menuOrigin[1];
                break;
            }

            case 11: {
                loadLogo();
                setCurrent(this);
                addMenuItem(" ");
                ready = true;
                requestRepaint();
                display.serviceRepaints();
                loadMenuAssets();
                break;
            }

            case 12: {
                addMenuItem(CPPanicMIDlet.lines[7]);
                addMenuItem(CPPanicMIDlet.lines[4]);
                break;
            }

            case 17: {
                bulletText = CPPanicMIDlet.lines[22];
                bulletX = menuOrigin[0];
                bulletY = menuOrigin[1];
                break;
            }

            case 18: {
                bulletText = CPPanicMIDlet.lines[23];
                bulletX = menuOrigin[0];
                bulletY = menuOrigin[1];
                break;
            }

            case 19: {
                bulletText = CPPanicMIDlet.lines[24];
                bulletX = menuOrigin[0];
                bulletY = menuOrigin[1];
                break;
            }

            case 20: {
                bulletText = CPPanicMIDlet.lines[25];
                bulletX = menuOrigin[0];
                bulletY = menuOrigin[1];
                break;
            }

            case 21: {
                addMenuItem(" ");
                break;
            }

            case 22: {
                bulletText = CPPanicMIDlet.lines[34];
                bulletX = menuOrigin[0];
                bulletY = menuOrigin[1];
                requestRepaint();
                display.serviceRepaints();

                if (GameScreen.connection != null) {
                    GameScreen.connection.stop();
                }
                GameScreen.connection = new Encounter();

                if (GameScreen.connectAsClient()) {
                    if (GameScreen.connection.services.isEmpty()) {
                        // Nothing found
                        currentState = 25;
                    } else {
                        if (GameScreen.connection.connect()) {
                            // Connected, start the game
                            currentState = 13;
                        } else {
                            currentState = 25;
                            GameScreen.connection.stop();
                            GameScreen.connection = null;
                        }
                    }
                } else {
                    currentState = 24;
                }
                break;
            }

            case 23: {
                bulletText = CPPanicMIDlet.lines[35];
                bulletX = menuOrigin[0];
                bulletY = menuOrigin[1];

                if (GameScreen.connection != null) {
                    GameScreen.connection.stop();
                }
                GameScreen.connection = new Encounter();

                if (!GameScreen.connectAsHost()) {
                    currentState = 24;
                }
                break;
            }

            case 24: {
                bulletText = CPPanicMIDlet.lines[33];
                bulletX = menuOrigin[0];
                bulletY = menuOrigin[1];
                break;
            }

            case 25: {
                bulletText = CPPanicMIDlet.lines[36];
                bulletX = menuOrigin[0];
                bulletY = menuOrigin[1];
                break;
            }
        }
    }

    /**
     * Adds menu item to current list of the menu items.
     *
     * @param text text to add.
     */
    public final void addMenuItem(String text) {
        menuItems.addElement(text);
    }

    /**
     * Draws mini banner with given text
     *
     * @param g          graphics framework
     * @param bannerText text, taken from the text pool.
     */
    public static final void drawBanner(Graphics g, short bannerText) {
        g.setColor(0x7700);
        g.fillRect(0, CharTable.screenHeight - 10, CharTable.screenWidth, 10);
        CPPanicMIDlet.defaultFont.drawTextInAreaShifted(CPPanicMIDlet.lines[bannerText], g, 0, CharTable.screenHeight - 10 + 2, CharTable.screenWidth, 2);
    }

    public final void drawStats(Graphics g) {
        String text = CPPanicMIDlet.lines[41] + " : " + hitCount;
        CPPanicMIDlet.defaultFont.drawTextInAreaShifted(text, g, bulletX, bulletY, screenWidth - bulletX - 15, 0);
        text = CPPanicMIDlet.lines[42] + " : " + missCount;
        CPPanicMIDlet.defaultFont.drawTextInAreaShifted(text, g, bulletX, bulletY + 15, screenWidth - bulletX - 15, 0);
        text = CPPanicMIDlet.lines[40] + " : " + stageIndex;
        CPPanicMIDlet.defaultFont.drawTextInAreaShifted(text, g, bulletX, bulletY + 30, screenWidth - bulletX - 15, 0);

        short pixelsPerSlot = (short) (70 / slotCapacities.length);
        short pixelsPerProg = (short) ((70 / slotCapacities.length) * (stageProgress + 1) / slotCapacities[stageIndex]);
        short pixelsTotal = (short) (pixelsPerSlot * stageIndex + pixelsPerProg);
        int totalWidth = 70;
        int totalX = bulletX + ((CharTable.screenWidth - bulletX) / 2) - ((totalWidth / 2));

        // Draw progress slots
        g.setColor(0x00ff00);
        g.fillRect(totalX, bulletY + 45, pixelsTotal, 5);
        for (int i = 0; i < slotCapacities.length; i++) {
            g.setColor(0xffffff);
            g.drawRect(totalX + (i * pixelsPerSlot), bulletY + 45, pixelsPerSlot, 5);
        }
    }

    /**
     * Paints the menu screen of the current state.
     *
     * @param g graphics object to draw on
     */
    public final void paint(Graphics g) {
        int screenY = textY;
        int i = 0;

        if (currentState == 5 || !ready) {
            return;
        } else if (currentState == 11) {
            g.setColor(0x0);
            g.fillRect(0, 0, CharTable.screenWidth, CharTable.screenHeight);
            g.drawImage(logoImage, CharTable.screenWidth / 2, CharTable.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

            if (logoShownAt == 0L) {
                // First painting of the logo, remember when it appeared
                logoShownAt = System.currentTimeMillis();
            }
            return;
        } else if (currentState == 21) {
            g.drawImage(menuInitImage, overlayPos[0], overlayPos[1], Graphics.TOP | Graphics.LEFT);
            g.drawImage(titleImage, overlayPos[2], overlayPos[3], Graphics.TOP | Graphics.LEFT);
            if (gameStarted) {
                drawBanner(g, (short) 32);
            } else {
                drawBanner(g, (short) 31);
            }
            return;
        } else if (currentState == 13) {
            drawBanner(g, (short) 31);
            return;
        }

        // Paint the menu background
        g.setColor(0x999900);
        g.fillRect(0, 0, CharTable.screenWidth, CharTable.screenHeight);
        g.drawImage(backgroundImage, backgroundPos[0], backgroundPos[1], Graphics.TOP | Graphics.LEFT);

        // Text-only screens don't show the first button frame
        if ((currentState != 7) && (currentState != 8)
                && (currentState != 10)
                && (currentState != 17)
                && (currentState != 18)
                && (currentState != 19)
                && (currentState != 20)
                && (currentState != 23)
                && (currentState != 22)
                && (currentState != 25)) {
            BaseScreen.clipToViewport(g);
            buttonSprite.drawAtTime(g, 0L);
        }

        // Always reset clip to the canvas size so that the sprites will draw correctly.
        BaseScreen.clipToViewport(g);

        // Draw buttons part
        if (currentState != 0) {
            buttonSprite.drawAtTime(g, 6L);
            BaseScreen.clipToViewport(g);
        }

        g.drawImage(titleImage, titlePos[0], titlePos[1], Graphics.TOP | Graphics.LEFT);
        g.drawImage(netImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Spider thread
        g.setColor(0x111111);
        g.fillRect(barRect[0], barRect[1], barRect[2], spiderSprite.offsetY - barRect[1] + 5);
        g.setColor(0x999999);
        g.fillRect(barRect[0] + 1, barRect[1], barRect[2] - 1, spiderSprite.offsetY - barRect[1] + 5);

        // Always reset clip to the canvas size so that the sprites will draw correctly.
        BaseScreen.clipToViewport(g);

        spiderSprite.drawAtTime(g, scrollTimer);

        // Always reset clip to the canvas size so that the sprites will draw correctly.
        BaseScreen.clipToViewport(g);

        // Status text
        if (bulletText != null) {
            CPPanicMIDlet.defaultFont.drawTextInAreaShifted(bulletText, g, bulletX, bulletY, screenWidth - bulletX, 0);
        }

        // Draw stats
        if (statsVisible) {
            drawStats(g);
        }

        // Draw menu
        for (Enumeration e = menuItems.elements(); e.hasMoreElements(); i++) {
            String menuItem = (String) e.nextElement();
            short shift = i == selectedIndex ? selectionOffset : 0;

            CPPanicMIDlet.defaultFont.drawTextInAreaShifted(menuItem, g, textX + shift, screenY, screenWidth, 0);
            screenY += lineHeight;
        }

        // Animate the player sprite of the selected entry
        if (currentState == 3) {
            int animX, animY;
            animX = animY = 0;
            if (selectedIndex == 0) {
                animX = (int) (lastFrameTime % 140);
            } else {
                animY = (int) (lastFrameTime % 140);
            }
            player2Sprite.drawAtTime(g, animX);
            BaseScreen.clipToViewport(g);
            playerSprite.drawAtTime(g, animY);
            BaseScreen.clipToViewport(g);
        }
    }

    /**
     * Queues a pressed key for processing.
     *
     * @param keyCode pressed key code
     */
    public final void onKey(int keyCode) {
        inputBuffer.push(keyCode);
    }

    private void processKeys() {
        char keyCode;

        while ((keyCode = inputBuffer.poll()) != '\b') {
            if (keyCode > '0' && keyCode <= '9') {
                advanceCheat((short) (keyCode - '0'));
            }

            if (currentState == 21) {
                navigate(true);
                continue;
            }

            switch (keyCode) {
                case '\0':
                case '\u0002':
                case '5':
                    navigate(false);
                    break;

                case '\u0001':
                    navigate(true);
                    break;

                case '\u0003':
                case '\u0005':
                case '2':
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = menuItems.size() - 1;
                    }
                    scrollTimer = 0L;
                    break;

                case '\u0004':
                case '\u0006':
                case '8':
                    selectedIndex++;
                    if (selectedIndex >= menuItems.size()) {
                        selectedIndex = 0;
                    }
                    scrollTimer = 0L;
                    break;
            }
        }
    }

    /**
     * Processes current state by pressing submit or canceling the button.
     *
     * @param cancel true if back button was pressed, false if enter was pressed or no button is
     *               pressed.
     */
    public final void navigate(boolean cancel) {

        switch (currentState) {
            case 0: {
                if (cancel) {
                    break;
                }
                switch (selectedIndex) {
                    case 0: {
                        currentState = 1;
                        break;
                    }
                    case 1: {
                        currentState = 2;
                        break;
                    }
                    case 2: {
                        currentState = 4;
                        break;
                    }
                    case 3: {
                        currentState = 5;
                        break;
                    }
                }
                break;
            }

            case 1: {
                if (cancel) {
                    currentState = 0;
                    break;
                }
                continueGame = true;
                switch (selectedIndex) {
                    case 0: {
                        currentState = 13;
                        String[] state;

                        if ((state = loadRecord("CPPanicState")) != null) {
                            // Read the game data.
                            score = Integer.parseInt(state[0]);
                            level = Integer.parseInt(state[1]);
                            remainingLives = Integer.parseInt(state[2]);
                            turn = Integer.parseInt(state[3]);
                        }

                        // Only continue if there are lives left, otherwise start a new game.
                        if (state == null || remainingLives <= 0) {
                            level = 0;
                            remainingLives = 3;
                            score = 0;
                            currentState = 3;
                        }
                        break;
                    }
                    case 1: {
                        currentState = 3;
                        level = 0;
                        remainingLives = 3;
                        score = 0;
                        break;
                    }
                }
                break;
            }

            case 2: {
                if (cancel) {
                    currentState = 0;
                    break;
                }
                continueGame = false;
                switch (selectedIndex) {
                    case 0: {
                        remainingLives = 3;
                        score = 0;
                        currentState = 3;
                        break;
                    }
                    case 1: {
                        level = 0;
                        remainingLives = 3;
                        score = 0;
                        currentState = 22;
                        break;
                    }
                }
                break;
            }

            case 3: {
                if (cancel) {
                    currentState = 0;
                    break;
                }
                switch (selectedIndex) {
                    case 0:
                        level = 0;
                        remainingLives = 3;
                        score = 0;
                        turn = 0;
                        if (!continueGame) {
                            currentState = 23;
                            break;
                        }
                        currentState = 13;
                        break;

                    case 1:
                        level = 0;
                        turn = 1;
                        if (!continueGame) {
                            currentState = 23;
                            break;
                        }
                        currentState = 13;
                        break;
                }
                break;
            }

            case 4: {
                if (cancel) {
                    currentState = 0;
                    break;
                }
                switch (selectedIndex) {
                    case 0: {
                        currentState = 7;
                        break;
                    }
                    case 1: {
                        currentState = 8;
                        break;
                    }
                    case 2: {
                        currentState = 9;
                        break;
                    }
                    case 3: {
                        currentState = 10;
                        break;
                    }
                    case 4: {
                        if (!musicOn) {
                            musicOn = true;
                            setMusicEnabled(true);
                            CPPanicMIDlet.playMusic(soundIds[0], true);
                        } else {
                            musicOn = false;
                            SoundManager.getInstance().stopAll();
                            setMusicEnabled(false);
                        }

                        enterState();
                        scrollTimer = 0L; // Reset scrolling spider
                        break;
                    }
                }
                break;
            }

            case 7: {
                if (cancel) {
                    currentState = 4;
                    break;
                }
                currentState = 4;
                break;
            }

            case 8: {
                if (cancel) {
                    currentState = 4;
                    statsVisible = false;
                    break;
                }
                statsVisible = false;
                currentState = 4;
                break;
            }

            case 9: {
                if (cancel) {
                    currentState = 4;
                    break;
                }
                switch (selectedIndex) {
                    case 0: {
                        currentState = 17;
                        break;
                    }
                    case 1: {
                        currentState = 18;
                        break;
                    }
                    case 2: {
                        currentState = 19;
                        break;
                    }
                    case 3: {
                        currentState = 20;
                        break;
                    }
                }
                break;
            }

            case 10: {
                if (cancel) {
                    currentState = 4;
                    break;
                }
                if (selectedIndex == 0) {
                    currentState = 4;
                    break;
                }
                break;
            }

            case 11: {
                break;
            }

            case 12: {
                switch (selectedIndex) {
                    case 0: {
                        currentState = 2;
                        break;
                    }
                    case 1: {
                        currentState = 2;
                        break;
                    }
                    default: {
                        currentState = 2;
                        break;
                    }
                }
                break;
            }

            case 17:
            case 18:
            case 19:
            case 20: {
                if (cancel) {
                    currentState = 9;
                    break;
                }
                if (selectedIndex == 0) {
                    currentState = 9;
                    break;
                }
                break;
            }

            case 21: {
                // Enter the main menu
                currentState = 0;
                releaseImages();
                break;
            }

            case 22:
            case 23:
            case 24:
            case 25: {
                // Back to the multiplayer menu
                currentState = 2;
                break;
            }
        }
    }

    public final void updateScroll() {
        // Slide the spider from the top of the bar to the selected entry
        scrollTimer += frameDelta;
        spiderSprite.offsetY = textY + (selectedIndex * lineHeight) + rowOffset;

        if (scrollTimer > 1050L) {
            scrollTimer = 1050L;
        }
        if (scrollTimer < 450L) {
            spiderSprite.offsetY = (int) ((scrollTimer
                    * (textY + (selectedIndex * lineHeight) + rowOffset)
                    + ((450L - scrollTimer) * barRect[1])) / 450);
            spiderSprite.offsetX = spiderSlideX;
        }
    }

    /**
     * Executes game updating core and yields afterwards.
     */
    public final void run() {
        running = true;
        lastFrameTime = System.currentTimeMillis();

        while (running) {
            frameDelta = System.currentTimeMillis() - lastFrameTime;
            lastFrameTime += frameDelta;

            processKeys();

            // Menu state changed
            if (previousState != currentState) {
                previousState = currentState;
                enterState();
                scrollTimer = 0L;
            }

            if (gameStarted) {
                updateScroll();
            } else if (currentState == 21) {
                // Show the title screen before loading the menu assets
                requestRepaint();
                display.serviceRepaints();
                loadGameAssets();
            }

            requestRepaint();
            display.serviceRepaints(); // force repaint now

            switch (currentState) {
                case 5: {
                    // Leave the menu and close the application
                    CPPanicMIDlet.state = 3;
                    running = false;
                    break;
                }

                case 11: {
                    if (logoShownAt != 0L && System.currentTimeMillis() - logoShownAt > 1500L) {
                        // The logo has been shown long enough, go to the title screen
                        currentState = 21;
                    }
                    break;
                }

                case 13: {
                    // Leave the menu and start playing
                    CPPanicMIDlet.state = 0;
                    currentState = 0;
                    running = false;
                    break;
                }

                case 23: {
                    // Wait for the connection before starting the game
                    if (GameScreen.connection.running) {
                        currentState = 13;
                    }
                    break;
                }
            }

            Thread.yield();
        }
    }

    /**
     * Joins the values with '#' and stores them as a single record.
     *
     * @param items records to store in the RMS list
     * @param name  name of the record list
     */
    public static final void storeRecord(String[] items, String name) {
        String recordText = "";
        String separator = "#";

        for (int item = 0; item < items.length; ++item) {
            if (item == 0) {
                recordText = items[item];
            } else {
                recordText = recordText.concat(separator).concat(items[item]);
            }
        }
        CPPanicMIDlet.saveRecord(name, recordText);
    }

    /**
     * Loads a record stored by {@link #storeRecord(String[], String)} and splits it at '#'.
     *
     * @param name name of the record list to load.
     * @return the stored values, or null if the record is missing, empty or reset.
     */
    public static final String[] loadRecord(String name) {
        String recordText = CPPanicMIDlet.loadRecord(name);
        if (recordText != null && recordText != "" && !recordText.equals("reset")) {
            return CPPanicMIDlet.split(recordText, '#');
        }
        return null;
    }

    /**
     * Sorts a score into the high score table, which keeps at most five entries.
     * Entries are ranked by score first and time second.
     *
     * @param time  first value of the entry
     * @param score second value of the entry, ranked first
     * @return if the entry was added to the table.
     */
    public static final boolean recordScore(short time, short score) {
        String[] records = GameController.loadRecord("CPPanicRecord");
        int storedCount = 0;
        boolean sorted = false;

        if (records != null) {
            storedCount = records.length / 2; // two items in record
        }
        int itemCount = storedCount + 1;
        if (itemCount > 5) {
            itemCount = 5;
        }

        String[] result = new String[itemCount << 1];

        for (short i = 0; i < itemCount; ++i) {
            if (!sorted) {
                if (i < storedCount && score * 1000 + time
                        <= Short.parseShort(records[(i << 1) + 0]) + Short.parseShort(records[(i << 1) + 1]) * 1000) {
                    result[(i << 1) + 0] = records[(i << 1) + 0];
                    result[(i << 1) + 1] = records[(i << 1) + 1];
                } else {
                    result[(i << 1) + 0] = String.valueOf(time);
                    result[(i << 1) + 1] = String.valueOf(score);
                    sorted = true;
                }
            } else {
                result[(i << 1) + 0] = records[((i - 1) << 1) + 0];
                result[(i << 1) + 1] = records[((i - 1) << 1) + 1];
            }
        }
        GameController.storeRecord(result, "CPPanicRecord");
        return sorted;
    }

    /**
     * Resets the survival state and marks the saved game as reset.
     */
    public static final void resetState() {
        level = 0;
        score = 0;
        remainingLives = 3;
        CPPanicMIDlet.saveRecord("CPPanicState", "reset");
    }

    /**
     * Saves the survival game state as '#'-separated values.
     *
     * @param score score
     * @param level level
     * @param lives remaining lives
     * @param turn  turn
     */
    public static final void saveState(short score, short level, short lives, short turn) {
        CPPanicMIDlet.saveRecord("CPPanicState", score + "#" + level + "#" + lives + "#" + turn);
    }

    /**
     * Updates the music enabled record.
     *
     * @param enabled true if music is enabled
     */
    public static final void setMusicEnabled(boolean enabled) {
        if (enabled) {
            CPPanicMIDlet.saveRecord("CPPANIC_MUSIC", "true");
        } else {
            CPPanicMIDlet.saveRecord("CPPANIC_MUSIC", "false");
        }
    }

    /**
     * Retrieves if music was enabled last time the game was launched.
     *
     * @return true by default.
     */
    public static final boolean isMusicEnabled() {
        String record = CPPanicMIDlet.loadRecord("CPPANIC_MUSIC");
        if (record != null && !record.equals("")) {
            if (record.equals("true")) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Updates or initializes the multiplayer record.
     *
     * @param success if player won the encounter
     */
    public static final void updateMultiplayerRecord(boolean success) {
        // Load multiplayer records
        String[] mprecord = loadRecord("CPPanicRecordMP");
        short wins, fails, hits, stageIndex;

        if (mprecord == null) {
            // No multiplayer record yet
            wins = 0;
            fails = 0;
            hits = 0;
            stageIndex = 0;
        } else {
            wins = Short.parseShort(mprecord[0]);
            fails = Short.parseShort(mprecord[1]);
            hits = Short.parseShort(mprecord[2]);
            stageIndex = Short.parseShort(mprecord[3]);
        }

        if (success) {
            wins++;

            hits++;
            if (hits >= slotCapacities[stageIndex]) {
                stageIndex++;
                hits = 0;
                // Stay on the last stage
                if (stageIndex >= slotCapacities.length) {
                    stageIndex = (short) (slotCapacities.length - 1);
                }
            }
        } else {
            fails++;
            hits -= slotPenalties[stageIndex];
            if (hits < 0) {
                hits = 0;
            }
        }
        CPPanicMIDlet.saveRecord("CPPanicRecordMP", wins + "#" + fails + "#" + hits + "#" + stageIndex);
    }

    /**
     * Loads the sounds once and starts the menu music if it is enabled.
     */
    public static final void initSounds() {
        if (!initialized) {
            initialized = true;

            soundIds[0] = SoundManager.getInstance().load("menu");
            soundIds[1] = SoundManager.getInstance().load("game");
            soundIds[2] = SoundManager.getInstance().load("mg");
            soundIds[3] = SoundManager.getInstance().load("won");
            soundIds[4] = SoundManager.getInstance().load("lost");
            soundIds[5] = SoundManager.getInstance().load("init");

            musicOn = isMusicEnabled();

            if (musicOn) {
                CPPanicMIDlet.playMusic(soundIds[0], true);
            }
        }
    }

    public final void advanceCheat(short keyNumber) {
        switch (cheatStep) {
            case CHEAT_NOT_USED:
                if (keyNumber == 1) {
                    cheatStep++;
                } else {
                    cheatStep = CHEAT_NOT_USED;
                }
                break;

            case CHEAT_STARTED:
                if (keyNumber == 3) {
                    cheatStep++;
                } else {
                    cheatStep = CHEAT_NOT_USED;
                }
                break;

            case 2:
                if (keyNumber == 7) {
                    cheatStep++;
                } else {
                    cheatStep = CHEAT_NOT_USED;
                }
                break;

            case 3:
                if (keyNumber == 9) {
                    cheatStep++;
                } else {
                    cheatStep = CHEAT_NOT_USED;
                }
                break;

            case 4:
                if (keyNumber == 1) {
                    cheatStep++;
                } else {
                    cheatStep = CHEAT_NOT_USED;
                }
                break;

            case 5:
                if (keyNumber == 1) {
                    cheatStep++;
                } else {
                    cheatStep = CHEAT_NOT_USED;
                }
                break;

            case CHEAT_FINISHED:
                if (keyNumber == 1) {
                    GameScreen.cheatMode = true;
                }
                else {
                    cheatStep = CHEAT_NOT_USED;
                }
                break;
        }
    }
}
