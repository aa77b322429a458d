/*
 * Routes the "VideoComposition.VIDEO_LIST_CHANGED" event to the listeners of an EventSetInterface.
 * A static block registers a shared instance in ImglyEventDispatcher.eventInterfaces with that
 * key. Every dispatch method follows the same sequence: readLock, then index-ordered get calls
 * until null, with each listener passed to the event set via Synchrony, MainThread or
 * WorkerThread, then readUnlock in a finally block.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_VideoComposition_VIDEO_LIST_CHANGED implements EventCall {
    static {
        // The key string is how this instance is found in the table, so it must match the name
        // used for lookup.
        ImglyEventDispatcher.eventInterfaces.put("VideoComposition.VIDEO_LIST_CHANGED", new $EventCall_VideoComposition_VIDEO_LIST_CHANGED());

    }

    @Override
    public void call(EventSetInterface event) {
        if (event.readLock()) {
            Object listener;
            try {
                int i = 0;
                // With listeners at indexes 0, 1 and 2, three callbacks run. Then get(3) returns
                // null, and i is left at 4.
                while ((listener = event.get(i++)) != null) {
                    ((Synchrony) event).$callEvent_VideoComposition_VIDEO_LIST_CHANGED(listener);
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
                    ((MainThread) event).$callEvent_VideoComposition_VIDEO_LIST_CHANGED_MAIN_TREAD(listener);
                }
            } finally {
                event.readUnlock();
            }
        }
    }

    /**
     * Despite its name, this method does not move work to another thread. It runs the callbacks on
     * whichever thread invokes it, using the WorkerThread receiver.
     */
    @Override
    public void callOnWorkerThread(EventSetInterface event) {
        if (event.readLock()) {
            Object listener;
            try {
                int i = 0;
                while ((listener = event.get(i++)) != null) {
                    ((WorkerThread) event).$callEvent_VideoComposition_VIDEO_LIST_CHANGED_WORKER_THREAD(listener);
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
         * Invoked for each listener while the read lock is held, in the same order that get
         * returns them.
         */
        void $callEvent_VideoComposition_VIDEO_LIST_CHANGED(T object);
    }


    /**
     * Receiver used by {@link #callInMainThread(EventSetInterface)}.
     *
     * @param <T> Any type of the event or Object
     */
    public interface MainThread<T> {

        void $callEvent_VideoComposition_VIDEO_LIST_CHANGED_MAIN_TREAD(T object);
    }

    /**
     * Receiver used by {@link #callOnWorkerThread(EventSetInterface)}.
     *
     * @param <T> Any type of the event or Object
     */
    public interface WorkerThread<T> {

        void $callEvent_VideoComposition_VIDEO_LIST_CHANGED_WORKER_THREAD(T object);
    }


}
