/*
 * Notifies listeners of the "VideoComposition.VIDEO_SELECTED" event. Class initialization puts one
 * shared instance into ImglyEventDispatcher.eventInterfaces under that key string. Each of the
 * three methods locks the event set for reading, pulls listeners by ascending index until get
 * yields null, and forwards each one to the event set cast to the receiver interface for that
 * variant. The lock is released even on failure.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_VideoComposition_VIDEO_SELECTED implements EventCall {
    static {
        // Registration happens as a side effect of class initialization, and the instance it
        // stores keeps no fields.
        ImglyEventDispatcher.eventInterfaces.put("VideoComposition.VIDEO_SELECTED", new $EventCall_VideoComposition_VIDEO_SELECTED());

    }

    /**
     * Before any cast, the event set must implement Synchrony when it has listeners. It is the
     * event set, not the listener, that receives the callback.
     */
    @Override
    public void call(EventSetInterface event) {
        if (event.readLock()) {
            Object listener;
            try {
                int i = 0;
                while ((listener = event.get(i++)) != null) {
                    ((Synchrony) event).$callEvent_VideoComposition_VIDEO_SELECTED(listener);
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
                    ((MainThread) event).$callEvent_VideoComposition_VIDEO_SELECTED_MAIN_TREAD(listener);
                }
            } finally {
                // Because the unlock is in finally, a throwing listener stops the loop early but
                // still releases the lock.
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
                    ((WorkerThread) event).$callEvent_VideoComposition_VIDEO_SELECTED_WORKER_THREAD(listener);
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

        void $callEvent_VideoComposition_VIDEO_SELECTED(T object);
    }


    /**
     * Receiver used by {@link #callInMainThread(EventSetInterface)}.
     *
     * @param <T> Any type of the event or Object
     */
    public interface MainThread<T> {

        /**
         * Called from callInMainThread once for each listener, in index order.
         */
        void $callEvent_VideoComposition_VIDEO_SELECTED_MAIN_TREAD(T object);
    }

    /**
     * Receiver used by {@link #callOnWorkerThread(EventSetInterface)}.
     *
     * @param <T> Any type of the event or Object
     */
    public interface WorkerThread<T> {

        void $callEvent_VideoComposition_VIDEO_SELECTED_WORKER_THREAD(T object);
    }


}
