/*
 * Exercises VideoCompositionSettings on three restored clips of 1 s, 2 s and 1 s. It covers total
 * duration and part lookup, reordering and removing parts with VideoState's duration kept in step,
 * the refused add, and time-to-part lookup under trim, offset and loop, plus Parcel round trips.
 * DataSourceArrayList is tested on its own for the prevItem and nextItem links it keeps across
 * add, swap, remove and clear. VideoEditorSaveSettings and EditorSaveState are checked for export
 * defaults, format choice and parcelling. The model providers are checked for finding sibling
 * models through a shared StateHandler.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.pesdk.Media
import ly.img.android.pesdk.Media.clip
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.VideoExportFormat
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings.VideoPart
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.DataSourceArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoCompositionSettingsTest {
  private val second = 1_000_000_000L

  /** Clips of 1 s, 2 s and 1 s, restored and handed to a StateHandler. */
  private val settings = Media.restored(VideoPart(clip(1, 30)), VideoPart(clip(2, 60)), VideoPart(clip(3, 30)))
  /**
   * The handler is built before any model is read, so videoState and trimSettings belong to these
   * settings.
   */
  private val stateHandler = StateHandler(settings)
  private val videoState = stateHandler.getStateModel(VideoState::class.java)
  private val trimSettings = stateHandler.getStateModel(TrimSettings::class.java)
  /**
   * a, b and c keep their identity through reordering, so assertSame can follow them.
   */
  private val a = settings.videos[0]
  private val b = settings.videos[1]
  private val c = settings.videos[2]

  @Test
  fun composeFromClips() {
    // 1 s + 2 s + 1 s.
    assertEquals(4 * second, settings.durationInNanoseconds)
    assertEquals(4 * second, videoState.durationInNanoseconds)
    // 1.5 s falls inside b, which spans 1 s to 3 s.
    assertSame(b, settings.getPartAtNanoTime(second + second / 2))
    assertEquals(2 * second, b.videoSource.durationInNanoseconds)

    settings.swapCompositionParts(a, c)
    assertEquals(listOf(c, b, a), settings.videos)
    // After the swap the order is c, b, a, so a starts after 1 s + 2 s = 3 s.
    assertEquals(3 * second, a.globalStartInNanoseconds)
    // Moving a to index 0 gives a, c, b; swapping indices 1 and 2 then restores a, b, c.
    settings.moveCompositionParts(a, 0)
    settings.swapCompositionParts(1, 2)
    assertEquals(listOf(a, b, c), settings.videos)
    settings.selectedVideo = c
    assertSame(c, settings.selectedVideo)

    // Removal relinks the neighbours and drops the duration to 1 s + 1 s = 2 s.
    settings.removeCompositionPart(b)
    assertEquals(listOf(a, c), settings.videos)
    assertSame(c, a.nextItem)
    assertSame(a, c.prevItem)
    assertEquals(2 * second, videoState.durationInNanoseconds)
    assertEquals(settings.durationInNanoseconds, videoState.durationInNanoseconds)

    // With no parts left, VideoState reports -1 and the links are cleared.
    settings.deleteAllVideos()
    assertEquals(-1L, videoState.durationInNanoseconds)
    assertNull(a.nextItem)
  }

  @Test
  fun addingIsRefusedByTheLicence() {
    // A trim end set beforehand must be left untouched by the refused add.
    trimSettings.endTimeInNanoseconds = 3 * second
    settings.addCompositionPart(VideoPart(clip(4, 30)))
    assertEquals(listOf(a, b, c), settings.videos)
    assertEquals(3 * second, trimSettings.endTimeInNanoseconds)
    assertEquals(4 * second, videoState.durationInNanoseconds)
  }

  @Test
  fun partIndexAtTime() {
    // Trim window from 0.5 s to 3.5 s.
    trimSettings.startTimeInNanoseconds = second / 2
    trimSettings.endTimeInNanoseconds = 3 * second + second / 2
    assertEquals(1, settings.getPartIndexAtNanoTime(second))
    // 0.2 s is before the trim start and 3.6 s is after the trim end, so both give -1.
    assertEquals(-1, settings.getPartIndexAtNanoTime(second / 5))
    assertEquals(-1, settings.getPartIndexAtNanoTime(3 * second + 3 * second / 5))
    // 4 s wraps to 0.5 s + 3.5 s % 3 s = 1 s, the start of the second clip.
    assertEquals(1, settings.getPartIndexAtNanoTime(4 * second, loop = true))
    // offset = 1 asks for the part after the one at 3 s (c, index 2). Without loop there is none;
    // with loop it wraps to index 0.
    assertEquals(-1, settings.getPartIndexAtNanoTime(3 * second, offset = 1))
    assertEquals(0, settings.getPartIndexAtNanoTime(3 * second, offset = 1, loop = true))
    // offset = -1 from index 0 wraps to the last part, index 2.
    assertEquals(2, settings.getPartIndexAtNanoTime(0, offset = -1, loop = true))
  }

  @Test
  fun neighboursStayLinked() {
    // A minimal ListInfo item for checking the links alone.
    class Item(val name: String) : DataSourceArrayList.ListInfo<Item> {
      override var prevItem: Item? = null
      override var nextItem: Item? = null
    }
    val list = DataSourceArrayList<Item>(true)
    val (x, y, z) = listOf(Item("x"), Item("y"), Item("z"))
    list.add(x)
    list.add(z)
    // Inserting in the middle gives x, y, z.
    list.add(1, y)
    assertEquals(listOf(null, x, y), list.map { it.prevItem })
    // The swap gives z, y, x, whose nextItem values are y, x, null.
    list.swap(0, 2)
    assertEquals(listOf(y, x, null), list.map { it.nextItem })
    // After removal the list is z, x, and y's own links are nulled.
    list.remove(y)
    assertEquals(listOf(null, z), list.map { it.prevItem })
    assertNull(y.prevItem ?: y.nextItem)
    // clear nulls the links of the items that were still in the list.
    list.clear()
    assertNull(x.prevItem ?: z.nextItem)
  }

  @Test
  fun parcelRoundTrip() {
    // The trim is set on the composition part b.
    b.trimStartInNanoseconds = second / 2
    val parcel = Parcel.obtain()
    settings.writeToParcel(parcel, 0)
    parcel.setDataPosition(0)
    val restored = VideoCompositionSettings.CREATOR.createFromParcel(parcel)
    StateHandler(restored)
    assertEquals(settings.videos.map { it.videoSource.uri }, restored.videos.map { it.videoSource.uri })
    // Only the VideoPart is written: a trim made on the CompositionPart is not.
    assertEquals(0L, restored.videos[1].trimStartInNanoseconds)
    // The restored parts are linked again.
    assertSame(restored.videos[0], restored.videos[1].prevItem)
  }

  @Test
  fun configureTheVideoExport() {
    val saveSettings = VideoEditorSaveSettings()
    val handler = StateHandler(saveSettings)
    val saveState = handler.getStateModel(EditorSaveState::class.java)
    // Fresh settings take the source bit rate, a zero export size and MP4.
    assertEquals(VideoEditorSaveSettings.TAKE_SOURCE_BIT_RATE, saveSettings.bitRate)
    assertEquals(ImageSize.ZERO, saveSettings.exportSize)
    assertEquals(ExportFormat.VIDEO_MP4, saveState.determineExportFormat())

    saveSettings.setVideoExportFormat(VideoExportFormat.VP8)
    saveSettings.bitRate = 2_000_000
    saveSettings.exportSize = ImageSize(320, 240)
    assertEquals("video/x-vnd.on2.vp8", saveState.determineExportFormat().mimeType)

    val parcel = Parcel.obtain()
    saveSettings.writeToParcel(parcel, 0)
    parcel.setDataPosition(0)
    val restored = VideoEditorSaveSettings.CREATOR.createFromParcel(parcel)
    assertEquals(listOf(2_000_000, ImageSize(320, 240), ExportFormat.VIDEO_VP8), listOf(restored.bitRate, restored.exportSize, restored.getExportFormat()))
  }

  @Test
  fun lookUpStateModels() {
    // Each provider, given one state model, finds another model of the same StateHandler.
    assertSame(trimSettings, TrimSettingsModelProvider(videoState)())
    assertSame(videoState, VideoStateModelProvider(trimSettings)())
  }
}
