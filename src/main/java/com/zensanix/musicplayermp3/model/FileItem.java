package com.zensanix.musicplayermp3.model;

/**
 * One entry of the file browser. The count is the text shown beside a folder.
 */
public class FileItem {

    private String path;
    private String name;
    private boolean directory;
    private String count;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }
}
