package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The page font: its line height, background colour and code page, with drawing and measuring
 * supplied by subclasses.
 */
public abstract class Element {

    public byte height;
    public int width;
    public byte align;
    public byte codePage;
    public byte flags;
    public boolean focused;
    public boolean enabled;
    public boolean selected;
    public int anchor;
    public int background;

    /**
     * Declaring Exception here forces every subclass constructor to declare or handle it.
     */
    public Element() throws Exception {
    }

    public abstract void drawText(Graphics g, int x, int y, String text);

    public abstract void drawBytes(Graphics g, int x, int y, byte[] buf,
            int off, int len, boolean backward, boolean rightToLeft);

    public abstract int measureBytes(byte[] buf, int len);

    public abstract int measureText(String text);

    public abstract int charWidth(byte c);
}
