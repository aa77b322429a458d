/*
 * Drives AudioSourceMixPlayer and PCMAudioData against the clips from Media, with
 * RecordingAudioTrack shadowing the platform AudioTrack so every short write can be inspected.
 * Each clip's PCM holds one constant sample, clip × 1000, so the last written value shows which
 * clip is audible. A write count that stays flat for 100 ms shows that playback has stopped. The
 * tests move the clock in VideoState and fire TrimSettings and EditorShowState events, then wait
 * on those writes. The written list is static, so each test clears it before relying on it.
 */
package ly.img.android.pesdk.backend.decoder.sound

import android.media.AudioTrack
import ly.img.android.pesdk.Media
import ly.img.android.pesdk.Media.clip
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings.VideoPart
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/** Records the short writes that Robolectric's AudioTrack does not report. */
@Implements(AudioTrack::class)
class RecordingAudioTrack : ShadowAudioTrack() {
  /**
   * Shadows the native short write: it keeps a copy of the written range, spins for 50 ms when
   * slowWrites is set, and reports the whole size as written.
   */
  @Implementation
  @Suppress("UNUSED_PARAMETER")
  protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
    // copyOfRange copies, so later changes to the caller's array do not alter the record.
    written.add(data.copyOfRange(offset, offset + size))
    // A slow write keeps the decoder thread in the middle of its pass, whatever interrupts it.
    val end = System.nanoTime() + if (slowWrites) 50_000_000 else 0
    // Spinning rather than sleeping means an interrupt cannot end the wait with an
    // InterruptedException. With slowWrites off, the deadline is already reached, so the loop
    // exits at once.
    while (System.nanoTime() < end) Thread.onSpinWait()
    // Returning the full size tells the caller that the whole range was accepted.
    return size
  }

  /**
   * The state lives in the companion, so tests reach it without holding the shadow instance.
   */
  companion object {
    /**
     * Volatile because the test thread sets it while the decoder thread reads it in
     * native_write_short.
     */
    @Volatile
    var slowWrites = false
    /**
     * Synchronized because the decoder thread appends while the test thread counts, clears and
     * reads.
     */
    val written: MutableList<ShortArray> = java.util.Collections.synchronizedList(ArrayList())
    /**
     * Locks the list for the compound read and gives the first sample of the last write, or null
     * when nothing is written. Every sample of a clip is the same, so one sample names the clip,
     * for example 2000 for clip 2.
     */
    val lastValue: Short? get() = synchronized(written) { written.lastOrNull()?.firstOrNull() }
  }
}

