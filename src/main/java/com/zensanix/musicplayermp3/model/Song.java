package com.zensanix.musicplayermp3.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One audio row of the media store. The fields are plain values, so Gson can store and restore
 * the play queue. Two songs are equal when their media ids are equal; the favorite flag and the
 * editable tags play no part in it.
 */
public class Song implements Parcelable {

    private long id;
    private String title;
    private String artist;
    private String album;
    private long albumId;
    private String path;
    private long duration;
    private boolean favorite;

    public Song() {
    }

    public Song(long id, String title, String artist, String album, long albumId, String path, long duration) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.albumId = albumId;
        this.path = path;
        this.duration = duration;
    }

    protected Song(Parcel in) {
        id = in.readLong();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        albumId = in.readLong();
        path = in.readString();
        duration = in.readLong();
        favorite = in.readByte() != 0;
    }

    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public long getAlbumId() {
        return albumId;
    }

    /**
     * The media store's DATA path; may be null.
     */
    public String getPath() {
        return path;
    }

    /**
     * Duration in ms.
     */
    public long getDuration() {
        return duration;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Song)) {
            return false;
        }
        return id == ((Song) o).id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeLong(albumId);
        dest.writeString(path);
        dest.writeLong(duration);
        dest.writeByte((byte) (favorite ? 1 : 0));
    }
}
