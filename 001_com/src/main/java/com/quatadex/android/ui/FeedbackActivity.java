/*
 * Screen for sending feedback, built on the shared report screen. The star rating goes straight
 * into the shared Report singleton through onRatingChanged, and the checkbox decides whether the
 * screenshot goes with the message. The first report item's screenshot shows as a thumbnail. Once
 * the thumbnail has loaded, tapping it opens the screenshot editor. On send, the description and
 * rating are checked, an issue message is queued on the active session, and the Report is cleared.
 */
package com.quatadex.android.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.Toast;

import com.quatadex.android.MyApplication;
import com.quatadex.android.R;
import com.quatadex.android.messages.IssueMessage;
import com.quatadex.android.messages.Report;
import com.quatadex.android.ui.util.LocalAsyncImageLoader;
import com.quatadex.android.ui.util.ScreenshotImageView;
import com.quatadex.android.util.Protocol;

/**
 * Activity for sending feedback. Additional features:
 * <ul>
 * <li>star rating, stored in {@link com.quatadex.android.messages.Report}
 * <li>checkBox which determines whether the screenshot is included in the feedback
 * </ul>
 */
public class FeedbackActivity extends ReportActivity implements RatingBar.OnRatingBarChangeListener,
        LocalAsyncImageLoader.LoadNotify {
    public static final String TAG = FeedbackActivity.class.getSimpleName();

    RatingBar ratingBar;
    CheckBox checkBox;
    ScreenshotImageView screenshot;


    /**
     * The concrete class comes from ActivityWrapper, so the launch goes through
     * ReportActivity.startActivity and its error handling.
     */
    public static void start(Context context) {
        startActivity(context, ActivityWrapper.getFeedbackActivityClass(context));
    }

    @Override
    int getLayoutId() {
        return R.layout.quatadex_feedback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        descriptionEditText.setHint(R.string.quatadex_feedback_hint);

        ratingBar = (RatingBar) findViewById(R.id.quatadex_feedback_rating_bar);
        // The rating starts at zero, which sendReport treats as "no rating chosen", so the user
        // must pick a star before sending.
        ratingBar.setRating(0);
        ratingBar.setOnRatingBarChangeListener(this);

        checkBox = (CheckBox) findViewById(R.id.quatadex_feedback_include_screenshot_check_box);
        screenshot = (ScreenshotImageView) findViewById(R.id.quatadex_screenshot_small);
        // The overlay, next button and label belong to the shared screenshot widget but are hidden
        // on this screen.
        findViewById(R.id.quatadex_screenshot_overlay).setVisibility(View.GONE);
        findViewById(R.id.quatadex_gallery_next).setVisibility(View.GONE); // hide next button
        screenshotLoader = findViewById(R.id.quatadex_screenshot_loader);
        findViewById(R.id.quatadex_screenshot_label).setVisibility(View.GONE); // hide screenshot label
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The float rating is stored as an int, so 3.5 is saved as 3.
        outState.putInt("rating", (int) ratingBar.getRating());
        outState.putBoolean("sendScreenshot", checkBox.isChecked());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ratingBar.setRating(savedInstanceState.getInt("rating", 0));
        // If the key is missing, the checkbox defaults to checked, so the screenshot is included.
        checkBox.setChecked(savedInstanceState.getBoolean("sendScreenshot", true));
    }

    @Override
    public void onBackPressed() {
        // Leaving with back drops everything gathered for this report.
        Report.getInstance().clear();
        super.onBackPressed();
    }


    @Override
    void sendReport() {
        String desc = descriptionEditText.getText().toString();
        // The description must have at least 10 characters. For example, "crash now" (9
        // characters) shows the no-message toast and nothing is sent.
        if (!TextUtils.isEmpty(desc) && desc.length() >= 10) {
            // The rating is read from Report, which onRatingChanged keeps in step with the bar.
            if (Report.getInstance().rating == 0) {
                Toast.makeText(this, R.string.quatadex_feedback_toast_no_rating, Toast.LENGTH_LONG).show();
                return;
            }
            Report.getInstance().description = descriptionEditText.getText().toString();
            // The checkbox state decides whether the screenshot is put into the message.
            IssueMessage message = Report.getInstance().getIssueMessageForFeedback(checkBox.isChecked());
            MyApplication.mClient.getActiveSession().putMessage(message);
            Log.e(TAG, "session dispatched");
            // Report is cleared only after the message has been queued on the session.
            Report.getInstance().clear();
            finish();
        } else {
            Toast.makeText(this, R.string.quatadex_problem_toast_no_message, Toast.LENGTH_LONG).show();
        }
    }




    private void showScreenshotEditor() {
        // This uses the first report item, so it needs at least one item in Report.
        ScreenshotEditorActivity.startActivity(this, ((Report.ReportItem) Report.getInstance().reportItems.get(0)).screenshotPath, null, false,
                Protocol.MC.MessageType.FEEDBACK);
    }



    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Rect rect = new Rect();
        descriptionEditText.getGlobalVisibleRect(rect);
        // A touch outside the description field takes focus away from it, and
        // ReportActivity.onFocusChange then hides the keyboard.
        if (descriptionEditText.hasFocus() && !rect.contains((int) ev.getX(), (int) ev.getY())) {
            descriptionEditText.clearFocus();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void refresh(String screenshotPath) {
        // The callback may arrive on another thread, so the widget update is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshWidgets();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshWidgets();
    }

    void refreshWidgets() {
        // The loader is given this activity, so loadNotify runs when the bitmap is ready.
        screenshot.loadScaledBitmap(((Report.ReportItem) Report.getInstance().reportItems.get(0)).screenshotPath, this);
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // The fraction is dropped, so a rating of 4.5 is stored as 4.
        Report.getInstance().rating = (int) rating;
    }

    View screenshotLoader;

    @Override
    public void loadNotify() {
        // The click listener is attached only after loading, so the editor cannot open before a
        // thumbnail exists.
        screenshotLoader.setVisibility(View.GONE);
        screenshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreenshotEditor();
            }
        });
    }
}
