/*
 * Checks that allocateDirect counts bytes against the limit, that freeBuffer returns them at once,
 * and that going past the limit throws OutOfMemoryError.
 */
package lanvaVio.bufferControl;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

// surefire starts the JVM with -XX:MaxDirectMemorySize=64m
public class DirectBufferControlTest extends TestCase {

    public void testAllocateAndFree() {
        // The count is static and shared by the whole JVM, so the test compares against the value
        // from before.
        long before = DirectBufferControl.getUsedMemory();
        ByteBuffer buf = DirectBufferControl.allocateDirect(1000000);
        assertTrue(buf.isDirect());
        assertEquals(1000000, buf.capacity());
        assertEquals(before + 1000000, DirectBufferControl.getUsedMemory());
        DirectBufferControl.freeBuffer(buf);
        assertEquals(before, DirectBufferControl.getUsedMemory());
    }

    public void testOutOfMemoryPastLimit() {
        // 64 << 20 is 67108864 bytes, the 64m flag.
        assertEquals(64L << 20, DirectBufferControl.getMaxMemory());
        List<ByteBuffer> held = new ArrayList<ByteBuffer>();
        try {
            // Six buffers make 60000000 bytes, and a seventh would reach 70000000, above 67108864,
            // so it throws with six held.
            for (int i = 0; i < 7; i++)
                held.add(DirectBufferControl.allocateDirect(10000000));
            fail("70 MB allocated under a 64 MB limit");
        } catch (OutOfMemoryError err) {
            assertEquals(6, held.size());
        }
        for (ByteBuffer buf : held)
            DirectBufferControl.freeBuffer(buf);
        // freed at once, so the whole limit is there again
        held.add(DirectBufferControl.allocateDirect(60000000));
        // Index 6 is the 60000000-byte buffer, freed so the count drops back.
        DirectBufferControl.freeBuffer(held.get(6));
    }
}
