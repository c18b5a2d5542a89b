/*
 * Zero-argument click callback that passes its fixed tab index i to onSelect.
 */
package com.ixleza.watermark.ui

internal class BottomNavSelectAction(
    private val onSelect: (Int) -> Unit,
    private val i: Int,
) : () -> Unit {
    override fun invoke() = onSelect(i)
}
