package ly.img.android.pesdk.backend.model.state.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ly.img.android.pesdk.backend.model.EventCall;

/**
 * Holds the event calls by event name; each {@code $EventCall_*} class adds itself when it loads.
 */
public final class ImglyEventDispatcher {
    /**
     * Concurrent, because call classes load on whichever thread first dispatches their event.
     */
    public static final Map<String, EventCall> eventInterfaces = new ConcurrentHashMap<>();

    private ImglyEventDispatcher() {
    }
}
