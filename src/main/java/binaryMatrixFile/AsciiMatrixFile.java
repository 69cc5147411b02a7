/*
 * Reads and writes a matrix of doubles as text, with BinaryMatrixFile.transpose swapping rows and
 * columns when asked. Loading turns each kept line into its own row, so rows can differ in length.
 * Writing puts an optional title line first, then one tab-separated row per line. Any failure
 * comes back as a RuntimeException that names the file.
 */
package binaryMatrixFile;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * A matrix of doubles in a text file, one row a line, values separated by white space. Lines
 * starting with "//" (titles) and blank lines are skipped on loading.
 */
public class AsciiMatrixFile {

    public static double[][] mustLoad (String fileName, boolean transpose) {
        final List<double[]> rows = new ArrayList<double[]> ();
        try {
            for (String line : Files.readAllLines (Paths.get (fileName))) {
                line = line.trim ();
                if (line.isEmpty () || line.startsWith ("//")) {
                    continue;
                }
                // The line was trimmed first, so the split never yields an empty leading part; "1
                // 2\t3" gives three values.
                final String[] parts = line.split ("\\s+");
                final double[] row = new double[parts.length];
                for (int j = 0; j < parts.length; j++) {
                    row[j] = Double.parseDouble (parts[j]);
                }
                rows.add (row);
            }
        } catch (IOException | NumberFormatException e) {
            // A missing file and a bad number both surface as this one exception, with the cause
            // kept.
            throw new RuntimeException ("Unable to load matrix file '" + fileName + "'", e);
        }
        final double[][] data = rows.toArray (new double[0][]);
        return transpose ? BinaryMatrixFile.transpose (data) : data;
    }

    public static void mustWrite (String fileName, double[][] data, String titles, boolean transpose) {
        if (transpose) {
            data = BinaryMatrixFile.transpose (data);
        }
        try (PrintWriter out = new PrintWriter (fileName)) {
            // The titles are written as given, and mustLoad skips them only if they start with
            // "//".
            if (titles != null) {
                out.println (titles);
            }
            for (double[] row : data) {
                final StringBuilder line = new StringBuilder ();
                for (int j = 0; j < row.length; j++) {
                    // Double.toString output parses back to the same double, so writing and then
                    // loading gives the exact values.
                    line.append (j == 0 ? "" : "\t").append (row[j]);
                }
                out.println (line);
            }
            // PrintWriter swallows write errors, so checkError is the only way a failed write is
            // seen here.
            if (out.checkError ()) {
                throw new IOException ("write failed");
            }
        } catch (IOException e) {
            throw new RuntimeException ("Unable to write matrix file '" + fileName + "'", e);
        }
    }
}
