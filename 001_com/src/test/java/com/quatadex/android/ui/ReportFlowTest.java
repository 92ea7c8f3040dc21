/*
 * Walks the SDK's reporting paths under Robolectric: shaking opens the report options, and from
 * there the screenshot editor, the report dialog, FeedbackActivity, ProblemActivity, screenshot
 * deletion and the notifications are exercised. setUp starts a StubServer and sets http.proxyHost
 * and http.proxyPort to it, so plain HTTP requests to any host reach it; tearDown clears both so
 * later tests are unaffected. An accelerometer is registered with the shadow sensor manager so
 * that shake can feed readings. When a flow launches an activity, next and started build it from
 * the launched intent once its screenshot decodes. Results are read back from the server's
 * feedbacks, uploads and packets.
 */
package com.quatadex.android.ui;

import static com.quatadex.android.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quatadex.android.MyApplication;
import com.quatadex.android.Packets;
import com.quatadex.android.QuataDex;
import com.quatadex.android.QuataDexLog;
import com.quatadex.android.R;
import com.quatadex.android.SdkReset;
import com.quatadex.android.auth.AuthStorage;
import com.quatadex.android.config.Configuration;
import com.quatadex.android.dialog.DeleteScreenshotDialog;
import com.quatadex.android.dialog.PasswordLoginDialog;
import com.quatadex.android.dialog.ReportDialogWrapper;
import com.quatadex.android.dialog.WelcomeDialog;
import com.quatadex.android.messages.Report;
import com.quatadex.android.notification.Notifier;
import com.quatadex.android.protocol.model.SplashMessage;
import com.quatadex.android.protocol.model.Update;
import com.quatadex.android.protocol.model.Version;
import com.quatadex.android.report.FeedbackScreenShotCallback;
import com.quatadex.android.report.ReportImpl;
import com.quatadex.android.report.ScreenshotHelper;
import com.quatadex.android.session.Session;
import com.quatadex.android.ui.overlay.FeedbackOverlayLayout;
import com.quatadex.android.util.monitor.WindowManagerWrapper;
import com.quatadex.stub.StubServer;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/** The shake report, ReportDialog, FeedbackActivity, ProblemActivity and the notifications. */
@RunWith(RobolectricTestRunner.class)
public class ReportFlowTest {
    private Application app;
    private StubServer stub;
    private ShadowSensorManager sensors;
    private Sensor accelerometer;

