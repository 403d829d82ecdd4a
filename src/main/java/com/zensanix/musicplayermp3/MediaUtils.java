package com.zensanix.musicplayermp3;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.Toast;

import com.zensanix.musicplayermp3.model.Album;
import com.zensanix.musicplayermp3.model.Artist;
import com.zensanix.musicplayermp3.model.Playlist;
import com.zensanix.musicplayermp3.model.Song;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers over the media store: songs, albums, artists and playlists, deleting and copying
 * song files, sharing, ringtone, and the formatting of times for the player.
 */
public class MediaUtils {

    private static final String[] ALBUM_COLUMNS = {
            MediaStore.Audio.Albums._ID,
            MediaStore.Audio.Albums.ALBUM,
            MediaStore.Audio.Albums.ARTIST
    };

    private static final String IS_MUSIC = MediaStore.Audio.Media.IS_MUSIC + "!=0";

    /**
     * ms as "m:ss", e.g. 185000 gives "3:05".
     */
    public static String formatDuration(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Position as a percent of the duration, the scale of the play screen's seek bar (max 100).
     */
    public static int getPercent(long current, long total) {
        if (total == 0) {
            return 0;
        }
        return (int) (current * 100 / total);
    }

    /**
     * Seek bar progress (0-100) back to a position in ms.
     */
    public static int progressToTime(int progress, int totalMs) {
        return (int) ((long) progress * totalMs / 100);
    }

    /**
     * Draws the drawable into a new bitmap of the given size; null for a null drawable.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Reads a Song from each row; idColumn is _ID, or AUDIO_ID for playlist members.
     */
    private static ArrayList<Song> querySongs(Context context, Uri uri, String idColumn, String selection,
                                              String[] selectionArgs, String sortOrder) {
        ArrayList<Song> songs = new ArrayList<>();
        String[] columns = {idColumn, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION};
        Cursor cursor = context.getContentResolver().query(uri, columns, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                songs.add(new Song(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getLong(4), cursor.getString(5), cursor.getLong(6)));
            }
            cursor.close();
        }
        return songs;
    }

