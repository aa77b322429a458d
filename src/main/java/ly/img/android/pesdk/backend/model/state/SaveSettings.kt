package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/** Settings of an export that every kind of editor shares. */
open class SaveSettings(parcel: Parcel?) : ImglySettings(parcel) {
  /**
   * Null until set, so EditorSaveState can fall back to MP4. It is parcelled like any settings
   * value.
   */
  private var exportFormatValue: ExportFormat? by value(null)

  fun getExportFormat(): ExportFormat? = exportFormatValue

  fun setExportFormat(format: ExportFormat) {
    exportFormatValue = format
  }
}
