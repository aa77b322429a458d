/*
 * Plays the sound of a video composition through one streaming AudioTrack. It decodes each
 * composition part's PCM data on a background thread and keeps the audio near the video's
 * presentation time. The public calls (play, pause, seek, mute and the app lifecycle hooks) only
 * set flags or a pending seek time. The decoder loop reads these: it blocks while playback should
 * not run, applies any pending seek, resyncs when the audio drifts more than one buffer from the
 * video, and writes one buffer per pass. stop ends the thread and then releases the track and the
 * cached sources.
 */
package ly.img.android.pesdk.backend.decoder.sound

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.support.annotation.RequiresApi
import android.support.annotation.WorkerThread
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.model.DelegateWrapperList
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.kotlin_extension.AtomicSleep
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.TerminableLoop
import ly.img.android.pesdk.utils.TerminableThread

@RequiresApi(16)
class AudioSourceMixPlayer constructor(override var stateHandler: StateHandler) : StateHandlerBindable {

    companion object {
        const val SAMPLE_RATE = 48000
        const val CHANNEL_COUNT = 2
        /**
         * Twice the platform minimum byte size for 48 kHz stereo 16-bit output. playAudioAt fills
         * bufferSize / 2 shorts, so each write covers exactly bufferSize bytes.
         */
        private val bufferSize: Int = AudioTrack.getMinBufferSize(
                SAMPLE_RATE,
                CHANNEL_COUNT,
                AudioFormat.ENCODING_PCM_16BIT
        ) * 2
        /**
         * The playback duration of one bufferSize, in nanoseconds. The decoder loop uses it as its
         * drift tolerance against the video.
         */
        private val bufferTime = PCMAudioData.bufferTimeInNanoseconds(
                bufferSize,
                SAMPLE_RATE,
                CHANNEL_COUNT
        )
    }

    init {
        // Paired with the unregister call in finalize.
        stateHandler.registerSettingsEventListener(this)
    }

    private val trimSettingsDelegate = lazy { stateHandler.getStateModel(TrimSettings::class.java) }
    private val trimSettings by trimSettingsDelegate

    private val videoPlayStateDelegate = lazy { stateHandler.getStateModel(VideoState::class.java) }
    private val videoPlayState by videoPlayStateDelegate

    private val videoCompositionDelegate = lazy { stateHandler.getStateModel(VideoCompositionSettings::class.java) }
    private val videoComposition by videoCompositionDelegate

    private val audioTrack: AudioTrack = AudioTrack(
            AudioManager.STREAM_MUSIC,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufferSize,
            AudioTrack.MODE_STREAM
    )

    private var isMuted: Boolean = trimSettings.isMuted()
        private set(value) {
            field = value
            updateShouldDecodeAndPlay()
        }

    private var appIsInForeground: Boolean = true
        set(value) {
            field = value
            updateShouldDecodeAndPlay()
        }

    var isPlaying: Boolean = true
        private set(value) {
            field = value
            updateShouldDecodeAndPlay()
        }

    private val startLock = ReentrantLock(true)

    /**
     * Property initializers skip the setters, so this initial value is computed here. From then
     * on, each setter keeps it in step with the three flags.
     */
    private var doDecodeAndPlay = AtomicSleep(!isMuted && appIsInForeground && isPlaying)

    private fun updateShouldDecodeAndPlay() {
        doDecodeAndPlay.set((!isMuted) && appIsInForeground && isPlaying)
    }

    /**
     * Index i wraps the i-th entry of videoComposition.videos. getAudioPart relies on this,
     * because it uses the composition's part index directly.
     */
    private var audioSources: DelegateWrapperList<VideoCompositionSettings.CompositionPart, PCMAudioData> =
            DelegateWrapperList(videoComposition.videos) {
                PCMAudioData(AudioSource.create(it.videoSource))
            }

    /**
     * A value of -1 means no seek is pending. The field is volatile because callers write it and
     * the decoder thread reads and clears it.
     */
    @Volatile
    private var seekTime: Long = -1L

