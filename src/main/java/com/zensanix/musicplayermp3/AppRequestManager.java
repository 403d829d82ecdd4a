package com.zensanix.musicplayermp3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.a.a.e_2;

/**
 * The casts in asBitmap, asDrawable and asDrawableFromUri assume the superclass returns
 * ArtworkRequestBuilder instances; any other builder type fails with ClassCastException.
 */
public class AppRequestManager extends com.a.a.l {

    // Route the base request methods to the app's own builder type
    @Override
    public com.a.a.k a(Uri uri) {
        return asDrawableFromUri(uri);
    }

    @Override
    public com.a.a.k a(Class resourceClass) {
        return asType(resourceClass);
    }

    @Override
    public com.a.a.k f() {
        return asBitmap();
    }

    @Override
    public com.a.a.k g() {
        return asDrawable();
    }

    public AppRequestManager(e_2 glide, com.a.a.d.h lifecycle, com.a.a.d.m treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }


    public <ResourceType> ArtworkRequestBuilder<ResourceType> asType(Class<ResourceType> resourceClass) {
        return new ArtworkRequestBuilder<>(a, this, resourceClass, b);
    }

    public ArtworkRequestBuilder<Bitmap> asBitmap() {
        return (ArtworkRequestBuilder<Bitmap>) super.f();
    }

    public ArtworkRequestBuilder<Drawable> asDrawable() {
        return (ArtworkRequestBuilder<Drawable>) super.g();
    }

    public ArtworkRequestBuilder<Drawable> asDrawableFromUri(Uri uri) {
        return (ArtworkRequestBuilder<Drawable>) super.a(uri);
    }

    // Plain options are wrapped so the app's option type is always applied
    @Override
    protected void a(com.a.a.g.e options) {
        // Options already of type ArtworkOptions pass through unchanged; anything else goes into a
        // new ArtworkOptions before reaching the superclass.
        if (options instanceof ArtworkOptions) {
            super.a(options);
        } else {
            super.a(new ArtworkOptions().b(options));
        }
    }

}
