package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * FileStream reads and writes a JSR 75 file through a sliding in-memory buffer.
 */
public class FileStream extends ResourceStream {

    /**
     * The root directory under which paths without a directory separator are resolved.
     */
    public static String rootPath;
    /**
     * Every constructed stream is added here and removed only by closeStream. Unclosed streams
     * therefore stay reachable, and findOpen can return them.
     */
    private static Vector openHandles = new Vector();
    private FileConnection connection;
    private DataInputStream input;
    private int inputPos;
    private OutputStream output;
    private int outputPos;
    private int pos;
    private int bufferStart;
    private int openMode;
    private static int bufferSize = 14000;
    /**
     * Each stream holds a 14000-byte window of the file, and bufferStart is the file offset of
     * buffer[0].
     */
    private byte buffer[] = new byte[bufferSize];
    private boolean dirty;
    private static long freeSpace = -1;

    private FileStream(String path, boolean readOnly) throws Exception {
        super(resolvePath(path));
        // skip the six-character scheme prefix
        String osPath = resolvePath(path).substring(6);
        if (readOnly) {
            openMode = Connector.READ;
        } else {
            openMode = Connector.READ_WRITE;
        }
        pos = 0;
        // The file is created if missing, so a new file starts with length 0.
        connection = (FileConnection) Connector.open("file:///" + osPath, openMode);
        try {
            if (!connection.exists()) {
                connection.create();
            }
            length = (int) connection.fileSize();
        } catch (Exception ex) {
            close(connection);
            throw ex;
        }
        // Starting the window far below 0 puts every position outside it, so the first access
        // always fills the buffer.
        bufferStart = -bufferSize * 10;
        dirty = false;
        input = null;
        output = null;
        openHandles.addElement(this);
    }

    private static boolean containsSeparator(String path) {
        return (path.indexOf("/") >= 0);
    }

