/*
 * Forwards reports to MyApplication.mClient as crashes, with the recorded breadcrumbs appended to
 * the stack text. Once installed, it is the JVM's default handler. On a crash it runs the app's
 * callback first, then the QuataDex handler created at install. install must run before any crash
 * reaches it, because that handler is null until then.
 */
package com.testin.agent.core;

import android.content.Context;

import com.quatadex.android.MyApplication;
import com.quatadex.android.exception.QuataDexUncaughtExceptionHandler;
import com.testin.agent.BugoutUncaughtExceptionHandler;
import com.testin.agent.util.Logger2;

/**
 * Hands the agent's reports to the running QuataDex client, and, once installed, catches the
 * app's uncaught exceptions.
 */
public final class ReportSender implements Thread.UncaughtExceptionHandler {

	/**
	 * The app's callback, set by Bugout.setBugoutUncaughtExceptionHandler.
	 */
	public static BugoutUncaughtExceptionHandler uncaughtExceptionHandler = null;

	private static ReportSender instance = null;

	/**
	 * Made on install, so it passes each crash on to the handler the app had before.
	 */
	private Thread.UncaughtExceptionHandler quataDexHandler;

	private ReportSender() {
	}

	/**
	 * The context is not used; every caller gets the same lazily created instance.
	 */
	public static synchronized ReportSender getInstance(Context context) {
		if (null == instance) {
			instance = new ReportSender();
		}
		return instance;
	}

	void install() {
		quataDexHandler = new QuataDexUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (null != uncaughtExceptionHandler) {
			uncaughtExceptionHandler.bugoutUncaughtException();
		}
		quataDexHandler.uncaughtException(thread, ex);
	}

	public void reportCustomized(int errorType, String message, String stackInfo) {
		report(errorType, message, stackInfo);
	}

	public void reportNative(int errorType, String stackInfo, String logInfo) {
		// The argument order differs from reportCustomized: the log info becomes the message and
		// the stack info the stack.
		report(errorType, logInfo, stackInfo);
	}

	/**
	 * The recorded breadcrumbs follow the stack trace.
	 */
	private void report(int errorType, String message, String stackInfo) {
		// With no started client, the report is only logged and dropped, not kept for later.
		if (null == MyApplication.mClient) {
			Logger2.print("No running client for report of type " + errorType);
			return;
		}
		MyApplication.mClient.reportCrash(message,
				stackInfo + "\nBreadcrumbs: " + AgentState.breadcrumbs);
	}
}
