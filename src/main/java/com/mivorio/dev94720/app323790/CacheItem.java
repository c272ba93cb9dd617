package com.mivorio.dev94720.app323790;

import android.content.Context;

/**
 * What the cache keeps per URL.
 */
public class CacheItem {
    public enum Status {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int textId;

        Status(int textId) {
            this.textId = textId;
        }

        public String getDisplayText(Context context) {
            return context.getString(textId);
        }
    }

    public Status status = Status.NONE;
    /** File name inside the cache directory. */
    public String fileName = "";
    public String tempPath = "";
    /** Playback position in ms; -1 when none is stored. */
    public int progress = -1;
    /** Protected items are never evicted. */
    public boolean protect;
    /** The downloaded file was found on external storage. */
    public boolean external;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
