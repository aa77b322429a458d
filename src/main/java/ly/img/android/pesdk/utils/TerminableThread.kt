package ly.img.android.pesdk.utils

/**
 * The state of a [TerminableThread]'s loop. [notifySleep] only marks the loop asleep, so it may be
 * called under any lock; the loop then waits at its next [isAlive] read until it is woken or ended.
 */
class TerminableLoop internal constructor() {
  val pauseLock = Any()

  @Volatile
  var sleepEnacted = false
    private set

  @Volatile
  private var alive = true

  var isAlive: Boolean
    get() {
      // The loop pauses only here, when it reads isAlive while sleepEnacted is set.
      synchronized(pauseLock) {
        while (alive && sleepEnacted) {
          try {
            (pauseLock as Object).wait()
          } catch (e: InterruptedException) {
            // An interrupt ends the loop, which is how terminateAsync breaks a wait.
            alive = false
          }
        }
      }
      return alive
    }
    set(value) {
      // alive is cleared before the wake, so the woken loop leaves its wait and reads false.
      alive = value
      if (!value) wake()
    }

  fun notifySleep() {
    sleepEnacted = true
  }

  internal fun wake() = synchronized(pauseLock) {
    sleepEnacted = false
    (pauseLock as Object).notifyAll()
  }
}

/** A thread that runs [loop] with a [TerminableLoop] it can be woken and ended through. */
class TerminableThread(name: String, private val loop: (TerminableLoop) -> Unit) : Thread(name) {
  private val state = TerminableLoop()

  override fun run() = loop(state)

  fun awakeIfSleeping() = state.wake()

  /** Wakes the loop and waits for its end; with [terminate] it is told to end, else it ends by itself. */
  fun terminateSync(terminate: Boolean) {
    if (terminate) state.isAlive = false else state.wake()
    // Joining from the loop's own thread would never return, so then it only signals.
    if (currentThread() != this && isAlive) join()
  }

  /** Tells the loop to end and interrupts any wait, without waiting for it. */
  fun terminateAsync() {
    state.isAlive = false
    interrupt()
  }
}
