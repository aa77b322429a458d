/*
 * Runs full video exports through RoxSaveOperation and RoxSaverVideo into temporary files and
 * reads them back with Media.Output, which counts frames by their clip:index bytes and treats the
 * rest as audio. It covers a loaded single video with and without trim, fast-trim copying with its
 * progress loop and fallback, and source rotation carried to the muxer in both modes. It also
 * covers a two-clip composition with audio, the error for a missing output URI, and the encoder
 * format that follows from export size, bit rate and aspect. The shared saveSettings object goes
 * into every StateHandler built here, so a change to it applies to later exports in the same test.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Looper
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import ly.img.android.pesdk.Media
import ly.img.android.pesdk.Media.Output
import ly.img.android.pesdk.Media.clip
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.constant.VideoExportFormat
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings.VideoPart
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMuxer

/** Records the orientation hint that Robolectric's MediaMuxer does not report. */
@Implements(MediaMuxer::class)
class RecordingMediaMuxer : ShadowMediaMuxer() {
  /**
   * Shadows MediaMuxer.setOrientationHint and keeps the degrees in the companion, where tests read
   * them.
   */
  @Implementation
  protected fun setOrientationHint(degrees: Int) {
    orientationHint = degrees
  }

  companion object {
    /**
     * Volatile because the export may run on a thread other than the test's.
     */
    @Volatile
    var orientationHint: Int? = null
  }
}

@RunWith(RobolectricTestRunner::class)
class RoxSaverVideoTest {
  @get:Rule
  val folder = TemporaryFolder()
  private val second = 1_000_000_000L
  private val saveSettings = VideoEditorSaveSettings()

  private fun names(clip: Int, indices: IntRange) = indices.map { "$clip:$it" }

  /**
   * Every handler loads its source before the test uses it.
   */
  private fun handler(vararg settings: ImglySettings) = StateHandler(saveSettings, *settings).also {
    it.getStateModel(LoadState::class.java).loadSource()
  }

  /**
   * Clip 1 is 30 frames at 30 fps, one second long, with 8 kHz mono PCM by default.
   */
  private fun loadedVideo() = handler(LoadSettings().apply { source = clip(1, 30) })

  private fun export(stateHandler: StateHandler): Output {
    val file = folder.newFile()
    stateHandler.getStateModel(EditorSaveState::class.java).outputUri = Uri.fromFile(file)
    // export returns a future, and waiting on it for up to 60 s lets the export finish before the
    // file is read.
    RoxSaveOperation(stateHandler, RoxVideoCompositionOperation(stateHandler)).export().get(60, TimeUnit.SECONDS)
    return Output(file.readBytes())
  }

  /** The format that [startExport] configured the video encoder with. */
  private fun encoderFormat(stateHandler: StateHandler): MediaFormat {
    // startExport needs an output URI, so a fresh file is set.
    stateHandler.getStateModel(EditorSaveState::class.java).outputUri = Uri.fromFile(folder.newFile())
    val saver = RoxSaverVideo(RoxSaveOperation(stateHandler, RoxVideoCompositionOperation(stateHandler)))
    saver.startExport()
    // Walks up the class hierarchy because the field may be declared in a superclass.
    fun Any.field(name: String): Any = generateSequence<Class<*>>(javaClass) { it.superclass }
        .first { type -> type.declaredFields.any { it.name == name } }.getDeclaredField(name).apply { isAccessible = true }.get(this)
    // The codec's inputFormat is the format that the encoder was configured with.
    return (saver.field("videoEncoder").field("codec") as MediaCodec).inputFormat
  }

  @Test
  fun exportsTheLoadedVideo() {
    val untrimmed = export(loadedVideo())
    assertEquals(names(1, 0..29), untrimmed.frames)
    // One second of 8 kHz mono 16-bit PCM is 8000 samples × 2 bytes = 16000 bytes.
    assertEquals(16000, untrimmed.audioBytes)

    val stateHandler = loadedVideo()
    stateHandler.getStateModel(TrimSettings::class.java).apply {
      startTimeInNanoseconds = second / 2
      // From 0.5 s to 0.8 s at 30 fps gives frames 15 to 23.
      endTimeInNanoseconds = 8 * second / 10
    }
    assertEquals(names(1, 15..23), export(stateHandler).frames)
  }

