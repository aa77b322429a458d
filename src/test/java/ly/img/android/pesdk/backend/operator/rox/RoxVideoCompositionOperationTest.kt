/*
 * Tests RoxVideoCompositionOperation on two one-second clips whose frame bytes name their clip and
 * index, so a texture reads as "clip:index". Preview is checked through VideoState's clock as it
 * runs, seeks, wraps inside a trim window and stops. notifyExportStarted on EditorSaveState enters
 * export mode. exportFrames then pulls frames one at a time with takeExportFrame and wantNextFrame
 * until VideoState reports no next frame, which yields the exact frame list for a trim window.
 * Frames at a clip boundary and states set before the operation exists are also checked.
 */
package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.Media
import ly.img.android.pesdk.Media.clip
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings.VideoPart
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoxVideoCompositionOperationTest {
  private val second = 1_000_000_000L
  private val stateHandler = StateHandler(Media.restored(VideoPart(clip(1, 30)), VideoPart(clip(2, 30))))
  private val videoState = stateHandler.getStateModel(VideoState::class.java)
  private val trimSettings = stateHandler.getStateModel(TrimSettings::class.java)

  /** "clip:index" of a frame. */
  private val GlTexture?.name get() = this?.let { "${it.data[0]}:${it.data[1]}" }

  /**
   * For example, names(2, 0..1) gives "2:0" and "2:1".
   */
  private fun names(clip: Int, indices: IntRange) = indices.map { "$clip:$it" }

  /** Export mode from EXPORT_START on: each frame taken once, until there is no next frame. */
  private fun exportFrames(operation: RoxVideoCompositionOperation): List<String?> {
    stateHandler.getStateModel(EditorSaveState::class.java).notifyExportStarted()
    // Export mode is entered asynchronously, so it is awaited.
    waitFor { operation.isInExportMode }
    val frames = ArrayList<String?>()
    while (true) {
      var frame: GlTexture? = null
      // Waits until the stream has ended or a frame is ready; also stores the frame so the loop
      // can read it.
      waitFor { !videoState.hasNextFrame || operation.takeExportFrame().also { frame = it } != null }
      // A null frame means the stream has ended, which breaks the loop.
      frames += (frame ?: break).name
      // The next frame is requested only after this one is taken, so each step yields one frame.
      videoState.wantNextFrame()
    }
    return frames
  }

  @Test
  fun previewSeekAndExport() {
    val operation = RoxVideoCompositionOperation(stateHandler)
    videoState.startVideo()
    waitFor { videoState.presentationTimeInNanoseconds > second / 10 }
    val first = videoState.presentationTimeInNanoseconds
    // After about 0.1 s the clock is still in clip one.
    assertEquals("1", operation.currentFrame.name?.substringBefore(':'))
    waitFor { videoState.presentationTimeInNanoseconds > first + second / 10 }

    videoState.startSeek()
    // 1.5 s is frame 15 of clip two: (1.5 s - 1 s) × 30 fps = 15.
    videoState.seekTo(second + second / 2)
    waitFor { operation.currentFrame.name == "2:15" }
    // While seeking, the clock stays where it was put.
    assertEquals(second + second / 2, videoState.presentationTimeInNanoseconds)
    videoState.stopSeek()
    // After stopSeek the clock runs on.
    waitFor { videoState.presentationTimeInNanoseconds > second + second / 2 }

    // A trim window before the clock: the clock goes to its start and wraps at its end.
    trimSettings.startTimeInNanoseconds = second / 5
    trimSettings.endTimeInNanoseconds = second / 2
    waitFor { videoState.presentationTimeInNanoseconds < second / 2 }
    // 40 samples 10 ms apart cover about 0.4 s, longer than the 0.3 s window, so at least one wrap
    // shows as a drop.
    val times = List(40) { Thread.sleep(10); videoState.presentationTimeInNanoseconds }
    assertTrue(times.all { it in second / 5 until second / 2 })
    assertTrue(times.zipWithNext().any { (a, b) -> b < a })

    videoState.stopVideo()
    Thread.sleep(100)
    val stopped = videoState.presentationTimeInNanoseconds
    Thread.sleep(100)
    assertEquals(stopped, videoState.presentationTimeInNanoseconds)

    trimSettings.startTimeInNanoseconds = 0
    // An end of -1 clears the trim end, so the export covers both clips.
    trimSettings.endTimeInNanoseconds = -1
    assertEquals(names(1, 0..29) + names(2, 0..29), exportFrames(operation))
    stateHandler.getStateModel(EditorSaveState::class.java).notifyExportDone()
    // Export mode is expected to persist half a second after notifyExportDone and to end later.
    Thread.sleep(500)
    assertTrue(operation.isInExportMode)
    waitFor { !operation.isInExportMode }
  }

  @Test
  fun exportStopsAtTheTrimEnd() {
    trimSettings.startTimeInNanoseconds = second / 2
    trimSettings.endTimeInNanoseconds = second + second / 2
    // From 0.5 s to 1.5 s this is frames 15 to 29 of clip one and 0 to 14 of clip two, 30 frames
    // in all.
    assertEquals(names(1, 15..29) + names(2, 0..14), exportFrames(RoxVideoCompositionOperation(stateHandler)))
  }

  @Test
  fun frameAtAClipBoundary() {
    val operation = RoxVideoCompositionOperation(stateHandler)
    // One nanosecond before 1 s is still the last frame of clip one; exactly 1 s is the first
    // frame of clip two.
    videoState.seekTo(second - 1)
    waitFor { operation.currentFrame.name == "1:29" }
    videoState.seekTo(second)
    waitFor { operation.currentFrame.name == "2:0" }
  }

  @Test
  fun statesSetBeforeRegistrationAreReplayed() {
    // The trim and the resume both happen before the operation is created. Its construction is
    // expected to apply them, which puts the clock at 0.5 s, frame 15.
    trimSettings.startTimeInNanoseconds = second / 2
    stateHandler.getStateModel(EditorShowState::class.java).onResume()
    val operation = RoxVideoCompositionOperation(stateHandler)
    assertEquals(second / 2, videoState.presentationTimeInNanoseconds)
    assertEquals("1:15", operation.currentFrame.name)
  }
}
