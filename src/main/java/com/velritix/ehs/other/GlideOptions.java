package com.velritix.ehs.other;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options type that GlideRequests keeps; the app adds no options of its own.
 */
public final class GlideOptions extends RequestOptions {
}
