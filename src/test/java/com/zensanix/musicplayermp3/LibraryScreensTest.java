/*
 * Opens the album, artist and favorites screens the way the library tabs start them, and checks
 * their lists, what a tap queues in the play service, and the favorite toggle. The album and
 * artist intents come from startedFromTab(), which taps the named row on a tab and returns the
 * intent it started. After a favorite change the tests expect result 147 with FAV_CHANGE on the
 * screen. favorites() looks the playlist up by name each time, so it sees one the app creates
 * mid-test.
 */
package com.zensanix.musicplayermp3;

import android.content.ComponentName;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zensanix.musicplayermp3.activities.AlbumActivity;
import com.zensanix.musicplayermp3.activities.ArtistActivity;
import com.zensanix.musicplayermp3.activities.FavoriteActivity;
import com.zensanix.musicplayermp3.activities.TabActivity;
import com.zensanix.musicplayermp3.model.Song;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The album, artist and favorites screens, and the favorite toggle on song rows. */
public class LibraryScreensTest extends TestBase {

    @Test
    public void albumScreenListsItsSongsInTrackOrderAndTapPlays() {
        AlbumActivity album = launch(AlbumActivity.class, startedFromTab(1, "Blue Hours"));
        assertEquals("Blue Hours", album.getSupportActionBar().getTitle().toString());
        RecyclerView songs = album.findViewById(R.id.album_recycler_view);
        // Track order, not title order: by title, Evening Rain would come first.
        assertEquals(Arrays.asList("Morning Light", "Evening Rain"), column(songs, R.id.songTitleText));

        row(songs, 1).performClick();
        idle();
        // The queue holds only the album's two songs, and position 1 is the tapped row.
        assertEquals(Arrays.asList("Morning Light", "Evening Rain"), titles(service.getSongQueue()));
        assertEquals(1, service.getSongPosition());
        assertTrue(service.getMediaPlayer().isPlaying());
        // The textView4 view follows the song now playing.
        assertEquals("Evening Rain", ((TextView) album.findViewById(R.id.textView4)).getText().toString());

        row(songs, 0).findViewById(R.id.imageButton_favorite).performClick();
        assertEquals(Arrays.asList("Morning Light"), titles(favorites()));
        assertFavoriteChangeReported(album);
    }

    @Test
    public void artistScreenShowsItsAlbumStripAndSongs() {
        // Moving Night Drive to a Late album under Tom Lake gives that artist two albums for the
        // strip.
        MediaUtils.updateSongTags(app, song("Night Drive"), "Night Drive", "Late", "Tom Lake");
        ArtistActivity artist = launch(ArtistActivity.class, startedFromTab(2, "Tom Lake"));
        assertEquals("Tom Lake", artist.getSupportActionBar().getTitle().toString());
        RecyclerView albums = artist.findViewById(R.id.toolbar_recycler_view);
        assertEquals(Arrays.asList("Late", "Streets"), column(albums, R.id.textView));
        RecyclerView songs = artist.findViewById(R.id.album_recycler_view);
        assertEquals(Arrays.asList("City Walk", "Night Drive"), column(songs, R.id.songTitleText));

        row(songs, 1).performClick();
        idle();
        assertEquals(Arrays.asList("City Walk", "Night Drive"), titles(service.getSongQueue()));
        assertEquals(1, service.getSongPosition());

        // Row 1 of the strip is Streets, so the album screen gets that name and City Walk's album
        // id.
        row(albums, 1).performClick();
        Intent opened = shadowOf(artist).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Streets", opened.getStringExtra("ALBUM_NAME"));
        assertEquals(song("City Walk").getAlbumId(), opened.getLongExtra("ALBUM_ID", -1));
    }

    @Test
    public void favoritesScreenListsThePlaylistPlaysAndRemoves() {
        long favorites = MediaUtils.getOrCreatePlaylist(app, "Favorites");
        MediaUtils.addSongToPlaylist(app, favorites, song("Night Drive"), "");
        MediaUtils.addSongToPlaylist(app, favorites, song("City Walk"), "");
        // As the home grid starts it
        FavoriteActivity screen = launch(FavoriteActivity.class, new Intent(app, FavoriteActivity.class));
        RecyclerView songs = screen.findViewById(R.id.fav_recycler_view);
        // The list follows insertion order, Night Drive before City Walk, not title order.
        assertEquals(Arrays.asList("Night Drive", "City Walk"), column(songs, R.id.songTitleText));

        row(songs, 1).performClick();
        idle();
        assertEquals(Arrays.asList("Night Drive", "City Walk"), titles(service.getSongQueue()));
        assertEquals(1, service.getSongPosition());
        assertTrue(service.getMediaPlayer().isPlaying());

        row(songs, 0).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 2 of the long-press dialog removes the song from favorites.
        menu.getListView().performItemClick(null, 2, 2);
        idle();
        assertEquals(Arrays.asList("City Walk"), column(songs, R.id.songTitleText));
        assertEquals(Arrays.asList("City Walk"), titles(favorites()));
        // Night Drive, at queue index 0, loses its favorite mark too.
        assertFalse(service.getSongQueue().get(0).isFavorite());
        assertFavoriteChangeReported(screen);
    }

