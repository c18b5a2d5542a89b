/*
 * The editor screen. The liquid background and the preview view are recorded into a LayerBackdrop
 * scene that every glass control samples; over it sit the top row, the tab content, the bottom
 * tabs and the export bar. Params are plain fields, so the screen recomposes by reading act.rev,
 * and every control writes its field and then calls act.bump().
 */
package com.ixleza.watermark.ui

import android.app.AlertDialog
import android.widget.EditText
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.ixleza.watermark.EditorState
import com.ixleza.watermark.MainActivity
import com.ixleza.watermark.MatchesActivePath
import com.ixleza.watermark.MatchesEntryPath
import com.ixleza.watermark.PresetIO
import com.ixleza.watermark.R
import com.ixleza.watermark.WatermarkScale
import com.ixleza.watermark.darkModeState
import com.ixleza.watermark.glass.GlassPerf
import com.ixleza.watermark.glass.GlassQuality
import com.ixleza.watermark.glass.backdrops.layerBackdrop
import com.ixleza.watermark.glass.backdrops.rememberLayerBackdrop
import com.ixleza.watermark.glass.backdrops.softwareBlurEnabled
import com.ixleza.watermark.glass.drawBackdrop
import com.ixleza.watermark.setDarkMode
import com.ixleza.watermark.ui.kyant0.LiquidBottomTabs
import com.ixleza.watermark.ui.kyant0.LiquidSlider
import java.io.File
import kotlin.math.roundToInt

/**
 * The order of this list fixes each tab's index: TabContent maps 0 to glass, 1 to gloss, 2 to
 * text, 3 to position and 4 to shape, and sends every other index to SettingsTab. TABS.size is
 * also the tab count passed to LiquidBottomTabs, so a new entry needs a matching branch in
 * TabContent or it opens the settings.
 */
private val TABS = listOf(R.string.tab_glass, R.string.tab_gloss, R.string.tab_text, R.string.tab_pos, R.string.tab_shape, R.string.tab_settings)

/**
 * Params live in plain fields, so this composable subscribes by reading act.rev.intValue. Every
 * control that writes a field then calls act.bump(), which changes rev and brings the new values
 * onto the screen.
 */
