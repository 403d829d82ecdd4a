/*
 * Shows a three-column grid of themes from a plain ThemeAdapter, with no locking or saved state.
 * onCreateView builds the grid and scrolls to the adapter's selected index. clearSelection hides
 * the tick on the selected row, queues a rebind and resets the selection to -1. clearSelection
 * does nothing until onCreateView has created the adapter.
 */
package com.zensanix.musicplayermp3.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zensanix.musicplayermp3.GridSpacingDecoration;
import com.zensanix.musicplayermp3.R;
import com.zensanix.musicplayermp3.dialog.ThemeAdapter;

public class ThemeFragment extends Fragment {

    private RecyclerView recyclerView;
    private ThemeAdapter themeAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.theme_dialog, container, false);
        recyclerView = (RecyclerView) dialogView.findViewById(R.id.theme_recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        recyclerView.addItemDecoration(new GridSpacingDecoration(3, 50, true));
        themeAdapter = new ThemeAdapter(getActivity(), null);
        recyclerView.setAdapter(themeAdapter);
        // Opens the grid on the theme that is already selected.
        recyclerView.scrollToPosition(((ThemeAdapter) recyclerView.getAdapter()).getSelectedIndex());
        return dialogView;
    }
    public void clearSelection(){
        if(themeAdapter != null){
            int checkedIndex = themeAdapter.getSelectedIndex();
            // The -1 stored below marks no selection, so a second call does nothing.
            if(checkedIndex >= 0) {
                ThemeAdapter.ThemeHolder currentHolder = (ThemeAdapter.ThemeHolder) recyclerView.findViewHolderForAdapterPosition(checkedIndex);
                // The selected index is always reset; when no holder comes back for that position
                // (row off screen), the row is rebound when it shows.
                if(currentHolder != null) {
                    currentHolder.tickImage.setVisibility(View.GONE);
                }
                // The rebind is queued before the reset, so when the row redraws it no longer
                // counts as selected.
                themeAdapter.notifyItemChanged(checkedIndex);
                themeAdapter.setSelectedIndex(-1);
            }
        }
    }
}
