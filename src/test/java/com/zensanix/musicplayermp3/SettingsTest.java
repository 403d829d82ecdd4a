/*
 * Opens the settings screen and checks two of its entries. The first entry starts the theme
 * chooser. The second opens a dialog whose first option stores album view mode 0 and changes the
 * entry's shown text from "Grid" to "List". The test then opens the tabs screen on tab 1 and
 * checks that the albums fragment reads the stored mode and lays its albums out as a plain list.
 */
package com.zensanix.musicplayermp3;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.zensanix.musicplayermp3.activities.SetActivity;
import com.zensanix.musicplayermp3.activities.TabActivity;
import com.zensanix.musicplayermp3.activities.ThemeChooserActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends TestBase {

    @Test
    public void themeEntryOpensChooserAndAlbumViewOptionSetsTheAlbumsTab() {
        SetActivity settings = launch(SetActivity.class, new Intent(app, SetActivity.class));
        ListView entries = settings.findViewById(android.R.id.list);
        // The list's texts are passed as the message so a failure shows what the entries said.
        assertTrue(texts(entries).toString(), texts(entries).contains("Grid"));

        entries.performItemClick(entries.getChildAt(0), 0, 0);
        assertEquals(ThemeChooserActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        entries.performItemClick(entries.getChildAt(1), 1, 1);
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getChildAt(0), 0, 0);
        idle();
        // The default of 1 makes this check fail unless 0 was actually written.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("ALBUM_VIEW_MODE", 1));
        assertTrue(texts(entries).toString(), texts(entries).contains("List"));

        // The albums tab shows the stored mode: a list, not the grid
        TabActivity tabs = launch(TabActivity.class, new Intent(app, TabActivity.class).putExtra("SELECT_TAB", 1));
        for (Fragment tab : tabs.getSupportFragmentManager().getFragments()) {
            if (tab instanceof AlbumListFragment) {
                RecyclerView albums = tab.getView().findViewById(R.id.my_recycler_view);
                // GridLayoutManager extends LinearLayoutManager, so the first check alone would
                // also pass for a grid.
                assertTrue(albums.getLayoutManager() instanceof LinearLayoutManager);
                assertFalse(albums.getLayoutManager() instanceof GridLayoutManager);
                // The test ends at the first albums fragment found; reaching the throw means none
                // was attached.
                return;
            }
        }
        throw new AssertionError("No albums tab");
    }
}
