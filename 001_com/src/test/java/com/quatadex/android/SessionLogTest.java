/*
 * Drives the SDK against a StubServer under Robolectric to check how log lines, crashes and stored
 * sessions reach the server. Each test resets SDK state, starts a new StubServer holding one
 * account, and uses start to open a session pointed at that server's URL. tearDown stops the
 * server, so the next test gets its own. The SDK works on its own threads, so every check runs
 * inside TestHost.await, which idles the main looper and polls until the server's records or the
 * session storage show the expected state.
 */
package com.quatadex.android;

import static com.quatadex.android.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quatadex.android.auth.AuthStorage;
import com.quatadex.android.config.Configuration;
import com.quatadex.android.messages.CrashMessage;
import com.quatadex.android.session.Session;
import com.quatadex.android.session.Storage;
import com.quatadex.stub.StubServer;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionLogTest {
    private Application app;
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        SdkReset.reset();
        app = RuntimeEnvironment.getApplication();
        stub = StubServer.start();
        stub.addAccount("tester@mail.example", "secret");
    }

    private void start() {
        QuataDex.startNewSession(app, new Configuration.Builder(app).withAPIKey("app-key")
                .withServerURL(stub.url()).build());
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Read anew on each call, so a poll inside await sees the client's current session rather than
     * one captured earlier.
     */
    private static Session active() {
        return MyApplication.mClient.getActiveSession();
    }

    @Test
    public void logLinesAtOrAboveTheMinimumLevelBecomeLogMessages() throws Exception {
        // With logging_level WARNING, the info line below must be dropped. That is why exactly two
        // LOG entries are expected: the Java error first, then the native one.
        stub.setBootstrap(new JSONObject().put("permissions", "FULL")
                .put("configuration", new JSONObject().put("logging_level", "WARNING")));
        // A stored user, so the SDK logs in by itself.
        AuthStorage.getInstance(app).setAuth("tester@mail.example", "secret");
        start();
        // Logging starts only once the stored user shows in the session info, so the lines are
        // written after the automatic login.
        await(() -> "tester@mail.example".equals(active().getSessionInfo().getUser()));

        QuataDexLog.i("App", "below the minimum");
        QuataDexLog.e("App", "disk full");
        // Level ERROR passes the WARNING threshold; only the tag "Native" and the message "frame
        // dropped" are checked later.
        NativeLog.nativeLog("ERROR", "engine.c", 12, "render", "Native", "frame dropped", "trace");
        // The crash text is expected to reach the server as the throwable's class name, an arrow
        // and the reason: segfault becomes "java.lang.Throwable -> segfault".
        NativeLog.nativeCrash("engine.c", "render", "segfault");

        // The crash flushes the packet: the lines reach the stand-in and leave the device.
        await(() -> Packets.sent(stub, "CRASH").length() == 1 && active().getStorage().getMessageFiles().length == 0);
        JSONArray logs = Packets.sent(stub, "LOG");
        assertEquals(2, logs.length());
        assertEquals("ERROR", logs.getJSONObject(0).getString("level"));
        assertEquals("App", logs.getJSONObject(0).getString("tag"));
        assertEquals("disk full", logs.getJSONObject(0).getString("message"));
        assertEquals("Native", logs.getJSONObject(1).getString("tag"));
        assertEquals("frame dropped", logs.getJSONObject(1).getString("message"));
        assertEquals("java.lang.Throwable -> segfault",
                Packets.sent(stub, "CRASH").getJSONObject(0).getString("message"));
    }

    @Test
    public void localSessionsGoOnlineOnNetworkConnectionAndCompletedOnesAreCleaned() throws Exception {
        start();
        // A second session is made and given a crash, so there is a stored packet besides the
        // active session's own.
        Session stored = Session.fromApi(app);
        CrashMessage crash = new CrashMessage();
        crash.setMessage("from an earlier run");
        stored.putMessage(crash);
        // An empty directory named completed; the last step expects login to remove it.
        File completed = new File(Storage.getSessionsDir(app), "completed");
        assertTrue(completed.mkdirs());
        // Checked before onNetworkConnection, so the later switch away from local is caused by
        // that call.
        assertTrue(active().getSessionInfo().isLocal());

        MyApplication.mClient.onNetworkConnection();

        await(() -> !active().getSessionInfo().isLocal());
        // The stored session's crash goes out under the server's key, and its packet leaves the device.
        await(() -> Packets.sent(stub, "CRASH").length() == 1 && Storage.listCurrentSessions(app).length == 0);
        assertEquals("from an earlier run", Packets.sent(stub, "CRASH").getJSONObject(0).getString("message"));
        assertTrue(stub.packets().get(0).getJSONObject("body").getString("session_key").startsWith("stub-"));
        // No user is stored in this test, so the login made on going online is expected under the
        // anonymous account.
        assertEquals("anonymous@mail.example", stub.logins().get(stub.logins().size() - 1).getString("email"));

        MyApplication.mClient.login(app, "tester@mail.example", "secret");
        await(() -> !completed.exists());
    }
}
