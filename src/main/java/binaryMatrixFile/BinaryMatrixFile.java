package binaryMatrixFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A matrix of doubles in a binary file: the row and column counts as ints, then every value as a
 * double, row after row. The "must" methods throw a RuntimeException naming the file on failure.
 */
public class BinaryMatrixFile {

    public static double[][] mustLoad (String fileName, boolean transpose) {
        try (DataInputStream in = new DataInputStream (new BufferedInputStream (new FileInputStream (fileName)))) {
            final double[][] data = new double[in.readInt ()][in.readInt ()];
            for (double[] row : data) {
                for (int j = 0; j < row.length; j++) {
                    row[j] = in.readDouble ();
                }
            }
            return transpose ? transpose (data) : data;
        } catch (IOException e) {
            throw new RuntimeException ("Unable to load matrix file '" + fileName + "'", e);
        }
    }

    public static void mustWrite (String fileName, double[][] data, boolean transpose) {
        if (transpose) {
            data = transpose (data);
        }
        try (DataOutputStream out = new DataOutputStream (new BufferedOutputStream (new FileOutputStream (fileName)))) {
            out.writeInt (data.length);
            out.writeInt (data.length == 0 ? 0 : data[0].length);
            for (double[] row : data) {
                for (double v : row) {
                    out.writeDouble (v);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException ("Unable to write matrix file '" + fileName + "'", e);
        }
    }

    // x along row 0 after the corner cell, y down column 0, data[i][j] at (i+1, j+1)
    public static void mustWrite (String fileName, double[] x, double[] y, double[][] data, boolean transpose) {
        final double[][] grid = new double[y.length+1][x.length+1];
        System.arraycopy (x, 0, grid[0], 1, x.length);
        for (int i = 0; i < y.length; i++) {
            grid[i+1][0] = y[i];
            System.arraycopy (data[i], 0, grid[i+1], 1, x.length);
        }
        mustWrite (fileName, grid, transpose);
    }

    static double[][] transpose (double[][] data) {
        final int cols = data.length == 0 ? 0 : data[0].length;
        final double[][] t = new double[cols][data.length];
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < cols; j++) {
                t[j][i] = data[i][j];
            }
        }
        return t;
    }
}
