/*
 * Stand-in for android.graphics.Movie under Robolectric, where Movie decodes nothing: a custom
 * shadow that decodes the GIF with the JDK's javax.imageio reader, composes the frames (offsets,
 * transparency, disposal) onto the logical screen, and draws the frame for the time set with
 * setTime. Listed in robolectric.properties (shadows=).
 */
package com.ixleza.watermark.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Movie
import java.awt.AlphaComposite
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import javax.imageio.metadata.IIOMetadata
import javax.imageio.metadata.IIOMetadataNode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(Movie::class)
class ShadowGifMovie {
    private var w = 0
    private var h = 0
    private var frames = emptyList<IntArray>()   // composed ARGB screens, one per GIF frame
    private var ends = IntArray(0)                // cumulative end time of each frame, ms
    private var index = 0
    private val bitmaps = HashMap<Int, Bitmap>()

    @Implementation fun width() = w
    @Implementation fun height() = h
    @Implementation fun duration() = ends.last()

    /** Picks the first frame whose end reaches [ms] (clamped to the duration), as the native GIF movie does. */
    @Implementation
    fun setTime(ms: Int): Boolean {
        val i = ends.indexOfFirst { it >= ms }.let { if (it < 0) frames.size - 1 else it }
        return (i != index).also { index = i }
    }

    @Implementation
    fun draw(canvas: Canvas, x: Float, y: Float) {
        val bmp = bitmaps.getOrPut(index) { Bitmap.createBitmap(frames[index], w, h, Bitmap.Config.ARGB_8888) }
        canvas.drawBitmap(bmp, x, y, null)
    }

    companion object {
        private fun node(meta: IIOMetadata, format: String, name: String) =
            (meta.getAsTree(format) as IIOMetadataNode).getElementsByTagName(name).item(0) as IIOMetadataNode?

        /** Returns null for anything the GIF reader cannot decode, like the framework. */
        @JvmStatic
        @Implementation
        fun decodeByteArray(data: ByteArray, offset: Int, length: Int): Movie? {
            val reader = ImageIO.getImageReadersByFormatName("gif").next()
            return try {
                reader.input = ImageIO.createImageInputStream(ByteArrayInputStream(data, offset, length))
                val n = reader.getNumImages(true)
                if (n == 0) return null
                val screen = node(reader.streamMetadata, "javax_imageio_gif_stream_1.0", "LogicalScreenDescriptor")
                val sw = screen?.getAttribute("logicalScreenWidth")?.toIntOrNull()?.takeIf { it > 0 } ?: reader.getWidth(0)
                val sh = screen?.getAttribute("logicalScreenHeight")?.toIntOrNull()?.takeIf { it > 0 } ?: reader.getHeight(0)
                val canvas = BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB)
                val g = canvas.createGraphics()
                val frames = ArrayList<IntArray>(n)
                val ends = IntArray(n)
                var t = 0
                for (i in 0 until n) {
                    val img = reader.read(i)
                    val meta = reader.getImageMetadata(i)
                    val d = node(meta, "javax_imageio_gif_image_1.0", "ImageDescriptor")!!
                    val x = d.getAttribute("imageLeftPosition").toInt()
                    val y = d.getAttribute("imageTopPosition").toInt()
                    val gce = node(meta, "javax_imageio_gif_image_1.0", "GraphicControlExtension")
                    t += (gce?.getAttribute("delayTime")?.toIntOrNull() ?: 0) * 10
                    ends[i] = t
                    val disposal = gce?.getAttribute("disposalMethod")
                    val before = if (disposal == "restoreToPrevious") canvas.getRGB(0, 0, sw, sh, null, 0, sw) else null
                    g.drawImage(img, x, y, null)
                    frames += canvas.getRGB(0, 0, sw, sh, null, 0, sw)
                    when (disposal) {
                        "restoreToBackgroundColor" -> {
                            g.composite = AlphaComposite.Clear; g.fillRect(x, y, img.width, img.height)
                            g.composite = AlphaComposite.SrcOver
                        }
                        "restoreToPrevious" -> canvas.setRGB(0, 0, sw, sh, before, 0, sw)
                    }
                }
                g.dispose()
                // The Movie is built around a fixed native handle with no native movie behind it,
                // unlike the framework, whose movies wrap a decoded native object. Width, height,
                // duration and every frame live only in this shadow, so the Movie works only while
                // the shadow answers its calls.
                val movie = ReflectionHelpers.callConstructor(Movie::class.java, ClassParameter.from(Long::class.javaPrimitiveType, 1L))
                Shadow.extract<ShadowGifMovie>(movie).also { it.w = sw; it.h = sh; it.frames = frames; it.ends = ends }
                movie
            } catch (e: Exception) {
                null
            } finally {
                reader.dispose()
            }
        }
    }
}
