package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/** Simple provider class to get [TrimSettings] instances*/
internal class TrimSettingsModelProvider(private val stateObservable: StateObservable) :
    () -> TrimSettings {
    /**
     * Looked up on every call, so callers get the state model the observable holds at that time.
     */
    override fun invoke() = stateObservable.getStateModel(TrimSettings::class.java)
}
