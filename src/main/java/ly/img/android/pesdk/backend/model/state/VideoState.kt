package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/**
 * The play state of the video: its duration, the clock of the preview or export, and the
 * requests of the play button, the seek bar and the export.
 */
class VideoState : StateObservable() {

  /** The duration of the composition or loaded video; -1 when there is none. */
  @Volatile
  var durationInNanoseconds: Long = -1

  /** The time of the frame shown or exported. */
  @Volatile
  var presentationTimeInNanoseconds: Long = 0

  /** The time that the last [seekTo] asked for. */
  @Volatile
  var seekTimeInNanoseconds: Long = 0
    /**
     * Only seekTo writes it, before REQUEST_SEEK goes out, so handlers read the new time.
     */
    private set

  /** False once an export has passed its last frame. */
  @Volatile
  var hasNextFrame: Boolean = false

  /**
   * Only dispatches; the playing state itself is kept by the listeners.
   */
  fun startVideo() = dispatchEvent(Event.VIDEO_START)

  fun stopVideo() = dispatchEvent(Event.VIDEO_STOP)

  fun startSeek() = dispatchEvent(Event.SEEK_START)

  fun seekTo(timeInNanoseconds: Long) {
    // Set before the dispatch so synchronous listeners already see it.
    seekTimeInNanoseconds = timeInNanoseconds
    dispatchEvent(Event.REQUEST_SEEK)
  }

  fun stopSeek() = dispatchEvent(Event.SEEK_STOP)

  /** Asks the export's frame source for the next frame. */
  fun wantNextFrame() = dispatchEvent(Event.REQUEST_NEXT_FRAME)

  @ImglyEvents
  object Event {
    // Names are "VideoState." plus the event. StateHandler turns the dots into underscores to find
    // the call class, so VideoState.REQUEST_SEEK loads $EventCall_VideoState_REQUEST_SEEK.
    private const val CLASS = "VideoState"
    const val VIDEO_START = "$CLASS.VIDEO_START"
    const val VIDEO_STOP = "$CLASS.VIDEO_STOP"
    const val SEEK_START = "$CLASS.SEEK_START"
    const val SEEK_STOP = "$CLASS.SEEK_STOP"
    const val REQUEST_SEEK = "$CLASS.REQUEST_SEEK"
    const val REQUEST_NEXT_FRAME = "$CLASS.REQUEST_NEXT_FRAME"
  }
}
