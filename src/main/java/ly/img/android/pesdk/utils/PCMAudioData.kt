package ly.img.android.pesdk.utils

import ly.img.android.pesdk.backend.decoder.AudioSource

/**
 * Reads the PCM of [audioSource] by time, converted to the rate and channel count asked for.
 * Positions come from counts of PCM frames.
 */
class PCMAudioData(private val audioSource: AudioSource) : AutoCloseable {
  /**
   * -1 matches no position a caller reads at, so the first read at a non-negative time always
   * seeks.
   */
  private var expectedPositionInNanoseconds = -1L
  /**
   * Grown when a read needs more room and then reused; it never shrinks.
   */
  private var sourceBuffer = ShortArray(0)

  /** Moves the read position to [positionInNanoseconds] of the clip. */
  @Synchronized
  fun seek(positionInNanoseconds: Long) {
    audioSource.seekTo(sourceFrameAt(positionInNanoseconds, audioSource.sampleRate))
    expectedPositionInNanoseconds = positionInNanoseconds
  }

  /**
   * Fills [buffer] with the PCM from [positionInNanoseconds] on (seeking first when the last read
   * ended elsewhere), silence past the end, and returns the position after it.
   */
  @Synchronized
  fun readData(buffer: ShortArray, positionInNanoseconds: Long, sampleRate: Int, channelCount: Int): Long {
    if (positionInNanoseconds != expectedPositionInNanoseconds) seek(positionInNanoseconds)
    val sourceRate = audioSource.sampleRate
    val sourceChannels = audioSource.channelCount
    // Samples past a whole frame stay zero. For example, 9600 stereo samples give 4800 frames.
    val frames = buffer.size / channelCount
    // Multiplied before dividing to keep the nanoseconds. For example, 4800 frames at 48000 Hz
    // give 100_000_000 ns.
    val nextPosition = positionInNanoseconds + frames * NANOSECONDS_PER_SECOND / sampleRate
    // Source frames are counted from the absolute time, so that the reads do not drift.
    val firstSourceFrame = sourceFrameAt(positionInNanoseconds, sourceRate)
    val sourceFrames = (sourceFrameAt(nextPosition, sourceRate) - firstSourceFrame).toInt()
    if (sourceBuffer.size < sourceFrames * sourceChannels) sourceBuffer = ShortArray(sourceFrames * sourceChannels)
    val read = audioSource.read(sourceBuffer, sourceFrames)

    buffer.fill(0)
    for (frame in 0 until frames) {
      val time = positionInNanoseconds + frame * NANOSECONDS_PER_SECOND / sampleRate
      // The cap keeps rounding from indexing past the source frames counted for this buffer.
      val sourceFrame = (sourceFrameAt(time, sourceRate) - firstSourceFrame).toInt().coerceAtMost(sourceFrames - 1)
      // Frames the source did not return stay zero from the fill, so reads past the end give
      // silence.
      if (sourceFrame >= read) break
      val offset = sourceFrame * sourceChannels
      for (channel in 0 until channelCount) {
        buffer[frame * channelCount + channel] = when {
          channelCount == sourceChannels -> sourceBuffer[offset + channel]
          // Mono output averages every source channel, summed as Int so the Shorts cannot
          // overflow.
          channelCount == 1 -> ((offset until offset + sourceChannels).sumOf { sourceBuffer[it].toInt() } / sourceChannels).toShort()
          else -> sourceBuffer[offset + channel % sourceChannels]
        }
      }
    }
    expectedPositionInNanoseconds = nextPosition
    return nextPosition
  }

  /**
   * Negative times count as frame 0. For example, 0.5 s at 8000 Hz gives frame 4000.
   */
  private fun sourceFrameAt(timeInNanoseconds: Long, sourceRate: Int) =
      timeInNanoseconds.coerceAtLeast(0) * sourceRate / NANOSECONDS_PER_SECOND

  /** Releases the decoder of the clip. */
  override fun close() = audioSource.release()

  /**
   * For example, 19200 bytes of 48 kHz stereo are 4800 frames, so 0.1 s. A partial frame is
   * dropped before scaling.
   */
  companion object {
    /** The duration of [bytes] of 16-bit PCM. */
    fun bufferTimeInNanoseconds(bytes: Int, sampleRate: Int, channelCount: Int): Long =
        bytes / (2L * channelCount) * NANOSECONDS_PER_SECOND / sampleRate
  }
}
