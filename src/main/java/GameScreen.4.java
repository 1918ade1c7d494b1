import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    public static int counter;
    public static int step;
    public static boolean active;
    public static boolean visible;
    public static boolean ready;
    public static boolean busy;
    public static boolean locked;
    public static byte boldFontIndex;
    public static byte colorTheme;
    public static byte activeFont;
    public static int hintCount;
    public static int bonusTimer;
    public static int animPhase;
    public static byte deltaOffsetIdx;
    public static byte deltaImageIdx;
    public static byte actionCode;
    public static byte deltaXIdx;
    public static byte deltaYIdx;
    public static int mode;
    public static boolean animating2;
    public static boolean hasFooter;
    public static boolean dialogOpen;
    public static boolean hasPrefix;
    public static boolean confirmed;
    public static boolean exitRequested;
    public static boolean hintShown;
    public static boolean loadingScreen;
    public static boolean hasMessage;
    public static boolean canEnd;
    public static boolean pressed;
    private boolean showTimer;
    public static int idleTicks;
    public static int listTimer;
    public static int bannerYOffset;
    public static Image[] cellImages;
    public static String[] itemLabels;
    public static boolean colorMode;
    public static int levelNumber;
    public static int areaHeight;
    public static Image scoreIcon;
    public static int scoreIconHeight;
    public static GameFont[] fonts;
    private static int screenHeight;
    public static int baseScore;
    public static int baseScore2;
    public static long elapsedMs;
    public static int titleHeight;
    public static Image[] headerImages;
    public static int[] headerHeights;
    public static int[] headerWidths;
    public static int boardCols;
    public static int boardRows;
    public static int[] itemClip;
    public static int cellHeight;
    public static int cellWidth2;
    public static int gapY;
    public static Image[] cellIcons;
    public static int gapX;
    public static Image[] digitImages;
    public static int[] digitWidths;
    public static int headerHeight;
    public static int commandCode;
    public static int menuCount;
    public static int pendingAction;
    public static Image[] buttonImages;
    public static int frameHeight;
    public static int frameWidth;
    public static String[] menuItems;
    private int[] mapData;
    private int[][][] gridCells;
    private int gridRows;
    private int gridCols;
    private Image backgroundImage2;
    private int[] frameDurations;
    public static Image backgroundImage;
    private static byte[][] gridCodes;
    public static byte currentEffect;
    public static int[][] deltaTable;
    private int jumpProgress;
    public static Image overlayImage;
    public static Image titleImage;
    private int panelY2;
    public static byte difficultyLevel;
    public static Image[] buttonImages2;
    public static int buttonHeight;
    public static int buttonWidth;
    public static int iconGap;
    public static int dialogHeight;
    public static int lineGap;
    public static int dialogTopGap;
    public static int dialogWidth;
    private int menuItemWidth;
    public static int dialogX;
    public static int dialogY;
    public static int selectedOffsetY;
    public static int bandHeight;
    public static int bandWidth;
    public static short[] borderHeights;
    public static short[] borderWidths;
    public static Image[] spriteImages;
    public static String[][] strings;
    private static long lastTickTime;
    public static boolean needRedraw;
    public static boolean actionPending;
    public static byte[][] actionTable;
    public static byte actionIndex;
    public static byte actionCol;
    public static String[] mapNames;
    private static int screenWidth;
    private static int centerX;

    // Drawing
    private void drawBackdrop(Graphics graphics) {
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
        paintPlayerCard(graphics);
        if (colorMode || hintShown || hasMessage || dialogOpen || animating2) {
            return;
        }
        if (exitRequested) return;
        if (loadingScreen || hasFooter) {
            paintSoftKeys(graphics, 0, 2);
        } else {
            paintSoftKeys(graphics, -1, 1);
        }
    }

    private void drawLevelLabel(Graphics graphics) {
        String stageText = strings[0][4] + " " + (levelNumber + 1);
        int index = findLastLoadedIndex(colorTheme);
        int padding = areaHeight >> 1;
        int minPadding = padding >> 1;
        int textWidth = fonts[index].stringWidth(stageText);

        boolean hasIcon = (digitImages != null) && (digitImages[1] != null);
        int iconWidth = hasIcon ? digitWidths[1] : 0;
        int iconGap = hasIcon ? (fonts[index].stringWidth("0") >> 1) : 0;
        int contentWidth = iconWidth + iconGap + textWidth;
        int boxWidth = contentWidth + (padding << 1);
        // 如果宽度超过屏幕宽度的限制，进行调整
        int maxBoxWidth = screenWidth - (bandWidth << 1);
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
            contentWidth = 0 + textWidth;
            boxWidth = contentWidth + (padding << 1);
        }
        int boxX = (screenWidth - boxWidth) >> 1;
        int boxY = screenHeight - GameUtil.heightOf(jumpProgress);
        int boxHeight = fonts[index].lineHeight() << 1;

        drawFramedBox(graphics, 1, boxX, boxY, boxWidth, boxHeight, (index == activeFont));

        int contentStartX = boxX + padding;
        int contentY = boxY + (boxHeight >> 1);

        // 绘制图标时禁用裁剪区域
        if (hasIcon) {
            int oldClipX = graphics.getClipX();
            int oldClipY = graphics.getClipY();
            int oldClipWidth = graphics.getClipWidth();
            int oldClipHeight = graphics.getClipHeight();
            // The icon may reach past the current clip, so the clip is opened to the full screen
            // for it and then restored before the text is drawn.
            graphics.setClip(0, 0, screenWidth, screenHeight); // 设置为全屏裁剪
            graphics.drawImage(digitImages[1], contentStartX, contentY, 6);
            graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
            contentStartX += iconWidth + iconGap;
        }
        // 绘制文本（使用正常裁剪区域）
        fonts[index].drawString(graphics, stageText, contentStartX, contentY, 6);
    }

    // Top HUD layout：顶部状态栏
    private static void drawTopBar(Graphics graphics) {
        if (headerImages == null) return;

        int iconIndex = 1;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        String label = null;
        boolean showPrompt = true;

        if (bonusTimer > 0) {
            iconIndex = 2;
            label = formatTime(elapsedMs);
            // Under 15 seconds left, the label is hidden while lastTickTime masked with 1000 is
            // below 200, which makes it blink. The hint branch below does the same under 5
            // remaining hints.
            showPrompt = !((elapsedMs < 15000L) && ((lastTickTime & 1000L) < 200L));
        } else if (hintCount > 0) {
            iconIndex = 1;
            int remainingHints = hintCount - baseScore2;
            if (remainingHints < 0) remainingHints = 0;
            showPrompt = !((remainingHints < 5) && ((lastTickTime & 1000L) < 200L));
            label = "" + remainingHints;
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
        if (showPrompt) {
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

        if (animPhase == 2) {
            paintScoreLabel(graphics, offsetX, offsetY);
        } else {
            paintRows(graphics, offsetX, offsetY);
        }
    }

    // 绘制信息框
    private static void drawItemLabels(Graphics graphics, int startY) {
        if (itemLabels == null) return; // 检查items是否为null，避免空指针异常
        int fontIndex = findLastLoadedIndex(colorTheme); // 获取字体索引
        int fontHeight = fonts[fontIndex].lineHeight(); // 获取当前索引对应字体的基本高度
        int spacing = fonts[fontIndex].spacing;

        drawFramedBox(graphics, 1, 0, startY, screenWidth, headerHeight,  (fontIndex == activeFont)); // 在屏幕上绘制一个盒子，用于放置边框
        // This gives n*fontHeight + (n-1)*spacing. For example, 3 items with height 12 and spacing
        // 2 give 40. The block is then centred vertically in the header box, with each line drawn
        // by its centre.
        int itemHeight = -spacing; // 初始化item的总高度，减去spacing，因为最后一个item后面不会有spacing
        for (int i = 0; i < itemLabels.length; i++) { // 遍历items，计算出总高度
            itemHeight += fontHeight + spacing; // 每个item的高度加上spacing，作为下一个item的偏移量
        }
        int offsetY = startY + (headerHeight >> 1) - (itemHeight >> 1) + (fontHeight >> 1);
        for (int i = 0; i < itemLabels.length; i++) {
            fonts[fontIndex].drawString(graphics, itemLabels[i], centerX, offsetY, 3);
            offsetY += fontHeight + spacing;
        }
    }

    private void drawCell(Graphics graphics, int itemId, int startX, int startY, boolean highlighted) {
        if (!hasSprites()) return;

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

        // 高亮时周期性切换回普通图，形成闪烁
        if (highlighted && (idleTicks & 12) > 6) {
            imageIndex = 0;
        }

        graphics.setClip(drawX, drawY, frameWidth, frameHeight);
        if (buttonImages[imageIndex] != null) {
            graphics.drawImage(buttonImages[imageIndex], drawX - offsetX, drawY, 20);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // 绘制选项网格
    private static void drawItemGrid(Graphics graphics) {
        if (!confirmed) return;

        int fontIndex = findLastLoadedIndex(colorTheme);
        int gridCenterY = boardRows;
        int gridCenterX = boardCols;
        int lineHeight = fonts[fontIndex].lineHeight();
        // Starting at -cellWidth2 gives cols*(cellWidth2 + gapX) - cellWidth2. For example, 3
        // columns, cell 40 and gap 10 give 110.
        int totalGridWidth = -cellWidth2;
        for (int i = 0; i < gridCenterX; i++) totalGridWidth += cellWidth2 + gapX;
        int titleOffset = buttonHeight - cellHeight + lineHeight;

        int totalGridHeight = titleOffset;
        for (int i = 0; i < gridCenterY; i++) totalGridHeight += cellHeight + gapY;

        int gridStartX = centerX - (totalGridWidth >> 1);
        int bottomAreaY = screenHeight - bandHeight;
        int availableHeight = bottomAreaY - totalGridHeight;

        // 如果没有任何标题图片，则跳过标题绘制，直接放置名称和选项网格
        int titleHeight = 0;
        if (titleImage != null) {
            titleHeight = titleImage.getHeight();
        }

        int currentY;
        // 只有在有标题且空间合适时才绘制标题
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

        // 绘制名称
        String mapName = mapNames[levelLabel(actionCol)];
        currentY += buttonHeight >> 1;
        drawButton(graphics, centerX, currentY, Math.min(screenWidth, screenHeight) - (Math.min(screenWidth, screenHeight) >> 3), buttonHeight, true);
        fonts[activeFont].drawString(graphics, mapName, gridStartX + (totalGridWidth >> 1), currentY, 3);

        // 绘制选项网格
        currentY += (buttonHeight >> 1) + lineHeight + (gapY >> 1);
        int itemIdx = 0;
        byte rowCount = actionTable[actionIndex][2];
        for (int r = 0; r < gridCenterY; r++) {
            int currentX = gridStartX + (gapX >> 1);
            // These two shifts centre a short last row. In a three-column grid, one leftover item
            // moves one cell pitch right and two leftover items move half a pitch.
            if (rowCount - itemIdx == 1) {
                currentX += gapX + cellWidth2;
            } else if (rowCount - itemIdx == 2) {
                currentX += (gapX + cellWidth2) >> 1;
            }

            for (int c = 0; c < gridCenterX; c++) {
                int touchX = (currentX - ((gapX + cellWidth2) >> 1));
                int touchY = (currentY - ((gapY + cellHeight) >> 1));
                int touchW = (gapX + cellWidth2);
                int touchH = (gapY + cellHeight);
                // A tap inside the cell's pitch-sized box centred on the icon selects that item
                // and queues action 53.
                if (isTapGesture(touchX, touchY, touchW, touchH)) {
                    idleTicks = 0;
                    actionCol = (byte) itemIdx;
                    pendingAction = 53;
                    needRedraw = true;
                }
                boolean isSelected = (itemIdx == (int) actionCol);
                int drawY = isSelected ? currentY + selectedOffsetY : currentY;
                // Entries for items start at index 4 of each gridCodes row.
                drawClippedImage(graphics, cellIcons[isSelected ? 1 : 0], itemClip, keyToAction(gridCodes[actionIndex][itemIdx + 4]), currentX, drawY, 3);
                itemIdx++;
                // rowCount is the number of items for the current action row. Layout stops once
                // that many are placed, even mid-row.
                if (itemIdx >= rowCount) break;
                currentX += gapX + cellWidth2;
            }
            currentY += gapY + cellHeight;
        }
    }

    public static void drawClippedImage(Graphics g, Image img, int[] gdImg, int frame, int x, int y, int anchor) {
        if (img == null || gdImg == null || frame < 0) return;

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        int frameW = gdImg[0];
        int frameH = gdImg[1];
        int frameCols = gdImg[2];
        int frameRows = gdImg[3];

        // 调整绘制位置基于锚点
        if ((anchor & Graphics.RIGHT) > 0) x -= frameW;
        if ((anchor & Graphics.HCENTER) > 0) x -= frameW >> 1;
        if ((anchor & Graphics.BOTTOM) > 0) y -= frameH;
        if ((anchor & Graphics.VCENTER) > 0) y -= frameH >> 1;

        // 帧坐标到像素坐标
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

        if (setClipRect(g, x, y, frameW, frameH, clipX, clipY, clipWidth, clipHeight)) {
            // The whole sheet is shifted so the chosen frame lands at (x, y), and the frame-sized
            // clip hides the rest. Drawing happens only when setClipRect returns true, and the
            // caller's clip is restored afterwards in either case.
            g.drawImage(img, x - frameX, y - frameY, 20);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void paintBoard(Graphics graphics) {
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
                // Each cell's id picks a frame of backgroundImage2 through frameDurations. The
                // cell is centred at (cell[1], cell[2]).
                int frame = frameDurations[cell[0]];
                drawClippedImage(graphics, backgroundImage2, mapData, frame, cell[1], cell[2], 3);
            }
        }
    }

    // 绘制分数变化
    private static void drawScoreDeltas(Graphics graphics) {
        if (deltaTable == null) return;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Rows are drawn from last to first, so row 0 ends up on top. Zero deltas are skipped.
        // Only positive deltas get a "+" prefix, because negative ones already carry their sign.
        for (int row = deltaTable.length - 1; row >= 0; row--) {
            if (deltaTable[row][actionCode] == 0) continue;

            int[] params = deltaTable[row];
            int left = params[deltaXIdx];
            // currentEffect is subtracted, so a larger value draws every delta higher.
            int top = params[deltaYIdx] - currentEffect + params[deltaOffsetIdx];

            String text = deltaTable[row][actionCode] > 0 ?
                    "+" + deltaTable[row][actionCode] : "" + deltaTable[row][actionCode];

            if (cellImages != null) {
                drawNumberString(graphics, params[deltaImageIdx], text, left, top, 3);
            } else {
                fonts[activeFont].drawString(graphics, text, left, top, 3);
            }
        }
    }

    // 绘制纯色面板与标题
    private void drawPanel(Graphics graphics, int left, int top, int areaWidth, int areaHeight, int color) {
        // The overlay is drawn at the screen origin but shows only inside this panel's clip.
        graphics.setClip(left, top, areaWidth, areaHeight);
        graphics.setColor(color);
        graphics.fillRect(left, top, areaWidth, areaHeight);
        if (overlayImage != null) {
            graphics.drawImage(overlayImage, 0, 0, 20);
        }
        drawBanner(graphics, centerX, panelY2, 17);
    }

    private static void drawBanner(Graphics graphics, int x, int y, int anchor) {
        if (titleImage != null) {
            graphics.drawImage(titleImage, x, y - GameUtil.heightOf(bannerYOffset), anchor);
        }
    }

    // 绘制带边框的矩形框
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
            // Corner and edge sizes always come from borderWidths[1] and borderHeights[1],
            // whatever the boxType.
            short cornerWidth = borderWidths[1];
            short cornerHeight = borderHeights[1];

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
            // Type 1 gets a fill at alpha 0xE5 (about 90% opaque) only when pressed is set and
            // difficultyLevel is not 2. Otherwise the fill is opaque.
            if ((boxType == 1) && ((difficultyLevel != 2) && pressed)) {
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

    private static void drawMenuList(Graphics graphics) {
        if (listTimer < 0) return;

        byte fontIndex = boldFontIndex;
        int lineHeight = fonts[fontIndex].lineHeight();
        int spacing = lineHeight >> 1;
        // The height is spacing + n*(lineHeight + spacing). For example, 3 items at line height 16
        // give 8 + 72 = 80, centred on the screen.
        int totalHeight = spacing;
        int menuSize = menuItems.length;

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
                fonts[fontIndex].drawString(graphics, menuItems[i], screenWidth >> 1, drawY, 3);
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
        int activeColor = isActive ? 0x48B535 : 0x1A6C56;
        int imgIndex = isActive ? 0 : 1;
        return drawNinePatch(graphics, buttonImages2 != null ? buttonImages2[imgIndex] : null, activeColor, x, y, areaWidth, areaHeight, buttonWidth, buttonHeight);
    }

    // 横向三段拉伸绘制（按钮）
    private static boolean drawNinePatch(Graphics graphics, Image image, int fillColor, int x, int y, int areaWidth, int areaHeight, int cornerWidth, int cornerHeight) {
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
            if (setClipRect(graphics, left, top, cornerWidth, cornerHeight, clipX, clipY, clipWidth, clipHeight)) {
                graphics.drawImage(image, left, top, 20);
            }

            left += cornerWidth;
            right -= cornerWidth;

            if (setClipRect(graphics, right, top, cornerWidth, cornerHeight, clipX, clipY, clipWidth, clipHeight)) {
                // The image holds three segments, each cornerWidth wide: left cap, middle, right
                // cap. Drawing at right - 2*cornerWidth puts the right cap in [right, right +
                // cornerWidth), which ends at the original right edge.
                graphics.drawImage(image, right - (cornerWidth << 1), top, 20);
            }

            for (int cx = left; cx < right; cx += cornerWidth) {
                if (setClipRect(graphics, cx, top, right - cx < cornerWidth ? right - cx : cornerWidth, cornerHeight, clipX, clipY, clipWidth, clipHeight)) {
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
        if (!loadingScreen || hasPrefix) {
            return;
        }

        int cy;
        String[] messages = new String[2];

        int fontIndex = findLastLoadedIndex(colorTheme);
        // The shift binds looser than the subtraction, so this is (screenWidth - dialogWidth) / 2.
        // The local dialogX and dialogY hide the static fields of the same name, and those fields
        // are added below as extra offsets.
        int dialogX = screenWidth - dialogWidth >> 1;
        int dialogY = (screenHeight - bandHeight - dialogHeight) >> 1;
        dialogX += this.dialogX;
        dialogY += this.dialogY;

        graphics.setClip(0, 0, screenWidth, screenHeight);
        // When pressed is set, a half-transparent black layer dims everything behind the dialog.
        if (pressed) {
            int shadowColor = 0;
            int shadowAlpha = 0x80;
            fillRectClipped(graphics, 0, 0, screenWidth, screenHeight, shadowColor, shadowAlpha);
        }

        // 绘制背景盒子
        drawFramedBox(graphics, 1, dialogX, dialogY, dialogWidth, dialogHeight, (fontIndex == activeFont));

        int centerX = dialogX + (dialogWidth >> 1);
        cy = dialogY + dialogTopGap;

        // 绘制顶部内容
        if (canEnd) {
            if (showTimer) {
                cy = paintButtonRow(graphics, centerX, cy);
            }
        } else if (scoreIcon != null) {
            cy += scoreIconHeight >> 1;
            graphics.drawImage(scoreIcon, centerX, cy, 3);
            cy += (scoreIconHeight >> 1) + iconGap;
        }

        // 设置消息
        cy += lineGap >> 1;
        if (canEnd) {
            messages[0] = strings[3][0];
            messages[1] = baseScore + "";
        } else {
            messages[0] = strings[3][1];
            messages[1] = strings[3][2];
        }

        // 绘制消息
        for (int i = 0; i < messages.length; i++) {
            fonts[fontIndex].drawString(graphics, messages[i], centerX, cy, 3);
            cy += iconGap + lineGap;
        }

        // 绘制操作按钮
        drawMenuItems(graphics, centerX, cy - (lineGap >> 1), iconGap);
    }

    private void drawMenuItems(Graphics graphics, int centerX, int startY, int verticalPadding) {
        int n = menuCount;
        int cy = startY;

        // 如果有精灵图，计算居中位置
        if (hasSprites()) {
            int totalWidth = 0;
            for (int i = n - 1; i >= 0; i--) {
                totalWidth += frameWidth;
            }
            // Buttons sit in one horizontal row, and centerX moves to the first button's centre.
            // For example, 3 buttons 40 wide give a shift of 40, so the centres fall at -40, 0 and
            // +40 from the original centre.
            centerX -= (totalWidth - frameWidth) >> 1;
            cy += frameHeight >> 1;
        } else {
            // Without sprites, buttons stack vertically, one buttonHeight + iconGap apart.
            cy += buttonHeight >> 1;
        }

        for (int i = 0; i < n; i++) {
            int code = mapStateToCode(i);
            int touchX, touchY, touchW, touchH;

            if (hasSprites()) {
                touchW = frameWidth + 0;
                // The hit area reaches verticalPadding above and below the sprite, so touches just
                // off the icon still count.
                touchH = frameHeight + (verticalPadding << 1);
                touchX = centerX - (touchW >> 1);
                touchY = cy - (frameHeight >> 1) - verticalPadding;
            } else {
                touchW = menuItemWidth;
                touchH = buttonHeight;
                touchX = centerX - (touchW >> 1);
                touchY = cy - (touchH >> 1);
            }

            // A drag over a button selects it as commandCode and queues action -6.
            if (isTouchDragging(touchX, touchY, touchW, touchH)) {
                idleTicks = 0;
                commandCode = i;
                pendingAction = -6;
                actionPending = true;
            }

            // 绘制按钮
            if (hasSprites()) {
                drawCell(graphics, code, centerX, cy, i == commandCode);
                centerX += frameWidth + 0;
            } else {
                drawButton(graphics, centerX, cy, touchW, touchH, i == commandCode);
                fonts[activeFont].drawString(graphics, strings[10][code], centerX, cy, 3);
                cy += buttonHeight + iconGap;
            }
        }
    }
}
