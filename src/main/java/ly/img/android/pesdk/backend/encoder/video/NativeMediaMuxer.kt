package ly.img.android.pesdk.backend.encoder.video

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import java.nio.ByteBuffer
import ly.img.android.pesdk.backend.model.constant.ExportFormat

/**
 * A MediaMuxer on [outputPath] (WebM for VP8, else MPEG-4) that starts once every encoder that
 * [addEncoder] registered has added its track.
 */
class NativeMediaMuxer(outputPath: String, mimeType: String) {
  private val muxer = MediaMuxer(
      outputPath,
      if (mimeType == ExportFormat.VIDEO_VP8.mimeType) MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM
      else MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
  )
  private var encoderCount = 0
  private var trackCount = 0

  @Volatile
  var muxerStarted = false
    private set

  @Synchronized
  fun addEncoder(@Suppress("UNUSED_PARAMETER") encoder: CodecEncoder) {
    encoderCount++
  }

  /** Sets the output's rotation in degrees (0, 90, 180 or 270) for players; before the muxer starts. */
  @Synchronized
  fun setOrientationHint(degrees: Int) = muxer.setOrientationHint(degrees)

  @Synchronized
  fun addTrack(format: MediaFormat): Int = muxer.addTrack(format).also {
    // MediaMuxer takes tracks only before it starts. It starts when the last registered encoder
    // adds its track, so every addEncoder call must come first.
    if (++trackCount == encoderCount) {
      muxer.start()
      muxerStarted = true
    }
  }

  @Synchronized
  fun writeSampleData(trackIndex: Int, data: ByteBuffer, info: MediaCodec.BufferInfo) {
    // Samples before the start are refused; encoders wait for muxerStarted first.
    check(muxerStarted) { "The muxer has not started" }
    muxer.writeSampleData(trackIndex, data, info)
  }

  /** Stops the muxer if it started, and releases it. */
  @Synchronized
  fun release() {
    // MediaMuxer.stop throws when the muxer never started, so it is stopped only if it did.
    if (muxerStarted) muxer.stop()
    muxerStarted = false
    muxer.release()
  }
}
