/*
 * Describes a playlist track as public fields plus a Source, which decides how the track is opened
 * and whether it can be cached or is live. Items pass between components as Parcelables. Their
 * equality and hash cover every field including source, so items whose fields are all equal can
 * stand in for each other in sets and comparisons.
 */
package com.meldelia.szitti;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: where it is played from (its source and uri) and what is shown about
 * it. Two items are equal when all their values are.
 */
public class AudioItem implements Parcelable {

    /** Where a track is played from; the lower-case names are the track types of the arrays. */
    public enum Source {
        ASSET, FILE, URL, STREAM;

        /** A live stream has no end and is never cached. */
        public boolean isLive() {
            return this == STREAM;
        }

        /** The source for a track type ("asset", "file", "url", "stream"); ASSET for any other. */
        public static Source fromType(String type) {
            // A null or unknown type falls through to ASSET, so a mistyped type is looked up in
            // the assets.
            if ("file".equals(type)) {
                return FILE;
            } else if ("url".equals(type)) {
                return URL;
            } else if ("stream".equals(type)) {
                return STREAM;
            }
            return ASSET;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    /**
     * Defaults to ASSET, so an item built with the empty constructor always has a source.
     */
    public Source source = Source.ASSET;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = (source != null) ? source : Source.ASSET;
    }

    /** The uri is a file name inside the playlist folder of the assets. */
    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** The uri is an http(s) URL. */
    public boolean isRemote() {
        return source == Source.URL || source == Source.STREAM;
    }

    /** A remote file, which can be downloaded into the cache. */
    public boolean isCacheable() {
        // Only URL counts, not STREAM: a stream is remote but has no end to download.
        return source == Source.URL;
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        return EqualityUtils.areEqual(a, b);
    }

    /** The uri trimmed and without a trailing '/', so two spellings of one URL compare equal. */
    public static String normalizeUri(String s) {
        if (s == null) {
            return "";
        }
        String uri = s.trim();
        while (uri.endsWith("/")) {
            uri = uri.substring(0, uri.length() - 1);
        }
        return uri;
    }

    /** An item with no track, for "nothing is playing". */
    public static AudioItem empty() {
        // Uses empty strings rather than nulls, so callers can read the title and uri without null
        // checks.
        return new AudioItem("", "", "", Source.ASSET);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // The enum constants are compared with ==, and the string fields use Objects.equals so
        // that a null matches a null.
        return source == other.source
            && Objects.equals(uri, other.uri)
            && Objects.equals(title, other.title)
            && Objects.equals(description, other.description)
            && Objects.equals(artist, other.artist)
            && Objects.equals(album, other.album)
            && Objects.equals(year, other.year);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal items always give equal hashes.
        return Objects.hash(source, uri, title, description, artist, album, year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel, field for field.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        // The source travels by its name and is rebuilt with valueOf on the reading side.
        dest.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
