/*
 * Binds Artist rows to the shared row_list holder and sends clicks and long clicks to the hosting
 * context through SongAdapter.ArtistListener, using the row's current adapter position. The list
 * is held by reference, so TabActivity's removals through getArtists appear once the adapter is
 * notified. Unlike AlbumAdapter, selection changes are not reported to the listener.
 */
package com.zensanix.musicplayermp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zensanix.musicplayermp3.dialog.SelectableAdapter;
import com.zensanix.musicplayermp3.model.Artist;

import java.util.ArrayList;

/**
 * Artist rows on the row_list layout with AlbumAdapter.AlbumHolder, as PlaylistAdapter does. The
 * constructor throws ClassCastException unless the context implements SongAdapter.ArtistListener.
 */
public class ArtistAdapter extends SelectableAdapter<AlbumAdapter.AlbumHolder> {

    private final ArrayList<Artist> artists;
    /**
     * Kept only to read the count string resources while binding.
     */
    private Context context;
    private SongAdapter.ArtistListener listener;

    public ArtistAdapter(Context context, ArrayList<Artist> artists) {
        this.context = context;
        this.artists = artists;
        this.listener = (SongAdapter.ArtistListener) context;
    }

    /**
     * The artist rows themselves; TabActivity removes deleted artists from this list.
     */
    public ArrayList<Artist> getArtists() {
        return artists;
    }

    @Override
    public AlbumAdapter.AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_list, parent, false);
        final AlbumAdapter.AlbumHolder holder = new AlbumAdapter.AlbumHolder(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up at click time, so a row that is being removed (NO_POSITION) triggers
                // nothing.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    listener.onArtistClick(pos, artists.get(pos).getName(), artists.get(pos).getId());
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    // Returning false leaves the long press unconsumed.
                    return false;
                } else {
                    listener.onArtistLongClick(pos);
                    return true;
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(AlbumAdapter.AlbumHolder holder, int position) {
        Artist artist = artists.get(position);
        // For 3 albums and 12 songs the subtitle is "3", the count_albums text, ", ", "12" and the
        // songs text, joined as they stand.
        holder.titleText.setText(artist.getName());
        // Counts and labels are joined directly, so the spacing comes from the string resources.
        holder.subtitleText.setText(artist.getAlbumCount() + context.getString(R.string.count_albums) + ", "
                + artist.getSongCount() + context.getString(R.string.songs));
        // Every artist row gets the same person icon; no art is loaded.
        holder.icon.setImageResource(R.drawable.ic_person_white_48dp);
        // INVISIBLE rather than GONE keeps the row the same size whether selected or not.
        holder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }
}
