/*
 * Shows the app's themes on two swipeable tabs: free themes from ThemeFragment and pro themes from
 * LockableThemeFragment. It opens the tab whose range contains the saved theme index. Pro themes
 * are unlocked through a rewarded video ad: a tap on a locked theme offers the ad only while
 * adLoaded is true and remembers the tapped position, and onRewarded passes that position to the
 * pro fragment. adLoaded follows the ad listener callbacks, and a new ad is requested whenever one
 * is closed. The pager adapter keeps a map of live fragments, so the activity can reach either tab
 * when a reward arrives or when a theme change must clear the other tab's selection.
 */
package com.zensanix.musicplayermp3.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.zensanix.musicplayermp3.DepthPageTransformer;
import com.zensanix.musicplayermp3.R;
import com.zensanix.musicplayermp3.ThemeUtils;
import com.zensanix.musicplayermp3.dialog.ThemeAdapter;
import com.zensanix.musicplayermp3.fragment.LockableThemeFragment;
import com.zensanix.musicplayermp3.fragment.ThemeFragment;

public class ThemeChooserActivity extends AppCompatActivity implements RewardedVideoAdListener, ThemeAdapter.ThemeChooserListener {

    private static final String TAG = ThemeChooserActivity.class.getSimpleName();
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Position of the last locked theme tapped while an ad was ready. onRewarded unlocks this one.
     */
    private int pendingThemeIndex;
    /**
     * True only from onRewardedVideoAdLoaded until the ad opens, starts, closes or fails to load.
     * It gates the offer in onLockedThemeTapped.
     */
    private boolean adLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);


        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        int themeIndex = sharedPreferences.getInt("theme_index", 0);
        ThemeUtils.applyWindowTheme(this, themeIndex);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_theme);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout_theme);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setPageTransformer(true, new DepthPageTransformer());
        ThemePagerAdapter themePagerAdapter = new ThemePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(themePagerAdapter);

        tabLayout.setupWithViewPager(pager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);


        // Open the tab that holds the current theme
        TypedArray themeDrawables = getResources().obtainTypedArray(R.array.theme_array);
        // Indexes below the number of entries in theme_array belong to the free tab. With eight
        // entries, say, index 7 opens tab 0 and index 8 opens tab 1.
        if(themeIndex < themeDrawables.length()){
            pager.setCurrentItem(0);
        }else{
            pager.setCurrentItem(1);
        }
        // A TypedArray must be recycled after use. Only its length is needed here.
        themeDrawables.recycle();

        // The ad object is bound to this activity and reports back through the
        // RewardedVideoAdListener methods below.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(this);
        loadRewardedAd();
    }

    private void loadRewardedAd() {
        rewardedVideoAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                new AdRequest.Builder().build());
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {

        ThemeChooserActivity.ThemePagerAdapter adapter = (ThemeChooserActivity.ThemePagerAdapter) ((ViewPager) findViewById(R.id.pager)).getAdapter();
        // getFragment returns null unless the pro page is currently instantiated. In that case no
        // theme is passed on, but the dialog below still shows.
        Fragment fragment = adapter.getFragment(1);

        if (fragment != null && fragment instanceof LockableThemeFragment) {
            ((LockableThemeFragment) fragment).lockTheme(pendingThemeIndex);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Congratulations");
        builder.setMessage("You have unlocked theme successfully");
        builder.setCancelable(true);
        builder.setPositiveButton(getResources().getString(android.R.string.ok), null);
        builder.show();

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Requests a fresh ad after each close, so another locked theme can be offered.
        adLoaded = false;
        loadRewardedAd();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        adLoaded = false;
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        adLoaded = true;
    }

    @Override
    public void onRewardedVideoAdOpened() {
        // Clearing the flag while an ad is on screen means a new tap shows the no-ads dialog
        // instead of a second offer.
        adLoaded = false;
    }

    @Override
    public void onRewardedVideoStarted() {
        adLoaded = false;
    }

    @Override
    public void onResume() {
        rewardedVideoAd.resume(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        rewardedVideoAd.pause(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        rewardedVideoAd.destroy(this);
        super.onDestroy();
    }


    /**
     * Records each page's fragment as it is attached, because FragmentPagerAdapter offers no
     * lookup by position.
     */
    private class ThemePagerAdapter extends FragmentPagerAdapter{

        public ThemePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions other than 0 and 1 return null. getCount keeps the pager from asking for
            // them.
            Fragment fragment = null;
            switch (position){
                case 0:
                    fragment = new ThemeFragment();
                    break;
                case 1:
                    fragment = new LockableThemeFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = " ";
            switch (position){
                case 0:
                    title = getString(R.string.free);
                    break;
                case 1:
                    title = getString(R.string.pro);
                    break;
            }
            return title;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }

        public SparseArray<Fragment> fragments = new SparseArray<>();

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // super.instantiateItem reuses a fragment the FragmentManager already holds for this
            // position. The map therefore stores the instance actually shown, not a new one from
            // getItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the entry keeps getFragment from handing out a detached fragment.
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getFragment(int position) {
            return fragments.get(position);
        }



    }


    @Override
    public void onLockedThemeTapped(int position) {

        // The log reads the SDK's own isLoaded, while the decision below uses the listener-driven
        // adLoaded flag.
        Log.d(TAG, "onThemeClick: loaded? "+ rewardedVideoAd.isLoaded());
        if (!adLoaded) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ThemeChooserActivity.this, R.style.AlertDialogCustom));
            builder.setTitle("Sorry!");
            builder.setMessage("No advertisements available");
            builder.setCancelable(true);
            builder.setPositiveButton(getResources().getString(android.R.string.ok), null);
            builder.show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
        } else {

            pendingThemeIndex = position;

            Log.d(TAG, "onThemeClick: ");
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ThemeChooserActivity.this, R.style.AlertDialogCustom));
            builder.setTitle("Free To Unlock Theme");
            builder.setMessage("Watch Video Ad to unlock this theme.");
            builder.setCancelable(true);
            builder.setPositiveButton("Watch", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The ad may have changed state while the dialog was open. If it is no longer
                    // loaded, the dialog just closes and no reward follows.
                    if (rewardedVideoAd.isLoaded()) {
                        rewardedVideoAd.show();
                    }

                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
        }

    }

    @Override
    public void onThemeChanged(boolean isLockable) {
        // isLockable tells which tab the new theme came from. The other tab's selection is cleared
        // so that only one theme looks selected across both pages. If that tab's fragment is not
        // in the map, nothing is cleared.
        if(!isLockable){
            ThemePagerAdapter adapter = (ThemePagerAdapter) ((ViewPager) findViewById(R.id.pager)).getAdapter();
            Fragment fragment = adapter.getFragment(1);

            if (fragment != null && fragment instanceof LockableThemeFragment) {
                ((LockableThemeFragment) fragment).clearSelection();
            }
        }else{
            ThemePagerAdapter adapter = (ThemePagerAdapter) ((ViewPager) findViewById(R.id.pager)).getAdapter();
            Fragment fragment = adapter.getFragment(0);

            if (fragment != null && fragment instanceof ThemeFragment) {
                ((ThemeFragment) fragment).clearSelection();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
