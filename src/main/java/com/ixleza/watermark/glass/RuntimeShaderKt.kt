/*
 * Creates wrappers around platform shaders and unwraps them for APIs that need
 * android.graphics.RuntimeShader.
 */
@file:JvmName("RuntimeShaderKt")

package com.ixleza.watermark.glass

import android.graphics.Shader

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
