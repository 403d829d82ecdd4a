/*
 * Maps a theme position to resources held in pairs of arrays: positions below the base array's
 * length index the base array, and larger ones index a matching pro array at position minus base
 * length minus one. Two methods set the found drawable as a background, on the window's decor view
 * or on MainActivity's navigation view, and three return the resource id for the caller to use.
 * Every path recycles each TypedArray it obtained.
 */
package com.zensanix.musicplayermp3;

import android.content.res.TypedArray;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.zensanix.musicplayermp3.activities.MainActivity;

public class ThemeUtils {

    private static final String TAG = ThemeUtils.class.getSimpleName();

    public static void applyWindowTheme(AppCompatActivity context, int position){
        TypedArray baseArray = context.getResources().obtainTypedArray(R.array.theme_array);
        // For example, with 10 base themes, position 4 uses base entry 4 and position 11 uses pro
        // entry 0.
        int length = baseArray.length();
        if(position < baseArray.length()){
            int resourceId = baseArray.getResourceId(position,0);
            context.getWindow().getDecorView().setBackgroundResource(resourceId);
            // TypedArray is a pooled resource, so each one obtained is recycled once its id has
            // been read; the else branch recycles both.
            baseArray.recycle();
        } else{
            TypedArray proArray = context.getResources().obtainTypedArray(R.array.theme_pro_array);
            int resourceId = proArray.getResourceId(position-length-1,0);
            context.getWindow().getDecorView().setBackgroundResource(resourceId);
            proArray.recycle();
            baseArray.recycle();
        }
    }

    public static void applyNavigationTheme(AppCompatActivity context, int position){
        TypedArray baseArray = context.getResources().obtainTypedArray(R.array.theme_drawer_back);
        int length = baseArray.length();
        Log.d(TAG, "setNavigationTheme: length "+length);
        if(position < baseArray.length()){
            int resourceId = baseArray.getResourceId(position,0);
            ((MainActivity)context).getNavigationView().setBackgroundResource(resourceId);
            baseArray.recycle();
        } else{
           TypedArray proArray = context.getResources().obtainTypedArray(R.array.theme_pro_drawer);
            int resourceId = proArray.getResourceId(position-length-1,0);
            ((MainActivity)context).getNavigationView().setBackgroundResource(resourceId);
            proArray.recycle();
            baseArray.recycle();
        }
    }

    public static int getAccentThemeRes(AppCompatActivity context, int position){
        TypedArray baseArray = context.getResources().obtainTypedArray(R.array.theme_accent);
        int resourceId;
        int length = baseArray.length();
        Log.d(TAG, "setNavigationTheme: length "+length);
        if(position < baseArray.length()){
            // getResourceId returns its default of 0 when the entry holds no resource id.
            resourceId = baseArray.getResourceId(position,0);
            baseArray.recycle();
        } else{
            TypedArray proArray = context.getResources().obtainTypedArray(R.array.theme_pro_accent);
            resourceId = proArray.getResourceId(position-length-1,0);
            proArray.recycle();
            baseArray.recycle();
        }
        return resourceId;
    }

    public static int getToolColorRes(AppCompatActivity context, int position) {
        TypedArray baseArray = context.getResources().obtainTypedArray(R.array.theme_tool_color);
        int resourceId;
        int length = baseArray.length();
        Log.d(TAG, "setNavigationTheme: length "+length);
        if(position < baseArray.length()){
            resourceId = baseArray.getResourceId(position,0);
            baseArray.recycle();
        } else{
            TypedArray proArray = context.getResources().obtainTypedArray(R.array.theme_pro_tool_color);
            // The same base/pro split as the other lookups, applied to the tool color arrays.
            resourceId = proArray.getResourceId(position-length-1,0);
            proArray.recycle();
            baseArray.recycle();
        }
        return resourceId;
    }

    public static int getThemeRes(AppCompatActivity context, int position) {
        TypedArray baseArray = context.getResources().obtainTypedArray(R.array.theme_array);
        int length = baseArray.length();
        int resourceId;
        if(position < baseArray.length()){
            resourceId = baseArray.getResourceId(position,0);
            baseArray.recycle();
        } else{
            TypedArray proArray = context.getResources().obtainTypedArray(R.array.theme_pro_array);
            // Resolves against the same base and pro arrays as applyWindowTheme, so a given
            // position picks the same entry in both methods.
            resourceId = proArray.getResourceId(position-length-1,0);
            proArray.recycle();
            baseArray.recycle();

        }
        return resourceId;
    }
}
