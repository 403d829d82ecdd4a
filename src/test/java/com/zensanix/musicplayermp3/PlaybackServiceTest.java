/*
 * Calls the playback service directly, with no screen, and checks what it exposes to the system:
 * the foreground notification, the media session's state and metadata, audio focus handling, queue
 * edits, repeat and shuffle, the sleep timer, and the state it saves for a restart. play() swaps
 * in a queue and starts one position. finishCurrentSong() runs looper time past the song's end so
 * completion fires. The two reflection helpers read the service's session and the metadata last
 * set on it. The restart tests destroy the shared service and build a second one, which must find
 * the saved queue.
 */
package com.zensanix.musicplayermp3;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zensanix.musicplayermp3.model.Song;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaybackServiceTest extends TestBase {

    @Test
    public void playingAQueueDrivesNotificationSessionFocusAndQueueActions() throws Exception {
        play(0, "Morning Light", "Evening Rain", "City Walk");
        assertTrue(service.getMediaPlayer().isPlaying());
        // 921 is the id the service posts its foreground notification under, and
        // notificationView() reads that same id back.
        assertEquals(921, shadowOf(service).getLastForegroundNotificationId());
        View shown = notificationView();
        assertEquals("Morning Light", ((TextView) shown.findViewById(R.id.notification_base_line_one)).getText().toString());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session().getController().getPlaybackState().getState());
        assertEquals("Morning Light", sessionTitle());

        // the notification's next button, then the end of that song
        shown.findViewById(R.id.notification_base_next).performClick();
        idle();
        assertEquals("Evening Rain", current());
        // The song after the one the notification skipped to ends, City Walk follows, and the
        // notification and the session both move to it.
        finishCurrentSong();
        assertEquals("City Walk", current());
        assertEquals("City Walk", ((TextView) notificationView().findViewById(R.id.notification_base_line_one)).getText().toString());
        assertEquals("City Walk", sessionTitle());

        // a call takes the audio focus for a while, then gives it back
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // The listener comes from the last focus request the service made, so calling it acts as
        // the system would.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.getMediaPlayer().isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session().getController().getPlaybackState().getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.getMediaPlayer().isPlaying());
        // another player takes it for good
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // After a permanent loss, regaining focus must not resume playback.
        assertFalse(service.getMediaPlayer().isPlaying());

        // With City Walk playing at the last position, play-next puts Night Drive at position 3
        // behind it and add-to-queue appends. A song already queued may appear twice.
        service.addToPlayNext(song("Night Drive"));
        service.addToQueue(song("Morning Light"));
        assertEquals(Arrays.asList("Morning Light", "Evening Rain", "City Walk", "Night Drive", "Morning Light"), titles(service));
        assertEquals("Added to queue", ShadowToast.getTextOfLatestToast());

        // the notification's close button stops playback, and the session says so
        play(0, "Morning Light");
        notificationView().findViewById(R.id.notification_base_collapse).performClick();
        idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session().getController().getPlaybackState().getState());
    }

    @Test
    public void queueEndsFollowTheRepeatMode() {
        play(2, "Morning Light", "Evening Rain", "City Walk");
        // repeat off: the last song ends and playback stops there
        finishCurrentSong();
        assertEquals(2, service.getSongPosition());
        assertFalse(service.getMediaPlayer().isPlaying());
        // next at the last song and previous at the first wrap around
        service.playNext();
        assertEquals(0, service.getSongPosition());
        service.playPrevious();
        assertEquals(2, service.getSongPosition());
        // repeat all: the last song ends and the first follows
        service.setRepeatState(service.REPEAT_ALL);
        finishCurrentSong();
        assertEquals(0, service.getSongPosition());
        assertTrue(service.getMediaPlayer().isPlaying());
        // repeat one: the song starts again
        service.setRepeatState(2);
        finishCurrentSong();
        assertEquals(0, service.getSongPosition());
        assertTrue(service.getMediaPlayer().isPlaying());
    }

    @Test
    public void shuffleUnshuffleAndRestartKeepTheCurrentSong() {
        play(2, "Morning Light", "Evening Rain", "City Walk", "Night Drive");
        // Shuffling around City Walk keeps it current. The Evening Rain appended afterwards is a
        // duplicate that the unshuffled order must keep at the end.
        service.shuffleQueueAroundSong("City Walk");
        assertTrue(service.isShuffled());
        assertEquals("City Walk", current());
        service.addToQueue(song("Evening Rain"));
        ArrayList<String> shuffled = titles(service);

        // the system stops the service and starts it again later
        service.onDestroy();
        // A service built from scratch must restore the queue, position and shuffle flag the
        // destroyed one left, so the titles are compared with those taken before onDestroy.
        AudioPlayService restarted = Robolectric.buildService(AudioPlayService.class).create().get();
        assertEquals(shuffled, titles(restarted));
        assertEquals("City Walk", restarted.getSongQueue().get(restarted.getSongPosition()).getTitle());
        assertTrue(restarted.isShuffled());

        // Unshuffling restores the pre-shuffle order with the appended song at the end, and puts
        // the position back on City Walk at 2.
        restarted.unshuffleQueue();
        assertFalse(restarted.isShuffled());
        assertEquals(Arrays.asList("Morning Light", "Evening Rain", "City Walk", "Night Drive", "Evening Rain"), titles(restarted));
        assertEquals(2, restarted.getSongPosition());
    }

    @Test
    public void sleepTimerStopsPlaybackAndTheService() {
        play(0, "Morning Light", "Evening Rain");
        // Repeat all keeps the two songs looping, so within the 61 seconds only the timer can stop
        // playback.
        service.setRepeatState(service.REPEAT_ALL);
        // One minute: at 50 seconds the timer is still running and the song plays. After 11 more
        // seconds, 61 in all, it has fired, paused the session and stopped the service.
        service.startSleepTimer(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertTrue(service.getMediaPlayer().isPlaying());
        assertTrue(service.isSleepTimerRunning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(service.getMediaPlayer().isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session().getController().getPlaybackState().getState());
        assertFalse(service.isSleepTimerRunning());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void emptyQueueOnlyTellsTheUser() {
        // With an empty queue, next and previous only show a toast. The toast record is reset
        // between them so the second check cannot pass on the first toast.
        service.setSongQueue(new ArrayList<Song>());
        service.playNext();
        assertEquals("The queue is empty", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        service.playPrevious();
        assertEquals("The queue is empty", ShadowToast.getTextOfLatestToast());
        service.pause();
        // A start command with a null intent and nothing queued must not put the service in the
        // foreground, so no notification id is recorded.
        service.onStartCommand(null, 0, 1);
        assertEquals(0, shadowOf(service).getLastForegroundNotificationId());

        // an empty queue is not restored: a restart plays the whole library again
        service.onDestroy();
        AudioPlayService restarted = Robolectric.buildService(AudioPlayService.class).create().get();
        // Four is every song in the library, played from position 0.
        assertEquals(4, restarted.getSongQueue().size());
        assertEquals(0, restarted.getSongPosition());
    }

    /** Plays the songs from one of them on, as a tap in a song list does. */
    private void play(int position, String... titles) {
        ArrayList<Song> songs = new ArrayList<>();
        for (String title : titles) {
            songs.add(song(title));
        }
        service.setSongQueue(songs);
        // reset() returns the player to its idle state before playSongAt loads the chosen song.
        service.getMediaPlayer().reset();
        service.playSongAt(position);
        deliverServiceStarts();
    }

    private void finishCurrentSong() {
        // Milliseconds left in the current song. Idling 10 ms past them lets the player reach its
        // end; City Walk just started at 0 of 4989 ms gives an idle of 4999 ms.
        int left = service.getMediaPlayer().getDuration() - service.getMediaPlayer().getCurrentPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(left + 10));
    }

    private String current() {
        return service.getSongQueue().get(service.getSongPosition()).getTitle();
    }

    private static ArrayList<String> titles(AudioPlayService player) {
        ArrayList<String> titles = new ArrayList<>();
        for (Song song : player.getSongQueue()) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    private View notificationView() {
        // Inflates the notification's RemoteViews into real views so the test can read its text
        // and click its buttons. Each call builds a fresh copy.
        Notification notification = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(921);
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private MediaSessionCompat session() {
        // Reads the service's private mediaSession field by reflection.
        return ReflectionHelpers.getField(service, "mediaSession");
    }

    /** The session's title as the system holds it; the service sets it once the song's art has loaded. */
    private String sessionTitle() {
        idle();
        // Reads the metadata straight from the session's implementation object, which is null
        // until the service has set any.
        MediaMetadataCompat metadata = ReflectionHelpers.getField(ReflectionHelpers.getField(session(), "mImpl"), "mMetadata");
        return metadata == null ? null : metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }
}
