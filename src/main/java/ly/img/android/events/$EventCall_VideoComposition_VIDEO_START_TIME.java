/*
 * Dispatches the "VideoComposition.VIDEO_START_TIME" event over the listeners of an
 * EventSetInterface. A static initializer adds one instance to
 * ImglyEventDispatcher.eventInterfaces keyed by that string. All three methods run the same steps:
 * they acquire the read lock, fetch listeners with get from index 0 up to the first null, and pass
 * each one to the receiver interface of their variant. They release the lock in a finally block.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_VideoComposition_VIDEO_START_TIME implements EventCall {
    static {
        // Until this class is loaded, the dispatcher table holds no entry from it for this key.
        ImglyEventDispatcher.eventInterfaces.put("VideoComposition.VIDEO_START_TIME", new $EventCall_VideoComposition_VIDEO_START_TIME());

    }

    @Override
    public void call(EventSetInterface event) {
        if (event.readLock()) {
            Object listener;
            try {
                int i = 0;
                // Post-increment reads index i and then advances it. Two listeners therefore need
                // three get calls, with indexes 0, 1 and 2, where the last returns null.
                while ((listener = event.get(i++)) != null) {
                    ((Synchrony) event).$callEvent_VideoComposition_VIDEO_START_TIME(listener);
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
                    ((MainThread) event).$callEvent_VideoComposition_VIDEO_START_TIME_MAIN_TREAD(listener);
                }
            } finally {
                event.readUnlock();
            }
        }
    }

    /**
     * Callbacks run on the calling thread. The name reflects only the WorkerThread receiver that
     * is used.
     */
    @Override
    public void callOnWorkerThread(EventSetInterface event) {
        if (event.readLock()) {
            Object listener;
            try {
                int i = 0;
                while ((listener = event.get(i++)) != null) {
                    ((WorkerThread) event).$callEvent_VideoComposition_VIDEO_START_TIME_WORKER_THREAD(listener);
                }
            } finally {
                // Keeps lock and unlock paired on every path that acquired the lock.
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

        void $callEvent_VideoComposition_VIDEO_START_TIME(T object);
    }


    /**
     * Receiver used by {@link #callInMainThread(EventSetInterface)}.
     *
     * @param <T> Any type of the event or Object
     */
    public interface MainThread<T> {

        void $callEvent_VideoComposition_VIDEO_START_TIME_MAIN_TREAD(T object);
    }

    /**
     * Receiver used by {@link #callOnWorkerThread(EventSetInterface)}.
     *
     * @param <T> Any type of the event or Object
     */
    public interface WorkerThread<T> {

        /**
         * Receives each listener while the read lock is held, in the order that get returns them.
         */
        void $callEvent_VideoComposition_VIDEO_START_TIME_WORKER_THREAD(T object);
    }


}
