/*
 * Drives the search screen as a user would: typing into the toolbar's search field, then reading,
 * tapping and long-pressing the rows of its result list. The first query builds one SearchActivity
 * per test and keeps its controller, so the teardown can destroy it. The row, title and dialog
 * helpers all read that screen or the latest dialog. The tests check which songs each query
 * matches and that a tap queues and plays the shown results. They also check that the context
 * menu's items act on the service's queue, on playlists and through a share chooser, and that they
 * wait when the service cannot be bound.
 */
package com.zensanix.musicplayermp3;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.zensanix.musicplayermp3.activities.SearchActivity;
import com.zensanix.musicplayermp3.model.Song;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends TestBase {

    private ActivityController<SearchActivity> shown;
    private SearchActivity screen;
    private RecyclerView results;

    @Test
    public void typingFiltersTapPlaysAndTheContextMenuActs() {
        // "TOM" is in neither matched title yet finds two songs, and "hours" finds two more, so
        // the query reaches beyond titles and ignores case; the expected lists also fix the order
        // of the rows.
        search("TOM");
        assertEquals(Arrays.asList("City Walk", "Night Drive"), titles());
        search("hours");
        assertEquals(Arrays.asList("Evening Rain", "Morning Light"), titles());
        search("walk");
        assertEquals(Arrays.asList("City Walk"), titles());
        // An empty query brings back all four songs.
        search("");
        assertEquals(4, titles().size());

        search("blue");
        // Tapping row 1 queues the two shown results in their listed order and starts at index 1,
        // the tapped song.
        row(1).performClick();
        idle();
        assertEquals(songs("Evening Rain", "Morning Light"), service.getSongQueue());
        assertEquals(1, service.getSongPosition());
        assertTrue(service.getMediaPlayer().isPlaying());

        // Row 0 here is "Evening Rain", so menu index 1, add to queue, appends it after the two
        // songs already queued.
        row(0).performLongClick();
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.context_menu)), items());
        pick(1);
        assertEquals(songs("Evening Rain", "Morning Light", "Evening Rain"), service.getSongQueue());
        assertEquals("Added to queue", ShadowToast.getTextOfLatestToast());

        row(0).performLongClick();
        // Index 3 shares the song: the screen starts a chooser that wraps an ACTION_SEND intent.
        pick(3);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());
    }

    /**
     * The add-to-playlist list puts "Create playlist" at index 0 before the playlist names, and a
     * song added to a playlist goes after the songs already in it.
     */
    @Test
    public void addToPlaylistOffersANewPlaylistFirstThenAppendsInOrder() {
        // "Road" already holds two songs, so the appended "City Walk" must land third.
        long road = MediaUtils.createPlaylist(app, "Road");
        MediaUtils.addSongsToPlaylist(app, road, songs("Night Drive", "Morning Light"), "");
        search("walk");
        row(0).performLongClick();
        // Menu index 2 opens a second list in which index 0 is "Create playlist", so index 1 is
        // the first existing playlist.
        pick(2);
        assertEquals(Arrays.asList("Create playlist", "Road"), items());
        pick(1);
        assertEquals(songs("Night Drive", "Morning Light", "City Walk"), MediaUtils.getPlaylistSongs(app, road));
        assertEquals("Added to playlist Road", ShadowToast.getTextOfLatestToast());

        row(0).performLongClick();
        // Picking index 0 opens a name dialog; its positive button creates "Mix" holding only the
        // long-pressed song.
        pick(2);
        pick(0);
        ((EditText) dialog().findViewById(R.id.editText)).setText("Mix");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(songs("City Walk"), MediaUtils.getPlaylistSongs(app, MediaUtils.getPlaylistIdByName(app, "Mix")));
    }

    /** Before the service connects, play next and add to queue do nothing instead of failing. */
    @Test
    public void contextMenuWaitsForTheService() {
        // With binding refused, the screen never gets the service, so picks 0 and 1 must be
        // ignored rather than throw.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioPlayService.class));
        search("walk");
        row(0).performLongClick();
        pick(0);
        row(0).performLongClick();
        pick(1);
        assertEquals(4, service.getSongQueue().size()); // the service starts with every song queued
    }

    /** Types the query into the toolbar's search field, as the user does. */
    private void search(String query) {
        // The activity is built on the first query only; later queries reuse the same screen and
        // list.
        if (screen == null) {
            ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class,
                    new Intent(app, SearchActivity.class)).setup();
            shown = controller;
            idle();
            screen = controller.get();
            results = screen.findViewById(R.id.recycler_view);
        }
        Toolbar toolbar = screen.findViewById(R.id.toolbar_search);
        SearchView field = (SearchView) toolbar.getMenu().findItem(R.id.action_search_menu).getActionView();
        ((EditText) field.findViewById(android.support.v7.appcompat.R.id.search_src_text)).setText(query);
        idle();
    }

    /** The screen is closed after the test, so it stops hearing the service. */
    @After
    public void closeScreen() {
        if (shown != null) {
            // The controller walks the activity down its lifecycle in order: pause, then stop,
            // then destroy.
            shown.pause().stop().destroy();
        }
    }

    private ArrayList<Song> songs(String... titles) {
        ArrayList<Song> songs = new ArrayList<>();
        for (String title : titles) {
            songs.add(song(title));
        }
        return songs;
    }

    private View row(int position) {
        // Idling first lets the list lay out; findViewHolderForAdapterPosition returns null for a
        // row that has no view yet.
        idle();
        return results.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < results.getAdapter().getItemCount(); i++) {
            // The first text found in a row is taken as its title.
            titles.add(texts(row(i)).get(0));
        }
        return titles;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> items() {
        ListAdapter items = dialog().getListView().getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            // Each item's toString is its label, so the list compares with plain strings.
            texts.add(items.getItem(i).toString());
        }
        return texts;
    }

    private static void pick(int item) {
        // No row view is passed; the position doubles as the item id.
        dialog().getListView().performItemClick(null, item, item);
        idle();
    }
}
