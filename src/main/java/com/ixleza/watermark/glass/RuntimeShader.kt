/*
 * Gives shader users only the uniform setters. Only the factory in RuntimeShaderKt creates
 * instances or unwraps them to the platform class.
 */
package com.ixleza.watermark.glass

import androidx.compose.ui.graphics.Color

/**
 * Opaque wrapper for the platform shader, so callers don't have to name
 * `android.graphics.RuntimeShader` directly.
 */
internal interface RuntimeShader {
    /**
     * Each overload sets one to four components, or a whole array. The name and component count
     * must match a uniform declared in the AGSL source, or the platform shader rejects the call.
     */
    fun setFloatUniform(name: String, value: Float)
    fun setFloatUniform(name: String, value1: Float, value2: Float)
    fun setFloatUniform(name: String, value1: Float, value2: Float, value3: Float)
    fun setFloatUniform(name: String, value1: Float, value2: Float, value3: Float, value4: Float)
    fun setFloatUniform(name: String, values: FloatArray)
    fun setIntUniform(name: String, value: Int)
    fun setIntUniform(name: String, value1: Int, value2: Int)
    fun setIntUniform(name: String, value1: Int, value2: Int, value3: Int)
    fun setIntUniform(name: String, value1: Int, value2: Int, value3: Int, value4: Int)
    fun setIntUniform(name: String, values: IntArray)
    /** Sets a Compose [Color] as a color uniform. */
    fun setColorUniform(name: String, color: Color)
}
