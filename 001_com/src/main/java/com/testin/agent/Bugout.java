/*
 * Static entry point for a crash and exception reporting agent. Every init overload ends in start,
 * which fills a missing app key or channel from the manifest meta-data and refuses to run twice.
 * It records start timestamps, stores a BugoutConfig in AgentState and launches AgentStarter. The
 * BugoutConfig.Builder constructor is what sets AgentState.context. Most other public methods
 * first check isOK, which needs both AgentState.context and AgentState.config, and only log a
 * message when either is missing. Lifecycle, touch and user data calls go to QuataDex, while
 * custom exceptions go to ReportSender.
 */
package com.testin.agent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.quatadex.android.QuataDex;
import com.testin.agent.core.AgentStarter;
import com.testin.agent.core.AgentState;
import com.testin.agent.core.ReportSender;
import com.testin.agent.data.cache.CacheFileSize;
import com.testin.agent.util.Bootstrap2;
import com.testin.agent.util.Logger2;
import com.testin.agent.util.StackTraces;

public final class Bugout {

	/**
	 * Passes a null key and channel, so both are read from the manifest meta-data TESTIN_APPKEY
	 * and TESTIN_CHANNEL.
	 */
	public static void init(Context context) {
		init(context, null, null);
	}

	public static void init(Context context, String appKey) {
		init(context, appKey, null);
	}

	/**
	 * Passes no config, so start builds a default one through BugoutConfig.Builder, which also
	 * stores this application context in AgentState.
	 */
	public static void init(Context context, String appKey, String channel) {
		start(context.getApplicationContext(), appKey, channel, null);
	}

	/**
	 * Relies on AgentState.context already being set, which the BugoutConfig.Builder constructor
	 * does when given a non-null context; a builder made with a null context returns null from
	 * build and is rejected here.
	 */
	public static void init(BugoutConfig config) {
		if (null == config) {
			Logger2.print("BugoutConfig parameter is null!!!");
			return;
		}
		start(AgentState.context, config.getAppKey(), config.getAppChannel(), config);
	}

	/**
	 * A missing app key stops initialization, but a missing channel only logs and startup
	 * continues with the empty value.
	 */
	private static void start(Context context, String appKey, String channel, BugoutConfig config) {
		if (null == context) {
			Logger2.print("Context param is null!!!");
			return;
		}
		if (TextUtils.isEmpty(appKey)) {
			appKey = getAppKey(context);
			if (TextUtils.isEmpty(appKey)) {
				Logger2.print("Bugout appKey parameter not configured.");
				return;
			}
		}
		if (TextUtils.isEmpty(channel)) {
			channel = getChannel(context);
			if (TextUtils.isEmpty(channel)) {
				Logger2.print("Bugout channel parameter not configured.");
			}
		}

		// The check comes after the key and channel lookup, so a repeated init still reads the
		// manifest before returning; this class reads the flag but never sets it.
		if (AgentState.initialized) {
			Logger2.print("Bugout had been initialized!!!");
			return;
		}

		Logger2.print("Bugout V0.9.1 Initializing......");

		// startEpochNanos holds nanoseconds: wall-clock ms times 1,000,000 plus nanos elapsed since
		// startNanos, e.g. 1,000 ms and 250 ns elapsed give 1,000,000,250.
		AgentState.startNanos = System.nanoTime();
		AgentState.startEpochNanos = System.currentTimeMillis() * 1000000L
				+ (System.nanoTime() - AgentState.startNanos);

		// With no config passed, the Builder writes into the shared BugoutConfig instance and sets
		// AgentState.context; Bootstrap2.init runs on this path and not when a config is supplied.
		if (null == config) {
			config = new BugoutConfig.Builder(context).withAppKey(appKey).withAppChannel(channel).build();
			AgentState.config = config;
			Bootstrap2.init();
		}
		else {
			// A supplied config gets the resolved key and channel written back, so a blank key in
			// it is replaced by the manifest value.
			AgentState.config = config;
			AgentState.config.setAppKey(appKey);
			AgentState.config.setAppChannel(channel);
		}
		new AgentStarter().start(AgentState.context);
	}

	/**
	 * Lifecycle and touch calls reach QuataDex whenever context and config exist, without checking
	 * isOpenQuataDex, unlike addExtraInfo and the shake methods.
	 */
	public static void onResume(Activity activity) {
		if (isOK()) {
			QuataDex.onResume(activity);
		}
		else {
			Logger2.print("Please init Bugout first!!!");
		}
	}

	public static void onPause(Activity activity) {
		if (isOK()) {
			QuataDex.onPause(activity);
		}
		else {
			Logger2.print("Please init Bugout first!!!");
		}
	}

	public static void onDispatchTouchEvent(Activity activity, MotionEvent event) {
		if (isOK()) {
			QuataDex.onDispatchTouchEvent(activity, event);
		}
		else {
			Logger2.print("Please init Bugout first!!!");
		}
	}

