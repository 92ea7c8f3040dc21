/*
 * Collects display properties into a screen JSON object. The constructor reads the default
 * display's metrics and pixel format once. acquire then writes width, height, density bucket,
 * colour count, orientation and rotation into the same screenJson, overwriting earlier values.
 * Width, height and density come from the metrics captured at construction, while orientation and
 * rotation query the display at call time. The static helpers map platform constants to the
 * reported strings and degrees.
 */
package com.quatadex.android.conditions.screen;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.quatadex.android.conditions.ConditionModel;
import com.quatadex.android.protocol.JsonUtils;

import org.json.JSONObject;

public class ScreenCondition implements ConditionModel {

    Display defaultDisplay;
    DisplayMetrics displayMetrics;
    PixelFormat pixelFormat;
    JSONObject screenJson;

    public ScreenCondition(Context context) {
        displayMetrics = new DisplayMetrics();
        screenJson = new JSONObject();
        createObjects(context);
    }

    /**
     * Must run before any fetch, since fetchResolution and fetchOrientation read the fields it
     * sets.
     */
    private void createObjects(Context context) {

        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        defaultDisplay = windowManager.getDefaultDisplay();
        defaultDisplay.getMetrics(displayMetrics);
        pixelFormat = new PixelFormat();
        // Fills pixelFormat with details for the display's format, including the bitsPerPixel used
        // for the colour count.
        PixelFormat.getPixelFormatInfo(defaultDisplay.getPixelFormat(),
                pixelFormat);

    }

    void fetchScreenConditionInfo() {
        fetchResolution();
        fetchOrientation();
    }

    void fetchResolution() {
        JsonUtils.safePut(screenJson, "width", displayMetrics.widthPixels);
        JsonUtils.safePut(screenJson, "height", displayMetrics.heightPixels);
        JsonUtils.safePut(screenJson, "density", mapDensityToString(displayMetrics));
        // The shift is done on a long, so 32 bits per pixel gives 4294967296; an int shift by 32
        // would give 1. For 16 bits the value is 65536.
        JsonUtils.safePut(screenJson, "colors", 1L << pixelFormat.bitsPerPixel);

    }

    void fetchOrientation() {
        // Orientation compares the current display width and height; for example, 1080 × 1920
        // gives "portrait".
        JsonUtils.safePut(screenJson, "orientation", getScreenOrientation(defaultDisplay.getWidth(), defaultDisplay.getHeight()));
        JsonUtils.safePut(screenJson, "rotation", getScreenRotation(defaultDisplay.getRotation()));

    }


    @Override
    public void acquire(Context context) {
        fetchScreenConditionInfo();
    }

    @Override
    public JSONObject toJson() {
        return screenJson;
    }

    /**
     * Converts a Surface rotation constant to degrees; unrecognised values map to 0.
     */
    static int getScreenRotation(int rotation) {
        int result;
        switch (rotation) {
            case Surface.ROTATION_90:
                result = 90;
                break;
            case Surface.ROTATION_180:
                result = 180;
                break;
            case Surface.ROTATION_270:
                result = 270;
                break;
            case Surface.ROTATION_0:
            default:
                result = 0;
                break;
        }
        return result;
    }


    /**
     * Equal sides give "square", so getScreenOrientation never yields "undefined".
     * mapScreenOrientation returns that value only for other inputs.
     */
    static String getScreenOrientation(int displayWidth, int displayHeight) {
        int orientationResult;
        if (displayWidth > displayHeight) {
            orientationResult = Configuration.ORIENTATION_LANDSCAPE;
        } else if (displayHeight > displayWidth) {
            orientationResult = Configuration.ORIENTATION_PORTRAIT;
        } else {
            orientationResult = Configuration.ORIENTATION_SQUARE;
        }
        return mapScreenOrientation(orientationResult);
    }

    static String mapScreenOrientation(int orientation) {
        String result = "undefined";
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                result = "landscape";
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                result = "portrait";
                break;
            case Configuration.ORIENTATION_SQUARE:
                result = "square";
                break;
        }
        return result;
    }

    static String mapDensityToString(DisplayMetrics displayMetrics) {
        String densityBucket = null;

        // Named density constants map to bucket names; for example, DENSITY_XHIGH (320) becomes
        // "xhdpi".
        switch (displayMetrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                densityBucket =  "ldpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                densityBucket =  "mdpi";
                break;
            case DisplayMetrics.DENSITY_TV:
                densityBucket =  "tvdpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                densityBucket =  "hdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                densityBucket =  "xhdpi";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                densityBucket =  "xxhdpi";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                densityBucket =  "xxxhdpi";
                break;
        }
        // Other densities are reported as the raw value
        if(densityBucket==null) {
            // For example, a density of 420 becomes "420dpi".
            densityBucket = displayMetrics.densityDpi + "dpi";
        }
        return densityBucket;
    }
}
