package ly.img.android.pesdk.backend.decoder

import android.media.MediaFormat
import java.nio.ByteOrder
import ly.img.android.pesdk.kotlin_extension.get

/**
 * The audio track of a video, decoded to interleaved 16-bit PCM in [PCM_BYTE_ORDER] and read
 * forward frame by frame; a clip without an audio track reads as empty.
 */
class AudioSource private constructor(videoSource: VideoSource) {
  private val decoder = TrackDecoder(videoSource.uri.path!!, "audio/")

  /**
   * Without an audio track the format is null, and 44100 Hz stereo is assumed.
   */
  val sampleRate: Int = decoder.format?.get(MediaFormat.KEY_SAMPLE_RATE, 44100) ?: 44100
  val channelCount: Int = decoder.format?.get(MediaFormat.KEY_CHANNEL_COUNT, 2) ?: 2

  /** The index of the next PCM frame that [read] gives. */
  var framePosition = 0L
    private set

  /**
   * Samples left over from the last decoded buffer; read uses them up before decoding more.
   */
  private var pending = ShortArray(0)
  private var pendingOffset = 0

  /** Moves to PCM frame [frame]: forward by decoding, backward by reopening the track. */
  @Synchronized
  fun seekTo(frame: Long) {
    // Decoding only runs forward, so going back restarts at frame 0 and drops the old position's
    // leftovers.
    if (frame < framePosition) {
      decoder.reopen()
      framePosition = 0
      pending = ShortArray(0)
      pendingOffset = 0
    }
    // The scratch array holds at most 4096 frames, e.g. 8192 shorts for stereo. A read of 0 means
    // the track ended before the target frame.
    val skip = ShortArray(4096 * channelCount)
    while (framePosition < frame) {
      if (read(skip, minOf(4096L, frame - framePosition).toInt()) == 0) break
    }
  }

  /** Reads up to [frames] PCM frames into [target]; fewer only at the end of the track. */
  @Synchronized
  fun read(target: ShortArray, frames: Int): Int {
    var written = 0
    // Counted in shorts: 100 stereo frames are 200 samples.
    val wanted = frames * channelCount
    while (written < wanted) {
      if (pendingOffset >= pending.size) {
        val bytes = decoder.next() ?: break
        val samples = java.nio.ByteBuffer.wrap(bytes).order(PCM_BYTE_ORDER).asShortBuffer()
        pending = ShortArray(samples.remaining()).also { samples.get(it) }
        pendingOffset = 0
      }
      val count = minOf(wanted - written, pending.size - pendingOffset)
      System.arraycopy(pending, pendingOffset, target, written, count)
      pendingOffset += count
      written += count
    }
    framePosition += written / channelCount
    return written / channelCount
  }

  fun release() = decoder.release()

  companion object {
    @JvmField
    val PCM_BYTE_ORDER: ByteOrder = ByteOrder.nativeOrder()

    @JvmStatic
    fun create(videoSource: VideoSource) = AudioSource(videoSource)
  }
}
