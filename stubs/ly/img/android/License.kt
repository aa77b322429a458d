package ly.img.android

/**
 * Stand-in for the maker's licence, which this build cannot have: it refuses every feature.
 * There is no key, setting or hook that changes its answer.
 */
object License {
  @Suppress("UNUSED_PARAMETER")
  fun hasFeature(feature: Feature): Boolean = false
}
