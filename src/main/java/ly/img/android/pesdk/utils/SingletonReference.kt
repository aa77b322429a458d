package ly.img.android.pesdk.utils

/** Holds at most one instance, made by [create] on the first read of [value]. */
class SingletonReference<T>(private val create: () -> T) {
  private var instance: T? = null

  val value: T
    @Synchronized get() = instance ?: create().also { instance = it }

  @Synchronized
  fun exists() = instance != null

  @Synchronized
  fun getIfExists(): T? = instance

  /** Drops the instance, if there is one, and hands it to [action]. */
  fun destroy(action: (T) -> Unit) {
    // The instance is taken under the lock, but [action] runs outside it. A read of value
    // meanwhile creates a new instance.
    val old = synchronized(this) { instance.also { instance = null } }
    old?.let(action)
  }
}
