/*
 * The effects a drawBackdrop effects block can apply, in call order. On the high tier each one
 * appends a RenderEffect to the scope's chain: blur, vibrancy (a saturation colour matrix) and lens
 * (an AGSL refraction shader, where RuntimeShader exists). On the low tier blur and vibrancy do
 * nothing (LayerBackdrop's software image stands in for blur) and lens leaves a SoftwareLens.
 */
package com.ixleza.watermark.glass.effects

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.RenderEffect
import android.graphics.Shader
import androidx.compose.ui.graphics.Outline
import com.ixleza.watermark.glass.BackdropEffectScope
import com.ixleza.watermark.glass.SoftwareLens
import com.ixleza.watermark.glass.asAndroidRuntimeShader
import com.ixleza.watermark.glass.isRuntimeShaderSupported

/** Gaussian blur of [radius] px, edges clamped; a radius of 0 adds nothing. */
fun BackdropEffectScope.blur(radius: Float) {
    if (highTier && radius > 0f) append(RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP))
}

/** Raises saturation by half, so colours seen through the glass stay vivid. */
fun BackdropEffectScope.vibrancy() {
    if (highTier) {
        append(RenderEffect.createColorFilterEffect(ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(1.5f) })))
    }
}

/**
 * Refraction along the edge: within [refractionHeight] px of the outline the backdrop is sampled
 * up to [refractionAmount] × [strength] px further inside. [depthEffect] bends the samples towards
 * the centre as well; [chromaticAberration] splits red and blue.
 */
fun BackdropEffectScope.lens(
    refractionHeight: Float,
    refractionAmount: Float,
    depthEffect: Boolean,
    chromaticAberration: Boolean,
    strength: Float,
) {
    if (!highTier) {
        lens = SoftwareLens(refractionHeight, refractionAmount * strength, shape)
        return
    }
    if (!isRuntimeShaderSupported()) return
    val shader = shaders.obtainRuntimeShader("lens", LENS_SHADER)
    val radius = (outline as? Outline.Rounded)?.roundRect?.topLeftCornerRadius?.x ?: 0f
    shader.setFloatUniform("size", size.width, size.height)
    shader.setFloatUniform("radius", radius)
    shader.setFloatUniform("height", refractionHeight)
    shader.setFloatUniform("amount", refractionAmount * strength)
    shader.setFloatUniform("depth", if (depthEffect) 1f else 0f)
    shader.setFloatUniform("chroma", if (chromaticAberration) 1f else 0f)
    append(RenderEffect.createRuntimeShaderEffect(shader.asAndroidRuntimeShader(), "content"))
}

/**
 * Rounded-rectangle lens. d is the distance inside the edge; within `height` of it the sample
 * moves inwards along the edge normal by a circular profile, 0 at `height` and `amount` at the
 * edge.
 */
private const val LENS_SHADER = """
uniform shader content;
uniform float2 size;
uniform float radius;
uniform float height;
uniform float amount;
uniform float depth;
uniform float chroma;

half4 main(float2 coord) {
    float2 h = size * 0.5;
    float2 p = coord - h;
    float r = min(radius, min(h.x, h.y));
    float2 q = abs(p) - h + r;
    float d = r - min(max(q.x, q.y), 0.0) - length(max(q, 0.0));
    if (d >= height) return content.eval(coord);
    float2 n = (q.x > 0.0 && q.y > 0.0) ? normalize(q) : (q.x > q.y ? float2(1.0, 0.0) : float2(0.0, 1.0));
    float x = 1.0 - clamp(d / height, 0.0, 1.0);
    float2 off = (n * sign(p) + depth * p / h) * (1.0 - sqrt(1.0 - x * x)) * amount;
    half4 c = content.eval(coord - off);
    if (chroma > 0.0) {
        c.r = content.eval(coord - off * 0.9).r;
        c.b = content.eval(coord - off * 1.1).b;
    }
    return c;
}
"""
