package ly.img.android.pesdk.backend.model;

/**
 * Delivers one event to the listeners of an event set, on the thread that the method names.
 */
public interface EventCall {
    /**
     * Runs the listeners of the event set right away, on the thread that dispatches.
     */
    void call(EventSetInterface event);

    void callInMainThread(EventSetInterface event);

    void callOnWorkerThread(EventSetInterface event);
}
