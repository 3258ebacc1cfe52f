/*
 * Immutable shelf: id, title, meta text, a more-available flag and its cards.
 */
package com.dravinor.michaudplayer.v2.list

data class HomeShelfData(
        val id: String,
        val title: String,
        val meta: String,
        val hasMore: Boolean,
        val cards: List<HomeShelfCard>
)
