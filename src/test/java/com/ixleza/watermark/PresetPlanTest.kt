/*
 * Presets and plans through the editor screen (jobs J8, J9): saving, listing, applying, sharing,
 * importing and deleting presets, refusing foreign files and blank names; switching and resetting
 * the two plans, and their persistence.
 */
package com.ixleza.watermark

import android.app.Activity
import android.content.Intent
import android.graphics.RectF
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.math.abs

@RunWith(AndroidJUnit4::class)
class PresetPlanTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val act get() = rule.activity
    private val p get() = EditorState.params

    /** The plans are process-wide: leave both at their defaults for the next test. */
    @After fun resetPlans() {
        EditorState.switchPlan(act, EditorState.PLAN_LIGHT)
        EditorState.resetPlan(act, EditorState.PLAN_CLASSIC); EditorState.resetPlan(act, EditorState.PLAN_LIGHT)
        EditorState.brandScales.clear()
    }

    @Test fun presetIsListedFirstAppliedSharedImportedAndDeleted() {
        PresetIO.saveLocal(act, "old")
        File(act.filesDir, "presets/old.json").setLastModified(System.currentTimeMillis() - 60_000)
        val saved = values(p); val badge = badge()
        settings(); open("Save preset")
        rule.onNode(hasSetTextAction()).performTextInput("mine")
        // The bar's Save comes before the export bar's.
        rule.onAllNodesWithText("Save")[0].performScrollTo().performClick(); rule.waitForIdle()
        assertTrue("newest first", top("mine") < top("old"))

        move(); assertNotEquals(badge, badge())
        open("mine")
        assertEquals("Preset applied", ShadowToast.getTextOfLatestToast())
        assertEquals(saved, values(p)); assertEquals(badge, badge())

        // Share sends the current settings, not a saved preset's.
        move(); val current = values(p)
        open("Share")
        val send = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("${act.packageName}.fileprovider", uri.authority)
        assertEquals(File(act.cacheDir, "share/liquidglass_my_preset.lgp.json").readText(), act.contentResolver.openInputStream(uri)!!.reader().readText())

        open("mine"); import(uri)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Preset imported" }
        assertEquals(current, values(p))

        rowButton("Delete", "mine").performClick(); rule.waitForIdle()
        rule.onNodeWithText("mine").assertDoesNotExist()
        assertFalse(File(act.filesDir, "presets/mine.json").exists())
    }

    @Test fun blankNameAndForeignFileChangeNothing() {
        settings(); open("Save preset")
        rule.onNode(hasSetTextAction()).performTextReplacement("   ")
        rule.onAllNodesWithText("Save")[0].performScrollTo().performClick(); rule.waitForIdle()
        assertTrue(PresetIO.listLocal(act).isEmpty())
        rule.onNode(hasSetTextAction()).assertExists()

        val before = values(p)
        val foreign = File(act.cacheDir, "other.json").apply { writeText("""{"app":"SomethingElse","version":1,"params":{"blur":3}}""") }
        import(Uri.fromFile(foreign))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Not a preset file" }
        assertEquals(before, values(p))
    }

    @Test fun plansSwapEveryValueResetToDefaultsAndPersist() {
        settings(); plan("Light"); move(); plan("Classic")
        open("Reset light"); open("Reset classic")
        assertEquals(values(defaults(EditorState.PLAN_CLASSIC)), values(p))
        move(); val classic = values(p)

        plan("Light")
        assertEquals(values(defaults(EditorState.PLAN_LIGHT)), values(p))
        plan("Classic")
        assertEquals(classic, values(p))

        // A new start reads the plans back from the saved settings, not from memory.
        EditorState.planParamsAt(EditorState.PLAN_CLASSIC).copyFrom(EditorState.Params())
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(EditorState.PLAN_CLASSIC, EditorState.activePlan)
        assertEquals(classic, values(p))
    }

    private fun settings() { rule.onNodeWithText("Settings").performClick(); rule.waitForIdle() }

    private fun open(text: String) { rule.onNodeWithText(text).performScrollTo().performClick(); rule.waitForIdle() }

    /** The plan choice sits in a sideways row: scroll the tab to the reset buttons below it first. */
    private fun plan(name: String) {
        rule.onNodeWithText("Reset classic").performScrollTo(); rule.onNodeWithText(name).performClick(); rule.waitForIdle()
    }

    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    /** The [label] button in the row of the preset [name]. */
    private fun rowButton(label: String, name: String): SemanticsNodeInteraction {
        val y = rule.onNodeWithText(name).performScrollTo().fetchSemanticsNode().boundsInRoot.center.y
        val all = rule.onAllNodesWithText(label)
        return all[all.fetchSemanticsNodes().indexOfFirst { abs(it.boundsInRoot.center.y - y) < 4f }]
    }

    /** Picks [uri] through the screen's import button and its document picker. */
    private fun import(uri: Uri) {
        open("Import")
        val pick = shadowOf(act).nextStartedActivityForResult
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** The badge rectangle of a fresh draw of the preview. */
    private fun badge(): RectF { rule.waitForIdle(); screenshot(act); return RectF(WatermarkRenderer.lastWatermarkRect) }

    /** Moves every plan field of the active params to another legal value, as the controls would. */
    private fun move() {
        for (f in planFields) when (val v = f.get(p)) {
            is Int -> if (f.name != "layoutMode") f.setInt(p, if (v > 0) v - 1 else v + 1)
            is Float -> f.setFloat(p, v * 0.9f)
            is Boolean -> f.setBoolean(p, !v)
            is String -> f.set(p, v + "1")
        }
        EditorState.brandScales[p.logoBrand] = p.brandScale
        act.bump()
    }

    private fun defaults(plan: Int) = EditorState.Params().apply {
        if (plan == EditorState.PLAN_CLASSIC) cornerPct = 55
        else { layoutMode = EditorState.LAYOUT_SPLIT; cornerPct = 75; titleSp = 34f; subSp = 22f; wmLengthPct = 0f; relX = 0.5f; relY = 0.55f }
        model = EditorState.defaultModelName(); modelCode = EditorState.defaultModelCode()
    }

    private fun waitUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    private companion object {
        /** Per-plan fields: not the global dark and font mode, the warps derived from warp, or the date. */
        val planFields = EditorState.Params::class.java.declaredFields
            .filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) && (it.type.isPrimitive || it.type == String::class.java) && it.name !in setOf("darkMode", "fontMode", "edgeWarp", "innerWarp", "dateText") }
            .onEach { it.isAccessible = true }

        fun values(p: EditorState.Params) = planFields.associate { it.name to it.get(p) }
    }
}
