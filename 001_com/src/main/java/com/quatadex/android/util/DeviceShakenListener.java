/*
 * Reacts to a device shake by showing a dialog of report options over the running activity.
 * onDeviceShaken first drops shakes while the active session cannot log, or when the topmost
 * window view is missing or invisible. showFeedbackHintDialog then replaces any earlier dialog
 * with a new one built from a custom layout. The dialog lives in a field that the button listeners
 * read when clicked, and one shared TouchHighlightListener makes each button's text bold while it
 * is pressed.
 */
package com.quatadex.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quatadex.android.MyApplication;
import com.quatadex.android.QuataDex;
import com.quatadex.android.R;
import com.quatadex.android.dialog.ReportDialogWrapper;
import com.quatadex.android.log.LibLog;
import com.quatadex.android.util.monitor.WindowManagerWrapper;

import java.util.List;

public class DeviceShakenListener implements ShakeDetector.OnDeviceShakenListener {
	public static final String TAG = DeviceShakenListener.class.getSimpleName();
	final Context mContext;
    /**
     * The dialog currently shown, if any; it is replaced on each shake, and the click handlers
     * cancel whatever it holds at click time.
     */
    AlertDialog dialog;
	WindowManagerWrapper windowManagerWrapper;
	public DeviceShakenListener(final Context context) {
		mContext = context;
		windowManagerWrapper = new WindowManagerWrapper(mContext);
	}
	
	public boolean onDeviceShaken() {
        // Returns true only when the dialog path is taken; each early exit returns false.
        if (!MyApplication.mClient.getActiveSession().canLog()) {
            Log.w("QuataDex", "onDeviceShaken used in silent mode and was ignored");
            return false;
        }
        // ignore the shake when the topmost window view is hidden
        List<View> views = windowManagerWrapper.extractViewsFromWindow();
        if(views.size() == 0){
        	return false;
        }
        // The last view in the extracted list is treated as the topmost one.
        View v = views.get(views.size()-1);
        if(v.getVisibility()== View.INVISIBLE){
        	return false;
        }
		LibLog.v(TAG,"Device shake detected -- opening window for reporting problems");
		showFeedbackHintDialog();
		return true;
	}
	private void showFeedbackHintDialog() {
		// Without a running activity there is nothing to attach the dialog to, so the shake is
		// dropped.
		Activity activity = windowManagerWrapper.getRunningActivity();
		if (activity == null) {
			return;
		}
		
        try {
        	// A previous dialog is dismissed first so that two option dialogs never stack; any
        	// failure while dismissing is ignored, and the field is cleared in finally either way.
        	if (dialog!= null && dialog.isShowing()) {
        		dialog.dismiss();
        	}
        } catch (Exception e) {
        	
        } finally {
        	dialog =null;
        }
        
        final TouchHighlightListener touchHighlightListener = new TouchHighlightListener();
        
        dialog = new AlertDialog.Builder(activity).create();
		
		//custom layout for dialog
        LayoutInflater li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View quatadexFeedbackOptions = li.inflate(R.layout.quatadex_feedback_options, null);
        ((TextView)quatadexFeedbackOptions.findViewById(R.id.quatadex_feedback_title_tv))
        			.getPaint().setFakeBoldText(true);
        //get buttons
        Button feedbackStart = (Button)quatadexFeedbackOptions.findViewById(R.id.quatadex_feedback_start_btn);
        feedbackStart.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				dialog.cancel();
				// The feedback button opens the report dialog with false and the problem button
				// with true; both cancel this dialog first.
				ReportDialogWrapper.getInstance(mContext).show(false);
			}
		});
        feedbackStart.setOnTouchListener(touchHighlightListener);
        
        Button problemStart = (Button)quatadexFeedbackOptions.findViewById(R.id.quatadex_problem_start_btn);
        problemStart.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				dialog.cancel();
				ReportDialogWrapper.getInstance(mContext).show(true);
			}
		});
        problemStart.setOnTouchListener(touchHighlightListener);
        
        Button cancel = (Button)quatadexFeedbackOptions.findViewById(R.id.quatadex_report_cancel_btn);
        // The cancel button and its divider show only when the configuration enables closeOption.
        if (MyApplication.mConfiguration.closeOption) {
        	cancel.setVisibility(View.VISIBLE);
            quatadexFeedbackOptions.findViewById(R.id.quatadex_report_cancel_divider_ll).setVisibility(View.VISIBLE);
        } else {
            cancel.setVisibility(View.GONE);
            quatadexFeedbackOptions.findViewById(R.id.quatadex_report_cancel_divider_ll).setVisibility(View.GONE);
        }

        cancel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
		        // Cancel also turns shake status off through QuataDex before closing, unlike the
		        // end button, which only closes the dialog.
		        QuataDex.setShakeStatus(mContext, false);
				dialog.cancel();
			}
		});
        cancel.setOnTouchListener(touchHighlightListener);
        
        Button end = (Button)quatadexFeedbackOptions.findViewById(R.id.quatadex_report_end_btn);
        end.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				dialog.cancel();
			}
		});
        end.setOnTouchListener(touchHighlightListener);
        
        //show dialog
        dialog.show();
        // The view is set after show(), since the dialog installs its own layout when first shown
        // and would replace content set earlier.
        dialog.getWindow().setContentView(quatadexFeedbackOptions);
	}
	class TouchHighlightListener  implements View.OnTouchListener {
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// PRESSED
				((Button)view).setTypeface(null, Typeface.BOLD);
				break;
			case MotionEvent.ACTION_UP:
				// RELEASED
				((Button)view).setTypeface(null, Typeface.NORMAL);
				break;
			default:
				break;
			}
			// Returning false leaves the event unconsumed, so the button's click listener still
			// fires.
			return false;
		}
	}
}
