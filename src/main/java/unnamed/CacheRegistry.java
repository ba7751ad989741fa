package unnamed;

import java.util.Hashtable;

/**
 * The memory cache: maps a cache key to the bytes of a resource or to an archive's index.
 */
public class CacheRegistry {

    private static Hashtable entries = new Hashtable();

    public static Object get(String key) {
        return entries.get(key);
    }

    public static void put(String key, Object value) {
        entries.put(key, value);
    }

    /**
     * evict drops the key from the cache.
     *
     * @param key key to drop
     * @param collect true to collect garbage afterward
     */
    public static void evict(String key, boolean collect) {
        entries.remove(key);
        if (collect) {
            ResourceUtil.collectGarbage();
        }
    }
}
