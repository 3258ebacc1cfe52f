/*
 * Registers an Expo native view module named MichaudTvSearchResults that exposes
 * MichaudSearchResultsView to JavaScript. Each Prop block hands its JavaScript value directly to
 * the matching setter on the view instance, and the Events block declares the event names the view
 * may send back to JavaScript.
 */
package com.dravinor.michaudplayer.v2.list

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class MichaudTvSearchResultsModule : Module() {
  override fun definition() =
    ModuleDefinition {
      Name("MichaudTvSearchResults")

      View(MichaudSearchResultsView::class) {
        // Lets the view accept CSS-style layout props from JavaScript in addition to the props
        // below.
        UseCSSProps()

        Events(
          "onItemFocus",
          "onItemPress",
          "onNavigateLeft",
          "onNavigateUp",
          "onNeedMore"
        )

        // Items arrive as one JSON string, so parsing is left to setItemsJson rather than to
        // Expo's type conversion.
        Prop("itemsJson") { view: MichaudSearchResultsView, json: String ->
          view.setItemsJson(json)
        }

        Prop("layoutMode") { view: MichaudSearchResultsView, mode: String ->
          view.setLayoutMode(mode)
        }

        Prop("hasMore") { view: MichaudSearchResultsView, v: Boolean ->
          view.setHasMore(v)
        }

        Prop("listFocusable") { view: MichaudSearchResultsView, v: Boolean ->
          view.setListFocusable(v)
        }

        Prop("allowNavigateUpAtTop") { view: MichaudSearchResultsView, v: Boolean ->
          view.setAllowNavigateUpAtTop(v)
        }

        Prop("focusItemId") { view: MichaudSearchResultsView, id: String ->
          view.setFocusItemId(id)
        }

        Prop("focusRequestNonce") { view: MichaudSearchResultsView, n: Int ->
          view.setFocusRequestNonce(n)
        }
      }
    }
}
