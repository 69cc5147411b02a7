package lanvaVio;

import binaryMatrixFile.BinaryMatrixFile;

import junit.framework.TestCase;

public class PhaseUnwrap2DTest extends TestCase {

    // surface comes back as the original plus one constant multiple of 2 pi
    public void testUnwrap () {
        final int w = 20, h = 15;
        final double[] surface = new double[w*h];
        final double[] img = new double[w*h];
        for (int k = 0; k < w*h; k++) {
            surface[k] = 0.02*(k%w)*(k%w) + 0.5*(k/w) - 4;
            img[k] = Math.atan2 (Math.sin (surface[k]), Math.cos (surface[k]));
        }
        final double[] out = PhaseUnwrap2D.unwrap (img, w, h, false, false);
        final double steps = Math.rint ((out[0] - surface[0])/(2*Math.PI));
        for (int k = 0; k < w*h; k++) {
            assertEquals (surface[k] + 2*Math.PI*steps, out[k], 1e-9);
        }
    }

    // main on the shipped periodic image: output differs from input by multiples of 2 pi and no
    // neighbours, wrap-around ones included, differ by pi or more
    public void testMain () {
        PhaseUnwrap2D.main (new String[0]);
        final double[][] in = BinaryMatrixFile.mustLoad ("csrc/phaseUnwrap2D/wrapped-test.bin", false);
        final double[][] out = BinaryMatrixFile.mustLoad ("csrc/phaseUnwrap2D/unwrapped-checkJava.bin", false);
        final int h = in.length, w = in[0].length;
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                final double steps = (out[i][j] - in[i][j])/(2*Math.PI);
                assertEquals (Math.rint (steps), steps, 1e-9);
                assertTrue (Math.abs (out[i][j] - out[i][(j+1)%w]) < Math.PI);
                assertTrue (Math.abs (out[i][j] - out[(i+1)%h][j]) < Math.PI);
            }
        }
    }
}
