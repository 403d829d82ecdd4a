/*
 * Shows a three-column grid of themes from a ProThemeAdapter and lets the host lock themes or
 * clear the current pick. onCreateView builds the grid and scrolls to the adapter's selected
 * index. lockTheme adds a position to the adapter's locked collection, saves the whole collection
 * as JSON in the default shared preferences, and redraws that row. clearSelection hides the tick
 * on the selected row and resets the selection to -1. lockTheme has no null check on themeAdapter,
 * so onCreateView must run before it.
 */
package com.zensanix.musicplayermp3.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.zensanix.musicplayermp3.GridSpacingDecoration;
import com.zensanix.musicplayermp3.R;
import com.zensanix.musicplayermp3.dialog.ProThemeAdapter;
import com.zensanix.musicplayermp3.dialog.ThemeAdapter;

public class LockableThemeFragment extends Fragment {

    private RecyclerView recyclerView;
    private ProThemeAdapter themeAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.theme_dialog, container, false);
        recyclerView = (RecyclerView) dialogView.findViewById(R.id.theme_recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        recyclerView.addItemDecoration(new GridSpacingDecoration(3, 50, true));
        themeAdapter = new ProThemeAdapter(getActivity(), null);
        recyclerView.setAdapter(themeAdapter);
        // Brings the theme that is already selected into view when the grid first opens.
        recyclerView.scrollToPosition(((ProThemeAdapter) recyclerView.getAdapter()).getSelectedIndex());
        return dialogView;
    }

    public void lockTheme(int position) {
        // The position goes into the adapter's own collection, so later binds see the lock before
        // it is saved.
        themeAdapter.getLockedThemes().add(position);
        // The whole collection is serialized, so each call replaces the stored "LOCKED" value
        // rather than appending to it.
        String json = new Gson().toJson(themeAdapter.getLockedThemes());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // apply() commits in memory at once and writes to disk in the background, so the caller
        // does not wait.
        preferences.edit().putString("LOCKED", json).apply();
        // Only the locked row is rebound, so it can redraw as locked without refreshing the rest
        // of the grid.
        themeAdapter.notifyItemChanged(position);
    }
    public void clearSelection(){
        if(themeAdapter != null){
            int checkedIndex = themeAdapter.getSelectedIndex();
            // A negative index means nothing is selected, and -1 is what this method itself stores
            // afterwards.
            if(checkedIndex >= 0) {
                // ProThemeAdapter rows must use ThemeAdapter.ThemeHolder for this cast to hold;
                // when no holder is returned (row off screen), the row is rebound when it shows.
                ThemeAdapter.ThemeHolder currentHolder = (ThemeAdapter.ThemeHolder) recyclerView.findViewHolderForAdapterPosition(checkedIndex);
                if(currentHolder != null) {
                    currentHolder.tickImage.setVisibility(View.GONE);
                }
                // The rebind request is queued before the index is reset; the row redraws on the
                // next layout pass.
                themeAdapter.notifyItemChanged(checkedIndex);
                themeAdapter.setSelectedIndex(-1);
            }
        }
    }
}
