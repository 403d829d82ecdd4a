package com.zensanix.musicplayermp3;

import android.content.Context;
import android.net.Uri;

import com.a.a.e_2;

/**
 * Image request whose setters return this type, so calls can be chained.
 * Option setters reuse the current options when they already are {@link ArtworkOptions},
 * otherwise they copy them into new {@link ArtworkOptions} first.
 */
public class ArtworkRequestBuilder<TranscodeType> extends com.a.a.k<TranscodeType> implements Cloneable
{
    /**
     * Overrides route to the named methods, which call super; calling these overrides from there
     * instead would recurse without end.
     */
    @Override
    public com.a.a.k a(final Uri uri) {
        return fromUri(uri);
    }

    @Override
    public com.a.a.k a(final com.a.a.g.e options) {
        return applyOptions(options);
    }

    @Override
    public com.a.a.k a(final com.a.a.k request) {
        return withRequest(request);
    }

    @Override
    public com.a.a.k a(final Integer resourceId) {
        return fromResource(resourceId);
    }

    @Override
    public com.a.a.k a(final Object model) {
        return fromModel(model);
    }

    @Override
    public com.a.a.k b() {
        return cloneRequest();
    }

    @Override
    public Object clone() {
        return cloneRequest();
    }

    /**
     * Package-private, so builders are only created by code in this package.
     */
    ArtworkRequestBuilder(final e_2 glide, final com.a.a.l requestManager, final Class<TranscodeType> transcodeClass, final Context context) {
        super(glide, requestManager, transcodeClass, context);
    }
    
    public ArtworkRequestBuilder<TranscodeType> withError(final int resourceId) {
        if (this.a() instanceof ArtworkOptions) {
            // The result is written back into the superclass field so later setters and the final
            // load see it.
            super.b = ((ArtworkOptions)this.a()).withError(resourceId);
        }
        else {
            // Copying the current options first keeps every earlier setting when switching to
            // ArtworkOptions.
            super.b = new ArtworkOptions().applyOptions(super.b).withError(resourceId);
        }
        return this;
    }
    
    public ArtworkRequestBuilder<TranscodeType> withPlaceholder(final int resourceId) {
        if (this.a() instanceof ArtworkOptions) {
            super.b = ((ArtworkOptions)this.a()).withPlaceholder(resourceId);
        }
        else {
            super.b = new ArtworkOptions().applyOptions(super.b).withPlaceholder(resourceId);
        }
        return this;
    }
    
    public ArtworkRequestBuilder<TranscodeType> withSize(final int width, final int height) {
        if (this.a() instanceof ArtworkOptions) {
            super.b = ((ArtworkOptions)this.a()).withSize(width, height);
        }
        else {
            super.b = new ArtworkOptions().applyOptions(super.b).withSize(width, height);
        }
        return this;
    }
    
    public ArtworkRequestBuilder<TranscodeType> withCacheKey(final com.a.a.c.h key) {
        if (this.a() instanceof ArtworkOptions) {
            super.b = ((ArtworkOptions)this.a()).withCacheKey(key);
        }
        else {
            super.b = new ArtworkOptions().applyOptions(super.b).withCacheKey(key);
        }
        return this;
    }
    
    public ArtworkRequestBuilder<TranscodeType> withCenterCrop() {
        if (this.a() instanceof ArtworkOptions) {
            super.b = ((ArtworkOptions)this.a()).withCenterCrop();
        }
        else {
            super.b = new ArtworkOptions().applyOptions(super.b).withCenterCrop();
        }
        return this;
    }
    
    /**
     * These casts hold only while the superclass returns an ArtworkRequestBuilder; otherwise they
     * throw ClassCastException.
     */
    public ArtworkRequestBuilder<TranscodeType> applyOptions(final com.a.a.g.e options) {
        return (ArtworkRequestBuilder<TranscodeType>)super.a(options);
    }
    
    public ArtworkRequestBuilder<TranscodeType> withRequest(final com.a.a.k<TranscodeType> request) {
        return (ArtworkRequestBuilder<TranscodeType>)super.a(request);
    }
    
    public ArtworkRequestBuilder<TranscodeType> fromModel(final Object model) {
        return (ArtworkRequestBuilder<TranscodeType>)super.a(model);
    }
    
    public ArtworkRequestBuilder<TranscodeType> fromUri(final Uri uri) {
        return (ArtworkRequestBuilder<TranscodeType>)super.a(uri);
    }
    
    public ArtworkRequestBuilder<TranscodeType> fromResource(final Integer resourceId) {
        return (ArtworkRequestBuilder<TranscodeType>)super.a((Integer)resourceId);
    }
    
    /**
     * Returns the copy cast to this type, so chaining continues on the copy and leaves the
     * original builder unchanged by later calls.
     */
    public ArtworkRequestBuilder<TranscodeType> cloneRequest() {
        return (ArtworkRequestBuilder<TranscodeType>)super.b();
    }
}
