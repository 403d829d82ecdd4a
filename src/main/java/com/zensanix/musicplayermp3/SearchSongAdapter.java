/*
 * Shows search results as song rows, using FavoriteSongAdapter.SongHolder with the row_list_song
 * layout, and forwards taps and long presses to the hosting Context as a FavoriteSongListener. The
 * adapter owns a copy of the list. updateSongs turns a new result list into removals, insertions
 * and moves, so RecyclerView can animate each change instead of redrawing everything.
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

public class SearchSongAdapter extends RecyclerView.Adapter {

    private ArrayList<Song> songs;
    private Context context;
    private FavoriteSongAdapter.FavoriteSongListener listener;

    public SearchSongAdapter(Context context, ArrayList<Song> songs) {
        this.context = context;
        // Copied so the adapter's in-place edits never reach the caller's list.
        this.songs = new ArrayList<>(songs);
        // Throws ClassCastException here if the Context does not implement the listener.
        this.listener = (FavoriteSongAdapter.FavoriteSongListener) context;
    }

    public FavoriteSongAdapter.SongHolder createHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.row_list_song, parent, false);

        final FavoriteSongAdapter.SongHolder holder = new FavoriteSongAdapter.SongHolder(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();

                if (pos != RecyclerView.NO_POSITION) {
                    // Hands over the adapter's own list, so the receiver sees the current search
                    // order.
                    listener.onSongClick(songs, pos);
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return false;
                } else {
                    listener.onSongLongClick(songs.get(pos), pos);
                    return true;
                }
            }
        });
        return holder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }

    public void bindHolder(FavoriteSongAdapter.SongHolder holder, int position){
        holder.titleText.setText(songs.get(position).getTitle());
        holder.artistText.setText(songs.get(position).getArtist());
        holder.durationText.setText(MediaUtils.formatDuration(songs.get(position).getDuration()));

        Uri artworkBaseUri = Uri.parse("content://media/external/audio/albumart");
        Uri uri = ContentUris.withAppendedId(artworkBaseUri, songs.get(position).getAlbumId());

        String filePath = songs.get(position).getPath();
        // The value given to ObjectKey is the file's last-modified time, or "blank" when the path is null;
        // a missing file yields 0.
        ImageLoader.with(context)
                .asDrawableFromUri(uri)
                .applyOptions(com.bumptech.glide.request.RequestOptions.centerCropTransform())
                .withCacheKey(new ObjectKey(String.valueOf(filePath != null ? new File(filePath).lastModified() : "blank")))
                .withPlaceholder(R.drawable.ic_audiotrack_white_48dp)
                .withError(R.drawable.ic_audiotrack_white_48dp)
                .into(holder.thumbnail);
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((FavoriteSongAdapter.SongHolder)viewHolder,position);
    }
    public Song removeSong(int position) {
        // Each mutator changes the list before notifying, so the count RecyclerView reads already
        // matches the event.
        final Song song = songs.remove(position);
        notifyItemRemoved(position);
        return song;
    }
    public void insertSong(int position, Song song) {
        songs.add(position, song);
        notifyItemInserted(position);
    }

    public void moveSong(int fromPosition, int toPosition) {
        // Removing and then adding at toPosition is the list edit that notifyItemMoved describes.
        final Song song = songs.remove(fromPosition);

        songs.add(toPosition, song);
        notifyItemMoved(fromPosition, toPosition);
    }

    public void updateSongs(ArrayList<Song> newSongs) {
        // The order matters: after the removals and insertions both lists hold the same songs,
        // which lets reorderToMatch find each one with indexOf.
        removeMissing(newSongs);
        addMissing(newSongs);
        reorderToMatch(newSongs);
    }
    private void removeMissing(ArrayList<Song> newSongs) {
        // Walks from the end so that removing index i never shifts entries still to be checked;
        // membership relies on Song's equals.
        for (int i = songs.size() - 1; i >= 0; i--) {
            final Song song = songs.get(i);
            if (!newSongs.contains(song)) {
                removeSong(i);
            }
        }
    }
    private void addMissing(ArrayList<Song> newSongs) {
        for (int i = 0, count = newSongs.size(); i < count; i++) {
            final Song song = newSongs.get(i);
            if (!songs.contains(song)) {
                // Uses the song's index in the new list as its target; any remaining misplacement
                // is left for reorderToMatch.
                insertSong(i, song);
            }
        }
    }

    private void reorderToMatch(ArrayList<Song> newSongs) {
        // Fills positions from the last one backward: [A,B,C] to [C,A,B] moves B from 1 to 2,
        // giving [A,C,B], then A from 0 to 1, giving [C,A,B], and C is already at 0.
        for (int toPosition = newSongs.size() - 1; toPosition >= 0; toPosition--) {
            final Song song = newSongs.get(toPosition);
            final int fromPosition = songs.indexOf(song);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveSong(fromPosition, toPosition);
            }
        }
    }

}
