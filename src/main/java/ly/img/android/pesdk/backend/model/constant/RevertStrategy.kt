package ly.img.android.pesdk.backend.model.constant

/** How a settings value takes part in an undo of the editor; NONE keeps it out. */
enum class RevertStrategy {
  /**
   * The only value, and the default strategy of ImglySettings.value.
   */
  NONE
}
