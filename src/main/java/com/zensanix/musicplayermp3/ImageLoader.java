package com.zensanix.musicplayermp3;

import android.content.Context;

import com.a.a.e_2;

final public class ImageLoader {
    /**
     * Both overloads cast the result to AppRequestManager and throw ClassCastException if it is
     * another type.
     */
    public static AppRequestManager with(Context context) {
        return (AppRequestManager) e_2.b(context);
    }
    public static AppRequestManager with(android.support.v4.a.i activity) {
        return (AppRequestManager) e_2.a(activity);
    }
}
