package com.dravinor.michaudplayer.v2.list

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class MichaudTvChannelListModule : Module() {
  override fun definition() = ModuleDefinition {
    // JavaScript must look up this exact name to load the module.
    Name("MichaudTvChannelList")

    View(MichaudChannelListView::class) {
      UseCSSProps()

      // JavaScript handlers only receive events whose names are declared here.
      Events(
        "onRowFocus",
        "onRowPress",
        "onNavigateLeft",
        "onNavigateRight",
        "onNeedMore"
      )

      Prop("rowsJson") { view: MichaudChannelListView, jsonStr: String ->
        view.rowsJson = jsonStr
      }
      Prop("hasMore") { view: MichaudChannelListView, value: Boolean ->
        view.hasMore = value
      }
      Prop("listFocusable") { view: MichaudChannelListView, value: Boolean ->
        view.listFocusable = value
      }
      Prop("allowNavigateRight") { view: MichaudChannelListView, value: Boolean ->
        view.allowNavigateRight = value
      }
      Prop("focusChannelId") { view: MichaudChannelListView, channelId: String ->
        view.focusChannelId = channelId
      }
      // React only resends props whose value changed, so repeating the same focusChannelId would
      // not call its setter again; a new nonce value still reaches the view on every change.
      Prop("focusRequestNonce") { view: MichaudChannelListView, nonce: Int ->
        view.focusRequestNonce = nonce
      }
      Prop("focusTarget") { view: MichaudChannelListView, target: String ->
        view.focusTarget = target
      }
    }
  }
}
