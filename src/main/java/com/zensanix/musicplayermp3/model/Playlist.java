package com.zensanix.musicplayermp3.model;

/**
 * One playlist of the media store with the number of songs it holds.
 */
public class Playlist {

    private long id;
    private String name;
    private int songCount;

    public Playlist(long id, String name, int songCount) {
        this.id = id;
        this.name = name;
        this.songCount = songCount;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSongCount() {
        return songCount;
    }
}
