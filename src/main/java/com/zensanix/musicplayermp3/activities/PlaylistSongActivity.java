/*
 * Shows the songs of one playlist, whose name and id come from the launching intent, in a list
 * backed by SongAdapter, plus a mini controller bar for the bound AudioPlayService. onResume binds
 * the service and registers a local broadcast receiver; onPause unbinds, clears audioService and
 * unregisters, so the service reference is only non-null between a completed binding and the next
 * pause. Taps on rows make the playlist the service queue, long presses open a per-song menu, and
 * the controller buttons forward play, pause, next, previous and shuffle-all to the service.
 * Broadcasts and the connection callback refresh title, artist, art and play icon from the
 * service's current queue position.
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
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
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

public class PlaylistSongActivity extends AppCompatActivity implements View.OnClickListener, FavoriteSongAdapter.FavoriteSongListener
{

    /**
     * Bound service reference; null until onServiceConnected and again after onPause, so the
     * handlers check it before use.
     */
    private AudioPlayService audioService;

    private ImageButton playButton;
    private TextView titleView;
    private TextView artistView;
    private ImageView albumArtView;
    /**
     * Used as the toolbar title and compared with "Favorites" when a song is removed, to decide
     * whether to set a result for the caller.
     */
    String playlistName;
    private long playlistId;
    private SongAdapter songAdapter;
    /**
     * The same list handed to SongAdapter; the play-all button passes this list to the service as
     * its queue.
     */
    private ArrayList<Song> songs;
    /**
     * Registered in onResume and unregistered in onPause, so it only fires while the activity is
     * in the foreground. The track-change action rereads all song info; the play-button action
     * only swaps the icon, showing the play icon when the "isPlaying" extra is missing.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("com.scn.activity_update_broadcast".equals(intent.getAction()))
            {
                updateSongInfo();
            } else if ("com.scn.activity_update_play_button_broadcast".equals(intent.getAction()))
            {
                boolean isPlaying = intent.getBooleanExtra("isPlaying", false);
                if (isPlaying)
                {
                    playButton.setImageResource(R.drawable.ic_pause_white_36dp);
                } else
                {
                    playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                }
            }
        }
    };

    /**
     * Routes every controller click to this activity's onClick, where the view id picks the
     * action. The theme index from preferences, 0 when unset, selects the accent tint of the
     * play-all button and the background of the controller bar.
     */
    private void initViews()
    {
        titleView = (TextView) findViewById(R.id.textView4);
        artistView = (TextView) findViewById(R.id.textView5);
        albumArtView = (ImageView) findViewById(R.id.imageView2);
        RelativeLayout controllerLayout = (RelativeLayout) findViewById(R.id.include);
        controllerLayout.setOnClickListener(this);
        playButton = (ImageButton) findViewById(R.id.imageButton_play);
        playButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.imageButton_next);
        nextButton.setOnClickListener(this);

        ImageButton previousButton = (ImageButton) findViewById(R.id.imageButton_previous);
        previousButton.setOnClickListener(this);

        int theme = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_index", 0);
        FloatingActionButton playAllFab = (FloatingActionButton) findViewById(R.id.fav_fab);
        int accentColorResId = ThemeUtils.getAccentThemeRes(this, theme);
        final ColorStateList accentTint = ContextCompat.getColorStateList(this, accentColorResId);
        playAllFab.setBackgroundTintList(accentTint);
        playAllFab.setOnClickListener(this);
        findViewById(R.id.include).setBackgroundResource(ThemeUtils.getToolColorRes(this, theme));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fav_screen);
        // The stored theme is applied and also published to MainActivity.themeIndex before the
        // list is built.
        int themeIndex = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_index", 0);
        MainActivity.themeIndex = themeIndex;
        ThemeUtils.applyWindowTheme(this, themeIndex);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.fav_recycler_view);
        initViews();
        // Both extras are read with no null check, so the launching intent must carry extras; a
        // missing id reads as 0.
        playlistName = getIntent().getExtras().getString("PLAYLIST_NAME");
        playlistId = getIntent().getExtras().getLong("PLAYLIST_ID");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(playlistName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        songs = MediaUtils.getPlaylistSongs(this, playlistId);
        // The playlist is loaded once here and not reloaded on resume; later removals reach the
        // list only through the adapter.
        songAdapter = new SongAdapter(this, songs);
        recyclerView.setAdapter(songAdapter);
    }

    @Override
    protected void onResume()
    {
        // Binding only when no reference is held; because onPause clears the field, each resume
        // after a pause binds again.
        if (audioService == null)
        {
            bindPlayService();
        }
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.scn.activity_update_broadcast");
        intentFilter.addAction("com.scn.activity_update_play_button_broadcast");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, intentFilter);

    }

    @Override
    protected void onPause()
    {
        // Clearing the field after unbinding makes the next onResume bind again.
        // Unbound even before onServiceConnected has run, so a pending binding is released too.
        unbindService(serviceConnection);
        audioService = null;
        super.onPause();
        LocalBroadcastManager.getInstance(PlaylistSongActivity.this).unregisterReceiver(updateReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The shared main menu is reused with its settings item removed.
        menu.removeItem(R.id.action_setting);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        // The up arrow simply finishes this activity rather than starting a parent.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            result = true;
        } else if (item.getItemId() == R.id.action_share)
        {
            startActivity(MediaUtils.createShareAppIntent());
            result = true;
        } else if (item.getItemId() == R.id.action_feedback)
        {
            MediaUtils.sendSupportEmail(this);
            result = true;
        } else if (item.getItemId() == R.id.action_equalizer)
        {
            Intent equalizerIntent = new Intent(this, EqualizerActivity.class);
            startActivity(equalizerIntent);
            result = true;
        } else if (item.getItemId() == R.id.action_sleep_timer)
        {
            showSleepTimerDialog();
            // The sleep timer dialog is shown, but the return value is still left to the
            // superclass.
            result = super.onOptionsItemSelected(item);
        } else if (item.getItemId() == R.id.action_search)
        {
            Intent searchIntent = new Intent(this, SearchActivity.class);
            startActivity(searchIntent);
            result = true;
        } else
        {
            result = super.onOptionsItemSelected(item);
        }
        return result;

    }

    private void bindPlayService()
    {
        Intent playIntent = new Intent(this, AudioPlayService.class);
        // BIND_AUTO_CREATE creates the service if needed; the reference only arrives later in
        // serviceConnection.onServiceConnected, so clicks before then are dropped by onClick's
        // null check.
        bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onClick(View v)
    {
        // Taps before the binding completes, or after onPause, do nothing.
        if (audioService == null)
        {
            return;
        }
        // This check runs before the switch. An empty service queue therefore also blocks opening
        // the player screen, but not the play-all button, which fills the queue.
        if (audioService.getSongQueue().isEmpty() && v.getId() != R.id.fav_fab)
        {
            Toast.makeText(this, getResources().getString(R.string.toast_empty_queue), Toast.LENGTH_SHORT).show();
            return;
        }

        switch (v.getId())
        {
            case R.id.imageButton_play:
                // The icon is switched here directly, besides any broadcast the service may send.
                if (audioService.getMediaPlayer().isPlaying())
                {
                    audioService.getMediaPlayer().pause();
                    ((ImageButton) v).setImageResource(R.drawable.ic_play_arrow_white_36dp);
                    audioService.pause();
                } else
                {
                    // Playback resumes only if audio focus is granted; otherwise the icon and
                    // state stay unchanged.
                    if (audioService.requestAudioFocus())
                    {
                        audioService.getMediaPlayer().start();
                        ((ImageButton) v).setImageResource(R.drawable.ic_pause_white_36dp);
                        audioService.play();
                    }
                }
                break;
            case R.id.imageButton_next:
                audioService.playNext();
                break;
            case R.id.imageButton_previous:
                audioService.playPrevious();
                break;
            case R.id.include:
                Intent playActivityIntent = new Intent(PlaylistSongActivity.this, PlayScreenActivity.class);
                startActivity(playActivityIntent);
                break;
            case R.id.fav_fab:
                // With songs null nothing happens; with an empty playlist a toast is shown and the
                // queue is left untouched.
                if (songs != null)
                {
                    if (songs.isEmpty())
                    {
                        Toast.makeText(this, getResources().getString(R.string.no_songs), Toast.LENGTH_SHORT).show();
                        return;

                    }
                    audioService.setSongQueue(songs);
                    // The service's queue is checked again after setSongQueue, so shuffleAndPlay
                    // never runs on an empty service queue.
                    if (audioService.getSongQueue().isEmpty())
                    {
                        return;
                    }
                    audioService.shuffleAndPlay();

                }
                break;
        }
    }

    private void updateSongInfo()
    {
        // Without a service or with an empty queue the views keep whatever they showed before.
        if (audioService == null || audioService.getSongQueue().isEmpty())
        {
            return;
        }
        // The pause icon is set unconditionally; onServiceConnected overrides it afterwards from
        // the real player state.
        playButton.setImageResource(R.drawable.ic_pause_white_36dp);
        // Each lookup reads the song at getSongPosition, so the position must index into the
        // non-empty queue.
        titleView.setText(audioService.getSongQueue().get(audioService.getSongPosition()).getTitle());
        artistView.setText(audioService.getSongQueue().get(audioService.getSongPosition()).getArtist());
        final Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
        Uri uri = ContentUris.withAppendedId(artworkUri, audioService.getSongQueue().get(audioService.getSongPosition()).getAlbumId());
        String path = audioService.getSongQueue().get(audioService.getSongPosition()).getPath();

        // album art is only loaded where isDestroyed() is available
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || isDestroyed())
        {
            return;
        }
        // The cache key is the file's last-modified time, so rewriting the file changes the key
        // and reloads the art; every song without a path shares the "blank" key.
        ImageLoader.with(this)
                .asDrawableFromUri(uri)
                .applyOptions(com.bumptech.glide.request.RequestOptions.centerCropTransform())
                .withCacheKey(new com.bumptech.glide.signature.ObjectKey(String.valueOf(path != null ? new File(path).lastModified() : "blank")))
                .withPlaceholder(R.drawable.ic_audiotrack_white_48dp)
                .withError(R.drawable.ic_audiotrack_white_48dp)
                .into(albumArtView);
    }

    /**
     * Favorite taps have no effect on this screen.
     */
    @Override
    public void onFavoriteClick(Song song, int position)
    {

    }

    /**
     * Both callbacks run on the main thread; onServiceDisconnected leaves audioService set, so
     * only onPause clears it.
     */
    public ServiceConnection serviceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceDisconnected(ComponentName name)
        {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            AudioPlayService.LocalBinder binder = (AudioPlayService.LocalBinder) service;

            // The field is set before updateSongInfo, which returns early while it is null.
            audioService = binder.getService();
            updateSongInfo();
            // The icon follows the player's actual state, replacing the pause icon updateSongInfo
            // just set.
            if (audioService.getMediaPlayer().isPlaying())
            {
                playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            } else
            {
                playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
        }
    };

    @Override
    public void onSongClick(ArrayList<Song> songs, int position)
    {
        if (audioService != null)
        {
            // The tapped playlist becomes the new queue. Its tags are cleared and the player is
            // reset first so the new track does not inherit the old queue's state.
            audioService.setSongQueue(songs);
            audioService.setSongListQueueTag(0);
            audioService.setQueueAlbumId(0L);
            audioService.setQueueArtistSongId(0L);
            audioService.getMediaPlayer().reset();
            audioService.playSongAt(position);
            // In shuffle mode the fresh queue is reshuffled around the tapped song, which is
            // identified by its title.
            if (audioService.isShuffled())
            {
                audioService.shuffleQueueAroundSong(songs.get(position).getTitle());
            }
        }
    }

    @Override
    public void onSongLongClick(final Song song, final int position)
    {
        // The cases below match entries of R.array.context_menu_playlist_song by position, so
        // reordering that array changes which action each entry runs.
        new AlertDialog.Builder(this)
                .setTitle(song.getTitle())
                .setItems(R.array.context_menu_playlist_song, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case 0:
                                // Queue actions are skipped while no service is bound; the remove,
                                // share and ringtone actions work without it.
                                if (audioService != null)
                                {
                                    audioService.addToPlayNext(song);
                                }
                                break;
                            case 1:
                                if (audioService != null)
                                {
                                    audioService.addToQueue(song);
                                }
                                break;
                            case 2:
                                // The song is removed from the stored playlist first, then from
                                // the adapter at the position captured when the dialog opened.
                                MediaUtils.removeSongFromPlaylist(PlaylistSongActivity.this, playlistId, song, getString(R.string.toast_remove_from_playlist));
                                songAdapter.removeItem(position);
                                // Only a playlist named exactly "Favorites" sets a result, code
                                // 147 with the FAV_CHANGE extra, for the activity that launched
                                // this one.
                                if ("Favorites".equals(playlistName))
                                {
                                    Intent result = new Intent();
                                    result.putExtra("FAV_CHANGE", true);
                                    setResult(147, result);
                                }
                                break;
                            case 3:
                                startActivity(Intent.createChooser(MediaUtils.createShareSongIntent(song), getString(R.string.share_sound_file)));
                                break;
                            case 4:
                                // The ringtone is set only when the write-settings permission
                                // check returns true.
                                if (MediaUtils.checkWriteSettingsPermission(PlaylistSongActivity.this))
                                {
                                    MediaUtils.setAsRingtone(PlaylistSongActivity.this, song);
                                }
                                break;
                        }
                    }
                })
                .show();


    }

    @Override
    protected void onDestroy()
    {

        super.onDestroy();
    }

    private void showSleepTimerDialog()
    {
        // The dialog reads and sets the service's timer, so it opens only once the service is bound.
        if (audioService == null)
        {
            return;
        }
        // The dialog is built fresh on each call; its buttons and seek bar act on the service
        // captured from audioService at this moment.
        final AppCompatDialog dialog = new AppCompatDialog(this, R.style.SleepTimerDialogTheme);
        dialog.setContentView(R.layout.sleep_time_dialog);

        final SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.time_seekBar);
        final TextView timeLeftText = (TextView) dialog.findViewById(R.id.time_left);
        final TextView timeTitle = (TextView) dialog.findViewById(R.id.time_title);
        Button statusButton = (Button) dialog.findViewById(R.id.time_button_status);
        final Button cancelButton = (Button) dialog.findViewById(R.id.time_button_cancel);
        // The stored minute count, 0 when unset, seeds the seek bar and both labels; with 30 the
        // counter shows "30" and the title reads the sleep-after text, 30, then the minute text.
        int sleepTime = PreferenceManager.getDefaultSharedPreferences(this).getInt("SLEEP_TIME", 0);
        timeLeftText.setText(sleepTime + "");
        timeTitle.setText(getString(R.string.dialog_sleep_after) + sleepTime + getString(R.string.dialog_sleep_minute));
        seekBar.setProgress(sleepTime);
        // A running timer locks the seek bar and offers disable; otherwise the seek bar is
        // editable and the button offers enable.
        if (audioService.getSleepTimer() != null && audioService.isSleepTimerRunning())
        {
            dialog.setTitle(getResources().getString(R.string.sleep_timer_enable));
            seekBar.setEnabled(false);
            timeTitle.setEnabled(false);
            statusButton.setText(getResources().getString(R.string.disable));
        } else
        {
            dialog.setTitle(getResources().getString(R.string.sleep_timer_disable));
            timeTitle.setEnabled(true);
            seekBar.setEnabled(true);
            statusButton.setText(getResources().getString(R.string.enable));
        }

        cancelButton.setTextColor(Color.BLACK);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        statusButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button decides by its own label, compared case-insensitively with the enable
                // string: enable starts the timer for the seek bar's minutes, anything else
                // cancels a running timer.
                if (statusButton.getText().toString().toLowerCase().equals(getResources().getString(R.string.enable).toLowerCase()))
                {
                    audioService.startSleepTimer(seekBar.getProgress());
                    seekBar.setEnabled(false);
                    timeTitle.setEnabled(false);
                    dialog.setTitle(getResources().getString(R.string.sleep_timer_enable));
                    statusButton.setText(getResources().getString(R.string.disable));

                } else
                {
                    if (audioService.isSleepTimerRunning())
                    {
                        audioService.getSleepTimer().cancel();
                    }
                    timeTitle.setEnabled(true);
                    seekBar.setEnabled(true);
                    dialog.setTitle(getResources().getString(R.string.sleep_timer_disable));
                    statusButton.setText(getResources().getString(R.string.enable));
                }
                // The seek bar value is saved in both branches, so the dialog reopens at the last
                // chosen minutes.
                PreferenceManager.getDefaultSharedPreferences(PlaylistSongActivity.this).edit().putInt("SLEEP_TIME", seekBar.getProgress()).apply();
            }
        });


        // Both labels follow the seek bar live, including the programmatic setProgress above.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                timeTitle.setText(getString(R.string.dialog_sleep_after) + progress + getString(R.string.dialog_sleep_minute));
                timeLeftText.setText(progress + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });
        dialog.show();
    }

}
