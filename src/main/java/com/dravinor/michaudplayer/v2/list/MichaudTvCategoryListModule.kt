/*
 * Exposes a native view to JavaScript under the name MichaudTvCategoryList, with each prop passed
 * straight to a setter on MichaudCategoryListView. The view can send four named events back.
 */
package com.dravinor.michaudplayer.v2.list

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class MichaudTvCategoryListModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("MichaudTvCategoryList")

    View(MichaudCategoryListView::class) {
      UseCSSProps()

      // The view can only dispatch events under the names declared here.
      Events(
        "onCategoryFocus",
        "onCategorySelect",
        "onNavigateRight",
        "onNavigateLeft",
      )

      Prop("itemsJson") { view: MichaudCategoryListView, jsonStr: String ->
        view.setItemsJson(jsonStr)
      }

      Prop("selectedName") { view: MichaudCategoryListView, name: String ->
        view.setSelectedName(name)
      }

      Prop("listFocusable") { view: MichaudCategoryListView, focusable: Boolean ->
        view.setListFocusable(focusable)
      }

      Prop("allowNavigateUpAtTop") { view: MichaudCategoryListView, allow: Boolean ->
        view.setAllowNavigateUpAtTop(allow)
      }

      // Props reach their setter only when the value changes, so sending a new number each time
      // re-triggers setFocusRequestNonce.
      Prop("focusRequestNonce") { view: MichaudCategoryListView, nonce: Int ->
        view.setFocusRequestNonce(nonce)
      }

      Prop("focusTarget") { view: MichaudCategoryListView, target: String ->
        view.setFocusTarget(target)
      }
    }
  }
}
