import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen
    extends GameCanvas
    implements PlayerListener, Runnable, CommandListener {

    public int cursorX;
    long lastTimeB;
    long frameTime;
    private Player[] players;
    private short[] shortTable;
    private boolean[] cellDirty;
    public int[] cellValues;
    static final int[] DIRECTION_OFFSETS;
    static char[][] textLines;
    static int[][] charWidths;
    static int currentLevel;
    static boolean gameOver;
    static long elapsedMillis2;
    static long totalTime;
    static int state2;
    static int extraFlags;
    static int lives;
    static int bonusPoints;
    static int baseY;
    static int bonusCount;
    static int activeOffset;
    static int baseHeight;
    static int hitCount;
    static int keyHeld;
    static int elapsedMinutes;
    static final int[] cooldownTable;
    static final char[] digitBuffer;
    static final char[] digitBuffer2;
    static int[] boardCells;
    static int[] bufferL;
    static final int[] defaultState;
    static final int[] armorStats;
    static final int[] activeBlock;
    static int[] panelRightSlots;
    public static int[] bestScores;
    static int[] bulletXs;
    static int[] bulletYs;
    static int[][] gridH;
    static final Image[] buttonImages;
    static int[] digitWidths;
    public static Image[] spriteImages;
    public static int[] animFrames;
    static int[] animTimes;
    static int[] animOffsets;
    public static int[] movers;
    public static int[] markers;
    public static int[] levelState;
    public static int[] waterLine;
    public static int[] blockShapes;
    public static int[] platforms;
    public static int[] effects;
    public static int[] pickups;
    public static int[] popups;
    public static int[][] tileGrid;
    static Graphics graphics;
    static byte[] byteData;

    /**
     * Draws one frame on a fixed 132x176 screen. Board and playfield layers are drawn only for the
     * play states, in back-to-front order, and the pause box is drawn last over whatever state is
     * active.
     */
    private void renderFrame(Graphics g1) {
        // Bit 8 of lives forces items flagged hidden (bit 2) to be drawn anyway. Every hide test
        // below is overridden by showAll.
        int showAll = (lives & 8) != 0 ? 1 : 0;
        int timerFlag = (levelState[0] & 2048) != 0 ? 1 : 0;
        int lineHeight = getLineHeight();
        graphics = g1;
        // Counts frames. The effect animation below advances only when the low three bits are
        // zero, which is once every 8 frames.
        bonusPoints++;
        g1.setClip(0, 0, 132, 176);
        // The low bit is masked off, so a state with bit 1 set matches the same case as its even
        // value. That bit is later tested on its own to stop effect animation.
        switch (state2 & -2) {
        case 8:
        case 16:
        case 32:
        case 64:
        case 128:
        case 256:
        case 512:
        case 1024:
        case 2048: {
            // baseY is fixed point, and the shift by 11 turns it into the screen row where the
            // backdrop image starts.
            int skyHeight = baseY >> 11;
            skyHeight += 0;
            // The backdrop image is drawn only if its top lies on screen. The sky fill above it is
            // then capped at the screen bottom.
            if (skyHeight < 176) {
                g1.setClip(0, skyHeight, 132, 176 - skyHeight);
                g1.drawImage(spriteImages[22], 132 - spriteImages[22].getWidth() >> 1, skyHeight, 20);
                g1.setClip(0, 0, 132, 176);
            }
            if (skyHeight > 176) {
                skyHeight = 176;
            }
            // Levels from 35 up take the sky colour from levelState[1]. Lower levels use one
            // colour per block of 7 levels, so levels 0-6 use entry 0 and 7-13 use entry 1.
            if (currentLevel >= 35) {
                g1.setColor(animFrames[levelState[1]]);
            } else {
                g1.setColor(animFrames[currentLevel / 7]);
            }
            g1.fillRect(0, 0, 132, skyHeight);
            g1.setClip(0, 0, 132, 176);
            // Each marker takes 4 ints: flags, x, y and frame. This first pass draws only the
            // cell-aligned icon under each visible marker, so it sits behind the board cells.
            for (int markerIdx = 0; markerIdx < markers.length; markerIdx += 4) {
                if ((markers[markerIdx + 0] & 1) != 0 && ((markers[markerIdx + 0] & 2) == 0 || showAll != 0)) {
                    int cell;
                    int cellX = cellScreenX(cell = cellIndex(markers[markerIdx + 2], markers[markerIdx + 1]));
                    int cellY = cellScreenY(cell);
                    g1.drawImage(spriteImages[20], cellX, cellY + 4, 3);
                }
            }
            // The board is 14 columns by 9-pixel rows, scrolled by (baseY - keyHeld) >> 8. The
            // first row starts near the screen bottom and the loop walks upward. The index starts
            // one row back, so it can be negative, and negative indices are skipped.
            int rowY = (baseY - keyHeld >> 8) % 9 + 176 - 2;
            int boardIdx = (baseY - keyHeld >> 8) / 9 * 14 - 14;
            for (; rowY > -9; rowY -= 9) {
                for (int colX = 3; colX < 129; colX += 9, boardIdx++) {
                    if (boardIdx >= 0 && boardCells[boardIdx] != 0) {
                        drawMarker(g1, -1, blockShapes, boardCells[boardIdx], colX, rowY, 2);
                    }
                }
            }
            g1.setColor(-16777216);
            // These repeat the row and index math above so the grid lines line up exactly with the
            // cells just drawn.
            int gridY = (baseY - keyHeld >> 8) % 9 + 176 - 2;
            int gridStart = (baseY - keyHeld >> 8) / 9 * 14 - 14;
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
                                g1.drawImage(spriteImages[13], tileX - 2, py, 20);
                                tileX -= 9;
                                for (int t = 0; t < length - 2; t++) {
                                    g1.setClip(tileX, py, 9, 10);
                                    g1.drawImage(spriteImages[13], tileX - 2, py, 20);
                                    tileX -= 9;
                                }
                                g1.setClip(tileX - 2, py, 11, 10);
                                g1.drawImage(spriteImages[13], tileX - 2, py, 20);
                            } else {
                                g1.setClip(px - 2, py, 14, 10);
                                g1.drawImage(spriteImages[13], px - 2, py, 20);
                            }
                        } else if (length != 1) {
                            g1.setClip(px, py, 9, 9);
                            g1.drawImage(spriteImages[14], px, py, 20);
                            px += 9;
                            for (int t = 0; t < length - 2; t++) {
                                g1.setClip(px, py, 9, 9);
                                g1.drawImage(spriteImages[14], px - 9, py, 20);
                                px += 9;
                            }
                            g1.setClip(px, py, 9, 9);
                            g1.drawImage(spriteImages[14], px - 18, py, 20);
                        } else {
                            g1.setClip(px, py, 4, 9);
                            g1.drawImage(spriteImages[14], px, py, 20);
                            g1.setClip(px + 4, py, 5, 9);
                            g1.drawImage(spriteImages[14], px + 9 + 1, py, 24);
                        }
                    }
                }
            }
            // Second marker pass: the sprites themselves go on top of platforms. Their side arrows
            // bob with a period of 12 frames taken from lives >> 1.
            for (int markerIdx = 0; markerIdx < markers.length; markerIdx += 4) {
                if ((markers[markerIdx + 0] & 1) != 0) {
                    int mx = screenX(markers[markerIdx + 1]);
                    int my = screenY(markers[markerIdx + 2]);
                    int frame = markers[markerIdx + 3];
                    if ((markers[markerIdx + 0] & 2) == 0 || showAll != 0) {
                        drawSprite(g1, animTimes, 0, mx, my, frame);
                        int bob = absValue((lives >> 1) % 6 - 3);
                        if ((markers[markerIdx + 0] & 32) != 0) {
                            g1.setClip(mx + bob - 9 - 7 - 4, my + 0, 7, 8);
                            g1.drawImage(spriteImages[21], mx + bob - 9 - 7 - 4 - 7, my + 0, 20);
                        }
                        if ((markers[markerIdx + 0] & 64) != 0) {
                            g1.setClip(mx - bob + 9 + 5, my + 0, 7, 8);
                            g1.drawImage(spriteImages[21], mx - bob + 9 + 5, my + 0, 20);
                        }
                        // When a bit-8 marker is below the visible area, an indicator is drawn
                        // pinned near the top of the screen. It is offset below the marker instead
                        // if the sprite is still partly visible.
                        if ((markers[markerIdx + 0] & 8) != 0 && markers[markerIdx + 2] >= baseY + (176 - (getSpriteHeight(animTimes, 0) >> 1) << 8)) {
                            g1.setClip(0, 0, 132, 176);
                            int arrowY = isSpriteVisible(animTimes, 0, mx, my) ? my + 9 + 30 : 30;
                            g1.drawImage(spriteImages[0], mx, arrowY, 17);
                        }
                    }
                }
            }
            // HUD items can be hidden while the active popup points at them
            if (state2 != 16) {
                g1.setClip(0, 0, 132, 176);
                Image image = buttonImages[0];
                boolean hideArmor = !gameOver && activeOffset != -1 && (popups[activeOffset + 0] & 524288) != 0;
                if (!hideArmor || showAll != 0) {
                    g1.drawImage(image, 1, 2, 20);
                    if ((armorStats[0] & 1) != 0) {
                        int value = lookupValue(armorStats, 0, blockShapes);
                        if (hasBlockAt(armorStats[7], blockShapes)) {
                            g1.setClip(4, 5, 10, 10);
                            g1.drawImage(spriteImages[19], 4 - getCellOwner(armorStats[7], blockShapes) * 10, 5, 20);
                            g1.setClip(0, 0, 132, 176);
                        } else {
                            drawBlockCells(g1, armorStats, 0, blockShapes, value, 4 + (value == 1 ? bestScores[1] >> 1 : 0), 5 + (value == 1 ? bestScores[1] >> 1 : 0), 1);
                        }
                    }
                }
                Image levelImage = buttonImages[4];
                boolean hideLevel = !gameOver && activeOffset != -1 && (popups[activeOffset + 0] & 1048576) != 0;
                if (!hideLevel || showAll != 0) {
                    g1.drawImage(levelImage, 19, 2, 20);
                    // The warning icon blinks: it shows only while the low 3 bits of lives are
                    // above 3, which is half of each 8-frame cycle.
                    if ((waterLine[0] & 1) != 0 && waterLine[2] > bonusCount - 1152 && (lives & 7) > 3) {
                        g1.drawImage(buttonImages[9], 41 - buttonImages[9].getWidth() - 1, 2 + (14 - buttonImages[9].getHeight() >> 1), 20);
                    }
                }
                if (!hideLevel || showAll != 0) {
                    g1.drawImage(buttonImages[12], 21, 2, 20);
                }
                Image countImage = buttonImages[isFrozen() ? 2 : 3];
                boolean hideCount = !gameOver && activeOffset != -1 && (popups[activeOffset + 0] & 2097152) != 0;
                if (!hideCount || showAll != 0) {
                    g1.drawImage(countImage, 43, 2, 20);
                    int activeMovers = 0;
                    for (int moverIdx = 0; moverIdx < movers.length; moverIdx += 22) {
                        if ((movers[moverIdx + 0] & 1) != 0) {
                            activeMovers++;
                        }
                    }
                    // Only one digit is written, so more than 9 active movers would not show as a
                    // digit.
                    digitBuffer[0] = (char)(48 + activeMovers);
                    drawDigits(g1, digitBuffer, 0, 1, 56, 5);
                    g1.setClip(0, 0, 132, 176);
                }
                boolean hideScore = !gameOver && activeOffset != -1 && (popups[activeOffset + 0] & 4194304) != 0;
                if (!hideScore || showAll != 0) {
                    g1.drawImage(buttonImages[1], 79, 2, 20);
                    formatNumber(levelState[10]);
                    drawDigits(g1, digitBuffer, 0, 7, 84, 6);
                    g1.setClip(0, 0, 132, 176);
                }
            }
            if (state2 != 16) {
                g1.setClip(0, 0, 132, 176);
                int panelX = 95 - cooldownTable[2];
                boolean hideTime = !gameOver && activeOffset != -1 && (popups[activeOffset + 0] & 33554432) != 0;
                if (!hideTime || showAll != 0) {
                    g1.drawImage(buttonImages[5], panelX, 20, 20);
                    // The seconds field is centred in a 36-pixel panel at 6 pixels per digit. With
                    // 3 digits the offset is (36 - 18) / 2 = 9.
                    int timeDigits = formatTime((int) elapsedMillis2 / 1000);
                    drawDigits(g1, digitBuffer2, 0, timeDigits, panelX + (36 - timeDigits * 6 >> 1), 24);
                    g1.setClip(0, 0, 132, 176);
                }
                if (timerFlag != 0) {
                    panelX = 1 + cooldownTable[4];
                    boolean hideMinutes = !gameOver && activeOffset != -1 && (popups[activeOffset + 0] & 67108864) != 0;
                    if (!hideMinutes || showAll != 0) {
                        g1.drawImage(buttonImages[6], panelX, 20, 20);
                        // Minutes are shown as two digits only up to 10. Any value of 10 or more
                        // prints as "10".
                        digitBuffer[0] = elapsedMinutes < 10 ? '0' : '1';
                        digitBuffer[1] = elapsedMinutes < 10 ? (char)(48 + elapsedMinutes) : '0';
                        drawDigits(g1, digitBuffer, 0, 2, panelX + 36 - 15, 24);
                        g1.setClip(0, 0, 132, 176);
                    }
                }
            }
            boolean hideBlock;
            if ((defaultState[0] & 1) != 0 && (!(hideBlock = !gameOver && activeOffset != -1 && (popups[activeOffset + 0] & 8388608) != 0) || showAll != 0)) {
                drawBlock(g1, defaultState, 0, blockShapes);
                if (getCellOwner(defaultState[7], blockShapes) != 0) {
                    g1.setColor(-16777216);
                    drawBlockOutline(g1, defaultState, 0, blockShapes);
                }
            }
            if ((activeBlock[0] & 1) != 0) {
                drawBlock(g1, activeBlock, 0, panelRightSlots);
                g1.setColor(-16777216);
                drawBlockOutline(g1, activeBlock, 0, panelRightSlots);
            }
            for (int pickupIdx = 0; pickupIdx < pickups.length; pickupIdx += 6) {
                if ((pickups[pickupIdx + 0] & 1) != 0) {
                    int itemX = screenX(pickups[pickupIdx + 1]);
                    int itemY = screenY(pickups[pickupIdx + 2]);
                    if ((pickups[pickupIdx + 0] & 2) == 0 || showAll != 0) {
                        drawSpriteCurrent(g1, animTimes, 22, itemX, itemY);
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
            // bulletIdx counts mover slots of 22 ints, so gridH has one path row per mover. Each
            // row is a list of cells that ends at -1.
            int bulletIdx = 0, byteIdx = 0;
            for (; byteIdx < movers.length; bulletIdx++, byteIdx += 22) {
                if ((movers[byteIdx + 0] & 1) != 0) {
                    int type = ArrayUtil.entityType(movers, byteIdx);
                    if (type == 8 || type == 9 || type == 10 || type == 11) {
                        int dir = 0, col = -1;
                        // The path starts one board row below the mover's own cell. Adding 14
                        // moves down one row.
                        int curCell = cellIndex(movers[byteIdx + 2], movers[byteIdx + 1]) + 14;
                        int nextCell = gridH[bulletIdx][0];
                        while (gridH[bulletIdx][col + 1] != -1) {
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
                                g1.drawImage(spriteImages[5], ux1 - 1, y - 4, 20);
                            } else if ((lastDir == 0 || (lastDir & 12) != 0) && (dir & 12) != 0) {
                                g1.setClip(ux1, y - 1, 4, 4);
                                g1.drawImage(spriteImages[5], ux1, y - 1, 20);
                            } else if (lastDir == 1 && dir == 8 || lastDir == 4 && dir == 2) {
                                g1.setClip(ux1 - 2, y - 2, 6, 6);
                                g1.drawImage(spriteImages[4], ux1 - 2, y - 2 - 6, 20);
                            } else if (lastDir == 1 && dir == 4 || lastDir == 8 && dir == 2) {
                                g1.setClip(ux1 - 2, y - 2, 6, 6);
                                g1.drawImage(spriteImages[4], ux1 - 2, y - 2, 20);
                            } else if (lastDir == 2 && dir == 8 || lastDir == 4 && dir == 1) {
                                g1.setClip(ux1 - 2, y - 2, 6, 6);
                                g1.drawImage(spriteImages[4], ux1 - 2, y - 2, 20);
                            } else if (lastDir == 2 && dir == 4 || lastDir == 8 && dir == 1) {
                                g1.setClip(ux1 - 2, y - 2, 6, 6);
                                g1.drawImage(spriteImages[4], ux1 - 2, y - 2 - 6, 20);
                            }
                            g1.setClip(0, 0, 132, 176);
                            curCell = nextCell;
                            nextCell = gridH[bulletIdx][++col + 1];
                        }
                    }
                }
            }
            for (int moverIdx = 0; moverIdx < movers.length; moverIdx += 22) {
                if ((movers[moverIdx + 0] & 1) != 0 && ((movers[moverIdx + 0] & 2) == 0 || showAll != 0)) {
                    ArrayUtil.drawEntity(movers[moverIdx + 4], (movers[moverIdx + 5] >> 8) - 1, movers[moverIdx + 1], movers[moverIdx + 2]);
                }
            }
            for (int effectIdx = 0; effectIdx < effects.length; effectIdx += 16) {
                if ((effects[effectIdx + 0] & 1) != 0) {
                    int effectX = screenX(effects[effectIdx + 1]);
                    y = screenY(effects[effectIdx + 2]);
                    if ((effects[effectIdx + 0] & 2) == 0 || showAll != 0) {
                        drawSpriteCurrent(g1, effects, effectIdx, effectX, y);
                        // Effect frames advance only while the state's low bit is clear, only for
                        // effects whose slot 11 is 1, and only every 8th frame.
                        if ((state2 & 1) == 0 && effects[effectIdx + 11] == 1 && (bonusPoints & 7) == 0) {
                            advanceSpriteFrame(effects, effectIdx);
                        }
                    }
                }
            }
            // The water layer is drawn after entities so it covers them. It uses the same
            // level-to-palette rule as the sky.
            if (waterLine.length != 0 && ((waterLine[0] & 2) == 0 || showAll != 0)) {
                y = screenY(waterLine[2]);
                if (currentLevel >= 35) {
                    drawBackground(g1, y, levelState[1]);
                } else {
                    drawBackground(g1, y, currentLevel / 7);
                }
            }
            // Popups take 7 ints each. Bit 1024 scales the box by cooldownTable[1] as 16.16. Bit
            // 16 reverses the animation, and then the slide direction bits are read from a higher
            // mask (491520 instead of 30720).
            if (state2 == 32) {
                for (int popupIdx = 0; popupIdx < popups.length; popupIdx += 7) {
                    if ((popups[popupIdx + 0] & 1) != 0) {
                        int boxW = hitCount;
                        int boxH = baseHeight;
                        int margin = getMarginHeight(0, boxH - 6, false);
                        int scale = cooldownTable[1];
                        int slideMask = 30720;
                        if ((popups[popupIdx + 0] & 16) != 0) {
                            scale = 65536 - cooldownTable[1];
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
                            if (tileGrid[popups[popupIdx + 6] >> 16 & 0xFFFF][offset + 1] < 16128) {
                                boxX = 3;
                            } else {
                                boxX = 132 - boxW - 3;
                            }
                            y = screenY(tileGrid[popups[popupIdx + 6] >> 16 & 0xFFFF][offset + 2]) - 32;
                        } else {
                            boxX = 132 - boxW >> 1;
                            if ((popups[popupIdx + 0] & 256) != 0) {
                                y = 20 + (baseHeight >> 1) - (boxH >> 1);
                            } else {
                                y = 176 - (baseHeight >> 1) - (boxH >> 1) - 2;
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
            if ((state2 & 64) != 0) {
                int scale = cooldownTable[1];
                if (extraFlags >= 2) {
                    scale = 65536;
                }
                if ((extraFlags & 256) != 0) {
                    scale = 65536 - cooldownTable[1];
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
                if ((extraFlags & 254) != 0) {
                    g1.setClip(0, 0, 132, 176);
                    int totalLines = charWidths[1].length + charWidths[2].length;
                    int firstHeight = (textH - 8) / totalLines * charWidths[1].length;
                    int secondHeight = (textH - 8) / totalLines * charWidths[2].length;
                    drawText(1, g1, textX + 4, top + 4, firstHeight, 3);
                    drawText(2, g1, textX + 4, top + 4 + firstHeight, secondHeight, 3);
                }
                int optionW = 108 * scale >> 16;
                y = top + (textH + 4);
                int optionH = (8 + lineHeight * 4) * scale >> 16;
                int optionX;
                if ((extraFlags & 144) != 0) {
                    // Bits 144 and 72 slide the option box out to the left or in from the right by
                    // the remaining fraction of the animation.
                    optionX = textX - (132 * (65536 - cooldownTable[1] - 1) >> 16);
                } else if ((extraFlags & 72) != 0) {
                    optionX = textX + (132 * (65536 - (65536 - cooldownTable[1]) - 1) >> 16);
                } else {
                    optionX = 132 - optionW >> 1;
                }
                fillFramedRectAt(g1, optionX, y, optionW, optionH, 1, -12227650);
                if ((extraFlags & 140) != 0) {
                    if (timerFlag != 0) {
                        optionX += optionW - DIRECTION_OFFSETS[3] >> 1;
                        drawText(3, g1, optionX, y, optionH, 1);
                    } else {
                        drawOptionBox(g1, optionX, y, optionW, optionH, 3, animOffsets.length / 22, 1, animOffsets);
                    }
                }
                if ((extraFlags & 112) != 0) {
                    drawText(4, g1, optionX + (optionW - DIRECTION_OFFSETS[4] >> 1), y, optionH, 1);
                }
            }
            // State bits 512, 1024 and 2048 mean opening, fully open and closing, with scale 65536
            // meaning full size.
            if ((state2 & 3584) != 0) {
                int scale = cooldownTable[1];
                if ((state2 & 1024) != 0) {
                    scale = 65536;
                }
                if ((state2 & 2048) != 0) {
                    scale = 65536 - cooldownTable[1];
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
                int firstRowHeight = drawCellRow(g1, boxTop, 108, 4, lineHeight, 1, scale);
                drawCellRow(g1, boxTop + (firstRowHeight + 4), 108, 4, lineHeight, 2, scale);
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
            int boxHeight = getLineHeight() * charWidths[14].length + 8;
            int boxTop = 176 - boxHeight - 2;
            fillFramedRectAt(g1, 8, boxTop, 116, boxHeight, 1, -12227650);
            g1.setClip(0, 0, 132, 176);
            boxTop += 4;
            boxHeight -= 8;
            // Before 20 seconds of total time the pause box shows text 14, and after that it shows
            // text 15. The box height always comes from text 14's line count.
            if (totalTime < 20000L) {
                drawText(14, g1, 12, boxTop, boxHeight, 3);
            } else {
                drawText(15, g1, 12, boxTop, boxHeight, 3);
            }
        }
    }

}
