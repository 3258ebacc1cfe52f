/*
 * Immutable value for one guide block: labels, flex weight, and now and empty flags.
 */
package com.dravinor.michaudplayer.v2.list

data class GuideBlockData(
        val title: String,
        val timeLabel: String,
        val flex: Float,
        val isNow: Boolean,
        val isEmpty: Boolean,
)
