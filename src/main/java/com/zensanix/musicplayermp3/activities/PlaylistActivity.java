/*
 * Shows the device's playlists in a list, along with a now-playing bar that has previous, play and
 * next controls. Dialogs let the user create, rename, delete or play a playlist and set a sleep
 * timer. The activity binds to AudioPlayService in onResume and unbinds in onPause, and the bound
 * service reference is the shared state every control checks before it acts. Local broadcasts,
 * registered for the same resumed period, tell it to refresh the now-playing bar or the play
 * button icon. Playlist changes go through MediaUtils, and afterwards the list is either rebuilt
 * from a fresh query or has the deleted row removed from the adapter.
 */
package com.zensanix.musicplayermp3.activities;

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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.signature.ObjectKey;
import com.zensanix.musicplayermp3.AudioPlayService;
import com.zensanix.musicplayermp3.ImageLoader;
import com.zensanix.musicplayermp3.MediaUtils;
import com.zensanix.musicplayermp3.PlaylistAdapter;
import com.zensanix.musicplayermp3.R;
import com.zensanix.musicplayermp3.ThemeUtils;
import com.zensanix.musicplayermp3.model.Playlist;
import com.zensanix.musicplayermp3.model.Song;

import java.io.File;
import java.util.ArrayList;

/**
 * Handles taps on the now-playing bar, its buttons and the create button through onClick, and long
 * presses on a playlist row through onPlaylistLongClick.
 */
public class PlaylistActivity extends AppCompatActivity implements View.OnClickListener, PlaylistAdapter.PlaylistClickListener {

    /**
     * Replaced by a new instance after each create or rename, so any other reference to the old
     * adapter no longer reflects the list on screen.
     */
    private PlaylistAdapter adapter;
    private RecyclerView recyclerView;
    private TextView titleView, artistView;
    private ImageView albumArtView;
    /**
     * Null while unbound. It is set in onServiceConnected and cleared in onPause, and every
     * control checks it before using the service.
     */
    private AudioPlayService audioService;
    private ImageButton playButton;

