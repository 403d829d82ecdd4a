/*
 * Shows the songs of one album, found by the album id passed in the launch intent, marks the ones
 * already in the "Favorites" playlist, and drives playback through a bound AudioPlayService. A
 * now-playing bar with previous, play and next buttons and a shuffle FAB act on that service. The
 * service is bound in onResume and released in onPause, so playService is non-null only between
 * onServiceConnected and the next pause. Local broadcasts keep the bar in step while the screen is
 * visible. A long click starts a multi-select ActionMode whose selection lives in the adapter, and
 * getSelectedSongs turns it into songs for sharing, queueing, playlists, deleting or setting a
 * ringtone.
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
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.signature.ObjectKey;
import com.zensanix.musicplayermp3.AudioPlayService;
import com.zensanix.musicplayermp3.FavoriteSongAdapter;
import com.zensanix.musicplayermp3.GridSpacingDecoration;
import com.zensanix.musicplayermp3.ImageLoader;
import com.zensanix.musicplayermp3.MediaUtils;
import com.zensanix.musicplayermp3.R;
import com.zensanix.musicplayermp3.ThemeUtils;
import com.zensanix.musicplayermp3.dialog.SdImageAdapter;
import com.zensanix.musicplayermp3.model.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Activity} subclass that shows a single album's contents.
 */
public class AlbumActivity extends AppCompatActivity implements View.OnClickListener, FavoriteSongAdapter.FavoriteSongListener {
    /**
     * Non-null only while multi-select is active, so onSongClick toggles selection instead of
     * playing; onDestroyActionMode sets it back to null.
     */
    private ActionMode actionMode;
    /**
     * One callback instance serves every action mode this screen starts.
     */
    private ActionModeCallback modeCallback = new ActionModeCallback();
    private ImageView albumArtView;
    private TextView titleView;
    private TextView artistView;
    private ImageButton playButton;
    /**
     * Set in onServiceConnected and cleared in onPause; every user action checks it first.
     */
    private AudioPlayService playService;
    /**
     * The album's songs loaded in onCreate; the same reference goes to the adapter and, from the
     * FAB, to the service queue.
     */
    private ArrayList<Song> songs;
    /**
     * Holds both the displayed list and the selected positions that the multi-select actions read.
     */
    FavoriteSongAdapter adapter;

