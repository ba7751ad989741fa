/*
 * Sets up the display, settings, commands and reading canvas once, then shows the storage folder
 * as a list. Choosing a zip archive lists its entries in place of the folder. Choosing any other
 * file, or an archive entry, hands its path to the canvas to read. The archive field records which
 * of the two lists is showing, and commandAction uses it to decide what a choice means.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The reader: lists the text files and zip archives in the storage folder and opens the chosen
 * one on the reading canvas.
 */
public class MIDlet1 extends MIDlet implements CommandListener {

    public static ReadingCanvas controller;
    public static CharTable converter;

    Display display;
    List list;
    /**
     * The archive whose entries the list shows, or null when it shows the storage folder.
     */
    String archive;
    Command open, delete, back, exit;

    protected void startApp() {
        // startApp runs again when the app resumes after pauseApp, so a built canvas means setup
        // is done and must not be repeated.
        if (controller != null) {
            return;
        }
        display = Display.getDisplay(this);
        FileStream.init();
        Settings.load();
        converter = new CharTable();
        open = new Command(Colors.texts[Colors.OPEN], Command.ITEM, 1);
        delete = new Command(Colors.texts[Colors.DELETE], Command.ITEM, 2);
        back = new Command(Colors.texts[Colors.BACK], Command.BACK, 3);
        exit = new Command(Colors.texts[Colors.EXIT], Command.EXIT, 4);
        try {
            controller = new ReadingCanvas(this);
            // The screen size is read from the canvas before the renderer is made, because the
            // renderer is built for these dimensions.
            Settings.screenWidth = controller.getWidth();
            Settings.screenHeight = controller.getHeight();
            // the worker polls the canvas as soon as it starts
            controller.renderer = new PageRenderer(Settings.screenWidth, Settings.screenHeight);
            // The code page comes from the CodePage setting, 0 by default, which reads bytes as
            // Latin-1.
            controller.renderer.setFont(new SystemFont(Font.SIZE_MEDIUM,
                    ResourceUtil.COLORS[Settings.backgroundColor], Settings.number("CodePage", 0)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        showList(null);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Stops the worker thread and the canvas's repaint timer.
        controller.renderer.stop();
        controller.timer.cancel();
    }

    /**
     * showList lists the storage folder, or the entries of the given archive.
     */
    void showList(String archive) {
        String[] names;
        if (archive == null) {
            Vector files = FileStream.listDirectory(FileStream.rootPath);
            names = new String[files.size()];
            files.copyInto(names);
        } else {
            names = ZipFiles.listEntries(archive);
            if (names == null) {
                alert(Colors.texts[Colors.BAD_ARCHIVE], list);
                return;
            }
        }
        // The archive is recorded only after its entries were read, so a bad archive leaves the
        // earlier view and field as they were.
        this.archive = archive;
        // The folder list's title is the root path and the free space in kilobytes, so 2048000
        // free bytes give "2000K".
        list = new List(archive == null ? FileStream.rootPath + " "
                + FileStream.getFreeSpace() / 1024 + "K" : archive, List.IMPLICIT);
        for (int i = 0; i < names.length; i++) {
            // Names ending in '/' are folders, so they are left out of both lists.
            if (!names[i].endsWith("/")) {
                list.append(names[i], null);
            }
        }
        list.setSelectCommand(open);
        // Delete is offered only for the storage folder, and Back only inside an archive.
        list.addCommand(archive == null ? delete : back);
        list.addCommand(exit);
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    void alert(String text, Displayable next) {
        display.setCurrent(new Alert(null, text, null, AlertType.INFO), next);
    }

    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exit) {
            exit();
        } else if (c == back) {
            showList(null);
        } else if (list.getSelectedIndex() >= 0) {
            String name = list.getString(list.getSelectedIndex());
            String path = "JSR75:" + FileStream.rootPath + name;
            if (archive != null) {
                // Inside an archive both the select command and any other remaining command open
                // the entry.
                controller.open("zipfile:" + archive + "," + name);
            } else if (c == delete) {
                FileStream.deleteFileTree(path, true);
                showList(null);
            } else if (ZipFiles.isZipFile(path)) {
                showList(path);
            } else {
                controller.open(path);
            }
        }
    }
}
