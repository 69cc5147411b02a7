package seed.minerva.cache;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A cache which stores its data in memory.
 */
public class Cache implements Serializable {

    private static final long serialVersionUID = 1L;

    protected Map<Key, Object> map = new HashMap<Key, Object>();

    public Cache() {
    }

    public void put(Key key, Object value) {
        map.put(key, value);
    }

    /**
     * @return The value stored under key, or null.
     */
    public Object get(Key key) {
        return map.get(key);
    }

    public void clear() {
        map.clear();
    }

    /**
     * A key made of parts; two keys are equal when their parts are, arrays compared by content.
     */
    public static class Key implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Object[] parts;

        public Key(Object... parts) {
            this.parts = parts;
        }

        public boolean equals(Object other) {
            return other instanceof Key && Arrays.deepEquals(parts, ((Key) other).parts);
        }

        public int hashCode() {
            return Arrays.deepHashCode(parts);
        }
    }
}
