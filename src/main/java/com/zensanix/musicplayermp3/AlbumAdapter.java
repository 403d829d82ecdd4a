/*
 * Binds a list of Album objects to RecyclerView rows and passes taps to the hosting context
 * through AlbumListener. The mode picks the row layout when holders are created, each holder wires
 * its click handlers once, and binding fills the text, loads the album art through ImageLoader and
 * shows the selection overlay. The list is shared, not copied: AlbumListFragment edits it through
 * getAlbums and then notifies this adapter. Selection state lives in SelectableAdapter, and
 * toggling it reports the new count to the listener.
 */
package com.zensanix.musicplayermp3;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.zensanix.musicplayermp3.dialog.SelectableAdapter;
import com.zensanix.musicplayermp3.model.Album;

import java.util.ArrayList;

/**
 * Album rows in one of three modes. 0 (list) and GRID are the ALBUM_VIEW_MODE values (the order of
 * R.array.album_view_option and R.menu.menu_view_mode); HORIZONTAL is the artist screen's strip.
 * The constructor throws ClassCastException unless the context implements AlbumListener.
 */
public class AlbumAdapter extends SelectableAdapter<AlbumAdapter.AlbumHolder> {

    public static final int GRID = 1;
    public static final int HORIZONTAL = 2;

    /**
     * Held by reference and returned by getAlbums, so changes made through that list show up after
     * a notify call.
     */
    private final ArrayList<Album> albums;
    private Context context;
    /**
     * Read only in onCreateViewHolder, so a new mode needs a new adapter, as
     * AlbumListFragment.showAlbums builds.
     */
    private int mode;
    private AlbumListener listener;

    public AlbumAdapter(Context context, ArrayList<Album> albums, int mode) {
        this.context = context;
        this.albums = albums;
        this.mode = mode;
        this.listener = (AlbumListener) context;
    }

    /**
     * PlaylistAdapter also uses this holder with the row_list layout.
     */
    public static class AlbumHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView subtitleText;
        public ImageView icon;

        View selectedOverlay;

        public AlbumHolder(View v) {
            super(v);
            titleText = (TextView) v.findViewById(R.id.textView);
            subtitleText = (TextView) v.findViewById(R.id.textView2);
            icon = (ImageView) v.findViewById(R.id.imageView);
            selectedOverlay = v.findViewById(R.id.selected_overlay);
        }
    }

    public ArrayList<Album> getAlbums() {
        return albums;
    }

    @Override
    public AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any mode other than GRID or HORIZONTAL, 0 included, falls back to the list row.
        int layout = R.layout.row_list;
        if (mode == GRID) {
            layout = R.layout.row_album_grid;
        } else if (mode == HORIZONTAL) {
            layout = R.layout.row_album_horizontal;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        final AlbumHolder holder = new AlbumHolder(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is looked up at click time rather than captured at bind time,
                // because rows shift after inserts and removals; NO_POSITION means the row is
                // being removed or not yet laid out, and the click is dropped.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    listener.onAlbumClick(pos, albums.get(pos).getName(), albums.get(pos).getId());
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    // Returning false leaves the long press unconsumed for a stale row.
                    return false;
                } else {
                    listener.onAlbumLongClick(pos);
                    return true;
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(AlbumHolder holder, int position) {
        Album album = albums.get(position);
        holder.titleText.setText(album.getName());
        holder.subtitleText.setText(album.getArtist());

        // The album's modification date is the cache key, so edited art is loaded again.
        Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), album.getId());
        ImageLoader.with(context)
                .asDrawableFromUri(uri)
                .applyOptions(RequestOptions.centerCropTransform())
                .withCacheKey(new ObjectKey(String.valueOf(MediaUtils.getAlbumDateModified(context, album.getId()))))
                .withPlaceholder(R.drawable.ic_album_white_48dp)
                .withError(R.drawable.ic_album_white_48dp)
                .into(holder.icon);

        // INVISIBLE rather than GONE keeps the overlay in the layout, so rows do not change size
        // when selected.
        holder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void toggleSelection(int position) {
        super.toggleSelection(position);
        // Called after the superclass has toggled, so the count already includes this change.
        listener.onItemSelected(getSelectedCount());
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    /**
     * Only onAlbumClick must be implemented; the other two default to doing nothing.
     */
    public interface AlbumListener {
        void onAlbumClick(int position, String albumName, long albumId);

        default void onAlbumLongClick(int position) {
        }

        default void onItemSelected(int count) {
        }
    }
}
