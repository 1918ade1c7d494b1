import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Gameplay screen containing menus, logic, and rendering.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    /** Block type that carries a bonus value. */
    public static final int TILE_BONUS;
    /** Block type that clears one block type from the board when used. */
    public static final int TILE_GOAL;
    /** Height of a board cell. */
    public static int cellHeight;
    /** Width of a board cell. */
    public static int cellWidth;
    public static int level;
    /** Whether touch coordinates are shifted by the drag offset. */
    public static boolean touchOffsetEnabled;
    public static boolean soundEnabled;
    /** Font used for menu items. */
    public static byte boldFontIndex;
    public static byte menuFont;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    /** Zero where the board has no cell. */
    public static int[][] boardMask;
    /** Index into cellData for each row and column. */
    public static int[][] cellIds;
    public static int rowCount;
    public static int colCount;
    /** Left edge of the board. */
    public static int boardX;
    /** Top edge of the board. */
    public static int boardY;
    public static boolean paused;
    public static boolean gameOver;
    public static boolean firstRun = true;
    /** Spawn probability weights for block types. */
    public static int[] spawnWeights;
    public static final int[] TYPE_COLORS;
    public static int spareCellCount;
    /** Number of values stored per cell. */
    public static int cellFieldCount;
    /** Number of block types that may spawn. */
    public static int blockCount;
    public static final int LEVEL_COUNT;
    public static int menuIndex;
    /** Fixed block type boundary. */
    public static int fixedBlockCount;
    public static int menuOffset;
    /** Whether the screen is currently touched. */
    public static boolean touchPressed;
    public static Image[] effectImages;
    /** Enable cheat keys for testing. */
    public static boolean cheatEnabled;
    public static boolean actionDone;
    public static boolean keyInputActive;
    public static boolean reportVisible;
    public static boolean loading;
    /** Whether the menu has more items than fit on screen. */
    public static boolean hasMore;
    public static boolean bonusActive;
    /** Whether the game is in edit mode. */
    public static boolean editMode;
    /** KVM heap usage indicator. */
    private boolean smallHeap;
    private boolean smallHeapActive;
    /** Board cell data storage. */
    public static int[][] cellData;
    /** Block images. */
    public static Image[] blockImages;
    /** Current frame counter used for animation timing. */
    public static int frameCounter;
    /** Block types that may be picked. */
    public static int[] blockTypes;
    public static int[][] spareCells;
    public static int levelScore;
    public static int levelMoves;
    public static int levelTime;
    public static int comboCount;
    /** Value stored in newly created bonus blocks. */
    public static int bonusValue;
    public static int bonusCount;
    public static int targetScore;
    public static int movesLeft;
    public static int[] typeCounts;
    public static Image boardImage;
    public static int boardWidth;
    public static int boardHeight;
    /** Horizontal padding around menu item text. */
    public static int textPadding;
    /** Explosion images. */
    public static Image[] explosionImages;
    /** Loaded fonts storage. */
    public static TextFont[] fonts;
    private static int screenHeight;
    private int heapIter;
    public static int footerHeight;
    public static boolean muteSpecialSound;
    /** Pending action code. */
    public static int pendingAction;
    /** Last entered cheat keys. */
    public static int[] keyHistory;
    /** Keycodes for cheat input. */
    public int[] keyCodes;
    public static int soundCount;
    public static int memoryIter;
    public static boolean[] unlocked;
    public static int pageCount;
    public static boolean fullReload;
    public static Image overlayImage;
    public static boolean hidden;
    public static int[] requiredStars;
    public static boolean touchCancelled;
    public static Image backgroundImage;
    public static byte gameState;
    public static boolean touchInit;
    public static boolean touchActive;
    public static boolean touchReleased;
    public static Image[] menuImages;
    public static boolean tapPending;
    public static int speed;
    public static int speedAngle;
    public static int speedMode;
    public static int offsetX;
    public static int offsetY;
    public static int starCount;
    public static int panelWidth;
    /** Vertical scroll applied to touch coordinates. */
    public static int scrollOffset;
    public static Image arrowImage;
    public static Image arrowImageActive;
    public static int[] cellMarks;
    public static boolean musicActive;
    public static int startupStage;
    /** Shared text buffers used across the game. */
    public static String[][] strings;
    public static long touchDownTime;
    public static long touchUpTime;
    /**
     * isSamsungCorby treats a negative value as not yet tested and then stores 0 or 1.
     */
    public int samsungFlag;
    public static int dragOffsetX;
    public static int dragOffsetY;
    /**
     * checkAlphaSupport treats a negative value as not yet tested and then stores 0 or 1.
     */
    public int alphaSupport;
    public static boolean needRedraw;
    public static boolean pendingBack;
    public static boolean actionPending;
    public static boolean pendingQuit;
    public static boolean feedbackEnabled;
    /** Menu action lookup table. */
    public static byte[][] actionTable;
    public static int menuTop;
    /** First visible menu item. */
    public static byte menuScroll;
    public static int menuAreaHeight;
    public static byte currentMenu;
    public static byte selectedItem;
    public static byte visibleItems;
    public static byte itemCounter;
    public static int itemSpacing;
    public static int itemHeight;
    public static String[] menuTexts;
    public static int maxItemWidth;
    public static int contentPad;
    public static int contentX;
    public static int menuY;
    public static int menuAreaTop;
    private static int screenWidth;
    private static int gridSize;
    public static int touchX;
    public static int touchDownX;
    public static int touchY;
    public static int touchDownY;

    private void resetLevel() {
        // The quick path is used only after logSmallHeap has run and no full reload is requested.
        boolean quickLoad = smallHeapActive && !fullReload;

        // These image fields are dropped before loadGraphics runs.
        backgroundImage = null;
        overlayImage = null;
        menuImages = null;
        arrowImageActive = null;
        arrowImage = null;
        clearMedia();

        loading = true;
        gameState = 5;

        // The step count must match the addProgress calls: 2 on the quick path, 9 on the full
        // path.
        startLoading(quickLoad ? 2 : 9, 0, screenHeight - 2, screenWidth, 2, strings[0][6]);

        addProgress(1);
        loadGraphics(false);

        if (!quickLoad) {
            addProgress(1);
            loadKeyButtons();
            addProgress(1);

            initMenuLayout();
            addProgress(1);

            loadMenu(true, true);
            addProgress(1);

            loadRecords();
            addProgress(1);

            preloadSprites(6, false);
            addProgress(1);

            loadCursorFrames(1);
            addProgress(1);

            loadIconSet(1);
        }

        addProgress(1);
        clearKeys();

        loading = false;
        gameState = 6;

        panelWidth = screenWidth;
        starCount = totalStars();

        // Page i unlocks once the total stars reach requiredStars[i], so requiredStars needs
        // pageCount entries.
        unlocked = new boolean[pageCount];
        for (int i = 0; i < pageCount; ++i) {
            unlocked[i] = starCount >= requiredStars[i];
        }

        showTimeMessage();
    }

    private final void showReport() {
        String text;
        // The state is saved and restored around the blocking wait, so the report returns to
        // whatever screen opened it.
        byte savedState = gameState;
        reportVisible = true;
        gameState = 10;

        final int width = screenWidth - 0;
        final int height = screenHeight >> 1;
        final int x = 0;
        // The box is half the screen high and centred. With screenHeight 320, height is 160 and y
        // is 80.
        final int y = screenHeight - height >> 1;

        text = "";
        for (int i = 0, size = strings[8].length; i < size; i++) {
            final String separator = (i == 0) ? "" : "\r\n";
            text += separator + strings[8][i];
        }

        layoutText(text, x, y, width, height, false, true, false, 0x80, false);
        waitForInput();

        clearTexts();
        gameState = savedState;
        reportVisible = false;
    }

    private static void setBlockFrame(int[] cell, int frame) {
        if (blockImages == null) {
            return;
        }
        // The frame is stored only once block images exist, so field 10 stays 0 before that;
        // moveCell relies on this.
        cell[10] = frame;
    }

    private final void initCell(int x, int y, int type, int[] cell) {
        cell[0] = type;
        // Fields 2 and 3 hold the cell centre. With boardX 10, cellWidth 20 and x 2, that gives 10
        // + 10 + 40 = 60.
        cell[2] = boardX + (cellWidth >> 1) + x * cellWidth;
        cell[3] = boardY + (cellHeight >> 1) + y * cellWidth;
        setBlockFrame(cell, frameCounter + 1);
        if (type == TILE_BONUS) {
            cell[12] = bonusValue;
        }
        if (type == TILE_GOAL) {
            setHint(0);
            if (!muteSpecialSound) {
                playEvent(8);
            }
        }
    }

    private final void updateCell(int x, int y) {
        // The cell stores are allocated on first use, sized from colCount, rowCount and
        // cellFieldCount at that moment.
        if (cellData == null) {
            cellData = new int[colCount * rowCount][cellFieldCount];
            spareCells = new int[spareCellCount][cellFieldCount];
        }
        if (cellMarks == null) {
            cellMarks = new int[colCount * rowCount];
        }
        // Advances the random sequence; the value itself is not used.
        GameUtil.random(0, blockTypes.length - 1);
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
        switch (boardMask[y][x]) {
            case 0:
                return;
            default:
                initCell(x, y, type, cell);
                return;
        }
    }

    private static void setCellType(final int x, final int y, int typeIndex) {
        // State 5 is the loading state set by resetLevel. No effect is queued while loading or in
        // edit mode.
        if (gameState != 5 && !editMode) {
            // A fixed type whose explosion image is not loaded falls back to type 5.
            if (typeIndex <= fixedBlockCount && explosionImages != null && explosionImages[typeIndex] == null) {
                typeIndex = 5;
            }

            int cellId = cellIds[y][x];

            cellData[cellId][9] = typeIndex;
            cellData[cellId][7] = 1;
            cellData[cellId][8] = -1;
        }
    }

    private final void logSmallHeap() {
        if (!smallHeap) {
            return;
        }

        // Makes the next resetLevel take the quick path unless fullReload is set.
        smallHeapActive = true;
        heapIter = memoryIter;
        System.out.println("small_heap iter=" + heapIter);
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

    private static void updateSpeed() {
        // The product is shifted down 16 bits, so a table entry of 65536 yields exactly speed.
        int sin = speed * GameUtil.sinTable[speedAngle] >> 16;

        switch (speedMode) {
            case 0:
            case 1:
                offsetX = 0;
                offsetY = sin;
                return;
            case 2:
            case 3:
                offsetX = sin;
                offsetY = 0;
                break;
            // Other modes leave offsetX and offsetY as they were.
            default:
                break;
        }
    }

    private static void applySoundSetting(int settingIndex) {
        Assets.soundSetting = settingIndex;
        Assets.applySetting();
    }

    // Pulls the nearest block above the cell down into it, or spawns a new block
    // when nothing is left above. fallThroughIndex is stored as the fall delay.
    private final void moveCell(final int x, final int y, final int fallThroughIndex) {
        int adjCellId = 0;
        int startX = x;
        int endY = y;
        boolean swapDone = false;

        // Walks up the column from the row above y until it finds a block with a type above 0.
        while (!swapDone) {
            // Nothing left above, so a new block is spawned. endY is then -1, so the offset below
            // is y + 1 cells, and the new block starts above the board.
            if (--endY < 0) {
                updateCell(x, y);
                adjCellId = cellIds[y][x];
                swapDone = true;
                continue;
            }

            adjCellId = cellIds[y][x];

            int prevCellId = cellIds[endY][startX];

            if (cellData[prevCellId][0] > 0) {
                // Copy and clear old cell (replace)
                swapDone = true;

                System.arraycopy(cellData[prevCellId], 0, cellData[adjCellId], 0, cellData[adjCellId].length);
                // The copied position is moved down to the target cell. startX always equals x
                // here, so the horizontal terms are zero.
                cellData[adjCellId][3] += cellHeight * (y - endY);
                cellData[adjCellId][2] += cellWidth * (x - startX);

                // The source cell is cleared so the block is not counted twice.
                for (int i = cellFieldCount - 1; i >= 0; i--) {
                    cellData[prevCellId][i] = 0;
                }
            }
        }

        if (gameState != 5 && !editMode) {
            // Now setup a move down the screen
            cellData[adjCellId][4] -= GameUtil.toFixed(cellWidth * (x - startX));
            // The vertical offset is applied only when field 10 is 0 or no block images are
            // loaded.
            if (cellData[adjCellId][10] == 0 || blockImages == null) {
                cellData[adjCellId][5] -= GameUtil.toFixed(cellHeight * (y - endY));
            }
            cellData[adjCellId][6] = fallThroughIndex;
        }
    }

    public final void showNotify() {
        hidden = false;
        // Only stage 1 moves on when the screen is shown. Errors from startThread are ignored.
        if (startupStage == 1) {
            startupStage++;
        }
        try {
            startThread();
        } catch (Exception e1) {}
    }

    /**
     * Swaps every occupied cell with another random occupied cell.
     * Screen positions stay with the cells, so the swapped blocks slide into place.
     */
    private static void shuffleCells() {
        final int max = colCount * rowCount;

        final int[] tmp = new int[cellFieldCount];
        // Needs at least two occupied cells. Otherwise the search for a partner never ends.
        for (int i = 0; i < max; i++) {
            final int[] srcCell;
            if ((srcCell = cellData[i])[0] == 0) {
                continue;
            }

            int delta = GameUtil.random(0, max - 1);
            while (delta == i || cellData[delta][0] == 0) {
                delta++;
                if (delta >= max) {
                    delta = 0;
                }
            }

            final int[] tmp2 = tmp;
            System.arraycopy(srcCell, 0, tmp2, 0, cellFieldCount);
            System.arraycopy(cellData[delta], 0, srcCell, 0, cellFieldCount);
            System.arraycopy(tmp2, 0, cellData[delta], 0, cellFieldCount);

            // Positions 2 and 3 are swapped back, so each cell keeps its screen spot while its
            // contents change.
            tmp2[2] = srcCell[2];
            srcCell[2] = cellData[delta][2];
            cellData[delta][2] = tmp2[2];

            tmp2[3] = srcCell[3];
            srcCell[3] = cellData[delta][3];
            cellData[delta][3] = tmp2[3];

            // Each block gets an offset pointing back to where it was drawn before, so it slides
            // across. Both offsets are equal and opposite.
            srcCell[4] = GameUtil.toFixed(cellData[delta][2] - srcCell[2]);
            srcCell[5] = GameUtil.toFixed(cellData[delta][3] - srcCell[3]);
            cellData[delta][4] = GameUtil.toFixed(srcCell[2] - cellData[delta][2]);
            cellData[delta][5] = GameUtil.toFixed(srcCell[3] - cellData[delta][3]);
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
        int val = tmp.length;
        for (int i = 0; i < val - 1; i++) {
            int temp = tmp[i];
            final int delta = GameUtil.random(i + 1, val - 1);
            tmp[i] = tmp[delta];
            tmp[delta] = temp;
        }

        return tmp;
    }

    private void triggerSound(final int soundId) {
        // Ids at or above soundCount are ignored.
        if (soundId >= soundCount) {
            return;
        }

        playSound(soundId, false);
    }

    private static void startSound() {
        Assets.startAll();
    }

    private static void stopSounds() {
        Assets.stopAll();
    }

    public final void playEvent(int inEvent) {
        // No sound plays while a bonus is active.
        if (bonusActive) {
            return;
        }

        boolean reset = false;
        // Event 0 stops all sounds first, but only while the current sound is 0.
        if (Assets.currentSound == 0) {
            if (inEvent == 0) {
                reset = true;
            }
        }

        if (reset) {
            stopSounds();
        }

        triggerSound(inEvent);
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
                fillTranslucent(g, 0, 0, 1, 1, 0, 127);
                int[] rgb = new int[1];
                image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
                int blue = rgb[0] & 0xFF;
                // The accepted blue range 96 to 160 brackets the expected value near 127.
                if ((blue > 96) && (blue < 160)) {
                    alphaSupport = 1;
                }

                // Blending must also be backed by more than two alpha levels on the display.
                if ((alphaSupport > 0) && (Display.getDisplay(NET_Lizard.midlet).numAlphaLevels() > 2)) {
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
     * The stored touch point is the raw y plus scrollOffset, shifted by the drag offset when that
     * is enabled.
     */
    private static final void handleTouch(final int x, final int y, boolean pressed,
            final boolean released, final boolean dragged) {
        if (pressed || dragged) {
            // The first event of a touch counts as a press.
            if (!touchInit) {
                pressed = true;
            }

            touchInit = true;

            touchX = x;
            touchY = y + scrollOffset;

            if (touchOffsetEnabled) {
                touchX -= dragOffsetX;
                touchY -= dragOffsetY;
            }

            // Keep the touch point inside the screen by adjusting the scroll.
            if (touchY < 0) {
                scrollOffset += -touchY;
                touchY = y + scrollOffset;
            }

            keyInputActive = false;

            try {
                int bottomY;
                // Below the last row, the scroll shrinks by the overshoot. The press point is
                // recorded only after both clamps, so it uses the same coordinates as later moves.
                if ((bottomY = screenHeight - 1) > 0 && touchY > bottomY) {
                    scrollOffset -= touchY - bottomY;
                    touchY = y + scrollOffset;
                }
            } catch (Exception e1) {}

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
        final int blockWi = gridSize;
        final int blockHi = screenHeight >> 2;
        boolean found = false;
        int y = 0;
        int n = 0;
        int cy = 0;
        while (cy < 4) {
            int x = 0;
            // Keys are numbered row by row, 0 to 11, so keyCodes needs 12 entries. A touch in the
            // first column of the second row is key 3.
            for (int nx = 0; nx < 0x03; nx++) {
                if (isTouchDragging(x, y, blockWi, blockHi)) {
                    // The history shifts left and the newest key goes last.
                    for (int i = 0; i < keyHistory.length - 1; i++) {
                        keyHistory[i] = keyHistory[i + 1];
                    }
                    keyHistory[keyHistory.length - 1] = keyCodes[n];
                    found = true;
                    System.out.println("cheat_key=" + keyCodes[n]);
                }
                x += blockWi;
                n++;
            }
            y += blockHi;
            cy++;
        }

        if (found && checkCheatCode()) {
            pendingAction = 53;
        }
    }

    private void tryPlaceCell(final int x, final int y) {
        if (actionDone) {
            return;
        }
        int cellId = cellIds[y][x];
        if (isNeighborOf(x, y, cellData[cellId][0])) {
            if (tryPlace(x, y)) {
                actionDone = true;
            }
        } else if (cellData[cellId][0] == TILE_GOAL) {
            // Pick a random block type that is still on the board.
            int type;
            // The scan starts after a random index and wraps around. Only types below
            // fixedBlockCount can match, so at least one such type must be on the board or the
            // loop never ends.
            int iter = GameUtil.random(0, blockTypes.length - 1);
            boolean missing;
            do {
                iter++;
                if (iter >= blockTypes.length) {
                    iter = 0;
                }
                type = blockTypes[iter];
                missing = true;

                if (type < fixedBlockCount) {
                    for (int row = 0; row < rowCount; row++) {
                        for (int col = 0; col < colCount; col++) {
                            int otherId = cellIds[row][col];
                            if (cellData[otherId][0] == type) {
                                missing = false;
                            }
                        }
                    }
                }
            } while (missing);
            clearType(type);
            releaseTile(x, y);
            playEvent(4);
        }
    }

    private void processPending() {
        // On the matched device the method returns before clearing, so the pending flags stay set.
        if (isSamsungCorby()) {
            return;
        }

        if (actionPending || (pendingBack || needRedraw) || pendingQuit) {
            // Pulse length is 36 by default, 77 for a redraw and 130 for a quit; quit wins because
            // it is checked last.
            int lDelay = 36;

            if (needRedraw) {
                lDelay = 77;
            }
            if (pendingQuit) {
                lDelay = 130;
            }

            if (feedbackEnabled) {
                try {
                    Assets.pulse(lDelay);
                } catch (Exception e) {}
            }

            // Flags are cleared even when feedback is off.
            pendingQuit = false;
            needRedraw = false;
            pendingBack = false;
            actionPending = false;
        }
    }

    private static void stopFeedback() {
        if (feedbackEnabled) {
            Assets.stopPulse();
        }
    }

    private final void layoutMenu() {
        itemCounter = 0;
        menuScroll = 0;

        // Starting at minus itemSpacing means n items take n heights plus n - 1 gaps. With height
        // 20, spacing 4 and an area of 100, four items fit and end at y = 92.
        int y = -itemSpacing;
        int dy = itemHeight + itemSpacing;

        final byte maxSpan = actionTable[currentMenu][2];
        int maxY = menuAreaHeight;
        int count = 0;

        // Count how many items fit into the menu area.
        while (((y + dy) <= maxY) && (count < maxSpan)) {
            count++;
            y += dy;
            itemCounter++;
        }

        visibleItems = itemCounter;

        // The subtraction binds before the shift, so the leftover space is halved. In the example,
        // menuY is menuAreaTop + 4.
        menuY = menuAreaTop + (maxY - y >> 1);
        menuTop = y;

        if (isTerminalState()) {
            menuY = screenHeight - (menuTop + footerHeight) >> 1;
        } else {
            footerHeight = 0;
        }

        if (isForwardAvailable()) {
            layoutPages(maxSpan);
        }

        // Scrolls just enough to show the selected item last. With item 5 selected and 4 visible,
        // items 2 to 5 are shown.
        if (selectedItem >= visibleItems) {
            menuScroll = (byte) ((selectedItem - visibleItems) + 1);
        }

        if (maxSpan > visibleItems) {
            hasMore = true;
        } else {
            hasMore = false;
        }
    }

    private static void drawMenuItem(Graphics g, int x, int y, int width, byte span, boolean selected) {
        byte index;
        index = getMenuAction(span);
        int font = findLastLoadedIndex((int) boldFontIndex);
        int dx = textPadding;
        int maxW = maxItemWidth;

        // The button is the text width plus padding on both sides, capped at maxItemWidth.
        dx <<= 1;
        dx += fonts[font].stringWidth(menuTexts[index]);
        if (dx > maxW) {
            dx = maxW;
        }

        int dy = itemHeight;
        int i;
        i = font;
        drawButton(g, contentX + contentPad, y + (itemHeight >> 1), dx, dy, selected);

        if (index >= 0) {
            GameUtil.drawText(g, fonts[i], menuTexts[index],
                screenWidth - dx >> 1, y, dx, itemHeight,
                selected, contentX + contentPad,
                    y + (itemHeight >> 1), 3);
        }

        if (isTapGesture(x, y, width, itemHeight)) {
            selectedItem = span;

            if (isLeafState(selectedItem)) {
                // For a leaf item, a tap left of the content edge chooses action 52 while music is
                // active; otherwise action 54 is used.
                if (touchDownX >= (contentX + contentPad)) {
                    pendingAction = 54;
                    needRedraw = true;
                } else {
                    if (musicActive) {
                        pendingAction = 52;
                    } else {
                        pendingAction = 54;
                    }
                    needRedraw = true;
                }
            } else {
                pendingAction = 53;
                needRedraw = true;
            }
        }
    }

    private static byte getMenuAction(final byte span) {
        // Item action ids start at column 4 of the menu row. An id outside the table is returned
        // negated.
        byte x = actionTable[currentMenu][span + 0x04];
        int y = -1;
        if (actionTable.length <= x) {
            return (byte) (-x);
        }
        // The target row's column 0 selects the lookup. Kind 0 gives -1, kinds 1 and 3 give column
        // 1, and kind 2 gives the entry at column 4 plus column 2.
        switch (actionTable[x][0]) {
            case 0:
                break;
            case 1:
                y = actionTable[x][1];
                break;
            case 2:
                y = actionTable[x][actionTable[x][2] + 0x04];
                break;
            case 3:
                y = actionTable[x][1];
                break;
        }
        return (byte) y;
    }
}
