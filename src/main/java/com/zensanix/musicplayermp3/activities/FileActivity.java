/*
 * Shows a file browser fragment for picking songs from storage, with a mini now-playing bar driven
 * by a bound AudioPlayService. The fragment reports folder clicks, file clicks and item menu
 * actions back through FileAdapter.OnFileActionListener. Folder clicks go straight back to the
 * fragment, file clicks rebuild the service's queue, and menu actions queue, share, add to
 * playlists or set a ringtone. The service is bound in onResume and unbound in onPause, and the
 * service's local broadcasts refresh the bar only between those two calls. Back and the up action
 * both steer by the fragment's static currentPath.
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
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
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

import com.zensanix.musicplayermp3.ImageLoader;
import com.zensanix.musicplayermp3.AudioPlayService;
import com.zensanix.musicplayermp3.FileAdapter;
import com.zensanix.musicplayermp3.FileBrowserFragment;
import com.zensanix.musicplayermp3.MediaUtils;
import com.zensanix.musicplayermp3.R;
import com.zensanix.musicplayermp3.ThemeUtils;
import com.zensanix.musicplayermp3.model.Song;

import java.io.File;
import java.util.ArrayList;

public class FileActivity extends AppCompatActivity implements View.OnClickListener, FileAdapter.OnFileActionListener {
    /**
     * Created once in onCreate and kept so that folder opens and parent navigation act on the
     * fragment instance that was added to the frame.
     */
    FileBrowserFragment fileBrowser;
    /**
     * Null until onServiceConnected runs and again after onPause, so every use below is guarded by
     * a null check.
     */
    private AudioPlayService audioService;
    private ImageButton playButton;
    private TextView titleText, artistText;
    private ImageView albumArt;
    /**
     * Registered in onResume and unregistered in onPause, so the bar only follows the service
     * while this screen is in front.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A track change refills title, artist and artwork from the service's current queue
            // position.
            if ("com.scn.activity_update_broadcast".equals(action)) {

                updateNowPlaying();


            } else if ("com.scn.activity_update_play_button_broadcast".equals(action)) {
                // The extra defaults to false, so a broadcast without it shows the play icon.
                boolean isPlaying = intent.getBooleanExtra("isPlaying", false);

                if (isPlaying) {
                    playButton.setImageResource(R.drawable.ic_pause_white_36dp);

                } else {
                    playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                }

            }
        }
    };
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to the service's LocalBinder, which only works for an in-process
            // bind like the one made in bindPlayService.
            audioService = ((AudioPlayService.LocalBinder) service).getService();
            updateNowPlaying();
            // This runs after updateNowPlaying, which shows the pause icon whenever the queue is
            // non-empty, so the real player state decides the final icon.
            if (audioService.getMediaPlayer().isPlaying()) {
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
     * Finds the now-playing bar's views and routes its clicks to onClick, where the view id
     * selects the action.
     */
    private void initViews() {
        titleText = (TextView) findViewById(R.id.textView4);
        artistText = (TextView) findViewById(R.id.textView5);
        albumArt = (ImageView) findViewById(R.id.imageView2);
        RelativeLayout playScreenLayout = (RelativeLayout) findViewById(R.id.include);
        playScreenLayout.setOnClickListener(this);
        playButton = (ImageButton) findViewById(R.id.imageButton_play);
        playButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.imageButton_next);
        nextButton.setOnClickListener(this);
        ImageButton previousButton = (ImageButton) findViewById(R.id.imageButton_previous);
        previousButton.setOnClickListener(this);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int themeIndex = preferences.getInt("theme_index", 0);
        // The bar's background follows the saved theme, with 0 used when no theme has been stored
        // yet.
        findViewById(R.id.include).setBackgroundResource(ThemeUtils.getToolColorRes(this, themeIndex));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_screen);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The static field on MainActivity is shared with other screens and is refreshed from
        // preferences before the window theme is applied.
        MainActivity.themeIndex = preferences.getInt("theme_index", 0);
        ThemeUtils.applyWindowTheme(this, MainActivity.themeIndex);
        // Views are looked up after setContentView, since findViewById would return null before
        // the layout exists.
        initViews();
        Toolbar fileScreenToolbar = (Toolbar) findViewById(R.id.file_main_toolbar);
        setSupportActionBar(fileScreenToolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.file_browser));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        fileBrowser=new FileBrowserFragment();
        // The fragment is added on each onCreate, so a recreated activity gets a new browser
        // instance in the frame.
        getSupportFragmentManager().beginTransaction().add(R.id.file_frame, fileBrowser).commit();

    }

    @Override
    protected void onResume() {
        // Binding only while unbound avoids a second binding on top of a live one; onPause clears
        // the field so each resume binds again.
        if (audioService == null) {
            bindPlayService();
        }

        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.scn.activity_update_broadcast");
        intentFilter.addAction("com.scn.activity_update_play_button_broadcast");
        // Both service actions share one filter, so the receiver tells them apart by action
        // string.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, intentFilter);

    }

    @Override
    protected void onPause() {
        // Unbound even before onServiceConnected has run, so a pending binding is released too.
        // audioService is set to null so that onResume binds again and the null checks
        // elsewhere see that there is no connection.
        unbindService(serviceConnection);
        audioService = null;

        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.folder_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item falls through to return true; only unknown ids reach the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }else if(item.getItemId() == R.id.action_share){
            startActivity(MediaUtils.createShareAppIntent());
        }else if(item.getItemId() == R.id.action_feedback){
            MediaUtils.sendSupportEmail(this);
        } else if (item.getItemId() == R.id.action_equalizer) {
            startActivity(new Intent(this, EqualizerActivity.class));
        } else if (item.getItemId() == R.id.action_sleep_timer) {
            showSleepTimerDialog();
        } else if (item.getItemId() == R.id.action_search) {
            startActivity(new Intent(this, SearchActivity.class));
        }else if(item.getItemId()==R.id.action_up){
            // Up stops only at the filesystem root, so unlike back it can climb above the external
            // storage directory.
            if(!FileBrowserFragment.currentPath.equals("/")){

                fileBrowser.goToParent();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void bindPlayService() {

        Intent playIntent = new Intent(this,AudioPlayService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the result arrives later in
        // serviceConnection.
        bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    public void onFolderClicked(int position) {
        // The position is passed unchanged to the fragment, which resolves it against its own
        // list.
        fileBrowser.openFolder(position);
    }

    @Override
    public void onFileClicked(ArrayList<Song> songs, String songSelected) {
        // With no bound service the tap is ignored, as it is when no song in the list has the
        // selected path.
        if (audioService != null) {
            for (int i = 0; i < songs.size(); i++) {
                // The first song whose path matches is played; for songs A, B, C and a path
                // matching B, the whole list becomes the queue and playback starts at index 1.
                if (songs.get(i).getPath().equals(songSelected)) {
                    audioService.setSongQueue(songs);
                    audioService.clearQueueTags();
                    // The player is reset before playSongAt so that whatever it was playing is
                    // dropped first.
                    audioService.getMediaPlayer().reset();
                    audioService.playSongAt(i);


                    if (audioService.isShuffled()) {
                        // Shuffling happens after playback starts and is keyed on the chosen
                        // song's title, so the song just started stays put while the rest of the
                        // queue moves.
                        audioService.shuffleQueueAroundSong(songs.get(i).getTitle());
                    }
                    // Returns on the first match, so a path listed twice starts only its first
                    // entry.
                    return;
                }
            }

        }
    }

    @Override
    public void onItemMenuAction(final ArrayList<Song> songs, MenuItem item, View view, boolean isFolder, final String songSelected, final int position) {
        switch (item.getItemId()) {
            case R.id.action_set_as_ringtone:
                // The ringtone is only set when the write-settings check passes.
                if (MediaUtils.checkWriteSettingsPermission(this))
                    MediaUtils.setAsRingtone(this, songs.get(MediaUtils.indexOfPath(songs, songSelected)));
                break;
            case R.id.menu_mode_add_to_queue:
                int addToQueuePos = MediaUtils.indexOfPath(songs, songSelected);
                // indexOfPath returns -1 when no song has the selected path, and then nothing is
                // queued, as while the service is unbound.
                if (addToQueuePos != -1 && audioService != null) {
                    Song songToAddToQueue = songs.get(addToQueuePos);
                    audioService.addToQueue(songToAddToQueue);
                }
                break;

            // Overflow actions act on the whole list passed in, while the menu_mode actions pick
            // out one song by path.
            case R.id.overflow_add_to_queue:
                if (audioService != null) {
                    audioService.addAllToQueue(songs);
                }
                break;
            case R.id.overflow_play_next:
                if (audioService != null) {
                    audioService.addAllToPlayNext(songs);
                }
                break;
            case R.id.menu_mode_play_next:

                // Same lookup as for add to queue: a missing path yields -1 and nothing is queued.
                int playNextPos = MediaUtils.indexOfPath(songs, songSelected);

                if (playNextPos != -1 && audioService != null) {
                    Song songToPlayNext = songs.get(playNextPos);

                    audioService.addToPlayNext(songToPlayNext);
                }


                break;

            case R.id.overflow_add_to_playlist:

                ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.PopupMenu);

                PopupMenu popup = new PopupMenu(contextThemeWrapper, view);

                // Each playlist name becomes a menu item whose id is its array index, so the click
                // handler can look the name up again by id.
                final String[] playlistNames = MediaUtils.getPlaylistNames(this);
                for (int i = 0; i < playlistNames.length; i++) {
                    popup.getMenu().add(0, i, 0, playlistNames[i]);
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // The item with id 0, the first entry of the names array, opens the create
                        // dialog instead of adding to a playlist.
                        if (menuItem.getItemId() == 0) {
                            MediaUtils.showCreatePlaylistDialog(FileActivity.this, songs);
                        } else {
                            // For any other id, the playlist is looked up by the name at that
                            // index and the whole list is added, with a toast text built from the
                            // name.
                            MediaUtils.addSongsToPlaylist(FileActivity.this, MediaUtils.getPlaylistIdByName(FileActivity.this, playlistNames[menuItem.getItemId()]), songs, getResources().getString(R.string.song_added_to_playlist) + playlistNames[menuItem.getItemId()]);
                        }
                        return true;
                    }
                });
                popup.show();
                break;
            // Same popup as the overflow case, but only the song with the selected path is passed
            // on, wrapped as a one-item list.
            case R.id.menu_mode_add_to_playlist:

                ContextThemeWrapper songThemeWrapper = new ContextThemeWrapper(this, R.style.PopupMenu);

                PopupMenu songPopup = new PopupMenu(songThemeWrapper, view);

                final String[] songPlaylistNames = MediaUtils.getPlaylistNames(this);
                for (int i = 0; i < songPlaylistNames.length; i++) {
                    songPopup.getMenu().add(0, i, 0, songPlaylistNames[i]);
                }
                songPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (menuItem.getItemId() == 0) {
                            // Looks up the selected song again at click time, using the list and
                            // path captured when the menu opened.
                            MediaUtils.showCreatePlaylistDialog(FileActivity.this, toSongList(songs.get(MediaUtils.indexOfPath(songs, songSelected))));
                        } else {

                            MediaUtils.addSongsToPlaylist(FileActivity.this, MediaUtils.getPlaylistIdByName(FileActivity.this, songPlaylistNames[menuItem.getItemId()]), toSongList(songs.get(MediaUtils.indexOfPath(songs, songSelected))), getResources().getString(R.string.song_added_to_playlist) + songPlaylistNames[menuItem.getItemId()]);
                        }
                        return true;
                    }
                });
                songPopup.show();

                break;
            case R.id.menu_mode_share_song:
                // Sharing also takes a list, so the one selected song is wrapped first.
                MediaUtils.shareSongs(this, toSongList(songs.get(MediaUtils.indexOfPath(songs, songSelected))));
                break;

            default:
                break;
        }
    }

    /**
     * Wraps one song in a new list so that helpers which take lists can be used for single-song
     * actions.
     */
    private ArrayList<Song> toSongList(Song song) {
            ArrayList<Song> songs=new ArrayList<>();
            songs.add(song);
        return songs;
    }

    @Override
    public void onBackPressed() {

        // Back climbs one folder unless the browser is at the external storage directory or the
        // filesystem root; at either one the activity closes as usual.
        if(!FileBrowserFragment.currentPath.equals(Environment.getExternalStorageDirectory().toString())&&(!FileBrowserFragment.currentPath.equals("/"))){
            fileBrowser.goToParent();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {

        // Clicks on the bar do nothing until the service is bound.
        if (audioService != null) {
            // An empty queue shows a toast and returns before the switch, so even the tap that
            // opens the play screen is blocked.
            if (audioService.getSongQueue().isEmpty()) {
                Toast.makeText(this, getResources().getString(R.string.toast_empty_queue), Toast.LENGTH_SHORT).show();
                return;
            }
            switch (v.getId()) {
                case R.id.imageButton_previous:
                    audioService.playPrevious();
                    break;
                case R.id.imageButton_play:
                    // The icon is flipped directly on the clicked view and the service is told of
                    // the new state after the player call.
                    if (audioService.getMediaPlayer().isPlaying()) {
                        audioService.getMediaPlayer().pause();
                        ((ImageButton) v).setImageResource(R.drawable.ic_play_arrow_white_36dp);
                        audioService.pause();
                    } else {

                        // Playback only resumes when audio focus is granted; if it is refused, the
                        // icon stays on play.
                        if (audioService.requestAudioFocus()) {
                            audioService.getMediaPlayer().start();
                            ((ImageButton) v).setImageResource(R.drawable.ic_pause_white_36dp);
                            audioService.play();
                        }
                    }
                    break;
                case R.id.imageButton_next:
                    audioService.playNext();
                    break;
                case R.id.include:
                    // setFlags replaces any flags on the intent with FLAG_ACTIVITY_FORWARD_RESULT
                    // alone.
                    startActivity(new Intent(FileActivity.this, PlayScreenActivity.class).setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
                    break;
            }
        }
    }


    /**
     * Fills the bar from the service's queue at its current position and does nothing while
     * unbound or while the queue is empty.
     */
    private void updateNowPlaying() {

        if (audioService != null && !audioService.getSongQueue().isEmpty()) {
            playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            titleText.setText(audioService.getSongQueue().get(audioService.getSongPosition()).getTitle());
            artistText.setText(audioService.getSongQueue().get(audioService.getSongPosition()).getArtist());
            Uri artworkUri = Uri
                    .parse("content://media/external/audio/albumart");


            // Album art is addressed by appending the song's album id to the media store artwork
            // URI.
            final Uri albumArtUri = ContentUris.withAppendedId(artworkUri, audioService.getSongQueue().get(audioService.getSongPosition()).getAlbumId());
            final String path = audioService.getSongQueue().get(audioService.getSongPosition()).getPath();
            // isDestroyed only exists from API 17, so older devices skip the artwork load, and a
            // destroyed activity is never handed to the loader.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isDestroyed()) {
                // The cache key is the file's last-modified time, or the text "blank" when the
                // path is null, so editing the file gives a new key and reloads its art.
                ImageLoader.with(this).asDrawableFromUri(albumArtUri)
                        .applyOptions(com.bumptech.glide.request.RequestOptions.centerCropTransform())
                        .withCacheKey(new com.bumptech.glide.signature.ObjectKey(String.valueOf(path != null ? new File(path).lastModified() : "blank")))
                        .withPlaceholder(R.drawable.ic_audiotrack_white_48dp)

                        .withError(R.drawable.ic_audiotrack_white_48dp)

                        .into(albumArt);

            }
        }


    }


    /**
     * Builds the sleep timer dialog each time it is opened; the button text is the only record of
     * whether the timer is on.
     */
    private void showSleepTimerDialog() {
        // The dialog reads and sets the service's timer, so it opens only once the service is bound.
        if (audioService == null) {
            return;
        }
        final AppCompatDialog dialog = new AppCompatDialog(this, R.style.SleepTimerDialogTheme);
        dialog.setContentView(R.layout.sleep_time_dialog);
        final SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.time_seekBar);
        final TextView timeTxt = (TextView) dialog.findViewById(R.id.time_left);
        final TextView timeTxtTitle = (TextView) dialog.findViewById(R.id.time_title);
        final Button statusButton = (Button) dialog.findViewById(R.id.time_button_status);
        Button cancelButton = (Button) dialog.findViewById(R.id.time_button_cancel);

        SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(this);

        // The last chosen minutes, 0 if never saved, prefill the seek bar and labels; a saved 30
        // shows 30 on the bar and in the title.
        int savedTime = spref.getInt("SLEEP_TIME", 0);
        timeTxt.setText("" + savedTime);
        timeTxtTitle.setText(getString(R.string.dialog_sleep_after) + savedTime + getString(R.string.dialog_sleep_minute));
        seekBar.setProgress(savedTime);
        // A running timer locks the seek bar and makes the button read disable, so the length
        // cannot change while the timer runs.
        if (audioService.getSleepTimer() != null && audioService.isSleepTimerRunning()) {
            dialog.setTitle(getResources().getString(R.string.sleep_timer_enable));
            seekBar.setEnabled(false);
            timeTxtTitle.setEnabled(false);
            statusButton.setText(getResources().getString(R.string.disable));

        } else {
            dialog.setTitle(getResources().getString(R.string.sleep_timer_disable));
            timeTxtTitle.setEnabled(true);
            seekBar.setEnabled(true);
            statusButton.setText(getResources().getString(R.string.enable));
        }
        // The cancel button only closes the dialog and leaves the timer and the saved minutes as
        // they were.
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
                // The current mode is taken from the button's text, compared case-insensitively
                // with the enable string.
                if (statusButton.getText().toString().toLowerCase().equals(getResources().getString(R.string.enable).toLowerCase())) {

                    // The timer starts with the bar's minutes, and the dialog then switches to its
                    // locked state.
                    audioService.startSleepTimer(seekBar.getProgress());

                    seekBar.setEnabled(false);
                    timeTxtTitle.setEnabled(false);
                    dialog.setTitle(getResources().getString(R.string.sleep_timer_enable));
                    statusButton.setText(getResources().getString(R.string.disable));

                } else {
                    // Cancels only when the service reports a running timer, then unlocks the bar.
                    if (audioService.isSleepTimerRunning())
                        audioService.getSleepTimer().cancel();
                    timeTxtTitle.setEnabled(true);
                    seekBar.setEnabled(true);
                    dialog.setTitle(getResources().getString(R.string.sleep_timer_disable));
                    statusButton.setText(getResources().getString(R.string.enable));
                }
                // save the time
                PreferenceManager.getDefaultSharedPreferences(FileActivity.this)
                        .edit().putInt("SLEEP_TIME", seekBar.getProgress()).apply();
            }
        });
        // Both labels follow the bar as it moves; the new value is only saved when the status
        // button is pressed.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                timeTxtTitle.setText(getString(R.string.dialog_sleep_after) + progress + getString(R.string.dialog_sleep_minute));
                timeTxt.setText("" + progress);
            }
        });

        dialog.show();
    }

    /**
     * Unbinding and receiver removal already happen in onPause, so only the superclass call
     * remains.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
    }
}
