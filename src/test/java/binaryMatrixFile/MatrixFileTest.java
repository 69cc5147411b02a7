/*
 * Checks that both matrix formats give back exact values, with transposing on write and on load,
 * and that a failed load names the file.
 */
package binaryMatrixFile;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import junit.framework.TestCase;

public class MatrixFileTest extends TestCase {

    public void testTransposeAndAsciiTitles () throws IOException {
        // 1/3 and pi need full precision in text, and 2e-300 sits near the small end of the double
        // range.
        final double[][] data = {{1.0/3, 2e-300, -4.5}, {7, 8, Math.PI}};
        final File bin = File.createTempFile ("matrix", ".bin");
        final File txt = File.createTempFile ("matrix", ".txt");
        // The binary file holds the transposed 3x2 matrix, while the text file keeps 2x3 under a
        // "//" title that loading skips.
        BinaryMatrixFile.mustWrite (bin.getPath (), data, true);
        AsciiMatrixFile.mustWrite (txt.getPath (), data, "// a\tb\tc", false);
        final double[][] t = BinaryMatrixFile.mustLoad (bin.getPath (), false);
        assertEquals (3, t.length);
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 3; j++) {
                assertEquals (data[i][j], t[j][i]);
            }
        }
        // Transposing on load undoes the transpose done on write.
        assertTrue (Arrays.deepEquals (data, BinaryMatrixFile.mustLoad (bin.getPath (), true)));
        assertTrue (Arrays.deepEquals (data, AsciiMatrixFile.mustLoad (txt.getPath (), false)));
        assertTrue (Arrays.deepEquals (t, AsciiMatrixFile.mustLoad (txt.getPath (), true)));
        bin.delete ();
        txt.delete ();
    }

    public void testMissingFileNamed () {
        // The parent folder does not exist, so opening fails and the file name must appear in the
        // message.
        final String name = System.getProperty ("java.io.tmpdir") + "/no-such-dir/m.bin";
        try {
            BinaryMatrixFile.mustLoad (name, false);
            fail ();
        } catch (RuntimeException e) {
            assertTrue (e.getMessage ().contains (name));
        }
    }
}
