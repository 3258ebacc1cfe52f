/*
 * Registers a native view with Expo under the name MichaudTvGuideList. Each JS prop is passed
 * straight to a matching setter on MichaudGuideListView, and the view's four event names are
 * declared here.
 */
package com.dravinor.michaudplayer.v2.list

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

/**
 * MichaudTvGuideList
 *
 * Exposes [MichaudGuideListView] to JS. Channel rows are passed in as a JSON
 * string; the view reports row focus, row presses, left navigation and
 * requests for more rows through events.
 */
class MichaudTvGuideListModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("MichaudTvGuideList")

    View(MichaudGuideListView::class) {
      UseCSSProps()

      // The view can only dispatch to JS the event names declared in this list.
      Events("onRowFocus", "onRowPress", "onNavigateLeft", "onNeedMore")

      // The module does no parsing here; setRowsJson receives the JSON string exactly as JS sent
      // it.
      Prop("rowsJson") { view: MichaudGuideListView, jsonStr: String ->
        view.setRowsJson(jsonStr)
      }

      Prop("expandedChannelCol") { view: MichaudGuideListView, expanded: Boolean ->
        view.setExpandedChannelCol(expanded)
      }

      Prop("nowFraction") { view: MichaudGuideListView, fraction: Double ->
        view.setNowFraction(fraction)
      }

      Prop("hasMore") { view: MichaudGuideListView, hasMore: Boolean ->
        view.setHasMore(hasMore)
      }

      Prop("listFocusable") { view: MichaudGuideListView, focusable: Boolean ->
        view.setListFocusable(focusable)
      }

      Prop("focusChannelId") { view: MichaudGuideListView, channelId: String ->
        view.setFocusChannelId(channelId)
      }

      // React Native sends a prop only when its value changes. So a new nonce still reaches the
      // view even when focusChannelId and focusTarget stay the same.
      Prop("focusRequestNonce") { view: MichaudGuideListView, nonce: Int ->
        view.setFocusRequestNonce(nonce)
      }

      Prop("focusTarget") { view: MichaudGuideListView, target: String ->
        view.setFocusTarget(target)
      }
    }
  }
}