@Composable
fun EditorScreen(act: MainActivity) {
    // The background box records itself into this LayerBackdrop. The top row, the glass surfaces,
    // the bottom tabs and every slider (through LocalGlassBackdrop) sample it.
    val scene = rememberLayerBackdrop()
    // This stays IntSize.Zero until the background box is first measured. EditorSceneSizeChange
    // then writes each new size, and the next composition passes it to
    // PrepareSoftwareGlassBackdrop.
    val sceneSize = remember { mutableStateOf(IntSize.Zero) }
    // Where the overlay leaves room for the preview, in root pixels.
    val slot = remember { mutableStateOf(Rect.Zero) }
    // This is an index into TABS. It is held with remember, not rememberSaveable, so it starts at
    // 0 again after a configuration change.
    var tab by remember { mutableIntStateOf(0) }
    // This is true while a cache clean runs. It switches the clean pill's label and stops a second
    // cleanCache call. ExportBarCleanDone receives this same state.
    val cleaning = remember { mutableStateOf(false) }
    // This runs on every composition of EditorScreen with the latest measured scene size, so it
    // gets zero before the first layout.
    PrepareSoftwareGlassBackdrop(scene, sceneSize.value)
    Box(Modifier.fillMaxSize()) {
        // layerBackdrop comes first in the chain, so the recorded layer includes the
        // liquidBackground drawing and the preview inside this box. The overlay is a sibling box,
        // so the glass controls are never part of the scene they sample.
        Box(Modifier.layerBackdrop(scene).liquidBackground().onSizeChanged(EditorSceneSizeChange(sceneSize))) {
            // Reading slot here makes this box recompose when the spacer moves. Its root-pixel
            // rectangle is then used directly as an offset inside this box, so the preview lines
            // up with the spacer only while this box starts at the root origin.
            val r = slot.value
            val d = LocalDensity.current
            // The factory runs once and throws if act.preview is null at that point. Until the
            // spacer has been positioned, slot is Rect.Zero and the view gets a 0×0 dp size.
            AndroidView(
                factory = { act.preview!! },
                modifier = Modifier.offset { r.topLeft.round() }.size(with(d) { r.width.toDp() }, with(d) { r.height.toDp() })
            )
        }
        // SliderRow reads LocalGlassBackdrop, so every slider under this provider samples the same
        // scene.
        CompositionLocalProvider(LocalGlassBackdrop provides scene) {
            // The value is discarded; the read is there so act.bump() invalidates this scope.
            act.rev.intValue
            val p = EditorState.params
            // The glass switches follow the active params, also after a plan switch or preset load.
            SideEffect { GlassQuality.tier = p.glassTier; softwareBlurEnabled = p.softwareBlur }
            // Any progress value of 0 or more counts as an export. For example, 37 gives the label
            // "… 37%" and a bar filled to 0.37; negative values hide the progress row.
            val busy = act.progress.intValue >= 0
            Column(Modifier.fillMaxSize().systemBarsPadding().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // While busy, the whole content column gets a pointer handler that runs
                // consumeEditorContentPointers. It is keyed on Unit, so it is not restarted
                // between recompositions, and it is dropped once busy turns false.
                Column(
                    Modifier.weight(1f).then(if (busy) Modifier.pointerInput(Unit) { awaitPointerEventScope { consumeEditorContentPointers() } } else Modifier),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(
                        Modifier.fillMaxWidth().drawBackdrop(backdrop = scene, shape = PillCornerShape, effects = EditorBackdropEffect).padding(6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically
                    ) {
                        Pill(stringResource(R.string.pick_photo)) { act.pickPhoto() }
                        Pill(stringResource(R.string.pick_video)) { act.pickVideo() }
                        Spacer(Modifier.weight(1f))
                        // getOrNull covers indices outside BRAND_NAMES. For example, logoBrand -1,
                        // which picking the first shape-tab brand entry produces, shows the
                        // brand_none label.
                        Pill(EditorState.BRAND_NAMES.getOrNull(p.logoBrand) ?: stringResource(R.string.brand_none), onClick = BrandChipNoOp)
                    }
                    // The spacer's weight reserves the preview area. Each layout writes its root
                    // bounds into slot, and because Rect is compared by value, a layout that
                    // leaves the bounds unchanged does not recompose the background.
                    Spacer(Modifier.weight(1f).fillMaxWidth().onGloballyPositioned { slot.value = it.boundsInRoot() })
                    // The tab panel has the same weight as the spacer above it, so the two split
                    // the height left after the top row and the tab bar equally.
                    Box(Modifier.fillMaxWidth().weight(1f).glassSurface()) { TabContent(act, tab) }
                    // The same setter serves LiquidBottomTabs and every label's click action, so
                    // both ways of choosing a tab update one state.
                    val onSelect: (Int) -> Unit = { tab = it }
                    // The current tab is passed as a lambda, so LiquidBottomTabs reads the newest
                    // value when it needs it rather than a copy taken at composition.
                    LiquidBottomTabs({ tab }, onSelect, scene, TABS.size) {
                        // Each label column has weight 1f, so the TABS.size slots share the bar's
                        // width equally.
                        TABS.forEachIndexed { i, id ->
                            Column(
                                Modifier.weight(1f).fillMaxHeight().clickable(onClick = BottomNavSelectAction(onSelect, i)),
                                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center
                            ) { BottomNavTabLabel(stringResource(id), i, tab) }
                        }
                    }
                }
                // The export bar sits outside the weighted content column, so the content blocker
                // does not cover it. Its cancel pill is in the progress row, not in the button row
                // that gets its own busy pointer handler below.
                Column(Modifier.fillMaxWidth().glassSurface(prominent = true).padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (busy) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("${stringResource(R.string.exporting)} ${act.progress.intValue}%", color = tMain(), fontSize = 13.sp)
                        // The indicator takes its progress as a lambda, mapping the percentage to
                        // the 0..1 range, for example 64 → 0.64.
                        LinearProgressIndicator({ act.progress.intValue / 100f }, Modifier.weight(1f))
                        Pill(stringResource(R.string.export_cancel)) { act.cancelExport() }
                    }
                    Row(
                        if (busy) Modifier.pointerInput(Unit) { awaitPointerEventScope { consumeExportBarPointers() } } else Modifier,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Pill(stringResource(R.string.save_btn), true) { act.savePhoto() }
                        // The export pill appears only when at least one motion source is present:
                        // an MP4, a motion URI or WebP bytes.
                        if (EditorState.motionMp4 != null || EditorState.motionUri != null || EditorState.webpBytes != null)
                            Pill(stringResource(R.string.export_btn), true) { act.exportMotion() }
                        // The label and the guard read the same flag, so a tap while cleaning
                        // changes nothing. The done callback is built with the flag it needs to
                        // reset.
                        Pill(stringResource(if (cleaning.value) R.string.cleaning else R.string.clean_auto_short)) {
                            if (!cleaning.value) { cleaning.value = true; act.cleanCache(ExportBarCleanDone(act, cleaning)) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun TabContent(act: MainActivity, tab: Int) {
    // Every composable here that reads params reads act.rev too, so a bump recomposes it.
    act.rev.intValue
    val p = EditorState.params
    // This state is held here rather than in SettingsTab because LogPanel replaces SettingsTab
    // while it is true. It also stays true across tab switches, so the log keeps showing on any
    // tab until it is closed.
    val showLog = remember { mutableStateOf(false) }
    // One scroll state is remembered at this call site for all tabs, so the scroll offset carries
    // over when the tab changes.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (showLog.value) LogPanel(act, showLog) else when (tab) {
            0 -> {
                SectionLabel(stringResource(R.string.glass_section))
                // IntSlider takes the maximum before the optional minimum, which defaults to 0, so
                // this slider covers 0..60.
                IntSlider(act, R.string.blur_short, p.blur, 60) { p.blur = it }
                IntSlider(act, R.string.refract_h_short, p.refractH, 100) { p.refractH = it }
                IntSlider(act, R.string.refract_a_short, p.refractA, 100) { p.refractA = it }
                // deriveWarp runs only after the new warp value is stored, and before bump
                // triggers the recomposition.
                IntSlider(act, R.string.warp_strength, p.warp, 100) { p.warp = it; p.deriveWarp() }
                IntSlider(act, R.string.chromatic_short, p.chromatic, 100) { p.chromatic = it }
                IntSlider(act, R.string.dispersion, p.dispersion, 100) { p.dispersion = it }
                IntSlider(act, R.string.opacity, p.opacity, 100) { p.opacity = it }
                SliderRow(act, R.string.glass_contrast, p.glassContrast, 0.5f..2f) { p.glassContrast = it }
                IntSlider(act, R.string.tint_strength_lens, p.tintStrength, 40) { p.tintStrength = it }
                IntSlider(act, R.string.scale_comp, p.scaleComp, 100) { p.scaleComp = it }
            }
            1 -> {
                SectionLabel(stringResource(R.string.gloss_section))
                IntSlider(act, R.string.vibrancy_short, p.vibrancy, 100) { p.vibrancy = it }
                IntSlider(act, R.string.specular_short, p.specular, 100) { p.specular = it }
                // There are three styles on a continuous slider; IntSlider rounds the value, so
                // 1.49 stores 1 and 1.5 stores 2.
                IntSlider(act, R.string.highlight_style, p.highlightStyle, 2) { p.highlightStyle = it }
                IntSlider(act, R.string.edge_light, p.edgeLight, 100) { p.edgeLight = it }
                IntSlider(act, R.string.inner_shadow, p.innerShadow, 100) { p.innerShadow = it }
                IntSlider(act, R.string.shadow_short, p.shadow, 100) { p.shadow = it }
                SliderRow(act, R.string.border_width, p.borderWidth, 0f..20f) { p.borderWidth = it }
                // Border alpha is stored on the 0..255 byte scale, not as a percentage.
                IntSlider(act, R.string.border_alpha, p.borderAlpha, 255) { p.borderAlpha = it }
            }
            2 -> {
                SectionLabel(stringResource(R.string.text_section))
                // Each keystroke writes the field and bumps. The text field shows the typed
                // character only after that recomposition, because the value it displays comes
                // from params.
                Field(act, R.string.device_name_label, p.model) { p.model = it }
                Field(act, R.string.model_code_label, p.modelCode) { p.modelCode = it }
                Field(act, R.string.datetime_label, p.dateText) { p.dateText = it }
                SliderRow(act, R.string.title_size_short, p.titleSp, 6f..60f) { p.titleSp = it }
                SliderRow(act, R.string.sub_size_short, p.subSp, 6f..60f) { p.subSp = it }
                SwitchRow(act, R.string.font_contrast, p.fontContrast) { p.fontContrast = it }
                SectionLabel(stringResource(R.string.text_color))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The ring compares ARGB ints, so only a swatch whose exact colour is stored
                    // is marked. The gesture is keyed on p and c, so it restarts if the params
                    // object is replaced.
                    LG.Swatches.forEach { c ->
                        Box(
                            Modifier.size(28.dp).border(2.dp, if (p.textColor == c.toArgb()) LG.Blue else Color.Transparent, CircleShape)
                                .padding(3.dp).background(c, CircleShape)
                                .pointerInput(p, c) { awaitEachGesture { textColorTapGesture(p, c.toArgb(), act) } }
                        )
                    }
                }
            }
            3 -> {
                SectionLabel(stringResource(R.string.pos_section))
                // The position is a fraction of the image on each axis, from 0 to 1.
                SliderRow(act, R.string.pos_x, p.relX, 0f..1f) { p.relX = it }
                SliderRow(act, R.string.pos_y, p.relY, 0f..1f) { p.relY = it }
                // The arguments are maximum first, then minimum, so the range runs from
                // MIN_PERCENT to MAX_PERCENT.
                IntSlider(act, R.string.wm_scale_short, p.scalePct, WatermarkScale.MAX_PERCENT, WatermarkScale.MIN_PERCENT) { p.scalePct = it }
                IntSlider(act, R.string.wm_rotation, p.rotation, 359) { p.rotation = it }
                // The upper bound is worked out on each composition: 1 under PLAN_LIGHT, 5 under
                // any other plan.
                SliderRow(act, R.string.wm_length_short, p.wmLengthPct, 0f..if (EditorState.activePlan == EditorState.PLAN_LIGHT) 1f else 5f) { p.wmLengthPct = it }
                SliderRow(act, R.string.pad_h_short, p.padHDp, 0f..100f) { p.padHDp = it }
                SliderRow(act, R.string.pad_v_short, p.padVDp, 0f..100f) { p.padVDp = it }
                Pill(stringResource(R.string.rotate_photo_90)) { act.rotatePhoto() }
                SectionLabel(stringResource(R.string.preview_custom_title))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Pill(stringResource(R.string.preview_custom_set)) { act.pickPreviewCustom() }
                    // bump follows setPreviewCustom(null) so the screen reads EditorState again.
                    Pill(stringResource(R.string.preview_custom_clear)) { EditorState.setPreviewCustom(null); act.bump() }
                }
            }
            4 -> {
                SectionLabel(stringResource(R.string.shape_section))
                // The label order fixes the stored shape index: rounded 0, capsule 1, ellipse 2,
                // rect 3.
                Choice(act, listOf(R.string.shape_rounded_short, R.string.shape_capsule, R.string.shape_ellipse, R.string.shape_rect).map { stringResource(it) }, p.shape) { p.shape = it }
                IntSlider(act, R.string.corner_only_rounded, p.cornerPct, 100) { p.cornerPct = it }
                SectionLabel(stringResource(R.string.brand_section))
                // Index 0 is the "none" entry, so the selected index is logoBrand + 1 and the pick
                // handler subtracts 1. Picking index 2, for example, stores brand 1. That brand's
                // remembered scale is then restored, or 1f if none is stored.
                Choice(act, listOf(stringResource(R.string.brand_none)) + EditorState.BRAND_NAMES, p.logoBrand + 1) {
                    p.logoBrand = it - 1; p.brandScale = EditorState.brandScales[p.logoBrand] ?: 1f
                }
                SliderRow(act, R.string.brand_size, p.brandScale, 0.05f..3f) { p.brandScale = it; EditorState.brandScales[p.logoBrand] = it }
                Pill(stringResource(R.string.pick_custom_logo)) { act.pickCustomLogo() }
                p.customLogos.forEach { e -> LogoEntryRow(act, e) }
                SectionLabel(stringResource(R.string.logo_shape_title))
                // The shape is also written into the saved entry whose path matches the active
                // logo, and picking that entry later copies e.shape back. If no entry matches,
                // only p.logoShape changes.
                Choice(act, listOf(R.string.logo_shape_none, R.string.logo_shape_rect, R.string.logo_shape_square, R.string.logo_shape_circle).map { stringResource(it) }, p.logoShape) {
                    p.logoShape = it; p.customLogos.firstOrNull(MatchesActivePath(p.customLogoPath))?.shape = it
                }
                SectionLabel(stringResource(R.string.logo_align))
                // The label order gives back 0, center 1 and front 2.
                Choice(act, listOf(R.string.logo_align_back, R.string.logo_align_center, R.string.logo_align_front).map { stringResource(it) }, p.logoAlign) { p.logoAlign = it }
                SliderRow(act, R.string.logo_stretch, p.logoStretch, 0.1f..3f) { p.logoStretch = it }
            }
            else -> SettingsTab(act, showLog)
        }
    }
}

@Composable
private fun SettingsTab(act: MainActivity, showLog: MutableState<Boolean>) {
    act.rev.intValue
    val p = EditorState.params
    SectionLabel(stringResource(R.string.settings_section))
    // Dark mode is read from darkModeState and changed through setDarkMode, not through params, so
    // a plan switch or preset load does not touch it.
    SwitchRow(act, R.string.dark_mode, darkModeState) { setDarkMode(it) }
    SectionLabel(stringResource(R.string.glass_tier))
    // Index 0 is high and 1 is low. EditorScreen's SideEffect copies the value into
    // GlassQuality.tier on the recomposition that bump triggers, and does the same for the
    // software-blur switch below.
    Choice(act, listOf(stringResource(R.string.glass_tier_high), stringResource(R.string.glass_tier_low)), p.glassTier) { p.glassTier = it }
    SwitchRow(act, R.string.software_blur, p.softwareBlur) { p.softwareBlur = it }
    SectionLabel(stringResource(R.string.font_mode_section))
    Choice(act, listOf(stringResource(R.string.font_mode_default), stringResource(R.string.font_mode_system)), p.fontMode) { p.fontMode = it }
    SwitchRow(act, R.string.show_device_name, p.showDevice) { p.showDevice = it }
    SwitchRow(act, R.string.show_time_sec, p.showTime) { p.showTime = it }
    SwitchRow(act, R.string.live_seconds, EditorState.liveSeconds) { EditorState.liveSeconds = it }
    SwitchRow(act, R.string.auto_clean_short, p.autoClean) { p.autoClean = it }
    SwitchRow(act, R.string.fluid_effect, p.fluidEnabled) { p.fluidEnabled = it }
    // The minimum is 1, so the fluid speed can never be set to 0.
    IntSlider(act, R.string.fluid_speed, p.fluidSpeed, 100, 1) { p.fluidSpeed = it }
    SwitchRow(act, R.string.breath_effect, p.breathEnabled) { p.breathEnabled = it }
    IntSlider(act, R.string.breath_strength, p.breathStrength, 100) { p.breathStrength = it }
    SectionLabel(stringResource(R.string.export_mode_title))
    Choice(act, listOf(R.string.export_mode_fast, R.string.export_mode_cpu2, R.string.export_mode_hybrid).map { stringResource(it) }, p.exportMode) { p.exportMode = it }
    SectionLabel(stringResource(R.string.export_fmt))
    // The format is kept as a string. Any value other than "gif" shows MP4 as selected, and
    // picking writes only "gif" or "mp4".
    Choice(act, listOf("MP4", "GIF"), if (EditorState.motionExportFormat == "gif") 1 else 0) { EditorState.motionExportFormat = if (it == 1) "gif" else "mp4" }
    SectionLabel(stringResource(R.string.motion_format_label))
    Choice(act, listOf(stringResource(R.string.motion_format_google), stringResource(R.string.motion_format_vivo)), EditorState.motionPhotoFormat) { EditorState.motionPhotoFormat = it }
    SectionLabel(stringResource(R.string.plan_section))
    // Choice calls act.bump() after switchPlan returns, so the new plan's params are read on the
    // next composition.
    Choice(act, listOf(stringResource(R.string.plan_classic), stringResource(R.string.plan_light)), EditorState.activePlan) { EditorState.switchPlan(act, it) }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each reset names its plan explicitly, whichever plan is active, and then bumps.
        Pill(stringResource(R.string.reset_plan1)) { EditorState.resetPlan(act, EditorState.PLAN_CLASSIC); act.bump() }
        Pill(stringResource(R.string.reset_plan2)) { EditorState.resetPlan(act, EditorState.PLAN_LIGHT); act.bump() }
    }
    PresetSection(act)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Pill(stringResource(R.string.export_log)) { showLog.value = true }
        Pill(stringResource(R.string.benchmark)) { act.runBench() }
    }
}

@Composable
private fun PresetSection(act: MainActivity) {
    val showSave = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    // This counter only serves as a key. Changing it makes the remember below call listLocal
    // again.
    val tick = remember { mutableStateOf(0) }
    // The list is reread only when tick changes or this section re-enters composition, not on each
    // bump.
    val presets = remember(tick.value) { PresetIO.listLocal(act) }
    SectionLabel(stringResource(R.string.preset_section))
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Pill(stringResource(R.string.preset_save)) { showSave.value = true }
        Pill(stringResource(R.string.preset_import)) { act.pickPresetImport() }
        Pill(stringResource(R.string.preset_share)) { act.sharePreset() }
    }
    if (showSave.value) {
        OutlinedTextField(name.value, PresetNameChange(name), Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text(stringResource(R.string.preset_name_hint)) })
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The save action gets the name, the visibility flag and tick, so it can read the
            // typed name, close the form and refresh the list.
            Pill(stringResource(R.string.preset_save_confirm), true, SavePresetAction(act, name, showSave, tick))
            Pill(stringResource(R.string.preset_cancel), onClick = HideSavePresetAction(showSave))
        }
    }
    SectionLabel(stringResource(R.string.user_preset_section))
    presets.forEach { n ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only a successful load toasts and bumps; a false result leaves the screen as it is.
            Text(n, color = tMain(), fontSize = 13.sp, modifier = Modifier.weight(1f).clickable {
                if (PresetIO.loadLocal(act, n)) { act.toast(act.getString(R.string.preset_apply_ok)); act.bump() }
            })
            Pill(stringResource(R.string.preset_delete)) { PresetIO.deleteLocal(act, n); tick.value++ }
        }
    }
}

