/*
 * Predicate matching custom logo entries whose path equals the captured entry's path; no other
 * fields are compared.
 */
package com.ixleza.watermark

internal class MatchesEntryPath(private val entry: EditorState.CustomLogoEntry) : (EditorState.CustomLogoEntry) -> Boolean {
    override fun invoke(candidate: EditorState.CustomLogoEntry): Boolean {
        return candidate.path == entry.path
    }
}
