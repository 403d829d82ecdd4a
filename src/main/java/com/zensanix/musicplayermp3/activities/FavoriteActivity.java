/*
 * Shows the songs of the "Favorites" playlist in a list, with a now-playing bar that drives the
 * bound AudioPlayService. onCreate finds or creates the playlist through MediaUtils, flags every
 * loaded song as favorite and hands the list to a SongAdapter. Each onResume binds the service if
 * no reference is held and registers a local broadcast receiver. onPause unbinds, drops the
 * reference and unregisters, so playService is set only between onServiceConnected and the next
 * pause. Click handlers, adapter callbacks and a sleep-timer dialog act through that reference and
 * skip most service calls while it is null.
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
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zensanix.musicplayermp3.AudioPlayService;
import com.zensanix.musicplayermp3.FavoriteSongAdapter;
import com.zensanix.musicplayermp3.ImageLoader;
import com.zensanix.musicplayermp3.MediaUtils;
import com.zensanix.musicplayermp3.R;
import com.zensanix.musicplayermp3.SongAdapter;
import com.zensanix.musicplayermp3.ThemeUtils;
import com.zensanix.musicplayermp3.model.Song;

import java.io.File;
import java.util.ArrayList;

/**
 * Handles its own view clicks and the song callbacks of FavoriteSongAdapter.FavoriteSongListener,
 * passing itself as listener to every button and the FAB in initViews.
 */
public class FavoriteActivity extends AppCompatActivity implements View.OnClickListener, FavoriteSongAdapter.FavoriteSongListener {
    private TextView titleText;
    private TextView artistText;
    private ImageView albumArt;
    private ImageButton playButton;
    /**
     * Null until onServiceConnected runs and again after each onPause, so code reached from clicks
     * has to check it before use.
     */
    private AudioPlayService playService;
    /**
     * Loaded once in onCreate, then handed to the adapter and, on a FAB press, to the service
     * queue. It stays null when the playlist id is -1.
     */
    private ArrayList<Song> favoriteSongs;
    private SongAdapter songAdapter;
    /**
     * The code treats -1 as no playlist: then favoriteSongs and songAdapter are never created.
     */
    private long favoritesId;
    /**
     * Active only between onResume and onPause. The update action redraws title, artist and art.
     * The play-button action picks the icon from the isPlaying extra, which defaults to false and
     * so to the play icon when missing.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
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
    /**
     * Passed to both bindService and unbindService. On connect it stores the service and fills the
     * bar, then sets the play icon from the real MediaPlayer state.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioPlayService.LocalBinder binder = (AudioPlayService.LocalBinder) service;
            playService = binder.getService();
            updateNowPlaying();
            // Needed because updateNowPlaying always shows the pause icon when the queue has
            // songs; here a paused player gets the play icon back.
            if (playService.getMediaPlayer().isPlaying()) {
                playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            } else {
                playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Wires the now-playing bar, its three buttons and the FAB to onClick, and tints the FAB and
     * bar from the stored theme index.
     */
    private void initViews() {
        titleText = (TextView) findViewById(R.id.textView4);
        artistText = (TextView) findViewById(R.id.textView5);
        albumArt = (ImageView) findViewById(R.id.imageView2);
        RelativeLayout nowPlayingBar = (RelativeLayout) findViewById(R.id.include);
        nowPlayingBar.setOnClickListener(this);
        playButton = (ImageButton) findViewById(R.id.imageButton_play);
        playButton.setOnClickListener(this);
        ((ImageButton) findViewById(R.id.imageButton_next)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.imageButton_previous)).setOnClickListener(this);

