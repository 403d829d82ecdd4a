/*
 * Shows a selectable list of songs, each row with title, artist, formatted duration, album art and
 * a favorite icon. Row taps, long presses and favorite-button taps go to the hosting Context,
 * which must implement FavoriteSongListener. The adapter reads the same list it was given and
 * exposes it through getSongs, so outside changes to that list show up on the next bind. Selection
 * state comes from SelectableAdapter and drives each row's overlay.
 */
package com.zensanix.musicplayermp3;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensanix.musicplayermp3.dialog.SelectableAdapter;
import com.zensanix.musicplayermp3.model.Song;

import java.io.File;
import java.util.ArrayList;

public class FavoriteSongAdapter extends SelectableAdapter<RecyclerView.ViewHolder>{

    private final ArrayList<Song> songs;
    private Context context;
    private long playlistId;
    private FavoriteSongListener listener;

    public FavoriteSongAdapter(Context context, ArrayList<Song> songs, long playlistId) {
        this.context = context;
        this.playlistId = playlistId;
        // The cast throws ClassCastException at construction if the Context does not implement
        // FavoriteSongListener.
        this.listener = (FavoriteSongListener) context;
        this.songs = songs;
    }

    /**
     * SearchSongAdapter also uses this holder with the row_list_song layout.
     */
    public static class SongHolder extends RecyclerView.ViewHolder{
        public TextView titleText;
        public TextView artistText;
        public TextView durationText;
        public ImageView thumbnail;
        public ImageButton favoriteButton;

        View selectedOverlay;


        public SongHolder(View v) {
            super(v);
            titleText = (TextView) v.findViewById(R.id.songTitleText);
            artistText = (TextView) v.findViewById(R.id.songArtistText);
            durationText = (TextView) v.findViewById(R.id.textView7);
            thumbnail = (ImageView) v.findViewById(R.id.songThumbnail);
            favoriteButton = (ImageButton) v.findViewById(R.id.imageButton_favorite);
            selectedOverlay = v.findViewById(R.id.selected_overlay);
        }
    }

    public ArrayList<Song> getSongs(){return songs;}

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }

    public SongHolder createHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.row_list_song_with_fav,parent,false);

        final SongHolder songHolder = new SongHolder(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time instead of being captured at bind time,
                // because holders are recycled; NO_POSITION means the row is being removed or not
                // yet laid out, so the click is dropped.
                int pos = songHolder.getAdapterPosition();

                if(pos != RecyclerView.NO_POSITION){
                    listener.onSongClick(songs,pos);
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int pos = songHolder.getAdapterPosition();
                if(pos == RecyclerView.NO_POSITION){
                    return false;
                }else {
                    // Returning true consumes the long press, so no ordinary click follows it.
                    listener.onSongLongClick(songs.get(pos),pos);
                    return true;
                }
            }
        });
        songHolder.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = songHolder.getAdapterPosition();

                if(pos != RecyclerView.NO_POSITION){
                    listener.onFavoriteClick(songs.get(pos),pos);
                }
            }
        });


        return songHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Every holder comes from createHolder, which only builds SongHolder, so this cast
        // matches.
        bindHolder((SongHolder)viewHolder,position);
    }

    public void bindHolder(SongHolder holder, int position){

        holder.titleText.setText(songs.get(position).getTitle());
        holder.artistText.setText(songs.get(position).getArtist());
        holder.durationText.setText(MediaUtils.formatDuration(songs.get(position).getDuration()));


        // The filled heart marks a favorite and the outlined one a non-favorite; both branches set
        // an icon, so a recycled row never keeps the previous song's state.
        if(songs.get(position).isFavorite()){
            holder.favoriteButton.setImageResource(R.drawable.ic_favorite_white_24dp);
        } else {
            holder.favoriteButton.setImageResource(R.drawable.ic_favorite_border_white_24dp);
        }


        Uri artworkBaseUri = Uri.parse("content://media/external/audio/albumart");
        Uri uri = ContentUris.withAppendedId(artworkBaseUri, songs.get(position).getAlbumId());

        String filePath = songs.get(position).getPath();
        // The cache key is the audio file's last-modified time, so a changed file gets a new key
        // and its art is loaded again; a null path uses the fixed key "blank". Placeholder and
        // error share one icon.
        ImageLoader.with(context)
                .asDrawableFromUri(uri)
                .applyOptions(com.bumptech.glide.request.RequestOptions.centerCropTransform())
                .withCacheKey(new com.bumptech.glide.signature.ObjectKey(String.valueOf(filePath != null ? new File(filePath).lastModified() : "blank")))
                .withPlaceholder(R.drawable.ic_audiotrack_white_48dp)
                .withError(R.drawable.ic_audiotrack_white_48dp)
                .into(holder.thumbnail);

        // INVISIBLE rather than GONE keeps the overlay's layout space.
        holder.selectedOverlay.setVisibility(isSelected(position)?View.VISIBLE:View.INVISIBLE);


    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    public interface FavoriteSongListener{
        void onSongClick(ArrayList<Song> songs, int pos);
        void onSongLongClick(Song song, int pos);
        void onFavoriteClick(Song song, int pos);
    }
}
