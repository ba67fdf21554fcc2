import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas
       implements PlayerListener, Runnable, CommandListener {

    public GameMidlet currentScreen;
    public int cursorX, cursorY;
    int cursorX2, cursorY2;
    private Thread gameThread;
    long heldKeys, lastTimeB, frameTime;
    public int frameCounter3;
    protected int state;

    static final String[] labels;
    private short[] shortTable;
    public int frameCounter4;
    public int[] cooldowns;
    static int currentLevel;
    public static boolean paused2;
    public static int currentMode;
    static boolean gameOver;
    static boolean dirty3;
    static long elapsedMillis2;
    static int state2;
    static int lives;
    static int bonusPoints;
    static int combo;
    static int cursorX3;
    static int cursorX4;
    static int currentBest;
    static int colOffset;
    static int bonusPoints2;
    static int hitCount2;
    static int baseY;
    static int auxCounter;
    static int bonusCount;
    static int countC;
    static int direction;
    static int activeOffset;
    static int bestRow;
    static int bufferSize;
    static int keyHeld;
    static int elapsedMinutes;
    static int colorIndex;
    static final int[] cooldownTable;
    static int pauseTicks;
    static int fadeTicks;
    static int[] boardCells;
    static int[] boardBuffer;
    static final int[] defaultState;
    static final int[] armorStats;
    static final int[] activeBlock;
    static int[] panelRightSlots;
    public static int[] blockIndex;
    public static int[] bestScores;
    static int[] positionsY;
    static int[][] animTables;
    static int[] bulletXs;
    static int[] bulletYs;
    static int[][] scratchGrid;
    static int[][] collisionMap2;
    static int[] scratchCells;
    static int[][] workGrid;
    static int[] workCells;
    static int[][] hashGrid;

    public static Image[] spriteImages;
    static final int[] indexTable;
    static byte[] rawData;
    static int[] animTimes;

    public static int[] spriteRecords, statRecords, stateRecords, matchRecords, linkRecords, blockData, pointRecords;
    public static int[] markerRecords, triggerRecords, slotRecords, stepRecords, extraRecords, objectRecords;
    public static int[][] tileGrid;
    public static int[] blockSizes;

    static Graphics graphics;
    public static final String[] commandLabels;

    static byte changeFlags;

    public final void cellSelect(int i, int som, int sel, int k, int l,
                                 boolean copy) {
        // The cell offsets are added to the screen position of the given world coordinates.
        k += screenX(som);
        l += screenY(sel);
        drawFrame(graphics, i, k, l, copy);
    }

    private static void fillFramedRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.setClip(x, y, w, h);
        g.fillRect(x, y, w, h);
        g.setColor(8635883);
        // The border uses w - 1 and h - 1 so it stays inside the clip just set.
        g.drawRect(x, y, w - 1, h - 1);
    }

    private void fillFramedRectAt(Graphics g, int x, int y, int w, int h, int sel, int color) {
        fillFramedRect(g, x, y, w, h, color);
    }

    private static void initBuffers() {
        // Flag 0x800 in the first state word picks a 38-row board over an 84-row one. Both buffers
        // are allocated at rows * 14 cells.
        int i = (stateRecords[0] & 0x800) != 0 ? 38 : 84;
        boardCells    = new int[i * 14];
        boardBuffer   = new int[i * 14];
        // Each row spans 2304 units, which is 9 pixels times 256. The first 22 rows are left out,
        // so 38 rows gives 16 * 2304 = 36864 and 84 rows gives 62 * 2304 = 142848.
        bufferSize = (i - 19 - 3) * 2304;
    }

    private static void resetState() {
        bestRow = -1;
        activeOffset = -1;
        fadeTicks = 10;
        direction = -512;
        baseY = direction;
        auxCounter = -1;
        keyHeld = 0;
        currentMode = 0;
        cursorX3 = 0;
        cursorX4 = 0;
        currentBest = 0;
        elapsedMillis2 = 0L;
        elapsedMinutes = 0;
        colorIndex = 0;
        // The counters are cleared in place because cooldownTable is a shared final array.
        for (int i = 0; i < cooldownTable.length; i++)
            cooldownTable[i] = 0;
        clearArray(defaultState);
        clearArray(armorStats);
        clearArray(panelRightSlots);
        clearArray(activeBlock);
        // A reset leaves the game flagged as over until play starts again.
        gameOver = true;
        dirty3   = false;
    }

    public static void clearArray(int[] a) {
        if (a == null) return;
        for (int i = a.length - 1; i >= 0; i--)
            a[i] = 0;
    }

    private static void initTables() {
        // Every record table starts out sharing one empty array. tileGrid and blockSizes are
        // parallel and indexed by table type. blockSizes holds the int stride of one record of
        // that type.
        matchRecords = spriteRecords = stateRecords = linkRecords = statRecords = pointRecords = markerRecords =
        triggerRecords = slotRecords = stepRecords = extraRecords = objectRecords = new int[0];
        if (tileGrid == null) tileGrid = new int[16][];
        tileGrid[6]  = statRecords;
        tileGrid[7]  = spriteRecords;
        tileGrid[9]  = stateRecords;
        tileGrid[15] = matchRecords;
        tileGrid[1]  = linkRecords;
        tileGrid[13] = pointRecords;
        tileGrid[2]  = markerRecords;
        tileGrid[11] = triggerRecords;
        tileGrid[8]  = slotRecords;
        tileGrid[10] = stepRecords;
        tileGrid[3]  = null;
        tileGrid[14] = extraRecords;
        tileGrid[5]  = objectRecords;
        if (blockSizes == null) blockSizes = new int[16];
        blockSizes[6]  = 4;
        blockSizes[7]  = 22;
        blockSizes[9]  = 12;
        blockSizes[15] = 5;
        blockSizes[1]  = 9;
        blockSizes[13] = 2;
        blockSizes[2]  = 3;
        blockSizes[11] = 8;
        blockSizes[8]  = 16;
        blockSizes[10] = 6;
        blockSizes[3]  = 0;
        blockSizes[14] = 3;
        blockSizes[5]  = 7;
    }

    private static void initEmptyTable() {
        blockData = new int[0];
        tileGrid[12]  = blockData;
        blockSizes[12] = 24;
    }

    private void initSpriteTable() {
        animTimes = new int[44];
        initSprite(animTimes, 22, 2, 1, 4, 6, 6);
        // Advancing state moves the loader on to its next step.
        state++;
    }

    private void loadLevel(boolean flag) {
        int i, j;
        blockIndex = new int[countLevels()];
        for (i = 0; i < blockIndex.length; i++) {
            blockIndex[i] = levelOffset(i);
            int w = blockData[blockIndex[i] + 7];
            w *= w;
            int l1 = blockIndex[i] + 24 + (w << 2);
            // A level's cell block starts 24 ints past its offset and holds 4 * w * w ints. For
            // example, w = 3 gives 36 ints.
            for (j = blockIndex[i] + 24; j < l1; j++) {
                // A non-zero low nibble tags the cell with the level number in bits 24 and up. A
                // non-zero second nibble also tags it in bits 16 and up. Empty nibbles are left
                // untagged.
                if ((blockData[j] & 0xf) != 0)
                    blockData[j] |= i << 24;
                if ((blockData[j] & 0xf0) != 0)
                    blockData[j] |= i << 16;
            }
        }
        initBuffers();
        initTileTables();
        baseY = stateRecords[4];
        if (state2 != 2)
            setState(8, 0);
        if (!flag) {
            // This grows objectRecords by one 7-int record. tileGrid[5] must be repointed, or it
            // keeps referring to the old array.
            int[] temp = new int[objectRecords.length + 7];
            System.arraycopy(objectRecords, 0, temp, 0, objectRecords.length);
            objectRecords = temp;
            tileGrid[5] = objectRecords;
            stateRecords[0] |= 0x4000;
            queuePiece(armorStats);
            if (currentLevel >= 35)
                loadIcon2(stateRecords[1]);
            else
                loadIcon2(currentLevel / 7);
            allocGrids();
            // Slot records are 16 ints wide, matching blockSizes[8]. Word 11 picks a group of four
            // bytes in rawData.
            for (i = 0; i < slotRecords.length; i += 16)
                initSprite(slotRecords, i, slotRecords[i + 11] + 8,
                    rawData[(slotRecords[i + 11] << 2) + 0],
                    rawData[(slotRecords[i + 11] << 2) + 1],
                    rawData[(slotRecords[i + 11] << 2) + 2],
                    rawData[(slotRecords[i + 11] << 2) + 3]);
            if (matchRecords != null && matchRecords.length != 0) {
                countC = matchRecords[2];
                combo = 0;
            }
            // Object records are 7 ints wide. Only those with bit 0 set are processed.
            for (i = 0; i < objectRecords.length; i += 7)
                if ((objectRecords[i + 0] & 1) != 0)
                    processTile(i);
            if ((stateRecords[0] & 0x2000) != 0) {
                stepRecords = new int[78];
                tileGrid[10] = stepRecords;
                int k1 = GameMidlet.nextRandom(10) + 2;
                int xinc = 1;
                int pixX = 2;
                // Starting columns 6 to 8 are moved down to 2 to 4.
                if (k1 >= 6 && k1 <= 8)
                    k1 -= 4;
                // Columns zig-zag between 2 and 12 while the rows climb by 4
                for (i = 0; i < stepRecords.length; i += 6) {
                    stepRecords[i + 0] |= 1;
                    stepRecords[i + 3] = 5;
                    stepRecords[i + 4] = -1;
                    k1 += pixX;
                    if (k1 > 12) { k1 = 10; pixX = -2; }
                    if (k1 < 2)  { k1 = 4;  pixX = 2;  }
                    stepRecords[i + 1] = cellToPixelX(k1);
                    stepRecords[i + 2] = cellToPixelOffset(xinc);
                    xinc += 4;
                }
                statRecords[0] |= 1;
                // After the loop i is 78, so this reads the x of the last step.
                statRecords[1] = stepRecords[i - 6 + 1];
                // 119808 is 52 rows of 2304 units each. The view base and stateRecords[4] are then
                // placed 2 rows (4608) below the new position.
                statRecords[2] += 119808;
                // This re-runs after stepRecords is replaced so the tables pick up the new array.
                initTileTables();
                baseY = statRecords[2] - 4608;
                stateRecords[4] = statRecords[2] - 4608;
            }
        }
        ArrayUtil.spriteData  = spriteRecords;
        ArrayUtil.statData    = statRecords;
        ArrayUtil.stateData   = stateRecords;
        ArrayUtil.matchData = matchRecords;
        ArrayUtil.slotData    = slotRecords;
        ArrayUtil.frameData = boardCells;
        ArrayUtil.hashData    = hashGrid;
    }

    private void loadIcon2(int k) {
        spriteImages[23] = loadImage(139);
        spriteImages[22] = loadImage(indexTable[k]);
        initSprite(animTimes, 0, 23, 1, 2, spriteImages[23].getWidth() >> 2, spriteImages[23].getHeight() + 1);
    }

    private static void allocGrids() {
        positionsY = new int[142];
        animTables = new int[15][11];
        bulletXs = new int[142];
        bulletYs = new int[142];
        scratchGrid      = new int[15][11];
        collisionMap2    = new int[15][11];
        scratchCells     = new int[142];
        workGrid         = new int[15][11];
        workCells        = new int[142];
        // There is one row per 22-int sprite record, matching blockSizes[7].
        hashGrid = new int[spriteRecords.length / 22][42];
        for (int i = 0; i < hashGrid.length; i++)
            for (int j = 0; j < hashGrid[i].length; j++)
                hashGrid[i][j] = -1;
    }

    private void initLevel() {
        lives = 0;
        bonusPoints = 0;
        // Two pairs of values are passed in the same order as the other soft key calls.
        setSoftKeys(1156, 1073741836, 1156, 1073741836);
        for (int i = 0; i < linkRecords.length; i += 9)
            applyRecord(linkRecords, i, blockData);
        // Waves are only updated on the 38-row board layout.
        if ((stateRecords[0] & 0x800) != 0)
            updateWaves(0L);
        updateFlagBit();
        layoutBlocks();
        setState(64, 1);
    }

    private void updateFlagBit() {
        if (checkFlag())
            stateRecords[0] |= 0x100;
        else
            stateRecords[0] &= ~0x100;
    }

    // Positions are fixed-point with 8 fractional bits; a board cell is 9 pixels and a row holds 14 cells.
    static final int cellIndex(int i, int k) { return ((i - keyHeld) / 9 >> 8) * 14 + (k / 9 >> 8); }
    private static int cellIndexOf(int[] obj, int k) { return cellIndex(obj[k + 2], obj[k + 1]); }
    private static int cellToPixelX(int i) { return (i << 8) * 9; }
    private static int cellToPixelOffset(int i) { return (i << 8) * 9 + keyHeld; }
    private static int pixelToCell(int i) { return (i - keyHeld) / 9 >> 8; }
    static final int pixelToIndex(int i) { return i / 9 >> 8; }
    static final int screenX(int i) { return 3 + (i >> 8); }
    private static int worldToCellX(int i) { return i - 3 << 8; }
    /**
     * World y grows upward. A point at baseY lands on screen row 174, and each 256 units above it
     * moves one row up.
     */
    static final int screenY(int i) { return (baseY - i >> 8) + 176 - 2; }
    /**
     * This is the inverse of screenY.
     */
    private static int screenYToWorld(int i) { return baseY - ((i + 2 - 176) << 8); }
    private static int cellScreenX(int i) { return screenX(columnToPixel(i)); }
    private static int cellScreenY(int i) { return screenY(rowToPixel(i)) - 9; }
    static int columnToPixel(int i) {
        // Only -14 to -1 wrap into range. Larger negatives still give a negative column.
        if (i < 0)
            i += 14;
        return (i % 14 * 9) << 8;
    }
    /**
     * Index 15 is row 1, column 1, so the y is 9 * 256 + keyHeld.
     */
    static final int rowToPixel(int i) { return ((i / 14 * 9) << 8) + keyHeld; }
    private static int rowToPixelOffset(int i) { return (i * 9 << 8) + keyHeld; }

}
