/*
 * Stand-in for the device's media store (Android's media provider and scanner), which Robolectric
 * lacks. Host side only: the start and the tests install it, the app's code reaches it through
 * ContentResolver as it would reach the real one. It keeps the audio files under a folder in SQLite
 * under MediaStore's URIs and column names (audio media, albums, artists, playlists and their
 * members, files, images, album art), reading tags and duration with jaudiotagger.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.datatype.Artwork;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MediaStoreProvider extends ContentProvider {

    private static final int AUDIO = 1, AUDIO_ID = 2, ALBUMS = 3, ALBUM_ID = 4, ARTISTS = 5, ARTIST_ID = 6,
            ARTIST_ALBUMS = 7, PLAYLISTS = 8, PLAYLIST_ID = 9, MEMBERS = 10, MEMBER_ID = 11, FILES = 12,
            FILE_ID = 13, IMAGES = 14, IMAGE_ID = 15, ALBUM_ART = 16, ALBUM_ART_ID = 17, AUDIO_GENRES = 18, THUMBNAILS = 19;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "*/audio/media", AUDIO);
        MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "*/audio/media/#/genres", AUDIO_GENRES);
        MATCHER.addURI("media", "*/audio/albums", ALBUMS);
        MATCHER.addURI("media", "*/audio/albums/#", ALBUM_ID);
        MATCHER.addURI("media", "*/audio/artists", ARTISTS);
        MATCHER.addURI("media", "*/audio/artists/#", ARTIST_ID);
        MATCHER.addURI("media", "*/audio/artists/#/albums", ARTIST_ALBUMS);
        MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "*/audio/playlists/*", PLAYLIST_ID);
        MATCHER.addURI("media", "*/audio/playlists/*/members", MEMBERS);
        MATCHER.addURI("media", "*/audio/playlists/*/members/#", MEMBER_ID);
        MATCHER.addURI("media", "*/file", FILES);
        MATCHER.addURI("media", "*/file/#", FILE_ID);
        MATCHER.addURI("media", "*/images/media", IMAGES);
        MATCHER.addURI("media", "*/images/media/#", IMAGE_ID);
        MATCHER.addURI("media", "*/images/thumbnails", THUMBNAILS);
        MATCHER.addURI("media", "*/audio/albumart", ALBUM_ART);
        MATCHER.addURI("media", "*/audio/albumart/#", ALBUM_ART_ID);
    }

    /** The audio columns a playlist member row carries besides its own. */
    private static final String AUDIO_COLUMNS = "_data, _display_name, _size, mime_type, media_type, title, title_key, "
            + "artist, artist_id, artist_key, album, album_id, album_key, duration, track, year, genre, "
            + "date_added, date_modified, is_music";

    /** Held here: java.util.logging keeps loggers weakly, and a collected one loses its level. */
    private static final Logger JAUDIOTAGGER_LOG = Logger.getLogger("org.jaudiotagger");

    private SQLiteOpenHelper helper;

    /**
     * Registers the stand-in for authority "media", copies the audio files under {@code folder}, with
     * their subfolders, into the device's Music folder and scans them in. Robolectric's MediaPlayer
     * then gives each scanned file its real duration.
     */
    public static MediaStoreProvider install(File folder) throws IOException {
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        provider.copyAndScan(folder, new File(Environment.getExternalStorageDirectory(), "Music"));
        ShadowMediaPlayer.setMediaInfoProvider(provider::mediaInfo);
        return provider;
    }

    /** Copies the tree under {@code from} to {@code to}, subfolders kept, and scans each file. */
    private void copyAndScan(File from, File to) throws IOException {
        to.mkdirs();
        File[] files = from.listFiles();
        if (files != null) {
            for (File file : files) {
                File copy = new File(to, file.getName());
                if (file.isDirectory()) {
                    copyAndScan(file, copy);
                } else {
                    Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    scanFile(copy);
                }
            }
        }
    }

    @Override
    public boolean onCreate() {
        JAUDIOTAGGER_LOG.setLevel(Level.OFF);
        helper = new SQLiteOpenHelper(getContext(), "media_stand_in.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, "
                        + "_display_name TEXT, _size INTEGER, mime_type TEXT, media_type INTEGER, parent INTEGER, "
                        + "title TEXT, title_key TEXT, artist TEXT, artist_id INTEGER, artist_key TEXT, album TEXT, "
                        + "album_id INTEGER, album_key TEXT, duration INTEGER, track INTEGER, year INTEGER, "
                        + "genre TEXT, date_added INTEGER, date_modified INTEGER, is_music INTEGER, is_ringtone INTEGER)");
                db.execSQL("CREATE TABLE album_names (_id INTEGER PRIMARY KEY AUTOINCREMENT, album_key TEXT UNIQUE)");
                db.execSQL("CREATE TABLE artist_names (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist_key TEXT UNIQUE)");
                db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT, "
                        + "date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER, "
                        + "playlist_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, "
                        + "_display_name TEXT, mime_type TEXT)");
                // Glide asks here first for any media URI; the store makes no thumbnails, as for album art
                db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, image_id INTEGER, kind INTEGER)");
                db.execSQL("CREATE VIEW audio AS SELECT * FROM files WHERE media_type = 2");
                // album_art is always NULL in this stub, unlike Android's albums table, which
                // gives the path of the album's art file there. Art is reached only through
                // openFile on audio/albumart.
                db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, album_key, "
                        + "MIN(artist) AS artist, CAST(MIN(artist_id) AS INTEGER) AS artist_id, MIN(artist_key) AS artist_key, "
                        + "COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear, "
                        + "MAX(date_modified) AS date_modified, NULL AS album_art FROM audio GROUP BY album_id");
                db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key, "
                        + "COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks "
                        + "FROM audio GROUP BY artist_id");
                db.execSQL("CREATE VIEW members AS SELECT playlist_map._id AS _id, audio_id, playlist_id, "
                        + "play_order, " + AUDIO_COLUMNS + " FROM playlist_map JOIN audio ON audio._id = audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Reads the file's tags and duration and stores it, keeping the row (and its id) of a file that
     * was scanned before. Returns the file's audio URI, or null if it is not a readable audio file.
     */
    public Uri scanFile(File file) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (!file.isFile()) {
            db.delete("files", "_data = ?", new String[]{file.getPath()});
            return null;
        }
        ContentValues values = new ContentValues();
        String name = file.getName();
        String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        String artist = "<unknown>";
        String album = file.getParentFile().getName();
        try {
            AudioFile audioFile = AudioFileIO.read(file);
            Tag tag = audioFile.getTag();
            if (tag != null) {
                title = orDefault(tag.getFirst(FieldKey.TITLE), title);
                artist = orDefault(tag.getFirst(FieldKey.ARTIST), artist);
                album = orDefault(tag.getFirst(FieldKey.ALBUM), album);
                values.put("year", number(tag.getFirst(FieldKey.YEAR)));
                values.put("track", number(tag.getFirst(FieldKey.TRACK)));
                values.put("genre", tag.getFirst(FieldKey.GENRE));
            }
            long duration = audioFile.getAudioHeader() instanceof MP3AudioHeader
                    ? Math.round(((MP3AudioHeader) audioFile.getAudioHeader()).getPreciseTrackLength() * 1000)
                    : audioFile.getAudioHeader().getTrackLength() * 1000L;
            values.put("duration", duration);
        } catch (Exception e) {
            return null;
        }
        values.put("_data", file.getPath());
        values.put("_display_name", name);
        values.put("_size", file.length());
        values.put("mime_type", name.toLowerCase(Locale.ROOT).endsWith(".mp3") ? "audio/mpeg" : "audio/*");
        values.put("media_type", 2);
        values.put("is_music", 1);
        values.put("date_modified", file.lastModified() / 1000);
        values.put("title", title);
        values.put("artist", artist);
        values.put("album", album);
        withKeys(db, values);
        long id;
        Cursor cursor = db.query("files", new String[]{"_id"}, "_data = ?", new String[]{file.getPath()}, null, null, null);
        try {
            id = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
        if (id == -1) {
            values.put("date_added", System.currentTimeMillis() / 1000);
            id = db.insert("files", null, values);
        } else {
            db.update("files", values, "_id = ?", new String[]{String.valueOf(id)});
        }
        Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/media"), id);
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }

    private static String orDefault(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    private static Integer number(String value) {
        try {
            return Integer.valueOf(value.split("/")[0].trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Fills the key and id columns the media store derives from title, artist and album. */
    private static void withKeys(SQLiteDatabase db, ContentValues values) {
        if (values.containsKey("title")) {
            values.put("title_key", key(values.getAsString("title")));
        }
        if (values.containsKey("artist")) {
            values.put("artist_key", key(values.getAsString("artist")));
            values.put("artist_id", idOf(db, "artist_names", "artist_key", values.getAsString("artist_key")));
        }
        if (values.containsKey("album")) {
            values.put("album_key", key(values.getAsString("album")));
            values.put("album_id", idOf(db, "album_names", "album_key", values.getAsString("album_key")));
        }
    }

    /**
     * Keys here are only the trimmed, lower-cased name. Android's MediaStore.Audio.keyFor also
     * drops leading articles and punctuation and returns a collation key, so orderings and
     * groupings by a key column can differ from a device.
     */
    private static String key(String value) {
        return value == null ? null : value.trim().toLowerCase(Locale.ROOT);
    }

    private static long idOf(SQLiteDatabase db, String table, String column, String key) {
        Cursor cursor = db.query(table, new String[]{"_id"}, column + " = ?", new String[]{key}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put(column, key);
        return db.insert(table, null, values);
    }

    /** The table or view a URI reads, and the selection its path adds. */
    private static String[] target(Uri uri) {
        switch (MATCHER.match(uri)) {
            case AUDIO: return new String[]{"audio", null};
            case AUDIO_ID: return new String[]{"audio", "_id = " + ContentUris.parseId(uri)};
            case AUDIO_GENRES: return new String[]{"(SELECT genre AS name FROM audio WHERE genre IS NOT NULL AND _id = "
                    + Long.parseLong(uri.getPathSegments().get(3)) + ")", null};
            case ALBUMS: return new String[]{"albums", null};
            case ALBUM_ID: return new String[]{"albums", "_id = " + ContentUris.parseId(uri)};
            case ARTISTS: return new String[]{"artists", null};
            case ARTIST_ID: return new String[]{"artists", "_id = " + ContentUris.parseId(uri)};
            case ARTIST_ALBUMS: return new String[]{"albums", "_id IN (SELECT album_id FROM audio WHERE artist_id = "
                    + Long.parseLong(uri.getPathSegments().get(3)) + ")"};
            case PLAYLISTS: return new String[]{"playlists", null};
            case PLAYLIST_ID: return new String[]{"playlists", "_id = " + ContentUris.parseId(uri)};
            case MEMBERS: return new String[]{"members", "playlist_id = " + playlistId(uri)};
            case MEMBER_ID: return new String[]{"members", "playlist_id = " + playlistId(uri) + " AND _id = "
                    + ContentUris.parseId(uri)};
            case FILES: return new String[]{"files", null};
            case FILE_ID: return new String[]{"files", "_id = " + ContentUris.parseId(uri)};
            case IMAGES: return new String[]{"images", null};
            case IMAGE_ID: return new String[]{"images", "_id = " + ContentUris.parseId(uri)};
            case THUMBNAILS: return new String[]{"thumbnails", null};
            case ALBUM_ART: return new String[]{"album_art", null};
            case ALBUM_ART_ID: return new String[]{"album_art", "album_id = " + ContentUris.parseId(uri)};
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static long playlistId(Uri uri) {
        return Long.parseLong(uri.getPathSegments().get(3));
    }

    private static String and(String pathSelection, String selection) {
        if (pathSelection == null) {
            return selection;
        }
        return selection == null || selection.isEmpty() ? pathSelection : pathSelection + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] target = target(uri);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(target[0]);
        Cursor cursor = builder.query(helper.getReadableDatabase(), projection, and(target[1], selection),
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** A song's mime type, as RingtoneManager asks for it; null for every other URI. */
    @Override
    public String getType(Uri uri) {
        if (MATCHER.match(uri) != AUDIO_ID) {
            return null;
        }
        Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        values = new ContentValues(values);
        long now = System.currentTimeMillis() / 1000;
        String table;
        switch (MATCHER.match(uri)) {
            case PLAYLISTS:
                table = "playlists";
                if (!values.containsKey("date_added")) {
                    values.put("date_added", now);
                }
                break;
            case MEMBERS:
                table = "playlist_map";
                values.put("playlist_id", playlistId(uri));
                break;
            case ALBUM_ART:
                table = "album_art";
                break;
            case IMAGES:
                table = "images";
                break;
            case AUDIO:
            case FILES:
                table = "files";
                withKeys(db, values);
                break;
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (id == -1) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] target = target(uri);
        values = new ContentValues(values);
        String table = target[0];
        String where = and(target[1], selection);
        if (table.equals("audio")) {
            table = "files";
            where = and("media_type = 2", where);
            withKeys(db, values);
        } else if (table.equals("members")) {
            table = "playlist_map";
        } else if (table.equals("albums")) {
            // The album view is derived from its songs: renaming it renames their album.
            table = "files";
            where = "album_id IN (SELECT _id FROM albums WHERE " + (where == null ? "1" : where) + ")";
            withKeys(db, values);
        }
        values.put("date_modified", System.currentTimeMillis() / 1000);
        if (table.equals("playlist_map") || table.equals("album_art") || table.equals("images")) {
            values.remove("date_modified");
        }
        int count = db.update(table, values, where, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] target = target(uri);
        String table = target[0];
        String where = and(target[1], selection);
        int count;
        if (table.equals("members")) {
            count = db.delete("playlist_map", where, selectionArgs);
        } else if (table.equals("playlists")) {
            db.execSQL("DELETE FROM playlist_map WHERE playlist_id IN (SELECT _id FROM playlists WHERE "
                    + (where == null ? "1" : where) + ")", selectionArgs == null ? new String[0] : selectionArgs);
            count = db.delete("playlists", where, selectionArgs);
        } else if (table.equals("audio") || table.equals("files")) {
            String inFiles = "_id IN (SELECT _id FROM " + table + (where == null ? "" : " WHERE " + where) + ")";
            db.execSQL("DELETE FROM playlist_map WHERE audio_id IN (SELECT _id FROM files WHERE " + inFiles + ")",
                    selectionArgs == null ? new String[0] : selectionArgs);
            count = db.delete("files", inFiles, selectionArgs);
        } else if (table.equals("albums") || table.equals("artists")) {
            throw new UnsupportedOperationException("Cannot delete from " + uri);
        } else {
            count = db.delete(table, where, selectionArgs);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Album art: the picture stored for the album under audio/albumart, else the picture embedded in
     * the album's first song, written to a cache file.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != ALBUM_ART_ID) {
            throw new FileNotFoundException(uri.toString());
        }
        long albumId = ContentUris.parseId(uri);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT _data FROM album_art WHERE album_id = ?", new String[]{String.valueOf(albumId)});
        try {
            if (cursor.moveToFirst() && cursor.getString(0) != null && new File(cursor.getString(0)).isFile()) {
                return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        } finally {
            cursor.close();
        }
        cursor = db.rawQuery("SELECT _data FROM audio WHERE album_id = ? ORDER BY track, _id", new String[]{String.valueOf(albumId)});
        try {
            while (cursor.moveToNext()) {
                File art = embeddedArt(new File(cursor.getString(0)), albumId);
                if (art != null) {
                    return ParcelFileDescriptor.open(art, ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
        } finally {
            cursor.close();
        }
        throw new FileNotFoundException("No album art for " + uri);
    }

    private File embeddedArt(File song, long albumId) {
        try {
            Tag tag = AudioFileIO.read(song).getTag();
            Artwork artwork = tag == null ? null : tag.getFirstArtwork();
            if (artwork == null || artwork.getBinaryData() == null) {
                return null;
            }
            File art = new File(getContext().getCacheDir(), "albumart_" + albumId + "_" + song.lastModified());
            FileOutputStream out = new FileOutputStream(art);
            try {
                out.write(artwork.getBinaryData());
            } finally {
                out.close();
            }
            return art;
        } catch (Exception e) {
            return null;
        }
    }

    /** The duration the media store holds for a player's data source; null for an unknown source. */
    private ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT _data, duration FROM audio", null);
        try {
            while (cursor.moveToNext()) {
                if (source.equals(DataSource.toDataSource(cursor.getString(0)))) {
                    return new ShadowMediaPlayer.MediaInfo(cursor.getInt(1), 0);
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /** The stand-in registered for authority "media" in this run. */
    public static MediaStoreProvider get(Context context) {
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient("media");
        try {
            return (MediaStoreProvider) client.getLocalContentProvider();
        } finally {
            client.close();
        }
    }
}
