/*
 * Tests the theme chooser. Picking a free theme stores its index under theme_index and recolours
 * the window. A locked pro theme with no reward shows the no-ads dialog and leaves the stored
 * theme as it was. A pro theme unlocked by a reward is read back as the same pro entry by the home
 * and playlist screens. Rows are found through each tab's RecyclerView, located by fragment class,
 * and every tap idles the main looper before preferences or view backgrounds are checked.
 */
package com.zensanix.musicplayermp3;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zensanix.musicplayermp3.activities.MainActivity;
import com.zensanix.musicplayermp3.activities.PlaylistActivity;
import com.zensanix.musicplayermp3.activities.ThemeChooserActivity;
import com.zensanix.musicplayermp3.dialog.ThemeAdapter;
import com.zensanix.musicplayermp3.fragment.LockableThemeFragment;
import com.zensanix.musicplayermp3.fragment.ThemeFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ThemeChooserTest extends TestBase {

    @Test
    public void freeThemeAppliesAndProThemeStaysLocked() {
        ThemeChooserActivity chooser = launchChooser();
        // Free row 2 should be stored as index 2 and paint the window with theme_back_2.
        tap(grid(chooser, ThemeFragment.class), 2);
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("theme_index", 0));
        assertEquals(color(R.color.theme_back_2), background(chooser.getWindow().getDecorView()));

        // The stub rewarded ad never loads, so tapping pro row 0 gets the dialog instead of a
        // theme, and index 2 and its colour stay.
        tap(grid(chooser, LockableThemeFragment.class), 0);
        Dialog sorry = ShadowDialog.getLatestDialog();
        assertTrue(sorry.isShowing());
        assertTrue(texts(sorry.getWindow().getDecorView()).contains("No advertisements available"));
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("theme_index", 0));
        assertEquals(color(R.color.theme_back_2), background(chooser.getWindow().getDecorView()));
    }

    @Test
    public void storedThemeIndexMapsToTheSameFreeOrProEntryOnEveryScreen() {
        ThemeChooserActivity chooser = launchChooser();
        // An ad that fills and rewards (the stand-in's never does) unlocks pro theme 1, which then applies
        chooser.onRewardedVideoAdLoaded();
        // The row is tapped once before onRewarded is called and once after it, and the pro
        // background is checked only after the second tap.
        tap(grid(chooser, LockableThemeFragment.class), 1);
        chooser.onRewarded(null);
        idle();
        tap(grid(chooser, LockableThemeFragment.class), 1);
        assertEquals(color(R.color.theme_pro_back_1), background(chooser.getWindow().getDecorView()));

        // The stored index reads back as pro entry 1 for the window, the drawer and the toolbar
        MainActivity home = launch(MainActivity.class, new Intent(app, MainActivity.class));
        assertEquals(color(R.color.theme_pro_back_1), background(home.getWindow().getDecorView()));
        assertEquals(color(R.color.theme_pro_back_1), background(home.getNavigationView()));
        PlaylistActivity playlists = launch(PlaylistActivity.class, new Intent(app, PlaylistActivity.class));
        assertEquals(color(R.color.theme_pro_tool_1), background(playlists.findViewById(R.id.include)));

        // The chooser reopens on the pro tab with row 1 ticked; the last free theme clears that tick
        chooser = launchChooser();
        // Pager page 1 is the pro tab.
        assertEquals(1, ((ViewPager) chooser.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("SELECTED", tick(grid(chooser, LockableThemeFragment.class), 1).getTag());
        // Free row 5 replaces the pro choice, so the pro tick hides and the playlist screen takes
        // theme_back_5 for its window and theme_tool_5 for its toolbar.
        tap(grid(chooser, ThemeFragment.class), 5);
        idle();
        assertEquals(View.GONE, tick(grid(chooser, LockableThemeFragment.class), 1).getVisibility());
        playlists = launch(PlaylistActivity.class, new Intent(app, PlaylistActivity.class));
        assertEquals(color(R.color.theme_back_5), background(playlists.getWindow().getDecorView()));
        assertEquals(color(R.color.theme_tool_5), background(playlists.findViewById(R.id.include)));
    }

    /** Opened as the settings screen opens it. */
    private ThemeChooserActivity launchChooser() {
        return launch(ThemeChooserActivity.class, new Intent(app, ThemeChooserActivity.class));
    }

    private static RecyclerView grid(ThemeChooserActivity chooser, Class<? extends Fragment> tab) {
        for (Fragment fragment : chooser.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                // Only fragments the manager holds at this moment are searched. A tab that has not
                // been created fails with its class name.
                return fragment.getView().findViewById(R.id.theme_recyclerView);
            }
        }
        throw new AssertionError("No tab " + tab.getSimpleName());
    }

    private static void tap(RecyclerView grid, int row) {
        // The row must already be laid out, or findViewHolderForAdapterPosition gives null.
        grid.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
    }

    private static View tick(RecyclerView grid, int row) {
        return ((ThemeAdapter.ThemeHolder) grid.findViewHolderForAdapterPosition(row)).tickImage;
    }

    private int color(int res) {
        return ContextCompat.getColor(app, res);
    }

    private static int background(View view) {
        // The view's background must be a ColorDrawable, or the cast throws.
        return ((ColorDrawable) view.getBackground()).getColor();
    }
}
