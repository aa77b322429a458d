package ly.img.android.pesdk

import android.media.MediaFormat
import android.net.Uri
import android.os.Parcel
import java.nio.ByteBuffer
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings.CompositionPart
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings.VideoPart
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** Media registered in Robolectric's extractor: frames and PCM that tell the clips apart. */
object Media {
  /**
   * Output splits muxer bytes into blocks of this size, so frames must fill exactly one block.
   */
  const val FRAME_SIZE = 512
  const val FPS = 30

  /** Frame [index] of clip [clip]: its bytes start with the clip and the index. */
  fun frame(clip: Int, index: Int) = ByteArray(FRAME_SIZE) { clip.toByte() }.also { it[1] = index.toByte() }

  /**
   * Registers `/media/clip<clip>.mp4` with [frames] frames and, when [sampleRate] > 0, a PCM track
   * of the same length whose every sample is [clip] * 1000; the video track is rotated by [rotation].
   */
  fun clip(clip: Int, frames: Int = 10, sampleRate: Int = 8000, channels: Int = 1, rotation: Int = 0): Uri {
    val path = "/media/clip$clip.mp4"
    // For example, 30 frames at 30 fps give 1_000_000 µs.
    val durationUs = frames * 1_000_000L / FPS
    val video = MediaFormat.createVideoFormat("video/avc", 64, 48).apply {
      setLong(MediaFormat.KEY_DURATION, durationUs)
      setInteger(MediaFormat.KEY_FRAME_RATE, FPS)
      setInteger(MediaFormat.KEY_BIT_RATE, 1_000_000 * clip)
      setInteger(MediaFormat.KEY_ROTATION, rotation)
    }
    val videoBytes = ByteArray(frames * FRAME_SIZE).also { bytes ->
      repeat(frames) { frame(clip, it).copyInto(bytes, it * FRAME_SIZE) }
    }
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, videoBytes)
    if (sampleRate > 0) {
      val audio = MediaFormat.createAudioFormat("audio/raw", sampleRate, channels).apply {
        setLong(MediaFormat.KEY_DURATION, durationUs)
      }
      // Samples are frames times channels. For example, 1 s at 8000 Hz mono gives 8000 samples,
      // 16000 bytes.
      ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), audio, pcm(clip * 1000, (durationUs * sampleRate / 1_000_000).toInt() * channels))
    }
    return Uri.parse("file://$path")
  }

  /**
   * Written in AudioSource's byte order, so a decoder reads back exactly [value].
   */
  fun pcm(value: Int, samples: Int): ByteArray = ByteBuffer.allocate(samples * 2).order(AudioSource.PCM_BYTE_ORDER).also {
    repeat(samples) { _ -> it.putShort(value.toShort()) }
  }.array()

  /** Raw muxer output: its frames ("clip:index" of each 512-byte frame block) and the bytes beside them (audio). */
  class Output(bytes: ByteArray) {
    private val blocks = bytes.toList().chunked(FRAME_SIZE)
    // A block is a frame only if every byte but the index equals the clip. PCM of 1000 or 2000
    // never is, nor is a short last block.
    private val isFrame = { block: List<Byte> -> block.size == FRAME_SIZE && block[0] in 1..2 && block.drop(2).all { it == block[0] } }
    val frames = blocks.filter(isFrame).map { "${it[0]}:${it[1]}" }
    val audioBytes = blocks.filterNot(isFrame).sumOf { it.size }
  }

  /** A composition restored from a Parcel that holds [parts] (adding them is refused by the licence). */
  fun restored(vararg parts: VideoPart): VideoCompositionSettings {
    val parcel = Parcel.obtain()
    parcel.writeInt(1)
    parcel.writeValue(ArrayList(parts.map { CompositionPart(it) }))
    parcel.setDataPosition(0)
    // The parcel is recycled only after the settings are read from it.
    return VideoCompositionSettings.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
  }
}

/** Waits up to [seconds] for [condition]; fails when it stays false. */
fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
  val end = System.currentTimeMillis() + seconds * 1000L
  while (!condition()) {
    // The condition is checked before each sleep, so a true condition returns at once.
    check(System.currentTimeMillis() < end) { "timed out" }
    Thread.sleep(5)
  }
}
