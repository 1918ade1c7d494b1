import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that drives the title, menu and splash screens with its own polling loops. It implements
 * Runnable so the thread made in the constructor runs this object.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    public static int fadeAlpha;
    /**
     * These three tile constants are assigned in the static block as fixedBlockCount plus 1, 2 and
     * 3, so they always sit just above the fixed block range.
     */
    public static final int TILE_BLANK;
    public static final int TILE_SOLID;
    public static final int TILE_GOAL;
    public static int gridMarginX;
    public static int cellWidth5;
    public static int frameCounter;
    public static int aiMode;
    public static boolean spinEnabled;
    public static boolean fallEnabled;
    public static boolean flipped;
    public static boolean fastInput;
    public static boolean autoCompleted;
    public static byte boldFontIndex;
    public static byte colorTheme;
    public static byte activeFontCode;
    public static int levelNumber2;
    public static int hintCount;
    public static int pageIndex;
    public static int bonusTimer;
    public static int animPhase;
    public static int[][] cellFlags;
    public static int[][] cellIds;
    public static int scrollX2;
    public static int rowCount2;
    public static int colCount;
    public static int hoverRow;
    public static int originX;
    public static int originY;
    public static byte deltaOffsetIdx;
    public static byte deltaImageIdx;
    public static byte actionCode;
    public static byte deltaXIdx;
    public static byte deltaYIdx;
    public static boolean itemPlaced;
    public static boolean soundEnabled = true;
    public static boolean gameOver;
    public static boolean isRunning = true;
    public static boolean running;
    public static int[] spawnWeights;
    public static final int[] pageCodes;
    public static final int[] hintCodes;
    public static final int[] scoreCodes;
    public static final int[] keyCodes;
    public static final int[] stageCodes;
    public static final int[] menuCodes;
    public static final int[] pingPongCodes;
    public static final int[] boardCodes;
    public static final int[] nameCodes;
    public static final int[] timeCodes;
    public static final int[] buildCodes;
    public static final int[] extraCodes;
    public static String url;
    public static int bufferRows;
    public static int cellFieldCount;
    public static int blockCount;
    public static int levelSize;
    public static int frameCount;
    private static int screenWidth;
    private static int canvasHeight;
    public static int roundNumber;
    public static int itemCount;
    public static int busyFlag;
    public static final int MAX_LEVEL;
    public static int cellWidth;
    public static int barLength;
    public static int lastY;
    public static int cursorDelay;
    public static int fixedBlockCount;
    public static int lives;
    public static int pathLength;
    public static int backgroundCount;
    public static int blockLimit;
    public static int effectFields;
    public static boolean animating3;
    public static int comboLimit;
    public static int cursorCount;
    public static int lineCapacity;
    public static int explosionLimit;
    public static int selectedLine;
    public static int scrollMaxX;
    public static int scrollMaxY;
    public static int[] frameSteps;
    public static int layoutA;
    public static int layoutB;
    public static Image[] sprites;
    public static int[][] levelData;
    public static int actionCounter;
    public static int[] cellCounts;
    public static int[] lineHeights;
    public static boolean awaitingInput;
    public static boolean animating;
    public static boolean animating2;
    public static boolean introDone;
    public static boolean cheatEnabled;
    public static boolean actionDone;
    public static boolean keyHeld;
    public static boolean dirty;
    public static boolean hasFooter;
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
    public static boolean hintShown;
    public static boolean introDone2;
    public static boolean editMode;
    public static boolean loadingScreen;
    public static boolean firstRun;
    public static boolean hasNext;
    public static boolean autoPlay;
    public static boolean hasMessage;
    public static boolean active;
    public static boolean busy;
    public static boolean canEnd;
    public static boolean pressed;
    private boolean surfaceDrawn;
    public static boolean clearScreen;
    public static boolean hidden;
    private boolean pausedState;
    private boolean resumed;
    private static boolean initDone;
    public static boolean hidden2;
    public static int[][] cellData;
    public static Image[] blockImages;
    public static int introStep;
    public static int frameTick;
    public static int layerOffset;
    public static int[][] blockData;
    public static int[] blockWidths;
    public static int[] blockHeights;
    public static int[][] palette;
    public static Image[] blockBorderImages;
    public static int iconSpacing;
    public static int[] flashes;
    public static int[][] bulletStates;
    public static int failCount;
    public static int idleTicks;
    public static int bannerX;
    public static int bannerY;
    public static int itemOffset;
    public static int itemCount2;
    public static int scrollDelta;
    public static int frameCount2;
    public static int[] blockOverlayData;
    public static Image blockOverlayImage;
    public static int animTick;
    public static int blinkPhase;
    public static int blinkTimer;
    public static int listTimer;
    public static int revealOffset;
    public static int idleTicks2;
    public static int scrollOffsetY;
    public static int bannerYOffset;
    public static int tickCount;
    public static int subTickCount;
    public static int animFrame;
    public static int animTick2;
    public static int cursorFlag;
    public static int[] cooldowns;
    public static int cooldownSpan;
    public static int hintTimer;
    public static int[][] colorPalettes;
    public static int animFrame2;
    public static int animStep;
    public static int stepCount;
    public static Image[] cellImages;
    public static int cursorOffsetX;
    public static int lastPage;
    private static byte[][] commandTable;
    public static String[] itemLabels;
    public static boolean colorMode;
    private int frameCount3;
    public static int[] charSpacing;
    public static int[] charOffsets;
    public static Image[] cursorFrameImages;
    public static int[] charWidth;
    public static int colorIndex;
    public static int currentType;
    public static int typeCount;
    public static int worldIndex;
    public static int levelNumber;
    public static Image[] cursorImages;
    public static int cursorCol;
    public static int cursorSpan;
    public static int cursorRow;
    public static int cursorDir;
    public static int cursorStep;
    public static int areaHeight;
    public static boolean cursorMoved;
    public static Image scoreIcon;
    public static int scoreIconHeight;
    public static int scoreStep;
    public static int scoreLimit;
    public static int maxFrameCount;
    public static int[] expBlockData;
    public static Image[] expBlockImages;
    public static Image[] explosionImages;
    public static int explosionCount;
    public static int explosionSpan;
    public static int frameCountSmall;
    public static int[] explosionData;
    public static boolean exploding;
    public static TextFont[] fonts;
    public static Image fontImage;
    public static Font smallFont;
    private static long resumeTime;
    public Graphics bufferGraphics;
    private static boolean quitRequested;
    public static int startStage;
    public static boolean hasSave;
    public static String prefixText;
    private static int screenHeight;
    private static int bottomMargin;
    public static int[] clearedBits;
    public static long[] timestamps;
    public static int baseScore;
    public static int[] bonusValues;
    public static int baseScore2;
    public static long elapsedMs;
    public static int bonusMultiplier;
    public static int maxChain;
    public static int[] iconOffsets;
    public static Image iconImage;
    public static int iconWidth;
    public static int titleHeight;
    public static Image[] headerImages;
    public static int[] headerHeights;
    public static int[] headerWidths;
    public static int[] barLengths;
    public static int[] barHeights;
    private int heapIter;
    public static int speedDelta;
    public static int startCount;
    public static int boardCols;
    public static int boardRows;
    public static int[] itemClip;
    public static int cellHeight;
    public static int cellWidth2;
    public static int gapY;
    public static Image[] cellIcons;
    private int[][] board;
    public static int gapX;
    public static int edgeSize;
    public static int cellSpan;
    public static int[] iconCodes;
    public static int baseY;
    public static Image bulletImage;
    public static Image[] digitImages;
    public static int[] digitSpacing;
    public static int[] digitWidths;
    public static int digitHeight;
    public static int headerHeight;
    public static int commandCode;
    public static int menuCount;
    public static boolean justLoaded;
    public static int pendingAction;
    public static int[] keyHistory;
    public static boolean actionReady;
    public static boolean cancelAction;
    public int[] cheatCodes;
    public static Image[] buttonImages;
    public static int frameHeight;
    public static int frameWidth;
    public static int defaultDelay;
    public int[] stepCodes;
    public static Image[] digitImages2;
    public static int rowOffset;
    public static int rowLimit;
    public static int rowGap;
    public static int columnGap;
    public static int cellWidth3;
    public static int cellSpacing;
    public static int startX;
    public static int startY;
    public static int levelId;
    public static boolean levelLoaded;
    public static int barHeight;
    public static int memoryIter;
    public static int barFill;
    public static String levelTitle;
    public static long lastFrameTime;
    public static int barX;
    public static int barY;
    public static int barW;
    public static boolean[] levelCleared;
    public static int[] goals;
    public static boolean scrollUp;
    public static int scrollAccel;
    public static byte cheatState;
    public static boolean[] cheatUnlocked;
    public static boolean centered;
    public static int panelHeight;
    public static int[] lineOffsets;
    public static long lastKeyTime;
    public static int lineCount;
    public static boolean indented;
    public static int fontIdx;
    public static String[] menuItems;
    public static int[] lineHeightsCache;
    public static int contentHeight;
    public static int scrollOffset;
    public static int scrollFrac;
    public static int labelFontIndex;
    public static int scrollVel;
    public static int panelWidth;
    public static int viewHeight;
    public static int menuWidth;
    public static int textX;
    public static int textY;
    public static int panelX;
    public static int panelY;
    public Image logoImage;
    public static boolean[] unlocked;
    public static int maxScroll;
    public static int minScroll;
    public static int padTop;
    public static int padLeft;
    public static int padRight;
    public static int padBottom;
    public short lastKey = -1;
    private int holdSteps;
    private int[] mapData;
    private int[][][] frameParts;
    private int gridRows;
    private int gridCols;
    private int gridDepth;
    private Image backgroundImage2;
    private int frameIndex;
    private int[] frameDurations;
    private int[] spawnTimers;
    public static int worldCount;
    public static int pageCount;
    public static int worldLevels;
    public static int maxEnergy;
    public static boolean forceRedraw;
    public static Image backgroundImage;
    public static int energyStep;
    private static byte[][] gridCodes;
    public static int scrollDelta2;
    public static byte currentEffect;
    public static int[][] deltaTable;
    public static boolean demoMode;
    public static int[][] menuItems2;
    public static int menuItemCount;
    public static int menuPadding;
    public static int menuContentHeight;
    public static int menuViewHeight;
    public static int[] rowOffsets;
    private static Random rng;
    public static Image iconImage2;
    private int[] menuIcons;
    private int jumpProgress;
    private int jumpState;
    private int jumpCooldown;
    public static int currentHint;
    public static boolean needsRepaint;
    public static Image overlayImage;
    public static Image titleImage;
    private int panelY2;
    private int marginLeft;
    private int marginRight;
    public static byte difficultyLevel;
    public static byte gameState;
    public static boolean touchInit;
    public static boolean endPending;
    public static boolean needsRelayout;
    public static int pointsPerStep;
    public static Image[] buttonImages2;
    public static int buttonHeight;
    public static int buttonWidth;
    public static int buttonGap;
    public static int buttonRows;
    public static int iconMask;
    public static int[] iconCodeMap;
    public static int bestScore;
    public static int iconGap;
    public static int dialogHeight;
    public static int lineGap;
    public static int dialogTopGap;
    public static int dialogWidth;
    private int menuPos;
    public static int[] rotationAngles;
    public static boolean canResume;
    public static int spinPhase;
    public static int speedBase;
    public static int speedIndex;
    public static int spinDuration;
    public static int spinRate;
    public static int speedMode;
    public static int dialogX;
    public static int dialogY;
    public static boolean[] optionFlags;
    public String[] infoLines;
    public static Image screenImage;
    public Image bufferImage;
    public int bufferMode;
    public static int scrollDrawY;
    public static int thumbHeight;
    public static int thumbWidth;
    public static int trackHeight;
    public static int thumbX;
    public static int thumbY;
    public static int cellWidth4;
    public static int cellHeight4;
    public static int[][] cellX;
    public static int[][] cellY;
    public static int hitPadX;
    public static int hitPadY;
    public static int hitSlop;
    public static int selectedIndex;
    public static Image selectedImage;
    public static int selectLockHeight;
    public static int panelSize;
    public static Image[] pageIndicators;
    public static int selectorMaxHeight;
    public static int dotSpacing;
    public static int titleY;
    public static int barHeight2;
    public static int barWidth2;
    public static int rowOffset2;
    public static int rowShift;
    private int menuOffset;
    public static int buttonWidth2;
    public static int panelX2;
    public static int panelTop;
    public static Image animSprite;
    public static int spinCount;
    public static int spinStep;
    public static int animFrameCount;
    public static int[] animFrames;
    public static int animRepeat;
    public static int animWidth;
    public static Image[] iconArray;
    public static int gap;
    public static int itemHeight;
    public static int itemSize;
    private boolean menuVisible;
    public static int hoverIndex;
    public static int headerHeight2;
    public static int headerY;
    public static int currentCount;
    public static int scrollDir;
    public static int panelWidth2;
    public static int lockTimer;
    private static int menuShift;
    private static int menuBase;
    public static int animFrame3;
    private static long startTime;
    public static int maxRows;
    public static int scrollStart;
    public static int angle;
    public static int scrollY;
    public static int selectedOffsetY;
    public static Image arrowImage;
    public static Image arrowImageActive;
    public static int bandHeight;
    public static int bandMarginX;
    public static int bandWidth;
    public static int fxFlagA;
    public static int fxFlagB;
    public static int[] drawOrder;
    public static boolean musicActive;
    public static int volume;
    public static int netState;
    public static boolean hasSaveData;
    public static short[] borderHeights;
    public static short[] borderWidths;
    public static short[] anchorX;
    public static short[] anchorY;
    public static Image[] spriteImages;
    public static byte[] spriteFlags;
    public static short[] offsetsX;
    public static short[] offsetsY;
    public static Image[] starImages;
    public static int starCount;
    public static int starRows;
    public static int starCols;
    public static Image starExpImage;
    public static int starWidth;
    public static int starHeight;
    public static int starArea;
    public static int[] starExpPoints;
    public boolean closed;
    public static String[][] strings;
    public boolean keysReady;
    public static Thread gameThread;
    private static long timeStart;
    private static long timeNow;
    private static long timeDelta;
    public static long touchDownTime;
    public static long touchUpTime;
    private static long loopStart;
    private static long holdNow;
    private static long holdStart;
    private static long sleepStart;
    private static long memStart;
    private static long gcStart;
    private static long totalMemory;
    public int samsungFlag;
    public static int[] pathCols;
    public static int[] pathRows;
    private int dragCount;
    public static boolean inKeyHandler;
    public static int dragOffsetX;
    public static int dragOffsetY;
    public int alphaSupport;
    public static boolean needRedraw;
    public static boolean pendingBack;
    public static boolean actionPending;
    public static boolean pendingQuit;
    public static boolean dropFlag;
    public static byte[][] actionTable;
    public static boolean actionLocked;
    public static int menuTop;
    public static byte actionRow;
    public static int mapCellCount;
    public static byte actionIndex;
    public static byte actionCol;
    public static byte actionSpan;
    public static byte itemCounter;
    public static int cellSize;
    public static int itemHeight2;
    public static String[] mapNames;
    public static int mapCount;
    public static int mapWidth;
    public static int contentPad;
    public static int contentX;
    public static int mapY;
    public static int mapYStart;
    public static int menuWidth2;
    private static int canvasWidth;
    private static int centerX;
    private static int gridSize;
    public static int scrollOffset3;
    public static int scrollTarget;
    public static int dragStartY;
    public static int dragEndY;

    static {
        gameOver = true;
        itemPlaced = true;
        running = true;
        startTime = 33L;
        areaHeight = 5;
        pressed = true;
        hidden2 = false;
        startStage = 1;
        cursorMoved = false;
        url = null;
        initDone = false;
        // Both rows hold six entries. A column index used on one row must also be valid for the
        // other.
        palette = new int[][]{{0, 14763076, 16762368, 2019584, 3135998, 10617087},
                {0, 16750033, 16775221, 5167926, 3135998, 16777215}};
        pendingAction = 0;
        netState = 0;
        idleTicks2 = 0;
        hidden = false;
        keyHistory = new int[5];
        clearScreen = false;
        animating3 = false;
        needsRepaint = false;
        canResume = false;
        endPending = false;
        needsRelayout = false;
        touchInit = false;
        lastPage = -2;
        frameCount = 2;
        levelSize = 12;
        roundNumber = 4;
        colorPalettes = new int[][]{{16121833, 16052479, 15462897, 14393, 4266540, 668187, 926807, 3220513, 1906243},
                {7566195, 2121850, 748639, 6372988, 2778129, 4409996, 10499638, 9053802, 4877914}};
        hasSave = false;
        maxEnergy = 999999;
        itemCount = 4;
        blockCount = 8;
        fixedBlockCount = 5;
        cellFieldCount = 15;
        cursorCount = 2;
        bandMarginX = 1;
        comboLimit = 5;
        cooldowns = new int[2];
        menuCount = 3;
        cursorDelay = 3;
        actionCode = 0;
        deltaXIdx = 1;
        deltaYIdx = 2;
        deltaOffsetIdx = 3;
        deltaImageIdx = 4;
        effectFields = 5;
        currentEffect = 20;
        cellWidth = 9;
        worldLevels = 5;
        // Derived value: 5 * 9 = 45. It must be computed before levelCleared is sized below.
        worldCount = worldLevels * cellWidth;
        pageCount = 6;
        hasSaveData = false;
        introDone = false;
        explosionSpan = 3;
        explosionCount = 1;
        // 3 * 1 = 3 with the values just set.
        frameCountSmall = explosionSpan * explosionCount;
        scoreLimit = 5;
        scoreStep = 1;
        // 5 * 1 = 5. The two factors must be assigned above this line, or they would still be 0.
        maxFrameCount = scoreLimit * scoreStep;
        int[] spawnOrder = {1, 23, 13, 17, 5, 9};
        starHeight = 4;
        starWidth = 1;
        // 4 * 1 = 4.
        starArea = starHeight * starWidth;
        failCount = 2;
        cellSpan = 3;
        edgeSize = 1;
        bannerY = 8;
        // 12 + 8 = 20. This depends on blockCount being set first. Before that assignment the
        // static is still 0, and the result would be 12.
        MAX_LEVEL = 12 + blockCount;
        // Copies the current value, 8. Later changes to blockCount are not reflected here.
        maxChain = blockCount;
        bonusMultiplier = 1;
        gridCodes = new byte[][]{{0, -1, 5, 0, 18, 5, 12, 13, 7}, {0, 6, 3, 0, 8, 9, 4},
                {0, 5, 9, 0, 24, 25, 26, 27, 28, 29, 30, 31, 32, 4}, {0, 16, 2, 0, 14, 44}, {3, 1, 0, 1}, {3, 6, 1, 1},
                {3, 5, 2, 1}, {3, 2, 3, 1}, {2, 11, 1, 1, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30},
                {2, 2, 0, 1, 13, 14}, {3, 17, 17, 1}, {1, 4, 1}, {1, 7, 1}, {1, 8, 1}, {1, 16, 1}, {1, 33, 1},
                {3, 18, 17, 1}, {0, 46, 2, 0, 34, 35}, {1, 3, 1}, {0, 3, 2, 0, 10, 16}, {1, 18, 1},
                {2, 2, 0, 1, 17, 18}, {1, 16, 1}, {0, 16, 2, 0, 22, 24}, {3, 1, 1, 1}, {3, 19, 23, 1}, {1, 35, 1},
                {1, 39, 1}, {1, 40, 1}, {1, 15, 1}, {0, 15, 3, 0, 15, 31, 4}, {1, 31, 1}, {2, 2, 0, 1, 42, 43},
                {2, 2, 0, 1, 44, 45}, {1, 47, 1}, {1, 49, 1}, {1, 48, 1}, {2, 2, 0, 1, 50, 51}, {1, 41, 1}, {1, 32, 1},
                {0, 3, 1, 0, 4}, {1, 17, 1}, {1, 18, 1}, {1, 34, 1}, {3, 17, 0, 1}};
        commandTable = new byte[][]{{0, -1, 4, 0, 2, 22, 11, 7}, {2, 2, 0, 1, 32, 33}, {1, 0, 1}, {1, 8, 1}, {1, 8, 1}, {1, 8, 1},
                {0, 6, 2, 0, 4, 10}, {3, 6, 6, 1}, {0, 7, 2, 0, 5, 10}, {3, 7, 8, 1}, {3, 9, 0, 1}, {1, 21, 1},
                {3, 22, 13, 1}, {0, 22, 3, 0, 1, 18, 10}, {1, 23, 1}, {1, 24, 1}, {1, 25, 1}, {2, 2, 0, 1, 26, 27},
                {2, 2, 0, 1, 29, 30}, {1, 27, 1}, {2, 2, 0, 1, 28, 28}, {0, 5, 2, 0, 3, 10}, {3, 5, 21, 1}};
        active = false;
        busyFlag = 9;
        confirmed = false;
        // Takes busyFlag's value at this point, 9. It is a copy, not a link.
        startCount = busyFlag;
        speedDelta = 1;
        blockLimit = 5;
        spinStep = 1;
        spinCount = 1;
        // 1 * 1 = 1.
        animFrameCount = spinStep * spinCount;
        // One flag per index from 0 to worldCount - 1, which is 45 entries. This must follow the
        // worldCount assignment.
        levelCleared = new boolean[worldCount];
        // With fixedBlockCount = 5 these become 6, 7 and 8. Moving this block above the
        // fixedBlockCount assignment would turn them into 1, 2 and 3.
        TILE_GOAL = fixedBlockCount + 1;
        TILE_SOLID = fixedBlockCount + 2;
        TILE_BLANK = fixedBlockCount + 3;
        scrollDelta = 25;
        itemCount2 = 1;
        // 25 * 1 = 25.
        frameCount2 = scrollDelta * itemCount2;
        itemOffset = 45000;
        buttonRows = 7;
        buttonGap = 1;
        // 7 * 1 = 7.
        iconMask = buttonRows * buttonGap;
        frameTick = 6;
        introStep = 1;
        // 6 * 1 = 6.
        layerOffset = frameTick * introStep;
        bufferRows = 20;
        // Nine rows. Each row is either empty or the three values -1, 0, 1. Code reading a row has
        // to allow length 0.
        levelData = new int[][]{new int[0], {-1, 0, 1}, {-1, 0, 1}, new int[0], new int[0], new int[0], {-1, 0, 1}, new int[0],
                new int[0]};
        menuShift = 2;
        scrollY = 4;
        defaultDelay = 10;
        (new int[1])[0] = 796160768;
        // Each static final code array is assigned exactly once in this block. Java requires this
        // for a final static field declared without an initializer.
        keyCodes = new int[]{795042560};
        (new int[1])[0] = 794914304;
        (new int[1])[0] = 1836409088;
        (new int[1])[0] = 2003398144;
        scoreCodes = new int[]{795017216};
        (new int[1])[0] = 796157952;
        stageCodes = new int[]{795046446, 1886283520};
        (new int[1])[0] = 795344896;
        int[] altCodes = {795356784, 1852243968};
        extraCodes = new int[]{796161070, 1886283520};
        (new int[1])[0] = 1668638208;
        (new int[1])[0] = 1936486144;
        timeCodes = new int[]{1869766502};
        (new int[1])[0] = 1795162112;
        nameCodes = new int[]{1869742080};
        (new int[1])[0] = 1986134016;
        int[] spareCodes = {796143662, 1886283520};
        pingPongCodes = new int[]{795638272};
        buildCodes = new int[]{779120231};
        (new int[1])[0] = 1912602624;
        hintCodes = new int[]{795213824};
        (new int[1])[0] = 778727527;
        (new int[1])[0] = 778922340;
        (new int[1])[0] = 778136946;
        int[] backupCodes = {794914350, 1886283520};
        int[] mirrorCodes = {796225070, 1886283520};
        (new int[1])[0] = 1936684544;
        menuCodes = new int[]{1818588672};
        int[] longCodes = {1852142687, 1818851937, 1919156224};
        boardCodes = new int[]{1852571648};
        (new int[1])[0] = 1818652526;
        pageCodes = new int[]{1818386802};
        (new int[1])[0] = 1936680564;
        rng = new Random();
        activeFontCode = 0;
        boldFontIndex = 0;
        colorTheme = 1;
        mapCount = 5;
        layoutA = 7;
        scrollMaxX = 3947580;
        scrollMaxY = 16777215;
        selectedLine = 1;
        explosionLimit = 2;
        lineCapacity = 10;
        scrollAccel = 256;
        prefixText = "#0#";
        backgroundCount = 2;
        rowLimit = 9;
    }

    public GameScreen() {
        stepCodes = new int[]{1818492928};
        alphaSupport = -1;
        closed = true;
        bufferMode = -1;
        bufferImage = null;
        bufferGraphics = null;
        frameCount3 = 0;
        resumed = false;
        heapIter = -1;
        pausedState = false;
        keysReady = true;
        holdSteps = 5;
        spawnTimers = new int[4];
        samsungFlag = -1;
        // These are the MIDP Canvas key codes for keys 1 to 9, then star, 0 and pound.
        cheatCodes = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
        // The thread is only created here, not started. Because gameThread is static, each new
        // GameScreen replaces the previous reference.
        gameThread = new Thread(this);
        // MIDP constants: face SYSTEM (0), style PLAIN (0), size SMALL (8).
        smallFont = Font.getFont(0, 0, 8);
    }

    /**
     * Title screen loop. It polls pendingAction roughly every 50 ms while gameState stays 3. The
     * loop only ends when a called method moves gameState away from 3.
     */
    private final void runTitleLoop() {
        gameState = 3;
        handleMenuKey(3, true);
        // A second null check follows, because loadOverlay may still leave overlayImage null.
        if (overlayImage == null) {
            loadOverlay(true);
        }
        if (overlayImage == null) {
            // With no overlay image, the fade starts from 0.
            fadeAlpha = 0;
        }
        // Leaves the width of one "0" glyph on each side. Example: a 240 px canvas with an 8 px
        // digit gives 240 - 16 = 224 px of text width.
        int textWidth = canvasWidth - (fonts[boldFontIndex].stringWidth("0") << 1);
        menuItems = Utils.textLayout.wrap(strings[0][0], fonts[boldFontIndex], textWidth, true);
        endFrame();
        pendingAction = 0;
        fxFlagA = Utils.scale(bandWidth);
        while (gameState == 3) {
            try {
                tickFrame();
                // Keys are split into two groups. Both groups dispatch the code, but the first
                // turns music off afterwards and the second turns it on. Any other value is
                // ignored for this frame. 35 and 52 to 54 are the pound, 4, 5 and 6 key codes.
                switch (pendingAction) {
                    case -7:
                    case -4:
                    case 35:
                    case 54:
                        dispatchCode(pendingAction);
                        setMusicEnabled(false);
                        break;
                    case -6:
                    case -5:
                    case -3:
                    case 52:
                    case 53:
                        dispatchCode(pendingAction);
                        setMusicEnabled(true);
                        break;
                    default:
                        break;
                }
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Menu loop for gameState 8. It reuses the title layout width and wraps one of two strings,
     * picked by whether active is set.
     */
    private final void runMenuLoop() {
        listTimer = 0;
        gameState = 8;
        handleMenuKey(8, true);
        // The same margin rule as the title: canvas width minus two "0" glyph widths.
        int textWidth = canvasWidth - (fonts[boldFontIndex].stringWidth("0") << 1);
        String text;
        if (active) {
            text = strings[0][12];
        } else {
            text = strings[0][9];
        }
        menuItems = Utils.textLayout.wrap(text, fonts[boldFontIndex], textWidth, true);
        endFrame();
        pendingAction = 0;
        while (gameState == 8) {
            // Counts loop passes since entry. The value is only reset at entry (0) and on exit
            // (-1).
            listTimer++;
            tickFrame();
            // Unlike the title loop, the key handling here is outside the try, so an exception
            // from tickFrame leaves the method.
            switch (pendingAction) {
                case -7:
                case -6:
                case -5:
                case 35:
                case 53:
                    // Set to -1 and drawn with one extra tickFrame, so the last frame sees the
                    // exit marker before the state changes.
                    listTimer = -1;
                    tickFrame();
                    // Setting gameState to 0 ends the while loop. pendingAction is cleared so the
                    // same key is not handled again by the next screen.
                    gameState = 0;
                    pendingAction = 0;
                    break;
                default:
                    break;
            }
            // Only the sleep is guarded. An interrupted sleep just shortens that pause.
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Holds the splash image only while loadTitleImage runs. It is set back to null once the frame
     * has been shown.
     */
    private static Image hintImage;
    private static int hintHeight;
    private static int hintWidth;
    /**
     * Set when loading or showing the splash throws.
     */
    private static boolean loadFailed;

    // Shows the splash image, scaled down to the canvas width when it is wider.
    private final void loadTitleImage() {
        int maxWidth;
        // Moves the state to 13 before loading, so the state has already changed even if loading
        // fails.
        gameState = 13;
        try {
            Image image = Utils.loadImage(new StringBuffer().append(Utils.decode(pingPongCodes)).append(Utils.decode(buildCodes)).toString());
            maxWidth = canvasWidth;
            // Images are only shrunk, never enlarged. A narrower image keeps its own size.
            if (image.getWidth() > maxWidth) {
                // The height is scaled by the same ratio, using integer division. Example: 320x200
                // on a 240 px canvas becomes 240 x (200 * 240 / 320) = 240x150.
                image = Utils.scaleImage(image, 0, 0, image.getWidth(), image.getHeight(), maxWidth,
                        image.getHeight() * maxWidth / image.getWidth(), 0, false, true);
            }
            hintImage = image;
            hintWidth = hintImage.getWidth();
            hintHeight = hintImage.getHeight();
            // Only the recorded size is clamped, not the image. A tall image, for example 200x600
            // on a 320 px high screen, is recorded as 320 high while the bitmap keeps 600 rows.
            hintWidth = hintWidth > canvasWidth ? canvasWidth : hintWidth;
            hintHeight = hintHeight > screenHeight ? screenHeight : hintHeight;
            // The +10 and the -10 are paired, so the offset after showIntroFrame is the same as it
            // was before.
            shiftOffset(10);
            showIntroFrame();
            shiftOffset(-10);
            // Drops the reference so the splash bitmap can be collected once it has been shown.
            hintImage = null;
            // Reached only when loading and showing succeed. On failure the flow state is left
            // unchanged.
            setFlowState((byte) 0);
        } catch (Exception e) {
            NET_Lizard.reportError();
            loadFailed = true;
        }
    }
}