        // Read from the same preference as in onCreate, with the same fallback of theme 0.
        int themeIndex = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_index", 0);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fav_fab);
        fab.setBackgroundTintList(android.support.v4.content.ContextCompat.getColorStateList(this, ThemeUtils.getAccentThemeRes(this, themeIndex)));
        fab.setOnClickListener(this);
        findViewById(R.id.include).setBackgroundResource(ThemeUtils.getToolColorRes(this, themeIndex));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fav_screen);
        int themeIndex = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_index", 0);
        Log.d("FavoriteActivity", "onCreate: themeIndex " + themeIndex);
        // Copies the index into MainActivity's static field, which is state shared beyond this
        // activity.
        MainActivity.themeIndex = themeIndex;
        ThemeUtils.applyWindowTheme(this, themeIndex);
        // Must come after setContentView, since every findViewById in initViews needs the inflated
        // fav_screen layout.
        initViews();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Favorites");
        // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which finishes this
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.fav_recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // find 'Favorites' playlist and get all songs in it
        favoritesId = MediaUtils.getOrCreatePlaylist(this, "Favorites");
        // With id -1 the list gets no adapter and shows nothing; the FAB handler checks the
        // resulting null favoriteSongs.
        if (favoritesId != -1) {
            favoriteSongs = MediaUtils.getPlaylistSongs(this, favoritesId);
            // Every song read from this playlist is flagged as favorite here instead of being
            // looked up per song.
            for (Song song : favoriteSongs) {
                song.setFavorite(true);
            }

            songAdapter = new SongAdapter(this, favoriteSongs);
            recyclerView.setAdapter(songAdapter);
        }
    }

    @Override
    protected void onResume() {
        // Since onPause nulls the reference, every resume binds again.
        if (playService == null) {
            bindPlayService();
        }
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.scn.activity_update_broadcast");
        intentFilter.addAction("com.scn.activity_update_play_button_broadcast");
        // Uses LocalBroadcastManager, so only broadcasts sent through the same in-app manager
        // reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onPause() {
        // Unbound even before onServiceConnected has run, so a pending binding is released too.
        unbindService(serviceConnection);
        // Clearing it makes the click handlers stop using the service and lets the next onResume
        // rebind.
        playService = null;
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Reuses the shared main menu without its settings entry.
        menu.removeItem(R.id.action_setting);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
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
            return super.onOptionsItemSelected(item);
        }
        // Each handled item returns true to consume the event; any other id goes to the
        // superclass.
        return true;
    }

    private void bindPlayService() {
        Intent intent = new Intent(this, AudioPlayService.class);
        // BIND_AUTO_CREATE creates the service if needed; the reference arrives later in
        // onServiceConnected, not on return from this call.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onClick(View view) {
        // Nothing responds until the service is bound. While the queue is empty, any button but
        // the favorites FAB, which fills the queue, only shows a toast.
        if (playService != null) {
            if (playService.getSongQueue().isEmpty() && view.getId() != R.id.fav_fab) {
                Toast.makeText(this, getResources().getString(R.string.toast_empty_queue), Toast.LENGTH_SHORT).show();
            } else {
                switch (view.getId()) {
                    case R.id.include:
                        Intent intent = new Intent(FavoriteActivity.this, PlayScreenActivity.class);
                        // FLAG_ACTIVITY_FORWARD_RESULT hands this activity's pending result target
                        // to PlayScreenActivity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        startActivity(intent);
                        break;
                    case R.id.imageButton_play:
                        // The MediaPlayer is paused or started directly, and the service is told
                        // separately through pause() or play().
                        if (playService.getMediaPlayer().isPlaying()) {
                            playService.getMediaPlayer().pause();
                            ((ImageButton) view).setImageResource(R.drawable.ic_play_arrow_white_36dp);
                            playService.pause();
                        } else if (playService.requestAudioFocus()) {
                            playService.getMediaPlayer().start();
                            ((ImageButton) view).setImageResource(R.drawable.ic_pause_white_36dp);
                            playService.play();
                        }
                        break;
                    case R.id.imageButton_next:
                        playService.playNext();
                        break;
                    case R.id.imageButton_previous:
                        playService.playPrevious();
                        break;
                    case R.id.fav_fab:
                        // favoriteSongs is null when the playlist id was -1, and then the FAB
                        // press does nothing.
                        if (favoriteSongs != null) {
                            if (favoriteSongs.isEmpty()) {
                                Toast.makeText(FavoriteActivity.this, getResources().getString(R.string.no_songs), Toast.LENGTH_SHORT).show();
                            } else {
                                playService.setSongQueue(favoriteSongs);
                                // Reads the queue back from the service after setting it, and
                                // shuffles only when that queue is not empty.
                                if (!playService.getSongQueue().isEmpty()) {
                                    playService.shuffleAndPlay();
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Fills the bar from the song at the service's current position, and does nothing while
     * unbound or while the queue is empty. It always sets the pause icon; onServiceConnected
     * corrects that afterwards.
     */
    private void updateNowPlaying() {
        if (playService != null && !playService.getSongQueue().isEmpty()) {
            playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            titleText.setText(playService.getSongQueue().get(playService.getSongPosition()).getTitle());
            artistText.setText(playService.getSongQueue().get(playService.getSongPosition()).getArtist());
            Uri artworkUri = Uri
                    .parse("content://media/external/audio/albumart");
            Uri uri = ContentUris.withAppendedId(artworkUri, playService.getSongQueue().get(playService.getSongPosition()).getAlbumId());
            String path = playService.getSongQueue().get(playService.getSongPosition()).getPath();

            // isDestroyed exists only from API 17, so older devices skip the art. Newer ones skip
            // it once the activity is destroyed.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isDestroyed()) {
                // The cache key is the file's last-modified time, so a changed file gets a fresh
                // art load; a missing file gives 0, and a null path gives the key blank, shared by
                // all such songs.
                ImageLoader.with(this).asDrawableFromUri(uri).applyOptions(com.bumptech.glide.request.RequestOptions.centerCropTransform()).withCacheKey(
                        new com.bumptech.glide.signature.ObjectKey(String.valueOf(path != null ? (new File(path)).lastModified() : "blank")))
                        .withPlaceholder(R.drawable.ic_audiotrack_white_48dp).withError(R.drawable.ic_audiotrack_white_48dp).into(albumArt);
            }
        }
    }

    /**
     * Plays from the tapped row, using the list and index the adapter passes in. A tap while
     * unbound is dropped.
     */
    @Override
    public void onSongClick(ArrayList<Song> songs, int position) {
        // The queue is replaced, then its tags are cleared and the MediaPlayer reset (MediaPlayer.reset
        // returns it to idle), before the chosen position starts.
        if (playService != null) {
            playService.setSongQueue(songs);
            playService.clearQueueTags();
            playService.getMediaPlayer().reset();
            playService.playSongAt(position);
        }
    }

    @Override
    public void onSongLongClick(final Song song, final int position) {
        // Items come from context_menu_fav, and which is matched against 0 to 4 in array order, so
        // reordering the array changes what each entry does.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(song.getTitle())
                .setItems(R.array.context_menu_fav, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case 0: // add to play next
                                if (playService != null) {
                                    playService.addToPlayNext(song);
                                }
                                break;
                            case 1: // add to queue
                                if (playService != null) {
                                    playService.addToQueue(song);
                                }
                                break;
                            case 2: { // remove favorite
                                // indexOf relies on Song equality; a matching queue entry is
                                // unflagged so the queue agrees with the playlist.
                                int queueIndex = playService != null ? playService.getSongQueue().indexOf(song) : -1;
                                if (queueIndex != -1) {
                                    playService.getSongQueue().get(queueIndex).setFavorite(false);
                                }

                                // Removes the song from the playlist row set through MediaUtils
                                // with the toast text passed in, then drops the long-pressed row
                                // from the adapter.
                                MediaUtils.removeSongFromPlaylist(FavoriteActivity.this,
                                        favoritesId, song, getResources().getString(R.string.toast_remove_fav));

                                songAdapter.removeItem(position);

                                // Sets result code 147 with a FAV_CHANGE extra, seen by any
                                // activity that started this one for a result.
                                Intent intent = new Intent();
                                intent.putExtra("FAV_CHANGE", true);
                                setResult(147, intent);
                            }
                            break;
                            case 3: // share file
                                startActivity(Intent.createChooser(MediaUtils.createShareSongIntent(song),
                                        getResources().getString(R.string.share_sound_file)));
                                break;
                            case 4:
                                // The ringtone is set only when checkWriteSettingsPermission
                                // returns true.
                                if (MediaUtils.checkWriteSettingsPermission(FavoriteActivity.this)) {
                                    MediaUtils.setAsRingtone(FavoriteActivity.this, song);
                                }
                            default:
                                break;
                        }
                    }
                });
        builder.show();
    }

    /**
     * Does nothing; favorites are removed here only through the long-press menu.
     */
    @Override
    public void onFavoriteClick(Song song, int position) {
    }

    private void showSleepTimerDialog() {
        // The dialog reads and sets the service's timer, so it opens only once the service is bound.
        if (playService == null) {
            return;
        }
        final AppCompatDialog sleepDialog = new AppCompatDialog(this, R.style.SleepTimerDialogTheme);
        sleepDialog.setContentView(R.layout.sleep_time_dialog);
        final SeekBar seekBar = (SeekBar) sleepDialog.findViewById(R.id.time_seekBar);
        final TextView timeLeftText = (TextView) sleepDialog.findViewById(R.id.time_left);
        final TextView timeTitleText = (TextView) sleepDialog.findViewById(R.id.time_title);
        final Button statusButton = (Button) sleepDialog.findViewById(R.id.time_button_status);
        Button cancelButton = (Button) sleepDialog.findViewById(R.id.time_button_cancel);

        // Seeds the label, number and seek bar from the stored SLEEP_TIME, default 0; e.g. 15
        // shows the dialog_sleep_after text, then 15, then dialog_sleep_minute.
        int sleepIn = PreferenceManager.getDefaultSharedPreferences(
                FavoriteActivity.this).getInt("SLEEP_TIME", 0);
        timeLeftText.setText("" + sleepIn);
        timeTitleText.setText(getString(R.string.dialog_sleep_after) + sleepIn + getString(R.string.dialog_sleep_minute));
        seekBar.setProgress(sleepIn);

        // The dialog opens locked when the service already has a running timer. It opens
        // editable otherwise.
        if (playService.getSleepTimer() != null && playService.isSleepTimerRunning()) {
            sleepDialog.setTitle(getResources().getString(R.string.sleep_timer_enable));
            seekBar.setEnabled(false);
            timeTitleText.setEnabled(false);
            statusButton.setText(getResources().getString(R.string.disable));
        } else {
            sleepDialog.setTitle(getResources().getString(R.string.sleep_timer_disable));
            timeTitleText.setEnabled(true);
            seekBar.setEnabled(true);
            statusButton.setText(getResources().getString(R.string.enable));
        }

        cancelButton.setTextColor(Color.BLACK);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sleepDialog.dismiss();
            }
        });
        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's own label holds the dialog state. A label equal to enable, ignoring
                // case, starts a timer for the seek bar's minutes and locks the controls.
                if (statusButton.getText().toString().toLowerCase()
                        .equals(getResources().getString(R.string.enable).toLowerCase())) {
                    playService.startSleepTimer(seekBar.getProgress());
                    seekBar.setEnabled(false);
                    timeTitleText.setEnabled(false);
                    sleepDialog.setTitle(getResources().getString(R.string.sleep_timer_enable));
                    statusButton.setText(getResources().getString(R.string.disable));
                } else {
                    // The timer is cancelled only if the service reports it as running. Either way
                    // the dialog returns to its editable state.
                    if (playService.isSleepTimerRunning()) {
                        playService.getSleepTimer().cancel();
                    }
                    timeTitleText.setEnabled(true);
                    seekBar.setEnabled(true);
                    sleepDialog.setTitle(getResources().getString(R.string.sleep_timer_disable));
                    statusButton.setText(getResources().getString(R.string.enable));
                }
                // The minutes are saved on every press, enable or disable, so the next dialog
                // opens with them.
                PreferenceManager.getDefaultSharedPreferences(FavoriteActivity.this).edit()
                        .putInt("SLEEP_TIME", seekBar.getProgress()).apply();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps the title text and the number in step with the seek bar as it moves.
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
        sleepDialog.show();
    }

    /**
     * Adds nothing to the superclass; unbinding and receiver removal already happen in onPause.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
