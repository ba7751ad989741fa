package unnamed;

import app.zip.buffer.PagedIntStore;

/**
 * The parsed central directory of a zip archive, held in CacheRegistry under indexPath so a
 * second look does not parse it again.
 */
public class ArchiveIndex {

    static final int METHOD = 0, COMPRESSED_SIZE = 1, SIZE = 2, OFFSET = 3;

    String[] names;
    /**
     * Four ints an entry: method, compressed size, size and local header offset.
     */
    PagedIntStore fields;

    public static String indexPath(String path) {
        return "index:" + ResourceStream.cacheKey(path);
    }

    public static boolean exists(String path) {
        return CacheRegistry.get(indexPath(path)) != null;
    }

    /**
     * load gives the index of the archive at path, parsing its central directory the first time.
     *
     * @return the index, or null when the archive cannot be read
     */
    public static ArchiveIndex load(String path) {
        Object cached = CacheRegistry.get(indexPath(path));
        if (cached != null) {
            return (ArchiveIndex) cached;
        }
        ResourceStream in = null;
        try {
            in = ResourceOpener.open(path);
            // The end record is 22 bytes plus a comment of up to 65535.
            int tail = Math.min(in.length, 22 + 0xffff);
            byte[] buf = readAt(in, in.length - tail, tail);
            int end = tail - 22;
            while (end >= 0 && littleEndian(buf, end, 4) != 0x06054b50) {
                end--;
            }
            if (end < 0) {
                return null;
            }
            int count = littleEndian(buf, end + 10, 2);
            byte[] dir = readAt(in, littleEndian(buf, end + 16, 4), littleEndian(buf, end + 12, 4));
            ArchiveIndex index = new ArchiveIndex();
            index.names = new String[count];
            index.fields = new PagedIntStore(count * 4);
            int[] record = new int[4];
            int p = 0;
            for (int i = 0; i < count; i++) {
                if (littleEndian(dir, p, 4) != 0x02014b50) {
                    return null;
                }
                int nameLength = littleEndian(dir, p + 28, 2);
                record[METHOD] = littleEndian(dir, p + 10, 2);
                record[COMPRESSED_SIZE] = littleEndian(dir, p + 20, 4);
                record[SIZE] = littleEndian(dir, p + 24, 4);
                record[OFFSET] = littleEndian(dir, p + 42, 4);
                PagedIntStore.copyInts(record, 0, index.fields, i * 4, 4);
                index.names[i] = ResourceUtil.fromBytes(dir, p + 46, nameLength);
                p += 46 + nameLength + littleEndian(dir, p + 30, 2) + littleEndian(dir, p + 32, 2);
            }
            CacheRegistry.put(indexPath(path), index);
            return index;
        } catch (Exception ex) {
            return null;
        } finally {
            if (in != null) {
                in.closeStream();
            }
        }
    }

    /**
     * readAt reads count bytes from position; a short read means a damaged archive.
     */
    static byte[] readAt(ResourceStream in, int position, int count) throws Exception {
        byte[] buf = new byte[count];
        in.seek(position);
        if (position < 0 || in.read(buf, 0, count) != count) {
            throw new Exception("short read");
        }
        return buf;
    }

    static int littleEndian(byte[] buf, int off, int count) {
        int value = 0;
        for (int i = count - 1; i >= 0; i--) {
            value = (value << 8) | (buf[off + i] & 0xff);
        }
        return value;
    }

    int find(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
