import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas whose run() drives the whole session: asset setup, the title and pause menus, and
 * the timed game loop. Nearly all of its state is static and shared between these screens.
 */
public final class GameScreen extends BaseCanvas implements Runnable {

    public static int fadeAlpha;
    public static int frameCount;
    public static int tickCount;
    public static int stageIndex;
    public static boolean cheatMode;
    public static boolean allStagesCheat;
    public static boolean levelFinished;
    public static boolean gamePaused;
    public static boolean initAllStages;
    public static byte menuFontIndex;
    public static byte defaultFontIndex;
    public static byte activeFont;
    public static int hintCount;
    public static int bonusTimer;
    public static int stageScore;
    public static int[][] stageGrid;
    public static int cursorX;
    public static int cursorY;
    public static int moveCount;
    public static byte cellState;
    public static byte cellColor;
    public static byte cellShape;
    public static byte cellFlag;
    public static byte cellMode;
    public static boolean colorModeAvailable;
    public static boolean soundAvailable = true;
    public static boolean vibrationAvailable = true;
    public static boolean extraMenuEnabled;
    public static int[] stageSizes;
    public static final int[] sizeTable;
    public static final int[] offsetTable;
    public static final int[] helpTable;
    public static String siteUrl;
    public static int timerValue;
    public static int optionFlagCount;
    public static int animFrame;
    public static int animDelay;
    public static int lives;
    public static boolean menuAnimating;
    public static int selectionIndex;
    public static int[] bestScores;
    public static boolean dialogOpen;
    public static boolean introDone;
    public static boolean helpScreenActive;
    public static boolean endDialogActive;
    private static boolean stopRequested;
    public static boolean redrawPending;
    public static boolean messageShown;
    public static boolean[] optionFlags;
    public static boolean confirmSelected;
    public static boolean colorMode;
    public static boolean animating;
    public static boolean resumePending;
    public static boolean resuming;
    public static boolean restarting;
    public static boolean overlayActive;
    public static boolean selectionCancelled;
    public static boolean hasMessage;
    public static boolean alternateControls;
    public static boolean alphaSupported;
    public static boolean cheatUsed;
    public static boolean boardDirty;
    public static boolean boardLocked;
    public static int[][] cellData;
    public static Image[] cellImages;
    public static int cellSize;
    public static int boardX;
    public static int[][] cellLinks;
    public static int[] rowWidths;
    public static int[] columnHeights;
    public static int[][] cellOffsets;
    public static Image[] iconImages;
    public static int boardY;
    public static int scrollX;
    public static int scrollY;
    public static int scrollLimit;
    public static Image backgroundImage;
    public static int backgroundColor;
    public static int titleOffset;
    public static int[] cooldowns;
    private static byte[][] pauseMenuItems;
    public static boolean pauseMenuActive;
    public static int continueLevel;
    public static int menuPadding;
    public static boolean serviceEnabled;
    public static boolean firstRun;
    public static BitmapFont[] fonts;
    private static boolean gameLoopRunning;
    public static boolean landscape;
    private static int screenHeight;
    private static int menuBaseHeight;
    public static long elapsedMs;
    public static int pendingAction;
    public static boolean cancelAction;
    public int[] logoData;
    public static boolean[] levelCleared;
    public static boolean[] cheatUnlocked;
    public static int panelHeight;
    public static boolean textBoxVisible;
    public static String[] messageLines;
    public static int contentHeight;
    public static int panelWidth;
    public static int viewHeight;
    public static int textWidth;
    public static int textX;
    public static int textY;
    public static int panelX;
    public static int panelY;
    public Image logoImage;
    public short logoStep = -1;
    public static int levelCount;
    public static int pageCount;
    public static boolean mainMenuActive;
    public static int menuTextWidth;
    private static byte[][] mainMenuItems;
    public static int[][] itemCounts;
    public static int itemCount;
    public static int[] pageLimits;
    public static Image titleBackground;
    public static Image splashImage;
    public static Image logoHeader;
    private int marginLeft;
    private int marginRight;
    public static byte gameState;
    public static Image[] buttonImages;
    public static int buttonHeight;
    public static boolean[] unlockedOptions;
    public String[] wrappedLines;
    public static int currentPage;
    public static int hoverIndex;
    public static int currentCount;
    public static int scrollDir;
    public static int scrollDelay;
    public static int lockTimer;
    private static int conSlot;
    private static int optSlot;
    private static long sleepMillis;
    public static int bandHeight;
    public static boolean soundOn;
    public static int volume;
    public static int retryCount;
    public static boolean hintsEnabled;
    public boolean closed;
    public static String[][] strings;
    public boolean alternateLayout;
    private static long frameMillis;
    private static long updateMillis;
    private static long renderMillis;
    private static long fadeStart;
    private static long renderStart;
    private static long renderEnd;
    private static long tickStart;
    public static boolean vibrationOn;
    public static byte startMode;
    private static int screenWidth;
    private static int centerX;

