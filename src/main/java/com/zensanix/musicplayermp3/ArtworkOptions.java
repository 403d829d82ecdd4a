/*
 * Subclasses Glide's RequestOptions so that each setter it overrides has a named twin returning
 * ArtworkOptions instead of the base type. Each overridden base setter forwards to its named
 * counterpart. The counterpart calls the superclass method and casts the result back, so a chain
 * started from either name keeps yielding ArtworkOptions. ArtworkRequestBuilder relies on this: it
 * copies a request's options into a fresh instance with applyOptions, then chains withError,
 * withPlaceholder, withSize, withCacheKey or withCenterCrop on it.
 */
package com.zensanix.musicplayermp3;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;

/**
 * Image request options whose setters return this type, so calls can be chained.
 */
final public class ArtworkOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {
    /**
     * The overrides route to the named setters so chained calls keep this type. The
     * named setters must call super, not these overrides, or each would call the other without
     * end.
     */
    @Override
    public com.bumptech.glide.request.RequestOptions sizeMultiplier(float sizeMultiplier) {
        return withSizeMultiplier(sizeMultiplier);
    }
    @Override
    public com.bumptech.glide.request.RequestOptions error(int resourceId) {
        return withError(resourceId);
    }
    @Override
    public com.bumptech.glide.request.RequestOptions override(int width, int height) {
        return withSize(width, height);
    }
    @Override
    public com.bumptech.glide.request.RequestOptions downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy downsampleStrategy) {
        return withDownsampleStrategy(downsampleStrategy);
    }
    @Override
    public com.bumptech.glide.request.RequestOptions set(com.bumptech.glide.load.Option option, Object value) {
        return withOption(option, value);
    }
    /**
     * Plain RequestOptions passed here are merged into this instance, which keeps its own type, so
     * the result can still be chained.
     */
    @Override
    public com.bumptech.glide.request.RequestOptions apply(com.bumptech.glide.request.RequestOptions options) {
        return applyOptions(options);
    }
    @Override
    public com.bumptech.glide.request.RequestOptions priority(Priority priority) {
        return withPriority(priority);
    }
    @Override
    public com.bumptech.glide.request.RequestOptions skipMemoryCache(boolean skip) {
        return withSkipMemoryCache(skip);
    }
    @Override
    public com.bumptech.glide.request.RequestOptions placeholder(int resourceId) {
        return withPlaceholder(resourceId);
    }
    @Override
    public com.bumptech.glide.request.RequestOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy cacheStrategy) {
        return withCacheStrategy(cacheStrategy);
    }
    @Override
    public com.bumptech.glide.request.RequestOptions signature(com.bumptech.glide.load.Key key) {
        return withCacheKey(key);
    }
    @Override
    public com.bumptech.glide.request.RequestOptions transform(com.bumptech.glide.load.Transformation transformation) {
        return withBitmapTransform(transformation);
    }
    @Override
    public com.bumptech.glide.request.RequestOptions decode(Class resourceClass) {
        return withResourceClass(resourceClass);
    }
    @Override
    public com.bumptech.glide.request.RequestOptions useAnimationPool(boolean enabled) {
        return withAnimationPool(enabled);
    }
    /**
     * The covariant return type spares callers a cast; the copying itself happens in cloneOptions
     * through super.clone().
     */
    @Override
    public ArtworkOptions clone() {
        return cloneOptions();
    }
    @Override
    public com.bumptech.glide.request.RequestOptions dontTransform() {
        return withNoTransform();
    }
    @Override
    public com.bumptech.glide.request.RequestOptions centerCrop() {
        return withCenterCrop();
    }
    @Override
    public com.bumptech.glide.request.RequestOptions fitCenter() {
        return withFitCenter();
    }
    @Override
    public com.bumptech.glide.request.RequestOptions centerInside() {
        return withCenterInside();
    }
    @Override
    public com.bumptech.glide.request.RequestOptions circleCrop() {
        return withCircleCrop();
    }
    @Override
    public com.bumptech.glide.request.RequestOptions dontAnimate() {
        return withNoAnimation();
    }
    @Override
    public com.bumptech.glide.request.RequestOptions optionalCenterCrop() {
        return withOptionalCenterCrop();
    }

    /**
     * Each named setter casts what the superclass returns. The cast holds only while the
     * superclass hands back this instance or a copy of it; any other result type would throw
     * ClassCastException at the call site.
     */
    public final ArtworkOptions withSizeMultiplier(float sizeMultiplier) {
        return (ArtworkOptions) super.sizeMultiplier(sizeMultiplier);
    }

    public final ArtworkOptions withSkipMemoryCache(boolean skip) {
        return (ArtworkOptions) super.skipMemoryCache(skip);
    }

    public final ArtworkOptions withCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy cacheStrategy) {
        return (ArtworkOptions) super.diskCacheStrategy(cacheStrategy);
    }

    public final ArtworkOptions withPriority(Priority priority) {
        return (ArtworkOptions) super.priority(priority);
    }

    public final ArtworkOptions withError(int resourceId) {
        return (ArtworkOptions) super.error(resourceId);
    }

    public final ArtworkOptions withPlaceholder(int resourceId) {
        return (ArtworkOptions) super.placeholder(resourceId);
    }

    public final ArtworkOptions withAnimationPool(boolean enabled) {
        return (ArtworkOptions) super.useAnimationPool(enabled);
    }

    /**
     * Maps to the base override(width, height), the fixed target size in pixels that the loaded
     * image is decoded to.
     */
    public final ArtworkOptions withSize(int width, int height) {
        return (ArtworkOptions) super.override(width, height);
    }

    /**
     * Maps to signature. The key becomes part of the cached image's identity, and SongAdapter
     * builds it from a file's modification time, so a changed file gets a new cache entry.
     */
    public final ArtworkOptions withCacheKey(com.bumptech.glide.load.Key key) {
        return (ArtworkOptions) super.signature(key);
    }

    /**
     * Goes through super.clone() rather than clone(), since clone() forwards here. The returned
     * copy is a separate options object, so later setters on it leave this one unchanged.
     */
    public final ArtworkOptions cloneOptions() {
        return (ArtworkOptions) super.clone();
    }

    /**
     * The type parameter ties value to the option's declared type. The raw set(Option, Object)
     * override above reaches this method through an unchecked call, so a value of the wrong type
     * is not caught at compile time on that path.
     */
    public final <T> ArtworkOptions withOption(com.bumptech.glide.load.Option<T> option, T value) {
        return (ArtworkOptions) super.set(option, value);
    }

    public final ArtworkOptions withResourceClass(Class<?> resourceClass) {
        return (ArtworkOptions) super.decode(resourceClass);
    }

    public final ArtworkOptions withDownsampleStrategy(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy downsampleStrategy) {
        return (ArtworkOptions) super.downsample(downsampleStrategy);
    }

    /**
     * Maps to dontTransform, which drops any transformation chosen earlier in the chain, such as a
     * center crop.
     */
    public final ArtworkOptions withNoTransform() {
        return (ArtworkOptions) super.dontTransform();
    }

    public final ArtworkOptions withCenterCrop() {
        return (ArtworkOptions) super.centerCrop();
    }

    public final ArtworkOptions withFitCenter() {
        return (ArtworkOptions) super.fitCenter();
    }

    public final ArtworkOptions withCenterInside() {
        return (ArtworkOptions) super.centerInside();
    }

    public final ArtworkOptions withCircleCrop() {
        return (ArtworkOptions) super.circleCrop();
    }

    /**
     * Takes only Bitmap transformations. The raw transform(Transformation) override forwards any
     * Transformation here unchecked, so a non-Bitmap one passes compilation on that path.
     */
    public final ArtworkOptions withBitmapTransform(com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        return (ArtworkOptions) super.transform(transformation);
    }

    /**
     * Copies the given options onto this instance through the superclass apply.
     * ArtworkRequestBuilder calls it on a new ArtworkOptions to turn plain RequestOptions into
     * this type before setting further values.
     */
    public final ArtworkOptions applyOptions(com.bumptech.glide.request.RequestOptions options) {
        return (ArtworkOptions) super.apply(options);
    }

    public final ArtworkOptions withNoAnimation() {
        return (ArtworkOptions) super.dontAnimate();
    }

    public final ArtworkOptions withOptionalCenterCrop() {
        return (ArtworkOptions) super.optionalCenterCrop();
    }
}
