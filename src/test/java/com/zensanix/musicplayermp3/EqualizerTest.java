package com.zensanix.musicplayermp3;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zensanix.musicplayermp3.activities.EqualizerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = EqualizerTest.FiveBandEqualizer.class)
public class EqualizerTest extends TestBase {

    private static final int[] BAR_IDS = {R.id.seekBar_60Hz, R.id.seekBar_230Hz, R.id.seekBar_910Hz,
            R.id.seekBar_3_6kHz, R.id.seekBar_14kHz};

    /**
     * The host's equalizer as a phone's five-band one answers Equalizer.getBand(milliHertz): bands
     * around 60, 230, 910, 3600 and 14000 Hz (Robolectric's own answers only the band count).
     */
    @Implements(Equalizer.class)
    public static class FiveBandEqualizer extends ShadowEqualizer {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            ByteBuffer param = parameter.duplicate().order(ByteOrder.nativeOrder());
            if (param.limit() == 8 && param.getInt(0) == Equalizer.PARAM_GET_BAND) {
                short band = 0;
                for (int upper : new int[]{120000, 460000, 1800000, 7000000}) {
                    band += param.getInt(4) >= upper ? 1 : 0;
                }
                return Optional.of(ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort(0, band));
            }
            return super.getDefaultParameter(parameter);
        }
    }

    @Test
    public void switchesBandsPresetAndEffectsAreKeptInPrefsAndAppliedByTheService() {
        // Opened from the menus with a plain intent
        ActivityController<EqualizerActivity> screen = open();
        EqualizerActivity eq = screen.get();
        equalizerSwitch(eq).performClick();
        idle();
        assertTrue(service.getEqualizer().getEnabled());
        assertEquals(3, spinner(eq).getSelectedItemPosition()); // Flat

        drag(eq.<SeekBar>findViewById(R.id.seekBar_60Hz), 20);
        assertEquals(400, service.getEqualizer().getBandLevel((short) 0));
        assertEquals(0, spinner(eq).getSelectedItemPosition()); // touching a band makes it Custom

        spinner(eq).setSelection(5); // Dance
        idle();
        short[] dance = {600, 0, 200, 400, 100};
        for (short band = 0; band < 5; band++) {
            assertEquals(dance[band], service.getEqualizer().getBandLevel(band));
            assertEquals(dance[band] / 100 + 16, eq.<SeekBar>findViewById(BAR_IDS[band]).getProgress());
        }

        SeekBar bass = eq.findViewById(R.id.seekBar_bass_boost);
        drag(bass, 500); // disabled until its switch is on
        assertEquals(0, bass.getProgress());
        eq.<SwitchCompat>findViewById(R.id.Switch_bass_boost).performClick();
        drag(bass, 500);
        assertTrue(service.getBassBoost().getEnabled());
        assertEquals(bass.getProgress(), service.getBassBoost().getRoundedStrength());
        assertEquals(bass.getProgress() / 10 + "%", eq.<TextView>findViewById(R.id.text_bass_boost_percent).getText().toString());
        SeekBar virtualizer = eq.findViewById(R.id.seekBar_virtualizer);
        eq.<SwitchCompat>findViewById(R.id.Switch_virtualizer).performClick();
        drag(virtualizer, 250);
        assertEquals(virtualizer.getProgress(), service.getVirtualizer().getRoundedStrength());

        screen.pause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean("EQUALIZER_SWITCH", false));
        assertEquals(5, prefs.getInt("SPINNER_INDEX", -1));
        assertEquals(22, prefs.getInt("SEEKBAR_60HZ", -1));
        assertEquals(17, prefs.getInt("SEEKBAR_14KHZ", -1));
        assertTrue(prefs.getBoolean("BASS_BOOST_SWITCH", false) && prefs.getBoolean("VIRTUALIZER_SWITCH", false));
        assertEquals(bass.getProgress(), prefs.getInt("BASS_SEEK_POSITION", -1));

        // The next service applies the kept settings to its own effects
        service.onDestroy();
        AudioPlayService next = Robolectric.buildService(AudioPlayService.class).create().get();
        assertTrue(next.getEqualizer().getEnabled());
        for (short band = 0; band < 5; band++) {
            assertEquals(dance[band], next.getEqualizer().getBandLevel(band));
        }
        assertEquals(bass.getProgress(), next.getBassBoost().getRoundedStrength());
        assertEquals(virtualizer.getProgress(), next.getVirtualizer().getRoundedStrength());
    }

    @Test
    public void switchingOffReleasesAndKeepsAndTheEndsOfTheBarsAreFullLevels() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("EQUALIZER_SWITCH", true).putInt("SPINNER_INDEX", 0)
                .putInt("SEEKBAR_60HZ", 0).putInt("SEEKBAR_230HZ", 31).putInt("SEEKBAR_910HZ", 10)
                .putInt("SEEKBAR_3_6KHZ", 16).putInt("SEEKBAR_14KHZ", 17)
                .putBoolean("BASS_BOOST_SWITCH", true).putInt("BASS_SEEK_POSITION", 755).apply();
        service.onDestroy();
        service = Robolectric.buildService(AudioPlayService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayService.class),
                service.onBind(new Intent(app, AudioPlayService.class)));
        short[] levels = {-1500, 1500, -600, 0, 100};
        for (short band = 0; band < 5; band++) {
            assertEquals(levels[band], service.getEqualizer().getBandLevel(band));
        }
        assertEquals(755, service.getBassBoost().getRoundedStrength());
        assertNull(service.getVirtualizer());

        // The screen shows the kept state; bass off releases the effect, on again restores 755
        ActivityController<EqualizerActivity> screen = open();
        EqualizerActivity eq = screen.get();
        assertTrue(equalizerSwitch(eq).isChecked());
        assertEquals(0, eq.<SeekBar>findViewById(R.id.seekBar_60Hz).getProgress());
        assertEquals("75%", eq.<TextView>findViewById(R.id.text_bass_boost_percent).getText().toString());
        assertFalse(eq.findViewById(R.id.seekBar_virtualizer).isEnabled());
        SwitchCompat bassSwitch = eq.findViewById(R.id.Switch_bass_boost);
        bassSwitch.performClick();
        assertNull(service.getBassBoost());
        assertFalse(eq.findViewById(R.id.seekBar_bass_boost).isEnabled());
        bassSwitch.performClick();
        assertEquals(755, service.getBassBoost().getRoundedStrength());

        equalizerSwitch(eq).performClick();
        assertNull(service.getEqualizer());
        assertFalse(eq.findViewById(R.id.seekBar_60Hz).isEnabled());
        screen.pause();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("EQUALIZER_SWITCH", true));
        assertEquals(31, PreferenceManager.getDefaultSharedPreferences(app).getInt("SEEKBAR_230HZ", -1));
    }

    private ActivityController<EqualizerActivity> open() {
        ActivityController<EqualizerActivity> screen = Robolectric.buildActivity(EqualizerActivity.class,
                new Intent(app, EqualizerActivity.class)).setup();
        idle();
        return screen;
    }

    private static SwitchCompat equalizerSwitch(EqualizerActivity eq) {
        return (SwitchCompat) eq.<Toolbar>findViewById(R.id.toolbar_eq).getMenu().findItem(R.id.toggle_switch).getActionView();
    }

    private static Spinner spinner(EqualizerActivity eq) {
        return eq.findViewById(R.id.preset_spinner);
    }
}
