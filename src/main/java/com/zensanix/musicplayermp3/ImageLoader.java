/*
 * Returns Glide's request manager for a context or activity, cast to AppRequestManager; a manager
 * of another type would throw ClassCastException.
 */
package com.zensanix.musicplayermp3;

import android.content.Context;

import com.bumptech.glide.Glide;

final public class ImageLoader {
    public static AppRequestManager with(Context context) {
        return (AppRequestManager) Glide.with(context);
    }
    public static AppRequestManager with(android.support.v4.app.FragmentActivity activity) {
        return (AppRequestManager) Glide.with(activity);
    }
}
