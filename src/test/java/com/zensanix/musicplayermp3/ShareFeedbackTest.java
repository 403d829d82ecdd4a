/*
 * Opens the home screen and clicks its share and feedback menu items, checking the intent each one
 * starts. Share gives a plain-text send carrying the store link. Feedback gives a chooser around a
 * mailto SENDTO whose subject is the app's name.
 */
package com.zensanix.musicplayermp3;

import android.content.Intent;

import com.zensanix.musicplayermp3.activities.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareFeedbackTest extends TestBase {

    @Test
    public void shareSendsStoreLinkAndFeedbackOpensMail() {
        MainActivity home = launch(MainActivity.class, new Intent(app, MainActivity.class));

        shadowOf(home).clickMenuItem(R.id.action_share);
        // Each click's intent is taken in turn from the activity's record of started intents.
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT),
                share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.zensanix.musicplayermp3"));

        shadowOf(home).clickMenuItem(R.id.action_feedback);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent is the one wrapped in the chooser's EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(app.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
