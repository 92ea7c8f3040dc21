/*
 * Offers a bug report, feedback and, once a splash message has been stored, a button that reopens
 * that message in the welcome dialog. Showing the dialog clears notifications. Dismissing puts
 * back the report, login and update notifications, unless a report was chosen, in which case
 * showNotification is false and the report flow starts instead.
 */
package com.quatadex.android.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;

import com.quatadex.android.R;
import com.quatadex.android.notification.Notifier;
import com.quatadex.android.report.ReportImpl;

@SuppressLint("ViewConstructor") public class ReportDialog extends QuataDexDialog implements View.OnClickListener {
	ReportImpl mReportImpl;
	WelcomeDialog welcomeDialog;
	private String splashMessage;
	private SharedPreferences sharedPreferences;
	boolean showNotification = true;

	public ReportDialog(Context context) {
		super(context, R.layout.quatadex_report);
		mReportImpl = new ReportImpl(context);
		welcomeDialog = new WelcomeDialog(context);
	}

	public void show() {
		super.show();
		Notifier.getInstance(getContext()).clearNotifications();
		findViewById(R.id.quatadex_report_dialog_bug).setOnClickListener(this);
		findViewById(R.id.quatadex_report_dialog_feedback).setOnClickListener(this);
		// This preference file and key are the ones WelcomeDialog.setMessage writes, so the info
		// button appears only after a splash message has been saved.
		sharedPreferences = getContext().getSharedPreferences("QuataDexSplash", Context.MODE_PRIVATE);
		splashMessage = sharedPreferences.getString("QuataDexSplashMessage", "");
		if (!TextUtils.isEmpty(splashMessage)) {
			findViewById(R.id.quatadex_show_info).setOnClickListener(this);
		} else {
			findViewById(R.id.quatadex_show_info).setVisibility(View.GONE);
		}
	}

	public void dismiss() {
		super.dismiss();
		// The two report paths clear showNotification before dismissing, so they skip restoring
		// notifications; the info path keeps it true.
		if (showNotification) {
			Notifier.getInstance(getContext()).setReportNotification();
			Notifier.getInstance(getContext()).updateLoginNotification();
			Notifier.getInstance(getContext()).showUpdateNotification();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.quatadex_show_info) {
			// The welcome dialog is shown before this one is dismissed.
			welcomeDialog.showMessage(splashMessage);
			dismiss();
		} else if (id == R.id.quatadex_report_dialog_bug) {
			showNotification = false;
			dismiss();
			mReportImpl.reportBug();
		} else if (id == R.id.quatadex_report_dialog_feedback) {
			showNotification = false;
			dismiss();
			mReportImpl.reportFeedback();
		}
	}
}
