package com.dravinor.michaudplayer.v2.updater

import expo.modules.kotlin.modules.ModuleDefinitionBuilder

/**
 * Reports whether the keystore secret key can be obtained or created; any failure yields false.
 */
class MichaudDeviceIdentityModuleFunctionWithoutArgs3(private val moduleDefinition: ModuleDefinitionBuilder, private val module: MichaudDeviceIdentityModule) : Function1<Array<Any?>, Any?> {
  /**
   * The shared lock stops key creation overlapping other calls holding it.
   */
  override fun invoke(it: Array<Any?>): Any? = synchronized(MichaudDeviceIdentityModule.lock) {
    try {
      // The key is discarded; only whether getting it throws matters.
      module.getOrCreateKeystoreSecretKey()
      true
    } catch (exception: Throwable) {
      false
    }
  }
}
