/*
 * Runs the playlist list screen and the playlist song screen against the shared service and media
 * store. playlist() creates a named playlist holding songs in the given order, and open() starts
 * the song screen with the extras the playlist list sends. row(), titles(), pick() and type()
 * drive the lists and the AlertDialogs raised by long clicks and the create button. The long-click
 * dialogs are driven by item position, so the tests fix which position plays, renames, deletes or
 * removes on each screen.
 */
package com.zensanix.musicplayermp3;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.zensanix.musicplayermp3.activities.PlaylistActivity;
import com.zensanix.musicplayermp3.activities.PlaylistSongActivity;
import com.zensanix.musicplayermp3.model.Song;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaylistTest extends TestBase {

    @Test
    public void playlistsAreCreatedRenamedDeletedPlayedAndOpened() {
        // Each row shows the playlist's name and then its song count, here 2 songs.
        long road = playlist("Road", "Night Drive", "City Walk");
        PlaylistActivity screen = launch(PlaylistActivity.class, new Intent(app, PlaylistActivity.class));
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList("Road", "2 songs"), texts(row(list, 0)));

        // A playlist is created with nothing queued
        service.setSongQueue(new ArrayList<Song>());
        screen.findViewById(R.id.create_playlist_button).performClick();
        type("Chill");
        // The new playlist is listed next to the existing one.
        assertEquals(Arrays.asList("Chill", "Road"), titles(list));

        row(list, 1).performLongClick();
        // Item 1 of the long-click menu renames. The dialog opens holding the current name, and
        // confirming Trip keeps the same playlist id.
        pick(1);
        assertEquals("Road", ((EditText) dialog().findViewById(R.id.editText)).getText().toString());
        type("Trip");
        assertEquals(road, MediaUtils.getPlaylistIdByName(app, "Trip"));
        assertEquals(Arrays.asList("Chill", "Trip"), titles(list));

        row(list, 0).performLongClick();
        // Item 2 deletes: the name no longer resolves, so the lookup gives -1, and the row is
        // gone.
        pick(2);
        assertEquals(-1, MediaUtils.getPlaylistIdByName(app, "Chill"));
        assertEquals(Arrays.asList("Trip"), titles(list));

        row(list, 0).performLongClick();
        // Item 0 queues the playlist's songs in playlist order, starting from position 0.
        pick(0);
        assertEquals(songs("Night Drive", "City Walk"), service.getSongQueue());
        assertEquals(0, service.getSongPosition());

        // A plain tap opens the song screen with the playlist's name and id as extras.
        row(list, 0).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlaylistSongActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Trip", open.getStringExtra("PLAYLIST_NAME"));
        assertEquals(road, open.getLongExtra("PLAYLIST_ID", -1));
    }

    @Test
    public void playlistSongsShowInOrderPlayOnTapAndLeaveThePlaylist() {
        long road = playlist("Road", "Night Drive", "Morning Light", "City Walk");
        PlaylistSongActivity screen = open("Road", road);
        RecyclerView list = screen.findViewById(R.id.fav_recycler_view);
        assertEquals("Road", screen.getSupportActionBar().getTitle());
        // Rows keep the order the songs were added in, not title order.
        assertEquals(Arrays.asList("Night Drive", "Morning Light", "City Walk"), titles(list));

        // Tapping row 1 queues the whole playlist and plays from position 1.
        row(list, 1).performClick();
        idle();
        assertEquals(songs("Night Drive", "Morning Light", "City Walk"), service.getSongQueue());
        assertEquals(1, service.getSongPosition());
        assertTrue(service.getMediaPlayer().isPlaying());

        row(list, 0).performLongClick();
        // Item 2 here removes the song from the playlist, and both the media store and the list
        // lose it. This playlist is not Favorites, so the result code stays 0.
        pick(2);
        assertEquals(songs("Morning Light", "City Walk"), MediaUtils.getPlaylistSongs(app, road));
        assertEquals(Arrays.asList("Morning Light", "City Walk"), titles(list));
        assertEquals("Removed from playlist", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(screen).getResultCode());

        // Play-all fills an empty queue
        service.setSongQueue(new ArrayList<Song>());
        screen.findViewById(R.id.fav_fab).performClick();
        assertTrue(service.getSongQueue().containsAll(songs("Morning Light", "City Walk")));
    }

    /** Before the service connects, the menus that need it do nothing instead of failing. */
    @Test
    public void menusWaitForTheService() {
        // Makes every bind to the service fail, so both screens run without a connection.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioPlayService.class));
        long road = playlist("Road", "Night Drive");
        PlaylistActivity playlists = launch(PlaylistActivity.class, new Intent(app, PlaylistActivity.class));
        shadowOf(playlists).clickMenuItem(R.id.action_sleep_timer);
        assertNull(ShadowDialog.getLatestDialog());
        row(playlists.findViewById(R.id.recycler_view), 0).performLongClick();
        // Picking play with no connected service must not throw. The test's service queue is
        // checked only at the end.
        pick(0);

        PlaylistSongActivity songs = open("Road", road);
        shadowOf(songs).clickMenuItem(R.id.action_sleep_timer);
        row(songs.findViewById(R.id.fav_recycler_view), 0).performLongClick();
        pick(0);
        row(songs.findViewById(R.id.fav_recycler_view), 0).performLongClick();
        pick(1);
        assertEquals(4, service.getSongQueue().size()); // the service starts with every song queued
    }

    /** Only leaving "Favorites" tells the home screen (result 147) that its count changed. */
    @Test
    public void removingFromFavoritesReportsTheChange() {
        PlaylistSongActivity screen = open("Favorites", playlist("Favorites", "City Walk", "Evening Rain"));
        RecyclerView list = screen.findViewById(R.id.fav_recycler_view);
        row(list, 1).performLongClick();
        pick(2);
        assertEquals(Arrays.asList("City Walk"), titles(list));
        assertEquals(147, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("FAV_CHANGE", false));
    }

    private PlaylistSongActivity open(String name, long id) {
        // as PlaylistAdapter opens it
        return launch(PlaylistSongActivity.class, new Intent(app, PlaylistSongActivity.class)
                .putExtra("PLAYLIST_NAME", name).putExtra("PLAYLIST_ID", id)
                .setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
    }

    private long playlist(String name, String... titles) {
        long id = MediaUtils.createPlaylist(app, name);
        MediaUtils.addSongsToPlaylist(app, id, songs(titles), "");
        return id;
    }

    private ArrayList<Song> songs(String... titles) {
        ArrayList<Song> songs = new ArrayList<>();
        for (String title : titles) {
            songs.add(song(title));
        }
        return songs;
    }

    private static View row(RecyclerView list, int position) {
        // Idles first so the list has laid out and bound its rows.
        // findViewHolderForAdapterPosition returns null for a position with no bound row.
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // The first text in a row is taken as its title.
            titles.add(texts(row(list, i)).get(0));
        }
        return titles;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(int item) {
        // Clicks the dialog's list item at that position, using the position as its id too, then
        // idles so the dialog's action completes.
        dialog().getListView().performItemClick(null, item, item);
        idle();
    }

    /** Types the name into the open name dialog and confirms it. */
    private static void type(String name) {
        ((EditText) dialog().findViewById(R.id.editText)).setText(name);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
