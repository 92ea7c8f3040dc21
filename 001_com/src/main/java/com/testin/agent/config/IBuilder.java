/*
 * Sets out the settings a caller supplies before build produces the BugoutConfig: three are text
 * values and the rest are on/off switches. How each switch acts, and what an unset one defaults
 * to, is left to the implementing class.
 */
package com.testin.agent.config;

import com.testin.agent.BugoutConfig;

/**
 * Builder of the agent's BugoutConfig; every with… call returns the builder for chaining.
 */
public interface IBuilder {
	BugoutConfig build();

	IBuilder withAppKey(String appKey);

	IBuilder withDebugModel(boolean debug);

	IBuilder withLogCat(boolean logPermission);

	IBuilder withAppChannel(String channel);

	IBuilder withErrorActivity(boolean activityPermission);

	IBuilder withCollectNDKCrash(boolean collectNdkCrash);

	IBuilder withUserInfo(String userInfo);

	IBuilder withOpenCrash(boolean openCrash);

	IBuilder withOpenEx(boolean openEx);

	IBuilder withReportOnlyWifi(boolean reportOnlyWifi);

	IBuilder withReportOnBack(boolean reportOnBack);

	IBuilder withQuataDex(boolean enabled);

	IBuilder withCloseOption(boolean closeOption);
}
