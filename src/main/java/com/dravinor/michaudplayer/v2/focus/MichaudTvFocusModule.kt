/*
 * Exposes an Expo native module named MichaudTvFocus that lets JS switch remote-key handling
 * flags, move Android view focus, and read or clear the image caches. The flags live as shared
 * static state on TvRemoteKeyBridge; this module only writes them. OnCreate installs an emitter
 * that forwards key actions to JS as onRemoteKey events, and OnDestroy resets every flag this
 * module sets and drops that emitter. The cache functions merge figures from PosterBitmapCache and
 * ChannelLogoCache into plain maps for JS.
 */
package com.dravinor.michaudplayer.v2.focus

import android.view.View
import com.dravinor.michaudplayer.v2.list.ChannelLogoCache
import com.dravinor.michaudplayer.v2.list.PosterBitmapCache
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class MichaudTvFocusModule : Module() {
    /**
     * Held only in memory for this module instance, so getLastFocusCheckpoint returns null until
     * saveFocusCheckpoint has run.
     */
    private var lastFocusedKey: String? = null
    override fun definition() =
        ModuleDefinition {
            Name("MichaudTvFocus")

            Events("onRemoteKey")

            OnCreate {
                TvRemoteKeyBridge.emitter = { action ->
                    sendEvent("onRemoteKey", mapOf("action" to action))
                }
            }

            // Restores each bridge flag to its default so a later module instance does not inherit
            // zap, scrub or rail modes, and clears the emitter so no events go to a destroyed
            // module.
            OnDestroy {
                TvRemoteKeyBridge.fullscreenZapEnabled = false
                TvRemoteKeyBridge.vodScrubEnabled = false
                TvRemoteKeyBridge.interceptLeftForCategories = false
                TvRemoteKeyBridge.navLeftAction = "none"
                TvRemoteKeyBridge.interceptRightToCloseRail = false
                TvRemoteKeyBridge.railFocused = false
                TvRemoteKeyBridge.railExpanded = false
                TvRemoteKeyBridge.emitter = null
            }

            // Remembers the last focused key so JS can read it back later.
            Function("saveFocusCheckpoint") { key: String ->
                lastFocusedKey = key
            }

            Function("getLastFocusCheckpoint") {
                lastFocusedKey
            }

            Function("setFullscreenZapMode") { enabled: Boolean ->
                TvRemoteKeyBridge.fullscreenZapEnabled = enabled
            }

            Function("setVodScrubMode") { enabled: Boolean ->
                TvRemoteKeyBridge.vodScrubEnabled = enabled
            }

            // Enabling forces the left action to restore_categories. Disabling clears the action
            // only while it is still restore_categories, so an action chosen through
            // setNavLeftAction is kept.
            Function("setInterceptLeftForCategories") { enabled: Boolean ->
                TvRemoteKeyBridge.interceptLeftForCategories = enabled
                if (enabled) {
                    TvRemoteKeyBridge.navLeftAction = "restore_categories"
                } else if (TvRemoteKeyBridge.navLeftAction == "restore_categories") {
                    TvRemoteKeyBridge.navLeftAction = "none"
                }
            }

            // For example, setNavLeftAction("none") also turns interceptLeftForCategories off.
            Function("setNavLeftAction") { action: String ->
                TvRemoteKeyBridge.navLeftAction = action
                // Keep the interceptLeftForCategories flag in sync with the action.
                TvRemoteKeyBridge.interceptLeftForCategories = action == "restore_categories"
            }

            Function("setInterceptRightToCloseRail") { enabled: Boolean ->
                TvRemoteKeyBridge.interceptRightToCloseRail = enabled
            }

            Function("setRailState") { railFocused: Boolean, railExpanded: Boolean ->
                TvRemoteKeyBridge.railFocused = railFocused
                TvRemoteKeyBridge.railExpanded = railExpanded
            }

            // Moves focus to the view with the given tag on the UI thread.
            Function("focusView") { viewTag: Int ->
                if (viewTag <= 0) return@Function
                val activity = appContext.currentActivity ?: return@Function

                activity.runOnUiThread {
                    val decorView = activity.window?.decorView ?: return@runOnUiThread
                    val target = decorView.findViewById<View>(viewTag) ?: return@runOnUiThread
                    if (!target.isAttachedToWindow) return@runOnUiThread
                    // The view is made focusable first, because requestFocus does nothing for a
                    // view that cannot take focus.
                    target.isFocusable = true
                    target.requestFocus()
                }
            }

            AsyncFunction("getImageCacheStats") { promise: Promise ->
                val ctx = appContext.reactContext ?: run {
                    // Without a React context, the promise resolves with zeros under the same
                    // keys, so JS always gets the same shape.
                    promise.resolve(mapOf("posterDiskBytes" to 0.0, "posterDiskFiles" to 0, "posterRamBytes" to 0.0, "logoRamBytes" to 0.0, "totalImageBytes" to 0.0))
                    return@AsyncFunction
                }
                val stats = PosterBitmapCache.getCacheStats(ctx)
                val diskBytes = stats["diskBytes"] ?: 0L
                val diskFiles = stats["diskFileCount"] ?: 0L
                val posterRamBytes = stats["ramBytes"] ?: 0L
                val logoRamBytes = ChannelLogoCache.getRamBytes()
                // The Long byte counts become Doubles for JS, and the file count becomes an Int.
                // For example, 4,000,000 disk bytes plus 1,000,000 poster RAM bytes plus 500,000
                // logo RAM bytes give a totalImageBytes of 5,500,000.
                promise.resolve(mapOf(
                    "posterDiskBytes" to diskBytes.toDouble(),
                    "posterDiskFiles" to diskFiles.toInt(),
                    "posterRamBytes" to posterRamBytes.toDouble(),
                    "logoRamBytes" to logoRamBytes.toDouble(),
                    "totalImageBytes" to (diskBytes + posterRamBytes + logoRamBytes).toDouble(),
                ))
            }

            AsyncFunction("clearImageCache") { promise: Promise ->
                val ctx = appContext.reactContext
                // The poster figure is whatever PosterBitmapCache.clearAll returns, or 0 when
                // there is no context.
                val diskBytes = ctx?.let { PosterBitmapCache.clearAll(it) } ?: 0L
                // The logo size is read before clearAll, so clearedBytes reports what was cached
                // rather than what remains.
                val logoRamBytes = ChannelLogoCache.getRamBytes()
                ChannelLogoCache.clearAll()
                promise.resolve(mapOf("clearedBytes" to (diskBytes + logoRamBytes).toDouble()))
            }
        }
}
