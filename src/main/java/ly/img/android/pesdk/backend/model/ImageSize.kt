package ly.img.android.pesdk.backend.model

import java.io.Serializable

/** A size in pixels; [ZERO] stands for "the size of the source". */
data class ImageSize(val width: Int, val height: Int) : Serializable {
  /**
   * Only when both are zero; a size of 0 x 100 is not ZERO.
   */
  val isZero: Boolean get() = width == 0 && height == 0

  companion object {
    @JvmField
    val ZERO = ImageSize(0, 0)
  }
}
