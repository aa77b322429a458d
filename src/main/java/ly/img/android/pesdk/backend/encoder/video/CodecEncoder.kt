/*
 * Declares CodecEncoder as an interface without members, so implementing it requires nothing.
 */
package ly.img.android.pesdk.backend.encoder.video

interface CodecEncoder {

}
