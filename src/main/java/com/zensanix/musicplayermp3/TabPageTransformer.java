package com.zensanix.musicplayermp3;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Tab pages fade as they slide away from the centre, down to half opacity one page away.
 */
public class TabPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        page.setAlpha(1f - 0.5f * Math.min(1f, Math.abs(position)));
    }
}
