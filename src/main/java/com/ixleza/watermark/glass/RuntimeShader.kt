/*
 * Gives shader users only the uniform setters. Only the factory at the end of this file creates
 * instances or unwraps them to the platform class.
 */
package com.ixleza.watermark.glass

import android.graphics.Shader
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

// Creates wrappers around platform shaders and unwraps them for APIs that need
// android.graphics.RuntimeShader.

/** Compiles the AGSL source into a platform shader and wraps it. */
internal fun RuntimeShader(shaderString: String): RuntimeShader {
    // Compiling happens in the platform constructor. It needs API 33 (see
    // isRuntimeShaderSupported) and throws if the AGSL source is invalid.
    return AndroidRuntimeShader(android.graphics.RuntimeShader(shaderString))
}

/** Bridges the wrapper to the Compose brush/modifier APIs that take a platform `android.graphics.Shader`. */
internal fun RuntimeShader.asComposeShader(): Shader = asAndroidRuntimeShader()

/** Unwraps to the platform shader; only valid for wrappers created by [RuntimeShader]. */
internal fun RuntimeShader.asAndroidRuntimeShader(): android.graphics.RuntimeShader =
    (this as AndroidRuntimeShader).shader