    private val audioDecoderRunnable: (TerminableLoop) -> Unit = { loop ->
        while (loop.isAlive) {
            // Blocks while the player is muted, paused or in the background.
            doDecodeAndPlay.waitUntilTrue()
            val seek = seekTime
            if (seek > -1) {
                seekTime = -1L
                // Positions the source at the time inside the part. When no part covers the seek
                // time, it falls back to 0.
                getAudioPart(seek)?.seek(getCompositionPart(seek)?.getInternalPresentationTimeInNano(seek)
                        ?: 0L)
                currentGlobalTimeNanoseconds = seek
                // A playing track is stopped, flushed and restarted so that samples buffered from
                // the old position are dropped. A stopped track only needs the flush.
                if (audioTrack.playState == AudioTrack.PLAYSTATE_PLAYING) {
                    audioTrack.stop()
                    audioTrack.flush()
                    audioTrack.reloadStaticData()
                    audioTrack.play()
                } else {
                    audioTrack.flush()
                    audioTrack.reloadStaticData()
                }
            }

            // The flags are checked again because they can change after waitUntilTrue returns.
            if (appIsInForeground && !isMuted && isPlaying) {
                val currentTime = videoPlayState.presentationTimeInNanoseconds
                var playTime = currentGlobalTimeNanoseconds

                // Resync with the video when the audio drifted more than one buffer away
                if (playTime < (currentTime - bufferTime) || playTime > (currentTime + bufferTime)) {
                    // The resync only runs while the track is playing. seek just queues the time
                    // for the next pass, so playTime is moved to the video's time right away.
                    if (audioTrack.playState == AudioTrack.PLAYSTATE_PLAYING) {
                        seek(currentTime)
                        playTime = videoPlayState.presentationTimeInNanoseconds
                    }
                }

                if (audioTrack.playState != AudioTrack.PLAYSTATE_PLAYING) {
                    audioTrack.play()
                }

                // Keeps the global time that playAudioAt returns, so the next pass continues from
                // there.
                currentGlobalTimeNanoseconds = playAudioAt(audioTrack, playTime)
            }

            // When the loop has been asked to sleep, it waits on pauseLock for up to 1 s. An
            // interrupt is ignored, and the while condition then checks isAlive again.
            synchronized(loop.pauseLock) {
                if (loop.isAlive && loop.sleepEnacted) {
                    try {
                        (loop.pauseLock as Object).wait(1000)
                    } catch (ignore: InterruptedException) {
                    }
                }
            }
        }
    }

    private var decoderThread = SingletonReference<TerminableThread> {
        // play reads value while holding the fair startLock, so concurrent play calls reach this
        // factory one at a time.
        TerminableThread("audio mix decoder", audioDecoderRunnable).apply {
            start()
        }
    }

    private var currentGlobalTimeNanoseconds: Long = 0
    /**
     * The source read last. When the source changes, playAudioAt seeks it before reading.
     */
    private var currentAudio: PCMAudioData? = null

    private fun getAudioPart(presentationTimeInNanoseconds: Long): PCMAudioData? {
        return audioSources.getOrNull(videoComposition.getPartIndexAtNanoTime(presentationTimeInNanoseconds))
    }

    private fun getCompositionPart(presentationTimeInNanoseconds: Long): VideoCompositionSettings.CompositionPart? {
        return videoComposition.getPartAtNanoTime(presentationTimeInNanoseconds)
    }

    /**
     * Returns the global time after the written buffer. readData advances the internal time, and
     * getGlobalPresentationTimeInNano maps that time back into the composition. The result is -1
     * when no part covers the time, and the old currentGlobalTimeNanoseconds on an exception. When
     * no source exists for the time, it is the input plus 1000 ns.
     */
    private fun playAudioAt(audioTrack: AudioTrack, globalTimeInNanoseconds: Long = Long.MAX_VALUE): Long {
        return getAudioPart(globalTimeInNanoseconds)?.let { audioSource ->
            val part = getCompositionPart(globalTimeInNanoseconds)
            try {
                val sampleBuffer = ShortArray(bufferSize / 2)
                val newGlobalPresentationTime = if (part != null) {
                    val currentInternalTime = part.getInternalPresentationTimeInNano(globalTimeInNanoseconds)
                    // Only a source switch seeks. The same source keeps reading from its current
                    // position.
                    if (audioSource != currentAudio) {
                        audioSource.seek(currentInternalTime)
                        currentAudio = audioSource
                    }
                    val nextInternalTime = audioSource.readData(sampleBuffer, currentInternalTime, SAMPLE_RATE, CHANNEL_COUNT)

                    part.getGlobalPresentationTimeInNano(nextInternalTime)
                } else {
                    -1L
                }
                // When part is null, the buffer is still all zeros, so silence is written.
                audioTrack.write(sampleBuffer, 0, sampleBuffer.size)

                newGlobalPresentationTime
            } catch (e: Exception) {
                e.printStackTrace()
                currentGlobalTimeNanoseconds
            }
        } ?: globalTimeInNanoseconds + 1000
    }

    @WorkerThread
    fun seek(globalTimeInNanoseconds: Long = Long.MAX_VALUE) {
        // Only records the time. The decoder thread applies it on its next pass.
        seekTime = globalTimeInNanoseconds
    }

    fun play() {
        isPlaying = true
        startLock.withLock {
            decoderThread.value
        }
    }

    fun pause() {
        // The track is not stopped. The loop just blocks in waitUntilTrue, so it writes no further
        // data.
        isPlaying = false

    }

    fun stop() {
        isPlaying = false
        // The track and the cached sources are released once the thread has ended, so this player
        // cannot play again afterwards.
        decoderThread.destroy {
            audioTrack.flush()
            it.terminateAsync()
            // join makes the release below wait until the loop has made its last write to the
            // track.
            it.join()
            audioTrack.release()
            audioSources.releaseWrapperCache()
        }
    }

    fun onAppPause() {
        appIsInForeground = false
    }

    fun onAppResume() {
        appIsInForeground = true
    }

    fun onAppStop() {
        // Behaves the same as stop, so the player cannot be used again after this.
        stop()
    }

    fun onMuteChange() {
        // Reads the current mute state from TrimSettings, and the setter then updates the decode
        // gate.
        isMuted = trimSettings.isMuted()
    }

    protected fun finalize() {
        stateHandler.unregisterSettingsEventListener(this)
    }
}
