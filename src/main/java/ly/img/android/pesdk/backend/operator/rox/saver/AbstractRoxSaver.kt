package ly.img.android.pesdk.backend.operator.rox.saver

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation

/** A saver that [RoxSaveOperation] drives chunk by chunk, with frames from the video operation. */
abstract class AbstractRoxSaver(private val saveOperation: RoxSaveOperation) {
  enum class ProcessResult {
    INIT_PHASE,
    PROCESSING,
    DONE
  }

  /**
   * Always the handler of the save operation this saver exports for.
   */
  val stateHandler: StateHandler get() = saveOperation.stateHandler

  /** The export frame once the requested one is decoded, else null; each frame is given once. */
  @Suppress("UNUSED_PARAMETER")
  protected fun requestTile(region: MultiRect): GlTexture? = saveOperation.videoOperation.takeExportFrame()

  /** Shows [texture] in the preview. */
  protected fun updatePreviewTexture(texture: GlTexture) {
    // Sets the video operation's frame directly, so the next updateFrame may replace it.
    saveOperation.videoOperation.currentFrame = texture
  }

  /**
   * Called with 0, 1, 2 and on. Returning DONE ends the export loop.
   */
  abstract fun processChunk(iterationStep: Int): ProcessResult
}
