import javax.microedition.lcdui.Image;

/**
 * Almost all state is static, so it is shared by every instance of this screen.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    public static final int TILE_BLANK;
    public static final int TILE_SOLID;
    public static int pieceHeight;
    public static int pieceWidth;
    public static boolean dragging;
    public static boolean selecting;
    public static boolean solved;
    public static boolean shuffled;
    public static boolean previewShown;
    public static byte titleFont;
    public static byte colorTheme;
    public static byte activeFont;
    public static int moveCount;
    public static int bestMoveCount;
    public static int pageIndex;
    public static int timeLimit;
    public static int animPhase;
    public static int[][] cellIds;
    public static int boardHeight;
    public static int rowCount2;
    public static int colCount;
    public static int boardWidth;
    public static int boardX;
    public static int boardY;
    public static byte boardPhase;
    public static boolean hasMusic;
    public static boolean hasSound = true;
    public static boolean vibrationOn = true;
    public static boolean muted;
    public static int[] scoreTable;
    public static final int[] ENCODED_ALPHA;
    public static final int[] imageNameA;
    public static final int[] ENCODED_BETA;
    public static final int[] ENCODED_GAMMA;
    public static final int[] ENCODED_DELTA;
    public static final int[] levelDataIndex;
    public static final int[] ENCODED_EPSILON;
    public static final int[] ENCODED_ZETA;
    public static final int[] ENCODED_ETA;
    public static final int[] ENCODED_THETA;
    public static final int[] ENCODED_IOTA;
    public static final int[] ENCODED_KAPPA;
    public static String statusText;
    public static int selectedLevel;
    public static int unlockedLevels;
    public static int pictureCount;
    public static int currentPicture;
    public static int menuSelection;
    private static int musicTrackCount;
    private static int soundTrackCount;
    public static int scrollOffset;
    public static int scrollLimit;
    public static final int RECORD_HEADER_SIZE;
    public static int stageSize;
    public static int highlightIndex;
    public static int resultRank;
    public static int resultRowCount;
    public static int fixedBlockCount;
    public static int lives;
    public static Image[] pieceImages;
    public static int[] pieceOrder;
    public static int[] lineHeights;
    public static boolean animationsOff;
    public static boolean resultsShown;
    public static boolean canEnd;
    private boolean showResultIcons;
    private boolean pickingEnabled;
    private boolean pickingActive;
    public static int[][] cellData;
    public static Image[] blockImages;
    public static int[] flashes;
    public static int failCount;
    public static int speedStep;
    public static int pauseCounter;
    public static int messageHeight;
    public static int messageWidth;
    public static String[] itemLabels;
    public static boolean pausedByHide;
    public static int colorIndex;
    public static int colorStep;
    public static int currentLevel;
    public static int cursorCol;
    public static int cursorRow;
    public static Image resultImage;
    public static int resultImageHeight;
    public static boolean previewEnabled;
    public static BitmapFont[] fonts;
    public static Image probeImage;
    private static boolean timerRunning;
    private static int screenHeight;
    private static int bottomMargin;
    public static int[] lastTimes;
    public static long[] levelTimeLimits;
    public static int moveTotal;
    public static int[] lastMoves;
    public static int elapsedTime;
    public static long remainingTime;
    public static int titleHeight;
    public static Image[] headerImages;
    public static int[] barLengths;
    public static int[] barHeights;
    private int pickIndex;
    public static int boardCols;
    public static int boardRows;
    public static int cellHeight;
    public static int cellWidth2;
    private int[][] board;
    public static int gapX;
    public static int timeTextWidth;
    public static int headerHeight;
    public static int resultMode;
    public static int resultLineCount;
    public static int resultExtraHeight;
    public static int resultEntryHeight;
    public static int pickLimit;
    public static int[] goals;
    public static int messageFont;
    public static String[] messageLines;
    public static int messageWrapWidth;
    private int pingPongSize;
    private int[][][] gridCells;
    private int gridRows;
    private int gridCols;
    private int tileHeight;
    private int tileWidth;
    private int[] pingPongIndices;
    public static int levelCount;
    public static boolean forceRedraw;
    public static boolean isHidden;
    public static int[][] menuItems2;
    public static int menuItemCount;
    public static int[] requiredSolved;
    private int[] menuIcons;
    public static byte difficultyLevel;
    public static byte introState;
    public static int timeTier;
    public static int resultRowSpacing;
    public static int totalScore;
    public static int resultPadding;
    public static int resultPanelHeight;
    public static int resultFontHeight;
    public static int digitWidth;
    public static int resultPanelWidth;
    private int resultLabelWidth;
    public static int[] resultRowOffsets;
    public static int spinPhase;
    public static int speedBase;
    public static int speedIndex;
    public static int spinDuration;
    public static int spinRate;
    public static int speedMode;
    public static int stageIndex;
    public static int stageProgress;
    public static int solvedCount;
    public static int bandHeight;
    public static int hideState;
    public static Image[] resultIcons;
    public static int resultIconGap;
    public static int resultIconHeight;
    public static String[][] strings;
    private static long timerStart;
    public static int[] solutionOrder;
    public static int[] currentOrder;
    public static byte[][] actionTable;
    public static boolean keysEnabled;
    public static byte actionIndex;
    private static int screenWidth;
    private static int centerX;
    private static int gridSize;

    /**
     * Unlisted keys map to -1.
     */
    private static int keyToAction(int key) {
        int code;
        switch (key) {
            case 18: code = 0; break;
            case 27: code = 1; break;
            case 13: code = 7; break;
            case 38: code = 3; break;
            case 29: code = 4; break;
            case 28: code = 2; break;
            case 12: code = 6; break;
            case 7: code = 8; break;
            case 5: code = 5; break;
            default: code = -1; break;
        }
        return code;
    }

    private static int countRecords() {
        byte[] buffer = GameUtil.loader.loadBytes(GameUtil.decode(levelDataIndex), -1);
        int off = 0;
        int total = 0;
        // each record: header, then width * height cells
        while (off < buffer.length) {
            // The width and height are signed bytes. The record length is the header plus w * h
            // cells, so 4 x 3 takes RECORD_HEADER_SIZE + 12 bytes. An empty buffer yields 0.
            int w = buffer[off];
            int h = buffer[off + 1];
            off += RECORD_HEADER_SIZE + w * h;
            total++;
        }
        return total;
    }

    private static int getLevelValue(int levelId) {
        // Scans from the end, so the last row with a matching id wins. Returns 0 when none match.
        for (int i = menuItems2.length - 1; i >= 0; i--) {
            if (menuItems2[i][0] == levelId) {
                return menuItems2[i][2];
            }
        }
        return 0;
    }

    public static int findLastLoadedIndex(int idx) {
        // Falls back to the nearest lower font whose glyphs are loaded. Index 0 is returned even
        // if it is not loaded.
        while (idx > 0 && fonts[idx].glyphs == null) {
            idx--;
        }
        return idx;
    }

    private static int mapStateToCode(int stateCode) {
        int backCode;
        switch (stateCode) {
            case 0: backCode = 3; break;
            case 1: backCode = 1; break;
            case 2:
                if (canEnd) {
                    backCode = 4;
                    break;
                }
                backCode = 2;
                break;
            // States other than 0, 1 and 2 map to 0, and state 2 depends on canEnd.
            default: backCode = 0; break;
        }
        return backCode;
    }

    private static int computeTimeBudget() {
        int sum = 0;
        int i = 0;
        // Equals stageIndex * stageSize + stageProgress, so stage 2 with size 10 and progress 3
        // gives 23.
        while (i < stageIndex) {
            sum += stageSize;
            i++;
        }
        return sum + stageProgress;
    }

    private static String formatTime(long ms) {
        // Hours are dropped and only minutes within the hour are kept. For example, 3,725,000 ms
        // is 3725 s, which gives 5 s and (3720 % 3600) / 60 = 2 min, or "02:05". The digits are
        // also written into barLengths (minutes) and barHeights (seconds) as a side effect.
        int totalSeconds = (int) (ms / 1000L);
        int secs = totalSeconds % 60;
        int hours = (totalSeconds - secs) % 3600;
        int mins = hours / 60;
        barLengths[1] = mins % 10;
        barLengths[0] = mins / 10;
        barHeights[1] = secs % 10;
        barHeights[0] = secs / 10;
        StringBuffer sb = new StringBuffer();
        sb.append(barLengths[0]);
        sb.append(barLengths[1]);
        sb.append(":");
        sb.append(barHeights[0]);
        sb.append(barHeights[1]);
        return sb.toString();
    }

    private final void resetState() {
        refreshMenu();
        forceRedraw = true;
        timerRunning = false;
        setAction((byte) 3);
        clearImages();
    }

    public final void hideNotify() {
        isHidden = true;
        hideState = 1;
        pauseTimers();
        // The timer is stopped and marked as paused only when the app is not exiting. While
        // exiting, timerStart is cleared but timerRunning stays true.
        if (timerRunning && !resultsShown) {
            timerStart = 0L;
            if (!GameMidlet.isExiting()) {
                pausedByHide = true;
                timerRunning = false;
            }
        }
    }

    public static final String emptyText() {
        return "";
    }

    public static final int getTotalScore() {
        return totalScore;
    }

    private static void loadTimeLimits() {
        goals = new int[levelCount];
        byte[] buffer = GameUtil.loader.loadBytes(GameUtil.decode(levelDataIndex), -1);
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
            int goal = ((buffer[off + 4] & 0xFF) << 8) + (buffer[off + 5] & 0xFF);
            int goal2 = ((buffer[off + 6] & 0xFF) << 8) + (buffer[off + 7] & 0xFF);
            int a = goal2 * 1000;
            goals[level] = a > 0 ? a : goal;
            off += RECORD_HEADER_SIZE + w * h;
            level++;
        }
    }

    private final void initGridState() {
        cellData = null;
        for (int row = 0; row < rowCount2; row++) {
            for (int col = 0; col < colCount; col++) {
                updateCell(col, row);
            }
        }
    }

    private void initScreenSize() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        bottomMargin = screenHeight >> 1;
        gridSize = screenWidth / 3;
        GameUtil.setScreenSize(this, screenWidth, screenHeight);
        loadImageSets();
    }

    private static void showTimeMessage() {
        if (solvedCount >= requiredSolved[stageIndex]) {
            return;
        }
        int minSide;
        // The message is three quarters of the shorter side wide, so 240 x 320 gives 180.
        messageWidth = (minSide = screenWidth < screenHeight ? screenWidth : screenHeight) - (minSide >> 2);
        String header = "";
        int remaining = requiredSolved[stageIndex] - solvedCount;
        for (int i = 0; i < strings[7].length; i++) {
            header = header + strings[7][i];
            if (i == 0) {
                // The count of puzzles still needed goes after the first piece of the text.
                header = header + " " + remaining + " ";
            }
        }
        messageFont = findLastLoadedIndex((int) colorTheme);
        int h = fonts[messageFont].getHeight();
        messageWrapWidth = messageWidth;
        splitLines(header, false);
        // Two extra line heights are reserved beyond the wrapped text. For 2 lines with height 12
        // and spacing 2 that gives 4 * 14 - 2 = 54.
        messageHeight = (messageLines.length + 2) * (h + fonts[messageFont].lineSpacing) - fonts[messageFont].lineSpacing;
    }

    private static void computeBoardCenter() {
        // The cursor starts in the middle cell, so 5 columns give column 2, before advanceCursor
        // moves it.
        cursorCol = colCount >> 1;
        cursorRow = rowCount2 >> 1;
        advanceCursor();
    }

    private static void resetTileStates() {
        if (fonts == null) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            if (fonts[i] != null) {
                // Only the first two fonts are adjusted. Levels not listed keep their current
                // spacing.
                switch (difficultyLevel) {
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

    private static void buildGrid() {
        switch (animPhase) {
            case 2: pageIndex = 1; break;
            // Blank takes precedence over solid, because its check comes later and overwrites
            // pageIndex.
            default:
                pageIndex = 0;
                if (containsCode(TILE_SOLID)) {
                    pageIndex = 2;
                }
                if (containsCode(TILE_BLANK)) {
                    pageIndex = 3;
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

    private final void layoutPages(int itemCount) {
        this.boardCols = 3;
        // Rows are rounded up, so 7 items need 3 rows.
        this.boardRows = itemCount / this.boardCols;
        if (itemCount % this.boardCols != 0) {
            this.boardRows++;
        }
        int size = screenWidth;
        int limit = screenHeight;
        int minSide = screenWidth < limit ? size : limit;
        // Four cell widths fit across the shorter side after three gaps. For 240 px and gapX 6
        // that is (240 - 18) / 4 = 55, and the height is 27.
        this.cellWidth2 = (minSide - this.boardCols * gapX) / (this.boardCols + 1);
        this.cellHeight = this.cellWidth2 >> 1;
        this.board = new int[this.boardRows][this.boardCols];
        int r = 0;
        while (r < this.boardRows) {
            int g = 0;
            while (g < this.boardCols) {
                this.board[r][g] = -1;
                g++;
            }
            r++;
        }
        // The number of cells filled comes from actionTable, not from itemCount. Cells left at -1
        // are empty.
        int total = actionTable[actionIndex][2];
        int i = 0;
        int gr = 0;
        while (gr < this.boardRows) {
            int gc = 0;
            // a lone last item is shifted to the middle column
            if (total - i == 1) {
                gc = 1;
            }
            while (gc < this.boardCols) {
                this.board[gr][gc] = i;
                i++;
                if (i >= total) {
                    break;
                }
                gc++;
            }
            gr++;
        }
    }

    private static void prepareHintText() {
        if (isInputActive()) {
            int tipType = 0;
            if (keysEnabled) {
                switch (actionIndex) {
                    case 6: tipType = 1; break;
                    case 8: tipType = 2; break;
                    case 21: tipType = 3; break;
                }
            } else {
                switch (actionIndex) {
                    case 3: tipType = 2; break;
                    case 23: tipType = 4; break;
                }
            }
            int fontIdx = findLastLoadedIndex((int) colorTheme);
            // Hints wrap at three quarters of the screen width.
            int maxWidth = screenWidth - (screenWidth >> 2);
            String tip = strings[5][tipType];
            itemLabels = GameUtil.loader.wrapText(tip, fonts[fontIdx], maxWidth, true);
            int lineH = fonts[fontIdx].getHeight();
            int gap = fonts[fontIdx].lineSpacing;
            int totalH = itemLabels.length * (lineH + gap) - gap;
            // The hint box height is the text block plus twice the width of "000" as padding.
            timeTextWidth = fonts[fontIdx].stringWidth("000");
            headerHeight = totalH + (timeTextWidth << 1);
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

    private final void showLevelIntro(int content) {
        loadMenu();
        loadTitle(false);
        // The loads come first because the height of fonts[activeFont] is read right after.
        loadFonts(false, true);
        loadPuImages();
        preloadSprites(5, false);
        introState = 5;
        int fontH = fonts[activeFont].getHeight();
        int panelW = screenWidth >> 1;
        // Centres a panel half the screen wide. For a 240-px width that is x = (240 - 120) >> 1 =
        // 60.
        startLevel(content, screenWidth - panelW >> 1, bottomMargin, panelW, fontH, strings[0][6]);
    }

    private void initRows() {
        int w = tileWidth;
        // A tile's size is kept free at the top and on both sides, and the gap is half a tile. For
        // a 240-px width and 20-px tiles that gives gap 10, availW 200, 6 columns, gridW 170,
        // startX 35 and a first centre at x 45.
        int h = tileHeight;
        int gap = this.tileWidth >> 1;
        int availW = screenWidth - (w << 1);
        int availH = (screenHeight - bandHeight) - this.tileHeight;
        gridCols = availW / (this.tileWidth + gap);
        gridRows = availH / (this.tileHeight + gap);
        int gridW = ((this.tileWidth + gap) * gridCols) - gap;
        int gridH = ((this.tileHeight + gap) * gridRows) - gap;
        gridCells = new int[gridRows][gridCols][4];
        int startX = (screenWidth - gridW) >> 1;
        int startY = h + ((screenHeight - bandHeight - h - gridH) >> 1);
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
        pingPongIndices = new int[(pingPongSize << 1) - 1];
        for (int i = 0; i < pingPongIndices.length; i++) {
            int idx = i;
            if (i >= pingPongSize) {
                // Mirrors the second half, so for pingPongSize 3, i = 3 maps to 2*3 - 2 - 3 = 1,
                // giving 0,1,2,1,0. A pingPongSize of 0 gives a negative array length.
                idx = (pingPongSize << 1) - 2 - i;
            }
            pingPongIndices[i] = idx;
        }
    }

    private static void layoutBoard() {
        solutionOrder = new int[colCount * rowCount2];
        currentOrder = new int[colCount * rowCount2];
        boardWidth = colCount * pieceWidth;
        boardHeight = rowCount2 * pieceHeight;
        // The shift binds after the subtraction, so this centres the board horizontally.
        boardX = screenWidth - boardWidth >> 1;
        int freeHeight = screenHeight - boardHeight - titleHeight - bandHeight;
        // In landscape the bottom band is not subtracted from the free height.
        if (screenWidth > screenHeight) {
            freeHeight = screenHeight - boardHeight - titleHeight;
        }
        boardY = titleHeight + (freeHeight >> 1);
        int next = 0;
        cellIds = new int[rowCount2][colCount];
        for (int row = 0; row < rowCount2; row++) {
            for (int col = 0; col < colCount; col++) {
                // Ids are row-major, so id = row * colCount + col.
                cellIds[row][col] = next++;
            }
        }
    }

    private static void detectAudio() {
        musicTrackCount = countResources("/mm");
        soundTrackCount = countResources("/");
        hasMusic = musicTrackCount != 0;
        // Sound is turned off only when there is no "/mm.mid" resource and no tracks of either
        // kind.
        if (GameUtil.loader.resourceSize("/mm.mid") <= 0 && soundTrackCount == 0 && musicTrackCount == 0) {
            hasSound = false;
            return;
        }
        hasSound = true;
    }

    private static void loadLevelFlags(boolean flag, byte[] buffer, int fileOffset) {
        int solved = 0;
        if (flag) {
            // Rows are created only for pictures whose stored byte is positive, with the id stored
            // as the picture number plus one. menuItemCount must be at least the number of such
            // pictures.
            menuItems2 = new int[menuItemCount][7];
            for (int i = 0; i < pictureCount; i++) {
                if (buffer[fileOffset + i] > 0) {
                    menuItems2[solved][0] = i + 1;
                    menuItems2[solved][2] = buffer[fileOffset + i];
                    menuItems2[solved][1] = menuItems2[solved][2];
                    solved++;
                }
            }
        } else {
            // Without the flag, menuItems2 must already exist. Column 1 is restored from column 2,
            // and columns 3 and 4 are cleared.
            for (int i = 0; i < menuItemCount; i++) {
                menuItems2[i][1] = menuItems2[i][2];
                menuItems2[i][3] = 0;
                menuItems2[i][4] = 0;
            }
        }
    }

    private final void pickDistinctRandoms() {
        menuIcons = new int[3];
        int filled = 0;
        // Fills menuIcons with three different values between 1 and fixedBlockCount. With fewer
        // than three possible values the search never ends.
        while (filled < 3) {
            int candidate = GameUtil.random(1, fixedBlockCount);
            while (true) {
                // The candidate always moves up by at least one before it is checked, wrapping
                // from fixedBlockCount back to 1.
                candidate++;
                if (candidate > fixedBlockCount) {
                    candidate = 1;
                }
                boolean taken = false;
                for (int i = 0; i < filled; i++) {
                    if (menuIcons[i] == candidate) {
                        taken = true;
                        break;
                    }
                }
                if (!taken) {
                    break;
                }
            }
            menuIcons[filled] = candidate;
            filled++;
        }
    }

    private static void setupSlideAnim(int type) {
        speedMode = GameUtil.random(0, 3);
        // Every value from 0 to 3 sets both an angle and a base, which updateSpeed reads next.
        switch (speedMode) {
            case 0:
                speedIndex = 270;
                speedBase = screenHeight;
                break;
            case 1:
                speedIndex = 90;
                speedBase = screenHeight;
                break;
            case 2:
                speedIndex = 90;
                speedBase = screenWidth;
                break;
            case 3:
                speedIndex = 270;
                speedBase = screenWidth;
                break;
        }
        updateSpeed();
        spinRate = 500;
        spinPhase = 0;
        spinDuration = type;
    }

    private final void prepareResults() {
        lastMoves[currentLevel] = moveTotal;
        // In timed mode the stored time is the time used, meaning the limit minus what remains.
        // Otherwise it is the elapsed time.
        lastTimes[currentLevel] = timeLimit > 0 ? timeLimit - (int) remainingTime : elapsedTime;
        resultRank = computeRank(currentLevel);
        // Runs after the latest moves, time and rank are in place, since those are what it stores.
        storeResults();
        resultsShown = true;
        resultMode = canEnd ? 2 : 1;
        setupSlideAnim(3);
        changeState(canEnd ? 2 : 3);
        byte font = activeFont;
        int fontH;
        resultPadding = (fontH = fonts[font].getHeight()) >> 1;
        digitWidth = fonts[activeFont].stringWidth("00");
        resultPanelWidth = 0;
        resultRowOffsets = new int[resultRowCount];
        int offset = 4;
        for (int i = 0; i < resultRowCount; i++) {
            // The offsets run 4, 8, 12 and so on.
            resultRowOffsets[i] = offset;
            offset += 4;
        }
        for (int i = 0; i < strings[3].length; i++) {
            int width = fonts[font].stringWidth(strings[3][i]);
            if (resultPanelWidth < width) {
                resultPanelWidth = width;
            }
        }
        int lineCount = resultLineCount;
        int extent;
        if (isTimedMode()) {
            extent = 0;
            for (int i = lineCount - 1; i >= 0; i--) {
                extent += resultEntryHeight;
            }
        } else {
            extent = 0;
            for (int i = strings[10].length - 1; i >= 0; i--) {
                int width = fonts[font].stringWidth(strings[10][i]);
                if (extent < width) {
                    extent = width;
                }
            }
            resultLabelWidth = extent;
        }
        if (resultPanelWidth < extent) {
            resultPanelWidth = extent;
        }
        // The panel width is the widest label plus a margin of "00" on each side.
        resultPanelWidth += digitWidth << 1;
        resultFontHeight = fontH;
        // Two font lines with one padding between them, plus the same two-digit margin.
        resultPanelHeight = (resultPadding + resultFontHeight) * 2 - resultPadding + (digitWidth << 1);
        showResultIcons = false;
        if (isTimedMode()) {
            if (canEnd) {
                if (resultIcons != null) {
                    resultPanelHeight += resultPadding + resultIconHeight + resultIconGap;
                    showResultIcons = true;
                }
            } else if (resultImage != null) {
                resultPanelHeight += resultPadding + resultImageHeight;
            }
        }
        if (isTimedMode()) {
            resultPanelHeight += resultPadding + resultExtraHeight;
            return;
        }
        resultPanelHeight += (resultPadding + resultRowSpacing) * lineCount;
    }

    // Picks a random entry pattern: start delays go to [6], start offsets to [4] and [5].
    private final void loadSounds() {
        if (animationsOff) {
            return;
        }
        // Runs the current animation to its end first, so the new offsets start from pieces at
        // rest.
        while (stepAnimation(false)) {
            // finish whatever is still moving
        }
        // Delays in [6] grow by failCount for each row or column, so the pieces start in turn.
        // Cases 2-4 and 7-9 subtract from the existing [5] and cases 8-9 add to [4], while cases
        // 0, 1 and 5 overwrite [4].
        int flipH = 0;
        int flipV = 0;
        switch (GameUtil.random(0, 9)) {
            case 0:
                for (int i = rowCount2 - 1; i >= 0; i--) {
                    for (int j = 0; j < colCount; j++) {
                        int index = cellIds[i][j];
                        cellData[index][6] = flipH;
                        cellData[index][4] = -GameUtil.toFixed(boardWidth);
                    }
                    flipH += failCount;
                }
                break;
            case 1:
                for (int i = rowCount2 - 1; i >= 0; i--) {
                    for (int j = 0; j < colCount; j++) {
                        int index = cellIds[i][j];
                        cellData[index][6] = flipH;
                        cellData[index][4] = GameUtil.toFixed(boardWidth);
                    }
                    flipH += failCount;
                }
                break;
            case 2:
                for (int i = rowCount2 - 1; i >= 0; i--) {
                    for (int j = 0; j < colCount; j++) {
                        int index = cellIds[i][j];
                        cellData[index][6] = flipH;
                        cellData[index][5] -= GameUtil.toFixed(boardHeight);
                    }
                    flipH += failCount;
                }
                break;
            case 3:
                for (int j = 0; j < colCount; j++) {
                    for (int i = rowCount2 - 1; i >= 0; i--) {
                        int index = cellIds[i][j];
                        cellData[index][6] = flipH;
                        cellData[index][5] = cellData[index][5] - GameUtil.toFixed(boardHeight);
                    }
                    flipH += failCount;
                }
                break;
            case 4:
                for (int j = colCount - 1; j >= 0; j--) {
                    for (int i = rowCount2 - 1; i >= 0; i--) {
                        int index = cellIds[i][j];
                        cellData[index][6] = flipH;
                        cellData[index][5] = cellData[index][5] - GameUtil.toFixed(boardHeight);
                    }
                    flipH += failCount;
                }
                break;
            case 5:
                for (int i = rowCount2 - 1; i >= 0; i--) {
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
                    flipH += failCount;
                }
                break;
            case 6:
                // Random offsets only. The [6] delays are left as they were.
                for (int i = rowCount2 - 1; i >= 0; i--) {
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
                    for (int i = rowCount2 - 1; i >= 0; i--) {
                        int index = cellIds[i][j];
                        cellData[index][6] = level;
                        cellData[index][5] = cellData[index][5] - GameUtil.toFixed(boardHeight);
                        level += GameUtil.random(1, 4);
                    }
                }
                break;
            case 8:
                for (int i = 0; i < rowCount2; i++) {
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
                int[] len1 = copyShuffled(ks.length, ks);
                for (int k = 0; k < colCount; k++) {
                    for (int i = 0; i < rowCount2; i++) {
                        int index = cellIds[i][len1[k]];
                        cellData[index][6] = flipH;
                        cellData[index][5] = cellData[index][5] - GameUtil.toFixed(boardHeight);
                    }
                    // Columns are visited in shuffled order and the delay grows by twice failCount
                    // per column.
                    flipH += failCount << 1;
                }
                break;
            }
            default:
                break;
        }
        // When blockImages is present, every offset is cleared and only the delays in [6] remain.
        if (blockImages != null) {
            for (int i = colCount - 1; i >= 0; i--) {
                for (int j = rowCount2 - 1; j >= 0; j--) {
                    int index = cellIds[j][i];
                    cellData[index][4] = 0;
                    cellData[index][5] = 0;
                }
            }
        }
    }

    private static void preloadImages(int startIdx) {
        if (!previewEnabled) {
            return;
        }
        if (startIdx < 10) {
            return;
        }
        // A call with startIdx 10 must come first. It resets the count and allocates lineHeights,
        // which later calls write into.
        if (startIdx == 10) {
            lives = 0;
            lineHeights = new int[10];
        }
        int remaining = 1;
        // Each call probes a single index, because `remaining` starts at 1 and the loop returns on
        // its second pass. The index is startIdx - 10, so startIdx 13 probes image 3, and any
        // startIdx of 20 or more probes nothing. Found indices are appended to lineHeights and
        // counted in lives.
        for (int i = (startIdx - 10) * 1; i < 10; i++) {
            if (remaining == 0) {
                return;
            }
            // A failed load or an OutOfMemoryError is swallowed and simply counts as a missing
            // image.
            try {
                try {
                    probeImage = GameUtil.loadImage(new StringBuffer().append(GameUtil.decode(imageNameA)).append(i).append(".jpg").toString());
                } catch (Exception ex) {
                }
            } catch (OutOfMemoryError oom) {
            }
            boolean loaded = probeImage != null;
            // The probe is dropped straight away, so only the found index is kept, never the
            // image.
            probeImage = null;
            if (loaded) {
                lineHeights[lives] = i;
                lives++;
            }
            remaining--;
        }
    }

    private static boolean containsCode(int code) {
        for (int i = flashes.length - 1; i >= 0; i--) {
            if (flashes[i] == code) {
                return true;
            }
        }
        return false;
    }

    private final boolean isPickingActive() {
        if (!pickingEnabled) {
            return false;
        }
        // pickIndex must lie within 0..pickLimit, with both ends included.
        if (pickingActive && pickIndex >= 0 && pickIndex <= pickLimit) {
            return true;
        }
        return false;
    }

    private static boolean isFirstPage() {
        if (colorIndex == 0) {
            // True only on colour 0 with a step between 0 and 2.
            if (colorStep < 0 || colorStep > 2) {
                return false;
            }
            return true;
        }
        return false;
    }
}
