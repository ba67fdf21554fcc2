import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
   public GameMidlet currentScreen;
   public int viewWidth;
   public int viewHeight;
   int cursorX2;
   private Thread gameThread;
   private long lastTickTime;
   protected long elapsedMillis;
   boolean needsRedraw;
   private int pendingAction;
   private static final int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
         131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
   private int[] cheatCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -11, -12, -4, -1, -61, -62, -59, -60, -26, -5,
         42, 48, 35, 0};
   private int cheatCodeCount;
   private int[] keyCodes;
   private int keyBuffer;
   public int frameCounter3;
   protected int state;
   private int defaultVolume;
   public int[] cellValues;
   public int currentScreen2;
   public int frameCounter4;
   public int[] cooldowns;
   public int itemCount;
   public int[] commandQueue;
   static int currentLevel;
   static boolean screenDirty;
   static long frameTime;
   static long totalTime;
   static int animTick;
   static int cursorX;
   static int cursorY;
   static int hitCount;
   static int direction;
   static int focusIndex;
   static int bonusPoints;
   static int combo;
   static int numItems;
   static final char[] digitBuffer2;
   static int[] boardCells;
   static int[] digitWidths;
   public static int[][] frameMap;
   static int[] lineBuffer;
   public static Image[] spriteImages;
   public static int[][] tileGrid;
   public static Image[] fontImages;
   public static int[] panelState;
   public static boolean fireLatched;
   static Image[] flashImages;
   static int lives;
   static int blinkD;
   static int blinkE;
   static byte audioMode;
   static int shakeX;
   static byte audioState;
   static int lastX;
   static int frameCounter;
   static int clearedLow;
   static int clearedHigh;
   static int holdCounter;
   static int[] bitTable;
   static byte[] sampleB;
   static int[] levelStats;
   public static int[] pixelBuffer;
   public static Image background;
   public static Image backBuffer;

   private void dispatchEvent(int event) {
      int screenType = this.cellValues[1] & 0xFF;
      fireLatched = false;
      if (!isOffscreen()) {
         return;
      }

      // Events whose bits above the low 12 equal 262144 (0x40000) are scheduled actions; they
      // start the press delay (state 1) only when no transition is already running and the level
      // picker (screen type 16) is not shown.
      if ((event & -4096) == 262144) {
         if (screenType != 16 && audioState == 0) {
            this.elapsedMillis = 0L;
            lastX = event;
            audioState = 1;
         }
      } else if (event == 524288) {
         this.elapsedMillis = 0L;
         lastX = event;
         audioState = 2;
         resetScrollPosition();
      } else if ((event & 1073741824) == 0) {
         dispatchCommand(event);
      }

      switch(event) {
         case 1073741825:
         case 1073741842:
            if (isLastStageReached()) {
               scheduleAction(8);
            } else if ((holdCounter & '\uffff') == 0) {
               setMode(12288);
            }
            break;
         case 1073741826:
         case 1073741829:
         default:
            break;
         case 1073741827:
            // Settings 0, 1 and 5 are flags of 0 or 1, so 1 minus the value toggles them.
            this.currentScreen.setSetting(0, 1 - this.currentScreen.getSetting(0));
            break;
         case 1073741828:
            this.currentScreen.setSetting(1, 1 - this.currentScreen.getSetting(1));
            break;
         case 1073741830:
            this.currentScreen.setSetting(5, 1 - this.currentScreen.getSetting(5));
            break;
         case 1073741831:
            resetProgress();
            scheduleAction(16);
            break;
         case 1073741832:
            frameCounter = isLastStageReached() ? 4 : 3;
            resetStack();
            scheduleAction(136);
            break;
         case 1073741833:
            frameCounter = 3;
            resetStack();
            scheduleAction(164);
            break;
         case 1073741834:
            frameCounter = 0;
            resetStack();
            scheduleAction(136);
            break;
         case 1073741835:
            frameCounter = isLastStageReached() ? 1 : 0;
            resetStack();
            scheduleAction(136);
            break;
         case 1073741836:
            performMenuAction();
            break;
         case 1073741837:
         case 1073741838:
         case 1073741839:
            break;
         case 1073741840:
         case 1073741841:
            setMode(12288);
            break;
         case 1073741843:
            writeSlotRecord(this.frameCounter4);
            // With only one item on the stack there is nothing to go back to, so screen 52 is
            // entered instead of returning.
            if (this.itemCount - 1 <= 0) {
               enterScreen(52);
            } else {
               this.elapsedMillis = 0L;
               lastX = 524288;
               audioState = 2;
               resetScrollPosition();
            }
            break;
         case 1073741844:
            this.currentScreen.setSetting(0, 1);
            setMode(4098);
            break;
         case 1073741845:
            this.currentScreen.setSetting(1, 0);
            this.currentScreen.setSetting(0, 0);
            setMode(4098);
            break;
         case 1073741846:
            frameCounter = 0;
            resetStack();
            scheduleAction(136);
            break;
         case 1073741847:
            setMode(8202);
            break;
      }

   }

   private void scheduleAction(int action) {
      this.elapsedMillis = 0L;
      // The action is tagged with 262144 so dispatchEvent and update can tell it apart from the
      // plain events with bit 30 set.
      lastX = 262144 | action;
      audioState = 2;
      resetScrollPosition();
   }

   private void setSoftKeys(int leftKey, int leftAction, int rightKey, int rightAction) {
      // Only rebuild the soft keys when one of the actions actually changes
      if (leftAction != 0 && leftAction != blinkD || rightAction != 0 && rightAction != blinkE) {
         resetSoftKeys();
         if (leftAction != -1) {
            pushState(leftKey, 1, 0, leftAction);
         }

         if (rightAction != -1) {
            pushState(rightKey, 2, 0, rightAction);
         }

         blinkD = leftAction;
         blinkE = rightAction;
      }
   }

   private void resetSoftKeys() {
      // -1 is stored so the next call to setSoftKeys always sees a change and rebuilds.
      blinkE = -1;
      blinkD = -1;
      clearStack();
   }

   private void buildMenu() {
      int screenType = this.cellValues[1] & 255;
      int leftKey = -1;
      int leftAction = -1;
      int rightKey = -1;
      int rightAction = -1;
      // Flag 256 on the screen gives it default keys: a confirm key, and a back key only when a
      // screen is below it on the stack.
      if ((this.cellValues[1] & 256) != 0) {
         leftKey = 1028;
         leftAction = 1048576;
         if (this.itemCount > 1) {
            rightKey = 1026;
            rightAction = 524288;
         }
      }

      int entryCount;
      int index;
      if (screenType == 18) {
         if (!isLastStageReached()) {
            entryCount = this.cellValues[2];
            // Entries take four ints each, starting at index 4. When six entries are listed and
            // the last stage has not been reached, the first entry is dropped by moving the rest
            // down by four, so the list shows five.
            if (entryCount == 6) {
               for(index = 8; index < this.cellValues.length; ++index) {
                  this.cellValues[index - 4] = this.cellValues[index];
               }

               this.cellValues[2] = entryCount - 1;
            }
         }
      } else if (screenType == 20) {
         this.frameCounter4 = readSlotIndex();
         if (this.frameCounter4 < 0) {
            this.frameCounter4 = 0;
         }
      } else if (screenType == 3) {
         if (this.currentScreen2 == 128) {
            leftKey = 1027;
            leftAction = 1073741847;
            String text;
            // Levels below 34 use a template whose %A and %B names come from a cycle of six
            // strings. For example, level 7 uses strings 1008 and 1009, and level 11 wraps from
            // 1012 to 1007.
            if (currentLevel < 34) {
               text = getString(1013);
               text = replaceAll(text, "%A", getString(1007 + currentLevel % 6));
               text = replaceAll(text, "%B", getString(1007 + (currentLevel + 1) % 6));
               setText(0, text, 116);
            } else {
               setText(0, getString(1014), 116);
            }
         } else {
            entryCount = this.cellValues[5];
            if ((entryCount & 1) != 0) {
               setTextFromResource(0, this.cellValues[4], 116);
            }
         }

         if (this.currentScreen2 == 88) {
            leftKey = 1027;
            leftAction = 262240;
            rightKey = 1026;
            rightAction = 524288;
         } else if (this.currentScreen2 == 96) {
            leftKey = 1027;
            leftAction = 262248;
            rightKey = 1026;
            rightAction = 524288;
         } else if (this.currentScreen2 == 104) {
            leftKey = 1027;
            leftAction = 262256;
            rightKey = 1026;
            rightAction = 524288;
         } else if (this.currentScreen2 == 112) {
            leftAction = 1073741832;

            // If any stacked screen has cooldown 164, the left key uses the variant that schedules
            // action 164.
            for(index = 0; index < this.itemCount; ++index) {
               if (this.cooldowns[index] == 164) {
                  leftAction = 1073741833;
                  break;
               }
            }

            leftKey = 1027;
            rightKey = 1026;
            rightAction = 524288;
         } else if (this.currentScreen2 == 120) {
            leftKey = 1036;
            leftAction = 8388608;
            rightKey = 1037;
            rightAction = 524288;
         } else if (this.currentScreen2 == 8) {
            leftKey = 1036;
            leftAction = 1073741841;
            rightKey = 1037;
            rightAction = 524288;
         } else if (this.currentScreen2 == 0) {
            leftKey = 1036;
            leftAction = 1073741831;
            rightKey = 1037;
            rightAction = 524288;
         } else if (this.currentScreen2 == 16) {
            leftKey = 1029;
            leftAction = 1073741834;
         } else if (this.currentScreen2 == 80) {
            rightKey = 1026;
            rightAction = 524288;
         } else if (this.currentScreen2 == 52) {
            leftKey = 1036;
            leftAction = 1073741844;
            rightKey = 1037;
            rightAction = 1073741845;
         }
      }

      // frameCounter holds a pending selection set by dispatchEvent before a screen change. It is
      // used once, then reset to -1.
      if (frameCounter != -1) {
         this.frameCounter4 = frameCounter;
         frameCounter = -1;
      }

      setSoftKeys(leftKey, leftAction, rightKey, rightAction);
   }

   private int navigate(int value, int count, long keysHeld, long keysPressed) {
      // audioMode gives the direction of the slide animation. shakeX steps 64 at a time from plus
      // or minus 256 back to 0, which takes four frames. Input is ignored until it reaches 0.
      if (audioMode < 0) {
         shakeX -= 64;
         if (shakeX == 0) {
            audioMode = 0;
         }
      } else if (audioMode > 0) {
         shakeX += 64;
         if (shakeX == 0) {
            audioMode = 0;
         }
      }

      if (audioMode == 0) {
         // Each mask covers two key bits, so either of two keys moves the selection. Both pressed
         // and held states are checked, so holding a key repeats the move.
         if ((keysPressed & 65552L) == 0L && (keysHeld & 65552L) == 0L) {
            if ((keysPressed & 131136L) == 0L && (keysHeld & 131136L) == 0L) {
               // Confirm pressed: report it instead of a new index
               if ((keysPressed & 1048608L) != 0L) {
                  return -1;
               }
            } else {
               value = wrapIndex(value, 1, count);
               shakeX = -256;
               audioMode = 1;
            }
         } else {
            value = wrapIndex(value, -1, count);
            shakeX = 256;
            audioMode = -1;
         }
      }

      return value;
   }

   private void update(long time, int delta, long keysHeld, long keysPressed) {
      int leftKey = 0;
      int leftAction = 0;
      int rightKey = 0;
      int rightAction = 0;
      if (audioState == 1) {
         // Toggle events (settings 0, 1 and 5) skip the transition and return to idle after the
         // 100 ms press feedback. Every other event goes on to the transition.
         if (this.elapsedMillis > 100L) {
            if (lastX != 1073741827 && lastX != 1073741828 && lastX != 1073741830) {
               audioState = 2;
               resetScrollPosition();
            } else {
               audioState = 0;
            }
         }
      } else if (audioState == 2) {
         // The stored event is dispatched only after bounceStep reports that the transition has
         // finished.
         if (bounceStep()) {
            resetScroll(0);
            dispatchCommand(lastX);
            audioState = 0;
         }
      } else {
         if (!isOffscreen()) {
            bounceStep();
         }

         switch(this.cellValues[1] & 0xFF) {
            case 3:
               handleScrollKeys(0, keysHeld);
               break;
            case 16:
               if ((holdCounter & 65535) != 0) {
                  --holdCounter;
                  if ((holdCounter & 65535) == 0) {
                     // The high half of holdCounter stores the target level plus one. When the
                     // countdown ends on that target, the selection moves one level forward with
                     // the slide animation. -65536 then clears the countdown and leaves a target
                     // that matches no level.
                     if (currentLevel + 1 << 16 == (holdCounter & -65536)) {
                        currentLevel = wrapIndex(currentLevel, 1, 37);
                        shakeX = -256;
                        audioMode = 1;
                     }

                     holdCounter = -65536;
                  }
               } else {
                  int next;
                  // navigate returns -1 for confirm. A locked level ignores the confirm.
                  if ((next = navigate(currentLevel, 37, keysHeld, keysPressed)) == -1) {
                     if (!isLocked(currentLevel)) {
                        dispatchEvent(1073741825);
                        return;
                     }
                  } else {
                     currentLevel = next;
                  }
               }

               // Bit 256 of frameCounter3 asks for a progress reset: every cleared bit is set to
               // -1 and the result is saved.
               if ((this.frameCounter3 & 256) != 0) {
                  clearedLow = -1;
                  clearedHigh = -1;
                  saveProgress();
                  this.frameCounter3 = 0;
               }

               if (!isLocked(currentLevel)) {
                  leftKey = 1019;
                  leftAction = 1073741825;
               } else {
                  leftKey = -1;
                  leftAction = -1;
               }

               rightKey = 1026;
               rightAction = 1073741835;
               break;
            case 17:
               break;
            default:
               if (!moveSelection(keysPressed)) {
                  handleConfirm(keysPressed);
               }
               break;
         }
      }

      setSoftKeys(leftKey, leftAction, rightKey, rightAction);
   }

   private boolean moveSelection(long heldKeys) {
      boolean moved = false;

      if ((heldKeys & 0x40004L) != 0) {
         if (this.frameCounter4 > 0) {
            --this.frameCounter4;
         } else {
            // The selection wraps at both ends over the cellValues[2] entries. This assumes that
            // count is at least one.
            this.frameCounter4 = this.cellValues[2] - 1;
         }

         moved = true;
      } else if ((heldKeys & 0x80100L) != 0) {
         if (this.frameCounter4 + 1 >= this.cellValues[2]) {
            this.frameCounter4 = 0;
         } else {
            ++this.frameCounter4;
         }

         moved = true;
      }

      return moved;
   }

   private boolean handleConfirm(long heldKeys) {
      int was = this.frameCounter4;
      boolean handled = false;

      if ((heldKeys & 0x100020L) != 0) {
         jumpTo(was);
         handled = true;
      }

      return handled;
   }

   // A level counts as locked unless its cleared bit is set and it has a table entry
   private static boolean isLocked(int level) {
      // Levels 0 to 31 use clearedLow and levels 32 and up use clearedHigh. For example, level 35
      // tests bit 3 of clearedHigh. bitTable entries come in pairs, which is why the index is
      // doubled.
      int bits = clearedLow;
      if (level > 31) {
         bits = clearedHigh;
         level -= 32;
      }

      // The bit index is rebased for clearedHigh before being used to look up bitTable.
      int notCleared = (bits >> level & 1) == 0 ? 1 : 0;
      int missing = bitTable[level << 1] == -1 ? 1 : 0;
      return notCleared != 0 || missing != 0;
   }

   private static void unlock(int level) {
      if (level < 32) {
         // The shift is written as 1 << (level - 32) because - binds tighter than <<. Levels above
         // 63 would wrap the shift count.
         clearedLow |= 1 << level;
      } else {
         clearedHigh |= 1 << level - 32;
      }

   }

   private static void clearScreen2(Graphics g) {
      // The whole 132x176 screen is filled, and the clip is then left inset by a small border for
      // the caller.
      g.setClip(0, 0, 132, 176);
      g.setColor(-14995626);
      g.fillRect(0, 0, 132, 176);
      g.setClip(3, 2, 127, 172);
   }

   private void render(Graphics g) {
      int titleId = this.cellValues[0];
      int entryCount = this.cellValues[2];
      int screenType = this.cellValues[1] & 255;
      clearScreen2(g);
      g.setClip(0, 0, 132, 176);
      // The rows are 22 pixels apart. rowY centres the list near y 89 (22 + 67). For example, 5
      // entries give listHeight 88 and a first row at 45.
      int listHeight = (entryCount - 1) * 22;
      if (titleId != -1) {
         drawString(g, getString(titleId), 66, 11, 3);
         g.setClip(3, 2, 127, 172);
         g.setColor(-16777216);
         g.drawLine(0, 22, 132, 22);
         g.setClip(0, 0, 132, 176);
      }

      int itemY = 22 + (getLineHeight() >> 1) + 2;
      switch(screenType) {
         case 3:
            if ((this.cellValues[5] & 1) != 0) {
               drawText(0, g, 8, 24, 132, 1);
            }
            break;
         case 16:
            int textY = drawItem(g, 16, itemY, currentLevel);
            drawEdges(g, textY - 8 + (getLineHeight() >> 1));
            textY += 36;
            g.setClip(0, 0, 132, 176);
            drawString(g, getString(1054), 66, textY, 17);
            textY += getLineHeight();
            drawString(g, getString(1055), 36, textY, 17);
            drawString(g, getString(1056), 96, textY, 17);
            textY += getLineHeight();
            // levelStats holds two ints per level: the score, then a time passed to formatTime.
            drawString(g, "" + levelStats[currentLevel << 1], 36, textY, 17);
            int timeLength = formatTime(levelStats[(currentLevel << 1) + 1]);
            drawTextLine(g, digitBuffer2, 0, timeLength, 96, textY, 17);
            break;
         case 17:
            break;
         default:
            int rowY = 22 + (67 - (listHeight >> 1));
            int row = 0;
            int offset = 4;

            while(row < entryCount) {
               g.setClip(0, 22, 132, 134);
               int textId = this.cellValues[offset + 0];
               int flags = this.cellValues[offset + 1];
               String label = getString(textId);
               String onText = getString(1034);
               String offText = getString(1035);
               int settingIndex = -1;
               // Flags 16, 32 and 64 link a row to settings 0, 1 and 5. The %N in its label is
               // replaced with the on or off text.
               if ((flags & 16) != 0) {
                  settingIndex = 0;
               } else if ((flags & 32) != 0) {
                  settingIndex = 1;
               } else if ((flags & 64) != 0) {
                  settingIndex = 5;
               }

               if (settingIndex != -1) {
                  label = replaceAll(label, "%N", this.currentScreen.getSetting(settingIndex) == 1 ? onText : offText);
               }

               if (this.frameCounter4 == row) {
                  drawButton(g, 66, rowY, 100, 16, 3, audioState == 1);
               }

               drawString(g, label, 66, rowY, 3);
               rowY += 22;
               ++row;
               offset += 4;
            }
            break;
      }

      // Slots 4 and 8 of commandQueue hold the string ids of the right and left soft keys. 0 means
      // no key is shown there.
      if (this.commandQueue[4] != 0) {
         g.setClip(0, 0, 132, 176);
         drawButton(g, 80, 161, 56, 23, 20, false);
         g.setClip(0, 0, 132, 176);
         drawString(g, getString(this.commandQueue[4]), 83, 175, 36);
      }

      if (this.commandQueue[8] != 0) {
         g.setClip(0, 0, 132, 176);
         drawButton(g, -4, 161, 56, 23, 20, false);
         g.setClip(0, 0, 132, 176);
         drawString(g, getString(this.commandQueue[8]), 49, 175, 40);
      }

      // The high 16 bits of lives hold the background's y position.
      int backgroundY = lives >> 16;
      drawBackground(g, backgroundY, 0);
   }

   private int drawItem(Graphics g, int left, int top, int level) {
      int lineY = top + getLineHeight();
      String heading = getString(1053);
      heading = replaceAll(heading, "%N", "" + (level + 1));
      drawString(g, heading, 66, lineY, 3);
      lineY += getLineHeight();
      if (isLocked(level)) {
         drawString(g, "?????", 66, lineY, 3);
      } else {
         drawString(g, getString(1089 + level), 66, lineY, 3);
      }

      // Returns the y of the level-name line, which the caller uses to place the arrows.
      return lineY -= getLineHeight();
   }

   private void drawEdges(Graphics g, int y) {
      // Bit 8 of the elapsed time makes the arrows move one pixel about every 256 ms, but only
      // while the screen is still moving offscreen.
      int shift = (int)this.elapsedMillis >> 8 & 1;
      if (!isOffscreen()) {
         shift = 0;
      }

      g.drawImage(flashImages[7], 0 + shift, y, 6);
      g.drawImage(flashImages[8], 132 - shift, y, 10);
   }

   private static int wrapIndex(int value, int delta, int size) {
      int result = value + delta;
      if (result < 0) {
         // Only one wrap is applied, so delta must lie within -size to size.
         result += size;
      }

      if (result >= size) {
         result -= size;
      }

      return result;
   }

   private static void drawButton(Graphics g, int x, int y, int width, int height, int anchor, boolean highlighted) {
      if (anchor == 0) {
         anchor = 20;
      }

      // Masks 50 and 13 pick out the vertical bits (VCENTER 2, BOTTOM 32) and horizontal bits
      // (HCENTER 1, RIGHT 8) of the Graphics anchor. An anchor of 0 is treated as TOP|LEFT (20).
      switch(anchor & 50) {
         case 2:
            y -= height >> 1;
            break;
         case 32:
            y -= height;
            break;
         default:
            break;
      }

      switch(anchor & 13) {
         case 1:
            x -= width >> 1;
            break;
         case 8:
            x -= width;
            break;
         default:
            break;
      }

      g.setColor(highlighted ? -6495805 : -8939009);
      g.fillRect(x, y, width, height);
      g.setColor(-1);
      g.drawRect(x, y, width, height);
      g.drawRect(x + 1, y + 1, width - 2, height - 2);
   }

   private void drawBackground(Graphics g, int y, int theme) {
      if (flashImages[21] != null) {
         if (y < 176) {
            // y is rounded down to an even value. The strip then scrolls up and down by up to 40
            // pixels as animTick moves through a cycle of 20.
            int rowY = y & -2;
            g.setClip(0, rowY, 132, 8);
            int waveOffset = absValue((animTick >> 1) % 10 - 5) * 8;

            int column;
            // Each theme has two images: the frame at 21 + 2*theme and the tiled strip just after
            // it.
            for(column = 0; column < 132; column += flashImages[21 + (theme << 1) + 1].getWidth()) {
               g.drawImage(flashImages[21 + (theme << 1) + 1], column, rowY - waveOffset, 20);
            }

            g.setClip(0, 0, 132, 176);
            rowY += 8;

            for(column = 0; column < 132; column += 16) {
               g.drawImage(flashImages[21 + (theme << 1)], column, rowY, 20);
            }

            // Below the 8-pixel strip and a 63-pixel frame band, the rest of the screen is filled
            // with the theme's first palette color.
            rowY += 63;
            g.setColor(panelState[theme << 2]);
            g.fillRect(0, rowY, 132, 176 - rowY);
         }

      }
   }

   private void loadAssets() {
      panelState = GameMidlet.readIntTable(164);

      try {
         loadMainImages();

         for(int theme = 0; theme < 5; ++theme) {
            flashImages[21 + (theme << 1)] = loadFrame(theme);
            flashImages[21 + (theme << 1) + 1] = loadIcon(theme);
            // state counts how many themes have loaded so far. If loading fails, the count stops
            // there and the images loaded so far are kept.
            ++this.state;
         }
      } catch (Exception e) {
      }

      // The source images and the scratch buffer are needed only while the themed images are
      // built. They are dropped afterwards to free memory.
      releaseImages();
   }

   private Image loadFrame(int theme) {
      return recolorImage(theme);
   }

   private Image loadIcon(int theme) {
      return loadFullImage();
   }

   private static String replaceAll(String text, String pattern, String replacement) {
      int index;
      while((index = text.indexOf(pattern)) >= 0) {
         text = text.substring(0, index) + replacement + text.substring(index + pattern.length());
      }

      return text;
   }

   public GameScreen(GameMidlet midlet) throws IOException {
      super(false);
      int[] actionMasks = {8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304, 16777216};
      this.defaultVolume = 100;
      loadState(midlet);
   }

   private static void loadMainImages() throws IOException {
      backBuffer = GameMidlet.createImage(165);
      background = GameMidlet.createImage(163);
      // The buffer holds at least 1024 ints, because recolorImage reads a 16x64 region into it.
      pixelBuffer = new int[maxOf(1024, backBuffer.getHeight() * backBuffer.getWidth())];
   }

   private static void releaseImages() {
      pixelBuffer = null;
      backBuffer = null;
      background = null;
   }

   // Replaces every opaque pixel's low nibble with a color from the theme's palette
   private static Image recolorImage(int theme) {
      Object placeholder = null;
      // A 16x64 region is read, so this needs pixelBuffer to hold 1024 ints. The palette has four
      // entries per theme, so the nibble is expected to be 0 to 3.
      background.getRGB(pixelBuffer, 0, 16, 0, 0, 16, 64);

      for(int index = 0; index < 1024; ++index) {
         if ((pixelBuffer[index] & -16777216) != 0) {
            // Fully transparent pixels are left alone. Every other pixel is replaced entirely by
            // the palette color, including its alpha.
            pixelBuffer[index] = panelState[(theme << 2) + (pixelBuffer[index] & 15)];
         }
      }

      Image image = Image.createRGBImage(pixelBuffer, 16, 64, true);
      return image;
   }

   // Copies the image with pure black turned transparent
   private static Image loadFullImage() {
      int width = backBuffer.getWidth();
      int height = backBuffer.getHeight();
      backBuffer.getRGB(pixelBuffer, 0, width, 0, 0, width, height);

      for(int index = 0; index < width * height; ++index) {
         // Only exact opaque black (0xFF000000) becomes transparent. Near-black pixels are kept.
         if (pixelBuffer[index] == -16777216) {
            pixelBuffer[index] = 0;
         }
      }

      Image image = Image.createRGBImage(pixelBuffer, width, height, true);
      return image;
   }

   public static void allocImages(int count) {
      fontImages = new Image[count];
   }

   public static void loadImage(int index, byte[] data, int offset, int length) {
      fontImages[index] = Image.createImage(data, offset, length);
   }

   private static void drawFrame(Graphics g, int index, int x, int y, boolean mirrored) {
      int width = fontImages[index].getWidth();
      int height = fontImages[index].getHeight();
      g.drawRegion(fontImages[index], 0, 0, width, height, mirrored ? 2 : 0, x, y, 20);
   }

   private static void drawSprite(Graphics g, int[] spriteData, int base, int x, int y, int frame) {
      Image sheet = spriteImages[spriteData[base + 10]];
      int frameWidth = spriteData[base + 3];
      int frameHeight = spriteData[base + 4];
      // spriteData[base + 6] is the number of frames per row of the sheet. For example, with 4 per
      // row and 10-pixel frames, frame 6 comes from x 20, y 10.
      int sourceX = frame % spriteData[base + 6] * frameWidth;
      int sourceY = frame / spriteData[base + 6] * frameHeight;
      // The sign bit of the first entry marks a mirrored sprite
      int transform = (spriteData[base + 0] & 0x80000000) != 0 ? 2 : 0;
      int anchorX = spriteData[base + 8];
      int anchorY = spriteData[base + 9];
      if (transform != 0) {
         // For a mirrored sprite, the anchor is measured from the other side of the frame so the
         // sprite stays in place.
         anchorX = frameWidth - anchorX;
      }

      int left = x - anchorX;
      int top = y - anchorY;
      // The clip limits drawing to one frame cell, so neighbouring frames on the sheet never show.
      // The caller's clip is left changed.
      g.setClip(left, top, frameWidth, frameHeight);
      g.drawRegion(sheet, sourceX, sourceY, frameWidth, frameHeight, transform, left, top, 20);
   }

   private static void drawPolygon(Graphics g, int x, int y, int shapeValue, int shapeSet, int color) {
      int shape = shapeValue & '\uffff';
      if (shape != 0) {
         // A shape value of 0 means "none". Shape n uses the six ints (three x,y pairs) starting
         // at (n-1)*6.
         --shape;
         int offset = shape * 6;
         g.setColor(color);
         g.fillTriangle(x + frameMap[shapeSet][offset + 0], y + frameMap[shapeSet][offset + 1], x + frameMap[shapeSet][offset + 2], y + frameMap[shapeSet][offset + 3], x + frameMap[shapeSet][offset + 4], y + frameMap[shapeSet][offset + 5]);
      }
   }
}
