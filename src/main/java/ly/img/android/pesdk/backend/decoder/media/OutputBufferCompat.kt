package ly.img.android.pesdk.backend.decoder.media

import java.nio.ByteBuffer
import ly.img.android.pesdk.backend.encoder.AudioCodec

/** The output buffers of [codec] by index. */
class OutputBufferCompat(private val codec: AudioCodec) {
  /** Looked up on each call: a codec's output buffer is valid only until it is released. */
  operator fun get(index: Int): ByteBuffer? = codec.native.getOutputBuffer(index)

  /** After INFO_OUTPUT_BUFFERS_CHANGED: nothing is held, so there is nothing stale to drop. */
  fun refresh() = Unit
}
