/*
 * Shows the albums tab: onCreateView reads the saved sort index and view mode from the default
 * preferences, queries the albums and hands them to a new AlbumAdapter. sortAlbums and setViewMode
 * save their choice back and rebuild the content, and the selection helpers turn the adapter's
 * selected positions into Album rows or their songs. The sort, view-mode and selection methods
 * read albumAdapter, which only showAlbums sets, so they need onCreateView to have run.
 */
package com.zensanix.musicplayermp3;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensanix.musicplayermp3.model.Album;
import com.zensanix.musicplayermp3.model.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * The albums tab. SORT_ALBUM_ID and ALBUM_VIEW_MODE are kept in the default preferences, where
 * TabActivity and SettingsFragment read them.
 */
public class AlbumListFragment extends Fragment {

    /**
     * Sort columns by the order of the items in R.menu.sort_album.
     */
    private static final String[] SORT_ORDERS = {"album_key", "artist_key, album_key"};

    private RecyclerView recyclerView;
    private AlbumAdapter albumAdapter;

    public AlbumAdapter getAlbumAdapter() {
        return albumAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.recycle_list, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) rootView.findViewById(R.id.fastscroller);
        TextView emptyTextView = (TextView) rootView.findViewById(R.id.empty_text);
        // The stored index must stay within SORT_ORDERS: 0 sorts by album_key, 1 by artist and
        // then album.
        int sortId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("SORT_ALBUM_ID", 0);
        ArrayList<Album> albums = MediaUtils.getAlbums(getActivity(), SORT_ORDERS[sortId]);
        // With no saved choice the grid is used.
        showAlbums(albums, PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("ALBUM_VIEW_MODE", AlbumAdapter.GRID));
        // The adapter is attached even when the list is empty, so a later sort or mode change
        // still has an adapter to work on.
        if (albums.isEmpty()) {
            emptyTextView.setVisibility(View.VISIBLE);
            emptyTextView.setText(getString(R.string.no_songs));
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyTextView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setLayout(R.layout.fastscroller, R.id.fastscroller_handle);
        return rootView;
    }

    /**
     * A new adapter in the given mode over the same list, with a list or two-column grid.
     */
    private void showAlbums(ArrayList<Album> albums, int viewMode) {
        // GRID gets two columns; list mode and any other value get a vertical linear layout.
        if (viewMode == AlbumAdapter.GRID) {
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
        albumAdapter = new AlbumAdapter(getActivity(), albums, viewMode);
        recyclerView.setAdapter(albumAdapter);
    }

    public void sortAlbums(int order) {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("SORT_ALBUM_ID", order).apply();
        ArrayList<Album> sorted = MediaUtils.getAlbums(getActivity(), SORT_ORDERS[order]);
        // The adapter's own list is refilled in place instead of replaced, so the adapter and any
        // caller holding getAlbums keep the same object.
        albumAdapter.getAlbums().clear();
        albumAdapter.getAlbums().addAll(sorted);
        albumAdapter.notifyDataSetChanged();
        // Back to the top, because the old scroll position referred to the previous order.
        recyclerView.scrollToPosition(0);
    }

    public void setViewMode(int viewMode) {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("ALBUM_VIEW_MODE", viewMode).apply();
        // The current list is reused, so the chosen sort order carries over without a new query.
        showAlbums(albumAdapter.getAlbums(), viewMode);
    }

    public void toggleSelection(int position) {
        albumAdapter.toggleSelection(position);
    }

    public int getSelectionCount() {
        return albumAdapter.getSelectedCount();
    }

    public void clearSelection() {
        albumAdapter.clearSelections();
    }

    /**
     * The selected Album rows themselves, which TabActivity removes after a delete.
     */
    public ArrayList<Album> getSelectedAlbums() {
        ArrayList<Album> selected = new ArrayList<Album>();
        // Rows come out in the order getSelectedPositions returns them.
        for (Integer index : albumAdapter.getSelectedPositions()) {
            selected.add(albumAdapter.getAlbums().get(index));
        }
        return selected;
    }

    /**
     * Every song of every selected album, album by album.
     */
    public ArrayList<Song> getSelectedSongs() {
        ArrayList<Song> songs = new ArrayList<Song>();
        for (Album album : getSelectedAlbums()) {
            // One media store query per selected album, each ordered by track; an album with no
            // music rows adds nothing.
            songs.addAll(MediaUtils.getSongsByAlbum(getActivity(), album.getId()));
        }
        return songs;
    }

    /**
     * The first selected album, or null when nothing is selected.
     */
    public Album getSelectedAlbum() {
        List<Integer> selectedPositions = albumAdapter.getSelectedPositions();
        if (selectedPositions.isEmpty()) {
            return null;
        }
        return albumAdapter.getAlbums().get(selectedPositions.get(0));
    }

    public void replaceSelectedAlbum(Album replacementAlbum) {
        // Needs at least one selected row; with none, get(0) throws IndexOutOfBoundsException.
        // Only the first selected row is replaced and redrawn.
        Integer selectedIndex = albumAdapter.getSelectedPositions().get(0);
        albumAdapter.getAlbums().set(selectedIndex, replacementAlbum);
        albumAdapter.notifyItemChanged(selectedIndex);
    }

}
