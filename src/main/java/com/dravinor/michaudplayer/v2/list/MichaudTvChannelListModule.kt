/*
 * Registers an Expo native module named MichaudTvChannelList that exposes MichaudChannelListView
 * to JavaScript. Each declared prop passes its value straight to the matching setter on the view.
 * The view can emit the five listed events back to JS.
 */
package com.dravinor.michaudplayer.v2.list

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class MichaudTvChannelListModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("MichaudTvChannelList")

    View(MichaudChannelListView::class) {
      UseCSSProps()

      // JavaScript can attach handlers only to the event names declared here.
      Events(
        "onRowFocus",
        "onRowPress",
        "onNavigateLeft",
        "onNavigateRight",
        "onNeedMore"
      )

      // The rows arrive as one JSON string, and setRowsJson parses it.
      Prop("rowsJson") { view: MichaudChannelListView, jsonStr: String ->
        view.setRowsJson(jsonStr)
      }
      Prop("hasMore") { view: MichaudChannelListView, value: Boolean ->
        view.setHasMore(value)
      }
      Prop("listFocusable") { view: MichaudChannelListView, value: Boolean ->
        view.setListFocusable(value)
      }
      Prop("allowNavigateRight") { view: MichaudChannelListView, value: Boolean ->
        view.setAllowNavigateRight(value)
      }
      Prop("focusChannelId") { view: MichaudChannelListView, channelId: String ->
        view.setFocusChannelId(channelId)
      }
      // A new nonce value reaches the view even when focusChannelId stays the same.
      Prop("focusRequestNonce") { view: MichaudChannelListView, nonce: Int ->
        view.setFocusRequestNonce(nonce)
      }
      Prop("focusTarget") { view: MichaudChannelListView, target: String ->
        view.setFocusTarget(target)
      }
    }
  }
}
