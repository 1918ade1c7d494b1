import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable
{
    public static final int TILE_GOAL;
    public static int cellHeight;
    public static int cellWidth;
    public static int cellSpacing;
    public static boolean keysEnabled;
    public static boolean debugLog;
    public static byte boldFontIndex;
    public static byte colorTheme;
    public static int stepCount;
    public static int pageIndex;
    public static int[][] cellFlags;
    public static int[][] cellIds;
    public static int rowCount;
    public static int columnCount;
    public static byte phase;
    public static byte subPhase;
    public static byte levelPhase;
    public static boolean running;
    public static int tickCount;
    public static int cursorX;
    public static int cursorY;
    public static final int MAX_LEVEL;
    public static int originX;
    public static int originY;
    public static int boardWidth;
    public static int boardHeight;
    public static int boardX;
    public static int boardY;
    public static int lineCapacity;
    public static int lastY;
    public static int selectedLine;
    public static int[] lineHeights;
    public static boolean animating2;
    public static boolean cheatEnabled;
    public static boolean keyHeld;
    public static boolean hasFooter;
    public static boolean dialogOpen;
    public static boolean dragging;
    public static boolean hasPrefix;
    public static boolean confirmed;
    public static boolean exitRequested;
    public static boolean hintShown;
    public static boolean loadingScreen;
    public static boolean hasNext;
    public static boolean autoPlay;
    public static boolean hasMessage;
    public static boolean canEnd;
    public static boolean paused;
    public static boolean hidden;
    public static int layerOffset;
    public static int layerCount;
    public static int[][] blockData;
    public static int[][] palette;
    public static Image[] blockBorderImages;
    public static int iconSpacing;
    public static int[] blockOverlayData;
    public static int animTick;
    public static int revealOffset;
    public static int idleTicks;
    public static int animFrame;
    public static int animStep;
    public static boolean colorMode;
    public static int colorIndex;
    public static int levelNumber;
    public static TextFont[] fonts;
    private static boolean quitRequested;
    public static String prefixText;
    private static int screenHeight;
    public static int[] iconCodes;
    public static int baseY;
    public static Image bulletImage;
    public static int commandCode;
    public static int pendingAction;
    public static int[] keyHistory;
    public static boolean actionReady;
    public static boolean cancelAction;
    public static Image[] buttonImages;
    public static boolean autoScroll;
    public static int scrollAccel;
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
    public static int maxScroll;
    public static int minScroll;
    public static int padTop;
    public static int padLeft;
    public static int padRight;
    public static int padBottom;
    public static int levelCount;
    public static boolean forceRedraw;
    public static int[][] menuItems2;
    public static int menuItemCount;
    private int[] menuIcons;
    private int marginLeft;
    private int marginRight;
    public static byte gameState;
    public static int iconMask;
    public static int[] iconCodeMap;
    public static int bestScore;
    public static int dialogX;
    public static int dialogY;
    public static Image screenImage;
    public static int scrollDrawY;
    public static int thumbHeight;
    public static int thumbWidth;
    public static int trackHeight;
    public static int thumbX;
    public static int thumbY;
    public static int screenMargin;
    private static long lastTickTime;
    private int iconGap2;
    public static boolean inKeyHandler;
    public static byte[][] actionTable;
    public static boolean actionLocked;
    public static byte actionIndex;

    /**
     * buttonImages, when not null, needs at least two entries.
     */
    private static boolean hasSprites()
    {
        if (buttonImages != null
            && buttonImages[1] != null
            && buttonImages[0] != null)
        {
            return true;
        }
        return false;
    }

    private final boolean isBackAvailable()
    {
        if (actionLocked && actionIndex == 0 && hasSprites())
        {
            return true;
        }
        return false;
    }

    private static boolean isForwardAvailable()
    {
        if (!actionLocked && actionIndex == 0 && confirmed)
        {
            return true;
        }
        return false;
    }

    /**
     * True when no row among the first menuItemCount has a positive value in column 1. Also true
     * for zero rows.
     */
    private static boolean allRowsEmpty()
    {
        int r = 0;
        while (r < menuItemCount)
        {
            if (menuItems2[r][1] > 0)
            {
                return false;
            }

            r++;
        }
        return true;
    }

    /**
     * Which actionIndex values count depends on actionLocked.
     */
    private static boolean isTerminalState()
    {
        if (actionLocked)
        {
            switch (actionIndex)
            {
                case 6:
                case 8:
                case 21:
                    return true;
            }
        }
        else
        {
            switch (actionIndex)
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
        while (r < rowCount)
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
    private static boolean hasCrossing(int cx, int cy, int[] xs, int[] ys, int n)
    {
        // quadrant index by [y below][x left]
        int[][] SIGN = new int[][] {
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
        int pq = SIGN[pdy < 0 ? 1 : 0][pdx < 0 ? 1 : 0];
        int wn = 0;
        // Example: the points (1,1), (-1,1), (-1,-1), (1,-1) around (0,0) lie in quadrants 0, 1,
        // 2, 3. The start is the last point (quadrant 3), so the first step, 3 to 0, makes wn 1
        // and the point counts as inside.
        for (int i = 0; i < n - 1; i++)
        {
            int edx = xs[i] - cx;
            int edy = ys[i] - cy;
            int eq = SIGN[edy < 0 ? 1 : 0][edx < 0 ? 1 : 0];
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
    private static boolean isLeafState(int s)
    {
        byte n = actionTable[actionIndex][s + 4];
        return actionTable[n][0] == 2;
    }

    /**
     * Acts on the key stored by keyPressed. Each handled key clears pendingAction so it runs once.
     * Codes not listed stay pending. 48 to 57 are Canvas KEY_NUM0 to KEY_NUM9, and 35 and 42 are #
     * and *.
     */
    private final void handleActions()
    {
        // Set first, so a later keyReleased clears the key instead of deferring through
        // cancelAction.
        actionReady = true;

        switch (pendingAction)
        {
            case -7:
            case 35:
                processAction(pendingAction);
                if (hintShown)
                {
                    pendingAction = 0;
                    break;
                }
                if (loadingScreen)
                {
                    gameLoop();
                    if (hasNext)
                    {
                        loadKeyButtons(true);
                    }
                    else
                    {
                        loadingScreen = false;
                        forceRedraw = false;
                        quitRequested = true;
                        levelNumber = computeTotalWidth();
                        initGame();
                    }
                    pendingAction = 0;
                }
                else
                {
                    lastTickTime = 0L;
                    colorMode = true;
                    quitRequested = false;
                    pendingAction = 0;
                }
                break;

            // Without loadingScreen this key is dropped. With it, the key acts like -5/53 below.
            case -6:
            case 42:
                if (!loadingScreen)
                {
                    pendingAction = 0;
                    break;
                }
                // fall through
            case -5:
            case 53:
                processAction(pendingAction);
                if (loadingScreen)
                {
                    loadingScreen = false;

                    switch (commandCode)
                    {
                        case 0:
                            quitRequested = false;
                            forceRedraw = true;
                            break;

                        case 1:
                            openDialog();
                            break;

                        case 2:
                            if (canEnd)
                            {
                                levelNumber++;
                                initGame();
                            }
                            else
                            {
                                gameLoop();
                                if (hasNext)
                                {
                                    loadingScreen = true;
                                    loadKeyButtons(true);
                                }
                                else
                                {
                                    forceRedraw = false;
                                    quitRequested = true;
                                    levelNumber = computeTotalWidth();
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
                if (hintShown)
                {
                    pendingAction = 0;
                }
                else if (loadingScreen)
                {
                    // On the loading screen only one key pair pages: 6 and 4 when both button
                    // images are loaded, 8 and 2 when they are not.
                    if (hasSprites())
                    {
                        shiftPage(1);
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
                if (hintShown)
                {
                    pendingAction = 0;
                }
                else if (loadingScreen)
                {
                    if (hasSprites())
                    {
                        shiftPage(-1);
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
                if (hintShown)
                {
                    pendingAction = 0;
                }
                else if (loadingScreen)
                {
                    if (!hasSprites())
                    {
                        shiftPage(1);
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
                if (hintShown)
                {
                    pendingAction = 0;
                }
                else if (loadingScreen)
                {
                    if (!hasSprites())
                    {
                        shiftPage(-1);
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
                    canEnd = true;
                    prepareLevelStart();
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
     * Returns true once on the first call after a key press, then false until idleTicks passes 6,
     * then true on every call. Example: after a press, call 1 returns true, calls 2 to 6 false,
     * and call 7 onward true.
     */
    private static boolean throttleTick()
    {
        idleTicks++;
        if (hidden)
        {
            hidden = false;
            return true;
        }
        if (idleTicks > 6)
        {
            return true;
        }
        return false;
    }

    public final void keyPressed(int keyCode)
    {
        // handleKey gets the raw code. Everything after this uses the translated one.
        handleKey(keyCode);

        idleTicks = 0;
        hidden = true;
        keyHeld = true;

        try
        {
            keyCode = BaseCanvas.translateKey(keyCode);
        }
        catch (Exception e)
        {
            // keep the raw key code
        }

        updateLayers();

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
                    long curValTime;
                    if ((curValTime = System.currentTimeMillis()) - lastKeyTime > 1000L)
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
        // Not yet handled, so keyReleased will defer the clear through cancelAction.
        actionReady = false;
    }

    public final void keyReleased(int keyCode)
    {
        inKeyHandler = false;

        if (Engine.onKeyReleased())
            return;
        if (ArrowKeys.onKeyReleased())
            return;

        // A tap released before the loop saw it still runs once, because cancelAction makes
        // runLoop clear it after handling.
        if (actionReady)
        {
            pendingAction = 0;
        }
        else
        {
            cancelAction = true;
        }
    }

    public static final int getScale()
    {
        return 1;
    }

    private void layoutText(String text, int marginLeft2, int marginTop, int panelWidth2, int panelHeight2, boolean showScrollbar, boolean indent, boolean scrollUp, int scrollAccel2, boolean center)
    {
        if (quitRequested)
        {
            playEvent(5);
        }

        endFrame();

        pendingAction = 0;
        scrollVel = 0;
        fontIdx = findLastLoadedIndex(colorTheme);
        // marginLeft and marginRight here are the instance fields, not the marginLeft2 parameter.
        // The same padding is used on the top, bottom and left.
        padLeft = marginLeft + marginRight;

        if (showScrollbar)
        {
            // Four extra pixels on the right hold the scrollbar, matching thumbWidth. Example:
            // margins 2 and 2 on a panel 100 wide give padLeft 4, padRight 8 and menuWidth 88.
            padRight = padLeft + 4;
        }
        else
        {
            padRight = padLeft;
        }

        padTop = padBottom = padLeft;
        panelX = marginLeft2;
        panelY = marginTop;
        panelWidth = panelWidth2;
        panelHeight = panelHeight2;
        textX = marginLeft2 + padLeft;
        textY = panelY + padBottom;
        menuWidth = panelWidth2 - padLeft - padRight;
        viewHeight = panelHeight - padBottom - padTop;
        indented = indent;
        centered = center;

        splitLines(text, centered);
        measureLines();
        // 1.5 times the font height before scaling, e.g. 12 gives 18.
        labelFontIndex = GameUtil.scale(fonts[fontIdx].getHeight() + (fonts[fontIdx].getHeight() >> 1));

        boolean isPopup = hintShown
                          || dialogOpen
                          || animating2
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
                    menuWidth = panelWidth2 - padLeft - padRight;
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
                menuWidth = panelWidth2 - padLeft - padRight;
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
        scrollAccel = scrollAccel2;
        setScrollLimits(autoScroll);
        // dragging follows showScrollbar after the popup code may have cleared it.
        dragging = showScrollbar;

        if (dragging)
        {
            loadScreenImage();
            // The thumb defaults to an eighth of the view height. A loaded screenImage sets it to
            // that image's height.
            thumbHeight = viewHeight >> 3;

            if (screenImage != null)
            {
                thumbHeight = screenImage.getHeight();
            }

            thumbWidth = 4;
            // Centres the 4 px thumb in the right padding.
            thumbX = textX + menuWidth + (padRight - thumbWidth >> 1);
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
        if (menuItems == null)
        {
            return;
        }

        lineHeightsCache = new int[menuItems.length];
        lineOffsets = new int[lineCapacity];

        for (int i = lineCapacity - 1; i >= 0; i--)
        {
            lineOffsets[i] = -1;
        }

        for (int i = 0; i < menuItems.length; i++)
        {
            if ((i != 0
                    || !hasPrefix)
                    && !hasFooter)
            {
                if (animating2
                        && i == 1)
                {
                    lineHeightsCache[i] = cellHeight + iconSpacing + fonts[fontIdx].spacing;
                }
                else if (menuItems[i].startsWith("00000"))
                {
                    lineHeightsCache[i] = fonts[boldFontIndex].getHeight() + fonts[boldFontIndex].spacing;
                }
                else if (i == 0
                         && (hintShown || exitRequested))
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
                lineHeightsCache[i] = baseY + fonts[fontIdx].spacing;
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

    private static void splitLines(String paragraphText, boolean center)
    {
        menuItems = null;
        String result = null;

        if (center)
        {
            result = GameUtil.textLayout.resolve(paragraphText);
        }
        else
        {
            result = paragraphText;
        }

        if (hasPrefix)
        {
            // prefixText must occur in the text, and its first occurrence is replaced by
            // bestScore. If indexOf returns -1, substring throws.
            int prfxidx = result.indexOf(prefixText);
            int explen = prefixText.length();
            result = new StringBuffer().append(result.substring(0, prfxidx)).append(bestScore)
                     .append(result.substring(prfxidx + explen, result.length())).toString();
        }

        if (hasPrefix)
        {
            result = new StringBuffer().append("\r\n").append(result).toString();
        }

        menuItems = GameUtil.textLayout.wrap(result, fonts[fontIdx], menuWidth, true);
        lineCount = menuItems.length;
    }

    private final void paintLines(Graphics g)
    {
        int offsetX = dialogX;
        int offsetY = dialogY;
        drawMenuPanel(g, offsetX, offsetY);
        paintScrollbar(g);
        int left = textX + offsetX;
        // Lines are laid out from the bottom of the view, moved up by the scroll position in
        // pixels. The + binds before >>. At scrollOffset = minScroll = viewHeight the first line
        // sits at the view top. With autoScroll (minScroll 0) it starts just below the view.
        int drawY = textY + offsetY + viewHeight - (scrollOffset + scrollFrac >> 8);
        int startIteration = 0;

        if (!indented)
        {
            startIteration = 1;
        }

        int endIteration = lineCount;
        int clipBottom = textY + offsetY + viewHeight;
        g.setClip(textX + offsetX, textY + offsetY, menuWidth, viewHeight);

        for (int i = startIteration; i < endIteration; i++)
        {
            if (lineHeightsCache != null)
            {
                // Only lines overlapping the clip are drawn. drawY still advances for every line,
                // so the lines below stay in place.
                if (i < lineHeightsCache.length
                        && menuItems != null
                        && i < menuItems.length
                        && drawY >= textY + offsetY - lineHeightsCache[i]
                        && drawY <= clipBottom
                        && menuItems[i] != null)
                {
                    String line = menuItems[i];
                    int xPos = left;
                    // 6 is Graphics.LEFT|VCENTER and 3 is HCENTER|VCENTER. Text is anchored at the
                    // middle of its line (drawY plus half the line height).
                    int txtanchor = 6;

                    if (hintShown)
                    {
                        xPos = left + (menuWidth >> 1);
                        txtanchor = 3;
                    }

                    if (i == 0)
                    {
                        if (hasPrefix)
                        {
                            xPos = left + (menuWidth >> 1);
                            drawClippedImage(g, bulletImage, iconCodes, 0, xPos, drawY + (lineHeightsCache[i] >> 1), 3);
                        }
                        else if (animating2)
                        {
                            xPos = left + (menuWidth >> 1);
                            txtanchor = 3;
                        }
                        else if (hintShown)
                        {
                            // The loop leaves totalWidth at (icons - 1) * cellWidth, and shifting
                            // left by half of it centres the icon row. Example: 3 icons with
                            // cellWidth 16 are centred at middle-16, middle and middle+16.
                            int totalWidth = -cellWidth;
                            int elements = menuIcons.length;

                            for (int j = 0; j < elements; j++)
                            {
                                totalWidth += cellWidth;
                            }

                            xPos -= totalWidth >> 1;

                            for (int j = 0; j < elements; j++)
                            {
                                if (blockBorderImages[menuIcons[j]] != null)
                                {
                                    g.drawImage(blockBorderImages[menuIcons[j]], xPos, drawY + (lineHeightsCache[i] >> 1), 3);
                                }

                                xPos += cellWidth;
                            }
                        }
                        else if (exitRequested)
                        {
                            xPos = left + (menuWidth >> 1);
                            txtanchor = 3;

                            if (blockBorderImages[TILE_GOAL] != null)
                            {
                                // animTick & iconMask selects the frame. It cycles through
                                // 0..iconMask when iconMask is one less than a power of two.
                                drawClippedImage(g, blockBorderImages[TILE_GOAL], iconCodeMap, animTick & iconMask, xPos, drawY + (lineHeightsCache[i] >> 1), 3);
                            }
                        }
                    }

                    // 2x2 grid whose edges are drawn step by step, then its cell images
                    if (animating2
                            && i == 1)
                    {
                        int thickness = iconGap2;
                        g.setColor(palette[colorIndex][1]);
                        int blockY = drawY + (lineHeightsCache[i] >> 1) - (cellHeight >> 1);

                        // The edge animation advances only while the panel sits at dialog offset
                        // 0,0. animFrame moves every 4 paints and cycles 0..9, so one cycle takes
                        // 40 paints.
                        if (dialogX == 0
                                && dialogY == 0)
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
                            xPos = left + (menuWidth >> 1) - (cellWidth >> 1);

                            for (int col = 0; col < 2; col++)
                            {
                                // Each side is drawn thickness times, offset from -(thickness >>
                                // 1). Thickness 3 gives offsets -1, 0 and 1.
                                for (int w = thickness - 1; w >= 0; w--)
                                {
                                    int shift = w - (thickness >> 1);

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
                                        g.drawLine(xPos, blockY + shift, xPos + cellWidth, blockY + shift);
                                    }
                                }

                                xPos += cellWidth;
                            }

                            blockY += cellHeight;
                        }

                        blockY = drawY + (lineHeightsCache[i] >> 1) - (cellHeight >> 1);

                        for (int row = 0; row < 2; row++)
                        {
                            xPos = left + (menuWidth >> 1) - (cellWidth >> 1);

                            for (int col = 0; col < 2; col++)
                            {
                                // Anchor 3 centres each image on the point (first x +
                                // col*cellWidth, first y + row*cellHeight).
                                if (blockBorderImages[1] != null)
                                {
                                    g.drawImage(blockBorderImages[1], xPos, blockY, 3);
                                }

                                xPos += cellWidth;
                            }

                            blockY += cellHeight;
                        }
                    }

                    if (dialogOpen
                            && i == endIteration - 1
                            && pageIndex == 0)
                    {
                        xPos = left + (menuWidth >> 1);
                        paintRows(g, xPos, drawY + (lineHeightsCache[i] >> 1));
                    }

                    // a line ending in the marker gets the score value appended
                    if (line.endsWith("00000"))
                    {
                        line = line.substring(0, line.length() - 5);
                        fonts[fontIdx].drawString(g, line, xPos, drawY + (lineHeightsCache[i] >> 1), 6);
                        xPos += fonts[boldFontIndex].stringWidth(line);
                        fonts[fontIdx].drawString(g, new StringBuffer().append(bestScore).append("").toString(), xPos, drawY + (lineHeightsCache[i] >> 1), 6);
                    }
                    else
                    {
                        fonts[fontIdx].drawString(g, line, xPos, drawY + (lineHeightsCache[i] >> 1), txtanchor);
                    }
                }
            }

            drawY += lineHeightsCache[i];
        }
    }

    /**
     * Runs frames until one of the closing keys arrives and returns that key.
     */
    private final int runLoop()
    {
        int action = 0;
        long interval = 33L;
        boolean keepRunning = true;
        pendingAction = 0;
        prepareFrame();

        long prevTime = System.currentTimeMillis();

        while (keepRunning)
        {
            long current = System.currentTimeMillis();
            long deltaTime = current - prevTime;
            prevTime = current;
            animTick++;
            checkCheatKeys();

            if (hintShown)
            {
                updateSprites((int) deltaTime);
                decayCooldowns();
                updateAnimations();
            }

            updateRotation((int) deltaTime);
            labelFontIndex = GameUtil.step(labelFontIndex, 2, 0);
            scrollDrawY = thumbY;

            if (maxScroll - minScroll != 0)
            {
                // Maps the position in [minScroll, maxScroll] onto the free track length, guarded
                // against a zero range. Example: limits 100..388, position 244, track 100, thumb
                // 12 gives 144*88/288 = 44 px below thumbY.
                scrollDrawY += ((scrollOffset >> 8) - minScroll) * (trackHeight - thumbHeight) / (maxScroll - minScroll);
            }

            GameUtil.freeMemory();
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
                    processAction(pendingAction);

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
                    selectedLine = 2;

                    if (dragging)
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
                    selectedLine = -2;

                    if (dragging)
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
            actionReady = true;

            // The key was released before this frame handled it. It has now run once, so clear it.
            if (cancelAction)
            {
                pendingAction = 0;
                cancelAction = false;
            }

            prepareFrame();
            int topLimit = maxScroll;
            int bottomLimit = minScroll;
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
                wrapTop = topLimit;
                wrapBottom = bottomLimit;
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
            if (scrollOffset >> 8 > topLimit)
            {
                scrollOffset = wrapTop << 8;
            }

            if (scrollOffset >> 8 < bottomLimit)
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

            GameUtil.runGc(interval);
        }

        return action;
    }

    private static void paintScrollbar(Graphics g)
    {
        if (!dragging)
        {
            return;
        }

        boolean grow = true;
        int drawH = trackHeight;

        // the track opens up gradually before the thumb is shown
        if (revealOffset < trackHeight)
        {
            grow = false;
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

        if (forceRedraw)
        {
            drawH = trackHeight;
            grow = true;
        }

        int inset = trackHeight - drawH >> 1;
        int drawX = thumbX + dialogX;
        int drawY = thumbY + dialogY;
        int farY = scrollDrawY + dialogY;
        g.setClip(panelX, drawY + inset, panelWidth, drawH);

        if (grow)
        {
            if (screenImage != null)
            {
                // 17 is HCENTER|TOP, so the image is centred on the thumb column at the scroll
                // position.
                g.drawImage(screenImage, drawX + (thumbWidth >> 1), farY, 17);
                return;
            }

            // Fallback thumb: four 1 px columns, with the outer two one pixel shorter at each end.
            g.setColor(6516174);
            g.fillRect(drawX, farY + 1, 1, thumbHeight - 2);
            g.fillRect(drawX + 1, farY, 1, thumbHeight);
            g.fillRect(drawX + 2, farY, 1, thumbHeight);
            g.fillRect(drawX + 3, farY + 1, 1, thumbHeight - 2);
        }
    }

    private static void setScrollLimits(boolean v)
    {
        if (v)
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
}
