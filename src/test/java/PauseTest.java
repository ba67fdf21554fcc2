import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Pause, sound and the cheat codes, played with the phone's keys in MicroEmulator. */
public class PauseTest {
    static final int YES = -4, BACK = -1, DOWN = -60, RIGHT = -62, FIRE = -26, STAR = 42;
    static final int RESTART = 8, PICKER = 24, MAIN = 136, MENU = 164, OPTIONS = 188, HELP = 88;
    private Phone phone;

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void inGameMenuHoldsPlayAndOpensWhenTheCanvasIsHidden() throws Exception {
        phone = Phone.start();
        toPicker(YES);
        tap(FIRE);
        play();
        go(BACK, MENU);                                     // either soft key
        long t = time();
        moveTo(1);
        go(YES, RESTART);                                   // restart asks first; no comes back
        go(BACK, MENU);
        moveTo(2);
        go(YES, OPTIONS);
        go(BACK, MENU);
        moveTo(3);
        go(YES, HELP);
        go(BACK, MENU);
        moveTo(0);
        tap(YES);                                           // resume: paused until 5
        phone.await("play", 5000, () -> mode() == 0x20003000);
        Thread.sleep(300);
        assertEquals("play held under the menu and the pause box", t, time());
        tap('5');
        phone.await("play to go on", 5000, () -> time() > t);

        // As MicroEmulator does when its window is iconified and restored
        MIDletAccess app = MIDletBridge.getMIDletAccess(phone.midlet);
        app.pauseApp();
        app.startApp();
        phone.awaitScreen(MENU);
        moveTo(1);
        go(YES, RESTART);
        tap(YES);
        phone.await("the level loaded afresh", 10000, () -> mode() == 0x20003000 && gamePhase() == 0x40 && time() == 0);
        go(BACK, MENU);
        moveTo(4);
        go(YES, MAIN);
    }

    @Test
    public void soundPlaysAtTheLevelsEndAndStopsWhenHiddenOrTurnedOff() throws Exception {
        phone = Phone.start();
        toPicker(YES);                                      // sound on
        tap(FIRE);
        play();
        phone.code(1);                                        // rescue all: the level is won
        phone.await("sound 130", 5000, () -> TestMixer.playing() == 1 && playing() == 130);
        MIDletAccess app = MIDletBridge.getMIDletAccess(phone.midlet);
        app.pauseApp();
        assertEquals("hiding stops it", 0, TestMixer.playing());
        app.startApp();
        phone.awaitScreen(MENU);
        moveTo(2);
        go(YES, OPTIONS);
        tap(YES);                                           // sounds off
        phone.await("setting 0 off", 2000, () -> setting(0) == 0);
        go(BACK, MENU);
        moveTo(1);
        go(YES, RESTART);
        tap(YES);
        play();
        phone.code(2);                                        // lose all: the level is lost
        phone.await("the end of the level", 10000, () -> gamePhase() == 0x400);
        assertEquals("no sound with sound off", 0, TestMixer.playing());
    }

    @Test
    public void cheatCodesUnlockLevelsSkipTheIntroStopTheWaterAndCheckLanguages() throws Exception {
        phone = Phone.start();
        toPicker(BACK);
        tap(RIGHT);
        phone.await("level 2", 2000, () -> phone.intField("GameScreen.currentLevel") == 1
                && phone.intField("GameScreen.pickerSlideDirection") == 0);   // its slide over
        phone.code(8);                                        // every level open
        phone.await("levels open", 2000, () -> phone.intField("GameScreen.unlockedLow") == -1);
        tap(FIRE);
        phone.await("the intro of level 2", 10000, () -> mode() == 0x20003000 && gamePhase() == 0x40);
        phone.code(0);                                        // straight to play
        phone.await("play", 2000, () -> gamePhase() == 0x80);
        phone.code(4);                                        // the water stops
        int[] water = (int[]) phone.field("GameScreen.water");
        phone.await("the water to stop", 2000, () -> water[3] == 0);
        int level = water[2];
        Thread.sleep(300);
        assertEquals("the water stays", level, water[2]);
        phone.code(9);
        tap(STAR);                                          // next language
        phone.await("the language to change", 2000,
                () -> ((byte[][]) phone.field("GameMidlet.records"))[4][0] == 1);
        assertEquals("French", "Reprendre", phone.midlet.getClass()
                .getMethod("getLocalizedString", int.class).invoke(phone.midlet, 1022));
    }

    // ---------------------------------------------------------------- helpers

    private int mode() {
        return phone.intField("GameScreen.currentMode");
    }

    private int gamePhase() {
        return phone.intField("GameScreen.gamePhase");
    }

    private long time() {
        return ((Number) phone.field("GameScreen.levelMillis")).longValue();
    }

    private int setting(int i) {
        return ((byte[]) phone.field("GameMidlet.settings"))[i];
    }

    /** The sound whose player is started and not yet done, or 0. */
    private int playing() {
        boolean[] started = (boolean[]) phone.field("GameScreen.playerStarted");
        short[] ids = (short[]) phone.field("GameScreen.soundIds");
        for (int i = 0; i < ids.length; i++) {
            if (started[i]) {
                return ids[i];
            }
        }
        return 0;
    }

    private void tap(int key) {
        phone.press(key);
        phone.release(key);
    }

    /** Waits until menu screen s is up and takes keys. */
    private void go(int key, int s) {
        tap(key);
        phone.awaitScreen(s);
    }

    private void moveTo(int row) {
        while (phone.intField("GameScreen.menuRow") != row) {
            int was = phone.intField("GameScreen.menuRow");
            tap(DOWN);
            phone.await("row " + was + " to move", 2000, () -> phone.intField("GameScreen.menuRow") != was);
        }
    }

    /** First start: English, the sound prompt answered with soundKey, on to the level picker. */
    private void toPicker(int soundKey) {
        phone.awaitScreen(28);
        go(YES, 52);
        tap(soundKey);
        phone.await("the splash", 5000, () -> mode() == 0x20001002);
        tap(FIRE);
        phone.await("the title at rest", 5000,
                () -> mode() == 0x20001004 && phone.intField("GameScreen.slideVelocity") == 0);
        tap(FIRE);
        phone.awaitScreen(MAIN);
        go(YES, PICKER);
    }

    /** From the level's intro into play, with 5. */
    private void play() throws InterruptedException {
        phone.await("the intro", 10000, () -> mode() == 0x20003000 && gamePhase() == 0x40);
        for (int i = 0; i < 50 && gamePhase() != 0x80; i++) {
            tap('5');
            Thread.sleep(100);
        }
        assertEquals("play", 0x80, gamePhase());
    }
}
