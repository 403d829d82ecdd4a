/*
 * Builds the settings screen from pref_screen. The theme entry opens ThemeChooserActivity, and the
 * album view entry opens a list dialog whose choice is stored as an index under ALBUM_VIEW_MODE in
 * the default shared preferences and shown as the entry's summary.
 */
package com.zensanix.musicplayermp3;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;

import com.zensanix.musicplayermp3.activities.ThemeChooserActivity;

public class SettingsFragment extends PreferenceFragment {

    PreferenceScreen screen;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_screen);
        screen = getPreferenceScreen();

        final Preference themeDialog = screen.findPreference("preference_theme_dialog");
        final Preference albumViewOption = screen.findPreference("preference_album_view_option");

        // The stored index picks the label from album_view_option, defaulting to 1 when nothing
        // has been saved yet.
        albumViewOption.setSummary(getResources().getStringArray(R.array.album_view_option)
        [PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("ALBUM_VIEW_MODE",1)]);


        themeDialog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), ThemeChooserActivity.class));
                // Returning false leaves the click unhandled, so the preference's default handling
                // still runs.
                return false;
            }
        });

        albumViewOption.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(R.array.album_view_option, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's index in the same album_view_option array, so
                        // the stored value names one of its labels.
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                                .putInt("ALBUM_VIEW_MODE", which)
                                .apply();
                        // apply updates the in-memory preferences at once, so reading back here
                        // already sees the new choice.
                        albumViewOption.setSummary(getResources().getStringArray(R.array.album_view_option)
                        [PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("ALBUM_VIEW_MODE",1)]);
                    }
                });
                builder.show();
                return false;
            }
        });
    }
}