/** One saved custom logo: tap the name to use it, or rename or delete it through a glass dialog. */
@Composable
private fun LogoEntryRow(act: MainActivity, e: EditorState.CustomLogoEntry) {
    act.rev.intValue
    val p = EditorState.params
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The pill is highlighted when this entry's path matches the active custom logo path.
        Pill(e.name, MatchesActivePath(p.customLogoPath)(e)) {
            // Picking an entry copies its path, name, shape and crop into params and switches the
            // brand to custom.
            p.logoBrand = EditorState.BRAND_CUSTOM; p.customLogoPath = e.path; p.customLogoName = e.name
            p.logoShape = e.shape; p.logoCrop = e.crop; act.toast(act.getString(R.string.custom_logo_set)); act.bump()
        }
        Pill(stringResource(R.string.logo_name_title)) {
            // A new EditText is built on each tap, prefilled with the entry's current name.
            val input = EditText(act).apply { setText(e.name); setHint(R.string.logo_name_hint) }
            // The positive button trims the input and keeps the old name when the result is empty.
            // It then mirrors the name into params if this entry is active.
            AlertDialog.Builder(act).setTitle(R.string.logo_name_title).setView(input)
                .setPositiveButton(R.string.ok_btn) { _, _ ->
                    e.name = input.text.toString().trim().ifEmpty { e.name }
                    // This keeps customLogoName the same as the entry's name while the entry is
                    // the active logo.
                    if (MatchesActivePath(p.customLogoPath)(e)) p.customLogoName = e.name
                    act.bump()
                }
                .setNegativeButton(R.string.cancel_btn, null).show().applyLiquidGlassStyle()
        }
        Pill(stringResource(R.string.delete_btn)) {
            // Confirming first clears the active logo if it is this entry, so params never point
            // at a removed path. Only then are the matching entries removed.
            AlertDialog.Builder(act).setTitle(R.string.logo_delete_title).setMessage(R.string.logo_delete_confirm)
                .setPositiveButton(R.string.delete_btn) { _, _ ->
                    if (MatchesActivePath(p.customLogoPath)(e)) {
                        p.customLogoPath = ""; p.customLogoName = ""
                        // The brand falls back to none only while it is still custom; a built-in
                        // brand chosen since then stays.
                        if (p.logoBrand == EditorState.BRAND_CUSTOM) p.logoBrand = EditorState.BRAND_NONE
                    }
                    // removeAll drops every entry that the predicate matches, not just this row's
                    // entry.
                    p.customLogos.removeAll(MatchesEntryPath(e))
                    act.toast(act.getString(R.string.logo_deleted))
                    act.bump()
                }
                .setNegativeButton(R.string.cancel_btn, null).show().applyLiquidGlassStyle()
        }
    }
}

