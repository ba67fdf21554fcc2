import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener
{
    public int screenWidth;
    public int screenHeight;
    private Thread gameThread;
    private long lastTickTime;
    public int frameCounter3;
    static final String[] labels;
    private Player[] players;
    private short[] shortTable;
    public int frameCounter4;
    public int[] cooldowns;
    static final int[] rowSpacing;
    static int[][] charWidths;
    static boolean gameOver;
    static boolean dirty3;
    static long frameTime1;
    static long frameTime2;
    static int extraState;
    static int extraFlags;
    static int cursorX3;
    static int cursorX4;
    static int currentBest;
    static int baseY;
    static int auxCounter;
    static int bonusCount;
    static int direction;
    static int activeOffset;
    static int focusIndex;
    static int baseHeight;
    static int hitCount;
    static int bufferSize;
    static int lastKeyState;
    static int pauseTicks;
    static int fadeTicks;
    static int[] boardCells;
    static int[] bufferL;
    static final int[] defaultL;
    public static int[] bufferM;
    static int[] positionsY;
    static int[][] animTables;
    static int[] bulletXs;
    static int[] bulletYs;
    static int[][] gridE;
    static int[][] collisionMap2;
    static int[] gridW;
    static int[][] gridG;
    static int[] gridX;
    static int[][] gridH;
    static final int[] indexTable;
    public static int[] animFrames;
    public static int[] arrayJ;
    public static int[] arrayK;
    public static int[] arrayL;
    public static int[] arrayM;
    public static int[] arrayU;
    public static int[] arrayV;
    public static int[][] tileGrid;
    public static int[] panelX;
    static final int[] levelTable;
    public static int[] stack;
    public static int[] panelH;
    public static int[] panelFlags;
    static byte flags[];
    static byte changeFlags;

    private void updateCamera(long l)
    {
        int i1 = baseY;
        boolean flag3 = false;
        if((arrayL[0] & 0x800) != 0 && lastKeyState > 0)
            direction = lastKeyState - 6912;
        else
            direction = arrayL[5];
        // Modes 16 and 8 follow the keys directly; every other mode eases toward a computed
        // target.
        if(extraState != 16 && extraState != 8)
        {
            int i3;
            // A pending tile (bit 0x20) whose entry at offset 1 is zero pins the target to its
            // stored value at offset 2.
            if((extraState & 0x20) != 0 && arrayV[activeOffset + 1] == 0)
            {
                i3 = arrayV[activeOffset + 2];
            } else
            if((extraState & 0x48) == 0 && (arrayL[0] & 0x80) == 0)
            {
                bonusCount = 0;
                if(arrayJ.length != 0)
                {
                    // A single 22-int record, or arrayL[0] bit 8, uses the first record's
                    // position; otherwise the minimum over active records, excluding kind 18, is
                    // taken, starting from arrayL[3].
                    if(arrayJ.length != 22 && (arrayL[0] & 8) == 0)
                    {
                        bonusCount = arrayL[3];
                        for(int k = 0; k < arrayJ.length; k += 22)
                            if((arrayJ[k + 0] & 1) != 0 && arrayJ[k + 4] != 18 && arrayJ[k + 2] < bonusCount)
                                bonusCount = arrayJ[k + 2];

                    } else
                    {
                        bonusCount = arrayJ[2];
                    }
                }
                int j1 = 0;
                // Scans down from the cell under bonusCount+2304 until it finds an occupied or
                // zoned cell; reaching index 0 without a hit leaves j1 at 0.
                for(int i2 = cellIndex(bonusCount + 2304, 0); i2 >= 0; i2--)
                {
                    // An index past boardCells.length falls back to the current baseY for both
                    // values and stops the scan.
                    if(i2 > boardCells.length || i2 < 0)
                    {
                        j1 = baseY;
                        bonusCount = baseY;
                        break;
                    }
                    if(boardCells[i2] != 0 || isInZone(i2))
                    {
                        // The row's pixel is shifted down by 2304, the same offset applied to
                        // bonusCount before the scan.
                        j1 = rowToPixel(i2) + 2304;
                        break;
                    }
                }

                int j = minOf(bonusCount, j1);
                int k1 = j1;
                // When defaultL is active, its position caps the target; if it lies above the
                // other candidates the camera halves the gap instead of stepping by 1152.
                if((defaultL[0] & 1) != 0 && (k1 = defaultL[2]) < j)
                    flag3 = true;
                // The target sits 9856 units above the lowest point of interest.
                i3 = minOf(j, k1) - 9856;
            } else
            {
                i3 = arrayL[4];
            }
            if(dirty3 || extraState > 128)
            {
                // auxCounter equal to -1 means unset; it is latched once to bonusCount-29696 and
                // then held while dirty3 is set or extraState is above 128.
                if(auxCounter == -1)
                    auxCounter = bonusCount - 29696;
                i3 = auxCounter;
            }
            // move towards the target, at most 1152 units per step
            if(absValue(i3 - baseY) < 1152)
                baseY = i3;
            else
            if(flag3)
                baseY = baseY + i3 >> 1;
            else
            if(i3 < baseY)
                baseY -= 1152;
            else
                baseY += 1152;
        } else
        {
            // Each mask covers two key bits, so either key of the pair scrolls.
            if((l & 0x40004L) != 0L)
                baseY += 1152;
            if((l & 0x80100L) != 0L)
                baseY -= 1152;
        }
        // In mode 16 the upper bound is also held at -512 or less, so free scrolling can reach at
        // least that far.
        if(extraState == 16)
        {
            if(baseY < minOf(direction, -512))
                baseY = minOf(direction, -512);
        } else
        if(baseY < direction)
            baseY = direction;
        int l1;
        if((arrayL[0] & 0x800) != 0)
        {
            if(extraState == 16)
                l1 = bufferSize;
            else
                l1 = baseY;
        } else
        {
            // Without bit 0x800 the lower bound is 45056 above arrayL[3]; a null or empty arrayL
            // yields -45056, though arrayL[0] was already read above.
            l1 = (arrayL != null && arrayL.length > 0 ? arrayL[3] : 0) - 45056;
        }
        // The upper clamp is applied again because l1 may be below direction; in that case the
        // lower limit l1 wins.
        if(baseY < direction)
            baseY = direction;
        if(baseY > l1)
            baseY = l1;
        // Passing bufferSize drops one row off the buffer; only one row moves per call.
        if((arrayL[0] & 0x800) != 0 && baseY > bufferSize)
            shiftWindow();
        int k2 = baseY;
        // gameOver is set whenever baseY crosses a 512-unit boundary, e.g. moving from 1000 to
        // 1100 crosses 1024 and sets it.
        if(k2 >> 9 != i1 >> 9)
            gameOver = true;
        else
            gameOver = false;
    }

    /**
     * Drops the top row of 14 cells and moves every later cell up one row, advancing the window by
     * 2304 units; the last row keeps its old values.
     */
    private static void shiftWindow()
    {
        bufferSize += 2304;
        lastKeyState += 2304;
        for(int j = 14; j < boardCells.length; j++)
            boardCells[j - 14] = boardCells[j];

        // Pushes arrayM[2] to at least 18432 below the new lastKeyState; it is never lowered here.
        int i = lastKeyState + 18432;
        if(arrayM[2] < i)
            arrayM[2] = i;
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
        // fadeTicks is the visit stamp, so the tables need no clearing on each search; near
        // overflow they are wiped and the stamp restarts.
        if(fadeTicks > 1000000)
        {
            for(int j1 = 0; j1 < 14; j1++)
            {
                for(int k1 = 0; k1 < 10; k1++)
                    animTables[j1][k1] = 0;

            }
            fadeTicks = 10;
        }
        fadeTicks += 2;
        // l1 marks cells in the open list; fadeTicks marks cells already closed.
        int l1 = fadeTicks - 1;
        gridG[i][j] = 0;
        int i6 = 1;
        // positionsY is a 1-based binary min-heap of node ids ordered by gridW, the cost plus
        // heuristic.
        positionsY[1] = 1;
        bulletXs[1] = i;
        bulletYs[1] = j;
        while(i6 != 0)
        {
            int l6 = bulletXs[positionsY[1]];
            int i7 = bulletYs[positionsY[1]];
            animTables[l6][i7] = fadeTicks;
            // The root is replaced by the last heap element, then sifted down.
            i6--;
            positionsY[1] = positionsY[i6 + 1];
            // restore the heap order after taking the cheapest node
            int j2 = 1;
            do
            {
                int i2 = j2;
                if((j2 << 1) + 1 <= i6)
                {
                    // Ties move down as well because the comparison uses >=.
                    if(gridW[positionsY[i2]] >= gridW[positionsY[i2 << 1]])
                        j2 = i2 << 1;
                    if(gridW[positionsY[j2]] >= gridW[positionsY[(i2 << 1) + 1]])
                        j2 = (i2 << 1) + 1;
                } else
                if(i2 << 1 <= i6 && gridW[positionsY[i2]] >= gridW[positionsY[i2 << 1]])
                    j2 = i2 << 1;
                if(i2 == j2)
                    break;
                int i1 = positionsY[i2];
                positionsY[i2] = positionsY[j2];
                positionsY[j2] = i1;
            } while(true);
            for(int k7 = l6 - 1; k7 <= l6 + 1; k7++)
            {
                for(int l7 = i7 - 1; l7 <= i7 + 1; l7++)
                {
                    // Only the four orthogonal neighbours inside the 14x10 grid are taken,
                    // skipping closed and blocked cells, so the diagonal cost of 14 never applies.
                    if((l7 == i7 || k7 == l6) && k7 != -1 && l7 != -1 && k7 != 14 && l7 != 10 && animTables[k7][l7] != fadeTicks && cellFree(k7, l7) != 1)
                        if(animTables[k7][l7] != l1)
                        {
                            nodeCount++;
                            int m8 = i6 + 1;
                            positionsY[m8] = nodeCount;
                            bulletXs[nodeCount] = k7;
                            bulletYs[nodeCount] = l7;
                            int j8;
                            if(absValue(k7 - l6) == 1 && absValue(l7 - i7) == 1)
                                j8 = 14;
                            else
                                j8 = 10;
                            gridG[k7][l7] = gridG[l6][i7] + j8;
                            // The heuristic weights vertical distance 14 times the horizontal,
                            // e.g. dx=2, dy=1 gives 8+56=64, so the search strongly prefers
                            // closing rows first.
                            gridX[positionsY[m8]] = absValue(k7 - k) * 4 + absValue(l7 - l) * 56;
                            gridW[positionsY[m8]] = gridG[k7][l7] + gridX[positionsY[m8]];
                            gridE[k7][l7] = l6;
                            collisionMap2[k7][l7] = i7;
                            // Remembers the cell with the smallest heuristic as a fallback goal.
                            if(gridX[positionsY[m8]] < j6)
                            {
                                j6 = gridX[positionsY[m8]];
                                k5 = k7;
                                l5 = l7;
                            }
                            for(; m8 != 1 && gridW[positionsY[m8]] <= gridW[positionsY[m8 >> 1]]; m8 >>= 1)
                            {
                                int k8 = positionsY[m8 >> 1];
                                positionsY[m8 >> 1] = positionsY[m8];
                                positionsY[m8] = k8;
                            }

                            // The heap grows only after the sift-up, which compares m8 with its
                            // parents in the slots above the current size.
                            i6++;
                            animTables[k7][l7] = l1;
                        } else
                        {
                            int k8;
                            if(absValue(k7 - l6) == 1 && absValue(l7 - i7) == 1)
                                k8 = 14;
                            else
                                k8 = 10;
                            int n8 = gridG[l6][i7] + k8;
                            // A cheaper route to an open cell rewrites its parent, then re-sifts
                            // that heap entry upward.
                            if(n8 < gridG[k7][l7])
                            {
                                gridE[k7][l7] = l6;
                                collisionMap2[k7][l7] = i7;
                                gridG[k7][l7] = n8;
                                for(int l8 = 1; l8 <= i6; l8++)
                                {
                                    if(bulletXs[positionsY[l8]] != k7 || bulletYs[positionsY[l8]] != l7)
                                        continue;
                                    gridW[positionsY[l8]] = gridG[k7][l7] + gridX[positionsY[l8]];
                                    for(int i9 = l8; i9 != 1 && gridW[positionsY[i9]] < gridW[positionsY[i9 >> 1]]; i9 >>= 1)
                                    {
                                        int n9 = positionsY[i9 >> 1];
                                        positionsY[i9 >> 1] = positionsY[i9];
                                        positionsY[i9] = n9;
                                    }

                                    break;
                                }

                            }
                        }
                }
            }
            // The search ends once the goal enters the open list, before it is expanded.
            if(animTables[k][l] == l1)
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
            int l7 = gridE[j7][k7];
            k7 = collisionMap2[j7][k7];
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
            // Cells are stored as board indices, adding back the pauseTicks row offset.
            ai[i4o--] = j7o + (k7o + pauseTicks) * 14;
            l4o = gridE[j7o][k7o];
            k7o = collisionMap2[j7o][k7o];
            j7o = l4o;
        } while(j7o != i || k7o != j);
        // For a fallback path the tail past the point with the largest pixel row is cut off; if no
        // point beats the start, the whole path is cleared.
        if(i6 == 0)
        {
            int l7 = rowToPixel(i + (j + pauseTicks) * 14);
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

    public final void alignToTarget(int i1, boolean flag2)
    {
        // Record fields used here: +1 is x and +2 is y; +14 receives the chosen arrayK offset.
        int j1 = pixelToIndex(arrayJ[i1 + 1]);
        int i2 = pixelToCell(arrayJ[i1 + 2]);
        int j2 = j1;
        int k2 = i2;
        // With no arrayK targets, or arrayL[0] bits 0x2800, the goal is nine rows below.
        if(arrayK == null || arrayK.length == 0 || (arrayL[0] & 0x2800) != 0)
        {
            k2 += 9;
        } else
        {
            int l1 = -1;
            int k3 = 0x7fffffff;
            int i4 = -1;
            for(int l4 = 0; l4 < arrayK.length; l4 += 4)
            {
                if((arrayK[l4 + 0] & 1) == 0)
                    continue;
                int j4 = cellIndex(arrayK[l4 + 2], arrayK[l4 + 1]);
                // The signed sum of dx and dy is minimised, so targets up and to the left win even
                // when far away.
                if((arrayK[l4 + 1] - arrayJ[i1 + 1]) + (arrayK[l4 + 2] - arrayJ[i1 + 2]) < k3)
                {
                    k3 = (arrayK[l4 + 1] - arrayJ[i1 + 1]) + (arrayK[l4 + 2] - arrayJ[i1 + 2]);
                    i4 = l4;
                    // A blocked target replaces the choice only when it is also the new nearest,
                    // so l1 may keep an older, farther blocked entry.
                    if(isBlockedCell(j4))
                        l1 = l4;
                }
            }

            if(l1 == -1)
                l1 = i4;
            j2 = pixelToIndex(arrayK[l1 + 1]);
            k2 = pixelToCell(arrayK[l1 + 2]);
            arrayJ[i1 + 14] = l1;
        }
        // Each record spans 22 ints, so this is the record number and picks its path buffer.
        int l2 = i1 / 22;
        if(flag2)
            i2++;
        // pauseTicks sets the search window five rows above the entity, whose own row becomes 5;
        // cellFree and findPath convert rows back through it.
        pauseTicks = i2 - 5;
        findPath(j1, 5, j2, k2 - i2 + 5, gridH[l2]);
    }

    /**
     * Returns 1 for a blocked cell; findPath skips cells that return 1.
     */
    private int cellFree(int i1, int j1)
    {
        int k1 = (j1 + pauseTicks) * 14;
        k1 += i1;
        if(isBlockedCell(k1))
            return 0;
        else
            return 1;
    }

    private boolean isBlockedCell(int i1)
    {
        // The top row and anything above arrayM[2] never block.
        if(i1 < 14)
            return false;
        if(arrayM.length > 0 && rowToPixel(i1) + 2304 < arrayM[2])
            return false;
        if(!World.isOccupied(i1) && !World.isOccupied(i1 - 1))
        {
            // Column 0 has no left neighbour to pair with.
            if(i1 % 14 == 0)
                return false;
            if(isSpecialTile(boardCells[i1]) && isSpecialTile(boardCells[i1 - 1]))
                return true;
            else
                return false;
        }
        return false;
    }

    public static int initRandomWalk(int ai[], int i)
    {
        int j1 = 0;
        int k1 = 0;
        // Entities at x 16128 or more launch left with an angle of 300..329, others right with
        // 30..59.
        if(ai[i + 1] >= 16128)
        {
            j1 = -1;
            k1 = Randomizer.nextRandom(30) + 30;
            k1 += 270;
        } else
        {
            j1 = 1;
            k1 = Randomizer.nextRandom(30) + 30;
        }
        int i2 = 0;
        int j2 = 0;
        // Speeds are sin and cos scaled by 128..160 and 256..320 respectively, then divided by
        // 256.
        i2 = sinFixed(k1) << 7;
        i2 += sinFixed(k1) * (Randomizer.nextRandom(32) + 1);
        j2 = cosFixed(k1) << 8;
        j2 += cosFixed(k1) * (Randomizer.nextRandom(64) + 1);
        ai[i + 18] = i2 >> 8;
        ai[i + 19] = j2 >> 8;
        ai[i + 17] = -64;
        ai[i + 16] = ai[i + 2];
        ai[i + 0] |= 0x400;
        World.fillRange(ai, i, 15);
        return j1;
    }

    private static boolean isFrozen()
    {
        if((arrayL[0] & 0x4000) != 0)
            return true;
        return false;
    }

    public static void addBonus(int i1)
    {
        if(i1 == 0)
            return;
        int k1 = 0;
        for(int l1 = 0; l1 < arrayJ.length; l1 += 22)
            if((arrayJ[l1 + 0] & 1) != 0)
                k1++;

        // The bonus grows with the number of active 22-int records, e.g. i1=3 with 4 active gives
        // 120.
        arrayL[10] += i1 * (k1 * 10);
    }

    public final void processTile(int i1)
    {
        // Every active tile loses the state bits in 0xfd except the active bit, and its linked
        // grid entry loses bit 2.
        for(int j1 = 0; j1 < arrayV.length; j1 += 7)
            if((arrayV[j1 + 0] & 1) != 0)
            {
                arrayV[j1 + 0] &= ~0xfd;
                if(arrayV[j1 + 5] != 0)
                    tileGrid[arrayV[j1 + 5] >> 16 & 0xffff][sumBlockLengths(arrayV[j1 + 5]) + 0] &= 0xfffffffd;
            }

        // Bit 0x1000000 tiles open only when checkFlag holds; otherwise the mode drops back to 128
        // with no active tile.
        if((arrayV[i1 + 0] & 0x1000000) != 0 && !checkFlag())
        {
            extraState = 128;
            extraFlags = 0;
            activeOffset = -1;
            return;
        } else
        {
            activeOffset = i1;
            measureLabel();
            resetScroll(0);
            arrayV[i1 + 0] |= 5;
            gameOver = true;
            focusIndex = 0;
            resetTimer(6553);
            setState(32, 0);
            return;
        }
    }

    private void measureLabel()
    {
        String s1 = getString(arrayV[activeOffset + 3]);
        if((arrayV[activeOffset + 0] & 0x20000000) != 0)
            hitCount = minOf(measureString(s1) + 8, 126);
        else
            hitCount = 126;
        setText(0, s1, hitCount - 8);
        int i1 = getLineHeight();
        if((arrayV[activeOffset + 0] & 0x20000000) != 0)
            baseHeight = i1 * lineCount(0) + 3 + 3;
        else
            baseHeight = i1 * 5 + 3 + 3;
    }

    private void updateEntities(long l1, long l2, long l3)
    {
        if((extraState & 0x20) == 0)
            return;
        for(int l4 = 0; l4 < arrayV.length; l4 += 7)
            if((arrayV[l4 + 0] & 1) != 0)
            {
                // State 1 waits for a key or a timeout of 5000; states then step 4, 8, 20, 10, 40
                // and 80.
                switch(extraFlags)
                {
                case 1: // '\001'
                    if(frameTime2 > 5000L)
                    {
                        setState(32, 2);
                    } else
                    if((l3 & 0x100000L) != 0L || (l3 & 32L) != 0L)
                    {
                        arrayV[l4 + 0] &= 0xffffffdf;
                        arrayV[l4 + 0] |= 0x10;
                        resetTimer(6553);
                        extraFlags = 0;
                    }
                    break;

                default:
                    if((arrayV[l4 + 0] & 4) != 0)
                    {
                        if(!gameOver)
                        {
                            arrayV[l4 + 0] &= 0xfffffffb;
                            if((arrayV[l4 + 0] & 0x7c00) != 0)
                            {
                                arrayV[l4 + 0] |= 8;
                            } else
                            {
                                arrayV[l4 + 0] |= 0x20;
                            }
                        }
                    } else
                    if((arrayV[l4 + 0] & 8) != 0)
                    {
                        if(advanceWeapon(l1))
                        {
                            arrayV[l4 + 0] &= 0xfffffff7;
                            arrayV[l4 + 0] |= 0x20;
                            if(arrayV[l4 + 5] != 0)
                                tileGrid[arrayV[l4 + 5] >> 16 & 0xffff][sumBlockLengths(arrayV[l4 + 5]) + 0] |= 2;
                        }
                    } else
                    if((arrayV[l4 + 0] & 0x20) != 0)
                    {
                        if((l2 & 0x80100L) != 0L)
                        {
                            scrollDown(0);
                            frameTime2 = 0L;
                        }
                        if((l2 & 0x40004L) != 0L)
                        {
                            scrollUp(0);
                            frameTime2 = 0L;
                        }
                        focusIndex += l1;
                        // A confirm key closes the box; so does auto-advance via bits 0x90000000
                        // after 800 ticks.
                        if((l3 & 0x100020L) != 0L || (arrayV[l4 + 0] & 0x90000000) != 0 && focusIndex > 800)
                        {
                            arrayV[l4 + 0] &= 0xffffffdf;
                            arrayV[l4 + 0] |= 0x10;
                            resetTimer(6553);
                        } else
                        if(frameTime2 > 10000L)
                            setState(32, 1);
                    } else
                    if((arrayV[l4 + 0] & 0x10) != 0)
                    {
                        if(advanceWeapon(l1))
                        {
                            arrayV[l4 + 0] &= 0xffffffef;
                            arrayV[l4 + 0] |= 0x40;
                            // A linked tile at offset 4 is opened directly and this one is
                            // finished.
                            if(arrayV[l4 + 4] != 0)
                            {
                                arrayV[l4 + 0] &= 0xffffffbf;
                                arrayV[l4 + 0] &= 0xfffffffe;
                                arrayV[l4 + 0] |= 0x80;
                                if(arrayV[l4 + 5] != 0)
                                    tileGrid[arrayV[l4 + 5] >> 16 & 0xffff][sumBlockLengths(arrayV[l4 + 5]) + 0] &= 0xfffffffd;
                                processTile(sumBlockLengths(arrayV[l4 + 4]));
                            }
                        }
                    } else
                    if((arrayV[l4 + 0] & 0x40) != 0 && !gameOver)
                    {
                        arrayV[l4 + 0] &= 0xffffffbf;
                        arrayV[l4 + 0] &= 0xfffffffe;
                        arrayV[l4 + 0] |= 0x80;
                        if(arrayV[l4 + 5] != 0)
                            tileGrid[arrayV[l4 + 5] >> 16 & 0xffff][sumBlockLengths(arrayV[l4 + 5]) + 0] &= 0xfffffffd;
                        activeOffset = -1;
                        extraState = 128;
                        extraFlags = 0;
                    }
                    break;
                }
            }

    }

    // evaluates the conditions of each active script and runs its actions when they hold
    private void updateScripts()
    {
        if(arrayU.length == 0)
            return;
        int i5 = 0;
        // j5 carries the block number in the high 16 bits for scriptBlockLength.
        int j5 = 14 << 16;
        boolean flag4;
        do
        {
            int k4 = 0;
            if((arrayU[i5 + 0] & 1) != 0)
            {
                int j5o = arrayU[i5 + 1];
                int k5 = 3;
                int l4 = 0;
                while(k5 < 3 + j5o)
                {
                    int l5o = arrayU[i5 + k5];
                    // The low two bits mark an operator; it is one int, while a condition is five.
                    if((l5o & 3) != 0)
                    {
                        // operator token
                        stack[l4++] = l5o | 0x80000000;
                        k5++;
                        continue;
                    }
                    int j6 = arrayU[i5 + k5 + 1];
                    int k6 = j6 >> 16 & 0xffff;
                    int l6 = sumBlockLengths(j6);
                    boolean flag10;
                    switch(l5o & 0x7fc)
                    {
                    case 4: // '\004'
                        int k7 = arrayU[i5 + k5 + 3];
                        int k8 = arrayU[i5 + k5 + 4];
                        // Condition type 4 checks masked bits against an exact value.
                        flag10 = (tileGrid[k6][l6 + 0] & k8) == k7;
                        break;

                    default:
                        int i7 = arrayU[i5 + k5 + 2];
                        panelFlags[0] = arrayU[i5 + k5 + 3];
                        panelFlags[1] = arrayU[i5 + k5 + 4];
                        if((l5o & 0x1000) != 0)
                            scaleSpeeds(panelFlags, 0);
                        if((l5o & 0x2000) != 0)
                        {
                            tripleAt(panelFlags, 0);
                            tripleAt(panelFlags, 1);
                        }
                        flag10 = evaluateCondition(l5o, tileGrid[k6][l6 + i7], panelFlags[0]);
                        if((l5o & 0x4000) != 0)
                            flag10 &= evaluateCondition(l5o, tileGrid[k6][l6 + i7 + 1], panelFlags[1]);
                        break;
                    }
                    stack[l4++] = flag10 ? 1 : 0;
                    k5 += 5;
                }
                int ai[] = stack;
                int ai1[] = panelH;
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
                                case 1: // '\001'
                                    m5 = j4 & k4o;
                                    break;

                                case 2: // '\002'
                                    m5 = j4 | k4o;
                                    break;

                                default:
                                    break;
                                }
                                ai1[j6++] = m5;
                                i4 += 3;
                                continue;
                            }
                            // Copying stops after a token whose bit 0x80 is set, since operators
                            // carry the high bit.
                            while(i4 < l4 && ((ai1[j6++] = ai[i4++]) & 0x80) != 128) { }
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
                    if((arrayU[i5 + 0] & 2) != 0)
                        arrayU[i5 + 0] &= 0xfffffffe;
                    k5 = i5 + 3 + arrayU[i5 + 1];
                    for(int l6 = k5 + arrayU[i5 + 2]; k5 < l6; k5 += 5)
                    {
                        int i5o = arrayU[k5 + 0];
                        int i3 = arrayU[k5 + 1];
                        int j3 = arrayU[k5 + 2];
                        panelFlags[0] = arrayU[k5 + 3];
                        panelFlags[1] = arrayU[k5 + 4];
                        int l3 = sumBlockLengths(i3);
                        switch(i5o & 0x7fc)
                        {
                        case 256: // '\u0100'
                            if((i5o & 0x1000) != 0)
                                scaleSpeeds(panelFlags, 0);
                            if((i5o & 0x2000) != 0)
                            {
                                tripleAt(panelFlags, 0);
                                tripleAt(panelFlags, 1);
                            }
                            // Action 256 stores one or two values; 512 clears then sets bits; 1024
                            // opens a tile.
                            tileGrid[i3 >> 16 & 0xffff][l3 + j3] = panelFlags[0];
                            if((i5o & 0x4000) != 0)
                                tileGrid[i3 >> 16 & 0xffff][l3 + j3 + 1] = panelFlags[1];
                            break;

                        case 512: // '\u0200'
                            tileGrid[i3 >> 16 & 0xffff][l3 + 0] = tileGrid[i3 >> 16 & 0xffff][l3 + 0] & ~panelFlags[1] | panelFlags[0];
                            break;

                        case 1024: // '\u0400'
                            processTile(l3);
                            break;

                        default:
                            break;
                        }
                    }

                }
            }
            i5 += scriptBlockLength(j5, arrayU, i5);
            j5++;
            flag4 = i5 >= arrayU.length;
        } while(!flag4);
    }
}
