/*
 * Client variant that logs in through LoginHandler instead of an identify call. Once the session
 * can log, it hooks every configured condition filter except LOCATION. It uploads only the
 * sessions that Storage lists as crashed.
 */
package com.quatadex.android.logic;

import android.content.Context;

import com.quatadex.android.protocol.model.ConditionFilters;
import com.quatadex.android.protocol.model.Version;
import com.quatadex.android.session.LoginHandler;
import com.quatadex.android.session.Storage;

import java.io.File;
import java.util.List;
import java.util.Set;

public class MarketClient extends AbstractClient {

	LoginHandler loginHandler;

	public MarketClient(Context ctx) {
		super(ctx);
		loginHandler = new LoginHandler(ctx, this);
	}

	@Override
	public void scheduleLogin(String apiKey, Version apphanceVersion) {
		// apiKey and apphanceVersion are ignored. Login always uses the fixed account with an empty
		// password.
		loginHandler.login("anonymous@apphance.com", "");
	}

	@Override
	public void finalizeLogin(List testCycles) {
		// Each null check guards one link of the bootstrap configuration chain; with no watcher or
		// no filter set, only the superclass step runs.
		if (activeSession.canLog() && conditionWatcher != null
				&& activeSession.getSessionInfo().getBootstrap().getConfiguration() != null
				&& activeSession.getSessionInfo().getBootstrap().getConfiguration().getConditionFilter() != null) {
			for (ConditionFilters.Filter f : (Set<ConditionFilters.Filter>) activeSession.getSessionInfo()
					.getBootstrap().getConfiguration().getConditionFilter()) {
				if (f != ConditionFilters.Filter.LOCATION) {
					conditionWatcher.hook(f);
				}
			}
		}
		// Runs whether or not any filters were hooked.
		super.finalizeLogin(testCycles);
	}

	@Override
	public File[] getSessionsToUpload() {
		return Storage.listCrashedSessions(mContext);
	}
}
