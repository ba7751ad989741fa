/*
 * Tests paging through a long text document: next and previous page, the end of the file, unbound
 * keys, a failed draw, hyphen joining, right-to-left layout and a change of screen size. Every
 * test starts from page zero through openAtPageZero. top and bottom read the shown page's start
 * and end offsets, and words turns a text range into what the page should show.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Open, next and previous page, layout settings, screen size. */
public class ReadingTest {

    /**
     * 54 and 52 are the MIDP key codes for the 6 and 4 keys.
     */
    static final int NEXT = 54, PREV = 52;
    static String text;
    static String path;

    @BeforeClass
    public static void setUp() throws Exception {
        Emulator.start();
        StringBuilder b = new StringBuilder();
        for (int i = 0; b.length() < 20000; i++) {
            // Every seventh word ends with a full stop and a line break.
            b.append("word").append(i).append(i % 7 == 6 ? ".\n" : " ");
        }
        text = b.toString();
        path = Emulator.book("long.txt", text);
    }

    @Before
    public void openAtPageZero() throws Exception {
        List<String> lines = Emulator.open(path);
        assertTrue(Emulator.text(lines).startsWith("word0 word1 word2"));
        assertEquals(0, top());
    }

    static int top() {
        return Emulator.canvas.renderer.topLines[Emulator.canvas.shown];
    }

    static int bottom() {
        return Emulator.canvas.renderer.bottomLines[Emulator.canvas.shown];
    }

    /** The words of the document between two positions, as a page shows them. */
    static String words(int from, int to) {
        // Runs of spaces and line breaks collapse to single spaces, so the result compares with
        // the drawn lines joined by spaces.
        return text.substring(from, to).trim().replaceAll("\\s+", " ");
    }

    @Test
    public void nextPageStartsWherePageZeroEnded() throws Exception {
        int end = bottom();
        List<String> lines = Emulator.key(NEXT);
        assertEquals(end, top());
        assertEquals(words(end, bottom()), Emulator.text(lines).trim());
    }

    @Test
    public void previousPageShowsTheTextJustBeforeWithNoneRepeatedOrLost() throws Exception {
        Emulator.key(NEXT);
        Emulator.key(NEXT);
        int page2 = top();
        // forget the other drawn pages so the previous page is laid out backward
        Emulator.onUi(() -> {
            for (int i = 0; i < Emulator.canvas.renderer.bufferCount; i++) {
                if (i != Emulator.canvas.shown) {
                    Emulator.canvas.renderer.topLines[i] = Emulator.canvas.renderer.bottomLines[i] = -1;
                }
            }
        });
        List<String> lines = Emulator.key(PREV);
        // A page laid out backward must end exactly where page 2 begins and start after 0, so the
        // text between them is neither repeated nor lost.
        assertEquals(page2, bottom());
        assertTrue(top() > 0 && top() < page2);
        assertEquals(words(top(), page2), Emulator.text(lines).trim());
        while (top() > 0) {
            Emulator.key(PREV);
        }
        assertEquals(0, top());
    }

    @Test
    public void pastTheEndThePageShowsEof() throws Exception {
        int size = Settings.document.size;
        List<String> lines = null;
        // Presses Next at most 200 times, stopping once the page starts at the document size.
        for (int i = 0; i < 200 && top() < size; i++) {
            lines = Emulator.key(NEXT);
        }
        assertEquals("EOF", Emulator.text(lines).trim());
        Emulator.key(PREV);
        // Going back from the EOF page shows the last page, which ends at the document size.
        assertEquals(size, bottom());
    }

    @Test
    public void aKeyWithNoBindingDoesNothing() throws Exception {
        int end = bottom();
        // Key 51 has no binding, so nothing is drawn and the page stays the same.
        assertTrue(Emulator.key(51).isEmpty());
        assertEquals(0, top());
        assertEquals(end, bottom());
    }

    @Test
    public void aPageThatFailsToDrawLeavesTheReaderWorking() throws Exception {
        // The next line drawn throws, and the reader must still open the document afterward.
        Emulator.font.fail = true;
        Emulator.key(NEXT);
        assertTrue(Emulator.text(Emulator.open(path)).startsWith("word0 word1 word2"));
    }

    @Test
    public void aWordHyphenatedAtACrlfLineEndIsJoined() throws Exception {
        List<String> lines = Emulator.open(Emulator.book("split.txt", "jum-\r\nped over\r\n"));
        // The hyphen and the CRLF after it are removed, joining "jum" and "ped".
        assertEquals("jumped over", lines.get(0).substring(10).trim());
    }

    @Test
    public void rightToLeftRightAlignsReversedLines() throws Exception {
        Settings.rightToLeft = true;
        try {
            // Drops pages already drawn, so the page is laid out again for right-to-left.
            Emulator.onUi(() -> Emulator.canvas.renderer.clearSlots());
            List<String> lines = Emulator.open(path);
            String first = lines.get(0);
            String shown = new StringBuilder(first.substring(10)).reverse().toString();
            assertTrue(shown, shown.startsWith("word0 word1"));
            // Characters 5 to 8 of a recorded line are its x coordinate.
            int x = Integer.parseInt(first.substring(5, 9));
            // The reversed line's right end must reach this x.
            int right = Settings.screenWidth - 3 - 1;
            assertEquals(right, x + Emulator.font.measureText(shown));
        } finally {
            Settings.rightToLeft = false;
            Emulator.onUi(() -> Emulator.canvas.renderer.clearSlots());
        }
    }

    @Test
    public void aNewScreenSizeLaysTheSamePageOutAgain() throws Exception {
        int width = Settings.screenWidth;
        int end = bottom();
        Emulator.font.take();
        Emulator.onUi(() -> Emulator.canvas.sizeChanged(width - 40, Settings.screenHeight));
        Emulator.settle();
        try {
            assertEquals(width - 40, Emulator.canvas.renderer.images[Emulator.canvas.shown].getWidth());
            assertEquals(0, top());
            // The page still starts at 0, and the narrower lines hold less text, so it ends
            // earlier.
            assertTrue(bottom() < end);
        } finally {
            // Puts the screen width back for the other tests.
            Emulator.onUi(() -> Emulator.canvas.sizeChanged(width, Settings.screenHeight));
            Emulator.settle();
        }
    }
}