    /** Before the service connects, the favorites menus do nothing that needs it instead of failing. */
    @Test
    public void favoritesMenusWaitForTheService() {
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioPlayService.class));
        MediaUtils.addSongToPlaylist(app, MediaUtils.getOrCreatePlaylist(app, "Favorites"), song("City Walk"), "");
        FavoriteActivity screen = launch(FavoriteActivity.class, new Intent(app, FavoriteActivity.class));
        shadowOf(screen).clickMenuItem(R.id.action_sleep_timer);
        RecyclerView songs = screen.findViewById(R.id.fav_recycler_view);
        // Each pass long-presses the only row and picks items 0, 1 and 2 in turn. Item 2 still
        // takes effect and empties the playlist, while the queue stays at the service's starting
        // four.
        for (int item = 0; item < 3; item++) {
            row(songs, 0).performLongClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
            idle();
        }
        assertEquals(4, service.getSongQueue().size()); // the service starts with every song queued
        assertTrue(favorites().isEmpty());
    }

    @Test
    public void favoriteToggleOnASongRowAddsAndRemovesFromTheCreatedPlaylist() {
        // -1 means no Favorites playlist exists yet, so the first toggle has to create it.
        assertEquals(-1, MediaUtils.getPlaylistIdByName(app, "Favorites"));
        TabActivity tabs = openTab(0);
        assertTrue(favorites().isEmpty());
        // Tapping the first row plays the songs tab in title order, so queue index 1 is the same
        // song as row 1, Evening Rain.
        row(list(tabs), 0).performClick();
        idle();

        favoriteButton(tabs, 1).performClick();
        idle();
        assertEquals(Arrays.asList("Evening Rain"), titles(favorites()));
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        assertTrue(service.getSongQueue().get(1).isFavorite());
        // getCreatedFromResId tells which drawable the button shows; the filled icon marks a
        // favorite.
        assertEquals(R.drawable.ic_favorite_white_24dp, shadowOf(favoriteButton(tabs, 1).getDrawable()).getCreatedFromResId());
        assertFavoriteChangeReported(tabs);

        // A new screen marks it from the playlist, and the toggle then removes it
        TabActivity again = openTab(0);
        // A fresh screen has toggled nothing, so a filled icon here shows that it read the mark
        // from the playlist.
        assertEquals(R.drawable.ic_favorite_white_24dp, shadowOf(favoriteButton(again, 1).getDrawable()).getCreatedFromResId());
        favoriteButton(again, 1).performClick();
        idle();
        assertTrue(favorites().isEmpty());
        assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
        assertFalse(service.getSongQueue().get(1).isFavorite());
        assertEquals(R.drawable.ic_favorite_border_white_24dp, shadowOf(favoriteButton(again, 1).getDrawable()).getCreatedFromResId());
    }

    private TabActivity openTab(int tab) {
        return launch(TabActivity.class, new Intent(app, TabActivity.class).putExtra("SELECT_TAB", tab));
    }

    /** The intent the library tab sends when the row of that name is tapped. */
    private Intent startedFromTab(int tab, String name) {
        TabActivity tabs = openTab(tab);
        ((TabLayout) tabs.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        idle();
        RecyclerView rows = list(tabs);
        // The row index is the name's position in the textView column; a name that is not listed
        // gives -1 and no row.
        row(rows, column(rows, R.id.textView).indexOf(name)).performClick();
        return shadowOf(tabs).getNextStartedActivity();
    }

    private static RecyclerView list(TabActivity tabs) {
        // Reads whichever page currentFragment holds, so the result follows the last tab change.
        return tabs.currentFragment.getView().findViewById(R.id.my_recycler_view);
    }

    private static View row(RecyclerView list, int position) {
        // No idle here; callers idle first so the row is laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static ImageButton favoriteButton(TabActivity tabs, int position) {
        idle();
        return row(list(tabs), position).findViewById(R.id.imageButton_favorite);
    }

    private static List<String> column(RecyclerView list, int id) {
        idle();
        List<String> column = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Reads the TextView with the given id from each row in adapter order, so every row
            // must contain that id.
            column.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        }
        return column;
    }

    private List<Song> favorites() {
        // Looked up by name on each call: before the playlist exists the id is -1, and afterwards
        // the new playlist is found.
        return MediaUtils.getPlaylistSongs(app, MediaUtils.getPlaylistIdByName(app, "Favorites"));
    }

    private static void assertFavoriteChangeReported(AppCompatActivity screen) {
        // 147 with FAV_CHANGE set is the result the home screen refreshes its favorites count on.
        assertEquals(147, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("FAV_CHANGE", false));
    }
}