/**
 * Both clips last one second (30 frames at 30 fps), so clip two starts at one second of
 * composition time.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAudioTrack::class])
class AudioSourceMixPlayerTest {
  /**
   * One second in nanoseconds, the unit of the presentation clock.
   */
  private val second = 1_000_000_000L
  /**
   * With the default audio, clip 1 plays 8 kHz mono at value 1000 from 0 to 1 s, and clip 2 plays
   * value 2000 from 1 to 2 s.
   */
  private val stateHandler = StateHandler(Media.restored(VideoPart(clip(1, 30)), VideoPart(clip(2, 30))))
  private val videoState = stateHandler.getStateModel(VideoState::class.java)

  /**
   * Reads a private field by reflection, for state that the player does not expose.
   */
  private fun AudioSourceMixPlayer.field(name: String) =
      AudioSourceMixPlayer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)

  /**
   * Gives the decoder thread held by the player's SingletonReference. The cast fails if no thread
   * exists yet, so call it only once writes have started.
   */
  private fun AudioSourceMixPlayer.decoderThread() = (field("decoderThread") as SingletonReference<*>).getIfExists() as Thread

  /**
   * Takes two samples 100 ms apart: the first sleep lets writes already in flight finish, and the
   * second checks that no more arrive.
   */
  private fun assertWritesStopped() {
    Thread.sleep(100)
    val count = RecordingAudioTrack.written.size
    Thread.sleep(100)
    assertEquals(count, RecordingAudioTrack.written.size)
  }

  /**
   * Clearing first means only writes made after this point count.
   */
  private fun assertWritesResume() {
    RecordingAudioTrack.written.clear()
    waitFor { RecordingAudioTrack.written.isNotEmpty() }
  }

  @Test
  fun playsTheClipUnderTheClockAndFollowsItsEvents() {
    // Cleared because the list is static and may still hold earlier writes.
    RecordingAudioTrack.written.clear()
    // A quarter second lies in clip one, so the first writes carry 1000.
    videoState.presentationTimeInNanoseconds = second / 4
    val player = AudioSourceMixPlayer(stateHandler)
    player.play()
    waitFor { RecordingAudioTrack.lastValue == 1000.toShort() }
    // The clock jumps into clip two, more than a buffer away: the player seeks after it.
    videoState.presentationTimeInNanoseconds = second + second / 2
    waitFor { RecordingAudioTrack.lastValue == 2000.toShort() }

    val trimSettings = stateHandler.getStateModel(TrimSettings::class.java)
    // Muting through TrimSettings is expected to stop the writes, and unmuting to restart them.
    trimSettings.isMuted = true
    assertWritesStopped()
    trimSettings.isMuted = false
    assertWritesResume()

    val showState = stateHandler.getStateModel(EditorShowState::class.java)
    // Pausing and resuming the editor's show state act on the writes in the same way.
    showState.onPause()
    assertWritesStopped()
    showState.onResume()
    assertWritesResume()

    player.pause()
    assertWritesStopped()

    // SHUTDOWN in the middle of a write: the track is released only once the thread has ended.
    RecordingAudioTrack.slowWrites = true
    // play starts writing again, now spinning 50 ms in each write.
    player.play()
    assertWritesResume()
    // Taken before shutdown so that the same thread can be checked afterwards.
    val thread = player.decoderThread()
    // onShutdown is expected to return only after the thread has ended, since the assertions below
    // do not wait.
    showState.onShutdown()
    // Reset so that later writes are fast again.
    RecordingAudioTrack.slowWrites = false
    assertFalse(thread.isAlive)
    // The released track reports STATE_UNINITIALIZED.
    assertEquals(AudioTrack.STATE_UNINITIALIZED, (player.field("audioTrack") as AudioTrack).state)
  }

  @Test
  fun shutdownWhileTheDecoderSeeksEndsItsThread() {
    // The clock is held inside clip five, behind the audio: the player keeps seeking back and
    // decoding the clip forward again, so SHUTDOWN interrupts it in the decoder.
    val handler = StateHandler(Media.restored(VideoPart(clip(4, 18, 16000, 2)), VideoPart(clip(5, 90, 16000, 2))))
    // Clip four lasts 18 / 30 = 0.6 s, so 3 s lies in clip five (0.6 s to 3.6 s), whose samples
    // are 5000.
    handler.getStateModel(VideoState::class.java).presentationTimeInNanoseconds = 3 * second
    val player = AudioSourceMixPlayer(handler)
    RecordingAudioTrack.written.clear()
    player.play()
    waitFor { RecordingAudioTrack.lastValue == 5000.toShort() }
    val thread = player.decoderThread()
    // Shutdown runs on its own thread with a 5 s join, so a hang fails the assertion instead of
    // blocking the test.
    val shutdown = Thread { handler.getStateModel(EditorShowState::class.java).onShutdown() }
    shutdown.start()
    shutdown.join(5000)
    assertFalse(shutdown.isAlive)
    assertFalse(thread.isAlive)
  }

  @Test
  fun pcmIsConvertedAndSilentPastTheEnd() {
    // One second of 8 kHz mono PCM, read as 48 kHz stereo in buffers of 0.1 s.
    val data = PCMAudioData(AudioSource.create(VideoSource.create(clip(3, 30))))
    // 9600 shorts are 4800 stereo frames, which is 0.1 s at 48 kHz.
    val buffer = ShortArray(9600)
    var position = 0L
    repeat(10) {
      // readData returns the position after the read, here 0.1 s further each time.
      position = data.readData(buffer, position, 48000, 2)
      assertTrue(buffer.all { it == 3000.toShort() })
    }
    // Ten reads of 0.1 s end at exactly one second.
    assertEquals(second, position)
    // Past the end, the position still advances by 0.1 s and the buffer is filled with zeros.
    assertEquals(second + second / 10, data.readData(buffer, position, 48000, 2))
    assertTrue(buffer.all { it == 0.toShort() })
    // A read elsewhere seeks first, also backwards.
    data.readData(buffer, second / 2, 48000, 1)
    assertTrue(buffer.all { it == 3000.toShort() })
    // bufferTimeInNanoseconds takes a byte count: 9600 shorts × 2 bytes at 48 kHz stereo gives 0.1
    // s.
    assertEquals(PCMAudioData.bufferTimeInNanoseconds(9600 * 2, 48000, 2), second / 10)
  }
}
