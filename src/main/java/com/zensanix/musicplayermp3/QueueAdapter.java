/*
 * Shows a song queue in a RecyclerView and turns row gestures into calls on a QueueItemListener.
 * Row taps and overflow menu picks go to that listener, and a touch on the drag handle goes to
 * holderChangeListener. Moves and swipes arrive through the MoveSwipeListener methods. They edit
 * the list in place, keep currentPosition on the same song, and report the new index through
 * onQueueItemPlay. refreshItem lets outside code move the now-playing mark. While isServiceBound
 * returns false, moves are refused and swipes are undone, but a direct removeItem call still
 * removes the row.
 */
package com.zensanix.musicplayermp3;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.zensanix.musicplayermp3.helper.HolderChangeListener;
import com.zensanix.musicplayermp3.helper.MoveSwipeListener;
import com.zensanix.musicplayermp3.helper.SelectableHolder;
import com.zensanix.musicplayermp3.model.Song;

import java.io.File;
import java.util.ArrayList;

/**
 * Rows of the play queue. The list is the service's own queue, so moving and removing rows changes
 * the playing order directly; the listener is told where the playing song went. currentPosition is
 * the marked now-playing row.
 */
public class QueueAdapter extends RecyclerView.Adapter<QueueAdapter.QueueHolder> implements MoveSwipeListener {

    private Context context;
    private ArrayList<Song> songs;
    private HolderChangeListener holderChangeListener;
    /**
     * The playing overlay shows on this row. Its value is not checked against the list size, which
     * is why refreshItem tests the old value before redrawing it.
     */
    private int currentPosition;
    private QueueItemListener listener;

    public QueueAdapter(Context context, ArrayList<Song> songs, HolderChangeListener holderChangeListener,
                        int currentPosition, QueueItemListener listener) {
        this.context = context;
        // The list is kept by reference, so the edits below change the caller's list as well.
        this.songs = songs;
        this.holderChangeListener = holderChangeListener;
        this.currentPosition = currentPosition;
        this.listener = listener;
    }

    public class QueueHolder extends RecyclerView.ViewHolder implements SelectableHolder {
        TextView titleText;
        TextView artistText;
        ImageView thumbnail;
        ImageView dragHandle;
        ImageButton overflowButton;
        View playingOverlay;

        public QueueHolder(View v) {
            super(v);
            titleText = (TextView) v.findViewById(R.id.songTitleText);
            artistText = (TextView) v.findViewById(R.id.songArtistText);
            thumbnail = (ImageView) v.findViewById(R.id.songThumbnail);
            dragHandle = (ImageView) v.findViewById(R.id.queue_drag_handle);
            overflowButton = (ImageButton) v.findViewById(R.id.imageButton_overflow);
            playingOverlay = v.findViewById(R.id.playing_overlay);
        }

