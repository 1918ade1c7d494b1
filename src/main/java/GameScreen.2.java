import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    public static final int TILE_CAPTURED;
    public static final int TILE_SOLID;
    public static final int TILE_WILDCARD;
    public static int cellHeight;
    public static int cellWidth;
    public static int cellSpacing;
    public static boolean allUnlocked;
    public static boolean debugLog;
    public static boolean firstLaunch;
    public static boolean repaintPending;
    public static byte difficulty;
    public static byte fontIndex;
    public static byte skinIndex;
    public static int targetScore;
    public static int moveLimit;
    public static int levelTime;
    public static int timeLimit;
    public static int goalType;
    /**
     * A nonzero cellMask entry marks a cell that exists on the board. cellTiles holds the index
     * into tiles for each cell.
     */
    public static int[][] cellMask;
    public static int[][] cellTiles;
    public static int rowCount;
    public static int columnCount;
    public static int boardMargin;
    public static int boardX;
    public static int boardY;
    public static byte popupStyleIndex;
    public static byte popupColorIndex;
    public static byte popupValueIndex;
    public static byte popupXIndex;
    public static byte popupYIndex;
    public static boolean menuActive;
    public static boolean pointerSupported;
    public static boolean recordsEnabled;
    public static final int[] SPRITE_PATH;
    public static final int[] ENCODED_NAME;
    public static final int[] SPRITE_EXT;
    public static int menuOffset;
    public static int pageSize;
    public static int pendingCount;
    public static int maxColor;
    public static int pathLength;
    public static int popupFieldCount;
    public static int[] pendingIds;
    public static boolean gameFrozen;
    public static boolean recordSaved;
    public static boolean cheatsAllowed;
    public static boolean chainActive;
    public static boolean messagePending;
    public static boolean backgroundMusic;
    public static boolean splashDone;
    public static boolean exitRequested;
    public static boolean askName;
    public static boolean pointerEnabled;
    public static boolean levelWon;
    /**
     * Field 0 of each tiles entry is its color, and only colors up to maxColor can start a chain.
     */
    public static int[][] tiles;
    public static Image[] tileImages;
    public static int[] pageOffsets;
    public static int[][] effects;
    public static int effectCount;
    public static int backgroundColor;
    public static int highlightColor;
    public static int inputDelay;
    public static boolean vibrationSupported;
    private int recordTick;
    public static int chainColor;
    public static int selectedLevel;
    public static int cursorCol;
    public static int cursorRow;
    public static TextFont[] fonts;
    private static int screenHeight;
    public static int[] levelScores;
    public static int score;
    public static int[] levelStars;
    public static int moveCount;
    public static long timeLeft;
    public static boolean effectsDisabled;
    public static int lastKey;
    public static int[] keyHistory;
    public static int messageId;
    public static boolean messageShown;
    public static int messageColor;
    public static int messageOffset;
    public static int messageTick;
    public static String messageText;
    public static int messageWidth;
    public static int messageX;
    public static int messageY;
    public static boolean[] levelCompleted;
    public static byte cheatState;
    public static boolean[] cheats;
    public static int levelCount;
    public static int pageCount;
    public static int maxScore;
    public static boolean musicAvailable;
    public static byte popupStyle;
    /**
     * Popup slots, with fields addressed by the popup*Index bytes.
     */
    public static int[][] popups;
    public static int[] pageRequirements;
    public static Image logoImage;
    public static byte gameState;
    public static int pointsPerCell;
    public static int bestScore;
    public static boolean[] queued;
    public static int currentPage;
    public static int pageItem;
    public static int totalStars;
    public static int lockTimer;
    public static int animPhase;
    private static long frameDelay;
    public static boolean musicActive;
    public static int volume;
    public static boolean recordBeaten;
    public static Image[] spriteImages;
    private static long splashNow;
    private static long splashStart;
    public static int[] pathCols;
    public static int[] pathRows;
    public static boolean showLocked;
    public static boolean vibrationOn;
    /**
     * In each menu array, byte 0 is the type, byte 3 the remembered entry, and entries start at
     * index 4. Option items keep the option count in byte 1 and the current option in byte 2.
     */
    public static byte[][] menus;
    public static boolean simpleSoundMenu;
    public static byte currentMenu;
    public static byte menuItem;
    private static int screenWidth;

    /**
     * Runs its own frame loop until an exit or confirm key, and gameState is restored on return.
     * selectedLevel is split into page and item: with pageSize 9, level 20 becomes page 2, item 2.
     * A level beyond the last page leaves currentPage and pageItem unchanged by this loop.
     */
    private void selectLevel() {
        byte savedState = gameState;
        prepareSelection();
        int index = selectedLevel;
        for (int page = 0; page < pageCount; page++) {
            if (index < pageSize) {
                currentPage = page;
                pageItem = index;
                break;
            }
            index -= pageSize;
        }
        loadPage();
        inputDelay = 5;
        animPhase = GameUtil.speedFor(screenHeight >> 2);
        boolean selecting = true;
        lastKey = 0;
        long lastTime = System.currentTimeMillis();
        while (selecting) {
            // Any exception in a frame, including an interrupted sleep, is swallowed and the loop
            // carries on.
            try {
                long now;
                long elapsed = (now = System.currentTimeMillis()) - lastTime;
                lastTime = now;
                // While lockTimer is positive, confirm keys are ignored. It drops by screenWidth /
                // 8 per frame, at least 1, so a 240-pixel-wide screen takes 30 off each frame.
                if (lockTimer > 0) {
                    int step;
                    if ((step = screenWidth >> 3) < 1) {
                        step = 1;
                    }
                    lockTimer -= step;
                }
                if (inputDelay > 0) {
                    inputDelay--;
                }
                animPhase = GameUtil.approach(animPhase, 2, 0);
                tick((int) elapsed);
                repaintNow();
                int previousPage = currentPage;
                // Each handled key clears lastKey so it acts once, while unrecognised keys stay in
                // place. Digit keys use their character codes: 50, 52, 54 and 56 are '2', '4', '6'
                // and '8', 53 is '5', 42 is '*' and 35 is '#'.
                switch (lastKey) {
                    case -7:
                    case 35:
                        leaveLevelSelect(lastKey);
                        exitRequested = true;
                        selecting = false;
                        lastKey = 0;
                        break;
                    case -6:
                    case -5:
                    case 42:
                    case 53:
                        if (lockTimer > 0) {
                            lastKey = 0;
                            break;
                        }
                        // pages stay locked until enough stars are collected
                        if (totalStars < pageRequirements[currentPage] && !allUnlocked) {
                            showLocked = true;
                            lastKey = 0;
                            break;
                        }
                        playSound(9);
                        leaveLevelSelect(lastKey);
                        exitRequested = false;
                        selecting = false;
                        lastKey = 0;
                        break;
                    case -4:
                    case 54:
                        moveSelection(1, 0);
                        lastKey = 0;
                        break;
                    case -3:
                    case 52:
                        moveSelection(-1, 0);
                        lastKey = 0;
                        break;
                    case -2:
                    case 56:
                        moveSelection(0, 1);
                        lastKey = 0;
                        break;
                    case -1:
                    case 50:
                        moveSelection(0, -1);
                        lastKey = 0;
                        break;
                    default:
                        break;
                }
                if (previousPage != currentPage) {
                    changePage();
                }
                Thread.sleep(frameDelay);
            } catch (Exception e) {}
        }
        endLevelSelect();
        // exitToMenu runs only for the exit keys, and only after endLevelSelect.
        if (exitRequested) {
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
        resetScreen(true);
        preloadSprites(4, true);
        loadLogo(10);
        if (logoImage != null) {
            splashStart = System.currentTimeMillis();
            do {
                repaintNow();
                updateSplash();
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
        pointerEnabled = pointerSupported;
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
     * Copies effect into the first slot whose field 0 is 0. If every slot is taken the effect is
     * dropped, but the chain is still registered and the sound still played. The caller's array is
     * zeroed afterwards, except when effects is null or the game is frozen; then it returns
     * untouched.
     */
    private final void addEffect(int[] effect) {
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
                System.arraycopy(effect, 0, effects[slot], 0, effect.length);
                // Field 3 always ends at screenHeight + 2 * cellHeight, whatever it started at.
                // With screenHeight 320, cellHeight 20 and field 3 at 100, distance is 260 and
                // field 3 becomes 360. Field 5 is lowered by the speed for that distance.
                int distance = screenHeight - effects[slot][3] + (cellHeight << 1);
                effects[slot][3] += distance;
                effects[slot][5] -= GameUtil.speedFor(distance);
                break;
            }
            registerChain(effect[0], 1);
            playSound(6);
        }
        for (int k = effect.length - 1; k >= 0; k--) {
            effect[k] = 0;
        }
    }

    /**
     * Each cell after the first is worth pointsPerCell. Cells past the 10th earn one extra
     * pointsPerCell, cells past the 15th two more, and cells past the 20th two more again. With
     * pointsPerCell 10, length 5 gives 40, length 12 gives 110 + 20 = 130, and length 22 gives 210
     * + 120 + 140 + 40 = 510.
     */
    private static int chainPoints(int length) {
        int points = pointsPerCell * (length - 1);
        if (length > 10) {
            points += (length - 10) * pointsPerCell;
        }
        if (length > 15) {
            points += (length - 15) * (pointsPerCell << 1);
        }
        if (length > 20) {
            points += (length - 20) * (pointsPerCell << 1);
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
        if (popups == null) {
            popups = new int[50][popupFieldCount];
        }
        int x = col * cellWidth + (cellWidth >> 1);
        int y = row * cellHeight + (cellHeight >> 1);
        // With a span, the popup centres on the spanCols cells that end just before col. For
        // example, cellWidth 16, col 5 and spanCols 3 give 2 * 16 + 24 = 56, the middle of columns
        // 2 to 4. Without a span, col 5 gives 88.
        if (spanCols != 0) {
            x = (col - spanCols) * cellWidth + (spanCols * cellWidth >> 1);
        }
        if (spanRows != 0) {
            y = (row - spanRows) * cellHeight + (spanRows * cellHeight >> 1);
        }
        for (int k = popups.length - 1; k >= 0; k--) {
            if (popups[k][popupValueIndex] == 0) {
                popups[k][popupValueIndex] = value;
                popups[k][popupColorIndex] = color;
                popups[k][popupXIndex] = boardX + x;
                popups[k][popupYIndex] = boardY + y;
                popups[k][popupStyleIndex] = popupStyle;
                return;
            }
        }
    }

    /**
     * Clamped at maxScore only, so negative points can still lower the score.
     */
    private static void addScore(int points) {
        score += points;
        if (score > maxScore) {
            score = maxScore;
        }
    }

    /**
     * The first cell sets chainColor only when its color is at most maxColor. Later cells must
     * match chainColor exactly.
     */
    private final boolean selectCell(int col, int row) {
        if (!canSelect(col, row)) {
            return false;
        }
        int tile = cellTiles[row][col];
        if (pathLength == 0) {
            if (tiles[tile][0] <= maxColor) {
                chainColor = tiles[tile][0];
            }
        } else if (chainColor != tiles[tile][0]) {
            return false;
        }
        highlightTile(tiles[tile], 4);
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
                    clearColor(chainColor);
                    playSound(0);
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
     * queued marks ids already pending, so a repeated id is ignored.
     */
    private static void enqueue(int id) {
        if (queued[id]) {
            return;
        }
        queued[id] = true;
        if (pendingIds == null) {
            pendingIds = new int[1];
        }
        pendingIds[pendingCount++] = id;
    }

    /**
     * Colors above maxColor never match. Bounds come from the cellTiles row lengths, and cellMask
     * is not consulted.
     */
    private static boolean hasNeighborOfColor(int col, int row, int color) {
        if (color > maxColor) {
            return false;
        }
        int[][] directions = {{-1, 0}, {0, -1}, {1, 0}, {0, 1}};
        for (int d = 0; d < directions.length; d++) {
            int nextCol = col + directions[d][0];
            int nextRow = row + directions[d][1];
            if (nextCol >= 0 && nextRow >= 0 && nextRow < cellTiles.length && nextCol < cellTiles[nextRow].length) {
                int tile = cellTiles[nextRow][nextCol];
                if (tiles[tile][0] == color) {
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
        for (bottom = rowCount - 1; bottom >= 0 && cellMask[bottom][col] == 0; bottom--) {}
        int tile = cellTiles[bottom][col];
        if (tiles[tile][0] != TILE_CAPTURED && tiles[tile][0] != TILE_SOLID) {
            // Every masked-in cell from the bottom up to row needs a nonzero color and fields 4 to
            // 7 all 0, or the cell cannot be selected.
            for (; bottom >= row; bottom--) {
                if (cellMask[bottom][col] != 0) {
                    int below = cellTiles[bottom][col];
                    int[] data;
                    if ((data = tiles[below])[0] == 0 || data[4] != 0 || data[5] != 0 || data[6] != 0 || data[7] != 0) {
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
        menus[currentMenu][3] = menuItem;
        byte item = menus[currentMenu][menuItem + 4];
        switch (menus[item][0]) {
            case 2:
                {
                    if (menus[item][3] == 0) {
                        break;
                    }
                    int oldVolume = volume;
                    // Item 8 acts as a volume slider, moving in steps of 10 clamped to 0..100
                    // while byte 2 moves one step within its range. Pressing '5' (53) when a step
                    // up would pass 100 wraps the volume to 0.
                    if (item == 8 && !simpleSoundMenu) {
                        if (increase) {
                            if (menus[item][2] == 0) {
                                loadSound();
                            }
                            if (menus[item][2] < menus[item][1] - 1) {
                                menus[item][2]++;
                            }
                            volume += 10;
                            if (volume > 100) {
                                if (keyCode == 53) {
                                    volume = 0;
                                    menus[item][2] = 0;
                                } else {
                                    volume = 100;
                                }
                            }
                        } else {
                            if (menus[item][2] > 0) {
                                menus[item][2]--;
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
                            if (musicAvailable) {
                                startMusic();
                            }
                        }
                        if (oldVolume != 0 && volume == 0) {
                            musicActive = false;
                            stopMusic();
                        }
                        return true;
                    }
                    // Other options cycle from 0 to byte 1 - 1, then wrap to 0.
                    if (menus[item][2] < menus[item][1] - 1) {
                        menus[item][2]++;
                    } else {
                        menus[item][2] = 0;
                    }
                    // For items 1, 9 and 18 option 0 means on; for item 33 option 0 means off.
                    if (item == 1 && simpleSoundMenu) {
                        changed = true;
                        if (menus[item][2] == 0) {
                            musicActive = true;
                            if (SoundPlayer.player == null) {
                                loadSound();
                            }
                        } else {
                            musicActive = false;
                        }
                    }
                    if (item == 9 && musicAvailable || item == 18 && vibrationSupported) {
                        changed = true;
                        if (menus[item][2] == 0) {
                            vibrationOn = true;
                            vibrate();
                        } else {
                            vibrationOn = false;
                        }
                    }
                    if (item == 33 && musicAvailable) {
                        changed = true;
                        if (menus[item][2] == 0) {
                            backgroundMusic = false;
                            stopMusic();
                            break;
                        }
                        backgroundMusic = true;
                        startMusic();
                    }
                    break;
                }
            default:
                break;
        }
        return changed;
    }

    /**
     * Captures every cell with a color up to maxColor lying inside the loop formed by path entries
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
                if (cellMask[row][col] != 0) {
                    boolean onPath = false;
                    for (int k = 0; k < length; k++) {
                        if (loopCols[k] == col && loopRows[k] == row) {
                            onPath = true;
                            break;
                        }
                    }
                    if (!onPath) {
                        int tile = cellTiles[row][col];
                        if (tiles[tile][0] <= maxColor && insidePath(col, row, loopCols, loopRows, length)) {
                            captureCell(col, row, tiles[tile][0]);
                            // Marking the tile TILE_CAPTURED lets removeIfCaptured remove it
                            // later.
                            tiles[tile][0] = TILE_CAPTURED;
                        }
                    }
                }
            }
        }
    }

    // a cheat code is '#', then 2, 7, 8 or 9 within the next keys, then '5'
    private static boolean checkCheatCode() {
        if (!cheatsAllowed) {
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
                        cheats[cheatState - 10] = true;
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
     * move still counts as a win. A timeLimit or moveLimit of 0 disables that limit. levelWon is
     * set as a side effect.
     */
    private static boolean isLevelOver() {
        if (goalType == 2 && score >= targetScore) {
            levelWon = true;
            return true;
        }
        if (goalType == 1 && allTargetsCleared()) {
            levelWon = true;
            return true;
        }
        if (timeLimit > 0 && timeLeft <= 0L) {
            levelWon = false;
            return true;
        }
        if (moveLimit > 0 && moveCount >= moveLimit) {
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
        int total = computeScore();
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
     * adjacent masked-in cells share a color up to maxColor. The outer scan stops before the last
     * column, whose cells are reached only as neighbours.
     */
    private static boolean hasMoves() {
        int[][] directions = {{-1, 0}, {0, -1}, {1, 0}, {0, 1}};
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < columnCount - 1; col++) {
                if (cellMask[row][col] != 0) {
                    int tile = cellTiles[row][col];
                    int color;
                    if ((color = tiles[tile][0]) == TILE_WILDCARD) {
                        return true;
                    }
                    if (color <= maxColor) {
                        for (int d = directions.length - 1; d >= 0; d--) {
                            int nextCol = col + directions[d][0];
                            int nextRow = row + directions[d][1];
                            if (nextCol >= 0 && nextRow >= 0 && nextCol < columnCount && nextRow < rowCount && cellMask[nextRow][nextCol] != 0) {
                                int neighbor = cellTiles[nextRow][nextCol];
                                if (color == tiles[neighbor][0]) {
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

    // clips the rectangle to the given area and the screen; false if nothing is left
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
     * Walks left from the cursor, wrapping to the last column. After columnCount steps it moves up
     * a row, wrapping to the bottom, and it stops at the first masked-in cell. The board must have
     * at least one such cell, or this does not return.
     */
    private static void moveCursorToCell() {
        int columns = columnCount;
        int steps = 0;
        while (cellMask[cursorRow][cursorCol] == 0) {
            if (steps >= columns) {
                cursorRow--;
                if (cursorRow < 0) {
                    cursorRow = rowCount - 1;
                }
                steps = 0;
            }
            cursorCol--;
            if (cursorCol < 0) {
                cursorCol = columnCount - 1;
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
     * Font 1 reuses glyph data "0" with its own image "1". If font 1 fails to load, fontIndex
     * falls back to 0.
     */
    private static void loadFonts() {
        fonts = new TextFont[2];
        for (int k = 0; k < 2; k++) {
            int imageIndex = k;
            int dataIndex = k;
            switch (k) {
                case 1:
                    dataIndex = 0;
                    break;
                default:
                    break;
            }
            fonts[k] = TextFont.load(Integer.toString(imageIndex), Integer.toString(dataIndex));
            if (fonts == null || fonts[k].glyphData == null || fonts[k].glyphImage == null) {
                switch (k) {
                    case 1:
                        fontIndex = 0;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static void showMessage(int id, int x, int y, int width, int color, String text) {
        messageId = id;
        messageTick = 0;
        messageOffset = 0;
        messageText = text;
        messageX = x;
        messageY = y;
        messageWidth = width;
        messageColor = color;
        messageShown = true;
        messageTick = 0;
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
     * Unlike loadSprite, this refuses to load when memory is low and frees memory on
     * OutOfMemoryError. Returns whether the image is now present. index must be below 20, the slot
     * count.
     */
    private final boolean tryLoadSprite(int unused, int index) {
        if (lowMemory()) {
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
            freeMemory();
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
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < columnCount; col++) {
                if (cellMask[row][col] != 0) {
                    int tile = cellTiles[row][col];
                    int[] data;
                    if ((data = tiles[tile])[0] == color) {
                        removeTile(col, row);
                        count++;
                    }
                }
            }
        }
        registerChain(color, count);
        int points;
        addScore(points = chainPoints(count));
        // The popup is placed at the cursor cell.
        addPopup(points, color, cursorCol, cursorRow, 0, 0);
        pathLength = 0;
        moveCount++;
    }

    private static void removeIfCaptured(int col, int row) {
        int tile = cellTiles[row][col];
        int[] data;
        if ((data = tiles[tile])[0] != TILE_CAPTURED) {
            return;
        }
        removeTile(col, row);
    }

    /**
     * levelStars, levelScores and levelCompleted must each hold at least levelCount entries.
     */
    private static void resetProgress() {
        bestScore = 0;
        for (int k = 0; k < levelCount; k++) {
            levelStars[k] = 0;
            levelScores[k] = 0;
            levelCompleted[k] = false;
        }
        recordBeaten = false;
        recordSaved = false;
    }
}
