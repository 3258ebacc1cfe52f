/*
 * Plain holder for a category's display name and its item count.
 */
package com.dravinor.michaudplayer.v2.list

data class CategoryRowData(val name: String, val count: Int)
