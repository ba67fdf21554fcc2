import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;

/** The menus (table 185, screens by offset) driven with the phone's keys. */
public class MenuTest {
    static final int YES = -4, BACK = -1, UP = -59, DOWN = -60, FIRE = -26;
    static final int LANGUAGES = 28, SOUND = 52, MAIN = 136, PICKER = 24, ABOUT = 80, HELP = 88,
            QUIT = 120, OPTIONS = 188, RESET = 0, RESET_DONE = 16;

    @Rule
    public TemporaryFolder home = new TemporaryFolder();
    private Phone phone;

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void firstStartAsksLanguageAndALaterStartKeepsIt() throws Exception {
        phone = Phone.start(home.getRoot());
        phone.await("the loading screen", 5000, () -> mode() == 0x10001000);
        toMainMenu(3);                                      // Deutsch
        assertEquals("Optionen", string(1002));
        phone.stop();                                       // destroyApp saves the records

        phone = Phone.start(home.getRoot());
        phone.await("a menu", 10000, () -> (mode() & 0xf000) == 0x2000);
        assertEquals("the second start goes straight to the sound prompt", SOUND, mode() & 0xfff);
        phone.awaitScreen(SOUND);
        assertEquals("Optionen", string(1002));
        assertArrayEquals("the language in slot 2", new byte[] {3}, record(2));
    }

    @Test
    public void mainMenuReachesEveryScreenAndBackAndQuits() throws Exception {
        phone = Phone.start();
        toMainMenu(0);
        go(YES, PICKER);
        go(BACK, MAIN);
        moveTo(2);
        go(YES, ABOUT);
        go(BACK, MAIN);
        assertEquals("back restores the row", 2, row());
        moveTo(3);
        go(YES, HELP);
        int[] scroll = (int[]) phone.field("GameScreen.scrollOffsets");
        hold(DOWN, () -> scroll[0] >= 12);                  // the help text scrolls down...
        hold(UP, () -> scroll[0] == 0);                     // ...and back up
        go(YES, 96);
        go(YES, 104);
        go(YES, 112);
        go(YES, MAIN);
        assertEquals("the last help page returns to its row", 3, row());
        moveTo(4);
        go(YES, QUIT);
        assertNull("nothing under id -2 before quitting", record(-2));
        byte[] settings = (byte[]) phone.field("GameMidlet.settings");
        tap(YES);
        phone.await("the MIDlet to end", 5000, () -> phone.field("GameMidlet.canvas") == null
                && MIDletBridge.getCurrentMIDlet() != phone.midlet);
        assertArrayEquals("settings saved", settings, record(-1));
        assertEquals("the value under id -2 saved", 2, record(-2).length);
        assertArrayEquals("language saved", new byte[] {0}, record(2));
    }

    @Test
    public void optionsToggleSettingsChangeLanguageAndResetProgress() throws Exception {
        phone = Phone.start();
        toMainMenu(0);                                      // sound prompt answered yes
        moveTo(1);
        go(YES, OPTIONS);
        assertSettings(1, 0, 1);
        phone.assertShown("Sounds: on", "Music: off", "Hints: on");
        toggle(0);
        assertSettings(0, 0, 1);
        phone.assertShown("Sounds: off");
        toggle(1);
        assertSettings(0, 1, 1);
        toggle(0);
        assertSettings(1, 0, 1);                            // sound on turns music off
        toggle(1);
        assertSettings(0, 1, 1);                            // and music on turns sound off
        toggle(2);
        assertSettings(0, 1, 0);
        phone.assertShown("Sounds: off", "Music: on", "Hints: off");

        moveTo(3);
        go(YES, LANGUAGES);
        moveTo(4);                                          // Español
        go(YES, OPTIONS);
        assertEquals("Opciones", string(1002));
        phone.assertShown("Opciones", "Sonidos: no", "M\u00fasica: s\u00ed", "Consejos: no");

        Field cleared = phone.cls("GameScreen").getDeclaredField("unlockedLow");
        cleared.setAccessible(true);
        cleared.setInt(null, 7);                            // levels 1-3 cleared
        moveTo(4);
        go(YES, RESET);
        go(YES, RESET_DONE);
        assertEquals("progress erased: only level 1 open", 1, phone.intField("GameScreen.unlockedLow"));
        go(YES, MAIN);
    }

