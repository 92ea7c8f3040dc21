/*
 * Screen for reporting a problem with up to five screenshots, all kept in the shared Report
 * singleton. The thumbnail row is rebuilt from Report on resume and whenever a screenshot callback
 * arrives. The add button closes the screen but keeps the description, so a later screenshot can
 * be added to the same report. Sending queues the message on the active session, then clears
 * Report and the thumbnail cache. Pressing back also clears them, but sends nothing.
 */
package com.quatadex.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quatadex.android.MyApplication;
import com.quatadex.android.R;
import com.quatadex.android.dialog.DeleteScreenshotDialog;
import com.quatadex.android.messages.IssueMessage;
import com.quatadex.android.messages.Report;
import com.quatadex.android.session.TestCycle;
import com.quatadex.android.ui.util.SmallBitmapCache;
import com.quatadex.android.util.Protocol;

public class ProblemActivity extends ReportActivity {
    public static final String TAG = ProblemActivity.class.getSimpleName();

    // states
    public static final String EXTRA_SCREENSHOT_PATH = "screenShotPath";

    private HorizontalList horizontalListView;
    private View addScreenshotBtn;
    TextView problemTitle;
    TextView testCycleTv;
    TestCycle testCycle;

    public static void start(Context context) {
        startActivity(context, ActivityWrapper.getProblemActivityClass(context));
    }

    @Override
    int getLayoutId() {
        return R.layout.quatadex_problem;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        horizontalListView = (HorizontalList) findViewById(R.id.quatadex_problem_horizontal_list);
        addScreenshotBtn = findViewById(R.id.quatadex_report_add_screenshot);
        addScreenshotBtn.setOnClickListener(this);

        problemTitle = (TextView) findViewById(R.id.quatadex_report_bug_title);
        testCycleTv = (TextView) findViewById(R.id.quatadex_report_bug_test_cycle_name);

        // The test cycle is read once, from the active session, and is used later to label the
        // header.
        testCycle = MyApplication.mClient.getActiveSession().getSessionInfo().getTestCycle();

        // The description kept in Report is put back when the screen reopens, and the cursor is
        // placed at its end.
        descriptionEditText.setText(Report.getInstance().description);
        descriptionEditText.setSelection(Report.getInstance().description.length());
    }

    void deleteScreenshot(Bundle bundle) {
        String screenShotPath = bundle.getString(EXTRA_SCREENSHOT_PATH);

        // A temporary item carrying only the path is what Report.remove receives, so the
        // screenshot to delete is picked by its path.
        Report.ReportItem item = new Report.ReportItem();   // delete specific screenshot, maybe we have more than one :p
        item.screenshotPath = screenShotPath;

        Report.getInstance().remove(item);
        refreshWidgets();
    }


    @Override
    void sendReport() {
        Report.getInstance().description = descriptionEditText.getText().toString();

        IssueMessage message = Report.getInstance().getIssueMessageForProblem(Protocol.MC.MessageType.PROBLEM);
        MyApplication.mClient.getActiveSession().putMessage(message);

        // Clearing the thumbnail cache together with Report means thumbnails of sent screenshots
        // are not kept.
        SmallBitmapCache.getInstance(10).evictAll();
        Report.getInstance().clear();
        finish();
    }


    void onNextClicked() {
        Toast.makeText(getApplicationContext(), R.string.quatadex_shake_for_next_screenshot, Toast.LENGTH_LONG).show();
        // The description is saved but Report is not cleared, so the next screenshot joins this
        // same report.
        Report.getInstance().description = descriptionEditText.getText().toString();
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Rect rect = new Rect();
        descriptionEditText.getGlobalVisibleRect(rect);
        if (descriptionEditText.hasFocus() && !rect.contains((int) ev.getX(), (int) ev.getY())) {
            descriptionEditText.clearFocus();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // Leaving with back drops the report and the thumbnail cache.
        super.onBackPressed();
        Report.getInstance().clear();
        SmallBitmapCache.getInstance(10).evictAll();
    }

    @Override
    protected Dialog onCreateDialog(int id, final Bundle bundle) {
        final DeleteScreenshotDialog dialog = new DeleteScreenshotDialog(this);
        dialog.setPositiveButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteScreenshot(bundle);
                dialog.dismiss();
            }
        });
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // The parent handles the send button, and this screen adds the add-screenshot button.
        super.onClick(v);
        if (v.getId() == R.id.quatadex_report_add_screenshot) {
            onNextClicked();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshWidgets();
    }


    @Override
    public void refresh(String screenshotPath) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshWidgets();
            }
        });
    }

    void refreshWidgets() {
        horizontalListView.setAdapter(new ScreenshotsAdapter(this, Report.getInstance()));
        // The add button is hidden when exactly five screenshots are in the report.
        addScreenshotBtn.setVisibility(Report.getInstance().reportItems.size() == 5 ? View.GONE : View.VISIBLE);
        // The test cycle label appears only for a cycle other than the default. This code never
        // hides it again once shown.
        if (!testCycle.equals(TestCycle.getDefault())) {
            testCycleTv.setVisibility(View.VISIBLE);
            testCycleTv.setText(getString(R.string.quatadex_problem_header_test_cycle, testCycle.getName()));
        }
    }
}
