/*
 * Editing the badge (job J4) and the settings (job J10) through the editor screen: each control
 * changes what the preview draws (or the screen), and its value is persisted and comes back at the
 * next start.
 */
package com.ixleza.watermark

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.LayoutDirection
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixleza.watermark.glass.backdrops.layerBackdrop
import com.ixleza.watermark.glass.backdrops.rememberLayerBackdrop
import com.ixleza.watermark.glass.GlassQuality
import com.ixleza.watermark.glass.backdrops.softwareBlurEnabled
import com.ixleza.watermark.ui.kyant0.LiquidBottomTabs
import com.ixleza.watermark.ui.LG
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.abs

/**
 * Each test drives MainActivity through its real controls, reads the preview or a screenshot to
 * check that the change was drawn, and then, in most tests, restarts the activity to check that
 * the value was reloaded.
 */
@RunWith(AndroidJUnit4::class)
class EditJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val act get() = rule.activity
    private val p get() = EditorState.params
    /**
     * Pixels per dp, used to turn the layout's dp sizes into the touch and pixel coordinates
     * below.
     */
    private val dp get() = act.resources.displayMetrics.density

    /**
     * Puts the shared EditorState values that these tests change back to their defaults after each
     * test, so that a later test does not start from a changed preview background, format, theme
     * or plan.
     */
    @After fun resetState() = rule.runOnUiThread {
        with(EditorState) {
            setPreviewCustom(null); liveSeconds = false; motionExportFormat = "mp4"; motionPhotoFormat = 1
            setDarkMode(true); resetPlan(act, PLAN_CLASSIC); resetPlan(act, PLAN_LIGHT)
        }
    }

    @Test fun eachBadgeControlRedrawsThePreviewAndIsPersisted() {
        var before = badge()
        // Slider: a press near the right end of "Title size" sets it near its maximum, 60.
        tab(R.string.tab_text)
        val title = scrollTo(act.getString(R.string.title_size_short))
        // The x is 50 dp in from the root's right edge, and the y is 24 dp below the label, on the
        // slider's track.
        tap(rule.onRoot().fetchSemanticsNode().size.width - 50 * dp, title.bottom + 24 * dp)
        assertTrue(p.titleSp > 55f)
        var after = badge()
        assertTrue("bigger title, bigger badge", after.second.height() > before.second.height())

        // Text colour: the dark swatch, tapped below the "Text color" label.
        before = after
        val label = scrollTo(act.getString(R.string.text_color))
        // The label has 4 dp start and 6 dp bottom padding; swatches are 28 dp wide, 8 dp apart.
        tap(label.left + (2 * 36 + 14 - 4) * dp, label.bottom + (6 + 4 + 14) * dp)
        assertEquals(LG.Swatches[2].toArgb(), p.textColor)
        after = badge()
        assertTrue("dark text drawn", changed(before, after) > 20)

        // Brand logo.
        before = after
        tab(R.string.tab_shape)
        press(EditorState.BRAND_NAMES[EditorState.BRAND_LEICA])
        assertEquals(EditorState.BRAND_LEICA, p.logoBrand)
        after = badge()
        assertTrue("logo drawn", changed(before, after) > 20)

        // Custom preview background, set and cleared.
        tab(R.string.tab_pos)
        val magenta = Color.rgb(220, 30, 200)
        // A solid 40×30 magenta JPEG on disk acts as the picked image; JPEG error stays within the
        // 24-per-channel tolerance of near().
        val img = File(act.filesDir, "bg.jpg").apply {
            writeBytes(ByteArrayOutputStream().also { solid(magenta).compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray())
        }
        press(act.getString(R.string.preview_custom_set))
        // Answers the picker's pending request with the file's Uri, as a gallery app would.
        shadowOf(act).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(img))) }
        // The image loads asynchronously, so the test polls until the bitmap is set.
        assertTrue(waitFor(10_000) { EditorState.previewCustomBitmap != null })
        // Pixel (3, 3) is the preview's top-left corner, which shows the background.
        assertTrue("custom background shown", near(magenta, badge().first.getPixel(3, 3)))
        press(act.getString(R.string.preview_custom_clear))
        assertFalse("gradient back", near(magenta, badge().first.getPixel(3, 3)))

        // After the restart, only values that were persisted can still be set, because restart()
        // first resets them in memory.
        restart()
        assertTrue(p.titleSp > 55f)
        assertEquals(LG.Swatches[2].toArgb(), p.textColor)
        assertEquals(EditorState.BRAND_LEICA, p.logoBrand)
    }

    @Test fun withoutALogoTheDateEndsAsFarInsideTheBadgeAsTheModelStarts() {
        // Classic layout with no logo and no brand, so the row holds only the text. bump() makes
        // the change take effect.
        rule.runOnUiThread { p.layoutMode = EditorState.LAYOUT_CLASSIC; p.logoAlign = 0; p.logoStyle = EditorState.LOGO_NONE; p.logoBrand = EditorState.BRAND_NONE; act.bump() }
        val b = Bitmap.createBitmap(1080, 720, Bitmap.Config.ARGB_8888)
        // Renders onto a transparent 1080×720 bitmap with the glass body and the background
        // skipped, so only the badge's text leaves pixels that are not transparent.
        WatermarkRenderer.render(
            Canvas(b), b.copy(b.config!!, false), RectF(0f, 0f, 1080f, 720f), EditorState.renderParams(), dp,
            WatermarkRenderer.unitForPhotoWidth(1080f, dp), null, 480, skipGlassBody = true, skipBackground = true,
        )
        val r = WatermarkRenderer.lastWatermarkRect
        // The x positions of every column that holds at least one inked (non-transparent) pixel.
        val ink = (0 until b.width).filter { x -> (0 until b.height).any { Color.alpha(b.getPixel(x, it)) > 0 } }
        // start is the gap from the badge's left edge to the first ink; end is the gap from the
        // last ink to the right edge.
        val (start, end) = ink.first() - r.left to r.right - ink.last()
        // The margins must agree within a quarter of start. For example, start 40 and end 35
        // differ by 5, which is under 10, so the test passes.
        assertTrue("margins $start, $end", end > 0 && abs(start - end) < start / 4)
    }

    /** The tab bar on its own, laid out right to left: the first tab is the rightmost one. */
    @Test fun rightToLeftTabsMarkTheFirstTabAtTheRight() {
        rule.runOnUiThread {
            act.setContent {
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                    val scene = rememberLayerBackdrop()
                    Box(Modifier.fillMaxSize().layerBackdrop(scene).background(ComposeColor(0xFF203040)))
                    LiquidBottomTabs({ 0 }, {}, scene, 3, Modifier.testTag("tabs")) {}
                }
            }
        }
        rule.waitForIdle()
        val shot = screenshot(act)
        val bar = rule.onNodeWithTag("tabs").fetchSemanticsNode().boundsInWindow
        // The bar is split into three equal thirds, one for each of the three tabs.
        val third = (bar.width / 3).toInt()
        // The mean colour of a third of the bar, along its middle, as one packed RGB int.
        fun mean(i: Int) = (0..16 step 8).sumOf { s -> (i * third until (i + 1) * third).sumOf { shot.getPixel(bar.left.toInt() + it, bar.center.y.toInt()) shr s and 255 } / third shl s }
        val (start, middle, end) = (0..2).map { mean(it) }
        // With tab 0 selected, the rightmost third must stand out from the middle by more than
        // four times the leftmost third's difference, plus 4.
        assertTrue("$start $middle $end", diff(end, middle) > 4 * diff(start, middle) + 4)
    }

    @Test fun aTurnedBadgeIsDraggedWhereItShows() {
        // A 90-degree turn swaps the badge's drawn width and height.
        rule.runOnUiThread { p.rotation = 90; act.bump() }
        val r = badge().second
        val before = p.relX to p.relY
        // Beside the turned badge, inside the rectangle it has unturned: nothing moves.
        drag(r.exactCenterX() + r.width() * 0.4f, r.exactCenterY())
        assertEquals(before, p.relX to p.relY)
        // On the turned badge, outside that rectangle: the badge follows.
        drag(r.exactCenterX(), r.exactCenterY() - r.width() * 0.4f)
        assertNotEquals(before, p.relX to p.relY)
    }

    @Test fun screenSettingsChangeTheScreenAndSurviveARestart() {
        tab(R.string.tab_settings)
        // The average brightness of the whole screen on the settings tab, before and after dark
        // mode is switched off; light must exceed dark by over 60 of 255.
        val dark = luma(screenshot(act))
        toggle(R.string.dark_mode)
        val light = luma(screenshot(act))
        assertFalse(darkModeState)
        assertTrue("light screen", light > dark + 60)

        press(act.getString(R.string.glass_tier_low))
        assertEquals(GlassQuality.LOW, GlassQuality.tier)
        toggle(R.string.software_blur)
        assertTrue(softwareBlurEnabled)

        restart()
        assertFalse(darkModeState)
        assertTrue(p.glassTier == EditorState.GLASS_TIER_LOW && GlassQuality.tier == GlassQuality.LOW)
        assertTrue(p.softwareBlur && softwareBlurEnabled)
    }

    @Test fun badgeTextSettingsChangeTheNextRenderAndSurviveARestart() {
        tab(R.string.tab_settings)
        var before = badge()
        press(act.getString(R.string.font_mode_system))
        var after = badge()
        assertTrue("system font drawn", p.fontMode == FONT_MODE_SYSTEM && changed(before, after) > 50)
        before = after
        toggle(R.string.live_seconds)
        after = badge()
        assertTrue("seconds shown", EditorState.liveSeconds && changed(before, after) > 10)
        before = after
        toggle(R.string.show_time_sec)
        after = badge()
        assertTrue("time hidden", !p.showTime && after.second.width() < before.second.width())
        before = after
        toggle(R.string.show_device_name)
        after = badge()
        assertTrue("device hidden", !p.showDevice && after.second != before.second)
        // These last settings are checked only for persistence after the restart, not in a redraw.
        toggle(R.string.auto_clean_short)
        press(act.getString(R.string.export_mode_cpu2))
        press("GIF")
        press(act.getString(R.string.motion_format_google))

        restart()
        assertTrue(EditorState.liveSeconds)
        assertFalse(p.showTime); assertFalse(p.showDevice); assertFalse(p.autoClean)
        assertEquals(FONT_MODE_SYSTEM, p.fontMode)
        // These asserts expect the values that the presses above stored: export mode 1, format
        // "gif" and motion photo format 0.
        assertEquals(1, p.exportMode)
        assertEquals("gif", EditorState.motionExportFormat)
        assertEquals(0, EditorState.motionPhotoFormat)
    }

    // ---------------- helpers ----------------

    /** A new start: the in-memory values go back to defaults, then the activity is created again. */
    private fun restart() {
        rule.runOnUiThread {
            // The in-memory values are reset first, so that any value found after the recreate can
            // only have been reloaded from storage.
            p.copyFrom(EditorState.Params()); EditorState.liveSeconds = false; darkModeState = true
            GlassQuality.tier = GlassQuality.HIGH; softwareBlurEnabled = false
        }
        // Recreates the same activity scenario, which runs its start-up code again, and then waits
        // for composition.
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
    }

    private fun tab(id: Int) = press(act.getString(id))

    /**
     * Scrolling first brings the node into view before it is clicked. Waiting afterwards lets the
     * click's redraw finish before a later badge() reads the preview.
     */
    private fun press(text: String) { scrollTo(text); rule.onNodeWithText(text).performClick(); rule.waitForIdle() }

    /** Scrolls the tab content (if [text] is in it) to put [text] at its top, as far as it goes; returns its bounds. */
    private fun scrollTo(text: String): androidx.compose.ui.geometry.Rect {
        val node = rule.onNodeWithText(text, substring = true)
        // The outermost scroll container holding the text: the tab content column.
        rule.onAllNodes(hasScrollAction() and hasAnyDescendant(hasText(text, substring = true))).fetchSemanticsNodes().firstOrNull()?.let { box ->
            val dy = node.fetchSemanticsNode().positionInRoot.y - box.positionInRoot.y
            rule.onNode(SemanticsMatcher("tab content") { it.id == box.id }).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, dy) }
            rule.waitForIdle()
        }
        // Bounds are read after scrolling, so callers get the text's current position.
        return node.fetchSemanticsNode().boundsInRoot
    }

    private fun tap(x: Float, y: Float) { rule.onRoot().performTouchInput { click(Offset(x, y)) }; rule.waitForIdle() }

    /** A 30 px drag up and left from ([x], [y]) in the preview, sent through the window as a finger's. */
    private fun drag(x: Float, y: Float) = rule.runOnUiThread {
        // The preview's offset in the window, added to the preview-local x and y.
        val at = IntArray(2).also { act.preview!!.getLocationInWindow(it) }
        val t = SystemClock.uptimeMillis()
        // DOWN at (x, y), then MOVE and UP at (x − 30, y − 30). All three events share one
        // timestamp.
        for ((action, d) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 30f, MotionEvent.ACTION_UP to 30f)) {
            val e = MotionEvent.obtain(t, t, action, at[0] + x - d, at[1] + y - d, 0)
            // Each event goes to the decor view, as a real touch would, and is recycled once
            // dispatched.
            act.window.decorView.dispatchTouchEvent(e); e.recycle()
        }
    }

    /** Clicks the switch on the row of the label [id]. */
    private fun toggle(id: Int) {
        val y = scrollTo(act.getString(id)).center.y
        val switches = rule.onAllNodes(isToggleable())
        // Picks the switch whose centre y is closest to the label's. For example, with the label
        // at 500 and switches at 420, 505 and 590, the one at 505 is clicked.
        val i = switches.fetchSemanticsNodes().withIndex().minBy { abs(it.value.boundsInRoot.center.y - y) }.index
        switches[i].performClick(); rule.waitForIdle()
    }

    /** What the preview view draws now, and where its badge is. */
    private fun badge(): Pair<Bitmap, Rect> {
        // Waits for pending recomposition first, so that the draw shows the latest values.
        rule.waitForIdle()
        val v = act.preview!!
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        // The rect is read after the draw, so it is the one left by this render.
        return b to Rect().also { WatermarkRenderer.lastWatermarkRect.round(it) }
    }
}

