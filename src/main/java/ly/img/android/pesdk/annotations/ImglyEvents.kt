package ly.img.android.pesdk.annotations

/** Marks an object whose constants are the names of the events that its class dispatches. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.SOURCE)
annotation class ImglyEvents
