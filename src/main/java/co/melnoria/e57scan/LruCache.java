/*
 * LinkedHashMap of decoded tile planes keyed by tile index, used as TileReader's bounded cache.
 */
package co.melnoria.e57scan;

import java.util.LinkedHashMap;
import java.util.Map;

final class LruCache extends LinkedHashMap<Integer, int[][]> {
    private TileReader owner;

    LruCache(TileReader reader, int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
        owner = reader;
    }

    /**
     * LinkedHashMap calls this after each put. With accessOrder true the eldest entry is the least
     * recently used one, so beyond 64 entries the least recently read tile is dropped.
     */
    @Override
    protected final boolean removeEldestEntry(Map.Entry<Integer, int[][]> eldest) {
        return size() > 64;
    }
}
