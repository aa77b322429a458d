/*
 * Checks three parts of the audio export. First, CompositionAudioEncoder mixes the PCM of two
 * one-second clips into a NativeMediaMuxer for the window from 0.5 s to 1.5 s. Second, the muxer
 * starts only once every registered encoder has added a track. Third, SoundComposition sizes its
 * AudioTrack from a MediaFormat. The encode helper runs the encoder's full call order: start,
 * decodeSource for each frame time, end of stream, stop, then muxer release. It reads the written
 * file back as PCM shorts in AudioSource's byte order, so the clips show as sample values 1000 and
 * 2000.
 */
package ly.img.android.pesdk.backend.encoder.video

import android.media.AudioFormat
import android.media.MediaFormat
import java.io.File
import java.nio.ByteBuffer
import ly.img.android.pesdk.Media
import ly.img.android.pesdk.Media.clip
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.encoder.AudioCodec
import ly.img.android.pesdk.backend.encoder.sound.SoundComposition
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings.VideoPart
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompositionAudioEncoderTest {
  @get:Rule
  val folder = TemporaryFolder()
  private val second = 1_000_000_000L
  /**
   * A StateHandler is built around the settings before use; the handler itself is not kept.
   */
  private val settings = Media.restored(VideoPart(clip(1, 30)), VideoPart(clip(2, 30)))
      .also { StateHandler(it) }

  /** Encodes the composition from 0.5 s to 1.5 s, fed with [times]; gives the output's samples. */
  private fun encode(vararg times: Long): ShortArray {
    val output = folder.newFile()
    val muxer = NativeMediaMuxer(output.path, "video/avc")
    val encoder = CompositionAudioEncoder(
        settings, muxer, AudioCodec(MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2)), second / 2, 3 * second / 2
    )
    encoder.start()
    // Each time drives one decode step at that composition time.
    times.forEach { encoder.decodeSource(it) }
    encoder.signalEndOfInputStream()
    encoder.stop()
    muxer.release()
    return samples(output)
  }

  /**
   * asShortBuffer keeps the byte order set on the ByteBuffer; a trailing odd byte would be
   * dropped.
   */
  private fun samples(file: File) = ByteBuffer.wrap(file.readBytes()).order(AudioSource.PCM_BYTE_ORDER).asShortBuffer()
      .let { buffer -> ShortArray(buffer.remaining()).also { buffer.get(it) } }

  @Test
  fun encodesTheTrimmedRangeOfEachClip() {
    // Frame times from the trim start on, and on past the trim end.
    val samples = encode(*LongArray(60) { second / 2 + it * second / 30 })
    val lastOfClipOne = samples.lastIndexOf(1000)
    val firstOfClipTwo = samples.indexOf(2000)
    // Every clip-one sample comes before any clip-two sample.
    assertTrue(lastOfClipOne < firstOfClipTwo)
    // Half a second of 48 kHz stereo from each clip, give or take a buffer; end of stream at the end.
    assertEquals(48000.0, samples.count { it == 1000.toShort() }.toDouble(), 600.0)
    assertEquals(48000.0, samples.count { it == 2000.toShort() }.toDouble(), 600.0)
    assertTrue(samples.all { it == 1000.toShort() || it == 2000.toShort() || it == 0.toShort() })
  }

  @Test
  fun aTimeBeforeTheStartGivesNothing() {
    // 0.2 s lies before the 0.5 s start, so the output is empty.
    assertEquals(0, encode(second / 5).size)
  }

  @Test
  fun theMuxerStartsOnceEveryEncoderHasATrack() {
    val muxer = NativeMediaMuxer(folder.newFile().path, "video/avc")
    // With two encoders registered, the first addTrack leaves the muxer waiting and the second
    // starts it.
    muxer.addEncoder(object : CodecEncoder {})
    muxer.addEncoder(object : CodecEncoder {})
    muxer.addTrack(MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2))
    assertFalse(muxer.muxerStarted)
    muxer.addTrack(MediaFormat.createVideoFormat("video/avc", 64, 48))
    assertTrue(muxer.muxerStarted)
    muxer.release()
  }

  @Test
  fun soundCompositionMakesATrackForTheFormat() {
    val track = SoundComposition(MediaFormat().apply {
      setInteger(MediaFormat.KEY_SAMPLE_RATE, 22050)
      // A mono channel mask gives one channel.
      setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_OUT_MONO)
    }).audioTrack
    assertEquals(listOf(22050, 1), listOf(track.sampleRate, track.channelCount))
    // A format without these keys falls back to 48 kHz stereo.
    val defaults = SoundComposition(MediaFormat()).audioTrack
    assertEquals(listOf(48000, 2), listOf(defaults.sampleRate, defaults.channelCount))
  }
}
