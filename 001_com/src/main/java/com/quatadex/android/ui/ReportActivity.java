/*
 * Shared base for the report screens, which subclasses fill in through getLayoutId and sendReport.
 * On create it registers with the Report singleton for screenshot callbacks, clears notifications
 * and wires the description field and send button. While the screen is resumed the shake detector
 * is disabled and locked. finish() unlocks and enables it again and restores the notifications.
 * onDestroy unregisters from Report, so each register has a matching unregister.
 */
package com.quatadex.android.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.quatadex.android.R;
import com.quatadex.android.dialog.WelcomeDialog;
import com.quatadex.android.instrumentations.ScreenshotDoneCallback;
import com.quatadex.android.log.LibLog;
import com.quatadex.android.messages.Report;
import com.quatadex.android.notification.Notifier;
import com.quatadex.android.util.ShakeDetector;

public abstract class ReportActivity extends Activity implements View.OnClickListener, View.OnFocusChangeListener, ScreenshotDoneCallback {
    public static final String TAG = ReportActivity.class.getSimpleName();

    protected EditText descriptionEditText;
    protected WelcomeDialog welcomeDialog;
    public static final String STATE_MESSAGE = "message";

    protected static void startActivity(Context context, Class activityClass) {
        Intent intent = new Intent(context, activityClass);
        // NEW_TASK lets this start from a context that is not an activity, such as the application
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If the activity cannot be started, shaking is enabled again so the user can try once
            // more, and a toast names the class that was not found.
            ShakeDetector.getInstance(context).enable();
            String errorMessage = context.getString(R.string.quatadex_wrong_manifest, activityClass.getSimpleName());
            LibLog.d("QuataDex", errorMessage);
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Notifier.getInstance(getApplicationContext()).clearNotifications();
        // Registering here lets screenshot callbacks reach refresh while the screen exists.
        Report.getInstance().register(this);

        setContentView(getLayoutId());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        descriptionEditText = (EditText) findViewById(R.id.quatadex_report_message_edit);
        descriptionEditText.setOnFocusChangeListener(this);
        findViewById(R.id.quatadex_send_report).setOnClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The field's own saved state is stored under STATE_MESSAGE and restored into the field
        // later.
        outState.putParcelable(STATE_MESSAGE, descriptionEditText.onSaveInstanceState());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        descriptionEditText.onRestoreInstanceState(savedInstanceState.getParcelable(STATE_MESSAGE));
    }

    abstract int getLayoutId();

    abstract void sendReport();

    @Override
    protected void onResume() {
        super.onResume();
        ShakeDetector.getInstance(getApplicationContext()).disable();
        // Disabling and locking the shake detector stops a shake from starting a new report while
        // this one is open.
        ShakeDetector.getInstance(getApplicationContext()).lock();
    }

    @Override
    public void finish() {
        super.finish();
        // These steps undo the shake lock from onResume. They run on every finish, whether the
        // report was sent or not.
        ShakeDetector.getInstance(getApplicationContext()).unlock();
        ShakeDetector.getInstance(getApplicationContext()).enable();
        Notifier.getInstance(getApplicationContext()).setReportNotification();
        Notifier.getInstance(getApplicationContext()).updateLoginNotification();
        Notifier.getInstance(getApplicationContext()).showUpdateNotification();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.quatadex_send_report) {
            sendReport();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Report.getInstance().unregister(this);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // When focus is lost, the soft keyboard for that view's window is hidden.
        if (hasFocus == false) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
