package unnamed;

/**
 * Opens resources through the memory cache.
 */
public class ResourceOpener {

    /**
     * open returns a stream over the bytes CacheRegistry holds for the resource, or else opens
     * the resource itself.
     *
     * @param name path of the resource
     * @return a new stream at position 0
     * @throws Exception if the resource cannot be read
     */
    public static ResourceStream open(String name) throws Exception {
        String key = ResourceStream.cacheKey(name);
        Object cached = CacheRegistry.get(key);
        if (cached instanceof byte[]) {
            return new ResourceStream(key, (byte[]) cached);
        }
        return ResourceStream.open(name);
    }
}
