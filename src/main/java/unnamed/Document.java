package unnamed;

/**
 * The open document: a ResourceStream read byte by byte in either direction, which fillCache
 * moves into the memory cache.
 */
public class Document {

    public int size;
    private ResourceStream stream;
    private boolean interrupted;
    /**
     * Bytes read so far by fillCache, kept across an interruption so the next fill goes on from
     * there.
     */
    private byte[] fill;
    private int filled;

    public Document(ResourceStream stream) {
        this.stream = stream;
        size = stream.length;
    }

    public void seek(int position) {
        stream.seek(position);
    }

    public int position() {
        return stream.getPosition();
    }

    public boolean atEnd() {
        return stream.getPosition() >= size;
    }

    public int read(byte[] b, int off, int len) {
        return stream.read(b, off, len);
    }

    /**
     * readNext stores the byte at the position into b at index and moves past it.
     *
     * @return false at the end of the document
     */
    public boolean readNext(byte[] b, int index) {
        return stream.readInto(b, index);
    }

    /**
     * readPrevious stores the byte before the position into b at index and moves back to it.
     *
     * @return false at the start of the document
     */
    public boolean readPrevious(byte[] b, int index) {
        return stream.unread(b, index);
    }

    public void interrupt() {
        interrupted = true;
    }

    public void close() {
        stream.closeStream();
    }

    /**
     * fillCache reads the whole document into CacheRegistry under its cache key, setting
     * PageRenderer.progress, and reads from memory after. interrupt stops it.
     */
    public void fillCache() {
        String key = ResourceStream.cacheKey(stream.path);
        if (CacheRegistry.get(key) != null) {
            return;
        }
        interrupted = false;
        int keep = stream.getPosition();
        if (fill == null) {
            fill = new byte[size];
        }
        stream.seek(filled);
        while (filled < size && !interrupted) {
            int n = stream.read(fill, filled, Math.min(4096, size - filled));
            if (n <= 0) {
                break;
            }
            filled += n;
            PageRenderer.progress = (int) ((long) filled * 100 / size);
        }
        if (filled == size) {
            CacheRegistry.put(key, fill);
            stream.closeStream();
            stream = new ResourceStream(key, fill);
            fill = null;
        }
        stream.seek(keep);
    }
}
