/*
 * Tallies how many times each glass render pass was recorded or skipped, for debugging. Render
 * code calls the matching on…Record or on…Skip hook, which increments one counter. The public
 * getters read the counters, but only these hooks and reset write them, because the setters are
 * private. Backdrop passes only have a record count. Call reset to start a new measurement window,
 * then call snapshot to read the totals as one line.
 */
package com.ixleza.watermark.glass

/** Debug counters of recorded and skipped glass render passes. */
internal object GlassPerf {
    @Volatile var shadowRecords: Long = 0; private set
    @Volatile var shadowSkips: Long = 0; private set
    @Volatile var highlightRecords: Long = 0; private set
    @Volatile var highlightSkips: Long = 0; private set
    @Volatile var innerShadowRecords: Long = 0; private set
    @Volatile var innerShadowSkips: Long = 0; private set
    @Volatile var trackRecords: Long = 0; private set
    @Volatile var trackSkips: Long = 0; private set
    @Volatile var backdropRecords: Long = 0; private set
    @Volatile var sceneRecords: Long = 0; private set
    @Volatile var sceneSkips: Long = 0; private set

    internal fun onShadowRecord() { shadowRecords++ }
    internal fun onShadowSkip() { shadowSkips++ }
    internal fun onHighlightRecord() { highlightRecords++ }
    internal fun onHighlightSkip() { highlightSkips++ }
    internal fun onInnerShadowRecord() { innerShadowRecords++ }
    internal fun onInnerShadowSkip() { innerShadowSkips++ }
    internal fun onTrackRecord() { trackRecords++ }
    internal fun onTrackSkip() { trackSkips++ }
    internal fun onBackdropRecord() { backdropRecords++ }
    internal fun onSceneRecord() { sceneRecords++ }
    internal fun onSceneSkip() { sceneSkips++ }

    fun reset() {
        shadowRecords = 0; shadowSkips = 0
        highlightRecords = 0; highlightSkips = 0
        innerShadowRecords = 0; innerShadowSkips = 0
        trackRecords = 0; trackSkips = 0
        backdropRecords = 0
        sceneRecords = 0; sceneSkips = 0
    }

    /**
     * Builds one line such as "scene=12/3 backdrop=12 shadow=8/4 …", where each pair is
     * records/skips. Each counter is read separately, so the totals are not captured at a single
     * instant.
     */
    fun snapshot(): String = buildString {
        append("scene=").append(sceneRecords).append('/').append(sceneSkips)
        append(" backdrop=").append(backdropRecords)
        append(" shadow=").append(shadowRecords).append('/').append(shadowSkips)
        append(" highlight=").append(highlightRecords).append('/').append(highlightSkips)
        append(" innerShadow=").append(innerShadowRecords).append('/').append(innerShadowSkips)
        append(" track=").append(trackRecords).append('/').append(trackSkips)
    }
}
