import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    public int cursorX;
    public int cursorY;
    int cursorX2;
    int cursorY2;
    long frameTime;
    public int frameCounter;
    protected int frameCounter2;
    static final String[] labels;
    private Player[] players;
    private short[] shortTable;
    public int frameCounter3;
    public int[] commandQueue;
    static char[] charBuffer;
    static Font font;
    static long elapsedMillis2;
    static int state2;
    static int animTick;
    static int lives;
    static int combo;
    static int cursorX3;
    static int cursorX4;
    static int hitCount2;
    static int baseY;
    static int countB;
    static int countC;
    static int colorIndex;
    static int limitPos;
    static int minCol;
    static int minRow;
    static int maxRow;
    static int maxCol;
    static int pauseTicks;
    static int fadeTicks;
    static final char[] charTable;
    static int[] boardCells;
    static int[] regionIds;
    static final int[] defaultState;
    static final int[] armorStats;
    static final int[] activeBlock;
    static int[] panelRightSlots;
    public static int[][] frameMap;
    static int[][] animTables;
    static int[][] gridData;
    static final Image[] buttonImages;
    public static Image[] spriteImages;
    static int[] animTimes;
    static final int[] directionX;
    static final int[] directionY;
    static final int[] directionFlags;
    public static int[] entities;
    public static int[] effects;
    public static int[] gameFlags;
    public static int[] playerState;
    public static int[] ownerTable;
    public static int[] sprites;
    public static int[] objects;
    public static int[] auxData;
    public static int[] commands;
    public static int[][] tileGrid;
    static Graphics graphics;
    static byte[] flags;
    static byte audioMode;
    static byte audioFlag;
    public static Image backBuffer;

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

    private static boolean hasMoveFlag(int block[], int off) {
        if ((block[off + 0] & 0x10) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private void updateSprites() {
        for (int base = 0; base < sprites.length; base += 16) {
            if ((sprites[base + 0] & 1) != 0) {
                // A sprite is retired once its y is at or below the player's y in playerState[2].
                if (sprites[base + 2] <= playerState[2]) {
                    sprites[base + 0] &= ~1;
                }
                if ((sprites[base + 0] & 0x20) != 0) {
                    // Each frame the sprite covers half of the distance still left to its target
                    // in slots 13/14. It snaps once the midpoint stays in the same 256-unit step
                    // as the current position. Example: x 1590 toward 1600 gives mid 1595; 1590 >>
                    // 8 and 1595 >> 8 are both 6, so x becomes 1600 and onSpriteArrived runs.
                    int midX = (sprites[base + 1] + sprites[base + 13]) >> 1;
                    int midY = (sprites[base + 2] + sprites[base + 14]) >> 1;
                    if (((sprites[base + 1] >> 8) == (midX >> 8)) && ((sprites[base + 2] >> 8) == (midY >> 8))) {
                        sprites[base + 0] &= ~0x28;
                        sprites[base + 1] = sprites[base + 13];
                        sprites[base + 2] = sprites[base + 14];
                        onSpriteArrived(base);
                    } else {
                        sprites[base + 1] = midX;
                        sprites[base + 2] = midY;
                    }
                }
                int frames[] = null;
                int tickMask = 0;
                if ((sprites[base + 0] & 8) != 0) {
                    frames = directionY;
                    tickMask = 7;
                } else {
                    // A sprite with neither 0x40 nor 0x80 set starts in the 0x40 sequence. The
                    // random draws then switch between the two sequences.
                    if ((sprites[base + 0] & 0xc0) == 0) {
                        sprites[base + 0] |= 0x40;
                    }
                    if ((sprites[base + 0] & 0x40) != 0) {
                        frames = directionX;
                        tickMask = 31;
                        if (GameMidlet.nextRandom(32) > 16) {
                            sprites[base + 0] &= ~0x40;
                            sprites[base + 0] |= 0x80;
                        }
                    }
                    if ((sprites[base + 0] & 0x80) != 0) {
                        frames = directionFlags;
                        tickMask = 7;
                        if (GameMidlet.nextRandom(32) > 8) {
                            sprites[base + 0] &= ~0x80;
                            sprites[base + 0] |= 0x40;
                        }
                    }
                }
                // Step to the next frame of the chosen sequence, wrapping to its start
                if (frames != null && (lives & tickMask) == 0) {
                    boolean advanced = false;
                    for (int k = 0; k < frames.length - 1; k++) {
                        if (sprites[base + 7] != frames[k]) {
                            continue;
                        }
                        sprites[base + 7] = frames[k + 1];
                        advanced = true;
                        break;
                    }

                    if (!advanced) {
                        sprites[base + 7] = frames[0];
                    }
                }
            }
        }

    }

    /**
     * Returns the offset of the first matching sprite in sprites (a multiple of 16), not its
     * ordinal, or -1 if none. Moving sprites (any of bits 0x38 set) are skipped. Testing pos and
     * pos + 14 also matches a sprite one row below pos, with rows 14 cells wide.
     */
    final int findSpriteIndex(int pos, boolean wide) {
        int found = -1;
        for (int base = 0; base < sprites.length; base += 16) {
            if ((sprites[base + 0] & 1) != 0 && (sprites[base + 0] & 0x38) == 0) {
                int cell = cellIndex(sprites[base + 2], sprites[base + 1]);
                if (isAdjacent(pos, cell, wide) || isAdjacent(pos + 14, cell, wide)) {
                    found = base;
                    break;
                }
            }
        }

        return found;
    }

    private void updateEffects() {
        for (int base = 0; base < effects.length; base += 4) {
            if (state2 > 128) {
                effects[base + 3] = 1;
                continue;
            }
            if ((effects[base + 0] & 4) != 0) {
                // Frame-based effects advance only every 16th animTick.
                if ((animTick & 0xf) == 0) {
                    effects[base + 3] = nextFrameIndex(animTimes, 0, effects[base + 3]);
                    continue;
                }
            }
        }
        if ((animTick & 1) == 0) {
            advanceSpriteFrame(animTimes, 22);
        }
    }

    final int findObjectIndex(int pos, boolean wide) {
        int found = -1;
        for (int base = 0; base < objects.length; base += 6) {
            if ((objects[base + 0] & 1) == 0) {
                continue;
            }
            int cell = cellIndex(objects[base + 2], objects[base + 1]);
            if (isAdjacent(pos, cell, wide) || isAdjacent(pos + 14, cell, wide)) {
                found = base;
                break;
            }
        }

        return found;
    }

    final void applyObjectAction(int base) {
        // Every action scores 200; type 0 scores 500.
        int points = 200;
        switch (objects[base + 3]) {
            default:
                break;
            case 0:
                points += 300;
                break;
            case 1:
                setupPiece(armorStats, 8, 0);
                break;
            case 2:
                cursorX3 = 4;
                System.arraycopy(defaultState, 0, armorStats, 0, 9);
                break;
            case 3:
                int target;
                if ((target = objects[base + 5]) != -1) {
                    int offset = sumBlockLengths(target);
                    if ((objects[base + 0] & 0x20) != 0) {
                        // target carries the grid row in its upper 16 bits. Flag 0x20 on the
                        // object clears bit 1 of that entry, otherwise it is set.
                        tileGrid[target >> 16 & 0xffff][offset + 0] &= ~1;
                        break;
                    }
                    tileGrid[target >> 16 & 0xffff][offset + 0] |= 1;
                }
                break;
            case 4:
                gameFlags[0] |= 0x200;
                cursorX4 = 40;
                break;
        }
        addBonus(points);
        int tile;
        if ((tile = objects[base + 4]) != -1) {
            processTile(sumBlockLengths(tile));
        }
        // The object is taken out of play and marked 8 before its command is queued.
        objects[base + 0] &= ~1;
        objects[base + 0] |= 8;
        appendCommand(base);
    }

    private void appendCommand(int index) {
        // Always overwrites the last 7 ints of commands, so only the latest command is kept there
        // before processTile.
        int slot = commands.length - 7;
        if (objects[index + 3] == 5) {
            commands[slot + 0] = 69121;
            // colorIndex grows on every type-5 object, so each one gets the next id.
            commands[slot + 3] = 1074 + colorIndex++;
        } else {
            // Objects left of x 16128 get one side flag, all others the other.
            int side = objects[index + 1] < 16128 ? 34816 : 69632;
            commands[slot + 0] = 0x70000401 | side;
            commands[slot + 3] = 1069 + objects[index + 3];
        }
        commands[slot + 1] = -1;
        commands[slot + 2] = -1;
        commands[slot + 4] = 0;
        commands[slot + 5] = 0;
        // index / 6 turns the object's array offset back into its ordinal.
        commands[slot + 6] = 0xa0000 | index / 6;
        processTile(slot);
    }

    private void advanceBlock() {
        boolean landed;
        if ((activeBlock[0] & 1) != 0) {
            // The lifted block is discarded when it lands or is deactivated. The board is then
            // rescanned for further regions that can fall.
            if ((landed = moveBlock(activeBlock, 0, panelRightSlots, false)) || (activeBlock[0] & 1) == 0) {
                clearArray(activeBlock);
                clearArray(panelRightSlots);
                clearCellFlags();
                layoutBlocks();
            }
        }
    }

    private static void resetLinks() {
        for (int k = 0; k < boardCells.length; k++) {
            regionIds[k] = 0;
        }

    }

    private void layoutBlocks() {
        resetLinks();
        // Used as the starting minRow so any real row lowers it.
        int rowLimit = (gameFlags[0] & 0x800) != 0 ? 38 : 84;
        int regionId = 1;
        for (int cell = 0; cell < boardCells.length; cell++) {
            if ((boardCells[cell] & 0xff) != 0 && regionIds[cell] == 0) {
                minCol = 14;
                maxCol = 0;
                maxRow = 0;
                minRow = rowLimit;
                int result;
                // Only regions for which markRegion returns 0 are lifted off the board into a
                // falling block.
                if ((result = markRegion(cell, 15, 0, regionId)) == 0) {
                    // The region is copied into a square buffer whose side is the larger of its
                    // width and height. Example: 3 columns by 2 rows gives size 3, and needed = 24
                    // + 3*3*4 = 60 ints. The first 24 ints are header.
                    int size = maxOf(maxCol - minCol + 1, maxRow - minRow + 1);
                    int anchor = maxRow * 14 + minCol;
                    int needed = 24 + size * size * 4;
                    if (panelRightSlots.length < needed) {
                        panelRightSlots = new int[needed];
                    } else {
                        clearArray(panelRightSlots);
                    }
                    panelRightSlots[0] |= 1;
                    panelRightSlots[1] = 0;
                    panelRightSlots[2] = 0;
                    panelRightSlots[3] = 0;
                    panelRightSlots[4] = 0;
                    panelRightSlots[5] = -1;
                    panelRightSlots[6] = -1;
                    panelRightSlots[7] = size;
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
                                    panelRightSlots[24 + slot] |= boardCells[src] & 0xff00f0;
                                    boardCells[src] &= ~0xfffff0;
                                }
                                if ((regionIds[src] & 0x7fff0000) == regionId << 16) {
                                    panelRightSlots[24 + slot] |= boardCells[src] & ~0xfffff0;
                                    boardCells[src] &= 0xff00f0;
                                }
                                slot++;
                            }
                        }

                    }

                    int firstColumn = findFirstColumn(panelRightSlots, 0, 0);
                    int leftPad = findLeftPad(panelRightSlots, 0, 0);
                    int topRow = findTopRow(panelRightSlots, 0, 0);
                    int bottomPad = findBottomPad(panelRightSlots, 0, 0);
                    int width = size - (firstColumn + leftPad);
                    int height;
                    // Negative extents mean nothing was copied, so the buffer is dropped instead
                    // of being turned into a block.
                    if ((height = size - (topRow + bottomPad)) < 0 || width < 0) {
                        clearArray(panelRightSlots);
                    } else {
                        panelRightSlots[8] = topRow;
                        panelRightSlots[9] = leftPad;
                        panelRightSlots[10] = height;
                        panelRightSlots[11] = width;
                        clearArray(activeBlock);
                        activeBlock[0] |= 9;
                        activeBlock[1] = columnToPixel(anchor);
                        // 2304 = 9 * 256, one row in 8-bit fixed point, so the block's top sits
                        // size - 1 rows above the anchor row.
                        activeBlock[2] = rowToPixel(anchor) - (size - 1) * 2304;
                        activeBlock[3] = activeBlock[2];
                        activeBlock[6] = 786432;
                        boolean landed;
                        // If the new block cannot settle at once it stays active and the scan
                        // stops here. Only one lifted block exists at a time; advanceBlock calls
                        // layoutBlocks again once it lands.
                        if (!(landed = moveBlock(activeBlock, 0, panelRightSlots, true))) {
                            return;
                        }
                        clearArray(panelRightSlots);
                        clearArray(activeBlock);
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
        if (!isEmptyCell(index)) {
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
        // Special tiles link in all four directions. The col checks keep left and right steps from
        // wrapping into the neighbouring row.
        boolean special;
        if (special = isSpecialTile(boardCells[index])) {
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
            if (isCornerKind(tile, 1)) {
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
            } else if (isCornerKind(tile, 2)) {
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
            } else if (isCornerKind(tile, 3)) {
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
            } else if (isCornerKind(tile, 4)) {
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

    private static boolean isEmptyCell(int index) {
        // Cells in the top row are never treated as empty.
        if (index < 14) {
            return false;
        }
        if (!isInZone(index) && !isInZone(index - 14)) {
            return true;
        } else {
            return false;
        }
    }

    private static void resetPlayer() {
        if (playerState.length > 0) {
            playerState[3] = 0;
            playerState[0] &= ~4;
            // 4608 is two rows. A player this far above baseY is lowered over 9 frames of 256, one
            // row.
            if (playerState[2] >= baseY + 4608) {
                combo = -9;
            } else {
                combo = 0;
            }
        }
    }

    private void updatePlayer(long timeDelta) {
        if (playerState.length == 0) {
            return;
        }
        // playerState[4] is in 1/256 seconds, compared with milliseconds. Example: 512 gives 2000
        // ms.
        if (elapsedMillis2 > playerState[4] * 1000 >> 8) {
            playerState[0] |= 1;
        }
        playerState[0] &= ~0x10;
        if ((playerState[0] & 1) != 0 && playerState[3] > 0) {
            if ((playerState[0] & 4) != 0 && playerState[3] > 0) {
                if ((playerState[0] & 8) != 0) {
                    playerState[2] += 576;
                    if (playerState[2] > countC) {
                        playerState[0] &= ~0x18;
                    } else {
                        playerState[0] |= 0x10;
                    }
                } else if (countC > playerState[2] + 2304) {
                    playerState[0] |= 0x18;
                    playSound(1, 129);
                } else {
                    // Speed in playerState[3] times 9 gives fixed-point units per second, scaled
                    // by the frame's milliseconds.
                    countC += playerState[3] * 9 * timeDelta / 1000L;
                }
            } else {
                playerState[2] += playerState[3] * 9 * timeDelta / 1000L;
                countC = playerState[2];
                playerState[0] |= 0x18;
            }
        }
        // combo is spent 256 units per frame in either direction. 18 frames equal 4608, two rows.
        if (combo > 0) {
            playerState[2] += 256;
            combo--;
            playerState[0] |= 0x10;
            countC = playerState[2];
        } else if (combo < 0) {
            playerState[2] -= 256;
            combo++;
            playerState[0] |= 0x10;
            countC = playerState[2];
        }
    }

    private void updateWorld(long timeStart2, long timeDelta) {
        updateMotion(timeStart2, timeDelta);
        spawnPiece();
        // The default block is discarded once it lands, and the board is rescanned.
        if ((defaultState[0] & 1) != 0 && moveBlock(defaultState, 0, ownerTable, false)) {
            clearArray(defaultState);
            layoutBlocks();
        }
    }

    private boolean moveBlock(
                                  int block[], int off, int shape[], boolean silent)
    {
        boolean done = false;
        int stepCount = 0;
        boolean dropping = (block[off + 0] & 8) != 0;
        int startY = block[off + 2];
        boolean unowned = getCellOwner(block[off + 7], ownerTable) == 0;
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
            // With 0x400 set the block is not treated as having reached limitPos this frame. The
            // flag is cleared below, so it lasts one frame.
            boolean reached = (block[off + 0] & 0x400) == 0;
            if ((block[off + 0] & 0x40) != 0) {
                if (reached &= block[off + 1] + step > limitPos) {
                    step = limitPos - block[off + 1];
                }
                block[off + 1] += step;
            } else if ((block[off + 0] & 0x20) != 0) {
                if (reached &= block[off + 1] - step < limitPos) {
                    step = block[off + 1] - limitPos;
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
                shiftRight(block, off);
                if (screenY(block[off + 2]) >= 44) {
                    gameFlags[0] |= 0x1000;
                }
            }
            // An unowned block left 4608 below the player ends the move and lowers the player two
            // rows through combo.
            if (unowned && block[off + 2] < playerState[2] - 4608) {
                stepCount = 0;
                boolean blocked = false;
                combo -= 18;
                done = true;
            } else if (block[off + 2] < playerState[2] - 18432) {
                combo += 18;
                playSound(1, 129);
                done = true;
            } else {
                boolean bounded = checkBounds(block, off, true, shape);
                int hits;
                if (((hits = collectHits(block, off, true, shape, false)) & 0x200) != 0) {
                    block[off + 0] &= ~0x70;
                    shiftLeft(block, off);
                    if (block[off + 2] > block[off + 3]) {
                        block[off + 3] = block[off + 2] + 128;
                    } else {
                        markSlideDirections(block, off, shape);
                        if ((block[off + 0] & 0x60) != 0) {
                            block[off + 0] |= 0x10;
                        } else if (canMoveTo(block, off, hits, shape)) {
                            int slid;
                            if ((slid = attemptSlide(block, off, shape)) != 0) {
                                stepCount = 0;
                                done = true;
                            } else if (!bounded && !dropping) {
                                clampSpring(block, off);
                            }
                            for (int e = 0; e < effects.length; e += 4) {
                                if (state2 == 128) {
                                    effects[e + 3] = 0;
                                }
                            }

                        } else if (!bounded && !dropping) {
                            clampSpring(block, off);
                        }
                    }
                } else if ((hits & 0x100) != 0 || bounded) {
                    shiftLeft(block, off);
                    if (block[off + 2] > block[off + 3]) {
                        block[off + 3] = block[off + 2] + 128;
                    } else if (!bounded && !dropping) {
                        clampSpring(block, off);
                    }
                }
            }
        }
        // Barely moved this frame: the block has settled
        if (absValue(block[off + 2] - startY) < 9) {
            hitCount2++;
            if ((dropping && (block[off + 0] & 0x10) == 0 || !dropping && (block[off + 0] & 0x10) == 0 && hitCount2 > 2)) {
                if (!silent) {
                    addBonus(5);
                }
                if (unowned) {
                    if (block[off + 2] < playerState[2]) {
                        combo -= 18;
                    }
                    done = true;
                }
                if (!done) {
                    updateSprite(block, off, shape);
                    done = true;

                    for (int ent = 0; ent < entities.length; ent += 22) {
                        if ((entities[ent + 0] & 1) == 0) {
                            continue;
                        }
                        int kind = ArrayUtil.kindOf(entities, ent);
                        // Entities within 16896 horizontally and 9216 vertically of the settled
                        // block get push flags, with the side chosen from their position relative
                        // to the block.
                        if (absValue(entities[ent + 1] - block[off + 1]) < 16896 && absValue(entities[ent + 2] - block[off + 2]) < 9216) {
                            if (kind == 0) {
                                if (entities[ent + 1] < block[off + 1]) {
                                    entities[ent + 0] &= ~0x1b000;
                                    entities[ent + 0] |= 0x10000;
                                } else if (entities[ent + 1] > block[off + 1]) {
                                    entities[ent + 0] &= ~0x1b000;
                                    entities[ent + 0] |= 0x8000;
                                }
                            } else if (kind == 28 || kind == 24 || kind == 22) {
                                if (block[off + 1] > entities[ent + 1]) {
                                    entities[ent + 0] |= 0x4000;
                                    entities[ent + 0] |= 0x2000;
                                }
                            } else if ((kind == 29 || kind == 25 || kind == 23) && block[off + 1] < entities[ent + 1]) {
                                entities[ent + 0] |= 0x4000;
                                entities[ent + 0] |= 0x1000;
                            }
                        }
                    }

                }
            }
        } else {
            hitCount2 = 0;
        }
        return done;
    }

}
