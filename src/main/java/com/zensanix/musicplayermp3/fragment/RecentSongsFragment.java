/*
 * Lists the recently added songs with favorites flagged, in a single column with a fast scroller,
 * and offers selection helpers over its FavoriteSongAdapter. onCreateView loads the recent songs,
 * gets or creates the "Favorites" playlist, and marks each recent song that is also in that
 * playlist. It then passes the list and the playlist id to the adapter. If there are no songs, a
 * message replaces the list. The selection methods use songAdapter without a null check, so
 * onCreateView must run before any of them.
 */
package com.zensanix.musicplayermp3.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensanix.musicplayermp3.FavoriteSongAdapter;
import com.zensanix.musicplayermp3.MediaUtils;
import com.zensanix.musicplayermp3.R;
import com.zensanix.musicplayermp3.RecyclerViewFastScroller;
import com.zensanix.musicplayermp3.model.Song;

import java.util.ArrayList;
import java.util.List;

public class RecentSongsFragment extends Fragment {

    private RecyclerView recyclerView;
    private FavoriteSongAdapter songAdapter;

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
        ArrayList<Song> allSongs = MediaUtils.getRecentlyAddedSongs(getActivity());
        //get list of favorite songs(if there is)
        long favoritesId = MediaUtils.getOrCreatePlaylist(getActivity(), "Favorites");
        if (favoritesId != -1) {
            ArrayList<Song> songFav = MediaUtils.getPlaylistSongs(getActivity(), favoritesId);
            for (int i = 0; i < songFav.size(); i++) {
                //scan for this song in allSongs list
                int index = allSongs.indexOf(songFav.get(i));
                if (index != -1) {
                    //set song as favorite
                    allSongs.get(index).setFavorite(true);
                }
            }
        }
        songAdapter = new FavoriteSongAdapter(getActivity(), allSongs, favoritesId);
        recyclerView.setAdapter(songAdapter);
        // An empty list hides the RecyclerView and shows the "no recently added songs" text
        // instead.
        if(songAdapter.getItemCount() == 0){
            emptyTextView.setVisibility(View.VISIBLE);
            emptyTextView.setText(getString(R.string.no_recently_added_songs));
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyTextView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        // The fast scroller is attached after the adapter is set and is wired up even when the
        // list is empty.
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setLayout(R.layout.fastscroller, R.id.fastscroller_handle);
        return rootView;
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
        // Songs come back in the order getSelectedPositions gives. Each position must still be
        // valid in the adapter's current song list.
        for (Integer index : selectedPositions) {
            songs.add(songAdapter.getSongs().get(index));
        }
        return songs;
    }

    public ArrayList<Song> getSongs(){
        return songAdapter.getSongs();
    }


    public void replaceSelectedSong(Song replacementSong) {
        // Only the first selected position is used. On an empty selection, List.get(0) throws
        // IndexOutOfBoundsException.
        Integer selectedIndex = songAdapter.getSelectedPositions().get(0);
        songAdapter.getSongs().set(selectedIndex, replacementSong);
        // The song is replaced in the adapter's own list, so only that row needs rebinding.
        songAdapter.notifyItemChanged(selectedIndex);
    }

}
