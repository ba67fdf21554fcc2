import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

	public int cursorX;
	public int cursorY;
	int cursorY2;

	long heldKeys;

	public int frameCounter3;

	static final String[] labels;

	public int singleplayerCounter;

	public static boolean paused;
	static boolean gameOver;
	static boolean dirty3;

	static int state2;
	static int cursorX3;
	static int animFrame;
	static int colOffset;
	static int bonusPoints2;
	static int baseY;
	static int activeOffset;
	static int elapsedMinutes;
	static int limitPos;

	static int[] boardCells;
	static final int[] defaultState;
	static final int[] armorStats;
	static final int[] itemPrices;
	public static int[] blockIndex;

	static int[][] animTables;

	static int[] gridW;
	static int[] gridX;

	static final Image[] buttonImages;

	static byte[] rawData;

	public static int[] arrayL;
	public static int[] arrayO;
	public static int[] arrayP;
	public static int[] arrayQ;
	public static int[] arrayU;
	public static int[] arrayV;
	static Graphics graphics;

	public static int[] panelX;

	static byte audioMode;

	public static Image background;



    /**
     * @Description:
     * 移動邏輯
     */
    private void updateMotion(long down, long repeat) {
    	if ((defaultState[0] & 1) == 0)
    		return;
    	if ((down & 0x10010L) != 0L) {
    		animFrame--;
    		// Positions are fixed point with 8 fraction bits, and one cell is 9 pixels, or 9 << 8
    		// = 2304 units; the target is the cell column one step to the left, snapped to the
    		// cell grid.
    		int targetX = get3NearX(defaultState[1] - 2304) * 9 << 8;
			// Three probes, at the target column, one pixel left of the current X and one pixel
			// into the target, so a slope or a partial cell still counts as blocked.
			boolean blocked = (collidesAt(defaultState, 0, targetX, defaultState[2], arrayO, true));
    		blocked |= (collidesAt(defaultState, 0, defaultState[1] - 256,
    				defaultState[2], arrayO, true));
    		blocked |= (collidesAt(defaultState, 0, targetX + 256, defaultState[2],
    				arrayO, true));
    		boolean blockedAtRow = true;
    		// When the piece straddles a row line (top above rowY, bottom below it), the move is
    		// also tried with the piece snapped up to rowY; the move goes ahead if either position
    		// is free.
    		int rowY = rowToPixelOffset(pixelToCell(defaultState[3]));
    		if ((defaultState[3] > rowY) && (defaultState[2] < rowY)) {
    			blockedAtRow = (collidesAt(defaultState, 0, targetX, rowY, arrayO, true));
    			blockedAtRow |= (collidesAt(defaultState, 0, defaultState[1] - 256,
    							rowY, arrayO, true));
    			blockedAtRow |= (collidesAt(defaultState, 0, targetX + 256, rowY,
    							arrayO, true));
    		}
    		// animFrame works as a repeat delay: the first press drops it below zero at once, and
    		// after a move it is set to 4, so holding the key moves again only every few ticks.
    		if ((!blocked || !blockedAtRow) && animFrame < 0) {
    			defaultState[1] = targetX;
    			if (!blockedAtRow) {
    				int shift = rowY - defaultState[2];
    				defaultState[2] += shift;
    				defaultState[3] += shift;
    			}
    			animFrame = 4;
    			colOffset = 0;
    			// Clearing bits 0x70 drops the slide flags that markSlideDirections sets (1 << 5,
    			// 1 << 6), so sideways input cancels a pending slide.
    			defaultState[0] &= ~0x70;
    		}
    	} else
    		animFrame = 0;
    	if ((down & 0x20040L) != 0L) {
    		colOffset--;
    		int targetX = get3NearX(defaultState[1] + 2304) * 9 << 8;
    		boolean blocked = (collidesAt(defaultState, 0, targetX, defaultState[2], arrayO, true));
    		blocked |= (collidesAt(defaultState, 0, defaultState[1] + 256,
    				defaultState[2], arrayO, true));
    		blocked |= (collidesAt(defaultState, 0, targetX - 256, defaultState[2],
    				arrayO, true));
    		boolean blockedAtRow = true;
    		int rowY = rowToPixelOffset(pixelToCell(defaultState[3]));
    		if ((defaultState[3] > rowY) && (defaultState[2] < rowY)) {
    			blockedAtRow = (collidesAt(defaultState, 0, targetX, rowY, arrayO, true));
    			blockedAtRow |= (collidesAt(defaultState, 0, defaultState[1] + 256,
    							rowY, arrayO, true));
    			blockedAtRow |= (collidesAt(defaultState, 0, targetX - 256, rowY,
    							arrayO, true));
    		}
    		// Mirror of the left move; the left and right counters reset each other so a change of
    		// direction responds at once.
    		if ((!blocked || !blockedAtRow) && colOffset < 0) {
    			defaultState[1] = targetX;
    			if (!blockedAtRow) {
    				int shift = rowY - defaultState[2];
    				defaultState[2] += shift;
    				defaultState[3] += shift;
    			}
    			colOffset = 4;
    			animFrame = 0;
    			defaultState[0] &= ~0x70;
    		}
    	} else
    		colOffset = 0;
    	if ((repeat & 0x140024L) != 0L && !isFlagged(defaultState, 0)
    			&& !hasBlockAt(defaultState[7], arrayO)) {
			// The turn is tried on a 9-int scratch copy in itemPrices and copied back only when it
			// fits, so a blocked turn leaves defaultState as it was.
			System.arraycopy(defaultState, 0, itemPrices, 0, 9);
    		int oldRotation = itemPrices[8];
    		// Rotation is always kept in 0..3.
    		itemPrices[8] = ((itemPrices[8] + 1) & 3);
    		int pivotX = arrayO[itemPrices[7] + 5];
    		int pivotY = arrayO[itemPrices[7] + 6];
    		// A pivot of -1 means the block turns about its own frame with no shift; otherwise the
    		// offset between the pivot before and after one more quarter turn is converted to
    		// fixed point, so the pivot stays on the same board cell.
    		if (pivotX != -1) {
    			int size = lookupValue(itemPrices, 0, arrayO);
    			// keep the pivot in place while the piece turns one step further
    			rotatePoint(pivotX, pivotY, oldRotation, size);
    			int fromX = panelX[0];
    			int fromY = panelX[1];
    			rotatePoint(fromX, fromY, 1, size);
    			int toX = panelX[0];
    			int toY = panelX[1];
    			int dx = ((fromX - toX) * 9) << 8;
    			// Y is negated because board Y grows in the opposite direction to the block's row
    			// index.
    			int dy = -(((fromY - toY) * 9) << 8);
    			itemPrices[1] += dx;
    			itemPrices[2] += dy;
    			itemPrices[3] += dy;
    		}
    		boolean fits = true;
    		checkBounds(itemPrices, 0, true, arrayO);
    		if (collidesAt(itemPrices, 0, itemPrices[1], itemPrices[2],
    				arrayO, false)) {
    			fits = false;
    		}
    		if (fits) {
    			System.arraycopy(itemPrices, 0, defaultState, 0, 9);
    		}
			// Both delays and the slide flags are reset even when the turn fails.
			animFrame = 0;
			colOffset = 0;
			defaultState[0] &= ~0x70;
    	}
    	// No falling while the piece is flagged, or when its bottom (index 3) is not below its top
    	// (index 2).
    	if ((isFlagged(defaultState, 0))
    			|| defaultState[3] <= defaultState[2])
    		return;
    	if ((down & 0x80100L) != 0L) {
    		if (bonusPoints2 < 4)
    			bonusPoints2++;
    		defaultState[3] += 1152
    				/ (4 - bonusPoints2 + 1);
    	} else
    		defaultState[3] += elapsedMinutes * 28;
    	if ((down & 0x80100L) == 0L)
    		bonusPoints2 = 0;
    }


    /**
     * Turns the point (x, y) by the given number of quarter turns inside a square of the given size.
     * The result is stored in panelX.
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
        panelX[0] = x;
        panelX[1] = y;
        return panelX;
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
    		// arrayL or arrayV holds the spawn back.
    		if ((defaultState[0] & 1) == 0 && !gameOver && !dirty3
    				&& (state2 != 32 || (arrayV[activeOffset + 0] & 0x40000000) != 0)
    				&& (arrayL[0] & 0x80) == 0) {
    			if (countLevels() == 0)
    				return;
    			// armorStats holds the queued piece; if it is empty, a fresh piece is drawn
    			// straight into defaultState.
    			if ((armorStats[0] & 1) == 0)
    				queuePiece(defaultState);
    			else
    				System.arraycopy(armorStats, 0, defaultState, 0, 9);
                		arrayL[0] &= ~0x1000;
    			int size = lookupValue(defaultState, 0, arrayO);
    			defaultState[2] = baseY + 45056;
    			// The piece is centred on the 14-column board: (14 - size) / 2 columns, each 9 <<
    			// 8 wide.
    			defaultState[1] = ((14 - size) >> 1) * 9 << 8;
    			defaultState[3] = defaultState[2];
    			clearCellFlags();
    			// If the new piece overlaps something as it spawns, bits 6 are set in arrayL and
    			// the piece is cleared; this is the game-over path.
    			if (collidesAt(defaultState, 0, defaultState[1], defaultState[2], arrayO, false)) {
						arrayL[0] |= 6;
    				clearArray(defaultState);
    				return;
    			}
    			// While cursorX3 is positive, the queued piece is rebuilt with the same type and
    			// rotation rather than drawn anew.
    			if (cursorX3 > 0) {
    				setupPiece(armorStats, armorStats[6] & 0xffff, armorStats[8]);
    				cursorX3--;
    				return;
    			}
    			queuePiece(armorStats);
    		}
    	}


    /**
     * Picks the next piece: first from a running script in arrayQ, else weighted from arrayP,
     * else at random.
     */
    private void queuePiece(int[] piece) {
    		int pieceType = -1;
    		int rotation = 0;
    		if (arrayQ != null && arrayQ.length != 0) {
    			// Each script block starts with a flag word (bit 0 means active), then the step
    			// index and the step count, then (entry, rotation) pairs; only the first active
    			// block is used.
    			for (int scriptPos = 0; scriptPos < arrayQ.length;
    					scriptPos += scriptBlockLength(131072, arrayQ, scriptPos)) {
    				if ((arrayQ[0 + scriptPos] & 1) != 0) {
    					int step = arrayQ[1 + scriptPos];
    					int steps = arrayQ[2 + scriptPos];
    					if (step < steps) {
    						int entry = arrayQ[3 + scriptPos + (step << 1)];
    						rotation = arrayQ[(3 + scriptPos + (step << 1) + 1)];
    						pieceType = entry & 0xffff;
    						arrayQ[1 + scriptPos]++;
    						// When the script has run to its end it is switched off and rewound.
    						if (arrayQ[1 + scriptPos] >= steps) {
    							arrayQ[0 + scriptPos] &= ~1;
    							arrayQ[1 + scriptPos] = 0;
    						}
    					}
    					break;
    				}
    			}
    		}
    		if (pieceType == -1) {
    			if (arrayP != null && arrayP.length != 0) {
    				int roll = RandomUtil.nextInt(100);
    				int count = arrayP[1];
    				int chosen = 0;
    				int weightSum = 0;
    				for (int index = 0; index < count; index++) {
    					int weight = (arrayP[2 + (index << 1) + 1]);
    					// Weights are percentages taken in arrayP order; the ranges share their
    					// end points, so a roll on a border goes to the earlier entry, and a roll
    					// past every range falls back to entry 0.
    					if (roll >= weightSum && roll <= weightSum + weight) {
    						chosen = index;
    						break;
    					}
    					weightSum += weight;
    				}
    				int entry = (arrayP[2 + (chosen << 1)]);
    				pieceType = entry & 0xffff;
    			} else {
    				pieceType = RandomUtil.nextInt(countLevels());
    			}
    			// Pieces from the weighted list or from pure chance take a random rotation;
    			// scripted pieces keep the one in their script.
    			rotation = RandomUtil.nextInt(4);
    		}
    		setupPiece(piece, pieceType, rotation);
    	}


    	private void setupPiece(int[] piece, int pieceType, int rotation) {
    		int blockOffset = (blockIndex[pieceType]);
    		clearArray(piece);
    		(piece[0]) |= 1;
    		(piece[6]) = 786432 + pieceType;
    		(piece[7]) = blockOffset;
    		// Blocks for which hasBlockAt is true keep rotation 0.
    		if (!hasBlockAt(blockOffset, arrayO))
    			piece[8] = rotation;
    	}


    private static boolean hasBlockAt(int offset, int[] blocks) {
    	// A top byte of 0xff in word 3 marks a block with no such kind, so hasBlockAt is false.
    	if ((blocks[offset + 3] & 0xff000000) != 0xff000000) {
    		return true;
    	} else {
    		return false;
    	}
    }

    private static int blockKindAt(int offset, int[] blocks) {
    	// The top nibble of word 3 holds the kind plus 1; the arithmetic shift is masked, so 0xf
    	// gives 14.
    	return (blocks[offset + 3] >> 28 & 0xf) - 1;
    }

    /**
     * Counts the block definitions stored one after another in arrayO.
     */
    private static int countLevels() {
    	int count = 0;
    	int offset = 0;
    	while (offset < arrayO.length) {
    		int size = arrayO[offset + 7];
    		// Each definition is 24 header ints followed by size*size cells of 4 ints; word 7
    		// holds the size. A malformed size makes the walk overrun the array.
    		offset += 24 + size * size * 4;
    		count++;
    	}
    	return count;
    }

    /**
     * Returns where the block definition with the given index starts in arrayO.
     */
    private static int blockOffset(int index) {
    	int offset = 0;
    	for (int current = 0; current < index; current++) {
    		int size = arrayO[offset + 7];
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


    private static void shiftLeft(int[] piece, int offset) {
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
		int size = lookupValue(piece, offset, blocks);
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
			limitPos = (piece[1 + offset] - 2304);
		}
		// When both sides are free, right wins, since its flags and limitPos are written last.
		if (slideRight) {
		    flags = (1 << 6 | 1 << 10);
			limitPos = (piece[1 + offset] + 2304);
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
		int size = lookupValue(piece, offset, blocks);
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
		int size = lookupValue(piece, offset, blocks);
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
		if (!isCellBlocked(slideCell)) {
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
										|| (boardCells[slideCell - 1] & 0xf0) == 32 || isInZone(slideCell - 1))) {
							// A facing slope next to the cell stops the chain; the marker is
							// cleared and nothing is scored.
							boardCells[slideCell] &= ~0xff00;
							return 0;
						}
						if (((boardCells[slideCell] & 0xf) == 4 || (boardCells[slideCell] & 0xf0) == 64)
								&& slideCell > 0
								&& column > 0
								&& ((boardCells[slideCell + 1] & 0xf) == 3
										|| (boardCells[slideCell + 1] & 0xf0) == 48
										|| (boardCells[slideCell + 1] & 0xf) == 2
										|| (boardCells[slideCell + 1] & 0xf0) == 32 || isInZone(slideCell + 1))) {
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
			addBonus(clearChain(slideCell, chainValue, 15));
		}
		return result;
	}
}
