// Stand-in for Expo's UseCSSProps decorator: CSS props (background, border, ...) are the JS
// runtime's, so there are none to add here.
package expo.modules.kotlin.views.decorators

import android.view.View
import expo.modules.kotlin.modules.ViewDefinitionBuilder

fun <T : View> ViewDefinitionBuilder<T>.UseCSSProps() {}
