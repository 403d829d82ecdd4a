package com.zensanix.musicplayermp3.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.zensanix.musicplayermp3.R;
import com.zensanix.musicplayermp3.SettingsFragment;
import com.zensanix.musicplayermp3.ThemeUtils;

/**
 * Settings screen that hosts SettingsFragment under a toolbar with a white title.
 */
public class SetActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_lay);

        // Show toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.set_toolbar);
        toolbar.setTitle(R.string.action_settings);
        toolbar.setTitleTextColor(Color.WHITE);
        // Use the toolbar as the action bar
        setSupportActionBar(toolbar);

        // Display the fragment as the main content.
        getFragmentManager().beginTransaction().replace(R.id.settings_content,
                new SettingsFragment()).commit();

        // Go back when up button is pressed
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The up arrow behaves like the back key and leaves this screen.
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set activity theme to match user's theme choice
        int themeIndex = PreferenceManager.getDefaultSharedPreferences(SetActivity.this).getInt(
                "theme_index", 0);
        // theme_index is read on every resume, so the window follows the stored theme whenever the
        // screen returns to the foreground.
        ThemeUtils.applyWindowTheme(this, themeIndex);
    }
}
