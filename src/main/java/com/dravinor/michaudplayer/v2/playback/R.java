package com.dravinor.michaudplayer.v2.playback;

public final class R {
    private R() {
    }
}
