package com.zensanix.musicplayermp3.model;

/**
 * One row of the media store's artists.
 */
public class Artist {

    private long id;
    private String name;
    private int albumCount;
    private int songCount;

    public Artist(long id, String name, int albumCount, int songCount) {
        this.id = id;
        this.name = name;
        this.albumCount = albumCount;
        this.songCount = songCount;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getAlbumCount() {
        return albumCount;
    }

    public int getSongCount() {
        return songCount;
    }
}
