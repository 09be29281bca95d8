/*
 * Stand-in for the phone's built-in JPEG encoder, which Robolectric lacks (its YuvImage.compressToJpeg
 * writes nothing): turns the NV21 data inside the given rect into a real JPEG at the given quality,
 * with javax.imageio doing the encoding.
 */
package rivalpair.stubs

import android.graphics.Rect
import android.graphics.YuvImage
import java.awt.image.BufferedImage
import java.io.OutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(YuvImage::class)
class JpegEncoder {
    @RealObject private lateinit var image: YuvImage

    @Implementation
    protected fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        val data = image.yuvData; val (lumaStride, chromaStride) = image.strides
        fun channel(value: Double) = value.toInt().coerceIn(0, 255)
        val picture = BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB)
        for (y in 0 until picture.height) for (x in 0 until picture.width) {
            val column = rectangle.left + x; val row = rectangle.top + y
            // NV21: a full-size luma plane, then one V and U byte pair for each 2x2 block.
            val luma = data[row * lumaStride + column].toInt() and 255
            val pair = lumaStride * image.height + row / 2 * chromaStride + column / 2 * 2
            val v = (data[pair].toInt() and 255) - 128; val u = (data[pair + 1].toInt() and 255) - 128
            picture.setRGB(x, y, channel(luma + 1.402 * v) shl 16 or (channel(luma - 0.344 * u - 0.714 * v) shl 8) or channel(luma + 1.772 * u))
        }
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        ImageIO.createImageOutputStream(stream).use { output ->
            writer.output = output
            val parameters = writer.defaultWriteParam.apply { compressionMode = ImageWriteParam.MODE_EXPLICIT; compressionQuality = quality / 100f }
            writer.write(null, IIOImage(picture, null, null), parameters)
        }
        writer.dispose()
        return true
    }
}
