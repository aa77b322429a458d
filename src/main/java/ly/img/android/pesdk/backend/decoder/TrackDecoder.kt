package ly.img.android.pesdk.backend.decoder

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat

/**
 * Decodes the first track of a media file whose mime type starts with [mimePrefix], forward,
 * one output buffer at a time; [reopen] starts it again from the beginning.
 */
internal class TrackDecoder(private val path: String, private val mimePrefix: String) {
  private var extractor: MediaExtractor? = null
  private var codec: MediaCodec? = null
  private var inputDone = false
  private var outputDone = false
  private val info = MediaCodec.BufferInfo()

  /** The track's format, null when the file has no such track. */
  var format: MediaFormat? = null
    private set

  init {
    open()
  }

  private fun open() {
    val source = MediaExtractor().apply { setDataSource(path) }
    // Without a matching track, the extractor is released and codec and extractor stay null, so
    // next returns null.
    val trackFormat = source.selectTrack(mimePrefix) ?: return source.release()
    codec = MediaCodec.createDecoderByType(trackFormat.getString(MediaFormat.KEY_MIME)!!).apply {
      configure(trackFormat, null, null, 0)
      start()
    }
    extractor = source
    format = trackFormat
    inputDone = false
    outputDone = false
  }

  /** The bytes of the next decoded buffer, or null at the end of the track or on an interrupted thread. */
  fun next(): ByteArray? {
    val codec = codec ?: return null
    val extractor = extractor ?: return null
    // Each pass feeds one input sample and polls one output buffer, each waiting at most 10 ms.
    // This repeats until the end-of-stream buffer has come out.
    while (!outputDone && !Thread.currentThread().isInterrupted) {
      if (!inputDone) {
        val index = codec.dequeueInputBuffer(TIMEOUT_US)
        if (index >= 0) {
          val size = extractor.readSampleData(codec.getInputBuffer(index)!!, 0)
          // A negative size means no samples are left. An empty buffer flagged end of stream makes
          // the codec flush the rest.
          if (size < 0) {
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            inputDone = true
          } else {
            codec.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
            extractor.advance()
          }
        }
      }
      val index = codec.dequeueOutputBuffer(info, TIMEOUT_US)
      if (index >= 0) {
        // Set before copying, so the last buffer's bytes are still returned and the following call
        // returns null.
        outputDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
        // The bytes are copied out because the buffer goes back to the codec before returning.
        val bytes = codec.getOutputBuffer(index)?.let { buffer ->
          buffer.position(info.offset).limit(info.offset + info.size)
          ByteArray(info.size).also { buffer.get(it) }
        }
        codec.releaseOutputBuffer(index, false)
        // Empty buffers, such as a bare end-of-stream buffer, are skipped, so a returned array is
        // never empty.
        if (bytes != null && bytes.isNotEmpty()) return bytes
      }
    }
    return null
  }

  fun reopen() {
    release()
    open()
  }

  fun release() {
    codec?.run { stop(); release() }
    extractor?.release()
    // Nulled so that a second release does nothing to objects already released.
    codec = null
    extractor = null
  }

  companion object {
    private const val TIMEOUT_US = 10_000L

    /** Selects the first track whose mime type starts with [mimePrefix] and gives its format. */
    fun MediaExtractor.selectTrack(mimePrefix: String): MediaFormat? {
      val track = (0 until trackCount).firstOrNull {
        getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(mimePrefix) == true
      } ?: return null
      selectTrack(track)
      return getTrackFormat(track)
    }
  }
}
