package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.constant.VideoExportFormat

/**
 * Contains settings related to video exports.
 */
class VideoEditorSaveSettings
/**
 * JvmOverloads adds a no-argument constructor for Java; a null parcel starts every value at its
 * default.
 */
@JvmOverloads
constructor(parcel: Parcel? = null) : SaveSettings(parcel) {

    /**
     * The target bitrate of the exported video.
     * You can set an exact coding quality in bits per second here.
     * Use [TAKE_SOURCE_BIT_RATE] to take the bitrate of the source video.
     */
    var bitRate by value(TAKE_SOURCE_BIT_RATE)

    /**
     * The size of the exported movie.
     * Use [TAKE_SOURCE_SIZE] to export the video with the size of the source video.
     */
    var exportSize by value(TAKE_SOURCE_SIZE)

    /**
     * Set the Interval of keyframes in seconds.
     */
    var iFrameIntervalInSeconds by value(DEFAULT_I_FRAME_INTERVAL)

    /**
     * Whether the VideoEditor may do a fast trim pass-through.
     */
    var allowFastTrim by value(false)

    /**
     * The frame rate of the exported video.
     * Use [TAKE_SOURCE_FPS] to take the frame rate of the source video.
     */
    @Deprecated("Frame rate converting is currently not supported")
    val exportFrameRate by value(TAKE_SOURCE_FPS)

    /** Change the export format to either mp4 or vp8. */
    fun setVideoExportFormat(exportFormat: VideoExportFormat) {
        // Unwraps the enum so only the two video formats can be set through this method.
        setExportFormat(exportFormat.exportFormat)
    }

    // The negative sentinels and the zero size mean "copy from the source video", so they must
    // stay outside the range of real settings.
    companion object {
        /** Use this as [exportFrameRate] to take the frame rate of the source video.*/
        const val TAKE_SOURCE_FPS: Int = -1
        /** Use this as [bitRate] to take the bitrate of the source video. */
        const val TAKE_SOURCE_BIT_RATE: Int = -1

        /** This is the default keyframe interval in seconds.*/
        const val DEFAULT_I_FRAME_INTERVAL: Int = 2

        /** Use this as [exportSize] to take the full resolution of the source video.*/
        @JvmField
        val TAKE_SOURCE_SIZE: ImageSize = ImageSize.ZERO

        /**
         * Parcelable lookup needs a static field named CREATOR; JvmField exposes it as one.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<VideoEditorSaveSettings> = object : Parcelable.Creator<VideoEditorSaveSettings> {
            override fun createFromParcel(source: Parcel) = VideoEditorSaveSettings(source)

            // Slots stay null until the caller fills them.
            override fun newArray(size: Int) = arrayOfNulls<VideoEditorSaveSettings>(size)
        }
    }
}