        // Highlights the row while it is dragged or swiped
        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public QueueHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_list_queue, parent, false);
        // The listeners below read getAdapterPosition when the event happens, because a holder's
        // row changes as rows are moved or removed.
        final QueueHolder holder = new QueueHolder(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                // NO_POSITION means the holder has no current row, as during a removal, so the tap
                // is ignored.
                if (pos != RecyclerView.NO_POSITION) {
                    listener.onQueueItemClick(pos);
                }
            }
        });
        // Touching the handle starts the drag at once
        holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // Returning false below leaves the event unconsumed, so other touch handling
                    // still sees it.
                    holderChangeListener.onHolderChanged(holder);
                }
                return false;
            }
        });
        holder.overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The position is read once, when the menu opens, and later supplies both the song
                // and the index passed to onSongMenuClick.
                final int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                // The wrapper applies the PopupMenu style to the menu without changing the
                // adapter's context.
                PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(context, R.style.PopupMenu), v);
                popupMenu.getMenuInflater().inflate(R.menu.queue_overflow, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        listener.onSongMenuClick(songs.get(pos), item, v, pos);
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(QueueHolder holder, int position) {
        Song song = songs.get(position);
        holder.titleText.setText(song.getTitle());
        holder.artistText.setText(song.getArtist());

        Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), song.getAlbumId());
        String filePath = song.getPath();
        // The cache key is the file's last-modified time, 0 for a missing file, or "blank" when
        // there is no path. A changed file gives a new key, so an image cached under the old key
        // is not reused.
        ImageLoader.with(context)
                .asDrawableFromUri(uri)
                .applyOptions(RequestOptions.centerCropTransform())
                .withCacheKey(new ObjectKey(String.valueOf(filePath != null ? new File(filePath).lastModified() : "blank")))
                .withPlaceholder(R.drawable.ic_audiotrack_white_48dp)
                .withError(R.drawable.ic_audiotrack_white_48dp)
                .into(holder.thumbnail);

        // Each bind sets the overlay one way or the other, because a recycled holder may still
        // show it from an earlier row.
        holder.playingOverlay.setVisibility(position == currentPosition ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }

    public QueueAdapter updateQueue(ArrayList<Song> songs) {
        // No notify method is called and currentPosition is left as it was, so rows redraw only
        // after the caller notifies.
        this.songs = songs;
        return this;
    }

    /**
     * Moves the now-playing mark to position and redraws the old and the new row.
     */
    public void refreshItem(int position, Song song) {
        int previous = currentPosition;
        currentPosition = position;
        // After the queue has shrunk the old mark may be out of range, and then only the new row
        // is redrawn.
        if (previous < songs.size()) {
            notifyItemChanged(previous);
        }
        notifyItemChanged(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Returning false reports that no move was made.
        if (!listener.isServiceBound()) {
            return false;
        }
        // toPosition counts against the list after the removal: [A,B,C,D] moved 0→2 gives
        // [B,C,A,D].
        songs.add(toPosition, songs.remove(fromPosition));
        // Follow the playing song: it either moved itself or was passed by the moved row.
        if (fromPosition == currentPosition) {
            currentPosition = toPosition;
        } else if (fromPosition < currentPosition && toPosition >= currentPosition) {
            currentPosition--;
        } else if (fromPosition > currentPosition && toPosition <= currentPosition) {
            currentPosition++;
        }
        notifyItemMoved(fromPosition, toPosition);
        // This call is made after every move, even when the mark stays put; false asks for no
        // restart.
        listener.onQueueItemPlay(currentPosition, false);
        return true;
    }

    @Override
    public void onItemSwipe(int position) {
        if (!listener.isServiceBound()) {
            // Put the swiped row back
            notifyItemChanged(position);
            return;
        }
        removeItem(position);
    }

    /**
     * Removes a swiped or deleted song's row. Removing the playing song starts the one that takes
     * its place (the first one after the last row); an empty queue stops playback. The service is
     * only told while it is bound.
     */
    public void removeItem(int position) {
        // The song is removed before the bound check, so the row goes even when the service is not
        // told.
        Song removed = songs.remove(position);
        notifyItemRemoved(position);
        if (!listener.isServiceBound()) {
            // Only a removal above the mark shifts it, and nothing else is reported.
            if (position < currentPosition) {
                currentPosition--;
            }
            return;
        }
        listener.onSongRemoved(removed);
        if (songs.isEmpty()) {
            listener.stopPlayback();
        } else if (position == currentPosition) {
            // A removed last row leaves the index equal to the new size, so it wraps. For example,
            // removing index 2 from three songs leaves size 2, and play resumes at 0.
            if (currentPosition == songs.size()) {
                currentPosition = 0;
            }
            // true restarts playback at the song now in this slot. A removal below the mark
            // changes nothing and calls nothing.
            listener.onQueueItemPlay(currentPosition, true);
        } else if (position < currentPosition) {
            currentPosition--;
            listener.onQueueItemPlay(currentPosition, false);
        }
    }

    /**
     * Each move and swipe checks isServiceBound before it reaches the other methods; removeItem
     * checks it after removing the row.
     */
    public interface QueueItemListener {
        boolean isServiceBound();

        void onSongRemoved(Song song);

        void onSongMenuClick(Song song, MenuItem item, View anchorView, int position);

        void onQueueItemPlay(int position, boolean restart);

        void onQueueItemClick(int position);

        void stopPlayback();
    }
}
