package unnamed;

import java.util.Vector;

/**
 * The program's texts, one a line in res/texts.txt, and the grays of the scroll bar.
 */
public class Colors {

    public static final int OPEN = 0, DELETE = 1, EXIT = 2, BACK = 3, FIND = 4, OK = 5,
            NOT_FOUND = 6, CANNOT_OPEN = 7, BAD_ARCHIVE = 8, LOADING = 9, FINDING = 10,
            CACHING = 11;

    /**
     * texts[98] holds the characters after which a word may be hyphenated.
     */
    public static String[] texts = load();

    private static String[] load() {
        Vector lines = new Vector();
        try {
            ResourceStream stream = ResourceOpener.open("resource:res/texts.txt");
            byte[] buf = new byte[stream.length];
            stream.read(buf, 0, buf.length);
            stream.closeStream();
            String text = new String(buf, "UTF-8");
            int start = 0;
            int end;
            while ((end = text.indexOf('\n', start)) >= 0) {
                lines.addElement(text.substring(start, end).trim());
                start = end + 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Gray level of the background colour, from 0 to 255.
     */
    private static int backgroundGray() {
        int c = ResourceUtil.COLORS[Settings.backgroundColor];
        return (((c >> 16) & 0xff) + ((c >> 8) & 0xff) + (c & 0xff)) / 3;
    }

    /**
     * The scroll bar's track: a little darker than a light background, lighter than a dark one.
     */
    public static int trackGray() {
        return backgroundGray() > 127 ? 160 : 96;
    }

    /**
     * The scroll bar's dots, set off further from the background than the track.
     */
    public static int dotGray() {
        return backgroundGray() > 127 ? 64 : 192;
    }
}
