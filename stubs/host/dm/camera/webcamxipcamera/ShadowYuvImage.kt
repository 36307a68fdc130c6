// Stand-in for YuvImage.compressToJpeg, on the host side, where Robolectric has none: a shadow
// that turns the NV21 rectangle into RGB and writes it as a JPEG of the given quality (javax.imageio).
package dm.camera.webcamxipcamera

import android.graphics.Rect
import android.graphics.YuvImage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.awt.image.BufferedImage
import java.io.OutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

/**
 * Encodes the rectangle as a JPEG, reading the data as NV21 with rows one width apart whatever its
 * format and strides, unlike Android's YuvImage, which also takes YUY2 and uses its strides.
 */
@Implements(YuvImage::class)
class ShadowYuvImage {
    @RealObject
    private lateinit var real: YuvImage

    @Implementation
    fun compressToJpeg(rect: Rect, quality: Int, stream: OutputStream): Boolean {
        val yuv = real.yuvData
        val width = real.width
        val image = BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB)
        val uv = width * real.height
        for (y in rect.top until rect.bottom) for (x in rect.left until rect.right) {
            val l = 1.164f * ((yuv[y * width + x].toInt() and 0xff) - 16)
            val i = uv + (y / 2) * width + (x and 1.inv())
            val v = (yuv[i].toInt() and 0xff) - 128
            val u = (yuv[i + 1].toInt() and 0xff) - 128
            fun c(f: Float) = f.toInt().coerceIn(0, 255)
            image.setRGB(x - rect.left, y - rect.top,
                (c(l + 1.596f * v) shl 16) or (c(l - 0.813f * v - 0.391f * u) shl 8) or c(l + 2.018f * u))
        }
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val param = writer.defaultWriteParam.apply {
            compressionMode = ImageWriteParam.MODE_EXPLICIT
            compressionQuality = quality / 100f
        }
        ImageIO.createImageOutputStream(stream).use {
            writer.output = it
            writer.write(null, IIOImage(image, null, null), param)
        }
        writer.dispose()
        return true
    }
}
