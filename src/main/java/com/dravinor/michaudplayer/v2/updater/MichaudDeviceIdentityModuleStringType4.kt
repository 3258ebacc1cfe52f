package com.dravinor.michaudplayer.v2.updater

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the KType of a non-null String each time it is invoked.
 */
object MichaudDeviceIdentityModuleStringType4 : Function0<KType> {
  override fun invoke() = typeOf<String>()
}
