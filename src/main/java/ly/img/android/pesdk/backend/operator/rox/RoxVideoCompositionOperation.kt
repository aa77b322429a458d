package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.sound.AudioSourceMixPlayer
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.NANOSECONDS_PER_SECOND
import ly.img.android.pesdk.utils.TerminableThread

/**
 * The composition's video operation: keeps [currentFrame] at VideoState's clock, moves that clock
 * in real time while the preview plays, and steps it frame by frame in export mode. An empty
 * composition plays the loaded video as its single clip. Its events come through its accessor.
 */
class RoxVideoCompositionOperation(private val stateHandler: StateHandler) {
  private val videoState by lazy { stateHandler.getStateModel(VideoState::class.java) }
  private val trimSettings by lazy { stateHandler.getStateModel(TrimSettings::class.java) }
  private val loadState by lazy { stateHandler.getStateModel(LoadState::class.java) }
  private val compositionSettings by lazy { stateHandler.getStateModel(VideoCompositionSettings::class.java) }
  private val audioPlayer by lazy { AudioSourceMixPlayer(stateHandler) }

  /** The frame at the clock (or the export's current frame). */
  @Volatile
  var currentFrame: GlTexture? = null

  /**
   * onVideoStart and onVideoStop write this outside the lock; volatile so the clock thread sees
   * it.
   */
  @Volatile
  private var isPlaying = false

  @Volatile
  private var isSeeking = false

  @Volatile
  var isInExportMode = false
    private set

  /**
   * Written only inside locked blocks and taken by the synchronized takeExportFrame, so it is
   * guarded by this object's monitor.
   */
  private var exportFrame: GlTexture? = null
  private var exportFrameIndex = 0L
  /**
   * Read and written only by onVideoReorder.
   */
  private var knownSources: List<VideoSource> = emptyList()

  private val clock by lazy {
    // Starts on the first onVideoStart. Every 10 ms it adds the real time passed while playing.
    TerminableThread("video clock") { loop ->
      var lastTick = System.nanoTime()
      while (loop.isAlive) {
        val now = System.nanoTime()
        locked {
          if (isPlaying && !isSeeking && !isInExportMode) {
            // Example: 10 ms pass at 4.995 s with a trim of 1 to 5 s; 5.005 s wraps to 1.005 s.
            videoState.presentationTimeInNanoseconds = wrapIntoTrim(videoState.presentationTimeInNanoseconds + now - lastTick)
            updateFrame()
          }
        }
        // lastTick moves while paused too, so resuming does not jump ahead by the paused time.
        lastTick = now
        try {
          Thread.sleep(10)
        } catch (e: InterruptedException) {
          // An interrupt ends the loop.
          loop.isAlive = false
        }
      }
    }.apply { isDaemon = true; start() }
  }

  private val trimStart: Long get() = trimSettings.startTimeInNanoseconds

  /**
   * An end of -1 means the video's duration. If that is -1 too, wrapIntoTrim clamps the span to 1.
   */
  private val trimEnd: Long
    get() = trimSettings.endTimeInNanoseconds.takeIf { it >= 0 } ?: videoState.durationInNanoseconds

  /**
   * The span is at least 1 ns so % never divides by zero. A time before trimStart gives a negative
   * remainder and stays before it.
   */
  private fun wrapIntoTrim(time: Long) = trimStart + (time - trimStart) % (trimEnd - trimStart).butMin(1)

  /** Decodes the frame of the composition (or the loaded video) at [time]. */
  private fun frameAt(time: Long): GlTexture? = compositionSettings.readVideoList {
    // An empty composition falls back to the loaded video. Returns null when nothing can be
    // decoded.
    if (compositionSettings.videos.isEmpty()) {
      loadState.videoSource?.frameAt(time)
    } else compositionSettings.getPartAtNanoTime(time)?.let {
      it.videoSource.frameAt(it.getInternalPresentationTimeInNano(time))
    }
  }

  /** Runs [action] under the list's read lock, then this operation's lock: always in that order. */
  private fun <T> locked(action: () -> T): T = compositionSettings.readVideoList { synchronized(this) { action() } }

  /**
   * A null decode keeps the old frame. In export mode the export frame is left alone.
   */
  private fun updateFrame() = locked {
    if (!isInExportMode) frameAt(videoState.presentationTimeInNanoseconds)?.let { currentFrame = it }
  }

