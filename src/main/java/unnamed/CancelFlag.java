package unnamed;

/**
 * Loads documents for the worker. cancelled is set by PageRenderer.cancelWork, and long loops
 * stop when it is set.
 */
public class CancelFlag {

    public static volatile boolean cancelled;

    /**
     * load closes the old document and makes the new one Settings.document, or leaves it null
     * when the document cannot be opened.
     *
     * @param path path of the document
     * @param resource an open stream to read it from, or null to open path
     * @param pending true to leave the cache fill for a later startFlush, false to fill it now
     */
    public static void load(String path, ResourceStream resource, boolean pending) {
        cancelled = false;
        if (Settings.document != null) {
            Settings.document.close();
            Settings.document = null;
        }
        try {
            if (resource == null) {
                resource = ResourceOpener.open(path);
            }
            Settings.document = new Document(resource);
            if (!pending) {
                Settings.document.fillCache();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        PageRenderer.progress = 100;
        PageRenderer.searching = false;
    }
}
