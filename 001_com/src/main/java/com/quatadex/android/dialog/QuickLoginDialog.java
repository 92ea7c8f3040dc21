/*
 * Lists the users from an identify response and starts a login for one of them. That user is
 * either the one whose email matches the configured default user or the one tapped in the list.
 * setIdentifyResponse must run before show, because show binds the adapter it creates. While a
 * login runs, the list is hidden and a progress row for progressUser is shown. saveState and
 * restoreState carry the scroll offset and that user, serialized as JSON, across rotation and
 * backgrounding.
 */
package com.quatadex.android.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quatadex.android.MyApplication;
import com.quatadex.android.R;
import com.quatadex.android.common.User;
import com.quatadex.android.config.Configuration;
import com.quatadex.android.protocol.identify.IdentifyResponse;
import com.quatadex.android.ui.UserListAdapterRow;
import com.quatadex.android.ui.UsersListAdapter;
import com.quatadex.android.ui.util.AsyncImageLoader;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class QuickLoginDialog extends LoginDialog implements AdapterView.OnItemClickListener {
	public static final String TOP = "top";
	public static final String LASTPOSITION = "lastposition";
	public static final String USER = "user";

	ListView usersList;
	UsersListAdapter adapter;
	TextView subheaderTextView;
	UserListAdapterRow progressUserView;
	AsyncImageLoader imageLoader = new AsyncImageLoader();
	LinearLayout progressContainer;
	/**
	 * Raw list of User objects from the identify response. It is the same list the adapter is
	 * built from, so click positions index into it.
	 */
	List users = new ArrayList();
	User progressUser = null;

	public QuickLoginDialog(Context context) {
		super(context, R.layout.quatadex_login_quick);
	}

	@Override
	public void setIdentifyResponse(IdentifyResponse identifyResponse) {
		super.setIdentifyResponse(identifyResponse);
		users = identifyResponse.getUsers();
		adapter = new UsersListAdapter(getContext(), users, imageLoader);
	}

	User getDefaultUser(List users) {
		if (users == null) {
			return null;
		}

		Configuration configuration = MyApplication.mConfiguration;
		if (TextUtils.isEmpty(configuration.getDefaultUser())) {
			return null;
		}
		for (User user : (List<User>) users) {
			if (configuration.getDefaultUser().compareToIgnoreCase(user.getEmail()) == 0) {
				return user;
			}
		}
		return null;
	}

	@Override
	public void show() {
		super.show();
		usersList = (ListView) findViewById(R.id.quatadex_login_users_list);
		usersList.setAdapter(adapter);
		usersList.setOnItemClickListener(this);

		// The default user's login starts automatically on show, without a tap.
		User user = getDefaultUser(users);
		// A rotation shows the dialog again; the login already under way is not started twice.
		if (user != null && progressUser == null) {
			performQuickLogin(user);
		}
	}

	void showProgress(User user) {
		progressUser = user;
		usersList = (ListView) findViewById(R.id.quatadex_login_users_list);
		usersList.setVisibility(View.GONE);

		progressUserView = (UserListAdapterRow) findViewById(R.id.quatadex_login_progress_user);
		progressUserView.setUser(user);
		progressContainer = (LinearLayout) findViewById(R.id.quatadex_login_progress_container);
		progressContainer.setVisibility(View.VISIBLE);
		subheaderTextView = (TextView) findViewById(R.id.quatadex_header_quick_subheader);
		subheaderTextView.setText(R.string.quatadex_login_progress);
	}

	@Override
	void performQuickLogin(User user) {
		showProgress(user);
		imageLoader.cancel();
		super.performQuickLogin(user);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		performQuickLogin((User) users.get(position));
	}

	@Override
	protected Bundle saveState() {
		final Bundle state = super.saveState();
		// The first visible row and its pixel offset from the list top are stored so that
		// restoreState can scroll back to the same spot; an empty list stores an offset of 0.
		state.putInt(LASTPOSITION, usersList.getFirstVisiblePosition());
		final View topView = usersList.getChildAt(0);
		final int top = (topView == null) ? 0 : (topView.getTop());
		state.putInt(TOP, top);
		if (progressUser != null) {
			state.putString(USER, progressUser.toJSONObject().toString());
		}
		return state;
	}

	@Override
	protected void restoreState(Bundle state) {
		super.restoreState(state);
		// Missing keys read as 0, so a Bundle without them scrolls to the top.
		int top = state.getInt(TOP);
		int lastPosition = state.getInt(LASTPOSITION);
		usersList.setSelectionFromTop(lastPosition, top);
		String user = state.getString(USER);
		// A saved user means a login was in progress, so the progress row is shown again on the
		// rebuilt views.
		if (user != null) {
			progressUser = User.fromString(user);
			showProgress(progressUser);
		}
	}
}
