/*
 * Creates a streaming AudioTrack for 16-bit PCM audio, reading sample rate and channel mask from a
 * MediaFormat through the get extension with 48000 and CHANNEL_IN_STEREO passed as fallbacks.
 */
package ly.img.android.pesdk.backend.encoder.sound

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaFormat
import android.support.annotation.RequiresApi
import ly.img.android.pesdk.kotlin_extension.get

@RequiresApi(18)
class SoundComposition(format: MediaFormat) {

    val audioTrack: AudioTrack

    /**
     * Holds the minimum buffer size AudioTrack reports for these parameters; Kotlin runs
     * initializers in declaration order, so this is set before the init block hands it to the
     * constructor.
     */
    private val bufferSize: Int = AudioTrack.getMinBufferSize(
            format[MediaFormat.KEY_SAMPLE_RATE, 48000],
            format[MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_STEREO],
            AudioFormat.ENCODING_PCM_16BIT
    )

    init {
        audioTrack = AudioTrack(
                AudioManager.STREAM_MUSIC,
                format[MediaFormat.KEY_SAMPLE_RATE, 48000],
                format[MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_STEREO],
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
                AudioTrack.MODE_STREAM
        )

    }
}
