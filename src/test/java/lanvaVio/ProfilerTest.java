/*
 * Checks Profiler over three sets of the same three marks and its text output, and that nextSet
 * rejects a set whose marks differ from the first set's in count or name.
 */
package lanvaVio;

import java.io.File;
import java.io.IOException;

import binaryMatrixFile.AsciiMatrixFile;

import junit.framework.TestCase;

public class ProfilerTest extends TestCase {

    public void testMarksToDisk () throws IOException {
        final Profiler p = new Profiler (5, 3);
        for (int set = 0; set < 3; set++) {
            p.mark ("start");
            p.mark ("middle");
            p.mark ("end");
            p.nextSet ();
        }
        assertEquals (3, p.getSetsUsed ());
        final File f = File.createTempFile ("profile", ".txt");
        p.toDisk (f.getPath ());
        final double[][] d = AsciiMatrixFile.mustLoad (f.getPath (), false);
        f.delete ();
        // One row for each of the three sets, each with three values, the first two non-negative
        // and the last exactly zero.
        assertEquals (3, d.length);
        for (double[] row : d) {
            assertEquals (3, row.length);
            assertTrue (row[0] >= 0 && row[1] >= 0);
            assertEquals (0.0, row[2]);
        }
    }

    /**
     * The first set is a, b. A later set with only a must throw, and after reset, a set of a, c
     * must throw with 'c' in the message.
     */
    public void testNextSetChecksSetZero () {
        final Profiler p = new Profiler (5, 3);
        p.mark ("a");
        p.mark ("b");
        p.nextSet ();
        p.mark ("a");
        try {
            p.nextSet ();
            fail ("another count of marks");
        } catch (RuntimeException e) {
        }
        // The test expects reset to start a fresh first set, so the a, b recorded next becomes the
        // one later sets are checked against.
        p.reset ();
        p.mark ("a");
        p.mark ("b");
        p.nextSet ();
        p.mark ("a");
        p.mark ("c");
        try {
            p.nextSet ();
            fail ("another name");
        } catch (RuntimeException e) {
            assertTrue (e.getMessage ().contains ("'c'"));
        }
    }
}
