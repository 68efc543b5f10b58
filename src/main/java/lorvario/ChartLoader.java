package lorvario;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * This class is essentially a wrapper for an array. Simplifies
 * the process of loading a chart from an InputStream
 *
 */
public class ChartLoader {

    /**
     * Each row holds x, starting y and note type.
     */
    int[][] notes;
    int noteCount;

    void loadDefault(byte difficulty) {
        loadFromResource("/d1.dat", difficulty);
    }

    void loadFromResource(String resourcePath, byte difficulty) {
        try {
            InputStream is = this.getClass().getResourceAsStream(resourcePath);

            loadFromStream(is, difficulty);
            // All exceptions are swallowed, so notes may be null or left from an earlier load.
            is.close();
        } catch (Exception e) {
        }
    }

    /**
     * Format: a big-endian short count, then one byte per note.
     */
    void loadFromStream(InputStream is, byte difficulty) {
        // Lanes are 47 px apart from x = 24: 24, 71, 118 and 165.
        int offsetY = 13;
        int offsetX = 11;

        DataInputStream dis = new DataInputStream(is);
        try {
            noteCount = dis.readShort();

            notes = new int[noteCount][3];

            for (int i = 0; i < noteCount; i++) {
                // At end of stream read() gives -1, which matches no lane or type case.
                byte thisByte = (byte) dis.read();

                // low nibble selects the lane
                byte lowNibble = (byte) (thisByte & 0x0F);

                // Only one-hot values select a lane; any other value leaves x at 0.
                switch (lowNibble) {
                    case 0x01:
                        notes[i][0] = offsetX + offsetY;
                        break;

                    case 0x02:
                        notes[i][0] = offsetX + 47 + offsetY;
                        break;
                    case 0x04:
                        notes[i][0] = offsetX + 47 * 2 + offsetY;
                        break;

                    case 0x08:
                        notes[i][0] = offsetX + 47 * 3 + offsetY;
                        break;

                }
                // starting y of each note depends on the difficulty
                switch (difficulty) {
                    // Spacing depends on difficulty. For example, with difficulty 1, note 2 starts
                    // at -43 - 182 = -225. Any other difficulty leaves y at 0.
                    case 0x01:
                        notes[i][1] = -43 - 91 * i;
                        break;
                    case 0x02:
                        notes[i][1] = -49 - 90 * i;
                        break;
                    case 0x03:
                        notes[i][1] = -43 - 84 * i;
                        break;
                }

                // high nibble selects the note type
                byte highNibble = (byte) ((thisByte >> 4) & 0x0F);

                // Value 4 maps to type 3; unlisted values leave the type at 0.
                switch (highNibble) {
                    case 0x00:
                        notes[i][2] = 0;
                        break;
                    case 0x01:
                        notes[i][2] = 1;
                        break;
                    case 0x02:
                        notes[i][2] = 2;
                        break;
                    case 0x04:
                        notes[i][2] = 3;
                        break;
                    default:
                }
            }
            dis.close();
        } catch (Exception e) {
        }
    }
}
