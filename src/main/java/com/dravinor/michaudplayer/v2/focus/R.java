package com.dravinor.michaudplayer.v2.focus;

public final class R {
    private R() {
    }
}
