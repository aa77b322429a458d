package ly.img.android.pesdk.utils

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** Calls its callback once, on a timer thread of its own, after the last [setTimeOut]'s delay. */
class TimeOutObject<T> {
  interface Callback<T> {
    fun onTimeOut(obj: T)
  }

  /**
   * A daemon thread, so a pending timeout does not keep the process running.
   */
  private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "time out").apply { isDaemon = true } }
  private var callback: Callback<T>? = null
  private var pending: ScheduledFuture<*>? = null

  fun setCallback(callback: Callback<T>): TimeOutObject<T> = apply { this.callback = callback }

  /** (Re)starts the timer: a call before it fires moves the callback back. */
  @Synchronized
  fun setTimeOut(milliseconds: Long, obj: T) {
    // cancel(false) lets a callback already running finish; only one not yet started is dropped.
    pending?.cancel(false)
    pending = timer.schedule({ callback?.onTimeOut(obj) }, milliseconds, TimeUnit.MILLISECONDS)
  }
}
