/*
 * Plays rounds on the emulated phone and checks scoring, misses, the end of a round, saving and
 * unlocking, and music handling. The tests reach into the game's fields to force a situation: they
 * freeze notes, set counters or move the start time back. Then they wait for the game's own loop
 * to react. Sound is turned off unless the test is about music, so no Player is made.
 */
package lorvario;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

public class RoundTest extends PhoneTest {

    /** The key that hits each note type: LEFT, DOWN, UP, RIGHT. */
    static final int[] KEY_OF_TYPE = {KEY_LEFT, KEY_DOWN, KEY_UP, KEY_RIGHT};

    /**
     * LEFT from level 1 wraps to the highest unlocked level, and unlockedLevel has just been set
     * to the target. So one press reaches levels 2 and 3.
     */
    void startRound(byte level) {
        game.soundOn = 0;
        game.unlockedLevel = level;
        press(KEY_OK, () -> game.screen == DanceCanvas.SCREEN_LEVEL);
        if (level != 1) {
            press(KEY_LEFT, () -> game.level == level);
        }
        press(KEY_OK, () -> game.screen == DanceCanvas.SCREEN_GAME);
    }

    /** The round ends on its own when the next note falls past the window with one dot left. */
    void endOnLastDot(int good, int missed) {
        // The note that falls past adds one more miss. So 8 good plus 1 missed gives eight good in
        // ten, and 7 plus 2 gives seven in ten.
        game.goodCount = good;
        game.missCount = missed;
        game.lives = 1;
        game.maxLives = 0;
        waitFor(() -> game.screen == DanceCanvas.SCREEN_RESULT);
    }

    @Test
    public void keyOfTheNoteTypeScoresInTheWindowAndAMissDropsADot() {
        startRound(DanceCanvas.LEVEL_EASY);
        int[] head = game.track.notes[game.activeNotes[0]];
        int start = head[1];
        // The head note is only moved by hand once the loop has started making notes fall, which
        // is seen when its height grows.
        waitFor(() -> head[1] > start);

        // Notes hold still at speed 0, so each stays in the window until its key is read.
        game.speed = 0;
        // A head note at height 124 is expected to score a perfect worth 2000. The next note at
        // 130 is expected to count as good and add 3000.
        head[1] = 124;
        press(KEY_OF_TYPE[head[2]], () -> game.perfectCount == 1);
        assertEquals(2000, game.score);

        int[] next = game.track.notes[game.activeNotes[0]];
        next[1] = 130;
        press(KEY_OF_TYPE[next[2]], () -> game.score == 2000 + 3000);
        assertEquals(1, game.goodCount);
        assertEquals(1, game.streak);

        game.speed = 7;
        // With speed back at 7 the frozen notes fall out of the window. One miss is expected to
        // lower maxLives from 5 to 4 while lives stays at 5.
        waitFor(() -> game.maxLives == 4);
        assertEquals(1, game.missCount);
        assertEquals(5, game.lives);
    }

    @Test
    public void eightInTenGoodOnEasySavesScoreAndUnlockAndOkPlaysNormal() throws Exception {
        startRound(DanceCanvas.LEVEL_EASY);
        game.unlockedLevel = 1;
        game.score = 12345;
        endOnLastDot(8, 1);
        // 12345 is 0x3039, so the first high-score slot holds 0, 0, 0x30, 0x39.
        assertArrayEquals(new byte[] {0, 0, 0x30, 0x39}, Arrays.copyOf(savedRecord(), 4));
        assertEquals(2, savedRecord()[12]);

        game.highScores[0] = 0;
        game.unlockedLevel = 1;
        DJ.instance.loadSaveData();
        assertEquals(12345, game.highScores[0]);
        assertEquals(2, game.unlockedLevel);

        // After an unlock, OK on the result screen starts the next level, normal, at speed 9.
        press(KEY_OK, () -> game.screen == DanceCanvas.SCREEN_GAME);
        assertEquals(DanceCanvas.LEVEL_NORMAL, game.level);
        assertEquals(9, game.speed);
    }

    @Test
    public void sevenInTenGoodUnlocksNothingAndBackShowsMenu() throws Exception {
        startRound(DanceCanvas.LEVEL_EASY);
        game.unlockedLevel = 1;
        endOnLastDot(7, 2);
        assertFalse(game.unlockFlag);
        assertEquals(1, savedRecord()[12]);
        press(KEY_BACK, this::onMenu);
    }

    @Test
    public void fullGaugeOnHardEndsRoundSavesScoreAndOkOpensLevelPicker() throws Exception {
        startRound(DanceCanvas.LEVEL_HARD);
        game.score = 777;
        // The test waits for three frames so the round's timer is running before its start time is
        // moved.
        waitFor(() -> game.frame >= 3);
        // Moving the start a minute back makes the time gauge fill to 64 on the next frame, which
        // ends the round.
        game.startTime = System.currentTimeMillis() - 60000;
        waitFor(() -> game.screen == DanceCanvas.SCREEN_RESULT);
        assertEquals(64, game.timeGauge);
        // Hard saves into the third slot, bytes 8 to 11, and 777 is 3*256 + 9.
        assertArrayEquals(new byte[] {0, 0, 3, 9}, Arrays.copyOfRange(savedRecord(), 8, 12));
        press(KEY_OK, () -> game.screen == DanceCanvas.SCREEN_LEVEL);
    }

    static boolean playing(Player player) {
        return player != null && player.getState() == Player.STARTED;
    }

    @Test
    public void musicPlaysWithTheRoundAndIsReleasedByBackOrOk() {
        press(KEY_OK, () -> game.screen == DanceCanvas.SCREEN_LEVEL);
        press(KEY_OK, () -> playing(game.player));
        Player first = game.player;

        // OK during a round is expected to close the current Player and start a new one.
        press(KEY_OK, () -> game.player != first && playing(game.player));
        assertEquals(Player.CLOSED, first.getState());
        Player second = game.player;

        press(KEY_BACK, () -> onMenu() && game.player == null);
        assertEquals(Player.CLOSED, second.getState());

        // With sound off, the round runs past frame 2 and is expected to make no Player at all.
        game.soundOn = 0;
        press(KEY_OK, () -> game.screen == DanceCanvas.SCREEN_LEVEL);
        press(KEY_OK, () -> game.screen == DanceCanvas.SCREEN_GAME && game.frame > 2);
        assertNull(game.player);
    }

    @Test
    public void aRoundHiddenByACallStopsItsMusicAndWaitsPausedUntilOkRestartsIt() {
        press(KEY_OK, () -> game.screen == DanceCanvas.SCREEN_LEVEL);
        press(KEY_OK, () -> playing(game.player) && game.frame >= 3);
        Display display = Display.getDisplay(DJ.instance);
        // Another screen taking the display stands in for a call. The game's loop is expected to
        // pause and release the Player.
        display.setCurrent(new Form("Incoming call"));
        waitFor(() -> game.loop.paused && game.paused);
        assertNull(game.player);

        display.setCurrent(game);
        int shown = game.frame;
        // Frames keep counting once the canvas is shown again, but the round stays paused at phase
        // 0 until OK is pressed.
        waitFor(() -> game.frame > shown + 2);
        assertTrue(game.paused);
        assertEquals(0, game.phase);
        press(KEY_OK, () -> !game.paused && playing(game.player));
    }
}
