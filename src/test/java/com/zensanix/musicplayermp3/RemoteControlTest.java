package com.zensanix.musicplayermp3;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.zensanix.musicplayermp3.model.Song;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget, the headset and media buttons, and unplugging. */
@Config(shadows = RemoteControlTest.ShadowWidgetHost.class, instrumentedPackages = "com.zensanix.musicplayermp3")
public class RemoteControlTest extends TestBase {

    @Test
    public void widgetButtonsControlPlaybackAndShowTheTitle() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(WidgetProviderScn.class, R.layout.widget_view);
        queue("Morning Light", "Evening Rain", "City Walk");

        click(widgets.getViewFor(widget), R.id.widget_button_play);
        assertTrue(service.getMediaPlayer().isPlaying());
        assertEquals("Morning Light", title(widgets.getViewFor(widget)));
        click(widgets.getViewFor(widget), R.id.widget_button_next);
        assertEquals("Evening Rain", title(widgets.getViewFor(widget)));
        click(widgets.getViewFor(widget), R.id.widget_button_previous);
        click(widgets.getViewFor(widget), R.id.widget_button_previous);
        assertEquals("City Walk", title(widgets.getViewFor(widget)));
        click(widgets.getViewFor(widget), R.id.widget_button_play);
        assertFalse(service.getMediaPlayer().isPlaying());
    }

    @Test
    public void mediaButtonsAndUnpluggingControlPlayback() {
        queue("Morning Light", "Evening Rain", "City Walk");
        // a new service's session is paused, so the first press plays (on a clock that has run a while)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        sessionPress(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(service.getMediaPlayer().isPlaying());
        deliverServiceStarts();

        // below API 21 the buttons reach RemoteClientReceiver; each press is a down and an up event
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(1, service.getSongPosition());
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(0, service.getSongPosition());
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(service.getMediaPlayer().isPlaying());

        // from API 21 on the system hands them to the active media session
        sessionPress(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(service.getMediaPlayer().isPlaying());
        sessionPress(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(1, service.getSongPosition());
        sessionPress(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(0, service.getSongPosition());
        // a double press skips one song, and the next press pauses
        sessionPress(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(1, service.getSongPosition());
        sessionPress(KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(service.getMediaPlayer().isPlaying());

        service.getMediaPlayer().start();
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(service.getMediaPlayer().isPlaying());
        service.getMediaPlayer().start();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertFalse(service.getMediaPlayer().isPlaying());
    }

    private void queue(String... titles) {
        ArrayList<Song> songs = new ArrayList<>();
        for (String title : titles) {
            songs.add(song(title));
        }
        service.setSongQueue(songs);
        service.getMediaPlayer().reset();
        service.prepareSongAt(0);
    }

    /** Taps a widget button: its PendingIntent starts the service with the button's action. */
    private void click(View widget, int button) {
        widget.findViewById(button).performClick();
        deliverServiceStarts();
    }

    private static String title(View widget) {
        return ((TextView) widget.findViewById(R.id.widget_textView_track_title)).getText().toString();
    }

    private void press(int keyCode) {
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, RemoteClientReceiver.class)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
            idle();
        }
        deliverServiceStarts();
    }

    /** Presses in quick succession, as the system's media session service delivers them to the service's session. */
    private void sessionPress(int... keyCodes) {
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        MediaSessionManager.RemoteUserInfo system = new MediaSessionManager.RemoteUserInfo("android", 1, 1000);
        for (int keyCode : keyCodes) {
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                ReflectionHelpers.callInstanceMethod((MediaSession) session.getMediaSession(), "dispatchMediaButton",
                        ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, system),
                        ClassParameter.from(Intent.class, new Intent(Intent.ACTION_MEDIA_BUTTON)
                                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode))));
            }
        }
        // a single headset press is told from a double one after the double-tap timeout
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The launcher's widget host: an update addressed to the provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }
}