/** The log file DebugLog appends to, with the glass counters, and its three actions. */
@Composable
private fun LogPanel(act: MainActivity, showLog: MutableState<Boolean>) {
    // The text is read once per appearance of the panel. A missing or unreadable file gives an
    // empty string. Only the last 20,000 characters are kept, so a 50,000-character log shows its
    // final 20,000, followed by the GlassPerf snapshot.
    val text = remember { runCatching { File(act.filesDir, "logs/app.log").readText().takeLast(20000) }.getOrDefault("") + "\n" + GlassPerf.snapshot() }
    SectionLabel(stringResource(R.string.export_log_title))
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Pill(stringResource(R.string.export_to_download), onClick = ExportLogAction(act, showLog))
        Pill(stringResource(R.string.delete_logs), onClick = DeleteLogsAction(act, showLog))
        Pill(stringResource(R.string.export_log_close), onClick = HideLogAction(showLog))
    }
    Text(text, color = tMain(), fontSize = 10.sp, lineHeight = 13.sp)
}

/** A glass capsule button; on marks the selected one. */
@Composable
private fun Pill(text: String, on: Boolean = false, onClick: () -> Unit) {
    // clickable comes before padding in the chain, so the whole capsule, padding included,
    // responds to taps.
    Text(
        text, color = if (on) LG.Blue else tMain(), fontSize = 13.sp, maxLines = 1,
        modifier = Modifier.glassSurface(shape = RoundedCornerShape(50), prominent = on).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp)
    )
}

