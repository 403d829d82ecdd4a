package com.bumptech.glide;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.zensanix.musicplayermp3.AppRequestManager;

import java.util.Collections;
import java.util.Set;

/**
 * The app's Glide module, in place of the one Glide's annotation processor would generate: Glide
 * 4.8.0 finds this class by Class.forName and takes its factory, so every RequestManager it hands
 * out is an AppRequestManager (ImageLoader casts to it).
 */
public final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return AppRequestManager::new;
    }
}
