/*
 * Runs the main library screen: a four-page pager of songs, albums, artists and recently added
 * songs, a now-playing bar with play, next and previous buttons, and a shuffle fab. The activity
 * binds to AudioPlayService in onResume and unbinds in onPause, and every playback action goes
 * through that bound service, so handlers first check it for null. While resumed, local broadcasts
 * refresh the now-playing bar and the play icon. The pager adapter records the shown page in
 * currentFragment, and clicks, long clicks, the selection action mode, sorting and deletion all
 * branch on that fragment's type. Results from the tag editors and the document tree picker return
 * through onActivityResult and update the current list.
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
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zensanix.musicplayermp3.AlbumAdapter;
import com.zensanix.musicplayermp3.AlbumListFragment;
import com.zensanix.musicplayermp3.ArtistListFragment;
import com.zensanix.musicplayermp3.AudioPlayService;
import com.zensanix.musicplayermp3.FavoriteSongAdapter;
import com.zensanix.musicplayermp3.GridSpacingDecoration;
import com.zensanix.musicplayermp3.ImageLoader;
import com.zensanix.musicplayermp3.MediaUtils;
import com.zensanix.musicplayermp3.R;
import com.zensanix.musicplayermp3.SongAdapter;
import com.zensanix.musicplayermp3.SongListFragment;
import com.zensanix.musicplayermp3.TabPageTransformer;
import com.zensanix.musicplayermp3.ThemeUtils;
import com.zensanix.musicplayermp3.dialog.SdImageAdapter;
import com.zensanix.musicplayermp3.fragment.RecentSongsFragment;
import com.zensanix.musicplayermp3.model.Album;
import com.zensanix.musicplayermp3.model.Song;

import java.io.File;
import java.util.ArrayList;

/**
 * One onClick switch handles the now-playing controls, the bar itself and the fab by view id. Row
 * clicks and long clicks come back through the album, song and favorite listener callbacks that
 * the list adapters call on this activity.
 */
