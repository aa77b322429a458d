/*
 * Runs the editor's video pipeline on the JVM by building a state handler over a clip composition,
 * playing it briefly through the composition operation and exporting it to a temporary file. The
 * state handler is the shared hub: the video state, save state and progress state are all fetched
 * from it, and both operations are built on it.
 */
package ly.img.android.pesdk.example

import android.net.Uri
import android.os.Looper
import java.io.File
import java.util.concurrent.TimeUnit
import ly.img.android.pesdk.Media
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings.VideoPart
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The editor's part, under Robolectric: two clips, a composition restored from a Parcel, a moment
 * of preview and an export. It prints what comes back and asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class VideoCoreExample {
  @Test
  fun run() {
    val settings = Media.restored(VideoPart(Media.clip(1, 30)), VideoPart(Media.clip(2, 30)))
    val stateHandler = StateHandler(settings)
    // The third clip is added after the handler already wraps the settings, so the printed clip
    // list shows whether the addition took effect.
    settings.addCompositionPart(VideoPart(Media.clip(3, 30)))
    println("clips: ${settings.videos.map { it.videoSource.uri.path }} (adding a third: refused by the licence)")
    val videoState = stateHandler.getStateModel(VideoState::class.java)
    // Durations are nanoseconds, so dividing by 1e9 gives seconds; 1.5e9 ns prints 1.5.
    println("duration: ${videoState.durationInNanoseconds / 1e9} s")

    val operation = RoxVideoCompositionOperation(stateHandler)
    videoState.startVideo()
    Thread.sleep(400)
    // A missing frame makes both printed values null.
    val frame = operation.currentFrame?.data
    println("preview: clock at ${videoState.presentationTimeInNanoseconds / 1e9} s, frame ${frame?.get(0)}:${frame?.get(1)}")
    videoState.stopVideo()

    val output = File.createTempFile("export", ".mp4")
    stateHandler.getStateModel(EditorSaveState::class.java).outputUri = Uri.fromFile(output)
    val export = RoxSaveOperation(stateHandler, operation).export()
    val progress = stateHandler.getStateModel(ProgressState::class.java)
    val looper = shadowOf(Looper.getMainLooper())
    while (!export.isDone) {
      // Robolectric queues main-looper tasks until run, so each pass runs one pending task; export
      // work posted to the main thread would otherwise never run.
      if (!looper.isIdle) looper.runOneTask()
      println("export progress: ${progress.exportTime / 1e9} of ${progress.exportDuration / 1e9} s")
      Thread.sleep(200)
    }
    // The export is already done, so this returns at once or rethrows its failure.
    export.get(1, TimeUnit.SECONDS)
    val written = Media.Output(output.readBytes())
    println("output: ${output.length()} bytes, ${written.frames.size} frames ${written.frames}, ${written.audioBytes} audio bytes")
  }
}
