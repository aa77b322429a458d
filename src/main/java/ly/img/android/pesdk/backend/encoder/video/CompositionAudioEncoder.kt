package ly.img.android.pesdk.backend.encoder.video

import android.annotation.TargetApi
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.support.annotation.RequiresApi
import android.support.annotation.VisibleForTesting
import android.util.Log

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.media.InputBufferCompat
import ly.img.android.pesdk.backend.decoder.media.OutputBufferCompat
import ly.img.android.pesdk.backend.encoder.AudioCodec
import ly.img.android.pesdk.backend.model.DelegateWrapperList
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.kotlin_extension.get
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.TerminableLoop
import ly.img.android.pesdk.utils.TerminableThread
import ly.img.android.pesdk.utils.convert

/**
 * A composition audio encoder
 */
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class CompositionAudioEncoder(
        /**
         * The settings of the current composition
         */
        private val videoCompositionSettings: VideoCompositionSettings,
        /**
         * This muxer will get the encoded audio as an input
         */
        private val muxer: NativeMediaMuxer,

        private val codec: AudioCodec,
        /**
         * The nanoseconds at which this encoder will start. Default is 0L
         */
        private val startAtNanosecond: Long = 0L,
        /**
         * The nanoseconds at which this encoder will stop. Default is Long.MAX_VALUE.
         */
        private val endAtNanosecond: Long = Long.MAX_VALUE

) : CodecEncoder {

    companion object {
        // 0 means non blocking.
        private const val TIMEOUT_IN_MICROSECONDS: Long = 0
    }

    private var mediaFormat = codec.format

    /**
     * If the codec format omits these keys, 48000 Hz and two channels are assumed.
     */
    private var sampleRate = mediaFormat.get(MediaFormat.KEY_SAMPLE_RATE, 48000)
    private var channelCount = mediaFormat.get(MediaFormat.KEY_CHANNEL_COUNT, 2)

    private var currentGlobalPresentationTimeNanoseconds: Long = startAtNanosecond
    /**
     * The information of the current encoded sample
     */
    private var bufferInfo = MediaCodec.BufferInfo()

    /**
     * Depending on the first Samplerate and frameSize this will be our sample buffer
     */
    @VisibleForTesting
    internal var sampleBuffer: ShortArray = ShortArray(
            AudioTrack.getMinBufferSize(sampleRate, mediaFormat.get(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_OUT_STEREO), AudioFormat.ENCODING_PCM_16BIT) / 2
    )

    /**
     * `true` iff this audio encoder flushed the muxer the last time
     */
    private var endOfStreamIsFlushed = false

    /**
     * The track Id by the muxer for this audio encoder
     */
    private var trackIndex: Int = -1


    private var encoderOutputBuffers = OutputBufferCompat(codec)

    private val encoderInputBuffers: InputBufferCompat by lazy { InputBufferCompat(codec) }


    /**
     * `true` iff this encoder should stop BUT there may be some input left
     */
    @Volatile
    private var encoderAskToStop: Boolean = false

    /**
     * `true` iff there are no more given audio data
     */
    @VisibleForTesting
    @Volatile
    internal var audioDecoderAskToStop: Boolean = false

    /**
     * `true` iff every data are given to the audio encoder and nothing is
     * in the decoder any more
     */
    @VisibleForTesting
    @Volatile
    internal var audioEncoderDone: Boolean = false

    /**
     * The time at which this encoder has reach the end in nanoseconds.
     */
    private var encodedPresentationTimeInNanoseconds = -1L

    /**
     * represents the maximum video source time  in nanoseconds which the audio encoder can encode.
     */
    @VisibleForTesting
    internal var maxPresentationTimeInNanoseconds = 0L

    /**
     * The lock which the audio encoder uses to pause and continue
     */
    @VisibleForTesting
    internal val audioDecoderSleepLock = ReentrantLock()
    /**
     * The Thread that handles the decoding of source
     */
    private val decodeThread = SingletonReference<TerminableThread> {
        TerminableThread("Decoder " + System.nanoTime()) { loop ->
            // in alot of cases we check first without lock. So we won't reach lock every time
            while (loop.isAlive) {
                if (audioEncoderDone) break

                // The first decode attempt runs without the lock so the common case avoids
                // locking. The retry under the lock closes the gap in which decodeSource could
                // raise the limit between a failed attempt and going to sleep.
                if (!decodeSourceFrame(maxPresentationTimeInNanoseconds, false)) {
                    audioDecoderSleepLock.lock()
                    try {
                        if (decodeSourceFrame(maxPresentationTimeInNanoseconds, false)) continue

                        // Only a stop request turns "nothing to decode" into completion. Otherwise
                        // the thread sleeps until decodeSource wakes it.
                        if (audioDecoderAskToStop) {
                            audioEncoderDone = true
                        } else {
                            loop.notifySleep()
                        }
                    } finally {
                        audioDecoderSleepLock.unlock()
                    }
                }
            }
        }
    }
    /**
     * Represents the Thread in which this audio encoder compress data
     */
    private val encodeThread = SingletonReference<TerminableThread> {
        TerminableThread("Encoder " + System.nanoTime()) { loop ->
            drainEncoder(loop)
        }
    }

    init {
        // Registering with the muxer happens at construction, before any track exists.
        muxer.addEncoder(this)
    }

    /**
     * All audio sources
     */
    private var audioSources = DelegateWrapperList<VideoCompositionSettings.CompositionPart, PCMAudioData>(videoCompositionSettings.videos) {
        PCMAudioData(AudioSource.create(it.videoSource))
    }

    private fun getAudioPart(presentationTimeInNanoseconds: Long): PCMAudioData? {
        val index = videoCompositionSettings.getPartIndexAtNanoTime(presentationTimeInNanoseconds)
        // Audio sources are indexed in parallel with the composition's videos. An out-of-range
        // index yields null.
        return audioSources.getOrNull(index)
    }

    private fun getCompositionPart(presentationTimeInNanoseconds: Long): VideoCompositionSettings.CompositionPart? {
        return videoCompositionSettings.getPartAtNanoTime(presentationTimeInNanoseconds)
    }

    fun start() {
        codec.start()
        // The codec must be started before either thread touches its buffers.
        decodeThread.value.start()
        encodeThread.value.start()
    }

    /**
     * Releases all resources and cleans the obj.<br></br>
     * Note: The Instance can **NOT** be used after releasing.
     */
    private fun release() {
        codec.stop()
        codec.release()

        audioSources.releaseWrapperCache()
    }

    /**
     * Stops the audio codec.
     * The encode thread drains the pending output and terminates, then the codec is released.
     */
    fun stop() {
        if (encodeThread.exists()) {
            encoderAskToStop = true
            // The thread is terminated before release so the codec is never stopped while the loop
            // is still dequeuing from it.
            encodeThread.destroy { thread -> thread.terminateSync(false); this.release() }
        }
    }

    /**
     * Send reference frames to the audio encoder
     *
     * @param maxPresentationTimeInNanoseconds The source time as nanoseconds for the frame in source.
     */
    fun decodeSource(maxPresentationTimeInNanoseconds: Long) {
        audioDecoderSleepLock.lock()
        try {
            // The limit is set under the same lock the decode thread holds while deciding to
            // sleep, so a wake-up cannot be lost.
            this.maxPresentationTimeInNanoseconds = maxPresentationTimeInNanoseconds
            decodeThread.getIfExists()?.awakeIfSleeping()

        } finally {
            audioDecoderSleepLock.unlock()
        }
    }

    /**
     * Send reference frames to the audio encoder
     *
     * @param globalPresentationTimeInNanoseconds Maximum global position in nano seconds to decode
     * @param sendEndOfStream     Send a EndOfStream flag to the audioEncoder if this params is "true"
     * @return true if audio data are left to encode
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    internal fun decodeSourceFrame(globalPresentationTimeInNanoseconds: Long = Long.MAX_VALUE, sendEndOfStream: Boolean = false): Boolean {
        if (endOfStreamIsFlushed) {
            return false
        }
        // Nothing to do if the requested position is already behind the current position.
        if (globalPresentationTimeInNanoseconds < currentGlobalPresentationTimeNanoseconds) {
            return false
        }
        val globalTime = currentGlobalPresentationTimeNanoseconds
        val pcmPart = getAudioPart(globalTime) ?: return false
        val compositionPart = getCompositionPart(globalTime)
        try {

            // This waits up to half a second for a free input buffer. If none frees up, the
            // position does not advance, and the call still reports whether frames are left.
            val inputBufferIndex = codec.dequeueInputBuffer(500_000)

            if (inputBufferIndex >= 0) {

                encoderInputBuffers[inputBufferIndex]?.order(AudioSource.PCM_BYTE_ORDER)?.asShortBuffer()?.also { buffer ->
                    buffer.clear()
                    val sampleCapacity = buffer.capacity()
                    val partPresentationTimeInNano = if (compositionPart != null) {
                        val positionInPartNano = compositionPart.getInternalPresentationTimeInNano(globalTime)

                        // The sample buffer is reused while its size matches the codec's input
                        // capacity. Otherwise it is replaced, so later sizes follow the codec
                        // rather than the AudioTrack minimum.
                        val localBuffer = sampleBuffer.takeIf { it.size == sampleCapacity }
                                ?: ShortArray(sampleCapacity).also { sampleBuffer = it }

                        val finalPosInNano = pcmPart.readData(localBuffer, positionInPartNano, sampleRate, channelCount)
                        buffer.put(localBuffer).position(0)
                        compositionPart.getGlobalPresentationTimeInNano(finalPosInNano)
                    } else {
                        -1L
                    }
                    // A negative part time (no composition part) or a time at or past
                    // endAtNanosecond marks this buffer as end of stream.
                    val isBeforeEnd = partPresentationTimeInNano in 0 until endAtNanosecond
                    val flag = if (isBeforeEnd) 0 else MediaCodec.BUFFER_FLAG_END_OF_STREAM


                    // Passes information about the frame  to the mediaCodec.
                    // The frame itself should have been submitted with the call to getInputBuffer.
                    codec.queueInputBuffer(inputBufferIndex, 0, sampleBuffer.size * 2,
                            (globalTime - startAtNanosecond).convert(
                                    TimeUnit.NANOSECONDS,
                                    TimeUnit.MICROSECONDS
                            ),
                            flag
                    )
                    // On end of stream this becomes -1. A following call then reads the part at -1
                    // and may return early.
                    currentGlobalPresentationTimeNanoseconds = partPresentationTimeInNano
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

        // The result reflects the position this call started from, not the one it advanced to.
        // Callers loop until that start passes the limit.
        val framesLeft = globalTime < globalPresentationTimeInNanoseconds
        if (sendEndOfStream && !framesLeft) {
            codec.signalEndOfInputStream()
        }
        return framesLeft
    }


    @VisibleForTesting
    internal fun drainEncoder(loop: TerminableLoop) {
        while (loop.isAlive) {
            if (endOfStreamIsFlushed) break

            // Once a track is added, samples can only be written after the muxer has started, so
            // this loop waits. Before the format-changed status arrives there is no track, and
            // output must still be dequeued so that the format change can be seen.
            if (!muxer.muxerStarted && trackIndex != -1) { // If we didn't add a track, we don't need to wait
                Thread.sleep(1)
                continue
            }
            val encoderStatus = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_IN_MICROSECONDS)
            if (encoderStatus >= 0) {
                val encodedData = encoderOutputBuffers[encoderStatus] ?: throw RuntimeException(
                        "EncoderOutputBuffer $encoderStatus was null."
                )

                // Widens the microsecond timestamp back to nanoseconds and adds 999 so the value
                // covers the whole last microsecond. For example, 20_000 us becomes 20_000_999 ns.
                encodedPresentationTimeInNanoseconds = bufferInfo.presentationTimeUs * 1000 + 999

                // Codec config data is not written as a sample.
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && bufferInfo.size != 0) {

                    encodedData.position(bufferInfo.offset)
                    encodedData.limit(bufferInfo.offset + bufferInfo.size)
                    muxer.writeSampleData(trackIndex, encodedData, bufferInfo)

                }
                codec.releaseOutputBuffer(encoderStatus, false)

                // Once the end-of-stream buffer has passed through, both loops stop and later
                // decodeSourceFrame calls return false.
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    endOfStreamIsFlushed = true
                }

            } else if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (encoderAskToStop) {
                    // After stop is requested, the loop ends as soon as the codec has no pending
                    // output.
                    loop.isAlive = false
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers.refresh()

            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer track is created from the codec's actual output format, which is only
                // known after this status.
                trackIndex = muxer.addTrack(codec.native.outputFormat)
            } else {
                Log.w("Encoder", "unexpected result from audioEncoder.dequeueOutputBuffer: $encoderStatus")
            }
        }
    }

    /**
     * Send a signal to the audio encoder that no more data will come.
     */
    fun signalEndOfInputStream() {
        // The flag is set under the lock so that the decode thread's check under the lock sees it
        // before choosing to sleep.
        audioDecoderSleepLock.withLock {
            audioDecoderAskToStop = true
        }
        decodeThread.destroy { it.terminateSync(false) }
        // If the encoder already flushed end of stream, signaling again is skipped.
        if (!endOfStreamIsFlushed) {
            try {
                codec.signalEndOfInputStream()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
