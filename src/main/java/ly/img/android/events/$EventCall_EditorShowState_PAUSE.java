package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

/**
 * Dispatches "EditorShowState.PAUSE" to every listener in an event set. The set must
 * implement the receiver interface matching the dispatch path; registered when the class loads.
 */
public class $EventCall_EditorShowState_PAUSE implements EventCall {
    static {
        // Runs once, at class load. Dispatch under this path finds no handler until the class has
        // been loaded, and the key must match the path exactly.
        ImglyEventDispatcher.eventInterfaces.put("EditorShowState.PAUSE", new $EventCall_EditorShowState_PAUSE());

    }

    @Override
    public void call(EventSetInterface event) {
        // When the lock is refused, no listener is called and nothing is unlocked.
        if (event.readLock()) {
            Object listener;
            try {
                int i = 0;
                // Ends at the first null from get, so a null slot hides later listeners. The cast
                // happens per listener, so a set without Synchrony fails only if it has one.
                while ((listener = event.get(i++)) != null) {
                    ((Synchrony) event).$callEvent_EditorShowState_PAUSE(listener);
                }
            } finally {
                // Unlocks even when a listener throws. Listeners after it miss this pause.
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
                    ((MainThread) event).$callEvent_EditorShowState_PAUSE_MAIN_TREAD(listener);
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
                    ((WorkerThread) event).$callEvent_EditorShowState_PAUSE_WORKER_THREAD(listener);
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

        void $callEvent_EditorShowState_PAUSE(T object);
    }


    /**
     * Receiver used by {@link #callInMainThread(EventSetInterface)}.
     *
     * @param <T> Any type of the event or Object
     */
    public interface MainThread<T> {

        void $callEvent_EditorShowState_PAUSE_MAIN_TREAD(T object);
    }

    /**
     * Receiver used by {@link #callOnWorkerThread(EventSetInterface)}.
     *
     * @param <T> Any type of the event or Object
     */
    public interface WorkerThread<T> {

        void $callEvent_EditorShowState_PAUSE_WORKER_THREAD(T object);
    }


}
