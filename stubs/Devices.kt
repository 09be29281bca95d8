/*
 * Stand-ins for the phone's camera and microphone: two cameras (back and front) whose preview
 * frames the caller hands in, e.g. a QR code drawn as an NV21 frame, and a microphone that records a
 * 440 Hz tone.
 */
package rivalpair.stubs

import android.hardware.Camera
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCamera

object Devices {
    fun install() {
        ShadowCamera.clearCameraInfo()
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        var sample = 0L
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                    Thread.sleep(sizeInBytes / 96L)
                    for (i in 0 until sizeInBytes / 2) {
                        val v = (sin(2 * PI * 440 * sample++ / 48_000) * 8_000).toInt()
                        audioData[offsetInBytes + 2 * i] = v.toByte(); audioData[offsetInBytes + 2 * i + 1] = (v shr 8).toByte()
                    }
                    return sizeInBytes / 2 * 2
                }
            }
        }
    }

    /**
     * A grey-scale NV21 frame of the preview size showing text as a QR code, with a sensor's grain, so
     * that each frame differs a little from the last, as a real camera's do.
     */
    fun qrFrame(text: String, width: Int, height: Int): ByteArray {
        val side = minOf(width, height)
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        val frame = ByteArray(width * height * 3 / 2) { 128.toByte() }
        for (y in 0 until height) for (x in 0 until width) {
            val grain = Random.nextInt(60)
            frame[y * width + x] = (if (x < side && y < side && matrix[x, y]) grain else 255 - grain).toByte()
        }
        return frame
    }

    /** The camera that holder (a service or activity of the app) has open, if any. */
    fun camera(holder: Any): Camera? = holder.javaClass.declaredFields.firstOrNull { it.type == Camera::class.java }
        ?.apply { isAccessible = true }?.get(holder) as Camera?

    fun show(holder: Any, frame: ByteArray): Boolean {
        val camera = camera(holder) ?: return false
        shadowOf(camera).invokePreviewCallback(frame); return true
    }
}
