/*
 * Builds the system condition. Every acquire writes the device model and id plus the OS name and
 * version. Only in QA mode does it add the CPU description, memory figures, storage capacity,
 * environment (manifest hash, environment variables, system properties) and locale. Each step
 * writes one top-level key into systemConditionJson, which is created once in the constructor, so
 * repeated acquire calls overwrite the same keys rather than starting afresh. mContext supplies
 * the APK path, device id and system services; the acquire argument is not used.
 */
package com.quatadex.android.conditions.system;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.quatadex.android.MyApplication;
import com.quatadex.android.QuataDex;
import com.quatadex.android.conditions.ConditionModel;
import com.quatadex.android.device.DeviceUtils;
import com.quatadex.android.log.LibLog;
import com.quatadex.android.protocol.JsonUtils;
import com.quatadex.android.util.Files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONObject;

public class SystemCondition implements ConditionModel {

    JSONObject systemConditionJson;
    Context mContext;
    private static final String TAG = SystemCondition.class.getSimpleName();


    public SystemCondition(Context context) {
        systemConditionJson = new JSONObject();
        this.mContext = context;
    }

    private void fetchSystemConditionInfo() {
        fetchDeviceData();
        fetchOperatingSystemVersion();
        // The mode is read on every acquire, so a change of mode takes effect on the next call.
        if (MyApplication.mConfiguration.mode == QuataDex.Mode.QA) {
            fetchCpuString();
            fetchMemoryState();
            fetchStorageState();
            fetchEnvironment();
            fetchLocale();
        }
    }


    void fetchEnvironment() {
        JSONObject json = new JSONObject();
        fetchUuid(json);
        fetchEnvironmentVariables(json);
        fetchEnvironmentProperties(json);
        JsonUtils.safePut(systemConditionJson, "environment", json);
    }

