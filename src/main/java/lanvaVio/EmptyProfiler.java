package lanvaVio;

/**
 * Every method does nothing and returns an empty string or zero, so this can stand in wherever a
 * Profiler is expected.
 */
public class EmptyProfiler {
    public void reset () {}
    
    // place a timer mark with a description; starts at zero
    public void mark (String markDescription) {}
    
    // moves to the next set of timer measurements. Skips marks.
    public void nextSet (int skipMarks) {}
    
    // moves to the next set of timer measurements.
    public void nextSet () {}
    
    // dump the average time
    public void dump () {}
    
    public String toSI (double val) { return ""; }
    
    public void toDisk (String fileName) {}
    
    public int getSetsUsed () { return 0; }
}
