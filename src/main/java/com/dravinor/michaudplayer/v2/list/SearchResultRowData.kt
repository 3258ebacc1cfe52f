/*
 * Value-compared holder for the display fields of one search result row, with an optional image.
 */
package com.dravinor.michaudplayer.v2.list

internal data class SearchResultRowData(
    val id: String,
    val kind: String,
    val title: String,
    val subtitle: String,
    val badge: String,
    val meta: String,
    val nowText: String,
    val nextText: String,
    val imageUrl: String?,
)
