package ly.img.android.pesdk.backend.model.state.manager

/** Base of every state model: bound to one [StateHandler], through which it finds the others and dispatches. */
open class StateObservable {
  @Volatile
  var stateHandler: StateHandler? = null

  /**
   * Throws when the model is unbound, so stateHandlerResolve properties must not be read before
   * binding.
   */
  fun <T : StateObservable> getStateModel(type: Class<T>): T =
      (stateHandler ?: throw IllegalStateException("${javaClass.simpleName} is not bound to a StateHandler"))
          .getStateModel(type)

  fun dispatchEvent(event: String) {
    // An unbound model drops the event without a word.
    stateHandler?.dispatch(event)
  }

  /** Called once the model is bound to its StateHandler. */
  open fun onCreate() {}
}

/** Resolves a state model of the same StateHandler on first use. */
inline fun <reified T : StateObservable> StateObservable.stateHandlerResolve(): Lazy<T> =
    lazy { getStateModel(T::class.java) }
