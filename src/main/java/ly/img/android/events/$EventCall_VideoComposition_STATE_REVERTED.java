/*
 * Dispatches the "VideoComposition.STATE_REVERTED" event to listeners held by an
 * EventSetInterface. A static initializer stores one instance in
 * ImglyEventDispatcher.eventInterfaces, keyed by that string. The methods call, callInMainThread
 * and callOnWorkerThread share one pattern: lock for reading, walk the listeners by index until
 * null, hand each to the event set cast to Synchrony, MainThread or WorkerThread, then unlock.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_VideoComposition_STATE_REVERTED implements EventCall {
    static {
        ImglyEventDispatcher.eventInterfaces.put("VideoComposition.STATE_REVERTED", new $EventCall_VideoComposition_STATE_REVERTED());

    }

    @Override
    public void call(EventSetInterface event) {
        // A false result skips dispatch entirely. Because the try sits inside this branch,
        // readUnlock is then not called either.
        if (event.readLock()) {
            Object listener;
            try {
                int i = 0;
                // A null entry acts as the end marker, so a listener stored after a null slot is
                // never reached.
                while ((listener = event.get(i++)) != null) {
                    ((Synchrony) event).$callEvent_VideoComposition_STATE_REVERTED(listener);
                }
            } finally {
                event.readUnlock();
            }
        }
    }

    /**
     * Nothing here switches threads. This method differs from call only in the receiver interface
     * and method it invokes, so any thread choice rests with the code that calls it.
     */
    @Override
    public void callInMainThread(EventSetInterface event) {
        if (event.readLock()) {
            Object listener;
            try {
                int i = 0;
                while ((listener = event.get(i++)) != null) {
                    ((MainThread) event).$callEvent_VideoComposition_STATE_REVERTED_MAIN_TREAD(listener);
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
                    ((WorkerThread) event).$callEvent_VideoComposition_STATE_REVERTED_WORKER_THREAD(listener);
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

        void $callEvent_VideoComposition_STATE_REVERTED(T object);
    }


    /**
     * Receiver used by {@link #callInMainThread(EventSetInterface)}.
     *
     * @param <T> Any type of the event or Object
     */
    public interface MainThread<T> {

        void $callEvent_VideoComposition_STATE_REVERTED_MAIN_TREAD(T object);
    }

    /**
     * Receiver used by {@link #callOnWorkerThread(EventSetInterface)}.
     *
     * @param <T> Any type of the event or Object
     */
    public interface WorkerThread<T> {

        void $callEvent_VideoComposition_STATE_REVERTED_WORKER_THREAD(T object);
    }


}
