package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve

/** Where and how the export writes, and its start and end. */
class EditorSaveState : StateObservable() {
  private val saveSettings: VideoEditorSaveSettings by stateHandlerResolve()
  private val transformSettings: TransformSettings by stateHandlerResolve()
  private val loadState: LoadState by stateHandlerResolve()

  @Volatile
  var outputUri: Uri? = null

  /** The format of the save settings, MP4 when none is set. */
  fun determineExportFormat(): ExportFormat = saveSettings.getExportFormat() ?: ExportFormat.VIDEO_MP4

  /** True when the export must render its frames: fast trim is not allowed, or the frame changes. */
  fun hasOperations(allowFastTrim: Boolean): Boolean {
    val size = saveSettings.exportSize
    val source = loadState.videoSource
    // A zero export size means the source size, so it never forces rendering. With no loaded
    // video, a non-zero size always counts as different.
    return !allowFastTrim || transformSettings.aspectConfig.isHasFixedSize ||
        (!size.isZero && (size.width != source?.width || size.height != source?.height))
  }

  /**
   * RoxSaveOperation sends this on its export thread before it waits for export mode.
   */
  fun notifyExportStarted() = dispatchEvent(EXPORT_START)

  /**
   * Sent from a finally, so it follows every start, a failed export too.
   */
  fun notifyExportDone() = dispatchEvent(EXPORT_DONE)

  companion object {
    const val EXPORT_START = "EditorSaveState.EXPORT_START"
    const val EXPORT_DONE = "EditorSaveState.EXPORT_DONE"
  }
}
