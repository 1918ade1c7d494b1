import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
   public static int fadeAlpha;
   public static int cellWidth5;
   public static int frameCounter;
   public static boolean cheatMode;
   public static boolean keysEnabled;
   public static boolean debugLog;
   public static boolean flipped;
   public static boolean fastMode;
   public static byte boldFontIndex;
   public static byte colorTheme;
   public static byte activeFont;
   public static int levelNumber2;
   public static int pageIndex;
   public static int animPhase;
   public static int[][] cellFlags;
   public static int[][] cellIds;
   public static int scrollX2;
   public static int rowCount2;
   public static int colCount;
   public static int hoverRow;
   public static byte deltaOffsetIdx;
   public static byte deltaImageIdx;
   public static byte actionCode;
   public static byte deltaXIdx;
   public static byte deltaYIdx;
   public static final int[] rankTable;
   public static int busyFlag;
   public static final int MAX_LEVEL;
   public static int cursorDelay;
   public static int pathLength;
   public static boolean animating3;
   public static int layoutA;
   public static int layoutB;
   public static Image[] sprites;
   public static int[][] levelData;
   public static int actionCounter;
   public static int[] cellCounts;
   public static boolean animating;
   public static boolean animating2;
   public static boolean actionDone;
   public static boolean keyHeld;
   public static boolean dirty;
   public static boolean dialogOpen;
   public static boolean loading;
   public static boolean exitRequested;
   public static boolean hintShown;
   public static boolean introDone2;
   public static boolean levelLoaded;
   public static boolean firstRun;
   public static boolean hasMessage;
   public static boolean busy;
   public static boolean clearScreen;
   public static boolean hidden2;
   public static int[][] cellData;
   public static Image[] blockImages;
   public static int introStep;
   public static int frameTick;
   public static int idleTicks;
   public static int frameCount2;
   public static int animTick;
   public static int blinkPhase;
   public static boolean colorMode;
   public static int currentType;
   public static int levelNumber;
   public static int cursorCol;
   public static int cursorRow;
   public static TextFont[] fonts;
   private static long freeMemoryBefore;
   public Graphics bufferGraphics;
   public static boolean hasSave;
   private static int screenHeight;
   private static int bottomMargin;
   public static int baseScore;
   public static int baseScore2;
   public static long elapsedMs;
   public static int boardCols;
   public static int boardRows;
   private int[][] board;
   public static int[] iconCodes;
   public static int baseY;
   public static Image bulletImage;
   public static int commandCode;
   public static int menuCount;
   public static boolean justLoaded;
   public static int pendingAction;
   public static boolean actionReady;
   public static boolean cancelAction;
   public static int defaultDelay;
   public static Image[] digitImages2;
   public static int rowOffset;
   public static int rowCount;
   public static int rowGap;
   public static int cellWidth3;
   public static int startX;
   public static int startY;
   public static int levelId;
   public static boolean loadingScreen;
   public static int barHeight;
   public static int memoryIter;
   public static int barFill;
   public static String levelTitle;
   public static long lastFrameTime;
   public static int barW;
   public static int barX;
   public static int barY;
   public static String[] menuItems;
   public static int menuWidth;
   public Image logoImage;
   private static Image hintImage;
   private static int hintHeight;
   private static int hintWidth;
   public short hintSize = -1;
   public static Image backgroundImage;
   public static int[][] deltaTable;
   public static boolean demoMode;
   private static Random rng;
   public static Image iconImage2;
   private int jumpProgress;
   private int jumpState;
   private int jumpCooldown;
   public static boolean needsRepaint;
   public static Image overlayImage;
   public static Image titleImage;
   public static byte gameState;
   public static boolean touchInit;
   public static boolean endPending;
   public static boolean needsRelayout;
   public static Image[] buttonImages2;
   public static boolean canResume;
   public Image bufferImage;
   public int bufferMode;
   public static int scrollX;
   public static int scrollY;
   public static Image arrowImage;
   public static Image arrowImageActive;
   public static int bandHeight;
   public static int fxFlagB;
   public static boolean musicActive;
   public static int netState;
   public static Image[] spriteImages;
   public boolean closed;
   public static String[][] strings;
   private static long memUsed;
   private static long memFree;
   private static long lastTickTime;
   private static long totalMemory;
   public static boolean inKeyHandler;
   public static int dragOffsetX;
   public static int dragOffsetY;
   public static boolean needRedraw;
   public static byte[][] actionTable;
   public static boolean actionLocked;
   public static byte actionRow;
   public static byte actionIndex;
   public static byte actionCol;
   public static byte actionSpan;
   private static int screenWidth;
   private static int centerX;

   private final byte tick() {
      long now = System.currentTimeMillis();

      // This loop ends only through a return in the key handling: -1 when a locked row is backed
      // out of, or a target index chosen from a menu row.
      while(true) {
         long next = System.currentTimeMillis();
         long elapsed = next - now;
         now = next;
         ++animTick;
         ++idleTicks;
         decayShake();
         tickRegen();
         // elapsed is the time since the previous pass, including its sleep.
         stepGrid((int)elapsed);
         updateAngle(scrollY, scrollX);
         GameUtil.tick();
         // Leaving "keys" runs the menu relayout; leaving "frame" skips it.
         frame: {
            // 35, 42, 50, 52, 53, 54 and 56 are the MIDP Canvas codes for '#', '*', '2', '4', '5',
            // '6' and '8'; each case pairs them with a negative key code.
            keys: switch (pendingAction) {
               case -7:
               case 35:
                  applyPending(pendingAction);
                  pendingAction = 0;
                  // While locked, only rows 6, 8, 13 and 21 go back to row 0; backing out of any
                  // other row ends the loop with -1.
                  if (actionLocked) {
                     switch (actionIndex) {
                        case 6:
                        case 8:
                        case 13:
                        case 21:
                           actionIndex = 0;
                           break;
                        default:
                           return -1;
                     }
                  } else {
                     // Back without a lock: row 0 goes to row 3, row 23 to row 1, rows 1, 3, 17,
                     // 19 and 30 to row 0; other rows stay.
                     switch (actionIndex) {
                        case 0:
                           actionIndex = 3;
                           break;
                        case 1:
                        case 3:
                        case 17:
                        case 19:
                        case 30:
                           actionIndex = 0;
                           break;
                        case 23:
                           actionIndex = 1;
                     }
                  }

                  // Restore the entry last selected in the row now current.
                  actionCol = actionTable[actionIndex][3];
                  break;
               case -6:
               case -5:
               case 42:
               case 53: {
                  applyPending(pendingAction);
                  pendingAction = 0;
                  actionTable[actionIndex][3] = actionCol;
                  // A table row keeps its type in column 0 and its saved selection in column 3,
                  // and from column 4 one target per entry; column 2 is the entry count of the
                  // current row. Storing actionCol first lets a later return to this row restore
                  // it.
                  byte nextIndex5 = actionTable[actionIndex][4 + actionCol];
                  // A target past the last row is not a menu row, so it leaves the loop as the
                  // result.
                  if (nextIndex5 >= actionTable.length) {
                     return nextIndex5;
                  }

                  switch (actionTable[nextIndex5][0]) {
                     case 1:
                        if (actionTable[nextIndex5][2] != 0) {
                           return nextIndex5;
                        }
                        break;
                     case 2:
                        if (actionTable[nextIndex5][3] != 0) {
                           handleMenuKey(true, 53);
                        }
                        break;
                     case 3:
                        if (actionTable[nextIndex5][3] == 0) {
                           break;
                        }

                        // Row 0 keeps its saved selection when left; any other row starts over the
                        // next time it is entered.
                        if (actionIndex > 0) {
                           actionTable[actionIndex][3] = 0;
                        }

                        actionIndex = actionTable[nextIndex5][2];
                        // For rows other than 0, a saved selection of zero or below starts at
                        // entry 0; row 0 always takes its saved value as is.
                        if (actionIndex != 0 && actionTable[actionIndex][3] <= 0) {
                           actionTable[actionIndex][3] = 0;
                           actionCol = 0;
                        } else {
                           actionCol = actionTable[actionIndex][3];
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
                  if (rotateSelection(1, 0)) {
                     pendingAction = 0;
                     break frame;
                  }

                  if (handleMenuKey(true, -4)) {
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

                  if (rotateSelection(0, 1)) {
                     pendingAction = 0;
                     break frame;
                  }

                  if (isForwardAvailable()) {
                     byte dx = 0;
                     byte dy = 0;
                     // Only a real down key moves vertically; a right key arriving by fall-through
                     // steps one column.
                     if (pendingAction != -2 && pendingAction != 56) {
                        dx = 1;
                     } else {
                        dy = 1;
                     }

                     actionCol = (byte)findNeighbor(dx, dy);
                  } else {
                     // Without a grid, selection moves in list order; actionCounter is set to 2
                     // here and -2 for the opposite direction.
                     actionCounter = 2;
                     ++actionCol;
                  }

                  // Past the last entry, wrap to the top and move the window with it; otherwise
                  // scroll one line once the selection leaves the actionSpan-line window. Example:
                  // 5 entries, span 3, top 0: entry 2 to 3 gives 3 - 0 >= 3, so the top becomes 1;
                  // entry 4 to 5 wraps to entry 0 with top 0.
                  if (actionCol >= actionTable[actionIndex][2]) {
                     actionCol -= actionTable[actionIndex][2];
                     actionRow = actionCol;
                  } else if (actionCol - actionRow >= actionSpan) {
                     ++actionRow;
                  }
                  break frame;
               case -3:
               case 52:
                  if (rotateSelection(-1, 0)) {
                     pendingAction = 0;
                     break frame;
                  }

                  if (handleMenuKey(false, -3)) {
                     pendingAction = 0;
                     break frame;
                  }
                  // falls through
               case -1:
               case 50:
                  if (!throttleTick()) {
                     break frame;
                  }

                  if (rotateSelection(0, -1)) {
                     pendingAction = 0;
                     break frame;
                  }

                  if (isForwardAvailable()) {
                     byte dx = 0;
                     byte dy = 0;
                     if (pendingAction != -1 && pendingAction != 50) {
                        dx = -1;
                     } else {
                        dy = -1;
                     }

                     actionCol = (byte)findNeighbor(dx, dy);
                  } else {
                     actionCounter = -2;
                     --actionCol;
                  }

                  // Before the first entry, wrap to the last and show it at the bottom of the
                  // window: 5 entries, span 3 give entry 4 with top 2; with 2 entries the top
                  // would be -1 and is clamped to 0.
                  if (actionCol < 0) {
                     actionCol += actionTable[actionIndex][2];
                     actionRow = (byte)(actionCol - actionSpan + 1);
                     if (actionRow < 0) {
                        actionRow = 0;
                     }
                  } else if (actionCol < actionRow) {
                     --actionRow;
                  }
                  break frame;
               default:
                  break frame;
            }

            prepareHintText();
            layoutMenu();
         }

         // Set on every pass, whether or not a key was handled.
         actionReady = true;
         if (cancelAction) {
            pendingAction = 0;
            cancelAction = false;
         }

         // A pending relayout discards any key still waiting.
         if (needsRelayout) {
            pendingAction = 0;
         }

         finishFrame();
         // Each pass waits about 33 ms on top of its own work, near 30 passes per second.
         GameUtil.sleep(33L);
      }
   }

   /**
    * Images are released before loading, so old and new assets are not held together. gameState 5
    * makes paint show the bar, and the eight advanceProgress(1) calls match the total of 8 given
    * to initProgress.
    */
   private void resetScene() {
      arrowImageActive = null;
      arrowImage = null;
      freeMenuResources();
      freeGameResources();
      iconImage2 = null;
      buttonImages2 = null;
      spriteImages = null;
      loading = true;
      gameState = 5;
      initProgress(8, 0, screenHeight - 2, screenWidth, 2, strings[0][6]);
      advanceProgress(1);
      loadGraphics();
      advanceProgress(1);
      loadLevelData(true, true);
      advanceProgress(1);
      buildBoard();
      advanceProgress(1);
      initEffects();
      fxFlagB = GameUtil.scaled(bandHeight);
      // Without a save, progress starts fresh.
      if (!hasSave) {
         resetProgress(true);
      }

      advanceProgress(1);
      loadTiles();
      advanceProgress(1);
      prepareLevel(1, false);
      initLayout();
      advanceProgress(1);
      initCursor();
      playRandomSound();
      advanceProgress(1);
      // The state switches before finishLoading, and loading stays true until the very end.
      gameState = 1;
      finishLoading();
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

      // Empty cells are skipped only while actionDone is false; once it is set, the loop runs one
      // step, so the adjacent cell must be filled and accepted by tryPlace.
      do {
         col += dx;
         row += dy;
         if (col < 0 || row < 0 || col >= colCount || row >= rowCount2) {
            return false;
         }
      } while(cellFlags[row][col] == 0 && !actionDone);

      if (cellFlags[row][col] == 0) {
         return false;
      }

      if (actionDone && !tryPlace(col, row)) {
         return false;
      }

      cursorCol = col;
      cursorRow = row;
      return true;
   }

   /**
    * Returns the board entry reached by stepping (inc, mod) from the cell holding actionCol,
    * wrapping at the edges and skipping negative cells. The board needs at least one non-negative
    * cell or the search never ends.
    */
   private final int findNeighbor(int inc, int mod) {
      int i = 0;
      int j = 0;
      boolean found = false;

      for(i = 0; i < boardRows; ++i) {
         for(j = 0; j < boardCols; ++j) {
            if (this.board[i][j] == actionCol) {
               found = true;
               break;
            }
         }

         if (found) {
            break;
         }
      }

      // If actionCol is not on the board, the search starts from the indexes left past the end,
      // which the wraps below bring back in range.
      do {
         j += inc;
         i += mod;
         if (j < 0) {
            j = boardCols - 1;
         }

         if (j >= boardCols) {
            j = 0;
         }

         if (i < 0) {
            i = boardRows - 1;
         }

         if (i >= boardRows) {
            i = 0;
         }

         // A vertical move that lands on a hole turns horizontal, toward the centre: with 5
         // columns, column 1 is below 2 and steps right.
         if (this.board[i][j] < 0 && inc == 0) {
            inc = j < boardCols >> 1 ? 1 : -1;
            mod = 0;
         }
      } while(this.board[i][j] < 0);

      return this.board[i][j];
   }

   /**
    * Wraps to the opposite end rather than by modulo: with 3 entries, 2 plus 2 gives 0, not 1. A
    * page change resets idleTicks.
    */
   private static void shiftPage(int delta) {
      commandCode += delta;
      idleTicks = 0;
      if (commandCode < 0) {
         commandCode = menuCount - 1;
      }

      if (commandCode >= menuCount) {
         commandCode = 0;
      }

   }

   /**
    * actionCol is read as a 2x2 grid 0 1 / 2 3 and must be in 0..3: any horizontal step swaps the
    * column within its row (0 and 1, 2 and 3), a vertical step swaps rows (0 and 2, 1 and 3). When
    * isBackAvailable holds, the key always counts as used.
    */
   private final boolean rotateSelection(int mod, int inc) {
      if (!isBackAvailable()) {
         return false;
      } else {
         if (mod != 0) {
            if (mod < 0) {
               if (actionCol % 2 == 0) {
                  ++actionCol;
               } else {
                  --actionCol;
               }
            } else {
               ++actionCol;
               if (actionCol % 2 == 0) {
                  actionCol -= 2;
               }
            }
         }

         if (inc != 0) {
            if (inc < 0) {
               actionCol -= 2;
               if (actionCol < 0) {
                  actionCol += 4;
               }
            } else {
               actionCol += 2;
               if (actionCol >= 4) {
                  actionCol -= 4;
               }
            }
         }

         idleTicks = 0;
         return true;
      }
   }

   private static void playRandomSound() {
      if (!demoMode && netState == 0) {
         // % keeps the sign of a negative nextInt, so abs is needed for a code in 0..3.
         sendByteCommand(Math.abs(rng.nextInt() % 4));
      }
   }

   private void handleKey(int keyCode) {
      if (flipped && !inKeyHandler) {
         inKeyHandler = true;
         switch (keyCode) {
            // 'a', 'd', 's' and 'w' pan the flipped view by a whole view width or height, kept
            // between view size minus screen size and 0 so it never passes the screen edges.
            case 97:
               dragOffsetX += getViewWidth();
               if (dragOffsetX > 0) {
                  dragOffsetX = 0;
               }
               break;
            case 100:
               dragOffsetX -= getViewWidth();
               if (dragOffsetX < getViewWidth() - screenWidth) {
                  dragOffsetX = getViewWidth() - screenWidth;
               }
               break;
            case 115:
               dragOffsetY -= getViewHeight();
               if (dragOffsetY < getViewHeight() - screenHeight) {
                  dragOffsetY = getViewHeight() - screenHeight;
               }
               break;
            case 119:
               dragOffsetY += getViewHeight();
               if (dragOffsetY > 0) {
                  dragOffsetY = 0;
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
    * Clears the per-frame requests and asks for a repaint; touchInit is reset only when a relayout
    * was requested.
    */
   public static final void endFrame() {
      if (needsRelayout) {
         touchInit = false;
      }

      endPending = false;
      needsRelayout = false;
      needsRepaint = true;
      if (canResume) {
         animating3 = false;
      }

   }

   public final void paint(Graphics g) {
      if (!this.closed) {
         // Exceptions while painting are dropped, so one failed frame does not stop later paints.
         try {
            if (flipped) {
               g.translate(dragOffsetX, dragOffsetY);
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
      if (!this.closed) {
         // When the overlay draws the frame, the state is not painted and endFrame is not called
         // from here.
         if (!paintOverlay(g, 16777215, fonts[0])) {
            this.paintState(g);
            endFrame();
         }
      }
   }

   private void paintState(Graphics g) {
      try {
         int lineHeight6;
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
               if (colorMode) {
                  this.drawBackdrop(g);
               }

               this.paintBoard(g);
               break;
            case 2:
               this.drawBackdrop(g);
               break;
            case 3:
               // At full fade nothing is drawn; the dimming pass runs only for values between 0
               // and 255.
               if (fadeAlpha >= 255) {
                  break;
               }

               this.paintMenuList(g);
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
               this.paintFrame(g);
               break;
            case 8:
               this.drawPanel(g, 0, 0, screenWidth, screenHeight, 1906243);
               this.drawMenuList(g);
               if (this.isTapGesture(0, 0, screenWidth, screenHeight)) {
                  pendingAction = 53;
                  needRedraw = true;
               }
               break;
            case 10:
               if (hasMessage || hintShown || dialogOpen || animating2 || exitRequested) {
                  this.drawBackdrop(g);
               }

               this.paintLines(g);
               break;
            case 11:
               paintBackground(g);
               int fontIdx = findLastLoadedIndex(colorTheme);
               int fontHeight = fonts[fontIdx].lineHeight();
               int lineGap = fonts[fontIdx].spacing;
               int linesCount = menuItems.length;
               int hmargin = fontHeight << 1;
               int vmargin = fontHeight << 1;
               // Height of the lines plus the gaps between them: 3 lines of height 12 with gap 2
               // give -2 + 3 × 14 = 40.
               int vheight = -lineGap;

               for(int i = 0; i < linesCount; ++i) {
                  vheight += fontHeight + lineGap;
               }

               int boxWidth = menuWidth + (hmargin << 1);
               int boxHeight = vheight + (vmargin << 1);
               if (bulletImage != null) {
                  boxHeight += baseY + lineGap;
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
               int y = bottomMargin - (boxHeight >> 1) + vmargin;
               if (bulletImage != null) {
                  drawClippedImage(g, bulletImage, iconCodes, 2, centerX, y, 17);
                  y += baseY + lineGap;
               }

               // Strings are drawn centred on y, so the first line's centre sits half a line below
               // the top.
               y += fontHeight >> 1;

               for(int i = 0; i < linesCount; ++i) {
                  fonts[fontIdx].drawString(g, menuItems[i], centerX, y, 3);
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
               // hintSize must be positive here, as it divides below.
               if (this.hintSize > 0 && this.hintSize < screenWidth) {
                  short debugX;
                  if (this.logoImage != null) {
                     g.drawImage(this.logoImage, (screenWidth >> 1) - (this.logoImage.getWidth() >> 1), screenHeight - (screenHeight >> 3) - (this.logoImage.getHeight() >> 1), 20);
                  }

                  g.setColor(185, 185, 185);
                  g.fillRect((screenWidth >> 1) - (this.hintSize >> 1) - (this.hintSize >> 2), screenHeight - (screenHeight >> 4), this.hintSize + (this.hintSize >> 1), screenHeight > 320 ? 2 : 1);
                  // Each side of the bar fades outward: channels start at 740, fall by 640 /
                  // hintSize per pixel and are shown divided by 4. With hintSize 64 the step is
                  // 10, so the first pixel is 730 >> 2 = 182 and the last 100 >> 2 = 25.
                  int r = 640 / this.hintSize;
                  int gb = 640 / this.hintSize;
                  int b = 640 / this.hintSize;
                  int rs = 740;
                  int gs = 740;
                  int bs = 740;

                  for(debugX = 0; debugX < this.hintSize; ++debugX) {
                     rs -= r;
                     gs -= gb;
                     bs -= b;
                     g.setColor(rs >> 2, gs >> 2, bs >> 2);
                     g.fillRect((screenWidth >> 1) - (this.hintSize >> 1) - debugX - 1, screenHeight - (screenHeight >> 4), 1, screenHeight > 320 ? 2 : 1);
                     g.fillRect((screenWidth >> 1) + (this.hintSize >> 1) + debugX, screenHeight - (screenHeight >> 4), 1, screenHeight > 320 ? 2 : 1);
                  }
               }

               if (fadeAlpha >= 255) {
                  break;
               }

               if (hintImage != null) {
                  g.drawImage(hintImage, centerX, bottomMargin, 3);
               }

               if (fadeAlpha > 0 && fadeAlpha < 255) {
                  BaseCanvas.fillAlpha(g, centerX - (hintWidth >> 1), bottomMargin - (hintHeight >> 1), hintWidth, hintHeight, 0, fadeAlpha);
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
            g.drawString((new StringBuffer()).append("P: ").append(memFree).toString(), 0, lineHeight6 = 0, 20);
            g.drawString((new StringBuffer()).append("M: ").append(memUsed).toString(), 0, lineHeight6 += 20, 20);
            logMemoryUsage();
            g.drawString((new StringBuffer()).append("U=").append(totalMemory - freeMemoryBefore).append(";T=").append(totalMemory).toString(), 0, lineHeight6 += 20, 20);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      endFrame();
   }

   /**
    * Three modes: a title screen for level 0, the progress bar while loading, otherwise the level
    * intro with its indicator row.
    */
   private static void paintLoading(Graphics g) {
      if (levelId == 0 && levelTitle != null) {
         g.setColor(0);
         g.setClip(0, 0, screenWidth, screenHeight);
         g.fillRect(0, 0, screenWidth, screenHeight);
         fonts[activeFont].drawString(g, levelTitle, screenWidth >> 1, screenHeight - fonts[activeFont].lineHeight() - fonts[activeFont].lineHeight(), 17);
      } else if (loading) {
         g.setClip(barX, barY, barW, barHeight);
         g.setColor(16777215);
         g.fillRect(barX, barY, barW, barHeight);
         g.setColor(16711680);
         g.fillRect(barX, barY, barFill, barHeight);
      } else {
         int lineHeight1 = fonts[0].lineHeight();
         int x = screenWidth >> 1;
         fonts[0].measure("000%");
         // The intro screen is drawn once; its images and title are then released and only the
         // indicator row repaints.
         if (loadingScreen) {
            g.setColor(1906243);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (backgroundImage != null) {
               g.drawImage(backgroundImage, 0, 0, 20);
            }

            drawBanner(g, screenWidth >> 1, bottomMargin, 3);
            int y = startY - (lineHeight1 + (lineHeight1 >> 1));
            fonts[activeFont].drawString(g, levelTitle, screenWidth >> 1, startY - (lineHeight1 << 1), 3);
            y = screenHeight - y;
            String levelLabel = (new StringBuffer()).append(strings[0][4]).append(" ").append(levelNumber + 1).toString();
            fonts[activeFont].drawString(g, levelLabel, x, y, 3);
            overlayImage = null;
            titleImage = null;
            backgroundImage = null;
            buttonImages2 = null;
            levelTitle = null;
            loadingScreen = false;
         }

         g.setClip(0, 0, screenWidth, screenHeight);
         // memoryIter / 2 + 1 indicators are lit: memoryIter 4 lights the first 3 of rowCount.
         int count = (memoryIter >> 1) + 1;
         int xx = startX + (cellWidth3 >> 1);
         int yy = startY + (rowOffset >> 1);

         for(int i = 0; i < rowCount; ++i) {
            int index = i < count ? 1 : 0;
            if (digitImages2 != null && digitImages2[index] != null) {
               g.drawImage(digitImages2[index], xx, yy, 3);
            }

            xx += cellWidth3 + rowGap;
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

   private void sendCommand(int sound, boolean signal) {
      if (!demoMode && netState == 0) {
         if (musicActive) {
            // The player is opened on first use only.
            if (Assets.soundPlayer == null) {
               refreshMenu();
               Assets.open(NET_Lizard.instance);
            }

            // A signal call plays defaultDelay instead of the given code.
            if (signal) {
               sound = defaultDelay;
            }

            Assets.playMusic(sound);
         }
      }
   }

   private static void sendByteCommand(int code) {
      if (!demoMode && netState == 0) {
         if (!musicActive) {
            return;
         }

         if (Assets.soundPlayer == null) {
            Assets.open(NET_Lizard.instance);
            // Sound data is loaded only when still missing after opening.
            if (Assets.soundData == null) {
               Assets.load();
            }
         }

         Assets.playSound(code);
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
      this.jumpState = 1;
      this.jumpProgress = 0;
      this.jumpCooldown = 0;
      currentType = 0;
      pathLength = 0;
      deltaTable = (int[][])null;
      justLoaded = true;
      busy = false;
      // Scores and timers survive while introDone2 is set; everything else resets every time.
      if (!introDone2) {
         baseScore = 0;
         baseScore2 = 0;
         elapsedMs = 0L;
         lastTickTime = 0L;
      }

      actionDone = false;
      levelLoaded = false;
      hintShown = false;
      dirty = false;
   }

   private final void processTurn() {
      if (animating) {
         return;
      }

      // With a move pending, a turn flushes queued moves instead of placing at the cursor; nothing
      // happens while animating.
      if (actionDone) {
         actionDone = false;
         flushQueuedMoves();
      } else {
         tryPlaceCell(cursorCol, cursorRow);
      }
   }
}
