/*
 * Runs QHullDelaunay on a unit square plus its centre and checks the triangles, and checks that
 * collinear points make it throw.
 */
package syroLin;

import java.io.IOException;
import java.io.PrintWriter;

import binaryMatrixFile.BinaryMatrixFile;

import junit.framework.TestCase;

public class QHullDelaunayTest extends TestCase {

	// the program's own files: /tmp/points.txt in, /tmp/idxs2.bin out
	public void testMainSquareAndCentre() throws IOException {
		try (PrintWriter out = new PrintWriter("/tmp/points.txt")) {
			out.println("0 0\n1 0\n1 1\n0 1\n0.5 0.5");
		}
		QHullDelaunay.main(new String[0]);
		double[][] idx = BinaryMatrixFile.mustLoad("/tmp/idxs2.bin", false);
		// The centre, index 4, lies inside the square, so the triangulation is four triangles that
		// all use it.
		assertEquals(4, idx.length);
		for (double[] triangle : idx) {
			assertEquals(3, triangle.length);
			boolean centre = false;
			for (double v : triangle)
				centre |= v == 4;
			assertTrue(centre);
		}
	}

	public void testPointsOnLineThrow() {
		try {
			// Points on one line have no two-dimensional triangulation.
			QHullDelaunay.qHullTriangulate(new double[][] {{0, 0}, {1, 1}, {2, 2}, {3, 3}}, false);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("exit code"));
		}
	}
}