    /**
     * Marks a cooldown slot for a key, redraws, and holds the calling thread for 200 ms before
     * clearing the slot. Keys -7, 35 and 54 use slot 1. Keys -6, -5, 42, 52 and 53 use slot 0,
     * except in state 10 without a confirmed selection, where they use slot 1. Any other key uses
     * slot 0.
     */
    private void pauseForCooldown(final int action) {
        int slot = 0;

        switch (action) {
            case -7:
            case 35:
            case 54: {
                slot = 1;
                break;
            }
            case -6:
            case -5:
            case 42:
            case 52:
            case 53: {
                switch (gameState) {
                    case 10:
                        slot = confirmSelected ? 0 : 1;
                        break;
                    default:
                        slot = 0;
                        break;
                }
                break;
            }
        }

        // In state 10, an open message, dialog or animation sends every key to slot 0.
        switch (gameState) {
            case 10:
                if (!resumePending && !hasMessage && !messageShown && !dialogOpen && !animating) {
                    break;
                }
                slot = 0;
                break;
        }

        // The slot keeps 200 while the wait below runs and is set back to 0 only after it.
        final long cooldownMs = cooldowns[slot] = 200;
        // During play (state 2), a slot-0 key with no overlay or end dialog returns here, without
        // redrawing or waiting.
        if (gameState == 2 && slot == 0
                && !overlayActive && !endDialogActive) {
            return;
        }

        // Waits in 7 ms sleeps until 200 ms have passed; an interrupted sleep only shortens one
        // step.
        refreshScreen();
        final long startMs = System.currentTimeMillis();
        while (System.currentTimeMillis() - startMs < cooldownMs) {
            try {
                Thread.sleep(7);
            } catch (final Exception e) {
            }
        }
        cooldowns[slot] = 0;
    }

    /**
     * Subtracts from the count of the first matching row among the first itemCount rows, clamping
     * at 0: a count of 3 minus 5 becomes 0. An id that is not listed changes nothing.
     */
    private static void decrementMenuItem(final int id, final int amount) {
        int i = 0;
        while (i < itemCount) {
            if (itemCounts[i][0] == id) {
                if ((itemCounts[i][1] -= amount) < 0) {
                    itemCounts[i][1] = 0;
                }
                break; // Break if the item was found
            }
            ++i;
        }
    }

    /**
     * Does nothing until retryCount reaches 2. Then the counter restarts from 0, and a random
     * sound plays only on the main menu, with any exception ignored.
     */
    private static void retryNetwork() {
        if (retryCount < 2) {
            return;
        }
        retryCount = 0;
        final boolean retry = mainMenuActive;
        try {
            if (retry) {
                playRandomSound();
            }
        } catch (final Exception ex) {
        }
    }

    /**
     * Rebuilds a round, with restarting true for the whole rebuild. When resumePending is set,
     * restoreRound replaces the fresh arrays and level load.
     */
    private final void runRound() {

        restarting = true;

        resuming = resumePending;
        // Playback and sprites are released before either path builds the new round.
        stopPlayback();
        releaseSprites();

        if (resuming) {
            restoreRound();
        } else {
            initBoardArrays();
            initGridState();
            loadLevel(false, null, 0);
            // A fresh round starts its elapsed time from bonusTimer.
            elapsedMs = bonusTimer;
        }

        layoutBoard(true);

        loadSounds();
        computeBoardCenter();

        resuming = false;
        restarting = false;
    }

