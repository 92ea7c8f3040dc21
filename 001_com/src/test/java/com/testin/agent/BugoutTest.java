/*
 * Drives the Bugout entry points under Robolectric and checks the static state they leave in
 * MyApplication, AgentState and the session storage. setUp resets the SDK and remembers the JVM's
 * default uncaught-exception handler. tearDown puts that handler back, clears the proxy properties
 * and stops the StubServer if one was started, so no test leaks a handler, proxy or server into
 * the next. Tests that check sending call reachTheStandIn, trigger the send, then wait through
 * await until the server holds the packets and the local files are gone.
 */
package com.testin.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.quatadex.android.TestHost.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.quatadex.android.MyApplication;
import com.quatadex.android.Packets;
import com.quatadex.android.QuataDex;
import com.quatadex.android.QuataDexLog;
import com.quatadex.android.SdkReset;
import com.quatadex.android.logic.AbstractClient;
import com.quatadex.android.logic.MarketClient;
import com.quatadex.android.logic.QaClient;
import com.quatadex.android.session.Session;
import com.quatadex.android.session.Storage;
import com.testin.agent.core.AgentState;
import com.testin.agent.core.ReportSender;
import com.testin.agent.data.cache.CacheFileSize;
import com.quatadex.stub.StubServer;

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
    /**
     * Captured before each test because init with crash capture makes ReportSender the
     * process-wide default handler, and one test also sets its own.
     */
    private Thread.UncaughtExceptionHandler jvmHandler;
    /**
     * Null unless the test called reachTheStandIn, which is why tearDown checks it before
     * stopping.
     */
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        // Every test begins with a reset, and the first test relies on the agent not being
        // initialized beforehand.
        SdkReset.reset();
        app = RuntimeEnvironment.getApplication();
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        // Restored first, since a handler left installed would catch exceptions from later tests.
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        // Cleared so the proxy pointing at this test's server does not outlive the server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (stub != null) {
            stub.stop();
        }
    }

    /** Until this, the agent's default server is out of reach and its sessions stay local. */
    private void reachTheStandIn() {
        stub = StubServer.start();
        // The JVM's HTTP connections use these proxy properties, and the port is the StubServer's
        // own, so requests aimed at the default server arrive there.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.port()));
    }

    private void startWithQuataDex(boolean quataDex) {
        // The flag picks the client that AgentStarter starts: true gives the QA client, false the
        // market-mode client.
        Bugout.init(new BugoutConfig.Builder(app).withAppKey("app-key").withQuataDex(quataDex).build());
    }

    @Test
    public void initTakesTheManifestKeyAndStartsOnce() {
        Bugout.init(app);
        assertFalse(AgentState.initialized);

        Bundle metaData = new Bundle();
        metaData.putString("TESTIN_APPKEY", "manifest-key");
        // Writing the meta-data into Robolectric's package info takes the place of a manifest
        // entry for the init that follows.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        Bugout.init(app);

        assertTrue(AgentState.initialized);
        assertTrue(MyApplication.mClient instanceof MarketClient);
        assertEquals("manifest-key", MyApplication.mConfiguration.apiKey);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ReportSender);

        // Kept so the second init can be checked by identity: a new client object would fail
        // assertSame.
        AbstractClient client = MyApplication.mClient;
        Bugout.init(app, "other-key");
        assertSame(client, MyApplication.mClient);
        assertEquals("manifest-key", MyApplication.mConfiguration.apiKey);
    }

    @Test
    public void initWithABuiltConfigStartsTheQaClient() {
        // The close option is expected to reach the client's configuration as closeOption.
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
    public void uploadExceptionKeepsTheCrashWhileLocalAndSendsItOnline() throws Exception {
        startWithQuataDex(false);
        // Taken before any report so every later check looks at the same session, including after
        // it has been sent.
        final Session session = MyApplication.mClient.getActiveSession();

        Bugout.uploadException(app, "msg", null);
        assertEquals(0, Packets.ofKind(session, "CRASH").length());

        Bugout.leaveBreadcrumb("a");
        Bugout.uploadException(app, "msg", new IllegalStateException("boom"));
        assertEquals(1, Packets.ofKind(session, "CRASH").length());
        assertEquals(1, Storage.listCrashedSessions(app).length);

        reachTheStandIn();
        MyApplication.mClient.onNetworkConnection();
        // Polled rather than asserted at once, because the send is not expected to have finished
        // when onNetworkConnection returns.
        await(() -> Packets.sent(stub, "CRASH").length() == 1 && session.getStorage().getMessageFiles().length == 0);
        JSONObject crash = Packets.sent(stub, "CRASH").getJSONObject(0);
        assertEquals("msg", crash.getString("message"));
        String stack = crash.getJSONObject("debug_info").getString("stacktrace");
        assertTrue(stack.contains("java.lang.IllegalStateException: boom"));
        assertTrue(stack.contains("Breadcrumbs: a"));

        Bugout.uploadException(app, "again", new IllegalStateException("online"));
        await(() -> Packets.sent(stub, "CRASH").length() == 2 && session.getStorage().getMessageFiles().length == 0);
    }

    @Test
    public void cacheFileSizeRollsTheSessionsPacketFiles() throws Exception {
        startWithQuataDex(false);
        Storage storage = MyApplication.mClient.getActiveSession().getStorage();
        QuataDexLog.e("App", "first");
        QuataDexLog.e("App", "second");
        assertEquals(1, storage.getMessageFiles().length);

        // Saved and restored in finally because CacheFileSize.cacheFileSize is static, and a small
        // value left behind would split the files of every later test.
        long defaultSize = CacheFileSize.cacheFileSize;
        Bugout.setCacheFileSize(10);
        try {
            QuataDexLog.e("App", "third");
            QuataDexLog.e("App", "fourth");
            QuataDexLog.e("App", "fifth");
        } finally {
            Bugout.setCacheFileSize(defaultSize);
        }
        assertEquals(4, storage.getMessageFiles().length);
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
        // A one-element array, so the anonymous class can set the flag; it is read only after
        // join.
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
        // join returns only when the thread has ended, which is after its uncaught-exception
        // handler has run on it, so the checks below see the handler's effects.
        thread.join();

        // The latch still has a timeout, so a handler chain that never reaches the previous
        // handler fails the test instead of hanging it.
        assertTrue(previousCalled.await(10, TimeUnit.SECONDS));
        assertTrue(callback[0]);
        JSONArray crashes = Packets.ofKind(MyApplication.mClient.getActiveSession(), "CRASH");
        assertEquals("java.lang.IllegalArgumentException -> uncaught", crashes.getJSONObject(0).getString("message"));
        assertEquals(1, Storage.listCrashedSessions(app).length);

        // The next start sends the stored crash; the start after it cleans the sent session.
        reachTheStandIn();
        SdkReset.reset();
        startWithQuataDex(false);
        await(() -> Packets.sent(stub, "CRASH").length() == 1 && Storage.listCurrentSessions(app).length == 0);
        assertEquals("java.lang.IllegalArgumentException -> uncaught",
                Packets.sent(stub, "CRASH").getJSONObject(0).getString("message"));
        SdkReset.reset();
        startWithQuataDex(false);
        // Without this second start, the crashed session is expected to stay listed even though
        // its crash was sent.
        await(() -> Storage.listCrashedSessions(app).length == 0);
    }
}
