/*
 * Lists the file entries of a zip archive and reads one entry's bytes, stored or deflated, through
 * the archive's ArchiveIndex. Both public paths load the index for the archive. readEntry then
 * takes the entry's method, sizes and header offset from the index's four ints per entry, checks
 * the local header and skips to the data. Deflated data is read through inflate, which watches
 * CancelFlag.cancelled and updates PageRenderer.progress as it goes. Each entry read is put in
 * CacheRegistry under its path's cache key before it is returned.
 */
package unnamed;

import app.zip.ZipInflater;
import java.util.Vector;

/**
 * Lists and reads the entries of zip archives on the phone's storage.
 */
public class ZipFiles {

    public static boolean isZipFile(String path) {
        // The test is case-insensitive, so "Book.ZIP" counts as a zip.
        return path.toLowerCase().endsWith(".zip");
    }

    /**
     * listEntries gives the names of the archive's file entries.
     *
     * @return the names, or null when the archive cannot be read
     */
    public static String[] listEntries(String path) {
        ArchiveIndex index = ArchiveIndex.load(path);
        if (index == null) {
            return null;
        }
        Vector files = new Vector();
        for (int i = 0; i < index.names.length; i++) {
            // Names ending in "/" are directory entries, so "dir/" is dropped while
            // "dir/stored.txt" is kept, in archive order.
            if (!index.names[i].endsWith("/")) {
                files.addElement(index.names[i]);
            }
        }
        String[] names = new String[files.size()];
        files.copyInto(names);
        return names;
    }

    /**
     * readEntry reads the entry named by "zipfile:ARCHIVE,ENTRY", stored or deflated, and caches
     * its bytes under its cache key. A load that is cancelled stops it.
     */
    static byte[] readEntry(String path) throws Exception {
        int comma = path.indexOf(',');
        // The 8 characters skipped are the "zipfile:" prefix. The archive path runs to the first
        // comma, and the entry name is everything after it, so an entry name may itself contain
        // commas.
        String archive = path.substring(8, comma);
        ArchiveIndex index = ArchiveIndex.load(archive);
        // An archive that cannot be indexed and a name that is not found both end in the same "no
        // entry" exception.
        int entry = (index == null) ? -1 : index.find(path.substring(comma + 1));
        if (entry < 0) {
            throw new Exception("no entry " + path);
        }
        // The index keeps four ints per entry, so entry 3's fields start at 12, and the constants
        // pick one of the four.
        int method = index.fields.getInt(entry * 4 + ArchiveIndex.METHOD);
        int compressedSize = index.fields.getInt(entry * 4 + ArchiveIndex.COMPRESSED_SIZE);
        int size = index.fields.getInt(entry * 4 + ArchiveIndex.SIZE);
        int offset = index.fields.getInt(entry * 4 + ArchiveIndex.OFFSET);
        ResourceStream in = ResourceOpener.open(archive);
        try {
            byte[] header = ArchiveIndex.readAt(in, offset, 30);
            // 0x04034b50 is the zip local file header signature, read little-endian from the first
            // 4 of the header's 30 fixed bytes.
            if (ArchiveIndex.littleEndian(header, 0, 4) != 0x04034b50) {
                throw new Exception("bad entry " + path);
            }
            // The data starts after the 30 fixed bytes, the file name (length at byte 26) and the
            // extra field (length at byte 28). Both lengths come from this local header because
            // they can differ from the central directory's.
            in.seek(offset + 30 + ArchiveIndex.littleEndian(header, 26, 2)
                    + ArchiveIndex.littleEndian(header, 28, 2));
            byte[] data;
            // Method 0 (stored) copies size bytes as they are, method 8 is deflate, and any other
            // method is refused.
            if (method == 0) {
                data = ArchiveIndex.readAt(in, in.getPosition(), size);
            } else if (method == 8) {
                data = new byte[size];
                inflate(in, compressedSize, data);
            } else {
                throw new Exception("unknown method " + method);
            }
            CacheRegistry.put(ResourceStream.cacheKey(path), data);
            return data;
        } finally {
            // Closing in finally releases the archive stream on a bad header, an unknown method or
            // a cancel as well.
            in.closeStream();
        }
    }

    /**
     * inflate reads a raw deflate stream of compressedSize bytes until data is full.
     */
    private static void inflate(ResourceStream in, int compressedSize, byte[] data)
            throws Exception {
        // The true argument selects a raw deflate stream, the kind zip entries hold, with no zlib
        // header.
        ZipInflater inflater = new ZipInflater(true);
        byte[] chunk = new byte[4096];
        int done = 0;
        try {
            while (done < data.length && !inflater.isFinished()) {
                if (CancelFlag.cancelled) {
                    throw new Exception("cancelled");
                }
                if (inflater.needsInput()) {
                    // Input is capped at the compressed bytes still left, so bytes after the entry
                    // are never fed in. Once the remaining count reaches 0 the read asks for 0
                    // bytes and the loop breaks.
                    int n = in.read(chunk, 0, Math.min(chunk.length, compressedSize));
                    if (n <= 0) {
                        break;
                    }
                    compressedSize -= n;
                    inflater.setInput(chunk, 0, n);
                }
                done += inflater.inflate(data, done, data.length - done);
                // The product is taken as a long so that done * 100 cannot overflow int on large
                // entries; 15000 of 30000 gives 50.
                PageRenderer.progress = (int) ((long) done * 100 / data.length);
            }
        } finally {
            inflater.end();
        }
        // A stream that ends or runs out of input before data is full is reported, not returned
        // part filled.
        if (done < data.length) {
            throw new Exception("short entry");
        }
    }
}
