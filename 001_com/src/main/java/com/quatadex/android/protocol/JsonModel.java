package com.quatadex.android.protocol;

import org.json.JSONObject;

/**
 * Interface for all POJOs representing JSON API Model.
 */
public interface JsonModel {

    /**
     * One shared instance; anything put into it is seen by every holder.
     */
    public static final JSONObject NULL = new JSONObject();

    /**
     * Returns JSON representation of this JsonModel
     *
     * @return JSONObject with fields of this Model
     */
    JSONObject toJson();
}
