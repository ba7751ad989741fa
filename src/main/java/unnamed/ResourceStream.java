package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * ResourceStream reads a resource whose bytes are held in memory. FileStream overrides the read
 * API to read a JSR 75 file through its window instead.
 */
public class ResourceStream {

    public String path;
    public int length;
    private byte[] data;
    private int pos;

    public ResourceStream(String path) {
        this.path = path;
    }

    public ResourceStream(String path, byte[] data) {
        this.path = path;
        this.data = data;
        length = data.length;
    }

    /**
     * open will open the resource named by path: "resource:" names a file in the jar, "JSR75:" a
     * file on the phone's storage and "zipfile:ARCHIVE,ENTRY" an entry of a zip archive.
     *
     * @param path path to open
     * @return a new stream at position 0
     * @throws Exception if the resource cannot be read
     */
    public static ResourceStream open(String path) throws Exception {
        if (FileStream.isJsr75Path(path)) {
            return FileStream.open(path, true);
        }
        if (path.startsWith("zipfile:")) {
            return new ResourceStream(path, ZipFiles.readEntry(path));
        }
        if (!path.startsWith("resource:")) {
            throw new IOException("unknown resource " + path);
        }
        InputStream in = ResourceStream.class.getResourceAsStream("/" + path.substring(9));
        if (in == null) {
            throw new IOException("no resource " + path);
        }
        byte[] buf = new byte[1024];
        int count = 0;
        int n;
        while ((n = in.read(buf, count, buf.length - count)) > 0) {
            count += n;
            if (count == buf.length) {
                byte[] larger = new byte[buf.length * 2];
                System.arraycopy(buf, 0, larger, 0, count);
                buf = larger;
            }
        }
        in.close();
        byte[] bytes = new byte[count];
        System.arraycopy(buf, 0, bytes, 0, count);
        return new ResourceStream(path, bytes);
    }

    /**
     * cacheKey gives the CacheRegistry key of a resource. Storage paths are resolved, so a bare
     * name and its resolved form give the same key, and so does an archive named either way.
     *
     * @param path path of the resource
     * @return the key its bytes are cached under
     */
    public static String cacheKey(String path) {
        if (path.startsWith("zipfile:")) {
            int comma = path.indexOf(',');
            return "zipfile:" + cacheKey(path.substring(8, comma)) + path.substring(comma);
        }
        if (FileStream.isJsr75Path(path)) {
            return FileStream.resolvePath(path);
        }
        return path;
    }

    public int read(byte[] b, int off, int len) {
        if (len > length - pos) {
            len = length - pos;
        }
        if (len <= 0) {
            return 0;
        }
        System.arraycopy(data, pos, b, off, len);
        pos += len;
        return len;
    }

    public boolean readInto(byte[] b, int index) {
        if (pos >= length) {
            return false;
        }
        b[index] = data[pos++];
        return true;
    }

    public boolean unread(byte[] b, int index) {
        if (pos == 0) {
            return false;
        }
        b[index] = data[--pos];
        return true;
    }

    public byte readByte() throws IOException {
        if (pos >= length) {
            return 0;
        }
        return data[pos++];
    }

    public int getPosition() {
        return pos;
    }

    public void seek(int position) {
        pos = Math.max(0, Math.min(position, length));
    }

    public void closeStream() {
        data = null;
    }
}
