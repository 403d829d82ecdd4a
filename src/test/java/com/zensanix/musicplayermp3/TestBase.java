package com.zensanix.musicplayermp3;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.executor.GlideExecutor;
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
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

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
    /**
     * Every controller started through launch, in start order, so closeScreens can take each one
     * down after the test.
     */
    private final List<ActivityController<?>> launched = new ArrayList<>();

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MediaStoreProvider.install(new File("stubs/music"));
        // Glide loads on the main looper, so idle() settles them
        Constructor<GlideExecutor> executor = GlideExecutor.class.getDeclaredConstructor(ExecutorService.class);
        executor.setAccessible(true);
        // execute only posts the task to the main looper, so Glide work runs when a test calls
        // idle and not on background threads. The shutdown methods do nothing, and
        // awaitTermination reports true at once, so waits during teardown return immediately.
        GlideExecutor inPlace = executor.newInstance(new AbstractExecutorService() {
            @Override
            public void execute(Runnable command) {
                new Handler(Looper.getMainLooper()).post(command);
            }

            @Override
            public void shutdown() {
            }

            @Override
            public List<Runnable> shutdownNow() {
                return new ArrayList<>();
            }

            @Override
            public boolean isShutdown() {
                return false;
            }

            @Override
            public boolean isTerminated() {
                return false;
            }

            @Override
            public boolean awaitTermination(long timeout, TimeUnit unit) {
                return true;
            }
        });
        // The same executor serves the source, disk-cache and animation pools, so every Glide
        // stage runs on the main looper.
        Glide.init(app, new GlideBuilder().setSourceExecutor(inPlace).setDiskCacheExecutor(inPlace)
                .setAnimationExecutor(inPlace));
        // create runs onCreate, and idle lets anything it posted finish before the binder is
        // handed out.
        service = Robolectric.buildService(AudioPlayService.class).create().get();
        idle();
        // Without this registration, bindService from an activity would not connect to this
        // service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayService.class),
                service.onBind(new Intent(app, AudioPlayService.class)));
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : launched) {
            // Each screen goes through pause, stop and destroy in lifecycle order, so it stops
            // listening to the service before the next test.
            controller.pause().stop().destroy();
        }
        Glide.tearDown();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the bar where the given progress lies, as a finger sets it. */
    protected static void drag(SeekBar bar, int progress) {
        // The tap point is the left padding plus the track's share for the progress. For example,
        // with width 220, 10 px padding on each side, max 100 and progress 50, x = 10 + 200 * 50 /
        // 100f = 110.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                * progress / (float) bar.getMax();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time, halfway up the bar, make one tap rather
        // than a drag.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    /** The songs' titles, in list order. */
    protected static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) {
            titles.add(song.getTitle());
        }
        return titles;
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
        // The first song in title_key order whose title matches exactly is returned. An unknown
        // title fails the test with its name.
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
        // Started-service intents are drained until none are left. Each one is passed with flags 0
        // and start id 1.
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
        // isShown is false when the view or any ancestor is hidden, so the whole hidden subtree is
        // skipped. Children are visited depth-first in child order.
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
