/*
 * A process-wide cache of the Onest typefaces, loaded from app assets on the first request and
 * shared after that. Each getter runs the one-time load, then returns the cached face.
 */
package com.dravinor.michaudplayer.v2.list

import android.content.Context
import android.graphics.Typeface

internal object TvFonts {
    @Volatile
    private var initialized = false
    @Volatile
    private var regularTf: Typeface = Typeface.DEFAULT
    @Volatile
    private var mediumTf: Typeface = Typeface.DEFAULT
    @Volatile
    private var semiBoldTf: Typeface = Typeface.DEFAULT_BOLD
    @Volatile
    private var boldTf: Typeface = Typeface.DEFAULT_BOLD

    private fun ensure(context: Context) {
        // Double-checked lazy load, where the volatile flag lets later calls skip the lock.
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            // Uses the application context's assets, so the cache never holds an Activity.
            val assets = context.applicationContext.assets
            regularTf = runCatching { Typeface.createFromAsset(assets, "fonts/Onest-Regular.ttf") }
                .getOrDefault(Typeface.DEFAULT)
            // Medium falls back to whatever regular resolved to, and a missing file yields the
            // fallback instead of throwing.
            mediumTf = runCatching { Typeface.createFromAsset(assets, "fonts/Onest-Medium.ttf") }
                .getOrDefault(regularTf)
            semiBoldTf = runCatching { Typeface.createFromAsset(assets, "fonts/Onest-SemiBold.ttf") }
                .getOrDefault(Typeface.DEFAULT_BOLD)
            boldTf = runCatching { Typeface.createFromAsset(assets, "fonts/Onest-Bold.ttf") }
                .getOrDefault(Typeface.DEFAULT_BOLD)
            // The flag is set only after every face is assigned, and failed loads are never
            // retried.
            initialized = true
        }
    }

    fun regular(context: Context): Typeface {
        ensure(context)
        return regularTf
    }

    fun medium(context: Context): Typeface {
        ensure(context)
        return mediumTf
    }

    fun semiBold(context: Context): Typeface {
        ensure(context)
        return semiBoldTf
    }

    fun bold(context: Context): Typeface {
        ensure(context)
        return boldTf
    }
}
