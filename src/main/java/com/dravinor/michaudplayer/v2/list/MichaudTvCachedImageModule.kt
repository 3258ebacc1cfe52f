/*
 * Registers the Expo module "MichaudTvCachedImage", whose native view is MichaudCachedImageView.
 * Each of the five props forwards its value to one matching setter on that view.
 */
package com.dravinor.michaudplayer.v2.list

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class MichaudTvCachedImageModule : Module() {
  override fun definition() =
      ModuleDefinition {
        Name("MichaudTvCachedImage")

        View(MichaudCachedImageView::class) {
          UseCSSProps()
          // Values are forwarded as received, because the view's setters do the clamping and skip
          // values equal to the stored ones, so a repeated uri does not reload the image.
          Prop("uri") { view: MichaudCachedImageView, value: String ->
            view.setUri(value)
          }
          Prop("targetWidthDp") { view: MichaudCachedImageView, value: Int ->
            view.setTargetWidthDp(value)
          }
          Prop("targetHeightDp") { view: MichaudCachedImageView, value: Int ->
            view.setTargetHeightDp(value)
          }
          Prop("resizeMode") { view: MichaudCachedImageView, value: String ->
            view.setResizeMode(value)
          }
          Prop("imageOpacity") { view: MichaudCachedImageView, value: Float ->
            view.setImageOpacity(value)
          }
        }
      }
}
