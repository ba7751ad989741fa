package unnamed;

/**
 * Code pages above 0 for documents: tables[codePage - 1][b - 0x80] is the Latin-1 code of
 * document byte b, '?' where the page has none. Code page 0 reads bytes as Latin-1.
 * It also converts document bytes to text for the search.
 */
public class CharTable {

    // IBM850, made from the JDK's charset of that name
    private static final String IBM850 =
            "C7FCE9E2E4E0E5E7EAEBE8EFEEECC4C5C9E6C6F4F6F2FBF9FFD6DCF8A3D8D73F"
            + "E1EDF3FAF1D1AABABFAEACBDBCA1ABBB3F3F3F3F3FC1C2C0A93F3F3F3FA2A53F"
            + "3F3F3F3F3F3FE3C33F3F3F3F3F3F3FA4F0D0CACBC83FCDCECF3F3F3F3FA6CC3F"
            + "D3DFD4D2F5D5B5FEDEDADBD9FDDDAFB4ADB13FBEB6A7F7B8B0A8B7B9B3B23FA0";

    public static final byte[][] tables = new byte[1][0x80];

    static {
        for (int i = 0; i < 0x80; i++) {
            tables[0][i] = (byte) Integer.parseInt(IBM850.substring(i * 2, i * 2 + 2), 16);
        }
    }

    /**
     * toLatin1 gives the Latin-1 code of byte b in the given code page.
     */
    public static char toLatin1(int codePage, byte b) {
        if (codePage > 0 && (b & 0x80) != 0) {
            return (char) (tables[codePage - 1][b & 0x7F] & 0xFF);
        }
        return (char) (b & 0xFF);
    }

    /**
     * decode turns n document bytes into text through the code page, one char per byte,
     * so an index into the text is a byte offset.
     */
    public String decode(int step, boolean reverse, int codePage, byte[] buf, int off, int n,
            boolean skipControls) {
        StringBuffer text = new StringBuffer(n);
        for (int i = 0; i < n; i += step) {
            char c = toLatin1(codePage, buf[reverse ? off + n - 1 - i : off + i]);
            if (!skipControls || c >= ' ') {
                text.append(c);
            }
        }
        return text.toString();
    }

    /**
     * convert gives typed text in the form decode gives: one Latin-1 char per character, '?'
     * where Latin-1 has none.
     */
    public String convert(String text) {
        byte[] bytes = ResourceUtil.toBytes(text);
        return ResourceUtil.fromBytes(bytes, 0, bytes.length);
    }
}
