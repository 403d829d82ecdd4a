package com.zensanix.musicplayermp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Media-button receiver below API 21, where the media session callback is not attached. Key
 * presses become the play/pause, next and previous actions of AudioPlayService.onStartCommand.
 */
public class RemoteClientReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Each press arrives as a down and an up event; only the down event acts.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        String action = null;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                action = "com.scn.play_pause";
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                action = "com.scn.next";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                action = "com.scn.previous";
                break;
        }
        if (action != null) {
            Intent serviceIntent = new Intent(context, AudioPlayService.class);
            serviceIntent.setAction(action);
            context.startService(serviceIntent);
        }
    }
}
