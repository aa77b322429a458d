/*
 * Encodes a composition's rendered frames through VideoEncoder and, unless muted, its audio into
 * the same muxer. Audio is decoded up to each frame's time before that frame is queued, and
 * finishTracks ends the audio stream before finalizeVideo releases the muxer.
 */
package ly.img.android.pesdk.backend.encoder.video

import android.media.AudioFormat
import android.media.MediaFormat
import android.net.Uri
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.encoder.AudioCodec
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings

/**
 * Exports a composition: rendered frames, and, unless [muted], the composition's audio through a
 * [CompositionAudioEncoder] fed with each added frame's global time.
 */
class NativeCompositionVideoEncoder(
    videoCompositionSettings: VideoCompositionSettings,
    outputUri: Uri,
    width: Int,
    height: Int,
    frameRate: Int,
    bitRate: Int,
    mimeType: String,
    encoderProfile: Int,
    startInNanoseconds: Long,
    endInNanoseconds: Long,
    iFrameInterval: Int,
    muted: Boolean
) : VideoEncoder(
    outputUri, width, height, frameRate, bitRate, mimeType, encoderProfile,
    startInNanoseconds, endInNanoseconds, iFrameInterval
) {
  /**
   * Opus goes with VP8, whose muxer writes WebM; every other mime type gets AAC. Both are 48 kHz
   * stereo.
   */
  private val audioEncoder = if (muted) null else CompositionAudioEncoder(
      videoCompositionSettings, muxer,
      AudioCodec(MediaFormat.createAudioFormat(
          if (mimeType == ExportFormat.VIDEO_VP8.mimeType) MediaFormat.MIMETYPE_AUDIO_OPUS else MediaFormat.MIMETYPE_AUDIO_AAC,
          SAMPLE_RATE, 2
      ).apply {
        setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE)
        setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_OUT_STEREO)
      }),
      startInNanoseconds, endInNanoseconds
  ).apply { start() }

  override fun addFrame(texture: GlTexture) {
    // This runs before super.addFrame increments frameCount, so it uses the time of the frame
    // being added. With start 0, 30 fps and frameCount 3, that is 100_000_000 ns.
    audioEncoder?.decodeSource(nextFrameTimeInNanoseconds)
    super.addFrame(texture)
  }

  override fun finishTracks() {
    audioEncoder?.run {
      // Decoding to endInNanoseconds covers the audio after the last frame's time.
      decodeSource(endInNanoseconds)
      signalEndOfInputStream()
      stop()
    }
  }

  companion object {
    private const val SAMPLE_RATE = 48000
    private const val AUDIO_BIT_RATE = 128_000
  }
}
