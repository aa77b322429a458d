package ly.img.android.pesdk.kotlin_extension

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** A gate: [waitUntilTrue] blocks while the value is false (or until the thread is interrupted). */
class AtomicSleep(initial: Boolean) {
  private val lock = ReentrantLock()
  private val changed = lock.newCondition()
  private var value = initial

  fun set(value: Boolean) = lock.withLock {
    this.value = value
    // Wakes every waiter; each one checks the value again.
    changed.signalAll()
  }

  fun waitUntilTrue() = lock.withLock {
    try {
      while (!value) changed.await()
    } catch (e: InterruptedException) {
      // Keeps the interrupt flag set and returns, even though the value may still be false.
      Thread.currentThread().interrupt()
    }
  }
}
