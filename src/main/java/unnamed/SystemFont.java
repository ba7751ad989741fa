package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The page font: the phone's own glyphs.
 */
public class SystemFont extends Element {

    private Font font;
    private int color;

    public SystemFont(int size, int background, int codePage) throws Exception {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        height = (byte) font.getHeight();
        this.background = background;
        this.codePage = (byte) codePage;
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
     * drawBytes draws len bytes of buf at x, y. A backward line is held reversed, and right to left
     * reverses it too.
     */
    public void drawBytes(Graphics g, int x, int y, byte[] buf, int off, int len,
            boolean backward, boolean rightToLeft) {
        drawText(g, x, y, MIDlet1.converter.decode(1, backward != rightToLeft, codePage, buf, off,
                len, true));
    }

    /**
     * measureBytes gives the width of the first len bytes of buf.
     */
    public int measureBytes(byte[] buf, int len) {
        int width = 0;
        for (int i = 0; i < len; i++) {
            width += charWidth(buf[i]);
        }
        return width;
    }

    public int measureText(String text) {
        return font.stringWidth(text);
    }

    /**
     * charWidth gives the width of one byte's glyph; control characters have none.
     */
    public int charWidth(byte c) {
        char ch = CharTable.toLatin1(codePage, c);
        return (ch < ' ') ? 0 : font.charWidth(ch);
    }
}
