/*
 * Customizes a Glide request manager so the request builders it hands out are
 * ArtworkRequestBuilder instances and the option sets it stores are ArtworkOptions. The overridden
 * as() is the factory the base class goes through when it builds typed requests, which is what
 * lets the narrowing casts in asBitmap, asDrawable and asDrawableFromUri hold.
 */
package com.zensanix.musicplayermp3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;

public class AppRequestManager extends com.bumptech.glide.RequestManager {

    // Route the base request methods to the app's own builder type
    @Override
    public com.bumptech.glide.RequestBuilder load(Uri uri) {
        return asDrawableFromUri(uri);
    }

    @Override
    public com.bumptech.glide.RequestBuilder as(Class resourceClass) {
        return asType(resourceClass);
    }

    public AppRequestManager(Glide glide, com.bumptech.glide.manager.Lifecycle lifecycle, com.bumptech.glide.manager.RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }


    /**
     * Builds the builder from the manager's own glide and context fields; callers reach it
     * directly and through the overridden as().
     */
    public <ResourceType> ArtworkRequestBuilder<ResourceType> asType(Class<ResourceType> resourceClass) {
        return new ArtworkRequestBuilder<>(glide, this, resourceClass, context);
    }

    public ArtworkRequestBuilder<Bitmap> asBitmap() {
        return (ArtworkRequestBuilder<Bitmap>) super.asBitmap();
    }

    public ArtworkRequestBuilder<Drawable> asDrawable() {
        return (ArtworkRequestBuilder<Drawable>) super.asDrawable();
    }

    public ArtworkRequestBuilder<Drawable> asDrawableFromUri(Uri uri) {
        return (ArtworkRequestBuilder<Drawable>) super.load(uri);
    }

    // Plain options are wrapped so the app's option type is always applied
    @Override
    protected void setRequestOptions(com.bumptech.glide.request.RequestOptions options) {
        // Options already of the app type are stored as given; any other set is first passed
        // through applyOptions on a fresh ArtworkOptions.
        if (options instanceof ArtworkOptions) {
            super.setRequestOptions(options);
        } else {
            super.setRequestOptions(new ArtworkOptions().applyOptions(options));
        }
    }

}