    /**
     * Reads one record store and reports whether it held data. Kind 0 is options and progress,
     * kind 1 deletes NLDOTS_rec, and kind 3 reads the continue level. Any other kind returns
     * false.
     */
    private static boolean restoreState(final byte kind) {
        boolean loaded = false;

        switch (kind) {
            case 0: {

                // With no options store, the defaults are written at once so that the next launch
                // finds a store; this call still returns false, and firstRun is set.
                if (!Assets.openStore("NLDOTS_opt", optSlot)) {

                    firstRun = true;
                    if (vibrationAvailable) {
                        vibrationOn = true;
                    } else {
                        vibrationOn = false;
                    }
                    colorMode = false;
                    volume = Settings.defaultVolume;
                    bestScores = new int[10];

                    saveState((byte) 0);
                    break;
                }

                // This read order is the exact reverse of the append order in saveState kind 0, so
                // both must change together. The counts must match the written lengths: 1 and
                // optionFlagCount flags, 10 scores, levelCount levels.
                unlockedOptions = Assets.readBooleans(1);
                optionFlags = Assets.readBooleans(optionFlagCount);
                introDone = Assets.readBoolean();
                hintsEnabled = Assets.readBoolean();
                volume = Assets.readInt(1);
                vibrationOn = Assets.readBoolean();
                colorMode = Assets.readBoolean();
                lives = Assets.readInt(1);

                bestScores = Assets.readInts(10);
                levelCleared = Assets.readBooleans(levelCount);

                Assets.closeStore();
                loaded = true;
                break;
            }

            case 1: {

                // Reports true whether or not the store existed.
                if (Assets.storeExists("NLDOTS_rec")) {
                    Assets.deleteStore("NLDOTS_rec");
                }

                loaded = true;
                break;
            }

            case 3: {

                // Without a continue store, continueLevel keeps its value and false is returned.
                if (Assets.storeExists("NLDOTS_con")) {
                    Assets.openStore("NLDOTS_con", conSlot);

                    continueLevel = Assets.readInt(1);
                    Assets.closeStore();

                    loaded = true;
                }
                break;
            }
        }

        return loaded;
    }

    private static void saveState(final byte kind) {
        switch (kind) {
            case 0: {
                Assets.beginWrite(optSlot);

                Assets.append(Assets.booleansToBytes(levelCleared));
                Assets.append(Assets.intsToBytes(bestScores));
                Assets.append(Assets.intToBytes(lives));

                Assets.append(Assets.booleanToBytes(colorMode));
                Assets.append(Assets.booleanToBytes(vibrationOn));
                Assets.append(Assets.intToBytes(volume));

                Assets.append(Assets.booleanToBytes(hintsEnabled));
                Assets.append(Assets.booleanToBytes(introDone));
                Assets.append(Assets.booleansToBytes(optionFlags));
                Assets.append(Assets.booleansToBytes(unlockedOptions));
                Assets.commitStore("NLDOTS_opt");

                Assets.closeStore();
                break;
            }

            case 1: {
                Assets.clearStore("NLDOTS_rec");
                break;
            }

            case 3: {
                // The continue store holds only continueLevel.
                Assets.beginWrite(conSlot);
                Assets.append(Assets.intToBytes(continueLevel));
                Assets.commitStore("NLDOTS_con");

                Assets.closeStore();
                break;
            }
        }
    }

    /**
     * Covers the screen with a notice while the device is turned against the supported
     * orientation. Returns true whenever that is the case.
     */
    private final boolean drawRotateNotice(final Graphics graphics, final int color, final BitmapFont font) {

        final int width = getWidth();
        final int height = getHeight();
        // The screen counts as turned when its height is nearer the supported width, and its width
        // nearer the supported height, than the other way round. With 240x320 supported and a
        // 320x240 screen, 0 < 80 holds on both sides, so the notice shows.
        boolean fits;
        // The notice is shown only when the screen is turned against the supported orientation
        if (fits = ((Math.abs(supportedWidth() - height) < Math.abs(supportedWidth() - width)) && (Math.abs(supportedHeight() - width) < Math.abs(supportedHeight() - height)))) {
            final int screenW = supportedWidth();
            final int screenH = supportedHeight();
            // Lines are wrapped once and reused from wrappedLines. The localized text is tried
            // first, and the built-in English text is used if the lookup fails or yields no lines.
            // The wrap width is three quarters of the supported width, 180 for 240.
            if (wrappedLines == null || wrappedLines.length <= 0) {
                try {
                    wrappedLines = Assets.text.wrapText(Assets.text.getString("rot_scr_err"), font, screenW * 3 >> 2, true);
                } catch (final Exception ex) {
                }
            }
            if (wrappedLines == null || wrappedLines.length <= 0) {
                try {
                    wrappedLines = Assets.text.wrapText("This screen orientation is not supported.  Please adjust your screen position to continue.", font, screenW * 3 >> 2, true);
                } catch (final Exception ex) {
                }
            }

            // Drawn at the supported size, not the current screen size.
            graphics.setClip(0, 0, screenW, screenH);
            graphics.setColor(color);
            graphics.fillRect(0, 0, screenW, screenH);
            if (wrappedLines != null) {
                // Lines sit two line heights apart, and the block height drops the gap after the
                // last line as well as its padding. With lineHeight 12, padding 2 and 3 lines, the
                // height is 3*24 - (24 - 10) = 58, so on a screen 320 high, y starts at 131.
                final int lineStep = font.lineHeight() << 1;
                int y = ((screenH - (lineStep * wrappedLines.length - (lineStep - (font.lineHeight() - font.padding)))) >> 1);

                for (int line = 0; line < wrappedLines.length; ++line) {
                    // Anchor 20 is TOP|LEFT, so x is the left edge of a centred line.
                    final int x = screenW - font.stringWidth(wrappedLines[line]) >> 1;
                    font.drawString(graphics, wrappedLines[line], x, y, 20);
                    y += lineStep;
                }
                return true;
            }
        }
        return fits;
    }

