/*
 * Sends agent messages to Log.i under one tag. Before any config is set they always print;
 * afterwards they print only in debug mode.
 */
package com.testin.agent.util;

import android.util.Log;

import com.testin.agent.core.AgentState;

/**
 * The agent's log: one tag on android.util.Log, silenced once the config turns debug off.
 */
public final class Logger2 {
	private static final String TAG = "Bugout";

	private Logger2() {
	}

	public static void print(String message) {
		if (null == AgentState.config || AgentState.config.isDebug()) {
			Log.i(TAG, message);
		}
	}
}
