/*
 * Keeps one compiled shader per key, so each key is compiled only once.
 */
package com.ixleza.watermark.glass

/**
 * [RuntimeShaderCache] backed by a map. Entries are kept until [clear] is called.
 */
internal class RuntimeShaderCacheImpl : RuntimeShaderCache {
    private val runtimeShaders: MutableMap<String, RuntimeShader> = mutableMapOf()

    /**
     * getOrPut ignores string when the key already exists, so a second source under the same key
     * gets the first shader.
     */
    override fun obtainRuntimeShader(key: String, string: String): RuntimeShader =
        runtimeShaders.getOrPut(key) { RuntimeShader(string) }

    fun clear() {
        runtimeShaders.clear()
    }
}
