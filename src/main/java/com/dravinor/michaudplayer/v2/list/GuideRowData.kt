/*
 * Immutable guide row: id, number, name, quality label, optional logo URL, playing and favorite
 * flags, and its blocks.
 */
package com.dravinor.michaudplayer.v2.list

data class GuideRowData(
        val id: String,
        val number: Int,
        val name: String,
        val qualityLabel: String,
        val logoUrl: String?,
        val isPlaying: Boolean,
        val isFavorite: Boolean,
        val blocks: List<GuideBlockData>,
)
