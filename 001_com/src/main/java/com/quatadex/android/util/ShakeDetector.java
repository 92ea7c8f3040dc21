package com.quatadex.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.quatadex.android.MyApplication;
import com.quatadex.android.QuataDex;
import com.quatadex.android.log.LibLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Detects phone shaking.
 *
 */
public class ShakeDetector {
    // The following are used for the shake detection
    private static final long FORCE_THRESHOLD = 800l;
    /**
     * Samples that arrive within 150 ms of the last accepted one are ignored. This also keeps the
     * divisor in the speed formula above 150.
     */
    private static final long TIME_THRESHOLD = 150l;
    /**
     * If no reading has exceeded FORCE_THRESHOLD for 500 ms, the shake count is reset.
     */
    private static final long SHAKE_TIMEOUT = 500l;
    /**
     * At most one notification is sent per 1000 ms, however long the shaking lasts.
     */
    private static final long SHAKE_DURATION = 1000l;
    private static final int SHAKE_COUNT = 1;
    /**
     * One detector per process. It keeps the SensorManager and DeviceShakenListener built from the
     * first caller's context.
     */
    private static ShakeDetector mInstance;
    private final DeviceShakenListener deviceShakenListener;
    boolean enabled = false;
    boolean lock = false;
    private SensorManager sensorManager;
    private boolean listening = false;
    /**
     * With these start values and mLastTime at 0, the first accepted sample divides by the full
     * clock value. Its speed is therefore near zero, and the sample only seeds the last readings.
     */
    private float mLastX = -1.0f, mLastY = -1.0f, mLastZ = -1.0f;
    private long mLastTime;
    private int mShakeCount = 0;
    private long mLastShake;
    private long mLastForce;
    private List deviceShakenListeners =
            Collections.synchronizedList(new ArrayList());

    private final SensorEventListener sensorListener =
            new SensorEventListener() {
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }

                public void onSensorChanged(SensorEvent event) {

                    float x = event.values[0];
                    float y = event.values[1];
                    float z = event.values[2];
                    long now = System.currentTimeMillis();

                    if ((now - mLastForce) > SHAKE_TIMEOUT) {
                        mShakeCount = 0;
                    }

                    if ((now - mLastTime) > TIME_THRESHOLD) {
                        long diff = now - mLastTime;
                        // Change in the summed axes per millisecond, scaled by 10000. Example: a
                        // change of 15 over 160 ms gives 15 / 160 * 10000 = 937.5, which exceeds
                        // 800 and counts as force.
                        float speed = Math.abs(x + y + z - mLastX - mLastY - mLastZ) / diff * 10000;
                        if (speed > FORCE_THRESHOLD) {
                            // mLastForce below is updated for every strong reading, but listeners
                            // hear only one shake per SHAKE_DURATION.
                            if (now - mLastShake > SHAKE_DURATION) {
                                mLastShake = now;
                                mShakeCount = 0;
                                notifyListeners();
                            }
                            mLastForce = now;
                        }
                        mLastTime = now;
                        mLastX = x;
                        mLastY = y;
                        mLastZ = z;
                    }
                }

                private void notifyListeners() {

                    // Uses the same lock as addOnDeviceShakenListener, so the list cannot change
                    // during iteration. Callbacks run while holding the lock, and their boolean
                    // results are ignored.
                    synchronized (ShakeDetector.class) {
                        for (Object listenerObj : deviceShakenListeners) {
                            OnDeviceShakenListener listener = (OnDeviceShakenListener) listenerObj;
                            listener.onDeviceShaken();
                        }
                    }
                }
            };

    /**
     * Registers its own DeviceShakenListener first. The accelerometer is not registered until the
     * detector is enabled.
     */
    private ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        deviceShakenListener = new DeviceShakenListener(context);
        addOnDeviceShakenListener(deviceShakenListener);
    }

    public static ShakeDetector getInstance(Context context) {
        if (mInstance == null)
            mInstance = new ShakeDetector(context);
        return mInstance;
    }

    /**
     * Standard finalizator for Java.
     */
    @Override
    protected void finalize() {
        // Goes through setEnabled, so the mode, reportOnShakeEnabled and lock checks there also
        // apply here.
        disable();

        try {
            super.finalize();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Adds the specified device shaken listener.
     *
     * @param listener the listener to add. Must not be <code>null</code>.
     */
    public void addOnDeviceShakenListener(OnDeviceShakenListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener must not be null");
        }

        synchronized (ShakeDetector.class) {
            deviceShakenListeners.add(listener);
        }
    }

    /**
     * Enables this <code>ShakeDetector</code>.
     * Once the <code>ShakeDetector</code> is enabled it will notify its listeners on shaken
     * gestures, which are acceleration values exceeding a specific threshold.
     * The <code>ShakeDetector</code> can be disabled at any time by invoking
     * {@link #disable()}.
     * <p/>
     * It can be temporally disabled by calling {@link #pause()}.
     *
     * @see #disable()
     * @see #setEnabled(boolean)
     */
    public void enable() {
        setEnabled(true);
    }

    /**
     * Disables this <code>ShakeDetector</code>.
     * <p/>
     * Note that for most cases, <code>pause()</code> is a more appropriate
     * method to call.
     *
     * @see #pause()
     */
    public void disable() {
        setEnabled(false);
    }

    /**
     * Does nothing unless the mode is QA and reportOnShakeEnabled is set, or while the detector is
     * locked. In those cases both the enabled flag and the sensor registration stay as they were.
     */
    void setEnabled(boolean enabled) {
        if (MyApplication.mConfiguration.mode!=QuataDex.Mode.QA || !MyApplication.mConfiguration.reportOnShakeEnabled)
            return;
        if (lock) return;
        this.enabled = enabled;

        LibLog.d("QuataDex", "Is shake detector enabled? : " + enabled);
        if (this.enabled) {
            resume();
        } else {
            pause();
        }
    }

    /**
     * While locked, enable and disable have no effect. pause and resume still act directly.
     */
    public void lock() {
        lock = true;
    }

    public void unlock() {
        lock = false;
    }

    /**
     * Sets the shake detector on hold.
     * Opposed to {@link #disable()}, this method stops the shake detector
     * only temporarily.
     */
    public void pause() {
        // Leaves enabled untouched so resume can restart listening. The listening flag prevents a
        // second unregister.
        if (listening) {
            sensorManager.unregisterListener(sensorListener);
            listening = false;
        }
    }

    /**
     * Resumes (or starts) the previously paused shake detector.
     */
    public void resume() {
        // Has no effect after disable, because enabled is then false. The listening flag prevents
        // registering twice.
        if (enabled && !listening) {
            final Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            listening = true;
        }
    }

    /**
     * Only persists the preference. The detector's current state is not changed here.
     */
    public void saveShakeState(Context context, boolean enable) {
        SharedPreferences prefs = context.getSharedPreferences("QuataDexFeedback", Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putBoolean("ShakeEnable", enable).commit();
    }

    public boolean getShakeState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("QuataDexFeedback", Context.MODE_PRIVATE);
        // Defaults to true when no value has been saved.
        return prefs.getBoolean("ShakeEnable", true);
    }

    /**
     * Interface definition for a class that will be notified if the
     * <code>ShakeDetector</code> senses a shaken gesture.
     *
     */
    public interface OnDeviceShakenListener {
        /**
         * Notifies the listener if the <code>ShakeDetector</code> senses a shaken gesture.
         */
        boolean onDeviceShaken();
    }

}
