import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    int currentCommand;

    public GameMidlet currentScreen;

    public int cursorX;

    public int cursorY;

    int cursorX2;

    int previousCommand;

    private Thread gameThread;

    private long lastTickTime;

    protected long elapsedMillis;

    boolean paused;

    boolean needsRedraw;

    boolean dirty;

    private int pendingAction;

    private static final int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
            131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};

    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -11, -12, -4, -1, -61, -62, -59, -60, -26, -5,
            42, 48, 35, 0};

    long heldKeys;

    long lastTimeB;

    long frameTime;

    private int keyBuffer;

    private int[] cheatCodes;

    private int cheatCodeCount;

    public int focusIndex;

    protected int state;

    boolean dirty2;

    static final String[] fileExtensions;

    static final String[] labels;

    private Player[] players;

    private InputStream[] playerStreams;

    private int[] playerTypes;

    private short[] shortTable;

    private short[] playerUseCount;

    private boolean[] cellDirty;

    private int prefetchedCount;

    private int bufferedBytes;

    private int defaultVolume;

    private int loopCount;

    private boolean loaded;

    public int[] cellValues;

    public int currentScreen2;

    public int screenParam;

    public int[] cooldowns;

    public int[] callStack;

    public int itemCount;

    public int[] bytecode;

    public int[] commandQueue;

    private int localCount;

    static final Image[] hudImages;

    static final int[] rowHeights;

    static final int[] rowSpacing;

    static final int[] rowFlags;

    static final int[] rowOffsets;

    static char[][] textLines;

    static int[][] lineBreaks;

    static int[][] charWidths;

    static char[] charBuffer;

    static Font font;

    static int colorIndex;

    public static boolean gameOver;

    public static int currentMode;

    static boolean soundOn;

    static boolean dirty3;

    static boolean paused2;

    static long elapsedMillis2;

    static long frameTime2;

    static long totalTime;

    static int hitCount;

    static int missCount;

    static int holdCounter;

    static int extraFlags;

    static int bonusCount;

    static int auxCounter;

    static int state2;

    static int lives;

    static int bonusPoints;

    static int combo;

    static int cursorX3;

    static int cursorX4;

    static int currentBest;

    static int bonusPoints2;

    static int focusIndex2;

    static int baseHeight;

    static int bestRow;

    static int bufferSize;

    static int keyHeld;

    static int elapsedMinutes;

    static int limitPos;

    static int minRow;

    static int rowCount;

    static int fadeTicks;

    static int baseY;

    static int colOffset;

    static int hitCount2;

    static int minTable;

    static final int[] cooldownTable;

    static int shakeX;

    static int panelFlags3;

    static int blinkA;

    static int direction2;

    static int panelFlags2;

    static int direction;

    static final char[] digitBuffer;

    static final char[] digitBuffer2;

    static int[] scratchBuffer;

    static int[] scratchBuffer2;

    static final int[] defaultState;

    static final int[] armorStats;

    static final int[] itemPrices;

    static final int[] activeBlock;

    static int[] boardCells;

    public static int[] panelRightSlots;

    public static int[] blockIndex;

    public static int[][] frameMap;

    static int[] positionsY;

    static int[][] animTables;

    static int[] bulletXs;

    static int[] bulletYs;

    static int[][] layerGrid;

    static int[][] collisionMap2;

    static int[] gridOffsets;

    static int[][] gridLayers;

    static int[] gridIndex;

    static int[][] gridCells;

    static final Image[] buttonImages;

    static int[] animFrames;

    public static Image[] spriteImages;

    static final int[] indexTable;

    public static int[] blockSizes;

    static byte[] font2Data;

    static int[] animTimes;

    static int[] animOffsets;

    static int[] animIndex;

    static int[] bitTable;

    static int[] bitTable2;

    static final int[] levelStats;

    static final int[] levelPair;

    static final int[] levelIndices;

    public static int[] scoreTable;

    public static int[] timeTable;

    public static int[] goalTable;

    public static int[] speedTable;

    public static int[] colorTable;

    public static int[] rewardTable;

    public static int[] limitTable;

    public static int[] rowTable;

    public static int[] columnTable;

    public static int[] flagTable;

    public static int[] targetTable;

    public static int[] stateTable;

    public static int[] stepTable;

    public static int[][] tileGrid;

    public static int[] bestScores;

    static Graphics graphics;

    public static int[] panelX;

    static final int[] levelTable;

    public static int[] bonusTable;

    public static int[] panelH;

    public static int[] panelState;

    public static Image[] fontImages;

    public static final String[] commandLabels;

    public static int[] panelFlags;

    public static boolean fireLatched;

    public static int flashCount;

    public static int flashStep;

    public static int accumulatedTicks;

    static Image[] flashImages;

    static byte[] byteData;

    static int animFrame;

    static int blinkColor;

    static int blinkB;

    static int blinkC;

    static int blinkD;

    static int blinkE;

    static byte audioMode;

    static int minCol;

    static byte audioState;

    static int lastX;

    static int frameCounter;

    static int maxRow;

    static int clearedLow;

    static int holdCounter2;

    static int[] panelH2;

    static byte[] sampleData;

    static byte[] audioData;

    static int[] clearedRows;

    static byte flags;

    public static int[] markers;

    public static Image background;

    public static Image backBuffer;

    static {
        // Unused PNG chunk template
        byte[] header = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0,
                0, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
        fileExtensions = new String[]{"mid", "wav", "amr", "mmf", "spf", "mp3", "bin"};
        labels = new String[]{"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg"};
        hudImages = new Image[3];
        rowHeights = new int[16];
        rowSpacing = new int[16];
        rowFlags = new int[16];
        rowOffsets = new int[16];
        textLines = new char[16][];
        lineBreaks = new int[16][];
        charWidths = new int[16][];
        cooldownTable = new int[6];
        digitBuffer = new char[7];
        digitBuffer2 = new char[8];
        defaultState = new int[9];
        armorStats = new int[9];
        itemPrices = new int[9];
        activeBlock = new int[9];
        boardCells = new int[808];
        buttonImages = new Image[14];
        animFrames = new int[]{147, -1, 140, -1, 142, 143, -1, 144, 141, -1, -1, -1, -1, 148, 149, 150, 151, 152, 153, 154,
                145, 146, -1, -1, -1, -1, -1, -1};
        spriteImages = new Image[28];
        indexTable = new int[]{134, 135, 136, 137, 138};
        int[] tableA = {139, -1, -1, -1, -1};
        int[] tableB = {-1, -1, -1, -1, -1};
        (new int[1])[0] = 2;
        int[] tableC = {0, 1};
        int[] tableD = {1, 2};
        int[] tableE = {0, 1};
        int[] tableF = {0, 2};
        int[] tableG = {2, 3, 4, 5};
        int[] tableH = {0, 1};
        levelStats = new int[]{0};
        levelPair = new int[]{1, 2};
        levelIndices = new int[]{0, 1};
        panelX = new int[2];
        levelTable = new int[]{1, 1, 1, -1, -1, -1, -1, 1};
        bonusTable = new int[16];
        panelH = new int[16];
        panelState = new int[2];
        commandLabels = new String[]{"en", "fr", "it", "de", "es"};
        flashImages = new Image[39];
        blinkColor = 11534336;
        blinkD = -1;
        blinkE = -1;
        lastX = -1;
        frameCounter = -1;
        holdCounter2 = -65536;
    }

    public final int getHeight() {
        return 176;
    }

    private void initScreen() {
        setFullScreenMode(true);
        setViewport(0, 0, 132, 176);
    }

    public final void setFullScreenMode(boolean fullScreen) {
        super.setFullScreenMode(fullScreen);
    }

    private void requestRepaint() {
        repaint();
    }

    public final void paint(Graphics graphics) {
        try {
            paintCommand(graphics, currentCommand);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void setViewport(int x, int y, int newCursorX, int newCursorY) {
        cursorX = newCursorX;
        this.cursorY = newCursorY;
    }

    private void initCheatCodes() {
        initScreen();
        GameMidlet.loadResourceSet(1);
        cheatCodeCount = 0;
        cheatCodes = new int[10];
        cheatCodes[cheatCodeCount++] = 7878704;
        cheatCodes[cheatCodeCount++] = 7878705;
        cheatCodes[cheatCodeCount++] = 7878706;
        cheatCodes[cheatCodeCount++] = 7878707;
        cheatCodes[cheatCodeCount++] = 7878708;
        cheatCodes[cheatCodeCount++] = 7878709;
        cheatCodes[cheatCodeCount++] = 7878710;
        cheatCodes[cheatCodeCount++] = 7878711;
        cheatCodes[cheatCodeCount++] = 7878712;
        cheatCodes[cheatCodeCount++] = 7878713;
    }

    final void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            // Priority 1 is the lowest Java thread priority, below the loader threads started at
            // priority 5.
            gameThread.setPriority(1);
            gameThread.start();
        }
    }

    public final void stopThread() {
        // Clearing the reference is the only stop signal; the loop ends after its current tick,
        // when it sees gameThread is null.
        gameThread = null;
    }

    public final void run() {
        // One run method serves two threads: the game thread runs the loop, any other thread runs
        // the pending load action once.
        if (Thread.currentThread() == gameThread) {
            gameLoop();
            return;
        }
        // Any other thread is a loader started by startLoading
        needsRedraw = false;
        try {
            // An IOException from the load is ignored; the state still moves to 101 and the mode
            // is restored below, so a failed load does not leave the loading mode stuck.
            enterState(pendingAction);
        } catch (IOException e) {
        }
        state = 101;
        pendingAction = 0;
        restart();
    }

    private boolean handleSoftKeys(long keys) {
        if ((keys & 0x4000L) != 0L && dirty2) {
            return runCommand(0);
        }
        if ((keys & 0x8000L) != 0L && dirty2) {
            return runCommand(1);
        }
        return false;
    }

    private final void gameLoop() {
        lastTickTime = System.currentTimeMillis();
        while (gameThread != null) {
            long currentTimeMillis;
            // Elapsed time is cast to int, and the frame step below only runs when it lies between
            // 0 and 500 ms, so clock jumps and long stalls skip updating instead of feeding one
            // huge step.
            long elapsed = (int) ((currentTimeMillis = System.currentTimeMillis()) - lastTickTime);
            lastTickTime = currentTimeMillis;
            elapsedMillis += elapsed;
            // Keys released since the last tick are cleared from the held set only here, so a
            // press and release inside one tick still shows as held for that tick.
            heldKeys &= ~lastTimeB;
            lastTimeB = 0L;
            // After the canvas was hidden, the loop first tries to advance the stalled state; on
            // success it goes straight to the next tick without drawing or sleeping.
            if (needsRedraw && tryAdvance()) {
                needsRedraw = false;
                continue;
            }
            if (elapsed >= 0L && elapsed < 500L) {
                try {
                    long heldSnapshot = heldKeys;
                    // The per-tick press bits are taken and cleared before use, so each press
                    // reaches the soft-key and update code at most once.
                    long frameSnapshot = frameTime;
                    frameTime = 0L;
                    // A handled soft key ends the tick early, so that frame gets no update, no
                    // repaint and no sleep.
                    if (handleSoftKeys(frameSnapshot)) {
                        continue;
                    }
                    if (!dirty) {
                        updateTimeSlices(elapsed, currentCommand, heldSnapshot, frameSnapshot);
                    }
                } catch (Exception e) {
                    // An exception in one tick is swallowed and the next tick starts without a
                    // repaint or the 10 ms sleep.
                    continue;
                }
            }
            if (!dirty) {
                requestRepaint();
            }
            sleepMillis(10L);
        }
    }

    private static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void resetTimer() {
        lastTickTime = System.currentTimeMillis();
    }

    private void updateSoundFlag(int flags) {
        if ((flags & 0xf0000000) != 0) {
            // Only the top nibble matters: a non-zero nibble sets the flag to whether it equals 2
            // (0x20000000), and a zero nibble leaves the flag as it was.
            dirty2 = (flags & 0xf0000000) == 536870912;
        }
    }

    public final void setMode(int mode) {
        resetSoftKeys();
        previousCommand = currentCommand;
        // The top four bits are dropped here, so setMode always clears the high mode group;
        // setModeKeepingFlags is the way to set it.
        currentCommand = mode & 0xfffffff;
        handleCommand(previousCommand, currentCommand);
    }

    private void setModeBits(int bits) {
        // Replaces only the low 12 bits; 0x1234 with bits 0x005 becomes 0x1005, top nibble still
        // cleared by setMode.
        setMode(currentCommand & ~0xfff | bits);
    }

    private final void setModeKeepingFlags(int bits) {
        previousCommand = currentCommand;
        // The mask clears nothing in the top nibble, so the new bits are ORed onto whatever top
        // value was already there.
        currentCommand = currentCommand & 0xfffffff | bits;
        handleCommand(previousCommand, currentCommand);
    }

    private void restart() {
        clearKeys();
        // 536870912 is 0x20000000, the top-nibble value that runCommand checks before it acts on a
        // soft key.
        setModeKeepingFlags(536870912);
    }

    private void handleEvent(int event) {
        switch (event) {
            case 4096:
                startLoading(-1);
                return;
            case 4098:
                startLoading(-5);
                elapsedMillis = 0L;
                return;
            case 4100:
                startLoading(-2);
                return;
            case 16384:
                return;
            // 536875008 is 0x20001000 and 536875010 is 0x20001002: the 0x1000 and 0x1002 events
            // carrying top nibble 2.
            case 536875008:
                setMode(4098);
                return;
            case 536875010:
                setMode(4100);
                return;
            default:
                return;
        }
    }

    private int keyToMask(int key) {
        int mask = 0;
        int[] codes = keyCodes;
        int[] masks = bitMasks;
        // A key code can sit at more than one index (42, 48 and 35 each appear twice), so all
        // matching masks are ORed together.
        for (int index = codes.length - 1; index >= 0; index--) {
            if (key == codes[index]) {
                mask |= masks[index];
            }
        }
        return mask;
    }

    public final void keyPressed(int key) {
        int digit = 0;
        switch (key) {
            case 35:
                digit = 11;
                break;
            case 42:
                digit = 10;
                break;
            case 48:
                digit = 0;
                break;
            case 49:
                digit = 1;
                break;
            case 50:
                digit = 2;
                break;
            case 51:
                digit = 3;
                break;
            case 52:
                digit = 4;
                break;
            case 53:
                digit = 5;
                break;
            case 54:
                digit = 6;
                break;
            case 55:
                digit = 7;
                break;
            case 56:
                digit = 8;
                break;
            case 57:
                digit = 9;
                break;
            default:
                // Any non-digit key empties the buffer, so a code must be typed as an unbroken run
                // of digits; the key's digit value stays 0 and a 0 nibble is still shifted in
                // below.
                keyBuffer = 0;
                break;
        }
        // Typed digits are packed as nibbles and compared with the cheat codes
        keyBuffer = keyBuffer << 4 | digit;
        // Masking with ~0 keeps all 32 bits; the value is the buffer unchanged.
        int bufferedCode = keyBuffer & ~0;
        for (int index = 0; index < cheatCodeCount; index++) {
            if (cheatCodes[index] == bufferedCode) {
                // Match number index sets bit index of focusIndex; the ten codes use bits 0 to 9
                // and bits are never cleared here.
                focusIndex |= 1 << index;
                keyBuffer = 0;
                break;
            }
        }
        int keyMask = keyToMask(key);
        heldKeys |= keyMask;
        frameTime |= keyMask;
        // A fresh press cancels a release seen earlier in the same tick, so the key stays held.
        lastTimeB &= ~keyMask;
    }

    protected final void keyRepeated(int key) {
        super.keyRepeated(key);
    }

    public final void keyReleased(int key) {
        int keyMask = keyToMask(key);
        lastTimeB |= keyMask;
    }

    private void clearKeys() {
        lastTimeB = 0L;
        frameTime = 0L;
        heldKeys = 0L;
    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerReleased(int x, int y) {
    }

    protected final void pointerDragged(int x, int y) {
    }

    private void shutdown() {
        paused = false;
        dirty2 = false;
        currentScreen.destroyApp(true);
    }

    public final void showNotify() {
        dirty = false;
    }

    public final void hideNotify() {
        // Only the first hide stops sounds and marks a redraw; repeated hide calls do nothing
        // until showNotify clears the flag.
        if (dirty) {
            return;
        }
        dirty = true;
        pauseSounds();
        needsRedraw = true;
    }

    private void startLoading(int action) {
        pendingAction = action;
        state = 0;
        setModeKeepingFlags(268435456);
        Thread thread;
        (thread = new Thread(this)).setPriority(5);
        thread.start();
    }

    private String getString(int index) {
        return currentScreen.getLocalizedString(index);
    }

    private void stopRunning() {
        paused = false;
    }

    private void setEngine(GameMidlet screen) {
        currentScreen = screen;
        currentScreen = screen;
        players = new Player[3];
        shortTable = new short[3];
        cellDirty = new boolean[3];
        playerUseCount = new short[3];
        playerStreams = new InputStream[3];
        playerTypes = new int[3];
    }

    private void playSound(int sound, int volume) {
        playSoundLooped(sound, volume, 1, false);
    }

    private void playSoundLooped(int sound, int volume, int loops, boolean looping) {
        playSoundAtVolume(sound, volume, loops, looping, defaultVolume);
    }

    private void playSoundAtVolume(int sound, int volume, int loops, boolean looping, int level) {
        // Sound 0 needs needsRedraw on the owner, other sounds need its paused flag, and with both
        // off nothing plays; a hidden canvas or a level of 0 or less also mutes.
        if (sound == 0 && !currentScreen.needsRedraw || sound >= 1 && !currentScreen.paused
                || !currentScreen.needsRedraw && !currentScreen.paused || dirty || level <= 0) {
            return;
        }
        // Only one sound plays at a time; loaded stays set until a stop or end event, or
        // stopAllSounds, clears it.
        if (loaded) {
            return;
        }
        try {
            int playerIndex = loadPlayer(volume);
            cellDirty[playerIndex] = true;
            loopCount = loops;
            players[playerIndex].setLoopCount(loops);
            // Level 100 or more skips the volume control; a device without VolumeControl just
            // plays at its own level.
            if (level < 100) {
                try {
                    ((VolumeControl) ((Controllable) players[playerIndex]).getControl("VolumeControl")).setLevel(level);
                } catch (Exception e) {
                }
            }
            players[playerIndex].start();
            playerUseCount[playerIndex]++;
            loaded = true;
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void stopAllSounds() {
        loopCount = 0;
        for (int index = 0; index < 3; index++) {
            if (players[index] != null) {
                try {
                    players[index].stop();
                } catch (MediaException e) {
                }
            }
        }
        loaded = false;
    }

    public final void pauseSounds() {
        stopAllSounds();
    }

    public final void setVolume(int volume) {
        defaultVolume = volume;
    }

    public final void playerUpdate(Player player, String event, Object data) {
        int playerIndex;
        if ((playerIndex = indexOfPlayer(player)) != -1) {
            // This equals result is discarded, so the started event has no effect.
            event.equals("started");
        }
        if (event.equals("endOfMedia") || event.equals("stopped") || event.equals("deviceUnavailable") || event.equals("closed")) {
            if (playerIndex != -1 && cellDirty[playerIndex]) {
                // loopCount -1 means endless, so endOfMedia leaves the player running and marked;
                // other stop events still count down and release it.
                if (event.equals("endOfMedia") && loopCount == -1) {
                    return;
                }
                // The counter is shared by all players and drops once per stop event; the player
                // is released only when it reaches 0 or below.
                if (--loopCount > 0) {
                    return;
                }
                cellDirty[playerIndex] = false;
                releasePlayer(shortTable[playerIndex]);
            }
            loaded = false;
        }
    }

    private int loadSound(int sound) throws IOException {
        return loadPlayer(sound);
    }

    private int loadPlayer(int sound) throws IOException {
        int soundIndex;
        // A slot already holding this sound id is reused; else the slot with id 0 is taken; if
        // neither exists the -1 index throws and the caller's catch drops the sound.
        if ((soundIndex = indexOfSound(sound)) == -1) {
            soundIndex = findFreePlayer();
        }
        if (players[soundIndex] == null) {
            InputStream stream;
            if ((stream = playerStreams[soundIndex]) == null) {
                byte[] bytes;
                int typeIndex;
                if ((bytes = GameMidlet.readEntryBytes(sound)) != null) {
                    // The packed-entry path derives the type index from the resource flags minus
                    // 3, which must land in 0..6 for the checks below.
                    typeIndex = GameMidlet.getResourceFlags() - 3;
                } else {
                    // Try each known extension until a resource is found
                    for (typeIndex = 0; typeIndex < fileExtensions.length && (bytes = GameMidlet.readResource(GameMidlet
                            .resourcePath(sound, fileExtensions[typeIndex]))) == null; typeIndex++) {
                    }
                    if (bytes == null) {
                        throw new IOException();
                    }
                }
                int length = bytes.length;
                stream = new ByteArrayInputStream(bytes);
                playerTypes[soundIndex] = typeIndex;
                // This running byte total is only added to in the shown code, so after about 80 KB
                // of loads it keeps prefetchPlayer closing other players.
                bufferedBytes += length;
            }
            // The cached stream is rewound so a recreated player reads the data from the start.
            stream.reset();
            try {
                if (playerTypes[soundIndex] == 6) {
                    ByteArrayOutputStream toneStream = new ByteArrayOutputStream();
                    int read;
                    while ((read = stream.read()) != -1) {
                        toneStream.write(read);
                    }
                    players[soundIndex] = Manager.createPlayer("device://tone");
                    players[soundIndex].realize();
                    ToneControl control;
                    (control = (ToneControl) ((Controllable) players[soundIndex]).getControl("ToneControl"))
                            .setSequence(toneStream.toByteArray());
                } else {
                    players[soundIndex] = Manager.createPlayer(stream, labels[playerTypes[soundIndex]]);
                }
            } catch (MediaException e) {
                throw new IOException(e.toString());
            }
            // The stream stays cached after the player is closed, so the next load rebuilds from
            // memory without reading the resource again.
            playerStreams[soundIndex] = stream;
            players[soundIndex].addPlayerListener(this);
        }
        // The id is stored even when the player already existed, and the use count restarts at 0.
        shortTable[soundIndex] = (short) sound;
        playerUseCount[soundIndex] = 0;
        prefetchPlayer(soundIndex);
        resetTimer();
        return soundIndex;
    }

    private void releasePlayer(int sound) {
        int soundIndex;
        if ((soundIndex = indexOfSound(sound)) != -1) {
            try {
                closePlayer(soundIndex);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private void closePlayer(int index) {
        closeAndClear(index);
    }

    public final void releaseAllSounds() {
        for (int index = 0; index < shortTable.length; index++) {
            // Id 0 marks a free slot, so sound 0 is never released by this loop.
            if (shortTable[index] != 0) {
                releasePlayer(shortTable[index]);
            }
        }
    }

    private final int indexOfPlayer(Player player) {
        for (int index = 0; index < 3; index++) {
            if (players[index] == player) {
                return index;
            }
        }
        return -1;
    }

    private final int indexOfSound(int sound) {
        for (int index = 0; index < 3; index++) {
            if (shortTable[index] == sound) {
                return index;
            }
        }
        return -1;
    }

    private final int findFreePlayer() {
        return indexOfSound(0);
    }

    private static boolean isReadyState(int state) {
        // 300 and 400 are the MIDP Player PREFETCHED and STARTED states.
        if (state != 300 && state != 400) {
            return false;
        }
        return true;
    }

    private void prefetchPlayer(int index) {
        if (isReadyState(players[index].getState())) {
            return;
        }
        // Close the least used other players while over the prefetch or memory budget
        while (prefetchedCount >= 1 || bufferedBytes > 81920) {
            int bestIndex = -1;
            int bestUse = Integer.MAX_VALUE;
            for (int other = 0; other < 3; other++) {
                int state;
                if (index != other && players[other] != null && ((state = players[other].getState()) == 300 || state == 400 || bufferedBytes > 81920) && playerUseCount[other] < bestUse) {
                    bestIndex = other;
                    bestUse = playerUseCount[other];
                }
            }
            // If nothing else can be closed, the loop stops and prefetch goes ahead over budget.
            if (bestIndex == -1) {
                break;
            }
            closePlayer(bestIndex);
        }
        try {
            players[index].prefetch();
            prefetchedCount++;
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void closeAndClear(int index) {
        Player player;
        if ((player = players[index]) != null) {
            boolean wasReady = isReadyState(player.getState());
            player.close();
            // State 0 is CLOSED; the slot and count are only cleared when the close took effect.
            if (player.getState() == 0) {
                if (wasReady && !isReadyState(player.getState())) {
                    prefetchedCount--;
                }
                players[index] = null;
                playerUseCount[index] = 0;
            }
        }
    }

    private void initGame(GameMidlet screen) {
        setEngine(screen);
        cooldowns = new int[8];
        callStack = new int[8];
    }

    private void initMenu() {
        initCheatCodes();
        bytecode = GameMidlet.readIntTable(185);
        resetSoftKeys();
        dirty2 = true;
    }

    private void pushState(int a, int b, int c, int d) {
        int slot = 4;
        // The queue holds two 4-int slots at 4..7 and 8..11; the second is used once slot one has
        // a non-zero second field.
        if (commandQueue[5] != 0) {
            slot += 4;
        }
        commandQueue[slot++] = a;
        commandQueue[slot++] = b;
        commandQueue[slot++] = c;
        commandQueue[slot] = d;
        commandQueue[2]++;
        // The slots are swapped when the second slot's second field is 1 or the first's is 2,
        // keeping that entry in slot 0 for the soft key at index 0.
        if (commandQueue[9] == 1 || commandQueue[5] == 2) {
            int[] swap = new int[4];
            System.arraycopy(commandQueue, 4, swap, 0, 4);
            System.arraycopy(commandQueue, 8, commandQueue, 4, 4);
            System.arraycopy(swap, 0, commandQueue, 8, 4);
        }
    }

    private void clearStack() {
        if (commandQueue == null) {
            commandQueue = new int[12];
            return;
        }
        for (int index = 0; index < commandQueue.length; index++) {
            commandQueue[index] = 0;
        }
    }

    private boolean runCommand(int slot) {
        // Soft keys act only while the mode's top nibble is 2.
        if ((currentCommand & 0xf0000000) != 536870912) {
            return false;
        }
        int target;
        // The fourth int of a slot is the event to dispatch; 0 means the soft key has nothing
        // bound.
        if ((target = commandQueue[4 + slot * 4 + 3]) == 0) {
            return false;
        }
        dispatchEvent(target);
        return true;
    }

    public final void commandAction(Command c, Displayable available) {
    }

    private int changeScreen(int screenId, int param) {
        enterScreen(screenId);
        screenParam = param;
        return screenId;
    }

    private int enterScreen(int screenIndex) {
        frameTime = 0L;
        lastTimeB = 0L;
        heldKeys = 0L;
        // Entering from outside the 0x2000 screen group resets the screen history; moves between
        // screens only reset the soft keys.
        if ((currentCommand & 0xf000) != 8192) {
            resetStack();
            setMode(0x2000 | screenIndex);
        } else {
            resetSoftKeys();
            setMode(0x2000 | screenIndex);
        }
        currentScreen2 = screenIndex;
        cellValues = copyBytecodeAt(screenIndex);
        // Table words: 1 holds flags, 2 a slot offset, 3 the default parameter; soft-key entries
        // start at 4.
        screenParam = cellValues[3];
        int flagsWord = cellValues[1];
        int extra = cellValues[2];
        // Screens with bit 0x1000 are not recorded, so the back action skips them.
        if ((flagsWord & 0x1000) == 0) {
            cooldowns[itemCount++] = screenIndex;
        }
        if ((flagsWord & 0xf00) == 256) {
            switch (flagsWord & 0xff) {
                case 3:
                    pushState(1026, 2, 0, 524288);
                    break;
                default:
                    if (itemCount > 1) {
                        pushState(1028, 1, 0, 1048576);
                        pushState(1026, 2, 0, 524288);
                        break;
                    }
                    pushState(1028, 1, 0, 1048576);
                    break;
            }
        } else if ((flagsWord & 0xf00) == 512) {
            int firstBase;
            // With extra 2, the two soft-key entries start at 4+2*4=12 and 16.
            int secondBase = (firstBase = 4 + extra * 4) + 4;
            pushState(cellValues[firstBase + 0], cellValues[firstBase + 1], cellValues[firstBase + 2],
                    cellValues[firstBase + 3]);
            pushState(cellValues[secondBase + 0], cellValues[secondBase + 1], cellValues[secondBase + 2],
                    cellValues[secondBase + 3]);
        }
        if ((currentCommand & 0xf0000000) == 536870912) {
            dirty2 = true;
        }
        return screenIndex;
    }

    private void popState() {
        if (itemCount > 1) {
            // The top entry is the current screen, so two are popped to reach the previous one,
            // which enterScreen then records again.
            itemCount--;
            itemCount--;
            changeScreen(cooldowns[itemCount], callStack[itemCount]);
        }
    }

    private void resetStack() {
        itemCount = 0;
    }
}
