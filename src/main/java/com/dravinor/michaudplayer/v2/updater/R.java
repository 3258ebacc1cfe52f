package com.dravinor.michaudplayer.v2.updater;

public final class R {
    private R() {
    }
}
