/*
 * Keeps process-wide agent settings and state in one lazily created instance. Constructing it
 * starts an InitThread that is handed this instance, so that thread can be running before
 * getInstance returns to its caller. Config and Reporter are reached only through their accessors.
 */
package com.testin.agent.base;

import android.app.Application;
import android.content.Context;

import com.testin.agent.common.Config;
import com.testin.agent.common.Helper;
import com.testin.agent.common.Reporter;

import java.util.HashSet;
import java.util.Set;

public class TestinGVariables extends Application{
	public boolean enabled = false;
	public boolean active = true;
	public boolean uploadEnabled = true;
	public boolean crashEnabled = true;
	public Context appContext = null;
	public String appId = "";
	public String appKey = "";
	public String channel = "";
	public boolean debugMode=true;
	private Config config=null;
	public static long startTime = 0;
	public static Helper helper = new Helper();
	public Long firstLaunchTime = null;
	public Long lastLaunchTime = null;
	/**
	 * The raw Set enforces no element type.
	 */
	public Set pendingKeys = new HashSet();
	private Reporter reporter=null;
	private static TestinGVariables instance = null;
	public Config getConfig() {
		return config;
	}

	public void setConfig(Config config) {
		this.config = config;
	}
	
	public void setReporter(Reporter reporter) {
		this.reporter = reporter;
	}
	
	public Reporter getReporter(){
		return reporter;
	}

	/**
	 * Private, so instances come only from getInstance.
	 */
	private TestinGVariables() {
		startInitThread(); // initialization runs on its own thread
	}
	
	/**
	 * The class lock makes concurrent first calls create one instance, and so start one init
	 * thread.
	 */
	public static synchronized TestinGVariables getInstance() {
	    if (instance == null) {
	    	instance = new TestinGVariables();
	    }
	    return instance;
	}
	
	private void startInitThread(){
		InitThread initThread = new InitThread(this);
		initThread.start();
	}
}
