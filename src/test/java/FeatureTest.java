/*
 * Drives the game inside an emulated phone and checks level features as they play out. Each test
 * starts a phone and walks the menus to one level with key presses. It then polls the game's
 * fields by name, as GameScreen arrays and numbers read through Phone, until a condition holds or
 * a timeout fails with a summary of the level. Every helper works on the one phone field, which
 * play sets and stop() shuts down after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Graphics;
import org.junit.After;
import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Level features in play: each test opens a feature level through the menus (the keypad code
 * that opens every level, then the picker) and plays it with the phone's keys.
 */
public class FeatureTest {
    /**
     * Key codes passed to phone.press and phone.release; FIVE is the character code of '5', the
     * others are negative device codes.
     */
    static final int YES = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, FIVE = 53;
    /**
     * World coordinates divide by this to give a board column or row, e.g. an x of 20000 is column
     * 8.
     */
    static final int ROW = 2304;                              // one board row or column in world units
    private Phone phone;

    @After
    public void stop() {
        // Null when the test failed before play got a phone started.
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void pickupsOfAllSixKindsActAndShowTheirPopups() {
        play(2);
        // Bit 0 of currentPiece[0] is set while a piece is falling, the test used across this
        // class.
        await("the first piece", 5000, () -> (ints("currentPiece")[0] & 1) != 0);
        for (int i = 0; i < 5; i++) {
            tap(LEFT);                                        // the first piece out of the walker's way
        }
        // Popup text ids in the order they first appear, each only once; seen marks which of the
        // six pickup kinds has already been checked.
        List<Integer> texts = new ArrayList<>();
        boolean[] seen = new boolean[6];
        until("the walker home", 60000, () -> {
            int[] o = ints("pickups"), l = ints("levelState"), v = ints("popups");
            int shown = num("activePopup");
            // activePopup is an offset into popups, whose records are 7 ints long with the text id
            // at offset 3.
            if (shown >= 0 && !texts.contains(v[shown + 3])) {
                texts.add(v[shown + 3]);
            }
            for (int k = 0; k < 6; k++) {
                // Each pickup record is 6 ints; flag 8 in its first int marks it taken, and each
                // kind is checked only once.
                if (!seen[k] && (o[k * 6] & 8) != 0) {
                    seen[k] = true;
                    int[] next = ints("nextPiece");
                    switch (k) {
                        // The 500-point pickup is checked against 5000 in levelState[10].
                        case 0: assertTrue("500 points", l[10] >= 5000); break;
                        // next[6] holds a value in its high 16 bits and the shape in its low 16,
                        // so 12 << 16 | 8 is 786440.
                        case 1: assertEquals("next piece: shape 8", 12 << 16 | 8, next[6]); break;
                        case 2: assertEquals("four copies", 4, num("pieceRepeats"));
                            assertEquals("next piece: the current one", ints("currentPiece")[6], next[6]); break;
                        case 3: assertEquals("platform switched on", 1, ints("platforms")[0] & 1); break;
                        case 4: assertTrue("walkers wait", (l[0] & 0x200) != 0 && (Boolean) phone.field("GameScreen.idleLocked")); break;
                        // Kind 5: walker 0's x is recorded, the last popup record (v.length - 7)
                        // must open, x must be unchanged while it shows, and FIVE closes it.
                        default: int x = ints("walkers")[1];
                            await("the tower step's popup", 5000, () -> shown(v.length - 7));
                            assertEquals("play waits for the key", x, ints("walkers")[1]);
                            tap(FIVE);
                    }
                }
            }
            // l was read at the start of this poll, so the home check uses the same snapshot as
            // the pickups.
            return l[9] == 1;
        });
        // Six text ids, one per pickup kind, in the order they showed.
        assertEquals(List.of(1069, 1070, 1071, 1072, 1073, 1074), texts);
    }

    @Test
    public void hintsOpenWhereTheCameraGoesScrollCloseChainAndHandPlayBack() {
        play(3);
        await("hint 0 shown", 10000, () -> shown(0));
        // Hint 0 moves the camera up five rows, 11520 world units.
        assertEquals("the camera went up to the hint", 5 * ROW, num("cameraY"));
        tap(FIVE);
        await("hint 1 shown", 10000, () -> shown(7));
        assertEquals("and came back down for the next", -513, num("cameraY"));
        // Holding DOWN while hint 1 shows scrolls its text; the key is released once the offset
        // reaches 8.
        phone.press(DOWN);
        await("the text to scroll", 5000, () -> ints("scrollOffsets")[0] >= 8);
        phone.release(DOWN);
        tap(FIVE);
        await("hint 2 shown", 10000, () -> shown(14));
        // Hints show in phase 0x20; 0x80 is the play phase that play() also waits for.
        await("hint 2 to close by itself", 10000, () -> num("gamePhase") == 0x80);
        assertEquals(-1, num("activePopup"));
        await("play to go on: a piece", 5000, () -> (ints("currentPiece")[0] & 1) != 0);
    }

    @Test
    public void scriptsOpenPopupsAndChangeRecordsWhenTheirConditionsHold() {
        play(4);
        await("the roof", 30000, () -> (ints("platforms")[0] & 1) != 0);
        // At least seven rows, 16128 units, along.
        assertTrue("the walker is near it", ints("walkers")[1] >= 7 * ROW);
        // Offset 0 is the first popup record, offset 7 the second.
        assertEquals("and the script says so", 0, num("activePopup"));
        await("the popup of the second script", 30000, () -> num("activePopup") == 7);
        assertEquals("which takes the roof down", 0, ints("platforms")[0] & 1);
        await("the walker home", 30000, () -> ints("levelState")[9] == 1);
        int[] u = ints("triggerScripts");
        // Script records sit at 0 and 3 + 5 + 10 = 18; bit 0 of both must be clear.
        assertEquals("both scripts ran once", 0, (u[0] | u[3 + 5 + 10]) & 1);
    }

    @Test
    public void piecesComeFromTheScriptThenTheWeightsOverLinkedPieces() {
        play(7);
        // The board is 14 cells per row, so a cell is row * 14 + column, e.g. row 3, column 10 is
        // 52.
        int[] cells = ints("boardCells");
        for (int cell : new int[] {2 * 14 + 11, 3 * 14 + 10, 3 * 14 + 11, 4 * 14 + 11}) {
            assertEquals("the linked T, turned once", 0x04040024, cells[cell]);
        }
        List<Integer> pieces = new ArrayList<>();
        int[] lastY = {-1};                                   // the falling piece's y, -1 for none
        phone.press(DOWN);
        until("five pieces", 30000, () -> {
            int[] p = ints("currentPiece");
            // A piece counts as new when one falls and either none fell last poll or its y is more
            // than a row above the last one, as a new piece starts high and falls.
            if ((p[0] & 1) != 0 && (lastY[0] == -1 || p[2] > lastY[0] + ROW)) {
                // Shape times ten plus the turn count in p[8], e.g. shape 3 turned once is 31.
                pieces.add((p[6] & 0xffff) * 10 + p[8]);
            }
            lastY[0] = (p[0] & 1) != 0 ? p[2] : -1;
            return pieces.size() == 5;
        });
        phone.release(DOWN);
        assertEquals("the script: L, S and ramp, turned", List.of(31, 52, 73), pieces.subList(0, 3));
        for (int piece : pieces.subList(3, 5)) {
            assertTrue("then a bar or a T: " + piece, piece / 10 == 2 || piece / 10 == 4);
        }
        assertEquals("the L from the air on the floor", 0x03030013, ints("boardCells")[2 * 14 + 1]);
    }

    @Test
    public void carrierFliesTheWalkerAndGoesHomeAndAPlatformHoldsAPiece() {
        play(5);
        await("the walker to take the carrier", 20000, () -> ints("walkers")[20] == 0);
        // Home is column 5, row 2: (11520, 4608).
        int[] s = ints("carriers"), home = {5 * ROW, 2 * ROW};
        // Bits 0x08 and 0x10 of the carrier's first int must both be set.
        assertEquals("taken, carrying", 0x18, s[0] & 0x18);
        assertArrayEquals("home kept", home, new int[] {s[13], s[14]});
        await("the walker to fly up", 5000, () -> ints("walkers")[2] > 2 * ROW + ROW / 2);
        // All of bits 0x08, 0x10 and 0x20 cleared.
        await("the carrier back home", 5000, () -> (ints("carriers")[0] & 0x38) == 0);
        assertArrayEquals(home, new int[] {s[1], s[2]});
        await("the walker to land", 5000, () -> ints("walkers")[2] < 3 * ROW && List.of(0, 3, 4).contains(defId(0)));
        phone.press(DOWN);                                    // before the walker is home
        // Cell 132 is row 9, column 6; the check at 142 also needs row 2, column 6 empty, so the
        // piece did not fall through.
        await("a piece on the platform", 20000, () -> ints("boardCells")[9 * 14 + 6] != 0);
        phone.release(DOWN);
        sleep(1000);
        assertTrue("it stays there", ints("boardCells")[9 * 14 + 6] != 0 && ints("boardCells")[2 * 14 + 6] == 0);
    }

    @Test
    public void drainLowersTheWaterAndTerrainTurnsSpeedsAndSlowsWalkers() {
        play(8);
        await("the first piece", 5000, () -> (ints("currentPiece")[0] & 1) != 0);
        assertEquals("the first piece drains", 12 << 16 | 12, ints("currentPiece")[6]);
        int water = ints("water")[2];
        // speed[1] starts at 999 so any real reading under shape 11 lowers it.
        int[] speed = {0, 999};                               // under shape 10, under shape 11
        int[] floorX = {0, 0};                                // floor walker: furthest right, then back
        phone.press(DOWN);
        until("the water lower, the hanging walker past the slow roof", 30000, () -> {
            int[] j = ints("walkers");
            // Walkers are 22 ints each, so j[23] is walker 1's x and j[25] its speed.
            int col = j[22 + 1] / ROW;
            if (col == 8 || col == 9) {
                speed[0] = Math.max(speed[0], j[22 + 3]);
            } else if (col == 10 || col == 11) {
                speed[1] = Math.min(speed[1], j[22 + 3]);
            }
            floorX[0] = Math.max(floorX[0], j[1]);
            // How far walker 0 has come back left from its furthest x; above zero once it turned.
            floorX[1] = floorX[0] - j[1];
            return col >= 12 && floorX[1] > 0 && ints("water")[2] < water;
        });
        phone.release(DOWN);
        // Two rows lower is 4608 units.
        assertEquals("the water two rows lower", water - 2 * ROW, ints("water")[2]);
        for (int cell : ints("boardCells")) {
            // The top byte of a cell is its shape, and 12 is the drain's shape.
            assertTrue("the drain left nothing", (cell >>> 24) != 12);
        }
        // Against 256: above 320 under shape 10, below 192 under shape 11.
        assertTrue("fast under shape 10: " + speed[0], speed[0] > 256 + 64);
        assertTrue("slow under shape 11: " + speed[1], speed[1] < 256 - 64);
        assertTrue("the floor walker turned at the wall", floorX[0] < 4 * ROW);
    }

    @Test
    public void slopeThatCannotSlideClearsItsGroupAndWhatRestedOnItFalls() {
        play(9);
        assertEquals(0x08080013, ints("boardCells")[2 * 14 + 5]);
        phone.press(DOWN);
        await("the group cleared", 15000, () -> {
            for (int cell : ints("boardCells")) {
                // The test passes only once no cell of shape 8 remains anywhere on the board.
                if ((cell >>> 24) == 8) {
                    return false;
                }
            }
            return true;
        });
        phone.release(DOWN);
        assertTrue("points for it", ints("levelState")[10] > 0);
        await("the square and the bar down on the floor", 5000, () -> {
            int[] c = ints("boardCells");
            return (ints("liftedBlock")[0] & 1) == 0 && c[2 * 14 + 5] == 0x13
                    && c[2 * 14 + 7] == 0x02020013 && c[2 * 14 + 9] == 0x02020013 && c[3 * 14 + 7] == 0;
        });
    }

    @Test
    public void levelsFromThirtySixTakeTheirWorldAndEndlessGrowsEachMinuteAndKeepsTheTime() {
        play(35);
        assertEquals("level 36 in world 2 (the caves)", 0x706050, backdrop());
        // The first phone must stop before play starts a new one in the same field.
        phone.stop();
        play(36);
        assertEquals("level 37 in world 3", 0x909090, backdrop());
        // The AND is 1 only if bit 0 is set in both the first pickup and the first carrier.
        assertEquals("the first pickup and carrier came in", 1, ints("pickups")[0] & ints("carriers")[0] & 1);
        int speed = ints("water")[3];
        phone.press(RIGHT);                                   // pieces to the right, away from the top
        // Up to 70 seconds for elapsedMinutes to reach 1.
        await("a minute", 70000, () -> num("elapsedMinutes") == 1);
        phone.release(RIGHT);
        assertEquals("the water faster", speed + 5, ints("water")[3]);
        int[] weights = ints("pieceWeights");
        assertArrayEquals("weights a tenth of the way", new int[] {75, 25}, new int[] {weights[3], weights[5]});
        phone.code(2);                                              // every walker drowns
        until("the results to end", 30000, () -> {
            // Results pages are where currentMode's bits 0x3000 and a 0x600 phase bit show; FIVE
            // pages on.
            if ((num("currentMode") & 0xf000) == 0x3000 && (num("gamePhase") & 0x600) != 0) {
                tap(FIVE);                                    // through the results pages
                sleep(300);
            }
            // levelStats holds two ints per level; 2 * 36 + 1 = 73 is the second int of level
            // index 36.
            return ints("levelStats")[2 * 36 + 1] != 0;
        });
        // At least 60, covering the minute already played.
        assertTrue("the time kept", ints("levelStats")[2 * 36 + 1] >= 60);
    }

    // ---------------------------------------------------------------- helpers

    /** First start to the picker, where code 8 opens every level; then level n, to play. */
    private void play(int level) {
        phone = Phone.start();
        // Each awaitScreen number is a menu screen answered with YES before the next.
        phone.awaitScreen(28);
        tap(YES);
        phone.awaitScreen(52);
        tap(YES);
        await("the splash", 10000, () -> num("currentMode") == 0x20001002);
        tap(FIRE);
        // slideVelocity 0 means the title has stopped moving, so FIRE is not sent mid-slide.
        await("the title", 5000, () -> num("currentMode") == 0x20001004 && num("slideVelocity") == 0);
        tap(FIRE);
        phone.awaitScreen(136);
        tap(YES);
        phone.awaitScreen(24);
        phone.code(8);
        // -1 sets all 32 bits of unlockedLow; heldKeys 0 means no key of the code is still down
        // when the picker gets its taps.
        await("every level open", 5000, () -> num("unlockedLow") == -1 && ((Number) phone.field("GameScreen.heldKeys")).longValue() == 0);
        // One step per tap, each waiting for the level to change and the slide to end; index 36 is
        // reached with LEFT, the others with RIGHT.
        while (num("currentLevel") != level) {
            int was = num("currentLevel");
            tap(level == 36 ? LEFT : RIGHT);
            await("the picker to move", 2000, () -> num("currentLevel") != was && num("pickerSlideDirection") == 0);
        }
        tap(FIRE);
        // Phase 0x40 is the intro; FIVE skips it once phaseStep reaches 4.
        await("the level's intro", 20000, () -> num("gamePhase") == 0x40 && num("phaseStep") >= 4);
        tap(FIVE);
        await("play", 5000, () -> num("gamePhase") == 0x80);
    }


    /**
     * True only while the play phase is 0x20, popup is the active offset, and bit 0x20 of its
     * record's first int is set.
     */
    private boolean shown(int popup) {
        return num("activePopup") == popup && (ints("popups")[popup] & 0x20) != 0 && num("gamePhase") == 0x20;
    }

    /** The backdrop's colour, read from the middle of the left edge of a painted frame. */
    private int backdrop() {
        // The image is 132 by 176, so (1, 88) is the middle of the left edge; the mask drops the
        // alpha byte.
        J2SEMutableImage image = new J2SEMutableImage(132, 176);
        Graphics2D awt = (Graphics2D) image.getImage().getGraphics();
        awt.setClip(0, 0, 132, 176);
        Object canvas = phone.field("GameMidlet.canvas");
        try {
            // The canvas is painted through reflection into this image; any reflection failure
            // fails the test.
            canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, new J2SEDisplayGraphics(awt, image));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return ((java.awt.image.BufferedImage) image.getImage()).getRGB(1, 88) & 0xffffff;
    }

    private int defId(int walker) {
        // Walker field 4 indexes 16-byte entries starting at byte 2 of animDefs, read at byte 3 of
        // the entry, e.g. index 1 reads byte 21.
        return ((byte[]) phone.field("ArrayUtil.animDefs"))[2 + ints("walkers")[walker * 22 + 4] * 16 + 3];
    }

    private int[] ints(String name) {
        return (int[]) phone.field("GameScreen." + name);
    }

    private int num(String name) {
        return phone.intField("GameScreen." + name);
    }

    private void tap(int key) {
        // 40 ms down and 40 ms up lets the game see each half of the tap before the next key.
        phone.press(key);
        sleep(40);
        phone.release(key);
        sleep(40);
    }

    private void await(String what, long ms, BooleanSupplier cond) {
        until(what, ms, () -> {
            try {
                return cond.getAsBoolean();
            } catch (RuntimeException e) {
                // E.g. a NullPointerException or out-of-range index while the level's arrays are
                // not set yet.
                return false;                                 // not ready yet
            }
        });
    }

    /** What the level is doing, for failure messages: play state, level state, walkers. */
    private String state() {
        // levelState is null before a level is loaded.
        if (phone.field("GameScreen.levelState") == null) {
            return "no level";
        }
        StringBuilder s = new StringBuilder("gamePhase " + Integer.toHexString(num("gamePhase")) + ", level state "
                + Integer.toHexString(ints("levelState")[0]) + ", walkers");
        int[] j = ints("walkers");
        for (int w = 0; w < j.length; w += 22) {
            // Positions are shown in rows, e.g. an x of 11520 prints as 5.0.
            s.append(String.format(" (%x at %.1f,%.1f id %d)", j[w], j[w + 1] / (double) ROW, j[w + 2] / (double) ROW, defId(w / 22)));
        }
        return s.toString();
    }

    /** As await, but assertion failures inside cond fail the test at once. */
    private void until(String what, long ms, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
        // Polls every 5 ms; the timeout message carries state() for the failure.
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; " + state());
            }
            sleep(5);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the sleep ends early and polling goes on.
            Thread.currentThread().interrupt();
        }
    }
}
