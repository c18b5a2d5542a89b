/*
 * Predicate true when a custom logo entry's path equals the active path; a null active path never
 * equals a non-null path.
 */
package com.ixleza.watermark

/** 判断条目路径是否为当前使用的自定义图标路径。 */
internal class MatchesActivePath(private val activePath: String?) : (EditorState.CustomLogoEntry) -> Boolean {
    override fun invoke(candidate: EditorState.CustomLogoEntry): Boolean {
        return candidate.path == activePath
    }
}
