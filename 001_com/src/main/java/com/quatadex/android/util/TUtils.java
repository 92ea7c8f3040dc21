/*
 * Collects static device probes covering memory, storage, battery, orientation, location, network,
 * root files and recent logcat output; most of them catch failures and return a default instead of
 * throwing. Sizes come back as decimal strings, network and orientation as small integer codes,
 * and the log as Base64 text. The only shared state is the cached orientation, written by
 * setShakeOrientation and read by getShakeOrientation.
 */
package com.quatadex.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TUtils {

    /**
     * Cached orientation code; -1 means setShakeOrientation has never run, in which case
     * getShakeOrientation measures the current display instead. Static, so it is shared by all
     * callers for the life of the process.
     */
    private static int orientation = -1;

    /**
     * Asks logcat for only the most recent 100 lines, each prefixed with its time, and to exit
     * afterwards instead of streaming.
     */
    public static final String LOGCAT_CODE = "logcat -t 100 -v time";

    /**
     * Reads the first line of /proc/meminfo, which gives the total in kB, strips every non-digit
     * and appends three zeros: "MemTotal: 2048000 kB" becomes "2048000" and then "2048000000". If
     * the file cannot be opened or read, the result is just "000".
     */
    public static String getTotalMemory() {
        String memInfoPath = "/proc/meminfo";// 系统内存信息文件
        String memTotal = "";

        try {
            FileReader fileReader = new FileReader(memInfoPath);
            BufferedReader reader = new BufferedReader(
                    fileReader, 8192);
            memTotal = reader.readLine();// 读取meminfo第一行，系统总内存大小
            reader.close();

            Pattern p = Pattern.compile("[^0-9]");
            Matcher m = p.matcher(memTotal);
            memTotal = m.replaceAll("");

        } catch (IOException e) {
        }

        // 系统总内存，单位是KB，末尾补"000"
        return memTotal + "000";
    }

    /**
     * Fills a fresh MemoryInfo snapshot from ActivityManager; availMem is in bytes.
     */
    public static long getAvailMemory(Context context) {// 获取android当前可用内存大小
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem;
    }

    /**
     * Total external-storage size in bytes as a decimal string, or "" if StatFs cannot be built
     * for the path.
     */
    public static String getSdCardTotalSpace() {
        String result = "";
        try {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            // The product is formed in BigInteger so it cannot overflow: 4,000,000 blocks of 4096
            // bytes is 16,384,000,000, beyond the int range both factors come from.
            BigInteger blockCount = BigInteger.valueOf(stat.getBlockCount());
            BigInteger blockSize = BigInteger.valueOf(stat.getBlockSize());
            result = blockCount.multiply(blockSize).toString();
        } catch (Exception e) {
        }

        if (TextUtils.isEmpty(result)) {
            result = "";
        }
        return result;
    }

    /**
     * Like getSdCardTotalSpace but counts only the available blocks, so the result is the free
     * space in bytes.
     */
    public static String getSdCardFreeSpace() {
        String result = "";
        try {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            BigInteger availableBlocks = BigInteger.valueOf(stat
                    .getAvailableBlocks());
            BigInteger blockSize = BigInteger.valueOf(stat.getBlockSize());
            result = availableBlocks.multiply(blockSize).toString();
        } catch (Exception e) {
        }

        if (TextUtils.isEmpty(result)) {
            result = "";
        }
        return result;
    }

    /**
     * The same pair of calculations on the internal data partition instead of external storage.
     */
    public static String getDiskTotalSpace() {
        String result = "";
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            BigInteger blockCount = BigInteger.valueOf(stat.getBlockCount());// 多少block
            BigInteger blockSize = BigInteger.valueOf(stat.getBlockSize());
            result = blockCount.multiply(blockSize).toString();
        } catch (Exception e) {
        }

        if (TextUtils.isEmpty(result)) {
            result = "";
        }
        return result;
    }

    /**
     * Free bytes on the data partition; on any failure result keeps its initial "", so the outcome
     * matches the other three methods.
     */
    public static String getDiskFreeSpace() {
        String result = "";
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            BigInteger availableBlocks = BigInteger.valueOf(stat
                    .getAvailableBlocks());// 空闲多少block
            BigInteger blockSize = BigInteger.valueOf(stat.getBlockSize()); // 一个block多大
            result = availableBlocks.multiply(blockSize).toString();// 空闲存储大小
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns the charge as a fraction in 0..1; level 45 of scale 100 gives 0.45. The battery
     * intent is sticky, so registering a null receiver just returns its last broadcast without
     * subscribing. 0.5 is returned when either extra is missing or not positive, or when anything
     * throws.
     */
    public static double getLastBattery(Context context) {
        double result = 0.5;
        try {
            IntentFilter ifilter = new IntentFilter(
                    Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.registerReceiver(null, ifilter);
            double curr = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL,
                    -1);
            double total = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE,
                    -1);
            if (curr > 0 && total > 0)
                result = curr / total;
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * 判断设备是否充电
     */
    public static boolean isCharging(Context context) {
        // False is the fallback when the sticky battery intent cannot be read.
        boolean result = false;
        try {
            IntentFilter ifilter = new IntentFilter(
                    Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.registerReceiver(null, ifilter);
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS,
                    -1);
            // BATTERY_STATUS_FULL is treated the same as charging.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;
            return isCharging;
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Classifies the current display by its pixel dimensions: 1 when wider than tall, 2 when
     * taller than wide, 3 when both are equal. A 1080x1920 portrait screen gives 2.
     */
    public static int getOrientation(Context context) {
        int result = 3;
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        if (dm.widthPixels > dm.heightPixels) {
            result = 1;
        } else if (dm.heightPixels > dm.widthPixels) {
            result = 2;
        }
        return result;
    }

    /**
     * Prefers the orientation recorded by setShakeOrientation; until that is called, it falls back
     * to the live reading.
     */
    public static int getShakeOrientation(Context context) {
        if(orientation == -1)
            return getOrientation(context);
        else
            return orientation;
    }

    /**
     * Applies the same 1/2/3 rule as getOrientation to dimensions the caller supplies and stores
     * the result, so later getShakeOrientation calls return it even if the display has rotated
     * since.
     */
    public static void setShakeOrientation(int widthPixels, int heightPixels) {
        orientation = 3;
        if (widthPixels > heightPixels) {
            orientation = 1;
        } else if (heightPixels > widthPixels) {
            orientation = 2;
        }
    }

    /**
     * Walks the enabled providers from last to first and returns the first cached fix found; no
     * new location request is made, so the result may be stale or null. A SecurityException,
     * raised when location permission is not granted, also yields null.
     */
    public static Location getLocation(Context c) {

        // Get the location manager
        LocationManager locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        try {
            List<String> providers = locationManager.getProviders(true);
            Location bestLocation = null;
            for (int i = providers.size() - 1; i >= 0; i--) {
                bestLocation = locationManager.getLastKnownLocation(providers.get(i));
                if (null != bestLocation) {
                    break;
                }
            }

            return bestLocation;
        } catch (SecurityException permEx) {
            // Probably location is not permitted in Android Manifest
        }

        return null;
    }

    /**
     * Returns 0 when no network is connected, 1 for Wi-Fi, and for mobile networks 2, 3 or 4
     * depending on which group below the radio subtype falls into; any other connection type or an
     * unlisted subtype stays 0.
     */
    public static int getNetworkMainType(Context context) {
        int result = 0;
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                result = 1;
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        result = 2;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        result = 3;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        result = 4;
                        break;
                }
            }
        }

        return result;
    }

    /**
     * Null when the connectivity service throws or there is no active network; callers here check
     * for null before use.
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        NetworkInfo ni = null;

        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            ni = connMgr.getActiveNetworkInfo();
        } catch (Exception ex) {
        }

        return ni;
    }

    /**
     * Encodes the link as a flag and subtype: connected Wi-Fi gives "1/" plus its subtype, any
     * other connected type gives "0/" plus its subtype, and no connection gives "".
     */
    public static String getNetWorkType(Context c) {
        String result = "";
        NetworkInfo info = getActiveNetworkInfo(c);
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                result = "1/" + info.getSubtype();
            } else {
                result = "0/" + info.getSubtype();
            }
        }

        return result;
    }

    /**
     * getNetworkOperator returns the operator's MCC+MNC numeric code; null or empty becomes "0",
     * so callers always get a non-empty string.
     */
    public static String getNetWorkOperatorCode(Context c) {
        String result = "";
        TelephonyManager manager = (TelephonyManager) c.getSystemService(
                Context.TELEPHONY_SERVICE);
        result = manager.getNetworkOperator();
        if (result == null || result.equals(""))
            result = "0";
        return result;
    }

    /**
     * check if rooted
     */
    public static boolean isRooted() {
        boolean result = false;

        if (!result) {
            // look for an "su" binary in the usual locations
            for (String command : new String[]{"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"}) {
                // Root is reported as soon as any listed directory holds a file named su; only
                // existence is checked, not whether it can run.
                if (new File(command + "su").exists()) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Runs LOGCAT_CODE, drops its first two lines and returns the rest joined with newlines,
     * Base64-encoded from UTF-8; an IOException while starting or reading leaves the result as "".
     */
    public static String getSysLogInfo() {
        Process logcat = null;
        BufferedReader input = null;
        String logcat_result = "";
        try {
            logcat = Runtime.getRuntime().exec(LOGCAT_CODE);
            input = new BufferedReader(new InputStreamReader(
                    logcat.getInputStream(), "UTF-8"));
            String line = "";
            int count = 0;
            StringBuilder builder = new StringBuilder();
            while ((line = input.readLine()) != null) {
                if (++count > 2) {
                    builder.append(line);
                    builder.append("\n");
                }
            }
            logcat_result = Base64.encodeToString(builder.toString()
                    .getBytes("UTF-8"), Base64.DEFAULT);
        } catch (IOException e) {
        } finally {
            // exitValue throws IllegalThreadStateException while the process is still running, so
            // only a live process is destroyed; the reader is closed afterwards and any error
            // during cleanup is ignored.
            try {
                if (logcat != null) {
                    try {
                        logcat.exitValue();
                    } catch (IllegalThreadStateException e) {
                        logcat.destroy();
                    }
                }
                if (input != null)
                    input.close();
            } catch (Exception e) {
            }
        }
        return logcat_result;
    }
}
