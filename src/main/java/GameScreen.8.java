import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {

    public static final int TILE_BLANK;
    public static final int TILE_GOAL;
    public static int cellWidth2;
    public static int cellHeight2;
    public static boolean fullRedraw;
    public static byte boldFontIndex;
    public static byte colorTheme;
    public static byte activeFont;
    public static int levelNumber2;
    public static int levelGoal;
    public static int turnCount;
    public static int bonusTimer;
    public static int animPhase;
    public static int[][] cellFlags;
    public static int[][] cellStates;
    public static int boardTop;
    public static int rowCount2;
    public static int colCount;
    public static boolean soundEnabled = true;
    public static int[] spawnWeights;

    public static final int[] tileCodes;
    public static final int[] rowLabels;
    public static final int[] levelNames;
    public static final int[] shapeIds;
    public static final int[] iconNames;
    public static final int[] titleNames;
    public static final int[] hintIds;
    public static final int[] frameLayouts;

    public static String statusText;
    public static int blockCount;
    public static int cursorFrameCount;
    public static int frameCount;
    public static int hudTop;
    public static int itemCount;
    public static final int MAX_LEVEL;
    public static int fixedBlockCount;
    public static int boardLeft;
    public static int boardRight;
    public static int buttonCount;
    public static int boardBottom;
    public static boolean boardDirty;
    public static int cursorCol;
    public static int cursorCount;
    public static int cursorRow;
    public static int lineStride;
    public static int selectedLine;
    public static int arrowX;
    public static int arrowY;
    public static int[] arrowSlices;
    public static int arrowFrame;
    public static int layoutB;
    public static Image[] sprites;
    public static int[][] arrowPaths;
    public static int pathLength;
    public static int[] pathX;
    public static int[] pathY;
    public static boolean animating2;
    public static boolean introDone;
    public static boolean recordsLoaded;
    public static boolean soundLoaded;
    public static boolean dialogShown;
    public static boolean dragging;
    public static boolean showBackdrop;
    public static boolean confirmed;
    public static boolean timersRunning;
    public static boolean confirmShown;
    public static boolean pauseShown;
    public static boolean animating3;
    public static boolean needsRelayout;
    private boolean smallHeap;
    public static Image[] blockImages;
    public static int introStep;
    public static int frameTick;
    public static int[][] blockData;
    public static int[] blockHeights;
    public static int[] blockWidths;
    public static Image[] blockBorderImages;
    public static int iconSpacing;
    public static int[] flashes;
    public static int heapWarnings;
    public static int itemCount2;
    public static int scrollDelta;
    public static int[] blockOverlayData;
    public static Image blockOverlayImage;
    public static int bannerYOffset;
    public static int[][] levelMatrix;
    public static int comboHeight;
    public static Image[] cellImages;
    public static int comboWidth;
    public static int hudOffset;
    public static int[] charSpacing;
    public static int[] frameHeights;
    public static Image[] cursorFrameImages;
    public static int[] charWidth;
    public static int colorIndex;
    public static int variantIndex;
    public static int worldIndex;
    public static int levelNumber;
    public static Image[] cursorImages;
    public static int areaHeight;
    public static int expBlockRows;
    public static int expBlockCols;
    public static int[] expBlockData;
    public static Image[] expBlockImages;
    public static Image[] explosionImages;
    public static int explosionRows;
    public static int explosionCols;
    public static int[] explosionData;
    public static BitmapFont[] fonts;
    private static int SCREEN_HEIGHT;
    public static long elapsedMs;
    public static int picRows;
    public static int picCols;
    public static int[] iconOffsets;
    public static Image iconImage;
    public static int iconWidth;
    public static Image[] headerImages;
    public static int[] headerHeights;
    public static int[] headerWidths;
    public static int mmRows;
    public static int mmCols;
    public static int[] itemClip;
    public static int gapY;
    public static Image[] cellIcons;
    public static int gapX;
    public static int iconRows;
    public static int iconCols;
    public static int[] iconCodes;
    public static int baseY;
    public static Image bulletImage;
    public static Image[] digitImages;
    public static int[] digitHeights;
    public static int[] digitWidths;
    public static int pendingAction;
    public static Image[] buttonImages;
    public static int frameHeight;
    public static int frameWidth;
    public static boolean[] levelCleared;
    public static int panelHeight;
    public static int selectedFont;
    public static String[] menuItems;
    public static int scrollOffset;
    public static int scrollFrac;
    public static int labelFontIndex;
    public static int panelWidth;
    public static int panelX;
    public static int panelY;
    private int[] mapData;
    private int mapTileH;
    private Image backgroundImage2;
    private int mapTileW;
    public static int levelCount;
    public static Image backgroundImage;
    public static int hintCount;
    public static Image iconImage2;
    public static Image titleImage;
    private int panelY2;
    private int marginLeft;
    private int marginRight;
    public static byte difficultyLevel;
    public static byte gameState;
    public static boolean touchReleased;
    public static Image[] puImages;
    public static int buttonHeight;
    public static int buttonWidth;
    public static int codeRows;
    public static int codeCols;
    public static int[] iconCodeMap;
    public static Image screenImage;
    public static Image bannerImage;
    public static Image overlayImage;
    public static boolean hasSaveData;
    public static short[] settings;
    public static Image[] spriteImages;
    public static Image[] starImages;
    public static int starStep;
    public static int starHeight;
    public static int starWidth;
    private static int SCREEN_WIDTH;
    public static int dragStartY;
    public static int dragEndY;

    /**
     * Draws the menu panel, offset by dx and dy, in one of three modes, then handles taps and
     * vertical drags on it.
     */
    private final void drawMenuPanel(Graphics g, int dx, int dy) {
        if (pauseShown || dialogShown || needsRelayout || animating2 || confirmShown) {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            drawFramedBox(g, 1, panelX + dx, panelY + dy, panelWidth, panelHeight, selectedFont == activeFont);
            paintSoftKeys(g, 0, -1);
        } else if (showBackdrop) {
            drawBackdrop(g);
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            drawBox(g, panelX + dx, panelY + dy, panelWidth, panelHeight, selectedFont == activeFont);
            paintSoftKeys(g, 0, 4);
        } else {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.setColor(0xe2c46a);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            drawFrame(g);
            int fontIdx = findLastLoadedIndex(activeFont);
            int cx = SCREEN_WIDTH >> 1;
            // The label sits at half of 1.5 line heights, raised by the label font height. With
            // 16-px lines, cy is 24 and hy is 12.
            int cy = fonts[fontIdx].getLineHeight() + (fonts[fontIdx].getLineHeight() >> 1);
            int hy = cy >> 1;
            drawBox(g, panelX, panelY, panelWidth, panelHeight, selectedFont == activeFont);
            fonts[fontIdx].drawString(g, menuItems[0], cx, hy - GameUtil.fontHeight(labelFontIndex), 3);
            paintSoftKeys(g, -1, 2);
        }
        // A tap on the panel queues action -7 in pendingAction.
        if (isTapGesture(panelX, panelY, panelWidth, panelHeight)) {
            pendingAction = -7;
        }
        if (dragging) {
            if (isTouchInside(panelX, panelY, panelWidth, panelHeight)) {
                // The drag distance is kept with 8 fractional bits, so a 3-pixel drag gives 768.
                scrollFrac = (dragEndY - dragStartY) << 8;
            }
            // On release the pending drag is added into scrollOffset and cleared, so it is
            // committed only once.
            if (touchReleased) {
                scrollOffset += scrollFrac;
                scrollFrac = 0;
            }
        }
    }

    private static void loadArrows() {
        sprites = new Image[2];
        String prefix = "arr";
        for (int i = 0; i < 2; i++) {
            try {
                try {
                    sprites[i] = GameUtil.loadImage(prefix + (i + 1));
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
            }
            // Only the first image that loads is sliced. Element 1 of the result goes to layoutB.
            if (sprites[i] != null && arrowSlices == null) {
                arrowSlices = sliceImage(sprites[i], selectedLine, lineStride);
                layoutB = arrowSlices[1];
            }
        }
    }

    private final void loadBackgrounds() {
        // While isInputActive() is true, nothing is loaded and the existing arrays stay as they
        // are.
        if (isInputActive())
            return;
        // Arrays are indexed by 1-based block id, and slot 0 stays empty.
        blockImages = new Image[blockCount + 1];
        blockData = new int[blockCount + 1][];
        blockWidths = new int[blockCount + 1];
        blockHeights = new int[blockCount + 1];
        for (int i = 1; i <= blockCount; i++) {
            // OutOfMemoryError is an Error, not an Exception, so it passes the inner catch and
            // reaches the outer one. A failed load of either kind leaves the slot null.
            try {
                try {
                    if (i <= fixedBlockCount) {
                        blockImages[i] = GameUtil.loadImage("ba" + colorIndex + i);
                    } else {
                        // Special blocks are numbered from 0 in file names. With fixedBlockCount
                        // 5, block 6 loads "bba" + worldIndex + "_0".
                        blockImages[i] = GameUtil.loadImage("bba" + worldIndex + "_" + (i - fixedBlockCount - 1));
                    }
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
                logSmallHeap();
            }
            // All or nothing: one missing image drops the whole blockImages array. blockData and
            // the size arrays stay allocated and partly filled.
            if (blockImages[i] == null) {
                blockImages = null;
                return;
            }
            if (blockData[i] == null) {
                blockData[i] = sliceImage(blockImages[i], frameTick, introStep);
                blockWidths[i] = blockData[i][0];
                blockHeights[i] = blockData[i][1];
            }
        }
    }

    private static void loadBlocks() {
        blockBorderImages = new Image[blockCount + 1];
        for (int i = 1; i <= blockCount; i++) {
            try {
                try {
                    if (i <= fixedBlockCount) {
                        blockBorderImages[i] = GameUtil.loadImage("b" + colorIndex + i);
                    } else {
                        blockBorderImages[i] = GameUtil.loadImage("bb" + worldIndex + "_" + (i - fixedBlockCount - 1));
                    }
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
            }
            // Missing images stay null here and loading goes on. The goal tile's image is sliced
            // into iconCodeMap once. iconSpacing ends up as the height of the last fixed block
            // image that loaded.
            if (blockBorderImages[i] != null) {
                if (i == TILE_GOAL) {
                    if (iconCodeMap == null) {
                        iconCodeMap = sliceImage(blockBorderImages[i], codeCols, codeRows);
                    }
                } else if (i <= fixedBlockCount) {
                    blockBorderImages[i].getWidth();
                    iconSpacing = blockBorderImages[i].getHeight();
                }
            }
        }
    }

    private final void loadStars() {
        if (isInputActive())
            return;
        String prefix = "/star";
        starImages = new Image[4];
        for (int i = 0; i < 4; i++) {
            try {
                starImages[i] = GameUtil.loadImage(prefix + i);
            } catch (OutOfMemoryError e) {
                logSmallHeap();
                if (i < 2) {
                    starImages = null;
                    return;
                }
            }
            if (starImages[i] != null) {
                // starWidth and starHeight only grow, keeping the largest size seen over every
                // call.
                if (starWidth < starImages[i].getWidth()) {
                    starWidth = starImages[i].getWidth();
                }
                if (starHeight < starImages[i].getHeight()) {
                    starHeight = starImages[i].getHeight();
                }
                // A 20-px star gives a step of 5.
                starStep = starHeight >> 2;
            }
        }
    }

    private final void loadBlockOverlay() {
        if (isInputActive())
            return;
        try {
            try {
                // The overlay file is the blank tile's special-block image name with "a" appended.
                blockOverlayImage = GameUtil.loadImage("bb" + worldIndex + "_" + (TILE_BLANK - fixedBlockCount - 1) + "a");
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
            logSmallHeap();
        }
        if (blockOverlayImage != null &&
                blockOverlayData == null) {
            blockOverlayData = sliceImage(blockOverlayImage,
                    scrollDelta, itemCount2);
        }
    }

    private final void loadCombos() {
        if (isInputActive())
            return;
        cellImages = new Image[fixedBlockCount + 1];
        for (int i = 1; i <= fixedBlockCount; i++) {
            try {
                try {
                    cellImages[i] = GameUtil.loadImage("combo" + colorIndex + i);
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
                logSmallHeap();
            }
            if (cellImages[i] != null && comboWidth == 0) {
                // Combo strips hold 13 frames side by side, so a 260-px strip gives 20-px frames.
                // The size is measured once, from the first image that loads while comboWidth is
                // 0.
                comboWidth = cellImages[i].getWidth() / 13;
                comboHeight = cellImages[i].getHeight();
            }
        }
    }

    private final void loadCursorFrames(int count) {
        if (isInputActive())
            return;
        // Arrays are sized by frameCount but filled for count entries, so count must not exceed
        // frameCount.
        cursorFrameImages = new Image[frameCount];
        charWidth = new int[frameCount];
        frameHeights = new int[frameCount];
        charSpacing = new int[frameCount];

        String suffix = "";
        for (int i = 0; i < count; i++) {
            // Frame 0 loads "cufru", and frame 1 loads "cufru3" on the first page and "cufru2"
            // otherwise. Any further frames reuse the last suffix.
            switch (i) {
                case 0:
                    suffix = "";
                    break;
                case 1:
                    suffix = isFirstPage() ? "3" : "2";
                    break;
                default:
                    break;
            }
            try {
                try {
                    cursorFrameImages[i] = GameUtil.loadImage("cufru" + suffix);
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
                logSmallHeap();
                cursorFrameImages[i] = null;
            }
            if (cursorFrameImages[i] != null) {
                // Each strip holds cursorFrameCount glyphs side by side.
                charWidth[i] = cursorFrameImages[i].getWidth() / cursorFrameCount;
                frameHeights[i] = cursorFrameImages[i].getHeight();

                for (int j = 0; j < cursorFrameCount; j++) {
                    // Frame 0 always gets spacing -1 and frame 1 gets 0, whatever difficultyLevel
                    // is.
                    switch (i) {
                        case 0:
                            switch (difficultyLevel) {
                                case 0:
                                case 1:
                                case 2:
                                case 4:
                                    charSpacing[i] = -1;
                                    break;
                                default:
                                    charSpacing[i] = -1;
                                    break;
                            }
                            break;
                        case 1:
                            switch (difficultyLevel) {
                                case 0:
                                case 1:
                                case 2:
                                case 4:
                                    charSpacing[i] = 0;
                                    break;
                                default:
                                    charSpacing[i] = 0;
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private final void loadCursors() {
        if (isInputActive())
            return;
        cursorImages = new Image[cursorCount];
        // On the first page numbering starts at 2: with cursorCount 2 this loads cur2 and cur3.
        int prefixIndex = isFirstPage() ? 2 : 0;
        for (int i = 0; i < cursorImages.length; i++) {
            try {
                try {
                    cursorImages[i] = GameUtil.loadImage("cur" + (i + prefixIndex));
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
                logSmallHeap();
            }
        }
    }

    private final void loadExpBlocks() {
        if (isInputActive())
            return;
        expBlockImages = new Image[blockCount + 1];
        // Only special blocks, above fixedBlockCount, get images here, and their files are
        // numbered from 0. Running out of memory drops the whole array.
        for (int i = fixedBlockCount + 1; i < expBlockImages.length; i++) {
            try {
                try {
                    expBlockImages[i] = GameUtil.loadImage("expb" + (i - fixedBlockCount - 1));
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
                logSmallHeap();
                expBlockImages = null;
                return;
            }
            if (expBlockImages[i] != null) {
                if (expBlockData == null) {
                    expBlockData = sliceImage(expBlockImages[i], expBlockCols, expBlockRows);
                }
            }
        }
    }

    private final void loadExplosions() {
        if (isInputActive())
            return;
        // One image per fixed block, 1-based. Running out of memory drops the whole array.
        explosionImages = new Image[fixedBlockCount + 1];
        for (int i = 1; i < explosionImages.length; i++) {
            try {
                try {
                    explosionImages[i] = GameUtil.loadImage("exp" + colorIndex + i);
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
                logSmallHeap();
                explosionImages = null;
                return;
            }
            if (explosionImages[i] != null) {
                if (explosionData == null) {
                    explosionData = sliceImage(explosionImages[i], explosionCols, explosionRows);
                }
            }
        }
    }

    private final void loadFonts(boolean withBold, boolean withAccent) {
        if (isInputActive())
            return;

        // A font that is already the active one is not reloaded.
        if (withBold && boldFontIndex != activeFont) {
            try {
                fonts[boldFontIndex].image = GameUtil.loadImage("fnt" + boldFontIndex);
            } catch (OutOfMemoryError e) {
                logSmallHeap();
            }
        }
        if (withAccent && colorTheme != activeFont) {
            try {
                fonts[colorTheme].image = GameUtil.loadImage("fnt" + colorTheme);

                return;
            } catch (OutOfMemoryError e) {
                logSmallHeap();
                return;
            }
        }
    }

    private final void initGame() {
        // Past the last level: clamp to the last one, call resetState and stop without marking
        // anything cleared.
        if (levelNumber >= levelCount) {
            levelNumber = levelCount - 1;
            resetState();
            return;
        }
        levelCleared[levelNumber] = true;
        changeState((byte) 0);
        // Images, sprites and media are released before loading so the new level's resources have
        // heap room.
        clearImages();
        releaseSprites();
        spriteImages = null;
        titleImage = null;
        overlayImage = null;
        bannerImage = null;
        backgroundImage = null;
        puImages = null;
        clearMedia();
        showLevelIntro(19);
        // smallHeap stays true for the whole load sequence and is cleared once it finishes.
        smallHeap = true;
        clearMedia();
        // loadLevel must come first. It sets colorIndex and worldIndex, which the image file names
        // below are built from.
        loadLevel(levelNumber);
        addProgress(1);
        loadBlocks();
        addProgress(1);
        loadPic();
        addProgress(1);
        loadBackgrounds();
        addProgress(1);
        loadItems();
        computeHudHeight();
        initBoardArrays();
        initGridState();
        addProgress(1);
        loadExplosions();
        loadExpBlocks();
        addProgress(1);
        loadRecords();
        addProgress(1);
        loadCursors();
        hasMatchingPair();
        computeBoardCenter();
        advanceTimers();
        addProgress(1);
        loadFonts(true, true);
        addProgress(1);
        addProgress(1);
        loadSounds();
        addProgress(1);
        loadPuImages();
        addProgress(1);
        loadCursorFrames(2);
        addProgress(1);
        loadCombos();
        addProgress(1);
        preloadSprites(2, false);
        addProgress(1);
        loadStars();
        loadSoundFx();
        addProgress(1);
        loadBlockOverlay();
        addProgress(1);
        loadIconSet(2);
        addProgress(1);
        loadKeyButtons(true);
        layoutMenuItems(true);
        // Without save data, needsRelayout is set. animating2 is only touched when there is save
        // data.
        needsRelayout = !hasSaveData;
        if (!needsRelayout)
            animating2 = !introDone;
        addProgress(1);
        resetPrompt();
        smallHeap = false;
        resetCounters();
        playEvent(1);
        gameState = 2;
        long now;
        // Waits about 100 ms after switching to state 2.
        sleepUntil((now = System.currentTimeMillis()) + 100L, now);
    }

    private static void loadPic() {
        try {
            try {
                iconImage = GameUtil.loadImage("pic" + colorIndex);
            } catch (OutOfMemoryError e) {
            }
        } catch (Exception e) {
        }
        // Sliced once; element 0 of the result becomes iconWidth.
        if (iconImage != null && iconOffsets == null) {
            iconOffsets = sliceImage(iconImage, picCols, picRows);
            iconWidth = iconOffsets[0];
        }
    }

    private final void loadItems() {
        if (isInputActive())
            return;
        headerImages = new Image[itemCount];
        headerWidths = new int[itemCount];
        headerHeights = new int[itemCount];
        for (int i = 0; i < itemCount; i++) {
            try {
                try {
                    headerImages[i] = GameUtil.loadImage("i" + i);
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
                logSmallHeap();
            }
            if (headerImages[i] != null) {
                headerWidths[i] = headerImages[i].getWidth();
                headerHeights[i] = headerImages[i].getHeight();
            }
        }
    }

    private static void loadIconMain() {

        try {
            try {
                bulletImage = GameUtil.loadImage("icon");
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
        }
        if (bulletImage != null && iconCodes == null) {
            iconCodes = sliceImage(bulletImage, iconCols, iconRows);
            baseY = iconCodes[1];
        }
    }

    private final void loadIconSet(int iconLoadCount) {
        if (isInputActive())
            return;
        // The arrays hold two entries, so iconLoadCount must be 2 or less.
        digitImages = new Image[2];
        digitWidths = new int[2];
        digitHeights = new int[2];
        for (int i = 0; i < iconLoadCount; i++) {
            try {
                try {
                    digitImages[i] = GameUtil.loadImage("icon" + i);
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
                logSmallHeap();
            }
            if (digitImages[i] != null) {
                digitWidths[i] = digitImages[i].getWidth();
                digitHeights[i] = digitImages[i].getHeight();
            }
        }
    }

    private static void loadMessageImages() {
        cellIcons = new Image[2];
        // confirmed stays true only when both images load; loading stops at the first missing one.
        confirmed = true;
        for (int i = 0; i < cellIcons.length; i++) {
            try {
                try {
                    cellIcons[i] = GameUtil.loadImage("mm" + i);
                } catch (OutOfMemoryError e) {
                }
            } catch (Exception e) {
            }
            if (cellIcons[i] == null) {
                confirmed = false;
                return;
            } else {
                if (itemClip == null) {

                    itemClip = sliceImage(cellIcons[i], mmCols, mmRows);
                    gapX = itemClip[0];
                    gapY = itemClip[1];
                }
            }
        }
    }

    private final void loadKeyButtons(boolean primary) {
        if (isInputActive())
            return;
        // A fresh array is made on each call, so loading one set discards the other.
        buttonImages = new Image[6];
        for (int i = 0; i < 6; i++) {
            // images 0 and 1 belong to the primary set, the rest to the other one
            switch (i) {
                case 0:
                case 1:
                    if (!primary)
                        continue;
                    break;
                default:
                    if (primary)
                        continue;
                    break;
            }
            try {
                buttonImages[i] = GameUtil.loadImage("kn" + i);
            } catch (OutOfMemoryError e) {
                logSmallHeap();
                // Out of memory drops the whole array for the primary set. For the other set, the
                // slot just stays null.
                if (primary) {
                    buttonImages = null;
                    return;
                }
            }
            // Frame size is only taken from image 0, which is loaded only with primary. A
            // non-primary call leaves frameWidth and frameHeight as they were.
            if (buttonImages[0] != null) {
                frameWidth = buttonImages[0].getWidth() / buttonCount;
                frameHeight = buttonImages[0].getHeight();
            }
        }
    }

    private static void loadLevel(int i) {
        // While animating3 is set, nothing is read and the previous level data stays.
        if (animating3)
            return;
        byte[] data = GameUtil.storage.readBytes(GameUtil
                .resourceName(levelNames), -1);
        int j = 0;
        // skip the earlier levels: a fixed header plus a cols x rows grid each
        for (int k = 0; j < data.length && k < i; k++) {
            int col = data[j];
            int row = data[j + 1];
            // Each level record is a header of MAX_LEVEL bytes followed by cols x rows cell bytes.
            // The skip only lands on the next record when MAX_LEVEL equals the header read below:
            // twelve fixed bytes plus blockCount block bytes.
            j += MAX_LEVEL + col * row;
        }
        // An index past the last record falls back to the first level rather than reading beyond
        // the data.
        if (j >= data.length)
            j = 0;

        colCount = data[j++];
        rowCount2 = data[j++];
        j++;
        animPhase = data[j++];
        // Big-endian unsigned 16-bit value; bytes 0x01 0x2C give 300.
        levelGoal = ((data[j] & 0xFF) << 8) +
                (data[j + 1] & 0xFF);
        j += 2;
        bonusTimer = ((data[j] & 0xFF) << 8) +
                (data[j + 1] & 0xFF);
        // Stored in seconds and converted to milliseconds here, so a stored 90 becomes 90000. This
        // also seeds elapsedMs at the end.
        bonusTimer *= 1000;
        j += 2;
        levelNumber2 = ((data[j] & 0xFF) << 8) +
                (data[j + 1] & 0xFF);
        j += 2;
        colorIndex = data[j++];
        // Stored 1-based. Any stored value of 3 or more picks one of the two colour sets at
        // random.
        colorIndex--;
        if (colorIndex >= 2)
            colorIndex = GameUtil.randomInt(0, 1);
        variantIndex = data[j++];
        variantIndex--;
        // variantIndex is also 1-based. A value past the end of this colour's row in levelMatrix
        // is replaced by a random valid variant.
        if (colorIndex < levelMatrix.length &&
                variantIndex >= levelMatrix[colorIndex].length) {
            variantIndex = GameUtil.randomInt(0, levelMatrix[colorIndex].length - 1);
        }

        worldIndex = nextStage();
        hintCount = 0;
        int m = 0;
        // One byte per block type follows. A positive byte counts as a hint, and any nonzero byte,
        // negative included, puts the type on the level.
        for (int n = 0; n < blockCount; n++) {
            if (data[j + n] > 0)
                hintCount++;
            if (data[j + n] != 0)
                m++;
        }
        flashes = new int[m];
        int k;
        k = 0;
        spawnWeights = new int[blockCount + 1];
        for (int n = 0; n < blockCount; n++) {
            if (data[j + n] == 0)
                continue;
            // flashes holds the 1-based ids of the block types present on the level.
            flashes[k++] = n + 1;
            if (n < fixedBlockCount) {
                // Relative spawn weights by 1-based id: fixed blocks 50, the goal tile 2, other
                // special blocks 5.
                spawnWeights[n + 1] = 50;
            } else if (n + 1 == TILE_GOAL) {
                spawnWeights[n + 1] = 2;
            } else {
                spawnWeights[n + 1] = 5;
            }
        }

        buildGrid();

        // loadLevelFlags reads the block bytes at j before j moves past them.
        loadLevelFlags(true, data, j);
        j += blockCount;
        // Cells follow row by row, one byte each, rows x cols in total.
        cellFlags = new int[rowCount2][colCount];
        for (int n = 0; n < rowCount2; n++) {
            for (int col = 0; col < colCount; col++) {
                cellFlags[n][col] = data[j++];
            }
        }

        elapsedMs = bonusTimer;
    }

    private final void loadMapImage() {

        try {
            try {
                backgroundImage2 = GameUtil.loadImage("ma");
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
        }
        if (backgroundImage2 != null &&
                mapData == null) {
            // The map strip is cut into 5 columns and 1 row. initRows and buildPingPongIndex run
            // only after mapTileW and mapTileH are set.
            mapData = sliceImage(backgroundImage2,
                    5, 1);
            mapTileW = mapData[0];
            mapTileH = mapData[1];
            initRows();
            buildPingPongIndex();
        }
    }

    private static void loadMenu() {
        // Cleared first so that a failed load leaves no stale image.
        backgroundImage = null;

        try {
            backgroundImage = GameUtil.loadOptionalImage("menu");
        } catch (Exception e) {
            return;
        } catch (OutOfMemoryError e) {
        }
    }

    private static void loadSprite() {
        // Loaded once and cached. Only OutOfMemoryError is caught.
        if (iconImage2 != null)
            return;
        try {
            iconImage2 = GameUtil.loadImage(GameUtil.resourceName(iconNames));

            return;

        } catch (OutOfMemoryError e) {
        }
    }

    private final void loadTitle(boolean title) {

        try {

            titleImage = GameUtil.loadImage(GameUtil
                    .resourceName(titleNames));

        } catch (OutOfMemoryError e) {
            titleImage = null;
        }
        if (titleImage != null) {
            if (titleImage != null && titleImage.getWidth() > SCREEN_WIDTH) {
                // Scales a too-wide title down to screen width, keeping its aspect ratio; w is the
                // new height. A 300x120 title on a 240-px screen becomes 240x96.
                int w = (titleImage.getHeight() * SCREEN_WIDTH) / titleImage.getWidth();
                titleImage = GameUtil.scaleImage(titleImage, 0, 0,
                        titleImage.getWidth(), titleImage.getHeight(),
                        SCREEN_WIDTH, w, 0, true, true);
            }

            // Without a title, the banner offset is 0.
            bannerYOffset = title ? GameUtil.roundUp(titleImage.getHeight() + panelY2) : 0;
        }
    }

    private final void setDifficulty() {

        // settings[0] picks the cell layout. 0 and any value outside 1 to 6 use the default case.
        difficultyLevel = (byte) settings[0];

        switch (difficultyLevel) {
            case 1:
                areaHeight = 20;
                cellWidth2 = 21;
                cellHeight2 = 21;
                hudOffset = 0;
                // Uses the width of "0" in the active font, so that font must be loaded before
                // this runs.
                marginRight = fonts[activeFont].measure("0");
                marginLeft = 2;
                break;
            case 2:

                areaHeight = 14;
                cellWidth2 = 16;
                cellHeight2 = 16;
                hudOffset = 0;
                marginRight = fonts[activeFont].measure("0");
                marginLeft = 1;
                break;

            case 3:
                areaHeight = 40;
                cellWidth2 = 39;
                cellHeight2 = 39;
                hudOffset = -3;
                marginRight = fonts[activeFont].measure("0");
                marginLeft = 4;
                break;
            case 4:
                areaHeight = 45;
                cellWidth2 = 45;
                cellHeight2 = 45;
                hudOffset = -4;
                marginRight = fonts[activeFont].measure("0");
                marginLeft = 5;
                break;
            case 5:
                areaHeight = 55;
                cellWidth2 = 59;
                cellHeight2 = 59;
                hudOffset = -4;
                marginRight = fonts[activeFont].measure("0");
                marginLeft = 6;
                break;

            case 6:
                areaHeight = 70;
                cellWidth2 = 96;
                cellHeight2 = 96;
                hudOffset = -4;
                marginRight = fonts[activeFont].measure("0");
                marginLeft = 6;
                break;

            default:
                areaHeight = 32;
                cellWidth2 = 29;
                cellHeight2 = 29;
                hudOffset = -2;
                marginRight = fonts[activeFont].measure("0");
                marginLeft = 3;
                break;
        }
        // resetTileStates runs only after the sizes above are set.
        resetTileStates();
    }

    private final void loadPuImages() {
        if (isInputActive())
            return;
        puImages = new Image[2];

        String str = "/pu";
        for (int i = 0; i < 2; i++) {
            try {
                puImages[i] = GameUtil.loadImage(str + i);
            } catch (OutOfMemoryError e) {
                logSmallHeap();

            }
            // Both images are required: a missing one drops the whole array.
            if (puImages[i] == null) {
                puImages = null;
                return;
            } else {
                switch (i) {
                    case 1:
                        // Image 1 is a strip of three buttons, so a 90-px strip gives 30-px
                        // buttons.
                        buttonWidth = puImages[i].getWidth() / 3;
                        buttonHeight = puImages[i].getHeight();
                        break;
                }
            }
        }
    }

    private static void loadScreenImage() {
        // Loaded once and cached.
        if (screenImage != null)
            return;

        try {
            screenImage = GameUtil.loadImage("sc0");

            return;
        } catch (OutOfMemoryError e) {
        }
    }

}
