/*
 * Two tests share one Emulator and run in name order, so the second reuses the canvas and renderer
 * the first started. The first checks the storage root and folder, adds a book and waits for the
 * list to become current; the second reads the renderer's worker thread and exits.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start lists the storage folder; Exit stops the renderer and ends. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void a_startListsTheFolderItMadeOnTheLargestRoot() throws Exception {
        Emulator.start();
        assertTrue(FileStream.rootPath.startsWith("root1/"));
        assertTrue(Emulator.storage.isDirectory());
        Emulator.book("a.txt", "some text");
        // showList runs on the UI thread, then waitFor polls until the display shows the list.
        Emulator.onUi(() -> Emulator.canvas.midlet.showList(null));
        List list = Emulator.canvas.midlet.list;
        Emulator.waitFor(() -> Emulator.canvas.midlet.display.getCurrent() == list);
        assertEquals(1, list.size());
        assertEquals("a.txt", list.getString(0));
    }

    @Test
    public void b_exitStopsTheRendererAndEndsTheMidlet() throws Exception {
        // The worker field is private, so it is read by reflection.
        Field worker = PageRenderer.class.getDeclaredField("worker");
        worker.setAccessible(true);
        Thread thread = (Thread) worker.get(Emulator.canvas.renderer);
        assertTrue(thread.isAlive());
        Emulator.onUi(() -> Emulator.canvas.midlet.exit());
        // Checked right after onUi returns, so exit must have ended the thread by then.
        assertFalse(thread.isAlive());
    }
}
