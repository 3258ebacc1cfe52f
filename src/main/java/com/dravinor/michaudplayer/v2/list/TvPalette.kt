/*
 * Defines a fixed set of colors as packed ARGB ints, each parsed once by Color.parseColor when the
 * object is first initialized.
 */
package com.dravinor.michaudplayer.v2.list

import android.graphics.Color

internal object TvPalette {
    val CANVAS = Color.parseColor("#0C0B0A")
    val SURFACE = Color.parseColor("#151411")
    val SURFACE_ELEVATED = Color.parseColor("#1D1B17")
    val SURFACE_UPCOMING = Color.parseColor("#1A1814")
    val ACCENT = Color.parseColor("#D4A853")
    /**
     * Color.parseColor reads eight-digit strings as #AARRGGBB, so this has the same RGB as ACCENT
     * with a leading alpha byte of 0x24, making it mostly transparent.
     */
    val ACCENT_SOFT = Color.parseColor("#24D4A853")
    val ACCENT_FOCUS = Color.parseColor("#F2262118")
    val FOCUS_RING = Color.parseColor("#D4A853")
    val TEXT_PRIMARY = Color.parseColor("#F5F0E8")
    val TEXT_SECONDARY = Color.parseColor("#C6BEB2")
    val TEXT_MUTED = Color.parseColor("#8E867B")
    val TEXT_ACCENT = Color.parseColor("#E3BC6E")
    val TEXT_ON_ACCENT = Color.parseColor("#0C0B0A")
    val LIVE = Color.parseColor("#E06C75")
    val STAR = Color.parseColor("#D4A853")
    val BORDER_SUBTLE = Color.parseColor("#24211D")
    val PROGRESS_TRACK = Color.parseColor("#2E2A24")
}
