/*
 * Pooled mutable rectangle: obtain takes the last returned instance from a shared deque, or makes
 * one when it is empty; recycle zeroes it before putting it back, both under the pool's lock.
 */
package ly.img.android.pesdk.backend.model.chunk

/** A pooled rectangle: take one with [obtain], hand it back with [recycle]. */
class MultiRect private constructor() {
  var left = 0f
  var top = 0f
  var right = 0f
  var bottom = 0f

  /**
   * set does not order the edges, so width and height are negative when right < left.
   */
  val width: Float get() = right - left
  val height: Float get() = bottom - top

  fun set(left: Float, top: Float, right: Float, bottom: Float): MultiRect {
    this.left = left
    this.top = top
    this.right = right
    this.bottom = bottom
    return this
  }

  fun recycle() {
    synchronized(pool) { pool.add(set(0f, 0f, 0f, 0f)) }
  }

  companion object {
    private val pool = ArrayDeque<MultiRect>()

    @JvmStatic
    fun obtain(): MultiRect = synchronized(pool) { pool.removeLastOrNull() } ?: MultiRect()
  }
}
