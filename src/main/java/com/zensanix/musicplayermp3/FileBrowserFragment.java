/*
 * Shows the folder at the static currentPath as a list of folders and .mp3 files that match an mp3
 * indexed by the media store. Callers move down with openFolder and up with goToParent. Each load
 * re-queries the store into mp3Paths, lists the directory through mp3Filter, and keeps matching
 * entries as FileItem objects with per-folder song counts. It then sorts them, folders first and
 * by name, and installs a fresh FileAdapter. currentPath is static, so it outlives any one
 * fragment instance, and FileAdapter reads it to resolve tapped rows.
 */
package com.zensanix.musicplayermp3;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensanix.musicplayermp3.model.FileItem;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileBrowserFragment extends Fragment {
    /**
     * Shared by every instance and by FileAdapter; null until the first onCreateView sets it to
     * the external storage root.
     */
    public static String currentPath;
    public FileAdapter adapter;
    /**
     * Admits every directory and names ending in lowercase ".mp3". endsWith is case sensitive, so
     * "SONG.MP3" is dropped before the media-store match is tried.
     */
    FileFilter mp3Filter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return pathname.isDirectory() || pathname.getName().endsWith(".mp3");
        }
    };
    private ArrayList<FileItem> files;
    /**
     * Data paths of indexed mp3s, rebuilt on each load; used both to filter listed entries and to
     * count songs per folder.
     */
    private ArrayList<String> mp3Paths;
    private RecyclerView recyclerView;
    private TextView pathView;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View v = layoutInflater.inflate(R.layout.file_view, viewGroup, false);
        pathView = v.findViewById(R.id.headerPath);
        recyclerView = v.findViewById(R.id.file_recycler_view);

        if (currentPath == null) {
            currentPath = Environment.getExternalStorageDirectory().getPath();
        }
        // Runs after pathView and recyclerView are assigned, because loadDirectory writes to both.
        loadDirectory(currentPath, null);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        recyclerView.setLayoutManager(layoutManager);
        return v;
    }

    /**
     * Rebuilds files and mp3Paths from scratch, so nothing from the previously shown folder
     * carries over.
     */
    private void loadDirectory(String path, Parcelable state) {
        pathView.setText(path);
        files = new ArrayList<>();
        mp3Paths = new ArrayList<>();

        loadMp3Paths();

        File currentDirFile = new File(path);

        ArrayList<File> fileList = new ArrayList<>();
        // listFiles returns null when path is not a readable directory, and the list then stays
        // empty.
        File[] filesFound = currentDirFile.listFiles(mp3Filter);

        // Keep only entries that contain or are an mp3 known to the media store
        if (filesFound != null) {
            for (int i=0; i<filesFound.length; i++) {
                for (int j=0; j<mp3Paths.size(); j++) {
                    // Substring test: a folder matches when its path occurs inside any indexed mp3
                    // path, so folders whose mp3s sit only in deeper subfolders still appear. Both
                    // end in the separator, so "/m/Rock" does not match "/m/Rockabilly/a.mp3".
                    if ((mp3Paths.get(j) + File.separator).contains(filesFound[i].getAbsolutePath() + File.separator)) {
                        // One folder can match many mp3 paths, so this check keeps a single entry
                        // per folder.
                        if (!fileList.contains(filesFound[i])) {
                            fileList.add(filesFound[i]);
                        }
                    }
                }
            }
        }

        if (fileList != null) {

            for (int i=0; i<fileList.size(); i++) {
                File file = fileList.get(i);

                // Hidden or unreadable entries are skipped even when they contain indexed mp3s.
                if (!file.isHidden()) {
                    if (file.canRead()) {
                        if (file.isDirectory()) {

                            FileItem item = new FileItem();
                            // On API 17 and above, the listed spellings of the primary storage
                            // root are rewritten to Environment's path; every other path is stored
                            // as found.
                            String modifiedPath = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                                    ? resolveStoragePath(file.getAbsolutePath())
                                    : file.getAbsolutePath();

                            item.setPath(modifiedPath);
                            item.setName(file.getName());

                            File subdir[] = file.listFiles();
                            int count = 0;
                            for (int j=0; j<mp3Paths.size(); j++) {
                                // Counts indexed mp3s anywhere under this folder, deeper
                                // subfolders included. With "/m/Rock/a.mp3" and
                                // "/m/Rock/Live/b.mp3" indexed, "/m/Rock" gets 2. The trailing
                                // separator keeps "/m/Rockabilly/c.mp3" out of that count.
                                if (mp3Paths.get(j).contains(file.getAbsolutePath() + File.separator)) {
                                    count += 1;
                                }
                            }
                            // When listFiles() returns null, the item is still added, but without
                            // setDirectory(true) or a count, so it carries whatever FileItem holds
                            // by default.
                            if (subdir != null) {
                                item.setDirectory(true);
                                if (count == 1) {
                                    item.setCount(count + "");
                                } else {
                                    item.setCount(count + "");
                                }

                            }
                            files.add(item);
                        } else {
                            FileItem item = new FileItem();
                            // A file whose canonical path cannot be resolved is left out of the
                            // list entirely.
                            try {
                                item.setPath(file.getCanonicalPath());
                            } catch (IOException e) {
                                continue;
                            }

                            item.setName(file.getName());
                            String filePath;
                            try {
                                filePath = file.getCanonicalPath();
                            } catch (IOException e) {
                                filePath = "";
                                e.printStackTrace();
                            }
                            // Every branch of this chain sets isDirectory false and an empty
                            // count, so a file's FileItem ends up the same whatever its extension.
                            if (getExtension(filePath).equalsIgnoreCase("mp3") ||
                                    getExtension(filePath).equalsIgnoreCase("3gp") ||
                                    getExtension(filePath).equalsIgnoreCase("mp4") ||
                                    getExtension(filePath).equalsIgnoreCase("m4a") ||
                                    getExtension(filePath).equalsIgnoreCase("aac") ||
                                    getExtension(filePath).equalsIgnoreCase("ts") ||
                                    getExtension(filePath).equalsIgnoreCase("flac") ||
                                    getExtension(filePath).equalsIgnoreCase("mid") ||
                                    getExtension(filePath).equalsIgnoreCase("xmf") ||
                                    getExtension(filePath).equalsIgnoreCase("mxmf") ||
                                    getExtension(filePath).equalsIgnoreCase("midi") ||
                                    getExtension(filePath).equalsIgnoreCase("rtttl") ||
                                    getExtension(filePath).equalsIgnoreCase("rtx") ||
                                    getExtension(filePath).equalsIgnoreCase("ota") ||
                                    getExtension(filePath).equalsIgnoreCase("imy") ||
                                    getExtension(filePath).equalsIgnoreCase("ogg") ||
                                    getExtension(filePath).equalsIgnoreCase("mkv") ||
                                    getExtension(filePath).equalsIgnoreCase("wav")) {
                                item.setDirectory(false);
                                item.setCount("");
                            } else if (getExtension(filePath).equalsIgnoreCase("jpg") ||
                                    getExtension(filePath).equalsIgnoreCase("gif") ||
                                    getExtension(filePath).equalsIgnoreCase("png") ||
                                    getExtension(filePath).equalsIgnoreCase("bmp") ||
                                    getExtension(filePath).equalsIgnoreCase("webp")) {
                                item.setDirectory(false);
                                item.setCount("");
                            } else if (getExtension(filePath).equalsIgnoreCase("3gp") ||
                                    getExtension(filePath).equalsIgnoreCase("mp4") ||
                                    getExtension(filePath).equalsIgnoreCase("3gp") ||
                                    getExtension(filePath).equalsIgnoreCase("ts") ||
                                    getExtension(filePath).equalsIgnoreCase("webm") ||
                                    getExtension(filePath).equalsIgnoreCase("mkv")) {
                                item.setDirectory(false);
                                item.setCount("");
                            } else {
                                item.setDirectory(false);
                                item.setCount("");
                            }
                            files.add(item);
                        }
                    }
                }
            }
        }
        // The first pass orders by name. String.compareTo is case sensitive, so "Zed" sorts before
        // "abc".
        Collections.sort(files, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByName((FileItem) o1, (FileItem) o2);
            }

            public int compareByName(FileItem f1, FileItem f2) {
                return (f1.getName()).compareTo(f2.getName());
            }

        });
        // Folders first; the sort is stable, so names stay ordered within each group
        Collections.sort(files, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByType((FileItem) o1, (FileItem) o2);
            }

            public int compareByType(FileItem f1, FileItem f2) {
                if (f1.isDirectory() == f2.isDirectory()) {
                    return 0;
                }
                if (f1.isDirectory() && !f2.isDirectory()) {
                    return -1;
                }
                return 1;
            }

        });
        // A new adapter per load; FileAdapter casts the object getActivity() returns to its listener, so
        // that object must implement OnFileActionListener.
        adapter = new FileAdapter(getActivity(), files);
        // Replacing the adapter drops the previous folder's rows and scroll position.
        recyclerView.setAdapter(adapter);
    }

    /**
     * Returns true without loading anything when already at "/", and false after moving up one
     * level. The parent is resolved with getCanonicalPath, so a symbolic link leads to the real
     * parent. If resolution throws, the trace is printed, currentPath becomes "" and that path is
     * loaded.
     */
    public boolean goToParent() {
        boolean toRoot = false;
        if (currentPath.equals("/")) {
            return true;
        } else {
            File currentFile = new File(currentPath);
            String parentPath = "";
            try {
                parentPath = currentFile.getParentFile().getCanonicalPath();
            } catch (Exception e) {
                e.printStackTrace();
            }
            currentPath = parentPath;
            loadDirectory(parentPath, null);
        }

        return toRoot;
    }

    public void openFolder(int pos) {
        // pos indexes the list as last loaded, the same list FileAdapter shows. A folder's stored
        // path may be the resolveStoragePath rewrite; entries that are not folders are ignored.
        String filePath = this.files.get(pos).getPath();

        if (this.files.get(pos).isDirectory()) {
            currentPath = filePath;
            loadDirectory(filePath, null);
        }
    }

    /**
     * Queries the media store's external Files table for rows whose media type is 2, which
     * MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO names, ordered by title. It keeps only DATA
     * paths ending in ".mp3". getActivity() must be non-null, so this runs only while the fragment
     * is attached.
     */
    public void loadMp3Paths() {
        ContentResolver resolver = getActivity().getContentResolver();
        Uri uri = MediaStore.Files.getContentUri("external");
        String selection = "media_type=2";
        String sortType = "title";

        final Cursor cursor = resolver.query(uri, null, selection, null, sortType);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    if (path != null && path.endsWith(".mp3")) {
                        // Skips duplicate paths; each skip costs a scan of the list built so far.
                        if (!mp3Paths.contains(path)) {
                            mp3Paths.add(path);
                        }
                    }
                }
            }
            cursor.close();
        }
    }

    public String getExtension(String filename) {
        // Returns the text after the last dot. "a.tar.gz" gives "gz"; a name with no dot, such as
        // "README", comes back whole. split drops trailing empty parts, so "a." gives "a". A dot
        // in a folder name counts too: "/x.y/file" gives "y/file".
        String[] nameParts = filename.split("\\.");
        String ext = nameParts[nameParts.length - 1];

        return ext;
    }

    /**
     * Maps ten literal spellings of the primary storage root, each with and without a trailing
     * slash, to Environment.getExternalStorageDirectory(). Any other path, including folders
     * inside those roots, is returned as given.
     */
    @SuppressLint("SdCardPath")
    private String resolveStoragePath(String absolutePath) {
        String modifiedPath = absolutePath;

        if (absolutePath.equals("/storage/emulated/0")
                || absolutePath.equals("/storage/emulated/0/")
                || absolutePath.equals("/storage/emulated/legacy")
                || absolutePath.equals("/storage/emulated/legacy/")
                || absolutePath.equals("/storage/sdcard0")
                || absolutePath.equals("/storage/sdcard0/")
                || absolutePath.equals("/sdcard")
                || absolutePath.equals("/sdcard/")
                || absolutePath.equals("/mnt/sdcard")
                || absolutePath.equals("/mnt/sdcard/")) {
            modifiedPath = Environment.getExternalStorageDirectory().toString();
        }

        return modifiedPath;
    }
}