    /**
     * Broadcast Receiver to refresh now playing display when queue item changes
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        // Registered only between onResume and onPause, so updates arrive only while this screen
        // is visible.
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.scn.activity_update_broadcast".equals(intent.getAction())) {
                refreshNowPlaying();
            } else if ("com.scn.activity_update_play_button_broadcast".equals(intent.getAction())) {
                // A broadcast without the isPlaying extra reads as false and shows the play icon.
                if (intent.getBooleanExtra("isPlaying", false))
                    playButton.setImageResource(R.drawable.ic_pause_white_36dp);
                else
                    playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
        }
    };

    /**
     * The launching intent must carry extras, because getExtras() is used without a null check; a
     * missing ALBUM_ID reads as 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_screen);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme index goes into the static field on MainActivity, so other screens see the
        // same value.
        MainActivity.themeIndex = prefs.getInt("theme_index", 0);
        ThemeUtils.applyWindowTheme(this, MainActivity.themeIndex);

        // ALBUM_NAME becomes the toolbar title, and ALBUM_ID selects both the artwork and the
        // songs.
        String albumName = getIntent().getExtras().getString("ALBUM_NAME");
        long albumId = getIntent().getExtras().getLong("ALBUM_ID");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Binds the bar and the FAB and registers this activity as their click listener before any
        // service exists; clicks made before binding do nothing.
        initViews();

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(albumName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageView albumBackdrop = (ImageView) findViewById(R.id.main_backdrop);

        RecyclerView rv = (RecyclerView) findViewById(R.id.album_recycler_view);

        Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
        // isDestroyed() exists only from API 17, so older devices skip the backdrop image
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !(isDestroyed())) {
            // Keys the cached image on the album's modified date, so a changed album loads fresh
            // art instead of an old cached copy.
            ImageLoader.with(this).asDrawableFromUri(uri)
                    .withCacheKey(new ObjectKey(String.valueOf(MediaUtils.getAlbumDateModified(this, albumId)))).withCenterCrop()
                    .into(albumBackdrop);
        }
        rv.setLayoutManager(new LinearLayoutManager(this));

        songs = MediaUtils.getSongsByAlbum(this, albumId);

        // Loop through the songs in the album and set their favorite
        // field
        long favPlaylistId = MediaUtils.getOrCreatePlaylist(this, "Favorites");
        // -1 means the Favorites playlist could not be obtained; then no song is marked and the
        // adapter also receives -1.
        if (favPlaylistId != -1) {
            ArrayList<Song> favorites = MediaUtils.getPlaylistSongs(this, favPlaylistId);
            for (int i = 0; i < favorites.size(); i++) {
                Song currentSong = favorites.get(i);
                // indexOf matches by Song.equals, and only the first equal entry in the album list
                // is marked.
                int currentPosition = songs.indexOf(currentSong);
                if (currentPosition != -1) {
                    songs.get(currentPosition).setFavorite(true);
                }
            }
        }

        // The adapter gets the playlist id so its rows can show the favorite state.
        adapter = new FavoriteSongAdapter(this, songs, favPlaylistId);
        rv.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        // onPause always clears playService, so in practice each resume binds again.
        if (playService == null) {
            bindPlayService();
        }

        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.scn.activity_update_broadcast");
        intentFilter.addAction("com.scn.activity_update_play_button_broadcast");

        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, intentFilter);

    }

    /**
     * BIND_AUTO_CREATE starts the service if needed; the service arrives later, asynchronously, in
     * onServiceConnected.
     */
    private void bindPlayService() {
        Intent playIntent = new Intent(this, AudioPlayService.class);
        bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Sets the views in the Activity
     */
    private void initViews() {
        // Title, artist and art views of the now-playing bar, all filled in by refreshNowPlaying.
        titleView = (TextView) findViewById(R.id.textView4);
        artistView = (TextView) findViewById(R.id.textView5);
        albumArtView = (ImageView) findViewById(R.id.imageView2);

        playButton = (ImageButton) findViewById(R.id.imageButton_play);
        playButton.setOnClickListener(this);
        ((ImageButton) findViewById(R.id.imageButton_next)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.imageButton_previous)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.include)).setOnClickListener(this);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.album_fab);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads the same "theme_index" preference as onCreate, so the FAB tint, scrim and bar
        // color follow the window theme.
        int index = prefs.getInt("theme_index", 0);
        fab.setBackgroundTintList(ContextCompat.getColorStateList(this, ThemeUtils.getAccentThemeRes(this, index)));
        fab.setOnClickListener(this);

        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.main_collapsing);
        // The collapsing toolbar uses the theme drawable as its scrim once the backdrop image
        // collapses.
        collapsingToolbarLayout.setContentScrim(ContextCompat.getDrawable(this, ThemeUtils.getThemeRes(this, index)));
        this.findViewById(R.id.include).setBackgroundResource(ThemeUtils.getToolColorRes(this, index));
    }


    @Override
    protected void onPause() {
        // The binding made in onResume is released here, and playService is cleared by hand
        // because onServiceDisconnected does nothing. Every handler treats a null playService as
        // "not bound yet" and does nothing.
        // Unbound even before onServiceConnected has run, so a pending binding is released too.
        unbindService(serviceConnection);
        playService = null;
        super.onPause();

        // Unregistered here to pair with the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);

    }

    /**
     * Each handled item returns true; unknown ids, including any the superclass handles, go to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_search) {
            startActivity(new Intent(this, SearchActivity.class));
        } else if (item.getItemId() == R.id.action_share) {
            startActivity(MediaUtils.createShareAppIntent());
        } else if (item.getItemId() == R.id.action_feedback) {
            MediaUtils.sendSupportEmail(this);
        } else if (item.getItemId() == R.id.action_equalizer) {
            startActivity(new Intent(this, EqualizerActivity.class));
        } else if (item.getItemId() == R.id.action_sleep_timer) {
            showSleepTimerDialog();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * With multi-select active, a tap toggles the row's selection. Otherwise it plays only when
     * the service is bound. The list is expected to be non-empty, because list.get(0) supplies the
     * album id.
     */
    @Override
    public void onSongClick(ArrayList<Song> list, int position) {
        if (actionMode != null) {
            updateSelectionTitle(position);
        } else if (playService != null) {
            // The queue counts as this album when its album tag equals the first song's album id
            // and the sizes agree. For example, a queue tagged 42 with 10 songs and a 10-song list
            // just jumps to the tapped position without rebuilding.
            if (playService.getQueueAlbumId() == list.get(0).getAlbumId() && playService
                    .getSongQueue().size() == list.size()) {
                // The player is reset before every playSongAt call, in both branches.
                playService.getMediaPlayer().reset();
                playService.playSongAt(position);
            } else {
                // Replacing the queue tags it with this album's id, the value checked above, and
                // clears the other queue tags before playback starts.
                playService.setSongQueue(list);
                playService.setQueueAlbumId(list.get(0).getAlbumId());
                playService.setSongListQueueTag(0);
                playService.setQueueArtistSongId(0L);
                playService.getMediaPlayer().reset();
                playService.playSongAt(position);
                // In shuffle mode the new queue is reshuffled around the tapped song, found by its
                // title, after playback has started.
                if (playService.isShuffled()) {
                    String currentSongTitle = list.get(position).getTitle();
                    playService.shuffleQueueAroundSong(currentSongTitle);
                }
            }

        }
    }

    /**
     * The first long click opens the action mode; later ones only toggle selection, like taps
     * during multi-select.
     */
    @Override
    public void onSongLongClick(Song song, int position) {
        if (actionMode == null) {
            actionMode = startSupportActionMode(modeCallback);
        }
        updateSelectionTitle(position);
    }

    /**
     * Toggles the song in the Favorites playlist. On success it updates this row's Song and any
     * equal Song in the service queue, so the player shows the same favorite state. Nothing
     * happens while unbound.
     */
    @Override
    public void onFavoriteClick(Song currentSong, int currentPosition) {
        if (playService != null) {
            // Found by equals, because the queue may hold different Song objects than the adapter.
            int nowPlayingPosition = playService.getSongQueue().indexOf(currentSong);
            if (currentSong.isFavorite()) {
                // The playlist is looked up by name here rather than reusing the id handed to the
                // adapter.
                long favPlaylistId = MediaUtils.getPlaylistIdByName(this, "Favorites");
                if (MediaUtils.removeSongFromPlaylist(this, favPlaylistId,
                        currentSong, getResources().getString(R.string.toast_remove_fav))) {
                    currentSong.setFavorite(false);
                    if (nowPlayingPosition != -1)
                        playService.getSongQueue().get(nowPlayingPosition).setFavorite(false);
                    adapter.notifyItemChanged(currentPosition);

                }
            } else {
                long favPlaylistId = MediaUtils.getPlaylistIdByName(this, "Favorites");
                if (MediaUtils.addSongToPlaylist(this, favPlaylistId,
                        currentSong, getResources().getString(R.string.toast_add_fav))) {

                    currentSong.setFavorite(true);
                    if (nowPlayingPosition != -1)
                        playService.getSongQueue().get(nowPlayingPosition).setFavorite(true);
                    adapter.notifyItemChanged(currentPosition);
                }
            }
            // Result code 147 with FAV_CHANGE tells the caller that favorites may have changed; it
            // is set even when the playlist update failed.
            Intent data = new Intent();
            data.putExtra("FAV_CHANGE", true);
            setResult(147, data);
        }
    }

    /**
     * Toggles the row and recounts the selection. Zero selected ends the action mode, whose
     * destroy callback clears the selection and nulls actionMode; otherwise the title shows the
     * count, e.g. "3" plus the items-selected string. Callers call this only while actionMode is
     * non-null.
     */
    private void updateSelectionTitle(int position) {
        adapter.toggleSelection(position);

        int numChecked = adapter.getSelectedCount();
        if (numChecked == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(numChecked) + getResources().getString(R.string.items_selected));
            // Makes the action mode call onPrepareActionMode again.
            actionMode.invalidate();
        }
    }

    @Override
    public void onClick(View v) {

        if (playService != null) {
            // An empty queue blocks every button here but the album FAB, which fills the queue,
            // and shows a toast instead.
            if (playService.getSongQueue().isEmpty() && v.getId() != R.id.album_fab) {
                Toast.makeText(this, getResources().getString(R.string.toast_empty_queue), Toast.LENGTH_SHORT).show();
            } else {
                // The bar buttons, the FAB and the bar itself all share this one listener, told
                // apart by view id.
                switch (v.getId()) {
                    case R.id.imageButton_previous:
                        playService.playPrevious();
                        break;
                    case R.id.imageButton_play:
                        // The player is paused or started directly, and then the service is told
                        // through pause() or play(); the icon changes here rather than waiting for
                        // a broadcast.
                        if (playService.getMediaPlayer().isPlaying()) {
                            playService.getMediaPlayer().pause();
                            ((ImageButton) v).setImageResource(R.drawable.ic_play_arrow_white_36dp);
                            playService.pause();

                        } else {
                            // Without audio focus the tap does nothing, and the icon stays on
                            // play.
                            if (playService.requestAudioFocus()) {
                                playService.getMediaPlayer().start();
                                ((ImageButton) v).setImageResource(R.drawable.ic_pause_white_36dp);
                                playService.play();
                            }
                        }
                        break;
                    case R.id.imageButton_next:
                        playService.playNext();
                        break;
                    case R.id.album_fab:
                        // An empty album leaves the queue alone. Otherwise the album becomes the
                        // queue, which is not tagged with the album id here, and shuffled playback
                        // starts when that queue is non-empty.
                        if (songs != null && songs.isEmpty()) {

                        } else {
                            playService.setSongQueue(songs);
                            if (!playService.getSongQueue().isEmpty()) {
                                playService.shuffleAndPlay();
                            }
                        }
                        break;
                    case R.id.include:
                        startActivity(new Intent(this, PlayScreenActivity.class));
                        break;
                }

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the main menu but drops the settings entry on this screen.
        getMenuInflater().inflate(R.menu.main, menu);
        menu.removeItem(R.id.action_setting);
        return true;
    }

    /**
     * Creates the interface for the sleep timer
     */
    private void showSleepTimerDialog() {
        // The dialog reads and sets the service's timer, so it opens only once the service is bound.
        if (playService == null) {
            return;
        }
        final AppCompatDialog sleepDialog = new AppCompatDialog(this, R.style.SleepTimerDialogTheme);
        sleepDialog.setContentView(R.layout.sleep_time_dialog);

        SeekBar timeSeekBar = (SeekBar) sleepDialog.findViewById(R.id.time_seekBar);
        TextView timeLeft = (TextView) sleepDialog.findViewById(R.id.time_left);
        TextView timeText = (TextView) sleepDialog.findViewById(R.id.time_title);
        final Button btnStatus = (Button) sleepDialog.findViewById(R.id.time_button_status);
        Button btnCancel = (Button) sleepDialog.findViewById(R.id.time_button_cancel);

        // Update views with saved time
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to 0 when no time has been saved yet.
        int sleepTime = prefs.getInt("SLEEP_TIME", 0);
        timeLeft.setText(sleepTime + "");
        timeText.setText(getString(R.string.dialog_sleep_after) + sleepTime + getString(R.string.dialog_sleep_minute));
        timeSeekBar.setProgress(sleepTime);

        // Is the timer activated
        if (playService.getSleepTimer() == null || !playService.isSleepTimerRunning()) {
            sleepDialog.setTitle(getResources().getString(R.string.sleep_timer_disable));
            timeText.setEnabled(true);
            timeSeekBar.setEnabled(true);
            btnStatus.setText(getResources().getString(R.string.enable));
        } else {
            sleepDialog.setTitle(getResources().getString(R.string.sleep_timer_enable));
            timeSeekBar.setEnabled(false);
            timeText.setEnabled(false);
            btnStatus.setText(getResources().getString(R.string.disable));
        }

        btnCancel.setTextColor(Color.BLACK);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sleepDialog.dismiss();
            }
        });
        btnStatus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button label holds the dialog's state: a label equal to the enable text,
                // ignoring case, means start; any other label means stop.
                if (btnStatus.getText().toString().toLowerCase().equals(getResources().getString(R.string.enable).toLowerCase())) {
                    // The current seek bar progress is passed as the timer length.
                    playService.startSleepTimer(timeSeekBar.getProgress());
                    timeSeekBar.setEnabled(false);
                    timeText.setEnabled(false);
                    sleepDialog.setTitle(getResources().getString(R.string.sleep_timer_enable));
                    btnStatus.setText(getResources().getString(R.string.disable));
                } else {
                    // The timer is cancelled only when the service reports it running. Either branch
                    // resets the dialog to its disabled look.
                    if (playService.isSleepTimerRunning()) {
                        playService.getSleepTimer().cancel();
                    }
                    timeText.setEnabled(true);
                    timeSeekBar.setEnabled(true);
                    sleepDialog.setTitle(getResources().getString(R.string.sleep_timer_disable));
                    btnStatus.setText(getResources().getString(R.string.enable));
                }

                // Save the time
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AlbumActivity.this);
                prefs.edit().putInt("SLEEP_TIME", timeSeekBar.getProgress()).apply();
            }
        });

        // Updates both labels on every change, so they always show the value that the status
        // button would use.
        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                timeText.setText(getString(R.string.dialog_sleep_after) + progress + getString(R.string.dialog_sleep_minute));
                timeLeft.setText(progress + "");
            }
        });

        sleepDialog.show();
    }

    /**
     * ServiceConnection to the AudioPlayService
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        // Stores the service and redraws the bar. It then sets the play icon from the real player
        // state, correcting refreshNowPlaying, which shows pause whenever the queue is non-empty.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            AudioPlayService.LocalBinder audioPlayServiceBinder = (AudioPlayService.LocalBinder) binder;
            playService = audioPlayServiceBinder.getService();
            refreshNowPlaying();
            if (playService.getMediaPlayer().isPlaying()) {
                playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            } else {
                playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
        }

        // Left empty; playService stays set until onPause clears it.
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Refresh the display to show that the queue has changed
     */
    private void refreshNowPlaying() {
        if (playService != null) {
            if (!playService.getSongQueue().isEmpty()) {
                playButton.setImageResource(R.drawable.ic_pause_white_36dp);

                titleView.setText(playService.getSongQueue().get(playService
                        .getSongPosition()).getTitle());

                artistView.setText(playService.getSongQueue().get(playService
                        .getSongPosition()).getArtist());

                Uri artworkUri = Uri
                        .parse("content://media/external/audio/albumart");

                Uri uri = ContentUris.withAppendedId(artworkUri,
                        playService.getSongQueue().get(playService
                                .getSongPosition()).getAlbumId());

                String songPath = playService.getSongQueue().get(playService.getSongPosition())
                        .getPath();
                // The same API 17 check on isDestroyed as the backdrop image in onCreate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !(isDestroyed())) {
                    // The signature is the song file's last-modified time, so edited artwork
                    // reloads. Songs without a path all share the key "blank", and missing art
                    // falls back to the audiotrack icon.
                    ImageLoader.with(this).asDrawableFromUri(uri)
                            .applyOptions(com.bumptech.glide.request.RequestOptions.centerCropTransform().placeholder(R.drawable.ic_audiotrack_white_48dp)
                                    .error(R.drawable.ic_audiotrack_white_48dp).signature(new ObjectKey(
                                            String.valueOf((songPath != null ? new File(songPath).lastModified() : "blank"))))
                            )
                            .into(albumArtView);
                }
            }
        }
    }

    /**
     * Request 92 is the document-tree picker opened by the delete hint dialog. After the user
     * picks a tree, read and write access is persisted, so the next delete finds a persisted
     * permission and skips the hint; then the pending delete runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 92) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Uri treeUri = resultData.getData();
                    DocumentFile.fromTreeUri(this, treeUri);
                    grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    // Makes the grant survive restarts, which is exactly what the delete flow
                    // checks with getPersistedUriPermissions.
                    getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                    deleteSelectedSongs();
                }
            }
            super.onActivityResult(requestCode, resultCode, resultData);
        }
    }


    /**
     * deleteSongFiles returns the songs that were actually deleted. For example, with 5 selected
     * and 3 deleted, the not-deleted toast shows and 3 rows disappear. The selection is read
     * before any row is removed, because it holds positions in the adapter list.
     */
    private void deleteSelectedSongs() {
        ArrayList<Song> songsToBeRemoved = MediaUtils.deleteSongFiles(this, getSelectedSongs());
        if (songsToBeRemoved.size() != getSelectedSongs().size()) {
            Toast.makeText(this, getResources().getString(R.string.toast_song_not_delete), Toast.LENGTH_SHORT).show();
            adapter.getSongs().removeAll(songsToBeRemoved);
            adapter.notifyDataSetChanged();
        } else {
            Toast.makeText(this, songsToBeRemoved.size() + getResources().getString(R.string.toast_song_delete), Toast.LENGTH_SHORT).show();
            adapter.getSongs().removeAll(songsToBeRemoved);
            adapter.notifyDataSetChanged();
        }
        // Ending the mode clears the adapter's selection through onDestroyActionMode.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Maps each selected position to the song at that position in the adapter's current list, in
     * the order getSelectedPositions gives.
     */
    public ArrayList<Song> getSelectedSongs() {
        List<Integer> selectedItems = adapter.getSelectedPositions();
        ArrayList<Song> selectedSongs = new ArrayList<Song>();
        for (Integer position : selectedItems) {
            selectedSongs.add(adapter.getSongs().get(position));
        }
        return selectedSongs;
    }

    /**
     * ActionMode.Callback to handle multiple select methods
     */
    private class ActionModeCallback implements ActionMode.Callback {
        private final String TAG = ActionModeCallback.class.getSimpleName();

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.selected_menu, menu);
            return true;
        }

        /**
         * Returning false tells the action mode that the menu was not changed.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        /**
         * Known actions return true even when they do nothing because the service is unbound;
         * unknown ids return false.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;
            switch (item.getItemId()) {
                case R.id.menu_mode_share_song:
                    MediaUtils.shareSongs(AlbumActivity.this, getSelectedSongs());
                    handled = true;
                    break;
                case R.id.menu_mode_play_next:
                    // While unbound, the action is silently skipped.
                    if (playService != null) {
                        playService.addAllToPlayNext(getSelectedSongs());
                    }

                    handled = true;
                    break;
                case R.id.menu_mode_add_to_queue:
                    if (playService != null) {
                        playService.addAllToQueue(getSelectedSongs());
                    }
                    handled = true;
                    break;
                case R.id.menu_mode_add_to_playlist:
                    // The popup is anchored to the search action view and lists every playlist
                    // name, with each item's id equal to its index in playlistNames.
                    ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(AlbumActivity.this, R.style.PopupMenu);
                    PopupMenu popup = new PopupMenu(contextThemeWrapper, findViewById(R.id.action_search));
                    final String[] playlistNames = MediaUtils.getPlaylistNames(AlbumActivity.this);
                    for (int i = 0; i < playlistNames.length; i++)
                        popup.getMenu().add(0, i, 0, playlistNames[i]);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Menu item ids are indexes into playlistNames. Id 0 always goes to
                            // showCreatePlaylistDialog instead of looking up playlistNames[0].
                            if (item.getItemId() == 0) {
                                MediaUtils.showCreatePlaylistDialog(AlbumActivity.this, getSelectedSongs());
                            } else {
                                MediaUtils.addSongsToPlaylist(AlbumActivity.this, MediaUtils.getPlaylistIdByName(AlbumActivity.this,
                                        playlistNames[item.getItemId()]), getSelectedSongs(),
                                        getResources().getString(R.string.song_added_to_playlist) + playlistNames[item.getItemId()]);
                            }
                            return true;
                        }
                    });
                    popup.show();
                    handled = true;
                    break;

                // Asks for confirmation first. On API 21 and up, with no persisted URI permission
                // at all, a hint dialog asks the user to pick a storage tree, and deletion
                // continues in onActivityResult. Otherwise the selected songs are deleted at once.
                case R.id.menu_mode_delete:
                    AlertDialog.Builder builder = new AlertDialog.Builder(AlbumActivity.this);
                    builder.setTitle(getResources().getString(R.string.dialog_title_delete));
                    builder.setMessage(getResources().getString(R.string.dialog_msg_delete));
                    builder.setCancelable(true);
                    builder.setPositiveButton(getResources().getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        if (getContentResolver().getPersistedUriPermissions().isEmpty()) {
                                            AlertDialog.Builder hintBuilder = new AlertDialog.Builder(AlbumActivity.this);
                                            LayoutInflater inflater = LayoutInflater.from(AlbumActivity.this);
                                            View view = inflater.inflate(R.layout.sd_dialog, null);

                                            RecyclerView rv = (RecyclerView) view.findViewById(R.id.dialog_recyclerView);
                                            // Shows the hint images in two columns, spaced 10
                                            // apart with edges included.
                                            rv.setLayoutManager(new GridLayoutManager(AlbumActivity.this, 2));
                                            rv.addItemDecoration(new GridSpacingDecoration(2, 10, true));

                                            hintBuilder.setView(view);
                                            hintBuilder.setTitle(R.string.dialog_title_hint);
                                            hintBuilder.setMessage(R.string.dialog_permission_msg);
                                            hintBuilder.setPositiveButton(R.string.dialog_select_button, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                                    startActivityForResult(intent, 92);
                                                    dialog.dismiss();
                                                }
                                            });
                                            hintBuilder.setNegativeButton(android.R.string.cancel, null);
                                            Dialog hintDialog = hintBuilder.create();
                                            rv.setAdapter(new SdImageAdapter(new int[]{R.drawable.sdcard1,
                                                    R.drawable.sdcard2, R.drawable.sdcard3, R.drawable.sdcard4}));
                                            hintDialog.show();

                                        } else {
                                            deleteSelectedSongs();
                                        }
                                    } else {
                                        deleteSelectedSongs();
                                    }
                                    dialog.dismiss();
                                }

                            });
                    builder.setNegativeButton(getResources().getString(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();

                    handled = true;
                    break;
                // Only the first selected song becomes the ringtone, and only when the
                // write-settings check returns true.
                case R.id.action_set_as_ringtone:
                    boolean permission = MediaUtils.checkWriteSettingsPermission(AlbumActivity.this);
                    if (permission) {
                        MediaUtils.setAsRingtone(AlbumActivity.this, getSelectedSongs().get(0));
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
            return handled;
        }

        /**
         * Runs whether the mode ends through finish() or through the user dismissing it, so the
         * selection and the actionMode field are always reset together.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            adapter.clearSelections();
            actionMode = null;

        }
    }

    /**
     * The service binding and the broadcast receiver are already released in onPause, so nothing
     * else is torn down here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
