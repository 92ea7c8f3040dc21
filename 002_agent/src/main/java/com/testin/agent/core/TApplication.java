/*
 * Holds process-wide agent state as static fields that the lifecycle callbacks and other agent
 * code read and write, plus a lazily created singleton.
 */
package com.testin.agent.core;

import android.app.Application;
import android.content.Context;

import com.testin.agent.TestinAgentConfig;
import com.testin.agent.settings.AgentSettings;

import java.util.HashSet;
import java.util.Set;

public class TApplication extends Application {

	private static TApplication instance = null;

	private TApplication() {
		super();
		// Creating the singleton marks the app as foreground, overriding the field default of
		// false.
		TApplication.inForeground = true;
	}

	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public synchronized static TApplication getInstance() {
		if (null == instance) {
			instance = new TApplication();
		}
		return instance;
	}

	/**
	 * Lifecycle callbacks cast this to Application, so it must hold the Application object.
	 */
	public static Context context = null;
	public static long startTime = 0;
	public static long endTime = 0;
	public static boolean initialized = false;
	public static boolean inForeground = false;
	public static TestinAgentConfig config;
	public static AgentSettings settings = new AgentSettings();
	public static ActivityTracker tracker = new ActivityTracker();
	public static SessionStore store = new SessionStore();
	public static Long resumeTime = null;
	public static Long pauseTime = null;
	public Set activities = new HashSet();
}
