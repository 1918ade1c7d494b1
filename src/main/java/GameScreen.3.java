import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
	public static int TILE_BLANK;
	public static int TILE_GOAL;
	public static int cellHeight2;
	public static int cornerLength;
	public static int cellWidth5;
	public static int frameCounter;
	public static boolean cheatMode;
	public static byte boldFontIndex;
	public static byte colorTheme;
	public static byte activeFont;
	public static int bonusTimer;
	public static int animPhase;
	public static int[][] cellFlags;
	public static int[][] cellIds;
	public static int scrollX2;
	public static int rowCount2;
	public static int colCount;
	public static int savedClipWidth;
	public static int originX;
	public static int originY;
	public static int roundNumber;
	public static int itemCount;
	public static int lastY;
	public static int cursorDelay;
	public static int fixedBlockCount;
	public static int pathLength;
	public static int[] clipOffsets;
	public static Image[] sprites;
	public static int actionCounter;
	public static boolean keyHeld;
	public static boolean hasFooter;
	public static boolean loadingScreen;
	public static boolean hasMessage;
	public static boolean active;
	public static int[][] cellData;
	public static Image[] blockImages;
	public static int layerOffset;
	public static int[][] blockData;
	public static Image[] blockBorderImages;
	public static int[][] bulletStates;
	public static int idleTicks;
	public static int[] blockOverlayData;
	public static Image blockOverlayImage;
	public static int animTick;
	public static int blinkPhase;
	public static int boxPadX;
	public static int boxPadY;
	public static int[][] colorPalette;
	public static int digitHeight;
	public static Image[] cellImages;
	public static int digitWidth;
	public static int digitSpacing;
	public static boolean colorMode;
	public static int[] charSpacing;
	public static int[] charHeights;
	public static Image[] cursorFrameImages;
	public static int[] charWidth;
	public static int colorIndex;
	public static int currentType;
	public static int colorSlot;
	public static Image[] cursorImages;
	public static int cursorX;
	public static int cursorY;
	public static Image scoreIcon;
	public static int[] expBlockData;
	public static Image[] expBlockImages;
	public static Image[] explosionImages;
	public static int[] explosionData;
	public static TextFont[] fonts;
	public static Image backdropImage;
	private static int screenHeight;
	private static int bottomMargin;
	public static int baseScore2;
	public static Image iconImage;
	public static Image[] headerImages;
	public static int[] iconCodes;
	public static Image bulletImage;
	public static Image[] digitImages;
	public static int[] digitWidths;
	public static boolean justLoaded;
	public static int pendingAction;
	public static Image[] buttonImages;
	public static int frameHeight;
	public static int frameWidth;
	public static Image[] digitImages2;
	public static int levelId;
	public static boolean levelLoaded;
	public static int memoryIter;
	public static String levelTitle;
	public static boolean[] cheatUnlocked;
	public static int panelHeight;
	public static String[] menuItems;
	public static int[] lineHeightsCache;
	public static int panelWidth;
	public static int menuWidth;
	public static int textX;
	public static int textY;
	public static int panelX;
	public static int panelY;
	private static byte[][] gridCodes;
	public static int[][] deltaTable;
	public static int[] rowOffsets;
	public static byte gameState;
	public static int[] iconCodeMap;
	public static int iconGap;
	public static int[] rotationAngles;
	public static int dialogX;
	public static int dialogY;
	public static int selectedIndex;
	public static Image selectedImage;
	public static Image[] pageIndicators;
	public static Image animSprite;
	public static Image[] iconArray;
	public static int currentCount;
	public static int[] drawOrder;
	public static Image[] starImages;
	public static int starRowOffset;
	public static int starHeight;
	public static int starWidth;
	public static Image starExpImage;
	public static int starExpLimit;
	public static int[] starExpPoints;
	public static String[][] strings;
	public static int[] pathCols;
	public static int[] pathRows;
	public static boolean needRedraw;
	public static boolean actionPending;
	public static byte actionCol;
	public static String[] mapNames;
	private static int screenWidth;
	private static int centerX;

	private static void loadResources() {
		Util.openStore("NLDOTS_con");
		Util.openStore("NLDOTS_rec");
		// The stores are opened before the level is reset, and mode 0 is set only after input has
		// been cleared.
		resetLevel2();
		Input.clearKeys();
		gridCodes[0] = removeCommand(gridCodes[0], 11);
		setMode((byte) 0);
	}

	private final void flushQueuedMoves() {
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
			recordMove(currentType, pathLength);
			int cost;
			// The cost is computed once and used for both the energy gain and the effect, so they
			// always match.
			addEnergy(cost = timeCost(pathLength));
			spawnEffect(cost, currentType, lastCol, lastRow, 0, 0);
			baseScore2++;
			playEvent(0);
		}
		pathLength = 0;
	}

	private static void releaseTile(int col, int row) {
		int idx = cellIds[row][col];
		if (cellData[idx][0] > 0) {
			// place the queued type and move it into slot 1
			int release = cellData[idx][0];
			setCellType(col, row, release);
			cellData[idx][1] = release;
			// Clearing slot 0 makes a second release of the same cell a no-op.
			cellData[idx][0] = 0;
		}
	}

	private static void clearMedia() {
		// Fonts other than the active one drop their glyph images, so the active font stays
		// usable.
		if (boldFontIndex != activeFont) {
			fonts[boldFontIndex].glyphImage = null;
		}
		if (colorTheme != activeFont) {
			fonts[colorTheme].glyphImage = null;
		}
	}

	private static void clearImages() {
		hasMessage = false;
		deltaTable = null;
		cellIds = null;
		cellFlags = null;
		cellData = null;
		blockBorderImages = null;
		blockImages = null;
		drawOrder = null;
		cellImages = null;
		backdropImage = null;
		explosionImages = null;
		expBlockImages = null;
		cursorImages = null;
		buttonImages = null;
		cursorFrameImages = null;
		starImages = null;
		scoreIcon = null;
		headerImages = null;
		starExpImage = null;
		digitImages = null;
		iconImage = null;
		blockOverlayImage = null;
	}

	private static void clearTexts() {
		menuItems = null;
		cheatUnlocked = null;
	}

	private static void clearLevelState() {
		levelTitle = null;
		memoryIter = 0;
		levelId = 0;
		levelLoaded = true;
		digitImages2 = null;
	}

	private static void clearMenuImages() {
		pageIndicators = null;
		iconArray = null;
		animSprite = null;
		buttonImages = null;
		cursorFrameImages = null;
		selectedImage = null;
		digitImages = null;
	}

	private static void releaseCells() {
		for (int row = 0; row < rowCount2; row++) {
			for (int col = 0; col < colCount; col++) {
				if (cellFlags[row][col] != 0) {
					releaseTile(col, row);
				}
			}
		}
	}

	private final void paintMenuList(Graphics graphics) {
		byte fontIndex = boldFontIndex;
		drawPanel(graphics, 0, 0, screenWidth, screenHeight, 0x1D1643);
		int lineH;
		int pad;
		// pad is half the line height, and totalH = pad + count * (lineH + pad). With lineH 16 and
		// three items, totalH = 8 + 3*24 = 80.
		int totalH = pad = (lineH = fonts[fontIndex].getHeight()) >> 1;
		int count = menuItems.length;
		for (int i = 0; i < count; i++) {
			totalH += lineH + pad;
		}
		int top = (screenHeight >> 1) - (totalH >> 1);
		fillRectClipped(graphics, 0, top, screenWidth, totalH, 0, 192);
		// The first line is vertically centered one pad below the band top.
		int y = top + (pad + (lineH >> 1));
		for (int i = 0; i < count; i++) {
			fonts[fontIndex].drawString(graphics, menuItems[i], screenWidth >> 1, y, 3);
			y += lineH + pad;
		}
		// A tap anywhere on screen queues action 53.
		if (isTapGesture(0, 0, screenWidth, screenHeight)) {
			pendingAction = 53;
			needRedraw = true;
		}
		paintSoftKeys(graphics, 0, 4);
	}

	private static void paintBorderLines(Graphics graphics, int side, int offset, int limit,
			int strokeA, int strokeB, boolean sibling, int len) {
		// side: 0=up 1=down 2=left 3=right
		if (sibling && (animTick & 15) > 8) {
			switch (side) {
				case 0:
					limit -= 2;
					break;
				case 1:
					limit += 2;
					break;
				case 2:
					offset -= 2;
					break;
				case 3:
					offset += 2;
					break;
			}
		}
		int spriteIndex = 0;
		// actionCounter is consumed here. It applies once, only to the up arrow when negative or
		// the down arrow when positive, and it switches to sprite 1.
		if (actionCounter != 0) {
			if ((actionCounter < 0 && side == 0) || (actionCounter > 0 && side == 1)) {
				limit += actionCounter;
				actionCounter = 0;
				spriteIndex = 1;
			}
		}
		if (sprites != null && sprites[spriteIndex] == null) {
			spriteIndex = 0;
		}
		// Only the up and down sides have sprites. Left and right always use the line fallback
		// below.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (sprites != null) {
			switch (side) {
				case 0:
					if (sprites[spriteIndex] != null) {
						drawClippedImage(graphics, sprites[spriteIndex], clipOffsets, 0, offset, limit, 33);
						return;
					}
					break;
				case 1:
					if (sprites[spriteIndex] != null) {
						drawClippedImage(graphics, sprites[spriteIndex], clipOffsets, 1, offset, limit, 17);
						return;
					}
					break;
				default:
					break;
			}
		}
		// fallback: arrow built from line segments
		int ax = 0, ay = 0, bx = 0, by = 0;
		// Each pass draws a strokeA line, then a strokeB line one pixel narrower and one pixel
		// further out. For the up arrow with len 8, the first line spans -4..4 at row 0. Later
		// passes span -3..3 at row -1 with -2..2 as the second line, and so on. The arrow ends
		// once a line has shrunk to a single point.
		int d = len;
		while (d > 0) {
			switch (side) {
				case 0:
					bx = -(ax = -(d >> 1));
					// (len - d) >> 1, because subtraction binds tighter than the shift.
					ay = by = -(len - d >> 1);
					break;
				case 1:
					bx = -(ax = -(d >> 1));
					ay = by = (len - d >> 1);
					break;
				case 2:
					ax = bx = -(len - d >> 1);
					by = -(ay = -(d >> 1));
					break;
				case 3:
					ax = bx = (len - d >> 1);
					by = -(ay = -(d >> 1));
					break;
				default:
					break;
			}
			graphics.setColor(strokeA);
			graphics.drawLine(offset + ax, limit + ay, offset + bx, limit + by);
			// The widest line is drawn only once, with no inner line paired to it.
			if (d == len) {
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
			graphics.setColor(strokeB);
			graphics.drawLine(offset + ax, limit + ay, offset + bx, limit + by);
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
			int x = (entity = cellData[index])[2] + Util.scaleCoord(entity[4]);
			paintEntity(graphics, entity, x, entity[3] + Util.scaleCoord(entity[5]));
		}
		// paintEntity leaves the board clip set, so the full-screen clip is restored for later
		// painting.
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
				int x = (bullet = bulletStates[i])[2] + Util.scaleCoord(bullet[4]);
				paintEntity(graphics, bullet, x, bullet[3] + Util.scaleCoord(bullet[5]));
			}
		}
	}

	private static void paintSprite(Graphics graphics, int kind, int[] entity, int x, int y) {
		if (kind == 0 || blockBorderImages == null) {
			return;
		}
		if (kind == TILE_BLANK && entity[10] == 0) {
			if (blockOverlayImage != null) {
				drawClippedImage(graphics, blockOverlayImage, blockOverlayData, entity[13], x, y,
						3);
			} else {
				int color = isFirstPage() ? 0x6D7DC6 : 0xFFFFFF;
				// Fallback bar: one eighth of the cell height, ending at the vertical center. With
				// cellHeight2 32, barH is 4 and barY is y + 12. Its filled width comes from
				// entity[14].
				int barH = cellHeight2 >> 3;
				int barY = y + (cellHeight2 >> 1) - barH;
				int barW = cellWidth5 - 2;
				int barX = x - (barW >> 1);
				graphics.setColor(0);
				graphics.fillRect(barX, barY, barW, barH);
				graphics.setColor(color);
				graphics.fillRect(barX, barY, entity[14], barH);
			}
		}
		// The animated block frame is used only while the entity has no pixel offset in [4] or
		// [5]. Frame = layerOffset - entity[10].
		if (entity[10] > 0 && entity[4] == 0 && entity[5] == 0 && blockImages != null
				&& blockImages[kind] != null) {
			int offset = layerOffset - entity[10];
			drawClippedImage(graphics, blockImages[kind], blockData[kind], offset, x, y,
					3);
			return;
		}
		if (kind == TILE_GOAL) {
			drawClippedImage(graphics, blockBorderImages[kind], iconCodeMap, entity[11], x,
					y, 3);
			return;
		}
		graphics.drawImage(blockBorderImages[kind], x, y, 3);
	}

	private static void paintEntity(Graphics graphics, int[] entity, int x, int y) {
		paintSprite(graphics, entity[0], entity, x, y);
		if (entity[7] > 0) {
			int spriteId = entity[9];
			// entity[7] is a 1-based frame number, and 0 means no overlay.
			int frame = entity[7] - 1;
			if (spriteId <= fixedBlockCount) {
				if (explosionImages != null && explosionImages[spriteId] != null) {
					// Overlays are drawn with the full-screen clip so they can spill past the
					// board. Afterwards the board clip is restored.
					graphics.setClip(0, 0, screenWidth, screenHeight);
					drawClippedImage(graphics, explosionImages[spriteId], explosionData, frame, x,
							y, 3);
					graphics.setClip(originX, originY, savedClipWidth, scrollX2);
				}
			} else {
				if (expBlockImages != null && expBlockImages[spriteId] != null) {
					graphics.setClip(0, 0, screenWidth, screenHeight);
					drawClippedImage(graphics, expBlockImages[spriteId], expBlockData, frame, x,
							y, 3);
					graphics.setClip(originX, originY, savedClipWidth, scrollX2);
				}
			}
		}
	}

	private static int paintButtonRow(Graphics graphics, int x, int y) {
		if (starImages == null || starImages[0] == null || starImages[1] == null) {
			return y;
		}
		int gap;
		// The shift applies to the negated width, so gap is negative and stars overlap by about an
		// eighth of their width. With starWidth 24 and cursorDelay 3: gap is -3, step 21, total =
		// 3 + 3*21 = 66, which is 2*21 + 24.
		int total = -(gap = -starWidth >> 3);
		for (int i = 0; i < cursorDelay; i++) {
			total += starWidth + gap;
		}
		// Moves from the row center to the center of the first star. In the example above, startX
		// = x - (66 - 24)/2 = x - 21.
		int startX = x - (total - starWidth >> 1);
		int rowY = y + (starRowOffset + (starHeight >> 1));
		int idx = 0;
		while (idx < cursorDelay) {
			int curY = rowY;
			int lit;
			int imgIdx;
			// Stars with index below lastY use the filled image 1, the others image 0.
			lit = (imgIdx = idx < lastY ? 1 : 0) == 1 ? 1 : 0;
			// The second star uses the alternate images at +2 when present and is raised by
			// starRowOffset.
			if (idx == 1 && starImages[imgIdx + 2] != null) {
				imgIdx += 2;
				curY -= starRowOffset;
			}
			// A positive angle keeps the star hidden. While it is zero or negative, its negation
			// is the growth frame, shown only below starExpLimit.
			if (rotationAngles[idx] <= 0) {
				graphics.drawImage(starImages[imgIdx], startX, curY, 3);
				int expCount;
				if (starExpImage != null && rotationAngles[idx] <= 0 && lit != 0
						&& (expCount = -rotationAngles[idx]) < starExpLimit) {
					drawClippedImage(graphics, starExpImage, starExpPoints, expCount, startX, curY, 3);
				}
			}
			idx++;
			startX += starWidth + gap;
		}
		y = rowY + (iconGap + (starHeight >> 1));
		return y;
	}

	private static void paintScorePanel(Graphics graphics) {
		if (cheatMode) {
			return;
		}
		// Hidden in cheat mode and once the count reaches the target for selectedIndex.
		if (currentCount >= rowOffsets[selectedIndex]) {
			return;
		}
		int fontIdx = findLastLoadedIndex(colorTheme);
		int lineH = fonts[fontIdx].getHeight();
		int lineGap = fonts[fontIdx].lineSpacing;
		int unit = lineH;
		int boxW = boxPadY + (unit << 1);
		int boxH = boxPadX + (unit << 1);
		int boxX = screenWidth - boxW >> 1;
		int boxY = screenHeight - boxH >> 1;
		drawFramedBox(graphics, 1, boxX, boxY, boxW, boxH, fontIdx == activeFont);
		int cx = centerX;
		int rowTop;
		int textY2 = (rowTop = boxY + unit) + (lineH >> 1);
		// current/target count, with an icon in front when available
		String countText = new StringBuffer().append(currentCount).append("/")
				.append(rowOffsets[selectedIndex]).toString();
		int textW = fonts[fontIdx].stringWidth(countText);
		int iconW;
		// The gap after the icon is half the width of "0", and is zero when the icon width is 0.
		int iconGap2 = (iconW = digitWidths[0]) > 0 ? fonts[fontIdx].stringWidth("0") >> 1 : 0;
		int textX0 = cx - (iconW + iconGap2 + textW >> 1);
		if (digitImages != null && digitImages[0] != null) {
			// Anchor 6 is LEFT | VCENTER, so the text follows the icon on the same midline.
			graphics.drawImage(digitImages[0], textX0, textY2, 6);
			textX0 += iconW + iconGap2;
		}
		fonts[fontIdx].drawString(graphics, countText, textX0, textY2, 6);
		int lineY = textY2 + (lineH << 1);
		for (int i = 0; i < menuItems.length; i++) {
			fonts[fontIdx].drawString(graphics, menuItems[i], cx, lineY, 3);
			lineY += lineH + lineGap;
		}
	}

	private static void drawNumberString(Graphics graphics, int index, String text, int x, int y,
			int align) {
		if (index == 0) {
			return;
		}
		if (cellImages == null || cellImages[index] == null) {
			return;
		}
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int length = text.length();
		int totalW = 0;
		// Total width counts digitWidth only, without digitSpacing, so alignment treats glyphs as
		// touching.
		for (int i = 0; i < length; i++) {
			totalW += digitWidth;
		}
		int digitH = digitHeight;
		// Align bits follow Graphics: 1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM.
		if ((align & 1) > 0) {
			x -= totalW >> 1;
		}
		if ((align & 8) > 0) {
			x -= totalW;
		}
		if ((align & 2) > 0) {
			y -= digitH >> 1;
		}
		if ((align & 32) > 0) {
			y -= digitH;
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
				off += digitWidth;
			}
			// Each glyph is cut from the strip by a one-glyph clip window while the strip is
			// shifted left by glyph * digitWidth. For '2' with digitWidth 8, the strip is drawn at
			// x - 16.
			graphics.setClip(x, y, digitWidth, digitHeight);
			graphics.drawImage(cellImages[index], x - off, y, 20);
			x += digitWidth + digitSpacing;
			// The glyph after '+' is pulled one pixel closer.
			if (ch == '+') {
				x--;
			}
		}
		// Restores the caller's clip, which the per-glyph windows replaced.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private final void paintOptionGrid(Graphics graphics) {
		if (!hasSprites()) {
			return;
		}
		int fontIdx = findLastLoadedIndex(colorTheme);
		int lineH = fonts[fontIdx].getHeight();
		int gapX = frameWidth >> 1;
		int cellPad = lineH;
		int gapY = frameWidth >> 2;
		int gridW;
		// Reduces the horizontal cell gap until the 2x2 grid fits the screen. gridW works out to
		// 2*gapX + gapY + 2*frameWidth. With frameWidth 40 and a 100-pixel screen: gapX 20, gapY
		// 10, gridW 130, so gapY drops by 30 to -20. The loop then exits after one shrink, and
		// gapY may end up negative, so cells overlap.
		do {
			gridW = (gapX << 1) - gapY;
			for (int k = 0; k < 2; k++) {
				gridW += gapY + frameWidth;
			}
			if (gridW > screenWidth) {
				int shrink;
				if ((shrink = (gridW - screenWidth) / 1) < 1) {
					shrink = 1;
				}
				gapY -= shrink;
			}
		} while (gridW > screenWidth);
		int rowGap = frameHeight >> 2;
		int gridH = (cellPad << 1) + lineH + gapX - rowGap;
		for (int k = 0; k < 2; k++) {
			gridH += rowGap + frameHeight;
		}
		int boxX = centerX - (gridW >> 1);
		int boxY = bottomMargin - (gridH >> 1);
		drawFramedBox(graphics, 1, boxX, boxY, gridW, gridH, false);
		String title = mapNames[getMenuAction(actionCol)];
		int titleY = boxY + (cellPad + (lineH >> 1));
		fonts[fontIdx].drawString(graphics, title, boxX + (gridW >> 1), titleY, 3);
		int cellY = titleY + (lineH >> 1) + cellPad + (frameHeight >> 1);
		int index = 0;
		int row = 0;
		while (row < 2) {
			int cellX = boxX + gapX + (frameWidth >> 1);
			int col = 0;
			while (col < 2) {
				// The hit area is the cell plus half the gap on each side. A tap updates actionCol
				// before drawCell runs, so the tapped cell is highlighted in the same frame.
				if (isTapGesture(cellX - (frameWidth + gapY >> 1), cellY - (frameHeight + rowGap >> 1),
						frameWidth + gapY,
						frameHeight + rowGap)) {
					idleTicks = 0;
					actionCol = (byte) index;
					pendingAction = 53;
					needRedraw = true;
				}
				drawCell(graphics, index, cellX, cellY, index == actionCol);
				index++;
				col++;
				cellX += frameWidth + gapY;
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
		if (cursorFrameImages == null || cursorFrameImages[index] == null) {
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
			graphics.drawImage(cursorFrameImages[index], x + (spacing >> 1) - off, y,
					20);
			x += charWidth[index] + spacing;
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void paintCursorFrame(Graphics graphics) {
		if (!keyHeld) {
			return;
		}
		if (gameState == 10) {
			return;
		}
		if (justLoaded) {
			return;
		}
		if (colorMode || loadingScreen) {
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
		if (active && (cursorImages == null || cursorImages[frame] == null)) {
			return;
		}
		if (cursorImages != null && cursorImages[frame] != null) {
			graphics.drawImage(cursorImages[frame], cursorX + (cellWidth5 >> 1),
					cursorY + (cellHeight2 >> 1), 3);
			return;
		}
		// Fallback: corner brackets drawn with rectangles.
		graphics.setColor(isFirstPage() ? 0x6D7DC6 : 0xFFFFFF);
		graphics.fillRect(cursorX + frame, cursorY + frame, frameCounter, 2);
		graphics.fillRect(cursorX + frame, cursorY + frame, 2, cornerLength);
		graphics.fillRect(cursorX + cellWidth5 - frameCounter - frame, cursorY + frame,
				frameCounter, 2);
		graphics.fillRect(cursorX + cellWidth5 - 2 - frame, cursorY + frame, 2,
				cornerLength);
		graphics.fillRect(cursorX + frame, cursorY + cellHeight2 - 2 - frame, frameCounter,
				2);
		graphics.fillRect(cursorX + frame, cursorY + cellHeight2 - cornerLength - frame, 2,
				cornerLength);
		graphics.fillRect(cursorX + cellWidth5 - frameCounter - frame,
				cursorY + cellHeight2 - 2 - frame, frameCounter, 2);
		graphics.fillRect(cursorX + cellWidth5 - 2 - frame,
				cursorY + cellHeight2 - cornerLength - frame, 2, cornerLength);
		// Inner black corner.
		graphics.setColor(0);
		graphics.fillRect(cursorX + frame + 1, cursorY + frame + 1, frameCounter - 1, 1);
		graphics.fillRect(cursorX + frame + 1, cursorY + frame + 1, 1, cornerLength - 1);
		graphics.fillRect(cursorX + cellWidth5 - frameCounter - frame,
				cursorY + frame + 1, frameCounter - 1, 1);
		graphics.fillRect(cursorX + cellWidth5 - 2 - frame, cursorY + frame + 1, 1,
				cornerLength - 1);
		graphics.fillRect(cursorX + frame + 1, cursorY + cellHeight2 - 2 - frame,
				frameCounter - 1, 1);
		graphics.fillRect(cursorX + frame + 1, cursorY + cellHeight2 - cornerLength - frame,
				1, cornerLength - 1);
		graphics.fillRect(cursorX + cellWidth5 - frameCounter - frame,
				cursorY + cellHeight2 - 2 - frame, frameCounter - 1, 1);
		graphics.fillRect(cursorX + cellWidth5 - 2 - frame,
				cursorY + cellHeight2 - cornerLength - frame, 1, cornerLength - 1);
	}

	private final void pauseBriefly() {
		// State 11 is set only for the one refresh that shows the message. The previous state is
		// restored before the one-second sleep, and an interrupt ends the wait early.
		byte savedState = gameState;
		gameState = 11;
		// Wrap width leaves four line heights of margin.
		menuWidth = screenWidth - (fonts[activeFont].getHeight() << 2);
		splitLines(strings[1][53], false);
		refreshScreen();
		gameState = savedState;
		try {
			Thread.sleep(1000L);
		} catch (Exception ex) {
			return;
		}
	}

	private static void paintPlayerCard(Graphics graphics) {
		if (!hasFooter) {
			return;
		}
		// A tap anywhere dismisses the card.
		if (isTapGesture(0, 0, screenWidth, screenHeight)) {
			actionPending = true;
			pendingAction = 53;
		}
		int fontIdx = findLastLoadedIndex(colorTheme);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawFramedBox(graphics, 1, panelX + dialogX, panelY + dialogY, panelWidth, panelHeight,
				fontIdx == activeFont);
		int x = textX + dialogX;
		int y = textY + dialogY;
		int count = menuItems.length;
		for (int i = 0; i < count; i++) {
			// The first row shows the bullet icon frame 1 centered instead of menuItems[0]. Each
			// row advances by its cached height.
			if (i == 0) {
				int iconX = x + (menuWidth >> 1);
				drawClippedImage(graphics, bulletImage, iconCodes, 1, iconX, y + (lineHeightsCache[i] >> 1), 3);
			} else {
				fonts[fontIdx].drawString(graphics, menuItems[i], x, y + (lineHeightsCache[i] >> 1), 6);
			}
			y += lineHeightsCache[i];
		}
	}

	private static void paintBackground(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(colorPalette[colorIndex][colorSlot]);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		// The palette color fills the screen first, so it shows wherever the backdrop image is
		// missing or transparent.
		if (backdropImage != null) {
			graphics.drawImage(backdropImage, 0, 0, 20);
		}
	}
}
