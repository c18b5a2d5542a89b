/*
 * The glass controls of the editor screen, read from PixelCopy screenshots: on the high tier
 * they blur the scene beneath and paint their tint over it, on the low tier they draw through
 * the software path instead, and GlassPerf counts recorded and skipped passes. The pixel checks
 * compare regions of the screenshots with each other, never with exact colours.
 */
package com.ixleza.watermark

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixleza.watermark.glass.GlassPerf
import com.ixleza.watermark.glass.SoftwareLens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import kotlin.math.abs

@RunWith(AndroidJUnit4::class)
class GlassTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun glassBlursAndTintsTheSceneAndTheLowTierDrawsThroughTheSoftwarePath() {
        val act = rule.activity
        val dp = act.resources.displayMetrics.density
        // A press at the middle of the blur slider (4dp under its label, 40dp high) moves its thumb there.
        val label = rule.onNodeWithText("Blur", substring = true).fetchSemanticsNode().boundsInWindow
        val press = Offset(act.window.decorView.width / 2f, label.bottom + 24 * dp)
        val highThumb = pressedThumb(press)
        val high = screenshot(act)
        rule.runOnUiThread { EditorState.params.glassTier = EditorState.GLASS_TIER_LOW; act.bump() }
        rule.waitForIdle()
        val low = screenshot(act)
        val lowThumb = pressedThumb(press)

        // Under the pressed thumb the edge of the track is blurred on the high tier, sharp on the
        // low one; beside the thumb it is drawn plainly.
        val y = press.y.toInt()
        fun Bitmap.sharpness(x: Float) = (y - (6 * dp).toInt() until y + (6 * dp).toInt()).maxOf { diff(getPixel(x.toInt(), it), getPixel(x.toInt(), it + 1)) }
        val (under, beside) = press.x - 8 * dp to press.x - 40 * dp
        assertTrue("high tier blurs", highThumb.sharpness(under) * 2 < highThumb.sharpness(beside))
        assertTrue("low tier is sharp", lowThumb.sharpness(under) * 2 > lowThumb.sharpness(beside))

        // The low tier changes the controls' left edges (x 10..20dp) and nothing of the plain scene.
        val edge = (10 * dp).toInt() until (20 * dp).toInt()
        val bands = mutableListOf<IntRange>()
        for (r in 0 until high.height) if (edge.sumOf { diff(high.getPixel(it, r), low.getPixel(it, r)) } > 2 * edge.count())
            if (bands.lastOrNull()?.last == r - 1) bands[bands.lastIndex] = bands.last().first..r else bands += r..r
        assertEquals("top row, tab panel, tab bar, export bar: $bands", 4, bands.size)
        assertTrue((0 until high.height).all { r -> (0 until (8 * dp).toInt()).all { high.getPixel(it, r) == low.getPixel(it, r) } })

        // The tint of the panel, tab bar and export bar: down each, the glass changes colour
        // several times more than the plain scene beside it.
        for (b in bands.drop(1)) {
            val q = b.count() / 4
            fun shift(x: Float) = diff(high.mean((x * dp).toInt(), b.first + q until b.first + 2 * q), high.mean((x * dp).toInt(), b.last - 2 * q + 1..b.last - q))
            assertTrue("tint in $b", shift(12f) > 4 * (shift(2f) + 1))
        }

        // Every pass was recorded; shadows, highlights and inner shadows were reused on redraws.
        val perf = GlassPerf.snapshot()
        fun count(k: String, i: Int) = Regex("\\b$k=(\\d+)/?(\\d*)").find(perf)!!.groupValues[i]
        for (k in listOf("scene", "backdrop", "shadow", "highlight", "innerShadow")) assertTrue(perf, count(k, 1).toLong() > 0)
        for (k in listOf("shadow", "highlight", "innerShadow")) assertTrue(perf, count(k, 2).toLong() > 0)
    }

    @Test fun aLensOnAnElementUnder3pxKeepsAOnePixelBand() {
        assertEquals(1f, SoftwareLens(20f, 8f, RectangleShape).band(2f))
    }

    /** A screenshot while the thumb is held at [at] (window pixels), after the press animation. */
    private fun pressedThumb(at: Offset): Bitmap {
        val root = rule.onRoot().fetchSemanticsNode().boundsInWindow.topLeft
        rule.onRoot().performTouchInput { down(at - root) }
        rule.mainClock.advanceTimeBy(1000)
        return screenshot(rule.activity).also {
            rule.onRoot().performTouchInput { up() }
            rule.mainClock.advanceTimeBy(1000)
        }
    }
}

/** The summed per-channel difference of two colours. */
fun diff(a: Int, b: Int) = (0..16 step 8).sumOf { abs((a shr it and 255) - (b shr it and 255)) }

/** The mean colour of the 4 columns from [x] over [rows], as one packed RGB int. */
private fun Bitmap.mean(x: Int, rows: IntRange) = (0..16 step 8).sumOf { s ->
    rows.sumOf { r -> (x until x + 4).sumOf { getPixel(it, r) shr s and 255 } } / (rows.count() * 4) shl s
}
