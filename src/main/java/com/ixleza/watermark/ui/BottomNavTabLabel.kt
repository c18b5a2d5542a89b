/*
 * Label for a bottom navigation tab that styles itself by whether it is the selected tab.
 */
package com.ixleza.watermark.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.BottomNavTabLabel(label: String, i: Int, tab: Int) {
    Text(
        text = label,
        color = if (i == tab) tMain() else tSub(),
        fontSize = 12.sp,
        fontWeight = if (i == tab) FontWeight.Medium else FontWeight.Normal,
    )
}