    public final void run() {
        closed = false;
        stopRequested = false;

        prepareAssets();
        // prepareAssets must fill fonts before Engine.init takes fonts[0].
        Engine.init(this, fonts[0]);

        serviceEnabled = Engine.checkEnabled(serviceEnabled);

        if (Engine.isExitRequested()) {
            NET_Lizard.quit();
            return;
        }

        // SiteURL is preferred, with the standard MIDlet-Info-URL attribute as the fallback. If
        // both lookups fail, siteUrl stays null and the site entry is not added to the title menu.
        if (siteUrl == null) {
            try {
                siteUrl = NET_Lizard.instance.getujdAppProperty("SiteURL");
            } catch (final Exception ex) {
            }
        }

        if (siteUrl == null) {
            try {
                siteUrl = NET_Lizard.instance.getujdAppProperty("MIDlet-Info-URL");
            } catch (final Exception ex) {
            }
        }

        ArrowKeys.init(this, fonts[defaultFontIndex]);

        // Alpha support is only tested when the flag starts true; any exception turns it off.
        if (alphaSupported) {
            try {
                alphaSupported = checkAlphaSupport();
            } catch (final Exception ex) {
                alphaSupported = false;
            }
        }

        clearMedia();

        loadTexts();
        // Loading can request a stop, and these checks end the thread before any menu runs.
        if (stopRequested) {
            return;
        }

        updatePointerMode();
        // Runs advanceStep for steps 0 to 31 and saves the options, skipping the progress load and
        // the splash.
        if (initAllStages) {
            for (int i = 0; i < 32; ++i) {
                advanceStep(i);
            }
            saveState((byte) 0);
        } else {
            loadProgress();
            if (stopRequested) {
                return;
            }

            boolean hasData;
            if ((hasData = showSplash())) {
                loadMenus();
            }
        }

        if (soundAvailable) {
            loadTitleScreen();
        }

        splashImage = null;
        logoHeader = null;
        stopPlayback();

        mainMenuActive = true;
        // Each pass shows the title menu or the pause menu, then plays in state 2 while
        // gameLoopRunning holds.
        while (!stopRequested) {
            if (mainMenuActive) {
                gameState = 1;
                runTitleMenu();
            } else if (pauseMenuActive) {
                gameState = 1;
                runStageLoop();
            }
            long lastMs;
            gameState = 2;

            for (lastMs = System.currentTimeMillis(); gameLoopRunning;) {
                // When the engine update returns true, keys are released and control goes back to
                // the title menu.
                if (serviceEnabled && Engine.update(mainMenuActive)) {
                    releaseKeys();
                    pendingAction = 0;
                    gameLoopRunning = false;
                    mainMenuActive = true;
                    break;
                }

                // While paused, only repaints run, every 7 ms, and no frame time is passed on.
                if (Engine.isPaused()) {
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(7);
                    } catch (final Exception ex2) {
                    }
                } else {
                    tickStart = System.currentTimeMillis();
                    updateGame();

                    // A cancelled action drops the pending key after this update.
                    if (cancelAction) {
                        pendingAction = 0;
                        cancelAction = false;
                    }
                    if (!gameLoopRunning) {
                        break;
                    }
                    // While the engine is busy, the frame is neither advanced nor drawn, and no
                    // sleep is taken.
                    if (!Engine.isBusy()) {
                        final long nowMs;
                        updateFrame((int) ((nowMs = System.currentTimeMillis())
                                - lastMs));
                        lastMs = nowMs;
                        renderStart = System.currentTimeMillis();
                        updateMillis = renderStart - tickStart;
                        refreshScreen();
                        renderEnd = System.currentTimeMillis();
                        renderMillis = renderEnd - renderStart;
                        frameMillis = renderEnd - tickStart;
                        // A fixed 7 ms sleep always runs. The frame is then padded so that update
                        // plus render lasts at least sleepMillis: with sleepMillis 40 and a 25 ms
                        // frame, the thread sleeps 7 ms and then 15 ms. The 7 ms is not counted in
                        // frameMillis.
                        try {
                            Thread.sleep(7);
                        } catch (final Exception ex3) {
                        }
                        if (frameMillis < sleepMillis) {
                            try {
                                Thread.sleep(sleepMillis - frameMillis);
                            } catch (final Exception ex4) {
                            }
                            frameMillis = sleepMillis;
                        }
                    }
                }
            }
        }
        shutdown();
        NET_Lizard.quit();
    }

    /**
     * Pause menu shown from the stage. It returns after one choice, except when a level selection
     * is cancelled.
     */
    private void runStageLoop() {
        pendingAction = 0;
        menuAnimating = false;
        pauseMenuActive = true;

        // In slot 2 of these items, 0 means on and 1 means off.
        pauseMenuItems[1][2] = (byte) (soundOn ? 0 : 1);
        pauseMenuItems[18][2] = (byte) (alternateControls ? 0 : 1);
        if (!soundAvailable) {
            pauseMenuItems[13] = removeItem(pauseMenuItems[13], 1);
        }

        if (!vibrationAvailable) {
            pauseMenuItems[13] = removeItem(pauseMenuItems[13], 18);
        }

        pauseMenuItems[0] = removeItem(pauseMenuItems[0], 14);

        final int lineH = fonts[activeFont].lineHeight();
        final int buttonH = ((buttonImages != null) && (buttonImages[1] != null)) ? buttonHeight : (lineH << 1);
        final int iconSize = buttonH >> 2;

        int panelW;
        // The panel is the text width plus padding on both sides, limited to screenWidth and at
        // least centerX.
        if ((panelW = menuTextWidth + (menuPadding << 1)) > screenWidth) {
            panelW = screenWidth;
        } else if (panelW < centerX) {
            panelW = centerX;
        }

        final int boxX = centerX - (panelW >> 1);
        final int boxH = menuBaseHeight + (screenHeight >> 3);
        // Centred vertically in the space above the bottom band.
        final int boxY = (screenHeight - boxH - bandHeight) >> 1;

        openMenu(pauseMenuItems, strings[2], boxX, boxY, panelW, boxH, buttonH, iconSize,
                true
        );

        int step = 1;
        while (step != 0) {
            final byte choice = pollMenu();
            step = 0;
            switch (choice) {
                case 3: {
                    gameLoopRunning = true;
                    runRound();
                    break;
                }
                case 4: {
                    restartLevel();
                    break;
                }
                // The continue level is saved before the options; then resources are released and
                // the thread is told to stop.
                case 5: {
                    stopPlayback();
                    gameLoopRunning = false;
                    stopRequested = true;
                    saveState((byte) 3);
                    saveState((byte) 0);
                    releaseResources();
                    break;
                }
                // A cancelled selection shows the locked notice and polls the menu again.
                case 11: {
                    selectLevel();
                    if (selectionCancelled) {
                        step = 1;
                        showLockedNotice(true);
                    } else {
                        gameLoopRunning = true;
                        continueLevel = currentLevelIndex();
                        startGame();
                    }
                    break;
                }
                case 15: {
                    gameLoopRunning = true;
                    break;
                }
                // Any other choice, including 15, resumes play.
                default: {
                    gameLoopRunning = true;
                    break;
                }
            }
        }
        closeMenu();
        pauseMenuActive = false;
        pendingAction = 0;
    }

    /**
     * Shows the help text, then applies the cheatUnlocked flags. Every unlocked cheat marks
     * cheatUsed.
     */
    private final void runHelpScreen() {

        helpScreenActive = true;
        gameState = 10;

        final int lineH = fonts[activeFont].lineHeight() << 1;
        final int maxW = screenWidth;
        final int boardH = screenHeight - lineH - bandHeight;
        final int boardX = screenWidth - maxW >> 1;
        showTextScreen(Assets.decodeString(helpTable), boardX, lineH, maxW, boardH,
                true, false, true, 256, true);
        closeTextScreen();

        if (cheatUnlocked[0]) {
            cheatUsed = true;
            cheatMode = true;
        }

        if (cheatUnlocked[1]) {
            cheatUsed = true;
        }
        if (cheatUnlocked[2]) {
            cheatUsed = true;
            allStagesCheat = true;
        }

        restoreMenuState();
        gameState = 1;
        helpScreenActive = false;
    }

    /**
     * Blocking end-of-level dialog. Returns false when the player leaves for the title menu, and
     * true when the dialog is only closed.
     */
    private final boolean runEndDialog() {

        endDialogActive = true;

        playEffect(3);

        cooldowns[0] = 0;
        int maxW;
        // The panel uses the smaller screen side.
        if ((maxW = screenWidth) > screenHeight) {
            maxW = screenHeight;
        }

        panelWidth = maxW;
        final int m2 = marginLeft + marginRight;
        // The text leaves both margins on each side: a width of 240 with margins of 4 and 6 gives
        // 240 - 20 = 220.
        textWidth = maxW - (m2 << 1);
        textBoxVisible = true;

        String msg = "\r\n" + strings[15][0];
        // The bonus line takes precedence; the hint line shows only without a bonus.
        if (bonusTimer > 0) {
            msg += strings[15][1];
        } else if (hintCount > 0) {
            msg += strings[15][2];
        }

        msg += "\r\n" + strings[15][4];
        messageLines = Assets.text.wrapText(msg, fonts[activeFont], textWidth, true);

        measureLines();

        viewHeight = contentHeight;

        panelHeight = viewHeight + (m2 << 1);

        textX = screenWidth - textWidth >> 1;
        textY = screenHeight - viewHeight >> 1;

        panelX = textX - m2;
        panelY = textY - m2;

        releaseKeys();
        pendingAction = 0;

        boolean ok = true;

        // Redraws about every 50 ms. An exception in a pass is ignored, and the loop continues.
        for (long lastMs = System.currentTimeMillis(); endDialogActive;) {
            try {

                final long nowMs;
                final long dt = (nowMs = System.currentTimeMillis()) - lastMs;
                lastMs = nowMs;
                animateDialog((int) dt);
                refreshScreen();

                // Keys -7 and 35 leave for the title menu and stop the game loop; keys -6, -5 and
                // 53 only close the dialog.
                switch (pendingAction) {
                    case -7:
                    case 35: {
                        pauseForCooldown(pendingAction);
                        endDialogActive = false;
                        mainMenuActive = true;
                        ok = (gameLoopRunning = false);
                        pendingAction = 0;
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        pauseForCooldown(pendingAction);
                        endDialogActive = false;
                        pendingAction = 0;
                        break;
                    }
                }

                Thread.sleep(50);
            } catch (final Exception ex3) {
            }
        }
        return ok;
    }

    /**
     * When dir > 0 the alpha fades down from 255, and when dir < 0 it fades up from 0, with one
     * redraw of at least 50 ms per step. dir must not be 0. The loop ends one step outside 0..255:
     * with dir 15 there are 18 redraws, ending at -15, taking at least 900 ms.
     */
    private final void fadeScreen(final int dir) {
        if (!alphaSupported) {
            return;
        }
        if (dir > 0) {
            fadeAlpha = 255;
        } else {
            fadeAlpha = 0;
        }
        while (fadeAlpha >= 0 && fadeAlpha <= 255) {
            final long nowMs;
            fadeStart = System.currentTimeMillis();
            fadeAlpha -= dir;
            refreshScreen();
            if ((nowMs = System.currentTimeMillis()) - fadeStart < 50) {
                try {
                    Thread.sleep(50 - (nowMs - fadeStart));
                } catch (final Exception ex) {
                }
            }
        }
    }

    private void runTitleMenu() {
        mainMenuActive = true;
        Engine.update(mainMenuActive);
        pendingAction = 0;
        menuAnimating = false;
        if (alphaSupported) {
            fadeAlpha = 255;
        } else {
            fadeAlpha = 0;
        }
        loadTitleAssets();
        if (titleBackground != null) {
            titleOffset = Assets.computeOffset(bandHeight);
        }

        // Slot 2 of option 8 holds the volume in tens (70 gives 7), or 0 with sound off. Option 33
        // stores 1 for on, whereas options 9 and 37 store 0 for on.
        mainMenuItems[8][2] = (byte) (soundOn ? volume / 10 : 0);
        mainMenuItems[9][2] = (byte) (vibrationOn ? 0 : 1);
        mainMenuItems[33][2] = (byte) (colorMode ? 1 : 0);
        mainMenuItems[37][2] = (byte) (alternateControls ? 0 : 1);
        if (!soundAvailable) {
            mainMenuItems[1] = removeItem(mainMenuItems[1], 8);
        }
        if (!vibrationAvailable) {
            mainMenuItems[1] = removeItem(mainMenuItems[1], 9);
        }
        if (!colorModeAvailable) {
            colorMode = false;
            mainMenuItems[1] = removeItem(mainMenuItems[1], 33);
        }
        // Each later insertion lists the ids inserted before it (27, then 28, then 38), so keep
        // this order.
        if (serviceEnabled) {
            mainMenuItems[0] = insertItem(mainMenuItems[0], 27, new int[]{18, 43});
        } else {
            mainMenuItems[0] = removeItem(mainMenuItems[0], 27);
        }
        if (siteUrl != null) {
            mainMenuItems[0] = insertItem(mainMenuItems[0], 28, new int[]{18, 43, 27});
        }
        if (Engine.hasExtraItem()) {
            mainMenuItems[0] = insertItem(mainMenuItems[0], 38, new int[]{18, 43, 27, 28});
        }
        final boolean hasSave;
        // Item 25 is offered only when a continue store exists and the service engine is off.
        if ((hasSave = Assets.storeExists("NLDOTS_con")) && !serviceEnabled) {
            mainMenuItems[1] = insertItem(mainMenuItems[1], 25, new int[]{8, 33, 9, 21});
        }
        if (extraMenuEnabled) {
            final int[] after = {11, 18, 43, 27, 28, 6};
            if (alternateLayout) {
                mainMenuItems[0] = insertItem(mainMenuItems[0], 29, after);
            } else {
                mainMenuItems[0] = insertItem(mainMenuItems[0], 15, after);
            }
        }

        final int lineH = fonts[menuFontIndex].lineHeight();
        final int buttonH = ((buttonImages != null) && (buttonImages[1] != null)) ? buttonHeight : (lineH << 1);
        final int iconSize = buttonH >> 2;
        // The menu is inset by a sixth of the width on each side: a width of 240 gives x 40 and a
        // menu width of 160.
        final int menuX = screenWidth / 3 >> 1;
        final int menuW = screenWidth - (menuX << 1);
        int menuH = screenHeight - (bandHeight << 1);
        int menuY = screenHeight - menuH - bandHeight >> 1;
        // A logo header moves the menu below it; landscape then overrides both with the full
        // height.
        if (logoHeader != null) {
            menuH = screenHeight - logoHeader.getHeight() - bandHeight;
            menuY = logoHeader.getHeight();
        }
        if (landscape) {
            menuH = screenHeight;
            menuY = screenHeight - menuH >> 1;
        }

        openMenu(mainMenuItems, strings[1], menuX, menuY, menuW, menuH, buttonH, iconSize, false);

        while (mainMenuActive) {
            switch (pollMenu()) {
                case 11:
                case 18: {
                    // The continue level is read before the selection.
                    restoreState((byte) 3);
                    selectLevel();
                    if (selectionCancelled) {
                        loadTitleAssets();
                        break;
                    }
                    mainMenuActive = false;
                    gameLoopRunning = true;
                    continueLevel = currentLevelIndex();
                    startGame();
                    break;
                }
                case 12: {
                    gameState = 10;
                    // The help text is "h", or "h1" with the alternate controls.
                    String helpName = "h";
                    if (alternateControls) {
                        helpName += "1";
                    }
                    final int lineH2 = fonts[activeFont].lineHeight() << 1;
                    final int boardW = screenWidth;
                    final int boardH = screenHeight - lineH2 - bandHeight;
                    showTextScreen(helpName, screenWidth - boardW >> 1, lineH2, boardW,
                            boardH, true, false, true, 256, true);
                    closeTextScreen();
                    restoreMenuState();
                    gameState = 1;
                    break;
                }
                case 13: {
                    runHelpScreen();
                    break;
                }
                case 14: {
                    gameLoopRunning = false;
                    mainMenuActive = false;
                    stopRequested = true;
                    saveState((byte) 0);
                    break;
                }
                case 15: {
                    openExtraScreen();
                    break;
                }
                // A new game resets progress, drops item 25 and inserts item 18.
                case 22: {
                    resetProgress();
                    mainMenuItems[1] = removeItem(mainMenuItems[1], 25);
                    mainMenuItems[0] = insertItem(mainMenuItems[0], 18, new int[]{-1});
                    startMode = 1;
                    prepareGame();
                    startLevelSelect();
                    break;
                }
                case 27: {
                    openServiceMenu();
                    break;
                }
                case 28: {
                    openSiteUrl();
                    break;
                }
                case 29: {
                    openAltExtraScreen();
                    break;
                }
                case 38:
                    break;
                // Unlike choices 11 and 18, this one leaves continueLevel unchanged.
                case 43: {
                    selectLevel();
                    if (!selectionCancelled) {
                        mainMenuActive = false;
                        gameLoopRunning = true;
                        startGame();
                    }
                    break;
                }
                // Any other choice ends both the menu and the game loop.
                default: {
                    gameLoopRunning = false;
                    mainMenuActive = false;
                    break;
                }
            }
        }
        closeMenu();
    }

    /**
     * Logo animation of screenWidth/4 steps, spread over about four seconds. screenWidth must be
     * at least 4, or the step time divides by zero.
     */
    private void runIntroAnim() {
        logoStep = 0;
        try {
            logoImage = Assets.loadImage(Assets.decodeString(logoData));
        } catch (final Exception ex) {
        }

        // With a width of 240 there are 60 steps of 4000 / 60 = 66 ms each.
        long lastMs = System.currentTimeMillis();
        // The whole animation is spread over about four seconds
        final int stepMs = 4000 / ((screenWidth >> 2) - logoStep);
        while (logoStep < screenWidth >> 2) {
            advanceStep(logoStep);

            refreshScreen();

            try {
                Thread.sleep(7);
            } catch (final Exception ex) {
            }
            logoStep++;

            final long nowMs;
            if ((nowMs = System.currentTimeMillis()) - lastMs < stepMs) {
                try {
                    Thread.sleep(stepMs - (nowMs - lastMs));
                } catch (final Exception ex) {
                }
            }
            lastMs = nowMs;
        }

        // logoStep starts at -1 and ends equal to screenWidth.
        logoStep = (short) screenWidth;
        logoImage = null;
    }

    /**
     * Pending work runs before the paint, and serviceRepaints blocks until the paint has finished,
     * so drawing completes before this returns.
     */
    public final void refreshScreen() {

        processPending();

        // Orientation is recomputed on every redraw.
        landscape = (screenWidth > screenHeight);
        repaint();
        serviceRepaints();
    }

    /**
     * Substring test that restarts after a mismatch. A null input, a text shorter than the
     * pattern, or an empty pattern all give false. For "aab" and "ab", the mismatch at index 1
     * restarts the search at index 1, which then matches.
     */
    private static boolean containsSequence(final String text, final String pattern, final boolean ignoreCase) {
        if (text == null || pattern == null) {
            return false;
        }
        if (text.length() < pattern.length()) {
            return false;
        }

        for (int matched = 0, i = 0; i < text.length() && matched < pattern.length(); ++i) {
            final boolean same;
            if (same = charsMatch(text.charAt(i), pattern.charAt(matched), ignoreCase)) {
                if (++matched >= pattern.length()) {
                    return true;
                }
            } else {
                // restart one character after where the partial match began
                i -= matched;
                matched = 0;
            }
        }

        return false;
    }

    /**
     * Moves the hover in a 3-column grid with indexes 0 to 8. Input is ignored while a page scroll
     * is running.
     */
    private static void moveSelection(final int delta, final int dir) {
        if (lockTimer > 0) {
            return;
        }

        final int unlocked;
        // unlocked is 0 while currentCount is below this page's limit and cheatMode is off;
        // vertical moves then do nothing.
        if ((unlocked = (currentCount < pageLimits[currentPage] && !cheatMode) ? 0 : 1) != 0) {
            if (dir < 0) {
                if (hoverIndex >= 3) {
                    hoverIndex += dir * 3;
                }
            } else if (dir > 0 && hoverIndex <= 5) {
                hoverIndex += dir * 3;
            }
        }

        if (delta != 0) {
            // A horizontal move turns the page only from the edge column it points at: left from
            // 0, 3 or 6, and right from 2, 5 or 8.
            final int pos = (delta < 0) ? hoverIndex : (hoverIndex - 2);
            final boolean aligned = (pos % 3 == 0);
            boolean ok = true;
            if (aligned || unlocked == 0) {
                ok = moveCursor(delta);
            }

            if (ok) {
                hoverIndex += delta;
            }
            // Checked against the page reached after any turn. If that page is also below its
            // limit, a successful turn adds delta and then 2*delta, cancelling the -3*delta from
            // moveCursor, so the hover index is unchanged.
            if (unlocked == 0 && currentCount < pageLimits[currentPage]) {
                hoverIndex += delta * 2;
            }
        }
    }

    /**
     * Turns one page within 0 to pageCount-1 and returns false at either end. The hover index is
     * shifted by -3*delta so that the caller's +delta lands on the opposite column: moving right
     * from 5 gives 2 and then 3.
     */
    private static boolean moveCursor(final int delta) {
        if (delta < 0 && currentPage <= 0) {
            return false;
        }
        if (delta > 0 && currentPage >= pageCount - 1) {
            return false;
        }

        currentPage += delta;
        hoverIndex -= 3 * delta;
        // moveSelection ignores input until lockTimer falls to 0.
        lockTimer = scrollDelay;
        scrollDir = -delta;
        return true;
    }

}
