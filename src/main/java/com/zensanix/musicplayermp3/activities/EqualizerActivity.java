/*
 * Drives three audio effects (a five-band equalizer, bass boost and virtualizer) on the audio
 * session of the media player held by a bound AudioPlayService. The widgets are wired in onCreate,
 * the service is bound in onResume and unbound in onPause, and the equalizer toggle lives in the
 * options menu, so its state is restored only in onCreateOptionsMenu. Seek bar moves and spinner
 * picks become effect parameters on the service's effect objects, while each switch creates its
 * effect when turned on and releases it when turned off. Positions and switch states persist in
 * the default SharedPreferences under fixed string keys, which the load, restore and apply methods
 * read back. Every effect call depends on playService being connected, and many are wrapped in
 * try/catch blocks that print or drop the failure.
 */
package com.zensanix.musicplayermp3.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zensanix.musicplayermp3.AudioPlayService;
import com.zensanix.musicplayermp3.R;
import com.zensanix.musicplayermp3.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the single listener for the preset spinner, both effect switches and all seven seek
 * bars, and tells the sources apart by view id in each callback.
 */
public class EqualizerActivity extends AppCompatActivity implements
        AdapterView.OnItemSelectedListener,CompoundButton.OnCheckedChangeListener,SeekBar.OnSeekBarChangeListener{

    private SeekBar seekBar60Hz;
    private SeekBar seekBar230Hz;
    private SeekBar seekBar910Hz;
    private SeekBar seekBar3_6kHz;
    private SeekBar seekBar14kHz;
    private SeekBar bassBoostSeekBar;
    private SeekBar virtualizerSeekBar;

    private TextView bassBoostPercentText;
    private TextView virtualizerPercentText;

    private Spinner presetSpinner;
    private SwitchCompat equalizerSwitch;
    private SwitchCompat bassBoostSwitch;
    private SwitchCompat virtualizerSwitch;

    /**
     * Set asynchronously by serviceConnection and cleared in onPause, so it is null from the pause
     * until the next connection, and effect calls made in that gap fail.
     */
    private AudioPlayService playService;
    /**
     * Band positions (0..31) most recently read from preferences by loadEqualizerSettings,
     * showDisabledBands or applyBandSettings. Each is read and then used straight away, and
     * nothing depends on the value between calls.
     */
    private int band60HzSaved;
    private int band230HzSaved;
    private int band910HzSaved;
    private int band3_6kHzSaved;
    private int band14kHzSaved;
    /**
     * Bass boost and virtualizer strengths (0..1000), read in onCreate and again in
     * restoreBassBoost or restoreVirtualizer.
     */
    private int bassBoostPosition;
    private int virtualizerPosition;



    /**
     * Binding is asynchronous, so nothing in onCreate or onResume can rely on playService being
     * set yet.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only if AudioPlayService hands back its LocalBinder from onBind.
            playService = ((AudioPlayService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.eq_screen);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Loads the saved theme into MainActivity's static field before it is applied to this
        // window.
        MainActivity.themeIndex = sharedPref.getInt("theme_index", 0);

        ThemeUtils.applyWindowTheme(this, MainActivity.themeIndex);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_eq);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.equalizer));

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        bassBoostSwitch = (SwitchCompat)findViewById(R.id.Switch_bass_boost);
        virtualizerSwitch = (SwitchCompat)findViewById(R.id.Switch_virtualizer);
        bassBoostPercentText = (TextView)findViewById(R.id.text_bass_boost_percent);
        virtualizerPercentText = (TextView)findViewById(R.id.text_virtualizer_percent);

        seekBar60Hz = (SeekBar) findViewById(R.id.seekBar_60Hz);
        // Tints the bar's progress drawable white. The same four steps repeat for each of the five
        // band bars.
        seekBar60Hz.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        seekBar60Hz.setOnSeekBarChangeListener(this);
        // Gives each band a range of 0..31 with 16 as the centre, and setBandFromProgress turns
        // each step into 100 millibels. Setting 16 here runs before the service is bound, so the
        // band call it triggers fails silently.
        seekBar60Hz.setMax(31);
        seekBar60Hz.setProgress(16);
        seekBar230Hz = (SeekBar) findViewById(R.id.seekBar_230Hz);
        seekBar230Hz.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        seekBar230Hz.setOnSeekBarChangeListener(this);
        seekBar230Hz.setMax(31);
        seekBar230Hz.setProgress(16);
        seekBar910Hz = (SeekBar) findViewById(R.id.seekBar_910Hz);
        seekBar910Hz.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        seekBar910Hz.setOnSeekBarChangeListener(this);
        seekBar910Hz.setMax(31);
        seekBar910Hz.setProgress(16);
        seekBar3_6kHz = (SeekBar) findViewById(R.id.seekBar_3_6kHz);
        seekBar3_6kHz.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        seekBar3_6kHz.setOnSeekBarChangeListener(this);
        seekBar3_6kHz.setMax(31);
        seekBar3_6kHz.setProgress(16);
        seekBar14kHz = (SeekBar) findViewById(R.id.seekBar_14kHz);
        seekBar14kHz.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        seekBar14kHz.setOnSeekBarChangeListener(this);
        seekBar14kHz.setMax(31);
        seekBar14kHz.setProgress(16);

        bassBoostSeekBar = (SeekBar)findViewById(R.id.seekBar_bass_boost);
        // A range of 0..1000 goes straight into setStrength, and the label shows progress / 10 as
        // a percent, so 550 reads as 55%.
        bassBoostSeekBar.setMax(1000);
        bassBoostSeekBar.setOnSeekBarChangeListener(this);

        virtualizerSeekBar = (SeekBar)findViewById(R.id.seekBar_virtualizer);
        virtualizerSeekBar.setMax(1000);
        virtualizerSeekBar.setOnSeekBarChangeListener(this);

        presetSpinner = (Spinner) findViewById(R.id.preset_spinner);

        // The item order must match the positions in onItemSelected: 1 to 10 each pick a preset,
        // while 0 has no branch there, so choosing it leaves the bands unchanged.
        List<String> spinnerList = new ArrayList<>();
        spinnerList.add(getResources().getString(R.string.preset_custom));
        spinnerList.add(getResources().getString(R.string.preset_classical));
        spinnerList.add(getResources().getString(R.string.preset_normal));
        spinnerList.add(getResources().getString(R.string.preset_flat));
        spinnerList.add(getResources().getString(R.string.preset_folk));
        spinnerList.add(getResources().getString(R.string.preset_dance));
        spinnerList.add(getResources().getString(R.string.preset_hip_hop));
        spinnerList.add(getResources().getString(R.string.preset_heavy_metal));
        spinnerList.add(getResources().getString(R.string.preset_jazz));
        spinnerList.add(getResources().getString(R.string.preset_rock));
        spinnerList.add(getResources().getString(R.string.preset_pop));

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_row, spinnerList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        presetSpinner.setAdapter(dataAdapter);
        presetSpinner.setOnItemSelectedListener(this);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean bassBoostSwitchCheck = prefs.getBoolean("BASS_BOOST_SWITCH",false);
        boolean virtualizerSwitchCheck = prefs.getBoolean("VIRTUALIZER_SWITCH",false);
        bassBoostPosition = prefs.getInt("BASS_SEEK_POSITION",0);
        virtualizerPosition = prefs.getInt("VIRTUALIZER_SEEK_POSITION",0);

        // Both branches set the same progress and label, and differ only in the checked and
        // enabled state. The switch listeners are attached only after this block, so restoring a
        // checked switch does not try to build an effect before the service exists.
        if(bassBoostSwitchCheck){
            bassBoostSwitch.setChecked(true);
            bassBoostSeekBar.setEnabled(true);
            bassBoostSeekBar.setProgress(bassBoostPosition);
            bassBoostPercentText.setText((bassBoostPosition / 10) + "%");
        }else {
            bassBoostSwitch.setChecked(false);
            bassBoostSeekBar.setEnabled(false);
            bassBoostSeekBar.setProgress(bassBoostPosition);
            bassBoostPercentText.setText((bassBoostPosition / 10) + "%");
        }

        if(virtualizerSwitchCheck){
            virtualizerSwitch.setChecked(true);
            virtualizerSeekBar.setEnabled(true);
            virtualizerSeekBar.setProgress(virtualizerPosition);
            virtualizerPercentText.setText((virtualizerPosition / 10) + "%");
        }else {
            virtualizerSwitch.setChecked(false);
            virtualizerSeekBar.setEnabled(false);
            virtualizerSeekBar.setProgress(virtualizerPosition);
            virtualizerPercentText.setText((virtualizerPosition / 10) + "%");
        }

        bassBoostSwitch.setOnCheckedChangeListener(this);
        virtualizerSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onResume() {

        // Binds only when no service is held. onPause nulls the reference, so every resume after a
        // pause binds again.
        if (playService==null) {
            bindAudioService();
        }

        super.onResume();
    }

    @Override
    protected void onPause() {

        final SharedPreferences seekBarPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final SharedPreferences.Editor editor = seekBarPrefs.edit();

        // equalizerSwitch is assigned only in onCreateOptionsMenu. If the menu is not built yet,
        // the first put throws and the catch skips this whole batch, including both effect switch
        // states.
        try {
            editor.putBoolean("EQUALIZER_SWITCH", equalizerSwitch.isChecked());
            editor.putInt("SPINNER_INDEX", presetSpinner.getSelectedItemPosition());
            editor.putBoolean("BASS_BOOST_SWITCH",bassBoostSwitch.isChecked());
            editor.putBoolean("VIRTUALIZER_SWITCH",virtualizerSwitch.isChecked());
            editor.apply();
        } catch (NullPointerException ignored) {
        }
        // Written outside the try, so the seven bar positions are stored even when the switch
        // states are not.
        saveAllSettings();

        // Clearing playService after unbinding is what makes the next onResume bind again.
        // Unbound even before onServiceConnected has run, so a pending binding is released too.
        unbindService(serviceConnection);
        playService = null;

        super.onPause();
    }

    private void bindAudioService() {
        // BIND_AUTO_CREATE creates the service if it is not already running.
        Intent intent = new Intent(this, AudioPlayService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        switch (buttonView.getId()){

            case R.id.Switch_bass_boost:

                // Reads the switch's own state instead of isChecked. Both come from the same
                // button, so the two agree.
                if(buttonView.isChecked()){
                    bassBoostSeekBar.setEnabled(true);

                    // Reuses an existing effect; otherwise it creates one at priority 0 on the
                    // player's audio session and reapplies the stored strength. If creation
                    // throws, the switch stays on and the bar stays enabled with no effect
                    // attached, so later strength changes hit the catch in onProgressChanged.
                    if(playService.getBassBoost() == null){

                        try{
                            playService.setBassBoost(new BassBoost(0,playService.getMediaPlayer().getAudioSessionId()));
                            playService.getBassBoost().setEnabled(true);
                            restoreBassBoost();

                        }catch(IllegalArgumentException | UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }else {
                        playService.getBassBoost().setEnabled(true);
                    }

                }else{
                    // The position is saved before the effect is released so restoreBassBoost can
                    // reapply it when the switch is turned on again. Nulling the service's field
                    // forces the next enable to build a fresh effect.
                    saveBassBoostPosition();
                    bassBoostSeekBar.setEnabled(false);

                    if(playService.getBassBoost() != null){
                        playService.getBassBoost().release();
                        playService.setBassBoost(null);
                    }
                }
                break;

            case R.id.Switch_virtualizer:

                // Mirrors the bass boost branch: reuse or create at priority 0, restore the stored
                // strength, and on switch-off save, release and null the field.
                if(buttonView.isChecked()){
                    virtualizerSeekBar.setEnabled(true);
                    if(playService.getVirtualizer() == null){

                        try{
                            playService.setVirtualizer(new Virtualizer(0,playService.getMediaPlayer().getAudioSessionId()));
                            playService.getVirtualizer().setEnabled(true);
                            restoreVirtualizer();

                        }catch(IllegalArgumentException | UnsupportedOperationException e){
                            e.printStackTrace();
                        }
                    } else {
                        playService.getVirtualizer().setEnabled(true);
                    }
                }else{
                    saveVirtualizerPosition();
                    virtualizerSeekBar.setEnabled(false);
                    if(playService.getVirtualizer() != null){
                        playService.getVirtualizer().release();
                        playService.setVirtualizer(null);
                    }
                }

                break;

            default:
                break;

        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Each of the five band bars forwards to setBandFromProgress with its band index 0..4.
        // This also runs for programmatic setProgress calls from presets and restores, not only
        // for user drags.
        switch(seekBar.getId()){

            case R.id.seekBar_60Hz:

                setBandFromProgress(progress, (short) 0);
                break;

            case R.id.seekBar_230Hz:

                setBandFromProgress(progress, (short) 1);
                break;

            case R.id.seekBar_910Hz:

                setBandFromProgress(progress, (short) 2);
                break;

            case R.id.seekBar_3_6kHz:

                setBandFromProgress(progress, (short) 3);
                break;

            case R.id.seekBar_14kHz:

                setBandFromProgress(progress, (short) 4);
                break;

            case R.id.seekBar_bass_boost:

                try {
                    // While no bass boost effect exists (switch off or creation failed), this call
                    // throws before setText, so the percent label does not move with the bar.
                    playService.getBassBoost().setStrength((short) progress);
                    bassBoostPercentText.setText((progress / 10) + "%");

                }catch(Exception e){
                    e.printStackTrace();
                }

                break;

            case R.id.seekBar_virtualizer:

                try{
                    // Same as bass boost: a missing virtualizer makes the call throw, and the
                    // label keeps its old value.
                    playService.getVirtualizer().setStrength((short) progress);
                    virtualizerPercentText.setText((progress / 10) + "%");

                }catch(Exception e){
                    e.printStackTrace();
                }

                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.eq_menu, menu);

        // The only place equalizerSwitch is assigned. It is the action view of the menu item, so
        // it exists only after the menu is inflated.
        equalizerSwitch = (SwitchCompat) menu.findItem(R.id.toggle_switch).getActionView();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean equalizerSwitchCheck = prefs.getBoolean("EQUALIZER_SWITCH",false);

        // Restoring either state moves the band bars, which sends each level through
        // onProgressChanged. That reaches the equalizer only if the service already holds one;
        // otherwise setBandFromProgress swallows the failure.
        if(equalizerSwitchCheck){
            equalizerSwitch.setChecked(true);
            loadEqualizerSettings();

        }else {
            equalizerSwitch.setChecked(false);
            showDisabledBands();
        }

        // Attached after the restore above, so the setChecked calls there neither create nor
        // release the equalizer.
        equalizerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    enableEqualizer();
                } else {
                    disableEqualizer();
                }
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        }
        else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        // Touching any band bar switches the spinner to position 0, the custom entry, which
        // onItemSelected ignores. Touching the bass boost or virtualizer bar leaves the preset
        // alone.
        switch (seekBar.getId()){
            case R.id.seekBar_bass_boost:
                break;
            case R.id.seekBar_virtualizer:
                break;
            default:
                presetSpinner.setSelection(0);
                break;
        }

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        try{

            // Each preset writes levels to the equalizer first and then moves the bars, and those
            // moves re-enter setBandFromProgress with the same levels. If the equalizer is null,
            // the first setBandLevel throws before any bar moves, and the catch below absorbs it.
            if (position == 1) {
                applyClassicalPreset();

            } else if (position == 2) {
                applyNormalPreset();

            } else if (position == 3) {
                applyFlatPreset();

            } else if (position == 4) {
                applyFolkPreset();

            } else if (position == 5) {
                applyDancePreset();

            } else if (position == 6) {
                applyHipHopPreset();

            } else if (position == 7) {
                applyHeavyMetalPreset();

            } else if (position == 8) {
                applyJazzPreset();

            } else if (position == 9) {
                applyRockPreset();

            } else if (position == 10) {
                applyPopPreset();
            }

        } catch(NullPointerException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    private void saveBassBoostPosition(){

        final SharedPreferences seekBarPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final SharedPreferences.Editor editor = seekBarPrefs.edit();

        // Stores the bar's current progress, which restoreBassBoost reads back when the switch is
        // next turned on.
        editor.putInt("BASS_SEEK_POSITION",bassBoostSeekBar.getProgress());
        editor.apply();
    }

    private void restoreBassBoost(){

        final SharedPreferences seekBarPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads the preference rather than the bar. The value comes from saveBassBoostPosition,
        // saveAllSettings or, when neither has run, the default 0.
        bassBoostPosition = seekBarPrefs.getInt("BASS_SEEK_POSITION", 0);
        playService.getBassBoost().setStrength((short)bassBoostPosition);
    }

    private void saveVirtualizerPosition(){

        final SharedPreferences seekBarPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final SharedPreferences.Editor editor = seekBarPrefs.edit();

        // Virtualizer counterpart of saveBassBoostPosition, read back by restoreVirtualizer.
        editor.putInt("VIRTUALIZER_SEEK_POSITION",virtualizerSeekBar.getProgress());
        editor.apply();
    }

    private void restoreVirtualizer(){

        final SharedPreferences seekBarPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Same pattern as restoreBassBoost. The stored 0..1000 value fits in a short without
        // overflow.
        virtualizerPosition = seekBarPrefs.getInt("VIRTUALIZER_SEEK_POSITION", 0);
        playService.getVirtualizer().setStrength((short)virtualizerPosition);
    }

    private void enableEqualizer() {

        // Unlocks the bars and spinner before the equalizer exists. If creation below fails,
        // moving a bar changes only the UI.
        seekBar60Hz.setEnabled(true);
        seekBar230Hz.setEnabled(true);
        seekBar910Hz.setEnabled(true);
        seekBar3_6kHz.setEnabled(true);
        seekBar14kHz.setEnabled(true);
        presetSpinner.setEnabled(true);

        // Reuses an existing equalizer, or creates one at priority 0 on the player's session.
        // Creation errors are printed and the method carries on.
        if(playService.getEqualizer() == null){

            try{
                playService.setEqualizer(new Equalizer(0,playService.getMediaPlayer().getAudioSessionId()));
                playService.getEqualizer().setEnabled(true);

            }catch(IllegalArgumentException | UnsupportedOperationException e){
                e.printStackTrace();
            }
        } else {
            playService.getEqualizer().setEnabled(true);
        }

        // Pushes the stored band positions and the preset index into the equalizer that was just
        // created or re-enabled.
        applyBandSettings();
    }

    /**
     * Used on menu creation when the saved switch is on. Unlike applyBandSettings, it makes no
     * direct band calls and relies on onProgressChanged alone.
     */
    private void loadEqualizerSettings() {

        seekBar60Hz.setEnabled(true);
        seekBar230Hz.setEnabled(true);
        seekBar910Hz.setEnabled(true);
        seekBar3_6kHz.setEnabled(true);
        seekBar14kHz.setEnabled(true);
        presetSpinner.setEnabled(true);

        final SharedPreferences seekBarPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        band60HzSaved = seekBarPrefs.getInt("SEEKBAR_60HZ", 16);
        band230HzSaved = seekBarPrefs.getInt("SEEKBAR_230HZ", 16);
        band910HzSaved = seekBarPrefs.getInt("SEEKBAR_910HZ", 16);
        band3_6kHzSaved = seekBarPrefs.getInt("SEEKBAR_3_6KHZ", 16);
        band14kHzSaved = seekBarPrefs.getInt("SEEKBAR_14KHZ", 16);

        // The saved index defaults to 3, which onItemSelected maps to the flat preset.
        presetSpinner.setSelection(seekBarPrefs.getInt("SPINNER_INDEX", 3));

        seekBar60Hz.setProgress(band60HzSaved);
        seekBar230Hz.setProgress(band230HzSaved);
        seekBar910Hz.setProgress(band910HzSaved);
        seekBar3_6kHz.setProgress(band3_6kHzSaved);
        seekBar14kHz.setProgress(band14kHzSaved);
    }

    /**
     * Locks the bars, saves every position so the next enable can restore it, then releases the
     * equalizer and clears the service's reference. The next enable therefore always builds a new
     * one.
     */
    private void disableEqualizer() {

        seekBar60Hz.setEnabled(false);
        seekBar230Hz.setEnabled(false);
        seekBar910Hz.setEnabled(false);
        seekBar3_6kHz.setEnabled(false);
        seekBar14kHz.setEnabled(false);
        presetSpinner.setEnabled(false);

        saveAllSettings();

        if(playService.getEqualizer() != null){
            playService.getEqualizer().release();
            playService.setEqualizer(null);
        }
    }

    /**
     * Shows the saved band positions with the controls locked. The progress changes still pass
     * through onProgressChanged, and the band calls there succeed only if the service already
     * holds an equalizer.
     */
    private void showDisabledBands() {

        seekBar60Hz.setEnabled(false);
        seekBar230Hz.setEnabled(false);
        seekBar910Hz.setEnabled(false);
        seekBar3_6kHz.setEnabled(false);
        seekBar14kHz.setEnabled(false);
        presetSpinner.setEnabled(false);

        final SharedPreferences seekBarPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        band60HzSaved = seekBarPrefs.getInt("SEEKBAR_60HZ", 16);
        band230HzSaved = seekBarPrefs.getInt("SEEKBAR_230HZ", 16);
        band910HzSaved = seekBarPrefs.getInt("SEEKBAR_910HZ", 16);
        band3_6kHzSaved = seekBarPrefs.getInt("SEEKBAR_3_6KHZ", 16);
        band14kHzSaved = seekBarPrefs.getInt("SEEKBAR_14KHZ", 16);

        seekBar60Hz.setProgress(band60HzSaved);
        seekBar230Hz.setProgress(band230HzSaved);
        seekBar910Hz.setProgress(band910HzSaved);
        seekBar3_6kHz.setProgress(band3_6kHzSaved);
        seekBar14kHz.setProgress(band14kHzSaved);
    }

    /**
     * Writes all seven bar positions in one batch. The keys match those read by the load, restore
     * and apply methods.
     */
    private void saveAllSettings() {

        final SharedPreferences seekBarPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final SharedPreferences.Editor editor = seekBarPrefs.edit();

        editor.putInt("SEEKBAR_60HZ", seekBar60Hz.getProgress());
        editor.putInt("SEEKBAR_230HZ", seekBar230Hz.getProgress());
        editor.putInt("SEEKBAR_910HZ", seekBar910Hz.getProgress());
        editor.putInt("SEEKBAR_3_6KHZ", seekBar3_6kHz.getProgress());
        editor.putInt("SEEKBAR_14KHZ", seekBar14kHz.getProgress());
        editor.putInt("BASS_SEEK_POSITION",bassBoostSeekBar.getProgress());
        editor.putInt("VIRTUALIZER_SEEK_POSITION",virtualizerSeekBar.getProgress());

        editor.apply();
    }

    /**
     * Restores the bars and spinner from preferences and then sets every band directly.
     */
    private void applyBandSettings(){

        final SharedPreferences seekBarPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        band60HzSaved = seekBarPrefs.getInt("SEEKBAR_60HZ", 16);
        band230HzSaved = seekBarPrefs.getInt("SEEKBAR_230HZ", 16);
        band910HzSaved = seekBarPrefs.getInt("SEEKBAR_910HZ", 16);
        band3_6kHzSaved = seekBarPrefs.getInt("SEEKBAR_3_6KHZ", 16);
        band14kHzSaved = seekBarPrefs.getInt("SEEKBAR_14KHZ", 16);

        presetSpinner.setSelection(seekBarPrefs.getInt("SPINNER_INDEX", 3));

        seekBar60Hz.setProgress(band60HzSaved);
        seekBar230Hz.setProgress(band230HzSaved);
        seekBar910Hz.setProgress(band910HzSaved);
        seekBar3_6kHz.setProgress(band3_6kHzSaved);
        seekBar14kHz.setProgress(band14kHzSaved);

        // These direct calls set each band even when its bar already held the stored value and so
        // raised no progress callback.
        setBandFromProgress(band60HzSaved,(short)0);
        setBandFromProgress(band230HzSaved,(short)1);
        setBandFromProgress(band910HzSaved,(short)2);
        setBandFromProgress(band3_6kHzSaved,(short)3);
        setBandFromProgress(band14kHzSaved,(short)4);
    }

    // Maps a 0..31 seek bar position to a band level in millibels (16 is 0 dB)
    private void setBandFromProgress(int progress, short band){

        // Any exception, such as a null playService or equalizer or a level the device rejects, is
        // dropped, so a bar can move while the sound stays unchanged.
        try {

            // Values outside 0..31 are ignored, leaving that band at its previous level.
            if (progress >= 0 && progress <= 31) {
                if (progress == 16) {
                    playService.getEqualizer().setBandLevel(band, (short) 0);
                }else if (progress < 16) {

                    // Position 0 is set to -1500 directly, and position 1 also gives -(16 - 1) *
                    // 100 = -1500, so both ends of the range sit at ±1500 mB (31 gives (31 - 16) *
                    // 100 = 1500). For example, position 10 gives -600 and 25 gives 900.
                    if (progress == 0) {
                        playService.getEqualizer().setBandLevel(band, (short) -1500);

                    } else {
                        playService.getEqualizer().setBandLevel(band, (short) -((16 - progress) * 100));
                    }

                } else if (progress > 16) {
                    playService.getEqualizer().setBandLevel(band, (short) ((progress - 16) * 100));
                }
            }
        }catch(Exception ignored){
        }
    }

    /**
     * Levels are in millibels for bands 0..4, and each bar position is 16 + level / 100, so the
     * bar moves reproduce the same levels: 500 gives 21 and -200 gives 14. If the device exposes
     * fewer than five bands, a band call throws here and onItemSelected catches it.
     */
    private void applyClassicalPreset(){

        playService.getEqualizer().setBandLevel((short) 0, (short) 500);
        playService.getEqualizer().setBandLevel((short) 1, (short) 300);
        playService.getEqualizer().setBandLevel((short) 2, (short) -200);
        playService.getEqualizer().setBandLevel((short) 3, (short) 400);
        playService.getEqualizer().setBandLevel((short) 4, (short) 400);

        seekBar60Hz.setProgress(21);
        seekBar230Hz.setProgress(19);
        seekBar910Hz.setProgress(14);
        seekBar3_6kHz.setProgress(20);
        seekBar14kHz.setProgress(20);
    }

    /**
     * 300 on both outer bands gives position 19, and 0 gives the centre position 16.
     */
    private void applyNormalPreset(){

        playService.getEqualizer().setBandLevel((short) 0, (short) 300);
        playService.getEqualizer().setBandLevel((short) 1, (short) 0);
        playService.getEqualizer().setBandLevel((short) 2, (short) 0);
        playService.getEqualizer().setBandLevel((short) 3, (short) 0);
        playService.getEqualizer().setBandLevel((short) 4, (short) 300);

        seekBar60Hz.setProgress(19);
        seekBar230Hz.setProgress(16);
        seekBar910Hz.setProgress(16);
        seekBar3_6kHz.setProgress(16);
        seekBar14kHz.setProgress(19);
    }

    private void applyFlatPreset(){

        // Puts every band at 0 mB and every bar at the centre position 16. This is also the preset
        // the default spinner index 3 selects.
        playService.getEqualizer().setBandLevel((short) 0, (short) 0);
        playService.getEqualizer().setBandLevel((short) 1, (short) 0);
        playService.getEqualizer().setBandLevel((short) 2, (short) 0);
        playService.getEqualizer().setBandLevel((short) 3, (short) 0);
        playService.getEqualizer().setBandLevel((short) 4, (short) 0);

        seekBar60Hz.setProgress(16);
        seekBar230Hz.setProgress(16);
        seekBar910Hz.setProgress(16);
        seekBar3_6kHz.setProgress(16);
        seekBar14kHz.setProgress(16);
    }

    private void applyFolkPreset(){

        // The one cut here, -100 on band 4, maps to position 15 through -(16 - 15) * 100.
        playService.getEqualizer().setBandLevel((short) 0, (short) 300);
        playService.getEqualizer().setBandLevel((short) 1, (short) 0);
        playService.getEqualizer().setBandLevel((short) 2, (short) 0);
        playService.getEqualizer().setBandLevel((short) 3, (short) 200);
        playService.getEqualizer().setBandLevel((short) 4, (short) -100);

        seekBar60Hz.setProgress(19);
        seekBar230Hz.setProgress(16);
        seekBar910Hz.setProgress(16);
        seekBar3_6kHz.setProgress(18);
        seekBar14kHz.setProgress(15);
    }

    private void applyDancePreset(){

        // 600 on band 0 gives position 22, the highest value this preset uses.
        playService.getEqualizer().setBandLevel((short) 0, (short) 600);
        playService.getEqualizer().setBandLevel((short) 1, (short) 0);
        playService.getEqualizer().setBandLevel((short) 2, (short) 200);
        playService.getEqualizer().setBandLevel((short) 3, (short) 400);
        playService.getEqualizer().setBandLevel((short) 4, (short) 100);

        seekBar60Hz.setProgress(22);
        seekBar230Hz.setProgress(16);
        seekBar910Hz.setProgress(18);
        seekBar3_6kHz.setProgress(20);
        seekBar14kHz.setProgress(17);
    }

    private void applyHipHopPreset(){

        // Boosts or holds every band: 500, 300, 0, 100 and 300 become positions 21, 19, 16, 17 and
        // 19.
        playService.getEqualizer().setBandLevel((short) 0, (short) 500);
        playService.getEqualizer().setBandLevel((short) 1, (short) 300);
        playService.getEqualizer().setBandLevel((short) 2, (short) 0);
        playService.getEqualizer().setBandLevel((short) 3, (short) 100);
        playService.getEqualizer().setBandLevel((short) 4, (short) 300);

        seekBar60Hz.setProgress(21);
        seekBar230Hz.setProgress(19);
        seekBar910Hz.setProgress(16);
        seekBar3_6kHz.setProgress(17);
        seekBar14kHz.setProgress(19);
    }

    private void applyHeavyMetalPreset(){

        playService.getEqualizer().setBandLevel((short) 0, (short) 400);
        playService.getEqualizer().setBandLevel((short) 1, (short) 100);
        // 900 on band 2 gives position 25, the largest boost of any preset, still inside the ±1500
        // range.
        playService.getEqualizer().setBandLevel((short) 2, (short) 900);
        playService.getEqualizer().setBandLevel((short) 3, (short) 300);
        playService.getEqualizer().setBandLevel((short) 4, (short) 0);

        seekBar60Hz.setProgress(20);
        seekBar230Hz.setProgress(17);
        seekBar910Hz.setProgress(25);
        seekBar3_6kHz.setProgress(19);
        seekBar14kHz.setProgress(16);
    }

    private void applyJazzPreset(){

        // The only cut, -200 on band 2, becomes position 14, and 500 on band 4 becomes 21.
        playService.getEqualizer().setBandLevel((short) 0, (short) 400);
        playService.getEqualizer().setBandLevel((short) 1, (short) 200);
        playService.getEqualizer().setBandLevel((short) 2, (short) -200);
        playService.getEqualizer().setBandLevel((short) 3, (short) 200);
        playService.getEqualizer().setBandLevel((short) 4, (short) 500);

        seekBar60Hz.setProgress(20);
        seekBar230Hz.setProgress(18);
        seekBar910Hz.setProgress(14);
        seekBar3_6kHz.setProgress(18);
        seekBar14kHz.setProgress(21);
    }

    private void applyRockPreset(){

        // Near-mirror shape: 500 on the outer bands gives 21, and -100 in the middle gives 15.
        playService.getEqualizer().setBandLevel((short) 0, (short) 500);
        playService.getEqualizer().setBandLevel((short) 1, (short) 300);
        playService.getEqualizer().setBandLevel((short) 2, (short) -100);
        playService.getEqualizer().setBandLevel((short) 3, (short) 300);
        playService.getEqualizer().setBandLevel((short) 4, (short) 500);

        seekBar60Hz.setProgress(21);
        seekBar230Hz.setProgress(19);
        seekBar910Hz.setProgress(15);
        seekBar3_6kHz.setProgress(19);
        seekBar14kHz.setProgress(21);
    }

    private void applyPopPreset(){

        // -100 and -200 sit below the centre, at positions 15 and 14, which map back through -(16
        // - progress) * 100. The 500 peak on band 2 maps to 21.
        playService.getEqualizer().setBandLevel((short) 0, (short) -100);
        playService.getEqualizer().setBandLevel((short) 1, (short) 200);
        playService.getEqualizer().setBandLevel((short) 2, (short) 500);
        playService.getEqualizer().setBandLevel((short) 3, (short) 100);
        playService.getEqualizer().setBandLevel((short) 4, (short) -200);

        seekBar60Hz.setProgress(15);
        seekBar230Hz.setProgress(18);
        seekBar910Hz.setProgress(21);
        seekBar3_6kHz.setProgress(17);
        seekBar14kHz.setProgress(14);
    }
}
