/*
 * Exercises the SDK's login and session dialogs against a StubServer: password login, quick login
 * from a user list, automatic login of a default or stored user, a beta key with its
 * forgotten-passcode page, a disabled app, welcome messages and the test cycle picker. Each test
 * resets SDK state, starts a server holding one account and sets up an activity, since the dialogs
 * need one on screen. Dialogs are found through TestHost.attached, which searches the window
 * manager's views. assertOnlineAs is the shared proof that a login finished.
 */
package com.quatadex.android.dialog;

import static com.quatadex.android.TestHost.attached;
import static com.quatadex.android.TestHost.await;
import static com.quatadex.android.TestHost.awaitAttached;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatadex.android.MyApplication;
import com.quatadex.android.QuataDex;
import com.quatadex.android.R;
import com.quatadex.android.SdkReset;
import com.quatadex.android.auth.AuthStorage;
import com.quatadex.android.common.SessionInfo;
import com.quatadex.android.config.Configuration;
import com.quatadex.android.config.key.ApplicationKey;
import com.quatadex.android.protocol.model.SplashMessage;
import com.quatadex.android.session.Storage;
import com.quatadex.android.session.TestCycle;
import com.quatadex.stub.StubServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String TESTER = "tester@mail.example";
    private Application app;
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        SdkReset.reset();
        app = RuntimeEnvironment.getApplication();
        stub = StubServer.start();
        stub.addAccount(TESTER, "secret");
        // Dialogs attach only while an activity is on screen.
        Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * A null defaultUser configures no default user; the quick-login test passes an address that
     * differs from the listed one only in case.
     */
    private void start(String defaultUser) {
        QuataDex.startNewSession(app, new Configuration.Builder(app).withAPIKey("app-key")
                .withServerURL(stub.url()).withDefaultUser(defaultUser).build());
    }

    private static SessionInfo session() {
        return MyApplication.mClient.getActiveSession().getSessionInfo();
    }

    /**
     * Three checks, in order. First, wait until the session shows the user. Next, its key must
     * equal the session_key of the server's latest login, so the session took the server's key.
     * Last, session_info read back from disk must equal the in-memory info. The file is polled
     * rather than read once, because it may be written after the user appears.
     */
    private void assertOnlineAs(String user) throws Exception {
        await(() -> user.equals(session().getUser()));
        SessionInfo info = session();
        assertEquals(stub.logins().get(stub.logins().size() - 1).getString("session_key"), info.getSessionKey());
        File sessionInfoFile = new File(new File(Storage.getSessionsDir(app), info.getSessionKey()), "session_info");
        await(() -> info.equals(SessionInfo.readFromFile(sessionInfoFile)));
    }

    /**
     * Both fields are filled before the click, so the dialog reads them at click time.
     */
    private static void typeAndLogIn(View dialog, String email, String password) {
        ((EditText) dialog.findViewById(R.id.quatadex_login_email_edit)).setText(email);
        ((EditText) dialog.findViewById(R.id.quatadex_login_password_edit)).setText(password);
        dialog.findViewById(R.id.quatadex_login_btn_login).performClick();
    }

    @Test
    public void passwordLoginTakesTheServersSessionOnlyForRightCredentials() throws Exception {
        // In standard Base64, as servers read a Basic header, these credentials end in '/'.
        stub.addAccount(TESTER, "s3cret?");
        start(null);
        PasswordLoginDialog dialog = awaitAttached(PasswordLoginDialog.class);
        // Compares the exact class, because attached matches with isInstance and would also accept
        // a subclass.
        assertEquals(PasswordLoginDialog.class, dialog.getClass());

        // A wrong password must show the BAD_CREDENTIALS text, leave the session local and keep
        // this same dialog attached.
        typeAndLogIn(dialog, TESTER, "wrong");
        View errorBox = dialog.findViewById(R.id.quatadex_login_error_container);
        await(() -> errorBox.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.quatadex_login_error_BAD_CREDENTIALS),
                ((TextView) dialog.findViewById(R.id.quatadex_login_error_text)).getText().toString());
        assertTrue(session().isLocal());
        assertEquals(dialog, attached(PasswordLoginDialog.class));

        // The right password ends online as the tester, closes the dialog and stores both
        // credentials exactly as typed.
        typeAndLogIn(dialog, TESTER, "s3cret?");
        assertOnlineAs(TESTER);
        await(() -> attached(PasswordLoginDialog.class) == null);
        assertEquals(TESTER, AuthStorage.getInstance(app).getUsername());
        assertEquals("s3cret?", AuthStorage.getInstance(app).getPassword());
    }

    @Test
    public void quickLoginListsTheUsersWithAvatarsAndLogsInTheTappedOne() throws Exception {
        // A 10 by 10 PNG is encoded in memory; the width of 10 is what the avatar wait checks
        // later, proving that the downloaded bytes were decoded.
        BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Served untyped: the JVM's URL.getContent, unlike Android's, answers image types with an image producer.
        stub.addFile("/avatar.png", png.toByteArray(), "application/octet-stream");
        stub.addUser("ann@mail.example", "Ann", stub.url() + "/avatar.png");
        stub.addUser("bob@mail.example", "Bob", stub.url() + "/avatar.png");
        start(null);
        QuickLoginDialog dialog = awaitAttached(QuickLoginDialog.class);
        ListView list = (ListView) dialog.findViewById(R.id.quatadex_login_users_list);

        // One row per added user. The test expects rows in the order the users were added, so row
        // 1 is Bob.
        await(() -> list.getChildCount() == 2);
        assertEquals("Bob", ((TextView) list.getChildAt(1).findViewById(R.id.quatadex_user_name)).getText().toString());
        ImageView avatar = (ImageView) list.getChildAt(1).findViewById(R.id.quatadex_user_avatar);
        await(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 10);

        // Position 1 selects Bob's row; the login must then end online as Bob.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertOnlineAs("bob@mail.example");
    }

    @Test
    public void quickLoginLogsInTheConfiguredDefaultUserByItself() throws Exception {
        stub.addUser("ann@mail.example", "Ann", null);
        stub.addUser("bob@mail.example", "Bob", null);
        start("ANN@mail.example");
        // Main-looper tasks one at a time, so the dialog is caught before the login's result closes it.
        QuickLoginDialog dialog = null;
        // Bounded at 1000 rounds. When the looper is idle, the SDK's worker threads still have to
        // post, so the loop sleeps 10 ms; otherwise it runs exactly one task.
        for (int i = 0; i < 1000 && (dialog = attached(QuickLoginDialog.class)) == null; i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // Turning the device while the login runs shows the dialog again, without a second login.
        dialog.rotate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertOnlineAs("ann@mail.example");
        // A single recorded login proves that the rotation did not start another.
        assertEquals(1, stub.logins().size());
    }

    @Test
    public void aBetaKeyOpensTheBetaLoginWithItsForgotPasscodePage() throws Exception {
        // A V1 key: version 1, app key, on-premise server, beta profile, Adler-32 checksum.
        String key = "1gbetag1g2g";
        // The checksum is computed over the key text and appended, and the combined string is the
        // API key.
        QuataDex.startNewSession(app, new Configuration.Builder(app).withAPIKey(key + ApplicationKey.checksumAdler32(key))
                .withServerURL(stub.url()).build());
        BetaPasswordLoginDialog dialog = awaitAttached(BetaPasswordLoginDialog.class);
        // The forgotten-passcode page keeps the form on animator child 1 after a failure and
        // returns to child 0 after a success.
        dialog.findViewById(R.id.quatadex_login_forgot_passcode).performClick();
        EditText email = (EditText) dialog.findViewById(R.id.quatadex_forgot_passcode_edit);

        email.setText("nobody@mail.example");
        dialog.findViewById(R.id.quatadex_forgot_passcode_action).performClick();
        await(() -> app.getString(R.string.quatadex_login_beta_get_passcode_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, dialog.forgotPasscodeViewAnimator.getDisplayedChild());

        email.setText(TESTER);
        dialog.findViewById(R.id.quatadex_forgot_passcode_action).performClick();
        await(() -> app.getString(R.string.quatadex_login_beta_get_passcode_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, dialog.forgotPasscodeViewAnimator.getDisplayedChild());
        // Both addresses are recorded in order, so the request that failed for an unknown address
        // still reached the server.
        assertEquals(Arrays.asList("nobody@mail.example", TESTER), stub.resetRequests());

        // After the passcode pages, the same dialog still logs in with the account's password.
        typeAndLogIn(dialog, TESTER, "secret");
        assertOnlineAs(TESTER);

        // A request that cannot reach the server is reported as failed.
        stub.stop();
        // The email field still holds the tester's address, so only the unreachable server can
        // cause the failure toast.
        dialog.findViewById(R.id.quatadex_login_forgot_passcode).performClick();
        dialog.findViewById(R.id.quatadex_forgot_passcode_action).performClick();
        await(() -> app.getString(R.string.quatadex_login_beta_get_passcode_failure).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void identifyWithPermissionNoneShowsTheDisableAppDialog() throws Exception {
        // With permissions NONE, the disable dialog must appear, no login dialog may appear, and
        // no login request may reach the server.
        stub.setBootstrap(new JSONObject().put("permissions", "NONE"));
        start(null);
        awaitAttached(DisableAppDialog.class);
        assertNull(attached(LoginDialog.class));
        assertEquals(0, stub.logins().size());
    }

    @Test
    public void storedUserLogsInByItselfAndIsWelcomedOncePerMessage() throws Exception {
        // The stored session info keeps the update's version.
        stub.setBootstrap(new JSONObject("{permissions: FULL, update: {link: 'http://apps.example/app.apk',"
                + " current_version: {number: 2, name: '2.0'}}}"));
        // A stored user makes the SDK log in by itself; the splash message carries hash h1.
        AuthStorage.getInstance(app).setAuth(TESTER, "secret");
        stub.setSplashMessage("Welcome to the beta", "h1");
        start(null);

        assertOnlineAs(TESTER);
        WelcomeDialog welcome = awaitAttached(WelcomeDialog.class);
        assertEquals("Welcome to the beta", welcome.splashTextView.getText().toString());
        assertNull(attached(LoginDialog.class));
        welcome.dismiss();

        SplashMessage same = new SplashMessage();
        same.message = "Welcome to the beta";
        same.hash = "h1";
        // A newly built dialog still skips a message whose hash h1 was already shown, so the seen
        // hash is kept outside the dialog instance; a new hash h2 shows it.
        new WelcomeDialog(app).setMessage(same);
        assertNull(attached(WelcomeDialog.class));
        same.hash = "h2";
        new WelcomeDialog(app).setMessage(same);
        assertTrue(attached(WelcomeDialog.class) != null);
    }

    @Test
    public void testCycleDialogStoresThePickedOrTypedCycle() throws Exception {
        // Two cycles are offered; the click at position 1 with id 8 picks Beta, which closes the
        // dialog and is written to session_info.
        stub.addTestCycle(7, "Alpha");
        stub.addTestCycle(8, "Beta");
        AuthStorage.getInstance(app).setAuth(TESTER, "secret");
        start(null);
        TestCycleDialog dialog = awaitAttached(TestCycleDialog.class);
        ListView cycles = (ListView) dialog.findViewById(R.id.quatadex_testcycles_users_list);
        await(() -> cycles.getChildCount() == 2);

        cycles.performItemClick(cycles.getChildAt(1), 1, 8);
        assertNull(attached(TestCycleDialog.class));
        File sessionInfoFile = new File(new File(Storage.getSessionsDir(app), session().getSessionKey()), "session_info");
        assertEquals(new TestCycle(8, "Beta"), SessionInfo.readFromFile(sessionInfoFile).getTestCycle());

        // A dialog with an empty list leaves only manual entry. "abc" is rejected and the dialog
        // stays open; "42" closes it and stores id 42 in the same session file.
        TestCycleDialog manual = new TestCycleDialog(app, Collections.emptyList());
        manual.show();
        EditText cycleId = (EditText) manual.findViewById(R.id.quatadex_test_cycles_manual_edit);
        cycleId.setText("abc");
        manual.findViewById(R.id.quatadex_test_cycles_select_cycle_btn).performClick();
        assertEquals(manual, attached(TestCycleDialog.class));
        cycleId.setText("42");
        manual.findViewById(R.id.quatadex_test_cycles_select_cycle_btn).performClick();
        assertNull(attached(TestCycleDialog.class));
        assertEquals(42, SessionInfo.readFromFile(sessionInfoFile).getTestCycle().getId());
    }
}
