/*
 * Exports the edited video by building a video encoder from the editor's state models and then
 * feeding it frames in chunks. startExport picks the output size, frame rate, bit rate and trim
 * range and creates the encoder, after which startChunkBench, repeated processChunk calls,
 * interruptChunkBench and finally finishingExport act on that encoder. In fast trim mode
 * processChunk copies the source frames straight through; otherwise it renders the crop region as
 * a texture and adds it as a frame. While progressUpdateEnabled is true, a main-thread loop
 * republishes progressTime against the trimmed duration.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.support.annotation.Keep
import kotlin.math.roundToInt
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.encoder.video.NativeCompositionVideoEncoder
import ly.img.android.pesdk.backend.encoder.video.NativeVideoEncoder
import ly.img.android.pesdk.backend.encoder.video.VideoEncoder
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * Exports the edited video by rendering each frame
 * and passing it to a video encoder.
 */
@Keep
class RoxSaverVideo @Keep constructor(saveOperation: RoxSaveOperation) : AbstractRoxSaver(saveOperation) {
    /**
     * Each state model is looked up from stateHandler on first use, not at construction.
     */
    private val loadState by lazy { stateHandler.getStateModel(LoadState::class.java) }
    private val showState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }
    private val saveState by lazy { stateHandler.getStateModel(EditorSaveState::class.java) }
    private val videoState by lazy { stateHandler.getStateModel(VideoState::class.java) }
    private val trimSettings by lazy { stateHandler.getStateModel(TrimSettings::class.java) }
    private val loadSettings by lazy { stateHandler.getStateModel(LoadSettings::class.java) }
    private val progressState by lazy { stateHandler.getStateModel(ProgressState::class.java) }
    private val transformSettings by lazy { stateHandler.getStateModel(TransformSettings::class.java) }
    private val videoSaveSettings by lazy { stateHandler.getStateModel(VideoEditorSaveSettings::class.java) }
    private val videoCompositionSettings by lazy { stateHandler.getStateModel(VideoCompositionSettings::class.java) }

    /**
     * Set only by startExport, so every other method that touches the encoder must run after it.
     */
    private lateinit var videoEncoder: VideoEncoder

    private var exportWidth: Int = 0
    private var exportHeight: Int = 0
    private var exportFPS = 0

    private var previewTexture: GlTexture? = null
    /**
     * Cleared after an encoder failure and never set back, so later startExport attempts build the
     * encoder without fast trim.
     */
    private var allowFastTrim = true
    var progressDuration = 0L
    var progressTime = 0L
    var progressUpdateEnabled: Boolean = false
        set(v) {
            // Only a false-to-true change starts doUpdateProgress, so setting true again while the
            // loop runs does not start a second loop.
            if (v && !field) {
                field = true
                doUpdateProgress()
            } else field = v
        }

    /**
     * Init phase, here the VideoEncoder is built up.
     */
    @Keep
    fun startExport() {
        run {
            // Size comes from the fixed aspect crop if there is one, else a non-zero exportSize,
            // else the crop region rounded, e.g. 1919.6 x 1080.4 gives 1920 x 1080.
            if (transformSettings.aspectConfig.isHasFixedSize) {
                exportWidth = transformSettings.aspectConfig.cropWidth
                exportHeight = transformSettings.aspectConfig.cropHeight
            } else {
                if (videoSaveSettings.exportSize.isZero) {
                    showState.let {
                        val rect = it.getCropRegion(MultiRect.obtain())
                        exportWidth = rect.width.roundToInt()
                        exportHeight = rect.height.roundToInt()
                        // The rect comes from a pool, so it is returned once its size has been
                        // read.
                        rect.recycle()
                    }
                } else {
                    videoSaveSettings.exportSize.let {
                        exportWidth = it.width
                        exportHeight = it.height
                    }
                }
            }
        }

        // Falls back to 30 fps when no video source is loaded.
        exportFPS = loadState.videoSource?.frameRate ?: 30

        try {
            val videos = videoCompositionSettings.videos

            val outputUri = saveState.outputUri ?: throw RuntimeException("SaveState outputUri must be set")

            val start = trimSettings.startTimeInNanoseconds
            val end = trimSettings.endTimeInNanoseconds.let {
                // An end time of zero or less means no trim end, so the full video duration is
                // used.
                if (it <= 0) {
                    videoState.durationInNanoseconds
                } else {
                    it
                }
            }

            // A positive configured bit rate wins; otherwise the loaded source's, then the first
            // composition video's, then 10,000,000.
            val bitRate =
                videoSaveSettings.bitRate.takeIf { it > 0 }
                    ?: loadState.videoSource?.bitRate
                    ?: videos.firstOrNull()?.videoSource?.bitRate
                    ?: 10_000_000

            val mimeType = saveState.determineExportFormat().mimeType
            val iFrameInterval = videoSaveSettings.iFrameIntervalInSeconds

            // With no composition videos, one source is encoded with its rotation and may use fast
            // trim; the composition encoder takes no fast trim flag.
            videoEncoder =
                if (videos.isEmpty()) {
                    NativeVideoEncoder(
                        loadSettings.source, outputUri,
                        loadState.videoSource!!.rotation,
                        exportWidth, exportHeight,
                        exportFPS, bitRate, mimeType, 0,
                        start, end,
                        iFrameInterval,
                        allowFastTrim &&
                                !saveState.hasOperations(videoSaveSettings.allowFastTrim),
                        trimSettings.isMuted
                    )
                } else {
                    NativeCompositionVideoEncoder(
                        videoCompositionSettings, outputUri,
                        exportWidth, exportHeight,
                        exportFPS, bitRate, mimeType, 0,
                        start, end,
                        iFrameInterval,
                        trimSettings.isMuted
                    )
                }
        } catch (e: IllegalStateException) {
            // An encoder that rejects its configuration is retried once with fast trim off; a
            // second failure is thrown.
            if (allowFastTrim) {
                // The retry reruns the whole method, size calculation included; its inner
                // progressUpdateEnabled = true makes the outer one a no-op, as the loop is already
                // running.
                allowFastTrim = false
                startExport()
            } else {
                throw e
            }
        }

        // Enable ui progress updates
        progressUpdateEnabled = true
    }

    /**
     * Enables the video encoder unless it runs in fast trim mode.
     */
    @Keep
    fun startChunkBench() {
        // In fast trim mode frames are copied rather than rendered, so the encoder is not enabled.
        if (!videoEncoder.fastTrimMode) {
            videoEncoder.enable()
        }
    }

    private fun doUpdateProgress() {
        if (progressUpdateEnabled) {
            ThreadUtils.postToMainThread {
                val start = trimSettings.startTimeInNanoseconds
                val end = trimSettings.endTimeInNanoseconds.let {
                    if (it <= 0) {
                        videoState.durationInNanoseconds
                    } else {
                        it
                    }
                }

                // butMin(1) keeps the duration at least 1, e.g. start 2 s with no end on a 10 s
                // video gives 8 s.
                progressDuration = (end - start).butMin(1)
                progressState.setExportProgress(0, progressDuration, progressTime)
                // Reposts itself on every pass until progressUpdateEnabled is set to false.
                doUpdateProgress()
            }
        }
    }

    @Keep
    override fun processChunk(iterationStep: Int): ProcessResult {
        val start = trimSettings.startTimeInNanoseconds

        if (videoEncoder.fastTrimMode) {
            try {
                do {
                    // Copying runs within this one chunk until the returned time falls below the
                    // trim start, e.g. start 2 s and returned 5 s gives 3 s of progress.
                    val processedTime = videoEncoder.copyRemainingFramesFromSource() - start
                    if (processedTime < 0) {
                        // No more frames to copy
                        break
                    }
                    progressTime = processedTime
                } while (true)
            } catch (e: IllegalStateException) {
                // On a copy failure the encoder is rebuilt without fast trim and PROCESSING is
                // returned, so the next chunk takes the render path.
                allowFastTrim = false
                startExport()
                return ProcessResult.PROCESSING
            }
            // Stops the main-thread progress loop, as the render path does below.
            progressUpdateEnabled = false
            return ProcessResult.DONE
        }

        if (videoState.hasNextFrame) {
            // The crop region is requested as a tile, and the pooled rect is recycled once the
            // request is made.
            val texture: GlTexture? = showState.getCropRegion(MultiRect.obtain()).let {
                val tex = requestTile(it)
                it.recycle()
                tex
            }

            if (texture != null) {
                previewTexture = texture
                // Progress is measured from the trim start, not from the start of the video.
                progressTime = videoState.presentationTimeInNanoseconds - start
                videoEncoder.addFrame(texture)

                // Asks for the next decoded frame before returning PROCESSING, so the next chunk
                // renders a new frame.
                videoState.wantNextFrame()
                return ProcessResult.PROCESSING
            }

            // No texture yet, so INIT_PHASE is returned and the same frame is requested again on a
            // later chunk.
            return ProcessResult.INIT_PHASE
        }

        // With no frames left the progress loop is stopped; finishingExport must still be called.
        progressUpdateEnabled = false
        return ProcessResult.DONE
    }

    @Keep
    fun interruptChunkBench() {
        // Mirrors startChunkBench, which enables the encoder only outside fast trim mode.
        if (!videoEncoder.fastTrimMode) {
            videoEncoder.disable()
        }
        previewTexture?.let {
            // The last rendered frame is handed to the preview and then dropped so it is not shown
            // twice.
            updatePreviewTexture(it)
        }
        previewTexture = null
    }

    /**
     * After the last processChunk was called,
     * this method needs to be called to finalize the video.
     */
    @Keep
    fun finishingExport() {
        // Called once processChunk has returned DONE, to complete the output file.
        videoEncoder.finalizeVideo()
    }
}
