/*
 * Immutable shelf card: id, kind, title, subtitle, badge, optional image URL and progress
 * percentage.
 */
package com.dravinor.michaudplayer.v2.list

data class HomeShelfCard(
        val id: String,
        val kind: String,
        val title: String,
        val subtitle: String,
        val badge: String,
        val imageUrl: String?,
        val progressPct: Int
)
