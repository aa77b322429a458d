package ly.img.android.pesdk.utils

import java.util.concurrent.TimeUnit

/**
 * A Long, so products such as frames times this stay clear of Int overflow.
 */
const val NANOSECONDS_PER_SECOND = 1_000_000_000L

/** The modulo that stays in 0 until [other] for negative values too. */
fun Int.floorMod(other: Int): Int = Math.floorMod(this, other)

/** Converts this duration from [from] to [to]. */
fun Long.convert(from: TimeUnit, to: TimeUnit): Long = to.convert(this, from)
