package ly.img.android.pesdk.backend.decoder.media

import java.nio.ByteBuffer
import ly.img.android.pesdk.backend.encoder.AudioCodec

/** The input buffers of [codec] by index. */
class InputBufferCompat(private val codec: AudioCodec) {
  /**
   * Null when index is not a dequeued input buffer of the codec.
   */
  operator fun get(index: Int): ByteBuffer? = codec.native.getInputBuffer(index)
}
