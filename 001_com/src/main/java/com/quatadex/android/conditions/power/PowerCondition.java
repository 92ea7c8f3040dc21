/*
 * Turns the battery-changed intent into a JSON power condition that carries only what changed
 * since the previous read. Each acquire creates fresh powerJson and batteryJson objects, then runs
 * every fetch step against batteryIntent. Each step compares the new extra with a last* field and
 * writes a key only when the value differs, so the same instance must be reused across calls for
 * the deltas to mean anything. State and plug go at the top level; level, health, technology,
 * temperature and voltage go under "battery", which is attached only when non-empty.
 */
package com.quatadex.android.conditions.power;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.text.TextUtils;

import com.quatadex.android.conditions.ConditionModel;
import com.quatadex.android.protocol.JsonUtils;

import org.json.JSONObject;

public class PowerCondition implements ConditionModel {


    JSONObject powerJson;
    JSONObject batteryJson;
    Context context;
    /**
     * The last* fields hold the values seen before; -1 and the empty string mean nothing has been
     * seen yet, so a first real reading differs from them and is reported.
     */
    int lastPercentage = -1;
    private int lastStatus = -1;
    private int lastPlugged = -1;
    private int lastHealth = -1;
    String lastTechnology = "";
    private int lastTemperature = -1;
    private int lastVoltage = -1;
    /**
     * Set by setBatteryIntent or, inside acquire, from the sticky broadcast; once non-null it is
     * reused until it is replaced.
     */
    private Intent batteryIntent = null;

    public PowerCondition(Context context) {
        this.context = context;
        powerJson = new JSONObject();
        batteryJson = new JSONObject();
    }

    public void setBatteryIntent(Intent intent) {
        batteryIntent = intent;
    }


    private void fetchCharging() {
        String statusString = "unknown";
        // Using lastStatus as the default makes a missing extra look unchanged, so nothing is
        // written.
        int status = batteryIntent.getIntExtra("status", lastStatus);
        if (lastStatus == status) {
            return;
        }
        // Status codes outside the four cases, such as BATTERY_STATUS_UNKNOWN, keep "unknown".
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                statusString = "charging";
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                statusString = "battery";
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                statusString = "charged";
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                statusString = "not charging";
                break;
        }
        JsonUtils.safePut(powerJson, "state", statusString);
        lastStatus = status;
    }

    private void fetchPlugged() {
        String plugTypeString = null;
        // As with status, a missing extra defaults to lastPlugged and returns early.
        int plugType = batteryIntent.getIntExtra("plugged", lastPlugged);
        if (lastPlugged == plugType) {
            return;
        }
        // A plug type matching none of the cases, such as 0, leaves plugTypeString null, so no
        // "plug" key is written, but lastPlugged is still updated.
        switch (plugType) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                plugTypeString = "ac";
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                plugTypeString = "usb";
                break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                plugTypeString = "wireless";
                break;
        }
        if (!TextUtils.isEmpty(plugTypeString))
            JsonUtils.safePut(powerJson, "plug", plugTypeString);
        lastPlugged = plugType;
    }


    private void fetchLevel() {
        int level = batteryIntent.getIntExtra("level", -1);
        int scale = batteryIntent.getIntExtra("scale", -1);

        // Level is scaled to a percentage when scale is positive: level 50 with scale 200 gives
        // 0.25 × 100 = 25. Otherwise the raw level is used. Unlike the other steps, this one
        // updates lastPercentage on every call.
        int percentage = level;
        if (scale > 0) {
            float result = (float) level / (float) scale;
            percentage = (int) (result * 100);
        }

        if (lastPercentage != percentage)
            JsonUtils.safePut(batteryJson, "level", percentage);

        lastPercentage = percentage;
    }

    private void fetchHealth() {

        String healthString = "unknown";
        // A missing extra looks unchanged; unlisted health codes are reported as "unknown".
        int health = batteryIntent.getIntExtra("health", lastHealth);
        if (lastHealth == health) {
            return;
        }

        switch (health) {
            case BatteryManager.BATTERY_HEALTH_COLD:
                healthString = "cold";
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                healthString = "dead";
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                healthString = "good";
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                healthString = "overheat";
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                healthString = "over voltage";
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                healthString = "unspecified failure";
                break;
        }

        JsonUtils.safePut(batteryJson, "health", healthString);
        lastHealth = health;
    }

    private void fetchTechnology() {
        String currentTech = batteryIntent.getStringExtra("technology");

        // A missing or empty technology returns early and keeps the previous lastTechnology.
        if (TextUtils.isEmpty(currentTech)) {
            return;
        }
        if (!lastTechnology.equals(currentTech)) {
            JsonUtils.safePut(batteryJson, "technology", currentTech);
        }
        lastTechnology = currentTech;
    }

    private void fetchTemperature() {
        // lastTemperature moves only when a change is reported, so slow drift is measured against
        // the last reported value. Going from 300 to 310 is a 3.3% change, under the 5% threshold,
        // and is not sent.
        int temperature = batteryIntent.getIntExtra("temperature", lastTemperature);
        if (isDifferent(temperature, lastTemperature, 0.05f)) {
            JsonUtils.safePut(batteryJson, "temperature", temperature);
            lastTemperature = temperature;
        }

    }

    private void fetchVoltage() {
        // Voltage uses a 2.3% threshold. From 4000 to 4100 the ratio 1.025 exceeds it and is
        // reported; from 4000 to 4080 the change is 2% and is not.
        int voltage = batteryIntent.getIntExtra("voltage", lastVoltage);
        if (isDifferent(voltage, lastVoltage, 0.023f)) {
            JsonUtils.safePut(batteryJson, "voltage", voltage);
            lastVoltage = voltage;
        }
    }

    private void fetchBatteryInfo() {
        // Without an intent no step runs, and both objects stay empty.
        if (batteryIntent == null) {
            return;
        }

        fetchCharging();
        fetchPlugged();

        fetchLevel();
        fetchHealth();
        fetchTechnology();
        fetchTemperature();
        fetchVoltage();
    }

    /**
     * Reports whether currentValue moved by more than percent, a fraction, relative to
     * previousValue. Equal values never count as different. A -1 on either side counts as
     * different, so a first reading passes. A previous value of 0 returns true before any division
     * by it.
     */
    private boolean isDifferent(int currentValue, int previousValue, float percent) {
        if (currentValue == previousValue)
            return false;
        if (currentValue == -1 || previousValue == -1)
            return true;

        if (previousValue == 0)
            return true;

        float difValue = (float) currentValue / (float) previousValue;
        // The ratio's distance from 1 is the relative change in either direction; for example, 90
        // against 100 gives 0.1.
        float difference = difValue >= 1 ? difValue - 1 : 1 - difValue;
        if (difference > percent) {
            return true;
        }
        return false;

    }

    @Override
    public void acquire(Context context) {
        // registerReceiver with a null receiver returns the current sticky ACTION_BATTERY_CHANGED
        // intent without registering anything. It uses the constructor's context, not the
        // argument.
        if (batteryIntent == null) {
            batteryIntent = this.context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        // Fresh objects on each call mean toJson reflects only the keys that changed during this
        // call.
        powerJson = new JSONObject();
        batteryJson = new JSONObject();

        fetchBatteryInfo();


        // The nested "battery" object is attached only when a battery field changed, so an
        // unchanged read yields either {} or only state and plug.
        if (batteryJson.length() > 0)
            JsonUtils.safePut(powerJson, "battery", batteryJson);

    }

    @Override
    public JSONObject toJson() {
        return powerJson;
    }
}
