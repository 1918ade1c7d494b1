import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most state is static and so shared by every GameScreen instance. Only the grid, spawn and jump
 * fields belong to one instance.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    public static final int TILE_BLANK;
    public static final int TILE_SOLID;
    public static int cellHeight2;
    public static int cellWidth5;
    public static int frameCounter;
    public static boolean debugLog;
    public static boolean flipped;
    public static byte colorTheme;
    public static byte activeFont;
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
    public static byte actionCode;
    public static int cellFieldCount;
    public static int blockCount;
    public static int busyFlag;
    public static final int MAX_LEVEL;
    public static int barLength;
    public static int cursorDelay;
    public static int fixedBlockCount;
    public static int lives;
    public static int scrollMaxX;
    public static int scrollMaxY;
    public static int layoutA;
    public static int[] cellCounts;
    public static boolean awaitingInput;
    public static boolean animating;
    public static boolean actionDone;
    public static boolean dirty;
    public static boolean endingReady;
    public static boolean dialogOpen;
    public static boolean[] dialogShown;
    public static boolean dragging;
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
    public static boolean clearScreen;
    public static boolean hidden;
    private static boolean memoryLogged;
    public static int[][] cellData;
    public static int[][] blockData;
    public static int[][] palette;
    public static int failCount;
    public static int bannerX;
    public static int blinkPhase;
    public static int scrollOffsetY;
    public static int bannerYOffset;
    public static int tickCount;
    public static int subTickCount;
    public static int[] cooldowns;
    public static boolean colorMode;
    public static int cursorCol;
    public static int cursorRow;
    public static int maxFrameCount;
    public static Image[] expBlockImages;
    public static Image[] explosionImages;
    public static int frameCountSmall;
    public static TextFont[] fonts;
    private static long freeMemoryBefore;
    private static int screenHeight;
    private static int bottomMargin;
    public static long elapsedMs;
    public static int iconWidth;
    public static Image[] cellIcons;
    public static int headerHeight;
    public static int pendingAction;
    private int[][][] gridCells;
    private int gridRows;
    private int gridCols;
    private Image backgroundImage2;
    private int[] frameDurations;
    private int[] spawnTimers;
    public static int scrollDelta2;
    public static int[][] deltaTable;
    public static int[][] menuItems2;
    public static int menuItemCount;
    public static int menuPadding;
    public static int menuContentHeight;
    public static int menuViewHeight;
    public static Image iconImage2;
    private int jumpProgress;
    private int jumpState;
    private int jumpCooldown;
    public static int currentHint;
    public static Image overlayImage;
    public static Image titleImage;
    public static byte gameState;
    public static boolean needsRelayout;
    public static int[] rotationAngles;
    public static int spinPhase;
    public static int speedBase;
    public static int speedIndex;
    public static int spinDuration;
    public static int spinRate;
    public static int dialogX;
    public static int dialogY;
    public static int bandHeight;
    public static int fxFlagA;
    public static int fxFlagB;
    public static int[] drawOrder;
    public static boolean hasSaveData;
    public static String[][] strings;
    private static long lastTickTime;
    private static long totalMemory;
    public static byte[][] actionTable;
    public static boolean actionLocked;
    public static int menuTop;
    public static byte actionRow;
    public static int mapCellCount;
    public static byte actionIndex;
    public static byte actionCol;
    public static byte actionSpan;
    public static int cellSize;
    public static int itemHeight2;
    public static String[] mapNames;
    public static int mapWidth;
    public static int contentPad;
    public static int contentX;
    public static int mapY;
    public static int mapYStart;
    private static int screenWidth;
    public static int dragStartY;
    public static int dragEndY;

    private final void showStatusDialog() {
        if (loadingScreen || animating || busy) {
            return;
        }
        // Each page shows its status dialog once; dialogShown keeps the mark for that page.
        if (!dialogShown[pageIndex]) {
            dialogShown[pageIndex] = true;
            dialogOpen = true;
            // Zeroing lastTickTime makes the next updateTimer call count a delta of 0. The time
            // spent waiting in this dialog is therefore not taken off elapsedMs.
            lastTickTime = 0L;
            byte previousState = gameState;
            gameState = 10;
            int dialogW = screenWidth < screenHeight ? screenWidth : screenHeight;
            // Subtraction binds tighter than the shift, so this is (screenWidth - dialogW) / 2. A
            // 320x240 screen gives a 240-wide dialog at left 40.
            int dialogLeft = screenWidth - dialogW >> 1;
            int bottom = bottomMargin;
            int dialogTop = screenHeight - bottom >> 1;
            String text = "";
            switch(pageIndex) {
                case 0:
                case 1:
                    {
                        text = new StringBuffer().append(strings[17][0]).append("\r\n").append(strings[17][1]).append(" ").toString();
                        // A running bonus timer takes priority over the hint count. Only one of
                        // them is shown.
                        if (bonusTimer > 0) {
                            text = new StringBuffer().append(text).append(formatTime((long) bonusTimer)).append(" ").append(strings[17][3]).toString();
                        } else if (hintCount > 0) {
                            text = new StringBuffer().append(text).append(hintCount).append(" ").append(strings[17][2]).toString();
                        }
                        text = new StringBuffer().append(text).append("\r\n").toString();
                        if (animPhase == 2) {
                            text = new StringBuffer().append(text).append(strings[17][4]).append(" ").append(levelNumber2).append(" ").append(strings[17][5]).toString();
                        } else {
                            text = new StringBuffer().append(text).append(strings[17][6]).append("\r\n").toString();
                        }
                        break;
                    }
                case 2:
                    {
                        text = new StringBuffer().append(text).append(strings[20][0]).toString();
                        text = new StringBuffer().append(text).append(getLevelValue(TILE_SOLID)).toString();
                        text = new StringBuffer().append(text).append(strings[20][1]).toString();
                        break;
                    }
                case 3:
                    {
                        text = new StringBuffer().append(text).append(strings[21][0]).toString();
                        text = new StringBuffer().append(text).append(getLevelValue(TILE_BLANK)).toString();
                        text = new StringBuffer().append(text).append(strings[21][1]).toString();
                        break;
                    }
                default:
            }
            layoutText(text, dialogLeft, dialogTop, dialogW, bottom, true, true, true, 256, false);
            runLoop();
            clearTexts();
            dialogOpen = false;
            // gameState is set to 10 while runLoop blocks, then restored to the state saved before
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
                // A cell's effect lasts frameDurations.length calls. Then both its counter and its
                // type go back to 0.
                if (cell[0] >= frameDurations.length) {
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
                spawnTimers[i] = GameUtil.randomRange(minDelay, maxDelay);
                switch(i) {
                    case 1:
                        newCol = GameUtil.randomRange(0, gridCols - 1);
                        newRow = GameUtil.randomRange(0, gridRows - 1);
                        break;
                    case 2:
                        newCol = GameUtil.randomRange(0, gridCols - 1);
                        newRow = 0;
                        break;
                    case 3:
                        newCol = 0;
                        newRow = GameUtil.randomRange(0, gridRows - 1);
                        break;
                    default:
                }
                // Only the type is overwritten; the cell's counter keeps its current value.
                gridCells[newRow][newCol][3] = i;
            }
        }
    }

    private final void updateSelection() {
        if (!active) {
            return;
        }
        // After a relayout the next touch starts a fresh placement instead of continuing a step.
        if (needsRelayout) {
            actionDone = false;
            flushQueuedMoves();
        }
        if (colorMode || gameState == 10 || loadingScreen) {
            return;
        }
        if (animating) {
            return;
        }
        int row = 0;
        int y = originY;
        while (row < rowCount2) {
            int col = 0;
            int x = originX;
            while (col < colCount) {
                if (cellFlags[row][col] != 0) {
                    if (isTouchInside(x, y, cellWidth5, cellHeight2)) {
                        if (!actionDone) {
                            tryPlaceCell(col, row);
                            cursorCol = col;
                            cursorRow = row;
                            actionDone = true;
                        } else if (cursorCol != col || cursorRow != row) {
                            // The step is the offset from the recorded cursor. A cursor at (2,3)
                            // and a touch at (3,3) give tryStep(1, 0).
                            tryStep(col - cursorCol, row - cursorRow);
                        }
                    }
                }
                col++;
                x += cellWidth5;
            }
            row++;
            y += cellHeight2;
        }
    }

    private static void decayCooldowns() {
        if (deltaTable == null) {
            return;
        }
        for (int i = deltaTable.length - 1; i >= 0; i--) {
            // The columns actionCode and deltaOffsetIdx are indexes shared by every row. A row
            // stays active while its actionCode entry is nonzero, and both entries are cleared
            // together when the count runs out.
            if (deltaTable[i][actionCode] != 0) {
                deltaTable[i][deltaOffsetIdx]--;
                if (deltaTable[i][deltaOffsetIdx] <= 0) {
                    deltaTable[i][deltaOffsetIdx] = 0;
                    deltaTable[i][actionCode] = 0;
                }
            }
        }
    }

    private static void layoutMenuItems(boolean rebuild) {
        Object placeholder = null;
        int[] heights = new int[menuItemCount];
        int padding = menuPadding;
        int minDim;
        int step;
        // Step is the smaller screen side divided by 64, at least 1. For example, 240 gives 3.
        if ((step = (minDim = screenWidth < screenHeight ? screenWidth : screenHeight) >> 6) < 1) {
            step = 1;
        }
        int half = iconWidth >> 1;
        int[][] saved = new int[menuItemCount][7];
        int k = menuItemCount - 1;
        // The loop first copies every item, last to first, into saved while k counts down. Only
        // when k passes 0 does the layout run, so saved holds each item's position from before
        // this call; the slide offsets below depend on that.
        while (true) {
            if (k < 0) {
                if (rebuild) {
                    // Starts at -half because each item adds a trailing half gap and the last one
                    // is not wanted. Example: iconWidth 20 (half 10), padding 4 and text width 30
                    // give items of 54, so two items total -10 + 64 + 64 = 118, which is 54 + 10 +
                    // 54.
                    menuViewHeight = -half;
                    for (int j = 0; j < menuItemCount; j++) {
                        String text;
                        int textW = measureText((text = new StringBuffer().append(menuItems2[j][2]).append("").toString()), 1, false);
                        menuItems2[j][6] = textW;
                        menuViewHeight += iconWidth + padding + textW + half;
                    }
                }
                int oldContent = menuContentHeight;
                menuContentHeight = -half;
                int pos = 0;
                for (int idx = 0; idx < menuItemCount; idx++) {
                    int[] item;
                    if ((item = menuItems2[idx])[1] > 0) {
                        item[3] = pos;
                        item[4] = 0;
                        heights[idx] = iconWidth + padding + item[6];
                        menuContentHeight += heights[idx] + half;
                        pos += heights[idx] + half;
                    } else {
                        // Hidden items (entry [1] <= 0) keep no position; their [4] drops by step
                        // on every call.
                        item[4] -= step;
                    }
                }
                // center the visible items within the full width
                int shift = menuViewHeight - menuContentHeight >> 1;
                for (int idx2 = 0; idx2 < menuItemCount; idx2++) {
                    if (menuItems2[idx2][1] > 0) {
                        menuItems2[idx2][3] += shift;
                    }
                }
                for (int idx2 = 0; idx2 < menuItemCount; idx2++) {
                    menuItems2[idx2][5] = GameUtil.approach(menuItems2[idx2][5], 3, 0);
                }
                if (oldContent != menuContentHeight && !rebuild) {
                    for (int idx2 = 0; idx2 < menuItemCount; idx2++) {
                        if (menuItems2[idx2][1] > 0) {
                            // Seeds [5] with the fixed-point distance from the old position to the
                            // new one. The item is drawn where it was and then eased to its new
                            // place as [5] goes toward 0. This only happens when the visible
                            // height changed and this is not a rebuild.
                            menuItems2[idx2][5] = GameUtil.toFixed(saved[idx2][3] - menuItems2[idx2][3]);
                        }
                    }
                    return;
                }
                break;
            }
            System.arraycopy(menuItems2[k], 0, saved[k], 0, 7);
            k--;
        }
    }

    private static void tickRegen() {
        if (fxFlagA == 0 && fxFlagB == 0) {
            if (iconImage2 != null) {
                // scrollOffsetY is fixed point; paint2 converts it with fromFixed. It only eases
                // back while both fx flags are 0.
                scrollOffsetY = GameUtil.approach(scrollOffsetY, 2, 0);
            }
            return;
        }
    }

    private final void showNextHint() {
        if (loadingScreen || animating || awaitingInput || busy) {
            return;
        }
        if (barLength <= 0) {
            return;
        }
        // cellCounts acts as a queue of barLength entries. The head becomes the current hint and
        // the rest shift down one place.
        currentHint = cellCounts[0];
        barLength--;
        for (int k = 0; k < barLength; k++) {
            cellCounts[k] = cellCounts[k + 1];
        }
        exitRequested = true;
        lastTickTime = 0L;
        byte previousState = gameState;
        gameState = 10;
        int dialogW = screenWidth < screenHeight ? screenWidth : screenHeight;
        int dialogLeft = screenWidth - dialogW >> 1;
        int bottom = bottomMargin;
        int dialogTop = screenHeight - bottom >> 1;
        // Hint n uses string group 19 + n, one line per entry.
        String text = new StringBuffer().append("\r\n").append(strings[19 + currentHint][0]).toString();
        for (int line = 1; line < strings[19 + currentHint].length; line++) {
            text = new StringBuffer().append(text).append("\r\n").toString();
            text = new StringBuffer().append(text).append(strings[19 + currentHint][line]).toString();
        }
        layoutText(text, dialogLeft, dialogTop, dialogW, bottom, true, true, true, 128, false);
        runLoop();
        clearTexts();
        exitRequested = false;
        gameState = previousState;
    }

    private final boolean showIntro() {
        boolean result = false;
        if (hintShown) {
            lastTickTime = 0L;
            gameState = 10;
            int dialogW = screenWidth < screenHeight ? screenWidth : screenHeight;
            int dialogLeft = screenWidth - dialogW >> 1;
            int bottom = bottomMargin;
            int dialogTop = screenHeight - bottom >> 1;
            String text = new StringBuffer().append("\r\n").append(strings[6][0]).toString();
            for (int line = 1; line < strings[6].length; line++) {
                text = new StringBuffer().append(text).append("\r\n").toString();
                text = new StringBuffer().append(text).append(strings[6][line]).toString();
            }
            pickDistinctRandoms();
            layoutText(text, dialogLeft, dialogTop, dialogW, bottom, true, true, true, 128, false);
            runLoop();
            clearTexts();
            // Unlike the other dialogs, this one does not restore the earlier state; it always
            // continues in state 2.
            gameState = 2;
            continueGame();
            // Clearing hintShown makes the intro show only once and lets the caller see a true
            // result just on that call.
            hintShown = false;
            result = true;
        }
        return result;
    }

    private final void updateJump() {
        byte paletteIdx = colorTheme;
        // The target is twice the theme font's height in fixed point. A 12-pixel font gives
        // toFixed(24).
        int targetJump = GameUtil.toFixed(fonts[paletteIdx].getHeight() << 1);
        // jumpState > 0 means rising to the target. When the target is reached, event 7 plays, the
        // jump holds for 20 calls, then falls back to 0 with jumpState -1. A state of 0 means
        // idle.
        if (jumpState > 0) {
            jumpProgress = GameUtil.approach(jumpProgress, 2, targetJump);
            if (jumpProgress == targetJump) {
                jumpCooldown = 20;
                jumpState = -1;
                playEvent(7);
            }
        } else if (jumpCooldown > 0) {
            jumpCooldown--;
        } else if (jumpState < 0) {
            jumpProgress = GameUtil.approach(jumpProgress, 2, 0);
            if (jumpProgress == 0) {
                jumpState = 0;
            }
        }
    }

    private static void decayShake() {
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

    // returns true once the spin has run its full number of turns
    private static boolean updateRotation(int deltaMs) {
        // A speedBase of 0 means there is no spin in progress, so this reports the spin as
        // finished.
        if (speedBase == 0) {
            return true;
        }
        int wrapped = 0;
        prepareRotation();
        int oldSpeedIndex = speedIndex;
        // Advance in degrees is spinRate * deltaMs / 1024, because multiplication binds tighter
        // than the shift. With spinRate 1024 and a 16 ms frame the advance is 16 degrees.
        speedIndex += spinRate * deltaMs >> 10;
        while (speedIndex >= 360) {
            speedIndex -= 360;
            wrapped = 1;
        }
        // Passing 180 also counts, so spinPhase grows about once per half turn. A frame that
        // crosses both 180 and 360 still counts only once.
        if (oldSpeedIndex <= 180 && speedIndex > 180) {
            wrapped = 1;
        }
        if (wrapped != 0) {
            if (spinPhase == 0) {
                int size;
                // The first count sets speedBase to the smaller screen side / 16, and each later
                // count halves it. For 240 that gives 15, 7, 3, 1, 0.
                speedBase = (size = screenWidth < screenHeight ? screenWidth : screenHeight) >> 4;
                if (speedBase < 1) {
                    speedBase = 1;
                }
            } else {
                // Halving can reach 0 before spinDuration counts. The next call then returns true
                // at the first check.
                speedBase >>= 1;
            }
            spinPhase++;
        }
        if (spinPhase >= spinDuration) {
            speedBase = 0;
            dialogX = 0;
            dialogY = 0;
        }
        if (spinPhase >= spinDuration) {
            return true;
        }
        return false;
    }

    private static void decayAngles() {
        if (spinPhase < 1) {
            return;
        }
        // Runs only once a spin has counted at least once. The first cursorDelay angles drop by 1
        // per call with no lower bound, so rotationAngles must be at least cursorDelay long.
        for (int i = 0; i < cursorDelay; i++) {
            rotationAngles[i]--;
        }
    }

    private final boolean updateAttacks(boolean skipCollisions) {
        if (introDone2) {
            return false;
        }
        if (!skipCollisions) {
            checkCollisions();
        }
        boolean moved = false;
        int[] movedCount = new int[colCount];
        for (int col = 0; col < colCount; col++) {
            int offset = 0;
            // Each column is scanned bottom-up. Once a cell has moved, every later row, moved or
            // empty, adds failCount. Example with failCount 10 and, from the bottom, moved, empty,
            // moved: the offsets are 0 and 20.
            for (int row = rowCount2 - 1; row >= 0; row--) {
                if (cellFlags[row][col] == 0) {
                    if (offset > 0) {
                        offset += failCount;
                    }
                } else {
                    int id = cellIds[row][col];
                    // Entry [7] > 0 means the cell is still playing its explosion frames, so it
                    // stays put until that ends.
                    if (cellData[id][0] == 0 && cellData[id][7] <= 0) {
                        // A TILE_BLANK cell moves only when isLastInColumn allows it; otherwise it
                        // is passed to updateCell.
                        if (cellData[id][1] != TILE_BLANK || isLastInColumn(col, row)) {
                            movedCount[col]++;
                            moved = true;
                            animating = true;
                            moveCell(col, row, offset);
                            offset += failCount;
                        } else {
                            updateCell(col, row);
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
        for (int i = 0; i < rowCount2; i++) {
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
            int bottom = bottomMargin;
            int dialogTop = screenHeight - bottom >> 1;
            String text = strings[16][0];
            for (int line = 1; line < strings[16].length; line++) {
                text = new StringBuffer().append(text).append("\r\n").toString();
                text = new StringBuffer().append(text).append(strings[16][line]).toString();
            }
            layoutText(text, dialogLeft, dialogTop, dialogW, bottom, true, true, true, 128, false);
            runLoop();
            clearTexts();
            overlayImage = null;
            gameState = 2;
            // The end message shows once. It also drops the overlay and marks save data as
            // present.
            hasSaveData = true;
            hasMessage = false;
        }
    }

    private final void updateInput() {
        if (loadingScreen) {
            return;
        }
        if (busy && !endingReady) {
            return;
        }
        // prepareLevelStart runs even while cells are animating. The win/lose check below waits
        // until animation ends and dirty is clear.
        if (dirty) {
            prepareLevelStart();
        }
        if (animating) {
            return;
        }
        if (!dirty && checkWinLose()) {
            if (canEnd) {
                // Setting dirty first makes the ending start only once; later calls skip the
                // check.
                dirty = true;
                beginEnding();
                return;
            }
            if (canContinue()) {
                continueGame();
            }
        }
    }

    private static void updateTimer() {
        if (loadingScreen) {
            return;
        }
        long delta;
        long now;
        // The first call after a reset only records the clock. Later calls take the real elapsed
        // time off the countdown, which stops at 0.
        if (lastTickTime == 0L) {
            delta = 0L;
            lastTickTime = System.currentTimeMillis();
        } else {
            delta = (now = System.currentTimeMillis()) - lastTickTime;
            lastTickTime += delta;
        }
        elapsedMs -= delta;
        if (elapsedMs < 0L) {
            elapsedMs = 0L;
        }
    }

    private static void updateAnimations() {
        busy = false;
        endingReady = false;
        int maxDelay = 0;
        for (int i = 0; i < rowCount2; i++) {
            for (int j = 0; j < colCount; j++) {
                int id = cellIds[i][j];
                int[] cell;
                // Entry [7] is the 1-based explosion frame and 0 means idle. busy reports whether
                // any cell was still animating at the start of this pass.
                if ((cell = cellData[id])[7] > 0) {
                    busy = true;
                    if (cell[9] <= fixedBlockCount) {
                        // maxDelay is the largest number of frames any cell has left. For example,
                        // frameCountSmall 5 with [7] at 3 leaves 3.
                        if (explosionImages != null && explosionImages[cell[9]] != null && maxDelay < frameCountSmall - (cell[7] - 1)) {
                            maxDelay = frameCountSmall - (cell[7] - 1);
                        }
                    } else if (expBlockImages != null && expBlockImages[cell[9]] != null && maxDelay < maxFrameCount - (cell[7] - 1)) {
                        maxDelay = maxFrameCount - (cell[7] - 1);
                    }
                    // Entry [8] is a sub-counter, so the frame advances only every second call.
                    if (cell[8] < 1) {
                        cell[8]++;
                    } else {
                        cell[8] = 0;
                        cell[7]++;
                        if (cell[9] <= fixedBlockCount) {
                            if (explosionImages != null && explosionImages[cell[9]] != null) {
                                if (cell[7] >= frameCountSmall + 1) {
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
                            if (cell[7] >= maxFrameCount + 1) {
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
        if (dirty && maxDelay <= 0) {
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

    private final void setup(byte[][] table, String[] names, int contentXIn, int mapYIn, int mapWidthIn, int mapCellsIn, int itemHeightIn, int cellSizeIn, boolean lockedIn) {
        clearMedia();
        pendingAction = 0;
        actionTable = table;
        mapNames = names;
        contentX = contentXIn;
        mapY = mapYIn;
        mapYStart = mapYIn;
        mapWidth = mapWidthIn;
        // contentPad is half of mapWidth.
        contentPad = mapWidthIn >> 1;
        mapCellCount = mapCellsIn;
        itemHeight2 = itemHeightIn;
        cellSize = cellSizeIn;
        actionIndex = 0;
        // actionTable needs a row 0 with at least four entries, because the selected item starts
        // at that row's entry [3].
        actionCol = actionTable[actionIndex][3];
        actionLocked = lockedIn;
        layoutMenu();
    }

    private final void release() {
        mapCellCount = 0;
        mapWidth = 0;
        actionTable = null;
        mapNames = null;
        titleImage = null;
        cellIcons = null;
        backgroundImage2 = null;
    }

    private final void paint2(Graphics graphics) {
        if (actionTable == null) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (actionLocked) {
            if (pressed) {
                fillRectClipped(graphics, 0, 0, screenWidth, screenHeight, 6385100, 128);
            }
            if (isBackAvailable()) {
                paintOptionGrid(graphics);
                paintSoftKeys(graphics, 0, 2);
                return;
            } else {
                int clipX = 0;
                int clipY = 0;
                int clipW = 0;
                int clipH = 0;
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        } else {
            drawBackground(graphics);
            if (iconImage2 != null) {
                int iconHeight = iconImage2.getHeight();
                // The icon is centred in the bottom band, or raised just enough to show fully when
                // it is taller than the band. Anchor 3 centres it both ways.
                int iconY = bandHeight > iconHeight ? screenHeight - (bandHeight >> 1) : screenHeight - (iconHeight >> 1);
                graphics.drawImage(iconImage2, screenWidth >> 1, iconY + GameUtil.fromFixed(scrollOffsetY), 3);
            }
            if (isForwardAvailable()) {
                drawItemGrid(graphics);
                paintSoftKeys(graphics, 0, 2);
                return;
            }
            drawBanner(graphics, screenWidth >> 1, mapY >> 1, 3);
        }
        int rowHeight = itemHeight2 + cellSize;
        int rowY = mapY;
        if (isTerminalState()) {
            drawItemLabels(graphics, rowY);
            rowY = mapY + headerHeight + cellSize;
        }
        if (hasMore) {
            if (isTouchDragging(0, 0, screenWidth, rowY)) {
                pendingAction = 50;
            }
            if (isTouchInside(0, rowY, screenWidth, menuTop)) {
                if (scrollDelta2 == 0) {
                    // On the first drag frame the touched row becomes the selection. With rowY 50,
                    // rowHeight 30, a touch at 115 and actionRow 2, that gives row 4.
                    actionCol = (byte)(actionRow + (dragEndY - rowY) / rowHeight);
                }
                scrollDelta2 = dragStartY - dragEndY;
                // The drag is limited so the list cannot be pulled past its first or last item.
                int maxOffset = actionRow * rowHeight + rowHeight - cellSize;
                int minOffset = (actionTable[actionIndex][2] - actionRow) * rowHeight + rowHeight - cellSize - cellSize;
                if (scrollDelta2 > maxOffset) {
                    scrollDelta2 = maxOffset;
                }
                if (scrollDelta2 < -minOffset + menuTop) {
                    scrollDelta2 = -minOffset + menuTop;
                }
            } else {
                if (scrollDelta2 != 0) {
                    // Integer division drops part rows on release. A drag of -65 with rowHeight 30
                    // moves actionRow by 2, and the result is kept within 0 and count -
                    // actionSpan.
                    actionRow = (byte)(actionRow + -scrollDelta2 / rowHeight);
                    if (actionRow < 0) {
                        actionRow = 0;
                    }
                    if (actionRow > actionTable[actionIndex][2] - actionSpan) {
                        actionRow = (byte)(actionTable[actionIndex][2] - actionSpan);
                    }
                }
                scrollDelta2 = 0;
            }
        } else {
            scrollDelta2 = 0;
        }
        byte spanCopy = actionSpan;
        byte firstRow = actionRow;
        if (hasMore) {
            paintBorderLines(graphics, 0, contentX + contentPad, rowY - 2, scrollMaxX, scrollMaxY, true, layoutA);
        }
        // Clipping to the list band keeps scrolled rows from painting over the header and the
        // lower border.
        graphics.setClip(0, rowY - 1, screenWidth, menuTop + 2);
        if (scrollDelta2 == 0) {
            int drawn = 0;
            while (drawn < spanCopy) {
                drawMenuItem(graphics, contentX, rowY, mapWidth, firstRow, firstRow == actionCol);
                drawn++;
                firstRow++;
                rowY += rowHeight;
            }
        } else {
            // While dragging, the whole list is drawn from item 0, shifted by the drag, until the
            // band or the list ends.
            int startY = rowY + scrollDelta2 - actionRow * rowHeight;
            byte index = 0;
            while (startY < mapY + menuTop && index < actionTable[actionIndex][2]) {
                drawMenuItem(graphics, contentX, startY, mapWidth, index, index == actionCol);
                index++;
                startY += rowHeight;
            }
            // rowY is moved past the full band so the lower border lands in the same place as when
            // idle.
            rowY += menuTop + cellSize;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int bottomY = rowY - cellSize;
        if (hasMore) {
            paintBorderLines(graphics, 1, contentX + contentPad, bottomY + 2, scrollMaxX, scrollMaxY, true, layoutA);
            if (isTouchDragging(0, bottomY, screenWidth, screenHeight - bottomY)) {
                pendingAction = 56;
            }
        }
        Graphics target;
        int sx;
        int sy;
        if (actionLocked) {
            target = graphics;
            sx = 0;
            sy = 2;
        } else {
            target = graphics;
            sx = 0;
            if (actionIndex == 0) {
                sy = 4;
            } else {
                sy = 2;
            }
        }
        paintSoftKeys(target, sx, sy);
    }
}