  @Test
  fun fastTrimCopiesTheSourceAndEndsTheProgressLoop() {
    saveSettings.allowFastTrim = true
    val stateHandler = loadedVideo()
    val output = export(stateHandler)
    assertEquals(names(1, 0..29), output.frames)
    assertEquals(16000, output.audioBytes)
    val looper = shadowOf(Looper.getMainLooper())
    // Runs at most three pending main-looper tasks; the looper must then be idle, showing that the
    // progress loop posts no more.
    repeat(3) { if (!looper.isIdle) looper.runOneTask() }
    assertTrue(looper.isIdle)
    // The export duration equals the clip's one second.
    assertEquals(second, stateHandler.getStateModel(ProgressState::class.java).exportDuration)
  }

  @Test
  @Config(shadows = [RecordingMediaMuxer::class])
  fun keepsTheSourceRotationInBothModes() {
    // The same check runs without and then with fast trim.
    for (fastTrim in listOf(false, true)) {
      saveSettings.allowFastTrim = fastTrim
      RecordingMediaMuxer.orientationHint = null
      val output = export(handler(LoadSettings().apply { source = clip(1, 30, rotation = 90) }))
      // The 90 degrees reach the muxer, and all 30 frames are written.
      assertEquals(listOf(90, 30), listOf(RecordingMediaMuxer.orientationHint, output.frames.size))
    }
  }

  @Test
  fun fastTrimFallsBackToRenderingWhenTheSourceCannotBeCopied() {
    saveSettings.allowFastTrim = true
    // VP8 output differs from the source's AVC stream, so rendering is expected to take over and
    // still give every frame.
    saveSettings.setVideoExportFormat(VideoExportFormat.VP8)
    assertEquals(names(1, 0..29), export(loadedVideo()).frames)
  }

  @Test
  fun exportsTheCompositionWithItsAudio() {
    val output = export(handler(Media.restored(VideoPart(clip(1, 30)), VideoPart(clip(2, 30)))))
    assertEquals(names(1, 0..29) + names(2, 0..29), output.frames)
    // Two seconds of 48 kHz stereo, give or take a buffer.
    assertEquals(384000.0, output.audioBytes.toDouble(), 2048.0)
  }

  @Test
  fun failsWithoutAnOutputUri() {
    val stateHandler = loadedVideo()
    val error = runCatching {
      RoxSaveOperation(stateHandler, RoxVideoCompositionOperation(stateHandler)).export().get(60, TimeUnit.SECONDS)
    }.exceptionOrNull()
    // The future wraps the failure in an ExecutionException, whose cause carries the message.
    assertEquals("SaveState outputUri must be set", (error as ExecutionException).cause?.message)
  }

  @Test
  fun exportSizeAndBitRate() {
    var format = encoderFormat(loadedVideo())
    // With no size or bit rate set, the source's 64×48 and clip 1's 1 Mbit/s are taken.
    assertEquals(listOf(64, 48, 1_000_000), listOf(format.getInteger("width"), format.getInteger("height"), format.getInteger("bitrate")))

    // An explicit size and bit rate override the source.
    saveSettings.exportSize = ImageSize(320, 240)
    saveSettings.bitRate = 3_000_000
    format = encoderFormat(loadedVideo())
    assertEquals(listOf(320, 240, 3_000_000), listOf(format.getInteger("width"), format.getInteger("height"), format.getInteger("bitrate")))

    saveSettings.bitRate = VideoEditorSaveSettings.TAKE_SOURCE_BIT_RATE
    // Clip 2 comes first, and its 2 Mbit/s is the bit rate taken.
    val composition = handler(Media.restored(VideoPart(clip(2, 30)), VideoPart(clip(1, 30))))
    // The aspect config set on TransformSettings gives the 100×100 size.
    composition.getStateModel(TransformSettings::class.java).aspectConfig = TransformSettings.AspectConfig(true, 100, 100)
    format = encoderFormat(composition)
    assertEquals(listOf(100, 100, 2_000_000), listOf(format.getInteger("width"), format.getInteger("height"), format.getInteger("bitrate")))
  }
}
