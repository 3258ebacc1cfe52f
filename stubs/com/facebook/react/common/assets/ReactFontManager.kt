// Stand-in for React Native's ReactFontManager: loads a font resource for real and keeps the
// typeface by family name, as the text views of the JS runtime would look it up.
package com.facebook.react.common.assets

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat

class ReactFontManager private constructor() {
  private val customTypefaces = HashMap<String, Typeface>()

  fun addCustomFont(context: Context, fontFamily: String, fontId: Int) {
    val typeface = ResourcesCompat.getFont(context, fontId) ?: return
    customTypefaces[fontFamily] = typeface
  }

  fun getTypeface(fontFamily: String): Typeface? = customTypefaces[fontFamily]

  companion object {
    private val instance = ReactFontManager()

    @JvmStatic fun getInstance(): ReactFontManager = instance
  }
}
