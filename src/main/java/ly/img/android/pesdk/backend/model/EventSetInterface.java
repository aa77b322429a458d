package ly.img.android.pesdk.backend.model;

/**
 * The listeners of one accessor, read by index between readLock() and readUnlock().
 */
public interface EventSetInterface {
    /**
     * Callers read get(0), get(1) and on until null, then call readUnlock.
     */
    boolean readLock();

    /** @return the listener at index, or null past the last one. */
    Object get(int index);

    void readUnlock();
}
