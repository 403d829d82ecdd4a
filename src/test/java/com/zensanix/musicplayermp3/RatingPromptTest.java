package com.zensanix.musicplayermp3;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import com.zensanix.musicplayermp3.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RatingPromptTest extends TestBase {

    private static final long HOUR = 60L * 60 * 1000;

    private MainActivity home;

    @Test
    public void ratingPromptWaitsFor14LaunchesAnd24Hours() {
        SharedPreferences rater = app.getSharedPreferences("apprater", 0);
        long now = System.currentTimeMillis();
        // 13th launch, first launch a day ago: too few launches
        rater.edit().putLong("launch_count", 12).putLong("date_firstlaunch", now - 25 * HOUR).commit();
        assertNull(startHome());
        // 14th launch: the prompt shows
        AlertDialog prompt = startHome();
        assertTrue(texts(prompt.getWindow().getDecorView()).contains("Rate Music player MP3"));
        // Remind later starts both waits again; the next launch is the first
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(0, rater.getLong("launch_count", -1));
        assertNull(startHome());
        assertEquals(1, rater.getLong("launch_count", -1));
        assertTrue(rater.getLong("date_firstlaunch", 0) >= now);

        // Enough launches but less than 24 hours: no prompt; a recreated home counts no launch
        rater.edit().putLong("launch_count", 20).putLong("date_firstlaunch", now - 23 * HOUR).commit();
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().recreate();
        idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(21, rater.getLong("launch_count", -1));

        // Rate now opens the store page and stops the prompt and the counting for good
        rater.edit().putLong("date_firstlaunch", now - 25 * HOUR).commit();
        startHome().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.zensanix.musicplayermp3",
                shadowOf(home).getNextStartedActivity().getDataString());
        assertNull(startHome());
        assertEquals(22, rater.getLong("launch_count", -1));
    }

    /** Starts home as the launcher does; the rating prompt it shows, or null. */
    private AlertDialog startHome() {
        int shown = ShadowDialog.getShownDialogs().size();
        home = launch(MainActivity.class, new Intent(app, MainActivity.class));
        Dialog latest = ShadowDialog.getLatestDialog();
        return ShadowDialog.getShownDialogs().size() == shown || !latest.isShowing() ? null : (AlertDialog) latest;
    }
}
