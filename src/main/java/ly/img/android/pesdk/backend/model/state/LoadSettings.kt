/*
 * Holds the URI of the video to open as one value() delegate, so it is written to a parcel and
 * read back by CREATOR.
 */
package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/** The video that the editor opens. */
class LoadSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {
  var source: Uri? by value(null)

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<LoadSettings> = object : Parcelable.Creator<LoadSettings> {
      // Passing the parcel lets the base class restore the stored URI before source is
      // initialised.
      override fun createFromParcel(source: Parcel) = LoadSettings(source)
      override fun newArray(size: Int) = arrayOfNulls<LoadSettings>(size)
    }
  }
}
