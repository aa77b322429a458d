package ly.img.android.pesdk.backend.model.state.manager

/** A part of the editor that works with the state models of one [StateHandler]. */
interface StateHandlerBindable {
  /**
   * Non-null here, unlike StateObservable's.
   */
  var stateHandler: StateHandler
}