    private static void close(FileConnection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * resolvePath maps a path without a directory separator into the root directory by
     * replacing its six-character prefix with "JSR75:" and the root path. A path that
     * contains a separator is returned unchanged.
     *
     * @param path path to resolve
     * @return resolved path, or an empty string if the path is shorter than six characters
     */
    public static String resolvePath(String path) {
        if (path.length() < 6) {
        	return "";
        }

        if (!containsSeparator(path)) {
            // With rootPath "E:/ReadManiac/", "JSR75:save.dat" becomes
            // "JSR75:E:/ReadManiac/save.dat".
            return "JSR75:" + rootPath +
                    path.substring(6);
        } else {
            return path;
        }
    }

    /**
     * open will open a new stream to the file identified by path, creating the file if it
     * does not exist. If readOnly is true, the resource will be opened read-only. Otherwise,
     * it will be opened read-write.
     *
     * @param path path to open
     * @param readOnly true to open read-only, or false to open read-write
     * @return a new file stream
     * @throws Exception if the file cannot be opened
     */
    public static final FileStream open(String path, boolean readOnly)
            throws Exception {
        return new FileStream(path, readOnly);
    }

    /**
     * fileExists will open a connection to see if the given file exists.
     *
     * @param file file to find
     * @return true if the file exists
     */
    static boolean fileExists(String file) {
        // Guarded because resolvePath returns an empty string for short names, and substring(6) on
        // it would throw.
        if (file.length() < 6) {
            return false;
        }

        boolean exists = false;
        String osPath = resolvePath(file).substring(6);
        FileConnection fc;

        try {
            fc = (FileConnection) Connector.open("file:///" + osPath,
                    Connector.READ);
            exists = fc.exists();
            fc.close();
        } catch (Exception ex) {
            exists = false;
        }
        return exists;
    }

    private void flushWrite() {
        try {
            // Input and output are never left open together: flushing closes the input, and
            // filling closes the output.
            if (input != null) {
                input.close();
                input = null;
            }
            if (output != null) {
                // An open output is reused only when it already sits at bufferStart. Otherwise a
                // new one is opened at that offset.
                if (outputPos != bufferStart) {
                    output.close();
                    output = null;
                }
            }
            if (output == null) {
                output = connection.openOutputStream(bufferStart);
                outputPos = bufferStart;
            }
            // Only bytes up to the logical length are written, so the last window does not pad the
            // file out to 14000 bytes.
            int writeBytes = Math.min(bufferSize, length - bufferStart);
            output.write(buffer, 0, writeBytes);
            // Once queried, the cached free space drops by every byte flushed, including bytes
            // that overwrite existing data.
            if (freeSpace != -1) {
                freeSpace -= writeBytes;
            }
            outputPos += writeBytes;
            dirty = false;
        } catch (Exception ex) {
            // The window stays dirty, and the caller learns that its bytes are not in the file.
            throw new RuntimeException(ex.toString());
        }
    }

    private static final void skipBytes(DataInputStream dis, int count)
            throws IOException {
        // Bytes are read and discarded in chunks because DataInputStream only moves forward.
        // Skipping stops early at the end of the stream.
        final byte[] buffer = new byte[
                Runtime.getRuntime().totalMemory() > 300000 ? 4096 : 1024];
        while (count > 0) {
            int readCount = dis.read(buffer, 0, (count < buffer.length) ? count : buffer.length);
            if (readCount < 0) {
                return;
            }
            count -= readCount;
        }
    }

    private void fillBuffer() {
        if (dirty) {
            flushWrite();
        }

        // The new window starts a quarter buffer (3500 bytes) before pos, so short backward moves
        // stay buffered. For example, pos 20000 gives a window from 16500 to 30500.
        int copyStartPosn = Math.max(0, pos - bufferSize / 4);
        int readBytes = Math.min(bufferSize, length - copyStartPosn);
        int spaceFreed = 0;

        // When the new window starts inside or after the old one, the overlapping tail is shifted
        // to the front and only the remainder is read from the file.
        if (copyStartPosn >= bufferStart) {
            int bufferPosn = copyStartPosn - bufferStart;
            int keptBytes = bufferSize - bufferPosn;
            if (keptBytes > 0) {
                // keep the part of the old buffer that overlaps the new window
                System.arraycopy(buffer, bufferPosn, buffer, 0, keptBytes);
                spaceFreed = keptBytes;
                readBytes -= keptBytes;
            }
        }
        bufferStart = copyStartPosn;

        try {
            if (output != null) {
                output.close();
                output = null;
            }
            // The open input is reused only if it already stands at the first byte still needed.
            // Otherwise the file is reopened and skipped from offset 0, so any backward jump costs
            // a read from the start.
            if (input == null || inputPos != bufferStart + spaceFreed) {
                if (input != null) {
                    input.close();
                    input = null;
                }
                input = connection.openDataInputStream();
                if (bufferStart + spaceFreed > 0) {
                    skipBytes(input, bufferStart + spaceFreed);
                }
                inputPos = bufferStart + spaceFreed;
            }

            input.readFully(buffer, spaceFreed, readBytes);
            inputPos += readBytes;
        } catch (Exception ex) {
            // The window holds no file data now, and the input is reopened on the next fill.
            bufferStart = -bufferSize * 10;
            inputPos = -1;
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * closeStream will close the resource and render the stream unusable.
     */
    public void closeStream() {
        // Pending writes are flushed before the streams close; a failed flush raises and leaves
        // the stream open. Buffer and path are then cleared, so the stream must not be used
        // afterward.
        if (dirty) {
            flushWrite();
        }
        try {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            input = null;
            output = null;

            if (connection != null) {
                connection.close();
            }
        } catch (Exception ex) {
        }
        path = null;
        buffer = null;
        openHandles.removeElement(this);
    }

    /**
     * read will read up to len bytes from the stream and store them into b starting at off. Note
     * that len could be 0, if the caller is just trying to position themselves.
     *
     * @param b buffer to read into
     * @param off offset into buffer to write data
     * @param len number of bytes to read
     * @return number of bytes actually read, or 0 at the end of the stream
     */
    public int read(byte[] b, int off, int len) {
        // The buffer is refilled only when pos leaves the window, and a refill also flushes
        // pending writes.
        if (pos < bufferStart || pos >= bufferStart + bufferSize) {
            fillBuffer();
        }

        // The request is clamped to the bytes left. At the end of the file this returns 0 rather
        // than -1.
        if (pos + len > length) {
            len = length - pos;
            if (len <= 0) {
                return 0;
            }
        }

        final int readCount = Math.min(len, bufferStart + bufferSize - pos);
        System.arraycopy(buffer, pos - bufferStart, b, off, readCount);
        pos += readCount;

        // A request that crosses the window edge is finished by recursion after a refill. With the
        // window at 0, pos 13000 and len 3000, 1000 bytes are copied first, then 2000 more.
        if (len > readCount) {
            len = readCount + read(b, off + readCount, len - readCount);
        } else {
            len = readCount;
        }
        return len;
    }

    /**
     * readInto will read one byte from the stream and store it into b at index.
     *
     * @param b buffer to read into
     * @param index index to write data
     * @return false at the end of the stream, true otherwise
     */
    public boolean readInto(byte[] b, int index) {

        if (pos > length - 1) {
            return false;
        }

        if (pos < bufferStart || pos >= bufferStart + bufferSize) {
            fillBuffer();
        }

        b[index] = buffer[pos - bufferStart];
        pos++;

        return true;
    }

    /**
     * unread will move the position back by one and store the byte there, the one before the
     * old position, into b at index.
     *
     * @param b buffer to read into
     * @param index index to write data
     * @return false at the start of the stream, true otherwise
     */
    public boolean unread(byte b[], int index) {
        if (pos == 0) {
            return false;
        }
        pos--;

        if (pos < bufferStart || pos >= bufferStart + bufferSize) {
            fillBuffer();
        }

        b[index] = buffer[pos - bufferStart];

        return true;
    }

    public byte readByte() throws IOException {
        // Returns 0 at the end of the stream, which cannot be told apart from a zero byte.
        if (pos > length - 1) {
            return 0;
        }

        if (pos < bufferStart || pos >= bufferStart + bufferSize) {
            fillBuffer();
        }
        pos++;
        return buffer[pos - bufferStart - 1]; // -1 cause pos has been incremented
    }

    public int write(byte[] b, int off, int len) throws IOException {
        if (pos < bufferStart || pos >= bufferStart + bufferSize) {
            fillBuffer();
        }

        int writeCount = Math.min(len, bufferStart + bufferSize - pos);
        System.arraycopy(b, off, buffer, pos - bufferStart, writeCount);
        pos += writeCount;
        // Writing past the end extends length. The bytes reach the file only when the window is
        // flushed, by a refill or by closeStream.
        if (pos > length) {
            length = pos;
        }
        dirty = true;

        if (writeCount < len) {
            return writeCount + write(b, off + writeCount, len - writeCount);
        }
        return len;
    }

    private static void queryFreeSpace() {
        try {
            FileConnection connection = (FileConnection) Connector.open("file:///"
                    + rootPath, Connector.READ);
            freeSpace = connection.availableSize();
            connection.close();
        } catch (Exception ex) {
        }
    }

    /**
     * getFreeSpace returns the free space on the root filesystem. This value
     * is queried from the file system when it is first requested and again
     * every time a file is deleted (using deleteFileTree). Bytes written by
     * open streams are subtracted from it in between.
     *
     * @return number of free, available bytes on the filesystem.
     */
    public static long getFreeSpace() {
        // -1 marks the value as not yet queried. A failed query leaves it at -1, so it is tried
        // again on the next call.
        if (freeSpace == -1) {
            queryFreeSpace();
        }
        return freeSpace;
    }

    /**
     * getPosition will get the current position of the resource.
     *
     * @return the current position in bytes of the resource
     */
    public int getPosition() {
        return pos;
    }

    /**
     * seek will move the current position of the resource. Similar to RandomAccessFile.seek.
     *
     * @param position new position in bytes of the resource.
     */
    public void seek(int position) {
        // Positions are clamped to 0..length. The buffer is not touched until the next read or
        // write.
        if (position > length) {
            position = length;
        }
        if (position < 0) {
            pos = 0;
        } else {
            pos = position;
        }
    }

    /**
     * Unlike fileExists and deleteFileTree, this has no length check. Paths shorter than six
     * characters resolve to an empty string, and substring(6) would throw.
     */
    private static final boolean deleteFile(String path) {
        path = resolvePath(path);
        String osPath = path.substring(6);
        FileConnection connection = null;
        try {
            connection = (FileConnection) Connector.open("file:///" + osPath);
            connection.delete();
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            close(connection);
        }
    }

    /**
     * deleteFileTree will delete this file and then query the free space again.
     *
     * @param path path to the file to delete
     * @param evictFromMemory will also evict the file, its zip entries and its index
     *        from the cache if true
     * @return true on success, false on failure
     */
    public static final boolean deleteFileTree(String path, boolean evictFromMemory) {
        if (path.length() < 6) {
            return false;
        }

        path = resolvePath(path);
        // Cached zip entries, the archive index and the file itself are evicted by their cache
        // keys before the file is deleted.
        if (evictFromMemory) {
            if (ZipFiles.isZipFile(path)) {
                String[] entries = ZipFiles.listEntries(path);
                if (entries != null) {
                    for (int entryNum = 0; entryNum < entries.length; entryNum++) {
                        CacheRegistry.evict(ResourceStream.cacheKey("zipfile:" +
                                path + "," + entries[entryNum]), false);
                    }
                }
            }
            if (ArchiveIndex.exists(path)) {
                CacheRegistry.evict(ArchiveIndex.indexPath(path), false);
            }
            CacheRegistry.evict(ResourceStream.cacheKey(path), false);
        }

        boolean componentDeleted = deleteFile(path);

        // every time we delete a file recalculate the filesystem size
        queryFreeSpace();

        return componentDeleted;
    }

    /**
     * listDirectory will return a Vector of files underneath the given
     * path.
     *
     * @param path filesystem path of the directory to list.
     *	An empty string will list the roots
     * @return Vector of strings describing the contents of the path
     */
    public static Vector listDirectory(String path) {
        Enumeration files;
        FileConnection fc = null;
        Vector storage = new Vector();

        try {
            // The path is a raw file-system path without the "JSR75:" prefix. Errors give an empty
            // Vector, the same as an empty directory.
            if (path.equals("")) {
                files = FileSystemRegistry.listRoots();
            } else {
                fc = (FileConnection) Connector.open("file:///" + path,
                        Connector.READ);
                files = fc.list();
            }
        } catch (Exception ex) {
            return storage;
        } finally {
            close(fc);
        }

        if (files == null) {
            return storage;
        }

        String str;
        while (files.hasMoreElements()) {
            str = (String) files.nextElement();
            storage.addElement(str);
        }
        return storage;
    }

    /**
     * findOpen will return an open FileStream with the provided path. If none
     * exists, it will return null.
     *
     * @param path path to search for
     *
     * @return a FileStream or null if one isn't found
     */
    public static FileStream findOpen(String path) {
        // Both sides are resolved paths, so a bare name and its resolved form find the same
        // stream.
        String handle = resolvePath(path);
        for (int i = 0; i < openHandles.size(); i++) {
            FileStream fs = (FileStream) openHandles.elementAt(i);
            if (fs.path.equals(handle)) {
                return fs;
            }
        }
        return null;
    }

    /**
     * parentDir will return the parent directory of the given path,
     * including the trailing /.
     *
     * @param path path which needs parent.
     */
    public static String parentDir(String path) {
        path = resolvePath(path);
        int slashIndex = path.lastIndexOf('/');
        // With no slash, lastIndexOf gives -1 and the result is empty. For example,
        // "JSR75:a/b/c.txt" gives "JSR75:a/b/".
        return path.substring(0, slashIndex + 1);
    }

    /**
     * isJsr75Path will determine if the given path is a native filesystem link
     * by checking for the "JSR75:" prefix.
     *
     * @param path the path to determine the filesystem type for.
     *
     * @return true if the path is a filesystem path, false if not
     */
    public static final boolean isJsr75Path(String path) {
    	return path.startsWith("JSR75:");
    }

    /**
     * A directory counts as usable only if ReadManiac can be made in it and a test file created
     * and deleted there. On success rootPath is set.
     */
    private static final boolean tryRoot(String path) {
        boolean success = false;
        FileConnection connection = null;

        try {
            // test for existance and create if necessary
            connection = (FileConnection) Connector.open("file:///" + path +
                    "ReadManiac/",
                    Connector.READ_WRITE);
            if (!connection.exists()) {
				connection.mkdir();
			}
            connection.close();

            connection = (FileConnection) Connector.open("file:///" + path +
                    "ReadManiac/rootTst",
                    Connector.READ_WRITE);
            if (!connection.exists()) {
                connection.create();
            }
            connection.delete();
            connection.close();
            rootPath = path + "ReadManiac/";
            success = true;
        } catch (Exception ex) {
            close(connection);
            // search the subdirectories recursively
            Enumeration files;

            // If this directory cannot be used, its subdirectories are tried depth-first, and the
            // first usable one wins.
            try {
                connection = (FileConnection) Connector.open("file:///" + path,
                        Connector.READ);
                files = connection.list();
            } catch (Exception fce) {
                return success;
            } finally {
                close(connection);
            }
            if (files == null) {
				return success;
			}
            String entry;
            while (files.hasMoreElements()) {
                entry = (String) files.nextElement();
                if (entry.endsWith("/")) {
                    // Entries ending in "/" are directories. A ReadManiac directory directly
                    // inside another ReadManiac directory is skipped.
                    if ((path + entry).endsWith("/ReadManiac/ReadManiac/")) {
						continue;// Don't bother searching deeper
					}
                    try {
                        connection = (FileConnection) Connector.open("file:///" + path + entry,
                                Connector.READ);
                        if (connection.isDirectory()) {
							if (tryRoot(path + entry)) {
								return true;
							}
						}
                    } catch (Exception dirEx) {
                        dirEx.printStackTrace();
                    } finally {
                        close(connection);
                    }
                }
            }
        }
        return success;
    }

    private static void selectRoot() {
        rootPath = "";
        try {
            Enumeration roots = FileSystemRegistry.listRoots();
            FileConnection tester;
            Vector rootNames = new Vector();
            // keep track of the total size of each root with free space,
            // so that larger filesystems are tried before smaller ones
            Vector rootSizes = new Vector();
            while (roots.hasMoreElements()) {
                String root = (String) roots.nextElement();
                try {
                    tester = (FileConnection) Connector.open("file:///" + root,
                            Connector.READ);
                    // Only roots with more than 5000 bytes available become candidates.
                    if (tester.availableSize() > 5000) {
                        long size = tester.totalSize();
                        rootNames.addElement(root);
                        rootSizes.addElement(new Long(size));
                    }
                    tester.close();
                } catch (Exception ex) {
                }
            }

            // The largest remaining root is picked and removed each time, so roots are tried in
            // descending total size.
            while (rootNames.size() > 0) {
                // try the largest filesystem first
                int biggestIndex = 0;
                for (int i = 0; i < rootNames.size(); i++) {
                    if (((Long) rootSizes.elementAt(i)).longValue() >
                            ((Long) rootSizes.elementAt(biggestIndex)).longValue()) {
                        biggestIndex = i;
                    }
                }
                String root = (String) rootNames.elementAt(biggestIndex);
                rootNames.removeElementAt(biggestIndex);
                rootSizes.removeElementAt(biggestIndex);
                if (tryRoot(root)) {
                    return;
                }
            }
        } catch (Exception ex) {
        }
    }

    public static final void init() {
        // use the configured root, if any
        rootPath = ResourceUtil.getConfigValue("JSR75Storage");
        // init must run before bare paths are resolved, because a null rootPath is concatenated as
        // the text "null".
        if (rootPath == null) {
            selectRoot();
        }
    }
}