public class TabActivity extends AppCompatActivity implements View.OnClickListener,
        AlbumAdapter.AlbumListener, SongAdapter.ArtistListener, FavoriteSongAdapter.FavoriteSongListener {


    private static final String TAG = TabActivity.class.getSimpleName();
    ViewPager viewPager;
    /**
     * Written by TabPagerAdapter.setPrimaryItem with the fragment of the page the pager shows, and
     * read by every type check in this class. It is null until the pager first sets a primary
     * item, and each instanceof check fails while it is null.
     */
    public Fragment currentFragment;
    /**
     * Non-null only while the multi-select bar is showing. Long clicks start it,
     * onDestroyActionMode sets it back to null, and while it is set a plain tap on a row toggles
     * selection instead of playing or opening that row.
     */
    private android.support.v7.view.ActionMode actionMode;
    /**
     * A single callback instance, reused for every action mode this activity starts.
     */
    private SelectionActionModeCallback selectionCallback = new SelectionActionModeCallback();
    /**
     * Set in onServiceConnected and cleared in onPause, so it is non-null only from the moment the
     * binding completes until the next pause.
     */
    private AudioPlayService audioService;

    private TextView titleText;
    private TextView artistText;
    private ImageView albumArtView;
    private ImageButton playButton;
    /**
     * Index of the last selected page, written by onPageSelected and read by onPrepareOptionsMenu.
     * It starts at 0 and changes only on page selection events.
     */
    private int currentPage;
    private FloatingActionButton fab;


    /**
     * Registered with LocalBroadcastManager in onResume and removed in onPause, so it only fires
     * while the screen is in the foreground. The update action reloads the whole now-playing bar.
     * The play button action only swaps the icon from the isPlaying extra, which defaults to
     * false, so a broadcast without that extra shows the play icon.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.scn.activity_update_broadcast".equals(intent.getAction())) {
                updateNowPlaying();
            } else if ("com.scn.activity_update_play_button_broadcast".
                    equals(intent.getAction())) {
                if (intent.getBooleanExtra("isPlaying", false)) {
                    playButton.setImageResource(R.drawable.ic_pause_white_36dp);
                } else {
                    playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                }
            }
        }
    };

    public ServiceConnection serviceConnection = new ServiceConnection() {
        // Keeps the service from the in-process LocalBinder, fills the now-playing bar, then sets
        // the icon from the player's real state. That last step matters because updateNowPlaying
        // always shows pause when the queue is non-empty. The cast assumes the binder comes from
        // AudioPlayService.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioPlayService.LocalBinder binder = (AudioPlayService.LocalBinder) service;
            audioService = binder.getService();
            updateNowPlaying();
            if (audioService.getMediaPlayer().isPlaying()) {
                playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            } else {
                playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
        }

        // Does nothing. audioService is cleared in onPause instead.
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Shows the song at the service's current position in its queue. Nothing changes while unbound
     * or when the queue is empty. The position must lie within the queue, or the list lookups
     * throw. A non-empty queue always sets the pause icon here, and callers that know the real
     * state set the icon again afterwards.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (!audioService.getSongQueue().isEmpty()) {
                playButton.setImageResource(R.drawable.ic_pause_white_36dp);
                titleText.setText(audioService.getSongQueue().get(audioService.getSongPosition()).getTitle());
                artistText.setText(audioService.getSongQueue().get(audioService.getSongPosition()).getArtist());
                long albumId = audioService.getSongQueue().get(audioService.getSongPosition()).getAlbumId();
                // The album id is appended as the last path segment of the media store album art
                // URI, so album id 12 gives a URI ending in /12.
                Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
                String songPath = audioService.getSongQueue().get(audioService.getSongPosition()).getPath();
                // isDestroyed exists only from API 17, so on older devices the art is never
                // loaded. The check also skips the load once the activity has been destroyed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isDestroyed()) {
                    // The cache key is the song file's last-modified time. A retagged or replaced
                    // file therefore gets a new key and its art is fetched again. A missing file
                    // gives 0, and a null path uses a fixed key.
                    ImageLoader.with(this)
                            .asDrawableFromUri(albumArtUri).applyOptions(com.bumptech.glide.request.RequestOptions.centerCropTransform())
                            .withCacheKey(new ObjectKey(String.valueOf(songPath != null ? new File(songPath).lastModified() : "blank")))
                            .withPlaceholder(R.drawable.ic_audiotrack_white_48dp)
                            .withError(R.drawable.ic_audiotrack_white_48dp)
                            .into(albumArtView);

                }
            }
        }
    }

    /**
     * Looks up the now-playing bar views and routes the play, next and previous buttons, the bar
     * and the fab to onClick. It must run after setContentView, and before updateNowPlaying or the
     * receiver touch these fields.
     */
    private void initViews() {
        titleText = (TextView) findViewById(R.id.textView4);
        artistText = (TextView) findViewById(R.id.textView5);
        albumArtView = (ImageView) findViewById(R.id.imageView2);
        playButton = (ImageButton) findViewById(R.id.imageButton_play);
        playButton.setOnClickListener(this);
        ImageButton btnNext = (ImageButton) findViewById(R.id.imageButton_next);
        btnNext.setOnClickListener(this);
        ImageButton btnPrevious = (ImageButton) findViewById(R.id.imageButton_previous);
        btnPrevious.setOnClickListener(this);
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.include);
        relativeLayout.setOnClickListener(this);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Reads the same theme_index key, default 0, that onCreate uses for the window theme, so
        // the fab tint matches the chosen accent colour.
        int themeIndex = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_index", 0);
        fab.setBackgroundTintList(android.support.v4.content.ContextCompat.getColorStateList(this, ThemeUtils.getAccentThemeRes(this, themeIndex)));
        fab.setOnClickListener(this);

        // When the banner ad fails to load, its view is set to GONE so it no longer takes layout
        // space.
        final AdView adView = (AdView) findViewById(R.id.adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView.setVisibility(View.GONE);
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Order matters here. The layout is set before theming and view lookups. initViews runs before
     * the toolbar and pager are built. The page listener is attached before setCurrentItem, so a
     * non-zero starting tab passes through onPageSelected and updates currentPage, the menu and
     * the fab.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_screen);
        ThemeUtils.applyWindowTheme(this,
                PreferenceManager.getDefaultSharedPreferences(this).
                        getInt("theme_index", 0));
        // getExtras returns null for an intent with no extras, so callers must pass at least one
        // extra. SELECT_TAB picks the opening page and defaults to 0, the songs page.
        Bundle extras = getIntent().getExtras();
        int tabIndex = extras.getInt("SELECT_TAB", 0);

        Toolbar tabToolbar = (Toolbar) findViewById(R.id.tool_bar);
        initViews();
        setSupportActionBar(tabToolbar);
        getSupportActionBar().setTitle(R.string.app_name);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.pager);
        // The true flag makes the pager draw pages in reverse order while TabPageTransformer
        // animates them.
        viewPager.setPageTransformer(true, new TabPageTransformer());
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Switching tabs finishes any selection, because it belongs to the page being left. It
            // also invalidates the menu so onPrepareOptionsMenu shows the sort and view mode items
            // for the new page. The fab is shown only on pages 0 and 3, the two song lists that
            // the fab branch of onClick can shuffle.
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                invalidateOptionsMenu();
                if (actionMode != null) {
                    actionMode.finish();
                }
                if (position == 0 || position == 3) {
                    fab.show();
                } else {
                    fab.hide();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The tabs take their labels from TabPagerAdapter.getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Set last, once the adapter and listener are attached.
        viewPager.setCurrentItem(tabIndex);
    }

    @Override
    public void onClick(View v) {
        // Nothing happens without a bound service. With an empty queue every control but the fab,
        // which fills the queue, only shows a toast.
        if (audioService != null) {
            if (!audioService.getSongQueue().isEmpty() || v.getId() == R.id.fab) {
                switch (v.getId()) {
                    case R.id.fab: {
                        // The fab replaces the whole queue with the current song page's list and
                        // shuffles it. On the albums or artists page neither type check matches,
                        // so nothing happens.
                        if (currentFragment instanceof SongListFragment) {
                            if (!((SongListFragment) currentFragment).getSongs().isEmpty()) {
                                audioService.setSongQueue(((SongListFragment) currentFragment).getSongs());
                                if (!audioService.getSongQueue().isEmpty()) {
                                    audioService.shuffleAndPlay();
                                }
                            }
                        } else if (currentFragment instanceof RecentSongsFragment) {
                            if (!((RecentSongsFragment) currentFragment).getSongs().isEmpty()) {
                                audioService.setSongQueue(((RecentSongsFragment) currentFragment).getSongs());
                                if (!audioService.getSongQueue().isEmpty()) {
                                    audioService.shuffleAndPlay();
                                }
                            }
                        }
                    }
                    break;
                    case R.id.imageButton_play: {
                        // Toggles both the media player and the service's own play and pause
                        // handling, and swaps the icon at once instead of waiting for the play
                        // button broadcast. Resuming needs audio focus. If requestAudioFocus
                        // returns false, the tap does nothing.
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
                    }
                    break;
                    case R.id.imageButton_next:
                        audioService.playNext();
                        break;
                    case R.id.imageButton_previous:
                        audioService.playPrevious();
                        break;
                    // Tapping the bar itself opens the full player screen. Like the buttons, it
                    // reaches here only when the queue is non-empty.
                    case R.id.include:
                        Intent nowPlayingIntent = new Intent(this, PlayScreenActivity.class);
                        startActivity(nowPlayingIntent);
                        break;
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.toast_empty_queue), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Binds before super.onResume and registers the receiver after it. Because onPause clears
     * audioService, every resume makes a fresh bind. The receiver is likewise registered on each
     * resume and removed on each pause, so the calls stay paired.
     */
    @Override
    protected void onResume() {
        if (audioService == null) {
            bindAudioService();
        }
        super.onResume();
        IntentFilter updateFilter = new IntentFilter();
        updateFilter.addAction("com.scn.activity_update_broadcast");
        updateFilter.addAction("com.scn.activity_update_play_button_broadcast");
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, updateFilter);
    }

    @Override
    protected void onPause() {
        // Unbound even before onServiceConnected has run, so a pending binding is released too.
        // Clearing the field after unbinding makes onResume bind again. Handlers that check
        // for null then do nothing while in the background.
        unbindService(serviceConnection);
        audioService = null;
        super.onPause();
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    /**
     * During selection a tap toggles the row instead of playing it. Otherwise, when the queue
     * already holds this list with the song-list tag, and the lists compare equal with equals,
     * only the tapped index is played. In any other case the list becomes the new queue, the album
     * and artist queue ids are set to 0, and playback starts at the tapped index. Nothing plays
     * while unbound.
     */
    @Override
    public void onSongClick(ArrayList<Song> songList, int songIndex) {
        if (actionMode != null) {
            updateSelection(songIndex);
        } else if (audioService != null) {
            // 74565 tags a queue that was loaded from a song list on this screen
            if ((audioService.getSongListQueueTag() == 74565) && (audioService.getSongQueue().equals(songList))) {
                audioService.getMediaPlayer().reset();
                audioService.playSongAt(songIndex);
            } else {
                audioService.setSongQueue(songList);
                audioService.setSongListQueueTag(74565);
                audioService.setQueueAlbumId(0);
                audioService.setQueueArtistSongId(0);
                audioService.getMediaPlayer().reset();
                audioService.playSongAt(songIndex);
                // With shuffle on, the new queue is shuffled around the tapped song, identified by
                // its title, after playback of that song has started.
                if (audioService.isShuffled()) {
                    Log.d(TAG, "onSongClick: AudioSer " + titleText.getText().toString());
                    audioService.shuffleQueueAroundSong(songList.get(songIndex).getTitle());
                }
            }
        }
    }

    /**
     * The first long click starts the action mode and later ones reuse it. The row is toggled
     * either way, so a long click on the only selected row deselects it and ends the mode.
     */
    @Override
    public void onSongLongClick(Song song, int songIndex) {
        if (actionMode == null) {
            actionMode = startSupportActionMode(selectionCallback);
        }
        updateSelection(songIndex);
    }

    /**
     * Adds the song to the playlist named Favorites, or removes it, depending on the song's
     * current flag. The flag flips only when MediaUtils reports success. The same song in the
     * service queue, found with indexOf (-1 when absent), gets the same flag so the player stays
     * in step. Only the two song pages redraw the row. Nothing happens while unbound.
     */
    @Override
    public void onFavoriteClick(Song song, int songIndex) {
        if (audioService != null) {
            int index = audioService.getSongQueue().indexOf(song);
            // The Favorites playlist id is looked up by name on every click.
            long playlistId = MediaUtils.getPlaylistIdByName(this, "Favorites");
            if (song.isFavorite()) {
                boolean removed = MediaUtils.removeSongFromPlaylist(this, playlistId,
                        song, getString(R.string.toast_remove_fav));
                if (removed) {
                    song.setFavorite(false);
                    if (index != -1) {
                        audioService.getSongQueue().get(index).setFavorite(false);
                    }
                }
            } else {
                boolean added = MediaUtils.addSongToPlaylist(this, playlistId,
                        song, getString(R.string.toast_add_fav));
                if (added) {
                    song.setFavorite(true);
                    if (index != -1) {
                        audioService.getSongQueue().get(index).setFavorite(true);
                    }
                }
            }
            if (currentFragment instanceof SongListFragment) {
                ((SongListFragment) currentFragment).getSongAdapter().notifyItemChanged(songIndex);
            } else if (currentFragment instanceof RecentSongsFragment) {
                ((RecentSongsFragment) currentFragment).getSongAdapter().notifyItemChanged(songIndex);
            }
            Intent result = new Intent();
            result.putExtra("FAV_CHANGE", true);
            // The result, code 147 with FAV_CHANGE set to true, is set on every click while bound,
            // whether or not the playlist change succeeded.
            setResult(147, result);
        }
    }

    /**
     * position is a row in whichever list is current, so it can be a song, an album or an artist
     * row. Callers must make sure actionMode is set before calling this.
     */
    private void updateSelection(int position) {
        // Toggles the row in the current fragment and reads back its selection count. A count of 0
        // finishes the mode, and onDestroyActionMode then clears the fragment and actionMode.
        // Otherwise the title becomes the count followed by the items selected string, for example
        // 3 and that text. Then invalidate reruns onPrepareActionMode so the edit tag item follows
        // the new count. If no fragment type matches, the count stays 0 and the mode ends.
        int selectionCount = 0;
        if (currentFragment instanceof SongListFragment) {
            ((SongListFragment) currentFragment).toggleSelection(position);
            selectionCount = ((SongListFragment) currentFragment).getSelectionCount();
        } else if (currentFragment instanceof AlbumListFragment) {
            ((AlbumListFragment) currentFragment).toggleSelection(position);
            selectionCount = ((AlbumListFragment) currentFragment).getSelectionCount();
        } else if (currentFragment instanceof ArtistListFragment) {
            ((ArtistListFragment) currentFragment).toggleSelection(position);
            selectionCount = ((ArtistListFragment) currentFragment).getSelectionCount();
        } else if (currentFragment instanceof RecentSongsFragment) {
            ((RecentSongsFragment) currentFragment).toggleSelection(position);
            selectionCount = ((RecentSongsFragment) currentFragment).getSelectionCount();
        }
        if (selectionCount == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(selectionCount) + getString(R.string.items_selected));
            actionMode.invalidate();
        }
    }

    /**
     * FLAG_ACTIVITY_FORWARD_RESULT hands this activity's reply target to AlbumActivity, so any
     * result it sets goes to whoever started this screen.
     */
    @Override
    public void onAlbumClick(int position, String albumName, long albumId) {
        if (actionMode != null) {
            updateSelection(position);
        } else {
            Intent albumIntent = new Intent(this, AlbumActivity.class);
            albumIntent.putExtra("ALBUM_NAME", albumName);
            albumIntent.putExtra("ALBUM_ID", albumId);
            albumIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(albumIntent);
        }
    }

    @Override
    public void onAlbumLongClick(int position) {
        if (actionMode == null) {
            actionMode = startSupportActionMode(selectionCallback);
        }
        updateSelection(position);
    }

    /**
     * Same flow as onAlbumClick: a tap toggles the row while selecting, otherwise it opens
     * ArtistActivity with the same forwarded result target.
     */
    @Override
    public void onArtistClick(int position, String artistName, long artistId) {
        if (actionMode != null) {
            updateSelection(position);
        } else {
            Intent artistIntent = new Intent(this, ArtistActivity.class);
            artistIntent.putExtra("ARTIST_NAME", artistName);
            artistIntent.putExtra("ARTIST_ID", artistId);
            artistIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(artistIntent);
        }
    }

    @Override
    public void onArtistLongClick(int position) {
        if (actionMode == null) {
            actionMode = startSupportActionMode(selectionCallback);
        }
        updateSelection(position);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tab_menu, menu);
        return true;
    }

    /**
     * Page 0, the songs page, shows sorting only. Page 1, albums, shows sorting and view mode.
     * Pages 2 and 3 show neither. The null check skips all of this when the inflated menu has no
     * sorting item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu.findItem(R.id.action_sorting) != null) {
            if (currentPage == 0) {
                menu.findItem(R.id.action_sorting).setVisible(true);
                menu.findItem(R.id.action_view_mode).setVisible(false);
            } else if (currentPage == 1) {
                menu.findItem(R.id.action_sorting).setVisible(true);
                menu.findItem(R.id.action_view_mode).setVisible(true);
            } else {
                menu.findItem(R.id.action_sorting).setVisible(false);
                menu.findItem(R.id.action_view_mode).setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Items handled directly return true. The sort and view mode items show a popup and then fall
     * through to super, as any unknown item does, and super's return value becomes the result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_share) {
            Intent shareIntent = MediaUtils.createShareAppIntent();
            startActivity(shareIntent);
        } else if (item.getItemId() == R.id.action_feedback) {
            MediaUtils.sendSupportEmail(this);
        } else if (item.getItemId() == R.id.action_equalizer) {
            Intent intent = new Intent(this, EqualizerActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.action_sleep_timer) {
            showSleepTimerDialog();
        } else if (item.getItemId() == R.id.action_search) {
            Intent searchIntent = new Intent(this, SearchActivity.class);
            startActivity(searchIntent);
        } else {
            if (item.getItemId() == R.id.action_sorting) {
                // The checked entry comes from the stored sort index. Songs use this activity's
                // private preferences under TRACK_SORT_ID, and albums use the default preferences
                // under SORT_ALBUM_ID. The index is a position in the inflated menu, so it must be
                // below that menu's item count. On the artists and recent pages, the popup is
                // shown with no items inflated.
                ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.PopupMenu);
                View anchor = findViewById(R.id.action_sorting);
                PopupMenu popupMenu = new PopupMenu(ctw, anchor);
                if (currentFragment instanceof SongListFragment) {
                    popupMenu.getMenuInflater().inflate(R.menu.sort_song, popupMenu.getMenu());
                    int trackSort = getPreferences(Context.MODE_PRIVATE).getInt("TRACK_SORT_ID", 0);
                    popupMenu.getMenu().getItem(trackSort).setChecked(true);
                } else if (currentFragment instanceof AlbumListFragment) {
                    popupMenu.getMenuInflater().inflate(R.menu.sort_album, popupMenu.getMenu());
                    int albumSort = PreferenceManager.getDefaultSharedPreferences(this).
                            getInt("SORT_ALBUM_ID", 0);
                    popupMenu.getMenu().getItem(albumSort).setChecked(true);
                }
                // A choice passes the item's order attribute as the sort key. After sorting songs,
                // clearQueueTags is called on the bound service. onSongClick compares the queue
                // tag, so a later tap is checked against those cleared tags.
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (currentFragment instanceof AlbumListFragment) {
                            ((AlbumListFragment) currentFragment).sortAlbums(item.getOrder());
                        } else {
                            ((SongListFragment) currentFragment).sortSongs(item.getOrder());
                            if (audioService != null) {
                                audioService.clearQueueTags();
                            }
                        }
                        item.setChecked(true);
                        return true;
                    }
                });
                popupMenu.show();
            } else if (item.getItemId() == R.id.action_view_mode) {
                ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.PopupMenu);
                View anchor = findViewById(R.id.action_sorting);
                PopupMenu popupMenu = new PopupMenu(ctw, anchor);
                popupMenu.getMenuInflater().inflate(R.menu.menu_view_mode, popupMenu.getMenu());
                int viewMode = PreferenceManager.getDefaultSharedPreferences(this).
                        getInt("ALBUM_VIEW_MODE", 1);
                popupMenu.getMenu().getItem(viewMode).setChecked(true);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (currentFragment instanceof AlbumListFragment) {
                            ((AlbumListFragment) currentFragment).setViewMode(item.getOrder());
                        }
                        item.setChecked(true);
                        return true;
                    }
                });
                popupMenu.show();
            }
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not already running. The binder arrives later
     * in serviceConnection, and audioService stays null until then.
     */
    private void bindAudioService() {
        Intent serviceIntent = new Intent(this, AudioPlayService.class);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * FragmentPagerAdapter keeps created fragments in the fragment manager, so getItem runs only
     * the first time a page is needed. Later visits reuse that instance.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 to 3 return null. getCount() returns 4, so the pager only asks for 0 to
            // 3. This order is also assumed by the fab check and by onPrepareOptionsMenu.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new SongListFragment();
                    break;
                case 1:
                    fragment = new AlbumListFragment();
                    break;
                case 2:
                    fragment = new ArtistListFragment();
                    break;
                case 3:
                    fragment = new RecentSongsFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 4;
        }

        /**
         * Positions outside 0 to 3 get a single space as their title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String title = " ";
            switch (position) {
                case 0:

                    title = TabActivity.this.getString(R.string.tab_all_songs);
                    break;
                case 1:
                    title = TabActivity.this.getString(R.string.tab_albums);
                    break;
                case 2:
                    title = TabActivity.this.getString(R.string.tab_artists);
                    break;
                case 3:
                    title = TabActivity.this.getString(R.string.tab_recently_added);
                    break;
            }
            return title;
        }

        /**
         * The pager calls this each time a page becomes primary, passing that page's fragment.
         * This keeps currentFragment in step with the visible tab, and it is the only place in
         * this class that writes it.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (currentFragment != object) {
                currentFragment = (Fragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }
    }

    /**
     * Builds the sleep timer dialog from the saved SLEEP_TIME value, default 0, and from the
     * service's timer state. As the seek bar moves, its value is written into both the counter and
     * the title. The set button either starts a timer for the seek bar value or cancels a running
     * one, flips its label, and saves the value.
     */
    private void showSleepTimerDialog() {
        // The dialog reads and sets the service's timer, so it opens only once the service is bound.
        if (audioService == null) {
            return;
        }
        final AppCompatDialog dialog = new AppCompatDialog(this, R.style.SleepTimerDialogTheme);
        dialog.setContentView(R.layout.sleep_time_dialog);
        final SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.time_seekBar);
        final TextView timeLeftText = (TextView) dialog.findViewById(R.id.time_left);
        final TextView timeTitleText = (TextView) dialog.findViewById(R.id.time_title);
        final Button setButton = (Button) dialog.findViewById(R.id.time_button_status);
        final Button cancelButton = (Button) dialog.findViewById(R.id.time_button_cancel);
        int sleepTime = PreferenceManager.getDefaultSharedPreferences(this).getInt("SLEEP_TIME", 0);
        timeLeftText.setText("" + sleepTime);
        timeTitleText.setText(getString(R.string.dialog_sleep_after) + sleepTime + getString(R.string.dialog_sleep_minute));
        seekBar.setProgress(sleepTime);
        // The dialog opens in the active state only when a timer exists and its running flag is set.
        // In every other case it opens ready to enable.
        if (audioService.getSleepTimer() != null) {
            if (audioService.isSleepTimerRunning()) {
                dialog.setTitle(getResources().getString(R.string.sleep_timer_enable));
                seekBar.setEnabled(false);
                timeTitleText.setEnabled(false);
                setButton.setText(getResources().getString(R.string.disable));
            } else {
                dialog.setTitle(getResources().getString(R.string.sleep_timer_disable));
                timeTitleText.setEnabled(true);
                seekBar.setEnabled(true);
                setButton.setText(getResources().getString(R.string.enable));
            }
        } else {
            dialog.setTitle(getResources().getString(R.string.sleep_timer_disable));
            timeTitleText.setEnabled(true);
            seekBar.setEnabled(true);
            setButton.setText(getResources().getString(R.string.enable));
        }
        cancelButton.setTextColor(Color.BLACK);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's mode is read from its own label. A label equal to the enable
                // string, ignoring case, starts the timer. Any other label takes the disable path.
                if (setButton.getText().toString().
                        toLowerCase().equals(getResources().getString(R.string.enable).toLowerCase())) {
                    audioService.startSleepTimer(seekBar.getProgress());
                    seekBar.setEnabled(false);
                    timeTitleText.setEnabled(false);
                    dialog.setTitle(getResources().getString(R.string.sleep_timer_enable));
                    setButton.setText(getResources().getString(R.string.disable));
                } else {
                    // The timer is cancelled and cleared only when its running flag is set. The
                    // controls return to the enable state either way.
                    if (audioService.isSleepTimerRunning()) {
                        audioService.getSleepTimer().cancel();
                        audioService.setSleepTimer(null);
                        audioService.setSleepTimerRunning(false);
                    }
                    timeTitleText.setEnabled(true);
                    seekBar.setEnabled(true);
                    dialog.setTitle(getResources().getString(R.string.sleep_timer_disable));
                    setButton.setText(getResources().getString(R.string.enable));
                }
                // Saved after either branch, so the next dialog opens at the value last shown.
                int sleepTime = seekBar.getProgress();
                PreferenceManager.getDefaultSharedPreferences(TabActivity.this).edit().putInt("SLEEP_TIME", sleepTime).apply();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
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
     * Drives the contextual bar for multi-select on every tab. Each action reads the selection
     * from currentFragment by its type. Finishing the mode clears that fragment's selection and
     * sets actionMode back to null.
     */
    private class SelectionActionModeCallback implements android.support.v7.view.ActionMode.Callback {
        private final String TAG = SelectionActionModeCallback.class.getSimpleName();

        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.selected_menu, menu);
            return true;
        }

        /**
         * The edit tag item shows only when exactly one row is selected. The artist fragment is
         * not among the checked types, so on the artists page the count stays 0 and edit tag stays
         * hidden.
         */
        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            int count = 0;
            if (currentFragment instanceof AlbumListFragment) {
                count = ((AlbumListFragment) currentFragment).getSelectionCount();
            } else if (currentFragment instanceof SongListFragment) {
                count = ((SongListFragment) currentFragment).getSelectionCount();
            } else if (currentFragment instanceof RecentSongsFragment) {
                count = ((RecentSongsFragment) currentFragment).getSelectionCount();
            }
            if (count == 1) {
                menu.findItem(R.id.menu_edit_tag).setVisible(true);
            } else {
                menu.findItem(R.id.menu_edit_tag).setVisible(false);
            }
            return false;
        }

        @Override
        public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // Lists every playlist name, using its array index as the item id. Id 0 opens the
                // create playlist dialog with the selected songs instead of adding them. Any other
                // id looks that name up and adds the selection to it, so picking the third name,
                // id 2, adds to the playlist named playlistNames[2]. The popup is anchored to the
                // search item.
                case R.id.menu_mode_add_to_playlist: {
                    ContextThemeWrapper ctw = new ContextThemeWrapper(TabActivity.this, R.style.PopupMenu);
                    View anchor = findViewById(R.id.action_search);
                    PopupMenu popupMenu = new PopupMenu(ctw, anchor);
                    final String[] playlistNames = MediaUtils.getPlaylistNames(TabActivity.this);
                    for (int i = 0; i < playlistNames.length; i++) {
                        popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE, playlistNames[i]);
                    }
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (currentFragment instanceof SongListFragment) {
                                if (item.getItemId() == 0) {
                                    MediaUtils.showCreatePlaylistDialog(TabActivity.this,
                                            ((SongListFragment) currentFragment).getSelectedSongs());
                                } else {
                                    long playlistId = MediaUtils.getPlaylistIdByName(TabActivity.this,
                                            playlistNames[item.getItemId()]);
                                    MediaUtils.addSongsToPlaylist(TabActivity.this, playlistId,
                                            ((SongListFragment) currentFragment).getSelectedSongs(),
                                            getString(R.string.song_added_to_playlist) + playlistNames[item.getItemId()]);
                                }
                            } else if (currentFragment instanceof AlbumListFragment) {
                                if (item.getItemId() == 0) {
                                    MediaUtils.showCreatePlaylistDialog(TabActivity.this,
                                            ((AlbumListFragment) currentFragment).getSelectedSongs());
                                } else {
                                    long playlistId = MediaUtils.getPlaylistIdByName(TabActivity.this,
                                            playlistNames[item.getItemId()]);
                                    MediaUtils.addSongsToPlaylist(TabActivity.this, playlistId,
                                            ((AlbumListFragment) currentFragment).getSelectedSongs(),
                                            getString(R.string.song_added_to_playlist) + playlistNames[item.getItemId()]);
                                }
                            } else if (currentFragment instanceof ArtistListFragment) {
                                if (item.getItemId() == 0) {
                                    MediaUtils.showCreatePlaylistDialog(TabActivity.this,
                                            ((ArtistListFragment) currentFragment).getSelectedSongs());
                                } else {
                                    long playlistId = MediaUtils.getPlaylistIdByName(TabActivity.this,
                                            playlistNames[item.getItemId()]);
                                    MediaUtils.addSongsToPlaylist(TabActivity.this, playlistId,
                                            ((ArtistListFragment) currentFragment).getSelectedSongs(),
                                            getString(R.string.song_added_to_playlist) + playlistNames[item.getItemId()]);
                                }
                            } else if (currentFragment instanceof RecentSongsFragment) {
                                if (item.getItemId() == 0) {
                                    MediaUtils.showCreatePlaylistDialog(TabActivity.this,
                                            ((RecentSongsFragment) currentFragment).getSelectedSongs());
                                } else {
                                    long playlistId = MediaUtils.getPlaylistIdByName(TabActivity.this,
                                            playlistNames[item.getItemId()]);
                                    MediaUtils.addSongsToPlaylist(TabActivity.this, playlistId,
                                            ((RecentSongsFragment) currentFragment).getSelectedSongs(),
                                            getString(R.string.song_added_to_playlist) + playlistNames[item.getItemId()]);
                                }
                            }
                            return true;
                        }
                    });
                    popupMenu.show();
                    return true;
                }
                // Appends the current fragment's selected songs to the service queue. While
                // unbound nothing is added. The mode stays open afterwards because finish is not
                // called.
                case R.id.menu_mode_add_to_queue:
                    if (audioService != null) {
                        if (currentFragment instanceof SongListFragment) {
                            audioService.addAllToQueue(((SongListFragment) currentFragment).getSelectedSongs());
                        } else if (currentFragment instanceof AlbumListFragment) {
                            audioService.addAllToQueue(((AlbumListFragment) currentFragment).getSelectedSongs());
                        } else if (currentFragment instanceof ArtistListFragment) {
                            audioService.addAllToQueue(((ArtistListFragment) currentFragment).getSelectedSongs());
                        } else if (currentFragment instanceof RecentSongsFragment) {
                            audioService.addAllToQueue(((RecentSongsFragment) currentFragment).getSelectedSongs());
                        }
                    }
                    return true;
                // Deletion first asks for confirmation. On API 21 and up with no persisted URI
                // permission, it shows a hint dialog with four example images. Its button opens
                // the document tree picker under request 92, and onActivityResult then persists
                // the chosen tree and deletes. In every other case the songs are deleted at once.
                case R.id.menu_mode_delete:

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(TabActivity.this);
                    builder.setTitle(getString(R.string.dialog_title_delete));
                    builder.setMessage(getString(R.string.dialog_msg_delete));
                    builder.setCancelable(true);
                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getContentResolver().getPersistedUriPermissions().isEmpty()) {
                                android.support.v7.app.AlertDialog.Builder hintBuilder = new android.support.v7.app.AlertDialog.Builder(TabActivity.this);
                                View v = LayoutInflater.from(TabActivity.this).inflate(R.layout.sd_dialog, null);
                                RecyclerView gridView = (RecyclerView) v.findViewById(R.id.dialog_recyclerView);
                                gridView.setLayoutManager(new GridLayoutManager(TabActivity.this, 2));
                                gridView.addItemDecoration(new GridSpacingDecoration(2, 10, true));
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
                                Dialog hintDialog = hintBuilder.create();
                                // The image adapter is attached after the dialog is created and
                                // before it is shown.
                                gridView.setAdapter(new SdImageAdapter(new int[]{
                                        R.drawable.sdcard1,
                                        R.drawable.sdcard2,
                                        R.drawable.sdcard3,
                                        R.drawable.sdcard4
                                }));
                                hintDialog.show();

                            } else {
                                deleteSelectedSongs();
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                    return true;
                // Applies only on the two song pages, using the first selected song. Other pages
                // do nothing, and so does a false result from checkWriteSettingsPermission.
                case R.id.action_set_as_ringtone:
                    boolean canSetAsRingtone = MediaUtils.checkWriteSettingsPermission(TabActivity.this);
                    if (canSetAsRingtone) {
                        if (currentFragment instanceof SongListFragment) {
                            MediaUtils.setAsRingtone(TabActivity.this,
                                    ((SongListFragment) currentFragment).getSelectedSongs().get(0));
                        } else if (currentFragment instanceof RecentSongsFragment) {
                            MediaUtils.setAsRingtone(TabActivity.this,
                                    ((RecentSongsFragment) currentFragment).getSelectedSongs().get(0));
                        }
                    }
                    return true;
                // Works like add to queue, but hands the selection to addAllToPlayNext. It also
                // does nothing while unbound.
                case R.id.menu_mode_play_next:
                    if (audioService != null) {
                        if (currentFragment instanceof SongListFragment) {
                            audioService.addAllToPlayNext(((SongListFragment) currentFragment).getSelectedSongs());
                        } else if (currentFragment instanceof AlbumListFragment) {
                            audioService.addAllToPlayNext(((AlbumListFragment) currentFragment).getSelectedSongs());
                        } else if (currentFragment instanceof ArtistListFragment) {
                            audioService.addAllToPlayNext(((ArtistListFragment) currentFragment).getSelectedSongs());
                        } else if (currentFragment instanceof RecentSongsFragment) {
                            audioService.addAllToPlayNext(((RecentSongsFragment) currentFragment).getSelectedSongs());
                        }
                    }
                    return true;
                // Shares the selected songs from whichever of the four fragments is current.
                case R.id.menu_mode_share_song:

                    if (currentFragment instanceof SongListFragment) {
                        MediaUtils.shareSongs(TabActivity.this, ((SongListFragment) currentFragment).getSelectedSongs());
                    } else if (currentFragment instanceof AlbumListFragment) {
                        MediaUtils.shareSongs(TabActivity.this, ((AlbumListFragment) currentFragment).getSelectedSongs());
                    } else if (currentFragment instanceof ArtistListFragment) {
                        MediaUtils.shareSongs(TabActivity.this, ((ArtistListFragment) currentFragment).getSelectedSongs());
                    } else if (currentFragment instanceof RecentSongsFragment) {
                        MediaUtils.shareSongs(TabActivity.this, ((RecentSongsFragment) currentFragment).getSelectedSongs());
                    }
                    return true;
                // Albums open TagAlbumEditActivity under request 95. Song pages open
                // TagEditActivity under 96, passing the first selected song. onActivityResult
                // reads that same selection, so it must still be set when the result returns.
                case R.id.menu_edit_tag:
                    if (currentFragment instanceof AlbumListFragment) {
                        Album album = ((AlbumListFragment) currentFragment).getSelectedAlbum();
                        if (album != null) {
                            Intent intent = new Intent(TabActivity.this, TagAlbumEditActivity.class);
                            intent.putExtra("album_name", album.getName());
                            intent.putExtra("album_id", album.getId());
                            startActivityForResult(intent, 95);
                        }
                    } else if (currentFragment instanceof SongListFragment) {
                        if (!((SongListFragment) currentFragment).getSelectedSongs().isEmpty()) {
                            Intent intent = new Intent(TabActivity.this, TagEditActivity.class);
                            intent.putExtra("SONG", ((SongListFragment) currentFragment).getSelectedSongs().get(0));
                            startActivityForResult(intent, 96);
                        }

                    } else if (currentFragment instanceof RecentSongsFragment) {
                        if (!((RecentSongsFragment) currentFragment).getSelectedSongs().isEmpty()) {
                            Intent intent = new Intent(TabActivity.this, TagEditActivity.class);
                            intent.putExtra("SONG", ((RecentSongsFragment) currentFragment).getSelectedSongs().get(0));
                            startActivityForResult(intent, 96);
                        }
                    }

                    return true;
            }
            // Items not handled above return false.
            return false;
        }

        /**
         * Runs on every finish, whether from the count reaching 0, a page change, deletion or the
         * bar's close button. It clears the selection in whichever fragment is current at that
         * moment.
         */
        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
            if (currentFragment instanceof SongListFragment) {
                ((SongListFragment) currentFragment).clearSelection();
            } else if (currentFragment instanceof AlbumListFragment) {
                ((AlbumListFragment) currentFragment).clearSelection();
            } else if (currentFragment instanceof ArtistListFragment) {
                ((ArtistListFragment) currentFragment).clearSelection();
            } else if (currentFragment instanceof RecentSongsFragment) {
                ((RecentSongsFragment) currentFragment).clearSelection();
            }
            actionMode = null;
        }
    }

    /**
     * Deletes the current selection's files through MediaUtils.deleteSongFiles, which returns the
     * songs it removed, and compares counts to pick the toast. Song pages always drop the deleted
     * songs from their adapter. Album and artist pages remove their selected rows only when every
     * song was deleted. With 5 selected and 4 deleted, the not-deleted toast shows; the songs page
     * still drops 4 rows, but the albums page drops none.
     */
    private void deleteSelectedSongs() {
        ArrayList<Song> deletedSongs = new ArrayList<>();
        if (currentFragment instanceof SongListFragment) {
            ArrayList<Song> selectedSongs = ((SongListFragment) currentFragment).getSelectedSongs();
            deletedSongs = MediaUtils.deleteSongFiles(TabActivity.this, selectedSongs);
            if (deletedSongs.size() != selectedSongs.size()) {
                Toast.makeText(TabActivity.this, getString(R.string.toast_song_not_delete), Toast.LENGTH_SHORT).show();
                ((SongListFragment) currentFragment).getSongAdapter().getSongs().removeAll(deletedSongs);
                ((SongListFragment) currentFragment).getSongAdapter().notifyDataSetChanged();
            } else {
                Toast.makeText(TabActivity.this, deletedSongs.size()
                        + getString(R.string.toast_song_delete), Toast.LENGTH_SHORT).show();
                ((SongListFragment) currentFragment).getSongAdapter().getSongs().removeAll(deletedSongs);
                ((SongListFragment) currentFragment).getSongAdapter().notifyDataSetChanged();
            }
        } else if (currentFragment instanceof AlbumListFragment) {
            ArrayList<Song> selectedSongs = ((AlbumListFragment) currentFragment).getSelectedSongs();
            deletedSongs = MediaUtils.deleteSongFiles(TabActivity.this, selectedSongs);
            if (deletedSongs.size() != selectedSongs.size()) {
                Toast.makeText(TabActivity.this, getString(R.string.toast_song_not_delete), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(TabActivity.this, deletedSongs.size()
                        + getString(R.string.toast_song_delete), Toast.LENGTH_SHORT).show();
                ((AlbumListFragment) currentFragment).getAlbumAdapter().getAlbums().
                        removeAll(((AlbumListFragment) currentFragment).getSelectedAlbums());
                ((AlbumListFragment) currentFragment).getAlbumAdapter().notifyDataSetChanged();
            }

        } else if (currentFragment instanceof ArtistListFragment) {
            ArrayList<Song> selectedSongs = ((ArtistListFragment) currentFragment).getSelectedSongs();
            deletedSongs = MediaUtils.deleteSongFiles(TabActivity.this, selectedSongs);
            if (deletedSongs.size() != selectedSongs.size()) {
                Toast.makeText(TabActivity.this, getString(R.string.toast_song_not_delete), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(TabActivity.this, deletedSongs.size()
                        + getString(R.string.toast_song_delete), Toast.LENGTH_SHORT).show();
                ((ArtistListFragment) currentFragment).getArtistAdapter().getArtists().
                        removeAll(((ArtistListFragment) currentFragment).getSelectedArtists());
                ((ArtistListFragment) currentFragment).getArtistAdapter().notifyDataSetChanged();
            }

        } else if (currentFragment instanceof RecentSongsFragment) {
            ArrayList<Song> selectedSongs = ((RecentSongsFragment) currentFragment).getSelectedSongs();
            deletedSongs = MediaUtils.deleteSongFiles(TabActivity.this, selectedSongs);
            if (deletedSongs.size() != selectedSongs.size()) {
                Toast.makeText(TabActivity.this, getString(R.string.toast_song_not_delete), Toast.LENGTH_SHORT).show();
                ((RecentSongsFragment) currentFragment).getSongAdapter().getSongs().removeAll(deletedSongs);
                ((RecentSongsFragment) currentFragment).getSongAdapter().notifyDataSetChanged();
            } else {
                Toast.makeText(TabActivity.this, deletedSongs.size()
                        + getString(R.string.toast_song_delete), Toast.LENGTH_SHORT).show();
                ((RecentSongsFragment) currentFragment).getSongAdapter().getSongs().removeAll(deletedSongs);
                ((RecentSongsFragment) currentFragment).getSongAdapter().notifyDataSetChanged();
            }
        }
        // Finishing here also clears the fragment's selection through onDestroyActionMode.
        if (actionMode != null) {
            actionMode.finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Handles request 95 from the album tag editor, 96 from the song tag editor and 92 from the
     * document tree picker. Any other code goes straight to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 95) {
            if (data != null) {
                if (currentFragment instanceof AlbumListFragment) {
                    // The new album name arrives under _album_name. If an album with that name
                    // already exists, it replaces the selected row. Otherwise the selected album
                    // is renamed in place and put back. The result code is not checked, only that
                    // data is present.
                    String newAlbumName = data.getExtras().getString("_album_name");
                    Album existingAlbum = MediaUtils.getAlbumByName(this, newAlbumName);
                    if (existingAlbum != null) {
                        ((AlbumListFragment) currentFragment).replaceSelectedAlbum(existingAlbum);
                    } else {
                        Album selectedAlbum = ((AlbumListFragment) currentFragment).getSelectedAlbum();
                        if (selectedAlbum != null) {
                            selectedAlbum.setName(newAlbumName);
                            ((AlbumListFragment) currentFragment).replaceSelectedAlbum(selectedAlbum);
                        }
                    }
                }
            }
        } else if (requestCode == 96) {
            // Runs for any result code. The first selected song is reloaded by path, and if found,
            // that fresh copy replaces the row. Failing that, with data present, the TITLE, ALBUM
            // and ARTIST extras are copied onto the selected song, which is then put back.
            if (currentFragment instanceof SongListFragment) {
                Song song = MediaUtils
                        .getSongByPath(this, ((SongListFragment) currentFragment)
                                .getSelectedSongs().get(0).getPath());
                if (song != null) {
                    ((SongListFragment) currentFragment).replaceSelectedSong(song);
                } else if (data != null) {
                    Song selectedSong = ((SongListFragment) currentFragment).getSelectedSongs().get(0);
                    selectedSong.setTitle(data.getExtras().getString("TITLE"));
                    selectedSong.setAlbum(data.getExtras().getString("ALBUM"));
                    selectedSong.setArtist(data.getExtras().getString("ARTIST"));
                    ((SongListFragment) currentFragment).replaceSelectedSong(selectedSong);
                }
            } else if (currentFragment instanceof RecentSongsFragment) {
                Song song = MediaUtils
                        .getSongByPath(this, ((RecentSongsFragment) currentFragment)
                                .getSelectedSongs().get(0).getPath());
                if (song != null) {
                    ((RecentSongsFragment) currentFragment).replaceSelectedSong(song);
                } else if (data != null) {
                    Song selectedSong = ((RecentSongsFragment) currentFragment).getSelectedSongs().get(0);
                    selectedSong.setTitle(data.getExtras().getString("TITLE"));
                    selectedSong.setAlbum(data.getExtras().getString("ALBUM"));
                    selectedSong.setArtist(data.getExtras().getString("ARTIST"));
                    ((RecentSongsFragment) currentFragment).replaceSelectedSong(selectedSong);
                }
            }
        } else if (requestCode == 92) {
            // On OK, read and write access to the chosen tree is granted and persisted. Once
            // persisted, the permission list is no longer empty, so later deletes skip the hint
            // dialog. Deletion then runs for the waiting selection. Any other result returns
            // before super.
            if (resultCode == Activity.RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Uri uri = data.getData();
                    int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    android.support.v4.provider.DocumentFile.fromTreeUri(this, uri);
                    grantUriPermission(getPackageName(), uri, takeFlags);
                    getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    deleteSelectedSongs();
                }
            } else {
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
