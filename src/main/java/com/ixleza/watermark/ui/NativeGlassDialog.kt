/*
 * Restyles a platform AlertDialog to match the app's glass look, picking light or dark colors from
 * darkModeState at the moment it is called. applyLiquidGlassStyle first sets the window's gradient
 * background, dimming and elevation, then walks the decor view tree through style to tint buttons,
 * edit fields, checked rows and plain text. Only views already in the tree are reached by the
 * walk, except list rows, which a hierarchy listener styles as they are added.
 */
package com.ixleza.watermark.ui

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.ixleza.watermark.darkModeState
import kotlin.math.max

/**
 * Returns the same dialog so the call can be chained.
 */
fun AlertDialog.applyLiquidGlassStyle(): AlertDialog {
    val dark = darkModeState
    val density = context.resources.displayMetrics.density
    val textColor = if (dark) Color.rgb(242, 246, 255) else Color.rgb(26, 35, 52)
    val accentColor = if (dark) Color.rgb(98, 179, 255) else Color.rgb(0, 91, 192)

    window?.apply {
        setBackgroundDrawable(GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            if (dark) intArrayOf(0xE834405B.toInt(), 0xEB172136.toInt(), 0xE5282545.toInt())
            else intArrayOf(0xF2FFFFFF.toInt(), 0xEBE7F0FC.toInt(), 0xF0F3EAFB.toInt())
        ).apply {
            cornerRadius = 24f * density
            // The stroke width never drops below one pixel: at density 1, 0.7 truncates to 0 and
            // max raises it to 1.
            setStroke(max(1, (0.7f * density).toInt()), if (dark) 0x66FFFFFF else 0xCCFFFFFF.toInt())
        })
        addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        setDimAmount(if (dark) 0.38f else 0.22f)
        decorView.elevation = 18f * density
        // Window background blur is only available from API 31. runCatching keeps a failure there
        // from stopping the rest of the styling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching { setBackgroundBlurRadius((24f * density).toInt()) }
        }
    }
    window?.decorView?.let { style(accentColor, textColor, dark, it) }
    return this
}

private fun style(
    accentColor: Int,
    textColor: Int,
    dark: Boolean,
    view: View
) {
    // Button, EditText and CheckedTextView all extend TextView, so they must be matched before the
    // TextView branch or they would only get the text color.
    when (view) {
        is Button -> view.setTextColor(accentColor)
        is EditText -> {
            view.setTextColor(textColor)
            view.setHintTextColor(if (dark) 0xFFABB7CC.toInt() else 0xFF596980.toInt())
            view.backgroundTintList = ColorStateList.valueOf(accentColor)
        }
        is CheckedTextView -> {
            view.setTextColor(textColor)
            view.checkMarkTintList = ColorStateList.valueOf(accentColor)
        }
        is TextView -> view.setTextColor(textColor)
    }
    // Recursing into every child means nested layouts such as the button bar are reached too.
    if (view is ViewGroup) {
        for (index in 0 until view.childCount) {
            style(accentColor, textColor, dark, view.getChildAt(index))
        }
    }
    if (view is ListView) {
        // A transparent cache color hint keeps the list from painting an opaque fill behind its
        // rows over the translucent background.
        view.cacheColorHint = Color.TRANSPARENT
        // List rows are created lazily, so style them as they are attached.
        view.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {
                child?.let { style(accentColor, textColor, dark, it) }
            }

            override fun onChildViewRemoved(parent: View?, child: View?) = Unit
        })
    }
}
