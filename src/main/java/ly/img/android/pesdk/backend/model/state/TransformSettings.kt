package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/** The crop of the video: its aspect, which may fix the output size. */
class TransformSettings : ImglySettings(null) {

  /** An aspect; with [isHasFixedSize] the output is [cropWidth] x [cropHeight]. */
  class AspectConfig(val isHasFixedSize: Boolean = false, val cropWidth: Int = 0, val cropHeight: Int = 0)

  /**
   * Its fields are vals; change the aspect by assigning a whole new config.
   */
  @Volatile
  var aspectConfig = AspectConfig()
}
