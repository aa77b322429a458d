package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.kotlin_extension.weak
import ly.img.android.pesdk.utils.DataSourceArrayList
import ly.img.android.pesdk.utils.floorMod

/**
 * Holds the list of video parts of the composition
 */
class VideoCompositionSettings @JvmOverloads constructor(
    parcel: Parcel? = null
) : ImglySettings(parcel) {

  private val videoState: VideoState by stateHandlerResolve()
  private val trimSettings: TrimSettings by stateHandlerResolve()

  /**
   * List of all [CompositionPart] which are part of the current VideoComposition
   */
  private var videosValue by value(
      DataSourceArrayList<CompositionPart>(true),
      revertStrategy = RevertStrategy.NONE
  )

  /**
   * A lock to synchronise the access to internal CompositionPart list
   */
  private val videoLock = ReentrantReadWriteLock(true)

  /**
   * Holding the current selected [CompositionPart].
   * If a [CompositionPart] is selected you may want to position the seek handle.
   */
  var selectedVideo: CompositionPart? = null
    set(value) {
      field = value
      dispatchEvent(Event.VIDEO_SELECTED)
    }

  /**
   * Returns an immutable list of the internal [videosValue]
   *
   * @return the current list of videos
   */
  val videos: List<CompositionPart> get() = videosValue

  /**
   * Returns the length of all videos added to this VideoComposition merged to one
   *
   * @return the length of the video
   */
  val durationInNanoseconds: Long
    get() {
      val lastEnd = videos.lastOrNull()?.globalEndInNanoseconds ?: 0
      val firstStart = videos.firstOrNull()?.globalStartInNanoseconds ?: 0
      return lastEnd - firstStart
    }

  /**
   * Returns the last end in ns, or 1
   */
  val stopInNanoseconds: Long get() = videos.lastOrNull()?.globalEndInNanoseconds ?: 1

  /**
   * Check if the VideoComposition feature is present
   *
   * @return true if VideoComposition feature is present otherwise false
   */
  protected fun isAllowedWithLicensed(): Boolean {
    return hasFeature(Feature.COMPOSITION)
  }

  /**
   * Get the to position index of the current [CompositionPart] at [atTimeInNanoseconds].
   * Additional parameters allow to return the next clip or specify if looping
   * is allowed and the start or end values should be used for the trim index, if no
   * part matches the argument.
   *
   *
   * The VideoComposition and the [TrimSettings] are synchronised to define the start and stop.
   *
   * @param atTimeInNanoseconds The time to get the index for
   * @param offset              An offset to get the next or previous clip, 0 is the current
   * @param loop                if true and the clip, reached the end, continue at the start again.
   *                            Default is false
   */
  fun getPartIndexAtNanoTime(
      atTimeInNanoseconds: Long,
      offset: Int = 0,
      loop: Boolean = false
  ): Int {

    videoLock.read {
      return internalIndexAtNanoTime(atTimeInNanoseconds, offset, loop)
    }
  }

  /**
   * Same as getPartIndexAtNanoTime but instead of as index, returns the clip directly
   *
   * @param atTimeInNanoseconds The time to get the index for
   * @param offset              An offset to get the next or previous clip, 0 is the current
   * @param loop                if true and the clip, reached the end, continue at the start again.
   *                            Default is false
   */
  fun getPartAtNanoTime(
      atTimeInNanoseconds: Long,
      offset: Int = 0,
      loop: Boolean = false
  ): CompositionPart? {

    videoLock.read {
      return videos.getOrNull(internalIndexAtNanoTime(atTimeInNanoseconds, offset, loop))
    }
  }

  private fun internalIndexAtNanoTime(
      atTimeInNanoseconds: Long,
      offset: Int = 0,
      loop: Boolean = false
  ): Int {
    // The read lock is reentrant, so taking it here again under the public callers' read lock is
    // allowed.
    videoLock.read {
      val trimStartInNanoseconds = trimSettings.startTimeInNanoseconds
      // A negative trim end means no end trim, so the end of the whole composition is used
      // instead.
      val trimEndInNanoseconds = trimSettings.endTimeInNanoseconds.takeIf { it >= 0 } ?: durationInNanoseconds

      val timeInNanoseconds = if (loop) {
        // Wraps the time into the trim window. With trim 2s..10s and a request at 13s: 2 + (13 -
        // 2) % 8 = 5s. butMin(1) keeps the divisor at least 1 so an empty trim range cannot divide
        // by zero.
        trimStartInNanoseconds + (
            atTimeInNanoseconds - trimStartInNanoseconds
        ) % (trimEndInNanoseconds - trimStartInNanoseconds).butMin(1)
      } else {
        // Without looping, a time outside the trim window has no part at all.
        if (trimStartInNanoseconds > atTimeInNanoseconds
            || trimEndInNanoseconds < atTimeInNanoseconds
        ) {
          return -1
        }
        atTimeInNanoseconds
      }

      var firstI = -1
      var lastI = -1
      var resI = -1

      // This single pass assumes the list is in playback order. firstI is the first part that ends
      // at or after the trim start, lastI is the last part that starts at or before the trim end,
      // and resI is the last part that starts at or before the time.
      videos.forEachIndexed { i, video ->
        val start = video.globalStartInNanoseconds
        val end = video.globalEndInNanoseconds

        if (end >= trimStartInNanoseconds && firstI == -1) firstI = i
        if (start <= trimEndInNanoseconds) lastI = i
        if (start <= timeInNanoseconds) resI = i
      }
      // We found no time
      if (resI < 0) return -1

      // When looping, the offset wraps inside the firstI..lastI range. With firstI 1, lastI 3,
      // resI 3 and offset 1: 1 + (3 + 1 - 1) floorMod 3 = 1, so the result goes back to the first
      // part in range. floorMod keeps negative offsets inside the range too.
      val index = if (loop) firstI + (resI + offset - firstI).floorMod(
          (lastI - firstI + 1).butMin(1)
      ) else resI + offset

      // We cant offset to the position
      if (firstI > index || lastI < index) return -1

      return index
    }
  }

  override fun onCreate() {
    super.onCreate()
    // settings is a weak reference and is not written to the parcel, so restored parts have to be
    // linked back to this instance before they can lock or report changes.
    videosValue.forEach { part ->
      part.settings = this@VideoCompositionSettings
    }
    // -1 marks an empty composition.
    videoState.durationInNanoseconds = videos.lastOrNull()?.globalEndInNanoseconds ?: -1
  }

  /**
   * Adds a [CompositionPart] to this VideoComposition.
   *
   * @param videoPart A [VideoPart] which is added to this VideoComposition
   */
  fun addCompositionPart(videoPart: VideoPart) {
    // Only add the part if the feature is available
    if (isAllowedWithLicensed()) {
      videoLock.write {
        // The back reference is set before the part is used, so trim changes on it reach
        // onUpdateVideoTime.
        videosValue.add(CompositionPart(videoPart).apply { settings = this@VideoCompositionSettings })
      }
      dispatchEvent(Event.VIDEO_ADDED)
      dispatchEvent(Event.VIDEO_LIST_CHANGED)
      // The duration is updated before the trim end is reset, so listeners see the new length
      // first.
      onUpdateVideoTime()

      // If we add some parts, we removed the trim.
      trimSettings.endTimeInNanoseconds = -1L
    }
  }

  /**
   * Swap the two parts and calls dispatchEvent
   *
   * @param part    to swap
   * @param with to swap
   */
  fun swapCompositionParts(part: CompositionPart, `with`: CompositionPart) {
    videoLock.write {
      val partOneIndex = videos.indexOf(part)
      val partTwoIndex = videos.indexOf(`with`)

      // Unknown parts or the same part twice leave the list unchanged, but VIDEO_LIST_CHANGED is
      // still sent.
      if (partOneIndex >= 0 && partTwoIndex >= 0 && partOneIndex != partTwoIndex) {
        videosValue.swap(partOneIndex, partTwoIndex)
      }
      dispatchEvent(Event.VIDEO_LIST_CHANGED)
    }
  }

  /**
   * Move a single part to a different position.
   * Independent if this is >, < or = current index
   *
   * @param part  part to move
   * @param toPos new position index
   */
  fun moveCompositionParts(part: CompositionPart, toPos: Int) {
    videoLock.write {
      // The part is removed first, so toPos is an index into the list after removal.
      videosValue.remove(part)
      videosValue.add(toPos, part)
      dispatchEvent(Event.VIDEO_LIST_CHANGED)
    }
  }

  /**
   * Swap the two parts and calls dispatchEvent
   *
   * @param partOneIndex to swap
   * @param partTwoIndex to swap
   */
  fun swapCompositionParts(partOneIndex: Int, partTwoIndex: Int) {
    videoLock.write {
      if (partOneIndex >= 0 && partTwoIndex >= 0 && partOneIndex != partTwoIndex) {
        videosValue.swap(partOneIndex, partTwoIndex)
      }
      dispatchEvent(Event.VIDEO_LIST_CHANGED)
    }
  }

  /**
   * Aquire a read lock of the Video-Part list and release it after [action] has executed.
   * Use this for long read operations of the list to prevent [removeCompositionPart]
   * to block
   *
   * @param action action as lambda
   */
  inline fun <T> readVideoList(action: () -> T): T {
    // The lock is fair, so a waiting writer such as removeCompositionPart blocks new readers. Keep
    // the work in action short, and always pair it with the release below.
    acquirePartListReadLock()
    try {
      return action()
    } finally {
      releasePartListReadLock()
    }
  }

  /**
   * Aquire a read lock of the Video-Part list
   * Use this for long read operations of the list to prevent [removeCompositionPart]
   * to block
   */
  fun acquirePartListReadLock() {
    videoLock.readLock().lock()
  }

  /**
   * Release a read lock of the Video-Part list
   * Use this for long read operations of the list to prevent [removeCompositionPart]
   * to block
   */
  fun releasePartListReadLock() {
    videoLock.readLock().unlock()
  }

  @Suppress("unused")
  private fun acquirePartListWriteLock() {
    videoLock.writeLock().lock()
  }

  @Suppress("unused")
  private fun releasePartListWriteLock() {
    videoLock.writeLock().unlock()
  }

  /**
   * Removes a [CompositionPart] from this VideoComposition.
   *
   * @param videoPart A [CompositionPart] which should be removed from this VideoComposition
   */
  fun removeCompositionPart(videoPart: CompositionPart?) {
    if (videoPart != null) {
      videoLock.write {
        // Only the list change happens under the write lock. The events and the time update run
        // after it is released, so listeners can take the read lock.
        videosValue.remove(videoPart)
      }
      dispatchEvent(Event.VIDEO_REMOVED)
      dispatchEvent(Event.VIDEO_LIST_CHANGED)
      onUpdateVideoTime()
    }
  }

  /**
   * Removes all [CompositionPart] from this VideoComposition.
   */
  fun deleteAllVideos() {
    videoLock.write {
      videosValue.clear()
    }
    dispatchEvent(Event.VIDEO_REMOVED)
    dispatchEvent(Event.VIDEO_LIST_CHANGED)
    onUpdateVideoTime()
  }

  private fun onUpdateVideoTime() {
    // The duration is the last global end, or -1 when the list is empty, as in onCreate.
    videoState.durationInNanoseconds = videos.lastOrNull()?.globalEndInNanoseconds ?: -1
    dispatchEvent(Event.VIDEO_TIME_CHANGED)
  }

  @Suppress("unused")
  private fun onUpdateList() {
    // Like onUpdateVideoTime, this sets the last global end and -1 for an empty list.
    videoState.durationInNanoseconds = videos.lastOrNull()?.globalEndInNanoseconds ?: -1
    dispatchEvent(Event.VIDEO_LIST_CHANGED)
  }

  @ImglyEvents
  object Event {
    private const val CLASS = "VideoComposition"

    const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
    const val VIDEO_ADDED = "$CLASS.VIDEO_ADDED"
    const val VIDEO_REMOVED = "$CLASS.VIDEO_REMOVED"
    const val VIDEO_SELECTED = "$CLASS.VIDEO_SELECTED"
    const val VIDEO_LIST_CHANGED = "$CLASS.VIDEO_LIST_CHANGED"
    /**
     * The string value differs from the constant name. Listeners match on the string, so it must
     * stay as it is.
     */
    const val VIDEO_TIME_CHANGED = "$CLASS.VIDEO_START_TIME"
  }

  /**
   * A default implementation of a composition part
   *
   * @param videoPart the [VideoPart] which this item holds
   */
  class CompositionPart(
      private val videoPart: VideoPart
  ) : DataSourceArrayList.ListInfo<CompositionPart>, Parcelable {

    /**
     * the [VideoSource] by the [VideoPart.uri]
     */
    val videoSource = VideoSource.create(videoPart.uri)

    /**
     * The start in nanoseconds where this clip should be trimmed.
     * To get the [VideoComposition] based time, take a look at [getInternalPresentationTimeInNano]
     */
    var trimStartInNanoseconds: Long = videoPart.trimStartInNanoseconds
      set(value) {
        field = value
        onChanged()
      }

    /**
     * the end in nanoseconds where this clip should be trimmed.
     * To get the [VideoComposition] based time, take a look at [getGlobalPresentationTimeInNano]
     */
    var trimEndInNanoseconds: Long = videoPart.trimEndInNanoseconds.takeIf { it > 0 }
        ?: videoSource.durationInNanoseconds
      set(value) {
        field = value
        onChanged()
      }

    /**
     * A weak reference, so a part does not keep its settings alive. When it is cleared, the
     * neighbour getters return null and onChanged does nothing.
     */
    var settings: VideoCompositionSettings? by weak()

    /**
     * Reference to the previous [CompositionPart] in the list. Nullable.
     */
    override var prevItem: CompositionPart?
      get() {
        // Neighbour links are read under the list lock so they match the current order. Without
        // settings, the part behaves as unlinked.
        settings?.videoLock?.read {
          return prevItemValue
        }
        return null
      }
      set(value) {
        prevItemValue = value
      }

    private var prevItemValue: CompositionPart? = null

    /**
     * Reference to the next [CompositionPart] in the list. Nullable.
     */
    override var nextItem: CompositionPart?
      get() {
        settings?.videoLock?.read {
          return nextItemValue
        }
        return null
      }
      set(value) {
        nextItemValue = value
      }

    private var nextItemValue: CompositionPart? = null

    fun isLast(): Boolean {
      return nextItem == null
    }

    /**
     * Called whenever the trim start or end time is changed.
     */
    fun onChanged() = settings?.onUpdateVideoTime()

    /**
     * calculates the global start time of this [CompositionPart].
     * The global start time is the combination of the whole list.
     * So the list can has 3 clips with lengths of 0.5, 0.7 and 0.2.
     * With that it outputs: 0, 0.5, 1.2
     */
    val globalStartInNanoseconds: Long
      get() = prevItem?.globalEndInNanoseconds ?: 0

    /**
     * Same like [globalStartInNanoseconds] but instead of start it is the end.
     * So in the 3 clip example it outputs: 0.5, 1.2, 1.4
     */
    val globalEndInNanoseconds: Long
      get() = if (trimEndInNanoseconds > 0)
        /**
         * Example: a part trimmed 1s..3s that follows a part ending at 5s ends at 5 + 2 = 7s.
         */
        globalStartInNanoseconds + trimLengthInNanoseconds
      else
        globalStartInNanoseconds + getLengthInNanoseconds()

    /**
     * Returns the length of the trimmed clip
     *
     * @return the length of the trimmed clip
     */
    val trimLengthInNanoseconds: Long get() = trimEndInNanoseconds - trimStartInNanoseconds

    /**
     * Returns the length of the entire original clip, without trim
     *
     * @return the length of the clip
     */
    fun getLengthInNanoseconds(): Long = videoSource.durationInNanoseconds

    /**
     * Converts a [VideoComposition] based time to the position in the [videoPart]
     *
     * @param globalPresentationTimeInNano the time in the [VideoComposition]
     * @return the time in the [videoPart]
     */
    fun getInternalPresentationTimeInNano(globalPresentationTimeInNano: Long): Long =
        globalPresentationTimeInNano - globalStartInNanoseconds + trimStartInNanoseconds

    /**
     * Converts a position from the [videoPart] to the position in the [VideoComposition]
     *
     * @param internalPresentationTimeInNano the time in the [videoPart]
     * @return the time in the [VideoComposition]
     */
    fun getGlobalPresentationTimeInNano(internalPresentationTimeInNano: Long): Long =
        internalPresentationTimeInNano + globalStartInNanoseconds - trimStartInNanoseconds

    override fun describeContents(): Int {
      return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
      // Only the original VideoPart is written. Trim changes made on this CompositionPart are not
      // written, so after reading they come back from the VideoPart values.
      dest.writeParcelable(videoPart, flags)
    }

    constructor(parcel: Parcel) : this(
        parcel.readParcelable<VideoPart>(VideoPart::class.java.classLoader)!!
    )

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<CompositionPart> =
          object : Parcelable.Creator<CompositionPart> {
            override fun createFromParcel(source: Parcel) = CompositionPart(source)

            override fun newArray(size: Int): Array<CompositionPart?> {
              return arrayOfNulls(size)
            }
          }
    }
  }

  /**
   * Defines a part of a video
   */
  class VideoPart : Parcelable {

    /**
     * The [Uri] to the video
     */
    var uri: Uri

    /**
     * The start in nanoseconds where this clip should be trimmed.
     * To get the [VideoComposition] based time, take a look at [CompositionPart.getInternalPresentationTimeInNano]
     */
    var trimStartInNanoseconds: Long

    /**
     * the end in nanoseconds where this clip should be trimmed.
     * To get the [VideoComposition] based time, take a look at [CompositionPart.getGlobalPresentationTimeInNano]
     */
    var trimEndInNanoseconds: Long

    /**
     * Defines a part of a video
     *
     * @param uri   the [Uri] to the video
     * @param trimStartInNanoseconds the start in nanoseconds where this clip should be trimmed
     * @param trimEndInNanoseconds the end in nanoseconds where this clip should be trimmed, -1 means not trimming the end.
     */
    constructor(
        uri: Uri,
        trimStartInNanoseconds: Long = 0,
        trimEndInNanoseconds: Long = -1
    ) {
      this.uri = uri
      this.trimStartInNanoseconds = trimStartInNanoseconds
      this.trimEndInNanoseconds = trimEndInNanoseconds
    }

    override fun describeContents(): Int {
      return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeParcelable(uri, flags)
      dest.writeLong(trimStartInNanoseconds)
      dest.writeLong(trimEndInNanoseconds)
    }

    constructor(parcel: Parcel) {
      // The fields are read in the same order writeToParcel writes them: uri, start, then end.
      uri = parcel.readParcelable(Uri::class.java.classLoader)!!
      trimStartInNanoseconds = parcel.readLong()
      trimEndInNanoseconds = parcel.readLong()
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<VideoPart> = object : Parcelable.Creator<VideoPart> {
        override fun createFromParcel(source: Parcel): VideoPart? {
          return VideoPart(source)
        }

        override fun newArray(size: Int): Array<VideoPart?> {
          return arrayOfNulls(size)
        }
      }
    }
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<VideoCompositionSettings> =
        object : Parcelable.Creator<VideoCompositionSettings> {
          override fun createFromParcel(source: Parcel) = VideoCompositionSettings(source)

          override fun newArray(size: Int): Array<VideoCompositionSettings?> {
            return arrayOfNulls(size)
          }
        }
  }
}
