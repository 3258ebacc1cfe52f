package com.dravinor.michaudplayer.v2.list

/** Row model for Channels tab (Now/Next line precomputed). */
data class ChannelRowData(
    val id: String,
    val number: Int,
    val name: String,
    val qualityLabel: String,
    val logoUrl: String?,
    val isPlaying: Boolean,
    val isFavorite: Boolean,
    val nowText: String,
    val progressPct: Int,
    val nextText: String,
)
