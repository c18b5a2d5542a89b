/*
 * Stateless singleton that issues the same three effect calls on the given scope each time it is
 * invoked.
 */
package com.ixleza.watermark.ui

import androidx.compose.ui.unit.dp
import com.ixleza.watermark.glass.BackdropEffectScope
import com.ixleza.watermark.glass.effects.blur
import com.ixleza.watermark.glass.effects.lens
import com.ixleza.watermark.glass.effects.vibrancy

/** 编辑内容区 drawBackdrop 效果：vibrancy + blur + lens。 */
internal object EditorBackdropEffect : (BackdropEffectScope) -> Unit {
    override fun invoke(scope: BackdropEffectScope) {
        // with(scope) makes toPx available from the scope, so the dp sizes below become pixels
        // before they are passed on.
        with(scope) {
            vibrancy()
            blur(6.dp.toPx())
            // The lens gets the 6dp and 12dp sizes in pixels, plus fixed flags and a 1f factor.
            lens(6.dp.toPx(), 12.dp.toPx(), true, false, 1f)
        }
    }
}
