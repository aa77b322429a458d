/*
 * Delivers the "VideoComposition" event to every listener in an EventSetInterface, in one of three
 * variants. Loading the class registers a single shared instance in
 * ImglyEventDispatcher.eventInterfaces under that key string. Each variant takes the event set's
 * read lock, reads listeners by ascending index until get returns null, and passes each one to the
 * event set cast to a different nested receiver interface. The event set must therefore implement
 * the receiver interface that matches the variant being called.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_VideoComposition implements EventCall {
    static {
        // Runs once, when the class is initialized, so the key gets its entry only after something
        // loads this class.
        ImglyEventDispatcher.eventInterfaces.put("VideoComposition", new $EventCall_VideoComposition());

    }

    @Override
    public void call(EventSetInterface event) {
        if (event.readLock()) {
            Object listener;
            try {
                int i = 0;
                // The index starts at 0 and the first null ends the loop. For example, listeners A
                // and B at indexes 0 and 1 are passed in that order, and get(2) returning null
                // stops the loop.
                while ((listener = event.get(i++)) != null) {
                    ((Synchrony) event).$callEvent_VideoComposition(listener);
                }
            } finally {
                // This is in finally so the read lock is released even if a listener callback
                // throws.
                event.readUnlock();
            }
        }
    }

    @Override
    public void callInMainThread(EventSetInterface event) {
        if (event.readLock()) {
            Object listener;
            try {
                int i = 0;
                while ((listener = event.get(i++)) != null) {
                    ((MainThread) event).$callEvent_VideoComposition_MAIN_TREAD(listener);
                }
            } finally {
                event.readUnlock();
            }
        }
    }

    @Override
    public void callOnWorkerThread(EventSetInterface event) {
        if (event.readLock()) {
            Object listener;
            try {
                int i = 0;
                while ((listener = event.get(i++)) != null) {
                    ((WorkerThread) event).$callEvent_VideoComposition_WORKER_THREAD(listener);
                }
            } finally {
                event.readUnlock();
            }
        }
    }

    /**
     * Receiver used by {@link #call(EventSetInterface)}.
     *
     * @param <T> Any type of the event or Object
     */
    public interface Synchrony<T> {

        void $callEvent_VideoComposition(T object);
    }


    /**
     * Receiver used by {@link #callInMainThread(EventSetInterface)}.
     *
     * @param <T> Any type of the event or Object
     */
    public interface MainThread<T> {

        void $callEvent_VideoComposition_MAIN_TREAD(T object);
    }

    /**
     * Receiver used by {@link #callOnWorkerThread(EventSetInterface)}.
     *
     * @param <T> Any type of the event or Object
     */
    public interface WorkerThread<T> {

        void $callEvent_VideoComposition_WORKER_THREAD(T object);
    }


}
