/*
 * Holds the trim start, trim end and mute flag as plain volatile fields; each setter compares,
 * stores, then dispatches, so listeners are told only of real changes and can read the new value.
 */
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;

/**
 * The trim window of the video and its mute state; each change is dispatched under its event name.
 * An end of -1 means "not trimmed at the end".
 */
public class TrimSettings extends ImglySettings {
    public static final String START_TIME = "TrimSettings.START_TIME";
    public static final String END_TIME = "TrimSettings.END_TIME";
    public static final String MUTE_STATE = "TrimSettings.MUTE_STATE";

    private volatile long startTimeInNanoseconds = 0;
    private volatile long endTimeInNanoseconds = -1;
    private volatile boolean muted = false;

    public TrimSettings() {
        // These fields are not value() delegates, so a parcel of these settings holds no values.
        super(null);
    }

    public long getStartTimeInNanoseconds() {
        return startTimeInNanoseconds;
    }

    public void setStartTimeInNanoseconds(long value) {
        if (startTimeInNanoseconds != value) {
            startTimeInNanoseconds = value;
            // Sent after the store, so a listener sees the new start; with no bound handler
            // nothing is sent.
            dispatchEvent(START_TIME);
        }
    }

    public long getEndTimeInNanoseconds() {
        return endTimeInNanoseconds;
    }

    public void setEndTimeInNanoseconds(long value) {
        if (endTimeInNanoseconds != value) {
            endTimeInNanoseconds = value;
            dispatchEvent(END_TIME);
        }
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean value) {
        if (muted != value) {
            muted = value;
            dispatchEvent(MUTE_STATE);
        }
    }
}
