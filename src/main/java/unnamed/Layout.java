package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The status bar that the reading canvas draws above or below the page.
 */
public class Layout {

    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
    public static int statusBarHeight = font.getHeight() + 1;

    /**
     * drawStatusBar draws text on the bar, at the top for statusBarMode 1 and at the bottom for
     * 2.
     */
    public static void drawStatusBar(Graphics g, String text) {
        int y = (Settings.statusBarMode == 1) ? 0 : Settings.screenHeight - statusBarHeight;
        g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        g.setColor(0x000000);
        g.fillRect(0, y, Settings.screenWidth, statusBarHeight);
        g.setColor(0xffffff);
        g.setFont(font);
        g.drawString(text, 1, y + 1, Graphics.TOP | Graphics.LEFT);
    }
}
