import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public int cursorX;
    public int cursorY;
    int cursorY2;
    private Thread gameThread;
    long lastTimeB;
    long frameTime;
    boolean dirty2;
    private short[] playerUseCount;
    private boolean[] cellDirty;
    public int[] cellValues;
    public int frameCounter4;
    public int[] cooldowns;
    public int[] callStack;
    public int[] bytecode;
    static final Image[] hudImages;
    static final int[] DIRECTION_OFFSETS;
    static char[][] textLines;
    static int[][] charWidths;
    static boolean soundOn;
    static long frameTime2;
    static long totalTime;
    static int state2;
    static int extraFlags;
    static int lives;
    static int bonusPoints;
    static int currentBest;
    static int animFrame;
    static int colOffset;
    static int auxCounter;
    static int activeOffset;
    static int focusIndex;
    static int baseHeight;
    static int hitCount;
    static final int[] cooldownTable;
    static final char[] digitBuffer;
    static int[] boardCells;
    static final int[] defaultState;
    static final int[] armorStats;
    public static int[] blockIndex;
    public static int[] bestScores;
    static int[] positionsY;
    public static Image[] spriteImages;
    static int[] animOffsets;
    static int[] animIndex;
    static int[] colorTable;
    public static int[] pieceRecords;
    public static int[] levelState;
    public static int[] blockStyles;
    static final int[] levelTable;
    static byte[] byteTable;

    private static void drawDigits(Graphics graphics, char[] cs, int start, int count, int x, int y) {
        for (int k = 0; k < count; k++) {
            graphics.setClip(x, y, 6, 9);
            int digit;
            // Sprite strip holds digits 0-9 plus one extra glyph at slot 10; any character above
            // '9'+1 is clamped to that last glyph so the draw offset never runs past the strip.
            if ((digit = cs[start + k] - 48) > 10) {
                digit = 10;
            }
            // The clip is one 6x9 digit cell and the strip is shifted left by digit*6, so only the
            // chosen glyph shows; e.g. '3' draws the strip at x-18.
            graphics.drawImage(spriteImages[7], x - digit * 6, y, 20);
            x += 6;
        }
    }

    private int drawCellRow(Graphics graphics, int y, int span, int rowIndex, int rowHeight, int index, int scale) {
        // Scale is 16.16 fixed point: 65536 means full size, so a span of 100 at scale 32768 gives
        // width 50.
        int width = span * scale >> 16;
        // Centres the row on the 132-pixel-wide screen.
        int x = 132 - width >> 1;
        int height = (8 + rowHeight * rowIndex) * scale >> 16;
        if ((colorTable[extraFlags + index] & 0x800) != 0) {
            // Flag 0x800 slides the row in from one side using cooldownTable[1] as a 16.16
            // progress value, drawing it at full unscaled size instead of the centred scaled form.
            x = span + 132 * (65536 - (65536 - cooldownTable[1]) - 1) >> 16;
            height = 8 + rowHeight * rowIndex;
            width = span;
        }
        if ((colorTable[extraFlags + index] & 0x400) != 0) {
            // Flag 0x400 slides the row from the other side; when both flags are set this one wins
            // because it is applied last.
            x = span - 132 * (65536 - cooldownTable[1] - 1) >> 16;
            height = 8 + rowHeight * rowIndex;
            width = span;
        }
        // A zero entry draws nothing, but the computed height is still returned so the caller's
        // layout advances.
        if (colorTable[extraFlags + index] != 0) {
            fillFramedRectAt(graphics, x, y, width, height, 1, -12227650);
            drawCellContent(graphics, x, y, width, height, rowHeight, index);
        }
        // Returns the pixel height used so the caller can stack rows.
        return height;
    }

    private void drawCellContent(Graphics graphics, int x, int y, int width, int height, int rowHeight, int index) {
        // The low bits select the content kind; the 0x400 and 0x800 slide flags are masked off so
        // they do not affect the choice.
        switch (colorTable[extraFlags + index] & ~0xc00) {
            case 1: {
                graphics.setColor(-1);
                graphics.setClip(0, 0, 132, 176);
                // Splits the inner height (minus 4 pixels of padding top and bottom) between two
                // text blocks in proportion to their line counts.
                int total = charWidths[5].length + charWidths[6].length;
                int first = (height - 8) / total * charWidths[5].length;
                int second = (height - 8) / total * charWidths[6].length;
                drawText(5, graphics, x + 4, y + 4, first, 3);
                drawText(6, graphics, x + 4, y + 4 + first, second, 3);
                return;
            }
            case 2:
            case 4:
                graphics.setColor(-1);
                graphics.setClip(0, 0, 132, 176);
                drawOptionBox(graphics, x, y, width, height, 7, 5, 1, animIndex);
                return;
            case 8:
                if ((levelState[0] & 0x800) != 0) {
                    drawText(8, graphics, x, y, height, 1);
                    return;
                }
                drawOptionBox(graphics, x, y, width, height, 8, animOffsets.length / 22, 1, animOffsets);
                return;
            case 16:
                drawOptionBox(graphics, x, y, width, height, 9, levelState[9], 4, pieceRecords);
                return;
            case 32:
                drawOptionBox(graphics, x, y, width, height, 10, countSpawnedUnits(), 8, pieceRecords);
                return;
            case 64: {
                graphics.setColor(-1);
                graphics.setClip(0, 0, 132, 176);
                // Reserves one extra line share under the text for the number.
                int total = charWidths[11].length + 1;
                int first = (height - 8) / total * charWidths[11].length;
                int second = (height - 8) / total;
                drawText(11, graphics, x + 4, y + 4, first, 3);
                // The number is centred horizontally and vertically within its reserved line
                // share.
                drawTextLine(graphics, formatNumber(currentBest), 0, 7, x + (width >> 1), y + 4 + first + (second >> 1), 3);
                return;
            }
            case 128: {
                graphics.setColor(-1);
                graphics.setClip(0, 0, 132, 176);
                int total = charWidths[12].length + 1;
                int first = (height - 8) / total * charWidths[12].length;
                int second = (height - 8) / total;
                drawText(12, graphics, x + 4, y + 4, first, 3);
                drawTextLine(graphics, formatNumber(levelState[11]), 0, 7, x + (width >> 1), y + 4 + first + (second >> 1), 3);
                return;
            }
            case 256:
                // Centres the text horizontally using a fixed width taken from
                // DIRECTION_OFFSETS[13].
                drawText(13, graphics, x + (width - DIRECTION_OFFSETS[13] >> 1), y + 4, height - 8, 1);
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
    private void drawOptionBox(Graphics graphics, int x, int y, int width, int height, int slot, int count, int mask, int[] items) {
        int centerX = x + (width >> 1);
        graphics.setColor(-1);
        graphics.setClip(0, 0, 132, 176);
        int unit = charWidths[slot].length + 1;
        int filled = (height - 8) / unit * charWidths[slot].length;
        // The height is split into caption lines plus one extra line share; rest is that extra
        // share and is used to centre the count or the "0".
        int rest = (height - 8) / unit * 1;
        drawText(slot, graphics, x + 4, y + 4, filled, 3);
        if (count == 0) {
            drawString(graphics, "0", centerX, y + 4 + filled + (rest >> 1), 3);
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
                    items[k + 1] = worldToCellX(px);
                    items[k + 2] = screenYToWorld(py);
                    ArrayUtil.draw(items[k + 4], (items[k + 5] >> 8) - 1, items[k + 1], items[k + 2]);
                    px += gap;
                }
            }
        } else {
            // Too many to list: show a count and only the first matching item
            drawString(graphics, new StringBuffer().append("x ").append(count).toString(), centerX + (width >> 2), y + 4 + filled + (rest >> 1), 3);
            int px = centerX - (width >> 2);
            int py = y + height - 4 - 2;
            for (int k = 0; k < items.length; k += 22) {
                if ((items[k + 0] & mask) != 0) {
                    items[k + 1] = worldToCellX(px);
                    items[k + 2] = screenYToWorld(py);
                    ArrayUtil.draw(items[k + 4], (items[k + 5] >> 8) - 1, items[k + 1], items[k + 2]);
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
        int size = lookupValue(cells, index, table);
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
                    drawMarker(graphics, base, table, table[start + k], cellX, cellY, step);
                }
                // The pixel pitch per cell comes from bestScores[step], not from step itself.
                cellX += bestScores[step];
                col++;
                k++;
            }
            cellY += bestScores[step];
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
        int size = lookupValue(cells, index, table);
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
        if (low != 0 && low != 0) {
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

    private void drawMarker(Graphics graphics, int base, int[] table, int code, int x, int y, int step) {
        int index1 = base;
        int index2 = base;
        // A base of -1, or a record whose entry 3 is zero, falls back to the shared blockStyles
        // table keyed by each half's colour byte.
        if (base == -1 || table[base + 3] == 0) {
            index1 = blockIndex[code >> 24 & 0xff];
            index2 = blockIndex[code >> 16 & 0xff];
            table = blockStyles;
        }
        // A top byte of 0xFF in the style marks an opaque solid colour; other values choose a
        // sprite for kind 36.
        if ((table[index1 + 3] & ~0xffffff) == -16777216) {
            // Codes 49, 19, 36 and 66 pair two halves that together cover the whole cell, so one
            // filled rectangle stands in for two polygons.
            if (index1 == index2 && ((code & 0xff) == 49 || (code & 0xff) == 19 || (code & 0xff) == 36 || (code & 0xff) == 66)) {
                graphics.setColor(table[index1 + 3]);
                graphics.fillRect(x, y, bestScores[step], bestScores[step]);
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
                graphics.drawImage(spriteImages[18], x, y, 20);
                return;
            }
            if (table[index1 + 3] == 572662306) {
                graphics.drawImage(spriteImages[17], x, y, 20);
                return;
            }
            if (table[index1 + 3] == 858993459) {
                graphics.drawImage(spriteImages[16], x, y, 20);
                return;
            }
            if (table[index1 + 3] == 1145324612) {
                graphics.drawImage(spriteImages[15], x, y, 20);
            }
        }
    }

    private void showStartMenu() {
        setText(14, new StringBuffer().append(getLevelLabel()).append("\n").append(getLevelName()).append("\n").append(getString(1030)).toString(),
                108);
        setText(15, getString(1045), 108);
        // Bit 0 of state2 is the pause flag tested by isPaused; setState overwrites state2
        // entirely and so clears it.
        state2 |= 1;
        totalTime = 0L;
    }

    private void hideMenu() {
        state2 &= ~1;
        setSoftKeys(1156, 1073741836, 1156, 1073741836);
        animFrame = 4;
        colOffset = 4;
        if (activeOffset != -1) {
            measureLabel();
        }
        soundOn = false;
    }

    private static boolean isPaused() {
        if ((state2 & 1) != 0) {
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
                        measureLabel();
                        // After measuring, the sub-state is stored as 0 so this branch runs only
                        // once.
                        value = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 64:
                showMainMenu();
                switch (value) {
                    case 1:
                    case 8:
                    case 16:
                    case 64:
                    case 128:
                    case 256:
                        resetTimer(6553);
                        break;
                    default:
                        break;
                }
                break;
            case 128:
                animOffsets = null;
                animIndex = null;
                // The record arrays are dropped before the level-state bits are set; later code
                // must handle them being null.
                levelState[0] |= 0x81;
                break;
            case 256:
                clearArray(defaultState);
                clearArray(armorStats);
                levelState[11] = 0;
                // Board is 14 cells wide; count a special tile's sides bordered by the edge or other special tiles
                for (int i = 0; i < boardCells.length; i++) {
                    // Cells in column 0 or column 13 count their outer side as bordered.
                    int left = i % 14 == 0 ? 1 : 0;
                    int right = (i + 1) % 14 == 0 ? 1 : 0;
                    int count = 0;
                    if (isSpecialTile(boardCells[i])) {
                        count++;
                        // The top row counts the board edge above as bordered; the bottom row does
                        // not count the edge below.
                        if (i < 14) {
                            count++;
                        } else if (isSpecialTile(boardCells[i - 14])) {
                            count++;
                        }
                        if (left != 0) {
                            count++;
                        } else if (isSpecialTile(boardCells[i - 1])) {
                            count++;
                        }
                        if (right != 0) {
                            count++;
                        } else if (isSpecialTile(boardCells[i + 1])) {
                            count++;
                        }
                        if (i < boardCells.length - 14 && isSpecialTile(boardCells[i + 14])) {
                            count++;
                        }
                    }
                    // Each special tile scores 10 per counted side, and one side is always counted
                    // for the tile itself: a lone tile in a corner of the top row scores 30.
                    levelState[11] += count * 10;
                }
                break;
            case 512:
            case 2048:
                resetTimer(6553);
                if (animOffsets != null) {
                    for (int i = 0; i < animOffsets.length; i += 22) {
                        // Bit 0 is cleared in every 22-int record; both arrays may be null after
                        // mode 128.
                        animOffsets[i + 0] &= ~1;
                    }
                }
                if (animIndex != null) {
                    for (int i = 0; i < animIndex.length; i += 22) {
                        animIndex[i + 0] &= ~1;
                    }
                }
                for (int i = 0; i < pieceRecords.length; i += 22) {
                    pieceRecords[i + 0] &= ~1;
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
        frameTime2 = 0L;
        lives = 0;
        bonusPoints = 0;
        state2 = mode;
        extraFlags = value;
    }

    private void showMainMenu() {
        setText(4, getString(1045), 100);
        setText(1, getLevelLabel(), 92);
        setText(2, getLevelName(), 92);
        // When bit 0x800 is set, the towers are not set up and a different text is shown.
        if ((levelState[0] & 0x800) != 0) {
            setText(3, getString(1063), 100);
            return;
        }
        setText(3, getString(1064), 100);
        initTowers();
    }
}
