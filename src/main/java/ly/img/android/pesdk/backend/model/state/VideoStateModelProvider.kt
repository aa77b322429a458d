package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/** Simple provider class to get [VideoState] instances*/
internal class VideoStateModelProvider(private val stateObservable: StateObservable) :
    () -> VideoState {
    /**
     * Looked up on every call, so callers get the state model the observable holds at that time.
     */
    override fun invoke() = stateObservable.getStateModel(VideoState::class.java)
}
