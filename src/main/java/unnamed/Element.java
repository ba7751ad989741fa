package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Holds shared layout and state fields. Subclasses supply drawing, measuring and byte lookup.
 */
public abstract class Element {

    public byte type;
    public int width;
    public byte align;
    public byte style;
    public byte flags;
    public boolean focused;
    public boolean enabled;
    public boolean selected;
    public int anchor;
    public int extent;

    /**
     * Declaring Exception here forces every subclass constructor to declare or handle it.
     */
    public Element() throws Exception {
    }

    public abstract void drawText(Graphics g, int ghost, int color, String err);

    public abstract void drawImage(Graphics g, int left, int width, byte[] inc,
            int count, int height, boolean div4, boolean div2others);

    public abstract int readValue(byte[] source, int offset);

    public abstract int measureText(String err);

    public abstract int lookupIndex(byte c);
}
