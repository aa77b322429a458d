package ly.img.android.pesdk.backend.operator.rox

import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.saver.AbstractRoxSaver.ProcessResult
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverVideo

/** Exports the edit to [EditorSaveState.outputUri], with the frames of [videoOperation]'s export mode. */
class RoxSaveOperation(val stateHandler: StateHandler, val videoOperation: RoxVideoCompositionOperation) {

  /** Runs the export on a thread of its own; the future ends with it, or with its error. */
  fun export(): Future<Unit> = FutureTask {
    val saveState = stateHandler.getStateModel(EditorSaveState::class.java)
    saveState.notifyExportStarted()
    try {
      // Checks every millisecond until the video operation is in export mode; there is no timeout.
      while (!videoOperation.isInExportMode) Thread.sleep(1)
      val saver = RoxSaverVideo(this)
      saver.startExport()
      saver.startChunkBench()
      var step = 0
      while (true) {
        // step counts every call, INIT_PHASE calls included.
        when (saver.processChunk(step++)) {
          ProcessResult.DONE -> break
          // INIT_PHASE waits a millisecond; PROCESSING goes straight to the next chunk.
          ProcessResult.INIT_PHASE -> Thread.sleep(1)
          ProcessResult.PROCESSING -> Unit
        }
      }
      saver.interruptChunkBench()
      saver.finishingExport()
    } finally {
      // In a finally, so done follows started even when the saver throws.
      saveState.notifyExportDone()
    }
  }.also { Thread(it, "export").start() }
}