private fun solid(c: Int) = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(c) }

/** Pixels of the union of both badge rects that differ between the two shots. */
private fun changed(a: Pair<Bitmap, Rect>, b: Pair<Bitmap, Rect>): Int {
    // The union of both badge rects, clipped to the bitmap, covers the area where either render
    // put its badge.
    val r = Rect(a.second).apply { union(b.second); intersect(0, 0, a.first.width, a.first.height) }
    // Counts the pixels where the two shots differ in any channel by 24 or more.
    return (r.top until r.bottom).sumOf { y -> (r.left until r.right).count { x -> !near(a.first.getPixel(x, y), b.first.getPixel(x, y)) } }
}

private fun luma(b: Bitmap): Int {
    var sum = 0L
    // Samples every 4th pixel in each direction and adds up their grey levels, (r + g + b) / 3.
    for (y in 0 until b.height step 4) for (x in 0 until b.width step 4) b.getPixel(x, y).let { sum += (Color.red(it) + Color.green(it) + Color.blue(it)) / 3 }
    // Divides by the number of samples, ceil(h / 4) × ceil(w / 4). For example, a width of 10
    // gives x = 0, 4 and 8, and (10 + 3) / 4 = 3.
    return (sum / ((b.height + 3) / 4 * ((b.width + 3) / 4))).toInt()
}
