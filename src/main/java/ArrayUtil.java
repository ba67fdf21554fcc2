/**
 * Entity animation and behaviour tables. Each entity record in {@link #entityData}
 * spans 22 ints; animation definitions in {@link #animDefs} span 16 bytes after a
 * 2-byte header.
 */
public final class ArrayUtil {
    /**
     * Image loading reports progress through this screen, and it draws frames and finds pickups
     * and carriers. loadTables, drawAnimFrame and updateAll all call it, so it must be set before
     * any of them runs.
     */
    public static GameScreen canvas;
    /**
     * Records of 22 ints. +0 holds flags (1 active, 8 marked, 32 finished, sign bit for a pending
     * transition). +1 and +2 hold the position, +3 the speed and +4 the definition index. +5 is
     * the frame position in 1-based 8.8 form, +6 and +7 are timers, and +8 to +12 the pending
     * transition. +13 is the base speed, +14 the partner offset in goalMarkers and +15 the queued
     * state or -1. +17 to +19 are read by moveStep, and +20 is the linked slot or -1.
     */
    public static int[] entityData;
    /**
     * Marker records used as partners. Record +14 holds the offset of its marker. A marker gives a
     * partner cell only when bits 1 and 4 of its +0 are both set (mask 5), and +1 and +2 hold its
     * position. The array may be null or empty, and updateAll checks for that before reading it.
     */
    public static int[] goalMarkers;
    /**
     * Index 0 holds the summary bits that updateAll maintains. Index 8 is the quota of finished
     * records, where zero means every record. Index 9 counts records that reached definition id 7.
     */
    public static int[] levelState;
    /**
     * Index 0 bit 1 marks the water as active, and index 2 is its position, compared against
     * record +2. updateAll checks for null or empty before use, but isNearWater reads it directly,
     * so it must hold data whenever isNearWater can run.
     */
    public static int[] water;
    /**
     * Carrier records, addressed by the offset that findCarrierAt returns. +0 holds flags: bit 8
     * marks it touched, bit 16 marks it carried, bit 32 marks it released, and the sign bit
     * follows the walk mode. +1 and +2 hold the position, +11 the kind, +12 a popup value or -1,
     * and +13 and +14 the saved position.
     */
    public static int[] carriers;
    /**
     * Board cells in rows of 14, addressed by GameScreen.cellIndex. The upper 16 bits are compared
     * against whole codes, and isBlocked tests the low nibbles. isBlocked itself reads
     * GameScreen.boardCells.
     */
    public static int[] boardCells;
    /**
     * One path per record, where the record index is its entity offset divided by 22. Each path is
     * a list of cell indices filled by canvas.planWalkerPath. Only the entries before the first -1
     * count.
     */
    public static int[][] walkerPaths;
    /**
     * A 2-byte image count, then one 8-byte header per image. +0 and +2 take part in mirroring, +4
     * and +5 give the draw origin, and +6 is the image's start offset in imageData.
     */
    public static byte[] imageHeaders;
    /**
     * Raw image bytes, needed only while loadTables runs. That method sets the field to null when
     * it finishes.
     */
    public static byte[] imageData;
    /**
     * A 2-byte header, then 4-byte shape records. Each holds a short image index whose high bit
     * requests horizontal mirroring, followed by signed x and y offsets at +2 and +3.
     */
    public static byte[] shapeRecords;
    /**
     * Definition layout: +0 flags, +1 frame count, +2 transition groups, +3 id, +4 frame list
     * offset, +6 offsets, +8 step duration. +10 is read as the follow-up index by advance and as
     * the transition list offset by requestTransition. +12 to +14 hold the follow-up start and offsets,
     * and +15 the chained layer.
     */
    public static byte[] animDefs;
    /**
     * Shorts indexed through definition byte +4. Each definition's frame list names one shape
     * record per frame.
     */
    public static byte[] frameShapes;
    /**
     * Per-frame step durations as shorts, used when definition flag 4 is clear. advance divides by
     * ten times this value, so an entry must not be zero.
     */
    public static byte[] stepTimes;
    /**
     * Pairs of signed bytes, one pair per frame, giving the x and y movement per frame step.
     * advance multiplies them by the record's speed.
     */
    public static byte[] frameOffsets;
    /**
     * Transition groups, each starting with a type byte. Type 1 holds a single 5-byte entry, and
     * other types hold one 5-byte entry per frame. An entry is a short target definition (65535
     * for none), then a start frame and x and y offsets.
     */
    public static byte[] transitionGroups;
    /**
     * Entries of 3 bytes: a short definition index and a start frame. requestTransition searches
     * them before the current definition's own groups.
     */
    public static byte[] globalTransitions;
    /**
     * canvas must be set first, because each loaded image reports progress through it. Resource 167
     * is read and not kept.
     */
    public static void loadTables() {
        imageHeaders = GameScreen.loadResourceBytes(166);
        imageData = GameScreen.loadResourceBytes(168);
        GameScreen.loadResourceBytes(167);
        shapeRecords = GameScreen.loadResourceBytes(169);
        animDefs = GameScreen.loadResourceBytes(170);
        frameShapes = GameScreen.loadResourceBytes(171);
        stepTimes = GameScreen.loadResourceBytes(172);
        frameOffsets = GameScreen.loadResourceBytes(173);
        transitionGroups = GameScreen.loadResourceBytes(174);
        globalTransitions = GameScreen.loadResourceBytes(175);
        // The first short of imageHeaders is the image count. allocWalkerImages has to size the
        // storage before the first loadWalkerImage call.
        int frameCount = readUnsignedShort(imageHeaders, 0);
        GameScreen.allocWalkerImages(frameCount);
        // each 8-byte header holds the image's start offset at +6; the next header's offset marks its end
        for (int frameIndex = 0, headerOffset = 2;
             frameIndex < frameCount;
             headerOffset += 8, frameIndex++) {
            // Header offsets step by 8 from 2, so image 2 reads its start from bytes 24 and 25.
            int imageOffset = readUnsignedShort(imageHeaders, headerOffset + 6);
            int imageLength = imageData.length;
            // Each image ends where the next one starts, and the last runs to the end of
            // imageData. Example: offsets 0 and 120 make the first image 120 bytes.
            if (frameIndex < frameCount - 1) {
                imageLength = readUnsignedShort(imageHeaders, headerOffset
                                + 8 + 6);
            }
            GameScreen.loadWalkerImage(frameIndex, imageData, imageOffset,
                            imageLength - imageOffset);
            // Progress advances once per image, so the progress total follows the image count.
            canvas.advanceProgress();
        }
        // The raw bytes are no longer needed after each image has been handed to loadWalkerImage.
        // Any later read of imageData would find null.
        imageData = null;
    }

    /**
     * Draws one frame of animation definition definitionIndex at x, y. Definitions are 16 bytes after a
     * 2-byte header, so definition 3 starts at byte 50.
     */
    public static void drawAnimFrame(int definitionIndex, int frame, int x, int y) {
        int configOffset = 2 + (definitionIndex << 4);
        // a chained layer is drawn first
        if ((animDefs[configOffset + 0] & 32) != 0) {
            // The chained definition in byte +15 is drawn with the same frame and position. A
            // chained definition that also has bit 32 recurses again, so every chain must end in a
            // definition without that bit.
            drawAnimFrame(animDefs[configOffset + 15], frame, x, y);
        }
        // Byte +4 is the offset of this definition's frame list in frameShapes, two bytes per
        // frame. The frame wraps at the count in byte +1, which must not be zero. Example: frame 7
        // with 3 frames reads entry 1.
        int lookupIndex =
                        readUnsignedShort(frameShapes, readUnsignedShort(animDefs, configOffset + 4)
                                + ((frame % animDefs[configOffset + 1]) << 1));
        // Shape records are 4 bytes after a 2-byte header, so shape 5 starts at byte 22.
        int recordOffset = 2 + (lookupIndex << 2);
        int flags = readUnsignedShort(shapeRecords, recordOffset + 0);
        boolean flipX = false;
        // The top bit of the short asks for a mirrored draw. Masking it off leaves the image index
        // in the range 0 to 32767.
        if ((flags & 32768) != 0) {
            flipX = true;
        }
        flags &= 32767;
        int drawX = shapeRecords[recordOffset + 2];
        // Image headers are 8 bytes after the 2-byte count, so image 3 starts at byte 26.
        int headerIndex = 2 + (flags << 3);
        int clipX = imageHeaders[headerIndex + 4];
        if (flipX) {
            // Mirroring reflects the shape offset across the width held in header +0. With a width
            // of 20 and a shape x of 4, drawX becomes 16. The header x is reflected as well, and
            // +2 is also subtracted from it.
            drawX = imageHeaders[headerIndex + 0] - drawX;
            clipX = imageHeaders[headerIndex + 0] - clipX
                            - imageHeaders[headerIndex + 2];
        }
        // The vertical offset is header +5 minus shape +3. Mirroring never changes it.
        int clipY =
                        imageHeaders[headerIndex + 5] - shapeRecords[recordOffset + 3];
        // The horizontal draw offset is clipX minus drawX. The image index goes to the canvas with
        // its flip bit already removed.
        canvas.drawFrameAtWorld(flags, x, y, clipX - drawX, clipY, flipX);
    }

