/*
 * Adapts a list of User objects to UserListAdapterRow views that all share one AsyncImageLoader.
 */
package com.quatadex.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.quatadex.android.R;
import com.quatadex.android.common.User;
import com.quatadex.android.ui.util.AsyncImageLoader;

import java.util.List;

public class UsersListAdapter extends ArrayAdapter {
	private final AsyncImageLoader imageLoader;

	public UsersListAdapter(Context context, List list, AsyncImageLoader imageLoader) {
		super(context, R.layout.quatadex_user, list);
		this.imageLoader = imageLoader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserListAdapterRow row;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			row = (UserListAdapterRow)inflater.inflate(R.layout.quatadex_user, parent, false);
		} else {
			row = (UserListAdapterRow)convertView;
		}
        // The loader is assigned before setUser because setUser reads it to start the avatar
        // download; recycled rows receive it again on every call.
        row.imageLoader = imageLoader;
        row.setUser((User)getItem(position));
        return row;
	}
}
