/*
 * Checks how ChartLoader turns a byte stream into notes, each an int triple of x position,
 * starting height and type. The load helper builds the stream, lets the loader parse it, and the
 * tests read back the resulting notes array and noteCount. The last test runs the same checks on
 * the chart that loadDefault ships.
 */
package lorvario;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class ChartLoaderTest {

    /**
     * Builds the stream as byte 0 left at zero, byte 1 holding the note count and one byte per
     * note after that. A note value above 127 is stored as its low eight bits.
     */
    static ChartLoader load(byte diff, int... notes) {
        byte[] data = new byte[notes.length + 2];
        data[1] = (byte) notes.length;
        for (int i = 0; i < notes.length; i++) {
            data[i + 2] = (byte) notes[i];
        }
        ChartLoader chart = new ChartLoader();
        chart.loadFromStream(new ByteArrayInputStream(data), diff);
        return chart;
    }

    @Test
    public void lowNibbleGivesLaneAndHighNibbleGivesType() {
        ChartLoader chart = load(DanceCanvas.LEVEL_EASY, 0x01, 0x12, 0x24, 0x48, 0x43, 0x31);
        assertEquals(6, chart.noteCount);
        int[][] laneAndType = new int[6][];
        for (int i = 0; i < 6; i++) {
            laneAndType[i] = new int[] {chart.notes[i][0], chart.notes[i][2]};
        }
        // 0x43 is no one-hot lane, so x stays 0; high nibble 3 is no type, so the type stays 0.
        assertArrayEquals(new int[][] {{24, 0}, {71, 1}, {118, 2}, {165, 3}, {0, 3}, {24, 0}}, laneAndType);
    }

    @Test
    public void startingHeightsFollowTheDifficulty() {
        // Each later note starts one step higher than the one before it, so note index 2 sits two
        // steps above the first. On easy that gives -43 - 91*2 = -225.
        assertEquals(-43 - 91 * 2, load(DanceCanvas.LEVEL_EASY, 1, 1, 1).notes[2][1]);
        assertEquals(-49 - 90 * 2, load(DanceCanvas.LEVEL_NORMAL, 1, 1, 1).notes[2][1]);
        assertEquals(-43 - 84 * 2, load(DanceCanvas.LEVEL_HARD, 1, 1, 1).notes[2][1]);
    }

    @Test
    public void shippedChartIsLongEnoughAndHitsEachLaneWithItsOwnKey() {
        ChartLoader chart = new ChartLoader();
        chart.loadDefault(DanceCanvas.LEVEL_HARD);
        assertTrue(chart.noteCount >= 200);
        for (int[] note : chart.notes) {
            // Lane x values run 24, 71, 118 and 165, which is 24 + 47 per lane, so this checks
            // that every note's type matches its lane.
            assertEquals(24 + 47 * note[2], note[0]);
        }
    }
}
