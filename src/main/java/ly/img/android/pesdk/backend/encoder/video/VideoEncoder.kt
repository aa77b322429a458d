package ly.img.android.pesdk.backend.encoder.video

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.nio.ByteBuffer
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.decoder.TrackDecoder.Companion.selectTrack
import ly.img.android.pesdk.kotlin_extension.get
import ly.img.android.pesdk.kotlin_extension.queueEndOfStream
import ly.img.android.pesdk.utils.NANOSECONDS_PER_SECOND

/**
 * Encodes frames (ByteBuffer input of a MediaCodec video encoder, timed by their count over
 * [frameRate]) into a [NativeMediaMuxer] on [outputUri]'s path.
 */
abstract class VideoEncoder(
    outputUri: Uri,
    width: Int,
    height: Int,
    protected val frameRate: Int,
    bitRate: Int,
    mimeType: String,
    encoderProfile: Int,
    protected val startInNanoseconds: Long,
    protected val endInNanoseconds: Long,
    iFrameInterval: Int,
    renderFrames: Boolean = true
) : CodecEncoder {

  protected val muxer = NativeMediaMuxer(outputUri.path!!, mimeType)

  /**
   * Without a codec (fast trim), addFrame, drain and finalizeVideo skip all encoding.
   */
  private val codec: MediaCodec? = if (!renderFrames) null else {
    val format = MediaFormat.createVideoFormat(mimeType, width, height).apply {
      setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
      setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
      setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval)
      setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
      // A profile of 0 or less leaves the choice to the encoder.
      if (encoderProfile > 0) setInteger(MediaFormat.KEY_PROFILE, encoderProfile)
    }
    MediaCodec.createEncoderByType(mimeType).apply { configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE) }
  }

  private val info = MediaCodec.BufferInfo()
  private var trackIndex = -1
  private var enabled = true

  /** The number of frames added so far. */
  protected var frameCount = 0L
    private set

  init {
    codec?.start()
    // Registered only with a codec, so the muxer waits for a video track only when one will be
    // encoded.
    if (codec != null) muxer.addEncoder(this)
  }

  /** True when the frames are copied from the source instead of rendered. */
  open val fastTrimMode: Boolean get() = false

  /** Opens the encoder to frames, as it is when made. */
  fun enable() {
    enabled = true
  }

  /** Closes the encoder to frames; [addFrame] ignores them until [enable]. */
  fun disable() {
    enabled = false
  }

  /** Copies the next samples of the source without encoding; see [NativeVideoEncoder]. */
  open fun copyRemainingFramesFromSource(): Long = -1

  /** The global time of the frame that [addFrame] adds next. */
  protected val nextFrameTimeInNanoseconds: Long
    get() = startInNanoseconds + frameCount * NANOSECONDS_PER_SECOND / frameRate

  open fun addFrame(texture: GlTexture) {
    val codec = codec ?: return
    if (!enabled) return
    // Waits for a free input buffer, draining output meanwhile so the codec can free one.
    var index = codec.dequeueInputBuffer(TIMEOUT_US)
    while (index < 0) {
      drain(false)
      index = codec.dequeueInputBuffer(TIMEOUT_US)
    }
    val input = codec.getInputBuffer(index)!!.apply { clear() }
    // Bytes beyond the input buffer's room are left out.
    val size = minOf(texture.data.size, input.remaining())
    input.put(texture.data, 0, size)
    // Microseconds from the export start: frame 45 at 30 fps is 1_500_000 µs.
    codec.queueInputBuffer(index, 0, size, frameCount * 1_000_000L / frameRate, 0)
    frameCount++
    drain(false)
  }

  private fun drain(endOfStream: Boolean) {
    val codec = codec ?: return
    while (true) {
      val status = codec.dequeueOutputBuffer(info, TIMEOUT_US)
      if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        // The output format is known only once encoding has begun. Adding its track here may start
        // the muxer.
        trackIndex = muxer.addTrack(codec.outputFormat)
      } else if (status >= 0) {
        // Waits until every registered encoder has added its track, since the muxer refuses
        // samples before it starts.
        while (!muxer.muxerStarted) Thread.sleep(1)
        // Codec config data travels in the format given to addTrack, so it is not written as a
        // sample.
        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) {
          val data = codec.getOutputBuffer(status)!!
          data.position(info.offset).limit(info.offset + info.size)
          muxer.writeSampleData(trackIndex, data, info)
        }
        codec.releaseOutputBuffer(status, false)
        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
      } else if (status == MediaCodec.INFO_TRY_AGAIN_LATER && !endOfStream) {
        return
      }
    }
  }

  /** Ends the video stream, lets [finishTracks] end the others, then stops and releases the muxer. */
  fun finalizeVideo() {
    codec?.let { codec ->
      codec.queueEndOfStream(frameCount * 1_000_000L / frameRate)
      drain(true)
      codec.stop()
      codec.release()
    }
    // The other tracks end before muxer.release, which stops the muxer.
    finishTracks()
    muxer.release()
  }

  /** Ends the streams beside the video, before the muxer stops. */
  protected open fun finishTracks() {}

  /**
   * Copies the samples of the first track of [path] whose mime type starts with [mimePrefix], from
   * [startInNanoseconds] on, with their own times. It counts as an encoder of the muxer.
   */
  protected inner class TrackCopy(path: String, mimePrefix: String) : CodecEncoder {
    private val extractor = MediaExtractor().apply { setDataSource(path) }
    val format: MediaFormat? = extractor.selectTrack(mimePrefix)
    /**
     * Sized to the track's largest sample when known, else 1 MiB (1 shl 20).
     */
    private val buffer = ByteBuffer.allocate(format?.get(MediaFormat.KEY_MAX_INPUT_SIZE, 0)?.takeIf { it > 0 } ?: (1 shl 20))
    private val info = MediaCodec.BufferInfo()
    private var track = -1

    init {
      if (format != null) {
        muxer.addEncoder(this)
        // Seeks in microseconds to the sync sample at or before the start. Samples just before
        // startInNanoseconds are therefore copied too, so the first frames can be decoded.
        extractor.seekTo(startInNanoseconds / 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
      } else extractor.release()
    }

    fun addTrack() {
      format?.let { track = muxer.addTrack(it) }
    }

    /** Copies the next sample if it starts at or before [maxTimeInNanoseconds] and the end; returns its time, or -1. */
    fun copyNext(maxTimeInNanoseconds: Long = Long.MAX_VALUE): Long {
      // Before addTrack, or without a track, nothing is copied.
      if (track < 0) return -1
      // sampleTime is in microseconds and -1 at the end, so a negative time ends the copy.
      val time = extractor.sampleTime * 1000
      if (time < 0 || time > minOf(maxTimeInNanoseconds, endInNanoseconds)) return -1
      val size = extractor.readSampleData(buffer, 0)
      if (size < 0) return -1
      val flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
      // The sample keeps its source time, not shifted by startInNanoseconds.
      info.set(0, size, extractor.sampleTime, flags)
      muxer.writeSampleData(track, buffer, info)
      extractor.advance()
      return time
    }

    /** Copies the samples up to [maxTimeInNanoseconds] and the end. */
    fun copyUntil(maxTimeInNanoseconds: Long) {
      while (copyNext(maxTimeInNanoseconds) >= 0) Unit
    }

    fun release() {
      // Without a format, the extractor was already released in init.
      if (format != null) extractor.release()
    }
  }

  companion object {
    private const val TIMEOUT_US = 10_000L
  }
}
