package ly.img.android

/** The licensed features that the library asks the licence for. */
enum class Feature {
  /**
   * Sole constant, so its ordinal is 0. Add new constants after it to keep that.
   */
  COMPOSITION
}
