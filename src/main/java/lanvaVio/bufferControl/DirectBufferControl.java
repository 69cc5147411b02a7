package lanvaVio.bufferControl;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import com.sun.management.HotSpotDiagnosticMXBean;

import sun.misc.Unsafe;

/**
 * Allocates direct buffers, counting their memory against the JVM's direct memory limit, and
 * frees them at once instead of at some later garbage collection.
 */
public class DirectBufferControl {

	private static final long maxMemory = findMaxMemory();
	private static final Unsafe unsafe = findUnsafe();
	private static long usedMemory = 0;

	public static synchronized ByteBuffer allocateDirect(int size) {
		if (usedMemory + size > maxMemory)
			throw new OutOfMemoryError("Direct buffer of " + size + " bytes would pass the limit: "
									+ usedMemory + " of " + maxMemory + " bytes used");
		ByteBuffer buf = ByteBuffer.allocateDirect(size);
		usedMemory += buf.capacity();
		return buf;
	}

	public static void freeBuffer(ByteBuffer buf) {
		unsafe.invokeCleaner(buf);
		synchronized (DirectBufferControl.class) {
			usedMemory -= buf.capacity();
		}
	}

	public static synchronized long getUsedMemory() {
		return usedMemory;
	}

	public static long getMaxMemory() {
		return maxMemory;
	}

	// -XX:MaxDirectMemorySize when given (0 when not), else the JVM's default, the maximum heap size
	private static long findMaxMemory() {
		String max = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class)
									.getVMOption("MaxDirectMemorySize").getValue();
		long bytes = Long.parseLong(max);
		return bytes > 0 ? bytes : Runtime.getRuntime().maxMemory();
	}

	private static Unsafe findUnsafe() {
		try {
			Field f = Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			return (Unsafe) f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("sun.misc.Unsafe is not available", e);
		}
	}
}
