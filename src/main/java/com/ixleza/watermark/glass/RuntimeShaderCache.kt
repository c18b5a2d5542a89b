package com.ixleza.watermark.glass

/** Source of compiled runtime shaders. */
internal interface RuntimeShaderCache {
    /** AGSL compilation is expensive, so shaders are cached per [key]. */
    fun obtainRuntimeShader(key: String, string: String): RuntimeShader
}
