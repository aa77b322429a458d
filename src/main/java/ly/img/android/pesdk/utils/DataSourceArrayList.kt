package ly.img.android.pesdk.utils

/**
 * An ArrayList that, with [linkItems], keeps the [ListInfo.prevItem] and [ListInfo.nextItem] of
 * its items pointing at their neighbours after every change; a removed item is unlinked.
 */
class DataSourceArrayList<T>(private val linkItems: Boolean) : ArrayList<T>() {

  interface ListInfo<T> {
    var prevItem: T?
    var nextItem: T?
  }

  override fun add(element: T): Boolean = super.add(element).also { relink() }

  override fun add(index: Int, element: T) {
    super.add(index, element)
    relink()
  }

  override fun addAll(elements: Collection<T>): Boolean = super.addAll(elements).also { relink() }

  override fun addAll(index: Int, elements: Collection<T>): Boolean = super.addAll(index, elements).also { relink() }

  /**
   * The replaced item is unlinked before the new one is linked.
   */
  override fun set(index: Int, element: T): T = super.set(index, element).also { unlink(it); relink() }

  override fun removeAt(index: Int): T = super.removeAt(index).also { unlink(it); relink() }

  /**
   * Unlinks only when something was actually removed.
   */
  override fun remove(element: T): Boolean = super.remove(element).also { if (it) { unlink(element); relink() } }

  override fun clear() {
    // Unlinks while the items are still listed; no relink is needed because the list ends up
    // empty.
    forEach { unlink(it) }
    super.clear()
  }

  /** Swaps the items at [i] and [j]. */
  fun swap(i: Int, j: Int) {
    // The inner set puts item i at j and returns the old item at j, which the outer set puts at i.
    super.set(i, super.set(j, get(i)))
    relink()
  }

  @Suppress("UNCHECKED_CAST")
  private fun unlink(item: T) {
    if (linkItems) (item as? ListInfo<T>)?.apply { prevItem = null; nextItem = null }
  }

  @Suppress("UNCHECKED_CAST")
  private fun relink() {
    // Relinks every item on each change, O(n) per call. Items that are not ListInfo are skipped,
    // but they still count as neighbours.
    if (linkItems) forEachIndexed { i, item ->
      (item as? ListInfo<T>)?.apply { prevItem = getOrNull(i - 1); nextItem = getOrNull(i + 1) }
    }
  }
}
