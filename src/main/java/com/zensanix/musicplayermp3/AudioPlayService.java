/*
 * Plays a queue of songs through one MediaPlayer and mirrors each change to a foreground
 * notification, a home-screen widget, a media session and local broadcasts to the activity.
 * Commands arrive four ways: direct calls through the binder, start intents, a registered
 * broadcast receiver and the media session callback. All four funnel into the same toggle,
 * playNext, playPrevious and playSongAt logic. The queue, the current index, the saved unshuffled
 * order and the repeat mode are shared by every path. onCreate restores the saved queue and
 * position and prepares that song without starting it, and onDestroy saves them again. play and
 * pause only update the outward displays, so callers start or pause the MediaPlayer first.
 */
package com.zensanix.musicplayermp3;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zensanix.musicplayermp3.activities.MainActivity;
import com.zensanix.musicplayermp3.model.Song;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Implements the focus listener so the service can pass itself to requestAudioFocus and
 * abandonAudioFocus. Bound clients get this same instance through LocalBinder and call its public
 * methods directly.
 */
public class AudioPlayService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * These are instance constants, not static. onSongCompleted treats any repeatState other than
     * these two values as repeat the current song.
     */
    public final int REPEAT_NONE = 0;
    public final int REPEAT_ALL = 1;

    /**
     * Every bind returns this one binder, so all clients share the same service object.
     */
    private final IBinder binder = new LocalBinder();
    private MediaPlayer mediaPlayer;
    /**
     * True once startService has been called on this service. play and playSongAt start the
     * service only while it is false, and the stop-service broadcast and the sleep timer's finish
     * set it back to false.
     */
    private boolean serviceStarted = false;
    /**
     * Written only by the sleep timer's callbacks and by the public setter.
     */
    private boolean sleepTimerRunning = false;
    private CountDownTimer sleepTimer;

    private int repeatState = REPEAT_NONE;
    /**
     * Wall-clock milliseconds of the last headset-hook press. It starts at 0, so the first press
     * is never read as a double press.
     */
    private long lastMediaButtonTime;
    /**
     * Set on a double press so that the onPause the session delivers next is ignored once.
     */
    private boolean skipPending = false;

    /**
     * Saved playback offset in milliseconds. loadState fills it and prepareSongAt seeks to it. It
     * stays 0 when no saved queue was found.
     */
    private int seekPosition;
    private AudioManager audioManager;
    /**
     * Replaced each time a notification is built. Glide draws album art into the notification
     * through them once the image loads.
     */
    private com.bumptech.glide.request.target.NotificationTarget notificationTarget, expandedNotificationTarget;
    private boolean shuffled = false;
    /**
     * The queue order from before shuffling. While shuffled is true, every add method also appends
     * to it, so unshuffleQueue can bring those songs back.
     */
    private ArrayList<Song> unShuffledQueue;
    private String currentTitle;

    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    private Equalizer equalizer;

    /**
     * The list that playback walks through. setSongQueue copies its argument, but getSongQueue
     * hands out this live list.
     */
    private ArrayList<Song> songQueue;
    /**
     * Index into songQueue of the current song. Most methods index with it unchecked, and several
     * catch IndexOutOfBoundsException for an empty queue or a stale index.
     */
    private int songPosition;
    private MediaSessionCompat mediaSession;

    /**
     * Together with the next two fields, 0 means cleared. Shuffling and every add method reset all
     * three because the queue no longer matches whatever they tagged.
     */
    private int songListQueueTag = 0;
    private long queueAlbumId = 0;
    private long queueArtistSongId = 0;

    /**
     * True only after a transient focus loss paused playback. A later focus gain resumes only when
     * it is set, and unplugging a headset clears it so the gain does not resume.
     */
    private boolean pausedByFocusLoss;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    /**
     * Like the other setters in this class, it only stores the value and returns this so calls can
     * be chained. It never starts or stops anything.
     */
    public AudioPlayService setServiceStarted(boolean serviceStarted) {
        this.serviceStarted = serviceStarted;
        return this;
    }

    public CountDownTimer getSleepTimer() {
        return sleepTimer;
    }

    /**
     * Replaces the reference only. A timer already counting keeps running and will still fire its
     * finish.
     */
    public AudioPlayService setSleepTimer(CountDownTimer sleepTimer) {
        this.sleepTimer = sleepTimer;
        return this;
    }

    public AudioPlayService setSleepTimerRunning(boolean sleepTimerRunning) {
        this.sleepTimerRunning = sleepTimerRunning;
        return this;
    }

    public BassBoost getBassBoost() {
        return bassBoost;
    }

    /**
     * Only the reference is replaced. onDestroy releases whichever effect is held at that moment,
     * and the same holds for the virtualizer and equalizer setters.
     */
    public AudioPlayService setBassBoost(BassBoost bassBoost) {
        this.bassBoost = bassBoost;
        return this;
    }

    public Virtualizer getVirtualizer() {
        return virtualizer;
    }

    public AudioPlayService setVirtualizer(Virtualizer virtualizer) {
        this.virtualizer = virtualizer;
        return this;
    }

    public Equalizer getEqualizer() {
        return equalizer;
    }

    public AudioPlayService setEqualizer(Equalizer equalizer) {
        this.equalizer = equalizer;
        return this;
    }

    public int getRepeatState() {
        return repeatState;
    }

    /**
     * No range check. A value other than REPEAT_NONE or REPEAT_ALL makes onSongCompleted restart
     * the current song.
     */
    public AudioPlayService setRepeatState(int repeatState) {
        this.repeatState = repeatState;
        return this;
    }

    public int getSongListQueueTag() {
        return songListQueueTag;
    }

    /**
     * Only this field changes. The album and artist tags are left as they were.
     */
    public AudioPlayService setSongListQueueTag(int songListQueueTag) {
        this.songListQueueTag = songListQueueTag;
        return this;
    }

    public long getQueueAlbumId() {
        return queueAlbumId;
    }

    public AudioPlayService setQueueAlbumId(long queueAlbumId) {
        this.queueAlbumId = queueAlbumId;
        return this;
    }

    /**
     * Returns null after onDestroy has released the player.
     */
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Changes made to the returned list change what plays next, and they bypass unShuffledQueue.
     */
    public ArrayList<Song> getSongQueue() {
        return songQueue;
    }

    public int getSongPosition() {
        return songPosition;
    }

    /**
     * Copies the list so the caller's later edits do not reach the queue. songPosition, shuffled
     * and unShuffledQueue are left untouched, so callers usually set the position as well.
     */
    public AudioPlayService setSongQueue(ArrayList<Song> songQueue) {
        this.songQueue = new ArrayList<>(songQueue);
        return this;
    }

    /**
     * Only stores the index. Nothing is loaded or played until playSongAt or prepareSongAt runs.
     */
    public AudioPlayService setSongPosition(int songPosition) {
        this.songPosition = songPosition;
        return this;
    }

    public long getQueueArtistSongId() {
        return queueArtistSongId;
    }

    public AudioPlayService setQueueArtistSongId(long queueArtistSongId) {
        this.queueArtistSongId = queueArtistSongId;
        return this;
    }


    public boolean isShuffled() {
        return shuffled;
    }


    /**
     * Lets an in-process client reach the service object itself and call its public methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public AudioPlayService getService() {
            return AudioPlayService.this;
        }
    }

    /**
     * Saves the current order in unShuffledQueue, then shuffles songQueue in place. The current
     * song's new index is found by equals(). If songPosition is outside the old queue, the first
     * song whose title matches songTitle is used instead. If nothing matches, songPosition keeps
     * its old value. The queue tags are cleared because the queue order has changed.
     */
    public void shuffleQueueAroundSong(String songTitle) {
        // Taken before the shuffle, so the copy holds the order that unshuffleQueue restores.
        unShuffledQueue = new ArrayList<>(songQueue);
        // Shuffles the live list in place into a random order.
        Collections.shuffle(songQueue);
        shuffled = true;
        Log.d("AudioService", "shuffleQueue: ori songPos " + songPosition);
        try {
            // For example, queue [A, B, C] at position 1 (B) shuffled to [C, A, B] gives
            // indexOf(B) = 2. If a song appears twice, the first occurrence wins.
            Song currentSong = unShuffledQueue.get(songPosition);
            songPosition = songQueue.indexOf(currentSong);
        } catch (IndexOutOfBoundsException e) {
            // Reached only when the old index was out of range. The first song whose title equals
            // songTitle becomes current.
            for (int i = 0; i < songQueue.size(); i++) {
                if (songQueue.get(i).getTitle().equals(songTitle)) {
                    Log.d("AudioService", "shuffleQueue: selected song " + i);
                    songPosition = i;
                    break;
                }
            }
        }

        Log.d("AudioService", "shuffleQueue: songPos after work done " + songPosition);
        songListQueueTag = 0;
        queueAlbumId = 0;
        queueArtistSongId = 0;
    }

    /**
     * Shuffles the whole queue and starts again from its new first song, whichever song was
     * playing before.
     */
    public void shuffleAndPlay() {
        unShuffledQueue = new ArrayList<>(songQueue);
        Collections.shuffle(songQueue);
        shuffled = true;
        songListQueueTag = 0;
        queueAlbumId = 0;
        queueArtistSongId = 0;
        // reset puts the player back in its idle state, the only state in which playSongAt's
        // setDataSource is accepted.
        mediaPlayer.reset();
        playSongAt(0);
    }

    /**
     * Puts back the order saved at shuffle time and keeps the same song current. unShuffledQueue
     * must be non-null, so this only works after a shuffle or after loadState restored the saved
     * order.
     */
    public void unshuffleQueue() {
        Song currentSong = songQueue.get(songPosition);
        // The saved list becomes the live queue itself, not a copy of it.
        songQueue = unShuffledQueue;
        shuffled = false;

        // For example, shuffled [C, A, B] at position 2 (B), restored to [A, B, C], gives
        // newPosition 1.
        int newPosition = songQueue.indexOf(currentSong);

        // If no equal song is found, the first song with the same title is used. If neither
        // matches, songPosition keeps its old, shuffled index.
        if (newPosition == -1) {
            for (int i = 0; i < songQueue.size(); i++) {
                if (currentSong.getTitle().equals(songQueue.get(i).getTitle())) {
                    songPosition = i;
                    return;
                }
            }
        } else songPosition = newPosition;

    }

    public boolean isSleepTimerRunning() {
        return sleepTimerRunning;
    }

    /**
     * Called by the four add methods after they change the queue.
     */
    public void clearQueueTags() {
        queueAlbumId = 0;
        queueArtistSongId = 0;
        songListQueueTag = 0;
    }

    /**
     * Asks for permanent focus on the music stream on every call. Playback paths that check the
     * result do nothing more when it is not granted.
     */
    public boolean requestAudioFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus gain resumes only playback that a transient loss paused. Permanent loss pauses
        // without setting the resume flag. Ducking lowers the volume, and the next gain restores
        // it.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Resumes only when the player is idle because of a transient loss. Playback the
                // user paused stays paused.
                if (mediaPlayer != null && !this.mediaPlayer.isPlaying() && pausedByFocusLoss) {
                    mediaPlayer.start();
                    pausedByFocusLoss = false;
                    // The player is started first because play only updates the session,
                    // notification and widget.
                    play();
                    Intent updateIntent = new Intent("com.scn.activity_update_play_button_broadcast");
                    updateIntent.putExtra("isPlaying", true);
                    android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateIntent);
                    // Full volume is restored here too, in case a duck came before the transient
                    // loss.
                    mediaPlayer.setVolume(1.0f, 1.0f);
                } else if (mediaPlayer != null)
                    mediaPlayer.setVolume(1.0f, 1.0f);
                break;
            // Permanent loss leaves pausedByFocusLoss alone, so regaining focus later does not
            // resume playback.
            case AudioManager.AUDIOFOCUS_LOSS:
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    pause();
                    Intent updateIntent = new Intent("com.scn.activity_update_play_button_broadcast");
                    updateIntent.putExtra("isPlaying", false);
                    android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateIntent);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    // Marks the pause so the matching focus gain resumes playback.
                    pausedByFocusLoss = true;
                    pause();
                    Intent updateIntent = new Intent("com.scn.activity_update_play_button_broadcast");
                    updateIntent.putExtra("isPlaying", false);
                    android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateIntent);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mediaPlayer != null) {
                    // Playback continues at 30% volume until focus is gained again.
                    mediaPlayer.setVolume(0.3f, 0.3f);
                }
                break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The effects below attach to this player's audio session id. A new player would need new
        // effects.
        mediaPlayer = new MediaPlayer();
        // The queue field has no initializer, so a fresh service object restores its saved state
        // here.
        if (songQueue == null) {
            songQueue = new ArrayList<Song>();
            loadState();
            // Loads the restored song and seeks to the saved offset without starting it, so a
            // later play resumes where playback stopped.
            prepareSongAt(songPosition);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Each effect is created only when its preference switch is on, and only if no effect
        // object is held yet.
        if (prefs.getBoolean("EQUALIZER_SWITCH", false)) {
            if (equalizer == null) {
                try {
                    equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
                    equalizer.setEnabled(true);
                    // Equalizer.getBand takes milliHertz, so 60 * 1000 asks for the band
                    // containing 60 Hz. The stored value is a seek bar index that
                    // applyEqualizerBand converts.
                    applyEqualizerBand(prefs.getInt("SEEKBAR_60HZ", 0), 60 * 1000);
                    applyEqualizerBand(prefs.getInt("SEEKBAR_230HZ", 0), 230 * 1000);
                    applyEqualizerBand(prefs.getInt("SEEKBAR_910HZ", 0), 910 * 1000);
                    applyEqualizerBand(prefs.getInt("SEEKBAR_3_6KHZ", 0), 3600 * 1000);
                    applyEqualizerBand(prefs.getInt("SEEKBAR_14KHZ", 0), 14000 * 1000);
                } catch (IllegalArgumentException | UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
        }

        if (prefs.getBoolean("BASS_BOOST_SWITCH", false)) {
            if (bassBoost == null) {
                try {
                    bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
                    bassBoost.setEnabled(true);
                    // The stored seek bar value is cast to short and applied as the bass boost
                    // strength, which the platform takes on a 0 to 1000 scale.
                    bassBoost.setStrength((short) prefs.getInt("BASS_SEEK_POSITION", 0));
                } catch (IllegalArgumentException | UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
        }

        if (prefs.getBoolean("VIRTUALIZER_SWITCH", false)) {
            if (virtualizer == null) {
                try {
                    virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
                    virtualizer.setEnabled(true);
                    virtualizer.setStrength((short) prefs.getInt("VIRTUALIZER_SEEK_POSITION", 0));
                } catch (IllegalArgumentException | UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
        }

        // The first four actions match the pending intents on the notification buttons. The last
        // two are system events for headset removal and audio about to switch to the speaker.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.scn.play_pause");
        intentFilter.addAction("com.scn.next");
        intentFilter.addAction("com.scn.previous");
        intentFilter.addAction("com.scn.stop_service");
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Registered for the service's lifetime and unregistered in onDestroy.
        registerReceiver(controlReceiver, intentFilter);

        ComponentName mediaButtonReceiver;

        // From Lollipop on, the support library's receiver forwards media buttons. Older versions
        // name RemoteClientReceiver instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        } else {
            mediaButtonReceiver = new ComponentName(getPackageName(), RemoteClientReceiver.class.getName());
        }
        mediaSession = new MediaSessionCompat(AudioPlayService.this, "PlayerService", mediaButtonReceiver, null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only Lollipop and later get a callback, so onMediaButtonEvent and the transport
            // controls are handled there only.
            mediaSession.setCallback(mediaSessionCallback);
        }
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
        // The initial state is paused at position 1 with speed 1.0, so controllers show a play
        // button before anything plays.
        PlaybackStateCompat state = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
        | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS).setState(PlaybackStateCompat.STATE_PAUSED, 1, 1.0f).build();
        mediaSession.setPlaybackState(state);

        // Loads album art for the current song and publishes title, artist, album, duration and
        // art as session metadata once the image arrives.
        try {
            // Throws IndexOutOfBoundsException before any loading starts when the restored queue
            // is empty or the saved position is past its end. The catch then resets songPosition
            // to 0.
            Uri currentArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), songQueue.get(songPosition).getAlbumId());
            ImageLoader.with(getApplicationContext()).asBitmap()
                    .fromUri(currentArtUri)
                    .withCacheKey(new com.bumptech.glide.signature.ObjectKey(String.valueOf(songQueue.get(songPosition).getPath() != null ? new File(songQueue.get(songPosition).getPath()).lastModified() : "blank"))).withSize(150, 150)
                    .withPlaceholder(R.drawable.ic_album_white_48dp).into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(final Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                    // The callback runs later and reads the song at songPosition when the image
                    // arrives, not when it was requested.
                    mediaSession.setMetadata(new MediaMetadataCompat.Builder().putString(android.media.MediaMetadata.METADATA_KEY_ARTIST, songQueue.get(songPosition).getArtist())
                            .putString(android.media.MediaMetadata.METADATA_KEY_ALBUM, songQueue.get(songPosition).getAlbum())
                            .putString(android.media.MediaMetadata.METADATA_KEY_TITLE, songQueue.get(songPosition).getTitle())
                            .putLong(android.media.MediaMetadata.METADATA_KEY_DURATION, songQueue.get(songPosition).getDuration())
                            .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, resource.copy(Bitmap.Config.RGB_565, false)).build());
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    mediaSession.setMetadata(new MediaMetadataCompat.Builder().putString(MediaMetadata.METADATA_KEY_ARTIST, songQueue.get(songPosition).getArtist())
                            .putString(MediaMetadata.METADATA_KEY_ALBUM, songQueue.get(songPosition).getAlbum())
                            .putString(MediaMetadata.METADATA_KEY_TITLE, songQueue.get(songPosition).getTitle())
                            .putLong(android.media.MediaMetadata.METADATA_KEY_DURATION, songQueue.get(songPosition).getDuration())
                            .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, MediaUtils.drawableToBitmap(errorDrawable, 96, 96)).build());
                }
            });
        } catch (IndexOutOfBoundsException e) {
            songPosition = 0;
        }
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The result of this request is not checked. Playback that starts later asks for focus
        // again through requestAudioFocus.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // The session starts receiving media buttons and transport controls only once it is
        // active.
        mediaSession.setActive(true);
    }

    /**
     * Publishes playing or paused with position 1, then reloads the current song's art and
     * metadata. Because of the songQueue.get calls below, an empty queue or a bad index throws.
     */
    private void updateMediaSessionState(final boolean play) {
        int state;
        // The boolean alone picks the state. The player's real state is not checked.
        if (play) {
            state = PlaybackStateCompat.STATE_PLAYING;
        } else {
            state = PlaybackStateCompat.STATE_PAUSED;
        }
        PlaybackStateCompat pstate = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
        | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS).setState(state, 1, 1.0f).build();
        mediaSession.setPlaybackState(pstate);
        Uri currentArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), songQueue.get(songPosition).getAlbumId());
        ImageLoader.with(getApplicationContext()).asBitmap()
                .fromUri(currentArtUri)
                .withCacheKey(new com.bumptech.glide.signature.ObjectKey(String.valueOf(songQueue.get(songPosition).getPath() != null ? new File(songQueue.get(songPosition).getPath()).lastModified() : "blank"))).withSize(150, 150)
                .withPlaceholder(R.drawable.ic_album_white_48dp).into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(final Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                mediaSession.setMetadata(new MediaMetadataCompat.Builder().putString(MediaMetadata.METADATA_KEY_ARTIST, songQueue.get(songPosition).getArtist())
                        .putString(MediaMetadata.METADATA_KEY_ALBUM, songQueue.get(songPosition).getAlbum())
                        .putString(MediaMetadata.METADATA_KEY_TITLE, songQueue.get(songPosition).getTitle())
                        .putLong(MediaMetadata.METADATA_KEY_DURATION, songQueue.get(songPosition).getDuration())
                        .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, resource.copy(Bitmap.Config.RGB_565, false)).build());


            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                mediaSession.setMetadata(new MediaMetadataCompat.Builder().putString(MediaMetadata.METADATA_KEY_ARTIST, songQueue.get(songPosition).getArtist())
                        .putString(MediaMetadata.METADATA_KEY_ALBUM, songQueue.get(songPosition).getAlbum())
                        .putString(MediaMetadata.METADATA_KEY_TITLE, songQueue.get(songPosition).getTitle())
                        .putLong(MediaMetadata.METADATA_KEY_DURATION, songQueue.get(songPosition).getDuration())
                        .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, MediaUtils.drawableToBitmap(errorDrawable, 96, 96)).build());
            }
        });

    }

    /**
     * Runs for every startService call, including the one from startPlaybackService. The first
     * step puts the service in the foreground with a notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // showForegroundNotification indexes the queue, so an empty queue or a bad index skips
            // the notification instead of failing the start.
            showForegroundNotification(true);
        } catch (IndexOutOfBoundsException e) {
        }
        String action = null;
        // The system may restart the service with a null intent. Then the action stays null and
        // only the notification step runs.
        if (intent != null)
            action = intent.getAction();

        if ("com.scn.play_pause".equals(action)) {
            // Toggles on the player's real state, the same way controlReceiver and the
            // notification button do.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                pause();
                // This pause broadcast carries no isPlaying extra, unlike the one sent when
                // playback starts.
                android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.scn.activity_update_play_button_broadcast"));
            } else {
                if (!requestAudioFocus()) {
                    // Without focus the player is not started and no broadcast is sent.
                    return super.onStartCommand(intent, flags, startId);
                }
                mediaPlayer.start();
                play();
                Intent updateIntent = new Intent("com.scn.activity_update_play_button_broadcast");
                updateIntent.putExtra("isPlaying", true);
                android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateIntent);
            }
        } else if ("com.scn.next".equals(action)) {
            playNext();
        } else if ("com.scn.previous".equals(action)) {
            playPrevious();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Order matters: state is saved while the player still exists, because saveState reads its
     * current position, and only then is the player stopped and released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(controlReceiver);
        this.audioManager.abandonAudioFocus(this);
        // Must run before release below, since saveState calls mediaPlayer.getCurrentPosition.
        saveState();
        mediaPlayer.stop();
        mediaPlayer.release();
        // The null lets the mediaPlayer != null checks in the focus listener, playNext and the
        // sleep timer skip the released player.
        mediaPlayer = null;
        // Each effect exists only if its switch was on in onCreate or a setter stored one, hence
        // the null checks.
        if (mediaSession != null)
            mediaSession.release();
        if (equalizer != null)
            equalizer.release();
        if (bassBoost != null)
            bassBoost.release();
        if (virtualizer != null)
            virtualizer.release();
    }

    /**
     * Expects an idle player, which is why every caller resets it first. songPosition changes even
     * when focus is refused, and then nothing else happens.
     */
    public void playSongAt(final int position) {
        songPosition = position;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setVolume(1f, 1f);
        if (requestAudioFocus()) {
            try {
                // An IOException shows a toast naming the song. Any other exception is ignored,
                // and setup continues with the listeners and prepare.
                mediaPlayer.setDataSource(songQueue.get(songPosition).getPath());
                currentTitle = songQueue.get(songPosition).getTitle();
            } catch (IOException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_to_play) + songQueue.get(songPosition).getTitle(), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {

            }
            // Nothing in this method calls start directly. Playback begins when this prepared
            // listener fires.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
            // Each finished song goes through onSongCompleted, which applies the repeat mode.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    onSongCompleted();
                }
            });

            try {
                // prepare blocks until the file is ready. A failure is ignored, so a song that
                // cannot be read simply does not play.
                mediaPlayer.prepare();
            } catch (Exception e) {

            }

            // The first playback starts the service, and its onStartCommand builds the foreground
            // notification. After that only the notification is updated.
            if (!serviceStarted && !songQueue.isEmpty()) {
                startPlaybackService();
            } else {
                updateNotification(true);
            }

            updateWidget(true);
            updateMediaSessionState(true);

            // Asks the activity to refresh its view of the current song.
            android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.scn.activity_update_broadcast"));
        }

    }

    /**
     * Redraws notification, widget and session from the player's real state, for callers that
     * changed the queue or position without playing.
     */
    public void refreshPlayback() {
        updateNotification(mediaPlayer.isPlaying());
        updateWidget(mediaPlayer.isPlaying());
        updateMediaSessionState(mediaPlayer.isPlaying());
    }

    /**
     * Loads a song without starting it and seeks to seekPosition. onCreate uses it to resume the
     * restored song. Failures are printed and do not stop the seek or the listener setup.
     */
    public void prepareSongAt(final int position) {
        songPosition = position;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            // An index outside the queue throws IndexOutOfBoundsException here, which is printed,
            // and the player stays without a source.
            mediaPlayer.setDataSource(songQueue.get(position).getPath());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // seekPosition is in milliseconds. For example, a saved 95000 resumes 1 min 35 s into the
        // song.
        mediaPlayer.seekTo(seekPosition);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                onSongCompleted();
            }
        });

    }


    /**
     * Starting itself makes the framework call onStartCommand, which shows the foreground
     * notification. The flag keeps play and playSongAt from starting it again.
     */
    public void startPlaybackService() {
        startService(new Intent(getApplicationContext(), AudioPlayService.class));
        serviceStarted = true;
    }

    /**
     * Wraps around. With 3 songs, position 0 or 1 moves to the next index and position 2 goes back
     * to 0. An empty queue only shows a toast.
     */
    public void playNext() {
        if (songPosition < (songQueue.size() - 1)) {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                playSongAt(songPosition + 1);
            }
        } else if (songQueue.isEmpty()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_empty_queue), Toast.LENGTH_SHORT).show();
        } else if (mediaPlayer != null) {
            mediaPlayer.reset();
            playSongAt(0);
        }
    }

    /**
     * Wraps the other way. With 3 songs, position 0 goes to index 2, and any higher position moves
     * down by one.
     */
    public void playPrevious() {
        if (songPosition > 0) {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                playSongAt(songPosition - 1);
            }
        } else if (songQueue.isEmpty()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_empty_queue), Toast.LENGTH_SHORT).show();
        } else if (mediaPlayer != null) {
            mediaPlayer.reset();
            playSongAt(songQueue.size() - 1);
        }
    }


    /**
     * Receives the notification button broadcasts and the system's headset and noisy-audio events
     * while the service exists.
     */
    private final BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.scn.play_pause".equals(action)) {
                Intent updateIntent = new Intent("com.scn.activity_update_play_button_broadcast");
                // Toggles based on the player's real state. The extra tells the activity which
                // button to show.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    updateIntent.putExtra("isPlaying", false);
                    pause();
                } else {
                    if (!requestAudioFocus()) {
                        // If focus is refused, nothing starts and no broadcast is sent.
                        return;
                    }
                    mediaPlayer.start();
                    updateIntent.putExtra("isPlaying", true);
                    play();
                }

                android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateIntent);
            } else if ("com.scn.next".equals(action)) {
                playNext();
            } else if ("com.scn.previous".equals(action)) {
                playPrevious();
            } else if ("com.scn.stop_service".equals(action)) {
                // Removes the notification and stops the service but only pauses the player.
                // Release happens in onDestroy. Clearing serviceStarted makes the next play start
                // the service again.
                stopForeground(true);
                stopSelf();
                serviceStarted = false;
                mediaPlayer.pause();
                updateMediaSessionState(false);
                updateWidget(false);
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // A state extra of 0 means unplugged. Plugging a headset in has no case and
                // changes nothing.
                switch (intent.getIntExtra("state", -1)) {
                    case 0:
                        // Cleared even when nothing is playing, so a later focus gain never
                        // resumes audio after the headset came out.
                        pausedByFocusLoss = false;
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            pause();
                            android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.scn.activity_update_play_button_broadcast"));
                        }
                        break;
                }
            } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                // Sent when audio is about to move to the speaker, for example when a Bluetooth
                // output disconnects.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    pause();
                    android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.scn.activity_update_play_button_broadcast"));
                }
            }
        }
    };

    /**
     * The media session callback, set only on Lollipop and later in onCreate.
     */
    private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            // Without focus this does nothing, not even a broadcast.
            if (requestAudioFocus()) {
                Intent updateIntent = new Intent("com.scn.activity_update_play_button_broadcast");
                // If the player is already playing, the broadcast still goes out, but without the
                // isPlaying extra.
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                    updateIntent.putExtra("isPlaying", true);
                    play();
                }
                android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateIntent);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // After a double-press skip, this consumes exactly one pause and then clears the flag.
            if (skipPending) {
                skipPending = false;
            } else {
                Intent updateIntent = new Intent("com.scn.activity_update_play_button_broadcast");
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    updateIntent.putExtra("isPlaying", false);
                    pause();
                }
                android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateIntent);
            }
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            // Goes through the same wrapping logic as the notification's next button.
            playNext();
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            playPrevious();
        }

        @Override
        public void onCustomAction(String command, Bundle extras) {
            super.onCustomAction(command, extras);
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // Only media button intents are inspected. Anything else goes straight to super.
            if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (keyEvent == null) {
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }
                final int keycode = keyEvent.getKeyCode();
                final int action = keyEvent.getAction();

                // Only the first key-down of a press counts. Key-up events and auto-repeats fall
                // through to super.
                if (keyEvent.getRepeatCount() == 0 && action == KeyEvent.ACTION_DOWN) {
                    switch (keycode) {
                        // a second headset button press within 500 ms skips to the next song
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            // For example, presses at 10000 ms and 10300 ms give diff 300, which
                            // is under 500, so the second press skips. A press at 11000 ms after
                            // that gives diff 700, so it is handled normally.
                            long currentTimeMillis = System.currentTimeMillis();
                            long diff = currentTimeMillis - lastMediaButtonTime;
                            lastMediaButtonTime = currentTimeMillis;
                            if (diff < 500) {
                                skipPending = true;
                                playNext();
                                Intent updateIntent = new Intent("com.scn.activity_update_play_button_broadcast");
                                updateIntent.putExtra("isPlaying", true);
                                android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateIntent);
                                // the app has skipped: super would take the double press as a second skip
                                return true;
                            }
                            break;
                    }
                }
            }
            // Every other event also reaches super, so the first press of a double press still gets
            // the default play and pause handling. skipPending exists for that case.
            return super.onMediaButtonEvent(mediaButtonEvent);
        }
    };


    /**
     * Builds a collapsed and an expanded custom view, wires their buttons to broadcasts, posts the
     * notification, makes the service foreground and then loads album art into both views. It
     * indexes the queue, so an empty queue throws IndexOutOfBoundsException.
     */
    public void showForegroundNotification(boolean playing) {
        NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(getApplicationContext(), "GANI_KUKU");
        notificationCompatBuilder.setOngoing(true);
        notificationCompatBuilder.setAutoCancel(false);
        notificationCompatBuilder.setSmallIcon(R.drawable.ic_play_circle_outline_white_48dp);

        Intent intent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationCompatBuilder.setContentIntent(pendingIntent);

        RemoteViews base = new RemoteViews(getPackageName(), R.layout.notification);
        RemoteViews expanded = new RemoteViews(getPackageName(), R.layout.notification_expanded);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            expanded.setInt(R.id.notification_expanded_main_layout, "setBackgroundColor", Color.DKGRAY);
            base.setInt(R.id.notification_base, "setBackgroundColor", Color.DKGRAY);
        }

        // Each button sends a broadcast with only an action, which controlReceiver picks up. All
        // use request code 0, so the differing actions are what keep the four pending intents
        // apart.
        Intent previous = new Intent();
        previous.setAction("com.scn.previous");
        PendingIntent prevPending = PendingIntent.getBroadcast(getApplicationContext(), 0, previous, 0);
        base.setOnClickPendingIntent(R.id.notification_base_previous, prevPending);
        expanded.setOnClickPendingIntent(R.id.notification_expanded_base_previous, prevPending);

        Intent playPauseIntent = new Intent();
        playPauseIntent.setAction("com.scn.play_pause");
        PendingIntent playPausePending = PendingIntent.getBroadcast(getApplicationContext(), 0, playPauseIntent, 0);
        base.setOnClickPendingIntent(R.id.notification_base_play, playPausePending);
        expanded.setOnClickPendingIntent(R.id.notification_expanded_base_play, playPausePending);

        Intent next = new Intent();
        next.setAction("com.scn.next");
        PendingIntent nextPending = PendingIntent.getBroadcast(getApplicationContext(), 0, next, 0);
        base.setOnClickPendingIntent(R.id.notification_base_next, nextPending);
        expanded.setOnClickPendingIntent(R.id.notification_expanded_base_next, nextPending);

        Intent close = new Intent();
        close.setAction("com.scn.stop_service");
        PendingIntent closePending = PendingIntent.getBroadcast(getApplicationContext(), 0, close, 0);
        base.setOnClickPendingIntent(R.id.notification_base_collapse, closePending);
        expanded.setOnClickPendingIntent(R.id.notification_expanded_base_collapse, closePending);


        // The button shows the action it will take: a pause icon while playing, a play icon while
        // paused.
        if (playing) {
            base.setImageViewResource(R.id.notification_base_play, R.drawable.ic_pause_white_36dp);
            expanded.setImageViewResource(R.id.notification_expanded_base_play, R.drawable.ic_pause_white_48dp);
        } else {
            base.setImageViewResource(R.id.notification_base_play, R.drawable.ic_play_arrow_white_36dp);
            expanded.setImageViewResource(R.id.notification_expanded_base_play, R.drawable.ic_play_arrow_white_48dp);
        }
        base.setTextViewText(R.id.notification_base_line_one, songQueue.get(songPosition).getTitle());

        base.setTextViewText(R.id.notification_base_line_two, songQueue.get(songPosition).getArtist());

        expanded.setTextViewText(R.id.notification_expanded_base_line_one, songQueue.get(songPosition).getTitle());
        expanded.setTextViewText(R.id.notification_expanded_base_line_two, songQueue.get(songPosition).getArtist());

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The expanded view goes into bigContentView on Jelly Bean and later only. Older versions
        // get just the collapsed view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationCompatBuilder.setContent(base);
            Notification notification = notificationCompatBuilder.build();
            notification.bigContentView = expanded;
            // Replaces whatever flags the builder set, so the notification stays ongoing and
            // cannot be cleared by the user.
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
            notificationManager.notify(921, notification);
            // Posts under the same id 921 used everywhere here, so each update replaces the
            // previous notification.
            startForeground(921, notification);
            // The target draws the loaded art into the collapsed view and reposts notification 921
            // with it.
            notificationTarget = new com.bumptech.glide.request.target.NotificationTarget(getApplicationContext(), R.id.notification_base_image, base, notification, 921);
            Uri currentArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), songQueue.get(songPosition).getAlbumId());
            ImageLoader.with(getApplicationContext()).asBitmap()
                    .fromUri(currentArtUri)
                    .withCacheKey(new com.bumptech.glide.signature.ObjectKey(String.valueOf(songQueue.get(songPosition).getPath() != null ? new File(songQueue.get(songPosition).getPath()).lastModified() : "blank")))
                    .withErrorRequest(Glide.with(getApplicationContext()).asBitmap().load(R.drawable.ic_album_white_48dp)).withError(R.drawable.ic_album_white_48dp)
                    .into(notificationTarget);

            // A second target and a second load fill the expanded view's image.
            expandedNotificationTarget = new com.bumptech.glide.request.target.NotificationTarget(getApplicationContext(), R.id.notification_expanded_base_image, expanded, notification, 921);
            ImageLoader.with(getApplicationContext()).asBitmap()
                    .fromUri(currentArtUri)
                    .withCacheKey(new com.bumptech.glide.signature.ObjectKey(String.valueOf(songQueue.get(songPosition).getPath() != null ? new File(songQueue.get(songPosition).getPath()).lastModified() : "blank")))
                    .withError(R.drawable.ic_album_white_48dp)
                    .withErrorRequest(Glide.with(getApplicationContext()).asBitmap().load(R.drawable.ic_album_white_48dp)).into(expandedNotificationTarget);

        } else {
            notificationCompatBuilder.setContent(base);
            Notification notification = notificationCompatBuilder.build();
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
            notificationManager.notify(921, notification);
            startForeground(921, notification);
            notificationTarget = new com.bumptech.glide.request.target.NotificationTarget(getApplicationContext(), R.id.notification_base_image, base, notification, 921);
            Uri currentArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), songQueue.get(songPosition).getAlbumId());
            ImageLoader.with(getApplicationContext()).asBitmap()
                    .fromUri(currentArtUri)
                    .withCacheKey(new com.bumptech.glide.signature.ObjectKey(String.valueOf(songQueue.get(songPosition).getPath() != null ? new File(songQueue.get(songPosition).getPath()).lastModified() : "blank")))
                    .withError(R.drawable.ic_album_white_48dp)
                    .withErrorRequest(Glide.with(getApplicationContext()).asBitmap().load(R.drawable.ic_album_white_48dp)).into(notificationTarget);
        }
    }

    /**
     * Rebuilds the same notification as showForegroundNotification but never calls
     * startForeground. It is meant for updates after the service is already in the foreground. It
     * also indexes the queue and throws when it is empty.
     */
    public void updateNotification(boolean playing) {
        NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(getApplicationContext(), "GANI_KUKU");
        notificationCompatBuilder.setOngoing(true);
        notificationCompatBuilder.setAutoCancel(false);
        notificationCompatBuilder.setSmallIcon(R.drawable.ic_play_circle_outline_white_48dp);

        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
        notificationCompatBuilder.setContentIntent(pendingIntent);

        RemoteViews base = new RemoteViews(getPackageName(), R.layout.notification);
        RemoteViews expanded = new RemoteViews(getPackageName(), R.layout.notification_expanded);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            expanded.setInt(R.id.notification_expanded_main_layout, "setBackgroundColor", Color.DKGRAY);
            base.setInt(R.id.notification_base, "setBackgroundColor", Color.DKGRAY);
        }

        Intent previous = new Intent();
        previous.setAction("com.scn.previous");
        PendingIntent prevPending = PendingIntent.getBroadcast(getApplicationContext(), 0, previous, 0);
        base.setOnClickPendingIntent(R.id.notification_base_previous, prevPending);
        expanded.setOnClickPendingIntent(R.id.notification_expanded_base_previous, prevPending);

        Intent playPauseIntent = new Intent();
        playPauseIntent.setAction("com.scn.play_pause");
        PendingIntent playPausePending = PendingIntent.getBroadcast(getApplicationContext(), 0, playPauseIntent, 0);
        base.setOnClickPendingIntent(R.id.notification_base_play, playPausePending);
        expanded.setOnClickPendingIntent(R.id.notification_expanded_base_play, playPausePending);

        Intent next = new Intent();
        next.setAction("com.scn.next");
        PendingIntent nextPending = PendingIntent.getBroadcast(getApplicationContext(), 0, next, 0);
        base.setOnClickPendingIntent(R.id.notification_base_next, nextPending);
        expanded.setOnClickPendingIntent(R.id.notification_expanded_base_next, nextPending);

        Intent close = new Intent();
        close.setAction("com.scn.stop_service");
        PendingIntent closePending = PendingIntent.getBroadcast(getApplicationContext(), 0, close, 0);
        base.setOnClickPendingIntent(R.id.notification_base_collapse, closePending);
        expanded.setOnClickPendingIntent(R.id.notification_expanded_base_collapse, closePending);


        base.setTextViewText(R.id.notification_base_line_one, songQueue.get(songPosition).getTitle());

        base.setTextViewText(R.id.notification_base_line_two, songQueue.get(songPosition).getArtist());

        expanded.setTextViewText(R.id.notification_expanded_base_line_one, songQueue.get(songPosition).getTitle());
        expanded.setTextViewText(R.id.notification_expanded_base_line_two, songQueue.get(songPosition).getArtist());

        if (playing) {
            base.setImageViewResource(R.id.notification_base_play, R.drawable.ic_pause_white_36dp);
            expanded.setImageViewResource(R.id.notification_expanded_base_play, R.drawable.ic_pause_white_48dp);
        } else {
            base.setImageViewResource(R.id.notification_base_play, R.drawable.ic_play_arrow_white_36dp);
            expanded.setImageViewResource(R.id.notification_expanded_base_play, R.drawable.ic_play_arrow_white_48dp);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationCompatBuilder.setContent(base);
            Notification notification = notificationCompatBuilder.build();
            notification.bigContentView = expanded;
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
            // Reposts under 921, replacing the visible notification with the new text and button
            // icon right away. The art follows when the image target fires.
            notificationManager.notify(921, notification);

            notificationTarget = new com.bumptech.glide.request.target.NotificationTarget(getApplicationContext(), R.id.notification_base_image, base, notification, 921);
            Uri currentArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), songQueue.get(songPosition).getAlbumId());
            ImageLoader.with(getApplicationContext()).asBitmap()
                    .fromUri(currentArtUri)
                    .withCacheKey(new com.bumptech.glide.signature.ObjectKey(String.valueOf(songQueue.get(songPosition).getPath() != null ? new File(songQueue.get(songPosition).getPath()).lastModified() : "blank")))
                    .withErrorRequest(Glide.with(getApplicationContext()).asBitmap().load(R.drawable.ic_album_white_48dp)).withError(R.drawable.ic_album_white_48dp)
                    .into(notificationTarget);

            expandedNotificationTarget = new com.bumptech.glide.request.target.NotificationTarget(getApplicationContext(), R.id.notification_expanded_base_image, expanded, notification, 921);
            ImageLoader.with(getApplicationContext()).asBitmap()
                    .fromUri(currentArtUri)
                    .withCacheKey(new com.bumptech.glide.signature.ObjectKey(String.valueOf(songQueue.get(songPosition).getPath() != null ? new File(songQueue.get(songPosition).getPath()).lastModified() : "blank")))
                    .withError(R.drawable.ic_album_white_48dp)
                    .withErrorRequest(Glide.with(getApplicationContext()).asBitmap().load(R.drawable.ic_album_white_48dp)).into(expandedNotificationTarget);

        } else {
            // This branch never calls notify itself. The notification is only handed to the image
            // target below.
            notificationCompatBuilder.setContent(base);
            Notification notification = notificationCompatBuilder.build();
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
            notificationTarget = new com.bumptech.glide.request.target.NotificationTarget(getApplicationContext(), R.id.notification_base_image, base, notification, 921);
            Uri currentArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), songQueue.get(songPosition).getAlbumId());
            ImageLoader.with(getApplicationContext()).asBitmap()
                    .fromUri(currentArtUri)
                    .withCacheKey(new com.bumptech.glide.signature.ObjectKey(String.valueOf(songQueue.get(songPosition).getPath() != null ? new File(songQueue.get(songPosition).getPath()).lastModified() : "blank")))
                    .withErrorRequest(Glide.with(getApplicationContext()).asBitmap().load(R.drawable.ic_album_white_48dp)).withError(R.drawable.ic_album_white_48dp).into(notificationTarget);
        }
    }

    /**
     * With 3 songs and REPEAT_NONE, positions 0 and 1 advance, while position 2 only switches the
     * displays to paused. REPEAT_ALL goes through playNext, so position 2 wraps to 0. Any other
     * mode restarts the current song.
     */
    public void onSongCompleted() {
        if (repeatState == REPEAT_NONE) {
            if (songPosition < songQueue.size() - 1) {
                mediaPlayer.reset();
                playSongAt(songPosition + 1);
            } else {
                // The player already stopped at the end of the last song. pause only updates the
                // session, notification and widget.
                pause();
                android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.scn.activity_update_play_button_broadcast"));
            }
        } else if (repeatState == REPEAT_ALL) {
            playNext();
        } else {
            // Calling start on a player that has completed plays the same song again from the
            // beginning.
            mediaPlayer.start();
        }
    }

    /**
     * Does nothing when no widget is placed. Otherwise it sets title and play icon at once, and
     * the album art arrives later.
     */
    private void updateWidget(boolean playing) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());
        ComponentName widgetName = new ComponentName(getApplicationContext(), WidgetProviderScn.class);
        int widgetIds[] = widgetManager.getAppWidgetIds(widgetName);

        if (widgetIds.length > 0) {
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_view);
            // setControls puts the widget's button actions onto this RemoteViews before the text
            // and icons are filled in.
            WidgetProviderScn.setControls(this, remoteViews);
            try {
                // On a bad index the title falls back to an empty string for an empty queue, or
                // else to the last song's title.
                remoteViews.setTextViewText(R.id.widget_textView_track_title, songQueue.get(songPosition).getTitle());
            } catch (IndexOutOfBoundsException e) {
                if (songQueue.isEmpty()) {
                    remoteViews.setTextViewText(R.id.widget_textView_track_title, "");
                } else {
                    remoteViews.setTextViewText(R.id.widget_textView_track_title, songQueue.get(songQueue.size() - 1).getTitle());
                }
                e.printStackTrace();
            }

            if (playing)
                remoteViews.setImageViewResource(R.id.widget_button_play, R.drawable.ic_pause_white_48dp);
            else
                remoteViews.setImageViewResource(R.id.widget_button_play, R.drawable.ic_play_arrow_white_48dp);

            // The target pushes the loaded art to every placed widget.
            com.bumptech.glide.request.target.AppWidgetTarget widgetTarget = new com.bumptech.glide.request.target.AppWidgetTarget(getApplicationContext(), R.id.widget_imageView_album_art, remoteViews, widgetManager.getAppWidgetIds(widgetName));
            Uri currentArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), songQueue.get(songPosition).getAlbumId());
            ImageLoader.with(getApplicationContext()).asBitmap()
                    .fromUri(currentArtUri)
                    .withCacheKey(new com.bumptech.glide.signature.ObjectKey(String.valueOf(songQueue.get(songPosition).getPath() != null ? new File(songQueue.get(songPosition).getPath()).lastModified() : "blank"))).withSize(150, 150)
                    .withErrorRequest(Glide.with(getApplicationContext()).asBitmap().load(R.drawable.ic_album_white_48dp)).into(widgetTarget);

            // Sends title and play icon to the widgets now, without waiting for the art.
            widgetManager.updateAppWidget(widgetName, remoteViews);

        }
    }


    /**
     * Stores the queue as JSON, along with the index, the playback offset in milliseconds, shuffle
     * and repeat. loadState reads these keys on the next onCreate.
     */
    private void saveState() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

        editor.putString("SONGS", new com.google.gson.Gson().toJson(songQueue));
        editor.putInt("SONG_POSITION_AT", songPosition);
        // Reads the live player, which is why onDestroy calls this before release.
        editor.putInt("SEEK_BAR_POSITION", mediaPlayer.getCurrentPosition());
        editor.putBoolean("SHUFFLE_STATE", shuffled);
        editor.putInt("REPEAT_STATE", repeatState);
        // The unshuffled order is written only while shuffled. A copy from an earlier shuffle may
        // remain, but loadState reads it only when SHUFFLE_STATE is true.
        if (shuffled) {
            editor.putString("unShuffledTracks", new com.google.gson.Gson().toJson(unShuffledQueue));
        }
        // apply commits in memory at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * Restores what saveState wrote. A missing or unreadable queue falls back to the device's
     * songs from MediaUtils, starting at position 0.
     */
    private void loadState() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        com.google.gson.Gson gson = new com.google.gson.Gson();
        String jsonSongs = prefs.getString("SONGS", "");
        Type typeSongs = new com.google.gson.reflect.TypeToken<ArrayList<Song>>() {
        }.getType();

        try {
            // With no saved value the JSON is an empty string, for which Gson returns null, and
            // the fallback below takes over.
            songQueue = gson.fromJson(jsonSongs, typeSongs);
        } catch (com.google.gson.JsonSyntaxException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // In the fallback, seekPosition stays 0 and shuffled stays false, since both belonged to
        // the lost queue.
        if (songQueue == null || songQueue.isEmpty()) {
            songQueue = MediaUtils.getSongs(getApplicationContext(), "track");
            songPosition = 0;
        } else {
            songPosition = prefs.getInt("SONG_POSITION_AT", 0);
            seekPosition = prefs.getInt("SEEK_BAR_POSITION", 0);
            shuffled = prefs.getBoolean("SHUFFLE_STATE", false);
        }
        // Read in both cases, so the repeat mode survives even when the queue does not.
        repeatState = prefs.getInt("REPEAT_STATE", REPEAT_NONE);

        if (shuffled) {
            String jsonTracks = prefs.getString("unShuffledTracks", "");
            Type typeTracks = new com.google.gson.reflect.TypeToken<ArrayList<Song>>() {
            }.getType();
            // If the saved value is missing or empty, this is null, and unshuffleQueue needs it to
            // be set.
            unShuffledQueue = gson.fromJson(jsonTracks, typeTracks);
        }
    }

    /**
     * Marks the session playing at position 0 and refreshes notification and widget. It does not
     * start the player, so callers call mediaPlayer.start first.
     */
    public void play() {
        if (!serviceStarted && !songQueue.isEmpty()) {
            startPlaybackService();
        }

        // Unlike updateMediaSessionState, this does not reload metadata or art.
        mediaSession.setPlaybackState(new PlaybackStateCompat
                .Builder().setState(PlaybackStateCompat.STATE_PLAYING, 0L, 1.0f)
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_STOP).build());

        if (!songQueue.isEmpty()) {
            // Failures from indexing the queue while building the notification are ignored, and
            // the widget is still updated.
            try {
                updateNotification(true);
            } catch (IndexOutOfBoundsException e) {

            }
            updateWidget(true);
        }
    }

    /**
     * Marks the session paused with speed 0 and refreshes notification and widget. The player
     * itself must already be paused.
     */
    public void pause() {
        mediaSession.setPlaybackState(new PlaybackStateCompat
                .Builder().setState(PlaybackStateCompat.STATE_PAUSED, 0L, 0f)
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_STOP).build());

        if (!songQueue.isEmpty()) {
            updateNotification(false);
            updateWidget(false);
        }
    }

    // maps a seek bar index 0..31 (16 = flat) to a band level in millibels
    private void applyEqualizerBand(int index, int frequency) {
        // getBand gives the device band containing the frequency. Index 10 gives -(16-10)*100 =
        // -600 millibels, and index 20 gives (20-16)*100 = 400. Index 0 is set to -1500 rather
        // than -1600, which matches index 1. Indexes outside 0 to 31 change nothing. Any exception
        // from the equalizer is ignored, leaving the band as it was.
        try {
            short effectiveBand = equalizer.getBand(frequency);
            if (index >= 0 && index <= 31) {
                if (index == 16) {
                    equalizer.setBandLevel(effectiveBand, (short) 0);
                } else if (index < 16) {
                    if (index == 0) {
                        equalizer.setBandLevel(effectiveBand, (short) (-15 * 100));
                    } else
                        equalizer.setBandLevel(effectiveBand, (short) -((16 - index) * 100));
                } else if (index > 16) {
                    equalizer.setBandLevel(effectiveBand, (short) ((index - 16) * 100));
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * 30 minutes is 1,800,000 ms, with a tick every 1000 ms. Each tick sets sleepTimerRunning and
     * it is cleared when the timer finishes. Starting a
     * new timer replaces the field but does not cancel a running one.
     */
    public void startSleepTimer(int minutes) {
        // Minutes become milliseconds, and the timer ticks once per second until it finishes.
        long millis = TimeUnit.MINUTES.toMillis(minutes);
        sleepTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                sleepTimerRunning = true;
            }

            @Override
            public void onFinish() {
                sleepTimerRunning = false;
                // If nothing is playing when the timer ends, only the flag is cleared and the
                // service keeps running.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    updateMediaSessionState(false);
                    updateWidget(false);
                    android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.scn.activity_update_play_button_broadcast"));
                    // Removes the notification and saves state before stopSelf. onDestroy then
                    // saves again and releases the player.
                    stopForeground(true);
                    saveState();
                    serviceStarted = false;
                    stopSelf();
                }
            }
        }.start();
    }

    /**
     * Removes the first equal song from the unshuffled order only. The live queue is edited
     * separately.
     */
    public void removeFromUnshuffledQueue(Song song) {
        if (unShuffledQueue != null)
            unShuffledQueue.remove(song);
    }

    /**
     * Inserts right after the current song. For example, at position 2 the song goes to index 3.
     * Into an empty queue it becomes index 0, and songPosition is left as it was.
     */
    public void addToPlayNext(Song song) {
        if (!songQueue.isEmpty()) {
            songQueue.add(songPosition + 1, song);
        } else {
            songQueue.add(song);
        }
        clearQueueTags();
        // While shuffled, the song goes to the end of the saved order, not after the current song,
        // so unshuffling places it last.
        if (shuffled)
            unShuffledQueue.add(song);
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_play_next), Toast.LENGTH_SHORT).show();
    }

    /**
     * Inserts the whole list after the current song, keeping the list's order.
     */
    public void addAllToPlayNext(ArrayList<Song> list) {
        if (!songQueue.isEmpty()) {
            songQueue.addAll(songPosition + 1, list);
        } else {
            songQueue.addAll(list);
        }
        clearQueueTags();
        // While shuffled, the songs are appended to the end of the saved order.
        if (shuffled)
            unShuffledQueue.addAll(list);
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_play_next), Toast.LENGTH_SHORT).show();
    }

    /**
     * Appends to the end of the live queue, and to the saved order as well while shuffled.
     */
    public void addToQueue(Song song) {
        songQueue.add(song);
        clearQueueTags();
        if (shuffled) unShuffledQueue.add(song);
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_queue), Toast.LENGTH_SHORT).show();
    }

    /**
     * Appends the whole list to the end of the live queue, and to the saved order as well while
     * shuffled. The current song and its index stay the same.
     */
    public void addAllToQueue(ArrayList<Song> list) {
        songQueue.addAll(list);
        clearQueueTags();
        if (shuffled)
            unShuffledQueue.addAll(list);
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_queue), Toast.LENGTH_SHORT).show();
    }
}
