package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.microemu.app.Headless;
import org.microemu.microedition.ImplFactory;

/** Starts MIDlet1 once a test JVM on MicroEmulator, with user.home in a folder of its own. */
public class Emulator {

    /** The page font, recording each line it draws as "y x text". */
    static class RecordingFont extends SystemFont {
        final List<String> lines = new ArrayList<>();
        /** Makes the next line drawn fail, as a failed read or draw on the worker would. */
        boolean fail;

        RecordingFont() throws Exception {
            super(Font.SIZE_MEDIUM, ResourceUtil.COLORS[Settings.backgroundColor], 0);
        }

        @Override
        public synchronized void drawText(Graphics g, int x, int y, String text) {
            if (fail) {
                fail = false;
                throw new IllegalStateException("draw failed");
            }
            lines.add(String.format("%04d %04d %s", y, x, text));
            super.drawText(g, x, y, text);
        }

        synchronized List<String> take() {
            List<String> copy = new ArrayList<>(lines);
            lines.clear();
            copy.sort(null);
            return copy;
        }
    }

    static File storage;
    static ReadingCanvas canvas;
    static RecordingFont font;

    static synchronized void start() throws Exception {
        if (canvas != null) {
            return;
        }
        File home = Files.createTempDirectory("reader").toFile();
        System.setProperty("user.home", home.getPath());
        File root = new File(home, ".microemulator/filesystem/root1");
        root.mkdirs();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--impl",
                "org.microemu.cldc.file.FileSystem", "unnamed.MIDlet1"});
        waitFor(() -> MIDlet1.controller != null && MIDlet1.controller.midlet.list != null);
        canvas = MIDlet1.controller;
        storage = new File(root.getParentFile(), FileStream.rootPath);
        font = new RecordingFont();
        onUi(() -> canvas.renderer.setFont(font));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Runs r on the event thread, as the phone's keys and commands run. */
    static void onUi(Runnable r) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        canvas.midlet.display.callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        done.await(20, TimeUnit.SECONDS);
    }

    /** Waits until the canvas waits for no job but, at most, the cache fill. */
    static void settle() throws InterruptedException {
        boolean[] ready = new boolean[1];
        waitFor(() -> {
            try {
                onUi(() -> ready[0] = canvas.job == 0 || canvas.job == 5);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
            return ready[0];
        });
    }

    /** The JSR-75 file connections that MicroEmulator holds open. */
    static int openConnections() throws Exception {
        Object files = ImplFactory.getCGFImplementation("file:///");
        Field open = files.getClass().getDeclaredField("openConnection");
        open.setAccessible(true);
        return ((List<?>) open.get(files)).size();
    }

    static String book(String name, String text) throws Exception {
        return book(name, text.getBytes(StandardCharsets.ISO_8859_1));
    }

    static String book(String name, byte[] bytes) throws Exception {
        Files.write(new File(storage, name).toPath(), bytes);
        return "JSR75:" + FileStream.rootPath + name;
    }

    /** Opens the document as a user choosing it in the list and returns page 0's lines. */
    static List<String> open(String path) throws Exception {
        font.take();
        onUi(() -> canvas.open(path));
        settle();
        return font.take();
    }

    static List<String> key(int keyCode) throws Exception {
        font.take();
        onUi(() -> canvas.keyPressed(keyCode));
        settle();
        return font.take();
    }

    static String text(List<String> lines) {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            text.append(line.substring(10)).append(' ');
        }
        return text.toString();
    }
}