	/**
	 * An empty message is dropped without a log, and the earlier user info is kept.
	 */
	public static void setUserInfo(String message) {
		if (isOK()) {
			if (!TextUtils.isEmpty(message)) {
				AgentState.config.setUserInfo(message);
			}
		}
		else {
			Logger2.print("Please init Bugout first!!!");
		}
	}

	public static void addExtraInfo(String key, String value) {
		if (!isOK()) {
			Logger2.print("Please init Bugout first!!!");
			return;
		}
		if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
			Logger2.print("Please input valid key and value!!!");
			return;
		}
		// Extra data reaches QuataDex only when the config enables QuataDex, which is off by
		// default.
		if (AgentState.config.isOpenQuataDex()) {
			QuataDex.addUserData(key, value);
		}
		else {
			Logger2.print("Please open quatadex function first!!!");
		}
	}

	/**
	 * The application context is stored before the throwable is checked, so even a rejected call
	 * updates AgentState.context; accepted reports go out as error type 0.
	 */
	public static synchronized void uploadException(Context context, String message, Throwable throwable) {
		if (context == null) {
			Logger2.print("uploadException(): Context parameter is null!!!");
			return;
		}
		AgentState.context = context.getApplicationContext();

		if (throwable == null) {
			Logger2.print("uploadException(): Throwable parameter is null!!!");
			return;
		}

		reportCustomizedException(0, message, StackTraces.stackTraceOf(throwable));
	}

	/**
	 * Returns false for every failed precondition, so a false result does not tell shake-off apart
	 * from a call that was refused.
	 */
	public static boolean getShakeStatus(Context context) {
		if (context == null) {
			Logger2.print("checkUpdate(): Context parameter is null!!!");
			return false;
		}
		if (!isOK()) {
			Logger2.print("Please init Bugout first!!!");
			return false;
		}
		if (!AgentState.config.isOpenQuataDex()) {
			Logger2.print("Please open quatadex function first!!!");
			return false;
		}
		return QuataDex.getShakeStatus(context);
	}

	public static void setShakeStatus(Context context, boolean enable) {
		if (context == null) {
			Logger2.print("checkUpdate(): Context parameter is null!!!");
			return;
		}
		if (!isOK()) {
			Logger2.print("Please init Bugout first!!!");
			return;
		}
		if (!AgentState.config.isOpenQuataDex()) {
			Logger2.print("Please open quatadex function first!!!");
			return;
		}
		QuataDex.setShakeStatus(context, enable);
	}

	/**
	 * An empty stack trace stops the report, while an empty message is sent as an empty string;
	 * sending happens only when the config's exception switch, on by default, is set.
	 */
	private static synchronized void reportCustomizedException(final int errorType, String customInfo, final String stackInfo) {
		if (TextUtils.isEmpty(stackInfo)) {
			Logger2.print("uploadException(): StackTrace info is null or 0-length!!!");
			return;
		}
		if (TextUtils.isEmpty(customInfo)) {
			Logger2.print("uploadException(): Message parameter is null or 0-length!!!");
			customInfo = "";
		}

		if (isOK()) {
			if (AgentState.config.isOpenEx()) {
				ReportSender.getInstance(AgentState.context).reportCustomized(errorType, customInfo, stackInfo);
			}
		}
		else {
			Logger2.print("Please init Bugout first!!!");
		}
	}

	/**
	 * 获取manifest中TESTIN_CHANNEL元数据
	 */
	private static String getChannel(Context context) {
		String channel = "";
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (appInfo != null) {
				// Reading with get and String.valueOf keeps non-string values, so a numeric
				// channel 100 becomes "100"; a null metaData bundle throws inside the try and
				// yields the empty string.
				Object value = appInfo.metaData.get("TESTIN_CHANNEL");
				if (value == null) {
					channel = "";
				}
				else {
					channel = String.valueOf(value);
				}
			}
		}
		catch (Exception e) {
			channel = "";
		}
		return channel;
	}

	/**
	 * 获取manifest中TESTIN_APPKEY元数据
	 */
	private static String getAppKey(Context context) {
		String appkey = "";
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (appInfo != null) {
				// getString returns null for a value stored as another type, so a numeric app key
				// counts as missing; a null metaData bundle throws and is caught below.
				String value = appInfo.metaData.getString("TESTIN_APPKEY");
				if (value == null) {
					appkey = "";
				}
				else {
					appkey = value;
				}
			}
		}
		catch (Exception e) {
			appkey = "";
		}
		return appkey;
	}

	/**
	 * Mode 1 saves the stack and log text to the TestinAgent preferences with a synchronous
	 * commit, mode 2 reports what was saved, and mode 3 reports the given text directly; any other
	 * mode does nothing, and both report paths send type 1 and skip an empty stack.
	 */
	@SuppressLint("InlinedApi")
	private static void notifyNativeCrashed(final int mode, final String stackInfo, final String logInfo) {
		if (null == AgentState.context) {
			return;
		}

		// MODE_MULTI_PROCESS makes the file reload when opened, so text saved by another process
		// can be read back in mode 2.
		final SharedPreferences sharedPref = AgentState.context.getSharedPreferences("TestinAgent",
				Context.MODE_MULTI_PROCESS);
		switch (mode) {
		case 1:
			sharedPref.edit().putString("stackInfo", stackInfo).putString("uuidInfo", logInfo).commit();
			break;
		case 2:
			String storeStack = sharedPref.getString("stackInfo", "");
			String storeUuid = sharedPref.getString("uuidInfo", "");
			if (!TextUtils.isEmpty(storeStack)) {
				ReportSender.getInstance(AgentState.context).reportNative(1, storeStack, storeUuid);
			}
			break;
		case 3:
			if (!TextUtils.isEmpty(stackInfo)) {
				ReportSender.getInstance(AgentState.context).reportNative(1, stackInfo, logInfo);
			}
			break;
		}
	}

	@Deprecated
	public static void setLocalDebug(boolean isDebug) {
		// Before init this does nothing and, unlike the other methods, logs nothing.
		if (isOK()) {
			AgentState.config.setDebug(isDebug);
		}
	}

	public static void leaveBreadcrumb(String name) {
		if (isOK()) {
			if (TextUtils.isEmpty(name)) {
				Logger2.print("breadcrumb must not be empty!!!");
			}
			else if (name.length() < 199) {
				AgentState.breadcrumbs.record(name);
			}
			else {
				Logger2.print("breadcrumb length must less than 199!!!");
			}
		}
		else {
			Logger2.print("Please init Bugout first!!!");
		}
	}

	public static void setBugoutUncaughtExceptionHandler(BugoutUncaughtExceptionHandler bugoutUncaughtExceptionHandler) {
		// A null handler is ignored and the current one is kept; no init is required.
		if (null != bugoutUncaughtExceptionHandler) {
			ReportSender.uncaughtExceptionHandler = bugoutUncaughtExceptionHandler;
		}
	}

	/**
	 * 设置缓存文件大小
	 */
	public static void setCacheFileSize(long size) {
		// The size is stored with no range check and without requiring init.
		CacheFileSize.cacheFileSize = size;
	}

	// 事务：start/end
	private static void beginTransaction(String name) {
		// The transaction and interaction helpers all follow this order: require init, reject an
		// empty name, then hand the name to the matching AgentState tracker.
		if (isOK()) {
			if (TextUtils.isEmpty(name)) {
				Logger2.print("Transaction's name must not be empty!!!");
			}
			else {
				AgentState.transactions.begin(name);
			}
		}
		else {
			Logger2.print("Please init Bugout first!!!");
		}
	}

	private static void endTransaction(String name) {
		if (isOK()) {
			if (TextUtils.isEmpty(name)) {
				Logger2.print("Transaction's name must not be empty!!!");
			}
			else {
				AgentState.transactions.end(name);
			}
		}
		else {
			Logger2.print("Please init Bugout first!!!");
		}
	}

	private static void failTransaction(String name, String failure) {
		if (isOK()) {
			if (TextUtils.isEmpty(name)) {
				Logger2.print("Transaction's name must not be empty!!!");
			}
			else {
				// The failure text is passed on unchecked and may be empty or null.
				AgentState.transactions.fail(name, failure);
			}
		}
		else {
			Logger2.print("Please init Bugout first!!!");
		}
	}

	private static void cancelTransaction(String name, String cancelled) {
		if (isOK()) {
			if (TextUtils.isEmpty(name)) {
				Logger2.print("Transaction's name must not be empty!!!");
			}
			else {
				AgentState.transactions.cancel(name, cancelled);
			}
		}
		else {
			Logger2.print("Please init Bugout first!!!");
		}
	}

	private static void startInteraction(String name) {
		if (isOK()) {
			if (TextUtils.isEmpty(name)) {
				Logger2.print("Interaction's name must not be empty!!!");
			}
			else {
				AgentState.interactions.start(name);
			}
		}
		else {
			Logger2.print("Please init Bugout first!!!");
		}
	}

	private static void stopInteraction(String name) {
		if (isOK()) {
			if (TextUtils.isEmpty(name)) {
				Logger2.print("Interaction's name must not be empty!!!");
			}
			else {
				AgentState.interactions.stop(name);
			}
		}
		else {
			Logger2.print("Please init Bugout first!!!");
		}
	}

	/**
	 * Checks only context and config and does not look at AgentState.initialized.
	 */
	private static boolean isOK() {
		return null == AgentState.context || null == AgentState.config ? false : true;
	}

}
