/*
 * Rules the motion and animated-image jobs rest on, outside a job's own path: BitmapUtils.decodeGif
 * (through the GIF Movie stand-in) draws each frame of a GIF for the times its delays give.
 */
package com.ixleza.watermark

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MediaRulesTest {
    @Test fun decodedGifDrawsEachFrameForItsDelay() {
        val pal = intArrayOf(0, Color.RED, Color.GREEN, Color.BLUE)
        val enc = GifEncoder(8, 6, 10)
        // Delays of 100, 200 and 300 ms: frames start at 0, 100 and 300 ms.
        listOf(10, 20, 30).forEachIndexed { i, cs -> enc.addFrame(ByteArray(48) { (i + 1).toByte() }, pal, cs) }
        val gif = BitmapUtils.decodeGif(enc.finish())
        assertEquals(Triple(8, 6, 600), Triple(gif.w, gif.h, gif.duration))
        val shown = listOf(50, 150, 250, 350, 550).map { t ->
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { gif.movie.setTime(t); gif.movie.draw(Canvas(this), 0f, 0f) }.getPixel(4, 3)
        }
        assertEquals(listOf(Color.RED, Color.GREEN, Color.GREEN, Color.BLUE, Color.BLUE), shown)
    }
}
