package com.zensanix.musicplayermp3;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zensanix.musicplayermp3.model.Song;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import host.MediaStoreProvider;
import host.ShadowMediaScannerConnection;

import static org.robolectric.Shadows.shadowOf;

/**
 * Every test runs on the media-store stand-in filled from the sample files in stubs/music (four
 * songs: two albums by two artists), with the real playback service bound as a phone binds it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaScannerConnection.class)
public abstract class TestBase {

    protected Application app;
    protected AudioPlayService service;
    private final List<ActivityController<?>> launched = new ArrayList<>();

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MediaStoreProvider.install(new File("stubs/music"));
        service = Robolectric.buildService(AudioPlayService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayService.class),
                service.onBind(new Intent(app, AudioPlayService.class)));
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : launched) {
            controller.pause().stop().destroy();
        }
        Glide.tearDown();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen; it is closed after the test, so it stops hearing the service. */
    protected <T extends Activity> T launch(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        launched.add(controller);
        idle();
        return controller.get();
    }

    /** The media store's song of that title. */
    protected Song song(String title) {
        for (Song song : MediaUtils.getSongs(app, "title_key")) {
            if (song.getTitle().equals(title)) {
                return song;
            }
        }
        throw new AssertionError("No song " + title);
    }

    /** Hands each intent sent with startService to the service, as the system does. */
    protected void deliverServiceStarts() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
        }
        idle();
    }

    /** The texts of every shown TextView under the view, in screen order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
