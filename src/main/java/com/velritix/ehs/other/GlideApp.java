package com.velritix.ehs.other;

import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * Entry point to the app's typed Glide API: the request managers it hands out are GlideRequests,
 * built by the factory of GeneratedAppGlideModuleImpl.
 */
public final class GlideApp {
    private GlideApp() {
    }

    public static GlideRequests with(Context context) {
        return (GlideRequests) Glide.with(context);
    }
}
