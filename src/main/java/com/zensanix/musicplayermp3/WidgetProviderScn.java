package com.zensanix.musicplayermp3;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

/**
 * Home-screen widget. Its buttons send the play/pause, next and previous actions to
 * AudioPlayService.onStartCommand; the service itself keeps the title, art and play icon current.
 */
public class WidgetProviderScn extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_view);
        setControls(context, remoteViews);
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);

        // A running service fills in the current track through its own widget update. peekService
        // returns null when it is not running, and then the widget waits for the next playback.
        IBinder binder = peekService(context, new Intent(context, AudioPlayService.class));
        if (binder != null) {
            AudioPlayService service = ((AudioPlayService.LocalBinder) binder).getService();
            if (!service.getSongQueue().isEmpty()) {
                service.refreshPlayback();
            }
        }
    }

    /**
     * Wires the buttons. Every full widget update replaces the views, so the service's own updates
     * wire them too.
     */
    static void setControls(Context context, RemoteViews remoteViews) {
        remoteViews.setOnClickPendingIntent(R.id.widget_button_play, serviceIntent(context, "com.scn.play_pause"));
        remoteViews.setOnClickPendingIntent(R.id.widget_button_next, serviceIntent(context, "com.scn.next"));
        remoteViews.setOnClickPendingIntent(R.id.widget_button_previous, serviceIntent(context, "com.scn.previous"));
    }

    private static PendingIntent serviceIntent(Context context, String action) {
        Intent intent = new Intent(context, AudioPlayService.class);
        intent.setAction(action);
        return PendingIntent.getService(context, 0, intent, 0);
    }
}