    /**
     * Every music file, ordered by the given column expression (e.g. "title_key", "track").
     */
    public static ArrayList<Song> getSongs(Context context, String sortOrder) {
        return querySongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID,
                IS_MUSIC, null, sortOrder);
    }

    public static ArrayList<Song> getSongsByAlbum(Context context, long albumId) {
        return querySongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID,
                IS_MUSIC + " AND " + MediaStore.Audio.Media.ALBUM_ID + "=?",
                new String[]{String.valueOf(albumId)}, MediaStore.Audio.Media.TRACK);
    }

    public static ArrayList<Song> getArtistSongs(Context context, long artistId) {
        return querySongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID,
                IS_MUSIC + " AND " + MediaStore.Audio.Media.ARTIST_ID + "=?",
                new String[]{String.valueOf(artistId)}, MediaStore.Audio.Media.TITLE_KEY);
    }

    /**
     * Songs newest first by the date they were added to the media store.
     */
    public static ArrayList<Song> getRecentlyAddedSongs(Context context) {
        return querySongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID,
                IS_MUSIC, null, MediaStore.Audio.Media.DATE_ADDED + " DESC");
    }

    /**
     * The song whose DATA path equals the given one, or null.
     */
    public static Song getSongByPath(Context context, String path) {
        ArrayList<Song> songs = querySongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null);
        return songs.isEmpty() ? null : songs.get(0);
    }

    /**
     * Songs in the folder ordered by path, so by file name as the file browser shows them. Without
     * includeSubfolders only the files directly in the folder are returned.
     */
    public static ArrayList<Song> getSongsInFolder(Context context, String folder, boolean includeSubfolders) {
        ArrayList<Song> songs = querySongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA + " LIKE ?", new String[]{folder + "/%"},
                MediaStore.Audio.Media.DATA);
        ArrayList<Song> inFolder = new ArrayList<>();
        for (Song song : songs) {
            // LIKE also takes '_' as a wildcard, so the prefix is checked again here.
            if (song.getPath().startsWith(folder + "/")
                    && (includeSubfolders || song.getPath().indexOf('/', folder.length() + 1) == -1)) {
                inFolder.add(song);
            }
        }
        return inFolder;
    }

    /**
     * Index of the song with this path, or -1.
     */
    public static int indexOfPath(ArrayList<Song> songs, String path) {
        for (int i = 0; i < songs.size(); i++) {
            if (path.equals(songs.get(i).getPath())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Title, artist, album, duration, size, year and genre, in that order. Size, year and genre
     * stay empty when the media store has none.
     */
    public static String[] getSongDetails(Context context, Song song) {
        String[] details = {song.getTitle(), song.getArtist(), song.getAlbum(),
                formatDuration(song.getDuration()), "", "", ""};
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.YEAR},
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(song.getId())}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                details[4] = Formatter.formatFileSize(context, cursor.getLong(0));
                if (cursor.getInt(1) > 0) {
                    details[5] = String.valueOf(cursor.getInt(1));
                }
            }
            cursor.close();
        }
        Cursor genres = context.getContentResolver().query(
                MediaStore.Audio.Genres.getContentUriForAudioId("external", (int) song.getId()),
                new String[]{MediaStore.Audio.Genres.NAME}, null, null, null);
        if (genres != null) {
            if (genres.moveToFirst() && genres.getString(0) != null) {
                details[6] = genres.getString(0);
            }
            genres.close();
        }
        return details;
    }

    private static ArrayList<Album> queryAlbums(Context context, String selection, String[] selectionArgs,
                                                String sortOrder) {
        ArrayList<Album> albums = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                ALBUM_COLUMNS, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                albums.add(new Album(cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
            }
            cursor.close();
        }
        return albums;
    }

    /**
     * Every album, ordered by the given column expression (e.g. "album_key"); null for the default.
     */
    public static ArrayList<Album> getAlbums(Context context, String sortOrder) {
        return queryAlbums(context, null, null, sortOrder);
    }

    public static ArrayList<Album> getArtistAlbums(Context context, long artistId) {
        return queryAlbums(context, MediaStore.Audio.Media.ARTIST_ID + "=?",
                new String[]{String.valueOf(artistId)}, MediaStore.Audio.Albums.DEFAULT_SORT_ORDER);
    }

    /**
     * The album with exactly this name, or null.
     */
    public static Album getAlbumByName(Context context, String name) {
        ArrayList<Album> albums = queryAlbums(context, MediaStore.Audio.Albums.ALBUM + "=?",
                new String[]{name}, null);
        return albums.isEmpty() ? null : albums.get(0);
    }

    /**
     * The latest modification date of the album's files, 0 if it has none. It changes whenever
     * new art is written into them.
     */
    public static long getAlbumDateModified(Context context, long albumId) {
        long dateModified = 0;
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATE_MODIFIED},
                MediaStore.Audio.Media.ALBUM_ID + "=?", new String[]{String.valueOf(albumId)},
                MediaStore.Audio.Media.DATE_MODIFIED + " DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                dateModified = cursor.getLong(0);
            }
            cursor.close();
        }
        return dateModified;
    }

    /**
     * Every artist, ordered by artist_key.
     */
    public static ArrayList<Artist> getArtists(Context context) {
        ArrayList<Artist> artists = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
                        MediaStore.Audio.Artists.NUMBER_OF_ALBUMS, MediaStore.Audio.Artists.NUMBER_OF_TRACKS},
                null, null, MediaStore.Audio.Artists.DEFAULT_SORT_ORDER);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                artists.add(new Artist(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3)));
            }
            cursor.close();
        }
        return artists;
    }

    /**
     * Id of the playlist with this name, or -1 if there is none.
     */
    public static long getPlaylistIdByName(Context context, String name) {
        long id = -1;
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID},
                MediaStore.Audio.Playlists.NAME + "=?", new String[]{name}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Creates the playlist and returns its id, or -1 if the media store refused it.
     */
    public static long createPlaylist(Context context, String name) {
        long now = System.currentTimeMillis() / 1000;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        values.put(MediaStore.Audio.Playlists.DATE_ADDED, now);
        values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, now);
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        return uri == null ? -1 : ContentUris.parseId(uri);
    }

    /**
     * Id of the playlist with this name, created first if it does not exist yet ("Favorites" is
     * made this way); -1 on failure.
     */
    public static long getOrCreatePlaylist(Context context, String name) {
        long id = getPlaylistIdByName(context, name);
        if (id == -1) {
            id = createPlaylist(context, name);
        }
        return id;
    }

    /**
     * Songs of the playlist in play order; their ids are the members' audio ids.
     */
    public static ArrayList<Song> getPlaylistSongs(Context context, long playlistId) {
        return querySongs(context, MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Playlists.Members.AUDIO_ID, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
    }

    public static int getPlaylistSize(long playlistId, Context context) {
        int size = 0;
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null, null);
        if (cursor != null) {
            size = cursor.getCount();
            cursor.close();
        }
        return size;
    }

    /**
     * Every playlist by name, with its song count.
     */
    public static ArrayList<Playlist> getPlaylists(Context context) {
        ArrayList<Playlist> playlists = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                null, null, MediaStore.Audio.Playlists.DEFAULT_SORT_ORDER);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                playlists.add(new Playlist(cursor.getLong(0), cursor.getString(1),
                        getPlaylistSize(cursor.getLong(0), context)));
            }
            cursor.close();
        }
        return playlists;
    }

    /**
     * The "create playlist" entry at index 0, then every playlist name, for the add-to-playlist
     * menus whose item ids are these indexes.
     */
    public static String[] getPlaylistNames(Context context) {
        ArrayList<Playlist> playlists = getPlaylists(context);
        String[] names = new String[playlists.size() + 1];
        names[0] = context.getString(R.string.dialog_title_create_playlist);
        for (int i = 0; i < playlists.size(); i++) {
            names[i + 1] = playlists.get(i).getName();
        }
        return names;
    }

    /**
     * Asks for a name, then adds the songs to the playlist of that name, creating it if needed.
     */
    public static void showCreatePlaylistDialog(final Context context, final ArrayList<Song> songs) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SleepTimerDialogTheme);
        builder.setTitle(context.getString(R.string.dialog_title_create_playlist));
        builder.setMessage(context.getString(R.string.dialog_msg_playlist));
        builder.setCancelable(true);

        View view = LayoutInflater.from(context).inflate(R.layout.playlist_dialog, null);
        builder.setView(view);
        final EditText playlistNameEdit = (EditText) view.findViewById(R.id.editText);
        playlistNameEdit.setText(context.getString(R.string.et_new_playlist));
        playlistNameEdit.setHint(context.getString(R.string.et_playlist_hint));

        builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String playlistName = playlistNameEdit.getText().toString();
                long playlistId = getOrCreatePlaylist(context, playlistName);
                if (playlistId != -1) {
                    addSongsToPlaylist(context, playlistId, songs,
                            context.getString(R.string.song_added_to_playlist) + playlistName);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(context.getString(android.R.string.cancel), null);
        builder.show();
    }

    /**
     * Lets the user pick a playlist for the song; the first entry makes a new one.
     */
    public static void showAddToPlaylistDialog(final Context context, final Song song) {
        final String[] playlistNames = getPlaylistNames(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SleepTimerDialogTheme);
        builder.setTitle(context.getString(R.string.dialog_title_add_to_playlist));
        builder.setItems(playlistNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    ArrayList<Song> songs = new ArrayList<>();
                    songs.add(song);
                    showCreatePlaylistDialog(context, songs);
                } else {
                    addSongToPlaylist(context, getPlaylistIdByName(context, playlistNames[which]), song,
                            context.getString(R.string.song_added_to_playlist) + playlistNames[which]);
                }
            }
        });
        builder.show();
    }

    /**
     * Appends the songs after the playlist's highest play order and shows the toast; returns false
     * (and shows nothing) when nothing was added.
     */
    public static boolean addSongsToPlaylist(Context context, long playlistId, ArrayList<Song> songs, String toast) {
        if (playlistId == -1 || songs.isEmpty()) {
            return false;
        }
        Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        int base = 0;
        Cursor cursor = context.getContentResolver().query(membersUri,
                new String[]{MediaStore.Audio.Playlists.Members.PLAY_ORDER}, null, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                base = cursor.getInt(0);
            }
            cursor.close();
        }
        ContentValues[] values = new ContentValues[songs.size()];
        for (int i = 0; i < songs.size(); i++) {
            values[i] = new ContentValues();
            values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songs.get(i).getId());
            values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i + 1);
        }
        int added = context.getContentResolver().bulkInsert(membersUri, values);
        if (added > 0) {
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }
        return added > 0;
    }

    public static boolean addSongToPlaylist(Context context, long playlistId, Song song, String toast) {
        ArrayList<Song> songs = new ArrayList<>();
        songs.add(song);
        return addSongsToPlaylist(context, playlistId, songs, toast);
    }

    /**
     * Removes the song from the playlist and shows the toast; false if it was not in it.
     */
    public static boolean removeSongFromPlaylist(Context context, long playlistId, Song song, String toast) {
        if (playlistId == -1) {
            return false;
        }
        int removed = context.getContentResolver().delete(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?", new String[]{String.valueOf(song.getId())});
        if (removed > 0) {
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }
        return removed > 0;
    }

    public static void renamePlaylist(Context context, String newName, long playlistId) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, newName);
        values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        context.getContentResolver().update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Playlists._ID + "=?", new String[]{String.valueOf(playlistId)});
    }

    public static void deletePlaylist(Context context, long playlistId) {
        context.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Playlists._ID + "=?", new String[]{String.valueOf(playlistId)});
    }

    /**
     * Deletes the song's file and its media store row. Outside primary storage on Lollipop and
     * newer the file is reached through the first persisted document tree, walking the path
     * tokens from index 3 ("/storage/card/Music/a.mp3" gives "Music", then "a.mp3").
     */
    public static boolean deleteSongFile(Context context, Song song) {
        String path = song.getPath();
        if (path == null) {
            return false;
        }
        boolean deleted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !path.contains(Environment.getExternalStorageDirectory().toString())) {
            List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
            if (!permissions.isEmpty()) {
                DocumentFile documentFile = DocumentFile.fromTreeUri(context, permissions.get(0).getUri());
                String[] split = path.split("\\/");
                for (int i = 3; i < split.length; i++) {
                    if (documentFile != null)
                        documentFile = documentFile.findFile(split[i]);
                }
                deleted = documentFile != null && documentFile.delete();
            }
        } else {
            deleted = new File(path).delete();
        }
        if (deleted) {
            context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(song.getId())});
        }
        return deleted;
    }

    /**
     * Deletes each song's file; returns the songs that were really deleted.
     */
    public static ArrayList<Song> deleteSongFiles(Context context, ArrayList<Song> songs) {
        ArrayList<Song> deleted = new ArrayList<>();
        for (Song song : songs) {
            if (deleteSongFile(context, song)) {
                deleted.add(song);
            }
        }
        return deleted;
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Copies the document into the cache under its own name, so the extension jaudiotagger needs
     * is kept. Returns null if the copy failed.
     */
    public static File copyDocumentToStorage(Context context, DocumentFile documentFile) {
        File destination = new File(context.getCacheDir(), documentFile.getName());
        try (InputStream in = context.getContentResolver().openInputStream(documentFile.getUri());
             OutputStream out = new FileOutputStream(destination)) {
            copyStream(in, out);
            return destination;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Creates a document of the file's name in the folder and copies the file into it. Returns
     * false if the copy failed.
     */
    public static boolean copyFileToDocument(Context context, File file, DocumentFile parentDir) {
        String name = file.getName();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        DocumentFile document = parentDir.createFile(mimeType != null ? mimeType : "application/octet-stream", name);
        if (document == null) {
            return false;
        }
        try (InputStream in = new FileInputStream(file);
             OutputStream out = context.getContentResolver().openOutputStream(document.getUri())) {
            copyStream(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sets the album name on the album's rows in the media store.
     */
    public static void renameAlbum(Context context, long albumId, String newName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.ALBUM, newName);
        context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media.ALBUM_ID + "=?", new String[]{String.valueOf(albumId)});
    }

    /**
     * Sets title, album and artist on the song's row in the media store.
     */
    public static void updateSongTags(Context context, Song song, String title, String album, String artist) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(song.getId())});
    }

    public static Intent createShareSongIntent(Song song) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM,
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId()));
        return intent;
    }

    /**
     * Opens the chooser to send the songs' files.
     */
    public static void shareSongs(Context context, ArrayList<Song> songs) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (Song song : songs) {
            uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId()));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("audio/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_sound_file)));
    }

    /**
     * Text with the app's store link, to be sent with any app.
     */
    public static Intent createShareAppIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.zensanix.musicplayermp3");
        return intent;
    }

    /**
     * Opens a mail app with the feedback subject.
     */
    public static void sendSupportEmail(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_feedback)));
    }

    /**
     * True if the app may write system settings. On API 23+ without that right, the settings screen
     * to grant it is opened and false returned.
     */
    public static boolean checkWriteSettingsPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
            return false;
        }
        return true;
    }

    /**
     * Marks the song as a ringtone in the media store and makes it the default ringtone.
     */
    public static void setAsRingtone(Context context, Song song) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(song.getId())});
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE,
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId()));
        Toast.makeText(context, context.getString(R.string.toast_ringtone_set), Toast.LENGTH_SHORT).show();
    }
}
