/*
 * Tracks whether the app is in the foreground by listening to activity lifecycle events and
 * writing the shared static TApplication.inForeground flag. registerActivityCallBack must run
 * after TApplication.context holds the Application, or no callbacks are registered. Resuming any
 * activity sets the flag true, while stopping one clears it only when AppStateChecker reports no
 * activity in front.
 */
package com.testin.agent.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.testin.agent.util.AppStateChecker;

public class TActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

	public void registerActivityCallBack() {
		// The cast requires context to be the Application itself; a null context skips
		// registration silently.
		Application app = (Application) TApplication.context;
		if (null != app) {
			app.registerActivityLifecycleCallbacks(this);
		}
	}

	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}

	public void onActivityStarted(Activity activity) {
	}

	public void onActivityResumed(Activity activity) {
		if (!TApplication.inForeground)
			TApplication.inForeground = true;
	}

	public void onActivityPaused(Activity activity) {

	}

	public void onActivityStopped(Activity activity) {
		// Mark the app as backgrounded once none of its activities is in front any more
		if (!AppStateChecker.isAppInForeground((Application) TApplication.context))
			TApplication.inForeground = false;

	}

	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	public void onActivityDestroyed(Activity activity) {

	}

}
