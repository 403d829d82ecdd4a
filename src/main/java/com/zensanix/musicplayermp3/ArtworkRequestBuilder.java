/*
 * Extends Glide's RequestBuilder so that load, apply, error and clone calls return
 * ArtworkRequestBuilder and can be chained with its own with... setters. As in ArtworkOptions,
 * each overridden base method forwards to a named method that calls super and casts back. The five
 * option setters each replace the builder's requestOptions field. If getMutableOptions() already
 * yields ArtworkOptions, the setter is applied to that object; otherwise the current options are
 * first copied into a new ArtworkOptions through applyOptions.
 */
package com.zensanix.musicplayermp3;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.Glide;

/**
 * Image request whose setters return this type, so calls can be chained.
 * Option setters reuse the current options when they already are {@link ArtworkOptions},
 * otherwise they copy them into new {@link ArtworkOptions} first.
 */
public class ArtworkRequestBuilder<TranscodeType> extends com.bumptech.glide.RequestBuilder<TranscodeType> implements Cloneable
{
    /**
     * The overloads of load route by the argument's static type to fromUri, fromResource and
     * fromModel. Each of those calls the matching super.load rather than this.load, which would
     * lead straight back here.
     */
    @Override
    public com.bumptech.glide.RequestBuilder load(final Uri uri) {
        return fromUri(uri);
    }

    @Override
    public com.bumptech.glide.RequestBuilder apply(final com.bumptech.glide.request.RequestOptions options) {
        return applyOptions(options);
    }

    @Override
    public com.bumptech.glide.RequestBuilder error(final com.bumptech.glide.RequestBuilder request) {
        return withErrorRequest(request);
    }

    @Override
    public com.bumptech.glide.RequestBuilder load(final Integer resourceId) {
        return fromResource(resourceId);
    }

    @Override
    public com.bumptech.glide.RequestBuilder load(final Object model) {
        return fromModel(model);
    }

    @Override
    public ArtworkRequestBuilder<TranscodeType> clone() {
        return cloneRequest();
    }

    /**
     * Package-private, so only code in this package creates builders; the arguments go unchanged
     * to Glide's RequestBuilder constructor.
     */
    ArtworkRequestBuilder(final Glide glide, final com.bumptech.glide.RequestManager requestManager, final Class<TranscodeType> transcodeClass, final Context context) {
        super(glide, requestManager, transcodeClass, context);
    }
    
    /**
     * Both branches store their result back into requestOptions, so the builder keeps the changed
     * options. In the else branch the fresh ArtworkOptions first takes over every value already
     * set through applyOptions, so nothing chosen earlier is lost when the type changes.
     */
    public ArtworkRequestBuilder<TranscodeType> withError(final int resourceId) {
        if (this.getMutableOptions() instanceof ArtworkOptions) {
            super.requestOptions = ((ArtworkOptions)this.getMutableOptions()).withError(resourceId);
        }
        else {
            super.requestOptions = new ArtworkOptions().applyOptions(super.requestOptions).withError(resourceId);
        }
        return this;
    }
    
    /**
     * Same pattern as withError; the placeholder drawable is what the target shows while the image
     * loads.
     */
    public ArtworkRequestBuilder<TranscodeType> withPlaceholder(final int resourceId) {
        if (this.getMutableOptions() instanceof ArtworkOptions) {
            super.requestOptions = ((ArtworkOptions)this.getMutableOptions()).withPlaceholder(resourceId);
        }
        else {
            super.requestOptions = new ArtworkOptions().applyOptions(super.requestOptions).withPlaceholder(resourceId);
        }
        return this;
    }
    
    /**
     * Same pattern, setting the decode size through ArtworkOptions.withSize.
     */
    public ArtworkRequestBuilder<TranscodeType> withSize(final int width, final int height) {
        if (this.getMutableOptions() instanceof ArtworkOptions) {
            super.requestOptions = ((ArtworkOptions)this.getMutableOptions()).withSize(width, height);
        }
        else {
            super.requestOptions = new ArtworkOptions().applyOptions(super.requestOptions).withSize(width, height);
        }
        return this;
    }
    
    /**
     * Same pattern, setting the cache key; SongAdapter passes an ObjectKey built from a file's
     * modification time.
     */
    public ArtworkRequestBuilder<TranscodeType> withCacheKey(final com.bumptech.glide.load.Key key) {
        if (this.getMutableOptions() instanceof ArtworkOptions) {
            super.requestOptions = ((ArtworkOptions)this.getMutableOptions()).withCacheKey(key);
        }
        else {
            super.requestOptions = new ArtworkOptions().applyOptions(super.requestOptions).withCacheKey(key);
        }
        return this;
    }
    
    /**
     * Same pattern, adding a center-crop transformation to the options.
     */
    public ArtworkRequestBuilder<TranscodeType> withCenterCrop() {
        if (this.getMutableOptions() instanceof ArtworkOptions) {
            super.requestOptions = ((ArtworkOptions)this.getMutableOptions()).withCenterCrop();
        }
        else {
            super.requestOptions = new ArtworkOptions().applyOptions(super.requestOptions).withCenterCrop();
        }
        return this;
    }
    
    /**
     * The cast holds only while super.apply returns this builder; every chained call here assumes
     * that.
     */
    public ArtworkRequestBuilder<TranscodeType> applyOptions(final com.bumptech.glide.request.RequestOptions options) {
        return (ArtworkRequestBuilder<TranscodeType>)super.apply(options);
    }
    
    public ArtworkRequestBuilder<TranscodeType> withErrorRequest(final com.bumptech.glide.RequestBuilder<TranscodeType> request) {
        return (ArtworkRequestBuilder<TranscodeType>)super.error(request);
    }
    
    public ArtworkRequestBuilder<TranscodeType> fromModel(final Object model) {
        return (ArtworkRequestBuilder<TranscodeType>)super.load(model);
    }
    
    public ArtworkRequestBuilder<TranscodeType> fromUri(final Uri uri) {
        return (ArtworkRequestBuilder<TranscodeType>)super.load(uri);
    }
    
    public ArtworkRequestBuilder<TranscodeType> fromResource(final Integer resourceId) {
        return (ArtworkRequestBuilder<TranscodeType>)super.load(resourceId);
    }
    
    /**
     * super.clone() copies the builder, so the copy can be changed without touching this request.
     */
    public ArtworkRequestBuilder<TranscodeType> cloneRequest() {
        return (ArtworkRequestBuilder<TranscodeType>)super.clone();
    }
}
