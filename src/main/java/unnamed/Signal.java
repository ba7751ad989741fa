package unnamed;

/**
 * A latch the worker waits on: a wake before the wait is not lost.
 */
public class Signal {

    private boolean woken;

    public synchronized void wake() {
        woken = true;
        notifyAll();
    }

    /**
     * waitFor returns at once if woken since the last wait, else waits until woken or until the
     * time has passed.
     *
     * @param timeout longest wait in milliseconds
     */
    public synchronized void waitFor(long timeout) {
        if (!woken) {
            try {
                wait(timeout);
            } catch (InterruptedException ex) {
            }
        }
        woken = false;
    }
}
