import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public int cursorX;
    public int cursorY;

    int cursorX2;
    int cursorY2;

    private long lastTickTime;
    long heldKeys;
    public int frameCounter3;

    protected int state;

    static final int[] DIRECTION_OFFSETS;
    static boolean soundOn;

    static boolean gameOver;

    static int combo;
    static int bonusPoints2;
    static int frameCounter4;

    static int[] boardCells;
    static int[] bufferL;
    public static Image[] spriteImages;
    public static int[] arrayK;
    public static int[] arrayL;
    public static int[] arrayM;
    public static int[] arrayR;
    public static int[] blockSizes;

    static final int[] levelTable;

    public static final String[] commandLabels;

    static byte[] flags;
    static byte audioState;

    public static Image backBuffer;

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

    private static boolean matchesColor(int t, int c) {
      // A colour can match in either nibble of the low byte; for example c = 3 matches a low byte
      // of 0x03 or 0x30.
      if ((t & 0xFF) == c || (t & 0xFF) == (c << 4)) {
        return true;
      }
      return false;
    }

    private boolean isMatchingTile(int t) {
      // Only special tiles whose two owner bytes are equal count as one whole tile.
      if (((t >> 24) & 0xFF) == ((t >> 16) & 0xFF) && isSpecialTile(t)) {
        return true;
      }
      return false;
    }

    private static void shiftRight(int[] obj, int i) {
        int i1 = obj[i + 3];
        obj[i + 3] = obj[i + 2];
        // Integration step: the new value is about 180/256 (0.70) of the difference from the
        // previous value, minus 54. The increment is never below -2303, one less than a 2304 cell.
        int i2 = (180 * (obj[i + 2] - i1) >> 8) - 54;
        obj[i + 2] += maxOf(i2, -2303);
    }

    private static void clampSpring(int[] obj, int i) {
        int i1;
        if ((i1 = obj[i + 2] - obj[i + 3]) < 0) {
          // Only a negative difference is carried over, scaled by 340/256 (about 1.33); a positive
          // one leaves the stored value as it was.
          i1 = i1 * 340 >> 8;
        } else {
          i1 = 0;
        }
        obj[i + 3] = obj[i + 3] + i1;
        bonusPoints2 = 0;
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
       int s = lookupValue(obj, j, shapeData);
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
                 k |= processCell(lookupCell(obj, j, ni, shapeData), xi, y, flag);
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
      int lookupVal = lookupValue(obj, j, shapeData);
      // Shape grids start 24 entries after the record's table offset. Frame k takes lookupVal
      // squared entries, so frame 2 of a 3x3 shape starts at offset + 24 + 18.
      return shapeData[plusOne + 24 + plusTwo * lookupVal * lookupVal + idx];
    }

    // Tests one shape cell against every board cell it overlaps (one to four)
    private int processCell(int val, int x, int y, boolean flag) {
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
                        if (isInZone(k2)) {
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

    public static boolean isInZone(int i) {
      for (int j = 0; j < arrayR.length;) {
        if ((arrayR[j + 0] & 1) != 0) {
          // Zone records are 8 ints long. The start cell is column field + (row field - 1) * 14,
          // and the zone covers field 5 cells in a row.
          int k = arrayR[j + 3] + arrayR[j + 4] * 14 - 14;
          int l = arrayR[j + 5];
          if (i >= k && i < k + l) {
            return true;
          }
        }
        j += 8;
      }
      return false;
    }

    private static boolean consumeZone(int i) {
      boolean flag = false;
      for (int j = 0; j < arrayR.length;) {
        // Only active zones (bit 1) without bit 8 are consumed, and consuming one clears its
        // active bit.
        if ((arrayR[j + 0] & 1) != 0 && (arrayR[j + 0] & 8) == 0) {
          int k = arrayR[j + 3] + arrayR[j + 4] * 14 - 14;
          int l = arrayR[j + 5];
          if (i >= k && i < k + l) {
            arrayR[j + 0] &= -2;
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
          if (isSpecialTile(i) && isSpecialTile(l)) {
            k9 = 256;
          } else if (isSpecialTile(i)) {
            k9 = hitTestRound(l1, k11, l, i11, l9, j, k);
          } else if (isSpecialTile(l)) {
              k9 = hitTestRoundPlain(l1, k11, i, j, k, i11, l9);
          } else {
              k9 = hitTestSweep(l1, k11, i, j, k, l, i11, l9);
          }
        }
     }
     return k9;
    }

    static boolean isSpecialTile(int i1) {
      if ((i1 & 0xff) != 0x13 && (i1 & 0xff) != 0x31 && (i1 & 0xff) != 0x24 && (i1 & 0xff) != 0x42) {
        return false;
      }
      return true;
    }

    private static int hitTestRound(int i, int j, int k, int l, int i1, int j1, int k1) {
      int i9 = (k >> 4) & 0xf;
      if (i9 != 0) {
          k = (k >> 4) & 0xf;
      } else {
          k = k & 0xf;
      }
      // levelTable holds (x, y) pairs for each slope type 1 and up. A type of 0 gives index -2 and
      // throws. The high nibble is used when it is set.
      int l9 = levelTable[(k - 1) * 2];
      int j2 = levelTable[(k - 1) * 2 + 1];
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

    private static int hitTestRoundPlain(int i, int j, int k, int l, int i1, int j1, int k1)
    {
        int i9 = (k >> 4) & 0xf;
        if (i9 != 0) {
      k = (k >> 4) & 0xf;
    } else {
      k = k & 0xf;
    }
       int l9 = levelTable[(k - 1) * 2];
       int j2 = levelTable[(k - 1) * 2 + 1];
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
    private int hitTestSweep(int i, int j, int k, int l, int i1, int j1, int k1, int l1)
   {
       int l9 = k;
       int j9 = (l9 >> 4) & 0xf;
       if (j9 != 0) {
      l9 = (l9 >> 4) & 0xf;
    } else {
      l9 = l9 & 0xf;
    }
       int k9 = levelTable[(l9 - 1) * 2];
        j9 = levelTable[(l9 - 1) * 2 + 1];
        int l2 = k9 * 0xb6;
        int i2 = j9 * 0xb6;
        l9 = (j1 >> 4) & 0xf;
        if (l9 != 0) {
      l9 = (j1 >> 4) & 0xf;
    } else {
      l9 = j1 & 0xf;
    }
        int j3 = levelTable[(l9 - 1) * 2];
        int k2 = levelTable[(l9 - 1) * 2 + 1];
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

    private void buildSprites(int[] obj, int j) {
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

    private static int getFrameX(int[] obj, int i, int[] shapeData)
   {
     return shapeData[obj[i + 7] + 8 + (obj[i + 8] << 2) + 0];
    }

    private static int getFrameY(int[] obj, int i, int[] shapeData)
   {
      return shapeData[obj[i + 7] + 8 + (obj[i + 8] << 2) + 1];
    }

   private static int getFrameWidth(int[] obj, int i, int[] shapeData)
   {
     return shapeData[obj[i + 7] + 8 + (obj[i + 8] << 2) + 2];
    }

   private static int getFrameHeight(int[] obj, int j, int[] shapeData)
   {
      return shapeData[obj[j + 7] + 8 + (obj[j + 8] << 2) + 3];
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

    private void updateSprite(int[] obj, int j, int[] shapeData)
   {
     applyRecord(obj, j, shapeData);
      int cell = cellIndexOf(obj, j) + 14 * (-1 + (getFrameHeight(obj, j, shapeData)) + (getFrameY(obj, j, shapeData)));
      int k;
      if ((k = rowToPixel(cell)) > frameCounter4) {
          frameCounter4 = k;
        }
      // Placing a piece above the threshold row (arrayM[2] minus one cell) adds 9 to combo and
      // plays sound 1.
      if (arrayM != null && arrayM.length > 0 && rowToPixel(cell) < arrayM[2] - 2304) {
          combo += 9;
          playSound(1, 129);
        }
    }

    // Writes the record's current shape into the board cells it covers
    private static void applyRecord(int[] record, int base, int[] shapeData)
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
                        boardCells[y] |= x1 >> 4 & 0xf | (flag ? (x1 >> 8 & 0xff0000) : owner << 24);
                    } else if ((boardCells[y] & 0xf0) == 0) {
                        boardCells[y] |= (x1 & 0xf0) | (flag ? (x1 & 0xff0000) : owner << 16);
                    }
                }
             }
      }
      // Clears bits 1 and 8 of the record flags once the shape has been written.
      record[base] &= -10;
    }

    private static void initTileTables() {
        if ((arrayL[0] & 0x800) != 0) {
            // When bit 0x800 is set, the limit is Integer.MAX_VALUE, so it is never reached.
            arrayL[3] = 0x7fffffff;
            return;
        }
       int k = 0;
        for (int j = 0; j < arrayK.length; j += 4) {
            if (arrayK[j + 2] > k)
                k = arrayK[j + 2];
        }

       // Otherwise the limit is 0xb000 plus the largest third field among the 4-int arrayK
       // records, or 0xb000 alone when arrayK is empty.
       arrayL[3] = 0xb000 + k;
    }
}
