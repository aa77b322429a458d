package ly.img.android.pesdk.backend.model.constant

/** Helper enum to set [ImglySettings] video export format.*/
enum class VideoExportFormat(val exportFormat: ExportFormat) {
    /**
     * Each constant wraps the ExportFormat that setVideoExportFormat passes on to the save
     * settings.
     */
    MP4(ExportFormat.VIDEO_MP4),
    VP8(ExportFormat.VIDEO_VP8)
}
