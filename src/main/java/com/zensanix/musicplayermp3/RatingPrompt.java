/*
 * Decides on each call whether to ask the user to rate the app, keeping its counters in the
 * private "apprater" preferences. showRatingPrompt counts calls and records the time of the first
 * one; once both thresholds are passed it opens showRatingDialog. The dialog shares the same
 * editor, so its buttons either stop all future prompts or reset the counters.
 */
package com.zensanix.musicplayermp3;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

public class RatingPrompt {
    public static void showRatingPrompt(final Context context){
        final SharedPreferences prefs = context.getSharedPreferences("apprater",Context.MODE_PRIVATE);
        // Once the user has chosen to rate, nothing is counted or shown again.
        if(prefs.getBoolean("dontshowagain",false)){return;}

        final SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launchCount = prefs.getLong("launch_count",0) + 1;
        editor.putLong("launch_count",launchCount);


        // Get date of first launch
        Long dateFirstLaunch = prefs.getLong("date_firstlaunch",0);
        // Zero is the unset marker, and Remind later writes it back too, so the clock restarts
        // from the next call.
        if(dateFirstLaunch == 0L){
            dateFirstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch",dateFirstLaunch);
        }

        // Wait for at least 14 launches and a full 24 hours before opening dialog
        if (launchCount >= 14L && (System.currentTimeMillis() >= dateFirstLaunch + (24L*60*60*1000))){
            showRatingDialog(context,editor);
        }

        // This runs after show() returns, because the dialog does not block, so the new count is
        // saved before the user picks a button.
        editor.apply();
    }

    public static void showRatingDialog(final Context context, final SharedPreferences.Editor editor){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("If you enjoy using Music player MP3, please take a moment to rate it. Thanks for your support!")
                .setIcon(R.mipmap.ic_launcher)
                .setTitle("Rate Music player MP3")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(editor != null){
                            editor.putBoolean("dontshowagain",true);
                            // commit writes synchronously, so the flag is stored before the app
                            // hands off to the store.
                            editor.commit();
                        }
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.zensanix.musicplayermp3")));
                        } catch (ActivityNotFoundException anfe) {
                            // Falls back to the web store page when no app handles the market:
                            // scheme.
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=com.zensanix.musicplayermp3")));
                        }
                        dialog.dismiss();
                    }
                })
                .setNeutralButton("Remind later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if(editor != null){
                            editor.putLong("date_firstlaunch",0L);
                            editor.putLong("launch_count",0L);
                            editor.apply();
                        }
                    }
                })
                .setCancelable(false)
                .create()
                .show();


    }
}
