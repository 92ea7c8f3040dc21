/*
 * Singleton client that starts a session by identifying on a worker thread. In finalizeLogin it
 * settles the test cycle and hooks condition filters before handing over to AbstractClient.
 * uiHandler is bound to the main looper and is shared by the identify handler and the test cycle
 * dialog, so their UI work runs on the main thread. It uploads the sessions Storage lists as
 * current, and clears notifications when finishing or after a crash report.
 */
package com.quatadex.android.logic;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.quatadex.android.MyApplication;
import com.quatadex.android.dialog.TestCycleDialog;
import com.quatadex.android.log.LibLog;
import com.quatadex.android.notification.Notifier;
import com.quatadex.android.protocol.model.ConditionFilters;
import com.quatadex.android.protocol.model.Version;
import com.quatadex.android.session.Storage;
import com.quatadex.android.session.TestCycle;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Main interaction class. Do not get dizzy with possible instances. At any
 * given point in time, there should be only one active instance.
 */
public class QaClient extends AbstractClient {
    private static final String TAG = "QuataDexClient";

    /**
     * Created lazily by getInstance and then kept; the context passed to later getInstance calls
     * is not used.
     */
    private static QaClient mInstance = null;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    static public QaClient getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new QaClient(context);
        }
        return mInstance;
    }

    private QaClient(Context ctx) {
        super(ctx);
    }

    @Override
    public void scheduleLogin(String apiKey, Version apphanceVersion) {
        // The permission result is only logged; identify starts either way.
        if (mContext.checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
            LibLog.d(TAG, "Application has NO INTERNET PERMISSION");
        } else {
            LibLog.d(TAG, "Application has internet permission");
        }
        QaIdentifyHandler identifyHandler = new QaIdentifyHandler(mContext,
                Notifier.getInstance(mContext), uiHandler);
        identifyHandler.identify();
    }

    @Override
    public void finalizeLogin(final List testCycles) {
        if (activeSession.canLog()) {
            if (MyApplication.mConfiguration.withUTest) {
                // With uTest on, the number of test cycles picks the path: zero only logs a
                // warning, one is stored without asking, and two or more let the user choose in a
                // dialog.
                if (testCycles.isEmpty()) {
                    LibLog.w(TAG,
                            "No test cycles were found for this application.");
                } else if (testCycles.size() == 1) {
                    Storage storage = MyApplication.mClient.getActiveSession()
                            .getStorage();

                    // The chosen cycle is set on the live session info and then written through
                    // the active session's storage, so both hold the same cycle.
                    activeSession.getSessionInfo().setTestCycle(
                            (TestCycle) testCycles.get(0));
                    storage.updateSessionInfo(activeSession.getSessionInfo());
                    LibLog.w(TAG, "Test cycle was selected automatically.");
                } else {
                    // Posted to the main looper so the dialog is built and shown on the UI thread,
                    // whichever thread calls finalizeLogin.
                    uiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            TestCycleDialog testCycleDialog = new TestCycleDialog(
                                    getContext().getApplicationContext(),
                                    testCycles);
                            testCycleDialog.show();
                        }
                    });
                }
            }
            if (conditionWatcher != null
                    && activeSession.getSessionInfo().getBootstrap()
                    .getConfiguration() != null
                    && activeSession.getSessionInfo().getBootstrap()
                    .getConfiguration().getConditionFilter() != null) {
                // Unlike MarketClient, this client also hooks LOCATION.
                for (ConditionFilters.Filter f : (Set<ConditionFilters.Filter>) activeSession.getSessionInfo()
                        .getBootstrap().getConfiguration().getConditionFilter()) {
                    conditionWatcher.hook(f);
                }
            }
        }
        // Called even when the session cannot log, so the superclass step runs in every case.
        super.finalizeLogin(testCycles);
    }

    @Override
    public File[] getSessionsToUpload() {
        return Storage.listCurrentSessions(mContext);
    }

    @Override
    public synchronized void finish() {
        LibLog.v(TAG, "Finishing work for QuataDex client");
        Notifier.getInstance(mContext).clearNotifications();
        super.finish();
    }

    @Override
    public void reportCrash(Throwable throwable) {
        // Notifications are cleared only after the superclass has handled the crash.
        super.reportCrash(throwable);
        Notifier.getInstance(mContext).clearNotifications();
    }
}
