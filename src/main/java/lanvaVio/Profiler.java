/*
 * Records System.nanoTime marks in repeated sets, such as loop iterations, and reports the mean
 * and spread of each interval between consecutive marks. Set 0 fixes the number and names of
 * marks, and every later set must match it. Call mark for each point in order, then nextSet to
 * close the set. dump or toDisk then report the completed sets.
 */
package lanvaVio;

import binaryMatrixFile.AsciiMatrixFile;

public class Profiler extends EmptyProfiler {
    private int timeMax;
    private int setMax;
    private int timeNo;
    private int setNo;
    private int timesUsed;

    // Global profiler for code that can't have a profiler passed in
    public static EmptyProfiler global = new EmptyProfiler();
    
    /**
     * t[set][mark] raw nanosecond stamps. The constructor adds one to each limit, so up to
     * setMax+1 sets and timeMax+1 marks fit.
     */
    private long t[][];
    String names[];         // the list of point names from set 0
    String setNames[];      // point names for current set
    
    public Profiler (int setMax, int timeMax) {
        this.setMax  = setMax+1;
        this.timeMax = timeMax+1;
        reset ();
    }  

    
    public final void reset () {
        t = new long[setMax][timeMax];
        setNames = new String[timeMax];      
        timesUsed = 0;
        setNo = 0;
        timeNo = 0;
    }
    
    // place a timer mark with a description; starts at zero
    public final void mark (String markDescription) {
        // More marks in one set than timeMax+1 overrun the array and throw.
        t[setNo][timeNo] = System.nanoTime ();
        setNames[timeNo] = markDescription;
        timeNo++;
    }
    
    // moves to the next set of timer measurements. Skips marks.
    public final void nextSet (int skipMarks) {
        timeNo += skipMarks;
        nextSet ();
    }
    
    // moves to the next set of timer measurements.
    public final void nextSet () {
        // Later sets are checked against set 0's mark count and names. Set 0 instead copies its
        // names, because setNames is overwritten by every set.
        if (setNo != 0) {
            if (timeNo != timesUsed) {
                throw new RuntimeException ("Set 0 had "+timesUsed+ " time points whereas set" 
                                            +setNo+" has "+timeNo);
            }
            // names must be the same from set to set.
            for (int j = 0; j < timesUsed; j++) {
                if (setNames[j].compareTo(names[j]) != 0) {
                    throw new RuntimeException ("Name given for point "+j+" of set "+setNo+" is '"+
                                                setNames[j]+"', but the same point for set 0 was '"+
                                                names[j]+"'.");
                }
            }
        } else {
            // set 0's names become "the" names
            names = setNames.clone();
            timesUsed = timeNo;
        }
        timeNo = 0;
        setNo++;
        // Once the set capacity is full, results so far are printed and all data is discarded.
        if (setNo >= setMax) {
            System.err.println ("WARNING: Profiler overran the number of sets you allowed for and reset.");
            dump ();
            reset ();
        }
    }
    
    // dump the average time
    public final void dump () {
        // Averages each interval over the completed sets and takes the population standard
        // deviation. Example: intervals of 100 ns and 200 ns give 150 ns +/- 50 ns.
        double[] tAvg = new double[timesUsed];
        double[] tStdDev = new double[timesUsed];
        for (int i = 0; i < setNo; i++) {
            for (int j = 0; j <timesUsed-1; j++) {
                tAvg[j] += (double) (t[i][j+1]-t[i][j])/setNo;
            }
        }
        for (int i = 0; i < setNo; i++) {
            for (int j = 0; j <timesUsed-1; j++) {
                double d = (t[i][j+1]-t[i][j]-tAvg[j]);
                tStdDev[j] += d*d;
            }
        }
        for (int j = 0; j <timesUsed-1; j++) {
            tStdDev[j] = Math.sqrt(tStdDev[j]/setNo);
        }
   
        System.out.println ("Timings (over "+setNo+" sets):");
        for (int j = 0; j <timesUsed-1; j++) {
            System.out.println ("   '"+names[j]+"' - '"+names[j+1]+"': "+toSI(tAvg[j]*1e-9)+
                                "s +/- "+toSI(tStdDev[j]*1e-9)+"s");
        }
    }
    
    // e.g.  toSI (0.0000001)  -> "100 n"
    public final String toSI (double val) {
        // Thresholds are twice each unit, so 1.5 s is shown as about 1500 m.
        if (val > 2e6)   return (val/1e6)  +" M";
        if (val > 2e3)   return (val/1e3)  +" k";
        if (val > 2)     return (val/1e0)  +" ";
        if (val > 2e-3)  return (val/1e-3) +" m";
        if (val > 2e-6)  return (val/1e-6) +" u";
        if (val > 2e-9)  return (val/1e-9) +" n";
        else             return (val/1e-12)+" p";
    }
    
    public final void toDisk (String fileName) {
        String titles = "// ";
        for (int j = 0; j <timesUsed; j++) {
            titles += names[j]+"\t";
        }
        // One row per completed set; the last column stays 0, since timesUsed marks give only
        // timesUsed-1 intervals.
        double[][] tdiff = new double[setNo][timesUsed];        
        for (int i = 0; i < setNo; i++) {
            for (int j = 0; j <timesUsed-1; j++) {
                tdiff[i][j] = t[i][j+1] - t[i][j];
            }
        }
        AsciiMatrixFile.mustWrite (fileName, tdiff, titles, false);
    }
    
    
    /**
     * Counts completed sets, that is, nextSet calls since the last reset.
     */
    public final int getSetsUsed () {
        return setNo;
    }
    
}
