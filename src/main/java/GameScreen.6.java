import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener
{
    public int cursorX;
    public int cursorY;
    int cursorX2;
    int cursorY2;

    private Thread gameThread;
    private long lastFrameTime;
    public int frameCount;
    protected int renderCount;

    static final String[] labels;
    private short[] shortTable;
    public int selectedIndex;
    public int[] cooldowns;
    public int[] bytecode;

    // text and formatting
    static char[][] textLines;
    static int[][] lineBreaks;
    static int[][] charWidths;

    public static boolean paused2;
    public static int     currentMode;
    static boolean  dirty3;
    static long     elapsedMillis2;
    static long     frameTime2;
    static long     time2;
    static int      state2;
    static int      extraFlags;
    static int      tallyStep;
    static int      combo;
    static int      comboBase;
    static int      bonusCount;
    static int      currentBest;
    static int      baseY;
    static int      auxCounter;
    static int      bestRootY;
    static int      focusedObject;
    static int      activeOffset;
    static int      baseHeight;
    static int      hitCount;
    static int      bufferSize;
    static int      keyHeld;
    static int      limitPos;
    static int      minColumn;
    static int      elapsedMinutes;
    static int      colorIndex;
    static int      minRoot;
    static final int[] cooldownSlots;
    static int      firstCellOfActiveArea;
    static int      queuedEvent;
    static int      levelState;
    static int      bindIndex;
    static final char[] digitBuffer;
    static int[]  boardCells;
    static int[]  lineBuffer;
    static final int[] activeBlock;
    public static int[] scriptCode;
    public static int[][] frameMap;
    static int[][] grid;
    static int[] animOffsets;
    static int[] animIndex;
    static int[] colorTable;
    static int[] collisionMap;
    public static int[] arrayJ;
    public static int[] arrayK;
    public static int[] arrayL;
    public static int[] arrayM;
    public static int[] arrayP;
    public static int[] arrayR;
    public static int[] arrayS;
    public static int[] arrayT;
    public static int[] arrayV;
    static final int[] levelTable;
    public static int[] bonusTable;
    static byte[] flags;

    private void applyFlagChanges(int pos, int mode, int passwd)
    {
        // Bits 10 and 11 (0xC00) are masked out of the flag words; only those bits decide whether
        // the cooldown timer is restarted at the end.
        int newFlags      = (colorTable[mode + pos] & 0xFffff3FF)         ;
        int currentFlags  = (colorTable[extraFlags + pos] & 0xFffff3FF)   ;
        boolean isDirty         = (colorTable[mode + pos] & 0x00000C00) != 0;
        // Each action runs only on a rising edge, when a bit is set in the entry at mode but clear
        // in the entry at extraFlags, so re-applying the same flags does nothing.
        if ( (newFlags & 0x02) != 0 && (currentFlags & 0x02) == 0 )
            resetEnemies(0);
        if ( (newFlags & 0x04) != 0 && (currentFlags & 0x04) == 0 )
        {
            resetEnemies(GameMidlet.nextRandom(3));
        }
        // Towers are set up only when bit 11 of arrayL[0] is clear; in that mode queueFlagMessages
        // uses string 1063 for flag 0x08 instead of 1064.
        if ( (newFlags & 0x08) != 0 && (currentFlags & 0x08) == 0 && (arrayL[0] & (1 << 11)) == 0)
            initTowers();


        if ( (newFlags & 0x30) != 0 && (currentFlags & 0x30) == 0 )
            refreshUnitStates();
        if ( (newFlags & 0x40) != 0 && (currentFlags & 0x40) == 0 )
            setBonusStep(10);
        if ( (newFlags & 0x80) != 0 && (currentFlags & 0x80) == 0 )
            setBonusStep(11);
        // Messages are queued after the rising-edge actions, because the enemy and tower setup
        // above reads the same arrayL[0] bits that choose the message text.
        queueFlagMessages(pos, mode, passwd);
        if (isDirty )
            resetTimer(0x1999);
    }

    private void queueFlagMessages(int pos, int mode, int passwd)
    {
        int newFlags = (colorTable[mode + pos] & 0xFffff3FF);
        // s stays -1 when none of the checked arrayL[0] bits is set, and getString then gets -1 if
        // flag 0x02 or 0x04 is present.
        int  s  = -1;
        // The bits are tested in priority order, so bit 2 wins over bit 11, which wins over bits
        // 3, 4, 5 and 1.
        if ( (arrayL[0] & (1 << 2)) != 0 )
            s = 1057;
        else if ( (arrayL[0] & (1 << 11)) != 0 )
            s= 1062;
        else if ( (arrayL[0] & (1 << 3)) != 0 )
            s = 1058;
        else if ( (arrayL[0] & (1 << 4)) != 0 )
            s = 1059;
        else if ( (arrayL[0] & (1 << 5)) != 0 )
            s = 1060;
        else if ( (arrayL[0] & (1 << 1)) != 0 )
            s = 1061;

        // Flags 0x02 and 0x04 both write slot 7 with the same string, so a later write only
        // overwrites it with the same text.
        if ( ( newFlags & 0x02) != 0 )
            setText(7, getString(s), passwd );

        if ( (newFlags & 0x04) != 0 )
            setText(7, getString(s), passwd );

        if ((newFlags & 0x01) != 0)
        {
            setText(5, getLevelLabel(), passwd);
            setText(6, getLevelName(), passwd);
        }

        if ((newFlags & 0x100) != 0)
            setText(13, getString(1045), passwd);


        if ( (newFlags & 0x08) != 0 )
        {
            if ( (arrayL[0] & (1 << 11)) != 0 )
                setText(8, getString(1063), passwd);
            else
                setText(8, getString(1064), passwd);
        }


        if ( (newFlags & 0x08) != 0 )
            setText(9, getString(1065), passwd);
        if ( (newFlags & 0x20) != 0 )
            setText(10, getString(1066), passwd);
        if ( (newFlags & 0x40) != 0 )
            setText(11, getString(1067), passwd);
        if ( (newFlags & 0x80) != 0 )
            setText(12, getString(1068), passwd);
    }

    /**
     * This replaces animIndex with five fresh 22-int records; select is stored in colorIndex,
     * which countSpawnedUnits returns when bit 11 of arrayL[0] is set.
     */
    private static void resetEnemies(int select)
    {
        int newEnemy = 11;
       if ( (arrayL[0] & (1 << 2)) != 0 )
            newEnemy = 21;
        else if ( (arrayL[0] & (1 << 3)) != 0 )
            newEnemy = 21;
        else if ( (arrayL[0] & (1 << 4)) != 0 )
            newEnemy = 22;
        else if ( (arrayL[0] & (1 << 5)) != 0 )
            newEnemy = 10;
        else if ( (arrayL[0] & (1 << 1)) != 0 )
            newEnemy = 11;
        animIndex = new int[5*22];
        for (int i=0; i<animIndex.length; i+=22)
        {
            animIndex[i+0] |= 1;
            animIndex[i+4] = newEnemy;
            // The random value 1..5 is shifted left by 8, so slot 5 holds 256..1280, the same
            // scale as the 256 (1*256) written to slot 3.
            animIndex[i+5] = GameMidlet.nextRandom(5)+1;
            animIndex[i+5] <<= 8;
            animIndex[i+3] = 256;
        }
        colorIndex = select;
    }

    /**
     * In bit-11 mode the count comes from colorIndex, which applyPendingCommand case 0x04
     * increments; otherwise it counts arrayJ records that have bit 0x08 set.
     */
    private static int countSpawnedUnits()
    {
        int z = 0;
        if ((arrayL[0] & (1 << 11)) != 0)
        {
            z = colorIndex;
        }
        else
        {
            for (int i=0; i<arrayJ.length; i+=22)
                if ((arrayJ[i+0] & 0x08) != 0)
                    z++;
        }
        return z;
    }

    private static void initTowers()
    {
        // A count of zero in arrayL[8] means one tower for each arrayJ record; arrayJ.length is
        // assumed to be a multiple of 22.
        int cnt = arrayL[8];
        if ( cnt == 0 )
            cnt = arrayJ.length / 22;
        animOffsets = new int[22*cnt];

        for (int i=0; i<animOffsets.length; i+=22)
        {
            int newEnemy = 21;
            animOffsets[i+0] |= 1;
            // A random value of 9 out of 0..9 gives enemy type 22 about one time in ten; otherwise
            // the type is 21.
            if ( GameMidlet.nextRandom(10) == 9 )
                newEnemy = 22;
            animOffsets[i+4] = newEnemy;
            animOffsets[i+5] = GameMidlet.nextRandom(5)+1;
            animOffsets[i+5] <<= 8;
            animOffsets[i+3] = 256;
        }
    }

    private static void refreshUnitStates()
    {
        int newEnemy = 10;
        if ( (arrayL[0] & (1 << 4)) != 0 )
            newEnemy = 22;

        for ( int i=0; i<arrayJ.length; i+=22 )
        {
            // Every record gets type 11 first; a record with bit 0x08 ends up as type 21 even when
            // bit 0x04 is also set, because that check comes second.
            arrayJ[i+4] = 11;
            if ( (arrayJ[i+0] & 0x04) != 0 )
            {
                arrayJ[i+4] = newEnemy;
                arrayJ[i+0] |= 1;
                arrayJ[i+5] = GameMidlet.nextRandom(5)+1;
                arrayJ[i+5] <<= 8;
            }
            if ( (arrayJ[i+0] & 0x08) != 0 )
            {
                arrayJ[i+4] = 21;
                arrayJ[i+0] |= 1;
                arrayJ[i+5] = GameMidlet.nextRandom(5)+1;
                arrayJ[i+5] <<= 8;
            }
        }
    }

    private static void updateTowerTimers(long d)
    {
        if ( animOffsets != null )
        {
            for (int i=0; i< animOffsets.length; i+=22)
            {
                ArrayUtil.advance(d, animOffsets, i);
                // An idle record (state 0) switches to state 30 once slot 7 exceeds a random value
                // from 1000 to 1999, which spreads the transitions out.
                if (ArrayUtil.getState( animOffsets, i) == 0 &&  animOffsets[i+7] > GameMidlet.nextRandom(1000) + 1000 )
                    ArrayUtil.setValue( animOffsets, i, 30 );
            }
        }
        if (animIndex != null)
        {
            for (int i = 0; i < animIndex.length; i += 22)
            {
                ArrayUtil.advance(d, animIndex, i);
                if (ArrayUtil.getState( animIndex, i) == 0 &&  animIndex[i+7] > GameMidlet.nextRandom(1000) + 1000 )
                    ArrayUtil.setValue( animIndex, i, 30 );
            }
        }
    }

    private static void updateUnitTimers(long d, boolean hardSpawn)
    {
        for (int i = 0; i < arrayJ.length; i += 22)
        {
            ArrayUtil.advance(d, arrayJ, i);
            // With hardSpawn the new state is 5 instead of 30.
            if ((ArrayUtil.getState(arrayJ, i) == 0) && (arrayJ[i+7] > GameMidlet.nextRandom(1000) + 1000) )
                ArrayUtil.setValue( arrayJ, i, hardSpawn ? 5 : 30 );
        }
    }

    private void processTimedEvents(long t2)
    {
        // s numbers the work items across all three tables in order, so currentMode acts as one
        // cursor through arrayV, arrayS, arrayT and then the player unit.
        int s = 0;
        if ( paused2 && (t2 & 0x400L) != 0 )
        {
            if ( isPaused() )
                showStartMenu();
            if ( (state2 & 0x400) != 0 )
            {
                queueFlagMessages(0, extraFlags, 92);
                queueFlagMessages(1, extraFlags, 100);
                queueFlagMessages(2, extraFlags, 100);
            }
            if ( (state2 & 0x40) != 0)
                showMainMenu();
            if ( activeOffset != -1)
                measureLabel();
        }
        // At most one item is processed per call, then the method returns; after the last table
        // the player unit is set up and the cursor wraps to 0.
        if ( paused2 && (t2 & 0x800L ) != 0)
        {
            // The last 7-int record of arrayV is left out of this loop; initPlayerUnit and
            // spawnEffect write that record.
            for (int i = 0; i<arrayV.length - 7; i+=7, s++)
            {
                if (currentMode == s)
                {
                    processTile(i);
                    currentMode++;
                    return;
                }
            }
            for (int i=0; i<arrayS.length; i+=16, s++)
            {
                if ( currentMode == s )
                {
                    spawnEffect(i);
                    currentMode++;
                    return;
                }
            }
            for (int i=0; i<arrayT.length; i+=6, s++)
            {
                if ( currentMode == s )
                {
                    appendCommand(i);
                    currentMode++;
                    return;
                }
            }
            if ( currentMode == s )
            {
                initPlayerUnit();
                currentMode = 0;
                return;
            }
        }
    }

    private void updateGameState(long elapsedMs, long gameTime, long mainTime)
    {
        processTimedEvents(mainTime);
        // While paused, time2 shows the message once between 10 s and 20 s, jumps to 20001 so it
        // is not shown again, and wraps to 0 after 25 s.
        if ( isPaused() )
        {
            time2 += elapsedMs;
            // The mask 0x100020 is the input test used throughout this method to skip or advance a
            // phase.
            if ( (mainTime & 0x100020L) != 0 )
                hideMenu();
            if (time2 > 10000 && time2 < 20000)
            {
                setText(0, getString(1045), 116);
                time2 = 20001;
            }
            if ( time2 > 25000)
                time2 = 0;

        }
        else
        {
            frameTime2 += elapsedMs;
            switch ( state2 )
            {
                case 0x20:
                {
                    boolean isCutscene = (arrayV[activeOffset+0] & 0x40000000) != 0;
                    if ( !isCutscene )
                    {
                        // Both bit 27 and bit 5 must be set; with only one of them the tick is
                        // skipped.
                        boolean isSun = (arrayV[activeOffset+0] & 0x08000020) == (1 << 27) + (1 << 5);
                        if ( isSun )
                            ArrayUtil.tick(elapsedMs);
                        updateScripts();
                        break;
                    }
                }
                // with bit 30 set on the active entry this falls through to 0x80
                case 0x80:
                {
                    elapsedMillis2 += elapsedMs;
                    updateThrottles(elapsedMs);
                    updateMinuteProgress(elapsedMs);
                    updateTriggers();
                    updatePlayer(elapsedMs);
                    updateWorld(gameTime, mainTime);
                    ArrayUtil.tick(elapsedMs);
                    applyPendingCommand();
                    updateScripts();
                    if ( (arrayL[0] & 0x02) != 0 )
                        setState(0x100, 0);
                    arrayL[0] &= ~0x80;
                    break;
                }
                case 0x40:
                {
                    // Input can jump straight to sub-state 0x100 only from sub-states 0x04 through
                    // 0x80.
                    if ( extraFlags >= 0x04 && extraFlags <= 0x80 )
                    {
                        if ((mainTime & 0x100020L) != 0)
                            setState(0x40, 0x100);
                    }
                    switch (extraFlags)
                    {
                        case 0x01:
                        {
                            if ( advanceWeapon(elapsedMs) )
                                setState(0x40, 0x02);
                            break;
                        }
                        case 0x02:
                        {
                            if ( frameTime2 > 500 || (mainTime & 0x100020L) != 0 )
                                setState(0x40, 0x04);
                            break;
                        }
                        case 0x04:
                        {
                            updateTowerTimers(elapsedMs);
                            if ( frameTime2 > 10000 )
                                setState(0x40, 0x08);
                            break;
                        }
                        case 0x80:
                        {
                            if ( advanceWeapon(elapsedMs) )
                                setState(0x40, 0x04);
                            break;
                        }
                        case 0x100:
                        {
                            if ( advanceWeapon(elapsedMs) )
                                setState(0x80, 0);
                            break;
                        }
                        case 0x08:
                        case 0x10:
                        case 0x40:
                        {
                            // Sub-states 0x08, 0x10 and 0x40 each move to the next bit (0x10,
                            // 0x20, 0x80) when the cooldown settles.
                            if ( advanceWeapon(elapsedMs) )
                                setState(0x40, extraFlags << 1);
                            break;
                        }
                        case 0x20:
                        {
                            if ( frameTime2 > 5000 )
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
                    resetPlayer();
                    updatePlayer(elapsedMs);
                    ArrayUtil.tick(elapsedMs);
                    updateThrottles(elapsedMs);
                    if (frameTime2 > 1000)
                    {
                        if ( (arrayL[0] & 0x830) != 0)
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
                    resetPlayer();
                    updatePlayer(elapsedMs);
                    updateThrottles(elapsedMs);
                    decayCooldowns();
                    boolean r = (arrayL[0] & 0x30) != 0;
                    boolean r2 = (arrayL[0] & (1 << 11)) != 0;
                    updateTowerTimers(elapsedMs);
                    updateUnitTimers(elapsedMs, r);
                    if ( (state2 & 0x200) != 0)
                    {
                        if ( advanceWeapon(elapsedMs) || checkWeaponTrigger(mainTime) )
                            setState(0x400, 0);
                    }
                    else if ( (state2 & 0x800) != 0 )
                    {
                        if ( advanceWeapon(elapsedMs) || checkWeaponTrigger(mainTime) )
                        {
                            recordLevelResult((r2 || r));
                            setState(8, 0);
                        }
                    }
                    else
                    {
                        // b0 is true for entry 0, or when any of the three flag words has a bit
                        // from 0xC00 set; those entries wait for the cooldown to settle instead of
                        // for a fixed time.
                        boolean b0 = (extraFlags == 0 || ((colorTable[extraFlags+0] | colorTable[extraFlags+1] | colorTable[extraFlags+2]) & 0xC00) != 0);
                        int mode = colorTable[extraFlags+3] & 0x7fffffff;
                        int param = colorTable[extraFlags+4];
                        // The top bit of word 3 marks an entry that input can skip to state 0x800;
                        // the low 31 bits are the mode.
                        if ((colorTable[extraFlags+3] & 0x80000000) != 0 && (mainTime & 0x100020L) != 0)
                        {
                            setState(0x800, 0);
                            break;
                        }
                        // A negative param selects a reserve to pay out: -1 uses arrayL[10] and -2
                        // uses arrayL[11]; any other negative value waits with no way forward.
                        if ( !b0 && param < 0 )
                        {
                            switch (param)
                            {
                                default:
                                    break;
                                case -1:
                                {
                                    if ( tryUseReserve(mainTime, 10) )
                                        setState(0x400, mode * 5);
                                    break;
                                }
                                case -2:
                                {
                                    if ( tryUseReserve(mainTime, 11) )
                                        setState(0x400, mode * 5);
                                    break;
                                }
                            }
                            break;
                        }
                        if ( (b0 && (advanceWeapon(elapsedMs) || checkWeaponTrigger(mainTime)))
                                || (!b0 && param > 0 && frameTime2 > param)
                                || (mainTime & 0x100020L) != 0 )
                        {
                            switch (mode)
                            {
                                default:
                                {
                                    // Most modes jump to entry mode*5; entries in colorTable are 5
                                    // ints long, for example mode 3 gives offset 15.
                                    setState(0x400, mode * 5);
                                    break;
                                }
                                case 0x10000:
                                {
                                    if (r)
                                        setState(0x400, 25);
                                    else if ( (arrayL[9]) == 0)
                                    {
                                        if (countSpawnedUnits() == 0)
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
                                    if (countSpawnedUnits() != 0)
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
            updateTileFlags();
            updateSprites();
            updateEffects();
            updateEntities(elapsedMs, gameTime, mainTime);
            updateCamera(gameTime);
        }
    }

    private static void setBonusStep(int idx)
    {
        // One tenth of the reserve is paid out on each tally step, so ten steps empty it, apart
        // from a remainder of less than ten.
        bonusCount = arrayL[idx] / 10;
    }

    /**
     * A nonzero b, meaning input is held, pays out the whole reserve at once; steps 11..19 pay in
     * portions, step 20 pays the rest, and the tally finishes only after step 20.
     */
    private static boolean tryUseReserve(long b, int idx)
    {
        boolean done = false;
        if ( b != 0 )
        {
            comboBase += arrayL[idx];
            arrayL[idx] = 0;
            done = true;
        }
        else if ( tallyStep > 10 && tallyStep < 20 )
        {
            comboBase += bonusCount;
            arrayL[idx] -= bonusCount;
        }
        else if ( tallyStep == 20 )
        {
            comboBase += arrayL[idx];
            arrayL[idx] = 0;
        }
        else if ( tallyStep > 20 )
        {
            done = true;
        }
        return done;
    }

    /**
     * A value of -1 keeps the command in arrayL[7]; when startBindQueue is set, bit 0x400 holds
     * the command until applyPendingCommand clears it.
     */
    private static void requestMode(int param0, boolean startBindQueue)
    {
        if ( param0 != -1 )
            arrayL[7] = param0;
        if ( startBindQueue )
        {
            arrayL[0] |= 0x400;
            if (param0 == 1)
                state2 = 0x80;
        }
    }

    private void applyPendingCommand()
    {
        if ( (arrayL[0] & 0x400) != 0 )
        {
            switch (arrayL[7])
            {
                case 0x02:
                {
                    for (int i=0; i<arrayJ.length; i+=22)
                    {
                        if ((arrayJ[i + 0] & 1) != 0)
                        {
                            arrayJ[i+0] |= 0x04;
                            arrayJ[i+4] = 10;
                            arrayJ[i+5] = 1 * 256;
                        }
                    }
                    break;
                }
                case 0x04:
                {
                    for (int i=0; i<arrayJ.length; i+=22)
                    {
                        if ((arrayJ[i + 0] & 1) != 0)
                        {
                            arrayJ[i+0] |= 0x08;
                            arrayJ[i+4] = 17;
                            arrayJ[i+5] = 1 * 256;
                            colorIndex++;
                        }
                    }
                    break;
                }
                case 0x08:
                {
                    if (arrayM != null && arrayM.length > 0)
                        combo = -(arrayM[2] / 9);
                    break;
                }
                case 0x10:
                {
                    if (arrayM != null && arrayM.length > 0)
                    {
                        arrayM[0] |= 4;
                        arrayM[3] = 0;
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
                    for (int i=0; i<arrayS.length; i+=16)
                    {
                        arrayS[i+0] &= ~1;
                    }
                    break;
                }
                case 0x40:
                {
                    for (int i=0; i<arrayT.length; i+=6)
                    {
                        if ((arrayT[i + 0] & 1) != 0)
                            applyObjectAction(i);
                    }
                    break;
                }
                default:
                    break;
            }
            // The bit is cleared even for unknown commands, so each queued command runs at most
            // once.
            arrayL[0] &= ~0x400;
        }
    }

    private void resetTimer(int param0)
    {
        setSlot(cooldownSlots, 0, param0);
    }

    private boolean advanceWeapon(long b)
    {
        return advanceCooldown(cooldownSlots, 0);
    }

    private boolean checkWeaponTrigger(long b)
    {
        return resetOnEvent(cooldownSlots, 0, b);
    }

    private static boolean resetOnEvent(int[] slots, int idx, long b)
    {
        boolean b2 = false;
        if ( (b & 0x100020L) != 0 )
        {
            // Input resets the slot to 1.0 at rest, which ends the bounce early with the same
            // result as a natural settle.
            slots[idx + 0] = 0;
            slots[idx + 1] = 65536;
            b2 = true;
        }
        return b2;
    }

    private static void setSlot(int[] slots, int base, int param1)
    {
        slots[base + 0] = 0;
        slots[base + 1] = param1;
    }

    // bouncing value in 16.16 fixed point; true once it has come to rest at 1.0
    private static boolean advanceCooldown(int[] s, int base)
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

    private void updateThrottles(long b)
    {
        if ( dirty3 )
            cooldownSlots[3] = 0;
        stepValue(b, 2, 50000, 10000, 37);
        stepValue(b, 4, 50000, 10000, 37);
    }

    /**
     * Slot idx+1 is a timer; while it is negative the value in slot idx drops toward -param4, and
     * from 0 up to param3 it recovers toward 0; at param3 the timer wraps to -param2.
     */
    private static void stepValue(long b, int idx, int param2, int param3, int param4)
    {
        cooldownSlots[idx+1] += (int)b;
        if ( cooldownSlots[idx+1] < 0 )
        {
            if (cooldownSlots[idx] > -param4)
                cooldownSlots[idx]--;
        }
        else
        {
            if ( cooldownSlots[idx + 1] < param3)
            {
                if (cooldownSlots[idx] < 0)
                    cooldownSlots[idx]++;
            }
            else
                cooldownSlots[idx + 1] = -param2;
        }
    }

    private static void primeCooldowns()
    {
        cooldownSlots[3] = 5000;
        cooldownSlots[5] = 5000;
    }

    private static void decayCooldowns()
    {
        cooldownSlots[2] -= 2;
        cooldownSlots[4] -= 2;
    }

    private void updateMinuteProgress(long b)
    {
        if ( (arrayL[0] & 0x800) != 0 )
        {
            updateWaves(b);
            // Growth stops once ten minutes have passed; each new minute adds 5 to arrayM[3] and
            // moves each matching property linearly from collisionMap[j+1] toward
            // collisionMap[j+2].
            int m = (int)(elapsedMillis2 / 60000);
            if ( elapsedMinutes != m && elapsedMinutes < 10 )
            {
                elapsedMinutes = m;
                initPlayerUnit();
                arrayM[3] += 5;
                for ( int j=0; j<collisionMap.length; j+=3 )
                {
                    for ( int i=0; i<arrayP[1]; i++ )
                    {
                        int property = arrayP[2+(i<<1)];
                        int a1v = 0;
                        int value = 0;
                        a1v = arrayP[2+(i<<1)+1];
                        if ( (value = a1v) > 0 )
                            if ( property == collisionMap[j] )
                            {
                                // For example, with min 100, max 200 and 4 minutes, the value is
                                // 100 + 100*4/10 = 140; only properties that already have a
                                // positive value are updated.
                                value = collisionMap[j+1] + (collisionMap[j+2] - collisionMap[j+1]) * elapsedMinutes / 10;
                                int result = value;
                                arrayP[2+(i<<1)+1] = result;
                            }
                    }
                }
            }
        }
    }

    private void initPlayerUnit()
    {
        int c = arrayV.length - 7;
        arrayV[c+0] = 0xE0010E01;
        arrayV[c+1] = 0x4200;
        arrayV[c+2] = baseY;
        arrayV[c+3] = 0x440;
        arrayV[c+4] = 0;
        arrayV[c+5] = 0;
        arrayV[c+6] = 0;
        processTile(c);
    }

    private void updateWaves(long b)
    {
        int i3 = baseY + 0xB900;
        int spread = GameMidlet.nextRandom(3) + 2;
        // Each table adds a record above the highest one it already has; records are spawned only
        // up to the y limit i3.
        findFreeSlot(arrayT, 6, 0x5800, 7 + (GameMidlet.nextRandom(2) - 1), i3);
        findFreeSlot(arrayS, 16, 0xB000, 14 - spread, i3);
        int t;
        i3 -= 0x2400;
        t = findFreeSlot(arrayR, 8, 0x10800, 14 - spread, i3);

        for (int i=0; i<arrayR.length; i+=8)
        {
            if ((arrayR[i + 0] & 0x0001) != 0)
            {
                int x = arrayR[i + 1];
                int y = arrayR[i + 2];
                arrayR[i + 3] = pixelToIndex(x);
                arrayR[i + 4] = pixelToCell(y);
                int idx = arrayR[i + 4] * 14 + arrayR[i + 3];
                arrayR[i + 1] = columnToPixel(idx);
                arrayR[i + 2] = rowToPixel(idx);
                if ( (arrayR[i + 0] & 0x0004) != 0 )
                    if ( advanceCooldown(arrayR, i+6) )
                    {
                        arrayR[i + 0] &= ~0x0004;
                        int h = 0;
                        for (int n = 0; n < arrayJ.length; n += 22)
                        {
                            if ((arrayJ[n + 0] >> 0 & 1) != 0)
                                h++;
                        }
                        // New units come out only while the number of live ones is at most half
                        // the elapsed minutes.
                        if ( h <= (elapsedMinutes >> 1) )
                            for ( int j=0; j<arrayJ.length; j+=22 )
                            {
                                if ( (arrayJ[j+0] & 0x0001) == 0 )
                                {
                                    arrayJ[j+0] = 0x0001;
                                    arrayJ[j+1] = arrayR[i+1]+0x0900;
                                    arrayJ[j+2] = baseY + 0xB900;
                                    arrayJ[j+5] = GameMidlet.nextRandom(5)+1;
                                    arrayJ[j+5] <<= 8;
                                    arrayJ[j+3] = 1 * 256;
                                    arrayJ[j+4] = 19;
                                    break;
                                }
                            }
                    }
            }
            // The slot picked by findFreeSlot this call starts a bounce from 0.1 (0x1999), and bit
            // 0x0004 marks that bounce as running.
            if (i == t)
            {
                setSlot(arrayR, i + 6, 0x1999);
                arrayR[i + 0] |= 0x0004;
            }
        }
    }

    private static int findFreeSlot(int[] arr, int stride, int param2, int i, int param4)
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
        // An empty table places its first record at param2 in column i; later records go in a
        // random column from 2 to 11.
        if (k == 0)
        {
            k = param2;
            col = i;
        }
        else
            k += j * 0x900;
        if (k <= param4)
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

    private void updateTileFlags()
    {
        for ( int i=0; i<arrayK.length; i+=4 )
        {
            int cell = cellIndex(arrayK[i+2], arrayK[i+1]);

            if (isSpecialTile(boardCells[cell]))
                arrayK[i+0] &= ~0x40;
            else
                arrayK[i+0] |= 0x40;

            // This reads the cell to the left, cell-1, which needs cell > 0.
            if (isSpecialTile(boardCells[cell-1]))
                arrayK[i+0] &= ~0x20;
            else
                arrayK[i+0] |= 0x20;

            // Bit 0x04 is set only when neither neighbour test set a bit, meaning both cells are
            // special tiles.
            if ((arrayK[i+0] & (0x40+0x20)) == 0)
                arrayK[i+0] |= 0x04;
            else
                arrayK[i+0] &= ~0x04;
        }
    }

    private void spawnEffect(int dataOffset)
    {
        int b = 0;
        int n = arrayV.length - 7;
        b = 0x8800;
        // Records with x at or beyond 0x3f00 get the wider size flag 0x11000.
        if (arrayS[dataOffset+1] >= 0x3f00)
            b = 0x11000;
        arrayV[n+0] = 0x70000401|b;
        arrayV[n+1] = -1;
        arrayV[n+2] = -1;
        arrayV[n+3] = 1087+arrayS[dataOffset+11];
        arrayV[n+4] = 0;
        arrayV[n+5] = 0;
        // Bit 19 marks the record as coming from arrayS, and the low bits hold the arrayS record
        // number (dataOffset/16).
        arrayV[n+6] = 0x80000|(dataOffset/16);
        processTile(n);
    }
}
