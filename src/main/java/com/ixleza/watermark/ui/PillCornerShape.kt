/*
 * Each invoke builds a new RoundedCornerShape with 50 percent corners, which gives fully rounded
 * ends.
 */
package com.ixleza.watermark.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape

/** 编辑内容区胶囊的 shape。 */
internal object PillCornerShape : () -> Shape {
    override fun invoke(): Shape = RoundedCornerShape(50)
}
