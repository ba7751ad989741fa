/*
 * Tests reading zip entries, the memory cache and the Delete command on the app running under
 * Emulator. zip writes a small archive holding a directory entry, a stored entry and a deflated
 * entry into the emulated storage. readAll reads a path through ResourceOpener, and choose selects
 * a list item and runs a command on the UI thread as a user would. The emulator and CacheRegistry
 * are shared across tests, so each test uses its own file name.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

/** The memory cache, zip archives and Delete. */
public class ArchiveCacheTest {

    static byte[] stored = "a stored entry, read as it is".getBytes(StandardCharsets.ISO_8859_1);
    static byte[] deflated;

    @BeforeClass
    public static void setUp() throws Exception {
        Emulator.start();
        StringBuilder b = new StringBuilder();
        // About 30000 bytes of text, enough that the entry fills more than one page.
        for (int i = 0; b.length() < 30000; i++) {
            b.append("line ").append(i).append(" of the deflated entry\n");
        }
        deflated = b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    static String zip(String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // A directory entry, which listEntries must leave out.
            out.putNextEntry(new ZipEntry("dir/"));
            ZipEntry entry = new ZipEntry("dir/stored.txt");
            // ZipOutputStream needs the size and CRC of a STORED entry before putNextEntry,
            // because it writes them in the local header.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(stored.length);
            CRC32 crc = new CRC32();
            crc.update(stored);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write(stored);
            out.putNextEntry(new ZipEntry("deflated.txt"));
            out.write(deflated);
        }
        return Emulator.book(name, bytes.toByteArray());
    }

    static byte[] readAll(String path) throws Exception {
        // inflate throws while CancelFlag.cancelled is set, so it is cleared as a real load would
        // clear it.
        CancelFlag.cancelled = false; // as a load starts
        ResourceStream stream = ResourceOpener.open(path);
        byte[] bytes = new byte[stream.length];
        // A single read must deliver the whole stream.
        assertEquals(bytes.length, stream.read(bytes, 0, bytes.length));
        return bytes;
    }

    /** Chooses the list's item named name with the given command. */
    static void choose(String name, boolean delete) throws Exception {
        Emulator.onUi(() -> {
            MIDlet1 midlet = Emulator.canvas.midlet;
            for (int i = 0; i < midlet.list.size(); i++) {
                if (midlet.list.getString(i).equals(name)) {
                    midlet.list.setSelectedIndex(i, true);
                }
            }
            midlet.commandAction(delete ? midlet.delete : midlet.open, midlet.list);
        });
    }

    @Test
    public void entriesOfEachKindReadBackByteForByte() throws Exception {
        String zip = zip("kinds.zip");
        assertArrayEquals(stored, readAll("zipfile:" + zip + ",dir/stored.txt"));
        assertArrayEquals(deflated, readAll("zipfile:" + zip + ",deflated.txt"));
        // Reading a deflated entry must leave its bytes in the cache.
        assertNotNull(CacheRegistry.get(ResourceStream.cacheKey("zipfile:" + zip + ",deflated.txt")));
    }

    @Test
    public void anEntryChosenInTheArchiveListOpensAndPages() throws Exception {
        zip("book.zip");
        Emulator.onUi(() -> Emulator.canvas.midlet.showList(null));
        choose("book.zip", false);
        // The directory entry is gone and the files keep their archive order.
        assertEquals("[dir/stored.txt, deflated.txt]", Arrays.toString(ZipFiles.listEntries("JSR75:" + FileStream.rootPath + "book.zip")));
        // Drops the lines recorded so far, so the next take holds only the entry's page.
        Emulator.font.take();
        choose("deflated.txt", false);
        Emulator.settle();
        assertTrue(Emulator.text(Emulator.font.take()).startsWith("line 0 of the deflated entry"));
        assertTrue(Emulator.text(Emulator.key(ReadingTest.NEXT)).contains(" of the deflated entry"));
    }

    @Test
    public void aFilledCacheServesTheFileOnceItIsGone() throws Exception {
        // A plain text file holding the same text; no archive is involved here.
        String path = Emulator.book("cached.txt", new String(deflated, StandardCharsets.ISO_8859_1));
        Emulator.open(path);
        // Job 0 means nothing is pending, the cache fill included, unlike settle, which also
        // accepts job 5.
        Emulator.waitFor(() -> Emulator.canvas.job == 0);
        assertArrayEquals(deflated, (byte[]) CacheRegistry.get(ResourceStream.cacheKey(path)));
        // With the file gone, the next page and a fresh open can only come from the cache.
        assertTrue(new File(Emulator.storage, "cached.txt").delete());
        assertTrue(Emulator.text(Emulator.key(ReadingTest.NEXT)).contains(" of the deflated entry"));
        assertTrue(Emulator.text(Emulator.open(path)).startsWith("line 0 of the deflated entry"));
    }

    @Test
    public void anInterruptedFillGoesOnFromWhereItStopped() throws Exception {
        Document[] document = new Document[1];
        ResourceStream stream = new ResourceStream("resource:interrupted", deflated) {
            @Override
            public int read(byte[] b, int off, int len) {
                // Every read interrupts the document, so each fillCache call stops after a read.
                document[0].interrupt();
                return super.read(b, off, len);
            }
        };
        document[0] = new Document(stream);
        document[0].seek(100);
        document[0].fillCache();
        // An interrupted fill must not leave partial bytes in the cache, must report progress
        // between 0 and 100, and must put the reading position back at 100.
        assertNull(CacheRegistry.get("resource:interrupted"));
        assertTrue(PageRenderer.progress > 0 && PageRenderer.progress < 100);
        assertEquals(100, document[0].position());
        // Each further call carries on from where the last one stopped, until the whole text is
        // cached.
        while (CacheRegistry.get("resource:interrupted") == null) {
            document[0].fillCache();
        }
        assertArrayEquals(deflated, (byte[]) CacheRegistry.get("resource:interrupted"));
        assertEquals(100, document[0].position());
    }

    @Test
    public void deleteOfAZipEvictsItsEntriesAndIndex() throws Exception {
        String zip = zip("gone.zip");
        String entry = ResourceStream.cacheKey("zipfile:" + zip + ",deflated.txt");
        readAll("zipfile:" + zip + ",deflated.txt");
        // Reading an entry built the archive's index.
        assertTrue(ArchiveIndex.exists(zip));
        Emulator.onUi(() -> Emulator.canvas.midlet.showList(null));
        choose("gone.zip", true);
        assertFalse(new File(Emulator.storage, "gone.zip").exists());
        // Deleting the archive must evict both the cached entry bytes and the index.
        assertNull(CacheRegistry.get(entry));
        assertFalse(ArchiveIndex.exists(zip));
        // The list must be shown again without the deleted archive.
        Emulator.waitFor(() -> Emulator.canvas.midlet.display.getCurrent() == Emulator.canvas.midlet.list);
        for (int i = 0; i < Emulator.canvas.midlet.list.size(); i++) {
            assertNotEquals("gone.zip", Emulator.canvas.midlet.list.getString(i));
        }
    }

    @Test
    public void aDamagedZipSaysSo() throws Exception {
        // The file starts like a zip but has no readable archive structure.
        String path = Emulator.book("bad.zip", "PK not really an archive");
        Emulator.onUi(() -> Emulator.canvas.midlet.showList(null));
        choose("bad.zip", false);
        // listEntries returns null for it, and opening it from the list shows an Alert.
        assertNull(ZipFiles.listEntries(path));
        Emulator.waitFor(() -> Emulator.canvas.midlet.display.getCurrent() instanceof Alert);
    }
}
