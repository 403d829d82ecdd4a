/*
 * Shows songs in rows that reuse FavoriteSongAdapter's SongHolder and listener types, filled with
 * title, artist, formatted duration and album artwork. Taps and long presses go to the
 * FavoriteSongListener that the constructor casts from its context. Artwork is requested on each
 * bind from the album-art content URI for the song's album id, with a cache key tied to the file's
 * modification time.
 */
package com.zensanix.musicplayermp3;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.signature.ObjectKey;
import com.zensanix.musicplayermp3.model.Song;

import java.io.File;
import java.util.ArrayList;

public class SongAdapter extends RecyclerView.Adapter<FavoriteSongAdapter.SongHolder>
{
    private Context context;
    private final ArrayList<Song> songs;
    private FavoriteSongAdapter.FavoriteSongListener listener;
    
    public SongAdapter(Context context, ArrayList<Song> songs) {
        this.context = context;
        this.songs = songs;
        // Throws ClassCastException at construction when context does not implement
        // FavoriteSongAdapter.FavoriteSongListener.
        this.listener = (FavoriteSongAdapter.FavoriteSongListener)context;
    }
    
    @Override
    public FavoriteSongAdapter.SongHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        final View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_list_song, viewGroup, false);
        final FavoriteSongAdapter.SongHolder holder = new FavoriteSongAdapter.SongHolder(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // Read when the click happens rather than when the holder is made, because one
                // holder is rebound to many rows; NO_POSITION is ignored.
                final int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    // Hands over the whole list and the index rather than one song.
                    SongAdapter.this.listener.onSongClick(SongAdapter.this.songs, position);
                }
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(final View view) {
                boolean handled = false;
                // Same rule as a short click; returning false for NO_POSITION lets the long press fall
                // through unhandled.
                final int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    SongAdapter.this.listener.onSongLongClick(songs.get(position), position);
                    handled = true;
                }
                return handled;
            }
        });
        return holder;
    }
    
    @Override
    public void onBindViewHolder(final FavoriteSongAdapter.SongHolder holder, final int position) {
        holder.titleText.setText(songs.get(position).getTitle());
        holder.artistText.setText(songs.get(position).getArtist());
        holder.durationText.setText(MediaUtils.formatDuration(songs.get(position).getDuration()));
        // Appending the album id to this base gives one URI per album, e.g. album 42 ends in
        // ".../albumart/42".
        final Uri artworkBaseUri = Uri.parse("content://media/external/audio/albumart");
        final long albumId = songs.get(position).getAlbumId();
        // The file's modification time invalidates cached artwork when the file changes
        String cacheKey;
        // A null path uses the fixed key "blank". A path whose file is missing gives
        // lastModified() 0, so its key is "0".
        if (songs.get(position).getPath() != null) {
            cacheKey = String.valueOf(new File(songs.get(position).getPath()).lastModified());
        }
        else {
            cacheKey = "blank";
        }
        // Center crop is set first through applyOptions; the later with... calls add to those
        // options. The same audiotrack icon shows while loading and when the album has no loadable
        // artwork.
        ImageLoader.with(this.context).asDrawableFromUri(ContentUris.withAppendedId(artworkBaseUri, albumId)).applyOptions(com.bumptech.glide.request.RequestOptions.centerCropTransform()).withCacheKey(new ObjectKey(cacheKey)).withPlaceholder(R.drawable.ic_audiotrack_white_48dp).withError(R.drawable.ic_audiotrack_white_48dp).into(holder.thumbnail);
    }

    @Override
    public int getItemCount() {
        return this.songs.size();
    }

    /**
     * Removes from the list passed to the constructor, so the caller's list shrinks too. Only that
     * row is animated out and the other holders keep their views. An out-of-range position throws
     * from ArrayList.remove.
     */
    public void removeItem(int position) {
        songs.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Click callbacks carrying an artist's position, name and id; the long-click variant receives
     * only the position.
     */
    public interface ArtistListener {
        void onArtistClick(int position, String artistName, long artistId);
        void onArtistLongClick(int position);
    }
}
