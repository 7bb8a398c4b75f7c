/*
 * A Glide request manager that makes every builder it hands out a GlideRequest and stores its
 * options as GlideOptions. In the superclass, asBitmap, asGif, asDrawable, the load overloads,
 * download and asFile all build their requests through as(). That method is overridden at the end
 * to construct a GlideRequest, which is why the casts in the other methods hold. Options passed to
 * setRequestOptions are wrapped before the superclass keeps them.
 */
package com.velritix.ehs.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * {@link RequestManager} that hands out {@link GlideRequest} builders and applies
 * {@link GlideOptions} as request options.
 */
public class GlideRequests extends RequestManager {
    /**
     * The lifecycle starts, pauses and clears this manager's requests as the owning screen changes
     * state, and treeNode links it to child managers.
     */
    public GlideRequests(Glide glide, Lifecycle lifecycle,
                         RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    // Overridden for covariant return type.
    @Override
    public synchronized GlideRequests applyDefaultRequestOptions(RequestOptions options) {
        return (GlideRequests) super.applyDefaultRequestOptions(options);
    }

    // Wraps plain options in GlideOptions.
    @Override
    protected void setRequestOptions(RequestOptions toSet) {
        // An instance that is already GlideOptions is stored as given; anything else is copied
        // into a new GlideOptions through apply, so the stored options always have the subclass
        // type.
        if (toSet instanceof GlideOptions) {
            super.setRequestOptions(toSet);
        } else {
            super.setRequestOptions(new GlideOptions().apply(toSet));
        }
    }

    // Overridden for covariant return type.
    @Override
    public synchronized GlideRequests setDefaultRequestOptions(
            RequestOptions options) {
        return (GlideRequests) super.setDefaultRequestOptions(options);
    }

    // Overridden for covariant return type.
    @Override
    public GlideRequests addDefaultRequestListener(
            RequestListener<Object> listener) {
        return (GlideRequests) super.addDefaultRequestListener(listener);
    }

    /**
     * The superclass creates this through as(Bitmap.class) and then adds bitmap decode options.
     */
    @Override
    public GlideRequest<Bitmap> asBitmap() {
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @Override
    public GlideRequest<GifDrawable> asGif() {
        return (GlideRequest<GifDrawable>) super.asGif();
    }

    @Override
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    /**
     * Every load overload starts from asDrawable, so without a prior as-call the result is a
     * Drawable request.
     */
    @Override
    public GlideRequest<Drawable> load(Bitmap bitmap) {
        return (GlideRequest<Drawable>) super.load(bitmap);
    }

    @Override
    public GlideRequest<Drawable> load(Drawable drawable) {
        return (GlideRequest<Drawable>) super.load(drawable);
    }

    @Override
    public GlideRequest<Drawable> load(String string) {
        return (GlideRequest<Drawable>) super.load(string);
    }

    @Override
    public GlideRequest<Drawable> load(Uri uri) {
        return (GlideRequest<Drawable>) super.load(uri);
    }

    @Override
    public GlideRequest<Drawable> load(File file) {
        return (GlideRequest<Drawable>) super.load(file);
    }

    @Override
    public GlideRequest<Drawable> load(Integer resourceId) {
        return (GlideRequest<Drawable>) super.load(resourceId);
    }

    @Override
    @Deprecated
    public GlideRequest<Drawable> load(URL url) {
        return (GlideRequest<Drawable>) super.load(url);
    }

    @Override
    public GlideRequest<Drawable> load(byte[] model) {
        return (GlideRequest<Drawable>) super.load(model);
    }

    @Override
    public GlideRequest<Drawable> load(Object model) {
        return (GlideRequest<Drawable>) super.load(model);
    }

    /**
     * downloadOnly and download apply download-only options to a File request, while asFile only
     * changes the output type.
     */
    @Override
    public GlideRequest<File> downloadOnly() {
        return (GlideRequest<File>) super.downloadOnly();
    }

    @Override
    public GlideRequest<File> download(Object model) {
        return (GlideRequest<File>) super.download(model);
    }

    @Override
    public GlideRequest<File> asFile() {
        return (GlideRequest<File>) super.asFile();
    }

    /**
     * Building the GlideRequest here, instead of calling super, is what makes every builder from
     * this manager a GlideRequest.
     */
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(
            Class<ResourceType> resourceClass) {
        return new GlideRequest<>(glide, this, resourceClass, context);
    }
}
