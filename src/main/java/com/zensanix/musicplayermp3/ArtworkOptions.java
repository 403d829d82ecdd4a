package com.zensanix.musicplayermp3;

import android.graphics.Bitmap;

import com.a.a.i_2;

/**
 * Image request options whose setters return this type, so calls can be chained.
 */
final public class ArtworkOptions extends com.a.a.g.e implements Cloneable {
    /**
     * The one-letter overrides route to the named setters so chained calls keep this type. The
     * named setters must call super, not these overrides, or each would call the other without
     * end.
     */
    @Override
    public com.a.a.g.e a(float sizeMultiplier) {
        return withSizeMultiplier(sizeMultiplier);
    }
    @Override
    public com.a.a.g.e a(int resourceId) {
        return withError(resourceId);
    }
    @Override
    public com.a.a.g.e a(int width, int height) {
        return withSize(width, height);
    }
    @Override
    public com.a.a.g.e a(com.a.a.c.d.a.k downsampleStrategy) {
        return withDownsampleStrategy(downsampleStrategy);
    }
    @Override
    public com.a.a.g.e a(com.a.a.c.i option, Object value) {
        return withOption(option, value);
    }
    @Override
    public com.a.a.g.e a(com.a.a.g.e options) {
        return applyOptions(options);
    }
    @Override
    public com.a.a.g.e a(i_2 priority) {
        return withPriority(priority);
    }
    @Override
    public com.a.a.g.e a(boolean isCacheable) {
        return withCacheable(isCacheable);
    }
    @Override
    public com.a.a.g.e b() {
        return cloneOptions();
    }
    @Override
    public com.a.a.g.e b(int resourceId) {
        return withPlaceholder(resourceId);
    }
    @Override
    public com.a.a.g.e b(com.a.a.c.b.i cacheStrategy) {
        return withCacheStrategy(cacheStrategy);
    }
    @Override
    public com.a.a.g.e b(com.a.a.c.h key) {
        return withCacheKey(key);
    }
    @Override
    public com.a.a.g.e b(com.a.a.c.m transformation) {
        return withBitmapTransform(transformation);
    }
    @Override
    public com.a.a.g.e b(Class resourceClass) {
        return withResourceClass(resourceClass);
    }
    @Override
    public com.a.a.g.e b(boolean enabled) {
        return withAnimationPool(enabled);
    }
    /**
     * Goes through cloneOptions, so a copy made either way comes back as the same type.
     */
    @Override
    public Object clone() {
        return cloneOptions();
    }
    @Override
    public com.a.a.g.e e() {
        return withNoTransform();
    }
    @Override
    public com.a.a.g.e f() {
        return withCenterCrop();
    }
    @Override
    public com.a.a.g.e g() {
        return withFitCenter();
    }
    @Override
    public com.a.a.g.e h() {
        return withCenterInside();
    }
    @Override
    public com.a.a.g.e i() {
        return withCircleCrop();
    }
    @Override
    public com.a.a.g.e j() {
        return withNoAnimation();
    }
    @Override
    public com.a.a.g.e k() {
        return withOptionalCenterCrop();
    }

    /**
     * Each named setter casts the superclass result to ArtworkOptions; the cast holds only while
     * that result is an ArtworkOptions instance.
     */
    public final ArtworkOptions withSizeMultiplier(float sizeMultiplier) {
        return (ArtworkOptions) super.a(sizeMultiplier);
    }

    public final ArtworkOptions withCacheable(boolean isCacheable) {
        return (ArtworkOptions) super.a(isCacheable);
    }

    public final ArtworkOptions withCacheStrategy(com.a.a.c.b.i cacheStrategy) {
        return (ArtworkOptions) super.b(cacheStrategy);
    }

    public final ArtworkOptions withPriority(i_2 priority) {
        return (ArtworkOptions) super.a(priority);
    }

    public final ArtworkOptions withError(int resourceId) {
        return (ArtworkOptions) super.a(resourceId);
    }

    public final ArtworkOptions withPlaceholder(int resourceId) {
        return (ArtworkOptions) super.b(resourceId);
    }

    public final ArtworkOptions withAnimationPool(boolean enabled) {
        return (ArtworkOptions) super.b(enabled);
    }

    public final ArtworkOptions withSize(int width, int height) {
        return (ArtworkOptions) super.a(width, height);
    }

    public final ArtworkOptions withCacheKey(com.a.a.c.h key) {
        return (ArtworkOptions) super.b(key);
    }

    public final ArtworkOptions cloneOptions() {
        return (ArtworkOptions) super.b();
    }

    /**
     * Generic here, so option and value types must agree; the override above takes raw types and
     * passes them through unchecked.
     */
    public final <T> ArtworkOptions withOption(com.a.a.c.i<T> option, T value) {
        return (ArtworkOptions) super.a(option, value);
    }

    public final ArtworkOptions withResourceClass(Class<?> resourceClass) {
        return (ArtworkOptions) super.b(resourceClass);
    }

    public final ArtworkOptions withDownsampleStrategy(com.a.a.c.d.a.k downsampleStrategy) {
        return (ArtworkOptions) super.a(downsampleStrategy);
    }

    public final ArtworkOptions withNoTransform() {
        return (ArtworkOptions) super.e();
    }

    public final ArtworkOptions withCenterCrop() {
        return (ArtworkOptions) super.f();
    }

    public final ArtworkOptions withFitCenter() {
        return (ArtworkOptions) super.g();
    }

    public final ArtworkOptions withCenterInside() {
        return (ArtworkOptions) super.h();
    }

    public final ArtworkOptions withCircleCrop() {
        return (ArtworkOptions) super.i();
    }

    /**
     * Accepts only bitmap transformations, while the override above takes any.
     */
    public final ArtworkOptions withBitmapTransform(com.a.a.c.m<Bitmap> transformation) {
        return (ArtworkOptions) super.b(transformation);
    }

    /**
     * ArtworkRequestBuilder uses this to copy existing options into a fresh ArtworkOptions before
     * changing one setting.
     */
    public final ArtworkOptions applyOptions(com.a.a.g.e options) {
        return (ArtworkOptions) super.a(options);
    }

    public final ArtworkOptions withNoAnimation() {
        return (ArtworkOptions) super.j();
    }

    public final ArtworkOptions withOptionalCenterCrop() {
        return (ArtworkOptions) super.k();
    }
}
