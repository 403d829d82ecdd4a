/*
 * Shows one artist's screen: a horizontal strip of the artist's albums, the artist's song list
 * with favorite marks, and a footer mini-player driven by AudioPlayService. onCreate loads albums
 * and songs through MediaUtils and flags songs found in the "Favorites" playlist. onResume binds
 * the service and registers a local broadcast receiver that refreshes the footer, and onPause
 * undoes both, so audioService is non-null only between onServiceConnected and the next pause.
 * Song clicks either change the service queue or, while a contextual action mode is open, toggle
 * row selection. The action mode's delete may first request a document-tree permission, which
 * comes back through onActivityResult before files are deleted.
 */
package com.zensanix.musicplayermp3.activities;

import android.app.Activity;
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

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.zensanix.musicplayermp3.AlbumAdapter;
import com.zensanix.musicplayermp3.ImageLoader;
import com.zensanix.musicplayermp3.AudioPlayService;
import com.zensanix.musicplayermp3.FavoriteSongAdapter;
import com.zensanix.musicplayermp3.GridSpacingDecoration;
import com.zensanix.musicplayermp3.MediaUtils;
import com.zensanix.musicplayermp3.R;
import com.zensanix.musicplayermp3.ThemeUtils;
import com.zensanix.musicplayermp3.dialog.SdImageAdapter;
import com.zensanix.musicplayermp3.model.Album;
import com.zensanix.musicplayermp3.model.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Passes itself as this to both adapters it creates and to every footer control, implementing the
 * listener interfaces they call back into.
 */
public class ArtistActivity extends AppCompatActivity implements View.OnClickListener, AlbumAdapter.AlbumListener, FavoriteSongAdapter.FavoriteSongListener {

    /**
     * Its icon is switched between pause and play by the broadcast receiver, by onServiceConnected
     * and by onClick.
     */
    private ImageButton playButton;
    private FavoriteSongAdapter songAdapter;
    private TextView titleText,subtitleText;
    private ImageView albumArt;
    /**
     * The artist's songs from onCreate. The same list object goes to the adapter, so favorite
     * flags set on its items show in the rows, and the fab hands it to the service as the queue.
     */
    private ArrayList<Song> songs;
    /**
     * Null until onServiceConnected runs and again after onPause, which is why every callback that
     * uses it checks for null first.
     */
    private AudioPlayService audioService;
    /**
     * Non-null while the selection mode is on screen. onSongClick uses it to choose between
     * selecting a row and playing a song.
     */
    private ActionMode actionMode;
    private  ActionModeCallback actionModeCallback = new ActionModeCallback();

