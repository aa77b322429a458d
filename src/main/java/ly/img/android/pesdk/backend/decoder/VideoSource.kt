package ly.img.android.pesdk.backend.decoder

import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.util.concurrent.TimeUnit
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.decoder.TrackDecoder.Companion.selectTrack
import ly.img.android.pesdk.kotlin_extension.get
import ly.img.android.pesdk.utils.NANOSECONDS_PER_SECOND

/**
 * A video file (`uri.path`): what its video track says of itself, and its frames by time. A
 * frame's time is its index over the frame rate.
 */
class VideoSource private constructor(val uri: Uri) {
  val durationInNanoseconds: Long
  val frameRate: Int
  val bitRate: Int?
  val rotation: Int
  val width: Int
  val height: Int

  private var frameDecoder: TrackDecoder? = null
  private var nextFrameIndex = 0L
  private var frame: GlTexture? = null

  init {
    val extractor = MediaExtractor()
    try {
      extractor.setDataSource(uri.path!!)
      // A file without a video track reads as an empty format, so every property takes its
      // default: 30 fps, duration 0, size 0 x 0.
      val format = extractor.selectTrack("video/") ?: MediaFormat()
      durationInNanoseconds = if (format.containsKey(MediaFormat.KEY_DURATION)) {
        TimeUnit.MICROSECONDS.toNanos(format.getLong(MediaFormat.KEY_DURATION))
      } else 0
      frameRate = format[MediaFormat.KEY_FRAME_RATE, 30]
      // A missing or non-positive bit rate becomes null.
      bitRate = format[MediaFormat.KEY_BIT_RATE, -1].takeIf { it > 0 }
      rotation = format[MediaFormat.KEY_ROTATION, 0]
      width = format[MediaFormat.KEY_WIDTH, 0]
      height = format[MediaFormat.KEY_HEIGHT, 0]
    } finally {
      extractor.release()
    }
  }

  /** The frame shown at [timeInNanoseconds] (the last one past the end), read forward; a step back reopens the track. */
  @Synchronized
  fun frameAt(timeInNanoseconds: Long): GlTexture? {
    // Time times frame rate over one second: at 30 fps, 1.5 s is frame 45. Negative times count as
    // 0.
    val index = timeInNanoseconds.coerceAtLeast(0) * frameRate / NANOSECONDS_PER_SECOND
    val decoder = frameDecoder ?: TrackDecoder(uri.path!!, "video/").also { frameDecoder = it }
    // The frame held is nextFrameIndex - 1. Asking for it or a later one decodes forward; an
    // earlier one restarts at frame 0.
    if (index < nextFrameIndex - 1) {
      decoder.reopen()
      nextFrameIndex = 0
      frame = null
    }
    while (nextFrameIndex <= index) {
      // At the end of the track the loop stops, keeping the last decoded frame for all later
      // times.
      frame = GlTexture(decoder.next() ?: break)
      nextFrameIndex++
    }
    return frame
  }

  /** Drops the frame decoder; a later [frameAt] opens it again. */
  @Synchronized
  fun release() {
    frameDecoder?.release()
    frameDecoder = null
    nextFrameIndex = 0
    frame = null
  }

  companion object {
    @JvmStatic
    fun create(uri: Uri) = VideoSource(uri)
  }
}