    /**
     * Returns byte +3 of the record's current definition. This is the id that transitions and
     * updateAll compare against, which differs from the definition index kept in record +4.
     */
    public static int getDefinitionId(int[] entities, int entityIndex) {
        int dataIndex = 2 + (entities[entityIndex + 4] << 4);
        return animDefs[dataIndex + 3];
    }

    /**
     * Looks for a definition whose id equals targetType, first in globalTransitions and then, only
     * if no transition is already pending, in the current definition's groups. A match stores the
     * target definition in +8, the start frame in +9, the offsets in +10 and +11 and the switch
     * frame in +12, then sets the sign bit. The result reports whether any transition is pending,
     * so a transition that was pending before the call yields true even when nothing matched.
     */
    public static boolean requestTransition(int[] entities, int entityIndex,
                    int targetType) {
        boolean found = false;
        int index = 0;
        while (index < globalTransitions.length) {
            int dataIndex = readUnsignedShort(globalTransitions, index);
            // A global match replaces any transition that is already pending, because this loop
            // does not check the sign bit.
            if (targetType == animDefs[2 + (dataIndex << 4) + 3]) {
                found = true;
                entities[entityIndex + 8] = dataIndex;
                // The switch frame is the current 1-based frame and the offsets are zero. advance
                // therefore switches on its next call whenever the speed is not negative.
                entities[entityIndex + 9] = globalTransitions[index + 2];
                entities[entityIndex + 10] = 0;
                entities[entityIndex + 11] = 0;
                entities[entityIndex + 12] = entities[entityIndex + 5] >> 8;
                entities[entityIndex + 0] |= Integer.MIN_VALUE;
                break;
            }
            // Global entries are 3 bytes each, so the loop also stops at the array end when
            // nothing matches.
            index += 3;
        }
        if (!found) {
            int index2 = 2 + (entities[entityIndex + 4] << 4);
            if ((entities[entityIndex + 0] & Integer.MIN_VALUE) == 0) {
                // Byte +10 is the list offset in transitionGroups and byte +2 the number of groups.
                // Each group starts with a type byte.
                int listIndex = readUnsignedShort(animDefs, index2 + 10);
                int colIndex = 0;
                while (colIndex < animDefs[index2 + 2]) {
                    byte triggerType = transitionGroups[listIndex++];
                    if (triggerType != 1) {
                        // one 5-byte entry per frame, starting at the current one and wrapping around
                        int lastCol = (entities[entityIndex + 5] >> 8) - 1;
                        boolean firstPass = true;
                        while (firstPass
                                        || lastCol != (entities[entityIndex + 5] >> 8) - 1) {
                            firstPass = false;
                            int typeId =
                                            readUnsignedShort(transitionGroups, listIndex + 0);
                            // The value 65535 marks a frame with no transition in this group.
                            if (typeId != 65535) {
                                if (targetType == animDefs[2 + (typeId << 4) + 3]) {
                                    found = true;
                                    entities[entityIndex + 8] = typeId;
                                    entities[entityIndex + 9] = transitionGroups[listIndex + 2];
                                    entities[entityIndex + 10] = transitionGroups[listIndex + 3];
                                    entities[entityIndex + 11] = transitionGroups[listIndex + 4];
                                    entities[entityIndex + 12] = lastCol;
                                    entities[entityIndex + 0] |= Integer.MIN_VALUE;
                                    break;
                                }
                            }
                            // The frame count in byte +1 must not be zero here.
                            lastCol = (lastCol + 1) % animDefs[index2 + 1];
                            listIndex += 5;
                        }
                        // Without this break a match would leave the outer group loop running and
                        // go on consuming list bytes.
                        if (found) {
                            break;
                        }
                    } else {
                        // A type 1 group has a single entry that applies from any frame. Its
                        // switch frame is therefore the current 1-based frame.
                        int typeId = readUnsignedShort(transitionGroups, listIndex);
                        if (targetType == animDefs[2 + (typeId << 4) + 3]) {
                            found = true;
                            entities[entityIndex + 8] = typeId;
                            entities[entityIndex + 9] = transitionGroups[listIndex + 2];
                            entities[entityIndex + 10] = transitionGroups[listIndex + 3];
                            entities[entityIndex + 11] = transitionGroups[listIndex + 4];
                            entities[entityIndex + 12] = entities[entityIndex + 5] >> 8;
                            entities[entityIndex + 0] |= Integer.MIN_VALUE;
                            break;
                        }
                        // The list offset advances past unmatched type 1 entries so that the next
                        // group's type byte is read correctly.
                        listIndex += 5;
                    }
                    colIndex++;
                }
            }
        }
        // The result comes from the flag and not from found, so an earlier pending transition also
        // counts.
        if ((entities[entityIndex + 0] & Integer.MIN_VALUE) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Moves a record through the frames of its definition. +5 holds the 1-based frame in 8.8 form,
     * and colIndex is the 0-based frame. Timer +6 counts toward the next step and +7 is the time
     * spent in the current definition, which updateAll and chooseAction read as idle time. Either
     * a pending transition or the end of a non-looping definition replaces the definition;
     * otherwise the frame advances and the position gains each crossed frame's offset.
     */
    public static void advance(long deltaTime, int[] entities, int entityIndex) {
        int colIndex = (entities[entityIndex + 5] >> 8) - 1;
        int dataIndex = 2 + (entities[entityIndex + 4] << 4);
        byte tileCount = animDefs[dataIndex + 1];
        int speedScale = 0;
        // Flag 4 gives one step duration for every frame. Otherwise +8 points to a per-frame table
        // of shorts in stepTimes, indexed by the current frame.
        if ((animDefs[dataIndex + 0] & 4) != 0) {
            speedScale = readUnsignedShort(animDefs, dataIndex + 8);
        } else {
            int offsetIndex = (colIndex << 1);
            int baseOffset = readUnsignedShort(animDefs, dataIndex + 8);
            speedScale = readUnsignedShort(stepTimes, baseOffset + offsetIndex);
        }
        // Both timers grow by deltaTime. The compound assignment narrows the long to int.
        entities[entityIndex + 6] += deltaTime;
        entities[entityIndex + 7] += deltaTime;
        int velocityX = entities[entityIndex + 3];
        // Each step costs ten times the step duration. With a duration of 5 and a timer of 120,
        // two steps have elapsed.
        int tileSteps = entities[entityIndex + 6] / (speedScale * 10);
        int xPos = entities[entityIndex + 5] - 256;
        int posLimit = tileCount << 8;
        // This is the unwrapped 0-based 8.8 position after the elapsed steps. With 3 frames (limit
        // 768), position 512, speed 256 and 2 steps, it is 1024, which wraps to 256, so +5 becomes
        // 512, frame 2.
        int distance = tileSteps * velocityX + xPos;
        int nextPos = distance % posLimit;
        boolean skipMove = false;
        // The shifted value is the 1-based frame reached before wrapping. Once it reaches the
        // switch frame in +12, the pending definition, start frame and offsets take over, the
        // transition slots and both timers are cleared, and the sign bit is dropped.
        if ((entities[entityIndex + 0] & Integer.MIN_VALUE) != 0
                        && (xPos + 256 + tileSteps * velocityX) >> 8 >= entities[entityIndex + 12]) {
            // switch to the pending transition
            entities[entityIndex + 4] = entities[entityIndex + 8];
            entities[entityIndex + 5] = entities[entityIndex + 9] << 8;
            // Offsets are whole units shifted into 8.8. The y offset is subtracted from +2, while
            // the x offset is added to +1.
            entities[entityIndex + 1] += entities[entityIndex + 10] << 8;
            entities[entityIndex + 2] -= entities[entityIndex + 11] << 8;
            entities[entityIndex + 8] = 0;
            entities[entityIndex + 9] = 0;
            entities[entityIndex + 10] = 0;
            entities[entityIndex + 11] = 0;
            entities[entityIndex + 0] &= Integer.MAX_VALUE;
            entities[entityIndex + 7] = 0;
            entities[entityIndex + 6] = 0;
            skipMove = true;
        } else if ((animDefs[dataIndex + 0] & 1) != 0
                        && (xPos + tileSteps * velocityX) >= posLimit) {
            // animation ended: continue with its follow-up
            entities[entityIndex + 4] = readUnsignedShort(animDefs, dataIndex + 10);
            entities[entityIndex + 5] = animDefs[dataIndex + 12] << 8;
            entities[entityIndex + 1] += animDefs[dataIndex + 13] << 8;
            entities[entityIndex + 2] -= animDefs[dataIndex + 14] << 8;
            entities[entityIndex + 7] = 0;
            entities[entityIndex + 6] = 0;
            skipMove = true;
        }
        // The frame changes only after a whole step. Resetting +6 to zero discards any time left
        // over from the last step.
        if (tileSteps > 0) {
            if (!skipMove) {
                entities[entityIndex + 6] = 0;
                entities[entityIndex + 5] = nextPos + 256;
                // Every frame crossed between the old and new position adds its own offset, so the
                // distance moved depends on the frames passed and not only on the final frame.
                // With a speed of zero, nextPos stays on the current frame and the loop does not
                // run.
                while (colIndex != nextPos >> 8) {
                    colIndex = (colIndex + 1) % tileCount;
                    byte offsetX;
                    byte offsetY;
                    // Flag 2 uses one fixed offset pair from bytes +6 and +7. Otherwise +6 holds
                    // the start of a table in frameOffsets with two bytes per frame.
                    if ((animDefs[dataIndex + 0] & 2) != 0) {
                        offsetX = animDefs[dataIndex + 6];
                        offsetY = animDefs[dataIndex + 7];
                    } else {
                        int offsetBase =
                                        readUnsignedShort(animDefs, dataIndex + 6);
                        offsetX = frameOffsets[offsetBase + (colIndex << 1)];
                        offsetY = frameOffsets[offsetBase + (colIndex << 1) + 1];
                    }
                    // Offsets are scaled by the speed. An x offset of 3 at speed 256 adds 768 to
                    // +1, which is 3 whole units in 8.8 form, and +2 drops by offsetY times the
                    // speed.
                    entities[entityIndex + 1] += offsetX * velocityX;
                    entities[entityIndex + 2] -= offsetY * velocityX;
                }
            }
        }
    }

    /**
     * Runs once per tick. A tally pass sets summary bits in levelState[0], then a second pass
     * advances and redirects every active record.
     */
    public static void updateAll(long deltaTime) {
        // Each summary bit starts set and is cleared by the first record that breaks it, so with
        // no records all of them are set. They are only added to levelState[0] here; the only bits
        // this method clears are 0x4000 and 0x200.
        int allMarkedBit = 8;
        int allFinishedBit = 16;
        int finishedCount = 0;
        int activeCount = 0;
        int noneActiveBit = 2;
        int allEndingBit = 64;
        // The tally pass counts every record, inactive ones included, for the finished and marked
        // bits.
        for (int entityIndex = 0;
             entityIndex < entityData.length;
             entityIndex += 22) {
            if ((entityData[entityIndex + 0] & 1) != 0) {
                activeCount++;
                noneActiveBit = 0;
            }
            if ((entityData[entityIndex + 0] & 32) == 0) {
                allFinishedBit = 0;
            } else {
                finishedCount++;
            }
            if ((entityData[entityIndex + 0] & 8) == 0) {
                allMarkedBit = 0;
            }
            // Ids 5, 6 and 7 count as ending. Any active record with another id clears the ending
            // bit.
            int typeId = getDefinitionId(entityData, entityIndex);
            if ((entityData[entityIndex + 0] & 1) != 0 && typeId != 5
                            && typeId != 6 && typeId != 7) {
                allEndingBit = 0;
            }
        }
        int maxSolids = levelState[8];
        // A zero in levelState[8] makes the quota the number of records.
        if (maxSolids == 0) {
            maxSolids = entityData.length / 22;
        }
        // Bit 32 is set once the finished count reaches the quota. Nothing in this method clears
        // it again.
        if (finishedCount >= maxSolids) {
            levelState[0] |= 32;
        }
        levelState[0] |= allMarkedBit | allFinishedBit | noneActiveBit | allEndingBit;
        // This runs on every tick while the condition holds, including ticks with no active
        // records, and clears both pieces each time.
        if (allEndingBit != 0) {
            GameScreen.walkersEnding = true;
            GameScreen.clearArray(GameScreen.currentPiece);
            GameScreen.clearArray(GameScreen.nextPiece);
        }
        // With a quota of 10, 6 active, 3 finished and not all marked, 9 is below 10 and bit
        // 0x4000 is cleared. One more finished record, or every record marked, sets it.
        if (activeCount + finishedCount < maxSolids && allMarkedBit == 0) {
            levelState[0] &= 0xFFFFBFFF;
        } else {
            levelState[0] |= 0x4000;
        }
        for (int entityIndex = 0;
             entityIndex < entityData.length;
             entityIndex += 22) {
            if ((entityData[entityIndex + 0] & 1) != 0) {
                // Advancing first means the cell and the decisions below use the position after
                // this tick's movement.
                advance(deltaTime, entityData, entityIndex);
                int cellIndex =
                                GameScreen.cellIndex(entityData[entityIndex + 2],
                                                entityData[entityIndex + 1]);
                // The cell index one row of 14 later.
                int nextCellIndex = cellIndex + 14;
                int randomY = GameMidlet.nextRandom(16) - 8;
                int entityType = getDefinitionId(entityData, entityIndex);
                // Non-hanging records, or those whose next-row cell index is negative, get their
                // base speed from +13. Hanging records get a speed that depends on the board code
                // of that cell, or on id 10 and 11, or otherwise on elapsed minutes, with a random
                // jitter from nextRandom(16) - 8 added.
                if (!isHanging(entityIndex) || nextCellIndex < 0) {
                    entityData[entityIndex + 3] =
                                    entityData[entityIndex + 13];
                } else if ((boardCells[nextCellIndex] & ~0xFFFF)
                                == 168427520) {
                    entityData[entityIndex + 3] =
                                    entityData[entityIndex + 13] + 128 + randomY;
                } else if ((boardCells[nextCellIndex] & ~0xFFFF)
                                == 185270272) {
                    entityData[entityIndex + 3] =
                                    entityData[entityIndex + 13] - 128 + randomY;
                } else if (!(
                                entityType == 10
                                                || entityType == 11
                )) {
                    entityData[entityIndex + 3] =
                                    entityData[entityIndex + 13] + randomY
                                                    + 9 * GameScreen.elapsedMinutes;
                } else {
                    entityData[entityIndex + 3] =
                                    entityData[entityIndex + 13] + 64 + randomY;
                }
                // a queued state takes precedence over a newly chosen one
                int targetState = entityData[entityIndex + 15];
                entityData[entityIndex + 15] = -1;
                if (targetState == -1) {
                    targetState = chooseAction(50L, entityIndex, cellIndex);
                }
                // The cell is read again because chooseAction may have snapped +1 or +2.
                int currentCell =
                                GameScreen.cellIndex(entityData[entityIndex + 2],
                                                entityData[entityIndex + 1]);
                // partnerCell stays -1 unless the marker has both bits 1 and 4. partnerIndex stays
                // 0 when there are no markers.
                int partnerCell = -1;
                int partnerIndex = 0;
                if (goalMarkers != null && goalMarkers.length > 0) {
                    partnerIndex = entityData[entityIndex + 14];
                    if ((goalMarkers[partnerIndex + 0] & 5) == 5) {
                        partnerCell =
                                        GameScreen.cellIndex(goalMarkers[partnerIndex + 2],
                                                        goalMarkers[partnerIndex + 1]);
                    }
                }
                // Id 19 ignores the chosen state and waits. After more than 1000 in the current
                // definition it moves to 20 and sets bit 16.
                if (entityType == 19) {
                    targetState = -1;
                    if (entityData[entityIndex + 7] > 1000) {
                        targetState = 20;
                        entityData[entityIndex + 0] |= 16;
                    }
                } else if (entityType == 20) {
                    targetState = -1;
                    if (entityData[entityIndex + 7] > 3000) {
                        targetState = 6;
                        entityData[entityIndex + 0] &= 0xFFFFFFFE;
                    }
                } else if (entityType == 7) {
                    GameScreen.addScore(100);
                    levelState[9]++;
                    entityData[entityIndex + 0] &= 0xFFFFFFFE;
                    entityData[entityIndex + 0] |= 32;
                    targetState = entityType;
                } else {
                    // Bit 4 is set further down when the record reaches the partner. It forces 5
                    // and then 6 once more than 2000 has passed in the current definition.
                    if ((entityData[entityIndex + 0] & 4) != 0) {
                        if (entityType != 5) {
                            targetState = 5;
                        }
                        if (entityData[entityIndex + 7] > 2000) {
                            targetState = 6;
                        }
                    } else if ((entityData[entityIndex + 0] & 40) == 0) {
                        // Level bit 2048 turns partner steering off. The marker at partnerIndex
                        // must also carry bit 4.
                        if ((levelState[0] & 2048) == 0 && goalMarkers != null && goalMarkers.length > 0
                                        && (goalMarkers[partnerIndex + 0] & 4) != 0) {
                            if (isHanging(entityIndex)) {
                                int bandStart =
                                                findBandStart(entityIndex, entityType == 10);
                                int rangeStart =
                                                findRowPosition(entityIndex,
                                                                currentCell, entityType == 9);
                                // A hanging record compares its cell with the partner's cell, 14
                                // cells per row. It picks 17, 10 (id 12 only), 9 or 12/0 depending
                                // on whether the partner is one row earlier, one row later and one
                                // column left, in the same cell, or one row later. Each choice
                                // also needs the band, and most need the row position, to be in
                                // range.
                                if (currentCell == partnerCell + 14
                                                && rangeStart != -1
                                                && bandStart != -1) {
                                    targetState = 17;
                                } else if (currentCell + 14 == partnerCell + 1
                                                && rangeStart != -1
                                                && bandStart != -1
                                                && entityType == 12) {
                                    targetState = 10;
                                } else if (currentCell == partnerCell
                                                && bandStart != -1) {
                                    targetState = 9;
                                } else if (currentCell + 14 == partnerCell
                                                && bandStart != -1
                                                && rangeStart != -1) {
                                    targetState = entityType == 12 ? 0 : 12;
                                }
                            } else if (entityType != 16) {
                                int bandStart =
                                                findBandStart(entityIndex, entityType == 4);
                                if (currentCell == partnerCell) {
                                    targetState = 9;
                                } else if (currentCell - 14 == partnerCell + 14
                                                && bandStart != -1) {
                                    if (!isWallTile(currentCell - 14)) {
                                        targetState = 9;
                                    }
                                } else if (currentCell - 14 == partnerCell
                                                && bandStart != -1) {
                                    targetState = 0;
                                }
                            }
                            // This test uses the definition index in +4, not the id. When it
                            // passes, bit 4 is set and the 5-then-6 sequence above starts on the
                            // next tick.
                            if (currentCell == partnerCell + 14
                                            && entityData[entityIndex + 4] == 11) {
                                entityData[entityIndex + 0] |= 4;
                            }
                        }
                        // The water pull applies only to records with neither bit 4 nor bit 8.
                        if ((entityData[entityIndex + 0] & 12) == 0) {
                            if (water != null && water.length > 0) {
                                // A record more than 3072 behind the water in +2 is pulled up to
                                // exactly 3072 behind, marked with bit 8 and sent to 19.
                                if (water[2] > entityData[entityIndex + 2] + 3072) {
                                    entityData[entityIndex + 2] = water[2] - 3072;
                                    entityData[entityIndex + 0] |= 8;
                                    targetState = 19;
                                    // markedCount grows once per record, because bit 8 set here
                                    // blocks this branch on later ticks.
                                    GameScreen.markedCount++;
                                }
                            }
                        }
                    }
                    // Every marked record is held at 19 unless it is already in 19 or 20.
                    if (entityType != 19 && entityType != 20) {
                        if ((entityData[entityIndex + 0] & 8) != 0) {
                            targetState = 19;
                        }
                    }
                }
                // A transition is requested only when the target differs from the current id. The
                // boolean result is ignored, so a target with no table entry leaves the record
                // unchanged.
                if (targetState != -1) {
                    if (entityType != targetState) {
                        requestTransition(entityData, entityIndex, targetState);
                    }
                }
                // Pickups in the current cell are collected for every id except 15.
                int objectIndex =
                                canvas.findPickupAt(currentCell,
                                                isHanging(entityIndex));
                if (objectIndex != -1) {
                    if (entityType != 15) {
                        canvas.collectPickup(objectIndex);
                    }
                }
                // Ids 15 and 16 do not take carriers. Any other record marks the carrier with bit
                // 8, saves its position into +13 and +14, and links it through record +20, so
                // moveStep then moves the carrier along with the record.
                int linkedIndex =
                                canvas.findCarrierAt(currentCell,
                                                isHanging(entityIndex));
                if (linkedIndex != -1) {
                    if (entityType != 15 && entityType != 16) {
                        carriers[linkedIndex + 0] |= 8;
                        carriers[linkedIndex + 13] =
                                        carriers[linkedIndex + 1];
                        carriers[linkedIndex + 14] =
                                        carriers[linkedIndex + 2];
                        entityData[entityIndex + 20] = linkedIndex;
                        int soundValue = carriers[linkedIndex + 12];
                        if (soundValue != -1) {
                            // The popup size comes from canvas.sumBlockLengths of the carrier's
                            // +12 value. A value of -1 means no popup.
                            int soundCount = canvas.sumBlockLengths(soundValue);
                            canvas.openPopup(soundCount);
                        }
                        int walkMode =
                                        GameScreen.launchCarriedWalker(entityData, entityIndex);
                        // With a nonzero walk mode, kinds 0, 1 and 4 set carried bit 16, which
                        // moveStep later clears. Kind 2 changes nothing. Any other kind jumps
                        // straight to the next record and leaves the carrier's sign bit untouched.
                        if (walkMode != 0) {
                            switch (carriers[linkedIndex + 11]) {
                            case 0:
                            case 1:
                            case 4:
                                carriers[linkedIndex + 0] |= 1 << 4;
                                break;
                            case 2:
                                break;
                            default:
                                continue;
                            }
                            // The carrier's sign bit records whether the walk mode was 1.
                            if (walkMode == 1) {
                                carriers[linkedIndex + 0] |=
                                                Integer.MIN_VALUE;
                            } else {
                                carriers[linkedIndex + 0] &=
                                                Integer.MAX_VALUE;
                            }
                        }
                    }
                }
            }
        }
        // Bit 0x200 of levelState[0] lasts until this countdown goes negative. chooseAction reads
        // it as the idle phase.
        GameScreen.idleLockTicks--;
        // The countdown is decremented on every tick and never reset in this method. Once it is
        // negative, bit 0x200 is cleared on each tick.
        if (GameScreen.idleLockTicks < 0) {
            levelState[0] &= 0xFFFFFDFF;
        }
        GameScreen.idleLocked = (levelState[0] & 0x200) != 0;
    }

    /**
     * Picks the next definition id for an active record, or -1 to keep the current one. It plans
     * the record's path, counts the leading horizontal steps, and then branches on the id:
     * falling, idle and edge handling for walkers, moves along the path, and hanging moves through
     * selectMove. Along the way it may snap +1 or +2 to a band or row, reset idle time +7, and
     * change flag bits that later calls read.
     */
    private static int chooseAction(long deltaTime, int entityIndex,
                    int cellIndex) {
        int typeId = getDefinitionId(entityData, entityIndex);
        int stateType = entityData[entityIndex + 4];
        int nextType = -1;
        // Pixel positions of the cell, from GameScreen. targetY is the basis for snapping +1 and
        // targetX for snapping +2.
        int targetX = GameScreen.rowToPixel(cellIndex);
        int targetY = GameScreen.columnToPixel(cellIndex);
        boolean randomSide = GameMidlet.nextRandom(2) == 1;
        int idleTime = entityData[entityIndex + 7];
        // neighbouring cells in the row above (rows are 14 cells wide)
        int baseCell = cellIndex - 14;
        int baseLeft = baseCell - 1;
        int baseRight = baseCell + 1;
        int baseRight2 = baseCell + 2;
        int baseLeft2 = baseCell - 2;
        // These are column tests on a 14-wide board: cell 14 is in the first column and cell 27 is
        // in the last.
        boolean baseAtLeft = (cellIndex % 14) == 0;
        boolean baseAtRight = ((cellIndex + 1) % 14) == 0;
        boolean specialFlag = (entityData[entityIndex + 0] & 64) != 0;
        boolean solidType = isHanging(entityIndex);
        boolean idlePhase = (levelState[0] & 512) != 0;
        // Definition index 7 snaps +1 to whichever half of the 2304 span it lies in. With targetY
        // 4608 and +1 at 5900, the value is not below 5760, so +1 becomes 6912.
        if (stateType == 7) {
            if (entityData[entityIndex + 1] < targetY + 1152) {
                entityData[entityIndex + 1] = targetY;
            } else {
                entityData[entityIndex + 1] = targetY + 2304;
            }
        }
        int recordIndex = entityIndex / 22;
        // Hanging ids 8 to 12 and walking ids 0, 3 and 4 plan a path. Every other id fills its
        // path with -1, which makes countSlots return zero.
        if (typeId == 9 || typeId == 10 || typeId == 11 || typeId == 8 || typeId == 12) {
            canvas.planWalkerPath(entityIndex, true);
        } else if (typeId == 0 || typeId == 4 || typeId == 3) {
            canvas.planWalkerPath(entityIndex, false);
        } else {
            for (int k = 0; k < walkerPaths[recordIndex].length; k++) {
                walkerPaths[recordIndex][k] = -1;
            }
        }
        int slotCount = countSlots(recordIndex);
        int sameCount = 0;
        if (slotCount >= 1) {
            // sameCount counts the consecutive horizontal steps (directions 3 and 4) at the start
            // of the path. Path cells 30, 31, 32 and then 46 give 2.
            for (int i = 0; i < slotCount - 1; i++) {
                int distance = directionBetween(walkerPaths[recordIndex][i],
                                walkerPaths[recordIndex][i + 1]);
                if (distance != 3 && distance != 4) {
                    break;
                }
                sameCount++;
            }
        }
        // Id 15 only integrates its motion through moveStep, and its nextType stays -1.
        if (typeId == 15) {
            moveStep(entityIndex);
        } else if (cellIndex >= 0) {
            // Id 16 lands once the previous-row cell is blocked, and negative cells count as
            // blocked. It snaps +2 to 1024 past the cell position, or to 1024 when off the board,
            // and then returns to 0.
            if (typeId == 16) {
                if (isBlocked(baseCell)) {
                    if (baseCell >= 0) {
                        entityData[entityIndex + 2] = targetX + 1024;
                    } else {
                        entityData[entityIndex + 2] = 1024;
                    }
                    nextType = 0;
                }
            } else {
                boolean requireBlock = false;
                if (!(typeId == 9 || typeId == 10 || typeId == 11
                                || typeId == 8 || typeId == 13 || typeId == 14
                                || typeId == 12)
                                && !solidType) {
                    // These ids and definition indices never fall. Definition index 5 tests the
                    // next-row cell, and every other record tests the previous-row cell.
                    if (!(typeId == 19 || typeId == 20 || typeId == 6
                                    || typeId == 16 || typeId == 17 || typeId == 15
                                    || typeId == 18 || typeId == 7 || typeId == 5
                                    || stateType == 20 || stateType == -1
                                    || stateType == -1 || stateType == -1
                                    || stateType == -1)) {
                        if (!(stateType == 5 || stateType == -1 || stateType == -1
                                        || stateType == -1)) {
                            if (!isBlocked(baseCell)) {
                                requireBlock = true;
                            }
                        } else if (!isBlocked(cellIndex + 14)) {
                            requireBlock = true;
                        }
                    }
                    // The climbs 8 and 9 hold on to the step and need no block above.
                } else if (typeId != 8 && typeId != 9 && !GameScreen.isFullCell(boardCells[cellIndex + 14])
                                && !GameScreen.isFullCell(boardCells[cellIndex + 14
                                                + 14])) {
                    requireBlock = true;
                }
                if (requireBlock) {
                    nextType = 16;
                } else if (idlePhase && !solidType) {
                    if (typeId != 39) {
                        nextType = 0;
                    }
                    if (typeId == 0) {
                        nextType = 39;
                    }
                } else if (typeId == 1) {
                    if (boardCells[cellIndex] != 0
                                    || (!baseAtLeft && boardCells[cellIndex - 1] != 0)) {
                        nextType = 0;
                    }
                } else if (typeId == 22 || typeId == 23) {
                    if (boardCells[cellIndex] != 0
                                    && (entityData[entityIndex + 0] & 256) != 0) {
                        nextType = 0;
                    } else if ((entityData[entityIndex + 0] & 16384) != 0) {
                        entityData[entityIndex + 0] &= 0xFFFFBFFF;
                        nextType = 0;
                    } else if (isNearWater(entityIndex)) {
                        nextType = 0;
                    } else if (idleTime > GameMidlet.nextRandom(3000) + 2000) {
                        switch (GameMidlet.nextRandom(6)) {
                        case 3:
                        case 4:
                            nextType = 0;
                            break;
                        case 5:
                            nextType = typeId == 22 ? 28 : 29;
                            break;
                        case 0:
                        case 1:
                        case 2:
                        default:
                            break;
                        }
                    }
                } else if (stateType == 11 || typeId == 4 || typeId == 3) {
                    boolean spaceLeft = !baseAtLeft;
                    boolean spaceRight = !baseAtRight;
                    boolean canMoveLeft = spaceLeft && isBlocked(baseLeft)
                                    && !isWallTile(cellIndex - 1)
                                    && !isWallTile(cellIndex - 1 + 14);
                    boolean canMoveRight = spaceRight && isBlocked(baseRight)
                                    && !isWallTile(cellIndex + 1)
                                    && !isWallTile(cellIndex + 1 + 14);
                    // A standing id 0 reconsiders after a random idle time, when near the water,
                    // or when bit 0x8000 or 0x10000 is set. Both bits are cleared afterwards.
                    if (typeId == 0 && !GameScreen.idleLocked && (idleTime > GameMidlet
                                    .nextRandom(2000) + 1000 || isNearWater(entityIndex) || (entityData[entityIndex
                                                    + 0] & 98304) != 0)) {
                        // A record boxed in by wall tiles or the board edge falls back to an idle
                        // action.
                        if ((baseAtLeft && isWallTile(cellIndex + 1))
                                        || (baseAtRight && isWallTile(cellIndex - 1))
                                        || (isWallTile(cellIndex + 1) && isWallTile(
                                                        cellIndex - 1))
                                        || (isWallTile(cellIndex + 1)
                                                        && !isBlocked(baseLeft2))) {
                            nextType = pickIdleAction(entityIndex, cellIndex);
                        } else if ((entityData[entityIndex + 0] & 512) != 0) {
                            if (stateType == 11) {
                                entityData[entityIndex + 0] &= 0xFFFFFDFF;
                                nextType = pickIdleAction(entityIndex, cellIndex);
                            }
                        } else if ((isBlocked(baseLeft) && isBlocked(baseLeft2))
                                        || (isBlocked(baseRight) && isBlocked(baseRight2))
                                        || (isBlocked(baseRight) && isBlocked(baseLeft))) {
                            // Bit 64 makes the record stop. Otherwise preference bits 0x9000 and
                            // 0x12000 choose left 4 or right 3 when that side is open, and a
                            // random side is picked when both preferences fail.
                            if (specialFlag) {
                                nextType = 0;
                            } else {
                                boolean preferLeft = (entityData[entityIndex + 0]
                                                & 0x9000) != 0;
                                boolean preferRight = (entityData[entityIndex + 0]
                                                & 0x12000) != 0;
                                if (preferLeft && canMoveLeft) {
                                    nextType = 4;
                                } else if (preferRight && canMoveRight) {
                                    nextType = 3;
                                } else if (canMoveLeft || canMoveRight) {
                                    if (randomSide) {
                                        nextType = 4;
                                    } else {
                                        nextType = 3;
                                    }
                                } else {
                                    nextType = -1;
                                }
                            }
                        } else if (isBlocked(baseCell) && isBlocked(baseRight)) {
                            if ((!isBlocked(baseLeft) || isWallTile(cellIndex - 1))
                                            && (!isBlocked(baseRight2) || isWallTile(cellIndex
                                                            + 2))) {
                                nextType = 3;
                            }
                        }
                        // This clears bits 0x8000 and 0x10000 after every reconsideration, so they
                        // trigger only once.
                        entityData[entityIndex + 0] &= 0xFFFE7FFF;
                    }
                    int bandStart = findBandStart(entityIndex, typeId == 4);
                    if (typeId == 4 || typeId == 3) {
                        // Ids 3 and 4 record their direction. Both bits are cleared, then 8192 is
                        // set for a 3 that is not in the last column and 4096 otherwise.
                        entityData[entityIndex + 0] &= 0xFFFFCFFF;
                        entityData[entityIndex + 0] |= typeId != 4 && !baseAtRight ? 8192
                        : 4096;
                        // The walk stops with 0 when the previous-row cell and its left neighbour
                        // are blocked, the two outer sides are open or walled, and +1 lies within
                        // the band.
                        if (isBlocked(baseCell) && isBlocked(baseLeft)
                            && (!isBlocked(baseLeft2) || isWallTile(cellIndex
                                                            - 2)) && (!isBlocked(
                                                            baseRight) || isWallTile(cellIndex
                                                                            + 1)) && bandStart != -1) {
                            nextType = 0;
                        }
                        // After a long idle away from the water the idle timer restarts. If
                        // nextRandom(8) returns 0 the record stops; otherwise, if nextRandom(16)
                        // returns 0, it stops and sets bit 512 for a later idle action.
                        if (idleTime > GameMidlet.nextRandom(2000) + 2000
                                        && !isNearWater(entityIndex)) {
                            entityData[entityIndex + 7] = 0;
                            idleTime = 0;
                            int randomA = GameMidlet.nextRandom(8);
                            if (randomA == 0) {
                                nextType = 0;
                            } else {
                                randomA = GameMidlet.nextRandom(16);
                                if (randomA == 0) {
                                    entityData[entityIndex + 0] |= 512;
                                    nextType = 0;
                                }
                            }
                        }
                    }
                    // follow the queued path slots
                    if (nextType == -1 && slotCount > 0) {
                        if (bandStart != -1) {
                            // The path runs over the cells records stand on, so the first slot is
                            // read against the cell under the record. The record's own cell (a
                            // step up) gives 8. The cell under it gives 8 or 9, depending on
                            // whether the next slot lies straight above. Left or right of it gives
                            // 4 or 3 when more slots follow, and the cell below it gives 9. Each
                            // vertical choice snaps +1 to the band start.
                            if (walkerPaths[recordIndex][0] == cellIndex) {
                                if (sameCount < 2) {
                                    if (isBlocked(baseLeft)) {
                                        nextType = 8;
                                        entityData[entityIndex + 1] = bandStart;
                                    }
                                } else if (isBlocked(baseLeft)) {
                                    nextType = 8;
                                    entityData[entityIndex + 1] = bandStart;
                                }
                            } else if (walkerPaths[recordIndex][0] == baseCell) {
                                if (sameCount < 2) {
                                    if (entityData[entityIndex + 2] >> 8 > 0) {
                                        if (slotCount > 1) {
                                            if (walkerPaths[recordIndex][0] + 14 == walkerPaths[recordIndex][1]) {
                                                nextType = 8;
                                                entityData[entityIndex + 1] = bandStart;
                                            } else {
                                                nextType = 9;
                                                entityData[entityIndex + 1] = bandStart;
                                            }
                                        } else {
                                            nextType = 0;
                                        }
                                    } else if (walkerPaths[recordIndex][0] + 14 == walkerPaths[recordIndex][1]) {
                                        nextType = 8;
                                        entityData[entityIndex + 1] = bandStart;
                                    } else {
                                        nextType = 9;
                                        entityData[entityIndex + 1] = bandStart;
                                    }
                                } else if (walkerPaths[recordIndex][0] + 14 == walkerPaths[recordIndex][1]) {
                                    nextType = 8;
                                    entityData[entityIndex + 1] = bandStart;
                                } else {
                                    nextType = 9;
                                    entityData[entityIndex + 1] = bandStart;
                                }
                            } else if (walkerPaths[recordIndex][0] == baseLeft) {
                                if (slotCount > 1) {
                                    nextType = 4;
                                }
                            } else if (walkerPaths[recordIndex][0] == baseRight) {
                                if (slotCount > 1) {
                                    nextType = 3;
                                }
                            } else if (walkerPaths[recordIndex][0] == baseCell - 14) {
                                if (entityData[entityIndex + 2] >> 8 > 0) {
                                    if (slotCount > 1) {
                                        nextType = 9;
                                        entityData[entityIndex + 1] = bandStart;
                                    }
                                }
                            }
                        } else if (sameCount >= 2) {
                            if (entityData[entityIndex + 1] > GameScreen.columnToPixel(walkerPaths[recordIndex][0])
                                            && typeId != 4) {
                                nextType = 4;
                            } else if (entityData[entityIndex + 1] < GameScreen
                                            .columnToPixel(walkerPaths[recordIndex][0])
                                            && typeId != 3) {
                                nextType = 3;
                            }
                        }
                    }
                    if (nextType == -1) {
                        // A walker at an edge column turns back when the far side is open. If it
                        // has idled no more than 600 it stops instead, and setStateBits records
                        // the direction it would have taken.
                        if (baseAtLeft && typeId == 4) {
                            if (canMoveRight) {
                                nextType = 3;
                                if (idleTime <= 600) {
                                    nextType = 0;
                                    setStateBits(entityIndex, 8192);
                                }
                            } else {
                                nextType = 0;
                                setStateBits(entityIndex, 0);
                            }
                        } else if (baseAtRight && typeId == 3) {
                            if (canMoveLeft) {
                                nextType = 4;
                                if (idleTime <= 600) {
                                    nextType = 0;
                                    setStateBits(entityIndex, 4096);
                                }
                            } else {
                                nextType = 0;
                                setStateBits(entityIndex, 0);
                            }
                        } else if (isBlocked(baseLeft) || typeId != 4) {
                            if (isBlocked(baseRight) || typeId != 3) {
                                // A walker going 4 against a wall on its left turns to 3 or stops,
                                // in the same way as at the first column. The next block mirrors
                                // this for 3.
                                if (!baseAtLeft
                                                && typeId == 4
                                                && !isWallTile(cellIndex)
                                                && (isWallTile(cellIndex - 1) || isWallTile(cellIndex
                                                                - 1 + 14))) {
                                    if (canMoveRight) {
                                        nextType = 3;
                                        if (typeId == 4 && idleTime <= 600) {
                                            nextType = 0;
                                            setStateBits(entityIndex, 8192);
                                        }
                                    } else {
                                        nextType = 0;
                                        setStateBits(entityIndex, 0);
                                    }
                                } else if (!baseAtRight
                                                && typeId == 3
                                                && !isWallTile(cellIndex)
                                                && (isWallTile(cellIndex + 1) || isWallTile(cellIndex
                                                                + 1 + 14))) {
                                    if (canMoveLeft) {
                                        nextType = 4;
                                        if (typeId == 3 && idleTime <= 600) {
                                            nextType = 0;
                                            setStateBits(entityIndex, 4096);
                                        }
                                    } else {
                                        nextType = 0;
                                        setStateBits(entityIndex, 0);
                                    }
                                }
                            } else {
                                // Facing 3 with the right neighbour open: after a long idle away
                                // from the water it starts 23 at the right band position;
                                // otherwise it walks left or stops.
                                int bandStartRight = findRightBand(entityIndex);
                                if (bandStartRight != -1) {
                                    if (idleTime > GameMidlet.nextRandom(4000) + 1000
                                                    && !isNearWater(entityIndex)) {
                                        entityData[entityIndex + 1] = bandStartRight;
                                        nextType = 23;
                                        if (boardCells[cellIndex] == 0) {
                                            entityData[entityIndex + 0] |= 256;
                                        } else {
                                            entityData[entityIndex + 0] &= 0xFFFFFEFF;
                                        }
                                    } else if (canMoveLeft) {
                                        nextType = 4;
                                    } else {
                                        nextType = 0;
                                        setStateBits(entityIndex, 0);
                                    }
                                }
                            }
                        } else {
                            // Facing 4 with the left neighbour open: after a long idle away from
                            // the water it starts 22 at the left band position; otherwise it
                            // walks right or stops.
                            int bandStartLeft = findLeftBand(entityIndex);
                            if (bandStartLeft != -1) {
                                if (idleTime > GameMidlet.nextRandom(4000) + 1000
                                                && !isNearWater(entityIndex)) {
                                    entityData[entityIndex + 1] = bandStartLeft;
                                    nextType = 22;
                                    if (boardCells[cellIndex] == 0) {
                                        entityData[entityIndex + 0] |= 256;
                                    } else {
                                        entityData[entityIndex + 0] &= 0xFFFFFEFF;
                                    }
                                } else if (canMoveRight) {
                                    nextType = 3;
                                } else {
                                    nextType = 0;
                                    setStateBits(entityIndex, 0);
                                }
                            }
                        }
                    }
                    // Near the water, id 0 may start 42 or 43. After more than 6000 idle it picks
                    // an idle action.
                    if (typeId == 0 && nextType == -1) {
                        // nextRandom(8) must return exactly 1 here, and randomSide then picks 42
                        // or 43.
                        if (isNearWater(entityIndex)) {
                            int randomB = GameMidlet.nextRandom(8);
                            if (randomB == 1) {
                                nextType = randomSide ? 42 : 43;
                            }
                        } else if (idleTime > 6000) {
                            nextType = pickIdleAction(entityIndex, cellIndex);
                        }
                    }
                } else if (solidType) {
                    if (typeId != 13 && typeId != 14) {
                        if (typeId == 12) {
                            // Id 12 whose single slot is here, below or below-left returns 0 once
                            // its idle time passes a random bound or the water is near. Otherwise
                            // it keeps its definition or occasionally starts 13 or 14.
                            if (slotCount <= 1 && (walkerPaths[recordIndex][0] == -1
                                            || cellIndex == walkerPaths[recordIndex][0]
                                            || cellIndex + 14 == walkerPaths[recordIndex][0]
                                            || cellIndex + 14 - 1 == walkerPaths[recordIndex][0])) {
                                if (idleTime <= GameMidlet.nextRandom(3000) + 2000
                                                && !isNearWater(entityIndex)) {
                                    // Cell indices of 14 or more lie outside the first row. Only
                                    // there can id 12 start 13 or 14.
                                    if (cellIndex >= 14
                                                    && idleTime > GameMidlet.nextRandom(3000) + 2000
                                                    && GameMidlet.nextRandom(4) == 1) {
                                        nextType = randomSide ? 13 : 14;
                                    }
                                    return nextType;
                                }
                                return 0;
                            }
                            // Id 12 with a longer path goes on to selectMove only for definition
                            // index 7. Every other definition index returns -1 here.
                            if (stateType != 7) {
                                return nextType;
                            }
                        }
                        nextType = selectMove(cellIndex, entityIndex, typeId);
                    } else if (slotCount <= 1 && !isNearWater(entityIndex)) {
                        if (idleTime > GameMidlet.nextRandom(3000) + 2000) {
                            if (cellIndex >= 14 && GameMidlet.nextRandom(8) == 1) {
                                nextType = typeId == 13 ? 14 : 13;
                            } else {
                                nextType = 12;
                            }
                        }
                    } else {
                        nextType = 12;
                    }
                }
            }
        } else if (solidType && entityData[entityIndex + 2] < 0) {
            nextType = 17;
            entityData[entityIndex + 2] = 0;
        }
        return nextType;
    }

    /**
     * True for definition indices 0 to 3 (the index in +4) or for ids 12, 13 and 14, so it mixes
     * the two kinds of number.
     */
    private static boolean isHanging(int entityIndex) {
        boolean solidType = false;
        int typeId = getDefinitionId(entityData, entityIndex);
        int stateType = entityData[entityIndex + 4];
        solidType = stateType == 0 || stateType == 1 || stateType == 3 || stateType == 2 || stateType == 0 || typeId == 12 || typeId == 13 || typeId == 14;
        return solidType;
    }

    // negative cells count as blocked
    private static boolean isBlocked(int cellIndex) {
        int[] cells = GameScreen.boardCells;
        // Also reads the cell one row below, so cellIndex must be at least one row from the end of
        // boardCells. A cell counts as open only when neither it nor the cell below carries any of
        // the listed nibble codes and isPlatformCell is false.
        if (cellIndex >= 0 && (cells[cellIndex] & 0xF) != 2 && (cells[cellIndex] & 0xF0) != 32 && (cells[cellIndex] & 0xF) != 3 && (cells[cellIndex] & 0xF0) != 48
                        && (cells[cellIndex + 14] & 0xF) != 1 && (cells[cellIndex + 14] & 0xF0) != 16 && (cells[cellIndex + 14] & 0xF) != 4 && (cells[cellIndex + 14] & 0xF0) != 64
                        && !GameScreen.isPlatformCell(cellIndex)) {
            // A cell with low nibble 2 is blocked whatever the cell below holds. A negative index
            // is blocked without any array read.
            return false;
        }
        return true;
    }

    /**
     * Compares the two cells' rowToPixel values first and returns 2 when B's is smaller and 1 when
     * larger. Only when those are equal does it compare columnToPixel, returning 3 when smaller
     * and 4 when larger. Identical cells give 0.
     */
    private static int directionBetween(int indexA, int indexB) {
        int distance = -1;
        int xA = GameScreen.columnToPixel(indexA);
        int yA = GameScreen.rowToPixel(indexA);
        int xB = GameScreen.columnToPixel(indexB);
        int yB = GameScreen.rowToPixel(indexB);
        if (yB < yA) {
            distance = 2;
        } else if (yB > yA) {
            distance = 1;
        } else if (xB < xA) {
            distance = 3;
        } else if (xB > xA) {
            distance = 4;
        } else {
            distance = 0;
        }
        return distance;
    }

    /**
     * Adds velocity +18 and +19 to the position, and then adds +17 to +19. With +19 at 10 and +17
     * at -4, the vertical moves are 10, 6, 2 and then -2.
     */
    private static void moveStep(int entityIndex) {
        entityData[entityIndex + 1] += entityData[entityIndex + 18];
        entityData[entityIndex + 2] += entityData[entityIndex + 19];
        int linkedSlot = entityData[entityIndex + 20];
        if (linkedSlot != -1) {
            carriers[linkedSlot + 1] += entityData[entityIndex + 18];
            carriers[linkedSlot + 2] += entityData[entityIndex + 19];
            // A linked carrier moves by the same amount. On the first step with negative vertical
            // velocity it moves and is then released: the link resets to -1, carried bit 16 is
            // cleared and bit 32 is set.
            if (entityData[entityIndex + 19] < 0) {
                entityData[entityIndex + 20] = -1;
                carriers[linkedSlot + 0] &= ~(1 << 4);
                carriers[linkedSlot + 0] |= 1 << 5;
            }
        }
        entityData[entityIndex + 19] += entityData[entityIndex + 17];
    }

    /**
     * Only active water (bit 1) counts. Near means the water's +2 is ahead of the record's,
     * or less than 2304 behind.
     */
    private static boolean isNearWater(int entityIndex) {
        boolean result = false;
        if ((water[0] & 1) != 0) {
            // With water at 5000 and +2 at 7000, the bound is 4696, which is below 5000, so the
            // record is near.
            result = water[2] > entityData[entityIndex + 2] - 2304;
        }
        return result;
    }

    /**
     * Compares the upper 16 bits with a single code. Unlike isBlocked, a negative index counts as
     * not a wall.
     */
    static boolean isWallTile(int cellIndex) {
        if (cellIndex < 0) {
            return false;
        }
        if ((boardCells[cellIndex] & ~0xFFFF) == 151584768) {
            return true;
        }
        return false;
    }

    /**
     * Draws nextRandom(8). Values 0 and 1 pick an id from 31 up; 2 and 3 pick 40 when
     * nextRandom(100) exceeds 75 and 39 otherwise; 4 and 5 pick 41; anything else picks 30. With
     * 30, bit 128 is also set when nextRandom(2) is 1 and the record's cell is empty.
     */
    private static int pickIdleAction(int entityIndex, int cellIndex) {
        int nextType = 0;
        switch (GameMidlet.nextRandom(8)) {
        case 0:
        case 1:
            nextType = 31 + GameMidlet.nextRandom(8);
            break;
        case 2:
        case 3:
            nextType = GameMidlet.nextRandom(100) > 75 ? 40 : 39;
            break;
        case 4:
        case 5:
            nextType = 41;
            break;
        case 6:
        case 7:
        default:
            nextType = 30;
            if (GameMidlet.nextRandom(2) == 1
                            && boardCells[cellIndex] == 0) {
                entityData[entityIndex + 0] |= 128;
            }
            break;
        }
        return nextType;
    }

    /**
     * Replaces the direction bits 4096 and 8192 with flags, so 0 clears both. When nextRandom(16)
     * returns 0 it also sets bit 512, the pending idle action that chooseAction handles later.
     */
    private static void setStateBits(int entityIndex, int flags) {
        entityData[entityIndex + 0] &= 0xFFFFCFFF;
        entityData[entityIndex + 0] |= flags;
        if (GameMidlet.nextRandom(16) == 0) {
            entityData[entityIndex + 0] |= 512;
        }
    }

    private static int findBandStart(int entityIndex, boolean movingLeft) {
        int bandStart = -1;
        // The tolerance is the speed times two, from ×256 and then >>7. A speed of 300 gives 600.
        int rangeValue = entityData[entityIndex + 3] * 256;
        rangeValue >>= 7;
        int chunkIndex = GameScreen.pixelToIndex(entityData[entityIndex + 1]);
        // Moving left, the record gets its span start while +1 is at most start plus the
        // tolerance. With start 4608 and tolerance 600, +1 at 5000 returns 4608. Otherwise it gets
        // the start whenever +1 is not below it.
        if (!movingLeft || entityData[entityIndex + 1] > ((chunkIndex * 2304) + rangeValue)) {
            if (movingLeft || entityData[entityIndex + 1] < (chunkIndex * 2304)) {
                return bandStart;
            }
        }
        return chunkIndex * 2304;
    }

    /**
     * Returns the cell's row position plus 128 when +2 is in range, or -1 otherwise. Moving down,
     * +2 may exceed that row position by at most twice the speed; otherwise +2 must not be below
     * it.
     */
    private static int findRowPosition(int entityIndex, int cellIndex, boolean movingDown) {
        int rangeStart = entityData[entityIndex + 3] * 256;
        rangeStart = rangeStart >> 7;
        int rangeSource = GameScreen.rowToPixel(cellIndex);
        if (movingDown && entityData[entityIndex + 2] > (rangeSource + rangeStart)) {
            return -1;
        }
        if (!movingDown && entityData[entityIndex + 2] < rangeSource) {
            return -1;
        }
        return rangeSource + 128;
    }

    private static int findRightBand(int entityIndex) {
        int bandStart = -1;
        int chunkIndex = GameScreen.pixelToIndex(entityData[entityIndex + 1]);
        // The right band position is 1792 into the record's 2304 span. +1 must already be at or
        // past it.
        int rangeValue = (chunkIndex * 2304) + (1024 + 768);
        if (entityData[entityIndex + 1] < rangeValue) {
            return bandStart;
        }
        return rangeValue;
    }

    private static int findLeftBand(int entityIndex) {
        int bandStart = -1;
        int chunkIndex = GameScreen.pixelToIndex(entityData[entityIndex + 1]);
        // The left band position is 512 into the span. +1 must be at or before it.
        int rangeValue = (chunkIndex * 2304) + 512;
        if (entityData[entityIndex + 1] > rangeValue) {
            return bandStart;
        }
        return rangeValue;
    }

    /**
     * Chooses a hanging move and returns typeId itself when nothing applies, which updateAll
     * treats as no change. With no path, or a single slot at this cell, the next-row cell or the
     * one to its left, it settles into 12 once both band and row are in range. Otherwise the
     * direction from the next-row cell to the first slot picks 8 or 9 with a band snap of +1, or
     * 10 or 11 with a row snap of +2.
     */
    private static int selectMove(int cellIndex, int entityIndex, int typeId) {
        int nextType = typeId;
        int recordIndex = entityIndex / 22;
        int slotCount = countSlots(recordIndex);
        if (slotCount == 0 || slotCount == 1 && (cellIndex == walkerPaths[recordIndex][0]
                        || cellIndex + 14 == walkerPaths[recordIndex][0]
                        || cellIndex + 14 - 1 == walkerPaths[recordIndex][0])) {
            int bandStart = findBandStart(entityIndex, typeId == 10);
            int rangeStart = findRowPosition(entityIndex, cellIndex, typeId == 9);
            if (bandStart != -1 && rangeStart != -1) {
                nextType = 12;
                entityData[entityIndex + 2] = rangeStart;
                entityData[entityIndex + 1] = bandStart;
            }
        } else if (slotCount >= 1) {
            switch (directionBetween(cellIndex + 14, walkerPaths[recordIndex][0])) {
            case 0:
            default:
                break;
            case 1:
            {
                int bandStart = findBandStart(entityIndex,
                                typeId == 10);
                if (bandStart != -1) {
                    nextType = 8;
                    entityData[entityIndex + 1] = bandStart;
                }
            } break;
            case 2:
            {
                int bandStart = findBandStart(entityIndex,
                                typeId == 10);
                if (bandStart != -1) {
                    nextType = 9;
                    entityData[entityIndex + 1] = bandStart;
                }
            } break;
            case 3:
            {
                int rangeStart = findRowPosition(entityIndex, cellIndex,
                                typeId == 9);
                if (rangeStart != -1) {
                    nextType = 10;
                    entityData[entityIndex + 2] = rangeStart;
                }
            } break;
            case 4:
            {
                int rangeStart = findRowPosition(entityIndex, cellIndex,
                                typeId == 9);
                if (rangeStart != -1) {
                    nextType = 11;
                    entityData[entityIndex + 2] = rangeStart;
                }
            } break;
            }
        }
        return nextType;
    }

    private static int countSlots(int recordIndex) {
        int count = 0;
        // Counting stops at the first -1, so any entries after it are ignored.
        for (int i = 0; i < walkerPaths[recordIndex].length
                        && walkerPaths[recordIndex][i] != -1; i++) {
            count++;
        }
        return count;
    }

    private static int readUnsignedShort(byte[] data, int offset) {
        // Reads a big-endian unsigned short. Bytes 0x01 and 0x2C give 300.
        int value = (data[offset] & 255) << 8;
        value += data[offset + 1] & 255;
        return value;
    }

}
