package ly.img.android.pesdk.backend.model.state.manager

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import ly.img.android.pesdk.backend.model.EventCall
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * Holds the state models of one editor and carries their events to the registered listeners.
 * The [settings] handed in (for example restored from a Parcel) are bound, then get onCreate.
 */
class StateHandler(vararg settings: ImglySettings) {

  private val models = HashMap<Class<*>, StateObservable>()
  private val accessors = ConcurrentHashMap<Class<*>, `$EventSet`>()
  private val dispatchedEvents: MutableSet<String> = ConcurrentHashMap.newKeySet()
  private val worker = Executors.newSingleThreadExecutor { Thread(it, "event worker").apply { isDaemon = true } }

  init {
    // Every setting is bound before any onCreate runs, so an onCreate can resolve the other
    // handed-in settings.
    synchronized(models) { settings.forEach { models[it.javaClass] = it.also { model -> model.stateHandler = this } } }
    settings.forEach { it.onCreate() }
  }

  /** The model of [type], created with its no-argument constructor on first use. */
  fun <T : StateObservable> getStateModel(type: Class<T>): T {
    var created: T? = null
    val model = synchronized(models) {
      models.getOrPut(type) {
        // Created inside the lock, but onCreate runs outside it, so it can resolve other models
        // without a deadlock. Another thread may get the model before its onCreate finishes.
        type.getDeclaredConstructor().newInstance().also { it.stateHandler = this; created = it }
      }
    }
    created?.onCreate()
    return type.cast(model)
  }

  /** Joins [listener] to its generated `$<SimpleName>_EventAccessor`, which replays the states set before. */
  fun registerSettingsEventListener(listener: Any) {
    val type = listener.javaClass
    // One accessor per listener class. A concurrent first registration may build two, and only one
    // is kept.
    val accessor = accessors.getOrPut(type) {
      // For example, a.b.Foo gives a.b.$Foo_EventAccessor. A class with no package throws here.
      val name = "${type.`package`!!.name}.\$${type.simpleName}_EventAccessor"
      (Class.forName(name, true, type.classLoader).getDeclaredConstructor().newInstance() as `$EventSet`)
          .also { it.bind(this, dispatchedEvents) }
    }
    accessor.add(listener)
  }

  fun unregisterSettingsEventListener(listener: Any) {
    // Looks up the exact class only; with no accessor there is nothing to remove.
    accessors[listener.javaClass]?.remove(listener)
  }

  /** Calls each accessor that lists [event]: at once, on the main looper or on the one worker thread. */
  fun dispatch(event: String) {
    // Recorded first, even when no call class exists, so accessors bound later see it in
    // initStates.
    dispatchedEvents.add(event)
    val call = eventCall(event) ?: return
    accessors.values.forEach { set ->
      if (event in set.synchronyEventNames) call.call(set)
      // The synchronous call has already run; this one runs later on the main looper.
      if (event in set.mainThreadEventNames) ThreadUtils.postToMainThread { call.callInMainThread(set) }
      // There is a single worker thread, so worker events run in the order they were dispatched.
      if (event in set.workerThreadEventNames) worker.execute { call.callOnWorkerThread(set) }
    }
  }

  /**
   * Loading the class makes it register itself in eventInterfaces. If no class exists, no listener
   * handles the event.
   */
  private fun eventCall(event: String): EventCall? = ImglyEventDispatcher.eventInterfaces[event] ?: try {
    Class.forName("ly.img.android.events.\$EventCall_" + event.replace('.', '_'))
    ImglyEventDispatcher.eventInterfaces[event]
  } catch (e: ClassNotFoundException) {
    null
  }
}
