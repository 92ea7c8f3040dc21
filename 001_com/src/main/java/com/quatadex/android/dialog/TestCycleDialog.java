/*
 * Lets the user set the active session's test cycle, either from a list of given cycles or by
 * typing a numeric id. The choice is stored in the session info, the session storage is updated,
 * and then the dialog is dismissed. show picks the ViewFlipper page: the list when testCycles is
 * non-null and non-empty, otherwise manual entry. Pressing Back writes a cycle id of -1 before the
 * base class handles the key. The onCreateDialog group builds spinner progress dialogs by id.
 */
package com.quatadex.android.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.quatadex.android.MyApplication;
import com.quatadex.android.R;
import com.quatadex.android.common.AppInfo;
import com.quatadex.android.common.SessionInfo;
import com.quatadex.android.log.LibLog;
import com.quatadex.android.session.Session;
import com.quatadex.android.session.TestCycle;
import com.quatadex.android.ui.TestCycleListAdapter;

import java.util.List;

@SuppressLint("ViewConstructor")
public class TestCycleDialog extends QuataDexDialog {
	private static final String STATE_CYCLES = "state_cycles";
	private static final String TAG = TestCycleDialog.class.getSimpleName();
	/**
	 * Child indexes of the flipper; they must match the order of its children in the layout.
	 */
	private static final int CYCLE_LIST = 0;
	private static final int MANUAL_ENTRY = 1;

	private ViewFlipper flipper;
	private ListView usersList;
	private TextView txvAppVersion;
	AppInfo appInfo = MyApplication.appInfo;
	private EditText etxTestCycleId;
	private Button selectCycleButton;
	private final List testCycles;
	private boolean quickCycles;

	private final AdapterView.OnItemClickListener usersListItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The item comes from the adapter; a null item leaves the dialog open.
			TestCycle testCycle = (TestCycle) parent.getAdapter().getItem(position);
			if (testCycle != null) {
				MyApplication.mClient.getActiveSession().getSessionInfo().setTestCycle(testCycle);
				MyApplication.mClient.getActiveSession().getStorage().updateSessionInfo(MyApplication.mClient.getActiveSession().getSessionInfo());
				dismiss();
			}
		}
	};
	private final OnClickListener selectCycleButtonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			LibLog.i(TAG, "Select button tapped");
			try {
				// The first parse only validates the input. Any exception in the block, such as a
				// NumberFormatException for a blank entry or "12a", lands in the catch and shows a
				// toast instead of storing a cycle. An entry of "42" becomes TestCycle(42, "").
				Integer.parseInt(etxTestCycleId.getText().toString());
				MyApplication.mClient.getActiveSession().getSessionInfo().setTestCycle(new TestCycle(Integer.parseInt(etxTestCycleId.getText().toString()),""));
				MyApplication.mClient.getActiveSession().getStorage().updateSessionInfo(MyApplication.mClient.getActiveSession().getSessionInfo());
				dismiss();				}
			catch (Exception e){
				Toast.makeText(getContext(), "please select test cycle", Toast.LENGTH_SHORT).show();
			}
		}
	};

	public TestCycleDialog(Context context, List testCycles) {
		super(context, R.layout.quatadex_testcycles);
		this.testCycles = testCycles;
	}

	@Override
	public void show() {
		super.show();
		// This is recomputed on every show, so a rebuild after rotation picks the same page again.
		quickCycles = testCycles != null && testCycles.size() != 0;
		flipper = (ViewFlipper) findViewById(R.id.quatadex_test_cycles_layouts_flipper);
		usersList = (ListView) findViewById(R.id.quatadex_testcycles_users_list);
		txvAppVersion = (TextView) findViewById(R.id.quatadex_login_app_version);
		etxTestCycleId = (EditText) findViewById(R.id.quatadex_test_cycles_manual_edit);
		selectCycleButton = (Button) findViewById(R.id.quatadex_test_cycles_select_cycle_btn);
		setupControls();
		bindEvents();
		if (quickCycles) {
			TestCycleListAdapter usersListAdapter = new TestCycleListAdapter(getContext(), testCycles);
			usersList.setAdapter(usersListAdapter);
			usersList.setOnItemClickListener(usersListItemClickListener);
			flipper.setDisplayedChild(CYCLE_LIST);
		} else {
			flipper.setDisplayedChild(MANUAL_ENTRY);
		}
	}

	private void setupControls() {
		setupAppVersionText();
	}

	private void setupAppVersionText() {
		// The format string receives the version name and then the version number.
		String versionDetailText = getContext().getString(R.string.quatadex_login_app_version, appInfo.getVersion().getName(), appInfo.getVersion().getNumber());
		txvAppVersion.setText(versionDetailText);
	}

	private void bindEvents() {
		selectCycleButton.setOnClickListener(selectCycleButtonListener);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The -1 cycle is written for both key-down and key-up of Back, even when dismissOnBack is
		// false and the dialog stays open.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Session activeSession = MyApplication.mClient.getActiveSession();
			SessionInfo sessionInfo = activeSession.getSessionInfo();
			sessionInfo.setTestCycle(new TestCycle(-1, ""));
			activeSession.getStorage().updateSessionInfo(sessionInfo);
		}
		return super.dispatchKeyEvent(event);
	}

	private static final int IDENTIFY_PROGRESS_DIALOG = 1;
	private static final int LOGIN_PROGRESS_DIALOG = 2;
	private static final int WRONG_CREDENTIALS_DIALOG = 3;

	/**
	 * Maps an id to a dialog; the wrong-credentials id and unknown ids both give null.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case IDENTIFY_PROGRESS_DIALOG:
				return createIdentifyProgressDialog();
			case LOGIN_PROGRESS_DIALOG:
				return createLoginProgressDialog();
			case WRONG_CREDENTIALS_DIALOG:
				return createWrongCredentialsDialog();
			default:
				return null;
		}
	}

	private Dialog createIdentifyProgressDialog() {
		return createUncancelableProgressDialog(getContext().getString(R.string.quatadex_login_identifyProgress));
	}

	private Dialog createLoginProgressDialog() {
		return createUncancelableProgressDialog(getContext().getString(R.string.quatadex_login_progress));
	}

	private Dialog createUncancelableProgressDialog(String message) {
		// The empty onBackPressed override keeps Back from hiding the spinner.
		ProgressDialog dialog = new ProgressDialog(getContext()) {
			@Override
			public void onBackPressed() {
				// do nothing here, should not hide progress
			}
		};
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(message);
		return dialog;
	}

	private Dialog createWrongCredentialsDialog() {
		return null;
	}

	public void dismiss() {
		super.dismiss();
	}

}
