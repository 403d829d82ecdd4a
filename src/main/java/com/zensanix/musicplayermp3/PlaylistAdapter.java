/*
 * Lists playlists in rows that reuse AlbumAdapter.AlbumHolder, each showing the name, the song
 * count and a fixed queue icon. A tap opens PlaylistSongActivity for that playlist, a long press
 * reports name, id and position to the listener given at construction, and removeItem lets the
 * caller drop a row with an animation.
 */
package com.zensanix.musicplayermp3;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zensanix.musicplayermp3.activities.PlaylistSongActivity;
import com.zensanix.musicplayermp3.model.Playlist;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter {

    private final ArrayList<Playlist> playlists;
    private final android.support.v4.app.FragmentActivity context;
    private PlaylistClickListener listener;

    public PlaylistAdapter(android.support.v4.app.FragmentActivity context, ArrayList<Playlist> playlists, PlaylistClickListener listener){
        this.context = context;
        this.playlists = playlists;
        this.listener = listener;
    }

    public AlbumAdapter.AlbumHolder createHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.row_list,parent,false);
        final AlbumAdapter.AlbumHolder holder = new AlbumAdapter.AlbumHolder(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is looked up at tap time, so a recycled holder opens the playlist
                // it currently shows; taps at NO_POSITION are ignored.
                int pos = holder.getAdapterPosition();
                if(pos != RecyclerView.NO_POSITION){
                    Intent intent = new Intent(context,PlaylistSongActivity.class);
                    intent.putExtra("PLAYLIST_NAME",playlists.get(pos).getName());
                    intent.putExtra("PLAYLIST_ID",playlists.get(pos).getId());
                    // FLAG_ACTIVITY_FORWARD_RESULT sends any result that PlaylistSongActivity sets
                    // to the activity that started this one for a result, not to this activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    context.startActivity(intent);
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int pos = holder.getAdapterPosition();
                if(pos == RecyclerView.NO_POSITION){
                    return false;
                } else{
                    // Returning true consumes the gesture so no click follows; the listener
                    // receives the name, id and position of the pressed row.
                    listener.onPlaylistLongClick(playlists.get(pos).getName(),playlists.get(pos).getId(),pos);
                    return true;
                }
            }
        });
        return holder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void bindHolder(AlbumAdapter.AlbumHolder holder, int position){
        holder.titleText.setText(playlists.get(position).getName());
        // The song count is concatenated with the localized songs string, so a count of 5 shows as
        // 5 followed by that text.
        holder.subtitleText.setText(playlists.get(position).getSongCount()+context.getString(R.string.songs));
        holder.icon.setImageResource(R.drawable.ic_queue_music_white_48dp);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // createHolder only builds AlbumHolder, so this cast matches every holder.
        bindHolder((AlbumAdapter.AlbumHolder) viewHolder,position);
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    public void removeItem(int position) {
        // The entry leaves the list before notifyItemRemoved(position) runs, so getItemCount already reflects the
        // removal.
        playlists.remove(position);
        notifyItemRemoved(position);
    }

    public interface PlaylistClickListener{
        void onPlaylistLongClick(String name, long id, int position);
    }
}
