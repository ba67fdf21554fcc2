import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen
    extends GameCanvas
    implements PlayerListener, Runnable, CommandListener
{

    private void dispatchCommand(int i)
    {
        // The high 16 bits select the command and the low 16 bits carry its argument, so a value
        // such as 131072 | 5 switches to mode 5.
        switch(i & 0xffff0000)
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
            setMode(i & 0xffff);
            return;

        case 33554432: 
            if(paused)
            {
                stopRunning();
            }
            currentScreen.resetSettings();
            resetStack();
            handleActionKey();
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
            int j = (i & 0xff00) >> 8;
            currentScreen.setSetting(j, currentScreen.isSettingZero(j));
            return;

        case 262144: 
            enterScreen(i & 0xffff);
            return;

        case 524288: 
            popState();
            return;

        case 1048576: 
            // An argument of zero reuses the last stored target, so repeated jumps without an
            // argument return to the same place.
            if((i & 0xffff) > 0)
            {
                frameCounter4 = i & 0xffff;
            }
            jumpTo(frameCounter4);
            return;

        case 65536: 
            setMode(4098);
            return;
        }
    }

    private void jumpTo(int i)
    {
        // When bit 0x1000 of cellValues[1] is clear, the top of the call stack is overwritten with
        // the target; itemCount must be at least 1 here or the index is -1.
        if((cellValues[1] & 0x1000) == 0)
        {
            callStack[itemCount - 1] = i;
        }
        // Each entry in cellValues takes four ints after a four-int header, and the fourth int of
        // an entry is the event it raises; for target 2 that is cellValues[15].
        dispatchEvent(cellValues[4 + i * 4 + 3]);
    }

    private int[] copyBytecodeAt(int i)
    {
        // The block length is four header ints plus four per entry, plus eight more when flag
        // 0x200 is set; three entries with the flag give 4 + 12 + 8 = 24.
        int j = bytecode[i + 2];
        int k = 4 + j * 4;
        if((bytecode[i + 1] & 0x200) != 0)
        {
            k += 8;
        }
        int ai[] = new int[k];
        // The copy is cut short at the end of bytecode, so a block that runs past it leaves
        // trailing zeros in the result.
        System.arraycopy(bytecode, i, ai, 0, Math.min(k, bytecode.length - i));
        return ai;
    }

    private void onEvent(long l, int i, long l1, long l2)
    {
        if(i == 4097)
        {
            enterScreen(-1);
            restart();
            return;
        }
        if(i == 0x20001004)
        {
            // Event 0x20001004 only counts once more than four seconds have elapsed, and it fires
            // the action key once the accumulated count passes 5000 or l2 is positive.
            if(elapsedMillis > 4000L)
            {
                frameCounter2 += l;
                if(frameCounter2 > 5000 || l2 > 0L)
                {
                    handleActionKey();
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
                restart();
                break;
            }
            return;
        }
        // The mask keeps the top nibble, so only mode 0x3000 events with a zero top nibble push
        // the extra state before being handled.
        if((i & 0xf000f000) == 12288)
        {
            pushState(43, 2, 0, 0x40088);
        }
        handleEvent(i);
    }

    private void loadScreen(GameMidlet gamemidlet)
    {
        initGame(gamemidlet);
    }

    private void loadScreenData(GameMidlet gamemidlet)
    throws IOException
    {
        loadScreen(gamemidlet);
    }

    private static int absValue(int i)
    {
        if(i < 0)
        {
            return -i;
        } else
        {
            return i;
        }
    }

    private static int minOf(int i, int j)
    {
        if(i < j)
        {
            return i;
        } else
        {
            return j;
        }
    }

    private static int maxOf(int i, int j)
    {
        if(i > j)
        {
            return i;
        } else
        {
            return j;
        }
    }

    private void readScreen(GameMidlet gamemidlet)
    throws IOException
    {
        loadScreenData(gamemidlet);
    }

    private static void setArrowImages(Image image, Image image1)
    {
        hudImages[0] = image;
        hudImages[1] = image1;
    }

    private void setTextFromResource(int i, int j, int k)
    {
        setText(i, getString(j), k);
    }

    // Wraps the text into lines no wider than j: the first pass counts the lines, the second fills in widths and breaks.
    private void setText(int i, String s, int j)
    {
        textLines[i] = s.toCharArray();
        // Every word after the first on a line also costs one space width, which is why k is added
        // when a word joins the current line.
        int k = charWidth(' ');
        for(int l = 0; l < 2; l++)
        {
            int i1 = -1;
            int j1 = 0;
            int k1 = 0;
            for(int i2 = 0; i2 < textLines[i].length; i2++)
            {
                if(textLines[i][i2] != ' ' && textLines[i][i2] != '\n')
                {
                    k1 += charWidth(textLines[i][i2]);
                }
                // Words end at a space, a newline, an underscore, or the last character, and only
                // these positions are checked for breaks.
                if(i2 != textLines[i].length - 1 && textLines[i][i2] != ' ' && textLines[i][i2] != '\n' && textLines[i][i2] != '_')
                {
                    continue;
                }
                // Pass 0 keeps the running width in j1, while pass 1 reads it back from
                // charWidths, which pass 0 sized.
                if(i1 != -1 && (l == 0 ? j1 : charWidths[i][i1]) + k1 + k <= j)
                {
                    if(l == 1)
                    {
                        charWidths[i][i1] += k;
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
                    charWidths[i][i1] += k1;
                    // lineBreaks[i][n + 1] records the index of the last character of line n, and
                    // lineBreaks[i][0] is -1 so that line 0 starts at index 0.
                    lineBreaks[i][i1 + 1] = i2;
                } else
                {
                    j1 += k1;
                }
                // A newline forces the next word onto a new line even when it would fit.
                if(textLines[i][i2] == '\n')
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
                charWidths[i] = new int[i1 + 1];
                lineBreaks[i] = new int[i1 + 2];
                lineBreaks[i][0] = -1;
            }
        }

        for(int j2 = 0; j2 < textLines[i].length; j2++)
        {
            // '~' wraps as part of a word and is shown as a space only after the breaks are fixed,
            // so it works as a non-breaking space.
            if(textLines[i][j2] == '~')
            {
                textLines[i][j2] = ' ';
            }
        }

        for(int k2 = 0; k2 < charWidths[i].length; k2++)
        {
            int l2 = lineBreaks[i][k2] + 1;
            int i3 = lineBreaks[i][k2 + 1] - lineBreaks[i][k2];
            // An underscore that ends a line becomes a hyphen, and a trailing space becomes '_' so
            // that the next loop turns it into '|', which drawing and measuring skip.
            if(textLines[i][l2 + i3 - 1] == '_')
            {
                textLines[i][l2 + i3 - 1] = '-';
            }
            if(textLines[i][l2 + i3 - 1] == ' ')
            {
                textLines[i][l2 + i3 - 1] = '_';
            }
        }

        for(int j3 = 0; j3 < textLines[i].length; j3++)
        {
            if(textLines[i][j3] == '_')
            {
                textLines[i][j3] = '|';
            }
        }

        DIRECTION_OFFSETS[i] = j;
        // With a 12-pixel line height, five lines give a text height of 60.
        rowHeights[i] = getLineHeight() * charWidths[i].length;
        resetScroll(i);
    }

    private void drawText(int i, Graphics g, int l, int i1, int j1, int k1)
    {
        int l1 = g.getClipX();
        int i2 = g.getClipY();
        int j2 = g.getClipWidth();
        int k2 = g.getClipHeight();
        rowSpacing[i] = j1;
        int l2 = getLineHeight();
        g.clipRect(l, i1, DIRECTION_OFFSETS[i], j1);
        // Text shorter than the box is centred vertically, and rowFlags holds the scroll offset in
        // pixels; a 40-pixel box with 24 pixels of text starts 8 pixels down.
        int j3 = i1 + (maxOf(j1 - rowHeights[i] >> 1, 0) - rowFlags[i]);
        for(int i4 = 0; i4 < charWidths[i].length; i4++)
        {
            // Only lines that overlap the box at least partly are drawn.
            if(j3 > i1 - l2 && j3 < i1 + j1)
            {
                int j4 = lineBreaks[i][i4] + 1;
                int i5 = lineBreaks[i][i4 + 1] - lineBreaks[i][i4];
                int j5 = l;
                // Bit 1 centres a line in the box width, and bit 8 aligns it to the right.
                switch(k1 & 0xd)
                {
                case 1:
                    j5 += DIRECTION_OFFSETS[i] - measureChars(textLines[i], j4, i5) >> 1;
                    break;

                case 8:
                    j5 += DIRECTION_OFFSETS[i] - measureChars(textLines[i], j4, i5);
                    break;

                case 0:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                default:
                    break;
                }
                drawTextLine(g, textLines[i], j4, i5, j5, j3, 20);
            }
            j3 += l2;
        }

        if(hasMoreText(i, j1))
        {
            drawScrollArrow(i, g, l + (DIRECTION_OFFSETS[i] >> 1), i1 - 1, 1);
            drawScrollArrow(i, g, l + (DIRECTION_OFFSETS[i] >> 1), i1 + j1 + 1, 0);
        }
        // Restores the caller's clip, which the clipRect above and the arrows both change.
        g.setClip(l1, i2, j2, k2);
    }

    private static boolean hasMoreText(int i, int j)
    {
        return j < rowHeights[i];
    }

    private int getMarginHeight(int i, int j, boolean flag)
    {
        int k = 0;
        if(flag)
        {
            k = (hudImages[2].getHeight() >> 1) + 3;
        } else
        if(hasMoreText(i, j))
        {
            k = hudImages[0].getHeight() + 1;
        }
        return k;
    }

    private static int lineCount(int i)
    {
        if(charWidths[i] != null)
        {
            return charWidths[i].length;
        } else
        {
            return 0;
        }
    }

    private static void drawScrollArrow(int i, Graphics g, int l, int i1, int j1)
    {
        // The down arrow is hidden once the text fits or is scrolled to the bottom, and the up
        // arrow is hidden when the text fits or is at the top.
        if(j1 == 0 && (rowHeights[i] < rowSpacing[i] || rowSpacing[i] + rowFlags[i] == rowHeights[i]) || j1 == 1 && (rowHeights[i] < rowSpacing[i] || rowFlags[i] == 0))
        {
            return;
        }
        int k1 = hudImages[0].getWidth();
        int l1 = hudImages[0].getHeight();
        // The frame flips every 512 ms because bit 9 of the clock is used, showing one of two
        // frames that sit side by side in the image.
        int i2 = (int)System.currentTimeMillis() >> 9 & 1;
        int j2 = l - (k1 >> 2);
        int k2 = i1 - (j1 != 1 ? 0 : l1);
        g.setClip(j2, k2, k1 >> 1, l1);
        g.drawImage(hudImages[0 + j1], j2 - (i2 * (k1 >> 1)), k2, 20);
    }

    private static void resetScroll(int i)
    {
        rowFlags[i] = 0;
    }

    private static void scrollUp(int i)
    {
        rowFlags[i] -= 4;
        if(rowFlags[i] < 0)
        {
            rowFlags[i] = 0;
        }
    }

    private static void scrollDown(int i)
    {
        rowFlags[i] += 4;
        // The scroll stops at text height minus box height, and it is never negative when the text
        // fits.
        if(rowFlags[i] > maxOf(0, (rowHeights[i] + 1) - rowSpacing[i]))
        {
            rowFlags[i] = maxOf(0, rowHeights[i] - rowSpacing[i]);
        }
    }

    private void handleScrollKeys(int i, long l)
    {
        // Each mask combines a direction key with its alternate key bit; a step moves four pixels.
        if((l & 0x40004L) != 0L)
        {
            scrollUp(i);
        }
        if((l & 0x80100L) != 0L)
        {
            scrollDown(i);
        }
    }

    private static void clearTextCache()
    {
        for(int i = 0; i < 16; i++)
        {
            textLines[i] = null;
            lineBreaks[i] = null;
            charWidths[i] = null;
        }

    }

    private void loadFont(int i)
    {
        try
        {
            DataInputStream datainputstream = openResourceStream(i);
            int j = datainputstream.readInt();
            font = Font.getFont(j & 0x60, j & 7, j & 0x18);
            // The buffer holds as many characters as 132 pixels of the narrowest glyph, 'i', so a
            // line that holds more characters than that overflows it.
            charBuffer = new char[132 / charWidth('i')];
            return;
        }
        catch(IOException ioexception) { }
    }

    private void drawChars(Graphics g, char ac[], int i, int j, int k)
    {
        drawTextLine(g, ac, 0, ac.length, i, j, k);
    }

    private void drawTextLine(Graphics g, char ac[], int i, int j, int k, int l, int i1)
    {
        if(ac == null)
        {
            return;
        }
        // An anchor of 0 means TOP|LEFT (20).
        if(i1 == 0)
        {
            i1 = 20;
        }
        // The vertical anchor bits move y before drawing, because the characters are always drawn
        // with a TOP|LEFT anchor.
        switch(i1 & 0x72)
        {
        default:
            break;

        case 2:
            l -= getLineHeight() >> 1;
            break;

        case 32:
            l -= getLineHeight();
            break;

        case 64:
            l -= getSmallLineHeight();
            break;
        }
        switch(i1 & 0xd)
        {
        case 0:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        default:
            break;

        case 1:
            k -= measureChars(ac, i, j) >> 1;
            break;

        case 8:
            k -= measureChars(ac, i, j);
            break;
        }
        int j1 = g.getColor();
        g.setFont(font);
        int k1 = 0;
        for(int l1 = 0; l1 < j; l1++)
        {
            // '~' is drawn as a space, while '|' and newline are dropped, so the count drawn can
            // be less than j.
            if(ac[i + l1] == '~')
            {
                charBuffer[k1++] = ' ';
            } else
            if(ac[i + l1] != '|' && ac[i + l1] != '\n')
            {
                charBuffer[k1++] = ac[i + l1];
            }
        }

        int i2 = k1;
        g.setColor(1);
        // Draws a one-pixel drop shadow in colour 1 behind the text in colour -1, then restores
        // the caller's colour.
        g.drawChars(charBuffer, 0, i2, k + 1, l + 1, 20);
        g.setColor(-1);
        g.drawChars(charBuffer, 0, i2, k, l, 20);
        g.setColor(j1);
    }

    private void drawString(Graphics g, String s, int i, int j, int k)
    {
        if(s == null)
        {
            return;
        } else
        {
            drawChars(g, s.toCharArray(), i, j, k);
            return;
        }
    }

    private static int measureChars(char ac[], int i, int j)
    {
        if(font == null)
        {
            return 0;
        }
        int k = 0;
        // '|' takes no width, matching drawTextLine, which drops it.
        for(int i1 = i + j; i < i1; i++)
        {
            if(ac[i] != '|')
            {
                k += font.charWidth(ac[i]);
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

    private static int getSmallLineHeight()
    {
        return 8;
    }

    private void initScreen(GameMidlet gamemidlet)
    throws IOException
    {
        readScreen(gamemidlet);
        ArrayUtil.LevelData = this;
    }

    public final void advanceProgress()
    {
        state++;
    }

    // Appends a script block to the table of its type and prepares the new entry.
    private int applyScriptBlock(int i, int ai[], int j)
    {
        // The top 16 bits of i choose the block type, which indexes both tileGrid and blockSizes.
        int k = i >> 16 & 0xffff;
        int l = scriptBlockLength(i, ai, j);
        int ai1[] = tileGrid[k];
        // The table is grown by copying, so any reference to the old array held elsewhere goes
        // stale; the arrayX field is set below to the new array.
        if(l != 0)
        {
            ai1 = new int[tileGrid[k].length + l];
            System.arraycopy(tileGrid[k], 0, ai1, 0, tileGrid[k].length);
            System.arraycopy(ai, j, ai1, tileGrid[k].length, l);
            tileGrid[k] = ai1;
        }
        switch(k)
        {
        case 1:
            arrayN = ai1;
            // The position is stored as row * 14 + column, so the grid is 14 columns wide; row 2,
            // column 3 is cell 31.
            int i1 = (arrayN[arrayN.length - 9 + 5] * 14) + arrayN[arrayN.length - 9 + 4];
            arrayN[arrayN.length - 9 + 1] = columnToPixel(i1);
            arrayN[arrayN.length - 9 + 2] = rowToPixel(i1);
            arrayN[arrayN.length - 9 + 3] = arrayN[arrayN.length - 9 + 2];
            int j1 = arrayN[arrayN.length - 9 + 6];
            arrayN[arrayN.length - 9 + 7] = sumBlockLengths(j1);
            break;

        case 2:
            arrayQ = ai1;
            break;

        case 5:
            arrayV = ai1;
            scaleSpeeds(arrayV, (arrayV.length - 7) + 1);
            break;

        case 6:
            arrayK = ai1;
            scaleSpeeds(arrayK, (arrayK.length - 4) + 1);
            break;

        case 7:
            arrayJ = ai1;
            scaleSpeeds(arrayJ, (arrayJ.length - 22) + 1);
            break;

        case 8:
            arrayS = ai1;
            scaleSpeeds(arrayS, (arrayS.length - 16) + 1);
            // Fields are set relative to the last appended entry, so these indices assume fixed
            // entry sizes matching blockSizes.
            arrayS[(arrayS.length - 16) + 11] = 0;
            break;

        case 9:
            ai1[4] = scaleOffset(ai1[4]);
            ai1[5] = scaleOffset(ai1[5]);
            ai1[6] = scaleOffset(ai1[6]);
            arrayL = ai1;
            tileGrid[k] = ai1;
            break;

        case 10:
            arrayT = ai1;
            scaleSpeeds(arrayT, (arrayT.length - 6) + 1);
            break;

        case 11:
            arrayR = ai1;
            int k1 = (arrayR[arrayR.length - 8 + 4] * 14) + arrayR[arrayR.length - 8 + 3];
            arrayR[arrayR.length - 8 + 1] = columnToPixel(k1);
            arrayR[arrayR.length - 8 + 2] = rowToPixel(k1);
            break;

        case 12:
            arrayO = ai1;
            // Each of these calls depends on the one before it: nibbles are collapsed before
            // rotation, and rotation fills the copies that the sprites read.
            collapseNibbles(arrayO, arrayO.length - l);
            rotateGrid(arrayO, arrayO.length - l);
            buildSprites(arrayO, arrayO.length - l);
            break;

        case 13:
            arrayP = ai1;
            break;

        case 14:
            arrayU = ai1;
            break;

        case 15:
            arrayM = ai1;
            scaleSpeeds(arrayM, (arrayM.length - 5) + 1);
            // 307/256 is about 1.2, so a value of 100 becomes 119.
            arrayM[(arrayM.length - 5) + 3] = arrayM[(arrayM.length - 5) + 3] * 307 >> 8;
            break;

        default:
            break;
        }
        return l;
    }

    private static int scriptBlockLength(int i, int ai[], int j)
    {
        int k = i >> 16 & 0xffff;
        int l = blockSizes[k];
        switch(k)
        {
        case 2:
            // The variable-length types take their size from fields in the block: type 2 with 3
            // pairs is 3 + 6 = 9 ints, and a type 12 grid of side 4 is 24 + 64 = 88.
            l = 3 + (ai[j + 2] << 1);
            break;

        case 12:
            l = 24 + ((ai[j + 7] * ai[j + 7]) << 2);
            break;

        case 13:
            l = 2 + (ai[j + 1] << 1);
            break;

        case 14:
            l = 3 + ai[j + 1] + ai[j + 2];
            break;
        }
        return l;
    }

    private void scaleSpeeds(int ai[], int i)
    {
        ai[i] = scaleSpeed(ai[i]);
        ai[i + 1] = scaleOffset(ai[i + 1]);
    }

    private static int scaleSpeed(int i)
    {
        // 2304 / 256 = 9, so this multiplies by nine; 10 becomes 90.
        return (i * 2304) >> 8;
    }

    private static int scaleOffset(int i)
    {
        return (i * 2304) >> 8;
    }

    private static void tripleAt(int ai[], int i)
    {
        ai[i] = 9 * ai[i];
    }

    protected final int sumBlockLengths(int i)
    {
        int j = 0;
        // Sums the lengths of the first (i & 0xffff) blocks of the type in the top 16 bits,
        // walking the table from its start.
        for(int l = 0; l < (i & 0xffff); l++)
        {
            j += scriptBlockLength(i, tileGrid[i >> 16 & 0xffff], j);
        }

        return j;
    }

    private static void collapseNibbles(int ai[], int i)
    {
        int j = ai[i + 7] * ai[i + 7];
        for(int l = i; l < i + j; l++)
        {
            // A cell that has only a high nibble is moved into the low nibble.
            if((ai[l] >> 4 & 0xf) != 0 && (ai[l] & 0xf) == 0)
            {
                ai[l] = ai[l] >> 4 & 0xf;
            }
        }

    }

    // Builds three rotated copies of the square grid, turning the direction nibbles along with it.
    private static void rotateGrid(int ai[], int i)
    {
        int j = ai[i + 7];
        int l = j * j;
        int i1 = i + 24;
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
                    ai[j1 + j2] = ai[i1 + (l1 * j + i2)];
                    if((ai[j1 + j2] >> 4 & 0xf) > 0)
                    {
                        int k2 = ai[j1 + j2] >> 4 & 0xf;
                        // Direction values run from 1 to 4 and wrap, so each quarter turn advances
                        // 4 back to 1; a value of 0 means no direction and stays 0.
                        if(++k2 > 4)
                        {
                            k2 = 1;
                        }
                        ai[j1 + j2] = k2 << 4 | ai[j1 + j2] & 0xf;
                    }
                    if((ai[j1 + j2] & 0xf) > 0)
                    {
                        int l2 = ai[j1 + j2] & 0xf;
                        if(++l2 > 4)
                        {
                            l2 = 1;
                        }
                        ai[j1 + j2] = ai[j1 + j2] & 0xf0 | l2;
                    }
                }

            }

            // Each turn reads the copy it has just written, giving rotations of 90, 180 and 270
            // degrees.
            i1 += l;
            j1 += l;
        }

    }

    private static int lookupValue(int ai[], int i, int ai1[])
    {
        return ai1[ai[i + 7] + 7];
    }

    private void loadAssets(int i)
    {
        rawData = loadResourceBytes(128);
        loadButtonImages();
        initSpriteTable();
        ArrayUtil.init();
        loadTables();
        setupGame(i);
    }

    private void setupGame(int i)
    {
        resetState();
        // state counts loading steps, and each step increments it.
        state++;
        initTables();
        state++;
        initEmptyTable();
        state++;
        primeCooldowns();
        state++;
        state2 = i;
        extraFlags = 0;
        // A mode of 2 is stored as 4.
        if(state2 == 2)
        {
            state2 = 4;
        }
        boardCells = null;
        positionsY = null;
        animTables = null;
        bulletXs = null;
        bulletYs = null;
        gridE = null;
        collisionMap2 = null;
        gridW = null;
        gridG = null;
        gridX = null;
        gridH = null;
    }

    private static void loadTables()
    {
        bestScores = GameMidlet.readIntTable(179);
        animFrames = GameMidlet.readIntTable(180);
        colorTable = GameMidlet.readIntTable(182);
        auxTable = GameMidlet.readIntTable(181);
        frameMap = new int[3][24];
        int i = 0;
        for(int l = 0; l < 3; l++)
        {
            int k = bestScores[l];
            int j = 0;
            int i1 = 0;
            if(l == 1)
            {
                // Row 1 of the frame map is offset one lower than the others.
                j = -1;
                i1 = -1;
            }
            frameMap[l] = (new int[] {
                0, 0, k + 0 + j, k + 0 + i1, 0, k + 0 + i1, 0, 0, k + 0 + j, 0, 
                0, k + 0 + i1, 0, 0, k + 0 + j, 0, k + 0 + j, k + 0 + i1, k + 0 + j, 0, 
                k + 0 + j, k + 0 + i1, 0, k + 0 + i1
            });
        }

    }

    private Image[] loadImageCache()
    {
        for(int i = 0; i < 28; i++)
        {
            // Entries of -1 have no image and do not advance state.
            if(digitWidths[i] == -1)
            {
                continue;
            }
            spriteImages[i] = loadImage(digitWidths[i]);
            state++;
        }

        return spriteImages;
    }

    private void loadButtonImages()
    {
        spriteImages = loadImageCache();
        try
        {
            buttonImages[9] = loadImage(155);
            state++;
            buttonImages[10] = loadImage(156);
            state++;
            buttonImages[11] = loadImage(158);
            state++;
            buttonImages[12] = loadImage(157);
            state++;
        }
        catch(Exception exception) { }
        buttonImages[0] = createFilledImage(16, 16, 14548923);
        Graphics g = buttonImages[0].getGraphics();
        state++;
        fillFramedRectAt(g, 0, 0, 16, 16, 0, -16777216);
        state++;
        buttonImages[1] = createFilledImage(52, 16, 14548923);
        Graphics g1 = buttonImages[1].getGraphics();
        fillFramedRectAt(g1, 0, 0, 52, 16, 0, -12889709);
        state++;
        buttonImages[2] = createFilledImage(22, 14, 14548923);
        Graphics g2 = buttonImages[2].getGraphics();
        fillFramedRectAt(g2, 0, 0, 22, 14, 0, -12889709);
        g2.drawImage(buttonImages[10], 1, 14 - buttonImages[10].getHeight() >> 1, 20);
        buttonImages[3] = createFilledImage(22, 14, 14548923);
        Graphics g3 = buttonImages[3].getGraphics();
        fillFramedRectAt(g3, 0, 0, 22, 14, 0, -65536);
        g3.drawImage(buttonImages[10], 1, 14 - buttonImages[10].getHeight() >> 1, 20);
        state++;
        buttonImages[4] = createFilledImage(22, 14, 14548923);
        Graphics g4 = buttonImages[4].getGraphics();
        fillFramedRectAt(g4, 0, 0, 22, 14, 0, -12889709);
        state++;
        buttonImages[5] = createFilledImage(36, 16, 14548923);
        Graphics g5 = buttonImages[5].getGraphics();
        fillFramedRectAt(g5, 0, 0, 36, 16, 0, -12889709);
        state++;
        buttonImages[6] = createFilledImage(36, 16, 14548923);
        Graphics g6 = buttonImages[6].getGraphics();
        fillFramedRectAt(g6, 0, 0, 36, 16, 0, -12889709);
        g6.drawImage(buttonImages[11], 3, 16 - buttonImages[11].getHeight() >> 1, 20);
        state++;
    }

    public GameMidlet currentScreen;
    public int cursorX;
    public int cursorY;
    int cursorX2;
    int cursorY2;
    private Thread gameThread;
    private long lastTickTime;
    protected long elapsedMillis;
    boolean paused;
    boolean needsRedraw;
    boolean dirty;
    public int currentMode;
    protected int state;
    static final String fileExtensions[];
    private Player players[];
    private InputStream playerStreams[];
    private boolean loaded;
    public int cellValues[];
    public int frameCounter4;
    public int callStack[];
    public int itemCount;
    public int bytecode[];
    private int frameCounter2;
    static final Image hudImages[];
    static final int DIRECTION_OFFSETS[];
    static final int rowHeights[];
    static final int rowSpacing[];
    static final int rowFlags[];
    static char textLines[][];
    static int lineBreaks[][];
    static int charWidths[][];
    static char charBuffer[];
    static Font font;
    public static int frameCounter;
    static int state2;
    static int extraFlags;
    static int lives;
    static int bonusPoints;
    static int combo;
    static int currentBest;
    static int bonusStep;
    static int animFrame;
    static int colOffset;
    static int bonusPoints2;
    static int hitCount2;
    static int auxCounter;
    static int focusIndex;
    static int cursorX3;
    static int cursorX4;
    static int buttonSpacing;
    static int boardCells[];
    static int bufferL[];
    static final int defaultState[];
    static final int armorStats[];
    static final int itemPrices[];
    public static int bestScores[];
    public static int frameMap[][];
    static int positionsY[];
    static int animTables[][];
    static int bulletXs[];
    static int bulletYs[];
    static int gridE[][];
    static int collisionMap2[][];
    static int gridW[];
    static int gridG[][];
    static int gridX[];
    static int gridH[][];
    static final Image buttonImages[];
    static int digitWidths[];
    public static Image spriteImages[];
    public static int animFrames[];
    static byte rawData[];
    static int colorTable[];
    static int auxTable[];
    public static int arrayJ[];
    public static int arrayK[];
    public static int arrayL[];
    public static int arrayM[];
    public static int arrayN[];
    public static int arrayO[];
    public static int arrayP[];
    public static int arrayQ[];
    public static int arrayR[];
    public static int arrayS[];
    public static int arrayT[];
    public static int arrayU[];
    public static int arrayV[];
    public static int tileGrid[][];
    public static int blockSizes[];
    public static Image extraImages[];
    static int actionState;

}
