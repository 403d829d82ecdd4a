package com.zensanix.musicplayermp3;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensanix.musicplayermp3.model.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * The "all songs" tab. The sort choice is kept under TRACK_SORT_ID in the activity's private
 * preferences, where TabActivity reads it to check the sort menu.
 */
public class SongListFragment extends Fragment {

    /**
     * Sort columns by the order of the items in R.menu.sort_song.
     */
    private static final String[] SORT_ORDERS = {"title_key", "artist_key", "album_key", "date_added DESC"};

    private RecyclerView recyclerView;
    private FavoriteSongAdapter songAdapter;
    private long favoritesId;

    public FavoriteSongAdapter getSongAdapter() {
        return songAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.recycle_list, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) rootView.findViewById(R.id.fastscroller);
        TextView emptyTextView = (TextView) rootView.findViewById(R.id.empty_text);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        favoritesId = MediaUtils.getOrCreatePlaylist(getActivity(), "Favorites");
        songAdapter = new FavoriteSongAdapter(getActivity(), loadSongs(), favoritesId);
        recyclerView.setAdapter(songAdapter);
        if (songAdapter.getItemCount() == 0) {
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
     * Queries every song in the stored sort order and marks those in the Favorites playlist.
     */
    private ArrayList<Song> loadSongs() {
        int sortId = getActivity().getPreferences(Context.MODE_PRIVATE).getInt("TRACK_SORT_ID", 0);
        ArrayList<Song> allSongs = MediaUtils.getSongs(getActivity(), SORT_ORDERS[sortId]);
        if (favoritesId != -1) {
            ArrayList<Song> songFav = MediaUtils.getPlaylistSongs(getActivity(), favoritesId);
            for (int i = 0; i < songFav.size(); i++) {
                int index = allSongs.indexOf(songFav.get(i));
                if (index != -1) {
                    allSongs.get(index).setFavorite(true);
                }
            }
        }
        return allSongs;
    }

    /**
     * Stores the chosen sort and reloads the list in place, so the adapter keeps its list object.
     */
    public void sortSongs(int order) {
        getActivity().getPreferences(Context.MODE_PRIVATE).edit().putInt("TRACK_SORT_ID", order).apply();
        ArrayList<Song> sorted = loadSongs();
        songAdapter.getSongs().clear();
        songAdapter.getSongs().addAll(sorted);
        songAdapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
    }

    public void toggleSelection(int position) {
        songAdapter.toggleSelection(position);
    }

    public int getSelectionCount() {
        return songAdapter.getSelectedCount();
    }

    public void clearSelection() {
        songAdapter.clearSelections();
    }

    public ArrayList<Song> getSelectedSongs() {
        List<Integer> selectedPositions = songAdapter.getSelectedPositions();
        ArrayList<Song> songs = new ArrayList<Song>();
        for (Integer index : selectedPositions) {
            songs.add(songAdapter.getSongs().get(index));
        }
        return songs;
    }

    public ArrayList<Song> getSongs() {
        return songAdapter.getSongs();
    }

    public void replaceSelectedSong(Song replacementSong) {
        Integer selectedIndex = songAdapter.getSelectedPositions().get(0);
        songAdapter.getSongs().set(selectedIndex, replacementSong);
        songAdapter.notifyItemChanged(selectedIndex);
    }

}
