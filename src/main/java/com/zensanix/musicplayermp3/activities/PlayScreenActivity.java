/*
 * Shows the now-playing screen for AudioPlayService: title, artist, album art with a blurred copy
 * as the window background, elapsed and total time, and controls for play, pause, previous, next,
 * repeat, shuffle and seeking. The service is bound in onResume and released in onPause, so
 * audioService is non-null only from onServiceConnected until the next pause, and the click, menu
 * and seek handlers check for null before using it. Once bound, onServiceConnected fills the
 * screen through updateNowPlaying, which also starts a Handler loop that polls the player every
 * 100 ms for the time labels and seek bar. While the screen is resumed, local broadcasts from the
 * service refresh either the whole screen or just the play button. The menu handles favorites, the
 * queue, the sleep timer, song info and tag editing; a tag edit result is held in fields until the
 * next binding applies it to the current queue entry.
 */
package com.zensanix.musicplayermp3.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.ObjectKey;
import com.zensanix.musicplayermp3.AudioPlayService;
import com.zensanix.musicplayermp3.MediaUtils;
import com.zensanix.musicplayermp3.ImageLoader;
import com.zensanix.musicplayermp3.R;
import com.zensanix.musicplayermp3.ThemeUtils;
import com.zensanix.musicplayermp3.model.Song;

import java.io.File;

/**
 * Acts as the click listener for the five transport buttons and as the listener for the main seek
 * bar; onCreate wires both up.
 */
