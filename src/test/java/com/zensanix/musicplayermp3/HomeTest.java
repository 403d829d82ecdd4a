/*
 * Launches the home screen against the four-song library and checks its section counts. It also
 * checks that the first grid tile opens the library tabs for a result, and that a favorites-change
 * result makes the screen recount.
 */
package com.zensanix.musicplayermp3;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.zensanix.musicplayermp3.activities.MainActivity;
import com.zensanix.musicplayermp3.activities.SetActivity;
import com.zensanix.musicplayermp3.activities.TabActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends TestBase {

    @Test
    public void homeShowsSectionCountsOpensTabsAndRefreshesFavorites() {
        MainActivity home = launch(MainActivity.class, new Intent(app, MainActivity.class));
        List<String> shown = texts(home.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("4 songs"));
        assertTrue(shown.toString(), shown.contains("2 albums"));
        assertTrue(shown.toString(), shown.contains("2 artists"));
        // Favorites is still empty, so one tile reads 0 songs; the refresh below turns it into 1
        // songs.
        assertTrue(shown.toString(), shown.contains("0 songs"));

        RecyclerView grid = home.findViewById(R.id.home_recycler_view);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult tab = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(TabActivity.class.getName(), tab.intent.getComponent().getClassName());
        assertEquals(0, tab.intent.getIntExtra("SELECT_TAB", -1));
        // The home screen handles FAV_CHANGE only when it comes back under this same code, 147.
        assertEquals(147, tab.requestCode);

        // A favorite added on another screen comes back as result 147 with FAV_CHANGE
        MediaUtils.addSongToPlaylist(app, MediaUtils.getOrCreatePlaylist(app, "Favorites"), song("City Walk"), "");
        // The result reuses the tab intent and code 147 with FAV_CHANGE set, the same pair
        // LibraryScreensTest expects each screen to report.
        shadowOf(home).receiveResult(tab.intent, 147, new Intent().putExtra("FAV_CHANGE", true));
        idle();
        assertTrue(texts(grid).toString(), texts(grid).contains("1 songs"));

        shadowOf(home).clickMenuItem(R.id.action_setting);
        assertEquals(SetActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
