package ly.img.android.opengl.textures

/**
 * Stand-in for the renderer's GPU texture, which this build has no GPU for: a frame is the
 * decoded frame's bytes, handed from the video operation to the encoders as they are.
 */
class GlTexture(val data: ByteArray)
