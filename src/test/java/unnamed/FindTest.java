/*
 * Tests the Find command: it types a text into the find box, presses OK and reads which page is
 * shown. The hits tested are in one short document, at the joint near offset 4096 of a longer one,
 * and in code page bytes. A text that is not there must bring an Alert and leave the page as it
 * was.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.List;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

/** Find shows the page that starts at the first hit from the shown page. */
public class FindTest {

    static String text;

    @BeforeClass
    public static void setUp() throws Exception {
        Emulator.start();
        StringBuilder b = new StringBuilder();
        while (b.length() < 4093) {
            b.append("filler ");
        }
        // Exactly 4093 characters of filler, so the space lands at offset 4093 and "needle" takes
        // offsets 4094 to 4099.
        b.setLength(4093);
        text = b.append(" needle and more words after it").toString();
    }

    /** Types text in the Find box and presses OK; returns the lines of the page shown. */
    static List<String> find(String what) throws Exception {
        // Opens the find box, and take discards whatever was drawn meanwhile.
        Emulator.onUi(() -> Emulator.canvas.commandAction(Emulator.canvas.find, Emulator.canvas));
        Emulator.font.take();
        Emulator.onUi(() -> {
            Emulator.canvas.findBox.setString(what);
            Emulator.canvas.commandAction(Emulator.canvas.ok, Emulator.canvas.findBox);
        });
        Emulator.settle();
        return Emulator.font.take();
    }

    static int top() {
        return Emulator.canvas.renderer.topLines[Emulator.canvas.shown];
    }

    @Test
    public void aHitInTheFirstChunkShowsItsPage() throws Exception {
        Emulator.open(Emulator.book("first.txt", "alpha beta gamma delta"));
        assertTrue(Emulator.text(find("gamma")).startsWith("gamma delta"));
        // "alpha beta " is 11 characters, so the page starts at offset 11.
        assertEquals(11, top());
    }

    @Test
    public void aHitAcrossTwoChunksIsFound() throws Exception {
        Emulator.open(Emulator.book("across.txt", text));
        assertTrue(Emulator.text(find("needle")).startsWith("needle and"));
        assertEquals(4094, top());
    }

    @Test
    public void codePageBytesAreFoundAsTheTypedText() throws Exception {
        // With code page 1 the font decodes 0x82 and 0x81 as the letters in the comment below, so
        // the typed "café" must match those bytes.
        Emulator.font.codePage = 1;
        try {
            // IBM850: 0x82 is e acute, 0x81 u diaeresis
            Emulator.open(Emulator.book("ibm850.txt", new byte[] {'a', ' ', 'c', 'a', 'f', (byte) 0x82, ' ', 'm', (byte) 0x81, 'd'}));
            assertTrue(Emulator.text(find("caf\u00e9")).startsWith("caf\u00e9 m\u00fcd"));
            // "caf" starts after "a ", at byte 2.
            assertEquals(2, top());
        } finally {
            Emulator.font.codePage = 0;
        }
    }

    @Test
    public void aMissingTextSaysSoAndKeepsThePage() throws Exception {
        Emulator.open(Emulator.book("missing.txt", text));
        int end = Emulator.canvas.renderer.bottomLines[Emulator.canvas.shown];
        // No page is drawn; only an Alert appears, and top and bottom keep page zero's values.
        assertTrue(find("absent").isEmpty());
        Emulator.waitFor(() -> Emulator.canvas.midlet.display.getCurrent() instanceof Alert);
        assertEquals(0, top());
        assertEquals(end, Emulator.canvas.renderer.bottomLines[Emulator.canvas.shown]);
    }
}
