/*
 * Stores the export's start, duration and current time, set together through setExportProgress.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/** The export's progress, as a progress bar reads it. */
class ProgressState : StateObservable() {
  @Volatile
  var exportStart = 0L
    private set

  @Volatile
  var exportDuration = 0L
    private set

  @Volatile
  var exportTime = 0L
    private set

  /**
   * The fields are written one by one, so a concurrent reader may see old and new values mixed.
   */
  fun setExportProgress(start: Long, duration: Long, time: Long) {
    exportStart = start
    exportDuration = duration
    exportTime = time
  }
}
