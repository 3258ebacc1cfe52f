package com.dravinor.michaudplayer.v2.list

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

/**
 * Expo module that exposes [MichaudHomeShelvesView] as the native view `MichaudTvHomeShelves`.
 */
class MichaudTvHomeShelvesModule : Module() {
  override fun definition() = ModuleDefinition {
    // JavaScript looks the view up by this exact name, so renaming it breaks the binding.
    Name("MichaudTvHomeShelves")

    // Each Prop name must match the JavaScript prop key.
    View(MichaudHomeShelvesView::class) {
      UseCSSProps()

      // These names must match the events the view dispatches and the handler props used in
      // JavaScript.
      Events(
        "onCardFocus",
        "onCardPress",
        "onNavigateLeft",
        "onNeedMoreShelf"
      )

      // Shelf data, passed as a JSON string.
      Prop("shelvesJson") { view: MichaudHomeShelvesView, jsonStr: String ->
        view.setShelvesJson(jsonStr)
      }

      Prop("listFocusable") { view: MichaudHomeShelvesView, focusable: Boolean ->
        view.setListFocusable(focusable)
      }

      Prop("allowNavigateUpAtTop") { view: MichaudHomeShelvesView, allowed: Boolean ->
        view.setAllowNavigateUpAtTop(allowed)
      }

      // A changed value asks the view to request focus.
      Prop("focusRequestNonce") { view: MichaudHomeShelvesView, nonce: Int ->
        view.setFocusRequestNonce(nonce)
      }
    }
  }
}