    @Test
    public void soundPromptTurnsStoredMusicOffOnALaterStart() throws Exception {
        phone = Phone.start(home.getRoot());
        toMainMenu(0);
        moveTo(1);
        go(YES, OPTIONS);
        toggle(1);
        assertSettings(0, 1, 1);                            // music on, stored on exit
        phone.stop();

        phone = Phone.start(home.getRoot());
        phone.awaitScreen(SOUND);
        tap(YES);                                           // sound on
        phone.await("the loading", 5000, () -> (mode() & 0xf000) == 0x1000);
        // Yes is setSetting(0, 1), which turns setting 1 off only if musicEnabled is set, so
        // loadSettings must set soundsEnabled and musicEnabled from the settings it reads.
        assertSettings(1, 0, 1);
    }

    // ---------------------------------------------------------------- helpers

    private int mode() {
        return phone.intField("GameScreen.currentMode");
    }

    private int row() {
        return phone.intField("GameScreen.menuRow");
    }

    /**
     * Waits until menu screen s is up and takes keys: dispatchEvent ignores them while the
     * background slides (slideY above the bottom) or an event is pending (menuEventPhase).
     */
    private void tap(int key) {
        phone.press(key);
        phone.release(key);
    }

    private void go(int key, int s) {
        tap(key);
        phone.awaitScreen(s);
    }

    private void hold(int key, BooleanSupplier until) {
        phone.press(key);
        phone.await("key " + key + " held", 5000, until);
        phone.release(key);
    }

    /** Moves the selection down to row r, one press at a time. */
    private void moveTo(int r) {
        while (row() != r) {
            int was = row();
            tap(DOWN);
            phone.await("row " + was + " to move", 2000, () -> row() != was);
        }
    }

    private void toggle(int r) {
        moveTo(r);
        byte[] before = ((byte[]) phone.field("GameMidlet.settings")).clone();
        tap(YES);
        phone.await("a setting to change", 2000,
                () -> !Arrays.equals(before, (byte[]) phone.field("GameMidlet.settings")));
    }

    /** First start up to the main menu: language row, sound on, splash and title skipped. */
    private void toMainMenu(int language) {
        phone.awaitScreen(LANGUAGES);
        moveTo(language);
        go(YES, SOUND);
        tap(YES);
        phone.await("the splash", 5000, () -> mode() == 0x20001002);
        tap(FIRE);
        phone.await("the title at rest", 5000,
                () -> mode() == 0x20001004 && phone.intField("GameScreen.slideVelocity") == 0);
        tap(FIRE);
        phone.awaitScreen(MAIN);
    }

    private String string(int id) throws Exception {
        return (String) phone.midlet.getClass().getMethod("getLocalizedString", int.class).invoke(phone.midlet, id);
    }

    private void assertSettings(int sound, int music, int hints) {
        byte[] s = (byte[]) phone.field("GameMidlet.settings");
        assertArrayEquals("settings 0, 1, 5", new byte[] {(byte) sound, (byte) music, (byte) hints},
                new byte[] {s[0], s[1], s[5]});
    }

    /** Record id (-2 to 2) as saved in the game's record store RSAD8 (a count, then size and
     * bytes of each, ids from -2 up), or null for none. */
    private static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("RSAD8", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(
                store.enumerateRecords(null, null, false).nextRecordId())));
        store.closeRecordStore();
        byte[] slot = null;
        for (int i = 0, count = in.readInt(); i < count && i <= id + 2; i++) {
            slot = new byte[in.readInt()];
            in.readFully(slot);
        }
        return slot.length == 0 ? null : slot;
    }
}