@Composable
private fun Choice(act: MainActivity, labels: List<String>, selected: Int, pick: (Int) -> Unit) {
    // The row scrolls sideways, so a long list of labels stays on one line.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Every pick writes through the caller's setter and then bumps, so callers never call bump
        // themselves.
        labels.forEachIndexed { i, s -> Pill(s, i == selected) { pick(i); act.bump() } }
    }
}

@Composable
private fun SliderRow(act: MainActivity, label: Int, v: Float, range: ClosedFloatingPointRange<Float>, set: (Float) -> Unit) {
    // Whole values show without decimals and others with two, so 12.0 shows "12" and 0.5 shows
    // "0.50". The default locale decides the decimal separator.
    val shown = if (v == v.roundToInt().toFloat()) "${v.roundToInt()}" else "%.2f".format(v)
    Text("${stringResource(label)}  $shown", color = tMain(), fontSize = 13.sp)
    // The slider reads v through a lambda. After set and bump, the new value comes back as v on
    // the next composition.
    LiquidSlider({ v }, { set(it); act.bump() }, range, 0.01f, LocalGlassBackdrop.current)
}

/**
 * The float slider's value is rounded with roundToInt before set. Note the argument order here:
 * max, then min.
 */
@Composable
private fun IntSlider(act: MainActivity, label: Int, v: Int, max: Int, min: Int = 0, set: (Int) -> Unit) =
    SliderRow(act, label, v.toFloat(), min.toFloat()..max.toFloat()) { set(it.roundToInt()) }

@Composable
private fun SwitchRow(act: MainActivity, label: Int, on: Boolean, set: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(label), color = tMain(), fontSize = 13.sp, modifier = Modifier.weight(1f))
        // The switch shows on, taken from the caller's field, so a toggle appears only after set
        // and bump recompose this row.
        Switch(on, { set(it); act.bump() })
    }
}

@Composable
private fun Field(act: MainActivity, label: Int, v: String, set: (String) -> Unit) {
    // v comes from a plain field, so the bump after set is what makes the edited text appear in
    // the field.
    OutlinedTextField(v, { set(it); act.bump() }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(stringResource(label)) })
}
