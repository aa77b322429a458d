package ly.img.android.pesdk.backend.decoder.media

import java.nio.ByteBuffer
import ly.img.android.pesdk.backend.encoder.AudioCodec

/** The output buffers of [codec] by index. */
class OutputBufferCompat(private val codec: AudioCodec) {
  private val buffers = HashMap<Int, ByteBuffer?>()

  @Synchronized
  operator fun get(index: Int): ByteBuffer? = buffers.getOrPut(index) { codec.native.getOutputBuffer(index) }

  /** Takes the buffers again, after INFO_OUTPUT_BUFFERS_CHANGED. */
  @Synchronized
  fun refresh() = buffers.clear()
}
