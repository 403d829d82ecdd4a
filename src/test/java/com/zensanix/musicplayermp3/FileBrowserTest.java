/*
 * Drives the file browser screen under Robolectric against the four tagged songs in the Music
 * folder of external storage, checking folder listing, navigation, and what the play service
 * queues. Each test opens the screen with show(), then reads rows through row(), which idles the
 * looper first so list updates and service calls have settled. The popup helpers always read the
 * most recent popup window, so an overflow or submenu must have been opened just before
 * popupItems() or choose().
 */
package com.zensanix.musicplayermp3;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zensanix.musicplayermp3.activities.FileActivity;
import com.zensanix.musicplayermp3.model.Song;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.MediaStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FileBrowserTest extends TestBase {

    private final File root = Environment.getExternalStorageDirectory();
    private final File music = new File(root, "Music");
    /**
     * Set by show(); every helper reads it, so show() must run before any of them.
     */
    private FileActivity screen;

    /**
     * Without this reset, a folder left open by an earlier test would be shown first, and the root
     * header checks would fail.
     */
    @Before
    public void openAtStorageRoot() {
        // the browser keeps its folder in a static field; a phone starts it fresh
        FileBrowserFragment.currentPath = null;
    }

    @Test
    public void foldersOpenFilesPlayTheirFolderAndUpGoesBack() {
        show();
        assertEquals(root.getPath(), header());
        // At the root the only row is the Music folder; its second text is 4 here and 5 once a
        // subfolder song is added in the next test.
        assertEquals(Arrays.asList("Music", "4"), texts(row(0)));

        row(0).performClick();
        assertEquals(music.getPath(), header());
        assertEquals(Arrays.asList("01 Morning Light.mp3", "02 Evening Rain.mp3", "03 City Walk.mp3",
                "04 Night Drive.mp3"), titles());

        // A nonzero tag lets the check below show that a file tap resets it to 0.
        service.setQueueAlbumId(7); // an album screen's queue tag
        // Row 2 is 03 City Walk.mp3, so the queue is the folder's four songs in name order, with
        // position 2.
        row(2).performClick();
        idle();
        assertEquals(0, service.getQueueAlbumId());
        ArrayList<Song> folder = songs("Morning Light", "Evening Rain", "City Walk", "Night Drive");
        assertEquals(folder, service.getSongQueue());
        assertEquals(2, service.getSongPosition());
        assertTrue(service.getMediaPlayer().isPlaying());

        shadowOf(screen).clickMenuItem(R.id.action_up);
        assertEquals(root.getPath(), header());
        assertEquals(Arrays.asList("Music"), titles());

        row(0).findViewById(R.id.imageButton_overflow).performClick();
        assertEquals(Arrays.asList("Add to queue", "Play next", "Add to playlist"), popupItems());
        // Item 0 appends the folder's four songs after the four already queued, giving 8 with the
        // folder again at indices 4 to 7.
        choose(0);
        assertEquals(8, service.getSongQueue().size());
        assertEquals(folder, service.getSongQueue().subList(4, 8));
    }

    /**
     * Tapping a file queues only the files directly in its folder; a folder's own actions take its
     * subfolders too. The playlist menu maps item i to names[i], "Create playlist" being 0, and
     * appends the folder after the playlist's songs in path order.
     */
    @Test
    public void fileTapTakesDirectChildrenFolderActionsTakeSubfolders() throws Exception {
        // A copy of City Walk in a Live subfolder, retitled and scanned, is a song that only the
        // folder-wide actions should pick up.
        File live = new File(music, "Live/05 Live.mp3");
        live.getParentFile().mkdirs();
        Files.copy(new File(music, "03 City Walk.mp3").toPath(), live.toPath());
        AudioFile tagged = AudioFileIO.read(live);
        tagged.getTag().setField(FieldKey.TITLE, "Live Walk");
        tagged.commit();
        MediaStoreProvider.get(app).scanFile(live);
        long road = MediaUtils.createPlaylist(app, "Road");
        MediaUtils.addSongToPlaylist(app, road, song("Night Drive"), "");

        show();
        assertEquals(Arrays.asList("Music", "5"), texts(row(0)));
        row(0).findViewById(R.id.imageButton_overflow).performClick();
        choose(2);
        assertEquals(Arrays.asList("Create playlist", "Road"), popupItems());
        // Item 1 is Road. Its existing Night Drive stays first, then Music's files follow by path,
        // where "Music/01…" sorts before "Music/Live/05…", putting Live Walk last.
        choose(1);
        assertEquals(songs("Night Drive", "Morning Light", "Evening Rain", "City Walk", "Night Drive", "Live Walk"),
                MediaUtils.getPlaylistSongs(app, road));

        row(0).performClick();
        // Folders are listed before files, so Live is row 0 and the files shift down one row.
        assertEquals(Arrays.asList("Live", "01 Morning Light.mp3"), titles().subList(0, 2));
        // Row 2 is 02 Evening Rain.mp3. The Live row is not a song, so its queue position is 2 − 1
        // = 1, and Live Walk is left out.
        row(2).performClick();
        assertEquals(songs("Morning Light", "Evening Rain", "City Walk", "Night Drive"), service.getSongQueue());
        assertEquals(1, service.getSongPosition());

        // The first back press climbs from Music to the root; the second, with nothing above,
        // finishes the activity.
        screen.onBackPressed();
        assertEquals(root.getPath(), header());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    /** Before the service connects, the menus that need it do nothing instead of failing. */
    @Test
    public void menusWaitForTheService() {
        // Binding the play service fails, so the screen never gets a service and each menu below
        // must return without calling it.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioPlayService.class));
        show();
        shadowOf(screen).clickMenuItem(R.id.action_sleep_timer);
        row(0).findViewById(R.id.imageButton_overflow).performClick();
        choose(0);
        // Opens Music, so the next overflow belongs to the file row 01 Morning Light.mp3.
        row(0).performClick();
        row(0).findViewById(R.id.imageButton_overflow).performClick();
        choose(1);
        assertEquals(4, service.getSongQueue().size()); // the service starts with every song queued
    }

    private void show() {
        screen = launch(FileActivity.class, new Intent(app, FileActivity.class));
    }

    private String header() {
        return ((TextView) screen.findViewById(R.id.headerPath)).getText().toString();
    }

    private View row(int position) {
        idle();
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so
        // asking for a row past the visible ones fails with a NullPointerException.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.file_recycler_view);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            titles.add(texts(row(i)).get(0));
        }
        return titles;
    }

    private ListView popup() {
        idle();
        // Precondition: a popup was opened. Its content view is taken to be the ListView itself.
        return (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
    }

    private List<String> popupItems() {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < popup().getAdapter().getCount(); i++) {
            items.add(popup().getAdapter().getItem(i).toString());
        }
        return items;
    }

    private void choose(int item) {
        // Idling afterwards lets the chosen action reach the service before the test asserts.
        popup().performItemClick(null, item, item);
        idle();
    }

    private ArrayList<Song> songs(String... titles) {
        ArrayList<Song> songs = new ArrayList<>();
        for (String title : titles) {
            // Looks up each title with song(), keeping argument order, so the list compares
            // element by element with the service queue.
            songs.add(song(title));
        }
        return songs;
    }
}