    /**
     * Registered in onResume and unregistered in onPause, so footer updates arrive only while the
     * screen is in the foreground.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            // The constant is on the left of equals, so an intent with no action matches neither
            // branch instead of throwing.
            if("com.scn.activity_update_broadcast".equals(intent.getAction())){
                updatePlayerInfo();
            }else if("com.scn.activity_update_play_button_broadcast".equals(intent.getAction())){
                // A missing isPlaying extra reads as false and shows the play icon.
                if(intent.getBooleanExtra("isPlaying",false)){
                    playButton.setImageResource(R.drawable.ic_pause_white_36dp);
                }else{
                    playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                }
            }
        }
    };
    /**
     * Fills the footer from the song at getSongPosition in the service queue. It does nothing when
     * the service is unbound or the queue is empty. It always sets the pause icon, so callers that
     * know the real player state correct it afterwards.
     */
    private void updatePlayerInfo() {
        if(audioService != null) {
            if (!audioService.getSongQueue().isEmpty()) {
                playButton.setImageResource(R.drawable.ic_pause_white_36dp);
                titleText.setText(audioService.getSongQueue().get(audioService.getSongPosition()).getTitle());
                subtitleText.setText(audioService.getSongQueue().get(audioService.getSongPosition()).getArtist());
                // The album id is appended to the media store album-art content URI, giving one
                // art URI per album.
                Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), audioService.getSongQueue().get(audioService.getSongPosition()).getAlbumId());
                String songPath = audioService.getSongQueue().get(audioService.getSongPosition()).getPath();
                // isDestroyed needs API 17, so below it, or once the activity is destroyed, the
                // art is not loaded and the view keeps its previous image.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1 && !isDestroyed()) {
                    ImageLoader.with(this).asDrawableFromUri(albumArtUri)
                            .applyOptions(RequestOptions.centerCropTransform())
                            .withCacheKey(new ObjectKey(songPath != null ? String.valueOf(new File(songPath).lastModified()) : "blank"))
                            .withPlaceholder(R.drawable.ic_audiotrack_white_48dp).withError(R.drawable.ic_audiotrack_white_48dp).into(albumArt);
                }
            }
        }
    }

    /**
     * Passed to bindService in bindAudioService and to unbindService in onPause.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioPlayService.LocalBinder localBinder = (AudioPlayService.LocalBinder)service;
            audioService = localBinder.getService();
            // updatePlayerInfo sets the pause icon whenever the queue is non-empty, so the
            // player-state check below overrides it with the real state.
            updatePlayerInfo();
            // If song in queue is playing.
            if(audioService.getMediaPlayer().isPlaying()){
                playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            }else{
                playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Looks up the footer, fab and toolbar views and applies theme colors. It must run after
     * setContentView, or findViewById returns null and the first setOnClickListener throws.
     */
    private void initViews(){
        titleText = (TextView)findViewById(R.id.textView4);
        subtitleText = (TextView)findViewById(R.id.textView5);
        albumArt = (ImageView)findViewById(R.id.imageView2);
        playButton = (ImageButton)findViewById(R.id.imageButton_play);
        playButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.imageButton_next);
        nextButton.setOnClickListener(this);
        ImageButton previousButton = (ImageButton)findViewById(R.id.imageButton_previous);
        previousButton.setOnClickListener(this);

        RelativeLayout queueView = (RelativeLayout)findViewById(R.id.include);
        queueView.setOnClickListener(this);

        // Theme index defaults to 0 when none has been saved.
        int themeIndex = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_index",0);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.artist_fab);
        fab.setBackgroundTintList(ContextCompat.getColorStateList(this, ThemeUtils.getAccentThemeRes(this,themeIndex)));
        fab.setOnClickListener(this);

        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.artist_main_collapsing);
        // The scrim is the drawable shown over the header once the toolbar collapses.
        collapsingToolbarLayout.setContentScrim(ContextCompat.getDrawable(this, ThemeUtils.getThemeRes(this,themeIndex)));

        /*Change footer color according to theme*/
        View v = findViewById(R.id.include);
        // Same view as queueView above, so the whole footer is both themed and clickable.
        v.setBackgroundResource(ThemeUtils.getToolColorRes(this,themeIndex));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.artist_screen);

        // The theme index is also written to the static MainActivity.themeIndex before the window
        // theme is applied.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int themeIndex = preferences.getInt("theme_index",0);
        MainActivity.themeIndex = themeIndex;
        ThemeUtils.applyWindowTheme(this,themeIndex);

        // The activity expects an extras bundle with ARTIST_NAME and ARTIST_ID. With no extras at
        // all getExtras() returns null and this line throws. A missing ARTIST_ID reads as 0.
        String name = getIntent().getExtras().getString("ARTIST_NAME");
        long id = getIntent().getExtras().getLong("ARTIST_ID");

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        initViews();
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView songListView = (RecyclerView)findViewById(R.id.album_recycler_view);
        RecyclerView toolbarView = (RecyclerView)findViewById(R.id.toolbar_recycler_view);
        toolbarView.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false));

        ArrayList<Album> albumList = MediaUtils.getArtistAlbums(this,id);
        toolbarView.setAdapter(new AlbumAdapter(this,albumList,AlbumAdapter.HORIZONTAL));

        songListView.setLayoutManager(new LinearLayoutManager(this));
        songs = MediaUtils.getArtistSongs(this,id);

        // Init favorite check
        long favPlaylistId = MediaUtils.getPlaylistIdByName(this,"Favorites");
        if(favPlaylistId!=-1){
            ArrayList<Song> favorites = MediaUtils.getPlaylistSongs(this,favPlaylistId);
            for(int i=0;i<favorites.size();i++){
                Song item = favorites.get(i);
                // Matching goes through Song.equals via indexOf. For example, with three favorites
                // of which one belongs to this artist, exactly one song in songs is flagged.
                int indexInSongs = songs.indexOf(item);
                if(indexInSongs!=-1){
                    // If song exists
                    songs.get(indexInSongs).setFavorite(true);
                }
            }
        }

        // The adapter gets the same list that was just flagged, plus the favorites playlist id.
        songAdapter = new FavoriteSongAdapter(this,songs,favPlaylistId);
        songListView.setAdapter(songAdapter);
    }

    @Override
    protected void onResume() {
        // onPause nulls audioService, so in practice every resume binds again.
        if(audioService == null) {
            bindAudioService();
        }
        super.onResume();

        // Add broadcast listener.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.scn.activity_update_broadcast");
        filter.addAction("com.scn.activity_update_play_button_broadcast");
        // LocalBroadcastManager delivers only broadcasts sent inside this app process.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,filter);
    }

    private void bindAudioService(){
        Intent serviceIntent = new Intent(this,AudioPlayService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The connection callback
        // arrives later, so audioService stays null until then.
        bindService(serviceIntent,serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        // Unbound even before onServiceConnected has run, so a pending binding is released too.
        unbindService(serviceConnection);
        // Cleared so button and song callbacks do nothing until the next connection.
        audioService = null;
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The shared main menu is reused, minus the settings item.
        menu.removeItem(R.id.action_setting); // Remove setting on Artist screen.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to true, so every branch except the last reports the item as handled.
        boolean result = true;
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }else if(item.getItemId() == R.id.action_share){
            startActivity(MediaUtils.createShareAppIntent());
        }else if(item.getItemId() == R.id.action_feedback){
            MediaUtils.sendSupportEmail(this);
        }else if(item.getItemId() == R.id.action_equalizer){
            // Start a equalizer activity.
            startActivity(new Intent(this, EqualizerActivity.class));
        }else if(item.getItemId() == R.id.action_sleep_timer){
            // Show a dialog to set time to sleep.
            showSleepTimerDialog();
        }else if(item.getItemId() == R.id.action_search){
            startActivity(new Intent(this,SearchActivity.class));
        }else{
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onSongClick(ArrayList<Song> songs, int position) {
        if(actionMode!=null){
            updateSelection(position);
        }else {
            if(audioService!=null) {
                // The value stored with setQueueArtistSongId holds the id of the first song of the
                // queue set below. If it matches this list's first song id and the queue has the
                // same size, the list is taken as already queued, and only the play position
                // changes.
                if(audioService.getQueueArtistSongId()==songs.get(0).getId()
                        && audioService.getSongQueue().size()==songs.size()){
                    // This means that this queue is playing.
                    audioService.getMediaPlayer().reset();
                    // Example: the stored id equals the first id of a 12-song list and the queue
                    // holds 12 songs, so tapping row 5 only resets the player and calls
                    // playSongAt(5) on the existing queue.
                    audioService.playSongAt(position);
                }else{
                    audioService.setSongQueue(songs);
                    // Records the list's first song id so the next tap can recognise this queue by
                    // the check above.
                    audioService.setQueueArtistSongId(songs.get(0).getId());
                    // The other queue tags are cleared for the new queue.
                    audioService.setSongListQueueTag(0);
                    // Both other queue tags are zeroed, so only the artist tag identifies the new
                    // queue.
                    audioService.setQueueAlbumId(0);
                    audioService.getMediaPlayer().reset();
                    //Start playing songs from position.
                    audioService.playSongAt(position);
                    // Shuffling happens after playback starts and is centred on the tapped song,
                    // looked up by its title.
                    if(audioService.isShuffled()){
                        // If queue is shuffled.
                        audioService.shuffleQueueAroundSong(songs.get(position).getTitle());
                    }
                }
            }
        }
    }

    @Override
    public void onSongLongClick(Song song, int position) {
        // The first long press opens selection mode. Later long presses only toggle rows.
        if(actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
        updateSelection(position);
    }

    @Override
    public void onFavoriteClick(Song song, int position) {
        if(audioService!=null) {
            int indexToQueue = audioService.getSongQueue().indexOf(song);
            if (song.isFavorite()) {
                // Remove from Favorite playlist.
                if (MediaUtils.removeSongFromPlaylist(this,
                        MediaUtils.getPlaylistIdByName(this, "Favorites"), song, getResources().getString(R.string.toast_remove_fav))) {
                    song.setFavorite(false);
                    if(indexToQueue!=-1) {
                        audioService.getSongQueue().get(indexToQueue).setFavorite(false);
                    }
                    // The row is redrawn only when the playlist call reports success.
                    songAdapter.notifyItemChanged(position);
                }
            } else {
                if (MediaUtils.addSongToPlaylist(this,
                        MediaUtils.getPlaylistIdByName(this, "Favorites"), song, getResources().getString(R.string.toast_add_fav))) {
                    song.setFavorite(true);
                    if(indexToQueue!=-1) {
                        audioService.getSongQueue().get(indexToQueue).setFavorite(true);
                    }
                    songAdapter.notifyItemChanged(position);
                }
            }
            // The result is set whether or not the playlist call succeeded. It goes to the
            // activity that started this one, with result code 147 and a FAV_CHANGE extra.
            Intent data = new Intent();
            data.putExtra("FAV_CHANGE", true);
            setResult(147, data);
        }
    }

    /**
     * Toggles one row and refreshes the mode title. For example, with 3 rows selected the title is
     * "3" followed by the items_selected string. When the last row is deselected the mode is
     * finished, which clears selections and nulls actionMode.
     */
    private void updateSelection(int position){
        songAdapter.toggleSelection(position);
        int selectedCount = songAdapter.getSelectedCount();
        if(selectedCount==0){
            actionMode.finish();
        }else{
            actionMode.setTitle(selectedCount+getResources().getString(R.string.items_selected));
            // invalidate leads to onPrepareActionMode, which returns false, so the menu itself is
            // not rebuilt.
            actionMode.invalidate();
        }
    }

    @Override
    public void onClick(View v){
        // Every control here needs a bound service, and all but the fab, which fills the queue,
        // a non-empty queue. With an empty queue, the others only show the toast.
        if(audioService != null) {
            if(audioService.getSongQueue().isEmpty() && v.getId() != R.id.artist_fab){
                Toast.makeText(this,getResources().getString(R.string.toast_empty_queue),Toast.LENGTH_SHORT).show();
            }else {
                switch (v.getId()) {
                    case R.id.artist_fab:
                        // With an empty artist list nothing is queued or played.
                        if (songs == null || !songs.isEmpty()) {
                            audioService.setSongQueue(songs);
                            // The queue is checked again after setting it, so shuffleAndPlay runs
                            // only on a non-empty queue.
                            if (!audioService.getSongQueue().isEmpty()) {
                                audioService.shuffleAndPlay();
                            }
                        }
                        break;
                    case R.id.imageButton_play:
                        // Pausing updates both the player and the service. Resuming happens only
                        // when audio focus is granted; otherwise the icon and player stay as they
                        // were.
                        if (audioService.getMediaPlayer().isPlaying()) {
                            audioService.getMediaPlayer().pause();
                            ((ImageButton) v).setImageResource(R.drawable.ic_play_arrow_white_36dp);
                            audioService.pause();
                        } else {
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
                    case R.id.imageButton_previous:
                        audioService.playPrevious();
                        break;
                    case R.id.include:
                        // The footer opens the full play screen.
                        startActivity(new Intent(this, PlayScreenActivity.class));
                        break;
                }
            }
        }
    }

    private void showSleepTimerDialog(){
        // The dialog reads and sets the service's timer, so it opens only once the service is bound.
        if(audioService == null){
            return;
        }
        final AppCompatDialog dialog = new AppCompatDialog(this,R.style.SleepTimerDialogTheme);
        dialog.setContentView(R.layout.sleep_time_dialog);
        final SeekBar seekBar = (SeekBar)dialog.findViewById(R.id.time_seekBar);
        final TextView timeLeftText = (TextView)dialog.findViewById(R.id.time_left);
        final TextView timeTitleText = (TextView)dialog.findViewById(R.id.time_title);
        final Button statusButton = (Button)dialog.findViewById(R.id.time_button_status);
        Button cancelButton = (Button)dialog.findViewById(R.id.time_button_cancel);
        // The last value saved under SLEEP_TIME, default 0, prefills the seek bar and both labels.
        int lastTime = PreferenceManager.getDefaultSharedPreferences(this).getInt("SLEEP_TIME",0);
        timeLeftText.setText(""+lastTime);
        timeTitleText.setText(getString(R.string.dialog_sleep_after)+lastTime+getString(R.string.dialog_sleep_minute));
        seekBar.setProgress(lastTime); // Set last time.
        // If sleep timer is enable
        if(audioService.getSleepTimer()!=null&&audioService.isSleepTimerRunning()){
            dialog.setTitle(getResources().getString(R.string.sleep_timer_enable));
            seekBar.setEnabled(false);
            timeTitleText.setEnabled(false);
            statusButton.setText(getResources().getString(R.string.disable));
        }else{
            dialog.setTitle(getResources().getString(R.string.sleep_timer_disable));
            timeTitleText.setEnabled(true);
            seekBar.setEnabled(true);
            statusButton.setText(getResources().getString(R.string.enable));
        }

        // The cancel button only closes the dialog and leaves the timer as it is.
        cancelButton.setTextColor(Color.BLACK);
        // Set click listener for button.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's current label is the state: a case-insensitive match with the
                // enable string means the timer is off and should start.
                if(statusButton.getText().toString().toLowerCase().equals(getResources().getString(R.string.enable).toLowerCase())){
                    // Starts the service timer with the seek bar's current progress.
                    audioService.startSleepTimer(seekBar.getProgress());
                    seekBar.setEnabled(false);
                    timeTitleText.setEnabled(false);
                    dialog.setTitle(getResources().getString(R.string.sleep_timer_enable));
                    statusButton.setText(getResources().getString(R.string.disable));
                }else{
                    // The timer is cancelled only while it runs. The controls are unlocked
                    // either way.
                    if(audioService.isSleepTimerRunning()) {
                        audioService.getSleepTimer().cancel();
                    }
                    timeTitleText.setEnabled(true);
                    seekBar.setEnabled(true);
                    dialog.setTitle(getResources().getString(R.string.sleep_timer_disable));
                    statusButton.setText(getResources().getString(R.string.enable));
                }
                // The chosen value is saved on both enable and disable, so the next dialog opens
                // at it.
                PreferenceManager.getDefaultSharedPreferences(ArtistActivity.this).edit().putInt("SLEEP_TIME",seekBar.getProgress()).apply();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Both labels follow the seek bar while it moves.
                timeTitleText.setText(getString(R.string.dialog_sleep_after)+progress+getString(R.string.dialog_sleep_minute));
                timeLeftText.setText(""+progress);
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

    @Override
    public void onAlbumClick(int index, String name, long id) {
        Intent albumIntent = new Intent(this,AlbumActivity.class);
        albumIntent.putExtra("ALBUM_NAME",name);
        albumIntent.putExtra("ALBUM_ID",id);
        albumIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(albumIntent);
    }

    @Override
    public void onItemSelected(int count) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 92) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Uri treeUri = data.getData();
                    DocumentFile.fromTreeUri(this, treeUri);
                    grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    /*Permission done, safely delete files*/
                    deleteSelectedSongs();
                }
            }
            // super is reached only for results with RESULT_OK.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * deleteSongFiles returns the songs it actually deleted. For example, if 5 are selected and 4
     * are deleted, the failure toast shows and those 4 rows are removed. The mode is finished only
     * afterwards, because finishing clears the selection that getSelectedSongs reads.
     */
    private void deleteSelectedSongs(){
        ArrayList<Song> deleted = MediaUtils.deleteSongFiles(this, getSelectedSongs());
        if(deleted.size()!=getSelectedSongs().size()){
            Toast.makeText(ArtistActivity.this,   getResources().getString(R.string.toast_song_not_delete), Toast.LENGTH_SHORT).show();
            songAdapter.getSongs().removeAll(deleted);
            songAdapter.notifyDataSetChanged();
        }else{
            Toast.makeText(ArtistActivity.this, deleted.size()+   getResources().getString(R.string.toast_song_delete), Toast.LENGTH_SHORT).show();
            songAdapter.getSongs().removeAll(deleted);
            songAdapter.notifyDataSetChanged();
        }
        if(actionMode!=null) {
            actionMode.finish();
        }
    }


    /**
     * Drives the contextual selection menu. Its destroy callback is the one place actionMode
     * returns to null.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        private final String tag = ActionModeCallback.class.getSimpleName();



        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.selected_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu did not change.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = false;
            switch (item.getItemId()){
                case R.id.menu_mode_add_to_playlist:
                    ContextThemeWrapper cw = new ContextThemeWrapper(ArtistActivity.this, R.style.PopupMenu);
                    // The popup is anchored to the search action's view.
                    PopupMenu popup = new PopupMenu(cw, findViewById(R.id.action_search));
                    final String[] playlists = MediaUtils.getPlaylistNames(ArtistActivity.this);
                    // Menu item ids are the indices into playlists, so a clicked id maps straight
                    // back to its name.
                    for(int i=0;i<playlists.length;i++){
                        popup.getMenu().add(0,i,0,playlists[i]);
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Item id 0, the first name from getPlaylistNames, opens the
                            // create-playlist dialog with the selected songs instead of adding to
                            // a playlist by that name.
                            if(item.getItemId()==0){
                                // Create new playlist.
                                MediaUtils.showCreatePlaylistDialog(ArtistActivity.this, getSelectedSongs());
                            }else{
                                // The chosen name is resolved to its playlist id before adding.
                                final long playlistId = MediaUtils.getPlaylistIdByName(ArtistActivity.this,playlists[item.getItemId()]);
                                MediaUtils.addSongsToPlaylist(ArtistActivity.this, playlistId, getSelectedSongs(),
                                        getResources().getString(R.string.song_added_to_playlist)+playlists[item.getItemId()]);
                            }
                            return true;
                        }
                    });
                    popup.show();
                    result = true;
                    break;
                case R.id.menu_mode_delete:
                    AlertDialog.Builder builder = new AlertDialog.Builder(ArtistActivity.this);
                    builder.setTitle(getResources().getString(R.string.dialog_title_delete));
                    builder.setMessage(getResources().getString(R.string.dialog_msg_delete));
                    builder.setCancelable(true);

                    builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On Lollipop and later, with no persisted tree grant, a hint dialog
                            // with SD-card images asks the user to pick a folder, and deletion
                            // continues in onActivityResult. Otherwise, and on older versions, the
                            // songs are deleted at once.
                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP&&getContentResolver().getPersistedUriPermissions().isEmpty()) {
                                AlertDialog.Builder hintBuilder = new AlertDialog.Builder(ArtistActivity.this);
                                View v = LayoutInflater.from(ArtistActivity.this).inflate(R.layout.sd_dialog,null);
                                RecyclerView sdView = (RecyclerView)v.findViewById(R.id.dialog_recyclerView);
                                sdView.setLayoutManager(new GridLayoutManager(ArtistActivity.this,2));
                                sdView.addItemDecoration(new GridSpacingDecoration(2,10,true));
                                hintBuilder.setView(v);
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
                                Dialog sdDialog = hintBuilder.create();
                                // The image adapter is attached after the dialog is built and
                                // before it is shown.
                                sdView.setAdapter(new SdImageAdapter(new int[]{R.drawable.sdcard1,R.drawable.sdcard2,R.drawable.sdcard3,R.drawable.sdcard4}));
                                sdDialog.show();
                            }else{
                                deleteSelectedSongs();
                            }
                            // The confirmation dialog is closed on both paths.
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                    result = true;
                    break;
                case R.id.menu_mode_share_song:
                    MediaUtils.shareSongs(ArtistActivity.this, getSelectedSongs());
                    result = true;
                    break;
                case R.id.menu_mode_add_to_queue:
                    // Queue actions are skipped silently while the service is unbound, but still
                    // report the item as handled.
                    if(audioService != null) {
                        audioService.addAllToQueue(getSelectedSongs());
                    }
                    result = true;
                    break;
                case R.id.menu_mode_play_next:
                    if(audioService != null) {
                        audioService.addAllToPlayNext(getSelectedSongs());
                    }
                    result = true;
                    break;
                case R.id.action_set_as_ringtone:
                    // Only the first selected song becomes the ringtone, and only when the
                    // write-settings check passes.
                    boolean permission = MediaUtils.checkWriteSettingsPermission(ArtistActivity.this);
                    if(permission) {
                        MediaUtils.setAsRingtone(ArtistActivity.this,getSelectedSongs().get(0));
                    }
                    result = true;
                    break;
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing actionMode lets the next song tap play instead of select.
            songAdapter.clearSelections();
            actionMode = null;
        }
    }

    /**
     * Maps the adapter's selected positions to songs in the adapter's current list, in
     * position-list order. It must run before the mode is finished, since finishing clears the
     * selections and leaves this list empty.
     */
    public ArrayList<Song> getSelectedSongs(){
        List<Integer> positions = songAdapter.getSelectedPositions();
        ArrayList<Song> selectedSongs = new ArrayList<>();
        for(Integer pos:positions){
            selectedSongs.add(songAdapter.getSongs().get(pos));
        }
        return selectedSongs;
    }
}
