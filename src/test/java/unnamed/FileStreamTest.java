/*
 * Tests FileStream on MicroEmulator's JSR-75 file system: writing and reading back, seeking and
 * reading backward, and failures when the file changes under an open stream. It also covers path
 * resolution, free space, open stream lookup and root selection at init. setStatic swaps private
 * statics by reflection, and the tests that use it put the old values back.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** FileStream on MicroEmulator's JSR-75 file system. */
public class FileStreamTest {

    static byte[] data = new byte[30000];

    @BeforeClass
    public static void setUp() throws Exception {
        Emulator.start();
        for (int i = 0; i < data.length; i++) {
            // Neighbouring bytes differ by at least 7, so a read from the wrong offset shows up.
            data[i] = (byte) (i * 7 + i / 251);
        }
    }

    static void setConfig(String text) throws Exception {
        setStatic(ResourceUtil.class, "configText", text);
    }

    static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void writtenBytesReadBackAcrossWindowsEveryWay() throws Exception {
        // false opens for writing and starts at length 0; true opens for reading.
        FileStream out = FileStream.open("JSR75:big.dat", false);
        assertEquals(0, out.length);
        assertEquals(data.length, out.write(data, 0, data.length));
        out.closeStream();
        assertEquals(data.length, new File(Emulator.storage, "big.dat").length());

        FileStream in = FileStream.open("JSR75:big.dat", true);
        byte[] back = new byte[data.length];
        assertEquals(data.length, in.read(back, 0, data.length));
        assertArrayEquals(data, back);
        // At the end, read returns 0 and readInto returns false.
        assertEquals(0, in.read(back, 0, 10));
        assertFalse(in.readInto(back, 0));
        // readByte returns the byte at the position and advances it, so the two readInto calls get
        // bytes 13999 and 14000.
        in.seek(13998);
        assertEquals(data[13998], in.readByte());
        assertTrue(in.readInto(back, 0));
        assertTrue(in.readInto(back, 1));
        assertEquals(data[13999], back[0]);
        assertEquals(data[14000], back[1]);
        in.seek(28000);
        // unread steps back one byte at a time, from 28000 down to 10000, leaving the position on
        // the byte it returned.
        for (int i = 27999; i >= 10000; i--) {
            assertTrue(in.unread(back, 0));
            assertEquals("at " + i, data[i], back[0]);
            assertEquals(i, in.getPosition());
        }
        in.seek(0);
        assertFalse(in.unread(back, 0));
        // seek clamps to the range 0 to length, and readByte at the end returns 0.
        in.seek(-5);
        assertEquals(0, in.getPosition());
        in.seek(data.length + 10);
        assertEquals(data.length, in.getPosition());
        assertEquals(0, in.readByte());
        in.closeStream();

        // Counts the emulator's open connections, so that delete, exists and list can be shown to
        // leave none open.
        int open = Emulator.openConnections();
        assertTrue(FileStream.deleteFileTree("JSR75:big.dat", true));
        assertFalse(FileStream.fileExists("JSR75:big.dat"));
        // Deleting a file that is already gone returns false.
        assertFalse(FileStream.deleteFileTree("JSR75:big.dat", true));
        FileStream.listDirectory(FileStream.rootPath);
        assertEquals(open, Emulator.openConnections());
    }

    @Test
    public void aFileThatFailsUnderAStreamRaisesAndKeepsUnwrittenBytes() throws Exception {
        File file = new File(Emulator.storage, "cut.dat");
        File away = new File(Emulator.storage, "away.dat");
        FileStream stream = FileStream.open("JSR75:cut.dat", false);
        stream.write(data, 0, data.length);
        // With the file renamed away and a directory in its place, writing the buffered bytes must
        // fail and raise from readByte, not pass silently.
        file.renameTo(away);
        file.mkdir();
        stream.seek(0);
        try {
            stream.readByte();
            fail("a failed write passed as done");
        } catch (RuntimeException expected) {
        }
        file.delete();
        // Once the file is back, closing must still write all 30000 bytes.
        away.renameTo(file);
        stream.closeStream();
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));

        stream = FileStream.open("JSR75:cut.dat", true);
        stream.readByte();
        // Truncates the file under the open read stream, so reading at 20000 must raise instead of
        // returning stale bytes.
        new FileOutputStream(file).close();
        stream.seek(20000);
        try {
            stream.read(new byte[10], 0, 10);
            fail("bytes the file no longer holds were read");
        } catch (RuntimeException expected) {
        }
        stream.closeStream();
    }

    @Test
    public void pathsResolveUnderTheRootAndOpenStreamsAreFound() throws Exception {
        String resolved = "JSR75:" + FileStream.rootPath + "p.txt";
        // A bare name goes under rootPath, a name with a folder stays as given, and text shorter
        // than the prefix gives "".
        assertEquals(resolved, FileStream.resolvePath("JSR75:p.txt"));
        assertEquals("JSR75:a/b.txt", FileStream.resolvePath("JSR75:a/b.txt"));
        assertEquals("", FileStream.resolvePath("JSR7"));
        assertEquals("JSR75:a/b/", FileStream.parentDir("JSR75:a/b/c.txt"));
        assertTrue(FileStream.isJsr75Path(resolved));
        assertFalse(FileStream.isJsr75Path("resource:res/config.txt"));
        assertFalse(FileStream.fileExists("JSR75:p.txt"));
        assertFalse(FileStream.fileExists("JSR"));

        // The stored free space is set to -1, and a positive figure must still come back after a
        // write and close.
        setStatic(FileStream.class, "freeSpace", -1L);
        FileStream stream = FileStream.open("JSR75:p.txt", false);
        stream.write(data, 0, 10);
        stream.closeStream();
        assertTrue(FileStream.getFreeSpace() > 0);

        long free = FileStream.getFreeSpace();
        stream = FileStream.open("JSR75:p.txt", false);
        assertTrue(FileStream.fileExists(resolved));
        stream.write(data, 0, 5000);
        // findOpen finds the open stream by the short path and by the resolved one, and returns
        // null once it is closed.
        assertSame(stream, FileStream.findOpen("JSR75:p.txt"));
        assertSame(stream, FileStream.findOpen(resolved));
        stream.closeStream();
        assertNull(FileStream.findOpen(resolved));
        // The free space reported drops by the 5000 bytes written.
        assertEquals(free - 5000, FileStream.getFreeSpace());
    }

    @Test
    public void initTakesTheConfiguredRootElseMakesItsFolderOnTheLargest() throws Exception {
        String picked = FileStream.rootPath;
        try {
            // A configured JSR75Storage root is taken as given.
            setConfig("JSR75Storage: root1/books/\n");
            FileStream.init();
            assertEquals("root1/books/", FileStream.rootPath);
            // With no JSR75Storage key and an extra root2 present, init must choose the same root
            // it chose at start.
            setConfig("KEY_NEXT: 54\n");
            new File(Emulator.storage.getParentFile().getParentFile(), "root2").mkdirs();
            FileStream.init();
            assertEquals(picked, FileStream.rootPath);
        } finally {
            // Restores the config and root for the other tests.
            setConfig(null);
            FileStream.rootPath = picked;
        }
    }
}
