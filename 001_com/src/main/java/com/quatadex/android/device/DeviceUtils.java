package com.quatadex.android.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.quatadex.android.util.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;

/**
 * Utility class for issues related to getting device information, verifying support level (APIs, Android versions, etc), 
 * and any other hardware related information.
 */
public final class DeviceUtils {

    /**
     * Shares the "deviceID" entry in the "QuataDexDeviceID" preferences with getDeviceId.
     * Whichever method runs first fixes the stored value, and this one returns it with "A" in
     * front.
     */
    public static String getDeviceIdMD5d(Context context)
    {
    	SharedPreferences quatadexDeviceInfoPreferences = context.getSharedPreferences("QuataDexDeviceID", Context.MODE_PRIVATE);
    	String deviceId = null;
    	
    	if(quatadexDeviceInfoPreferences.contains("deviceID"))
    	{
    		deviceId = quatadexDeviceInfoPreferences.getString("deviceID", null);
    	}
    	else
    	{
    		try 
    		{
	    		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    		// Any exception here, including a null ID from getDeviceId or a missing
	    		// permission, falls back to a random string.
	    		final String did = tm.getDeviceId();
	    		byte[] bytes = did.getBytes("UTF8");
	    	    MessageDigest md = MessageDigest.getInstance("MD5");
	    	    md.update(bytes);
	    	    byte[] md5Bytes = md.digest();
	    	 
	    	    StringBuffer hexValue = new StringBuffer();
	    	    for (int i = 0; i < md5Bytes.length; i++) {
	    	        // The mask turns a signed byte into 0 to 255, and values below 16 get a
	    	        // leading zero so every byte gives two hex digits. For example, byte -1
	    	        // becomes "ff" and byte 10 becomes "0a", for 32 characters in all.
	    	        int val = ((int) md5Bytes[i]) & 0xff;
	    	        if (val < 16) {
	    	          hexValue.append("0");
	    	        }
	    	        hexValue.append(Integer.toString(val, 16));
	    	    }
	    	    
	    	    deviceId = hexValue.toString();
    		}
    		catch (Exception e) 
        	{
    			deviceId = StringUtil.randomString();
        	}
    		
    		// Stored even when random, so later calls return the same ID rather than a new one.
    		SharedPreferences.Editor editor = quatadexDeviceInfoPreferences.edit();
        	editor.putString("deviceID", deviceId);
        	editor.commit();
    	}
    	
    	// The prefix is added on each return and is not stored.
    	return "A" + deviceId;
    }
	
	/**
	 * Attempts to get a unique ID across all possible devices and versions of Android. Will perform an MD5 hash
	 * of the value if it's not null. The value is persisted in shared preferences once created.
	 * @param context context of caller, cannot be null
	 * @return unique device ID or a random string value if android_id is null
	 */
    public static String getDeviceId(Context context)
    {
    	if(context == null)
    	{
    		throw new IllegalArgumentException("Context must not be null.");
    	}
    	
    	SharedPreferences quatadexDeviceInfoPreferences = context.getSharedPreferences("QuataDexDeviceID", Context.MODE_PRIVATE);
    	String deviceId = null;
    	
    	if(quatadexDeviceInfoPreferences.contains("deviceID")) {
    		deviceId = quatadexDeviceInfoPreferences.getString("deviceID", null);
    	}
    	
    	if (deviceId == null) 
    	{
	    	// ANDROID_ID can be null. A random string is then generated and stored, so the ID
	    	// stays stable for later calls.
	    	String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (androidId == null) 
			{
				deviceId = StringUtil.randomString();
			} 
			else 
			{
				deviceId = StringUtil.md5Hex(androidId);
			}
			
			SharedPreferences.Editor editor = quatadexDeviceInfoPreferences.edit();
        	editor.putString("deviceID", deviceId);
        	editor.commit();
    	}
		
		return deviceId;
    }
		
	/**
	 * Utility method to expose access to through underlying system calls that provide device
	 * specific information.
	 * @param context context of calling application, cannot be null
	 * @param prop property to check, cannot be null
	 * @return value of the system property, or null if it could not be read
	 */
	public static String getSystemProperty(Context context, String prop) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		
		String value = null;
		try {
			ClassLoader classLoader = context.getClassLoader();
	        // SystemProperties is loaded by name through reflection. Any failure while loading or
	        // calling it is ignored and null is returned.
	        Class<?> systemProperties = classLoader.loadClass("android.os.SystemProperties");
	
	        //Parameters Types
	        @SuppressWarnings("rawtypes")
			Class[] paramTypes= new Class[1];
	        paramTypes[0]= String.class;
	
	        Method get = systemProperties.getMethod("get", paramTypes);
	
	        //Parameters
	        Object[] params = new Object[1];
	        params[0] = prop;
	        // get is static, so the receiver argument is ignored.
	        value = (String) get.invoke(systemProperties, params);
        } catch (SecurityException e) {
            // ignored
        } catch (IllegalArgumentException e) {
            // ignored
        } catch (ClassNotFoundException e) {
        	// ignored
        } catch (NoSuchMethodException e) {
        	// ignored
        } catch (IllegalAccessException e) {
        	// ignored
        } catch (InvocationTargetException e) {
        	// ignored
		}
		return value;
	}
    
    /**
     * Utility method to determine if an Android device is actually
     * an emulator or a real device.
     * @param context app's context
     * @return true if emulator, false if real device
     */
	public static boolean isEmulator(Context context) {
		String [] possibleEmulators = new String [] {"google_sdk", "sdk", "generic"};
		for (String possibleEmulator : possibleEmulators) {
			if (Build.PRODUCT.equals(possibleEmulator)) {
				return true;
			}
		}
		if ( (Build.BRAND != null) && (Build.BRAND.equals("generic"))) {
            return true;
		}
		
		if (Build.FINGERPRINT.startsWith("generic")) {
			return true;
		}
		
		// Checked only after the Build tests, so a null context can still return true when one of
		// those matches.
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		
		// In case all else fails (all other building stuff has been set to values which resemble a real device
		// To validate check the qemu property which only exists on emulators and play it safe by allowing
		// for back port compatibility
		String qemu_prop = getSystemProperty(context, "ro.kernel.qemu");
		
		// Only the exact integer 1 counts; an empty, missing or non-numeric value moves on to the
		// next test.
		if (qemu_prop != null && qemu_prop.length() != 0) {
			try {
		        int qemu = Integer.parseInt(qemu_prop);
		        if (qemu == 1) {
					return true;
				}
	        } catch (NumberFormatException e) {
	        	// ignored
	        }
		}
		
		// very last test
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String operatorName = telephonyManager.getNetworkOperatorName();
        // An operator name of exactly "Android" is taken as a sign of an emulator.
        if ( (operatorName != null) && (operatorName.equals("Android"))) {
			return true; // emulator
		}
		
		return false;
	}

	/**
	 * Utility method for checking for the support of specific Android
	 * APIs/OS version.
	 *
	 * @param apiVersion minimum API level required
	 * @return true if version of Android supports API, false otherwise
	 */
	public static boolean supportsApiVersion(final int apiVersion) {
		return android.os.Build.VERSION.SDK_INT >= apiVersion;
	}
}
