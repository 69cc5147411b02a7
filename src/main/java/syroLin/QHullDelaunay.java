/*
 * Exposes a native Delaunay triangulation loaded from the qhulldelaunay library, with a main that
 * triangulates points from a text matrix file and writes the resulting index rows to a binary
 * file.
 */
package syroLin;

import binaryMatrixFile.AsciiMatrixFile;
import binaryMatrixFile.BinaryMatrixFile;

import midaRen.MidaRen;

public class QHullDelaunay {

	static {
		System.loadLibrary("qhulldelaunay");
	}


	public static void main(String[] args) {


		double[][] p = AsciiMatrixFile.mustLoad("/tmp/points.txt", false);

		int[][] i = QHullDelaunay.qHullTriangulate(p, true);

		System.out.println(i.length + " x " + i[0].length);

		BinaryMatrixFile.mustWrite("/tmp/idxs2.bin", MidaRen.intToDouble(i), false);

	}


	public static native int[][] qHullTriangulate(double[][] points, boolean doInputScale);

}
