package ly.img.android.pesdk.backend.model.constant

/** The container and codec of an export, by the mime type of its video track. */
enum class ExportFormat(val mimeType: String) {
  /**
   * The fallback of EditorSaveState.determineExportFormat when no format is set.
   */
  VIDEO_MP4("video/avc"),
  VIDEO_VP8("video/x-vnd.on2.vp8")
}
