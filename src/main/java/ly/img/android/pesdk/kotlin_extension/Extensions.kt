package ly.img.android.pesdk.kotlin_extension

import android.media.MediaCodec
import android.media.MediaFormat
import java.lang.ref.WeakReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** This value, but at least [min]. */
fun Long.butMin(min: Long): Long = if (this < min) min else this

/** This value, but at least [min]. */
fun Int.butMin(min: Int): Int = if (this < min) min else this

/** A property that holds its value through a WeakReference. */
fun <T> weak(): ReadWriteProperty<Any?, T?> = object : ReadWriteProperty<Any?, T?> {
  // Setting null clears the reference; a collected value reads back as null.
  private var reference: WeakReference<T>? = null
  override fun getValue(thisRef: Any?, property: KProperty<*>): T? = reference?.get()
  override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
    reference = value?.let { WeakReference(it) }
  }
}

/** The integer at [key], or [default] when the format lacks it. */
operator fun MediaFormat.get(key: String, default: Int): Int =
    if (containsKey(key)) getInteger(key) else default

/** Queues an empty input buffer flagged end of stream at [presentationTimeUs], once one is free. */
fun MediaCodec.queueEndOfStream(presentationTimeUs: Long) {
  var index = -1
  // Waits up to 10 ms per try and keeps trying until a buffer is free; it never gives up.
  while (index < 0) index = dequeueInputBuffer(10_000)
  // An empty buffer whose only content is the end-of-stream flag.
  queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
}
