package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The reading canvas: shows the page PageRenderer drew last, turns pages on the keys bound in
 * config.txt and runs Find. Every renderer call is made on the event thread; the worker's poll
 * brings the end of a job there too.
 */
public class ReadingCanvas extends Canvas implements CommandListener, Runnable {

    PageRenderer renderer;
    MIDlet1 midlet;
    /**
     * The open document's path and the buffer on screen, -1 while none is.
     */
    String path;
    int shown = -1;
    /**
     * The renderer's job that the canvas waits for, by PageRenderer's mode numbers: 1 a page, 3
     * a load, 4 a find and 5 a cache fill; 0 while it waits for none.
     */
    int job;
    Command find, back, exit, ok, cancel;
    TextBox findBox;
    Timer timer = new Timer();

    public ReadingCanvas(MIDlet1 midlet) {
        this.midlet = midlet;
        find = new Command(Colors.texts[Colors.FIND], Command.SCREEN, 1);
        back = new Command(Colors.texts[Colors.BACK], Command.BACK, 2);
        exit = new Command(Colors.texts[Colors.EXIT], Command.EXIT, 3);
        ok = new Command(Colors.texts[Colors.OK], Command.OK, 1);
        cancel = new Command(Colors.texts[Colors.BACK], Command.BACK, 2);
        addCommand(find);
        addCommand(back);
        addCommand(exit);
        setCommandListener(this);
        findBox = new TextBox(Colors.texts[Colors.FIND], "", 64, TextField.ANY);
        findBox.addCommand(ok);
        findBox.addCommand(cancel);
        findBox.setCommandListener(this);
        // keeps the progress in the status bar moving while a job runs
        timer.schedule(new TimerTask() {
            public void run() {
                if (job != 0) {
                    repaint();
                }
            }
        }, 500, 500);
    }

    void open(String path) {
        this.path = path;
        shown = -1;
        renderer.cancelWork();
        renderer.clearSlots();
        job = 3;
        renderer.startLoad(path, null, true);
        midlet.display.setCurrent(this);
    }

    /**
     * Called by the worker when a job ends; the result is shown on the event thread.
     */
    public void poll() {
        midlet.display.callSerially(this);
    }

    public void run() {
        // the worker polls once as it starts, before the constructor has returned the renderer
        if (renderer == null || !renderer.isIdle()) {
            return;
        }
        int done = job;
        job = 0;
        if (done == 3) {
            if (Settings.document == null) {
                midlet.alert(Colors.texts[Colors.CANNOT_OPEN], midlet.list);
                return;
            }
            showPage(0);
        } else if (done == 4) {
            if (renderer.searchPosition == -1) {
                midlet.alert(Colors.texts[Colors.NOT_FOUND], this);
            } else {
                showPage(renderer.searchPosition);
            }
        } else if (done == 1) {
            pageShown();
        }
        repaint();
    }

    private void showPage(int position) {
        if (renderer.requestNextPage(position)) {
            job = 1;
        } else {
            pageShown();
        }
    }

    /**
     * Shows the buffer just drawn, then fills the cache unless the document is in it already.
     */
    private void pageShown() {
        shown = renderer.frameIndex;
        if (CacheRegistry.get(ResourceStream.cacheKey(path)) == null) {
            job = 5;
            renderer.startFlush();
        }
        repaint();
    }

    protected void keyPressed(int keyCode) {
        if (shown < 0 || job == 3 || job == 4) {
            return;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception ex) {
        }
        if (ResourceUtil.isKeyBound("NEXT", keyCode, action, false)) {
            showPage(renderer.bottomLines[shown]);
        } else if (ResourceUtil.isKeyBound("PREV", keyCode, action, false)
                && renderer.topLines[shown] > 0) {
            if (renderer.requestPrevPage(renderer.topLines[shown])) {
                job = 1;
            } else {
                pageShown();
            }
        }
    }

    protected void sizeChanged(int width, int height) {
        if (renderer == null || (width == Settings.screenWidth && height == Settings.screenHeight)) {
            return;
        }
        Settings.screenWidth = width;
        Settings.screenHeight = height;
        int top = (shown >= 0) ? renderer.topLines[shown] : -1;
        renderer.recreateImages();
        shown = -1;
        if (job != 3) {
            job = 0;
        }
        if (top >= 0) {
            showPage(top);
        }
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        if (shown >= 0) {
            g.drawImage(renderer.images[shown], 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(renderer.font.background);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        if (Settings.statusBarMode == 0) {
            return;
        }
        String status;
        if (job == 3 || job == 4 || job == 5) {
            status = Colors.texts[job == 3 ? Colors.LOADING : job == 4 ? Colors.FINDING
                    : Colors.CACHING] + " " + PageRenderer.progress + "%";
        } else if (shown >= 0 && Settings.document != null && Settings.document.size > 0) {
            status = (int) ((long) renderer.topLines[shown] * 100 / Settings.document.size) + "%";
        } else {
            status = "100%";
        }
        Layout.drawStatusBar(g, status);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == find) {
            midlet.display.setCurrent(findBox);
        } else if (c == ok) {
            midlet.display.setCurrent(this);
            if (shown >= 0 && findBox.getString().length() > 0) {
                job = 4;
                renderer.startFind(findBox.getString(), renderer.topLines[shown]);
            }
        } else if (c == cancel) {
            midlet.display.setCurrent(this);
        } else if (c == back) {
            renderer.cancelWork();
            job = 0;
            midlet.showList(midlet.archive);
        } else if (c == exit) {
            midlet.exit();
        }
    }
}
