package com.testin.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.quatadex.android.MyApplication;
import com.quatadex.android.Packets;
import com.quatadex.android.QuataDex;
import com.quatadex.android.SdkReset;
import com.quatadex.android.logic.AbstractClient;
import com.quatadex.android.logic.MarketClient;
import com.quatadex.android.logic.QaClient;
import com.quatadex.android.session.Session;
import com.quatadex.android.session.Storage;
import com.testin.agent.core.AgentState;
import com.testin.agent.core.ReportSender;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BugoutTest {
    private Application app;
    private Thread.UncaughtExceptionHandler jvmHandler;

    @Before
    public void setUp() throws Exception {
        SdkReset.reset();
        app = RuntimeEnvironment.getApplication();
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    }

    private void startWithQuataDex(boolean quataDex) {
        Bugout.init(new BugoutConfig.Builder(app).withAppKey("app-key").withQuataDex(quataDex).build());
    }

    @Test
    public void initTakesTheManifestKeyAndStartsOnce() {
        Bugout.init(app);
        assertFalse(AgentState.initialized);

        Bundle metaData = new Bundle();
        metaData.putString("TESTIN_APPKEY", "manifest-key");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        Bugout.init(app);

        assertTrue(AgentState.initialized);
        assertTrue(MyApplication.mClient instanceof MarketClient);
        assertEquals("manifest-key", MyApplication.mConfiguration.apiKey);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ReportSender);

        AbstractClient client = MyApplication.mClient;
        Bugout.init(app, "other-key");
        assertSame(client, MyApplication.mClient);
        assertEquals("manifest-key", MyApplication.mConfiguration.apiKey);
    }

    @Test
    public void initWithABuiltConfigStartsTheQaClient() {
        Bugout.init(new BugoutConfig.Builder(app).withAppKey("app-key").withQuataDex(true)
                .withCloseOption(true).build());

        assertTrue(MyApplication.mClient instanceof QaClient);
        assertEquals("app-key", MyApplication.mConfiguration.apiKey);
        assertTrue(MyApplication.mConfiguration.closeOption);
    }

    @Test
    public void callsActWithQuataDexEnabled() throws Exception {
        startWithQuataDex(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        Bugout.onResume(activity);
        Bugout.setUserInfo("tester");
        Bugout.setUserInfo("");
        Bugout.addExtraInfo("build", "nightly");
        Bugout.setShakeStatus(app, false);

        assertTrue(MyApplication.mConfiguration.getStepTrace().getString(0).endsWith("was started"));
        assertEquals("tester", AgentState.config.getUserInfo());
        assertEquals("nightly", new JSONObject(MyApplication.mConfiguration.getUserData()).getString("build"));
        assertFalse(Bugout.getShakeStatus(app));
        Bugout.setShakeStatus(app, true);
        assertTrue(Bugout.getShakeStatus(app));
    }

    @Test
    public void quataDexCallsAreRefusedWhenItIsDisabled() {
        startWithQuataDex(false);

        Bugout.addExtraInfo("build", "nightly");
        Bugout.setShakeStatus(app, false);

        assertEquals("", MyApplication.mConfiguration.getUserData());
        assertFalse(Bugout.getShakeStatus(app));
        assertTrue(QuataDex.getShakeStatus(app));
    }

    @Test
    public void uploadExceptionReportsACrashWithTheBreadcrumbs() throws Exception {
        startWithQuataDex(false);
        Session session = MyApplication.mClient.getActiveSession();

        Bugout.uploadException(app, "msg", null);
        assertEquals(0, Packets.ofKind(session, "CRASH").length());

        Bugout.leaveBreadcrumb("a");
        Bugout.uploadException(app, "msg", new IllegalStateException("boom"));

        JSONArray crashes = Packets.ofKind(session, "CRASH");
        assertEquals(1, crashes.length());
        assertEquals("msg", crashes.getJSONObject(0).getString("message"));
        String stack = crashes.getJSONObject(0).getJSONObject("debug_info").getString("stacktrace");
        assertTrue(stack.contains("java.lang.IllegalStateException: boom"));
        assertTrue(stack.contains("Breadcrumbs: a"));
        assertEquals(1, Storage.listCrashedSessions(app).length);
    }

    @Test
    public void uncaughtExceptionRunsTheCallbackReportsAndReachesThePreviousHandler() throws Exception {
        final CountDownLatch previousCalled = new CountDownLatch(1);
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                previousCalled.countDown();
            }
        });
        startWithQuataDex(false);
        final boolean[] callback = {false};
        Bugout.setBugoutUncaughtExceptionHandler(new BugoutUncaughtExceptionHandler() {
            @Override
            public void bugoutUncaughtException() {
                callback[0] = true;
            }
        });

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalArgumentException("uncaught");
            }
        });
        thread.start();
        thread.join();

        assertTrue(previousCalled.await(10, TimeUnit.SECONDS));
        assertTrue(callback[0]);
        JSONArray crashes = Packets.ofKind(MyApplication.mClient.getActiveSession(), "CRASH");
        assertEquals("java.lang.IllegalArgumentException -> uncaught", crashes.getJSONObject(0).getString("message"));
        assertEquals(1, Storage.listCrashedSessions(app).length);
    }
}
