/*
 * Fans the "VideoComposition.VIDEO_ADDED" event out to registered listeners. When the class
 * initializes, it puts one instance into ImglyEventDispatcher.eventInterfaces under that key. Each
 * of the three dispatch methods holds the event set's read lock while it iterates listeners from
 * index 0 until get returns null. Each method forwards every listener to the event set through its
 * own receiver interface and releases the lock afterward.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_VideoComposition_VIDEO_ADDED implements EventCall {
    static {
        ImglyEventDispatcher.eventInterfaces.put("VideoComposition.VIDEO_ADDED", new $EventCall_VideoComposition_VIDEO_ADDED());

    }

    /**
     * The event set must also implement Synchrony whenever it holds at least one listener, or the
     * cast in the loop throws. With no listeners, the loop ends before any cast is made.
     */
    @Override
    public void call(EventSetInterface event) {
        if (event.readLock()) {
            Object listener;
            try {
                int i = 0;
                while ((listener = event.get(i++)) != null) {
                    ((Synchrony) event).$callEvent_VideoComposition_VIDEO_ADDED(listener);
                }
            } finally {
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
                    ((MainThread) event).$callEvent_VideoComposition_VIDEO_ADDED_MAIN_TREAD(listener);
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
                    ((WorkerThread) event).$callEvent_VideoComposition_VIDEO_ADDED_WORKER_THREAD(listener);
                }
            } finally {
                // Releasing in finally means an exception from a listener callback still unlocks
                // before it propagates.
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

        /**
         * Called once per non-null listener, in index order, while the read lock is held.
         */
        void $callEvent_VideoComposition_VIDEO_ADDED(T object);
    }


    /**
     * Receiver used by {@link #callInMainThread(EventSetInterface)}.
     *
     * @param <T> Any type of the event or Object
     */
    public interface MainThread<T> {

        void $callEvent_VideoComposition_VIDEO_ADDED_MAIN_TREAD(T object);
    }

    /**
     * Receiver used by {@link #callOnWorkerThread(EventSetInterface)}.
     *
     * @param <T> Any type of the event or Object
     */
    public interface WorkerThread<T> {

        void $callEvent_VideoComposition_VIDEO_ADDED_WORKER_THREAD(T object);
    }


}
