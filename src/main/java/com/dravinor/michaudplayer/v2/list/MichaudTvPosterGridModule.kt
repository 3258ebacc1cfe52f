/*
 * Declares an Expo module named MichaudTvPosterGrid, backed by MichaudPosterGridView, that lets
 * the view send four named events to JavaScript; each prop block only forwards the incoming value
 * to a setter on that view instance.
 */
package com.dravinor.michaudplayer.v2.list

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

/**
 * Expo module exposing the native poster grid view and its props and events.
 */
class MichaudTvPosterGridModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("MichaudTvPosterGrid")

    View(MichaudPosterGridView::class) {
      UseCSSProps()
      // Only event names listed here can be dispatched from the view to JavaScript.
      Events(
        "onItemFocus",
        "onItemPress",
        "onNavigateLeft",
        "onNeedMore",
      )
      // Items arrive as one JSON string, and any parsing is left to setItemsJson.
      Prop("itemsJson") { view: MichaudPosterGridView, jsonStr: String ->
        view.setItemsJson(jsonStr)
      }
      Prop("hasMore") { view: MichaudPosterGridView, more: Boolean ->
        view.setHasMore(more)
      }
      Prop("listFocusable") { view: MichaudPosterGridView, focusable: Boolean ->
        view.setListFocusable(focusable)
      }
      Prop("allowNavigateUpAtTop") { view: MichaudPosterGridView, allow: Boolean ->
        view.setAllowNavigateUpAtTop(allow)
      }
      Prop("focusItemId") { view: MichaudPosterGridView, itemId: String ->
        view.setFocusItemId(itemId)
      }
      // This block only forwards the value; nothing here sets the order in which it and
      // focusItemId reach the view.
      Prop("focusRequestNonce") { view: MichaudPosterGridView, n: Int ->
        view.setFocusRequestNonce(n)
      }
    }
  }
}
