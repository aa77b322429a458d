package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import android.os.Parcelable
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import ly.img.android.Feature
import ly.img.android.License
import ly.img.android.pesdk.backend.model.constant.RevertStrategy

/**
 * Settings that can be parcelled: the values declared with [value] are written in declaration
 * order (their count, then each with Parcel.writeValue) and read back by the Parcel constructor.
 */
open class ImglySettings(parcel: Parcel?) : StateObservable(), Parcelable {

  /**
   * Read in the base constructor, before any subclass property; each value() call then takes its
   * entry in turn.
   */
  private val restoredValues: List<Any?>? = parcel?.let { source ->
    List(source.readInt()) { source.readValue(javaClass.classLoader) }
  }

  private val values = ArrayList<SettingsValue<*>>()

  private class SettingsValue<T>(@Volatile var value: T) : ReadWriteProperty<Any?, T> {
    override fun getValue(thisRef: Any?, property: KProperty<*>) = value
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
      this.value = value
    }
  }

  /** A parcelled value; a restored collection is filled into [default], so its own type stays. */
  @Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
  protected fun <T> value(default: T, revertStrategy: RevertStrategy = RevertStrategy.NONE): ReadWriteProperty<Any?, T> {
    // values.size is the index of the value being declared, so reading works only if declaration
    // order matches the order written.
    val restored = restoredValues?.takeIf { it.size > values.size }?.get(values.size)
    val initial = when {
      // A parcel with fewer values leaves the remaining ones at their defaults.
      restoredValues == null || restoredValues.size <= values.size -> default
      // The restored items are copied into the default collection, so its class and behaviour
      // stay.
      default is MutableCollection<*> && restored is Collection<*> ->
        default.also { (it as MutableCollection<Any?>).run { clear(); addAll(restored) } }
      else -> restored as T
    }
    return SettingsValue(initial).also { values += it }
  }

  /** Asks the licence whether [feature] may be used. */
  fun hasFeature(feature: Feature): Boolean = License.hasFeature(feature)

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    // The count goes first, matching how restoredValues reads it.
    dest.writeInt(values.size)
    values.forEach { dest.writeValue(it.value) }
  }
}
