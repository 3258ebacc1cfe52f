/*
 * Value-compared holder for one poster tile's text fields and optional poster address.
 */
package com.dravinor.michaudplayer.v2.list

internal data class PosterItemData(
    val id: String,
    val title: String,
    val year: String,
    val rating: String,
    val categoryName: String,
    val posterUrl: String?,
)