    /**
     * Registered through LocalBroadcastManager only between onResume and onPause, so only
     * in-process broadcasts sent while the screen is resumed reach it.
     */
    private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.scn.activity_update_broadcast".equals(intent.getAction())) {
                //update UI
                updateNowPlaying();

            } else if ("com.scn.activity_update_play_button_broadcast".equals(intent.getAction())) {
                // The extra defaults to false, so a broadcast without it shows the play icon.
                if (intent.getBooleanExtra("isPlaying", false)) {
                    playButton.setImageResource(R.drawable.ic_pause_white_36dp);
                } else {
                    playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                }
            }
        }
    };

    /**
     * The binder cast works only when the service returns its LocalBinder, that is, when it runs
     * in this process.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = ((AudioPlayService.LocalBinder) service).getService();
            updateNowPlaying();

            // Runs after updateNowPlaying so the icon reflects the real player state, overriding
            // the pause icon that updateNowPlaying sets for any non-empty queue.
            if (audioService.getMediaPlayer().isPlaying()) {
                playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            } else {
                playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
        }

        // Left empty: audioService keeps its reference until onPause clears it.
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Reads the song at getSongPosition in the service queue and shows its title, artist and album
     * art. When unbound or when the queue is empty, it changes nothing, and the bar keeps its
     * previous contents.
     */
    private void updateNowPlaying() {
        if (audioService != null && !audioService.getSongQueue().isEmpty()) {
            // Sets the pause icon whenever the queue is non-empty, whatever the player state.
            // Callers that know the real state, such as onServiceConnected, overwrite it
            // afterwards.
            playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            titleView.setText(audioService.getSongQueue().get(audioService.getSongPosition()).getTitle());
            artistView.setText(audioService.getSongQueue().get(audioService.getSongPosition()).getArtist());
            Uri trackUri = ContentUris.withAppendedId(
                    Uri.parse("content://media/external/audio/albumart"),
                    audioService.getSongQueue().get(audioService.getSongPosition()).getAlbumId());

            // Used only to build the cache key below, not to load the image.
            String pathFile = audioService.getSongQueue().get(audioService.getSongPosition()).getPath();
            // isDestroyed exists only from API 17, so on older devices no album art is loaded at
            // all.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Skips the load once the activity is destroyed, since the service callback can
                // arrive after that.
                if (!isDestroyed()) {

                    // The value passed to ObjectKey is the song file's last-modified time, or "blank" when
                    // the song has no path. File.lastModified() gives 0 for a file that does not
                    // exist.
                    ImageLoader.with(this)
                            .asDrawableFromUri(trackUri)
                            .applyOptions(com.bumptech.glide.request.RequestOptions.centerCropTransform())
                            .withCacheKey(new ObjectKey(String.valueOf(pathFile != null ? new File(pathFile).lastModified() : "blank")))
                            .withPlaceholder(R.drawable.ic_audiotrack_white_48dp)
                            .withError(R.drawable.ic_audiotrack_white_48dp)
                            .into(albumArtView);
                }

            }

        }
    }

    /**
     * Must run after setContentView, because it looks up views in the inflated layout. The play,
     * next and previous buttons, the now-playing bar (R.id.include) and the create button all
     * report to this activity's onClick.
     */
    private void initViews() {
        // Now playing
        titleView = (TextView) this.findViewById(R.id.textView4);
        artistView = (TextView) this.findViewById(R.id.textView5);
        albumArtView = (ImageView) this.findViewById(R.id.imageView2);
        playButton = (ImageButton) this.findViewById(R.id.imageButton_play);

        playButton.setOnClickListener(this);
        ((ImageButton) this.findViewById(R.id.imageButton_next)).setOnClickListener(this);
        ((ImageButton) this.findViewById(R.id.imageButton_previous)).setOnClickListener(this);
        ((RelativeLayout) this.findViewById(R.id.include)).setOnClickListener(this);

        ((Button) this.findViewById(R.id.create_playlist_button)).setOnClickListener(this);

        // Theme index 0 is used when none is stored. The same preference key is read again in
        // onCreate.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int themeIndex = sharedPreferences.getInt("theme_index", 0);
        this.findViewById(R.id.include).setBackgroundResource(ThemeUtils.getToolColorRes(this, themeIndex));
    }


    /**
     * Order matters: setContentView comes first so views exist, then the theme, then the views,
     * then the toolbar becomes the action bar before its title is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist_screen);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Writes MainActivity's static field, so the theme index read here is shared with that
        // activity.
        MainActivity.themeIndex = sharedPreferences.getInt("theme_index", 0);
        ThemeUtils.applyWindowTheme(this, MainActivity.themeIndex);
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        initViews();
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar has run.
        getSupportActionBar().setTitle(this.getResources().getString(R.string.playlists));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The playlist list is queried once here and queried again only after a create or a
        // rename.
        ArrayList<Playlist> playlists = MediaUtils.getPlaylists(this);
        adapter = new PlaylistAdapter(this, playlists, this);
        recyclerView.setAdapter(adapter);


    }


    /**
     * Because onPause nulls audioService, every resume binds again. The callback arrives later, so
     * the service is briefly unavailable after resuming.
     */
    @Override
    protected void onResume() {
        if (audioService == null) {
            bindPlaybackService();
        }
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.scn.activity_update_broadcast");
        intentFilter.addAction("com.scn.activity_update_play_button_broadcast");

        LocalBroadcastManager.getInstance(this).registerReceiver(playbackReceiver, intentFilter);
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not already running, so binding from this
     * screen alone keeps playback available.
     */
    private void bindPlaybackService() {
        Intent playIntent = new Intent(this, AudioPlayService.class);
        bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        // Once audioService is null, onClick ignores every tap until the service reconnects.
        // Unbound even before onServiceConnected has run, so a pending binding is released too.
        unbindService(serviceConnection);
        // Cleared right after unbinding so no control calls into a service this activity no longer
        // holds.
        audioService = null;
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is never left registered while
        // paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playbackReceiver);
    }


    /**
     * Returns true for every item id listed here, and defers any other id to the superclass. The
     * home arrow behaves like the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        } else if (item.getItemId() == R.id.action_share) {
            startActivity(MediaUtils.createShareAppIntent());
        } else if (item.getItemId() == R.id.action_feedback) {
            MediaUtils.sendSupportEmail(this);
        } else if (item.getItemId() == R.id.action_equalizer) {
            startActivity(new Intent(this, EqualizerActivity.class));
        } else if (item.getItemId() == R.id.action_sleep_timer) {
            showSleepTimerDialog();
        } else if (item.getItemId() == R.id.action_search) {
            startActivity(new Intent(this, SearchActivity.class));
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    @Override
    public void onClick(final View v) {
        // While unbound, taps do nothing. With an empty queue, every button handled here but
        // create-playlist, which needs no queue, only shows the empty-queue toast.
        if (audioService != null) {
            // The empty-queue check comes before the switch, so next, previous, play and the
            // now-playing bar never run against an empty queue.
            if (audioService.getSongQueue().isEmpty() && v.getId() != R.id.create_playlist_button) {
                Toast.makeText(this, this.getResources().getString(R.string.toast_empty_queue), Toast.LENGTH_SHORT).show();
            } else {
                switch (v.getId()) {
                    case R.id.create_playlist_button:


                        // The create dialog prefills a default name and a hint, and its text field
                        // takes focus so the keyboard forced open below types into it.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.SleepTimerDialogTheme);
                        builder.setTitle(getString(R.string.dialog_title_create_playlist));
                        builder.setMessage(getString(R.string.dialog_msg_playlist));
                        builder.setCancelable(true);

                        // Set up the input
                        View view = this.getLayoutInflater().inflate(R.layout.playlist_dialog, null);
                        builder.setView(view);


                        final EditText playlistNameEdit = (EditText) view.findViewById(R.id.editText);
                        playlistNameEdit.setText(getString(R.string.et_new_playlist));
                        playlistNameEdit.setHint(getString(R.string.et_playlist_hint));
                        playlistNameEdit.requestFocus();

                        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                        // Forces the soft keyboard open. Both dialog buttons hide it again before
                        // dismissing, because the forced keyboard would otherwise stay up.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);


                        // Set up the buttons
                        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The typed text goes unchanged to MediaUtils.createPlaylist.
                                String playlistName = playlistNameEdit.getText().toString();
                                MediaUtils.createPlaylist(PlaylistActivity.this, playlistName);
                                imm.hideSoftInputFromWindow(playlistNameEdit.getWindowToken(), 0);
                                // A new adapter over a fresh query makes the new playlist appear
                                // without notifying the old adapter.
                                adapter = new PlaylistAdapter(PlaylistActivity.this, MediaUtils.getPlaylists(PlaylistActivity.this), PlaylistActivity.this);
                                recyclerView.setAdapter(adapter);
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                imm.hideSoftInputFromWindow(playlistNameEdit.getWindowToken(), 0);
                                dialog.dismiss();
                            }
                        });

                        builder.show();
                        break;

                    // The now-playing bar opens the full player screen.
                    case R.id.include:
                        startActivity(new Intent(this, PlayScreenActivity.class));
                        break;
                    case R.id.imageButton_previous:
                        audioService.playPrevious();
                        break;
                    case R.id.imageButton_next:
                        audioService.playNext();
                        break;
                    case R.id.imageButton_play: {
                        // The choice follows the MediaPlayer's own isPlaying state. Pausing stops
                        // the player, swaps the icon and then informs the service.
                        if (audioService.getMediaPlayer().isPlaying()) {

                            audioService.getMediaPlayer().pause();
                            ((ImageButton) v).setImageResource(R.drawable.ic_play_arrow_white_36dp);

                            audioService.pause();
                        } else {
                            // Playback starts only if audio focus is granted. When it is refused,
                            // the player, the icon and the service state stay unchanged.
                            if (audioService.requestAudioFocus()) {
                                audioService.getMediaPlayer().start();
                                ((ImageButton) v).setImageResource(R.drawable.ic_pause_white_36dp);

                                audioService.play();
                            }
                        }
                    }
                    break;

                }
            }
        }
    }


    /**
     * Reuses the main menu but drops the settings item for this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        menu.removeItem(R.id.action_setting);
        return true;
    }

    //dialog - shows sleep timer dialog
    private void showSleepTimerDialog() {
        // The dialog reads and sets the service's timer, so it opens only once the service is bound.
        if (audioService == null) {
            return;
        }
        final AppCompatDialog dialog = new AppCompatDialog(this, R.style.SleepTimerDialogTheme);
        dialog.setContentView(R.layout.sleep_time_dialog);

        // set up text views and buttons
        final SeekBar timeSeekBar = (SeekBar) dialog.findViewById(R.id.time_seekBar);
        final TextView timeLeftText = (TextView) dialog.findViewById(R.id.time_left);
        final TextView timeTitleText = (TextView) dialog.findViewById(R.id.time_title);
        final Button statusButton = (Button) dialog.findViewById(R.id.time_button_status);
        final Button cancelButton = (Button) dialog.findViewById(R.id.time_button_cancel);

        // The stored value is the seek bar progress, shown as minutes by the surrounding strings,
        // and 0 is used when none is saved. For example, a stored 30 shows 30 in the counter and
        // the sleep-after text with 30 in the middle.
        int sleepTime = PreferenceManager.getDefaultSharedPreferences(this).getInt("SLEEP_TIME", 0);
        timeLeftText.setText("" + sleepTime);
        timeTitleText.setText(getString(R.string.dialog_sleep_after) + sleepTime + getString(R.string.dialog_sleep_minute));
        timeSeekBar.setProgress(sleepTime);
        // set up enable / disable if sleep timer enabled
        if (audioService.getSleepTimer() != null && audioService.isSleepTimerRunning()) {
            dialog.setTitle(getResources().getString(R.string.sleep_timer_enable));
            timeSeekBar.setEnabled(false);
            timeTitleText.setEnabled(false);
            statusButton.setText(getResources().getString(R.string.disable));

        } else {
            dialog.setTitle(getResources().getString(R.string.sleep_timer_disable));
            timeTitleText.setEnabled(true);
            timeSeekBar.setEnabled(true);
            statusButton.setText(getResources().getString(R.string.enable));
        }
        // Only the cancel button's color is set here. Cancel just closes the dialog and saves
        // nothing.
        cancelButton.setTextColor(Color.BLACK);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's current label decides the action. Comparing lowercased text against
                // the enable string means the label and the state shown in the dialog must stay in
                // step.
                if (statusButton.getText().toString().toLowerCase().equals(getResources().getString(R.string.enable).toLowerCase())) {
                    // Passes the seek bar progress as is. For example, progress 15 starts a timer
                    // of 15 in the unit the service uses.
                    audioService.startSleepTimer(timeSeekBar.getProgress());
                    timeSeekBar.setEnabled(false);
                    timeTitleText.setEnabled(false);
                    dialog.setTitle(getResources().getString(R.string.sleep_timer_enable));
                    statusButton.setText(getResources().getString(R.string.disable));

                } else {
                    // The timer is cancelled only when the service reports it running. Otherwise
                    // only the UI is reset.
                    if (audioService.isSleepTimerRunning()) {
                        audioService.getSleepTimer().cancel();
                    }
                    timeTitleText.setEnabled(true);
                    timeSeekBar.setEnabled(true);
                    dialog.setTitle(getResources().getString(R.string.sleep_timer_disable));
                    statusButton.setText(getResources().getString(R.string.enable));

                }

                // Runs after both branches, so the chosen progress is saved whether the timer was
                // started or stopped, and the next dialog opens at that value.
                PreferenceManager.getDefaultSharedPreferences(PlaylistActivity.this).edit()
                        .putInt("SLEEP_TIME", timeSeekBar.getProgress())
                        .apply();
            }
        });
        // Updates both texts on every change, including changes made through setProgress as well
        // as user drags.
        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                timeTitleText.setText(getString(R.string.dialog_sleep_after) + progress + getString(R.string.dialog_sleep_minute));
                timeLeftText.setText("" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        dialog.show();
    }


    /**
     * Shows a context menu whose entries come from the context_menu_playlist array. The switch
     * treats index 0 as play, 1 as rename and 2 as delete, so the array order must match.
     */
    @Override
    public void onPlaylistLongClick(final String playlistName, final long playlistId, final int position) {

        // build dialog for context menu
        new AlertDialog.Builder(this)
                .setTitle(playlistName)
                .setItems(R.array.context_menu_playlist, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {

                                // Loads the playlist's songs. An empty playlist only shows a
                                // toast, and when unbound nothing happens.
                                ArrayList<Song> songQueue = MediaUtils.getPlaylistSongs(PlaylistActivity.this, playlistId);
                                if (songQueue.isEmpty()) {
                                    Toast.makeText(PlaylistActivity.this, getString(R.string.no_songs), Toast.LENGTH_SHORT).show();
                                } else if (audioService != null) {
                                    // Replaces the whole queue and clears its tags.
                                    // MediaPlayer.reset() returns the player to its idle state so
                                    // the first song can be loaded from index 0.
                                    audioService.setSongQueue(songQueue);
                                    audioService.clearQueueTags();
                                    audioService.getMediaPlayer().reset();
                                    // Starts at the first song of the new queue, so playback
                                    // always begins from the top of the playlist.
                                    audioService.playSongAt(0);
                                }
                            }
                            break;

                            case 1: {

                                // The rename dialog reuses the create dialog's layout, prefilled
                                // with the current name. The single-space message keeps a message
                                // area in the dialog.
                                AlertDialog.Builder builder = new AlertDialog.Builder(PlaylistActivity.this, R.style.SleepTimerDialogTheme);

                                builder.setTitle(getString(R.string.dialog_rename_playlist));

                                builder.setMessage(" ");

                                builder.setCancelable(true);

                                // Set up the input
                                View view = PlaylistActivity.this.getLayoutInflater().inflate(R.layout.playlist_dialog, null);
                                builder.setView(view);


                                final EditText playlistNameEdit = (EditText) view.findViewById(R.id.editText);
                                playlistNameEdit.setText(playlistName);
                                playlistNameEdit.requestFocus();

                                // Set up the buttons
                                builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The edited text goes unchanged to
                                        // MediaUtils.renamePlaylist with the playlist id, and the
                                        // list is then rebuilt from a fresh query so the new name
                                        // shows.
                                        String newPlaylistName = playlistNameEdit.getText().toString();
                                        MediaUtils.renamePlaylist(PlaylistActivity.this, newPlaylistName, playlistId);
                                        adapter = new PlaylistAdapter(PlaylistActivity.this, MediaUtils.getPlaylists(PlaylistActivity.this), PlaylistActivity.this);
                                        recyclerView.setAdapter(adapter);
                                    }
                                });

                                builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Closes the dialog without renaming. No forced keyboard
                                        // is hidden here, because this dialog never forced it
                                        // open.
                                        dialog.dismiss();
                                    }
                                });

                                builder.show();
                            }
                            break;
                            case 2:
                                // The playlist is deleted, then the row at the long-pressed
                                // adapter position is removed without re-querying. The position
                                // must still match the adapter's current order.
                                MediaUtils.deletePlaylist(PlaylistActivity.this, playlistId);
                                adapter.removeItem(position);
                                break;

                        }
                    }
                })
                .show();


    }


    /**
     * Only delegates to the superclass. Unbinding and unregistering already happen in onPause.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
