package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve

/** The loaded video, made from [LoadSettings.source]. */
class LoadState : StateObservable() {
  private val loadSettings: LoadSettings by stateHandlerResolve()
  private val videoState: VideoState by stateHandlerResolve()
  private val compositionSettings: VideoCompositionSettings by stateHandlerResolve()

  /**
   * Volatile because the video operation reads it on its clock and export threads.
   */
  @Volatile
  var videoSource: VideoSource? = null
    private set

  /** Opens the source of the load settings; with an empty composition it sets the video's duration. */
  fun loadSource() {
    // A null source sets videoSource to null and drops any earlier one.
    val source = loadSettings.source?.let { VideoSource.create(it) }
    videoSource = source
    // A composition with clips keeps its own duration; only an empty one takes the loaded video's.
    if (source != null && compositionSettings.videos.isEmpty()) {
      videoState.durationInNanoseconds = source.durationInNanoseconds
    }
  }
}
