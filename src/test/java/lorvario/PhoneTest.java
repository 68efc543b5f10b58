/*
 * Each test runs on a fresh phone, and the helpers act on it as a user would. Key presses go in
 * through MicroEmulator's display access, and tests then poll for the state they expect, because
 * the game reacts on other threads. The record-store helpers read and overwrite record 1 of the
 * "dance" store, which the game creates on start.
 */
package lorvario;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game through DJ on MicroEmulator's large phone, with a fresh in-memory record store,
 * and waits until its intro has ended on the main menu.
 */
public abstract class PhoneTest {

    /**
     * These are the key codes the emulated device reports for the arrows and the two soft keys.
     */
    static final int KEY_UP = -1, KEY_DOWN = -2, KEY_LEFT = -3, KEY_RIGHT = -4, KEY_OK = -6, KEY_BACK = -7;

    DanceCanvas game;

    @Before
    public void startPhone() {
        // The memory store is what makes each run start with no record, so the game writes a fresh
        // default one.
        Headless.main(new String[] {"--rms", "memory", "--device", "org/microemu/device/large/device.xml",
                "--appclassloader", "system", "lorvario.DJ"});
        // The wait requires the canvas to be current, the game field to be set and the menu screen
        // to be showing.
        waitFor(() -> DJ.instance != null && DJ.instance.game != null && current() == DJ.instance.game
                && DJ.instance.game.screen == DanceCanvas.SCREEN_MENU);
        game = DJ.instance.game;
    }

    static Displayable current() {
        return Display.getDisplay(DJ.instance).getCurrent();
    }

    /** Presses a key on the phone, as the user does, and waits until the game has seen it. */
    static void press(int keyCode, BooleanSupplier seen) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        waitFor(seen);
    }

    /** Waits until the condition holds; the game runs on its own threads on a shared machine. */
    static void waitFor(BooleanSupplier condition) {
        // The 60-second limit turns a hang into a failed assertion, and each check waits 5 ms
        // before the next.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static byte[] savedRecord() throws Exception {
        // Passing false means the store is not created, so this throws if the game has not saved
        // yet.
        RecordStore rs = RecordStore.openRecordStore("dance", false);
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        return record;
    }

    static void saveRecord(byte[] record) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("dance", false);
        rs.setRecord(1, record, 0, record.length);
        rs.closeRecordStore();
    }

    /**
     * Both parts are needed, because the menu screen value can stay set while another canvas is
     * showing.
     */
    boolean onMenu() {
        return current() == game && game.screen == DanceCanvas.SCREEN_MENU;
    }

    boolean shows(Class<? extends Canvas> type) {
        return type.isInstance(current());
    }
}
