/*
 * Drives the home screen grid: position 0 holds a header view supplied by the caller, and each
 * later position is a tile built from the parallel labels, icons and counts arrays. The arrays are
 * indexed by adapter position, so slot 0 of each belongs to the header. Tapping a tile starts an
 * activity for result with request code 147 from the hosting MainActivity, and
 * refreshFavoritesLabel rewrites the favorites tile's count in place.
 */
package com.zensanix.musicplayermp3;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensanix.musicplayermp3.activities.FavoriteActivity;
import com.zensanix.musicplayermp3.activities.FileActivity;
import com.zensanix.musicplayermp3.activities.MainActivity;
import com.zensanix.musicplayermp3.activities.PlaylistActivity;
import com.zensanix.musicplayermp3.activities.TabActivity;

public class MainGridAdapter extends RecyclerView.Adapter {

    private Context context;
    private final String[] labels;
    private int[] icons;
    private String[] counts;
    private final View header;


    public MainGridAdapter(Context context, View header, String[] labels, int[] icons, String[] counts) {
        this.context = context;
        this.header = header;
        this.labels = labels;
        this.icons = icons;
        this.counts = counts;
    }

    public boolean isHeader(int position) {
        // Only the first position is the header; getItemViewType maps it to type 0 and every other
        // position to type 1.
        return position == 0;
    }


    public class GridHolder extends RecyclerView.ViewHolder {

        public TextView titleText;
        public ImageView icon;
        public TextView subtitleText;

        public GridHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.textView);
            icon = (ImageView) view.findViewById(R.id.imageView);
            subtitleText = (TextView) view.findViewById(R.id.textView2);

        }
    }


    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? 0 : 1;
    }

    public GridHolder createHolder(ViewGroup parent, int viewType) {
        GridHolder result;
        if (viewType == 0)
            result = new GridHolder(header);
        else {
            View view =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.main_grid, parent, false);

            result = new GridHolder(view);
            final GridHolder holder = result;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int pos = holder.getAdapterPosition();

                    if (pos != RecyclerView.NO_POSITION) {
                        // Tiles 3, 4 and 5 open favorites, playlists and files; the Context must
                        // be a MainActivity for these casts.
                        if (pos == 3) {
                            ((MainActivity) context).startActivityForResult(
                                    new Intent(context, FavoriteActivity.class), 147
                            );
                        }else if (pos == 4){
                            ((MainActivity)context).startActivityForResult(
                                    new Intent(context,PlaylistActivity.class),147
                            );
                        } else if(pos == 5){
                            ((MainActivity)context).startActivityForResult(
                                    new Intent(context,FileActivity.class),147
                            );
                        } else {
                            Intent tabSetup = new Intent(context, TabActivity.class);
                            // Remaining tiles open TabActivity on the tab matching their position,
                            // so tile 2 selects tab 2, except tile 6, which selects tab 3.
                            if (pos == 6) {
                                tabSetup.putExtra("SELECT_TAB", 3);
                            } else {
                                tabSetup.putExtra("SELECT_TAB", pos);
                            }

                            ((MainActivity) context).startActivityForResult(tabSetup, 147);
                        }
                    }
                }
            });
        }
        return result;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void bindHolder(GridHolder holder, int position) {
        if (!isHeader(position)) {
            holder.titleText.setText(labels[position]);
            holder.icon.setImageResource(icons[position]);
            holder.subtitleText.setText(counts[position]);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((GridHolder) viewHolder, position);
    }

    @Override
    public int getItemCount() {
        // The count includes the header, so labels carries an entry at 0 too; icons and counts
        // must be at least this long because bindHolder reads them at every tile position.
        return labels.length;
    }

    /**
     * Updates the song count shown on the favorites item in the grid
     */
    public void refreshFavoritesLabel(){
        // The favorites playlist is fetched or created by name, and its size is joined to the
        // localized songs string; notifyItemChanged(3) then rebinds only the favorites tile.
        String favoritesCount = MediaUtils.getPlaylistSize(MediaUtils.getOrCreatePlaylist(context, "Favorites"),context)+context.getString(R.string.songs);
        counts[3] = favoritesCount;
        notifyItemChanged(3);
    }
}
