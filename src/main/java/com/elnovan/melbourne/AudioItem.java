/*
 * Describes one track and how it is fetched. A uri containing :// is remote, a FILE item with any
 * other uri is an asset, and only remote FILE items can be downloaded. Two items count as the same
 * track when their uris are equal. The Parcelable methods write and read all seven fields in one
 * fixed order, sending the type by its enum name.
 */
package com.elnovan.melbourne;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its uri is a URL, or a path inside the playlist's asset folder.
 */
public class AudioItem implements Parcelable {

    private static final AudioItem EMPTY = new AudioItem(null, null, null, PlaylistType.FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public PlaylistType type;

    AudioItem(String uri, String title, String description, PlaylistType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared "no item", matching no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Whether the uri is a URL (and not a path inside the assets). */
    public boolean isRemote() {
        return (uri != null) && uri.contains("://");
    }

    public boolean isAsset() {
        return (type == PlaylistType.FILE) && (uri != null) && !isRemote();
    }

    public boolean isDownloadable() {
        return (type == PlaylistType.FILE) && isRemote();
    }

    /** Whether both are the same track; true also when both are null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a == b) || ((a != null) && a.matches(b));
    }

    public boolean matches(AudioItem other) {
        // An item with a null uri never matches, not even itself; areSame covers that case through
        // its identity check.
        return (other != null) && (uri != null) && uri.equals(other.uri);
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
        out.writeString(year);
        // type must not be null here, and on reading, valueOf needs a name this enum still has.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = PlaylistType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
