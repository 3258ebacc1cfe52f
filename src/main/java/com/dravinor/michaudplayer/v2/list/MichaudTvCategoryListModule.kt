package com.dravinor.michaudplayer.v2.list

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class MichaudTvCategoryListModule : Module() {
  override fun definition() = ModuleDefinition {
    // JavaScript resolves this module by this exact name.
    Name("MichaudTvCategoryList")

    View(MichaudCategoryListView::class) {
      UseCSSProps()

      // These strings are the callback prop names seen by JavaScript; renaming one silently drops
      // any listener bound to the old name.
      Events(
        "onCategoryFocus",
        "onCategorySelect",
        "onNavigateRight",
        "onNavigateLeft",
      )

      // The list arrives as a raw JSON string; this module does no parsing or validation.
      Prop("itemsJson") { view: MichaudCategoryListView, jsonStr: String ->
        view.itemsJson = jsonStr
      }

      Prop("selectedName") { view: MichaudCategoryListView, name: String ->
        view.selectedName = name
      }

      Prop("listFocusable") { view: MichaudCategoryListView, focusable: Boolean ->
        view.listFocusable = focusable
      }

      Prop("allowNavigateUpAtTop") { view: MichaudCategoryListView, allow: Boolean ->
        view.allowNavigateUpAtTop = allow
      }

      Prop("focusRequestNonce") { view: MichaudCategoryListView, nonce: Int ->
        view.focusRequestNonce = nonce
      }

      Prop("focusTarget") { view: MichaudCategoryListView, target: String ->
        view.focusTarget = target
      }
    }
  }
}
