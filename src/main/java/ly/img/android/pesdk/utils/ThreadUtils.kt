package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper

object ThreadUtils {
  /**
   * The handler is made on the first post, not when the object loads.
   */
  private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

  /** Runs [action] on the main looper. */
  @JvmStatic
  fun postToMainThread(action: () -> Unit) {
    mainHandler.post(action)
  }
}
