/*
 * Small shared helpers for list views: dp-to-pixel conversion, a stable string hash for ids, and
 * rounded background drawables.
 */
package com.dravinor.michaudplayer.v2.list

import android.content.Context
import android.graphics.drawable.GradientDrawable

/**
 * Adds 0.5 before truncating so positive values round to the nearest pixel, for example 3 dp at
 * density 1.5 is 4.5, which gives 5.
 */
internal fun dp(context: Context, value: Float): Int =
    (value * context.resources.displayMetrics.density + 0.5f).toInt()

internal fun dp(context: Context, value: Int): Int =
    (value * context.resources.displayMetrics.density + 0.5f).toInt()

// 64-bit FNV-1a hash over the string's chars.
internal fun stableStringId(value: String): Long {
    var hash = -0x340d631b7bdddcdbL
    value.forEach { ch ->
        hash = hash xor ch.code.toLong()
        // Multiplication wraps on overflow, so the result can be any Long, including a negative
        // one.
        hash *= 0x100000001b3L
    }
    return hash
}

internal fun roundedBg(fillColor: Int, radiusPx: Float, strokeWidthPx: Int = 0, strokeColor: Int = 0): GradientDrawable =
    GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = radiusPx
        setColor(fillColor)
        if (strokeWidthPx > 0) setStroke(strokeWidthPx, strokeColor)
    }
