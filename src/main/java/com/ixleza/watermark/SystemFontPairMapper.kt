/*
 * Serves as a function value. Indexing groupValues throws when the regex has fewer than two
 * capture groups.
 */
package com.ixleza.watermark

/** Maps a font regex match to (group 1, trimmed group 2). */
internal object SystemFontPairMapper : (MatchResult) -> Pair<String, String> {
    override fun invoke(match: MatchResult): Pair<String, String> =
        match.groupValues[1] to match.groupValues[2].trim()
}
