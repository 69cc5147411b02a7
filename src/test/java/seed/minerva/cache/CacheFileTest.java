/*
 * Checks that a new CacheFile on the same path reads back earlier entries. A cut-off last entry
 * must be dropped while earlier ones stay, and entries written after that drop must be read back.
 */
package seed.minerva.cache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import junit.framework.TestCase;

public class CacheFileTest extends TestCase {

    private File file;

    protected void setUp() throws IOException {
        file = File.createTempFile("cache", ".bin");
        // createTempFile reserves a unique name, and deleting the file leaves the path empty for
        // CacheFile to create.
        file.delete();
    }

    protected void tearDown() {
        file.delete();
    }

    public void testPutThenReadInNewCache() {
        CacheFile cache = new CacheFile(file.getPath());
        cache.put(new Cache.Key("sum", new double[] {1, 2}), 3.0);
        cache.put(new Cache.Key("name", 7), "seven");

        CacheFile again = new CacheFile(file.getPath(), true);
        // Keys compare arrays by content, so a fresh {1, 2} array finds the stored entry.
        assertEquals(3.0, again.get(new Cache.Key("sum", new double[] {1, 2})));
        assertEquals("seven", again.get(new Cache.Key("name", 7)));
        assertNull(again.get(new Cache.Key("name", 8)));
    }

    public void testTruncatedFileDropped() throws IOException {
        CacheFile cache = new CacheFile(file.getPath());
        cache.put(new Cache.Key("a"), "first");
        cache.put(new Cache.Key("b"), "second");
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Removing the last 5 bytes leaves the entry for "b" incomplete.
            raf.setLength(raf.length() - 5);
        }

        CacheFile again = new CacheFile(file.getPath());
        assertNull(again.get(new Cache.Key("b")));
        assertEquals("first", again.get(new Cache.Key("a")));
        // Rereading must find both "a" and "c", so the file stays usable for new entries after the
        // cut-off one is dropped.
        again.put(new Cache.Key("c"), "third");
        CacheFile reread = new CacheFile(file.getPath(), true);
        assertEquals("first", reread.get(new Cache.Key("a")));
        assertEquals("third", reread.get(new Cache.Key("c")));
    }
}
