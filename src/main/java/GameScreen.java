import java.util.Random;
import javax.microedition.lcdui.Display;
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
     * These three tile constants are assigned in the static block as dotColorCount plus 1, 2 and
     * 3, so they always sit just above the fixed block range.
     */
    public static final int TILE_BLANK;
    public static final int TILE_SOLID;
    public static final int TILE_COLOR_CLEAR;
    public static int gridMarginX;
    /** Height of a board cell. */
    public static int cellHeight;
    /** Width of a board cell. */
    public static int cellSize;
    /** A third of the cell width: the arm length of the drawn cursor corners. */
    public static int smallCellSize;
    public static int aiMode;
    public static boolean spinEnabled;
    public static boolean fallEnabled;
    public static boolean flipped;
    public static boolean fastInput;
    public static boolean autoCompleted;
    /** Font used for menu items. */
    public static byte boldFontIndex;
    public static byte textFontIndex;
    public static byte activeFont;
    public static int targetScore;
    public static int moveLimit;
    public static int statusDialogKind;
    public static int timeLimitMs;
    public static int goalType;
    /**
     * A nonzero cellFlags entry marks a cell that exists on the board. cellIds holds the index into
     * cellData for each cell.
     */
    public static int[][] cellFlags;
    /** Index into cellData for each row and column. */
    public static int[][] cellIds;
    public static int boardHeight;
    public static int boardRowCount;
    public static int colCount;
    public static int hoverRow;
    /** Left edge of the board. */
    public static int boardX;
    /** Top edge of the board. */
    public static int boardY;
    public static byte popupTimerIndex;
    public static byte popupColorIndex;
    public static byte popupValueIndex;
    public static byte popupXIndex;
    public static byte popupYIndex;
    public static boolean itemPlaced;
    public static boolean soundEnabled = true;
    public static boolean isRunning = true;
    public static boolean running;
    /** Spawn probability weights for block types. */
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
    public static String siteUrl;
    public static int effectSlotCount;
    /** Number of values stored per cell. */
    public static int cellFieldCount;
    /** Number of block types that may spawn. */
    public static int blockCount;
    public static int digitGlyphCount;
    public static int digitFontCount;
    private static int screenWidth;
    private static int canvasHeight;
    public static int roundNumber;
    public static int headerImageCount;
    public static int busyFlag;
    public static final int LEVEL_HEADER_SIZE;
    public static int cellsPerPage;
    public static int hintQueueLength;
    public static int starsEarned;
    public static int maxStars;
    /**
     * Number of plain dot colours: block ids 1 to dotColorCount chain, loop and match; TILE_COLOR_CLEAR,
     * TILE_SOLID and TILE_BLANK follow just above.
     */
    public static int dotColorCount;
    public static int previewCount;
    public static int pathLength;
    public static int loadingIconCount;
    public static int buttonCount;
    public static int popupFieldCount;
    public static boolean skipLevelLoad;
    public static int comboLimit;
    public static int cursorCount;
    public static int lineCapacity;
    public static int arrowSheetRows;
    public static int arrowSheetCols;
    public static int arrowColor;
    public static int arrowEdgeColor;
    public static int[] frameSteps;
    public static int arrowLength;
    public static int arrowFrameHeight;
    public static Image[] arrowImages;
    public static int[][] levelData;
    public static int arrowPressOffset;
    public static int[] hintQueue;
    public static int[] previewIndices;
    public static boolean awaitingInput;
    public static boolean animating;
    public static boolean introPending;
    public static boolean introDone;
    /** Enable cheat keys for testing. */
    public static boolean cheatEnabled;
    public static boolean chainStarted;
    public static boolean cursorVisible;
    public static boolean levelEnding;
    public static boolean endingReady;
    public static boolean dialogOpen;
    public static boolean[] dialogShown;
    public static boolean scrollable;
    public static boolean hasPrefix;
    public static boolean cellIconsLoaded;
    public static boolean loading;
    /** Whether the menu has more items than fit on screen. */
    public static boolean hasMore;
    public static boolean bonusActive;
    public static boolean exitRequested;
    public static boolean noMovesLeft;
    public static boolean reshuffling;
    /**
     * Set only while runRound rebuilds the board; startExplosion and moveCell then queue no explosion
     * or fall offsets.
     */
    public static boolean rebuildingRound;
    public static boolean resultBoxShown;
    public static boolean firstRun = true;
    public static boolean selectionCancelled;
    public static boolean autoPlay;
    public static boolean hasMessage;
    public static boolean touchEnabled;
    public static boolean busy;
    public static boolean levelWon;
    public static boolean alphaFills;
    private boolean surfaceDrawn;
    public static boolean clearScreen;
    public static boolean freshKeyPress;
    private boolean pausedState;
    private boolean resumed;
    private static boolean initDone;
    public static boolean softKeysHidden;
    /**
     * Field 0 of each cellData entry is its color, and only colors up to dotColorCount set a
     * chain's color.
     */
    public static int[][] cellData;
    /**
     * Animated block strips ("ba"/"bba" files, blockAnimCols x blockAnimRows frames) by block id; null when
     * any one fails to load.
     */
    public static Image[] blockAnimImages;
    public static int blockAnimRows;
    public static int blockAnimCols;
    public static int blockAnimFrameCount;
    public static int[][] blockAnimData;
    public static int[] blockWidths;
    public static int[] blockHeights;
    public static int[][] palette;
    public static Image[] staticBlockImages;
    public static int blockImageHeight;
    /** Block types that may be picked. */
    public static int[] levelBlockTypes;
    public static int[][] bulletStates;
    public static int dropDelayStep;
    public static int idleTicks;
    public static int softKeyBlinkTimer;
    public static int softKeyBlinkMask;
    /**
     * Countdown in milliseconds put in field 12 of each new TILE_BLANK cell; its overlay frame and
     * bar show how much is left.
     */
    public static int blankTileLifetime;
    public static int overlayRows;
    public static int overlayCols;
    public static int overlayFrameCount;
    public static int[] blockOverlayData;
    public static Image blockOverlayImage;
    public static int animTick;
    public static int blinkPhase;
    public static int blinkTimer;
    public static int listTimer;
    public static int revealOffset;
    public static int ticksSincePress;
    public static int scrollOffsetY;
    public static int bannerYOffset;
    public static int tickCount;
    public static int subTickCount;
    public static int animFrame;
    public static int starAnimTick;
    public static int cursorFlag;
    public static int[] cooldowns;
    public static int cooldownSpan;
    public static int hintTimer;
    public static int[][] backgroundColors;
    public static int animFrame2;
    public static int animStep;
    public static int stepCount;
    public static Image[] comboImages;
    public static int cursorOffsetX;
    public static int lastPage;
    private static byte[][] commandTable;
    public static String[] tipLines;
    public static boolean pauseMenuActive;
    private int frameCount3;
    public static int[] charSpacing;
    public static int[] charOffsets;
    public static Image[] digitFontImages;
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
    public static int expBlockRows;
    public static int expBlockCols;
    public static int expBlockFrameCount;
    public static int[] expBlockData;
    public static Image[] expBlockImages;
    /** Explosion images. */
    public static Image[] explosionImages;
    public static int explosionRows;
    public static int explosionCols;
    public static int explosionFrameCount;
    public static int[] explosionData;
    public static boolean exploding;
    public static TextFont[] fonts;
    public static Image fontImage;
    public static Font smallFont;
    private static long resumeTime;
    public Graphics bufferGraphics;
    private static boolean gameLoopRunning;
    public static int startStage;
    public static boolean hasSave;
    public static String scorePlaceholder;
    private static int screenHeight;
    private static int screenCenterY;
    public static int[] levelResults;
    public static long[] timestamps;
    public static int baseScore;
    public static int[] levelScores;
    public static int movesMade;
    public static long timeLeftMs;
    public static int picRows;
    public static int picCols;
    public static int[] goalIconFrames;
    public static Image goalIconImage;
    public static int goalIconWidth;
    public static int titleHeight;
    public static Image[] headerImages;
    public static int[] headerHeights;
    public static int[] headerWidths;
    public static int[] timeMinuteDigits;
    public static int[] timeSecondDigits;
    private int smallHeapStep;
    public static int iconSheetRows;
    public static int iconSheetCols;
    public static int itemGridCols;
    public static int itemGridRows;
    public static int[] itemClip;
    /**
     * Vertical gap between rows of the item icon grid, half of itemSpacingX; the icons themselves
     * are itemIconWidth by itemIconHeight, so a row pitch is itemIconHeight + itemSpacingY.
     */
    public static int itemSpacingY;
    public static int itemSpacingX;
    public static int itemIconHeight;
    public static Image[] cellIcons;
    private int[][] itemGrid;
    public static int itemIconWidth;
    public static int iconRows;
    public static int iconCols;
    public static int[] bulletFrames;
    public static int bulletHeight;
    public static Image bulletImage;
    public static Image[] labelIcons;
    public static int[] labelIconWidths;
    public static int digitHeight;
    public static int hintBoxHeight;
    public static int resultChoice;
    public static int resultButtonCount;
    public static boolean cursorHidden;
    /** Pending action code. */
    public static int pendingAction;
    /** Last entered cheat keys. */
    public static int[] keyHistory;
    public static boolean keyHandled;
    public static boolean keyReleasedEarly;
    /** Keycodes for cheat input. */
    public int[] cheatCodes;
    public static Image[] buttonImages;
    public static int frameHeight;
    public static int frameWidth;
    public static int signalSound;
    public int[] logoData;
    public static Image[] loadingIcons;
    public static int loadingRowHeight;
    public static int loadingIconsPerRow;
    public static int loadingIconGap;
    public static int loadingIconHeight;
    public static int loadingIconWidth;
    public static int cellSpacing;
    public static int loadingRowX;
    public static int loadingRowY;
    public static int levelId;
    public static boolean loadScreenPending;
    public static int barHeight;
    public static int loadProgress;
    public static int barFill;
    public static String loadingText;
    public static long lastFrameTime;
    public static int barX;
    public static int barY;
    public static int barW;
    public static boolean[] levelPlayed;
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
    public static String[] textLines;
    public static int[] lineHeightsCache;
    public static int contentHeight;
    /**
     * Scroll position of the text screens in 8.8 fixed point (256 = one pixel), moved by scrollVel,
     * scrollAccel and drags; touch coordinates are offset by touchScrollY, not by this.
     */
    public static int scrollOffset;
    public static int dragScroll;
    public static int labelLift;
    public static int scrollVel;
    public static int panelWidth;
    public static int viewHeight;
    public static int textAreaWidth;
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
    public short logoStep = -1;
    private int pingPongSize;
    private int[] mapData;
    private int[][][] frameParts;
    private int gridRows;
    private int gridCols;
    private int gridDepth;
    private Image mapImage;
    private int frameIndex;
    private int[] pingPongFrames;
    private int[] spawnTimers;
    public static int levelSlotCount;
    public static int pageCount;
    public static int levelSlotPages;
    public static int maxScore;
    public static boolean mainMenuActive;
    public static Image backgroundImage;
    public static int energyStep;
    private static byte[][] titleMenuTable;
    public static int menuDragOffset;
    public static byte popupLifetime;
    /**
     * Popup slots, with fields addressed by the popup*Index bytes.
     */
    public static int[][] scorePopups;
    public static boolean inBackground;
    public static int[][] levelGoals;
    public static int goalCount;
    public static int menuPadding;
    public static int openGoalsWidth;
    public static int goalRowWidth;
    public static int[] pageThresholds;
    private static Random rng;
    public static Image menuBandImage;
    private int[] hintBlockTypes;
    private int labelRise;
    private int labelRiseState;
    private int labelHoldTicks;
    public static int currentHint;
    public static boolean needsRepaint;
    public static Image overlayImage;
    public static Image titleImage;
    private int bannerTop;
    private int marginLeft;
    private int marginRight;
    public static byte sizeProfile;
    public static byte gameState;
    public static boolean touchInProgress;
    // Scroll of the touch point; the text screens scroll with scrollOffset.
    public static int touchScrollY;
    public static boolean endPending;
    public static boolean needsRelayout;
    public static int pointsPerStep = 10;
    public static int buttonHeight;
    public static int buttonWidth;
    public static int blockFrameRows;
    public static int blockFrameCols;
    public static int blockFrameCount;
    public static int[] blockFrames;
    public static int bestScore;
    public static int resultRowGap;
    public static int dialogHeight;
    public static int lineGap;
    public static int dialogPadding;
    public static int dialogWidth;
    private int menuPos;
    public static int[] starDelays;
    public static boolean canResume;
    public static int swingCount;
    public static int swingAmplitude;
    public static int swingAngle;
    public static int swingLimit;
    public static int swingRate;
    public static int swingMode;
    public static int swingOffsetX;
    public static int swingOffsetY;
    public static boolean[] optionFlags;
    public String[] infoLines;
    public static Image scrollThumbImage;
    public Image bufferImage;
    public int bufferMode;
    public static int scrollDrawY;
    public static int thumbHeight;
    public static int thumbWidth;
    public static int trackHeight;
    public static int thumbX;
    public static int thumbY;
    public static int levelButtonWidth;
    public static int levelButtonHeight;
    public static int[][] levelButtonX;
    public static int[][] levelButtonY;
    public static int hitPadX;
    public static int hitPadY;
    public static int hitSlop;
    public static int selectLockHeight;
    public static int selectorMaxHeight;
    public static int pageDotWidth;
    public static int titleY;
    public static int barWidth2;
    public static int rowShift;
    public static Image starCountSprite;
    public static int starSpriteRows;
    public static int starSpriteCols;
    public static int starFrameCount;
    public static int[] starCountFrames;
    public static int animRepeat;
    public static int starCountWidth;
    public static Image[] badgeImages;
    public static int badgeGap;
    public static int badgeHeight;
    public static int badgeWidth;
    private boolean menuVisible;
    public static int hoverIndex;
    public static int starCount;
    public static int scrollDir;
    public static int pageSlideWidth;
    public static int pageSlideRemaining;
    private static int continueSlot;
    private static int menuBase;
    public static int starSlideOffset;
    private static long sleepMillis;
    public static int maxRows;
    public static int scrollStart;
    public static int angle;
    public static int angleStep;
    public static int selectedOffsetY;
    public static Image softKeyImage;
    public static Image softKeyPressedImage;
    public static int softKeyHeight;
    public static int softKeyMargin;
    public static int softKeyWidth;
    public static int softKeySlideX;
    public static int softKeySlideY;
    public static int[] drawOrder;
    public static boolean musicActive;
    public static int volume;
    public static int netState;
    public static boolean hasSaveData;
    public static short[] frameHeights;
    public static short[] frameWidths;
    public static short[] frameSheetX;
    public static short[] frameSheetY;
    public static Image[] spriteImages;
    public static byte[] spriteFlags;
    public static short[] offsetsX;
    public static short[] offsetsY;
    public static Image[] starImages;
    public static int starRows;
    public static int starCols;
    public static Image starExpImage;
    public static int starWidth;
    public static int starHeight;
    public static int starArea;
    public static int[] starExpFrameInfo;
    public boolean notRunning;
    /** Text table read from the text resource at start-up, indexed strings[group][line]. */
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
    /**
     * isSamsungCorby treats a negative value as not yet tested and then stores 0 or 1.
     */
    public int samsungFlag;
    public static int[] pathCols;
    public static int[] pathRows;
    private int dragCount;
    public static boolean panKeyHeld;
    public static int viewPanX;
    public static int viewPanY;
    /**
     * checkAlphaSupport treats a negative value as not yet tested and then stores 0 or 1.
     */
    public int alphaSupport;
    public static boolean mediumPulsePending;
    public static boolean pendingBack;
    public static boolean shortPulsePending;
    public static boolean longPulsePending;
    public static boolean dropFlag;
    /**
     * Menu rows by id (an entry id past the last row is returned as an action). Byte 0 is the kind
     * (0 menu, 2 option, 3 link to the menu in byte 2). A menu keeps its entry count in byte 2, the
     * remembered entry in byte 3 and its entry ids from index 4. Option items keep the option count
     * in byte 1, the current option in byte 2 and the option labels from index 4.
     */
    public static byte[][] actionTable;
    public static boolean pauseMenuMode;
    public static int menuListHeight;
    /** First visible menu item. */
    public static byte firstVisibleEntry;
    public static int menuAreaHeight;
    public static byte currentMenu;
    public static byte selectedEntry;
    public static byte visibleEntryCount;
    public static byte itemCounter;
    public static int menuItemHeight;
    public static String[] menuLabels;
    public static int mapCount;
    public static int menuBoxWidth;
    public static int menuHalfWidth;
    public static int menuLeft;
    public static int menuTopY;
    public static int menuAreaTop;
    public static int menuPanelWidth;
    private static int centerX;
    private static int gridSize;
    public static int scrollOffset3;
    public static int scrollTarget;
    public static int touchY;
    public static int touchDownY;
    /**
     * Holds the splash image only while showIntroImage runs. It is set back to null once the frame
     * has been shown.
     */
    private static Image titleSplash;
    private static int titleSplashHeight;
    private static int titleSplashWidth;
    /**
     * Ends the game thread: set when the text table or the splash fails to load and when quit is
     * chosen in the title or pause menu; run() leaves its menu loop once it is set.
     */
    private static boolean stopRequested;
    public static boolean cheatMode;
    public static boolean debugLog;
    public static boolean firstLaunch;
    public static boolean repaintPending;
    public static byte difficulty;
    public static byte skinIndex;
    public static int levelTime;
    public static int boardMargin;
    public static boolean menuActive;
    public static boolean pointerSupported;
    public static boolean recordsEnabled;
    public static final int[] SPRITE_PATH;
    public static final int[] SPRITE_EXT;
    public static boolean gameFrozen;
    public static boolean recordSaved;
    public static boolean chainActive;
    public static boolean messagePending;
    public static boolean backgroundMusic;
    public static boolean splashDone;
    public static boolean askName;
    public static Image[] tileImages;
    public static int[] pageOffsets;
    public static int[][] effects;
    public static int effectCount;
    public static int backgroundColor;
    public static int highlightColor;
    public static int inputDelay;
    private int recordTick;
    public static boolean effectsDisabled;
    public static int loadTotal;
    public static boolean messageShown;
    public static int levelCount;
    public static int currentPage;
    public static boolean recordBeaten;
    private static long splashNow;
    private static long splashStart;
    public static boolean showLocked;
    public static boolean vibrationOn = true;
    public static boolean simpleSoundMenu;
	public static int smallCellHeight;
	public static int boardWidth;
	public static int[] arrowSlices;
	public static int digitWidth;
	public static int digitSpacing;
	public static int[] charHeights;
	public static int variantIndex;
	public static int cursorX;
	public static int cursorY;
	public static Image backdropImage;
	public static int starStep;
	public static int starExpFrameCount;
    public static int counter;
    public static int step;
    public static boolean visible;
    public static boolean ready;
    public static boolean locked;
    public static int mode;
    private boolean showStarRow;
    private int[][][] gridCells;
    private int menuItemWidth;
    private static long lastTickTime;
    public static int cellX2;
    public static int cellY2;
    public static int touchX;
    public static int missCount;
    public static int touchDownX;
    public static boolean dirtyFlag;
    public static boolean optionFlag = true;
    public static Image[] scoreIcons;
    private int lineThickness;
    public static boolean selecting;
    public static boolean solved;
    public static boolean shuffled;
    public static boolean previewShown;
    public static byte titleFont;
    public static int moveCount;
    public static int bestMoveCount;
    public static byte boardPhase;
    public static boolean musicAvailable;
    public static boolean soundAvailable = true;
    public static boolean muted;
    public static int[] scoreTable;
    public static String statusText;
    public static int selectedLevel;
    public static int unlockedLevels;
    public static int currentPicture;
    public static int menuSelection;
    private static int musicTrackCount;
    private static int soundTrackCount;
    public static int scrollLimit;
    public static int highlightIndex;
    public static Image[] pieceImages;
    public static int[] pieceOrder;
    public static boolean animationsOff;
    public static boolean resultsShown;
    /**
     * Set while initGame loads a level; logSmallHeap and memoryRanOut act only while it is set.
     */
    private boolean levelLoading;
    private boolean smallHeapActive;
    public static int speedStep;
    public static int pauseCounter;
    public static int messageHeight;
    public static int messageWidth;
    public static int colorStep;
    public static boolean previewEnabled;
    public static Image probeImage;
    public static long[] levelTimeLimits;
    public static int timeTextWidth;
    public static int resultMode;
    public static int resultLineCount;
    public static int resultExtraHeight;
    public static int resultEntryHeight;
    private int tileHeight;
    private int tileWidth;
    public static boolean isHidden;
    public static byte introState;
    public static int timeTier;
    public static int resultRowSpacing;
    public static int totalScore;
    public static Image[] resultIcons;
    public static int resultIconGap;
    public static int resultIconHeight;
    public static boolean keysEnabled;
    public static byte phase;
    public static byte subPhase;
    public static byte levelPhase;
    public static boolean paused;
    public static int layerCount;
    public static boolean autoScroll;
    public static int screenMargin;
    public static boolean fullRedraw;
    public static int turnCount;
    public static int[][] cellStates;
    public static int boardTop;
    public static final int[] iconNames;
    public static final int[] titleNames;
    public static int hudTop;
    public static int boardLeft;
    public static int boardRight;
    public static int boardBottom;
    public static boolean boardDirty;
    public static int arrowX;
    public static int arrowY;
    public static int arrowFrame;
    public static int[][] arrowPaths;
    public static int[] pathX;
    public static int[] pathY;
    public static boolean recordsLoaded;
    public static boolean soundLoaded;
    public static boolean timersRunning;
    public static boolean confirmShown;
    public static boolean pauseShown;
    public static int heapWarnings;
    public static int comboHeight;
    public static int comboWidth;
    public static int comboGlyphGap;
    public static int[] digitHeights;
    public static boolean touchReleased;
    public static Image[] puImages;
    public static Image bannerImage;
    public static short[] settings;
    public static byte offsetIndex;
    public static final int[] iconImagePrefix;
    public static final int[] spriteTableName;
    public static final int[] backgroundName;
    public static final int[] textTableName;
    public static int dialogCount = 4;
    public static int[] iconIndices;
    public static boolean tilesMoving;
    public static boolean blinkPaused;
    public static boolean hintVisible;
    public static boolean transitionActive;
    public static boolean levelSelectReady;
    public static boolean menuOpen;
    public static boolean saveRequested;
    public static boolean boardFrozen;
    public static boolean resumeRequested;
    public static boolean tutorialActive;
    public static int moveDivisor = 4;
    public static int blinkFrame;
    public static int frameTicks;
    public static boolean suspended;
    public static boolean compactLayout;
    public static boolean boardLocked;
    public static int iconRowWidth;
    public static int maxTextWidth;
    private int rowSpacing;
    private int gridMargin;
    public static int minHeaderHeight;
    public static boolean[] unlockFlags;
    public static int verticalGap;
    public static Image lockImage;
    public static int lockHeight;
    public static int pageDotAreaHeight;
    public static Image[] pageDotImages;
    public static int pageDotHeight;
    public static int pageDotY;
    public static int gridHeight;
    public static int gridPadding;
    public static int gridTop;
    public static int gridBottomMargin;
    private int gridHeaderHeight;
    public static int gridWidth;
    public static int gridX;
    public static int gridY;
    public static int starFrameHeight;
    private boolean wideScreen;
    /** Horizontal padding around menu item text. */
    public static int textPadding;
    public static int starExpRows;
    public static int starExpCols;
    private static boolean memoryLogged;
    private static long freeMemoryBefore;
    public static int itemSpacing;
   public static boolean fastMode;
   public static int bobRadius;
   private static long updateMillis;
   private static long renderMillis;
    public static int stageIndex;
    public static boolean allStagesCheat;
    public static boolean levelFinished;
    public static boolean gamePaused;
    public static boolean initAllStages;
    public static int stageScore;
    public static int[][] stageGrid;
    public static byte cellState;
    public static byte cellColor;
    public static byte cellShape;
    public static byte cellFlag;
    public static byte cellMode;
    public static boolean vibrationAvailable = true;
    public static boolean extraMenuEnabled;
    public static int[] stageSizes;
    public static final int[] helpTable;
    public static int timerValue;
    public static int animDelay;
    public static boolean menuAnimating;
    public static int selectionIndex;
    public static int[] bestScores;
    public static boolean helpScreenActive;
    public static boolean endDialogActive;
    public static boolean redrawPending;
    public static boolean confirmSelected;
    public static boolean musicOn;
    public static boolean overlayActive;
    public static boolean alternateControls;
    public static boolean alphaSupported;
    public static boolean cheatUsed;
    public static int[][] cellLinks;
    public static int[] rowWidths;
    public static int[] columnHeights;
    public static int[][] cellOffsets;
    public static Image[] iconImages;
    public static boolean serviceEnabled;
    public static boolean landscape;
    public static int textWidth;
    public static Image splashImage;
    public static Image logoHeader;
    public String[] wrappedLines;
    private static int conSlot;
    private static int optSlot;
    public static int retryCount;
    public static boolean hintsEnabled;
    private static long frameMillis;
    private static long fadeStart;
    private static long renderStart;
    private static long renderEnd;
    private static long tickStart;
    public static byte startMode;
    public static int level;
    /** Whether touch coordinates are shifted by the view pan (viewPanX, viewPanY). */
    public static boolean touchOffsetEnabled;
    public static byte menuFont;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int menuIndex;
    /** Whether the screen is currently touched. */
    public static boolean touchPressed;
    public static Image[] effectImages;
    public static boolean keyInputActive;
    public static boolean reportVisible;
    public static int levelScore;
    public static int levelMoves;
    public static int comboCount;
    public static int bonusCount;
    public static int movesLeft;
    public static int[] typeCounts;
    public static Image boardImage;
    public static int footerHeight;
    public static boolean muteSpecialSound;
    public static int soundCount = 10;
    public static boolean fullReload;
    public static boolean touchCancelled;
    public static boolean touchActive;
    public static Image[] menuImages;
    public static boolean tapPending;
    public static int[] cellMarks;
    public static int startupStage;

    static {
        pointerSupported = true;
        itemPlaced = true;
        running = true;
        sleepMillis = 33L;
        areaHeight = 5;
        alphaFills = true;
        softKeysHidden = false;
        startStage = 1;
        cursorMoved = false;
        siteUrl = null;
        initDone = false;
        // Both rows hold six entries. A column index used on one row must also be valid for the
        // other.
        palette = new int[][]{{0, 14763076, 16762368, 2019584, 3135998, 10617087},
                {0, 16750033, 16775221, 5167926, 3135998, 16777215}};
        pendingAction = 0;
        netState = 0;
        ticksSincePress = 0;
        freshKeyPress = false;
        keyHistory = new int[5];
        clearScreen = false;
        skipLevelLoad = false;
        needsRepaint = false;
        canResume = false;
        endPending = false;
        needsRelayout = false;
        touchInProgress = false;
        comboGlyphGap = -2;
        digitFontCount = 2;
        digitGlyphCount = 12;
        roundNumber = 4;
        backgroundColors = new int[][]{{16121833, 16052479, 15462897, 14393, 4266540, 668187, 926807, 3220513, 1906243},
                {7566195, 2121850, 748639, 6372988, 2778129, 4409996, 10499638, 9053802, 4877914}};
        hasSave = false;
        maxScore = 999999;
        headerImageCount = 4;
        blockCount = 8;
        dotColorCount = 5;
        cellFieldCount = 15;
        cursorCount = 2;
        softKeyMargin = 1;
        comboLimit = 5;
        cooldowns = new int[2];
        resultButtonCount = 3;
        maxStars = 3;
        popupValueIndex = 0;
        popupXIndex = 1;
        popupYIndex = 2;
        popupTimerIndex = 3;
        popupColorIndex = 4;
        popupFieldCount = 5;
        popupLifetime = 20;
        cellsPerPage = 9;
        levelSlotPages = 5;
        // Derived value: 5 * 9 = 45. It must be computed before levelPlayed is sized below.
        levelSlotCount = levelSlotPages * cellsPerPage;
        pageCount = 6;
        hasSaveData = false;
        introDone = false;
        explosionCols = 3;
        explosionRows = 1;
        // 3 * 1 = 3 with the values just set.
        explosionFrameCount = explosionCols * explosionRows;
        expBlockCols = 5;
        expBlockRows = 1;
        // 5 * 1 = 5. The two factors must be assigned above this line, or they would still be 0.
        expBlockFrameCount = expBlockCols * expBlockRows;
        int[] spawnOrder = {1, 23, 13, 17, 5, 9};
        starExpCols = 4;
        starExpRows = 1;
        // 4 * 1 = 4.
        starExpFrameCount = starExpCols * starExpRows;
        dropDelayStep = 2;
        iconCols = 3;
        iconRows = 1;
        softKeyBlinkMask = 8;
        // 12 + 8 = 20. This depends on blockCount being set first. Before that assignment the
        // static is still 0, and the result would be 12.
        LEVEL_HEADER_SIZE = 12 + blockCount;
        // Copies the current value, 8. Later changes to blockCount are not reflected here.
        picCols = blockCount;
        picRows = 1;
        titleMenuTable = new byte[][]{{0, -1, 5, 0, 18, 5, 12, 13, 7}, {0, 6, 3, 0, 8, 9, 4},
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
        touchEnabled = false;
        busyFlag = 9;
        cellIconsLoaded = false;
        // Takes busyFlag's value at this point, 9. It is a copy, not a link.
        iconSheetCols = busyFlag;
        iconSheetRows = 1;
        buttonCount = 5;
        starSpriteCols = 1;
        starSpriteRows = 1;
        // 1 * 1 = 1.
        starFrameCount = starSpriteCols * starSpriteRows;
        // One flag per index from 0 to levelSlotCount - 1, which is 45 entries. This must follow the
        // levelSlotCount assignment.
        levelPlayed = new boolean[levelSlotCount];
        // With dotColorCount = 5 these become 6, 7 and 8. Moving this block above the
        // dotColorCount assignment would turn them into 1, 2 and 3.
        TILE_COLOR_CLEAR = dotColorCount + 1;
        TILE_SOLID = dotColorCount + 2;
        TILE_BLANK = dotColorCount + 3;
        overlayCols = 25;
        overlayRows = 1;
        // 25 * 1 = 25.
        overlayFrameCount = overlayCols * overlayRows;
        blankTileLifetime = 45000;
        blockFrameCols = 7;
        blockFrameRows = 1;
        // 7 * 1 = 7.
        blockFrameCount = blockFrameCols * blockFrameRows;
        blockAnimCols = 6;
        blockAnimRows = 1;
        // 6 * 1 = 6.
        blockAnimFrameCount = blockAnimCols * blockAnimRows;
        effectSlotCount = 20;
        // Nine rows. Each row is either empty or the three values -1, 0, 1. Code reading a row has
        // to allow length 0.
        levelData = new int[][]{new int[0], {-1, 0, 1}, {-1, 0, 1}, new int[0], new int[0], new int[0], {-1, 0, 1}, new int[0],
                new int[0]};
        continueSlot = 2;
        angleStep = 4;
        signalSound = 10;
        SPRITE_PATH = new int[]{796160768};
        // Each static final code array is assigned exactly once in this block. Java requires this
        // for a final static field declared without an initializer.
        keyCodes = new int[]{795042560};
        SPRITE_EXT = new int[]{794914304};
        iconNames = new int[]{1836409088};
        titleNames = new int[]{2003398144};
        scoreCodes = new int[]{795017216};
        iconImagePrefix = new int[]{796157952};
        stageCodes = new int[]{795046446, 1886283520};
        spriteTableName = new int[]{795344896};
        int[] altCodes = {795356784, 1852243968};
        extraCodes = new int[]{796161070, 1886283520};
        textTableName = new int[]{1668638208};
        helpTable = new int[]{1936486144};
        timeCodes = new int[]{1869766502};
        (new int[1])[0] = 1795162112;
        nameCodes = new int[]{1869742080};
        (new int[1])[0] = 1986134016;
        backgroundName = new int[]{796143662, 1886283520};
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
        activeFont = 0;
        boldFontIndex = 0;
        textFontIndex = 1;
        mapCount = 5;
        arrowLength = 7;
        arrowColor = 3947580;
        arrowEdgeColor = 16777215;
        arrowSheetCols = 1;
        arrowSheetRows = 2;
        lineCapacity = 10;
        scrollAccel = 256;
        scorePlaceholder = "#0#";
        loadingIconCount = 2;
        loadingIconsPerRow = 9;
    }

    public GameScreen() {
        logoData = new int[]{1818492928};
        alphaSupport = -1;
        notRunning = true;
        bufferMode = -1;
        bufferImage = null;
        bufferGraphics = null;
        frameCount3 = 0;
        resumed = false;
        smallHeapStep = -1;
        pausedState = false;
        keysReady = true;
        pingPongSize = 5;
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
     * Sound prompt loop ("Turn the sound on?", strings[0][0]). It polls pendingAction roughly every
     * 50 ms while gameState stays 3. A yes or no key calls setMusicEnabled, which sets gameState to
     * 0 and so ends the loop.
     */
    private final void runSoundPrompt() {
        gameState = 3;
        loadImageSet(3, true);
        // A second null check follows, because loadBackground may still leave overlayImage null.
        if (overlayImage == null) {
            loadBackground(true);
        }
        if (overlayImage == null) {
            // With no overlay image, the fade starts from 0.
            fadeAlpha = 0;
        }
        // Leaves the width of one "0" glyph on each side. Example: a 240 px canvas with an 8 px
        // digit gives 240 - 16 = 224 px of text width.
        int textWidth = screenWidth - (fonts[boldFontIndex].stringWidth("0") << 1);
        textLines = GameUtil.loader.wrap(strings[0][0], fonts[boldFontIndex], textWidth, true);
        endFrame();
        pendingAction = 0;
        softKeySlideX = GameUtil.toFixed(softKeyWidth);
        while (gameState == 3) {
            try {
                refreshScreen();
                // Keys are split into two groups. Both flash their soft key through
                // pauseForCooldown; then the first group (-7, -4, '#', '6') turns sound off and the
                // second (-6, -5, -3, '4', '5') turns it on. Any other value is ignored for this
                // frame. 35 and 52 to 54 are the pound, 4, 5 and 6 key codes.
                switch (pendingAction) {
                    case -7:
                    case -4:
                    case 35:
                    case 54:
                        pauseForCooldown(pendingAction);
                        setMusicEnabled(false);
                        break;
                    case -6:
                    case -5:
                    case -3:
                    case 52:
                    case 53:
                        pauseForCooldown(pendingAction);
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
     * Never called. "Press any key" screen in gameState 8: it wraps strings[0][12] ("Press a key to
     * go on") when touchEnabled is set, else strings[0][9] ("Press any key"), and blinks it until
     * an exit or confirm key.
     */
    private final void runPressKeyScreen() {
        listTimer = 0;
        gameState = 8;
        loadImageSet(8, true);
        // The same margin rule as the title: canvas width minus two "0" glyph widths.
        int textWidth = screenWidth - (fonts[boldFontIndex].stringWidth("0") << 1);
        String text;
        if (touchEnabled) {
            text = strings[0][12];
        } else {
            text = strings[0][9];
        }
        textLines = GameUtil.loader.wrap(text, fonts[boldFontIndex], textWidth, true);
        endFrame();
        pendingAction = 0;
        while (gameState == 8) {
            // Counts loop passes since entry. The value is only reset at entry (0) and on exit
            // (-1).
            listTimer++;
            refreshScreen();
            // Unlike the title loop, the key handling here is outside the try, so an exception
            // from refreshScreen leaves the method.
            switch (pendingAction) {
                case -7:
                case -6:
                case -5:
                case 35:
                case 53:
                    // Set to -1 and drawn with one extra refreshScreen, so the last frame sees the
                    // exit marker before the state changes.
                    listTimer = -1;
                    refreshScreen();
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

    // Shows the splash image, scaled down to the canvas width when it is wider.
    private final void showIntroImage() {
        // Moves the state to 13 before loading, so the state has already changed even if loading
        // fails.
        gameState = 13;
        try {
            Image image = GameUtil.loadImage(new StringBuffer().append(GameUtil.decode(pingPongCodes)).append(GameUtil.decode(buildCodes)).toString());
            // Images are only shrunk, never enlarged. A narrower image keeps its own size.
            if (image.getWidth() > screenWidth) {
                // The height is scaled by the same ratio, using integer division. Example: 320x200
                // on a 240 px canvas becomes 240 x (200 * 240 / 320) = 240x150.
                image = GameUtil.scaleImage(image, 0, 0, image.getWidth(), image.getHeight(), screenWidth,
                        image.getHeight() * screenWidth / image.getWidth(), 0, false, true);
            }
            titleSplash = image;
            titleSplashWidth = titleSplash.getWidth();
            titleSplashHeight = titleSplash.getHeight();
            // Only the recorded size is clamped, not the image. A tall image, for example 200x600
            // on a 320 px high screen, is recorded as 320 high while the bitmap keeps 600 rows.
            titleSplashWidth = titleSplashWidth > screenWidth ? screenWidth : titleSplashWidth;
            titleSplashHeight = titleSplashHeight > screenHeight ? screenHeight : titleSplashHeight;
            // The splash fades in (+10), runs its animation and fades out again (-10), each fade
            // from fully covered to clear or back.
            fadeScreen(10);
            runIntroAnim();
            fadeScreen(-10);
            // Drops the reference so the splash bitmap can be collected once it has been shown.
            titleSplash = null;
            // Reached only when loading and showing succeed. On failure the flow state is left
            // unchanged.
            saveState((byte) 0);
        } catch (Exception e) {
            NET_Lizard.abort();
            stopRequested = true;
        }
    }

    /**
     * Runs its own frame loop until an exit or confirm key, and gameState is restored on return.
     * levelNumber is split into page and item: with cellsPerPage 9, level 20 becomes page 2, item 2.
     * A level beyond the last page leaves currentPage and hoverIndex unchanged by this loop.
     */
    private void selectLevel() {
        byte savedState = gameState;
        loadLevelSelect();
        int index = levelNumber;
        for (int page = 0; page < pageCount; page++) {
            if (index < cellsPerPage) {
                currentPage = page;
                hoverIndex = index;
                break;
            }
            index -= cellsPerPage;
        }
        layoutLockedPageText();
        inputDelay = 5;
        starSlideOffset = GameUtil.toFixed(screenHeight >> 2);
        boolean selecting = true;
        pendingAction = 0;
        long lastTime = System.currentTimeMillis();
        while (selecting) {
            // Any exception in a frame, including an interrupted sleep, is swallowed and the loop
            // carries on.
            try {
                long now;
                long elapsed = (now = System.currentTimeMillis()) - lastTime;
                lastTime = now;
                // While pageSlideRemaining is positive, confirm keys are ignored. It drops by screenWidth /
                // 8 per frame, at least 1, so a 240-pixel-wide screen takes 30 off each frame.
                if (pageSlideRemaining > 0) {
                    int step;
                    if ((step = screenWidth >> 3) < 1) {
                        step = 1;
                    }
                    pageSlideRemaining -= step;
                }
                if (inputDelay > 0) {
                    inputDelay--;
                }
                starSlideOffset = GameUtil.approach(starSlideOffset, 2, 0);
                stepGrid((int) elapsed);
                refreshScreen();
                int previousPage = currentPage;
                // Each handled key clears pendingAction so it acts once, while unrecognised keys stay in
                // place. Digit keys use their character codes: 50, 52, 54 and 56 are '2', '4', '6'
                // and '8', 53 is '5', 42 is '*' and 35 is '#'.
                switch (pendingAction) {
                    case -7:
                    case 35:
                        pauseForCooldown(pendingAction);
                        selectionCancelled = true;
                        selecting = false;
                        pendingAction = 0;
                        break;
                    case -6:
                    case -5:
                    case 42:
                    case 53:
                        if (pageSlideRemaining > 0) {
                            pendingAction = 0;
                            break;
                        }
                        // pages stay locked until enough stars are collected
                        if (starCount < pageThresholds[currentPage] && !cheatMode) {
                            showLocked = true;
                            pendingAction = 0;
                            break;
                        }
                        playEvent(9);
                        pauseForCooldown(pendingAction);
                        selectionCancelled = false;
                        selecting = false;
                        pendingAction = 0;
                        break;
                    case -4:
                    case 54:
                        moveSelection(1, 0);
                        pendingAction = 0;
                        break;
                    case -3:
                    case 52:
                        moveSelection(-1, 0);
                        pendingAction = 0;
                        break;
                    case -2:
                    case 56:
                        moveSelection(0, 1);
                        pendingAction = 0;
                        break;
                    case -1:
                    case 50:
                        moveSelection(0, -1);
                        pendingAction = 0;
                        break;
                    default:
                        break;
                }
                if (previousPage != currentPage) {
                    layoutLockedPageText();
                }
                Thread.sleep(sleepMillis);
            } catch (Exception e) {}
        }
        clearMenuImages();
        // exitToMenu runs only for the exit keys, and only after clearMenuImages.
        if (selectionCancelled) {
            exitToMenu();
        }
        gameState = savedState;
    }

    /**
     * Returns false at once when the logo fails to load. Otherwise it shows the logo for at least
     * one second, repainting and updating every 50 ms, and leaves gameState at 4.
     */
    private final boolean showSplash() {
        gameState = 4;
        loadBackground(true);
        loadImageSet(4, true);
        loadLogo(10);
        if (logoImage != null) {
            splashStart = System.currentTimeMillis();
            do {
                refreshScreen();
                slideBanner();
                splashNow = System.currentTimeMillis();
                try {
                    Thread.sleep(50L);
                } catch (Exception e) {}
            } while (splashNow - splashStart < 1000L);
            return true;
        }
        return false;
    }

    /**
     * pointerSupported can only be cleared here, never set. A device found without pointer events
     * therefore stays off.
     */
    private final void updatePointerMode() {
        if (pointerSupported) {
            pointerSupported = hasPointerEvents();
        }
        touchEnabled = pointerSupported;
    }

    /**
     * Volume here is all or nothing, 100 or 0, and gameState is reset to 0 as well.
     */
    private static void setMusicEnabled(boolean enabled) {
        musicActive = enabled;
        if (enabled) {
            volume = 100;
        } else {
            volume = 0;
        }
        applySoundSetting(volume);
        gameState = 0;
    }

    /**
     * Drops a stone or timed tile off the bottom of the board: copies tile into the first effects
     * slot whose field 0 is 0, lowers the goal count for its type (reduceGoal) and plays the
     * sound. If every slot is taken no drop is animated, but the goal count is still lowered and
     * the sound still played. Then the caller's array is zeroed, which takes the tile off the
     * board; with effectsDisabled only this zeroing happens. Nothing at all happens when effects is
     * null or the game is frozen.
     */
    private final void dropTileOffBoard(int[] tile) {
        if (effects == null) {
            return;
        }
        if (gameFrozen) {
            return;
        }
        if (!effectsDisabled) {
            int slot = 0;
            while (slot < effects.length) {
                if (effects[slot][0] != 0) {
                    slot++;
                    continue;
                }
                System.arraycopy(tile, 0, effects[slot], 0, tile.length);
                // Field 3 always ends at screenHeight + 2 * cellHeight, whatever it started at.
                // With screenHeight 320, cellHeight 20 and field 3 at 100, distance is 260 and
                // field 3 becomes 360. Field 5, the fixed-point y offset, is lowered by that same
                // distance, so the tile is first drawn where it was and slides down as
                // updateEffects brings field 5 back to 0.
                int distance = screenHeight - effects[slot][3] + (cellHeight << 1);
                effects[slot][3] += distance;
                effects[slot][5] -= GameUtil.toFixed(distance);
                break;
            }
            reduceGoal(tile[0], 1);
            playEvent(6);
        }
        for (int k = tile.length - 1; k >= 0; k--) {
            tile[k] = 0;
        }
    }

    /**
     * Each cell after the first is worth pointsPerStep. Cells past the 10th earn one extra
     * pointsPerStep, cells past the 15th two more, and cells past the 20th two more again. With
     * pointsPerStep 10, length 5 gives 40, length 12 gives 110 + 20 = 130, and length 22 gives 210
     * + 120 + 140 + 40 = 510.
     */
    private static int chainPoints(int length) {
        int points = pointsPerStep * (length - 1);
        if (length > 10) {
            points += (length - 10) * pointsPerStep;
        }
        if (length > 15) {
            points += (length - 15) * (pointsPerStep << 1);
        }
        if (length > 20) {
            points += (length - 20) * (pointsPerStep << 1);
        }
        return points;
    }

    /**
     * Menu arrays hold four header bytes, then item ids from index 4, and byte 2 is incremented
     * for the added entry. An id already present returns the same array. Otherwise a new array is
     * returned, so callers must store the result.
     */
    private static byte[] insertMenuItem(byte[] menu, int item, int[] after) {
        for (int k = 4; k < menu.length; k++) {
            if (menu[k] == item) {
                return menu;
            }
        }
        // The item goes after the last entry matching any id in after. When after[0] is -1, or no
        // id matches, it goes first, at index 4.
        int position = 4;
        if (after[0] != -1) {
            for (int a = 0; a < after.length; a++) {
                for (int k = 4; k < menu.length; k++) {
                    if (menu[k] == after[a] && position < k + 1) {
                        position = k + 1;
                    }
                }
            }
        }
        byte[] result = new byte[menu.length + 1];
        System.arraycopy(menu, 0, result, 0, position);
        result[2]++;
        result[position] = (byte) item;
        System.arraycopy(menu, position, result, position + 1, menu.length - position);
        return result;
    }

    /**
     * Popups use 50 slots created on first use. A slot counts as free while its value field is 0,
     * so a popup of value 0 leaves its slot free. When all slots are busy the popup is dropped.
     */
    private static void addPopup(int value, int color, int col, int row, int spanCols, int spanRows) {
        if (scorePopups == null) {
            scorePopups = new int[50][popupFieldCount];
        }
        int x = col * cellSize + (cellSize >> 1);
        int y = row * cellHeight + (cellHeight >> 1);
        // With a span, the popup centres on the spanCols cells that end just before col. For
        // example, cellSize 16, col 5 and spanCols 3 give 2 * 16 + 24 = 56, the middle of columns
        // 2 to 4. Without a span, col 5 gives 88.
        if (spanCols != 0) {
            x = (col - spanCols) * cellSize + (spanCols * cellSize >> 1);
        }
        if (spanRows != 0) {
            y = (row - spanRows) * cellHeight + (spanRows * cellHeight >> 1);
        }
        for (int k = scorePopups.length - 1; k >= 0; k--) {
            if (scorePopups[k][popupValueIndex] == 0) {
                scorePopups[k][popupValueIndex] = value;
                scorePopups[k][popupColorIndex] = color;
                scorePopups[k][popupXIndex] = boardX + x;
                scorePopups[k][popupYIndex] = boardY + y;
                scorePopups[k][popupTimerIndex] = popupLifetime;
                return;
            }
        }
    }

    /**
     * Clamped at maxScore only, so negative points can still lower the score.
     */
    private static void addScore(int points) {
        baseScore += points;
        if (baseScore > maxScore) {
            baseScore = maxScore;
        }
    }

    /**
     * The first cell sets currentType only when its color is at most dotColorCount. Later cells must
     * match currentType exactly.
     */
    private final boolean selectCell(int col, int row) {
        if (!canSelect(col, row)) {
            return false;
        }
        int tile = cellIds[row][col];
        if (pathLength == 0) {
            if (cellData[tile][0] <= dotColorCount) {
                currentType = cellData[tile][0];
            }
        } else if (currentType != cellData[tile][0]) {
            return false;
        }
        setBlockFrame(cellData[tile], 4);
        for (int k = 0; k < pathLength; k++) {
            if (pathCols[k] == col && pathRows[k] == row) {
                if (k == pathLength - 2) {
                    // stepping back onto the previous cell undoes the last step
                    pathLength = k + 1;
                } else {
                    // the path closed a loop
                    chainActive = false;
                    // This runs before clearColor, which resets pathLength to 0. The loop is the
                    // path from the repeated cell k to the end.
                    captureEnclosed(k, pathLength);
                    clearColor(currentType);
                    playEvent(0);
                }
                return true;
            }
        }
        // pathCols and pathRows need room for one more entry than the current pathLength.
        pathCols[pathLength] = col;
        pathRows[pathLength] = row;
        pathLength++;
        return true;
    }

    /**
     * unlockFlags marks ids already pending, so a repeated id is ignored.
     */
    private static void queueHint(int hint) {
        if (unlockFlags[hint]) {
            return;
        }
        unlockFlags[hint] = true;
        if (hintQueue == null) {
            hintQueue = new int[1];
        }
        hintQueue[hintQueueLength++] = hint;
    }

    /**
     * Colors above dotColorCount never match. Bounds come from the cellIds row lengths, and cellFlags
     * is not consulted.
     */
    private static boolean hasNeighborOfColor(int col, int row, int color) {
        if (color > dotColorCount) {
            return false;
        }
        int[][] directions = {{-1, 0}, {0, -1}, {1, 0}, {0, 1}};
        for (int d = 0; d < directions.length; d++) {
            int nextCol = col + directions[d][0];
            int nextRow = row + directions[d][1];
            if (nextCol >= 0 && nextRow >= 0 && nextRow < cellIds.length && nextCol < cellIds[nextRow].length) {
                int tile = cellIds[nextRow][nextCol];
                if (cellData[tile][0] == color) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds the lowest masked-in cell of the column, so the column must have at least one. A
     * captured or solid bottom tile blocks the whole column.
     */
    private static boolean canSelect(int col, int row) {
        int bottom;
        for (bottom = boardRowCount - 1; bottom >= 0 && cellFlags[bottom][col] == 0; bottom--) {}
        int tile = cellIds[bottom][col];
        if (cellData[tile][0] != TILE_BLANK && cellData[tile][0] != TILE_SOLID) {
            // Every masked-in cell from the bottom up to row needs a nonzero color and fields 4 to
            // 7 all 0, or the cell cannot be selected.
            for (; bottom >= row; bottom--) {
                if (cellFlags[bottom][col] != 0) {
                    int cellTile = cellIds[bottom][col];
                    int[] data;
                    if ((data = cellData[cellTile])[0] == 0 || data[4] != 0 || data[5] != 0 || data[6] != 0 || data[7] != 0) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only option items (type 2) with a nonzero byte 3 react. Byte 1 is the option count and byte
     * 2 the current option. Returns true for the volume, sound, vibration and music options
     * handled below. Other options still cycle but return false.
     */
    private final boolean changeMenuOption(boolean increase, int keyCode) {
        boolean changed = false;
        // Remembers the highlighted entry in byte 3 of the current menu.
        actionTable[currentMenu][3] = selectedEntry;
        byte item = actionTable[currentMenu][selectedEntry + 4];
        switch (actionTable[item][0]) {
            case 2:
                {
                    if (actionTable[item][3] == 0) {
                        break;
                    }
                    int oldVolume = volume;
                    // Item 8 acts as a volume slider, moving in steps of 10 clamped to 0..100
                    // while byte 2 moves one step within its range. Pressing '5' (53) when a step
                    // up would pass 100 wraps the volume to 0.
                    if (item == 8 && !simpleSoundMenu) {
                        if (increase) {
                            if (actionTable[item][2] == 0) {
                                loadSound();
                            }
                            if (actionTable[item][2] < actionTable[item][1] - 1) {
                                actionTable[item][2]++;
                            }
                            volume += 10;
                            if (volume > 100) {
                                if (keyCode == 53) {
                                    volume = 0;
                                    actionTable[item][2] = 0;
                                } else {
                                    volume = 100;
                                }
                            }
                        } else {
                            if (actionTable[item][2] > 0) {
                                actionTable[item][2]--;
                            }
                            volume -= 10;
                            if (volume < 0) {
                                volume = 0;
                            }
                        }
                        applySoundSetting(volume);
                        // Music starts only on the change from 0 to a positive volume and stops
                        // only on the change to 0, so repeated steps do not restart it.
                        if (oldVolume == 0 && volume > 0) {
                            musicActive = true;
                            if (SoundPlayer.player == null) {
                                loadSound();
                            }
                            if (mainMenuActive) {
                                startSound();
                            }
                        }
                        if (oldVolume != 0 && volume == 0) {
                            musicActive = false;
                            stopSounds();
                        }
                        return true;
                    }
                    // Other options cycle from 0 to byte 1 - 1, then wrap to 0.
                    if (actionTable[item][2] < actionTable[item][1] - 1) {
                        actionTable[item][2]++;
                    } else {
                        actionTable[item][2] = 0;
                    }
                    // For items 1, 9 and 18 option 0 means on; for item 33 option 0 means off.
                    if (item == 1 && simpleSoundMenu) {
                        changed = true;
                        if (actionTable[item][2] == 0) {
                            musicActive = true;
                            if (SoundPlayer.player == null) {
                                loadSound();
                            }
                        } else {
                            musicActive = false;
                        }
                    }
                    if (item == 9 && mainMenuActive || item == 18 && pauseMenuActive) {
                        changed = true;
                        if (actionTable[item][2] == 0) {
                            vibrationOn = true;
                            vibrate();
                        } else {
                            vibrationOn = false;
                        }
                    }
                    if (item == 33 && mainMenuActive) {
                        changed = true;
                        if (actionTable[item][2] == 0) {
                            musicOn = false;
                            stopSounds();
                            break;
                        }
                        musicOn = true;
                        startSound();
                    }
                    break;
                }
            default:
                break;
        }
        return changed;
    }

    /**
     * Captures every cell with a color up to dotColorCount lying inside the loop formed by path entries
     * start to end - 1. A loop of fewer than 3 cells encloses nothing. Only the bounding box of
     * the loop is scanned, and the loop cells themselves are never captured.
     */
    private final void captureEnclosed(int start, int end) {
        int length;
        if ((length = end - start) < 3) {
            return;
        }
        int minCol = -1;
        int maxCol = -1;
        int minRow = -1;
        int maxRow = -1;
        for (int k = 0; k < length; k++) {
            if (minCol < 0 || minCol > pathCols[start + k]) {
                minCol = pathCols[start + k];
            }
            if (maxCol < 0 || maxCol < pathCols[start + k]) {
                maxCol = pathCols[start + k];
            }
            if (minRow < 0 || minRow > pathRows[start + k]) {
                minRow = pathRows[start + k];
            }
            if (maxRow < 0 || maxRow < pathRows[start + k]) {
                maxRow = pathRows[start + k];
            }
        }
        int[] loopCols = new int[length];
        System.arraycopy(pathCols, start, loopCols, 0, length);
        int[] loopRows = new int[length];
        System.arraycopy(pathRows, start, loopRows, 0, length);
        for (int row = minRow; row <= maxRow; row++) {
            for (int col = minCol; col <= maxCol; col++) {
                if (cellFlags[row][col] != 0) {
                    boolean onPath = false;
                    for (int k = 0; k < length; k++) {
                        if (loopCols[k] == col && loopRows[k] == row) {
                            onPath = true;
                            break;
                        }
                    }
                    if (!onPath) {
                        int tile = cellIds[row][col];
                        if (cellData[tile][0] <= dotColorCount && isInsidePolygon(col, row, loopCols, loopRows, length)) {
                            startExplosion(col, row, cellData[tile][0]);
                            // Marking the tile TILE_BLANK lets removeIfCaptured remove it
                            // later.
                            cellData[tile][0] = TILE_BLANK;
                        }
                    }
                }
            }
        }
    }

    // a cheat code is the last five keys: '#', then 2, 7, 8 or 9 right after it, any two keys, then
    // '5'
    private static boolean checkCheatCode() {
        if (!cheatEnabled) {
            return false;
        }
        cheatState = 0;
        for (int k = 0; k < keyHistory.length; k++) {
            switch (k) {
                case 0:
                    if (keyHistory[k] == 35) {
                        cheatState = 1;
                    }
                    break;
                case 1:
                case 2:
                case 3:
                    if (cheatState == 1) {
                        switch (keyHistory[k]) {
                            case 50:
                                cheatState = 10;
                                break;
                            case 55:
                                cheatState = 11;
                                break;
                            case 56:
                                cheatState = 12;
                                break;
                            case 57:
                                cheatState = 13;
                                break;
                            default:
                                cheatState = 0;
                                break;
                        }
                    }
                    break;
                case 4:
                    if (cheatState >= 10 && keyHistory[k] == 53) {
                        cheatUnlocked[cheatState - 10] = true;
                        cheatState = 0;
                        System.out.println("cheat activate");
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Win conditions are tested before the time and move limits, so reaching the goal on the last
     * move still counts as a win. A timeLimitMs or moveLimit of 0 disables that limit. levelWon is
     * set as a side effect.
     */
    private static boolean isLevelOver() {
        if (goalType == 2 && baseScore >= targetScore) {
            levelWon = true;
            return true;
        }
        if (goalType == 1 && allGoalsCollected()) {
            levelWon = true;
            return true;
        }
        if (timeLimitMs > 0 && timeLeftMs <= 0L) {
            levelWon = false;
            return true;
        }
        if (moveLimit > 0 && movesMade >= moveLimit) {
            levelWon = false;
            return true;
        }
        return false;
    }

    /**
     * Acts only after a win, and only on every third call as counted by recordTick. A new best is
     * saved first. Then the name dialog is polled until RecordDialog.state leaves 1, which blocks
     * the calling thread.
     */
    private final void checkRecord() {
        if (!levelWon) {
            return;
        }
        if (!recordsEnabled) {
            return;
        }
        recordTick++;
        if (recordTick % 3 != 0) {
            return;
        }
        int total = totalLevelScore();
        if (bestScore < total) {
            bestScore = total;
            saveBestScore();
            if (askName) {
                do {
                    updateRecordDialog();
                } while (RecordDialog.state == 1);
            }
            GameUtil.save("NLDOTS_rec");
        }
    }

    /**
     * Any wildcard tile means a move exists. Otherwise a move exists when two orthogonally
     * adjacent masked-in cells share a color up to dotColorCount.
     */
    private static boolean hasMoves() {
        int[][] directions = {{-1, 0}, {0, -1}, {1, 0}, {0, 1}};
        for (int row = 0; row < boardRowCount; row++) {
            for (int col = 0; col < colCount; col++) {
                if (cellFlags[row][col] != 0) {
                    int tile = cellIds[row][col];
                    int color;
                    if ((color = cellData[tile][0]) == TILE_COLOR_CLEAR) {
                        return true;
                    }
                    if (color <= dotColorCount) {
                        for (int d = directions.length - 1; d >= 0; d--) {
                            int nextCol = col + directions[d][0];
                            int nextRow = row + directions[d][1];
                            if (nextCol >= 0 && nextRow >= 0 && nextCol < colCount && nextRow < boardRowCount && cellFlags[nextRow][nextCol] != 0) {
                                int neighbor = cellIds[nextRow][nextCol];
                                if (color == cellData[neighbor][0]) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    // clips the rectangle to the given area and sets that clip; false if nothing is left or the
    // rectangle lies wholly off screen (it is not clipped to the screen)
    private static boolean clipRect(Graphics graphics, int x, int y, int width, int height, int areaX, int areaY, int areaWidth, int areaHeight) {
        if (x < screenWidth && y < screenHeight && x + width >= 0 && y + height >= 0) {
            if (x < areaX) {
                width -= areaX - x;
                x = areaX;
            }
            if (y < areaY) {
                height -= areaY - y;
                y = areaY;
            }
            if (x + width > areaX + areaWidth) {
                width = areaX + areaWidth - x;
            }
            if (y + height > areaY + areaHeight) {
                height = areaY + areaHeight - y;
            }
            if (width > 0 && height > 0) {
                graphics.setClip(x, y, width, height);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Walks left from the cursor, wrapping to the last column. After colCount steps it moves up
     * a row, wrapping to the bottom, and it stops at the first masked-in cell. The board must have
     * at least one such cell, or this does not return.
     */
    private static void moveCursorToCell() {
        int steps = 0;
        while (cellFlags[cursorRow][cursorCol] == 0) {
            if (steps >= colCount) {
                cursorRow--;
                if (cursorRow < 0) {
                    cursorRow = boardRowCount - 1;
                }
                steps = 0;
            }
            cursorCol--;
            if (cursorCol < 0) {
                cursorCol = colCount - 1;
            }
            steps++;
        }
    }

    // compares two characters, optionally ignoring case for Latin and Cyrillic letters
    private static boolean charsMatch(char first, char second, boolean ignoreCase) {
        if (first == second) {
            return true;
        }
        if (ignoreCase) {
            if (first >= 'A' && first <= 'Z' && second >= 'a' && second <= 'z' && first - 65 == second - 97) {
                return true;
            }
            if (first >= 'a' && first <= 'z' && second >= 'A' && second <= 'Z' && first - 97 == second - 65) {
                return true;
            }
            if (first >= '\u0410' && first <= '\u042f' && second >= '\u0430' && second <= '\u044f' && first - 1040 == second - 1072) {
                return true;
            }
            if (first >= '\u0430' && first <= '\u044f' && second >= '\u0410' && second <= '\u042f' && first - 1072 == second - 1040) {
                return true;
            }
        }
        return false;
    }

    /**
     * Font 1 reuses glyph data "0" with its own image "1". If font 1 fails to load, textFontIndex
     * falls back to 0.
     */
    private static void loadFonts() {
        fonts = new TextFont[2];
        for (int k = 0; k < 2; k++) {
            int dataIndex = k;
            switch (k) {
                case 1:
                    dataIndex = 0;
                    break;
                default:
                    break;
            }
            fonts[k] = TextFont.load(Integer.toString(k), Integer.toString(dataIndex));
            if (fonts == null || fonts[k].glyphData == null || fonts[k].glyphImage == null) {
                switch (k) {
                    case 1:
                        textFontIndex = 0;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static void startLoadingBar(int steps, int x, int y, int width, int height, String text) {
        loadTotal = steps;
        loadProgress = 0;
        barFill = 0;
        loadingText = text;
        barX = x;
        barY = y;
        barW = width;
        barHeight = height;
        loadScreenPending = true;
        loadProgress = 0;
        startMessage();
    }

    // returns frame width, frame height, columns and rows of a sprite sheet
    public static int[] getFrameInfo(Image image, int columns, int rows) {
        if (image != null && columns >= 1 && rows >= 1) {
            int[] info;
            (info = new int[4])[0] = image.getWidth() / columns;
            info[1] = image.getHeight() / rows;
            info[2] = columns;
            info[3] = rows;
            return info;
        }
        return null;
    }

    /**
     * Unlike loadSprite, this refuses to load once memoryRanOut reports a small heap, and on
     * OutOfMemoryError it records the small heap through logSmallHeap and returns false; it frees
     * no memory. Returns whether the image is now present. index must be below 20, the slot count.
     */
    private final boolean tryLoadSprite(int unused, int index) {
        if (memoryRanOut()) {
            return false;
        }
        if (spriteImages == null) {
            spriteImages = new Image[20];
        }
        String prefix = GameUtil.decode(SPRITE_PATH);
        try {
            spriteImages[index] = GameUtil.loadImage(new StringBuffer().append(prefix).append(index).append(GameUtil.decode(SPRITE_EXT)).toString());
            if (debugLog) {
                System.out.println(new StringBuffer().append("spr_f_").append(index).toString());
            }
        } catch (OutOfMemoryError e) {
            logSmallHeap();
            return false;
        }
        if (spriteImages[index] != null) {
            return true;
        }
        return false;
    }

    /**
     * Catching Exception does not catch OutOfMemoryError, which is an Error and propagates to the
     * caller.
     */
    private static void loadSprite(int index) {
        if (spriteImages == null) {
            spriteImages = new Image[20];
        }
        String prefix = GameUtil.decode(SPRITE_PATH);
        try {
            spriteImages[index] = GameUtil.loadImage(new StringBuffer().append(prefix).append(index).append(GameUtil.decode(SPRITE_EXT)).toString());
            if (debugLog) {
                System.out.println(new StringBuffer().append("spr_n_").append(index).toString());
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Removes the last occurrence of item from index 4 on and decrements byte 2. Returns the same
     * array when item is absent, otherwise a new one that callers must store.
     */
    private static byte[] removeMenuItem(byte[] menu, int item) {
        int position = -1;
        for (int k = 4; k < menu.length; k++) {
            if (menu[k] == item) {
                position = k;
            }
        }
        if (position == -1) {
            return menu;
        }
        byte[] result = new byte[menu.length - 1];
        System.arraycopy(menu, 0, result, 0, position);
        result[2]--;
        System.arraycopy(menu, position + 1, result, position, result.length - position);
        return result;
    }

    /**
     * There is no sleep when target is already past. An interrupt ends the wait early without
     * error.
     */
    private static void sleepUntil(long target, long now) {
        if (now < target) {
            try {
                Thread.sleep(target - now);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Removes every masked-in tile of this color on the whole board, not only those on the path,
     * and scores by that count. Color 0 is ignored. This ends the chain: pathLength goes to 0 and
     * one move is counted toward moveLimit.
     */
    private static void clearColor(int color) {
        if (color == 0) {
            return;
        }
        int count = 0;
        for (int row = 0; row < boardRowCount; row++) {
            for (int col = 0; col < colCount; col++) {
                if (cellFlags[row][col] != 0) {
                    int tile = cellIds[row][col];
                    if (cellData[tile][0] == color) {
                        releaseTile(col, row);
                        count++;
                    }
                }
            }
        }
        reduceGoal(color, count);
        int points;
        addScore(points = chainPoints(count));
        // The popup is placed at the cursor cell.
        addPopup(points, color, cursorCol, cursorRow, 0, 0);
        pathLength = 0;
        movesMade++;
    }

    private static void removeIfCaptured(int col, int row) {
        int tile = cellIds[row][col];
        if (cellData[tile][0] != TILE_BLANK) {
            return;
        }
        releaseTile(col, row);
    }

    /**
     * levelResults, levelScores and levelPlayed must each hold at least levelCount entries.
     */
    private static void resetProgress() {
        bestScore = 0;
        for (int k = 0; k < levelCount; k++) {
            levelScores[k] = 0;
            levelResults[k] = 0;
            levelPlayed[k] = false;
        }
        recordBeaten = false;
        recordSaved = false;
    }

	private static void clearSavedGame() {
		GameUtil.deleteStore("NLDOTS_con");
		GameUtil.deleteStore("NLDOTS_rec");
		// The stores are removed before the level is reset, and mode 0 is set only after input has
		// been cleared.
		resetLevelNumber();
		resetArrowKeys();
		titleMenuTable[0] = removeMenuItem(titleMenuTable[0], 11);
		saveState((byte) 0);
		storeResults();
	}

	private final void finishChain() {
		// Releases every tile on the current path and records it as one move.
		if (pathLength > 1) {
			int lastCol = 0;
			int lastRow = 0;
			for (int i = 0; i < pathLength; i++) {
				// After the loop, lastCol and lastRow hold the final path tile, which is where the
				// effect spawns.
				lastCol = pathCols[i];
				lastRow = pathRows[i];
				releaseTile(lastCol, lastRow);
			}
			reduceGoal(currentType, pathLength);
			int points;
			// The points are computed once and used for both the score and the popup, so they
			// always match.
			addScore(points = chainPoints(pathLength));
			addPopup(points, currentType, lastCol, lastRow, 0, 0);
			movesMade++;
			playEvent(0);
		}
		pathLength = 0;
	}

	private static void releaseTile(int col, int row) {
		int idx = cellIds[row][col];
		if (cellData[idx][0] > 0) {
			// place the queued type and move it into slot 1
			int color = cellData[idx][0];
			startExplosion(col, row, color);
			cellData[idx][1] = color;
			// Clearing slot 0 makes a second release of the same cell a no-op.
			cellData[idx][0] = 0;
		}
	}

	private static void releaseUnusedFonts() {
		// Fonts other than the active one drop their glyph images, so the active font stays
		// usable.
		if (boldFontIndex != activeFont) {
			fonts[boldFontIndex].glyphImage = null;
		}
		if (textFontIndex != activeFont) {
			fonts[textFontIndex].glyphImage = null;
		}
	}

	private static void releaseLevelData() {
		hasMessage = false;
		scorePopups = null;
		cellIds = null;
		cellFlags = null;
		cellData = null;
		staticBlockImages = null;
		blockAnimImages = null;
		drawOrder = null;
		comboImages = null;
		backdropImage = null;
		explosionImages = null;
		expBlockImages = null;
		cursorImages = null;
		buttonImages = null;
		digitFontImages = null;
		starImages = null;
		scoreIcon = null;
		headerImages = null;
		starExpImage = null;
		labelIcons = null;
		goalIconImage = null;
		blockOverlayImage = null;
	}

	private static void clearTexts() {
		textLines = null;
		cheatUnlocked = null;
	}

	private static void endLoadingBar() {
		loadingText = null;
		loadProgress = 0;
		loadTotal = 0;
		loadScreenPending = true;
		loadingIcons = null;
	}

	private static void clearMenuImages() {
		pageDotImages = null;
		badgeImages = null;
		starCountSprite = null;
		buttonImages = null;
		digitFontImages = null;
		lockImage = null;
		labelIcons = null;
	}

	private static void releaseCells() {
		for (int row = 0; row < boardRowCount; row++) {
			for (int col = 0; col < colCount; col++) {
				if (cellFlags[row][col] != 0) {
					releaseTile(col, row);
				}
			}
		}
	}

	private final void paintSoundPrompt(Graphics graphics) {
		drawPanel(graphics, 0, 0, screenWidth, screenHeight, 0x1D1643);
		int lineH;
		int pad;
		// pad is half the line height, and totalH = pad + count * (lineH + pad). With lineH 16 and
		// three items, totalH = 8 + 3*24 = 80.
		int totalH = pad = (lineH = fonts[boldFontIndex].getHeight()) >> 1;
		int count = textLines.length;
		for (int i = 0; i < count; i++) {
			totalH += lineH + pad;
		}
		int top = (screenHeight >> 1) - (totalH >> 1);
		fillRectClipped(graphics, 0, top, screenWidth, totalH, 0, 192);
		// The first line is vertically centered one pad below the band top.
		int y = top + (pad + (lineH >> 1));
		for (int i = 0; i < count; i++) {
			fonts[boldFontIndex].drawString(graphics, textLines[i], screenWidth >> 1, y, 3);
			y += lineH + pad;
		}
		// A tap anywhere on screen queues action 53.
		if (isTapGesture(0, 0, screenWidth, screenHeight)) {
			pendingAction = 53;
			mediumPulsePending = true;
		}
		paintSoftKeys(graphics, 0, 4);
	}

	private static void paintScrollArrow(Graphics graphics, int side, int x, int y,
			int outlineColor, int innerColor, boolean blink, int size) {
		// side: 0=up 1=down 2=left 3=right
		if (blink && (animTick & 15) > 8) {
			switch (side) {
				case 0:
					y -= 2;
					break;
				case 1:
					y += 2;
					break;
				case 2:
					x -= 2;
					break;
				case 3:
					x += 2;
					break;
			}
		}
		int spriteIndex = 0;
		// arrowPressOffset is consumed here. It applies once, only to the up arrow when negative or
		// the down arrow when positive, and it switches to sprite 1.
		if (arrowPressOffset != 0) {
			if ((arrowPressOffset < 0 && side == 0) || (arrowPressOffset > 0 && side == 1)) {
				y += arrowPressOffset;
				arrowPressOffset = 0;
				spriteIndex = 1;
			}
		}
		if (arrowImages != null && arrowImages[spriteIndex] == null) {
			spriteIndex = 0;
		}
		// Only the up and down sides have sprites. Left and right always use the line fallback
		// below.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (arrowImages != null) {
			switch (side) {
				case 0:
					if (arrowImages[spriteIndex] != null) {
						drawClippedImage(graphics, arrowImages[spriteIndex], arrowSlices, 0, x, y, 33);
						return;
					}
					break;
				case 1:
					if (arrowImages[spriteIndex] != null) {
						drawClippedImage(graphics, arrowImages[spriteIndex], arrowSlices, 1, x, y, 17);
						return;
					}
					break;
				default:
					break;
			}
		}
		// fallback: arrow built from line segments
		int ax = 0, ay = 0, bx = 0, by = 0;
		// Each pass draws an outlineColor line, then an innerColor line on the same row, one pixel
		// shorter at each end. For the up arrow with size 8, the first line spans -4..4 at row 0.
		// Later passes span -3..3 at row -1 with -2..2 as the second line, and so on. The arrow
		// ends once a line has shrunk to a single point.
		int d = size;
		while (d > 0) {
			switch (side) {
				case 0:
					bx = -(ax = -(d >> 1));
					// (len - d) >> 1, because subtraction binds tighter than the shift.
					ay = by = -(size - d >> 1);
					break;
				case 1:
					bx = -(ax = -(d >> 1));
					ay = by = (size - d >> 1);
					break;
				case 2:
					ax = bx = -(size - d >> 1);
					by = -(ay = -(d >> 1));
					break;
				case 3:
					ax = bx = (size - d >> 1);
					by = -(ay = -(d >> 1));
					break;
				default:
					break;
			}
			graphics.setColor(outlineColor);
			graphics.drawLine(x + ax, y + ay, x + bx, y + by);
			// The widest line is drawn only once, with no inner line paired to it.
			if (d == size) {
				d -= 2;
				continue;
			}
			switch (side) {
				case 0:
				case 1:
					if (ax == 0) {
						return;
					}
					ax++;
					bx--;
					break;
				case 2:
				case 3:
					if (ay == 0) {
						return;
					}
					ay++;
					by--;
					break;
				default:
					break;
			}
			graphics.setColor(innerColor);
			graphics.drawLine(x + ax, y + ay, x + bx, y + by);
			d -= 2;
		}
	}

	private static void paintSprites(Graphics graphics) {
		if (drawOrder == null) {
			return;
		}
		int count = drawOrder.length;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < count; i++) {
			int index = drawOrder[i];
			int[] entity;
			int x = (entity = cellData[index])[2] + GameUtil.fromFixed(entity[4]);
			paintEntity(graphics, entity, x, entity[3] + GameUtil.fromFixed(entity[5]));
		}
		// paintEntity leaves the board clip set after drawing an overlay, so the full-screen clip
		// is restored for later painting.
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void paintObjects(Graphics graphics) {
		if (bulletStates == null) {
			return;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < bulletStates.length; i++) {
			// Slots whose first field is 0 are inactive and are skipped.
			if (bulletStates[i][0] != 0) {
				int[] bullet;
				int x = (bullet = bulletStates[i])[2] + GameUtil.fromFixed(bullet[4]);
				paintEntity(graphics, bullet, x, bullet[3] + GameUtil.fromFixed(bullet[5]));
			}
		}
	}

	private static void paintBlock(Graphics graphics, int kind, int[] entity, int x, int y) {
		if (kind == 0 || staticBlockImages == null) {
			return;
		}
		if (kind == TILE_BLANK && entity[10] == 0) {
			if (blockOverlayImage != null) {
				drawClippedImage(graphics, blockOverlayImage, blockOverlayData, entity[13], x, y,
						3);
			} else {
				int color = isLightBackground() ? 0x6D7DC6 : 0xFFFFFF;
				// Fallback bar: one eighth of the cell height, ending at the vertical center. With
				// cellHeight 32, barH is 4 and barY is y + 12. Its filled width comes from
				// entity[14].
				int barH = cellHeight >> 3;
				int barY = y + (cellHeight >> 1) - barH;
				int barW = cellSize - 2;
				int barX = x - (barW >> 1);
				graphics.setColor(0);
				graphics.fillRect(barX, barY, barW, barH);
				graphics.setColor(color);
				graphics.fillRect(barX, barY, entity[14], barH);
			}
		}
		// The animated block frame is used only while the entity has no pixel offset in [4] or
		// [5]. Frame = blockAnimFrameCount - entity[10].
		if (entity[10] > 0 && entity[4] == 0 && entity[5] == 0 && blockAnimImages != null
				&& blockAnimImages[kind] != null) {
			int frame = blockAnimFrameCount - entity[10];
			drawClippedImage(graphics, blockAnimImages[kind], blockAnimData[kind], frame, x, y,
					3);
			return;
		}
		if (kind == TILE_COLOR_CLEAR) {
			drawClippedImage(graphics, staticBlockImages[kind], blockFrames, entity[11], x,
					y, 3);
			return;
		}
		graphics.drawImage(staticBlockImages[kind], x, y, 3);
	}

	private static void paintEntity(Graphics graphics, int[] entity, int x, int y) {
		paintBlock(graphics, entity[0], entity, x, y);
		if (entity[7] > 0) {
			int spriteId = entity[9];
			// entity[7] is a 1-based frame number, and 0 means no overlay.
			int frame = entity[7] - 1;
			if (spriteId <= dotColorCount) {
				if (explosionImages != null && explosionImages[spriteId] != null) {
					// Overlays are drawn with the full-screen clip so they can spill past the
					// board. Afterwards the board clip is restored.
					graphics.setClip(0, 0, screenWidth, screenHeight);
					drawClippedImage(graphics, explosionImages[spriteId], explosionData, frame, x,
							y, 3);
					graphics.setClip(boardX, boardY, boardWidth, boardHeight);
				}
			} else {
				if (expBlockImages != null && expBlockImages[spriteId] != null) {
					graphics.setClip(0, 0, screenWidth, screenHeight);
					drawClippedImage(graphics, expBlockImages[spriteId], expBlockData, frame, x,
							y, 3);
					graphics.setClip(boardX, boardY, boardWidth, boardHeight);
				}
			}
		}
	}

	private static int paintResultStars(Graphics graphics, int x, int y) {
		if (starImages == null || starImages[0] == null || starImages[1] == null) {
			return y;
		}
		int gap;
		// The shift applies to the negated width, so gap is negative and stars overlap by about an
		// eighth of their width. With starWidth 24 and maxStars 3: gap is -3, step 21, total =
		// 3 + 3*21 = 66, which is 2*21 + 24.
		int total = -(gap = -starWidth >> 3);
		for (int i = 0; i < maxStars; i++) {
			total += starWidth + gap;
		}
		// Moves from the row center to the center of the first star. In the example above, startX
		// = x - (66 - 24)/2 = x - 21.
		int startX = x - (total - starWidth >> 1);
		int rowY = y + (starStep + (starHeight >> 1));
		int idx = 0;
		while (idx < maxStars) {
			int curY = rowY;
			int lit;
			int imgIdx;
			// Stars with index below starsEarned use the filled image 1, the others image 0.
			lit = (imgIdx = idx < starsEarned ? 1 : 0) == 1 ? 1 : 0;
			// The second star uses the alternate images at +2 when present and is raised by
			// starStep.
			if (idx == 1 && starImages[imgIdx + 2] != null) {
				imgIdx += 2;
				curY -= starStep;
			}
			// A positive angle keeps the star hidden. While it is zero or negative, its negation
			// is the growth frame, shown only below starExpFrameCount.
			if (starDelays[idx] <= 0) {
				graphics.drawImage(starImages[imgIdx], startX, curY, 3);
				int expFrame;
				if (starExpImage != null && starDelays[idx] <= 0 && lit != 0
						&& (expFrame = -starDelays[idx]) < starExpFrameCount) {
					drawClippedImage(graphics, starExpImage, starExpFrameInfo, expFrame, startX, curY, 3);
				}
			}
			idx++;
			startX += starWidth + gap;
		}
		y = rowY + (resultRowGap + (starHeight >> 1));
		return y;
	}

	private static void paintLockedNotice(Graphics graphics) {
		if (cheatMode) {
			return;
		}
		// Hidden in cheat mode and once the count reaches the target for currentPage.
		if (starCount >= pageThresholds[currentPage]) {
			return;
		}
		int fontIdx = loadedFontIndex(textFontIndex);
		int lineH = fonts[fontIdx].getHeight();
		int lineGap = fonts[fontIdx].spacing;
		int boxW = messageWidth + (lineH << 1);
		int boxH = messageHeight + (lineH << 1);
		int boxX = screenWidth - boxW >> 1;
		int boxY = screenHeight - boxH >> 1;
		drawFramedBox(graphics, 1, boxX, boxY, boxW, boxH, fontIdx == activeFont);
		int rowTop;
		int countY = (rowTop = boxY + lineH) + (lineH >> 1);
		// current/target count, with an icon in front when available
		String countText = new StringBuffer().append(starCount).append("/")
				.append(pageThresholds[currentPage]).toString();
		int textW = fonts[fontIdx].stringWidth(countText);
		int iconW;
		// The gap after the icon is half the width of "0", and is zero when the icon width is 0.
		int iconTextGap = (iconW = labelIconWidths[0]) > 0 ? fonts[fontIdx].stringWidth("0") >> 1 : 0;
		int countX = centerX - (iconW + iconTextGap + textW >> 1);
		if (labelIcons != null && labelIcons[0] != null) {
			// Anchor 6 is LEFT | VCENTER, so the text follows the icon on the same midline.
			graphics.drawImage(labelIcons[0], countX, countY, 6);
			countX += iconW + iconTextGap;
		}
		fonts[fontIdx].drawString(graphics, countText, countX, countY, 6);
		int lineY = countY + (lineH << 1);
		for (int i = 0; i < textLines.length; i++) {
			fonts[fontIdx].drawString(graphics, textLines[i], centerX, lineY, 3);
			lineY += lineH + lineGap;
		}
	}

	private static void drawNumberString(Graphics graphics, int index, String text, int x, int y,
			int align) {
		if (index == 0) {
			return;
		}
		if (comboImages == null || comboImages[index] == null) {
			return;
		}
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int length = text.length();
		int totalW = 0;
		// Total width counts comboWidth only, without comboGlyphGap, so alignment treats glyphs as
		// touching.
		for (int i = 0; i < length; i++) {
			totalW += comboWidth;
		}
		// Align bits follow Graphics: 1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM.
		if ((align & 1) > 0) {
			x -= totalW >> 1;
		}
		if ((align & 8) > 0) {
			x -= totalW;
		}
		if ((align & 2) > 0) {
			y -= comboHeight >> 1;
		}
		if ((align & 32) > 0) {
			y -= comboHeight;
		}
		for (int i = 0; i < length; i++) {
			char ch;
			int glyph;
			// The strip holds 0-9 at slots 0-9, then '-' at 10, '+' at 11 and 'x' at 12.
			switch (ch = text.charAt(i)) {
				case '+':
					glyph = 11;
					break;
				case '-':
					glyph = 10;
					break;
				case 'x':
				case 'X':
					glyph = 12;
					break;
				default:
					glyph = ch - '0';
					break;
			}
			int off = 0;
			for (int k = 0; k < glyph; k++) {
				off += comboWidth;
			}
			// Each glyph is cut from the strip by a one-glyph clip window while the strip is
			// shifted left by glyph * comboWidth. For '2' with comboWidth 8, the strip is drawn at
			// x - 16.
			graphics.setClip(x, y, comboWidth, comboHeight);
			graphics.drawImage(comboImages[index], x - off, y, 20);
			x += comboWidth + comboGlyphGap;
			// The glyph after '+' is pulled one pixel closer.
			if (ch == '+') {
				x--;
			}
		}
		// Restores the caller's clip, which the per-glyph windows replaced.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private final void paintOptionGrid(Graphics graphics) {
		if (!hasKeyButtons()) {
			return;
		}
		int fontIdx = loadedFontIndex(textFontIndex);
		int lineH = fonts[fontIdx].getHeight();
		int sidePad = frameWidth >> 1;
		int colGap = frameWidth >> 2;
		int gridW;
		// Reduces the horizontal cell gap until the 2x2 grid fits the screen. gridW works out to
		// 2*sidePad + colGap + 2*frameWidth. With frameWidth 40 and a 100-pixel screen: sidePad 20, colGap
		// 10, gridW 130, so colGap drops by 30 to -20. The loop then exits after one shrink, and
		// colGap may end up negative, so cells overlap.
		do {
			gridW = (sidePad << 1) - colGap;
			for (int k = 0; k < 2; k++) {
				gridW += colGap + frameWidth;
			}
			if (gridW > screenWidth) {
				int shrink;
				if ((shrink = gridW - screenWidth) < 1) {
					shrink = 1;
				}
				colGap -= shrink;
			}
		} while (gridW > screenWidth);
		int rowGap = frameHeight >> 2;
		int gridH = (lineH << 1) + lineH + sidePad - rowGap;
		for (int k = 0; k < 2; k++) {
			gridH += rowGap + frameHeight;
		}
		int boxX = centerX - (gridW >> 1);
		int boxY = screenCenterY - (gridH >> 1);
		drawFramedBox(graphics, 1, boxX, boxY, gridW, gridH, false);
		String title = menuLabels[itemLabelIndex(selectedEntry)];
		int titleY = boxY + (lineH + (lineH >> 1));
		fonts[fontIdx].drawString(graphics, title, boxX + (gridW >> 1), titleY, 3);
		int cellY = titleY + (lineH >> 1) + lineH + (frameHeight >> 1);
		int index = 0;
		int row = 0;
		while (row < 2) {
			int cellX = boxX + sidePad + (frameWidth >> 1);
			int col = 0;
			while (col < 2) {
				// The hit area is the cell plus half the gap on each side. A tap updates selectedEntry
				// before drawCell runs, so the tapped cell is highlighted in the same frame.
				if (isTapGesture(cellX - (frameWidth + colGap >> 1), cellY - (frameHeight + rowGap >> 1),
						frameWidth + colGap,
						frameHeight + rowGap)) {
					idleTicks = 0;
					selectedEntry = (byte) index;
					pendingAction = 53;
					mediumPulsePending = true;
				}
				drawCell(graphics, index, cellX, cellY, index == selectedEntry);
				index++;
				col++;
				cellX += frameWidth + colGap;
			}
			row++;
			cellY += frameHeight + rowGap;
		}
	}

	private static void drawImageText(Graphics graphics, int index, String text, int x, int y,
			int align) {
		if (text == null) {
			return;
		}
		// Without the image strip, the text is drawn with the active font instead.
		if (digitFontImages == null || digitFontImages[index] == null) {
			fonts[activeFont].drawString(graphics, text, x, y, align);
			return;
		}
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int length = text.length();
		int textW = measureText(text, index, false);
		int charH = charHeights[index];
		if ((align & 1) > 0) {
			x -= textW >> 1;
		}
		if ((align & 8) > 0) {
			x -= textW;
		}
		if ((align & 2) > 0) {
			y -= charH >> 1;
		}
		if ((align & 32) > 0) {
			y -= charH;
		}
		int spacingSum = 0;
		for (int i = 0; i < length; i++) {
			char ch;
			int glyph;
			// ':' uses glyph 10 and '/' glyph 11. Digits use their own value.
			if ((ch = text.charAt(i)) == ':') {
				glyph = 10;
			} else if (ch == '/') {
				glyph = 11;
			} else {
				glyph = ch - '0';
			}
			int spacing = charSpacing[index];
			int off = 0;
			for (int k = 0; k < glyph; k++) {
				off += charWidth[index];
			}
			// The spacing is split half before and half after each glyph, and the clip covers only
			// the glyph itself.
			graphics.setClip(x + (spacing >> 1), y, charWidth[index], charHeights[index]);
			graphics.drawImage(digitFontImages[index], x + (spacing >> 1) - off, y,
					20);
			x += charWidth[index] + spacing;
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void paintCursorFrame(Graphics graphics) {
		if (!cursorVisible) {
			return;
		}
		if (gameState == 10) {
			return;
		}
		if (cursorHidden) {
			return;
		}
		if (pauseMenuActive || resultBoxShown) {
			return;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// blinkPhase picks the cursor image and also insets the bracket fallback by that many
		// pixels.
		int frame = blinkPhase;
		if (cursorImages != null && cursorImages[frame] == null) {
			frame = 0; // fall back to first cursor frame when that one is unavailable
		}
		// In active mode a missing cursor image means nothing is drawn, not even brackets.
		if (touchEnabled && (cursorImages == null || cursorImages[frame] == null)) {
			return;
		}
		if (cursorImages != null && cursorImages[frame] != null) {
			graphics.drawImage(cursorImages[frame], cursorX + (cellSize >> 1),
					cursorY + (cellHeight >> 1), 3);
			return;
		}
		// Fallback: corner brackets drawn with rectangles.
		graphics.setColor(isLightBackground() ? 0x6D7DC6 : 0xFFFFFF);
		graphics.fillRect(cursorX + frame, cursorY + frame, smallCellSize, 2);
		graphics.fillRect(cursorX + frame, cursorY + frame, 2, smallCellHeight);
		graphics.fillRect(cursorX + cellSize - smallCellSize - frame, cursorY + frame,
				smallCellSize, 2);
		graphics.fillRect(cursorX + cellSize - 2 - frame, cursorY + frame, 2,
				smallCellHeight);
		graphics.fillRect(cursorX + frame, cursorY + cellHeight - 2 - frame, smallCellSize,
				2);
		graphics.fillRect(cursorX + frame, cursorY + cellHeight - smallCellHeight - frame, 2,
				smallCellHeight);
		graphics.fillRect(cursorX + cellSize - smallCellSize - frame,
				cursorY + cellHeight - 2 - frame, smallCellSize, 2);
		graphics.fillRect(cursorX + cellSize - 2 - frame,
				cursorY + cellHeight - smallCellHeight - frame, 2, smallCellHeight);
		// Inner black corner.
		graphics.setColor(0);
		graphics.fillRect(cursorX + frame + 1, cursorY + frame + 1, smallCellSize - 1, 1);
		graphics.fillRect(cursorX + frame + 1, cursorY + frame + 1, 1, smallCellHeight - 1);
		graphics.fillRect(cursorX + cellSize - smallCellSize - frame,
				cursorY + frame + 1, smallCellSize - 1, 1);
		graphics.fillRect(cursorX + cellSize - 2 - frame, cursorY + frame + 1, 1,
				smallCellHeight - 1);
		graphics.fillRect(cursorX + frame + 1, cursorY + cellHeight - 2 - frame,
				smallCellSize - 1, 1);
		graphics.fillRect(cursorX + frame + 1, cursorY + cellHeight - smallCellHeight - frame,
				1, smallCellHeight - 1);
		graphics.fillRect(cursorX + cellSize - smallCellSize - frame,
				cursorY + cellHeight - 2 - frame, smallCellSize - 1, 1);
		graphics.fillRect(cursorX + cellSize - 2 - frame,
				cursorY + cellHeight - smallCellHeight - frame, 1, smallCellHeight - 1);
	}

	private final void pauseBriefly() {
		// State 11 is set only for the one refresh that shows the message. The previous state is
		// restored before the one-second sleep, and an interrupt ends the wait early.
		byte savedState = gameState;
		gameState = 11;
		// Wrap width leaves four line heights of margin.
		textAreaWidth = screenWidth - (fonts[activeFont].getHeight() << 2);
		splitLines(strings[1][53], false);
		refreshScreen();
		gameState = savedState;
		try {
			Thread.sleep(1000L);
		} catch (Exception ex) {
			return;
		}
	}

	private static void paintEndDialog(Graphics graphics) {
		if (!endDialogActive) {
			return;
		}
		// A tap anywhere dismisses the card.
		if (isTapGesture(0, 0, screenWidth, screenHeight)) {
			shortPulsePending = true;
			pendingAction = 53;
		}
		int fontIdx = loadedFontIndex(textFontIndex);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawFramedBox(graphics, 1, panelX + swingOffsetX, panelY + swingOffsetY, panelWidth, panelHeight,
				fontIdx == activeFont);
		int x = textX + swingOffsetX;
		int y = textY + swingOffsetY;
		int count = textLines.length;
		for (int i = 0; i < count; i++) {
			// The first row shows the bullet icon frame 1 centered instead of textLines[0]. Each
			// row advances by its cached height.
			if (i == 0) {
				int iconX = x + (textAreaWidth >> 1);
				drawClippedImage(graphics, bulletImage, bulletFrames, 1, iconX, y + (lineHeightsCache[i] >> 1), 3);
			} else {
				fonts[fontIdx].drawString(graphics, textLines[i], x, y + (lineHeightsCache[i] >> 1), 6);
			}
			y += lineHeightsCache[i];
		}
	}

	private static void paintBackground(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(backgroundColors[colorIndex][variantIndex]);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		// The palette color fills the screen first, so it shows wherever the backdrop image is
		// missing or transparent.
		if (backdropImage != null) {
			graphics.drawImage(backdropImage, 0, 0, 20);
		}
	}

    // Drawing
    private void paintPlayScreen(Graphics graphics) {
        // Layers are painted back to front. Soft keys are skipped while any overlay, dialog or
        // exit state is showing.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        paintBackground(graphics);
        paintPath(graphics);
        paintSprites(graphics);
        paintObjects(graphics);
        paintCursorFrame(graphics);
        drawTopBar(graphics);
        drawLevelLabel(graphics);
        drawScoreDeltas(graphics);
        drawResultDialog(graphics);
        paintEndDialog(graphics);
        if (pauseMenuActive || noMovesLeft || hasMessage || dialogOpen || introPending) {
            return;
        }
        if (exitRequested) return;
        if (resultBoxShown || endDialogActive) {
            paintSoftKeys(graphics, 0, 2);
        } else {
            paintSoftKeys(graphics, -1, 1);
        }
    }

    private void drawLevelLabel(Graphics graphics) {
        String stageText = strings[0][4] + " " + (levelNumber + 1);
        int fontIndex = loadedFontIndex(textFontIndex);
        int padding = areaHeight >> 1;
        int minPadding = padding >> 1;
        int textWidth = fonts[fontIndex].stringWidth(stageText);

        boolean hasIcon = (labelIcons != null) && (labelIcons[1] != null);
        int iconWidth = hasIcon ? labelIconWidths[1] : 0;
        int iconGap = hasIcon ? (fonts[fontIndex].stringWidth("0") >> 1) : 0;
        int contentWidth = iconWidth + iconGap + textWidth;
        int boxWidth = contentWidth + (padding << 1);
        // A width beyond the screen width is adjusted
        int maxBoxWidth = screenWidth - (softKeyWidth << 1);
        // Padding shrinks to fit between the side bands but never drops below a quarter of
        // areaHeight. If the box still does not fit, the icon is dropped next.
        if (boxWidth > maxBoxWidth) {
            padding = (maxBoxWidth - iconWidth - iconGap - textWidth) >> 1;
            padding = (padding >= minPadding) ? padding : minPadding;
            boxWidth = contentWidth + (padding << 1);
        }
        if (boxWidth > maxBoxWidth) {
            hasIcon = false;
            iconWidth = 0;
            iconGap = 0;
            contentWidth = textWidth;
            boxWidth = contentWidth + (padding << 1);
        }
        int boxX = (screenWidth - boxWidth) >> 1;
        int boxY = screenHeight - GameUtil.fromFixed(labelRise);
        int boxHeight = fonts[fontIndex].getHeight() << 1;

        drawFramedBox(graphics, 1, boxX, boxY, boxWidth, boxHeight, (fontIndex == activeFont));

        int contentStartX = boxX + padding;
        int contentY = boxY + (boxHeight >> 1);

        // The clip is lifted while the icon is drawn
        if (hasIcon) {
            int oldClipX = graphics.getClipX();
            int oldClipY = graphics.getClipY();
            int oldClipWidth = graphics.getClipWidth();
            int oldClipHeight = graphics.getClipHeight();
            // The icon may reach past the current clip, so the clip is opened to the full screen
            // for it and then restored before the text is drawn.
            graphics.setClip(0, 0, screenWidth, screenHeight); // full-screen clip
            graphics.drawImage(labelIcons[1], contentStartX, contentY, 6);
            graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
            contentStartX += iconWidth + iconGap;
        }
        // Draws the text with the normal clip
        fonts[fontIndex].drawString(graphics, stageText, contentStartX, contentY, 6);
    }

    // Top HUD layout: the status bar at the top
    private static void drawTopBar(Graphics graphics) {
        if (headerImages == null) return;

        int iconIndex = 1;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        String label = null;
        boolean showLabel = true;

        if (timeLimitMs > 0) {
            iconIndex = 2;
            label = formatTime(timeLeftMs);
            // Under 15 seconds left, the label is hidden while lastTickTime masked with 1000 is
            // below 200, which makes it blink. The moves branch below does the same under 5
            // remaining moves.
            showLabel = !((timeLeftMs < 15000L) && ((lastTickTime & 1000L) < 200L));
        } else if (moveLimit > 0) {
            iconIndex = 1;
            int remainingMoves = moveLimit - movesMade;
            if (remainingMoves < 0) remainingMoves = 0;
            showLabel = !((remainingMoves < 5) && ((lastTickTime & 1000L) < 200L));
            label = "" + remainingMoves;
        }

        int labelWidth = measureText(label, 0, false);

        int offsetX, offsetY, labelY;
        if (headerImages[0] != null) {
            // The background header piece is tiled across the full screen width.
            for (offsetX = 0; offsetX < screenWidth; offsetX += headerWidths[0]) {
                graphics.drawImage(headerImages[0], offsetX, 0, 20);
            }
        }
        offsetX = 0;
        offsetY = 0;
        if (headerImages[iconIndex] != null) {
            graphics.drawImage(headerImages[iconIndex], offsetX, offsetY, 20);
            offsetY += headerHeights[iconIndex];
        }
        if (headerImages[3] != null) {
            graphics.drawImage(headerImages[3], offsetX, offsetY, 20);
            offsetX += headerWidths[3];
            labelY = offsetY + (headerHeights[3] >> 1);
        } else {
            // Without the label frame image, room is reserved for the label plus two digits.
            offsetX += labelWidth + measureText("00", 0, false);
            labelY = titleHeight >> 1;
        }
        if (showLabel) {
            // The label is centred within the icon area on the left.
            drawImageText(graphics, 0, label, offsetX >> 1, labelY, 3);
        }

        // offsetX moves to the middle of the width left after the icon area. For example, a width
        // of 240 with 40 used gives 140.
        offsetX += (screenWidth - offsetX) >> 1;

        offsetY = titleHeight >> 1;
        if (headerHeights[0] > 0) {
            offsetY = headerHeights[0] >> 1;
        }

        if (goalType == 2) {
            paintScoreLabel(graphics, offsetX, offsetY);
        } else {
            paintGoalCounts(graphics, offsetX, offsetY);
        }
    }

    // Draws the tip box
    private static void drawItemLabels(Graphics graphics, int startY) {
        if (tipLines == null) return; // nothing to draw without tip lines
        int fontIndex = loadedFontIndex(textFontIndex); // the font index
        int fontHeight = fonts[fontIndex].getHeight(); // the line height of that font
        int spacing = fonts[fontIndex].spacing;

        drawFramedBox(graphics, 1, 0, startY, screenWidth, hintBoxHeight,  (fontIndex == activeFont)); // the framed box behind the text
        // This gives n*fontHeight + (n-1)*spacing. For example, 3 items with height 12 and spacing
        // 2 give 40. The block is then centred vertically in the header box, with each line drawn
        // by its centre.
        int textHeight = -spacing; // starts at -spacing, as no spacing follows the last line
        for (int i = 0; i < tipLines.length; i++) { // sums up the text height
            textHeight += fontHeight + spacing; // each line adds its height plus the spacing
        }
        int offsetY = startY + (hintBoxHeight >> 1) - (textHeight >> 1) + (fontHeight >> 1);
        for (int i = 0; i < tipLines.length; i++) {
            fonts[fontIndex].drawString(graphics, tipLines[i], centerX, offsetY, 3);
            offsetY += fontHeight + spacing;
        }
    }

    private void drawCell(Graphics graphics, int itemId, int startX, int startY, boolean highlighted) {
        if (!hasKeyButtons()) return;

        int halfFrameWidth = frameWidth >> 1;
        int halfFrameHeight = frameHeight >> 1;
        int drawX = startX - halfFrameWidth;
        int drawY = startY - halfFrameHeight;

        int offsetX = 0;
        // Frames sit side by side in one strip, so item itemId starts at itemId*frameWidth.
        for (int i = 0; i < itemId; i++) {
            offsetX += frameWidth;
        }

        int imageIndex = highlighted ? 1 : 0;

        // While highlighted it switches back to the normal image now and then, so it blinks
        if (highlighted && (idleTicks & 12) > 6) {
            imageIndex = 0;
        }

        graphics.setClip(drawX, drawY, frameWidth, frameHeight);
        if (buttonImages[imageIndex] != null) {
            graphics.drawImage(buttonImages[imageIndex], drawX - offsetX, drawY, 20);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // Draws the option grid
    private static void drawItemGrid(Graphics graphics) {
        if (!cellIconsLoaded) return;

        int fontIndex = loadedFontIndex(textFontIndex);
        int lineHeight = fonts[fontIndex].getHeight();
        // Starting at -itemSpacingX gives cols*(itemSpacingX + itemIconWidth) - itemSpacingX. For example, 3
        // columns, cell 40 and gap 10 give 110.
        int totalGridWidth = -itemSpacingX;
        for (int i = 0; i < itemGridCols; i++) totalGridWidth += itemSpacingX + itemIconWidth;
        int titleOffset = buttonHeight - itemSpacingY + lineHeight;

        int totalGridHeight = titleOffset;
        for (int i = 0; i < itemGridRows; i++) totalGridHeight += itemSpacingY + itemIconHeight;

        int gridStartX = centerX - (totalGridWidth >> 1);
        int bottomAreaY = screenHeight - softKeyHeight;
        int availableHeight = bottomAreaY - totalGridHeight;

        // Without any title image the title is skipped, and the name and the option grid are placed directly
        int titleHeight = 0;
        if (titleImage != null) {
            titleHeight = titleImage.getHeight();
        }

        int currentY;
        // The title is drawn only when there is one and it fits
        if (titleHeight <= 0 || availableHeight < titleHeight) {
            currentY = (availableHeight >> 1);
        } else {
            int leftoverSpace = availableHeight - titleHeight;
            // topSpace is about 11/32 of the spare height (1/4 + 1/16 + 1/32). For example,
            // leftover 64 gives 16 + 4 + 2 = 22. The banner then gets that gap above it and again
            // below it.
            int topSpace = (leftoverSpace >> 2) + (leftoverSpace >> 4) + (leftoverSpace >> 5);
            drawBanner(graphics, centerX, topSpace, 17);
            currentY = titleHeight + (topSpace << 1);
        }

        // Draws the name
        String mapName = menuLabels[itemLabelIndex(selectedEntry)];
        currentY += buttonHeight >> 1;
        drawButton(graphics, centerX, currentY, Math.min(screenWidth, screenHeight) - (Math.min(screenWidth, screenHeight) >> 3), buttonHeight, true);
        fonts[activeFont].drawString(graphics, mapName, gridStartX + (totalGridWidth >> 1), currentY, 3);

        // Draws the option grid
        currentY += (buttonHeight >> 1) + lineHeight + (itemIconHeight >> 1);
        int itemIdx = 0;
        byte entryCount = actionTable[currentMenu][2];
        for (int r = 0; r < itemGridRows; r++) {
            int currentX = gridStartX + (itemIconWidth >> 1);
            // These two shifts centre a short last row. In a three-column grid, one leftover item
            // moves one cell pitch right and two leftover items move half a pitch.
            if (entryCount - itemIdx == 1) {
                currentX += itemIconWidth + itemSpacingX;
            } else if (entryCount - itemIdx == 2) {
                currentX += (itemIconWidth + itemSpacingX) >> 1;
            }

            for (int c = 0; c < itemGridCols; c++) {
                int hitX = (currentX - ((itemIconWidth + itemSpacingX) >> 1));
                int hitY = (currentY - ((itemIconHeight + itemSpacingY) >> 1));
                int hitW = (itemIconWidth + itemSpacingX);
                int hitH = (itemIconHeight + itemSpacingY);
                // A tap inside the cell's pitch-sized box centred on the icon selects that item
                // and queues action 53.
                if (isTapGesture(hitX, hitY, hitW, hitH)) {
                    idleTicks = 0;
                    selectedEntry = (byte) itemIdx;
                    pendingAction = 53;
                    mediumPulsePending = true;
                }
                boolean isSelected = (itemIdx == selectedEntry);
                int drawY = isSelected ? currentY + selectedOffsetY : currentY;
                // Entries for items start at index 4 of each titleMenuTable row.
                drawClippedImage(graphics, cellIcons[isSelected ? 1 : 0], itemClip, menuIconFrame(titleMenuTable[currentMenu][itemIdx + 4]), currentX, drawY, 3);
                itemIdx++;
                // entryCount is the number of items for the current action row. Layout stops once
                // that many are placed, even mid-row.
                if (itemIdx >= entryCount) break;
                currentX += itemIconWidth + itemSpacingX;
            }
            currentY += itemIconHeight + itemSpacingY;
        }
    }

    public static void drawClippedImage(Graphics g, Image img, int[] frameInfo, int frame, int x, int y, int anchor) {
        if (img == null || frameInfo == null || frame < 0) return;

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        int frameW = frameInfo[0];
        int frameH = frameInfo[1];
        int frameCols = frameInfo[2];
        int frameRows = frameInfo[3];

        // Adjusts the draw position by the anchor
        if ((anchor & Graphics.RIGHT) > 0) x -= frameW;
        if ((anchor & Graphics.HCENTER) > 0) x -= frameW >> 1;
        if ((anchor & Graphics.BOTTOM) > 0) y -= frameH;
        if ((anchor & Graphics.VCENTER) > 0) y -= frameH >> 1;

        // Frame coordinates to pixel coordinates
        int frameX = 0;
        int frameY = 0;
        int count = 0;
        boolean found = false;
        for (int row = 0; row < frameRows; row++) {
            for (int col = 0; col < frameCols; col++) {
                // Frames are numbered row by row across a sheet of frameCols by frameRows cells,
                // each frameW by frameH. For example, with 4 columns, frame 6 stops at row 1,
                // column 2, giving frameX = 2*frameW and frameY = frameH. A frame past the last
                // cell leaves frameX at 0 and frameY at frameRows*frameH.
                if (count++ >= frame) {
                    found = true;
                    break;
                }
                frameX += frameW;
            }
            if (found) break;
            frameX = 0;
            frameY += frameH;
        }

        if (clipRect(g, x, y, frameW, frameH, clipX, clipY, clipWidth, clipHeight)) {
            // The whole sheet is shifted so the chosen frame lands at (x, y), and the frame-sized
            // clip hides the rest. Drawing happens only when clipRect returns true, and the
            // caller's clip is restored afterwards in either case.
            g.drawImage(img, x - frameX, y - frameY, 20);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void paintTileBackground(Graphics graphics) {
        int col = 0;
        // The dark fill covers anything that the background image and cells leave uncovered.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x1D1643);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0, 20);
        }
        for (int row = 0; row < gridRows; row++) {
            for (col = 0; col < gridCols; col++) {
                int[] cell = gridCells[row][col];
                // Each cell's id picks a frame of mapImage through pingPongFrames. The
                // cell is centred at (cell[1], cell[2]).
                int frame = pingPongFrames[cell[0]];
                drawClippedImage(graphics, mapImage, mapData, frame, cell[1], cell[2], 3);
            }
        }
    }

    // Draws the score changes
    private static void drawScoreDeltas(Graphics graphics) {
        if (scorePopups == null) return;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Rows are drawn from last to first, so row 0 ends up on top. Zero deltas are skipped.
        // Only positive deltas get a "+" prefix, because negative ones already carry their sign.
        for (int row = scorePopups.length - 1; row >= 0; row--) {
            if (scorePopups[row][popupValueIndex] == 0) continue;

            int[] popup = scorePopups[row];
            int left = popup[popupXIndex];
            // popupLifetime is subtracted, so a larger value draws every delta higher.
            int top = popup[popupYIndex] - popupLifetime + popup[popupTimerIndex];

            String text = popup[popupValueIndex] > 0 ?
                    "+" + popup[popupValueIndex] : "" + popup[popupValueIndex];

            if (comboImages != null) {
                drawNumberString(graphics, popup[popupColorIndex], text, left, top, 3);
            } else {
                fonts[activeFont].drawString(graphics, text, left, top, 3);
            }
        }
    }

    // Draws a solid panel with its title
    private void drawPanel(Graphics graphics, int left, int top, int areaWidth, int areaHeight, int color) {
        // The overlay is drawn at the screen origin but shows only inside this panel's clip.
        graphics.setClip(left, top, areaWidth, areaHeight);
        graphics.setColor(color);
        graphics.fillRect(left, top, areaWidth, areaHeight);
        if (overlayImage != null) {
            graphics.drawImage(overlayImage, 0, 0, 20);
        }
        drawBanner(graphics, centerX, bannerTop, 17);
    }

    private static void drawBanner(Graphics graphics, int x, int y, int anchor) {
        if (titleImage != null) {
            graphics.drawImage(titleImage, x, y - GameUtil.fromFixed(bannerYOffset), anchor);
        }
    }

    // Draws a framed box
    public static void drawBox(Graphics graphics, int x, int y, int width, int height, boolean isSelected) {
        drawFramedBox(graphics, 0, x, y, width, height, isSelected);
    }

    private static void drawFramedBox(Graphics graphics, int boxType, int x, int y, int width, int height, boolean isSelected) {
        // Type 1 falls back to type 0 when its sprite set is missing.
        if (boxType == 1 && spriteImages != null && spriteImages[boxType] == null) {
            boxType = 0;
        }

        // Selected boxes and boxes without sprites always take the solid-colour branch below.
        if (!isSelected && (spriteImages != null) && (spriteImages[boxType] != null)) {
            // Corner and edge sizes always come from frameWidths[1] and frameHeights[1],
            // whatever the boxType.
            short cornerWidth = frameWidths[1];
            short cornerHeight = frameHeights[1];

            // Top corners
            graphics.setClip(x, y, width, height >> 1);
            paintSprite(graphics, boxType, 1, x, y);
            paintSprite(graphics, boxType, 3, x + width - cornerWidth, y);
            // Bottom corners
            graphics.setClip(x, y + (height >> 1), width, height >> 1);
            paintSprite(graphics, boxType, 6, x, y + height - cornerHeight);
            paintSprite(graphics, boxType, 8, x + width - cornerWidth, y + height - cornerHeight);
            // Top edges
            graphics.setClip(x + cornerWidth, y, width - (cornerWidth << 1), height >> 1);
            for (int px = x + cornerWidth; px < x + width - cornerWidth; px += cornerWidth) {
                paintSprite(graphics, boxType, 2, px, y);
            }
            // Bottom edges
            graphics.setClip(x + cornerWidth, y + (height >> 1), width - (cornerWidth << 1), height >> 1);
            for (int px = x + cornerWidth; px < x + width - cornerWidth; px += cornerWidth) {
                paintSprite(graphics, boxType, 7, px, y + height - cornerHeight);
            }
            // Left and right edges
            graphics.setClip(x, y + cornerHeight, width, height - (cornerHeight << 1));
            for (int py = y + cornerHeight; py < y + height - cornerHeight; py += cornerHeight) {
                paintSprite(graphics, boxType, 4, x, py);
                paintSprite(graphics, boxType, 5, x + width - cornerWidth, py);
            }

            // Fill background
            graphics.setClip(x + cornerWidth, y + cornerHeight, width - (cornerWidth << 1), height - (cornerHeight << 1));
            int fillColor = 0xFFFFFF; // Default white fill
            // Type 1 gets a fill at alpha 0xE5 (about 90% opaque) only when alphaFills is set and
            // sizeProfile is not 2. Otherwise the fill is opaque.
            if ((boxType == 1) && ((sizeProfile != 2) && alphaFills)) {
                int alpha = 0xE5;
                fillRectClipped(graphics, x + cornerWidth, y + cornerHeight, width - (cornerWidth << 1), height - (cornerHeight << 1), fillColor, alpha);
            } else {
                graphics.setColor(fillColor);
                graphics.fillRect(x + cornerWidth, y + cornerHeight, width - (cornerWidth << 1), height - (cornerHeight << 1));
            }
        } else {
            // Fallback rendering using solid colors
            int fillColor = 0x1D1643; // Default dark fill
            if (boxType == 1) {
                int alpha = 0xE5;
                if (isSelected) {
                    fillRectClipped(graphics, x, y, width, height, fillColor, alpha);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawRect(x, y, width - 1, height - 1);
                } else {
                    fillRectClipped(graphics, x, y, width, height, 0xFFFFFF, alpha);
                    graphics.setColor(fillColor);
                    graphics.drawRect(x, y, width - 1, height - 1);
                }
            } else {
                if (isSelected) {
                    graphics.setColor(fillColor);
                    graphics.fillRect(x, y, width, height);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawRect(x, y, width - 1, height - 1);
                } else {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(x, y, width, height);
                    graphics.setColor(fillColor);
                    graphics.drawRect(x, y, width - 1, height - 1);
                }
            }
        }
        // The clip is reset to the full screen, not restored to the caller's clip.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void paintPressKeyText(Graphics graphics) {
        if (listTimer < 0) return;

        byte fontIndex = boldFontIndex;
        int lineHeight = fonts[fontIndex].getHeight();
        int spacing = lineHeight >> 1;
        // The height is spacing + n*(lineHeight + spacing). For example, 3 items at line height 16
        // give 8 + 72 = 80, centred on the screen.
        int totalHeight = spacing;
        int menuSize = textLines.length;

        for (int i = 0; i < menuSize; i++) {
            totalHeight += lineHeight + spacing;
        }

        int startY = (screenHeight >> 1) - (totalHeight >> 1);

        // Fill background
        fillRectClipped(graphics, 0, startY, screenWidth, totalHeight, 0, 192);

        // Draw menu items if visible
        if (listTimer > 5) {
            int drawY = startY + spacing + (lineHeight >> 1);
            for (int i = 0; i < menuSize; i++) {
                fonts[fontIndex].drawString(graphics, textLines[i], screenWidth >> 1, drawY, 3);
                drawY += lineHeight + spacing;
            }
        }

        // Reset timer after full cycle
        if (listTimer > 20) {
            // Resetting to 0 once above 20 brings back the phase where only the band shows.
            listTimer = 0;
        }
    }

    public static boolean drawButton(Graphics graphics, int x, int y, int areaWidth, int areaHeight, boolean isActive) {
        // These colours are used only when no button image is loaded.
        int fillColor = isActive ? 0x48B535 : 0x1A6C56;
        int imgIndex = isActive ? 0 : 1;
        return drawThreePatch(graphics, puImages != null ? puImages[imgIndex] : null, fillColor, x, y, areaWidth, areaHeight, buttonWidth, buttonHeight);
    }

    // Horizontal three-part stretch (buttons)
    private static boolean drawThreePatch(Graphics graphics, Image image, int fillColor, int x, int y, int areaWidth, int areaHeight, int cornerWidth, int cornerHeight) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        int left = x - (areaWidth >> 1);
        int right = x + (areaWidth >> 1);
        int top = y - (areaHeight >> 1);
        int bottom = y + (areaHeight >> 1);

        if (image == null) {
            graphics.setColor(fillColor);
            graphics.fillRect(left, top, right - left, bottom - top);
        } else {
            if (clipRect(graphics, left, top, cornerWidth, cornerHeight, clipX, clipY, clipWidth, clipHeight)) {
                graphics.drawImage(image, left, top, 20);
            }

            left += cornerWidth;
            right -= cornerWidth;

            if (clipRect(graphics, right, top, cornerWidth, cornerHeight, clipX, clipY, clipWidth, clipHeight)) {
                // The image holds three segments, each cornerWidth wide: left cap, middle, right
                // cap. Drawing at right - 2*cornerWidth puts the right cap in [right, right +
                // cornerWidth), which ends at the original right edge.
                graphics.drawImage(image, right - (cornerWidth << 1), top, 20);
            }

            for (int cx = left; cx < right; cx += cornerWidth) {
                if (clipRect(graphics, cx, top, right - cx < cornerWidth ? right - cx : cornerWidth, cornerHeight, clipX, clipY, clipWidth, clipHeight)) {
                    // Shifting left by cornerWidth shows the middle segment. The clip width is cut
                    // at right so the last tile never covers the right cap.
                    graphics.drawImage(image, cx - cornerWidth, top, 20);
                }
            }
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // This always returns true.
        return true;
    }

    private void drawResultDialog(Graphics graphics) {
        if (!resultBoxShown || hasPrefix) {
            return;
        }

        int cy;
        String[] messages = new String[2];

        int fontIndex = loadedFontIndex(textFontIndex);
        // The shift binds looser than the subtraction, so this is (screenWidth - dialogWidth) / 2.
        // The dialog is centred, and the swing offsets swingOffsetX and swingOffsetY
        // are added below.
        int dialogX = screenWidth - dialogWidth >> 1;
        int dialogY = (screenHeight - softKeyHeight - dialogHeight) >> 1;
        dialogX += this.swingOffsetX;
        dialogY += this.swingOffsetY;

        graphics.setClip(0, 0, screenWidth, screenHeight);
        // When alphaFills is set, a half-transparent black layer dims everything behind the dialog.
        if (alphaFills) {
            int shadowColor = 0;
            int shadowAlpha = 0x80;
            fillRectClipped(graphics, 0, 0, screenWidth, screenHeight, shadowColor, shadowAlpha);
        }

        // Draws the background box
        drawFramedBox(graphics, 1, dialogX, dialogY, dialogWidth, dialogHeight, (fontIndex == activeFont));

        int centerX = dialogX + (dialogWidth >> 1);
        cy = dialogY + dialogPadding;

        // Draws the top content
        if (levelWon) {
            if (showStarRow) {
                cy = paintResultStars(graphics, centerX, cy);
            }
        } else if (scoreIcon != null) {
            cy += scoreIconHeight >> 1;
            graphics.drawImage(scoreIcon, centerX, cy, 3);
            cy += (scoreIconHeight >> 1) + resultRowGap;
        }

        // Sets the message
        cy += lineGap >> 1;
        if (levelWon) {
            messages[0] = strings[3][0];
            messages[1] = baseScore + "";
        } else {
            messages[0] = strings[3][1];
            messages[1] = strings[3][2];
        }

        // Draws the message
        for (int i = 0; i < messages.length; i++) {
            fonts[fontIndex].drawString(graphics, messages[i], centerX, cy, 3);
            cy += resultRowGap + lineGap;
        }

        // Draws the action buttons
        drawMenuItems(graphics, centerX, cy - (lineGap >> 1), resultRowGap);
    }

    private void drawMenuItems(Graphics graphics, int centerX, int startY, int verticalPadding) {
        int cy = startY;

        // With button images the position is centred
        if (hasKeyButtons()) {
            int totalWidth = 0;
            for (int i = resultButtonCount - 1; i >= 0; i--) {
                totalWidth += frameWidth;
            }
            // Buttons sit in one horizontal row, and centerX moves to the first button's centre.
            // For example, 3 buttons 40 wide give a shift of 40, so the centres fall at -40, 0 and
            // +40 from the original centre.
            centerX -= (totalWidth - frameWidth) >> 1;
            cy += frameHeight >> 1;
        } else {
            // Without sprites, buttons stack vertically, one buttonHeight + resultRowGap apart.
            cy += buttonHeight >> 1;
        }

        for (int i = 0; i < resultButtonCount; i++) {
            int code = resultButtonCode(i);
            int hitX, hitY, hitW, hitH;

            if (hasKeyButtons()) {
                hitW = frameWidth;
                // The hit area reaches verticalPadding above and below the sprite, so touches just
                // off the icon still count.
                hitH = frameHeight + (verticalPadding << 1);
                hitX = centerX - (hitW >> 1);
                hitY = cy - (frameHeight >> 1) - verticalPadding;
            } else {
                hitW = menuItemWidth;
                hitH = buttonHeight;
                hitX = centerX - (hitW >> 1);
                hitY = cy - (hitH >> 1);
            }

            // A touch that went down on a button (isTouchDragging tests only the press point)
            // selects it as resultChoice and queues action -6.
            if (isTouchDragging(hitX, hitY, hitW, hitH)) {
                idleTicks = 0;
                resultChoice = i;
                pendingAction = -6;
                shortPulsePending = true;
            }

            // Draws the button
            if (hasKeyButtons()) {
                drawCell(graphics, code, centerX, cy, i == resultChoice);
                centerX += frameWidth;
            } else {
                drawButton(graphics, centerX, cy, hitW, hitH, i == resultChoice);
                fonts[activeFont].drawString(graphics, strings[10][code], centerX, cy, 3);
                cy += buttonHeight + resultRowGap;
            }
        }
    }

    private final void paintCarousel(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int dragOffset = 0;
        if (isTouchInside(0, gridY, screenWidth, gridHeight)) {
            // A new drag is read only after the previous page slide has finished (pageSlideRemaining not
            // positive).
            if (pageSlideRemaining <= 0) {
                dragOffset = touchDownX - touchX;
            }
            // Dragging past the last or first page is cancelled, so currentPage stays within
            // 0..pageCount-1.
            if (dragOffset > 0 && currentPage >= pageCount - 1) {
                dragOffset = 0;
            }
            if (dragOffset < 0 && currentPage <= 0) {
                dragOffset = 0;
            }
        }
        // A drag of more than a quarter of the panel width commits the page change. With
        // pageSlideWidth = 200, a slide of 51 turns the page and leaves pageSlideRemaining at 149, which is
        // the distance still to animate.
        if (GameUtil.abs(dragOffset) > pageSlideWidth >> 2) {
            pageSlideRemaining = pageSlideWidth - GameUtil.abs(dragOffset);
            int oldPage = currentPage;
            if (dragOffset > 0) {
                // scrollDir points opposite to the drag, so the lock animation slides the new page
                // in from the side the finger came from.
                scrollDir = -1;
                currentPage++;
            } else {
                scrollDir = 1;
                currentPage--;
            }
            if (oldPage != currentPage) {
                layoutLockedPageText();
            }
            dragOffset = 0;
            skipLevelLoad = false;
        }
        int animOffset = 0;
        // Drags within 1/32 of the screen width (7 px on a 240 px screen) are treated as no drag,
        // and any running lock animation is shown instead.
        int deadZone = screenWidth >> 5;
        int slideOffset;
        int animDir;
        if (dragOffset > deadZone || dragOffset < -deadZone) {
            slideOffset = GameUtil.abs(dragOffset);
            if (dragOffset > 0) {
                animDir = 1;
            } else {
                animDir = -1;
            }
        } else {
            slideOffset = pageSlideRemaining;
            animDir = scrollDir;
        }
        // While sliding, the current page and the neighbour it moves toward are drawn exactly one
        // panel width apart.
        if (slideOffset > 0) {
            if (animDir > 0) {
                paintPage(g, currentPage, -slideOffset);
                paintPage(g, currentPage + 1, -slideOffset + pageSlideWidth);
            } else {
                paintPage(g, currentPage, slideOffset);
                paintPage(g, currentPage - 1, slideOffset - pageSlideWidth);
            }
        } else {
            paintPage(g, currentPage, 0);
        }
        paintLockedNotice(g);
    }

    private final void paintPage(Graphics g, int page, int x) {
        int pageFont = loadedFontIndex(textFontIndex);
        drawBox(g, gridX + x, gridY, gridWidth, gridHeight, pageFont == activeFont);
        int centerX = gridX + x + (gridWidth >> 1);
        int centerY = gridY + gridTop + (gridHeaderHeight >> 1);
        fonts[pageFont].drawString(g, strings[13][0] + " " + (page + 1), centerX, centerY, 3);
        int cellCount = levelButtonX[page].length;
        int levelIndex = 0;
        // The first level number on a page equals page * cellsPerPage, so every page is assumed to
        // hold cellsPerPage levels.
        for (int p = 0; p < page; p++) {
            levelIndex += cellsPerPage;
        }
        // Slot 1, the middle star, is listed last so it is drawn over the two side stars.
        int[] starSlots = new int[]{0, 2, 1};

        int totalWidth = -badgeGap;
        for (int i = starSlots.length - 1; i >= 0; i--) {
            totalWidth += badgeWidth + badgeGap;
        }

        // For three slots this gives badgeWidth + badgeGap, the distance between star centres. With
        // badgeWidth 16 and badgeGap 4: width 56, spacing 20.
        int starSpacing = totalWidth - badgeWidth >> 1;

        for (int i = 0; i < cellCount; i++) {
            int buttonCenterY = levelButtonY[page][i] + gridY;
            int drawX = levelButtonX[page][i] + x;

            // A whole page is locked until the star count reaches pageThresholds[page]; cheatMode
            // unlocks every page.
            boolean isLocked = starCount < pageThresholds[page] && !cheatMode;
            boolean isHovered = (i == hoverIndex);
            // Button frames: 2 for normal, 3 for hovered without cursorFlag, 4 for hovered while
            // the left key cooldown runs.
            int frameIdx = (isHovered && cursorFlag == 0) ? 3 : 2;
            if (isHovered && cooldowns[0] > 0) frameIdx = 4;

            if (buttonImages != null && buttonImages[frameIdx] != null) {
                g.drawImage(buttonImages[frameIdx], drawX, buttonCenterY, 3);
            } else {
                g.setColor(isHovered ? 0x48B535 : 0x1A6C56);
                int slotW = levelButtonWidth - (levelButtonWidth >> 2);
                int slotH = levelButtonHeight - (levelButtonHeight >> 2);
                g.fillRect(drawX - (slotW >> 1), buttonCenterY - (slotH >> 1), slotW, slotH);
            }

            if (isLocked) {
                if (buttonImages != null && buttonImages[5] != null) {
                    g.drawImage(buttonImages[5], drawX, buttonCenterY, 3);
                } else {
                    g.setColor(0x808080);
                    int slotW = levelButtonWidth - (levelButtonWidth >> 2);
                    int slotH = levelButtonHeight - (levelButtonHeight >> 2);
                    g.fillRect(drawX - (slotW >> 1), buttonCenterY - (slotH >> 1), slotW, slotH);
                }
            } else {
                String levelText = "" + (levelIndex + 1);
                drawImageText(g, 0, levelText, drawX, buttonCenterY, 3);
            }

            // Taps are accepted only on the page at rest (x == 0), never on a page that is
            // sliding. The hit box grows by hitPadX and hitPadY, split evenly around the cell.
            if (x == 0 && isTapGesture(drawX - (levelButtonWidth + hitPadX >> 1), buttonCenterY - (levelButtonHeight + hitPadY >> 1), levelButtonWidth + hitPadX, levelButtonHeight + hitPadY)) {
                pendingAction = 53;
                shortPulsePending = true;
                hoverIndex = i;
            }

            int starY = buttonCenterY + (levelButtonHeight >> 1);
            if (isLocked) {
                if (lockImage != null) {
                    g.drawImage(lockImage, drawX, starY, 3);
                    String levelText = "" + (levelIndex + 1);
                    fonts[textFontIndex].drawString(g, levelText, drawX, starY, 3);
                }
            } else {
                paintLevelStars(g, drawX, starY, starRating(levelIndex), starSpacing, starSlots);
            }
            levelIndex++;
        }
    }

    private static void paintIndicators(Graphics g) {
        if (!firstRun) {
            return;
        }
        // Both the normal and the current-page dot images are required; otherwise nothing is
        // drawn.
        boolean canRender = (pageDotImages != null && pageDotImages[0] != null) && (pageDotImages[1] != null);
        if (!canRender) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        int centerY = pageDotY + (pageDotAreaHeight >> 1);
        int dotGap = pageDotWidth >> 1;
        int totalWidth = -dotGap;
        for (int i = pageCount - 1; i >= 0; i--) {
            totalWidth += pageDotWidth + dotGap;
        }
        // The dot row is centred. Its width is pageCount * (pageDotWidth + dotGap) - dotGap.
        // Three pages at spacing 10 give 40, so the first dot centre sits 15 left of centerX.
        int startX = centerX - (totalWidth - pageDotWidth >> 1);
        for (int i = 0; i < pageCount; i++) {
            int spriteIdx = 0;
            if (i == currentPage) {
                spriteIdx = 1;
            }
            g.drawImage(pageDotImages[spriteIdx], startX, centerY, 3);
            startX += pageDotWidth + dotGap;
        }
    }


    private final void paintStarCount(Graphics g) {
        int centerY;
        int centerX;
        int countIconWidth = starCountSprite != null ? starCountWidth : badgeWidth;
        String starText = "" + starCount;
        int starTextWidth = measureText(starText, 0, false);
        // The icon and the number are centred together as a pair. With wideScreen they are
        // right-aligned instead, leaving a quarter-icon margin.
        centerX = GameScreen.centerX - (countIconWidth + starTextWidth >> 1);
        if (wideScreen) {
            centerX = screenWidth - (countIconWidth + starTextWidth) - (countIconWidth >> 2);
        }
        centerY = titleY + (titleHeight >> 1) - GameUtil.fromFixed(starSlideOffset);
        int gap = fonts[activeFont].stringWidth("0") >> 1;
        if (starCountSprite == null) {
            if (badgeImages != null && badgeImages[1] != null) {
                g.drawImage(badgeImages[1], centerX, centerY, 6);
                centerX += badgeWidth;
            }
        } else {
            // The star animation advances one frame every second paint and wraps at
            // starFrameCount.
            starAnimTick++;
            if (starAnimTick >= 2) {
                starAnimTick = 0;
                animFrame++;
                if (animFrame >= starFrameCount) {
                    animFrame = 0;
                }
            }
            drawClippedImage(g, starCountSprite, starCountFrames,
                    animFrame, centerX, centerY, 6);
            centerX += starCountWidth;
        }

        // The full-screen clip is restored before the digits are drawn.
        g.setClip(0, 0, screenWidth, screenHeight);
        drawImageText(g, 0, "" + starCount, centerX + gap, centerY, 6);
    }

    // Draws the star icons of one level cell; slots below the earned count are lit.
    private static void paintLevelStars(Graphics g, int x, int y, int stars, int spacing, int[] slots) {
        int spriteIdx;
        int baseY = y - (badgeHeight >> 2);
        int starX = x;
        int drawY = baseY;
        int yStep = badgeHeight >> 2;
        for (int i = 0; i < slots.length; i++) {
            int slot = slots[i];
            // A slot is lit when its index is below the earned star count; 2 stars light slots 0
            // and 1.
            if (slot < stars) {
                spriteIdx = 1;
            } else {
                spriteIdx = 0;
            }
            switch (slot) {
                case 0:
                    starX = x - spacing;
                    // The side stars sit a quarter of badgeHeight higher than the middle one.
                    drawY = baseY - yStep;
                    break;
                case 1:
                    starX = x;
                    drawY = baseY;
                    // The middle star uses the larger images at indices 2 and 3 when they are
                    // loaded; otherwise it falls back to 0 and 1.
                    if (badgeImages != null && badgeImages[spriteIdx + 2] != null) {
                        spriteIdx += 2;
                    }
                    break;
                case 2:
                    starX = x + spacing;
                    drawY = baseY - yStep;
                    break;
                default:
                    break;
            }
            if (badgeImages != null && badgeImages[spriteIdx] != null) {
                g.drawImage(badgeImages[spriteIdx], starX, drawY, 3);
            } else {
                // Indices 0 and 2 are the unlit images and get the unlit fallback colour.
                if (spriteIdx != 0 && spriteIdx != 2) {
                    g.setColor(0xFFBC00);
                } else {
                    g.setColor(0x5862A4);
                }
                int drawW = badgeWidth - (badgeWidth >> 2);
                int drawH = badgeHeight - (badgeHeight >> 2);
                g.fillRect(starX - (drawW >> 1), drawY - (drawH >> 1), drawW, drawH);
                g.setColor(0);
                g.drawRect(starX - (drawW >> 1), drawY - (drawH >> 1), drawW - 1, drawH - 1);
            }
            starX += badgeWidth;
        }
    }

    private final void paintLevelSelect(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x1D1643);
        g.fillRect(0, 0, screenWidth, screenHeight);
        paintTileBackground(g);
        paintCarousel(g);
        paintIndicators(g);
        paintStarCount(g);
        paintSoftKeys(g, 0, 2);
    }

    public static void paintSoftKeys(Graphics g, int leftKey, int rightKey) {
        if (softKeysHidden) {
            return;
        }
        // The caller's clip is saved here and restored at the end, because the key drawing clips
        // to single frames.
        int kx = g.getClipX();
        int ky = g.getClipY();
        int kw = g.getClipWidth();
        int kh = g.getClipHeight();
        softKeySlideY = GameUtil.approach(softKeySlideY, 2, 0);
        softKeySlideX = GameUtil.approach(softKeySlideX, 2, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        int kt = screenHeight - softKeyHeight - softKeyMargin;
        int drawX;
        int drawY;
        int w;
        int h;
        // True means the left key is drawn; the banner blink clears it on alternate phases.
        boolean showLeftKey = true;
        // Blink the left key while the banner timer runs down.
        if (softKeySlideY == 0 && softKeySlideX == 0 && softKeyBlinkTimer > 0) {
            // softKeyBlinkTimer counts down once per frame. With softKeyBlinkMask = 8 the key is hidden while bit 3 of
            // the count is set: eight frames shown, eight hidden. Nothing sets softKeyBlinkTimer above 0, so
            // this blink never runs at present.
            if ((--softKeyBlinkTimer & softKeyBlinkMask) > softKeyBlinkMask >> 1) {
                showLeftKey = false;
            }
        }
        if (leftKey >= 0 && showLeftKey) {
            boolean flash = cooldowns[0] > 0 && softKeyPressedImage != null;
            if (softKeyImage != null) {
                int frameOffset = 0;
                // softKeyImage is a horizontal strip of key graphics. Shifting it left by leftKey *
                // softKeyWidth and clipping to one band shows a single frame.
                for (int i = 0; i < leftKey; i++) {
                    frameOffset += softKeyWidth;
                }
                drawX = softKeyMargin - GameUtil.fromFixed(softKeySlideX);
                drawY = kt + GameUtil.fromFixed(softKeySlideY);
                g.setClip(drawX, drawY, softKeyWidth, softKeyHeight);
                g.drawImage(flash ? softKeyPressedImage : softKeyImage, drawX - frameOffset, drawY, 20);
            } else {
                w = fonts[activeFont].stringWidth(strings[14][leftKey]) + 10;
                h = fonts[activeFont].getHeight() + 10;
                drawX = softKeyMargin - GameUtil.fromFixed(softKeySlideX);
                drawY = screenHeight - h + GameUtil.fromFixed(softKeySlideY);
                g.setColor(flash ? 0x48B535 : 0x1A6C56);
                g.fillRect(drawX, drawY, w, h);
                g.setColor(0);
                g.drawRect(drawX, drawY, w - 1, h - 1);
                fonts[activeFont].drawString(g, strings[14][leftKey], w >> 1, screenHeight - (h >> 1), 3);
            }
            // The touch areas are twice the band size, so the keys are easy to hit. A tap sets the
            // pending action and ends the frame immediately.
            if (isTapGesture(0, kt - softKeyHeight, softKeyWidth << 1, softKeyHeight << 1)) {
                pendingAction = -6;
                shortPulsePending = true;
                endFrame();
            }
        }
        if (rightKey >= 0) {
            boolean flash = cooldowns[1] > 0 && softKeyPressedImage != null;
            if (softKeyImage != null) {
                int frameOffset = 0;
                for (int i = 0; i < rightKey; i++) {
                    frameOffset += softKeyWidth;
                }
                drawX = screenWidth - softKeyWidth - softKeyMargin + GameUtil.fromFixed(softKeySlideX);
                drawY = kt + GameUtil.fromFixed(softKeySlideY);
                g.setClip(drawX, drawY, softKeyWidth, softKeyHeight);
                g.drawImage(flash ? softKeyPressedImage : softKeyImage, drawX - frameOffset, drawY, 20);
            } else {
                w = fonts[activeFont].stringWidth(strings[14][rightKey]) + 10;
                h = fonts[activeFont].getHeight() + 10;
                g.setColor(flash ? 0x48B535 : 0x1A6C56);
                g.fillRect(screenWidth - w, screenHeight - h, w, h);
                g.setColor(0);
                g.drawRect(screenWidth - w, screenHeight - h, w - 1, h - 1);
                fonts[activeFont].drawString(g, strings[14][rightKey], screenWidth - (w >> 1), screenHeight - (h >> 1), 3);
            }
            if (isTapGesture(screenWidth - (softKeyWidth << 1), kt - softKeyHeight, softKeyWidth << 1, softKeyHeight << 1)) {
                pendingAction = -7;
                shortPulsePending = true;
                endFrame();
            }
        }
        g.setClip(kx, ky, kw, kh);
    }

    // Draws one frame of a sprite sheet, clipped to the current clip rectangle.
    private static void paintSprite(Graphics g, int sheet, int frame, int x, int y) {
        // Frame 0 means no sprite, and a negative flag marks a frame as not drawable.
        if (frame == 0) {
            return;
        }
        if (spriteFlags[frame] < 0) {
            return;
        }
        if (spriteImages[sheet] == null) {
            return;
        }
        int kx = g.getClipX();
        int ky = g.getClipY();
        int kw = g.getClipWidth();
        int kh = g.getClipHeight();
        int drawX = x + offsetsX[frame];
        int drawY = y + offsetsY[frame];
        int w = frameWidths[frame];
        int h = frameHeights[frame];
        if (drawX >= screenWidth || drawY >= screenHeight || drawX + w < 0 || drawY + h < 0) {
            return;
        }
        int clipX = drawX;
        int clipY = drawY;
        int clipW = w;
        int clipH = h;
        // The frame rectangle is intersected with the caller's clip, so a sprite never draws
        // outside the region the caller set.
        if (clipX < kx) {
            clipW -= kx - clipX;
            clipX = kx;
        }
        if (clipY < ky) {
            clipH -= ky - clipY;
            clipY = ky;
        }
        if (clipX + clipW > kx + kw) {
            clipW = kx + kw - clipX;
        }
        if (clipY + clipH > ky + kh) {
            clipH = ky + kh - clipY;
        }
        if (clipW <= 0 || clipH <= 0) {
            g.setClip(kx, ky, kw, kh);
            return;
        }
        g.setClip(clipX, clipY, clipW, clipH);
        // The whole sheet is drawn, shifted by the frame's anchor, so only the frame's region
        // shows through the clip. Anchor 20 is TOP|LEFT.
        g.drawImage(spriteImages[sheet], drawX - frameSheetX[frame], drawY - frameSheetY[frame], 20);
        g.setClip(kx, ky, kw, kh);
    }

    private static void paintGoalCounts(Graphics g, int x, int y) {
        int i;
        int drawX;
        int drawY;
        int baseX = x - (goalRowWidth >> 1);
        for (i = 0; i < goalCount; i++) {
            // levelGoals rows hold: [0] a 1-based icon frame, [1] the count still needed, [2] the
            // target, [3] and [4] x and y offsets, [5] a fixed-point slide, [6] the text width.
            drawX = baseX + levelGoals[i][3] + GameUtil.fromFixed(levelGoals[i][5]);
            drawY = y + levelGoals[i][4];
            if (goalIconImage != null) {
                drawClippedImage(g, goalIconImage, goalIconFrames,
                        levelGoals[i][0] - 1, drawX, drawY, 6);
                drawX += goalIconWidth;
            }

            drawImageText(g, 1, (levelGoals[i][1]) + "", drawX + menuPadding, drawY, 6);

        }

    }

    private static void paintScoreLabel(Graphics g, int x, int y) {
        int pointsLeft = targetScore - baseScore;
        // The count of points still missing is never negative.
        if (pointsLeft < 0) {
            pointsLeft = 0;
        }
        String scoreText = "" + pointsLeft;
        int iconW = labelIconWidths[0];
        int iconGap = (iconW > 0) ? (measureText("0", 1, false) >> 1) : 0;
        // The icon, the gap and the text are centred as one block on x.
        int left = x - (iconW + iconGap + measureText(scoreText, 1, false) >> 1);
        if (labelIcons != null && labelIcons[0] != null) {
            g.drawImage(labelIcons[0], left, y, 6);
            left += iconW + iconGap;
        }
        drawImageText(g, 1, scoreText, left, y, 6);

    }

    private final void paintPath(Graphics g) {
        if (pathLength == 0) {
            return;
        }
        int lastX = -1;
        int lastY = -1;
        g.setColor(palette[colorIndex][currentType]);
        for (int i = 0; i < pathLength; i++) {
            int col = pathCols[i];
            int row = pathRows[i];
            // Path entries are (column, row) pairs looked up as cellIds[row][col]; pathCols and
            // pathRows must hold at least pathLength entries.
            int id = cellIds[row][col];
            int cx = cellData[id][2] + GameUtil.fromFixed(cellData[id][4]);
            int cy = cellData[id][3] + GameUtil.fromFixed(cellData[id][5]);
            if (i > 0) {
                // The line is thickened by drawing lineThickness parallel copies. With
                // lineThickness 3 the offsets are -1, 0 and 1. Vertical segments are offset in x,
                // all others in y.
                for (int o = lineThickness - 1; o >= 0; o--) {
                    int off = (o - (lineThickness >> 1));
                    if (lastX == cx) {
                        g.drawLine(lastX + off, lastY, cx + off, cy);
                    } else {
                        g.drawLine(lastX, lastY + off, cx, cy + off);
                    }
                }
            }
            lastX = cx;
            lastY = cy;
        }
    }

    private final void showWaitMessage() {
        byte savedState = gameState;
        // refreshScreen is run as if in state 12, and the real state is restored afterwards.
        gameState = 12;
        refreshScreen();
        gameState = savedState;
    }

    private static void paintMessage(Graphics g, String text) {
        int boxHeight = fonts[activeFont].getHeight() + 6;
        // The message box sits just above the soft-key band. Its black fill is at alpha 128 only
        // when alphaFills is set (see fillRectClipped), otherwise opaque, and anchor 33 is
        // HCENTER|BOTTOM.
        int boxTop = screenHeight - boxHeight - softKeyHeight - 5;
        fillRectClipped(g, 0, boxTop, screenWidth, boxHeight, 0, 128);
        fonts[activeFont].drawString(g, text, centerX, boxTop + fonts[activeFont].getHeight() + 3, 33);
    }

    private final void paintMenu(Graphics g) {
        paintTileBackground(g);
        int font = loadedFontIndex(textFontIndex);
        int lineGap = fonts[font].spacing;
        int lineH = fonts[font].getHeight();
        int step = lineH + lineGap;
        // The panel padding is a quarter of the horizontal margin. The list is centred vertically
        // in the area above the soft-key band.
        int pad = (screenWidth - menuPanelWidth) >> 2;
        int totalH = 0;
        for (int i = 0, n = textLines.length; i < n; i++) {
            totalH += step;
        }
        // The gap after the last line is removed, so totalH = n * step - lineGap.
        totalH -= lineGap;
        int left = (screenWidth - menuPanelWidth) >> 1;
        int top = (screenHeight - softKeyHeight - totalH) >> 1;
        drawBox(g, left - pad, top - pad, menuPanelWidth + (pad << 1), totalH + (pad << 1), font == activeFont);
        int y = top + (lineH >> 1);
        for (int i = 0, n = textLines.length; i < n; i++) {
            fonts[font].drawString(g, textLines[i], left, y, 6);
            y += step;
        }
        // A tap anywhere on the screen triggers action 53.
        if (isTapGesture(0, 0, screenWidth, screenHeight)) {
            pendingAction = 53;
            shortPulsePending = true;
        }
        paintSoftKeys(g, 0, 4);
    }

    private static void fillRectClipped(Graphics g, int x, int y, int w, int h, int color, int alpha) {
        // When alphaFills is set, BaseCanvas.fillAlpha is used. Otherwise the fill is opaque and alpha is
        // ignored.
        if (alphaFills) {
            BaseCanvas.fillAlpha(g, x, y, w, h, color, alpha);
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setColor(color);
        g.setClip(x, y, w, h);
        g.fillRect(x, y, w, h);
        g.setClip(cx, cy, cw, ch);
    }

    private static void updateAngle(int delta, int radius) {
        angle += delta;
        // The loops wrap any delta, even several turns, into 0..359.
        while (angle >= 360) {
            angle -= 360;
        }
        while (angle < 0) {
            angle += 360;
        }
        // Reading the table 90 degrees ahead gives the cosine component. At angle 0 the offset is
        // the full table peak times radius.
        int idx = angle + 90;
        if (idx >= 360) {
            idx -= 360;
        }
        // The table values are scaled by 65536, so the shift brings the product back to pixels.
        selectedOffsetY = (GameUtil.sinTable[idx] * radius) >> 16;
    }

    private static void quitGame() {
        mainMenuActive = false;
        gameLoopRunning = true;
        Engine.halt();
    }

    private static void resetArrowKeys() {
        ArrowKeys.setBounds(0, screenHeight);
        ArrowKeys.setListener(null);
        endFrame();
        pendingAction = 0;
    }

    private static void openUrl() {
        try {
            // If the platform request fails, the address is shown in a message instead. A failure
            // of that message is ignored.
            NET_Lizard.instance.platformRequest(siteUrl);
        } catch (Exception e) {
            try {
                ArrowKeys.showMessage(null, ArrowKeys.messages[9][0] + siteUrl);
            } catch (Exception ignored) {
            }
        }
    }

    private final void exitToMenu() {
        loadMenu();
        loadImageSet(6, false);
        ArrowKeys.setBounds(0, screenHeight);
        ArrowKeys.setBackground(null);
        backgroundImage = null;
        loadMenu();
        endFrame();
        pendingAction = 0;
    }

    public final void startGame() {
        // The canvas is made current before the game thread starts. Starting the same Thread twice
        // throws IllegalThreadStateException, so this runs once.
        Display.getDisplay(NET_Lizard.instance).setCurrent(this);
        gameThread.start();
    }

    private static int totalStars() {
        int sum = 0;
        // The per-level arrays must hold at least levelCount entries.
        for (int i = 0; i < levelCount; i++) {
            sum += starRating(i);
        }
        return sum;
    }

    // Returns the first index for which no track file exists in any of the audio formats.
    private static int findFreeTrackIndex(String prefix) {
        // No upper bound: the scan continues while any of the four formats exists for index i.
        for (int i = 0; ; i++) {
            try {
                int size = GameUtil.loader.sizeOf(prefix + i + ".mid");
                if (size <= 0) {
                    size = GameUtil.loader.sizeOf(prefix + i + ".amr");
                }
                if (size <= 0) {
                    size = GameUtil.loader.sizeOf(prefix + i + ".mp3");
                }
                if (size <= 0) {
                    size = GameUtil.loader.sizeOf(prefix + i + ".wav");
                }
                if (size <= 0) {
                    return i;
                }
            } catch (OutOfMemoryError ignored) {
                return i;
            }
        }
    }

    private static int measureText(String text, int font, boolean fallback) {
        if (text == null) {
            return 0;
        }
        int len = text.length();
        if (len <= 0) {
            return 0;
        }
        // Bitmap digits have a fixed advance: len * (width + spacing) - spacing. Three digits at
        // width 8 and spacing 1 measure 26.
        if (labelIcons != null && labelIcons[font] != null && !fallback) {
            int w = 0;
            for (int i = 0; i < len; i++) {
                w += charWidth[font] + charSpacing[font];
            }
            return w - charSpacing[font];
        }
        // Without bitmap digits, or with fallback set, the active text font measures the string.
        return fonts[activeFont].stringWidth(text);
    }

    private static int blockSetIndex() {
        // Light palettes (isLightBackground: colour 0, variants 0 to 2) use block set 0; the others use
        // colorIndex + 1.
        if (isLightBackground()) return 0;
        return colorIndex + 1;
    }

    private static int totalLevelScore() {
        int bonus = 0;
        for (int i = 0; i < levelCount; i++) {
            bonus += levelScores[i];
        }
        return bonus;
    }

    // Stars earned by how far the result stays under the level's goal, in percent.
    private static int starRating(int idx) {
        // A zero result means not cleared, and a result above the goal earns nothing.
        if (levelResults[idx] != 0 && levelResults[idx] <= goals[idx]) {
            // The saving is measured as a percentage of the goal. Goal 100 and result 65 give 35%,
            // which is 3 stars; exactly 30% gives 2.
            int pct = (goals[idx] - levelResults[idx]) * 100 / goals[idx];
            if (pct > 30) {
                return 3;
            } else if (pct > 20) {
                return 2;
            } else if (pct > 10) {
                return 1;
            } else {
                return 0;
            }
        }
        return 0;
    }

    /** Maps a menu item id to its icon frame in itemClip. Unlisted ids map to -1. */
    private static int menuIconFrame(int item) {
        int frame;
        switch (item) {
            case 18: frame = 0; break;
            case 27: frame = 1; break;
            case 13: frame = 7; break;
            case 38: frame = 3; break;
            case 29: frame = 4; break;
            case 28: frame = 2; break;
            case 12: frame = 6; break;
            case 7: frame = 8; break;
            case 5: frame = 5; break;
            default: frame = -1; break;
        }
        return frame;
    }

    private static int countLevels() {
        byte[] buffer = GameUtil.loader.readBytes(GameUtil.decode(menuCodes), -1);
        int off = 0;
        int total = 0;
        // each record: header, then width * height cells
        while (off < buffer.length) {
            // The width and height are signed bytes. The record length is the header plus w * h
            // cells, so 4 x 3 takes LEVEL_HEADER_SIZE + 12 bytes. An empty buffer yields 0.
            int w = buffer[off];
            int h = buffer[off + 1];
            off += LEVEL_HEADER_SIZE + w * h;
            total++;
        }
        return total;
    }

    private static int goalTarget(int tileType) {
        // Scans from the end, so the last row with a matching id wins. Returns 0 when none match.
        for (int i = levelGoals.length - 1; i >= 0; i--) {
            if (levelGoals[i][0] == tileType) {
                return levelGoals[i][2];
            }
        }
        return 0;
    }

    public static int loadedFontIndex(int font) {
        // Falls back to the nearest lower font whose glyphs are loaded. Index 0 is returned even
        // if it is not loaded.
        while (font > 0 && fonts[font].glyphImage == null) {
            font--;
        }
        return font;
    }

    private static int resultButtonCode(int button) {
        int code;
        switch (button) {
            case 0: code = 3; break;
            case 1: code = 1; break;
            case 2:
                if (levelWon) {
                    code = 4;
                    break;
                }
                code = 2;
                break;
            // Buttons other than 0, 1 and 2 map to 0, and button 2 depends on levelWon.
            default: code = 0; break;
        }
        return code;
    }

    private static int hoveredLevel() {
        int sum = 0;
        int i = 0;
        // Equals currentPage * cellsPerPage + hoverIndex, so page 2 with 10 per page and item 3
        // gives 23.
        while (i < currentPage) {
            sum += cellsPerPage;
            i++;
        }
        return sum + hoverIndex;
    }

    private static String formatTime(long ms) {
        // Hours are dropped and only minutes within the hour are kept. For example, 3,725,000 ms
        // is 3725 s, which gives 5 s and (3720 % 3600) / 60 = 2 min, or "02:05". The digits are
        // also written into timeMinuteDigits (minutes) and timeSecondDigits (seconds) as a side effect.
        int totalSeconds = (int) (ms / 1000L);
        int secs = totalSeconds % 60;
        int secondsInHour = (totalSeconds - secs) % 3600;
        int mins = secondsInHour / 60;
        timeMinuteDigits[1] = mins % 10;
        timeMinuteDigits[0] = mins / 10;
        timeSecondDigits[1] = secs % 10;
        timeSecondDigits[0] = secs / 10;
        StringBuffer sb = new StringBuffer();
        sb.append(timeMinuteDigits[0]);
        sb.append(timeMinuteDigits[1]);
        sb.append(":");
        sb.append(timeSecondDigits[0]);
        sb.append(timeSecondDigits[1]);
        return sb.toString();
    }

    private final void returnToMainMenu() {
        showWaitMessage();
        mainMenuActive = true;
        gameLoopRunning = false;
        saveState((byte) 3);
        releaseLevelData();
    }

    public final void hideNotify() {
        inBackground = true;
        startupStage = 1;
        pauseSounds();
        // The timer is stopped and play paused only when the app is not exiting. While
        // exiting, lastTickTime is cleared but gameLoopRunning stays true.
        if (gameLoopRunning && !resultsShown) {
            lastTickTime = 0L;
            if (!NET_Lizard.isExiting()) {
                pauseMenuActive = true;
                gameLoopRunning = false;
            }
        }
    }

    public static final String emptyText() {
        return "";
    }

    public static final int getTotalScore() {
        return bestScore;
    }

    private static void loadLevelLimits() {
        goals = new int[levelCount];
        byte[] buffer = GameUtil.loader.readBytes(GameUtil.decode(menuCodes), -1);
        int off = 0;
        int level = 0;
        // Records beyond levelCount are ignored. If the file holds fewer records, the remaining
        // goals stay 0.
        while (off < buffer.length && level < levelCount) {
            int w = buffer[off];
            int h = buffer[off + 1];
            // Two big-endian 16-bit values are read from header bytes 4-5 and 6-7. When the second
            // is positive it is taken as seconds and turned into ms, so 0x00 0x3C gives 60000.
            // Otherwise the first is used as it stands.
            int movesGoal = ((buffer[off + 4] & 0xFF) << 8) + (buffer[off + 5] & 0xFF);
            int limitSeconds = ((buffer[off + 6] & 0xFF) << 8) + (buffer[off + 7] & 0xFF);
            int limitMs = limitSeconds * 1000;
            goals[level] = limitMs > 0 ? limitMs : movesGoal;
            off += LEVEL_HEADER_SIZE + w * h;
            level++;
        }
    }

    private final void initGridState() {
        cellData = null;
        for (int row = 0; row < boardRowCount; row++) {
            for (int col = 0; col < colCount; col++) {
                spawnCell(col, row);
            }
        }
    }

    private void initScreenSize() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        screenCenterY = screenHeight >> 1;
        gridSize = screenWidth / 3;
        GameUtil.setScreenSize(this, screenWidth, screenHeight);
        loadImageSets();
    }

    private static void layoutLockedPageText() {
        if (starCount >= pageThresholds[currentPage]) {
            return;
        }
        int minSide;
        // The message is three quarters of the shorter side wide, so 240 x 320 gives 180.
        messageWidth = (minSide = screenWidth < screenHeight ? screenWidth : screenHeight) - (minSide >> 2);
        String message = "";
        int remaining = pageThresholds[currentPage] - starCount;
        for (int i = 0; i < strings[7].length; i++) {
            message = message + strings[7][i];
            if (i == 0) {
                // The number of stars still needed goes after the first piece of the text.
                message = message + " " + remaining + " ";
            }
        }
        fontIdx = loadedFontIndex(textFontIndex);
        int h = fonts[fontIdx].getHeight();
        textAreaWidth = messageWidth;
        splitLines(message, false);
        // Two extra line heights are reserved beyond the wrapped text. For 2 lines with height 12
        // and spacing 2 that gives 4 * 14 - 2 = 54.
        messageHeight = (textLines.length + 2) * (h + fonts[fontIdx].spacing) - fonts[fontIdx].spacing;
    }

    private static void centerCursor() {
        // The cursor starts in the middle cell, so 5 columns give column 2, before moveCursorToCell
        // moves it.
        cursorCol = colCount >> 1;
        cursorRow = boardRowCount >> 1;
        moveCursorToCell();
    }

    private static void applyFontSpacing() {
        if (fonts == null) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            if (fonts[i] != null) {
                // Only the first two fonts are adjusted. Layout values not listed here (above 6)
                // keep their current spacing.
                switch (sizeProfile) {
                    case 0:
                    case 5:
                        fonts[i].charSpacing = -3;
                        break;
                    case 1:
                    case 2:
                        fonts[i].charSpacing = 0;
                        break;
                    case 3:
                    case 4:
                    case 6:
                        fonts[i].charSpacing = -4;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static void chooseIntroDialog() {
        switch (goalType) {
            case 2: statusDialogKind = 1; break;
            // Blank takes precedence over solid, because its check comes later and overwrites
            // statusDialogKind.
            default:
                statusDialogKind = 0;
                if (levelHasBlock(TILE_SOLID)) {
                    statusDialogKind = 2;
                }
                if (levelHasBlock(TILE_BLANK)) {
                    statusDialogKind = 3;
                    break;
                }
                break;
        }
    }

    private static void computeHudHeight() {
        if (headerImages == null) {
            return;
        }
        if (headerImages[0] != null) {
            titleHeight = headerImages[0].getHeight();
        }
        // The result is the taller of header images 0 and 3, plus the height of image 1.
        if (headerImages[3] != null && titleHeight < headerImages[3].getHeight()) {
            titleHeight = headerImages[3].getHeight();
        }
        if (headerImages[1] != null) {
            titleHeight += headerImages[1].getHeight();
        }
    }

    private final void layoutItemGrid(int entryCount) {
        this.itemGridCols = 3;
        // Rows are rounded up, so 7 items need 3 rows.
        this.itemGridRows = entryCount / this.itemGridCols;
        if (entryCount % this.itemGridCols != 0) {
            this.itemGridRows++;
        }
        int minSide = screenWidth < screenHeight ? screenWidth : screenHeight;
        // Four cell widths fit across the shorter side after three gaps. For 240 px and itemIconWidth 6
        // that is (240 - 18) / 4 = 55, and the height is 27.
        this.itemSpacingX = (minSide - this.itemGridCols * itemIconWidth) / (this.itemGridCols + 1);
        this.itemSpacingY = this.itemSpacingX >> 1;
        this.itemGrid = new int[this.itemGridRows][this.itemGridCols];
        int r = 0;
        while (r < this.itemGridRows) {
            int c = 0;
            while (c < this.itemGridCols) {
                this.itemGrid[r][c] = -1;
                c++;
            }
            r++;
        }
        // The number of cells filled comes from actionTable, not from entryCount. Cells left at -1
        // are empty.
        int total = actionTable[currentMenu][2];
        int i = 0;
        int gr = 0;
        while (gr < this.itemGridRows) {
            int gc = 0;
            // a lone last item is shifted to the middle column
            if (total - i == 1) {
                gc = 1;
            }
            while (gc < this.itemGridCols) {
                this.itemGrid[gr][gc] = i;
                i++;
                if (i >= total) {
                    break;
                }
                gc++;
            }
            gr++;
        }
    }

    private static void prepareConfirmText() {
        if (isConfirmMenu()) {
            int questionIndex = 0;
            if (pauseMenuMode) {
                switch (currentMenu) {
                    case 6: questionIndex = 1; break;
                    case 8: questionIndex = 2; break;
                    case 21: questionIndex = 3; break;
                }
            } else {
                switch (currentMenu) {
                    case 3: questionIndex = 2; break;
                    case 23: questionIndex = 4; break;
                }
            }
            int fontIdx = loadedFontIndex(textFontIndex);
            // The confirmation question wraps at three quarters of the screen width.
            int maxWidth = screenWidth - (screenWidth >> 2);
            String question = strings[5][questionIndex];
            tipLines = GameUtil.loader.wrap(question, fonts[fontIdx], maxWidth, true);
            int lineH = fonts[fontIdx].getHeight();
            int gap = fonts[fontIdx].spacing;
            int totalH = tipLines.length * (lineH + gap) - gap;
            // The question box height is the text block plus twice the width of "000" as padding.
            timeTextWidth = fonts[fontIdx].stringWidth("000");
            hintBoxHeight = totalH + (timeTextWidth << 1);
        }
    }

    private static void initDefaultTimes() {
        timeTier = 5;
        levelTimeLimits = new long[levelCount];
        // Level 0 gets 180999 ms. Levels 1-4 each add 90 s and later levels add 60 s, so level 4
        // is 540999 and level 5 is 600999. levelCount must be at least 1.
        levelTimeLimits[0] = 180999L;
        for (int i = 1; i < levelCount; i++) {
            levelTimeLimits[i] = levelTimeLimits[i - 1];
            if (i < 5) {
                levelTimeLimits[i] += 90000L;
            } else {
                levelTimeLimits[i] += 60000L;
            }
        }
    }

    private final void showLevelLoading(int steps) {
        loadMenu();
        loadTitle(false);
        // These loads bring in the images and the text font that the loading screen draws with.
        // fonts[activeFont].getHeight() does not depend on them, and loadFonts never loads
        // activeFont.
        loadFonts(false, true);
        loadPuImages();
        loadImageSet(5, false);
        gameState = 5;
        int fontH = fonts[activeFont].getHeight();
        int panelW = screenWidth >> 1;
        // Centres a panel half the screen wide. For a 240-px width that is x = (240 - 120) >> 1 =
        // 60.
        startLoadingBar(steps, screenWidth - panelW >> 1, screenCenterY, panelW, fontH, strings[0][6]);
    }

    private void layoutGridCells() {
        // A tile's size is kept free at the top and on both sides, and the gap is half a tile. For
        // a 240-px width and 20-px tiles that gives gap 10, availW 200, 6 columns, gridW 170,
        // startX 35 and a first centre at x 45.
        int gap = this.tileWidth >> 1;
        int availW = screenWidth - (tileWidth << 1);
        int availH = (screenHeight - softKeyHeight) - this.tileHeight;
        gridCols = availW / (this.tileWidth + gap);
        gridRows = availH / (this.tileHeight + gap);
        int gridW = ((this.tileWidth + gap) * gridCols) - gap;
        int gridH = ((this.tileHeight + gap) * gridRows) - gap;
        gridCells = new int[gridRows][gridCols][4];
        int startX = (screenWidth - gridW) >> 1;
        int startY = tileHeight + ((screenHeight - softKeyHeight - tileHeight - gridH) >> 1);
        int curY = startY + (this.tileHeight >> 1);
        int r = 0;
        while (r < gridRows) {
            int curX = startX + (this.tileWidth >> 1);
            int c = 0;
            while (c < gridCols) {
                // Slots [1] and [2] hold the centre of each cell, not its corner.
                gridCells[r][c][1] = curX;
                gridCells[r][c][2] = curY;
                curX += this.tileWidth + gap;
                c++;
            }
            curY += this.tileHeight + gap;
            r++;
        }
    }

    // indices 0, 1, ..., n-1, ..., 1, 0
    private final void buildPingPong() {
        pingPongFrames = new int[(pingPongSize << 1) - 1];
        for (int i = 0; i < pingPongFrames.length; i++) {
            int idx = i;
            if (i >= pingPongSize) {
                // Mirrors the second half, so for pingPongSize 3, i = 3 maps to 2*3 - 2 - 3 = 1,
                // giving 0,1,2,1,0. A pingPongSize of 0 gives a negative array length.
                idx = (pingPongSize << 1) - 2 - i;
            }
            pingPongFrames[i] = idx;
        }
    }

    private static void layoutBoard() {
        pathCols = new int[colCount * boardRowCount];
        pathRows = new int[colCount * boardRowCount];
        drawOrder = new int[colCount * boardRowCount];
        boardWidth = colCount * cellSize;
        boardHeight = boardRowCount * cellHeight;
        // The shift binds after the subtraction, so this centres the board horizontally.
        boardX = screenWidth - boardWidth >> 1;
        int freeHeight = screenHeight - boardHeight - titleHeight - softKeyHeight;
        // In landscape the bottom band is not subtracted from the free height.
        if (screenWidth > screenHeight) {
            freeHeight = screenHeight - boardHeight - titleHeight;
        }
        boardY = titleHeight + (freeHeight >> 1);
        int next = 0;
        cellIds = new int[boardRowCount][colCount];
        for (int row = 0; row < boardRowCount; row++) {
            for (int col = 0; col < colCount; col++) {
                // Ids are row-major, so id = row * colCount + col.
                cellIds[row][col] = next++;
            }
        }
    }

    private static void detectAudio() {
        musicTrackCount = findFreeTrackIndex("/mm");
        soundTrackCount = findFreeTrackIndex("/");
        musicAvailable = musicTrackCount != 0;
        // Sound is turned off only when there is no "/mm.mid" resource and no tracks of either
        // kind.
        if (GameUtil.loader.sizeOf("/mm.mid") <= 0 && soundTrackCount == 0 && musicTrackCount == 0) {
            soundAvailable = false;
            return;
        }
        soundAvailable = true;
    }

    private static void loadLevelGoals(boolean fromData, byte[] buffer, int fileOffset) {
        int goalRows = 0;
        if (fromData) {
            // Rows are created only for block types whose stored byte is positive: column 0 holds
            // the type id (index plus one), and columns 1 and 2 hold the byte, the count to
            // collect. goalCount must be at least the number of such types.
            levelGoals = new int[goalCount][7];
            for (int i = 0; i < blockCount; i++) {
                if (buffer[fileOffset + i] > 0) {
                    levelGoals[goalRows][0] = i + 1;
                    levelGoals[goalRows][2] = buffer[fileOffset + i];
                    levelGoals[goalRows][1] = levelGoals[goalRows][2];
                    goalRows++;
                }
            }
        } else {
            // Without the flag, levelGoals must already exist. Column 1 is restored from column 2,
            // and columns 3 and 4 are cleared.
            for (int i = 0; i < goalCount; i++) {
                levelGoals[i][1] = levelGoals[i][2];
                levelGoals[i][3] = 0;
                levelGoals[i][4] = 0;
            }
        }
    }

    private final void pickDistinctRandoms() {
        hintBlockTypes = new int[3];
        int filled = 0;
        // Fills hintBlockTypes with three different values between 1 and dotColorCount. With fewer
        // than three possible values the search never ends.
        while (filled < 3) {
            int candidate = GameUtil.random(1, dotColorCount);
            while (true) {
                // The candidate always moves up by at least one before it is checked, wrapping
                // from dotColorCount back to 1.
                candidate++;
                if (candidate > dotColorCount) {
                    candidate = 1;
                }
                boolean taken = false;
                for (int i = 0; i < filled; i++) {
                    if (hintBlockTypes[i] == candidate) {
                        taken = true;
                        break;
                    }
                }
                if (!taken) {
                    break;
                }
            }
            hintBlockTypes[filled] = candidate;
            filled++;
        }
    }

    private static void setupSlideAnim(int halfTurns) {
        swingMode = GameUtil.random(0, 3);
        // Every value from 0 to 3 sets both an angle and a base, which applySlideOffset reads next.
        switch (swingMode) {
            case 0:
                swingAngle = 270;
                swingAmplitude = screenHeight;
                break;
            case 1:
                swingAngle = 90;
                swingAmplitude = screenHeight;
                break;
            case 2:
                swingAngle = 90;
                swingAmplitude = screenWidth;
                break;
            case 3:
                swingAngle = 270;
                swingAmplitude = screenWidth;
                break;
        }
        applySlideOffset();
        swingRate = 500;
        swingCount = 0;
        swingLimit = halfTurns;
    }

    private final void prepareResults() {
        levelScores[levelNumber] = baseScore;
        // In timed mode the stored time is the time used, meaning the limit minus what remains.
        // Otherwise it is the number of moves made.
        levelResults[levelNumber] = timeLimitMs > 0 ? timeLimitMs - (int) timeLeftMs : movesMade;
        starsEarned = starRating(levelNumber);
        // Runs after the latest moves, time and rank are in place, since those are what it stores.
        storeResults();
        resultsShown = true;
        resultChoice = levelWon ? 2 : 1;
        setupSlideAnim(3);
        playEvent(levelWon ? 2 : 3);
        int fontH;
        resultRowGap = (fontH = fonts[activeFont].getHeight()) >> 1;
        dialogPadding = fonts[activeFont].stringWidth("00");
        dialogWidth = 0;
        starDelays = new int[maxStars];
        int offset = 4;
        for (int i = 0; i < maxStars; i++) {
            // The offsets run 4, 8, 12 and so on.
            starDelays[i] = offset;
            offset += 4;
        }
        for (int i = 0; i < strings[3].length; i++) {
            int width = fonts[activeFont].stringWidth(strings[3][i]);
            if (dialogWidth < width) {
                dialogWidth = width;
            }
        }
        int extent;
        if (hasKeyButtons()) {
            extent = 0;
            for (int i = resultButtonCount - 1; i >= 0; i--) {
                extent += frameWidth;
            }
        } else {
            extent = 0;
            for (int i = strings[10].length - 1; i >= 0; i--) {
                int width = fonts[activeFont].stringWidth(strings[10][i]);
                if (extent < width) {
                    extent = width;
                }
            }
            menuItemWidth = extent;
        }
        if (dialogWidth < extent) {
            dialogWidth = extent;
        }
        // The panel width is the widest label plus a margin of "00" on each side.
        dialogWidth += dialogPadding << 1;
        lineGap = fontH;
        // Two font lines with one padding between them, plus the same two-digit margin.
        dialogHeight = (resultRowGap + lineGap) * 2 - resultRowGap + (dialogPadding << 1);
        showStarRow = false;
        if (hasKeyButtons()) {
            if (levelWon) {
                if (starImages != null) {
                    dialogHeight += resultRowGap + starHeight + starStep;
                    showStarRow = true;
                }
            } else if (scoreIcon != null) {
                dialogHeight += resultRowGap + scoreIconHeight;
            }
        }
        if (hasKeyButtons()) {
            dialogHeight += resultRowGap + frameHeight;
            return;
        }
        dialogHeight += (resultRowGap + buttonHeight) * resultButtonCount;
    }

    // Picks a random entry pattern: start delays go to [6], start offsets to [4] and [5].
    private final void startEntryAnimation() {
        if (animationsOff) {
            return;
        }
        // Runs the current animation to its end first, so the new offsets start from pieces at
        // rest.
        while (dropCells(false)) {
            // finish whatever is still moving
        }
        // Delays in [6] grow by dropDelayStep for each row or column, so the pieces start in turn.
        // Cases 2-4 and 7-9 subtract from the existing [5] and cases 8-9 add to [4], while cases
        // 0, 1 and 5 overwrite [4].
        int flipH = 0;
        int flipV = 0;
        switch (GameUtil.random(0, 9)) {
            case 0:
                for (int i = boardRowCount - 1; i >= 0; i--) {
                    for (int j = 0; j < colCount; j++) {
                        int index = cellIds[i][j];
                        cellData[index][6] = flipH;
                        cellData[index][4] = -GameUtil.toFixed(boardWidth);
                    }
                    flipH += dropDelayStep;
                }
                break;
            case 1:
                for (int i = boardRowCount - 1; i >= 0; i--) {
                    for (int j = 0; j < colCount; j++) {
                        int index = cellIds[i][j];
                        cellData[index][6] = flipH;
                        cellData[index][4] = GameUtil.toFixed(boardWidth);
                    }
                    flipH += dropDelayStep;
                }
                break;
            case 2:
                for (int i = boardRowCount - 1; i >= 0; i--) {
                    for (int j = 0; j < colCount; j++) {
                        int index = cellIds[i][j];
                        cellData[index][6] = flipH;
                        cellData[index][5] -= GameUtil.toFixed(boardHeight);
                    }
                    flipH += dropDelayStep;
                }
                break;
            case 3:
                for (int j = 0; j < colCount; j++) {
                    for (int i = boardRowCount - 1; i >= 0; i--) {
                        int index = cellIds[i][j];
                        cellData[index][6] = flipH;
                        cellData[index][5] = cellData[index][5] - GameUtil.toFixed(boardHeight);
                    }
                    flipH += dropDelayStep;
                }
                break;
            case 4:
                for (int j = colCount - 1; j >= 0; j--) {
                    for (int i = boardRowCount - 1; i >= 0; i--) {
                        int index = cellIds[i][j];
                        cellData[index][6] = flipH;
                        cellData[index][5] = cellData[index][5] - GameUtil.toFixed(boardHeight);
                    }
                    flipH += dropDelayStep;
                }
                break;
            case 5:
                for (int i = boardRowCount - 1; i >= 0; i--) {
                    // The toggle flips before the first row, so the bottom row gets the negative
                    // offset and the rows above alternate.
                    flipV++;
                    if (flipV >= 2) {
                        flipV = 0;
                    }
                    for (int j = 0; j < colCount; j++) {
                        int index = cellIds[i][j];
                        cellData[index][6] = flipH;
                        if (flipV == 0) {
                            cellData[index][4] = GameUtil.toFixed(boardWidth);
                        } else {
                            cellData[index][4] = -GameUtil.toFixed(boardWidth);
                        }
                    }
                    flipH += dropDelayStep;
                }
                break;
            case 6:
                // Random offsets only. The [6] delays are left as they were.
                for (int i = boardRowCount - 1; i >= 0; i--) {
                    for (int j = 0; j < colCount; j++) {
                        int index = cellIds[i][j];
                        cellData[index][4] = GameUtil.toFixed(GameUtil.random(-boardWidth, boardWidth));
                        cellData[index][5] = GameUtil.toFixed(GameUtil.random(-boardHeight, boardHeight));
                    }
                }
                break;
            case 7:
                for (int j = 0; j < colCount; j++) {
                    // Each column gets its own random start delay, and each piece above it adds a
                    // further random step.
                    int level = GameUtil.random(0, 8);
                    for (int i = boardRowCount - 1; i >= 0; i--) {
                        int index = cellIds[i][j];
                        cellData[index][6] = level;
                        cellData[index][5] = cellData[index][5] - GameUtil.toFixed(boardHeight);
                        level += GameUtil.random(1, 4);
                    }
                }
                break;
            case 8:
                for (int i = 0; i < boardRowCount; i++) {
                    // A checkerboard pattern. The phase restarts at i % 2 on every row.
                    flipH = i % 2;
                    for (int j = 0; j < colCount; j++) {
                        int index = cellIds[i][j];
                        cellData[index][6] = 0;
                        if (flipH == 0) {
                            cellData[index][4] += GameUtil.toFixed(boardWidth);
                            cellData[index][5] = cellData[index][5] - GameUtil.toFixed(boardHeight);
                        } else {
                            cellData[index][4] -= GameUtil.toFixed(boardWidth);
                            cellData[index][5] += GameUtil.toFixed(boardHeight);
                        }
                        flipH++;
                        if (flipH >= 2) {
                            flipH = 0;
                        }
                    }
                }
                break;
            case 9: {
                int[] ks = new int[colCount];
                for (int idx = 0; idx < ks.length; idx++) {
                    ks[idx] = idx;
                }
                int[] colOrder = copyShuffled(ks.length, ks);
                for (int k = 0; k < colCount; k++) {
                    for (int i = 0; i < boardRowCount; i++) {
                        int index = cellIds[i][colOrder[k]];
                        cellData[index][6] = flipH;
                        cellData[index][5] = cellData[index][5] - GameUtil.toFixed(boardHeight);
                    }
                    // Columns are visited in shuffled order and the delay grows by twice dropDelayStep
                    // per column.
                    flipH += dropDelayStep << 1;
                }
                break;
            }
            default:
                break;
        }
        // When blockAnimImages is present, every offset is cleared and only the delays in [6] remain.
        if (blockAnimImages != null) {
            for (int i = colCount - 1; i >= 0; i--) {
                for (int j = boardRowCount - 1; j >= 0; j--) {
                    int index = cellIds[j][i];
                    cellData[index][4] = 0;
                    cellData[index][5] = 0;
                }
            }
        }
    }

    private static void probePreviewImage(int stepNumber) {
        if (!previewEnabled) {
            return;
        }
        if (stepNumber < 10) {
            return;
        }
        // A call with stepNumber 10 must come first. It resets the count and allocates previewIndices,
        // which later calls write into.
        if (stepNumber == 10) {
            previewCount = 0;
            previewIndices = new int[10];
        }
        int remaining = 1;
        // Each call probes a single index, because `remaining` starts at 1 and the loop returns on
        // its second pass. The index is stepNumber - 10, so stepNumber 13 probes image 3, and any
        // stepNumber of 20 or more probes nothing. Found indices are appended to previewIndices and
        // counted in previewCount.
        for (int i = stepNumber - 10; i < 10; i++) {
            if (remaining == 0) {
                return;
            }
            // A failed load or an OutOfMemoryError is swallowed and simply counts as a missing
            // image.
            try {
                try {
                    probeImage = GameUtil.loadImage(new StringBuffer().append(GameUtil.decode(hintCodes)).append(i).append(".jpg").toString());
                } catch (Exception ex) {
                }
            } catch (OutOfMemoryError oom) {
            }
            boolean loaded = probeImage != null;
            // The probe is dropped straight away, so only the found index is kept, never the
            // image.
            probeImage = null;
            if (loaded) {
                previewIndices[previewCount] = i;
                previewCount++;
            }
            remaining--;
        }
    }

    private static boolean levelHasBlock(int type) {
        for (int i = levelBlockTypes.length - 1; i >= 0; i--) {
            if (levelBlockTypes[i] == type) {
                return true;
            }
        }
        return false;
    }

    private final boolean memoryRanOut() {
        if (!levelLoading) {
            return false;
        }
        // smallHeapStep must lie within 0..loadProgress, with both ends included.
        if (smallHeapActive && smallHeapStep >= 0 && smallHeapStep <= loadProgress) {
            return true;
        }
        return false;
    }

    private static boolean isLightBackground() {
        if (colorIndex == 0) {
            // True only on colour 0 with a variant between 0 and 2.
            if (variantIndex < 0 || variantIndex > 2) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * buttonImages, when not null, needs at least two entries.
     */
    private static boolean hasKeyButtons()
    {
        if (buttonImages != null
            && buttonImages[1] != null
            && buttonImages[0] != null)
        {
            return true;
        }
        return false;
    }

    private final boolean usesPauseGrid()
    {
        if (pauseMenuMode && currentMenu == 0 && hasKeyButtons())
        {
            return true;
        }
        return false;
    }

    private static boolean usesTitleGrid()
    {
        if (!pauseMenuMode && currentMenu == 0 && cellIconsLoaded)
        {
            return true;
        }
        return false;
    }

    /**
     * True when no row among the first goalCount has a positive value in column 1. Also true
     * for zero rows.
     */
    private static boolean allGoalsCollected()
    {
        int r = 0;
        while (r < goalCount)
        {
            if (levelGoals[r][1] > 0)
            {
                return false;
            }

            r++;
        }
        return true;
    }

    /**
     * Which currentMenu values count depends on pauseMenuMode.
     */
    private static boolean isConfirmMenu()
    {
        if (pauseMenuMode)
        {
            switch (currentMenu)
            {
                case 6:
                case 8:
                case 21:
                    return true;
            }
        }
        else
        {
            switch (currentMenu)
            {
                case 3:
                case 23:
                    return true;
            }
        }
        return false;
    }

    /**
     * True when no later row has flag 1 in column col, so always true for the last row. cellFlags
     * is indexed [row][col].
     */
    private static boolean isLastInColumn(int col, int row)
    {
        int r = row + 1;
        while (r < boardRowCount)
        {
            if (cellFlags[r][col] == 1)
            {
                return false;
            }

            r++;
        }
        return true;
    }

    // Winding-number test: whether (cx, cy) lies inside the polygon given by the first n points of xs/ys
    private static boolean isInsidePolygon(int cx, int cy, int[] xs, int[] ys, int n)
    {
        // quadrant index by [y below][x left]
        int[][] quadrants = new int[][] {
            {
                0, 1
            },
            {
                3, 2
            }
        };
        if (n < 3)
            return false;
        int pdx = xs[n - 1] - cx;
        int pdy = ys[n - 1] - cy;
        int pq = quadrants[pdy < 0 ? 1 : 0][pdx < 0 ? 1 : 0];
        int wn = 0;
        // Example: the points (1,1), (-1,1), (-1,-1), (1,-1) around (0,0) lie in quadrants 0, 1,
        // 2, 3. The start is the last point (quadrant 3), so the first step, 3 to 0, makes wn 1
        // and the point counts as inside.
        for (int i = 0; i < n; i++)
        {
            int edx = xs[i] - cx;
            int edy = ys[i] - cy;
            int eq = quadrants[edy < 0 ? 1 : 0][edx < 0 ? 1 : 0];
            // Only crossings of the ray from (cx, cy) toward +x change wn. The quadrants are 0
            // (dx>=0, dy>=0), 1 (dx<0, dy>=0), 2 (both <0) and 3 (dx>=0, dy<0). A step from 0 to 3
            // crosses the ray one way (wn--) and 3 to 0 the other way (wn++). Other one-quadrant
            // steps cross nothing.
            switch (eq - pq)
            {
                case 3:
                    wn--;
                    break;
                case -3:
                    wn++;
                    break;
                // Between opposite quadrants the edge crosses the x axis either right or left of
                // the point. The sign of the cross product pdx*edy - pdy*edx tells which.
                case 2:
                    if (pdx * edy < pdy * edx)
                        wn--;
                    break;
                case -2:
                    if (pdx * edy >= pdy * edx)
                        wn++;
                    break;
            }
            pdx = edx;
            pdy = edy;
            pq = eq;
        }
        return wn != 0;
    }

    /**
     * Columns from 4 of the current row hold successor indices, so s + 4 must lie within the row.
     * The successor counts when its column 0 holds 2.
     */
    private static boolean isOptionItem(int entry)
    {
        byte target = actionTable[currentMenu][entry + 4];
        return actionTable[target][0] == 2;
    }

    /**
     * Acts on the key stored by keyPressed. Each handled key clears pendingAction so it runs once.
     * Codes not listed stay pending. 48 to 57 are Canvas KEY_NUM0 to KEY_NUM9, and 35 and 42 are #
     * and *.
     */
    private final void handleActions()
    {
        // Set first, so a later keyReleased clears the key instead of deferring through
        // keyReleasedEarly.
        keyHandled = true;

        switch (pendingAction)
        {
            case -7:
            case 35:
                pauseForCooldown(pendingAction);
                if (noMovesLeft)
                {
                    pendingAction = 0;
                    break;
                }
                if (resultBoxShown)
                {
                    selectLevel();
                    if (selectionCancelled)
                    {
                        loadKeyButtons(true);
                    }
                    else
                    {
                        resultBoxShown = false;
                        mainMenuActive = false;
                        gameLoopRunning = true;
                        levelNumber = hoveredLevel();
                        initGame();
                    }
                    pendingAction = 0;
                }
                else
                {
                    lastTickTime = 0L;
                    pauseMenuActive = true;
                    gameLoopRunning = false;
                    pendingAction = 0;
                }
                break;

            // Without resultBoxShown this key is dropped. With it, the key acts like -5/53 below.
            case -6:
            case 42:
                if (!resultBoxShown)
                {
                    pendingAction = 0;
                    break;
                }
                // fall through
            case -5:
            case 53:
                pauseForCooldown(pendingAction);
                if (resultBoxShown)
                {
                    resultBoxShown = false;

                    switch (resultChoice)
                    {
                        case 0:
                            gameLoopRunning = false;
                            mainMenuActive = true;
                            break;

                        case 1:
                            runRound();
                            break;

                        case 2:
                            if (levelWon)
                            {
                                levelNumber++;
                                initGame();
                            }
                            else
                            {
                                selectLevel();
                                if (selectionCancelled)
                                {
                                    resultBoxShown = true;
                                    loadKeyButtons(true);
                                }
                                else
                                {
                                    mainMenuActive = false;
                                    gameLoopRunning = true;
                                    levelNumber = hoveredLevel();
                                    initGame();
                                }
                            }
                            break;
                    }

                    pendingAction = 0;
                }
                else
                {
                    processTurn();
                    pendingAction = 0;
                }
                break;

            case -4:
            case 54:
                if (noMovesLeft)
                {
                    pendingAction = 0;
                }
                else if (resultBoxShown)
                {
                    // On the results dialog only one key pair moves the button selection: 6 and 4
                    // when both button images are loaded (buttons side by side), 8 and 2 when they
                    // are not (buttons stacked).
                    if (hasKeyButtons())
                    {
                        moveResultButton(1);
                    }
                    pendingAction = 0;
                }
                else
                {
                    tryStep(1, 0);
                    pendingAction = 0;
                }
                break;

            case -3:
            case 52:
                if (noMovesLeft)
                {
                    pendingAction = 0;
                }
                else if (resultBoxShown)
                {
                    if (hasKeyButtons())
                    {
                        moveResultButton(-1);
                    }
                    pendingAction = 0;
                }
                else
                {
                    tryStep(-1, 0);
                    pendingAction = 0;
                }
                break;

            case -2:
            case 56:
                if (noMovesLeft)
                {
                    pendingAction = 0;
                }
                else if (resultBoxShown)
                {
                    if (!hasKeyButtons())
                    {
                        moveResultButton(1);
                    }
                    pendingAction = 0;
                }
                else
                {
                    tryStep(0, 1);
                    pendingAction = 0;
                }
                break;

            case -1:
            case 50:
                if (noMovesLeft)
                {
                    pendingAction = 0;
                }
                else if (resultBoxShown)
                {
                    if (!hasKeyButtons())
                    {
                        moveResultButton(-1);
                    }
                    pendingAction = 0;
                }
                else
                {
                    tryStep(0, -1);
                    pendingAction = 0;
                }
                break;

            case 48:
                pendingAction = 0;
                break;

            case 49:
                if (keysEnabled)
                {
                    markUsed(0);
                }
                pendingAction = 0;
                break;

            case 51:
                if (keysEnabled)
                {
                    levelWon = true;
                    openResultBox();
                }
                pendingAction = 0;
                break;

            case 55:
                if (keysEnabled && levelNumber > 0)
                {
                    // Keeps levelNumber within 0..levelCount-1.
                    levelNumber--;
                    initGame();
                }
                pendingAction = 0;
                break;

            case 57:
                if (keysEnabled && levelNumber < levelCount - 1)
                {
                    levelNumber++;
                    initGame();
                }
                pendingAction = 0;
                break;
        }
    }

    /**
     * Returns true once on the first call after a key press, then false until ticksSincePress passes 6,
     * then true on every call. Example: after a press, call 1 returns true, calls 2 to 6 false,
     * and call 7 onward true.
     */
    private static boolean throttleTick()
    {
        ticksSincePress++;
        if (freshKeyPress)
        {
            freshKeyPress = false;
            return true;
        }
        if (ticksSincePress > 6)
        {
            return true;
        }
        return false;
    }

    public final void keyPressed(int keyCode)
    {
        // panFlippedView gets the raw code. Everything after this uses the translated one.
        panFlippedView(keyCode);

        ticksSincePress = 0;
        freshKeyPress = true;
        cursorVisible = true;

        try
        {
            keyCode = BaseCanvas.translateKey(keyCode);
        }
        catch (Exception e)
        {
            // keep the raw key code
        }

        markKeyHeld();

        // A key consumed by Engine or ArrowKeys never becomes pendingAction.
        if (Engine.onKeyPressed(keyCode))
            return;
        if (ArrowKeys.onKeyPressed(keyCode))
            return;

        switch (gameState)
        {
            case 10:
                if (cheatEnabled)
                {
                    long now;
                    if ((now = System.currentTimeMillis()) - lastKeyTime > 1000L)
                    {
                        // keyHistory is a sliding window with the oldest entry first. A key is
                        // recorded only when more than a second has passed since lastKeyTime, but
                        // the code check runs on every press.
                        for (int i = 0; i < keyHistory.length - 1; i++)
                        {
                            keyHistory[i] = keyHistory[i + 1];
                        }
                        keyHistory[keyHistory.length - 1] = keyCode;
                    }
                    checkCheatCode();
                }
                break;

            default:
                break;
        }

        pendingAction = keyCode;
        // Not yet handled, so keyReleased will defer the clear through keyReleasedEarly.
        keyHandled = false;
    }

    public final void keyReleased(int keyCode)
    {
        panKeyHeld = false;

        if (Engine.onKeyReleased())
            return;
        if (ArrowKeys.onKeyReleased())
            return;

        // A tap released before the loop saw it still runs once, because keyReleasedEarly makes
        // runTextLoop clear it after handling.
        if (keyHandled)
        {
            pendingAction = 0;
        }
        else
        {
            keyReleasedEarly = true;
        }
    }

    public static final int getScale()
    {
        return 1;
    }

    private void layoutText(String text, int panelXIn, int panelYIn, int panelWidthIn, int panelHeightIn, boolean showScrollbar, boolean includeFirstLine, boolean scrollUp, int scrollAccelIn, boolean fromResource)
    {
        if (gameLoopRunning)
        {
            playEvent(5);
        }

        endFrame();

        pendingAction = 0;
        scrollVel = 0;
        fontIdx = loadedFontIndex(textFontIndex);
        // The padding is the sum of the marginLeft and marginRight fields.
        // The same padding is used on the top, bottom and left.
        padLeft = marginLeft + marginRight;

        if (showScrollbar)
        {
            // Four extra pixels on the right hold the scrollbar, matching thumbWidth. Example:
            // margins 2 and 2 on a panel 100 wide give padLeft 4, padRight 8 and textAreaWidth 88.
            padRight = padLeft + 4;
        }
        else
        {
            padRight = padLeft;
        }

        padTop = padBottom = padLeft;
        panelX = panelXIn;
        panelY = panelYIn;
        panelWidth = panelWidthIn;
        panelHeight = panelHeightIn;
        textX = panelXIn + padLeft;
        textY = panelY + padBottom;
        textAreaWidth = panelWidthIn - padLeft - padRight;
        viewHeight = panelHeight - padBottom - padTop;
        indented = includeFirstLine;
        centered = fromResource;

        splitLines(text, centered);
        measureLines();
        // 1.5 times the font height before scaling, e.g. 12 gives 18.
        labelLift = GameUtil.toFixed(fonts[fontIdx].getHeight() + (fonts[fontIdx].getHeight() >> 1));

        boolean isPopup = noMovesLeft
                          || dialogOpen
                          || introPending
                          || exitRequested;

        if (isPopup)
        {
            // fit the panel to the text, centred on screen
            if (viewHeight < contentHeight)
            {
                int oldViewHeight = viewHeight;
                viewHeight = contentHeight;
                // The tallest view that still leaves screenMargin above and below the panel.
                int maxHeight = screenHeight - padBottom - padTop - (screenMargin << 1);

                if (viewHeight > maxHeight)
                {
                    viewHeight = maxHeight;
                    // Shift binds weaker than minus, so this is (screenHeight - viewHeight) / 2.
                    textY = screenHeight - viewHeight >> 1;
                }
                else
                {
                    // The content fits without scrolling. Drop the scrollbar column, re-wrap at
                    // the wider width (which changes contentHeight) and keep the text centred on
                    // its old middle.
                    showScrollbar = false;
                    scrollUp = false;
                    padRight = padLeft;
                    textAreaWidth = panelWidthIn - padLeft - padRight;
                    splitLines(text, centered);
                    measureLines();
                    viewHeight = contentHeight;
                    textY += oldViewHeight - contentHeight >> 1;
                }

                panelY = textY - padBottom;
                panelHeight = viewHeight + padBottom + padTop;
            }

            // Text shorter than the view: re-wrap without the scrollbar and centre the text
            // vertically in the unchanged view.
            if (viewHeight > contentHeight)
            {
                showScrollbar = false;
                scrollUp = false;
                padRight = padLeft;
                textAreaWidth = panelWidthIn - padLeft - padRight;
                splitLines(text, centered);
                measureLines();
                textY += viewHeight - contentHeight >> 1;
            }

            setupSlideAnim(3);
        }

        if (hasMessage)
        {
            setupSlideAnim(3);
        }

        // A prefix panel is always exactly as tall as its text and centred on screen, overriding
        // the sizes set above.
        if (hasPrefix)
        {
            setupSlideAnim(3);
            viewHeight = contentHeight;
            textY = screenHeight - viewHeight >> 1;
            panelY = textY - padBottom;
            panelHeight = viewHeight + padBottom + padTop;
        }

        autoScroll = scrollUp;
        scrollAccel = scrollAccelIn;
        setScrollLimits(autoScroll);
        // scrollable follows showScrollbar after the popup code may have cleared it.
        scrollable = showScrollbar;

        if (scrollable)
        {
            loadScreenImage();
            // The thumb defaults to an eighth of the view height. A loaded scrollThumbImage sets it to
            // that image's height.
            thumbHeight = viewHeight >> 3;

            if (scrollThumbImage != null)
            {
                thumbHeight = scrollThumbImage.getHeight();
            }

            thumbWidth = 4;
            // Centres the 4 px thumb in the right padding.
            thumbX = textX + textAreaWidth + (padRight - thumbWidth >> 1);
            thumbY = textY;
            trackHeight = viewHeight;
            // Restarts the track reveal in paintScrollbar.
            revealOffset = 0;
        }

        cheatUnlocked = new boolean[] { false, false, false, false };
    }

    private static void measureLines()
    {
        // With no wrapped text, the heights and contentHeight keep their previous values.
        if (textLines == null)
        {
            return;
        }

        lineHeightsCache = new int[textLines.length];
        lineOffsets = new int[lineCapacity];

        for (int i = lineCapacity - 1; i >= 0; i--)
        {
            lineOffsets[i] = -1;
        }

        for (int i = 0; i < textLines.length; i++)
        {
            if ((i != 0
                    || !hasPrefix)
                    && !endDialogActive)
            {
                if (introPending
                        && i == 1)
                {
                    lineHeightsCache[i] = cellHeight + blockImageHeight + fonts[fontIdx].spacing;
                }
                else if (textLines[i].startsWith("00000"))
                {
                    lineHeightsCache[i] = fonts[boldFontIndex].getHeight() + fonts[boldFontIndex].spacing;
                }
                else if (i == 0
                         && (noMovesLeft || exitRequested))
                {
                    lineHeightsCache[i] = cellHeight;
                }
                else
                {
                    lineHeightsCache[i] = fonts[fontIdx].getHeight() + fonts[fontIdx].spacing;
                }
            }
            else
            {
                lineHeightsCache[i] = bulletHeight + fonts[fontIdx].spacing;
            }
        }

        contentHeight = 0;
        int startIdx = 0;

        if (!indented)
        {
            startIdx = 1;
        }

        for (int i = startIdx; i < lineHeightsCache.length; i++)
        {
            contentHeight += lineHeightsCache[i];
        }
    }

    private static void splitLines(String paragraphText, boolean fromResource)
    {
        textLines = null;
        String result = null;

        if (fromResource)
        {
            result = GameUtil.loader.getString(paragraphText);
        }
        else
        {
            result = paragraphText;
        }

        if (hasPrefix)
        {
            // scorePlaceholder must occur in the text, and its first occurrence is replaced by
            // bestScore. If indexOf returns -1, substring throws.
            int prefixIndex = result.indexOf(scorePlaceholder);
            int prefixLength = scorePlaceholder.length();
            result = new StringBuffer().append(result.substring(0, prefixIndex)).append(bestScore)
                     .append(result.substring(prefixIndex + prefixLength, result.length())).toString();
        }

        if (hasPrefix)
        {
            result = new StringBuffer().append("\r\n").append(result).toString();
        }

        textLines = GameUtil.loader.wrap(result, fonts[fontIdx], textAreaWidth, true);
        lineCount = textLines.length;
    }

    private final void paintLines(Graphics g)
    {
        drawTextPanel(g, swingOffsetX, swingOffsetY);
        paintScrollbar(g);
        int left = textX + swingOffsetX;
        // Lines are laid out from the bottom of the view, moved up by the scroll position in
        // pixels. The + binds before >>. At scrollOffset = minScroll = viewHeight the first line
        // sits at the view top. With autoScroll (minScroll 0) it starts just below the view.
        int drawY = textY + swingOffsetY + viewHeight - (scrollOffset + dragScroll >> 8);
        int startIteration = 0;

        if (!indented)
        {
            startIteration = 1;
        }

        int clipBottom = textY + swingOffsetY + viewHeight;
        g.setClip(textX + swingOffsetX, textY + swingOffsetY, textAreaWidth, viewHeight);

        for (int i = startIteration; i < lineCount; i++)
        {
            if (lineHeightsCache != null)
            {
                // Only lines overlapping the clip are drawn. drawY still advances for every line,
                // so the lines below stay in place.
                if (i < lineHeightsCache.length
                        && textLines != null
                        && i < textLines.length
                        && drawY >= textY + swingOffsetY - lineHeightsCache[i]
                        && drawY <= clipBottom
                        && textLines[i] != null)
                {
                    String line = textLines[i];
                    int xPos = left;
                    // 6 is Graphics.LEFT|VCENTER and 3 is HCENTER|VCENTER. Text is anchored at the
                    // middle of its line (drawY plus half the line height).
                    int anchor = 6;

                    if (noMovesLeft)
                    {
                        xPos = left + (textAreaWidth >> 1);
                        anchor = 3;
                    }

                    if (i == 0)
                    {
                        if (hasPrefix)
                        {
                            xPos = left + (textAreaWidth >> 1);
                            drawClippedImage(g, bulletImage, bulletFrames, 0, xPos, drawY + (lineHeightsCache[i] >> 1), 3);
                        }
                        else if (introPending)
                        {
                            xPos = left + (textAreaWidth >> 1);
                            anchor = 3;
                        }
                        else if (noMovesLeft)
                        {
                            // The loop leaves totalWidth at (icons - 1) * cellSize, and shifting
                            // left by half of it centres the icon row. Example: 3 icons with
                            // cellSize 16 are centred at middle-16, middle and middle+16.
                            int totalWidth = -cellSize;
                            int elements = hintBlockTypes.length;

                            for (int j = 0; j < elements; j++)
                            {
                                totalWidth += cellSize;
                            }

                            xPos -= totalWidth >> 1;

                            for (int j = 0; j < elements; j++)
                            {
                                if (staticBlockImages[hintBlockTypes[j]] != null)
                                {
                                    g.drawImage(staticBlockImages[hintBlockTypes[j]], xPos, drawY + (lineHeightsCache[i] >> 1), 3);
                                }

                                xPos += cellSize;
                            }
                        }
                        else if (exitRequested)
                        {
                            xPos = left + (textAreaWidth >> 1);
                            anchor = 3;

                            if (staticBlockImages[TILE_COLOR_CLEAR] != null)
                            {
                                // animTick & blockFrameCount selects the frame. It cycles through
                                // 0..blockFrameCount when blockFrameCount is one less than a power of two.
                                drawClippedImage(g, staticBlockImages[TILE_COLOR_CLEAR], blockFrames, animTick & blockFrameCount, xPos, drawY + (lineHeightsCache[i] >> 1), 3);
                            }
                        }
                    }

                    // Four dots on the corners of one cell: the cell's sides are drawn one per step
                    // until the loop closes, then the dot images are drawn on its corners.
                    if (introPending
                            && i == 1)
                    {
                        g.setColor(palette[colorIndex][1]);
                        int blockY = drawY + (lineHeightsCache[i] >> 1) - (cellHeight >> 1);

                        // The edge animation advances only while the panel sits at dialog offset
                        // 0,0. animFrame moves every 4 paints and cycles 0..9, so one cycle takes
                        // 40 paints.
                        if (swingOffsetX == 0
                                && swingOffsetY == 0)
                        {
                            animStep++;

                            if (animStep >= 4)
                            {
                                animStep = 0;
                                animFrame++;

                                if (animFrame >= 10)
                                {
                                    animFrame = 0;
                                }
                            }
                        }

                        for (int row = 0; row < 2; row++)
                        {
                            xPos = left + (textAreaWidth >> 1) - (cellSize >> 1);

                            for (int col = 0; col < 2; col++)
                            {
                                // Each side is drawn lineThickness times, offset from
                                // -(lineThickness >> 1). lineThickness 3 gives offsets -1, 0 and 1.
                                for (int w = lineThickness - 1; w >= 0; w--)
                                {
                                    int shift = w - (lineThickness >> 1);

                                    // These conditions draw the sides of the top-left cell, one
                                    // more per frame: left (frame 1), bottom (2), right (3), top
                                    // (4). Frames 5 to 9 hold the full outline.
                                    if (row == 0
                                            && (col == 0
                                                && animFrame >= 1
                                                || col == 1
                                                && animFrame >= 3))
                                    {
                                        g.drawLine(xPos + shift, blockY, xPos + shift, blockY + cellHeight);
                                    }

                                    if (col == 0
                                            && (row == 1
                                                && animFrame >= 2
                                                || row == 0
                                                && animFrame >= 4))
                                    {
                                        g.drawLine(xPos, blockY + shift, xPos + cellSize, blockY + shift);
                                    }
                                }

                                xPos += cellSize;
                            }

                            blockY += cellHeight;
                        }

                        blockY = drawY + (lineHeightsCache[i] >> 1) - (cellHeight >> 1);

                        for (int row = 0; row < 2; row++)
                        {
                            xPos = left + (textAreaWidth >> 1) - (cellSize >> 1);

                            for (int col = 0; col < 2; col++)
                            {
                                // Anchor 3 centres each image on the point (first x +
                                // col*cellSize, first y + row*cellHeight).
                                if (staticBlockImages[1] != null)
                                {
                                    g.drawImage(staticBlockImages[1], xPos, blockY, 3);
                                }

                                xPos += cellSize;
                            }

                            blockY += cellHeight;
                        }
                    }

                    if (dialogOpen
                            && i == lineCount - 1
                            && statusDialogKind == 0)
                    {
                        xPos = left + (textAreaWidth >> 1);
                        paintGoalCounts(g, xPos, drawY + (lineHeightsCache[i] >> 1));
                    }

                    // a line ending in the marker gets the score value appended
                    if (line.endsWith("00000"))
                    {
                        line = line.substring(0, line.length() - 5);
                        fonts[fontIdx].drawString(g, line, xPos, drawY + (lineHeightsCache[i] >> 1), 6);
                        xPos += fonts[fontIdx].stringWidth(line);
                        fonts[fontIdx].drawString(g, new StringBuffer().append(bestScore).append("").toString(), xPos, drawY + (lineHeightsCache[i] >> 1), 6);
                    }
                    else
                    {
                        fonts[fontIdx].drawString(g, line, xPos, drawY + (lineHeightsCache[i] >> 1), anchor);
                    }
                }
            }

            drawY += lineHeightsCache[i];
        }
    }

    /**
     * Runs frames until one of the closing keys arrives and returns that key.
     */
    private final int runTextLoop()
    {
        int action = 0;
        boolean keepRunning = true;
        pendingAction = 0;
        refreshScreen();

        long prevTime = System.currentTimeMillis();

        while (keepRunning)
        {
            long current = System.currentTimeMillis();
            long deltaTime = current - prevTime;
            prevTime = current;
            animTick++;
            checkCheatKeys();

            if (noMovesLeft)
            {
                updateTiles((int) deltaTime);
                ageScorePopups();
                updateExplosions();
            }

            updateSlideAnim((int) deltaTime);
            labelLift = GameUtil.approach(labelLift, 2, 0);
            scrollDrawY = thumbY;

            if (maxScroll - minScroll != 0)
            {
                // Maps the position in [minScroll, maxScroll] onto the free track length, guarded
                // against a zero range. Example: limits 100..388, position 244, track 100, thumb
                // 12 gives 144*88/288 = 44 px below thumbY.
                scrollDrawY += ((scrollOffset >> 8) - minScroll) * (trackHeight - thumbHeight) / (maxScroll - minScroll);
            }

            GameUtil.tick();
            // The loop returns the key that was pending at the start of its final iteration.
            action = pendingAction;
            boolean holdScroll = false;

            switch (pendingAction)
            {
                // With cheatEnabled, 35 does nothing here. Otherwise it ends the loop like the
                // other listed keys.
                case 35:
                    if (cheatEnabled)
                    {
                        break;
                    }
                    // fall through
                case -7:
                case -6:
                case -5:
                case 42:
                case 53:
                    pauseForCooldown(pendingAction);

                    if (!cheatEnabled
                            || pendingAction != 35)
                    {
                        // With hasPrefix, closing with any key other than -7 or 35 turns autoPlay
                        // on.
                        if (hasPrefix)
                        {
                            if (pendingAction != -7
                                    && pendingAction != 35)
                            {
                                autoPlay = true;
                            }
                            else
                            {
                                autoPlay = false;
                            }
                        }

                        pendingAction = 0;
                        keepRunning = false;
                    }
                    break;

                // Keys 6 and 4 (54, 52) only stop auto-scroll for the frame in which they are
                // pending.
                case -4:
                case 54:
                    holdScroll = true;
                    break;

                case -3:
                case 52:
                    holdScroll = true;
                    break;

                case -2:
                case 56:
                    arrowSheetCols = 2;

                    if (scrollable)
                    {
                        // Each frame with key 8 pending adds one pixel per frame of speed, capped
                        // at 5 pixels (1280).
                        scrollVel += 256;

                        if (scrollVel > 1280)
                        {
                            scrollVel = 1280;
                        }
                    }
                    break;

                case -1:
                case 50:
                    arrowSheetCols = -2;

                    if (scrollable)
                    {
                        scrollVel -= 256;

                        // The upward cap includes scrollAccel, so the net upward speed can still
                        // reach 5 pixels while auto-scroll pushes the other way.
                        if (scrollVel < -1280 - scrollAccel)
                        {
                            scrollVel = -1280 - scrollAccel;
                        }
                    }
                    break;

                default:
                    break;
            }

            // Marks the key as seen, so keyReleased clears it directly from here on.
            keyHandled = true;

            // The key was released before this frame handled it. It has now run once, so clear it.
            if (keyReleasedEarly)
            {
                pendingAction = 0;
                keyReleasedEarly = false;
            }

            refreshScreen();
            int rate;
            int wrapTop;
            int wrapBottom;

            // auto-scrolling text wraps around to the start
            if (autoScroll)
            {
                rate = scrollAccel;
                wrapTop = 0;
                wrapBottom = 0;
            }
            else
            {
                rate = 0;
                wrapTop = maxScroll;
                wrapBottom = minScroll;
            }

            if (holdScroll)
            {
                rate = 0;
            }

            // scrollOffset, scrollVel and scrollAccel are 8.8 fixed point, so 256 is one pixel.
            // Auto-scroll adds scrollAccel every frame unless key 4 or 6 holds it.
            scrollOffset += rate + scrollVel;

            // Manual scrolling clamps at minScroll and maxScroll. Auto-scroll wraps to 0 at either
            // end. With autoScroll, minScroll is 0, so the text restarts just below the view after
            // leaving the top.
            if (scrollOffset >> 8 > maxScroll)
            {
                scrollOffset = wrapTop << 8;
            }

            if (scrollOffset >> 8 < minScroll)
            {
                scrollOffset = wrapBottom << 8;
            }

            // Friction of half a pixel per frame toward zero. Speeds built in steps of 256 reach
            // exactly 0.
            if (scrollVel != 0)
            {
                if (scrollVel < 0)
                {
                    scrollVel += 128;
                }
                else
                {
                    scrollVel -= 128;
                }
            }

            GameUtil.sleep(sleepMillis);
        }

        return action;
    }

    private static void paintScrollbar(Graphics g)
    {
        if (!scrollable)
        {
            return;
        }

        boolean revealed = true;
        int drawH = trackHeight;

        // the track opens up gradually before the thumb is shown
        if (revealOffset < trackHeight)
        {
            revealed = false;
            int step = trackHeight >> 4;
            revealOffset += step;

            if (revealOffset > trackHeight)
            {
                revealOffset = trackHeight;
            }
        }

        if (revealOffset < trackHeight)
        {
            drawH = revealOffset;
        }

        if (mainMenuActive)
        {
            drawH = trackHeight;
            revealed = true;
        }

        int inset = trackHeight - drawH >> 1;
        int drawX = thumbX + swingOffsetX;
        int trackY = thumbY + swingOffsetY;
        int thumbDrawY = scrollDrawY + swingOffsetY;
        g.setClip(panelX + swingOffsetX, trackY + inset, panelWidth, drawH);

        if (revealed)
        {
            if (scrollThumbImage != null)
            {
                // 17 is HCENTER|TOP, so the image is centred on the thumb column at the scroll
                // position.
                g.drawImage(scrollThumbImage, drawX + (thumbWidth >> 1), thumbDrawY, 17);
                return;
            }

            // Fallback thumb: four 1 px columns, with the outer two one pixel shorter at each end.
            g.setColor(6516174);
            g.fillRect(drawX, thumbDrawY + 1, 1, thumbHeight - 2);
            g.fillRect(drawX + 1, thumbDrawY, 1, thumbHeight);
            g.fillRect(drawX + 2, thumbDrawY, 1, thumbHeight);
            g.fillRect(drawX + 3, thumbDrawY + 1, 1, thumbHeight - 2);
        }
    }

    private static void setScrollLimits(boolean autoScrolling)
    {
        if (autoScrolling)
        {
            minScroll = 0;
            // Auto-scroll runs from the text just below the view (0) to the text fully past the
            // top (viewHeight + contentHeight).
            maxScroll = viewHeight + contentHeight;
        }
        else
        {
            minScroll = viewHeight;
            // At maxScroll the last line reaches the view top. Example: view 100, content 300,
            // font 12 gives the range 100..388.
            maxScroll = viewHeight + contentHeight - fonts[fontIdx].getHeight();
        }

        scrollOffset = minScroll << 8;
    }

    /**
     * Draws the text panel's box in one of three modes (the first two offset by dx and dy), then
     * handles taps and vertical drags on it.
     */
    private final void drawTextPanel(Graphics g, int dx, int dy) {
        if (pauseShown || dialogOpen || needsRelayout || introPending || confirmShown) {
            g.setClip(0, 0, screenWidth, screenHeight);
            drawFramedBox(g, 1, panelX + dx, panelY + dy, panelWidth, panelHeight, fontIdx == activeFont);
            paintSoftKeys(g, 0, -1);
        } else if (hasPrefix) {
            paintPlayScreen(g);
            g.setClip(0, 0, screenWidth, screenHeight);
            drawBox(g, panelX + dx, panelY + dy, panelWidth, panelHeight, fontIdx == activeFont);
            paintSoftKeys(g, 0, 4);
        } else {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xe2c46a);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawFrame(g);
            int labelFont = loadedFontIndex(activeFont);
            int cx = screenWidth >> 1;
            // The label's middle is at half of 1.5 line heights (with 16-px lines headerH is 24 and
            // labelY 12), and it is drawn labelLift higher. layoutText sets that offset to 1.5
            // line heights and runTextLoop eases it to 0, so the label slides down into place.
            int headerH = fonts[labelFont].getHeight() + (fonts[labelFont].getHeight() >> 1);
            int labelY = headerH >> 1;
            drawBox(g, panelX, panelY, panelWidth, panelHeight, labelFont == activeFont);
            fonts[labelFont].drawString(g, textLines[0], cx, labelY - GameUtil.fromFixed(labelLift), 3);
            paintSoftKeys(g, -1, 2);
        }
        // A tap on the panel queues action -7 in pendingAction.
        if (isTapGesture(panelX, panelY, panelWidth, panelHeight)) {
            pendingAction = -7;
        }
        if (scrollable) {
            if (isTouchInside(panelX, panelY, panelWidth, panelHeight)) {
                // The drag distance is kept with 8 fractional bits, so a 3-pixel drag gives 768.
                dragScroll = (touchDownY - touchY) << 8;
            }
            // On release the pending drag is added into scrollOffset and cleared, so it is
            // committed only once.
            if (touchReleased) {
                scrollOffset += dragScroll;
                dragScroll = 0;
            }
        }
    }

    private static void loadArrows() {
        arrowImages = new Image[2];
        String prefix = "arr";
        for (int i = 0; i < 2; i++) {
            try {
                try {
                    arrowImages[i] = GameUtil.loadImage(prefix + (i + 1));
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
            }
            // Only the first image that loads is sliced. Element 1 of the result goes to arrowFrameHeight.
            if (arrowImages[i] != null && arrowSlices == null) {
                arrowSlices = getFrameInfo(arrowImages[i], arrowSheetCols, arrowSheetRows);
                arrowFrameHeight = arrowSlices[1];
            }
        }
    }

    private final void loadBlockAnimations() {
        // While memoryRanOut() is true, nothing is loaded and the existing arrays stay as they
        // are.
        if (memoryRanOut())
            return;
        // Arrays are indexed by 1-based block id, and slot 0 stays empty.
        blockAnimImages = new Image[blockCount + 1];
        blockAnimData = new int[blockCount + 1][];
        blockWidths = new int[blockCount + 1];
        blockHeights = new int[blockCount + 1];
        for (int i = 1; i <= blockCount; i++) {
            // OutOfMemoryError is an Error, not an Exception, so it passes the inner catch and
            // reaches the outer one. A failed load of either kind leaves the slot null.
            try {
                try {
                    if (i <= dotColorCount) {
                        blockAnimImages[i] = GameUtil.loadImage("ba" + colorIndex + i);
                    } else {
                        // Special blocks are numbered from 0 in file names. With dotColorCount
                        // 5, block 6 loads "bba" + worldIndex + "_0".
                        blockAnimImages[i] = GameUtil.loadImage("bba" + worldIndex + "_" + (i - dotColorCount - 1));
                    }
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
                logSmallHeap();
            }
            // All or nothing: one missing image drops the whole blockAnimImages array. blockAnimData and
            // the size arrays stay allocated and partly filled.
            if (blockAnimImages[i] == null) {
                blockAnimImages = null;
                return;
            }
            if (blockAnimData[i] == null) {
                blockAnimData[i] = getFrameInfo(blockAnimImages[i], blockAnimCols, blockAnimRows);
                blockWidths[i] = blockAnimData[i][0];
                blockHeights[i] = blockAnimData[i][1];
            }
        }
    }

    private static void loadBlocks() {
        staticBlockImages = new Image[blockCount + 1];
        for (int i = 1; i <= blockCount; i++) {
            try {
                try {
                    if (i <= dotColorCount) {
                        staticBlockImages[i] = GameUtil.loadImage("b" + colorIndex + i);
                    } else {
                        staticBlockImages[i] = GameUtil.loadImage("bb" + worldIndex + "_" + (i - dotColorCount - 1));
                    }
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
            }
            // Missing images stay null here and loading goes on. The goal tile's image is sliced
            // into blockFrames once. blockImageHeight ends up as the height of the last fixed block
            // image that loaded.
            if (staticBlockImages[i] != null) {
                if (i == TILE_COLOR_CLEAR) {
                    if (blockFrames == null) {
                        blockFrames = getFrameInfo(staticBlockImages[i], blockFrameCols, blockFrameRows);
                    }
                } else if (i <= dotColorCount) {
                    staticBlockImages[i].getWidth();
                    blockImageHeight = staticBlockImages[i].getHeight();
                }
            }
        }
    }

    private final void loadStars() {
        if (memoryRanOut())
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
        if (memoryRanOut())
            return;
        try {
            try {
                // The overlay file is the blank tile's special-block image name with "a" appended.
                blockOverlayImage = GameUtil.loadImage("bb" + worldIndex + "_" + (TILE_BLANK - dotColorCount - 1) + "a");
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
            logSmallHeap();
        }
        if (blockOverlayImage != null &&
                blockOverlayData == null) {
            blockOverlayData = getFrameInfo(blockOverlayImage,
                    overlayCols, overlayRows);
        }
    }

    private final void loadCombos() {
        if (memoryRanOut())
            return;
        comboImages = new Image[dotColorCount + 1];
        for (int i = 1; i <= dotColorCount; i++) {
            try {
                try {
                    comboImages[i] = GameUtil.loadImage("combo" + colorIndex + i);
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
                logSmallHeap();
            }
            if (comboImages[i] != null && comboWidth == 0) {
                // Combo strips hold 13 frames side by side, so a 260-px strip gives 20-px frames.
                // The size is measured once, from the first image that loads while comboWidth is
                // 0.
                comboWidth = comboImages[i].getWidth() / 13;
                comboHeight = comboImages[i].getHeight();
            }
        }
    }

    private final void loadDigitStrips(int count) {
        if (memoryRanOut())
            return;
        // Arrays are sized by digitFontCount but filled for count entries, so count must not exceed
        // digitFontCount.
        digitFontImages = new Image[digitFontCount];
        charWidth = new int[digitFontCount];
        charHeights = new int[digitFontCount];
        charSpacing = new int[digitFontCount];

        String suffix = "";
        for (int i = 0; i < count; i++) {
            // Strip 0 loads "cufru", and strip 1 loads "cufru3" on a light background and "cufru2"
            // otherwise. Any further strips reuse the last suffix.
            switch (i) {
                case 0:
                    suffix = "";
                    break;
                case 1:
                    suffix = isLightBackground() ? "3" : "2";
                    break;
                default:
                    break;
            }
            try {
                try {
                    digitFontImages[i] = GameUtil.loadImage("cufru" + suffix);
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
                logSmallHeap();
                digitFontImages[i] = null;
            }
            if (digitFontImages[i] != null) {
                // Each strip holds digitGlyphCount glyphs side by side.
                charWidth[i] = digitFontImages[i].getWidth() / digitGlyphCount;
                charHeights[i] = digitFontImages[i].getHeight();

                for (int j = 0; j < digitGlyphCount; j++) {
                    // Strip 0 always gets spacing -1 and strip 1 gets 0, whatever sizeProfile
                    // is.
                    switch (i) {
                        case 0:
                            switch (sizeProfile) {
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
                            switch (sizeProfile) {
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
        if (memoryRanOut())
            return;
        cursorImages = new Image[cursorCount];
        // On a light background numbering starts at 2: with cursorCount 2 this loads cur2 and cur3.
        int numberOffset = isLightBackground() ? 2 : 0;
        for (int i = 0; i < cursorImages.length; i++) {
            try {
                try {
                    cursorImages[i] = GameUtil.loadImage("cur" + (i + numberOffset));
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
                logSmallHeap();
            }
        }
    }

    private final void loadExpBlocks() {
        if (memoryRanOut())
            return;
        expBlockImages = new Image[blockCount + 1];
        // Only special blocks, above dotColorCount, get images here, and their files are
        // numbered from 0. Running out of memory drops the whole array.
        for (int i = dotColorCount + 1; i < expBlockImages.length; i++) {
            try {
                try {
                    expBlockImages[i] = GameUtil.loadImage("expb" + (i - dotColorCount - 1));
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
                logSmallHeap();
                expBlockImages = null;
                return;
            }
            if (expBlockImages[i] != null) {
                if (expBlockData == null) {
                    expBlockData = getFrameInfo(expBlockImages[i], expBlockCols, expBlockRows);
                }
            }
        }
    }

    private final void loadExplosions() {
        if (memoryRanOut())
            return;
        // One image per fixed block, 1-based. Running out of memory drops the whole array.
        explosionImages = new Image[dotColorCount + 1];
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
                    explosionData = getFrameInfo(explosionImages[i], explosionCols, explosionRows);
                }
            }
        }
    }

    private final void loadFonts(boolean withBold, boolean withTextFont) {
        if (memoryRanOut())
            return;

        // A font that is already the active one is not reloaded.
        if (withBold && boldFontIndex != activeFont) {
            try {
                fonts[boldFontIndex].glyphImage = GameUtil.loadImage("fnt" + boldFontIndex);
            } catch (OutOfMemoryError e) {
                logSmallHeap();
            }
        }
        if (withTextFont && textFontIndex != activeFont) {
            try {
                fonts[textFontIndex].glyphImage = GameUtil.loadImage("fnt" + textFontIndex);

                return;
            } catch (OutOfMemoryError e) {
                logSmallHeap();
                return;
            }
        }
    }

    private final void initGame() {
        // Past the last level: clamp to the last one, call returnToMainMenu and stop without marking
        // anything cleared.
        if (levelNumber >= levelCount) {
            levelNumber = levelCount - 1;
            returnToMainMenu();
            return;
        }
        levelPlayed[levelNumber] = true;
        saveState((byte) 0);
        // Images, sprites and media are released before loading so the new level's resources have
        // heap room.
        releaseLevelData();
        resetSession();
        spriteImages = null;
        titleImage = null;
        overlayImage = null;
        bannerImage = null;
        backgroundImage = null;
        puImages = null;
        releaseUnusedFonts();
        showLevelLoading(19);
        // levelLoading stays true for the whole load sequence and is cleared once it finishes.
        levelLoading = true;
        releaseUnusedFonts();
        // loadLevel must come first. It sets colorIndex and worldIndex, which the image file names
        // below are built from.
        loadLevel(levelNumber);
        advanceLoading(1);
        loadBlocks();
        advanceLoading(1);
        loadPic();
        advanceLoading(1);
        loadBlockAnimations();
        advanceLoading(1);
        loadHudImages();
        computeHudHeight();
        layoutBoard();
        initGridState();
        advanceLoading(1);
        loadExplosions();
        loadExpBlocks();
        advanceLoading(1);
        loadStarExplosion();
        advanceLoading(1);
        loadCursors();
        hasMoves();
        centerCursor();
        resetTickClock();
        advanceLoading(1);
        loadFonts(true, true);
        advanceLoading(1);
        advanceLoading(1);
        startEntryAnimation();
        advanceLoading(1);
        loadPuImages();
        advanceLoading(1);
        loadDigitStrips(2);
        advanceLoading(1);
        loadCombos();
        advanceLoading(1);
        loadImageSet(2, false);
        advanceLoading(1);
        loadStars();
        loadSoundFx();
        advanceLoading(1);
        loadBlockOverlay();
        advanceLoading(1);
        loadIconSet(2);
        advanceLoading(1);
        loadKeyButtons(true);
        layoutGoals(true);
        // Without save data, needsRelayout is set. introPending is only touched when there is save
        // data.
        needsRelayout = !hasSaveData;
        if (!needsRelayout)
            introPending = !introDone;
        advanceLoading(1);
        resetPrompt();
        levelLoading = false;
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
                goalIconImage = GameUtil.loadImage("pic" + colorIndex);
            } catch (OutOfMemoryError e) {
            }
        } catch (Exception e) {
        }
        // Sliced once; element 0 of the result becomes goalIconWidth.
        if (goalIconImage != null && goalIconFrames == null) {
            goalIconFrames = getFrameInfo(goalIconImage, picCols, picRows);
            goalIconWidth = goalIconFrames[0];
        }
    }

    private final void loadHudImages() {
        if (memoryRanOut())
            return;
        headerImages = new Image[headerImageCount];
        headerWidths = new int[headerImageCount];
        headerHeights = new int[headerImageCount];
        for (int i = 0; i < headerImageCount; i++) {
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
        if (bulletImage != null && bulletFrames == null) {
            bulletFrames = getFrameInfo(bulletImage, iconCols, iconRows);
            bulletHeight = bulletFrames[1];
        }
    }

    private final void loadIconSet(int iconLoadCount) {
        if (memoryRanOut())
            return;
        // The arrays hold two entries, so iconLoadCount must be 2 or less.
        labelIcons = new Image[2];
        labelIconWidths = new int[2];
        digitHeights = new int[2];
        for (int i = 0; i < iconLoadCount; i++) {
            try {
                try {
                    labelIcons[i] = GameUtil.loadImage("icon" + i);
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
                logSmallHeap();
            }
            if (labelIcons[i] != null) {
                labelIconWidths[i] = labelIcons[i].getWidth();
                digitHeights[i] = labelIcons[i].getHeight();
            }
        }
    }

    private static void loadMenuIcons() {
        cellIcons = new Image[2];
        // cellIconsLoaded stays true only when both images load; loading stops at the first missing one.
        cellIconsLoaded = true;
        for (int i = 0; i < cellIcons.length; i++) {
            try {
                try {
                    cellIcons[i] = GameUtil.loadImage("mm" + i);
                } catch (OutOfMemoryError e) {
                }
            } catch (Exception e) {
            }
            if (cellIcons[i] == null) {
                cellIconsLoaded = false;
                return;
            } else {
                if (itemClip == null) {

                    itemClip = getFrameInfo(cellIcons[i], iconSheetCols, iconSheetRows);
                    itemIconWidth = itemClip[0];
                    itemIconHeight = itemClip[1];
                }
            }
        }
    }

    private final void loadKeyButtons(boolean primary) {
        if (memoryRanOut())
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

    private static void loadLevel(int levelIndex) {
        // While skipLevelLoad is set, nothing is read and the previous level data stays.
        if (skipLevelLoad)
            return;
        byte[] data = GameUtil.loader.readBytes(GameUtil
                .decode(menuCodes), -1);
        int pos = 0;
        // skip the earlier levels: a fixed header plus a cols x rows grid each
        for (int k = 0; pos < data.length && k < levelIndex; k++) {
            int cols = data[pos];
            int rows = data[pos + 1];
            // Each level record is a header of LEVEL_HEADER_SIZE bytes followed by cols x rows cell bytes.
            // The skip only lands on the next record when LEVEL_HEADER_SIZE equals the header read below:
            // twelve fixed bytes plus blockCount block bytes.
            pos += LEVEL_HEADER_SIZE + cols * rows;
        }
        // An index past the last record falls back to the first level rather than reading beyond
        // the data.
        if (pos >= data.length)
            pos = 0;

        colCount = data[pos++];
        boardRowCount = data[pos++];
        pos++;
        goalType = data[pos++];
        // Big-endian unsigned 16-bit value; bytes 0x01 0x2C give 300.
        moveLimit = ((data[pos] & 0xFF) << 8) +
                (data[pos + 1] & 0xFF);
        pos += 2;
        timeLimitMs = ((data[pos] & 0xFF) << 8) +
                (data[pos + 1] & 0xFF);
        // Stored in seconds and converted to milliseconds here, so a stored 90 becomes 90000. This
        // also seeds timeLeftMs at the end.
        timeLimitMs *= 1000;
        pos += 2;
        targetScore = ((data[pos] & 0xFF) << 8) +
                (data[pos + 1] & 0xFF);
        pos += 2;
        colorIndex = data[pos++];
        // Stored 1-based. Any stored value of 3 or more picks one of the two colour sets at
        // random.
        colorIndex--;
        if (colorIndex >= 2)
            colorIndex = GameUtil.random(0, 1);
        variantIndex = data[pos++];
        variantIndex--;
        // variantIndex is also 1-based. A value past the end of this colour's row in backgroundColors
        // is replaced by a random valid variant.
        if (colorIndex < backgroundColors.length &&
                variantIndex >= backgroundColors[colorIndex].length) {
            variantIndex = GameUtil.random(0, backgroundColors[colorIndex].length - 1);
        }

        worldIndex = blockSetIndex();
        goalCount = 0;
        int typesOnLevel = 0;
        // One byte per block type follows. A positive byte is a goal (the count of that type to
        // collect), and any nonzero byte, negative included, puts the type on the level.
        for (int n = 0; n < blockCount; n++) {
            if (data[pos + n] > 0)
                goalCount++;
            if (data[pos + n] != 0)
                typesOnLevel++;
        }
        levelBlockTypes = new int[typesOnLevel];
        int k = 0;
        spawnWeights = new int[blockCount + 1];
        for (int n = 0; n < blockCount; n++) {
            if (data[pos + n] == 0)
                continue;
            // levelBlockTypes holds the 1-based ids of the block types present on the level.
            levelBlockTypes[k++] = n + 1;
            if (n < dotColorCount) {
                // Relative spawn weights by 1-based id: fixed blocks 50, the goal tile 2, other
                // special blocks 5.
                spawnWeights[n + 1] = 50;
            } else if (n + 1 == TILE_COLOR_CLEAR) {
                spawnWeights[n + 1] = 2;
            } else {
                spawnWeights[n + 1] = 5;
            }
        }

        chooseIntroDialog();

        // loadLevelGoals reads the block bytes at j before j moves past them.
        loadLevelGoals(true, data, pos);
        pos += blockCount;
        // Cells follow row by row, one byte each, rows x cols in total.
        cellFlags = new int[boardRowCount][colCount];
        for (int n = 0; n < boardRowCount; n++) {
            for (int col = 0; col < colCount; col++) {
                cellFlags[n][col] = data[pos++];
            }
        }

        timeLeftMs = timeLimitMs;
    }

    private final void loadMapImage() {

        try {
            try {
                mapImage = GameUtil.loadImage("ma");
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
        }
        if (mapImage != null &&
                mapData == null) {
            // The map strip is cut into pingPongSize columns and 1 row. layoutGridCells and
            // buildPingPong run only after tileWidth and tileHeight are set.
            mapData = getFrameInfo(mapImage,
                    pingPongSize, 1);
            tileWidth = mapData[0];
            tileHeight = mapData[1];
            layoutGridCells();
            buildPingPong();
        }
    }

    private static void loadMenu() {
        // Cleared first so that a failed load leaves no stale image.
        backgroundImage = null;

        try {
            backgroundImage = GameUtil.loadImage("menu");
        } catch (Exception e) {
            return;
        } catch (OutOfMemoryError e) {
        }
    }

    private static void loadMenuBand() {
        // Loaded once and cached. Only OutOfMemoryError is caught.
        if (menuBandImage != null)
            return;
        try {
            menuBandImage = GameUtil.loadImage(GameUtil.decode(iconNames));

            return;

        } catch (OutOfMemoryError e) {
        }
    }

    private final void loadTitle(boolean slideIn) {

        try {

            titleImage = GameUtil.loadImage(GameUtil
                    .decode(titleNames));

        } catch (OutOfMemoryError e) {
            titleImage = null;
        }
        if (titleImage != null) {
            if (titleImage.getWidth() > screenWidth) {
                // Scales a too-wide title down to screen width, keeping its aspect ratio;
                // scaledHeight is the new height. A 300x120 title on a 240-px screen becomes
                // 240x96.
                int scaledHeight = (titleImage.getHeight() * screenWidth) / titleImage.getWidth();
                titleImage = GameUtil.scaleImage(titleImage, 0, 0,
                        titleImage.getWidth(), titleImage.getHeight(),
                        screenWidth, scaledHeight, 0, true, true);
            }

            // With slideIn the title starts one title height plus bannerTop higher, and slideBanner
            // eases it down into place. Without it the offset is 0.
            bannerYOffset = slideIn ? GameUtil.toFixed(titleImage.getHeight() + bannerTop) : 0;
        }
    }

    private final void applySizePreset() {

        // settings[0] picks the cell layout. 0 and any value outside 1 to 6 use the default case.
        sizeProfile = (byte) settings[0];

        switch (sizeProfile) {
            case 1:
                areaHeight = 20;
                cellSize = 21;
                cellHeight = 21;
                comboGlyphGap = 0;
                // Uses the width of "0" in the active font, so that font must be loaded before
                // this runs.
                marginRight = fonts[activeFont].stringWidth("0");
                marginLeft = 2;
                break;
            case 2:

                areaHeight = 14;
                cellSize = 16;
                cellHeight = 16;
                comboGlyphGap = 0;
                marginRight = fonts[activeFont].stringWidth("0");
                marginLeft = 1;
                break;

            case 3:
                areaHeight = 40;
                cellSize = 39;
                cellHeight = 39;
                comboGlyphGap = -3;
                marginRight = fonts[activeFont].stringWidth("0");
                marginLeft = 4;
                break;
            case 4:
                areaHeight = 45;
                cellSize = 45;
                cellHeight = 45;
                comboGlyphGap = -4;
                marginRight = fonts[activeFont].stringWidth("0");
                marginLeft = 5;
                break;
            case 5:
                areaHeight = 55;
                cellSize = 59;
                cellHeight = 59;
                comboGlyphGap = -4;
                marginRight = fonts[activeFont].stringWidth("0");
                marginLeft = 6;
                break;

            case 6:
                areaHeight = 70;
                cellSize = 96;
                cellHeight = 96;
                comboGlyphGap = -4;
                marginRight = fonts[activeFont].stringWidth("0");
                marginLeft = 6;
                break;

            default:
                areaHeight = 32;
                cellSize = 29;
                cellHeight = 29;
                comboGlyphGap = -2;
                marginRight = fonts[activeFont].stringWidth("0");
                marginLeft = 3;
                break;
        }
        // Then the font character spacing is set for the same layout value.
        applyFontSpacing();
    }

    private final void loadPuImages() {
        if (memoryRanOut())
            return;
        puImages = new Image[2];

        String prefix = "/pu";
        for (int i = 0; i < 2; i++) {
            try {
                puImages[i] = GameUtil.loadImage(prefix + i);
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
        if (scrollThumbImage != null)
            return;

        try {
            scrollThumbImage = GameUtil.loadImage("sc0");

            return;
        } catch (OutOfMemoryError e) {
        }
    }

    // Places the 3x3 level cells of every page on the selection screen.
    private final void layoutGrid() {
        // A known cell size is kept when the icons are absent. The font height is used only when
        // no size has been set yet.
        if (buttonImages != null && buttonImages[2] != null) {
            levelButtonWidth = buttonImages[2].getWidth();
            levelButtonHeight = buttonImages[2].getHeight();
        } else if (levelButtonWidth == 0) {
            levelButtonWidth = levelButtonHeight = fonts[activeFont].getHeight();
        }
        int fontHeight = fonts[activeFont].getHeight();
        gridHeaderHeight = fontHeight + (fontHeight >> 2);
        levelButtonX = new int[pageCount][];
        levelButtonY = new int[pageCount][];
        hitPadX = 0;
        hitPadY = levelButtonHeight / 6;
        switch (sizeProfile) {
            case 1:
            case 2:
                hitPadY = 0;
                gridHeaderHeight = fontHeight;
                break;
            default:
                break;
        }
        if (compactLayout) {
            hitPadY = 0;
        }
        gridPadding = levelButtonWidth >> 2;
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
        gridWidth = (levelButtonWidth + hitPadX) * 3 + hitPadX + (gridPadding << 1);
        // Three rows with only the two gaps between them, because the trailing gap is subtracted.
        gridHeight = gridTop + gridHeaderHeight + (levelButtonHeight + hitPadY) * 3 - hitPadY + gridBottomMargin;
        if (gridWidth > screenWidth) {
            // Only the gap shrinks here, never the padding or the cells. Screen 128, padding 10
            // and cells of 36 give (128 - 20 - 108) / 4 = 0.
            hitPadX = (screenWidth - (gridPadding << 1) - levelButtonWidth * 3) / 4;
            gridWidth = (levelButtonWidth + hitPadX) * 3 + hitPadX + (gridPadding << 1);
        }
        // The shift binds looser than the minus, so this is (screenWidth - gridWidth) / 2.
        gridX = screenWidth - gridWidth >> 1;
        int firstX = gridX + gridPadding + hitPadX + (levelButtonWidth >> 1);
        int firstY = gridTop + gridHeaderHeight + (levelButtonHeight >> 1);
        // Every page gets the same positions. Y values are measured from gridTop, not from gridY,
        // and both arrays hold cell centres rather than corners.
        for (int page = 0; page < pageCount; page++) {
            // cellsPerPage must be at least 9 or the loop below overruns these arrays. Any slots
            // past 9 stay zero.
            levelButtonX[page] = new int[cellsPerPage];
            levelButtonY[page] = new int[cellsPerPage];
            int y = firstY;
            int cell = 0;
            for (int row = 0; row < 3; row++) {
                int x = firstX;
                for (int col = 0; col < 3; col++) {
                    levelButtonX[page][cell] = x;
                    levelButtonY[page][cell] = y;
                    cell++;
                    x += levelButtonWidth + hitPadX;
                }
                y += levelButtonHeight + hitPadY;
            }
        }
    }

    /**
     * Any failure leaves lockImage null and lockHeight at its earlier value.
     */
    private static void loadLockImage() {
        try {
            try {
                lockImage = GameUtil.loadImage("sel_lock");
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
        pageDotImages = new Image[2];
        for (int i = 0; i < 2; i++) {
            try {
                pageDotImages[i] = GameUtil.loadImage(new StringBuffer().append(prefix).append(i).toString());
            } catch (OutOfMemoryError e) {}
            if (pageDotImages[i] != null) {
                if (pageDotWidth < pageDotImages[i].getWidth()) {
                    pageDotWidth = pageDotImages[i].getWidth();
                }
                if (pageDotHeight < pageDotImages[i].getHeight()) {
                    pageDotHeight = pageDotImages[i].getHeight();
                }
            }
        }
        pageDotAreaHeight = pageDotHeight;
    }

    private static void loadStarImage() {
        String name = "sel_stars";
        try {
            starCountSprite = GameUtil.loadImage(name);
        } catch (OutOfMemoryError e) {}
        // Frames are measured only once. getFrameInfo returns the frame width at index 0 and the
        // height at index 1.
        if (starCountSprite != null && starCountFrames == null) {
            starCountFrames = getFrameInfo(starCountSprite, starSpriteCols, starSpriteRows);
            starCountWidth = starCountFrames[0];
            starFrameHeight = starCountFrames[1];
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
                badgeImages[i] = GameUtil.loadImage(new StringBuffer().append(prefix).append(i).toString());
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
        int freeSpace = screenHeight - softKeyHeight - titleHeight - gridHeight - pageDotAreaHeight;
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
            pageDotY = gridY + gridHeight + verticalGap;
        } else {
            // The arrows are centred vertically on the soft key band.
            pageDotY = screenHeight - (softKeyHeight >> 1) - (pageDotAreaHeight >> 1);
        }
        // This centres three badges side by side inside one cell. A 48-pixel cell with 12-pixel
        // badges gives (48 - 36) / 2 = 6.
        badgeGap = (levelButtonWidth - 3 * badgeWidth) / 2;
        loadStarImage();
    }

    private final void loadSoftKeys() {
        if (memoryRanOut()) {
            return;
        }
        if (softKeyImage == null) {
            try {
                softKeyImage = GameUtil.loadImage("soft0");
            } catch (OutOfMemoryError e) {
                logSmallHeap();
            }
        }
        if (softKeyImage != null) {
            // The image holds buttonCount buttons side by side, so buttonCount must be
            // non-zero. The pressed image is loaded only when the normal one exists.
            softKeyWidth = softKeyImage.getWidth() / buttonCount;
            softKeyHeight = softKeyImage.getHeight();
            try {
                softKeyPressedImage = GameUtil.loadImage("soft1");
            } catch (OutOfMemoryError e) {
                logSmallHeap();
            }
        }
    }

    private final void loadBackground(boolean withTitle) {
        // The background is loaded once and kept. A failed load leaves it null, so the next call
        // tries again.
        if (overlayImage == null) {
            try {
                try {
                    overlayImage = GameUtil.loadImage(GameUtil.decode(backgroundName));
                } catch (Exception e) {}
            } catch (OutOfMemoryError e) {
                overlayImage = null;
            }
        }
        if (withTitle) {
            loadTitle(true);
        }
    }

    // Ids before the negative separator are shared, the ones after it belong to the set.
    private final void loadImageSet(int set, boolean shared) {
        // A shared load starts a fresh 20-slot table. An own-set load keeps whatever is already
        // loaded, so the shared set has to be loaded first.
        if (spriteImages == null || shared) {
            spriteImages = new Image[20];
        }
        int[] ids = levelData[set];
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
                    tryLoadSprite(set, chosen[i]);
                }
            }
        }
    }

    // Seven bytes per entry: four unsigned values, two signed offsets and a flag byte.
    private static void loadSpriteTable() {
        int pos = 0;
        byte[] data = GameUtil.loader.readBytes(GameUtil.decode(spriteTableName), -1);
        // Trailing bytes that do not fill a whole seven-byte entry are ignored.
        int count = data.length / 7;
        frameSheetX = new short[count];
        frameSheetY = new short[count];
        frameWidths = new short[count];
        frameHeights = new short[count];
        offsetsX = new short[count];
        offsetsY = new short[count];
        spriteFlags = new byte[count];
        for (int i = 0; i < count; i++) {
            // Masking makes the first four fields 0..255, while the two offsets stay signed,
            // -128..127. A byte 0xF0 is read as 240 in the first case and -16 in the second.
            frameSheetX[i] = (short) (data[pos++] & 0xff);
            frameSheetY[i] = (short) (data[pos++] & 0xff);
            frameWidths[i] = (short) (data[pos++] & 0xff);
            frameHeights[i] = (short) (data[pos++] & 0xff);
            offsetsX[i] = data[pos++];
            offsetsY[i] = data[pos++];
            spriteFlags[i] = data[pos++];
        }
    }

    private final void loadStarExplosion() {
        if (memoryRanOut()) {
            return;
        }
        try {
            try {
                starExpImage = GameUtil.loadImage("star_exp");
            } catch (Exception e) {}
        } catch (OutOfMemoryError e) {
            logSmallHeap();
        }
        if (starExpImage != null && starExpFrameInfo == null) {
            starExpFrameInfo = getFrameInfo(starExpImage, starExpCols, starExpRows);
        }
    }

    private static void loadStrings() {
        strings = GameUtil.loader.readStrings(GameUtil.decode(textTableName));
        // A missing text table marks the load as failed and stops before any table is read.
        if (strings == null) {
            NET_Lizard.abort();
            stopRequested = true;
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
        loadingIcons = new Image[loadingIconCount];
        for (int i = 0; i < loadingIconCount; i++) {
            try {
                loadingIcons[i] = GameUtil.loadImage(new StringBuffer().append(GameUtil.decode(iconImagePrefix)).append(i).toString());
            } catch (OutOfMemoryError e) {}
            if (loadingIcons[i] != null) {
                if (loadingIconWidth < loadingIcons[i].getWidth()) {
                    loadingIconWidth = loadingIcons[i].getWidth();
                }
                if (loadingIconHeight < loadingIcons[i].getHeight()) {
                    loadingIconHeight = loadingIcons[i].getHeight();
                }
            }
        }
        // If every icon failed to load, the row layout is left untouched and the division below
        // never runs.
        if (loadingIconWidth != 0) {
            // The gap is a sixteenth of the icon width but at least 1, so a 32-pixel icon gets 2.
            loadingIconGap = loadingIconWidth >> 4;
            if (loadingIconGap < 1) {
                loadingIconGap = 1;
            }
            int fitting = screenWidth / (loadingIconWidth + loadingIconGap);
            // loadingIconsPerRow only ever shrinks here, to the number that fits on screen.
            if (loadingIconsPerRow > fitting) {
                loadingIconsPerRow = fitting;
            }
            iconRowWidth = (loadingIconWidth + loadingIconGap) * loadingIconsPerRow - loadingIconGap;
            loadingRowHeight = loadingIconHeight + (loadingIconGap << 1);
            // The row sits half a row height above the bottom edge. Screen 320 and a row of 36
            // give 320 - 18 - 36 = 266.
            loadingRowY = screenHeight - (loadingRowHeight >> 1) - loadingRowHeight;
            loadingRowX = screenWidth - iconRowWidth >> 1;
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
        barFill = loadProgress * barW / loadTotal;
        refreshScreen();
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
                loadIconMain();
                return;
            case 2:
                loadIcons();
                return;
            case 3:
                {
                    int blockHeight = GameUtil.loadImage("b01").getHeight();
                    int shortSide = screenWidth < screenHeight ? screenWidth : screenHeight;
                    cellHeight = shortSide / 8;
                    // cellHeight is kept at the same parity as the tile height, so (cellHeight -
                    // tileHeight) halves evenly. For example, short side 240 gives 30, and with a
                    // tile of 15 the odd difference drops it to 29. This test also holds for
                    // negative differences, since an odd remainder there is -1.
                    if ((cellHeight - blockHeight) % 2 != 0) {
                        cellHeight--;
                    }
                    cellSize = cellHeight;
                    lineThickness = cellSize >> 2;
                    Image topBarImage = GameUtil.loadImage("i3");
                    int topBarHeight = topBarImage != null ? topBarImage.getHeight() : 0;
                    Image softImage = GameUtil.loadImage("soft0");
                    int softHeight = softImage != null ? softImage.getHeight() : 0;
                    if (screenWidth > screenHeight) {
                        softHeight = 0;
                    }
                    // Shrink the cells until eight rows fit between the top bar and the soft keys.
                    if (cellHeight * 8 > screenHeight - topBarHeight - softHeight) {
                        cellHeight = (screenHeight - topBarHeight - softHeight) / 8;
                        if ((cellHeight - blockHeight) % 2 != 0) {
                            cellHeight--;
                        }
                        cellSize = cellHeight;
                    }
                    smallCellSize = cellSize / 3;
                    smallCellHeight = cellHeight / 3;
                    levelCount = countLevels();
                    levelScores = new int[levelCount];
                    levelResults = new int[levelCount];
                    loadLevelLimits();
                    readSave();
                    // Exactly five thresholds are written, so pageCount must be at least 5.
                    pageThresholds = new int[pageCount];
                    pageThresholds[0] = 0;
                    pageThresholds[1] = 10;
                    pageThresholds[2] = 25;
                    pageThresholds[3] = 42;
                    pageThresholds[4] = 62;
                    bannerTop = screenHeight / 15;
                    digitSpacing = fonts[activeFont].stringWidth("0") >> 2;
                    dialogShown = new boolean[dialogCount];
                    unlockFlags = new boolean[1];
                    goalCount = 28 + levelCount + dialogCount + 1;
                    textPadding = fonts[activeFont].getHeight() >> 2;
                    return;
                }
            case 4:
                {
                    // The device is set up only once, on the first pass through this step.
                    if (SoundPlayer.player == null) {
                        SoundPlayer.open(NET_Lizard.instance);
                    }
                    hasSave = restoreState((byte) 0);
                    return;
                }
            case 5:
                {
                    int fontHeight = fonts[activeFont].getHeight();
                    timeSecondDigits = new int[2];
                    timeMinuteDigits = new int[2];
                    // These font-based sizes are defaults. loadSoftKeys replaces them when the
                    // soft key image loads, and keeps them when memory is low.
                    softKeyWidth = screenWidth / 3;
                    softKeyHeight = fontHeight + (fontHeight >> 1);
                    loadSoftKeys();
                    return;
                }
            case 6:
                detectAudio();
                return;
            case 7:
                {
                    restoreState((byte) 1);
                    return;
                }
            case 8:
                applySoundSetting(volume);
                return;
            case 9:
                endLoadingBar();
                return;
            // Steps from 10 upward are handed to probePreviewImage.
            default:
                probePreviewImage(step);
                return;
        }
    }

    private final void updateGame(int delta) {
        // While paused or suspended nothing advances, including the tick counters.
        if (!paused && !suspended) {
            frameTicks++;
            tickCount++;
            updateTimer();
            // During a transition the board is not updated at all.
            if (transitionActive) {
                updateTransition();
                advanceTransition(delta);
                return;
            }
            updateTiles(delta);
            decayCooldownsBy(delta);
            animateTiles();
            handleActions();
            // A locked board still takes input, but skips everything after it until the tiles come
            // to rest.
            if (boardLocked) {
                return;
            }
            showNextHint();
            showIntroMessage();
            updateJump();
            sortDrawOrder();
            showGoalDialog();
            updateExplosions();
            ageScorePopups();
            // When the level ends, the rest of this frame's updates are skipped.
            if (showNoMovesDialog()) {
                return;
            }
            updateStars(delta);
            dropCells(false);
            updateCursor();
            checkNoMoves();
            updateSelection();
            updateMusic();
            checkLevelEnd();
        }
    }

    private final void updateTiles(int delta) {
        if (boardFrozen) {
            return;
        }
        tilesMoving = false;
        animating = false;
        // moveDivisor must be non-zero.
        int step = GameUtil.toFixed(cellSize) / moveDivisor;
        for (int col = 0; col < colCount; col++) {
            boolean columnMoving = false;
            for (int row = boardRowCount - 1; row >= 0; row--) {
                int id = cellIds[row][col];
                int[] tile = cellData[id];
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
                        animating = true;
                        tile[10]--;
                    }
                    if (tile[12] > 0 && !boardLocked) {
                        tile[12] -= delta;
                        if (tile[12] < 0) {
                            tile[12] = 0;
                        }
                        int fade = overlayFrameCount - tile[12] * overlayFrameCount / blankTileLifetime;
                        tile[13] = fade;
                        tile[14] = (overlayFrameCount - fade) * (cellSize - 2) / overlayFrameCount;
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
        if (!tilesMoving && !animating) {
            boardLocked = false;
        }
        onMovementChanged(tilesMoving);
    }

    private static void animateTiles() {
        for (int row = 0; row < boardRowCount; row++) {
            for (int col = 0; col < colCount; col++) {
                int id = cellIds[row][col];
                int[] tile = cellData[id];
                if (tile[0] == TILE_COLOR_CLEAR) {
                    tile[11]++;
                    // Goal tiles cycle tile[11] through 0 .. blockFrameCount - 1.
                    if (tile[11] >= blockFrameCount) {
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
        for (int row = 0; row < boardRowCount; row++) {
            for (int col = 0; col < colCount; col++) {
                int id = cellIds[row][col];
                int[] tile = cellData[id];
                if (tile[0] == TILE_SOLID) {
                    if (isLastInColumn(col, row)) {
                        dropTileOffBoard(tile);
                        tilesMoving = true;
                    }
                } else if (tile[0] == TILE_BLANK) {
                    if (isLastInColumn(col, row)) {
                        dropTileOffBoard(tile);
                        tilesMoving = true;
                    } else if (tile[12] <= 0) {
                        removeIfCaptured(col, row);
                    }
                }
            }
        }
    }

    private final void checkNoMoves() {
        // Once a settled board without moves has set noMovesLeft, this check is skipped until the
        // flag is cleared.
        if (noMovesLeft) {
            return;
        }
        if (!tilesMoving && !animating) {
            for (int row = 0; row < boardRowCount; row++) {
                for (int col = 0; col < colCount; col++) {
                    if (cellFlags[row][col] != 0) {
                        int id = cellIds[row][col];
                        // Any flagged cell that is empty, or still offset, delayed or has tile[7]
                        // set, means the board is not settled yet.
                        if (cellData[id][0] == 0 || cellData[id][4] != 0 || cellData[id][5] != 0 || cellData[id][6] != 0 || cellData[id][7] != 0) {
                            return;
                        }
                    }
                }
            }
            if (hasMoves()) {
                return;
            }
            noMovesLeft = true;
        }
    }

    private final void showIntroMessage() {
        if (introPending) {
            gameState = 10;
            int boxWidth = screenWidth < screenHeight ? screenWidth : screenHeight;
            int boxX = screenWidth - boxWidth >> 1;
            int boxY = screenHeight - messageHeight >> 1;
            String first = strings[18][0];
            // The first line is followed by a blank line, and the later lines by single breaks.
            // {"A", "B", "C"} becomes "A\r\n\r\nB\r\nC".
            String message = new StringBuffer().append(first).append("\r\n").toString();
            for (int i = 1; i < strings[18].length; i++) {
                String withBreak = new StringBuffer().append(message).append("\r\n").toString();
                message = new StringBuffer().append(withBreak).append(strings[18][i]).toString();
            }
            layoutText(message, boxX, boxY, boxWidth, messageHeight, true, true, true, 128, false);
            // This blocks until a key is pressed. The background is dropped afterwards.
            runTextLoop();
            clearTexts();
            overlayImage = null;
            gameState = 2;
            introDone = true;
            introPending = false;
        }
    }

    private static void updateCursor() {
        animFrame++;
        if (animFrame >= 4) {
            animFrame = 0;
        }
        // blinkPhase toggles every four frames, and is held at 0 while blinkPaused is set.
        if (animFrame == 0) {
            blinkPhase++;
        }
        if (blinkPhase >= 2) {
            blinkPhase = 0;
        }
        if (blinkPaused) {
            blinkPhase = 0;
        }
        // This is the top-left pixel of the cursor cell.
        cursorX = boardX + cursorCol * cellSize;
        cursorY = boardY + cursorRow * cellSize;
    }

    private final void showGoalDialog() {
        if (resultBoxShown || animating || busy) {
            return;
        }
        // Each goal kind (statusDialogKind: 0 collect, 1 score, 2 stones, 3 timed tiles) shows its goal
        // dialog once; dialogShown keeps the mark per kind.
        if (!dialogShown[statusDialogKind]) {
            dialogShown[statusDialogKind] = true;
            dialogOpen = true;
            // Zeroing lastTickTime makes the next updateTimer call count a delta of 0. The time
            // spent waiting in this dialog is therefore not taken off timeLeftMs.
            lastTickTime = 0L;
            byte previousState = gameState;
            gameState = 10;
            int dialogW = screenWidth < screenHeight ? screenWidth : screenHeight;
            // Subtraction binds tighter than the shift, so this is (screenWidth - dialogW) / 2. A
            // 320x240 screen gives a 240-wide dialog at left 40.
            int dialogLeft = screenWidth - dialogW >> 1;
            int dialogTop = screenHeight - screenCenterY >> 1;
            String text = "";
            switch(statusDialogKind) {
                case 0:
                case 1:
                    {
                        text = new StringBuffer().append(strings[17][0]).append("\r\n").append(strings[17][1]).append(" ").toString();
                        // A time limit (timeLimitMs) takes priority over a move limit (moveLimit);
                        // only one of them is shown.
                        if (timeLimitMs > 0) {
                            text = new StringBuffer().append(text).append(formatTime(timeLimitMs)).append(" ").append(strings[17][3]).toString();
                        } else if (moveLimit > 0) {
                            text = new StringBuffer().append(text).append(moveLimit).append(" ").append(strings[17][2]).toString();
                        }
                        text = new StringBuffer().append(text).append("\r\n").toString();
                        if (goalType == 2) {
                            text = new StringBuffer().append(text).append(strings[17][4]).append(" ").append(targetScore).append(" ").append(strings[17][5]).toString();
                        } else {
                            text = new StringBuffer().append(text).append(strings[17][6]).append("\r\n").toString();
                        }
                        break;
                    }
                case 2:
                    {
                        text = new StringBuffer().append(text).append(strings[20][0]).toString();
                        text = new StringBuffer().append(text).append(goalTarget(TILE_SOLID)).toString();
                        text = new StringBuffer().append(text).append(strings[20][1]).toString();
                        break;
                    }
                case 3:
                    {
                        text = new StringBuffer().append(text).append(strings[21][0]).toString();
                        text = new StringBuffer().append(text).append(goalTarget(TILE_BLANK)).toString();
                        text = new StringBuffer().append(text).append(strings[21][1]).toString();
                        break;
                    }
                default:
            }
            layoutText(text, dialogLeft, dialogTop, dialogW, screenCenterY, true, true, true, 256, false);
            runTextLoop();
            clearTexts();
            dialogOpen = false;
            // gameState is set to 10 while runTextLoop blocks, then restored to the state saved before
            // the dialog.
            gameState = previousState;
        }
    }

    private void stepGrid(int elapsed) {
        updateSpawnTimers(elapsed);
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                int[] cell;
                // Only cells with a nonzero type (entry 3) advance their counter (entry 0).
                if ((cell = gridCells[row][col])[3] != 0) {
                    cell[0]++;
                }
                // type 2 spreads downwards, type 3 spreads to the right
                if (cell[3] == 2) {
                    // A cell spreads on the call where its counter reaches 2, into a neighbour not
                    // already of its type, and that neighbour's counter restarts at 0. The loop
                    // reaches the neighbour later in the same pass and bumps it to 1, so a chain
                    // moves one cell per call.
                    if (cell[0] == 2) {
                        if (row + 1 < gridCells.length && gridCells[row + 1][col][3] != 2) {
                            gridCells[row + 1][col][3] = 2;
                            gridCells[row + 1][col][0] = 0;
                        }
                    }
                } else if (cell[3] == 3) {
                    if (cell[0] == 2 && col + 1 < gridCells[row].length && gridCells[row][col + 1][3] != 3) {
                        gridCells[row][col + 1][3] = 3;
                        gridCells[row][col + 1][0] = 0;
                    }
                }
                // A cell's effect lasts pingPongFrames.length calls. Then both its counter and its
                // type go back to 0.
                if (cell[0] >= pingPongFrames.length) {
                    cell[0] = 0;
                    cell[3] = 0;
                }
            }
        }
    }

    private void updateSpawnTimers(int elapsed) {
        int newCol = 0;
        int newRow = 0;
        // Index 0 is never used. Timer i seeds a cell of type i and is then rearmed with a random
        // delay.
        for (int i = 1; i < spawnTimers.length; i++) {
            spawnTimers[i] -= elapsed;
            if (spawnTimers[i] <= 0) {
                int minDelay = 500;
                int maxDelay = 3000;
                // Type 1 lands anywhere and fires often. Type 2 always starts in the top row and
                // type 3 in the left column, so their spreading can cross the grid.
                if (i == 1) {
                    minDelay = 100;
                    maxDelay = 700;
                }
                spawnTimers[i] = GameUtil.random(minDelay, maxDelay);
                switch(i) {
                    case 1:
                        newCol = GameUtil.random(0, gridCols - 1);
                        newRow = GameUtil.random(0, gridRows - 1);
                        break;
                    case 2:
                        newCol = GameUtil.random(0, gridCols - 1);
                        newRow = 0;
                        break;
                    case 3:
                        newCol = 0;
                        newRow = GameUtil.random(0, gridRows - 1);
                        break;
                    default:
                }
                // Only the type is overwritten; the cell's counter keeps its current value.
                gridCells[newRow][newCol][3] = i;
            }
        }
    }

    private final void updateSelection() {
        if (!touchEnabled) {
            return;
        }
        // After a touch is lifted the next touch starts a fresh placement instead of continuing a step.
        if (touchReleased) {
            chainStarted = false;
            finishChain();
            return;
        }
        if (pauseMenuActive || gameState == 10 || resultBoxShown) {
            return;
        }
        // As with the keys, only the start of a chain waits for the board to rest; the steps of a
        // chain go on while its dots play their selection frames.
        if (animating && !chainStarted) {
            return;
        }
        int row = 0;
        int y = boardY;
        while (row < boardRowCount) {
            int col = 0;
            int x = boardX;
            while (col < colCount) {
                if (cellFlags[row][col] != 0) {
                    if (isTouchInside(x, y, cellSize, cellHeight)) {
                        if (!chainStarted) {
                            activateCell(col, row);
                            cursorCol = col;
                            cursorRow = row;
                            chainStarted = true;
                        } else if (cursorCol != col || cursorRow != row) {
                            // The step is the offset from the recorded cursor. A cursor at (2,3)
                            // and a touch at (3,3) give tryStep(1, 0).
                            tryStep(col - cursorCol, row - cursorRow);
                        }
                    }
                }
                col++;
                x += cellSize;
            }
            row++;
            y += cellHeight;
        }
    }

    private static void ageScorePopups() {
        if (scorePopups == null) {
            return;
        }
        for (int i = scorePopups.length - 1; i >= 0; i--) {
            // The columns popupValueIndex and popupTimerIndex are indexes shared by every row. A row
            // stays active while its popupValueIndex entry is nonzero, and both entries are cleared
            // together when the count runs out.
            if (scorePopups[i][popupValueIndex] != 0) {
                scorePopups[i][popupTimerIndex]--;
                if (scorePopups[i][popupTimerIndex] <= 0) {
                    scorePopups[i][popupTimerIndex] = 0;
                    scorePopups[i][popupValueIndex] = 0;
                }
            }
        }
    }

    private static void layoutGoals(boolean rebuild) {
        int[] heights = new int[goalCount];
        int step;
        // Step is the smaller screen side divided by 64, at least 1. For example, 240 gives 3.
        if ((step = (screenWidth < screenHeight ? screenWidth : screenHeight) >> 6) < 1) {
            step = 1;
        }
        int half = goalIconWidth >> 1;
        int[][] saved = new int[goalCount][7];
        int k = goalCount - 1;
        // The loop first copies every item, last to first, into saved while k counts down. Only
        // when k passes 0 does the layout run, so saved holds each item's position from before
        // this call; the slide offsets below depend on that.
        while (true) {
            if (k < 0) {
                if (rebuild) {
                    // Starts at -half because each item adds a trailing half gap and the last one
                    // is not wanted. Example: goalIconWidth 20 (half 10), menuPadding 4 and text
                    // width 30 give items of 54, so two items total -10 + 64 + 64 = 118, which is
                    // 54 + 10 + 54.
                    goalRowWidth = -half;
                    for (int j = 0; j < goalCount; j++) {
                        int textW = measureText(new StringBuffer().append(levelGoals[j][2]).append("").toString(), 1, false);
                        levelGoals[j][6] = textW;
                        goalRowWidth += goalIconWidth + menuPadding + textW + half;
                    }
                }
                int oldContent = openGoalsWidth;
                openGoalsWidth = -half;
                int pos = 0;
                for (int idx = 0; idx < goalCount; idx++) {
                    int[] item;
                    if ((item = levelGoals[idx])[1] > 0) {
                        item[3] = pos;
                        item[4] = 0;
                        heights[idx] = goalIconWidth + menuPadding + item[6];
                        openGoalsWidth += heights[idx] + half;
                        pos += heights[idx] + half;
                    } else {
                        // Hidden items (entry [1] <= 0) keep no position; their [4] drops by step
                        // on every call.
                        item[4] -= step;
                    }
                }
                // center the visible items within the full width
                int shift = goalRowWidth - openGoalsWidth >> 1;
                for (int idx = 0; idx < goalCount; idx++) {
                    if (levelGoals[idx][1] > 0) {
                        levelGoals[idx][3] += shift;
                    }
                }
                for (int idx = 0; idx < goalCount; idx++) {
                    levelGoals[idx][5] = GameUtil.approach(levelGoals[idx][5], 3, 0);
                }
                if (oldContent != openGoalsWidth && !rebuild) {
                    for (int idx = 0; idx < goalCount; idx++) {
                        if (levelGoals[idx][1] > 0) {
                            // Seeds [5] with the fixed-point distance from the old position to the
                            // new one. The item is drawn where it was and then eased to its new
                            // place as [5] goes toward 0. This only happens when the visible
                            // height changed and this is not a rebuild.
                            levelGoals[idx][5] = GameUtil.toFixed(saved[idx][3] - levelGoals[idx][3]);
                        }
                    }
                    return;
                }
                break;
            }
            System.arraycopy(levelGoals[k], 0, saved[k], 0, 7);
            k--;
        }
    }

    private static void slideBandIcon() {
        if (softKeySlideX == 0 && softKeySlideY == 0) {
            if (menuBandImage != null) {
                // scrollOffsetY is fixed point; paintCommandMenu converts it with fromFixed. It only
                // eases back once both soft-key slides are 0.
                scrollOffsetY = GameUtil.approach(scrollOffsetY, 2, 0);
            }
            return;
        }
    }

    private final void showNextHint() {
        if (resultBoxShown || animating || awaitingInput || busy) {
            return;
        }
        if (hintQueueLength <= 0) {
            return;
        }
        // hintQueue acts as a queue of hintQueueLength entries. The head becomes the current hint and
        // the rest shift down one place.
        currentHint = hintQueue[0];
        hintQueueLength--;
        for (int k = 0; k < hintQueueLength; k++) {
            hintQueue[k] = hintQueue[k + 1];
        }
        exitRequested = true;
        lastTickTime = 0L;
        byte previousState = gameState;
        gameState = 10;
        int dialogW = screenWidth < screenHeight ? screenWidth : screenHeight;
        int dialogLeft = screenWidth - dialogW >> 1;
        int dialogTop = screenHeight - screenCenterY >> 1;
        // Hint n uses string group 19 + n, one line per entry.
        String text = new StringBuffer().append("\r\n").append(strings[19 + currentHint][0]).toString();
        for (int line = 1; line < strings[19 + currentHint].length; line++) {
            text = new StringBuffer().append(text).append("\r\n").toString();
            text = new StringBuffer().append(text).append(strings[19 + currentHint][line]).toString();
        }
        layoutText(text, dialogLeft, dialogTop, dialogW, screenCenterY, true, true, true, 128, false);
        runTextLoop();
        clearTexts();
        exitRequested = false;
        gameState = previousState;
    }

    private final boolean showNoMovesDialog() {
        boolean result = false;
        if (noMovesLeft) {
            lastTickTime = 0L;
            gameState = 10;
            int dialogW = screenWidth < screenHeight ? screenWidth : screenHeight;
            int dialogLeft = screenWidth - dialogW >> 1;
            int dialogTop = screenHeight - screenCenterY >> 1;
            String text = new StringBuffer().append("\r\n").append(strings[6][0]).toString();
            for (int line = 1; line < strings[6].length; line++) {
                text = new StringBuffer().append(text).append("\r\n").toString();
                text = new StringBuffer().append(text).append(strings[6][line]).toString();
            }
            pickDistinctRandoms();
            layoutText(text, dialogLeft, dialogTop, dialogW, screenCenterY, true, true, true, 128, false);
            runTextLoop();
            clearTexts();
            // Like showIntroMessage and showEndScreen, but unlike showGoalDialog and showNextHint,
            // this one does not restore the earlier state; it always continues in state 2.
            gameState = 2;
            runRound();
            // Clearing noMovesLeft makes this no-moves dialog show once per stuck board, and lets the
            // caller see a true result just on that call.
            noMovesLeft = false;
            result = true;
        }
        return result;
    }

    private final void updateJump() {
        // The target is twice the theme font's height in fixed point. A 12-pixel font gives
        // toFixed(24).
        int targetJump = GameUtil.toFixed(fonts[textFontIndex].getHeight() << 1);
        // labelRiseState > 0 means rising to the target. When the target is reached, event 7 plays, the
        // jump holds for 20 calls, then falls back to 0 with labelRiseState -1. A state of 0 means
        // idle.
        if (labelRiseState > 0) {
            labelRise = GameUtil.approach(labelRise, 2, targetJump);
            if (labelRise == targetJump) {
                labelHoldTicks = 20;
                labelRiseState = -1;
                playEvent(7);
            }
        } else if (labelHoldTicks > 0) {
            labelHoldTicks--;
        } else if (labelRiseState < 0) {
            labelRise = GameUtil.approach(labelRise, 2, 0);
            if (labelRise == 0) {
                labelRiseState = 0;
            }
        }
    }

    private static void slideBanner() {
        bannerYOffset = GameUtil.approach(bannerYOffset, 2, 0);
    }

    private static void advanceCounter() {
        subTickCount++;
        // tickCount advances on every second call.
        if (subTickCount >= 2) {
            subTickCount = 0;
            tickCount++;
            return;
        }
    }

    // returns true once swingCount reaches swingLimit (about one count per half swing), and at
    // once when no slide is running (swingAmplitude 0)
    private static boolean updateSlideAnim(int deltaMs) {
        // A swingAmplitude of 0 means there is no spin in progress, so this reports the spin as
        // finished.
        if (swingAmplitude == 0) {
            return true;
        }
        int wrapped = 0;
        applySlideOffset();
        int oldSpeedIndex = swingAngle;
        // Advance in degrees is swingRate * deltaMs / 1024, because multiplication binds tighter
        // than the shift. With swingRate 1024 and a 16 ms frame the advance is 16 degrees.
        swingAngle += swingRate * deltaMs >> 10;
        while (swingAngle >= 360) {
            swingAngle -= 360;
            wrapped = 1;
        }
        // Passing 180 also counts, so swingCount grows about once per half turn. A frame that
        // crosses both 180 and 360 still counts only once.
        if (oldSpeedIndex <= 180 && swingAngle > 180) {
            wrapped = 1;
        }
        if (wrapped != 0) {
            if (swingCount == 0) {
                // The first count sets swingAmplitude to the smaller screen side / 16, and each later
                // count halves it. For 240 that gives 15, 7, 3, 1, 0.
                swingAmplitude = (screenWidth < screenHeight ? screenWidth : screenHeight) >> 4;
                if (swingAmplitude < 1) {
                    swingAmplitude = 1;
                }
            } else {
                // Halving can reach 0 before swingLimit counts. The next call then returns true
                // at the first check.
                swingAmplitude >>= 1;
            }
            swingCount++;
        }
        if (swingCount >= swingLimit) {
            swingAmplitude = 0;
            swingOffsetX = 0;
            swingOffsetY = 0;
        }
        if (swingCount >= swingLimit) {
            return true;
        }
        return false;
    }

    private static void countDownStars() {
        if (swingCount < 1) {
            return;
        }
        // Runs only once a spin has counted at least once. The first maxStars angles drop by 1
        // per call with no lower bound, so starDelays must be at least maxStars long.
        for (int i = 0; i < maxStars; i++) {
            starDelays[i]--;
        }
    }

    private final boolean dropCells(boolean skipCollisions) {
        if (reshuffling) {
            return false;
        }
        if (!skipCollisions) {
            checkCollisions();
        }
        boolean moved = false;
        for (int col = 0; col < colCount; col++) {
            int delay = 0;
            // Each column is scanned bottom-up. Once a cell has moved, every later row, moved or
            // empty, adds dropDelayStep. Example with dropDelayStep 10 and, from the bottom, moved, empty,
            // moved: the offsets are 0 and 20.
            for (int row = boardRowCount - 1; row >= 0; row--) {
                if (cellFlags[row][col] == 0) {
                    if (delay > 0) {
                        delay += dropDelayStep;
                    }
                } else {
                    int id = cellIds[row][col];
                    // Entry [7] > 0 means the cell is still playing its explosion frames, so it
                    // stays put until that ends.
                    if (cellData[id][0] == 0 && cellData[id][7] <= 0) {
                        // A cell emptied from a TILE_BLANK tile (its [1]) is refilled from above
                        // only when isLastInColumn allows it; otherwise spawnCell fills it in
                        // place.
                        if (cellData[id][1] != TILE_BLANK || isLastInColumn(col, row)) {
                            moved = true;
                            animating = true;
                            moveCell(col, row, delay);
                            delay += dropDelayStep;
                        } else {
                            spawnCell(col, row);
                        }
                    }
                }
            }
        }
        return moved;
    }

    private static void decayCooldownsBy(int delta) {
        for (int i = cooldowns.length - 1; i >= 0; i--) {
            // Only positive entries are reduced. Any entry left below 0, whatever the reason, is
            // clamped to 0.
            if (cooldowns[i] > 0) {
                cooldowns[i] -= delta;
            }
            if (cooldowns[i] < 0) {
                cooldowns[i] = 0;
            }
        }
    }

    private static void sortDrawOrder() {
        // Every value in cellIds must be a valid index into drawOrder.
        int length = drawOrder.length;
        for (int i = 0; i < length; i++) {
            drawOrder[i] = i;
        }
        // cells that are animating are moved towards the end so they are drawn last
        for (int i = 0; i < boardRowCount; i++) {
            for (int j = 0; j < colCount; j++) {
                int id = cellIds[i][j];
                if (cellData[id][7] != 0) {
                    // Because the swap puts id at k + 1 and the scan continues there, one pass
                    // carries id to the last slot. Later animating ids in row-major order end up
                    // after earlier ones.
                    for (int k = 0; k < length - 1; k++) {
                        if (drawOrder[k] == id) {
                            int tmp = drawOrder[k + 1];
                            drawOrder[k + 1] = drawOrder[k];
                            drawOrder[k] = tmp;
                        }
                    }
                }
            }
        }
    }

    private final void showEndScreen() {
        if (hasMessage) {
            gameState = 10;
            int dialogW = screenWidth < screenHeight ? screenWidth : screenHeight;
            int dialogLeft = screenWidth - dialogW >> 1;
            int dialogTop = screenHeight - screenCenterY >> 1;
            String text = strings[16][0];
            for (int line = 1; line < strings[16].length; line++) {
                text = new StringBuffer().append(text).append("\r\n").toString();
                text = new StringBuffer().append(text).append(strings[16][line]).toString();
            }
            layoutText(text, dialogLeft, dialogTop, dialogW, screenCenterY, true, true, true, 128, false);
            runTextLoop();
            clearTexts();
            overlayImage = null;
            gameState = 2;
            // The end message shows once. It also drops the overlay and marks save data as
            // present.
            hasSaveData = true;
            hasMessage = false;
        }
    }

    private final void checkLevelEnd() {
        if (resultBoxShown) {
            return;
        }
        if (busy && !endingReady) {
            return;
        }
        // openResultBox runs even while cells are animating. The win/lose check below waits
        // until animation ends and levelEnding is clear.
        if (levelEnding) {
            openResultBox();
        }
        if (animating) {
            return;
        }
        if (!levelEnding && isLevelOver()) {
            if (levelWon) {
                // Setting levelEnding first makes the ending start only once; later calls skip the
                // check.
                levelEnding = true;
                releaseCells();
                return;
            }
            if (runLossDialog()) {
                runRound();
            }
        }
    }

    private static void updateTimer() {
        if (resultBoxShown) {
            return;
        }
        long delta;
        // The first call after a reset only records the clock. Later calls take the real elapsed
        // time off the countdown, which stops at 0.
        if (lastTickTime == 0L) {
            delta = 0L;
            lastTickTime = System.currentTimeMillis();
        } else {
            delta = System.currentTimeMillis() - lastTickTime;
            lastTickTime += delta;
        }
        timeLeftMs -= delta;
        if (timeLeftMs < 0L) {
            timeLeftMs = 0L;
        }
    }

    private static void updateExplosions() {
        busy = false;
        endingReady = false;
        int maxDelay = 0;
        for (int i = 0; i < boardRowCount; i++) {
            for (int j = 0; j < colCount; j++) {
                int id = cellIds[i][j];
                int[] cell;
                // Entry [7] is the 1-based explosion frame and 0 means idle. busy reports whether
                // any cell was still animating at the start of this pass.
                if ((cell = cellData[id])[7] > 0) {
                    busy = true;
                    if (cell[9] <= dotColorCount) {
                        // maxDelay is the largest number of frames any cell has left. For example,
                        // explosionFrameCount 5 with [7] at 3 leaves 3.
                        if (explosionImages != null && explosionImages[cell[9]] != null && maxDelay < explosionFrameCount - (cell[7] - 1)) {
                            maxDelay = explosionFrameCount - (cell[7] - 1);
                        }
                    } else if (expBlockImages != null && expBlockImages[cell[9]] != null && maxDelay < expBlockFrameCount - (cell[7] - 1)) {
                        maxDelay = expBlockFrameCount - (cell[7] - 1);
                    }
                    // Entry [8] is a sub-counter, so the frame advances only every second call.
                    if (cell[8] < 1) {
                        cell[8]++;
                    } else {
                        cell[8] = 0;
                        cell[7]++;
                        if (cell[9] <= dotColorCount) {
                            if (explosionImages != null && explosionImages[cell[9]] != null) {
                                if (cell[7] >= explosionFrameCount + 1) {
                                    cell[7] = 0;
                                    continue;
                                }
                            } else {
                                // With no image for this block the explosion ends on the first
                                // frame advance.
                                cell[7] = 0;
                                continue;
                            }
                        } else if (expBlockImages != null && expBlockImages[cell[9]] != null) {
                            if (cell[7] >= expBlockFrameCount + 1) {
                                cell[7] = 0;
                                continue;
                            }
                        } else {
                            cell[7] = 0;
                            continue;
                        }
                    }
                }
            }
        }
        // The ending can start only after every explosion has run out of frames.
        if (levelEnding && maxDelay <= 0) {
            endingReady = true;
        }
    }

    private static void logMemoryUsage() {
        // Total memory is read once, on the first call; free memory is read on every call.
        freeMemoryBefore = Runtime.getRuntime().freeMemory();
        if (!memoryLogged) {
            totalMemory = Runtime.getRuntime().totalMemory();
            memoryLogged = true;
        }
        System.out.println(new StringBuffer().append("Use: ").append(totalMemory - freeMemoryBefore).append(" = Total: ").append(totalMemory).toString());
    }

    private final void openMenu(byte[][] menuTable, String[] labels, int contentXIn, int areaTopIn, int mapWidthIn, int areaHeightIn, int itemHeightIn, int spacingIn, boolean lockedIn) {
        releaseUnusedFonts();
        pendingAction = 0;
        actionTable = menuTable;
        menuLabels = labels;
        menuLeft = contentXIn;
        menuTopY = areaTopIn;
        menuAreaTop = areaTopIn;
        menuBoxWidth = mapWidthIn;
        // menuHalfWidth is half of menuBoxWidth.
        menuHalfWidth = mapWidthIn >> 1;
        menuAreaHeight = areaHeightIn;
        menuItemHeight = itemHeightIn;
        itemSpacing = spacingIn;
        currentMenu = 0;
        // actionTable needs a row 0 with at least four entries, because the selected item starts
        // at that row's entry [3].
        selectedEntry = actionTable[currentMenu][3];
        pauseMenuMode = lockedIn;
        layoutMenu();
    }

    private final void closeMenu() {
        menuAreaHeight = 0;
        menuBoxWidth = 0;
        actionTable = null;
        menuLabels = null;
        titleImage = null;
        cellIcons = null;
        mapImage = null;
    }

    private final void paintCommandMenu(Graphics graphics) {
        if (actionTable == null) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (pauseMenuMode) {
            if (alphaFills) {
                fillRectClipped(graphics, 0, 0, screenWidth, screenHeight, 6385100, 128);
            }
            if (usesPauseGrid()) {
                paintOptionGrid(graphics);
                paintSoftKeys(graphics, 0, 2);
                return;
            } else {
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        } else {
            paintTileBackground(graphics);
            if (menuBandImage != null) {
                int iconHeight = menuBandImage.getHeight();
                // The icon is centred in the bottom band, or raised just enough to show fully when
                // it is taller than the band. Anchor 3 centres it both ways.
                int iconY = softKeyHeight > iconHeight ? screenHeight - (softKeyHeight >> 1) : screenHeight - (iconHeight >> 1);
                graphics.drawImage(menuBandImage, screenWidth >> 1, iconY + GameUtil.fromFixed(scrollOffsetY), 3);
            }
            if (usesTitleGrid()) {
                drawItemGrid(graphics);
                paintSoftKeys(graphics, 0, 2);
                return;
            }
            drawBanner(graphics, screenWidth >> 1, menuTopY >> 1, 3);
        }
        int rowHeight = menuItemHeight + itemSpacing;
        int rowY = menuTopY;
        if (isConfirmMenu()) {
            drawItemLabels(graphics, rowY);
            rowY = menuTopY + hintBoxHeight + itemSpacing;
        }
        if (hasMore) {
            if (isTouchDragging(0, 0, screenWidth, rowY)) {
                pendingAction = 50;
            }
            if (isTouchInside(0, rowY, screenWidth, menuListHeight)) {
                if (menuDragOffset == 0) {
                    // On the first drag frame the touched row becomes the selection. With rowY 50,
                    // rowHeight 30, a touch at 115 and firstVisibleEntry 2, that gives row 4.
                    selectedEntry = (byte)(firstVisibleEntry + (touchDownY - rowY) / rowHeight);
                }
                menuDragOffset = touchY - touchDownY;
                // The drag is limited so the list cannot be pulled past its first or last item.
                int maxOffset = firstVisibleEntry * rowHeight + rowHeight - itemSpacing;
                int minOffset = (actionTable[currentMenu][2] - firstVisibleEntry) * rowHeight + rowHeight - itemSpacing - itemSpacing;
                if (menuDragOffset > maxOffset) {
                    menuDragOffset = maxOffset;
                }
                if (menuDragOffset < -minOffset + menuListHeight) {
                    menuDragOffset = -minOffset + menuListHeight;
                }
            } else {
                if (menuDragOffset != 0) {
                    // Integer division drops part rows on release. A drag of -65 with rowHeight 30
                    // moves firstVisibleEntry by 2, and the result is kept within 0 and count -
                    // visibleEntryCount.
                    firstVisibleEntry = (byte)(firstVisibleEntry + -menuDragOffset / rowHeight);
                    if (firstVisibleEntry < 0) {
                        firstVisibleEntry = 0;
                    }
                    if (firstVisibleEntry > actionTable[currentMenu][2] - visibleEntryCount) {
                        firstVisibleEntry = (byte)(actionTable[currentMenu][2] - visibleEntryCount);
                    }
                }
                menuDragOffset = 0;
            }
        } else {
            menuDragOffset = 0;
        }
        byte firstRow = firstVisibleEntry;
        if (hasMore) {
            paintScrollArrow(graphics, 0, menuLeft + menuHalfWidth, rowY - 2, arrowColor, arrowEdgeColor, true, arrowLength);
        }
        // Clipping to the list band keeps scrolled rows from painting over the header and the
        // lower border.
        graphics.setClip(0, rowY - 1, screenWidth, menuListHeight + 2);
        if (menuDragOffset == 0) {
            int drawn = 0;
            while (drawn < visibleEntryCount) {
                drawMenuItem(graphics, menuLeft, rowY, menuBoxWidth, firstRow, firstRow == selectedEntry);
                drawn++;
                firstRow++;
                rowY += rowHeight;
            }
        } else {
            // While dragging, the whole list is drawn from item 0, shifted by the drag, until the
            // band or the list ends.
            int startY = rowY + menuDragOffset - firstVisibleEntry * rowHeight;
            byte index = 0;
            while (startY < rowY + menuListHeight && index < actionTable[currentMenu][2]) {
                drawMenuItem(graphics, menuLeft, startY, menuBoxWidth, index, index == selectedEntry);
                index++;
                startY += rowHeight;
            }
            // rowY is moved past the full band so the lower border lands in the same place as when
            // idle.
            rowY += menuListHeight + itemSpacing;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int bottomY = rowY - itemSpacing;
        if (hasMore) {
            paintScrollArrow(graphics, 1, menuLeft + menuHalfWidth, bottomY + 2, arrowColor, arrowEdgeColor, true, arrowLength);
            if (isTouchDragging(0, bottomY, screenWidth, screenHeight - bottomY)) {
                pendingAction = 56;
            }
        }
        int sy;
        if (pauseMenuMode) {
            sy = 2;
        } else {
            if (currentMenu == 0) {
                sy = 4;
            } else {
                sy = 2;
            }
        }
        paintSoftKeys(graphics, 0, sy);
    }

   private final byte runMenu() {
      long now = System.currentTimeMillis();

      // This loop ends only through a return in the key handling: -1 when a locked row is backed
      // out of, or a target index chosen from a menu row.
      while(true) {
         long next = System.currentTimeMillis();
         long elapsed = next - now;
         now = next;
         ++animTick;
         ++idleTicks;
         slideBanner();
         slideBandIcon();
         // elapsed is the time since the previous pass, including its sleep.
         stepGrid((int)elapsed);
         updateAngle(angleStep, bobRadius);
         GameUtil.tick();
         // Leaving "keys" runs the menu relayout; leaving "frame" skips it.
         frame: {
            // 35, 42, 50, 52, 53, 54 and 56 are the MIDP Canvas codes for '#', '*', '2', '4', '5',
            // '6' and '8'; each case pairs them with a negative key code.
            keys: switch (pendingAction) {
               case -7:
               case 35:
                  pauseForCooldown(pendingAction);
                  pendingAction = 0;
                  // While locked, only rows 6, 8, 13 and 21 go back to row 0; backing out of any
                  // other row ends the loop with -1.
                  if (pauseMenuMode) {
                     switch (currentMenu) {
                        case 6:
                        case 8:
                        case 13:
                        case 21:
                           currentMenu = 0;
                           break;
                        default:
                           return -1;
                     }
                  } else {
                     // Back without a lock: row 0 goes to row 3, row 23 to row 1, rows 1, 3, 17,
                     // 19 and 30 to row 0; other rows stay.
                     switch (currentMenu) {
                        case 0:
                           currentMenu = 3;
                           break;
                        case 1:
                        case 3:
                        case 17:
                        case 19:
                        case 30:
                           currentMenu = 0;
                           break;
                        case 23:
                           currentMenu = 1;
                     }
                  }

                  // Restore the entry last selected in the row now current.
                  selectedEntry = actionTable[currentMenu][3];
                  break;
               case -6:
               case -5:
               case 42:
               case 53: {
                  pauseForCooldown(pendingAction);
                  pendingAction = 0;
                  actionTable[currentMenu][3] = selectedEntry;
                  // A table row keeps its type in column 0 and its saved selection in column 3,
                  // and from column 4 one target per entry; column 2 is the entry count of the
                  // current row. Storing selectedEntry first lets a later return to this row restore
                  // it.
                  byte targetRow = actionTable[currentMenu][4 + selectedEntry];
                  // A target past the last row is not a menu row, so it leaves the loop as the
                  // result.
                  if (targetRow >= actionTable.length) {
                     return targetRow;
                  }

                  switch (actionTable[targetRow][0]) {
                     case 1:
                        if (actionTable[targetRow][2] != 0) {
                           return targetRow;
                        }
                        break;
                     case 2:
                        if (actionTable[targetRow][3] != 0) {
                           changeMenuOption(true, 53);
                        }
                        break;
                     case 3:
                        if (actionTable[targetRow][3] == 0) {
                           break;
                        }

                        // Row 0 keeps its saved selection when left; any other row starts over the
                        // next time it is entered.
                        if (currentMenu > 0) {
                           actionTable[currentMenu][3] = 0;
                        }

                        currentMenu = actionTable[targetRow][2];
                        // For rows other than 0, a saved selection of zero or below starts at
                        // entry 0; row 0 always takes its saved value as is.
                        if (currentMenu != 0 && actionTable[currentMenu][3] <= 0) {
                           actionTable[currentMenu][3] = 0;
                           selectedEntry = 0;
                        } else {
                           selectedEntry = actionTable[currentMenu][3];
                        }
                        break keys;
                     default:
                        break;
                  }
                  break frame;
               }
               case -4:
               case 54:
                  // A right key that neither the 2x2 selector nor the menu takes falls into the
                  // down handling below, still holding its own code in pendingAction.
                  if (moveGridSelection(1, 0)) {
                     pendingAction = 0;
                     break frame;
                  }

                  if (changeMenuOption(true, -4)) {
                     pendingAction = 0;
                     break frame;
                  }
                  // falls through
               case -2:
               case 56:
                  // A refused tick leaves pendingAction set, so the same key is handled again on a
                  // later pass.
                  if (!throttleTick()) {
                     break frame;
                  }

                  if (moveGridSelection(0, 1)) {
                     pendingAction = 0;
                     break frame;
                  }

                  if (usesTitleGrid()) {
                     byte dx = 0;
                     byte dy = 0;
                     // Only a real down key moves vertically; a right key arriving by fall-through
                     // steps one column.
                     if (pendingAction != -2 && pendingAction != 56) {
                        dx = 1;
                     } else {
                        dy = 1;
                     }

                     selectedEntry = (byte)findNeighbor(dx, dy);
                  } else {
                     // Without a grid, selection moves in list order; arrowPressOffset is set to 2
                     // here and -2 for the opposite direction.
                     arrowPressOffset = 2;
                     ++selectedEntry;
                  }

                  // Past the last entry, wrap to the top and move the window with it; otherwise
                  // scroll one line once the selection leaves the visibleEntryCount-line window. Example:
                  // 5 entries, span 3, top 0: entry 2 to 3 gives 3 - 0 >= 3, so the top becomes 1;
                  // entry 4 to 5 wraps to entry 0 with top 0.
                  if (selectedEntry >= actionTable[currentMenu][2]) {
                     selectedEntry -= actionTable[currentMenu][2];
                     firstVisibleEntry = selectedEntry;
                  } else if (selectedEntry - firstVisibleEntry >= visibleEntryCount) {
                     ++firstVisibleEntry;
                  }
                  break frame;
               case -3:
               case 52:
                  if (moveGridSelection(-1, 0)) {
                     pendingAction = 0;
                     break frame;
                  }

                  if (changeMenuOption(false, -3)) {
                     pendingAction = 0;
                     break frame;
                  }
                  // falls through
               case -1:
               case 50:
                  if (!throttleTick()) {
                     break frame;
                  }

                  if (moveGridSelection(0, -1)) {
                     pendingAction = 0;
                     break frame;
                  }

                  if (usesTitleGrid()) {
                     byte dx = 0;
                     byte dy = 0;
                     if (pendingAction != -1 && pendingAction != 50) {
                        dx = -1;
                     } else {
                        dy = -1;
                     }

                     selectedEntry = (byte)findNeighbor(dx, dy);
                  } else {
                     arrowPressOffset = -2;
                     --selectedEntry;
                  }

                  // Before the first entry, wrap to the last and show it at the bottom of the
                  // window: 5 entries, span 3 give entry 4 with top 2; with 2 entries the top
                  // would be -1 and is clamped to 0.
                  if (selectedEntry < 0) {
                     selectedEntry += actionTable[currentMenu][2];
                     firstVisibleEntry = (byte)(selectedEntry - visibleEntryCount + 1);
                     if (firstVisibleEntry < 0) {
                        firstVisibleEntry = 0;
                     }
                  } else if (selectedEntry < firstVisibleEntry) {
                     --firstVisibleEntry;
                  }
                  break frame;
               default:
                  break frame;
            }

            prepareConfirmText();
            layoutMenu();
         }

         // Set on every pass, whether or not a key was handled.
         keyHandled = true;
         if (keyReleasedEarly) {
            pendingAction = 0;
            keyReleasedEarly = false;
         }

         // A touch release discards any key still waiting.
         if (touchReleased) {
            pendingAction = 0;
         }

         refreshScreen();
         // Each pass waits about 33 ms on top of its own work, near 30 passes per second.
         GameUtil.sleep(sleepMillis);
      }
   }

   /**
    * Images are released before loading, so old and new assets are not held together. gameState 5
    * makes paint show the bar, and the eight advanceLoading(1) calls match the total of 8 given
    * to startLoadingBar.
    */
   private void loadMenuAssets() {
      softKeyPressedImage = null;
      softKeyImage = null;
      clearMenuImages();
      releaseLevelData();
      menuBandImage = null;
      puImages = null;
      spriteImages = null;
      loading = true;
      gameState = 5;
      startLoadingBar(8, 0, screenHeight - 2, screenWidth, 2, strings[0][6]);
      advanceLoading(1);
      loadMenu();
      advanceLoading(1);
      loadFonts(true, true);
      advanceLoading(1);
      loadMapImage();
      advanceLoading(1);
      loadSoftKeys();
      softKeySlideY = GameUtil.toFixed(softKeyHeight);
      // Without a save, progress starts fresh.
      if (!hasSave) {
         resetProgress();
      }

      advanceLoading(1);
      loadPuImages();
      advanceLoading(1);
      loadImageSet(1, false);
      loadMenuIcons();
      advanceLoading(1);
      loadArrows();
      playRandomSound();
      advanceLoading(1);
      // The state switches before endLoadingBar, and loading stays true until the very end.
      gameState = 1;
      endLoadingBar();
      loading = false;
   }

   /**
    * Moves the cursor to the next non-empty cell in direction (dx, dy) and reports whether it
    * moved; on any failure the cursor stays where it was.
    */
   private final boolean tryStep(int dx, int dy) {
      int absX = GameUtil.abs(dx);
      int absY = GameUtil.abs(dy);
      // Only single orthogonal steps are allowed.
      if (absX > 1 || absY > 1 || absX >= 1 && absY >= 1) {
         return false;
      }

      int col = cursorCol;
      int row = cursorRow;

      // Empty cells are skipped only while chainStarted is false; once it is set, the loop runs one
      // step, so the adjacent cell must be filled and accepted by selectCell.
      do {
         col += dx;
         row += dy;
         if (col < 0 || row < 0 || col >= colCount || row >= boardRowCount) {
            return false;
         }
      } while(cellFlags[row][col] == 0 && !chainStarted);

      if (cellFlags[row][col] == 0) {
         return false;
      }

      if (chainStarted && !selectCell(col, row)) {
         return false;
      }

      cursorCol = col;
      cursorRow = row;
      return true;
   }

   /**
    * Returns the board entry reached by stepping (dx, dy) from the cell holding selectedEntry,
    * wrapping at the edges and skipping negative cells. The board needs at least one non-negative
    * cell or the search never ends.
    */
   private final int findNeighbor(int dx, int dy) {
      int i = 0;
      int j = 0;
      boolean found = false;

      for(i = 0; i < itemGridRows; ++i) {
         for(j = 0; j < itemGridCols; ++j) {
            if (this.itemGrid[i][j] == selectedEntry) {
               found = true;
               break;
            }
         }

         if (found) {
            break;
         }
      }

      // If selectedEntry is not on the board, the search starts from the indexes left past the end,
      // which the wraps below bring back in range.
      do {
         j += dx;
         i += dy;
         if (j < 0) {
            j = itemGridCols - 1;
         }

         if (j >= itemGridCols) {
            j = 0;
         }

         if (i < 0) {
            i = itemGridRows - 1;
         }

         if (i >= itemGridRows) {
            i = 0;
         }

         // A vertical move that lands on a hole turns horizontal, toward the centre: with 5
         // columns, column 1 is below 2 and steps right.
         if (this.itemGrid[i][j] < 0 && dx == 0) {
            dx = j < itemGridCols >> 1 ? 1 : -1;
            dy = 0;
         }
      } while(this.itemGrid[i][j] < 0);

      return this.itemGrid[i][j];
   }

   /**
    * Moves the selected result-box button (resultChoice) among resultButtonCount buttons, wrapping to the
    * opposite end rather than by modulo: with 3 entries, 2 plus 2 gives 0, not 1. A button change
    * resets idleTicks.
    */
   private static void moveResultButton(int delta) {
      resultChoice += delta;
      idleTicks = 0;
      if (resultChoice < 0) {
         resultChoice = resultButtonCount - 1;
      }

      if (resultChoice >= resultButtonCount) {
         resultChoice = 0;
      }

   }

   /**
    * selectedEntry is read as a 2x2 grid 0 1 / 2 3 and must be in 0..3: any horizontal step swaps the
    * column within its row (0 and 1, 2 and 3), a vertical step swaps rows (0 and 2, 1 and 3). When
    * usesPauseGrid holds, the key always counts as used.
    */
   private final boolean moveGridSelection(int dx, int dy) {
      if (!usesPauseGrid()) {
         return false;
      } else {
         if (dx != 0) {
            if (dx < 0) {
               if (selectedEntry % 2 == 0) {
                  ++selectedEntry;
               } else {
                  --selectedEntry;
               }
            } else {
               ++selectedEntry;
               if (selectedEntry % 2 == 0) {
                  selectedEntry -= 2;
               }
            }
         }

         if (dy != 0) {
            if (dy < 0) {
               selectedEntry -= 2;
               if (selectedEntry < 0) {
                  selectedEntry += 4;
               }
            } else {
               selectedEntry += 2;
               if (selectedEntry >= 4) {
                  selectedEntry -= 4;
               }
            }
         }

         idleTicks = 0;
         return true;
      }
   }

   private static void playRandomSound() {
      if (!inBackground && netState == 0) {
         // % keeps the sign of a negative nextInt, so abs is needed for a code in 0..3.
         playEffect(Math.abs(rng.nextInt() % 4));
      }
   }

   private void panFlippedView(int keyCode) {
      if (flipped && !panKeyHeld) {
         panKeyHeld = true;
         switch (keyCode) {
            // 'a', 'd', 's' and 'w' pan the flipped view by a whole view width or height, kept
            // between view size minus screen size and 0 so it never passes the screen edges.
            case 97:
               viewPanX += getViewWidth();
               if (viewPanX > 0) {
                  viewPanX = 0;
               }
               break;
            case 100:
               viewPanX -= getViewWidth();
               if (viewPanX < getViewWidth() - screenWidth) {
                  viewPanX = getViewWidth() - screenWidth;
               }
               break;
            case 115:
               viewPanY -= getViewHeight();
               if (viewPanY < getViewHeight() - screenHeight) {
                  viewPanY = getViewHeight() - screenHeight;
               }
               break;
            case 119:
               viewPanY += getViewHeight();
               if (viewPanY > 0) {
                  viewPanY = 0;
               }
               break;
            default:
               break;
         }
      }
   }

   /**
    * The index is 0-based; index 0 shows as number 1.
    */
   public static String levelLabel(int index) {
      return (new StringBuffer()).append(strings[0][4]).append(" ").append(index + 1).toString();
   }

   /**
    * Clears the per-frame touch flags and asks for a repaint; touchInProgress is reset only after a
    * release, so the next touch event starts a new press.
    */
   public static final void endFrame() {
      if (touchReleased) {
         touchInProgress = false;
      }

      touchActive = false;
      touchReleased = false;
      needsRepaint = true;
      if (tapPending) {
         touchPressed = false;
      }

   }

   public final void paint(Graphics g) {
      if (!this.notRunning) {
         // Exceptions while painting are dropped, so one failed frame does not stop later paints.
         try {
            if (flipped) {
               g.translate(viewPanX, viewPanY);
            }

            // A negative bufferMode means undecided; it is settled on the first paint and then
            // kept.
            if (this.bufferMode < 0) {
               this.bufferMode = 0;
               // On that device without native double buffering, the frame is drawn into an
               // offscreen image and reaches the screen in one drawImage call.
               if (isSamsungCorby() && !isDoubleBuffered()) {
                  this.bufferMode = 1;
               }
            }

            if (this.bufferMode > 0) {
               if (this.bufferImage == null) {
                  this.bufferImage = Image.createImage(screenWidth, screenHeight);
               }

               if (this.bufferGraphics == null) {
                  this.bufferGraphics = this.bufferImage.getGraphics();
               }

               this.paintScene(this.bufferGraphics);
               // Anchor 20 is TOP|LEFT; elsewhere 3 is HCENTER|VCENTER and 17 is TOP|HCENTER.
               g.drawImage(this.bufferImage, 0, 0, 20);
               return;
            }

            this.paintScene(g);
         } catch (Exception e) {
         }
      }

   }

   private void paintScene(Graphics g) {
      if (!this.notRunning) {
         // When the overlay draws the frame, the state is not painted and endFrame is not called
         // from here.
         if (!drawRotateNotice(g, 16777215, fonts[0])) {
            this.paintState(g);
            endFrame();
         }
      }
   }

   private void paintState(Graphics g) {
      try {
         int debugY;
         if (Engine.drawOverlay(g)) {
            return;
         }

         if (ArrowKeys.drawOverlay(g)) {
            return;
         }

         if (clearScreen) {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            clearScreen = false;
            return;
         }

         switch (gameState) {
            case 0:
            case 7:
            case 9:
            case 14:
            case 15:
            default:
               break;
            case 1:
               if (pauseMenuActive) {
                  this.paintPlayScreen(g);
               }

               this.paintCommandMenu(g);
               break;
            case 2:
               this.paintPlayScreen(g);
               break;
            case 3:
               // At full fade nothing is drawn; the dimming pass runs only for values between 0
               // and 255.
               if (fadeAlpha >= 255) {
                  break;
               }

               this.paintSoundPrompt(g);
               if (fadeAlpha > 0 && fadeAlpha < 255) {
                  BaseCanvas.fillAlpha(g, 0, 0, screenWidth, screenHeight, 0, fadeAlpha);
               }
               break;
            case 4:
               if (fadeAlpha >= 255) {
                  break;
               }

               this.drawPanel(g, 0, 0, screenWidth, screenHeight, 1906243);
               if (fadeAlpha > 0 && fadeAlpha < 255) {
                  BaseCanvas.fillAlpha(g, 0, 0, screenWidth, screenHeight, 0, fadeAlpha);
               }
               break;
            case 5:
               g.setClip(0, 0, screenWidth, screenHeight);
               paintLoading(g);
               break;
            case 6:
               this.paintLevelSelect(g);
               break;
            case 8:
               this.drawPanel(g, 0, 0, screenWidth, screenHeight, 1906243);
               this.paintPressKeyText(g);
               if (this.isTapGesture(0, 0, screenWidth, screenHeight)) {
                  pendingAction = 53;
                  mediumPulsePending = true;
               }
               break;
            case 10:
               if (hasMessage || noMovesLeft || dialogOpen || introPending || exitRequested) {
                  this.paintPlayScreen(g);
               }

               this.paintLines(g);
               break;
            case 11:
               paintBackground(g);
               int fontIdx = loadedFontIndex(textFontIndex);
               int fontHeight = fonts[fontIdx].getHeight();
               int lineGap = fonts[fontIdx].spacing;
               int linesCount = textLines.length;
               int hmargin = fontHeight << 1;
               int vmargin = fontHeight << 1;
               // Height of the lines plus the gaps between them: 3 lines of height 12 with gap 2
               // give -2 + 3 × 14 = 40.
               int vheight = -lineGap;

               for(int i = 0; i < linesCount; ++i) {
                  vheight += fontHeight + lineGap;
               }

               int boxWidth = textAreaWidth + (hmargin << 1);
               int boxHeight = vheight + (vmargin << 1);
               if (bulletImage != null) {
                  boxHeight += bulletHeight + lineGap;
               }

               // The box is at least as tall as spriteImages[1] and at least an eighth of the
               // screen.
               int boxMinHeight = spriteImages[1].getHeight();
               if (boxMinHeight < screenHeight >> 3) {
                  boxMinHeight = screenHeight >> 3;
               }

               if (boxHeight < boxMinHeight) {
                  boxHeight = boxMinHeight;
               }

               // Shift binds looser than minus, so these are (screenWidth - boxWidth) / 2 and the
               // same for height, centring the box.
               drawBox(g, screenWidth - boxWidth >> 1, screenHeight - boxHeight >> 1, boxWidth, boxHeight, fontIdx == activeFont);
               int y = screenCenterY - (boxHeight >> 1) + vmargin;
               if (bulletImage != null) {
                  drawClippedImage(g, bulletImage, bulletFrames, 2, centerX, y, 17);
                  y += bulletHeight + lineGap;
               }

               // Strings are drawn centred on y, so the first line's centre sits half a line below
               // the top.
               y += fontHeight >> 1;

               for(int i = 0; i < linesCount; ++i) {
                  fonts[fontIdx].drawString(g, textLines[i], centerX, y, 3);
                  y += fontHeight + lineGap;
               }
               break;
            case 12:
               if (strings != null) {
                  this.paintMessage(g, strings[0][8]);
               }
               break;
            case 13:
               g.setColor(0);
               g.setClip(0, 0, screenWidth, screenHeight);
               g.fillRect(0, 0, screenWidth, screenHeight);
               // logoStep must be positive here, as it divides below.
               if (this.logoStep > 0 && this.logoStep < screenWidth) {
                  short fadeX;
                  if (this.logoImage != null) {
                     g.drawImage(this.logoImage, (screenWidth >> 1) - (this.logoImage.getWidth() >> 1), screenHeight - (screenHeight >> 3) - (this.logoImage.getHeight() >> 1), 20);
                  }

                  g.setColor(185, 185, 185);
                  g.fillRect((screenWidth >> 1) - (this.logoStep >> 1) - (this.logoStep >> 2), screenHeight - (screenHeight >> 4), this.logoStep + (this.logoStep >> 1), screenHeight > 320 ? 2 : 1);
                  // Each side of the bar fades outward: channels start at 740, fall by 640 /
                  // logoStep per pixel and are shown divided by 4. With logoStep 64 the step is
                  // 10, so the first pixel is 730 >> 2 = 182 and the last 100 >> 2 = 25.
                  int r = 640 / this.logoStep;
                  int gb = 640 / this.logoStep;
                  int b = 640 / this.logoStep;
                  int rs = 740;
                  int gs = 740;
                  int bs = 740;

                  for(fadeX = 0; fadeX < this.logoStep; ++fadeX) {
                     rs -= r;
                     gs -= gb;
                     bs -= b;
                     g.setColor(rs >> 2, gs >> 2, bs >> 2);
                     g.fillRect((screenWidth >> 1) - (this.logoStep >> 1) - fadeX - 1, screenHeight - (screenHeight >> 4), 1, screenHeight > 320 ? 2 : 1);
                     g.fillRect((screenWidth >> 1) + (this.logoStep >> 1) + fadeX, screenHeight - (screenHeight >> 4), 1, screenHeight > 320 ? 2 : 1);
                  }
               }

               if (fadeAlpha >= 255) {
                  break;
               }

               if (titleSplash != null) {
                  g.drawImage(titleSplash, centerX, screenCenterY, 3);
               }

               if (fadeAlpha > 0 && fadeAlpha < 255) {
                  BaseCanvas.fillAlpha(g, centerX - (titleSplashWidth >> 1), screenCenterY - (titleSplashHeight >> 1), titleSplashWidth, titleSplashHeight, 0, fadeAlpha);
               }
               break;
            case 16:
               this.paintMenu(g);
         }

         if (debugLog) {
            g.setColor(0);
            int boxWidth = centerX - (screenWidth >> 3);
            g.setClip(0, 0, boxWidth, 100);
            g.fillRect(0, 0, boxWidth, 100);
            g.setColor(16711680);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawString((new StringBuffer()).append("P: ").append(renderMillis).toString(), 0, debugY = 0, 20);
            g.drawString((new StringBuffer()).append("M: ").append(updateMillis).toString(), 0, debugY += 20, 20);
            logMemoryUsage();
            g.drawString((new StringBuffer()).append("U=").append(totalMemory - freeMemoryBefore).append(";T=").append(totalMemory).toString(), 0, debugY += 20, 20);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      endFrame();
   }

   /**
    * Three modes: the title text alone when the bar has no step total (loadTotal 0), the progress
    * bar while loading, otherwise the level intro with its indicator row.
    */
   private static void paintLoading(Graphics g) {
      if (loadTotal == 0 && loadingText != null) {
         g.setColor(0);
         g.setClip(0, 0, screenWidth, screenHeight);
         g.fillRect(0, 0, screenWidth, screenHeight);
         fonts[activeFont].drawString(g, loadingText, screenWidth >> 1, screenHeight - fonts[activeFont].getHeight() - fonts[activeFont].getHeight(), 17);
      } else if (loading) {
         g.setClip(barX, barY, barW, barHeight);
         g.setColor(16777215);
         g.fillRect(barX, barY, barW, barHeight);
         g.setColor(16711680);
         g.fillRect(barX, barY, barFill, barHeight);
      } else {
         int introLineHeight = fonts[0].getHeight();
         int x = screenWidth >> 1;
         fonts[0].stringWidth("000%");
         // The intro screen is drawn once; its images and title are then released and only the
         // indicator row repaints.
         if (loadScreenPending) {
            g.setColor(1906243);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (backgroundImage != null) {
               g.drawImage(backgroundImage, 0, 0, 20);
            }

            drawBanner(g, screenWidth >> 1, screenCenterY, 3);
            int y = loadingRowY - (introLineHeight + (introLineHeight >> 1));
            fonts[activeFont].drawString(g, loadingText, screenWidth >> 1, loadingRowY - (introLineHeight << 1), 3);
            y = screenHeight - y;
            fonts[activeFont].drawString(g, levelLabel(levelNumber), x, y, 3);
            overlayImage = null;
            titleImage = null;
            backgroundImage = null;
            puImages = null;
            loadingText = null;
            loadScreenPending = false;
         }

         g.setClip(0, 0, screenWidth, screenHeight);
         // loadProgress / 2 + 1 indicators are lit: loadProgress 4 lights the first 3 of loadingIconsPerRow.
         int litCount = (loadProgress >> 1) + 1;
         int iconX = loadingRowX + (loadingIconWidth >> 1);
         int iconY = loadingRowY + (loadingRowHeight >> 1);

         for(int i = 0; i < loadingIconsPerRow; ++i) {
            int index = i < litCount ? 1 : 0;
            if (loadingIcons != null && loadingIcons[index] != null) {
               g.drawImage(loadingIcons[index], iconX, iconY, 3);
            }

            iconX += loadingIconWidth + loadingIconGap;
         }

         try {
            Thread.sleep(7L);
         } catch (Exception e) {
         }

         long now;
         // With the 7 ms sleep above, this keeps intro frames at least 150 ms apart; a gap of
         // exactly 150 pads by zero.
         if ((now = System.currentTimeMillis()) - lastFrameTime <= 150L) {
            try {
               Thread.sleep(150L - (now - lastFrameTime));
            } catch (Exception e) {
            }
         }

         lastFrameTime = now;
      }
   }

   private void playGameSound(int sound, boolean useDefault) {
      if (!inBackground && netState == 0) {
         if (musicActive) {
            // The player is opened on first use only.
            if (SoundPlayer.player == null) {
               showWaitMessage();
               SoundPlayer.open(NET_Lizard.instance);
            }

            // With useDefault set, sound signalSound plays instead of the given one.
            if (useDefault) {
               sound = signalSound;
            }

            SoundPlayer.playMusic(sound);
         }
      }
   }

   private static void playEffect(int code) {
      if (!inBackground && netState == 0) {
         if (!musicActive) {
            return;
         }

         if (SoundPlayer.player == null) {
            SoundPlayer.open(NET_Lizard.instance);
            // Sound data is loaded only when still missing after opening.
            if (SoundPlayer.soundData == null) {
               SoundPlayer.load();
            }
         }

         SoundPlayer.playSound(code);
      }
   }

   public final void pointerDragged(int x, int y) {
      dispatchDrag(x, y);
   }

   /**
    * Each pointer event maps to one handleTouch flag: press, release or drag.
    */
   private static void dispatchDrag(int x, int y) {
      handleTouch(x, y, false, false, true);
   }

   public final void pointerPressed(int x, int y) {
      dispatchPress(x, y);
   }

   private static void dispatchPress(int x, int y) {
      handleTouch(x, y, true, false, false);
   }

   public final void pointerReleased(int x, int y) {
      dispatchRelease(x, y);
   }

   private static void dispatchRelease(int x, int y) {
      handleTouch(x, y, false, true, false);
   }

   private void resetSession() {
      this.labelRiseState = 1;
      this.labelRise = 0;
      this.labelHoldTicks = 0;
      currentType = 0;
      pathLength = 0;
      scorePopups = null;
      cursorHidden = true;
      busy = false;
      // Scores and timers survive while reshuffling is set; everything else resets every time.
      if (!reshuffling) {
         baseScore = 0;
         movesMade = 0;
         timeLeftMs = 0L;
         lastTickTime = 0L;
      }

      chainStarted = false;
      resultBoxShown = false;
      noMovesLeft = false;
      levelEnding = false;
   }

   private final void processTurn() {
      if (animating) {
         return;
      }

      // With a move pending, a turn flushes queued moves instead of placing at the cursor; nothing
      // happens while animating.
      if (chainStarted) {
         chainStarted = false;
         finishChain();
      } else {
         activateCell(cursorCol, cursorRow);
      }
   }

    /**
     * Marks a cooldown slot for a key and, except for a slot-0 key during plain play (state 2, no
     * overlay or end dialog), redraws and holds the calling thread for 200 ms before clearing the
     * slot. Keys -7, 35 and 54 use slot 1. Keys -6, -5, 42, 52 and 53 use slot 0, except in state
     * 10 without confirmSelected, where they use slot 1. Any other key uses slot 0.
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
                if (!noMovesLeft && !hasMessage && !messageShown && !dialogOpen && !animating) {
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
     * Subtracts from the count still needed of the first matching goal among the first
     * goalCount rows of levelGoals, clamping at 0: a count of 3 minus 5 becomes 0. An id that
     * is not listed changes nothing.
     */
    private static void reduceGoal(final int id, final int amount) {
        int i = 0;
        while (i < goalCount) {
            if (levelGoals[i][0] == id) {
                if ((levelGoals[i][1] -= amount) < 0) {
                    levelGoals[i][1] = 0;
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
    private static void playMenuSound() {
        if (retryCount < 2) {
            return;
        }
        retryCount = 0;
        try {
            if (mainMenuActive) {
                playRandomSound();
            }
        } catch (final Exception ex) {
        }
    }

    /**
     * Rebuilds a round, with rebuildingRound true for the whole rebuild. When noMovesLeft is set (a
     * settled board without moves), shuffleCells re-deals the board instead of the fresh arrays
     * and level load.
     */
    private final void runRound() {

        rebuildingRound = true;

        reshuffling = noMovesLeft;
        // Playback is stopped and the round's counters reset before either path builds the new
        // round; while reshuffling is set, scores and timers survive.
        stopSounds();
        resetSession();

        if (reshuffling) {
            shuffleCells();
        } else {
            layoutBoard();
            initGridState();
            loadLevelGoals(false, null, 0);
            // A fresh round starts its countdown, timeLeftMs, at timeLimitMs.
            timeLeftMs = timeLimitMs;
        }

        layoutGoals(true);

        startEntryAnimation();
        centerCursor();

        reshuffling = false;
        rebuildingRound = false;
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
                if (!GameUtil.openStore("NLDOTS_opt", optSlot)) {

                    firstRun = true;
                    if (vibrationAvailable) {
                        vibrationOn = true;
                    } else {
                        vibrationOn = false;
                    }
                    musicOn = false;
                    volume = Settings.defaultVolume;
                    bestScores = new int[10];

                    saveState((byte) 0);
                    break;
                }

                // This read order is the exact reverse of the append order in saveState kind 0, so
                // both must change together. The counts must match the written lengths: 1 and
                // dialogCount flags, 10 scores, levelCount levels.
                unlockFlags = GameUtil.readBooleans(1);
                dialogShown = GameUtil.readBooleans(dialogCount);
                introDone = GameUtil.readBoolean();
                hintsEnabled = GameUtil.readBoolean();
                volume = GameUtil.readInt(1);
                vibrationOn = GameUtil.readBoolean();
                musicOn = GameUtil.readBoolean();
                previewCount = GameUtil.readInt(1);

                bestScores = GameUtil.readInts(10);
                levelPlayed = GameUtil.readBooleans(levelCount);

                GameUtil.closeStore();
                loaded = true;
                break;
            }

            case 1: {

                // Reports true whether or not the store existed.
                if (GameUtil.storeExists("NLDOTS_rec")) {
                    GameUtil.deleteStore("NLDOTS_rec");
                }

                loaded = true;
                break;
            }

            case 3: {

                // Without a continue store, levelNumber keeps its value and false is returned.
                if (GameUtil.storeExists("NLDOTS_con")) {
                    GameUtil.openStore("NLDOTS_con", continueSlot);

                    levelNumber = GameUtil.readInt(1);
                    GameUtil.closeStore();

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
                GameUtil.beginWrite(optSlot);

                GameUtil.append(GameUtil.booleansToBytes(levelPlayed));
                GameUtil.append(GameUtil.intsToBytes(bestScores));
                GameUtil.append(GameUtil.intToBytes(previewCount));

                GameUtil.append(GameUtil.booleanToBytes(musicOn));
                GameUtil.append(GameUtil.booleanToBytes(vibrationOn));
                GameUtil.append(GameUtil.intToBytes(volume));

                GameUtil.append(GameUtil.booleanToBytes(hintsEnabled));
                GameUtil.append(GameUtil.booleanToBytes(introDone));
                GameUtil.append(GameUtil.booleansToBytes(dialogShown));
                GameUtil.append(GameUtil.booleansToBytes(unlockFlags));
                GameUtil.commitStore("NLDOTS_opt");

                GameUtil.closeStore();
                break;
            }

            case 1: {
                GameUtil.clearStore("NLDOTS_rec");
                break;
            }

            case 3: {
                // The continue store holds only levelNumber.
                GameUtil.beginWrite(continueSlot);
                GameUtil.append(GameUtil.intToBytes(levelNumber));
                GameUtil.commitStore("NLDOTS_con");

                GameUtil.closeStore();
                break;
            }
        }
    }

    /**
     * Covers the screen with a notice while the device is turned against the supported
     * orientation. Returns true whenever that is the case.
     */
    private final boolean drawRotateNotice(final Graphics graphics, final int color, final TextFont font) {

        final int width = getWidth();
        final int height = getHeight();
        // The screen counts as turned when its height is nearer the supported width, and its width
        // nearer the supported height, than the other way round. With 240x320 supported and a
        // 320x240 screen, 0 < 80 holds on both sides, so the notice shows.
        boolean turned;
        // The notice is shown only when the screen is turned against the supported orientation
        if (turned = ((Math.abs(supportedWidth() - height) < Math.abs(supportedWidth() - width)) && (Math.abs(supportedHeight() - width) < Math.abs(supportedHeight() - height)))) {
            final int supportedW = supportedWidth();
            final int supportedH = supportedHeight();
            // Lines are wrapped once and reused from wrappedLines. The localized text is tried
            // first, and the built-in English text is used if the lookup fails or yields no lines.
            // The wrap width is three quarters of the supported width, 180 for 240.
            if (wrappedLines == null || wrappedLines.length <= 0) {
                try {
                    wrappedLines = GameUtil.loader.wrap(GameUtil.loader.getString("rot_scr_err"), font, supportedW * 3 >> 2, true);
                } catch (final Exception ex) {
                }
            }
            if (wrappedLines == null || wrappedLines.length <= 0) {
                try {
                    wrappedLines = GameUtil.loader.wrap("This screen orientation is not supported.  Please adjust your screen position to continue.", font, supportedW * 3 >> 2, true);
                } catch (final Exception ex) {
                }
            }

            // Drawn at the supported size, not the current screen size.
            graphics.setClip(0, 0, supportedW, supportedH);
            graphics.setColor(color);
            graphics.fillRect(0, 0, supportedW, supportedH);
            if (wrappedLines != null) {
                // Lines sit two line heights apart, and the block height drops the gap after the
                // last line as well as its padding. With lineHeight 12, padding 2 and 3 lines, the
                // height is 3*24 - (24 - 10) = 58, so on a screen 320 high, y starts at 131.
                final int lineStep = font.getHeight() << 1;
                int y = ((supportedH - (lineStep * wrappedLines.length - (lineStep - (font.getHeight() - font.padding)))) >> 1);

                for (int line = 0; line < wrappedLines.length; ++line) {
                    // Anchor 20 is TOP|LEFT, so x is the left edge of a centred line.
                    final int x = supportedW - font.stringWidth(wrappedLines[line]) >> 1;
                    font.drawString(graphics, wrappedLines[line], x, y, 20);
                    y += lineStep;
                }
                return true;
            }
        }
        return turned;
    }

    public final void run() {
        notRunning = false;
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
                siteUrl = NET_Lizard.instance.getAppProperty("SiteURL");
            } catch (final Exception ex) {
            }
        }

        if (siteUrl == null) {
            try {
                siteUrl = NET_Lizard.instance.getAppProperty("MIDlet-Info-URL");
            } catch (final Exception ex) {
            }
        }

        ArrowKeys.init(this, fonts[textFontIndex]);

        // Alpha support is only tested when the flag starts true; any exception turns it off.
        if (alphaSupported) {
            try {
                alphaSupported = checkAlphaSupport();
            } catch (final Exception ex) {
                alphaSupported = false;
            }
        }

        releaseUnusedFonts();

        loadStrings();
        // Loading can request a stop, and these checks end the thread before any menu runs.
        if (stopRequested) {
            return;
        }

        updatePointerMode();
        // Runs loadStep for steps 0 to 31 and saves the options, skipping the progress load and
        // the splash.
        if (initAllStages) {
            for (int i = 0; i < 32; ++i) {
                loadStep(i);
            }
            saveState((byte) 0);
        } else {
            showIntroImage();
            if (stopRequested) {
                return;
            }

            if (showSplash()) {
                loadMenuAssets();
            }
        }

        if (soundAvailable) {
            runSoundPrompt();
        }

        splashImage = null;
        logoHeader = null;
        stopSounds();

        mainMenuActive = true;
        // Each pass shows the title menu or the pause menu, then plays in state 2 while
        // gameLoopRunning holds.
        while (!stopRequested) {
            if (mainMenuActive) {
                gameState = 1;
                runTitleMenu();
            } else if (pauseMenuActive) {
                gameState = 1;
                runPauseMenu();
            }
            long lastMs;
            gameState = 2;

            for (lastMs = System.currentTimeMillis(); gameLoopRunning;) {
                // When the engine update returns true, keys are released and control goes back to
                // the title menu.
                if (serviceEnabled && Engine.update(mainMenuActive)) {
                    resetArrowKeys();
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
                    } catch (final Exception ex) {
                    }
                } else {
                    tickStart = System.currentTimeMillis();
                    handleActions();

                    // A cancelled action drops the pending key after this update.
                    if (keyReleasedEarly) {
                        pendingAction = 0;
                        keyReleasedEarly = false;
                    }
                    if (!gameLoopRunning) {
                        break;
                    }
                    // While the engine is busy, the frame is neither advanced nor drawn, and no
                    // sleep is taken.
                    if (!Engine.isBusy()) {
                        final long nowMs;
                        updateGame((int) ((nowMs = System.currentTimeMillis())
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
                        } catch (final Exception ex) {
                        }
                        if (frameMillis < sleepMillis) {
                            try {
                                Thread.sleep(sleepMillis - frameMillis);
                            } catch (final Exception ex) {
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
    private void runPauseMenu() {
        pendingAction = 0;
        menuAnimating = false;
        pauseMenuActive = true;

        // In slot 2 of these items, 0 means on and 1 means off.
        commandTable[1][2] = (byte) (musicActive ? 0 : 1);
        commandTable[18][2] = (byte) (vibrationOn ? 0 : 1);
        if (!soundAvailable) {
            commandTable[13] = removeMenuItem(commandTable[13], 1);
        }

        if (!vibrationAvailable) {
            commandTable[13] = removeMenuItem(commandTable[13], 18);
        }

        commandTable[0] = removeMenuItem(commandTable[0], 14);

        final int lineH = fonts[activeFont].getHeight();
        final int buttonH = ((puImages != null) && (puImages[1] != null)) ? buttonHeight : (lineH << 1);
        final int iconSize = buttonH >> 2;

        int panelW;
        // The panel is the text width plus padding on both sides, limited to screenWidth and at
        // least centerX.
        if ((panelW = maxTextWidth + (menuPadding << 1)) > screenWidth) {
            panelW = screenWidth;
        } else if (panelW < centerX) {
            panelW = centerX;
        }

        final int boxX = centerX - (panelW >> 1);
        final int boxH = screenCenterY + (screenHeight >> 3);
        // Centred vertically in the space above the bottom band.
        final int boxY = (screenHeight - boxH - softKeyHeight) >> 1;

        openMenu(commandTable, strings[2], boxX, boxY, panelW, boxH, buttonH, iconSize,
                true
        );

        int pollAgain = 1;
        while (pollAgain != 0) {
            final byte choice = runMenu();
            pollAgain = 0;
            switch (choice) {
                case 3: {
                    gameLoopRunning = true;
                    runRound();
                    break;
                }
                case 4: {
                    quitToTitle();
                    break;
                }
                // The continue level is saved before the options; then resources are released and
                // the thread is told to stop.
                case 5: {
                    stopSounds();
                    gameLoopRunning = false;
                    stopRequested = true;
                    saveState((byte) 3);
                    saveState((byte) 0);
                    releaseResources();
                    break;
                }
                // A cancelled level selection (back key) reloads the key buttons and polls the
                // pause menu again.
                case 11: {
                    selectLevel();
                    if (selectionCancelled) {
                        pollAgain = 1;
                        loadKeyButtons(true);
                    } else {
                        gameLoopRunning = true;
                        levelNumber = hoveredLevel();
                        initGame();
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
     * Shows the About text (helpTable), then applies the cheatUnlocked flags. Every unlocked cheat
     * marks cheatUsed.
     */
    private final void runAboutScreen() {

        helpScreenActive = true;
        gameState = 10;

        final int lineH = fonts[activeFont].getHeight() << 1;
        final int textHeight = screenHeight - lineH - softKeyHeight;
        layoutText(GameUtil.decode(helpTable), 0, lineH, screenWidth, textHeight,
                true, false, true, 256, true);
        runTextLoop();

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

        clearTexts();
        gameState = 1;
        helpScreenActive = false;
    }

    /**
     * Blocking level-failed dialog, shown when a level is lost. Returns false when the player
     * leaves for the title menu, and true when the dialog is only closed (the level is then
     * replayed).
     */
    private final boolean runLossDialog() {

        endDialogActive = true;

        playEvent(3);

        cooldowns[0] = 0;
        int maxW;
        // The panel uses the smaller screen side.
        if ((maxW = screenWidth) > screenHeight) {
            maxW = screenHeight;
        }

        panelWidth = maxW;
        final int inset = marginLeft + marginRight;
        // The text leaves both margins on each side: a width of 240 with margins of 4 and 6 gives
        // 240 - 20 = 220.
        textWidth = maxW - (inset << 1);
        indented = true;

        String msg = "\r\n" + strings[15][0];
        // On a timed level (timeLimitMs > 0) the out-of-time line shows; otherwise the out-of-moves
        // line shows when the level has a move limit (moveLimit).
        if (timeLimitMs > 0) {
            msg += strings[15][1];
        } else if (moveLimit > 0) {
            msg += strings[15][2];
        }

        msg += "\r\n" + strings[15][4];
        textLines = GameUtil.loader.wrap(msg, fonts[activeFont], textWidth, true);

        measureLines();

        viewHeight = contentHeight;

        panelHeight = viewHeight + (inset << 1);

        textX = screenWidth - textWidth >> 1;
        textY = screenHeight - viewHeight >> 1;

        panelX = textX - inset;
        panelY = textY - inset;

        resetArrowKeys();
        pendingAction = 0;

        boolean ok = true;

        // Redraws about every 50 ms. An exception in a pass is ignored, and the loop continues.
        for (long lastMs = System.currentTimeMillis(); endDialogActive;) {
            try {

                final long nowMs;
                final long dt = (nowMs = System.currentTimeMillis()) - lastMs;
                lastMs = nowMs;
                updateSlideAnim((int) dt);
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
            } catch (final Exception ex) {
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
        loadMenuBand();
        // closeMenu() drops the tile grid, the icon sheets and the banner whenever a menu closes;
        // only the start-up loader loads them otherwise.
        loadMapImage();
        loadMenuIcons();
        loadTitle(true);
        if (menuBandImage != null) {
            scrollOffsetY = GameUtil.toFixed(softKeyHeight);
        }

        // Slot 2 of option 8 holds the volume in tens (70 gives 7), or 0 with sound off. Option 33
        // stores 1 for on, whereas options 9 and 37 store 0 for on.
        titleMenuTable[8][2] = (byte) (musicActive ? volume / 10 : 0);
        titleMenuTable[9][2] = (byte) (vibrationOn ? 0 : 1);
        titleMenuTable[33][2] = (byte) (musicOn ? 1 : 0);
        titleMenuTable[37][2] = (byte) (alternateControls ? 0 : 1);
        if (!soundAvailable) {
            titleMenuTable[1] = removeMenuItem(titleMenuTable[1], 8);
        }
        if (!vibrationAvailable) {
            titleMenuTable[1] = removeMenuItem(titleMenuTable[1], 9);
        }
        if (!musicAvailable) {
            musicOn = false;
            titleMenuTable[1] = removeMenuItem(titleMenuTable[1], 33);
        }
        // Each later insertion lists the ids inserted before it (27, then 28, then 38), so keep
        // this order.
        if (serviceEnabled) {
            titleMenuTable[0] = insertMenuItem(titleMenuTable[0], 27, new int[]{18, 43});
        } else {
            titleMenuTable[0] = removeMenuItem(titleMenuTable[0], 27);
        }
        if (siteUrl != null) {
            titleMenuTable[0] = insertMenuItem(titleMenuTable[0], 28, new int[]{18, 43, 27});
        }
        if (Engine.hasExtraItem()) {
            titleMenuTable[0] = insertMenuItem(titleMenuTable[0], 38, new int[]{18, 43, 27, 28});
        }
        // Item 25 is offered only when a continue store exists and the service engine is off.
        if (GameUtil.storeExists("NLDOTS_con") && !serviceEnabled) {
            titleMenuTable[1] = insertMenuItem(titleMenuTable[1], 25, new int[]{8, 33, 9, 21});
        }
        if (extraMenuEnabled) {
            final int[] after = {11, 18, 43, 27, 28, 6};
            if (keysReady) {
                titleMenuTable[0] = insertMenuItem(titleMenuTable[0], 29, after);
            } else {
                titleMenuTable[0] = insertMenuItem(titleMenuTable[0], 15, after);
            }
        }

        final int lineH = fonts[boldFontIndex].getHeight();
        final int buttonH = ((puImages != null) && (puImages[1] != null)) ? buttonHeight : (lineH << 1);
        final int iconSize = buttonH >> 2;
        // The menu is inset by a sixth of the width on each side: a width of 240 gives x 40 and a
        // menu width of 160.
        final int menuX = screenWidth / 3 >> 1;
        final int menuW = screenWidth - (menuX << 1);
        int menuH = screenHeight - (softKeyHeight << 1);
        int menuY = screenHeight - menuH - softKeyHeight >> 1;
        // A logo header moves the menu below it; landscape then overrides both with the full
        // height.
        if (logoHeader != null) {
            menuH = screenHeight - logoHeader.getHeight() - softKeyHeight;
            menuY = logoHeader.getHeight();
        }
        if (landscape) {
            menuH = screenHeight;
            menuY = screenHeight - menuH >> 1;
        }

        openMenu(titleMenuTable, strings[1], menuX, menuY, menuW, menuH, buttonH, iconSize, false);

        while (mainMenuActive) {
            switch (runMenu()) {
                case 11:
                case 18: {
                    // The continue level is read before the selection.
                    restoreState((byte) 3);
                    selectLevel();
                    if (selectionCancelled) {
                        loadMenuBand();
                        break;
                    }
                    mainMenuActive = false;
                    gameLoopRunning = true;
                    levelNumber = hoveredLevel();
                    initGame();
                    break;
                }
                case 12: {
                    gameState = 10;
                    // The help text is "h", or "h1" with the alternate controls.
                    String helpName = "h";
                    if (alternateControls) {
                        helpName += "1";
                    }
                    final int helpTop = fonts[activeFont].getHeight() << 1;
                    final int textHeight = screenHeight - helpTop - softKeyHeight;
                    layoutText(helpName, 0, helpTop, screenWidth,
                            textHeight, true, false, true, 256, true);
                    runTextLoop();
                    clearTexts();
                    gameState = 1;
                    break;
                }
                case 13: {
                    runAboutScreen();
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
                    titleMenuTable[1] = removeMenuItem(titleMenuTable[1], 25);
                    titleMenuTable[0] = insertMenuItem(titleMenuTable[0], 18, new int[]{-1});
                    startMode = 1;
                    clearSavedGame();
                    startLevelSelect();
                    break;
                }
                case 27: {
                    openServiceMenu();
                    break;
                }
                case 28: {
                    openUrl();
                    break;
                }
                case 29: {
                    openAltExtraScreen();
                    break;
                }
                case 38:
                    break;
                // Unlike choices 11 and 18, this one leaves levelNumber unchanged.
                case 43: {
                    selectLevel();
                    if (!selectionCancelled) {
                        mainMenuActive = false;
                        gameLoopRunning = true;
                        initGame();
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
            logoImage = GameUtil.loadImage(GameUtil.decode(logoData));
        } catch (final Exception ex) {
        }

        // With a width of 240 there are 60 steps of 4000 / 60 = 66 ms each.
        long lastMs = System.currentTimeMillis();
        // The whole animation is spread over about four seconds
        final int stepMs = 4000 / ((screenWidth >> 2) - logoStep);
        while (logoStep < screenWidth >> 2) {
            loadStep(logoStep);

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
            if (charsMatch(text.charAt(i), pattern.charAt(matched), ignoreCase)) {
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
        if (pageSlideRemaining > 0) {
            return;
        }

        final int pageOpen;
        // pageOpen is 0 while starCount is below this page's limit and cheatMode is off;
        // vertical moves then do nothing.
        if ((pageOpen = (starCount < pageThresholds[currentPage] && !cheatMode) ? 0 : 1) != 0) {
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
            if (aligned || pageOpen == 0) {
                ok = turnPage(delta);
            }

            if (ok) {
                hoverIndex += delta;
            }
            // Checked against the page reached after any turn. If that page is also below its
            // limit, a successful turn adds delta and then 2*delta, cancelling the -3*delta from
            // turnPage, so the hover index is unchanged.
            if (pageOpen == 0 && starCount < pageThresholds[currentPage]) {
                hoverIndex += delta * 2;
            }
        }
    }

    /**
     * Turns one page within 0 to pageCount-1 and returns false at either end. The hover index is
     * shifted by -3*delta so that the caller's +delta lands on the opposite column: moving right
     * from 5 gives 2 and then 3.
     */
    private static boolean turnPage(final int delta) {
        if (delta < 0 && currentPage <= 0) {
            return false;
        }
        if (delta > 0 && currentPage >= pageCount - 1) {
            return false;
        }

        currentPage += delta;
        hoverIndex -= 3 * delta;
        // moveSelection ignores input until pageSlideRemaining falls to 0.
        pageSlideRemaining = pageSlideWidth;
        scrollDir = -delta;
        return true;
    }

    private void loadLevelSelect() {
        // The quick path is used only after logSmallHeap has run and no full reload is requested.
        boolean quickLoad = smallHeapActive && !fullReload;

        // These image fields are dropped before the loading steps below run.
        backgroundImage = null;
        overlayImage = null;
        menuImages = null;
        softKeyPressedImage = null;
        softKeyImage = null;
        releaseUnusedFonts();

        loading = true;
        gameState = 5;

        // The step count must match the advanceLoading calls: 2 on the quick path, 9 on the full
        // path.
        startLoadingBar(quickLoad ? 2 : 9, 0, screenHeight - 2, screenWidth, 2, strings[0][6]);

        advanceLoading(1);
        loadBackground(false);
        loadSoftKeys();

        if (!quickLoad) {
            advanceLoading(1);
            loadKeyButtons(false);
            advanceLoading(1);

            initLevelSelect();
            advanceLoading(1);

            loadFonts(true, true);
            advanceLoading(1);

            loadStarExplosion();
            advanceLoading(1);

            loadImageSet(6, false);
            advanceLoading(1);

            loadDigitStrips(1);
            advanceLoading(1);

            loadIconSet(1);
        }

        advanceLoading(1);
        resetArrowKeys();

        loading = false;
        gameState = 6;

        pageSlideWidth = screenWidth;
        starCount = totalStars();

        // Page i unlocks once the total stars reach pageThresholds[i], so pageThresholds needs
        // pageCount entries.
        unlocked = new boolean[pageCount];
        for (int i = 0; i < pageCount; ++i) {
            unlocked[i] = starCount >= pageThresholds[i];
        }

        layoutLockedPageText();
    }

    private final void showThanks() {
        String text;
        // The state is saved and restored around the blocking wait, so the report returns to
        // whatever screen opened it.
        byte savedState = gameState;
        reportVisible = true;
        gameState = 10;

        final int height = screenHeight >> 1;
        // The box is half the screen high and centred. With screenHeight 320, height is 160 and y
        // is 80.
        final int y = screenHeight - height >> 1;

        text = "";
        for (int i = 0, size = strings[8].length; i < size; i++) {
            final String separator = (i == 0) ? "" : "\r\n";
            text += separator + strings[8][i];
        }

        layoutText(text, 0, y, screenWidth, height, false, true, false, 0x80, false);
        runTextLoop();

        clearTexts();
        gameState = savedState;
        reportVisible = false;
    }

    private static void setBlockFrame(int[] cell, int frame) {
        if (blockAnimImages == null) {
            return;
        }
        // The frame is stored only once block images exist, so field 10 stays 0 before that;
        // moveCell relies on this.
        cell[10] = frame;
    }

    private final void initCell(int x, int y, int type, int[] cell) {
        cell[0] = type;
        // Fields 2 and 3 hold the cell centre. With boardX 10, cellSize 20 and x 2, that gives 10
        // + 10 + 40 = 60.
        cell[2] = boardX + (cellSize >> 1) + x * cellSize;
        cell[3] = boardY + (cellHeight >> 1) + y * cellHeight;
        setBlockFrame(cell, smallCellSize + 1);
        if (type == TILE_BLANK) {
            cell[12] = blankTileLifetime;
        }
        if (type == TILE_COLOR_CLEAR) {
            queueHint(0);
            if (!muteSpecialSound) {
                playEvent(8);
            }
        }
    }

    private final void spawnCell(int x, int y) {
        // The cell stores are allocated on first use, sized from colCount, boardRowCount,
        // effectSlotCount and cellFieldCount at that moment.
        if (cellData == null) {
            cellData = new int[colCount * boardRowCount][cellFieldCount];
            bulletStates = new int[effectSlotCount][cellFieldCount];
            effects = new int[effectSlotCount][cellFieldCount];
        }
        if (cellMarks == null) {
            cellMarks = new int[colCount * boardRowCount];
        }
        // Advances the random sequence; the value itself is not used.
        GameUtil.random(0, levelBlockTypes.length - 1);
        // The type is drawn even for cells the mask leaves empty, so every cell uses up the same
        // random values.
        int type = pickWeightedSpawn();
        int cellId = cellIds[y][x];
        int[] cell;
        // All fields are zeroed first, so a masked cell ends up empty with type 0.
        for (int i = (cell = cellData[cellId]).length - 1; i >= 0; i--) {
            cell[i] = 0;
        }
        // A zero mask entry marks a cell outside the board, which keeps the cleared data.
        switch (cellFlags[y][x]) {
            case 0:
                return;
            default:
                initCell(x, y, type, cell);
                return;
        }
    }

    private static void startExplosion(final int x, final int y, int typeIndex) {
        // State 5 is the loading state set by loadLevelSelect. No effect is queued while loading or in
        // edit mode.
        if (gameState != 5 && !rebuildingRound) {
            // A fixed type whose explosion image is not loaded falls back to type 5.
            if (typeIndex <= dotColorCount && explosionImages != null && explosionImages[typeIndex] == null) {
                typeIndex = 5;
            }

            int cellId = cellIds[y][x];

            cellData[cellId][9] = typeIndex;
            cellData[cellId][7] = 1;
            cellData[cellId][8] = -1;
        }
    }

    private final void logSmallHeap() {
        if (!levelLoading) {
            return;
        }

        // Makes the next loadLevelSelect take the quick path unless fullReload is set.
        smallHeapActive = true;
        smallHeapStep = loadProgress;
        System.out.println("small_heap iter=" + smallHeapStep);
    }

    /**
     * Picks a block type from 1 to blockCount with chance proportional to spawnWeights. Entry 0 of
     * the copy stays zero, so type 0 is never picked. With weights 2, 1, 1 for types 1 to 3, the
     * sum is 4 and spawn values 0-1 give type 1, 2 gives type 2 and 3 gives type 3.
     */
    private static int pickWeightedSpawn() {
        int sum;
        int type;
        int[] tmpSpawnWeights = new int[blockCount + 1];

        for (int i = 1; i <= blockCount; i++) {
            tmpSpawnWeights[i] = spawnWeights[i];
        }

        sum = 0;
        for (int i = tmpSpawnWeights.length - 1; i >= 0; i--) {
            sum += tmpSpawnWeights[i];
        }

        final int spawn = GameUtil.random(0, sum - 1);
        type = 1;
        sum = 0;

        while (type <= blockCount) {
            sum += tmpSpawnWeights[type];
            if (spawn < sum) {
                break;
            } else {
                type++;
            }
        }

        // Clamps the result if the cumulative walk runs past the last type.
        if (type > blockCount) {
            type = blockCount;
        }

        return type;
    }

    private static void applySlideOffset() {
        // The product is shifted down 16 bits, so a table entry of 65536 yields exactly swingAmplitude.
        int sin = swingAmplitude * GameUtil.sinTable[swingAngle] >> 16;

        switch (swingMode) {
            case 0:
            case 1:
                swingOffsetX = 0;
                swingOffsetY = sin;
                return;
            case 2:
            case 3:
                swingOffsetX = sin;
                swingOffsetY = 0;
                break;
            // Other modes leave swingOffsetX and swingOffsetY as they were.
            default:
                break;
        }
    }

    private static void applySoundSetting(int settingIndex) {
        SoundPlayer.soundSetting = settingIndex;
        SoundPlayer.applySetting();
    }

    // Pulls the nearest block above the cell down into it, or spawns a new block
    // when nothing is left above. fallDelay is stored in field 6, the delay before the block starts
    // to fall.
    private final void moveCell(final int x, final int y, final int fallDelay) {
        int targetId = 0;
        int srcRow = y;
        boolean found = false;

        // Walks up the column from the row above y until it finds a block with a type above 0.
        while (!found) {
            // Nothing left above, so a new block is spawned. srcRow is then -1, so the offset below
            // is y + 1 cells, and the new block starts above the board.
            if (--srcRow < 0) {
                spawnCell(x, y);
                targetId = cellIds[y][x];
                found = true;
                continue;
            }

            targetId = cellIds[y][x];

            int srcId = cellIds[srcRow][x];

            if (cellData[srcId][0] > 0) {
                // Copy and clear old cell (replace)
                found = true;

                System.arraycopy(cellData[srcId], 0, cellData[targetId], 0, cellData[targetId].length);
                // The copied position is moved down to the target cell.
                cellData[targetId][3] += cellHeight * (y - srcRow);

                // The source cell is cleared so the block is not counted twice.
                for (int i = cellFieldCount - 1; i >= 0; i--) {
                    cellData[srcId][i] = 0;
                }
            }
        }

        if (gameState != 5 && !rebuildingRound) {
            // Now setup a move down the screen
            // The vertical offset is applied only when field 10 is 0 or no block images are
            // loaded.
            if (cellData[targetId][10] == 0 || blockAnimImages == null) {
                cellData[targetId][5] -= GameUtil.toFixed(cellHeight * (y - srcRow));
            }
            cellData[targetId][6] = fallDelay;
        }
    }

    public final void showNotify() {
        inBackground = false;
        // Only stage 1 moves on when the screen is shown. Errors from startThread are ignored.
        if (startupStage == 1) {
            startupStage++;
        }
        try {
            startThread();
        } catch (Exception e) {}
    }

    /**
     * Swaps every occupied cell with another random occupied cell.
     * Screen positions stay with the cells, so the swapped blocks slide into place.
     */
    private static void shuffleCells() {
        final int max = colCount * boardRowCount;

        final int[] tmp = new int[cellFieldCount];
        // Needs at least two occupied cells. Otherwise the search for a partner never ends.
        for (int i = 0; i < max; i++) {
            final int[] srcCell;
            if ((srcCell = cellData[i])[0] == 0) {
                continue;
            }

            int partner = GameUtil.random(0, max - 1);
            while (partner == i || cellData[partner][0] == 0) {
                partner++;
                if (partner >= max) {
                    partner = 0;
                }
            }

            System.arraycopy(srcCell, 0, tmp, 0, cellFieldCount);
            System.arraycopy(cellData[partner], 0, srcCell, 0, cellFieldCount);
            System.arraycopy(tmp, 0, cellData[partner], 0, cellFieldCount);

            // Positions 2 and 3 are swapped back, so each cell keeps its screen spot while its
            // contents change.
            tmp[2] = srcCell[2];
            srcCell[2] = cellData[partner][2];
            cellData[partner][2] = tmp[2];

            tmp[3] = srcCell[3];
            srcCell[3] = cellData[partner][3];
            cellData[partner][3] = tmp[3];

            // Each block gets an offset pointing back to where it was drawn before, so it slides
            // across. Both offsets are equal and opposite.
            srcCell[4] = GameUtil.toFixed(cellData[partner][2] - srcCell[2]);
            srcCell[5] = GameUtil.toFixed(cellData[partner][3] - srcCell[3]);
            cellData[partner][4] = GameUtil.toFixed(srcCell[2] - cellData[partner][2]);
            cellData[partner][5] = GameUtil.toFixed(srcCell[3] - cellData[partner][3]);
        }
    }

    /**
     * count must not exceed src.length. Each slot swaps with a strictly later one, so with two or
     * more items every element leaves its starting slot. With 0 or 1 items the copy is returned
     * unchanged.
     */
    private static int[] copyShuffled(int count, int[] src) {
        final int[] tmp = new int[count];

        System.arraycopy(src, 0, tmp, 0, count);
        for (int i = 0; i < count - 1; i++) {
            int temp = tmp[i];
            final int swapIndex = GameUtil.random(i + 1, count - 1);
            tmp[i] = tmp[swapIndex];
            tmp[swapIndex] = temp;
        }

        return tmp;
    }

    private void triggerSound(final int soundId) {
        // Ids at or above soundCount are ignored.
        if (soundId >= soundCount) {
            return;
        }

        playGameSound(soundId, false);
    }

    private static void startSound() {
        SoundPlayer.startAll();
    }

    private static void stopSounds() {
        SoundPlayer.stopAll();
    }

    public final void playEvent(int event) {
        // No sound plays while a bonus is active.
        if (bonusActive) {
            return;
        }

        boolean reset = false;
        // Event 0 stops all sounds first, but only while the current sound is 0.
        if (SoundPlayer.currentSound == 0) {
            if (event == 0) {
                reset = true;
            }
        }

        if (reset) {
            stopSounds();
        }

        triggerSound(event);
    }

    private boolean checkAlphaSupport() {
        // A negative value means not yet tested. The result, 0 or 1, is cached after the first
        // call.
        if (alphaSupport < 0) {
            alphaSupport = 0;

            try {
                final Image image = Image.createImage(1, 1);
                Graphics g = image.getGraphics();

                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, 1, 1);

                // A half-transparent fill over white must give a mid-level pixel if alpha blending works.
                fillRectClipped(g, 0, 0, 1, 1, 0, 127);
                int[] rgb = new int[1];
                image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
                int blue = rgb[0] & 0xFF;
                // The accepted blue range 96 to 160 brackets the expected value near 127.
                if ((blue > 96) && (blue < 160)) {
                    alphaSupport = 1;
                }

                // Blending must also be backed by more than two alpha levels on the display.
                if ((alphaSupport > 0) && (Display.getDisplay(NET_Lizard.instance).numAlphaLevels() > 2)) {
                    alphaSupport = 1;
                } else {
                    alphaSupport = 0;
                }
            } catch (Exception e) {
                alphaSupport = 0;
            }
        }

        return (alphaSupport > 0);
    }

    private boolean isSamsungCorby() {
        // A negative value means not yet tested; the match result is cached.
        if (samsungFlag < 0) {
            samsungFlag = 0;

            if (matchesDevice("Samsung_Corby_240x320_Touch", "Fly", false)) {
                samsungFlag = 1;
            }
        }

        if (samsungFlag > 0) {
            return true;
        }
        return false;
    }

    /**
     * Ranges are half-open: x counts, x + width does not.
     */
    public static final boolean isTouchInside(int x, int y, int width, int height) {
        if (touchPressed
                && (touchX >= x) && (touchX < (x + width))
                && (touchY >= y) && (touchY < (y + height))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both the press and the current point must lie inside the area, at most 10 pixels apart on
     * each axis, and the touch must last no longer than 410 ms.
     */
    public static final boolean isTapGesture(int x, int y, int width, int height) {
        if (touchReleased
                && (touchDownX >= x) && (touchDownX < (x + width))
                && (touchDownY >= y) && (touchDownY < (y + height))
                && (touchX >= x) && (touchX < (x + width))
                && (touchY >= y) && (touchY < (y + height))
                && Math.abs(touchX - touchDownX) <= 10
                && Math.abs(touchY - touchDownY) <= 10
                && touchUpTime - touchDownTime <= 410L) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the press point is tested, so a drag that started inside keeps counting after it leaves
     * the area.
     */
    public static final boolean isTouchDragging(int x, int y, int width, int height) {
        if (touchPressed && touchActive
                && (touchDownX >= x) && (touchDownX < (x + width))
                && (touchDownY >= y) && (touchDownY < (y + height))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The stored touch point is the raw y plus touchScrollY, shifted by the drag offset when that
     * is enabled.
     */
    private static final void handleTouch(final int x, final int y, boolean pressed,
            final boolean released, final boolean dragged) {
        if (pressed || dragged) {
            // The first event of a touch counts as a press.
            if (!touchInProgress) {
                pressed = true;
            }

            touchInProgress = true;

            touchX = x;
            touchY = y + touchScrollY;

            if (touchOffsetEnabled) {
                touchX -= viewPanX;
                touchY -= viewPanY;
            }

            // Keep the touch point inside the screen by adjusting the scroll.
            if (touchY < 0) {
                touchScrollY += -touchY;
                touchY = 0;
            }

            cursorVisible = false;

            try {
                int bottomY;
                // Below the last row, the scroll shrinks by the overshoot. The press point is
                // recorded only after both clamps, so it uses the same coordinates as later moves.
                if ((bottomY = screenHeight - 1) > 0 && touchY > bottomY) {
                    touchScrollY -= touchY - bottomY;
                    touchY = bottomY;
                }
            } catch (Exception e) {}

            if (pressed) {
                touchPressed = true;
                touchCancelled = false;
                tapPending = false;
                touchActive = true;
            }

            if (pressed) {
                touchDownX = touchX;
                touchDownY = touchY;
                touchDownTime = System.currentTimeMillis();
            }

            refreshTouch();
        }

        if (released) {
            touchReleased = true;
            touchUpTime = System.currentTimeMillis();

            // A cancelled touch is released without a pending tap.
            if (touchCancelled) {
                touchPressed = false;
                return;
            }
            tapPending = true;
        }
    }

    private void checkCheatKeys() {
        if (!cheatEnabled) {
            return;
        }
        // The screen is split into a 3 x 4 grid of cheat keys.
        final int keyHeight = screenHeight >> 2;
        boolean found = false;
        int y = 0;
        int keyIndex = 0;
        int row = 0;
        while (row < 4) {
            int x = 0;
            // Keys are numbered row by row, 0 to 11, so cheatCodes needs 12 entries. A touch in the
            // first column of the second row is key 3.
            for (int col = 0; col < 0x03; col++) {
                if (isTouchDragging(x, y, gridSize, keyHeight)) {
                    // The history shifts left and the newest key goes last.
                    for (int i = 0; i < keyHistory.length - 1; i++) {
                        keyHistory[i] = keyHistory[i + 1];
                    }
                    keyHistory[keyHistory.length - 1] = cheatCodes[keyIndex];
                    found = true;
                    System.out.println("cheat_key=" + cheatCodes[keyIndex]);
                }
                x += gridSize;
                keyIndex++;
            }
            y += keyHeight;
            row++;
        }

        if (found && checkCheatCode()) {
            pendingAction = 53;
        }
    }

    private void activateCell(final int x, final int y) {
        if (chainStarted) {
            return;
        }
        int cellId = cellIds[y][x];
        if (hasNeighborOfColor(x, y, cellData[cellId][0])) {
            if (selectCell(x, y)) {
                chainStarted = true;
            }
        } else if (cellData[cellId][0] == TILE_COLOR_CLEAR) {
            // Pick a random block type that is still on the board.
            int type;
            // The scan starts after a random index and wraps around. Only types below
            // dotColorCount can match, so at least one such type must be on the board or the
            // loop never ends.
            int iter = GameUtil.random(0, levelBlockTypes.length - 1);
            boolean missing;
            do {
                iter++;
                if (iter >= levelBlockTypes.length) {
                    iter = 0;
                }
                type = levelBlockTypes[iter];
                missing = true;

                if (type < dotColorCount) {
                    for (int row = 0; row < boardRowCount; row++) {
                        for (int col = 0; col < colCount; col++) {
                            int otherId = cellIds[row][col];
                            if (cellData[otherId][0] == type) {
                                missing = false;
                            }
                        }
                    }
                }
            } while (missing);
            clearColor(type);
            releaseTile(x, y);
            playEvent(4);
        }
    }

    private void processPending() {
        // On the matched device the method returns before clearing, so the pending flags stay set.
        if (isSamsungCorby()) {
            return;
        }

        if (shortPulsePending || (pendingBack || mediumPulsePending) || longPulsePending) {
            // Pulse length is 36 by default, 77 for a redraw and 130 for a quit; quit wins because
            // it is checked last.
            int pulseMs = 36;

            if (mediumPulsePending) {
                pulseMs = 77;
            }
            if (longPulsePending) {
                pulseMs = 130;
            }

            if (vibrationOn) {
                try {
                    SoundPlayer.pulse(pulseMs);
                } catch (Exception e) {}
            }

            // Flags are cleared even when feedback is off.
            longPulsePending = false;
            mediumPulsePending = false;
            pendingBack = false;
            shortPulsePending = false;
        }
    }

    private static void stopFeedback() {
        if (vibrationOn) {
            SoundPlayer.stopPulse();
        }
    }

    private final void layoutMenu() {
        itemCounter = 0;
        firstVisibleEntry = 0;

        // Starting at minus itemSpacing means n items take n heights plus n - 1 gaps. With height
        // 20, spacing 4 and an area of 100, four items fit and end at y = 92.
        int y = -itemSpacing;
        int dy = menuItemHeight + itemSpacing;

        final byte maxSpan = actionTable[currentMenu][2];
        int count = 0;

        // Count how many items fit into the menu area.
        while (((y + dy) <= menuAreaHeight) && (count < maxSpan)) {
            count++;
            y += dy;
            itemCounter++;
        }

        visibleEntryCount = itemCounter;

        // The subtraction binds before the shift, so the leftover space is halved. In the example,
        // menuTopY is menuAreaTop + 4.
        menuTopY = menuAreaTop + (menuAreaHeight - y >> 1);
        menuListHeight = y;

        if (isConfirmMenu()) {
            menuTopY = screenHeight - (menuListHeight + footerHeight) >> 1;
        } else {
            footerHeight = 0;
        }

        if (usesTitleGrid()) {
            layoutItemGrid(maxSpan);
        }

        // Scrolls just enough to show the selected item last. With item 5 selected and 4 visible,
        // items 2 to 5 are shown.
        if (selectedEntry >= visibleEntryCount) {
            firstVisibleEntry = (byte) ((selectedEntry - visibleEntryCount) + 1);
        }

        if (maxSpan > visibleEntryCount) {
            hasMore = true;
        } else {
            hasMore = false;
        }
    }

    private static void drawMenuItem(Graphics g, int x, int y, int width, byte item, boolean selected) {
        byte labelIndex;
        labelIndex = itemLabelIndex(item);
        int font = loadedFontIndex(boldFontIndex);
        int buttonW = textPadding;

        // The button is the text width plus padding on both sides, capped at menuBoxWidth.
        buttonW <<= 1;
        if (labelIndex >= 0) {
            buttonW += fonts[font].stringWidth(menuLabels[labelIndex]);
        }
        if (buttonW > menuBoxWidth) {
            buttonW = menuBoxWidth;
        }

        drawButton(g, menuLeft + menuHalfWidth, y + (menuItemHeight >> 1), buttonW, menuItemHeight, selected);

        if (labelIndex >= 0) {
            GameUtil.drawText(g, fonts[font], menuLabels[labelIndex],
                screenWidth - buttonW >> 1, y, buttonW, menuItemHeight,
                selected, menuLeft + menuHalfWidth,
                    y + (menuItemHeight >> 1), 3);
        }

        if (isTapGesture(x, y, width, menuItemHeight)) {
            selectedEntry = item;

            if (isOptionItem(selectedEntry)) {
                // For a leaf item, a tap left of the content edge chooses action 52 while music is
                // active; otherwise action 54 is used.
                if (touchDownX >= (menuLeft + menuHalfWidth)) {
                    pendingAction = 54;
                    mediumPulsePending = true;
                } else {
                    if (musicActive) {
                        pendingAction = 52;
                    } else {
                        pendingAction = 54;
                    }
                    mediumPulsePending = true;
                }
            } else {
                pendingAction = 53;
                mediumPulsePending = true;
            }
        }
    }

    private static byte itemLabelIndex(final byte item) {
        // Item action ids start at column 4 of the menu row. An id outside the table is returned
        // negated.
        byte targetRow = actionTable[currentMenu][item + 0x04];
        int labelIndex = -1;
        if (actionTable.length <= targetRow) {
            return (byte) (-targetRow);
        }
        // The target row's column 0 selects the lookup. Kind 0 gives -1, kinds 1 and 3 give column
        // 1, and kind 2 gives the entry at column 4 plus column 2.
        switch (actionTable[targetRow][0]) {
            case 0:
                break;
            case 1:
                labelIndex = actionTable[targetRow][1];
                break;
            case 2:
                labelIndex = actionTable[targetRow][actionTable[targetRow][2] + 0x04];
                break;
            case 3:
                labelIndex = actionTable[targetRow][1];
                break;
        }
        return (byte) labelIndex;
    }

    /**
     * Screen size, then the fonts, which everything after start-up draws with.
     */
    private void prepareAssets() {
        initScreenSize();
        loadFonts();
    }

    private void loadImageSets() {
    }

    private static void startMessage() {
    }

    private static void loadSoundFx() {
    }

    private static void resetPrompt() {
    }

    private static void updateTransition() {
    }

    private static void advanceTransition(int delta) {
    }

    private static void updateMusic() {
    }

    private static void onMovementChanged(boolean moving) {
        // The cursor stays hidden (cursorHidden, set by resetSession) until the dots have come in.
        if (!moving) {
            cursorHidden = false;
        }
    }

    private static void checkCollisions() {
    }


    private static void saveBestScore() {
    }

    private static void updateRecordDialog() {
    }

    private static void markUsed(int level) {
    }

    private static void drawFrame(Graphics g) {
    }

    private static void refreshTouch() {
    }

    private static void releaseResources() {
    }

    private static void openServiceMenu() {
    }

    private static void openExtraScreen() {
    }

    private static void openAltExtraScreen() {
    }

    // A new game starts over from the first level, so level select opens on the first page.
    private static void resetLevelNumber() {
        levelNumber = 0;
    }

    /**
     * The logo that the splash waits for; the splash is skipped when it is missing.
     */
    private void loadLogo(int step) {
        logoImage = GameUtil.loadImage(GameUtil.decode(logoData));
    }

    // Opens the sound player on first use.
    private static void loadSound() {
        if (SoundPlayer.player == null) {
            SoundPlayer.open(NET_Lizard.instance);
        }
        if (SoundPlayer.soundData == null) {
            SoundPlayer.load();
        }
    }

    private static void vibrate() {
        SoundPlayer.pulse(36);
    }

    private static void pauseSounds() {
        stopSounds();
    }

    private static void shutdown() {
        stopSounds();
        Engine.halt();
    }

    // The first call after the explosions have ended builds the result box and shows it.
    private final void openResultBox() {
        if (endingReady && !resultBoxShown) {
            prepareResults();
            resultBoxShown = true;
        }
    }

    // Pause choice 4: leave the level for the title menu, keeping it to continue later.
    private static void quitToTitle() {
        saveState((byte) 3);
        gameLoopRunning = false;
        mainMenuActive = true;
    }

    // After a new game: choose a level and play it, or stay in the title menu.
    private final void startLevelSelect() {
        selectLevel();
        if (selectionCancelled) {
            loadMenuBand();
            return;
        }
        mainMenuActive = false;
        gameLoopRunning = true;
        levelNumber = hoveredLevel();
        initGame();
    }

    // The first level timer tick after loading counts no time.
    private static void resetTickClock() {
        lastTickTime = 0L;
    }

    // Per-level results are kept in record 1 of the options store.
    private static void readSave() {
        if (GameUtil.openStore("NLDOTS_opt", 1)) {
            levelResults = GameUtil.readInts(levelCount);
            levelScores = GameUtil.readInts(levelCount);
            GameUtil.closeStore();
        }
    }

    private static void storeResults() {
        GameUtil.beginWrite(1);
        GameUtil.append(GameUtil.intsToBytes(levelScores));
        GameUtil.append(GameUtil.intsToBytes(levelResults));
        GameUtil.commitStore("NLDOTS_opt");
        GameUtil.closeStore();
    }

    // The orientation the game was laid out for at start-up.
    private static int supportedWidth() {
        return screenWidth;
    }

    private static int supportedHeight() {
        return screenHeight;
    }

    private int getViewWidth() {
        return getWidth();
    }

    private int getViewHeight() {
        return getHeight();
    }

    private static boolean matchesDevice(String name, String other, boolean ignoreCase) {
        String platform = System.getProperty("microedition.platform");
        return containsSequence(platform, name, ignoreCase) || containsSequence(platform, other, ignoreCase);
    }

    private static void markKeyHeld() {
        cursorVisible = true;
    }

    // The counters were reset (resetSession) before the level was loaded, which set the time
    // limit; nothing is left to reset here.
    private static void resetCounters() {
    }

    // Only starts the game thread: making the canvas current again here would show it again
    // and call showNotify once more. A second start throws, which showNotify ignores.
    private static void startThread() {
        gameThread.start();
    }

    // While the result box shows: its slide-in, then the stars popping in one after another.
    private static void updateStars(int delta) {
        if (resultBoxShown) {
            updateSlideAnim(delta);
            countDownStars();
        }
    }
}
