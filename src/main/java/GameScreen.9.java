import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    public static final int TILE_BLANK;
    public static final int TILE_SOLID;
    public static final int TILE_GOAL;
    public static int cellHeight;
    public static int smallCellHeight;
    public static int cellSize;
    public static int smallCellSize;
    public static boolean debugLog;
    public static byte activeFont;
    public static int gameState;
    public static int[][] cellFlags;
    public static int[][] cellIds;
    public static int scrollOffset;
    public static int rowCount;
    public static int columnCount;
    public static int originX;
    public static int originY;
    public static byte offsetIndex;
    public static boolean gameOver;
    public static boolean isRunning = true;
    public static final int[] iconImagePrefix;
    public static final int[] spriteTableName;
    public static final int[] backgroundName;
    public static final int[] timeTableData;
    public static final int[] textTableName;
    public static int bufferRows;
    public static int frameCount;
    public static int dialogCount;
    public static int cellsPerPage;
    public static int lives;
    public static int pathLength;
    public static int iconCount;
    public static int softButtonCount;
    public static int[] iconIndices;
    public static int[][] imageSets;
    public static int actionCounter;
    public static boolean tilesAnimating;
    public static boolean tilesMoving;
    public static boolean showIntroText;
    public static boolean introShown;
    public static boolean cheatEnabled;
    public static boolean blinkPaused;
    public static boolean keyHeld;
    public static boolean dirty;
    public static boolean hasFooter;
    private static boolean loadFailed;
    public static boolean endingReady;
    public static boolean dialogOpen;
    public static boolean[] dialogShown;
    public static boolean dragging;
    public static boolean hasPrefix;
    public static boolean confirmed;
    public static boolean loading;
    public static boolean hasMore;
    public static boolean bonusActive;
    public static boolean exitRequested;
    public static boolean boardSettled;
    public static boolean hintVisible;
    public static boolean editMode;
    public static boolean transitionActive;
    public static boolean levelSelectReady;
    public static boolean loadingScreen;
    public static boolean firstRun;
    public static boolean menuOpen;
    public static boolean saveRequested;
    public static boolean boardFrozen;
    public static boolean resumeRequested;
    public static boolean tutorialActive;
    public static int[][] tiles;
    public static int[][] effects;
    public static int moveDivisor;
    public static int tickCount;
    public static int fadeDuration;
    public static int fadeMax;
    public static int blinkFrame;
    public static int frameTicks;
    public static boolean suspended;
    public static int cursorCol;
    public static int cursorDrawX;
    public static int cursorRow;
    public static int cursorDrawY;
    public static int animFrame;
    public static TextFont[] fonts;
    public static boolean compactLayout;
    private static int screenHeight;
    private static int messageHeight;
    public static int[] clearedBits;
    public static int[] bonusValues;
    public static int[] softKeyX;
    public static int[] softKeyY;
    public static boolean boardLocked;
    public static Image[] levelIcons;
    public static Image[] iconImages;
    public static int iconRowHeight;
    public static int iconsPerRow;
    public static int iconGap;
    public static int iconHeight;
    public static int iconWidth;
    public static int iconRowWidth;
    public static int iconRowX;
    public static int iconRowY;
    public static int loadTotal;
    public static int loadProgress;
    public static int loadBarFill;
    public static int loadBarWidth;
    public static int levelCount;
    public static int pageCount;
    public static boolean paused;
    public static int maxTextWidth;
    public static int digitSpacing;
    public static int[] pageThresholds;
    public static Image backgroundImage;
    private int rowSpacing;
    private int gridMargin;
    public static byte layoutMode;
    public static byte screenState;
    public static int minHeaderHeight;
    public static int animFrameCount;
    public static boolean[] unlockFlags;
    public static int cellImageHeight;
    public static int cellImageWidth;
    public static int[][] cellX;
    public static int[][] cellY;
    public static int cellGapX;
    public static int cellGapY;
    public static int verticalGap;
    public static Image lockImage;
    public static int lockHeight;
    public static int pageArrowAreaHeight;
    public static Image[] pageArrowImages;
    public static int pageArrowHeight;
    public static int pageArrowWidth;
    public static int pageArrowY;
    public static int gridHeight;
    public static int gridPadding;
    public static int gridTop;
    public static int gridBottomMargin;
    private int headerHeight;
    public static int gridWidth;
    public static int gridX;
    public static int gridY;
    public static Image starImage;
    public static int starCellWidth;
    public static int starCellHeight;
    public static int[] starFrames;
    public static int starFrameHeight;
    public static int starFrameWidth;
    public static Image[] badgeImages;
    public static int badgeOffsetX;
    public static int badgeHeight;
    public static int badgeWidth;
    private boolean wideScreen;
    public static int titleHeight;
    public static int titleY;
    private static int menuItemCount;
    public static int textPadding;
    public static Image softKeyImage;
    public static Image softKeyImagePressed;
    public static int softKeyHeight;
    public static int softKeyWidth;
    public static int volume;
    public static short[] spriteHeight;
    public static short[] spriteWidth;
    public static short[] spriteX;
    public static short[] spriteY;
    public static Image[] spriteImages;
    public static byte[] spriteFlags;
    public static short[] offsetsX;
    public static short[] offsetsY;
    public static Image starExpImage;
    public static int starExpWidth;
    public static int starExpHeight;
    public static int[] starExpPoints;
    public static String[][] strings;
    private int cellQuarter;
    private static int screenWidth;

    // Places the 3x3 level cells of every page on the selection screen.
    private final void layoutGrid() {
        // A known cell size is kept when the icons are absent. The font height is used only when
        // no size has been set yet.
        if (levelIcons != null && levelIcons[2] != null) {
            cellImageWidth = levelIcons[2].getWidth();
            cellImageHeight = levelIcons[2].getHeight();
        } else if (cellImageWidth == 0) {
            cellImageWidth = cellImageHeight = fonts[activeFont].getHeight();
        }
        int fontHeight = fonts[activeFont].getHeight();
        headerHeight = fontHeight + (fontHeight >> 2);
        cellX = new int[pageCount][];
        cellY = new int[pageCount][];
        cellGapX = 0;
        cellGapY = cellImageHeight / 6;
        switch (layoutMode) {
            case 1:
            case 2:
                cellGapY = 0;
                headerHeight = fontHeight;
                break;
            default:
                break;
        }
        if (compactLayout) {
            cellGapY = 0;
        }
        gridPadding = cellImageWidth >> 2;
        gridTop = gridMargin;
        int bottomSpace;
        // The bottom space is the larger of a quarter of the badge height and half of the lock
        // height. Badge 16 and lock 12 give max(4, 6) = 6.
        if ((bottomSpace = badgeHeight >> 2) < lockHeight >> 1) {
            bottomSpace = lockHeight >> 1;
        }
        gridBottomMargin = gridMargin + bottomSpace;
        // Three cells, four gaps and padding on both sides. A cell of 40 with padding 10 and no
        // gap gives 120 + 20 = 140.
        gridWidth = (cellImageWidth + cellGapX) * 3 + cellGapX + (gridPadding << 1);
        // Three rows with only the two gaps between them, because the trailing gap is subtracted.
        gridHeight = gridTop + headerHeight + (cellImageHeight + cellGapY) * 3 - cellGapY + gridBottomMargin;
        if (gridWidth > screenWidth) {
            // Only the gap shrinks here, never the padding or the cells. Screen 128, padding 10
            // and cells of 36 give (128 - 20 - 108) / 4 = 0.
            cellGapX = (screenWidth - (gridPadding << 1) - cellImageWidth * 3) / 4;
            gridWidth = (cellImageWidth + cellGapX) * 3 + cellGapX + (gridPadding << 1);
        }
        // The shift binds looser than the minus, so this is (screenWidth - gridWidth) / 2.
        gridX = screenWidth - gridWidth >> 1;
        int firstX = gridX + gridPadding + cellGapX + (cellImageWidth >> 1);
        int firstY = gridTop + headerHeight + (cellImageHeight >> 1);
        // Every page gets the same positions. Y values are measured from gridTop, not from gridY,
        // and both arrays hold cell centres rather than corners.
        for (int page = 0; page < pageCount; page++) {
            // cellsPerPage must be at least 9 or the loop below overruns these arrays. Any slots
            // past 9 stay zero.
            cellX[page] = new int[cellsPerPage];
            cellY[page] = new int[cellsPerPage];
            int y = firstY;
            int cell = 0;
            for (int row = 0; row < 3; row++) {
                int x = firstX;
                for (int col = 0; col < 3; col++) {
                    cellX[page][cell] = x;
                    cellY[page][cell] = y;
                    cell++;
                    x += cellImageWidth + cellGapX;
                }
                y += cellImageHeight + cellGapY;
            }
        }
    }

    /**
     * Any failure leaves lockImage null and lockHeight at its earlier value.
     */
    private static void loadLockImage() {
        try {
            try {
                lockImage = Resources.loadImage("sel_lock");
            } catch (Exception e) {}
        } catch (OutOfMemoryError e) {}
        if (lockImage != null) {
            lockImage.getWidth();
            lockHeight = lockImage.getHeight();
        }
    }

    /**
     * Only OutOfMemoryError is caught. The sizes are maxima over both images and never shrink,
     * even across repeated calls.
     */
    private static void loadPageArrows() {
        String prefix = "selp";
        pageArrowImages = new Image[2];
        for (int i = 0; i < 2; i++) {
            try {
                pageArrowImages[i] = Resources.loadImage(new StringBuffer().append(prefix).append(i).toString());
            } catch (OutOfMemoryError e) {}
            if (pageArrowImages[i] != null) {
                if (pageArrowWidth < pageArrowImages[i].getWidth()) {
                    pageArrowWidth = pageArrowImages[i].getWidth();
                }
                if (pageArrowHeight < pageArrowImages[i].getHeight()) {
                    pageArrowHeight = pageArrowImages[i].getHeight();
                }
            }
        }
        pageArrowAreaHeight = pageArrowHeight;
    }

    private static void loadStarImage() {
        String name = "sel_stars";
        try {
            starImage = Resources.loadImage(name);
        } catch (OutOfMemoryError e) {}
        // Frames are measured only once. measureFrames returns the frame width at index 0 and the
        // height at index 1.
        if (starImage != null && starFrames == null) {
            starFrames = measureFrames(starImage, starCellHeight, starCellWidth);
            starFrameWidth = starFrames[0];
            starFrameHeight = starFrames[1];
        }
    }

    /**
     * Badge sizes are maxima over the four images and never shrink.
     */
    private static void loadBadgeImages() {
        String prefix = "sels";
        badgeImages = new Image[4];
        for (int i = 0; i < 4; i++) {
            try {
                badgeImages[i] = Resources.loadImage(new StringBuffer().append(prefix).append(i).toString());
            } catch (OutOfMemoryError e) {}
            if (badgeImages[i] != null) {
                if (badgeWidth < badgeImages[i].getWidth()) {
                    badgeWidth = badgeImages[i].getWidth();
                }
                if (badgeHeight < badgeImages[i].getHeight()) {
                    badgeHeight = badgeImages[i].getHeight();
                }
            }
        }
    }

    private final void initLevelSelect() {
        levelSelectReady = true;
        // Badges and the lock must load before layoutGrid, because the grid's bottom margin uses
        // their heights. gridHeight and the page arrows must be known before the free space below
        // is split.
        loadBadgeImages();
        loadLockImage();
        layoutGrid();
        titleHeight = fonts[activeFont].getHeight() + 4;
        if (titleHeight < minHeaderHeight) {
            titleHeight = minHeaderHeight;
        }
        loadPageArrows();
        // The free space is split into gaps above the title, above the grid, above the arrows and
        // below them. For example, 320 - 20 - 20 - 200 - 16 = 64, and 64 / 4 gives a 16-pixel gap.
        int freeSpace = screenHeight - softKeyHeight - titleHeight - gridHeight - pageArrowAreaHeight;
        int gapCount = 4;
        boolean arrowsBelowGrid = true;
        // Without room, or in landscape, the page arrows move down beside the soft keys.
        if (freeSpace < 0 || screenWidth > screenHeight) {
            freeSpace = screenHeight - softKeyHeight - titleHeight - gridHeight;
            arrowsBelowGrid = false;
            gapCount--;
        }
        wideScreen = false;
        // In landscape the title is left out of the height sum and, with the branch above, only
        // two gaps remain. For example, (240 - 20 - 180) / 2 = 20.
        if (screenWidth > screenHeight) {
            freeSpace = screenHeight - softKeyHeight - gridHeight;
            wideScreen = true;
            gapCount--;
        }
        verticalGap = freeSpace / gapCount;
        titleY = verticalGap;
        gridY = titleY + titleHeight + verticalGap;
        if (screenWidth > screenHeight) {
            gridY = verticalGap;
        }
        if (arrowsBelowGrid) {
            pageArrowY = gridY + gridHeight + verticalGap;
        } else {
            // The arrows are centred vertically on the soft key band.
            pageArrowY = screenHeight - (softKeyHeight >> 1) - (pageArrowAreaHeight >> 1);
        }
        // This centres three badges side by side inside one cell. A 48-pixel cell with 12-pixel
        // badges gives (48 - 36) / 2 = 6.
        badgeOffsetX = (cellImageWidth - 3 * badgeWidth) / 2;
        loadStarImage();
    }

    private final void loadSoftKeys() {
        if (isLowMemory()) {
            return;
        }
        if (softKeyImage == null) {
            try {
                softKeyImage = Resources.loadImage("soft0");
            } catch (OutOfMemoryError e) {
                freeMemory();
            }
        }
        if (softKeyImage != null) {
            // The image holds softButtonCount buttons side by side, so softButtonCount must be
            // non-zero. The pressed image is loaded only when the normal one exists.
            softKeyWidth = softKeyImage.getWidth() / softButtonCount;
            softKeyHeight = softKeyImage.getHeight();
            try {
                softKeyImagePressed = Resources.loadImage("soft1");
            } catch (OutOfMemoryError e) {
                freeMemory();
            }
        }
    }

    private final void loadBackground(boolean prepare) {
        // The background is loaded once and kept. A failed load leaves it null, so the next call
        // tries again.
        if (backgroundImage == null) {
            try {
                try {
                    backgroundImage = Resources.loadImagePath(Resources.decode(backgroundName));
                } catch (Exception e) {}
            } catch (OutOfMemoryError e) {
                backgroundImage = null;
            }
        }
        if (prepare) {
            prepareScreen(true);
        }
    }

    // Ids before the negative separator are shared, the ones after it belong to the set.
    private final void loadImageSet(int set, boolean shared) {
        // A shared load starts a fresh 20-slot table. An own-set load keeps whatever is already
        // loaded, so the shared set has to be loaded first.
        if (spriteImages == null || shared) {
            spriteImages = new Image[20];
        }
        int[] ids = imageSets[set];
        int length = ids.length;
        if (length <= 0) {
            return;
        }
        int sharedCount = 0;
        int ownCount = 0;
        int[] sharedIds = null;
        int[] ownIds = null;
        boolean beforeSeparator = true;
        for (int i = 0; i < length; i++) {
            if (ids[i] < 0) {
                beforeSeparator = false;
            } else if (beforeSeparator) {
                sharedCount++;
            } else {
                ownCount++;
            }
        }
        if (sharedCount > 0) {
            sharedIds = new int[sharedCount];
            System.arraycopy(ids, 0, sharedIds, 0, sharedCount);
        }
        if (ownCount > 0) {
            ownIds = new int[ownCount];
            // The own ids start one past the separator. With {1, 2, -1, 5, 7} this gives shared
            // {1, 2} and own {5, 7}. Only the layout "shared ids, one negative, own ids" splits
            // cleanly.
            System.arraycopy(ids, sharedCount + 1, ownIds, 0, ownCount);
        }
        int count = shared ? sharedCount : ownCount;
        int[] chosen = shared ? sharedIds : ownIds;
        for (int i = 0; i < count; i++) {
            // Ids of 20 or more and slots that are already filled are skipped, so calling this
            // again loads only what is missing.
            if (chosen[i] < spriteImages.length && spriteImages[chosen[i]] == null) {
                if (shared) {
                    loadSprite(chosen[i]);
                } else {
                    loadLevelSprite(set, chosen[i]);
                }
            }
        }
    }

    // Seven bytes per entry: four unsigned values, two signed offsets and a flag byte.
    private static void loadSpriteTable() {
        int pos = 0;
        byte[] data = Resources.store.readBytes(Resources.decode(spriteTableName), -1);
        // Trailing bytes that do not fill a whole seven-byte entry are ignored.
        int count = data.length / 7;
        spriteX = new short[count];
        spriteY = new short[count];
        spriteWidth = new short[count];
        spriteHeight = new short[count];
        offsetsX = new short[count];
        offsetsY = new short[count];
        spriteFlags = new byte[count];
        for (int i = 0; i < count; i++) {
            // Masking makes the first four fields 0..255, while the two offsets stay signed,
            // -128..127. A byte 0xF0 is read as 240 in the first case and -16 in the second.
            spriteX[i] = (short) (data[pos++] & 0xff);
            spriteY[i] = (short) (data[pos++] & 0xff);
            spriteWidth[i] = (short) (data[pos++] & 0xff);
            spriteHeight[i] = (short) (data[pos++] & 0xff);
            offsetsX[i] = (short) data[pos++];
            offsetsY[i] = (short) data[pos++];
            spriteFlags[i] = data[pos++];
        }
    }

    private final void loadStarExplosion() {
        if (isLowMemory()) {
            return;
        }
        try {
            try {
                starExpImage = Resources.loadImage("star_exp");
            } catch (Exception e) {}
        } catch (OutOfMemoryError e) {
            freeMemory();
        }
        if (starExpImage != null && starExpPoints == null) {
            starExpPoints = measureFrames(starExpImage, starExpHeight, starExpWidth);
        }
    }

    private static void loadStrings() {
        strings = Resources.store.readStrings(Resources.decode(textTableName));
        // A missing text table marks the load as failed and stops before any table is read.
        if (strings == null) {
            NET_Lizard.abort();
            loadFailed = true;
            return;
        }
        for (int table = 1; table <= 2; table++) {
            int widest = 0;
            String[] lines = strings[table];
            for (int i = 0; i < lines.length; i++) {
                int width;
                if ((width = fonts[activeFont].stringWidth(lines[i])) > widest) {
                    widest = width;
                }
            }
            switch (table) {
                // Only the widest line of table 1 is kept. strings must hold tables 1 and 2.
                case 1:
                    maxTextWidth = widest;
                    break;
                default:
                    break;
            }
        }
    }

    private static void loadIcons() {
        iconImages = new Image[iconCount];
        for (int i = 0; i < iconCount; i++) {
            try {
                iconImages[i] = Resources.loadImage(new StringBuffer().append(Resources.decode(iconImagePrefix)).append(i).toString());
            } catch (OutOfMemoryError e) {}
            if (iconImages[i] != null) {
                if (iconWidth < iconImages[i].getWidth()) {
                    iconWidth = iconImages[i].getWidth();
                }
                if (iconHeight < iconImages[i].getHeight()) {
                    iconHeight = iconImages[i].getHeight();
                }
            }
        }
        // If every icon failed to load, the row layout is left untouched and the division below
        // never runs.
        if (iconWidth != 0) {
            // The gap is a sixteenth of the icon width but at least 1, so a 32-pixel icon gets 2.
            iconGap = iconWidth >> 4;
            if (iconGap < 1) {
                iconGap = 1;
            }
            int fitting = screenWidth / (iconWidth + iconGap);
            // iconsPerRow only ever shrinks here, to the number that fits on screen.
            if (iconsPerRow > fitting) {
                iconsPerRow = fitting;
            }
            iconRowWidth = (iconWidth + iconGap) * iconsPerRow - iconGap;
            iconRowHeight = iconHeight + (iconGap << 1);
            // The row sits half a row height above the bottom edge. Screen 320 and a row of 36
            // give 320 - 18 - 36 = 266.
            iconRowY = screenHeight - (iconRowHeight >> 1) - iconRowHeight;
            iconRowX = screenWidth - iconRowWidth >> 1;
        }
    }

    private final void advanceLoading(int step) {
        // A zero total means nothing to track, and this guard also keeps the division below from
        // dividing by zero. Progress is clamped, so 3 of 10 on a 100-pixel bar fills 30.
        if (loadTotal == 0) {
            return;
        }
        if ((loadProgress += step) > loadTotal) {
            loadProgress = loadTotal;
        }
        loadBarFill = loadProgress * loadBarWidth / loadTotal;
        refresh();
        if (debugLog) {
            System.out.println(loadProgress);
        }
    }

    private final void loadStep(int step) {
        switch (step) {
            case 0:
                loadSpriteTable();
                return;
            case 1:
                loadTileImages();
                return;
            case 2:
                loadBoardImages();
                return;
            case 3:
                {
                    int tileHeight = Resources.loadImage("b01").getHeight();
                    int shortSide = screenWidth < screenHeight ? screenWidth : screenHeight;
                    cellHeight = shortSide / 8;
                    // cellHeight is kept at the same parity as the tile height, so (cellHeight -
                    // tileHeight) halves evenly. For example, short side 240 gives 30, and with a
                    // tile of 15 the odd difference drops it to 29. This test also holds for
                    // negative differences, since an odd remainder there is -1.
                    if ((cellHeight - tileHeight) % 2 != 0) {
                        cellHeight--;
                    }
                    cellSize = cellHeight;
                    cellQuarter = cellSize >> 2;
                    Image topBarImage = Resources.loadImage("i3");
                    int topBarHeight = topBarImage != null ? topBarImage.getHeight() : 0;
                    Image softImage = Resources.loadImage("soft0");
                    int softHeight = softImage != null ? softImage.getHeight() : 0;
                    if (screenWidth > screenHeight) {
                        softHeight = 0;
                    }
                    // Shrink the cells until eight rows fit between the top bar and the soft keys.
                    if (cellHeight * 8 > screenHeight - topBarHeight - softHeight) {
                        cellHeight = (screenHeight - topBarHeight - softHeight) / 8;
                        if ((cellHeight - tileHeight) % 2 != 0) {
                            cellHeight--;
                        }
                        cellSize = cellHeight;
                    }
                    smallCellSize = cellSize / 3;
                    smallCellHeight = cellHeight / 3;
                    levelCount = countLevels();
                    bonusValues = new int[levelCount];
                    clearedBits = new int[levelCount];
                    initScores();
                    readSave();
                    // Exactly five thresholds are written, so pageCount must be at least 5.
                    pageThresholds = new int[pageCount];
                    pageThresholds[0] = 0;
                    pageThresholds[1] = 10;
                    pageThresholds[2] = 25;
                    pageThresholds[3] = 42;
                    pageThresholds[4] = 62;
                    rowSpacing = screenHeight / 15;
                    digitSpacing = fonts[activeFont].stringWidth("0") >> 2;
                    dialogShown = new boolean[dialogCount];
                    unlockFlags = new boolean[1];
                    menuItemCount = 28 + levelCount + dialogCount + 1;
                    textPadding = fonts[activeFont].getHeight() >> 2;
                    return;
                }
            case 4:
                {
                    // The device is set up only once, on the first pass through this step.
                    if (Device.instance == null) {
                        Device.init(NET_Lizard.instance);
                    }
                    loadSounds((byte) 0);
                    return;
                }
            case 5:
                {
                    int fontHeight = fonts[activeFont].getHeight();
                    softKeyY = new int[2];
                    softKeyX = new int[2];
                    // These font-based sizes are defaults. loadSoftKeys replaces them when the
                    // soft key image loads, and keeps them when memory is low.
                    softKeyWidth = screenWidth / 3;
                    softKeyHeight = fontHeight + (fontHeight >> 1);
                    loadSoftKeys();
                    return;
                }
            case 6:
                initMenus();
                return;
            case 7:
                {
                    loadSounds((byte) 1);
                    return;
                }
            case 8:
                setVolume(volume);
                return;
            case 9:
                finishLoading();
                return;
            // Steps from 10 upward are handed to loadExtra.
            default:
                loadExtra(step);
                return;
        }
    }

    private final void updateGame(int delta) {
        // While paused or suspended nothing advances, including the tick counters.
        if (!paused && !suspended) {
            frameTicks++;
            tickCount++;
            updateTimer(delta);
            // During a transition the board is not updated at all.
            if (transitionActive) {
                updateTransition();
                advanceTransition(delta);
                return;
            }
            updateTiles(delta);
            animateTiles();
            processInput();
            // A locked board still takes input, but skips everything after it until the tiles come
            // to rest.
            if (boardLocked) {
                return;
            }
            updateHints();
            showIntroMessage();
            updateCombo();
            updateScore();
            updateBonus();
            updateParticles();
            updatePopups();
            // When the level ends, the rest of this frame's updates are skipped.
            if (checkLevelEnd()) {
                return;
            }
            updateStars();
            updateHint(false);
            updateCursor();
            checkSettled();
            updateSelection();
            updateMusic();
            updateLevelState();
        }
    }

    private final void updateTiles(int delta) {
        if (boardFrozen) {
            return;
        }
        tilesMoving = false;
        tilesAnimating = false;
        // moveDivisor must be non-zero.
        int step = Resources.scale(cellSize) / moveDivisor;
        for (int col = 0; col < columnCount; col++) {
            boolean columnMoving = false;
            for (int row = rowCount - 1; row >= 0; row--) {
                int id = cellIds[row][col];
                int[] tile = tiles[id];
                // tile[6] is a delay. The offsets do not start moving until it reaches zero.
                if (tile[6] > 0) {
                    columnMoving = true;
                    tile[6]--;
                } else {
                    // Move the tile offsets toward zero by one step.
                    if (tile[4] != 0) {
                        columnMoving = true;
                        if (tile[4] > 0) {
                            // Clamping stops the offset from overshooting zero. An offset of 5
                            // with a step of 4 goes to 1, then to 0.
                            tile[4] -= step;
                            tile[4] = tile[4] > 0 ? tile[4] : 0;
                        } else {
                            tile[4] += step;
                            tile[4] = tile[4] < 0 ? tile[4] : 0;
                        }
                    }
                    if (tile[5] != 0) {
                        columnMoving = true;
                        if (tile[5] > 0) {
                            tile[5] -= step;
                            tile[5] = tile[5] > 0 ? tile[5] : 0;
                        } else {
                            tile[5] += step;
                            tile[5] = tile[5] < 0 ? tile[5] : 0;
                        }
                    }
                    // Rows are walked bottom to top and columnMoving accumulates. A moving or
                    // delayed tile therefore holds back tile[10] for every tile above it in the
                    // same column.
                    if (tile[10] > 0 && !columnMoving) {
                        tilesAnimating = true;
                        tile[10]--;
                    }
                    if (tile[12] > 0 && !boardLocked) {
                        tile[12] -= delta;
                        if (tile[12] < 0) {
                            tile[12] = 0;
                        }
                        int fade = fadeMax - tile[12] * fadeMax / fadeDuration;
                        tile[13] = fade;
                        tile[14] = (fadeMax - fade) * (cellSize - 2) / fadeMax;
                    }
                }
            }
            if (columnMoving) {
                tilesMoving = true;
            }
        }
        // The order matters. checkTiles returns at once if a tile is still moving, so the flags
        // must be final first. updateEffects can set tilesMoving again, so boardLocked is released
        // only after both have run.
        checkTiles();
        updateEffects(step);
        if (!tilesMoving && !tilesAnimating) {
            boardLocked = false;
        }
        onMovementChanged(tilesMoving);
    }

    private static void animateTiles() {
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < columnCount; col++) {
                int id = cellIds[row][col];
                int[] tile = tiles[id];
                if (tile[0] == TILE_GOAL) {
                    tile[11]++;
                    // Goal tiles cycle tile[11] through 0 .. animFrameCount - 1.
                    if (tile[11] >= animFrameCount) {
                        tile[11] = 0;
                    }
                }
            }
        }
    }

    private static void updateEffects(int step) {
        if (effects == null) {
            return;
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i][0] > 0) {
                int[] effect = effects[i];
                // A moving effect keeps tilesMoving set, which holds boardLocked.
                if (effect[5] != 0) {
                    tilesMoving = true;
                    if (effect[5] > 0) {
                        effect[5] -= step;
                        effect[5] = effect[5] > 0 ? effect[5] : 0;
                    } else {
                        effect[5] += step;
                        effect[5] = effect[5] < 0 ? effect[5] : 0;
                    }
                } else {
                    // The effect is switched off on the first call after its offset has reached
                    // zero.
                    effect[0] = 0;
                }
            }
        }
    }

    private final void checkTiles() {
        if (tilesMoving) {
            return;
        }
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < columnCount; col++) {
                int id = cellIds[row][col];
                int[] tile = tiles[id];
                if (tile[0] == TILE_SOLID) {
                    if (isTriggered(col, row)) {
                        activateTile(tile);
                        tilesMoving = true;
                    }
                } else if (tile[0] == TILE_BLANK) {
                    if (isTriggered(col, row)) {
                        activateTile(tile);
                        tilesMoving = true;
                    } else if (tile[12] <= 0) {
                        settleTile(col, row);
                    }
                }
            }
        }
    }

    private final void checkSettled() {
        // Once the board is settled, this check never runs again until the flag is cleared.
        if (boardSettled) {
            return;
        }
        if (!tilesMoving && !tilesAnimating) {
            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < columnCount; col++) {
                    if (cellFlags[row][col] != 0) {
                        int id = cellIds[row][col];
                        // Any flagged cell that is empty, or still offset, delayed or has tile[7]
                        // set, means the board is not settled yet.
                        if (tiles[id][0] == 0 || tiles[id][4] != 0 || tiles[id][5] != 0 || tiles[id][6] != 0 || tiles[id][7] != 0) {
                            return;
                        }
                    }
                }
            }
            if (hasPendingMoves()) {
                return;
            }
            boardSettled = true;
        }
    }

    private final void showIntroMessage() {
        if (showIntroText) {
            screenState = 10;
            int boxWidth = screenWidth < screenHeight ? screenWidth : screenHeight;
            int boxX = screenWidth - boxWidth >> 1;
            int boxHeight = messageHeight;
            int boxY = screenHeight - boxHeight >> 1;
            String first = strings[18][0];
            // The first line is followed by a blank line, and the later lines by single breaks.
            // {"A", "B", "C"} becomes "A\r\n\r\nB\r\nC".
            String message = new StringBuffer().append(first).append("\r\n").toString();
            for (int i = 1; i < strings[18].length; i++) {
                String withBreak = new StringBuffer().append(message).append("\r\n").toString();
                message = new StringBuffer().append(withBreak).append(strings[18][i]).toString();
            }
            showMessage(message, boxX, boxY, boxWidth, boxHeight, true, true, true, 128, false);
            // This blocks until a key is pressed. The background is dropped afterwards.
            waitForKey();
            resetInput();
            backgroundImage = null;
            screenState = 2;
            introShown = true;
            showIntroText = false;
        }
    }

    private static void updateCursor() {
        animFrame++;
        if (animFrame >= 4) {
            animFrame = 0;
        }
        // blinkFrame toggles every four frames, and is held at 0 while blinkPaused is set.
        if (animFrame == 0) {
            blinkFrame++;
        }
        if (blinkFrame >= 2) {
            blinkFrame = 0;
        }
        if (blinkPaused) {
            blinkFrame = 0;
        }
        // This is the top-left pixel of the cursor cell.
        cursorDrawX = originX + cursorCol * cellSize;
        cursorDrawY = originY + cursorRow * cellSize;
    }
}
