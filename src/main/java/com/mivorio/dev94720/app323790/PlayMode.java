package com.mivorio.dev94720.app323790;

/** How a remote episode is played by default; stored by name under DEFAULT_PLAY_MODE. */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
