package com.zensanix.musicplayermp3;

import android.content.res.TypedArray;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.zensanix.musicplayermp3.activities.MainActivity;

/**
 * Positions below the base array's length index it directly. Larger positions index the matching
 * pro array at position-length-1; with a base length of 10, position 12 reads pro entry 1.
 */
public class ThemeUtils {

    private static final String TAG = ThemeUtils.class.getSimpleName();

    public static void applyWindowTheme(AppCompatActivity context, int position){
        TypedArray ta = context.getResources().obtainTypedArray(R.array.theme_array);
        int length = ta.length();
        if(position < ta.length()){
            // getResourceId returns the default 0 when the entry is not a resource, and
            // setBackgroundResource(0) removes the background.
            int resourceId = ta.getResourceId(position,0);
            context.getWindow().getDecorView().setBackgroundResource(resourceId);
            ta.recycle();
        } else{
            TypedArray taPro = context.getResources().obtainTypedArray(R.array.theme_pro_array);
            int resourceId = taPro.getResourceId(position-length-1,0);
            context.getWindow().getDecorView().setBackgroundResource(resourceId);
            taPro.recycle();
            ta.recycle();
        }
    }

    /**
     * Casts context to MainActivity, so it only works for that activity.
     */
    public static void applyNavigationTheme(AppCompatActivity context, int position){
        TypedArray ta = context.getResources().obtainTypedArray(R.array.theme_drawer_back);
        int length = ta.length();
        Log.d(TAG, "setNavigationTheme: length "+length);
        if(position < ta.length()){
            int resourceId = ta.getResourceId(position,0);
            ((MainActivity)context).getNavigationView().setBackgroundResource(resourceId);
            ta.recycle();
        } else{
           TypedArray taPro = context.getResources().obtainTypedArray(R.array.theme_pro_drawer);
            int resourceId = taPro.getResourceId(position-length-1,0);
            ((MainActivity)context).getNavigationView().setBackgroundResource(resourceId);
            taPro.recycle();
            ta.recycle();
        }
    }

    public static int getAccentThemeRes(AppCompatActivity context, int position){
        TypedArray ta = context.getResources().obtainTypedArray(R.array.theme_accent);
        int resourceId;
        int length = ta.length();
        Log.d(TAG, "setNavigationTheme: length "+length);
        if(position < ta.length()){
            resourceId = ta.getResourceId(position,0);
            ta.recycle();
        } else{
            TypedArray taPro = context.getResources().obtainTypedArray(R.array.theme_pro_accent);
            resourceId = taPro.getResourceId(position-length-1,0);
            taPro.recycle();
            ta.recycle();
        }
        return resourceId;
    }

    public static int getToolColorRes(AppCompatActivity context, int position) {
        TypedArray ta = context.getResources().obtainTypedArray(R.array.theme_tool_color);
        int resourceId;
        int length = ta.length();
        Log.d(TAG, "setNavigationTheme: length "+length);
        if(position < ta.length()){
            resourceId = ta.getResourceId(position,0);
            ta.recycle();
        } else{
            TypedArray taPro = context.getResources().obtainTypedArray(R.array.theme_pro_tool_color);
            resourceId = taPro.getResourceId(position-length-1,0);
            taPro.recycle();
            ta.recycle();
        }
        return resourceId;
    }

    /**
     * Reads the same arrays as applyWindowTheme, so a position gives a matching theme and window
     * background.
     */
    public static int getThemeRes(AppCompatActivity context, int position) {
        TypedArray ta = context.getResources().obtainTypedArray(R.array.theme_array);
        int length = ta.length();
        int resourceId;
        if(position < ta.length()){
            resourceId = ta.getResourceId(position,0);
            ta.recycle();
        } else{
            TypedArray taPro = context.getResources().obtainTypedArray(R.array.theme_pro_array);
            resourceId = taPro.getResourceId(position-length-1,0);
            taPro.recycle();
            ta.recycle();

        }
        return resourceId;
    }
}
