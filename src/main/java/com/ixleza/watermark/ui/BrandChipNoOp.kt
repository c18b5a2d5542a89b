/*
 * A shared stateless instance, so every caller passes the same callback object.
 */
package com.ixleza.watermark.ui

/** 顶栏品牌 chip 的空点击回调 */
internal object BrandChipNoOp : () -> Unit {
    override fun invoke() = Unit
}
