import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    private Phone phone;

    /**
     * Runs after failed tests too; phone stays null if Phone.start threw before returning.
     */
    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void startShowsCanvasAndHandsBootToLoader() {
        phone = Phone.start();
        // startApp (run by the launcher before start returns) ends with setMode(4096): kind
        // 0x1000, boot. The game loop hands it to the loader a tick or so later (top nibble 1),
        // which may already have happened; read it first thing.
        int first = phone.intField("GameScreen.currentMode");
        // The mask drops the top nibble, the loader's stage, so 0x1000 and 0x10001000 both pass.
        assertEquals("boot mode after startApp", 0x1000, first & 0x0fffffff);

        Object canvas = phone.field("GameMidlet.canvas");
        Class<?> screen = phone.cls("GameScreen");
        assertTrue("GameMidlet.canvas is a GameScreen", screen.isInstance(canvas));
        assertNotSame("the game is loaded by the emulator, not the test",
                getClass().getClassLoader(), screen.getClassLoader());
        // startApp's setCurrent is carried out on the emulator's event thread, a moment later.
        phone.await("the canvas to become current", 5000, () -> phone.current() == canvas);

        // Boot loading: 0x10001000 while the loader runs (it stays there while the data files
        // are missing: the loader dies in loadFont); with the data the loader ends in 0x20001000
        // and the game moves on to other kinds (0x1002 loading, then the language menu).
        phone.await("the boot loader to start", 5000, () -> {
            int c = phone.intField("GameScreen.currentMode");
            // The last test lets through a game already past boot, such as a menu of kind 0x2000;
            // 0x1002 keeps kind 0x1000 and fails it.
            return c == 0x10001000 || c == 0x20001000 || (c & 0xf000) != 0x1000;
        });
    }

    @Test
    public void phoneKeysReachTheGame() {
        phone = Phone.start();
        // Loading clears the held keys, so press once a menu screen (kind 0x2000) is up.
        phone.await("a menu", 10000, () -> (phone.intField("GameScreen.currentMode") & 0xf000) == 0x2000);
        // Key code of the stand-in phone's button, and the GameScreen.heldKeys bit it must set:
        // up, down, left, right, fire, left soft key (runCommand(1)), right (runCommand(0)).
        int[][] keys = {{-59, 0x40000}, {-60, 0x80000}, {-61, 0x10000}, {-62, 0x20000},
            {-26, 0x100000}, {-1, 0x8000}, {-4, 0x4000}};
        // Each key is released before the next press, so only one key is held when its bit is
        // checked.
        for (int[] key : keys) {
            phone.press(key[0]);
            phone.await("key " + key[0] + " to set bit 0x" + Integer.toHexString(key[1]), 2000,
                    () -> (((Number) phone.field("GameScreen.heldKeys")).longValue() & key[1]) != 0);
            phone.release(key[0]);
        }
    }
}
