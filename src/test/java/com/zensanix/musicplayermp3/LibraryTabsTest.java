/*
 * Drives the library tabs screen, whose songs, albums, artists and newest-first pages sit at
 * indices 0 to 3, against the four-song library. It covers taps, the shuffle button, the
 * long-press selection mode and its menus, sorting and view mode. Selection actions go through
 * actionMode(), read from a private field by reflection, and action(), which fires a menu item and
 * idles. Popups and dialogs are always the latest ones shown. list() reads whatever page
 * currentFragment holds, so tab changes go through selectTab(), and a relaunch with openTab()
 * checks which choices the preferences keep.
 */
package com.zensanix.musicplayermp3;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zensanix.musicplayermp3.activities.TabActivity;
import com.zensanix.musicplayermp3.activities.TagEditActivity;
import com.zensanix.musicplayermp3.model.Song;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LibraryTabsTest extends TestBase {

    @Test
    public void tabsListTheLibraryTapPlaysAndFabShuffles() {
        ContentValues newest = new ContentValues();
        // DATE_ADDED is in seconds, hence the division by 1000; a time 60 s ahead makes Night
        // Drive the newest song.
        newest.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000 + 60);
        app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, newest,
                MediaStore.Audio.Media.TITLE + "=?", new String[]{"Night Drive"});
        TabActivity tabs = openTab(0);
        // The default song order is by title, which puts Night Drive last here.
        assertEquals(Arrays.asList("City Walk", "Evening Rain", "Morning Light", "Night Drive"), column(tabs, R.id.songTitleText));

        row(tabs, 1).performClick();
        idle();
        // The queue is the whole library in title_key order, with position 1 being the tapped
        // Evening Rain.
        assertEquals(MediaUtils.getSongs(app, "title_key"), service.getSongQueue());
        assertEquals(1, service.getSongPosition());
        assertTrue(service.getMediaPlayer().isPlaying());
        assertEquals("Evening Rain", ((TextView) tabs.findViewById(R.id.textView4)).getText().toString());

        selectTab(tabs, 1);
        // texts() gathers every TextView in row order, so each album gives its name and then its
        // artist.
        assertEquals(Arrays.asList("Blue Hours", "Anna Berg", "Streets", "Tom Lake"), texts(list(tabs)));
        selectTab(tabs, 2);
        assertEquals(Arrays.asList("Anna Berg", "Tom Lake"), column(tabs, R.id.textView));

        // Newest first; its tap plays this list, not the songs tab's queue of the same size
        selectTab(tabs, 3);
        assertEquals(4, list(tabs).getAdapter().getItemCount());
        assertEquals("Night Drive", column(tabs, R.id.songTitleText).get(0));
        row(tabs, 0).performClick();
        idle();
        assertEquals("Night Drive", service.getSongQueue().get(service.getSongPosition()).getTitle());
        assertEquals("Night Drive", ((TextView) tabs.findViewById(R.id.textView4)).getText().toString());

        tabs.findViewById(R.id.fab).performClick();
        idle();
        // The button shuffles the same four songs and restarts at position 0; only membership is
        // checked, not order.
        assertTrue(service.isShuffled());
        assertEquals(0, service.getSongPosition());
        assertEquals(4, service.getSongQueue().size());
        assertTrue(service.getSongQueue().containsAll(MediaUtils.getSongs(app, "title_key")));
    }

    @Test
    public void selectionPlaysNextQueuesAlbumsAndAddsToPlaylists() {
        TabActivity tabs = openTab(0);
        // Plays from City Walk, so the queue starts as the four songs in title order at position
        // 0.
        row(tabs, 0).performClick();
        // The long press starts a selection with Night Drive; in selection mode the next tap adds
        // Morning Light instead of playing.
        row(tabs, 3).performLongClick();
        row(tabs, 2).performClick();
        assertEquals("2 selected", actionMode(tabs).getTitle().toString());
        action(tabs, R.id.menu_mode_play_next);
        // Both selected songs go right after the playing City Walk in list order, Morning Light
        // before Night Drive, even though Night Drive was picked first; the old entries follow.
        assertEquals(Arrays.asList("City Walk", "Morning Light", "Night Drive", "Evening Rain", "Morning Light", "Night Drive"),
                titles(service.getSongQueue()));
        assertEquals("Will play next", ShadowToast.getTextOfLatestToast());

        // An album stands for its songs in track order; a page change ends the former selection
        selectTab(tabs, 1);
        assertNull(actionMode(tabs));
        // Row 1 is Streets, whose songs City Walk and Night Drive land at queue indices 6 and 7.
        row(tabs, 1).performLongClick();
        action(tabs, R.id.menu_mode_add_to_queue);
        assertEquals(Arrays.asList("City Walk", "Night Drive"), titles(service.getSongQueue()).subList(6, 8));

        // The playlist menu's first entry makes a new playlist of the selection, the others add to one
        action(tabs, R.id.menu_mode_add_to_playlist);
        clickPopupItem(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Road");
        // Confirming creates Road holding the selection in track order.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        long road = MediaUtils.getPlaylistIdByName(app, "Road");
        assertEquals(Arrays.asList("City Walk", "Night Drive"), titles(MediaUtils.getPlaylistSongs(app, road)));

        selectTab(tabs, 2);
        // Artist row 0 is Anna Berg, whose two songs are appended to Road after the Streets pair.
        row(tabs, 0).performLongClick();
        action(tabs, R.id.menu_mode_add_to_playlist);
        // The popup position of Road equals its index in getPlaylistNames.
        clickPopupItem(Arrays.asList(MediaUtils.getPlaylistNames(app)).indexOf("Road"));
        assertEquals(Arrays.asList("City Walk", "Night Drive", "Evening Rain", "Morning Light"),
                titles(MediaUtils.getPlaylistSongs(app, road)));
        assertEquals("Added to playlist Road", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareRingtoneAndTagEditWorkOnTheSelectedSongs() {
        TabActivity tabs = openTab(0);
        row(tabs, 0).performLongClick();
        // Tag editing is offered while a single song is selected and hidden once a second one is
        // added.
        assertTrue(actionMode(tabs).getMenu().findItem(R.id.menu_edit_tag).isVisible());
        row(tabs, 3).performClick();
        assertFalse(actionMode(tabs).getMenu().findItem(R.id.menu_edit_tag).isVisible());

        action(tabs, R.id.menu_mode_share_song);
        // The started intent carries the send intent as EXTRA_INTENT; its streams are the two
        // songs' media store URIs in list order.
        Intent send = shadowOf(tabs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(Arrays.asList(songUri("City Walk"), songUri("Night Drive")),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // Without the right to write settings the app asks for it and sets nothing
        writeSettings(AppOpsManager.MODE_ERRORED);
        action(tabs, R.id.action_set_as_ringtone);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(tabs).getNextStartedActivity().getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With the op allowed, the first selected song, City Walk, becomes the default ringtone.
        action(tabs, R.id.action_set_as_ringtone);
        assertEquals(songUri("City Walk"), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // After the tag editor the row is read again from the media store
        row(tabs, 3).performClick();
        action(tabs, R.id.menu_edit_tag);
        ShadowActivity.IntentForResult edit = shadowOf(tabs).getNextStartedActivityForResult();
        assertEquals(TagEditActivity.class.getName(), edit.intent.getComponent().getClassName());
        Song city = edit.intent.getParcelableExtra("SONG");
        assertEquals("City Walk", city.getTitle());
        // The title change is already in the media store when the OK result arrives, so the reload
        // has something new to read.
        MediaUtils.updateSongTags(app, city, "Park Walk", city.getAlbum(), city.getArtist());
        shadowOf(tabs).receiveResult(edit.intent, Activity.RESULT_OK, new Intent());
        idle();
        // Park Walk stays at position 0, where City Walk was, although by title it would sort
        // last, so the row is updated in place rather than the list being re-sorted.
        assertEquals("Park Walk", column(tabs, R.id.songTitleText).get(0));
    }

    @Test
    public void deleteRemovesDeletedSongsAndKeepsThoseItCannotDelete() {
        // Evening Rain's file is removed beforehand while its media store entry stays, so deleting
        // it fails and it must remain listed.
        File evening = new File(song("Evening Rain").getPath());
        File morning = new File(song("Morning Light").getPath());
        assertTrue(evening.delete());
        TabActivity tabs = openTab(0);
        // Selects Evening Rain (row 1) and Morning Light (row 2).
        row(tabs, 1).performLongClick();
        row(tabs, 2).performClick();
        action(tabs, R.id.menu_mode_delete);
        confirm();
        // The first delete asks for the storage tree, then goes on with the grant
        confirm();
        Intent pick = shadowOf(tabs).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:");
        shadowOf(tabs).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        idle();

        // The failure toast shows even though Morning Light was deleted, since one selected song
        // could not be.
        assertEquals("Could not delete the songs", ShadowToast.getTextOfLatestToast());
        assertFalse(morning.exists());
        assertEquals(Arrays.asList("City Walk", "Evening Rain", "Night Drive"), titles(MediaUtils.getSongs(app, "title_key")));
        assertEquals(Arrays.asList("City Walk", "Evening Rain", "Night Drive"), column(tabs, R.id.songTitleText));
        assertNull(actionMode(tabs));

        // Row 2 is now Night Drive; with the earlier tree grant in place, a single confirm is
        // enough.
        row(tabs, 2).performLongClick();
        action(tabs, R.id.menu_mode_delete);
        confirm();
        // The count covers only the songs actually removed, here 1.
        assertEquals("1 songs deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("City Walk", "Evening Rain"), column(tabs, R.id.songTitleText));
        assertEquals(Arrays.asList("City Walk", "Evening Rain"), titles(MediaUtils.getSongs(app, "title_key")));
    }

    @Test
    public void sortOrdersAndAlbumViewModeSurviveARelaunch() {
        // Renaming Streets to Avenue puts it first by name, so the second album sort can be seen
        // to change the order.
        MediaUtils.renameAlbum(app, song("City Walk").getAlbumId(), "Avenue");
        TabActivity tabs = openTab(0);
        shadowOf(tabs).clickMenuItem(R.id.action_sorting);
        assertTrue(popupItem(0).isChecked());
        // Sort item 1 orders songs by artist, which puts the two Anna Berg songs first.
        clickPopupItem(1);
        List<String> byArtist = Arrays.asList("Anna Berg", "Anna Berg", "Tom Lake", "Tom Lake");
        assertEquals(byArtist, column(tabs, R.id.songArtistText));

        selectTab(tabs, 1);
        assertEquals(Arrays.asList("Avenue", "Blue Hours"), column(tabs, R.id.textView));
        // The albums page starts as a grid; view mode item 0 below switches it to a plain list.
        assertTrue(list(tabs).getLayoutManager() instanceof GridLayoutManager);
        shadowOf(tabs).clickMenuItem(R.id.action_sorting);
        clickPopupItem(1);
        shadowOf(tabs).clickMenuItem(R.id.action_view_mode);
        clickPopupItem(0);
        assertEquals(Arrays.asList("Blue Hours", "Avenue"), column(tabs, R.id.textView));
        assertFalse(list(tabs).getLayoutManager() instanceof GridLayoutManager);

        TabActivity again = openTab(0);
        // The song sort is kept in this activity's own preferences under TRACK_SORT_ID, while the
        // album sort is in the app's default preferences under SORT_ALBUM_ID.
        assertEquals(1, again.getPreferences(Context.MODE_PRIVATE).getInt("TRACK_SORT_ID", 0));
        assertEquals(byArtist, column(again, R.id.songArtistText));
        shadowOf(again).clickMenuItem(R.id.action_sorting);
        assertTrue(popupItem(1).isChecked());
        selectTab(again, 1);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("SORT_ALBUM_ID", 0));
        assertEquals(Arrays.asList("Blue Hours", "Avenue"), column(again, R.id.textView));
        assertFalse(list(again).getLayoutManager() instanceof GridLayoutManager);
    }

    private TabActivity openTab(int tab) {
        // As the home grid starts it
        return launch(TabActivity.class, new Intent(app, TabActivity.class).putExtra("SELECT_TAB", tab));
    }

    private void writeSettings(int mode) {
        // Sets the op for this process's uid and package, which the ringtone action checks before
        // writing settings.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    private static void selectTab(TabActivity tabs, int tab) {
        ((TabLayout) tabs.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        idle();
    }

    private static RecyclerView list(TabActivity tabs) {
        // Reads whichever page currentFragment holds, so it must follow a selectTab() and an idle.
        return tabs.currentFragment.getView().findViewById(R.id.my_recycler_view);
    }

    private static View row(TabActivity tabs, int position) {
        // No idle here; column() and other callers idle first so the rows are laid out.
        return list(tabs).findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> column(TabActivity tabs, int id) {
        idle();
        List<String> column = new ArrayList<>();
        for (int i = 0; i < list(tabs).getAdapter().getItemCount(); i++) {
            // Takes the TextView with the given id from each row in adapter order.
            column.add(((TextView) row(tabs, i).findViewById(id)).getText().toString());
        }
        return column;
    }

    private Uri songUri(String title) {
        // A song's content URI is the external audio URI with its media store id appended.
        return Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(song(title).getId()));
    }

    /** The selection mode the long press started; its items are in the overflow. */
    private static ActionMode actionMode(TabActivity tabs) {
        try {
            // The field is private; it holds null while no selection mode is active.
            java.lang.reflect.Field field = TabActivity.class.getDeclaredField("actionMode");
            field.setAccessible(true);
            return (ActionMode) field.get(tabs);
        } catch (ReflectiveOperationException e) {
            // If the field cannot be read, the test fails with an assertion error that carries the
            // reflection exception.
            throw new AssertionError(e);
        }
    }

    private static void action(TabActivity tabs, int id) {
        // performIdentifierAction returns false when no item with this id handled the call, which
        // fails the test here.
        assertTrue(actionMode(tabs).getMenu().performIdentifierAction(id, 0));
        idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private ListView popupList() {
        idle();
        // The popup's content view may wrap the list, so find() searches it for the first
        // ListView.
        return find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class);
    }

    private MenuItemImpl popupItem(int position) {
        // The cast to MenuItemImpl is needed to read the checked state of a sort entry.
        return (MenuItemImpl) popupList().getAdapter().getItem(position);
    }

    private void clickPopupItem(int position) {
        ListView items = popupList();
        // Passes the adapter's item id along with the position, as a real click would.
        items.performItemClick(null, position, items.getAdapter().getItemId(position));
        idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first, parents before children; the first match wins, and null comes back
        // when nothing matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
