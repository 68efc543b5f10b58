/*
 * Drives the running MIDlet through key presses and checks the menu, level picker, settings,
 * high-score and help screens, and the saved record. Each test starts on the main menu with an
 * empty in-memory store. Every press waits for its own condition, so the order of presses is the
 * path a user would take.
 */
package lorvario;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DJTest extends PhoneTest {

    @Test
    public void startShowsSplashLoadingThenIntroEndingOnMenuAndCreatesRecord() throws Exception {
        assertNull(DJ.instance.splashScreen);
        assertTrue(DJ.instance.loadingScreen.loaded);
        assertEquals(97, game.buttonSlide[4]);
        // The new record has 14 bytes: three 4-byte high scores, then the unlocked level at byte
        // 12 and the sound flag at byte 13.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1}, savedRecord());
        assertEquals(1, game.unlockedLevel);
        assertEquals(1, game.soundOn);
    }

    @Test
    public void menuChoiceWrapsBothWaysAndBackEndsTheMidlet() {
        // The menu has five entries (0 to 4), so UP from 0 wraps to 4 and DOWN from 4 wraps to 0.
        press(KEY_UP, () -> game.menuIndex == 4);
        press(KEY_DOWN, () -> game.menuIndex == 0);
        press(KEY_DOWN, () -> game.menuIndex == 1);
        press(KEY_BACK, () -> DJ.instance == null);
    }

    @Test
    public void levelPickerStaysWithinUnlockedLevels() {
        game.unlockedLevel = 2;
        press(KEY_OK, () -> game.screen == DanceCanvas.SCREEN_LEVEL);
        // The picker opens on level 1 and cycles only through unlocked levels. With two unlocked,
        // RIGHT goes 1→2→1 and LEFT goes 1→2→1.
        press(KEY_RIGHT, () -> game.level == 2);
        press(KEY_RIGHT, () -> game.level == 1);
        press(KEY_LEFT, () -> game.level == 2);
        press(KEY_LEFT, () -> game.level == 1);
        press(KEY_BACK, this::onMenu);
    }

    @Test
    public void settingsTogglesSoundAndSavesIt() throws Exception {
        press(KEY_DOWN, () -> game.menuIndex == 1);
        press(KEY_OK, () -> game.screen == DanceCanvas.SCREEN_SETTINGS);
        press(KEY_OK, () -> game.soundOn == 0);
        assertEquals(0, savedRecord()[13]);
        // Reloading from the store shows that the toggle was written to the record, not only to
        // the field.
        DJ.instance.loadSaveData();
        assertEquals(0, game.soundOn);
        press(KEY_OK, () -> game.soundOn == 1);
        assertEquals(1, savedRecord()[13]);
        press(KEY_BACK, this::onMenu);
    }

    @Test
    public void highScoresShowsTheScoresOfTheRecord() throws Exception {
        // 300, 70000 and 2^24 + 200: bytes above 127 must not sign-extend.
        saveRecord(new byte[] {0, 0, 1, 44, 0, 1, 17, 112, 1, 0, 0, (byte) 200, 1, 1});
        // Showing the game again makes the edited record visible, and the records screen is
        // expected to read the scores from it.
        DJ.instance.showGame();
        press(KEY_DOWN, () -> game.menuIndex == 1);
        press(KEY_DOWN, () -> game.menuIndex == 2);
        press(KEY_OK, () -> game.screen == DanceCanvas.SCREEN_RECORDS);
        // Each score is read big-endian, so 0,1,17,112 gives 65536 + 4352 + 112 = 70000.
        assertArrayEquals(new int[] {300, 70000, 16777416}, game.highScores);
        press(KEY_BACK, this::onMenu);
    }

    @Test
    public void helpPagesWrapBothWaysAndBackShowsMenu() {
        press(KEY_UP, () -> game.menuIndex == 4);
        press(KEY_UP, () -> game.menuIndex == 3);
        press(KEY_OK, () -> shows(DanceCanvas.HelpCanvas.class));
        DanceCanvas.HelpCanvas help = (DanceCanvas.HelpCanvas) current();
        // On the help screen, OK and DOWN go one page forward and UP goes one page back. There are
        // six pages, so UP from 0 wraps to 5 and OK from 5 wraps to 0.
        press(KEY_OK, () -> help.page == 1);
        press(KEY_DOWN, () -> help.page == 2);
        press(KEY_UP, () -> help.page == 1);
        press(KEY_UP, () -> help.page == 0);
        press(KEY_UP, () -> help.page == 5);
        press(KEY_OK, () -> help.page == 0);
        press(KEY_BACK, this::onMenu);
    }

    @Test
    public void aboutOpensFromMenuAndBackShowsMenu() {
        press(KEY_UP, () -> game.menuIndex == 4);
        press(KEY_OK, () -> shows(DanceCanvas.AboutCanvas.class));
        press(KEY_BACK, this::onMenu);
    }
}