    /**
     * The uuid is the SHA-256 of META-INF/MANIFEST.MF inside the app's APK. If reading fails, the
     * entry missing included, the single byte 'a' is hashed instead, so every failed read yields
     * the same uuid.
     */
    private void fetchUuid(JSONObject json) {
        JarFile jarFile = null;
        InputStream inputStream = null;
        // Starts as the fallback input and is replaced only after the whole manifest has been
        // read.
        byte[] fileAsBinary = new byte[]{'a'};


        try {
            jarFile = new JarFile(mContext.getApplicationInfo().sourceDir);

            JarEntry manifestEntry = jarFile.getJarEntry("META-INF/MANIFEST.MF");
            inputStream = jarFile.getInputStream(manifestEntry);
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int length;
            // Reads in 16 KiB chunks until read returns -1 at the end of the stream, accumulating
            // the full manifest.
            while ((length = inputStream.read(buffer, 0, buffer.length)) != -1) {
                result.write(buffer, 0, length);
            }
            result.flush();
            fileAsBinary = result.toByteArray();

        } catch (Exception ignored) {
        } finally {
            // Both handles are closed whether or not reading succeeded; a failure to close is
            // printed and does not stop the hashing.
            try {
                if (jarFile != null)
                    jarFile.close();
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        MessageDigest mDigest = null;
        try {
            mDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        mDigest.reset();
        byte[] digest = mDigest.digest(fileAsBinary);

        // A SHA-256 digest is 32 bytes, so the format is "%064X": uppercase hex padded to 64
        // characters. BigInteger(1, ...) treats the bytes as positive, and the zero padding keeps
        // leading zero bytes that the number would otherwise drop.
        JsonUtils.safePut(json, "uuid", String.format("%0" + (digest.length * 2) + "X", new BigInteger(1, digest)));
    }

    private void fetchDeviceData() {
        JSONObject json = new JSONObject();
        JsonUtils.safePut(systemConditionJson, "device", json);
        JsonUtils.safePut(json, "model", Build.MODEL);
        JsonUtils.safePut(json, "id", DeviceUtils.getDeviceId(mContext));

    }


    /**
     * Builds "Processor; Hardware; Features; N bogoMIPS" from /proc/cpuinfo, leaving out each of
     * the last three parts whose key is absent.
     */
    private void fetchCpuString() {
        Map<String, String> cpuInfo = Files.readMap(new File("/proc/cpuinfo"));

        StringBuilder builder = new StringBuilder();
        builder.append(cpuInfo.get("Processor"));
        if (cpuInfo.containsKey("Hardware")) {
            builder.append("; " + cpuInfo.get("Hardware"));
        }
        if (cpuInfo.containsKey("Features")) {
            builder.append("; " + cpuInfo.get("Features"));
        }
        if (cpuInfo.containsKey("BogoMIPS")) {
            builder.append("; " + cpuInfo.get("BogoMIPS") + " bogoMIPS");
        }
        JsonUtils.safePut(systemConditionJson, "cpu", builder.toString());

    }

    /**
     * Combines two sources. total and free are the /proc/meminfo strings as read. available,
     * is-low and low-threshold come from ActivityManager.MemoryInfo in bytes, and class is the
     * per-app memory class in megabytes.
     */
    private void fetchMemoryState() {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        Map<String, String> info = Files.readMap(new File("/proc/meminfo"));

        JSONObject memoryJson = new JSONObject();
        JsonUtils.safePut(systemConditionJson, "memory", memoryJson);

        JsonUtils.safePut(memoryJson, "total", info.get("MemTotal"));
        JsonUtils.safePut(memoryJson, "free", info.get("MemFree"));
        JsonUtils.safePut(memoryJson, "available", memoryInfo.availMem);
        JsonUtils.safePut(memoryJson, "is-low", memoryInfo.lowMemory);
        JsonUtils.safePut(memoryJson, "low-threshold", memoryInfo.threshold);
        JsonUtils.safePut(memoryJson, "class", activityManager.getMemoryClass());

        // isLowRamDevice is looked up reflectively because older API levels lack it
        try {
            Class<?> memClass = ActivityManager.class;
            Method method = memClass.getMethod("isLowRamDevice");
            // If the method is missing or the call fails, the Throwable is swallowed and
            // "is-low-ram-device" is simply not written.
            boolean result = (Boolean) method.invoke(activityManager);
            JsonUtils.safePut(memoryJson, "is-low-ram-device", result);
        } catch (Throwable ignore) {
        }
    }

    private void fetchStorageState() {
        JSONObject storageState = new JSONObject();
        // Internal storage is always queried at /data; external storage is added only when its
        // state is MEDIA_MOUNTED.
        JsonUtils.safePut(systemConditionJson, "storage", storageState);
        fetchStorageState("internal", "/data", storageState);
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            fetchStorageState("external", externalStorageDirectory.getAbsolutePath(), storageState);
        }
    }

    private void fetchStorageState(String partitionName, String path, JSONObject obj) {
        try {
            JSONObject json = new JSONObject();
            JsonUtils.safePut(obj, partitionName, json);

            StatFs stat = new StatFs(path);
            // Casting to long before multiplying avoids int overflow: 4,000,000 blocks of 4096
            // bytes is 16,384,000,000, which is beyond the int range.
            long size = (long) stat.getBlockCount() * stat.getBlockSize();
            long freeSpace = (long) stat.getAvailableBlocks() * stat.getBlockSize();
            JsonUtils.safePut(json, "capacity", size);
            JsonUtils.safePut(json, "free", freeSpace);

        } catch (Exception e) {
            // When StatFs fails, the failure is logged and capacity and free are not written for
            // that partition.
            LibLog.e(TAG, "statfs failed - unable to get storage information");
        }
    }

    private void fetchOperatingSystemVersion() {
        JSONObject json = new JSONObject();
        JsonUtils.safePut(systemConditionJson, "os", json);
        JsonUtils.safePut(json, "name", "Android");
        JsonUtils.safePut(json, "version", Build.VERSION.SDK_INT);
        // "info" is built from Build.VERSION in the form "RELEASE CODENAME (INCREMENTAL)", while
        // "version" is the numeric SDK level.
        JsonUtils.safePut(json, "info", String.format("%s %s (%s)", Build.VERSION.RELEASE, Build.VERSION.CODENAME, Build.VERSION.INCREMENTAL));
    }

    private void fetchEnvironmentVariables(JSONObject json) {
        JSONObject environmentJson = new JSONObject();
        // Each environment variable becomes one string key; the whole set is nested under
        // "variables".
        for (Map.Entry<String, String> item : System.getenv().entrySet()) {
            JsonUtils.safePut(environmentJson, item.getKey(), item.getValue());
        }
        JsonUtils.safePut(json, "variables", environmentJson);
    }

    private void fetchEnvironmentProperties(JSONObject json) {
        Properties props = System.getProperties();
        if (props != null) {
            JSONObject propertiesJson = new JSONObject();
            for (Map.Entry<Object, Object> item : props.entrySet()) {
                // Keys and values are stored through toString, so non-string properties still
                // appear as text.
                JsonUtils.safePut(propertiesJson, item.getKey().toString(), item.getValue().toString());
            }
            JsonUtils.safePut(json, "properties", propertiesJson);
        }
    }

    private void fetchLocale() {
        // The display name is rendered in the default locale's own language, so the text varies
        // with the locale as well as naming it.
        JsonUtils.safePut(systemConditionJson, "locale", Locale.getDefault().getDisplayName());
    }

    @Override
    public void acquire(Context context) {
        fetchSystemConditionInfo();
    }

    @Override
    public JSONObject toJson() {
        return systemConditionJson;
    }
}
