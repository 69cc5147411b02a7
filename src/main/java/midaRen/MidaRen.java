/*
 * Converts between nested and flat double arrays, widens int matrices to double, prints matrices
 * to standard output and creates the parent folders of a file path.
 */
package midaRen;

import java.io.File;
import java.util.Arrays;

/**
 * Small array and file helpers.
 */
public class MidaRen {

    // row after row
    public static double[] flatten (double[][] m) {
        // The first pass sums the row lengths so ragged rows fit; rows of length 2 and 3 give 5.
        int n = 0;
        for (double[] row : m) {
            n += row.length;
        }
        final double[] v = new double[n];
        int k = 0;
        for (double[] row : m) {
            System.arraycopy (row, 0, v, k, row.length);
            k += row.length;
        }
        return v;
    }

    public static double[][] unflatten (double[] v, int rows, int cols) {
        final double[][] m = new double[rows][cols];
        for (int i = 0; i < rows; i++) {
            // Row i starts at i*cols in v, so with cols 3 row 2 starts at 6; v needs at least
            // rows*cols values.
            System.arraycopy (v, i*cols, m[i], 0, cols);
        }
        return m;
    }

    public static double[][] intToDouble (int[][] m) {
        final double[][] d = new double[m.length][];
        for (int i = 0; i < m.length; i++) {
            d[i] = new double[m[i].length];
            for (int j = 0; j < m[i].length; j++) {
                d[i][j] = m[i][j];
            }
        }
        return d;
    }

    public static void dumpArray (double[][] m) {
        for (double[] row : m) {
            System.out.println (Arrays.toString (row));
        }
    }

    // creates the missing parent folders of fileName
    public static void makePath (String fileName) {
        // Making the path absolute first gives even a bare name like "m.bin" a parent, the working
        // folder.
        final File parent = new File (fileName).getAbsoluteFile ().getParentFile ();
        if (parent != null) {
            parent.mkdirs ();
        }
    }
}
