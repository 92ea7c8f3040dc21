package com.quatadex.android.protocol;

import android.content.Context;

/**
 * Interface for Request POJOs.
 */
public interface Request {
    /**
     * Returns the request body as a JSON string; context gives access to device and SDK data.
     */
    String toJson(final Context context);
}
