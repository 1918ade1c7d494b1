import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    public static byte gameState;
    public static int currentCount;
    public static int[] iconOffsets;
    public static Image backgroundImage;
    public static String[][] strings;
    public static Image[] iconArray;
    public static String[] menuItems;
    public static Image[] buttonImages;
    public static boolean firstRun;
    public static byte activeFont;
    public static int bannerX;
    public static int bannerY;
    public static int itemHeight;
    public static int[] cooldowns;
    public static int hoverIndex;
    public static int angle;
    public static byte colorTheme;
    public static int gap;
    public static int itemSize;
    public static Image iconImage;
    public static int iconWidth;
    public static short[] anchorX;
    public static short[] anchorY;
    public static Image[] spriteImages;
    public static byte[] spriteFlags;
    public static short[] offsetsX;
    public static short[] offsetsY;
    public static byte actionCode;
    public static int animFrame;
    public static int[][] menuItems2;
    public static int animTick2;
    public static int menuItemCount;
    public static int menuPadding;
    public static int menuViewHeight;
    public static boolean forceRedraw;
    public static int[][] cellData;
    public static byte deltaOffsetIdx;
    public static byte deltaImageIdx;
    public static byte deltaXIdx;
    public static byte deltaYIdx;
    public static int cellWidth2;
    public static int cellHeight2;
    public static int cellWidth3;
    public static int cellX2;
    public static int cellY2;
    public static int[][] cellIds;
    public static short[] borderHeights;
    public static short[] borderWidths;
    public static boolean gameOver;
    public static int pathLength;
    public static Image[] sprites;
    public static int[][] palette;
    public static int selectedIndex;
    public static int[] digitWidths;
    public static Image[] digitImages;
    public static String url;
    public static int currentType;
    public static int lockTimer;
    public static int roundNumber;
    public static int baseScore;
    public static boolean pressed;
    public static int scrollOffset2;
    public static int missCount;
    public static int cursorFlag;
    public static int scrollTarget;
    public static int scrollDir;
    public static boolean dirtyFlag;

    public static int[] pathCols;
    public static int[] pathRows;
    public static Image[] pageIndicators;
    public static int colorIndex;
    public static int selectedOffsetY;

    public static int[] goals;
    public static int[] charWidth;
    public static int levelCount;
    public static TextFont[] fonts;
    public static int cellWidth;
    public static int cellWidth4;
    public static int cellHeight3;
    public static int[][] cellX;
    public static int[][] cellY;
    public static int hitPadX;
    public static int hitPadY;
    public static Image selectedImage;
    public static int panelSize;
    public static int dotSpacing;
    public static int titleY;
    public static int barHeight2;
    public static int rowOffset2;
    public static int buttonWidth2;
    public static int panelX2;
    public static int panelTop;
    public static int panelWidth2;
    public static int[] clearedBits;
    public static int[] bonusValues;

    public static boolean optionFlag = true;
    public static final int[] fixedTable;
    public static boolean cheatMode;
    public static boolean animating3;
    public static boolean hidden2;
    public static int[] charSpacing;
    private static boolean quitRequested;
    private static int screenHeight;
    public static Image[] scoreIcons;
    public static int pendingAction;
    public static int[] rowOffsets;
    public static int pageCount;
    public static Image animSprite;
    public static int animFrameCount;
    public static int[] animFrames;
    public static int animWidth;
    public static int headerHeight2;
    public static int headerY;
    public static int animFrame3;
    private int firstRowOffset;
    private boolean hasExtraRow;
    public static Image arrowImage;
    public static Image arrowImageActive;
    public static int bandHeight;
    public static int bandMarginX;
    public static int bandWidth;
    public static int fxFlagA;
    public static int fxFlagB;
    public static Thread gameThread;
    private int iconGap2;
    public static boolean actionPending;
    public static int menuWidth2;
    private static int screenWidth;
    private static int centerX;

    private final void paintCarousel(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int dragOffset = 0;
        if (isTouchInside(0, panelTop, screenWidth, barHeight2)) {
            // A new drag is read only after the previous page slide has finished (lockTimer not
            // positive).
            if (lockTimer <= 0) {
                dragOffset = scrollTarget - scrollOffset2;
            }
            // Dragging past the last or first page is cancelled, so selectedIndex stays within
            // 0..pageCount-1.
            if (dragOffset > 0 && selectedIndex >= pageCount - 1) {
                dragOffset = 0;
            }
            if (dragOffset < 0 && selectedIndex <= 0) {
                dragOffset = 0;
            }
        }
        // A drag of more than a quarter of the panel width commits the page change. With
        // panelWidth2 = 200, a slide of 51 turns the page and leaves lockTimer at 149, which is
        // the distance still to animate.
        if (GameUtil.slideOffset(dragOffset) > panelWidth2 >> 2) {
            lockTimer = panelWidth2 - GameUtil.slideOffset(dragOffset);
            int oldIdx = selectedIndex;
            if (dragOffset > 0) {
                // scrollDir points opposite to the drag, so the lock animation slides the new page
                // in from the side the finger came from.
                scrollDir = -1;
                selectedIndex++;
            } else {
                scrollDir = 1;
                selectedIndex--;
            }
            if (oldIdx != selectedIndex) {
                showTimeMessage();
            }
            dragOffset = 0;
            animating3 = false;
        }
        int animOffset = 0;
        // Drags within 1/32 of the screen width (7 px on a 240 px screen) are treated as no drag,
        // and any running lock animation is shown instead.
        int edgeSize = screenWidth >> 5;
        int rawLock;
        int animDir;
        if (dragOffset > edgeSize || dragOffset < -edgeSize) {
            rawLock = GameUtil.slideOffset(dragOffset);
            if (dragOffset > 0) {
                animDir = 1;
            } else {
                animDir = -1;
            }
        } else {
            rawLock = lockTimer;
            animDir = scrollDir;
        }
        // While sliding, the current page and the neighbour it moves toward are drawn exactly one
        // panel width apart.
        if (rawLock > 0) {
            if (animDir > 0) {
                paintPage(g, selectedIndex, -rawLock);
                paintPage(g, selectedIndex + 1, -rawLock + panelWidth2);
            } else {
                paintPage(g, selectedIndex, rawLock);
                paintPage(g, selectedIndex - 1, rawLock - panelWidth2);
            }
        } else {
            paintPage(g, selectedIndex, 0);
        }
        paintScorePanel(g);
    }

    private final void paintPage(Graphics g, int page, int x) {
        int v2 = findLastLoadedIndex((int) colorTheme);
        drawBox(g, panelX2 + x, panelTop, buttonWidth2, barHeight2, v2 == activeFont);
        int centerX = panelX2 + x + (buttonWidth2 >> 1);
        int centerY = panelTop + rowOffset2 + (firstRowOffset >> 1);
        fonts[v2].drawText(g, strings[13][0] + " " + (page + 1), centerX, centerY, 3);
        int cellCount = cellX[page].length;
        int globalCellIndex = 0;
        // The first level number on a page equals page * cellWidth, so every page is assumed to
        // hold cellWidth levels.
        for (int p = 0; p < page; p++) {
            globalCellIndex += cellWidth;
        }
        // Slot 1, the middle star, is listed last so it is drawn over the two side stars.
        int[] stageIndices = new int[]{0, 2, 1};

        int totalWidth = -gap;
        for (int i = stageIndices.length - 1; i >= 0; i--) {
            totalWidth += itemSize + gap;
        }

        // For three slots this gives itemSize + gap, the distance between star centres. With
        // itemSize 16 and gap 4: width 56, spacing 20.
        int iconStartX = totalWidth - itemSize >> 1;

        for (int i = 0; i < cellCount; i++) {
            int scrollOffsetX = cellX[page][i];
            int cellY3 = cellY[page][i] + panelTop;
            int drawX = scrollOffsetX + x;

            // A whole page is locked until the coin count reaches rowOffsets[page]; cheatMode
            // unlocks every page.
            boolean isLocked = currentCount < rowOffsets[page] && !cheatMode;
            boolean isHovered = (i == hoverIndex);
            // Button frames: 2 for normal, 3 for hovered without cursorFlag, 4 for hovered while
            // the left key cooldown runs.
            int frameIdx = (isHovered && cursorFlag == 0) ? 3 : 2;
            if (isHovered && cooldowns[0] > 0) frameIdx = 4;

            if (buttonImages != null && buttonImages[frameIdx] != null) {
                g.drawImage(buttonImages[frameIdx], drawX, cellY3, 3);
            } else {
                g.setColor(isHovered ? 0x48B535 : 0x1A6C56);
                int slotW = cellWidth4 - (cellWidth4 >> 2);
                int slotH = cellHeight3 - (cellHeight3 >> 2);
                g.fillRect(drawX - (slotW >> 1), cellY3 - (slotH >> 1), slotW, slotH);
            }

            if (isLocked) {
                if (buttonImages != null && buttonImages[5] != null) {
                    g.drawImage(buttonImages[5], drawX, cellY3, 3);
                } else {
                    g.setColor(0x808080);
                    int slotW = cellWidth4 - (cellWidth4 >> 2);
                    int slotH = cellHeight3 - (cellHeight3 >> 2);
                    g.fillRect(drawX - (slotW >> 1), cellY3 - (slotH >> 1), slotW, slotH);
                }
            } else {
                String roundStr = "" + (globalCellIndex + 1);
                drawImageText(g, 0, roundStr, drawX, cellY3, 3);
            }

            // Taps are accepted only on the page at rest (x == 0), never on a page that is
            // sliding. The hit box grows by hitPadX and hitPadY, split evenly around the cell.
            if (x == 0 && isTapGesture(drawX - (hitPadX >> 1), cellY3 - (hitPadY >> 1), cellWidth4 + hitPadX, cellHeight3 + hitPadY)) {
                pendingAction = 53;
                actionPending = true;
                hoverIndex = i;
            }

            int starY = cellY3 + (cellHeight3 >> 1);
            if (isLocked) {
                if (selectedImage != null) {
                    g.drawImage(selectedImage, drawX, starY, 3);
                    String roundStr = "" + (globalCellIndex + 1);
                    fonts[colorTheme].drawText(g, roundStr, drawX, starY, 3);
                }
            } else {
                paintButtonRow(g, drawX, starY, starRating(globalCellIndex), iconStartX, stageIndices);
            }
            globalCellIndex++;
        }
    }

    private static void paintIndicators(Graphics g) {
        boolean hasIndicators = firstRun;
        if (!hasIndicators) {
            return;
        }
        // Both the normal and the current-page dot images are required; otherwise nothing is
        // drawn.
        boolean canRender = (pageIndicators != null && pageIndicators[0] != null) && (pageIndicators[1] != null);
        if (!canRender) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        int centerY = titleY + (panelSize >> 1);
        int dashWidth = dotSpacing >> 1;
        int totalWidth = -dashWidth;
        for (int i = pageCount - 1; i >= 0; i--) {
            totalWidth += dotSpacing + dashWidth;
        }
        // The dot row is centred. Its width is pageCount * (dotSpacing + dashWidth) - dashWidth.
        // Three pages at spacing 10 give 40, so the first dot centre sits 15 left of centerX.
        int startX = centerX - (totalWidth - dotSpacing >> 1);
        for (int i = 0; i < pageCount; i++) {
            int spriteIdx = 0;
            if (i == selectedIndex) {
                spriteIdx = 1;
            }
            g.drawImage(pageIndicators[spriteIdx], startX, centerY, 3);
            startX += dotSpacing + dashWidth;
        }
    }


    private final void paintCoinCount(Graphics g) {
        int centerY;
        int centerX;
        int iconWidth2 = animSprite != null ? animWidth : itemSize;
        String coinText = "" + currentCount;
        int coinWidth = measureText(coinText, 0, false);
        // The icon and the number are centred together as a pair. With hasExtraRow they are
        // right-aligned instead, leaving a quarter-icon margin.
        centerX = GameScreen.centerX - (iconWidth2 + coinWidth >> 1);
        if (hasExtraRow) {
            centerX = screenWidth - (iconWidth2 + coinWidth) - (iconWidth2 >> 2);
        }
        centerY = headerY + (headerHeight2 >> 1) - GameUtil.shakeOffset(animFrame3);
        int gap = fonts[activeFont].measureWidth("0") >> 1;
        if (animSprite == null) {
            if (iconArray != null && iconArray[1] != null) {
                g.drawImage(iconArray[1], centerX, centerY, 6);
                centerX += itemSize;
            }
        } else {
            // The coin animation advances one frame every second paint and wraps at
            // animFrameCount.
            animTick2++;
            if (animTick2 >= 2) {
                animTick2 = 0;
                animFrame++;
                if (animFrame >= animFrameCount) {
                    animFrame = 0;
                }
            }
            drawClippedImage(g, animSprite, animFrames,
                    animFrame, centerX, centerY, 6);
            centerX += animWidth;
        }

        // The full-screen clip is restored before the digits are drawn.
        g.setClip(0, 0, screenWidth, screenHeight);
        drawImageText(g, 0, "" + currentCount, centerX + gap, centerY, 6);
    }

    // Draws the star icons of one level cell; slots below the earned count are lit.
    private static void paintButtonRow(Graphics g, int x, int y, int stars, int spacing, int[] slots) {
        int spriteIdx;
        int baseY = y - (itemHeight >> 2);
        int baseX = x;
        int drawY = baseY;
        int yStep = itemHeight >> 2;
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
                    baseX = x - spacing;
                    // The side stars sit a quarter of itemHeight higher than the middle one.
                    drawY = baseY - yStep;
                    break;
                case 1:
                    baseX = x;
                    drawY = baseY;
                    // The middle star uses the larger images at indices 2 and 3 when they are
                    // loaded; otherwise it falls back to 0 and 1.
                    if (iconArray != null && iconArray[spriteIdx + 2] != null) {
                        spriteIdx += 2;
                    }
                    break;
                case 2:
                    baseX = x + spacing;
                    drawY = baseY - yStep;
                    break;
                default:
                    break;
            }
            if (iconArray != null && iconArray[spriteIdx] != null) {
                g.drawImage(iconArray[spriteIdx], baseX, drawY, 3);
            } else {
                // Indices 0 and 2 are the unlit images and get the unlit fallback colour.
                if (spriteIdx != 0 && spriteIdx != 2) {
                    g.setColor(0xFFBC00);
                } else {
                    g.setColor(0x5862A4);
                }
                int drawW = itemSize - (itemSize >> 2);
                int drawH = itemHeight - (itemHeight >> 2);
                g.fillRect(baseX - (drawW >> 1), drawY - (drawH >> 1), drawW, drawH);
                g.setColor(0);
                g.drawRect(baseX - (drawW >> 1), drawY - (drawH >> 1), drawW - 1, drawH - 1);
            }
            baseX += itemSize;
        }
    }

    private final void paintFrame(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x1D1643);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawBackground(g);
        paintCarousel(g);
        paintIndicators(g);
        paintCoinCount(g);
        paintSoftKeys(g, 0, 2);
    }

    public static void paintSoftKeys(Graphics g, int leftKey, int rightKey) {
        if (hidden2) {
            return;
        }
        // The caller's clip is saved here and restored at the end, because the key drawing clips
        // to single frames.
        int kx = g.getClipX();
        int ky = g.getClipY();
        int kw = g.getClipWidth();
        int kh = g.getClipHeight();
        fxFlagB = GameUtil.approach(fxFlagB, 2, 0);
        fxFlagA = GameUtil.approach(fxFlagA, 2, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        int kl = bandMarginX;
        int kt = screenHeight - bandHeight - kl;
        int drawX;
        int drawY;
        int w;
        int h;
        // True means the left key is drawn; the banner blink clears it on alternate phases.
        boolean onCooldown = true;
        // Blink the left key while the banner timer runs down.
        if (fxFlagB == 0 && fxFlagA == 0 && bannerX > 0) {
            // bannerX counts down once per frame. With a mask such as bannerY = 7, the key is
            // hidden whenever the low bits exceed 3, giving four frames shown and four hidden.
            if ((--bannerX & bannerY) > bannerY >> 1) {
                onCooldown = false;
            }
        }
        if (leftKey >= 0 && onCooldown) {
            boolean flash = cooldowns[0] > 0 && arrowImageActive != null;
            if (arrowImage != null) {
                int avail = 0;
                // arrowImage is a horizontal strip of key graphics. Shifting it left by leftKey *
                // bandWidth and clipping to one band shows a single frame.
                for (int i = 0; i < leftKey; i++) {
                    avail += bandWidth;
                }
                drawX = kl - GameUtil.shakeOffset(fxFlagA);
                drawY = kt + GameUtil.shakeOffset(fxFlagB);
                g.setClip(drawX, drawY, bandWidth, bandHeight);
                g.drawImage(flash ? arrowImageActive : arrowImage, drawX - avail, drawY, 20);
            } else {
                w = fonts[activeFont].measureWidth(strings[14][leftKey]) + 10;
                h = fonts[activeFont].getHeight() + 10;
                drawX = kl - GameUtil.shakeOffset(fxFlagA);
                drawY = screenHeight - h + GameUtil.shakeOffset(fxFlagB);
                g.setColor(flash ? 0x48B535 : 0x1A6C56);
                g.fillRect(drawX, drawY, w, h);
                g.setColor(0);
                g.drawRect(drawX, drawY, w - 1, h - 1);
                fonts[activeFont].drawText(g, strings[14][leftKey], w >> 1, screenHeight - (h >> 1), 3);
            }
            // The touch areas are twice the band size, so the keys are easy to hit. A tap sets the
            // pending action and ends the frame immediately.
            if (isTapGesture(0, kt - bandHeight, bandWidth << 1, bandHeight << 1)) {
                pendingAction = -6;
                actionPending = true;
                endFrame();
            }
        }
        if (rightKey >= 0) {
            boolean flash = cooldowns[1] > 0 && arrowImageActive != null;
            if (arrowImage != null) {
                int avail = 0;
                for (int i = 0; i < rightKey; i++) {
                    avail += bandHeight;
                }
                drawX = screenWidth - bandWidth - kl + GameUtil.shakeOffset(fxFlagA);
                drawY = kt + GameUtil.shakeOffset(fxFlagB);
                g.setClip(drawX, drawY, bandWidth, bandHeight);
                g.drawImage(flash ? arrowImageActive : arrowImage, drawX - avail, drawY, 20);
            } else {
                w = fonts[activeFont].measureWidth(strings[14][rightKey]) + 10;
                h = fonts[activeFont].getHeight() + 10;
                g.setColor(flash ? 0x48B535 : 0x1A6C56);
                g.fillRect(screenWidth - w, screenHeight - h, w, h);
                g.setColor(0);
                g.drawRect(screenWidth - w, screenHeight - h, w - 1, h - 1);
                fonts[activeFont].drawText(g, strings[14][rightKey], screenWidth - (w >> 1), screenHeight - (h >> 1), 3);
            }
            if (isTapGesture(screenWidth - (bandWidth << 1), kt - bandHeight, bandWidth << 1, bandHeight << 1)) {
                pendingAction = -7;
                actionPending = true;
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
        int w = borderWidths[frame];
        int h = borderHeights[frame];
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
        g.drawImage(spriteImages[sheet], drawX - anchorX[frame], drawY - anchorY[frame], 20);
        g.setClip(kx, ky, kw, kh);
    }

    private static void paintRows(Graphics g, int x, int y) {
        int i;
        int drawX;
        int drawY;
        int idx = menuPadding;
        int baseX = x - (menuViewHeight >> 1);
        for (i = 0; i < menuItemCount; i++) {
            // menuItems2 rows hold: [0] a 1-based icon frame, [1] the value shown, [3] and [4] x
            // and y offsets, [5] a shake counter.
            drawX = baseX + menuItems2[i][3] + GameUtil.shakeOffset(menuItems2[i][5]);
            drawY = y + menuItems2[i][4];
            int r = menuItems2[i][0];
            if (iconImage != null) {
                drawClippedImage(g, iconImage, iconOffsets,
                        r - 1, drawX, drawY, 6);
                drawX += iconWidth;
            }

            drawImageText(g, 1, (menuItems2[i][1]) + "", drawX + idx, drawY, 6);

        }

    }

    private static void paintScoreLabel(Graphics g, int x, int y) {
        int score = roundNumber - baseScore;
        // The score shown is never negative.
        if (score < 0) {
            score = 0;
        }
        String scoreText = "" + score;
        int iconW = digitWidths[0];
        int iconGap = (iconW > 0) ? (measureText("0", 1, false) >> 1) : 0;
        // The icon, the gap and the text are centred as one block on x.
        int left = x - (iconW + iconGap + measureText(scoreText, 1, false) >> 1);
        if (scoreIcons != null && scoreIcons[0] != null) {
            g.drawImage(scoreIcons[0], left, y, 6);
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
        int w = this.iconGap2;
        g.setColor(palette[colorIndex][currentType]);
        for (int i = 0; i < pathLength; i++) {
            int px = pathCols[i];
            int py = pathRows[i];
            // Path entries are (column, row) pairs looked up as cellIds[row][col]; pathCols and
            // pathRows must hold at least pathLength entries.
            int id = cellIds[py][px];
            int cx = cellData[id][2] + GameUtil.shakeOffset(cellData[id][4]);
            int cy = cellData[id][3] + GameUtil.shakeOffset(cellData[id][5]);
            if (i > 0) {
                // The line is thickened by drawing w parallel copies. With w = 3 the offsets are
                // -1, 0 and 1. Vertical segments are offset in x, all others in y.
                for (int o = w - 1; o >= 0; o--) {
                    int off = (o - (w >> 1));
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

    private final void refreshMenu() {
        byte savedState = gameState;
        // repaintMenu is run as if in state 12, and the real state is restored afterwards.
        gameState = 12;
        repaintMenu();
        gameState = savedState;
    }

    private static void paintMessage(Graphics g, String text) {
        int boxHeight = fonts[activeFont].getHeight() + 6;
        // The message box sits just above the soft-key band. Its fill is half transparent (alpha
        // 128), and anchor 33 is HCENTER|BOTTOM.
        int boxTop = screenHeight - boxHeight - bandHeight - 5;
        fillRectClipped(g, 0, boxTop, screenWidth, boxHeight, 0, 128);
        fonts[activeFont].drawText(g, text, centerX, boxTop + fonts[activeFont].getHeight() + 3, 33);
    }

    private final void paintMenu(Graphics g) {
        drawBackground(g);
        int panelW = menuWidth2;
        int font = findLastLoadedIndex((int) colorTheme);
        int lineGap = fonts[font].lineGap;
        int lineH = fonts[font].getHeight();
        int step = lineH + lineGap;
        // The panel padding is a quarter of the horizontal margin. The list is centred vertically
        // in the area above the soft-key band.
        int pad = (screenWidth - panelW) >> 2;
        int totalH = 0;
        for (int i = 0, n = menuItems.length; i < n; i++) {
            totalH += step;
        }
        // The gap after the last line is removed, so totalH = n * step - lineGap.
        totalH -= lineGap;
        int left = (screenWidth - panelW) >> 1;
        int top = (screenHeight - bandHeight - totalH) >> 1;
        drawBox(g, left - pad, top - pad, panelW + (pad << 1), totalH + (pad << 1), font == activeFont);
        int y = top + (lineH >> 1);
        for (int i = 0, n = menuItems.length; i < n; i++) {
            fonts[font].drawText(g, menuItems[i], left, y, 6);
            y += step;
        }
        // A tap anywhere on the screen triggers action 53.
        if (isTapGesture(0, 0, screenWidth, screenHeight)) {
            pendingAction = 53;
            actionPending = true;
        }
        paintSoftKeys(g, 0, 4);
    }

    private static void fillRectClipped(Graphics g, int x, int y, int w, int h, int color, int alpha) {
        // In pressed mode, BaseCanvas.fillBox is used. Otherwise the fill is opaque and alpha is
        // ignored.
        if (pressed) {
            BaseCanvas.fillBox(g, x, y, w, h, color, alpha);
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
        forceRedraw = false;
        quitRequested = true;
        Engine.halt();
    }

    private static void resetGame() {
        ArrowKeys.setBounds(0, screenHeight);
        ArrowKeys.setListener(null);
        endFrame();
        pendingAction = 0;
    }

    private static void openUrl() {
        try {
            // If the platform request fails, the address is shown in a message instead. A failure
            // of that message is ignored.
            NET_Lizard.midlet.platformRequest(url);
        } catch (Exception e) {
            try {
                ArrowKeys.showMessage(null, ArrowKeys.messages[9][0] + url);
            } catch (Exception ignored1) {
            }
        }
    }

    private final void exitToMenu() {
        loadMenu();
        preloadSprites(6, false);
        ArrowKeys.setBounds(0, screenHeight);
        ArrowKeys.setBackground((Image) null);
        backgroundImage = null;
        loadMenu();
        endFrame();
        pendingAction = 0;
    }

    public final void startGame() {
        // The canvas is made current before the game thread starts. Starting the same Thread twice
        // throws IllegalThreadStateException, so this runs once.
        Display.getDisplay(NET_Lizard.midlet).setCurrent(this);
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
                int size = GameUtil.storage.sizeOf(prefix + i + ".mid");
                if (size <= 0) {
                    size = GameUtil.storage.sizeOf(prefix + i + ".amr");
                }
                if (size <= 0) {
                    size = GameUtil.storage.sizeOf(prefix + i + ".mp3");
                }
                if (size <= 0) {
                    size = GameUtil.storage.sizeOf(prefix + i + ".wav");
                }
                if (size <= 0) {
                    return i;
                }
            } catch (OutOfMemoryError ignored1) {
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
        if (digitImages != null && digitImages[font] != null && !fallback) {
            int w = 0;
            for (int i = 0; i < len; i++) {
                w += charWidth[font] + charSpacing[font];
            }
            return w - charSpacing[font];
        }
        // Without bitmap digits, or with fallback set, the active text font measures the string.
        return fonts[activeFont].measureWidth(text);
    }

    private static int nextStage() {
        // The first page always maps to stage 0.
        if (isFirstPage()) return 0;
        return colorIndex + 1;
    }

    private static int totalBonus() {
        int bonus = 0;
        for (int i = 0; i < levelCount; i++) {
            bonus += bonusValues[i];
        }
        return bonus;
    }

    // Stars earned by how far the result stays under the level's goal, in percent.
    private static int starRating(int idx) {
        // A zero result means not cleared, and a result above the goal earns nothing.
        if (clearedBits[idx] != 0 && clearedBits[idx] <= goals[idx]) {
            // The saving is measured as a percentage of the goal. Goal 100 and result 65 give 35%,
            // which is 3 stars; exactly 30% gives 2.
            int pct = (goals[idx] - clearedBits[idx]) * 100 / goals[idx];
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
}
