package ly.img.android.pesdk.backend.encoder.video

import android.media.MediaFormat
import android.net.Uri

/**
 * Exports one loaded video, with its [rotation] as the output's orientation hint. Its audio,
 * unless [muted], is copied with its own sample times. In [fastTrimMode] no frame is rendered:
 * [copyRemainingFramesFromSource] copies the video too.
 */
class NativeVideoEncoder(
    source: Uri?,
    outputUri: Uri,
    rotation: Int,
    width: Int,
    height: Int,
    frameRate: Int,
    bitRate: Int,
    private val mimeType: String,
    encoderProfile: Int,
    startInNanoseconds: Long,
    endInNanoseconds: Long,
    iFrameInterval: Int,
    fastTrim: Boolean,
    muted: Boolean
) : VideoEncoder(
    outputUri, width, height, frameRate, bitRate, mimeType, encoderProfile,
    startInNanoseconds, endInNanoseconds, iFrameInterval, renderFrames = !fastTrim
) {
  /**
   * Construction throws when the source is null or has no path.
   */
  private val sourcePath = source?.path ?: throw IllegalStateException("No source video to export")
  private val videoCopy = if (fastTrim) TrackCopy(sourcePath, "video/") else null
  private val audioCopy = if (muted) null else TrackCopy(sourcePath, "audio/")
  private var copyStarted = false

  override val fastTrimMode: Boolean = fastTrim

  init {
    muxer.setOrientationHint(rotation)
    // When frames are rendered, the audio track is added now, so the muxer can start once the
    // video encoder adds its own.
    if (!fastTrim) audioCopy?.addTrack()
  }

  /**
   * Copies the next video sample, and the audio up to it; returns the sample's time, or -1 when
   * nothing is left. Throws IllegalStateException when the source's video cannot be copied into
   * this output format.
   */
  override fun copyRemainingFramesFromSource(): Long {
    val videoCopy = videoCopy ?: return -1
    if (!copyStarted) {
      // A fast trim copies samples unchanged, so the source's video mime type must equal the
      // output's. Otherwise everything opened is released before throwing.
      if (videoCopy.format?.getString(MediaFormat.KEY_MIME) != mimeType) {
        videoCopy.release()
        audioCopy?.release()
        muxer.release()
        throw IllegalStateException("The source video cannot be copied as $mimeType")
      }
      videoCopy.addTrack()
      audioCopy?.addTrack()
      copyStarted = true
    }
    val time = videoCopy.copyNext()
    // Audio is copied up to this video sample's time. After the last video sample (-1), all
    // remaining audio is copied.
    audioCopy?.copyUntil(if (time >= 0) time else Long.MAX_VALUE)
    return time
  }

  override fun finishTracks() {
    // In render mode the rest of the audio is copied here, but only after the muxer started;
    // samples cannot be written before that.
    if (!fastTrimMode && muxer.muxerStarted) audioCopy?.copyUntil(Long.MAX_VALUE)
    videoCopy?.release()
    audioCopy?.release()
  }
}
