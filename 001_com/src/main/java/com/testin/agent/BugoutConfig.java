/*
 * Holds the agent's settings as one process-wide instance that getInstance and the Builder share.
 * A Builder with a non-null context stores the application context in AgentState and writes each
 * value straight into that shared instance, and build hands back the same object. Building again
 * changes that same object, and a setter called after init changes the settings the running agent
 * reads. A Builder without a context writes into a private object and its build yields null.
 */
package com.testin.agent;

import android.content.Context;

import com.testin.agent.core.AgentState;
import com.testin.agent.config.IBuilder;
import com.testin.agent.util.Logger2;

/**
 * 保存App的基础配置信息
 */
public final class BugoutConfig {
	/**
	 * Android permission names, declared here and not read anywhere in this file.
	 */
	public final static String[] permissions = { "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
			"android.permission.ACCESS_WIFI_STATE", "android.permission.READ_PHONE_STATE", "android.permission.GET_TASKS", };

	/**
	 * Null until set; Bugout.start replaces an empty key with the manifest value before the agent
	 * starts.
	 */
	private String appKey;

	private String appChannel = "";

	private String userInfo = "";

	/**
	 * Defaults: debug, crash and exception capture, NDK crash capture and Wi-Fi-only reporting are
	 * on; APM, network monitor and QuataDex are off.
	 */
	private boolean isDebug = true;

	private boolean logPermission = true;

	private boolean activityPermission = true;

	private boolean collectNdkCrash = true;

	private boolean openApm = false;

	private boolean openCrash = true;

	private boolean openEx = true;

	private boolean reportOnlyWifi = true;

	private boolean reportOnBack = true;

	private boolean isNetworkMonitor = false;

	private boolean isQuataDex = false;

	private boolean isCloseOption = false;

	/**
	 * Created lazily by getInstance or by the Builder constructor, and whichever runs first
	 * creates the object both of them return.
	 */
	private static BugoutConfig mInstance;

	private BugoutConfig() {
	}

	/**
	 * Returns the same object the Builder writes into, so a value set through either path is
	 * visible through the other.
	 */
	public static BugoutConfig getInstance() {
		if (mInstance == null) {
			mInstance = new BugoutConfig();
		}
		return mInstance;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getAppChannel() {
		return appChannel;
	}

	public void setAppChannel(String channel) {
		this.appChannel = channel;
	}

	public String getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(String userInfo) {
		this.userInfo = userInfo;
	}

	public boolean isDebug() {
		return isDebug;
	}

	public void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}

	public boolean isAppLogPermission() {
		return logPermission;
	}

	public void setAppLogPermission(boolean permission) {
		this.logPermission = permission;
	}

	public boolean isAppActPermission() {
		return activityPermission;
	}

	public void setAppActPermission(boolean permission) {
		this.activityPermission = permission;
	}

	public boolean isCollectNDKCrash() {
		return collectNdkCrash;
	}

	public void setCollectNDKCrash(boolean collectNdkCrash) {
		this.collectNdkCrash = collectNdkCrash;
	}

	public boolean isOpenAPM() {
		return openApm;
	}

	public void setOpenAPM(boolean openApm) {
		this.openApm = openApm;
	}

	public boolean isOpenCrash() {
		return openCrash;
	}

	public void setOpenCrash(boolean openCrash) {
		this.openCrash = openCrash;
	}

	public boolean isOpenEx() {
		return openEx;
	}

	public void setOpenEx(boolean openEx) {
		this.openEx = openEx;
	}

	public boolean isReportOnlyWifi() {
		return reportOnlyWifi;
	}

	public void setReportOnlyWifi(boolean reportOnlyWifi) {
		this.reportOnlyWifi = reportOnlyWifi;
	}

	public boolean isReportOnBack() {
		return reportOnBack;
	}

	public void setReportOnBack(boolean reportOnBack) {
		this.reportOnBack = reportOnBack;
	}

	public boolean isOpenNetworkMonitor() {
		return isNetworkMonitor;
	}

	public void setOpenNetworkMonitor(boolean isNetworkMonitor) {
		this.isNetworkMonitor = isNetworkMonitor;
	}

	public boolean isOpenQuataDex() {
		return isQuataDex;
	}

	public void setOpenQuataDex(boolean enabled) {
		this.isQuataDex = enabled;
	}

	public boolean enableCloseOption() {
		return isCloseOption;
	}

	public void setCloseOption(boolean closeOption) {
		this.isCloseOption = closeOption;
	}

	/**
	 * Each with method writes into the target config at once and returns the builder as IBuilder
	 * for chaining; build copies nothing, so every value is already in place before build is
	 * called.
	 */
	public static class Builder implements IBuilder {
		private BugoutConfig config;

		/**
		 * Config对应builder的构造函数
		 */
		public Builder(Context context) {
			// With a null context the with... methods write into a config of their own, and build()
			// returns null, which Bugout.init(BugoutConfig) logs and rejects.
			if (null == context) {
				Logger2.print("BugoutConfig's context is null!!!");
				this.config = new BugoutConfig();
				return;
			}
			AgentState.context = context.getApplicationContext();
			// Reuses an existing instance, so a second Builder keeps earlier settings unless they
			// are written again.
			if (null == mInstance) {
				mInstance = new BugoutConfig();
			}
			this.config = mInstance;
		}

		/**
		 * Returns the shared instance, not a copy, or null when the builder had no context.
		 */
		public BugoutConfig build() {
			// The identity check tells the two constructor paths apart, because only the
			// null-context path holds an object other than the shared one.
			return config == mInstance ? config : null;
		}

		@Override
		public IBuilder withAppKey(String appKey) {
			config.appKey = appKey;
			return this;
		}

		@Override
		public IBuilder withDebugModel(boolean debug) {
			config.isDebug = debug;
			return this;
		}

		@Override
		public IBuilder withLogCat(boolean logPermission) {
			config.logPermission = logPermission;
			return this;
		}

		@Override
		public IBuilder withAppChannel(String channel) {
			config.appChannel = channel;
			return this;
		}

		@Override
		public IBuilder withErrorActivity(boolean activityPermission) {
			config.activityPermission = activityPermission;
			return this;
		}

		@Override
		public IBuilder withCollectNDKCrash(boolean collectNdkCrash) {
			config.collectNdkCrash = collectNdkCrash;
			return this;
		}

		@Override
		public IBuilder withUserInfo(String userInfo) {
			config.userInfo = userInfo;
			return this;
		}

		@Override
		public IBuilder withOpenCrash(boolean openCrash) {
			config.openCrash = openCrash;
			return this;
		}

		@Override
		public IBuilder withOpenEx(boolean openEx) {
			config.openEx = openEx;
			return this;
		}

		@Override
		public IBuilder withReportOnlyWifi(boolean reportOnlyWifi) {
			config.reportOnlyWifi = reportOnlyWifi;
			return this;
		}

		@Override
		public IBuilder withReportOnBack(boolean reportOnBack) {
			config.reportOnBack = reportOnBack;
			return this;
		}

		@Override
		public IBuilder withQuataDex(boolean enabled) {
			config.isQuataDex = enabled;
			return this;
		}

		@Override
		public IBuilder withCloseOption(boolean closeOption) {
			config.isCloseOption = closeOption;
			return this;
		}

	}
}
