/*
 * Shows the playback service's current queue as a draggable, swipeable list under a mini player
 * bar, and lets the user control playback and act on single queued songs. AudioPlayService is
 * bound in onResume and unbound in onPause, so the service field is non-null only between
 * onServiceConnected and the next pause; onClick, updateNowPlaying and onQueueItemClick return
 * early while it is null. Local broadcasts refresh the now-playing bar and play icon while the
 * screen is resumed. Deleting and tag editing hand off to other activities and come back through
 * onActivityResult, carrying the song and row in pendingSong and pendingPosition.
 */
package com.zensanix.musicplayermp3.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zensanix.musicplayermp3.AudioPlayService;
import com.zensanix.musicplayermp3.MediaUtils;
import com.zensanix.musicplayermp3.GridSpacingDecoration;
import com.zensanix.musicplayermp3.ImageLoader;
import com.zensanix.musicplayermp3.QueueAdapter;
import com.zensanix.musicplayermp3.R;
import com.zensanix.musicplayermp3.ThemeUtils;
import com.zensanix.musicplayermp3.dialog.SdImageAdapter;
import com.zensanix.musicplayermp3.helper.HolderChangeListener;
import com.zensanix.musicplayermp3.helper.SwipeTouchCallback;
import com.zensanix.musicplayermp3.model.Song;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as click listener for the mini player, as the drag starter for queue rows and as the queue
 * adapter's callback target, so all three roles share the same service field.
 */
