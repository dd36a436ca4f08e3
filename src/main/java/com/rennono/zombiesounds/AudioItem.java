package com.rennono.zombiesounds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a sound in the app's assets, a file on the web or a live stream.
 */
public class AudioItem implements Parcelable
{
    /** The kind of track, named by the words of the track-types array. */
    public enum Type
    {
        ASSET("asset"),
        REMOTE("remote"),
        LIVE_STREAM("stream");

        /**
         * Matched case-insensitively by fromWord.
         */
        final String word;

        Type(String word)
        {
            this.word = word;
        }

        boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        /** The type a word stands for; an unknown word is an asset. */
        static Type fromWord(String word)
        {
            for (Type type : values())
            {
                if (type.word.equalsIgnoreCase(word))
                    return type;
            }
            // A null word also ends here.
            return ASSET;
        }
    }

    /**
     * One instance is shared by every caller of empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty()
    {
        return EMPTY;
    }

    boolean isAsset()
    {
        return type == Type.ASSET;
    }

    /** Only files on the web can be downloaded into the cache. */
    boolean isCacheable()
    {
        return type == Type.REMOTE;
    }

    /** A shared track names its address, unless it is one of the app's own sounds. */
    boolean includeUriInShare()
    {
        return !isAsset();
    }

    /** The path of an asset sound in the assets, inside the playlist folder when there is one. */
    String getAssetPath(String folder)
    {
        // E.g. folder "sounds" and uri "roar.mp3" give "sounds/roar.mp3". A null or empty folder
        // leaves the uri as it is.
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    /** The last part of a path or address. */
    static String getFileName(String uri)
    {
        int slash = uri.lastIndexOf('/');
        return slash >= 0 ? uri.substring(slash + 1) : uri;
    }

    static boolean isSame(AudioItem a, AudioItem b)
    {
        return ObjectUtils.equal(a, b);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return type == other.type && ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode()
    {
        // Hashes only the uri. Equal items share a uri, so this agrees with equals.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order must match the read order in CREATOR; the type travels as its enum name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Arguments are evaluated left to right, so uri, title, description and type are read
            // in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
