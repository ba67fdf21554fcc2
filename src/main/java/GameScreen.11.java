import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
   int currentCommand;
   public GameMidlet currentScreen;
   public int cursorX;
   public int cursorY;
   int cursorX2;
   int cursorY2;
   private Thread gameThread;
   private long lastTickTime;
   protected long elapsedMillis;
   boolean needsRedraw;
   private int pendingAction;
   private static final int[] bitMasks = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
   private int[] keyCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -11, -12, -4, -1, -61, -62, -59, -60, -26, -5, 42, 48, 35, 0};
   private int[] cheatCodes;
   public int frameCounter3;
   protected int state;
   public int[] cellValues;
   public int currentScreen2;
   public int frameCounter4;
   static char[][] textLines;
   static int currentLevel;
   public static boolean paused2;
   public static int currentMode;
   static boolean soundOn;
   static boolean dirty3;
   static long elapsedMillis2;
   static long frameTime2;
   static long totalTime;
   static int state2;
   static int lives;
   static int bonusPoints;
   static int cursorX4;
   static int currentBest;
   static int bonusStep;
   static int animFrame;
   static int colOffset;
   static int countC;
   static int direction;
   static int activeOffset;
   static int baseHeight;
   static int hitCount;
   static final char[] digitBuffer2;
   static int[] boardCells;
   static int[] bufferL;
   static int[][] collisionMap2;
   static int[] digitWidths;
   public static Image[] spriteImages;
   static final int[] indexTable;
   public static int[] animFrames;
   public static int[][] tileGrid;
   public static int[] panelH;
   public static int[] panelFlags;
   public static Image[] fontImages;
   public static final String[] commandLabels;
   public static int[] panelState;
   public static boolean fireLatched;
   public static int accumulatedTicks;
   public static int flashCount;
   public static int flashStep;
   static Image[] flashImages;
   static byte[] flags;
   static int blinkA;
   static int blinkColor;
   static int blinkB;
   static int blinkC;
   static int shakeX;
   static int lastX;
   static int frameCounter;
   static int clearedLow;
   static int clearedHigh;
   static int holdCounter;
   static int[] bitTable;
   static byte[] byteData;
   static byte[] sampleB;
   static int[] levelStats;
   static byte changeFlags;

   /**
    * The bits under mask 2044 pick the comparison. Any value that names none of the five listed
    * operators gives false.
    */
   private static boolean evaluateCondition(int value, int left, int right) {
      boolean result = false;
      switch(value & 2044) {
      case 8:
         result = left == right;
         break;
      case 16:
         result = left > right;
         break;
      case 32:
         result = left < right;
         break;
      case 64:
         result = left >= right;
         break;
      case 128:
         result = left <= right;
      }

      return result;
   }

   // Sprite layout from offset: +3 cell width, +4 cell height, +5 rows, +6 cols, +7 frame, +8/+9 anchor, +10 image
   private static void initSprite(int[] sprite, int offset, int image, int rows, int cols, int anchorX, int anchorY) {
      Image img = spriteImages[image];
      sprite[offset + 3] = img.getWidth() / cols;
      sprite[offset + 4] = img.getHeight() / rows;
      sprite[offset + 5] = rows;
      sprite[offset + 6] = cols;
      sprite[offset + 7] = 0;
      sprite[offset + 8] = anchorX;
      sprite[offset + 9] = anchorY;
      sprite[offset + 10] = image;
   }

   private void drawSpriteIfVisible(Graphics g, int[] sprite, int offset, int x, int y, int frame) {
      if(!isSpriteVisible(sprite, offset, x, y)) {
         return;
      }

      drawSprite(g, sprite, offset, x, y, frame);
   }

   private void drawSpriteCurrent(Graphics g, int[] sprite, int offset, int x, int y) {
      this.drawSpriteIfVisible(g, sprite, offset, x, y, sprite[offset + 7]);
   }

   private static boolean isSpriteVisible(int[] sprite, int offset, int x, int y) {
      int dx = x - sprite[offset + 8];
      int dy;
      // Visible means any part of the frame overlaps the 132x176 screen once the anchor is
      // subtracted from x and y.
      if((dy = y - sprite[offset + 9]) < -sprite[offset + 4] || dy > 176 || dx < -sprite[offset + 3] || dx > 132) {
         return false;
      }

      return true;
   }

   private static int getSpriteHeight(int[] sprite, int offset) {
      return sprite[offset + 4];
   }

   private static void advanceSpriteFrame(int[] sprite, int offset) {
      // Frames run row by row through a rows*cols grid. The index wraps to 0 after the last frame.
      int frames = sprite[offset + 5] * sprite[offset + 6];
      if(++sprite[offset + 7] == frames) {
         sprite[offset + 7] = 0;
      }

   }

   private static int nextFrameIndex(int[] sprite, int offset, int frame) {
      int frames = sprite[offset + 5] * sprite[offset + 6];
      if(++frame == frames) {
         frame = 0;
      }

      return frame;
   }

   /**
    * Writes the time into digitBuffer2 as [hh:]mm:ss and returns the number of chars written. For
    * 3725 seconds that is "01:02:05", length 8, so the buffer must hold at least 8 chars.
    */
   private static int formatTime(int seconds) {
      int hours = seconds / 3600;
      int minutes = seconds / 60 % 60;
      int secs = seconds % 60;
      int pos = 0;
      if(hours > 0) {
         if(hours < 10) {
            digitBuffer2[pos++] = '0';
            digitBuffer2[pos++] = (char)('0' + hours);
         } else {
            digitBuffer2[pos++] = (char)('0' + hours / 10);
            digitBuffer2[pos++] = (char)('0' + hours % 10);
         }

         digitBuffer2[pos++] = ':';
      }

      if(minutes < 10) {
         digitBuffer2[pos++] = 48;
         digitBuffer2[pos++] = (char)('0' + minutes);
      } else {
         digitBuffer2[pos++] = (char)('0' + minutes / 10);
         digitBuffer2[pos++] = (char)('0' + minutes % 10);
      }

      digitBuffer2[pos++] = 58;
      if(secs < 10) {
         digitBuffer2[pos++] = 48;
         digitBuffer2[pos++] = (char)('0' + secs);
      } else {
         digitBuffer2[pos++] = (char)('0' + secs / 10);
         digitBuffer2[pos++] = (char)('0' + secs % 10);
      }

      return pos;
   }

   // Sine of an angle in degrees, 10-bit fixed point, by Taylor series
   private static int sinFixed(int angle) {
      while(angle > 180) {
         angle -= 360;
      }

      while(angle < -180) {
         angle += 360;
      }

      // 143/8 = 17.875, close to 1024*pi/180, so this turns degrees into radians with a 10-bit
      // fraction. For 90 degrees: 90*143 >> 3 = 1608, about 1.571*1024.
      angle = angle * 143 >> 3;
      int sum = 0;
      int term = angle;
      int sign = 1;

      // Each term is the previous one times angle/(n+1), shifted back down by 10 bits to stay in
      // the same fixed point. Odd powers are summed with alternating signs.
      for(int n = 1; n < 10; ++n) {
         if((n & 1) == 1) {
            sum += term * sign;
            sign = -sign;
         }

         // term is multiplied by a value up to about 3217 (pi*1024) before the shift. The first
         // angle wrap keeps this inside int range.
         term *= angle;
         term /= n + 1;
         term >>= 10;
      }

      return sum;
   }

   // Cosine of an angle in degrees, 10-bit fixed point, by Taylor series
   private static int cosFixed(int angle) {
      while(angle > 180) {
         angle -= 360;
      }

      while(angle < -180) {
         angle += 360;
      }

      angle = angle * 143 >> 3;
      // cos starts at 1.0 (1024) and adds only the even-power terms, with the sign flipped on each
      // odd step.
      int sum = 1024;
      int term = angle;
      int sign = 1;

      for(int n = 1; n < 10; ++n) {
         if((n & 1) == 1) {
            sign = -sign;
         } else {
            sum += term * sign;
         }

         term *= angle;
         term /= n + 1;
         term >>= 10;
      }

      return sum;
   }

   /**
    * Operands carry an 8-bit fraction, so the product is shifted back by 8. For example 256*512 >>
    * 8 = 512, that is 1.0 * 2.0 = 2.0. The raw product must fit in an int.
    */
   private static int fixedMultiply(int a, int b) {
      return (a & -1) * (b & -1) >> 8;
   }

   private void loadIntTable(byte[] data, int offset, int length) {
      int[] values = bytesToInts(data, offset, length);

      int pos;
      // applyScriptBlock returns how many words past the opcode it consumed. pos then skips them,
      // so each block is read exactly once.
      for(pos = 0; pos < values.length; ++pos) {
         pos += this.applyScriptBlock(values[pos], values, pos + 1);
      }

   }

   private static int[] bytesToInts(byte[] data, int offset, int length) {
      // Words are read big-endian, 4 bytes each. length should be a multiple of 4; any remainder
      // would index past the int array.
      int[] ints = new int[length >> 2];

      for(int pos = 0; pos < length; pos = (pos & -1) + 4) {
         ints[(pos & -1) >> 2] = ((data[pos + offset] & 255) << 24) + ((data[pos + offset + 1] & 255) << 16) + ((data[pos + offset + 2] & 255) << 8) + (data[pos + offset + 3] & 255);
      }

      return ints;
   }

   private void restoreState(GameMidlet midlet) throws IOException {
      this.initScreen(midlet);
   }

   private static DataInputStream openResourceStream(int id) {
      return GameMidlet.findEntryStream(id);
   }

   public static byte[] loadResourceBytes(int id) {
      return GameMidlet.readEntryBytes(id);
   }

   private Image loadImage(int id) {
      byte[] data;
      return Image.createImage(data = loadResourceBytes(id), 0, data.length);
   }

   private static Image createFilledImage(int width, int height, int color) {
      Image image;
      Graphics graphics;
      (graphics = (image = Image.createImage(width, height)).getGraphics()).setColor(color);
      graphics.fillRect(0, 0, width, height);
      return image;
   }

   private void recordLevelResult(boolean won) {
      // levelStats holds two ints per level: the best score at 2*level and the recorded seconds at
      // 2*level+1. 74 entries cover levels 0..36.
      int stored0 = levelStats[currentLevel << 1];
      int stored1 = levelStats[(currentLevel << 1) + 1];
      changeFlags = 0;
      if(won) {
         if(currentBest > stored0) {
            levelStats[currentLevel << 1] = currentBest;
            changeFlags = (byte)(changeFlags | 1);
         }

         int seconds = (int)elapsedMillis2 / 1000;
         // Level 36 keeps the longest time. Every other level keeps the shortest. A stored 0 means
         // no time yet, so any time is taken.
         int bonusLevel = currentLevel >= 36 && currentLevel <= 36?1:0;
         if(stored1 == 0 || bonusLevel != 0 && seconds > stored1 || bonusLevel == 0 && seconds < stored1) {
            levelStats[(currentLevel << 1) + 1] = seconds;
            changeFlags = (byte)(changeFlags | 2);
         }

         int index;
         if(isLocked(index = wrapIndex(currentLevel, 1, 37))) {
            unlock(index);
            // The unlocked level index goes in the high 16 bits and 20 in the low 16 bits.
            holdCounter = index << 16 | 20;
         }
      }

      this.resetStack();
      if(changeFlags != 0) {
         // Takes a different screen when a level at position 6 of each group of 7 is won for the
         // first time (no best score stored yet).
         if(currentLevel > 0 && currentLevel % 7 == 6 && stored0 == 0) {
            this.enterScreen(128);
            return;
         }

         this.setMode(8202);
         return;
      }

      this.enterScreen(24);
   }

   private String getLevelName() {
      return this.getString(1089 + currentLevel);
   }

   private String getLevelLabel() {
      return replaceAll(this.getString(1053), "%N", (new StringBuffer()).append("").append(currentLevel + 1).toString());
   }

   private boolean checkFlag() {
      if(this.currentScreen.getSetting(5) != 0) {
         return true;
      }

      return false;
   }

   private void writeSlotRecord(int slot) {
      this.currentScreen.setLocale(commandLabels[slot]);
      byte[] data;
      (data = new byte[1])[0] = (byte)slot;
      this.currentScreen.storeRecord(2, data, false);
   }

   private int readSlotIndex() {
      byte[] data;
      // -1 means no slot has been stored yet. Callers treat a negative value as no selection.
      if((data = this.currentScreen.getRecord(2)) == null) {
         return -1;
      }

      return data[0];
   }

   private void loadState(GameMidlet midlet) throws IOException {
      this.restoreState(midlet);
   }

   private static void loadMenuImages() throws IOException {
      flashImages[9] = GameMidlet.createImage(160);
      flashImages[10] = GameMidlet.createImage(159);
   }

   private void loadIconImages() throws IOException {
      flashImages[7] = GameMidlet.createImage(161);
      flashImages[8] = GameMidlet.createImage(162);
      ++this.state;
      ++this.state;
      this.loadAssets();
      ++this.state;
      ++this.state;
   }

   private void enterState(int mode) throws IOException {
      switch(mode) {
      case -1:
         this.state = 0;
         this.currentScreen.loadSettings();
         this.state += 10;
         this.initMenu();
         this.state += 10;
         this.loadFont(184);
         this.state += 10;
         loadMenuImages();
         this.setArrowImages(flashImages[9], flashImages[10]);
         this.state = 40;
         sleepMillis(20L);
         return;
      case 1:
         this.state = 0;
         blinkA = 0;
         flags = GameMidlet.readEntryBytes(183);
         this.loadIconImages();
         flashImages[1] = GameMidlet.createImage(132);
         ++this.state;
         flashImages[2] = GameMidlet.createImage(133);
         ++this.state;
         flashImages[0] = flashImages[1];
         // Centres the image vertically on the 176 px screen and stores the result as 16.16 fixed
         // point.
         blinkColor = 176 - flashImages[0].getHeight() >> 1 << 16;
         ++this.state;
         this.loadAssetGroup(2);

         // Sounds are optional here: a failed load is ignored and loading goes on.
         try {
            this.loadSound(129);
            this.loadSound(130);
            this.loadSound(131);
         } catch (Exception e) {
            ;
         }

         bitTable = GameMidlet.readIntTable(178);
         sampleB = GameMidlet.readEntryBytes(176);
         ++this.state;
         byteData = GameMidlet.readEntryBytes(177);
         ++this.state;
         // unloadResources runs only after every resource this case needs has been read.
         GameMidlet.unloadResources();
         this.loadProgress();
         this.elapsedMillis = 0L;
         return;
      case 2:
         this.state = 0;
         blinkA = currentLevel + 1;
         // bitTable holds an offset and a length for each level, at 2*level and 2*level+1, into
         // byteData.
         this.loadLevelData(sampleB, byteData, bitTable[currentLevel << 1], bitTable[(currentLevel << 1) + 1], false);
         return;
      case 3:
         clearTextCache();
         blinkA = -1;
         return;
      case 4:
         this.scheduleAction(136);
         return;
      case 5:
         {
            this.saveProgress();
            this.enterScreen(24);
            break;
         }
      default:
         break;
      }
   }

   private void loadLevelData(byte[] data, byte[] other, int offset, int length, boolean flag) {
      this.loadIntTable(data, 0, data.length);
      this.loadIntTable(other, offset, length);
      this.loadLevel(flag);
   }

   private static byte[] intsToBytes(int[] values) {
      byte[] bytes = new byte[values.length << 2];
      int i = 0;

      int pos;
      for(pos = 0; i < values.length; pos += 4) {
         bytes[pos + 0] = (byte)(values[i] >> 24 & 255);
         bytes[pos + 1] = (byte)(values[i] >> 16 & 255);
         bytes[pos + 2] = (byte)(values[i] >> 8 & 255);
         bytes[pos + 3] = (byte)(values[i] & 255);
         ++i;
      }

      return bytes;
   }

   private static int[] readInts(int[] dest, byte[] src, int srcOffset) {
      int i = 0;

      int pos;
      for(pos = 0; i < dest.length; pos += 4) {
         dest[i] = (src[srcOffset + pos + 0] & 255) << 24 | (src[srcOffset + pos + 1] & 255) << 16 | (src[srcOffset + pos + 2] & 255) << 8 | src[srcOffset + pos + 3] & 255;
         ++i;
      }

      return dest;
   }

   /**
    * Record layout: tag byte 'y', then currentLevel, clearedLow and clearedHigh as big-endian
    * ints, then all 74 levelStats ints. loadProgress must read back in this same order.
    */
   private void saveProgress() {
      try {
         ByteArrayOutputStream stream;
         (stream = new ByteArrayOutputStream()).write('y');
         writeBigEndianInt(stream, currentLevel);
         writeBigEndianInt(stream, clearedLow);
         writeBigEndianInt(stream, clearedHigh);
         byte[] bytes = intsToBytes(levelStats);
         stream.write(bytes, 0, bytes.length);
         stream.close();
         byte[] record = stream.toByteArray();
         this.currentScreen.storeRecord(0, record, true);
      } catch (Exception e) {
         ;
      }

   }

   private static void writeBigEndianInt(OutputStream stream, int value) throws IOException {
      stream.write(value >> 24 & 255);
      stream.write(value >> 16 & 255);
      stream.write(value >> 8 & 255);
      stream.write(value & 255);
   }

   private static int readBigEndianInt(byte[] data, int offset) {
      return ((data[offset++] & 255) << 24) + ((data[offset++] & 255) << 16) + ((data[offset++] & 255) << 8) + (data[offset] & 255);
   }

   private void loadProgress() {
      levelStats = new int[74];
      int loaded = 0;
      byte[] data = this.currentScreen.getRecord(0);
      ++this.state;
      if(data != null) {
         try {
            int offset = 0;
            int tag;
            // 121 is the 'y' tag written by saveProgress. Any other tag, a missing record, or a
            // short record that throws all fall through to resetProgress.
            if((tag = data[offset++] & 255) == 121) {
               currentLevel = readBigEndianInt(data, offset);
               offset += 4;
               clearedLow = readBigEndianInt(data, offset);
               offset += 4;
               clearedHigh = readBigEndianInt(data, offset);
               offset += 4;
               // These increments move the loading progress counter shown by drawProgressBar. They
               // do not affect the data.
               ++this.state;
               ++this.state;
               readInts(levelStats, data, offset);
               ++this.state;
               ++this.state;
               ++this.state;
               loaded = 1;
            }
         } catch (Exception e) {
            ;
         }
      }

      if(loaded == 0) {
         this.resetProgress();
      }

   }

   private void resetProgress() {
      for(int i = 0; i < levelStats.length; ++i) {
         levelStats[i] = 0;
      }

      currentLevel = 0;
      clearedLow = 1;
      clearedHigh = 16;
      holdCounter = -65536;
      // Stores a null record in slot 0, which clears the saved progress.
      this.currentScreen.storeRecord(0, (byte[])null, true);
   }

   private boolean isLastStageReached() {
      return this.isSpecialStage();
   }

   private boolean isSpecialStage() {
      int i;
      if((i = this.cellValues[1] & 255) == 19) {
         return true;
      }

      return false;
   }

   private void handleActionKey() {
      // The kind is bits 12..15 of currentCommand. Kind 12288 opens the start menu unless the game
      // is paused; any other kind goes to screen 136.
      int kind = this.currentCommand & 61440;
      this.resetStack();
      if(kind == 12288) {
         if(!isPaused()) {
            this.showStartMenu();
            this.enterScreen(164);
            return;
         }
      } else {
         this.enterScreen(136);
      }

   }

   private boolean tryAdvance() {
      // Returns false while the command group is 268435456, so no advance happens during that
      // phase.
      if((this.currentCommand & -268435456) == 268435456) {
         return false;
      }

      if((this.currentCommand & '\uf000') == 12288) {
         this.showStartMenu();
         this.enterScreen(164);
      }

      this.clearKeys();
      return true;
   }

   private void drawStageIntro(Graphics g, int stage, int progress) {
      int pad = 0;
      drawProgressBar(g, progress);
      String text = this.getString(stage >= 9?1001:1000);
      int textWidth = measureString(text) + 12;
      fillFramedRect(g, 132 - textWidth >> 1, 79, textWidth, getLineHeight() + 8, -12889709);
      g.setClip(0, 0, 132, 176);
      drawString(g, text, 66, 83, 17);
   }

   private static void drawProgressBar(Graphics g, int progress) {
      if(progress > 0) {
         g.setColor(-15757835);
         int total = 40;
         if(flags != null && blinkA != -1) {
            total = flags[blinkA] & 255;
         }

         // The bar is 44 px wide at full progress. total defaults to 40 and is replaced by the
         // per-entry count in flags once flags is loaded. minOf caps the fill so progress above
         // total cannot overrun the frame.
         g.fillRect(44, 156, minOf(44, (progress - 1) * 44 / total), 6);
         g.setColor(0);
         g.drawRect(44, 156, 43, 5);
      }
   }

   private static void clearScreen(Graphics g) {
      g.setClip(0, 0, 132, 176);
      g.setColor(-1);
      g.fillRect(0, 0, 132, 176);
   }

   private synchronized void paintCommand(Graphics g, int command) {
      // The top nibble selects the group and bits 12..15 select the kind. The low 12 bits are an
      // argument passed on to the handlers.
      switch(command & 0xf000f000) {
      case 4096:
         return;
      case 268439552:
      case 268447744:
         clearScreen(g);
         this.drawStageIntro(g, command & 4095, this.state);
         return;
      case 268443648:
         return;
      case 536875008:
         clearScreen(g);
         if(flashImages[0] != null) {
            if((command & 4095) == 8) {
               g.drawImage(flashImages[2], 66, blinkC >> 16, 17);
               drawBackground(g, blinkColor >> 16, 0);
               return;
            }

            g.drawImage(flashImages[0], 66, blinkColor >> 16, 17);
            return;
         }
         break;
      case 536879104:
         this.render(g);
         break;
      case 536883200:
         this.renderFrame(g);
         return;
      default:
         break;
      }

   }

   // Runs the game logic in fixed 50 ms steps, collecting input between steps
   private synchronized void updateTimeSlices(long elapsed, int command, long keys, long held) {
      // Elapsed time piles up until a full 50 ms step is due. Keys seen meanwhile are ORed in, so
      // a short press between steps is not lost.
      accumulatedTicks = (int) (accumulatedTicks + elapsed);
      if(accumulatedTicks < 50) {
         flashCount = (int) (flashCount | keys);
         flashStep = (int)(flashStep | held);
         return;
      }

      long pressed = keys | flashCount;
      long heldBits = held | flashStep;
      flashCount = 0;
      flashStep = 0;
      int steps = 0;
      // At most two steps run per call; any further whole steps are consumed without running
      // logic. handleCommand clears fireLatched, which stops the second step.
      fireLatched = true;

      do {
         accumulatedTicks -= 50;
         if(steps == 0 || fireLatched && steps < 2) {
            this.dispatchInput(50L, command, pressed, heldBits);
            // Held bits go only to the first step, so one press is not handled twice.
            heldBits = 0L;
         }

         ++steps;
      } while(accumulatedTicks >= 50);

   }

   private void dispatchInput(long elapsed, int command, long keys, long held) {
      if(!isPaused()) {
         ++lives;
      }

      int group = command & -268435456;
      int kind = command & '\uf000';
      int arg = command & 4095;
      // Bit 512 of frameCounter3 toggles paused2 once and is then cleared, so the toggle does not
      // repeat on the next step.
      if((this.frameCounter3 & 512) != 0) {
         paused2 = !paused2;
         this.frameCounter3 = 0;
      }

      if(paused2 && (held & 1024L) != 0L) {
         // Cycles to the next entry of commandLabels, wrapping to 0 after the last. With no stored
         // slot (-1) it starts at 0.
         this.writeSlotRecord((this.readSlotIndex() + 1) % commandLabels.length);
         if(kind == 8192) {
            this.buildMenu();
         }
      }

      if(kind == 12288) {
         switch(arg | group) {
         case 0:
            this.frameCounter3 = 0;
            this.state = 0;
            this.resetSoftKeys();
            if(this.isSpecialStage()) {
               this.restart();
               return;
            }

            clearTextCache();
            initGame(8);
            this.startLoading(2);
            return;
         case 268435456:
            ++this.state;
            return;
         case 536870912:
            if(this.frameCounter3 != 0) {
               this.requestMode(this.frameCounter3, true);
               this.frameCounter3 = 0;
            }

            updateGameState(elapsed, keys, held);
         default:
            return;
         }
      } else if(kind == 4096) {
         switch(arg | group) {
         case 0:
            this.startLoading(-1);
            return;
         case 2:
            this.state = 0;
            this.startLoading(1);
            return;
         case 4:
            flashImages[0] = flashImages[2];
            blinkColor = -flashImages[0].getHeight() << 16;
            blinkC = 176 - flashImages[0].getHeight() >> 1 << 16;
            blinkB = 65536;
            this.elapsedMillis = 0L;
            this.restart();
            return;
         case 8:
            resetScrollPosition();
            this.restart();
            return;
         case 536870912:
            int slot;
            if((slot = this.readSlotIndex()) >= 0) {
               this.writeSlotRecord(slot);
               this.enterScreen(52);
               return;
            }

            this.enterScreen(28);
            break;
         case 536870914:
            // Leaves this mode after 6 s or on any held key.
            if(this.elapsedMillis > 6000L || held != 0L) {
               this.elapsedMillis = 0L;
               this.setModeBits(4);
            }

            return;
         case 536870916:
            blinkB += 2048;
            // blinkColor and blinkB are 16.16 fixed point, so >>16 gives whole pixels. Velocity
            // grows by 2048 per step, and the position moves by velocity*50 for the 50 ms step.
            blinkColor += blinkB * 50;
            if(blinkColor > blinkC) {
               int blinkA = blinkB;
               // On passing the rest position the velocity reverses and keeps 71/256 of its size,
               // so the image bounces with damping.
               blinkB = -(blinkB * 71 >> 8);
               blinkColor = blinkC;
               if(blinkA != 0 && blinkB == 0) {
                  this.elapsedMillis = 0L;
               }

               // Once a step would move less than one pixel, the bounce stops at rest. The mode
               // can then advance after 3 s or on a key.
               if(absValue(blinkB * 50) < 65536) {
                  blinkB = 0;
                  blinkColor = blinkC;
                  if(this.elapsedMillis > 3000L || held != 0L) {
                     this.elapsedMillis = 0L;
                     this.setModeBits(8);
                  }
               }

               return;
            } else {
               return;
            }
         case 536870920:
            boolean stopped;
            if(stopped = bounceStep()) {
               this.handleActionKey();
               return;
            }
            break;
         default:
            this.onEvent(elapsed, command, keys, held);
            break;
         }
      } else if(kind == 8192) {
         switch(group) {
         case 0:
            this.pauseSounds();
            if(arg == 9) {
               this.startLoading(4);
               return;
            }

            if(arg == 10) {
               this.startLoading(5);
               return;
            }

            flashImages[0] = null;
            flashImages[1] = null;
            flashImages[2] = null;
            this.buildMenu();
            this.restart();
            return;
         case 268435456:
            ++this.state;
            return;
         case 536870912:
            // Mirrors bit 16 into bit 65536 and bit 64 into bit 131072, so update sees either bit
            // for the same key.
            if((keys & 16L) != 0L) {
               keys |= 65536L;
            }

            if((keys & 64L) != 0L) {
               keys |= 131072L;
            }

            this.update(elapsed, command, keys, held);
         default:
            break;
         }
      }

   }

   private static void resetScrollPosition() {
      blinkB = 0;
      blinkColor = 11534336;
   }

   private static boolean isOffscreen() {
      // blinkColor holds the y position in 16.16. Offscreen means the top edge is at or below the
      // 176 px screen height.
      if(blinkColor >> 16 >= 176) {
         return true;
      }

      return false;
   }

   private static boolean bounceStep() {
      // Speeds up by 4096 per step in the direction the velocity already has. Position moves by
      // velocity*80.
      blinkB += blinkB < 0?-4096:4096;
      blinkColor -= blinkB * 80;
      if(blinkColor < 0) {
         // Hitting the top edge reverses and damps the velocity to 70/256, then returns true so
         // the caller can act on the landing.
         blinkB = -(blinkB * 70 >> 8);
         blinkColor = 0;
         return true;
      }

      return false;
   }

   private void handleCommand(int command, int arg) {
      fireLatched = false;
      // initLevel runs only for the 536883200 command when the stage in cellValues[1] is not 19.
      if(arg == 536883200 && !this.isLastStageReached()) {
         initLevel();
      }

      this.updateSoundFlag(arg);
   }
}
