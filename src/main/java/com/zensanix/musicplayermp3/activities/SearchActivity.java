/*
 * Lets the user search all songs on the device by title, artist or album while typing, and play or
 * queue results through AudioPlayService. The full list is loaded once in onCreate; each query
 * change filters that list in memory, hands the result to the adapter and scrolls to the top. The
 * service is bound in onResume and unbound in onPause, so taps and the play-next and add-to-queue
 * menu entries do nothing while it is not connected.
 */
package com.zensanix.musicplayermp3.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.zensanix.musicplayermp3.AudioPlayService;
import com.zensanix.musicplayermp3.FavoriteSongAdapter;
import com.zensanix.musicplayermp3.MediaUtils;
import com.zensanix.musicplayermp3.R;
import com.zensanix.musicplayermp3.SearchSongAdapter;
import com.zensanix.musicplayermp3.ThemeUtils;
import com.zensanix.musicplayermp3.model.Song;

import java.util.ArrayList;

public class SearchActivity extends AppCompatActivity
        implements SearchView.OnQueryTextListener, FavoriteSongAdapter.FavoriteSongListener {

    /**
     * Set in onServiceConnected and cleared in onPause; onServiceDisconnected leaves it alone.
     */
    private AudioPlayService service;
    /**
     * The unfiltered list; every query filters from it, so removing characters brings earlier
     * results back.
     */
    private ArrayList<Song> allSongs;
    private SearchSongAdapter searchAdapter;
    private RecyclerView resultsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_screen);

        // Set activity theme to match user's theme choice
        MainActivity.themeIndex = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_index", 0);
        ThemeUtils.applyWindowTheme(this, MainActivity.themeIndex);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_search);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        resultsView = (RecyclerView) findViewById(R.id.recycler_view);
        resultsView.setLayoutManager(new LinearLayoutManager(this));

        // Load all songs to filter as you type
        allSongs = MediaUtils.getSongs(this, "title_key");
        // The adapter starts with every song, which matches what an empty query shows.
        searchAdapter = new SearchSongAdapter(this, allSongs);
        resultsView.setAdapter(searchAdapter);
    }

    @Override
    protected void onResume() {
        // onPause always clears service, so in practice every resume binds again.
        if (service == null) {
            bindPlayService();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Unbind AudioPlayService
        // Unbound even before onServiceConnected has run, so a pending binding is released too.
        unbindService(serviceConnection);
        service = null;
        super.onPause();
    }

    private void bindPlayService() {
        Intent playIntent = new Intent(this, AudioPlayService.class);
        bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search_menu);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Opens the search field already expanded instead of as an icon.
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.search_hint));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to SearchView's default handling; filtering already
        // happened in onQueryTextChange.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Called when search query changes and updates list of songs to filter
        ArrayList<Song> newList = filterSongs(allSongs, query);
        searchAdapter.updateSongs(newList);
        // Scroll up after new list loads
        resultsView.scrollToPosition(0);
        return true;
    }

    /**
     * Lower-cases the query and each field, then keeps a song if any field contains it; an empty
     * query matches every song since any string contains "". For example "love" keeps a song
     * titled "Lovely Day".
     */
    private ArrayList<Song> filterSongs(ArrayList<Song> songs, String query) {
        query = query.toLowerCase();
        final ArrayList<Song> filteredSongs = new ArrayList<>();
        for (Song song : songs) {
            final String titleText = song.getTitle();
            String title = "";
            // A null field stays "", so it can never match a non-empty query.
            if (titleText != null) title = titleText.toLowerCase();
            String artist = "";
            try {
                // A null artist throws here and the catch leaves artist as "".
                artist = song.getArtist().toLowerCase();
            } catch (NullPointerException ex) {
            }
            String album = "";
            try {
                album = song.getAlbum().toLowerCase();
            } catch (NullPointerException ex) {

            }

            if (title.contains(query) || artist.contains(query) || album.contains(query)) {
                filteredSongs.add(song);
            }
        }
        return filteredSongs;
    }

    @Override
    public void onSongClick(ArrayList<Song> songs, int position) {
        // Set queue and begin playback
        if (service != null) {
            // The filtered list becomes the queue, so next and previous stay within the search
            // results. The queue tags are cleared before the player is reset and the song
            // started.
            service.setSongQueue(songs);
            // The song-list tag, album id and artist song id are all zeroed for a queue built from
            // search.
            service.setSongListQueueTag(0);
            service.setQueueAlbumId(0L);
            service.setQueueArtistSongId(0L);
            service.getMediaPlayer().reset();
            service.playSongAt(position);

            // Shuffle queue if shuffle was on
            if (service.isShuffled())
                service.shuffleQueueAroundSong(songs.get(position).getTitle());
        }
    }

    @Override
    public void onSongLongClick(final Song song, int position) {
        // Show the song's context menu
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(song.getTitle());
        // The case numbers follow the order of entries in R.array.context_menu: play next, add to
        // queue, add to playlist, share.
        builder.setItems(R.array.context_menu, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Play next
                        if (service != null) {
                            service.addToPlayNext(song);
                        }
                        break;
                    case 1:
                        // Add to queue
                        if (service != null) {
                            service.addToQueue(song);
                        }
                        break;
                    case 2:
                        // Add to playlist
                        MediaUtils.showAddToPlaylistDialog(SearchActivity.this, song);
                        break;
                    case 3:
                        // Share song
                        Intent shareIntent = MediaUtils.createShareSongIntent(song);
                        SearchActivity.this.startActivity(Intent
                                .createChooser(shareIntent, getString(R.string.share_sound_file)));
                        break;
                    default:
                        break;
                }
            }
        });
        builder.show();
    }

    @Override
    public void onFavoriteClick(Song song, int position) {

    }

    /**
     * Only stores the service; nothing on screen depends on the connection, so no redraw is needed
     * when it arrives.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            AudioPlayService.LocalBinder localBinder = (AudioPlayService.LocalBinder) iBinder;
            service = localBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
}
