package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The page font: the phone's own glyphs. type is the line height, extent the background colour
 * and style the code page of the document's bytes.
 */
public class SystemFont extends Element {

    private Font font;
    private int color;

    public SystemFont(int size, int background, int codePage) throws Exception {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        type = (byte) font.getHeight();
        extent = background;
        style = (byte) codePage;
        // black text on a light background, white on a dark one
        color = (((background >> 16) & 0xff) + ((background >> 8) & 0xff)
                + (background & 0xff) > 3 * 127) ? 0x000000 : 0xffffff;
    }

    public void drawText(Graphics g, int x, int y, String text) {
        g.setColor(color);
        g.setFont(font);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * drawImage draws n bytes of buf at x, y. A backward line is held reversed, and right to left
     * reverses it too.
     */
    public void drawImage(Graphics g, int x, int y, byte[] buf, int off, int n,
            boolean backward, boolean rightToLeft) {
        drawText(g, x, y, MIDlet1.converter.decode(1, backward != rightToLeft, style, buf, off, n,
                true));
    }

    /**
     * readValue gives the width of the first n bytes of buf.
     */
    public int readValue(byte[] buf, int n) {
        int width = 0;
        for (int i = 0; i < n; i++) {
            width += lookupIndex(buf[i]);
        }
        return width;
    }

    public int measureText(String text) {
        return font.stringWidth(text);
    }

    /**
     * lookupIndex gives the width of one byte's glyph; control characters have none.
     */
    public int lookupIndex(byte c) {
        char ch = CharTable.toLatin1(style, c);
        return (ch < ' ') ? 0 : font.charWidth(ch);
    }
}
