package com.quatadex.android.conditions;

import android.content.Context;
import android.content.SharedPreferences;

import com.quatadex.android.MyApplication;
import com.quatadex.android.protocol.JsonUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Counts launches and reports a version change since the previous launch, persisting both in
 * private preferences.
 */
public class BuildCondition implements ConditionModel {

	int launch_count = 0;
	int changed_from = -1;

	JSONObject jsonObject = new JSONObject();

	private final SharedPreferences sharedPreferences;

	ExecutorService executorService = Executors.newFixedThreadPool(10);

	public BuildCondition(Context context) {
		sharedPreferences = context.getSharedPreferences("QuataDexBuildCondition", Context.MODE_PRIVATE);
	}

	private void buildJson() {
		JsonUtils.safePut(jsonObject, "launch_count", launch_count);
		// True only when no count was stored before this launch, because the stored count starts
		// at 0 and was incremented once.
		JsonUtils.safePut(jsonObject, "installation", launch_count == 1);
		if (changed_from != -1) {
			JsonUtils.safePut(jsonObject, "changed_from", changed_from);
		}
	}

	@Override
	public void acquire(final Context c) {
		launch_count = sharedPreferences.getInt("launchCount", 0);

		final int currentVersion = MyApplication.appInfo.getVersion().getNumber();
		// Defaulting to the current version means a first launch never reports changed_from.
		// Example: stored 3, current 4 gives changed_from 3.
		int prevVersion = sharedPreferences.getInt("prevVersion", currentVersion);
		if (prevVersion != currentVersion) {
			changed_from = prevVersion;
		}
		launch_count++;
		// The write happens on a pool thread. The JSON below uses the in-memory count and does not
		// wait for it.
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
				prefsEditor.putInt("launchCount", launch_count);
				prefsEditor.putInt("prevVersion", currentVersion);
				prefsEditor.commit();
			}
		});
		// The pool's thread ends once the write has run.
		executorService.shutdown();
		buildJson();
	}

	@Override
	public JSONObject toJson() {
		return jsonObject;
	}

}
