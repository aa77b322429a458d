package ly.img.android.pesdk.backend.model

import java.util.IdentityHashMap

/**
 * A live list view of [source] in which each item is seen through its wrapper, made by [wrap] on
 * first use and kept while the item stays in [source]. A wrapper that is dropped is closed when
 * it is [AutoCloseable].
 */
class DelegateWrapperList<S, W>(private val source: List<S>, private val wrap: (S) -> W) : AbstractList<W>() {
  /**
   * Keyed by identity, so equal but distinct items each get their own wrapper.
   */
  private val wrappers = IdentityHashMap<S, W>()

  override val size: Int get() = source.size

  @Synchronized
  override fun get(index: Int): W {
    val item = source[index]
    // Each get first drops and closes wrappers of items no longer in source. Every key is checked
    // against the whole list.
    wrappers.keys.filter { key -> source.none { it === key } }.forEach { close(wrappers.remove(it)) }
    return wrappers.getOrPut(item) { wrap(item) }
  }

  /** Drops every wrapper made so far and releases what it holds. */
  @Synchronized
  fun releaseWrapperCache() {
    wrappers.values.forEach { close(it) }
    wrappers.clear()
  }

  private fun close(wrapper: W?) = (wrapper as? AutoCloseable)?.close()
}
