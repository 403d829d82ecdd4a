/*
 * Shows the artists tab: onCreateView queries all artists in the media store's default artist
 * order, wraps them in an ArtistAdapter on a vertical list and switches to the empty text when
 * there are none. The selection helpers forward to that adapter, and getSelectedSongs expands the
 * selected artists into their songs. Those helpers need onCreateView to have run, since
 * artistAdapter is set only there.
 */
package com.zensanix.musicplayermp3;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensanix.musicplayermp3.model.Artist;
import com.zensanix.musicplayermp3.model.Song;

import java.util.ArrayList;

/**
 * The artists tab. Selection works on artist rows; the song helpers expand them into songs.
 */
public class ArtistListFragment extends Fragment {

    private RecyclerView recyclerView;
    private ArtistAdapter artistAdapter;

    public ArtistAdapter getArtistAdapter() {
        return artistAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.recycle_list, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) rootView.findViewById(R.id.fastscroller);
        TextView emptyTextView = (TextView) rootView.findViewById(R.id.empty_text);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        artistAdapter = new ArtistAdapter(getActivity(), MediaUtils.getArtists(getActivity()));
        recyclerView.setAdapter(artistAdapter);
        // The adapter is attached before the empty check, so the fragment has one to work with
        // either way.
        if (artistAdapter.getItemCount() == 0) {
            emptyTextView.setVisibility(View.VISIBLE);
            emptyTextView.setText(getString(R.string.no_songs));
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyTextView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        // The fast scroller is attached even when the list is hidden.
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setLayout(R.layout.fastscroller, R.id.fastscroller_handle);
        return rootView;
    }

    public void toggleSelection(int position) {
        artistAdapter.toggleSelection(position);
    }

    public int getSelectionCount() {
        return artistAdapter.getSelectedCount();
    }

    public void clearSelection() {
        artistAdapter.clearSelections();
    }

    /**
     * The selected Artist rows themselves, which TabActivity removes after a delete.
     */
    public ArrayList<Artist> getSelectedArtists() {
        ArrayList<Artist> selected = new ArrayList<Artist>();
        // Rows follow the order getSelectedPositions returns.
        for (Integer index : artistAdapter.getSelectedPositions()) {
            selected.add(artistAdapter.getArtists().get(index));
        }
        return selected;
    }

    /**
     * Every song of every selected artist, artist by artist.
     */
    public ArrayList<Song> getSelectedSongs() {
        ArrayList<Song> songs = new ArrayList<Song>();
        for (Artist artist : getSelectedArtists()) {
            // One query per artist, each ordered by title_key, so the result is grouped by artist
            // and sorted by title within each group.
            songs.addAll(MediaUtils.getArtistSongs(getActivity(), artist.getId()));
        }
        return songs;
    }

}
