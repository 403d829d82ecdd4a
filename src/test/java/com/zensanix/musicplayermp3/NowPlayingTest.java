/*
 * Drives the play screen through a Robolectric activity controller against the shared service and
 * media data, and checks where each control, menu item and the sleep timer dialog lead: the
 * service, the media store, the preferences or a started activity. open() builds and resumes the
 * screen and idles the looper. click(), dialogView() and icon() wrap view lookups with the looper
 * idling that the screen's posted work needs before asserts can see its effect. The controller
 * field is written by open() and read by the @After hook, so every test must open the screen
 * first.
 */
package com.zensanix.musicplayermp3;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zensanix.musicplayermp3.activities.PlayScreenActivity;
import com.zensanix.musicplayermp3.activities.QueueActivity;
import com.zensanix.musicplayermp3.activities.TagAlbumEditActivity;
import com.zensanix.musicplayermp3.activities.TagEditActivity;
import com.zensanix.musicplayermp3.model.Song;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NowPlayingTest extends TestBase {

    /**
     * Set only by open(); closeScreen dereferences it, so a test that never calls open() fails in
     * teardown.
     */
    private ActivityController<PlayScreenActivity> controller;

    /** Closes the screen, so its broadcast receiver does not outlive the test. */
    @After
    public void closeScreen() {
        controller.pause().stop().destroy();
    }

    @Test
    public void nowPlayingShowsTheSongAndItsControlsAndMenuDriveTheService() {
        // The now-playing bar starts it with a plain intent; the restored queue is in track order
        open();
        PlayScreenActivity screen = controller.get();
        assertTrue(shown(screen).containsAll(Arrays.asList("City Walk", "Tom Lake")));
        assertEquals("Streets", screen.getSupportActionBar().getTitle());
        // A copy of the queue in its unshuffled order. It is compared against after shuffle is
        // toggled twice, and its first song is the one the menu actions act on.
        List<Song> order = new ArrayList<>(service.getSongQueue());

        // imageButton3 toggles playback, and its drawable is checked by resource id: the pause
        // icon while playing, the play icon while paused.
        ImageButton play = screen.findViewById(R.id.imageButton3);
        play.performClick();
        assertTrue(service.getMediaPlayer().isPlaying());
        assertEquals(R.drawable.ic_pause_white_48dp, icon(play));
        // The expected position is half of the 4989 ms song, 4989 / 2 = 2494 ms in integer
        // division, so dragging the bar to 50 must seek to the middle of the song.
        drag(screen.<SeekBar>findViewById(R.id.seekBar), 50);
        assertEquals(4989 / 2, service.getMediaPlayer().getCurrentPosition());
        // Lets the screen's posted progress update run. 2494 ms shows as 0:02 and the 4989 ms
        // length as 0:04, so partial seconds are dropped rather than rounded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shown(screen).containsAll(Arrays.asList("0:02", "0:04")));
        play.performClick();
        assertFalse(service.getMediaPlayer().isPlaying());
        assertEquals(R.drawable.ic_play_arrow_white_48dp, icon(play));

        // imageButton4 moves to position 1 and starts it playing, and the screen's title and
        // artist follow the new song.
        click(screen, R.id.imageButton4);
        assertEquals(1, service.getSongPosition());
        assertTrue(shown(screen).containsAll(Arrays.asList("Morning Light", "Anna Berg")));
        assertTrue(service.getMediaPlayer().isPlaying());
        // imageButton2 goes back to position 0.
        click(screen, R.id.imageButton2);
        assertTrue(shown(screen).contains("City Walk"));

        // Each click advances the state by one modulo 3: i = 0 gives state 1 and "Repeat all", i =
        // 1 gives 2 and "Repeat one", and i = 2 wraps to 0 and "Repeat off". The loop therefore
        // leaves the mode where it began.
        String[] repeatToasts = {"Repeat all", "Repeat one", "Repeat off"};
        for (int i = 0; i < 3; i++) {
            click(screen, R.id.imageButton5);
            assertEquals((i + 1) % 3, service.getRepeatState());
            assertEquals(repeatToasts[i], ShadowToast.getTextOfLatestToast());
        }

        // Shuffling keeps the playing song current and only permutes the queue. The second click
        // restores the exact saved order and puts the position back on 0, where that song sits
        // unshuffled.
        click(screen, R.id.imageButton6);
        assertTrue(service.isShuffled());
        assertEquals("City Walk", service.getSongQueue().get(service.getSongPosition()).getTitle());
        assertTrue(service.getSongQueue().containsAll(order));
        click(screen, R.id.imageButton6);
        assertEquals(order, service.getSongQueue());
        assertEquals(0, service.getSongPosition());

        ShadowActivity shadow = shadowOf(screen);
        // Fetching the playlist before the first toggle gives an id to read back. The first click
        // adds the current song and the second removes it, and the screen reports the change with
        // result code 147 and the FAV_CHANGE extra.
        long favorites = MediaUtils.getOrCreatePlaylist(app, "Favorites");
        shadow.clickMenuItem(R.id.action_favorite);
        assertEquals(Arrays.asList(order.get(0)), MediaUtils.getPlaylistSongs(app, favorites));
        assertEquals(147, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getBooleanExtra("FAV_CHANGE", false));
        shadow.clickMenuItem(R.id.action_favorite);
        assertTrue(MediaUtils.getPlaylistSongs(app, favorites).isEmpty());

        shadow.clickMenuItem(R.id.action_queue);
        assertEquals(QueueActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // The dialog rows are checked through two parallel arrays, details[i] against rows[i]. The
        // size is formatted from the song file's length with the platform formatter, so it matches
        // the units the test's locale produces.
        shadow.clickMenuItem(R.id.action_song_info);
        String size = Formatter.formatFileSize(app, new File(order.get(0).getPath()).length());
        String[] details = {"City Walk", "Tom Lake", "Streets", "0:04", size, "2018", "Rock"};
        int[] rows = {R.id.info_dialog_trackname, R.id.info_dialog_artist_name, R.id.info_dialog_albumname,
                R.id.info_dialog_duration, R.id.info_dialog_size, R.id.info_dialog_year, R.id.info_dialog_genrename};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(details[i], dialogView().<TextView>findViewById(rows[i]).getText().toString());
        }
        ShadowDialog.getLatestDialog().dismiss();

        // Edit song passes the whole Song parcel, while edit album passes the album's name and id.
        // Both are started for a result.
        shadow.clickMenuItem(R.id.action_edit_song);
        ShadowActivity.IntentForResult edit = shadow.getNextStartedActivityForResult();
        assertEquals(TagEditActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(order.get(0), edit.intent.getParcelableExtra("SONG"));
        shadow.clickMenuItem(R.id.action_edit_album);
        ShadowActivity.IntentForResult album = shadow.getNextStartedActivityForResult();
        assertEquals(TagAlbumEditActivity.class.getName(), album.intent.getComponent().getClassName());
        assertEquals("Streets", album.intent.getStringExtra("album_name"));
        assertEquals(order.get(0).getAlbumId(), album.intent.getLongExtra("album_id", -1));

        // Setting a ringtone must change the system default ringtone to the song's media store URI
        // and also flag its media store row with IS_RINGTONE = 1. The query's cursor is closed
        // here.
        shadow.clickMenuItem(R.id.action_set_as_ringtone);
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, order.get(0).getId()),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        Cursor ringtone = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.IS_RINGTONE}, "_id=?", new String[]{"" + order.get(0).getId()}, null);
        assertTrue(ringtone.moveToFirst() && ringtone.getInt(0) == 1);
        ringtone.close();

        // Sharing sends an ACTION_SEND whose text contains the app's package name.
        shadow.clickMenuItem(R.id.action_share);
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("com.zensanix.musicplayermp3"));

        // Sleep timer: 30 minutes, started; when it fires the playing song pauses
        play.performClick();
        shadow.clickMenuItem(R.id.action_sleep_timer);
        // The dialog's seek bar counts minutes: at 30 the label reads 30 minutes, and the started
        // timer runs 30 * 60000 = 1,800,000 ms.
        drag(dialogView().<SeekBar>findViewById(R.id.time_seekBar), 30);
        assertTrue(texts(dialogView()).contains("Stop playing after 30 minutes"));
        Button status = dialogView().findViewById(R.id.time_button_status);
        status.performClick();
        assertEquals("Stop", status.getText().toString());
        assertEquals(30 * 60000, shadowOf(service.getSleepTimer()).getMillisInFuture());
        assertTrue(shadowOf(service.getSleepTimer()).hasStarted());
        // The chosen minutes are stored under SLEEP_TIME, and the second test presets that key to
        // open the dialog at a given time.
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(app).getInt("SLEEP_TIME", 0));
        // Fires the timer's finish callback without waiting 30 minutes of looper time. Idling then
        // lets the pause reach the player and the button icon.
        shadowOf(service.getSleepTimer()).invokeFinish();
        idle();
        assertFalse(service.getMediaPlayer().isPlaying());
        assertEquals(R.drawable.ic_play_arrow_white_48dp, icon(play));
    }

    @Test
    public void repeatShownOnOpenEditedTagsOnReturnTimerStopsQueueEndsWrapEmptyQueueIgnored() {
        // Repeat state 2 is set before the screen exists, so this checks that the screen reads the
        // mode when it opens and shows the repeat-one icon.
        service.setRepeatState(2);
        open();
        PlayScreenActivity screen = controller.get();
        assertEquals(R.drawable.ic_repeat_one_white_36dp, icon(screen.<ImageButton>findViewById(R.id.imageButton5)));
        // Backing out of the tag editor leaves the queue's song as it is
        Song playing = service.getSongQueue().get(0);
        shadowOf(screen).clickMenuItem(R.id.action_edit_song);
        // Pausing before the result and resuming after it reproduces the order Android uses for a
        // returning activity, where the result arrives before onResume.
        controller.pause();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        controller.resume();
        idle();
        // assertSame, not assertEquals: a cancelled edit must leave the very same Song object in
        // the queue.
        assertSame(playing, service.getSongQueue().get(0));
        // The tag editor renamed the song; the screen shows it once it is back
        shadowOf(screen).clickMenuItem(R.id.action_edit_song);
        Song walk = song("City Walk");
        // The media store is updated first, as the editor would have done, and then the OK result
        // carries the new tags back. After resuming, both the screen and the queue's first Song
        // show the new title.
        MediaUtils.updateSongTags(app, walk, "Town Walk", "Streets", "Tom Lake");
        controller.pause();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("TITLE", "Town Walk").putExtra("ALBUM", "Streets").putExtra("ARTIST", "Tom Lake"));
        controller.resume();
        idle();
        assertTrue(shown(screen).contains("Town Walk"));
        assertEquals("Town Walk", service.getSongQueue().get(0).getTitle());

        // The dialog starts at the last chosen time; a running timer shows as on when it opens
        // again, and stopping it cancels it
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("SLEEP_TIME", 30).apply();
        shadowOf(screen).clickMenuItem(R.id.action_sleep_timer);
        assertTrue(texts(dialogView()).contains("Stop playing after 30 minutes"));
        dialogView().findViewById(R.id.time_button_status).performClick();
        assertEquals(30 * 60000, shadowOf(service.getSleepTimer()).getMillisInFuture());
        // One tick with a second gone leaves the timer running, so reopening the dialog shows Stop
        // with its seek bar disabled. The next click cancels the timer and turns the button back
        // to Start.
        shadowOf(service.getSleepTimer()).invokeTick(30 * 60000 - 1000);
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(screen).clickMenuItem(R.id.action_sleep_timer);
        Button status = dialogView().findViewById(R.id.time_button_status);
        assertEquals("Stop", status.getText().toString());
        assertFalse(dialogView().findViewById(R.id.time_seekBar).isEnabled());
        status.performClick();
        assertTrue(shadowOf(service.getSleepTimer()).isCancelled());
        assertEquals("Start", status.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        click(screen, R.id.imageButton2); // previous from the first song is the last
        // The queue holds four songs, so the wrap goes from position 0 to position 3 and then
        // back.
        assertEquals("Evening Rain", service.getSongQueue().get(service.getSongPosition()).getTitle());
        assertTrue(shown(screen).contains("Evening Rain"));
        click(screen, R.id.imageButton4); // next from the last is the first
        assertEquals(0, service.getSongPosition());

        // With playback paused and the queue emptied, the play button must start nothing, and the
        // queue menu shows a toast instead of opening the queue screen.
        service.getMediaPlayer().pause();
        service.setSongQueue(new ArrayList<Song>());
        click(screen, R.id.imageButton3);
        assertFalse(service.getMediaPlayer().isPlaying());
        shadowOf(screen).clickMenuItem(R.id.action_queue);
        assertEquals("The queue is empty", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Before the service is bound again the sleep timer menu does nothing
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioPlayService.class));
        // The pause and resume make the screen try to bind again, which now fails, so the sleep
        // timer item finds no service. The latest dialog is still the one dismissed earlier, which
        // is why the check is on isShowing and not on null.
        controller.pause().resume();
        shadowOf(screen).clickMenuItem(R.id.action_sleep_timer);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private void open() {
        // A plain intent without extras, as the now-playing bar sends. setup() takes the screen
        // through create, start and resume, and the idle lets the service connection and the first
        // UI update land.
        controller = Robolectric.buildActivity(PlayScreenActivity.class,
                new Intent(app, PlayScreenActivity.class)).setup();
        idle();
    }

    private static List<String> shown(Activity screen) {
        // Every text in the screen's window, the toolbar included.
        return texts(screen.getWindow().getDecorView());
    }

    private static View dialogView() {
        // This is the latest dialog even if it was already dismissed, so callers must have just
        // opened one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // its first layout
        return dialog.getWindow().getDecorView();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private static int icon(ImageButton button) {
        // The resource id the button's current drawable was created from, so icon changes can be
        // compared with R.drawable constants.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }
}
