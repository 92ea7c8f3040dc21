/*
 * A list row that shows a user's name and avatar, starting from the default avatar and swapping in
 * the downloaded image when the loader returns it.
 */
package com.quatadex.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatadex.android.R;
import com.quatadex.android.common.User;
import com.quatadex.android.ui.util.AsyncImageLoader;

public class UserListAdapterRow extends LinearLayout implements AsyncImageLoader.Callback {
	public UserListAdapterRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	ImageView avatar;
	TextView userName;
	
	User user;
	
	/**
	 * Set from outside before setUser is called; with no loader, the default avatar stays.
	 */
	AsyncImageLoader imageLoader;
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		avatar = (ImageView)findViewById(R.id.quatadex_user_avatar);
		userName = (TextView)findViewById(R.id.quatadex_user_name);
	}
	
	public void setUser(User user) {
		this.user = user;
		userName.setText(user.getName());
		avatar.setImageResource(R.drawable.quatadex_avatar);
		if (user.getAvatarUrl() != null && imageLoader != null)
			imageLoader.loadImage(user.getAvatarUrl(), this);
	}

	public void onImageLoaded(Bitmap bmp, String url) {
		// The URL check drops an image that arrives after the row has been given another user, and
		// a null bitmap leaves the placeholder in place.
		if (bmp != null && user.getAvatarUrl().equals(url))
			avatar.setImageBitmap(bmp);
	}
}