public class PlayScreenActivity extends AppCompatActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Kept as fields because their icon or tint changes after creation: on binding, on broadcasts
     * and on clicks.
     */
    private ImageButton playButton;
    private ImageButton shuffleButton;
    private ImageButton repeatButton;

    private ImageView albumArtView;

    private TextView timeEndText;
    private TextView timeStartText;
    private TextView songNameText;
    private TextView artistNameText;

    private SeekBar seekBar;

    /**
     * Created while the activity is constructed on the main thread, so progressUpdater runs there
     * and can touch views directly.
     */
    private Handler handler = new Handler(); // for updating the curr place in the song

    private AudioPlayService audioService;

    private ActionBar actionBar; // toolbar

    /**
     * Set by onActivityResult when the tag editor saved. onServiceConnected consumes and resets it
     * after applying the edit.
     */
    private boolean editPending;

    /**
     * Tag values returned by the tag editor under TITLE, ALBUM and ARTIST. applyEditedSong uses
     * them only when the song can't be found again by its path.
     */
    private String editedTitle;
    private String editedAlbum;
    private String editedArtist;

    // every 100 milisecond, this upades the status of the song playing(time wise)
    private void startProgressUpdates() {
        // Posts a single run of progressUpdater. The runnable then reposts itself, so polling
        // continues until onPause or a seek-bar touch removes it.
        handler.postDelayed(progressUpdater, 100);
    }

    // refreshes the now playing info and the play button when the service broadcasts a change
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        // Handles only the two actions listed in the filter built in onResume. A full update
        // re-renders everything as playing. The button-only update reads the isPlaying extra and
        // shows the play icon when the extra is absent.
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.scn.activity_update_broadcast".equals(intent.getAction())) {
                updateNowPlaying(true);
            }else if ("com.scn.activity_update_play_button_broadcast".equals(intent.getAction())) {
                boolean isPlaying = intent.getBooleanExtra("isPlaying", false);
                if (isPlaying) {
                    playButton.setImageResource(R.drawable.ic_pause_white_48dp);
                } else {
                    playButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                }
            }
        }
    };

    /**
     * Reads the duration and position straight from the service's MediaPlayer. If either call
     * throws, the stack trace is printed and any value not yet read stays 0, so the labels show
     * 0:00-style zeros and the loop keeps running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            long startTime = 0;
            long endTime = 0;

            try {
                 endTime = audioService.getMediaPlayer().getDuration();
                 startTime = audioService.getMediaPlayer().getCurrentPosition();
            } catch (Exception e) {
                e.printStackTrace();
            }
            //  format duration from ms to mm:ss, stamp it on the time on the seekbar
            timeEndText.setText(MediaUtils.formatDuration(endTime));
            timeStartText.setText(MediaUtils.formatDuration(startTime));

            // getPercent maps the position onto the seek bar's scale. onStopTrackingTouch reverses
            // this with MediaUtils.progressToTime, so the two helpers must agree on that scale.
            int seekProgress = MediaUtils.getPercent(startTime, endTime);

            // set the seekbar position
            seekBar.setProgress(seekProgress);

            // Reposting from inside run keeps the 100 ms cadence. Only removing progressUpdater
            // from the handler stops it.
            handler.postDelayed(this, 100);
        }
    };

    /**
     * Re-renders the screen from the song at the service's current queue position: the toolbar
     * title (the album), song and artist, play icon, album art and blurred background. It then
     * restarts progress polling and asks for the menu to be rebuilt so the favorite icon matches.
     * Nothing changes when unbound or when the queue is empty.
     */
    public void updateNowPlaying(boolean isPlaying) {
        // updates the text on actionbar
        if (audioService == null || audioService.getSongQueue().isEmpty())
            return; // nothing to update probably

        actionBar.setTitle(audioService.getSongQueue().get(audioService.getSongPosition()).getAlbum());
        songNameText.setText(audioService.getSongQueue().get(audioService.getSongPosition()).getTitle());
        artistNameText.setText(audioService.getSongQueue().get(audioService.getSongPosition()).getArtist());

        // The flag chooses the icon only. Both callers here pass true, and onServiceConnected then
        // corrects the icon from the player's real state.
        if (isPlaying) {
            playButton.setImageResource(R.drawable.ic_pause_white_48dp);
        } else {
            playButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);
        }

        // The art comes from the MediaStore album-art content URI, with the song's album id
        // appended as the last path segment.
        Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                audioService.getSongQueue().get(audioService.getSongPosition()).getAlbumId());

        String path = audioService.getSongQueue().get(audioService.getSongPosition()).getPath();
        // album view automatically shows the album art.
        // album view requires lastmodified, so the art shows upadted(edited) instead of cached
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isDestroyed()) {
            // isDestroyed exists only from API 17, which is why the version check comes first, and
            // Glide rejects loads for a destroyed activity. Without a path, every song shares the
            // cache key "blank". When the art can't be loaded, the error request shows the bundled
            // album icon.
            ImageLoader.with(this)
                    .asBitmap()
                    .fromUri(albumArtUri)
                    .withCacheKey(new ObjectKey(String.valueOf(path != null ? new File(path).lastModified() : "blank")))
                    .withErrorRequest(Glide.with(this)
                            .asBitmap()
                            .load(R.drawable.ic_album_white_48dp))
                    .into(albumArtView);
        }

        // blurry bg for android 4.2 (17) and above, for screen blur.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isDestroyed()) {
            // Uses the same URI and cache key as the art view, but blurs the image (radius 25,
            // sampling 2). The result goes to a SimpleTarget instead of a view, so the bitmap can
            // become the window background.
            ImageLoader.with(this)
                    .asBitmap()
                    .applyOptions(com.bumptech.glide.request.RequestOptions.bitmapTransform(new jp.wasabeef.glide.transformations.BlurTransformation(25, 2)))
                    .fromUri(albumArtUri)
                    .withCacheKey(new ObjectKey(String.valueOf(path != null ? new File(path).lastModified() : "blank"))).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        getWindow().getDecorView().setBackgroundDrawable(new BitmapDrawable(getResources(), resource));
                    } else {
                        getWindow().getDecorView().setBackground(new BitmapDrawable(getResources(), resource));
                    }
                    // MULTIPLY with grey 123 scales every channel to about 48%. For example, a
                    // white pixel (255) becomes 255*123/255 = 123, which darkens the blurred art
                    // behind the controls.
                    getWindow().getDecorView().getBackground().setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    // Without art, the background falls back to the user's theme. The saved
                    // theme_index (0 if never set) is turned into a resource by
                    // ThemeUtils.getThemeRes.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlayScreenActivity.this);
                    int theme = prefs.getInt("theme_index", 0);
                    getWindow().getDecorView().setBackgroundResource(ThemeUtils.getThemeRes(PlayScreenActivity.this, theme));
                }
            });
        }
        // Starting the poll here means every binding and every now-playing broadcast resumes the
        // time display.
        startProgressUpdates();

        // this will call onPrepareOptionsMenu()
        invalidateOptionsMenu();
    }

    /**
     * Only finds views and wires listeners. Nothing reads the service here, because binding starts
     * in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_screen);

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);

        // onClick tells the transport buttons apart by these same ids. Previous and skip need no
        // field because they never change appearance.
        repeatButton = (ImageButton) findViewById(R.id.imageButton5);
        repeatButton.setOnClickListener(this);
        ImageButton previousButton = (ImageButton) findViewById(R.id.imageButton2);
        previousButton.setOnClickListener(this);
        playButton = (ImageButton) findViewById(R.id.imageButton3);
        playButton.setOnClickListener(this);
        ImageButton skipButton = (ImageButton) findViewById(R.id.imageButton4);
        skipButton.setOnClickListener(this);
        shuffleButton = (ImageButton) findViewById(R.id.imageButton6);
        shuffleButton.setOnClickListener(this);

        albumArtView = (ImageView) findViewById(R.id.imageView3);

        timeStartText = (TextView) findViewById(R.id.timeStartText);
        timeEndText = (TextView) findViewById(R.id.timeEndText);
        songNameText = (TextView) findViewById(R.id.play_song_name);
        artistNameText = (TextView) findViewById(R.id.play_artist_name);

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);

        // for this activity, we have toolbar instead of titlebar
        // set toolbar to activity's actionbar
        setSupportActionBar(toolbar);
        // setting back button in toolbar
        actionBar = getSupportActionBar();
        // The up arrow shown here arrives in onOptionsItemSelected as android.R.id.home, which
        // finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


    }


    // onResume and onPause, the broadcast receiver will be registered and unregistered alternately
    // there will always be one active to receive broadcast.
    @Override
    protected void onResume() {
        // Binding is asynchronous, so the screen is filled later by onServiceConnected, not here.
        // Since onPause always nulls audioService, every resume rebinds.
        if (audioService == null) {
          bindAudioService();
        }

        super.onResume();

        // The filter must list both actions that updateReceiver checks; an action missing here
        // would never reach it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.scn.activity_update_broadcast");
        intentFilter.addAction("com.scn.activity_update_play_button_broadcast");
        // LocalBroadcastManager works only within the current app
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, intentFilter);

    }

    /**
     * Polling stops first because progressUpdater reads audioService, which is nulled a few lines
     * later.
     */
    @Override
    protected void onPause() {
        // remove handler callback
        handler.removeCallbacks(progressUpdater);
        // Unbound even before onServiceConnected has run, so a pending binding is released too.
        // This is the only place audioService is cleared, since onServiceDisconnected does
        // nothing. Nulling it makes the next onResume rebind and makes the other guards treat
        // the screen as unbound.
        unbindService(serviceConnection);// unbind the service
        audioService = null;

        super.onPause();
        // unregister receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    // Defines callbacks for service binding, passed to bindService()
    public ServiceConnection serviceConnection = new ServiceConnection() {

        // Runs on the main thread some time after bindService in onResume. The binder is cast to
        // the service's LocalBinder to reach the service object directly.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to AudioPlayService, cast the IBinder and get the AudioPlayService instance
            AudioPlayService.LocalBinder binder = (AudioPlayService.LocalBinder) service;
            audioService = binder.getService();
            // updateNowPlaying sets the pause icon unconditionally; the check below replaces it
            // with the icon for the player's actual state.
            updateNowPlaying(true);
            // initial state depends on isPlaying state of mediaPlayer
            if (audioService.getMediaPlayer().isPlaying()) {
                playButton.setImageResource(R.drawable.ic_pause_white_48dp);
            } else {
                playButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);
            }

            // Shuffle and repeat are restored from the service on each binding, because the
            // service holds that state across screens.
            if (audioService.isShuffled()) {
                shuffleButton.setColorFilter(ContextCompat.getColor(PlayScreenActivity.this,
                        R.color.button_pressed_color));
            } else {
                shuffleButton.setColorFilter(Color.WHITE);
            }

            // Repeat has three states shown with two icons. Off is the plain icon in white, all is
            // the plain icon tinted, and one is the repeat-one icon tinted.
            if (audioService.getRepeatState() == audioService.REPEAT_NONE) { // repeat off
                repeatButton.setImageResource(R.drawable.ic_repeat_white_36dp);
                repeatButton.setColorFilter(Color.WHITE);
            } else if (audioService.getRepeatState() == audioService.REPEAT_ALL) { // repeat all
                repeatButton.setImageResource(R.drawable.ic_repeat_white_36dp);
                repeatButton.setColorFilter(ContextCompat.getColor(PlayScreenActivity.this,
                        R.color.button_pressed_color));
            } else { // repeat one
                repeatButton.setImageResource(R.drawable.ic_repeat_one_white_36dp);
                repeatButton.setColorFilter(ContextCompat.getColor(PlayScreenActivity.this,
                        R.color.button_pressed_color));
            }

            // Now that the queue is reachable, the deferred tag edit runs: the current entry is
            // replaced or patched, the service is asked to refresh playback, and the flag is
            // cleared so a later rebind doesn't apply the edit again.
            if (editPending) {
                // apply the tag editor's changes to the current song
                applyEditedSong();
                audioService.refreshPlayback();
                editPending = false;
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.play_screen, menu);

        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Keeps the favorite icon in step with the current song; it runs after invalidateOptionsMenu
     * in updateNowPlaying. Returning false for an empty queue keeps the menu from showing. While
     * unbound, the icon is left as it was.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem favoriteItem = menu.findItem(R.id.action_favorite);

        // toggle favorite icon if needed
        if (audioService != null && favoriteItem != null) {
            if (audioService.getSongQueue().isEmpty())
                return false;

            Song song = audioService.getSongQueue().get(audioService.getSongPosition());
            if (song.isFavorite()) { // if is fav, use filled icon
                favoriteItem.setIcon(R.drawable.ic_favorite_white_24dp);
            } else {
                favoriteItem.setIcon(R.drawable.ic_favorite_border_white_24dp);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Defaults to true. Branches that find no service return false at once, and the ringtone
        // and unknown-item branches return the superclass's result.
        boolean handled = true;

        if (item.getItemId() == android.R.id.home) {
            finish();

        } else if (item.getItemId() == R.id.action_share   ) {
            Intent shareIntent = MediaUtils.createShareAppIntent();
            startActivity(shareIntent);

        } else if (item.getItemId() == R.id.action_feedback) {
            MediaUtils.sendSupportEmail(this);

        } else if (item.getItemId() == R.id.action_equalizer) {
            Intent openEqualizer = new Intent(PlayScreenActivity.this, EqualizerActivity.class);
            startActivity(openEqualizer);

        } else if (item.getItemId() == R.id.action_favorite) {
            // Both directions go through the playlist named Favorites, which getOrCreatePlaylist
            // creates on first use. Removing always clears the song's flag. Adding sets the flag
            // and icon only when addSongToPlaylist reports success.
            if (audioService == null || audioService.getSongQueue().isEmpty())
                return false;
            if (audioService.getSongQueue().get(audioService.getSongPosition()).isFavorite()) { // if is fav already
                MediaUtils.removeSongFromPlaylist(this,
                        MediaUtils.getOrCreatePlaylist(this, "Favorites"),
                        audioService.getSongQueue().get(audioService.getSongPosition()),
                        getString(R.string.toast_remove_fav));
                audioService.getSongQueue().get(audioService.getSongPosition()).setFavorite(false);
                item.setIcon(R.drawable.ic_favorite_border_white_24dp);
            } else { // not fav, mark it as fav and add it to playlist
                if (MediaUtils.addSongToPlaylist(this,
                        MediaUtils.getOrCreatePlaylist(this, "Favorites"),
                        audioService.getSongQueue().get(audioService.getSongPosition()),
                        getString(R.string.toast_add_fav))) {
                    audioService.getSongQueue().get(audioService.getSongPosition()).setFavorite(true);
                    item.setIcon(R.drawable.ic_favorite_white_24dp);
                }
            }
            // Tells the calling activity that favorites changed. The result is set whichever way
            // the toggle went.
            Intent intent = new Intent();
            intent.putExtra("FAV_CHANGE", true);
            setResult(147, intent);

        } else if (item.getItemId() == R.id.action_queue) {
            if (audioService == null)
                return false;
            // An empty queue shows a toast and still counts as handled; QueueActivity isn't
            // opened.
            if (audioService.getSongQueue().isEmpty()) {
                Toast.makeText(this, getResources().getString(R.string.toast_empty_queue), Toast.LENGTH_SHORT).show();
                return handled;
            }
            Intent queueIntent = new Intent(this, QueueActivity.class);
            startActivity(queueIntent);

        } else if (item.getItemId() == R.id.action_sleep_timer) {
            if (audioService == null)
                return false;
            showSleepTimerDialog();
        } else if (item.getItemId() == R.id.action_song_info) {
            if (audioService == null)
                return false;
            // The returned array is read by index below: 0 track, 1 artist, 2 album, 3 duration, 4
            // size, 5 year, 6 genre.
            String[] songDetails = MediaUtils.getSongDetails(this, audioService.getSongQueue().get(audioService.getSongPosition()));

            // display information
            final AppCompatDialog dialog = new AppCompatDialog(
                    this, R.style.SleepTimerDialogTheme);
            dialog.setContentView(R.layout.song_info);
            dialog.setTitle(getString(R.string.song_info));

            TableLayout table = (TableLayout) dialog.findViewById(R.id.info_dialog_table);
            // Column 1 holds the values; making it shrinkable lets long values wrap instead of
            // pushing the table past the dialog's edge.
            table.setColumnShrinkable(1, true);
            TextView trackName = (TextView) dialog.findViewById(R.id.info_dialog_trackname);
            TextView artistName = (TextView) dialog.findViewById(R.id.info_dialog_artist_name);
            TextView albumName = (TextView) dialog.findViewById(R.id.info_dialog_albumname);
            TextView duration = (TextView) dialog.findViewById(R.id.info_dialog_duration);
            TextView size = (TextView) dialog.findViewById(R.id.info_dialog_size);
            TextView year = (TextView) dialog.findViewById(R.id.info_dialog_year);
            TextView genre = (TextView) dialog.findViewById(R.id.info_dialog_genrename);

            trackName.setText(songDetails[0]);
            artistName.setText(songDetails[1]);
            albumName.setText(songDetails[2]);
            duration.setText(songDetails[3]);
            size.setText(songDetails[4]);
            year.setText(songDetails[5]);
            genre.setText(songDetails[6]);

            final Button okButton = (Button) dialog.findViewById(R.id.song_info_button_ok);
            okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        } else if (item.getItemId() == R.id.action_edit_song) {
            if (audioService == null)
                return false;

            Intent editIntent = new Intent(this, TagEditActivity.class);
            // The whole Song goes to the tag editor. Request code 96 is what onActivityResult
            // checks before deferring the update.
            editIntent.putExtra("SONG", audioService.getSongQueue().get(audioService.getSongPosition()));
            startActivityForResult(editIntent, 96);

        } else if (item.getItemId() == R.id.action_edit_album) {
            if (audioService == null)
                return false;

            // The album editor gets the album's name and id. onActivityResult receives its request
            // code 95 but does nothing with it.
            Intent editIntent = new Intent(this, TagAlbumEditActivity.class);
            editIntent.putExtra("album_name", audioService.getSongQueue().get(audioService.getSongPosition()).getAlbum());
            editIntent.putExtra("album_id", audioService.getSongQueue().get(audioService.getSongPosition()).getAlbumId());
            startActivityForResult(editIntent, 95);
        } else if (item.getItemId() == R.id.action_set_as_ringtone) {
            if (audioService == null)
                return false;
            // The ringtone is set only when MediaUtils reports that the write-settings permission
            // is granted. The item still passes to the superclass, whose result is returned.
            if (MediaUtils.checkWriteSettingsPermission(this))
                MediaUtils.setAsRingtone(this, audioService.getSongQueue().get(audioService.getSongPosition()));
            handled = super.onOptionsItemSelected(item);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Lets the user pick a value on a slider and switch the service's sleep timer on or off. The
     * last value is kept in the SLEEP_TIME preference (0 if never saved), so reopening the dialog
     * starts where the user left it.
     */
    private void showSleepTimerDialog() {
        // display a dialog which allows the user to control the sleep timer
        final AppCompatDialog dialog = new AppCompatDialog(
                this, R.style.SleepTimerDialogTheme);
        dialog.setContentView(R.layout.sleep_time_dialog);

        final SeekBar timeSeekBar = (SeekBar) dialog.findViewById(R.id.time_seekBar);
        final TextView timeLeftText = (TextView) dialog.findViewById(R.id.time_left);
        final TextView timeTitle = (TextView) dialog.findViewById(R.id.time_title);
        final Button button = (Button) dialog.findViewById(R.id.time_button_status);
        Button cancelButton = (Button) dialog.findViewById(R.id.time_button_cancel);

        // Example: with SLEEP_TIME 15, the counter shows 15, the title reads dialog_sleep_after +
        // 15 + dialog_sleep_minute, and the slider sits at 15.
        int startMins = PreferenceManager.getDefaultSharedPreferences(PlayScreenActivity.this).getInt("SLEEP_TIME", 0);

        timeLeftText.setText(startMins + "");
        timeTitle.setText(getString(R.string.dialog_sleep_after) + startMins + getString(R.string.dialog_sleep_minute));

        timeSeekBar.setProgress(startMins);

        // The timer counts as running only when a timer object exists and the service reports it
        // running. Either one alone shows the dialog as off.
        if (audioService.getSleepTimer() != null && audioService.isSleepTimerRunning()) {
            // timer is on
            dialog.setTitle(getResources().getString(R.string.sleep_timer_enable));
            timeSeekBar.setEnabled(false);
            timeTitle.setEnabled(false);
            button.setText(getResources().getString(R.string.disable));
        } else {
            // timer is off
            dialog.setTitle(getResources().getString(R.string.sleep_timer_disable));
            timeTitle.setEnabled(true);
            timeSeekBar.setEnabled(true);
            button.setText(getResources().getString(R.string.enable));
        }

        cancelButton.setTextColor(Color.BLACK);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The button's own label holds the dialog's state. If it reads the enable string (case
        // ignored), a click starts the timer with the slider value and locks the slider. Otherwise
        // the click cancels the timer if it is running and unlocks the slider. Either way, the
        // slider value is saved to SLEEP_TIME.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (button.getText().toString().toLowerCase().equals(
                        getResources().getString(R.string.enable).toLowerCase())) {
                    // code for enabling
                    audioService.startSleepTimer(timeSeekBar.getProgress());
                    timeSeekBar.setEnabled(false);
                    timeTitle.setEnabled(false);
                    dialog.setTitle(getResources().getString(R.string.sleep_timer_enable));
                    button.setText(getResources().getString(R.string.disable));
                } else {
                    // code for stopping
                    if (audioService.isSleepTimerRunning())
                        audioService.getSleepTimer().cancel();
                    timeTitle.setEnabled(true);
                    timeSeekBar.setEnabled(true);
                    dialog.setTitle(getResources().getString(R.string.sleep_timer_disable));
                    button.setText(getResources().getString(R.string.enable));
                }
                PreferenceManager.getDefaultSharedPreferences(PlayScreenActivity.this).edit().putInt("SLEEP_TIME",
                        timeSeekBar.getProgress()).apply();
            }
        });

        // Dragging only updates the two labels. Nothing reaches the service until the enable
        // button is pressed.
        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                timeTitle.setText(getString(R.string.dialog_sleep_after) + progress + getString(R.string.dialog_sleep_minute));
                timeLeftText.setText(progress + "");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        dialog.show();
    }


    /**
     * This runs before onResume, while audioService is still null from onPause, which is why tag
     * changes are stored rather than applied here.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode,
                                    final Intent data) {

        if (requestCode == 95) {
            // for now do nothing.
        } else if (requestCode == 96 && resultCode != RESULT_CANCELED) {
            // the tag editor has saved the tags; backing out or a failed save returns
            // RESULT_CANCELED. set a flag so the onServiceConnected method applies the changes
            // once the service is bound again.
            editPending = true;

            // the tag editor has returned the changed tags to us.
            if (data != null) {
                // getString gives null for any key the editor didn't return.
                editedTitle = data.getExtras().getString("TITLE");
                editedAlbum = data.getExtras().getString("ALBUM");
                editedArtist = data.getExtras().getString("ARTIST");
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // apply new values from tags to ui
    private void applyEditedSong() {

        // Look the current Song up again by its path.
        Song refreshed = MediaUtils.getSongByPath(this, audioService.getSongQueue().get(audioService.getSongPosition()).getPath());
        // The copy that getSongByPath reads back reflects the saved tags, so it replaces the queue
        // entry outright. Only onServiceConnected calls this, after audioService is set.
        if (refreshed != null) {
            // Song was found, use it to replace the current queue element
            audioService.getSongQueue().set(audioService.getSongPosition(), refreshed);
            actionBar.setTitle(refreshed.getAlbum());
            songNameText.setText(refreshed.getTitle());
            artistNameText.setText(refreshed.getArtist());
        } else {
            // not found, so just manually edit the current queue item
            // with the new tags that were pulled in from the tag editor
            Song current = audioService.getSongQueue().get(audioService.getSongPosition());
            current.setTitle(editedTitle);
            current.setAlbum(editedAlbum);
            current.setArtist(editedArtist);

            actionBar.setTitle(editedAlbum);
            songNameText.setText(editedTitle);
            artistNameText.setText(editedArtist);
        }
    }

    // bind to AudioPlayService
    private void bindAudioService() {
        // BIND_AUTO_CREATE creates the service if it isn't running. The connection result arrives
        // later through serviceConnection.
        Intent intent = new Intent(this, AudioPlayService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onClick(View v) {
         // Every click is ignored while unbound or with an empty queue, so the cases below need no
         // checks of their own.
         if(audioService == null || audioService.getSongQueue().isEmpty())
            return;

        switch(v.getId()) {
            case R.id.imageButton3:
                // Pause and play act on the MediaPlayer directly, then notify the service through
                // pause or play. Playback starts only when audio focus is granted; otherwise the
                // click does nothing and the icon stays on play.
                if(audioService.getMediaPlayer().isPlaying()){
                    audioService.getMediaPlayer().pause();
                    ((ImageButton)v).setImageResource(R.drawable.ic_play_arrow_white_48dp);
                    audioService.pause();
                }else{
                    if (audioService.requestAudioFocus()) {
                        audioService.getMediaPlayer().start();
                        ((ImageButton) v).setImageResource(R.drawable.ic_pause_white_48dp);
                        audioService.play();
                    }
                }
                break;
            case R.id.imageButton2:
                audioService.playPrevious();
                break;
            case R.id.imageButton4:
                audioService.playNext();
                break;

            case R.id.imageButton5:
                // 0 - repeat off, 1 - repeat all, 2 - repeat one
                if (audioService.getRepeatState() == audioService.REPEAT_NONE) {
                    audioService.setRepeatState(audioService.REPEAT_ALL);
                    repeatButton.setImageResource(R.drawable.ic_repeat_white_36dp);
                    repeatButton.setColorFilter(ContextCompat.getColor(PlayScreenActivity.this,
                            R.color.button_pressed_color));
                    Toast.makeText(getApplicationContext(), getString(R.string.repeat_all),
                            Toast.LENGTH_SHORT).show();
                } else if (audioService.getRepeatState() == audioService.REPEAT_ALL) {
                    audioService.setRepeatState(2);
                    repeatButton.setImageResource(R.drawable.ic_repeat_one_white_36dp);
                    repeatButton.setColorFilter(ContextCompat.getColor(PlayScreenActivity.this,
                            R.color.button_pressed_color));
                    Toast.makeText(getApplicationContext(), getString(R.string.repeat_one),
                            Toast.LENGTH_SHORT).show();
                } else {
                    audioService.setRepeatState(audioService.REPEAT_NONE);
                    repeatButton.setImageResource(R.drawable.ic_repeat_white_36dp);
                    repeatButton.setColorFilter(Color.WHITE);
                    Toast.makeText(getApplicationContext(), getString(R.string.repeat_off),
                            Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.imageButton6:
                // Shuffling passes the title currently shown on screen to shuffleQueueAroundSong.
                // The button's tint then shows the new shuffle state.
                if (!audioService.isShuffled()) {
                    Log.d("PlayScreenActivity", "onClick: song name " + songNameText.getText().toString());
                    audioService.shuffleQueueAroundSong(songNameText.getText().toString());
                    ((ImageButton) v).setColorFilter(ContextCompat.getColor(PlayScreenActivity.this,
                            R.color.button_pressed_color));
                    Toast.makeText(getApplicationContext(), getString(R.string.shuffle),
                            Toast.LENGTH_SHORT).show();
                } else {
                    audioService.unshuffleQueue();
                    ((ImageButton) v).setColorFilter(Color.WHITE);
                    Toast.makeText(getApplicationContext(), getString(R.string.unshuffle),
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // nothing necessary
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stopping the poll while dragging keeps progressUpdater from moving the thumb under the
        // user's finger.
        handler.removeCallbacks(progressUpdater); // remove old update call
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // seek progress when we're released off the seekbar
        handler.removeCallbacks(progressUpdater); // remove old update call

        // progressToTime turns the released progress and the duration into a target time for
        // seekTo. When unbound, getMediaPlayer throws a NullPointerException that is swallowed:
        // mediaTime stays 0, and the null check below skips the seek.
        int mediaTime = 0;
        try {
            mediaTime = audioService.getMediaPlayer().getDuration();
            mediaTime = MediaUtils.progressToTime(seekBar.getProgress(), mediaTime);
        } catch (NullPointerException e) {

        }

        if (audioService != null) {
            audioService.getMediaPlayer().seekTo(mediaTime);
        }

        // Restarting the poll brings the labels and thumb back in line with the new position.
        startProgressUpdates();
    }
}
