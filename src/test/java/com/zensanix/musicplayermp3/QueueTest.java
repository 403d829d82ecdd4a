/*
 * Opens the queue screen against the shared service. It checks the playing mark, taps, drag
 * reordering, swipe removal and the per-row overflow actions, including the delete flow that asks
 * for a storage tree. The touch helpers replay finger gestures on the RecyclerView and draw a
 * frame after each step. choose() finds the popup menu as the topmost window and taps an item by
 * its text. The controller field is set by open() and closed by the @After hook, so each test must
 * open the screen.
 */
package com.zensanix.musicplayermp3;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zensanix.musicplayermp3.activities.QueueActivity;
import com.zensanix.musicplayermp3.activities.TagEditActivity;
import com.zensanix.musicplayermp3.model.Song;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QueueTest extends TestBase {

    /**
     * Set only by open(); teardown dereferences it.
     */
    private ActivityController<QueueActivity> controller;

    /** Closes the screen, so its broadcast receiver does not outlive the test. */
    @After
    public void closeScreen() {
        controller.pause().stop().destroy();
    }

    @Test
    public void queueMarksThePlayingRowPlaysTappedRowReordersRemovesAndOffersRowActions() {
        // Opened from the play screen's menu with a plain intent; the queue is in track order
        QueueActivity screen = open();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList("City Walk", "Morning Light", "Night Drive", "Evening Rain"), titles(list));
        // At first only row 0 shows the playing mark. marked() lists the positions whose overlay
        // is shown.
        assertEquals(Arrays.asList(0), marked(list));

        // Tapping row 1 plays it, and the service position, the player, the now-playing include
        // and the mark all move to 1.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertEquals(1, service.getSongPosition());
        assertTrue(service.getMediaPlayer().isPlaying());
        assertTrue(texts(screen.findViewById(R.id.include)).contains("Morning Light"));
        assertEquals(Arrays.asList(1), marked(list));

        drag(list, 1, 2); // the playing song one down: it keeps playing
        assertEquals(Arrays.asList("City Walk", "Night Drive", "Morning Light", "Evening Rain"), titles(service.getSongQueue()));
        // The playing row moving from 1 to 2 carries the position with it.
        assertEquals(2, service.getSongPosition());
        assertEquals(Arrays.asList(2), marked(list));
        assertTrue(service.getMediaPlayer().isPlaying());

        // Removing row 0, which sits before the playing row, shifts everything up one. The
        // position drops from 2 to 1 and the list matches the queue.
        swipe(list, 0);
        assertEquals(Arrays.asList("Night Drive", "Morning Light", "Evening Rain"), titles(service.getSongQueue()));
        assertEquals(titles(service.getSongQueue()), titles(list));
        assertEquals(1, service.getSongPosition());

        // Row actions: share, add to playlist, edit tags
        ShadowActivity shadow = shadowOf(screen);
        Song drive = service.getSongQueue().get(0);
        overflow(screen, list, 0, "Share");
        // Share starts a chooser. The share intent sits in its EXTRA_INTENT and streams the song's
        // media store URI.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.asList(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, drive.getId())),
                share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        long road = MediaUtils.createPlaylist(app, "Road");
        // Add to playlist opens a second popup that lists playlists, and the playlist is picked by
        // name.
        overflow(screen, list, 0, "Add to playlist");
        choose(screen, "Road");
        assertEquals(Arrays.asList(drive), MediaUtils.getPlaylistSongs(app, road));
        overflow(screen, list, 0, "Edit tags");
        ShadowActivity.IntentForResult edit = shadow.getNextStartedActivityForResult();
        assertEquals(TagEditActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(drive, edit.intent.getParcelableExtra("SONG"));
        // An OK result with new tags renames the row in place once the looper has idled.
        shadow.receiveResult(edit.intent, Activity.RESULT_OK,
                new Intent().putExtra("TITLE", "Late Drive").putExtra("ALBUM", "Streets").putExtra("ARTIST", "Tom Lake"));
        idle();
        assertEquals("Late Drive", titles(list).get(0));
    }

    @Test
    public void removingThePlayingRowPlaysTheNextDeleteAsksForAccessAndAnEmptyQueueStops() {
        QueueActivity screen = open();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        drag(list, 0, 2); // a row passing the playing one moves the playing position
        assertEquals(Arrays.asList("Morning Light", "Night Drive", "City Walk", "Evening Rain"), titles(service.getSongQueue()));
        // Morning Light was playing at 1. City Walk moving from 0 to past it shifts Morning Light
        // to 0.
        assertEquals(0, service.getSongPosition());

        // Row 3 is Evening Rain. Tapping it makes the last row the playing one before it is swiped
        // away.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        deliverServiceStarts();
        swipe(list, 3); // the playing last row: playback goes on from the first
        assertEquals(0, service.getSongPosition());
        assertTrue(service.getMediaPlayer().isPlaying());
        // The first text of the now-playing include is the new song's title.
        assertEquals("Morning Light", texts(screen.findViewById(R.id.include)).get(0));
        assertEquals(Arrays.asList(0), marked(list));

        // Delete: the app first asks for the storage tree, then deletes the file and the row
        Song drive = service.getSongQueue().get(1);
        // Delete takes two confirmations: first the delete dialog, then a dialog whose positive
        // button leads to picking the storage tree.
        overflow(screen, list, 1, "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "Select"
        idle();
        ShadowActivity.IntentForResult tree = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.intent.getAction());
        // Returning a tree URI with RESULT_OK lets the delete go on, and the file, its media store
        // row and its queue entry all go.
        shadowOf(screen).receiveResult(tree.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A")));
        idle();
        assertFalse(new File(drive.getPath()).exists());
        assertNull(MediaUtils.getSongByPath(app, drive.getPath()));
        assertEquals(Arrays.asList("Morning Light", "City Walk"), titles(service.getSongQueue()));
        assertEquals(titles(service.getSongQueue()), titles(list));

        // Swiping the two remaining rows empties the queue. That stops playback, takes the service
        // out of the foreground and clears notification 921.
        swipe(list, 1);
        swipe(list, 0);
        assertTrue(service.getSongQueue().isEmpty());
        assertFalse(service.getMediaPlayer().isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(921));
    }

    private QueueActivity open() {
        // A plain intent without extras; setup() creates, starts and resumes the screen, and the
        // idle lets its first bind and layout finish.
        controller = Robolectric.buildActivity(QueueActivity.class, new Intent(app, QueueActivity.class)).setup();
        idle();
        return controller.get();
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // The first text of each bound row is its title. Every row must be laid out, or the
            // holder lookup returns null.
            titles.add(texts(list.findViewHolderForAdapterPosition(i).itemView).get(0));
        }
        return titles;
    }

    /** The rows showing the playing mark. */
    private static List<Integer> marked(RecyclerView list) {
        List<Integer> marked = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // isShown is true only when the overlay and all its parents are visible, so a row with
            // a hidden overlay does not count.
            if (list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.playing_overlay).isShown()) {
                marked.add(i);
            }
        }
        return marked;
    }

    /**
     * Holds the row's drag handle and moves it over the row at the target position. Kept off the
     * list's edges: a row held there makes the list scroll on every frame, endlessly on the host.
     */
    private static void drag(RecyclerView list, int from, int to) {
        View row = list.findViewHolderForAdapterPosition(from).itemView;
        View handle = row.findViewById(R.id.queue_drag_handle);
        int[] at = new int[2];
        int[] origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // Starts at the handle's centre in list coordinates and moves (to - from + 0.4 * sign) row
        // heights. From 1 to 2 that is 1.4 heights down, and from 0 to 2 it is 2.4, which passes
        // the target row's middle but stops short of the next row.
        gesture(list, at[0] - origin[0] + handle.getWidth() / 2f, at[1] - origin[1] + handle.getHeight() / 2f,
                0, (to - from + Math.signum(to - from) * 0.4f) * row.getHeight());
    }

    private static void swipe(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // A horizontal swipe of 80% of the list width, starting from the row's centre. This is the
        // gesture the tests use to remove a row.
        gesture(list, list.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, list.getWidth() * 0.8f, 0);
    }

    /**
     * A finger pressing on the list, moving in steps by (dx, dy) and lifting. The list is drawn
     * after each step as a phone draws its frames: ItemTouchHelper moves and ends its row
     * animations while drawing, which the host does not do by itself.
     */
    private static void gesture(RecyclerView list, float x, float y, float dx, float dy) {
        // An offscreen canvas the size of the list, used only to draw frames into.
        Canvas frame = new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888));
        long down = SystemClock.uptimeMillis();
        // Steps 0 to 11 give twelve events. Step 0 is DOWN, steps 1 to 10 are MOVE with f = step /
        // 10 reaching the full offset at 10, and step 11 is UP, still at f = 1 because of the min.
        for (int step = 0; step <= 11; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float f = Math.min(step, 10) / 10f;
            // Every event carries the same DOWN time, which ties them into one gesture, and each
            // is recycled after dispatch.
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + dx * f, y + dy * f, 0);
            list.dispatchTouchEvent(event);
            event.recycle();
            // 20 ms of looper time per step, then a draw so the helper's pending moves run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            list.draw(frame);
        }
        // Fifty more frames, one second of looper time, for the release animation to finish.
        for (int frames = 0; frames < 50; frames++) { // the row's animation
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            list.draw(frame);
        }
    }

    private static void overflow(Activity screen, RecyclerView list, int position, String item) {
        // Opens the row's overflow popup, then taps the named item in it.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imageButton_overflow).performClick();
        idle();
        choose(screen, item);
    }

    /** Taps the item of the popup menu on top of the screen. */
    private static void choose(Activity screen, String item) {
        // The popup is the last view added to the window manager, so the last entry is taken.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews();
        ListView menu = listIn(windows.get(windows.size() - 1));
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (texts(menu.getChildAt(i)).contains(item)) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        // If no item has the wanted text, fails with the texts the menu did show.
        throw new AssertionError("No " + item + " in " + texts(menu));
    }

    private static ListView listIn(View view) {
        // Depth-first search that returns the first ListView under view, or null if there is none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }
}
