/*
 * The platform-backed RuntimeShader: forwards every uniform setter to android.graphics.RuntimeShader.
 */
package com.ixleza.watermark.glass

import android.os.Build
import androidx.annotation.RequiresApi
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/** Wraps a platform [shader]; created only by the RuntimeShader factory. */
@RequiresApi(Build.VERSION_CODES.TIRAMISU)
internal class AndroidRuntimeShader(val shader: android.graphics.RuntimeShader) : RuntimeShader {
    /**
     * Every setter passes its arguments straight to the wrapped platform shader. The platform
     * throws IllegalArgumentException when the AGSL source declares no uniform of that name.
     */
    override fun setFloatUniform(name: String, value: Float) = shader.setFloatUniform(name, value)
    /**
     * The lens effect sets its float2 "size" uniform through this form, with width first and
     * height second.
     */
    override fun setFloatUniform(name: String, value1: Float, value2: Float) =
        shader.setFloatUniform(name, value1, value2)
    override fun setFloatUniform(name: String, value1: Float, value2: Float, value3: Float) =
        shader.setFloatUniform(name, value1, value2, value3)
    override fun setFloatUniform(name: String, value1: Float, value2: Float, value3: Float, value4: Float) =
        shader.setFloatUniform(name, value1, value2, value3, value4)
    /**
     * The array must hold as many floats as the uniform declares.
     */
    override fun setFloatUniform(name: String, values: FloatArray) = shader.setFloatUniform(name, values)
    /**
     * The int setters suit only uniforms declared as int in AGSL; the lens shader declares only
     * float uniforms.
     */
    override fun setIntUniform(name: String, value: Int) = shader.setIntUniform(name, value)
    override fun setIntUniform(name: String, value1: Int, value2: Int) = shader.setIntUniform(name, value1, value2)
    override fun setIntUniform(name: String, value1: Int, value2: Int, value3: Int) =
        shader.setIntUniform(name, value1, value2, value3)
    override fun setIntUniform(name: String, value1: Int, value2: Int, value3: Int, value4: Int) =
        shader.setIntUniform(name, value1, value2, value3, value4)
    override fun setIntUniform(name: String, values: IntArray) = shader.setIntUniform(name, values)
    /**
     * toArgb converts the Compose colour to sRGB and packs it into the int form that the platform
     * overload takes.
     */
    override fun setColorUniform(name: String, color: Color) = shader.setColorUniform(name, color.toArgb())
}