public class QueueActivity extends AppCompatActivity
        implements View.OnClickListener, HolderChangeListener,
        QueueAdapter.QueueItemListener {

    private RecyclerView recyclerView;
    /**
     * Created once, on the first service connection, and reused after that; null before then,
     * which is why updateNowPlaying checks it.
     */
    private QueueAdapter queueAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Built together with queueAdapter, so drag requests in onHolderChanged can only work once the
     * first connection has happened.
     */
    private ItemTouchHelper itemTouchHelper;
    private TextView titleView;
    private TextView artistView;
    private ImageView albumArtView;
    private ImageButton playButton;
    /**
     * Set in onServiceConnected and set back to null in onPause; onServiceDisconnected leaves it
     * alone.
     */
    private AudioPlayService service;

    /**
     * Looks up the mini player views and routes the bar, play, next and previous clicks into
     * onClick, which tells them apart by view id.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.textView4);
        artistView = (TextView) findViewById(R.id.textView5);
        albumArtView = (ImageView) findViewById(R.id.imageView2);
        ((RelativeLayout) findViewById(R.id.include)).setOnClickListener(this);
        playButton = (ImageButton) findViewById(R.id.imageButton_play);
        playButton.setOnClickListener(this);
        ((ImageButton) findViewById(R.id.imageButton_next)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.imageButton_previous)).setOnClickListener(this);

        // Set player layout background color based on user's theme choice
        int themeIndex = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_index", 0);
        TypedArray typedArray = getResources().obtainTypedArray(R.array.theme_tool_color);
        // The bar colour comes from ThemeUtils for the saved theme index, with 0 used when no
        // preference has been stored yet.
        findViewById(R.id.include).setBackgroundResource(ThemeUtils.getToolColorRes(this, themeIndex));
        typedArray.recycle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold both the mini player views used by initViews and recycler_view,
        // since both are looked up right after.
        setContentView(R.layout.activity_main);

        // Apply theme
        MainActivity.themeIndex = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_index", 0);
        ThemeUtils.applyWindowTheme(this, MainActivity.themeIndex);

        // Set toolbar and up navigation
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        toolbar.setTitle(R.string.now_playing);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Has to run after setContentView, because every lookup inside it searches the inflated
        // layout.
        initViews();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Kept in a field so onServiceConnected can scroll to the current song once the queue is
        // known.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    protected void onResume() {
        // onPause always clears service, so in practice every resume binds again.
        if (service == null) bindPlayService();

        super.onResume();
        // Register for broadcasts that update the now playing song and the play button
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.scn.activity_update_broadcast");
        intentFilter.addAction("com.scn.activity_update_play_button_broadcast");
        // Because the receiver is only registered while resumed, updates sent while paused are
        // missed; the reconnect in onServiceConnected redraws the bar instead.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        // Unbind AudioPlayService
        // Unbound even before onServiceConnected has run, so a pending binding is released too.
        // This unbind pairs with the bind in onResume. Clearing service turns later clicks and
        // updateNowPlaying into no-ops until the next connection.
        unbindService(serviceConnection);
        service = null;
        super.onPause();
        // Unregister broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    private void bindPlayService() {
        Intent playIntent = new Intent(this, AudioPlayService.class);
        bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The first action redraws the whole bar; the second only swaps the play icon, and a missing
     * isPlaying extra counts as false and shows the play arrow.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.scn.activity_update_broadcast".equals(intent.getAction())) {
                updateNowPlaying();
            } else if ("com.scn.activity_update_play_button_broadcast".equals(intent.getAction())) {
                if (intent.getBooleanExtra("isPlaying", false)) {
                    playButton.setImageResource(R.drawable.ic_pause_white_36dp);
                } else {
                    playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                }
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the screen but still falls through to super and returns its result.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (service == null) return;
        // With an empty queue every button, including the bar that opens the play screen, only
        // shows a toast.
        if (service.getSongQueue().isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.toast_empty_queue), Toast.LENGTH_SHORT).show();
            return;
        }
        switch (v.getId()) {
            case R.id.imageButton_next:
                service.playNext();
                break;
            case R.id.imageButton_play:
                // Pausing stops the MediaPlayer first and then tells the service; resuming happens
                // only if audio focus is granted, otherwise the icon and player stay as they were.
                if (service.getMediaPlayer().isPlaying()) {
                    service.getMediaPlayer().pause();
                    ((ImageButton) v).setImageResource(R.drawable.ic_play_arrow_white_36dp);
                    service.pause();
                } else {
                    if (service.requestAudioFocus()) {
                        service.getMediaPlayer().start();
                        ((ImageButton) v).setImageResource(R.drawable.ic_pause_white_36dp);
                        service.play();
                    }
                }
                break;
            case R.id.imageButton_previous:
                service.playPrevious();
                break;
            // Tapping the mini player bar opens the full play screen.
            case R.id.include:
                Intent launchPlayScreen = new Intent(this, PlayScreenActivity.class);
                startActivity(launchPlayScreen);
                break;
        }
    }

    /**
     * Reads the song at the service's current position several times, so that position has to be
     * inside the queue whenever the queue is non-empty.
     */
    private void updateNowPlaying() {
        if (service == null || service.getSongQueue().isEmpty()) return;
        // Always shows the pause icon; when called from onServiceConnected the real player state
        // overrides it right after.
        playButton.setImageResource(R.drawable.ic_pause_white_36dp);
        titleView.setText(service.getSongQueue().get(service.getSongPosition()).getTitle());
        artistView.setText(service.getSongQueue().get(service.getSongPosition()).getArtist());
        Uri trackUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                service.getSongQueue().get(service.getSongPosition()).getAlbumId());
        String filePath = service.getSongQueue().get(service.getSongPosition()).getPath();
        // isDestroyed exists only from API 17, so on older devices no art is loaded here at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isDestroyed()) {
            // The cache key is the file's last-modified time, so an edited file gets a new key and
            // its art is reloaded; songs without a path all share the key "blank".
            ImageLoader.with(this).asDrawableFromUri(trackUri).applyOptions(com.bumptech.glide.request.RequestOptions.centerCropTransform())
                    .withCacheKey(new com.bumptech.glide.signature.ObjectKey(String.valueOf((filePath != null) ? (new File(filePath)).lastModified() : "blank")))
                    .withPlaceholder(R.drawable.ic_audiotrack_white_48dp).withError(R.drawable.ic_audiotrack_white_48dp).into(albumArtView);
        }
        if (queueAdapter != null) {
            //  Keep current highlighted song in sync with service
            queueAdapter.refreshItem(service.getSongPosition(), service.getSongQueue().get(service.getSongPosition()));
        }
    }

    @Override
    public void onHolderChanged(RecyclerView.ViewHolder viewHolder) {
        // A row asks for a drag and the ItemTouchHelper created in onServiceConnected takes it
        // over.
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public boolean isServiceBound() {
        // True only between onServiceConnected and the next onPause.
        return (service != null);
    }

    /**
     * Mirrors a removal into the service's unshuffled queue only while shuffle is on; otherwise
     * nothing else happens here.
     */
    @Override
    public void onSongRemoved(Song song) {
        // Update list of songs for shuffled state
        if (service != null && service.isShuffled())
            service.removeFromUnshuffledQueue(song);
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The cast works because AudioPlayService hands back its LocalBinder, which exposes
            // the service object itself.
            AudioPlayService.LocalBinder localBinder = (AudioPlayService.LocalBinder) iBinder;
            service = localBinder.getService();

            // Update UI based on bound service state
            updateNowPlaying();
            // Sets the icon from the player's actual state, replacing the pause icon that
            // updateNowPlaying just set.
            if (service.getMediaPlayer().isPlaying()) {
                playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            } else {
                playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }

            // Create queue adapter once bound to service
            if (queueAdapter == null) {
                // The adapter receives the list returned by getSongQueue and the current position,
                // with this activity passed as drag listener and as item listener.
                queueAdapter = new QueueAdapter(QueueActivity.this,
                        service.getSongQueue(), QueueActivity.this, service.getSongPosition(),
                        QueueActivity.this);
                recyclerView.setAdapter(queueAdapter);
                // On the first display the list jumps to the song now playing.
                layoutManager.scrollToPosition(service.getSongPosition());
                SwipeTouchCallback swipeTouchHelperCallback = new SwipeTouchCallback(queueAdapter, true);
                itemTouchHelper = new ItemTouchHelper(swipeTouchHelperCallback);
                // Drag and swipe gestures on the list go through the SwipeTouchCallback to the
                // adapter from here on.
                itemTouchHelper.attachToRecyclerView(recyclerView);
            } else {
                // On each later reconnect the existing adapter takes the service's current queue
                // and redraws all rows, since the queue may have changed while paused.
                queueAdapter.updateQueue(service.getSongQueue()).notifyDataSetChanged();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    /**
     * Request code 92 is the storage tree picker started from the delete flow, 96 is the tag
     * editor.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        //  Result of the SD card tree selection
        if (requestCode == 92) {
            // A cancelled picker returns here without reaching the super call at the end.
            if (resultCode != RESULT_OK) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Uri rootUri = resultIntent.getData();
                DocumentFile.fromTreeUri(this, rootUri);
                int takeFlags = (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                grantUriPermission(getPackageName(), rootUri, takeFlags);
                // The persisted grant makes getPersistedUriPermissions non-empty, which is what
                // lets later deletes in onSongMenuClick skip the SD card prompt.
                getContentResolver().takePersistableUriPermission(rootUri, takeFlags);
                // Carries out the delete that was waiting for the permission, using the song and
                // row saved when the picker was started.
                deleteSong(pendingSong, pendingPosition);
            }
        } else if (requestCode == 96 && resultIntent != null) {
            // The result code is not checked here; any returned intent updates the in-memory Song
            // at pendingPosition and redraws only that row.
            String title = resultIntent.getExtras().getString("TITLE");
            String album = resultIntent.getExtras().getString("ALBUM");
            String artist = resultIntent.getExtras().getString("ARTIST");
            queueAdapter.getSongs().get(pendingPosition).setTitle(title);
            queueAdapter.getSongs().get(pendingPosition).setAlbum(album);
            queueAdapter.getSongs().get(pendingPosition).setArtist(artist);
            queueAdapter.notifyItemChanged(pendingPosition);
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    // Song and position waiting for the SD card permission or the tag editor
    private Song pendingSong;
    /**
     * Shared by the delete and edit flows; each flow writes it before leaving for another
     * activity.
     */
    private int pendingPosition;

    /**
     * Does nothing when song is null; the row is removed only after the file delete reports
     * success, so position has to still point at that song.
     */
    private void deleteSong(Song song, int position) {
        if (song != null) {
            boolean deleted = MediaUtils.deleteSongFile(this, song);
            if (deleted) {
                queueAdapter.removeItem(position);
                Toast.makeText(this, getResources().getString(R.string.toast_single_song_delete),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.toast_single_song_failed_delete,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onSongMenuClick(final Song song, MenuItem item, View anchorView, final int position) {
        switch (item.getItemId()) {
            case R.id.overflow_delete:
                //  Delete song from storage and update queue
                AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
                confirmBuilder.setTitle(getResources().getString(R.string.dialog_title_delete));
                confirmBuilder.setMessage(getResources().getString(R.string.dialog_msg_delete));
                confirmBuilder.setCancelable(true);
                confirmBuilder.setPositiveButton(getResources().getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface confirmDialog, int which) {
                                // On Lollipop and later, holding no persisted URI permission at
                                // all triggers the SD card hint dialog; any existing grant sends
                                // the song straight to deleteSong.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                        && getContentResolver().getPersistedUriPermissions().isEmpty()) {
                                    //  If using L5.0+ and don't have permission to External SD, ask the user
                                    //  to navigate to the SD card. Otherwise, write permission was already granted.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(QueueActivity.this);
                                    LayoutInflater inflater = LayoutInflater.from(QueueActivity.this);
                                    View contentView = inflater.inflate(R.layout.sd_dialog, null);
                                    RecyclerView sdImagesView = (RecyclerView) contentView.findViewById(R.id.dialog_recyclerView);
                                    sdImagesView.setLayoutManager(new GridLayoutManager(QueueActivity.this, 2));
                                    sdImagesView.addItemDecoration(new GridSpacingDecoration(2, 10, true));

                                    builder.setView(contentView);
                                    builder.setTitle(R.string.dialog_title_hint);
                                    builder.setMessage(R.string.dialog_permission_msg);
                                    builder.setPositiveButton(R.string.dialog_select_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The song and row are saved only when the user taps
                                            // select, right before the picker starts with request
                                            // code 92.
                                            pendingSong = song;
                                            pendingPosition = position;

                                            //  Set up Storage Access Framework intent to directly access external SD card
                                            Intent storageAccessIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                            startActivityForResult(storageAccessIntent, 92);

                                            dialog.dismiss();
                                        }
                                    });
                                    builder.setNegativeButton(android.R.string.cancel, null);
                                    Dialog dialog = builder.create();

                                    //  Display static SD card images
                                    sdImagesView.setAdapter(new SdImageAdapter(new int[] {
                                            R.drawable.sdcard1,
                                            R.drawable.sdcard2,
                                            R.drawable.sdcard3,
                                            R.drawable.sdcard4
                                    }));
                                    dialog.show();
                                } else {
                                    deleteSong(song, position);
                                }
                                // The confirm dialog closes on both branches, whether a delete ran
                                // or the hint dialog opened.
                                confirmDialog.dismiss();
                            }
                        });
                confirmBuilder.setNegativeButton(getResources().getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                confirmBuilder.show();
                break;
            case R.id.overflow_share:
                MediaUtils.shareSongs(this, wrapInList(song));
                break;
            case R.id.overflow_add_to_playlist:
                ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.PopupMenu);
                PopupMenu popupMenu = new PopupMenu(wrapper, anchorView);
                final String[] playlistNames = MediaUtils.getPlaylistNames(this);
                // Each menu item's id is its index in playlistNames, so a tap maps back to a name;
                // for example id 2 looks up playlistNames[2].
                for (int i = 0; i < playlistNames.length; i++) {
                    popupMenu.getMenu().add(0, i, 0, playlistNames[i]);
                }
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Add to playlist
                        long playlistId;
                        // Id 0 always opens the create dialog, so the first entry of playlistNames
                        // is never passed to getOrCreatePlaylist.
                        if (item.getItemId() == 0) {
                            //  Create new playlist with the selected items
                            MediaUtils.showCreatePlaylistDialog(QueueActivity.this, wrapInList(song));
                        } else {
                            //  Add to existing playlist, create one if none has been created
                            playlistId = MediaUtils.getOrCreatePlaylist(QueueActivity.this, playlistNames[item.getItemId()]);
                            MediaUtils.addSongsToPlaylist(QueueActivity.this, playlistId, wrapInList(song), getResources().getString(R.string.song_added_to_playlist) + playlistNames[item.getItemId()]);
                        }
                        return true;
                    }
                });
                popupMenu.show();
                break;
            case R.id.overflow_set_ringtone:
                // When the write-settings check fails, this screen does nothing more.
                if (MediaUtils.checkWriteSettingsPermission(this)) {
                    MediaUtils.setAsRingtone(this, song);
                }
                break;
            case R.id.overflow_edit:
                // Only the row is kept; the song travels as the SONG extra and the edited fields
                // come back under request code 96.
                pendingPosition = position;
                Intent editIntent = new Intent(this, TagEditActivity.class);
                editIntent.putExtra("SONG", song);
                startActivityForResult(editIntent, 96);
                break;
        }
    }

    /**
     * MediaUtils' share and playlist helpers take lists, so a single song goes into a new one-item
     * list.
     */
    private ArrayList<Song> wrapInList(Song song) {
        ArrayList<Song> songList = new ArrayList<>();
        songList.add(song);
        return songList;
    }

    @Override
    public void onQueueItemPlay(int position, boolean restart) {
        service.setSongPosition(position);
        service.clearQueueTags();
        if (restart) {
            service.getMediaPlayer().reset();
            service.playSongAt(position);
        }
    }

    @Override
    public void onQueueItemClick(int position) {
        if (service == null) return;
        // The player is reset before playSongAt starts the tapped row.
        service.getMediaPlayer().reset();
        service.playSongAt(position);
    }

    @Override
    public void stopPlayback() {
        service.clearQueueTags();
        service.stopForeground(true);
        service.setServiceStarted(false);
        service.getMediaPlayer().pause();
    }
}
