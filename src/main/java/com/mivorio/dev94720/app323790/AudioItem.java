package com.mivorio.dev94720.app323790;

import android.os.Parcel;
import android.os.Parcelable;

/** One episode or stream of a {@link Playlist}. */
public class AudioItem implements Parcelable {

    /** How the item is played: a DOWNLOAD item is a file, a STREAM item is a live stream. */
    public enum Kind {
        DOWNLOAD,
        STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "");

    /** https URL, file path, content URI, or a file name in the playlist's asset folder. */
    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String date;
    /** Duration in seconds, 0 when unknown. */
    public int duration;
    public Kind kind = Kind.DOWNLOAD;

    public AudioItem(String uri, String title) {
        this.uri = uri;
        this.title = title;
    }

    /** The shared item that stands for "no item". */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both items name the same media. */
    public static boolean same(AudioItem a, AudioItem b) {
        return (a != null) && (b != null) && ObjectUtils.equal(a.uri, b.uri);
    }

    public boolean isRemote() {
        return startsWith("http://") || startsWith("https://");
    }

    public boolean isLocalFile() {
        return startsWith("file:") || startsWith("/");
    }

    public boolean isContentFile() {
        return startsWith("content:");
    }

    /** An item without a scheme is a file in the playlist's asset folder. */
    public boolean isAsset() {
        return (uri != null) && (uri.length() > 0) && !uri.contains(":") && !uri.startsWith("/");
    }

    private boolean startsWith(String prefix) {
        return (uri != null) && uri.toLowerCase(java.util.Locale.US).startsWith(prefix);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return ObjectUtils.equal(uri, item.uri) && ObjectUtils.equal(title, item.title)
                && ObjectUtils.equal(description, item.description) && ObjectUtils.equal(album, item.album)
                && ObjectUtils.equal(artist, item.artist) && ObjectUtils.equal(date, item.date)
                && (duration == item.duration) && (kind == item.kind);
    }

    @Override
    public int hashCode() {
        return (uri != null) ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(kind.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString());
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            item.kind = Kind.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
