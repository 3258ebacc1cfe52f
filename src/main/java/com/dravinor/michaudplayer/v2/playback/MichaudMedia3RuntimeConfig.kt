package com.dravinor.michaudplayer.v2.playback

internal object MichaudMedia3RuntimeConfig {
    /**
     * Volatile so a value written on one thread is seen by others.
     */
    @JvmStatic
    @Volatile
    var preferSoftwareVideo: Boolean = false

    // Mirrors media3 DefaultRenderersFactory.EXTENSION_RENDERER_MODE_* values.
    @JvmStatic
    @Volatile
    var extensionRendererMode: Int = 1  // EXTENSION_RENDERER_MODE_ON

    // Set from JS with extensionRendererMode; true prefers the FFmpeg audio decoders.
    @JvmStatic
    @Volatile
    var preferFfmpegAudioDecoders: Boolean = false
}