  fun onVideoStart() {
    isPlaying = true
    // Reading the lazy property starts the clock thread on the first play.
    clock
    audioPlayer.play()
  }

  fun onVideoStop() {
    isPlaying = false
    audioPlayer.pause()
  }

  /**
   * Under the lock, so a clock tick already running finishes before seeking stops the clock.
   */
  fun onVideoSeekStart() = locked {
    isSeeking = true
  }

  /**
   * Moves the clock to the time that seekTo stored; the audio follows.
   */
  fun onVideoSeek() = locked {
    val time = videoState.seekTimeInNanoseconds
    videoState.presentationTimeInNanoseconds = time
    updateFrame()
    audioPlayer.seek(time)
  }

  /**
   * No lock needed: the clock sees the flag on its next tick.
   */
  fun onVideoSeekStop() {
    isSeeking = false
  }

  /** Keeps the clock inside the trim window. */
  fun onVideoRangeChanged() = locked {
    val time = videoState.presentationTimeInNanoseconds
    // A time exactly at trimEnd is kept; only a time outside the window resets to trimStart.
    if (!isInExportMode && (time < trimStart || time > trimEnd)) {
      videoState.presentationTimeInNanoseconds = trimStart
      updateFrame()
    }
  }

  fun onTimelineUpdate() = updateFrame()

  /** Drops the decoders of clips that left the list, and decodes the frame again. */
  fun onVideoReorder() {
    // Snapshot taken under the list lock; sources are released outside it.
    val sources = compositionSettings.readVideoList { compositionSettings.videos.map { it.videoSource } }
    // Compared by identity, so an equal but separate source counts as new and the old one is
    // released.
    knownSources.filter { known -> sources.none { it === known } }.forEach { it.release() }
    knownSources = sources
    updateFrame()
  }

  fun showEditor() = updateFrame()

  /** Stops the preview and puts the clock at the trim start, that frame ready for the export. */
  fun onVideoExportStarts() = locked {
    // Stops playback and audio first, so the clock stops moving.
    if (isPlaying) onVideoStop()
    exportFrameIndex = 0
    videoState.presentationTimeInNanoseconds = trimStart
    exportFrame = frameAt(trimStart)?.also { currentFrame = it }
    // Set before export mode so the export's first check finds frames left.
    videoState.hasNextFrame = true
    // Set last: the export starts asking for frames once it sees export mode.
    isInExportMode = true
  }

  /**
   * Moves the clock one frame on; past the trim end there is no next frame. The time is counted
   * from the trim start and rounded up, so that it falls on its frame and not just before it.
   */
  fun onVideoExportRequestNextFrame() = locked {
    // Read once, so this step uses a single rate.
    val fps = exportFrameRate
    // At 30 fps, frame 1 is at ceil(1e9 / 30) = 33,333,334 ns and frame 3 at exactly 100,000,000
    // ns. Counting from the start keeps rounding errors from adding up.
    val time = trimStart + (++exportFrameIndex * NANOSECONDS_PER_SECOND + fps - 1) / fps
    videoState.presentationTimeInNanoseconds = time
    // A frame at or after trimEnd is not exported: hasNextFrame turns false and exportFrame stays
    // as it was taken.
    if (time >= trimEnd) {
      videoState.hasNextFrame = false
    } else {
      exportFrame = frameAt(time)?.also { currentFrame = it }
    }
  }

  fun onVideoExportDone(@Suppress("UNUSED_PARAMETER") showState: EditorShowState) = locked {
    // Leaves export mode first, so updateFrame decodes the preview frame again.
    isInExportMode = false
    exportFrame = null
    updateFrame()
  }

  /** The decoded export frame, once; null until the next one is decoded. */
  @Synchronized
  fun takeExportFrame(): GlTexture? = exportFrame.also { exportFrame = null }

  /** The export's frame rate, as the saver reckons it: the loaded video's, else 30. */
  private val exportFrameRate: Long get() = (loadState.videoSource?.frameRate ?: 30).toLong()

  init {
    // Last in init, after all property initialisers, because registering may call listeners right
    // away.
    stateHandler.registerSettingsEventListener(this)
  }
}
