package ly.img.android.pesdk.backend.encoder

import android.media.MediaCodec
import android.media.MediaFormat
import ly.img.android.pesdk.kotlin_extension.queueEndOfStream

/** A MediaCodec encoder configured from [format], with ByteBuffer input. */
class AudioCodec(val format: MediaFormat) {
  /**
   * Configured here but not started; start must come before any buffer is dequeued.
   */
  val native: MediaCodec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME)!!).apply {
    configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
  }

  @Volatile
  private var lastPresentationTimeUs = 0L

  fun start() = native.start()

  fun stop() = native.stop()

  fun release() = native.release()

  fun dequeueInputBuffer(timeoutUs: Long) = native.dequeueInputBuffer(timeoutUs)

  fun queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
    // Remembered so that the end-of-stream buffer carries the last queued input's time instead of
    // 0.
    lastPresentationTimeUs = presentationTimeUs
    native.queueInputBuffer(index, offset, size, presentationTimeUs, flags)
  }

  fun dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long) = native.dequeueOutputBuffer(info, timeoutUs)

  fun releaseOutputBuffer(index: Int, render: Boolean) = native.releaseOutputBuffer(index, render)

  /** Queues an empty input buffer flagged end of stream (MediaCodec's own method is for Surface input). */
  fun signalEndOfInputStream() {
    // Uses the time of the last queued input.
    native.queueEndOfStream(lastPresentationTimeUs)
  }
}
