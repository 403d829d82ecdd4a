/*
 * Binds a list of FileItem entries to rows showing a name, an icon and, for folders, a song count.
 * Row taps and overflow-menu choices become calls on an OnFileActionListener. That listener is the
 * constructor's context, cast once, so the context must implement the interface. Click handlers
 * are attached once per holder in onCreateViewHolder and read the row's position when they run.
 * Songs for a tap or menu action come from MediaUtils using the static
 * FileBrowserFragment.currentPath, so that path must still name the folder on screen.
 */
package com.zensanix.musicplayermp3;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensanix.musicplayermp3.model.FileItem;
import com.zensanix.musicplayermp3.model.Song;

import java.util.ArrayList;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {
    private final Context context;
    private final ArrayList<FileItem> files;
    private OnFileActionListener listener;

    FileAdapter(Context context, ArrayList<FileItem> files) {
        this.context = context;
        this.files = files;
        // Throws ClassCastException here, at construction, when context does not implement
        // OnFileActionListener.
        this.listener = (OnFileActionListener) context;
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_list_file, viewGroup, false);

        final FileViewHolder holder = new FileViewHolder(v);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at click time because holders are rebound to other rows; NO_POSITION is ignored.
                final int i = holder.getAdapterPosition();
                if (i != RecyclerView.NO_POSITION) {
                    if (files.get(i).isDirectory()) {
                        listener.onFolderClicked(i);
                    } else {
                        // A file tap passes the songs of the whole current folder plus the tapped
                        // file's full path. The path is built as currentPath, "/" and the name,
                        // e.g. "/storage/emulated/0/Music" and "a.mp3" give
                        // "/storage/emulated/0/Music/a.mp3".
                        listener.onFileClicked(MediaUtils.getSongsInFolder(context, FileBrowserFragment.currentPath, files.get(i).isDirectory()), FileBrowserFragment.currentPath + "/" + files.get(i).getName());
                    }
                }
            }
        });
        holder.overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int i = holder.getAdapterPosition();
                if (i != RecyclerView.NO_POSITION) {
                    // The popup is themed with R.style.PopupMenu through a wrapper context.
                    // Folders get the folder menu; files get the selection menu with its delete
                    // entry hidden.
                    final ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.PopupMenu);
                    PopupMenu popup = new PopupMenu(wrapper, holder.overflowButton);
                    if ((files.get(i)).isDirectory()) {
                        popup.getMenuInflater().inflate(R.menu.overflow_folder, popup.getMenu());
                    } else {
                        popup.getMenuInflater().inflate(R.menu.selected_menu, popup.getMenu());
                        popup.getMenu().findItem(R.id.menu_mode_delete).setVisible(false);
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // For a folder, the songs come from the folder's own path; for a file,
                            // from the current folder. The position i was read when the menu
                            // opened and is reused in this callback.
                            listener.onItemMenuAction(MediaUtils.getSongsInFolder(context, (files.get(i)).isDirectory() ? FileBrowserFragment.currentPath + "/" + (files.get(i)).getName() : FileBrowserFragment.currentPath, (files.get(i)).isDirectory()), item, holder.overflowButton, (files.get(i)).isDirectory(), FileBrowserFragment.currentPath + "/" + (files.get(i)).getName(), i);
                            return true;
                        }
                    });
                    popup.show();
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        holder.titleView.setText(files.get(position).getName());
        // Each bind sets the icon and the count visibility on both paths, because a recycled
        // holder keeps whatever the previous row set.
        if (files.get(position).isDirectory()) {
            holder.iconView.setImageResource(R.drawable.ic_folder_white_36dp);
            holder.countView.setVisibility(View.VISIBLE);
            holder.countView.setText(files.get(position).getCount());
            return;
        }
        // Files show the album icon and hide the count; GONE also frees the count's space in the
        // row.
        holder.iconView.setImageResource(R.drawable.ic_album_white_48dp);
        holder.countView.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public class FileViewHolder extends RecyclerView.ViewHolder {
        TextView titleView, countView;
        ImageView iconView;
        ImageButton overflowButton;

        public FileViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.txt_title);
            countView = v.findViewById(R.id.txt_file_count);
            iconView = v.findViewById(R.id.icon_file);
            overflowButton = v.findViewById(R.id.imageButton_overflow);
        }

    }

    /**
     * onFolderClicked receives only the adapter position, and the receiver maps it back to its own
     * list, in the way FileBrowserFragment.openFolder(int) indexes its files.
     */
    public interface OnFileActionListener {
        void onFileClicked(ArrayList<Song> songs, String clickedFilePath);

        void onFolderClicked(int position);

        void onItemMenuAction(ArrayList<Song> songs, MenuItem item, View overflowButton, boolean isFolder, String itemPath, int position);
    }
}
