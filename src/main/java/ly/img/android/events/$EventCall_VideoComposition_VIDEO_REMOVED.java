/*
 * Sends the "VideoComposition.VIDEO_REMOVED" event to each listener of an EventSetInterface. A
 * single instance is registered in ImglyEventDispatcher.eventInterfaces under that key when the
 * class initializes. Each variant takes the read lock, iterates listeners by index until a null is
 * returned, and calls the matching receiver method on the event set cast to that receiver's
 * interface. The lock is released in a finally block.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_VideoComposition_VIDEO_REMOVED implements EventCall {
    static {
        ImglyEventDispatcher.eventInterfaces.put("VideoComposition.VIDEO_REMOVED", new $EventCall_VideoComposition_VIDEO_REMOVED());

    }

    @Override
    public void call(EventSetInterface event) {
        // If the lock is not granted, the method returns without calling any listener and without
        // unlocking.
        if (event.readLock()) {
            Object listener;
            try {
                int i = 0;
                // Tracing three listeners: indexes 0, 1 and 2 are delivered in that order, and
                // get(3) returning null ends the loop.
                while ((listener = event.get(i++)) != null) {
                    ((Synchrony) event).$callEvent_VideoComposition_VIDEO_REMOVED(listener);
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
                    ((MainThread) event).$callEvent_VideoComposition_VIDEO_REMOVED_MAIN_TREAD(listener);
                }
            } finally {
                event.readUnlock();
            }
        }
    }

    /**
     * Threading is not handled here. Only the receiver differs from call, with WorkerThread in
     * place of Synchrony.
     */
    @Override
    public void callOnWorkerThread(EventSetInterface event) {
        if (event.readLock()) {
            Object listener;
            try {
                int i = 0;
                while ((listener = event.get(i++)) != null) {
                    ((WorkerThread) event).$callEvent_VideoComposition_VIDEO_REMOVED_WORKER_THREAD(listener);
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

        /**
         * Receives one listener per call, always under the read lock taken in call.
         */
        void $callEvent_VideoComposition_VIDEO_REMOVED(T object);
    }


    /**
     * Receiver used by {@link #callInMainThread(EventSetInterface)}.
     *
     * @param <T> Any type of the event or Object
     */
    public interface MainThread<T> {

        void $callEvent_VideoComposition_VIDEO_REMOVED_MAIN_TREAD(T object);
    }

    /**
     * Receiver used by {@link #callOnWorkerThread(EventSetInterface)}.
     *
     * @param <T> Any type of the event or Object
     */
    public interface WorkerThread<T> {

        void $callEvent_VideoComposition_VIDEO_REMOVED_WORKER_THREAD(T object);
    }


}
