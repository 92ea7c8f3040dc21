/*
 * Marks the agent as initialized, then chooses a client from the config. It starts either the QA
 * session, given the device id and close option, or a market-mode client configured with the app
 * key only.
 */
package com.testin.agent.core;

import android.content.Context;

import com.quatadex.android.QuataDex;
import com.quatadex.android.config.Configuration;
import com.quatadex.android.device.DeviceUtils;
import com.testin.agent.BugoutConfig;

/**
 * Starts the agent from AgentState.config: the QuataDex client, and crash capture when enabled.
 */
public class AgentStarter {

	public void start(Context context) {
		AgentState.initialized = true;
		BugoutConfig config = AgentState.config;
		if (config.isOpenQuataDex()) {
			QuataDex.startNewSession(context, config.getAppKey(), DeviceUtils.getDeviceId(context),
					config.enableCloseOption());
		} else {
			QuataDex.startNewSession(context, new Configuration.Builder(context)
					.withAPIKey(config.getAppKey()).withMode(QuataDex.Mode.MARKET).build());
		}
		// Crash capture is independent of the client choice; without it, ReportSender never
		// becomes the default handler.
		if (config.isOpenCrash()) {
			ReportSender.getInstance(context).install();
		}
	}
}