    @Before
    public void setUp() throws Exception {
        SdkReset.reset();
        app = RuntimeEnvironment.getApplication();
        stub = StubServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.port()));
        // The shadow sensor manager keeps the SDK's registered listeners; shake and the cancel
        // test read them.
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        stub.stop();
    }

    /** Starts a session that logs in by itself as a stored user; shake reporting is on once it has. */
    private void start(boolean uTest) throws Exception {
        stub.addAccount("tester@mail.example", "secret");
        AuthStorage.getInstance(app).setAuth("tester@mail.example", "secret");
        // withUTestEnabled follows the argument; tests that shake, or that need shaking on, pass
        // true.
        QuataDex.startNewSession(app, new Configuration.Builder(app).withAPIKey("app-key").withServerURL(stub.url())
                .withUTestEnabled(uTest).withCloseOption(true).build());
        // Set up after the session starts, so the SDK's dialogs and screenshots have an activity
        // on screen.
        Robolectric.buildActivity(Activity.class).setup();
        await(() -> !MyApplication.mClient.getActiveSession().getSessionInfo().isLocal());
    }

    /** The screenshot once its writer has finished, else null. */
    private static Bitmap png(String path) {
        // Decoding can throw while the file is still being written; that case is treated as not
        // ready, so await keeps polling.
        try {
            return BitmapFactory.decodeFile(path);
        } catch (RuntimeException partlyWritten) {
            return null;
        }
    }

    /** The activity the SDK started last, once the report's last screenshot is written. */
    private Intent next(Class<?> type, String msgType) throws Exception {
        // getNextStartedActivity takes the intent off Robolectric's queue, so every call checks a
        // newer launch. msgtype is null for FeedbackActivity and ProblemActivity. The wait on the
        // last report item's screenshot keeps later reads from seeing a partial file.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(msgType, intent.getStringExtra("msgtype"));
        List<?> items = Report.getInstance().reportItems;
        final String shot = ((Report.ReportItem) items.get(items.size() - 1)).screenshotPath;
        await(() -> png(shot) != null);
        return intent;
    }

    private <T extends Activity> T started(Class<T> type, String msgType) throws Exception {
        // Built from the SDK's own intent, so the activity sees the same extras it was launched
        // with.
        return Robolectric.buildActivity(type, next(type, msgType)).setup().get();
    }

    private View top() {
        List<?> views = new WindowManagerWrapper(app).extractViewsFromWindow();
        // The last view in extraction order is taken as the topmost one.
        return (View) views.get(views.size() - 1);
    }

    private JSONObject sentMessage() throws Exception {
        // Only the first feedback is read; its packetid must begin with messages, and its first
        // message is returned.
        await(() -> !stub.feedbacks().isEmpty());
        JSONObject feedback = stub.feedbacks().get(0);
        assertTrue(feedback.getString("packetid").startsWith("messages"));
        return feedback.getJSONArray("messages").getJSONObject(0);
    }

    private AlertDialog shake() throws Exception {
        start(true);
        // The SDK's listener must be registered before any reading is sent, or the events would
        // reach nobody.
        await(() -> !sensors.getListeners().isEmpty());
        for (float value : new float[] {0, 1, 900}) {
            // A gentle tilt (speed 3 / 200 ms * 10000 = 150, under 800) is not a shake.
            assertNull(ShadowDialog.getLatestDialog());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {value, value, value}).build());
            Thread.sleep(value == 900 ? 0 : 200);
        }
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(options.isShowing());
        return options;
    }

    @Test
    public void shakeEditAndSendUploadsTheMergedScreenshotAndPostsTheFeedback() throws Exception {
        // The start button opens the editor for a PROBLEM; its screenshot must match the display
        // size.
        shake().findViewById(R.id.quatadex_problem_start_btn).performClick();
        ScreenshotEditorActivity editor = started(ScreenshotEditorActivity.class, "PROBLEM");
        Bitmap screen = png(editor.screenshotPath);
        DisplayMetrics display = app.getResources().getDisplayMetrics();
        assertEquals(display.widthPixels, screen.getWidth());
        assertEquals(display.heightPixels, screen.getHeight());

        final FeedbackOverlayLayout layout = (FeedbackOverlayLayout) editor.overlayLayout;
        await(() -> layout.getOverlayBitmap() != null);
        long t = SystemClock.uptimeMillis();
        // One stroke: DOWN at (20, 40), nine MOVEs in 10-pixel steps, and UP at (120, 140).
        // Robolectric's bitmap description then starts with Path, proving that the stroke was
        // drawn on the overlay.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            layout.overlayView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 20 + 10 * i, 40 + 10 * i, 0));
        }
        assertTrue(shadowOf(layout.getOverlayBitmap()).getDescription().startsWith("Path"));
        layout.titleEt.setText("Save fails");
        layout.descriptionEt.setText("The save button does nothing");
        layout.contactEt.setText("tester@mail.example");
        layout.saveOverlay.performClick();

        JSONObject message = sentMessage();
        assertEquals("ISSUE", message.getString("group"));
        JSONObject data = message.getJSONObject("data");
        assertEquals("PROBLEM", data.getString("type"));
        assertEquals("Save fails", data.getString("title"));
        assertEquals("The save button does nothing", data.getString("message"));
        assertEquals("tester@mail.example", data.getString("contact"));
        // The modified key is a URL on the stub server; cutting off stub.url() leaves the path
        // under which uploads holds the bytes. The merged image must keep the screenshot's size.
        String url = data.getJSONObject("keys").getJSONArray("modified").getString(0);
        byte[] merged = stub.uploads().get(url.substring(stub.url().length()));
        Bitmap uploaded = BitmapFactory.decodeByteArray(merged, 0, merged.length);
        assertEquals(screen.getWidth(), uploaded.getWidth());
        assertEquals(screen.getHeight(), uploaded.getHeight());
    }

    @Test
    public void cancelStopsShakingAndTheEditorRefusesAMissingTitleOrABadContact() throws Exception {
        // Cancel turns shaking off in the stored status and unregisters the listener.
        shake().findViewById(R.id.quatadex_report_cancel_btn).performClick();
        assertFalse(QuataDex.getShakeStatus(app));
        assertTrue(sensors.getListeners().isEmpty());

        // This opens the editor for FEEDBACK without shaking. An empty title gives the title hint;
        // a bad contact gives the contact hint. Neither rejected save leaves an ISSUE message in
        // the session.
        new ReportImpl(app).reportFeedback();
        FeedbackOverlayLayout layout = (FeedbackOverlayLayout) started(ScreenshotEditorActivity.class, "FEEDBACK").overlayLayout;
        layout.descriptionEt.setText("Description");
        layout.saveOverlay.performClick();
        assertEquals(app.getString(R.string.quatadex_report_title_hint), ShadowToast.getTextOfLatestToast());
        layout.titleEt.setText("Title");
        layout.contactEt.setText("not a contact");
        layout.saveOverlay.performClick();
        assertEquals(app.getString(R.string.quatadex_report_contact_hint), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Packets.ofKind(MyApplication.mClient.getActiveSession(), "ISSUE").length());
    }

    @Test
    public void reportDialogStartsABugReportOrFeedbackAndShowsTheSavedSplashMessage() throws Exception {
        start(false);
        // Setting the splash message saves it; the dialog is dismissed so only the report dialog
        // is on top later.
        WelcomeDialog welcome = new WelcomeDialog(app);
        welcome.setMessage(SplashMessage.fromJson(new JSONObject().put("content", "Welcome to the beta").put("hash", "h1")));
        welcome.dismiss();

        // The report dialog is shown again before each button, and next consumes each launch, so
        // every button's intent is checked on its own.
        ReportDialogWrapper.getInstance(app).show(true);
        top().findViewById(R.id.quatadex_report_dialog_bug).performClick();
        next(ScreenshotEditorActivity.class, "PROBLEM");
        ReportDialogWrapper.getInstance(app).show(true);
        top().findViewById(R.id.quatadex_report_dialog_feedback).performClick();
        next(ScreenshotEditorActivity.class, "FEEDBACK");
        ReportDialogWrapper.getInstance(app).show(true);
        // The info button reopens the saved splash message as a WelcomeDialog on top.
        top().findViewById(R.id.quatadex_show_info).performClick();
        assertTrue(top() instanceof WelcomeDialog);
        assertEquals("Welcome to the beta",
                ((TextView) top().findViewById(R.id.quatadex_welcome_screen_content)).getText().toString());
    }

    @Test
    public void feedbackNeedsTenCharactersAndARatingThenSendsItWithOrWithoutTheScreenshot() throws Exception {
        start(true);
        // The callback opens FeedbackActivity, whose intent carries no msgtype.
        new ScreenshotHelper(app).takeScreenshot(new FeedbackScreenShotCallback(app));
        FeedbackActivity feedback = started(FeedbackActivity.class, null);
        EditText description = (EditText) feedback.findViewById(R.id.quatadex_report_message_edit);
        // "Too short" has 9 characters, one under the ten required, so the no-message toast is
        // expected.
        description.setText("Too short");
        feedback.findViewById(R.id.quatadex_send_report).performClick();
        assertEquals(app.getString(R.string.quatadex_problem_toast_no_message), ShadowToast.getTextOfLatestToast());
        // Long enough now, but with no rating the no-rating toast follows.
        description.setText("Nice colours, slow start");
        feedback.findViewById(R.id.quatadex_send_report).performClick();
        assertEquals(app.getString(R.string.quatadex_feedback_toast_no_rating), ShadowToast.getTextOfLatestToast());

        ((RatingBar) feedback.findViewById(R.id.quatadex_feedback_rating_bar)).setRating(4);
        feedback.findViewById(R.id.quatadex_send_report).performClick();
        assertTrue(feedback.isFinishing());
        JSONObject data = sentMessage().getJSONObject("data");
        assertEquals("FEEDBACK", data.getString("type"));
        assertEquals("Nice colours, slow start", data.getString("message"));
        assertEquals(4, data.getInt("rating"));
        // With the box checked by default, exactly one original screenshot key is sent.
        assertEquals(1, data.getJSONObject("keys").getJSONArray("original").length());

        new ScreenshotHelper(app).takeScreenshot(new FeedbackScreenShotCallback(app));
        feedback = started(FeedbackActivity.class, null);
        ((EditText) feedback.findViewById(R.id.quatadex_report_message_edit)).setText("No screenshot this time");
        ((RatingBar) feedback.findViewById(R.id.quatadex_feedback_rating_bar)).setRating(2);
        ((CheckBox) feedback.findViewById(R.id.quatadex_feedback_include_screenshot_check_box)).setChecked(false);
        // Two error lines logged just before the second send; they are expected as the only LOG
        // packets, in order.
        QuataDexLog.e("Basket", "icon cache miss for sku 4411");
        QuataDexLog.e("Basket", "price rounding off by 0.01");
        feedback.findViewById(R.id.quatadex_send_report).performClick();
        // The lines written before the report leave in a messages packet; the report itself only once, on its own route.
        // The feedback goes to /cpi/pre on a thread of its own, so it is awaited too.
        await(() -> Packets.sent(stub, "LOG").length() == 2 && stub.feedbacks().size() == 2
                && MyApplication.mClient.getActiveSession().getStorage().getMessageFiles().length == 0);
        // The later line is second, so the logged order is kept.
        assertEquals("price rounding off by 0.01", Packets.sent(stub, "LOG").getJSONObject(1).getString("message"));
        assertEquals(0, Packets.sent(stub, "FEEDBACK").length());
        assertEquals(2, stub.feedbacks().size());
        data = stub.feedbacks().get(1).getJSONArray("messages").getJSONObject(0).getJSONObject("data");
        assertEquals("No screenshot this time", data.getString("message"));
        assertEquals(2, data.getInt("rating"));
        // With the box unchecked, no original screenshot key is sent.
        assertEquals(0, data.getJSONObject("keys").getJSONArray("original").length());
    }

    @Test
    public void problemListsTheScreenshotsKeepsTheDescriptionAndSendsThem() throws Exception {
        start(true);
        // The callback reopens ProblemActivity once the screenshot is taken.
        new ScreenshotHelper(app).takeScreenshot(path -> ProblemActivity.start(app));
        ProblemActivity problem = started(ProblemActivity.class, null);
        ((EditText) problem.findViewById(R.id.quatadex_report_message_edit)).setText("Two screens overlap");
        // Adding a screenshot closes the activity and asks the user to shake for the next one.
        problem.findViewById(R.id.quatadex_report_add_screenshot).performClick();
        assertTrue(problem.isFinishing());
        assertEquals(app.getString(R.string.quatadex_shake_for_next_screenshot), ShadowToast.getTextOfLatestToast());

        new ScreenshotHelper(app).takeScreenshot(path -> ProblemActivity.start(app));
        problem = started(ProblemActivity.class, null);
        // The row holds one view per screenshot; the description typed in the first activity is
        // shown again in the new one.
        ViewGroup list = (ViewGroup) problem.findViewById(R.id.quatadex_problem_horizontal_list);
        assertEquals(2, ((ViewGroup) list.getChildAt(0)).getChildCount());
        assertEquals("Two screens overlap",
                ((EditText) problem.findViewById(R.id.quatadex_report_message_edit)).getText().toString());
        problem.findViewById(R.id.quatadex_send_report).performClick();

        JSONObject data = sentMessage().getJSONObject("data");
        assertEquals("PROBLEM", data.getString("type"));
        assertEquals("Two screens overlap", data.getString("message"));
        // Both screenshots go out as original keys.
        assertEquals(2, data.getJSONObject("keys").getJSONArray("original").length());
    }

    @Test
    public void aProblemWhoseScreenshotFailsToUploadGoesOutOnTheNextFlush() throws Exception {
        start(true);
        // The upload host cannot be reached: the proxy points at a closed port.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        new ScreenshotHelper(app).takeScreenshot(path -> ProblemActivity.start(app));
        ProblemActivity problem = started(ProblemActivity.class, null);
        ((EditText) problem.findViewById(R.id.quatadex_report_message_edit)).setText("Checkout hangs");
        problem.findViewById(R.id.quatadex_send_report).performClick();
        Session session = MyApplication.mClient.getActiveSession();
        // The messages route has the report, but not its screenshot, so the packet stays. The
        // packet reaches the server again on the next flush once the first has ended.
        await(() -> Packets.sent(stub, "PROBLEM").length() == 1);
        // A second flush sends the same PROBLEM again. The packet file stays and nothing is
        // uploaded, because the proxy still points at the closed port.
        MyApplication.mClient.onNetworkConnection();
        await(() -> Packets.sent(stub, "PROBLEM").length() == 2);
        assertEquals(1, session.getStorage().getMessageFiles().length);
        assertEquals(0, stub.uploads().size());

        // With the proxy restored, the next flush uploads the screenshot and deletes the packet
        // file.
        System.setProperty("http.proxyPort", String.valueOf(stub.port()));
        MyApplication.mClient.onNetworkConnection();
        await(() -> stub.uploads().size() == 1 && session.getStorage().getMessageFiles().length == 0);
        assertEquals("Checkout hangs", Packets.sent(stub, "PROBLEM").getJSONObject(0).getString("message"));
    }

    @Test
    public void longPressOnAScreenshotDeletesThatOneAfterConfirmation() throws Exception {
        // Three screenshots give three report items; next consumes each launch, so later intents
        // are not mixed up.
        start(true);
        for (int i = 0; i < 3; i++) {
            new ScreenshotHelper(app).takeScreenshot(path -> ProblemActivity.start(app));
            next(ProblemActivity.class, null);
        }
        List<Report.ReportItem> items = Report.getInstance().reportItems;
        Report.ReportItem first = items.get(0);
        Report.ReportItem third = items.get(2);
        // Built without an intent; the list comes from the shared Report items.
        ProblemActivity problem = Robolectric.buildActivity(ProblemActivity.class).setup().get();

        // Confirming at position 1 removes the second item: [first, second, third] becomes [first,
        // third]. Again at 1 leaves [first], and the negative button keeps it. The same list
        // object is checked each time, so deletion changes it in place.
        confirmOnLongPress(problem, 1, R.id.quatadex_generic_dialog_positive_btn);
        assertEquals(Arrays.asList(first, third), items);
        confirmOnLongPress(problem, 1, R.id.quatadex_generic_dialog_positive_btn);
        assertEquals(Collections.singletonList(first), items);
        confirmOnLongPress(problem, 0, R.id.quatadex_generic_dialog_negative_btn);
        assertEquals(Collections.singletonList(first), items);
    }

    private static void confirmOnLongPress(ProblemActivity problem, int position, int button) {
        // The horizontal list's first child is the row holding one view per screenshot.
        ViewGroup row = (ViewGroup) ((ViewGroup) problem.findViewById(R.id.quatadex_problem_horizontal_list)).getChildAt(0);
        row.getChildAt(position).findViewById(R.id.quatadex_screenshot_container).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DeleteScreenshotDialog && dialog.isShowing());
        dialog.findViewById(button).performClick();
    }

    /** Taps the posted notification with the given ticker text. */
    private void tap(int ticker, Object... args) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification whose ticker equals the formatted string is tapped; String.valueOf
        // turns a missing ticker into "null", which never matches. The looper is then idled so the
        // work started by the tap runs.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (app.getString(ticker, args).equals(String.valueOf(n.tickerText))) {
                n.contentIntent.send();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationTapsOpenTheReportTheLoginAndTheUpdateLink() throws Exception {
        start(true);
        // Shaking is turned on after the automatic login has updated the login notification.
        await(() -> !sensors.getListeners().isEmpty());
        Notifier notifier = Notifier.getInstance(app);
        // Posts the report notification tapped below.
        notifier.setReportNotification();
        // The host app opens a second screen and closes it; the SDK sees it come to the foreground 500 ms later.
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        // Sleeps twice the 500 ms, so the SDK has seen the app return to the foreground before the
        // tap.
        Thread.sleep(1000);
        tap(R.string.quatadex_notification_text_report);
        // Tapping the report notification opens the editor for a PROBLEM with exactly one report
        // item.
        next(ScreenshotEditorActivity.class, "PROBLEM");
        assertEquals(1, Report.getInstance().reportItems.size());

        // The auto-login ticker is formatted with the stored user. Views are counted rather than
        // looked up with attached, so a duplicate login dialog would fail the check.
        tap(R.string.quatadex_notification_text_auto_login, "tester@mail.example");
        int loginDialogs = 0;
        for (Object view : new WindowManagerWrapper(app).extractViewsFromWindow()) {
            loginDialogs += view instanceof PasswordLoginDialog ? 1 : 0;
        }
        assertEquals(1, loginDialogs);
        assertFalse(app.getString(R.string.quatadex_notification_text_login).contains("Tap"));

        // Tapping the update notification opens its link with ACTION_VIEW.
        notifier.showUpdateNotification(new Update(new Version(2, "2.0"), "http://apps.example/app.apk", ""));
        tap(R.string.quatadex_notification_update_ticker);
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://apps.example/app.apk", link.getDataString());
    }
}
