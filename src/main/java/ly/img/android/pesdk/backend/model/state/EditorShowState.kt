package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve

/** The editor's screen: its pause, resume and shutdown, and the region of the frame it shows. */
class EditorShowState : StateObservable() {
  private val loadState: LoadState by stateHandlerResolve()
  private val compositionSettings: VideoCompositionSettings by stateHandlerResolve()

  fun onPause() = dispatchEvent(PAUSE)

  fun onResume() = dispatchEvent(RESUME)

  fun onShutdown() = dispatchEvent(SHUTDOWN)

  /** Sets [rect] to the whole frame of the loaded video, or else of the first clip. */
  fun getCropRegion(rect: MultiRect): MultiRect {
    // The loaded video comes first; without one, the first clip of the composition is used.
    val source = loadState.videoSource ?: compositionSettings.videos.firstOrNull()?.videoSource
    // With no source at all the rect becomes 0, 0, 0, 0. Returns the rect that was passed in, not
    // a new one.
    return rect.set(0f, 0f, (source?.width ?: 0).toFloat(), (source?.height ?: 0).toFloat())
  }

  companion object {
    const val PAUSE = "EditorShowState.PAUSE"
    const val RESUME = "EditorShowState.RESUME"
    const val SHUTDOWN = "EditorShowState.SHUTDOWN"
  }
}
