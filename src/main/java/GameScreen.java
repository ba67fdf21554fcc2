import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    int currentMode;

    public GameMidlet gameMidlet;

    public int viewportWidth;

    public int viewportHeight;

    int cursorX2;

    int previousMode;

    private Thread gameThread;

    private long lastTickTime;

    protected long elapsedMillis;

    boolean paused;

    boolean interruptPending;

    boolean canvasHidden;

    private int pendingAction;

    private static final int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
            131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};

    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -11, -12, -4, -1, -61, -62, -59, -60, -26, -5,
            42, 48, 35, 0};

    long heldKeys;

    long releasedKeys;

    long pressedKeys;

    private int keyBuffer;

    private int[] cheatCodes;

    private int cheatCodeCount;

    static int popupMillis;

    protected int loadStep;

    boolean softKeysEnabled;

    static final String[] fileExtensions;

    static final String[] contentTypes;

    private Player[] players;

    private InputStream[] playerStreams;

    private int[] playerTypes;

    private short[] soundIds;

    private short[] playerUseCount;

    private boolean[] playerStarted;

    private int prefetchedCount;

    private int bufferedBytes;

    private int defaultVolume;

    private int loopCount;

    private boolean soundPlaying;

    public int[] screenData;

    public int currentScreenId;

    public int[] screenHistory;

    public int[] rowHistory;

    public int historyDepth;

    public int[] menuTable;

    public int[] softKeys;

    static final Image[] arrowImages;

    static final int[] textHeights;

    static final int[] boxHeights;

    static final int[] scrollOffsets;


    static char[][] textChars;

    static int[][] lineBreaks;

    static int[][] lineWidths;

    static char[] charBuffer;

    static Font font;

    static int markedCount;

    public static boolean cameraMoving;

    public static int debugItemIndex;

    static boolean soundOn;

    static boolean walkersEnding;

    static boolean debugKeysOn;

    static long levelMillis;

    static long stateMillis;

    static int popupWidth;

    static int unlockCountdown;

    static int phaseStep;

    static int lowestWalkerY;

    static int lockedCameraY;

    static int gamePhase;

    static int phaseTicks;

    static int phaseFrames;

    static int waterShiftSteps;

    static int pieceRepeats;

    static int idleLockTicks;

    static int levelScore;

    static int softDropSteps;

    static int popupHeight;

    static int highestPieceY;

    static int windowShiftY;

    static int boardOriginY;

    static int elapsedMinutes;

    static int slideTargetX;

    static int minRow;

    static int searchStamp;

    static int cameraY;

    static int rightRepeatDelay;

    static int stillFrames;

    static final int[] tweenSlots;

    static int menuSlideOffset;

    static int loadStepsIndex;

    static int cameraMinY;

    static final char[] digitBuffer;

    static final char[] timeChars;

    static final int[] currentPiece;

    static final int[] nextPiece;

    static final int[] turnedPiece;

    static final int[] liftedBlock;

    static int[] boardCells;

    public static int[] liftedShape;

    public static int[] shapeOffsets;

    public static int[][] triangleCorners;

    static int[] openHeap;

    static int[][] visitStamps;

    static int[] nodeCols;

    static int[] nodeRows;

    static int[][] parentRows;

    static final Image[] hudPanels;

    static int[] skyColors;

    public static Image[] spriteImages;

    static final int[] backdropIds;

    public static int[] recordSizes;

    static int[] iconSprites;

    static int[] introWalkers;

    static int[] goalWalkers;

    static int[] levelIndex;

    static int[] levelStats;



    public static int[] resultPages;

    public static int[][] recordTables;

    public static int[] cellSizes;

    static Graphics frameGraphics;

    public static int[] rotatedPoint;

    static final int[] slopeNormals;

    public static int[] tokenBuffer;

    public static int[] waterPalettes;

    public static Image[] shapeImages;

    public static final String[] localeCodes;

    public static int[] scriptOperands;

    public static boolean catchUpAllowed;

    public static int pendingHeld;

    public static int pendingPressed;

    public static int accumulatedTicks;

    static Image[] screenImages;

    static byte[] levelBytes;

    static int leftRepeatDelay;

    static int slideY;

    static int slideVelocity;

    static int slideRestY;

    static int leftSoftAction;

    static int rightSoftAction;

    static byte pickerSlideDirection;

    static int minCol;

    static byte menuEventPhase;

    static int pendingMenuEvent;

    static int pendingMenuRow;

    static int maxRow;

    static int unlockedLow;

    static byte[] loadStepCounts;

    public static Image waterBandSource;

    public static Image waterSurfaceSource;

    int savedValue;

    static boolean idleLocked;
    public int menuRow;
    private int titleIdleMillis;
    static final int[] textBoxWidths;
    static int bonusStep;
    static int[][] parentCols;
    static int[] totalCosts;
    static int[][] pathCosts;
    static int[] heuristicCosts;
    static int[][] walkerPaths;
    static int[] spriteImageIds;
    static byte[] carrierSpecs;
    static int[] endlessWeights;
    public static int[] walkers;
    public static int[] goalMarkers;
    public static int[] levelState;
    public static int[] water;
    public static int linkedPieces[];
    public static int[] pieceShapes;
    public static int[] pieceWeights;
    public static int[] pieceScripts;
    public static int[] platforms;
    public static int[] carriers;
    public static int[] pickups;
    public static int[] triggerScripts;
    public static int[] popups;
    public int cheatBits;
    static int currentLevel;
    static int waterTarget;
    static int activePopup;
    static int searchTopRow;
    static int[] regionIds;
    static byte newRecordFlags;
    public int frameCount;
    static long     pausedMillis;
    static int[][] grid;
    static int maxCol;
    static final int[] carrierStillFrames;
    static final int[] carrierCarryFrames;
    static final int[] carrierIdleFrames;
    public static int[] conditionTokens;
    static int unlockedHigh;
    static byte[] commonLevelData;
    public static int[] pixelBuffer;

    static {
        fileExtensions = new String[]{"mid", "wav", "amr", "mmf", "spf", "mp3", "bin"};
        contentTypes = new String[]{"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg"};
        arrowImages = new Image[3];
        textHeights = new int[16];
        boxHeights = new int[16];
        scrollOffsets = new int[16];
        textBoxWidths = new int[16];
        textChars = new char[16][];
        lineBreaks = new int[16][];
        lineWidths = new int[16][];
        tweenSlots = new int[6];
        digitBuffer = new char[7];
        timeChars = new char[8];
        currentPiece = new int[9];
        nextPiece = new int[9];
        turnedPiece = new int[9];
        liftedBlock = new int[9];
        liftedShape = new int[808];
        hudPanels = new Image[14];
        spriteImageIds = new int[]{147, -1, 140, -1, 142, 143, -1, 144, 141, -1, -1, -1, -1, 148, 149, 150, 151, 152, 153, 154,
                145, 146, -1, -1, -1, -1, -1, -1};
        spriteImages = new Image[28];
        backdropIds = new int[]{134, 135, 136, 137, 138};
        carrierStillFrames = new int[]{0};
        carrierCarryFrames = new int[]{1, 2};
        carrierIdleFrames = new int[]{0, 1};
        rotatedPoint = new int[2];
        slopeNormals = new int[]{1, 1, 1, -1, -1, -1, -1, 1};
        conditionTokens = new int[16];
        tokenBuffer = new int[16];
        scriptOperands = new int[2];
        localeCodes = new String[]{"en", "fr", "it", "de", "es"};
        screenImages = new Image[39];
        slideY = 11534336;
        leftSoftAction = -1;
        rightSoftAction = -1;
        pendingMenuEvent = -1;
        pendingMenuRow = -1;
        unlockCountdown = -65536;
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
            paintCommand(graphics, currentMode);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void setViewport(int x, int y, int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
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
            gameThread.setPriority(Thread.MIN_PRIORITY);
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
        interruptPending = false;
        try {
            // An IOException from the load is ignored; loadStep still moves to 101 and the mode
            // is restored below, so a failed load does not leave the loading mode stuck.
            runLoadAction(pendingAction);
        } catch (IOException e) {
        }
        loadStep = 101;
        pendingAction = 0;
        markRunning();
    }

    private boolean handleSoftKeys(long keysPressed) {
        if ((keysPressed & 0x4000L) != 0L && softKeysEnabled) {
            return runCommand(0);
        }
        if ((keysPressed & 0x8000L) != 0L && softKeysEnabled) {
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
            heldKeys &= ~releasedKeys;
            releasedKeys = 0L;
            // After the canvas was hidden, the loop first tries to advance the stalled state; on
            // success it goes straight to the next tick without drawing or sleeping.
            if (interruptPending && pauseAfterHide()) {
                interruptPending = false;
                continue;
            }
            if (elapsed >= 0L && elapsed < 500L) {
                try {
                    long heldSnapshot = heldKeys;
                    // The per-tick press bits are taken and cleared before use, so each press
                    // reaches the soft-key and update code at most once.
                    long pressedSnapshot = pressedKeys;
                    pressedKeys = 0L;
                    // A handled soft key ends the tick early, so that frame gets no update, no
                    // repaint and no sleep.
                    if (handleSoftKeys(pressedSnapshot)) {
                        continue;
                    }
                    if (!canvasHidden) {
                        updateTimeSlices(elapsed, currentMode, heldSnapshot, pressedSnapshot);
                    }
                } catch (Exception e) {
                    // An exception in one tick is swallowed and the next tick starts without a
                    // repaint or the 10 ms sleep.
                    continue;
                }
            }
            if (!canvasHidden) {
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

    private void resetTickClock() {
        lastTickTime = System.currentTimeMillis();
    }

    private void updateSoftKeyFlag(int flags) {
        if ((flags & 0xf0000000) != 0) {
            // Only the top nibble matters: a non-zero nibble sets the flag to whether it equals 2
            // (0x20000000), and a zero nibble leaves the flag as it was.
            softKeysEnabled = (flags & 0xf0000000) == 536870912;
        }
    }

    public final void setMode(int mode) {
        resetSoftKeys();
        previousMode = currentMode;
        // The top four bits are dropped here, so setMode always clears the high mode group;
        // setModeKeepingFlags is the way to set it.
        currentMode = mode & 0xfffffff;
        handleCommand(previousMode, currentMode);
    }

    private void setModeBits(int bits) {
        // Replaces only the low 12 bits; 0x1234 with bits 0x005 becomes 0x1005, top nibble still
        // cleared by setMode.
        setMode(currentMode & ~0xfff | bits);
    }

    private final void setModeKeepingFlags(int bits) {
        previousMode = currentMode;
        // The mask clears nothing in the top nibble, so the new bits are ORed onto whatever top
        // value was already there.
        currentMode = currentMode & 0xfffffff | bits;
        handleCommand(previousMode, currentMode);
    }

    private void markRunning() {
        clearKeys();
        // 536870912 is 0x20000000, the top-nibble value that runCommand checks before it acts on a
        // soft key.
        setModeKeepingFlags(536870912);
    }

    private void handleBootMode(int mode) {
        switch (mode) {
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
        // A key code can sit at more than one index (42, 48 and 35 each appear twice), so all
        // matching masks are ORed together.
        for (int index = keyCodes.length - 1; index >= 0; index--) {
            if (key == keyCodes[index]) {
                mask |= bitMasks[index];
            }
        }
        return mask;
    }

    public final void keyPressed(int key) {
        int digit = 0;
        switch (key) {
            case KEY_POUND:
                digit = 11;
                break;
            case KEY_STAR:
                digit = 10;
                break;
            case KEY_NUM0:
                digit = 0;
                break;
            case KEY_NUM1:
                digit = 1;
                break;
            case KEY_NUM2:
                digit = 2;
                break;
            case KEY_NUM3:
                digit = 3;
                break;
            case KEY_NUM4:
                digit = 4;
                break;
            case KEY_NUM5:
                digit = 5;
                break;
            case KEY_NUM6:
                digit = 6;
                break;
            case KEY_NUM7:
                digit = 7;
                break;
            case KEY_NUM8:
                digit = 8;
                break;
            case KEY_NUM9:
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
                // Match number index sets bit index of cheatBits; the ten codes use bits 0 to 9
                // and bits are never cleared here.
                cheatBits |= 1 << index;
                keyBuffer = 0;
                break;
            }
        }
        int keyMask = keyToMask(key);
        heldKeys |= keyMask;
        pressedKeys |= keyMask;
        // A fresh press cancels a release seen earlier in the same tick, so the key stays held.
        releasedKeys &= ~keyMask;
    }

    protected final void keyRepeated(int key) {
        super.keyRepeated(key);
    }

    public final void keyReleased(int key) {
        int keyMask = keyToMask(key);
        releasedKeys |= keyMask;
    }

    private void clearKeys() {
        releasedKeys = 0L;
        pressedKeys = 0L;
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
        softKeysEnabled = false;
        gameMidlet.destroyApp(true);
    }

    public final void showNotify() {
        canvasHidden = false;
    }

    public final void hideNotify() {
        // Only the first hide stops sounds and marks a redraw; repeated hide calls do nothing
        // until showNotify clears the flag.
        if (canvasHidden) {
            return;
        }
        canvasHidden = true;
        pauseSounds();
        interruptPending = true;
    }

    private void startLoading(int action) {
        pendingAction = action;
        loadStep = 0;
        setModeKeepingFlags(268435456);
        Thread thread;
        (thread = new Thread(this)).setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    private String getString(int index) {
        return gameMidlet.getLocalizedString(index);
    }

    private void clearPaused() {
        paused = false;
    }

    private void attachMidlet(GameMidlet screen) {
        gameMidlet = screen;
        players = new Player[3];
        soundIds = new short[3];
        playerStarted = new boolean[3];
        playerUseCount = new short[3];
        playerStreams = new InputStream[3];
        playerTypes = new int[3];
    }

    private void playSound(int channel, int soundId) {
        playSoundLooped(channel, soundId, 1, false);
    }

    private void playSoundLooped(int channel, int soundId, int loops, boolean looping) {
        playSoundAtVolume(channel, soundId, loops, looping, defaultVolume);
    }

    private void playSoundAtVolume(int channel, int soundId, int loops, boolean looping, int level) {
        // Channel 0 needs the owner's musicEnabled, other channels need its soundsEnabled, and with both
        // off nothing plays; a hidden canvas or a level of 0 or less also mutes.
        if (channel == 0 && !gameMidlet.musicEnabled || channel >= 1 && !gameMidlet.soundsEnabled
                || !gameMidlet.musicEnabled && !gameMidlet.soundsEnabled || canvasHidden || level <= 0) {
            return;
        }
        // Only one sound plays at a time; soundPlaying stays set until a stop or end event, or
        // stopAllSounds, clears it.
        if (soundPlaying) {
            return;
        }
        try {
            int playerIndex = loadPlayer(soundId);
            playerStarted[playerIndex] = true;
            loopCount = loops;
            players[playerIndex].setLoopCount(loops);
            // Level 100 or more skips the volume control; a device without VolumeControl just
            // plays at its own level.
            if (level < 100) {
                try {
                    ((VolumeControl) players[playerIndex].getControl("VolumeControl")).setLevel(level);
                } catch (Exception e) {
                }
            }
            players[playerIndex].start();
            playerUseCount[playerIndex]++;
            soundPlaying = true;
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void stopAllSounds() {
        loopCount = 0;
        for (int index = 0; index < players.length; index++) {
            if (players[index] != null) {
                try {
                    players[index].stop();
                } catch (MediaException e) {
                }
            }
        }
        soundPlaying = false;
    }

    public final void pauseSounds() {
        stopAllSounds();
    }

    public final void setVolume(int volume) {
        defaultVolume = volume;
    }

    public final void playerUpdate(Player player, String event, Object data) {
        int playerIndex = indexOfPlayer(player);
        if (event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.STOPPED) || event.equals(PlayerListener.DEVICE_UNAVAILABLE) || event.equals(PlayerListener.CLOSED)) {
            if (playerIndex != -1 && playerStarted[playerIndex]) {
                // loopCount -1 means endless, so endOfMedia leaves the player running and marked;
                // other stop events still count down and release it.
                if (event.equals(PlayerListener.END_OF_MEDIA) && loopCount == -1) {
                    return;
                }
                // The counter is shared by all players and drops once per stop event; the player
                // is released only when it reaches 0 or below.
                if (--loopCount > 0) {
                    return;
                }
                playerStarted[playerIndex] = false;
                releasePlayer(soundIds[playerIndex]);
            }
            soundPlaying = false;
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
                // This running byte total is never lowered, so after about 80 KB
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
                    players[soundIndex] = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
                    players[soundIndex].realize();
                    ((ToneControl) players[soundIndex].getControl("ToneControl"))
                            .setSequence(toneStream.toByteArray());
                } else {
                    players[soundIndex] = Manager.createPlayer(stream, contentTypes[playerTypes[soundIndex]]);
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
        soundIds[soundIndex] = (short) sound;
        playerUseCount[soundIndex] = 0;
        prefetchPlayer(soundIndex);
        resetTickClock();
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
        for (int index = 0; index < soundIds.length; index++) {
            // Id 0 marks a free slot, so sound 0 is never released by this loop.
            if (soundIds[index] != 0) {
                releasePlayer(soundIds[index]);
            }
        }
    }

    private final int indexOfPlayer(Player player) {
        for (int index = 0; index < players.length; index++) {
            if (players[index] == player) {
                return index;
            }
        }
        return -1;
    }

    private final int indexOfSound(int sound) {
        for (int index = 0; index < soundIds.length; index++) {
            if (soundIds[index] == sound) {
                return index;
            }
        }
        return -1;
    }

    private final int findFreePlayer() {
        return indexOfSound(0);
    }

    private static boolean isReadyState(int state) {
        if (state != Player.PREFETCHED && state != Player.STARTED) {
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
            for (int other = 0; other < players.length; other++) {
                int state;
                if (index != other && players[other] != null && ((state = players[other].getState()) == Player.PREFETCHED || state == Player.STARTED || bufferedBytes > 81920) && playerUseCount[other] < bestUse) {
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
            // The slot and count are only cleared when the close took effect.
            if (player.getState() == Player.CLOSED) {
                if (wasReady && !isReadyState(player.getState())) {
                    prefetchedCount--;
                }
                players[index] = null;
                playerUseCount[index] = 0;
            }
        }
    }

    private void initHistory(GameMidlet screen) {
        attachMidlet(screen);
        screenHistory = new int[8];
        rowHistory = new int[8];
    }

    private void initMenu() {
        initCheatCodes();
        menuTable = GameMidlet.readIntTable(185);
        resetSoftKeys();
        softKeysEnabled = true;
    }

    private void addSoftKey(int labelId, int side, int unused, int event) {
        int slot = 4;
        // The queue holds two 4-int slots at 4..7 and 8..11; the second is used once slot one has
        // a non-zero second field.
        if (softKeys[5] != 0) {
            slot += 4;
        }
        softKeys[slot++] = labelId;
        softKeys[slot++] = side;
        softKeys[slot++] = unused;
        softKeys[slot] = event;
        softKeys[2]++;
        // The slots are swapped when the second slot's second field is 1 or the first's is 2,
        // keeping that entry in slot 0 for the soft key at index 0.
        if (softKeys[9] == 1 || softKeys[5] == 2) {
            int[] swap = new int[4];
            System.arraycopy(softKeys, 4, swap, 0, 4);
            System.arraycopy(softKeys, 8, softKeys, 4, 4);
            System.arraycopy(swap, 0, softKeys, 8, 4);
        }
    }

    private void clearSoftKeys() {
        if (softKeys == null) {
            softKeys = new int[12];
            return;
        }
        for (int index = 0; index < softKeys.length; index++) {
            softKeys[index] = 0;
        }
    }

    private boolean runCommand(int slot) {
        // Soft keys act only while the mode's top nibble is 2.
        if ((currentMode & 0xf0000000) != 536870912) {
            return false;
        }
        int target;
        // The fourth int of a slot is the event to dispatch; 0 means the soft key has nothing
        // bound.
        if ((target = softKeys[4 + slot * 4 + 3]) == 0) {
            return false;
        }
        dispatchEvent(target);
        return true;
    }

    public final void commandAction(Command c, Displayable available) {
    }

    private int changeScreen(int screenId, int param) {
        enterScreen(screenId);
        menuRow = param;
        return screenId;
    }

    private int enterScreen(int screenIndex) {
        pressedKeys = 0L;
        releasedKeys = 0L;
        heldKeys = 0L;
        // Entering from outside the 0x2000 screen group resets the screen history; moves between
        // screens only reset the soft keys.
        if ((currentMode & 0xf000) != 8192) {
            clearHistory();
            setMode(0x2000 | screenIndex);
        } else {
            resetSoftKeys();
            setMode(0x2000 | screenIndex);
        }
        currentScreenId = screenIndex;
        screenData = copyScreenRecord(screenIndex);
        // Table words: 1 holds flags, 2 a slot offset, 3 the default parameter; soft-key entries
        // start at 4.
        menuRow = screenData[3];
        int flagsWord = screenData[1];
        int extra = screenData[2];
        // Screens with bit 0x1000 are not recorded, so the back action skips them.
        if ((flagsWord & 0x1000) == 0) {
            screenHistory[historyDepth++] = screenIndex;
        }
        if ((flagsWord & 0xf00) == 256) {
            switch (flagsWord & 0xff) {
                case 3:
                    addSoftKey(1026, 2, 0, 524288);
                    break;
                default:
                    if (historyDepth > 1) {
                        addSoftKey(1028, 1, 0, 1048576);
                        addSoftKey(1026, 2, 0, 524288);
                        break;
                    }
                    addSoftKey(1028, 1, 0, 1048576);
                    break;
            }
        } else if ((flagsWord & 0xf00) == 512) {
            int firstBase;
            // With extra 2, the two soft-key entries start at 4+2*4=12 and 16.
            int secondBase = (firstBase = 4 + extra * 4) + 4;
            addSoftKey(screenData[firstBase + 0], screenData[firstBase + 1], screenData[firstBase + 2],
                    screenData[firstBase + 3]);
            addSoftKey(screenData[secondBase + 0], screenData[secondBase + 1], screenData[secondBase + 2],
                    screenData[secondBase + 3]);
        }
        if ((currentMode & 0xf0000000) == 536870912) {
            softKeysEnabled = true;
        }
        return screenIndex;
    }

    private void goBack() {
        if (historyDepth > 1) {
            // The top entry is the current screen, so two are popped to reach the previous one,
            // which enterScreen then records again.
            historyDepth--;
            historyDepth--;
            changeScreen(screenHistory[historyDepth], rowHistory[historyDepth]);
        }
    }

    private void clearHistory() {
        historyDepth = 0;
    }

    private void dispatchCommand(int event)
    {
        // The high 16 bits select the command and the low 16 bits carry its argument, so a value
        // such as 131072 | 5 switches to mode 5.
        switch(event & 0xffff0000)
        {
        case 2097152: 
            cursorX2 = 0;
            setMode(12288);
            return;

        case 4194304: 
            setMode(12288);
            return;

        case 8388608: 
            shutdown();
            return;

        case 131072: 
            setMode(event & 0xffff);
            return;

        case 33554432: 
            if(paused)
            {
                clearPaused();
            }
            gameMidlet.resetSettings();
            clearHistory();
            openMenu();
            return;

        case 16777216: 
            if(!isLastStageReached() && !paused)
            {
                dispatchEvent(2097152);
            } else
            {
                dispatchEvent(-1);
            }
            return;

        case 67108864: 
            // Bits 8 to 15 hold the setting index; the call stores whether that setting is
            // currently zero, which toggles a two-state setting.
            int j = (event & 0xff00) >> 8;
            gameMidlet.setSetting(j, gameMidlet.isSettingZero(j));
            return;

        case 262144: 
            enterScreen(event & 0xffff);
            return;

        case 524288: 
            goBack();
            return;

        case 1048576: 
            // An argument of zero reuses the last stored target, so repeated jumps without an
            // argument return to the same place.
            if((event & 0xffff) > 0)
            {
                menuRow = event & 0xffff;
            }
            activateRow(menuRow);
            return;

        case 65536: 
            setMode(4098);
            return;
        }
    }

    private void activateRow(int row)
    {
        // When bit 0x1000 of screenData[1] is clear, the top of the screen history is overwritten with
        // the target; historyDepth must be at least 1 here or the index is -1.
        if((screenData[1] & 0x1000) == 0)
        {
            rowHistory[historyDepth - 1] = row;
        }
        // Each entry in screenData takes four ints after a four-int header, and the fourth int of
        // an entry is the event it raises; for target 2 that is screenData[15].
        dispatchEvent(screenData[4 + row * 4 + 3]);
    }

    private int[] copyScreenRecord(int offset)
    {
        // The block length is four header ints plus four per entry, plus eight more when flag
        // 0x200 is set; three entries with the flag give 4 + 12 + 8 = 24.
        int j = menuTable[offset + 2];
        int k = 4 + j * 4;
        if((menuTable[offset + 1] & 0x200) != 0)
        {
            k += 8;
        }
        int ai[] = new int[k];
        // The copy is cut short at the end of menuTable, so a block that runs past it leaves
        // trailing zeros in the result.
        System.arraycopy(menuTable, offset, ai, 0, Math.min(k, menuTable.length - offset));
        return ai;
    }

    private void updateBootMode(long l, int i, long keysHeld, long keysPressed)
    {
        if(i == 4097)
        {
            enterScreen(-1);
            markRunning();
            return;
        }
        if(i == 0x20001004)
        {
            // Event 0x20001004 only counts once more than four seconds have elapsed, and it fires
            // the action key once the accumulated count passes 5000 or keysPressed is positive.
            if(elapsedMillis > 4000L)
            {
                titleIdleMillis += l;
                if(titleIdleMillis > 5000 || keysPressed > 0L)
                {
                    openMenu();
                    return;
                }
            }
        } else
        if((i & 0xf000) == 8192 || i == 0x20001001)
        {
            // Only events whose top nibble is zero restart; the other mode 0x2000 events are
            // consumed without effect.
            switch(i & 0xf0000000)
            {
            default:
                break;

            case 0:
                markRunning();
                break;
            }
            return;
        }
        // The mask keeps the top nibble, so only mode 0x3000 events with a zero top nibble push
        // the extra state before being handled.
        if((i & 0xf000f000) == 12288)
        {
            addSoftKey(43, 2, 0, 0x40088);
        }
        handleBootMode(i);
    }

    private void loadScreen(GameMidlet midlet)
    {
        initHistory(midlet);
    }

    private void loadScreenData(GameMidlet midlet)
    throws IOException
    {
        loadScreen(midlet);
    }

    private static int absValue(int value)
    {
        if(value < 0)
        {
            return -value;
        } else
        {
            return value;
        }
    }

    private static int minOf(int a, int b)
    {
        if(a < b)
        {
            return a;
        } else
        {
            return b;
        }
    }

    private static int maxOf(int a, int b)
    {
        if(a > b)
        {
            return a;
        } else
        {
            return b;
        }
    }

    private void readScreen(GameMidlet midlet)
    throws IOException
    {
        loadScreenData(midlet);
    }

    private static void setArrowImages(Image image, Image image1)
    {
        arrowImages[0] = image;
        arrowImages[1] = image1;
    }

    private void setTextFromResource(int box, int stringId, int width)
    {
        setText(box, getString(stringId), width);
    }

    // Wraps the text into lines no wider than j: the first pass counts the lines, the second fills in widths and breaks.
    private void setText(int box, String s, int j)
    {
        textChars[box] = s.toCharArray();
        // Every word after the first on a line also costs one space width, which is why k is added
        // when a word joins the current line.
        int k = charWidth(' ');
        for(int l = 0; l < 2; l++)
        {
            int i1 = -1;
            int j1 = 0;
            int k1 = 0;
            for(int i2 = 0; i2 < textChars[box].length; i2++)
            {
                if(textChars[box][i2] != ' ' && textChars[box][i2] != '\n')
                {
                    k1 += charWidth(textChars[box][i2]);
                }
                // Words end at a space, a newline, an underscore, or the last character, and only
                // these positions are checked for breaks.
                if(i2 != textChars[box].length - 1 && textChars[box][i2] != ' ' && textChars[box][i2] != '\n' && textChars[box][i2] != '_')
                {
                    continue;
                }
                // Pass 0 keeps the running width in j1, while pass 1 reads it back from
                // lineWidths, which pass 0 sized.
                if(i1 != -1 && (l == 0 ? j1 : lineWidths[box][i1]) + k1 + k <= j)
                {
                    if(l == 1)
                    {
                        lineWidths[box][i1] += k;
                    } else
                    {
                        j1 += k;
                    }
                } else
                {
                    i1++;
                    j1 = 0;
                }
                if(l == 1)
                {
                    lineWidths[box][i1] += k1;
                    // lineBreaks[box][n + 1] records the index of the last character of line n, and
                    // lineBreaks[box][0] is -1 so that line 0 starts at index 0.
                    lineBreaks[box][i1 + 1] = i2;
                } else
                {
                    j1 += k1;
                }
                // A newline forces the next word onto a new line even when it would fit.
                if(textChars[box][i2] == '\n')
                {
                    i1++;
                    j1 = 0;
                }
                k1 = 0;
            }

            if(l == 0)
            {
                // These arrays must be created here, after pass 0 counts i1 + 1 lines and before
                // pass 1 writes into them.
                lineWidths[box] = new int[i1 + 1];
                lineBreaks[box] = new int[i1 + 2];
                lineBreaks[box][0] = -1;
            }
        }

        for(int j2 = 0; j2 < textChars[box].length; j2++)
        {
            // '~' wraps as part of a word and is shown as a space only after the breaks are fixed,
            // so it works as a non-breaking space.
            if(textChars[box][j2] == '~')
            {
                textChars[box][j2] = ' ';
            }
        }

        for(int k2 = 0; k2 < lineWidths[box].length; k2++)
        {
            int l2 = lineBreaks[box][k2] + 1;
            int i3 = lineBreaks[box][k2 + 1] - lineBreaks[box][k2];
            // An underscore that ends a line becomes a hyphen, and a trailing space becomes '_' so
            // that the next loop turns it into '|', which drawing and measuring skip.
            if(textChars[box][l2 + i3 - 1] == '_')
            {
                textChars[box][l2 + i3 - 1] = '-';
            }
            if(textChars[box][l2 + i3 - 1] == ' ')
            {
                textChars[box][l2 + i3 - 1] = '_';
            }
        }

        for(int j3 = 0; j3 < textChars[box].length; j3++)
        {
            if(textChars[box][j3] == '_')
            {
                textChars[box][j3] = '|';
            }
        }

        textBoxWidths[box] = j;
        // With a 12-pixel line height, five lines give a text height of 60.
        textHeights[box] = getLineHeight() * lineWidths[box].length;
        resetScroll(box);
    }

    private void drawText(int box, Graphics g, int x, int y, int height, int anchor)
    {
        int l1 = g.getClipX();
        int i2 = g.getClipY();
        int j2 = g.getClipWidth();
        int k2 = g.getClipHeight();
        boxHeights[box] = height;
        int l2 = getLineHeight();
        g.clipRect(x, y, textBoxWidths[box], height);
        // Text shorter than the box is centred vertically, and scrollOffsets holds the scroll offset in
        // pixels; a 40-pixel box with 24 pixels of text starts 8 pixels down.
        int j3 = y + (maxOf(height - textHeights[box] >> 1, 0) - scrollOffsets[box]);
        for(int i4 = 0; i4 < lineWidths[box].length; i4++)
        {
            // Only lines that overlap the box at least partly are drawn.
            if(j3 > y - l2 && j3 < y + height)
            {
                int j4 = lineBreaks[box][i4] + 1;
                int i5 = lineBreaks[box][i4 + 1] - lineBreaks[box][i4];
                int j5 = x;
                // Bit 1 centres a line in the box width, and bit 8 aligns it to the right.
                switch(anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT))
                {
                case Graphics.HCENTER:
                    j5 += textBoxWidths[box] - measureChars(textChars[box], j4, i5) >> 1;
                    break;

                case Graphics.RIGHT:
                    j5 += textBoxWidths[box] - measureChars(textChars[box], j4, i5);
                    break;

                default:
                    break;
                }
                drawTextLine(g, textChars[box], j4, i5, j5, j3, Graphics.TOP | Graphics.LEFT);
            }
            j3 += l2;
        }

        if(hasMoreText(box, height))
        {
            drawScrollArrow(box, g, x + (textBoxWidths[box] >> 1), y - 1, 1);
            drawScrollArrow(box, g, x + (textBoxWidths[box] >> 1), y + height + 1, 0);
        }
        // Restores the caller's clip, which the clipRect above and the arrows both change.
        g.setClip(l1, i2, j2, k2);
    }

    private static boolean hasMoreText(int box, int height)
    {
        return height < textHeights[box];
    }

    private int getMarginHeight(int i, int j, boolean flag)
    {
        int k = 0;
        if(flag)
        {
            k = (arrowImages[2].getHeight() >> 1) + 3;
        } else
        if(hasMoreText(i, j))
        {
            k = arrowImages[0].getHeight() + 1;
        }
        return k;
    }

    private static int lineCount(int box)
    {
        if(lineWidths[box] != null)
        {
            return lineWidths[box].length;
        } else
        {
            return 0;
        }
    }

    private static void drawScrollArrow(int box, Graphics g, int x, int y, int j1)
    {
        // The down arrow is hidden once the text fits or is scrolled to the bottom, and the up
        // arrow is hidden when the text fits or is at the top.
        if(j1 == 0 && (textHeights[box] < boxHeights[box] || boxHeights[box] + scrollOffsets[box] == textHeights[box]) || j1 == 1 && (textHeights[box] < boxHeights[box] || scrollOffsets[box] == 0))
        {
            return;
        }
        int k1 = arrowImages[0].getWidth();
        int l1 = arrowImages[0].getHeight();
        // The frame flips every 512 ms because bit 9 of the clock is used, showing one of two
        // frames that sit side by side in the image.
        int i2 = (int)System.currentTimeMillis() >> 9 & 1;
        int j2 = x - (k1 >> 2);
        int k2 = y - (j1 != 1 ? 0 : l1);
        g.setClip(j2, k2, k1 >> 1, l1);
        g.drawImage(arrowImages[0 + j1], j2 - (i2 * (k1 >> 1)), k2, Graphics.TOP | Graphics.LEFT);
    }

    private static void resetScroll(int box)
    {
        scrollOffsets[box] = 0;
    }

    private static void scrollUp(int box)
    {
        scrollOffsets[box] -= 4;
        if(scrollOffsets[box] < 0)
        {
            scrollOffsets[box] = 0;
        }
    }

    private static void scrollDown(int i)
    {
        scrollOffsets[i] += 4;
        // The scroll stops at text height minus box height, and it is never negative when the text
        // fits.
        if(scrollOffsets[i] > maxOf(0, textHeights[i] - boxHeights[i]))
        {
            scrollOffsets[i] = maxOf(0, textHeights[i] - boxHeights[i]);
        }
    }

    private void handleScrollKeys(int box, long keys)
    {
        // Each mask combines a direction key with its alternate key bit; a step moves four pixels.
        if((keys & 0x40004L) != 0L)
        {
            scrollUp(box);
        }
        if((keys & 0x80100L) != 0L)
        {
            scrollDown(box);
        }
    }

    private static void clearTextCache()
    {
        for(int i = 0; i < textChars.length; i++)
        {
            textChars[i] = null;
            lineBreaks[i] = null;
            lineWidths[i] = null;
        }

    }

    private void loadFont(int resourceId)
    {
        try
        {
            DataInputStream datainputstream = openResourceStream(resourceId);
            int j = datainputstream.readInt();
            font = Font.getFont(j & 0x60, j & 7, j & 0x18);
            // The buffer holds as many characters as 132 pixels of the narrowest glyph, 'i', so a
            // line that holds more characters than that overflows it.
            charBuffer = new char[132 / charWidth('i')];
            return;
        }
        catch(IOException ioexception) { }
    }

    private void drawChars(Graphics g, char chars[], int x, int y, int anchor)
    {
        drawTextLine(g, chars, 0, chars.length, x, y, anchor);
    }

    private void drawTextLine(Graphics g, char chars[], int start, int length, int x, int y, int anchor)
    {
        if(chars == null)
        {
            return;
        }
        // An anchor of 0 means TOP|LEFT.
        if(anchor == 0)
        {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        // The vertical anchor bits move y before drawing, because the characters are always drawn
        // with a TOP|LEFT anchor.
        switch(anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM | Graphics.BASELINE))
        {
        default:
            break;

        case Graphics.VCENTER:
            y -= getLineHeight() >> 1;
            break;

        case Graphics.BOTTOM:
            y -= getLineHeight();
            break;

        case Graphics.BASELINE:
            y -= getBaselineOffset();
            break;
        }
        switch(anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT))
        {
        default:
            break;

        case Graphics.HCENTER:
            x -= measureChars(chars, start, length) >> 1;
            break;

        case Graphics.RIGHT:
            x -= measureChars(chars, start, length);
            break;
        }
        int j1 = g.getColor();
        g.setFont(font);
        int k1 = 0;
        for(int l1 = 0; l1 < length; l1++)
        {
            // '~' is drawn as a space, while '|' and newline are dropped, so the count drawn can
            // be less than length.
            if(chars[start + l1] == '~')
            {
                charBuffer[k1++] = ' ';
            } else
            if(chars[start + l1] != '|' && chars[start + l1] != '\n')
            {
                charBuffer[k1++] = chars[start + l1];
            }
        }

        int i2 = k1;
        g.setColor(1);
        // Draws a one-pixel drop shadow in colour 1 behind the text in colour -1, then restores
        // the caller's colour.
        g.drawChars(charBuffer, 0, i2, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(-1);
        g.drawChars(charBuffer, 0, i2, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(j1);
    }

    private void drawString(Graphics g, String text, int x, int y, int anchor)
    {
        if(text == null)
        {
            return;
        } else
        {
            drawChars(g, text.toCharArray(), x, y, anchor);
            return;
        }
    }

    private static int measureChars(char chars[], int start, int length)
    {
        if(font == null)
        {
            return 0;
        }
        int k = 0;
        // '|' takes no width, matching drawTextLine, which drops it.
        for(int i1 = start + length; start < i1; start++)
        {
            if(chars[start] != '|')
            {
                k += font.charWidth(chars[start]);
            }
        }

        return k;
    }

    private static int charWidth(char c)
    {
        return font.charWidth(c);
    }

    private int measureString(String s)
    {
        char ac[] = s.toCharArray();
        return measureChars(ac, 0, ac.length);
    }

    private static int getLineHeight()
    {
        return 12;
    }

    private static int getBaselineOffset()
    {
        return 8;
    }

    private void initScreen(GameMidlet midlet)
    throws IOException
    {
        readScreen(midlet);
        ArrayUtil.canvas = this;
    }

    public final void advanceProgress()
    {
        loadStep++;
    }

    // Appends a script block to the table of its type and prepares the new entry.
    private int appendRecord(int i, int ai[], int j)
    {
        // The top 16 bits of i choose the block type, which indexes both recordTables and recordSizes.
        int k = i >> 16 & 0xffff;
        int l = recordLength(i, ai, j);
        int ai1[] = recordTables[k];
        // The table is grown by copying, so any reference to the old array held elsewhere goes
        // stale; the arrayX field is set below to the new array.
        if(l != 0)
        {
            ai1 = new int[recordTables[k].length + l];
            System.arraycopy(recordTables[k], 0, ai1, 0, recordTables[k].length);
            System.arraycopy(ai, j, ai1, recordTables[k].length, l);
            recordTables[k] = ai1;
        }
        switch(k)
        {
        case 1:
            linkedPieces = ai1;
            // The position is stored as row * 14 + column, so the grid is 14 columns wide; row 2,
            // column 3 is cell 31.
            int i1 = (linkedPieces[linkedPieces.length - 9 + 5] * 14) + linkedPieces[linkedPieces.length - 9 + 4];
            linkedPieces[linkedPieces.length - 9 + 1] = columnToPixel(i1);
            linkedPieces[linkedPieces.length - 9 + 2] = rowToPixel(i1);
            linkedPieces[linkedPieces.length - 9 + 3] = linkedPieces[linkedPieces.length - 9 + 2];
            int j1 = linkedPieces[linkedPieces.length - 9 + 6];
            linkedPieces[linkedPieces.length - 9 + 7] = sumBlockLengths(j1);
            break;

        case 2:
            pieceScripts = ai1;
            break;

        case 5:
            popups = ai1;
            scalePosition(popups, (popups.length - 7) + 1);
            break;

        case 6:
            goalMarkers = ai1;
            scalePosition(goalMarkers, (goalMarkers.length - 4) + 1);
            break;

        case 7:
            walkers = ai1;
            scalePosition(walkers, (walkers.length - 22) + 1);
            break;

        case 8:
            carriers = ai1;
            scalePosition(carriers, (carriers.length - 16) + 1);
            // Fields are set relative to the last appended entry, so these indices assume fixed
            // entry sizes matching recordSizes.
            carriers[(carriers.length - 16) + 11] = 0;
            break;

        case 9:
            ai1[4] = scaleOffset(ai1[4]);
            ai1[5] = scaleOffset(ai1[5]);
            ai1[6] = scaleOffset(ai1[6]);
            levelState = ai1;
            recordTables[k] = ai1;
            break;

        case 10:
            pickups = ai1;
            scalePosition(pickups, (pickups.length - 6) + 1);
            break;

        case 11:
            platforms = ai1;
            int k1 = (platforms[platforms.length - 8 + 4] * 14) + platforms[platforms.length - 8 + 3];
            platforms[platforms.length - 8 + 1] = columnToPixel(k1);
            platforms[platforms.length - 8 + 2] = rowToPixel(k1);
            break;

        case 12:
            pieceShapes = ai1;
            // Each of these calls depends on the one before it: nibbles are collapsed before
            // rotation, and rotation fills the copies that the sprites read.
            collapseNibbles(pieceShapes, pieceShapes.length - l);
            rotateGrid(pieceShapes, pieceShapes.length - l);
            buildRotationBounds(pieceShapes, pieceShapes.length - l);
            break;

        case 13:
            pieceWeights = ai1;
            break;

        case 14:
            triggerScripts = ai1;
            break;

        case 15:
            water = ai1;
            scalePosition(water, (water.length - 5) + 1);
            // 307/256 is about 1.2, so a value of 100 becomes 119.
            water[(water.length - 5) + 3] = water[(water.length - 5) + 3] * 307 >> 8;
            break;

        default:
            break;
        }
        return l;
    }

    private static int recordLength(int header, int data[], int offset)
    {
        int k = header >> 16 & 0xffff;
        int l = recordSizes[k];
        switch(k)
        {
        case 2:
            // The variable-length types take their size from fields in the block: type 2 with 3
            // pairs is 3 + 6 = 9 ints, and a type 12 grid of side 4 is 24 + 64 = 88.
            l = 3 + (data[offset + 2] << 1);
            break;

        case 12:
            l = 24 + ((data[offset + 7] * data[offset + 7]) << 2);
            break;

        case 13:
            l = 2 + (data[offset + 1] << 1);
            break;

        case 14:
            l = 3 + data[offset + 1] + data[offset + 2];
            break;
        }
        return l;
    }

    private void scalePosition(int record[], int index)
    {
        record[index] = scaleCoordinate(record[index]);
        record[index + 1] = scaleOffset(record[index + 1]);
    }

    private static int scaleCoordinate(int value)
    {
        // 2304 / 256 = 9, so this multiplies by nine; 10 becomes 90.
        return (value * 2304) >> 8;
    }

    private static int scaleOffset(int value)
    {
        return (value * 2304) >> 8;
    }

    private static void scaleValueAt(int values[], int index)
    {
        values[index] = 9 * values[index];
    }

    protected final int sumBlockLengths(int ref)
    {
        int j = 0;
        // Sums the lengths of the first (ref & 0xffff) blocks of the type in the top 16 bits,
        // walking the table from its start.
        for(int l = 0; l < (ref & 0xffff); l++)
        {
            j += recordLength(ref, recordTables[ref >> 16 & 0xffff], j);
        }

        return j;
    }

    private static void collapseNibbles(int shapes[], int offset)
    {
        int j = shapes[offset + 7] * shapes[offset + 7];
        for(int l = offset + 24; l < offset + 24 + j; l++)
        {
            // A cell that has only a high nibble is moved into the low nibble.
            if((shapes[l] >> 4 & 0xf) != 0 && (shapes[l] & 0xf) == 0)
            {
                shapes[l] = shapes[l] >> 4 & 0xf;
            }
        }

    }

    // Builds three rotated copies of the square grid, turning the direction nibbles along with it.
    private static void rotateGrid(int shapes[], int offset)
    {
        int j = shapes[offset + 7];
        int l = j * j;
        int i1 = offset + 24;
        int j1 = i1 + l;
        for(int k1 = 0; k1 < 3; k1++)
        {
            for(int l1 = 0; l1 < j; l1++)
            {
                for(int i2 = 0; i2 < j; i2++)
                {
                    // Writes cell (row l1, column i2) to (row i2, column j - 1 - l1), a quarter
                    // turn; in a 3x3 grid (0,0) goes to (0,2).
                    int j2 = ((j - l1) - 1) + i2 * j;
                    shapes[j1 + j2] = shapes[i1 + (l1 * j + i2)];
                    if((shapes[j1 + j2] >> 4 & 0xf) > 0)
                    {
                        int k2 = shapes[j1 + j2] >> 4 & 0xf;
                        // Direction values run from 1 to 4 and wrap, so each quarter turn advances
                        // 4 back to 1; a value of 0 means no direction and stays 0.
                        if(++k2 > 4)
                        {
                            k2 = 1;
                        }
                        shapes[j1 + j2] = k2 << 4 | shapes[j1 + j2] & 0xf;
                    }
                    if((shapes[j1 + j2] & 0xf) > 0)
                    {
                        int l2 = shapes[j1 + j2] & 0xf;
                        if(++l2 > 4)
                        {
                            l2 = 1;
                        }
                        shapes[j1 + j2] = shapes[j1 + j2] & 0xf0 | l2;
                    }
                }

            }

            // Each turn reads the copy it has just written, giving rotations of 90, 180 and 270
            // degrees.
            i1 += l;
            j1 += l;
        }

    }

    private static int shapeSizeOf(int piece[], int offset, int shapes[])
    {
        return shapes[piece[offset + 7] + 7];
    }

    private void loadAssets(int phase)
    {
        carrierSpecs = loadResourceBytes(128);
        loadButtonImages();
        initSpriteTable();
        ArrayUtil.loadTables();
        loadTables();
        setupGame(phase);
    }

    private void setupGame(int phase)
    {
        resetState();
        // loadStep counts loading steps, and each step increments it.
        loadStep++;
        initTables();
        loadStep++;
        initShapeTable();
        loadStep++;
        showHudPanels();
        loadStep++;
        gamePhase = phase;
        phaseStep = 0;
        // A mode of 2 is stored as 4.
        if(gamePhase == 2)
        {
            gamePhase = 4;
        }
        boardCells = null;
        openHeap = null;
        visitStamps = null;
        nodeCols = null;
        nodeRows = null;
        parentCols = null;
        parentRows = null;
        totalCosts = null;
        pathCosts = null;
        heuristicCosts = null;
        walkerPaths = null;
    }

    private static void loadTables()
    {
        cellSizes = GameMidlet.readIntTable(179);
        skyColors = GameMidlet.readIntTable(180);
        resultPages = GameMidlet.readIntTable(182);
        endlessWeights = GameMidlet.readIntTable(181);
        triangleCorners = new int[3][24];
        for(int l = 0; l < 3; l++)
        {
            int k = cellSizes[l];
            int j = 0;
            int i1 = 0;
            if(l == 1)
            {
                // Row 1 of the frame map is offset one lower than the others.
                j = -1;
                i1 = -1;
            }
            triangleCorners[l] = (new int[] {
                0, 0, k + 0 + j, k + 0 + i1, 0, k + 0 + i1, 0, 0, k + 0 + j, 0, 
                0, k + 0 + i1, 0, 0, k + 0 + j, 0, k + 0 + j, k + 0 + i1, k + 0 + j, 0, 
                k + 0 + j, k + 0 + i1, 0, k + 0 + i1
            });
        }

    }

    private Image[] loadImageCache()
    {
        for(int i = 0; i < spriteImageIds.length; i++)
        {
            // Entries of -1 have no image and do not advance loadStep.
            if(spriteImageIds[i] == -1)
            {
                continue;
            }
            spriteImages[i] = loadImage(spriteImageIds[i]);
            loadStep++;
        }

        return spriteImages;
    }

    private void loadButtonImages()
    {
        spriteImages = loadImageCache();
        try
        {
            hudPanels[9] = loadImage(155);
            loadStep++;
            hudPanels[10] = loadImage(156);
            loadStep++;
            hudPanels[11] = loadImage(158);
            loadStep++;
            hudPanels[12] = loadImage(157);
            loadStep++;
        }
        catch(Exception exception) { }
        hudPanels[0] = createFilledImage(16, 16, 14548923);
        Graphics g = hudPanels[0].getGraphics();
        loadStep++;
        fillFramedRectAt(g, 0, 0, 16, 16, 0, -16777216);
        loadStep++;
        hudPanels[1] = createFilledImage(52, 16, 14548923);
        Graphics g1 = hudPanels[1].getGraphics();
        fillFramedRectAt(g1, 0, 0, 52, 16, 0, -12889709);
        loadStep++;
        hudPanels[2] = createFilledImage(22, 14, 14548923);
        Graphics g2 = hudPanels[2].getGraphics();
        fillFramedRectAt(g2, 0, 0, 22, 14, 0, -12889709);
        g2.drawImage(hudPanels[10], 1, 14 - hudPanels[10].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        hudPanels[3] = createFilledImage(22, 14, 14548923);
        Graphics g3 = hudPanels[3].getGraphics();
        fillFramedRectAt(g3, 0, 0, 22, 14, 0, -65536);
        g3.drawImage(hudPanels[10], 1, 14 - hudPanels[10].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        loadStep++;
        hudPanels[4] = createFilledImage(22, 14, 14548923);
        Graphics g4 = hudPanels[4].getGraphics();
        fillFramedRectAt(g4, 0, 0, 22, 14, 0, -12889709);
        loadStep++;
        hudPanels[5] = createFilledImage(36, 16, 14548923);
        Graphics g5 = hudPanels[5].getGraphics();
        fillFramedRectAt(g5, 0, 0, 36, 16, 0, -12889709);
        loadStep++;
        hudPanels[6] = createFilledImage(36, 16, 14548923);
        Graphics g6 = hudPanels[6].getGraphics();
        fillFramedRectAt(g6, 0, 0, 36, 16, 0, -12889709);
        g6.drawImage(hudPanels[11], 3, 16 - hudPanels[11].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        loadStep++;
    }

    public final void drawFrameAtWorld(int frame, int worldX, int worldY, int dx, int dy,
                                 boolean mirrored) {
        // The cell offsets are added to the screen position of the given world coordinates.
        dx += screenX(worldX);
        dy += screenY(worldY);
        drawWalkerImage(frameGraphics, frame, dx, dy, mirrored);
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
        int i = (levelState[0] & 0x800) != 0 ? 38 : 84;
        boardCells    = new int[i * 14];
        regionIds   = new int[i * 14];
        // Each row spans 2304 units, which is 9 pixels times 256. The first 22 rows are left out,
        // so 38 rows gives 16 * 2304 = 36864 and 84 rows gives 62 * 2304 = 142848.
        windowShiftY = (i - 19 - 3) * 2304;
    }

    private static void resetState() {
        highestPieceY = -1;
        activePopup = -1;
        searchStamp = 10;
        cameraMinY = -512;
        cameraY = cameraMinY;
        lockedCameraY = -1;
        boardOriginY = 0;
        debugItemIndex = 0;
        pieceRepeats = 0;
        idleLockTicks = 0;
        levelScore = 0;
        levelMillis = 0L;
        elapsedMinutes = 0;
        markedCount = 0;
        // The counters are cleared in place because tweenSlots is a shared final array.
        for (int i = 0; i < tweenSlots.length; i++)
            tweenSlots[i] = 0;
        clearArray(currentPiece);
        clearArray(nextPiece);
        clearArray(liftedShape);
        clearArray(liftedBlock);
        // A reset leaves the game flagged as over until play starts again.
        cameraMoving = true;
        walkersEnding   = false;
    }

    public static void clearArray(int[] a) {
        if (a == null) return;
        for (int i = a.length - 1; i >= 0; i--)
            a[i] = 0;
    }

    private static void initTables() {
        // Every record table starts out sharing one empty array. recordTables and recordSizes are
        // parallel and indexed by table type. recordSizes holds the int stride of one record of
        // that type.
        water = walkers = levelState = linkedPieces = goalMarkers = pieceWeights = pieceScripts =
        platforms = carriers = pickups = triggerScripts = popups = new int[0];
        if (recordTables == null) recordTables = new int[16][];
        recordTables[6]  = goalMarkers;
        recordTables[7]  = walkers;
        recordTables[9]  = levelState;
        recordTables[15] = water;
        recordTables[1]  = linkedPieces;
        recordTables[13] = pieceWeights;
        recordTables[2]  = pieceScripts;
        recordTables[11] = platforms;
        recordTables[8]  = carriers;
        recordTables[10] = pickups;
        recordTables[3]  = null;
        recordTables[14] = triggerScripts;
        recordTables[5]  = popups;
        if (recordSizes == null) recordSizes = new int[16];
        recordSizes[6]  = 4;
        recordSizes[7]  = 22;
        recordSizes[9]  = 12;
        recordSizes[15] = 5;
        recordSizes[1]  = 9;
        recordSizes[13] = 2;
        recordSizes[2]  = 3;
        recordSizes[11] = 8;
        recordSizes[8]  = 16;
        recordSizes[10] = 6;
        recordSizes[3]  = 0;
        recordSizes[14] = 3;
        recordSizes[5]  = 7;
    }

    private static void initShapeTable() {
        pieceShapes = new int[0];
        recordTables[12]  = pieceShapes;
        recordSizes[12] = 24;
    }

    private void initSpriteTable() {
        iconSprites = new int[44];
        initSprite(iconSprites, 22, 2, 1, 4, 6, 6);
        // Advancing loadStep moves the loader on to its next step.
        loadStep++;
    }

    private void loadLevel(boolean flag) {
        int i, j;
        shapeOffsets = new int[countShapes()];
        for (i = 0; i < shapeOffsets.length; i++) {
            shapeOffsets[i] = shapeOffset(i);
            int w = pieceShapes[shapeOffsets[i] + 7];
            w *= w;
            int l1 = shapeOffsets[i] + 24 + (w << 2);
            // A level's cell block starts 24 ints past its offset and holds 4 * w * w ints. For
            // example, w = 3 gives 36 ints.
            for (j = shapeOffsets[i] + 24; j < l1; j++) {
                // A non-zero low nibble tags the cell with the level number in bits 24 and up. A
                // non-zero second nibble also tags it in bits 16 and up. Empty nibbles are left
                // untagged.
                if ((pieceShapes[j] & 0xf) != 0)
                    pieceShapes[j] |= i << 24;
                if ((pieceShapes[j] & 0xf0) != 0)
                    pieceShapes[j] |= i << 16;
            }
        }
        initBuffers();
        initCameraLimit();
        cameraY = levelState[4];
        if (gamePhase != 2)
            setState(8, 0);
        if (!flag) {
            // This grows popups by one 7-int record. recordTables[5] must be repointed, or it
            // keeps referring to the old array.
            int[] temp = new int[popups.length + 7];
            System.arraycopy(popups, 0, temp, 0, popups.length);
            popups = temp;
            recordTables[5] = popups;
            levelState[0] |= 0x4000;
            queuePiece(nextPiece);
            if (currentLevel >= 35)
                loadWorldImages(levelState[1]);
            else
                loadWorldImages(currentLevel / 7);
            allocGrids();
            // Slot records are 16 ints wide, matching recordSizes[8]. Word 11 picks a group of four
            // bytes in carrierSpecs.
            for (i = 0; i < carriers.length; i += 16)
                initSprite(carriers, i, carriers[i + 11] + 8,
                    carrierSpecs[(carriers[i + 11] << 2) + 0],
                    carrierSpecs[(carriers[i + 11] << 2) + 1],
                    carrierSpecs[(carriers[i + 11] << 2) + 2],
                    carrierSpecs[(carriers[i + 11] << 2) + 3]);
            if (water != null && water.length != 0) {
                waterTarget = water[2];
                waterShiftSteps = 0;
            }
            // Object records are 7 ints wide. Only those with bit 0 set are processed.
            for (i = 0; i < popups.length; i += 7)
                if ((popups[i + 0] & 1) != 0)
                    openPopup(i);
            if ((levelState[0] & 0x2000) != 0) {
                pickups = new int[78];
                recordTables[10] = pickups;
                int k1 = GameMidlet.nextRandom(10) + 2;
                int xinc = 1;
                int pixX = 2;
                // Starting columns 6 to 8 are moved down to 2 to 4.
                if (k1 >= 6 && k1 <= 8)
                    k1 -= 4;
                // Columns zig-zag between 2 and 12 while the rows climb by 4
                for (i = 0; i < pickups.length; i += 6) {
                    pickups[i + 0] |= 1;
                    pickups[i + 3] = 5;
                    pickups[i + 4] = -1;
                    k1 += pixX;
                    if (k1 > 12) { k1 = 10; pixX = -2; }
                    if (k1 < 2)  { k1 = 4;  pixX = 2;  }
                    pickups[i + 1] = cellToPixelX(k1);
                    pickups[i + 2] = cellToPixelOffset(xinc);
                    xinc += 4;
                }
                goalMarkers[0] |= 1;
                // After the loop i is 78, so this reads the x of the last step.
                goalMarkers[1] = pickups[i - 6 + 1];
                // 119808 is 52 rows of 2304 units each. The view base and levelState[4] are then
                // placed 2 rows (4608) below the new position.
                goalMarkers[2] += 119808;
                // This re-runs after pickups is replaced so the tables pick up the new array.
                initCameraLimit();
                cameraY = goalMarkers[2] - 4608;
                levelState[4] = goalMarkers[2] - 4608;
            }
        }
        ArrayUtil.entityData  = walkers;
        ArrayUtil.goalMarkers = goalMarkers;
        ArrayUtil.levelState = levelState;
        ArrayUtil.water = water;
        ArrayUtil.carriers = carriers;
        ArrayUtil.boardCells = boardCells;
        ArrayUtil.walkerPaths    = walkerPaths;
    }

    private void loadWorldImages(int world) {
        spriteImages[23] = loadImage(139);
        spriteImages[22] = loadImage(backdropIds[world]);
        initSprite(iconSprites, 0, 23, 1, 2, spriteImages[23].getWidth() >> 2, spriteImages[23].getHeight() + 1);
    }

    private static void allocGrids() {
        openHeap = new int[142];
        visitStamps = new int[15][11];
        nodeCols = new int[142];
        nodeRows = new int[142];
        parentCols      = new int[15][11];
        parentRows    = new int[15][11];
        totalCosts     = new int[142];
        pathCosts         = new int[15][11];
        heuristicCosts        = new int[142];
        // There is one row per 22-int sprite record, matching recordSizes[7].
        walkerPaths = new int[walkers.length / 22][42];
        for (int i = 0; i < walkerPaths.length; i++)
            for (int j = 0; j < walkerPaths[i].length; j++)
                walkerPaths[i][j] = -1;
    }

    private void initLevel() {
        phaseTicks = 0;
        phaseFrames = 0;
        // Two pairs of values are passed in the same order as the other soft key calls.
        setSoftKeys(1156, 1073741836, 1156, 1073741836);
        for (int i = 0; i < linkedPieces.length; i += 9)
            writePieceToBoard(linkedPieces, i, pieceShapes);
        // Waves are only updated on the 38-row board layout.
        if ((levelState[0] & 0x800) != 0)
            updateWaves(0L);
        applyHintsSetting();
        dropLooseRegions();
        setState(64, 1);
    }

    private void applyHintsSetting() {
        if (hintsEnabled())
            levelState[0] |= 0x100;
        else
            levelState[0] &= ~0x100;
    }

    // Positions are fixed-point with 8 fractional bits; a board cell is 9 pixels and a row holds 14 cells.
    static final int cellIndex(int y, int x) { return ((y - boardOriginY) / 9 >> 8) * 14 + (x / 9 >> 8); }
    private static int cellIndexOf(int[] record, int offset) { return cellIndex(record[offset + 2], record[offset + 1]); }
    private static int cellToPixelX(int column) { return (column << 8) * 9; }
    private static int cellToPixelOffset(int row) { return (row << 8) * 9 + boardOriginY; }
    private static int pixelToCell(int y) { return (y - boardOriginY) / 9 >> 8; }
    static final int pixelToIndex(int x) { return x / 9 >> 8; }
    static final int screenX(int x) { return 3 + (x >> 8); }
    private static int screenXToWorld(int x) { return x - 3 << 8; }
    /**
     * World y grows upward. A point at cameraY lands on screen row 174, and each 256 units above it
     * moves one row up.
     */
    static final int screenY(int y) { return (cameraY - y >> 8) + 176 - 2; }
    /**
     * This is the inverse of screenY.
     */
    private static int screenYToWorld(int y) { return cameraY - ((y + 2 - 176) << 8); }
    private static int cellScreenX(int cell) { return screenX(columnToPixel(cell)); }
    private static int cellScreenY(int cell) { return screenY(rowToPixel(cell)) - 9; }
    static int columnToPixel(int cell) {
        // Only -14 to -1 wrap into range. Larger negatives still give a negative column.
        if (cell < 0)
            cell += 14;
        return (cell % 14 * 9) << 8;
    }
    /**
     * Index 15 is row 1, column 1, so the y is 9 * 256 + boardOriginY.
     */
    static final int rowToPixel(int cell) { return ((cell / 14 * 9) << 8) + boardOriginY; }
    private static int rowToPixelOffset(int row) { return (row * 9 << 8) + boardOriginY; }

    /**
     * Draws one frame on a fixed 132x176 screen. Board and playfield layers are drawn only for the
     * play states, in back-to-front order, and the pause box is drawn last over whatever state is
     * active.
     */
    private void renderFrame(Graphics g1) {
        // Bit 8 of phaseTicks forces items flagged hidden (bit 2) to be drawn anyway. Every hide test
        // below is overridden by showAll.
        int showAll = (phaseTicks & 8) != 0 ? 1 : 0;
        int timerFlag = (levelState[0] & 2048) != 0 ? 1 : 0;
        int lineHeight = getLineHeight();
        frameGraphics = g1;
        // Counts frames. The effect animation below advances only when the low three bits are
        // zero, which is once every 8 frames.
        phaseFrames++;
        g1.setClip(0, 0, 132, 176);
        // The low bit is masked off, so a state with bit 1 set matches the same case as its even
        // value. That bit is later tested on its own to stop effect animation.
        switch (gamePhase & -2) {
        case 8:
        case 16:
        case 32:
        case 64:
        case 128:
        case 256:
        case 512:
        case 1024:
        case 2048: {
            // cameraY is fixed point, and the shift by 11 turns it into the screen row where the
            // backdrop image starts.
            int skyHeight = cameraY >> 11;
            skyHeight += 0;
            // The backdrop image is drawn only if its top lies on screen. The sky fill above it is
            // then capped at the screen bottom.
            if (skyHeight < 176) {
                g1.setClip(0, skyHeight, 132, 176 - skyHeight);
                g1.drawImage(spriteImages[22], 132 - spriteImages[22].getWidth() >> 1, skyHeight, Graphics.TOP | Graphics.LEFT);
                g1.setClip(0, 0, 132, 176);
            }
            if (skyHeight > 176) {
                skyHeight = 176;
            }
            // Levels from 35 up take the sky colour from levelState[1]. Lower levels use one
            // colour per block of 7 levels, so levels 0-6 use entry 0 and 7-13 use entry 1.
            if (currentLevel >= 35) {
                g1.setColor(skyColors[levelState[1]]);
            } else {
                g1.setColor(skyColors[currentLevel / 7]);
            }
            g1.fillRect(0, 0, 132, skyHeight);
            g1.setClip(0, 0, 132, 176);
            // Each marker takes 4 ints: flags, x, y and frame. This first pass draws only the
            // cell-aligned icon under each visible marker, so it sits behind the board cells.
            for (int markerIdx = 0; markerIdx < goalMarkers.length; markerIdx += 4) {
                if ((goalMarkers[markerIdx + 0] & 1) != 0 && ((goalMarkers[markerIdx + 0] & 2) == 0 || showAll != 0)) {
                    int cell;
                    int cellX = cellScreenX(cell = cellIndex(goalMarkers[markerIdx + 2], goalMarkers[markerIdx + 1]));
                    int cellY = cellScreenY(cell);
                    g1.drawImage(spriteImages[20], cellX, cellY + 4, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            // The board is 14 columns by 9-pixel rows, scrolled by (cameraY - boardOriginY) >> 8. The
            // first row starts near the screen bottom and the loop walks upward. The index starts
            // one row back, so it can be negative, and negative indices are skipped.
            int rowY = (cameraY - boardOriginY >> 8) % 9 + 176 - 2;
            int boardIdx = (cameraY - boardOriginY >> 8) / 9 * 14 - 14;
            for (; rowY > -9; rowY -= 9) {
                for (int colX = 3; colX < 129; colX += 9, boardIdx++) {
                    if (boardIdx >= 0 && boardCells[boardIdx] != 0) {
                        drawShapeCell(g1, -1, pieceShapes, boardCells[boardIdx], colX, rowY, 2);
                    }
                }
            }
            g1.setColor(-16777216);
            // These repeat the row and index math above so the grid lines line up exactly with the
            // cells just drawn.
            int gridY = (cameraY - boardOriginY >> 8) % 9 + 176 - 2;
            int gridStart = (cameraY - boardOriginY >> 8) / 9 * 14 - 14;
            drawGridLines(g1, boardCells, gridStart, 14, gridY, -9, -9, 3, 129, 9);
            // Each platform takes 8 ints. Bit 4 slides it sideways by slot 7, a 16.16 fraction
            // where 65536 means in place. Platforms on the left half slide off to the left, and
            // the others slide right.
            for (int platIdx = 0; platIdx < platforms.length; platIdx += 8) {
                if ((platforms[platIdx + 0] & 1) != 0) {
                    int px = screenX(platforms[platIdx + 1]);
                    int py = screenY(platforms[platIdx + 2]);
                    if ((platforms[platIdx + 0] & 4) != 0) {
                        px += (132 * (65536 - platforms[platIdx + 7]) >> 16) * (px <= 66 ? -1 : 1);
                    }
                    if ((platforms[platIdx + 0] & 2) == 0 || showAll != 0) {
                        int length = platforms[platIdx + 5];
                        // Bit 8 selects the 14-pixel-wide tiled sprite. Tiles are drawn right to
                        // left, each clipped to a 9-pixel step, so the end caps overlap their
                        // neighbours.
                        if ((platforms[platIdx + 0] & 8) != 0) {
                            if (length != 1) {
                                int tileX = px + (length - 1) * 9;
                                g1.setClip(tileX, py, 14, 10);
                                g1.drawImage(spriteImages[13], tileX - 2, py, Graphics.TOP | Graphics.LEFT);
                                tileX -= 9;
                                for (int t = 0; t < length - 2; t++) {
                                    g1.setClip(tileX, py, 9, 10);
                                    g1.drawImage(spriteImages[13], tileX - 2, py, Graphics.TOP | Graphics.LEFT);
                                    tileX -= 9;
                                }
                                g1.setClip(tileX - 2, py, 11, 10);
                                g1.drawImage(spriteImages[13], tileX - 2, py, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g1.setClip(px - 2, py, 14, 10);
                                g1.drawImage(spriteImages[13], px - 2, py, Graphics.TOP | Graphics.LEFT);
                            }
                        } else if (length != 1) {
                            g1.setClip(px, py, 9, 9);
                            g1.drawImage(spriteImages[14], px, py, Graphics.TOP | Graphics.LEFT);
                            px += 9;
                            for (int t = 0; t < length - 2; t++) {
                                g1.setClip(px, py, 9, 9);
                                g1.drawImage(spriteImages[14], px - 9, py, Graphics.TOP | Graphics.LEFT);
                                px += 9;
                            }
                            g1.setClip(px, py, 9, 9);
                            g1.drawImage(spriteImages[14], px - 18, py, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g1.setClip(px, py, 4, 9);
                            g1.drawImage(spriteImages[14], px, py, Graphics.TOP | Graphics.LEFT);
                            g1.setClip(px + 4, py, 5, 9);
                            g1.drawImage(spriteImages[14], px + 9 + 1, py, Graphics.TOP | Graphics.RIGHT);
                        }
                    }
                }
            }
            // Second marker pass: the sprites themselves go on top of platforms. Their side arrows
            // bob with a period of 12 frames taken from phaseTicks >> 1.
            for (int markerIdx = 0; markerIdx < goalMarkers.length; markerIdx += 4) {
                if ((goalMarkers[markerIdx + 0] & 1) != 0) {
                    int mx = screenX(goalMarkers[markerIdx + 1]);
                    int my = screenY(goalMarkers[markerIdx + 2]);
                    int frame = goalMarkers[markerIdx + 3];
                    if ((goalMarkers[markerIdx + 0] & 2) == 0 || showAll != 0) {
                        drawSprite(g1, iconSprites, 0, mx, my, frame);
                        int bob = absValue((phaseTicks >> 1) % 6 - 3);
                        if ((goalMarkers[markerIdx + 0] & 32) != 0) {
                            g1.setClip(mx + bob - 9 - 7 - 4, my + 0, 7, 8);
                            g1.drawImage(spriteImages[21], mx + bob - 9 - 7 - 4 - 7, my + 0, Graphics.TOP | Graphics.LEFT);
                        }
                        if ((goalMarkers[markerIdx + 0] & 64) != 0) {
                            g1.setClip(mx - bob + 9 + 5, my + 0, 7, 8);
                            g1.drawImage(spriteImages[21], mx - bob + 9 + 5, my + 0, Graphics.TOP | Graphics.LEFT);
                        }
                        // When a bit-8 marker is below the visible area, an indicator is drawn
                        // pinned near the top of the screen. It is offset below the marker instead
                        // if the sprite is still partly visible.
                        if ((goalMarkers[markerIdx + 0] & 8) != 0 && goalMarkers[markerIdx + 2] >= cameraY + (176 - (getSpriteHeight(iconSprites, 0) >> 1) << 8)) {
                            g1.setClip(0, 0, 132, 176);
                            int arrowY = isSpriteVisible(iconSprites, 0, mx, my) ? my + 9 + 30 : 30;
                            g1.drawImage(spriteImages[0], mx, arrowY, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                }
            }
            // HUD items can be hidden while the active popup points at them
            if (gamePhase != 16) {
                g1.setClip(0, 0, 132, 176);
                Image image = hudPanels[0];
                boolean hideNextPiece = !cameraMoving && activePopup != -1 && (popups[activePopup + 0] & 524288) != 0;
                if (!hideNextPiece || showAll != 0) {
                    g1.drawImage(image, 1, 2, Graphics.TOP | Graphics.LEFT);
                    if ((nextPiece[0] & 1) != 0) {
                        int value = shapeSizeOf(nextPiece, 0, pieceShapes);
                        if (isSpecialShape(nextPiece[7], pieceShapes)) {
                            g1.setClip(4, 5, 10, 10);
                            g1.drawImage(spriteImages[19], 4 - specialShapeKind(nextPiece[7], pieceShapes) * 10, 5, Graphics.TOP | Graphics.LEFT);
                            g1.setClip(0, 0, 132, 176);
                        } else {
                            drawBlockCells(g1, nextPiece, 0, pieceShapes, value, 4 + (value == 1 ? cellSizes[1] >> 1 : 0), 5 + (value == 1 ? cellSizes[1] >> 1 : 0), 1);
                        }
                    }
                }
                Image levelImage = hudPanels[4];
                boolean hideLevel = !cameraMoving && activePopup != -1 && (popups[activePopup + 0] & 1048576) != 0;
                if (!hideLevel || showAll != 0) {
                    g1.drawImage(levelImage, 19, 2, Graphics.TOP | Graphics.LEFT);
                    // The warning icon blinks: it shows only while the low 3 bits of phaseTicks are
                    // above 3, which is half of each 8-frame cycle.
                    if (water.length > 0 && (water[0] & 1) != 0 && water[2] > lowestWalkerY - 1152 && (phaseTicks & 7) > 3) {
                        g1.drawImage(hudPanels[9], 41 - hudPanels[9].getWidth() - 1, 2 + (14 - hudPanels[9].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (!hideLevel || showAll != 0) {
                    g1.drawImage(hudPanels[12], 21, 2, Graphics.TOP | Graphics.LEFT);
                }
                Image countImage = hudPanels[isFrozen() ? 2 : 3];
                boolean hideCount = !cameraMoving && activePopup != -1 && (popups[activePopup + 0] & 2097152) != 0;
                if (!hideCount || showAll != 0) {
                    g1.drawImage(countImage, 43, 2, Graphics.TOP | Graphics.LEFT);
                    int activeMovers = 0;
                    for (int moverIdx = 0; moverIdx < walkers.length; moverIdx += 22) {
                        if ((walkers[moverIdx + 0] & 1) != 0) {
                            activeMovers++;
                        }
                    }
                    // Only one digit is written, so more than 9 active walkers would not show as a
                    // digit.
                    digitBuffer[0] = (char)('0' + activeMovers);
                    drawDigits(g1, digitBuffer, 0, 1, 56, 5);
                    g1.setClip(0, 0, 132, 176);
                }
                boolean hideScore = !cameraMoving && activePopup != -1 && (popups[activePopup + 0] & 4194304) != 0;
                if (!hideScore || showAll != 0) {
                    g1.drawImage(hudPanels[1], 79, 2, Graphics.TOP | Graphics.LEFT);
                    formatNumber(levelState[10]);
                    drawDigits(g1, digitBuffer, 0, 7, 84, 6);
                    g1.setClip(0, 0, 132, 176);
                }
            }
            if (gamePhase != 16) {
                g1.setClip(0, 0, 132, 176);
                int panelX = 95 - tweenSlots[2];
                boolean hideTime = !cameraMoving && activePopup != -1 && (popups[activePopup + 0] & 33554432) != 0;
                if (!hideTime || showAll != 0) {
                    g1.drawImage(hudPanels[5], panelX, 20, Graphics.TOP | Graphics.LEFT);
                    // The seconds field is centred in a 36-pixel panel at 6 pixels per digit. With
                    // 3 digits the offset is (36 - 18) / 2 = 9.
                    int timeDigits = formatTime((int) levelMillis / 1000);
                    drawDigits(g1, timeChars, 0, timeDigits, panelX + (36 - timeDigits * 6 >> 1), 24);
                    g1.setClip(0, 0, 132, 176);
                }
                if (timerFlag != 0) {
                    panelX = 1 + tweenSlots[4];
                    boolean hideMinutes = !cameraMoving && activePopup != -1 && (popups[activePopup + 0] & 67108864) != 0;
                    if (!hideMinutes || showAll != 0) {
                        g1.drawImage(hudPanels[6], panelX, 20, Graphics.TOP | Graphics.LEFT);
                        // Minutes are shown as two digits only up to 10. Any value of 10 or more
                        // prints as "10".
                        digitBuffer[0] = elapsedMinutes < 10 ? '0' : '1';
                        digitBuffer[1] = elapsedMinutes < 10 ? (char)('0' + elapsedMinutes) : '0';
                        drawDigits(g1, digitBuffer, 0, 2, panelX + 36 - 15, 24);
                        g1.setClip(0, 0, 132, 176);
                    }
                }
            }
            boolean hidePiece = !cameraMoving && activePopup != -1 && (popups[activePopup + 0] & 8388608) != 0;
            if ((currentPiece[0] & 1) != 0 && (!hidePiece || showAll != 0)) {
                drawBlock(g1, currentPiece, 0, pieceShapes);
                if (specialShapeKind(currentPiece[7], pieceShapes) != 0) {
                    g1.setColor(-16777216);
                    drawBlockOutline(g1, currentPiece, 0, pieceShapes);
                }
            }
            if ((liftedBlock[0] & 1) != 0) {
                drawBlock(g1, liftedBlock, 0, liftedShape);
                g1.setColor(-16777216);
                drawBlockOutline(g1, liftedBlock, 0, liftedShape);
            }
            for (int pickupIdx = 0; pickupIdx < pickups.length; pickupIdx += 6) {
                if ((pickups[pickupIdx + 0] & 1) != 0) {
                    int itemX = screenX(pickups[pickupIdx + 1]);
                    int itemY = screenY(pickups[pickupIdx + 2]);
                    if ((pickups[pickupIdx + 0] & 2) == 0 || showAll != 0) {
                        drawSpriteCurrent(g1, iconSprites, 22, itemX, itemY);
                    }
                }
            }
            g1.setClip(0, 0, 132, 176);
            // y is shared below: the ground line first, then later layers overwrite it
            int y;
            // screenY(0) is the ground line. The ground is filled only if that line falls above
            // the screen bottom.
            if ((y = screenY(0) + 1) < 176) {
                g1.setColor(-12303309);
                g1.fillRect(0, y, 132, 176 - y);
                g1.setColor(-16777216);
                g1.drawLine(0, y, 132, y);
            }
            // walkerIdx counts mover slots of 22 ints, so walkerPaths has one path row per mover. Each
            // row is a list of cells that ends at -1.
            int walkerIdx = 0, byteIdx = 0;
            for (; byteIdx < walkers.length; walkerIdx++, byteIdx += 22) {
                if ((walkers[byteIdx + 0] & 1) != 0) {
                    int type = ArrayUtil.getDefinitionId(walkers, byteIdx);
                    if (type == 8 || type == 9 || type == 10 || type == 11) {
                        int dir = 0, col = -1;
                        // The path starts one board row below the mover's own cell. Adding 14
                        // moves down one row.
                        int curCell = cellIndex(walkers[byteIdx + 2], walkers[byteIdx + 1]) + 14;
                        int nextCell = walkerPaths[walkerIdx][0];
                        while (walkerPaths[walkerIdx][col + 1] != -1) {
                            int ux1 = cellScreenX(curCell);
                            y = cellScreenY(curCell);
                            int ux2 = cellScreenX(nextCell);
                            int vy2 = cellScreenY(nextCell);
                            int lastDir = dir;
                            // dir bits: 1 is down, 2 is up, 4 is left and 8 is right. A straight
                            // run draws a straight joint piece, and a change of axis picks a
                            // corner quarter from sprite 4.
                            if (ux1 == ux2) {
                                g1.setColor(-65536);
                                g1.drawLine(ux1, y, ux2, vy2);
                                g1.setColor(-16777216);
                                g1.drawLine(ux1 + 1, y, ux2 + 1, vy2);
                                dir = y > vy2 ? 2 : 1;
                            } else {
                                g1.setColor(-65536);
                                g1.drawLine(ux1 - 1, y, ux2, vy2);
                                g1.setColor(-16777216);
                                g1.drawLine(ux1, y + 1, ux2, vy2 + 1);
                                dir = ux1 < ux2 ? 8 : 4;
                            }
                            if ((lastDir == 0 || (lastDir & 3) != 0) && (dir & 3) != 0) {
                                g1.setClip(ux1 - 1, y, 4, 4);
                                g1.drawImage(spriteImages[5], ux1 - 1, y - 4, Graphics.TOP | Graphics.LEFT);
                            } else if ((lastDir == 0 || (lastDir & 12) != 0) && (dir & 12) != 0) {
                                g1.setClip(ux1, y - 1, 4, 4);
                                g1.drawImage(spriteImages[5], ux1, y - 1, Graphics.TOP | Graphics.LEFT);
                            } else if (lastDir == 1 && dir == 8 || lastDir == 4 && dir == 2) {
                                g1.setClip(ux1 - 2, y - 2, 6, 6);
                                g1.drawImage(spriteImages[4], ux1 - 2, y - 2 - 6, Graphics.TOP | Graphics.LEFT);
                            } else if (lastDir == 1 && dir == 4 || lastDir == 8 && dir == 2) {
                                g1.setClip(ux1 - 2, y - 2, 6, 6);
                                g1.drawImage(spriteImages[4], ux1 - 2, y - 2, Graphics.TOP | Graphics.LEFT);
                            } else if (lastDir == 2 && dir == 8 || lastDir == 4 && dir == 1) {
                                g1.setClip(ux1 - 2, y - 2, 6, 6);
                                g1.drawImage(spriteImages[4], ux1 - 2, y - 2, Graphics.TOP | Graphics.LEFT);
                            } else if (lastDir == 2 && dir == 4 || lastDir == 8 && dir == 1) {
                                g1.setClip(ux1 - 2, y - 2, 6, 6);
                                g1.drawImage(spriteImages[4], ux1 - 2, y - 2 - 6, Graphics.TOP | Graphics.LEFT);
                            }
                            g1.setClip(0, 0, 132, 176);
                            curCell = nextCell;
                            nextCell = walkerPaths[walkerIdx][++col + 1];
                        }
                    }
                }
            }
            for (int moverIdx = 0; moverIdx < walkers.length; moverIdx += 22) {
                if ((walkers[moverIdx + 0] & 1) != 0 && ((walkers[moverIdx + 0] & 2) == 0 || showAll != 0)) {
                    ArrayUtil.drawAnimFrame(walkers[moverIdx + 4], (walkers[moverIdx + 5] >> 8) - 1, walkers[moverIdx + 1], walkers[moverIdx + 2]);
                }
            }
            for (int effectIdx = 0; effectIdx < carriers.length; effectIdx += 16) {
                if ((carriers[effectIdx + 0] & 1) != 0) {
                    int effectX = screenX(carriers[effectIdx + 1]);
                    y = screenY(carriers[effectIdx + 2]);
                    if ((carriers[effectIdx + 0] & 2) == 0 || showAll != 0) {
                        drawSpriteCurrent(g1, carriers, effectIdx, effectX, y);
                        // Effect frames advance only while the state's low bit is clear, only for
                        // carriers whose slot 11 is 1, and only every 8th frame.
                        if ((gamePhase & 1) == 0 && carriers[effectIdx + 11] == 1 && (phaseFrames & 7) == 0) {
                            advanceSpriteFrame(carriers, effectIdx);
                        }
                    }
                }
            }
            // The water layer is drawn after entities so it covers them. It uses the same
            // level-to-palette rule as the sky.
            if (water.length != 0 && ((water[0] & 2) == 0 || showAll != 0)) {
                y = screenY(water[2]);
                if (currentLevel >= 35) {
                    drawWaterCurtain(g1, y, levelState[1]);
                } else {
                    drawWaterCurtain(g1, y, currentLevel / 7);
                }
            }
            // Popups take 7 ints each. Bit 1024 scales the box by tweenSlots[1] as 16.16. Bit
            // 16 reverses the animation, and then the slide direction bits are read from a higher
            // mask (491520 instead of 30720).
            if (gamePhase == 32) {
                for (int popupIdx = 0; popupIdx < popups.length; popupIdx += 7) {
                    if ((popups[popupIdx + 0] & 1) != 0) {
                        int boxW = popupWidth;
                        int boxH = popupHeight;
                        int margin = getMarginHeight(0, boxH - 6, false);
                        int scale = tweenSlots[1];
                        int slideMask = 30720;
                        if ((popups[popupIdx + 0] & 16) != 0) {
                            scale = 65536 - tweenSlots[1];
                            slideMask = 491520;
                        }
                        if ((popups[popupIdx + 0] & 1024) != 0) {
                            boxW = boxW * scale >> 16;
                            boxH = boxH * scale >> 16;
                        }
                        int boxX;
                        // Anchored popups sit 32 pixels above their target tile. They go on the
                        // left edge when the tile x is below 16128, otherwise on the right.
                        if ((popups[popupIdx + 0] & 268435456) != 0) {
                            int offset = sumBlockLengths(popups[popupIdx + 6]);
                            if (recordTables[popups[popupIdx + 6] >> 16 & 0xFFFF][offset + 1] < 16128) {
                                boxX = 3;
                            } else {
                                boxX = 132 - boxW - 3;
                            }
                            y = screenY(recordTables[popups[popupIdx + 6] >> 16 & 0xFFFF][offset + 2]) - 32;
                        } else {
                            boxX = 132 - boxW >> 1;
                            if ((popups[popupIdx + 0] & 256) != 0) {
                                y = 20 + (popupHeight >> 1) - (boxH >> 1);
                            } else {
                                y = 176 - (popupHeight >> 1) - (boxH >> 1) - 2;
                            }
                        }
                        // The slide offset is the screen size times the remaining fraction. At
                        // scale 32768 a box is pushed about 66 pixels sideways.
                        if ((popups[popupIdx + 0] & slideMask & 34816) != 0) {
                            boxX -= 132 * (65536 - scale - 1) >> 16;
                        } else if ((popups[popupIdx + 0] & slideMask & 69632) != 0) {
                            boxX += 132 * (65536 - scale - 1) >> 16;
                        }
                        if ((popups[popupIdx + 0] & slideMask & 139264) != 0) {
                            y -= 176 * (65536 - scale - 1) >> 16;
                        } else if ((popups[popupIdx + 0] & slideMask & 278528) != 0) {
                            y += 176 * (65536 - scale - 1) >> 16;
                        }
                        // A popup with none of bits 8, 16 or 32 still goes through the position
                        // math but draws nothing.
                        if ((popups[popupIdx + 0] & 56) == 0) {
                            continue;
                        }
                        fillFramedRectAt(g1, boxX, y, boxW, boxH, 1, -12227650);
                        if ((popups[popupIdx + 0] & 32) != 0) {
                            drawText(0, g1, boxX + 4, y + margin + 2, boxH - (margin << 1) - 6, 1);
                        }
                    }
                }
            }
            if ((gamePhase & 64) != 0) {
                int scale = tweenSlots[1];
                if (phaseStep >= 2) {
                    scale = 65536;
                }
                if ((phaseStep & 256) != 0) {
                    scale = 65536 - tweenSlots[1];
                }
                // Menu box height is 7 text lines plus padding. If it would not fit below y 38 it
                // is centred on the screen, otherwise it is centred around y 107 with a correction
                // for its height.
                int fullHeight = lineHeight * 7 + 16 + 4 + 4 + 4;
                int outerW = 116 * scale >> 16;
                int outerH = fullHeight * scale >> 16;
                int top;
                if (38 + fullHeight > 176) {
                    top = 176 - outerH >> 1;
                } else {
                    top = 107 - (outerH >> 1) - (69 - (fullHeight >> 1));
                }
                fillFramedRectAt(g1, 132 - outerW >> 1, top, outerW, outerH, 0, -12889709);
                int textH = (8 + lineHeight * 3) * scale >> 16;
                int textW = 100 * scale >> 16;
                int textX = 132 - textW >> 1;
                top += 4;
                fillFramedRectAt(g1, textX, top, textW, textH, 1, -12227650);
                // The two text blocks share the inner height in proportion to their line counts.
                // Integer division can leave a few unused pixels at the bottom.
                if ((phaseStep & 254) != 0) {
                    g1.setClip(0, 0, 132, 176);
                    int totalLines = lineWidths[1].length + lineWidths[2].length;
                    int firstHeight = (textH - 8) / totalLines * lineWidths[1].length;
                    int secondHeight = (textH - 8) / totalLines * lineWidths[2].length;
                    drawText(1, g1, textX + 4, top + 4, firstHeight, 3);
                    drawText(2, g1, textX + 4, top + 4 + firstHeight, secondHeight, 3);
                }
                int optionW = 108 * scale >> 16;
                y = top + (textH + 4);
                int optionH = (8 + lineHeight * 4) * scale >> 16;
                int optionX;
                if ((phaseStep & 144) != 0) {
                    // Bits 144 and 72 slide the option box out to the left or in from the right by
                    // the remaining fraction of the animation.
                    optionX = textX - (132 * (65536 - tweenSlots[1] - 1) >> 16);
                } else if ((phaseStep & 72) != 0) {
                    optionX = textX + (132 * (65536 - (65536 - tweenSlots[1]) - 1) >> 16);
                } else {
                    optionX = 132 - optionW >> 1;
                }
                fillFramedRectAt(g1, optionX, y, optionW, optionH, 1, -12227650);
                if ((phaseStep & 140) != 0) {
                    if (timerFlag != 0) {
                        optionX += optionW - textBoxWidths[3] >> 1;
                        drawText(3, g1, optionX, y, optionH, 1);
                    } else {
                        drawWalkerIconBox(g1, optionX, y, optionW, optionH, 3, introWalkers.length / 22, 1, introWalkers);
                    }
                }
                if ((phaseStep & 112) != 0) {
                    drawText(4, g1, optionX + (optionW - textBoxWidths[4] >> 1), y, optionH, 1);
                }
            }
            // State bits 512, 1024 and 2048 mean opening, fully open and closing, with scale 65536
            // meaning full size.
            if ((gamePhase & 3584) != 0) {
                int scale = tweenSlots[1];
                if ((gamePhase & 1024) != 0) {
                    scale = 65536;
                }
                if ((gamePhase & 2048) != 0) {
                    scale = 65536 - tweenSlots[1];
                }
                int boxHeight = lineHeight * 8 + 4 + 4 + 8 + 8 + 4;
                int scaledHeight = boxHeight * scale >> 16;
                int boxTop;
                // This uses the y left by the last layer drawn above, not a value set in this
                // block.
                if (y + boxHeight > 176) {
                    boxTop = 176 - scaledHeight >> 1;
                } else {
                    boxTop = 192 - scaledHeight >> 1;
                }
                int boxW = 116 * scale >> 16;
                fillFramedRectAt(g1, 132 - boxW >> 1, boxTop, boxW, scaledHeight, 0, -12889709);
                boxTop += 4;
                int firstRowHeight = drawResultRow(g1, boxTop, 108, 4, lineHeight, 1, scale);
                drawResultRow(g1, boxTop + (firstRowHeight + 4), 108, 4, lineHeight, 2, scale);
            }
            g1.setClip(0, 0, 132, 176);
            // Black one-pixel borders are drawn on both side columns last, so they cover anything
            // that spilled onto them.
            g1.setColor(0);
            g1.drawLine(0, 0, 0, 175);
            g1.drawLine(131, 0, 131, 175);
            break;
        }
        default:
            break;
        }
        if (isPaused()) {
            g1.setClip(0, 0, 132, 176);
            int boxHeight = getLineHeight() * lineWidths[14].length + 8;
            int boxTop = 176 - boxHeight - 2;
            fillFramedRectAt(g1, 8, boxTop, 116, boxHeight, 1, -12227650);
            g1.setClip(0, 0, 132, 176);
            boxTop += 4;
            boxHeight -= 8;
            // Before 20 seconds of total time the pause box shows text 14, and after that it shows
            // text 15. The box height always comes from text 14's line count.
            if (pausedMillis < 20000L) {
                drawText(14, g1, 12, boxTop, boxHeight, 3);
            } else {
                drawText(15, g1, 12, boxTop, boxHeight, 3);
            }
        }
    }

    private static void drawDigits(Graphics graphics, char[] cs, int start, int count, int x, int y) {
        for (int k = 0; k < count; k++) {
            graphics.setClip(x, y, 6, 9);
            int digit;
            // Sprite strip holds digits 0-9 plus one extra glyph at slot 10; any character above
            // '9'+1 is clamped to that last glyph so the draw offset never runs past the strip.
            if ((digit = cs[start + k] - '0') > 10) {
                digit = 10;
            }
            // The clip is one 6x9 digit cell and the strip is shifted left by digit*6, so only the
            // chosen glyph shows; e.g. '3' draws the strip at x-18.
            graphics.drawImage(spriteImages[7], x - digit * 6, y, Graphics.TOP | Graphics.LEFT);
            x += 6;
        }
    }

    private int drawResultRow(Graphics graphics, int y, int span, int rowIndex, int rowHeight, int index, int scale) {
        // Scale is 16.16 fixed point: 65536 means full size, so a span of 100 at scale 32768 gives
        // width 50.
        int width = span * scale >> 16;
        // Centres the row on the 132-pixel-wide screen.
        int x = 132 - width >> 1;
        int height = (8 + rowHeight * rowIndex) * scale >> 16;
        if ((resultPages[phaseStep + index] & 0x800) != 0) {
            // Flag 0x800 slides the row in from one side using tweenSlots[1] as a 16.16
            // progress value, drawing it at full unscaled size instead of the centred scaled form.
            x = span + 132 * (65536 - (65536 - tweenSlots[1]) - 1) >> 16;
            height = 8 + rowHeight * rowIndex;
            width = span;
        }
        if ((resultPages[phaseStep + index] & 0x400) != 0) {
            // Flag 0x400 slides the row from the other side; when both flags are set this one wins
            // because it is applied last.
            x = span - 132 * (65536 - tweenSlots[1] - 1) >> 16;
            height = 8 + rowHeight * rowIndex;
            width = span;
        }
        // A zero entry draws nothing, but the computed height is still returned so the caller's
        // layout advances.
        if (resultPages[phaseStep + index] != 0) {
            fillFramedRectAt(graphics, x, y, width, height, 1, -12227650);
            drawResultRowContent(graphics, x, y, width, height, rowHeight, index);
        }
        // Returns the pixel height used so the caller can stack rows.
        return height;
    }

    private void drawResultRowContent(Graphics graphics, int x, int y, int width, int height, int rowHeight, int index) {
        // The low bits select the content kind; the 0x400 and 0x800 slide flags are masked off so
        // they do not affect the choice.
        switch (resultPages[phaseStep + index] & ~0xc00) {
            case 1: {
                graphics.setColor(-1);
                graphics.setClip(0, 0, 132, 176);
                // Splits the inner height (minus 4 pixels of padding top and bottom) between two
                // text blocks in proportion to their line counts.
                int total = lineWidths[5].length + lineWidths[6].length;
                int first = (height - 8) / total * lineWidths[5].length;
                int second = (height - 8) / total * lineWidths[6].length;
                drawText(5, graphics, x + 4, y + 4, first, 3);
                drawText(6, graphics, x + 4, y + 4 + first, second, 3);
                return;
            }
            case 2:
            case 4:
                graphics.setColor(-1);
                graphics.setClip(0, 0, 132, 176);
                drawWalkerIconBox(graphics, x, y, width, height, 7, 5, 1, goalWalkers);
                return;
            case 8:
                if ((levelState[0] & 0x800) != 0) {
                    drawText(8, graphics, x, y, height, 1);
                    return;
                }
                drawWalkerIconBox(graphics, x, y, width, height, 8, introWalkers.length / 22, 1, introWalkers);
                return;
            case 16:
                drawWalkerIconBox(graphics, x, y, width, height, 9, levelState[9], 4, walkers);
                return;
            case 32:
                drawWalkerIconBox(graphics, x, y, width, height, 10, countLostWalkers(), 8, walkers);
                return;
            case 64: {
                graphics.setColor(-1);
                graphics.setClip(0, 0, 132, 176);
                // Reserves one extra line share under the text for the number.
                int total = lineWidths[11].length + 1;
                int first = (height - 8) / total * lineWidths[11].length;
                int second = (height - 8) / total;
                drawText(11, graphics, x + 4, y + 4, first, 3);
                // The number is centred horizontally and vertically within its reserved line
                // share.
                drawTextLine(graphics, formatNumber(levelScore), 0, 7, x + (width >> 1), y + 4 + first + (second >> 1), Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            case 128: {
                graphics.setColor(-1);
                graphics.setClip(0, 0, 132, 176);
                int total = lineWidths[12].length + 1;
                int first = (height - 8) / total * lineWidths[12].length;
                int second = (height - 8) / total;
                drawText(12, graphics, x + 4, y + 4, first, 3);
                drawTextLine(graphics, formatNumber(levelState[11]), 0, 7, x + (width >> 1), y + 4 + first + (second >> 1), Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            case 256:
                // Centres the text horizontally using a fixed width taken from
                // textBoxWidths[13].
                drawText(13, graphics, x + (width - textBoxWidths[13] >> 1), y + 4, height - 8, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Draws a caption, then up to five matching items spaced evenly across the box, or a count
     * plus the first matching item when there are more; items is a flat array of 22-int records
     * whose word 0 holds flag bits tested against mask.
     */
    private void drawWalkerIconBox(Graphics graphics, int x, int y, int width, int height, int slot, int count, int mask, int[] items) {
        int centerX = x + (width >> 1);
        graphics.setColor(-1);
        graphics.setClip(0, 0, 132, 176);
        int unit = lineWidths[slot].length + 1;
        int filled = (height - 8) / unit * lineWidths[slot].length;
        // The height is split into caption lines plus one extra line share; rest is that extra
        // share and is used to centre the count or the "0".
        int rest = (height - 8) / unit * 1;
        drawText(slot, graphics, x + 4, y + 4, filled, 3);
        if (count == 0) {
            drawString(graphics, "0", centerX, y + 4 + filled + (rest >> 1), Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        if (count <= 5) {
            // Evenly spaced slots; with count 3 and width 120 the gap is 30, giving x+30, x+60,
            // x+90.
            int gap = width / (count + 1);
            int px = x + gap;
            int py = y + height - 4 - 2;
            for (int k = 0; k < items.length; k += 22) {
                if ((items[k + 0] & mask) != 0) {
                    // Writes the converted position back into the record, so drawing this box
                    // moves the items it shows.
                    items[k + 1] = screenXToWorld(px);
                    items[k + 2] = screenYToWorld(py);
                    ArrayUtil.drawAnimFrame(items[k + 4], (items[k + 5] >> 8) - 1, items[k + 1], items[k + 2]);
                    px += gap;
                }
            }
        } else {
            // Too many to list: show a count and only the first matching item
            drawString(graphics, new StringBuffer().append("x ").append(count).toString(), centerX + (width >> 2), y + 4 + filled + (rest >> 1), Graphics.HCENTER | Graphics.VCENTER);
            int px = centerX - (width >> 2);
            int py = y + height - 4 - 2;
            for (int k = 0; k < items.length; k += 22) {
                if ((items[k + 0] & mask) != 0) {
                    items[k + 1] = screenXToWorld(px);
                    items[k + 2] = screenYToWorld(py);
                    ArrayUtil.drawAnimFrame(items[k + 4], (items[k + 5] >> 8) - 1, items[k + 1], items[k + 2]);
                    return;
                }
            }
        }
    }

    /**
     * Always fills exactly seven digits into the shared digitBuffer, zero-padded; values of
     * 10,000,000 or more put a non-digit in the first slot, which drawDigits clamps to its extra
     * glyph. The buffer is overwritten by the next call, so callers must use it before formatting
     * again.
     */
    private static char[] formatNumber(int value) {
        int divisor = 1000000;
        for (int index = 0; index < 7; index++) {
            int digit = value / divisor;
            digitBuffer[index] = (char) (48 + digit);
            value -= digit * divisor;
            divisor /= 10;
        }
        return digitBuffer;
    }

    private void drawBlock(Graphics graphics, int[] cells, int index, int[] table) {
        int size = shapeSizeOf(cells, index, table);
        // Shifts up by size*9 so the block's anchor sits at its bottom edge.
        drawBlockCells(graphics, cells, index, table, size, screenX(cells[index + 1]), screenY(cells[index + 2]) - size * 9, 2);
    }

    private void drawBlockCells(Graphics graphics, int[] cells, int index, int[] table, int size, int x, int y, int step) {
        int k = 0;
        int base;
        // Cell data starts 24 ints past the record base; cells[index+8] selects one of several
        // size*size frames stored one after another.
        int start = (base = cells[index + 7]) + 24 + cells[index + 8] * size * size;
        int cellX = x;
        int cellY = y;
        for (int row = 0; row < size; row++) {
            int col = 0;
            while (col < size) {
                // Zero or negative cell codes are empty and skipped.
                if (table[start + k] > 0) {
                    drawShapeCell(graphics, base, table, table[start + k], cellX, cellY, step);
                }
                // The pixel pitch per cell comes from cellSizes[step], not from step itself.
                cellX += cellSizes[step];
                col++;
                k++;
            }
            cellY += cellSizes[step];
            cellX = x;
        }
    }

    // Draws diagonals inside cells, then horizontal and vertical borders where neighbouring colours differ
    private static void drawGridLines(Graphics graphics, int[] cells, int start, int stride, int top, int bottom, int rowStep, int left, int right, int cellSize) {
        graphics.setColor(-16777216);
        int p = start;
        // Rows are walked upwards: rowStep is expected to be negative and bottom below top in
        // value, or the loop does not run.
        for (int y = top; y > bottom; y += rowStep) {
            int x = left;
            while (x < right) {
                int cur;
                // A negative index marks cells above the stored board; they are skipped but x and
                // p still advance so the columns stay aligned.
                if (p >= 0 && (cur = cells[p]) != 0) {
                    if ((cur >> 24 & 0xff) != (cur >> 16 & 0xff)) {
                        if ((cur & 0xf) != 1 && (cur & 0xf) != 3 && (cur & 0xf0) != 16 && (cur & 0xf0) != 48) {
                            graphics.drawLine(x, y + cellSize, x + cellSize, y);
                        } else {
                            graphics.drawLine(x, y, x + cellSize, y + cellSize);
                        }
                    }
                    int kind;
                    if ((kind = cur & ~0xff00) != 1 && kind != 16 && kind != 3 && kind != 48) {
                        if (kind == 2 || kind == 32 || kind == 4 || kind == 64) {
                            graphics.drawLine(x, y + cellSize, x + cellSize, y);
                        }
                    } else {
                        graphics.drawLine(x, y, x + cellSize, y + cellSize);
                    }
                }
                x += cellSize;
                p++;
            }
        }
        int pRow = start;
        for (int y = top; y > bottom; y += rowStep) {
            int run = 0;
            int x = left;
            while (x < right) {
                if (pRow >= 0) {
                    int cur = cells[pRow];
                    // Compares each cell with the one a row earlier; the first row has no such
                    // neighbour and is compared with 0.
                    int prev = pRow - stride >= 0 ? cells[pRow - stride] : 0;
                    int curColor = -1;
                    int prevColor = -1;
                    if ((cur & 0xf) == 1 || (cur & 0xf) == 4) {
                        curColor = cur >> 24 & 0xff;
                    }
                    if ((cur & 0xf0) == 16 || (cur & 0xf0) == 64) {
                        curColor = cur >> 16 & 0xff;
                    }
                    if ((prev & 0xf) == 2 || (prev & 0xf) == 3) {
                        prevColor = prev >> 24 & 0xff;
                    }
                    if ((prev & 0xf0) == 32 || (prev & 0xf0) == 48) {
                        prevColor = prev >> 16 & 0xff;
                    }
                    // Runs of differing edges are merged into single long lines to cut drawLine
                    // calls; a run still open at the row end is flushed after the loop.
                    if (curColor != prevColor) {
                        run += cellSize;
                    } else if (run != 0) {
                        graphics.drawLine(x - run, y + cellSize, x, y + cellSize);
                        run = 0;
                    }
                }
                x += cellSize;
                pRow++;
            }
            if (run != 0) {
                graphics.drawLine(x - run, y + cellSize, x, y + cellSize);
            }
        }
        int column = 0;
        int x = left;
        while (x < right) {
            int run = 0;
            int p2 = start + column;
            int y = top;
            while (y > bottom) {
                if (p2 >= 0) {
                    int cur = cells[p2];
                    // The left column has no neighbour, so it is compared with 0 and always starts
                    // a border.
                    int prev = p2 - 1 >= 0 && x != left ? cells[p2 - 1] : 0;
                    int curColor = -1;
                    int prevColor = -1;
                    if ((cur & 0xf) == 1 || (cur & 0xf) == 2) {
                        curColor = cur >> 24 & 0xff;
                    }
                    if ((cur & 0xf0) == 16 || (cur & 0xf0) == 32) {
                        curColor = cur >> 16 & 0xff;
                    }
                    if ((prev & 0xf) == 3 || (prev & 0xf) == 4) {
                        prevColor = prev >> 24 & 0xff;
                    }
                    if ((prev & 0xf0) == 48 || (prev & 0xf0) == 64) {
                        prevColor = prev >> 16 & 0xff;
                    }
                    if (curColor != prevColor) {
                        run += cellSize;
                    } else if (run != 0) {
                        graphics.drawLine(x, y + cellSize, x, y + run + cellSize);
                        run = 0;
                    }
                    // On the rightmost column the cell's own closing side is drawn, because no
                    // cell to its right exists to draw it.
                    if (x + cellSize - left >= stride * cellSize
                            && ((cur & 0xf) == 3 || (cur & 0xf) == 4 || (cur & 0xf0) == 48 || (cur & 0xf0) == 64)) {
                        graphics.drawLine(x + cellSize, y, x + cellSize, y + cellSize);
                    }
                }
                y += rowStep;
                p2 += stride;
            }
            if (run != 0) {
                graphics.drawLine(x, y + cellSize, x, y + run + cellSize);
            }
            x += cellSize;
            column++;
        }
    }

    private void drawBlockOutline(Graphics graphics, int[] cells, int index, int[] table) {
        int size = shapeSizeOf(cells, index, table);
        // Same anchoring as drawBlock, but the cell pitch is 9 pixels.
        drawBlockOutlineCells(graphics, cells, index, table, size, screenX(cells[index + 1]), screenY(cells[index + 2]) - size * 9, 9);
    }

    private void drawBlockOutlineCells(Graphics graphics, int[] cells, int index, int[] table, int size, int x, int y, int step) {
        int k = 0;
        int base;
        int start = (base = cells[index + 7]) + 24 + cells[index + 8] * size * size;
        int cellX = x;
        int cellY = y;
        for (int row = 0; row < size; row++) {
            int col = 0;
            while (col < size) {
                int up = 0;
                int down = 0;
                int left = 0;
                int right = 0;
                // Neighbours outside the size*size frame count as 0, so edges on the frame border
                // are always drawn.
                if (row > 0) {
                    up = table[start + (k - size)];
                }
                if (row < size - 1) {
                    down = table[start + (k + size)];
                }
                if (col > 0) {
                    left = table[start + (k - 1)];
                }
                if (col < size - 1) {
                    right = table[start + (k + 1)];
                }
                drawTile(graphics, table[start + k], cellX, cellY, step, up, down, left, right);
                cellX += step;
                col++;
                k++;
            }
            cellY += step;
            cellX = x;
        }
    }

    private void drawTile(Graphics graphics, int tile, int x, int y, int size, int edgeA, int edgeB, int edgeC, int edgeD) {
        // A tile packs two triangular halves: kinds in bits 0-3 and 4-7, with colours in bits
        // 24-31 and 16-23.
        int low = tile & 0xf;
        int high = tile >> 4 & 0xf;
        int colorA = tile >> 24 & 0xff;
        int colorB = tile >> 16 & 0xff;
        // Only one half is present, so it is drawn with its own colour.
        if (low != 0 && high == 0 || low == 0 && high != 0) {
            drawTileEdges(graphics, low != 0 ? low : high, x, y, size, edgeA, edgeB, edgeC, edgeD, low != 0 ? colorA : colorB);
            return;
        }
        if (low != 0 && high != 0) {
            // Both halves share a colour and form a full square; each side is drawn only where the
            // neighbour does not continue the same colour.
            if (colorA == colorB) {
                if (!hasBottomEdge(edgeA, colorA)) {
                    graphics.drawLine(x, y, x + size, y);
                }
                if (!hasLeftEdge(edgeB, colorA)) {
                    graphics.drawLine(x, y + size, x + size, y + size);
                }
                if (!hasUpEdge(edgeD, colorA)) {
                    graphics.drawLine(x + size, y, x + size, y + size);
                }
                if (!hasRightEdge(edgeC, colorA)) {
                    graphics.drawLine(x, y, x, y + size);
                    // The early return only skips to the end; the method ends here in either case.
                    return;
                }
            } else {
                drawTileEdges(graphics, low, x, y, size, edgeA, edgeB, edgeC, edgeD, colorA);
                drawTileEdges(graphics, high, x, y, size, edgeA, edgeB, edgeC, edgeD, colorB);
            }
        }
    }

    private void drawTileEdges(Graphics graphics, int kind, int x, int y, int size, int edgeA, int edgeB, int edgeC, int edgeD, int color) {
        if (kind == 1) {
            graphics.drawLine(x, y, x + size, y + size);
            if (!hasRightEdge(edgeC, color)) {
                graphics.drawLine(x, y, x, y + size);
            }
            if (!hasLeftEdge(edgeB, color)) {
                graphics.drawLine(x, y + size, x + size, y + size);
                return;
            }
        } else if (kind == 2) {
            graphics.drawLine(x, y + size, x + size, y);
            if (!hasRightEdge(edgeC, color)) {
                graphics.drawLine(x, y, x, y + size);
            }
            if (!hasBottomEdge(edgeA, color)) {
                graphics.drawLine(x, y, x + size, y);
                return;
            }
        } else if (kind == 3) {
            graphics.drawLine(x, y, x + size, y + size);
            if (!hasUpEdge(edgeD, color)) {
                graphics.drawLine(x + size, y, x + size, y + size);
            }
            if (!hasBottomEdge(edgeA, color)) {
                graphics.drawLine(x, y, x + size, y);
                return;
            }
        } else if (kind == 4) {
            graphics.drawLine(x, y + size, x + size, y);
            if (!hasUpEdge(edgeD, color)) {
                graphics.drawLine(x + size, y, x + size, y + size);
            }
            if (!hasLeftEdge(edgeB, color)) {
                graphics.drawLine(x, y + size, x + size, y + size);
            }
        }
    }

    /**
     * True when either half of the neighbour has the given kind with the given colour.
     */
    private static boolean hasEdge(int value, int kind, int color) {
        if ((value & 0xf) == kind && (value >> 24 & 0xff) == color || (value >> 4 & 0xf) == kind && (value >> 16 & 0xff) == color) {
            return true;
        }
        return false;
    }

    private boolean hasLeftEdge(int value, int color) {
        if (!hasEdge(value, 2, color) && !hasEdge(value, 3, color)) {
            return false;
        }
        return true;
    }

    private boolean hasUpEdge(int value, int color) {
        if (!hasEdge(value, 1, color) && !hasEdge(value, 2, color)) {
            return false;
        }
        return true;
    }

    private boolean hasRightEdge(int value, int color) {
        if (!hasEdge(value, 3, color) && !hasEdge(value, 4, color)) {
            return false;
        }
        return true;
    }

    private boolean hasBottomEdge(int value, int color) {
        if (!hasEdge(value, 1, color) && !hasEdge(value, 4, color)) {
            return false;
        }
        return true;
    }

    private void drawShapeCell(Graphics graphics, int base, int[] table, int code, int x, int y, int step) {
        int index1 = base;
        int index2 = base;
        // A base of -1, or a record whose entry 3 is zero, falls back to the shared pieceShapes
        // table keyed by each half's colour byte.
        if (base == -1 || table[base + 3] == 0) {
            index1 = shapeOffsets[code >> 24 & 0xff];
            index2 = shapeOffsets[code >> 16 & 0xff];
            table = pieceShapes;
        }
        // A top byte of 0xFF in the style marks an opaque solid colour; other values choose a
        // sprite for kind 36.
        if ((table[index1 + 3] & ~0xffffff) == -16777216) {
            // Codes 49, 19, 36 and 66 pair two halves that together cover the whole cell, so one
            // filled rectangle stands in for two polygons.
            if (index1 == index2 && ((code & 0xff) == 49 || (code & 0xff) == 19 || (code & 0xff) == 36 || (code & 0xff) == 66)) {
                graphics.setColor(table[index1 + 3]);
                graphics.fillRect(x, y, cellSizes[step], cellSizes[step]);
                return;
            }
            if ((code & 0xf) != 0) {
                // Each half is redrawn on its own with its colour byte moved to bits 16-23 and its
                // kind in the low nibble.
                drawPolygon(graphics, x, y, code >> 8 & 0xff0000 | code & 0xf, step, table[index1 + 3]);
            }
            if ((code & 0xf0) != 0) {
                drawPolygon(graphics, x, y, code & 0xff0000 | code >> 4 & 0xf, step, table[index2 + 3]);
                return;
            }
        } else if ((code & 0xff) == 36) {
            if (table[index1 + 3] == 286331153) {
                graphics.drawImage(spriteImages[18], x, y, Graphics.TOP | Graphics.LEFT);
                return;
            }
            if (table[index1 + 3] == 572662306) {
                graphics.drawImage(spriteImages[17], x, y, Graphics.TOP | Graphics.LEFT);
                return;
            }
            if (table[index1 + 3] == 858993459) {
                graphics.drawImage(spriteImages[16], x, y, Graphics.TOP | Graphics.LEFT);
                return;
            }
            if (table[index1 + 3] == 1145324612) {
                graphics.drawImage(spriteImages[15], x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void showPauseBox() {
        setText(14, new StringBuffer().append(getLevelLabel()).append("\n").append(getLevelName()).append("\n").append(getString(1030)).toString(),
                108);
        setText(15, getString(1045), 108);
        // Bit 0 of gamePhase is the pause flag tested by isPaused; setState overwrites gamePhase
        // entirely and so clears it.
        gamePhase |= 1;
        pausedMillis = 0L;
    }

    private void hidePauseBox() {
        gamePhase &= ~1;
        setSoftKeys(1156, 1073741836, 1156, 1073741836);
        leftRepeatDelay = 4;
        rightRepeatDelay = 4;
        if (activePopup != -1) {
            layoutPopupText();
        }
        soundOn = false;
    }

    private static boolean isPaused() {
        if ((gamePhase & 1) != 0) {
            return true;
        }
        return false;
    }

    private void setState(int mode, int value) {
        switch (mode) {
            case 32:
                switch (value) {
                    case 1:
                        setText(0, getString(1045), 118);
                        break;
                    case 2:
                        layoutPopupText();
                        // After measuring, the sub-state is stored as 0 so this branch runs only
                        // once.
                        value = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 64:
                showLevelIntro();
                switch (value) {
                    case 1:
                    case 8:
                    case 16:
                    case 64:
                    case 128:
                    case 256:
                        startBoxTween(6553);
                        break;
                    default:
                        break;
                }
                break;
            case 128:
                introWalkers = null;
                goalWalkers = null;
                // The record arrays are dropped before the level-state bits are set; later code
                // must handle them being null.
                levelState[0] |= 0x81;
                break;
            case 256:
                clearArray(currentPiece);
                clearArray(nextPiece);
                levelState[11] = 0;
                // Board is 14 cells wide; count a full cell's sides bordered by the edge or other full cells
                for (int i = 0; i < boardCells.length; i++) {
                    // Cells in column 0 or column 13 count their outer side as bordered.
                    int left = i % 14 == 0 ? 1 : 0;
                    int right = (i + 1) % 14 == 0 ? 1 : 0;
                    int count = 0;
                    if (isFullCell(boardCells[i])) {
                        count++;
                        // The top row counts the board edge above as bordered; the bottom row does
                        // not count the edge below.
                        if (i < 14) {
                            count++;
                        } else if (isFullCell(boardCells[i - 14])) {
                            count++;
                        }
                        if (left != 0) {
                            count++;
                        } else if (isFullCell(boardCells[i - 1])) {
                            count++;
                        }
                        if (right != 0) {
                            count++;
                        } else if (isFullCell(boardCells[i + 1])) {
                            count++;
                        }
                        if (i < boardCells.length - 14 && isFullCell(boardCells[i + 14])) {
                            count++;
                        }
                    }
                    // Each full cell scores 10 per counted side, and one side is always counted
                    // for the tile itself: a lone tile in a corner of the top row scores 30.
                    levelState[11] += count * 10;
                }
                break;
            case 512:
            case 2048:
                startBoxTween(6553);
                if (introWalkers != null) {
                    for (int i = 0; i < introWalkers.length; i += 22) {
                        // Bit 0 is cleared in every 22-int record; both arrays may be null after
                        // mode 128.
                        introWalkers[i + 0] &= ~1;
                    }
                }
                if (goalWalkers != null) {
                    for (int i = 0; i < goalWalkers.length; i += 22) {
                        goalWalkers[i + 0] &= ~1;
                    }
                }
                for (int i = 0; i < walkers.length; i += 22) {
                    walkers[i + 0] &= ~1;
                }
                break;
            case 1024:
                applyFlagChanges(0, value, 92);
                applyFlagChanges(1, value, 100);
                applyFlagChanges(2, value, 100);
                break;
            default:
                break;
        }
        // These resets run for every mode, including ones the switch ignores.
        stateMillis = 0L;
        phaseTicks = 0;
        phaseFrames = 0;
        gamePhase = mode;
        phaseStep = value;
    }

    private void showLevelIntro() {
        setText(4, getString(1045), 100);
        setText(1, getLevelLabel(), 92);
        setText(2, getLevelName(), 92);
        // When bit 0x800 is set, the quota icons are not set up and a different text is shown.
        if ((levelState[0] & 0x800) != 0) {
            setText(3, getString(1063), 100);
            return;
        }
        setText(3, getString(1064), 100);
        initQuotaIcons();
    }

    private void applyFlagChanges(int row, int page, int width)
    {
        // Bits 10 and 11 (0xC00) are masked out of the flag words; only those bits decide whether
        // the box tween is restarted at the end.
        int newFlags      = (resultPages[page + row] & 0xFffff3FF)         ;
        int currentFlags  = (resultPages[phaseStep + row] & 0xFffff3FF)   ;
        boolean isDirty         = (resultPages[page + row] & 0x00000C00) != 0;
        // Each action runs only on a rising edge, when a bit is set in the entry at page but clear
        // in the entry at phaseStep, so re-applying the same flags does nothing.
        if ( (newFlags & 0x02) != 0 && (currentFlags & 0x02) == 0 )
            initObjectiveIcons(0);
        if ( (newFlags & 0x04) != 0 && (currentFlags & 0x04) == 0 )
        {
            initObjectiveIcons(GameMidlet.nextRandom(3));
        }
        // Quota icons are set up only when bit 11 of levelState[0] is clear; in that page setResultRowTexts
        // uses string 1063 for flag 0x08 instead of 1064.
        if ( (newFlags & 0x08) != 0 && (currentFlags & 0x08) == 0 && (levelState[0] & (1 << 11)) == 0)
            initQuotaIcons();


        if ( (newFlags & 0x30) != 0 && (currentFlags & 0x30) == 0 )
            setResultAnimations();
        if ( (newFlags & 0x40) != 0 && (currentFlags & 0x40) == 0 )
            setTallyStep(10);
        if ( (newFlags & 0x80) != 0 && (currentFlags & 0x80) == 0 )
            setTallyStep(11);
        // Messages are queued after the rising-edge actions, because the icon setup
        // above reads the same levelState[0] bits that choose the message text.
        setResultRowTexts(row, page, width);
        if (isDirty )
            startBoxTween(0x1999);
    }

    private void setResultRowTexts(int row, int page, int width)
    {
        int newFlags = (resultPages[page + row] & 0xFffff3FF);
        // s stays -1 when none of the checked levelState[0] bits is set, and getString then gets -1 if
        // flag 0x02 or 0x04 is present.
        int  s  = -1;
        // The bits are tested in priority order, so bit 2 wins over bit 11, which wins over bits
        // 3, 4, 5 and 1.
        if ( (levelState[0] & (1 << 2)) != 0 )
            s = 1057;
        else if ( (levelState[0] & (1 << 11)) != 0 )
            s= 1062;
        else if ( (levelState[0] & (1 << 3)) != 0 )
            s = 1058;
        else if ( (levelState[0] & (1 << 4)) != 0 )
            s = 1059;
        else if ( (levelState[0] & (1 << 5)) != 0 )
            s = 1060;
        else if ( (levelState[0] & (1 << 1)) != 0 )
            s = 1061;

        // Flags 0x02 and 0x04 both write slot 7 with the same string, so a later write only
        // overwrites it with the same text.
        if ( ( newFlags & 0x02) != 0 )
            setText(7, getString(s), width );

        if ( (newFlags & 0x04) != 0 )
            setText(7, getString(s), width );

        if ((newFlags & 0x01) != 0)
        {
            setText(5, getLevelLabel(), width);
            setText(6, getLevelName(), width);
        }

        if ((newFlags & 0x100) != 0)
            setText(13, getString(1045), width);


        if ( (newFlags & 0x08) != 0 )
        {
            if ( (levelState[0] & (1 << 11)) != 0 )
                setText(8, getString(1063), width);
            else
                setText(8, getString(1064), width);
        }


        if ( (newFlags & 0x10) != 0 )
            setText(9, getString(1065), width);
        if ( (newFlags & 0x20) != 0 )
            setText(10, getString(1066), width);
        if ( (newFlags & 0x40) != 0 )
            setText(11, getString(1067), width);
        if ( (newFlags & 0x80) != 0 )
            setText(12, getString(1068), width);
    }

    /**
     * This replaces goalWalkers with five fresh 22-int records; select is stored in markedCount,
     * which countLostWalkers returns when bit 11 of levelState[0] is set.
     */
    private static void initObjectiveIcons(int select)
    {
        int walkerKind = 11;
       if ( (levelState[0] & (1 << 2)) != 0 )
            walkerKind = 21;
        else if ( (levelState[0] & (1 << 3)) != 0 )
            walkerKind = 21;
        else if ( (levelState[0] & (1 << 4)) != 0 )
            walkerKind = 22;
        else if ( (levelState[0] & (1 << 5)) != 0 )
            walkerKind = 10;
        else if ( (levelState[0] & (1 << 1)) != 0 )
            walkerKind = 11;
        goalWalkers = new int[5*22];
        for (int i=0; i<goalWalkers.length; i+=22)
        {
            goalWalkers[i+0] |= 1;
            goalWalkers[i+4] = walkerKind;
            // The random value 1..5 is shifted left by 8, so slot 5 holds 256..1280, the same
            // scale as the 256 (1*256) written to slot 3.
            goalWalkers[i+5] = GameMidlet.nextRandom(5)+1;
            goalWalkers[i+5] <<= 8;
            goalWalkers[i+3] = 256;
        }
        markedCount = select;
    }

    /**
     * In bit-11 mode the count comes from markedCount, which applyPendingCommand case 0x04
     * increments; otherwise it counts walkers records that have bit 0x08 set.
     */
    private static int countLostWalkers()
    {
        int z = 0;
        if ((levelState[0] & (1 << 11)) != 0)
        {
            z = markedCount;
        }
        else
        {
            for (int i=0; i<walkers.length; i+=22)
                if ((walkers[i+0] & 0x08) != 0)
                    z++;
        }
        return z;
    }

    private static void initQuotaIcons()
    {
        // A count of zero in levelState[8] means one icon for each walkers record; walkers.length is
        // assumed to be a multiple of 22.
        int cnt = levelState[8];
        if ( cnt == 0 )
            cnt = walkers.length / 22;
        introWalkers = new int[22*cnt];

        for (int i=0; i<introWalkers.length; i+=22)
        {
            int walkerKind = 21;
            introWalkers[i+0] |= 1;
            // A random value of 9 out of 0..9 gives walker kind 22 about one time in ten; otherwise
            // the type is 21.
            if ( GameMidlet.nextRandom(10) == 9 )
                walkerKind = 22;
            introWalkers[i+4] = walkerKind;
            introWalkers[i+5] = GameMidlet.nextRandom(5)+1;
            introWalkers[i+5] <<= 8;
            introWalkers[i+3] = 256;
        }
    }

    private static void setResultAnimations()
    {
        int walkerKind = 10;
        if ( (levelState[0] & (1 << 4)) != 0 )
            walkerKind = 22;

        for ( int i=0; i<walkers.length; i+=22 )
        {
            // Every record gets type 11 first; a record with bit 0x08 ends up as type 21 even when
            // bit 0x04 is also set, because that check comes second.
            walkers[i+4] = 11;
            if ( (walkers[i+0] & 0x04) != 0 )
            {
                walkers[i+4] = walkerKind;
                walkers[i+0] |= 1;
                walkers[i+5] = GameMidlet.nextRandom(5)+1;
                walkers[i+5] <<= 8;
            }
            if ( (walkers[i+0] & 0x08) != 0 )
            {
                walkers[i+4] = 21;
                walkers[i+0] |= 1;
                walkers[i+5] = GameMidlet.nextRandom(5)+1;
                walkers[i+5] <<= 8;
            }
        }
    }

    private static void animateIconWalkers(long elapsedMs)
    {
        if ( introWalkers != null )
        {
            for (int i=0; i< introWalkers.length; i+=22)
            {
                ArrayUtil.advance(elapsedMs, introWalkers, i);
                // An idle record (state 0) switches to state 30 once slot 7 exceeds a random value
                // from 1000 to 1999, which spreads the transitions out.
                if (ArrayUtil.getDefinitionId( introWalkers, i) == 0 &&  introWalkers[i+7] > GameMidlet.nextRandom(1000) + 1000 )
                    ArrayUtil.requestTransition( introWalkers, i, 30 );
            }
        }
        if (goalWalkers != null)
        {
            for (int i = 0; i < goalWalkers.length; i += 22)
            {
                ArrayUtil.advance(elapsedMs, goalWalkers, i);
                if (ArrayUtil.getDefinitionId( goalWalkers, i) == 0 &&  goalWalkers[i+7] > GameMidlet.nextRandom(1000) + 1000 )
                    ArrayUtil.requestTransition( goalWalkers, i, 30 );
            }
        }
    }

    private static void animateResultWalkers(long elapsedMs, boolean hardSpawn)
    {
        for (int i = 0; i < walkers.length; i += 22)
        {
            ArrayUtil.advance(elapsedMs, walkers, i);
            // With hardSpawn the new state is 5 instead of 30.
            if ((ArrayUtil.getDefinitionId(walkers, i) == 0) && (walkers[i+7] > GameMidlet.nextRandom(1000) + 1000) )
                ArrayUtil.requestTransition( walkers, i, hardSpawn ? 5 : 30 );
        }
    }

    private void runDebugPreview(long keysPressed)
    {
        // s numbers the work items across all three tables in order, so debugItemIndex acts as one
        // cursor through popups, carriers, pickups and then the last popup.
        int s = 0;
        if ( debugKeysOn && (keysPressed & 0x400L) != 0 )
        {
            if ( isPaused() )
                showPauseBox();
            if ( (gamePhase & 0x400) != 0 )
            {
                setResultRowTexts(0, phaseStep, 92);
                setResultRowTexts(1, phaseStep, 100);
                setResultRowTexts(2, phaseStep, 100);
            }
            if ( (gamePhase & 0x40) != 0)
                showLevelIntro();
            if ( activePopup != -1)
                layoutPopupText();
        }
        // At most one item is processed per call, then the method returns; after the last table
        // the Faster! popup is opened and the cursor wraps to 0.
        if ( debugKeysOn && (keysPressed & 0x800L ) != 0)
        {
            // The last 7-int record of popups is left out of this loop; openFasterPopup and
            // openCarrierPopup write that record.
            for (int i = 0; i<popups.length - 7; i+=7, s++)
            {
                if (debugItemIndex == s)
                {
                    openPopup(i);
                    debugItemIndex++;
                    return;
                }
            }
            for (int i=0; i<carriers.length; i+=16, s++)
            {
                if ( debugItemIndex == s )
                {
                    openCarrierPopup(i);
                    debugItemIndex++;
                    return;
                }
            }
            for (int i=0; i<pickups.length; i+=6, s++)
            {
                if ( debugItemIndex == s )
                {
                    openPickupPopup(i);
                    debugItemIndex++;
                    return;
                }
            }
            if ( debugItemIndex == s )
            {
                openFasterPopup();
                debugItemIndex = 0;
                return;
            }
        }
    }

    private void updateGameState(long elapsedMs, long keysHeld, long keysPressed)
    {
        runDebugPreview(keysPressed);
        // While paused, pausedMillis shows the message once between 10 s and 20 s, jumps to 20001 so it
        // is not shown again, and wraps to 0 after 25 s.
        if ( isPaused() )
        {
            pausedMillis += elapsedMs;
            // The mask 0x100020 is the input test used throughout this method to skip or advance a
            // phase.
            if ( (keysPressed & 0x100020L) != 0 )
                hidePauseBox();
            if (pausedMillis > 10000 && pausedMillis < 20000)
            {
                setText(0, getString(1045), 116);
                pausedMillis = 20001;
            }
            if ( pausedMillis > 25000)
                pausedMillis = 0;

        }
        else
        {
            stateMillis += elapsedMs;
            switch ( gamePhase )
            {
                case 0x20:
                {
                    boolean isCutscene = (popups[activePopup+0] & 0x40000000) != 0;
                    if ( !isCutscene )
                    {
                        // Both bit 27 and bit 5 must be set; with only one of them the tick is
                        // skipped.
                        boolean isSun = (popups[activePopup+0] & 0x08000020) == (1 << 27) + (1 << 5);
                        if ( isSun )
                            ArrayUtil.updateAll(elapsedMs);
                        updateScripts();
                        break;
                    }
                }
                // with bit 30 set on the active entry this falls through to 0x80
                case 0x80:
                {
                    levelMillis += elapsedMs;
                    slideHudPanels(elapsedMs);
                    updateMinuteProgress(elapsedMs);
                    advanceBlock();
                    updateWater(elapsedMs);
                    updateFallingPiece(keysHeld, keysPressed);
                    ArrayUtil.updateAll(elapsedMs);
                    applyPendingCommand();
                    updateScripts();
                    if ( (levelState[0] & 0x02) != 0 )
                        setState(0x100, 0);
                    levelState[0] &= ~0x80;
                    break;
                }
                case 0x40:
                {
                    // Input can jump straight to sub-state 0x100 only from sub-states 0x04 through
                    // 0x80.
                    if ( phaseStep >= 0x04 && phaseStep <= 0x80 )
                    {
                        if ((keysPressed & 0x100020L) != 0)
                            setState(0x40, 0x100);
                    }
                    switch (phaseStep)
                    {
                        case 0x01:
                        {
                            if ( advanceBoxTween(elapsedMs) )
                                setState(0x40, 0x02);
                            break;
                        }
                        case 0x02:
                        {
                            if ( stateMillis > 500 || (keysPressed & 0x100020L) != 0 )
                                setState(0x40, 0x04);
                            break;
                        }
                        case 0x04:
                        {
                            animateIconWalkers(elapsedMs);
                            if ( stateMillis > 10000 )
                                setState(0x40, 0x08);
                            break;
                        }
                        case 0x80:
                        {
                            if ( advanceBoxTween(elapsedMs) )
                                setState(0x40, 0x04);
                            break;
                        }
                        case 0x100:
                        {
                            if ( advanceBoxTween(elapsedMs) )
                                setState(0x80, 0);
                            break;
                        }
                        case 0x08:
                        case 0x10:
                        case 0x40:
                        {
                            // Sub-states 0x08, 0x10 and 0x40 each move to the next bit (0x10,
                            // 0x20, 0x80) when the box tween settles.
                            if ( advanceBoxTween(elapsedMs) )
                                setState(0x40, phaseStep << 1);
                            break;
                        }
                        case 0x20:
                        {
                            if ( stateMillis > 5000 )
                                setState(0x40, 0x40);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 0x100:
                {
                    stopWater();
                    updateWater(elapsedMs);
                    ArrayUtil.updateAll(elapsedMs);
                    slideHudPanels(elapsedMs);
                    if (stateMillis > 1000)
                    {
                        if ( (levelState[0] & 0x830) != 0)
                            playSound(1, 130);
                        else
                            playSound(1, 131);
                        setState(0x200, 0);
                    }
                    break;
                }
                case 0x200:
                case 0x400:
                case 0x800:
                {
                    stopWater();
                    updateWater(elapsedMs);
                    slideHudPanels(elapsedMs);
                    hideHudPanels();
                    boolean r = (levelState[0] & 0x30) != 0;
                    boolean r2 = (levelState[0] & (1 << 11)) != 0;
                    animateIconWalkers(elapsedMs);
                    animateResultWalkers(elapsedMs, r);
                    if ( (gamePhase & 0x200) != 0)
                    {
                        if ( advanceBoxTween(elapsedMs) || skipBoxTween(keysPressed) )
                            setState(0x400, 0);
                    }
                    else if ( (gamePhase & 0x800) != 0 )
                    {
                        if ( advanceBoxTween(elapsedMs) || skipBoxTween(keysPressed) )
                        {
                            recordLevelResult((r2 || r));
                            setState(8, 0);
                        }
                    }
                    else
                    {
                        // b0 is true for entry 0, or when any of the three flag words has a bit
                        // from 0xC00 set; those entries wait for the box tween to settle instead of
                        // for a fixed time.
                        boolean b0 = (phaseStep == 0 || ((resultPages[phaseStep+0] | resultPages[phaseStep+1] | resultPages[phaseStep+2]) & 0xC00) != 0);
                        int mode = resultPages[phaseStep+3] & 0x7fffffff;
                        int param = resultPages[phaseStep+4];
                        // The top bit of word 3 marks an entry that input can skip to state 0x800;
                        // the low 31 bits are the mode.
                        if ((resultPages[phaseStep+3] & 0x80000000) != 0 && (keysPressed & 0x100020L) != 0)
                        {
                            setState(0x800, 0);
                            break;
                        }
                        // A negative param selects a reserve to pay out: -1 uses levelState[10] and -2
                        // uses levelState[11]; any other negative value waits with no way forward.
                        if ( !b0 && param < 0 )
                        {
                            switch (param)
                            {
                                default:
                                    break;
                                case -1:
                                {
                                    if ( tallyPoints(keysPressed, 10) )
                                        setState(0x400, mode * 5);
                                    break;
                                }
                                case -2:
                                {
                                    if ( tallyPoints(keysPressed, 11) )
                                        setState(0x400, mode * 5);
                                    break;
                                }
                            }
                            break;
                        }
                        if ( (b0 && (advanceBoxTween(elapsedMs) || skipBoxTween(keysPressed)))
                                || (!b0 && param > 0 && stateMillis > param)
                                || (keysPressed & 0x100020L) != 0 )
                        {
                            switch (mode)
                            {
                                default:
                                {
                                    // Most modes jump to entry mode*5; entries in resultPages are 5
                                    // ints long, for example mode 3 gives offset 15.
                                    setState(0x400, mode * 5);
                                    break;
                                }
                                case 0x10000:
                                {
                                    if (r)
                                        setState(0x400, 25);
                                    else if ( (levelState[9]) == 0)
                                    {
                                        if (countLostWalkers() == 0)
                                            setState(0x400, 120);
                                        else
                                            setState(0x400, 32 * 5);
                                    }
                                    else
                                        setState(0x400, 25);
                                    break;
                                }
                                case 0x10001:
                                {
                                    if (countLostWalkers() != 0)
                                        setState(0x400, 35);
                                    else
                                        setState(0x400, 55);
                                    break;
                                }
                                case 0x10002:
                                {
                                    if (r)
                                        setState(0x400, 50);
                                    else
                                        setState(0x400, 115);
                                    break;
                                }
                                case 0x10004:
                                {
                                    if (r2)
                                        setState(0x400, 165);
                                    else
                                        setState(0x400, 20);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            updateGoalMarkerFlags();
            updateCarriers();
            animateMarkersAndPickups();
            updatePopups(elapsedMs, keysHeld, keysPressed);
            updateCamera(keysHeld);
        }
    }

    private static void setTallyStep(int idx)
    {
        // One tenth of the reserve is paid out on each tally step, so ten steps empty it, apart
        // from a remainder of less than ten.
        bonusStep = levelState[idx] / 10;
    }

    /**
     * Input in b (the skip mask 0x100020) pays out the whole reserve at once; steps 11..19 pay in
     * portions, step 20 pays the rest, and the tally finishes only after step 20.
     */
    private static boolean tallyPoints(long keysPressed, int idx)
    {
        boolean done = false;
        if ( (keysPressed & 0x100020L) != 0 )
        {
            levelScore += levelState[idx];
            levelState[idx] = 0;
            done = true;
        }
        else if ( phaseTicks > 10 && phaseTicks < 20 )
        {
            levelScore += bonusStep;
            levelState[idx] -= bonusStep;
        }
        else if ( phaseTicks == 20 )
        {
            levelScore += levelState[idx];
            levelState[idx] = 0;
        }
        else if ( phaseTicks > 20 )
        {
            done = true;
        }
        return done;
    }

    /**
     * A value of -1 keeps the command in levelState[7]; when markPending is set, bit 0x400 holds
     * the command until applyPendingCommand clears it.
     */
    private static void queueLevelCommand(int command, boolean markPending)
    {
        if ( command != -1 )
            levelState[7] = command;
        if ( markPending )
        {
            levelState[0] |= 0x400;
            if (command == 1)
                gamePhase = 0x80;
        }
    }

    private void applyPendingCommand()
    {
        if ( (levelState[0] & 0x400) != 0 )
        {
            switch (levelState[7])
            {
                case 0x02:
                {
                    for (int i=0; i<walkers.length; i+=22)
                    {
                        if ((walkers[i + 0] & 1) != 0)
                        {
                            walkers[i+0] |= 0x04;
                            walkers[i+4] = 10;
                            walkers[i+5] = 1 * 256;
                        }
                    }
                    break;
                }
                case 0x04:
                {
                    for (int i=0; i<walkers.length; i+=22)
                    {
                        if ((walkers[i + 0] & 1) != 0)
                        {
                            walkers[i+0] |= 0x08;
                            walkers[i+4] = 17;
                            walkers[i+5] = 1 * 256;
                            markedCount++;
                        }
                    }
                    break;
                }
                case 0x08:
                {
                    if (water != null && water.length > 0)
                        waterShiftSteps = -(water[2] / 9);
                    break;
                }
                case 0x10:
                {
                    if (water != null && water.length > 0)
                    {
                        water[0] |= 4;
                        water[3] = 0;
                    }
                    break;
                }
                case 0x80:
                {
                    setState(0x10, 0);
                    break;
                }
                case 0x20:
                {
                    for (int i=0; i<carriers.length; i+=16)
                    {
                        carriers[i+0] &= ~1;
                    }
                    break;
                }
                case 0x40:
                {
                    for (int i=0; i<pickups.length; i+=6)
                    {
                        if ((pickups[i + 0] & 1) != 0)
                            collectPickup(i);
                    }
                    break;
                }
                default:
                    break;
            }
            // The bit is cleared even for unknown commands, so each queued command runs at most
            // once.
            levelState[0] &= ~0x400;
        }
    }

    private void startBoxTween(int start)
    {
        startTween(tweenSlots, 0, start);
    }

    private boolean advanceBoxTween(long elapsedMs)
    {
        return advanceTween(tweenSlots, 0);
    }

    private boolean skipBoxTween(long keysPressed)
    {
        return skipTweenOnKey(tweenSlots, 0, keysPressed);
    }

    private static boolean skipTweenOnKey(int[] slots, int idx, long keysPressed)
    {
        boolean b2 = false;
        if ( (keysPressed & 0x100020L) != 0 )
        {
            // Input resets the slot to 1.0 at rest, which ends the bounce early with the same
            // result as a natural settle.
            slots[idx + 0] = 0;
            slots[idx + 1] = 65536;
            b2 = true;
        }
        return b2;
    }

    private static void startTween(int[] slots, int base, int start)
    {
        slots[base + 0] = 0;
        slots[base + 1] = start;
    }

    // bouncing value in 16.16 fixed point; true once it has come to rest at 1.0
    private static boolean advanceTween(int[] s, int base)
    {
        s[base+0] += 6144;
        s[base+1] += (s[base+0] * 50) >> 8;
        // Crossing 1.0 (65536) clamps the position and reverses the velocity, keeping 70/256 of
        // it, so each bounce is weaker than the one before.
        if ( s[base+1] > 65536 )
        {
            s[base+0] = -((s[base+0] * 70) >> 8);
            s[base+1] = 65536;
            // Once a bounce's step (velocity*50) would be under 1.0, motion is zeroed and the
            // position is pinned at 65536; only this path returns true, so callers advance their
            // state only on the call where the value comes to rest.
            if (absValue(s[base+0] * 50) < 65536)
            {
                s[base+0] = 0;
                s[base+1] = 65536;
                return true;
            }
        }
        return false;
    }

    private void slideHudPanels(long elapsedMs)
    {
        if ( walkersEnding )
            tweenSlots[3] = 0;
        slideHudPanel(elapsedMs, 2, 50000, 10000, 37);
        slideHudPanel(elapsedMs, 4, 50000, 10000, 37);
    }

    /**
     * Slot idx+1 is a timer; while it is negative the value in slot idx drops toward -param4, and
     * from 0 up to param3 it recovers toward 0; at param3 the timer wraps to -param2.
     */
    private static void slideHudPanel(long elapsedMs, int slot, int hiddenMillis, int shownMillis, int hiddenOffset)
    {
        tweenSlots[slot+1] += elapsedMs;
        if ( tweenSlots[slot+1] < 0 )
        {
            if (tweenSlots[slot] > -hiddenOffset)
                tweenSlots[slot]--;
        }
        else
        {
            if ( tweenSlots[slot + 1] < shownMillis)
            {
                if (tweenSlots[slot] < 0)
                    tweenSlots[slot]++;
            }
            else
                tweenSlots[slot + 1] = -hiddenMillis;
        }
    }

    private static void showHudPanels()
    {
        tweenSlots[3] = 5000;
        tweenSlots[5] = 5000;
    }

    private static void hideHudPanels()
    {
        tweenSlots[2] -= 2;
        tweenSlots[4] -= 2;
    }

    private void updateMinuteProgress(long b)
    {
        if ( (levelState[0] & 0x800) != 0 )
        {
            updateWaves(b);
            // Growth stops once ten minutes have passed; each new minute adds 5 to water[3] and
            // moves each matching property linearly from endlessWeights[j+1] toward
            // endlessWeights[j+2].
            int m = (int)(levelMillis / 60000);
            if ( elapsedMinutes != m && elapsedMinutes < 10 )
            {
                elapsedMinutes = m;
                openFasterPopup();
                water[3] += 5;
                for ( int j=0; j<endlessWeights.length; j+=3 )
                {
                    for ( int i=0; i<pieceWeights[1]; i++ )
                    {
                        int property = pieceWeights[2+(i<<1)];
                        int a1v = 0;
                        int value = 0;
                        a1v = pieceWeights[2+(i<<1)+1];
                        if ( (value = a1v) > 0 )
                            if ( property == endlessWeights[j] )
                            {
                                // For example, with min 100, max 200 and 4 minutes, the value is
                                // 100 + 100*4/10 = 140; only properties that already have a
                                // positive value are updated.
                                value = endlessWeights[j+1] + (endlessWeights[j+2] - endlessWeights[j+1]) * elapsedMinutes / 10;
                                int result = value;
                                pieceWeights[2+(i<<1)+1] = result;
                            }
                    }
                }
            }
        }
    }

    private void openFasterPopup()
    {
        int c = popups.length - 7;
        popups[c+0] = 0xE0010E01;
        popups[c+1] = 0x4200;
        popups[c+2] = cameraY;
        popups[c+3] = 0x440;
        popups[c+4] = 0;
        popups[c+5] = 0;
        popups[c+6] = 0;
        openPopup(c);
    }

    private void updateWaves(long b)
    {
        int i3 = cameraY + 0xB900;
        int spread = GameMidlet.nextRandom(3) + 2;
        // Each table adds a record above the highest one it already has; records are spawned only
        // up to the y limit i3.
        spawnAboveHighest(pickups, 6, 0x5800, 7 + (GameMidlet.nextRandom(2) - 1), i3);
        spawnAboveHighest(carriers, 16, 0xB000, 14 - spread, i3);
        int t;
        i3 -= 0x2400;
        t = spawnAboveHighest(platforms, 8, 0x10800, 14 - spread, i3);

        for (int i=0; i<platforms.length; i+=8)
        {
            if ((platforms[i + 0] & 0x0001) != 0)
            {
                int x = platforms[i + 1];
                int y = platforms[i + 2];
                platforms[i + 3] = pixelToIndex(x);
                platforms[i + 4] = pixelToCell(y);
                int idx = platforms[i + 4] * 14 + platforms[i + 3];
                platforms[i + 1] = columnToPixel(idx);
                platforms[i + 2] = rowToPixel(idx);
                if ( (platforms[i + 0] & 0x0004) != 0 )
                    if ( advanceTween(platforms, i+6) )
                    {
                        platforms[i + 0] &= ~0x0004;
                        int h = 0;
                        for (int n = 0; n < walkers.length; n += 22)
                        {
                            if ((walkers[n + 0] >> 0 & 1) != 0)
                                h++;
                        }
                        // New units come out only while the number of live ones is at most half
                        // the elapsed minutes.
                        if ( h <= (elapsedMinutes >> 1) )
                            for ( int j=0; j<walkers.length; j+=22 )
                            {
                                if ( (walkers[j+0] & 0x0001) == 0 )
                                {
                                    walkers[j+0] = 0x0001;
                                    walkers[j+1] = platforms[i+1]+0x0900;
                                    walkers[j+2] = cameraY + 0xB900;
                                    walkers[j+5] = GameMidlet.nextRandom(5)+1;
                                    walkers[j+5] <<= 8;
                                    walkers[j+3] = 1 * 256;
                                    walkers[j+4] = 19;
                                    break;
                                }
                            }
                    }
            }
            // The slot picked by spawnAboveHighest this call starts a bounce from 0.1 (0x1999), and bit
            // 0x0004 marks that bounce as running.
            if (i == t)
            {
                startTween(platforms, i + 6, 0x1999);
                platforms[i + 0] |= 0x0004;
            }
        }
    }

    private static int spawnAboveHighest(int[] arr, int stride, int firstY, int firstColumn, int maxY)
    {
        int idx = -1;
        // The spacing shrinks from 19 rows toward 19*stride/length rows as the minutes go on; for
        // example, with 10 slots of stride 8 and 5 minutes, j = 19 - (19-1)*5/10 = 10.
        int j = 19 - (19 - (19 * stride / arr.length)) * elapsedMinutes / 10;
        int k = 0;
        for (int g=0; g<arr.length; g+=stride)
            if (arr[g+2] > k)
                k = arr[g+2];
        int col = GameMidlet.nextRandom(10) + 2;
        // An empty table places its first record at firstY in column firstColumn; later records go in a
        // random column from 2 to 11.
        if (k == 0)
        {
            k = firstY;
            col = firstColumn;
        }
        else
            k += j * 0x900;
        if (k <= maxY)
            for (int g=0; g<arr.length; g+=stride)
            {
                if ((arr[g+0] & 0x0001) == 0)
                {
                    arr[g+0] |= 0x0001;
                    arr[g+1] = cellToPixelX(col);
                    arr[g+2] = k;
                    idx = g;
                    break;
                }
            }
        return idx;
    }

    private void updateGoalMarkerFlags()
    {
        for ( int i=0; i<goalMarkers.length; i+=4 )
        {
            int cell = cellIndex(goalMarkers[i+2], goalMarkers[i+1]);

            if (isFullCell(boardCells[cell]))
                goalMarkers[i+0] &= ~0x40;
            else
                goalMarkers[i+0] |= 0x40;

            // This reads the cell to the left, cell-1, which needs cell > 0.
            if (isFullCell(boardCells[cell-1]))
                goalMarkers[i+0] &= ~0x20;
            else
                goalMarkers[i+0] |= 0x20;

            // Bit 0x04 is set only when neither neighbour test set a bit, meaning both cells are
            // full cells.
            if ((goalMarkers[i+0] & (0x40+0x20)) == 0)
                goalMarkers[i+0] |= 0x04;
            else
                goalMarkers[i+0] &= ~0x04;
        }
    }

    private void openCarrierPopup(int dataOffset)
    {
        int b = 0;
        int n = popups.length - 7;
        b = 0x8800;
        // Records with x at or beyond 0x3f00 get the wider size flag 0x11000.
        if (carriers[dataOffset+1] >= 0x3f00)
            b = 0x11000;
        popups[n+0] = 0x70000401|b;
        popups[n+1] = -1;
        popups[n+2] = -1;
        popups[n+3] = 1087+carriers[dataOffset+11];
        popups[n+4] = 0;
        popups[n+5] = 0;
        // Bit 19 marks the record as coming from carriers, and the low bits hold the carriers record
        // number (dataOffset/16).
        popups[n+6] = 0x80000|(dataOffset/16);
        openPopup(n);
    }

    /**
     * True when pos is cell itself, the cell to its left, or either of those one row up (rows are
     * 14 cells). With wide set, the right neighbour and the one above it also count.
     */
    private static boolean isAdjacent(int pos, int cell, boolean wide) {
        if (pos == cell || pos == cell - 1 || pos == cell - 14 || pos == cell - 1 - 14 || wide && pos == cell + 1 || wide && pos == cell + 1 - 14) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isSliding(int block[], int off) {
        if ((block[off + 0] & 0x10) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private void onCarrierHome(int base) {
        // A carrier back home shows its idle frame again.
        carriers[base + 7] = carrierStillFrames[0];
    }

    private void updateCarriers() {
        for (int base = 0; base < carriers.length; base += 16) {
            if ((carriers[base + 0] & 1) != 0) {
                // A sprite is retired once its y is at or below the water level in water[2].
                if (water.length > 0 && carriers[base + 2] <= water[2]) {
                    carriers[base + 0] &= ~1;
                }
                if ((carriers[base + 0] & 0x20) != 0) {
                    // Each frame the sprite covers half of the distance still left to its target
                    // in slots 13/14. It snaps once the midpoint stays in the same 256-unit step
                    // as the current position. Example: x 1590 toward 1600 gives mid 1595; 1590 >>
                    // 8 and 1595 >> 8 are both 6, so x becomes 1600 and onCarrierHome runs.
                    int midX = (carriers[base + 1] + carriers[base + 13]) >> 1;
                    int midY = (carriers[base + 2] + carriers[base + 14]) >> 1;
                    if (((carriers[base + 1] >> 8) == (midX >> 8)) && ((carriers[base + 2] >> 8) == (midY >> 8))) {
                        carriers[base + 0] &= ~0x28;
                        carriers[base + 1] = carriers[base + 13];
                        carriers[base + 2] = carriers[base + 14];
                        onCarrierHome(base);
                    } else {
                        carriers[base + 1] = midX;
                        carriers[base + 2] = midY;
                    }
                }
                int frames[] = null;
                int tickMask = 0;
                if ((carriers[base + 0] & 8) != 0) {
                    frames = carrierCarryFrames;
                    tickMask = 7;
                } else {
                    // A sprite with neither 0x40 nor 0x80 set starts in the 0x40 sequence. The
                    // random draws then switch between the two sequences.
                    if ((carriers[base + 0] & 0xc0) == 0) {
                        carriers[base + 0] |= 0x40;
                    }
                    if ((carriers[base + 0] & 0x40) != 0) {
                        frames = carrierStillFrames;
                        tickMask = 31;
                        if (GameMidlet.nextRandom(32) > 16) {
                            carriers[base + 0] &= ~0x40;
                            carriers[base + 0] |= 0x80;
                        }
                    }
                    if ((carriers[base + 0] & 0x80) != 0) {
                        frames = carrierIdleFrames;
                        tickMask = 7;
                        if (GameMidlet.nextRandom(32) > 8) {
                            carriers[base + 0] &= ~0x80;
                            carriers[base + 0] |= 0x40;
                        }
                    }
                }
                // Step to the next frame of the chosen sequence, wrapping to its start
                if (frames != null && (phaseTicks & tickMask) == 0) {
                    boolean advanced = false;
                    for (int k = 0; k < frames.length - 1; k++) {
                        if (carriers[base + 7] != frames[k]) {
                            continue;
                        }
                        carriers[base + 7] = frames[k + 1];
                        advanced = true;
                        break;
                    }

                    if (!advanced) {
                        carriers[base + 7] = frames[0];
                    }
                }
            }
        }

    }

    /**
     * Returns the offset of the first matching sprite in carriers (a multiple of 16), not its
     * ordinal, or -1 if none. Moving carriers (any of bits 0x38 set) are skipped. Testing pos and
     * pos + 14 also matches a sprite one row below pos, with rows 14 cells wide.
     */
    final int findCarrierAt(int pos, boolean wide) {
        int found = -1;
        for (int base = 0; base < carriers.length; base += 16) {
            if ((carriers[base + 0] & 1) != 0 && (carriers[base + 0] & 0x38) == 0) {
                int cell = cellIndex(carriers[base + 2], carriers[base + 1]);
                if (isAdjacent(pos, cell, wide) || isAdjacent(pos + 14, cell, wide)) {
                    found = base;
                    break;
                }
            }
        }

        return found;
    }

    private void animateMarkersAndPickups() {
        for (int base = 0; base < goalMarkers.length; base += 4) {
            if (gamePhase > 128) {
                goalMarkers[base + 3] = 1;
                continue;
            }
            if ((goalMarkers[base + 0] & 4) != 0) {
                // Goal markers with bit 4 step their frame only every 16th tick (phaseTicks).
                if ((phaseTicks & 0xf) == 0) {
                    goalMarkers[base + 3] = nextFrameIndex(iconSprites, 0, goalMarkers[base + 3]);
                    continue;
                }
            }
        }
        if ((phaseTicks & 1) == 0) {
            advanceSpriteFrame(iconSprites, 22);
        }
    }

    final int findPickupAt(int pos, boolean wide) {
        int found = -1;
        for (int base = 0; base < pickups.length; base += 6) {
            if ((pickups[base + 0] & 1) == 0) {
                continue;
            }
            int cell = cellIndex(pickups[base + 2], pickups[base + 1]);
            if (isAdjacent(pos, cell, wide) || isAdjacent(pos + 14, cell, wide)) {
                found = base;
                break;
            }
        }

        return found;
    }

    final void collectPickup(int base) {
        // Every action scores 200; type 0 scores 500.
        int points = 200;
        switch (pickups[base + 3]) {
            default:
                break;
            case 0:
                points += 300;
                break;
            case 1:
                setupPiece(nextPiece, 8, 0);
                break;
            case 2:
                pieceRepeats = 4;
                System.arraycopy(currentPiece, 0, nextPiece, 0, 9);
                break;
            case 3:
                int target;
                if ((target = pickups[base + 5]) != -1) {
                    int offset = sumBlockLengths(target);
                    if ((pickups[base + 0] & 0x20) != 0) {
                        // target carries the grid row in its upper 16 bits. Flag 0x20 on the
                        // object clears bit 1 of that entry, otherwise it is set.
                        recordTables[target >> 16 & 0xffff][offset + 0] &= ~1;
                        break;
                    }
                    recordTables[target >> 16 & 0xffff][offset + 0] |= 1;
                }
                break;
            case 4:
                levelState[0] |= 0x200;
                idleLockTicks = 40;
                break;
        }
        addScore(points);
        int tile;
        if ((tile = pickups[base + 4]) != -1) {
            openPopup(sumBlockLengths(tile));
        }
        // The object is taken out of play and marked 8 before its command is queued.
        pickups[base + 0] &= ~1;
        pickups[base + 0] |= 8;
        openPickupPopup(base);
    }

    private void openPickupPopup(int index) {
        // Always overwrites the last 7 ints of popups, so only the latest command is kept there
        // before openPopup.
        int slot = popups.length - 7;
        if (pickups[index + 3] == 5) {
            popups[slot + 0] = 69121;
            // markedCount grows on every type-5 object, so each one gets the next id.
            popups[slot + 3] = 1074 + markedCount++;
        } else {
            // Objects left of x 16128 get one side flag, all others the other.
            int side = pickups[index + 1] < 16128 ? 34816 : 69632;
            popups[slot + 0] = 0x70000401 | side;
            popups[slot + 3] = 1069 + pickups[index + 3];
        }
        popups[slot + 1] = -1;
        popups[slot + 2] = -1;
        popups[slot + 4] = 0;
        popups[slot + 5] = 0;
        // index / 6 turns the object's array offset back into its ordinal.
        popups[slot + 6] = 0xa0000 | index / 6;
        openPopup(slot);
    }

    private void advanceBlock() {
        if ((liftedBlock[0] & 1) != 0) {
            // The lifted block is discarded when it lands or is deactivated. The board is then
            // rescanned for further regions that can fall.
            if (moveBlock(liftedBlock, 0, liftedShape, false) || (liftedBlock[0] & 1) == 0) {
                clearArray(liftedBlock);
                clearArray(liftedShape);
                clearCellFlags();
                dropLooseRegions();
            }
        }
    }

    private static void resetLinks() {
        for (int k = 0; k < boardCells.length; k++) {
            regionIds[k] = 0;
        }

    }

    private void dropLooseRegions() {
        resetLinks();
        // Used as the starting minRow so any real row lowers it.
        int rowLimit = (levelState[0] & 0x800) != 0 ? 38 : 84;
        int regionId = 1;
        for (int cell = 0; cell < boardCells.length; cell++) {
            if ((boardCells[cell] & 0xff) != 0 && regionIds[cell] == 0) {
                minCol = 14;
                maxCol = 0;
                maxRow = 0;
                minRow = rowLimit;
                // Only regions for which markRegion returns 0 are lifted off the board into a
                // falling block.
                if (markRegion(cell, 15, 0, regionId) == 0) {
                    // The region is copied into a square buffer whose side is the larger of its
                    // width and height. Example: 3 columns by 2 rows gives size 3, and needed = 24
                    // + 3*3*4 = 60 ints. The first 24 ints are header.
                    int size = maxOf(maxCol - minCol + 1, maxRow - minRow + 1);
                    int anchor = maxRow * 14 + minCol;
                    int needed = 24 + size * size * 4;
                    if (liftedShape.length < needed) {
                        liftedShape = new int[needed];
                    } else {
                        clearArray(liftedShape);
                    }
                    liftedShape[0] |= 1;
                    liftedShape[1] = 0;
                    liftedShape[2] = 0;
                    liftedShape[3] = 0;
                    liftedShape[4] = 0;
                    liftedShape[5] = -1;
                    liftedShape[6] = -1;
                    liftedShape[7] = size;
                    int slot = 0;
                    // Move the region's cells from the board into a square shape buffer
                    for (int row = 0; row < size; row++) {
                        for (int col = 0; col < size; col++) {
                            int src;
                            // Rows above the top of the board give a negative index; the slot is
                            // still counted so the buffer keeps its row layout.
                            if ((src = (maxRow - row) * 14 + (minCol + col)) < 0) {
                                slot++;
                            } else {
                                // Each half of the cell moves only if it was tagged with this
                                // region, so a cell shared with another region keeps its other
                                // half.
                                if ((regionIds[src] & 0xffff) == regionId) {
                                    liftedShape[24 + slot] |= boardCells[src] & 0xff00f0;
                                    boardCells[src] &= ~0xfffff0;
                                }
                                if ((regionIds[src] & 0x7fff0000) == regionId << 16) {
                                    liftedShape[24 + slot] |= boardCells[src] & ~0xfffff0;
                                    boardCells[src] &= 0xff00f0;
                                }
                                slot++;
                            }
                        }

                    }

                    int firstColumn = findFirstColumn(liftedShape, 0, 0);
                    int leftPad = findLeftPad(liftedShape, 0, 0);
                    int topRow = findTopRow(liftedShape, 0, 0);
                    int bottomPad = findBottomPad(liftedShape, 0, 0);
                    int width = size - (firstColumn + leftPad);
                    int height;
                    // Negative extents mean nothing was copied, so the buffer is dropped instead
                    // of being turned into a block.
                    if ((height = size - (topRow + bottomPad)) < 0 || width < 0) {
                        clearArray(liftedShape);
                    } else {
                        liftedShape[8] = topRow;
                        liftedShape[9] = leftPad;
                        liftedShape[10] = height;
                        liftedShape[11] = width;
                        clearArray(liftedBlock);
                        liftedBlock[0] |= 9;
                        liftedBlock[1] = columnToPixel(anchor);
                        // 2304 = 9 * 256, one row in 8-bit fixed point, so the block's top sits
                        // size - 1 rows above the anchor row.
                        liftedBlock[2] = rowToPixel(anchor) - (size - 1) * 2304;
                        liftedBlock[3] = liftedBlock[2];
                        liftedBlock[6] = 786432;
                        // If the new block cannot settle at once it stays active and the scan
                        // stops here. Only one lifted block exists at a time; advanceBlock calls
                        // dropLooseRegions again once it lands.
                        if (!moveBlock(liftedBlock, 0, liftedShape, true)) {
                            return;
                        }
                        clearArray(liftedShape);
                        clearArray(liftedBlock);
                    }
                }
                regionId++;
            }
        }

    }

    // Marks the cells linked to index with regionId and tracks the region's bounds
    private int markRegion(int index, int fromDir, int carry, int regionId) {
        int count = 0;
        if (index < 0 || index >= boardCells.length) {
            return 1;
        }
        // Stops on a cell already tagged with this regionId in either half, so cycles do not loop
        // forever.
        if ((regionIds[index] & 0xffff) == regionId || (regionIds[index] & 0x7fff0000) == regionId << 16) {
            return 0;
        }
        if (boardCells[index] == 0) {
            return 0;
        }
        if (!isUnsupportedCell(index)) {
            count++;
        }
        int col = index % 14;
        int row = index / 14;
        if (col < minCol) {
            minCol = col;
        }
        if (col > maxCol) {
            maxCol = col;
        }
        if (row > maxRow) {
            maxRow = row;
        }
        if (row < minRow) {
            minRow = row;
        }
        // Full cells link in all four directions. The col checks keep left and right steps from
        // wrapping into the neighbouring row.
        if (isFullCell(boardCells[index])) {
            regionIds[index] = regionId << 16 | regionId;
            count += markRegion(index + 14, 1, carry, regionId);
            count += markRegion(index - 14, 2, carry, regionId);
            if (col > 0) {
                count += markRegion(index - 1, 4, carry, regionId);
            }
            if (col < 13) {
                count += markRegion(index + 1, 8, carry, regionId);
            }
        } else {
            // fromDir gives the direction of the step that reached this cell: 1 down, 2 up, 4
            // left, 8 right. Each corner kind links onward only for certain entry directions.
            int linkMask = (regionId << 16) + 0;
            if ((boardCells[index] & 0xf0) != 0) {
                // Swaps the two bytes at 0xff and 0xff0000 and the two nibbles of the low byte,
                // keeping 0xff00. The cell is stored swapped before tile is read.
                boardCells[index] = boardCells[index] & 0xff00 | boardCells[index] << 8 & ~0xffffff | boardCells[index] >> 8 & 0xff0000
                        | boardCells[index] >> 4 & 0xf | boardCells[index] << 4 & 0xf0;
            }
            int tile;
            if ((tile = boardCells[index]) == 0) {
                return count;
            }
            if (hasHalf(tile, 1)) {
                if ((fromDir & 8) == 8) {
                    regionIds[index] |= linkMask;
                    count += markRegion(index - 14, 2, carry, regionId);
                }
                if ((fromDir & 1) == 1) {
                    regionIds[index] |= linkMask;
                    if (col > 0) {
                        count += markRegion(index - 1, 4, carry, regionId);
                    }
                }
            } else if (hasHalf(tile, 2)) {
                if ((fromDir & 2) == 2) {
                    regionIds[index] |= linkMask;
                    if (col > 0) {
                        count += markRegion(index - 1, 4, carry, regionId);
                    }
                }
                if ((fromDir & 8) == 8) {
                    regionIds[index] |= linkMask;
                    count += markRegion(index + 14, 1, carry, regionId);
                }
            } else if (hasHalf(tile, 3)) {
                if ((fromDir & 2) == 2) {
                    regionIds[index] |= linkMask;
                    if (col < 13) {
                        count += markRegion(index + 1, 8, carry, regionId);
                    }
                }
                if ((fromDir & 4) == 4) {
                    regionIds[index] |= linkMask;
                    count += markRegion(index + 14, 1, carry, regionId);
                }
            } else if (hasHalf(tile, 4)) {
                if ((fromDir & 4) == 4) {
                    regionIds[index] |= linkMask;
                    count += markRegion(index - 14, 2, carry, regionId);
                }
                if ((fromDir & 1) == 1) {
                    regionIds[index] |= linkMask;
                    if (col < 13) {
                        count += markRegion(index + 1, 8, carry, regionId);
                    }
                }
            }
        }

        return count;
    }

    private static boolean isUnsupportedCell(int index) {
        // Cells in the top row are never treated as empty.
        if (index < 14) {
            return false;
        }
        if (!isPlatformCell(index) && !isPlatformCell(index - 14)) {
            return true;
        } else {
            return false;
        }
    }

    private static void stopWater() {
        if (water.length > 0) {
            water[3] = 0;
            water[0] &= ~4;
            // 4608 is two rows. Water this far above cameraY is lowered over 9 frames of 256, one
            // row.
            if (water[2] >= cameraY + 4608) {
                waterShiftSteps = -9;
            } else {
                waterShiftSteps = 0;
            }
        }
    }

    private void updateWater(long timeDelta) {
        if (water.length == 0) {
            return;
        }
        // water[4] is in 1/256 seconds, compared with milliseconds. Example: 512 gives 2000
        // ms.
        if (levelMillis > water[4] * 1000 >> 8) {
            water[0] |= 1;
        }
        water[0] &= ~0x10;
        if ((water[0] & 1) != 0 && water[3] > 0) {
            if ((water[0] & 4) != 0 && water[3] > 0) {
                if ((water[0] & 8) != 0) {
                    water[2] += 576;
                    if (water[2] > waterTarget) {
                        water[0] &= ~0x18;
                    } else {
                        water[0] |= 0x10;
                    }
                } else if (waterTarget > water[2] + 2304) {
                    water[0] |= 0x18;
                    playSound(1, 129);
                } else {
                    // Speed in water[3] times 9 gives fixed-point units per second, scaled
                    // by the frame's milliseconds.
                    waterTarget += water[3] * 9 * timeDelta / 1000L;
                }
            } else {
                water[2] += water[3] * 9 * timeDelta / 1000L;
                waterTarget = water[2];
                water[0] |= 0x18;
            }
        }
        // waterShiftSteps is spent 256 units per frame in either direction. 18 frames equal 4608, two rows.
        if (waterShiftSteps > 0) {
            water[2] += 256;
            waterShiftSteps--;
            water[0] |= 0x10;
            waterTarget = water[2];
        } else if (waterShiftSteps < 0) {
            water[2] -= 256;
            waterShiftSteps++;
            water[0] |= 0x10;
            waterTarget = water[2];
        }
    }

    private void updateFallingPiece(long keysHeld, long keysPressed) {
        updateMotion(keysHeld, keysPressed);
        spawnPiece();
        // The default block is discarded once it lands, and the board is rescanned.
        if ((currentPiece[0] & 1) != 0 && moveBlock(currentPiece, 0, pieceShapes, false)) {
            clearArray(currentPiece);
            dropLooseRegions();
        }
    }

    private boolean moveBlock(
                                  int block[], int off, int shape[], boolean silent)
    {
        boolean done = false;
        boolean dropping = (block[off + 0] & 8) != 0;
        int startY = block[off + 2];
        boolean unowned = specialShapeKind(block[off + 7], pieceShapes) == 0;
        if ((block[off + 0] & 0x10) != 0 && (block[off + 0] & 0x60) != 0) {
            int step;
            // Step is the remaining distance rounded down to whole units, kept between 256 and
            // 576. A dropping block always uses 1152.
            if ((step = absValue(block[off + 2] - block[off + 3]) & ~0xff) > 576) {
                step = 576;
            }
            if (step <= 0) {
                step = 256;
            }
            if (dropping) {
                step = 1152;
            }
            // With 0x400 set the block is not treated as having reached slideTargetX this frame. The
            // flag is cleared below, so it lasts one frame.
            boolean reached = (block[off + 0] & 0x400) == 0;
            if ((block[off + 0] & 0x40) != 0) {
                if (reached &= block[off + 1] + step > slideTargetX) {
                    step = slideTargetX - block[off + 1];
                }
                block[off + 1] += step;
            } else if ((block[off + 0] & 0x20) != 0) {
                if (reached &= block[off + 1] - step < slideTargetX) {
                    step = block[off + 1] - slideTargetX;
                }
                block[off + 1] -= step;
            }
            block[off + 2] -= step;
            block[off + 3] -= step;
            // Snaps once the sideways move ends on a whole 9-pixel column.
            if (reached || (block[off + 1] >> 8) == pixelToIndex(block[off + 1]) * 9) {
                snapToRow(block, off, block[off + 2]);
                block[off + 0] &= ~0x70;
            }
            block[off + 0] &= ~0x400;
        } else {
            if (dropping) {
                block[off + 2] -= 1152;
                block[off + 3] -= 1152;
            } else {
                applyFallStep(block, off);
                if (screenY(block[off + 2]) >= 44) {
                    levelState[0] |= 0x1000;
                }
            }
            // An unowned block left 4608 below the water ends the move and lowers the water two
            // rows through waterShiftSteps.
            if (unowned && block[off + 2] < water[2] - 4608) {
                waterShiftSteps -= 18;
                done = true;
            } else if (block[off + 2] < water[2] - 18432) {
                waterShiftSteps += 18;
                playSound(1, 129);
                done = true;
            } else {
                boolean bounded = checkBounds(block, off, true, shape);
                int hits;
                if (((hits = collectHits(block, off, true, shape, false)) & 0x200) != 0) {
                    block[off + 0] &= ~0x70;
                    snapUpToRow(block, off);
                    if (block[off + 2] > block[off + 3]) {
                        block[off + 3] = block[off + 2] + 128;
                    } else {
                        markSlideDirections(block, off, shape);
                        if ((block[off + 0] & 0x60) != 0) {
                            block[off + 0] |= 0x10;
                        } else if (canMoveTo(block, off, hits, shape)) {
                            if (attemptSlide(block, off, shape) != 0) {
                                done = true;
                            } else if (!bounded && !dropping) {
                                reboundPiece(block, off);
                            }
                            for (int e = 0; e < goalMarkers.length; e += 4) {
                                if (gamePhase == 128) {
                                    goalMarkers[e + 3] = 0;
                                }
                            }

                        } else if (!bounded && !dropping) {
                            reboundPiece(block, off);
                        }
                    }
                } else if ((hits & 0x100) != 0 || bounded) {
                    snapUpToRow(block, off);
                    if (block[off + 2] > block[off + 3]) {
                        block[off + 3] = block[off + 2] + 128;
                    } else if (!bounded && !dropping) {
                        reboundPiece(block, off);
                    }
                }
            }
        }
        // Barely moved this frame: the block has settled
        if (absValue(block[off + 2] - startY) < 9) {
            stillFrames++;
            if ((dropping && (block[off + 0] & 0x10) == 0 || !dropping && (block[off + 0] & 0x10) == 0 && stillFrames > 2)) {
                if (!silent) {
                    addScore(5);
                }
                if (unowned) {
                    if (block[off + 2] < water[2]) {
                        waterShiftSteps -= 18;
                    }
                    done = true;
                }
                if (!done) {
                    placePiece(block, off, shape);
                    done = true;

                    for (int ent = 0; ent < walkers.length; ent += 22) {
                        if ((walkers[ent + 0] & 1) == 0) {
                            continue;
                        }
                        int kind = ArrayUtil.getDefinitionId(walkers, ent);
                        // Entities within 16896 horizontally and 9216 vertically of the settled
                        // block get push flags, with the side chosen from their position relative
                        // to the block.
                        if (absValue(walkers[ent + 1] - block[off + 1]) < 16896 && absValue(walkers[ent + 2] - block[off + 2]) < 9216) {
                            if (kind == 0) {
                                if (walkers[ent + 1] < block[off + 1]) {
                                    walkers[ent + 0] &= ~0x1b000;
                                    walkers[ent + 0] |= 0x10000;
                                } else if (walkers[ent + 1] > block[off + 1]) {
                                    walkers[ent + 0] &= ~0x1b000;
                                    walkers[ent + 0] |= 0x8000;
                                }
                            } else if (kind == 28 || kind == 24 || kind == 22) {
                                if (block[off + 1] > walkers[ent + 1]) {
                                    walkers[ent + 0] |= 0x4000;
                                    walkers[ent + 0] |= 0x2000;
                                }
                            } else if ((kind == 29 || kind == 25 || kind == 23) && block[off + 1] < walkers[ent + 1]) {
                                walkers[ent + 0] |= 0x4000;
                                walkers[ent + 0] |= 0x1000;
                            }
                        }
                    }

                }
            }
        } else {
            stillFrames = 0;
        }
        return done;
    }



    /**
     * Moves the falling piece from the keys: left, right, a quarter turn and a faster fall.
     */
    private void updateMotion(long keysHeld, long keysPressed) {
    	if ((currentPiece[0] & 1) == 0)
    		return;
    	if ((keysHeld & 0x10010L) != 0L) {
    		leftRepeatDelay--;
    		// Positions are fixed point with 8 fraction bits, and one cell is 9 pixels, or 9 << 8
    		// = 2304 units; the target is the cell column one step to the left, snapped to the
    		// cell grid.
    		int targetX = pixelToIndex(currentPiece[1] - 2304) * 9 << 8;
			// Three probes, at the target column, one pixel left of the current X and one pixel
			// into the target, so a slope or a partial cell still counts as blocked.
			boolean blocked = (collidesAt(currentPiece, 0, targetX, currentPiece[2], pieceShapes, true));
    		blocked |= (collidesAt(currentPiece, 0, currentPiece[1] - 256,
    				currentPiece[2], pieceShapes, true));
    		blocked |= (collidesAt(currentPiece, 0, targetX + 256, currentPiece[2],
    				pieceShapes, true));
    		boolean blockedAtRow = true;
    		// When the piece straddles a row line (top above rowY, bottom below it), the move is
    		// also tried with the piece snapped up to rowY; the move goes ahead if either position
    		// is free.
    		int rowY = rowToPixelOffset(pixelToCell(currentPiece[3]));
    		if ((currentPiece[3] > rowY) && (currentPiece[2] < rowY)) {
    			blockedAtRow = (collidesAt(currentPiece, 0, targetX, rowY, pieceShapes, true));
    			blockedAtRow |= (collidesAt(currentPiece, 0, currentPiece[1] - 256,
    							rowY, pieceShapes, true));
    			blockedAtRow |= (collidesAt(currentPiece, 0, targetX + 256, rowY,
    							pieceShapes, true));
    		}
    		// leftRepeatDelay works as a repeat delay: the first press drops it below zero at once, and
    		// after a move it is set to 4, so holding the key moves again only every few ticks.
    		if ((!blocked || !blockedAtRow) && leftRepeatDelay < 0) {
    			currentPiece[1] = targetX;
    			if (!blockedAtRow) {
    				int shift = rowY - currentPiece[2];
    				currentPiece[2] += shift;
    				currentPiece[3] += shift;
    			}
    			leftRepeatDelay = 4;
    			rightRepeatDelay = 0;
    			// Clearing bits 0x70 drops the slide flags that markSlideDirections sets (1 << 5,
    			// 1 << 6), so sideways input cancels a pending slide.
    			currentPiece[0] &= ~0x70;
    		}
    	} else
    		leftRepeatDelay = 0;
    	if ((keysHeld & 0x20040L) != 0L) {
    		rightRepeatDelay--;
    		int targetX = pixelToIndex(currentPiece[1] + 2304) * 9 << 8;
    		boolean blocked = (collidesAt(currentPiece, 0, targetX, currentPiece[2], pieceShapes, true));
    		blocked |= (collidesAt(currentPiece, 0, currentPiece[1] + 256,
    				currentPiece[2], pieceShapes, true));
    		blocked |= (collidesAt(currentPiece, 0, targetX - 256, currentPiece[2],
    				pieceShapes, true));
    		boolean blockedAtRow = true;
    		int rowY = rowToPixelOffset(pixelToCell(currentPiece[3]));
    		if ((currentPiece[3] > rowY) && (currentPiece[2] < rowY)) {
    			blockedAtRow = (collidesAt(currentPiece, 0, targetX, rowY, pieceShapes, true));
    			blockedAtRow |= (collidesAt(currentPiece, 0, currentPiece[1] + 256,
    							rowY, pieceShapes, true));
    			blockedAtRow |= (collidesAt(currentPiece, 0, targetX - 256, rowY,
    							pieceShapes, true));
    		}
    		// Mirror of the left move; the left and right counters reset each other so a change of
    		// direction responds at once.
    		if ((!blocked || !blockedAtRow) && rightRepeatDelay < 0) {
    			currentPiece[1] = targetX;
    			if (!blockedAtRow) {
    				int shift = rowY - currentPiece[2];
    				currentPiece[2] += shift;
    				currentPiece[3] += shift;
    			}
    			rightRepeatDelay = 4;
    			leftRepeatDelay = 0;
    			currentPiece[0] &= ~0x70;
    		}
    	} else
    		rightRepeatDelay = 0;
    	if ((keysPressed & 0x140024L) != 0L && !isSliding(currentPiece, 0)
    			&& !isSpecialShape(currentPiece[7], pieceShapes)) {
			// The turn is tried on a 9-int scratch copy in turnedPiece and copied back only when it
			// fits, so a blocked turn leaves currentPiece as it was.
			System.arraycopy(currentPiece, 0, turnedPiece, 0, 9);
    		int oldRotation = turnedPiece[8];
    		// Rotation is always kept in 0..3.
    		turnedPiece[8] = ((turnedPiece[8] + 1) & 3);
    		int pivotX = pieceShapes[turnedPiece[7] + 5];
    		int pivotY = pieceShapes[turnedPiece[7] + 6];
    		// A pivot of -1 means the block turns about its own frame with no shift; otherwise the
    		// offset between the pivot before and after one more quarter turn is converted to
    		// fixed point, so the pivot stays on the same board cell.
    		if (pivotX != -1) {
    			int size = shapeSizeOf(turnedPiece, 0, pieceShapes);
    			// keep the pivot in place while the piece turns one step further
    			rotatePoint(pivotX, pivotY, oldRotation, size);
    			int fromX = rotatedPoint[0];
    			int fromY = rotatedPoint[1];
    			rotatePoint(fromX, fromY, 1, size);
    			int toX = rotatedPoint[0];
    			int toY = rotatedPoint[1];
    			int dx = ((fromX - toX) * 9) << 8;
    			// Y is negated because board Y grows in the opposite direction to the block's row
    			// index.
    			int dy = -(((fromY - toY) * 9) << 8);
    			turnedPiece[1] += dx;
    			turnedPiece[2] += dy;
    			turnedPiece[3] += dy;
    		}
    		boolean fits = true;
    		checkBounds(turnedPiece, 0, true, pieceShapes);
    		if (collidesAt(turnedPiece, 0, turnedPiece[1], turnedPiece[2],
    				pieceShapes, false)) {
    			fits = false;
    		}
    		if (fits) {
    			System.arraycopy(turnedPiece, 0, currentPiece, 0, 9);
    		}
			// Both delays and the slide flags are reset even when the turn fails.
			leftRepeatDelay = 0;
			rightRepeatDelay = 0;
			currentPiece[0] &= ~0x70;
    	}
    	// No falling while the piece is flagged, or when its bottom (index 3) is not below its top
    	// (index 2).
    	if ((isSliding(currentPiece, 0))
    			|| currentPiece[3] <= currentPiece[2])
    		return;
    	if ((keysHeld & 0x80100L) != 0L) {
    		if (softDropSteps < 4)
    			softDropSteps++;
    		currentPiece[3] += 1152
    				/ (4 - softDropSteps + 1);
    	} else
    		currentPiece[3] += elapsedMinutes * 28;
    	if ((keysHeld & 0x80100L) == 0L)
    		softDropSteps = 0;
    }


    /**
     * Turns the point (x, y) by the given number of quarter turns inside a square of the given size.
     * The result is stored in rotatedPoint.
     */
    private static int[] rotatePoint(int x, int y, int turns, int size) {
        int newX = 0;
        int newY = 0;
        for (int turn = 0; turn < turns; turn++) {
            int rotatedX = size - 1 - y;
            int rotatedY = x;
            newX = rotatedX;
            newY = rotatedY;
            x = newX;
            y = newY;
        }
        rotatedPoint[0] = x;
        rotatedPoint[1] = y;
        return rotatedPoint;
    }

    /**
     * Clears the marker byte (bits 8..15) of every cell and keeps the slope nibbles and the chain
     * bytes.
     */
    private static void clearCellFlags() {
    		for (int index = 0; index < (boardCells.length); index++)
    			(boardCells[index]) &= ~0xff00;
    	}


    /**
     * Puts the queued piece on the board and queues the following one.
     */
    private void spawnPiece() {
    		// A piece is spawned only when none is active, the game is running, and no flag in
    		// levelState or popups holds the spawn back.
    		if ((currentPiece[0] & 1) == 0 && !cameraMoving && !walkersEnding
    				&& (gamePhase != 32 || (popups[activePopup + 0] & 0x40000000) != 0)
    				&& (levelState[0] & 0x80) == 0) {
    			if (countShapes() == 0)
    				return;
    			// nextPiece holds the queued piece; if it is empty, a fresh piece is drawn
    			// straight into currentPiece.
    			if ((nextPiece[0] & 1) == 0)
    				queuePiece(currentPiece);
    			else
    				System.arraycopy(nextPiece, 0, currentPiece, 0, 9);
                		levelState[0] &= ~0x1000;
    			int size = shapeSizeOf(currentPiece, 0, pieceShapes);
    			currentPiece[2] = cameraY + 45056;
    			// The piece is centred on the 14-column board: (14 - size) / 2 columns, each 9 <<
    			// 8 wide.
    			currentPiece[1] = ((14 - size) >> 1) * 9 << 8;
    			currentPiece[3] = currentPiece[2];
    			clearCellFlags();
    			// If the new piece overlaps something as it spawns, bits 6 are set in levelState and
    			// the piece is cleared; this is the game-over path.
    			if (collidesAt(currentPiece, 0, currentPiece[1], currentPiece[2], pieceShapes, false)) {
						levelState[0] |= 6;
    				clearArray(currentPiece);
    				return;
    			}
    			// While pieceRepeats is positive, the queued piece is rebuilt with the same type and
    			// rotation rather than drawn anew.
    			if (pieceRepeats > 0) {
    				setupPiece(nextPiece, nextPiece[6] & 0xffff, nextPiece[8]);
    				pieceRepeats--;
    				return;
    			}
    			queuePiece(nextPiece);
    		}
    	}


    /**
     * Picks the next piece: first from a running script in pieceScripts, else weighted from pieceWeights,
     * else at random.
     */
    private void queuePiece(int[] piece) {
    		int pieceType = -1;
    		int rotation = 0;
    		if (pieceScripts != null && pieceScripts.length != 0) {
    			// Each script block starts with a flag word (bit 0 means active), then the step
    			// index and the step count, then (entry, rotation) pairs; only the first active
    			// block is used.
    			for (int scriptPos = 0; scriptPos < pieceScripts.length;
    					scriptPos += recordLength(131072, pieceScripts, scriptPos)) {
    				if ((pieceScripts[0 + scriptPos] & 1) != 0) {
    					int step = pieceScripts[1 + scriptPos];
    					int steps = pieceScripts[2 + scriptPos];
    					if (step < steps) {
    						int entry = pieceScripts[3 + scriptPos + (step << 1)];
    						rotation = pieceScripts[(3 + scriptPos + (step << 1) + 1)];
    						pieceType = entry & 0xffff;
    						pieceScripts[1 + scriptPos]++;
    						// When the script has run to its end it is switched off and rewound.
    						if (pieceScripts[1 + scriptPos] >= steps) {
    							pieceScripts[0 + scriptPos] &= ~1;
    							pieceScripts[1 + scriptPos] = 0;
    						}
    					}
    					break;
    				}
    			}
    		}
    		if (pieceType == -1) {
    			if (pieceWeights != null && pieceWeights.length != 0) {
    				int roll = GameMidlet.nextRandom(100);
    				int count = pieceWeights[1];
    				int chosen = 0;
    				int weightSum = 0;
    				for (int index = 0; index < count; index++) {
    					int weight = (pieceWeights[2 + (index << 1) + 1]);
    					// Weights are percentages taken in pieceWeights order; the ranges share their
    					// end points, so a roll on a border goes to the earlier entry, and a roll
    					// past every range falls back to entry 0.
    					if (roll >= weightSum && roll <= weightSum + weight) {
    						chosen = index;
    						break;
    					}
    					weightSum += weight;
    				}
    				int entry = (pieceWeights[2 + (chosen << 1)]);
    				pieceType = entry & 0xffff;
    			} else {
    				pieceType = GameMidlet.nextRandom(countShapes());
    			}
    			// Pieces from the weighted list or from pure chance take a random rotation;
    			// scripted pieces keep the one in their script.
    			rotation = GameMidlet.nextRandom(4);
    		}
    		setupPiece(piece, pieceType, rotation);
    	}


    	private void setupPiece(int[] piece, int pieceType, int rotation) {
    		int blockOffset = (shapeOffsets[pieceType]);
    		clearArray(piece);
    		(piece[0]) |= 1;
    		(piece[6]) = 786432 + pieceType;
    		(piece[7]) = blockOffset;
    		// Blocks for which isSpecialShape is true keep rotation 0.
    		if (!isSpecialShape(blockOffset, pieceShapes))
    			piece[8] = rotation;
    	}


    private static boolean isSpecialShape(int offset, int[] blocks) {
    	// A top byte of 0xff in word 3 marks a block with no such kind, so isSpecialShape is false.
    	if ((blocks[offset + 3] & 0xff000000) != 0xff000000) {
    		return true;
    	} else {
    		return false;
    	}
    }

    private static int specialShapeKind(int offset, int[] blocks) {
    	// The top nibble of word 3 holds the kind plus 1; the arithmetic shift is masked, so 0xf
    	// gives 14.
    	return (blocks[offset + 3] >> 28 & 0xf) - 1;
    }

    /**
     * Counts the block definitions stored one after another in pieceShapes.
     */
    private static int countShapes() {
    	int count = 0;
    	int offset = 0;
    	while (offset < pieceShapes.length) {
    		int size = pieceShapes[offset + 7];
    		// Each definition is 24 header ints followed by size*size cells of 4 ints; word 7
    		// holds the size. A malformed size makes the walk overrun the array.
    		offset += 24 + size * size * 4;
    		count++;
    	}
    	return count;
    }

    /**
     * Returns where the block definition with the given index starts in pieceShapes.
     */
    private static int shapeOffset(int index) {
    	int offset = 0;
    	for (int current = 0; current < index; current++) {
    		int size = pieceShapes[offset + 7];
    		offset += 24 + size * size * 4;
    	}
    	return offset;
    }


    private static void snapToRow(int[] piece, int offset, int y) {
		int rowY = 0;
    	if (y < 0) {
    		// Rounds toward the row above for negative Y: shifting by one row first makes the
    		// division truncate the right way, then the extra row is taken off again.
    		int cells = ((y + 2304) >> 8);
    		cells = cells / 9 * 9;
    		rowY = (cells * 256);
    		rowY = rowY - 2304;
    	} else {
    		rowY = ((y >> 8));
    		rowY = rowY / 9 * 9;
    		rowY <<= 8;
    	}
    		int shift = rowY - piece[2 + offset];
	piece[2 + offset] += shift;
	piece[3 + offset] += shift;
    }


    private static void snapUpToRow(int[] piece, int offset) {
		// Aligns the top with a row boundary; when the piece is in range, it moves down one more
		// row.
		int shift = (piece[2 + offset] / 9 >> 8) * 2304 - piece[2 + offset];
		if (piece[2 + offset] <= piece[3 + offset]
				&& (piece[2 + offset] > 0 || piece[2 + offset] <= -9))
			shift += 2304;
		piece[2 + offset] += shift;
	piece[3 + offset] += shift;
    }


    /**
     * Sets the slide flags on a piece when the diagonal cell beside it is free and the
     * touching slopes fit together.
     */
	private void markSlideDirections(int[] piece, int offset, int[] blocks) {
		int size = shapeSizeOf(piece, offset, blocks);
		// baseCell is the board index of the bottom row of the piece's square; the board is 14
		// cells wide.
		int baseCell = cellIndexOf(piece, offset) + (size - 1) * 14;
		boolean leftFree = true;
		boolean rightFree = true;
		boolean slideRight = false;
		boolean slideLeft = false;
		// A slide to the right needs both the full diagonal step and the half step to be free.
		if (collidesAt(piece, offset, piece[1 + offset] + 2304, piece[2 + offset]
				- 2304, blocks, true)
				|| collidesAt(piece, offset, piece[1 + offset] + 1152,
						piece[2 + offset] - 1152, blocks, true)) {
			rightFree = false;
		}
		if (rightFree) {
			slideRight = true;
			for (int row = size - 1; row >= 0; row--) {
				for (int col = 0; col < size; col++) {
					int cell = baseCell - row * 14 + col;
					int pieceCell = col + row * size;
					if (pieceCell >= 0 && cell >= 0) {
						int pieceValue = (lookupCell(piece, offset, pieceCell, blocks));
						if (pieceValue != 0) {
							int boardLow = (boardCells[cell] & 0xf);
							int boardHigh = (boardCells[cell] >> 4 & 0xf);
							int pieceLow = pieceValue & 0xf;
							int pieceHigh = (pieceValue >> 4 & 0xf);
							if ((boardLow != 0 || boardHigh != 0)
									&& (pieceLow != 0 || pieceHigh != 0)) {
								// Board slope 4 against piece slope 2, in either nibble, locks the
								// piece against sliding right.
								if ((boardLow == 4 && boardHigh == 0 && pieceLow == 2
										&& pieceHigh == 0)
										|| (boardLow == 4 && boardHigh == 0
												&& pieceLow == 0 && pieceHigh == 2)
										|| (boardLow == 0 && boardHigh == 4
												&& pieceLow == 2 && pieceHigh == 0)
										|| (boardLow == 0 && boardHigh == 4
												&& pieceLow == 0 && pieceHigh == 2)) {
									slideRight = false;
									break;
								}
							}
						}
					}
				}
			}
		}
		if (collidesAt(piece, offset, piece[1 + offset] - 2304, piece[2 + offset]
				- 2304, blocks, true)
				|| collidesAt(piece, offset, piece[1 + offset] - 1152,
						piece[2 + offset] - 1152, blocks, true)) {
			leftFree = false;
		}
		if (leftFree) {
			slideLeft = true;
			for (int row = size - 1; row >= 0; row--) {
				for (int col = 0; col < size; col++) {
					int cell = baseCell - row * 14 + col;
					int pieceCell = row * size + col;
					if (pieceCell >= 0 && cell >= 0) {
						int pieceValue = lookupCell(piece, offset, pieceCell, blocks);
						if (pieceValue != 0) {
							int boardLow = boardCells[cell] & 0xf;
							int boardHigh = boardCells[cell] >> 4 & 0xf;
							int pieceLow = pieceValue & 0xf;
							int pieceHigh = pieceValue >> 4 & 0xf;
							if ((boardLow != 0 || boardHigh != 0)
									&& (pieceLow != 0 || pieceHigh != 0)) {
								// Board slope 1 against piece slope 3 locks the piece against
								// sliding left.
								if ((boardLow == 1 && boardHigh == 0 && pieceLow == 3
										&& pieceHigh == 0)
										|| (boardLow == 1 && boardHigh == 0
												&& pieceLow == 0 && pieceHigh == 3)
										|| (boardLow == 0 && boardHigh == 1
												&& pieceLow == 3 && pieceHigh == 0)
										|| (boardLow == 0 && boardHigh == 1
												&& pieceLow == 0 && pieceHigh == 3)) {
									slideLeft = false;
									break;
								}
							}
						}
					}
				}
			}
		}
		int flags = 0;
		if (slideLeft) {
		    flags = (1 << 5 | 1 << 10);
			slideTargetX = (piece[1 + offset] - 2304);
		}
		// When both sides are free, right wins, since its flags and slideTargetX are written last.
		if (slideRight) {
		    flags = (1 << 6 | 1 << 10);
			slideTargetX = (piece[1 + offset] + 2304);
		}
		piece[0 + offset] |= flags;
	}

    private boolean canMoveTo(int[] piece, int offset, int state, int[] blocks) {
		if ((state & 0x100) != 0)
			return false;
    	if (overlapsOccupied(piece, offset, blocks))
    		return false;
 		return true;
	}


	private boolean overlapsOccupied(int[] piece, int offset, int[] blocks) {
		int size = shapeSizeOf(piece, offset, blocks);
		int baseCell = cellIndexOf(piece, offset) + (size - 1) * 14;
		boolean matched = false;
		for (int row = size - 1; row >= 0; row--) {
			for (int col = 0; col < size; col++) {
				int cell = baseCell - row * 14 + col;
				int pieceCell = col + row * size;
				if (pieceCell >= 0 && cell >= 0) {
					int pieceValue = (lookupCell(piece, offset, pieceCell, blocks));
					// Only the last overlapping cell decides the result, because later cells
					// overwrite matched.
					if ((boardCells[cell] & 0xff) != 0
							&& (pieceValue & 0xff) != 0)
						matched = (inRange(boardCells[cell], pieceValue));
				}
			}
		}
		return matched;
	}


	/**
	 * Tells whether two slope values face each other (1 with 3, 2 with 4, in either nibble).
	 */
	private static boolean inRange(int boardValue, int pieceValue) {
		boolean bool = false;
		int boardLow = boardValue & 0xf;
		int boardHigh = boardValue >> 4 & 0xf;
		int pieceLow = pieceValue & 0xf;
		int pieceHigh = pieceValue >> 4 & 0xf;
		if ((boardLow == 1 && boardHigh == 0 && pieceLow == 3 && pieceHigh == 0)
				|| (boardLow == 1 && boardHigh == 0 && pieceLow == 0 && pieceHigh == 3)
				|| (boardLow == 0 && boardHigh == 1 && pieceLow == 3 && pieceHigh == 0)
				|| (boardLow == 0 && boardHigh == 1 && pieceLow == 0 && pieceHigh == 3))
			return true;
		if ((boardLow == 2 && boardHigh == 0 && pieceLow == 4 && pieceHigh == 0)
				|| (boardLow == 2 && boardHigh == 0 && pieceLow == 0 && pieceHigh == 4)
				|| (boardLow == 0 && boardHigh == 2 && pieceLow == 4 && pieceHigh == 0)
				|| (boardLow == 0 && boardHigh == 2 && pieceLow == 0 && pieceHigh == 4))
			return true;
		if ((boardLow == 3 && boardHigh == 0 && pieceLow == 1 && pieceHigh == 0)
				|| (boardLow == 3 && boardHigh == 0 && pieceLow == 0 && pieceHigh == 1)
				|| (boardLow == 0 && boardHigh == 3 && pieceLow == 1 && pieceHigh == 0)
				|| (boardLow == 0 && boardHigh == 3 && pieceLow == 0 && pieceHigh == 1))
			return true;
		if ((boardLow == 4 && boardHigh == 0 && pieceLow == 2 && pieceHigh == 0)
				|| (boardLow == 4 && boardHigh == 0 && pieceLow == 0 && pieceHigh == 2)
				|| (boardLow == 0 && boardHigh == 4 && pieceLow == 2 && pieceHigh == 0)
				|| (boardLow == 0 && boardHigh == 4 && pieceLow == 0 && pieceHigh == 2))
			return true;
		return bool;
	}


	/**
	 * Looks for a marked cell around the piece and, unless a neighbour blocks it, clears the chain
	 * starting there.
	 */
	private int attemptSlide(int[] piece, int offset, int[] blocks) {
		int slideCell = -1;
		int chainValue = -1;
		int size = shapeSizeOf(piece, offset, blocks);
		int baseCell = cellIndexOf(piece, offset) + (size - 1) * 14;
		search:
		for (int row = size; row >= -1; row--) {
			for (int col = -1; col <= size; col++) {
				int cell = baseCell - row * 14 + col;
				if (cell >= 0 && cell < boardCells.length && (boardCells[cell] & 0x200) != 0) {
					slideCell = cell;
					break search;
				}
			}
		}
		if (slideCell == -1)
			return 0;
		int result = 0xff000000;
		if (!isPlatformCell(slideCell)) {
			// Turns the board cell back into a column and a cell index within the piece.
			int pieceCol = -(baseCell % 14 - (slideCell + 14) % 14);
			int pieceCell = pieceCol + (baseCell / 14 - (slideCell + 14) / 14) * size;
			int pieceValue = lookupCell(piece, offset, pieceCell, blocks);
			int column = slideCell % 14;
			if ((boardCells[slideCell] & 0xf) != 2 && (boardCells[slideCell] & 0xf) != 3) {
				if ((boardCells[slideCell] & 0xf0) != 32 && (boardCells[slideCell] & 0xf0) != 48) {
					if ((pieceValue & 0xff) != 2 && (pieceValue & 0xff) != 32
							&& (pieceValue & 0xff) != 3 && (pieceValue & 0xff) != 48) {
						if (((boardCells[slideCell] & 0xf) == 1 || (boardCells[slideCell] & 0xf0) == 16)
								&& slideCell > 0
								&& column > 0
								&& ((boardCells[slideCell - 1] & 0xf) == 3
										|| (boardCells[slideCell - 1] & 0xf0) == 48
										|| (boardCells[slideCell - 1] & 0xf) == 2
										|| (boardCells[slideCell - 1] & 0xf0) == 32 || isPlatformCell(slideCell - 1))) {
							// A facing slope next to the cell stops the chain; the marker is
							// cleared and nothing is scored.
							boardCells[slideCell] &= ~0xff00;
							return 0;
						}
						if (((boardCells[slideCell] & 0xf) == 4 || (boardCells[slideCell] & 0xf0) == 64)
								&& slideCell > 0
								&& column < 13
								&& ((boardCells[slideCell + 1] & 0xf) == 3
										|| (boardCells[slideCell + 1] & 0xf0) == 48
										|| (boardCells[slideCell + 1] & 0xf) == 2
										|| (boardCells[slideCell + 1] & 0xf0) == 32 || isPlatformCell(slideCell + 1))) {
							boardCells[slideCell] &= ~0xff00;
							return 0;
						}
						if ((boardCells[slideCell] & 0xf) != 1 && (boardCells[slideCell] & 0xf) != 4) {
							if ((boardCells[slideCell] & 0xf0) == 16 || (boardCells[slideCell] & 0xf0) == 64)
								chainValue = (boardCells[slideCell] >> 16 & 0xff);
						} else {
							// The chain value sits in bits 24..31 for a slope in the low nibble
							// and in bits 16..23 for one in the high nibble.
							chainValue = (boardCells[slideCell] >> 24 & 0xff);
						}
					} else if ((boardCells[slideCell] & 0xf) != 0) {
						chainValue = (boardCells[slideCell] >> 24 & 0xff);
					} else {
						chainValue = (boardCells[slideCell] >> 16 & 0xff);
					}
				} else {
					if (pieceCol > 0 && ((pieceValue & 0xff) == 2 || (pieceValue & 0xff) == 32)) {
						int leftValue = lookupCell(piece, offset, pieceCell - 1, blocks);
						if (slideCell > 0
								&& column < 14
								&& ((leftValue & 0xf) == 4 || (leftValue & 0xf0) == 64
										|| (leftValue & 0xf0) == 16 || (leftValue & 0xf) == 1)) {
							boardCells[slideCell] &= ~0xff00;
							return 0;
						}
					} else if (pieceCol < size - 1
							&& ((pieceValue & 0xff) == 3 || (pieceValue & 0xff) == 48)) {
						int rightValue = lookupCell(piece, offset, pieceCell + 1, blocks);
						if (slideCell > 0
								&& column > 0
								&& ((rightValue & 0xf) == 1 || (rightValue & 0xf0) == 16
										|| (rightValue & 0xf0) == 64 || (rightValue & 0xf) == 4)) {
							boardCells[slideCell] &= ~0xff00;
							return 0;
						}
					}
					chainValue = (boardCells[slideCell] >> 16 & 0xff);
				}
			} else {
				if (pieceCol > 0 && ((pieceValue & 0xff) == 2 || (pieceValue & 0xff) == 32)) {
					int leftValue = lookupCell(piece, offset, pieceCell - 1, blocks);
					if (slideCell > 0
							&& column < 14
							&& ((leftValue & 0xf) == 4 || (leftValue & 0xf0) == 64
									|| (leftValue & 0xf0) == 16 || (leftValue & 0xf) == 1)) {
						boardCells[slideCell] &= ~0xff00;
						return 0;
					}
				} else if (pieceCol < size - 1
						&& ((pieceValue & 0xff) == 3 || (pieceValue & 0xff) == 48)) {
					int rightValue = lookupCell(piece, offset, pieceCell + 1, blocks);
					if (slideCell > 0
							&& column > 0
							&& ((rightValue & 0xf) == 1 || (rightValue & 0xf0) == 16
									|| (rightValue & 0xf0) == 64 || (rightValue & 0xf) == 4)) {
						boardCells[slideCell] &= ~0xff00;
						return 0;
					}
				}
				chainValue = (boardCells[slideCell] >> 24 & 0xff);
			}
			addScore(clearChain(slideCell, chainValue, 15));
		}
		return result;
	}

    /**
     * Flood-clears connected cells whose owner byte equals v on a 14-column board and returns the
     * score. dir is the bit for the side the flood came from (1 from above, 2 from below, 4 from
     * the right, 8 from the left), and it decides which exits a half-tile may pass on to.
     */
    private int clearChain(int idx, int v, int dir) {
      int n = 0;
      if (idx < 0 || idx >= boardCells.length) {
          return 0;
      }
      // Column-edge flags keep the left and right steps from wrapping onto the next or previous
      // row.
      boolean atCol0 = idx % 14 == 0;
      boolean atCol13 = (idx + 1) % 14 == 0;

      if (isMatchingTile(boardCells[idx])) {
          if (((boardCells[idx] >> 24) & 0xFF) == v) {
              boardCells[idx] = 0;
              // A fully matching tile is worth 10 and spreads the flood to all four neighbours;
              // zeroing the cell first stops the recursion from coming back into it.
              n = 10 + clearChain(idx + 14, v, 1);
              n += clearChain(idx - 14, v, 2);
              if (!atCol0) {
                  n += clearChain(idx - 1, v, 4);
              }
              if (!atCol13) {
                  n += clearChain(idx + 1, v, 8);
              }
          }
      } else if (((boardCells[idx] & 0xF) != 0 && ((boardCells[idx] >> 24) & 0xFF) == v) || ((boardCells[idx] & 0xF0) != 0 && ((boardCells[idx] >> 16) & 0xFF) == v)) {
          // Swap the two halves of the cell so the matching half sits in the low nibble
          if (((boardCells[idx] >> 16) & 0xFF) == v && (boardCells[idx] & 0xF0) != 0) {
              // Both 8-bit owner bytes (bits 24-31 and 16-23) and both 4-bit shape nibbles are
              // exchanged together, so each half keeps its owner while bits 8-15 stay put.
              boardCells[idx] = (boardCells[idx] & 0xFF00) | ((boardCells[idx] << 8) & 0xFF000000) | ((boardCells[idx] >> 8) & 0xFF0000) | ((boardCells[idx] >> 4) & 0xF) | ((boardCells[idx] << 4) & 0xF0);
          }
          if (((boardCells[idx] >> 24) & 0xFF) == v) {
              // A matching half-tile is worth 5. Masking with 0xFF00F0 keeps only the other half
              // and bits 8-15, so the cleared half cannot match a second time.
              n = 5;
              if ((boardCells[idx] & 0xF) == 1) {
                  if ((dir & 8) == 8) {
                      boardCells[idx] &= 0xFF00F0;
                      n += clearChain(idx - 14, v, 2);
                  }
                  if ((dir & 1) == 1) {
                      boardCells[idx] &= 0xFF00F0;
                      if (!atCol0) {
                          n += clearChain(idx - 1, v, 4);
                      }
                  }
              } else if ((boardCells[idx] & 0xF) == 2) {
                  if ((dir & 2) == 2) {
                      boardCells[idx] &= 0xFF00F0;
                      if (!atCol0) {
                          // Here n is set to 5 plus the branch rather than added to, so any score
                          // already counted for this cell is replaced.
                          n = 5 + clearChain(idx - 1, v, 4);
                      }
                  }
                  if ((dir & 8) == 8) {
                      boardCells[idx] &= 0xFF00F0;
                      n += clearChain(idx + 14, v, 1);
                  }
              } else if ((boardCells[idx] & 0xF) == 3) {
                  if ((dir & 2) == 2) {
                      boardCells[idx] &= 0xFF00F0;
                      if (!atCol13) {
                          n = 5 + clearChain(idx + 1, v, 8);
                      }
                  }
                  if ((dir & 4) == 4) {
                      boardCells[idx] &= 0xFF00F0;
                      n += clearChain(idx + 14, v, 1);
                  }
              } else if ((boardCells[idx] & 0xF) == 4) {
                  if ((dir & 4) == 4) {
                      boardCells[idx] &= 0xFF00F0;
                      n = 5 + clearChain(idx - 14, v, 2);
                  }
                  if ((dir & 1) == 1) {
                      boardCells[idx] &= 0xFF00F0;
                      if (!atCol13) {
                          n += clearChain(idx + 1, v, 8);
                      }
                  }
              }
          }
      }

      return n;
    }

    private static boolean hasHalf(int t, int c) {
      // A half kind can match in either nibble of the low byte; for example c = 3 matches a low byte
      // of 0x03 or 0x30.
      if ((t & 0xFF) == c || (t & 0xFF) == (c << 4)) {
        return true;
      }
      return false;
    }

    private boolean isMatchingTile(int t) {
      // Only full cells whose two owner bytes are equal count as one whole tile.
      if (((t >> 24) & 0xFF) == ((t >> 16) & 0xFF) && isFullCell(t)) {
        return true;
      }
      return false;
    }

    private static void applyFallStep(int[] piece, int offset) {
        int i1 = piece[offset + 3];
        piece[offset + 3] = piece[offset + 2];
        // Integration step: the new value is about 180/256 (0.70) of the difference from the
        // previous value, minus 54. The increment is never below -2303, one less than a 2304 cell.
        int i2 = (180 * (piece[offset + 2] - i1) >> 8) - 54;
        piece[offset + 2] += maxOf(i2, -2303);
    }

    private static void reboundPiece(int[] piece, int offset) {
        int i1;
        if ((i1 = piece[offset + 2] - piece[offset + 3]) < 0) {
          // Only a negative difference is carried over, scaled by 340/256 (about 1.33); a positive
          // one leaves the stored value as it was.
          i1 = i1 * 340 >> 8;
        } else {
          i1 = 0;
        }
        piece[offset + 3] = piece[offset + 3] + i1;
        softDropSteps = 0;
    }

    /**
     * Moves the record to (k, l) only for the test and puts x, y and the previous y back before
     * returning, so the record is left unchanged.
     */
    private boolean collidesAt(int[] ai, int j, int k, int l, int[] shapeData, boolean flag)  
    { 
        int k1 = ai[j + 1];
        int l1 = ai[j + 2];
        int i2 = ai[j + 3];
        ai[j + 1] = k;
        ai[j + 2] = l;
        // The previous y is set to l as well, so the test treats the trial position as having no
        // vertical motion.
        ai[j + 3] = l;
        boolean flag1 = checkBounds(ai, j, false, shapeData);
        int j2 = collectHits(ai, j, false, shapeData, flag);
        ai[j + 1] = k1;
        ai[j + 2] = l1;
        ai[j + 3] = i2;
        boolean flag2;
        return (flag2 = flag1 | j2 != 0);
   
    }

    private boolean checkBounds(int[] obj, int i, boolean flag, int[] shapeData) {
       boolean flag1 = false;
       // Positions are fixed-point with 0x900 (2304) units per cell. The right limit 0x7e00 is
       // 32256, which is 14 cells.
       int left = obj[i + 1] + getFrameX(obj, i, shapeData)*0x900;
       int width = getFrameWidth(obj, i, shapeData)*0x900;
       int j = 0 - left;
       if (0 < j)  {
            if (flag)
                obj[i + 1] += j;
            flag1 = true;
       } else  {
       j = ((left + width) - 0x7e00);
       if (0 < j)  {
            if (flag)
                obj[i + 1] -= j;
            flag1 = true;
            }
       }
       return flag1;
    }

    private int collectHits(int[] obj, int j, boolean flag, int[] shapeData, boolean flag1)
   {
       int k = 0;
       int f = getFrameHeight(obj, j, shapeData);
       int w = getFrameWidth(obj, j, shapeData);
       int s = shapeSizeOf(obj, j, shapeData);
       int fx = getFrameX(obj, j, shapeData);
       int fy = getFrameY(obj, j, shapeData);
       int ni = fx + s * (-1 + (s - fy));
       // Rows step by 9 << 8 = 2304 units, the same size as one board cell.
       int yi = obj[j + 2] + (((fy * 9) << 8));
       for (int fyi = 0; fyi < f; fyi++) {
            int xi = obj[j + 1] + (fx * 9 << 8);
            int y = yi;
            // Without flag1 the row is moved to 128 above the next cell boundary
            if (!flag1) {
                // Snaps y down to the start of its cell row, then moves it to 2304 - 128 below
                // that, which is 128 units above the next row boundary.
                y = yi + ((yi / 9 >> 8) * 2304 - yi) + 2304 - 128;
            }
            for (int fxi = 0; fxi < w; fxi++) {
                 k |= hitTestCell(lookupCell(obj, j, ni, shapeData), xi, y, flag);
                 ni++;
                 xi += 2304;
            }

            // Moves ni back to the first column of the next shape row; this assumes ni advanced by
            // w in the inner loop.
            ni -= s + w;
            yi += 2304;
       }

       return k;
   
    }

    private int lookupCell(int[] obj, int j, int idx, int[] shapeData)
    {
      int plusOne = obj[j + 7];
      int plusTwo = obj[j + 8];
      int lookupVal = shapeSizeOf(obj, j, shapeData);
      // Shape grids start 24 entries after the record's table offset. Frame k takes lookupVal
      // squared entries, so frame 2 of a 3x3 shape starts at offset + 24 + 18.
      return shapeData[plusOne + 24 + plusTwo * lookupVal * lookupVal + idx];
    }

    // Tests one shape cell against every board cell it overlaps (one to four)
    private int hitTestCell(int val, int x, int y, boolean flag) {
      int l2 = 0;
      int idx = cellIndex(y, x);
      // A coordinate that is not aligned to a cell spans two rows or two columns, so up to 2x2
      // board cells are tested.
      int i1 = y == rowToPixel(idx) ? 0 : 1;
      int l1 = x == columnToPixel(idx) ? 0 : 1;
      int k2 = idx;
      for (int row = 0; row < 1 + i1; row++) {
            for (int col = 0; col < 1 + l1; col++) {
                if ((val & 0xFF) != 0 && k2 < boardCells.length) {
                    int j3 = 0;
                    int v = val;
                    // Indices -14 to -1 are the hidden row above the board. They are tested as
                    // solid 0x31 tiles one row lower, and any hit is stored in the visible row
                    // below.
                    if (k2 < 0 && k2 >= -14) {
                        j3 = checkOverlap(v, x, y + 0x900, 0x31, columnToPixel(k2), rowToPixel(k2 + 14));
                        l2 |= j3;
                        if (flag) {
                            boardCells[k2 + 14] |= j3;
                        }
                    } else if (k2 >= 0) {
                        int k4 = columnToPixel(k2);
                        int l4 = rowToPixel(k2);
                        // A cell inside an active zone blocks like a solid 0x31 tile even if it is
                        // empty.
                        if (isPlatformCell(k2)) {
                            j3 = checkOverlap(v, x, y, 0x31, k4, l4);
                            l2 |= j3;
                        } else if ((boardCells[k2] & 0xFF) != 0) {
                            j3 = checkOverlap(v, x, y, boardCells[k2], k4, l4);
                            l2 |= j3;
                        }
                        if (flag) {
                            boardCells[k2] |= j3;
                        }
                    }
                }
                k2++;
            }
            // Moves k2 to the first column of the next row. It advanced 1 + l1 times, so adding 13
            // - l1 gives a step of 14.
            k2 += 13 - l1;
        }
        return l2;
    }

    public static boolean isPlatformCell(int i) {
      for (int j = 0; j < platforms.length;) {
        if ((platforms[j + 0] & 1) != 0) {
          // Zone records are 8 ints long. The start cell is column field + (row field - 1) * 14,
          // and the zone covers field 5 cells in a row.
          int k = platforms[j + 3] + platforms[j + 4] * 14 - 14;
          int l = platforms[j + 5];
          if (i >= k && i < k + l) {
            return true;
          }
        }
        j += 8;
      }
      return false;
    }

    private static boolean takePlatformCell(int cell) {
      boolean flag = false;
      for (int j = 0; j < platforms.length;) {
        // Only active zones (bit 1) without bit 8 are consumed, and consuming one clears its
        // active bit.
        if ((platforms[j + 0] & 1) != 0 && (platforms[j + 0] & 8) == 0) {
          int k = platforms[j + 3] + platforms[j + 4] * 14 - 14;
          int l = platforms[j + 5];
          if (cell >= k && cell < k + l) {
            platforms[j + 0] &= -2;
            return true;
          }
        }
        j += 8;
      }
      return flag;
    }

    private int checkOverlap(int i, int j, int k, int l, int i1, int j9) {
      int k9 = 0;
      int l9 = j9;
      int i11 = i1;
      int k1 = j - i11;
      // Horizontal overlap uses 2432, which is 128 more than the 2304 cell, so cells touching side
      // by side still register. Vertical overlap uses exactly 2304.
      int l1 = 2432 - absValue(k1);
      if (0 < l1) {
        int j11 = k - l9;
        int k11 = 2304 - absValue(j11);
        if (0 < k11) {
          // Keep only the axis with the smaller penetration
          if (l1 < k11) {
            l1 = k1 < 0 ? -l1 : l1;
            k11 = 0;
          } else {
            k11 = j11 < 0 ? -k11 : k11;
            l1 = 0;
          }
          
          // The result is 256 or 512 when the tiles collide and 0 when they don't. Two special
          // tiles always collide with 256.
          if (isFullCell(i) && isFullCell(l)) {
            k9 = 256;
          } else if (isFullCell(i)) {
            k9 = hitTestBoardSlope(l1, k11, l, i11, l9, j, k);
          } else if (isFullCell(l)) {
              k9 = hitTestPieceSlope(l1, k11, i, j, k, i11, l9);
          } else {
              k9 = hitTestTwoSlopes(l1, k11, i, j, k, l, i11, l9);
          }
        }
     }
     return k9;
    }

    static boolean isFullCell(int cell) {
      if ((cell & 0xff) != 0x13 && (cell & 0xff) != 0x31 && (cell & 0xff) != 0x24 && (cell & 0xff) != 0x42) {
        return false;
      }
      return true;
    }

    private static int hitTestBoardSlope(int i, int j, int k, int l, int i1, int j1, int k1) {
      int i9 = (k >> 4) & 0xf;
      if (i9 != 0) {
          k = (k >> 4) & 0xf;
      } else {
          k = k & 0xf;
      }
      // slopeNormals holds (x, y) pairs for each slope type 1 and up. A type of 0 gives index -2 and
      // throws. The high nibble is used when it is set.
      int l9 = slopeNormals[(k - 1) * 2];
      int j2 = slopeNormals[(k - 1) * 2 + 1];
      int k9 = l9 * 0xb6;
      int l2 = j2 * 0xb6;
      // A negative projection onto the scaled slope normal means the point is behind the slope.
      // Comparing the squared penetration with the squared push then chooses 256 or 512.
      if ((k = fixedMultiply((j1 - (l9 * 0x480 + l)), k9) + fixedMultiply((k1 - (j2 * 0x480 + i1)), l2)) < 0) {
        k9 = -fixedMultiply(k9, -k);
        l2 = -fixedMultiply(l2, -k);
        k = fixedMultiply(k9, k9) + fixedMultiply(l2, l2);
        if ((i1 = (fixedMultiply(i, i) + fixedMultiply(j, j))) < k) {
          return 256;
        } else {
            return 512;
        }
      }
      return 0;
    }

    private static int hitTestPieceSlope(int i, int j, int k, int l, int i1, int j1, int k1)
    {
        int i9 = (k >> 4) & 0xf;
        if (i9 != 0) {
      k = (k >> 4) & 0xf;
    } else {
      k = k & 0xf;
    }
       int l9 = slopeNormals[(k - 1) * 2];
       int j2 = slopeNormals[(k - 1) * 2 + 1];
       int k9 = (l9) * 0xb6;
       int l2 = j2 * 0xb6;
       k = fixedMultiply((j1 - (l9 * 0x480 + l)), k9) +
        fixedMultiply((k1 - (j2 * 0x480 + i1)), l2);
       if (k < (0))
       {
            k9 = -fixedMultiply(k9, -k);
            l2 = -fixedMultiply(l2, -k);
            k = fixedMultiply(k9, k9) + fixedMultiply(l2, l2);
            i1 = fixedMultiply(i, i) +
                fixedMultiply(j, j);
            if (i1 < k) {
                return 256;
            } else {
                return 512;
          }
       }
       return 0;
    }

    // Tests two sloped tiles against each other along both slope normals
    private int hitTestTwoSlopes(int i, int j, int k, int l, int i1, int j1, int k1, int l1)
   {
       int l9 = k;
       int j9 = (l9 >> 4) & 0xf;
       if (j9 != 0) {
      l9 = (l9 >> 4) & 0xf;
    } else {
      l9 = l9 & 0xf;
    }
       int k9 = slopeNormals[(l9 - 1) * 2];
        j9 = slopeNormals[(l9 - 1) * 2 + 1];
        int l2 = k9 * 0xb6;
        int i2 = j9 * 0xb6;
        l9 = (j1 >> 4) & 0xf;
        if (l9 != 0) {
      l9 = (j1 >> 4) & 0xf;
    } else {
      l9 = j1 & 0xf;
    }
        int j3 = slopeNormals[(l9 - 1) * 2];
        int k2 = slopeNormals[(l9 - 1) * 2 + 1];
        int j2 = j3 * 0xb6;
        int k3 = k2 * 0xb6;
        int l4;
      int j4;
      // When the two slopes face exactly opposite each other, the offsets are measured between
      // cell origins with no half-cell (0x480) shift.
      if (j3 == (-k9) && k2 == (-j9)) {
        j4 = k1 - l;
        l4 = l1 - i1;
      } else {
        j4 = (k1 - (k9 * 0x480 + l));
        l4 = (l1 - (j9 * 0x480 + i1));
      }
      int m;
      if ((m = fixedMultiply(j4, l2) + fixedMultiply(l4, i2)) < 0) {
        int i5;
        int k5;
        if (j3 == (-k9) && k2 == (-j9)) {
          i5 = l - k1;
          k5 = i1 - l1;
        } else {
          i5 = (l - (j3 * 0x480 + k1));
          k5 = (i1 - (k2 * 0x480 + l1));
        }
        int n;
        if ((n = fixedMultiply(i5, j2) + fixedMultiply(k5, k3)) < 0) {
          int pushX1 = fixedMultiply(l2, -m);
          int pushY1 = fixedMultiply(i2, -m);
          int pushX2 = fixedMultiply(j2, -n);
          int pushY2 = fixedMultiply(k3, -n);
          int px;
          int py;
          // The shorter of the two separating pushes is used. The first push is negated, so it
          // points away from the first tile.
          if (fixedMultiply(pushX1, pushX1) + fixedMultiply(pushY1, pushY1) < fixedMultiply(pushX2, pushX2) + fixedMultiply(pushY2, pushY2)) {
            px = -pushX1;
            py = -pushY1;
          } else {
            px = pushX2;
            py = pushY2;
          }
          int depth = fixedMultiply(px, px) + fixedMultiply(py, py);
          if (fixedMultiply(i, i) + fixedMultiply(j, j) < depth) {
              return 256;
          } else {
              return 512;
          }
        }
      }
       return 0;

    }

    private void buildRotationBounds(int[] obj, int j) {
       for (int k = 0; k < 4; k++) {
            int l = findFirstColumn(obj, j, k);
            int i1 = findLeftPad(obj, j, k);
            int j1 = findTopRow(obj, j, k);
            int k1 = findBottomPad(obj, j, k);
            // Each of the 4 frames gets a 4-int slot starting at base + 8. Width and height are
            // the grid size minus the empty padding on both sides.
            obj[j + (k << 2) + 8 + 0] = j1;
            obj[j + (k << 2) + 8 + 1] = i1;
            obj[j + (k << 2) + 8 + 2] = obj[j + 7] - (j1 + k1);
            obj[j + (k << 2) + 8 + 3] = obj[j + 7] - (l + i1);
       }

    }

    private static int getFrameX(int[] piece, int offset, int[] shapes)
   {
     return shapes[piece[offset + 7] + 8 + (piece[offset + 8] << 2) + 0];
    }

    private static int getFrameY(int[] piece, int offset, int[] shapes)
   {
      return shapes[piece[offset + 7] + 8 + (piece[offset + 8] << 2) + 1];
    }

   private static int getFrameWidth(int[] piece, int offset, int[] shapes)
   {
     return shapes[piece[offset + 7] + 8 + (piece[offset + 8] << 2) + 2];
    }

   private static int getFrameHeight(int[] piece, int offset, int[] shapes)
   {
      return shapes[piece[offset + 7] + 8 + (piece[offset + 8] << 2) + 3];
    }

    private static int findTopRow(int[] obj, int j, int k)
   {
       int i1 = 0;
       int j1 = obj[j + 7];
       int k1 = (24 + (k * j1) * j1);
       for (k = 0; k < j1; k++) {
            for (i1 = 0; i1 < j1; i1++)
                if (obj[(j + k1 + (i1 * j1 + k))] != 0) {
                    return k;
                }

       }
    return k;
    }


    private static int findBottomPad(int[] obj, int j, int k)
   {
       int i1 = 0;
       int j1 = obj[j + 7];
       int k1 = (24 + (k * j1) * j1);
      for (k = (j1 - 1); k > -1; k--) {
          for (i1 = 0; i1 < j1; i1++)
                if (obj[(j + k1 + (i1 * j1 + k))] != 0) {
                    return (j1 - k) - 1;
                }

       }
       return (j1 - k) - 1;

    }

    private static int findLeftPad(int[] obj, int j, int k)
   {
       int i1 = 0;
       int j1 = obj[j + 7];
       int k1 = (24 + (k * j1) * j1);
       for (k = (j1 - 1); k > -1; k--) {
            for (i1 = 0; i1 < j1; i1++)
                if (obj[(j + k1 + (k * j1 + i1))] != 0) {
                    return (j1 - k) - 1;
                }
        }
        return (j1 - k) - 1;
    }

    private static int findFirstColumn(int[] obj, int j, int k)
   {
       int i1 = 0;
       int j1 = obj[j + 7];
       int k1 = (24 + (k * j1) * j1);
       for (k = 0; k < j1; k++) {
          for (i1 = 0; i1 < j1; i1++)
                if (obj[(j + k1 + (k * j1 + i1))] != 0) {
                    return k;
                }

       }

       return k;

    }

    private void placePiece(int[] obj, int j, int[] shapeData)
   {
     writePieceToBoard(obj, j, shapeData);
      int cell = cellIndexOf(obj, j) + 14 * (-1 + (getFrameHeight(obj, j, shapeData)) + (getFrameY(obj, j, shapeData)));
      int k;
      if ((k = rowToPixel(cell)) > highestPieceY) {
          highestPieceY = k;
        }
      // Placing a piece above the threshold row (water[2] minus one cell) adds 9 to waterShiftSteps and
      // plays sound 1.
      if (water != null && water.length > 0 && rowToPixel(cell) < water[2] - 2304) {
          waterShiftSteps += 9;
          playSound(1, 129);
        }
    }

    // Writes the record's current shape into the board cells it covers
    private static void writePieceToBoard(int[] record, int base, int[] shapeData)
   {
      int sprId = record[(base) + 8];
      int mystery = record[base + 7];
      int owner = record[base + 6]&0xffff;
      int bl = shapeData[mystery + 7];
      int x = (mystery + 24 + (sprId * (bl * bl)));
      int in_y = cellIndexOf(record, base)+(bl-1)*14;
      // With bit 8 set, owner bytes come from the shape entry itself instead of from the record's
      // owner id.
      boolean flag = (record[base] & 8) != 0;
      for (int i = 0; i < bl; i++) {
           for (int j = 0; j < bl; j++) {
                int y = ((in_y) - i * (14) + j);
                int x1 = (shapeData[(x + (j + i * bl))]);
                // Cells in the hidden rows above the board (y < 0) are skipped.
                if (y < 0 || x1 == 0)
                    continue;
                if ((x1 & 0xf) != 0) {
                   // Each of the two shape halves goes into the first empty nibble of the board
                   // cell. If both nibbles are already taken, that half is dropped.
                   if ((boardCells[y] & 0xf) == 0) {
                        boardCells[y] |= x1 & 0xf | (flag ? ((0xFF<<24)&x1) : owner << 24);
                   } else if ((boardCells[y] & 0xf0) == 0) {
                        boardCells[y] |= (x1 << 4 & 0xf0) | (flag ? (x1 >> 8 & 0xff0000) : owner << 16);
                    }
                }
                if ((x1 & 0xf0) != 0) {
                   if ((boardCells[y] & 0xf) == 0) {
                        boardCells[y] |= x1 >> 4 & 0xf | (flag ? (x1 << 8 & 0xff000000) : owner << 24);
                    } else if ((boardCells[y] & 0xf0) == 0) {
                        boardCells[y] |= (x1 & 0xf0) | (flag ? (x1 & 0xff0000) : owner << 16);
                    }
                }
             }
      }
      // Clears bits 1 and 8 of the record flags once the shape has been written.
      record[base] &= -10;
    }

    private static void initCameraLimit() {
        if ((levelState[0] & 0x800) != 0) {
            // When bit 0x800 is set, the limit is Integer.MAX_VALUE, so it is never reached.
            levelState[3] = Integer.MAX_VALUE;
            return;
        }
       int k = 0;
        for (int j = 0; j < goalMarkers.length; j += 4) {
            if (goalMarkers[j + 2] > k)
                k = goalMarkers[j + 2];
        }

       // Otherwise the limit is 0xb000 plus the largest third field among the 4-int goalMarkers
       // records, or 0xb000 alone when goalMarkers is empty.
       levelState[3] = 0xb000 + k;
    }

    private void updateCamera(long keysHeld)
    {
        int i1 = cameraY;
        boolean flag3 = false;
        if((levelState[0] & 0x800) != 0 && boardOriginY > 0)
            cameraMinY = boardOriginY - 6912;
        else
            cameraMinY = levelState[5];
        // Modes 16 and 8 follow the keys directly; every other mode eases toward a computed
        // target.
        if(gamePhase != 16 && gamePhase != 8)
        {
            int i3;
            // A pending tile (bit 0x20) whose entry at offset 1 is zero pins the target to its
            // stored value at offset 2.
            if((gamePhase & 0x20) != 0 && popups[activePopup + 1] == 0)
            {
                i3 = popups[activePopup + 2];
            } else
            if((gamePhase & 0x48) == 0 && (levelState[0] & 0x80) == 0)
            {
                lowestWalkerY = 0;
                if(walkers.length != 0)
                {
                    // A single 22-int record, or levelState[0] bit 8, uses the first record's
                    // position; otherwise the minimum over active records, excluding kind 18, is
                    // taken, starting from levelState[3].
                    if(walkers.length != 22 && (levelState[0] & 8) == 0)
                    {
                        lowestWalkerY = levelState[3];
                        for(int k = 0; k < walkers.length; k += 22)
                            if((walkers[k + 0] & 1) != 0 && walkers[k + 4] != 18 && walkers[k + 2] < lowestWalkerY)
                                lowestWalkerY = walkers[k + 2];

                    } else
                    {
                        lowestWalkerY = walkers[2];
                    }
                }
                int j1 = 0;
                // Scans down from the cell under lowestWalkerY+2304 until it finds an occupied or
                // zoned cell; reaching index 0 without a hit leaves j1 at 0.
                for(int i2 = cellIndex(lowestWalkerY + 2304, 0); i2 >= 0; i2--)
                {
                    // An index at or past boardCells.length falls back to the current cameraY for
                    // both values and stops the scan.
                    if(i2 >= boardCells.length || i2 < 0)
                    {
                        j1 = cameraY;
                        lowestWalkerY = cameraY;
                        break;
                    }
                    if(boardCells[i2] != 0 || isPlatformCell(i2))
                    {
                        // The row's pixel is shifted down by 2304, the same offset applied to
                        // lowestWalkerY before the scan.
                        j1 = rowToPixel(i2) + 2304;
                        break;
                    }
                }

                int j = minOf(lowestWalkerY, j1);
                int k1 = j1;
                // When currentPiece is active, its position caps the target; if it lies above the
                // other candidates the camera halves the gap instead of stepping by 1152.
                if((currentPiece[0] & 1) != 0 && (k1 = currentPiece[2]) < j)
                    flag3 = true;
                // The target sits 9856 units above the lowest point of interest.
                i3 = minOf(j, k1) - 9856;
            } else
            {
                i3 = levelState[4];
            }
            if(walkersEnding || gamePhase > 128)
            {
                // lockedCameraY equal to -1 means unset; it is latched once to lowestWalkerY-29696 and
                // then held while walkersEnding is set or gamePhase is above 128.
                if(lockedCameraY == -1)
                    lockedCameraY = lowestWalkerY - 29696;
                i3 = lockedCameraY;
            }
            // move towards the target, at most 1152 units per step
            if(absValue(i3 - cameraY) < 1152)
                cameraY = i3;
            else
            if(flag3)
                cameraY = cameraY + i3 >> 1;
            else
            if(i3 < cameraY)
                cameraY -= 1152;
            else
                cameraY += 1152;
        } else
        {
            // Each mask covers two key bits, so either key of the pair scrolls.
            if((keysHeld & 0x40004L) != 0L)
                cameraY += 1152;
            if((keysHeld & 0x80100L) != 0L)
                cameraY -= 1152;
        }
        // In mode 16 the upper bound is also held at -512 or less, so free scrolling can reach at
        // least that far.
        if(gamePhase == 16)
        {
            if(cameraY < minOf(cameraMinY, -512))
                cameraY = minOf(cameraMinY, -512);
        } else
        if(cameraY < cameraMinY)
            cameraY = cameraMinY;
        int l1;
        if((levelState[0] & 0x800) != 0)
        {
            if(gamePhase == 16)
                l1 = windowShiftY;
            else
                l1 = cameraY;
        } else
        {
            // Without bit 0x800 the lower bound is 45056 above levelState[3]; a null or empty levelState
            // yields -45056, though levelState[0] was already read above.
            l1 = (levelState != null && levelState.length > 0 ? levelState[3] : 0) - 45056;
        }
        // The upper clamp is applied again because l1 may be below cameraMinY; in that case the
        // lower limit l1 wins.
        if(cameraY < cameraMinY)
            cameraY = cameraMinY;
        if(cameraY > l1)
            cameraY = l1;
        // Passing windowShiftY drops one row off the buffer; only one row moves per call.
        if((levelState[0] & 0x800) != 0 && cameraY > windowShiftY)
            shiftWindow();
        int k2 = cameraY;
        // cameraMoving is set whenever cameraY crosses a 512-unit boundary, e.g. moving from 1000 to
        // 1100 crosses 1024 and sets it.
        if(k2 >> 9 != i1 >> 9)
            cameraMoving = true;
        else
            cameraMoving = false;
    }

    /**
     * Drops the top row of 14 cells and moves every later cell up one row, advancing the window by
     * 2304 units; the last row keeps its old values.
     */
    private static void shiftWindow()
    {
        windowShiftY += 2304;
        boardOriginY += 2304;
        for(int j = 14; j < boardCells.length; j++)
            boardCells[j - 14] = boardCells[j];

        // Pushes water[2] to at least 18432 below the new boardOriginY; it is never lowered here.
        int i = boardOriginY + 18432;
        if(water[2] < i)
            water[2] = i;
    }

    // A* search on the 14x10 grid from (i, j) towards (k, l); the path is written into ai as cell indices
    private void findPath(int i, int j, int k, int l, int ai[])
    {
        int k2 = 0;
        int l2 = 0;
        int i3 = 0;
        int j3 = 0;
        int k3 = 0;
        int l3 = 0;
        int i4 = 0;
        int j4 = 0;
        int k4 = 0;
        int l4 = 0;
        int i5 = 0;
        int j5 = 0;
        int k5 = -1;
        int l5 = -1;
        int nodeCount = 0;
        // Best heuristic found so far, starting far above any reachable value.
        int j6 = 0x40000000;
        // Start equal to goal leaves ai untouched.
        if(i == k && j == l)
            return;
        // Only the goal row is clamped to 0..9; start coordinates and the goal column must already
        // be in range.
        if(l > 9)
            l = 9;
        if(l < 0)
            l = 0;
        // searchStamp is the visit stamp, so the tables need no clearing on each search; near
        // overflow they are wiped and the stamp restarts.
        if(searchStamp > 1000000)
        {
            for(int j1 = 0; j1 < 14; j1++)
            {
                for(int k1 = 0; k1 < 10; k1++)
                    visitStamps[j1][k1] = 0;

            }
            searchStamp = 10;
        }
        searchStamp += 2;
        // l1 marks cells in the open list; searchStamp marks cells already closed.
        int l1 = searchStamp - 1;
        pathCosts[i][j] = 0;
        int i6 = 1;
        // openHeap is a 1-based binary min-heap of node ids ordered by totalCosts, the cost plus
        // heuristic.
        openHeap[1] = 1;
        nodeCols[1] = i;
        nodeRows[1] = j;
        while(i6 != 0)
        {
            int l6 = nodeCols[openHeap[1]];
            int i7 = nodeRows[openHeap[1]];
            visitStamps[l6][i7] = searchStamp;
            // The root is replaced by the last heap element, then sifted down.
            i6--;
            openHeap[1] = openHeap[i6 + 1];
            // restore the heap order after taking the cheapest node
            int j2 = 1;
            do
            {
                int i2 = j2;
                if((j2 << 1) + 1 <= i6)
                {
                    // Ties move down as well because the comparison uses >=.
                    if(totalCosts[openHeap[i2]] >= totalCosts[openHeap[i2 << 1]])
                        j2 = i2 << 1;
                    if(totalCosts[openHeap[j2]] >= totalCosts[openHeap[(i2 << 1) + 1]])
                        j2 = (i2 << 1) + 1;
                } else
                if(i2 << 1 <= i6 && totalCosts[openHeap[i2]] >= totalCosts[openHeap[i2 << 1]])
                    j2 = i2 << 1;
                if(i2 == j2)
                    break;
                int i1 = openHeap[i2];
                openHeap[i2] = openHeap[j2];
                openHeap[j2] = i1;
            } while(true);
            for(int k7 = l6 - 1; k7 <= l6 + 1; k7++)
            {
                for(int l7 = i7 - 1; l7 <= i7 + 1; l7++)
                {
                    // Only the four orthogonal neighbours inside the 14x10 grid are taken,
                    // skipping closed and blocked cells, so the diagonal cost of 14 never applies.
                    if((l7 == i7 || k7 == l6) && k7 != -1 && l7 != -1 && k7 != 14 && l7 != 10 && visitStamps[k7][l7] != searchStamp && cellBlocked(k7, l7) != 1)
                        if(visitStamps[k7][l7] != l1)
                        {
                            nodeCount++;
                            int m8 = i6 + 1;
                            openHeap[m8] = nodeCount;
                            nodeCols[nodeCount] = k7;
                            nodeRows[nodeCount] = l7;
                            int j8;
                            if(absValue(k7 - l6) == 1 && absValue(l7 - i7) == 1)
                                j8 = 14;
                            else
                                j8 = 10;
                            pathCosts[k7][l7] = pathCosts[l6][i7] + j8;
                            // The heuristic weights vertical distance 14 times the horizontal,
                            // e.g. dx=2, dy=1 gives 8+56=64, so the search strongly prefers
                            // closing rows first.
                            heuristicCosts[openHeap[m8]] = absValue(k7 - k) * 4 + absValue(l7 - l) * 56;
                            totalCosts[openHeap[m8]] = pathCosts[k7][l7] + heuristicCosts[openHeap[m8]];
                            parentCols[k7][l7] = l6;
                            parentRows[k7][l7] = i7;
                            // Remembers the cell with the smallest heuristic as a fallback goal.
                            if(heuristicCosts[openHeap[m8]] < j6)
                            {
                                j6 = heuristicCosts[openHeap[m8]];
                                k5 = k7;
                                l5 = l7;
                            }
                            for(; m8 != 1 && totalCosts[openHeap[m8]] <= totalCosts[openHeap[m8 >> 1]]; m8 >>= 1)
                            {
                                int k8 = openHeap[m8 >> 1];
                                openHeap[m8 >> 1] = openHeap[m8];
                                openHeap[m8] = k8;
                            }

                            // The heap grows only after the sift-up, which compares m8 with its
                            // parents in the slots above the current size.
                            i6++;
                            visitStamps[k7][l7] = l1;
                        } else
                        {
                            int k8;
                            if(absValue(k7 - l6) == 1 && absValue(l7 - i7) == 1)
                                k8 = 14;
                            else
                                k8 = 10;
                            int n8 = pathCosts[l6][i7] + k8;
                            // A cheaper route to an open cell rewrites its parent, then re-sifts
                            // that heap entry upward.
                            if(n8 < pathCosts[k7][l7])
                            {
                                parentCols[k7][l7] = l6;
                                parentRows[k7][l7] = i7;
                                pathCosts[k7][l7] = n8;
                                for(int l8 = 1; l8 <= i6; l8++)
                                {
                                    if(nodeCols[openHeap[l8]] != k7 || nodeRows[openHeap[l8]] != l7)
                                        continue;
                                    totalCosts[openHeap[l8]] = pathCosts[k7][l7] + heuristicCosts[openHeap[l8]];
                                    for(int i9 = l8; i9 != 1 && totalCosts[openHeap[i9]] < totalCosts[openHeap[i9 >> 1]]; i9 >>= 1)
                                    {
                                        int n9 = openHeap[i9 >> 1];
                                        openHeap[i9 >> 1] = openHeap[i9];
                                        openHeap[i9] = n9;
                                    }

                                    break;
                                }

                            }
                        }
                }
            }
            // The search ends once the goal enters the open list, before it is expanded.
            if(visitStamps[k][l] == l1)
                break;
        }
        // target unreachable: head for the closest cell found
        if(i6 == 0)
        {
            k = k5;
            l = l5;
        }
        int i4o = -1;
        // With no fallback cell at all, every slot of ai is cleared to -1.
        if(k == -1 || l == -1)
        {
            for(int i7 = ai.length - 1; i7 > -1; i7--)
                ai[i7] = -1;

            return;
        }
        // The first walk back through the parent links counts the steps, so the path can be
        // written from the end of ai.
        int j7 = k;
        int k7 = l;
        do
        {
            int l7 = parentCols[j7][k7];
            k7 = parentRows[j7][k7];
            j7 = l7;
            i4o++;
        } while(j7 != i || k7 != j);
        // Slots after the path are cleared; ai must be longer than the path or the writes below
        // run off its front.
        for(int i7 = ai.length - 1; i7 > i4o; i7--)
            ai[i7] = -1;

        int j7o = k;
        int k7o = l;
        int l4o;
        do
        {
            // Cells are stored as board indices, adding back the searchTopRow row offset.
            ai[i4o--] = j7o + (k7o + searchTopRow) * 14;
            l4o = parentCols[j7o][k7o];
            k7o = parentRows[j7o][k7o];
            j7o = l4o;
        } while(j7o != i || k7o != j);
        // For a fallback path the tail past the point with the largest pixel row is cut off; if no
        // point beats the start, the whole path is cleared.
        if(i6 == 0)
        {
            int l7 = rowToPixel(i + (j + searchTopRow) * 14);
            int j8 = -1;
            for(int i9 = 0; i9 < ai.length; i9++)
            {
                if(ai[i9] == -1)
                    continue;
                int k9 = rowToPixel(ai[i9]);
                if(k9 > l7)
                {
                    l7 = k9;
                    j8 = i9;
                }
            }

            for(int j9 = j8 + 1; j9 < ai.length; j9++)
                ai[j9] = -1;

        }
    }

    public final void planWalkerPath(int i1, boolean flag2)
    {
        // Record fields used here: +1 is x and +2 is y; +14 receives the chosen goalMarkers offset.
        int j1 = pixelToIndex(walkers[i1 + 1]);
        int i2 = pixelToCell(walkers[i1 + 2]);
        int j2 = j1;
        int k2 = i2;
        // With no goalMarkers targets, or levelState[0] bits 0x2800, the goal is nine rows below.
        if(goalMarkers == null || goalMarkers.length == 0 || (levelState[0] & 0x2800) != 0)
        {
            k2 += 9;
        } else
        {
            int l1 = -1;
            int k3 = Integer.MAX_VALUE;
            int i4 = -1;
            for(int l4 = 0; l4 < goalMarkers.length; l4 += 4)
            {
                if((goalMarkers[l4 + 0] & 1) == 0)
                    continue;
                int j4 = cellIndex(goalMarkers[l4 + 2], goalMarkers[l4 + 1]);
                // The signed sum of dx and dy is minimised, so targets up and to the left win even
                // when far away.
                if((goalMarkers[l4 + 1] - walkers[i1 + 1]) + (goalMarkers[l4 + 2] - walkers[i1 + 2]) < k3)
                {
                    k3 = (goalMarkers[l4 + 1] - walkers[i1 + 1]) + (goalMarkers[l4 + 2] - walkers[i1 + 2]);
                    i4 = l4;
                    // A blocked target replaces the choice only when it is also the new nearest,
                    // so l1 may keep an older, farther blocked entry.
                    if(isPathCell(j4))
                        l1 = l4;
                }
            }

            if(l1 == -1)
                l1 = i4;
            j2 = pixelToIndex(goalMarkers[l1 + 1]);
            k2 = pixelToCell(goalMarkers[l1 + 2]);
            walkers[i1 + 14] = l1;
        }
        // Each record spans 22 ints, so this is the record number and picks its path buffer.
        int l2 = i1 / 22;
        // Walkers search from the row they stand on, hanging records from the row above them.
        i2 += flag2 ? 1 : -1;
        // searchTopRow sets the search window five rows above the entity, whose own row becomes 5;
        // cellBlocked and findPath convert rows back through it.
        searchTopRow = i2 - 5;
        findPath(j1, 5, j2, k2 - i2 + 5, walkerPaths[l2]);
    }

    /**
     * Returns 0 for a path cell (isPathCell: a full cell that walkers stand on), else 1;
     * findPath skips cells that return 1.
     */
    private int cellBlocked(int col, int row)
    {
        int k1 = (row + searchTopRow) * 14;
        k1 += col;
        if(isPathCell(k1))
            return 0;
        else
            return 1;
    }

    private boolean isPathCell(int i1)
    {
        // Row 0 and any cell wholly under water[2] are never path cells.
        if(i1 < 14)
            return false;
        if(water.length > 0 && rowToPixel(i1) + 2304 < water[2])
            return false;
        if(!ArrayUtil.isWallTile(i1) && !ArrayUtil.isWallTile(i1 - 1))
        {
            // Column 0 has no left neighbour to pair with.
            if(i1 % 14 == 0)
                return false;
            // A full cell is a path cell with room above it, or at a step's edge, where a path
            // turns up or down it.
            if(isFullCell(boardCells[i1]) && (!isFullCell(boardCells[i1 + 14]) || !isFullCell(boardCells[i1 + 28]) && (!isFullCell(boardCells[i1 + 15]) || !isFullCell(boardCells[i1 + 13]))))
                return true;
            else
                return false;
        }
        return false;
    }

    public static int launchCarriedWalker(int ai[], int i)
    {
        int j1 = 0;
        int k1 = 0;
        // Entities at x 16128 or more launch left with an angle of 300..329, others right with
        // 30..59.
        if(ai[i + 1] >= 16128)
        {
            j1 = -1;
            k1 = GameMidlet.nextRandom(30) + 30;
            k1 += 270;
        } else
        {
            j1 = 1;
            k1 = GameMidlet.nextRandom(30) + 30;
        }
        int i2 = 0;
        int j2 = 0;
        // Speeds are sin and cos scaled by 128..160 and 256..320 respectively, then divided by
        // 256.
        i2 = sinFixed(k1) << 7;
        i2 += sinFixed(k1) * (GameMidlet.nextRandom(32) + 1);
        j2 = cosFixed(k1) << 8;
        j2 += cosFixed(k1) * (GameMidlet.nextRandom(64) + 1);
        ai[i + 18] = i2 >> 8;
        ai[i + 19] = j2 >> 8;
        ai[i + 17] = -64;
        ai[i + 16] = ai[i + 2];
        ai[i + 0] |= 0x400;
        ArrayUtil.requestTransition(ai, i, 15);
        return j1;
    }

    private static boolean isFrozen()
    {
        if((levelState[0] & 0x4000) != 0)
            return true;
        return false;
    }

    public static void addScore(int points)
    {
        if(points == 0)
            return;
        int k1 = 0;
        for(int l1 = 0; l1 < walkers.length; l1 += 22)
            if((walkers[l1 + 0] & 1) != 0)
                k1++;

        // The bonus grows with the number of active 22-int records, e.g. points=3 with 4 active gives
        // 120.
        levelState[10] += points * (k1 * 10);
    }

    public final void openPopup(int popup)
    {
        // Every active tile loses the state bits in 0xfd, the active bit among them, so only the
        // tile opened here stays active; its linked grid entry loses bit 2.
        for(int j1 = 0; j1 < popups.length; j1 += 7)
            if((popups[j1 + 0] & 1) != 0)
            {
                popups[j1 + 0] &= ~0xfd;
                if(popups[j1 + 5] != 0)
                    recordTables[popups[j1 + 5] >> 16 & 0xffff][sumBlockLengths(popups[j1 + 5]) + 0] &= 0xfffffffd;
            }

        // Bit 0x1000000 tiles open only when hintsEnabled holds; otherwise the mode drops back to 128
        // with no active tile.
        if((popups[popup + 0] & 0x1000000) != 0 && !hintsEnabled())
        {
            gamePhase = 128;
            phaseStep = 0;
            activePopup = -1;
            return;
        } else
        {
            activePopup = popup;
            layoutPopupText();
            resetScroll(0);
            popups[popup + 0] |= 5;
            cameraMoving = true;
            popupMillis = 0;
            startBoxTween(6553);
            setState(32, 0);
            return;
        }
    }

    private void layoutPopupText()
    {
        String s1 = getString(popups[activePopup + 3]);
        if((popups[activePopup + 0] & 0x20000000) != 0)
            popupWidth = minOf(measureString(s1) + 8, 126);
        else
            popupWidth = 126;
        setText(0, s1, popupWidth - 8);
        int i1 = getLineHeight();
        if((popups[activePopup + 0] & 0x20000000) != 0)
            popupHeight = i1 * lineCount(0) + 3 + 3;
        else
            popupHeight = i1 * 5 + 3 + 3;
    }

    private void updatePopups(long elapsedMs, long keysHeld, long keysPressed)
    {
        if((gamePhase & 0x20) == 0)
            return;
        for(int l4 = 0; l4 < popups.length; l4 += 7)
            if((popups[l4 + 0] & 1) != 0)
            {
                // State 1 waits for a key or a timeout of 5000; states then step 4, 8, 20, 10, 40
                // and 80.
                switch(phaseStep)
                {
                case 1:
                    if(stateMillis > 5000L)
                    {
                        setState(32, 2);
                    } else
                    if((keysPressed & 0x100000L) != 0L || (keysPressed & 32L) != 0L)
                    {
                        popups[l4 + 0] &= 0xffffffdf;
                        popups[l4 + 0] |= 0x10;
                        startBoxTween(6553);
                        phaseStep = 0;
                    }
                    break;

                default:
                    if((popups[l4 + 0] & 4) != 0)
                    {
                        if(!cameraMoving)
                        {
                            popups[l4 + 0] &= 0xfffffffb;
                            if((popups[l4 + 0] & 0x7c00) != 0)
                            {
                                popups[l4 + 0] |= 8;
                            } else
                            {
                                popups[l4 + 0] |= 0x20;
                            }
                        }
                    } else
                    if((popups[l4 + 0] & 8) != 0)
                    {
                        if(advanceBoxTween(elapsedMs))
                        {
                            popups[l4 + 0] &= 0xfffffff7;
                            popups[l4 + 0] |= 0x20;
                            if(popups[l4 + 5] != 0)
                                recordTables[popups[l4 + 5] >> 16 & 0xffff][sumBlockLengths(popups[l4 + 5]) + 0] |= 2;
                        }
                    } else
                    if((popups[l4 + 0] & 0x20) != 0)
                    {
                        if((keysHeld & 0x80100L) != 0L)
                        {
                            scrollDown(0);
                            stateMillis = 0L;
                        }
                        if((keysHeld & 0x40004L) != 0L)
                        {
                            scrollUp(0);
                            stateMillis = 0L;
                        }
                        popupMillis += elapsedMs;
                        // A confirm key closes the box; so does auto-advance via bits 0x90000000
                        // after 800 ticks.
                        if((keysPressed & 0x100020L) != 0L || (popups[l4 + 0] & 0x90000000) != 0 && popupMillis > 800)
                        {
                            popups[l4 + 0] &= 0xffffffdf;
                            popups[l4 + 0] |= 0x10;
                            startBoxTween(6553);
                        } else
                        if(stateMillis > 10000L)
                            setState(32, 1);
                    } else
                    if((popups[l4 + 0] & 0x10) != 0)
                    {
                        if(advanceBoxTween(elapsedMs))
                        {
                            popups[l4 + 0] &= 0xffffffef;
                            popups[l4 + 0] |= 0x40;
                            // A linked tile at offset 4 is opened directly and this one is
                            // finished.
                            if(popups[l4 + 4] != 0)
                            {
                                popups[l4 + 0] &= 0xffffffbf;
                                popups[l4 + 0] &= 0xfffffffe;
                                popups[l4 + 0] |= 0x80;
                                if(popups[l4 + 5] != 0)
                                    recordTables[popups[l4 + 5] >> 16 & 0xffff][sumBlockLengths(popups[l4 + 5]) + 0] &= 0xfffffffd;
                                openPopup(sumBlockLengths(popups[l4 + 4]));
                            }
                        }
                    } else
                    if((popups[l4 + 0] & 0x40) != 0 && !cameraMoving)
                    {
                        popups[l4 + 0] &= 0xffffffbf;
                        popups[l4 + 0] &= 0xfffffffe;
                        popups[l4 + 0] |= 0x80;
                        if(popups[l4 + 5] != 0)
                            recordTables[popups[l4 + 5] >> 16 & 0xffff][sumBlockLengths(popups[l4 + 5]) + 0] &= 0xfffffffd;
                        activePopup = -1;
                        gamePhase = 128;
                        phaseStep = 0;
                    }
                    break;
                }
            }

    }

    // evaluates the conditions of each active script and runs its actions when they hold
    private void updateScripts()
    {
        if(triggerScripts.length == 0)
            return;
        int i5 = 0;
        // j5 carries the block number in the high 16 bits for recordLength.
        int j5 = 14 << 16;
        boolean flag4;
        do
        {
            int k4 = 0;
            if((triggerScripts[i5 + 0] & 1) != 0)
            {
                int j5o = triggerScripts[i5 + 1];
                int k5 = 3;
                int l4 = 0;
                while(k5 < 3 + j5o)
                {
                    int l5o = triggerScripts[i5 + k5];
                    // The low two bits mark an operator; it is one int, while a condition is five.
                    if((l5o & 3) != 0)
                    {
                        // operator token
                        conditionTokens[l4++] = l5o | 0x80000000;
                        k5++;
                        continue;
                    }
                    int j6 = triggerScripts[i5 + k5 + 1];
                    int k6 = j6 >> 16 & 0xffff;
                    int l6 = sumBlockLengths(j6);
                    boolean flag10;
                    switch(l5o & 0x7fc)
                    {
                    case 4:
                        int k7 = triggerScripts[i5 + k5 + 3];
                        int k8 = triggerScripts[i5 + k5 + 4];
                        // Condition type 4 checks masked bits against an exact value.
                        flag10 = (recordTables[k6][l6 + 0] & k8) == k7;
                        break;

                    default:
                        int i7 = triggerScripts[i5 + k5 + 2];
                        scriptOperands[0] = triggerScripts[i5 + k5 + 3];
                        scriptOperands[1] = triggerScripts[i5 + k5 + 4];
                        if((l5o & 0x1000) != 0)
                            scalePosition(scriptOperands, 0);
                        if((l5o & 0x2000) != 0)
                        {
                            scaleValueAt(scriptOperands, 0);
                            scaleValueAt(scriptOperands, 1);
                        }
                        flag10 = evaluateCondition(l5o, recordTables[k6][l6 + i7], scriptOperands[0]);
                        if((l5o & 0x4000) != 0)
                            flag10 &= evaluateCondition(l5o, recordTables[k6][l6 + i7 + 1], scriptOperands[1]);
                        break;
                    }
                    conditionTokens[l4++] = flag10 ? 1 : 0;
                    k5 += 5;
                }
                int ai[] = conditionTokens;
                int ai1[] = tokenBuffer;
                // One token is a plain condition; three tokens are a, b, op, with op 2 for OR and
                // anything else for AND.
                if(l4 == 1)
                    k4 = ai[0] == 1 ? 1 : 0;
                else
                if(l4 == 3)
                {
                    if(ai[2] == 0x80000002)
                        k4 = (ai[0] | ai[1]) == 1 ? 1 : 0;
                    else
                        k4 = (ai[0] & ai[1]) == 1 ? 1 : 0;
                } else
                {
                    // reduce the token list pass by pass until one value is left
                    while(l4 != 0)
                    {
                        if(l4 == 1)
                        {
                            k4 = ai[0] == 1 ? 1 : 0;
                            l4 = 0;
                            continue;
                        }
                        int i4 = 0;
                        int j6 = 0;
                        while(i4 < l4)
                        {
                            int j4 = ai[i4];
                            int k4o = ai[i4 + 1];
                            int l4o = ai[i4 + 2];
                            int m5 = 0;
                            // Each pass folds every value, value, operator triple into one value
                            // and copies other tokens through.
                            if((j4 & 0x80000000) == 0 && (k4o & 0x80000000) == 0 && (l4o & 0x80000000) == 0x80000000)
                            {
                                switch(l4o & 0x7fffffff)
                                {
                                case 1:
                                    m5 = j4 & k4o;
                                    break;

                                case 2:
                                    m5 = j4 | k4o;
                                    break;

                                default:
                                    break;
                                }
                                ai1[j6++] = m5;
                                i4 += 3;
                                continue;
                            }
                            // Copying stops after a token whose high bit is set: an operator.
                            while(i4 < l4 && ((ai1[j6++] = ai[i4++]) & 0x80000000) != 0x80000000) { }
                        }
                        l4 = j6;
                        int ai2[] = ai;
                        ai = ai1;
                        ai1 = ai2;
                    }
                }
                if(k4 != 0)
                {
                    // Bit 2 makes the script fire only once.
                    if((triggerScripts[i5 + 0] & 2) != 0)
                        triggerScripts[i5 + 0] &= 0xfffffffe;
                    k5 = i5 + 3 + triggerScripts[i5 + 1];
                    for(int l6 = k5 + triggerScripts[i5 + 2]; k5 < l6; k5 += 5)
                    {
                        int i5o = triggerScripts[k5 + 0];
                        int i3 = triggerScripts[k5 + 1];
                        int j3 = triggerScripts[k5 + 2];
                        scriptOperands[0] = triggerScripts[k5 + 3];
                        scriptOperands[1] = triggerScripts[k5 + 4];
                        int l3 = sumBlockLengths(i3);
                        switch(i5o & 0x7fc)
                        {
                        case 256:
                            if((i5o & 0x1000) != 0)
                                scalePosition(scriptOperands, 0);
                            if((i5o & 0x2000) != 0)
                            {
                                scaleValueAt(scriptOperands, 0);
                                scaleValueAt(scriptOperands, 1);
                            }
                            // Action 256 stores one or two values; 512 clears then sets bits; 1024
                            // opens a tile.
                            recordTables[i3 >> 16 & 0xffff][l3 + j3] = scriptOperands[0];
                            if((i5o & 0x4000) != 0)
                                recordTables[i3 >> 16 & 0xffff][l3 + j3 + 1] = scriptOperands[1];
                            break;

                        case 512:
                            recordTables[i3 >> 16 & 0xffff][l3 + 0] = recordTables[i3 >> 16 & 0xffff][l3 + 0] & ~scriptOperands[1] | scriptOperands[0];
                            break;

                        case 1024:
                            openPopup(l3);
                            break;

                        default:
                            break;
                        }
                    }

                }
            }
            i5 += recordLength(j5, triggerScripts, i5);
            j5++;
            flag4 = i5 >= triggerScripts.length;
        } while(!flag4);
    }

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
    * Writes the time into timeChars as [hh:]mm:ss and returns the number of chars written. For
    * 3725 seconds that is "01:02:05", length 8, so the buffer must hold at least 8 chars.
    */
   private static int formatTime(int seconds) {
      int hours = seconds / 3600;
      int minutes = seconds / 60 % 60;
      int secs = seconds % 60;
      int pos = 0;
      if(hours > 0) {
         if(hours < 10) {
            timeChars[pos++] = '0';
            timeChars[pos++] = (char)('0' + hours);
         } else {
            timeChars[pos++] = (char)('0' + hours / 10);
            timeChars[pos++] = (char)('0' + hours % 10);
         }

         timeChars[pos++] = ':';
      }

      if(minutes < 10) {
         timeChars[pos++] = '0';
         timeChars[pos++] = (char)('0' + minutes);
      } else {
         timeChars[pos++] = (char)('0' + minutes / 10);
         timeChars[pos++] = (char)('0' + minutes % 10);
      }

      timeChars[pos++] = ':';
      if(secs < 10) {
         timeChars[pos++] = '0';
         timeChars[pos++] = (char)('0' + secs);
      } else {
         timeChars[pos++] = (char)('0' + secs / 10);
         timeChars[pos++] = (char)('0' + secs % 10);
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
      return a * b >> 8;
   }

   private void loadLevelBlocks(byte[] data, int offset, int length) {
      int[] values = bytesToInts(data, offset, length);

      int pos;
      // appendRecord returns how many words past the opcode it consumed. pos then skips them,
      // so each block is read exactly once.
      for(pos = 0; pos < values.length; ++pos) {
         pos += this.appendRecord(values[pos], values, pos + 1);
      }

   }

   private static int[] bytesToInts(byte[] data, int offset, int length) {
      // Words are read big-endian, 4 bytes each. length should be a multiple of 4; any remainder
      // would index past the int array.
      int[] ints = new int[length >> 2];

      for(int pos = 0; pos < length; pos += 4) {
         ints[pos >> 2] = ((data[pos + offset] & 255) << 24) + ((data[pos + offset + 1] & 255) << 16) + ((data[pos + offset + 2] & 255) << 8) + (data[pos + offset + 3] & 255);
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
      newRecordFlags = 0;
      if(won) {
         if(levelScore > stored0) {
            levelStats[currentLevel << 1] = levelScore;
            newRecordFlags |= 1;
         }

         int seconds = (int)levelMillis / 1000;
         // Level 36 keeps the longest time. Every other level keeps the shortest. A stored 0 means
         // no time yet, so any time is taken.
         int bonusLevel = currentLevel >= 36 && currentLevel <= 36?1:0;
         if(stored1 == 0 || bonusLevel != 0 && seconds > stored1 || bonusLevel == 0 && seconds < stored1) {
            levelStats[(currentLevel << 1) + 1] = seconds;
            newRecordFlags |= 2;
         }

         int index;
         if(isLocked(index = wrapIndex(currentLevel, 1, 37))) {
            unlock(index);
            // The unlocked level index goes in the high 16 bits and 20 in the low 16 bits.
            unlockCountdown = index << 16 | 20;
         }
      }

      this.clearHistory();
      if(newRecordFlags != 0) {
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

   private boolean hintsEnabled() {
      if(this.gameMidlet.getSetting(5) != 0) {
         return true;
      }

      return false;
   }

   private void setLanguage(int slot) {
      this.gameMidlet.setLocale(localeCodes[slot]);
      byte[] data;
      (data = new byte[1])[0] = (byte)slot;
      this.gameMidlet.storeRecord(2, data, false);
   }

   private int readLanguageIndex() {
      byte[] data;
      // -1 means no slot has been stored yet. Callers treat a negative value as no selection.
      if((data = this.gameMidlet.getRecord(2)) == null) {
         return -1;
      }

      return data[0];
   }

   private void loadState(GameMidlet midlet) throws IOException {
      this.restoreState(midlet);
   }

   private static void loadMenuImages() throws IOException {
      screenImages[9] = GameMidlet.createImage(160);
      screenImages[10] = GameMidlet.createImage(159);
   }

   private void loadIconImages() throws IOException {
      screenImages[7] = GameMidlet.createImage(161);
      screenImages[8] = GameMidlet.createImage(162);
      ++this.loadStep;
      ++this.loadStep;
      this.buildWaterImages();
      ++this.loadStep;
      ++this.loadStep;
   }

   private void runLoadAction(int mode) throws IOException {
      switch(mode) {
      case -1:
         this.loadStep = 0;
         this.gameMidlet.loadSettings();
         this.loadStep += 10;
         this.initMenu();
         this.loadStep += 10;
         this.loadFont(184);
         this.loadStep += 10;
         loadMenuImages();
         this.setArrowImages(screenImages[9], screenImages[10]);
         this.loadStep = 40;
         sleepMillis(20L);
         return;
      case 1:
         this.loadStep = 0;
         loadStepsIndex = 0;
         loadStepCounts = GameMidlet.readEntryBytes(183);
         this.loadIconImages();
         screenImages[1] = GameMidlet.createImage(132);
         ++this.loadStep;
         screenImages[2] = GameMidlet.createImage(133);
         ++this.loadStep;
         screenImages[0] = screenImages[1];
         // Centres the image vertically on the 176 px screen and stores the result as 16.16 fixed
         // point.
         slideY = 176 - screenImages[0].getHeight() >> 1 << 16;
         ++this.loadStep;
         this.loadAssets(2);

         // Sounds are optional here: a failed load is ignored and loading goes on.
         try {
            this.loadSound(129);
            this.loadSound(130);
            this.loadSound(131);
         } catch (Exception e) {
            ;
         }

         levelIndex = GameMidlet.readIntTable(178);
         commonLevelData = GameMidlet.readEntryBytes(176);
         ++this.loadStep;
         levelBytes = GameMidlet.readEntryBytes(177);
         ++this.loadStep;
         // unloadResources runs only after every resource this case needs has been read.
         GameMidlet.unloadResources();
         this.loadProgress();
         this.elapsedMillis = 0L;
         return;
      case 2:
         this.loadStep = 0;
         loadStepsIndex = currentLevel + 1;
         // levelIndex holds an offset and a length for each level, at 2*level and 2*level+1, into
         // levelBytes.
         this.loadLevelData(commonLevelData, levelBytes, levelIndex[currentLevel << 1], levelIndex[(currentLevel << 1) + 1], false);
         return;
      case 3:
         clearTextCache();
         loadStepsIndex = -1;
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
      this.loadLevelBlocks(data, 0, data.length);
      this.loadLevelBlocks(other, offset, length);
      this.loadLevel(flag);
   }

   private static byte[] intsToBytes(int[] values) {
      byte[] bytes = new byte[values.length << 2];
      int i = 0;

      int pos;
      for(pos = 0; i < values.length; pos += 4) {
         bytes[pos + 0] = (byte)(values[i] >> 24);
         bytes[pos + 1] = (byte)(values[i] >> 16);
         bytes[pos + 2] = (byte)(values[i] >> 8);
         bytes[pos + 3] = (byte)values[i];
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
    * Record layout: tag byte 'y', then currentLevel, unlockedLow and unlockedHigh as big-endian
    * ints, then all 74 levelStats ints. loadProgress must read back in this same order.
    */
   private void saveProgress() {
      try {
         ByteArrayOutputStream stream;
         (stream = new ByteArrayOutputStream()).write('y');
         writeBigEndianInt(stream, currentLevel);
         writeBigEndianInt(stream, unlockedLow);
         writeBigEndianInt(stream, unlockedHigh);
         byte[] bytes = intsToBytes(levelStats);
         stream.write(bytes, 0, bytes.length);
         stream.close();
         byte[] record = stream.toByteArray();
         this.gameMidlet.storeRecord(0, record, true);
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
      byte[] data = this.gameMidlet.getRecord(0);
      ++this.loadStep;
      if(data != null) {
         try {
            int offset = 0;
            // 'y' is the tag written by saveProgress. Any other tag, a missing record, or a
            // short record that throws all fall through to resetProgress.
            if((data[offset++] & 255) == 'y') {
               currentLevel = readBigEndianInt(data, offset);
               offset += 4;
               unlockedLow = readBigEndianInt(data, offset);
               offset += 4;
               unlockedHigh = readBigEndianInt(data, offset);
               offset += 4;
               // These increments move the loading progress counter shown by drawProgressBar. They
               // do not affect the data.
               ++this.loadStep;
               ++this.loadStep;
               readInts(levelStats, data, offset);
               ++this.loadStep;
               ++this.loadStep;
               ++this.loadStep;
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
      unlockedLow = 1;
      unlockedHigh = 16;
      unlockCountdown = -65536;
      // Stores a null record in slot 0, which clears the saved progress.
      this.gameMidlet.storeRecord(0, null, true);
   }

   private boolean isLastStageReached() {
      return this.isSpecialStage();
   }

   private boolean isSpecialStage() {
      int i;
      if((i = this.screenData[1] & 255) == 19) {
         return true;
      }

      return false;
   }

   private void openMenu() {
      // The kind is bits 12..15 of currentMode. Kind 12288 opens the start menu unless the game
      // is paused; any other kind goes to screen 136.
      int kind = this.currentMode & 61440;
      this.clearHistory();
      if(kind == 12288) {
         if(!isPaused()) {
            this.showPauseBox();
            this.enterScreen(164);
            return;
         }
      } else {
         this.enterScreen(136);
      }

   }

   private boolean pauseAfterHide() {
      // Returns false while the command group is 268435456, so no advance happens during that
      // phase.
      if((this.currentMode & -268435456) == 268435456) {
         return false;
      }

      if((this.currentMode & 0xf000) == 0x3000) {
         this.showPauseBox();
         this.enterScreen(164);
      }

      this.clearKeys();
      return true;
   }

   private void drawLoadingScreen(Graphics g, int stage, int progress) {
      drawProgressBar(g, progress);
      String text = this.getString(stage >= 9?1001:1000);
      int textWidth = measureString(text) + 12;
      fillFramedRect(g, 132 - textWidth >> 1, 79, textWidth, getLineHeight() + 8, -12889709);
      g.setClip(0, 0, 132, 176);
      drawString(g, text, 66, 83, Graphics.TOP | Graphics.HCENTER);
   }

   private static void drawProgressBar(Graphics g, int progress) {
      if(progress > 0) {
         g.setColor(-15757835);
         int total = 40;
         if(loadStepCounts != null && loadStepsIndex != -1) {
            total = loadStepCounts[loadStepsIndex] & 255;
         }

         // The bar is 44 px wide at full progress. total defaults to 40 and is replaced by the
         // per-entry count in loadStepCounts once it is loaded. minOf caps the fill so progress above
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
         this.drawLoadingScreen(g, command & 4095, this.loadStep);
         return;
      case 268443648:
         return;
      case 536875008:
         clearScreen(g);
         if(screenImages[0] != null) {
            if((command & 4095) == 8) {
               g.drawImage(screenImages[2], 66, slideRestY >> 16, Graphics.TOP | Graphics.HCENTER);
               drawWaterCurtain(g, slideY >> 16, 0);
               return;
            }

            g.drawImage(screenImages[0], 66, slideY >> 16, Graphics.TOP | Graphics.HCENTER);
            return;
         }
         break;
      case 536879104:
         this.renderMenu(g);
         break;
      case 536883200:
         this.renderFrame(g);
         return;
      default:
         break;
      }

   }

   // Runs the game logic in fixed 50 ms steps, collecting input between steps
   private synchronized void updateTimeSlices(long elapsed, int command, long keysHeld, long keysPressed) {
      // Elapsed time piles up until a full 50 ms step is due. Keys seen meanwhile are ORed in, so
      // a short press between steps is not lost.
      accumulatedTicks += elapsed;
      if(accumulatedTicks < 50) {
         pendingHeld |= keysHeld;
         pendingPressed |= keysPressed;
         return;
      }

      long heldBits = keysHeld | pendingHeld;
      long pressedBits = keysPressed | pendingPressed;
      pendingHeld = 0;
      pendingPressed = 0;
      int steps = 0;
      // At most two steps run per call; any further whole steps are consumed without running
      // logic. handleCommand clears catchUpAllowed, which stops the second step.
      catchUpAllowed = true;

      do {
         accumulatedTicks -= 50;
         if(steps == 0 || catchUpAllowed && steps < 2) {
            this.dispatchInput(50L, command, heldBits, pressedBits);
            // Pressed bits go only to the first step, so one press is not handled twice.
            pressedBits = 0L;
         }

         ++steps;
      } while(accumulatedTicks >= 50);

   }

   private void dispatchInput(long elapsed, int command, long keysHeld, long keysPressed) {
      if(!isPaused()) {
         ++phaseTicks;
      }

      int group = command & -268435456;
      int kind = command & 0xf000;
      int arg = command & 4095;
      // Bit 512 of cheatBits toggles debugKeysOn once and is then cleared, so the toggle does not
      // repeat on the next step.
      if((this.cheatBits & 512) != 0) {
         debugKeysOn = !debugKeysOn;
         this.cheatBits = 0;
      }

      if(debugKeysOn && (keysPressed & 1024L) != 0L) {
         // Cycles to the next entry of localeCodes, wrapping to 0 after the last. With no stored
         // slot (-1) it starts at 0.
         this.setLanguage((this.readLanguageIndex() + 1) % localeCodes.length);
         if(kind == 8192) {
            this.buildMenu();
         }
      }

      if(kind == 12288) {
         switch(arg | group) {
         case 0:
            this.cheatBits = 0;
            this.loadStep = 0;
            this.resetSoftKeys();
            if(this.isSpecialStage()) {
               this.markRunning();
               return;
            }

            clearTextCache();
            setupGame(8);
            this.startLoading(2);
            return;
         case 268435456:
            ++this.loadStep;
            return;
         case 536870912:
            if(this.cheatBits != 0) {
               this.queueLevelCommand(this.cheatBits, true);
               this.cheatBits = 0;
            }

            updateGameState(elapsed, keysHeld, keysPressed);
         default:
            return;
         }
      } else if(kind == 4096) {
         switch(arg | group) {
         case 0:
            this.startLoading(-1);
            return;
         case 2:
            this.loadStep = 0;
            this.startLoading(1);
            return;
         case 4:
            screenImages[0] = screenImages[2];
            slideY = -screenImages[0].getHeight() << 16;
            slideRestY = 176 - screenImages[0].getHeight() >> 1 << 16;
            slideVelocity = 65536;
            this.elapsedMillis = 0L;
            this.markRunning();
            return;
         case 8:
            resetScrollPosition();
            this.markRunning();
            return;
         case 536870912:
            int slot;
            if((slot = this.readLanguageIndex()) >= 0) {
               this.setLanguage(slot);
               this.enterScreen(52);
               return;
            }

            this.enterScreen(28);
            break;
         case 536870914:
            // Leaves this mode after 6 s or on any pressed key.
            if(this.elapsedMillis > 6000L || keysPressed != 0L) {
               this.elapsedMillis = 0L;
               this.setModeBits(4);
            }

            return;
         case 536870916:
            slideVelocity += 2048;
            // slideY and slideVelocity are 16.16 fixed point, so >>16 gives whole pixels. Velocity
            // grows by 2048 per step, and the position moves by velocity*50 for the 50 ms step.
            slideY += slideVelocity * 50;
            if(slideY > slideRestY) {
               int previousVelocity = slideVelocity;
               // On passing the rest position the velocity reverses and keeps 71/256 of its size,
               // so the image bounces with damping.
               slideVelocity = -(slideVelocity * 71 >> 8);
               slideY = slideRestY;
               if(previousVelocity != 0 && slideVelocity == 0) {
                  this.elapsedMillis = 0L;
               }

               // Once a step would move less than one pixel, the bounce stops at rest. The mode
               // can then advance after 3 s or on a key.
               if(absValue(slideVelocity * 50) < 65536) {
                  slideVelocity = 0;
                  slideY = slideRestY;
                  if(this.elapsedMillis > 3000L || keysPressed != 0L) {
                     this.elapsedMillis = 0L;
                     this.setModeBits(8);
                  }
               }

               return;
            } else {
               return;
            }
         case 536870920:
            if(bounceStep()) {
               this.openMenu();
               return;
            }
            break;
         default:
            this.updateBootMode(elapsed, command, keysHeld, keysPressed);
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

            screenImages[0] = null;
            screenImages[1] = null;
            screenImages[2] = null;
            this.buildMenu();
            this.markRunning();
            return;
         case 268435456:
            ++this.loadStep;
            return;
         case 536870912:
            // Mirrors bit 16 into bit 65536 and bit 64 into bit 131072, so updateMenu sees either bit
            // for the same key.
            if((keysHeld & 16L) != 0L) {
               keysHeld |= 65536L;
            }

            if((keysHeld & 64L) != 0L) {
               keysHeld |= 131072L;
            }

            this.updateMenu(elapsed, command, keysHeld, keysPressed);
         default:
            break;
         }
      }

   }

   private static void resetScrollPosition() {
      slideVelocity = 0;
      slideY = 11534336;
   }

   private static boolean isOffscreen() {
      // slideY holds the y position in 16.16. Offscreen means the top edge is at or below the
      // 176 px screen height.
      if(slideY >> 16 >= 176) {
         return true;
      }

      return false;
   }

   private static boolean bounceStep() {
      // Speeds up by 4096 per step in the direction the velocity already has. Position moves by
      // velocity*80.
      slideVelocity += slideVelocity < 0?-4096:4096;
      slideY -= slideVelocity * 80;
      if(slideY < 0) {
         // Hitting the top edge reverses and damps the velocity to 70/256, then returns true so
         // the caller can act on the landing.
         slideVelocity = -(slideVelocity * 70 >> 8);
         slideY = 0;
         return true;
      }

      return false;
   }

   private void handleCommand(int command, int arg) {
      catchUpAllowed = false;
      // initLevel runs only for the 536883200 command when the stage in screenData[1] is not 19.
      if(arg == 536883200 && !this.isLastStageReached()) {
         initLevel();
      }

      this.updateSoftKeyFlag(arg);
   }

   private void dispatchEvent(int event) {
      int screenType = this.screenData[1] & 0xFF;
      catchUpAllowed = false;
      if (!isOffscreen()) {
         return;
      }

      // Events whose bits above the low 12 equal 262144 (0x40000) are scheduled actions; they
      // start the press delay (state 1) only when no transition is already running and the level
      // picker (screen type 16) is not shown.
      if ((event & -4096) == 262144) {
         if (screenType != 16 && menuEventPhase == 0) {
            this.elapsedMillis = 0L;
            pendingMenuEvent = event;
            menuEventPhase = 1;
         }
      } else if (event == 524288) {
         this.elapsedMillis = 0L;
         pendingMenuEvent = event;
         menuEventPhase = 2;
         resetScrollPosition();
      } else if ((event & 1073741824) == 0) {
         dispatchCommand(event);
      }

      switch(event) {
         case 1073741825:
         case 1073741842:
            if (isLastStageReached()) {
               scheduleAction(8);
            } else if ((unlockCountdown & 0xffff) == 0) {
               setMode(12288);
            }
            break;
         case 1073741826:
         case 1073741829:
         default:
            break;
         case 1073741827:
            // Settings 0, 1 and 5 are flags of 0 or 1, so 1 minus the value toggles them.
            this.gameMidlet.setSetting(0, 1 - this.gameMidlet.getSetting(0));
            break;
         case 1073741828:
            this.gameMidlet.setSetting(1, 1 - this.gameMidlet.getSetting(1));
            break;
         case 1073741830:
            this.gameMidlet.setSetting(5, 1 - this.gameMidlet.getSetting(5));
            break;
         case 1073741831:
            resetProgress();
            scheduleAction(16);
            break;
         case 1073741832:
            pendingMenuRow = isLastStageReached() ? 4 : 3;
            clearHistory();
            scheduleAction(136);
            break;
         case 1073741833:
            pendingMenuRow = 3;
            clearHistory();
            scheduleAction(164);
            break;
         case 1073741834:
            pendingMenuRow = 0;
            clearHistory();
            scheduleAction(136);
            break;
         case 1073741835:
            pendingMenuRow = isLastStageReached() ? 1 : 0;
            clearHistory();
            scheduleAction(136);
            break;
         case 1073741836:
            openMenu();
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
            setLanguage(this.menuRow);
            // With only one item on the stack there is nothing to go back to, so screen 52 is
            // entered instead of returning.
            if (this.historyDepth - 1 <= 0) {
               enterScreen(52);
            } else {
               this.elapsedMillis = 0L;
               pendingMenuEvent = 524288;
               menuEventPhase = 2;
               resetScrollPosition();
            }
            break;
         case 1073741844:
            this.gameMidlet.setSetting(0, 1);
            setMode(4098);
            break;
         case 1073741845:
            this.gameMidlet.setSetting(1, 0);
            this.gameMidlet.setSetting(0, 0);
            setMode(4098);
            break;
         case 1073741846:
            pendingMenuRow = 0;
            clearHistory();
            scheduleAction(136);
            break;
         case 1073741847:
            setMode(8202);
            break;
      }

   }

   private void scheduleAction(int action) {
      this.elapsedMillis = 0L;
      // The action is tagged with 262144 so dispatchEvent and updateMenu can tell it apart from the
      // plain events with bit 30 set.
      pendingMenuEvent = 262144 | action;
      menuEventPhase = 2;
      resetScrollPosition();
   }

   private void setSoftKeys(int leftKey, int leftAction, int rightKey, int rightAction) {
      // Only rebuild the soft keys when one of the actions actually changes
      if (leftAction != 0 && leftAction != leftSoftAction || rightAction != 0 && rightAction != rightSoftAction) {
         resetSoftKeys();
         if (leftAction != -1) {
            addSoftKey(leftKey, 1, 0, leftAction);
         }

         if (rightAction != -1) {
            addSoftKey(rightKey, 2, 0, rightAction);
         }

         leftSoftAction = leftAction;
         rightSoftAction = rightAction;
      }
   }

   private void resetSoftKeys() {
      // -1 is stored so the next call to setSoftKeys always sees a change and rebuilds.
      rightSoftAction = -1;
      leftSoftAction = -1;
      clearSoftKeys();
   }

   private void buildMenu() {
      int screenType = this.screenData[1] & 255;
      int leftKey = -1;
      int leftAction = -1;
      int rightKey = -1;
      int rightAction = -1;
      // Flag 256 on the screen gives it default keys: a confirm key, and a back key only when a
      // screen is below it on the stack.
      if ((this.screenData[1] & 256) != 0) {
         leftKey = 1028;
         leftAction = 1048576;
         if (this.historyDepth > 1) {
            rightKey = 1026;
            rightAction = 524288;
         }
      }

      int entryCount;
      int index;
      if (screenType == 18) {
         if (!isLastStageReached()) {
            entryCount = this.screenData[2];
            // Entries take four ints each, starting at index 4. When six entries are listed and
            // the last stage has not been reached, the first entry is dropped by moving the rest
            // down by four, so the list shows five.
            if (entryCount == 6) {
               for(index = 8; index < this.screenData.length; ++index) {
                  this.screenData[index - 4] = this.screenData[index];
               }

               this.screenData[2] = entryCount - 1;
            }
         }
      } else if (screenType == 20) {
         this.menuRow = readLanguageIndex();
         if (this.menuRow < 0) {
            this.menuRow = 0;
         }
      } else if (screenType == 3) {
         if (this.currentScreenId == 128) {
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
            entryCount = this.screenData[5];
            if ((entryCount & 1) != 0) {
               setTextFromResource(0, this.screenData[4], 116);
            }
         }

         if (this.currentScreenId == 88) {
            leftKey = 1027;
            leftAction = 262240;
            rightKey = 1026;
            rightAction = 524288;
         } else if (this.currentScreenId == 96) {
            leftKey = 1027;
            leftAction = 262248;
            rightKey = 1026;
            rightAction = 524288;
         } else if (this.currentScreenId == 104) {
            leftKey = 1027;
            leftAction = 262256;
            rightKey = 1026;
            rightAction = 524288;
         } else if (this.currentScreenId == 112) {
            leftAction = 1073741832;

            // If the screen history holds screen 164, the left key uses the variant that schedules
            // action 164.
            for(index = 0; index < this.historyDepth; ++index) {
               if (this.screenHistory[index] == 164) {
                  leftAction = 1073741833;
                  break;
               }
            }

            leftKey = 1027;
            rightKey = 1026;
            rightAction = 524288;
         } else if (this.currentScreenId == 120) {
            leftKey = 1036;
            leftAction = 8388608;
            rightKey = 1037;
            rightAction = 524288;
         } else if (this.currentScreenId == 8) {
            leftKey = 1036;
            leftAction = 1073741841;
            rightKey = 1037;
            rightAction = 524288;
         } else if (this.currentScreenId == 0) {
            leftKey = 1036;
            leftAction = 1073741831;
            rightKey = 1037;
            rightAction = 524288;
         } else if (this.currentScreenId == 16) {
            leftKey = 1029;
            leftAction = 1073741834;
         } else if (this.currentScreenId == 80) {
            rightKey = 1026;
            rightAction = 524288;
         } else if (this.currentScreenId == 52) {
            leftKey = 1036;
            leftAction = 1073741844;
            rightKey = 1037;
            rightAction = 1073741845;
         }
      }

      // pendingMenuRow holds a pending selection set by dispatchEvent before a screen change. It is
      // used once, then reset to -1.
      if (pendingMenuRow != -1) {
         this.menuRow = pendingMenuRow;
         pendingMenuRow = -1;
      }

      setSoftKeys(leftKey, leftAction, rightKey, rightAction);
   }

   private int navigate(int value, int count, long keysHeld, long keysPressed) {
      // pickerSlideDirection gives the direction of the slide animation. menuSlideOffset steps 64 at a time from plus
      // or minus 256 back to 0, which takes four frames. Input is ignored until it reaches 0.
      if (pickerSlideDirection < 0) {
         menuSlideOffset -= 64;
         if (menuSlideOffset == 0) {
            pickerSlideDirection = 0;
         }
      } else if (pickerSlideDirection > 0) {
         menuSlideOffset += 64;
         if (menuSlideOffset == 0) {
            pickerSlideDirection = 0;
         }
      }

      if (pickerSlideDirection == 0) {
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
               menuSlideOffset = -256;
               pickerSlideDirection = 1;
            }
         } else {
            value = wrapIndex(value, -1, count);
            menuSlideOffset = 256;
            pickerSlideDirection = -1;
         }
      }

      return value;
   }

   private void updateMenu(long time, int delta, long keysHeld, long keysPressed) {
      int leftKey = 0;
      int leftAction = 0;
      int rightKey = 0;
      int rightAction = 0;
      if (menuEventPhase == 1) {
         // Toggle events (settings 0, 1 and 5) skip the transition and return to idle after the
         // 100 ms press feedback. Every other event goes on to the transition.
         if (this.elapsedMillis > 100L) {
            if (pendingMenuEvent != 1073741827 && pendingMenuEvent != 1073741828 && pendingMenuEvent != 1073741830) {
               menuEventPhase = 2;
               resetScrollPosition();
            } else {
               menuEventPhase = 0;
            }
         }
      } else if (menuEventPhase == 2) {
         // The stored event is dispatched only after bounceStep reports that the transition has
         // finished.
         if (bounceStep()) {
            resetScroll(0);
            dispatchCommand(pendingMenuEvent);
            menuEventPhase = 0;
         }
      } else {
         if (!isOffscreen()) {
            bounceStep();
         }

         switch(this.screenData[1] & 0xFF) {
            case 3:
               handleScrollKeys(0, keysHeld);
               break;
            case 16:
               if ((unlockCountdown & 65535) != 0) {
                  --unlockCountdown;
                  if ((unlockCountdown & 65535) == 0) {
                     // The high half of unlockCountdown stores the target level plus one. When the
                     // countdown ends on that target, the selection moves one level forward with
                     // the slide animation. -65536 then clears the countdown and leaves a target
                     // that matches no level.
                     if (currentLevel + 1 << 16 == (unlockCountdown & -65536)) {
                        currentLevel = wrapIndex(currentLevel, 1, 37);
                        menuSlideOffset = -256;
                        pickerSlideDirection = 1;
                     }

                     unlockCountdown = -65536;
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

               // Bit 256 of cheatBits asks for a progress reset: every cleared bit is set to
               // -1 and the result is saved.
               if ((this.cheatBits & 256) != 0) {
                  unlockedLow = -1;
                  unlockedHigh = -1;
                  saveProgress();
                  this.cheatBits = 0;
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

   private boolean moveSelection(long keysPressed) {
      boolean moved = false;

      if ((keysPressed & 0x40004L) != 0) {
         if (this.menuRow > 0) {
            --this.menuRow;
         } else {
            // The selection wraps at both ends over the screenData[2] entries. This assumes that
            // count is at least one.
            this.menuRow = this.screenData[2] - 1;
         }

         moved = true;
      } else if ((keysPressed & 0x80100L) != 0) {
         if (this.menuRow + 1 >= this.screenData[2]) {
            this.menuRow = 0;
         } else {
            ++this.menuRow;
         }

         moved = true;
      }

      return moved;
   }

   private boolean handleConfirm(long keysPressed) {
      int was = this.menuRow;
      boolean handled = false;

      if ((keysPressed & 0x100020L) != 0) {
         activateRow(was);
         handled = true;
      }

      return handled;
   }

   // A level counts as locked unless its cleared bit is set and it has a table entry
   private static boolean isLocked(int level) {
      // Levels 0 to 31 use unlockedLow and levels 32 and up use unlockedHigh. For example, level 35
      // tests bit 3 of unlockedHigh. levelIndex entries come in pairs, which is why the index is
      // doubled.
      int bits = unlockedLow;
      int bit = level;
      if (level > 31) {
         bits = unlockedHigh;
         bit -= 32;
      }

      // Only the bit index is rebased for unlockedHigh; levelIndex is looked up by the level itself.
      int notCleared = (bits >> bit & 1) == 0 ? 1 : 0;
      int missing = levelIndex[level << 1] == -1 ? 1 : 0;
      return notCleared != 0 || missing != 0;
   }

   private static void unlock(int level) {
      if (level < 32) {
         // The shift is written as 1 << (level - 32) because - binds tighter than <<. Levels above
         // 63 would wrap the shift count.
         unlockedLow |= 1 << level;
      } else {
         unlockedHigh |= 1 << level - 32;
      }

   }

   private static void clearMenuScreen(Graphics g) {
      // The whole 132x176 screen is filled, and the clip is then left inset by a small border for
      // the caller.
      g.setClip(0, 0, 132, 176);
      g.setColor(-14995626);
      g.fillRect(0, 0, 132, 176);
      g.setClip(3, 2, 127, 172);
   }

   private void renderMenu(Graphics g) {
      int titleId = this.screenData[0];
      int entryCount = this.screenData[2];
      int screenType = this.screenData[1] & 255;
      clearMenuScreen(g);
      g.setClip(0, 0, 132, 176);
      // The rows are 22 pixels apart. rowY centres the list near y 89 (22 + 67). For example, 5
      // entries give listHeight 88 and a first row at 45.
      int listHeight = (entryCount - 1) * 22;
      if (titleId != -1) {
         drawString(g, getString(titleId), 66, 11, Graphics.HCENTER | Graphics.VCENTER);
         g.setClip(3, 2, 127, 172);
         g.setColor(-16777216);
         g.drawLine(0, 22, 132, 22);
         g.setClip(0, 0, 132, 176);
      }

      int itemY = 22 + (getLineHeight() >> 1) + 2;
      switch(screenType) {
         case 3:
            if ((this.screenData[5] & 1) != 0) {
               drawText(0, g, 8, 24, 132, 1);
            }
            break;
         case 16:
            int textY = drawLevelHeading(g, 16, itemY, currentLevel);
            drawPickerArrows(g, textY - 8 + (getLineHeight() >> 1));
            textY += 36;
            g.setClip(0, 0, 132, 176);
            drawString(g, getString(1054), 66, textY, Graphics.TOP | Graphics.HCENTER);
            textY += getLineHeight();
            drawString(g, getString(1055), 36, textY, Graphics.TOP | Graphics.HCENTER);
            drawString(g, getString(1056), 96, textY, Graphics.TOP | Graphics.HCENTER);
            textY += getLineHeight();
            // levelStats holds two ints per level: the score, then a time passed to formatTime.
            drawString(g, "" + levelStats[currentLevel << 1], 36, textY, Graphics.TOP | Graphics.HCENTER);
            int timeLength = formatTime(levelStats[(currentLevel << 1) + 1]);
            drawTextLine(g, timeChars, 0, timeLength, 96, textY, Graphics.TOP | Graphics.HCENTER);
            break;
         case 17:
            break;
         default:
            int rowY = 22 + (67 - (listHeight >> 1));
            int row = 0;
            int offset = 4;

            while(row < entryCount) {
               g.setClip(0, 22, 132, 134);
               int textId = this.screenData[offset + 0];
               int flags = this.screenData[offset + 1];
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
                  label = replaceAll(label, "%N", this.gameMidlet.getSetting(settingIndex) == 1 ? onText : offText);
               }

               if (this.menuRow == row) {
                  drawButton(g, 66, rowY, 100, 16, Graphics.HCENTER | Graphics.VCENTER, menuEventPhase == 1);
               }

               drawString(g, label, 66, rowY, Graphics.HCENTER | Graphics.VCENTER);
               rowY += 22;
               ++row;
               offset += 4;
            }
            break;
      }

      // Slots 4 and 8 of softKeys hold the string ids of the right and left soft keys. 0 means
      // no key is shown there.
      if (this.softKeys[4] != 0) {
         g.setClip(0, 0, 132, 176);
         drawButton(g, 80, 161, 56, 23, Graphics.TOP | Graphics.LEFT, false);
         g.setClip(0, 0, 132, 176);
         drawString(g, getString(this.softKeys[4]), 83, 175, Graphics.BOTTOM | Graphics.LEFT);
      }

      if (this.softKeys[8] != 0) {
         g.setClip(0, 0, 132, 176);
         drawButton(g, -4, 161, 56, 23, Graphics.TOP | Graphics.LEFT, false);
         g.setClip(0, 0, 132, 176);
         drawString(g, getString(this.softKeys[8]), 49, 175, Graphics.BOTTOM | Graphics.RIGHT);
      }

      // The high 16 bits of slideY hold the background's y position.
      int backgroundY = slideY >> 16;
      drawWaterCurtain(g, backgroundY, 0);
   }

   private int drawLevelHeading(Graphics g, int left, int top, int level) {
      int lineY = top + getLineHeight();
      String heading = getString(1053);
      heading = replaceAll(heading, "%N", "" + (level + 1));
      drawString(g, heading, 66, lineY, Graphics.HCENTER | Graphics.VCENTER);
      lineY += getLineHeight();
      if (isLocked(level)) {
         drawString(g, "?????", 66, lineY, Graphics.HCENTER | Graphics.VCENTER);
      } else {
         drawString(g, getString(1089 + level), 66, lineY, Graphics.HCENTER | Graphics.VCENTER);
      }

      // Returns the y of the level-name line, which the caller uses to place the arrows.
      return lineY -= getLineHeight();
   }

   private void drawPickerArrows(Graphics g, int y) {
      // Bit 8 of the elapsed time makes the arrows move one pixel about every 256 ms, but only
      // while the screen is still moving offscreen.
      int shift = (int)this.elapsedMillis >> 8 & 1;
      if (!isOffscreen()) {
         shift = 0;
      }

      g.drawImage(screenImages[7], 0 + shift, y, Graphics.VCENTER | Graphics.LEFT);
      g.drawImage(screenImages[8], 132 - shift, y, Graphics.VCENTER | Graphics.RIGHT);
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
         anchor = Graphics.TOP | Graphics.LEFT;
      }

      // The masks pick out the vertical and horizontal bits of the Graphics anchor. An anchor of
      // 0 is treated as TOP|LEFT.
      switch(anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM)) {
         case Graphics.VCENTER:
            y -= height >> 1;
            break;
         case Graphics.BOTTOM:
            y -= height;
            break;
         default:
            break;
      }

      switch(anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) {
         case Graphics.HCENTER:
            x -= width >> 1;
            break;
         case Graphics.RIGHT:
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

   private void drawWaterCurtain(Graphics g, int y, int theme) {
      if (screenImages[21] != null) {
         if (y < 176) {
            // y is rounded down to an even value. The strip then scrolls up and down by up to 40
            // pixels as phaseTicks moves through a cycle of 20.
            int rowY = y & -2;
            g.setClip(0, rowY, 132, 8);
            int waveOffset = absValue((phaseTicks >> 1) % 10 - 5) * 8;

            int column;
            // Each theme has two images: the frame at 21 + 2*theme and the tiled strip just after
            // it.
            for(column = 0; column < 132; column += screenImages[21 + (theme << 1) + 1].getWidth()) {
               g.drawImage(screenImages[21 + (theme << 1) + 1], column, rowY - waveOffset, Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(0, 0, 132, 176);
            rowY += 8;

            for(column = 0; column < 132; column += 16) {
               g.drawImage(screenImages[21 + (theme << 1)], column, rowY, Graphics.TOP | Graphics.LEFT);
            }

            // Below the 8-pixel strip and a 63-pixel frame band, the rest of the screen is filled
            // with the theme's first palette color.
            rowY += 63;
            g.setColor(waterPalettes[theme << 2]);
            g.fillRect(0, rowY, 132, 176 - rowY);
         }

      }
   }

   private void buildWaterImages() {
      waterPalettes = GameMidlet.readIntTable(164);

      try {
         loadWaterSources();

         for(int theme = 0; theme < 5; ++theme) {
            screenImages[21 + (theme << 1)] = makeWaterBand(theme);
            screenImages[21 + (theme << 1) + 1] = makeWaterSurface(theme);
            // loadStep counts how many themes have loaded so far. If loading fails, the count stops
            // there and the images loaded so far are kept.
            ++this.loadStep;
         }
      } catch (Exception e) {
      }

      // The source images and the scratch buffer are needed only while the themed images are
      // built. They are dropped afterwards to free memory.
      releaseWaterSources();
   }

   private Image makeWaterBand(int theme) {
      return recolorWaterBand(theme);
   }

   private Image makeWaterSurface(int theme) {
      return maskWaterSurface();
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
      this.defaultVolume = 100;
      loadState(midlet);
   }

   private static void loadWaterSources() throws IOException {
      waterSurfaceSource = GameMidlet.createImage(165);
      waterBandSource = GameMidlet.createImage(163);
      // The buffer holds at least 1024 ints, because recolorWaterBand reads a 16x64 region into it.
      pixelBuffer = new int[maxOf(1024, waterSurfaceSource.getHeight() * waterSurfaceSource.getWidth())];
   }

   private static void releaseWaterSources() {
      pixelBuffer = null;
      waterSurfaceSource = null;
      waterBandSource = null;
   }

   // Replaces every opaque pixel's low nibble with a color from the theme's palette
   private static Image recolorWaterBand(int theme) {
      // A 16x64 region is read, so this needs pixelBuffer to hold 1024 ints. The palette has four
      // entries per theme, so the nibble is expected to be 0 to 3.
      waterBandSource.getRGB(pixelBuffer, 0, 16, 0, 0, 16, 64);

      for(int index = 0; index < 1024; ++index) {
         if ((pixelBuffer[index] & -16777216) != 0) {
            // Fully transparent pixels are left alone. Every other pixel is replaced entirely by
            // the palette color, including its alpha.
            pixelBuffer[index] = waterPalettes[(theme << 2) + (pixelBuffer[index] & 15)];
         }
      }

      Image image = Image.createRGBImage(pixelBuffer, 16, 64, true);
      return image;
   }

   // Copies the image with pure black turned transparent
   private static Image maskWaterSurface() {
      int width = waterSurfaceSource.getWidth();
      int height = waterSurfaceSource.getHeight();
      waterSurfaceSource.getRGB(pixelBuffer, 0, width, 0, 0, width, height);

      for(int index = 0; index < width * height; ++index) {
         // Only exact opaque black (0xFF000000) becomes transparent. Near-black pixels are kept.
         if (pixelBuffer[index] == -16777216) {
            pixelBuffer[index] = 0;
         }
      }

      Image image = Image.createRGBImage(pixelBuffer, width, height, true);
      return image;
   }

   public static void allocWalkerImages(int count) {
      shapeImages = new Image[count];
   }

   public static void loadWalkerImage(int index, byte[] data, int offset, int length) {
      shapeImages[index] = Image.createImage(data, offset, length);
   }

   private static void drawWalkerImage(Graphics g, int index, int x, int y, boolean mirrored) {
      int width = shapeImages[index].getWidth();
      int height = shapeImages[index].getHeight();
      g.drawRegion(shapeImages[index], 0, 0, width, height, mirrored ? 2 : 0, x, y, Graphics.TOP | Graphics.LEFT);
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
      g.drawRegion(sheet, sourceX, sourceY, frameWidth, frameHeight, transform, left, top, Graphics.TOP | Graphics.LEFT);
   }

   private static void drawPolygon(Graphics g, int x, int y, int shapeValue, int shapeSet, int color) {
      int shape = shapeValue & 0xffff;
      if (shape != 0) {
         // A shape value of 0 means "none". Shape n uses the six ints (three x,y pairs) starting
         // at (n-1)*6.
         --shape;
         int offset = shape * 6;
         g.setColor(color);
         g.fillTriangle(x + triangleCorners[shapeSet][offset + 0], y + triangleCorners[shapeSet][offset + 1], x + triangleCorners[shapeSet][offset + 2], y + triangleCorners[shapeSet][offset + 3], x + triangleCorners[shapeSet][offset + 4], y + triangleCorners[shapeSet][offset + 5]);
      }
   }
}
