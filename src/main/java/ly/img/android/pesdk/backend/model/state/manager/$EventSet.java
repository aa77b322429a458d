package ly.img.android.pesdk.backend.model.state.manager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ly.img.android.pesdk.backend.model.EventSetInterface;

/**
 * Base of the generated {@code $<Listener>_EventAccessor} classes: holds the listeners of one class
 * (weakly, so a listener that nobody keeps can unregister in its finalizer) and the event names
 * that the state handler has dispatched so far, as {@link #initStates}.
 */
public abstract class $EventSet implements EventSetInterface {
    /**
     * Empty until bind; after that it is the handler's live set, so it grows as events are
     * dispatched.
     */
    protected Set<String> initStates = Collections.emptySet();
    private StateHandler stateHandler;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final ArrayList<WeakReference<Object>> listeners = new ArrayList<>();

    void bind(StateHandler stateHandler, Set<String> initStates) {
        this.stateHandler = stateHandler;
        this.initStates = initStates;
    }

    /**
     * The monitor keeps add and remove in order. The write lock waits until readers between
     * readLock and readUnlock are done.
     */
    public synchronized void add(Object listener) {
        lock.writeLock().lock();
        try {
            listeners.add(new WeakReference<>(listener));
        } finally {
            lock.writeLock().unlock();
        }
    }

    synchronized void remove(Object listener) {
        lock.writeLock().lock();
        try {
            // Runs backwards so a removal does not shift the items still to be visited.
            for (int i = listeners.size() - 1; i >= 0; i--) {
                Object item = listeners.get(i).get();
                // Also drops references whose listener has been collected.
                if (item == null || item == listener) listeners.remove(i);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public <T extends StateObservable> T getStateModel(Class<T> type) {
        return stateHandler.getStateModel(type);
    }

    public abstract String[] getSynchronyEventNames();

    public abstract String[] getMainThreadEventNames();

    public abstract String[] getWorkerThreadEventNames();

    @Override
    public boolean readLock() {
        // A shared read lock, so several dispatches can read at once.
        lock.readLock().lock();
        return true;
    }

    /** Skips listeners that are gone, so no null stands between two live ones. */
    @Override
    public Object get(int index) {
        // Starts from the beginning on every call, so reading n listeners one by one costs O(n²).
        for (WeakReference<Object> reference : listeners) {
            Object listener = reference.get();
            // index counts down only on live entries: with [A, gone, B], get(1) returns B.
            if (listener != null && index-- == 0) return listener;
        }
        return null;
    }

    @Override
    public void readUnlock() {
        lock.readLock().unlock();
    }
}
